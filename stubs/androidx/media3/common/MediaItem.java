/* Stand-in for androidx.media3 (ExoPlayer), which no registry reached here serves: only the members this project calls, playing through android.media.MediaPlayer. */
package androidx.media3.common;

/** A movie to play, by URI. */
public final class MediaItem {
    public final String uri;

    private MediaItem(String uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(uri);
    }
}
