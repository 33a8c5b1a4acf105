/*
 * Lays out the overlay controls of a fullscreen ad on a root FrameLayout and sends their clicks
 * and the layout callbacks to the session's AdController. layoutButtons first detaches every view
 * recorded in addedViews. It then builds the secondary button, the primary button and the sound
 * image container from the LayoutConfig, and addAligned sizes and places each one. The sound
 * container holds one of two prebuilt views, and refreshLayout swaps between them to match the
 * current SoundState. Every controller call casts the LayouterCallbacks session to AdSession, so
 * the session passed in is expected to be an AdSession. LayoutConfig copies either config type and
 * fills in missing overrides from the base values.
 */
package com.elvovia.ad.internal.layouter;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.AdActivity;
import com.elvovia.ad.AdController;
import com.elvovia.ad.AdSession;
import com.elvovia.ad.DeferredAction;
import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.PlaybackTracker;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenAdConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenButtonConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenElements;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenImageConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenSizeConfig;
import com.elvovia.ad.internal.ad.fullscreen.TextButtonConfig;
import com.elvovia.ad.internal.cache.CacheSource;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.GlobalContext;
import com.elvovia.ad.internal.soundstate.SoundState;
import com.elvovia.ad.internal.view.AdLayoutView;
import com.elvovia.ad.internal.view.BaseCreativeView;
import com.elvovia.ad.internal.view.ViewBuilder;
import com.elvovia.ad.internal.view.WebViewDestroyer;
import com.elvovia.ad.internal.viewability.ViewabilityCalculator;

import java.util.HashSet;

public final class FullscreenLayouter implements Layouter.LayoutCallback {
    /**
     * Holds every view that addAligned attached to rootLayout. layoutButtons detaches these views
     * and clears the set before rebuilding, so repeated layout passes do not stack duplicate
     * controls; being a set, a view is recorded once.
     */
    public final HashSet<View> addedViews = new HashSet<>();
    @NonNull
    public final ErrorLogger logger;
    @NonNull
    public final CacheSource assetCache;
    @NonNull
    public final AdLayoutView customLayoutView;
    @NonNull
    public final LayoutConfig config;
    @NonNull
    public final ViewBuilder viewBuilder;
    @NonNull
    public final Activity activity;
    @NonNull
    public final FrameLayout rootLayout;
    @NonNull
    public final AdContext adContext;
    @NonNull
    public final SoundState soundState;
    /**
     * Typed as the empty LayouterCallbacks interface, so each use casts it to AdSession to reach
     * finished and controller.
     */
    @NonNull
    public final LayouterCallbacks session;
    @Nullable
    public ImageView imageView;
    /**
     * Created only when config.images is non-null; while it is null, refreshLayout returns without
     * doing anything.
     */
    @Nullable
    public FrameLayout container = null;
    /**
     * primaryView is shown while sound is enabled and secondaryView while it is disabled; either
     * can be null when createView finds no data for it.
     */
    @Nullable
    public View primaryView, secondaryView;
    /**
     * Shared MATCH_PARENT params, so whichever sound view is attached fills the container that
     * addAligned sized.
     */
    @NonNull
    public final FrameLayout.LayoutParams fullscreenParams =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * The AdLayoutView gets this object as its callback, so its events land in reportError,
     * openUrl, finish and the other overrides below. It also gets customLayoutFallback, which is
     * customLayoutOverride when that is set and customLayout otherwise.
     */
    public FullscreenLayouter(
            @NonNull FrameLayout rootLayout,
            @NonNull AdActivity activity,
            @NonNull AdContext adContext,
            @NonNull ErrorLogger logger,
            @NonNull BaseCreativeView baseCreativeView,
            @NonNull GlobalContext globalContext,
            @NonNull LayoutConfig config,
            @NonNull ViewBuilder viewBuilder,
            @NonNull LayouterCallbacks session,
            @NonNull SoundState soundState,
            @NonNull ViewabilityCalculator viewabilityCalculator) {
        // save the properties.
        this.rootLayout = rootLayout;
        this.activity = activity;
        this.config = config;
        this.adContext = adContext;
        this.viewBuilder = viewBuilder;
        this.session = session;
        this.soundState = soundState;

        // create the ad layout view component.
        customLayoutView =
                new AdLayoutView(
                        activity,
                        logger,
                        baseCreativeView,
                        this,
                        globalContext,
                        viewabilityCalculator,
                        config.customLayoutFallback);

        imageView = new ImageView(activity);
        // get the asset cache
        assetCache = globalContext.imageLoader;
        this.logger = logger;
    }

