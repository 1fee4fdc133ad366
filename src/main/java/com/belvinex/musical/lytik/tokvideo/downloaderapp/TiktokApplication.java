package com.belvinex.musical.lytik.tokvideo.downloaderapp;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Initialises Fresco once per process, before any SimpleDraweeView is inflated. Fetched bytes
 * are kept in Java memory chunks, which need no native library.
 */
public class TiktokApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
    }
}
