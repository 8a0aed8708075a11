/*
 * Maps detected frequencies onto the notes of a selected instrument tuning and builds the labels
 * and buttons for choosing one. A table of Tuning entries, each holding halftones counted in
 * semitones from the reference pitch, is searched by instrument and tuning key, and the chosen
 * index drives the boundary array that nearestHalftone and centsFromNearest search. Frequencies
 * and semitone distances are converted through the stored reference pitch plus an optional cents
 * offset, rounded to 0.1 Hz. One shared instance lives in the companion and must be created with
 * ensureInstance before getSharedInstance is called. The selected instrument key is read from and
 * written to the default shared preferences.
 */
package app.tuning

import android.app.Activity
import android.text.TextUtils
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TableLayout
import android.widget.TableRow
import androidx.preference.PreferenceManager
import com.dordatia.BillingAdActivity
import com.dordatia.MainActivity
import com.dordatia.R
import app.helpers.Settings
import app.ui.ButtonSelector
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Holds which TUNINGS entry is selected for one MainActivity and answers pitch questions against
 * it. Boundaries for the selected entry and for the chromatic entry keep the reference pitch in
 * force when they were built.
 */
class InstrumentTuning(private val activity: MainActivity) {
    /**
     * Index into TUNINGS, starting at 0, the first guitar entry. The setter does not run for this
     * initial value, so the boundaries are filled lazily by their getter.
     */
    private var instrumentIndex: Int = 0
        set(value) {
            field = value
            // Rebuilding here keeps the boundaries in step with the selection; apart from the lazy
            // getter this is the only place they are rebuilt.
            boundaries = computeBoundaries(instrumentIndex)
        }

    /**
     * Frequencies in Hz between neighbouring tuned halftones of the selected entry, ascending when
     * the halftones ascend. Empty means not yet built; a tuning with a single tuned halftone
     * yields an empty array, so the getter would rebuild it on every access.
     */
    private var boundaries = doubleArrayOf()
        get() {
            if (field.isEmpty()) {
                field = computeBoundaries(instrumentIndex)
            }
            return field
        }

    /**
     * Boundaries and index of the chromatic/standard entry, fixed for the instance's lifetime and
     * read only by chromaticNearestHalftone.
     */
    private var initialBoundaries: DoubleArray
    private var initialInstrumentIndex: Int

    /**
     * Frequencies in Hz for the halftones from getHalftonesFor, each rounded to 0.1 Hz; with a 440
     * Hz reference, halftone -5 gives 440 × 2^(-5/12) ≈ 329.63, stored as 329.6.
     */
    val frequencies: DoubleArray
        get() {
            return TUNINGS[instrumentIndex].getHalftonesFor(activity).map { toFrequency(it.toDouble()) }.toDoubleArray()
        }

    /**
     * Note names with octave for the same halftones as frequencies, in the same order.
     */
    val stringLabels: Array<CharSequence>
        get() {
            return TUNINGS[instrumentIndex].getHalftonesFor(activity).map { getLabel(it) }.toTypedArray()
        }

    val instrument: String
        get() {
            return TUNINGS[instrumentIndex].key
        }

    val instrumentLabel: String
        get() {
            return activity.resources.getString(TUNINGS[instrumentIndex].instrumentNameId)
        }

    /**
     * Reports the selected entry's isFixed flag under this name.
     */
    val isTransposed: Boolean
        get() {
            return TUNINGS[instrumentIndex].isFixed
        }

    val tuningName: String
        get() {
            return activity.resources.getString(TUNINGS[instrumentIndex].tuningNameId)
        }

    /**
     * Frequency of the entry's reference halftone, computed the same way as the string
     * frequencies.
     */
    val baseFrequency: Double
        get() {
            return toFrequency(TUNINGS[instrumentIndex].getReferenceHalftone(activity).toDouble())
        }

    init {
        // The chromatic entry is looked up once so chromaticNearestHalftone works whatever
        // instrument is selected later.
        initialInstrumentIndex = findInstrumentIndex("chromatic", "standard")
        initialBoundaries = computeBoundaries(initialInstrumentIndex)
    }

