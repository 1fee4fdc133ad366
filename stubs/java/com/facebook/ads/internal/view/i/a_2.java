// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.view.i;

import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.ads.internal.o.g;

/** The video player view: no video is decoded; a(position, duration) sets where playback stands. */
public class a_2 extends FrameLayout {
    private final g eventBus = new g();
    private int position, duration;

    public a_2(Context context) {
        super(context);
    }

    public void a(int currentPositionInMillis, int duration) {
        position = currentPositionInMillis;
        this.duration = duration;
    }

    public g getEventBus() {
        return eventBus;
    }

    public int getDuration() {
        return duration;
    }

    public int getCurrentPositionInMillis() {
        return position;
    }
}
