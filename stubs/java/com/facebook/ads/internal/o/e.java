// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.o;

/** An event published on the player's event bus g; delivered to the subscribers of its class. */
public abstract class e {
}
