package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.cache.CacheSource;
import com.elvovia.ad.internal.cache.MovieCacheEntry;

import java.io.File;

/** The movie cache: one file per movie URL in a folder. */
public final class MovieCache {
    public final File dir;

    public MovieCache(File dir) {
        this.dir = dir;
    }

    public File file(AdData movie) {
        return CacheSource.fileIn(dir, movie);
    }

    /** The cached movie, or null when it is not cached. */
    public MovieCacheEntry getEntry(AdData movie) {
        File file = file(movie);
        return file.isFile() ? new MovieCacheEntry(file) : null;
    }

    public void remove(AdData movie) {
        file(movie).delete();
    }
}
