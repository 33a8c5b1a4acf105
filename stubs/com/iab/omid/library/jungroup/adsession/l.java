/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.adsession;

import android.view.View;

import com.iab.omid.library.jungroup.internal.f;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The session itself. */
public final class l extends b {
    public final c configuration;
    public final d context;
    /** The registered obstructions. */
    public final List<f> c = new ArrayList<>();
    /** Whether the session has finished. */
    public boolean g;
    public boolean started;
    public WeakReference<View> adView;

    public l(c configuration, d context) {
        this.configuration = configuration;
        this.context = context;
    }

    @Override
    public void a(View adView) {
        this.adView = new WeakReference<>(adView);
    }

    @Override
    public void b() {
        started = true;
    }
}
