package app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Every setting the app reads or writes, kept in the default SharedPreferences. Getters return the
 * default when nothing is stored.
 */
public final class Settings {

    public enum TunerType { STROBE, METRONOME, STROBE_MANUAL }

    public enum DisplayShape { RECTANGULAR, CIRCULAR }

    public enum NoteNaming { ENGLISH, EUROPEAN, SOLMIZATION }

    public enum IndicatorUnit { HERTZ, CENTS }

    // Also written by InstrumentTuning.saveInstrument.
    private static final String KEY_INSTRUMENT = "pref_current_instrument";
    private static final String KEY_TUNING = "pref_current_tuning";
    private static final String KEY_TUNING_OFFSET = "pref_tuning_offset";
    private static final String KEY_REFERENCE_FREQUENCY = "pref_reference_frequency";
    private static final String KEY_CENTS_OFFSET = "pref_cents_offset";
    private static final String KEY_NOTE_NAMING = "pref_note_naming";
    private static final String KEY_DISPLAY_SHAPE = "pref_display_shape";
    private static final String KEY_DUAL_CHANNEL = "pref_dual_channel";
    private static final String KEY_TUNER_TYPE = "pref_tuner_type";
    private static final String KEY_INDICATOR_UNIT = "pref_indicator_unit";
    private static final String KEY_STROBE_HIDDEN = "pref_strobe_hidden";
    private static final String KEY_BPM = "pref_bpm";
    private static final String KEY_BEATS_PER_BAR = "pref_beats_per_bar";
    private static final String KEY_CLICKS_PER_BEAT = "pref_clicks_per_beat";
    private static final String KEY_REFERENCE_NOTE = "pref_reference_note";
    private static final String KEY_NEAREST_MODE = "pref_nearest_mode";
    // Read by MainActivity.showStartupPrompts.
    private static final String KEY_ASK_FOR_RATING = "pref_ask_for_rating";
    private static final String KEY_ASK_FOR_TRANSLATING = "pref_ask_for_translating";
    private static final String KEY_PRO_USER = "pref_pro_user";
    private static final String KEY_AD_FREE = "pref_ad_free";
    private static final String KEY_PENDING_UPGRADE_DIALOG = "pref_pending_upgrade_dialog";

    /**
     * The keys that resetToDefaults clears. The purchase flags and the start-up prompt keys are
     * not among them.
     */
    private static final String[] USER_SETTINGS = {
        KEY_INSTRUMENT, KEY_TUNING, KEY_TUNING_OFFSET, KEY_REFERENCE_FREQUENCY, KEY_CENTS_OFFSET,
        KEY_NOTE_NAMING, KEY_DISPLAY_SHAPE, KEY_DUAL_CHANNEL, KEY_TUNER_TYPE, KEY_INDICATOR_UNIT,
        KEY_STROBE_HIDDEN, KEY_BPM, KEY_BEATS_PER_BAR, KEY_CLICKS_PER_BEAT, KEY_REFERENCE_NOTE,
        KEY_NEAREST_MODE
    };

