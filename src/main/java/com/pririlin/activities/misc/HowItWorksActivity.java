/*
 * Fills a pager with three HowItWorksFragment pages, each built from a drawable and a step
 * caption, and opens it on the last page added.
 */
package com.pririlin.activities.misc;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.pririlin.R;
import com.pririlin.activities.CommonActivity;
import com.pririlin.adapters.FragmentListPagerAdapter;
import com.pririlin.fragments.HowItWorksFragment;

/** Explains the app in a few swipeable pages, each an image with a title. */
public class HowItWorksActivity extends CommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_it_works);
        setActionBarTitle(getString(R.string.title_how_it_works));

        // Added last page first, so the pages read right to left like the marketing pages.
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(HowItWorksFragment.newInstance(R.drawable.how_it_works_3, getString(R.string.how_it_works_step_3)));
        adapter.addFragment(HowItWorksFragment.newInstance(R.drawable.how_it_works_2, getString(R.string.how_it_works_step_2)));
        adapter.addFragment(HowItWorksFragment.newInstance(R.drawable.how_it_works_1, getString(R.string.how_it_works_step_1)));

        ViewPager viewPager = (ViewPager) findViewById(R.id.howItWorksViewPager);
        viewPager.setAdapter(adapter);
        // With three pages this is index 2, which holds step 1, so that page shows first. Indexes
        // 1 and 0 hold steps 2 and 3.
        viewPager.setCurrentItem(adapter.getCount() - 1);
    }
}
