/*
 * Plays a cached movie file with Android's MediaPlayer on a TextureView and turns the player's
 * callbacks into MoviePlayerListener calls. prepare builds a player only when none exists,
 * choosing the file through entry(). start and pause act only after the prepared callback has
 * fired. release frees the MediaPlayer but keeps its position, which the next prepare seeks back
 * to; reset does the same and then zeroes the position. The volume chosen by setSoundEnabled is
 * stored, so each new player gets it.
 */
package com.elvovia.ad.internal.movie;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.cache.MovieCacheEntry;
import com.elvovia.ad.internal.view.CaptureThenShowRunnable;
import com.elvovia.ad.internal.view.ResizableAdVideoView;

import java.io.IOException;

/**
 * Plays the cached movie file on {@link MediaPlayer}, shown on the texture view. Playback started
 * and paused are reported on the main looper, after the call that caused them; the other callbacks
 * go through {@link #report}.
 */
public class MediaPlayerMoviePlayer implements MoviePlayer {
    public final MoviePlayerListener listener;
    public final MovieCacheEntry entry;
    public final ResizableAdVideoView videoView;
    public final TextureView textureView;
    /**
     * Set by prepare before the data source is configured and cleared only by releasePlayer; while
     * it is non-null, further prepare calls return at once.
     */
    private MediaPlayer mediaPlayer;
    /**
     * True only from the prepared callback until the next release; it gates start, pause and the
     * live position read.
     */
    private boolean prepared;
    /**
     * The position saved by releasePlayer and sought to after the next prepare; reset sets it back
     * to 0.
     */
    private int positionMs;
    /**
     * Starts at 0f, so a player prepared before any setSoundEnabled call is silent.
     */
    private float volume;

    public MediaPlayerMoviePlayer(MoviePlayerListener listener, MovieCacheEntry entry,
                                  ResizableAdVideoView videoView, TextureView textureView, ErrorLogger logger) {
        this.listener = listener;
        this.entry = entry;
        this.videoView = videoView;
        this.textureView = textureView;
        // The listener lasts as long as the view: a surface that appears after the player exists
        // is attached here, while one already there at prepare time is attached in prepare.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(new Surface(surface));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true tells TextureView to release the SurfaceTexture itself once it is
                // destroyed.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /** Hands a callback to the listener; here on the calling thread, the main looper's. */
    protected void report(Runnable callback) {
        callback.run();
    }

    /** The movie file to play, read when the player prepares. */
    protected MovieCacheEntry entry() {
        return entry;
    }

    @Override
    public void prepare() {
        if (mediaPlayer != null) {
            return;
        }
        // When entry() gives null, only the error is reported and mediaPlayer stays null, so a
        // later prepare can try again.
        MovieCacheEntry movie = entry();
        if (movie == null) {
            report(() -> listener.reportError(new AdErrorInfo(AdErrorCode.MOVIE_FILE_UNAVAILABLE)));
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        // Stored before the async prepare starts, so the surface listener and a repeated prepare
        // see it while preparing is still running.
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            // Resumes where releasePlayer left off: for example, a release at 12000 ms makes the
            // next prepare seek to 12000 before onPrepared is reported; at 0 no seek is made.
            if (positionMs > 0) {
                mp.seekTo(positionMs);
            }
            report(listener::onPrepared);
        });
        player.setOnCompletionListener(mp -> {
            // Read here and captured, because report may run the callback later on another thread.
            int finalPositionMs = mp.getCurrentPosition();
            report(() -> listener.onPlaybackCompleted(finalPositionMs));
        });
        player.setOnErrorListener((mp, what, extra) -> {
            report(() -> listener.reportError(new AdErrorInfo(AdErrorCode.MEDIA_PLAYER_ERROR, "what=" + what + ", extra=" + extra)));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        try {
            player.setDataSource(movie.file.getPath());
            if (textureView.isAvailable()) {
                player.setSurface(new Surface(textureView.getSurfaceTexture()));
            }
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad path from setDataSource and a state error from MediaPlayer are both reported
            // as MEDIA_PLAYER_ERROR carrying the exception.
            report(() -> listener.reportError(new AdErrorInfo(AdErrorCode.MEDIA_PLAYER_ERROR, e)));
        }
    }

    @Override
    public void start() {
        // A start before onPrepared, or a second start while playing, is ignored and posts no
        // onPlaybackStarted.
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            videoView.resume();
            videoView.handler.post(listener::onPlaybackStarted);
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            videoView.pause();
            videoView.handler.post(listener::onPlaybackPaused);
        }
    }

    @Override
    public void release() {
        releasePlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer == null) {
            return;
        }
        // Only a prepared player has a position to keep; otherwise positionMs keeps its earlier
        // value and no CaptureThenShowRunnable is posted.
        if (prepared) {
            positionMs = mediaPlayer.getCurrentPosition();
            videoView.handler.post(new CaptureThenShowRunnable(videoView));
        }
        mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
        // Posted for every player that is released, even one that never started playing.
        videoView.handler.post(listener::onPlaybackPaused);
    }

    @Override
    public void reset() {
        releasePlayer();
        // Zeroed after the release has saved the position, so the next prepare skips the seek.
        positionMs = 0;
    }

    @Override
    public int getCurrentPositionMs() {
        // The live position while prepared, otherwise the saved one: 0 after reset, or the
        // position at the last release.
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : positionMs;
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        // Stored even when there is no player, so the next prepare applies it.
        volume = enabled ? 1f : 0f;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }
}
