// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.view.i.b;

/** Subscriber of the player's completion events (c). */
public abstract class d extends com.facebook.ads.internal.o.f<c> {
    @Override
    public Class<c> a() {
        return c.class;
    }
}
