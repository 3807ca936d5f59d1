/*
 * Binds cursor rows of lessons into list cards and opens the lesson pager on tap. Each bind maps
 * the current row to a lesson, then shows a one-line werd summary, the relative creation time and
 * a read or unread icon. For lessons whose memorize grade matches one fixed grade string, it also
 * shows a like count. The click listener captures the row's cursor index so the pager can open at
 * that index, and it passes along the user when one was given.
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
import com.pririlin.activities.LessonPagerActivity;
import com.pririlin.adapters.base.CursorRecyclerAdapter;
import com.pririlin.data.CursorMapper;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.User;
import com.pririlin.util.DateUtils;

import java.util.Date;

public final class LessonListAdapter extends CursorRecyclerAdapter {
    private final String tag = "LessonListAdapter";
    /**
     * Used to start the pager activity from a tapped card.
     */
    Activity activity;
    private Context context;
    /**
     * May be null; it is added to the pager intent only when set.
     */
    User user;

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        LessonViewHolder holder = (LessonViewHolder) viewHolder;

        // Set item views based on your views and data model
        if (cursor != null) {
            FullLesson lesson = CursorMapper.lessonFromCursor(cursor);

            // Summary comes from the first filled werd in the order memorize, recite, revise; if
            // none is filled the text is cleared.
            if (lesson.memorizeWerd.hasFromSurah()) {
                holder.suraName.setText(lesson.memorizeWerd.buildDescription(context));
            } else if (lesson.reciteWerd.hasFromSurah()) {
                holder.suraName.setText(lesson.reciteWerd.buildDescription(context));
            } else if (lesson.reviseWerd.hasFromSurah()) {
                holder.suraName.setText(lesson.reviseWerd.buildDescription(context));
            } else {
                holder.suraName.setText("");
            }
            //Date Handling
            Date createdDate = lesson.getCreatedDate();
            // A lesson with no creation date shows a blank date instead of a relative time.
            holder.date.setText(createdDate == null ? "" : DateUtils.getRelativeTime(context, createdDate));
            // Lessons not yet viewed get the unread icon; both branches set the image so recycled
            // cards are reset.
            if (lesson.isViewed()) {
                holder.lessonIcon.setImageResource(R.drawable.ic_lesson);
            } else {
                holder.lessonIcon.setImageResource(R.drawable.ic_lesson_unread);
            }

            // The like row shows only for lessons whose memorize grade equals this fixed string,
            // compared ignoring case; other lessons hide both views.
            if (lesson.memorizeWerd.grade.equalsIgnoreCase("\u0645\u0645\u062a\u0627\u0632")) {
                holder.likesCount.setVisibility(View.VISIBLE);
                holder.likeIcon.setVisibility(View.VISIBLE);
                // With no likes the count is blanked and the plain icon shown, e.g. 0 likes shows
                // no number, while 3 likes shows "3" beside the pressed icon.
                if (lesson.getLikeCount() == 0) {
                    holder.likesCount.setText("");
                    holder.likeIcon.setImageResource(R.drawable.ic_pray_normal_lesson);
                } else {
                    holder.likesCount.setText("" + lesson.getLikeCount());
                    holder.likeIcon.setImageResource(R.drawable.ic_pray_pressed_lesson);
                }
            } else {
                holder.likesCount.setVisibility(View.GONE);
                holder.likeIcon.setVisibility(View.GONE);
            }

            // A new listener per bind pins the lesson and the cursor row index, read now because
            // the cursor will move on to other rows.
            LessonClickListener clickListener = new LessonClickListener(lesson, cursor.getPosition());
            holder.itemView.setOnClickListener(clickListener);
        }
    }

    /**
     * Opens the lesson pager positioned at the row index captured at bind time.
     */
    final class LessonClickListener implements View.OnClickListener {
        FullLesson lesson;
        int position;

        LessonClickListener(FullLesson lesson, int position) {
            this.lesson = lesson;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Intent lessonIntent = new Intent(activity.getApplicationContext(), LessonPagerActivity.class);
            lessonIntent.putExtra("PAGER_INITIAL_POSITION", position);
            if (LessonListAdapter.this.user != null) {
                lessonIntent.putExtra("USER", LessonListAdapter.this.user);
            }
            activity.startActivity(lessonIntent);
        }
    }

    public LessonListAdapter(Activity activity, User user) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.user = user;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lesson, null);
        // Cards have a fixed height from the dimension resource; inflating without a parent drops
        // the layout's own size, so it is set here.
        int height = (int) context.getResources().getDimension(R.dimen.recycler_view_item_height);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        return new LessonViewHolder(v);
    }

    /**
     * Caches the five views each card binds.
     */
    final class LessonViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView suraName;
        public TextView likesCount;
        public TextView date;
        public ImageView likeIcon;
        public ImageView lessonIcon;

        public LessonViewHolder(View v) {
            super(v);
            itemView = v;
            suraName = v.findViewById(R.id.item_sura);
            likesCount = v.findViewById(R.id.text_number_likes_lesson);
            date = v.findViewById(R.id.item_date);
            lessonIcon = v.findViewById(R.id.lessonIconImageView);
            likeIcon = v.findViewById(R.id.image_like_lesson);
        }
    }
}
