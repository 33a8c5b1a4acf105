package com.elvovia.ad.internal;

/** Follows the playback position. */
public interface ProgressListener {
    void onProgress(int positionMs, int durationMs);
}
