/*
 * Shows lessons as swipeable pages from a content-provider cursor sorted newest first. A student
 * sees every full lesson; a tutor sees only the lessons between the student passed in the intent
 * and themselves. Each time a page is shown, showLesson sends an analytics screen view and sets
 * the action bar title to the other person's name. For a student it also marks an unviewed lesson
 * as read in local storage and the provider and requests a sync. The cursor stays open for the
 * activity's lifetime and is closed in onDestroy.
 */
package com.pririlin.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.pririlin.R;
import com.pririlin.adapters.CursorPagerAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.fragments.LessonViewFragment;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.AnalyticsHelper;
import com.pririlin.util.DateUtils;
import com.pririlin.util.OfflineLessonStore;

import java.util.ArrayList;
import java.util.List;

public class LessonPagerActivity extends CommonActivity {
    private MyProfile session;
    private User user;
    private Cursor cursor;
    private CursorPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private AnalyticsHelper analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_pager);
        this.analytics = new AnalyticsHelper(this.getApplication());
        // The start page defaults to 0 when no position is passed.
        final int initialPosition = getIntent().getIntExtra("PAGER_INITIAL_POSITION", 0);
        // The USER extra is read only on the tutor branch below, where its id selects the student.
        this.user = (User) this.getIntent().getSerializableExtra("USER");
        this.session = PririlinProviderDao.getProfile(this.getApplicationContext());
        //view pager
        this.viewPager = (ViewPager) this.findViewById(R.id.view_pager);
        // build cursor
        Uri full_lessons_uri = ProviderUris.fullLessonsUri;
        // The student query has no selection, so it returns every row the full-lessons URI
        // provides.
        if (this.session.isStudent()) {
            // student
            this.cursor = this.getContentResolver().query(full_lessons_uri, ProjectionColumns.lessonColumns, null, null, "created_at DESC");
        } else {
            // tutor
            String[] selectionArgs = {String.valueOf(this.user.id), String.valueOf(this.session.id)};
            // The selection arguments are bound in order: student_id gets the passed user's id and
            // tutor_id gets the signed-in tutor's id.
            this.cursor = this.getContentResolver().query(full_lessons_uri, ProjectionColumns.lessonColumns, "student_id=? AND tutor_id=?", selectionArgs, "created_at DESC");
        }
        // The adapter builds fragments from the cursor, so the cursor must stay open while the
        // pager is in use.
        this.pagerAdapter = new CursorPagerAdapter(this.getSupportFragmentManager(), this.session, this.cursor);
        this.viewPager.setAdapter(this.pagerAdapter);
        // The page listener is only registered when there are at least two pages, since a single
        // page can never change.
        if (this.pagerAdapter.getCount() > 1) {
            this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public final void onPageSelected(int position) {
                    showLesson(position);
                }

                @Override
                public final void onPageScrollStateChanged(int state) {

                }
            });
        }
        // Moving to a different page fires onPageSelected through the listener, but staying on
        // page 0 fires nothing, so page 0 is shown explicitly.
        this.viewPager.setCurrentItem(initialPosition);
        if (initialPosition == 0) {
            showLesson(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor may be null when the query returned none, hence the check before closing.
        if (this.cursor != null) {
            this.cursor.close();
        }
    }

    /**
     * Every page shown sends a screen view, while the title and read marking need a non-null
     * lesson.
     */
    final void showLesson(int position) {
        FullLesson lesson = this.lessonAt(position);
        this.trackLessonView();
        this.showLessonUser(lesson);
        if (this.session.isStudent() && lesson != null) {
            this.markLessonViewed(lesson);
        }
    }

    private void trackLessonView() {
        this.analytics.sendScreenView(this.getApplicationContext(), this.session, this.getString(R.string.google_analytics_lesson_view));
    }

    private FullLesson lessonAt(int position) {
        // A null fragment yields a null lesson, which the callers treat as "nothing to show".
        LessonViewFragment fragment = (LessonViewFragment) this.pagerAdapter.getItem(position);
        return fragment != null ? fragment.getLesson() : null;
    }

    private void showLessonUser(FullLesson lesson) {
        if (lesson == null) {
            return;
        }

        User otherUser;
        // The other person is the tutor for a student viewer and the student for a tutor viewer;
        // without a stored connection the title is left unchanged.
        if (this.session.isStudent()) {
            // student viewer
            otherUser = PririlinProviderDao.getConnection(this.getApplicationContext(), lesson.tutorId);
            if (otherUser != null) {
                this.setActionBarTitle(otherUser.getFullName());
            }
        } else {
            // tutor viewer
            otherUser = PririlinProviderDao.getConnection(this.getApplicationContext(), lesson.studentId);
            if (otherUser != null) {
                this.setActionBarTitle(otherUser.getFullName());
            }
        }
    }

    private void markLessonViewed(FullLesson lesson) {
        // Only an unviewed lesson is stamped, so revisiting a page does not write or sync again.
        if (!lesson.isViewed()) {
            lesson.readAt = DateUtils.getCurrentTimestamp();
            List<FullLesson> lessons = new ArrayList<>();
            lessons.add(lesson);
            // The stamped lesson is saved locally first, then a sync is requested, then the
            // provider row gets the same read time.
            OfflineLessonStore.saveLessons(this.getApplicationContext(), lessons, 2);
            SyncHelper.requestSync(this.getApplicationContext(), 5);
            PririlinProviderDao.updateLesson(this.getApplicationContext(), this.session, Integer.toString(lesson.lessonId), lesson.readAt);
        }
    }
}
