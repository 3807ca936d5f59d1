/*
 * Shows the stored profile of a student, a button that opens UserListActivity, and two lists of
 * connections filled by loaders. initViews, the override that receives the root view, reads the
 * profile, builds both RecyclerViews through setupRecyclerView, and starts loader 0 for connected
 * users and loader 1 for requested ones. onLoadFinished sends each cursor to the adapter chosen by
 * its loader id, and it shows the pending section only when that cursor has rows. onUserReloaded
 * reads the profile again to refresh the likes, and it does nothing until initViews has set the
 * views.
 */
package com.pririlin.fragments.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.activities.UserListActivity;
import com.pririlin.adapters.UserListAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.fragments.profile.AbstractProfileFragment;
import com.pririlin.util.ConnectionStatus;
import com.pririlin.widgets.DividerItemDecoration;

public final class MyProfileStudentFragment extends AbstractProfileFragment implements LoaderManager.LoaderCallbacks
{
    public static MyProfileStudentFragment newInstance()
    {
        return new MyProfileStudentFragment();
    }

    /* OVERRIDDEN METHODS */

    @Override
    public void initViews(View rootView)
    {
        this.rootView = rootView;

        // Here a count of 0 is shown as "0", while onUserReloaded shows an empty text and the
        // unlike icon for any count of 0 or less.
        userProfile = PririlinProviderDao.getProfile(rootView.getContext());

        likesCountView = (TextView) rootView.findViewById(R.id.txt_number_likes);
        likeIconView = (ImageView) rootView.findViewById(R.id.ic_like_profile);
        likesCountView.setText(userProfile.lovesCount + "");

        View addMyTutorButton = rootView.findViewById(R.id.addTutorButton);
        addMyTutorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                Intent intent = new Intent(getContext(), UserListActivity.class);
                startActivity(intent);
            }
        });

        // common setup
        pendingLayout = (LinearLayout) rootView.findViewById(R.id.pendingLayout);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        // With FOCUS_BEFORE_DESCENDANTS and focusable in touch mode, the ScrollView can take focus
        // ahead of its children.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public final boolean onTouch(View v, MotionEvent event)
            {
                // A touch moves focus onto the ScrollView, and returning false leaves the event to
                // its normal scrolling.
                v.requestFocusFromTouch();
                return false;
            }
        });

        // The adapter is read back from the view because setupRecyclerView installs a new
        // UserListAdapter on each list.
        connectionsRecyclerView = setupRecyclerView(rootView, R.id.myConnectionRecyclerView);
        connectionsAdapter = (UserListAdapter) connectionsRecyclerView.getAdapter();
        pendingRecyclerView = setupRecyclerView(rootView, R.id.pendingConnectionRecyclerView);
        pendingAdapter = (UserListAdapter) pendingRecyclerView.getAdapter();

        // Both loaders use this fragment as callbacks, so these ids must match the cases in
        // onCreateLoader and onLoadFinished.
        LoaderManager.getInstance(this).initLoader(connectionLoaderId, null, this);
        LoaderManager.getInstance(this).initLoader(pendingLoaderId, null, this);
    }

    private RecyclerView setupRecyclerView(View view, int resId)
    {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(resId);
        recyclerView.setHasFixedSize(false);
        // Nested scrolling is turned off so that the list moves with the outer ScrollView rather
        // than scrolling by itself.
        recyclerView.setNestedScrollingEnabled(false);
        // manages the size, position, and movement of items.
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // sets the animation for adding and removing items.
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // adapter
        recyclerView.setAdapter(new UserListAdapter(getActivity()));
        return recyclerView;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        switch (id)
        {
            case connectionLoaderId:
                // The ConnectionStatus value is turned into a string before it is passed as the
                // status to filter on.
                return PririlinProviderDao.createConnectionsLoader(getActivity(), ConnectionStatus.CONNECTED + "");

            case pendingLoaderId:
                return PririlinProviderDao.createConnectionsLoader(getActivity(), ConnectionStatus.REQUESTED + "");

            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data)
    {
        Cursor cursor = (Cursor) data;

        // A loader id other than 0 or 1 is ignored here.
        switch (loader.getId())
        {
            case connectionLoaderId:
                connectionsAdapter.swapCursor(cursor);
                connectionsRecyclerView.setVisibility(View.VISIBLE);
                break;

            case pendingLoaderId:
                pendingAdapter.swapCursor(cursor);
                pendingRecyclerView.setVisibility(View.VISIBLE);

                // For example, 0 requested rows hide pendingLayout and 2 rows show it; the list
                // inside it is made visible either way.
                if (cursor.getCount() > 0)
                {
                    pendingLayout.setVisibility(View.VISIBLE);
                }
                else
                {
                    pendingLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader)
    {
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_my_profile_student;
    }

    @Override
    public String getLogTag()
    {
        return "MyProfileStuFragment";
    }

    @Override
    public void onUserReloaded(Context context)
    {
        // likesCountView is set only in initViews, so a reload that comes earlier is skipped.
        if (likesCountView == null) return;
        userProfile = PririlinProviderDao.getProfile(context);
        // For example, lovesCount 0 gives an empty text with ic_unlike, and lovesCount 3 gives "3"
        // with ic_like.
        if (userProfile.lovesCount <= 0)
        {
            likesCountView.setText("");
            likeIconView.setImageResource(R.drawable.ic_unlike);
        }
        else
        {
            likesCountView.setText(userProfile.lovesCount + "");
            likeIconView.setImageResource(R.drawable.ic_like);
        }
    }

    /* FIELDS */

    private View rootView;
    /**
     * These are final with constant values, so they are compile-time constants and can serve as
     * case labels in the switches.
     */
    private final int connectionLoaderId = 0, pendingLoaderId = 1;
    private RecyclerView connectionsRecyclerView, pendingRecyclerView;

    private UserListAdapter connectionsAdapter, pendingAdapter;
    private LinearLayout pendingLayout;
    private TextView likesCountView;
    private ImageView likeIconView;
    private MyProfile userProfile;

    private ScrollView scrollView;
}
