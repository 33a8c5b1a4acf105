/*
 * Runnable that clears keep-screen-on, hides the overlay first and then captures the current frame
 * into the screenshot view beneath where it sat.
 */
package com.elvovia.ad.internal.view;

import android.view.View;

import androidx.annotation.NonNull;

public final class PauseOverlayRunnable implements Runnable {
    @NonNull
    public final ResizableAdVideoView view;

    @Override
    public final void run() {
        view.rootView.setKeepScreenOn(false);
        view.overlayView.setVisibility(View.GONE);
        ResizableAdVideoView.captureScreenshot(view);
    }

    public PauseOverlayRunnable(@NonNull ResizableAdVideoView view) {
        this.view = view;
    }
}
