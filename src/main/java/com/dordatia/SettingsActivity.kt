/*
 * onCreate binds the views, fills the fixed spinners, attaches listeners that write to Settings,
 * and only then calls showSettings to load the stored values into the controls. The tuning and
 * transposition spinners get new adapters from showTunings and showTranspositions whenever
 * instrument, tuning, offset or note naming changes, because their labels depend on those values.
 * Instrument and tuning are always read back from the default shared preferences rather than held
 * in fields, so every listener compares against what is stored. resetToDefaults clears the stored
 * values and reruns showSettings.
 */
package com.dordatia

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TableLayout
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.dialog.ResetSettingsDialogFragment
import app.helpers.Settings
import app.tuning.InstrumentTuning

/**
 * Lets the user change the settings that no other screen sets: instrument, tuning, transposition,
 * A4 frequency, note names, display shape and dual channel. MainActivity picks the changes up in
 * onResume.
 */
class SettingsActivity : BillingAdActivity() {

    companion object {
        // Position of the "not transposed" entry in R.array.settings_screen_transpositions; the
        // entries before it shift down, the ones after it shift up.
        private const val TRANSPOSITION_ZERO = 6

        // The A4 frequencies offered, stored as the strings getReferenceFrequency returns.
        private val REFERENCE_FREQUENCIES = (400..480).map { it.toString() }
    }

    /**
     * Assigned in onCreate before showSettings runs; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var instrumentTable: TableLayout
    private lateinit var tuningSpinner: Spinner
    private lateinit var transpositionLayout: View
    private lateinit var transpositionSpinner: Spinner
    private lateinit var referenceFrequencySpinner: Spinner
    private lateinit var noteNamingSpinner: Spinner
    private lateinit var displayShapeSpinner: Spinner
    private lateinit var dualChannelCheckBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.settings_screen_title)

        instrumentTable = findViewById(R.id.instrumentTable)
        tuningSpinner = findViewById(R.id.tuningSpinner)
        transpositionLayout = findViewById(R.id.transpositionLayout)
        transpositionSpinner = findViewById(R.id.transpositionSpinner)
        referenceFrequencySpinner = findViewById(R.id.referenceFrequencySpinner)
        noteNamingSpinner = findViewById(R.id.noteNamingSpinner)
        displayShapeSpinner = findViewById(R.id.displayShapeSpinner)
        dualChannelCheckBox = findViewById(R.id.dualChannelCheckBox)

        // Adapter position i shows REFERENCE_FREQUENCIES[i]; for example, position 40 is "440".
        // The listener below relies on this alignment.
        referenceFrequencySpinner.adapter = adapterOf(REFERENCE_FREQUENCIES.map {
            getString(R.string.settings_screen_frequency_value, it)
        })
        // These entry arrays must follow the NoteNaming and DisplayShape enum order, because the
        // listeners index values() and showSettings selects by ordinal.
        noteNamingSpinner.adapter = adapterOf(resources.getTextArray(R.array.settings_screen_note_naming_entries).toList())
        displayShapeSpinner.adapter = adapterOf(resources.getTextArray(R.array.settings_screen_display_shape_entries).toList())

        // Each listener writes only a value that differs from the stored one, so the calls the
        // spinners make when their selection is set from the settings change nothing.
        onItemSelected(tuningSpinner) { position ->
            val tuning = InstrumentTuning.getTuningNameAt(currentInstrument(), position)
            if (tuning != currentTuning()) {
                Settings.setTuning(this, tuning)
                // Whether the transposition row shows depends on the tuning, so it is rebuilt
                // after the tuning changes.
                showTranspositions()
            }
        }
        // Position 4 gives offset -2, and position 6 gives 0.
        onItemSelected(transpositionSpinner) { position ->
            val offset = position - TRANSPOSITION_ZERO
            if (offset != Settings.getTuningOffset(this)) {
                Settings.setTuningOffset(this, offset)
                // The tuning labels list the transposed notes.
                showTunings()
            }
        }
        // REFERENCE_FREQUENCIES holds the same strings that getReferenceFrequency returns, so
        // string equality detects a real change.
        onItemSelected(referenceFrequencySpinner) { position ->
            val frequency = REFERENCE_FREQUENCIES[position]
            if (frequency != Settings.getReferenceFrequency(this)) {
                Settings.setReferenceFrequency(this, frequency)
            }
        }
        onItemSelected(noteNamingSpinner) { position ->
            val naming = Settings.NoteNaming.values()[position]
            if (naming != Settings.getNoteNaming(this)) {
                Settings.setNoteNaming(this, naming)
                // The note naming changes the labels of both spinners, so both adapters are
                // rebuilt and reselected from the stored values.
                showTunings()
                showTranspositions()
            }
        }
        onItemSelected(displayShapeSpinner) { position ->
            val shape = Settings.DisplayShape.values()[position]
            if (shape != Settings.getDisplayShape(this)) {
                Settings.setDisplayShape(this, shape)
            }
        }
        // A click listener rather than a checked-change listener, so setting isChecked in
        // showSettings writes nothing back.
        dualChannelCheckBox.setOnClickListener {
            Settings.setDualChannel(this, dualChannelCheckBox.isChecked)
        }
        findViewById<Button>(R.id.restoreDefaultsButton).setOnClickListener {
            ResetSettingsDialogFragment.Companion().show(supportFragmentManager)
        }

        // This runs after every listener is attached, and each listener ignores values equal to
        // the stored ones.
        showSettings()
    }

    /**
     * Called by ResetSettingsDialogFragment. The purchase flags and the start-up prompt keys are
     * kept; the screen then shows the defaults.
     */
    fun resetToDefaults() {
        // The settings are cleared first, so that showSettings reads and shows the new values.
        Settings.resetToDefaults(this)
        showSettings()
    }

