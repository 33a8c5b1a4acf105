/*
 * Tests the custom-layout Layouter with a movie creative's AdMoviePlayer overlay in a 720 by 1280
 * container. That container is twice the 360 by 640 base layout, so base coordinates and sizes
 * appear doubled in the assertions. Helpers add elements and click areas to the shared layout.
 * layouter() fetches the assets, then builds a fresh ViewabilityCalculator and a Layouter with a
 * recording callback. Tests then call layoutElements with a playback time and the container size,
 * or call isConditionMet or setupTouchListener. They check the container's children, the
 * calculator's registered views and the calls that reach the callback.
 */
package com.elvovia.ad.internal.layouter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.TestAds;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.ad.custom_layout.ClickArea;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.LayoutConstraint;
import com.elvovia.ad.internal.ad.custom_layout.LayoutElement;
import com.elvovia.ad.internal.ad.custom_layout.Slideshow;
import com.elvovia.ad.internal.ad.custom_layout.TextConfig;
import com.elvovia.ad.internal.ad.format_config.FormatConfig;
import com.elvovia.ad.internal.handler.EventHandler;
import com.elvovia.ad.internal.view.AdMoviePlayer;
import com.elvovia.ad.internal.view.BaseCreativeView;
import com.elvovia.ad.internal.view.ContentView;
import com.elvovia.ad.internal.view.CustomView;
import com.elvovia.ad.internal.viewability.ViewabilityCalculator;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LayouterTest {
    private final TestAds ads = new TestAds(CreativeType.MOVIE);
    /**
     * The creative is a movie, so the creative view is cast to AdMoviePlayer. It is not added to
     * the container here.
     */
    private final AdMoviePlayer overlay = (AdMoviePlayer) ads.creativeView(new AdSettings(), new EventHandler());
    private final FrameLayout container = TestAds.containerIn(720, 1280);
    private final CustomLayout layout = ads.config.customLayout;
    private final TestAds.Callback callback = new TestAds.Callback();
    private ViewabilityCalculator calculator;
    private Layouter layouter;

    public LayouterTest() throws Exception {
    }

    @After
    public void close() {
        ads.close();
    }

    /**
     * Assets are fetched before the Layouter is built, so images and slides are already cached.
     */
    private Layouter layouter() {
        ads.fetch();
        calculator = new ViewabilityCalculator(ads.context, ads.adContext, overlay);
        layouter = new Layouter(container, ads.context, ads.adContext, overlay, callback, ads.global, calculator, layout);
        return layouter;
    }

    /**
     * Each element joins the shared layout as soon as it is made, so the next layouter() call sees
     * it.
     */
    private LayoutElement element(int type, int left, int top, int width, int height, int zIndex) {
        LayoutElement element = new LayoutElement();
        element.content.type = type;
        element.left = left;
        element.top = top;
        element.width = width;
        element.height = height;
        element.zIndex = zIndex;
        layout.elements.add(element);
        return element;
    }

    private LayoutElement text(String text, int zIndex) {
        LayoutElement element = element(1, 10, 20, 100, 50, zIndex);
        element.content.text = new TextConfig();
        element.content.text.text = text;
        element.content.text.textColor = "#ffffff";
        return element;
    }

    /**
     * Builds a time constraint. A null bound leaves that side unset.
     */
    private static LayoutConstraint time(int type, Integer minMs, Integer maxMs) {
        LayoutConstraint constraint = new LayoutConstraint();
        constraint.time = new LayoutConstraint.Time();
        constraint.time.type = type;
        constraint.time.minMs = minMs;
        constraint.time.maxMs = maxMs;
        return constraint;
    }

    @Test
    public void buildsEachElementScaledInZIndexOrderAndRegistersItOnce() throws Exception {
        text("Hi<br>there", 3);
        element(2, 0, 0, 360, 320, 1).content.image = ads.image("banner");
        element(4, 0, 320, 360, 320, 2).content.format = new FormatConfig();
        // Layout runs twice, to show that a second pass adds no duplicate views.
        layouter().layoutElements(0, 720, 1280);
        layouter.layoutElements(0, 720, 1280);

        // Children come out in zIndex order: the image at 1, the HTML at 2 and the text at 3, not
        // the order in which they were added.
        assertEquals(3, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof ImageView);
        assertTrue(container.getChildAt(1) instanceof WebView);
        TextView textView = (TextView) container.getChildAt(2);
        // The <br> in the text becomes a line break.
        assertEquals("Hi\nthere", textView.getText().toString());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
        // A scale of 2 turns width 100, height 50, left 10 and top 20 into 200, 100, 20 and 40.
        assertEquals(List.of(200, 100, 20, 40), List.of(params.width, params.height, params.leftMargin, params.topMargin));
        // Each of the three elements is registered once with the calculator, despite the second
        // layout pass.
        assertEquals(3, calculator.viewCache.references.size());
    }

    @Test
    public void otherElementTypesBuildTheirViews() throws Exception {
        LayoutElement movie = element(3, 0, 0, 360, 200, 0);
        element(5, 0, 0, 10, 10, 1).content.slideshow = new Slideshow();
        Slideshow slides = new Slideshow();
        slides.images.add(ads.image("slide"));
        element(5, 0, 0, 10, 10, 2).content.slideshow = slides;
        element(6, 0, 0, 10, 10, 3).content.contentData = ads.image("content");
        element(7, 0, 0, 10, 10, 4).content.customViewData = "#ff0000";
        LayoutElement strip = element(8, 0, 0, 10, 10, 5);
        strip.content.imageStrip = new com.elvovia.ad.internal.ad.custom_layout.ImageStrip();
        strip.content.imageStrip.images = List.of(ads.image("a"), ads.image("b"));
        layouter().layoutElements(0, 720, 1280);

        // The empty slideshow and the movie, whose overlay is not a child yet, get no view.
        assertEquals(4, container.getChildCount());
        // The slideshow with one image becomes a frame, and the content and custom data follow as
        // a ContentView and a CustomView.
        assertTrue(container.getChildAt(0) instanceof FrameLayout);
        assertTrue(container.getChildAt(1) instanceof ContentView);
        assertTrue(container.getChildAt(2) instanceof CustomView);
        // The image strip becomes a horizontal scroll view whose inner group holds one view per
        // image.
        assertEquals(2, ((ViewGroup) ((HorizontalScrollView) container.getChildAt(3)).getChildAt(0)).getChildCount());

        // Once the overlay is a child, the movie element lays it out instead of building a view.
        container.addView(overlay, new FrameLayout.LayoutParams(1, 1));
        layouter.layoutElements(0, 720, 1280);
        assertSame(overlay, container.getChildAt(0));
        // The movie element's height of 200 doubles to 400.
        assertEquals(400, overlay.getLayoutParams().height);
        // The movie element reuses the overlay, so it gets no entry among the built views.
        assertFalse(layouter.viewsByElement.containsKey(movie));
    }

    @Test
    public void anElementLeavesWhileItsConstraintFailsAndComesBackUnbuilt() {
        // Time type 4 with bounds 1000 and 2000 fails at 0, holds at 1500, fails at 2000 and holds
        // again at 1999, so the upper bound is exclusive.
        text("later", 0).constraint = time(4, 1000, 2000);
        layouter().layoutElements(0, 720, 1280);
        assertEquals(0, container.getChildCount());
        layouter.layoutElements(1500, 720, 1280);
        View shown = container.getChildAt(0);
        layouter.layoutElements(2000, 720, 1280);
        assertEquals(0, container.getChildCount());
        layouter.layoutElements(1999, 720, 1280);
        // The view removed at 2000 is kept and put back as the same object, not rebuilt.
        assertSame(shown, container.getChildAt(0));
    }

    @Test
    public void constraintsFollowPlayStateReadinessAndSound() {
        layouter();
        // While the overlay is not playing, time type 2 fails, type 3 passes and type 5 with min
        // 500 passes at 500; type 4 without bounds at 500 and type 9 both fail. Once the overlay
        // is PLAYING, type 2 passes and type 5 no longer does.
        assertFalse(layouter.isConditionMet(0, time(2, null, null)));
        assertTrue(layouter.isConditionMet(0, time(3, null, null)));
        assertTrue(layouter.isConditionMet(500, time(5, 500, null)));
        assertFalse(layouter.isConditionMet(500, time(4, null, null)));
        assertFalse(layouter.isConditionMet(0, time(9, null, null)));
        overlay.state = AdMoviePlayer.PlayerState.PLAYING;
        assertTrue(layouter.isConditionMet(0, time(2, null, null)));
        assertFalse(layouter.isConditionMet(500, time(5, 500, null)));

        LayoutConstraint ready = new LayoutConstraint();
        ready.ready = 2;
        // Ready value 2 passes only once the controller reports the movie prepared. Value 7 fails
        // even then.
        assertFalse(layouter.isConditionMet(0, ready));
        ads.controller.moviePrepared = true;
        assertTrue(layouter.isConditionMet(0, ready));
        ready.ready = 7;
        assertFalse(layouter.isConditionMet(0, ready));

        LayoutConstraint unmuted = new LayoutConstraint();
        unmuted.muted = 3;
        // Muted value 3 passes only after the overlay's sound is enabled.
        assertFalse(layouter.isConditionMet(0, unmuted));
        overlay.setSoundEnabled(true);
        assertTrue(layouter.isConditionMet(0, unmuted));
    }

    @Test
    public void textRulesAndTheFlaggedOnlyMode() {
        // With requiredArea 2, only one of the two text views ends up registered with the
        // calculator.
        ads.adContext.viewabilityConfig.requiredArea = 2;
        TextConfig padded = text("padded", 0).content.text;
        padded.padding = 8;
        padded.textSize = 10;
        text("flagged", 1).flags = 1;
        layouter().layoutElements(0, 720, 1280);

        TextView textView = (TextView) container.getChildAt(0);
        // The padded text is laid out with WRAP_CONTENT width, and its padding 8 and text size 10
        // scale to 16 and 20.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, textView.getLayoutParams().width);
        assertEquals(16, textView.getPaddingLeft());
        assertEquals(20f, textView.getTextSize(), 0f);
        assertEquals(1, calculator.viewCache.references.size());

        // Switching to an empty layout removes every built view from both the container and the
        // element map.
        layouter.setLayout(new CustomLayout());
        assertEquals(0, container.getChildCount());
        assertTrue(layouter.viewsByElement.isEmpty());

        layout.elements.clear();
        text("odd", 0).content.text.gravity = 9;
        layouter.setLayout(layout);
        // An unknown gravity value is expected to throw during layout, with a message that names
        // the value.
        try {
            layouter.layoutElements(0, 720, 1280);
            throw new AssertionError("no error for an unsupported gravity");
        } catch (RuntimeException e) {
            assertEquals("Unsupported gravity UNKNOWN(9)", e.getMessage());
        }
    }

    /**
     * Advances the main looper by ms, then returns the view shown inside the slideshow's frame,
     * which is the container's first child.
     */
    private View slideAfter(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return ((FrameLayout) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aSlideshowShowsItsImagesInTurnAndReportsOneThatFails() throws Exception {
        Slideshow slideshow = new Slideshow();
        slideshow.images = List.of(ads.image("one"), ads.image("two"));
        slideshow.intervalMs = 1000;
        element(5, 0, 0, 360, 640, 0).content.slideshow = slideshow;
        layouter().layoutElements(0, 720, 1280);

        View first = slideAfter(0);
        View second = slideAfter(1000);
        assertNotSame(first, second);
        // Without loop, the second image stays in place after the last interval instead of going
        // back to the first.
        assertSame(second, slideAfter(1000));

        slideshow.loop = true;
        // Calling setLayout with the same layout clears the built views, so the next
        // layoutElements rebuilds the slideshow and picks up the new loop value.
        layouter.setLayout(layout);
        layouter.layoutElements(0, 720, 1280);
        View looped = slideAfter(0);
        slideAfter(1000);
        // With loop, two intervals bring back the same first view object.
        assertSame(looped, slideAfter(1000));

        slideshow.images = List.of(ads.image("one"), new AdData(ads.url("/missing.png")));
        layouter.setLayout(layout);
        layouter.layoutElements(0, 720, 1280);
        // The second image is missing, so reaching it after one interval reports SLIDESHOW_ERROR
        // through the callback.
        slideAfter(1000);
        assertEquals(AdErrorCode.SLIDESHOW_ERROR, callback.errors.get(0).code);
    }

    /**
     * A main-frame GET with a gesture and no headers, which is enough for the WebViewClient calls
     * below.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void anHtmlElementsLinksOpenThroughTheCallbackAndACrashReleasesItsWebView() {
        element(4, 0, 0, 360, 640, 0).content.format = new FormatConfig();
        layouter().layoutElements(0, 720, 1280);
        WebView webView = (WebView) container.getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Link navigation is taken over and sent to openUrl, while subresource requests are not
        // intercepted and get null.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/landing")));
        assertEquals(List.of("openUrl https://example.com/landing"), callback.calls);
        assertNull(client.shouldInterceptRequest(webView, request("https://example.com/style.css")));
        client.onPageFinished(webView, "about:blank");
        // The client logs both the override result and each finished page under one tag.
        assertTrue(ShadowLog.getLogsForTag("SafeDK").stream().anyMatch(log -> log.msg.endsWith("overridden=true")));
        assertTrue(ShadowLog.getLogsForTag("SafeDK").stream().anyMatch(log -> log.msg.endsWith("page finished about:blank")));

        // Returning true marks the crash as handled. The error is reported at once, but the
        // WebView is only gone from its parent after the looper idles.
        assertTrue(client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertEquals(AdErrorCode.WEB_VIEW_RENDER_PROCESS_GONE, callback.errors.get(0).code);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(webView.getParent());
    }

    /**
     * Each area is 100 base units square, which is 200 pixels after scaling, and its URL ends in
     * its action number.
     */
    private ClickArea area(int action, int left, int top, int zIndex) {
        ClickArea area = new ClickArea();
        area.action = action;
        area.left = left;
        area.top = top;
        area.width = 100;
        area.height = 100;
        area.zIndex = zIndex;
        area.url = "https://example.com/" + action;
        layout.clickAreas.add(area);
        return area;
    }

    /**
     * A down and an up at the same point, 10 ms apart, make one tap.
     */
    private void tap(float x, float y) {
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapRunsTheActionOfTheTopAreaUnderIt() {
        area(2, 0, 0, 0);
        area(8, 50, 50, 1);
        layouter().setupTouchListener();
        // At (120, 120) both areas overlap, since they span pixels 0 to 200 and 100 to 300. zIndex
        // 1 wins, so action 8 opens its URL. (20, 20) hits only action 2, which finishes, and
        // (700, 1200) hits nothing.
        tap(120, 120);
        tap(20, 20);
        tap(700, 1200);
        assertEquals(List.of("openUrl https://example.com/8", "finish"), callback.calls);
    }

    @Test
    public void everyActionReachesTheCallbackAndFailedConstraintsAreSkipped() {
        // Actions 3 to 7 stack in rows 100 base units apart. Each tap at row * 200 + 100 pixels
        // lands in one row, giving replay, pause, play, mute and unmute in turn.
        for (int action = 3; action <= 7; action++) {
            area(action, 0, (action - 3) * 100, 0);
        }
        area(2, 200, 0, 0);
        area(8, 200, 0, 0);
        // This top-most area covers the first row, but its time constraint fails while the movie
        // is not playing, so that tap falls through to the action 3 area.
        area(2, 0, 0, 5).constraint = time(2, null, null);
        layouter().setupTouchListener();
        for (int row = 0; row < 5; row++) {
            tap(100, row * 200 + 100);
        }
        // At x 500, which is base 250, the areas for actions 2 and 8 overlap at the same zIndex,
        // and the test expects finish.
        tap(500, 100);
        assertEquals(List.of("replay", "pause", "play", "mute", "unmute", "finish"), callback.calls);
    }
}
