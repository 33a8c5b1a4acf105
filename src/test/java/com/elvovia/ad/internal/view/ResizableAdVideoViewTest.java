/*
 * Robolectric tests for ResizableAdVideoView, built around an unattached AdMoviePlayer, a
 * FrameLayout for content and a TextureView. The view stacks a placeholder image, the texture, a
 * screenshot view and an overlay in the content layout. Pausing shows a captured frame in the
 * screenshot view, and the capture, overlay, pause and resume runnables each set the screenshot
 * and overlay visibilities. screenshotAndOverlay() reads both visibilities, so a test can compare
 * them as one list.
 */
package com.elvovia.ad.internal.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.TestAds;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.handler.EventHandler;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ResizableAdVideoViewTest {
    private final TestAds ads = new TestAds(CreativeType.MOVIE);
    private final AdMoviePlayer player = (AdMoviePlayer) ads.creativeView(new AdSettings(), new EventHandler());
    private final FrameLayout content = new FrameLayout(ads.context);
    private final TextureView texture = new TextureView(ads.context);
    private final ResizableAdVideoView view = new ResizableAdVideoView(ads.context, player, player, content,
            ads.cache, ads.creative.placeholder, texture);

    public ResizableAdVideoViewTest() throws Exception {
    }

    @After
    public void close() {
        ads.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Integer> screenshotAndOverlay() {
        return List.of(view.screenshotView.getVisibility(), view.overlayView.getVisibility());
    }

    @Test
    public void stacksItsViewsAndFreezesAFrameOnPause() {
        // The main looper is idled before the four children are counted and their order checked.
        idle();
        assertEquals(4, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof ImageView);
        assertEquals(List.of(texture, view.screenshotView, view.overlayView),
                List.of(content.getChildAt(1), content.getChildAt(2), content.getChildAt(3)));

        // Giving the texture a 16 by 9 size makes a frame available to capture; the last test
        // shows the capture failing without it.
        texture.layout(0, 0, 16, 9);
        view.pause();
        idle();
        // Pausing shows the screenshot, keeps the overlay hidden and clears keep-screen-on on the
        // player; resuming hides the screenshot and sets keep-screen-on again.
        assertEquals(List.of(View.VISIBLE, View.GONE), screenshotAndOverlay());
        assertFalse(player.getKeepScreenOn());
        view.resume();
        idle();
        assertEquals(List.of(View.GONE, View.GONE), screenshotAndOverlay());
        assertTrue(player.getKeepScreenOn());
    }

    @Test
    public void eachRunnableSetsTheOverlayItsWay() {
        texture.layout(0, 0, 16, 9);
        // The runnables run directly rather than on a looper. Capture-then-show makes both views
        // visible, and the pause runnable hides the overlay. After showOverlay(), a capture leaves
        // both visible and the resume runnable hides the overlay.
        new CaptureThenShowRunnable(view).run();
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), screenshotAndOverlay());
        new PauseOverlayRunnable(view).run();
        assertEquals(List.of(View.VISIBLE, View.GONE), screenshotAndOverlay());
        view.showOverlay();
        idle();
        new CaptureRunnable(view).run();
        assertEquals(List.of(View.VISIBLE, View.VISIBLE), screenshotAndOverlay());
        new ResumeRunnable(view).run();
        assertEquals(List.of(View.VISIBLE, View.GONE), screenshotAndOverlay());
    }

    @Test
    public void aSurfaceWithoutAFrameIsReported() {
        // With no layout the texture has no frame to copy, so the capture puts the player in
        // ERROR, logs under the ElvoviaAd tag and leaves the screenshot hidden.
        new CaptureRunnable(view).run();
        assertEquals(AdMoviePlayer.PlayerState.ERROR, player.state);
        assertTrue(ShadowLog.getLogsForTag("ElvoviaAd").stream().anyMatch(
                log -> log.msg.startsWith("RESIZABLE_AD_VIDEO_VIEW_TAKE_SCREENSHOT_FAILED_OTHER_EXCEPTION")));
        assertEquals(View.GONE, view.screenshotView.getVisibility());
    }
}
