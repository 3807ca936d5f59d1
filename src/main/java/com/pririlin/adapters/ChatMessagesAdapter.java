/*
 * Binds a cursor of chat messages to a RecyclerView, choosing one of four view types per row from
 * who sent the message and whether it starts a new day. getItemViewType reads the row and the one
 * before it through messagesCursor, the cursor last passed to swapCursor. onCreateViewHolder
 * inflates the self or other layout and stores the type in the holder. bindView then fills in the
 * text, time and day header, plus status styling for self messages. A long press copies a message,
 * and tapping a failed message passes it to the ResultCallback.
 */
package com.pririlin.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pririlin.R;
import com.pririlin.adapters.base.CursorRecyclerAdapter;
import com.pririlin.data.CursorMapper;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.MyProfile;
import com.pririlin.util.DateUtils;
import com.pririlin.util.ResultCallback;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ChatMessagesAdapter extends CursorRecyclerAdapter {


    ResultCallback messageActions;

    private static String TAG = "ChatMessagesAdapter";

    /**
     * Self types use the self layout and other types the other layout; the two header types also
     * show a day header above the bubble.
     */
    private int selfMessageType = 1;
    private int selfDateHeaderType = 2;
    private int otherMessageType = 3;
    private int otherDateHeaderType = 4;

    Context context;
    private MyProfile currentUser;
    private DateFormat serverDateFormat;
    private DateFormat displayDateFormat;
    /**
     * Kept alongside the base class cursor so getItemViewType can read neighbouring rows; it stays
     * null until swapCursor is called.
     */
    private Cursor messagesCursor = null;

    public ChatMessagesAdapter(Context context, MyProfile currentUser, ResultCallback callback) {
        this.context = context;
        this.currentUser = currentUser;
        this.messageActions = callback;
        serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        displayDateFormat = new SimpleDateFormat("hh:mm aa", new Locale("ar"));
    }

    @Override
    public final Cursor swapCursor(Cursor cursor) {
        // Stored before delegating, so view types are computed on the new cursor as soon as it is
        // in place.
        messagesCursor = cursor;
        return super.swapCursor(cursor);
    }

    @Override
    public final int getItemViewType(int position) {
        // if cursor is null just return our default view type.
        if (messagesCursor == null) {
            return selfMessageType;
        }

        // Row 0 always gets a header. A later row gets one only when its day differs from the
        // previous row's; for example, 23:50 followed by 00:10 puts a header on the second
        // message.
        boolean showDateHeader = true;
        if (position != 0) {
            // This moves the shared cursor; it is moved back to position before the current row is
            // read.
            messagesCursor.moveToPosition(position - 1);
            ChatMessage previousMessage = CursorMapper.chatMessageFromCursor(messagesCursor);
            messagesCursor.moveToPosition(position);

            if (isSameDay(CursorMapper.chatMessageFromCursor(messagesCursor).sentAt, previousMessage.sentAt)) {
                showDateHeader = false;
            }
        }


        // A position the cursor cannot reach falls back to the plain self type.
        if (messagesCursor.moveToPosition(position)) {
            ChatMessage message = CursorMapper.chatMessageFromCursor(messagesCursor);
            // A sender equal to the signed-in profile picks the self layouts; every other sender
            // picks the other layouts.
            if (currentUser.id == message.senderId) {
                if (showDateHeader) {
                    return selfDateHeaderType;
                } else {
                    return selfMessageType;
                }
            } else {
                if (showDateHeader) {
                    return otherDateHeaderType;
                } else {
                    return otherMessageType;
                }
            }
        } else {
            return selfMessageType;
        }

    }


    /**
     * Both strings are parsed as yyyy-MM-dd HH:mm:ss in the device time zone, then compared by
     * year and day of year. If either fails to parse, the result is false, so the row gets a
     * header.
     */
    private boolean isSameDay(String dateString1, String dateString2) {
        boolean isSameDay = false;

        try {
            Date date1 = serverDateFormat.parse(dateString1);
            Date date2 = serverDateFormat.parse(dateString2);

            Calendar calendar1 = Calendar.getInstance();
            Calendar calendar2 = Calendar.getInstance();

            calendar1.setTime(date1);
            calendar2.setTime(date2);

            isSameDay = (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return isSameDay;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;

        // Any type other than the two self types, including an unknown one, uses the other layout.
        if (viewType == selfMessageType || viewType == selfDateHeaderType) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_self, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_other, parent, false);
        }


        // The view type is kept in the holder because bindView receives no type but needs it to
        // decide on the header and status styling.
        return new MessageViewHolder(itemView,viewType);
    }

    @Override
    public final void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        MessageViewHolder holder = (MessageViewHolder) viewHolder;

        if (cursor != null) {
            final ChatMessage message = CursorMapper.chatMessageFromCursor(cursor);
            holder.messageView.setText(message.message);

            // Replaced on every bind, so the copied text always belongs to the row currently
            // shown. The copy goes onto the clipboard as plain text with an empty label.
            holder.messageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    TextView tv = (TextView) v;
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", tv.getText().toString());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, context.getString(R.string.message_is_copied), Toast.LENGTH_LONG).show();
                    return true;
                }
            });

            // status 3: failed message, tapping it hands it to the callback
            if (message.status == 3) {
                holder.messageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        messageActions.onResult(message);
                    }
                });
            } else {
                // Cleared for other statuses because holders are reused; otherwise a recycled row
                // could still report a failed message it no longer shows.
                holder.messageView.setOnClickListener(null);
            }

            try {
                Date sentAt = serverDateFormat.parse(message.sentAt);
                holder.timestampView.setText(displayDateFormat.format(sentAt));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Only the two header types show the day header, rendered by DateUtils.getHijriDate
            // from the parsed sentAt; all other types hide it.
            if (holder.viewType == selfDateHeaderType || holder.viewType == otherDateHeaderType) {
                try {
                    Date sentAt = serverDateFormat.parse(message.sentAt);
                    String dateString = DateUtils.getHijriDate(context, sentAt, 1);
                    holder.dateHeaderView.setText(dateString);
                    holder.dateHeaderView.setVisibility(View.VISIBLE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                holder.dateHeaderView.setVisibility(View.GONE);
            }

            // style self messages by their status (1 pending, 2 sent, otherwise failed)

            if (holder.viewType == selfMessageType || holder.viewType == selfDateHeaderType) {
                if (message.status == 1) {
                    holder.messageView.setBackgroundResource(R.drawable.background_pending_self_message);
                } else if (message.status == 2) {
                    holder.messageView.setBackgroundResource(R.drawable.selector_self_message_background);
                } else {
                    holder.messageView.setBackgroundResource(R.drawable.selector_self_failed_message_background);
                }

                // update the timestamp
                if (message.status == 1) {
                    holder.timestampView.setVisibility(View.GONE);
                } else {
                    holder.timestampView.setVisibility(View.VISIBLE);
                }

                // update the error view.
                if(message.status == 3){
                    holder.errorView.setVisibility(View.VISIBLE);
                } else {
                    holder.errorView.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Both layouts are looked up by the same ids; errorView is only touched for self rows.
     */
    public final class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageView;
        TextView timestampView;
        TextView dateHeaderView;
        TextView errorView;


        int viewType;

        public MessageViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            messageView =  itemView.findViewById(R.id.message);
            timestampView =  itemView.findViewById(R.id.timestamp);
            dateHeaderView =  itemView.findViewById(R.id.start_of_day_date);
            errorView = itemView.findViewById(R.id.failed_error_message);
        }
    }
}
