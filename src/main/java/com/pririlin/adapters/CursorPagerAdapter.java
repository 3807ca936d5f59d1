/*
 * Pages through lessons held in a database cursor, one page per row: each page reads the row at
 * its own position into a lesson and wraps it in a lesson view fragment.
 */
package com.pririlin.adapters;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pririlin.data.CursorMapper;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.fragments.LessonViewFragment;

public final class CursorPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    private MyProfile tutor;
    private Cursor cursor;

    public CursorPagerAdapter(FragmentManager fm, MyProfile tutor, Cursor cursor) {
	super(fm);
	this.tutor = tutor;
	this.cursor = cursor;
    }

    @Override
    public Fragment getItem(int position) {
	Fragment fragment = null;
	// Moves the cursor passed in by the caller; if the row does not exist the page gets a null
	// fragment.
	if (cursor.moveToPosition(position)) {
	    FullLesson lesson = CursorMapper.lessonFromCursor(cursor);
	    fragment = LessonViewFragment.newInstance(lesson);
	}
	return fragment;
    }

    @Override
    public int getCount() {
	if (cursor != null) {
	    return cursor.getCount();
	}
	else
	    return 0;
    }
}
