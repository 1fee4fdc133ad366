// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.view.i.b;

/** The player's completion event. */
public class c extends com.facebook.ads.internal.o.e {
}
