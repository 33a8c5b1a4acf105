/*
 * Integer codes for text alignment, with describe turning a code into its name.
 */
package com.elvovia.ad.internal.ad.custom_layout;

/** Text gravity codes. */
public final class Gravity {
    public static final int CENTER = 1;
    public static final int START = 2;
    public static final int END = 3;

    private Gravity() {
    }

    public static String describe(int gravity) {
        switch (gravity) {
            case CENTER:
                return "CENTER";
            case START:
                return "START";
            case END:
                return "END";
            default:
                // Codes outside 1 to 3 still show their number: describe(7) returns "UNKNOWN(7)".
                return "UNKNOWN(" + gravity + ")";
        }
    }
}
