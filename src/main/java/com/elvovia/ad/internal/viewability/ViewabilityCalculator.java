package com.elvovia.ad.internal.viewability;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.util.WeakRefList;
import com.elvovia.ad.internal.view.BaseCreativeView;

import java.util.HashSet;

/**
 * Works out how much of an ad view is on screen, from the config's required area, visibility
 * offset and area mode.
 */
public final class ViewabilityCalculator {

    public final Context context;

    public final int requiredArea;
    public final double visibilityOffset;
    public final boolean useRectArea;

    /**
     * Held weakly so cached views can still be garbage collected.
     */
    public final WeakRefList<View> viewCache;

    public final Object lock = new Object();
    public boolean active = true;

    public final View adView;

    // initially null.
    public View lastView;

    public ViewabilityCalculator(
            final Context context,
            final AdContext adContext,
            final BaseCreativeView adView) {
        this.context = context;

        this.requiredArea = adContext.viewabilityConfig.requiredArea;
        this.visibilityOffset = adContext.slotConfig.visibilityOffset;
        this.useRectArea = adContext.appConfig.useRectArea;

        this.viewCache = new WeakRefList<>();

        this.adView = adView;
        this.lastView = null;

    }

    /**
     * Computes how much of the view is visible on the screen. The view counts as not visible when it or one of
     * its ancestors has zero alpha, it is not shown, the screen is off or locked, or its window is not visible.
     * Otherwise the visible rect is reduced by the siblings drawn above the view and its ancestors, except
     * those in ignoredViews, and compared with the view's scaled area.
     *
     * @return the visible fraction, or 1.0 once it reaches 1.0 minus the visibility offset
     */
    public final double getVisibleFraction(
            final HashSet<View> ignoredViews,
            final View v) {

        // Stays 0.0 on every early not-visible path, so callers always get a fraction and never an
        // error.
        double visibleFrac = 0.0; // 0% visible
        boolean isVisible = true;
        boolean hasAncestor = true;
        Object current = v;

        // check if this view is not zero alpha.
        // iterate through this to all its ancestors not to be zero alpha.
        while (isVisible && hasAncestor) {
            // The walk stops at the first parent that is not a View, normally the view root.
            if (!(current instanceof View)) {
                hasAncestor = false;
            } else {
                View current_v = (View) current;
                // Alpha at or below zero anywhere up the chain makes the whole view count as
                // hidden.
                if (current_v.getAlpha() <= 0) {
                    isVisible = false;
                } else {
                    hasAncestor = true;
                    current = current_v.getParent();
                }
            }
        }

        // Screen off, keyguard shown or a non-visible window all count as 0% even if the view
        // itself is shown.
        isVisible = isVisible &&
                v.isShown() &&
                ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE)).isScreenOn() &&
                !((KeyguardManager) this.context
                        .getSystemService(Context.KEYGUARD_SERVICE))
                        .inKeyguardRestrictedInputMode() &&
                v.getWindowVisibility() == View.VISIBLE; 

        if (!isVisible) {
            return visibleFrac; // not visible on screen right now
        }

        // walk from v up to the root; at each level, cut vr down by the siblings drawn above the current view,
        // keeping the largest part of vr that they leave uncovered.

        Rect vr = new Rect();

        final int v_width = v.getWidth();
        final int v_height = v.getHeight();
        // Int multiply; with width or height zero the area is zero and the overlap path returns
        // 0.0.
        final int v_area = v_width * v_height;

        isVisible = v.getGlobalVisibleRect(vr);
        if (!isVisible) {
            visibleFrac = 0.0; // not visible on screen right now
        } else if (this.useRectArea) {
            // Rect mode ignores overlapping siblings and scaling; zero v_area here gives NaN or
            // infinity, not 0.0.
            visibleFrac = (double) rectArea(vr) / v_area;
        } else {
            double scale = 1.0;
            View cv = v; // the view whose siblings are checked, moving up to the root
            hasAncestor = true;
            while (hasAncestor) {

                ViewParent parr = cv.getParent();
                // if ignoredViews contains this parr, its children are not checked.
                if (parr instanceof ViewGroup && !ignoredViews.contains(parr)) {
                    ViewGroup parv = (ViewGroup) parr;
                    // Children before cv in drawing order are below it, so a sibling at equal Z
                    // only covers cv once it comes after cv.
                    boolean belowBottom = true;

                    for (int iChild = 0; iChild < parv.getChildCount(); ++iChild) {
                        View brv = parv.getChildAt(iChild); // potential overlapping rectangle

                        if (brv == cv) {
                            belowBottom = false; // from now on, brv is potentially above cv
                        } else {

                            // check if brv cannot cover cv.
                            boolean cannotCover = false;
                            if (!brv.isShown()) {
                                cannotCover = true;
                            } else if (brv.getAlpha() <= 0) {
                                cannotCover = true;
                            } else if ((brv instanceof ViewGroup) && ((ViewGroup) brv).getChildCount() == 0) {
                                cannotCover = true;
                            } else if (
                            // brv is on the bottom or the order (=z) is not certain
                                    cv.getZ() > brv.getZ() ||
                                            cv.getZ() == brv.getZ() && belowBottom ||
                                            // views in ignoredViews never count as covering.
                                            ignoredViews.contains(brv)) {
                                cannotCover = true;
                            }

                            if (!cannotCover) {
                                Rect br = new Rect();

                                if (brv.getGlobalVisibleRect(br)) {
                                    // check if vr and br has overlap
                                    if (vr.right > br.left && vr.bottom > br.top && br.right > vr.left &&
                                            br.bottom > vr.top) {
                                        // If br covers vr fully, no side rect is picked and vr
                                        // becomes empty, giving 0 visible.
                                        Rect immediate_c = new Rect(0, 0, 0, 0);
                                        Rect c = immediate_c;
                                        // Of the up to four strips of vr left outside br, only the
                                        // largest is kept, e.g. vr 0,0,100,100 and br 0,0,100,30
                                        // leave 0,30,100,100.
                                        if (vr.left < br.left) {
                                            // pick one more rect, namely
                                            // vr.left, vr.top, br.left, vr.bottom
                                            immediate_c = new Rect(vr.left, vr.top, br.left, vr.bottom);
                                            c = immediate_c;
                                        }
                                        if (br.right < vr.right) {
                                            // pick one more rect, namely
                                            // a = br.right, vr.top, vr.right b = br.right, vr.bottom
                                            immediate_c = new Rect(br.right, vr.top, vr.right, vr.bottom);
                                            if (rectArea(c) < rectArea(immediate_c)) {
                                                c = immediate_c;
                                            }
                                        }
                                        if (br.bottom < vr.bottom) {
                                            // pick one more rect, namely
                                            // a = vr.left, br.bottom, vr.right b = vr.left, vr.bottom,
                                            // vr.right
                                            immediate_c = new Rect(vr.left, br.bottom, vr.right, vr.bottom);
                                            if (rectArea(c) < rectArea(immediate_c)) {
                                                c = immediate_c;
                                            }
                                        }
                                        if (vr.top < br.top) {
                                            // pick one more rect, namely
                                            // a = vr.left, vr.top, vr.right, br.top
                                            immediate_c = new Rect(vr.left, vr.top, vr.right, br.top);
                                            if (rectArea(c) < rectArea(immediate_c)) {
                                                c = immediate_c;
                                            }
                                        }

                                        // keep the largest part of vr that br leaves uncovered.
                                        vr = c;
                                    }

                                }

                            }
                        }
                    }
                }

                // make cv be its parent
                final float scaleX = cv.getScaleX();
                final float scaleY = cv.getScaleY();
                // The product of scales up the chain turns the view's unscaled area into its
                // on-screen area.
                scale *= scaleX * scaleY;
                parr = cv.getParent();
                if (!(parr instanceof View)) {
                    hasAncestor = false;
                } else {
                    cv = (View) parr;
                }
            }

            final double area = (double) v_area * scale;
            // Zero or negative scaled area gives 0.0 instead of dividing by zero.
            if (area <= 0) {
                visibleFrac = 0.0;
            } else {
                final double vr_area = (double) rectArea(vr);
                visibleFrac = vr_area / area;
            }

        }

        // Fractions within the offset of full count as fully visible, e.g. offset 0.05 turns 0.96
        // into 1.0.
        if (visibleFrac + this.visibilityOffset >= 1.0) {
            visibleFrac = 1.0;
        }

        return visibleFrac;

    }

    /**
     * No normalisation: an inverted rect can give a negative or misleading area.
     */
    public static int rectArea(final Rect a) {
        final int a_height = (a.bottom - a.top);
        final int a_width = (a.right - a.left);
        return a_height * a_width;
    }
}
