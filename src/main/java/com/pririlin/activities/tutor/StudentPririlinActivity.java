/*
 * Lets a tutor browse one student's hifz progress by sura. A CursorLoader fetches the lessons
 * between this student and the signed-in tutor. onLoadFinished then either shows an empty, error
 * or progress state, or hands the cursor to a LessonsLoadTask, which builds the sura list and
 * total count and installs them in the shared adapter. The showAll flag, flipped by tapping the
 * main layout or a list row, picks all suras or memorized ones only and re-runs initLoader. A sync
 * status observer, registered in onResume and removed in onPause, re-runs the loader once syncing
 * stops while only memorized suras are shown.
 */
package com.pririlin.activities.tutor;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;
import com.pririlin.activities.tutor.CreateLesson.CreateLessonActivity;
import com.pririlin.adapters.WerdProgressAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.SuraAyahs;
import com.pririlin.data.model.User;
import com.pririlin.fragments.tutor.StudentProfileFragment;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.tasks.SuraListTask;
import com.pririlin.util.AnalyticsHelper;
import com.pririlin.util.NetworkUtils;
import com.pririlin.widgets.DividerItemDecoration;
import com.pririlin.widgets.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Browse student lessons hifz
 */

public class StudentPririlinActivity extends CommonActivity 
implements View.OnClickListener, LoaderManager.LoaderCallbacks
{
	/******************************************************************************
	 * Variables
	 ******************************************************************************/
	
	private final String logTag = "StudPririlinActivity";

	private RecyclerView recyclerView;
	
	/**
	 * True lists every sura and false only memorized ones. The filter is applied in
	 * LessonsLoadTask, not in the query, and it also decides whether an empty cursor shows the
	 * empty state.
	 */
	boolean showAll = true;

	User user;
	private MyProfile profile;

	RelativeLayout parentLayout;
	private TextView errorView;
	private ProgressBar progressBar;

	private TextView totalHifzView;

    FrameLayout fragmentContainer;
	ActionBar actionBar;
	
	private LessonsLoadTask loadTask;

	private WerdProgressAdapter adapter;

	private AnalyticsHelper tracker;

	/**
	 * This is the handle from addStatusChangeListener, and it is non-null only between onResume
	 * and onPause.
	 */
	private Object syncObserverHandle;

	// Reloads the list when no sync is running
	private SyncStatusObserver syncStatusObserver = new SyncStatusObserver()
	{
		@Override
		public void onStatusChanged(int which)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// While all suras are shown, sync changes are ignored and never trigger a
					// reload.
					if (showAll)
					{
						return;
					}
					if (!SyncHelper.isSyncActive(getApplicationContext()))
					{
						// This Handler is created inside runOnUiThread, so it posts the delayed
						// initLoader back onto the main thread after 300 ms.
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Loader id 0 is used everywhere, so this reuses the existing
								// loader rather than creating a second one.
								getLoaderManager().initLoader(0, null, StudentPririlinActivity.this);
							}
						}, 300L);
					}
				}
			});
		}
	};

	
	/******************************************************************************
	 * Lifecycle
	 ******************************************************************************/
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pririlin_layout);
		fragmentContainer = (FrameLayout) findViewById(R.id.frag_container);
		
		Intent intent = getIntent();
		user = (User) intent.getSerializableExtra("USER");

		// User profile
		profile = PririlinProviderDao.getProfile(getApplicationContext());

		// Tracker
		tracker = new AnalyticsHelper(getApplication());
		tracker.sendScreenView(
				getApplicationContext(), 
				profile, 
				getString(R.string.google_analytics_student_pririlin));

		errorView = (TextView) findViewById(R.id.errorMessageTextView);
		// This is only the initial text, and onLoadFinished overwrites it with either
		// no_connection or empty_tutor_list.
		errorView.setText(getString(R.string.empty_tutor_list));

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Tints the indeterminate spinner with the action bar colour.
		progressBar.getIndeterminateDrawable().setColorFilter(
				ContextCompat.getColor(getApplicationContext(), 
						R.color.actionbar_background), 
				PorterDuff.Mode.SRC_IN);

		// UI references.
		totalHifzView = (TextView) findViewById(R.id.text_total_hifz);

		// Recycler view for Hifz list
		RecyclerView rv = (RecyclerView) findViewById(R.id.recyclerView);
		rv.setHasFixedSize(false);
		
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(layoutManager);

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(rv);
        fastScroller.initialize();
        
		rv.setItemAnimator(new DefaultItemAnimator());

		// Add divider for items
		rv.addItemDecoration(new DividerItemDecoration(this));
		
		recyclerView = rv;
		
		// The adapter starts empty, and LessonsLoadTask later replaces its werds field with the
		// built list.
		List<SuraAyahs> werds = new ArrayList<SuraAyahs>();
		// The adapter gets this listener, so tapping a list row toggles the filter exactly as
		// tapping the main layout does.
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) 
			{
				showAll = !showAll;
				if (showAll)
				{
			            Toast.makeText(getApplicationContext(),
			            		getString(R.string.show_all_sura), Toast.LENGTH_LONG).show();
				}
				else
				{
			            Toast.makeText(getApplicationContext(),
			            		getString(R.string.show_only_memorized_sura), Toast.LENGTH_LONG).show();
				}
				// initLoader with an existing id hands the already loaded cursor to onLoadFinished
				// again, and the new showAll value takes effect when the task rebuilds the list.
				getLoaderManager().initLoader(0, null, StudentPririlinActivity.this);
			}
		};
		adapter = new WerdProgressAdapter(this, werds, listener);
		
		parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);
		
		// Change sura list filter
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		mainLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showAll = !showAll;
				if (showAll)
				{
			            Toast.makeText(getApplicationContext(),
			            		getString(R.string.show_all_sura), Toast.LENGTH_LONG).show();
				}
				else
				{
			            Toast.makeText(getApplicationContext(),
			            		getString(R.string.show_only_memorized_sura), Toast.LENGTH_LONG).show();
				}
				// This does the same toggle as the row listener, so the two bodies must be changed
				// together.
				getLoaderManager().initLoader(0, null, StudentPririlinActivity.this);
			}
		});

		// Start loader for the student's lessons
		getLoaderManager().initLoader(0, null, this);

		// Setup action bar 

		String title = user.getFullName();

		actionBar = getSupportActionBar();  
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);

			// Show layout with button
			actionBar.setDisplayShowCustomEnabled(true);
			// The custom action bar view carries the tappable title, the lessons link and the
			// add-lesson button, and all three are looked up from it below.
			actionBar.setCustomView(R.layout.actionbar_hifz_lessons);

			TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
			titleView.setText(title);
			titleView.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
                    // The container becomes visible only here, and onResume hides it again.
                    fragmentContainer.setVisibility(View.VISIBLE);
                    
					// Show default layout
					actionBar.setCustomView(R.layout.actionbar_layout);
					
					// Set title
					TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
					titleView.setText(user.getFullName());

					// Show profile
					getSupportFragmentManager().beginTransaction().add(
							R.id.frag_container,
							StudentProfileFragment.newInstance(user, true)).addToBackStack(null).commit();
				}
			});

			TextView viewLessonView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_lessons_hifz);
			viewLessonView.setText(getString(R.string.student_lessons));
			// Both action bar buttons route to the activity's own onClick, which switches on the
			// view id.
			viewLessonView.setOnClickListener(this);

			View addLessonButton = actionBar.getCustomView().findViewById(R.id.action_bar_layout_new_lessson);
			addLessonButton.setOnClickListener(this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// Rows must have from_surah2 above 0 and match both ids, and they are sorted by
		// from_surah2 ascending. For example, a student id 12 and a tutor id 5 bind the arguments
		// {"0","12","5"}.
		String selection = "from_surah2>? AND student_id=? AND tutor_id=?";

		String studentId = Integer.toString(user.id);
		// The profile from getProfile is used without a null check, so a signed-in profile must
		// exist.
		String tutorId = Integer.toString(profile.id);
		String[] selectionArgs = new String[] {"0", studentId, tutorId};
		String order = "from_surah2";

		return new CursorLoader(this, ProviderUris.fullLessonsUri, ProjectionColumns.werd2Columns, 
				selection, selectionArgs, order);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) 
	{
		Cursor cursor = (Cursor) data;

		// Stops any task still working on an earlier cursor before starting one for this cursor.
		if (loadTask != null)
		{
			loadTask.cancel(true);
		}
		
		// An empty cursor shows a status only in memorized-only mode. With showAll true, an empty
		// cursor still goes to the task, which builds the list with showAll set.
		if (cursor.getCount() == 0 && !showAll)
		{
			parentLayout.setVisibility(View.GONE);
			
			// During a sync without network the screen shows no_connection. During a sync with
			// network it shows the spinner, and with no sync it shows empty_tutor_list.
			if (SyncHelper.isSyncActive(getApplicationContext()))
			{
				// If network is not available
				if (!NetworkUtils.isNetworkAvailable(getApplicationContext()))
				{
					progressBar.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
					errorView.setText(getString(R.string.no_connection));
				}
				else
				{
					errorView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				progressBar.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(getString(R.string.empty_tutor_list));
			}
		}
		else
		{
			errorView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);

			// Show progress list for tutor
			parentLayout.setVisibility(View.VISIBLE);
			loadTask = new LessonsLoadTask(cursor);
			loadTask.execute();
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {}
	
	@Override
	public void onResume() 
	{
	    super.onResume();
		// Running the observer by hand checks the sync state present at resume before the listener
		// starts reporting changes.
		syncStatusObserver.onStatusChanged(0);
		// Both pending and active sync changes are watched.
		syncObserverHandle = ContentResolver.addStatusChangeListener(
				ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
				syncStatusObserver);

		// Hidden on every resume, so the profile container stays closed until the title is tapped.
		fragmentContainer.setVisibility(View.GONE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The null check and reset keep a second onPause from removing the listener twice.
		if (syncObserverHandle != null)
		{
			ContentResolver.removeStatusChangeListener(syncObserverHandle);
			syncObserverHandle = null;
		}
	}

	
	/******************************************************************************
	 * Listeners
	 ******************************************************************************/
	
	@Override
	public void onClick(View view) 
	{
		Intent intent;
		
		// Views other than the two action bar buttons fall through and do nothing.
		switch(view.getId()) 
		{
			// Open new lesson activity
			case R.id.action_bar_layout_new_lessson:
				intent = new Intent(getApplicationContext(), CreateLessonActivity.class);
				// Both target screens receive the student under the same "USER" key this activity
				// reads.
				intent.putExtra("USER", user);
				startActivity(intent);
				break;
				
				// View lessons of this student
			case R.id.actionbar_lessons_hifz:
				intent = new Intent(getApplicationContext(), StudentLessonActivity.class);
				intent.putExtra("USER", user);
				startActivity(intent);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				// Up navigation goes through onBackPressed, so it also just finishes the activity.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Finishing directly means Back closes the whole screen, even while the profile fragment
		// sits on the back stack.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true without inflating anything shows an empty options menu.
		return true;
	}

	
	/**
	 * Turns the loaded lessons into the sura list and the total hifz count
	 */
	public final class LessonsLoadTask extends SuraListTask
	{
		/**
		 * The cursor is handed to SuraListTask, which produces the map that onPostExecute
		 * receives.
		 */
		public LessonsLoadTask(Cursor cursor)
		{
			super(cursor);
		}

		@Override
		protected final void onPostExecute(Object result)
		{   
			// The result maps Integer keys to lists, and the total is the sum of the list sizes.
			// For example, a key with 3 entries and one with 5 give 8.
			final LinkedHashMap map = (LinkedHashMap) result;
			super.onPostExecute(map);

			// showAll is read here, at completion time, so a toggle made while the task ran is
			// still applied.
			List<SuraAyahs> werds = buildSuraList(map, showAll);
			
			long count = 0L;
			for (Integer key : (Set<Integer>) map.keySet())
			{
				count += ((List) map.get(key)).size();
			}
			String totalHifz = String.valueOf(count);
			totalHifzView.setText(totalHifz);
			
			// The adapter's list is replaced and the adapter is set again, which rebinds the
			// RecyclerView to the new data.
			adapter.werds = werds;
			recyclerView.setAdapter(adapter);
		}
	}
}
