/*
 * Application class that starts crash reporting, forces an Arabic locale and loads a shared Arabic
 * font at start. logout cancels sync, wipes local data and the launcher badge, then restarts at
 * StartupActivity. shareApp opens a share chooser with an invite text and logs the event.
 * getTracker hands out one lazily built analytics tracker. LogoutDialogListener calls logout when
 * a dialog's positive button is pressed.
 */
package com.pririlin;

import io.fabric.sdk.android.Fabric;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pririlin.activities.intro.StartupActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.AnalyticsHelper;

import java.util.Locale;

public class MyApplication extends Application {

    private Tracker tracker;

    boolean isActive = true;

    /**
     * Static so it can be read without an Application reference; it stays null until onCreate has
     * run.
     */
    static Typeface arabicTypeface;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting starts before the locale and font setup, so failures there are already
        // reported.
        Fabric.with(this, new Crashlytics());

        Locale locale = new Locale("ar");
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        // Pushing the configuration into the base resources makes resource lookups through this
        // context use the ar locale.
        getBaseContext().getResources().updateConfiguration(configuration,
                getBaseContext().getResources().getDisplayMetrics());
        arabicTypeface = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "fonts/bader-al-gordabia.ttf");
    }

    /**
     * True for every default language except English, so any third language also counts; after
     * onCreate the default is Arabic.
     */
    public static boolean isArabicLocale() {
        return !Locale.getDefault().getLanguage().equals("en");
    }

    public final void logout(Activity activity, boolean invalidAuthentication) {
        Context appContext = getApplicationContext();
        // A null account cancels pending syncs of this authority for every account, before the
        // data they would write is cleared.
        ContentResolver.cancelSync(null, SyncHelper.AUTHORITY);
        PririlinProviderDao.clearAllData(appContext);

        me.leolin.shortcutbadger.ShortcutBadger.removeCount(appContext);
        activity.finish();

        // on logout so redirect!
        Intent intent = new Intent(appContext, StartupActivity.class);
        // don't allow back to previous activity
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (invalidAuthentication) {
            intent.putExtra("IS_INVALID_AUTHENTICATION", true);
        }

        startActivity(intent);
    }


    public final void shareApp(AnalyticsHelper helper, MyProfile myProfile) {
        String inviteText = getString(R.string.invite_text) + "\n" +
                getString(R.string.invite_pririlin_store_link) + "\n\n" +
                getString(R.string.invite_for_more_info) + "\n" +
                getString(R.string.invite_website);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, inviteText);
        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.invite_subject));
        // NEW_TASK is required because the chooser is launched from the application context, not
        // from an activity.
        chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooserIntent);

        // Log share app event
        helper.sendEvent(getApplicationContext(),
                myProfile,
                getString(R.string.action_invite));
    }

    /**
     * Synchronized so two threads calling at once cannot build two trackers. The first call
     * creates the tracker, and later calls return the same one.
     */
    public final synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(getString(R.string.ga_trackingId));
        }

        return tracker;
    }

    private static final class LogoutDialogListener implements DialogInterface.OnClickListener {
        final MyApplication application;
        final Activity activity;

        LogoutDialogListener(MyApplication application, Activity activity) {
            this.application = application;
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                application.logout(activity, false);
            }
        }
    }
}
