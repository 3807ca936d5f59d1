package com.pririlin.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.pririlin.R;
import com.pririlin.adapters.LessonPagerAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.util.AnalyticsHelper;

import java.util.ArrayList;

/**
 * Swipeable pager over the users passed in USER_LIST, opened at PAGER_INITIAL_POSITION.
 */
public class UserPagerActivity extends CommonActivity {

	/** Pager and its adapter */
	private ViewPager viewPager;
	private LessonPagerAdapter pagerAdapter;

	/** Arrays of data to be shown on the pager when swiping left/right */
	private ArrayList<User> users;

	private MyProfile account;

	private AnalyticsHelper tracker;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lesson_pager);

		tracker = new AnalyticsHelper(getApplication());

		// Get the initial position to be displayed and the list of users for the pager
		int position = getIntent().getIntExtra("PAGER_INITIAL_POSITION", 0);
		users = (ArrayList<User>) getIntent().getSerializableExtra("USER_LIST");

		account = PririlinProviderDao.getProfile(getApplicationContext());

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pagerAdapter = new LessonPagerAdapter (getSupportFragmentManager(), account, users);

		viewPager.setAdapter(pagerAdapter);


		// Handle pager transitions
		if (pagerAdapter.users.size() > 1) {
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public final void onPageSelected(int position) {
					trackScreen();
					openUser(position);
				}

				@Override
				public final void onPageScrollStateChanged(int state) {}

				@Override
				public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			});
		}

		viewPager.setCurrentItem(position);

		// Handle the initial page (when the user starts swiping, the callback will take care of that)
		if (position == 0) {
			trackScreen();
			openUser(0);
		}
	}

	/**
	 * Type two accounts are tracked as a student profile view. Every other type is tracked as a
	 * tutor profile view.
	 */
	final void trackScreen() {
		if (account.isStudent()) {
			tracker.sendScreenView(getApplicationContext(), account, getString(R.string.google_analytics_student_profile));
		} else {
			tracker.sendScreenView(getApplicationContext(), account, getString(R.string.google_analytics_tutor_profile));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called for the initial page and whenever the pager is swiped to another page */
	final void openUser(int position) {
		// The position must be within the users list, or this call throws. A null entry is
		// skipped.
		final User user = users.get(position); // This is the user who is now displayed in this fragment
		if (user == null) return;

		// The action bar title shows the user's name.
		setActionBarTitle(user.getFullName());
	}
}
