/*
 * Computes a tutor's statistics from local provider data and shows them in five ProgressWheels and
 * a text view. StatsLoadTask counts approved connections and lesson rows. Then, for each connected
 * student, it queries lessons of types 1, 2 and 3, adds LessonMapBuilder.countAyahs of each result
 * to the recite, memorize and revise totals, and counts a student for the hafiz wheel when the
 * type 2 total reaches a threshold. Runs start from onCreateView and from the sync observer, which
 * onResume registers and onPause removes. The task reads the views bound in onCreateView and
 * currentUser.id, so onCreateView must run before any task does.
 */
package com.pririlin.fragments.tutor;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.ConnectionStatus;
import com.pririlin.util.LessonMapBuilder;
import com.pririlin.widgets.ProgressWheel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Tutor statistics counted over approved connections in a background task, counted again
 * whenever sync status changes and no sync is running.
 */
public final class StatsFragment
        extends Fragment {
    private final String TAG = "MyStatsFragment";
    private View rootView;
    private MyProfile currentUser;
    private ProgressWheel studentsWheel;
    private ProgressWheel hafizWheel;
    private ProgressWheel reciteWheel;
    private ProgressWheel memorizeWheel;
    private ProgressWheel reviseWheel;
    private TextView lessonsText;
    private RelativeLayout contentLayout;
    private ProgressBar loadingBar;
    /**
     * Points at the most recently started run. Runs started earlier are no longer referenced here.
     */
    private StatsLoadTask statsTask;

    /**
     * Non-null only between onResume and onPause.
     */
    private Object syncHandle;
    /**
     * Status callbacks can arrive off the main thread, so the reload is posted to the UI
     * thread.
     */
    private SyncStatusObserver syncObserver = new SyncStatusObserver() {
        // The which flags are ignored, so any reported change leads to the check below.
        public void onStatusChanged(int which) {
            getActivity()
                    .runOnUiThread(new Runnable() {
                        public void run() {
                            // A new StatsLoadTask is created each time because an AsyncTask
                            // instance can be executed only once.
                            if (!SyncHelper.isSyncActive(getActivity())) {
                                statsTask = new StatsLoadTask();
                                statsTask.execute();
                            }
                        }
                    });
        }
    };

    @Override
    public final void onResume() {
        // onResume invokes the observer once directly before registering it. Returning to the
        // screen therefore starts a run whenever no sync is active, even without a status change.
        super.onResume();

        // Watch for sync state changes
        syncObserver.onStatusChanged(0);
        // The handle is kept so onPause() can unregister exactly this listener for active and pending
        // sync changes.
        syncHandle = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE |
                        ContentResolver.SYNC_OBSERVER_TYPE_PENDING,
                syncObserver);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clearing the handle makes a second onPause without an onResume do nothing.
        if (syncHandle != null) {
            ContentResolver.removeStatusChangeListener(syncHandle);
            syncHandle = null;
        }
    }

    public static StatsFragment newInstance() {
        return new StatsFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_stats, container, false);
        // Read once per view creation. Its id goes into every lesson query the task makes.
        currentUser = PririlinProviderDao.getProfile(rootView.getContext());

        contentLayout = (RelativeLayout) rootView.findViewById(R.id.mainLayout);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // SRC_IN tints the spinner drawable with the action bar colour while keeping the
        // drawable's shape.
        loadingBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(),
                R.color.actionbar_background), PorterDuff.Mode.SRC_IN);

        studentsWheel = (ProgressWheel) rootView.findViewById(R.id.pwStudentsStats);
        hafizWheel = (ProgressWheel) rootView.findViewById(R.id.pwHafizStats);
        reciteWheel = (ProgressWheel) rootView.findViewById(R.id.pwReciteStats);
        memorizeWheel = (ProgressWheel) rootView.findViewById(R.id.pwMemorizeStats);
        reviseWheel = (ProgressWheel) rootView.findViewById(R.id.pwReviseStats);
        lessonsText = (TextView) rootView.findViewById(R.id.lessonsStatsTextView);
        
        // A new task starts each time the view is created. onDetach() cancels the latest one.
        statsTask = new StatsLoadTask();
        statsTask.execute();
        return rootView;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // cancel(true) may interrupt the background thread. A cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no counts reach the views.
        if (statsTask != null)
            statsTask.cancel(true);
    }

    /**
     * Counters live on the task instance and start at zero for each run. They are filled in
     * doInBackground on a worker thread and read in onPostExecute on the main thread.
     */
    public final class StatsLoadTask extends AsyncTask<Void, Void, Void> {
        private int studentCount = 0;
        private int hafizCount = 0;
        private int lessonCount = 0;
        private int reciteCount = 0;
        private int memorizeCount = 0;
        private int reviseCount = 0;
        /**
         * True when the run stopped early. onPostExecute then leaves every view as it is,
         * including the visible loading bar.
         */
        private boolean aborted;

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Counts apply only when the task was not aborted and isAdded() holds. A zero count leaves
            // that wheel or text at its layout value.
            if (!aborted && isAdded()) {
                if (studentCount > 0) {
                    studentsWheel.setValue(Integer.toString(studentCount));
                }
                if (hafizCount > 0) {
                    hafizWheel.setValue(Integer.toString(hafizCount));
                }

                if (reciteCount > 0) {
                    reciteWheel.setValue(Integer.toString(reciteCount));
                }
                if (memorizeCount > 0) {
                    memorizeWheel.setValue(Integer.toString(memorizeCount));
                }
                if (reviseCount > 0) {
                    reviseWheel.setValue(Integer.toString(reviseCount));
                }

                if (lessonCount > 0) {
                    lessonsText.setText(Integer.toString(lessonCount));
                }
                // The spinner gives way to the content only after a run that completed.
                loadingBar.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            aborted = false;
            // Runs on the main thread before doInBackground, so the bar shows while counting.
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stays null if the fragment is already detached, which aborts the run before any
            // count is set.
            ArrayList<User> connections = null;
            Cursor lessonCursor;
            // getActivity() returns null once the fragment is detached, so it is checked before
            // each provider call.
            if (getActivity() != null)
                connections = PririlinProviderDao.getConnectionsByStatus(getActivity(), Integer.toString(ConnectionStatus.APPROVED));
            if (connections == null) {
                aborted = true;
                return null;
            }

            // One student per approved connection, for example 4 approved rows give 4.
            studentCount = connections.size();
            if (getActivity() != null) {
                // No projection or selection is passed, so lessonCount is the total number of rows
                // under lessonIdUri. The cursor is closed as soon as it has been counted.
                lessonCursor = getActivity().getContentResolver().query(ProviderUris.lessonIdUri, null, null, null, null);
                lessonCount = lessonCursor.getCount();
                lessonCursor.close();
            }

            // Three queries per student, differing only in the last argument 1, 2 or 3. The same
            // number is passed to buildLessonMap for that result.
            for (int i = 0; i < connections.size(); i++) {
                int studentId = connections.get(i).id;
                Cursor werdCursor = null;
                if (getActivity() != null) {
                    werdCursor
                            = PririlinProviderDao.queryLessons(getActivity(), studentId, currentUser.id, 1);
                }
                // A null cursor while the activity and its resolver are still present only skips
                // this type for this student. Otherwise the run aborts.
                if (werdCursor == null) {
                    if (getActivity() == null || getActivity().getContentResolver() == null) {
                        aborted = true;
                        return null;
                    }
                } else {
                    LinkedHashMap<Integer, List<Integer>> suraMap = LessonMapBuilder.buildLessonMap(werdCursor, 1);
                    // Totals add up across students, for example counts of 10 and 5 give
                    // reciteCount 15.
                    reciteCount += LessonMapBuilder.countAyahs(suraMap);
                }
                if (getActivity() != null) {
                    werdCursor
                            = PririlinProviderDao.queryLessons(getActivity(), studentId, currentUser.id, 2);
                }
                // Once the fragment is detached the cursor of the step before is still held, so a
                // missing activity ends the run here too.
                if (werdCursor == null || getActivity() == null) {
                    if (getActivity() == null || getActivity().getContentResolver() == null) {
                        aborted = true;
                        return null;
                    }
                } else {
                    LinkedHashMap<Integer, List<Integer>> suraMap = LessonMapBuilder.buildLessonMap(werdCursor, 2);
                    memorizeCount += LessonMapBuilder.countAyahs(suraMap);
                    // all 6236 verses memorized
                    if (LessonMapBuilder.countAyahs(suraMap) >= 6236) {
                        // Counted once per student, so two students at or above the threshold give
                        // hafizCount 2.
                        ++hafizCount;
                    }
                }
                if (getActivity() != null) {
                    werdCursor
                            = PririlinProviderDao.queryLessons(getActivity(), studentId, currentUser.id, 3);
                }
                // Same rule as the memorize step: a missing activity aborts the run, while a null
                // cursor alone skips revise for this student.
                if (werdCursor == null || getActivity() == null) {
                    if (getActivity() == null || getActivity().getContentResolver() == null) {
                        aborted = true;
                        return null;
                    }
                } else {
                    LinkedHashMap<Integer, List<Integer>> suraMap = LessonMapBuilder.buildLessonMap(werdCursor, 3);
                    reviseCount += LessonMapBuilder.countAyahs(suraMap);
                }
            }
            // Results are held in the counter fields. The Void result carries nothing.
            return null;
        }
    }
}
