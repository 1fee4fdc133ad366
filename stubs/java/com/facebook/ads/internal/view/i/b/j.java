// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.view.i.b;

/** Subscriber of the player's play state events (i). */
public abstract class j extends com.facebook.ads.internal.o.f<i> {
    @Override
    public Class<i> a() {
        return i.class;
    }
}
