/*
 * Each run walks the ad's assets in a fixed order: placeholder, movie, then the fullscreen images.
 * It fetches each missing one over HTTP into its cache file. Files already on disk cost no
 * request, so running the task again retries only what failed. The result lands in cached, which
 * is true only when every asset ends up stored.
 */
package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.LayoutElement;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenElements;
import com.elvovia.ad.internal.cache.CacheSource;
import com.elvovia.ad.internal.context.AdContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads the ad's asset files that are not cached yet: the placeholder image and the movie, and
 * with a fullscreen config, the images of its custom layouts, buttons and sound image into the
 * image cache.
 */
public final class AuxCacheTask implements Runnable {
    public final AuxCache auxCache;
    public final AdContext adContext;
    public final CacheSource imageCache;
    public final FullscreenConfig fullscreenConfig;
    /** Whether the last run left every asset cached. */
    public boolean cached;

    /**
     * Without an image cache or a fullscreen config, a run fetches only the placeholder and the
     * movie.
     */
    public AuxCacheTask(AuxCache auxCache, AdContext adContext) {
        this(auxCache, adContext, null, null);
    }

    public AuxCacheTask(AuxCache auxCache, AdContext adContext, CacheSource imageCache,
                        FullscreenConfig fullscreenConfig) {
        this.auxCache = auxCache;
        this.adContext = adContext;
        this.imageCache = imageCache;
        this.fullscreenConfig = fullscreenConfig;
    }

    @Override
    public void run() {
        // Reset at the start of each run, then cleared by any asset that fails.
        cached = true;
        AdData placeholder = adContext.creative.placeholder;
        if (placeholder != null) {
            // The placeholder goes to the ad's image cache and the movie to its movie cache, each
            // under its own file.
            cached &= download(placeholder, adContext.cacheSource.file(placeholder));
        }
        AdData movie = adContext.creative.movie;
        if (movie != null) {
            // &= evaluates its right side every time, so one failed asset never stops the rest
            // from being tried.
            cached &= download(movie, adContext.movieCacheIndex.file(movie));
        }
        if (fullscreenConfig != null) {
            for (AdData image : images(fullscreenConfig)) {
                // A null entry stands for an absent image and counts as cached without any
                // download.
                cached &= image == null || download(image, imageCache.file(image));
            }
        }
    }

    // Every image the screen can show: the elements of both custom layouts, the buttons and the
    // sound image; absent ones are null.
    private static List<AdData> images(FullscreenConfig config) {
        List<AdData> images = new ArrayList<>();
        // Arrays.asList accepts the null layouts, which are skipped below.
        for (CustomLayout layout : Arrays.asList(config.customLayout, config.customLayoutOverride)) {
            if (layout == null) {
                continue;
            }
            for (LayoutElement element : layout.elements) {
                // Both may be null here; run filters out the nulls, so this list need not.
                images.add(element.content.image);
                images.add(element.content.contentData);
                if (element.content.slideshow != null) {
                    images.addAll(element.content.slideshow.images);
                }
                if (element.content.imageStrip != null) {
                    images.addAll(element.content.imageStrip.images);
                }
            }
        }
        // Button and sound-image elements are gathered first, so that one loop can pull out all
        // their images.
        List<FullscreenElements> elements = new ArrayList<>();
        if (config.primaryButton != null) {
            elements.add(config.primaryButton.elements);
        }
        if (config.secondaryButton != null) {
            elements.add(config.secondaryButton.elements);
        }
        if (config.images != null) {
            elements.add(config.images.enabledElements);
            elements.add(config.images.disabledElements);
        }
        for (FullscreenElements element : elements) {
            images.add(element != null ? element.image : null);
        }
        return images;
    }

    // Writes to a temporary file first, so a broken download leaves no partial asset behind.
    private static boolean download(AdData data, File target) {
        // An existing target means an earlier download finished, because only a complete .part
        // file is ever renamed into place.
        if (target.isFile()) {
            return true;
        }
        File part = new File(target.getPath() + ".part");
        try {
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(data.url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // getInputStream already throws for error statuses; this also rejects any other
                // code that is not 200, such as 204.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                byte[] buffer = new byte[8192];
                // Copies 8 KB at a time until read signals the end of the stream by returning -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Try-with-resources closes the streams before this disconnect runs.
                connection.disconnect();
            }
            // The rename publishes the file only once it is complete; a failed rename counts as a
            // failed download.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot store " + target);
            }
            return true;
        } catch (IOException e) {
            // Any failure, including a status other than 200, removes the partial file and returns
            // false, which turns cached false.
            part.delete();
            ErrorLogger.warn("Asset download failed: " + data.url + ": " + e);
            return false;
        }
    }
}
