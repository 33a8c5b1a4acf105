package com.elvovia.ad.internal.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/** View helpers of the layouters. */
public final class WebViewDestroyer {
    private WebViewDestroyer() {
    }

    /** Takes the view off the screen; it stays usable, so it can be added again later. */
    public static void destroy(View view) {
        removeFromParent(view);
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** The colour of a "#RRGGBB" or "#AARRGGBB" string; none is transparent. */
    public static int parseColor(String color) {
        return color == null ? Color.TRANSPARENT : Color.parseColor(color);
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
