/*
 * Drives a video ad creative by building one MoviePlayer backend, chosen by the ad context's
 * player type, and keeping a small playback state machine that the backend's callbacks update.
 * Viewability updates pause or start the backend. While the state is PLAYING, each update also
 * advances time-based beacons, sends progress to the layout views and to the primary and secondary
 * ad slots, and lays them out again. Completion fires any position beacons still pending, records
 * view-through and applies the creative's completion behaviour. The state starts at PREPARING and
 * moves to PAUSED on onPrepared; ERROR and PLAYBACK_COMPLETED survive reset().
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;

import com.elvovia.ad.AdController;
import com.elvovia.ad.AdSlot;
import com.elvovia.ad.AdSlots;
import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.CodeConverter;
import com.elvovia.ad.internal.EventSink;
import com.elvovia.ad.internal.PlaybackTracker;
import com.elvovia.ad.internal.ProgressListener;
import com.elvovia.ad.internal.ad.AdConfigResolver;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.format_config.AdFormatConfig;
import com.elvovia.ad.internal.ad.format_config.ViewConfig;
import com.elvovia.ad.internal.beacon.Beacon;
import com.elvovia.ad.internal.beacon.BeaconManager;
import com.elvovia.ad.internal.cache.MovieCacheEntry;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.handler.EventHandler;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.layouter.Layouter;
import com.elvovia.ad.internal.movie.HandlerMoviePlayer;
import com.elvovia.ad.internal.movie.MediaPlayerMoviePlayer;
import com.elvovia.ad.internal.movie.MoviePlayer;
import com.elvovia.ad.internal.movie.exoplayer.ExoMoviePlayer;
import com.elvovia.ad.internal.movie.exoplayer.ExoPlayerFactory;
import com.elvovia.ad.internal.movie.exoplayer.ExoPlayerHolder.ExoPlayerConfig;
import com.elvovia.ad.internal.viewability.ViewabilityThreshold;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.Map;

/**
 * Plays the ad movie through a {@link MoviePlayer}.
 */
public final class AdMoviePlayer extends BaseCreativeView implements ResizableAdVideoView.ResizableViewListener, MoviePlayer.MoviePlayerListener {
    /**
     * Held by release() while it sets suspended.
     */
    public final Object lock = new Object();

    /**
     * Starts muted; setSoundEnabled keeps it in step with the backend, and onPrepared applies it
     * again.
     */
    public boolean muted = true;

    @NonNull
    public final EventSink eventSink;

    // when set, playback stays paused whatever the viewability
    public boolean suspended;

    @NonNull
    public final MoviePlayer player;

    /**
     * Set by the backend callbacks and by reset, stop and reportError; updateViewability reads it
     * to choose between pausing and starting the backend.
     */
    @NonNull
    public PlayerState state;

    public enum PlayerState {
        ERROR, PREPARING, PLAYING, PAUSED, PLAYBACK_COMPLETED
    }

    public AdMoviePlayer(@NonNull Context context, @NonNull AdContext adContext, @NonNull AdSettings settings,
                         @NonNull AdController ad, @NonNull ErrorLogger errorLogger,
                         @NonNull EventSink eventSink,
                         @NonNull final EventHandler handler,
                         @NonNull MovieCache movCache, @NonNull final ExoPlayerConfig exoPlayerConfig) throws AdException {
        super(context, adContext, settings, ad, errorLogger);
        this.eventSink = eventSink;
        this.suspended = false;
        // The backend is created here with this object as its listener, and any AdException from
        // createMoviePlayer aborts construction.
        this.player = createMoviePlayer(context, adContext, container, errorLogger, handler, movCache, exoPlayerConfig);
        this.state = PlayerState.PREPARING;
    }

    @Override
    public final void setSoundEnabled(final boolean enabled) {
        // muted equal to enabled means the requested sound state differs from the current one; for
        // example, muted true with enabled false returns here, while muted true with enabled true
        // unmutes.
        if (muted != enabled) {
            return;
        }
        muted = !enabled;
        player.setSoundEnabled(enabled);
    }

