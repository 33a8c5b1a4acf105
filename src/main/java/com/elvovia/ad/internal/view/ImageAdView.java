/*
 * An image creative built on BaseCreativeView. The constructor loads the creative's placeholder
 * from the cache source into the container, fitted to the centre. Every playback call does
 * nothing. The state reads report a creative that is always ready, muted and not playing, sits at
 * position 0 and never completes. Only the duration comes from the creative's data: its
 * durationMs, or 0 when that is null.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.widget.ImageView;

import com.elvovia.ad.AdController;
import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.viewability.ViewabilityThreshold;

/** The IMAGE creative: its image, which is ready at once and never plays. */
public final class ImageAdView extends BaseCreativeView {
    public ImageAdView(Context context, AdContext adContext, AdSettings settings, AdController adController,
                       ErrorLogger errorLogger) {
        super(context, adContext, settings, adController, errorLogger);
        ImageView image = adContext.cacheSource.load(context, adContext.creative.placeholder);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        container.addView(image);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void resume() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isPlaybackCompleted() {
        return false;
    }

    @Override
    public int getCurrentPositionMs() {
        return 0;
    }

    @Override
    public int getDurationMsFromMetaData() {
        return adContext.creative.durationMs != null ? adContext.creative.durationMs : 0;
    }

    @Override
    public void setSoundEnabled(boolean enabled) {
    }

    @Override
    public boolean isMuted() {
        return true;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void updateViewability(ViewabilityThreshold threshold) {
    }

    @Override
    public void release() {
    }
}
