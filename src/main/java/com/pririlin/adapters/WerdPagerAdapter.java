/*
 * Splits a number range into pages of grid fragments sized to fit the screen height, with the
 * first page position showing the highest numbers.
 */
package com.pririlin.adapters;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pririlin.R;
import com.pririlin.fragments.tutor.GridFragment;

public final class WerdPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    public int pageCount;
    int startingNumber;
    int columns;
    int mode;
    int lastNumber;
    int rowsPerScreen;
    int totalItems;
    int itemsPerPage;

    public WerdPagerAdapter(Activity activity, FragmentManager fm, int displayHeight, int mode, int lastNumber, int columns) {
	super(fm);
	startingNumber = activity.getIntent().getIntExtra("STARTING_NUMBER", 1);
	this.columns = columns;
	this.mode = mode;
	this.lastNumber = lastNumber;
	// Whole rows that fit: display height divided by the button height, both truncated to int.
	rowsPerScreen = (int) ((float) displayHeight / (int) activity.getResources().getDimension(R.dimen.grid_button_item_height));
	totalItems = lastNumber - startingNumber + 1;
	itemsPerPage = rowsPerScreen * columns;
	pageCount = (int) Math.ceil((float) totalItems / itemsPerPage);
    }

    @Override
    public Fragment getItem(int position) {
	// Pages run backwards, e.g. numbers 1 to 114 with 30 per page give 4 pages, and position 0
	// starts at 91 while position 3 starts at 1.
	int pageStartNumber = (pageCount - position - 1) * itemsPerPage + startingNumber;
	if (mode == 1) {
	    return GridFragment.newInstance(mode, pageStartNumber, itemsPerPage, lastNumber, columns);
	}
	else
	    return GridFragment.newInstance(mode, pageStartNumber, itemsPerPage, lastNumber, columns);
    }

    @Override
    public int getCount() {
	return pageCount;
    }
}
