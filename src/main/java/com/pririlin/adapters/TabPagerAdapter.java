/*
 * Supplies a four-page pager whose pages are MarketingFragment instances built from their
 * position, 0 to 3.
 */
package com.pririlin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pririlin.fragments.MarketingFragment;

public final class TabPagerAdapter extends FragmentPagerAdapter
{

    /**
     * This class never changes it, so the pager always has four pages.
     */
    private int count = 4;
    public TabPagerAdapter(FragmentManager fragmentManager){
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position)
    {
        return MarketingFragment.newInstance(position);
    }


    @Override
    public int getCount(){
        return count;
    }

}
