/*
 * Tests TiktokVideoAdapter directly, outside any screen. Rows are added under video ids, and an ad
 * row is placed after every 21st distinct video. bind() creates and binds a holder by hand, so a
 * test can read what a row at a given position shows. The adapter is normally built with a
 * TiktokAds helper; one test passes null for the helper to show that opening a video still works
 * without it.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvinex.musical.lytik.tokvideo.downloaderapp.R;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokactivity.TiktokViewVideo;
import com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils.TiktokAds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TiktokVideoAdapterTest {
    private Activity activity;
    private TiktokVideoAdapter adapter;

    @Before
    public void adapter() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new TiktokVideoAdapter(activity, new TiktokAds(activity), false);
    }

    /**
     * Adds videos v<from> to v<to> inclusive, each with a matching caption and keyed by its own
     * id.
     */
    private void add(int from, int to) throws Exception {
        for (int i = from; i <= to; i++) adapter.add(new JSONObject().put("aweme_id", "v" + i).put("desc", "video " + i), "v" + i);
    }

    private View bind(int position) {
        TiktokVideoAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void anAdRowFollowsEveryTwentyFirstDistinctVideo() throws Exception {
        // 20 distinct videos come first. The five repeats and the empty and null keys are all
        // dropped, leaving 20.
        add(1, 20);
        add(1, 5);
        adapter.add(new JSONObject(), "");
        adapter.add(new JSONObject(), null);
        assertEquals(20, adapter.getItemCount());
        // 23 more distinct videos make 43. Ads follow the 21st and the 42nd video, which puts them
        // at positions 21 and 43, so the count is 43 + 2 = 45.
        add(21, 43);
        assertEquals(45, adapter.getItemCount());
        for (int i = 0; i < 45; i++) assertEquals("position " + i, i == 21 || i == 43, adapter.isAds(i));

        // An ad row shows its ad view and hides the content. Position 22 holds video 22 because
        // the ad pushed it down by one.
        View ad = bind(21);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ads).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.content).getVisibility());
        View video = bind(22);
        assertEquals(View.GONE, video.findViewById(R.id.ads).getVisibility());
        assertEquals("video 22", ((TextView) video.findViewById(R.id.title)).getText().toString());

        // Clearing also resets the count of distinct videos, so after 21 new adds the ad again
        // sits at position 21.
        adapter.clear();
        assertEquals(0, adapter.getItemCount());
        assertFalse(adapter.isAds(21));
        add(1, 21);
        assertEquals(22, adapter.getItemCount());
        assertTrue(adapter.isAds(21));
    }

    @Test
    public void aVideoOpensWithoutAnAdsHelper() throws Exception {
        adapter = new TiktokVideoAdapter(activity, null, false);
        add(1, 1);
        bind(0).findViewById(R.id.content).performClick();
        assertEquals(TiktokViewVideo.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titleFallsBackFromCaptionToMusicToAuthor() throws Exception {
        JSONObject author = new JSONObject().put("nickname", "Mai Nguyen");
        // With no caption, the title falls back to the music title, then to the author's nickname.
        // unique_id wins over the nickname when both are present, and with none of these the title
        // is a single space.
        adapter.add(new JSONObject().put("aweme_id", "1").put("music", new JSONObject().put("title", "Summer Nights")).put("author", author), "1");
        adapter.add(new JSONObject().put("aweme_id", "2").put("author", author), "2");
        adapter.add(new JSONObject().put("aweme_id", "3").put("author", new JSONObject(author.toString()).put("unique_id", "mai.dances")), "3");
        adapter.add(new JSONObject().put("aweme_id", "4").put("statistics", new JSONObject().put("digg_count", 0)), "4");
        assertEquals("Summer Nights", ((TextView) bind(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Mai Nguyen", ((TextView) bind(1).findViewById(R.id.title)).getText().toString());
        assertEquals("mai.dances", ((TextView) bind(2).findViewById(R.id.title)).getText().toString());
        assertEquals(" ", ((TextView) bind(3).findViewById(R.id.title)).getText().toString());
    }
}