    /**
     * Builds one overlay element. A TEXT_BUTTON gets a rounded background and a 1px border in the
     * text colour. An IMAGE is a cached image. Returns null when that type's data is absent.
     */
    public static View createView(
            Activity activity, CacheSource cacheSource, FullscreenElements elements) {
        // Stays null for any other element type, and when the matching data is missing, so every
        // caller must check for null.
        View view = null;
        switch (elements.type) {
            case TEXT_BUTTON:
                TextButtonConfig t = elements.textButton;
                if (t != null) {
                    TextView tv = new TextView(activity);
                    tv.setText(t.text);
                    // The same text colour is reused below for the 1px stroke, so the border
                    // always matches the label.
                    tv.setTextColor(WebViewDestroyer.parseColor(t.textColor));
                    final GradientDrawable back = new GradientDrawable();
                    back.setColor(WebViewDestroyer.parseColor(t.backgroundColor));
                    back.setCornerRadius(5.0f);
                    back.setStroke(1, WebViewDestroyer.parseColor(t.textColor));
                    WebViewDestroyer.setBackground(tv, back);
                    tv.setGravity(Gravity.CENTER);
                    view = tv;
                }
                break;
            case IMAGE:
                AdData data = elements.image;
                if (data != null) {
                    view = cacheSource.load(activity, data);
                }
                break;
        }
        return view;
    }

    /**
     * Fits a box with the custom layout's base aspect ratio inside width by height and centres it.
     * It returns 0 by 0 when the AdLayoutView has no custom layout config. The cross-multiplied
     * comparison avoids a floating-point division, and each size multiplies before dividing so
     * integer truncation happens only once.
     */
    public final FrameLayout.LayoutParams createCustomLayoutParams(int width, int height) {
        CustomLayout customLayout = customLayoutView.getCustomLayoutConfig();
        if (customLayout == null) {
            return new FrameLayout.LayoutParams(0, 0);
        }
        // if width / height < customLayout.baseWidth / customLayout.baseHeight, set layout width to be known,
        // otherwise, set layout height to be known.
        if (width * customLayout.baseHeight < height * customLayout.baseWidth) {
            // Width-bound case. With width 1080, height 1920 and base 16x9, 1080*9=9720 is less
            // than 1920*16=30720, so the result is 1080 wide and 1080*9/16=607 high (truncated).
            return new FrameLayout.LayoutParams(
                    width,
                    width * customLayout.baseHeight / customLayout.baseWidth,
                    Gravity.CENTER);
        } else {
            // Height-bound case. With width 1920, height 1080 and base 9x16, 1920*16=30720 is not
            // less than 1080*9=9720, so the result is 1080*9/16=607 wide and 1080 high; equal
            // ratios also land here.
            return new FrameLayout.LayoutParams(
                    height * customLayout.baseWidth / customLayout.baseHeight,
                    height,
                    Gravity.CENTER);
        }
    }

    public final void addAligned(View view, FullscreenSizeConfig sizeConfig, int align, int W) {
        // Orientation is read at call time, so a layoutButtons call after a rotation picks up the
        // other ratio pair.
        final Configuration configuration = adContext.context.getResources().getConfiguration();

        // the height is derived from the computed width
        final int iw, ih;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Width is a fraction of W and height a fraction of that width. For example, W=1080
            // with ratio 0.2 gives iw=216, and aspect 0.5 gives ih=108; the int casts truncate.
            iw = (int) (W * sizeConfig.portraitWidthRatio);
            ih = (int) (iw * sizeConfig.portraitAspectRatio);
        } else {
            iw = (int) (W * sizeConfig.landscapeWidthRatio);
            ih = (int) (iw * sizeConfig.landscapeAspectRatio);
        }

