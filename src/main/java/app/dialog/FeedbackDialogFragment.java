/*
 * Builds a feedback dialog that records audio samples with a toggle, shows how many recordings are
 * stored, and on Send opens an email with them attached plus instrument, tuning and
 * reference-frequency details and the typed text. Recording starts and stops through the shared
 * AudioInputThread instance. The toggle-off, Send, Cancel and dismissal paths all call
 * saveRecording, so a capture in progress is written before files are counted, attached or
 * deleted. WavFileStore holds the recordings under one file-name prefix, used for counting,
 * listing and deleting alike.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.helpers.AboutUtils;
import app.helpers.EmailHelper;
import app.helpers.Settings;
import app.helpers.WavFileStore;
import app.tuning.AudioInputThread;
import app.tuning.InstrumentTuning;

import com.dordatia.R;

import java.util.ArrayList;

public final class FeedbackDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        View customView = getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        ToggleButton toggleRecording = customView.findViewById(R.id.toggleRecording);
        TextView textPlayback = customView.findViewById(R.id.numberOfSamples);
        // Checking the toggle starts capture and hands the button to startCapture. Unchecking
        // saves the capture and refreshes the sample count, so the label matches the files now
        // stored.
        toggleRecording.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                AudioInputThread.Companion.getInstance().startCapture(toggleRecording);
            }
            else {
                AudioInputThread.Companion.getInstance().saveRecording();
                FragmentActivity activity = requireActivity();
                int numAudioFiles = WavFileStore.countAudioFiles(activity, "dordatia-recording-");
                textPlayback.setText(String.format(getResources().getString(R.string.dialog_feedback_samples), numAudioFiles));
            }
        });

        // The count is also set once at creation, so recordings kept from an earlier session show
        // before any toggling.
        FragmentActivity activity = requireActivity();
        int numAudioFiles = WavFileStore.countAudioFiles(activity, "dordatia-recording-");
        textPlayback.setText(String.format(getResources().getString(R.string.dialog_feedback_samples), numAudioFiles));

        builder
            .setTitle(R.string.feedback)
            .setView(customView)
            .setCancelable(true)
            .setPositiveButton(R.string.send, (dialog, which) -> {
                // Saving first makes a capture still running when Send is pressed part of the
                // attachment list built on the next line.
                AudioInputThread.Companion.getInstance().saveRecording();
                ArrayList<Uri> attachments = WavFileStore.getAudioFileUris(requireActivity(), "dordatia-recording-");
                String subject = getResources().getString(R.string.feedback_subject);
                // The body gives the app id, current instrument label, tuning name and A4
                // reference frequency, then a localized prompt, then the text from the feedback
                // input field, with blank lines between the blocks.
                String text = "App id: com.dordatia" + "\nInstrument: " + InstrumentTuning.Companion.getSharedInstance().getInstrumentLabel() + "\nTuning: " + InstrumentTuning.Companion.getSharedInstance().getTuningName() + "\nA4 frequency: " + Settings.getReferenceFrequency(getContext()) + "\n\n"
                        + getResources().getString(R.string.feedback_additional_info)
                        + "\n\n" + ((EditText) customView.findViewById(R.id.feedbackInput)).getText() + "\n";
                EmailHelper.sendEmailWithAttachments(requireActivity(), "info@pitchco.example", subject, text, attachments);
            })
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                // Saving before deletion keeps an active capture from writing a file after the
                // delete has run.
                AudioInputThread.Companion.getInstance().saveRecording();
                // Cancel -> delete all feedback files
                WavFileStore.deleteAudioFiles(requireActivity(), "dordatia-recording-");
            });
        setCancelable(true);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Guarded by isRunning, so dismissal only saves when a capture thread exists. This also
        // covers leaving by back press or an outside touch, where neither button callback runs.
        if (AudioInputThread.Companion.isRunning())
            AudioInputThread.Companion.getInstance().saveRecording();
        super.onDismiss(dialog);
    }

    public static final class Companion {
        public Companion() {}

        /** @noinspection SameParameterValue*/
        public void show(FragmentManager manager) {
            // Takes no arguments, since the dialog keeps no state of its own. It is shown through
            // AboutUtils.dismissAndShowDialog under a fixed tag.
            FeedbackDialogFragment dialog = new FeedbackDialogFragment();
            AboutUtils.dismissAndShowDialog(manager, dialog, "FeedbackDialogFragment");
        }
    }
}
