/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.a;

/** The SDK's state. */
public final class a {
    /** Whether the SDK is active; sessions may be created only then. */
    public static boolean a;

    private a() {
    }

    public static void activate() {
        a = true;
    }
}
