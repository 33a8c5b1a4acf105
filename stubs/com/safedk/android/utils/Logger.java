/* Stand-in for SafeDK (com.safedk.android), outside analytics that no registry serves: it logs what it is told and passes values through unchanged. */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
