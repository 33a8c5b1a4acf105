package com.elvovia.ad.internal.movie;

import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.cache.MovieCacheEntry;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.view.ResizableAdVideoView;

/**
 * Plays the movie on {@link android.media.MediaPlayer} on the given looper, reading the movie
 * cache when it prepares, so a movie cached after this player was built still plays. Its calls run
 * on that looper in the order they were made, and its callbacks reach the listener on the main looper.
 */
public final class HandlerMoviePlayer extends MediaPlayerMoviePlayer {
    public final AdContext adContext;
    public final MovieCache movieCache;
    public final Handler handler;

    public HandlerMoviePlayer(MoviePlayerListener listener, MovieCacheEntry entry, AdContext adContext,
                              MovieCache movieCache, ResizableAdVideoView videoView, TextureView textureView,
                              Looper looper, ErrorLogger logger) {
        super(listener, entry, videoView, textureView, logger);
        this.adContext = adContext;
        this.movieCache = movieCache;
        this.handler = new Handler(looper);
    }

    @Override
    protected MovieCacheEntry entry() {
        return movieCache.getEntry(adContext.creative.movie);
    }

    @Override
    protected void report(Runnable callback) {
        videoView.handler.post(callback);
    }

    @Override
    public void prepare() {
        handler.post(super::prepare);
    }

    @Override
    public void start() {
        handler.post(super::start);
    }

    @Override
    public void pause() {
        handler.post(super::pause);
    }

    @Override
    public void release() {
        handler.post(super::release);
    }

    @Override
    public void reset() {
        handler.post(super::reset);
    }

    @Override
    public void setSoundEnabled(final boolean enabled) {
        handler.post(() -> super.setSoundEnabled(enabled));
    }
}
