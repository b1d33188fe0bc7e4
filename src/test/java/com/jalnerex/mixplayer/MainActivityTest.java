/*
 * Robolectric tests that drive MainActivity against a shadowed MediaPlayer, where a media info
 * provider decides which stream URLs play and logs every URL opened with the clock time. Each test
 * fills answering, optionally grants RECORD_AUDIO, launches with start, then moves time with idle
 * and sends keys with press. Results are read from the station label, the background image views,
 * the recorded players, the activity's private visualizer field and the pixels VisualizerView
 * paints. The @Before hook must install the listeners before start, and JUnit's fresh instance per
 * test keeps the lists from leaking between tests.
 */
package com.jalnerex.mixplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first station's URLs, in the order the activity tries them when earlier ones fail.
     */
    private static final String[] MIX = {
            "https://streams.80s80s.de/mix/mp3-128/streams.80s80s.de/",
            "https://streams.80s80s.de/mix/mp3-128",
            "http://streams.80s80s.de/mix/mp3-128"
    };
    private static final String ALTERNATIVE = "https://streams.80s80s.de/alternative/mp3-128/streams.80s80s.de/";
    private static final String YACHT_ROCK = "https://streams.80s80s.de/yachtrock/mp3-128/streams.80s80s.de/";
    /** FFT bin 40 at 44.1 kHz is 1723 Hz, in bar 18 of 30. */
    private static final int TONE_BIN = 40;
    private static final int TONE_BAR = 18;

    /**
     * The provider only recognises these URLs; any other source gets no media info and is not
     * logged in tried.
     */
    private static final List<String> URLS = Arrays.asList(MIX[0], MIX[1], MIX[2], ALTERNATIVE, YACHT_ROCK);

    /**
     * Every MediaPlayer created during the test, oldest first, so tests can reach players the
     * activity keeps private.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * tried and triedAt grow together, so index i of each describes the same open.
     */
    private final List<String> tried = new ArrayList<String>();
    private final List<Long> triedAt = new ArrayList<Long>();
    /**
     * URLs that act as live streams; any other URL in URLS is logged but treated as failing.
     */
    private final Set<String> answering = new HashSet<String>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void hostStreams() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every URL the app opens is noted with the time; only those in answering are live streams.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (String url : URLS) {
                // Matches by comparing DataSource values, so the URL must equal the one the
                // activity passes exactly.
                if (DataSource.toDataSource(url).equals(source)) {
                    tried.add(url);
                    triedAt.add(SystemClock.uptimeMillis());
                    // 3600000 ms of duration with 0 preparation delay makes a prepared one-hour
                    // stream that is ready at once.
                    return answering.contains(url) ? new ShadowMediaPlayer.MediaInfo(3600000, 0) : null;
                }
            }
            return null;
        });
    }

    @Test
    public void launchShowsFirstStationAndStreamsIt() throws Exception {
        answering.add(MIX[0]);
        start();

        assertEquals("80s80s In The Mix", stationName());
        assertShows(R.id.backgroundViewA, "bg-inthemix.jpg");
        // Permission is not granted here, so launch must ask for RECORD_AUDIO.
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(MIX[0]), tried);
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
    }

    @Test
    public void failingUrlsAreRetriedInTurnAndAPrepareRestoresTheBudget() {
        answering.add(MIX[2]);
        start();
        // With only MIX[2] live, the opens fall at 0, 3000 and 6000 ms, so 6000 ms is just enough
        // to reach it.
        idle(6000);
        assertEquals(Arrays.asList(MIX), tried);
        // 3 s apart, give or take one of the host's 15 ms display frames.
        assertEquals(3000, triedAt.get(1) - triedAt.get(0), 15);
        assertEquals(3000, triedAt.get(2) - triedAt.get(1), 15);
        assertEquals(State.STARTED, shadowOf(lastPlayer()).getState());

        answering.clear();
        // Simulates the live stream dropping after it had prepared and started.
        shadowOf(lastPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle(60000);
        // Skips the first three opens; with nothing live, exactly five more follow in 60 s, though
        // at 3 s spacing far more would fit.
        assertEquals(Arrays.asList(MIX[0], MIX[1], MIX[2], MIX[0], MIX[1]), tried.subList(3, tried.size()));
    }

    @Test
    public void stationKeysSwitchBothWaysOncePerPress() throws Exception {
        answering.addAll(Arrays.asList(MIX[1], ALTERNATIVE, YACHT_ROCK));
        start();
        // MIX[0] fails and MIX[1] plays from 3 s, so a station is playing before keys are sent.
        idle(5000);

        press(KeyEvent.KEYCODE_BUTTON_R1, 0);
        assertEquals("80s80s Alternative", stationName());
        assertEquals(ALTERNATIVE, tried.get(tried.size() - 1));
        ImageView oldView = activity.findViewById(R.id.backgroundViewA);
        ImageView newView = activity.findViewById(R.id.backgroundViewB);
        assertShows(R.id.backgroundViewB, "bg-alternative.jpg");
        ViewGroup container = activity.findViewById(R.id.backgroundContainer);
        // The incoming background is moved to the top of the container so it fades in over the old
        // one.
        assertSame(newView, container.getChildAt(1));
        idle(400);
        assertEquals(1.0f, newView.getAlpha(), 0.0f);
        assertEquals(View.INVISIBLE, oldView.getVisibility());

        // Repeat count 1 is the auto-repeat of a held key; the station must not change and no
        // further player may appear.
        press(KeyEvent.KEYCODE_BUTTON_R1, 1);
        assertEquals("80s80s Alternative", stationName());
        assertEquals(3, players.size());

        // From Alternative, L1, L2 and DPAD_LEFT step back while DPAD_RIGHT and R2 step forward,
        // wrapping both ends of the three stations: L2 from In The Mix goes to Yacht Rock,
        // DPAD_RIGHT from Yacht Rock goes to In The Mix.
        int[] keys = { KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT };
        String[] names = { "80s80s In The Mix", "80s80s Yacht Rock", "80s80s In The Mix",
                "80s80s Alternative", "80s80s Yacht Rock", "80s80s Alternative" };
        // Each switch opens that station's first URL, even MIX[0], which does not answer.
        String[] firstUrls = { MIX[0], YACHT_ROCK, MIX[0], ALTERNATIVE, YACHT_ROCK, ALTERNATIVE };
        for (int i = 0; i < keys.length; i++) {
            press(keys[i], 0);
            assertEquals(names[i], stationName());
            assertEquals(firstUrls[i], tried.get(tried.size() - 1));
        }
        assertEquals(State.STARTED, shadowOf(lastPlayer()).getState());
    }

    @Test
    public void buttonAPausesThenStartsTheStationOverFromItsFirstUrl() {
        grantRecordAudio();
        answering.add(MIX[1]);
        start();
        idle(5000);
        MediaPlayer playing = lastPlayer();
        Visualizer analyzer = visualizer();
        assertNotNull(analyzer);

        press(KeyEvent.KEYCODE_BUTTON_A, 0);
        assertEquals(State.PAUSED, shadowOf(playing).getState());
        // getEnabled throwing shows the analyzer was released on pause, as a released Visualizer
        // does.
        assertThrows(IllegalStateException.class, analyzer::getEnabled);

        press(KeyEvent.KEYCODE_BUTTON_A, 0);
        assertNotSame(playing, lastPlayer());
        // Resuming opens MIX[0] again rather than MIX[1], which had been playing.
        assertEquals(MIX[0], tried.get(tried.size() - 1));
    }

    @Test
    public void buttonBLeavesAndDestroyReleasesThePlayer() {
        answering.add(MIX[0]);
        start();
        press(KeyEvent.KEYCODE_BUTTON_B, 0);
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        // END is the shadow state of a released player.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void analyzerOnThePlayersSessionDrawsTheToneBand() {
        grantRecordAudio();
        answering.add(MIX[0]);
        start();
        Visualizer perPlayer = visualizer();
        assertTrue(perPlayer.getEnabled());

        feedTone(perPlayer);
        assertTrue(barLit(TONE_BAR));
        assertFalse(barLit(2));
        assertFalse(barLit(28));
        idle(5000);
        // With frames arriving, the analyzer is kept after 5 s, unlike the frameless case below.
        assertSame(perPlayer, visualizer());
    }

    @Test
    public void analyzerWithNoFramesMovesToTheGlobalSessionOnce() {
        grantRecordAudio();
        answering.add(MIX[0]);
        start();
        Visualizer perPlayer = visualizer();

        idle(5000);
        Visualizer global = visualizer();
        assertNotSame(perPlayer, global);
        assertTrue(global.getEnabled());
        idle(5000);
        // A second 5 s without frames does not replace the global analyzer again.
        assertSame(global, visualizer());
    }

    @Test
    public void aFrameTooShortToReadFadesTheBarsOutOverASecond() {
        grantRecordAudio();
        answering.add(MIX[0]);
        start();
        feedTone(visualizer());

        // Three bytes are too few for a frame, yet the bars stay lit at first and at 500 ms, and
        // are dark by 1100 ms.
        visualizerView().updateVisualizer(new byte[3], 44100000);
        assertTrue(barLit(TONE_BAR));
        idle(500);
        assertTrue(barLit(TONE_BAR));
        idle(600);
        assertFalse(barLit(TONE_BAR));
    }

    @Test
    public void permissionAnswerAttachesOrClearsTheAnalyzer() {
        answering.add(MIX[0]);
        start();
        idle(1000);
        // Without a grant, no analyzer is attached.
        assertNull(visualizer());

        grantRecordAudio();
        // The grant is set first so the activity's attach succeeds when it handles the answer.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        idle(250);
        feedTone(visualizer());
        assertTrue(barLit(TONE_BAR));

        answerPermission(PackageManager.PERMISSION_DENIED);
        // A denial clears the bars drawn from the earlier tone.
        assertFalse(barLit(TONE_BAR));
    }

    private void start() {
        // setup() runs the activity through create, start and resume before the test goes on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task due within that span, which is how
        // delays and fades are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void press(int keyCode, int repeat) {
        // Only an ACTION_DOWN is sent; idle(0) then runs work it posted for now.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
        idle(0);
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    private String stationName() {
        return ((TextView) activity.findViewById(R.id.nowPlayingTextView)).getText().toString();
    }

    private void assertShows(int imageViewId, String asset) throws Exception {
        ImageView view = activity.findViewById(imageViewId);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        try (InputStream in = activity.getAssets().open(asset)) {
            // Compares pixels, since the view holds a freshly decoded bitmap rather than the asset
            // object.
            assertTrue(BitmapFactory.decodeStream(in).sameAs(shown));
        }
    }

    private static void grantRecordAudio() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private void answerPermission(int result) {
        activity.onRequestPermissionsResult(8080, new String[] { Manifest.permission.RECORD_AUDIO },
                new int[] { result });
    }

    private Visualizer visualizer() {
        // Reads the activity's private field, which is null while no analyzer is attached.
        return ReflectionHelpers.getField(activity, "visualizer");
    }

    private VisualizerView visualizerView() {
        return activity.findViewById(R.id.visualizerView);
    }

    /** One FFT frame at 44.1 kHz with a full-scale tone in TONE_BIN. */
    private static void feedTone(Visualizer visualizer) {
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getSamplingRate() {
                // Visualizer sampling rates are in milliHertz, so this is 44.1 kHz.
                return 44100000;
            }

            @Override
            public int getFft(byte[] fft) {
                // In the Visualizer FFT layout, bin k's real part sits at index 2k, so index 80 is
                // bin 40 and 127 is the largest byte value.
                fft[2 * TONE_BIN] = 127;
                return Visualizer.SUCCESS;
            }
        });
        // Makes the shadow hand the frame to the activity's capture listener.
        shadow.triggerDataCapture();
    }

    /** Draws the analyzer and tells whether any pixel of the bar's centre column is painted. */
    private boolean barLit(int bar) {
        VisualizerView view = visualizerView();
        // A new bitmap starts fully transparent, so any nonzero alpha is paint from the view.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Assumes 30 equal bars; on a 600 px view bar 18 gives x = 18.5 × 20 = 370.
        int x = (int) ((bar + 0.5f) * view.getWidth() / 30.0f);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                return true;
            }
        }
        return false;
    }
}
