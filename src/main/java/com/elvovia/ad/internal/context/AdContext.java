package com.elvovia.ad.internal.context;

import android.content.Context;

import com.elvovia.ad.internal.ad.Creative;
import com.elvovia.ad.internal.cache.CacheSource;
import com.elvovia.ad.internal.http.movcache.MovieCache;

/** A loaded ad: its creative, its settings and the caches its assets are in. */
public final class AdContext {
    /** The player a movie creative plays on; NONE is never built. */
    public enum MoviePlayerType {
        NONE, MEDIA_PLAYER, PARTIAL_CACHE, EXO_PLAYER, UNSUPPORTED, UNAVAILABLE
    }

    public static final class ViewabilityConfig {
        // 2 counts only flagged layout elements
        public int requiredArea;
    }

    public static final class SlotConfig {
        // a visible fraction this close to 1.0 counts as fully visible
        public double visibilityOffset;
    }

    public static final class AppConfig {
        public boolean useRectArea;
    }

    public final Context context;
    public final Creative creative;
    public final CacheSource cacheSource;
    public final MovieCache movieCacheIndex;
    public MoviePlayerType moviePlayerType = MoviePlayerType.MEDIA_PLAYER;
    public final ViewabilityConfig viewabilityConfig = new ViewabilityConfig();
    public final SlotConfig slotConfig = new SlotConfig();
    public final AppConfig appConfig = new AppConfig();

    public AdContext(Context context, Creative creative, CacheSource cacheSource, MovieCache movieCacheIndex) {
        this.context = context;
        this.creative = creative;
        this.cacheSource = cacheSource;
        this.movieCacheIndex = movieCacheIndex;
    }
}
