/*
 * Stacks a screenshot image and an overlay above the movie surface in the content view, and
 * switches between them as playback pauses and resumes. The instance methods post their view work
 * to a Handler on the main looper, so views are added and changed on the UI thread in the order of
 * the calls. Pausing clears keep-screen-on and freezes the last frame into the screenshot view;
 * resuming sets keep-screen-on and hides the overlay and the screenshot. Screenshot failures are
 * reported through the listener, which is cast to AdMoviePlayer.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.cache.CacheSource;
import com.elvovia.ad.internal.util.Result;

/**
 * This class is responsible for taking screenshots and managing the state and visibility of
 * overlay and screenshot views.
 */
public final class ResizableAdVideoView {

    public interface ResizableViewListener {
    }

    @NonNull
    public final ResizableViewListener listener;

    @NonNull
    public final ViewGroup rootView;

    // the view that we use to add content views.
    @NonNull
    public final ViewGroup contentView;

    @NonNull
    public final TextureView textureView;

    @NonNull
    public final Handler handler;

    // shows a screenshot of the video surface while playback is paused.
    @NonNull
    public final ImageView screenshotView;

    // added on top of the movie and screenshot views.
    @NonNull
    public final OverlayView overlayView;

    public ResizableAdVideoView(@NonNull Context context, @NonNull ResizableViewListener listener,
                                @NonNull ViewGroup rootView, @NonNull ViewGroup contentView,
                                @NonNull CacheSource cacheSource, @Nullable AdData placeholder, @NonNull TextureView textureView) {
        this.listener = listener;
        this.rootView = rootView;
        this.contentView = contentView;
        this.textureView = textureView;
        this.handler = new Handler(Looper.getMainLooper());
        // The screenshot and overlay views start hidden, so only the texture, or a placeholder
        // beneath it, shows at first.
        this.screenshotView = new ImageView(context);
        this.screenshotView.setVisibility(View.GONE);
        this.overlayView = new OverlayView(context);
        this.overlayView.setVisibility(View.GONE);
        // Without a placeholder, the texture view is the bottom-most child.
        if (placeholder != null) {
            // The placeholder loaded from the cache source is added first, so it lies under the
            // texture view; the later additions stack the screenshot and the overlay on top.
            addContentView(cacheSource.load(context, placeholder));
        }
        addContentView(textureView);
        addContentView(screenshotView);
        addContentView(overlayView);
    }

    /**
     * Reads and changes views, so it must run on the UI thread; the posted instance methods and
     * the runnables call it there.
     */
    public static void captureScreenshot(@NonNull ResizableAdVideoView view) {
        // stays null unless capturing threw
        Result screenshotResult = null;
        Bitmap screenshot = null;
        try {
            // An RGB_565 bitmap the size of the texture view is filled from the current frame; a
            // zero width or height makes createBitmap throw, which ends in the generic exception
            // case.
            Bitmap buffer = Bitmap.createBitmap(view.textureView.getWidth(), view.textureView.getHeight(), Bitmap.Config.RGB_565);
            screenshot = view.textureView.getBitmap(buffer);
        } catch (OutOfMemoryError e) {
            screenshotResult = Result.failure(new AdErrorInfo(AdErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OUT_OF_MEMORY,
                    null, e, null));
        } catch (Exception e) {
            screenshotResult = Result.failure(new AdErrorInfo(AdErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION,
                    null, e, null));
        }
        if (screenshotResult == null) {
            // getBitmap returns null when the surface is not available, and that is reported with
            // its own error code.
            if (screenshot == null) {
                screenshotResult = Result.failure(new AdErrorInfo(AdErrorCode.RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_SURFACE_UNAVAILABLE));
            } else {
                screenshotResult = Result.success(screenshot);
            }
        }
        // On failure the listener, which must be an AdMoviePlayer, reports the error and moves to
        // ERROR; on success the frame is shown above the texture view.
        if (!screenshotResult.isSuccess) {
            ((AdMoviePlayer) view.listener).reportError(screenshotResult.error);
        } else {
            view.screenshotView.setImageBitmap((Bitmap) screenshotResult.value);
            view.screenshotView.setVisibility(View.VISIBLE);
        }
    }

    public final void showOverlay() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                overlayView.setVisibility(View.VISIBLE);
            }
        });
    }

    // adds a view to contentView on the UI thread.
    public final void addContentView(@NonNull final View view) {
        // Posting keeps additions in call order, so the stacking order set up by the constructor
        // holds once the posts run.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                contentView.addView(view);
            }
        });
    }

    public final void pause() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                rootView.setKeepScreenOn(false);
                captureScreenshot(ResizableAdVideoView.this);
            }
        });
    }

    public final void resume() {
        handler.post(new Runnable() {
            @Override
            public final void run() {
                rootView.setKeepScreenOn(true);
                overlayView.setVisibility(View.GONE);
                // Hiding both the overlay and the screenshot lets the live texture show again.
                screenshotView.setVisibility(View.GONE);
            }
        });
    }
}
