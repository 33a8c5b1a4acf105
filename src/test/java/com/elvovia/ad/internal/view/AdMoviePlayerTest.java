/*
 * Robolectric tests for AdMoviePlayer, the movie creative view, run through a TestAds fixture
 * built for a MOVIE creative. Most tests attach the view with show() and advance time with idle(),
 * which steps the main looper and the controller's event-handler looper together. They then read
 * the player's state field and the tracking and beacon requests the fixture recorded, which
 * requests() drains in order. The player-choice test instead builds an unattached view with
 * create() on the test's own EventHandler. JUnit makes a new instance for each test, so fixture
 * settings changed in one test do not carry over.
 */
package com.elvovia.ad.internal.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.TestAds;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.AdSettings;
import com.elvovia.ad.internal.ad.beacon.BeaconConfig;
import com.elvovia.ad.internal.ad.custom_layout.LayoutElement;
import com.elvovia.ad.internal.ad.beacon.BeaconCriteria;
import com.elvovia.ad.internal.ad.format_config.AdFormatConfig;
import com.elvovia.ad.internal.ad.format_config.ViewConfig;
import com.elvovia.ad.internal.context.AdContext.MoviePlayerType;
import com.elvovia.ad.internal.exception.AdException;
import com.elvovia.ad.internal.handler.EventHandler;
import com.elvovia.ad.internal.movie.HandlerMoviePlayer;
import com.elvovia.ad.internal.movie.exoplayer.ExoMoviePlayer;
import com.elvovia.ad.internal.view.AdMoviePlayer.PlayerState;

