/*
 * Shows, for each surah, how many of its ayahs are in a werd list, as a count, a bar and a
 * percentage, or as a check mark once every ayah is covered. Each row reads the surah's name and
 * total ayah count from QuranText and takes the covered count from the size of the entry's ayah
 * list. It also gives the fast scroller a section label, the surah number, for any position, and
 * forwards row taps to the caller's listener.
 */
package com.pririlin.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.data.model.SuraAyahs;
import com.pririlin.util.QuranText;
import com.pririlin.widgets.RecyclerViewFastScroller;

import java.util.List;

public final class WerdProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerViewFastScroller.SectionTitleProvider {
    public class WerdProgressViewHolder extends RecyclerView.ViewHolder {
	public View itemView;
	public TextView suraName;
	public TextView fromCount;
	public TextView fromLabel;
	public TextView percentage;
	public ImageView checkMark;
	public ProgressBar progressBar;

	public WerdProgressViewHolder(View v) {
	    super(v);
	    itemView = v;
	    suraName = (TextView) v.findViewById(R.id.item_sura_name);
	    fromCount = (TextView) v.findViewById(R.id.item_progress_from);
	    fromLabel = (TextView) v.findViewById(R.id.item_progress_to);
	    percentage = (TextView) v.findViewById(R.id.item_progress_percentage);
	    progressBar = (ProgressBar) v.findViewById(R.id.item_progress_bar);
	    checkMark = (ImageView) v.findViewById(R.id.item_check_mark);
	}
    }

    /**
     * Each entry is one surah; the size of its ayah list counts as the covered ayahs.
     */
    public List<SuraAyahs> werds;
    private Activity activity;
    private Context context;
    View.OnClickListener clickListener;

    public WerdProgressAdapter(Activity activity, List<SuraAyahs> werds, View.OnClickListener clickListener) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.werds = werds;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return werds.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rv, int position) {

        WerdProgressViewHolder holder = (WerdProgressViewHolder) rv;
        SuraAyahs werd = werds.get(position);

        String surahName = QuranText.getSuraName(context, werd.suraNumber);
        int ayahCount = QuranText.getAyahCount(werd.suraNumber);
        int memCount = werd.ayahList.size();
        // Rounded down, e.g. 5 of 7 ayahs gives 71.4, shown as 71%.
        int percent = (int) ((double) memCount * 100 / ayahCount);

        holder.suraName.setText(surahName);
        holder.fromCount.setText(Integer.toString(memCount));
        // The leading space separates this label from the count in the view before it.
        holder.fromLabel.setText(" " + context.getString(R.string.from_word) + " " + ayahCount);

        // A complete surah hides the bar and percentage; each branch sets every view it touches so
        // recycled rows don't keep the other state.
        if (memCount == ayahCount) {
            holder.fromCount.setTextColor(ContextCompat.getColor(context, R.color.pririlin_progress));
            holder.checkMark.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
            holder.percentage.setVisibility(View.GONE);
        } else {
            holder.fromCount.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.checkMark.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.percentage.setVisibility(View.VISIBLE);
            // The maximum is the surah's ayah count, so the bar needs no scaling by percent.
            holder.progressBar.setMax(ayahCount);
            holder.progressBar.setProgress(memCount);
            holder.percentage.setText(percent + "%");
        }

        // A new wrapper is made on each bind; it passes the row view to the caller's listener,
        // which receives only the view, not a position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClick(view);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflating without a parent ignores the layout's own size, so a fixed height from
        // resources is applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pririlin, null);
        int height = (int) context.getResources().getDimension(R.dimen.recycler_view_item_height);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        return new WerdProgressViewHolder(v);
    }

    @Override
    public String getSectionName(int position) {
        SuraAyahs item = werds.get(position);

        String section = "";

        if (item != null)
            section = Integer.toString(werds.get(position).suraNumber);
        return section;
    }
}
