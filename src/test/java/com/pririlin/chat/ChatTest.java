/*
 * Robolectric tests drive the chat screens end to end. setUp starts a server on DEFAULT_PORT,
 * stores a student profile, registers and approves a tutor, and connects the two through an add
 * request and an accept. tutorClient then sends and reads as the tutor straight against the
 * server. Each test launches the app, runs the sync it requested, and reads the rooms tab, the
 * user picker and the chat screen through RecyclerView rows, polling with waitFor because loading
 * and network replies finish asynchronously. Helpers read the local content provider and the
 * server's room list, so both sides can be checked to agree.
 */
package com.pririlin.chat;

import static com.pririlin.AppRunner.waitFor;
import static com.pririlin.AppRunner.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.pririlin.AppRunner;
import com.pririlin.R;
import com.pririlin.StartTest;
import com.pririlin.activities.ChatRoomActivity;
import com.pririlin.activities.SelectChatUserActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.CursorMapper;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.ChatRoom;
import com.pririlin.data.model.FullChatRoom;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.fcm.MyFirebaseMessagingService;
import com.pririlin.fragments.ChatRoomsListFragment;
import com.pririlin.server.StandInServer;
import com.pririlin.server_side.ChatMessageClient;
import com.pririlin.server_side.model.ChatMessageResponse;
import com.pririlin.util.DateUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Chat end to end against the stand-in: a stored student chats with an approved tutor who is
 * connected to them; the tutor's side talks to the server directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Non-Latin message text, written as escapes; it is compared against row text and clipboard
     * contents wherever a test needs a known message body.
     */
    private static final String SALAM = "\u0627\u0644\u0633\u0644\u0627\u0645 \u0639\u0644\u064a\u0643\u0645";

    /**
     * Tests that stop and restart the server reassign this field so that tearDown stops the
     * instance that is running. Restarts pass server.backend so the registered users, connections
     * and rooms survive.
     */
    private StandInServer server;
    private Application app;
    private MyProfile student;
    private MyProfile tutor;
    /**
     * One client serves every user: each call passes the sender's or reader's id and apiKey, so it
     * can also act as the student or as the unconnected users.
     */
    private ChatMessageClient tutorClient;

    @Before
    public void setUp() throws Exception {
        // Started first because approvedTutor registers through this server and the two posts
        // below go to it.
        server = StandInServer.start(StandInServer.DEFAULT_PORT);
        app = RuntimeEnvironment.getApplication();
        // User type 2 here, while approvedTutor registers with -1, which the profile test reads as
        // a tutor.
        student = StartTest.storeRegistered("student@example.com", 2);
        tutor = approvedTutor("tutor@example.com", "Tariq");
        // The student asks for the tutor and the tutor accepts, each with their own apiKey, so the
        // pair is connected before any test runs. The picker's single row depends on this.
        post("v0/addtutor", "add", "", "id", "" + student.id, "friendid", "" + tutor.id, "apikey", student.apiKey);
        post("v0/accept", "accept", "", "userid", "" + student.id, "friendid", "" + tutor.id, "apikey", tutor.apiKey);
        tutorClient = new ChatMessageClient(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Job 1: the tab lists the synced room; its button picks a connection and opens the chat with them. */
    @Test
    public void messagesTabShowsTheRoomAndItsButtonOpensTheChatWithAConnection() throws Exception {
        // A second tutor's request to the student is never accepted, so the picker below must
        // leave it out.
        MyProfile asking = approvedTutor("other@example.com", "Omar");
        post("v0/addstu", "add", "", "id", "" + asking.id, "friendid", "" + student.id, "apikey", asking.apiKey);
        // Sent before launch so that the first sync brings the room with one unread message. The
        // response's sentAt and room id are checked later.
        ChatMessageResponse sent = tutorSends(SALAM, "GMT");
        Activity tab = launchAndSync();
        RecyclerView rooms = roomsList(tab);
        waitFor(() -> rooms.getChildCount() == 1);
        View row = rooms.getChildAt(0);
        assertEquals("Tariq L", text(row, R.id.name));
        assertEquals(SALAM, text(row, R.id.message));
        // The server's sentAt is parsed as GMT, the zone tutorSends passed, then formatted with
        // the hh:mm aa pattern in the ar locale. That is the form the row must show for a message
        // from today.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals(new SimpleDateFormat("hh:mm aa", new Locale("ar")).format(gmt.parse(sent.chatMessage.sentAt)),
                text(row, R.id.timestamp));
        // One unread message from the tutor shows as 1 both in the row and in the badge of the
        // second tab.
        assertEquals("1", text(row, R.id.count));
        assertEquals("1", tabBadge(tab));
        // a message of yesterday, even less than a day old, shows the word; an older one the Hijri date
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        // Midnight today minus one second, e.g. 00:00:00 back to 23:59:59 of the day before: under
        // a day old, yet on the previous calendar day.
        day.add(Calendar.SECOND, -1);
        // Every stored message is rewritten through the provider, and the list must refresh from
        // that change alone, hence the waitFor.
        setSentAt(day);
        waitFor(() -> text(rooms.getChildAt(0), R.id.timestamp).equals(app.getString(R.string.yesterday)));
        // Two more days back puts the message three calendar days before today, past yesterday, so
        // the row must switch to the Hijri date form.
        day.add(Calendar.DAY_OF_MONTH, -2);
        setSentAt(day);
        waitFor(() -> text(rooms.getChildAt(0), R.id.timestamp).equals(DateUtils.getHijriDate(app, day.getTime(), 1)));

        // The floating button on the rooms fragment opens the picker of connections.
        fragmentOf(tab, ChatRoomsListFragment.class).getView().findViewById(R.id.floatingButton).performClick();
        Activity select = AppRunner.follow(tab);
        assertEquals(SelectChatUserActivity.class, select.getClass());
        RecyclerView users = select.findViewById(R.id.recyclerView);
        waitFor(() -> users.getChildCount() == 1);
        // The adapter count is checked, not just the laid-out children, so an extra row off screen
        // would also fail.
        assertEquals(1, users.getAdapter().getItemCount()); // not the tutor whose request waits
        assertEquals("Tariq L", text(users.getChildAt(0), R.id.item_name));
        users.getChildAt(0).performClick();
        Activity chat = AppRunner.follow(select);
        // The picker finishes itself once it has started the chat, so back does not return to it.
        assertTrue(select.isFinishing());
        assertEquals(ChatRoomActivity.class, chat.getClass());
        // The chat gets both the user and the room extras, and the room matches the one the server
        // made for the first message.
        assertEquals(tutor.id, ((User) chat.getIntent().getSerializableExtra("USER")).id);
        assertEquals(sent.chatRoom.id, ((ChatRoom) chat.getIntent().getSerializableExtra("CHAT_ROOM")).id);
        // The chat opens with the synced message already listed.
        assertEquals(SALAM, text(messages(chat, 1).getChildAt(0), R.id.message));
    }

    /** Job 1: a room whose newest messages share one second is listed once, with its newest message and unread count. */
    @Test
    public void roomWhoseLastMessagesShareASecondIsListedOnce() throws Exception {
        // The first message syncs at launch; the second arrives through the sync that the send
        // makes the app request.
        tutorSends(SALAM, "GMT");
        Activity tab = launchAndSync();
        tutorSends("m2", "GMT");
        AppRunner.runRequestedSync();
        RecyclerView rooms = roomsList(tab);
        waitFor(() -> rooms.getChildCount() > 0 && "2".equals(text(rooms.getChildAt(0), R.id.count)));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        // Gives both messages the same sent_at, so choosing the newest message by time alone
        // matches two rows. The room must still list once, with m2 and a count of 2.
        setSentAt(day);
        waitFor(() -> text(rooms.getChildAt(0), R.id.timestamp).equals(app.getString(R.string.yesterday)));
        assertEquals(1, rooms.getAdapter().getItemCount());
        assertEquals("m2", text(rooms.getChildAt(0), R.id.message));
        assertEquals("2", text(rooms.getChildAt(0), R.id.count));
    }

    /** Job 1: scrolled rows of rooms whose other side is no connection show nothing of the room they were reused from. */
    @Test
    public void roomsOfNoConnectionShowNothingOfAnotherRoomWhenScrolled() throws Exception {
        // Ten users, registered with type 2 and a first name only, each open a room with the
        // student. None of them is a connection.
        for (int i = 1; i <= 10; i++) {
            MyProfile other = AppRunner.register("u" + i + "@example.com", 2, "first", "U" + i);
            tutorClient.chatApi.sendChatMessage("", other.id, student.id, "m" + i, "GMT", other.apiKey).execute();
        }
        Activity tab = launchAndSync();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        setSentAt(day);
        // Sent after the ten rooms were backdated to yesterday, so this room holds the newest
        // message and lists first.
        int tariqRoom = tutorSends(SALAM, "GMT").chatRoom.id;
        AppRunner.runRequestedSync();
        RecyclerView rooms = roomsList(tab);
        // 11 rooms: the ten unconnected ones plus the tutor's, whose row is on top.
        waitFor(() -> rooms.getAdapter().getItemCount() == 11 && rooms.getChildCount() > 0
                && "Tariq L".equals(text(rooms.getChildAt(0), R.id.name)));
        // Scrolling one row height at a time makes the list recycle rows. Each row bound to any
        // room but the tutor's must show an empty name and ignore clicks, proving nothing is left
        // from the room the row showed before.
        while (rooms.canScrollVertically(1)) {
            rooms.scrollBy(0, rooms.getChildAt(0).getHeight());
            for (int i = 0; i < rooms.getChildCount(); i++) {
                View row = rooms.getChildAt(i);
                // Compares the adapter's item id with the room id, so the adapter's ids must be
                // room ids.
                if (rooms.getChildItemId(row) != tariqRoom) {
                    assertEquals("", text(row, R.id.name));
                    assertFalse(row.performClick());
                }
            }
        }
    }

    /**
     * Job 2: opening marks the other side's messages read here and on the server, a long press copies
     * a message, and a new message shows at once as pending until the server's copy replaces it.
     */
    @Test
    public void chatMarksReadCopiesAndShowsASentMessageUntilTheServerCopyReplacesIt() throws Exception {
        ChatMessageResponse first = tutorSends(SALAM, "GMT");
        Activity tab = launchAndSync();
        Activity chat = openRoomFromTab(tab);
        RecyclerView list = messages(chat, 1);
        // Opening the chat has already marked the messages read locally; the server's read flag is
        // only updated later, hence the waitFor.
        assertEquals(0, PririlinProviderDao.countUnreadMessages(app, student.id));
        waitFor(() -> tutorRoom().lastChatMessage.isRead == 1);
        // The row's count view is hidden once nothing is unread, so text reads it as empty.
        waitFor(() -> text(roomsList(tab).getChildAt(0), R.id.count).isEmpty());

        // A long press on the message text copies it and shows the message_is_copied toast.
        list.getChildAt(0).findViewById(R.id.message).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SALAM, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.message_is_copied), ShadowToast.getTextOfLatestToast());

        // Sends a reply through the screen's own field and button.
        send(chat, "\u0648\u0639\u0644\u064a\u0643\u0645");
        // Read straight after the click: the reply is already stored locally, pending, with
        // messageId -1 and status 1, before any answer arrives.
        ChatMessage pending = localMessages(first.chatRoom.id).get(1);
        assertEquals(-1, pending.messageId);
        assertEquals(1, pending.status);
        // The reply's timestamp fills in once the server has answered.
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2
                && text(list.getChildAt(1), R.id.timestamp).length() > 0);
        // Same local _id, but status 2 and the server's messageId. The answer updates the pending
        // row in place instead of adding a new one, so the room still holds two messages.
        ChatMessage stored = localMessages(first.chatRoom.id).get(1);
        assertEquals(pending.id, stored.id);
        assertEquals(2, stored.status);
        assertEquals(tutorRoom().lastChatMessage.messageId, stored.messageId);
        assertEquals(2, localMessages(first.chatRoom.id).size());
    }

    /**
     * Job 2, a chat with no room yet: pulling asks nothing and stops; offline keeps the text and says so;
     * a failed send keeps the text; the first message sent makes the room, which the tab then lists.
     */
    @Test
    public void firstMessageToAConnectionMakesTheRoomAndIsNeverLost() throws Exception {
        // No message has been sent, so the student has no room with the tutor yet.
        Activity tab = launchAndSync();
        fragmentOf(tab, ChatRoomsListFragment.class).getView().findViewById(R.id.floatingButton).performClick();
        Activity select = AppRunner.follow(tab);
        RecyclerView users = select.findViewById(R.id.recyclerView);
        waitFor(() -> users.getChildCount() == 1);
        users.getChildAt(0).performClick();
        Activity chat = AppRunner.follow(select);
        // No room extra: the chat starts without a room.
        assertNull(chat.getIntent().getSerializableExtra("CHAT_ROOM"));

        // With no room, a pull must only stop the spinner.
        pull(chat);
        waitFor(() -> !((SwipeRefreshLayout) chat.findViewById(R.id.swipe_refresh)).isRefreshing());

        EditText field = chat.findViewById(R.id.new_message_edit_text);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the send must not go out: the text stays in the field and the
        // no_connection text is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(chat, SALAM);
        waitFor(() -> shows(chat.getWindow().getDecorView(), app.getString(R.string.no_connection)));
        assertEquals(SALAM, field.getText().toString());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // With the server down the send fails, and the field must end up holding the text again.
        server.stop();
        send(chat, SALAM);
        waitFor(() -> field.getText().toString().equals(SALAM));
        // Restarted on the same backend, so the users and their connection are kept.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, server.backend);

        // This send succeeds and makes the room on the server. Its id, read from the tutor's side,
        // must then exist locally with exactly this one message, and the tab must list it.
        send(chat, SALAM);
        RecyclerView list = messages(chat, 1);
        assertEquals(SALAM, text(list.getChildAt(0), R.id.message));
        int roomId = tutorRoom().chatRoom.id;
        assertTrue(PririlinProviderDao.hasChatRoom(app, roomId));
        assertEquals(1, localMessages(roomId).size());
        RecyclerView rooms = roomsList(tab);
        waitFor(() -> rooms.getChildCount() == 1 && SALAM.equals(text(rooms.getChildAt(0), R.id.message)));
    }

    /** Job 2: a send that fails, or that the server answers with an error status, is marked, and a tap on it sends it again. */
    @Test
    public void failedSendIsMarkedAndATapSendsItAgain() throws Exception {
        ChatMessageResponse first = tutorSends(SALAM, "GMT");
        Activity chat = openRoomFromTab(launchAndSync());
        RecyclerView list = messages(chat, 1);
        // With the server stopped the send fails, and the row shows a failure text with status 3
        // stored.
        server.stop();
        send(chat, "m2");
        waitFor(() -> list.getChildCount() == 2 && text(list.getChildAt(1), R.id.failed_error_message).length() > 0);
        assertEquals(3, localMessages(first.chatRoom.id).get(1).status);

        // A bare server on the same port answers every request with 500 and no body, to check that
        // an error status is treated as a failure too.
        HttpServer failing = HttpServer.create(new InetSocketAddress(StandInServer.DEFAULT_PORT), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // A tap on the failed message sends it again; against the 500 server it stays at status 3.
        list.getChildAt(1).findViewById(R.id.message).performClick();
        waitFor(() -> localMessages(first.chatRoom.id).get(1).status == 3);
        failing.stop(0);

        // Back on the real backend, the same tap succeeds: status 2, the failure text hidden, the
        // server holding m2, and still two local rows, so the retry reuses the failed row.
        server = StandInServer.start(StandInServer.DEFAULT_PORT, server.backend);
        list.getChildAt(1).findViewById(R.id.message).performClick();
        waitFor(() -> localMessages(first.chatRoom.id).get(1).status == 2);
        waitFor(() -> text(list.getChildAt(1), R.id.failed_error_message).isEmpty());
        assertEquals("m2", tutorRoom().lastChatMessage.message);
        assertEquals(2, localMessages(first.chatRoom.id).size());
    }

    /** Job 2: a room that holds one message fetches the 15 before it, and pulling down the next ones. */
    @Test
    public void olderMessagesComeForARoomWithOneMessageAndByPullingDown() throws Exception {
        // m1 to m19 from the tutor, all unread by the student.
        for (int i = 1; i < 20; i++) {
            tutorSends("m" + i, "GMT");
        }
        // the student's own last message: nothing unread, so the one-message fetch runs once
        tutorClient.chatApi.sendChatMessage("", student.id, tutor.id, "m20", "GMT", student.apiKey).execute();
        Activity chat = openRoomFromTab(launchAndSync());
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        SwipeRefreshLayout swipe = chat.findViewById(R.id.swipe_refresh);
        // 16 items: the one synced message plus the 15 before it.
        waitFor(() -> list.getAdapter().getItemCount() == 16 && !swipe.isRefreshing());
        pull(chat);
        // A pull fetches the remaining 4, for 20 in all.
        waitFor(() -> list.getAdapter().getItemCount() == 20 && !swipe.isRefreshing());
        // Room 1 read in _id order: the oldest message, m1, sits last because older pages are
        // inserted after the newer ones.
        assertEquals("m1", localMessages(1).get(19).message);
    }

    /** Job 3: the other side's messages come by push and by sync, into the tab and the open chat. */
    @Test
    public void messagesFromTheOtherSideShowInTheTabAndTheOpenChat() throws Exception {
        Activity tab = launchAndSync();
        // Sent after launch and not synced; it reaches the app only through the push below.
        ChatMessageResponse sent = tutorSends(SALAM, "GMT");
        // The bundle carries the data MyFirebaseMessagingService reads: the message type, the
        // receiver, and the room and message as Gson JSON.
        Bundle push = new Bundle();
        push.putString("messageType", "NEW_CHAT_MESSAGE");
        push.putString("receiverId", "" + student.id);
        push.putString("chatRoom", new Gson().toJson(sent.chatRoom));
        push.putString("chatMessage", new Gson().toJson(sent.chatMessage));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        RecyclerView rooms = roomsList(tab);
        waitFor(() -> rooms.getChildCount() == 1 && "1".equals(text(rooms.getChildAt(0), R.id.count)));
        assertEquals(SALAM, text(rooms.getChildAt(0), R.id.message));
        assertEquals("1", tabBadge(tab));

        Activity chat = openRoomFromTab(tab);
        messages(chat, 1);
        // The second message comes by sync instead, and must reach both the open chat and the row
        // in the tab.
        tutorSends("m2", "GMT");
        AppRunner.runRequestedSync();
        RecyclerView list = messages(chat, 2);
        assertEquals("m2", text(list.getChildAt(1), R.id.message));
        waitFor(() -> "m2".equals(text(rooms.getChildAt(0), R.id.message)));
    }

    // ------------------------------------------------------------------ helpers

    private MyProfile approvedTutor(String email, String first) throws Exception {
        // Registers with user type -1 and a first and last name, then approves the tutor on the
        // server's backend. Rows show the first name followed by the last.
        MyProfile profile = AppRunner.register(email, -1, "first", first, "last", "L");
        server.backend.approveTutor(profile.id);
        return profile;
    }

    /**
     * No selection, so every stored chat message gets this time. It is formatted in the default
     * time zone, unlike the GMT parse in the first test.
     */
    private void setSentAt(Calendar time) {
        ContentValues values = new ContentValues();
        values.put("sent_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time.getTime()));
        app.getContentResolver().update(ProviderUris.chatMessagesUri, values, null, null);
    }

    /**
     * The body is the server's answer, which holds both the stored message and its room.
     */
    private ChatMessageResponse tutorSends(String text, String zone) throws Exception {
        return tutorClient.chatApi.sendChatMessage("", tutor.id, student.id, text, zone, tutor.apiKey).execute().body();
    }

    /**
     * The tutor's first room as the server holds it, used to check server state such as isRead and
     * the last message. IOException is wrapped in an unchecked error so this can be called inside
     * waitFor conditions.
     */
    private FullChatRoom tutorRoom() {
        try {
            return tutorClient.chatApi.getChatRoomList(tutor.id, "GMT", tutor.apiKey).execute().body().chatRoomList.get(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches, then runs the sync the launch requested, so the local store matches the server
     * before the tab is read.
     */
    private Activity launchAndSync() throws Exception {
        Activity tab = AppRunner.launch();
        AppRunner.runRequestedSync();
        return tab;
    }

    /**
     * Expects exactly one room and opens it; follow returns the activity the click started.
     */
    private Activity openRoomFromTab(Activity tab) throws Exception {
        RecyclerView rooms = roomsList(tab);
        waitFor(() -> rooms.getChildCount() == 1);
        rooms.getChildAt(0).performClick();
        return AppRunner.follow(tab);
    }

    private static RecyclerView roomsList(Activity tab) {
        return fragmentOf(tab, ChatRoomsListFragment.class).getView().findViewById(R.id.recyclerView);
    }

    /**
     * Waits on both the adapter count and the child count, so rows are laid out before a caller
     * reads them.
     */
    private static RecyclerView messages(Activity chat, int count) throws InterruptedException {
        RecyclerView list = chat.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    /**
     * The send button must be visible, so a hidden button fails here instead of the click doing
     * nothing.
     */
    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.new_message_edit_text)).setText(text);
        View send = chat.findViewById(R.id.send_message_button);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
    }

    /** A pull on the list: the layout spins and calls its listener (the gesture's end runs a view animation, which Robolectric does not draw). */
    private static void pull(Activity chat) {
        SwipeRefreshLayout swipe = chat.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /**
     * Depth-first search of the view tree for a shown TextView with exactly this text, for
     * messages that have no known view id.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The room's local rows in _id order, i.e. the order they were inserted. The cursor is closed
     * after mapping.
     */
    private List<ChatMessage> localMessages(int chatId) {
        List<ChatMessage> list = new ArrayList<>();
        Cursor c = app.getContentResolver().query(ProviderUris.chatMessagesUri, ProjectionColumns.chatMessageColumns, "chat_id=?", new String[]{"" + chatId}, "_id ASC");
        while (c.moveToNext()) {
            list.add(CursorMapper.chatMessageFromCursor(c));
        }
        c.close();
        return list;
    }

    /**
     * The badge is the second tab's custom view; a hidden badge layout reads as "".
     */
    private static String tabBadge(Activity tab) {
        TabLayout tabs = tab.findViewById(R.id.tab_layout);
        View badge = tabs.getTabAt(1).getCustomView();
        return badge.findViewById(R.id.tab_badge_layout).getVisibility() == View.VISIBLE ? text(badge, R.id.tab_badge) : "";
    }

    /**
     * The first fragment of the given type; none throws AssertionError, so the test fails with its
     * name.
     */
    private static <T extends Fragment> T fragmentOf(Activity activity, Class<T> type) {
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The text of a visible TextView in the row, or "" when it is hidden. */
    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // A hidden view, or one that is not a TextView, reads as "".
        return view.getVisibility() == View.VISIBLE && view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

}
