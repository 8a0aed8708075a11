/*
 * Drives a metronome screen by wiring a tempo NumberPicker, ±1/±5 step buttons, a tap-tempo
 * button, a start/stop toggle and two 1–16 spinners to a single Metronome instance, saving each
 * change through Settings. Tempo edits flow through onTempoChanged, which saves the value and
 * passes it to the metronome. The step buttons therefore route their last step through the picker
 * so that the change listener sees it. The metronome field is assigned only in onViewCreated, so
 * onPause and every handler depend on the view having been created first. Picker styling uses
 * public API on API 29+ and reflection on older releases.
 */
package app.fragments

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.ToggleButton
import androidx.core.content.ContextCompat
import app.helpers.Settings
import app.tuning.Metronome
import com.dordatia.R
import kotlin.math.abs

class MetronomeFragment : TunerFragment(Settings.TunerType.METRONOME) {
    /**
     * Assigned in onViewCreated; reading it before then, for instance in an onPause with no
     * created view, throws UninitializedPropertyAccessException.
     */
    lateinit var metronome: Metronome

    override fun onPause() {
        super.onPause()
        // Turn the metronome off when it's not on screen.
        metronome.reset()
        // Unchecking in code does not fire the toggle's click listener, so toggle is not called
        // again after reset; this only puts the button back to its play-icon state.
        requireView().findViewById<ToggleButton>(R.id.startStop).isChecked = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tempoPicker = view.findViewById<NumberPicker>(R.id.numberPicker)
        // The saved tempo seeds both the Metronome and the picker, so the two start out in
        // agreement.
        val currentTempo = Settings.getBpm(requireContext())

        metronome = Metronome(
            requireContext(),
            currentTempo,
            1,
            1
        )

        // Picker setup is skipped when the layout lacks it, and bindTempoButton then also leaves
        // the step buttons unbound.
        if (tempoPicker != null) {
            tempoPicker.minValue = 1
            tempoPicker.maxValue = 300
            // With wrapping off, scrolling past 300 does not jump to 1, and scrolling below 1 does
            // not jump to 300.
            tempoPicker.wrapSelectorWheel = false
            tempoPicker.value = currentTempo
            tempoPicker.setOnValueChangedListener { picker, old, new ->
                onTempoChanged(picker, old, new)
            }

            // Style the picker once.
            stylePicker(tempoPicker, Color.WHITE, 40f)
        }

        bindTempoButton(view, tempoPicker, R.id.tempoMinus1, -1)
        bindTempoButton(view, tempoPicker, R.id.tempoMinus5, -5)
        bindTempoButton(view, tempoPicker, R.id.tempoPlus1, 1)
        bindTempoButton(view, tempoPicker, R.id.tempoPlus5, 5)

        val startStopButton = view.findViewById<ToggleButton>(R.id.startStop)
        startStopButton.setOnClickListener {
            onStartStopClicked(it)
        }

        val tapButton = view.findViewById<Button>(R.id.buttonTap)
        val tapIcon = ContextCompat.getDrawable(requireContext(), R.drawable.gesture_double_tap)

        if (tapIcon != null) {
            // The drawable needs explicit bounds or ImageSpan draws it at zero size; the span
            // covers the single placeholder character, so the icon shows instead of the letter.
            tapIcon.setBounds(0, 0, tapIcon.intrinsicWidth, tapIcon.intrinsicHeight)
            val span = ImageSpan(tapIcon)
            val sp = SpannableString("T")
            sp.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            tapButton.text = sp
        }

        // Handled as a raw touch so that each tap is counted at ACTION_DOWN, the moment the finger
        // lands.
        tapButton.setOnTouchListener { _, event ->
            onTapButtonTouch(tempoPicker, startStopButton, tapButton, event)
        }

        val play = ContextCompat.getDrawable(requireContext(), R.drawable.play)
        if (play != null) {
            play.setBounds(0,0, play.intrinsicWidth, play.intrinsicHeight)
            val span = ImageSpan(play)
            val sp = SpannableString(" ")
            sp.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // text shows the play icon right away and textOff keeps it whenever the toggle is
            // unchecked; textOn below swaps in the stop icon when the toggle is checked.
            startStopButton.text = sp
            startStopButton.textOff = sp
        }

        val stop = ContextCompat.getDrawable(requireContext(), R.drawable.stop)
        if (stop != null) {
            stop.setBounds(0, 0, stop.intrinsicWidth, stop.intrinsicHeight)
            val span = ImageSpan(stop)
            val sp = SpannableString(" ")
            sp.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            startStopButton.textOn = sp
        }

        val beatsSpinner = view.findViewById<Spinner>(R.id.beatsPerBar)
        // Values 1 to 16 as strings; list position p stands for value p + 1, and this one list
        // backs both spinners.
        val baseItems = (1..16).map { it.toString() }
        val baseAdapter = ArrayAdapter(requireContext(), R.layout.metronome_settings_spinner_item, baseItems)

        baseAdapter.setDropDownViewResource(R.layout.metronome_settings_spinner_dropdown_item)
        beatsSpinner.adapter = baseAdapter
        // Stored counts are 1-based, so a saved value of 4 selects position 3.
        beatsSpinner.setSelection(Settings.getBeatsPerBar(requireContext()) - 1)

        beatsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val newValue = pos + 1
                Settings.setBeatsPerBar(requireContext(), newValue)
                metronome.setBeatsPerBar(newValue)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Tapping anywhere on the surrounding row opens the spinner's dropdown, not only a tap on
        // the spinner itself.
        view.findViewById<View>(R.id.beatsPerBarLayout).setOnClickListener {
            openBeatsSpinner(beatsSpinner, it)
        }

        val clicksSpinner = view.findViewById<Spinner>(R.id.clicksPerBeat)
        val clicksAdapter = ArrayAdapter(requireContext(), R.layout.metronome_settings_spinner_item, baseItems)

        clicksAdapter.setDropDownViewResource(R.layout.metronome_settings_spinner_dropdown_item)
        clicksSpinner.adapter = clicksAdapter
        clicksSpinner.setSelection(Settings.getClicksPerBeat(requireContext()) - 1)

        clicksSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val newValue = pos + 1
                Settings.setClicksPerBeat(requireContext(), newValue)
                // The clicks-per-beat count is passed to the metronome as its subdivision count.
                metronome.setSubdivisions(newValue)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        view.findViewById<View>(R.id.clicksPerBeatLayout).setOnClickListener {
            openClicksSpinner(clicksSpinner, it)
        }
    }

