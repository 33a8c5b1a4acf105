/*
 * Drives one Robolectric test through four SDK areas in a fixed order, printing what each reports:
 * immersive mode on an activity's decor view, typed reads from mediation parameters, a named
 * placement loaded from a local ad server and shown, and fullscreen image and movie ads served by
 * a loopback HTTP server. The field heard is shared between the placement's load listener and the
 * loop that waits on it. Each asynchronous step is awaited the same way. The test idles the main
 * looper in a bounded loop until a listener fires or an activity intent appears, then builds that
 * activity from the intent so its lifecycle runs.
 */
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
import com.elvovia.ad.internal.ad.Creative;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.beacon.BeaconCriteria;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.LayoutElement;
import com.elvovia.ad.internal.ad.custom_layout.Slideshow;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenButtonConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenElements;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenImageConfig;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenSizeConfig;
import com.elvovia.ad.internal.ad.fullscreen.TextButtonConfig;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.cache.CacheSource;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.GlobalContext;
import com.elvovia.ad.internal.http.movcache.MovieCache;

import io.bidmachine.unified.AdObjectMediationParams;
import jp.obvanex.sdk.android.immersive.ImmersiveMode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What an app does with each part of the SDK, run in Robolectric as its Android host:
 * mvn -B -ntp test -Dtest=AdSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkExample {
    /**
     * The Robolectric application, used as the context for placements and caches, and for reading
     * which activities were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written only by the load listener in placement() and polled by its wait loop; an empty
     * builder means no answer has come yet.
     */
    private final StringBuilder heard = new StringBuilder();

    @Test
    public void run() throws Exception {
        // The steps share only app and heard; fullscreenAd starts and stops its own server, and
        // placement() closes its own.
        immersiveMode();
        mediationParams();
        placement();
        fullscreenAd();
    }

    private void immersiveMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The third argument is passed as given; the two prints read the decor view's system UI
        // visibility flags in hex, once after hide and once after show.
        ImmersiveMode mode = ImmersiveMode.create(activity, decor, 2);
        mode.hide();
        System.out.println("immersive: bars hidden, system UI flags 0x" + Integer.toHexString(decor.getSystemUiVisibility()));
        mode.show();
        System.out.println("immersive: bars shown, system UI flags 0x" + Integer.toHexString(decor.getSystemUiVisibility()));
    }

    private void mediationParams() {
        AdObjectMediationParams params = new AdObjectMediationParams();
        // Values go in as strings and as an int and are read back through typed getters: a number
        // string as a double, "true" as a boolean, the int as text, and a key never put with -1 as
        // its fallback.
        params.put("price_floor", "1.25");
        params.put("test_mode", "true");
        params.put("timeout_ms", 3000);
        System.out.println("mediation params: price_floor=" + params.getDouble("price_floor", 0)
                + " test_mode=" + params.getBoolean("test_mode", false)
                + " timeout_ms as text=" + params.getStringOrNull("timeout_ms", null)
                + " missing=" + params.getInteger("missing", -1));
    }

    private void placement() throws Exception {
        // try-with-resources closes the server only after the placement is shown and its screen
        // destroyed.
        try (AdServerStandIn server = new AdServerStandIn()) {
            // Registers, under the placement name, a JSON ad that has markup but no expiryMs.
            server.put("level_complete", new JSONObject().put("markup", "<h1>Play our game</h1>").toString());
            // Placements build their request from this base each time loadAd runs, here
            // <url>/ad?placement=level_complete, so the base must be set before loading.
            DraraTix.setAdServerUrl(server.url());
            // The first call for a name creates the placement with this type; later calls with
            // that name return the same object.
            Placement placement = DraraTix.getPlacement(app, "level_complete", PlacementType.INTERSTITIAL);
            // The fetch runs on the IO dispatcher, but the listener is called from a coroutine on
            // the main dispatcher, so it fires only while the main looper is idled.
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
            // At most 500 rounds of 10 ms, about 5 s plus idling time, stopping at the first
            // listener call; heard stays empty if neither callback fires.
            for (int i = 0; i < 500 && heard.length() == 0; i++) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("placement " + placement.getName() + ": " + heard + ", ad available=" + placement.isAdAvailable());
            // With an ad loaded, this starts DraraTixAdActivity with the markup and placement name
            // as extras and clears the placement's ad; with none, onAdDisplayError fires and no
            // activity starts.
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
            // Robolectric records the started intent instead of launching it; building the
            // activity from it runs onCreate, which calls onAdStarted, and destroy then calls
            // onAdClosed.
            Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(DraraTixAdActivity.class, intent).setup().destroy();
        }
    }

    private void fullscreenAd() throws Exception {
        // A server on this machine serves the ads' images and movie, and hears their tracking events.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers by path suffix. A .mp4 gets one byte and a .png gets a generated 36 by 64 RGB
        // image. Any other path, each tracking request included, is printed and gets an empty
        // body.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp4")) {
                respond(exchange, new byte[] {1});
            } else if (path.endsWith(".png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(36, 64, BufferedImage.TYPE_INT_RGB), "png", png);
                respond(exchange, png.toByteArray());
            } else {
                System.out.println("server: " + exchange.getRequestURI());
                respond(exchange, new byte[0]);
            }
        });
        server.start();
        // The server was bound to port 0, so the system picked a free port; the base URL reads it
        // back after binding.
        String host = "http://localhost:" + server.getAddress().getPort();
        try {
            imageAd(host);
            movieAd(host);
        } finally {
            // stop(0) shuts the server down at once, even when an ad step throws.
            server.stop(0);
        }
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        // A length of -1 tells the server there is no body, while 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // The ad description: a creative, its caches, and the fullscreen screen's layout and buttons.
    private AdController describe(String host, CreativeType type, FullscreenConfig config) {
        // Images cache into the app cache's images folder and movies into its movies folder; both
        // ads use the same folders.
        CacheSource cache = new CacheSource(new File(app.getCacheDir(), "images"));
        Creative creative = new Creative();
        creative.creativeType = type;
        // Each ad's placeholder fetches creative.png, and its tracking events go to /track, where
        // the local server prints them.
        creative.placeholder = new AdData(host + "/creative.png");
        creative.clickUrl = "https://ads.example/landing";
        creative.trackingUrl = host + "/track";
        config.customLayout = new CustomLayout();
        // The custom layout's base size is 360 by 640; imageAd's elements are 360 wide, spanning
        // this base width.
        config.customLayout.baseWidth = 360;
        config.customLayout.baseHeight = 640;
        config.primaryButton = new FullscreenButtonConfig();
        // align is set to 3 as given; the button is a text button reading Close, white text on the
        // given ARGB background.
        config.primaryButton.align = 3;
        config.primaryButton.elements = new FullscreenElements();
        config.primaryButton.elements.type = FullscreenElements.Type.TEXT_BUTTON;
        config.primaryButton.elements.textButton = new TextButtonConfig();
        config.primaryButton.elements.textButton.text = "Close";
        config.primaryButton.elements.textButton.textColor = "#ffffff";
        config.primaryButton.elements.textButton.backgroundColor = "#cc000000";
        config.primaryButton.size = new FullscreenSizeConfig();
        // imageAd reuses this same size object for the sound images, so a change here changes
        // both.
        config.primaryButton.size.portraitWidthRatio = 0.25;
        config.primaryButton.size.portraitAspectRatio = 0.5;
        // The AdContext joins the creative with both caches; the controller gets it together with
        // a placement named fullscreen and the config.
        AdContext adContext = new AdContext(app, creative, cache, new MovieCache(new File(app.getCacheDir(), "movies")));
        return new AdController(adContext, new GlobalContext(cache), new AdController.Placement("fullscreen"), config);
    }

    // Shows the ad and waits for its screen, which opens once the assets are fetched.
    private AdActivity show(AdController controller) throws InterruptedException {
        // show returns at once: the assets are fetched on the controller's event thread, and the
        // screen is opened by a post to the main looper.
        controller.show(app);
        Intent intent = null;
        // Sleeps first to give the fetch time, then idles the main looper so the open post runs;
        // stops at the first started intent or after 500 rounds.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            intent = Shadows.shadowOf(app).getNextStartedActivity();
        }
        // AdActivity takes its controller from a static field set just before the intent was sent,
        // so it shows this controller.
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        // Robolectric leaves the window hidden; the window manager would show it.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return activity;
    }

    private void imageAd(String host) throws Exception {
        FullscreenConfig config = new FullscreenConfig();
        AdController controller = describe(host, CreativeType.IMAGE, config);
        LayoutElement logo = new LayoutElement();
        // Content type codes 2 and 5 are used as given. The first element carries one image; the
        // second carries a two-image slideshow that changes every 1000 ms and loops.
        logo.content.type = 2;
        logo.content.image = new AdData(host + "/logo.png");
        logo.width = 360;
        logo.height = 100;
        LayoutElement slides = new LayoutElement();
        slides.content.type = 5;
        slides.content.slideshow = new Slideshow();
        slides.content.slideshow.images = List.of(new AdData(host + "/slide1.png"), new AdData(host + "/slide2.png"));
        slides.content.slideshow.intervalMs = 1000;
        slides.content.slideshow.loop = true;
        // The slideshow starts 400 units down, below the 100-tall logo.
        slides.top = 400;
        slides.width = 360;
        slides.height = 240;
        config.customLayout.elements.addAll(List.of(logo, slides));
        // Sound starts enabled, and the image config gives one image for the enabled state and one
        // for the disabled state.
        config.soundEnabled = true;
        config.images = new FullscreenImageConfig();
        // Shares the primary button's size object rather than a copy.
        config.images.size = config.primaryButton.size;
        config.images.enabledElements = new FullscreenElements();
        config.images.enabledElements.type = FullscreenElements.Type.IMAGE;
        config.images.enabledElements.image = new AdData(host + "/sound-on.png");
        config.images.disabledElements = new FullscreenElements();
        config.images.disabledElements.type = FullscreenElements.Type.IMAGE;
        config.images.disabledElements.image = new AdData(host + "/sound-off.png");

        AdActivity activity = show(controller);
        // Child 0 is the custom layout view, added first in AdActivity.onCreate; the children
        // after it are buttons, hence the count minus one.
        FrameLayout root = activity.layouter.rootLayout;
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) root.getChildAt(0).getLayoutParams();
        System.out.println("image ad: layout " + layout.width + "x" + layout.height + ", "
                + (root.getChildCount() - 1) + " button(s), sound on=" + controller.soundState.current().isEnabled());
        // The test treats child 2 as the sound image and child 1 as the close button, and reads
        // the sound state after the click.
        root.getChildAt(2).performClick();
        System.out.println("image ad: sound image clicked, sound on=" + controller.soundState.current().isEnabled());
        // isFinishing shows whether the close click, which goes through the controller's session,
        // finished the screen.
        root.getChildAt(1).performClick();
        System.out.println("image ad: close clicked, screen finishing=" + activity.isFinishing());
    }

    private void movieAd(String host) throws Exception {
        AdController controller = describe(host, CreativeType.MOVIE, new FullscreenConfig());
        // The creative is the one describe made, reached through the controller's weakly held
        // context, and it is changed before show so the asset fetch sees the movie.
        Creative creative = controller.loadedAdContext.get().creative;
        creative.movie = new AdData(host + "/movie.mp4");
        // Ten seconds, matching the 10000 ms duration given to the shadow player below.
        creative.durationMs = 10000;
        // Viewability uses a ratio criterion of 0.5; the beacon's numbers are passed as given, and
        // its URL is /halfway on the local server.
        creative.viewabilityCondition = new BeaconCriteria(BeaconCriteria.Type.RATIO, 0.5);
        creative.beacons = List.of(new BeaconConfig(1, 3, 5000, host + "/halfway"));
        // Robolectric's MediaPlayer plays what it is told a file holds: a 10 s movie.
        String movieFile = controller.loadedAdContext.get().movieCacheIndex.file(creative.movie).getPath();
        // MediaInfo(10000, 0) means a 10 s duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movieFile), new ShadowMediaPlayer.MediaInfo(10000, 0));

        AdActivity activity = show(controller);
        // Eleven one-second steps move Robolectric's clock past the movie's 10 s end.
        for (int second = 0; second < 11; second++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("movie ad: played to " + controller.getPlaybackPosition() + " ms, playing=" + controller.creativeView.isPlaying());
        // The sleeps let work on other threads, such as the requests the server prints, finish
        // before and after the layout is closed.
        Thread.sleep(500);
        activity.layouter.finish();
        Thread.sleep(500);
    }
}
