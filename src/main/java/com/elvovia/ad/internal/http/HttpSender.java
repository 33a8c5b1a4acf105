/*
 * Each URL is queued and requested with a plain HttpURLConnection GET, and the response is
 * discarded; callers never learn the outcome.
 */
package com.elvovia.ad.internal.http;

import com.elvovia.ad.ErrorLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends tracking requests, one at a time, off the calling thread. */
public final class HttpSender {
    /**
     * A single worker keeps requests in the order they were submitted and never runs two at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private HttpSender() {
    }

    public static void send(final String url) {
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    // Reading the status code makes the request actually go out; the body is never
                    // read.
                    connection.getResponseCode();
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Failures are only logged as warnings, and the request is not retried.
                ErrorLogger.warn("Tracking request failed: " + url + ": " + e);
            }
        });
    }
}
