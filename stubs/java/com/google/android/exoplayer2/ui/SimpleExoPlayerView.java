// Stand-in for ExoPlayer 2.5's API (a plain player: no loading, no decoding); only what the app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;

/** Shows the player's default artwork (no video is ever rendered) in a child image view. */
public class SimpleExoPlayerView extends FrameLayout {
    private final ImageView artworkView;
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        artworkView = new ImageView(context);
        artworkView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        artworkView.setVisibility(View.GONE);
        addView(artworkView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public void setDefaultArtwork(Bitmap defaultArtwork) {
        artworkView.setImageBitmap(defaultArtwork);
        artworkView.setVisibility(defaultArtwork != null ? View.VISIBLE : View.GONE);
    }
}
