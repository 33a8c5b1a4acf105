/*
 * Shows a slideshow's images one at a time inside a container and keeps rescheduling itself on the
 * Layouter's main-thread handler. Each run fills the current slot of images on first use with
 * renderer.globalContext.imageLoader. It then passes every current child of the container to
 * WebViewDestroyer.destroy and adds the current image sized to fill the container. Finally it
 * advances index and reposts itself after intervalMs. Layouter calls run() once directly, so the
 * first image appears at once.
 */
package com.elvovia.ad.internal.layouter;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.ad.custom_layout.Slideshow;
import com.elvovia.ad.internal.view.WebViewDestroyer;

public final class ImageCycler implements Runnable {
    public final Layouter renderer;
    public final Slideshow slideshow;
    public final FrameLayout container;
    /**
     * Same length as slideshow.images; a null slot means that image has not been loaded yet, and a
     * loaded view is reused on later laps when looping.
     */
    public final ImageView[] images;
    /**
     * Position of the image the next run shows; it ends equal to slideshow.images.size() when a
     * non-looping slideshow has shown its last image.
     */
    public int index;

    public ImageCycler(final Layouter renderer, final Slideshow slideshow,
                final FrameLayout container) {
        this.renderer = renderer;
        this.slideshow = slideshow;
        this.container = container;
        this.images = new ImageView[slideshow.images.size()];
        this.index = 0;
    }

    @Override
    public void run() {
        try {
            // 画像のpreload。
            final ImageView image = images[index];
            // null のときだけ画像をロードする。
            if (null == image &&
                    slideshow.images.size() > index) {
                final AdData imageData = slideshow.images.get(index);
                images[index] = renderer.globalContext.imageLoader.load(renderer.context, imageData);
            }

            for (int i = 0; i < container.getChildCount(); i++) {
                WebViewDestroyer.destroy(container.getChildAt(i));
            }

            container.addView(images[index], new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // Example with three images: after showing index 2, index becomes 3; with loop it
            // wraps to 0 and reposts, without loop 3 is not below 3, so nothing is posted and
            // cycling stops.
            index += 1;
            if (index >= slideshow.images.size() && slideshow.loop) {
                index = 0;
            }
            if (index < slideshow.images.size()) {
                renderer.handler.postDelayed(this, slideshow.intervalMs);
            }
        }
        catch (Exception e) {
            renderer.callback.reportError(new AdErrorInfo(
                    AdErrorCode.SLIDESHOW_ERROR, e));
        }
    }
}
