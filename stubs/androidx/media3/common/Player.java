/* Stand-in for androidx.media3 (ExoPlayer), which no registry reached here serves: only the members this project calls, playing through android.media.MediaPlayer. */
package androidx.media3.common;

public interface Player {
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onIsPlayingChanged(boolean isPlaying) {
        }

        default void onPlayerError(PlaybackException error) {
        }
    }
}
