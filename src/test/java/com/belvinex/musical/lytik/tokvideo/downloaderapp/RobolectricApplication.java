package com.belvinex.musical.lytik.tokvideo.downloaderapp;

import com.facebook.soloader.SoLoader;

/**
 * Host adaptation for Robolectric (named in robolectric.properties): Fresco's SoLoader needs test
 * mode there, and Retrofit delivers its callbacks on the main looper, as on a device, only when
 * the VM calls itself Dalvik.
 */
public class RobolectricApplication extends TiktokApplication {
    @Override
    public void onCreate() {
        System.setProperty("java.vm.name", "Dalvik");
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
