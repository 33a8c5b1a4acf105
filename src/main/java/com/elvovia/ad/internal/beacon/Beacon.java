/*
 * A per-playback record of one beacon: its config, its creative and the sender that the manager
 * shares among all its beacons, plus progress fields that start as false and zero.
 */
package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.Creative;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;

/** One beacon of a playing ad and how far it has got. */
public final class Beacon {
    public final BeaconConfig config;
    public final Creative creativeInfo;
    public final BeaconManager.Sender sender;
    public boolean fired;
    public boolean tracking;
    public long lastPositionMs;
    public long accumulatedMs;

    public Beacon(BeaconConfig config, Creative creativeInfo, BeaconManager.Sender sender) {
        this.config = config;
        this.creativeInfo = creativeInfo;
        this.sender = sender;
    }
}
