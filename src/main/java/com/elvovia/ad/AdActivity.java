/*
 * Hosts the ad that AdController.show handed over through a static field. onCreate builds the
 * fullscreen layout from the controller's config and puts the custom layout view and buttons in a
 * root FrameLayout. While resumed, a check posted on the controller's main-thread handler repeats
 * every 200 ms. It tells the creative view how much of it is visible and for how long. The event
 * thread is quit only when the screen is finishing.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.layouter.FullscreenLayouter;
import com.elvovia.ad.internal.view.ViewBuilder;
import com.elvovia.ad.internal.viewability.ViewabilityCalculator;
import com.elvovia.ad.internal.viewability.ViewabilityThreshold;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/** The fullscreen ad screen, showing the controller that opened it. */
public final class AdActivity extends Activity {
    /** How often the creative's viewability is checked while the screen is resumed. */
    static final long VIEWABILITY_CHECK_INTERVAL_MS = 200;

    /** The controller being shown, handed over by {@link AdController#show}. */
    static AdController controller;

    /**
     * Built in onCreate and left null when the ad context is gone; onResume then starts no
     * viewability checks.
     */
    public FullscreenLayouter layouter;
    private AdController shown;
    private ViewabilityCalculator viewabilityCalculator;
    /**
     * Uptime at which the creative became visible, or -1 while it is not visible.
     */
    private long visibleSinceMs = -1;
    private final Runnable viewabilityCheck = this::checkViewability;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the static controller at creation, so a later show replacing
        // AdActivity.controller does not change this screen.
        shown = controller;
        AdContext adContext = shown.loadedAdContext.get();
        // The controller holds the ad context only weakly; once it has been collected, the screen
        // closes at once.
        if (adContext == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        AdSession session = new AdSession(shown, this);
        shown.session = session;
        viewabilityCalculator = new ViewabilityCalculator(this, adContext, shown.creativeView);
        layouter = new FullscreenLayouter(root, this, adContext, new ErrorLogger(), shown.creativeView,
                shown.globalContext, new FullscreenLayouter.LayoutConfig(shown.fullscreenConfig),
                new ViewBuilder(), session, shown.soundState, viewabilityCalculator);
        shown.layoutView = layouter.customLayoutView;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Added before the buttons, so the custom layout view is child 0 of root.
        root.addView(layouter.customLayoutView,
                layouter.createCustomLayoutParams(metrics.widthPixels, metrics.heightPixels));
        layouter.layoutButtons(metrics.widthPixels, metrics.heightPixels);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (layouter != null) {
            // The check reposts itself, so this one post keeps it running until onPause removes
            // it.
            shown.handler.post(viewabilityCheck);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown.handler.removeCallbacks(viewabilityCheck);
        // Resetting the start time means time spent paused is never counted as visible time.
        visibleSinceMs = -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            // Skipped on a configuration-change recreate, where isFinishing is false, so the event
            // thread outlives that recreation.
            shown.eventHandler.quitSafely();
        }
    }

    // Hands the creative view the fraction of it that is visible, the layout's own views not counted
    // as covering it, and how long it has stayed visible.
    private void checkViewability() {
        // The view cache is copied under the calculator's lock; a cleared reference adds null to
        // the set.
        HashSet<View> layoutViews = new HashSet<>();
        synchronized (viewabilityCalculator.lock) {
            for (WeakReference<View> view : viewabilityCalculator.viewCache.references) {
                layoutViews.add(view.get());
            }
        }
        double fraction = viewabilityCalculator.getVisibleFraction(layoutViews, shown.creativeView);
        long now = SystemClock.uptimeMillis();
        // For example: a check at 1000 ms seeing 0.6 visible sets the start to 1000 and reports 0
        // ms. At 1200 ms it reports 200 ms. A check at 1400 ms seeing 0 resets the start and
        // reports 0 ms.
        if (fraction <= 0) {
            visibleSinceMs = -1;
        } else if (visibleSinceMs < 0) {
            visibleSinceMs = now;
        }
        shown.creativeView.updateViewability(
                new ViewabilityThreshold(fraction, visibleSinceMs < 0 ? 0 : now - visibleSinceMs));
        shown.handler.postDelayed(viewabilityCheck, VIEWABILITY_CHECK_INTERVAL_MS);
    }
}
