/*
 * Picks a TabLayout mode once the tabs have been laid out: tabs narrower than the screen are fixed
 * and stretched, wider ones scroll.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

public class TiktokTabUtil
{
    private final Activity activity;

    public TiktokTabUtil(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Posting to the tab layout runs the check after it has been measured, when getWidth is no
     * longer 0; nothing happens if the activity is null.
     */
    public void fixed(TabLayout tabLayout)
    {
        if(activity != null){
            tabLayout.post(runnable(tabLayout));
        }
    }

    private Runnable runnable(final TabLayout tabLayout)
    {

        return new Runnable()
        {
            @Override
            public void run()
            {
                // Stretch tabs to full width when they fit on screen, otherwise let them scroll
                if(tabLayout.getWidth() < activity.getResources().getDisplayMetrics().widthPixels){
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    // Setting the width to MATCH_PARENT spreads the fixed tabs across the whole
                    // screen width.
                    ViewGroup.LayoutParams layoutParams = tabLayout.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    tabLayout.setLayoutParams(layoutParams);
                } else {
                    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }

            }
        };

    }

}
