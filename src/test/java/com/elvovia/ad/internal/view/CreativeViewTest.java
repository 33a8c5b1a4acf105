package com.elvovia.ad.internal.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.TestAds;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.handler.EventHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreativeViewTest {
    private final TestAds ads = new TestAds(CreativeType.IMAGE);
    private final AdSettings settings = new AdSettings();
    private final FrameLayout root = new FrameLayout(TestAds.shownActivity());

    public CreativeViewTest() throws Exception {
        ((android.app.Activity) root.getContext()).setContentView(root);
        settings.controller = ads.controller;
    }

    @After
    public void close() {
        ads.close();
    }

    private BaseCreativeView create() throws Exception {
        return ads.creativeView(settings, new EventHandler());
    }

    @Test
    public void anAttachedImageCreativeResumesCachesOnceAndSetsTheDeadline() throws Exception {
        BaseCreativeView view = create();
        assertTrue(view instanceof ImageAdView);
        assertTrue(view.container.getChildAt(0) instanceof ImageView);
        File cached = ads.cache.file(ads.creative.placeholder);
        ads.serve("/placeholder.png", Files.readAllBytes(cached.toPath()));
        cached.delete();
        settings.active = true;
        ads.controller.remainingTimeMs = 3000L;

        root.addView(view);
        assertTrue(settings.attached);
        assertEquals(SystemClock.uptimeMillis() + 3000, ads.controller.timeoutUptimeMs);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cached.isFile());

        root.removeView(view);
        assertFalse(settings.attached);
        assertEquals(Long.MAX_VALUE, ads.controller.timeoutUptimeMs);
        cached.delete();
        root.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.isFile());
        assertEquals("/placeholder.png", ads.nextRequest());
        assertEquals(null, ads.requests.poll());
    }

    @Test
    public void inactiveOrReleasedControllersGetNoCacheRequestOrDeadline() throws Exception {
        BaseCreativeView view = create();
        root.addView(view);
        root.removeView(view);
        assertFalse(ads.controller.auxCacheRequested);

        settings.active = true;
        ads.controller.released = true;
        ads.controller.remainingTimeMs = 3000L;
        root.addView(view);
        assertFalse(ads.controller.auxCacheRequested);
        assertEquals(Long.MAX_VALUE, ads.controller.timeoutUptimeMs);
    }

    @Test
    public void measuringSizesTheContainersChildren() throws Exception {
        BaseCreativeView view = create();
        view.measure(TestAds.exactly(300), TestAds.exactly(200));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.container.getChildAt(0).getLayoutParams();
        assertEquals(300, params.width);
        assertEquals(200, params.height);
    }
}
