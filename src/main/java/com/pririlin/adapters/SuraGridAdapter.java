/*
 * Fills a grid of buttons with either numbered surah names or ayah numbers and returns the tapped
 * cell's text as the activity result. Both constructors build exactly itemCount strings, then
 * arrangeGrid reorders them so that numbers run down each column of a row-by-row layout, padding
 * with blank strings. Blank cells are drawn as empty and ignore taps. Any other tap puts its text
 * in the WERD_ENTRIES extra and finishes the activity.
 */
package com.pririlin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pririlin.R;
import com.pririlin.util.ArabicUtils;
import com.pririlin.util.QuranText;

import java.util.ArrayList;
import java.util.List;

public final class SuraGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private List<String> items;

    private RecyclerView recyclerView;
    private Context context;
    private Activity activity;
    private int itemCount;
    private int columns;
    private int lastNumber;

    public class SuraViewHolder extends RecyclerView.ViewHolder {
	public View itemView;
	public Button suraButton;
	/**
	 * The button's own background, saved so a cell reused after being blank can get its normal
	 * look back.
	 */
	public Drawable background;

	public SuraViewHolder(View v) {
	    super(v);
	    itemView = v;
	    suraButton = (Button) v.findViewById(R.id.sura_name);
	    background = suraButton.getBackground();
	}
    }

    public SuraGridAdapter(Activity activity, RecyclerView recyclerView, int suraNumber, int itemCount, int columns) {
	this.activity = activity;
	this.context = activity.getApplicationContext();
	this.recyclerView = recyclerView;
	this.itemCount = itemCount;
	this.columns = columns;

	// Fill the Sura strings
	List<String> items = new ArrayList<>();
	for (int i = suraNumber; i < this.itemCount + suraNumber; i++) {
	    items.add(QuranText.getNumberedSuraName(context, i));
	}

	this.items = arrangeGrid(items);
    }

    /**
     * Constructor for ayah numbers
     */
    public SuraGridAdapter(Activity activity, RecyclerView recyclerView, int ayahNumber, int itemCount, int lastNumber, int columns) {
	this.activity = activity;
	this.context = activity.getApplicationContext();
	this.recyclerView = recyclerView;
	this.itemCount = itemCount;
	this.lastNumber = lastNumber;
	this.columns = columns;

	// Fill the number strings
	List<String> items = new ArrayList<>();
	for (int i = ayahNumber; i < this.itemCount + ayahNumber; i++) {
	    // Numbers past lastNumber become blanks, e.g. starting at 5 with 4 items and lastNumber 7
	    // gives 5, 6, 7 and a blank.
	    if (i <= this.lastNumber) {
		items.add(ArabicUtils.formatNumber(i));
	    }
	    else
		items.add("");
	}

	this.items = arrangeGrid(items);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rv, int position) {
	SuraGridAdapter.SuraViewHolder holder = (SuraGridAdapter.SuraViewHolder) rv;
	holder.suraButton.setText(items.get(position));
	// A recycled holder may have shown the other kind of cell, so both are set each time.
	if (items.get(position).isEmpty()) {
	    holder.suraButton.setBackgroundResource(R.drawable.empty_view);
	    holder.suraButton.setOnClickListener(null);
	}
	else {
	    holder.suraButton.setBackground(holder.background);
	    holder.suraButton.setOnClickListener(this);
	}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sura, null);
	int height = (int) context.getResources().getDimension(R.dimen.grid_button_item_height);
	v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	return new SuraViewHolder(v);
    }

    @Override
    public void onClick(View v) {
	// The position indexes the arranged list, so the returned text is exactly what the cell shows.
	int position = recyclerView.getChildAdapterPosition(v);
	String sura = items.get(position);
	Intent intent = new Intent();
	intent.putExtra("WERD_ENTRIES", sura);
	activity.setResult(Activity.RESULT_OK, intent);
	activity.finish();
    }

    @Override
    public int getItemCount() {
	// The arranged list holds rows * columns entries, blanks included, and all of them are shown.
	return items.size();
    }

    /**
     * Turns a column-major list into row-major order: with rows = ceil(itemCount / columns), cell
     * (i, j) takes entry j * rows + i. For 7 items in 3 columns, rows is 3 and the result is 0, 3,
     * 6, 1, 4, blank, 2, 5, blank, so each column reads downward.
     */
    private List<String> arrangeGrid(List<String> items) {

	// The float cast keeps the division from truncating, e.g. 7 / 3 gives 2.33, which rounds up to
	// 3.
	int rows = (int) Math.ceil((float) this.itemCount / this.columns);
	List<String> arrangedText = new ArrayList<>();

	for (int i = 0; i < rows; i++) {
	    for (int j = 0; j < this.columns; j++) {
		int index = (j * rows) + i;
		if (index < items.size())
		    arrangedText.add(items.get(index));
		else
		    arrangedText.add("");
	    }
	}
	return arrangedText;
    }
}
