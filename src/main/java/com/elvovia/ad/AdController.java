/*
 * Holds one ad's state from show until its screen closes. show fetches the ad's assets on a
 * separate event looper. On success it posts back to the main looper to build the beacons, tracker
 * and creative view. It then puts itself in AdActivity's static field and starts that screen. Once
 * the screen is up, the screen and the creative view call back here for errors, closing, clicks,
 * sound and playback position. Most parts are public fields left null until open or the screen
 * sets them, so callers check them first.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.EventSink;
import com.elvovia.ad.internal.PlaybackTracker;
import com.elvovia.ad.internal.ad.Creative;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenConfig;
import com.elvovia.ad.internal.beacon.BeaconManager;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.GlobalContext;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.handler.EventHandler;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.auxcache.AuxCacheTask;
import com.elvovia.ad.internal.movie.exoplayer.ExoPlayerHolder;
import com.elvovia.ad.internal.soundstate.SoundState;
import com.elvovia.ad.internal.view.AdLayoutView;
import com.elvovia.ad.internal.view.BaseCreativeView;

import java.lang.ref.WeakReference;

/** The controller of one ad: its state while shown, and what its screen asks of it. */
public final class AdController {
    /** Where the ad is shown. */
    public static final class Placement {
        /**
         * A format identifier given by the caller and stored as is.
         */
        public final String formatId;

        public Placement(String formatId) {
            this.formatId = formatId;
        }
    }

    /**
     * Held weakly: once nothing else holds the ad context, show, performAction and openUrl do
     * nothing and the screen closes itself.
     */
    public final WeakReference<AdContext> loadedAdContext;
    public final GlobalContext globalContext;
    public final Placement placement;
    public final FullscreenConfig fullscreenConfig;
    public final SoundState soundState = new SoundState();
    /**
     * Bound to the main looper; it carries the open step and AdActivity's viewability checks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs the asset fetch off the main thread; it is quit when the fetch fails, when building the
     * creative view fails, or when the screen finishes.
     */
    public final EventHandler eventHandler = new EventHandler();
    public BeaconManager beaconManager;
    public PlaybackTracker playbackTracker;
    public PlaybackTracker.TrackingContext trackingContext;
    public AdSlots adSlots;
    public BaseCreativeView creativeView;
    public AdLayoutView layoutView;
    public AdSession session;
    public AuxCache auxCache;
    public boolean moviePrepared;
    public boolean released;
    public boolean auxCacheRequested;
    /**
     * Long.MAX_VALUE until set.
     */
    public long timeoutUptimeMs = Long.MAX_VALUE;
    public Long remainingTimeMs;

    public AdController(AdContext adContext, GlobalContext globalContext, Placement placement,
                        FullscreenConfig fullscreenConfig) {
        this.loadedAdContext = new WeakReference<>(adContext);
        this.globalContext = globalContext;
        this.placement = placement;
        this.fullscreenConfig = fullscreenConfig;
    }

    /**
     * Fetches every asset the ad names on the event thread, then builds the ad's parts and opens the
     * fullscreen ad screen. When an asset can't be fetched, no screen opens.
     */
    public void show(final Context context) {
        final AdContext adContext = loadedAdContext.get();
        if (adContext == null) {
            ErrorLogger.log("Ad not shown: its loaded ad is gone");
            return;
        }
        // Started here before its looper is read below, and not before show.
        eventHandler.start();
        auxCache = new AuxCache(new Handler(eventHandler.getLooper()));
        final AuxCacheTask task = new AuxCacheTask(auxCache, adContext, globalContext.imageLoader, fullscreenConfig);
        auxCache.handler.post(() -> {
            task.run();
            // Opens the screen only when the task reports every asset cached; otherwise nothing
            // opens and the event looper is quit.
            if (task.cached) {
                // Runs open on the main looper, where views and activities must be built.
                handler.post(() -> open(context, adContext));
            } else {
                ErrorLogger.log("Ad not shown: its assets could not be fetched");
                eventHandler.quitSafely();
            }
        });
    }

    // Builds the beacons, the tracker and the creative view, then hands this controller to the screen.
    private void open(Context context, AdContext adContext) {
        Creative creative = adContext.creative;
        // The beacons and tracking URL come from the creative as it stands now, so creative
        // changes made before show are seen.
        beaconManager = new BeaconManager(creative.beacons, creative);
        trackingContext = new PlaybackTracker.TrackingContext(creative.trackingUrl);
        trackingContext.options.reportReady = creative.reportReady;
        playbackTracker = new PlaybackTracker(trackingContext);
        AdSettings settings = new AdSettings();
        settings.active = true;
        settings.controller = this;
        // A failure here logs, quits the event looper and opens no screen, leaving creativeView
        // null.
        try {
            creativeView = BaseCreativeView.create(context, adContext, settings, this, new ErrorLogger(),
                    new EventSink(adContext.movieCacheIndex), eventHandler, adContext.movieCacheIndex,
                    new ExoPlayerHolder.ExoPlayerConfig());
        } catch (AdException | RuntimeException e) {
            ErrorLogger.log(e);
            eventHandler.quitSafely();
            return;
        }
        // AdActivity.onCreate reads this field, so it must be set before the activity starts.
        AdActivity.controller = this;
        // NEW_TASK lets this start from a non-activity context such as the application.
        context.startActivity(new Intent(context, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Logs the error, stops the creative view and tracks the error. */
    public void handleError(int positionMs, AdErrorInfo info) {
        ErrorLogger.log(info.toString());
        // Both parts may still be null when an error comes before open has built them.
        if (creativeView != null) {
            creativeView.stop();
        }
        if (playbackTracker != null) {
            // The error code is sent as its enum ordinal, together with the playback position.
            playbackTracker.sendEvent(PlaybackTracker.EVENT_ERROR, positionMs, info.code.ordinal());
        }
    }

    public void requestClose() {
        // The session is set by AdActivity.onCreate, so a close request before the screen exists
        // does nothing.
        if (session != null) {
            session.finish();
        }
    }

    /** Opens the creative's click URL. */
    public void performAction() {
        AdContext adContext = loadedAdContext.get();
        if (adContext != null && adContext.creative.clickUrl != null) {
            openUrl(adContext.creative.clickUrl);
        }
    }

    /** Flips the sound state; the creative view and the fullscreen sound image follow it. */
    public void toggleSound() {
        // For example, with sound on, enabled becomes false; the state, the creative view and the
        // sound image all switch to off.
        boolean enabled = !soundState.current().isEnabled();
        soundState.set(enabled);
        if (creativeView != null) {
            creativeView.setSoundEnabled(enabled);
        }
        // The layout is reached through the session's activity, so before the screen exists only
        // the state and creative view change.
        if (session != null && session.activity.layouter != null) {
            session.activity.layouter.refreshLayout();
        }
    }

    public void openUrl(String url) {
        AdContext adContext = loadedAdContext.get();
        if (adContext != null) {
            // Uses the ad context's own context with NEW_TASK, so the caller needs no activity;
            // when the context is gone, nothing opens.
            adContext.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public int getPlaybackPosition() {
        // 0 before open has built the creative view, or when building it failed.
        return creativeView != null ? creativeView.getCurrentPositionMs() : 0;
    }
}
