/*
 * Static helper that returns a new StringBuilder already holding the given text.
 */
package com.elvovia.ad;

public final class AdStrings {
    private AdStrings() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
