package com.elvovia.ad.internal.movie.exoplayer;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.elvovia.ad.internal.view.ResizableAdVideoView;

/** An ExoPlayer with the movie it plays and the view that shows it. */
public final class ExoPlayerHolder {
    /** How the SDK builds its ExoPlayers; the builds need no setting yet. */
    public static final class ExoPlayerConfig {
    }

    /** How a creative asks its movie to be played; no creative sets anything yet. */
    public static final class PlayerSettings {
    }

    public final ExoPlayer player;
    public final MediaItem mediaItem;
    public final ResizableAdVideoView videoView;

    public ExoPlayerHolder(ExoPlayer player, MediaItem mediaItem, ResizableAdVideoView videoView) {
        this.player = player;
        this.mediaItem = mediaItem;
        this.videoView = videoView;
    }
}
