/*
 * Tracks where a touch went down and, on the matching up, calls the ClickHandler only when the
 * finger moved no more than the platform's scaled touch slop on each axis. A cancel or any up
 * clears the pending tap, so a later up without a new down clicks nothing. Every event is
 * consumed.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.elvovia.ad.internal.context.AdContext;

/** Turns a tap (down, then up close by) into a click at the up position. */
public final class TouchListener implements View.OnTouchListener {
    public interface ClickHandler {
        void onClick(float x, float y);
    }

    public final ClickHandler clickHandler;
    public final AdContext adContext;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean down;

    public TouchListener(Context context, ClickHandler clickHandler, AdContext adContext) {
        this.clickHandler = clickHandler;
        this.adContext = adContext;
        // The scaled slop is in pixels for this device's density, the same unit as the event
        // coordinates.
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = true;
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Each axis is checked on its own: with a slop of 8 px, a move of 6 px right and 6
                // px down still counts as a tap.
                if (down && Math.abs(event.getX() - downX) <= touchSlop
                        && Math.abs(event.getY() - downY) <= touchSlop) {
                    clickHandler.onClick(event.getX(), event.getY());
                }
                down = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                down = false;
                break;
            default:
                break;
        }
        // Returning true claims the gesture, so this view keeps receiving the moves and the up
        // that follow the down.
        return true;
    }
}
