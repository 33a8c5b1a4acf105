/*
 * Wraps each added item in a WeakReference so the list does not keep items alive; cleared
 * references stay in the list.
 */
package com.elvovia.ad.internal.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** A list of weakly held items. */
public final class WeakRefList<T> {
    public List<WeakReference<T>> references = new ArrayList<>();

    public void add(T item) {
        references.add(new WeakReference<>(item));
    }
}
