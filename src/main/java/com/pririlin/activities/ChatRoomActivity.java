/*
 * Shows one chat between the current profile and another user, reading its messages from the local
 * content provider and sending new ones to the server. A CursorLoader feeds the chat's rows,
 * ordered by sent_at, into the adapter; onLoadFinished then scrolls, marks the other side's unread
 * messages read and, when there is just one row, starts a fetch of earlier messages.
 * Pull-to-refresh runs the same fetch: it passes the lowest local message_id and a count of 15,
 * and inserts each returned message into the provider. A send may first write a local row and then
 * posts to the server, and a per-message callback stores the server's copy or marks the row
 * unsent. The chatRoom field is shared by all these paths and is replaced when the server returns
 * a room that is not yet stored.
 */
package com.pririlin.activities;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.adapters.ChatMessagesAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.ContentValuesMapper;
import com.pririlin.data.CursorMapper;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.ChatRoom;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.server_side.ChatMessageClient;
import com.pririlin.server_side.ServerSideApi;
import com.pririlin.server_side.model.ChatMessageListResponse;
import com.pririlin.server_side.model.ChatMessageResponse;
import com.pririlin.server_side.net.ChatMessageCallback;
import com.pririlin.util.BadgeUpdater;
import com.pririlin.util.ImageLoader;
import com.pririlin.util.NetworkUtils;
import com.pririlin.util.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ChatRoomActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        ResultCallback {


    /**
     * Its spinner shows while a page of messages is being fetched. The request's callbacks turn it
     * off, or it is turned off at once when nothing is requested.
     */
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Adapter position to jump to on the next load, or -1 for none. onLoadFinished uses it once
     * and resets it to -1; otherwise it smooth-scrolls to the last row.
     */
    int scrollToPosition = -1;
    LinearLayoutManager layoutManager;
    /**
     * Profile read from the provider in onCreate. Its id and apiKey go with every server request
     * made here.
     */
    MyProfile currentUser;
    /**
     * An id of -1 marks a chat that has no server room yet, as onClick tests. The send callback
     * replaces this object with the room the server returns, and the loader query and the refresh
     * read its id each time they run.
     */
    ChatRoom chatRoom;
    ImageButton sendButton;
    /**
     * Wraps the chat API: chatApi serves the list and read calls, and sendChatMessage serves
     * sends.
     */
    ChatMessageClient apiClient;
    private ChatMessagesAdapter adapter;
    private User otherUser;
    private EditText messageEditText;
    private RecyclerView recyclerView;

    /**
     * Reads the profile and the USER and CHAT_ROOM extras, wires up the refresh, header, input
     * field and list, and only then starts loader 0. That loader's query needs chatRoom set and
     * its results need the adapter in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_room);
        apiClient = new ChatMessageClient(this);

        currentUser = PririlinProviderDao.getProfile(getApplicationContext());


        // otherUser supplies the header and the recipient id for every send. A missing CHAT_ROOM
        // extra gives a fresh ChatRoom, so the field is never null.
        otherUser = (User) getIntent().getSerializableExtra("USER");
        chatRoom = (ChatRoom) getIntent().getSerializableExtra("CHAT_ROOM");
        if (chatRoom == null){
            chatRoom = new ChatRoom();
        }

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // Pull-to-refresh reads the lowest stored message id on the main thread and asks the
        // server for a page keyed by it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                boolean animate = true;
                // A chat with no server room has nothing to page, so control falls through and the
                // spinner stops.
                if (chatRoom.id != -1) {
                    Context context = getApplicationContext();

                    String[] args = new String[]{Integer.toString(chatRoom.id)};

                    // Sorted by message_id ascending, so the first row holds the lowest message id
                    // stored for this chat, which is sent as lastId.
                    Cursor cursor = context.getContentResolver().query(ProviderUris.chatMessagesUri,
                            ProjectionColumns.chatMessageColumns, "chat_id=?", args, "message_id ASC");
                    ChatMessage firstMessage = null;
                    if(cursor!=null && cursor.moveToFirst()){
                        firstMessage=CursorMapper.chatMessageFromCursor(cursor);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    // With no local messages, no request is made and the spinner stops below.
                    if (firstMessage != null) {
                        int lastId = firstMessage.messageId;
                        int userId = currentUser.id;
                        int chatId = chatRoom.id;

                        String token = currentUser.apiKey;

                        Callback<ChatMessageListResponse> callback = new Callback<ChatMessageListResponse>() {
                            @Override
                            public void onResponse(Call<ChatMessageListResponse> call,
                                                   Response<ChatMessageListResponse> response) {
                                // An unsuccessful response stores nothing but still ends the
                                // spinner below.
                                if (response.isSuccessful()) {
                                    ArrayList<ChatMessage> messages = response.body().chatMessageList;
                                    if(animate) {
                                        if (layoutManager != null) {
                                            // The target is offset by the number of messages
                                            // fetched. With 15 fetched it is 14 +
                                            // layoutManager.findFirstCompletelyVisibleItemPosition().
                                            scrollToPosition = messages.size()
                                                    + layoutManager.findFirstCompletelyVisibleItemPosition() - 1;
                                        }
                                    }
                                    ChatMessage msg;
                                    for (int i = 0; i < messages.size(); i++) {
                                        msg = messages.get(i);
                                        // Each returned message is written through the DAO for the
                                        // current profile. The adapter only sees these messages
                                        // through the loader, never from this response.
                                        PririlinProviderDao.insertChatMessage(getApplicationContext(),
                                                currentUser, msg);
                                    }
                                }
                                // Checked so that the spinner is only switched off while it is
                                // actually showing.
                                if (swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }

                            @Override
                            public void onFailure(Call<ChatMessageListResponse> call, Throwable t) {
                                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                    swipeRefreshLayout.setRefreshing(false);
                                }


                                // Other failures end silently; only a missing network produces a
                                // message.
                                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                    showSnackbar(getString(R.string.no_connection));
                                }
                            }
                        };

                        // Each slash in the zone id is replaced by an asterisk, so Europe/Paris is
                        // sent as Europe*Paris.
                        String timeZone = TimeZone.getDefault().getID().replace("/", "*");
                        // Asks for 15 messages for this user and chat, keyed by the lowest local
                        // message id.
                        apiClient.chatApi.getChatMessageList(userId, chatId, lastId, 15, timeZone, token).enqueue(callback);
                        // Returning here leaves the spinner running until onResponse or onFailure
                        // turns it off.
                        return;
                    }
                }
                // Reached when the room id is -1 or no local message exists; without this line the
                // spinner would keep spinning.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The header is a custom view showing the other user's picture and full name. Without a
        // USER extra it stays unfilled.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(false);
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setCustomView(R.layout.actionbar_chat_layout);

            if (otherUser != null) {
                View customNav = supportActionBar.getCustomView();
                ImageView profileImageView = (ImageView) customNav.findViewById(R.id.chat_profile_image_view);
                // An empty picture string loads the default profile image instead of a URL.
                if (otherUser.getPicture().isEmpty()){
                    ImageLoader.loadDefaultProfileImage(getApplicationContext(), profileImageView);
                }else {
                    ImageLoader.loadProfileImage(getApplicationContext(), otherUser.getPicture(), profileImageView);
                }
                TextView profileNameTextView = (TextView) customNav.findViewById(R.id.chat_profile_name_text_view);
                profileNameTextView.setText(otherUser.getFullName());
            }
        }

        sendButton = (ImageButton) findViewById(R.id.send_message_button);
        sendButton.setOnClickListener(this);

        messageEditText = (EditText) findViewById(R.id.new_message_edit_text);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button only shows while the field holds non-blank text. onClick still
                // trims the text and rejects blank input on its own.
                if (s.toString().trim().length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    sendButton.setVisibility(View.GONE);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getApplicationContext());
        // Stacking from the end keeps the newest rows, which come last in sent_at order, at the
        // bottom.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives this activity as its ResultCallback, and onResult resends a message
        // through it.
        recyclerView.setAdapter(new ChatMessagesAdapter(getApplicationContext(), currentUser, this));
        this.recyclerView = recyclerView;
        adapter = (ChatMessagesAdapter) this.recyclerView.getAdapter();

        // onCreateLoader builds loader 0. A later restartLoader with the same id rebuilds it for a
        // new room.
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows a long Snackbar on the window's content view; it is used for no-connection notices.
     */
    public final void showSnackbar(String text) {
        View contentView = findViewById(android.R.id.content);
        Snackbar.make(contentView, text, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Selects every message of the current chatRoom.id in sent_at order. The id is read only when
     * the loader is created, which is why a new room needs a restart.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] selectionArgs = new String[]{Integer.toString(chatRoom.id)};
        return new CursorLoader(this, ProviderUris.chatMessagesUri,
                ProjectionColumns.chatMessageColumns, "chat_id=?", selectionArgs, "sent_at ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is handed over before any scrolling, so the positions match the new data.
        adapter.swapCursor(data);
        if (data.getCount() > 0) {
            if (recyclerView != null) {
                // With 20 rows and no pending target, the list smooth-scrolls to position 19. A
                // target set by a refresh is jumped to without animation.
                if (scrollToPosition == -1) {
                    recyclerView.smoothScrollToPosition(data.getCount() - 1);
                } else {
                    recyclerView.scrollToPosition(scrollToPosition);
                    scrollToPosition = -1;
                }
            }
            // Everything below runs only while this chat has unread messages for the current user.
            if (PririlinProviderDao.countUnreadInChat(getApplicationContext(),
                    chatRoom.id, currentUser.id) > 0) {
                Context context = getApplicationContext();
                int chatId = chatRoom.id;
                int myId = currentUser.id;
                String[] args = new String[]{Integer.toString(chatId), Integer.toString(myId)};

                // mark the other side's messages in this chat as read
                ContentResolver resolver = context.getContentResolver();
                Uri uri = ProviderUris.chatMessagesUri;
                ContentValues values = new ContentValues();
                values.put("is_read", 1);
                // Sets is_read to 1 only on rows of this chat that someone else sent and that are
                // still unread.
                resolver.update(uri, values, "chat_id=? AND sender_id!=?  AND is_read =0", args);

                String token = currentUser.apiKey;
                // The server is told as well, through a callback that ignores the answer, and the
                // app badge is recounted afterwards.
                apiClient.chatApi.toggleUnreadChatMessages("", chatId, myId, token)
                        .enqueue(new ChatMessageClient.IgnoredResponseCallback(apiClient));
                BadgeUpdater.updateBadgeCount(getApplicationContext(), currentUser);

            }

            // With a single row there is nothing to scroll back through, so an earlier page is
            // fetched without the user pulling.
            if (data.getCount() == 1) {
                // Posted so that it runs after the current pass. setRefreshing(true) shows the
                // spinner but does not call the refresh listener, so this runnable repeats that
                // listener's fetch itself.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        // With animate false no scroll target is set, so the next load
                        // smooth-scrolls to the last row.
                        boolean animate = false;
                        if (chatRoom.id != -1) {
                            Context context = getApplicationContext();

                            String[] args = new String[]{Integer.toString(chatRoom.id)};

                            Cursor cursor = context.getContentResolver().query(ProviderUris.chatMessagesUri,
                                    ProjectionColumns.chatMessageColumns, "chat_id=?", args, "message_id ASC");
                            ChatMessage firstMessage = null;
                            if (cursor != null && cursor.moveToFirst()) {
                                firstMessage = CursorMapper.chatMessageFromCursor(cursor);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }

                            if (firstMessage != null) {
                                int lastId = firstMessage.messageId;
                                int userId = currentUser.id;
                                int chatId = chatRoom.id;

                                String token = currentUser.apiKey;

                                Callback<ChatMessageListResponse> callback = new Callback<ChatMessageListResponse>() {
                                    @Override
                                    public void onResponse(Call<ChatMessageListResponse> call,
                                                           Response<ChatMessageListResponse> response) {
                                        if (response.isSuccessful()) {
                                            ArrayList<ChatMessage> messages = response.body().chatMessageList;
                                            if(animate) {
                                                if (layoutManager != null) {
                                                    scrollToPosition = messages.size()
                                                            + layoutManager.findFirstCompletelyVisibleItemPosition() - 1;
                                                }
                                            }
                                            ChatMessage msg;
                                            for (int i = 0; i < messages.size(); i++) {
                                                msg = messages.get(i);
                                                PririlinProviderDao.insertChatMessage(getApplicationContext(),
                                                        currentUser, msg);
                                            }
                                        }
                                        if (swipeRefreshLayout.isRefreshing()) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ChatMessageListResponse> call, Throwable t) {
                                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                            swipeRefreshLayout.setRefreshing(false);
                                        }

                                        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                            showSnackbar(getString(R.string.no_connection));
                                        }
                                    }
                                };
                                String timeZone = TimeZone.getDefault().getID().replace("/", "*");
                                apiClient.chatApi.getChatMessageList(userId, chatId, lastId, 15, timeZone, token).enqueue(callback);
                            }
                        }
                    }

                });
            }
        }

    }

    /**
     * Nothing is released here; the adapter keeps its cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The home arrow simply closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        String sentText = messageEditText.getText().toString();
        // The field is cleared before the text is trimmed, so blank input leaves it empty; when
        // offline, the text is put back below.
        messageEditText.setText("");

        sentText = sentText.trim();

        if (sentText.length() == 0) {
            return;
        }

        int chatRoomId = chatRoom.id;
        int senderId = currentUser.id;
        // sentAt is the device's current time plus ten minutes, formatted as yyyy-MM-dd HH:mm:ss
        // with the US locale.
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 10);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String sentAt = dateFormat.format(now.getTime());

        final ChatMessage message = new ChatMessage(chatRoomId, senderId, sentText, sentAt);
        // The callback is built before either branch and holds this message as pendingMessage.
        final ChatMessageCallback<ChatMessageResponse> callback = createChatCallback(message);

        if (chatRoom.id == -1) { // no chat room yet, the server's response brings it

            // A first message has no room id to store under, so it goes only to the server, and
            // only when a network is present.
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                apiClient.sendChatMessage(currentUser.id, otherUser.id, sentText, currentUser.apiKey, callback);
            } else {
                showSnackbar(getString(R.string.no_connection));
                if (messageEditText != null) {
                    messageEditText.setText(sentText);
                }
            }

        } else {
            Context context = getApplicationContext();
            // A local row is written only for the profile the provider holds as current. Otherwise
            // id stays -1, and on success the callback inserts the server's copy instead.
            if (PririlinProviderDao.isCurrentProfile(context, currentUser)) {
                Uri uri = context.getContentResolver().insert(ProviderUris.chatMessagesUri, ContentValuesMapper.chatMessageToValues(message));
                message.id = Integer.valueOf(uri.toString().split("/")[1]);
            } else {
                message.id = -1;
            }
            apiClient.sendChatMessage(currentUser.id, otherUser.id, sentText, currentUser.apiKey, callback);
        }
    }

    /**
     * Builds the send callback for one message. pendingMessage is set just before the callback is
     * returned, so both handlers can read it.
     */
    private ChatMessageCallback<ChatMessageResponse> createChatCallback(final ChatMessage message) {

        ChatMessageCallback<ChatMessageResponse> callback = new ChatMessageCallback<ChatMessageResponse>() {

            private ChatMessage pendingMessage;

            @Override
            public void onChatMessage(ChatMessage message) {
                pendingMessage = message;
            }

            @Override
            public void onResponse(Call<ChatMessageResponse> call, Response<ChatMessageResponse> response) {
                if (response.isSuccessful()) {
                    final ChatMessageResponse apiResponse = response.body();
                    // A success value of 1 means the message was sent; any other value comes with
                    // an error code, and only code 50 is acted on.
                    if (apiResponse.success == 1) {
                        final ChatRoom chatRoomNew = apiResponse.chatRoom;
                        // When no room comes back, the message is neither inserted nor updated.
                        if (chatRoomNew == null){
                            return;
                        }else {
                            // A room the provider doesn't know yet becomes the current room and is
                            // saved. The loader is restarted so its query uses the new id, once this
                            // callback has stored the message, so that its first query finds it.
                            if (!PririlinProviderDao.hasChatRoom(getApplicationContext(), chatRoomNew.id)){
                                chatRoom = chatRoomNew;
                                PririlinProviderDao.saveChatRoom(getApplicationContext(),
                                        currentUser, chatRoomNew);
                                recyclerView.post(() -> getLoaderManager().restartLoader(0, null,
                                        ChatRoomActivity.this));
                            }
                        }

                        // The server's copy becomes a new row when no local row exists; otherwise
                        // it overwrites the pending row, found by its local id.
                        final ChatMessage messageNew = apiResponse.chatMessage;
                        if (messageNew == null){
                            return;
                        }
                        // An id of -1 means onClick wrote no local row, because there was no room
                        // yet or the profile was not current.
                        if (pendingMessage.id == -1) {
                            PririlinProviderDao.insertChatMessage(getApplicationContext(),
                                    currentUser, messageNew);
                        } else {
                            messageNew.status = 2; // sent
                            PririlinProviderDao.updateChatMessage(getApplicationContext(),
                                    currentUser, messageNew, pendingMessage.id);
                        }

                    } else {
                        // Code 50 sends the ACTION_INVALID_AUTHENTICATION broadcast and leaves the
                        // local row as it is.
                        if (apiResponse.error == 50) { //invalid api key
                            Context context = getApplicationContext();
                            Intent intent = new Intent(ServerSideApi.ACTION_INVALID_AUTHENTICATION);
                            context.sendBroadcast(intent);
                        }
                    }
                } else {
                    // An HTTP error status is a failed send, as a transport failure is.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<ChatMessageResponse> call, Throwable t) {
                // Marks the row unsent by its local id, which is -1 when no row was written.
                pendingMessage.status = 3; // unsent
                PririlinProviderDao.updateChatMessage(getApplicationContext(),
                        currentUser, pendingMessage, pendingMessage.id);
                // A message with no local row (no room yet) goes back into the field, as offline.
                if (pendingMessage.id == -1) {
                    messageEditText.setText(pendingMessage.message);
                }
            }
        };

        // Binds the message here, so pendingMessage is never null when a response arrives.
        callback.onChatMessage(message);
        return callback;
    }


    /**
     * Resends a message passed in through the ResultCallback interface. The row is set to sending,
     * then posted again with a new callback that will mark it sent or unsent.
     */
    @Override
    public final void onResult(ChatMessage message) {
        message.status = 1; // sending

        PririlinProviderDao.updateChatMessage(getApplicationContext(), currentUser,
                message, message.id);

        ChatMessageCallback<ChatMessageResponse> callback = createChatCallback(message);

        // Uses otherUser.id as the recipient, as onClick does.
        apiClient.sendChatMessage(currentUser.id, otherUser.id,
                message.message, currentUser.apiKey, callback);
    }
}
