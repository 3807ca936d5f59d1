/*
 * Drives the app under Robolectric the way the platform would around it. launch builds
 * SplashActivity and hands it to follow, which keeps draining the main looper and building each
 * activity the app started until nothing new has come for 1.5 s. runRequestedSync performs the
 * requested sync on the test thread, then tells the status listeners kept by the SyncPlatform
 * shadow. post and register reach the test server through the app's JsonParser. waitFor polls a
 * condition while draining the looper, and show dumps the visible screen as text and as a PNG.
 */
package com.pririlin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririlin.activities.SplashActivity;
import com.google.gson.Gson;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.MyProfile;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.sync_adapter.AppSyncAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Plays the platform's part for the start and the tests: launches the app as its launcher would,
 * starts each screen that the showing one asks for, runs the sync that the app requested, and
 * shows what is on the screen.
 */
public final class AppRunner {
    /**
     * Used both to read the requested sync's status and to call AppSyncAdapter, so it must match
     * the authority the app passes when it requests a sync.
     */
    static final String AUTHORITY = "com.pririlin.provider";

    private AppRunner() {
    }

    /** Launches SplashActivity, taps it to end the wait, and follows the screens it opens. */
    public static Activity launch() {
        // setup() takes the activity through create, start and resume, so the splash is showing
        // before the tap.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return follow(splash);
    }

    /**
     * Starts each screen that the showing one asks for, as Android would, until the app is idle:
     * no screen asked for and the main looper empty for a while.
     */
    public static Activity follow(Activity current) {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.currentTimeMillis();
        // The start of the quiet period moves forward each time a screen starts, so follow returns
        // only after 1.5 s with no new screen; a chain of screens that each start within that time
        // is followed to its end.
        while (System.currentTimeMillis() - quietSince < 1500) {
            // Draining the looper runs whatever the current screen posted, which may itself start
            // the next screen.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so each start is handled once.
            // Intents without an explicit component are dropped and count as quiet time.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                sleep(50);
                continue;
            }
            try {
                // The new screen is built from the class the intent names and gets that intent
                // from getIntent(). Earlier screens are not finished here, so tests can still act
                // on them.
                current = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            quietSince = System.currentTimeMillis();
        }
        return current;
    }