    @Override
    public final void reset() {
        // ERROR and PLAYBACK_COMPLETED are kept; any other state goes back to PREPARING.
        if (!(state == PlayerState.ERROR || state == PlayerState.PLAYBACK_COMPLETED)) {
            state = PlayerState.PREPARING;
        }
    }

    @Override
    public final boolean isPlaybackCompleted() {
        return state == PlayerState.PLAYBACK_COMPLETED;
    }

    @Override
    public final boolean isReady() {
        // The movie is ready once the player has been prepared.
        return ad.moviePrepared;
    }

    @Override
    public final void onPlaybackStarted() {
        state = PlayerState.PLAYING;
    }

    @Override
    public final void onPlaybackPaused() {
        // A pause callback changes only PLAYING, so PREPARING, ERROR and PLAYBACK_COMPLETED are
        // not overwritten.
        if (state == PlayerState.PLAYING) {
            state = PlayerState.PAUSED;
        }
    }

    @Override
    public final boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    @Override
    public final boolean isMuted() {
        return muted;
    }

    @Override
    public final void release() {
        synchronized (lock) {
            // This sets rather than toggles, so a second call keeps the view suspended.
            suspended = true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch goes to a touch-detection utility under this package name first, then through
        // normal dispatch.
        DetectTouchUtils.viewOnTouch("com.elvovia.ad", this, event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // from API 24 on, the player is released while the window has no focus and prepared again when it regains it.
            if (!hasFocus) {
                player.release();
            } else {
                player.prepare();
            }
        }
    }

    @Override
    public final void resume() {
        // Resuming prepares the backend again, matching what happens when the window regains
        // focus.
        player.prepare();
    }

    @Override
    public final void pause() {
        // Pausing releases the backend rather than pausing it, as when the window loses focus.
        player.release();
    }

    @Override
    public final int getCurrentPositionMs() {
        return player.getCurrentPositionMs();
    }

    @Override
    public final int getDurationMsFromMetaData() {
        // Read from the creative metadata, not from the backend.
        return adContext.creative.durationMs;
    }

    @Override
    public final void stop() {
        // Only PLAYING, PAUSED and PLAYBACK_COMPLETED are stopped: the state returns to PREPARING,
        // the suspension is lifted and the backend is reset; ERROR and PREPARING are left as they
        // are.
        if (!(state == PlayerState.ERROR || state == PlayerState.PREPARING)) {
            state = PlayerState.PREPARING;
            suspended = false;
            player.reset();
        }
    }

    public final MoviePlayer createMoviePlayer(@NonNull final Context context, @NonNull final AdContext adContext,
                                               @NonNull final AdContainer container,
                                               @NonNull final ErrorLogger errorLogger,
                                               @NonNull final EventHandler handler, @NonNull final MovieCache movCache,
                                               @NonNull final ExoPlayerConfig exoPlayerConfig) throws AdException {
        // The entry may be absent for player types that stream, such as EXO_PLAYER, which uses the
        // URL directly.
        final MovieCacheEntry mce = adContext.movieCacheIndex.getEntry(adContext.creative.movie);
        // One TextureView is shared by the wrapper view and each backend variant, so screenshots
        // come from the same surface the video renders into.
        final TextureView textureView = new TextureView(context);
        // This object is passed twice, as the wrapper's listener and as the root view whose
        // keep-screen-on flag is toggled; container receives the stacked placeholder, texture,
        // screenshot and overlay views.
        final ResizableAdVideoView resizableAdVideoView = new ResizableAdVideoView(context, this, this,
                container, adContext.cacheSource, adContext.creative.placeholder, textureView);
        switch (adContext.moviePlayerType) {
            case MEDIA_PLAYER:
                return new MediaPlayerMoviePlayer(this, mce, resizableAdVideoView, textureView, errorLogger);
            case PARTIAL_CACHE:
                // The partial-cache backend runs on the event handler's looper; if the handler has
                // none, creation fails with an AdException.
                final Looper playerLooper = handler.getLooper();
                if (playerLooper == null) {
                    throw new AdException(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_CREATE_FAILED_LOOPER_UNAVAILABLE,
                            "");
                }
                return new HandlerMoviePlayer(this, mce, adContext, movCache, resizableAdVideoView, textureView, playerLooper,
                        errorLogger);
            case EXO_PLAYER:
                // Built from a media item made from the creative movie URL, together with the
                // creative's player settings and the ExoPlayer config.
                return new ExoMoviePlayer(ExoPlayerFactory.create(
                        context, exoPlayerConfig, textureView, resizableAdVideoView,
                        MediaItem.fromUri(adContext.creative.movie.url), adContext.creative.playerSettings), this);
            // Unsupported and unavailable types both fail construction, each with its own error
            // code.
            case UNSUPPORTED:
                throw new AdException(AdErrorCode.MOVIE_PLAYER_TYPE_UNSUPPORTED, "");
            case UNAVAILABLE:
                throw new AdException(AdErrorCode.MOVIE_PLAYER_TYPE_UNAVAILABLE, "");
        }
        // Reached only for NONE, which is never built.
        throw new RuntimeException("Unreachable only for compiler.");
    }

    @Override
    public final void onPlaybackCompleted(int finalPositionMs) {
        PlayerState currentState = state;
        // Completion counts only from PLAYING, so a repeated or late callback after an error, a
        // stop or an earlier completion does nothing.
        if (currentState != PlayerState.PLAYING) {
            return;
        }
        state = PlayerState.PLAYBACK_COMPLETED;
        AdController controller = ad;
        // Without a loaded ad context, completion is reported as an error at the final position,
        // and no beacons, tracking or layout run.
        if (controller.loadedAdContext.get() == null) {
            controller.handleError(finalPositionMs, new AdErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH));
        } else {
            BeaconManager beaconManager = controller.beaconManager;
            long positionMs = finalPositionMs;
            // Beacons with eventType 1 and conditionType 3 are the position beacons that
            // updateViewability fires once the position reaches thresholdMs; any still unfired are
            // forced here at the final position. Example: thresholdMs 15000 and a final position
            // of 14800 logs the mismatch and still sends 14800.
            for (Beacon beacon : beaconManager.beacons) {
                if (!beacon.fired) {
                    BeaconConfig config = beacon.config;
                    if (config.eventType != 1 || config.conditionType != 3) {
                        continue;
                    }
                    if (positionMs < config.thresholdMs) {
                        String message = String.format("eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d",
                                beacon.creativeInfo.getCcid(), beacon.config.thresholdMs, positionMs);
                        ErrorLogger.log(message);
                    }
                    beacon.fired = true;
                    beacon.sender.send(positionMs, beacon.config);
                }
            }
            PlaybackTracker tracker = controller.playbackTracker;
            if (tracker != null) {
                // View-through is recorded after the beacons, at the same final position.
                tracker.trackViewThrough(positionMs, controller.trackingContext);
            }
            AdSlots adSlots = controller.adSlots;
            if (adSlots != null) {
                adSlots.onMovieComplete();
            }
            // The loaded context is read again; if it is missing, or the format has no view
            // config, the completion behaviour falls back to 1.
            AdContext loadedContext = controller.loadedAdContext.get();
            AdFormatConfig formatConfig;
            if (loadedContext == null) {
                formatConfig = null;
            } else {
                formatConfig = AdConfigResolver.findFormatConfig(loadedContext.creative, controller.placement.formatId);
            }
            ViewConfig viewConfig;
            int completionBehavior;
            if (formatConfig != null && (viewConfig = formatConfig.viewConfig) != null) {
                completionBehavior = viewConfig.completionBehavior;
            } else {
                completionBehavior = 1;
            }
            // Action 1 stops the controller's creative view and records playback end with true,
            // action 2 does the same with false, and any other value skips both.
            int action = CodeConverter.convert(completionBehavior);
            if (action != 1) {
                if (action == 2) {
                    BaseCreativeView creativeView = controller.creativeView;
                    if (creativeView != null) {
                        creativeView.stop();
                    }
                    PlaybackTracker endTracker = controller.playbackTracker;
                    if (endTracker != null) {
                        endTracker.trackPlaybackEnd(false, positionMs, controller.trackingContext);
                    }
                }
            } else {
                BaseCreativeView creativeView = controller.creativeView;
                if (creativeView != null) {
                    creativeView.stop();
                }
                PlaybackTracker endTracker = controller.playbackTracker;
                if (endTracker != null) {
                    endTracker.trackPlaybackEnd(true, positionMs, controller.trackingContext);
                }
            }
            AdLayoutView layoutView = controller.layoutView;
            if (layoutView != null) {
                Layouter layouter = layoutView.layouter;
                // The main layout is laid out at the overlay's metadata duration, so its elements
                // are placed as for the end position.
                layouter.layoutElements(layouter.overlay.getDurationMsFromMetaData(), layouter.container.getWidth(), layouter.container.getHeight());
            }
        }
    }

