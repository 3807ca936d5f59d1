/*
 * Shows the five parts of a FullLesson as cards in a fixed order: recite, memorize, revise, next
 * memorize and next revise werds. Each bind picks the werd for its row and hides the card when
 * that werd has no from-surah; otherwise it fills summary, grade and remarks. Long remarks
 * collapse to one line after layout, and a tap on the row toggles them. A next badge marks row 4
 * or row 5, depending on which upcoming werd has a from-surah.
 */
package com.pririlin.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.Werd;

public final class WerdListAdapter extends
    RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    protected FullLesson lessonPlan;
    protected Context context;
    protected Activity activity;

    protected RecyclerView recyclerView;

    /**
     * Constructor
     * @param activity Used to get the application context.
     * @param lessonPlan The lesson whose werds are displayed.
     * @param recyclerView The RecyclerView showing this adapter.
     */
    public WerdListAdapter(Activity activity,
                           FullLesson lessonPlan,
                           RecyclerView recyclerView) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.lessonPlan = lessonPlan;
        this.recyclerView = recyclerView;
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the layout params from the XML root are dropped and are
        // set here to full width and wrap-content height instead.
        View itemView =
            LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_view_lesson, null);
        itemView.setLayoutParams(
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new WerdViewHolder(itemView);
    }

    @Override public int getItemCount() {
        // Fixed at five rows, one for each werd slot of the lesson, so the default branch below is
        // never reached.
        return 5;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        final WerdViewHolder holder = (WerdViewHolder) viewHolder;

        final Werd werd;
        // Reset first because holders are reused and only rows 4 and 5 can turn the badge on.
        holder.nextBadgeText.setVisibility(View.GONE);

        // Shifted by one so that the rows are numbered 1 to 5.
        switch (pos + 1) {
            case 1: {
                holder.titleText.setText(context.getString(R.string.recite_title));
                werd = lessonPlan.reciteWerd;
                break;
            }

            case 2: {
                holder.titleText.setText(context.getString(R.string.memorize_title));
                werd = lessonPlan.memorizeWerd;
                break;
            }

            case 3: {
                holder.titleText.setText(context.getString(R.string.revise_title));
                werd = lessonPlan.reviseWerd;
                break;
            }

            case 4: {
                holder.titleText.setText(context.getString(R.string.next_memorize_title));
                werd = lessonPlan.nextMemorizeWerd;
                // The next-memorize row gets the badge whenever that werd has a from-surah.
                if (werd.hasFromSurah()) {
                    holder.nextBadgeText.setVisibility(View.VISIBLE);
                }
                break;
            }

            case 5: {
                holder.titleText.setText(context.getString(R.string.next_revise_title));
                werd = lessonPlan.nextReviseWerd;
                // The next-revise row gets the badge only when the next-memorize werd has no
                // from-surah, so at most one of rows 4 and 5 shows it.
                if (werd.hasFromSurah() && !lessonPlan.nextMemorizeWerd.hasFromSurah()) {
                    holder.nextBadgeText.setVisibility(View.VISIBLE);
                }
                break;
            }

            default: werd = null;
        }

        if (null != werd) {
            if (werd.hasFromSurah()) {
                // A reused holder may have hidden its card or collapsed its remarks for another
                // werd.
                holder.cardView.setVisibility(View.VISIBLE);
                holder.remarksText.setSingleLine(false);
                holder.expandIcon.setVisibility(View.GONE);
                holder.summaryText.setText(werd.buildDescription(context));
                holder.gradeText.setText(werd.grade);
                holder.remarksText.setText(werd.remarks);
                // Collapse long remarks to one line and let a tap toggle them
                holder.remarksText.post(new Runnable() {
                    @Override public void run() {
                        if (holder.remarksText.getLineCount() > 1) {
                            holder.remarksText.setSingleLine(true);
                            holder.expandIcon.setImageResource(R.drawable.ic_expand_more);
                            holder.expandIcon.setVisibility(View.VISIBLE);

                            holder.itemView.setOnClickListener(new View.OnClickListener() {

                                @Override public void onClick(View view) {
                                    // One line means the remarks are collapsed, so the tap expands
                                    // them and shows the collapse icon; otherwise the tap
                                    // collapses them again.
                                    if (holder.remarksText.getLineCount() == 1) {
                                        holder.remarksText.setSingleLine(false);
                                        holder.expandIcon.setImageResource(R.drawable.ic_expand_less);
                                    } else {
                                        holder.remarksText.setSingleLine(true);
                                        holder.expandIcon.setImageResource(R.drawable.ic_expand_more);
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                // A werd without a from-surah hides the whole card, though the row still keeps its
                // position in the list.
                holder.cardView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the card and its child views, each looked up once when the holder is created.
     */
    public static final class WerdViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nextBadgeText;
        TextView titleText;
        TextView summaryText;
        TextView gradeText;
        TextView remarksText;
        ImageView expandIcon;
        View itemView;

        WerdViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.cardView = (CardView) itemView.findViewById(R.id.cv);
            this.nextBadgeText = (TextView) itemView.findViewById(R.id.next_lesson_title);
            this.titleText = (TextView) itemView.findViewById(R.id.werd_title);
            this.summaryText = (TextView) itemView.findViewById(R.id.werd_summary);
            this.gradeText = (TextView) itemView.findViewById(R.id.werd_grade);
            this.remarksText = (TextView) itemView.findViewById(R.id.werd_remarks);
            this.expandIcon = (ImageView) itemView.findViewById(R.id.lesson_expand_icon);
        }
    }
}
