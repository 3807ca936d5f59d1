/*
 * Shows one lesson passed in through the fragment arguments: a like count and icon shown only for
 * one grade value, the lesson's creation date and time, and a non-scrolling list of its werd
 * entries. newInstance stores the lesson under the "full_lesson" key, and onCreateView reads it
 * back from the arguments before building any view, so the fragment expects to be created through
 * newInstance.
 */
package com.pririlin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;
import com.pririlin.R;
import com.pririlin.adapters.WerdListAdapter;
import com.pririlin.data.model.FullLesson;
import com.pririlin.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LessonViewFragment extends Fragment {

    private FullLesson lesson;

    /**
     * Packs the lesson into the argument bundle so it is restored along with the fragment;
     * putSerializable requires FullLesson to be Serializable.
     */
    public static LessonViewFragment newInstance(FullLesson lesson) {
        final LessonViewFragment fragment = new LessonViewFragment();

        final Bundle args = new Bundle();
        args.putSerializable("full_lesson", lesson);
        fragment.setArguments(args);

        return fragment;
    }

    public LessonViewFragment() {
    }

    /**
     * Reads the lesson straight from the arguments on every call rather than from the field, so it
     * works before onCreateView has run; returns null when no arguments were set.
     */
    public FullLesson getLesson() {
        if (getArguments() != null) {
            return (FullLesson) getArguments().getSerializable("full_lesson");
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View lessonViewLayout = inflater.inflate(R.layout.fragment_view_lesson, container, false);

        if (getArguments() != null) {
            // The field is only filled here, and the code below dereferences it, so a lesson in
            // the arguments is a precondition of onCreateView.
            lesson = (FullLesson) getArguments().getSerializable("full_lesson");
        }
        //show hide like/ pray count and image
        TextView numbersLike = (TextView) lessonViewLayout.findViewById(R.id.text_number_likes_lesson);
        ImageView likeImage = (ImageView) lessonViewLayout.findViewById(R.id.image_like_lesson);

        // The count and icon appear only when the memorized werd's grade equals this fixed string,
        // compared ignoring case; any other grade hides both with GONE so they take no layout
        // space.
        if (lesson.memorizeWerd.grade.equalsIgnoreCase("\u0645\u0645\u062a\u0627\u0632")) {
            numbersLike.setVisibility(View.VISIBLE);
            likeImage.setVisibility(View.VISIBLE);

            // A zero count leaves the number blank and uses the normal icon; any other count, say
            // 3, shows "3" beside the pressed icon.
            if (lesson.getLikeCount() == 0) {
                numbersLike.setText("");
                likeImage.setImageResource(R.drawable.ic_pray_normal_lesson);
            } else {
                numbersLike.setText("" + lesson.getLikeCount());
                likeImage.setImageResource(R.drawable.ic_pray_pressed_lesson);
            }

        } else {
            numbersLike.setVisibility(View.GONE);
            likeImage.setVisibility(View.GONE);
        }

        //set lesson full date
        TextView timeText = (TextView) lessonViewLayout.findViewById(R.id.lesson_date_text_view);
        Context context = getContext();
        Date createdDate = lesson.getCreatedDate();
        final String lessonTime;
        // A lesson without a creation date gets an empty date field and skips all formatting.
        if (createdDate == null) {
            lessonTime = "";
        } else {
            String dateText = DateUtils.getHijriDate(context, createdDate, 2);
            // time of day in Arabic, using the Umm al-Qura calendar
            UmmalquraCalendar calendar = new UmmalquraCalendar();
            calendar.setTime(createdDate);
            SimpleDateFormat timeFormat = new SimpleDateFormat("", new Locale("ar"));
            // Giving the formatter this calendar makes it read date fields in that calendar; the
            // pattern applied next yields a 12-hour time with an AM/PM marker in the Arabic
            // locale.
            timeFormat.setCalendar(calendar);
            timeFormat.applyPattern("hh:mm aa");
            // The Hijri date and the time share one text view on two lines.
            lessonTime = dateText + "\n" + timeFormat.format(calendar.getTime());
        }
        timeText.setText(lessonTime);


        RecyclerView mRecyclerView = (RecyclerView) lessonViewLayout.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        // This layout manager refuses vertical scrolling, so the werd list never scrolls by
        // itself.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter receives the whole lesson and the recycler view it is attached to.
        WerdListAdapter adapter = new WerdListAdapter(getActivity(), lesson, mRecyclerView);

        mRecyclerView.setAdapter(adapter);

        return lessonViewLayout;
    }


}
