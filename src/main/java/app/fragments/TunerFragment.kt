/*
 * An abstract base for one tuner screen: it inflates a layout chosen by its TunerType and display
 * shape, then wires activity-scoped view models to the views in that layout. Strobe samples go to
 * the strobe pattern view and frequencies go to the indicator view. When the shared tuner type
 * switches to this fragment's type, pitch detection is reset to AUTO and a new title is pushed to
 * the action bar model. Tutorial screens drive a chain of coach marks, and each coach mark's
 * button advances the tutorial model to the next screen. String toggle buttons built from the
 * shared instrument tuning switch the audio input thread between PLAYING with a reference tone and
 * AUTO.
 */
package app.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.coachmark.CoachMark
import app.coachmark.CoachMarkBuilder
import app.dialog.HelpDialogFragment
import app.drawing.PatternDrawable
import app.helpers.Settings
import app.helpers.Settings.DisplayShape
import app.helpers.Settings.TunerType
import app.tuning.AudioInputThread
import app.tuning.AudioOutput
import app.tuning.InstrumentTuning
import app.tuning.PitchDetector
import app.tuning.ReferenceTone
import app.viewmodel.ActionBarViewModel
import app.viewmodel.FrequencyViewModel
import app.viewmodel.StrobeViewModel
import app.viewmodel.TunerTypeViewModel
import app.viewmodel.TutorialViewModel
import com.dordatia.BillingAdActivity
import com.dordatia.R
import com.dordatia.view.frequency.IndicatorView
import com.dordatia.view.strobe.StrobePatternView

/**
 * The subclass fixes tunerType. It picks the layout in onCreateView and the coach-mark chain in
 * showHelp. It is also compared with the shared active type, so that only the matching fragment
 * resets detection, updates the title or shows tutorial help.
 */
abstract class TunerFragment(private val tunerType: TunerType) : Fragment() {
    private val tag = "TunerFragment"
    /**
     * Exposed to subclasses as a plain field; null until onViewCreated, or when the inflated
     * layout has no such view.
     */
    @JvmField protected var strobePatternView: StrobePatternView? = null
    private var indicatorView: IndicatorView? = null
    private var strobeVisibilityView: View? = null
    /**
     * Assigned in onViewCreated before the tutorial observer is registered, so the non-null
     * assertion in that observer holds.
     */
    var tunerModel: TunerTypeViewModel? = null
        private set
    private var titleViewModel: ActionBarViewModel? = null
    private var tutorialModel: TutorialViewModel? = null

    /**
     * At most one coach mark is tracked; showCoachMark dismisses it before building a replacement.
     */
    private var coachMark: CoachMark? = null

    override fun onPause() {
        super.onPause()

        // Stops any reference tone that a string button started, so it does not keep playing while
        // the fragment is paused.
        AudioOutput.INSTANCE.reset()
        strobePatternView?.onPause()
        indicatorView?.stopRefresh()
    }

    override fun onResume() {
        super.onResume()

        strobePatternView?.onResume()
        indicatorView?.startRefresh()

        (activity as? BillingAdActivity)?.let {
            indicatorView?.attach(it)
        }

        // Re-reads the stored setting on every resume rather than keeping the state applied in
        // onViewCreated.
        setStrobeVisibility(Settings.isStrobeHidden(context))
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.screenContent).background = PatternDrawable(requireContext().theme)

        strobePatternView = view.findViewById(R.id.strobePatternView)
        // Observed with viewLifecycleOwner so delivery stops when the view is destroyed; samples
        // pass through the open updateStrobePattern so subclasses can intercept them.
        ViewModelProvider(requireActivity()).get(StrobeViewModel::class.java).samples.observe(
            viewLifecycleOwner,
            Observer<StrobeViewModel.StrobeSample> { sample ->
                updateStrobePattern(sample.frequency, sample.count, sample.timeOffsets)
            }
        )

        strobeVisibilityView = view.findViewById(R.id.strobeVisibility)
        setStrobeVisibility(Settings.isStrobeHidden(context))

        // The mask is optional in the layout; toggleStrobe flips the stored setting and returns
        // the new hidden state, which is applied at once.
        view.findViewById<View?>(R.id.strobePatternMask)?.let {
            it.setOnClickListener {
                val isHidden = Settings.toggleStrobe(context)
                setStrobeVisibility(isHidden)
            }
        }

