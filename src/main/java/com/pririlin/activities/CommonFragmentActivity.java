/*
 * Base activity for screens that show one fragment under a custom action bar with an up arrow.
 * onCreate sets a layout and creates an analytics helper. A subclass calls setupActionBar before
 * setActionBarTitle, because the title view lives in the custom view that setupActionBar installs.
 * showFragment then swaps in a full-window frame that holds the fragment.
 */
package com.pririlin.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pririlin.R;
import com.pririlin.util.AnalyticsHelper;

public class CommonFragmentActivity extends AppCompatActivity {

    /**
     * Built in onCreate from the Application, so it is null before that call.
     */
    public AnalyticsHelper analyticsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_fragment_activity);
        analyticsHelper = new AnalyticsHelper(getApplication());
    }

    /**
     * Must run before setActionBarTitle, which looks up its title view inside this custom layout.
     */
    public final void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);
    }

    /**
     * A null title leaves the current text; any other title is written into actionbar_title in the
     * custom view.
     */
    public final void setActionBarTitle(String title) {
        if (title != null) {
            TextView titleView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
            titleView.setText(title);
        }
    }

    /**
     * The up arrow finishes this activity; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public final void showFragment(Bundle savedInstanceState, Fragment fragment) {
        // Replaces the onCreate layout with a bare frame that fills the window. It takes
        // android.R.id.content as its id, and the fragment is added into it.
        FrameLayout frame = new FrameLayout(this);
        frame.setId(android.R.id.content);
        setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // on recreation the fragment manager restores the fragment itself
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }

}
