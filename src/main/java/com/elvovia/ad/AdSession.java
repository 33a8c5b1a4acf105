package com.elvovia.ad;

import com.elvovia.ad.internal.layouter.FullscreenLayouter;

import java.util.concurrent.atomic.AtomicBoolean;

/** One showing of a controller's ad on an AdActivity. */
public final class AdSession implements FullscreenLayouter.LayouterCallbacks {
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final AdController controller;
    public final AdActivity activity;

    public AdSession(AdController controller, AdActivity activity) {
        this.controller = controller;
        this.activity = activity;
    }

    /** Marks the session finished and closes the activity, the first time only. */
    public void finish() {
        if (finished.compareAndSet(false, true)) {
            activity.finish();
        }
    }
}
