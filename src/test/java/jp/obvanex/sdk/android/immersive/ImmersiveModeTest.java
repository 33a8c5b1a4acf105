/*
 * Robolectric tests for ImmersiveMode on a real activity's decor view. hideAndShow() creates a
 * mode with the given flags, calls hide() and then show(), and returns the system UI visibility
 * after each call. The second test enables a mode and feeds visibility changes straight to the
 * listener it set on the view.
 */
package jp.obvanex.sdk.android.immersive;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ImmersiveModeTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final View view = activity.getWindow().getDecorView();

    private int[] hideAndShow(int flags) {
        ImmersiveMode mode = ImmersiveMode.create(activity, view, flags);
        mode.hide();
        int hidden = view.getSystemUiVisibility();
        mode.show();
        return new int[] {hidden, view.getSystemUiVisibility()};
    }

    @Test
    public void hideAndShowApplyTheFlagsAskedFor() {
        // Flag 0 only sets low profile on hide and clears every flag on show.
        assertArrayEquals(new int[] {View.SYSTEM_UI_FLAG_LOW_PROFILE, 0}, hideAndShow(0));

        int navigation = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Flag 2 hides both the status and navigation bars and lays out under them; show keeps
        // only the two layout flags.
        int[] both = hideAndShow(2);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | navigation, both[0]);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, both[1]);

        // Flag 4 affects only the navigation bar and keeps its layout flag after show.
        int[] navigationOnly = hideAndShow(4);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | navigation, navigationOnly[0]);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, navigationOnly[1]);
    }

    @Test
    public void visibilityChangesReachTheListenerAfterEnable() {
        ImmersiveMode mode = ImmersiveMode.create(activity, view, 4);
        List<Boolean> heard = new ArrayList<>();
        mode.setListener(heard::add);
        mode.enable();
        // The listener is read from the view's shadow because enable() registers it on the view.
        View.OnSystemUiVisibilityChangeListener callback =
                Shadows.shadowOf(view).getOnSystemUiVisibilityChangeListener();

        // A hidden navigation bar is reported as false.
        callback.onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Fullscreen alone is not in the mask, so the bars count as visible and the show flags return.
        callback.onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(List.of(false, true), heard);
        // After the visible report, the view is back to mode 4's show flags.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, view.getSystemUiVisibility());

        // With the listener removed, further changes are not reported.
        mode.setListener(null);
        callback.onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        assertEquals(2, heard.size());
    }
}
