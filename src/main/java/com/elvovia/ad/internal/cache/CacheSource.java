package com.elvovia.ad.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.elvovia.ad.internal.ad.AdData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** The image cache: one file per asset URL in a folder. */
public final class CacheSource {
    public final File dir;

    public CacheSource(File dir) {
        this.dir = dir;
    }

    /** Where an asset of that URL is kept in a cache folder. */
    public static File fileIn(File dir, AdData data) {
        try {
            return new File(dir, URLEncoder.encode(data.url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public File file(AdData data) {
        return fileIn(dir, data);
    }

    /** An ImageView of the cached asset; throws when it is not cached or not an image. */
    public ImageView load(Context context, AdData data) {
        File file = file(data);
        Bitmap bitmap = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            throw new IllegalStateException("No cached image for " + data.url);
        }
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        return view;
    }
}