        // Align codes not listed below leave the default unspecified gravity, which FrameLayout
        // places at top-start.
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iw, ih);
        switch (align) {
            case 6: // top center
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                break;
            case 2: // top left
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case 3: // top right
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case 7: // center left
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case 9: // center right
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case 8: // center
                lp.gravity= Gravity.CENTER;
                break;
            case 4: // bottom left
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case 5: // bottom right
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            case 10: // bottom center
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }

        // Recorded before it is attached, so the next layoutButtons pass can detach it.
        addedViews.add(view);
        view.setLayoutParams(lp);
        rootLayout.addView(view);
    }

    /**
     * Rebuilds all overlay controls from config. Only W feeds into their sizes, through
     * addAligned.
     */
    public final void layoutButtons(int W, int H) {
        // Detaching the old views first also drops the previous sound container, because it was
        // recorded in addedViews as well.
        for (final View v : addedViews) {
            WebViewDestroyer.removeFromParent(v);
        }
        addedViews.clear();

        // The secondary button is added before the primary one; later FrameLayout children draw on
        // top, so the primary button wins where the two overlap.
        FullscreenButtonConfig csb = config.secondaryButton;
        if (csb != null) {
            View secondaryButton = createView(activity, assetCache, csb.elements);
            if (secondaryButton != null) {
                secondaryButton.setOnClickListener(this::onSecondaryClick);
                addAligned(secondaryButton, csb.size, csb.align, W);
            }
        }

        FullscreenButtonConfig pb = config.primaryButton;
        if (pb != null) {
            View primaryButton = createView(activity, assetCache, pb.elements);
            if (primaryButton != null) {
                primaryButton.setOnClickListener(this::onPrimaryClick);
                addAligned(primaryButton, pb.size, pb.align, W);
            }
        }

        FullscreenImageConfig imageViews = config.images;
        if (imageViews != null) {
            // Both sound views are rebuilt on each pass, so the old ones, which may still sit in
            // the discarded container, are not reused.
            primaryView = createView(activity, assetCache, imageViews.enabledElements);
            secondaryView = createView(activity, assetCache, imageViews.disabledElements);
            container = new FrameLayout(activity);

            // Runs before the container is attached, so it already holds the view that matches the
            // current sound state when it first appears.
            refreshLayout();
            container.setOnClickListener(this::onTertiaryClick);
            addAligned(container, imageViews.size, imageViews.align, W);
        }
    }

    /**
     * Shows the view for the current sound state and removes the other one. It is a no-op before
     * layoutButtons has made a container, or when the config has no images.
     */
    public final void refreshLayout() {
        if (container == null || config.images == null) {
            return;
        }

        final boolean isSoundEnabled = soundState.current().isEnabled();

        if (isSoundEnabled) {
            WebViewDestroyer.removeFromParent(this.secondaryView);
            // The parent check stops a second addView of an already attached view, which Android
            // rejects with IllegalStateException; this makes repeated calls harmless.
            if (this.primaryView != null && this.primaryView.getParent() == null) {
                this.container.addView(this.primaryView, fullscreenParams);
            }
        } else {
            WebViewDestroyer.removeFromParent(this.primaryView);
            if (this.secondaryView != null && this.secondaryView.getParent() == null) {
                this.container.addView(this.secondaryView, fullscreenParams);
            }
        }
    }

    /**
     * Closes the ad only if the session is not finished and the controller still holds a session.
     * When soundEnabled is TRUE, a DeferredAction is also posted to the controller's handler, so
     * it runs after the current message.
     */
    private void onPrimaryClick(View view) {
        try {
            // soundEnabled is a nullable Boolean; no setting counts as false.
            boolean soundEnabled = Boolean.TRUE.equals(config.soundEnabled);
            AdSession adSession = (AdSession) this.session;
            if (!adSession.finished.get()) {
                AdController controller = adSession.controller;
                if (controller.session != null) {
                    controller.requestClose();
                    if (soundEnabled) {
                        controller.handler.post(new DeferredAction(controller));
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Same action as onActionClick, but wrapped so that errors are logged instead of thrown.
     */
    private void onSecondaryClick(View view) {
        try {
            ((AdSession) session).controller.performAction();
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Same toggle as onSoundToggleClick, with errors logged. The swap of the image happens only
     * when refreshLayout is called again.
     */
    private void onTertiaryClick(View view) {
        try {
            ((AdSession) session).controller.toggleSound();
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Same steps as onPrimaryClick but without the catch, so any exception reaches the caller.
     */
    public final void onCloseClick() {
        boolean soundEnabled = Boolean.TRUE.equals(config.soundEnabled);
        AdSession adSession = (AdSession) this.session;
        if (!adSession.finished.get()) {
            AdController controller = adSession.controller;
            if (controller.session != null) {
                controller.requestClose();
                if (soundEnabled) {
                    controller.handler.post(new DeferredAction(controller));
                }
            }
        }
    }

    /**
     * Pairs the error with the controller's playback position read at the moment of reporting.
     */
    @Override
    public final void reportError(AdErrorInfo info) {
        AdController controller = ((AdSession) session).controller;
        controller.handleError(controller.getPlaybackPosition(), info);
    }

    @Override
    public final void openUrl(String url) {
        ((AdSession) session).controller.openUrl(url);
    }

    public final void onActionClick() {
        ((AdSession) session).controller.performAction();
    }

    /**
     * A null creative view means there is nothing to replay, and the call is ignored.
     */
    @Override
    public final void replay() {
        BaseCreativeView creativeView =
                ((AdSession) session).controller.creativeView;
        if (creativeView != null) {
            creativeView.replay();
        }
    }

    public final void onSoundToggleClick() {
        ((AdSession) session).controller.toggleSound();
    }

    /**
     * Logs that the feature is unsupported, then falls back to the same close sequence as
     * onCloseClick.
     */
    public final void onPlayInFullscreenClick() {
        boolean soundEnabled = Boolean.TRUE.equals(config.soundEnabled);
        AdSession adSession = (AdSession) this.session;
        ErrorLogger.warn(
                "PLAY_IN_FULLSCREEN feature is currently not supported (ResizableFullScreen).");
        if (!adSession.finished.get()) {
            AdController controller = adSession.controller;
            if (controller.session != null) {
                controller.requestClose();
                if (soundEnabled) {
                    controller.handler.post(new DeferredAction(controller));
                }
            }
        }
    }

    /**
     * Runs only while the session is not finished and the controller still holds a session. It
     * finishes that session first, then reads the playback position, stops the creative view and
     * reports playback end with that position. Tracking is skipped when no tracker is set.
     */
    @Override
    public final void finish() {
        AdSession adSession = (AdSession) this.session;
        if (!adSession.finished.get()) {
            AdController controller = adSession.controller;
            AdSession controllerSession = controller.session;
            if (controllerSession != null) {
                controllerSession.finish();
                int position = controller.getPlaybackPosition();
                BaseCreativeView creativeView = controller.creativeView;
                if (creativeView != null) {
                    creativeView.stop();
                }
                PlaybackTracker tracker = controller.playbackTracker;
                if (tracker != null) {
                    tracker.trackPlaybackEnd(true, position, controller.trackingContext);
                }
            }
        }
    }

    @Override
    public final void pause() {
        BaseCreativeView creativeView =
                ((AdSession) session).controller.creativeView;
        if (creativeView != null) {
            creativeView.pause();
        }
    }

    /**
     * Resumes the creative view rather than restarting it; a null creative view is ignored.
     */
    @Override
    public final void play() {
        BaseCreativeView creativeView =
                ((AdSession) session).controller.creativeView;
        if (creativeView != null) {
            creativeView.resume();
        }
    }

    /**
     * toggleSound only flips the state, so the current state is checked first; this makes mute and
     * unmute safe to repeat.
     */
    @Override
    public final void mute() {
        if (soundState.current().isEnabled()) {
            ((AdSession) session).controller.toggleSound();
        }
    }

    @Override
    public final void unmute() {
        if (!soundState.current().isEnabled()) {
            ((AdSession) session).controller.toggleSound();
        }
    }

    /**
     * Declares no methods, so all controller access goes through the AdSession cast.
     */
    public interface LayouterCallbacks {}

    /**
     * An immutable copy of the layout settings. A null soundEnabled counts as false in every click
     * path that reads it.
     */
    public static final class LayoutConfig {
        @Nullable
        public final Boolean soundEnabled;
        @Nullable
        public final FullscreenButtonConfig secondaryButton;
        @Nullable
        public final FullscreenButtonConfig primaryButton;
        @Nullable
        public final FullscreenImageConfig images;
        @NonNull
        public final CustomLayout customLayout;
        @NonNull
        public final CustomLayout customLayoutFallback;
        @NonNull
        public final AdData adData;
        @NonNull
        public final AdData adDataOverride;

        public LayoutConfig(@NonNull FullscreenConfig config) {
            soundEnabled = config.soundEnabled;
            secondaryButton = config.secondaryButton;
            primaryButton = config.primaryButton;
            images = config.images;
            customLayout = config.customLayout;
            // The override is used when present, with customLayout as the fallback; this is the
            // value the AdLayoutView receives.
            customLayoutFallback =
                    config.customLayoutOverride != null
                            ? config.customLayoutOverride
                            : config.customLayout;
            adData = config.adData;
            // The data override falls back to adData, so it is never null when adData is not.
            adDataOverride =
                    config.adDataOverride != null
                            ? config.adDataOverride
                            : config.adData;
        }

        /**
         * This config type has no sound images, so no sound toggle container is ever built from
         * it.
         */
        public LayoutConfig(@NonNull FullscreenAdConfig config) {
            soundEnabled = config.soundEnabled;
            secondaryButton = config.secondaryButton;
            primaryButton = config.primaryButton;
            images = null;
            customLayout = config.customLayout;
            customLayoutFallback =
                    config.customLayoutOverride != null
                            ? config.customLayoutOverride
                            : config.customLayout;
            adData = config.adData;
            adDataOverride =
                    config.adDataOverride != null
                            ? config.adDataOverride
                            : config.adData;
        }
    }
}
