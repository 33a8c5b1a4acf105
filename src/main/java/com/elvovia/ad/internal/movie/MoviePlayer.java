package com.elvovia.ad.internal.movie;

import com.elvovia.ad.internal.AdErrorInfo;

/** Plays the ad's movie. */
public interface MoviePlayer {
    /** Hears what the player did. */
    interface MoviePlayerListener {
        void onPrepared();

        void onPlaybackStarted();

        void onPlaybackPaused();

        void onPlaybackCompleted(int finalPositionMs);

        void reportError(AdErrorInfo errorInfo);
    }

    void setSoundEnabled(boolean enabled);

    /** Frees the player, keeping the position for the next prepare. */
    void release();

    void prepare();

    int getCurrentPositionMs();

    /** Frees the player and goes back to the start. */
    void reset();

    void pause();

    void start();
}
