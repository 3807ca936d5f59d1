/*
 * Shows users through PagedUserListAdapter, but a tap on a row opens a chat with that user instead
 * of the pager. The signed-in profile is read once when the adapter is built. A tap loads every
 * chat room from the content provider and picks the room whose other participant is the tapped
 * user. It then finishes the host activity and starts ChatRoomActivity with the user and that room
 * as extras; the room is null when none matches.
 */
package com.pririlin.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.pririlin.activities.ChatRoomActivity;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.content_provider.ProviderUris;
import com.pririlin.data.CursorMapper;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.ChatRoom;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;

import java.util.ArrayList;
import java.util.List;

public final class ChatRoomUserAdapter extends PagedUserListAdapter {

    /**
     * Read once in the constructor, and its id is what the click listener compares rooms against,
     * so a profile change after construction is not seen here.
     */
    MyProfile profile;
    private Activity hostActivity;

    /**
     * Constructor
     * <p/>
     *
     * @param users A list of data items to display.
     */
    public ChatRoomUserAdapter(Activity activity, ArrayList<User> users) {
        super(activity, activity.getApplicationContext(), users);
        this.hostActivity = activity;
        profile = PririlinProviderDao.getProfile(hostActivity.getApplicationContext());
    }

    /**
     * Replaces the pager click listener set by PagedUserListAdapter.
     */
    @Override
    public void bindItemClick(UserViewHolder holder, final User user, final int position) {
        // A new listener per bind ties the click to this row's user, so a recycled holder never
        // opens the previous user's chat.
        ChatRoomClickListener listener = new ChatRoomClickListener(hostActivity, user);
        holder.itemView.setOnClickListener(listener);
    }

    public final class ChatRoomClickListener implements View.OnClickListener {
        Activity activity;
        User user;

        public ChatRoomClickListener(Activity activity, User user) {
            this.activity = activity;
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            Context context = activity.getApplicationContext();
            List<ChatRoom> chatRoomsList = new ArrayList<>();

            ContentResolver contentResolver = context.getContentResolver();
            // No selection or sort order is given, so every room is scanned in the provider's
            // order.
            Cursor cursor = contentResolver.query(ProviderUris.chatRoomsUri, ProjectionColumns.chatRoomColumns,
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    chatRoomsList.add(CursorMapper.chatRoomFromCursor(cursor));
                }
                cursor.close();

            }
            else {
                // A null list skips the search below, so the chat opens with a null room.
                chatRoomsList = null;
            }

            ChatRoom chatRoom = null;

            if (chatRoomsList != null) {
                for (int i = 0; i < chatRoomsList.size(); i++) {
                    ChatRoom item = chatRoomsList.get(i);

                    // There is no break, so if several rooms match, the last one in cursor order
                    // wins.
                    if (item.findOtherUserId(profile.id) == user.id) {
                        chatRoom = item;
                    }
                }
            }

            // The host is finished before the chat starts, so it is removed from the back stack
            // before ChatRoomActivity opens.
            activity.finish();

            Intent intent = new Intent(activity.getApplicationContext(), ChatRoomActivity.class);
            intent.putExtra("USER", user);
            intent.putExtra("CHAT_ROOM", chatRoom);

            activity.startActivity(intent);
        }
    }
}
