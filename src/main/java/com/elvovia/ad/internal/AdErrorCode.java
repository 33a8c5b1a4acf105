/*
 * The error codes the ad SDK reports, each one flagged by whether the movie itself is at fault.
 */
package com.elvovia.ad.internal;

/** What went wrong; isMovieError marks a fault of the movie itself, whose cached copy is dropped. */
public enum AdErrorCode {
    SLIDESHOW_ERROR(false),
    WEB_VIEW_RENDER_PROCESS_GONE(false),
    RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY(false),
    RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION(false),
    RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE(false),
    AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH(false),
    AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE(false),
    PARTIAL_CACHE_MOVIE_PLAYER_ERROR_CREATE_FAILED_LOOPER_UNAVAILABLE(false),
    MOVIE_PLAYER_TYPE_UNSUPPORTED(false),
    MOVIE_PLAYER_TYPE_UNAVAILABLE(false),
    /**
     * Only these last three codes set the flag, so only a missing movie file or a player error
     * counts against the movie.
     */
    MOVIE_FILE_UNAVAILABLE(true),
    MEDIA_PLAYER_ERROR(true),
    EXO_PLAYER_ERROR(true);

    public final boolean isMovieError;

    AdErrorCode(boolean isMovieError) {
        this.isMovieError = isMovieError;
    }
}
