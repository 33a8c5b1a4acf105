package com.elvovia.ad.internal.http.auxcache;

import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.context.AdContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the ad's asset files that are not cached yet: the placeholder image and the movie. */
public final class AuxCacheTask implements Runnable {
    public final AuxCache auxCache;
    public final AdContext adContext;

    public AuxCacheTask(AuxCache auxCache, AdContext adContext) {
        this.auxCache = auxCache;
        this.adContext = adContext;
    }

    @Override
    public void run() {
        AdData placeholder = adContext.creative.placeholder;
        if (placeholder != null) {
            download(placeholder, adContext.cacheSource.file(placeholder));
        }
        AdData movie = adContext.creative.movie;
        if (movie != null) {
            download(movie, adContext.movieCacheIndex.file(movie));
        }
    }

    // Writes to a temporary file first, so a broken download leaves no partial asset behind.
    private static void download(AdData data, File target) {
        if (target.isFile()) {
            return;
        }
        File part = new File(target.getPath() + ".part");
        try {
            target.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(data.url).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot store " + target);
            }
        } catch (IOException e) {
            part.delete();
            ErrorLogger.warn("Asset download failed: " + data.url + ": " + e);
        }
    }
}