    /** Runs AppSyncAdapter with the extras of the sync that the app requested last, as the sync manager would. */
    public static void runRequestedSync() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = PririlinProviderDao.getAccount(app);
        // The extras recorded by the app's last requestSync for this account and authority.
        Bundle extras = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;
        // onPerformSync runs synchronously on the test thread with no provider client, and returns
        // before the status is changed below.
        new AppSyncAdapter(app).onPerformSync(account, extras, AUTHORITY, null, new SyncResult());
        // The requested sync has run: it no longer counts as active.
        ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests = 0;
        // Listeners are told only after the request count is cleared, so they see the updated
        // status when they query it.
        SyncPlatform.statusChanged();
        // Runs the work the listeners posted to the main thread before the caller looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a form to the stand-in server through the app's own JsonParser: name, value, name, value... */
    public static JSONObject post(String path, String... pairs) {
        List<Pair<String, String>> params = new ArrayList<>();
        // pairs must have an even length; an odd count throws ArrayIndexOutOfBoundsException when
        // reading the last value.
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new Pair<>(pairs[i], pairs[i + 1]));
        }
        // The address is the server_url string resource followed directly by path, with no
        // separator added.
        return JsonParser.postForm(RuntimeEnvironment.getApplication().getString(R.string.server_url) + path, params);
    }

    /**
     * Registers a user on the stand-in server as sign-up does and returns the reply's profile;
     * name, value pairs in more replace the defaults or add fields.
     */
    public static MyProfile register(String email, int userType, String... more) {
        // A LinkedHashMap keeps the order of defaults. A key repeated in more overwrites the value
        // in its original place, and new keys go at the end: register(e, -1, "phone", "+9665...")
        // posts phone last.
        Map<String, String> form = new LinkedHashMap<>();
        String[] defaults = {"register", "", "email", email, "password", "secret1", "usertype", "" + userType,
                "first", "\u0639\u0645\u0631", "last", "\u0639\u0644\u064a", "gender", "M", "country", "", "city", "",
                "platform", "Android"};
        // defaults is read first so that more wins on any duplicate key.
        for (String[] pairs : new String[][] {defaults, more}) {
            for (int i = 0; i < pairs.length; i += 2) {
                form.put(pairs[i], pairs[i + 1]);
            }
        }
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            pairs.add(field.getKey());
            pairs.add(field.getValue());
        }
        // optJSONObject gives null when the reply has no user object, and the toString call on the
        // next line then throws NullPointerException.
        JSONObject user = post("v0/register", pairs.toArray(new String[0])).optJSONObject("user");
        // Gson fills MyProfile by matching the JSON member names to its fields.
        return new Gson().fromJson(user.toString(), MyProfile.class);
    }

    /** Idles the main looper (loaders, tasks and Retrofit answer on it) until the condition holds, at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Idling once before the first check lets a condition already met by queued work pass
        // without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each sleep, so a condition that never holds ends in
            // an AssertionError just after ten seconds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            // The sleep gives the server's threads time to answer; the following idle runs the
            // callbacks they posted to the main looper.
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Prints the showing screen's class and visible texts, and saves it as a PNG under target/screens. */
    public static List<String> show(Activity activity) throws Exception {
        // Starting at the decor view takes in everything in the activity's window, not only the
        // content view.
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Showing: " + activity.getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        // createBitmap rejects a zero width or height, so a root that has not been measured still
        // yields a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, with one file per activity class; showing
        // the same screen again overwrites its file.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved: " + file.getAbsolutePath());
        // The texts come back in tree order so tests can assert on them.
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out; fields and buttons are TextViews too, so their contents and
        // labels are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the calling loops keep polling until their own
            // deadlines.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The sync manager's status calls, which Robolectric leaves to a system service that it does
     * not run: listeners are kept and told when a requested sync has run; nothing is pending.
     */
    @Implements(ContentResolver.class)
    public static class SyncPlatform extends ShadowContentResolver {
        /**
         * Static, so it holds listeners across activities until reset. A CopyOnWriteArrayList lets
         * a listener remove itself inside onStatusChanged while statusChanged is iterating,
         * without a ConcurrentModificationException.
         */
        private static final List<SyncStatusObserver> observers = new CopyOnWriteArrayList<>();

        static {
            // The device's VM name: Retrofit fixes its platform once, and calls back on the main
            // thread only when this says "Dalvik". This shadow is made before the first test of
            // any class runs, so the order of the test classes does not matter.
            System.setProperty("java.vm.name", "Dalvik");
        }

        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            // The callback doubles as the handle, so removeStatusChangeListener with the returned
            // object finds it. mask is ignored, and every listener hears every change.
            observers.add(callback);
            return callback;
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
            observers.remove(handle);
        }

        /**
         * Does nothing: no sync runs in the background, so there is nothing to cancel.
         */
        @Implementation
        protected static void cancelSync(Account account, String authority) {
        }

        @Implementation
        protected static boolean isSyncPending(Account account, String authority) {
            // Always false: a requested sync runs only when runRequestedSync is called.
            return false;
        }

        /**
         * Package-private trigger for runRequestedSync; every listener gets
         * SYNC_OBSERVER_TYPE_ACTIVE, whatever mask it registered with.
         */
        static void statusChanged() {
            for (SyncStatusObserver observer : observers) {
                observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
            }
        }

        /**
         * Robolectric calls the resetter between tests, so one test's listeners never hear another
         * test's syncs. The base reset clears the recorded sync status too.
         */
        @Resetter
        public static void reset() {
            observers.clear();
            ShadowContentResolver.reset();
        }
    }
}
