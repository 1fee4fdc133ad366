/*
 * Shows the hot and latest videos of one hashtag by reusing TiktokViewMusic.setVideoTabs with the
 * tag list types. The layout, offline prompt, ads, id check and tabs therefore all come from that
 * helper. Back and up show the interstitial, finish and slide out to the right.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity;

import android.os.Bundle;
import android.view.MenuItem;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokUtils;

/**
 * Hot and latest videos of one hashtag ("ch_id" extra), titled with the "title" extra; built like
 * TiktokViewMusic.
 */
public class TiktokViewTag extends TiktokHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the ch_id key and the tag types differ from the music screen.
        TiktokViewMusic.setVideoTabs(this, "ch_id", TiktokUtils.TAG_HOT_VIDEO, TiktokUtils.TAG_LATEST_VIDEO);
    }

    @Override
    public void onBackPressed() {
        tiktokAds.showInterstitial();
        finish();
        overridePendingTransition(R.anim.fromleft, R.anim.toright);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            tiktokAds.showInterstitial();
            finish();
            overridePendingTransition(R.anim.fromleft, R.anim.toright);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
