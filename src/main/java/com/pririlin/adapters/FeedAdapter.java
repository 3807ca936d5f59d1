/*
 * Binds a list of lesson records to feed cards, each showing the student's initial on a coloured
 * circle, location, a relative timestamp, a verse-count message and a like toggle.
 * onBindViewHolder first reports the bound position to OnFeedPositionListener, then reads one
 * LessonInfo and formats its numbers with an Arabic-locale NumberFormat. A tap on the like icon
 * flips the item's liked flag and count in place, notifies OnLikeChangedListener with the lesson
 * id and werd type, and redraws the like row. The list is held by reference, so the caller's edits
 * show only after a notify call.
 */
package com.pririlin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.content_provider.PririlinProviderDao;
import com.pririlin.data.model.LessonInfo;
import com.pririlin.data.model.MyProfile;
import com.pririlin.util.DateUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Avatar backgrounds cycle through these five colours by adapter position; for example,
     * position 7 uses colors[7 % 5], which is colors[2].
     */
    private static final String[] colors = {"#ff9a17", "#e3dc46", "#00DD00", "#00FFFF", "#DDFFDD"};
    private static final int colorCount = colors.length;
    private List<LessonInfo> items;
    private Context context;
    private MyProfile prefs;
    private OnLikeChangedListener likeListener;
    private OnFeedPositionListener positionListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_new_feed, parent, false);

        return new FeedViewHolder(itemView);
    }

    public interface OnLikeChangedListener {
        void onLikeChanged(boolean isLiked, int lessonId, int werdType);
    }

    public interface OnFeedPositionListener {
        void onPositionBound(int pos);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final FeedViewHolder holder = (FeedViewHolder) viewHolder;
        final NumberFormat numberFormat;
        // Called on every bind before any field is read, so the listener sees each position as it
        // is drawn, including rows rebound while scrolling.
        positionListener.onPositionBound(position);

        final LessonInfo info = items.get(position);
        // createdAt must match this pattern exactly, and Locale.US keeps parsing independent of
        // the device locale. On ParseException the stack trace is printed and the time text is
        // left as it was.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date date;
        try {
            date = dateFormat.parse(info.createdAt);
            String relativeTime = DateUtils.getRelativeTime(context, date);
            holder.timeText.setText(relativeTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Any gender value other than "M" selects the female wording.
        if (info.gender.equals("M")) {
            holder.hifzText.setText(context.getResources().getString(R.string.user_hifz_sora_feeds_male));
        }else {
            holder.hifzText.setText(context.getResources().getString(R.string.user_hifz_sora_feeds_female));
        }

        String studentCountry = info.studentCountry;
        String country = "";
        // A two-part value such as "x;y" shows the part after the semicolon. A value with no
        // semicolon, or with three or more parts, shows the first part. Null or empty leaves the
        // country blank.
        if (null != studentCountry && !studentCountry.isEmpty()) {
            String[] split = studentCountry.split(";");
            int length = split.length;
            if (length == 2) {
                country = split[1];
            }
            else {
                country = split[0];
            }
        }

        String studentCity = info.studentCity;
        String city = "";
        // Uses the same split rule as the country above.
        if (null != studentCity && !studentCity.isEmpty()) {
            String[] split = studentCity.split(";");
            int length = split.length;
            if (length == 2) {
                city = split[1];
            }
            else {
                city = split[0];
            }
        }

        // The location line and its icon appear only when both country and city are non-empty.
        // Otherwise the text is cleared and the icon is removed from layout.
        if (!country.equals("") && !city.equals(""))
        {
            holder.countryText.setText(country + ", " + city);
            holder.locationIcon.setVisibility(View.VISIBLE);
        }
        else {

            holder.countryText.setText("");
            holder.locationIcon.setVisibility(View.GONE);
        }

        holder.nameText.setText(info.getStudentFirstName());

        GradientDrawable avatar = (GradientDrawable) holder.avatarText.getBackground();
        // Recolours the avatar circle by position; the cast requires the avatar background to be a
        // GradientDrawable.
        avatar.setColor(Color.parseColor(colors[position % colorCount]));

        String char_name = "";
        // An empty first name leaves the avatar letter blank.
        if (info.getStudentFirstName().length() > 0)
            char_name += info.getStudentFirstName().charAt(0);

        holder.avatarText.setText(char_name);

        String message = "";
        // The word depends on the count: 2 gives new_ayaten, 3 to 10 gives new_ayates, and 1 or
        // less or more than 10 gives new_aya. For example, versesCount 7 picks new_ayates.
        if (info.versesCount > 1) {
            if (info.versesCount <= 2) {
                message = context.getResources().getString(R.string.new_ayaten);
            } else if (info.versesCount <= 10) {
                message = context.getResources().getString(R.string.new_ayates);
            } else {
                message = context.getResources().getString(R.string.new_aya);
            }
        } else {
            message = context.getResources().getString(R.string.new_aya);
        }

        numberFormat = NumberFormat.getInstance(new Locale("ar"));
        // The count is formatted for the Arabic locale and the one character named in replace is
        // removed from the result. Like counts below are formatted the same way.
        String msgCount = numberFormat.format(info.versesCount).replace("٬", "");

        holder.messageText.setText(msgCount + " " + message + " " + context.getResources().getString(R.string.new_ayates_from_sora) + " " + info.surah);

        // Ends in a space because the label is appended after the count, which is itself followed
        // by a space.
        final String like = context.getResources().getString(R.string.title_like_feed) + " ";

        // Sets the icon, colour and count from the item's current state before the listener is
        // attached, so a recycled holder shows this item's like state.
        updateLikeState(info, holder, like);
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // liked is treated as 0 or non-zero. The model item itself is changed, so a later
                // rebind draws the new state, and the listener is told before the view changes.
                if (info.liked == 0) {
                    info.liked = 1;
                    likeListener.onLikeChanged(true, info.lessonId, info.werdType);
                    holder.likeIcon.setImageResource(R.drawable.ic_pray_pressed);
                    info.likeCount += 1;
                    // Liking updates the row directly; for example, likeCount 4 becomes 5 and is
                    // shown in red text next to the pressed icon.
                    holder.likeCountText.setText(numberFormat.format(info.likeCount).replace("٬", "") + " " + like);
                    holder.likeCountText.setTextColor(Color.parseColor("#cc3846"));
                } else {
                    info.liked = 0;
                    likeListener.onLikeChanged(false, info.lessonId, info.werdType);
                    holder.likeIcon.setImageResource(R.drawable.ic_pray_normal);
                    info.likeCount -= 1;
                    // Unliking decrements the count and redraws through updateLikeState, which
                    // restores the grey text colour.
                    updateLikeState(info, holder, like);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Draws the like row from info.liked: 0 gives grey text and the normal icon, and any other
     * value gives red text and the pressed icon. Both cases show the Arabic-formatted count
     * followed by the label.
     */
    private static void updateLikeState(LessonInfo info, FeedViewHolder holder, String like) {
        final NumberFormat numberFormat = NumberFormat.getInstance(new Locale("ar"));
        if (info.liked == 0) {
            holder.likeCountText.setTextColor(Color.parseColor("#8a8a8a"));
            holder.likeIcon.setImageResource(R.drawable.ic_pray_normal);
            holder.likeCountText.setText(numberFormat.format(info.likeCount).replace("٬", "") + " " + like);
        } else {
            holder.likeCountText.setTextColor(Color.parseColor("#cc3846"));
            holder.likeCountText.setText(numberFormat.format(info.likeCount).replace("٬", "") + " " + like);
            holder.likeIcon.setImageResource(R.drawable.ic_pray_pressed);
        }
    }

    public FeedAdapter(Context context, List<LessonInfo> items, OnLikeChangedListener likeListener, OnFeedPositionListener positionListener) {
        this.context = context;
        // The profile is read from the provider once, here.
        this.prefs = PririlinProviderDao.getProfile(context);
        this.items = items;
        this.likeListener = likeListener;
        this.positionListener = positionListener;
    }

    /**
     * Looks up every child view once, when the holder is created, so binding only sets values.
     */
    final class FeedViewHolder extends RecyclerView.ViewHolder {

        public TextView avatarText;
        public TextView nameText;
        public TextView countryText;
        public TextView messageText;
        public TextView timeText;
        public TextView likeCountText;
        public TextView hifzText;
        public ImageView likeIcon;
        public ImageView locationIcon;
        public View itemView;

        public FeedViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            this.nameText = (TextView) itemView.findViewById(R.id.text_firstName);
            this.avatarText = (TextView) itemView.findViewById(R.id.text_first_name_color);
            this.countryText = (TextView) itemView.findViewById(R.id.text_user_country);
            this.messageText = (TextView) itemView.findViewById(R.id.text_message_lesson);
            this.timeText = (TextView) itemView.findViewById(R.id.text_time_feed);
            this.likeCountText = (TextView) itemView.findViewById(R.id.text_title_like_feed);
            this.hifzText = (TextView) itemView.findViewById(R.id.text_hifz_sora_feeds);
            this.likeIcon = (ImageView) itemView.findViewById(R.id.image_like_feed);
            this.locationIcon = (ImageView) itemView.findViewById(R.id.image_location);
        }
    }
}
