package com.elvovia.ad;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.layouter.FullscreenLayouter;
import com.elvovia.ad.internal.view.ViewBuilder;
import com.elvovia.ad.internal.viewability.ViewabilityCalculator;

/** The fullscreen ad screen, showing the controller that opened it. */
public final class AdActivity extends Activity {
    /** The controller being shown, handed over by {@link AdController#show}. */
    static AdController controller;

    public FullscreenLayouter layouter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdController shown = controller;
        AdContext adContext = shown.loadedAdContext.get();
        if (adContext == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        AdSession session = new AdSession(shown, this);
        shown.session = session;
        layouter = new FullscreenLayouter(root, this, adContext, new ErrorLogger(), shown.creativeView,
                shown.globalContext, new FullscreenLayouter.LayoutConfig(shown.fullscreenConfig),
                new ViewBuilder(), session, shown.soundState,
                new ViewabilityCalculator(this, adContext, shown.creativeView));
        shown.layoutView = layouter.customLayoutView;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        root.addView(layouter.customLayoutView,
                layouter.createCustomLayoutParams(metrics.widthPixels, metrics.heightPixels));
        layouter.layoutButtons(metrics.widthPixels, metrics.heightPixels);
    }
}
