// Stand-in for ExoPlayer 2.5's API (a plain player: no loading, no decoding); only what the app calls.
package com.google.android.exoplayer2.upstream;

/** Names the HTTP source of a media source; the stand-in player never loads over HTTP. */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    public DefaultHttpDataSourceFactory(String userAgent, BandwidthMeter listener, int connectTimeoutMillis,
                                        int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
    }

    @Override
    public DataSource createDataSource() {
        throw new UnsupportedOperationException("the stand-in player loads nothing over HTTP");
    }
}