    /**
     * Exact match against getTunedHalftones, not getHalftonesFor.
     */
    fun hasString(halftone: Int): Boolean {
        val halftones = TUNINGS[instrumentIndex].getTunedHalftones(activity)
        return halftones.any { it == halftone }
    }

    /**
     * Accepts a frequency from four semitones below the first tuned halftone to 24 semitones above
     * the last. If the tuned halftones run from -29 to -5, the window is -33 to 19 semitones from
     * the reference, offset included. Only the first and last entries are read, so this relies on
     * them being the lowest and highest.
     */
    fun isInRange(frequency: Double): Boolean {
        val semitones = toSemitones(frequency)
        val halftones = TUNINGS[instrumentIndex].getTunedHalftones(activity)
        return semitones >= halftones[0] - 4 && semitones <= halftones[halftones.size - 1] + 24
    }

    /**
     * Selects the entry that findInstrumentIndex resolves; an unknown instrument leaves everything
     * unchanged, including the reference refresh. When the index is already selected nothing is
     * saved, but refreshReferenceFrequency is still called.
     */
    fun setInstrument(instrument: String, tuning: String, save: Boolean) {
        val index = findInstrumentIndex(instrument, tuning)
        if (index < 0) {
            return
        }
        if (index != instrumentIndex) {
            instrumentIndex = index
            if (save) {
                // Only the instrument key is persisted here; the tuning key is not written.
                saveInstrument()
            }
        }
        activity.refreshReferenceFrequency()
    }

