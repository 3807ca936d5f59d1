/*
 * Shows five fixed cards for one lesson being written, each tied to one werd field of the lesson
 * in the order recite, memorize, revise, next memorize and next revise. A card whose werd has a
 * starting surah shows its summary, grade, remarks and a check mark. Otherwise it shows an add
 * icon. Tapping a card looks up the same werd by row and opens the werd input screen for a result,
 * so the returned werd can be matched to its slot by request code.
 */
package com.pririlin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.activities.tutor.CreateLesson.InputWerdActivity;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.Werd;

public final class CreateLessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    public static final class CreateLessonViewHolder extends RecyclerView.ViewHolder {
	CardView cardView;
	TextView nextLessonTitle;
	TextView werdTitle;
	TextView werdSummary;
	TextView werdGrade;
	TextView werdRemarks;
	ImageView checkMark;
	ImageView addIcon;
	View itemView;

	CreateLessonViewHolder(View v) {
	    super(v);
	    itemView = v;
	    cardView = v.findViewById(R.id.cv);
	    nextLessonTitle = v.findViewById(R.id.next_lesson_title);
	    werdTitle = v.findViewById(R.id.werd_title);
	    werdSummary = v.findViewById(R.id.werd_summary);
	    werdGrade = v.findViewById(R.id.werd_grade);
	    werdRemarks = v.findViewById(R.id.werd_remarks);
	    checkMark = v.findViewById(R.id.werd_check_mark);
	    addIcon = v.findViewById(R.id.add_werd_icon);
	}
    }

    /**
     * The lesson whose five werd fields feed the rows; onClick reads the same fields, so a change
     * shows once the row is bound again.
     */
    protected FullLesson lesson;
    /**
     * Kept so the input screen is started for a result that comes back to this activity; strings
     * are read through the separate application context.
     */
    protected Activity activity;
    protected Context context;
    protected RecyclerView recyclerView;

    public CreateLessonAdapter(Activity activity, FullLesson lesson, RecyclerView recyclerView) {
	this.activity = activity;
	this.context = activity.getApplicationContext();
	this.lesson = lesson;
	this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
	return 5;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {

	CreateLessonViewHolder holder = (CreateLessonViewHolder) rvHolder;
	// Reset first because a recycled holder may come from row four, the only row that shows the
	// next-lesson heading.
	holder.nextLessonTitle.setVisibility(View.GONE);
	Werd werd = null;

	// Werd type is based on supplied position
	switch (position + 1) {
	    case 1:
		holder.werdTitle.setText(context.getString(R.string.recite_title));
		werd = lesson.reciteWerd;
		break;

	    case 2:
		holder.werdTitle.setText(context.getString(R.string.memorize_title));
		werd = lesson.memorizeWerd;
		break;

	    case 3:
		holder.werdTitle.setText(context.getString(R.string.revise_title));
		werd = lesson.reviseWerd;
		break;

	    case 4:
		holder.nextLessonTitle.setVisibility(View.VISIBLE);
		holder.werdTitle.setText(context.getString(R.string.next_memorize_title));
		werd = lesson.nextMemorizeWerd;
		break;

	    case 5:
		holder.werdTitle.setText(context.getString(R.string.next_revise_title));
		werd = lesson.nextReviseWerd;
		break;
	}

	// A row whose field is null keeps whatever the recycled holder showed and gets no click
	// listener.
	if (werd != null) {
	    if (werd.hasFromSurah()) {
		holder.werdSummary.setText(werd.buildDescription(context));
		holder.werdSummary.setVisibility(View.VISIBLE);
		holder.werdGrade.setText(werd.grade);
		holder.werdGrade.setVisibility(View.VISIBLE);
		// Remarks are shown only when non-empty; a blank remark hides the field.
		if (!werd.remarks.isEmpty()) {
		    holder.werdRemarks.setText(werd.remarks);
		    holder.werdRemarks.setVisibility(View.VISIBLE);
		} else
		    holder.werdRemarks.setVisibility(View.GONE);
		holder.addIcon.setVisibility(View.GONE);
		holder.checkMark.setVisibility(View.VISIBLE);
	    }
	    else {
		// Texts are cleared and hidden, and the add icon replaces the check mark, so a filled card
		// reused for an empty slot shows nothing of its old werd.
		holder.werdSummary.setText("");
		holder.werdSummary.setVisibility(View.GONE);
		holder.werdGrade.setText("");
		holder.werdGrade.setVisibility(View.GONE);
		holder.werdRemarks.setText("");
		holder.werdRemarks.setVisibility(View.GONE);
		holder.addIcon.setVisibility(View.VISIBLE);
		holder.checkMark.setVisibility(View.GONE);
	    }
	    // One listener, the adapter itself, serves all rows; onClick works out which row was
	    // tapped.
	    holder.itemView.setOnClickListener(this);
	}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
	// Inflating without a parent drops the layout's own root size, so full width and wrapped
	// height are set by hand.
	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_create_lesson, null);
	v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	return new CreateLessonViewHolder(v);
    }

    @Override
    public void onClick(View v) {

	// Shifted by one so it matches the 1-based cases below, which also serve as the request code.
	// The five rows never move, so the shown position holds even while a change awaits layout.
	int position = recyclerView.getChildLayoutPosition(v) + 1;
	Werd werd = null;
	boolean isNextLesson = false;
	switch (position) {
	    case 1:
		werd = lesson.reciteWerd;
		break;

	    case 2:
		werd = lesson.memorizeWerd;
		break;

	    case 3:
		werd = lesson.reviseWerd;
		break;

	    case 4:
		werd = lesson.nextMemorizeWerd;
		isNextLesson = true;
		break;

	    case 5:
		werd = lesson.nextReviseWerd;
		isNextLesson = true;
		break;
	}

	// Start the Input Werd Activity when a werd is selected, supply the
	// werd to the activity if it has already been filled in
	Intent intent = new Intent(context, InputWerdActivity.class);
	// The title is read back from the tapped card, so it matches the string chosen for that row in
	// onBindViewHolder.
	intent.putExtra("LESSON_TITLE", ((TextView) v.findViewById(R.id.werd_title)).getText().toString());
	// True only for rows four and five, the slots for the next lesson.
	intent.putExtra("IS_NEXT_LESSON", isNextLesson);
	if (werd.hasFromSurah()) {
	    intent.putExtra("WERD", werd);
	}
	// The request code is the 1-based row, e.g. tapping the third card sends 3, which stands for
	// the revise werd.
	activity.startActivityForResult(intent, position);
    }

}
