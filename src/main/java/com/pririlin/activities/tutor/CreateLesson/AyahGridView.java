/*
 * Shows a paged grid of ayahs for the count passed in the intent, reusing the pager setup of
 * GridViewBase, with the search action of the sura-grid menu hidden.
 */
package com.pririlin.activities.tutor.CreateLesson;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.pririlin.R;
import com.pririlin.adapters.WerdPagerAdapter;

public class AyahGridView extends GridViewBase {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.menu_sura_grid, menu);
        if (menu != null) {
            final MenuItem item = menu.findItem(R.id.action_search);
            item.setVisible(false);
        }
        return true;
    }

    /**
     * Called by GridViewBase after the first layout pass, so parentHeight is the measured pager
     * height in pixels.
     */
    @Override
    public final void populateGrid(int parentHeight) {
        // Get intent extras
        Intent intent = getIntent();
        // Without the extra, the grid is built for a single ayah.
        final int ayahCount = intent.getIntExtra("AYAH_COUNT_GRID", 1);

        gridAdapter = new WerdPagerAdapter(this, getSupportFragmentManager(),
                                           parentHeight, 2 ,ayahCount, 4);
        pager.setAdapter(gridAdapter);
    }

}
