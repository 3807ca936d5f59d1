/*
 * Specializes GridViewBase for choosing a sura. populateGrid hands the pager a WerdPagerAdapter
 * sized to the parent height, and the search item starts SuraListView for a result. An OK result
 * from the list is passed on as this activity's own result before it finishes, so the caller
 * receives the list's intent just as it would a grid pick.
 */
package com.pririlin.activities.tutor.CreateLesson;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.pririlin.R;
import com.pririlin.adapters.WerdPagerAdapter;

/**
 * Grid of suras from the "STARTING_NUMBER" extra up to the last sura. The search item opens the
 * searchable sura list, whose pick is handed back as this grid's result.
 */
public class SuraGridView extends GridViewBase {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sura_grid, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            Intent intent = new Intent(getApplicationContext(), SuraListView.class);
            // Limits the list to suras from the starting number on, using 1 when the extra is
            // missing.
            intent.putExtra("minSuraNumber", getIntent().getIntExtra("STARTING_NUMBER", 1));
            startActivityForResult(intent, 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so any OK result from a started activity ends this
        // screen; a cancelled search leaves the grid open.
        super.onActivityResult(requestCode, resultCode, data);
        // The list returns "WERD_ENTRIES" in the same form as a tap on the grid.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public final void populateGrid(int parentHeight) {
        gridAdapter = new WerdPagerAdapter(this, getSupportFragmentManager(),
                                           parentHeight, 1, 114, 3);
        pager.setAdapter(gridAdapter);
    }

}
