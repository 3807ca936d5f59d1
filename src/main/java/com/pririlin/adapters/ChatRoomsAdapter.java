/*
 * Binds a cursor of chat rooms to a RecyclerView, one row per room, showing the other participant,
 * the last message, a relative timestamp and an unread badge. Each row reads the room and its
 * message from the same cursor row. It then looks up the other user's connection and unread count
 * in the local content provider. Finally it sets a click listener that opens ChatRoomActivity with
 * the room and that user.
 */
package com.pririlin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.activities.ChatRoomActivity;
import com.pririlin.adapters.base.CursorRecyclerAdapter;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.CursorMapper;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.ChatRoom;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.util.ArabicUtils;
import com.pririlin.util.DateUtils;
import com.pririlin.util.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class ChatRoomsAdapter extends CursorRecyclerAdapter {

    private final String tag = "ChatRoomsListAdapter";
    Activity activity;
    /**
     * Application context taken from the activity in the constructor, used for provider queries,
     * image loading and resources.
     */
    private Context appContext;
    private MyProfile profile;
    /**
     * Parses sentAt values in the yyyy-MM-dd HH:mm:ss form, with US locale digits.
     */
    private DateFormat serverDateFormat;

    @Override
    public final Cursor swapCursor(Cursor cursor) {
        return super.swapCursor(cursor);
    }

    @Override
    public final void bindView(RecyclerView.ViewHolder viewholder, Cursor cursor) {
        ChatRoomViewHolder holder = (ChatRoomViewHolder) viewholder;
        // A recycled holder is cleared first, so a row that is not bound below shows nothing of
        // another room and opens no chat.
        holder.nameView.setText("");
        ImageLoader.loadDefaultProfileImage(appContext, holder.imageView);
        holder.messageView.setText("");
        holder.timestampView.setText("");
        holder.countView.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(null);

        if (cursor != null) {

            final ChatRoom chatRoom = CursorMapper.chatRoomFromCursor(cursor);

            new StringBuilder().append(tag).append(": ").append(chatRoom.toString());
            // The signed-in profile id is passed so the room can report the participant who is not
            // this user.
            int otherUserId = chatRoom.findOtherUserId(profile.id);

            // No other participant means the row is not bound and stays blank.
            if (otherUserId == -1) {
                return;
            }

            // find the connections for passed user id.
            User connection = PririlinProviderDao.getConnection(appContext, otherUserId);

            // When the connection is missing, the row is left blank, with no click listener.
            if (connection != null) {
                holder.nameView.setText(connection.getFullName());

                // An empty picture string loads the default image; a non-empty one is passed to
                // ImageLoader.loadProfileImage.
                if (connection.getPicture().isEmpty()) {
                    ImageLoader.loadDefaultProfileImage(appContext, holder.imageView);
                } else {
                    ImageLoader.loadProfileImage(appContext, connection.getPicture(), holder.imageView);
                }

                // The room cursor row is also mapped as a ChatMessage, so it carries the last
                // message's columns.
                final ChatMessage message = CursorMapper.chatMessageFromCursor(cursor);
                holder.messageView.setText(message.message);

                holder.messageView.setText(message.message);

                try {
                    // Parsed in the device's default time zone. On a ParseException, the row shows
                    // no timestamp.
                    Date sentAt = serverDateFormat.parse(message.sentAt);
                    Calendar sentCalendar = Calendar.getInstance();
                    sentCalendar.setTime(sentAt);
                    Calendar now = Calendar.getInstance();
                    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", new Locale("ar"));
                    // Absolute difference, so a sentAt slightly ahead of the device clock still
                    // counts as recent. The label checks below run in order: when
                    // DateUtils.isYesterday holds it wins, anything under 86400 seconds shows the
                    // hh:mm aa time, and the rest show DateUtils.getHijriDate. A message 3 hours
                    // old gives 10800 and shows its time; one 30 hours old gives 108000 and falls
                    // to the date unless isYesterday holds.
                    long secondsAgo = Math.abs(now.getTimeInMillis() - sentCalendar.getTimeInMillis()) / 1000L;
                    // yesterday label, time within a day, otherwise the date
                    String timestampText = DateUtils.isYesterday(sentCalendar, now)
                            ? ArabicUtils.getArabicResources(appContext).getString(R.string.yesterday)
                            : secondsAgo < 86400L ? timeFormat.format(sentCalendar.getTime())
                            : DateUtils.getHijriDate(appContext, sentAt, 1);
                    holder.timestampView.setText(timestampText);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Counted on every bind from the provider for this room and the signed-in user;
                // any count above zero shows the badge with its number.
                int unreadCount = PririlinProviderDao.countUnreadInChat(appContext, chatRoom.id, profile.id);

                if (unreadCount > 0) {
                    holder.countView.setText(String.valueOf(unreadCount));
                    holder.countView.setVisibility(View.VISIBLE);
                } else {
                    holder.countView.setVisibility(View.GONE);

                }
                // The listener holds this row's room and connection, so a tap opens the chat that
                // was bound here, not one left from a reused holder.
                ChatRoomClickListener listener = new ChatRoomClickListener(chatRoom, connection);
                holder.itemView.setOnClickListener(listener);
            }
        }
    }


    public ChatRoomsAdapter(Activity activity, MyProfile profile) {
        this.activity = activity;
        this.appContext = this.activity.getApplicationContext();
        this.profile = profile;
        this.serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // Inflated without a parent, so the layout's own root params are dropped. Explicit
        // LinearLayout params give full width and the fixed row height, with the dimension
        // truncated to whole pixels.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_room, null);
        int rowHeight = (int) appContext.getResources().getDimension(R.dimen.recycler_view_item_height);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
        return new ChatRoomViewHolder(itemView);
    }

    public final class ChatRoomViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView nameView;
        public TextView messageView;
        public TextView timestampView;
        public TextView countView;
        public ImageView imageView;

        public ChatRoomViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView =  itemView.findViewById(R.id.name);
            messageView = itemView.findViewById(R.id.message);
            timestampView =  itemView.findViewById(R.id.timestamp);
            countView =  itemView.findViewById(R.id.count);
            imageView =  itemView.findViewById(R.id.image);
        }

    }

    final class ChatRoomClickListener implements View.OnClickListener {

        ChatRoom chatRoom;
        User connection;

        ChatRoomClickListener(ChatRoom chatRoom, User connection) {
            this.chatRoom = chatRoom;
            this.connection = connection;
        }

        /**
         * Launched from the stored activity, so the new screen joins its task; the room and the
         * user travel as the CHAT_ROOM and USER extras.
         */
        @Override public final void onClick(View v) {
            Context appContext = activity.getApplicationContext();
            Intent intent = new Intent(appContext, ChatRoomActivity.class);
            intent.putExtra("USER", connection);
            intent.putExtra("CHAT_ROOM", chatRoom);
            activity.startActivity(intent);
        }
    }
}
