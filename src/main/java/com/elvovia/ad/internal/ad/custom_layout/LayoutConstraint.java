package com.elvovia.ad.internal.ad.custom_layout;

/** When an element or area shows; each is a raw code, 1 meaning no condition. */
public final class LayoutConstraint {
    public static final class Time {
        public int type = 1;
        public Integer minMs;
        public Integer maxMs;
    }

    public Time time;
    public int ready = 1;
    public int muted = 1;
}
