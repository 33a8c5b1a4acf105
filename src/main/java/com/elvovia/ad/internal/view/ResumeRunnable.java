/*
 * Runnable that sets keep-screen-on and hides the overlay; unlike resume(), it leaves the
 * screenshot view visible if it was shown.
 */
package com.elvovia.ad.internal.view;

import android.view.View;

import androidx.annotation.NonNull;

public final class ResumeRunnable implements Runnable {
    @NonNull
    public final ResizableAdVideoView view;

    @Override
    public final void run() {
        view.rootView.setKeepScreenOn(true);
        view.overlayView.setVisibility(View.GONE);
    }

    public ResumeRunnable(@NonNull ResizableAdVideoView view) {
        this.view = view;
    }
}
