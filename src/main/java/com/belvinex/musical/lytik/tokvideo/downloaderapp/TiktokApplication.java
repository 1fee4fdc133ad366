package com.belvinex.musical.lytik.tokvideo.downloaderapp;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Initialises Fresco once per process, before any SimpleDraweeView is inflated.
 */
public class TiktokApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
    }
}
