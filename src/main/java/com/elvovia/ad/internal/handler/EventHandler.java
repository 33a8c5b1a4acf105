package com.elvovia.ad.internal.handler;

import android.os.HandlerThread;

/** The thread the ads' background events run on; its looper is null until it is started. */
public final class EventHandler extends HandlerThread {
    public EventHandler() {
        super("elvovia-events");
    }
}