    private Settings() {}

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static <T extends Enum<T>> T getEnum(Context context, String key, Class<T> type, T defaultValue) {
        String name = prefs(context).getString(key, null);
        if (name == null) {
            return defaultValue;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    private static void putEnum(Context context, String key, Enum<?> value) {
        prefs(context).edit().putString(key, value.name()).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Clears every user setting, so each getter returns its default again.
     */
    public static void resetToDefaults(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : USER_SETTINGS) {
            editor.remove(key);
        }
        editor.apply();
    }

    // Instrument and tuning

    public static String getInstrument(SharedPreferences prefs, String defaultValue) {
        return prefs.getString(KEY_INSTRUMENT, defaultValue);
    }

    public static void setInstrument(Context context, String instrument) {
        prefs(context).edit().putString(KEY_INSTRUMENT, instrument).apply();
    }

    public static String getTuning(SharedPreferences prefs, String defaultValue) {
        return prefs.getString(KEY_TUNING, defaultValue);
    }

    public static void setTuning(Context context, String tuning) {
        prefs(context).edit().putString(KEY_TUNING, tuning).apply();
    }

    /**
     * The transposition in semitones, applied to tunings that allow it.
     */
    public static int getTuningOffset(Context context) {
        return prefs(context).getInt(KEY_TUNING_OFFSET, 0);
    }

    public static void setTuningOffset(Context context, int offset) {
        putInt(context, KEY_TUNING_OFFSET, offset);
    }

    // Pitch

    /**
     * The A4 frequency as stored, e.g. "440".
     */
    public static String getReferenceFrequency(Context context) {
        return prefs(context).getString(KEY_REFERENCE_FREQUENCY, "440");
    }

    public static void setReferenceFrequency(Context context, String frequency) {
        prefs(context).edit().putString(KEY_REFERENCE_FREQUENCY, frequency).apply();
    }

    public static double getCentsOffset(Context context) {
        return prefs(context).getFloat(KEY_CENTS_OFFSET, 0.0f);
    }

    /**
     * Stores the concert pitch adjustment in cents, the value getCentsOffset returns.
     */
    public static void setReferencePitch(Context context, double cents) {
        prefs(context).edit().putFloat(KEY_CENTS_OFFSET, (float) cents).apply();
    }

    public static int getReferenceNote(Context context) {
        return prefs(context).getInt(KEY_REFERENCE_NOTE, 0);
    }

    public static void setReferenceNote(Context context, int note) {
        putInt(context, KEY_REFERENCE_NOTE, note);
    }

    public static boolean isNearestMode(Context context) {
        return prefs(context).getBoolean(KEY_NEAREST_MODE, true);
    }

    public static void setNearestMode(Context context, boolean nearest) {
        putBoolean(context, KEY_NEAREST_MODE, nearest);
    }

    // Display

    public static NoteNaming getNoteNaming(Context context) {
        return getEnum(context, KEY_NOTE_NAMING, NoteNaming.class, NoteNaming.ENGLISH);
    }

    public static void setNoteNaming(Context context, NoteNaming naming) {
        putEnum(context, KEY_NOTE_NAMING, naming);
    }

    public static DisplayShape getDisplayShape(Context context) {
        return getEnum(context, KEY_DISPLAY_SHAPE, DisplayShape.class, DisplayShape.RECTANGULAR);
    }

    public static void setDisplayShape(Context context, DisplayShape shape) {
        putEnum(context, KEY_DISPLAY_SHAPE, shape);
    }

    public static IndicatorUnit getIndicatorUnit(Context context) {
        return getEnum(context, KEY_INDICATOR_UNIT, IndicatorUnit.class, IndicatorUnit.HERTZ);
    }

    /**
     * Stores the other unit and returns it.
     */
    public static IndicatorUnit toggleIndicatorUnit(Context context) {
        IndicatorUnit next = getIndicatorUnit(context) == IndicatorUnit.HERTZ ? IndicatorUnit.CENTS : IndicatorUnit.HERTZ;
        putEnum(context, KEY_INDICATOR_UNIT, next);
        return next;
    }

    public static boolean isStrobeHidden(Context context) {
        return prefs(context).getBoolean(KEY_STROBE_HIDDEN, false);
    }

    /**
     * Stores the flipped hidden flag and returns it.
     */
    public static boolean toggleStrobe(Context context) {
        boolean hidden = !isStrobeHidden(context);
        putBoolean(context, KEY_STROBE_HIDDEN, hidden);
        return hidden;
    }

    /**
     * Not a stored setting: narrow screens lay the instrument buttons out in two columns.
     */
    public static boolean useTwoColumns(Context context) {
        return context.getResources().getConfiguration().screenWidthDp < 600;
    }

    public static TunerType getTunerType(Context context) {
        return getEnum(context, KEY_TUNER_TYPE, TunerType.class, TunerType.STROBE);
    }

    public static void setTunerType(Context context, TunerType type) {
        putEnum(context, KEY_TUNER_TYPE, type);
    }

    // Audio input

    public static boolean isDualChannel(Context context) {
        return prefs(context).getBoolean(KEY_DUAL_CHANNEL, false);
    }

    public static void setDualChannel(Context context, boolean dualChannel) {
        putBoolean(context, KEY_DUAL_CHANNEL, dualChannel);
    }

    // Metronome

    public static int getBpm(Context context) {
        return prefs(context).getInt(KEY_BPM, 120);
    }

    public static void setBpm(Context context, int bpm) {
        putInt(context, KEY_BPM, bpm);
    }

    public static int getBeatsPerBar(Context context) {
        return prefs(context).getInt(KEY_BEATS_PER_BAR, 4);
    }

    public static void setBeatsPerBar(Context context, int beats) {
        putInt(context, KEY_BEATS_PER_BAR, beats);
    }

    public static int getClicksPerBeat(Context context) {
        return prefs(context).getInt(KEY_CLICKS_PER_BEAT, 1);
    }

    public static void setClicksPerBeat(Context context, int clicks) {
        putInt(context, KEY_CLICKS_PER_BEAT, clicks);
    }

    // Start-up prompts

    public static void setNeverShowRating(Context context) {
        putBoolean(context, KEY_ASK_FOR_RATING, false);
    }

    public static void setNeverShowTranslate(Context context) {
        putBoolean(context, KEY_ASK_FOR_TRANSLATING, false);
    }

    // Purchase

    public static boolean isProUser(Context context) {
        return prefs(context).getBoolean(KEY_PRO_USER, false);
    }

    public static void setProUser(Context context, boolean proUser) {
        putBoolean(context, KEY_PRO_USER, proUser);
    }

    public static boolean isAdFree(Context context) {
        return prefs(context).getBoolean(KEY_AD_FREE, false);
    }

    public static boolean isPendingUpgradeDialog(Context context) {
        return prefs(context).getBoolean(KEY_PENDING_UPGRADE_DIALOG, false);
    }

    public static void setPendingUpgradeDialog(Context context, boolean pending) {
        putBoolean(context, KEY_PENDING_UPGRADE_DIALOG, pending);
    }
}
