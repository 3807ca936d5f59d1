/*
 * Exercises the main tabbed screen under Robolectric with native graphics, against a local server
 * started before each test. Each test stores a registered profile locally (tutors through
 * storeTutor, which registers, approves and fetches the profile again), launches the app and then
 * drives the tabs, the drawer, the news feed, dialogs and the sync adapter. Results are read from
 * views, shared preferences, started intents and the content resolver's sync status. A shadow of
 * GoogleApiAvailability reports Play services as missing for the one test that needs it, and small
 * helpers click, idle the main looper and read texts, titles and badges.
 */
package com.pririlin.main;

import static com.pririlin.AppRunner.waitFor;
import static com.pririlin.AppRunner.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.pririlin.AppRunner;
import com.pririlin.R;
import com.pririlin.StartTest;
import com.pririlin.TabActivity;
import com.pririlin.activities.MyProfileActivity;
import com.pririlin.activities.intro.StartupActivity;
import com.pririlin.activities.misc.AboutUsActivity;
import com.pririlin.activities.misc.HowItWorksActivity;
import com.pririlin.activities.misc.WebViewActivity;
import com.pririlin.activities.student.PririlinActivity;
import com.pririlin.activities.tutor.MyStatsActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.fragments.EmailDialogFragment;
import com.pririlin.server.StandInServer;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.sync_adapter.AppSyncAdapter;
import com.pririlin.util.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The main screen: its tabs and badges, its drawer, the news feed, logout, invite and the info pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * The sync authority used both for reading sync status and for running the sync adapter by
     * hand.
     */
    private static final String AUTHORITY = "com.pririlin.provider";
    private StandInServer server;
    private Application app;
    /**
     * The server's base URL from resources; the picture upload appends its endpoint path to it.
     */
    private String url;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        url = app.getString(R.string.server_url);
    }

    @After
    public void stopServer() {
        // One test stops the server itself and clears this field, so stopping again is skipped.
        if (server != null) {
            server.stop();
        }
    }

    /** Job 1: the pages follow the user type, open on the third, and its badge clears 5 s after it shows. */
    @Test
    public void tabsFollowTheUserTypeAndTheThirdPageBadgeClears() throws Exception {
        storeTutor("tutor@example.com");
        // Both counters are seeded before launch so the test can check which of them the shown
        // badge uses and which one it clears.
        prefs().edit().putInt("CONNECTION_NOTIFICATION_COUNT", 2).putInt("LESSON_NOTIFICATION_COUNT", 5).commit();
        TabActivity tab = (TabActivity) AppRunner.launch();
        TabLayout tabs = tab.findViewById(R.id.tab_layout);
        assertEquals(strings(R.string.tab_new_feeds, R.string.tab_messages, R.string.tab_my_students), titles(tabs));
        // The pager opens on index 2, the third page.
        assertEquals(2, ((ViewPager) tab.findViewById(R.id.viewpager)).getCurrentItem());
        // For a tutor the third badge shows the connection count (2), not the lesson count (5).
        assertEquals("2", badge(tabs, 2));
        // Five seconds of looper time hide the badge and zero only the connection counter; the
        // lesson counter keeps its 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(badge(tabs, 2));
        assertEquals(0, prefs().getInt("CONNECTION_NOTIFICATION_COUNT", -1));
        assertEquals(5, prefs().getInt("LESSON_NOTIFICATION_COUNT", -1));

        StartTest.storeRegistered("student@example.com", 2);
        prefs().edit().putInt("CONNECTION_NOTIFICATION_COUNT", 4).putInt("LESSON_NOTIFICATION_COUNT", 3).commit();
        // A second screen is built for the student, who was stored last; its third badge shows the
        // lesson count (3) and clears that counter instead.
        tabs = Robolectric.buildActivity(TabActivity.class).setup().get().findViewById(R.id.tab_layout);
        assertEquals(strings(R.string.tab_new_feeds, R.string.tab_messages, R.string.tab_my_lessons), titles(tabs));
        assertEquals("3", badge(tabs, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(badge(tabs, 2));
        assertEquals(0, prefs().getInt("LESSON_NOTIFICATION_COUNT", -1));
    }

    /**
     * Jobs 2 and 5: the drawer shows the name, the picture from the server and the server's level,
     * fetched again when it opens; Back closes it; its items open the tutor's pages and the invite.
     */
    @Test
    public void drawerShowsTheUserAndLevelAndOpensItsItems() throws Exception {
        MyProfile student = StartTest.storeRegistered("student@example.com", 2);
        MyProfile tutor = storeTutor("tutor@example.com");
        post("v0/addtutor", "add", "", "friendid", "" + tutor.id, "apikey", student.apiKey);
        post("v0/accept", "accept", "", "userid", "" + student.id, "apikey", tutor.apiKey);
        // An 8 by 8 red PNG is uploaded, and the profile is fetched again so the stored copy
        // refers to the picture on the server.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File png = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JsonParser.uploadPicture(url + "v0/uploadpicture", "" + tutor.id, tutor.apiKey, new FileInputStream(png));
        PririlinProviderDao.saveProfile(app, ServerSideApi.getMyProfile(app, tutor.id, tutor.apiKey));

        TabActivity tab = (TabActivity) AppRunner.launch();
        assertEquals(tutor.firstName + " " + tutor.lastName, text(tab, R.id.txt_profile_name));
        ImageView picture = tab.findViewById(R.id.profileImageView);
        // The drawer image loads asynchronously, so the test waits until its centre pixel is red.
        waitFor(() -> centre(picture.getDrawable()) == Color.RED);
        ProgressBar level = tab.findViewById(R.id.ProgressBar);
        // The level bar reads 70 with no lesson yet; label index 1 of the tutor array goes with
        // it.
        waitFor(() -> level.getProgress() == 70);
        assertEquals(app.getResources().getStringArray(R.array.list_progress_tutor)[1],
                text(tab, R.id.txt_add_student_prog_bar));

        FullLesson lesson = new FullLesson();
        lesson.tutorId = tutor.id;
        lesson.studentId = student.id;
        // The chained assignment sets fromSurah, toSurah and fromAyah all to 1, so the recite slot
        // covers sura 1 ayahs 1 to 7.
        lesson.reciteWerd.fromSurah = lesson.reciteWerd.toSurah = lesson.reciteWerd.fromAyah = 1;
        lesson.reciteWerd.toAyah = 7;
        lesson.createdAt = "2024-05-01 10:00:00";
        ServerSideApi.addLesson(app, lesson, lesson.getStatusCode(), tutor.apiKey);
        DrawerLayout drawer = tab.findViewById(R.id.drawer_layout);
        shadowOf(tab).clickMenuItem(R.id.action_menu);
        // The drawer slides open without real frames, so settle() drives it to the end before it
        // is checked.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // Opening the drawer fetches the level again; after the lesson it reads 50 with the
        // one-lesson label.
        waitFor(() -> level.getProgress() == 50);
        assertEquals(app.getString(R.string.one_lesson), text(tab, R.id.txt_one_prog_bar));
        // Back closes the open drawer and does not finish the activity.
        tab.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        assertFalse(tab.isFinishing());

        // For a tutor the memorization item is hidden, while the profile, stats, terms and invite
        // items stay available.
        assertEquals(View.GONE, tab.findViewById(R.id.action_pririlin).getVisibility());
        assertEquals(MyProfileActivity.class.getName(), open(tab, R.id.action_my_profile).getComponent().getClassName());
        assertEquals(MyStatsActivity.class.getName(), open(tab, R.id.action_my_stats).getComponent().getClassName());
        Intent terms = open(tab, R.id.action_terms);
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        // Terms open in the web view with the page file name passed as an extra.
        assertEquals("terms.html", terms.getStringExtra("FILE_NAME"));
        Intent invite = open(tab, R.id.action_invite);
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        assertEquals(app.getString(R.string.invite_subject), invite.getStringExtra(Intent.EXTRA_TITLE));
        // The invite is a chooser wrapping a plain-text share whose body joins four resource
        // strings with the line breaks asserted below.
        Intent share = invite.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.invite_text) + "\n" + app.getString(R.string.invite_pririlin_store_link)
                + "\n\n" + app.getString(R.string.invite_for_more_info) + "\n" + app.getString(R.string.invite_website),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Job 2: the refresh spinner shows while the first sync runs; a failed full sync hides it and
     * shows the snackbar, whose retry shows it again while offline and asks for a full sync online.
     */
    @Test
    public void syncSpinnerAndFailedSnackbarFollowTheSync() throws Exception {
        StartTest.storeRegistered("student@example.com", 2);
        TabActivity tab = (TabActivity) AppRunner.launch();
        MenuItem refresh = ((Toolbar) tab.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh);
        // The refresh item is hidden before any sync starts.
        assertFalse(refresh.isVisible());
        // With the server gone, the sync that runs next fails.
        server.stop();
        server = null;
        Account account = PririlinProviderDao.getAccount(app);
        // The adapter runs by hand with the extras that the launch requested, so it counts as the
        // first sync.
        new AppSyncAdapter(app).onPerformSync(account, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras,
                AUTHORITY, null, new SyncResult());
        // Tasks run one at a time so the test can see the spinner while the sync is still in
        // progress; a full idle would run straight to the hidden state.
        for (int i = 0; i < 100 && !refresh.isVisible(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(refresh.isVisible());
        assertNotNull(refresh.getActionView().findViewById(R.id.progressBar));
        // Draining the rest of the tasks ends the failed sync: the spinner hides and the failure
        // snackbar appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isVisible());
        assertEquals(app.getString(R.string.sync_failed), text(tab, R.id.snackbar_text));

        // The request count is recorded so that each retry can be checked for adding a request or
        // not.
        int requests = ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests;
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        View failed = tab.findViewById(R.id.snackbar_text);
        // Retrying while offline replaces the snackbar with a new one showing the same failure and
        // requests no sync.
        click(tab, R.id.snackbar_action);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(failed, tab.findViewById(R.id.snackbar_text));
        assertEquals(app.getString(R.string.sync_failed), text(tab, R.id.snackbar_text));
        assertEquals(requests, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
        shadowOf(network).setActiveNetworkInfo(online);
        // Retrying online adds exactly one sync request, with sync_extras set to 1.
        click(tab, R.id.snackbar_action);
        assertEquals(requests + 1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras.getInt("sync_extras"));
    }

    /**
     * Job 3: the feed lists another student's memorized ayahs with the user's points; a like and an
     * unlike change the points shown and saved; the points icon opens the dialog, whose address
     * opens an email chooser.
     */
    @Test
    public void newsFeedLikesChangeThePointsAndTheDialogOffersAnEmail() throws Exception {
        // Another student's lesson, sura 2 ayahs 1 to 5, is what the feed should show; the user is
        // stored afterwards so it becomes the local profile.
        MyProfile other = StartTest.storeRegistered("other@example.com", 2);
        MyProfile tutor = storeTutor("tutor@example.com");
        FullLesson lesson = new FullLesson();
        lesson.tutorId = tutor.id;
        lesson.studentId = other.id;
        lesson.createdAt = "2024-05-01 10:00:00";
        lesson.memorizeWerd.fromSurah = lesson.memorizeWerd.toSurah = 2;
        lesson.memorizeWerd.fromAyah = 1;
        lesson.memorizeWerd.toAyah = 5;
        ServerSideApi.addLesson(app, lesson, lesson.getStatusCode(), tutor.apiKey);
        StartTest.storeRegistered("me@example.com", 2);

        TabActivity tab = (TabActivity) AppRunner.launch();
        ((TabLayout) tab.findViewById(R.id.tab_layout)).getTabAt(0).select();
        RecyclerView feed = tab.findViewById(R.id.new_feeds_recycleView);
        // The feed row arrives from the server asynchronously.
        waitFor(() -> feed.getChildCount() == 1);
        View row = feed.getChildAt(0);
        assertEquals(other.firstName, text(row, R.id.text_firstName));
        // The message joins the ayah count, two resource strings and the sura name.
        assertEquals("\u0665 " + app.getString(R.string.new_ayates) + " " + app.getString(R.string.new_ayates_from_sora)
                + " \u0627\u0644\u0628\u0642\u0631\u0629", text(row, R.id.text_message_lesson));
        String points = app.getString(R.string.my_points);
        assertEquals(points + " : 0", text(tab, R.id.text_my_points));
        // Points start at 0 and the header with them is shown.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.rel_header).getVisibility());

        row.findViewById(R.id.image_like_feed).performClick();
        // A like adds one point to the text on screen, to the saved total and to the toast, and
        // the row's like count becomes 1.
        waitFor(() -> (points + " : 1").equals(text(tab, R.id.text_my_points)));
        assertEquals(1, savedPoints());
        assertEquals(app.getString(R.string.reply_when_like_feeds) + " 1 " + app.getString(R.string.one_point),
                ShadowToast.getTextOfLatestToast());
        assertEquals("\u0661 " + app.getString(R.string.title_like_feed) + " ", text(row, R.id.text_title_like_feed));
        row.findViewById(R.id.image_like_feed).performClick();
        // After the unlike the points text is the bare label with no number, while the saved total
        // is back to 0.
        waitFor(() -> points.equals(text(tab, R.id.text_my_points)));
        assertEquals(0, savedPoints());

        tab.findViewById(R.id.image_dialog_point).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The points icon opens the email dialog as a fragment found by its tag.
        Fragment dialog = tab.getSupportFragmentManager().findFragmentByTag("");
        assertTrue(dialog instanceof EmailDialogFragment);
        dialog.getView().findViewById(R.id.text_send_email).performClick();
        // The chooser is started from the application, so it is read from the application's
        // shadow.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // The email is typed message/rfc822 and addressed only to the points address.
        assertArrayEquals(new String[] {app.getString(R.string.points_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Job 4: No keeps the user; Yes clears the local data and opens the start screen in a new task. */
    @Test
    public void logoutAsksThenClearsAndOpensTheStartScreen() throws Exception {
        StartTest.storeRegistered("student@example.com", 2);
        TabActivity tab = (TabActivity) AppRunner.launch();
        // The counter is set after launch so the test can check that logout removes it.
        prefs().edit().putInt("LESSON_NOTIFICATION_COUNT", 3).commit();
        click(tab, R.id.action_logout);
        // Answering No leaves the screen open and the stored profile in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tab.isFinishing());
        assertNotNull(PririlinProviderDao.getProfile(app));

        click(tab, R.id.action_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prompt_confirm_logout), shadowOf(confirm).getMessage().toString());
        // Answering Yes finishes the screen, deletes the profile, removes the counter and starts
        // the startup screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab.isFinishing());
        assertNull(PririlinProviderDao.getProfile(app));
        assertFalse(prefs().contains("LESSON_NOTIFICATION_COUNT"));
        Intent startup = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        // The flags are exactly CLEAR_TASK and NEW_TASK, so the start screen opens as the only
        // screen of a new task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, startup.getFlags());
        // A user-chosen logout starts the startup screen without the invalid-authentication extra.
        assertFalse(startup.hasExtra("IS_INVALID_AUTHENTICATION"));
    }

    /** Job 6: the student's drawer opens how it works, whose pages turn, and about us. */
    @Test
    public void howItWorksPagesAndAboutUsOpenFromTheDrawer() throws Exception {
        StartTest.storeRegistered("student@example.com", 2);
        TabActivity tab = (TabActivity) AppRunner.launch();
        // For a student the stats item is hidden and the memorization item opens the student's
        // list.
        assertEquals(View.GONE, tab.findViewById(R.id.action_my_stats).getVisibility());
        assertEquals(PririlinActivity.class.getName(), open(tab, R.id.action_pririlin).getComponent().getClassName());

        click(tab, R.id.action_how_it_works);
        Activity howItWorks = AppRunner.follow(tab);
        assertEquals(HowItWorksActivity.class, howItWorks.getClass());
        ViewPager pages = howItWorks.findViewById(R.id.howItWorksViewPager);
        // The pager has three pages; pageTitle also checks that each page shows its image.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(app.getString(R.string.how_it_works_step_1), pageTitle(pages));
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.how_it_works_step_2), pageTitle(pages));

        click(tab, R.id.action_about_us);
        Activity aboutUs = AppRunner.follow(tab);
        assertEquals(AboutUsActivity.class, aboutUs.getClass());
        assertTrue(AppRunner.show(aboutUs).contains(app.getString(R.string.title_about_us)));
    }

    /** Job 7: without Play services the main screen sends a log with the device to the server. */
    @Test
    @Config(instrumentedPackages = "com.google.android.gms.common", shadows = NoPlayServices.class)
    public void missingPlayServicesAreLoggedToTheServer() throws Exception {
        MyProfile student = StartTest.storeRegistered("student@example.com", 2);
        AppRunner.launch();
        // The expected log line joins the screen name, the message, the device info and the user
        // id with " | " separators.
        String log = "TabActivity | User doesn't have PlayServices | " + DeviceInfo.getDeviceInfo() + " | user " + student.id;
        waitFor(() -> {
            // The backend's logs are read under its own lock, since the server records them on its
            // own threads.
            synchronized (server.backend) {
                return server.backend.logs.contains(log);
            }
        });
    }

    /** Play services missing on this device. */
    @Implements(GoogleApiAvailability.class)
    public static class NoPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Any non-zero answer means Play services are not available, since success is 0.
            return 1;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A tutor registered, approved by the staff and stored locally. */
    private MyProfile storeTutor(String email) throws Exception {
        // The tutor registers as pending with type -1, is approved on the backend and is then
        // fetched again, so the stored profile carries the approved state.
        MyProfile pending = StartTest.storeRegistered(email, -1);
        server.backend.approveTutor(pending.id);
        MyProfile tutor = ServerSideApi.getMyProfile(app, pending.id, pending.apiKey);
        PririlinProviderDao.saveProfile(app, tutor);
        return tutor;
    }

    /** Lets the drawer's slide run to its end, as frames would. */
    private static void settle(DrawerLayout drawer) {
        // 50 steps of 20 ms give the drawer one second; computeScroll advances its slide on each
        // step, as a frame would.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /** Clicks the view and returns the activity that the click asked for. */
    private Intent open(Activity activity, int id) {
        click(activity, id);
        // The started intent is read from the application's shadow, so starts made by the activity
        // and by the application are both seen.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets posted work and dialogs appear before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Fails with a cast error if the view is not a TextView and with a null pointer if the id is
     * not found under the parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> titles(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab uses a custom view, and its title is read from that view rather than from
            // the tab's own text.
            titles.add(text(tabs.getTabAt(i).getCustomView(), R.id.tab_title));
        }
        return titles;
    }

    private List<String> strings(int... ids) {
        List<String> strings = new ArrayList<>();
        for (int id : ids) {
            strings.add(app.getString(id));
        }
        return strings;
    }

    private static String pageTitle(ViewPager pages) {
        // The page fragment is taken from the adapter at the current index; its image must be set
        // before its title is returned.
        Fragment page = ((FragmentPagerAdapter) pages.getAdapter()).getItem(pages.getCurrentItem());
        assertNotNull(((ImageView) page.getView().findViewById(R.id.how_it_works_image)).getDrawable());
        return text(page.getView(), R.id.how_it_works_title);
    }

    /** The colour at the centre of the drawable as drawn, 0 when there is none. */
    private static int centre(Drawable drawable) {
        if (drawable == null) {
            return 0;
        }
        // Draws the drawable into a 4 by 4 bitmap and samples pixel (2, 2), so a scaled picture
        // still gives its middle colour.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }

    private int savedPoints() {
        // The points total lives in its own preferences file, separate from prefs(); -1 means it
        // was never saved.
        return app.getSharedPreferences("app.pririlin", 0).getInt("user points total", -1);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("PRIRILIN_PREFERENCE", Context.MODE_PRIVATE);
    }

    /** The badge's text, or null when it is hidden. */
    private static String badge(TabLayout tabs, int index) {
        View view = tabs.getTabAt(index).getCustomView();
        // The badge layout's visibility decides: any state other than VISIBLE counts as hidden and
        // returns null.
        return view.findViewById(R.id.tab_badge_layout).getVisibility() == View.VISIBLE
                ? ((TextView) view.findViewById(R.id.tab_badge)).getText().toString() : null;
    }
}
