/*
 * Drives the ExoPlayer in an ExoPlayerHolder through the MoviePlayer calls and turns the player's
 * own events into MoviePlayerListener callbacks. The constructor registers this object as a
 * listener of the player, so ready, ended, playing changes and errors come from the player rather
 * than from the calls. A prepared flag makes prepare set the media item once per cycle. release
 * stops the player and saves the position that the next prepare seeks to.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.movie.MoviePlayer;

/** Plays the movie on ExoPlayer. */
public final class ExoMoviePlayer implements MoviePlayer, Player.Listener {
    public final ExoPlayerHolder holder;
    public final MoviePlayerListener listener;
    private boolean prepared;
    private long positionMs;

    public ExoMoviePlayer(ExoPlayerHolder holder, MoviePlayerListener listener) {
        this.holder = holder;
        this.listener = listener;
        holder.player.addListener(this);
    }

    @Override
    public void prepare() {
        // The guard keeps repeated prepares from reloading the media item; the seek resumes at the
        // position saved by release, or at 0 after reset.
        if (!prepared) {
            prepared = true;
            holder.player.setMediaItem(holder.mediaItem);
            holder.player.prepare();
            holder.player.seekTo(positionMs);
        }
    }

    @Override
    public void start() {
        holder.player.play();
    }

    @Override
    public void pause() {
        holder.player.pause();
    }

    @Override
    public void release() {
        if (prepared) {
            positionMs = holder.player.getCurrentPosition();
            // stop, unlike releasing the ExoPlayer, leaves it usable for the next prepare.
            holder.player.stop();
            prepared = false;
            listener.onPlaybackPaused();
        }
    }

    @Override
    public void reset() {
        release();
        positionMs = 0;
    }

    @Override
    public int getCurrentPositionMs() {
        // The long position is narrowed to int for the interface.
        return (int) (prepared ? holder.player.getCurrentPosition() : positionMs);
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
        holder.player.setVolume(enabled ? 1f : 0f);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // STATE_READY can be reached again, for example after a seek or rebuffering, so onPrepared
        // may be called more than once.
        if (playbackState == Player.STATE_READY) {
            listener.onPrepared();
        } else if (playbackState == Player.STATE_ENDED) {
            listener.onPlaybackCompleted((int) holder.player.getCurrentPosition());
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            holder.videoView.resume();
            listener.onPlaybackStarted();
        } else {
            holder.videoView.pause();
            listener.onPlaybackPaused();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        listener.reportError(new AdErrorInfo(AdErrorCode.EXO_PLAYER_ERROR, error));
    }
}
