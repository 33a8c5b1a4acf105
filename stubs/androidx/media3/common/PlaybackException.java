/* Stand-in for androidx.media3 (ExoPlayer), which no registry reached here serves: only the members this project calls, playing through android.media.MediaPlayer. */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public PlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
