/*
 * Exercises the manual strobe's note buttons and limits, the metronome's tempo, tap and bar
 * controls, the concert pitch dialog for unpaid and paid users, and the settings screen with its
 * restore-defaults button. Each test starts MainActivity through start, which sets a returning
 * user, the tuner page to open and a microphone tone, then builds the activity and lets its looper
 * run. App state is read by reflection from the input thread's detector or through Settings, and
 * checks that depend on sound poll with waitFor while the audio threads run in real time. tearDown
 * stops the process-wide audio input and output after each test.
 */
package com.dordatia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.view.frequency.FrequencyView;
import com.google.android.material.tabs.TabLayout;

import app.helpers.Settings;
import app.tuning.AudioInputThread;
import app.tuning.AudioOutput;
import app.tuning.Metronome;
import app.tuning.PitchDetector;
import app.tuning.ReferenceTone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manual strobe, the metronome, the concert pitch dialog and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * Controller of the running MainActivity, kept so the settings helpers can pause it and bring
     * it back around SettingsActivity.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        // Both audio paths are singletons that outlive the activity, so a test that leaves sound
        // playing would otherwise carry it into the next one.
        AudioInputThread.Companion.stop();
        AudioOutput.INSTANCE.stop();
    }

    /**
     * Starts MainActivity on a later run (no start-up prompt) with the microphone playing hz, on
     * the page of the tuner last shown.
     */
    private MainActivity start(double hz, Settings.TunerType lastShown) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Users.returning(2);
        // commit writes synchronously, so the activity built next already reads this tuner type as
        // the last one shown.
        Users.prefs().edit().putString("pref_tuner_type", lastShown.name()).commit();
        ShadowAudioRecord.setSource(Microphone.tone(hz));
        // setup runs the whole create-to-resume sequence; the 200 ms idle then lets posted
        // start-up work finish.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        return main.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Polls the condition in real time (the audio threads run in it) for up to 3 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 60 rounds of 50 ms real sleep plus 50 ms of looper time each: about three seconds.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        return condition.getAsBoolean();
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a button without one fails
        // here.
        assertTrue(activity.findViewById(id).performClick());
        idle(50);
    }

    private MainActivity start(double hz) {
        return start(hz, Settings.TunerType.STROBE);
    }

    /** Clicks a button and lets the display run: its frames drive the picker's scroll. */
    private static void clickAndAnimate(MainActivity activity, int id, NumberPicker picker) {
        click(activity, id);
        // 30 frames of 16 ms, about half a second; nothing is drawn under Robolectric, so
        // computeScroll is called by hand to move the picker to its new value.
        for (int i = 0; i < 30; i++) {
            idle(16);
            picker.computeScroll();
        }
    }

    /** The note label (with octave) at the meter's centre, and whether it is a string's note. */
    private static String centreNote(FrequencyView meter) {
        int slot = 0;
        // Picks the label whose midpoint is nearest the centre; both sides are doubled to avoid
        // halving, so a label from 90 to 110 with centre 100 gives |200 - 200| = 0.
        for (int i = 1; i < meter.labels.length; i++) {
            if (Math.abs(meter.labelX[i] + meter.labelEndX[i] - 2 * meter.contentRect.centerX())
                    < Math.abs(meter.labelX[slot] + meter.labelEndX[slot] - 2 * meter.contentRect.centerX())) {
                slot = i;
            }
        }
        // For example E, no sharp and octave 2 with the string flag give "E2 string".
        return meter.labels[slot] + meter.sharps[slot] + meter.octaves[slot] + (meter.highlighted[slot] ? " string" : "");
    }

    private static void makePaid(BillingAdActivity activity) {
        Users.pay(activity);
        idle(50);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The manual strobe shows the note and its detector searches near the note's frequency. */
    private static void assertNote(MainActivity activity, String label, int offset) throws Exception {
        assertEquals(label, ((TextView) activity.findViewById(R.id.textViewStrobeTone)).getText().toString());
        Object detector = field(AudioInputThread.Companion.requireInstance(), "detector");
        assertEquals(PitchDetector.Mode.MANUAL, field(detector, "mode"));
        // Equal temperament from A4: offset -9 gives 440 × 2^(-0.75) ≈ 261.63 Hz, which is C4.
        assertEquals(440 * Math.pow(2, offset / 12.0), (double) field(detector, "modeFrequency"), 0.06);
    }

    private static void repeat(MainActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            click(activity, id);
        }
    }

    @Test
    public void manualStrobeNoteButtonsShiftsLimitsAndTone() throws Exception {
        // The Manual tab is page 2; its tuner comes back when it was the last one shown.
        MainActivity activity = start(0, Settings.TunerType.STROBE_MANUAL);
        // A fresh manual strobe starts on A4, offset 0.
        assertNote(activity, "A4", 0);

        click(activity, R.id.buttonC);
        // A note button keeps the octave: C in octave 4 is nine semitones below A4, and choosing a
        // note also shows the tune-by-ear hint toast.
        assertNote(activity, "C4", -9);
        assertEquals(activity.getString(R.string.tune_by_ear_hint), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.buttonHalftoneIncrease);
        assertNote(activity, "C#4", -8);
        // An octave shift moves the offset by 12: -8 - 12 = -20.
        click(activity, R.id.buttonOctaveDecrease);
        assertNote(activity, "C#3", -20);
        click(activity, R.id.buttonOctaveIncrease);
        click(activity, R.id.buttonHalftoneDecrease);
        // Octave up, then half step down: -20 + 12 - 1 = -9, back to C4.
        assertNote(activity, "C4", -9);

        // The same note again plays its reference tone, and once more stops it.
        click(activity, R.id.buttonC);
        // Polled in real time, since playback starts on the output thread after the second click
        // on C.
        assertTrue(waitFor(AudioOutput.INSTANCE::isPlaying));
        assertEquals(ReferenceTone.INSTANCE, AudioOutput.thread.getDataProvider());
        // 261.6 Hz is C4's reference, within 0.06.
        assertEquals(261.6, ReferenceTone.currentFrequency, 0.06);
        click(activity, R.id.buttonC);
        assertTrue(waitFor(() -> !AudioOutput.INSTANCE.isPlaying()));

        // The target stays within -57..50: shifts past either end keep it there.
        repeat(activity, R.id.buttonOctaveDecrease, 6);
        repeat(activity, R.id.buttonHalftoneDecrease, 2);
        assertNote(activity, "C0", -57);
        // Ten octaves up from -57 would be 63; the shifts stop at 39, C8, the highest C not above
        // 50.
        repeat(activity, R.id.buttonOctaveIncrease, 10);
        assertNote(activity, "C8", 39);
        // 39 + 13 = 52, which stops at 50, B8.
        repeat(activity, R.id.buttonHalftoneIncrease, 13);
        assertNote(activity, "B8", 50);
        // The note button keeps octave 8, so A8 is offset 48.
        click(activity, R.id.buttonA);
        assertNote(activity, "A8", 48);
    }

    @Test
    public void metronomeTempoStartStopTapAndBar() throws Exception {
        MainActivity activity = start(0);
        ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getTabAt(0).select();
        // Tab 0 is the metronome page, matching toPageIndex in MainHelperTest; a full second of
        // looper time lets the tab change run.
        idle(1000);
        NumberPicker tempo = activity.findViewById(R.id.numberPicker);
        assertEquals(120, tempo.getValue());
        // Pairs of button and expected tempo, applied in order from 120: +5, +1, -1 and -5 end
        // back at 120.
        int[][] steps = {{R.id.tempoPlus5, 125}, {R.id.tempoPlus1, 126}, {R.id.tempoMinus1, 125}, {R.id.tempoMinus5, 120}};
        for (int[] step : steps) {
            clickAndAnimate(activity, step[0], tempo);
            assertEquals(step[1], tempo.getValue());
            // Each change is saved to Settings at once, not only shown in the picker.
            assertEquals(step[1], Settings.getBpm(activity));
        }

        click(activity, R.id.startStop);
        assertTrue(waitFor(AudioOutput.INSTANCE::isPlaying));
        // While it plays, the output's data provider is the metronome; this object is kept so the
        // later checks can read it after playback stops.
        Metronome metronome = (Metronome) AudioOutput.thread.getDataProvider();
        assertEquals(120, metronome.bpm);
        click(activity, R.id.startStop);
        assertTrue(waitFor(() -> !AudioOutput.INSTANCE.isPlaying()));

        // Four taps a little over 0.3 s apart: a little under 200 bpm.
        View tap = activity.findViewById(R.id.buttonTap);
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                // Three gaps of at least 300 ms in real time give at most 60000 / 300 = 200 bpm;
                // the lower bound of 160 allows gaps up to 375 ms.
                Thread.sleep(300);
            }
            long now = SystemClock.uptimeMillis();
            tap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            tap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        assertTrue("tapped " + tempo.getValue(), tempo.getValue() <= 200 && tempo.getValue() > 160);
        assertEquals(tempo.getValue(), Settings.getBpm(activity));
        // The kept metronome object takes the tapped tempo as well.
        assertEquals(tempo.getValue(), metronome.bpm);

        ((Spinner) activity.findViewById(R.id.beatsPerBar)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.clicksPerBeat)).setSelection(1);
        // Spinner positions 2 and 1 become 3 beats per bar and 2 clicks per beat, as read below;
        // the idle lets the selection listeners run.
        idle(200);
        assertEquals(3, Settings.getBeatsPerBar(activity));
        assertEquals(2, Settings.getClicksPerBeat(activity));
        assertEquals(3, metronome.beatsPerBar);
        assertEquals(2, metronome.subdivisions);
    }

    private static AlertDialog openConcertPitch(MainActivity activity) {
        // The dialog is taken as the latest one shown, after the menu click and 100 ms of looper
        // time.
        shadowOf(activity).clickMenuItem(R.id.concert_pitch);
        idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String subtitle(MainActivity activity) {
        return String.valueOf(activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void concertPitchModesAndUpgradeForUnpaidUser() throws Exception {
        MainActivity activity = start(0);
        AlertDialog dialog = openConcertPitch(activity);
        RadioButton nearest = dialog.findViewById(R.id.nearestRadioButton);
        RadioButton reference = dialog.findViewById(R.id.referenceRadioButton);
        assertTrue(nearest.isChecked());
        // The two modes act as a radio group: each click saves its mode and unchecks the other.
        reference.performClick();
        assertFalse(Settings.isNearestMode(activity));
        assertFalse(nearest.isChecked());
        nearest.performClick();
        assertTrue(Settings.isNearestMode(activity));
        assertFalse(reference.isChecked());

        // For an unpaid user the dialog marks the feature as paid-only, hides reset and turns the
        // positive button into upgrade.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.onlyProTextView).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals(activity.getString(R.string.upgrade), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void concertPitchAdjustAndResetForPaidUser() throws Exception {
        // 440 × 2^(3.5 / 1200) ≈ 440.89 Hz, 3.5 cents sharp of A4.
        MainActivity activity = start(440 * Math.pow(2, 3.5 / 1200));
        makePaid(activity);
        // No offset is set yet, so the subtitle has no cents suffix.
        assertFalse(subtitle(activity).contains("c)"));

        AlertDialog dialog = openConcertPitch(activity);
        assertEquals(activity.getString(R.string.dialog_concert_pitch_adjust), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        TextView measured = dialog.findViewById(R.id.detectedAdjustmentTextView);
        // The dialog measures the live tone, and about +3.5 c shows as +3 followed by decimals.
        assertTrue(waitFor(() -> measured.getText().toString().contains("+3.")));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Adjust stores the measured offset, within 0.4 c of 3.5, and the subtitle shows it as a
        // whole number, +3c.
        assertEquals(3.5, Settings.getCentsOffset(activity), 0.4);
        assertTrue(subtitle(activity), subtitle(activity).endsWith(" (+3c)"));

        dialog = openConcertPitch(activity);
        // With an offset set, the neutral button offers reset, which zeroes the offset and drops
        // the suffix from the subtitle.
        assertEquals(activity.getString(R.string.dialog_concert_pitch_reset), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(100);
        assertEquals(0.0, Settings.getCentsOffset(activity), 0.0);
        assertEquals("Standard, A4 = 440.0 Hz", subtitle(activity));
    }

    /** Opens the settings screen from the menu, with MainActivity in the background. */
    private ActivityController<SettingsActivity> openSettings(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The main activity is paused and stopped as it would be under the new screen;
        // closeSettings brings it back.
        main.pause().stop();
        // Built from the intent MainActivity sent.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle(200);
        return settings;
    }

    /** Leaves the settings screen: back to MainActivity. */
    private void closeSettings(ActivityController<SettingsActivity> settings) {
        settings.pause().stop().destroy();
        // restart and then resume bring MainActivity back, and 300 ms of looper time lets its
        // resume work run.
        main.restart().resume();
        idle(300);
    }

    private static View find(View root, String text) {
        // Depth first, returning the first TextView whose text matches exactly, or null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void settingsApplyAndRestoreDefaults() throws Exception {
        MainActivity activity = start(0);
        assertEquals("Guitar", String.valueOf(activity.getSupportActionBar().getTitle()));
        // With the microphone silent, the meter still shows 82.4 Hz with E2, a guitar string, at
        // its centre.
        FrequencyView meter = Microphone.shown(activity.getWindow().getDecorView(), FrequencyView.class).get(0);
        assertTrue(waitFor(() -> "82.4 Hz".equals(meter.valueText)));
        assertEquals("E2 string", centreNote(meter));

        ActivityController<SettingsActivity> settings = openSettings(activity);
        // Picks the Violin row by its text; spinner position 42 gives A4 = 442.0 Hz, as the
        // subtitle then shows.
        find(settings.get().findViewById(R.id.instrumentTable), "Violin").performClick();
        ((Spinner) settings.get().findViewById(R.id.referenceFrequencySpinner)).setSelection(42);
        idle(200);
        closeSettings(settings);
        assertEquals("Violin", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertEquals("Standard, A4 = 442.0 Hz", subtitle(activity));
        // The meter follows the new setting: 442.0 Hz with A4, a violin string, at the centre.
        assertTrue(waitFor(() -> "442.0 Hz".equals(meter.valueText)));
        assertEquals("A4 string", centreNote(meter));

        settings = openSettings(activity);
        makePaid(settings.get());
        // Read before restoring defaults, to check that the reset keeps it.
        int starts = Users.prefs().getInt("pref_number_of_starts", -1);
        assertNotEquals(-1, starts);
        // The reset asks first, and the positive button of its dialog confirms.
        click(settings.get(), R.id.restoreDefaultsButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Restoring defaults keeps the paid status, the start count and the stored first-installed
        // value of 101.
        assertTrue(Settings.isProUser(settings.get()));
        assertEquals(starts, Users.prefs().getInt("pref_number_of_starts", -1));
        assertEquals(101, Users.prefs().getInt("pref_version_first_installed", -1));
        closeSettings(settings);
        // After the reset, title, reference and meter are back to the guitar defaults at 440 Hz.
        assertEquals("Guitar", String.valueOf(activity.getSupportActionBar().getTitle()));
        assertEquals("Standard, A4 = 440.0 Hz", subtitle(activity));
        assertTrue(waitFor(() -> "82.4 Hz".equals(meter.valueText)));
        assertEquals("E2 string", centreNote(meter));
    }
}