    @Override
    public final void reportError(@NonNull AdErrorInfo errorInfo) {
        // Anything thrown while reporting, including by the controller, is logged here and not
        // passed on to the caller.
        try {
            // Movie errors also go to the event sink with the movie, before the state becomes
            // ERROR and the controller handles the error at the backend's current position.
            if (errorInfo.code.isMovieError) {
                eventSink.onMovieError(adContext.creative.movie);
            }
            state = PlayerState.ERROR;
            ad.handleError(player.getCurrentPositionMs(), errorInfo);
        } catch (final Throwable e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final void updateViewability(@NonNull final ViewabilityThreshold threshold) {
        // Suspension overrides viewability: a suspended player counts as below the threshold even
        // when the criteria are met.
        final boolean reachedThreshold = threshold.meetsCriteria(adContext.creative.viewabilityCondition) && !suspended;
        // This only asks the backend to pause or start; the state is not changed here, since
        // onPlaybackPaused and onPlaybackStarted are the methods that set it.
        if (!reachedThreshold && state == PlayerState.PLAYING) {
            player.pause();
        } else if (reachedThreshold && state == PlayerState.PAUSED) {
            player.start();
        }
        // Beacon, progress and layout work runs only while the state is PLAYING.
        if (state == PlayerState.PLAYING) {
            int currentPositionMs = player.getCurrentPositionMs();
            AdController controller = ad;
            AdContext loadedContext = controller.loadedAdContext.get();
            // A missing loaded context is reported as an error at the current position, and the
            // update does nothing more.
            if (loadedContext == null) {
                controller.handleError(currentPositionMs, new AdErrorInfo(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE));
            } else {
                BeaconManager beaconManager = controller.beaconManager;
                long positionMs = currentPositionMs;
                for (Beacon beacon : beaconManager.beacons) {
                    if (!beacon.fired) {
                        BeaconConfig config = beacon.config;
                        if (config.eventType != 1) {
                            continue;
                        }
                        // A position beacon fires on the first update whose position reaches
                        // thresholdMs, and sends that position.
                        if (config.conditionType == 3) {
                            if (positionMs >= config.thresholdMs) {
                                beacon.fired = true;
                                beacon.sender.send(positionMs, config);
                            }
                            continue;
                        }
                        // accumulates the played time since the previous update
                        if (beacon.tracking) {
                            long lastPositionMs = beacon.lastPositionMs;
                            // Time is added only when the position moved forward; the first update
                            // only starts tracking, and a backward jump adds nothing.
                            if (positionMs >= lastPositionMs) {
                                beacon.accumulatedMs += positionMs - lastPositionMs;
                            } else {
                                beacon.tracking = true;
                            }
                        } else {
                            beacon.tracking = true;
                        }
                        // Example: updates at 1000, 1500 and 2200 accumulate 0, 500 and 1200, so a
                        // thresholdMs of 1000 fires at 2200 and sends 1200, the accumulated time
                        // rather than the position.
                        long accumulatedMs = beacon.accumulatedMs;
                        if (accumulatedMs >= config.thresholdMs) {
                            beacon.fired = true;
                            beacon.sender.send(accumulatedMs, config);
                        }
                        // Stored on each update so the next delta starts here, which also makes a
                        // backward jump the new baseline.
                        beacon.lastPositionMs = positionMs;
                    }
                }
                // Positions past the creative duration are capped; for example, 30250 with a
                // duration of 30000 gives 30000.
                int clampedPositionMs = Math.min(currentPositionMs, loadedContext.creative.durationMs.intValue());
                AdLayoutView layoutView = controller.layoutView;
                if (layoutView != null) {
                    int durationMs = loadedContext.creative.durationMs;
                    Layouter layouter = layoutView.layouter;
                    // Each element view that is a ProgressListener gets the capped position and
                    // the duration before the elements are laid out again at that position.
                    for (Map.Entry entry : layouter.viewsByElement.entrySet()) {
                        if (entry.getValue() instanceof ProgressListener) {
                            ((ProgressListener) entry.getValue()).onProgress(clampedPositionMs, durationMs);
                        }
                    }
                    layouter.layoutElements(clampedPositionMs, layouter.container.getWidth(), layouter.container.getHeight());
                }
                AdSlots adSlots = controller.adSlots;
                // The primary and secondary slots, when present, each get the same progress
                // updates and layout as the main layout view.
                if (adSlots != null) {
                    int durationMs = loadedContext.creative.durationMs;
                    AdSlot primarySlot = adSlots.primarySlot;
                    if (primarySlot != null) {
                        Layouter layouter = primarySlot.presenter.layoutView.layouter;
                        for (Map.Entry entry : layouter.viewsByElement.entrySet()) {
                            if (entry.getValue() instanceof ProgressListener) {
                                ((ProgressListener) entry.getValue()).onProgress(clampedPositionMs, durationMs);
                            }
                        }
                        layouter.layoutElements(clampedPositionMs, layouter.container.getWidth(), layouter.container.getHeight());
                    }
                    AdSlot secondarySlot = adSlots.secondarySlot;
                    if (secondarySlot != null) {
                        Layouter layouter = secondarySlot.presenter.layoutView.layouter;
                        for (Map.Entry entry : layouter.viewsByElement.entrySet()) {
                            if (entry.getValue() instanceof ProgressListener) {
                                ((ProgressListener) entry.getValue()).onProgress(clampedPositionMs, durationMs);
                            }
                        }
                        layouter.layoutElements(clampedPositionMs, layouter.container.getWidth(), layouter.container.getHeight());
                    }
                }
            }
        }
    }

    @Override
    public final void onPrepared() {
        PlayerState currentState = state;
        // Only a preparation from PREPARING counts: it moves to PAUSED and marks the controller's
        // movie as prepared, which isReady reports.
        if (currentState == PlayerState.PREPARING) {
            state = PlayerState.PAUSED;
            AdController controller = ad;
            controller.moviePrepared = true;
            // The controller's timeout is pushed to Long.MAX_VALUE once the movie is prepared.
            controller.timeoutUptimeMs = Long.MAX_VALUE;
            PlaybackTracker tracker = controller.playbackTracker;
            // readyTracked limits the ready event to one per tracker, and it is sent only when the
            // tracker's options ask for it.
            if (tracker != null && !tracker.readyTracked) {
                tracker.readyTracked = true;
                if (tracker.context.options.reportReady) {
                    tracker.sendEvent(16, 0L, 0.0);
                }
            }
            // Applies the stored sound state again, since a player that was just prepared may not
            // have it.
            player.setSoundEnabled(!muted);
        }
    }
}
