/*
 * Runnable that clears keep-screen-on on the video view's root and freezes the current frame into
 * its screenshot view, the same steps that pause() posts.
 */
package com.elvovia.ad.internal.view;

import androidx.annotation.NonNull;

public final class CaptureRunnable implements Runnable {
    @NonNull
    public final ResizableAdVideoView view;

    @Override
    public final void run() {
        view.rootView.setKeepScreenOn(false);
        ResizableAdVideoView.captureScreenshot(view);
    }

    public CaptureRunnable(@NonNull ResizableAdVideoView view) {
        this.view = view;
    }
}
