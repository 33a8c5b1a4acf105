package com.elvovia.ad.internal.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.TestAds;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.PlaybackTracker;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.custom_layout.CustomLayout;
import com.elvovia.ad.internal.ad.custom_layout.LayoutElement;
import com.elvovia.ad.internal.ad.beacon.BeaconCriteria;
import com.elvovia.ad.internal.ad.format_config.AdFormatConfig;
import com.elvovia.ad.internal.ad.format_config.ViewConfig;
import com.elvovia.ad.internal.beacon.BeaconManager;
import com.elvovia.ad.internal.context.AdContext.MoviePlayerType;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.handler.EventHandler;
import com.elvovia.ad.internal.movie.HandlerMoviePlayer;
import com.elvovia.ad.internal.movie.exoplayer.ExoMoviePlayer;
import com.elvovia.ad.internal.view.AdMoviePlayer.PlayerState;
import com.elvovia.ad.internal.viewability.ViewabilityCalculator;
import com.elvovia.ad.internal.viewability.ViewabilityThreshold;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdMoviePlayerTest {
    private static final ViewabilityThreshold VIEWABLE = new ViewabilityThreshold(1.0, 0);
    private final TestAds ads = new TestAds(CreativeType.MOVIE);
    private final File movie = ads.movies.file(ads.creative.movie);
    private final AdSettings settings = new AdSettings();
    private final EventHandler eventHandler = new EventHandler();
    private final CustomLayout layout = new CustomLayout();
    private final PlaybackTracker.TrackingContext tracking = new PlaybackTracker.TrackingContext(ads.url("/track"));

    public AdMoviePlayerTest() throws IOException {
        movie.getParentFile().mkdirs();
        Files.write(movie.toPath(), new byte[] {1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ads.creative.viewabilityCondition = new BeaconCriteria(BeaconCriteria.Type.RATIO, 0.5);
        ads.controller.playbackTracker = new PlaybackTracker(tracking);
        ads.controller.trackingContext = tracking;
        ads.controller.beaconManager = new BeaconManager(List.of(), ads.creative);
        settings.controller = ads.controller;
        layout.baseWidth = 160;
        layout.baseHeight = 90;
    }

    @After
    public void close() {
        eventHandler.quit();
        ads.close();
    }

    private AdMoviePlayer create() throws AdException {
        AdMoviePlayer player = (AdMoviePlayer) ads.creativeView(settings, eventHandler);
        ads.controller.creativeView = player;
        Activity activity = TestAds.shownActivity();
        ads.controller.layoutView = new AdLayoutView(activity, null, player, new TestAds.Callback(), ads.global,
                new ViewabilityCalculator(activity, ads.adContext, player), layout);
        activity.setContentView(ads.controller.layoutView, new FrameLayout.LayoutParams(160, 90));
        return player;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> requests(int count) throws InterruptedException {
        List<String> got = new ArrayList<>();
        while (got.size() < count) {
            String request = ads.nextRequest();
            if (request == null) {
                break;
            }
            got.add(request);
        }
        return got;
    }

    @Test
    public void playsWhileViewableFiringBeaconsUntilTheEnd() throws Exception {
        ads.controller.beaconManager = new BeaconManager(List.of(
                new BeaconConfig(1, 3, 2000, ads.url("/position")),
                new BeaconConfig(1, 1, 1000, ads.url("/time")),
                new BeaconConfig(1, 3, 20000, ads.url("/late")),
                new BeaconConfig(2, 3, 0, ads.url("/other"))), ads.creative);
        LayoutElement progress = new LayoutElement();
        progress.content.type = 7;
        progress.content.customViewData = "#ff0000";
        layout.elements.add(progress);
        tracking.options.reportReady = true;
        settings.active = true;
        AdMoviePlayer player = create();
        idle(0);
        assertEquals(PlayerState.PAUSED, player.state);
        assertTrue(ads.controller.moviePrepared);
        assertTrue(player.isReady());

        player.setViewabilityListener(VIEWABLE);
        idle(1500);
        assertTrue(player.isPlaying());
        player.setViewabilityListener(VIEWABLE);
        idle(1000);
        player.setViewabilityListener(VIEWABLE);
        player.setViewabilityListener(new ViewabilityThreshold(0.2, 0));
        idle(0);
        assertEquals(PlayerState.PAUSED, player.state);
        player.setViewabilityListener(VIEWABLE);
        idle(10000);

        assertEquals(PlayerState.PLAYBACK_COMPLETED, player.state);
        // Positions follow the looper clock, which layout frames move on a little.
        List<String> sent = requests(5);
        int position = Integer.parseInt(sent.get(1).substring("/position?value=".length()));
        int timed = Integer.parseInt(sent.get(2).substring("/time?value=".length()));
        assertTrue(position >= 2500 && timed >= 1000 && timed < 1500);
        assertEquals(List.of("/track?event=16&position=0&value=0.0", "/position?value=" + position, "/time?value=" + timed,
                "/late?value=10000", "/track?event=4&position=10000&value=0.0"), sent);
        CustomView bar = (CustomView) ads.controller.layoutView.getChildAt(1);
        assertTrue(bar.getProgress() >= position && bar.getProgress() < 10000);
        assertEquals(10000, bar.getMax());
    }

    private void playToEnd(AdMoviePlayer player) {
        player.resume();
        idle(0);
        player.setViewabilityListener(VIEWABLE);
        idle(10000);
    }

    @Test
    public void theCompletionBehaviourStopsAndTracksTheEnd() throws Exception {
        AdFormatConfig format = new AdFormatConfig();
        format.viewConfig = new ViewConfig();
        format.viewConfig.completionBehavior = 2;
        ads.creative.formatConfigs.put("fullscreen", format);
        AdMoviePlayer player = create();
        playToEnd(player);
        assertEquals(PlayerState.PREPARING, player.state);
        format.viewConfig.completionBehavior = 3;
        playToEnd(player);
        assertEquals(List.of("/track?event=4&position=10000&value=0.0", "/track?event=5&position=10000&value=1.0",
                "/track?event=4&position=10000&value=0.0", "/track?event=5&position=10000&value=0.0"), requests(4));
    }

    @Test
    public void suspensionFocusStopAndSoundFollowTheirRules() throws Exception {
        AdMoviePlayer player = create();
        player.resume();
        idle(0);
        player.release();
        player.setViewabilityListener(VIEWABLE);
        idle(0);
        assertEquals(PlayerState.PAUSED, player.state);
        player.release();
        player.setViewabilityListener(VIEWABLE);
        idle(0);
        assertEquals(PlayerState.PLAYING, player.state);
        player.onWindowFocusChanged(false);
        idle(0);
        assertEquals(PlayerState.PAUSED, player.state);

        player.stop();
        assertEquals(PlayerState.PREPARING, player.state);
        player.reset();
        assertFalse(player.isPlaybackCompleted());

        assertTrue(player.isMuted());
        player.setSoundEnabled(true);
        assertFalse(player.isMuted());
        player.setSoundEnabled(false);
        assertTrue(player.isMuted());
    }

    @Test
    public void errorsGoToTheController() throws Exception {
        AdMoviePlayer player = create();
        ads.controller.loadedAdContext.clear();
        playToEnd(player);
        // handleError stops the view, so a later completion is ignored too.
        assertEquals(PlayerState.PREPARING, player.state);
        assertEquals("/track?event=6&position=10000&value=" + (double) AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH.ordinal(),
                ads.nextRequest());

        ShadowMediaPlayer.addException(DataSource.toDataSource(movie.getPath()), new IOException("broken"));
        AdMoviePlayer broken = create();
        broken.resume();
        assertEquals(PlayerState.ERROR, broken.state);
        broken.reset();
        assertEquals(PlayerState.ERROR, broken.state);
        // A movie error drops the cached movie.
        assertFalse(movie.exists());
    }

    @Test
    public void theMovieTypeChoosesThePlayer() throws Exception {
        ads.adContext.moviePlayerType = MoviePlayerType.EXO_PLAYER;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ads.creative.movie.url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AdMoviePlayer exo = create();
        assertTrue(exo.player instanceof ExoMoviePlayer);
        exo.resume();
        idle(0);
        assertEquals(PlayerState.PAUSED, exo.state);

        ads.adContext.moviePlayerType = MoviePlayerType.PARTIAL_CACHE;
        assertFailsWith(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_CREATE_FAILED_LOOPER_UNAVAILABLE);
        eventHandler.start();
        AdMoviePlayer partial = create();
        assertTrue(partial.player instanceof HandlerMoviePlayer);
        partial.resume();
        shadowOf(eventHandler.getLooper()).idle();
        idle(0);
        assertEquals(PlayerState.PAUSED, partial.state);

        ads.adContext.moviePlayerType = MoviePlayerType.UNSUPPORTED;
        assertFailsWith(AdErrorCode.MOVIE_PLAYER_TYPE_UNSUPPORTED);
        ads.adContext.moviePlayerType = MoviePlayerType.UNAVAILABLE;
        assertFailsWith(AdErrorCode.MOVIE_PLAYER_TYPE_UNAVAILABLE);
    }

    private void assertFailsWith(AdErrorCode code) {
        try {
            create();
            throw new AssertionError("no AdException");
        } catch (AdException e) {
            assertEquals(code, e.code);
        }
    }
}
