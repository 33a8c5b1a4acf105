/*
 * Builds a default ExoPlayer and binds it to the given TextureView, so the player draws its video
 * there without any surface handling in ExoMoviePlayer. It then bundles the player with the media
 * item and the video view in an ExoPlayerHolder; the media item is set on the player later, by
 * ExoMoviePlayer.prepare.
 */
package com.elvovia.ad.internal.movie.exoplayer;

import android.content.Context;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.elvovia.ad.internal.view.ResizableAdVideoView;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    /** Builds an ExoPlayer that shows the movie on the texture view. */
    public static ExoPlayerHolder create(Context context, ExoPlayerHolder.ExoPlayerConfig config,
                                         TextureView textureView, ResizableAdVideoView videoView,
                                         MediaItem mediaItem, ExoPlayerHolder.PlayerSettings playerSettings) {
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        player.setVideoTextureView(textureView);
        return new ExoPlayerHolder(player, mediaItem, videoView);
    }
}
