/*
 * Robolectric tests for BaseCreativeView with an IMAGE creative shown through TestAds. show()
 * records the controller's view and its parent, and reattach() removes and re-adds the view to run
 * its detach and attach handling. The tests check the viewability attached flag, the controller's
 * timeoutUptimeMs deadline derived from remainingTimeMs, and when the aux cache is requested.
 */
package com.elvovia.ad.internal.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.TestAds;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreativeViewTest {
    private final TestAds ads = new TestAds(CreativeType.IMAGE);
    private BaseCreativeView view;
    private ViewGroup parent;

    public CreativeViewTest() throws Exception {
        // With three seconds remaining, an attach should set the deadline to uptime + 3000; an
        // uptime of 10000 gives 13000.
        ads.controller.remainingTimeMs = 3000L;
    }

    @After
    public void close() {
        ads.close();
    }

    private void show() throws Exception {
        ads.show();
        view = ads.controller.creativeView;
        parent = (ViewGroup) view.getParent();
    }

    // Detaches and attaches the view again, then waits for the event thread.
    private void reattach() {
        parent.removeView(view);
        parent.addView(view);
        // Draining the controller's event looper lets the work that the attach started finish
        // before the assertions run.
        shadowOf(ads.controller.eventHandler.getLooper()).idle();
    }

    @Test
    public void anAttachedImageCreativeResumesCachesOnceAndSetsTheDeadline() throws Exception {
        show();
        assertTrue(view instanceof ImageAdView);
        assertTrue(view.container.getChildAt(0) instanceof ImageView);
        assertTrue(view.viewabilityState.attached);
        assertTrue(ads.controller.auxCacheRequested);

        parent.removeView(view);
        assertFalse(view.viewabilityState.attached);
        // Detaching removes the deadline by setting it to Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, ads.controller.timeoutUptimeMs);
        File cached = ads.cache.file(ads.creative.placeholder);
        cached.delete();
        ads.controller.auxCacheRequested = false;
        reattach();
        assertEquals(SystemClock.uptimeMillis() + 3000, ads.controller.timeoutUptimeMs);
        assertTrue(cached.isFile());
        cached.delete();
        // auxCacheRequested is still true from the previous attach, so this attach does not fetch
        // again; only one placeholder request is recorded.
        reattach();
        assertFalse(cached.isFile());
        assertEquals("/placeholder.png", ads.nextRequest());
        assertEquals(null, ads.requests.poll());
    }

    @Test
    public void inactiveOrReleasedControllersGetNoCacheRequestOrDeadline() throws Exception {
        show();
        // An inactive viewability state gets no cache request, and a released controller gets
        // neither a request nor a deadline.
        view.viewabilityState.active = false;
        ads.controller.auxCacheRequested = false;
        reattach();
        assertFalse(ads.controller.auxCacheRequested);

        view.viewabilityState.active = true;
        ads.controller.released = true;
        reattach();
        assertFalse(ads.controller.auxCacheRequested);
        assertEquals(Long.MAX_VALUE, ads.controller.timeoutUptimeMs);
    }

    @Test
    public void measuringSizesTheContainersChildren() throws Exception {
        show();
        // Measuring at exactly 300 by 200 copies that size into the child's layout params.
        view.measure(TestAds.exactly(300), TestAds.exactly(200));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.container.getChildAt(0).getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(200, params.height);
    }
}