    private fun showSettings() {
        // showSettings also runs after a reset; without clearing, the instrument buttons would be
        // added a second time.
        instrumentTable.removeAllViews()
        InstrumentTuning.populateInstrumentButtons(this, instrumentTable) { key, tuningKey ->
            Settings.setInstrument(this, key)
            // Not every instrument has the requested tuning; its first one is stored instead.
            Settings.setTuning(this, InstrumentTuning.getTuningNameAt(key, InstrumentTuning.indexOfTuning(key, tuningKey)))
            // The instrument and tuning are stored before the spinners are rebuilt, because both
            // rebuilds read them back from preferences.
            showTunings()
            showTranspositions()
        }
        showTunings()
        showTranspositions()

        val frequencyIndex = REFERENCE_FREQUENCIES.indexOf(Settings.getReferenceFrequency(this))
        // A stored value outside 400..480 gives index -1; the spinner then shows 440.
        referenceFrequencySpinner.setSelection(if (frequencyIndex >= 0) frequencyIndex else REFERENCE_FREQUENCIES.indexOf("440"))
        // The ordinal doubles as the adapter position, because the entries follow enum order.
        noteNamingSpinner.setSelection(Settings.getNoteNaming(this).ordinal)
        displayShapeSpinner.setSelection(Settings.getDisplayShape(this).ordinal)
        dualChannelCheckBox.isChecked = Settings.isDualChannel(this)
    }

    private fun showTunings() {
        val instrument = currentInstrument()
        // A new adapter is built on every call, because the labels depend on the instrument, the
        // note naming and the offset.
        tuningSpinner.adapter = adapterOf(InstrumentTuning.getTuningLabels(this, instrument))
        tuningSpinner.setSelection(InstrumentTuning.indexOfTuning(instrument, currentTuning()))
    }

    /**
     * The transposition is offered only for tunings that allow it.
     */
    private fun showTranspositions() {
        val instrument = currentInstrument()
        val tuning = currentTuning()
        // Hiding the row leaves the stored offset as it is.
        if (!InstrumentTuning.isTransposing(instrument, tuning)) {
            transpositionLayout.visibility = View.GONE
            return
        }

        transpositionLayout.visibility = View.VISIBLE
        val labels = resources.getTextArray(R.array.settings_screen_transpositions)
        transpositionSpinner.adapter = adapterOf(
            InstrumentTuning.getTranspositionLabels(this, labels, instrument, tuning, TRANSPOSITION_ZERO)
        )
        // An offset of -2 selects position 4. Values beyond the label array are clamped to its
        // ends; with 13 labels, an offset of 10 would select 12.
        transpositionSpinner.setSelection((Settings.getTuningOffset(this) + TRANSPOSITION_ZERO).coerceIn(0, labels.size - 1))
    }

    // The same fallbacks as InstrumentTuning.loadInstrument.
    private fun currentInstrument(): String {
        // "guitar" is returned when no instrument is stored.
        return Settings.getInstrument(PreferenceManager.getDefaultSharedPreferences(this), "guitar")
    }

    private fun currentTuning(): String {
        // "standard" is returned when no tuning is stored.
        return Settings.getTuning(PreferenceManager.getDefaultSharedPreferences(this), "standard")
    }

    private fun adapterOf(items: List<CharSequence>): ArrayAdapter<CharSequence> {
        // Shared by every spinner on this screen. The items are shown as given, in list order.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    private fun onItemSelected(spinner: Spinner, action: (Int) -> Unit) {
        // Only the position reaches the action; an empty selection is ignored.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                action(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}