        indicatorView = view.findViewById(R.id.indicatorView)
        indicatorView?.let { iv ->
            (activity as? BillingAdActivity)?.let {
                iv.attach(it)
            }

            // Registered only when the layout has an indicator view, which is why the assertion
            // inside the observer holds.
            ViewModelProvider(requireActivity()).get(FrequencyViewModel::class.java).frequency.observe(viewLifecycleOwner, Observer<Double> { frequency ->
                indicatorView!!.setFrequency(frequency)
            })
        }

        ViewModelProvider(requireActivity()).get(TunerTypeViewModel::class.java).let { viewModel ->
            tunerModel = viewModel

            // Every tuner fragment shares this activity-scoped model, so each type change reaches
            // all of them; only the matching one resets and retitles, but all refresh their string
            // buttons.
            viewModel.tunerType.observe(viewLifecycleOwner, Observer<TunerType> { activeType ->
                // Reset the tuner from playing mode when this tuner becomes active
                if (tunerType == activeType) {
                    resetTunerToAuto()

                    // Update the active tuner with a title to reflect current settings
                    updateTitle()
                }

                updateStringButtons()
            })
        }

        // Runs once directly so the buttons are set up even before the tuner type observer
        // delivers a value.
        updateStringButtons()

        // Set after the tuner type observer is registered. This is sufficient because LiveData
        // dispatches only once the view lifecycle is started, so updateTitle's assertion sees a
        // value.
        titleViewModel = ViewModelProvider(requireActivity()).get(ActionBarViewModel::class.java)

