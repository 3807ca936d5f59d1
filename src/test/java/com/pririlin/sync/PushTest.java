package com.pririlin.sync;

import static com.pririlin.sync.SyncTest.post;
import static com.pririlin.sync.SyncTest.register;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pririlin.AppRunner;
import com.pririlin.R;
import com.pririlin.StartTest;
import com.pririlin.TabActivity;
import com.pririlin.activities.LessonPagerActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.model.MyProfile;
import com.pririlin.fcm.MyFirebaseMessagingService;
import com.pririlin.server.StandInServer;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.util.ConnectionStatus;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Push messages handed to MyFirebaseMessagingService as FCM would, the push token, and
 * the launcher badge, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Recreated for every test; its backend is reached both over HTTP posts and directly through
     * approveTutor and pushToken.
     */
    private StandInServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        // Same preference file the app writes to: the tests read CONNECTION_NOTIFICATION_COUNT
        // from it and set SENT_TOKEN_TO_SERVER in it, so a different name would only ever yield
        // the defaults.
        prefs = app.getSharedPreferences("PRIRILIN_PREFERENCE", Context.MODE_PRIVATE);
        // A launcher that shows counts on app icons: it takes ShortcutBadger's default broadcast.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // Registering the receiver with the badge action's filter makes the package manager
        // resolve that action to a receiver, so the count broadcast that badge() reads has a
        // target.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    @After
    public void stopServer() {
        // Frees the fixed port so the next test's start can bind it again.
        server.stop();
    }

    /**
     * A tutor's pushes: ADD and ACCEPT count, sync the connections, badge and notify; LESSON_VIEWED
     * stamps the lesson; a push for another user is ignored.
     */
    @Test
    public void tutorsConnectionAndViewedLessonPushes() throws Exception {
        // The tutor becomes the stored signed-in profile, and the first requested sync runs so
        // that later syncs start from stored state.
        MyProfile tutor = SyncTest.storeApprovedTutor(server);
        MyProfile asking = register("s1@example.com", 2), asked = register("s2@example.com", 2);
        Activity tab = AppRunner.launch();
        AppRunner.runRequestedSync();

        // The request is made on the server first; the push carries only the requester's name, and
        // the sync it triggers fetches the rest.
        post("v0/addtutor", "add", "", "friendid", "" + tutor.id, "apikey", asking.apiKey);
        push("ADD", tutor, "requesterName", "S s1");
        // ADD requests sync type 3, and as the first connection push it brings the badge count to
        // 1.
        assertEquals(3, requestedSync());
        assertEquals("S s1" + app.getString(R.string.notification_student_added_you), notified());
        assertEquals(1, badge());
        // Running that sync stores the asking student as a REQUESTED connection.
        AppRunner.runRequestedSync();
        assertEquals("[" + asking.id + "]", SyncTest.connections(ConnectionStatus.REQUESTED));

        // The tutor adds the second student and that student accepts, so after the next sync the
        // connection reads APPROVED.
        post("v0/addstu", "add", "", "friendid", "" + asked.id, "apikey", tutor.apiKey);
        post("v0/accept", "accept", "", "userid", "" + tutor.id, "apikey", asked.apiKey);
        push("ACCEPT", tutor, "requesterName", "S s2");
        assertEquals(3, requestedSync());
        assertEquals("S s2" + app.getString(R.string.notification_user_accepted_you), notified());
        // The connection count keeps adding across ADD and ACCEPT: 1 becomes 2, shown both on the
        // icon and on tab 2.
        assertEquals(2, badge());
        AppRunner.runRequestedSync();
        assertEquals("[" + asked.id + "]", SyncTest.connections(ConnectionStatus.APPROVED));
        assertEquals("2", SyncTest.tabBadge(tab, 2));

        SyncTest.addLesson(tutor, asked);
        // Sync type 4 is requested by hand so lesson 1 is stored locally before LESSON_VIEWED
        // names it.
        SyncHelper.requestSync(app, 4);
        AppRunner.runRequestedSync();
        push("LESSON_VIEWED", tutor, "lessonId", "1", "viewDate", "2024-05-03 09:00:00");
        // The view date from the push is written unchanged into the lesson's read_at column.
        assertEquals("2024-05-03 09:00:00", readAt(1));

        // receiverId is the student's, not the stored tutor's, so the push is dropped: no sync is
        // requested (-1) and the stored count stays at 2.
        push("ADD", asked, "requesterName", "S s2");
        assertEquals(-1, requestedSync());
        assertEquals(2, prefs.getInt("CONNECTION_NOTIFICATION_COUNT", 0));
    }

    /**
     * A student's NEW_LESSON counts, syncs the lessons, badges and notifies; the lesson opened goes
     * up as read with the next sync.
     */
    @Test
    public void studentsNewLessonPushAndReadStamp() throws Exception {
        // The tutor is already connected on the server before launch, so the first sync stores
        // that connection.
        MyProfile student = StartTest.storeRegistered("student@example.com", 2);
        MyProfile tutor = connectedTutor(student);
        Activity tab = AppRunner.launch();
        AppRunner.runRequestedSync();

        SyncTest.addLesson(tutor, student);
        // NEW_LESSON requests sync type 4; its text puts the sender's name after the string, where
        // ADD and ACCEPT put it before.
        push("NEW_LESSON", student, "requesterName", "S tu");
        assertEquals(4, requestedSync());
        assertEquals(app.getString(R.string.notification_new_lesson) + "S tu", notified());
        assertEquals(1, badge());
        AppRunner.runRequestedSync();
        assertEquals(1, PririlinProviderDao.getLatestLessonId(app, student.id));
        assertEquals("1", SyncTest.tabBadge(tab, 2));

        // Opening the pager marks the lesson read locally and requests sync type 5; running it
        // sends the read stamp, so the server's copy has a non-null viewed field.
        Robolectric.buildActivity(LessonPagerActivity.class).setup();
        assertEquals(5, requestedSync());
        AppRunner.runRequestedSync();
        // The first page of up to 15 lessons; index 0 is the only lesson there.
        JSONObject lessons = post("v0/mylessons", "mylessons", "", "start", "0", "limit", "15", "apikey", student.apiKey);
        assertFalse(lessons.getJSONArray("lessons").getJSONObject(0).isNull("viewed"));
    }

    /**
     * NEW_CHAT_MESSAGE stores the room and the message, badges and tells the main screen; it
     * notifies only while the app is in the background. The badge sums the connection count and the
     * unread messages.
     */
    @Test
    public void chatMessagePushes() throws Exception {
        MyProfile student = StartTest.storeRegistered("student@example.com", 2);
        MyProfile tutor = connectedTutor(student);
        Activity tab = AppRunner.launch();
        AppRunner.runRequestedSync();

        // Ranks the process as cached so the service treats the app as being in the background and
        // posts a notification.
        inBackground(true);
        chat(tutor, student, "hi");
        assertTrue(PririlinProviderDao.hasChatRoom(app, 1));
        assertEquals("S tu", title());
        assertEquals("hi", notified());
        assertEquals(1, badge());
        assertEquals("1", SyncTest.tabBadge(tab, 1));

        // In the foreground no new notification is posted, so the last text is still "hi", yet the
        // badge and tab count still rise to 2.
        inBackground(false);
        chat(tutor, student, "again");
        assertEquals("hi", notified());
        assertEquals(2, badge());
        assertEquals("2", SyncTest.tabBadge(tab, 1));
        // a push that lacks the message is dropped
        push("NEW_CHAT_MESSAGE", student, "chatRoom", "{\"id\":1}");
        assertEquals(2, badge());

        // A second approved tutor adds the student; the ADD push adds one connection to the two
        // unread messages, giving 3.
        MyProfile other = register("t2@example.com", -1);
        server.backend.approveTutor(other.id);
        post("v0/addstu", "add", "", "friendid", "" + student.id, "apikey", other.apiKey);
        push("ADD", student, "requesterName", "S t2");
        assertEquals("S t2" + app.getString(R.string.notification_tutor_added_you), notified());
        assertEquals(3, badge());
    }

    /** ACTIVATE_ACCOUNT syncs the profile, and its notification opens the main screen of a tutor. */
    @Test
    public void activateAccountPush() throws Exception {
        // Activation is done on the server before the push, so the type 2 sync it requests fetches
        // the profile as a tutor.
        MyProfile pending = StartTest.storeRegistered("tutor@example.com", -1);
        server.backend.approveTutor(pending.id);
        push("ACTIVATE_ACCOUNT", pending);
        assertEquals(2, requestedSync());
        AppRunner.runRequestedSync();
        assertTrue(PririlinProviderDao.getProfile(app).isTutor());

        assertEquals(app.getString(R.string.notification_account_is_activated), notified());
        // The content intent's saved Intent; the mask checks only the two task flags and ignores
        // any others it carries.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                tap.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Launching the main screen with the tapped intent must give tab 2 the students title.
        Activity tab = AppRunner.follow(Robolectric.buildActivity(TabActivity.class, tap).setup().get());
        TabLayout.Tab students = ((TabLayout) tab.findViewById(R.id.tab_layout)).getTabAt(2);
        assertEquals(app.getString(R.string.tab_my_students),
                ((TextView) students.getCustomView().findViewById(R.id.tab_title)).getText().toString());
    }

    /** A new session asks for a fresh token; onNewToken sends it to the server and records that it was sent. */
    @Test
    public void newSessionSendsAFreshTokenToTheServer() throws Exception {
        MyProfile student = StartTest.storeRegistered("student@example.com", 2);
        // The flag is set to true first; a launch without a new session must leave the token
        // unchanged.
        prefs.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
        String old = token();
        AppRunner.launch();
        assertEquals(old, token());

        // The IS_NEW_SESSION extra is what makes the main screen drop the token and get a new one.
        AppRunner.follow(Robolectric.buildActivity(TabActivity.class,
                new Intent(app, TabActivity.class).putExtra("IS_NEW_SESSION", true)).setup().get());
        String fresh = token();
        assertNotEquals(old, fresh);
        // Reset to false so that onNewToken has to send the token; afterwards the server holds it
        // and the flag is true again.
        prefs.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(fresh);
        assertEquals(fresh, server.backend.pushToken(student.id));
        assertTrue(prefs.getBoolean("SENT_TOKEN_TO_SERVER", false));
    }

    // ------------------------------------------------------------------ helpers

    /** Hands the service a data message for the receiver, as FCM does; the requested sync is cleared first. */
    private void push(String type, MyProfile receiver, String... pairs) {
        // The true argument creates the status if it is absent; nulling syncExtras makes
        // requestedSync return -1 unless this push requests a sync.
        ShadowContentResolver.getStatus(PririlinProviderDao.getAccount(app), SyncTest.AUTHORITY, true).syncExtras = null;
        Bundle data = new Bundle();
        data.putString("from", "123456");
        data.putString("messageType", type);
        data.putString("receiverId", "" + receiver.id);
        // pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        // Each push gets a new service instance, so nothing carries over between messages except
        // what the app stores.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        // Runs the work posted to the main looper so broadcasts and UI updates have landed before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tutor sends a chat message; the server pushes it to the student with the time in GMT. */
    private void chat(MyProfile tutor, MyProfile student, String text) throws Exception {
        // The server's reply holds the stored room and message; both are forwarded as JSON
        // strings, as the server's own push would carry them.
        JSONObject sent = post("v0/chat_message", "chat_message", "", "sender_id", "" + tutor.id, "receiver_id",
                "" + student.id, "message", text, "timezone", "GMT", "apikey", tutor.apiKey);
        push("NEW_CHAT_MESSAGE", student, "chatRoom", sent.getJSONObject("chat_room").toString(),
                "chatMessage", sent.getJSONObject("message").toString());
    }

    /** The sync type that the push requested, -1 when none. */
    private int requestedSync() {
        Bundle extras = ShadowContentResolver.getStatus(PririlinProviderDao.getAccount(app), SyncTest.AUTHORITY).syncExtras;
        // The sync type lives under the key sync_extras in the extras that the request recorded.
        return extras == null ? -1 : extras.getInt("sync_extras");
    }

    private Notification notification() {
        // Notifications are read under id 0; a newer post with the same id replaces the older one,
        // so this is the latest.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private String notified() {
        // Throws NullPointerException when nothing has been posted or the notification has no
        // text.
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The count on the app's icon, as the launcher got it last. */
    private int badge() {
        // The last badge broadcast wins; -1 means the launcher never got one.
        int count = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private String readAt(int lessonId) {
        // Assumes the row exists; with no match, getString on the empty cursor throws.
        Cursor cursor = app.getContentResolver().query(ProviderUris.lessonIdUri, new String[] {"read_at"}, "_id=?",
                new String[] {"" + lessonId}, null);
        cursor.moveToFirst();
        String readAt = cursor.getString(0);
        cursor.close();
        return readAt;
    }

    /** The app's process as the system ranks it: cached in the background, else in the foreground. */
    private void inBackground(boolean background) {
        // A single process entry for this package and pid; its importance is what the app checks
        // to tell background from foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[] {app.getPackageName()});
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private static String token() {
        // A one-element array lets the lambda set the result; the looper is idled so the success
        // listener runs before the value is read, and null comes back if it never ran.
        String[] token = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(null, result -> token[0] = result.getToken());
        shadowOf(Looper.getMainLooper()).idle();
        return token[0];
    }

    /** A tutor approved by the staff, whom the student asked and who accepted. */
    private MyProfile connectedTutor(MyProfile student) throws Exception {
        // The student asks and the tutor accepts, so the connection is approved before the app
        // first syncs.
        MyProfile tutor = register("tutor@example.com", -1);
        server.backend.approveTutor(tutor.id);
        post("v0/addtutor", "add", "", "friendid", "" + tutor.id, "apikey", student.apiKey);
        post("v0/accept", "accept", "", "userid", "" + student.id, "apikey", tutor.apiKey);
        return tutor;
    }
}
