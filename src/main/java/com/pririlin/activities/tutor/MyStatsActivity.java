/*
 * Hosts the tutor's stats screen. It titles the action bar from the action_my_stats string and
 * reports that title as the screen view with the stored profile. It then passes a new
 * StatsFragment and the saved state to the inherited showFragment.
 */
package com.pririlin.activities.tutor;

import android.os.Bundle;

import com.pririlin.R;
import com.pririlin.activities.CommonFragmentActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.fragments.tutor.StatsFragment;

/**
 * Hosts the stats screen
 */

public class MyStatsActivity extends CommonFragmentActivity
{
	/******************************************************************************
	 * Variables
	 ******************************************************************************/
	
	private final String logTag = "MyStatsActivity";
	
	
	/******************************************************************************
	 * Lifecycle
	 ******************************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String pageTitle = getString(R.string.action_my_stats);

		setupActionBar();
		setActionBarTitle(pageTitle);

		// Tracker
		MyProfile profile = PririlinProviderDao.getProfile(getApplicationContext());
		// The title is reused as the screen name, so changing action_my_stats also changes what
		// analytics records.
		analyticsHelper.sendScreenView(getApplicationContext(), profile, pageTitle);

		showFragment(savedInstanceState, StatsFragment.newInstance());
	}
}
