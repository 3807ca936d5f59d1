/*
 * Gives every screen that extends it the same action bar. onCreate installs a custom view with an
 * Up arrow and no system title. setTitle and setActionBarTitle write into that view's
 * actionbar_title text, and the Up item finishes the activity.
 */
package com.pririlin.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.pririlin.R;

/**
 * Base of the app's screens: a custom action bar layout (actionbar_layout) with an Up arrow
 * that closes the screen.
 */
public class CommonActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs inside super.onCreate, before any subclass code that follows it, so the theme
        // must already supply an action bar at that point or getSupportActionBar returns nothing
        // to configure.
        setupActionBar();
    }

    /**
     * Installs actionbar_layout with an Up arrow; subclasses may set up their own action bar.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_layout);
    }

    public void setActionBarTitle(String title) {
        // A null title leaves the current text unchanged.
        if (title != null) {
            // This works only after setupActionBar has installed the custom view, because the
            // title view is looked up inside that view.
            TextView titleView = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
            titleView.setText(title);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // the title is shown in the custom view
        setActionBarTitle(title == null ? null : title.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the Up arrow enabled in setupActionBar, and finishing returns
            // to whichever screen started this one.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
