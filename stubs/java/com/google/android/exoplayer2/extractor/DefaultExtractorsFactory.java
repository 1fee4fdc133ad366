// Stand-in for ExoPlayer 2.5's API (a plain player: no loading, no decoding); only what the app calls.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
