/*
 * Profile screen that only names its log tag and layout for AbstractProfileFragment. initViews and
 * onUserReloaded are empty, so neither view setup nor a user reload changes anything here.
 */
package com.pririlin.fragments.tutor;

import android.content.Context;
import android.view.View;

import com.pririlin.R;
import com.pririlin.fragments.profile.AbstractProfileFragment;

public class MyProfilePendingTutorFragment extends AbstractProfileFragment {
    private final String TAG = "MyProfileTutFragment";

    @Override
    public final String getLogTag() {
        return TAG;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_my_profile_base;
    }

    @Override
    public final void initViews(View rootView) {
    }

    @Override
    public final void onUserReloaded(Context applicationContext) {
    }
}
