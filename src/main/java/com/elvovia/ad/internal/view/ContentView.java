/*
 * Wraps the ImageView that the cache source loads for the content data. The image is scaled to fit
 * and fills this frame, so the element can be sized like any other view.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.cache.CacheSource;

/** Shows a content image from the cache, fitted inside the element. */
public final class ContentView extends FrameLayout {
    public ContentView(Context context, CacheSource imageLoader, AdData contentData) {
        super(context);
        ImageView image = imageLoader.load(context, contentData);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
