// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.o;

/** A subscriber of the events of class a() on the event bus g. */
public abstract class f<T extends e> {
    public abstract Class<T> a();

    public abstract void a(T event);
}
