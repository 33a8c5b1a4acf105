/* Stand-in for SafeDK (com.safedk.android), outside analytics that no registry serves: it logs what it is told and passes values through unchanged. */
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public final class DetectTouchUtils {
    private DetectTouchUtils() {
    }

    public static void viewOnTouch(String sdk, View view, MotionEvent event) {
        Log.d("SafeDK", sdk + " touch " + event.getActionMasked());
    }
}
