// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.w.b;

import android.content.res.Resources;

public class x {
    /** The screen density. */
    public static final float b = Resources.getSystem().getDisplayMetrics().density;
}
