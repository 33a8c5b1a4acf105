/*
 * Keeps the sound choice in a volatile field, so a set on one thread is seen by current() on any
 * other; isEnabled maps ON to true.
 */
package com.elvovia.ad.internal.soundstate;

/** Whether the ad plays with sound; starts muted. */
public final class SoundState {
    public enum Sound {
        ON, OFF;

        public boolean isEnabled() {
            return this == ON;
        }
    }

    private volatile Sound current = Sound.OFF;

    public Sound current() {
        return current;
    }

    public void set(boolean enabled) {
        current = enabled ? Sound.ON : Sound.OFF;
    }
}
