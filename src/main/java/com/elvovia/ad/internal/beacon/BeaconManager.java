package com.elvovia.ad.internal.beacon;

import com.elvovia.ad.internal.ad.Creative;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.http.HttpSender;

import java.util.ArrayList;
import java.util.List;

/** The beacons of a playing ad. */
public final class BeaconManager {
    /** Sends a beacon to its URL with the value it fired at. */
    public static final class Sender {
        public void send(long valueMs, BeaconConfig config) {
            HttpSender.send(config.url + (config.url.contains("?") ? "&" : "?") + "value=" + valueMs);
        }
    }

    public final ArrayList<Beacon> beacons = new ArrayList<>();

    public BeaconManager(List<BeaconConfig> configs, Creative creative) {
        Sender sender = new Sender();
        for (BeaconConfig config : configs) {
            beacons.add(new Beacon(config, creative, sender));
        }
    }
}
