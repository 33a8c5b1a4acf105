package com.elvovia.ad.internal.viewability;

import com.elvovia.ad.internal.ad.beacon.BeaconCriteria;

// Holds a visible ratio and a visible duration and checks them against beacon criteria.
public final class ViewabilityThreshold {
    public final double visibleRatio;
    public final double visibleDuration;

    public final boolean meetsCriteria(final BeaconCriteria beaconCriteria) {
        // RATIO checks the visible ratio and DURATION the visible duration; any other type throws.
        switch(beaconCriteria.type) {
            case RATIO: {
                // a non-positive criteria value only needs a positive ratio; otherwise it is capped at 0.99.
                final double threshold = beaconCriteria.value;
                return threshold <= 0.0 ?
                    this.visibleRatio > 0.0 :
                    this.visibleRatio >= Math.min(threshold, 0.99);
            }
            case DURATION: {
                // The duration is compared with the threshold itself, without the ratio's cap.
                final double threshold = beaconCriteria.value;
                return threshold <= 0.0 ?
                    this.visibleDuration > 0.0 :
                    this.visibleDuration >= threshold;
            }
            default: {
                throw new RuntimeException();
            }
        }
    }

    public ViewabilityThreshold(
            final double visibleRatio,
            final double visibleDuration) {
        this.visibleRatio = visibleRatio;
        this.visibleDuration = visibleDuration;
    }
}