import java.io.IOException;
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
    private final TestAds ads = new TestAds(CreativeType.MOVIE);
    private final EventHandler eventHandler = new EventHandler();

    public AdMoviePlayerTest() throws IOException {
        // Set in the constructor, so it holds for every test; the first test expects alpha 0 to
        // pause the player under this half-visible criterion.
        ads.creative.viewabilityCondition = new BeaconCriteria(BeaconCriteria.Type.RATIO, 0.5);
    }

    @After
    public void close() {
        // Quits the handler thread that create() passes to views it builds directly; shown views
        // use ads.controller.eventHandler instead.
        eventHandler.quit();
        ads.close();
    }

    /**
     * Needs a MOVIE creative, because the controller's view is cast to AdMoviePlayer and any other
     * view type fails the cast.
     */
    private AdMoviePlayer show() throws Exception {
        ads.show();
        return (AdMoviePlayer) ads.controller.creativeView;
    }

    // Moves the clock on, letting the event thread catch up at each step.
    private void idle(long ms) {
        // Steps in 100 ms slices and shortens the last one: idle(250) runs 100, 100 and 50 ms,
        // idle(1500) runs fifteen 100 ms slices and one 0 ms slice, and idle(0) still drains both
        // loopers once.
        for (long step = 0; step <= ms; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - step)));
            // The event looper is skipped once its thread has ended, so time can still be advanced
            // after that.
            if (ads.controller.eventHandler.isAlive()) {
                shadowOf(ads.controller.eventHandler.getLooper()).idle();
            }
        }
        // A final pass on the main looper runs whatever the event thread posted during the last
        // slice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns at most count requests, and fewer if nextRequest gives null first, so a missing
     * request shows up as a shorter list in the caller's assertions.
     */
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
    public void playsWhileShownFiringBeaconsUntilTheEnd() throws Exception {
        // Judging by the expected requests, /time fires between 1000 and 1399 ms and /position
        // between 2000 and 2399 ms. /late reports 10000 because the movie ends at 10000 ms, before
        // its 20000 ms mark, and /other is not among the five requests read.
        ads.creative.beacons = List.of(
                new BeaconConfig(1, 3, 2000, ads.url("/position")),
                new BeaconConfig(1, 1, 1000, ads.url("/time")),
                new BeaconConfig(1, 3, 20000, ads.url("/late")),
                new BeaconConfig(2, 3, 0, ads.url("/other")));
        // The test later reads this type 7 element back as the CustomView at layoutView child 1,
        // whose max becomes the 10000 ms duration.
        LayoutElement progress = new LayoutElement();
        progress.content.type = 7;
        progress.content.customViewData = "#ff0000";
        ads.config.customLayout.elements.add(progress);
        ads.creative.reportReady = true;
        AdMoviePlayer player = show();
        idle(1500);
        assertTrue(ads.controller.moviePrepared);
        assertTrue(player.isPlaying());
        // At alpha 0 the player is expected to be PAUSED within 500 ms, and restoring alpha 1 lets
        // it continue.
        player.setAlpha(0);
        idle(500);
        assertEquals(PlayerState.PAUSED, player.state);
        player.setAlpha(1);
        // Ten more seconds outlast the rest of the movie, however much time the pause took.
        idle(10000);

        assertEquals(PlayerState.PLAYBACK_COMPLETED, player.state);
        List<String> sent = requests(5);
        assertEquals("/track?event=16&position=0&value=0.0", sent.remove(0));
        // The beacon values are parsed from the URLs because the 100 ms stepping and the pause can
        // place them anywhere in a 400 ms window; /time?value=1100, for example, yields 1100.
        int timed = Integer.parseInt(sent.get(0).substring("/time?value=".length()));
        int position = Integer.parseInt(sent.get(1).substring("/position?value=".length()));
        assertTrue(timed >= 1000 && timed < 1400 && position >= 2000 && position < 2400);
        assertEquals(List.of("/time?value=" + timed, "/position?value=" + position,
                "/late?value=10000", "/track?event=4&position=10000&value=0.0"), sent);
        CustomView bar = (CustomView) ads.controller.layoutView.getChildAt(1);
        // The bar has advanced at least to the /position beacon's value but is not expected to
        // reach 10000 at completion.
        assertTrue(bar.getProgress() >= position && bar.getProgress() < 10000);
        assertEquals(10000, bar.getMax());
    }

    @Test
    public void theCompletionBehaviourStopsAndTracksTheEnd() throws Exception {
        // The test keeps this reference and changes completionBehavior in place, so the second
        // playback uses behaviour 3.
        AdFormatConfig format = new AdFormatConfig();
        format.viewConfig = new ViewConfig();
        format.viewConfig.completionBehavior = 2;
        ads.creative.formatConfigs.put("fullscreen", format);
        AdMoviePlayer player = show();
        idle(10500);
        // With behaviour 2 the player is stopped at the end, and the state reads PREPARING rather
        // than PLAYBACK_COMPLETED.
        assertEquals(PlayerState.PREPARING, player.state);
        format.viewConfig.completionBehavior = 3;
        player.resume();
        idle(10500);
        // Each run sends event 4 and then event 5 at position 10000; event 5 carries 1.0 for
        // behaviour 2 and 0.0 for behaviour 3.
        assertEquals(List.of("/track?event=4&position=10000&value=0.0", "/track?event=5&position=10000&value=1.0",
                "/track?event=4&position=10000&value=0.0", "/track?event=5&position=10000&value=0.0"), requests(4));
    }

    @Test
    public void aPartialCacheMovieEndsOnItsLayoutAndReplaysFromTheStart() throws Exception {
        ads.adContext.moviePlayerType = MoviePlayerType.PARTIAL_CACHE;
        LayoutElement end = new LayoutElement();
        end.content.type = 7;
        ads.config.customLayout.elements.add(end);
        AdMoviePlayer player = show();
        assertTrue(player.player instanceof HandlerMoviePlayer);
        idle(10500);
        assertEquals(PlayerState.PLAYBACK_COMPLETED, player.state);
        // replay() rewinds: one idle pass later the position is 0, and a second later it plays
        // again with the event handler still alive.
        player.replay();
        idle(0);
        assertEquals(0, player.getCurrentPositionMs());
        idle(1000);
        assertTrue(player.isPlaying());
        assertTrue(ads.controller.eventHandler.isAlive());
    }

    @Test
    public void suspensionFocusStopAndSoundFollowTheirRules() throws Exception {
        AdMoviePlayer player = show();
        idle(500);
        player.onWindowFocusChanged(false);
        idle(0);
        assertEquals(PlayerState.PAUSED, player.state);
        player.onWindowFocusChanged(true);
        idle(500);
        assertEquals(PlayerState.PLAYING, player.state);
        // A second release() is accepted, and the player ends up PAUSED.
        player.release();
        player.release();
        idle(500);
        assertEquals(PlayerState.PAUSED, player.state);

        // stop() returns the state to PREPARING, and reset() clears the completed flag.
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
        AdMoviePlayer player = show();
        ads.controller.loadedAdContext.clear();
        idle(1000);
        // handleError stops the view.
        assertEquals(PlayerState.PREPARING, player.state);
        // The error is tracked with its ordinal as a double, so ordinal 12, for example, would end
        // the request with "&value=12.0".
        assertTrue(ads.nextRequest().endsWith(
                "&value=" + (double) AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE.ordinal()));
    }

    @Test
    public void aBrokenMovieIsAnErrorAndDropped() throws Exception {
        // Robolectric's ShadowMediaPlayer throws the registered IOException when the cached file
        // is set as the data source, so the view is already in ERROR when show() returns.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ads.movies.file(ads.creative.movie).getPath()), new IOException("broken"));
        AdMoviePlayer broken = show();
        assertEquals(PlayerState.ERROR, broken.state);
        broken.reset();
        assertEquals(PlayerState.ERROR, broken.state);
        // The error drops the cached movie, so the aux cache asked on attach fetches it again.
        assertTrue(requests(2).contains("/movie.mp4"));
    }

    @Test
    public void theMovieTypeChoosesThePlayer() throws Exception {
        ads.adContext.moviePlayerType = MoviePlayerType.EXO_PLAYER;
        // Gives the movie URL a 10000 ms duration in Robolectric's media player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ads.creative.movie.url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AdMoviePlayer exo = create();
        assertTrue(exo.player instanceof ExoMoviePlayer);
        // The view is never attached, so resume() leaves it PAUSED.
        exo.resume();
        idle(0);
        assertEquals(PlayerState.PAUSED, exo.state);

        ads.adContext.moviePlayerType = MoviePlayerType.PARTIAL_CACHE;
        // Each remaining type makes creation throw AdException carrying its own code.
        assertFailsWith(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_CREATE_FAILED_LOOPER_UNAVAILABLE);
        ads.adContext.moviePlayerType = MoviePlayerType.UNSUPPORTED;
        assertFailsWith(AdErrorCode.MOVIE_PLAYER_TYPE_UNSUPPORTED);
        ads.adContext.moviePlayerType = MoviePlayerType.UNAVAILABLE;
        assertFailsWith(AdErrorCode.MOVIE_PLAYER_TYPE_UNAVAILABLE);
    }

    private AdMoviePlayer create() throws AdException {
        // Builds the view straight from the fixture with default AdSettings and the test's
        // EventHandler, without a controller layout.
        return (AdMoviePlayer) ads.creativeView(new AdSettings(), eventHandler);
    }

    private void assertFailsWith(AdErrorCode code) {
        try {
            create();
            // Thrown outside the catch, which takes only AdException, so a create() that succeeds
            // fails the test.
            throw new AssertionError("no AdException");
        } catch (AdException e) {
            assertEquals(code, e.code);
        }
    }
}
