// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.view.i.b;

/** Subscriber of the player's progress events (o). */
public abstract class p extends com.facebook.ads.internal.o.f<o> {
    @Override
    public Class<o> a() {
        return o.class;
    }
}
