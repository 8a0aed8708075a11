package app.tuning;

import kotlin.jvm.internal.Intrinsics;

/**
 * Generates the reference tone as a sum of harmonics. A change of the frequency is crossfaded
 * over a tenth of a second.
 */
public final class ReferenceTone implements AudioOutput.DataProvider {
    public static final ReferenceTone INSTANCE = new ReferenceTone();
    public static double currentFrequency;
    public static double previousFrequency;

    @Override
    public void reset() {
        currentFrequency = 0.0;
    }

    @Override
    public boolean fill(short[] data, long pointer, int sampleRate) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Frequencies below 1 Hz mean silence; with both old and new silent there is nothing to play.
        if (currentFrequency < 1.0 && previousFrequency < 1.0) {
            return false;
        }

        int dataStart;
        // Exact equality is intended: any change of frequency starts a crossfade.
        if (previousFrequency == currentFrequency) {
            // straight-forward, direct playback
            dataStart = 0;
        } else {
            // crossfade between the old and new frequencies
            dataStart = crossfade(data, pointer, previousFrequency, currentFrequency, sampleRate);
            // The fade happens once; later buffers play the new frequency directly.
            previousFrequency = currentFrequency;
        }

        // fill the remainder with the current pitch...
        fillSine(data, pointer, dataStart, currentFrequency, sampleRate);
        return true;
    }

    // returns the new starting position of unfilled data
    public final int fillSine(
            short[] data,
            long pointer,
            int dataStart,
            double frequency,
            int sampleRate
    ) {
        int length = data.length;
        for (int i = dataStart; i < length; i++) {
            if (frequency < 1.0) {
                data[i] = 0;
            } else {
                // The harmonic weights add up to about 1.58, but the harmonics never peak together:
                // the sum stays within +-0.94, so the cast can't wrap.
                data[i] = (short)(Short.MAX_VALUE * sineSample(
                    pointer + i, frequency, sampleRate
                ));
            }
        }
        return data.length;
    }

    // returns the new starting position of unfilled data
    public final int crossfade(
            short[] data,
            long pointer,
            double oldFrequency,
            double newFrequency,
            int sampleRate
    ) {
        // Fades over 4410 samples at 44100 Hz; with a shorter buffer the fade is cut off, not
        // continued in the next buffer.
        int fadeLength = sampleRate / 10;
        int count = Math.min(fadeLength, data.length);
        double fade = 0.0;
        for (int i = 0; i < count; i++) {
            // Linear fade: the new tone rises from 0 while the old one falls from full over
            // fadeLength samples.
            double value =
                    (newFrequency < 1.0 ? 0.0 : fade / fadeLength * Short.MAX_VALUE
                        * sineSample(pointer + i, newFrequency, sampleRate)) +
                    (oldFrequency < 1.0 ? 0.0 : (fadeLength - fade) / fadeLength * Short.MAX_VALUE
                        * sineSample(pointer + i, oldFrequency, sampleRate));

            data[i] = (short)value;
            ++fade;
        }
        return count;
    }

    // weighted sum of the first ten harmonics
    public final double sineSample(long pointer, double frequency, int sampleRate) {
        if (frequency < 1.0) {
            return 0.0;
        }

        // Uses the absolute sample position so the phase stays continuous across buffers.
        double phase = pointer * (Math.PI * 2) * frequency / sampleRate;
        return 0.51515 * Math.sin(phase) +
                0.38788 * Math.sin(2 * phase) +
                0.04545 * Math.sin(3 * phase) +
                0.24242 * Math.sin(4 * phase) +
                0.09091 * Math.sin(5 * phase) +
                0.09091 * Math.sin(6 * phase) +
                0.03030 * Math.sin(7 * phase) +
                0.12121 * Math.sin(8 * phase) +
                0.03030 * Math.sin(9 * phase) +
                0.04545 * Math.sin(10 * phase);
    }

    /**
     * Takes effect on the next fill; the old frequency is faded out there.
     */
    public final void setFrequency(double frequency) {
        currentFrequency = frequency;
    }
}
