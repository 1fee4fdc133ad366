/*
 * Thin horizontal progress bar that follows playback of a view attached through a(a_2), by
 * subscribing four handlers to that view's event bus. Progress and seek events animate the bar
 * linearly from the current position toward the position 250 ms ahead, on a 0..10000 scale.
 * Play-state events stop the animation, and completion resets the bar to empty. b(a_2)
 * unsubscribes the handlers, and a() releases the bar and the view.
 */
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

public class o extends RelativeLayout implements com.facebook.ads.internal.view.i.a.b {
    /**
     * Height used by the one-argument constructor: six times x.b, truncated to int.
     */
    private static final int DEFAULT_HEIGHT = (int) (6 * x.b);

    /**
     * At most one animation is live; every handler cancels the previous one before starting
     * another.
     */
    private ObjectAnimator animator;
    private ProgressBar progressBar;
    @Nullable
    private a_2 videoView;
    private com.facebook.ads.internal.o.f progressSubscriber = new p() {
        @Override
        public void a(com.facebook.ads.internal.view.i.b.o playbackProgressEvent) {
            if (o.this.videoView == null) {
                return;
            }
            final int duration = o.this.videoView.getDuration();
            final int currentPositionInMillis = o.this.videoView.getCurrentPositionInMillis();
            o.this.cancelAnimation();
            // Skips when the position has not moved past the last animated one, or has reached the
            // end. Together with lastPosition starting at -1, this guarantees duration > 0 before
            // the divisions below.
            if (!(o.this.lastPosition.get() < currentPositionInMillis && duration > currentPositionInMillis)) {
                return;
            }
            // animate towards the position 250 ms ahead, on a 0..10000 scale
            // The products are taken in long, so positions past about 214 s do not overflow.
            final int startAmount = (int) (10000L * currentPositionInMillis / duration);
            final int endAmount = (int) (10000L * Math.min(currentPositionInMillis + 250, duration) / duration);
            o.this.animator = ObjectAnimator.ofInt(o.this.progressBar, "progress", startAmount, endAmount);
            o.this.animator.setDuration(Math.min(250, duration - currentPositionInMillis));
            o.this.animator.setInterpolator(new LinearInterpolator());
            o.this.animator.start();
            // Records where this animation started, so the next event must report a later
            // position.
            o.this.lastPosition.set(currentPositionInMillis);
        }
    };
    private com.facebook.ads.internal.o.f playStateSubscriber = new com.facebook.ads.internal.view.i.b.j() {
        @Override
        public void a(com.facebook.ads.internal.view.i.b.i playStateEvent) {
            // Freezes the bar wherever the cancelled animation left it.
            o.this.cancelAnimation();
        }
    };
    private com.facebook.ads.internal.o.f seekSubscriber = new com.facebook.ads.internal.view.i.b.l() {
        @Override
        public void a(com.facebook.ads.internal.view.i.b.k seekEvent) {
            if (o.this.videoView == null) {
                return;
            }
            final int duration = o.this.videoView.getDuration();
            final int currentPositionInMillis = o.this.videoView.getCurrentPositionInMillis();
            o.this.cancelAnimation();

            // Same gate as progress: a seek target is drawn only if it lies after lastPosition and
            // before the duration.
            if (!(o.this.lastPosition.get() < currentPositionInMillis && duration > currentPositionInMillis)) {
                return;
            }
            final int startAmount = (int) (10000L * currentPositionInMillis / duration);
            final int endAmount = (int) (10000L * Math.min(currentPositionInMillis + 250, duration) / duration);
            o.this.animator = ObjectAnimator.ofInt(o.this.progressBar, "progress", startAmount, endAmount);
            o.this.animator.setDuration(Math.min(250, duration - currentPositionInMillis));
            o.this.animator.setInterpolator(new LinearInterpolator());
            o.this.animator.start();
            o.this.lastPosition.set(currentPositionInMillis);
        }
    };
    private com.facebook.ads.internal.o.f completeSubscriber = new com.facebook.ads.internal.view.i.b.d() {
        @Override
        public void a(com.facebook.ads.internal.view.i.b.c completeEvent) {
            if (o.this.videoView == null) {
                return;
            }
            o.this.cancelAnimation();
            // A zero-length 0-to-0 animation empties the bar through the same animator path.
            // lastPosition 0 then admits any later position above 0.
            o.this.animator = ObjectAnimator.ofInt(o.this.progressBar, "progress", 0, 0);
            o.this.animator.setDuration(0L);
            o.this.animator.setInterpolator(new LinearInterpolator());
            o.this.animator.start();
            o.this.lastPosition.set(0);
        }
    };
    /**
     * Shared by all handlers. Starting at -1 lets a first position of 0 pass the gate.
     */
    private AtomicInteger lastPosition = new AtomicInteger(-1);

    public o(Context context) {
        this(context, DEFAULT_HEIGHT, -12549889);
    }

    public o(Context context, int barHeight, int color) {
        super(context);
        // Width -1 is MATCH_PARENT. The bar must exist before setProgressBarColor runs, since that
        // method sets its drawable.
        this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LayoutParams layoutParams = new LayoutParams(-1, barHeight);
        this.progressBar.setLayoutParams(layoutParams);
        setProgressBarColor(color);
        // Matches the 0..10000 scale the handlers compute.
        this.progressBar.setMax(10000);
        addView(this.progressBar);
    }

    /**
     * No-op when nothing is running. setTarget(null) drops the animator's reference to the bar.
     */
    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator.setTarget(null);
            animator = null;
            progressBar.clearAnimation();
        }
    }

    /**
     * cancelAnimation() must run before progressBar is cleared, since it calls
     * progressBar.clearAnimation().
     */
    public void a() {
        cancelAnimation();
        // Later events are harmless: three handlers return early because videoView is null, and
        // the play-state handler reaches cancelAnimation with no animator, so progressBar is not
        // touched.
        progressBar = null;
        videoView = null;
    }

    @Override
    public void a(a_2 videoPlayerView) {
        this.videoView = videoPlayerView;
        // b() must receive the same view to remove these four subscribers.
        videoPlayerView.getEventBus().a(playStateSubscriber, seekSubscriber, progressSubscriber, completeSubscriber);
    }

    @Override
    public void b(a_2 videoPlayerView) {
        videoPlayerView.getEventBus().b(progressSubscriber, seekSubscriber, playStateSubscriber, completeSubscriber);
        this.videoView = null;
    }

    /**
     * Builds the three layers ProgressBar looks up by id. Background and secondary progress are
     * transparent. The progress layer is a ScaleDrawable that scales only horizontally from the
     * start edge (the -1 leaves the height unscaled), so the bar's level widens the colored fill.
     */
    public void setProgressBarColor(int color) {
        ColorDrawable backgroundBarDrawable = new ColorDrawable(0);
        ColorDrawable secondaryProgressDrawable = new ColorDrawable(0);
        ColorDrawable progressColorDrawable = new ColorDrawable(color);
        ScaleDrawable progressBarDrawable = new ScaleDrawable(progressColorDrawable, Gravity.START, 1.0f, -1.0f);
        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{backgroundBarDrawable, secondaryProgressDrawable, progressBarDrawable});

        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.secondaryProgress);
        progressDrawable.setId(2, android.R.id.progress);

        this.progressBar.setProgressDrawable(progressDrawable);
    }
}
