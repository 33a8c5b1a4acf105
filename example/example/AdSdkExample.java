package example;

import adserver.AdServerStandIn;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.draratix.android.sdk.DraraTix;
import com.draratix.android.sdk.placement.DraraTixAdActivity;
import com.draratix.android.sdk.placement.DraraTixLoadAdListener;
import com.draratix.android.sdk.placement.DraraTixShowListener;
import com.draratix.android.sdk.placement.Placement;
import com.draratix.android.sdk.placement.PlacementType;
import com.elvovia.ad.AdActivity;
import com.elvovia.ad.AdController;
import com.elvovia.ad.CreativeType;
import com.elvovia.ad.ErrorLogger;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.ad.Creative;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenButtonConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenElements;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenSizeConfig;
import com.elvovia.ad.internal.ad.fullscreen.TextButtonConfig;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.cache.CacheSource;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.GlobalContext;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.view.ImageAdView;

import io.bidmachine.unified.AdObjectMediationParams;
import jp.obvanex.sdk.android.immersive.ImmersiveMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * What an app does with each part of the SDK, run in Robolectric as its Android host:
 * mvn -B -ntp test -Dtest=AdSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StringBuilder heard = new StringBuilder();

    @Test
    public void run() throws Exception {
        immersiveMode();
        mediationParams();
        placement();
        fullscreenAd();
    }

    private void immersiveMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        ImmersiveMode mode = ImmersiveMode.create(activity, decor, 2);
        mode.hide();
        System.out.println("immersive: bars hidden, system UI flags 0x" + Integer.toHexString(decor.getSystemUiVisibility()));
        mode.show();
        System.out.println("immersive: bars shown, system UI flags 0x" + Integer.toHexString(decor.getSystemUiVisibility()));
    }

    private void mediationParams() {
        AdObjectMediationParams params = new AdObjectMediationParams();
        params.put("price_floor", "1.25");
        params.put("test_mode", "true");
        params.put("timeout_ms", 3000);
        System.out.println("mediation params: price_floor=" + params.getDouble("price_floor", 0)
                + " test_mode=" + params.getBoolean("test_mode", false)
                + " timeout_ms as text=" + params.getStringOrNull("timeout_ms", null)
                + " missing=" + params.getInteger("missing", -1));
    }

    private void placement() throws Exception {
        try (AdServerStandIn server = new AdServerStandIn()) {
            server.put("level_complete", new JSONObject().put("markup", "<h1>Play our game</h1>").toString());
            DraraTix.setAdServerUrl(server.url());
            Placement placement = DraraTix.getPlacement(app, "level_complete", PlacementType.INTERSTITIAL);
            placement.loadAd(new DraraTixLoadAdListener() {
                @Override
                public void onAdLoaded(Placement loaded) {
                    heard.append("loaded");
                }

                @Override
                public void onAdLoadFailed(Placement failed, String error) {
                    heard.append("failed: ").append(error);
                }
            });
            for (int i = 0; i < 500 && heard.length() == 0; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("placement " + placement.getName() + ": " + heard + ", ad available=" + placement.isAdAvailable());
            placement.showAd(new DraraTixShowListener() {
                @Override
                public void onAdStarted(Placement shown) {
                    System.out.println("placement: ad started in its WebView");
                }

                @Override
                public void onAdClosed(Placement shown) {
                    System.out.println("placement: ad closed");
                }

                @Override
                public void onAdDisplayError(Placement shown, String error) {
                    System.out.println("placement: " + error);
                }
            });
            Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(DraraTixAdActivity.class, intent).setup().destroy();
        }
    }

    private void fullscreenAd() throws Exception {
        // The ad description: an image creative with a click URL and a close button over a 360x640 layout.
        CacheSource cache = new CacheSource(new File(app.getCacheDir(), "images"));
        Creative creative = new Creative();
        creative.creativeType = CreativeType.IMAGE;
        creative.placeholder = new AdData("https://ads.example/creative.png");
        creative.clickUrl = "https://ads.example/landing";
        File image = cache.file(creative.placeholder);
        image.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(36, 64, BufferedImage.TYPE_INT_RGB), "png", image);

        FullscreenConfig config = new FullscreenConfig();
        config.soundEnabled = false;
        config.customLayout = new CustomLayout();
        config.customLayout.baseWidth = 360;
        config.customLayout.baseHeight = 640;
        config.primaryButton = new FullscreenButtonConfig();
        config.primaryButton.align = 3;
        config.primaryButton.elements = new FullscreenElements();
        config.primaryButton.elements.type = FullscreenElements.Type.TEXT_BUTTON;
        config.primaryButton.elements.textButton = new TextButtonConfig();
        config.primaryButton.elements.textButton.text = "Close";
        config.primaryButton.elements.textButton.textColor = "#ffffff";
        config.primaryButton.elements.textButton.backgroundColor = "#cc000000";
        config.primaryButton.size = new FullscreenSizeConfig();
        config.primaryButton.size.portraitWidthRatio = 0.25;
        config.primaryButton.size.portraitAspectRatio = 0.5;

        AdContext adContext = new AdContext(app, creative, cache, new MovieCache(new File(app.getCacheDir(), "movies")));
        AdController controller = new AdController(adContext, new GlobalContext(cache),
                new AdController.Placement("fullscreen"), config);
        controller.creativeView = new ImageAdView(app, adContext, new AdSettings(), controller, new ErrorLogger());
        controller.show(app);
        AdActivity activity = Robolectric.buildActivity(AdActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        FrameLayout root = activity.layouter.rootLayout;
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) root.getChildAt(0).getLayoutParams();
        System.out.println("fullscreen ad: layout " + layout.width + "x" + layout.height + ", "
                + (root.getChildCount() - 1) + " button(s)");
        root.getChildAt(1).performClick();
        System.out.println("fullscreen ad: close clicked, screen finishing=" + activity.isFinishing());
    }
}
