/*
 * Robolectric tests for ViewabilityCalculator and ViewabilityThreshold. A 300 by 300 FrameLayout
 * is the content of a shown activity, and the ad is an opaque 100 by 100 view at its top left,
 * with views added later drawn above it. fraction() idles the main looper, lays out the root and
 * asks for the ad's visible fraction while skipping the given views, so each assertion reflects
 * the tree and settings at that moment. The last test checks when ratio and duration criteria are
 * met.
 */
package com.elvovia.ad.internal.viewability;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.PowerManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.TestAds;
import com.elvovia.ad.internal.ad.beacon.BeaconCriteria;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityTest {
    private final TestAds ads = new TestAds(CreativeType.IMAGE);
    private final Activity activity = TestAds.shownActivity();
    private final FrameLayout root = new FrameLayout(activity);
    /**
     * As the first child, the ad lies under every sibling added later.
     */
    private final View ad = add(100, 100);

    public ViewabilityTest() throws Exception {
        activity.setContentView(root);
    }

    @After
    public void close() {
        ads.close();
    }

    private View add(int width, int height) {
        View view = new View(activity);
        view.setBackgroundColor(0xff000000);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        return view;
    }

    private double fraction(Set<View> ignored) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        root.measure(TestAds.exactly(300), TestAds.exactly(300));
        root.layout(0, 0, 300, 300);
        return new ViewabilityCalculator(activity, ads.adContext, null).getVisibleFraction(new HashSet<>(ignored), ad);
    }

    @Test
    public void aShownViewIsFullyVisibleAndASiblingOnTopCoversIt() {
        assertEquals(1.0, fraction(Set.of()), 0);
        View cover = add(100, 50);
        // A 100 by 50 cover hides 5000 of the 10000 pixels, giving 0.5; ignoring the cover
        // restores 1.0.
        assertEquals(0.5, fraction(Set.of()), 1e-9);
        assertEquals(1.0, fraction(Set.of(cover)), 0);
        // With useRectArea set, the covering sibling no longer lowers the fraction.
        ads.adContext.appConfig.useRectArea = true;
        assertEquals(1.0, fraction(Set.of()), 0);
    }

    @Test
    public void theOffsetRoundsNearlyFullUpAndScaleCounts() {
        add(100, 4);
        // A 100 by 4 strip hides 400 of 10000 pixels, leaving 0.96, and with a 0.05 offset the
        // same layout reports 1.0.
        assertEquals(0.96, fraction(Set.of()), 1e-9);
        ads.adContext.slotConfig.visibilityOffset = 0.05;
        assertEquals(1.0, fraction(Set.of()), 0);
        ads.adContext.slotConfig.visibilityOffset = 0;
        // Child 1 is the strip and child 0 is the ad.
        root.removeViewAt(1);
        root.setScaleX(0.5f);
        root.setPivotX(0);
        // The on-screen rect shrinks with the scale, and so does the area it is compared with.
        assertEquals(1.0, fraction(Set.of()), 1e-9);
    }

    @Test
    public void hiddenOrTransparentViewsAreNotVisible() {
        // A transparent root, an invisible ad, restricted keyguard input and a non-interactive
        // screen each give 0.
        root.setAlpha(0f);
        assertEquals(0.0, fraction(Set.of()), 0);
        root.setAlpha(1f);
        ad.setVisibility(View.INVISIBLE);
        assertEquals(0.0, fraction(Set.of()), 0);
        ad.setVisibility(View.VISIBLE);
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        Shadows.shadowOf(keyguard).setinRestrictedInputMode(true);
        assertEquals(0.0, fraction(Set.of()), 0);
        Shadows.shadowOf(keyguard).setinRestrictedInputMode(false);
        PowerManager power = activity.getSystemService(PowerManager.class);
        Shadows.shadowOf(power).setIsInteractive(false);
        assertEquals(0.0, fraction(Set.of()), 0);
        Shadows.shadowOf(power).setIsInteractive(true);
        // A fully transparent sibling on top does not count as covering the ad.
        View sibling = add(100, 100);
        sibling.setAlpha(0f);
        assertEquals(1.0, fraction(Set.of()), 0);
    }

    @Test
    public void thresholdsMeetRatioAndDurationCriteria() {
        BeaconCriteria half = new BeaconCriteria(BeaconCriteria.Type.RATIO, 0.5);
        // A ratio is met at or above its value, so 0.5 meets 0.5 but 0.49 does not; 0.99 still
        // meets 1.0, while a zero fraction does not meet a zero ratio.
        assertTrue(new ViewabilityThreshold(0.5, 0).meetsCriteria(half));
        assertFalse(new ViewabilityThreshold(0.49, 0).meetsCriteria(half));
        assertTrue(new ViewabilityThreshold(0.99, 0).meetsCriteria(new BeaconCriteria(BeaconCriteria.Type.RATIO, 1.0)));
        assertFalse(new ViewabilityThreshold(0, 0).meetsCriteria(new BeaconCriteria(BeaconCriteria.Type.RATIO, 0)));

        BeaconCriteria twoSeconds = new BeaconCriteria(BeaconCriteria.Type.DURATION, 2000);
        // For duration criteria the second argument is compared: 1000 falls short of 2000 and 2000
        // meets it. A zero duration is met by 1 even with a zero fraction.
        assertFalse(new ViewabilityThreshold(1, 1000).meetsCriteria(twoSeconds));
        assertTrue(new ViewabilityThreshold(1, 2000).meetsCriteria(twoSeconds));
        assertTrue(new ViewabilityThreshold(0, 1).meetsCriteria(new BeaconCriteria(BeaconCriteria.Type.DURATION, 0)));
    }
}
