// Stand-in for a Facebook Audience Network SDK internal type used by com.facebook.ads.internal.view.i.c.o (its video player's progress bar plug-in).
package com.facebook.ads.internal.view.i.a;

import com.facebook.ads.internal.view.i.a_2;

/** A plug-in of the player view: a attaches it to a player, b detaches it. */
public interface b {
    void a(a_2 videoPlayerView);

    void b(a_2 videoPlayerView);
}
