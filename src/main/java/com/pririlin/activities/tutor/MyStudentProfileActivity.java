/*
 * Shows one student's profile to the tutor. The User comes from the "USER" intent extra, and its
 * full name becomes the action bar title. A screen view is reported whose name depends on whether
 * the connection is approved. The profile is shown by a StudentProfileFragment inside a
 * full-screen frame.
 */
package com.pririlin.activities.tutor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.fragments.tutor.StudentProfileFragment;
import com.pririlin.util.AnalyticsHelper;
import com.pririlin.util.ConnectionStatus;

/**
 * Show student profile
 */
public class MyStudentProfileActivity extends CommonActivity 
{
	
	/******************************************************************************
	 * Variables
	 ******************************************************************************/
	
	private final String logTag = "StudentProfActivity";

	private AnalyticsHelper tracker;
	private MyProfile profile;
	
	
	/******************************************************************************
	 * Lifecycle 
	 ******************************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(com.pririlin.R.layout.common_fragment_activity);
		
		Intent intent = getIntent();
		// The "USER" extra is required, because a missing extra leaves user null and getFullName
		// below throws.
		User user = (User) intent.getSerializableExtra("USER");

		// Set action bar title
		String title = user.getFullName();
		setActionBarTitle(title);

		// User profile
		profile = PririlinProviderDao.getProfile(getApplicationContext());

		// Tracker
		tracker = new AnalyticsHelper(getApplication());

		// Approved students are tracked under a separate screen name from unapproved ones.
		if (user.connectionStatus == ConnectionStatus.APPROVED)
		{
			tracker.sendScreenView(
					getApplicationContext(),
					profile,
					getString(com.pririlin.R.string.google_analytics_approved_student_profile));
		}
		else
		{
			tracker.sendScreenView(
					getApplicationContext(),
					profile,
					getString(com.pririlin.R.string.google_analytics_student_profile));
		}

		// Setup content view
		FrameLayout frame = new FrameLayout(this);
		frame.setId(android.R.id.content);
		// This replaces the common layout inflated at the top, so the fragment is hosted in a
		// plain frame with the android.R.id.content id.
		setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// The fragment is added only on a fresh start, because after recreation the restored
		// fragment is already attached and a second add would duplicate it.
		if (savedInstanceState == null) 
		{
			// Show fragment
			StudentProfileFragment fragment = StudentProfileFragment.newInstance(user, true); 
			getSupportFragmentManager().beginTransaction().add(
					android.R.id.content, 
					fragment).commit();
		}

	}
}
