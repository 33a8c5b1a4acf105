/*
 * Orders layout elements ascending by zIndex through subtraction, for example zIndex 1 against 3
 * gives -2.
 */
package com.elvovia.ad.internal.layouter;

import com.elvovia.ad.internal.ad.custom_layout.LayoutElement;

import java.util.Comparator;

public final class ZIndexComparator implements Comparator<LayoutElement> {
    @Override
    public int compare(final LayoutElement e1, final LayoutElement e2) {
        return e1.zIndex - e2.zIndex;
    }
}