    private fun onTempoChanged(picker: NumberPicker, oldVal: Int, newVal: Int) {
        // Only a real change is saved and applied; a repeat of the same value is ignored.
        if (oldVal != newVal) {
            Settings.setBpm(requireContext(), newVal)
            metronome.setBpm(newVal)
        }
    }

    private fun onStartStopClicked(view: View) {
        metronome.toggle()
    }

    private fun onTapButtonTouch(
        picker: NumberPicker,
        button: ToggleButton,
        tapButton: View,
        event: MotionEvent
    ): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            // The value returned by tapTempo becomes both the shown tempo and the saved tempo.
            val tappedTempo = metronome.tapTempo()
            // Setting value in code fires no change listener, so the tempo is saved explicitly on
            // the next line instead of through onTempoChanged.
            picker.value = tappedTempo
            Settings.setBpm(requireContext(), tappedTempo)
            // The toggle is shown unchecked after each tap; as in onPause, this does not call
            // toggle.
            button.isChecked = false
        }
        // Returning false leaves the event unconsumed, so the button still gets its normal press
        // handling.
        return false
    }

    private fun openBeatsSpinner(spinner: Spinner, v: View) {
        spinner.performClick()
    }

    private fun openClicksSpinner(spinner: Spinner, v: View) {
        spinner.performClick()
    }

    /** Advance +/- N: jump to one step short of the target, then take the last step through the picker's internal method. */
    private fun stepValue(picker: NumberPicker, delta: Int, view: View) {
        val start = picker.value
        try {
            // changeValueByOne is a non-public NumberPicker method that takes one boolean (true
            // steps up); if the lookup or the call throws, control goes to the fallback below.
            val m = picker.javaClass.getDeclaredMethod(
                "changeValueByOne",
                Boolean::class.javaPrimitiveType
            )
            m.isAccessible = true
            val positive = delta > 0
            if (abs(delta) > 1) {
                // Pre-jump so that after changeValueByOne we land exactly at start +/- delta; kept
                // one step inside the limits, so that the last step still moves near a limit
                val pre = (start + delta + if (positive) -1 else 1)
                    .coerceIn(picker.minValue + 1, picker.maxValue - 1)
                picker.value = pre
            }
            // Example: start 120 and delta 5 pre-jump silently to 124, then take one internal step
            // to 125, which the listener reports as 124→125 for onTempoChanged to save. Near a
            // limit, start 298 with +5 is coerced to 299 and then steps to 300.
            m.invoke(picker, positive)
        } catch (_: Exception) {
            // Fallback: set the value directly, which fires no change listener
            picker.value = start + delta
            // The value is read back from the picker instead of using start + delta, so the saved
            // tempo is the value the picker actually holds.
            onTempoChanged(picker, start, picker.value)
        }
    }

    /** Sets the NumberPicker's text color and size and hides its divider lines. */
    fun stylePicker(picker: NumberPicker, color: Int, sizeSp: Float) {
        // setTextColor, setTextSize (in pixels) and setSelectionDividerHeight are public only from
        // API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            // Supported public API on API 29+
            picker.setTextColor(color)
            picker.setTextSize(spToPx(sizeSp))
            picker.setSelectionDividerHeight(0) // removes the divider lines
        } else {
            // Older devices: use internal child EditText + reflective fallbacks
            val count = picker.childCount
            // Below API 29, any child EditText shows the selected value, so its color and size are
            // set directly, with the size given in sp.
            for (i in 0 until count) {
                val child = picker.getChildAt(i)
                if (child is android.widget.EditText) {
                    child.setTextColor(color)
                    child.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
                }
            }
            try {
                // Update internal paint to keep center text consistent
                val paintField = picker.javaClass.getDeclaredField("mSelectorWheelPaint")
                // The field's earlier accessibility is restored after use, and the same pattern
                // repeats for the divider field.
                val wasAccessible = paintField.isAccessible
                paintField.isAccessible = true
                val paint = paintField.get(picker) as android.graphics.Paint
                paint.color = color
                // The wheel paint takes pixels, hence spToPx, while the EditText above took sp, so
                // both come out at the same size.
                paint.textSize = spToPx(sizeSp)
                paintField.isAccessible = wasAccessible

                // Hide the divider lines
                val dividerField = picker.javaClass.getDeclaredField("mSelectionDivider")
                val dividerWasAccessible = dividerField.isAccessible
                dividerField.isAccessible = true
                // With a null divider drawable, no divider lines are drawn.
                dividerField.set(picker, null)
                dividerField.isAccessible = dividerWasAccessible
            } catch (_: Exception) { /* ignore if hidden changes */ }
            // Redraws so that the new paint and the removed divider show at once.
            picker.invalidate()
        }
    }

    fun bindTempoButton(view: View, picker: NumberPicker?, id: Int, delta: Int) {
        // Returns without binding if the button is absent or the picker is null, so missing views
        // do not crash setup.
        val btn = view.findViewById<Button?>(id) ?: return
        picker ?: return
        btn.setOnClickListener { stepValue(picker, delta, it) }
    }

    /**
     * Converts sp to pixels with the device's display metrics; for example, at a scale factor of
     * 2.0, 40sp becomes 80px.
     */
    fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp, requireContext().resources.displayMetrics
        )
}
