package com.elvovia.ad.internal.ad.beacon;

/** A viewability condition: a visible ratio or a visible duration to reach. */
public final class BeaconCriteria {
    public enum Type {
        RATIO, DURATION
    }

    public final Type type;
    public final double value;

    public BeaconCriteria(Type type, double value) {
        this.type = type;
        this.value = value;
    }
}
