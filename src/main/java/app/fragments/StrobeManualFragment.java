/*
 * Manual strobe tuner: the user picks a target note with twelve note buttons and halftone and
 * octave shift buttons. The choice is held as one semitone offset, which the click handlers keep
 * within -57 to 50. Each change of offset stops any audio output, puts a running AudioInputThread
 * into MANUAL mode at the offset's frequency, and refreshes the tone label. The strobe is drawn
 * against that same frequency. Pressing the note that is already selected toggles a reference tone
 * on or off. The button and label helpers look views up through requireView(), so they only work
 * once the view exists, as in onViewCreated.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dordatia.R;

import app.helpers.Settings;
import app.tuning.AudioInputThread;
import app.tuning.AudioOutput;
import app.tuning.InstrumentTuning;
import app.tuning.PitchDetector;
import app.tuning.ReferenceTone;

public final class StrobeManualFragment extends TunerFragment {

    /**
     * The semitone offset passed to toFrequency and getLabel; it starts at 0.
     */
    public int offset;

    /**
     * Cleared on the first note change, so the hint toast shows at most once per fragment
     * instance.
     */
    public boolean hintPending = true;

    public StrobeManualFragment() {
        super(Settings.TunerType.STROBE_MANUAL);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b) {
        super.onViewCreated(v, b);
        setupOffsetButton(R.id.buttonHalftoneDecrease, -1);
        setupOffsetButton(R.id.buttonHalftoneIncrease, 1);
        setupOffsetButton(R.id.buttonOctaveDecrease, -12);
        setupOffsetButton(R.id.buttonOctaveIncrease, 12);
        final var ids = new int[]{
                R.id.buttonC,
                R.id.buttonCSharp,
                R.id.buttonD,
                R.id.buttonDSharp,
                R.id.buttonE,
                R.id.buttonF,
                R.id.buttonFSharp,
                R.id.buttonG,
                R.id.buttonGSharp,
                R.id.buttonA,
                R.id.buttonASharp,
                R.id.buttonB,
        };
        for (var i = 0; i < ids.length; ++i) {
            // The label is asked for note i + 3 (C asks for 3), while the click handler gets the
            // plain index i (C is 0).
            var note = i + 3;
            var name = InstrumentTuning.Companion.getSharedInstance().getNoteLabel(note, false);
            setupNoteButton(ids[i], i, name);
        }
        updateToneLabel();
    }

    @Override
    public void updateStrobePattern(
            double frequency,
            int count,
            @NonNull double[] timeOffsets
    ) {
        if (strobePatternView != null) {
            // The strobe is driven by the chosen note's frequency, not the frequency argument, so
            // the pattern only stands still when the input matches that note.
            final var f = InstrumentTuning.Companion.getSharedInstance().toFrequency(this.offset);
            strobePatternView.updateStrobe(f, count, timeOffsets);
        }
    }

    @Override
    public void resetTunerToAuto() {
        // Puts a running input thread into MANUAL mode at the selected note's frequency; nothing
        // happens when no thread is running.
        if (AudioInputThread.Companion.isRunning()) {
            final var t = AudioInputThread.Companion.requireInstance();
            final var f = InstrumentTuning.Companion.getSharedInstance().toFrequency(offset);
            t.setMode(PitchDetector.Mode.MANUAL, f);
        }
    }

    public final void setupNoteButton(int buttonId, int note, CharSequence name) {
        final var button = (Button) requireView().findViewById(buttonId);
        // If the view is missing, that button stays unwired and the other buttons are set up as
        // usual.
        if (button == null) {
            return;
        }
        button.setText(name);
        button.setOnClickListener(v -> onNoteClick(note, v));
    }

    private void onNoteClick(int note, @NonNull View ignored) {
        final var previousOffset = offset;
        final var newOffset = getOffsetAroundOffset(previousOffset, note);
        // A note that would land outside -57 to 50 is ignored: no offset change and no sound.
        if (newOffset < -57) {
            return;
        }
        if (newOffset > 50) {
            return;
        }
        // A different note changes the target; clicking the same note again goes to the else
        // branch, which toggles the reference tone.
        if (previousOffset != newOffset) {
            if (hintPending) {
                hintPending = false;
                final var t = Toast.makeText(
                        requireContext(),
                        R.string.tune_by_ear_hint,
                        Toast.LENGTH_SHORT
                );
                t.show();
            }
            // Stops any tone still sounding for the old offset before the target moves.
            AudioOutput.INSTANCE.reset();
            this.offset = newOffset;
            if (AudioInputThread.Companion.isRunning()) {
                final var t = AudioInputThread.Companion.requireInstance();
                final var f = InstrumentTuning.Companion.getSharedInstance().toFrequency(offset);
                t.setMode(PitchDetector.Mode.MANUAL, f);
            }
            updateToneLabel();
        } else {
            if (AudioOutput.INSTANCE.isPlaying()) {
                AudioOutput.INSTANCE.reset();
            } else {
                // Plays the reference tone at the selected note's frequency until the same note is
                // clicked again or the offset changes.
                final var tone = ReferenceTone.INSTANCE;
                tone.setFrequency(InstrumentTuning.Companion.getSharedInstance().toFrequency(offset));
                AudioOutput.INSTANCE.start(tone);
            }
        }
    }

    // Picks the given note within the octave of the current offset.
    private static int getOffsetAroundOffset(int offset, int desiredOffset) {
        // Because offset is at least -57, offset + 57 is never negative, so the division rounds
        // down to whole octaves. Example: offset 0 gives 57 / 12 = 4 octaves, and note index 9 (A)
        // maps to 9 + 48 - 57 = 0. Offset 5 gives 62 / 12 = 5 octaves, and index 0 maps to 0 + 60
        // - 57 = 3.
        final var octaves = (offset + 57) / 12;
        return (desiredOffset + octaves * 12) - 57;
    }

    public final void setupOffsetButton(int buttonId, int delta) {
        final var button = (Button) requireView().findViewById(buttonId);
        if (button == null) {
            return;
        }
        button.setOnClickListener(v -> onShiftClick(delta, v));
    }

    private void onShiftClick(int delta, @NonNull View v) {
        final var newOffset = offset + delta;
        // A shift that would leave the range is dropped: from offset 45, an octave up gives 57, so
        // the offset stays 45. Output is still reset and the input mode still re-sent.
        if (-57 <= newOffset && newOffset <= 50) {
            offset += delta;
        }
        AudioOutput.INSTANCE.reset();
        if (AudioInputThread.Companion.isRunning()) {
            final var t = AudioInputThread.Companion.requireInstance();
            final var f = InstrumentTuning.Companion.getSharedInstance().toFrequency(offset);
            t.setMode(PitchDetector.Mode.MANUAL, f);
        }
        updateToneLabel();
    }

    public final void updateToneLabel() {
        var v = (TextView) requireView().findViewById(R.id.textViewStrobeTone);
        if (v == null) {
            return;
        }
        // The label comes from the same offset that sets the detector frequency, so label and
        // strobe target stay in step.
        v.setText(InstrumentTuning.Companion.getSharedInstance().getLabel(offset));
    }
}
