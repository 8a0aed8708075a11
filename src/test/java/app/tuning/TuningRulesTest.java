/*
 * Checks InstrumentTuning's nearest-note lookups, frequency and cents math, reference-pitch
 * settings, tuning tables and offsets, then TapTempo, ReferenceTone and Metronome. A MainActivity
 * built by Robolectric supplies the context for Settings writes, and the tuning calls that follow
 * within a test reflect those writes. Halftones count from A4 as 0, so -29 is 29 semitones below
 * A4.
 */
package app.tuning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.helpers.Settings;

import com.dordatia.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TuningRulesTest {
    private MainActivity activity;
    private InstrumentTuning tuning;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The companion's shared instance, so instrument changes made through it in a test apply
        // to every later call on it.
        tuning = InstrumentTuning.Companion.getSharedInstance();
    }

    /**
     * The equal-tempered frequency n semitones from A4 at 440 Hz; semitones(12) is 880 and
     * semitones(-33) is about 65.4.
     */
    private static double semitones(double n) {
        return 440 * Math.pow(2, n / 12);
    }

    @Test
    public void stringsSplitAtTheirMidpointsAndRangeSpansTheTuning() {
        // -26.5 lies halfway between the strings at -29 and -24, so its frequency is the split
        // point: exactly there goes to the lower string, 0.01 Hz above to the upper one.
        // Frequencies far outside the strings go to the lowest (-29) or highest (-5) string.
        double boundary = tuning.toFrequency(-26.5); // between E2 and A2
        assertEquals(-29, tuning.nearestHalftone(boundary));
        assertEquals(-24, tuning.nearestHalftone(boundary + 0.01));
        assertEquals(-29, tuning.nearestHalftone(20));
        assertEquals(-5, tuning.nearestHalftone(5000));
        // 112 Hz is nearest the string at -24 (110 Hz), and 1200·log2(112/110) ≈ 31.2 cents.
        assertEquals(31.2, tuning.centsFromNearest(112), 0.1);
        // 12 strings listed out of order still split in pitch order; range is 4 below to 24 above
        tuning.setInstrument("guitar", "12-string", false);
        // With strings at -14, -12 and -10, the midpoints are -13 and -11, so -12.4 falls to -12
        // and -10.6 to -10.
        assertEquals(-12, tuning.nearestHalftone(tuning.toFrequency(-12.4)));
        assertEquals(-10, tuning.nearestHalftone(tuning.toFrequency(-10.6)));
        // The lowest string is -29, so 4 below is -33 (about 65.4 Hz); the highest is -2, so 24
        // above is 22. A hundredth of a percent inside either edge is in range, a tenth of a
        // percent outside is not.
        assertTrue(tuning.isInRange(semitones(-33) * 1.0001));
        assertFalse(tuning.isInRange(semitones(-33) * 0.999));
        assertTrue(tuning.isInRange(semitones(22) * 0.9999));
        assertFalse(tuning.isInRange(semitones(22) * 1.001));
        // the chromatic note ignores the instrument
        tuning.setInstrument("bass", "standard", false);
        // On the bass, 440 Hz goes to its highest string, -26. The chromatic lookup instead rounds
        // to the nearest semitone, splitting at 0.5 and clamping at -48 and 39.
        assertEquals(-26, tuning.nearestHalftone(440));
        assertEquals(0, tuning.chromaticNearestHalftone(440));
        assertEquals(0, tuning.chromaticNearestHalftone(tuning.toFrequency(0.5)));
        assertEquals(1, tuning.chromaticNearestHalftone(tuning.toFrequency(0.5) + 0.01));
        assertEquals(-48, tuning.chromaticNearestHalftone(10));
        assertEquals(39, tuning.chromaticNearestHalftone(10000));
    }

    @Test
    public void frequenciesAndCentsFollowA4AndConcertPitch() {
        // Frequencies are rounded to one decimal, so the exact values 82.41 and 523.25 compare
        // equal to 82.4 and 523.3 with no tolerance.
        assertEquals(82.4, tuning.toFrequency(-29), 0);
        assertEquals(523.3, tuning.toFrequency(3), 0);
        assertEquals(100, tuning.centsOff(semitones(1), 0, false), 0.01);
        // A pitch setting of 10 raises A4 to 442.5 Hz. centsOff with false measures against plain
        // 440, so 440 gives 0; with true it measures against 442.5, which gives
        // 1200·log2(440/442.5) ≈ -9.8.
        Settings.setReferencePitch(activity, 10);
        assertEquals(442.5, tuning.toFrequency(0), 0);
        assertEquals(0, tuning.centsOff(440, 0, false), 0.01);
        assertEquals(-9.8, tuning.centsOff(440, 0, true), 0.05); // against 442.5 Hz
        Settings.setReferenceFrequency(activity, "442");
        // The base becomes 442 while the pitch setting still applies. Both results match scaling
        // by 2^(10/1200): 440 gives 442.5 and 442 gives 444.6. getReferencePitch(false) returns
        // the unscaled 442.
        assertEquals(444.6, tuning.toFrequency(0), 0);
        assertEquals(442, tuning.getReferencePitch(false), 0);
        Settings.setReferenceFrequency(activity, "abc"); // unreadable: 440, without the offset
        assertEquals(440, tuning.toFrequency(0), 0);
    }

    @Test
    public void tuningLookupsFallBackAndNoteNamesStayInRange() {
        // Lookups with unknown keys fall back. An out-of-range index gives "standard" and an
        // unknown tuning gives index 0. findTuningOrDefault gives the instrument's standard entry,
        // or TUNINGS[0] for an unknown instrument.
        InstrumentTuning.Companion c = InstrumentTuning.Companion;
        assertEquals("12-string", c.getTuningNameAt("guitar", 3));
        assertEquals("standard", c.getTuningNameAt("guitar", 999));
        assertEquals(5, c.indexOfTuning("bass", "drop-d"));
        assertEquals(0, c.indexOfTuning("bass", "nope"));
        Tuning[] all = InstrumentTuning.Companion.getTUNINGS();
        assertSame(all[indexOf("bass", "drop-d")], c.findTuningOrDefault("bass", "drop-d"));
        assertSame(all[indexOf("bass", "standard")], c.findTuningOrDefault("bass", "nope"));
        assertSame(all[0], c.findTuningOrDefault("nope", "standard"));
        // open-e counts as higher than standard; drop-d, 7-string and an unknown key do not.
        assertTrue(c.isHigherThanStandard("guitar", "open-e"));
        assertFalse(c.isHigherThanStandard("guitar", "drop-d"));
        assertFalse(c.isHigherThanStandard("guitar", "7-string"));
        assertFalse(c.isHigherThanStandard("guitar", "nope"));
        tuning.setInstrument("banjo", "standard", false); // no standard banjo tuning: the first is used
        assertEquals("banjo", tuning.getInstrument());

        // 0 names A4 and -57 names C0, the lowest named note. One below that, -58, gets an empty
        // name.
        assertEquals("A4", c.getNoteName(activity, 0, true).toString());
        assertEquals("C0", c.getNoteName(activity, -57, true).toString());
        assertEquals("", c.getNoteName(activity, -58, true).toString());
        assertEquals("C8", c.getNoteName(activity, 63, true).toString()); // octave capped at 8
        Settings.setNoteNaming(activity, Settings.NoteNaming.SOLMIZATION);
        // Under solmization, six semitones below A4 is named Re#.
        assertEquals("Re#", c.getNoteName(activity, -6, false).toString());
    }

    /**
     * The index of the entry whose instrument and tuning keys both match, or -1 when none does, so
     * the assertions do not depend on the table's order.
     */
    private static int indexOf(String instrument, String tuningKey) {
        Tuning[] all = InstrumentTuning.Companion.getTUNINGS();
        for (int i = 0; i < all.length; i++) {
            if (all[i].key.equals(instrument) && all[i].tuningKey.equals(tuningKey)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void tuningOffsetShiftsOnlyTuningsThatAllowIt() {
        // An offset of 2 raises standard guitar from -29..-5 to -27..-3, and getFrequencies
        // follows the shifted lowest string. The pedal-steel entry keeps its halftones. The
        // chromatic entry keeps reference 0 and its 88 tuned halftones starting at -48.
        Settings.setTuningOffset(activity, 2);
        Tuning[] all = InstrumentTuning.Companion.getTUNINGS();
        Tuning guitar = all[0], steel = all[indexOf("guitar", "pedal-steel-e9th")];
        Tuning chromatic = all[indexOf("chromatic", "standard")];
        assertArrayEquals(new int[] {-27, -22, -17, -12, -8, -3}, guitar.getHalftonesFor(activity));
        assertArrayEquals(new int[] {-27, -22, -17, -12, -8, -3}, guitar.getTunedHalftones(activity));
        assertEquals(-27, guitar.getReferenceHalftone(activity));
        assertEquals(tuning.toFrequency(-27), tuning.getFrequencies()[0], 0);
        assertArrayEquals(steel.halftonesFromA4, steel.getHalftonesFor(activity));
        assertEquals(0, chromatic.getReferenceHalftone(activity));
        assertEquals(-48, chromatic.getTunedHalftones(activity)[0]);
        assertEquals(88, chromatic.getTunedHalftones(activity).length);

        Tuning twelve = all[indexOf("guitar", "12-string")];
        // The 12 strings give 10 ascending values. shiftHalftones(-1) returns shifted values while
        // halftonesFromA4 keeps -29 at index 1.
        assertArrayEquals(new int[] {-29, -24, -19, -17, -14, -12, -10, -7, -5, -2}, twelve.getHalftones());
        assertEquals(-30, twelve.shiftHalftones(-1)[1]);
        assertEquals(-29, twelve.halftonesFromA4[1]);
    }

    @Test
    public void tapTempoAveragesWithinHundredAndRestartsAfterMoreThanTenMisses() {
        TapTempo tap = new TapTempo();
        tap.addCents(50);
        tap.addCents(-100);
        tap.addCents(100.5); // a miss, not averaged
        assertEquals(-25, tap.getAverageCents(), 1e-9);
        for (int i = 0; i < 9; i++) {
            tap.addCents(-300);
        }
        tap.addCents(20); // after 10 misses the average goes on
        // The two in-range values plus the 20 average to (50 - 100 + 20) / 3 = -10.
        assertEquals(-10, tap.getAverageCents(), 1e-9);
        for (int i = 0; i < 11; i++) {
            tap.countMiss();
        }
        tap.addCents(30); // after 11 it restarts
        assertEquals(30, tap.getAverageCents(), 1e-9);
    }

    @Test
    public void referenceToneCrossfadesOnceThenPlaysTheNewFrequency() {
        ReferenceTone tone = ReferenceTone.INSTANCE;
        // The shared previousFrequency and reset() clear the tone, so with no frequency set, fill
        // writes nothing audible and returns false.
        ReferenceTone.previousFrequency = 0;
        tone.reset();
        short[] data = new short[8192];
        assertFalse(tone.fill(data, 0, 44100));
        tone.setFrequency(220);
        // After setFrequency(220), the first 4410 samples (0.1 s at 44100 Hz) ramp linearly from 0
        // up to the full sine; after that the sine plays at full level.
        assertTrue(tone.fill(data, 1000, 44100));
        for (int i = 0; i < data.length; i++) {
            double full = Short.MAX_VALUE * tone.sineSample(1000 + i, 220, 44100);
            assertEquals(i < 4410 ? i / 4410.0 * full : full, data[i], 1.01);
        }
        assertTrue(tone.fill(data, 9192, 44100));
        // data[8] of the buffer that starts at 9192 is sample 9200, so the sine's phase follows
        // the absolute sample position across buffers.
        assertEquals(Short.MAX_VALUE * tone.sineSample(9200, 220, 44100), data[8], 1.01);
        tone.setFrequency(0);
        // Setting 0 ramps the 220 Hz sine down over the same 4410 samples to silence. The next
        // fill then returns false.
        assertTrue(tone.fill(data, 17384, 44100));
        for (int i = 0; i < data.length; i++) {
            double full = Short.MAX_VALUE * tone.sineSample(17384 + i, 220, 44100);
            assertEquals(i < 4410 ? (4410 - i) / 4410.0 * full : 0, data[i], 1.01);
        }
        assertFalse(tone.fill(data, 25576, 44100));
    }

    @Test
    public void metronomeClicksOnItsGridWithAccentsAndLetsTheLastClickFinish() {
        // 100 bpm, 3 beats of 2 clicks: a click every 60 * 44100 / 200 = 13230 samples
        Metronome m = new Metronome(activity, 100, 3, 2);
        int buffer = 4096, buffers = 23;
        short[] expected = new short[(buffers + 1) * buffer];
        // Click k starts at k·13230. Every sixth click starts a 3-beat bar of 2 clicks and is the
        // accent, the other even ones are beat clicks and the odd ones are subdivision clicks.
        // Clicks near the end are cut off at the end of the array.
        for (int k = 0; k * 13230 < expected.length; k++) {
            short[] click = k % 6 == 0 ? m.accentClick : k % 2 == 0 ? m.beatClick : m.subClick;
            System.arraycopy(click, 0, expected, k * 13230, Math.min(click.length, expected.length - k * 13230));
        }
        short[] data = new short[buffer];
        // 23 buffers of 4096 cover 94208 samples, and the last click that starts in them, at
        // 7·13230 = 92610, is still sounding at the end.
        for (int b = 0; b < buffers; b++) {
            assertTrue(m.fill(data, (long) b * buffer, 44100));
            for (int i = 0; i < buffer; i++) {
                assertEquals("sample " + (b * buffer + i), expected[b * buffer + i], data[i]);
            }
        }
        // stopped while the click at 92610 plays: its rest is played, then nothing
        m.reset();
        // After reset, the buffer holding that click's tail still plays and matches; the buffer
        // after it returns false.
        assertTrue("the buffer with the click's end is played", m.fill(data, (long) buffers * buffer, 44100));
        for (int i = 0; i < buffer; i++) {
            assertEquals(expected[buffers * buffer + i], data[i]);
        }
        assertFalse(m.fill(data, (long) (buffers + 1) * buffer, 44100));
    }

    @Test
    public void metronomeTapTempoAveragesTapsAndAGapOverThreeSecondsStartsAgain() {
        Metronome m = new Metronome(activity, 100, 4, 1);
        long second = 1_000_000_000L;
        // Each tap is timed by setting lastTapNanos back. A 4 s gap exceeds 3 s, so the tap starts
        // over and 100 bpm stays. A 0.5 s gap gives 120. A 0.25 s gap averages to 0.375 s and
        // gives 160. Another 4 s gap keeps 160, then a 1 s gap gives 60, which is also stored in
        // bpm.
        m.lastTapNanos = System.nanoTime() - 4 * second;
        assertEquals(100, m.tapTempo());
        m.lastTapNanos = System.nanoTime() - second / 2;
        assertEquals(120, m.tapTempo());
        m.lastTapNanos = System.nanoTime() - second / 4;
        assertEquals(160, m.tapTempo()); // mean of 0.5 s and 0.25 s
        m.lastTapNanos = System.nanoTime() - 4 * second;
        assertEquals(160, m.tapTempo());
        m.lastTapNanos = System.nanoTime() - second;
        assertEquals(60, m.tapTempo());
        assertEquals(60, m.bpm);
    }
}
