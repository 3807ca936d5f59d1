/*
 * Sends Google Analytics screen views and events through the tracker held by the application
 * object, tagging each hit with custom dimension 1 set to the student or tutor label. The same
 * tracker instance is shared by every AnalyticsHelper built from that application.
 */
package com.pririlin.util;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pririlin.MyApplication;
import com.pririlin.R;
import com.pririlin.data.model.MyProfile;

public final class AnalyticsHelper {

    private Tracker tracker;

    /**
     * The cast throws ClassCastException unless the Application passed in is a MyApplication.
     */
    public AnalyticsHelper(Application application) {
        MyApplication myApplication = (MyApplication) application;
        this.tracker = myApplication.getTracker();
    }

    public final void sendScreenView(Context context, MyProfile profile, String screenName) {
        String userType = profile.isStudent() ? context.getString(R.string.google_analytics_student) : context.getString(R.string.google_analytics_tutor);
        // Setting "&cd" on the tracker makes the screen name persist on this tracker, so later
        // hits, events included, carry it too.
        tracker.set("&cd", screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, userType).build());
    }

    public final void sendEvent(Context context, MyProfile profile, String param) {
        String userType = profile.isStudent() ? context.getString(R.string.google_analytics_student) : context.getString(R.string.google_analytics_tutor);
        // Category is the app name resource, action is the caller's param, and the label is always
        // empty.
        tracker.send(new HitBuilders.EventBuilder().setCustomDimension(1, userType).setCategory(context.getString(R.string.google_analytics_app_name)).setAction(param).setLabel("").build());
    }
}
