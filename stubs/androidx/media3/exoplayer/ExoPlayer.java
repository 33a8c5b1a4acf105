/* Stand-in for androidx.media3 (ExoPlayer), which no registry reached here serves: only the members this project calls, playing through android.media.MediaPlayer. */
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ExoPlayer implements Player {
    public static final class Builder {
        /**
         * The context is ignored in this stub, unlike the real Builder, which uses it to set up
         * the player.
         */
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    private final List<Player.Listener> listeners = new ArrayList<>();
    private MediaItem mediaItem;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;
    private boolean ready;
    private long pendingSeekMs;
    private float volume = 1f;

    private ExoPlayer() {
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    /** Loads the media item; listeners hear STATE_READY once it can play. */
    public void prepare() {
        // Calling stop here clears a position given to seekTo before prepare, whereas ExoPlayer
        // keeps such a seek and starts from it.
        stop();
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            ready = true;
            if (pendingSeekMs > 0) {
                mp.seekTo((int) pendingSeekMs);
            }
            for (Player.Listener listener : new ArrayList<>(listeners)) {
                listener.onPlaybackStateChanged(STATE_READY);
            }
        });
        player.setOnCompletionListener(mp -> {
            for (Player.Listener listener : new ArrayList<>(listeners)) {
                listener.onPlaybackStateChanged(STATE_ENDED);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail(new PlaybackException("MediaPlayer error " + what + "/" + extra, null));
            return true;
        });
        try {
            player.setDataSource(mediaItem.uri);
            if (textureView != null && textureView.isAvailable()) {
                player.setSurface(new Surface(textureView.getSurfaceTexture()));
            }
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new PlaybackException(e.getMessage(), e));
        }
    }

    public void seekTo(long positionMs) {
        if (ready) {
            mediaPlayer.seekTo((int) positionMs);
        } else {
            pendingSeekMs = positionMs;
        }
    }

    public void play() {
        // A play call made before the media is ready is dropped in this stub, whereas ExoPlayer
        // records it and starts playback once ready.
        if (ready && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            for (Player.Listener listener : new ArrayList<>(listeners)) {
                listener.onIsPlayingChanged(true);
            }
        }
    }

    public void pause() {
        if (ready && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            for (Player.Listener listener : new ArrayList<>(listeners)) {
                listener.onIsPlayingChanged(false);
            }
        }
    }

    /** Drops the loaded media; prepare loads it again. */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        ready = false;
        pendingSeekMs = 0;
    }

    public long getCurrentPosition() {
        return ready ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private void fail(PlaybackException error) {
        for (Player.Listener listener : new ArrayList<>(listeners)) {
            listener.onPlayerError(error);
        }
    }
}
