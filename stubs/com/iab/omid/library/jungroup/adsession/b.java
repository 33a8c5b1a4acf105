/* Stand-in for the OM SDK build (com.iab.omid.library.jungroup), which no registry serves: only the members this project calls. */
package com.iab.omid.library.jungroup.adsession;

import android.view.View;

/** An ad session. */
public abstract class b {
    /** Registers the ad view. */
    public abstract void a(View adView);

    /** Starts the session. */
    public abstract void b();
}
