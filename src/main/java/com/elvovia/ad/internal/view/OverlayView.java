package com.elvovia.ad.internal.view;

import android.content.Context;
import android.view.View;

/** A plain translucent shape laid over the paused frame. */
public final class OverlayView extends View {
    public OverlayView(Context context) {
        super(context);
        setBackgroundColor(0x80000000);
    }
}
