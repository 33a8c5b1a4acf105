/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.utils;

/** Argument checks. */
public final class i {
    private i() {
    }

    /** Throws IllegalArgumentException with the message when the value is null. */
    public static void a(String message, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
