/*
 * Lists the lessons between the student passed as "USER" and the logged-in tutor, loaded newest
 * first through a CursorLoader from the content provider. onLoadFinished chooses between the list,
 * a spinner, an offline message and an empty message, based on the row count, the sync state and
 * connectivity. While the screen is resumed, a sync status observer asks for the lesson loader
 * again shortly after each sync ends. The custom action bar opens the student's profile fragment,
 * the hifz screen or the lesson creation screen, each given the same student.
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
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;
import com.pririlin.activities.tutor.CreateLesson.CreateLessonActivity;
import com.pririlin.adapters.LessonListAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.fragments.tutor.StudentProfileFragment;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.AnalyticsHelper;
import com.pririlin.util.NetworkUtils;
import com.pririlin.widgets.DividerItemDecoration;

public class StudentLessonActivity extends CommonActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private final String logTag = "StudLesActivity";
    private RecyclerView recyclerView;
    private LessonListAdapter lessonAdapter;
    private TextView errorMessageView;
    private ProgressBar progressBar;
    User student;
    private AnalyticsHelper analyticsTracker;
    ActionBar actionBar;
    FrameLayout fragmentContainer;
    private MyProfile currentUser;
    /**
     * Handle returned by addStatusChangeListener; it is non-null only between onResume and
     * onPause.
     */
    private Object syncHandle;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        lessonAdapter.swapCursor(cursor);
        // For example, no rows while a sync runs offline shows the no-connection text, and no rows
        // during an online sync shows the spinner because data may still arrive. No rows with no
        // sync running shows the empty-list text.
        if (cursor.getCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            if (SyncHelper.isSyncing(getApplicationContext())) {
                if (!NetworkUtils.isOnline(getApplicationContext())){
                    progressBar.setVisibility(View.GONE);
                    errorMessageView.setVisibility(View.VISIBLE);
                    errorMessageView.setText(getString(R.string.no_connection));
                } else {
                    errorMessageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                errorMessageView.setVisibility(View.VISIBLE);
                errorMessageView.setText(getString(R.string.empty_tutor_list));
            }
        } else {
            errorMessageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the layout
        setContentView(R.layout.fragment_my_lessons);

        // Initialize the fragment container
        fragmentContainer = (FrameLayout) findViewById(R.id.frag_container);

        // Retrieve the intent extras
        student = (User)getIntent().getSerializableExtra("USER");

        // Must be loaded before initLoader below, because onCreateLoader reads currentUser.id.
        currentUser = PririlinProviderDao.getProfile(getApplicationContext());

        // Initialize GA Tracker
        analyticsTracker = new AnalyticsHelper(getApplication());
        // Screen View
        analyticsTracker.sendScreenView(getApplicationContext(), currentUser,
                                        getString(R.string.google_analytics_student_lessons));

        // Get error message text view
        errorMessageView = (TextView) findViewById(R.id.errorMessageTextView);
        errorMessageView.setText(getString(R.string.empty_tutor_list));

        // Initialize progressBar, and set its color / visibility
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getApplicationContext(), R.color.actionbar_background), PorterDuff.Mode.SRC_IN);

        // Get recyclerView, and set a vertical linear layout manager with dividers
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this));

        mRecyclerView.setAdapter(new LessonListAdapter(this, student));
        recyclerView = mRecyclerView;
        lessonAdapter = (LessonListAdapter) recyclerView.getAdapter();
        // Id 0 is the only loader here, and the sync observer requests the same id.
        getLoaderManager().initLoader(0, null, this);

        // Get student fullName to set as the actionBar title
        final String studentName = student.getFullName();

        // This is to get the actionbar and enable the home as up button.
        actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowCustomEnabled(true);
            // This layout holds the title, the hifz link and the new-lesson button looked up
            // below.
            actionBar.setCustomView(R.layout.actionbar_hifz_lessons);

            View titleView = actionBar.getCustomView();

            // Set the actionBar title as the student fullName
            TextView actionBarTitle = (TextView) titleView.findViewById(R.id.actionbar_title);
            actionBarTitle.setText(studentName);

            // Show the student profile when the title is clicked
            actionBarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View textView) {
                    // enable container fragment
                    fragmentContainer.setVisibility(View.VISIBLE);

                    // Set the actionbar_title to student fullName
                    actionBar.setCustomView(R.layout.actionbar_layout);
                    TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title);
                    titleView.setText(student.getFullName());

                    // Create new fragment and transaction
                    StudentProfileFragment studentProfileFragment =
                            StudentProfileFragment.newInstance(student, true);

                    // Add fragment to container
                    getSupportFragmentManager().beginTransaction().add(R.id.frag_container, studentProfileFragment).addToBackStack(null).commit();
                }
            });

            // Open the student's hifz screen from the actionbar
            TextView hifzInfoTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_lessons_hifz);
            hifzInfoTextView.setText(getString(R.string.student_hifz));
            hifzInfoTextView.setOnClickListener(this);

            // Set listener on actionbar button for adding new lessons
            View actionBarNewLesson = actionBar.getCustomView().findViewById(R.id.action_bar_layout_new_lessson);
            actionBarNewLesson.setOnClickListener(this);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the home icon
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routes through onBackPressed, which closes the screen.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu items are inflated
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always closes the screen, even with the profile fragment showing, because the back
        // stack is not popped first.
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Keeps only rows for this student and this tutor; the ids are passed as strings for the
        // two placeholders.
        String selection = "student_id=? AND tutor_id=?";
        String[] selectionArgs = { Integer.toString(student.id),
                                   Integer.toString(currentUser.id) };
        return new CursorLoader(this,
                                ProviderUris.fullLessonsUri,
                                ProjectionColumns.lessonColumns,
                                selection, selectionArgs,
                                "created_at DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register an observer for pending and active sync status changes
        syncObserver.onStatusChanged(0);
        syncHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncObserver);
        // Hide the fragment container
        fragmentContainer.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nulled so a later pause does not remove the same listener twice.
        if (syncHandle != null) {
            ContentResolver.removeStatusChangeListener(syncHandle);
            syncHandle = null;
        }
    }

    /**
     * Sync status callbacks are not delivered on the main thread, so the work is moved onto it.
     * When no sync is running, the loader is requested again after 300 ms.
     */
    private SyncStatusObserver syncObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!SyncHelper.isSyncing(getApplicationContext())) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getLoaderManager().initLoader(0, null, StudentLessonActivity.this);
                            }
                        }, 300);
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View view) {
        // Both screens receive the student under the "USER" key, which CreateLessonActivity reads
        // on creation.
        switch (view.getId()){
            case R.id.actionbar_lessons_hifz:
                Intent intent = new Intent(getApplicationContext(), StudentPririlinActivity.class);
                intent.putExtra("USER", student);
                startActivity(intent);
                break;
            case R.id.action_bar_layout_new_lessson:
                Intent newLessonIntent = new Intent(getApplicationContext(), CreateLessonActivity.class);
                newLessonIntent.putExtra("USER", student);
                startActivity(newLessonIntent);
                break;
        }
    }
}
