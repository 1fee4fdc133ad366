/*
 * Checks the progress-bar plug-in against a player view that only holds a position and a duration,
 * sending events on its bus and moving the main looper by hand. The bar uses a 10000 scale and
 * must ignore all events once it is detached.
 */
package com.facebook.ads.internal.view.i.c;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ProgressBar;

import com.facebook.ads.internal.o.g;
import com.facebook.ads.internal.view.i.a_2;
import com.facebook.ads.internal.view.i.b.c;
import com.facebook.ads.internal.view.i.b.i;
import com.facebook.ads.internal.view.i.b.k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class oTest {

    /**
     * Runs the main looper's tasks and animations that fall due within ms of simulated time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void barFollowsProgressSeekPlayStateAndCompletionUntilDetached() {
        Context context = RuntimeEnvironment.getApplication();
        a_2 player = new a_2(context);
        o plugin = new o(context);
        ProgressBar bar = (ProgressBar) plugin.getChildAt(0);
        g bus = player.getEventBus();
        plugin.a(player);

        player.a(4000, 20000);
        // The event class o is written out in full because this package's own class o is the
        // plug-in.
        bus.a(new com.facebook.ads.internal.view.i.b.o());
        assertEquals(2000, bar.getProgress());
        idle(300);
        // 2125 is 4250 of 20000 ms on that scale: the bar jumps to the position first, then moves
        // a quarter second past it. A repeated event at the same position does not move it
        // further.
        assertEquals(2125, bar.getProgress());
        bus.a(new com.facebook.ads.internal.view.i.b.o());
        idle(300);
        assertEquals(2125, bar.getProgress());

        player.a(10000, 20000);
        bus.a(new com.facebook.ads.internal.view.i.b.o());
        bus.a(new i());
        idle(300);
        assertEquals(5000, bar.getProgress());

        player.a(16000, 20000);
        bus.a(new k());
        idle(300);
        assertEquals(8125, bar.getProgress());
        player.a(19900, 20000);
        bus.a(new com.facebook.ads.internal.view.i.b.o());
        idle(300);
        // 19900 plus a quarter second passes the duration, so the bar stops at its 10000 maximum.
        assertEquals(10000, bar.getProgress());

        bus.a(new c());
        assertEquals(0, bar.getProgress());
        player.a(1000, 20000);
        bus.a(new com.facebook.ads.internal.view.i.b.o());
        idle(300);
        assertEquals(625, bar.getProgress());

        player.a(300000, 600000);
        bus.a(new com.facebook.ads.internal.view.i.b.o());
        assertEquals(5000, bar.getProgress());
        player.a(450000, 600000);
        bus.a(new k());
        idle(300);
        // 450250 of 600000 on the 10000 scale is 7504.17, cut to 7504.
        assertEquals(7504, bar.getProgress());

        plugin.b(player);
        player.a(12000, 20000);
        bus.a(new com.facebook.ads.internal.view.i.b.o());
        bus.a(new k());
        bus.a(new c());
        idle(300);
        assertEquals(7504, bar.getProgress());
    }
}
