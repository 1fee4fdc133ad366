/*
 * Supplies the request parameters and display strings the downloader needs. Some methods format
 * byte counts, bit rates and counts as short readable text. Others read the device build, locale,
 * time zone and clock. Others return fixed strings or random digit runs. selectVideo chooses one
 * playable address from a JSON array. Every member is static, and no state is shared between
 * calls.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.net.Uri;
import android.os.Build;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class TiktokUtils {
    public static final String AMAZON = "amazon";
    public static final String SAMSUNG = "samsung";
    public static final String GOOGLE = "google";
    public static final int USER_VIDEO = 7;
    public static final int USER_LIKE_VIDEO = 8;
    public static final int MUSIC_HOT_VIDEO = 9;
    public static final int MUSIC_LATEST_VIDEO = 10;
    public static final int TAG_HOT_VIDEO = 11;
    public static final int TAG_LATEST_VIDEO = 12;

    /**
     * Package-private, so code outside this package cannot create an instance; callers use the
     * static members.
     */
    TiktokUtils() {
        super();
    }

    public static String size(long size) {
        if (size <= 0) return "0 B";
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Takes the base-1024 logarithm, truncated, as the unit index, e.g. 1536 gives 1.06, so
        // index 1 and "1.5 KB".
        int digitGroups = (int)(Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String bitRate(long size) {
        if (size <= 0) return "0 kbps";
        if (size < 1000000) {
            // Divides as integers before rounding, so the fraction is dropped, e.g. 999,999 gives
            // "999 kbps".
            return Math.round((double)(size / 1000)) + " kbps";
        }
        String[] units = new String[]{"bps", "kbps", "mbps", "gbps", "tbps"};
        // Picks the 1000-power group, e.g. 2,000,000 gives group 2 and "2 mbps".
        int digitGroups = (int)(Math.log10(size) / Math.log10(1000));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1000, digitGroups)) + " " + units[digitGroups];
    }

    public static String kilo(int count) {
        if (count <= 0) return "0";
        // Counts up to 9,999 are returned as plain digits.
        if (count < 10000) {
            return count + "";
        }
        if (count < 1000000) {
            // Integer division truncates, e.g. 25,600 gives "25K" with no space.
            return Math.round((double)(count / 1000)) + "K";
        }
        String[] units = new String[]{"", "K", "M", "G", "T"};
        // From one million up, the unit index is the base-1000 group, e.g. 2,500,000 gives group 2
        // and "2.5 M", with a space before the unit.
        int digitGroups = (int)(Math.log10(count) / Math.log10(1000));
        return new DecimalFormat("#,##0.#").format(count / Math.pow(1000, digitGroups)) + " " + units[digitGroups];
    }

    public static String osApi(){
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String deviceType(){
        return Uri.encode(Build.MODEL);
    }

    public static String region(){
        String s = Locale.getDefault().getCountry();
        // Falls back to "US" when the locale has no country.
        return s == null || s.isEmpty() ? "US" : s;
    }

    public static String timezoneOffset(){
        TimeZone tz = TimeZone.getDefault();
        // The raw offset leaves out daylight saving and is converted from milliseconds to seconds,
        // e.g. UTC+2 gives "7200".
        return String.valueOf(tz.getRawOffset() / 1000);
    }

    public static String rticket(){
        return String.valueOf(System.currentTimeMillis());
    }

    public static String timezoneName(){
        // Spaces become plus signs, as in form-encoded text.
        return TimeZone.getDefault().getDisplayName().replace(" ", "+");
    }

    public static String appLanguage(){
        String s = Locale.getDefault().getLanguage();
        // Falls back to "en" when the locale has no language.
        return s == null || s.isEmpty() ? "en" : s;
    }

    public static String osVersion(){
        return Build.VERSION.RELEASE;
    }

    public static String deviceBrand(){
        return Build.BRAND;
    }

    public static String ts(){
        // Seconds since the epoch; rticket gives the same clock in milliseconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static Long randomNumeric(int length) {
        Random random = new Random();
        char[] r = new char[length];
        // The first digit is drawn from 1 to 9, so the result keeps its full length with no
        // leading zero. A length of 0 throws, and 19 or more digits can overflow a long in
        // parseLong.
        r[0] = (char)(49 + random.nextInt(9));
        for (int i = 1; i < length; i++) {
            r[i] = (char)(48 + random.nextInt(10));
        }
        return Long.parseLong(new String(r));
    }

    public static String randomNumericAsStr(int length) {
        Random random = new Random();
        char[] r = new char[length];
        // Same digits as randomNumeric, returned as text, so it does not overflow at any length.
        r[0] = (char)(49 + random.nextInt(9));
        for (int i = 1; i < length; i++) {
            r[i] = (char)(48 + random.nextInt(10));
        }
        return new String(r);
    }

    public static String selectVideo(JSONArray addr){
        String selected = null;
        try {
            if(addr.length() > 0){
                for(int i = 0; i < addr.length(); i++){
                    final String uri = addr.getString(i);
                    // Entries on the API host are skipped. Because the loop keeps going, the last
                    // remaining entry wins, after its CDN host is rewritten.
                    if(StringUtils.containsIgnoreCase(uri, "api.tiktokv.com")){
                        continue;
                    } else {
                        selected = uri.replace("v16-tiktokcdn-com.akamaized.net", "v16.tiktokcdn.com");
                    }
                }
            }
        } catch (JSONException e) {
            // On a JSON error, whatever was selected so far is returned. Null means no usable
            // entry.
            e.printStackTrace();
        }
        return selected;
    }

    /**
     * These return the same constant no matter which device runs them.
     */
    public static String appName(){
        return "trill";
    }

    public static String ssmix(){
        return "a";
    }

    public static String channel(){
        return "googleplay";
    }

    public static String devicePlatform(){
        return "android";
    }

    public static String source(){
        return "google";
    }

    public static String ac(){
        return "wifi";
    }

    public static String cp(){
        return "cbfhckdckkde1";
    }

    public static String as(){
        return "a1qwert123";
    }

    public static String isMyCn(){
        return "0";
    }
}
