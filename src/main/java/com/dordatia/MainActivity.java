/*
 * Main screen of a tuner with three swipeable pages, metronome, strobe and manual strobe, plus a
 * navigation drawer, an options menu and a concert-pitch dialog. Page index, tuner type and the
 * saved setting are kept in step through tunerTypeForPage, toPageIndex and the page-change
 * callback. Detected pitches arrive in onPitchDetected, which feeds the strobe and frequency view
 * models and, while the concert-pitch dialog is open, a TapTempo accumulator shared with the UI
 * thread under stateLock. Lifecycle callbacks start and stop audio, request the microphone
 * permission, choose one startup prompt per hourly check, and rebuild menu visibility.
 */
package com.dordatia;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.dialog.FeedbackDialogFragment;
import app.dialog.PermissionsDialogFragment;
import app.dialog.RatingDialogFragment;
import app.dialog.TranslateDialogFragment;
import app.dialog.WelcomeDialogFragment;
import app.fragments.MetronomeFragment;
import app.fragments.StrobeFragment;
import app.fragments.StrobeManualFragment;
import app.helpers.AboutUtils;
import app.helpers.Settings;
import app.helpers.WavFileStore;
import app.tuning.AudioInputThread;
import app.tuning.AudioOutput;
import app.tuning.InstrumentTuning;
import app.tuning.TapTempo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.viewmodel.ActionBarViewModel;
import app.viewmodel.FrequencyViewModel;
import app.viewmodel.StrobeViewModel;
import app.viewmodel.TunerTypeViewModel;
import app.viewmodel.TutorialViewModel;

