/*
 * Base frame for an ad creative. The static factory picks an image or movie subclass from the ad's
 * creative type. Each instance wraps one AdContainer that fills it. The attach and detach
 * callbacks flip the attached flag on the shared AdSettings and, while the ad is active, resume or
 * pause the controller's creative view and start or stop its timeout. onMeasure resizes the
 * container's children to the size the parent offers, and touches are reported before normal
 * dispatch.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvovia.ad.AdController;
import com.elvovia.ad.AdStrings;
import com.elvovia.ad.CreativeType;
import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.EventSink;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.handler.EventHandler;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.auxcache.AuxCacheTask;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.movie.exoplayer.ExoPlayerHolder;
import com.elvovia.ad.internal.viewability.ViewabilityThreshold;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public abstract class BaseCreativeView extends FrameLayout {

    /**
     * Chooses the subclass with a switch on the creative type. The IMAGE view gets only the common
     * arguments; the MOVIE player also takes the event, cache and player objects.
     */
    public static BaseCreativeView create(
            final Context context,
            final AdContext adContext,
            final AdSettings viewabilityState,
            final AdController adController,
            final ErrorLogger errorLogger,
            final EventSink eventSink,
            final EventHandler eventHandler,
            final MovieCache movieCache,
            final ExoPlayerHolder.ExoPlayerConfig movieConfig) throws AdException {

        final CreativeType creativeType = adContext.creative.creativeType;

        switch(creativeType) {

            case IMAGE:
                return new ImageAdView(context, adContext, viewabilityState, adController, errorLogger);

            case MOVIE:
                return new AdMoviePlayer(context, adContext, viewabilityState, adController, errorLogger, eventSink, eventHandler, movieCache, movieConfig);
        }

        // Reached by any creative type that has no case above. The message carries the type's
        // value, and the method throws an unchecked exception rather than the declared
        // AdException.
        final String errMsg = AdStrings.newBuilder("Unknown CreativeType: ").append(creativeType.value).toString();
        throw new RuntimeException(errMsg);
    }

    public final Context context;
    public final AdContext adContext;
    public final AdController ad;
    public final AdContainer container;

    public final AdSettings viewabilityState;
    public final ErrorLogger errorLogger;

    public BaseCreativeView(
            final Context context,
            final AdContext adContext,
            final AdSettings viewabilityState,
            final AdController adController,
            final ErrorLogger errorLogger) {
        super(context);

        this.context = context;
        this.adContext = adContext;
        this.ad = adController;

        this.viewabilityState = viewabilityState;
        this.errorLogger = errorLogger;


        // The container starts at 0x0. The first onMeasure whose specs differ from the stored ones
        // (both start at 0) gives its children real sizes.
        FrameLayout.LayoutParams zero = new FrameLayout.LayoutParams(0, 0); // these will be replaced onMeasure
        this.container = new AdContainer(context, zero);
        final FrameLayout.LayoutParams adViewLayoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The container itself always matches this view; only the children's LayoutParams are
        // resized.
        addView(container, adViewLayoutParams);

    }

    public abstract boolean isReady();
    public abstract void resume();
    public abstract void pause();
    public abstract void stop();
    public abstract void reset();
    public abstract boolean isPlaybackCompleted();

    // Plays the creative again from the start.
    public void replay() {
        // Stop must come first so that the subclass's resume starts again from the beginning
        // rather than continuing.
        stop();
        resume();
    }
    // query the current playback location.
    public abstract int getCurrentPositionMs();
    public abstract int getDurationMsFromMetaData();

    public abstract void setSoundEnabled(final boolean enabled);
    public abstract boolean isMuted();
    public abstract boolean isPlaying();

    public abstract void updateViewability(final ViewabilityThreshold threshold);


    // Marks the view as attached; if the ad is active, resumes the controller's creative view,
    // requests the aux cache once and starts the timeout.
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The guard makes repeated attach callbacks no-ops; the flag lives on the shared
        // AdSettings, so other views sharing it see the change too.
        if (!this.viewabilityState.attached) {
            this.viewabilityState.attached = true;
            if (this.viewabilityState.active) {
                final AdController controller = this.viewabilityState.controller;
                final BaseCreativeView creativeView = controller.creativeView;
                if (creativeView != null) {
                    // This resumes the controller's current creative view, which need not be this
                    // instance.
                    creativeView.resume();
                }
                if (!controller.released) {
                    final AdContext currentContext = controller.loadedAdContext.get();
                    // auxCacheRequested is set only after posting, so at most one AuxCacheTask is
                    // posted per controller; nothing is posted while no ad context is loaded.
                    if (!controller.auxCacheRequested && currentContext != null) {
                        final AuxCache auxCache = controller.auxCache;
                        auxCache.handler.post(new AuxCacheTask(auxCache, currentContext));
                        controller.auxCacheRequested = true;
                    }
                    // A null remainingTimeMs means no timeout runs. Otherwise the deadline is
                    // re-based on uptime, e.g. 5000 ms remaining at uptime 100000 gives a deadline
                    // of 105000.
                    if (controller.remainingTimeMs != null) {
                        final long uptimeMillis = SystemClock.uptimeMillis();
                        controller.timeoutUptimeMs = controller.remainingTimeMs + uptimeMillis;
                    }
                }
            }
        }
    }

    // Marks the view as detached; if the ad was active, stops the timeout and pauses the creative view.
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The method acts only after a matching attach, so a second detach callback changes
        // nothing.
        if (this.viewabilityState.attached) {
            boolean needToPause = false;
            if (this.viewabilityState.active) {
                needToPause = true;
            }
            this.viewabilityState.attached = false;
            if (needToPause) {
                final AdController controller = this.viewabilityState.controller;
                // A Long.MAX_VALUE deadline is never reached, so the timeout is frozen while
                // detached; the next attach recomputes it from remainingTimeMs.
                controller.timeoutUptimeMs = Long.MAX_VALUE;
                final BaseCreativeView creativeView = controller.creativeView;
                if (creativeView != null) {
                    creativeView.pause();
                }
            }
        }
    }


    /**
     * The last measure specs seen; comparing whole specs means a mode change at the same size also
     * rebuilds the params.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        try {
            // MeasureSpec contains 30 bits of size + 2 bit flag
            if (this.lastWidthSpec != widthMeasureSpec || this.lastHeightSpec != heightMeasureSpec) {
                // view size changed.  we got a new LayoutParams.

                this.lastWidthSpec = widthMeasureSpec;
                this.lastHeightSpec = heightMeasureSpec;

                final int outerWidth = View.MeasureSpec.getSize(widthMeasureSpec);
                final int outerHeight = View.MeasureSpec.getSize(heightMeasureSpec);

                // replace the LayoutParams held by this.container
                final AdContainer container = this.container;
                // A single LayoutParams object is stored on the container and shared by every
                // child, sized to the offered width and height.
                final FrameLayout.LayoutParams params = container.layoutParams = new FrameLayout.LayoutParams(outerWidth, outerHeight);
                for (int i = 0; i < container.getChildCount(); i++) {
                    container.getChildAt(i).setLayoutParams(params);
                }
            }

        } catch (final Throwable e) {
            // A failure while resizing is logged and swallowed, so super.onMeasure below still
            // runs and the measured size is still set.
            ErrorLogger.log(e);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Each touch is reported with this view and the package name before normal dispatch, whose
        // result is returned unchanged.
        DetectTouchUtils.viewOnTouch("com.elvovia.ad", this, ev);
        return super.dispatchTouchEvent(ev);
    }

    public abstract void release();
}
