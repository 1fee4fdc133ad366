package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * One page per fragment of the list, in list order. The tabs are added by the screens themselves.
 */
public class TiktokPageAdapter extends FragmentPagerAdapter {

    private final ArrayList<Fragment> fragmentList;

    public TiktokPageAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
