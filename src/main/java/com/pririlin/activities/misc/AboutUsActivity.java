/*
 * Shows the static activity_about_us layout under the shared action bar, titled from
 * title_about_us.
 */
package com.pririlin.activities.misc;

import android.os.Bundle;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;

/** A plain page about the app. */
public class AboutUsActivity extends CommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setActionBarTitle(getString(R.string.title_about_us));
    }
}
