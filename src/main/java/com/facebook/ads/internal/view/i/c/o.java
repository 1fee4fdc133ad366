package com.facebook.ads.internal.view.i.c;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.view.i.a_2;
import com.facebook.ads.internal.view.i.b.p;
import com.facebook.ads.internal.w.b.x;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thin horizontal bar that follows video playback through the player's event bus. Progress runs on
 * a 0..10000 scale so short and long videos move equally smoothly.
 */
public class o extends RelativeLayout implements com.facebook.ads.internal.view.i.a.b {
    private static final int a = (int) (6 * x.b);

    private ObjectAnimator b;
    private ProgressBar d;
    @Nullable
    private a_2 e;
    /**
     * On each progress tick, restarts a short linear animation from the current position, so the
     * bar glides between ticks instead of jumping.
     */
    private com.facebook.ads.internal.o.f f = new p() {
        @Override
        public void a(com.facebook.ads.internal.view.i.b.o playbackProgressEvent) {
            if (o.this.e == null) {
                return;
            }
            final int duration = o.this.e.getDuration();
            final int currentPositionInMillis = o.this.e.getCurrentPositionInMillis();
            o.this.b();
            // Skips when the position has not moved past the last animated one, or has reached the
            // end. Together with c starting at -1, this guarantees duration > 0 before the
            // divisions below.
            if (!(o.this.c.get() < currentPositionInMillis && duration > currentPositionInMillis)) {
                return;
            }
            // animate towards the position 250 ms ahead, on a 0..10000 scale
            // The products are taken in long, so positions past about 214 s do not overflow.
            final int startAmount = (int) (10000L * currentPositionInMillis / duration);
            // Example: at 4000 ms of 20000, start = 2000 and end = 10000 * 4250 / 20000 = 2125.
            final int endAmount = (int) (10000L * Math.min(currentPositionInMillis + 250, duration) / duration);
            o.this.b = ObjectAnimator.ofInt(o.this.d, "progress", startAmount, endAmount);
            // Near the end the animation is shortened so it finishes exactly at the duration.
            o.this.b.setDuration(Math.min(250, duration - currentPositionInMillis));
            o.this.b.setInterpolator(new LinearInterpolator());
            o.this.b.start();
            o.this.c.set(currentPositionInMillis);
        }
    };
    private com.facebook.ads.internal.o.f g = new com.facebook.ads.internal.view.i.b.j() {
        @Override
        public void a(com.facebook.ads.internal.view.i.b.i playStateEvent) {
            o.this.b();
        }
    };
    private com.facebook.ads.internal.o.f h = new com.facebook.ads.internal.view.i.b.l() {
        @Override
        public void a(com.facebook.ads.internal.view.i.b.k seekEvent) {
            if (o.this.e == null) {
                return;
            }
            final int duration = o.this.e.getDuration();
            final int currentPositionInMillis = o.this.e.getCurrentPositionInMillis();
            o.this.b();

            if (!(o.this.c.get() < currentPositionInMillis && duration > currentPositionInMillis)) {
                return;
            }
            final int startAmount = (int) (10000L * currentPositionInMillis / duration);
            final int endAmount = (int) (10000L * Math.min(currentPositionInMillis + 250, duration) / duration);
            o.this.b = ObjectAnimator.ofInt(o.this.d, "progress", startAmount, endAmount);
            o.this.b.setDuration(Math.min(250, duration - currentPositionInMillis));
            o.this.b.setInterpolator(new LinearInterpolator());
            o.this.b.start();
            o.this.c.set(currentPositionInMillis);
        }
    };
    /**
     * On completion, stops any animation and snaps the bar to 0 with a zero-length animation.
     */
    private com.facebook.ads.internal.o.f i = new com.facebook.ads.internal.view.i.b.d() {
        @Override
        public void a(com.facebook.ads.internal.view.i.b.c completeEvent) {
            if (o.this.e == null) {
                return;
            }
            o.this.b();
            o.this.b = ObjectAnimator.ofInt(o.this.d, "progress", 0, 0);
            o.this.b.setDuration(0L);
            o.this.b.setInterpolator(new LinearInterpolator());
            o.this.b.start();
            o.this.c.set(0);
        }
    };
    /**
     * Last position animated, in ms. -1 before any tick, so a first tick at position 0 still
     * animates.
     */
    private AtomicInteger c = new AtomicInteger(-1);

    public o(Context context) {
        this(context, a, -12549889);
    }

    public o(Context context, int barHeight, int color) {
        super(context);
        this.d = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LayoutParams layoutParams = new LayoutParams(-1, barHeight);
        this.d.setLayoutParams(layoutParams);
        setProgressBarColor(color);
        this.d.setMax(10000);
        addView(this.d);
    }

    /**
     * Cancels and detaches the running animation so it stops writing to the bar. Does nothing when
     * none is running.
     */
    private void b() {
        if (b != null) {
            b.cancel();
            b.setTarget(null);
            b = null;
            d.clearAnimation();
        }
    }

    /**
     * b() must run before d is cleared, since it calls d.clearAnimation().
     */
    public void a() {
        b();
        d = null;
        e = null;
    }

    @Override
    public void a(a_2 videoPlayerView) {
        this.e = videoPlayerView;
        // Registers the four handlers. b(a_2) removes the same four.
        videoPlayerView.getEventBus().a(g, h, f, i);
    }

    @Override
    public void b(a_2 videoPlayerView) {
        videoPlayerView.getEventBus().b(f, h, g, i);
        this.e = null;
    }

    public void setProgressBarColor(int color) {
        ColorDrawable backgroundBarDrawable = new ColorDrawable(0);
        ColorDrawable secondaryProgressDrawable = new ColorDrawable(0);
        ColorDrawable progressColorDrawable = new ColorDrawable(color);
        // Horizontal scale 1.0 makes the fill grow from the start edge with the level ProgressBar
        // sets from progress. The negative vertical scale leaves the height unscaled.
        ScaleDrawable progressBarDrawable = new ScaleDrawable(progressColorDrawable, Gravity.START, 1.0f, -1.0f);
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{backgroundBarDrawable, secondaryProgressDrawable, progressBarDrawable});

        // ProgressBar finds the layer to drive by these ids. The background and secondary layers
        // are transparent.
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.secondaryProgress);
        progressDrawable.setId(2, android.R.id.progress);

        this.d.setProgressDrawable(progressDrawable);
    }
}
