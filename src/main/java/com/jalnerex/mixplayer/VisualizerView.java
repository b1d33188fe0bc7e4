/*
 * Turns FFT captures into 30 bars on a logarithmic frequency scale and draws each bar as a stack
 * of segments. updateVisualizer maps each bar's band to FFT bins and reduces them to a 0..1 target
 * level. It then eases the shown levels toward those targets, and onDraw reads the shown levels.
 * levelLock guards levels, targetLevels and silenceFadeActive, which are shared between the caller
 * of updateVisualizer (postInvalidate lets that be any thread) and the UI thread. Empty input or
 * fadeOutVisualizer starts a repeating decay on the UI thread, and new data or clearVisualizer
 * cancels it.
 */
package com.jalnerex.mixplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {
    private static final int BAR_COUNT = 30;
    private static final int SEGMENT_COUNT = 18;

    /**
     * These are blend fractions for each update in smoothLevels: a rising bar closes 82% of its
     * gap to the target and a falling bar closes 34%.
     */
    private static final float ATTACK = 0.82f;
    private static final float RELEASE = 0.34f;
    /**
     * Any level below this snaps to zero, so onDraw skips that bar and the silence fade can end.
     */
    private static final float MIN_VISIBLE_LEVEL = 0.018f;

    /**
     * Each fade frame multiplies levels by 0.88 every 33 ms, so a full bar at 1.0 needs 32 frames
     * (about 1 s) to drop below MIN_VISIBLE_LEVEL.
     */
    private static final float SILENCE_DECAY = 0.88f;
    private static final long SILENCE_DECAY_FRAME_MS = 33L;

    /**
     * Bars use at most 70% of the view height, and the top 30% stays empty.
     */
    private static final float MAX_HEIGHT_SCALE = 0.70f;

    private static final float DISPLAY_MIN_FREQ_HZ = 70.0f;
    private static final float DISPLAY_MAX_FREQ_HZ = 14000.0f;

    private final Object levelLock = new Object();

    private final float[] levels = new float[BAR_COUNT];
    private final float[] targetLevels = new float[BAR_COUNT];

    private final Paint paint = new Paint();

    /**
     * True while a decay frame is queued or running, and read and written only under levelLock.
     */
    private boolean silenceFadeActive = false;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0x88FFFFFF);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
    }

    public void updateVisualizer(byte[] fft, int samplingRateMilliHz) {
        // Fewer than four bytes holds no bin pair past the first, so the call is treated as
        // silence.
        if (fft == null || fft.length < 4) {
            fadeOutVisualizer();
            return;
        }

        // Clearing the flag first makes any decay frame already queued return without damping the
        // fresh levels.
        stopSilenceFade();

        synchronized (levelLock) {
            // The bin count is half the byte count minus one, with a floor of 2. For example, 1024
            // bytes gives 511 bins.
            int fftBinCount = Math.max(2, fft.length / 2 - 1);

            float samplingRateHz = samplingRateMilliHz > 0
                    ? samplingRateMilliHz / 1000.0f
                    : 44100.0f;

            float nyquistHz = samplingRateHz * 0.5f;
            // At 44.1 kHz the Nyquist frequency is 22050 Hz, and 0.94 of it is about 20727 Hz,
            // which is capped to 14000 Hz. The result is never below 7520 Hz.
            float visibleMaxFrequency = Math.min(
                    DISPLAY_MAX_FREQ_HZ,
                    Math.max(8000.0f, nyquistHz) * 0.94f
            );

            // Since visibleMaxFrequency is at least 7520 Hz, dividing it by 12 always exceeds 70,
            // so this always gives 70 Hz.
            float visibleMinFrequency = Math.min(
                    DISPLAY_MIN_FREQ_HZ,
                    Math.max(45.0f, visibleMaxFrequency / 12.0f)
            );

            buildFixedMusicalBands(
                    fft,
                    fftBinCount,
                    samplingRateHz,
                    visibleMinFrequency,
                    visibleMaxFrequency
            );

            // Smoothing runs inside the lock so onDraw never paints a half-updated array.
            smoothLevels();
        }

        postInvalidate();
    }

    /**
     * Unlike fadeOutVisualizer, this drops the bars at once, with no decay.
     */
    public void clearVisualizer() {
        stopSilenceFade();

        synchronized (levelLock) {
            for (int i = 0; i < BAR_COUNT; i++) {
                levels[i] = 0.0f;
                targetLevels[i] = 0.0f;
            }
        }

        postInvalidate();
    }

    /**
     * Targets are always zeroed, so later smoothing eases the bars down. A decay loop starts only
     * if none is running and at least one bar is still visible.
     */
    public void fadeOutVisualizer() {
        synchronized (levelLock) {
            for (int i = 0; i < BAR_COUNT; i++) {
                targetLevels[i] = 0.0f;
            }

            if (silenceFadeActive) {
                return;
            }

            boolean hasVisibleLevel = false;
            for (int i = 0; i < BAR_COUNT; i++) {
                if (levels[i] >= MIN_VISIBLE_LEVEL) {
                    hasVisibleLevel = true;
                    break;
                }
            }

            if (!hasVisibleLevel) {
                return;
            }

            silenceFadeActive = true;
        }

        // Removing the runnable first keeps at most one instance queued.
        removeCallbacks(silenceFadeRunnable);
        post(silenceFadeRunnable);
    }

    private final Runnable silenceFadeRunnable = new Runnable() {
        @Override
        public void run() {
            boolean hasVisibleLevel = false;

            synchronized (levelLock) {
                // New data may have cancelled this fade while it was already running.
                if (!silenceFadeActive) {
                    return;
                }

                for (int i = 0; i < BAR_COUNT; i++) {
                    targetLevels[i] = 0.0f;
                    levels[i] *= SILENCE_DECAY;

                    if (levels[i] < MIN_VISIBLE_LEVEL) {
                        levels[i] = 0.0f;
                    } else {
                        hasVisibleLevel = true;
                    }
                }

                // The fade stays active until every bar has reached zero, and the frame
                // reschedules itself only while that is false.
                silenceFadeActive = hasVisibleLevel;
            }

            postInvalidate();

            if (hasVisibleLevel) {
                postDelayed(this, SILENCE_DECAY_FRAME_MS);
            }
        }
    };

    /**
     * removeCallbacks drops a queued frame, and clearing the flag makes a frame that is already
     * running exit at its check.
     */
    private void stopSilenceFade() {
        removeCallbacks(silenceFadeRunnable);

        synchronized (levelLock) {
            silenceFadeActive = false;
        }
    }

    /**
     * The visible range is split into 30 equal steps in log space, and each center is the
     * geometric mean of its edges. From 70 to 14000 Hz each bar spans a factor of about 1.193, so
     * bar 0 covers 70 to 83.5 Hz with its center near 76.5 Hz.
     */
    private void buildFixedMusicalBands(
            byte[] fft,
            int fftBinCount,
            float samplingRateHz,
            float visibleMinFrequency,
            float visibleMaxFrequency
    ) {
        for (int bar = 0; bar < BAR_COUNT; bar++) {
            float startT = bar / (float) BAR_COUNT;
            float endT = (bar + 1) / (float) BAR_COUNT;

            float startFrequency = logLerp(visibleMinFrequency, visibleMaxFrequency, startT);
            float endFrequency = logLerp(visibleMinFrequency, visibleMaxFrequency, endT);
            float centerFrequency = (float) Math.sqrt(startFrequency * endFrequency);

            float bandLevel = calculateBandLevel(
                    fft,
                    fftBinCount,
                    samplingRateHz,
                    startFrequency,
                    endFrequency,
                    centerFrequency,
                    visibleMinFrequency,
                    visibleMaxFrequency
            );

            targetLevels[bar] = bandLevel;
        }
    }

    private float calculateBandLevel(
            byte[] fft,
            int fftBinCount,
            float samplingRateHz,
            float startFrequency,
            float endFrequency,
            float centerFrequency,
            float visibleMinFrequency,
            float visibleMaxFrequency
    ) {
        // The bins are inclusive. A band narrower than one bin is widened to two bins, or to one
        // bin if it starts at the last bin.
        int startBin = frequencyToBin(startFrequency, fftBinCount, samplingRateHz);
        int endBin = frequencyToBin(endFrequency, fftBinCount, samplingRateHz);

        if (endBin <= startBin) {
            endBin = startBin + 1;
        }

        if (endBin > fftBinCount) {
            endBin = fftBinCount;
        }

        float weightedMagnitude = 0.0f;
        float totalWeight = 0.0f;
        float squaredMagnitudeSum = 0.0f;
        int sampledBinCount = 0;

        for (int bin = startBin; bin <= endBin; bin++) {
            // FFT data is stored as interleaved real/imaginary byte pairs
            int realIndex = bin * 2;
            int imaginaryIndex = realIndex + 1;

            // This stops the loop before it reads past the array.
            if (imaginaryIndex >= fft.length) {
                break;
            }

            // Java bytes are signed, so each component ranges from -128 to 127.
            float real = fft[realIndex];
            float imaginary = fft[imaginaryIndex];
            float magnitude = (float) Math.sqrt(real * real + imaginary * imaginary);

            // This is the inverse of frequencyToBin: it scales from bin 0 at DC to bin
            // fftBinCount+1 at Nyquist.
            float binFrequency = bin / (float) (fftBinCount + 1) * (samplingRateHz * 0.5f);

            float centerLogPosition = logPosition(centerFrequency, visibleMinFrequency, visibleMaxFrequency);
            float binLogPosition = logPosition(binFrequency, visibleMinFrequency, visibleMaxFrequency);
            float distanceFromCenter = Math.abs(binLogPosition - centerLogPosition);

            // The weight falls linearly with log distance from the center, with a floor of 0.38. A
            // band is 1/30 wide in log position, so at its edge (distance 1/60) the weight is 1 -
            // 0.31 = 0.69.
            float triangularWeight = Math.max(0.38f, 1.0f - distanceFromCenter * BAR_COUNT * 0.62f);

            weightedMagnitude += magnitude * triangularWeight;
            totalWeight += triangularWeight;
            squaredMagnitudeSum += magnitude * magnitude;
            sampledBinCount++;
        }

        if (sampledBinCount <= 0 || totalWeight <= 0.0f) {
            return 0.0f;
        }

        float weightedAverage = weightedMagnitude / totalWeight;
        float rms = (float) Math.sqrt(squaredMagnitudeSum / sampledBinCount);
        // RMS makes up 82% of the mix, so one strong bin lifts the bar even when it is off-center.
        float mixedMagnitude = weightedAverage * 0.18f + rms * 0.82f;

        return normalizeMagnitude(mixedMagnitude, centerFrequency, visibleMinFrequency, visibleMaxFrequency);
    }

    /**
     * This is exponential smoothing. From 0 toward a target of 1, one update gives 0.82; from 1
     * toward 0, one update gives 0.66.
     */
    private void smoothLevels() {
        for (int i = 0; i < BAR_COUNT; i++) {
            float target = targetLevels[i];
            float current = levels[i];
            float speed = target > current ? ATTACK : RELEASE;

            levels[i] = current * (1.0f - speed) + target * speed;

            if (levels[i] < MIN_VISIBLE_LEVEL) {
                levels[i] = 0.0f;
            }
        }
    }

    private int frequencyToBin(float frequency, int fftBinCount, float samplingRateHz) {
        // For 1000 Hz with 511 bins at 44100 Hz, 1000*512*2/44100 = 23.2, which rounds to bin 23.
        // The clamp keeps the result in 1..fftBinCount, so bin 0 at DC is never read.
        int bin = Math.round((frequency * (fftBinCount + 1) * 2.0f) / samplingRateHz);

        if (bin < 1) {
            return 1;
        }

        if (bin > fftBinCount) {
            return fftBinCount;
        }

        return bin;
    }

    /**
     * t=0 returns minValue and t=1 returns maxValue, with equal ratios between them. An empty or
     * inverted range returns minValue.
     */
    private float logLerp(float minValue, float maxValue, float t) {
        if (maxValue <= minValue) {
            return minValue;
        }

        double minLog = Math.log(minValue);
        double maxLog = Math.log(maxValue);
        return (float) Math.exp(minLog + (maxLog - minLog) * t);
    }

    /**
     * The frequency is clamped into the range first, so values outside it map to 0 or 1.
     */
    private float logPosition(float frequency, float minFrequency, float maxFrequency) {
        if (maxFrequency <= minFrequency) {
            return 0.0f;
        }

        double minLog = Math.log(minFrequency);
        double maxLog = Math.log(maxFrequency);
        double valueLog = Math.log(Math.min(Math.max(frequency, minFrequency), maxFrequency));

        return clamp((float) ((valueLog - minLog) / (maxLog - minLog)), 0.0f, 1.0f);
    }

    private float normalizeMagnitude(
            float magnitude,
            float centerFrequency,
            float visibleMinFrequency,
            float visibleMaxFrequency
    ) {
        // Magnitudes under 1.2 are treated as noise and give an empty bar.
        if (magnitude < 1.2f) {
            return 0.0f;
        }

        // This is a decibel-like scale: a magnitude of 100 gives about 40.1.
        float logLevel = (float) (20.0 * Math.log10(magnitude + 1.0));

        float logPosition = logPosition(centerFrequency, visibleMinFrequency, visibleMaxFrequency);
        // Up to 9.5 is subtracted at the bottom of the range, tapering to zero at the top, and the
        // fixed steps below add extra cuts under 250 Hz.
        float lowFrequencyCut = (1.0f - logPosition) * 9.5f;
        logLevel -= lowFrequencyCut;

        if (centerFrequency < 100.0f) {
            logLevel -= 4.0f;
        } else if (centerFrequency < 160.0f) {
            logLevel -= 2.4f;
        } else if (centerFrequency < 250.0f) {
            logLevel -= 1.2f;
        }

        // The range 8.8..33.8 maps to 0..1, is eased with 1-(1-x)^2, and is scaled to at most
        // 0.92. For example, x=0.5 becomes 0.75 and then 0.69, and a magnitude of 100 at the top
        // band saturates to 0.92.
        float normalized = clamp((logLevel - 8.8f) / 25.0f, 0.0f, 1.0f);
        normalized = 1.0f - normalized;
        normalized = normalized * normalized;
        normalized = 1.0f - normalized;
        normalized *= 0.92f;

        return clamp(normalized, 0.0f, 1.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (width <= 0 || height <= 0) {
            return;
        }

        // Each bar gets an equal cell, inset by 16% on each side with at least 1 px.
        float cellWidth = width / (float) BAR_COUNT;
        float horizontalSpace = Math.max(1.0f, cellWidth * 0.16f);

        float maxBarHeight = height * MAX_HEIGHT_SCALE;
        float baseLine = height;
        float topLimit = height - maxBarHeight;

        // There are 18 segment slots over the usable height, and 22% of each slot (at least 1 px)
        // is gap.
        float segmentHeightWithGap = maxBarHeight / SEGMENT_COUNT;
        float segmentGap = Math.max(1.0f, segmentHeightWithGap * 0.22f);
        float segmentHeight = Math.max(1.0f, segmentHeightWithGap - segmentGap);

        synchronized (levelLock) {
            for (int bar = 0; bar < BAR_COUNT; bar++) {
                float level = levels[bar];

                if (level <= 0.0f) {
                    continue;
                }

                float left = bar * cellWidth + horizontalSpace;
                float right = (bar + 1) * cellWidth - horizontalSpace;

                if (right <= left) {
                    right = left + 1.0f;
                }

                // A level of 0.5 lights 9 segments, and any positive level lights at least one.
                int activeSegments = Math.round(clamp(level, 0.0f, 1.0f) * SEGMENT_COUNT);

                if (activeSegments < 1) {
                    activeSegments = 1;
                }

                for (int segment = 0; segment < activeSegments; segment++) {
                    // Segments stack upward from the bottom edge with half a gap below the first
                    // one, and their tops are clamped to topLimit.
                    float segmentBottom = baseLine - segment * segmentHeightWithGap - segmentGap * 0.5f;
                    float segmentTop = segmentBottom - segmentHeight;

                    if (segmentTop < topLimit) {
                        segmentTop = topLimit;
                    }

                    canvas.drawRect(left, segmentTop, right, segmentBottom, paint);
                }
            }
        }
    }

    private float clamp(float value, float minValue, float maxValue) {
        if (value < minValue) {
            return minValue;
        }

        if (value > maxValue) {
            return maxValue;
        }

        return value;
    }
}
