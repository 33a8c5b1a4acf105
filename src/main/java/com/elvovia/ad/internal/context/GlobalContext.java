package com.elvovia.ad.internal.context;

import com.elvovia.ad.internal.cache.CacheSource;

/** What all ads share: the image cache and the settings of web and custom views. */
public final class GlobalContext {
    public static final class WebViewConfig {
        public boolean javaScriptEnabled = true;
    }

    public static final class Config {
        // the track colour of progress views
        public String customViewConfig;
    }

    public final CacheSource imageLoader;
    public final WebViewConfig webViewConfig = new WebViewConfig();
    public final Config config = new Config();

    public GlobalContext(CacheSource imageLoader) {
        this.imageLoader = imageLoader;
    }
}
