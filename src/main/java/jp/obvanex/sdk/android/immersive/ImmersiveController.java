/*
 * Controls a view's system bars. The constructor turns bits of the flags value into one system UI
 * flag set for showing and one for hiding. hide and show apply those sets directly. enable
 * registers a listener that reports each visibility change to the listener inherited from
 * ImmersiveMode.
 */
package jp.obvanex.sdk.android.immersive;

import android.app.Activity;
import android.view.View;

public class ImmersiveController extends ImmersiveMode {

    private boolean systemUiVisible = true;
    /**
     * Bars count as hidden when any bit of visibilityMask is set in the reported visibility;
     * otherwise showFlags is reapplied.
     */
    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            boolean visible;

            if ((visibility & visibilityMask) != 0) {
                visible = false;
            } else {
                // System bars came back: keep the layout flags applied
                view.setSystemUiVisibility(showFlags);
                visible = true;
            }

            // The inherited listener is notified before systemUiVisible is updated.
            listener.onVisibilityChanged(visible);
            systemUiVisible = visible;
        }
    };

    private int showFlags = 0;
    /**
     * Low-profile is always part of hiding and of the hidden test, whatever flags holds.
     */
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int visibilityMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    protected ImmersiveController(Activity activity, View view, int flags) {
        super(activity, view, flags);

        // Bit value 2 also passes the 6 test below, so flags = 2 adds both fullscreen and
        // navigation flags.
        if ((this.flags & 2) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // True for bit 2 or bit 4; for example, flags = 4 adds only the navigation flags.
        if ((this.flags & 6) != 0) {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            visibilityMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public void enable() {
        // Until this runs, hide and show still work, but no visibility change is reported.
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    public void hide() {
        view.setSystemUiVisibility(hideFlags);
    }

    @Override
    public void show() {
        view.setSystemUiVisibility(showFlags);
    }
}
