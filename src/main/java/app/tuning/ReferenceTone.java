package app.tuning;

import kotlin.jvm.internal.Intrinsics;

/**
 * Generates the reference tone as a sum of harmonics. A change of the frequency is crossfaded
 * over a tenth of a second.
 */
public final class ReferenceTone implements AudioOutput.DataProvider {
    public static final ReferenceTone INSTANCE;
    public static double currentLevel;
    public static double previousLevel;

    @Override
    public void reset() {
        currentLevel = 0.0;
    }

    @Override
    public boolean fill(short[] data, long pointer, int sampleRate) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Levels below 1.0 mean silence; with both old and new silent there is nothing to play.
        if (currentLevel < 1.0 && previousLevel < 1.0) {
            return false;
        }

        int dataStart;
        // Exact equality is intended: any change of level starts a crossfade.
        if (previousLevel == currentLevel) {
            // straight-forward, direct playback
            dataStart = 0;
        } else {
            // crossfade between the old and new frequencies
            dataStart = crossfade(data, pointer, previousLevel, currentLevel, sampleRate);
            // The fade happens once; later buffers play the new level directly.
            previousLevel = currentLevel;
        }

        // fill the remainder with the current pitch...
        fillSine(data, pointer, dataStart, currentLevel, sampleRate);
        return true;
    }

    // returns the new starting position of unfilled data
    public final int fillSine(
            short[] data,
            long pointer,
            int dataStart,
            double level,
            int sampleRate
    ) {
        int length = data.length;
        for (int i = dataStart; i < length; i++) {
            if (level < 1.0) {
                data[i] = 0;
            } else {
                // The harmonic weights add up to about 1.58, but the harmonics never peak together:
                // the sum stays within +-0.94, so the cast can't wrap.
                data[i] = (short)(Short.MAX_VALUE * sineSample(
                    pointer + i, level, sampleRate
                ));
            }
        }
        return data.length;
    }

    // returns the new starting position of unfilled data
    public final int crossfade(
            short[] data,
            long pointer,
            double oldLevel,
            double newLevel,
            int sampleRate
    ) {
        // Fades over 4410 samples at 44100 Hz; with a shorter buffer the fade is cut off, not
        // continued in the next buffer.
        int fadeLength = sampleRate / 10;
        double fadeLength_ = fadeLength;
        int count = Math.min(fadeLength, data.length);
        double fade = 0.0;
        for (int i = 0; i < count; i++) {
            // Linear fade: the new tone rises from 0 while the old one falls from full over
            // fadeLength samples.
            double value =
                    (newLevel < 1.0 ? 0.0 : fade / fadeLength_ * Short.MAX_VALUE
                        * sineSample(pointer + i, newLevel, sampleRate)) +
                    (oldLevel < 1.0 ? 0.0 : (fadeLength_ - fade) / fadeLength_ * Short.MAX_VALUE
                        * sineSample(pointer + i, oldLevel, sampleRate));

            data[i] = (short)value;
            ++fade;
        }
        return count;
    }

    // weighted sum of the first ten harmonics
    public final double sineSample(long pointer, double level, int sampleRate) {
        if (level < 1.0) {
            return 0.0;
        }

        // Uses the absolute sample position so the phase stays continuous across buffers.
        double mid = pointer * (Math.PI * 2) * level / sampleRate;
        return 0.51515 * Math.sin(mid) +
                0.38788 * Math.sin(2 * mid) +
                0.04545 * Math.sin(3 * mid) +
                0.24242 * Math.sin(4 * mid) +
                0.09091 * Math.sin(5 * mid) +
                0.09091 * Math.sin(6 * mid) +
                0.03030 * Math.sin(7 * mid) +
                0.12121 * Math.sin(8 * mid) +
                0.03030 * Math.sin(9 * mid) +
                0.04545 * Math.sin(10 * mid);
    }

    /**
     * Takes effect on the next fill; the old level is faded out there.
     */
    public final void setLevel(double level) {
        currentLevel = level;
    }

    static {
        ReferenceTone r = new ReferenceTone();
        INSTANCE = r;
    }
}
