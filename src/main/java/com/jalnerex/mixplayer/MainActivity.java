/*
 * Plays one of three internet radio streams full screen, cross-fades a background image for each
 * station and draws an FFT visualizer from the playing audio. Control passes from onCreate or a
 * key press into startStream, which tears down the old player and prepares a new MediaPlayer
 * asynchronously. On any failure it hands off to reconnectStream, which moves through the
 * station's fallback URLs after a delay, up to a retry limit. Once playback starts, a delayed
 * visualizer setup attaches to the player's audio session and falls back to the global output
 * session if no capture frames arrive. A generation counter shared by setup, release and the
 * capture callbacks makes callbacks from earlier visualizers drop their data.
 */
package com.jalnerex.mixplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
    /**
     * Length of the background cross-fade, used for both the fade-out and the fade-in animation.
     */
    private static final long BACKGROUND_FADE_MS = 320L;
    /**
     * Upper bound on consecutive reconnect attempts; the counter resets to zero on a successful
     * prepare, a station switch, a manual restart with the A button, or a granted permission while
     * idle.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Request code that onRequestPermissionsResult matches to pick out the record-audio result.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 8080;

    /**
     * Each station lists fallback stream URLs tried in order; reconnectStream advances through
     * them with wrap-around, so no array may be empty.
     */
    private static final Station[] STATIONS = new Station[] {
            new Station(
                    "80s80s In The Mix",
                    "bg-inthemix.jpg",
                    new String[] {
                            "https://streams.80s80s.de/mix/mp3-128/streams.80s80s.de/",
                            "https://streams.80s80s.de/mix/mp3-128",
                            "http://streams.80s80s.de/mix/mp3-128"
                    }
            ),
            new Station(
                    "80s80s Alternative",
                    "bg-alternative.jpg",
                    new String[] {
                            "https://streams.80s80s.de/alternative/mp3-128/streams.80s80s.de/",
                            "https://streams.80s80s.de/alternative/mp3-128",
                            "http://streams.80s80s.de/alternative/mp3-128"
                    }
            ),
            new Station(
                    "80s80s Yacht Rock",
                    "bg-yachtrock.jpg",
                    new String[] {
                            "https://streams.80s80s.de/yachtrock/mp3-128/streams.80s80s.de/",
                            "https://streams.80s80s.de/yachtrock/mp3-128",
                            "http://streams.80s80s.de/yachtrock/mp3-128"
                    }
            )
    };

    /**
     * Created with the looper of the thread that constructs the activity; every delayed reconnect,
     * visualizer setup and watchdog is posted here, so startStream and onDestroy can cancel them
     * all at once.
     */
    private final Handler handler = new Handler();
    /**
     * Decoded backgrounds keyed by asset name, so switching back to a station reuses its bitmap;
     * the bitmaps are recycled only in onDestroy.
     */
    private final Map<String, Bitmap> backgroundCache = new HashMap<String, Bitmap>();

    private MediaPlayer mediaPlayer;
    private Visualizer visualizer;

    private ImageView backgroundViewA;
    private ImageView backgroundViewB;
    private VisualizerView visualizerView;
    private TextView nowPlayingTextView;

    /**
     * switchStation wraps stationIndex, keeping it within the STATIONS array; streamUrlIndex
     * indexes the current station's streamUrls.
     */
    private int stationIndex = 0;
    private int streamUrlIndex = 0;
    private int retryCount = 0;
    /**
     * Incremented by every setup and release; capture and watchdog callbacks compare it with the
     * value they captured and stop if it has moved on.
     */
    private int visualizerGeneration = 0;
    /**
     * FFT frames received since the last setup; the watchdog uses zero to detect a session-bound
     * visualizer that delivers nothing.
     */
    private int visualizerFrames = 0;

    /**
     * isPlaying is true only between a successful start and the next pause, error or restart;
     * isPreparing is true while a prepareAsync call is outstanding.
     */
    private boolean isPlaying = false;
    private boolean isPreparing = false;
    private boolean visualizerUsesGlobalSession = false;
    /**
     * Says which of the two stacked background views shows the current station; flipped after each
     * animated switch.
     */
    private boolean backgroundAIsActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_main);

        backgroundViewA = findViewById(R.id.backgroundViewA);
        backgroundViewB = findViewById(R.id.backgroundViewB);
        visualizerView = findViewById(R.id.visualizerView);
        nowPlayingTextView = findViewById(R.id.nowPlayingTextView);

        // Sets the first station's image without a cross-fade, before the whole view fades in.
        showStationBackground(false);
        updateStationText();

        // Fades the entire content view in over one second; setFillAfter keeps it at full opacity
        // afterwards.
        View root = findViewById(android.R.id.content);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setFillAfter(true);
        root.startAnimation(alphaAnimation);

        // The permission request answers asynchronously, so the stream starts right away and
        // onRequestPermissionsResult attaches the visualizer later.
        requestVisualizerPermissionIfNeeded();
        startStream();
    }

    private Station getCurrentStation() {
        return STATIONS[stationIndex];
    }

    private void startStream() {
        // Cancels pending retries and visualizer setups first, so an old delayed callback cannot
        // run against the new player.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();

        isPlaying = false;
        isPreparing = true;

        updateStationText();
        fadeOutAnalyzerWhileSilent();

        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Uses the URL chosen by streamUrlIndex, which reconnectStream advances after each
            // failure.
            mediaPlayer.setDataSource(getCurrentStation().streamUrls[streamUrlIndex]);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    isPreparing = false;
                    // Gives the stream a fresh retry budget after any successful preparation.
                    retryCount = 0;

                    try {
                        player.start();
                        isPlaying = true;
                        setupVisualizerDelayed();
                    } catch (RuntimeException e) {
                        // A failure to start is treated like a stream error.
                        reconnectStream();
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    reconnectStream();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // A live stream that ends is treated like a dropped connection and
                    // reconnected.
                    reconnectStream();
                }
            });

            // Returns immediately; the outcome arrives through the listeners above.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An unusable URL and an illegal player state both take the same retry path.
            reconnectStream();
        } catch (RuntimeException e) {
            reconnectStream();
        }
    }

    /**
     * The old player is left in place here; the next startStream releases it before creating a new
     * one.
     */
    private void reconnectStream() {
        releaseVisualizer();

        isPlaying = false;
        isPreparing = false;

        fadeOutAnalyzerWhileSilent();

        // Example: with three URLs and index 0, failures move the index to 1, 2, 0, 1, 2 over five
        // attempts three seconds apart; a sixth failure stops retrying until the user switches
        // station or presses A.
        if (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            streamUrlIndex = (streamUrlIndex + 1) % getCurrentStation().streamUrls.length;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startStream();
                }
            }, 3000L);
        } else {
            fadeOutAnalyzerWhileSilent();
            updateStationText();
        }
    }

    /**
     * direction is -1 or +1 and wraps around the ends; from index 0, -1 gives -1, which becomes 2,
     * the last station.
     */
    private void switchStation(int direction) {
        // With a single station nothing changes and the current stream keeps playing.
        if (STATIONS.length <= 1) {
            return;
        }

        stationIndex += direction;

        if (stationIndex < 0) {
            stationIndex = STATIONS.length - 1;
        } else if (stationIndex >= STATIONS.length) {
            stationIndex = 0;
        }

        // A new station starts at its first URL with a fresh retry budget.
        streamUrlIndex = 0;
        retryCount = 0;

        showStationBackground(true);
        updateStationText();
        fadeOutAnalyzerWhileSilent();

        startStream();
    }

    private void requestVisualizerPermissionIfNeeded() {
        // Below API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] { Manifest.permission.RECORD_AUDIO },
                    REQUEST_RECORD_AUDIO_PERMISSION
            );
        }
    }

    private boolean hasVisualizerPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void setupVisualizerDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupVisualizer(false);
            }
        }, 250L);
    }

    /**
     * With false the visualizer binds to the player's own session; with true it uses session 0,
     * the global output mix. The fallback recurses at most once, because the global attempt never
     * calls back into itself.
     */
    private void setupVisualizer(final boolean useGlobalSession) {
        releaseVisualizer();

        if (visualizerView == null) {
            return;
        }

        if (mediaPlayer == null || !isPlaying || !hasVisualizerPermission()) {
            visualizerView.fadeOutVisualizer();
            return;
        }

        final int audioSessionId = useGlobalSession ? 0 : mediaPlayer.getAudioSessionId();

        // -1 means no usable audio session
        if (audioSessionId == -1) {
            // Only the session-bound attempt falls back to the global session; a failed global
            // attempt just fades the display.
            if (!useGlobalSession) {
                setupVisualizer(true);
            } else {
                visualizerView.fadeOutVisualizer();
            }
            return;
        }

        // releaseVisualizer above has already bumped the counter, and this bump gives the new
        // visualizer its own generation for its callbacks.
        final int generation = ++visualizerGeneration;
        visualizerFrames = 0;
        visualizerUsesGlobalSession = useGlobalSession;

        try {
            visualizer = new Visualizer(audioSessionId);

            int captureRate = 20000;

            int[] captureSizeRange = Visualizer.getCaptureSizeRange();
            // Picks the largest capture size the device supports, or 1024 if the range is
            // unavailable.
            int captureSize = captureSizeRange != null && captureSizeRange.length > 1
                    ? captureSizeRange[1]
                    : 1024;

            visualizer.setCaptureSize(captureSize);

            // Capture rates are in millihertz; the 20000 default (20 Hz) applies only when no
            // positive maximum rate is reported.
            int maxRate = Visualizer.getMaxCaptureRate();
            if (maxRate > 0) {
                captureRate = maxRate;
            }

            // The two flags turn waveform capture off and FFT capture on.
            visualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        @Override
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                            // Nicht verwendet.
                        }

                        @Override
                        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                            // Frames from a visualizer that has since been released or replaced
                            // are dropped.
                            if (generation != visualizerGeneration) {
                                return;
                            }

                            if (bytes != null && bytes.length > 0) {
                                visualizerFrames++;
                                visualizerView.updateVisualizer(bytes, samplingRate);
                            }
                        }
                    },
                    captureRate,
                    false,
                    true
            );

            visualizer.setEnabled(true);

            // Watchdog: if the session-bound visualizer delivers no FFT frame within 1.8 s while
            // the stream is still playing, it switches to the global output session.
            if (!useGlobalSession) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == visualizerGeneration
                                && visualizer != null
                                && visualizerFrames == 0
                                && mediaPlayer != null
                                && isPlaying
                                && !visualizerUsesGlobalSession) {
                            setupVisualizer(true);
                        }
                    }
                }, 1800L);
            }
        } catch (RuntimeException e) {
            // Constructing or configuring the visualizer can throw, for example when the session
            // cannot be captured; the same fallback applies.
            releaseVisualizer();

            if (!useGlobalSession) {
                setupVisualizer(true);
            } else {
                visualizerView.fadeOutVisualizer();
            }
        }
    }

    private void fadeOutAnalyzerWhileSilent() {
        if (visualizerView != null) {
            visualizerView.fadeOutVisualizer();
        }
    }

    /**
     * Two stacked image views allow a cross-fade: the inactive view gets the new bitmap, comes to
     * the front and fades in while the active one fades out. If the bitmap cannot be loaded, the
     * background stays as it is.
     */
    private void showStationBackground(boolean animated) {
        if (backgroundViewA == null || backgroundViewB == null) {
            return;
        }

        Bitmap bitmap = loadBackgroundBitmap(getCurrentStation().backgroundAsset);

        if (bitmap == null) {
            return;
        }

        final ImageView currentView = backgroundAIsActive ? backgroundViewA : backgroundViewB;
        final ImageView nextView = backgroundAIsActive ? backgroundViewB : backgroundViewA;

        if (!animated) {
            currentView.setImageBitmap(bitmap);
            currentView.setAlpha(1.0f);
            currentView.setVisibility(View.VISIBLE);

            nextView.setAlpha(0.0f);
            nextView.setVisibility(View.INVISIBLE);
            return;
        }

        nextView.setImageBitmap(bitmap);
        nextView.setAlpha(0.0f);
        nextView.setVisibility(View.VISIBLE);
        nextView.bringToFront();

        currentView.animate()
                .alpha(0.0f)
                .setDuration(BACKGROUND_FADE_MS)
                .start();

        nextView.animate()
                .alpha(1.0f)
                .setDuration(BACKGROUND_FADE_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Hides the faded-out view once the fade finishes, so it stops drawing
                        // behind the new image.
                        currentView.setVisibility(View.INVISIBLE);
                    }
                })
                .start();

        // Flipped right away rather than in the end action, so a quick second switch treats the
        // incoming view as current even while it is still fading in.
        backgroundAIsActive = !backgroundAIsActive;
    }

    /**
     * Returns the cached bitmap unless it has been recycled, otherwise decodes it from assets.
     * Returns null when the asset cannot be opened or decoded; failures are not cached, so a later
     * call tries again.
     */
    private Bitmap loadBackgroundBitmap(String assetName) {
        Bitmap cachedBitmap = backgroundCache.get(assetName);

        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            return cachedBitmap;
        }

        InputStream inputStream = null;

        try {
            inputStream = getAssets().open(assetName);
            cachedBitmap = BitmapFactory.decodeStream(inputStream);

            if (cachedBitmap != null) {
                backgroundCache.put(assetName, cachedBitmap);
            }

            return cachedBitmap;
        } catch (IOException e) {
            return null;
        } finally {
            // Closes the asset stream on every path; a failure to close is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void updateStationText() {
        if (nowPlayingTextView != null) {
            nowPlayingTextView.setText(getCurrentStation().name);
        }
    }

    /**
     * Bumps the generation even when there is no visualizer, so pending watchdog and capture
     * callbacks become no-ops. Errors on disable and release are swallowed so the field is always
     * cleared.
     */
    private void releaseVisualizer() {
        visualizerGeneration++;

        if (visualizer != null) {
            try {
                visualizer.setEnabled(false);
            } catch (RuntimeException ignored) {
            }

            try {
                visualizer.release();
            } catch (RuntimeException ignored) {
            }

            visualizer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Only the record-audio request is handled. When it is granted, a stream starts if no
        // player exists and none is preparing, or the visualizer attaches if already playing; when
        // it is denied, the visualizer display is cleared.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_RECORD_AUDIO_PERMISSION) {
            return;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mediaPlayer == null && !isPreparing) {
                retryCount = 0;
                startStream();
            } else if (isPlaying) {
                setupVisualizerDelayed();
            }
        } else {
            if (visualizerView != null) {
                visualizerView.clearVisualizer();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Auto-repeat events from a held station key are consumed, so holding a shoulder button or
        // D-pad direction switches only one station.
        if (event != null && event.getRepeatCount() > 0) {
            if (isPreviousStationKey(keyCode) || isNextStationKey(keyCode)) {
                return true;
            }
        }

        if (isPreviousStationKey(keyCode)) {
            switchStation(-1);
            return true;
        }

        if (isNextStationKey(keyCode)) {
            switchStation(1);
            return true;
        }

        switch (keyCode) {
            // A toggles playback; resuming starts a fresh stream from the first URL instead of
            // resuming the paused player.
            case KeyEvent.KEYCODE_BUTTON_A:
                if (isPlaying) {
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.pause();
                        } catch (RuntimeException ignored) {
                        }
                    }

                    isPlaying = false;
                    isPreparing = false;

                    releaseVisualizer();
                    fadeOutAnalyzerWhileSilent();
                } else {
                    retryCount = 0;
                    streamUrlIndex = 0;
                    startStream();
                }

                return true;

            case KeyEvent.KEYCODE_BUTTON_B:
                // B closes the activity.
                finish();
                return true;
        }

        // Other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private boolean isPreviousStationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_L1
                || keyCode == KeyEvent.KEYCODE_BUTTON_L2
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    private boolean isNextStationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BUTTON_R1
                || keyCode == KeyEvent.KEYCODE_BUTTON_R2
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /**
     * Listeners are cleared before release, so the old player cannot call back into
     * reconnectStream afterwards.
     */
    private void releasePlayer() {
        releaseVisualizer();

        if (mediaPlayer != null) {
            try {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.release();
            } catch (RuntimeException ignored) {
            }

            mediaPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels pending posts before releasing, so no delayed startStream creates a new player
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();

        // Frees the cached backgrounds, then empties the cache.
        for (Bitmap bitmap : backgroundCache.values()) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        backgroundCache.clear();
    }

    /**
     * Holds the display name, background asset file name and fallback stream URLs of one station;
     * the URL array is kept as passed.
     */
    private static class Station {
        final String name;
        final String backgroundAsset;
        final String[] streamUrls;

        Station(String name, String backgroundAsset, String[] streamUrls) {
            this.name = name;
            this.backgroundAsset = backgroundAsset;
            this.streamUrls = streamUrls;
        }
    }
}
