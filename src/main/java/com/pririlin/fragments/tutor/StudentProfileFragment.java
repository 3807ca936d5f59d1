/*
 * Shows one student's profile to the tutor on top of ProfileBaseFragment, with buttons that open
 * per-student activities. newInstance stores the User and an isConnectionList flag in the
 * arguments. getUser and shouldCheckStatus read them back, giving null and false when there are no
 * arguments. initViews caches the student, finds the snackbar anchor, and shows the
 * approved-connection section only when the flag is set and the student's status is APPROVED.
 * onClick starts one of three activities, passing the student under the extra key "USER".
 */
package com.pririlin.fragments.tutor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pririlin.R;
import com.pririlin.activities.tutor.CreateLesson.CreateLessonActivity;
import com.pririlin.activities.tutor.StudentPririlinActivity;
import com.pririlin.activities.tutor.StudentLessonActivity;
import com.pririlin.data.model.User;
import com.pririlin.fragments.profile.ProfileBaseFragment;
import com.pririlin.util.ConnectionStatus;

public final class StudentProfileFragment extends ProfileBaseFragment implements View.OnClickListener {

    private final String TAG = "StudentProfFragment";
    private User student;
    private LinearLayout rootLayout;
    private View rootView;

    public static StudentProfileFragment newInstance(User user, boolean isConnectionList) {
        StudentProfileFragment fragment = new StudentProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putBoolean("isConnectionList", isConnectionList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final User getUser() {
        // Reads the argument on every call. initViews keeps the result in student.
        if (getArguments() != null)
            return (User) getArguments().getSerializable("user");
        return null;
    }

    @Override
    public final boolean shouldCheckStatus() {
        if (getArguments() != null)
            return getArguments().getBoolean("isConnectionList",false);
        return false;
    }

    @Override
    public final LinearLayout getSnackbarAnchor() {
        // Null until initViews has found the root layout.
        return rootLayout;
    }

    @Override
    public final void initViews(View rootView) {
        this.rootView = rootView;
        student = getUser();
        rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);
        ScrollView approvedConnectionLayout = (ScrollView) rootView.findViewById(R.id.approvedConnectionLayout);
        Button hifzButton = (Button) rootView.findViewById(R.id.hifzButton);
        hifzButton.setOnClickListener(this);
        Button lessonsButton = (Button) rootView.findViewById(R.id.lessonsButton);
        lessonsButton.setOnClickListener(this);
        Button addLessonButton = (Button) rootView.findViewById(R.id.addLessonButton);
        addLessonButton.setOnClickListener(this);
        // The status is read only when the flag is true, so a null student with the flag false
        // never reaches student.connectionStatus.
        if (shouldCheckStatus() && student.connectionStatus == ConnectionStatus.APPROVED) {
            approvedConnectionLayout.setVisibility(View.VISIBLE);
        } else {
            approvedConnectionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Clicks from views with any other id start nothing.
        switch (view.getId()) {
            case R.id.addLessonButton:
                intent = new Intent(getContext(), CreateLessonActivity.class);
                // All three buttons pass the student cached by initViews, which is null if there
                // were no arguments.
                intent.putExtra("USER", student);
                startActivity(intent);
                break;
            case R.id.hifzButton:
                intent = new Intent(getContext(), StudentPririlinActivity.class);
                intent.putExtra("USER", student);
                startActivity(intent);
                break;
            case R.id.lessonsButton:
                intent = new Intent(getContext(), StudentLessonActivity.class);
                intent.putExtra("USER", student);
                startActivity(intent);
                break;
        }
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.fragment_student_profile;
    }
}
