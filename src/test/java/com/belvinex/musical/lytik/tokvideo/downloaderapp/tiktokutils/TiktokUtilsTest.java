/*
 * Checks the text formatting of sizes, rates and counts, and which address selectVideo picks from
 * a JSON array.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;

public class TiktokUtilsTest {

    @Test
    public void sizesRatesAndCounts() {
        // Sizes go in 1024 steps: 1536 is 1.5 KB and 1048576 is 1 MB; below 1024 bytes the number
        // stays whole and grouped.
        assertEquals("0 B", TiktokUtils.size(0));
        assertEquals("1,023 B", TiktokUtils.size(1023));
        assertEquals("1.5 KB", TiktokUtils.size(1536));
        assertEquals("1 MB", TiktokUtils.size(1048576));
        // Rates go in 1000 steps. 1999 shows as 1 kbps, so the fraction is cut, not rounded, and
        // negatives show as 0.
        assertEquals("0 kbps", TiktokUtils.bitRate(-5));
        assertEquals("1 kbps", TiktokUtils.bitRate(1999));
        assertEquals("680 kbps", TiktokUtils.bitRate(680000));
        assertEquals("1 mbps", TiktokUtils.bitRate(1020000));
        assertEquals("1.2 mbps", TiktokUtils.bitRate(1240000));
        assertEquals("0", TiktokUtils.kilo(0));
        assertEquals("9999", TiktokUtils.kilo(9999));
        assertEquals("15K", TiktokUtils.kilo(15400));
        assertEquals("1 M", TiktokUtils.kilo(1020000));
        assertEquals("2.5 M", TiktokUtils.kilo(2500000));
    }

    @Test
    public void selectVideoTakesTheLastAddressOffTheWatermarkHost() throws Exception {
        // The last address wins unless its host is the api one, matched in any letter case. In
        // that case the one before is taken, with its dashed CDN host rewritten to the dotted
        // name. An array of only api addresses, or an empty one, gives null.
        assertEquals("http://c/d", TiktokUtils.selectVideo(new JSONArray("['http://api.tiktokv.com/a','http://v16-tiktokcdn-com.akamaized.net/b','http://c/d']")));
        assertEquals("http://v16.tiktokcdn.com/b", TiktokUtils.selectVideo(new JSONArray("['http://c/d','http://v16-tiktokcdn-com.akamaized.net/b','http://API.TIKTOKV.COM/a']")));
        assertNull(TiktokUtils.selectVideo(new JSONArray("['http://api.tiktokv.com/a']")));
        assertNull(TiktokUtils.selectVideo(new JSONArray()));
    }
}