public final class MainActivity extends BillingAdActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Builds one fragment per tab. The page count is fixed by the tabs declared in the layout, so
     * the layout must already be set when this adapter is constructed.
     */
    public final class TunerPagerAdapter extends FragmentStateAdapter {
        public int tabCount;

        public TunerPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            // Read once at construction. If the tab layout is missing, the count stays 0 and the
            // pager shows no pages.
            TabLayout tabLayout = findViewById(R.id.mainTabLayout);
            if (tabLayout != null) {
                tabCount = tabLayout.getTabCount();
            }
        }

        @Override
        public int getItemCount() {
            return tabCount;
        }

        @Override
        public Fragment createFragment(int position) {
            // tunerTypeForPage only returns the three handled types, so the default branch is not
            // reached with these cases.
            switch (tunerTypeForPage(position)) {
                case STROBE:
                    return new StrobeFragment();
                case METRONOME:
                    return new MetronomeFragment();
                case STROBE_MANUAL:
                    return new StrobeManualFragment();
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * Stateless rules for run-count checkpoints, locale checks and page mapping, shared through
     * the static helper field.
     */
    public static final class MainHelper {

        public MainHelper(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * A locale counts as translated if its language-country pair is in the first list or its
         * language alone is in the second. For example, Brazilian Portuguese gives "pt-BR" and
         * matches, while Portugal's "pt-PT" matches neither list.
         */
        public final boolean isTranslatedLocale(Locale locale) {
            Intrinsics.checkNotNullParameter(locale, "locale");
            return ArraysKt.contains(new String[] { "pt-BR" }, locale.getLanguage() + "-" + locale.getCountry()) ||
                    ArraysKt.contains(new String[] { "en", "ca", "cs", "de", "es", "fr", "hu", "it", "ko", "nl", "sk", "tr", "uk", "zh" }, locale.getLanguage());
        }

        /**
         * True on runs 5, 15, 25 and so on. Java's remainder keeps the sign, so negative counts
         * never match.
         */
        public final boolean isRatingCheckpoint(int numRuns) {
            return numRuns % 10 == 5;
        }

        /**
         * True on runs 7, 17, 27 and so on, but only for locales without a translation.
         */
        public final boolean isTranslationCheckpoint(int numRuns, Locale locale) {
            return !isTranslatedLocale(locale) && numRuns % 10 == 7;
        }

        /**
         * True on runs 10, 20, 30 and so on; run 0 is excluded.
         */
        public final boolean isMilestone(int numRuns) {
            return numRuns > 0 && numRuns % 10 == 0;
        }

        /**
         * Inverse of tunerTypeForPage: metronome is page 0, strobe page 1, manual strobe page 2.
         */
        public final int toPageIndex(Settings.TunerType tunerType) {
            Intrinsics.checkNotNullParameter(tunerType, "tunerType");
            switch (tunerType) {
                default:
                    throw new NoWhenBranchMatchedException();
                case METRONOME:
                    return 0;
                case STROBE:
                    return 1;
                case STROBE_MANUAL:
                    return 2;
            }
        }

        public MainHelper() {}
    }

    /**
     * Created through the marker constructor, which delegates to the no-argument one.
     */
    public static final MainHelper helper = new MainHelper(null);

    public StrobeViewModel strobeModel;
    public FrequencyViewModel meterModel;
    public TunerTypeViewModel tunerTypeModel;
    public TutorialViewModel tutorialModel;

    /**
     * Starts at 440 Hz and is replaced in onCreate by the shared tuning's base frequency. After
     * that it keeps the last in-range note frequency.
     */
    public double referenceFrequency = 440.0;

    /**
     * Null until the first onPause records it. onResume compares against it to decide whether to
     * recreate the activity.
     */
    public Settings.DisplayShape lastDisplayShape;
    public AlertDialog concertPitchDialog;
    /**
     * Non-null only while the concert-pitch dialog is open: created in showConcertPitchDialog and
     * cleared by the dismiss listener.
     */
    public TapTempo concertPitchState;
    /**
     * Guards every read and write of concertPitchState between pitch callbacks and the dialog
     * code.
     */
    public final Object stateLock = new Object();

    /**
     * Refreshed on every resume. When true, onPitchDetected sends two fixed half-period offsets
     * instead of the caller's offsets.
     */
    public boolean dualChannel;

    public ViewPager2 mainPager;

    /**
     * Page 0 is metronome and page 2 is manual strobe. Page 1 and any other index, such as -1 or
     * 5, fall back to strobe.
     */
    public final Settings.TunerType tunerTypeForPage(int pageIndex) {
        switch (pageIndex) {
            default:
            case 1:
                return Settings.TunerType.STROBE;
            case 0:
                return Settings.TunerType.METRONOME;
            case 2:
                return Settings.TunerType.STROBE_MANUAL;
        }
    }

    /**
     * Re-publishes the tuner type of the visible page to the view model; the concert-pitch buttons
     * call this after changing the stored pitch.
     */
    public final void syncTunerType() {
        this.tunerTypeModel.setTunerType(tunerTypeForPage(this.mainPager.getCurrentItem()));
    }

    public final void refreshReferenceFrequency() {
        syncTunerType();
        AudioOutput.INSTANCE.reset();
        // Read after the audio reset so the meter starts from the instrument's base frequency
        // rather than the last detected note.
        this.referenceFrequency = InstrumentTuning.Companion.getSharedInstance().getBaseFrequency();
        FrequencyViewModel frequencyViewModel = this.meterModel;
        if (frequencyViewModel != null) {
            frequencyViewModel.setFrequency(this.referenceFrequency);
        }
    }

    /**
     * Menu handling is shared with the options menu through handleMenuItem. The drawer is closed
     * and the event is consumed even for ids that handleMenuItem does not handle.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        handleMenuItem(item.getItemId());
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Runs on every resume, but at most one prompt is shown per call, chosen in priority order:
     * first-run tutorial and welcome, upgrade notice, milestone upgrade offer, rating, then
     * translation. Times are in whole seconds.
     */
    public final void showStartupPrompts(SharedPreferences sharedPref) {
        Intrinsics.checkNotNullParameter(sharedPref, "sharedPref");
        long lastCheck = sharedPref.getLong("pref_rating_last_check_time", 0L);
        // Editor writes made before the gate are committed only by the apply inside it. A first
        // run or an upgrade always passes the gate, so those version markers are saved.
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = sharedPref.edit();
        boolean isFirstRun = false;
        // A missing key reads as -1, which marks the first run and stores the current version code
        // 101.
        if (sharedPref.getInt("pref_version_first_installed", -1) < 0) {
            editor.putInt("pref_version_first_installed", 101);
            isFirstRun = true;
        }
        boolean isUpgraded = false;
        // Any stored value below 101, including the missing -1, is raised to 101. It counts as an
        // upgrade only when a real earlier version, 0 or above, was stored.
        int upgradedFrom = sharedPref.getInt("pref_version_upgraded_from", -1);
        if (upgradedFrom < 101) {
            editor.putInt("pref_version_upgraded_from", 101);
            isUpgraded = upgradedFrom >= 0;
        }
        // Prompts are checked at most once an hour unless this is a first run or an upgrade
        if ((isFirstRun || isUpgraded || isLicensed() || lastCheck >= now || lastCheck < 0 || now - lastCheck >= 3600) ) {
            editor.putLong("pref_rating_last_check_time", now);
            // Checkpoints test this value before the increment. A missing key counts as 1, so the
            // first checked run is 1 and 2 is stored.
            int numRuns = sharedPref.getInt("pref_number_of_starts", 1);
            // Run counts from versions up to 57 are pulled back so old users do not skip prompts.
            // For example, 12 becomes 5 and 18 becomes 8; 21 and above are kept.
            if (isUpgraded && upgradedFrom <= 57) {
                if (numRuns > 5 && numRuns <= 15) {
                    numRuns = 5;
                } else if (numRuns > 15 && numRuns <= 20) {
                    numRuns -= 10;
                }
            }
            editor.putInt("pref_number_of_starts", numRuns + 1);
            editor.apply();
            boolean askForRating = sharedPref.getBoolean("pref_ask_for_rating", true);
            boolean askForTranslation = sharedPref.getBoolean("pref_ask_for_translating", true);
            if (isFirstRun) {
                this.tutorialModel.showTutorial(TutorialViewModel.TutorialScreen.FIRST);
                if (!isProUser()) {
                    WelcomeDialogFragment.Companion.show(getSupportFragmentManager());
                }
            } else if (isUpgraded && upgradedFrom <= 98) {
                if (isProUser()) {
                    WelcomeDialogFragment.Companion.show(getSupportFragmentManager());
                } else {
                    showUpgradeDialog(true, true);
                }
            } else if (!isProUser() && helper.isMilestone(numRuns)) {
                showUpgradeDialog(true, false);
            } else if (askForRating && helper.isRatingCheckpoint(numRuns)) {
                RatingDialogFragment.Companion.show(getSupportFragmentManager(), isProUser());
            } else if (!isProUser() && askForTranslation && helper.isTranslationCheckpoint(numRuns, AboutUtils.getLocale(this))) {
                TranslateDialogFragment.Companion.show(getSupportFragmentManager(), true);
            }
        }
    }

    /**
     * Returns true when the id was handled, so onOptionsItemSelected only falls through to super
     * for unknown ids. The three tuner-type entries just move the pager; the page callback then
     * updates the model and the saved setting.
     */
    public final boolean handleMenuItem(int itemId) {
        switch (itemId) {
            default:
                return false;
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.concert_pitch:
                showConcertPitchDialog();
                return true;
            case R.id.feedback:
                FeedbackDialogFragment.Companion.show(getSupportFragmentManager());
                return true;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.translate:
                TranslateDialogFragment.Companion.show(getSupportFragmentManager(), false);
                return true;
            case R.id.tuner_type_strobe:
                this.mainPager.setCurrentItem(helper.toPageIndex(Settings.TunerType.STROBE));
                return true;
            case R.id.tuner_type_metronome:
                this.mainPager.setCurrentItem(helper.toPageIndex(Settings.TunerType.METRONOME));
                return true;
            case R.id.tuner_type_manual:
                this.mainPager.setCurrentItem(helper.toPageIndex(Settings.TunerType.STROBE_MANUAL));
                return true;
            case R.id.tutorial:
                this.tutorialModel.showTutorial(TutorialViewModel.TutorialScreen.FIRST);
                return true;
            case R.id.upgrade:
                // Both boolean arguments are their defaults, false.
                showUpgradeDialog(false, false);
                return true;
        }
    }

    /**
     * Every item not in the hidden set is made visible, so calling this again restores items
     * hidden earlier. It is applied to both the drawer menu and the options menu.
     */
    public final void updateMenuVisibility(Menu menu) {
        Set<Integer> hidden = new HashSet<>();
        // Exactly one of the upgrade entry and the manual tuner entry is hidden, depending on pro
        // status.
        hidden.add(isProUser() ? R.id.upgrade : R.id.tuner_type_manual);
        if (isProUser() || helper.isTranslatedLocale(AboutUtils.getLocale(this))) {
            hidden.add(R.id.translate);
        }
        if (!getResources().getBoolean(R.bool.is_portrait)) {
            hidden.add(R.id.tutorial);
        }
        // The concert-pitch entry is hidden while the manual strobe tuner type is visible.
        if (this.tunerTypeModel.isTunerTypeVisible(Settings.TunerType.STROBE_MANUAL)) {
            hidden.add(R.id.concert_pitch);
        }
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (item != null) {
                item.setVisible(!hidden.contains(item.getItemId()));
            }
        }
    }

    public final boolean isLicensed() {
        return false;
    }

    /**
     * Back first closes the tutorial, then the open drawer, and only then leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (this.tutorialModel.isTutorialVisible()) {
            this.tutorialModel.showTutorial(TutorialViewModel.TutorialScreen.HIDE);
            return;
        }
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters here. View models are created first, the shared tuning instance must exist
     * before its base frequency is read, and the layout must be set before the pager adapter
     * counts tabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.strobeModel = new ViewModelProvider(this).get(StrobeViewModel.class);
        this.meterModel = new ViewModelProvider(this).get(FrequencyViewModel.class);
        this.tunerTypeModel = new ViewModelProvider(this).get(TunerTypeViewModel.class);
        this.tutorialModel = new ViewModelProvider(this).get(TutorialViewModel.class);
        InstrumentTuning.Companion.ensureInstance(this);
        this.referenceFrequency = InstrumentTuning.Companion.getSharedInstance().getBaseFrequency();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mainPager = findViewById(R.id.mainViewPager);
        // The adapter reads the tab count from the inflated layout, so it must be created after
        // setContentView.
        TunerPagerAdapter adapter = new TunerPagerAdapter(this);
        this.mainPager.setAdapter(adapter);
        // Each page change updates the tuner-type view model and also persists the type, so the
        // same page is restored on the next start.
        this.mainPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                MainActivity.this.tunerTypeModel.setTunerType(MainActivity.this.tunerTypeForPage(position));
                MainActivity activity = MainActivity.this;
                Settings.setTunerType(activity, activity.tunerTypeForPage(position));
            }
        });
        TabLayout mainTabLayout = findViewById(R.id.mainTabLayout);
        // Tab texts come from the layout and are captured before the mediator attaches, because
        // attaching rebuilds the tabs from the adapter and setTabLabel then reapplies these
        // captured labels.
        int tabCount = mainTabLayout.getTabCount();
        final ArrayList tabLabels = new ArrayList(tabCount);
        for (int i = 0; i < tabCount; i++) {
            final TabLayout.Tab tab = mainTabLayout.getTabAt(i);
            Intrinsics.checkNotNull(tab);
            tabLabels.add(i, tab.getText());
        }
        new TabLayoutMediator(mainTabLayout, this.mainPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public final void onConfigureTab(TabLayout.Tab tab, int position) {
                MainActivity.setTabLabel(tabLabels, tab, position);
            }
        }).attach();
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        Menu navigationMenu = navigationView.getMenu();
        Intrinsics.checkNotNullExpressionValue(navigationMenu, "getMenu(...)");
        updateMenuVisibility(navigationMenu);
        // Observer body for action-bar data: it sets the title and subtitle when an action bar
        // exists.
        final class ActionBarDataHandler extends Lambda implements Function1 {
            public final void onActionBarData(ActionBarViewModel.ActionBarData actionBarData) {
                ActionBar supportActionBar = MainActivity.this.getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setTitle(actionBarData.getTitle());
                }
                if (supportActionBar != null) {
                    supportActionBar.setSubtitle(actionBarData.getSubtitle());
                }
                // Forces onPrepareOptionsMenu to run again, which reapplies updateMenuVisibility
                // to the options menu.
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public Object invoke(Object o) {
                onActionBarData((ActionBarViewModel.ActionBarData) o);
                return Unit.INSTANCE;
            }

            public ActionBarDataHandler() {
                super(1);
            }
        }
        // Observing with the activity as lifecycle owner limits updates to while the activity is
        // active.
        new ViewModelProvider(this).get(ActionBarViewModel.class).getActionBarData().observe(this, new ObserverAdapter(new ActionBarDataHandler()));
        ViewPager2 viewPager24 = this.mainPager;
        if (viewPager24 != null) {
            // Jumps without animation to the saved tuner type's page. The page callback then fires
            // and writes the same type back.
            viewPager24.setCurrentItem(helper.toPageIndex(Settings.getTunerType(this)), false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        MenuInflater menuInflater = getMenuInflater();
        Intrinsics.checkNotNullExpressionValue(menuInflater, "getMenuInflater(...)");
        menuInflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Removes audio files with this name prefix before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        WavFileStore.deleteAudioFiles(this, "dordatia-recording-");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        if (handleMenuItem(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops audio input and output while the activity is not visible, and records the display
     * shape for comparison on the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        AudioInputThread.Companion.stop();
        AudioOutput.INSTANCE.stop();
        // Dismissing runs the dismiss listener, which clears concertPitchState under the lock.
        if (this.concertPitchDialog != null) {
            this.concertPitchDialog.dismiss();
        }
        this.lastDisplayShape = Settings.getDisplayShape(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        updateMenuVisibility(menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the microphone request made in onStart. An empty result, or any result
        // other than PERMISSION_GRANTED, shows the permissions dialog.
        if (requestCode == 1) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PermissionsDialogFragment.Companion.show(getSupportFragmentManager());
                return;
            }
            // Permission was granted. If input is already running it is left alone; otherwise it
            // is stopped and then started.
            AudioInputThread.Companion companion2 = AudioInputThread.Companion;
            if (companion2.isRunning()) {
                return;
            }
            companion2.stop();
            companion2.start(this);
        }
    }

    /**
     * Runs on every return to the foreground, so prompts, the instrument, the menu and the
     * dual-channel flag are all reloaded here.
     */
    @Override
    public void onResume() {
        super.onResume();
        Settings.DisplayShape currentShape = Settings.getDisplayShape(this);
        Settings.DisplayShape lastShape = this.lastDisplayShape;
        // A null lastDisplayShape means this is the first resume since creation, so no recreate is
        // needed.
        if (lastShape != null && lastShape != currentShape) {
            this.lastDisplayShape = currentShape;
            recreate();
        }
        // Audio input is started here; onPause stops it.
        AudioInputThread.Companion.start(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Intrinsics.checkNotNullExpressionValue(sharedPref, "getDefaultSharedPreferences(...)");
        showStartupPrompts(sharedPref);
        InstrumentTuning.Companion companion = InstrumentTuning.Companion;
        // The instrument is loaded before refreshReferenceFrequency, so the base frequency read
        // there matches the loaded instrument.
        companion.getSharedInstance().loadInstrument();
        refreshReferenceFrequency();
        NavigationView navigationView = findViewById(R.id.navigation);
        View headerView = navigationView.getHeaderView(0);
        String instrumentName = companion.getSharedInstance().getInstrument();
        // Exactly one header image is shown, the one matching the instrument name. An unknown name
        // hides all four.
        headerView.findViewById(R.id.navigationHeaderGuitar).setVisibility(Intrinsics.areEqual(instrumentName, "guitar") ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.navigationHeaderViolin).setVisibility(Intrinsics.areEqual(instrumentName, "violin") ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.navigationHeaderUkulele).setVisibility(Intrinsics.areEqual(instrumentName, "ukulele") ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.navigationHeaderBass).setVisibility(Intrinsics.areEqual(instrumentName, "bass") ? View.VISIBLE : View.GONE);
        Menu navigationMenu = navigationView.getMenu();
        Intrinsics.checkNotNullExpressionValue(navigationMenu, "getMenu(...)");
        updateMenuVisibility(navigationMenu);
        // Read last; onPitchDetected uses it to choose between dual and single channel strobe
        // updates.
        this.dualChannel = Settings.isDualChannel(this);
    }

    /**
     * Without the microphone permission, a rationale dialog is shown if the system asks for one.
     * Otherwise the permission is requested with code 1.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The request result is handled in onRequestPermissionsResult with request code 1.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                PermissionsDialogFragment.Companion.show(getSupportFragmentManager());
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    /**
     * Feeds one pitch result to the concert-pitch accumulator, the strobe and the meter. A
     * frequency at or below 0.0001 counts as no pitch.
     */
    public final void onPitchDetected(double frequency, int count, double[] timeOffsets) throws CloneNotSupportedException {
        if (this.concertPitchState != null) {
            if (frequency > 1.0E-4d) {
                // The cents target is either the nearest chromatic halftone to the frequency or
                // the stored reference note, depending on the nearest-mode setting.
                int refNote = Settings.isNearestMode(this) ? InstrumentTuning.Companion.getSharedInstance().chromaticNearestHalftone(frequency) : Settings.getReferenceNote(this);
                // The state is read again inside the lock because the dialog can be dismissed at
                // any time, which sets it to null.
                synchronized (this.stateLock) {
                    TapTempo tapTempo = this.concertPitchState;
                    if (tapTempo != null) {
                        tapTempo.addCents(InstrumentTuning.Companion.getSharedInstance().centsOff(frequency, refNote, false));
                    }
                }
                updateDetectedAdjustment();
            } else {
                synchronized (this.stateLock) {
                    TapTempo tapTempo2 = this.concertPitchState;
                    if (tapTempo2 != null) {
                        tapTempo2.countMiss();
                    }
                }
            }
        }
        // Frequencies out of the instrument's range are sent to the meter as 0. referenceFrequency
        // keeps its previous value, so the strobe still gets a usable frequency.
        if (!InstrumentTuning.Companion.getSharedInstance().isInRange(frequency)) {
            frequency = 0.0d;
        } else {
            int nearestHalftone = InstrumentTuning.Companion.getSharedInstance().nearestHalftone(frequency);
            double stringFrequency = InstrumentTuning.Companion.getSharedInstance().toFrequency(nearestHalftone);
            // Only a positive note frequency replaces referenceFrequency, which keeps the division
            // in the dual-channel branch away from zero.
            if (stringFrequency > 1.0E-4d) {
                this.referenceFrequency = stringFrequency;
            }
        }
        StrobeViewModel strobeViewModel = this.strobeModel;
        if (strobeViewModel != null) {
            if (this.dualChannel) {
                // Dual-channel mode ignores the caller's count and offsets. At 440 Hz the period
                // is about 2.273 ms, so both offsets are about 1.136 ms and the count is 2.
                double halfPeriod = 0.5d * (1.0d / this.referenceFrequency);
                double[] halfPeriods = {halfPeriod, halfPeriod};
                strobeViewModel.updateStrobe(this.referenceFrequency, 2, halfPeriods);
            } else {
                // In single-channel mode timeOffsets must not be null; a null value throws here.
                Intrinsics.checkNotNull(timeOffsets);
                strobeViewModel.updateStrobe(this.referenceFrequency, count, timeOffsets);
            }
        }
        FrequencyViewModel frequencyViewModel = this.meterModel;
        if (frequencyViewModel != null) {
            frequencyViewModel.setFrequency(frequency);
        }
    }

    /**
     * Shows the running average cents in the open dialog. It does nothing when no dialog has been
     * created.
     */
    public final void updateDetectedAdjustment() {
        if (this.concertPitchDialog == null) {
            return;
        }
        // Text updates are posted to the UI thread so this can be called from pitch callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, since a dismissal may have cleared the state
                // after the post was made.
                if (MainActivity.this.concertPitchState == null) {
                    return;
                }
                String str = MainActivity.this.getResources().getString(R.string.dialog_concert_pitch_value);
                Intrinsics.checkNotNullExpressionValue(str, "getString(...)");
                // The format string comes from resources and is filled with the average cents
                // using the default locale.
                String valueText = String.format(str, MainActivity.this.concertPitchState.getAverageCents());
                Intrinsics.checkNotNullExpressionValue(valueText, "format(...)");
                TextView textView = MainActivity.this.concertPitchDialog.findViewById(R.id.detectedAdjustmentTextView);
                if (textView != null) {
                    textView.setText(valueText);
                }
            }
        });
    }

    /**
     * Builds a fresh dialog each time it is shown. The two radio buttons are kept mutually
     * exclusive by their own listeners, the spinner stores the reference note, and a new TapTempo
     * starts collecting cents for this dialog only.
     */
    public final void showConcertPitchDialog() {
        final LayoutInflater inflater = getLayoutInflater();
        Intrinsics.checkNotNullExpressionValue(inflater, "getLayoutInflater(...)");
        View root = inflater.inflate(R.layout.dialog_concert_pitch, null);
        final RadioButton nearestButton = root.findViewById(R.id.nearestRadioButton);
        final RadioButton referenceButton = root.findViewById(R.id.referenceRadioButton);
        // Each listener saves the nearest-mode setting and unchecks the other button. Checking
        // them below fires these listeners, which write back the value just read.
        nearestButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                MainActivity.onNearestToggled(MainActivity.this, referenceButton, compoundButton, isChecked);
            }
        });
        referenceButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                MainActivity.onReferenceToggled(MainActivity.this, nearestButton, compoundButton, isChecked);
            }
        });
        List nameItems = new ArrayList();
        // 88 note names. Position p stands for note p - 48, so position 0 is -48, 48 is 0, and 87
        // is +39.
        for (int note_index = 0; note_index < 88; note_index++) {
            int half_steps_from_45 = note_index - 48;
            nameItems.add(InstrumentTuning.Companion.getNoteName(this, half_steps_from_45, true));
        }
        final Spinner toneSpinner = root.findViewById(R.id.toneSpinner);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, nameItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        toneSpinner.setAdapter(adapter);
        // Saves the note offset for the chosen position; the initial setSelection below also
        // triggers this callback.
        toneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                Settings.setReferenceNote(MainActivity.this, position - 48);
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        // A stored note of 0 selects position 48. A stored value outside -48 to 39 gives a
        // position outside the list.
        toneSpinner.setSelection(Settings.getReferenceNote(this) + 48);
        boolean isNearest = Settings.isNearestMode(this);
        nearestButton.setChecked(isNearest);
        referenceButton.setChecked(!isNearest);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_concert_pitch_title).setView(root).setCancelable(true).setNegativeButton(android.R.string.cancel, null);
        // Pro users get reset and adjust buttons. Other users see a pro-only notice and an upgrade
        // button in the positive slot.
        if (isProUser()) {
            builder.setNeutralButton(R.string.dialog_concert_pitch_reset, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    MainActivity.onConcertPitchReset(MainActivity.this, dialogInterface, which);
                }
            });
            builder.setPositiveButton(R.string.dialog_concert_pitch_adjust, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    MainActivity.onConcertPitchAdjust(MainActivity.this, dialogInterface, which);
                }
            });
        } else {
            TextView proOnly = root.findViewById(R.id.onlyProTextView);
            if (proOnly != null) {
                proOnly.setVisibility(View.VISIBLE);
            }
            builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    MainActivity.onUpgradeClicked(MainActivity.this, dialogInterface, which);
                }
            });
        }
        this.concertPitchDialog = builder.create();
        // The dismiss listener covers every way the dialog closes, including cancel, back and
        // onPause, so concertPitchState is always cleared afterwards.
        this.concertPitchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {
                MainActivity.onConcertPitchDismissed(MainActivity.this, dialogInterface);
            }
        });
        // Created under the lock before the dialog is shown, so pitch callbacks start adding cents
        // only once a state exists.
        synchronized (this.stateLock) {
            this.concertPitchState = new TapTempo();
        }
        this.concertPitchDialog.show();
        // Fills the detected-value text right away instead of waiting for the first pitch
        // callback.
        updateDetectedAdjustment();
    }

    /**
     * Unchecking the other button fires its listener with isChecked false, which does nothing, so
     * the two listeners do not loop.
     */
    public static final void onNearestToggled(MainActivity this$0, RadioButton referenceButton, CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (isChecked) {
            Settings.setNearestMode(this$0, true);
            referenceButton.setChecked(false);
        }
    }

    public static final void onReferenceToggled(MainActivity this$0, RadioButton nearestButton, CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (isChecked) {
            Settings.setNearestMode(this$0, false);
            nearestButton.setChecked(false);
        }
    }

    /**
     * Stores a reference pitch of 0, then re-publishes the tuner type so the view model sees the
     * change.
     */
    public static final void onConcertPitchReset(MainActivity this$0, DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Settings.setReferencePitch(this$0, 0.0d);
        this$0.syncTunerType();
    }

    /**
     * Saves the average cents collected while the dialog was open. Nothing happens if the state
     * has already been cleared.
     */
    public static final void onConcertPitchAdjust(MainActivity this$0, DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        TapTempo tapTempo = this$0.concertPitchState;
        if (tapTempo != null) {
            Settings.setReferencePitch(this$0, tapTempo.getAverageCents());
            this$0.syncTunerType();
        }
    }

    public static final void onUpgradeClicked(MainActivity this$0, DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.showUpgradeDialog(false, false);
    }

    /**
     * Clearing the state under the lock stops onPitchDetected from adding more cents and makes
     * updateDetectedAdjustment skip its update.
     */
    public static final void onConcertPitchDismissed(MainActivity this$0, DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        synchronized (this$0.stateLock) {
            this$0.concertPitchState = null;
        }
    }

    /**
     * Tab positions come from the adapter, whose count matches the number of captured labels,
     * because both were read from the same layout tabs.
     */
    public static final void setTabLabel(ArrayList tabLabels, TabLayout.Tab tab, int position) {
        Intrinsics.checkNotNullParameter(tabLabels, "$tabLabels");
        Intrinsics.checkNotNullParameter(tab, "tab");
        tab.setText((CharSequence) tabLabels.get(position));
    }
}
