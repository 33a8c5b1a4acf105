/*
 * Hosts a creative view at full size and hands it, together with this view, to a Layouter that
 * places the custom layout's elements. The creative is first detached from any earlier parent,
 * since a view can have only one. On each size change the layout pass is posted rather than run at
 * once. It then runs with the new width and height and the overlay's current playback position.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.context.GlobalContext;
import com.elvovia.ad.internal.layouter.Layouter;
import com.elvovia.ad.internal.viewability.ViewabilityCalculator;

/**
 * Shows the creative view under a custom layout: a Layouter places the layout's elements here and
 * lays them out again whenever the size changes.
 */
public final class AdLayoutView extends FrameLayout {
    public final Layouter layouter;

    public AdLayoutView(Context context, ErrorLogger logger, BaseCreativeView creativeView,
                        Layouter.LayoutCallback callback, GlobalContext globalContext,
                        ViewabilityCalculator viewabilityCalculator, CustomLayout customLayout) {
        super(context);
        WebViewDestroyer.removeFromParent(creativeView);
        addView(creativeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layouter = new Layouter(this, context, creativeView.adContext, creativeView, callback, globalContext,
                viewabilityCalculator, customLayout);
        layouter.setupTouchListener();
    }

    public CustomLayout getCustomLayoutConfig() {
        return layouter.layout;
    }

    @Override
    protected void onSizeChanged(final int width, final int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Posting lets the size change finish before the elements are placed; the width and height
        // are those captured at this change.
        post(() -> layouter.layoutElements(layouter.overlay.getCurrentPositionMs(), width, height));
    }
}
