/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.internal;

import android.view.View;

import java.lang.ref.WeakReference;

/** A registered obstruction, its view held weakly. */
public final class f {
    public final WeakReference<View> a;

    public f(View view) {
        this.a = new WeakReference<>(view);
    }
}
