/*
 * Shows an ImageView as a spinner. show makes it visible and starts an endless one-second linear
 * full turn, and hide clears the animation and removes the view from layout.
 */
package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokutils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class TiktokLoading
{
    private final ImageView imageView;

    public void hide()
    {
        imageView.clearAnimation();
        imageView.setVisibility(View.GONE);

    }

    public void show()
    {
        imageView.setVisibility(View.VISIBLE);
        imageView.startAnimation(rotate());
    }

    private RotateAnimation rotate()
    {
        // Both pivots are 0.5 of the view's own size, so it turns about its centre.
        RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    public TiktokLoading(ImageView loading)
    {
        imageView = loading;

    }
}
