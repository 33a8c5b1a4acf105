package com.elvovia.ad.internal.ad.beacon;

/** A beacon: the event it belongs to, its condition type and threshold, and where it is sent. */
public final class BeaconConfig {
    public final int eventType;
    public final int conditionType;
    public final long thresholdMs;
    public final String url;

    public BeaconConfig(int eventType, int conditionType, long thresholdMs, String url) {
        this.eventType = eventType;
        this.conditionType = conditionType;
        this.thresholdMs = thresholdMs;
        this.url = url;
    }
}
