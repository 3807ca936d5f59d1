package com.pririlin.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager Adapter holding a list of Fragments, one per page.
 */
public final class FragmentListPagerAdapter extends FragmentPagerAdapter
{

  /**
   * Page order is insertion order. getItem returns the stored instance, and a position at or past
   * the size throws IndexOutOfBoundsException.
   */
  private final List<Fragment> fragments = new ArrayList<>();

  /**
   * Default constructor for the FragmentListPagerAdapter.
   * 
   * @param fm
   *          The FragmentManager to use to handle the fragments.
   */
  public FragmentListPagerAdapter( FragmentManager fm )
  {
    super(fm);
  }

  @Override
  public Fragment getItem( int position )
  {
    return fragments.get( position );
  }

  @Override
  public int getCount()
  {
    return fragments.size();
  }

  /**
   * Add a Fragment to this adapter.
   * 
   * @param f
   *          The fragment to add.
   */
  public void addFragment( Fragment f )
  {
    fragments.add( f );
  }
}
