/*
 * Runnable that clears keep-screen-on, captures the current frame into the screenshot view, and
 * then shows the overlay stacked above that screenshot.
 */
package com.elvovia.ad.internal.view;

import android.view.View;

import androidx.annotation.NonNull;

public final class CaptureThenShowRunnable implements Runnable {
    @NonNull
    public final ResizableAdVideoView view;

    @Override
    public final void run() {
        view.rootView.setKeepScreenOn(false);
        ResizableAdVideoView.captureScreenshot(view);
        view.overlayView.setVisibility(View.VISIBLE);
    }

    public CaptureThenShowRunnable(@NonNull ResizableAdVideoView view) {
        this.view = view;
    }
}
