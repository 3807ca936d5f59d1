package com.pririlin.server;

import static com.pririlin.AppRunner.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.pririlin.AppRunner;
import com.pririlin.R;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.FullChatRoom;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.server_side.ChatMessageClient;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.model.ChatMessageResponse;
import com.pririlin.server_side.model.ChatRoomListResponse;
import com.pririlin.server_side.net.JsonParser;
import com.pririlin.util.AppException;
import com.pririlin.util.ConnectionStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's own ServerSideApi, JsonParser and Retrofit client against the stand-in, run in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInServerTest {

    private static final String RIYADH = "Riyadh;\u0627\u0644\u0631\u064a\u0627\u0636";
    private static final String SAUDI = "Saudi Arabia;\u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629";
    private static final String ARABIC_NAME = "\u0639\u0645\u0631";

    private StandInServer server;
    private Application ctx;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        ctx = RuntimeEnvironment.getApplication();
        url = ctx.getString(R.string.server_url);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void registerAndLogin() throws Exception {
        assertEquals("false", post("v0/checkuser", "checkuser", "", "email", "omar@example.com").getString("exist"));
        MyProfile registered = register("omar@example.com", 2, ARABIC_NAME);
        assertTrue(registered.id > 0);
        assertEquals(2, registered.userType);
        assertEquals(ARABIC_NAME, registered.firstName);
        assertFalse(registered.apiKey.isEmpty());
        assertEquals("true", post("v0/checkuser", "checkuser", "", "email", "omar@example.com").getString("exist"));

        assertEquals(3, registerReply("omar@example.com", "secret1").getInt("error"));
        assertEquals(4, registerReply("not-an-email", "secret1").getInt("error"));
        assertEquals(5, registerReply("new@example.com", "12345").getInt("error"));

        JSONObject login = post("v0/login", "login", "", "email", "omar@example.com", "password", "secret1");
        assertEquals(1, Integer.parseInt(login.getString("success")));
        MyProfile loggedIn = new Gson().fromJson(login.getJSONObject("user").toString(), MyProfile.class);
        assertEquals(registered.id, loggedIn.id);
        assertEquals(registered.apiKey, loggedIn.apiKey);
        assertEquals(ARABIC_NAME, loggedIn.firstName);

        JSONObject wrong = post("v0/login", "login", "", "email", "omar@example.com", "password", "wrong-one");
        assertEquals(0, Integer.parseInt(wrong.getString("success")));

        assertEquals(ARABIC_NAME, ServerSideApi.getMyProfile(ctx, registered.id, registered.apiKey).firstName);
    }

    @Test
    public void pendingTutorIsApprovedByTheAdminPage() throws Exception {
        MyProfile tutor = register("tutor@example.com", -1, "Tariq");
        assertEquals(-1, ServerSideApi.getMyProfile(ctx, tutor.id, tutor.apiKey).userType);
        assertEquals(1, JsonParser.get(url + "admin/approve?email=tutor@example.com").getInt("success"));
        assertEquals(1, ServerSideApi.getMyProfile(ctx, tutor.id, tutor.apiKey).userType);
    }

    @Test
    public void connectionRequestedAcceptedAndListed() throws Exception {
        MyProfile tutor = approvedTutor();
        MyProfile student = register("student@example.com", 2, ARABIC_NAME);
        connect(tutor, student);

        assertEquals(0, ServerSideApi.getPendingConnections(ctx, tutor.id, 0, "", tutor.apiKey).size());
        List<User> tutorsStudents = ServerSideApi.getMyConnections(ctx, tutor.id, 0, "", tutor.apiKey);
        assertEquals(1, tutorsStudents.size());
        assertEquals(student.id, tutorsStudents.get(0).id);
        assertEquals(ARABIC_NAME, tutorsStudents.get(0).getFirstName());
        assertEquals(ConnectionStatus.APPROVED, tutorsStudents.get(0).connectionStatus);
        List<User> studentsTutors = ServerSideApi.getMyConnections(ctx, student.id, 0, "", student.apiKey);
        assertEquals(tutor.id, studentsTutors.get(0).id);

        JSONObject stats = post("v0/stats", "stats", "", "id", "" + tutor.id, "apikey", tutor.apiKey).getJSONObject("stats");
        assertEquals(1, stats.getInt("approved"));
        assertEquals(0, stats.getInt("pending"));

        ArrayList<User> found = ServerSideApi.searchUsers(ctx, "tutors", student.id, "%", "", "%", "%", 1, student.apiKey);
        assertEquals(1, found.size());
        assertEquals(ConnectionStatus.APPROVED, found.get(0).connectionStatus);
    }

    @Test
    public void lessonAddedAndListedForBothSides() throws Exception {
        MyProfile tutor = approvedTutor();
        MyProfile student = register("student@example.com", 2, ARABIC_NAME);
        connect(tutor, student);

        FullLesson lesson = new FullLesson();
        lesson.tutorId = tutor.id;
        lesson.studentId = student.id;
        lesson.createdAt = "2024-05-01 10:00:00";
        lesson.memorizeWerd.fromSurah = 2;
        lesson.memorizeWerd.fromAyah = 1;
        lesson.memorizeWerd.toSurah = 2;
        lesson.memorizeWerd.toAyah = 5;
        lesson.memorizeWerd.grade = "\u0645\u0645\u062a\u0627\u0632";
        lesson.memorizeWerd.remarks = "well done";
        assertTrue(ServerSideApi.addLesson(ctx, lesson, lesson.getStatusCode(), tutor.apiKey));

        List<FullLesson> studentSide = ServerSideApi.getMyLessons(ctx, student.id, 0, student.apiKey);
        assertEquals(1, studentSide.size());
        FullLesson got = studentSide.get(0);
        assertEquals("2024-05-01 10:00:00", got.createdAt);
        assertEquals(tutor.id, got.tutorId);
        assertEquals(5, got.memorizeWerd.toAyah);
        assertEquals(lesson.memorizeWerd.grade, got.memorizeWerd.grade);
        assertFalse(got.reciteWerd.hasFromSurah());
        assertEquals("01000", got.getStatusCode());
        assertFalse(got.isViewed());

        List<FullLesson> tutorSide = ServerSideApi.getMyStudentLessons(ctx, tutor.id, student.id, 0, tutor.apiKey);
        assertEquals(1, tutorSide.size());
        assertEquals(got.lessonId, tutorSide.get(0).lessonId);
        // start is exclusive: nothing after the last lesson
        assertEquals(0, ServerSideApi.getMyLessons(ctx, student.id, got.lessonId, student.apiKey).size());

        assertEquals("Level 1", JsonParser.get(url + "level/" + tutor.id).getString("level"));
    }

    @Test
    public void chatMessageSentAndItsRoomListed() throws Exception {
        MyProfile tutor = approvedTutor();
        MyProfile student = register("student@example.com", 2, ARABIC_NAME);
        ChatMessageClient client = new ChatMessageClient(ctx);
        String zone = TimeZone.getDefault().getID();

        ChatMessageResponse sent = client.chatApi.sendChatMessage("", student.id, tutor.id, ARABIC_NAME, zone,
                student.apiKey).execute().body();
        assertEquals(1, sent.success);
        assertEquals(student.id + "," + tutor.id, sent.chatRoom.usersIds);
        assertTrue(sent.chatMessage.messageId > 0);
        assertEquals(ARABIC_NAME, sent.chatMessage.message);

        ChatRoomListResponse rooms = client.chatApi.getChatRoomList(tutor.id, zone.replace("/", "*"), tutor.apiKey)
                .execute().body();
        assertEquals(1, rooms.chatRoomList.size());
        FullChatRoom room = rooms.chatRoomList.get(0);
        assertEquals(sent.chatRoom.id, room.chatRoom.id);
        ChatMessage latest = room.lastChatMessage;
        assertEquals(sent.chatMessage.messageId, latest.messageId);
        assertEquals(ARABIC_NAME, latest.message);
        assertEquals(sent.chatMessage.sentAt, latest.sentAt);
    }

    @Test
    public void uploadedPictureIsServedBack() throws Exception {
        MyProfile student = register("student@example.com", 2, ARABIC_NAME);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3};
        File file = File.createTempFile("picture", ".png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png);
        out.close();

        JSONObject reply = JsonParser.uploadPicture(url + "v0/uploadpicture", "" + student.id, student.apiKey,
                new FileInputStream(file));
        String picture = reply.getJSONObject("user").getString("picture");
        assertEquals(picture, ServerSideApi.getMyProfile(ctx, student.id, student.apiKey).picture);
        InputStream in = new URL(url + "profilesimg/" + picture).openStream();
        byte[] served = new byte[png.length + 1];
        int n = 0;
        for (int r; (r = in.read(served, n, served.length - n)) > 0; ) {
            n += r;
        }
        in.close();
        assertArrayEquals(png, Arrays.copyOf(served, n));
    }

    @Test
    public void wrongApiKeyBroadcastsAndThrowsAppException() throws Exception {
        MyProfile student = register("student@example.com", 2, ARABIC_NAME);
        try {
            ServerSideApi.getMyProfile(ctx, student.id, "not-the-key");
            fail("expected AppException");
        } catch (AppException expected) {
            boolean broadcast = false;
            for (Intent intent : shadowOf(ctx).getBroadcastIntents()) {
                broadcast |= ServerSideApi.ACTION_INVALID_AUTHENTICATION.equals(intent.getAction());
            }
            assertTrue(broadcast);
        }
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject registerReply(String email, String password) {
        return post("v0/register", "register", "", "email", email, "password", password, "usertype", "2",
                "first", "A", "last", "B", "city", "", "country", "", "gender", "M", "platform", "Android");
    }

    private MyProfile approvedTutor() throws Exception {
        MyProfile tutor = register("tutor@example.com", -1, "Tariq");
        assertTrue(server.backend.approveTutor(tutor.id));
        return ServerSideApi.getMyProfile(ctx, tutor.id, tutor.apiKey);
    }

    /** The student asks, the tutor sees the request as received and accepts it. */
    private void connect(MyProfile tutor, MyProfile student) throws Exception {
        assertEquals(1, post("v0/addtutor", "add", "", "id", "" + student.id, "friendid", "" + tutor.id,
                "apikey", student.apiKey).getInt("success"));
        List<User> received = ServerSideApi.getPendingConnections(ctx, tutor.id, 0, "", tutor.apiKey);
        assertEquals(1, received.size());
        assertEquals(student.id, received.get(0).id);
        assertEquals(ConnectionStatus.PENDING, received.get(0).connectionStatus);
        assertTrue(received.get(0).isSelf());
        assertFalse(ServerSideApi.getPendingConnections(ctx, student.id, 0, "", student.apiKey).get(0).isSelf());
        assertEquals(1, post("v0/accept", "accept", "", "userid", "" + student.id, "friendid", "" + tutor.id,
                "apikey", tutor.apiKey).getInt("success"));
    }

    private MyProfile register(String email, int userType, String first) {
        return AppRunner.register(email, userType, "first", first, "last", "L", "city", RIYADH, "country", SAUDI);
    }
}
