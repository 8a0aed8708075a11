/*
 * Drives MainActivity, and the screens it opens, through Robolectric as a user would, with
 * navigation and menu clicks, then checks the dialog fragments, started intents, files and stored
 * preferences that result. Before each test, audio permission is granted and the microphone source
 * is a 440 Hz tone. Every MainActivity is started through start(), which destroys the earlier ones
 * first. The helpers idle the main looper after each action, so posted dialogs and started
 * activities are in place before the assertions look for them.
 */
package com.dordatia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.helpers.WavFileStore;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, about, translate, rating and purchase screens, reached as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The web page that Rate opens when no store app resolves the market link.
     */
    private static final String STORE_WEB = "https://play.google.com/store/apps/details?id=com.dordatia";
    /**
     * Controllers created by start(). closeAll destroys them before the next start and after each
     * test.
     */
    private final List<ActivityController<MainActivity>> running = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(Microphone.tone(440));
        Users.returning(2);
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void feedbackRecordsSendsAndCancelDeletes() throws Exception {
        // The stored tuning and reference frequency must appear in the mail body as the instrument
        // name, the tuning name and "A4 frequency: 442".
        Users.prefs().edit().putString("pref_current_tuning", "drop-d").putString("pref_reference_frequency", "442").apply();
        MainActivity main = start();

        AlertDialog dialog = record(main, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent send = chooser(main, Intent.ACTION_SEND);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Instrument: " + main.getString(R.string.guitar)
                + "\nTuning: " + main.getString(R.string.tuning_guitar_drop_d) + "\nA4 frequency: 442\n"));
        assertEquals("info@pitchco.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dordatia.fileprovider", uri.getAuthority());
        // The provider's "audio" path is the app's files/audio folder (res/xml/file_paths.xml).
        assertEquals("audio", uri.getPathSegments().get(0));
        // The URI's path, resolved under the files folder, is the recording itself. A 440 Hz tone
        // changes sign twice per period, so sign changes per second must be about 880 (±20). The
        // recording must also be longer than 2205 samples and peak above 11000.
        try (InputStream in = new FileInputStream(new File(main.getFilesDir(), uri.getPath()))) {
            Pair<Integer, short[]> wav = WavFileStore.instance.parseWavStream(in);
            assertEquals(44100, (int) wav.getFirst());
            short[] s = wav.getSecond();
            int crossings = 0, peak = 0;
            for (int i = 1; i < s.length; i++) {
                crossings += (s[i - 1] < 0) != (s[i] < 0) ? 1 : 0;
                peak = Math.max(peak, Math.abs(s[i]));
            }
            assertTrue("samples " + s.length, s.length > 2205);
            assertEquals(880.0, crossings * 44100.0 / s.length, 20);
            assertTrue("peak " + peak, peak > 11000);
        }

        // A second recording next to the kept first one: both go out in one e-mail.
        record(main, 2).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ArrayList<Uri> uris = chooser(main, Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri u : uris) {
            assertEquals("com.dordatia.fileprovider", u.getAuthority());
        }

        // Opening feedback again and cancelling deletes every recording in files/audio and starts
        // no activity.
        nav(main, R.id.feedback);
        dialog(main, "FeedbackDialogFragment").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        String[] left = new File(main.getFilesDir(), "audio").list();
        assertEquals(0, left == null ? 0 : left.length);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aboutShowsVersionNewsCreditsAndRates() {
        MainActivity main = start();
        shadowOf(main).clickMenuItem(R.id.about);
        // The About screen is built from the intent that MainActivity started, so the menu entry
        // is checked to lead there.
        Activity about = Robolectric.buildActivity(AboutActivity.class, next(main, AboutActivity.class)).setup().get();
        assertEquals("Strobe Tuner 1.0.1", text(about.findViewById(R.id.appNameVersion)));
        String news = text(about.findViewById(R.id.news));
        assertTrue(news, news.contains("New in this version") && news.contains("Earlier versions"));

        shadowOf(about).clickMenuItem(R.id.licenses);
        AlertDialog credits = dialog((FragmentActivity) about, "HelpDialogFragment");
        assertEquals(about.getString(R.string.about_credits), text(credits.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertTrue(text(credits.findViewById(R.id.helpTextView)).contains("Material Components for Android"));

        // With a store app installed, Rate now opens the store's own page for the app.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dordatia"));
        // Registers a store activity for the market intent, so that resolution succeeds and Rate
        // now starts a VIEW intent with that market URI.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Store";
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(market, store);
        about.findViewById(R.id.rateNow).performClick();
        Intent rate = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(market.getData(), rate.getData());

        // The upgrade button must start PurchaseActivity.
        about.findViewById(R.id.upgradeButton).performClick();
        next(about, PurchaseActivity.class);
    }

    @Test
    @Config(qualifiers = "ja")
    public void translateSendsMailAndNeverStopsTheCheckpointPrompt() {
        // Under the ja locale the translate entry is in the navigation. Opened by hand, the dialog
        // has no "never" button, and its positive button sends a mail with no attachment that
        // names the language.
        MainActivity main = start();
        nav(main, R.id.translate);
        AlertDialog dialog = dialog(main, "TranslateDialogFragment");
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent send = chooser(main, Intent.ACTION_SEND);
        assertNull(send.getExtras().get(Intent.EXTRA_STREAM));
        assertEquals("info@pitchco.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("My language: ja"));

        // With returning(7) the translate prompt is already showing after start. Its "never"
        // button stores false under pref_ask_for_translating, so at returning(17) no prompt
        // appears.
        Users.returning(7);
        main = start();
        button(dialog(main, "TranslateDialogFragment"), AlertDialog.BUTTON_NEUTRAL, R.string.dialog_never).performClick();
        idle();
        assertFalse(Users.prefs().getBoolean("pref_ask_for_translating", true));
        Users.returning(17);
        assertNull(start().getSupportFragmentManager().findFragmentByTag("TranslateDialogFragment"));
    }

    @Test
    public void ratingOpensStoreAndNeverStopsThePrompt() {
        Users.returning(5);
        MainActivity main = start();
        AlertDialog dialog = dialog(main, "RatingDialogFragment");
        // An unpaid user is not offered "never"; Rate falls back to the web page without a store app.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        button(dialog, AlertDialog.BUTTON_POSITIVE, R.string.dialog_rate).performClick();
        idle();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE_WEB, rate.getDataString());

        // Once paid, the rating prompt at returning(15) offers "never". Choosing it stores false
        // under pref_ask_for_rating, so at returning(25) no prompt appears.
        Users.pay(main);
        Users.returning(15);
        main = start();
        button(dialog(main, "RatingDialogFragment"), AlertDialog.BUTTON_NEUTRAL, R.string.dialog_never).performClick();
        idle();
        assertFalse(Users.prefs().getBoolean("pref_ask_for_rating", true));
        Users.returning(25);
        assertNull(start().getSupportFragmentManager().findFragmentByTag("RatingDialogFragment"));
    }

    @Test
    public void purchaseScreenForUnpaidUser() {
        MainActivity main = start();
        nav(main, R.id.upgrade);
        ActivityController<PurchaseActivity> c = Robolectric.buildActivity(PurchaseActivity.class, next(main, PurchaseActivity.class)).setup();
        PurchaseActivity buy = c.get();
        Button subscribe = buy.findViewById(R.id.subscriptionButton);
        Button once = buy.findViewById(R.id.purchaseButton);
        // For an unpaid user the subscription button is disabled with "Not available right now",
        // and buy once stays enabled.
        assertEquals("SUBSCRIBE\n \nNot available right now", text(subscribe));
        assertFalse(subscribe.isEnabled());
        assertEquals("BUY ONCE\n \nOne payment, yours to keep", text(once));
        assertTrue(once.isEnabled());
        assertEquals(View.VISIBLE, buy.findViewById(R.id.accuracyIsSame).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.welcomeNewFeaturesTextView).getVisibility());

        // Buying once opens a dialog whose message is billing_unavailable, which is then
        // dismissed.
        once.performClick();
        idle();
        android.app.Dialog unavailable = ShadowDialog.getLatestDialog();
        assertTrue(unavailable.isShowing());
        assertEquals(buy.getString(R.string.billing_unavailable), text(unavailable.findViewById(android.R.id.message)));
        unavailable.dismiss();

        // Back does not finish the purchase screen; the ads button does. The controller is torn
        // down here because closeAll only handles MainActivity controllers.
        buy.onBackPressed();
        assertFalse(buy.isFinishing());
        buy.findViewById(R.id.adsButton).performClick();
        assertTrue(buy.isFinishing());
        c.pause().stop().destroy();
    }

    /** Opens the feedback dialog, records the tone for about half a second and checks the count. */
    private AlertDialog record(MainActivity main, int expectedCount) throws InterruptedException {
        // Sleeping gives real time to work off the main looper, while idleFor advances the looper
        // clock and runs its due messages. Ten rounds of 50 ms each make about half a second of
        // both.
        nav(main, R.id.feedback);
        AlertDialog dialog = dialog(main, "FeedbackDialogFragment");
        View toggle = dialog.findViewById(R.id.toggleRecording);
        toggle.performClick();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        toggle.performClick();
        idle();
        // The label counts the recordings kept so far, so the second call expects 2.
        assertEquals("Recorded samples: " + expectedCount, text(dialog.findViewById(R.id.numberOfSamples)));
        return dialog;
    }

    private MainActivity start() {
        // Earlier activities are destroyed first, so only one MainActivity is live. Idling after
        // setup lets prompts posted at start show before the test looks for them.
        closeAll();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        running.add(c);
        idle();
        return c.get();
    }

    private void closeAll() {
        for (ActivityController<MainActivity> c : running) {
            c.pause().stop().destroy();
        }
        running.clear();
    }

    private static void nav(MainActivity main, int id) {
        NavigationView navigation = main.findViewById(R.id.navigation);
        // The item must be visible before it is triggered, so a hidden entry fails the test.
        // performIdentifierAction then acts as a tap on it.
        assertTrue(navigation.getMenu().findItem(id).isVisible());
        navigation.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idling first lets a fragment committed by the last action be found. A missing fragment
        // fails with its tag, and the returned dialog must be showing.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        AlertDialog dialog = (AlertDialog) fragment.requireDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static Button button(AlertDialog dialog, int which, int label) {
        // The button must be visible and carry the given label before the caller clicks it.
        Button button = dialog.getButton(which);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(dialog.getContext().getString(label), text(button));
        return button;
    }

    /** The e-mail intent inside the chooser that the activity started last. */
    private static Intent chooser(Activity activity, String action) {
        idle();
        // Takes the next started activity, which must be a chooser, then unwraps its EXTRA_INTENT
        // and checks that intent's action and its message/rfc822 type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, send.getAction());
        assertEquals("message/rfc822", send.getType());
        return send;
    }

    private static Intent next(Activity activity, Class<?> screen) {
        idle();
        // Takes the next started intent and checks that it targets the given screen. The intent is
        // returned so the caller can build that screen from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View view) {
        // The cast also works for buttons, since Button extends TextView.
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Runs the messages due now on the main looper without moving its clock, unlike idleFor in
        // record.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
