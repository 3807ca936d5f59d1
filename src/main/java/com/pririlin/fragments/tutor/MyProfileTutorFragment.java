/*
 * Fills a profile screen with a likes count and icon, a bio section and a list of tutors, all read
 * from the MyProfile that PririlinProviderDao returns. initViews stores the root view, the profile
 * and the views it finds, then calls updateTutorList and updateBioAndLikes, which read those
 * fields. onUserReloaded fetches the profile again and reruns both, so it relies on initViews
 * having run first. The tutor list sits inside a ScrollView with nested scrolling turned off and a
 * height set from its item count.
 */
package com.pririlin.fragments.tutor;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.adapters.MyTutorAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.fragments.profile.AbstractProfileFragment;
import com.pririlin.widgets.DividerItemDecoration;

public final class MyProfileTutorFragment extends AbstractProfileFragment {
    private final String TAG = "MyProfileTutFragment";
    /**
     * Replaced whenever onUserReloaded runs. Both update methods read it.
     */
    private MyProfile profile;
    private RecyclerView tutorsRecycler;
    private MyTutorAdapter adapter;
    /**
     * Kept so updateBioAndLikes can look up the bio views after initViews returns.
     */
    private View rootView;
    private ScrollView scrollView;
    private TextView likesText;
    private ImageView likeIcon;

    public static MyProfileTutorFragment newInstance() {
        return new MyProfileTutorFragment();
    }

    @Override
    public final void initViews(View rootView) {
        this.rootView = rootView;
        profile = PririlinProviderDao.getProfile(rootView.getContext());
        likesText = (TextView) rootView.findViewById(R.id.txt_number_likes);
        likeIcon = (ImageView) rootView.findViewById(R.id.ic_like_profile);
        // Set straight away, then overwritten by updateBioAndLikes, which blanks it when the count
        // is zero.
        likesText.setText(profile.lovesCount + "");
        tutorsRecycler = (RecyclerView) rootView.findViewById(R.id.myTutorsRecyclerView);
        tutorsRecycler.setHasFixedSize(false);
        // With nested scrolling off, drags over the list move the outer ScrollView rather than the
        // list.
        tutorsRecycler.setNestedScrollingEnabled(false);
        tutorsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        tutorsRecycler.setItemAnimator(new DefaultItemAnimator());
        tutorsRecycler.addItemDecoration(new DividerItemDecoration(getActivity()));
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollview);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        // A touch requests focus for the scroll view. Returning false lets the scroll view still
        // handle the event and scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
        updateTutorList();
        updateBioAndLikes();
    }

    private void updateTutorList() {
        // A new adapter is built on every refresh from the current profile's tutor list, with null
        // as its third argument.
        adapter = new MyTutorAdapter(getContext(), profile.getMyTutorList(), null);
        tutorsRecycler.setAdapter(adapter);
        // An empty list keeps its layout height. Otherwise the dimension is truncated to an int
        // before multiplying, so 72.6 px items and 3 tutors give 216 px.
        if (profile.getMyTutorList().size() > 0) {
            int listHeight = (int) getResources().getDimension(R.dimen.recycler_view_item_height)
                    * profile.getMyTutorList().size();
            ViewGroup.LayoutParams params = tutorsRecycler.getLayoutParams();
            params.height = listHeight;
        }
    }

    private void updateBioAndLikes() {
        LinearLayout bioLayout = (LinearLayout) rootView.findViewById(R.id.bioLayout);
        TextView bioTextView = (TextView) rootView.findViewById(R.id.bioTextView);
        bioTextView.setText(profile.getBio());
        // getBio() must not return null here. An empty bio hides the whole section.
        if (profile.getBio().isEmpty()) {
            bioLayout.setVisibility(View.GONE);
        } else {
            bioLayout.setVisibility(View.VISIBLE);
        }


        if (likesText != null) {
            // A zero or negative count clears the text and shows the unlike icon. A positive count
            // shows the number and the like icon.
            if (profile.lovesCount > 0) {
                likesText.setText(profile.lovesCount + "");
                likeIcon.setImageResource(R.drawable.ic_like);
            } else {
                likesText.setText("");
                likeIcon.setImageResource(R.drawable.ic_unlike);
            }
        }


    }

    @Override
    public final void onUserReloaded(Context applicationContext) {
        // Uses the passed application context for the lookup instead of the view's context.
        profile = PririlinProviderDao.getProfile(applicationContext);
        updateBioAndLikes();
        updateTutorList();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_my_profile_tutor;
    }

    @Override
    public final String getLogTag() {
        return TAG;
    }
}
