/*
 * Supplies a two-page pager: position 0 creates a new Search fragment and position 1 a new
 * Downloads fragment. getCount fixes the count at two, so the null default branch is reached only
 * for a position outside 0 and 1.
 */
package com.Renbevo.INCMATE1.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.Renbevo.INCMATE1.Downloads;
import com.Renbevo.INCMATE1.Search;

public class  MyFragmentPagerAdapter  extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;
    public MyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new Search();
                break;


            case 1:
                fragment = new Downloads();
                break;

            default:
                fragment = null;
                break;

        }
        return fragment;
    }
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

}