        ViewModelProvider(requireActivity()).get(TutorialViewModel::class.java).let { viewModel ->
            tutorialModel = viewModel

            viewModel.screens.observe(viewLifecycleOwner, Observer<TutorialViewModel.TutorialScreen> { screen ->
                if (tunerModel!!.isActive(tunerType)) showHelp(screen)
            })
        }
    }

    /**
     * Hook for subclasses; by default it forwards straight to the strobe view, doing nothing if
     * the view is absent.
     */
    open fun updateStrobePattern(frequency: Double, count: Int, timeOffsets: DoubleArray) {
        strobePatternView?.updateStrobe(frequency, count, timeOffsets)
    }

    /**
     * Undoes a PLAYING mode set by a string button; does nothing when the input thread is not
     * running.
     */
    open fun resetTunerToAuto() {
        if (AudioInputThread.isRunning()) {
            AudioInputThread.requireInstance().setMode(PitchDetector.Mode.AUTO, 0.0)
        }
    }

    private fun setupHelpButton(view: View, buttonId: Int, nextScreen: TutorialViewModel.TutorialScreen) {
        // A coach-mark layout without this button is left as is.
        val button = view.findViewById<Button>(buttonId) ?: return

        if (nextScreen == TutorialViewModel.TutorialScreen.HIDE) {
            button.setText(R.string.tutorial_finish)
        }

        button.setOnClickListener {
            // Advancing the tutorial model makes its observer call showHelp with nextScreen, which
            // chains the coach marks.
            tutorialModel!!.advance(nextScreen)
        }
    }


    /**
     * Uses requireView, so it must run only while the view exists; its callers are onViewCreated
     * and an observer bound to viewLifecycleOwner. The row is shown only for transposed
     * instruments.
     */
    private fun updateStringButtons() {
        val layout = requireView().findViewById<LinearLayout>(R.id.stringButtons) ?: return

        val instrument = InstrumentTuning.getSharedInstance()

        layout.visibility = if (instrument.isTransposed) View.VISIBLE else View.GONE

        val names = instrument.stringLabels
        val freqs = instrument.frequencies

        // i counts only ToggleButtons, so other children are skipped without using up a label. For
        // example, 6 labels and 8 toggles show the first 6 and hide the last 2.
        var i = 0
        for (j in 0 until layout.childCount) {
            val button = layout.getChildAt(j) as? ToggleButton ?: continue

            if (i < names.size) {
                button.text = names[i]
                button.textOn = names[i]
                button.textOff = names[i]
                button.visibility = View.VISIBLE
                // This clear happens before the new listener is set, so a button that was checked
                // notifies its old listener, which can return detection to AUTO.
                button.isChecked = false

                val frequency = freqs[i]
                val index = i

                // Each listener captures its own frequency and index. Re-running
                // updateStringButtons replaces the listeners with new ones.
                button.setOnCheckedChangeListener { _, state ->
                    if (state) {
                        // j counts ToggleButtons the same way i did, so index matches this
                        // button's position. Unchecking the others fires their listeners with
                        // false, but this button is already checked, so their search finds it and
                        // AUTO is not restored.
                        var j = 0
                        for (k in 0 until layout.childCount) {
                            (layout.getChildAt(k) as? ToggleButton)?.let { other ->
                                if (j++ != index) {
                                    other.isChecked = false
                                }
                            }
                        }

                        if (AudioInputThread.isRunning()) {
                            AudioInputThread.requireInstance().setMode(PitchDetector.Mode.PLAYING, frequency)
                            ReferenceTone.INSTANCE.setFrequency(frequency)
                            AudioOutput.INSTANCE.start(ReferenceTone.INSTANCE)
                        }
                    } else {
                        // AUTO mode is restored and the tone stopped only when no string button
                        // remains checked.
                        var found = false
                        for (k in 0 until layout.childCount) {
                            (layout.getChildAt(k) as? ToggleButton)?.let { other ->
                                if (found || other.isChecked) {
                                    found = true
                                }
                            }
                        }

                        if (!found) {
                            if (AudioInputThread.isRunning()) {
                                AudioInputThread.requireInstance().setMode(PitchDetector.Mode.AUTO, 0.0)
                                AudioOutput.INSTANCE.reset()
                            }
                        }
                    }
                }
            } else {
                button.visibility = View.GONE
            }

            i++
        }
    }

    /**
     * The previous coach mark is dismissed first. If the anchor is missing from this view, no new
     * coach mark is shown.
     */
    private fun showCoachMark(anchorId: Int, layoutId: Int, titleId: Int, resourceId: Int, nextScreen: TutorialViewModel.TutorialScreen) {
        coachMark?.let {
            if (it.isShowing()) {
                it.dismiss()
            }
        }

        // Inflated without a parent, so the coach mark supplies the container.
        val content = LayoutInflater.from(requireContext()).inflate(layoutId, null)

        setupHelpButton(content, R.id.helpNextOrFinish, nextScreen)

        val learnMore = content.findViewById<Button?>(R.id.helpLearnMore)

        learnMore?.let {
            // A zero title or resource id hides the Learn More button.
            if (titleId != 0 && resourceId != 0) {
                it.setOnClickListener {
                    HelpDialogFragment.Companion().show(requireActivity().supportFragmentManager, titleId, resourceId)
                }
            } else {
                it.visibility = View.GONE
            }
        }

        requireView().findViewById<View>(anchorId)?.let { anchor ->
            coachMark = CoachMarkBuilder(
                    requireContext(),
                    requireActivity().findViewById(R.id.mainActivityLayout),
                    content
            )
                    .target(anchor)
                    .gravity(0)
                    .color(0xf0181818.toInt())
                    .delay(0)
                    .build()

            coachMark?.show(true)

            // Refreshes once after the next layout pass, so the coach mark can position itself
            // against the anchor's laid-out bounds; this is skipped if the activity is finishing
            // or gone.
            requireActivity().window.decorView.rootView.post {
                activity?.let {
                    if (!it.isFinishing()) {
                        coachMark?.refresh()
                    }
                }
            }
        }
    }

    private fun showHelp(screen: TutorialViewModel.TutorialScreen) {
        Log.d(tag, "showHelp: $screen")

        // FIRST starts one chain per tuner type. Metronome runs TAP, STARTSTOP, CHROMATIC, then
        // HIDE. Auto strobe runs STROBE, then BY_EAR, then HIDE. Manual runs MANUAL_STROBE, then
        // HIDE.
        when (screen) {
            TutorialViewModel.TutorialScreen.HIDE -> coachMark?.let {
                if (it.isShowing()) {
                    it.dismiss()
                }
            }

            TutorialViewModel.TutorialScreen.FIRST -> when (tunerType) {
                TunerType.METRONOME -> showCoachMark(
                        R.id.tempoLayout,
                        R.layout.coachmark_metronome,
                        R.string.label_metronome,
                        R.raw.metronome,
                        TutorialViewModel.TutorialScreen.METRONOME_TAP
                )

                TunerType.STROBE -> showCoachMark(
                        R.id.indicatorView,
                        R.layout.coachmark_chromatic,
                        R.string.label_chromatic,
                        R.raw.help_chromatic,
                        TutorialViewModel.TutorialScreen.STROBE
                )

                TunerType.STROBE_MANUAL -> showCoachMark(
                        R.id.manualButtons,
                        R.layout.coachmark_manual_buttons,
                        R.string.label_manual,
                        R.raw.help_manual,
                        TutorialViewModel.TutorialScreen.MANUAL_STROBE
                )
            }

            TutorialViewModel.TutorialScreen.STROBE ->
                showCoachMark(
                        R.id.strobeLayout,
                        R.layout.coachmark_strobe,
                        R.string.label_strobe,
                        R.raw.help_strobe,
                        if (InstrumentTuning.getSharedInstance().isTransposed) {
                            TutorialViewModel.TutorialScreen.BY_EAR
                        } else {
                            TutorialViewModel.TutorialScreen.HIDE
                        })

            TutorialViewModel.TutorialScreen.BY_EAR ->
                showCoachMark(
                        R.id.stringButtons,
                        R.layout.coachmark_by_ear,
                        R.string.label_play_tone,
                        R.raw.help_play_tone,
                        TutorialViewModel.TutorialScreen.HIDE)

            TutorialViewModel.TutorialScreen.MANUAL_STROBE ->
                showCoachMark(
                        R.id.strobeLayout,
                        R.layout.coachmark_manual_strobe,
                        R.string.label_strobe,
                        R.raw.help_strobe,
                        TutorialViewModel.TutorialScreen.HIDE)

            TutorialViewModel.TutorialScreen.METRONOME_TAP ->
                showCoachMark(
                        R.id.buttonTap,
                        R.layout.coachmark_metronome_tap,
                        R.string.label_metronome_tap,
                        R.raw.metronome_tap,
                        TutorialViewModel.TutorialScreen.METRONOME_STARTSTOP)

            TutorialViewModel.TutorialScreen.METRONOME_STARTSTOP ->
                showCoachMark(
                        R.id.startStop,
                        R.layout.coachmark_metronome_startstop,
                        R.string.label_metronome_start_stop,
                        R.raw.metronome_start_stop,
                        TutorialViewModel.TutorialScreen.METRONOME_CHROMATIC)

            TutorialViewModel.TutorialScreen.METRONOME_CHROMATIC ->
                showCoachMark(
                        R.id.indicatorView,
                        R.layout.coachmark_metronome_chromatic,
                        R.string.label_chromatic,
                        R.raw.help_chromatic,
                        TutorialViewModel.TutorialScreen.HIDE)
        }
    }

    /**
     * Does nothing when the layout has no strobe visibility view.
     */
    private fun setStrobeVisibility(isHidden: Boolean) {
        strobeVisibilityView?.let {
            it.visibility = if (isHidden) View.GONE else View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The circular layout requires both pro status and the circular setting. A host that is
        // not a BillingAdActivity counts as not pro, so it gets rectangular layouts.
        val circular = (activity as? BillingAdActivity)?.isProUser == true && Settings.getDisplayShape(
                requireContext()
        ) == DisplayShape.CIRCULAR

        val layout = when (tunerType) {
            TunerType.METRONOME -> R.layout.tab_main_metronome

            TunerType.STROBE -> if (circular) R.layout.tab_main_auto_circular else R.layout.tab_main_auto_rectangular

            TunerType.STROBE_MANUAL -> if (circular) R.layout.tab_main_manual_circular else R.layout.tab_main_manual_rectangular
        }

        // The fragment manager adds the view to the container itself.
        return inflater.inflate(layout, container, false)
    }

    /**
     * The manual tuner titles itself with the reference pitch alone. The other types use the
     * instrument label and the tuning name, trimmed at its first " (". For example, "Drop D (low)"
     * becomes "Drop D".
     */
    private fun updateTitle() {
        var prefix: String
        var suffix : String

        if (tunerType == TunerType.STROBE_MANUAL) {
            prefix = resources.getString(R.string.app_title_manual)
            suffix = String.format(
                    resources.getString(R.string.app_subtitle_manual),
                    InstrumentTuning.getSharedInstance().getReferencePitch()
            )
        } else {
            val instrument = InstrumentTuning.getSharedInstance()

            prefix = instrument.instrumentLabel

            var tuningName = instrument.tuningName

            val i = tuningName.indexOf(" (")

            if (i >= 0) {
                tuningName = tuningName.substring(0, i)
            }

            suffix = String.format(
                    resources.getString(R.string.app_subtitle),
                    tuningName,
                    instrument.getReferencePitch()
            )
        }

        val centsOffset = Settings.getCentsOffset(activity)

        // Only show the cents offset when it is meaningfully different from zero.
        if (centsOffset < -0.05 || centsOffset > 0.05) {
            // toLong truncates toward zero. For example, 12.7 appends " (+12c)", -3.9 appends "
            // (-3c)", and 0.07 appends " (+0c)".
            suffix += String.format(" (%1$+dc)", centsOffset.toLong())
        }

        // titleViewModel is assigned in onViewCreated; this runs only from the tuner type observer
        // registered there.
        titleViewModel!!.update(prefix, suffix)
    }
}
