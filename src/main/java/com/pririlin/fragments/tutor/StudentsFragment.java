/*
 * Lists a tutor's students in two RecyclerViews inside a ScrollView: approved connections and
 * requested (pending) ones. Each list is fed by a cursor loader from PririlinProviderDao,
 * identified by loader id 0 or 1. onCreateView sets up both lists with empty UserListAdapters and
 * then starts both loaders. The loader callbacks route each result by id into the matching adapter
 * with swapCursor, and a reset passes null. The approved list's height is set from its row count,
 * and the pending section is hidden when empty. An add button opens UserListActivity, and
 * scrollToTop posts a scroll back to the top.
 */
package com.pririlin.fragments.tutor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pririlin.R;
import com.pririlin.activities.UserListActivity;
import com.pririlin.adapters.UserListAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.util.ConnectionStatus;
import com.pririlin.widgets.DividerItemDecoration;

public final class StudentsFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks {
    private final String TAG = "MyStudentsFragment";
    private UserListAdapter connectionsAdapter;
    private UserListAdapter pendingAdapter;
    /**
     * Read by ScrollToTopRunnable when a posted scroll runs.
     */
    public ScrollView scrollView;
    private View rootView;
    private MyProfile currentUser;
    private RecyclerView connectionsList;
    private RecyclerView pendingList;
    private LinearLayout pendingLayout;
    /**
     * These ids route onCreateLoader, onLoadFinished and onLoaderReset to the matching list, so
     * the two values must differ.
     */
    private final int CONNECTIONS_LOADER_ID = 0;
    private final int PENDING_LOADER_ID = 1;

    public static StudentsFragment newInstance() {
        return new StudentsFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_students, container, false);
        currentUser = PririlinProviderDao.getProfile(rootView.getContext());
        rootView
                .findViewById(R.id.addStudentButton)
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        StudentsFragment.this.startActivity(new Intent(StudentsFragment.this.getContext(), UserListActivity.class));
                    }
                });

        pendingLayout = (LinearLayout) rootView.findViewById(R.id.pendingLayout);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Setting on Touch Listener for handling the touch inside ScrollView
                v.requestFocusFromTouch();
                return false;
            }
        });

        connectionsList = setupRecyclerView(rootView, R.id.myConnectionRecyclerView);
        // setupRecyclerView created the adapter, so it is fetched back from the list to receive
        // cursors later.
        connectionsAdapter = (UserListAdapter) connectionsList.getAdapter();

        pendingList = setupRecyclerView(rootView, R.id.pendingConnectionRecyclerView);
        pendingAdapter = (UserListAdapter) pendingList.getAdapter();

        // initLoader reuses a loader already registered under the same id, for example after the
        // view is recreated, and delivers its existing data instead of starting over.
        LoaderManager.getInstance(this).initLoader(CONNECTIONS_LOADER_ID, null, this);
        LoaderManager.getInstance(this).initLoader(PENDING_LOADER_ID, null, this);

        return rootView;
    }

    /**
     * Called by TabActivity when the students tab is selected.
     */
    public final void scrollToTop() {
        // Posting queues the scroll on the UI thread, so it runs after work already queued rather
        // than at once.
        scrollView.post(new ScrollToTopRunnable(this));
    }

    /**
     * Holds the fragment in an explicit field, since a static nested class has no outer instance.
     */
    private static final class ScrollToTopRunnable implements Runnable {
        final StudentsFragment fragment;

        ScrollToTopRunnable(StudentsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void run() {
            fragment.scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Each call gives its list a new empty UserListAdapter, a vertical linear layout and dividers.
     * Nested scrolling is turned off so the outer ScrollView does the scrolling.
     */
    private RecyclerView setupRecyclerView(View rootView, int recyclerViewId) {
        RecyclerView connectionList = (RecyclerView) rootView.findViewById(recyclerViewId);
        connectionList.setHasFixedSize(false);
        connectionList.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext());
        connectionList.setLayoutManager(layoutManager);
        connectionList.setItemAnimator(new DefaultItemAnimator());
        connectionList.addItemDecoration(new DividerItemDecoration(getActivity()));
        connectionList.setAdapter(new UserListAdapter(getActivity()));
        return connectionList;
    }


    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case CONNECTIONS_LOADER_ID:
                return PririlinProviderDao.createConnectionsLoader(getActivity(), Integer.toString(ConnectionStatus.APPROVED));
            case PENDING_LOADER_ID:
                return PririlinProviderDao.createConnectionsLoader(getActivity(), Integer.toString(ConnectionStatus.REQUESTED));
        }
        return null;
    }

    @Override
    public final void onLoadFinished(Loader loader, Object result) {
        Cursor data = (Cursor) result;
        // Truncated to whole pixels before use, so with 80.5 px and 3 rows the approved list
        // becomes 240 px tall.
        int itemHeight = (int) getResources().getDimension(R.dimen.recycler_view_item_height_with_divider);
        switch (loader.getId()) {
            case CONNECTIONS_LOADER_ID: {
                connectionsAdapter.swapCursor(data);
                ViewGroup.LayoutParams params = connectionsList.getLayoutParams();
                // Height follows the row count, so zero approved rows give the list a height of 0.
                params.height = itemHeight * data.getCount();
                connectionsList.setVisibility(View.VISIBLE);
                while (data.moveToNext()) {
                    int userId = data.getInt(data.getColumnIndex("_id"));
                }
                break;
            }
            case PENDING_LOADER_ID: {
                pendingAdapter.swapCursor(data);
                pendingList.setVisibility(View.VISIBLE);
                // The whole pending section shows only when at least one requested connection
                // exists.
                if (data.getCount() > 0)
                    pendingLayout.setVisibility(View.VISIBLE);
                else
                    pendingLayout.setVisibility(View.GONE);
                while (data.moveToNext()) {
                    int userId = data.getInt(data.getColumnIndex("_id"));
                }
                break;
            }
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // Passing null lets each adapter drop the cursor that the loader is about to close.
        switch (loader.getId()) {
            case CONNECTIONS_LOADER_ID:
                connectionsAdapter.swapCursor(null);
                break;
            case PENDING_LOADER_ID:
                pendingAdapter.swapCursor(null);
                break;
        }
    }
}
