/*
 * Gives a ViewPager the fragments of a list passed in at construction. getItem and getCount read
 * that list directly, so its size and order decide the pages; the list is kept, not copied.
 */
package com.android.jacoustic.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a ViewPager, one fragment each, in the list's order.
 */
public class FrmPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments;

    public FrmPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
