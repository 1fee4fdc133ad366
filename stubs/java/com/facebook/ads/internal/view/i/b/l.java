// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.view.i.b;

/** Subscriber of the player's seek events (k). */
public abstract class l extends com.facebook.ads.internal.o.f<k> {
    @Override
    public Class<k> a() {
        return k.class;
    }
}
