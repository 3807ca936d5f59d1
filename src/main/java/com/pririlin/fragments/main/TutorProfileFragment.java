/*
 * Shows the profile of the User passed in the fragment arguments: a bio section and a list of
 * tutors split from a semicolon-separated string. newInstance stores the user and the
 * isConnectionList flag, and getUser and shouldCheckStatus read them back. initViews keeps the
 * root view and the user in fields that updateBioSection depends on, so onConnectionInitialized
 * must not run before initViews. The home menu item pops the back stack.
 */
package com.pririlin.fragments.main;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.adapters.MyTutorAdapter;
import com.pririlin.data.model.User;
import com.pririlin.fragments.profile.ProfileBaseFragment;
import com.pririlin.widgets.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public final class TutorProfileFragment extends ProfileBaseFragment
{
    public static TutorProfileFragment newInstance(User user, boolean isConnectionList)
    {
        TutorProfileFragment f = new TutorProfileFragment();
        Bundle args = new Bundle();
        // The "user" and "isConnectionList" keys here must match the keys read in getUser and
        // shouldCheckStatus.
        args.putSerializable("user", user);
        args.putBoolean("isConnectionList", isConnectionList);
        f.setArguments(args);
        return f;
    }

    @Override
    public User getUser()
    {
        // Returns null when no arguments were set.
        if (getArguments() != null)
        {
            return (User) getArguments().getSerializable("user");
        }
        return null;
    }

    @Override
    public boolean shouldCheckStatus()
    {
        if (getArguments() != null)
        {
            // Falls back to false when there are no arguments or the flag is missing.
            return getArguments().getBoolean("isConnectionList", false);
        }
        return false;
    }

    @Override
    public LinearLayout getSnackbarAnchor()
    {
        return rootLayout;
    }

    @Override
    public void initViews(View rootView)
    {
        this.rootView = rootView;
        user = getUser();

        rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);

        tutorsRecyclerView = (RecyclerView) rootView.findViewById(R.id.myTutorsRecyclerView);
        tutorsRecyclerView.setHasFixedSize(false);
        tutorsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        tutorsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        tutorsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        updateBioSection();

        // get tutors array
        List<String> tutorsList = new ArrayList<>();
        // A null or empty string gives no tutors, and a string without ";" gives one entry.
        // Otherwise split is used, so "A;;B" gives A, an empty entry and B, while "A;" gives only
        // A because trailing empty strings are dropped.
        if (user.myTutors != null && !user.myTutors.isEmpty())
        {
            if (!user.myTutors.contains(";"))
            {
                tutorsList.add(user.myTutors);
            }
            else
            {
                String[] tutors = user.myTutors.split(";");
                for (int i = 0; i < tutors.length; i++)
                {
                    tutorsList.add(tutors[i]);
                }
            }
        }

        LinearLayout myTutorsLayout = (LinearLayout) rootView.findViewById(R.id.myTutorsLayout);
        // The section is hidden when there are no tutors and shown when there is at least one, so
        // its visibility always follows the list size.
        if (tutorsList.size() == 0) myTutorsLayout.setVisibility(View.GONE);
        MyTutorAdapter tutorAdapter = new MyTutorAdapter(getContext(), tutorsList, null);

        tutorsRecyclerView.setAdapter(tutorAdapter);
        if (tutorsList.size() > 0) myTutorsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectionInitialized()
    {
        super.onConnectionInitialized();
        updateBioSection();
    }


    private void updateBioSection()
    {
        final LinearLayout bioLayout = (LinearLayout) rootView.findViewById(R.id.bioLayout);
        TextView bioTextView = (TextView) rootView.findViewById(R.id.bioTextView);
        // getBio must not return null, since its result is checked with isEmpty; an empty bio
        // hides the whole section.
        bioTextView.setText(user.getBio());
        if (user.getBio().isEmpty())
        {
            bioLayout.setVisibility(View.GONE);
        }
        else
        {
            bioLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.fragment_tutor_profile;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Home pops the back stack and returns true to mark the item as handled; any other
            // item goes to the superclass.
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final String logTag = "TutorProfFragment";
    private User user;
    private View rootView;
    private RecyclerView tutorsRecyclerView;
    private LinearLayout rootLayout;
}
