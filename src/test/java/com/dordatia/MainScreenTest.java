/*
 * Drives MainActivity under Robolectric, with a microphone source fed in and a shadowed audio
 * track, checking the meter, the string buttons' reference tones, the strobe mask, the tutorial,
 * the start-up prompts, the permission dialog, the banner ad and recording clean-up. Most tests
 * set the run count through Users and then call start, which closes any earlier activity so that
 * only one instance drives the shared audio threads. Audio input and output run on real threads,
 * so checks that depend on sound poll with await, which sleeps in real time and advances the main
 * looper between polls. tearDown stops both audio paths and zeroes the static fields the tests
 * change.
 */
package com.dordatia;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.fragments.MetronomeFragment;
import app.tuning.AudioInputThread;
import app.tuning.AudioOutput;
import app.tuning.PitchDetector;
import app.tuning.ReferenceTone;

import com.dordatia.view.frequency.FrequencyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, driven through MainActivity as it starts under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Controllers of every activity started here; start and tearDown close them, so no activity
     * from an earlier step or test keeps running.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // Granted up front so the activity starts audio input without asking; the
        // denied-microphone test revokes it for itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Silence by default, so a test that sets no source hears no pitch.
        ShadowAudioRecord.setSource(Microphone.tone(0));
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : started) {
            c.close();
        }
        // The input thread and the output are process-wide singletons that outlive the activity,
        // so each is stopped here or the next test would find it running.
        AudioInputThread.Companion.stop();
        AudioOutput.INSTANCE.stop();
        // Reset because assertPlaying reads currentFrequency, and a value left by one test could
        // satisfy or fail the next test's checks.
        ReferenceTone.currentFrequency = 0;
        ReferenceTone.previousFrequency = 0;
        // Zero means writes succeed; a test that sets the dead-object error must not leave later
        // playback failing.
        ShadowBlockingAudioTrack.error = 0;
    }

    @Test
    public void toneShowsFrequencyAndNearestStringAndMeterClickTogglesUnit() throws Exception {
        // A returning user, unlike the first run, which opens the welcome dialog and the tutorial.
        Users.returning(2);
        ShadowAudioRecord.setSource(Microphone.tone(440));
        ActivityController<MainActivity> c = start(null);
        FrequencyView meter = meter(c.get());
        // hertz gives -1 for text that is null or in cents, so the wait keeps polling until a
        // reading in Hz arrives within 0.5 of 440.
        assertTrue("meter: " + meter.valueText, await(() -> near(hertz(meter.valueText), 440, 0.5)));

        // The source is swapped while the activity is paused, so the resumed activity reads the
        // new tone.
        c.pause();
        ShadowAudioRecord.setSource(Microphone.tone(82.4));
        c.resume();
        assertTrue(await(() -> near(hertz(meter.valueText), 82.4, 0.5)));
        // 82.4 Hz is nearest the low E string, whose reference is 82.41 Hz.
        assertEquals(82.41, c.get().referenceFrequency, 0.01); // low E string

        // Clicking the meter switches its unit to cents off the reference: 1200 × log2(82.4 /
        // 82.41) is about -0.2 c, well inside the ±5 allowed for detection error.
        meter.performClick();
        idle();
        // Accepts 0.0 c without a sign, otherwise a sign and one decimal, such as -0.2 c.
        assertTrue(meter.valueText, meter.valueText.matches("(0\\.0|[+-]\\d+\\.\\d) c"));
        assertTrue(meter.valueText, Math.abs(Double.parseDouble(meter.valueText.replace(" c", ""))) < 5);

        // A fresh start closes the previous activity, yet the meter still shows cents, so the unit
        // choice is kept across activities.
        FrequencyView again = meter(start(null).get());
        assertTrue("unit kept: " + again.valueText, again.valueText.endsWith(" c"));
        again.performClick();
        idle();
        // A second click returns to Hz.
        assertTrue(again.valueText, again.valueText.endsWith(" Hz"));
    }

    @Test
    public void stringButtonsPlayReferenceToneAndLastUncheckGoesBackToAuto() throws Exception {
        Users.returning(2);
        MainActivity activity = start(null).get();
        ViewGroup strings = activity.findViewById(R.id.stringButtons);
        // Children 0 and 1 are the low E and A strings, at 82.41 and 110 Hz.
        ToggleButton lowE = (ToggleButton) strings.getChildAt(0);
        ToggleButton a = (ToggleButton) strings.getChildAt(1);

        lowE.performClick();
        assertPlaying(82.41);
        a.performClick();
        // Only one string button stays checked: choosing A unchecks low E.
        assertFalse(lowE.isChecked());
        assertPlaying(110.0);

        // Unchecking the only checked string returns the detector to AUTO and stops the reference
        // tone.
        a.performClick();
        assertEquals(PitchDetector.Mode.AUTO, detector("mode"));
        assertTrue("tone stops", await(() -> !AudioOutput.INSTANCE.isPlaying()));
    }

    @Test
    public void toneStartsAgainAfterTheAudioServiceDied() throws Exception {
        Users.returning(2);
        ViewGroup strings = start(null).get().findViewById(R.id.stringButtons);
        strings.getChildAt(0).performClick();
        assertPlaying(82.41);

        // From now on every write to the shadowed AudioTrack returns this error instead of
        // playing.
        ShadowBlockingAudioTrack.error = AudioTrack.ERROR_DEAD_OBJECT;
        // Taken before the join: the thread whose write failed must end on its own.
        Thread playing = AudioOutput.thread;
        // Waits at most three seconds; a thread still alive then fails the next assertion.
        playing.join(3000);
        assertFalse("a failed write ends the playback", playing.isAlive());
        // Cleared before the next click so the new playback can write; assertPlaying then checks
        // that playback starts again at 110 Hz.
        ShadowBlockingAudioTrack.error = 0;
        strings.getChildAt(1).performClick();
        assertPlaying(110.0);
    }

    @Test
    public void aTunerTabAddedToAContainerShowsItsLayout() {
        Users.returning(2);
        MainActivity activity = start(null).get();
        // A container the layout never had, added to the content view, shows that the fragment
        // inflates its own layout wherever it is placed.
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.<ViewGroup>findViewById(android.R.id.content).addView(container);
        // commitNow runs the transaction at once, so the fragment's view exists for the
        // assertions.
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), new MetronomeFragment()).commitNow();
        assertEquals(1, container.getChildCount());
        assertNotNull(container.findViewById(R.id.numberPicker));
    }

    @Test
    public void tappingTheMaskHidesAndShowsTheStrobeAndResumeKeepsIt() throws Exception {
        Users.returning(2);
        ActivityController<MainActivity> c = start(null);
        View mask = c.get().findViewById(R.id.strobePatternMask);
        View strobe = c.get().findViewById(R.id.strobeVisibility);
        assertEquals(View.VISIBLE, strobe.getVisibility());

        // Each click on the mask toggles the strobe between shown and gone.
        mask.performClick();
        assertEquals(View.GONE, strobe.getVisibility());
        // Pausing and resuming must not reset the hidden state.
        c.pause().resume();
        idle();
        assertEquals(View.GONE, strobe.getVisibility());
        mask.performClick();
        assertEquals(View.VISIBLE, strobe.getVisibility());
    }

    @Test
    public void firstRunTutorialWalksTheStrobeTabAndBackHidesIt() throws Exception {
        // No Users call: this is the first run, which opens the tutorial on its first coach mark.
        MainActivity activity = start(null).get();
        assertEquals(text(R.string.coachmark_chromatic), coachText(activity));

        // Back closes the coach mark instead of leaving the activity.
        activity.onBackPressed();
        idle();
        assertNull(coachText(activity));
        assertFalse(activity.isFinishing());

        // The tutorial menu item starts the walk again from its first mark.
        shadowOf(activity).clickMenuItem(R.id.tutorial);
        idle();
        assertEquals(text(R.string.coachmark_chromatic), coachText(activity));
        // Three marks in order, chromatic, strobe and by ear; on the last one the same button
        // reads finish, and clicking it ends the walk.
        nextButton(activity).performClick();
        idle();
        assertEquals(text(R.string.coachmark_strobe), coachText(activity));
        nextButton(activity).performClick();
        idle();
        assertEquals(text(R.string.coachmark_by_ear), coachText(activity));
        assertEquals(text(R.string.tutorial_finish), nextButton(activity).getText().toString());
        nextButton(activity).performClick();
        idle();
        assertNull(coachText(activity));
    }

    @Test
    public void startupPromptsAtFirstRunRatingAndMilestoneCheckpoints() throws Exception {
        MainActivity first = start(null).get();
        // The first start shows the welcome dialog, and the stored start count is then 2.
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("WelcomeDialogFragment"));
        assertEquals(2, Users.prefs().getInt("pref_number_of_starts", 0));

        // Each step sets the run count anew before a fresh start; after returning(5), the start
        // stores 6 and shows the rating dialog.
        Users.returning(5);
        assertTrue(shown(start(null).get(), "RatingDialogFragment"));
        assertEquals(6, Users.prefs().getInt("pref_number_of_starts", 0));

        Users.returning(15);
        // With rating prompts turned off, no rating dialog shows.
        Users.prefs().edit().putBoolean("pref_ask_for_rating", false).apply();
        assertFalse(shown(start(null).get(), "RatingDialogFragment"));

        Users.returning(25); // checked a minute ago: no prompt, no count
        // The check time is stored in seconds, hence currentTimeMillis() / 1000; a check 60 s ago
        // holds back both the prompt and the count increment, so the count stays 25.
        Users.prefs().edit().putLong("pref_rating_last_check_time", System.currentTimeMillis() / 1000 - 60).apply();
        assertFalse(shown(start(null).get(), "RatingDialogFragment"));
        assertEquals(25, Users.prefs().getInt("pref_number_of_starts", 0));

        // After returning(10) a milestone falls, and instead of a dialog the start launches
        // PurchaseActivity, caught as the next started activity.
        Users.returning(10);
        Intent upgrade = shadowOf(start(null).get()).getNextStartedActivity();
        assertNotNull("milestone shows the upgrade screen", upgrade);
        assertEquals(PurchaseActivity.class.getName(), upgrade.getComponent().getClassName());
    }

    @Test
    public void translationCheckpointOnlyForUntranslatedLocales() throws Exception {
        Users.returning(7);
        // In the default locale no translation dialog shows after returning(7), in line with the
        // helper test, where run 7 is a checkpoint only for untranslated locales.
        assertFalse(shown(start(null).get(), "TranslateDialogFragment"));

        // Japanese qualifiers make the locale untranslated, and after returning(17) the dialog
        // shows.
        RuntimeEnvironment.setQualifiers("ja");
        Users.returning(17);
        assertTrue(shown(start(null).get(), "TranslateDialogFragment"));
    }

    @Test
    public void deniedMicrophoneShowsPermissionDialogWhoseCloseFinishes() throws Exception {
        // Overrides the grant made in setUp, for this test only.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Users.returning(2);
        MainActivity activity = start(null).get();
        // With the permission denied, start asks for it with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // No answer comes under Robolectric, so the denial is delivered by hand with the same
        // code.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PermissionsDialogFragment");
        // The dialog is found by its tag; its negative button closes it and finishes the activity.
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerAdOnlyForUnpaidUsers() throws Exception {
        Users.returning(2);
        MainActivity unpaid = start(null).get();
        assertEquals(View.VISIBLE, unpaid.findViewById(R.id.bannerAdFrameLayout).getVisibility());

        // Paying leads MainActivity to start itself again through an intent, which is started here
        // by hand so that the new instance reads the paid state.
        Users.pay(unpaid);
        Intent restart = shadowOf(unpaid).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity paid = start(restart).get();
        assertEquals(View.GONE, paid.findViewById(R.id.bannerAdFrameLayout).getVisibility());
    }

    @Test
    public void recordingsAreDeletedOnDestroy() throws Exception {
        Users.returning(2);
        ActivityController<MainActivity> c = start(null);
        // Only files with the recording name pattern are removed on destroy; other.wav in the same
        // folder must stay.
        File audio = new File(c.get().getFilesDir(), "audio");
        audio.mkdirs();
        File recording = new File(audio, "dordatia-recording-1.wav");
        File other = new File(audio, "other.wav");
        assertTrue(recording.createNewFile() && other.createNewFile());

        // Destroy goes through pause and stop first, as on a device.
        c.pause().stop().destroy();
        assertFalse(recording.exists());
        assertTrue(other.exists());
    }

    // --- helpers ---

    /** Starts MainActivity (with the given intent, or none), after closing those started before. */
    private ActivityController<MainActivity> start(Intent intent) {
        // Closing earlier controllers first means at most one MainActivity drives the audio
        // threads.
        for (ActivityController<MainActivity> c : started) {
            c.close();
        }
        // setup() runs create, start and resume, so the views exist when it returns.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(c);
        // Lets posted work, such as dialogs shown after start-up, run before the test looks.
        idle();
        return c;
    }

    private static void idle() {
        // Advances the paused main looper by 20 ms of fake time, running the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Polls with the audio thread running in real time, up to about three seconds. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 150 rounds of 20 ms real sleep give about three seconds, and each round also advances
        // the looper so the UI can show what the audio thread found.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more, so a condition met during the last sleep still counts.
        return condition.getAsBoolean();
    }

    private static FrequencyView meter(MainActivity activity) {
        // Only a meter that is shown and on screen is counted, and exactly one must be.
        List<FrequencyView> meters = Microphone.shown(activity.getWindow().getDecorView(), FrequencyView.class);
        assertEquals(1, meters.size());
        return meters.get(0);
    }

    private static double hertz(String valueText) {
        // Returns -1 for null or cents text, which near never accepts for a positive target, so
        // polling goes on.
        return valueText != null && valueText.endsWith(" Hz") ? Double.parseDouble(valueText.replace(" Hz", "")) : -1;
    }

    private static boolean near(double value, double expected, double tolerance) {
        return Math.abs(value - expected) <= tolerance;
    }

    private static boolean shown(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static TextView nextButton(MainActivity activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.helpNextOrFinish);
    }

    /** The text of the coach mark shown, or null. */
    private static String coachText(MainActivity activity) {
        // null when the tutorial is not on screen.
        TextView next = nextButton(activity);
        if (next == null || !next.isShown()) {
            return null;
        }
        // The coach mark's text view is the first child of the button's grandparent.
        ViewGroup content = (ViewGroup) next.getParent().getParent();
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private void assertPlaying(double frequency) throws Exception {
        // The detector, the tone source and the output must all agree on the string's frequency,
        // with 0.01 Hz slack for values such as 82.41.
        assertEquals(PitchDetector.Mode.PLAYING, detector("mode"));
        assertEquals(frequency, (double) detector("modeFrequency"), 0.01);
        assertEquals(frequency, ReferenceTone.currentFrequency, 0.01);
        assertTrue("reference tone plays", await(() -> AudioOutput.INSTANCE.isPlaying()));
        // An identity check: the output must be playing the shared ReferenceTone, not another data
        // provider such as the metronome.
        assertTrue(AudioOutput.thread.getDataProvider() == ReferenceTone.INSTANCE);
    }

    /** A field of the running input thread's pitch detector (it has no getter for its mode). */
    private static Object detector(String name) throws Exception {
        // Reads private fields by reflection: first the detector of the running input thread, then
        // the named field of that detector.
        Field field = AudioInputThread.class.getDeclaredField("detector");
        field.setAccessible(true);
        Object detector = field.get(AudioInputThread.Companion.requireInstance());
        Field value = PitchDetector.class.getDeclaredField(name);
        value.setAccessible(true);
        return value.get(detector);
    }
}
