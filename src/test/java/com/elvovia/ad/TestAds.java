/*
 * Builds one ad for the tests from several parts: file caches under the app cache directory, a
 * creative, a fullscreen config with a 360 by 640 custom layout, and the AdController that ties
 * them together. An HTTP server on the loopback interface records each request's path and query in
 * requests and answers from the served map. Assets registered with serve or image can therefore be
 * fetched, and tracking calls can be read back with nextRequest. Static helpers build resumed,
 * visible activities and fixed-size containers for view tests, and close stops the server.
 */
package com.elvovia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.elvovia.ad.internal.AdErrorInfo;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.EventSink;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.fullscreen.FullscreenConfig;
import com.elvovia.ad.internal.handler.EventHandler;
import com.elvovia.ad.internal.movie.exoplayer.ExoPlayerHolder;
import com.elvovia.ad.internal.view.BaseCreativeView;
import com.elvovia.ad.internal.ad.AdData;
import com.elvovia.ad.internal.ad.Creative;
import com.elvovia.ad.internal.cache.CacheSource;
import com.elvovia.ad.internal.context.AdContext;
import com.elvovia.ad.internal.context.GlobalContext;
import com.elvovia.ad.internal.http.auxcache.AuxCacheTask;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.layouter.Layouter;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** An ad with its caches, its controller, and a server on this machine for its assets and requests. */
public final class TestAds implements AutoCloseable {
    public final Context context = RuntimeEnvironment.getApplication();
    public final CacheSource cache = new CacheSource(new File(context.getCacheDir(), "images"));
    public final MovieCache movies = new MovieCache(new File(context.getCacheDir(), "movies"));
    public final GlobalContext global = new GlobalContext(cache);
    public final Creative creative = new Creative();
    public final AdContext adContext = new AdContext(context, creative, cache, movies);
    public final FullscreenConfig config = new FullscreenConfig();
    public final AdController controller =
            new AdController(adContext, global, new AdController.Placement("fullscreen"), config);
    /**
     * Written from the server's handler thread and read from the test thread. nextRequest waits on
     * it, while poll reads it without waiting.
     */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Keyed by URI path only, so a query string does not change what is served.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final HttpServer server;

    public TestAds(CreativeType type) throws IOException {
        creative.creativeType = type;
        creative.ccid = "ccid-1";
        creative.durationMs = 10000;
        // Port 0 lets the system pick a free port, which url() reads back. Backlog 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every request is recorded, whether or not anything is served for its path.
            requests.add(exchange.getRequestURI().toString());
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // Unserved paths get 204 with length -1, which means no body. Served paths get 200
            // with the exact body length.
            exchange.sendResponseHeaders(body == null ? 204 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // These assets need url(), so they can only be set after the server has started and has a
        // port.
        creative.placeholder = image("placeholder");
        creative.trackingUrl = url("/track");
        config.customLayout = new CustomLayout();
        config.customLayout.baseWidth = 360;
        config.customLayout.baseHeight = 640;
        if (type == CreativeType.MOVIE) {
            // A one-byte movie is served. The media player shadow is told that the cached file's
            // path has a 10000 ms duration and no preparation delay, which matches durationMs, so
            // playback can be simulated without decoding anything.
            creative.movie = new AdData(url("/movie.mp4"));
            serve("/movie.mp4", new byte[] {1});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movies.file(creative.movie).getPath()),
                    new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    /** The ad's assets, fetched into their caches by the project's aux cache task. */
    public void fetch() {
        // Runs the task on the calling thread, so the assets are cached by the time it returns.
        new AuxCacheTask(null, adContext, cache, config).run();
    }

    /** A creative view built apart from AdController.show, its assets fetched first. */
    public BaseCreativeView creativeView(AdSettings settings, EventHandler eventHandler) throws AdException {
        fetch();
        return BaseCreativeView.create(context, adContext, settings, controller, new ErrorLogger(), new EventSink(movies),
                eventHandler, movies, new ExoPlayerHolder.ExoPlayerConfig());
    }

    public String url(String path) {
        // Uses localhost with the port the server bound to.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void serve(String path, byte[] body) {
        served.put(path, body);
    }

    /** The next request the server got, waiting up to five seconds. */
    public String nextRequest() throws InterruptedException {
        return requests.poll(5, TimeUnit.SECONDS);
    }

    /** An image asset, a PNG the server serves. */
    public AdData image(String name) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 RGB image encoded as PNG keeps each asset tiny but still decodable.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        serve("/" + name + ".png", png.toByteArray());
        return new AdData(url("/" + name + ".png"));
    }

    /**
     * Shows the ad through AdController.show: its screen, resumed and made visible, or null when
     * none opened. The requests of the assets' fetch are dropped.
     */
    public AdActivity show() throws InterruptedException {
        controller.show(context);
        // Waits at most about five seconds, in 500 rounds of 10 ms, and idles the main looper each
        // round. It stops early once the creative view exists or the event handler is no longer
        // alive.
        for (int i = 0; i < 500 && controller.creativeView == null && controller.eventHandler.isAlive(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        requests.clear();
        // No started activity means the controller opened no screen.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : visible(Robolectric.buildActivity(AdActivity.class, intent).setup().get());
    }

    /** A resumed Activity whose window the window manager has made visible. */
    public static Activity shownActivity() {
        return visible(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static <T extends Activity> T visible(T activity) {
        // Calls the hidden dispatchAppVisibility(true) through reflection on the decor view's
        // parent, the view root, as the window manager would when it shows the window.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return activity;
    }

    public static FrameLayout containerIn(int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // Measuring with exact specs and laying out at the origin gives the container its size at
        // once, without waiting for a layout pass.
        container.measure(exactly(width), exactly(height));
        container.layout(0, 0, width, height);
        return container;
    }

    public static int exactly(int size) {
        return android.view.View.MeasureSpec.makeMeasureSpec(size, android.view.View.MeasureSpec.EXACTLY);
    }

    /** Records what reaches the layout callback. */
    public static final class Callback implements Layouter.LayoutCallback {
        /**
         * Calls are kept in order as strings, and errors are kept apart as objects so tests can
         * check their codes.
         */
        public final List<String> calls = new ArrayList<>();
        public final List<AdErrorInfo> errors = new ArrayList<>();

        public void openUrl(String url) { calls.add("openUrl " + url); }
        public void pause() { calls.add("pause"); }
        public void finish() { calls.add("finish"); }
        public void play() { calls.add("play"); }
        public void mute() { calls.add("mute"); }
        public void unmute() { calls.add("unmute"); }
        public void reportError(AdErrorInfo error) { errors.add(error); }
        public void replay() { calls.add("replay"); }
    }

    @Override
    public void close() {
        // Stops at once, with no delay for exchanges still in progress.
        server.stop(0);
    }
}
