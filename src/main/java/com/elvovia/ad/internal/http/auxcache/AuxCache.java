package com.elvovia.ad.internal.http.auxcache;

import android.os.Handler;

/** Where the ads' asset downloads run. */
public final class AuxCache {
    public final Handler handler;

    public AuxCache(Handler handler) {
        this.handler = handler;
    }
}
