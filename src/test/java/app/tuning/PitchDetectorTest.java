/*
 * Feeds synthetic 16-bit blocks at 44100 Hz to PitchDetector and checks the frequency that detect
 * returns. Sawtooth, reference-tone and noisy sines must land within a few cents of their
 * fundamental. Silence, a very quiet tone and white noise must give 0. MANUAL and PLAYING must
 * accept only pitches near the frequency they are given. A single detector is also fed several
 * waves in turn, and its period starts are checked against the fundamental's upward zero
 * crossings.
 */
package app.tuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.junit.Test;

public class PitchDetectorTest {
    private static final int RATE = 44100, BLOCK = 2048;

    /** Feeds eight blocks (two full windows) of wave, sample index to value; the last detection. */
    static double run(PitchDetector d, IntToDoubleFunction wave) {
        short[] block = new short[BLOCK];
        double f = 0;
        // Eight blocks of 2048 samples, 16384 in all. Only the result of the last call is kept, so
        // blocks fed while the window is still filling do not count.
        for (int start = 0; start < 8 * BLOCK; start += BLOCK) {
            for (int i = 0; i < BLOCK; i++) {
                // Clamps to the short range before the cast, because a cast alone would wrap
                // values above 32767 around to negative ones.
                block[i] = (short) Math.max(-32768, Math.min(32767, wave.applyAsDouble(start + i)));
            }
            f = d.detect(block, BLOCK);
        }
        return f;
    }

    private static double run(PitchDetector.Mode mode, double near, IntToDoubleFunction wave) {
        PitchDetector d = new PitchDetector(RATE);
        d.setMode(mode, near);
        return run(d, wave);
    }

    private static double saw(double f, int n) {
        // p is the phase in cycles, and subtracting the nearest whole number maps it to -0.5..0.5,
        // so the wave ramps from -16000 to 16000 once per period. For example, at 440 Hz and n =
        // 50: p ≈ 0.4989, floor(0.9989) = 0, giving about 15964.
        double p = f * n / RATE;
        return 32000 * (p - Math.floor(p + 0.5));
    }

    private static double cents(double f, double reference) {
        // Gives 1200·log2(f/reference); for example, 441 Hz against 440 Hz is about 3.9 cents.
        return 1200 * Math.log(f / reference) / Math.log(2);
    }

    @Test
    public void harmonicsRichAndNoisyTonesGiveTheirFundamental() {
        // The fixed seed makes the noise, and so the result, the same on every run.
        Random random = new Random(7);
        // The frequencies run from 41.2 Hz to 2000 Hz. The sawtooth and the reference tone must
        // come within 0.2 cents, and the noisy sine within 3.
        for (double f : new double[] {41.2, 82.41, 196, 440, 1318.5, 2000}) {
            PitchDetector.Mode auto = PitchDetector.Mode.AUTO;
            assertEquals("sawtooth " + f, 0, cents(run(auto, 0, n -> saw(f, n)), f), 0.2);
            assertEquals("reference tone " + f, 0,
                    cents(run(auto, 0, n -> 20000 * ReferenceTone.INSTANCE.sineSample(n, f, RATE)), f), 0.2);
            // about 9 dB signal to noise
            assertEquals("noisy " + f, 0, cents(run(auto, 0,
                    n -> 8000 * Math.sin(2 * Math.PI * f * n / RATE) + 2000 * random.nextGaussian()), f), 3);
        }
    }

    @Test
    public void silenceAndWhiteNoiseGiveNoPitch() {
        PitchDetector d = new PitchDetector(RATE);
        assertEquals(440, run(d, n -> saw(440, n)), 0.1);
        // After a detected 440 Hz tone, silence on the same detector must give exactly 0 and clear
        // the period starts, so nothing from the earlier tone is kept.
        assertEquals(0, run(d, n -> 0), 0);
        assertEquals(0, d.getPeriodCount());
        assertEquals(0, d.getPeriodStarts().length);
        // a tone below the silence level (-61 dBFS)
        assertEquals(0, run(d, n -> 20 * Math.sin(2 * Math.PI * 440 * n / RATE)), 0);
        Random random = new Random(3);
        // Loud Gaussian noise has no period, so it must give 0 and no period starts rather than a
        // false pitch.
        assertEquals(0, run(d, n -> 8000 * random.nextGaussian()), 0);
        assertEquals(0, d.getPeriodCount());
    }

    @Test
    public void manualAndPlayingSearchNearTheirFrequency() {
        IntToDoubleFunction a4 = n -> saw(440, n);
        // A 440 Hz wave also repeats every two periods, so MANUAL near 220 reports 220. PLAYING
        // near 450 finds 440 but finds nothing near 880. MANUAL near 220 finds nothing in a 110 Hz
        // wave.
        assertEquals(220, run(PitchDetector.Mode.MANUAL, 220, a4), 0.05);
        assertEquals(440, run(PitchDetector.Mode.PLAYING, 450, a4), 0.05);
        assertEquals(0, run(PitchDetector.Mode.PLAYING, 880, a4), 0);
        assertEquals(0, run(PitchDetector.Mode.MANUAL, 220, n -> saw(110, n)), 0);
        // no frequency, or AUTO, searches the whole range
        assertEquals(440, run(PitchDetector.Mode.MANUAL, 0, a4), 0.05);
        assertEquals(440, run(PitchDetector.Mode.AUTO, 220, a4), 0.05);
    }

    @Test
    public void periodStartsAreTheFundamentalsUpwardCrossingsOnePeriodApart() {
        double f = 196;
        PitchDetector d = new PitchDetector(RATE);
        short[] block = new short[BLOCK];
        // Ten blocks of a 196 Hz reference tone. The first four are only fed, so the window is
        // full before the starts are checked; from and to are the block's span in seconds.
        for (int b = 0; b < 10; b++) {
            for (int i = 0; i < BLOCK; i++) {
                block[i] = (short) (20000 * ReferenceTone.INSTANCE.sineSample(b * BLOCK + i, f, RATE));
            }
            d.detect(block, BLOCK);
            double[] starts = d.getPeriodStarts();
            assertEquals(starts.length, d.getPeriodCount());
            if (b < 4) {
                continue;
            }
            double from = (double) b * BLOCK / RATE, to = (double) (b + 1) * BLOCK / RATE;
            // none missed at either end of the block
            assertTrue(starts[0] >= from && starts[0] - 1 / f < from);
            assertTrue(starts[starts.length - 1] < to && starts[starts.length - 1] + 1 / f >= to);
            for (int i = 0; i < starts.length; i++) {
                // the fundamental's upward zero crossings are at whole periods from sample 0
                assertEquals(Math.rint(starts[i] * f), starts[i] * f, 0.01);
                if (i > 0) {
                    // Neighbouring starts must be 1/196 s apart (about 5.1 ms), to within a
                    // microsecond.
                    assertEquals(1 / f, starts[i] - starts[i - 1], 1e-6);
                }
            }
        }
    }
}
