/*
 * Robolectric tests of PririlinProviderDao against the provider the manifest declares. Each test
 * starts from a saved profile with id 7 and user type 1, stores connections, lessons or chat rows
 * through the DAO, and reads them back through DAO queries or the ContentResolver. The plain
 * Application in @Config keeps the app's own Application class from running. Gson parses lenient
 * JSON literals, so the keys in those strings are the models' serialized field names.
 */
package com.pririlin.content_provider;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;

import com.google.gson.Gson;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.ChatRoom;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.util.ConnectionStatus;
import com.pririlin.util.LessonMapBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The local store as the sync fills it and the screens read it, through the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PririlinProviderDaoTest {
    private final Gson gson = new Gson();
    private Application ctx;
    private MyProfile me;

    @Before
    public void saveProfile() {
        ctx = RuntimeEnvironment.getApplication();
        // User type 1, which isTutor accepts below; the apiKey is read back as stored.
        me = gson.fromJson("{id:7,email:'t@x.com',firstname:'أحمد',lastname:'علي',usertype:1,picture:'p.png',"
                + "phonenumber:'1',apikey:'K'}", MyProfile.class);
        PririlinProviderDao.saveProfile(ctx, me);
    }

    @Test
    public void profileIsStoredAndNamesTheSyncAccount() {
        MyProfile p = PririlinProviderDao.getProfile(ctx);
        assertEquals(7, p.id);
        assertEquals("K", p.apiKey);
        assertTrue(p.isTutor());
        // The sync account is named by the profile's email.
        assertEquals("pririlin.com", PririlinProviderDao.getAccount(ctx).type);
        assertEquals("t@x.com", PririlinProviderDao.getAccount(ctx).name);
    }

    @Test
    public void connectionsAreListedByStatus() {
        PririlinProviderDao.addConnection(ctx, me, user(11, ConnectionStatus.APPROVED));
        PririlinProviderDao.addConnection(ctx, me, user(12, ConnectionStatus.REQUESTED));
        MyProfile stranger = gson.fromJson("{id:99}", MyProfile.class);
        // Added under another profile (id 99), so it must not show in this profile's lists.
        PririlinProviderDao.addConnection(ctx, stranger, user(13, ConnectionStatus.APPROVED));

        // Reads with CONNECTED what was stored as APPROVED. The single row, id 11, shows the two
        // select the same rows and that user 13 of the other profile is left out.
        List<User> approved = PririlinProviderDao.getConnectionsByStatus(ctx, Integer.toString(ConnectionStatus.CONNECTED));
        assertEquals(1, approved.size());
        assertEquals(11, approved.get(0).id);
        // the pending lists read what the sync stores for a received request
        List<User> pending = PririlinProviderDao.getConnectionsByStatus(ctx, Integer.toString(ConnectionStatus.REQUESTED));
        assertEquals(12, pending.get(0).id);
        assertEquals(1, pending.size());
    }

    @Test
    public void lessonsAreReadPerWerdSlot() {
        // Lesson 1 memorizes 2:1 to 2:5 and revises 1:1 to 1:7; lesson 2 memorizes 1:3 to 2:3. All
        // are for student 50 and tutor 7.
        FullLesson a = lesson(1, "memorizeWerd:{fromsurah:2,fromayah:1,tosurah:2,toayah:5,grade:'',remarks:''},"
                + "reviseWerd:{fromsurah:1,fromayah:1,tosurah:1,toayah:7,grade:'',remarks:''}");
        FullLesson b = lesson(2, "memorizeWerd:{fromsurah:1,fromayah:3,tosurah:2,toayah:3,grade:'',remarks:''}");
        PririlinProviderDao.saveLessons(ctx, me, Arrays.asList(a, b));
        assertEquals(2, PririlinProviderDao.getLatestLessonId(ctx, 50));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Slot 2 selects memorize werds (both lessons), slot 3 revise werds (lesson 1 only), and
        // slot 1 none.
        Cursor memorized = PririlinProviderDao.queryLessons(activity, 50, 7, 2);
        assertEquals(2, memorized.getCount());
        Map<Integer, List<Integer>> map = LessonMapBuilder.buildLessonMap(memorized, 2);
        // Keyed by surah. Lesson 2 covers surah 1 from ayah 3 to its end, 3 to 7. Surah 2 merges
        // 1–5 from lesson 1 with 1–3 from lesson 2, giving 1–5.
        assertEquals(Arrays.asList(3, 4, 5, 6, 7), map.get(1));
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), map.get(2));
        assertEquals(1, PririlinProviderDao.queryLessons(activity, 50, 7, 3).getCount());
        assertEquals(0, PririlinProviderDao.queryLessons(activity, 50, 7, 1).getCount());
    }

    @Test
    public void chatRoomsShowTheirLatestMessageAndUnreadCounts() {
        // Room 3 between this profile (7) and user 11.
        PririlinProviderDao.saveChatRoom(ctx, me, gson.fromJson("{id:3,users_id:'7,11'}", ChatRoom.class));
        assertTrue(PririlinProviderDao.hasChatRoom(ctx, 3));
        assertTrue(PririlinProviderDao.insertChatMessage(ctx, me, message(100, 11, "2020-01-01 10:00:00", 0)) > 0);
        PririlinProviderDao.insertChatMessage(ctx, me, message(101, 11, "2020-01-01 11:00:00", 0));
        PririlinProviderDao.insertChatMessage(ctx, me, message(102, 7, "2020-01-01 12:00:00", 0));
        // Inserting message_id 101 again returns -1 instead of a row id, so a duplicate message is
        // not stored twice.
        assertEquals(-1, PririlinProviderDao.insertChatMessage(ctx, me, message(101, 11, "2020-01-01 11:00:00", 0)));

        // Only the two messages from user 11 count as unread for user 7; message 102 is their own.
        assertEquals(2, PririlinProviderDao.countUnreadMessages(ctx, 7));
        assertEquals(2, PririlinProviderDao.countUnreadInChat(ctx, 3, 7));
        Cursor rooms = ctx.getContentResolver().query(ProviderUris.fullChatRoomsUri,
                ProjectionColumns.chatJoinColumns, null, null, null);
        assertEquals(1, rooms.getCount());
        rooms.moveToFirst();
        // The joined room row carries the newest message, 102 at 12:00.
        assertEquals(102, rooms.getInt(rooms.getColumnIndex("message_id")));
        // a delete with a selection removes only the rows it selects
        assertEquals(1, ctx.getContentResolver().delete(ProviderUris.chatMessagesUri, "message_id=?", new String[] {"101"}));
        // Deleting message 101 leaves message 100 as the only unread one.
        assertEquals(1, PririlinProviderDao.countUnreadMessages(ctx, 7));
    }

    @Test
    public void logoutDataWipeEmptiesTheStore() {
        PririlinProviderDao.addConnection(ctx, me, user(11, ConnectionStatus.APPROVED));
        // The wipe removes both the profile and the connections.
        PririlinProviderDao.clearAllData(ctx);
        assertFalse(PririlinProviderDao.hasProfile(ctx));
        assertFalse(PririlinProviderDao.hasConnection(ctx, 11));
    }

    private User user(int id, int status) {
        return gson.fromJson("{id:" + id + ",firstname:'a',lastname:'b',picture:'',status:" + status + "}", User.class);
    }

    private FullLesson lesson(int id, String werds) {
        return gson.fromJson("{id:" + id + ",createdate:'2020-01-01 10:00:00',studentid:50,tutorid:7," + werds + "}",
                FullLesson.class);
    }

    /**
     * Every message goes to room 3 with the same text; only id, sender, time and read flag vary.
     */
    private ChatMessage message(int id, int sender, String sentAt, int isRead) {
        return gson.fromJson("{message_id:" + id + ",chat_id:3,sender_id:" + sender + ",message:'سلام',sent_at:'"
                + sentAt + "',is_read:" + isRead + "}", ChatMessage.class);
    }
}
