package com.elvovia.ad.internal;

import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.http.movcache.MovieCache;

/** Takes the events of a playing ad that concern its caches. */
public final class EventSink {
    public final MovieCache movieCache;

    public EventSink(MovieCache movieCache) {
        this.movieCache = movieCache;
    }

    /** The movie failed, so its cached copy is dropped. */
    public void onMovieError(AdData movie) {
        movieCache.remove(movie);
    }
}
