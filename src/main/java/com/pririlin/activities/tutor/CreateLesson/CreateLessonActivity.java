/*
 * Lets a tutor build one lesson for the student passed as the "USER" extra and send it. Werd
 * screens return their choice through onActivityResult, which fills one slot of the lesson and
 * redraws the list. On confirmation the lesson is stamped with the time, the student id and the
 * tutor id. It is then either stored for a later sync when offline or uploaded by
 * UploadLessonTask. Both success paths request a sync, log the same analytics event and close the
 * screen.
 */
package com.pririlin.activities.tutor.CreateLesson;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;
import com.pririlin.adapters.CreateLessonAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.data.model.Werd;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.AnalyticsHelper;
import com.pririlin.util.DateUtils;
import com.pririlin.util.NetworkUtils;
import com.pririlin.util.OfflineLessonStore;

import java.util.ArrayList;
import java.util.List;

public class CreateLessonActivity extends CommonActivity {
    AnalyticsHelper analyticsTracker;
    private CreateLessonAdapter lessonAdapter;
    /**
     * Set while an upload runs and cleared when it ends or is cancelled.
     */
    UploadLessonTask uploadTask;
    MyProfile currentUser;
    /**
     * Shown by the upload task before the request and dismissed when the result comes back.
     */
    private ProgressDialog progressDialog;
    User student;
    /**
     * The one lesson being built; it is handed to the adapter at creation, and the result handler
     * and the send button change its fields.
     */
    FullLesson lesson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_lesson);

        // Retrieve intent extras
        Intent intent = getIntent();
        // The screen expects this extra: the title and the lesson's student id are read from it
        // with no null check.
        student = (User) intent.getSerializableExtra("USER");

        // Get the current logged in user
        currentUser = PririlinProviderDao.getProfile(getApplicationContext());

        // Set the action bar title as the student fullName
        setActionBarTitle(student.getFullName());

        // Initialize tracker.
        analyticsTracker = new AnalyticsHelper(getApplication());
        // Screen View
        analyticsTracker.sendScreenView(getApplicationContext(), currentUser,
                getString(R.string.google_analytics_create_lesson));

        // Instantiate a lesson for the adapter
        lesson = new FullLesson();

        // Get recyclerView, and set a vertical linear layout manager
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        lessonAdapter = new CreateLessonAdapter(this, lesson, recyclerView);
        recyclerView.setAdapter(lessonAdapter);

        Button sendLessonButton = (Button) findViewById(R.id.sendLessonButton);
        sendLessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A status code beginning with "000" is treated as a lesson with nothing to send,
                // so a message is shown and no dialog opens; the same code is later sent to the
                // server with the lesson.
                if (lesson.getStatusCode().startsWith("000")) {
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.error_no_lessons_to_add),
                            Snackbar.LENGTH_SHORT).show();
                } else {
                    // One listener serves both dialog buttons; only the positive button acts, and
                    // the negative button just lets the dialog close.
                    DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Add current timestamp to lesson
                                    String currentDateTimeString = DateUtils.getCurrentTimestamp();
                                    // These fields are set on every confirmation, so confirming
                                    // again after a failed upload stamps a new time.
                                    lesson.createdAt = currentDateTimeString;
                                    // Add student id to lesson
                                    lesson.studentId = student.id;
                                    // Add tutor Id to lesson
                                    lesson.tutorId = currentUser.id;
                                    // Save the lesson offline when there is no connection, otherwise upload it
                                    if (!NetworkUtils.isOnline(getApplicationContext())) {
                                        // The lesson is stored as a one-item list for the sync
                                        // requested next. The screen then closes as if the lesson
                                        // were sent, and the same analytics event as the online
                                        // path is sent. If it cannot be stored, the screen stays
                                        // open with the lesson, as after a failed upload.
                                        List<FullLesson> lessons = new ArrayList<>();
                                        lessons.add(lesson);
                                        if (!OfflineLessonStore.saveLessons(getApplicationContext(), lessons, 1)) {
                                            Snackbar.make(findViewById(android.R.id.content),
                                                    getString(R.string.error_unknown),
                                                    Snackbar.LENGTH_LONG).show();
                                            // Leaves the switch, skipping the sync request, the
                                            // analytics event and finish below.
                                            break;
                                        }
                                        // Sync locally saved lessons
                                        SyncHelper.requestSync(getApplicationContext(), 4);
                                        Toast.makeText(getApplicationContext(),
                                                getString(R.string.lesson_added_offline),
                                                Toast.LENGTH_LONG).show();
                                        analyticsTracker.sendEvent(getApplicationContext(), currentUser,
                                                getString(R.string.google_analytics_send_lesson));
                                        finish();
                                    } else {
                                        // A new task is made for each confirmation; uploadTask
                                        // holds it until onPostExecute or onCancelled clears it.
                                        uploadTask = new UploadLessonTask(lesson);
                                        uploadTask.execute();
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateLessonActivity.this);
                    builder.setMessage(getString(R.string.prompt_confirm_submit))
                            .setPositiveButton(getString(R.string.prompt_yes), alertListener)
                            .setNegativeButton(getString(R.string.prompt_no), alertListener)
                            .show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Get request code, result code and data (which includes the werd), use werd to update UI
        if (resultCode == Activity.RESULT_OK) {
            // The chosen werd comes back as the "WERD" extra; if it is missing, the lesson is left
            // unchanged.
            Werd werd = (Werd) data.getSerializableExtra("WERD");
            if (werd == null) {
                return;
            }
            // The request code says which lesson slot the werd fills, and codes outside 1 to 5 are
            // ignored; for example, a result for code 4 sets nextMemorizeWerd and redraws the
            // list.
            switch (requestCode) {
                // RECITE_WERD
                case 1:
                    lesson.reciteWerd = werd;
                    lessonAdapter.notifyDataSetChanged();
                    break;
                // MEMORIZE_WERD
                case 2:
                    lesson.memorizeWerd = werd;
                    lessonAdapter.notifyDataSetChanged();
                    break;
                // REVISE_WERD
                case 3:
                    lesson.reviseWerd = werd;
                    lessonAdapter.notifyDataSetChanged();
                    break;
                // NEXT_MEMORIZE_WERD
                case 4:
                    lesson.nextMemorizeWerd = werd;
                    lessonAdapter.notifyDataSetChanged();
                    break;
                // NEXT_REVISE_WERD
                case 5:
                    lesson.nextReviseWerd = werd;
                    lessonAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the home icon
        switch (item.getItemId()) {
            // The home arrow closes the screen, and the unsent lesson, which exists only in
            // memory, is dropped.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uploads one lesson off the UI thread and reports the result back on it, with a progress
     * dialog covering the request.
     */
    public final class UploadLessonTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The lesson to send; the activity passes its own lesson here.
         */
        FullLesson lesson;

        UploadLessonTask(FullLesson lesson) {
            this.lesson = lesson;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog is attached to a closing activity, which is why onPostExecute checks for
            // null before dismissing.
            if (!isFinishing()) {
                // Display progress "Dialog"
                progressDialog = ProgressDialog.show(CreateLessonActivity.this,
                        "", getString(R.string.lesson_uploading), true);
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return uploadLesson();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so the field never points at a finished task.
            uploadTask = null;
            // Dismiss the progress Dialog
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On failure the screen stays open with the lesson intact, so the user can confirm
            // again.
            if (success) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.lesson_added),
                        Toast.LENGTH_LONG).show();
                // Sync locally saved lessons
                SyncHelper.requestSync(getApplicationContext(), 4);
                analyticsTracker.sendEvent(getApplicationContext(), currentUser,
                        getString(R.string.google_analytics_send_lesson));
                finish();
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.error_unknown),
                        Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            uploadTask = null;
        }

        private Boolean uploadLesson() {
            try {
                // Any exception becomes false, so onPostExecute shows the generic error instead of
                // the task failing.
                return ServerSideApi.addLesson(getApplicationContext(), lesson,
                        lesson.getStatusCode(), currentUser.apiKey);
            } catch (Exception e) {
                return false;
            }
        }
    }
}
