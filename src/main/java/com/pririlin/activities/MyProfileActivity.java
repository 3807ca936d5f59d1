/*
 * Shows the signed-in user's own profile screen, choosing the tutor or the student fragment from
 * the stored profile's role. The action bar title is also used as the analytics screen name.
 */
package com.pririlin.activities;

import android.os.Bundle;

import com.pririlin.R;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.fragments.main.MyProfileStudentFragment;
import com.pririlin.fragments.tutor.MyProfileTutorFragment;

public class MyProfileActivity extends CommonFragmentActivity {
    private final String TAG = MyProfileActivity.class.getSimpleName();

    public MyProfileActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getString(R.string.action_my_profile);
        setupActionBar();
        setActionBarTitle(title);

        // store statistics
        MyProfile session = PririlinProviderDao.getProfile(getApplicationContext());
        // The screen view is sent on every onCreate, before the fragment is chosen.
        analyticsHelper.sendScreenView(getApplicationContext(), session, title);

        if (session.isTutor()) {
            // tutor
            showFragment(savedInstanceState, MyProfileTutorFragment.newInstance());
            // The early return keeps a tutor from also getting the student fragment; every
            // non-tutor profile gets the student one.
            return;
        }

        // student
        showFragment(savedInstanceState, MyProfileStudentFragment.newInstance());
    }



}
