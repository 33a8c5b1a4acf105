/*
 * Holds the file of one movie kept in the movie cache.
 */
package com.elvovia.ad.internal.cache;

import java.io.File;

/** A cached movie file. */
public final class MovieCacheEntry {
    public final File file;

    public MovieCacheEntry(File file) {
        this.file = file;
    }
}
