/*
 * Loads the bundled native library when the class is first initialised and declares three static
 * methods implemented in that library.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.content.Context;

public class TiktokLibs
{
    static {
        System.loadLibrary("TikTokDL");
    }

    TiktokLibs(){ }

    public static native String TiktokMySignature(Context context, String filename);

    public static native boolean TiktokMyTiktok(Context context);

    public static native String TiktokAds(Context context, String name);

}
