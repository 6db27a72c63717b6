/*
 * Feeds a ViewPager from a fragment list passed in by the caller: the page count is the list size,
 * and each position returns the fragment at that index, with the list held by reference.
 */
package com.brilemex.paperless.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FraPagerAdapter extends FragmentPagerAdapter {

    private List <Fragment> fragments ;

    public FraPagerAdapter(FragmentManager fm, List <Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
