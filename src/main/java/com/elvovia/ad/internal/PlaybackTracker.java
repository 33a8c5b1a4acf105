/*
 * Reports playback events as requests to a tracking URL, with the event code, position and value
 * as query parameters. sendEvent uses the tracker's own context, while the view-through and end
 * calls take their context as an argument. HttpSender queues the requests, so these calls return
 * before anything is sent.
 */
package com.elvovia.ad.internal;

import com.elvovia.ad.internal.http.HttpSender;

/** Reports playback events to the ad's tracking URL. */
public final class PlaybackTracker {
    /**
     * Codes for the event parameter; sendEvent passes on any other code unchanged.
     */
    public static final int EVENT_VIEW_THROUGH = 4;
    public static final int EVENT_PLAYBACK_END = 5;
    public static final int EVENT_ERROR = 6;

    public static final class Options {
        public boolean reportReady;
    }

    /** Where events of an ad go, and which are sent. */
    public static final class TrackingContext {
        public final String url;
        public final Options options = new Options();

        public TrackingContext(String url) {
            this.url = url;
        }
    }

    public final TrackingContext context;
    public boolean readyTracked;

    public PlaybackTracker(TrackingContext context) {
        this.context = context;
    }

    public void sendEvent(int code, long positionMs, double value) {
        send(context, code, positionMs, value);
    }

    public void trackViewThrough(long positionMs, TrackingContext ctx) {
        send(ctx, EVENT_VIEW_THROUGH, positionMs, 0.0);
    }

    public void trackPlaybackEnd(boolean completed, long positionMs, TrackingContext ctx) {
        send(ctx, EVENT_PLAYBACK_END, positionMs, completed ? 1.0 : 0.0);
    }

    private static void send(TrackingContext ctx, int code, long positionMs, double value) {
        // Example: url "t" with a completed end at 1200 ms gives
        // "t?event=5&position=1200&value=1.0".
        HttpSender.send(ctx.url + "?event=" + code + "&position=" + positionMs + "&value=" + value);
    }
}
