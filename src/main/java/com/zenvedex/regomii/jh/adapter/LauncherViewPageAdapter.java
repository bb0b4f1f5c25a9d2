/*
 * Supplies the two home fragments to a ViewPager, building a new one each time
 * FragmentPagerAdapter asks for a page it does not yet hold.
 */
package com.zenvedex.regomii.jh.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvedex.regomii.jh.fragment.LauncherOneFragment;
import com.zenvedex.regomii.jh.fragment.LauncherTwoFragment;

/**
 * Home pages: 0 batteries, tanks and inverter; 1 lights and appliances.
 */
public class LauncherViewPageAdapter extends FragmentPagerAdapter {

    public LauncherViewPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new LauncherOneFragment();
        }
        return new LauncherTwoFragment();
    }

    @Override
    public int getCount() {
        // Must match the positions getItem handles; any position past 0 yields the second page.
        return 2;
    }
}
