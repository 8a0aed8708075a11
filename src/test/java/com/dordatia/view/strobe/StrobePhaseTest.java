/*
 * Feeds a pitch detector a running sine, block by block, and checks the strobe phase against a 440
 * Hz reference. In tune, the phase must hold still between blocks; 1 Hz sharp or flat, it must
 * move by a fixed step each block, in opposite directions. A second test checks phaseOf directly
 * on hand-picked period offsets.
 */
package com.dordatia.view.strobe;

import static org.junit.Assert.assertEquals;

import app.tuning.PitchDetector;

import org.junit.Test;

public class StrobePhaseTest {
    private static final int RATE = 44100, BLOCK = 2048;

    /** The strobe's phase against reference, block by block, for a running sine at f. */
    private static double[] phases(double f, double reference) {
        PitchDetector d = new PitchDetector(RATE);
        short[] block = new short[BLOCK];
        double[] phases = new double[10];
        // The loop feeds 14 blocks but records phases only from block 4 on, so exactly 10 phases
        // fill the array.
        for (int b = 0; b < 14; b++) {
            for (int i = 0; i < BLOCK; i++) {
                // The sample index runs on across blocks (b * BLOCK + i), so the sine continues
                // without a jump at block edges; the 12000 amplitude stays within short range.
                block[i] = (short) (12000 * Math.sin(2 * Math.PI * f * (b * BLOCK + i) / RATE));
            }
            d.detect(block, BLOCK);
            if (b >= 4) {
                phases[b - 4] = StrobePattern.phaseOf(reference, d.getPeriodCount(), d.getPeriodStarts());
            }
        }
        return phases;
    }

    /** The step from a to b in turns, in [-0.5, 0.5). */
    private static double step(double a, double b) {
        double s = b - a;
        // Wraps the difference into a half-open turn. For example, a = 0.9 and b = 0.1 give s =
        // -0.8 and floor(-0.3) = -1, so the step is 0.2.
        return s - Math.floor(s + 0.5);
    }

    @Test
    public void inTuneStandsStillWhileSharpAndFlatDriftApart() {
        // 2048 / 44100 is about 0.0464 turns per block. The test expects sharp to step by -0.0464
        // and flat by +0.0464.
        double perBlock = (double) BLOCK / RATE; // turns per block for 1 Hz of difference
        double[] inTune = phases(440, 440), sharp = phases(441, 440), flat = phases(439, 440);
        for (int i = 1; i < inTune.length; i++) {
            assertEquals("in tune", 0, step(inTune[i - 1], inTune[i]), 0.003);
            assertEquals("sharp", -perBlock, step(sharp[i - 1], sharp[i]), 0.005);
            assertEquals("flat", perBlock, step(flat[i - 1], flat[i]), 0.005);
        }
    }

    @Test
    public void phaseIsTheCircularMeanOfTheFirstCountOffsets() {
        // At 100 Hz a period is 0.01 s, so offsets 0.001 and 0.003 are 0.1 and 0.3 turns,
        // averaging 0.2. A count of 2 leaves 0.0077 out.
        assertEquals(0.2, StrobePattern.phaseOf(100, 2, new double[] {0.001, 0.003, 0.0077}), 1e-9);
        // a negative angle wraps into [0, 1)
        assertEquals(0.75, StrobePattern.phaseOf(100, 1, new double[] {0.0075, 0.001}), 1e-9);
        // A count of 5 with only one offset still gives that offset's 0.001 × 100 = 0.1 turn.
        assertEquals(0.1, StrobePattern.phaseOf(100, 5, new double[] {0.001}), 1e-9);
    }
}
