/*
 * Drives the fullscreen ad screen end to end with an image creative from TestAds. The constructor
 * adds a text close button, an image action button and a sound toggle with on and off images. Each
 * test opens the screen through TestAds.show and then inspects or clicks the layouter's root
 * views. Opened links are read back as started activity intents, and tracking calls as requests on
 * the local server, so the tests check both the views and what leaves the screen.
 */
package com.elvovia.ad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenButtonConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenElements;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenImageConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenSizeConfig;
import com.elvovia.ad.internal.ad.fullscreen.TextButtonConfig;
import com.elvovia.ad.internal.layouter.FullscreenLayouter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    private final TestAds ads = new TestAds(CreativeType.IMAGE);
    private final FullscreenConfig config = ads.config;
    private final AdController controller = ads.controller;
    private AdActivity activity;

    public AdActivityTest() throws Exception {
        // This URL is expected from the action button's click, and again once the looper runs
        // after closing.
        ads.creative.clickUrl = "https://example.com/click";
        config.soundEnabled = true;
        config.primaryButton = button(3, FullscreenElements.Type.TEXT_BUTTON);
        config.primaryButton.elements.textButton = new TextButtonConfig();
        config.primaryButton.elements.textButton.text = "Close";
        config.secondaryButton = button(4, FullscreenElements.Type.IMAGE);
        config.secondaryButton.elements.image = ads.image("action");
        config.images = new FullscreenImageConfig();
        // The sound toggle and the close button share one size object, so a change to one is seen
        // by both.
        config.images.size = config.primaryButton.size;
        config.images.enabledElements = button(0, FullscreenElements.Type.IMAGE).elements;
        config.images.enabledElements.image = ads.image("sound-on");
        config.images.disabledElements = button(0, FullscreenElements.Type.IMAGE).elements;
        config.images.disabledElements.image = ads.image("sound-off");
    }

    @After
    public void close() {
        ads.close();
    }

    /**
     * Every button gets the same ratios. In portrait the width is half the screen width and the
     * height a quarter of that width; in landscape the width is a quarter of the screen width and
     * the height half of it.
     */
    private static FullscreenButtonConfig button(int align, FullscreenElements.Type type) {
        FullscreenButtonConfig button = new FullscreenButtonConfig();
        button.align = align;
        button.elements = new FullscreenElements();
        button.elements.type = type;
        button.size = new FullscreenSizeConfig();
        button.size.portraitWidthRatio = 0.5;
        button.size.portraitAspectRatio = 0.25;
        button.size.landscapeWidthRatio = 0.25;
        button.size.landscapeAspectRatio = 0.5;
        return button;
    }

    /**
     * Returns the screen's root layout. It throws a NullPointerException when no screen opened,
     * because activity is then null.
     */
    private FrameLayout open() throws InterruptedException {
        activity = ads.show();
        return activity.layouter.rootLayout;
    }

    /**
     * Takes the next started activity intent as its action plus data URI, or returns null when
     * none is left.
     */
    private String nextOpenedUrl() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void showsTheLayoutAndItsButtonsAndTheyWork() throws Exception {
        FrameLayout root = open();
        // The four children, in order, are the content area, the action button, the close button
        // and the sound toggle frame.
        assertEquals(4, root.getChildCount());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) root.getChildAt(0).getLayoutParams();
        // Fitting the 360 by 640 base layout into the 320 by 470 test screen is bound by height:
        // 470 / 640 scales 360 down to 264.
        assertEquals(264, layoutParams.width);
        assertEquals(470, layoutParams.height);
        View close = root.getChildAt(2);
        assertEquals("Close", ((TextView) close).getText().toString());
        FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) close.getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.RIGHT, closeParams.gravity);
        // Half of the 320-pixel portrait width gives 160, and the 0.25 aspect ratio turns that
        // into a height of 40.
        assertEquals(160, closeParams.width);
        assertEquals(40, closeParams.height);

        FrameLayout sound = (FrameLayout) root.getChildAt(3);
        assertSame(activity.layouter.secondaryView, sound.getChildAt(0));
        // A click swaps the toggle's child from secondaryView to primaryView and leaves the
        // controller's sound state enabled.
        sound.performClick();
        assertSame(activity.layouter.primaryView, sound.getChildAt(0));
        assertTrue(controller.soundState.current().isEnabled());

        root.getChildAt(1).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/click", nextOpenedUrl());
        // Closing finishes the activity. Once the looper runs, one more view intent for the click
        // URL is expected, and later close or fullscreen-play calls open nothing.
        close.performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/click", nextOpenedUrl());
        activity.layouter.onCloseClick();
        activity.layouter.onPlayInFullscreenClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextOpenedUrl());
    }

    @Test
    public void everyCloseWorksWithoutASoundSetting() throws Exception {
        config.soundEnabled = null;
        open().getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
        activity.layouter.onCloseClick();
        activity.layouter.onPlayInFullscreenClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextOpenedUrl());
    }

    @Test
    public void theLayoutCallbackSideDoesWhatTheLayouterSays() throws Exception {
        open();
        FullscreenLayouter layouter = activity.layouter;
        layouter.unmute();
        layouter.unmute();
        assertTrue(controller.soundState.current().isEnabled());
        layouter.mute();
        assertTrue(!controller.soundState.current().isEnabled());
        layouter.openUrl("https://example.com/other");
        assertEquals(Intent.ACTION_VIEW + " https://example.com/other", nextOpenedUrl());
        // Each report and each finish sends one request to the tracking URL, with the event,
        // position and value shown in the assertions.
        layouter.reportError(new AdErrorInfo(AdErrorCode.SLIDESHOW_ERROR));
        assertEquals("/track?event=6&position=0&value=0.0", ads.nextRequest());
        layouter.finish();
        // Finishing twice sends only one tracking request, so the non-blocking poll afterwards
        // finds nothing.
        layouter.finish();
        assertTrue(activity.isFinishing());
        assertEquals("/track?event=5&position=0&value=1.0", ads.nextRequest());
        assertNull(ads.requests.poll());
    }

    @Test
    public void missingButtonDataIsSkippedAndLandscapeUsesItsRatios() throws Exception {
        // Without text-button data the close button is left out, so only three children remain.
        config.primaryButton.elements.textButton = null;
        FrameLayout root = open();
        assertEquals(3, root.getChildCount());
        RuntimeEnvironment.setQualifiers("+land");
        // Laid out at 470 by 320, a quarter of 470 is 117.5, which becomes 117, and half of that
        // is 58.5, which becomes 58.
        activity.layouter.layoutButtons(470, 320);
        View action = root.getChildAt(1);
        assertEquals(117, action.getLayoutParams().width);
        assertEquals(58, action.getLayoutParams().height);
    }

    @Test
    public void anAssetThatCannotBeFetchedOpensNoScreen() throws Exception {
        // The server answers unknown paths with 204 and no body, so this asset cannot be fetched.
        // show then returns null, the event handler has stopped, and the missing path appears in
        // the log.
        config.secondaryButton.elements.image = new AdData(ads.url("/missing.png"));
        assertNull(ads.show());
        assertFalse(controller.eventHandler.isAlive());
        assertTrue(ShadowLog.getLogsForTag("ElvoviaAd").stream().anyMatch(log -> log.msg.contains("/missing.png")));
    }
}