    /**
     * Writes pref_current_instrument only when it differs from the stored value; apply() commits
     * asynchronously.
     */
    fun saveInstrument() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val current = Settings.getInstrument(prefs, "")
        val newInstrument = instrument
        if (current != newInstrument) {
            val editor = prefs.edit()
            editor.putString("pref_current_instrument", newInstrument)
            editor.apply()
        }
    }

    /**
     * Restores the stored instrument and tuning, defaulting to guitar and standard. When no
     * instrument was stored, save is false, so the guitar default is selected without being
     * written back.
     */
    fun loadInstrument() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        var instrument = Settings.getInstrument(prefs, "")
        val tuning = Settings.getTuning(prefs, "standard")
        val save = instrument.isNotEmpty()
        if (instrument.isEmpty()) {
            instrument = "guitar"
        }
        setInstrument(instrument, tuning, save)
    }

    /**
     * Reads the stored reference frequency as text and, optionally, the cents offset, then returns
     * reference × 2^(cents/1200) rounded to 0.1 Hz. With 440 and +10 cents: 440 × 1.00579 ≈
     * 442.55, returned as 442.5. A stored value that fails to parse leaves the 440 default and no
     * offset.
     */
    fun getReferencePitch(includeOffset: Boolean = true): Double {
        var referencePitch = 440.0
        var fraction = 0.0

        try {
            val sReferencePitch = Settings.getReferenceFrequency(activity)!!
            // Parsing goes through Float, so the value carries only single precision before
            // widening.
            referencePitch = sReferencePitch.toFloat().toDouble()

            if (includeOffset) {
                val cents = Settings.getCentsOffset(activity)
                // Cents become a fraction of a semitone so that roundedFrequency can treat the
                // offset as a pitch.
                fraction = cents / 100.0
            }
        } catch (ignored: NumberFormatException) {
            // Thrown when the stored reference frequency is not a number.
        }

        return roundedFrequency(fraction, referencePitch)
    }

    /**
     * Difference in cents between the frequency and a halftone. With a 440 Hz reference and no
     * offset, 329.6 Hz is about -5.0015 semitones, so against halftone -5 the result is about
     * -0.15 cents.
     */
    fun centsOff(frequency: Double, referenceHalftone: Int, includeOffset: Boolean): Double {
        val semitones = toSemitonesFrom(frequency, includeOffset)
        return (semitones - referenceHalftone) * 100
    }

    /**
     * Picks the halftone through the current boundaries, then measures with the cents offset
     * included, matching how those boundaries were built through toFrequency.
     */
    fun centsFromNearest(frequency: Double): Double {
        val nearest = nearestHalftone(frequency)
        return centsOff(frequency, nearest, true)
    }

    /**
     * Same search as nearestHalftone but against the chromatic boundaries fixed at construction,
     * whatever instrument is selected.
     */
    fun chromaticNearestHalftone(frequency: Double): Int {
        val index = findIndexOfBoundary(frequency, initialBoundaries)
        val chromatic = TUNINGS[initialInstrumentIndex]
        return chromatic.getTunedHalftones(activity)[index]
    }

    /**
     * The boundary search returns how many boundaries the frequency exceeds, which indexes the
     * tuned halftone whose zone contains it.
     */
    fun nearestHalftone(frequency: Double): Int {
        val index = findIndexOfBoundary(frequency, boundaries)
        return TUNINGS[instrumentIndex].getTunedHalftones(activity)[index]
    }

    /**
     * Places each boundary at the semitone midpoint of two neighbours, converted to Hz, giving one
     * fewer boundary than halftones. For halftones -29 and -24 the midpoint -26.5 gives 440 ×
     * 2^(-26.5/12) ≈ 95.2 Hz at a 440 Hz reference.
     */
    private fun computeBoundaries(instrumentIndex: Int): DoubleArray {
        val halftones = TUNINGS[instrumentIndex].getTunedHalftones(activity)
        val b = DoubleArray(halftones.size - 1)
        for (i in 1 until halftones.size) {
            val prevHalftone = halftones[i - 1]
            val halftone = halftones[i]
            val avgHalftone = (prevHalftone + halftone) / 2.0
            b[i - 1] = toFrequency(avgHalftone)
        }
        return b
    }

    fun toSemitones(frequency: Double): Double {
        return toSemitonesFrom(frequency, true)
    }

    /**
     * Returns 12 × log2(frequency / reference) as the difference of the two logs, each divided by
     * the log of the semitone ratio. A frequency equal to the reference gives 0, one octave above
     * gives 12. The reference is read from settings on every call.
     */
    fun toSemitonesFrom(frequency: Double, includeOffset: Boolean): Double {
        return ln(frequency) / SEMITONE_LOG_RATIO - ln(getReferencePitch(includeOffset)) / SEMITONE_LOG_RATIO
    }

    /**
     * Note name with octave; getNoteName shows how the array index is derived.
     */
    fun getLabel(pitchAbs: Int): CharSequence {
        return getNoteName(activity, pitchAbs, true)
    }

    fun getNoteLabel(pitchAbs: Int, includeOctave: Boolean): CharSequence {
        return getNoteName(activity, pitchAbs, includeOctave)
    }

    private fun findInstrumentIndex(instrument: String, tuning: String): Int {
        // Banjo and shamisen have no standard entry, so for them any unmatched tuning resolves to
        // their first entry.
        var fallback = -1
        for (i in TUNINGS.indices) {
            // An exact tuning match wins. Otherwise the instrument's "standard" entry is used, or
            // its first one when it has none, and -1 is returned if the instrument key is absent.
            if (instrument == TUNINGS[i].key) {
                if (tuning == TUNINGS[i].tuningKey) {
                    return i
                } else if ("standard" == TUNINGS[i].tuningKey || fallback < 0) {
                    fallback = i
                }
            }
        }
        return fallback
    }

    /**
     * Frequency of a pitch given in semitones from the reference, cents offset included, rounded
     * to 0.1 Hz.
     */
    fun toFrequency(pitch: Double): Double {
        return roundedFrequency(pitch, getReferencePitch())
    }

    private fun roundedFrequency(pitch: Double, referencePitch: Double): Double {
        // 1.0594630943592953 is 2^(1/12), the equal-tempered semitone ratio; multiplying by 10,
        // rounding and dividing by 10 keeps one decimal.
        return (referencePitch * 1.0594630943592953.pow(pitch) * 10).roundToInt() / 10.0
    }

    companion object {
        const val TAG = "Instruments"

        /**
         * Shared instance, assigned only by ensureInstance.
         */
        private var instance: InstrumentTuning? = null

        /**
         * Table order is relied on: index 0 is the default for findTuningOrDefault and the initial
         * selection, the first entry per key becomes that instrument's button in
         * uniqueInstruments, and the order within a key defines the positions used by
         * getTuningNameAt and indexOfTuning.
         */
        val TUNINGS = arrayOf(
            // string-instruments
            Tuning("guitar",    "standard",           R.string.guitar,    R.string.tuning_standard,                        intArrayOf(-29, -24, -19, -14, -10, -5), 0, true),
            Tuning("guitar",    "7-string",           R.string.guitar,    R.string.tuning_guitar_7_string,                 intArrayOf(-34, -29, -24, -19, -14, -10, -5), 0, true),
            Tuning("guitar",    "8-string",           R.string.guitar,    R.string.tuning_guitar_8_string,                 intArrayOf(-39, -34, -29, -24, -19, -14, -10, -5), 0, true),
            Tuning("guitar",    "12-string",          R.string.guitar,    R.string.tuning_guitar_12_string,                intArrayOf(-17, -29, -12, -24, -7, -19, -2, -14, -10, -5), 0, true),
            Tuning("guitar",    "pedal-steel-e9th",   R.string.guitar,    R.string.tuning_guitar_pedal_steel_e9th,         intArrayOf(-3, -6, -7, -1, 0, -5, -3, -6, -4, -10, -20, -20, -13, -12, -15, -17, -18, -16, -19, -20, -22, -32), 4, false, false),
            Tuning("guitar",    "half-step-down",     R.string.guitar,    R.string.tuning_guitar_half_step_down,           intArrayOf(-30, -25, -20, -15, -11, -6), 0, true),
            Tuning("guitar",    "full-step-down",     R.string.guitar,    R.string.tuning_guitar_full_step_down,           intArrayOf(-31, -26, -21, -16, -12, -7), 0, true),
            Tuning("guitar",    "full-step-down-7",   R.string.guitar,    R.string.tuning_guitar_full_step_down_7_string,  intArrayOf(-36, -31, -26, -21, -16, -12, -7), 0, true),
            Tuning("guitar",    "drop-a-7",           R.string.guitar,    R.string.tuning_guitar_drop_a_7_string,          intArrayOf(-36, -29, -24, -19, -14, -10, -5), 0, true),
            Tuning("guitar",    "drop-b",             R.string.guitar,    R.string.tuning_guitar_drop_b,                   intArrayOf(-34, -27, -22, -17, -13, -8), 0, true),
            Tuning("guitar",    "drop-c",             R.string.guitar,    R.string.tuning_guitar_drop_c,                   intArrayOf(-33, -26, -21, -16, -12, -7), 0, true),
            Tuning("guitar",    "drop-d",             R.string.guitar,    R.string.tuning_guitar_drop_d,                   intArrayOf(-31, -24, -19, -14, -10, -5), 0, true), // Like standard, but lowest E transposed to D
            Tuning("guitar",    "double-dropped-d",   R.string.guitar,    R.string.tuning_guitar_double_dropped_d,         intArrayOf(-31, -24, -19, -14, -10, -7), 0, true),
            Tuning("guitar",    "open-a",             R.string.guitar,    R.string.tuning_open_a,                          intArrayOf(-29, -24, -20, -17, -12, -5), 0, true),
            Tuning("guitar",    "open-aadd4",         R.string.guitar,    R.string.tuning_open_aadd4,                      intArrayOf(-31, -24, -17, -12, -8, -5), 0, true),
            Tuning("guitar",    "open-b",             R.string.guitar,    R.string.tuning_open_b,                          intArrayOf(-34, -27, -22, -15, -10, -6), 0, true),
            Tuning("guitar",    "open-c",             R.string.guitar,    R.string.tuning_open_c,                          intArrayOf(-33, -26, -21, -14, -9, -5), 0, true),
            Tuning("guitar",    "open-c-minor",       R.string.guitar,    R.string.tuning_open_c_minor,                    intArrayOf(-33, -26, -21, -14, -9, -6), 0, true),
            Tuning("guitar",    "open-d",             R.string.guitar,    R.string.tuning_open_d,                          intArrayOf(-31, -24, -19, -15, -12, -7), 0, true),
            Tuning("guitar",    "open-d-minor",       R.string.guitar,    R.string.tuning_open_d_minor,                    intArrayOf(-31, -24, -19, -16, -12, -7), 0, true),
            Tuning("guitar",    "open-e",             R.string.guitar,    R.string.tuning_open_e,                          intArrayOf(-29, -22, -17, -13, -10, -5), 0, true),
            Tuning("guitar",    "open-f",             R.string.guitar,    R.string.tuning_open_f,                          intArrayOf(-28, -24, -21, -16, -9, -4), 0, true),
            Tuning("guitar",    "open-fmaj9",         R.string.guitar,    R.string.tuning_open_fmaj9,                      intArrayOf(-28, -24, -21, -14, -9, -5), 0, true),
            Tuning("guitar",    "open-g",             R.string.guitar,    R.string.tuning_open_g,                          intArrayOf(-31, -26, -19, -14, -10, -7), 0, true),
            Tuning("guitar",    "dad-gad",            R.string.guitar,    R.string.tuning_guitar_dadgad,                   intArrayOf(-31, -24, -19, -14, -12, -7), 0, true),
            Tuning("guitar",    "dad-dad",            R.string.guitar,    R.string.tuning_guitar_daddad,                   intArrayOf(-31, -24, -19, -19, -12, -7), 0, true),
            Tuning("guitar",    "nashville",          R.string.guitar,    R.string.tuning_nashville,                       intArrayOf(-17, -12, -7, -2, -10, -5), 0, true),
            Tuning("violin",    "standard",           R.string.violin,    R.string.tuning_standard,                        intArrayOf(-14, -7, 0, 7), 2, false),
            Tuning("violin",    "carnatic",           R.string.violin,    R.string.tuning_violin_carnatic,                 intArrayOf(-17, -10, -5, 2), 2, true),
            Tuning("violin",    "5-string",           R.string.violin,    R.string.tuning_violin_5_string,                 intArrayOf(-21, -14, -7, 0, 7), 3, false),
            Tuning("bass",      "standard",           R.string.bass,      R.string.tuning_bass_4_string,                   intArrayOf(-41, -36, -31, -26), 0, true),
            Tuning("bass",      "5-string",           R.string.bass,      R.string.tuning_bass_5_string,                   intArrayOf(-46, -41, -36, -31, -26), 0, true),
            Tuning("bass",      "6-string",           R.string.bass,      R.string.tuning_bass_6_string,                   intArrayOf(-46, -41, -36, -31, -26, -21), 0, true),
            Tuning("bass",      "drop-a",             R.string.bass,      R.string.tuning_guitar_drop_b_flat,              intArrayOf(-47, -40, -35, -30), 0, true),
            Tuning("bass",      "drop-c",             R.string.bass,      R.string.tuning_guitar_drop_c,                   intArrayOf(-45, -38, -33, -28), 0, true),
            Tuning("bass",      "drop-d",             R.string.bass,      R.string.tuning_guitar_drop_d,                   intArrayOf(-43, -36, -31, -26), 0, true),
            Tuning("bass",      "dead",               R.string.bass,      R.string.tuning_bass_dead,                       intArrayOf(-43, -41, -36, -31), 0, true),
            Tuning("bass",      "gdae",               R.string.bass,      R.string.tuning_bass_gdae,                       intArrayOf(-38, -31, -24, -17), 0, true),
            Tuning("ukulele",   "standard",           R.string.ukulele,   R.string.tuning_standard,                        intArrayOf(-2, -9, -5, 0), 3, true), // Reentrant
            Tuning("ukulele",   "baritone",           R.string.ukulele,   R.string.tuning_ukulele_baritone,                intArrayOf(-19, -14, -10, -5), 0, true),
            Tuning("ukulele",   "low-g",              R.string.ukulele,   R.string.tuning_ukulele_low_g,                   intArrayOf(-14, -9, -5, 0), 3, true),
            Tuning("ukulele",   "guitalele",          R.string.ukulele,   R.string.tuning_ukulele_guitalele,               intArrayOf(-24, -19, -14, -9, -5, 0), 5, true),
            Tuning("viola",     "standard",           R.string.viola,     R.string.tuning_standard,                        intArrayOf(-21, -14, -7, 0), 3, false),
            Tuning("cello",     "standard",           R.string.cello,     R.string.tuning_standard,                        intArrayOf(-33, -26, -19, -12), 3, false),
            Tuning("banjo",     "open-g",             R.string.banjo,     R.string.tuning_open_g,                          intArrayOf(-2, -19, -14, -10, -7), 1, true), // Reentrant
            Tuning("banjo",     "classic",            R.string.banjo,     R.string.tuning_banjo_classic,                   intArrayOf(-2, -21, -14, -10, -7), 1, true),
            Tuning("banjo",     "double-c",           R.string.banjo,     R.string.tuning_banjo_double_c,                  intArrayOf(-2, -21, -14, -9, -7), 1, true),
            Tuning("banjo",     "sawmill",            R.string.banjo,     R.string.tuning_banjo_sawmill,                   intArrayOf(-2, -19, -14, -9, -7), 1, true),
            Tuning("banjo",     "open-d",             R.string.banjo,     R.string.tuning_open_d,                          intArrayOf(-3, -19, -15, -12, -7), 1, true),
            Tuning("banjo",     "plectrum",           R.string.banjo,     R.string.tuning_banjo_plectrum,                  intArrayOf(-21, -14, -10, -7), 0, true),
            Tuning("banjo",     "chicago",            R.string.banjo,     R.string.tuning_banjo_chicago,                   intArrayOf(-19, -14, -10, -5), 0, true),
            Tuning("banjo",     "tenor",              R.string.banjo,     R.string.tuning_banjo_tenor,                     intArrayOf(-21, -14, -7, 0), 0, true),
            Tuning("banjo",     "irish-tenor",        R.string.banjo,     R.string.tuning_banjo_irish_tenor,               intArrayOf(-26, -19, -12, -5), 0, true),
            Tuning("shamisen",  "honchoshi",          R.string.shamisen,  R.string.tuning_shamisen_honchoshi,              intArrayOf(-21, -16, -9), 0, true),
            Tuning("shamisen",  "niagari",            R.string.shamisen,  R.string.tuning_shamisen_niagari,                intArrayOf(-21, -14, -9), 0, true),
            Tuning("shamisen",  "sansagari",          R.string.shamisen,  R.string.tuning_shamisen_sansagari,              intArrayOf(-21, -16, -11), 0, true),
            Tuning("chromatic", "standard",           R.string.chromatic, R.string.tuning_standard,                        1)
        )

        private val SEMITONE_LOG_RATIO = ln(1.0594630943592953)

        /**
         * Throws if ensureInstance has not run first.
         */
        fun getSharedInstance(): InstrumentTuning {
            return instance!!
        }

        /**
         * Shifts the halftone by 57 to index the chosen naming array modulo 12, so halftone 0
         * gives entry 9 with octave index 4, and -57 gives entry 0 with octave 0. Halftones below
         * -57 give an empty label. The octave index is capped at 8, so every halftone from 51
         * upward shares it.
         */
        fun getNoteName(activity: Activity, pitchAbs: Int, includeOctave: Boolean): CharSequence {
            val type = Settings.getNoteNaming(activity)
            val resId = when (type) {
                Settings.NoteNaming.ENGLISH -> R.array.english
                Settings.NoteNaming.EUROPEAN -> R.array.european
                Settings.NoteNaming.SOLMIZATION -> R.array.solmization
            }
            val entries = activity.resources.getTextArray(resId)

            val tmp = pitchAbs + 57

            if (tmp < 0) {
                return ""
            }

            if (!includeOctave) {
                return entries[tmp % 12]
            }

            val octaves = activity.resources.getTextArray(R.array.octave_values)
            val octaveNumber = tmp / 12
            val octave = if (octaveNumber > 8) {
                8
            } else {
                tmp / 12
            }

            return TextUtils.concat(entries[tmp % 12], octaves[octave])
        }

        /**
         * Builds a new array on each access holding the first TUNINGS entry for each instrument
         * key, in table order; with the current table that is nine entries, starting with guitar.
         */
        val uniqueInstruments: Array<Tuning>
            get() {
                val result = ArrayList<Tuning>()
                val keys = HashSet<String>()
                for (t in TUNINGS) {
                    if (!keys.contains(t.key)) {
                        result.add(t)
                        keys.add(t.key)
                    }
                }
                return result.toTypedArray()
            }

        /**
         * Falls back to the instrument's first entry, then to TUNINGS[0]. Unlike
         * findInstrumentIndex it does not prefer a standard entry, though in the current table
         * every instrument that has one lists it first.
         */
        fun findTuningOrDefault(instrument: String, tuning: String): Tuning {
            val result = findTuning(instrument, tuning)
            if (result != null) {
                return result
            }

            for (t in TUNINGS) {
                if (t.key == instrument) {
                    return t
                }
            }

            return TUNINGS[0]
        }

        private fun findTuning(instrument: String, tuning: String): Tuning? {
            for (t in TUNINGS) {
                if (t.key == instrument && t.tuningKey == tuning) {
                    return t
                }
            }

            return null
        }

        /**
         * Inverse of indexOfTuning, counting only this instrument's entries: for bass, index 4 is
         * drop-c. An index past the end yields standard.
         */
        fun getTuningNameAt(instrument: String, index: Int): String {
            var i = 0
            for (t in TUNINGS) {
                if (t.key == instrument) {
                    if (i == index) {
                        return t.tuningKey
                    }

                    i++
                }
            }

            return "standard"
        }

        /**
         * Position of the tuning among this instrument's entries, or 0 when it is absent, so an
         * unknown tuning maps to the first position.
         */
        fun indexOfTuning(instrument: String, tuning: String): Int {
            var i = 0
            for (t in TUNINGS) {
                if (t.key == instrument) {
                    if (t.tuningKey == tuning) {
                        return i
                    }

                    i++
                }
            }

            return 0
        }

        /**
         * One label per tuning of the instrument in table order, so list positions match
         * indexOfTuning. Fixed tunings get their note names without octave appended as name
         * (n1-n2-n3); others show the name only.
         */
        fun getTuningLabels(activity: BillingAdActivity, instrument: String): List<CharSequence> {
            val result = ArrayList<CharSequence>()
            for (tuning in TUNINGS) {
                if (tuning.key == instrument) {
                    val name = activity.resources.getString(tuning.tuningNameId)

                    val notes = ArrayList<CharSequence>()
                    for (halftone in tuning.getHalftonesFor(activity)) {
                        notes.add(getNoteName(activity, halftone, false))
                    }

                    if (tuning.isFixed) {
                        result.add(TextUtils.concat(name, " (", TextUtils.join("-", notes), ")"))
                    } else {
                        result.add(name)
                    }
                }
            }
            return result
        }

        /**
         * The resolved tuning is shifted by a value that starts at -pitchOffset and rises by one
         * per label, so with pitchOffset 2 and five labels the shifts are -2, -1, 0, 1, 2. Each
         * label gets the shifted note names appended in parentheses.
         */
        fun getTranspositionLabels(activity: Activity, transpositions: Array<CharSequence>, instrument: String, tuning: String, pitchOffset: Int): List<CharSequence> {
            val result = ArrayList<CharSequence>()
            val basic = findTuningOrDefault(instrument, tuning)
            var transpose = -pitchOffset
            for (label in transpositions) {
                val notes = ArrayList<CharSequence>()
                val halftones = basic.shiftHalftones(transpose++)
                for (halftone in halftones) {
                    notes.add(getNoteName(activity, halftone, false))
                }
                result.add(TextUtils.concat(label, " (", TextUtils.join("-", notes), ")"))
            }
            return result
        }

        /**
         * Resolves like findTuningOrDefault, so an unknown pair answers for the guitar standard
         * entry.
         */
        fun isTransposing(instrument: String, tuning: String): Boolean {
            return findTuningOrDefault(instrument, tuning).isOffsetEnabled
        }

        /**
         * True when any position of the selected tuning is above the same position in the
         * instrument's standard entry, even if others are lower. Guitar open-f starts at -28
         * against -29, so it is true; drop-d only lowers the first string, so it is false. Missing
         * entries, differing string counts and instruments without a standard entry, such as
         * banjo, give false.
         */
        fun isHigherThanStandard(instrument: String, tuning: String): Boolean {
            val selected = findTuning(instrument, tuning)
            selected ?: return false
            val standard = findTuning(instrument, "standard")
            standard ?: return false

            if (selected.halftones.size != standard.halftones.size) {
                return false
            }

            for (i in selected.halftones.indices) {
                if (selected.halftones[i] > standard.halftones[i]) {
                    return true
                }
            }

            return false
        }

        /**
         * Counts leading boundaries strictly below the frequency, so a frequency exactly on a
         * boundary stays with the lower halftone. Assumes ascending boundaries; the result ranges
         * from 0 to boundaries.size.
         */
        private fun findIndexOfBoundary(frequency: Double, boundaries: DoubleArray): Int {
            var i = 0
            while (i < boundaries.size && frequency > boundaries[i]) {
                ++i
            }
            return i
        }

        /**
         * Creates the shared instance on first use or when a different MainActivity is passed, so
         * a recreated activity does not keep the previous one.
         */
        fun ensureInstance(activity: MainActivity) {
            if (instance == null || activity != instance!!.activity) {
                instance = InstrumentTuning(activity)
            }
        }

        /**
         * Lays the unique instruments into rows of two or four buttons; nine instruments in four
         * columns give rows of 4, 4 and 1, and in two columns rows of 2, 2, 2, 2 and 1.
         */
        fun populateInstrumentButtons(activity: Activity, tableLayout: TableLayout, instrumentButtonFn: OnTuningSelected) {
            val instruments = uniqueInstruments
            val numberOfColumns = if (Settings.useTwoColumns(activity)) {
                2
            } else {
                4
            }

            var i = 0
            while (i < instruments.size) {
                val tableRow = TableRow(activity)
                val tableLayoutParams = TableLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT)
                tableRow.layoutParams = tableLayoutParams

                var j = 0
                while (j < numberOfColumns && i + j < instruments.size) {
                    addTuningButton(activity, tableLayout, tableRow, instruments, i + j, instrumentButtonFn)
                    j++
                }

                tableLayout.addView(tableRow)
                i += numberOfColumns
            }
        }

        // Adds a radio button for one instrument to a row of the instrument table.
        private fun addTuningButton(activity: Activity, tableLayout: TableLayout, row: TableRow, instruments: Array<Tuning>, index: Int,
                                    onSelected: OnTuningSelected) {
            val inflater = activity.layoutInflater
            // Inflated without a parent, so the layout parameters are set explicitly below.
            val button = inflater.inflate(R.layout.template_radiobutton, null) as RadioButton
            val label = activity.resources.getString(instruments[index].instrumentNameId)
            button.text = label
            button.layoutParams = TableRow.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT)
            // The view id is the position in the unique instrument array.
            button.id = index

            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            // Checks the button for the stored instrument, or for guitar when none is stored.
            val instrument = Settings.getInstrument(prefs, "guitar")
            val instrumentKey = instruments[index].key
            if (instrument == instrumentKey) {
                button.isChecked = true
            }

            // A click requests the standard tuning; for an instrument without one,
            // findInstrumentIndex resolves it to that instrument's first entry.
            button.setOnClickListener { view ->
                onSelected.onSelect(instrumentKey, "standard")
                ButtonSelector.select(tableLayout, view!!)
            }

            row.addView(button)
        }
    }

    /**
     * Callback for instrument selection; as a fun interface it can be passed as a lambda.
     */
    fun interface OnTuningSelected {
        fun onSelect(key: String, tuningKey: String)
    }
}
