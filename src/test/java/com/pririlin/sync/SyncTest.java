package com.pririlin.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pririlin.AppRunner;
import com.pririlin.R;
import com.pririlin.StartTest;
import com.pririlin.TabActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.server.StandInServer;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.sync_adapter.AuthenticatorService;
import com.pririlin.sync_adapter.SyncHelper;
import com.pririlin.sync_adapter.SyncService;
import com.pririlin.util.ConnectionStatus;
import com.pririlin.util.OfflineLessonStore;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The sync account, the syncs that SyncHelper requests, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Must equal the contentAuthority declared for SyncService, which the first test reads back
     * from the manifest's XML.
     */
    static final String AUTHORITY = "com.pririlin.provider";
    private StandInServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The main screen adds the sync account, of the type that the declared authenticator serves. */
    @Test
    public void mainScreenAddsTheAccountThatTheAppAuthenticates() throws Exception {
        MyProfile student = StartTest.storeRegistered("student@example.com", 2);
        assertEquals(TabActivity.class, AppRunner.launch().getClass());

        // The account is named by the profile's email; launch must also request sync type 1
        // carrying the profile's id.
        Account account = new Account(student.email, "pririlin.com");
        assertArrayEquals(new Account[] {account}, AccountManager.get(app).getAccountsByType("pririlin.com"));
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        Bundle extras = ShadowContentResolver.getStatus(account, AUTHORITY).syncExtras;
        assertEquals(1, extras.getInt("sync_extras"));
        assertEquals(student.id, extras.getInt("profile_id"));

        assertEquals("pririlin.com", declared("android.accounts.AccountAuthenticator", AuthenticatorService.class,
                "account-authenticator", "accountType"));
        assertEquals(AUTHORITY, declared("android.content.SyncAdapter", SyncService.class, "sync-adapter",
                "contentAuthority"));
        // Binding with a null intent returns each service's binder, whose descriptor names the
        // system interface it serves.
        assertEquals("android.accounts.IAccountAuthenticator",
                Robolectric.setupService(AuthenticatorService.class).onBind(null).getInterfaceDescriptor());
        assertEquals("android.content.ISyncAdapter",
                Robolectric.setupService(SyncService.class).onBind(null).getInterfaceDescriptor());
    }

    /**
     * After login the full sync stores the connections, the requests received, the lessons and the
     * chat rooms, checks the stats and tells the main screen; a lesson created offline goes up with
     * the next sync and comes back as stored.
     */
    @Test
    public void fullSyncFillsTheProviderAndOfflineLessonsGoUp() throws Exception {
        // Server state before login: one student approved, one request received, one request sent
        // by the tutor, one lesson and one chat message from the student.
        MyProfile tutor = storeApprovedTutor(server);
        MyProfile student = register("s1@example.com", 2), asking = register("s2@example.com", 2),
                asked = register("s3@example.com", 2);
        post("v0/addtutor", "add", "", "friendid", "" + tutor.id, "apikey", student.apiKey);
        post("v0/accept", "accept", "", "userid", "" + student.id, "apikey", tutor.apiKey);
        post("v0/addtutor", "add", "", "friendid", "" + tutor.id, "apikey", asking.apiKey);
        post("v0/addstu", "add", "", "friendid", "" + asked.id, "apikey", tutor.apiKey);
        addLesson(tutor, student);
        post("v0/chat_message", "chat_message", "", "sender_id", "" + student.id, "receiver_id", "" + tutor.id,
                "message", "hi", "apikey", student.apiKey);

        Activity tab = AppRunner.launch();
        AppRunner.runRequestedSync();
        // syncBroadcasts strips each action down to its step, so one sync reads as started then
        // finished.
        assertEquals("[STARTED, FINISHED]", syncBroadcasts());
        assertEquals("[" + student.id + "]", connections(ConnectionStatus.APPROVED));
        assertEquals("[" + asking.id + "]", connections(ConnectionStatus.REQUESTED));
        assertEquals(1, PririlinProviderDao.getLatestLessonId(app, student.id));
        assertTrue(PririlinProviderDao.hasChatRoom(app, 1));
        assertFalse(PririlinProviderDao.getProfile(app).getLastSynced().isEmpty());
        // After the full sync, tab 1 shows a count of 1 and tab 2 shows no badge.
        assertEquals("1", tabBadge(tab, 1));
        assertEquals("", tabBadge(tab, 2));

        FullLesson lesson = new FullLesson();
        lesson.tutorId = tutor.id;
        lesson.studentId = student.id;
        lesson.createdAt = "2024-05-02 10:00:00";
        lesson.memorizeWerd.fromSurah = lesson.memorizeWerd.toSurah = 2;
        lesson.memorizeWerd.fromAyah = 1;
        lesson.memorizeWerd.toAyah = 5;
        // The lesson is saved under 1, the same number loadLessons is later called with, so the
        // upload has to empty that entry.
        OfflineLessonStore.saveLessons(app, Collections.singletonList(lesson), 1);
        SyncHelper.requestSync(app, 4);
        AppRunner.runRequestedSync();
        // The uploaded lesson comes back from the server with id 2 after the existing lesson 1.
        assertEquals(2, PririlinProviderDao.getLatestLessonId(app, student.id));
        assertTrue(OfflineLessonStore.loadLessons(app, 1).isEmpty());

        // a store left half written reads as empty, and the sync still finishes
        FileOutputStream half = app.openFileOutput("offline_lesson.txt", 0);
        half.write("[{\"id\":".getBytes());
        half.close();
        SyncHelper.requestSync(app, 4);
        AppRunner.runRequestedSync();
        // Earlier broadcasts stay in the list, so only the tail is checked.
        assertTrue(syncBroadcasts().endsWith("STARTED, FINISHED, STARTED, FINISHED]"));
    }

    /** A full sync that cannot reach the server tells the main screen, whose retry asks for it again. */
    @Test
    public void failedFullSyncOffersARetry() throws Exception {
        StartTest.storeRegistered("student@example.com", 2);
        Activity tab = AppRunner.launch();
        // Stopping the server after launch makes the requested sync fail to connect.
        server.stop();
        AppRunner.runRequestedSync();
        assertEquals("[STARTED, FAILED]", syncBroadcasts());
        assertEquals(app.getString(R.string.sync_failed),
                ((TextView) tab.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(PririlinProviderDao.getAccount(app), AUTHORITY);
        // The snackbar's retry must add exactly one sync request to the account's count.
        int requests = status.syncRequests;
        tab.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(requests + 1, status.syncRequests);
        // Restarting with the same backend keeps the stored users, so the retried sync finishes.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, server.backend);
        AppRunner.runRequestedSync();
        assertEquals("[STARTED, FAILED, STARTED, FINISHED]", syncBroadcasts());
        assertFalse(PririlinProviderDao.getProfile(app).getLastSynced().isEmpty());
    }

    /**
     * A sync whose key the server refuses ends without the failed-sync notice and asks the app to
     * sign out; the read stamps that it could not send stay stored.
     */
    @Test
    public void refusedKeyEndsTheSyncAndAsksForTheSignOut() throws Exception {
        MyProfile student = register("student@example.com", 2);
        // The server does not know this key, so it refuses the sync.
        student.apiKey = "revoked";
        PririlinProviderDao.saveProfile(app, student);
        // Two offline lessons saved under 2; the refused sync must leave both of them stored.
        OfflineLessonStore.saveLessons(app, Arrays.asList(new FullLesson(), new FullLesson()), 2);
        SyncHelper.requestSync(app, 1);
        AppRunner.runRequestedSync();
        // Only STARTED is sent: no FAILED, so the main screen shows no failed-sync notice.
        assertEquals("[STARTED]", syncBroadcasts());
        assertEquals(2, OfflineLessonStore.loadLessons(app, 2).size());
        boolean signOut = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            signOut |= ServerSideApi.ACTION_INVALID_AUTHENTICATION.equals(intent.getAction());
        }
        assertTrue(signOut);
    }

    // ------------------------------------------------------------------ helpers

    /** The sync broadcasts sent so far, as "[STARTED, FINISHED]". */
    static String syncBroadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // For example, an action ending in ACTION_FINISHED_SYNC becomes FINISHED; an optional
            // _FULL before _SYNC is removed too, and actions not ending in _SYNC are skipped.
            if (intent.getAction().endsWith("_SYNC")) {
                sent.add(intent.getAction().replaceAll(".*ACTION_|(_FULL)?_SYNC", ""));
            }
        }
        return sent.toString();
    }

    /** The ids of the stored connections with the status. */
    static String connections(int status) {
        List<Integer> ids = new ArrayList<>();
        // The status is passed to the DAO as a string.
        for (User user : PririlinProviderDao.getConnectionsByStatus(RuntimeEnvironment.getApplication(), "" + status)) {
            ids.add(user.id);
        }
        return ids.toString();
    }

    /** The badge on the main screen's tab, "" when hidden. */
    static String tabBadge(Activity tab, int position) {
        View badge = ((TabLayout) tab.findViewById(R.id.tab_layout)).getTabAt(position).getCustomView();
        // A hidden badge layout reads as "", whatever text its TextView still holds.
        return badge.findViewById(R.id.tab_badge_layout).getVisibility() == View.VISIBLE
                ? ((TextView) badge.findViewById(R.id.tab_badge)).getText().toString() : "";
    }

    /** A tutor approved by the staff, stored as login stores it. */
    static MyProfile storeApprovedTutor(StandInServer server) throws Exception {
        // Logs in through the server so the stored profile is the login reply's user, with its api
        // key.
        server.backend.approveTutor(register("tutor@example.com", -1).id);
        MyProfile tutor = new Gson().fromJson(post("v0/login", "login", "", "email", "tutor@example.com",
                "password", "secret1").getJSONObject("user").toString(), MyProfile.class);
        PririlinProviderDao.saveProfile(RuntimeEnvironment.getApplication(), tutor);
        return tutor;
    }

    static MyProfile register(String email, int userType) {
        return AppRunner.register(email, userType, "first", "S", "last", email.substring(0, 2));
    }

    /** The tutor sends the student a lesson (Al-Fatiha to recite). */
    static void addLesson(MyProfile tutor, MyProfile student) {
        // A single range, from surah 1 ayah 1 to surah 1 ayah 7, with a fixed creation time.
        post("v0/addlesson", "addlesson", "", "tutorid", "" + tutor.id, "studentid", "" + student.id,
                "createdate", "2024-05-01 10:00:00", "fromsurah1", "1", "fromayah1", "1", "tosurah1", "1", "toayah1", "7",
                "apikey", tutor.apiKey);
    }

    static JSONObject post(String path, String... pairs) {
        List<Pair<String, String>> params = new ArrayList<>();
        // pairs alternate name and value; each one becomes a form field posted to the server_url
        // resource plus path.
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(new Pair<>(pairs[i], pairs[i + 1]));
        }
        return JsonParser.postForm(RuntimeEnvironment.getApplication().getString(R.string.server_url) + path, params);
    }

    /** The attribute of the xml that the manifest gives the service answering the action. */
    private String declared(String action, Class<?> service, String tag, String attribute) throws Exception {
        // Exactly one service in this package may answer the action, and it must be the given
        // class.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(service.getName(), found.get(0).serviceInfo.name);
        // The meta-data keyed by the action's name holds the XML resource id; the loop skips to
        // its first start tag.
        XmlResourceParser xml = app.getResources().getXml(found.get(0).serviceInfo.metaData.getInt(action));
        while (xml.next() != XmlResourceParser.START_TAG) {
        }
        assertEquals(tag, xml.getName());
        // Reads the attribute in the Android namespace, as the manifest's XML writes it.
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", attribute);
    }
}
