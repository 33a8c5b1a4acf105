/*
 * A horizontal ProgressBar that acts as a ProgressListener: each onProgress sets the maximum to
 * the duration and the progress to the position, both in milliseconds. Both colours are parsed
 * once, at construction. A null bar colour gives a transparent bar, and a null track colour leaves
 * the default track tint.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;

import com.elvovia.ad.internal.ProgressListener;
import com.elvovia.ad.internal.context.AdContext;

/** A bar that follows the playback: customViewData is its colour, customViewConfig its track's. */
public final class CustomView extends ProgressBar implements ProgressListener {
    public final AdContext adContext;

    public CustomView(Context context, String customViewData, String customViewConfig, AdContext adContext) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        this.adContext = adContext;
        setProgressTintList(ColorStateList.valueOf(WebViewDestroyer.parseColor(customViewData)));
        if (customViewConfig != null) {
            setProgressBackgroundTintList(ColorStateList.valueOf(WebViewDestroyer.parseColor(customViewConfig)));
        }
    }

    @Override
    public void onProgress(int positionMs, int durationMs) {
        // The maximum is set first so the position is not clamped to the previous duration; for
        // example, 4000 of 10000 ms fills 40% of the bar.
        setMax(durationMs);
        setProgress(positionMs);
    }
}
