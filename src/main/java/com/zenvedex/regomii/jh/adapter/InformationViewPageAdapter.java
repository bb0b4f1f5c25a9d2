/*
 * Supplies the two fragments of the information pager; FragmentPagerAdapter calls getItem only
 * when it holds no fragment for a page, so a new one is built then.
 */
package com.zenvedex.regomii.jh.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvedex.regomii.jh.fragment.InformationOneFragment;
import com.zenvedex.regomii.jh.fragment.InformationTwoFragment;

/**
 * Information pages: 0 theme and other device; 1 versions and firmware update.
 */
public class InformationViewPageAdapter extends FragmentPagerAdapter {

    public InformationViewPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new InformationOneFragment();
        }
        // Every position other than 0 gets the second page.
        return new InformationTwoFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
