/*
 * Asks the user to confirm resetting settings to their defaults. The reset button calls
 * resetToDefaults on the hosting activity only when that activity is a SettingsActivity. Over any
 * other activity the button just closes the dialog, and the keep button closes it without changes.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.helpers.AboutUtils;

import com.dordatia.R;
import com.dordatia.SettingsActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ResetSettingsDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder
            .setTitle(R.string.settings_default)
            .setMessage(R.string.settings_default_explanation)
            .setCancelable(true)
            .setPositiveButton(R.string.settings_reset, (dialog, which) -> {
                FragmentActivity activity = requireActivity();
                // The instanceof check keeps the cast from failing when the host is some other
                // activity; in that case nothing is reset.
                if (activity instanceof SettingsActivity) {
                    ((SettingsActivity) activity).resetToDefaults();
                }
                // dismiss removes the fragment only after the reset has run, so the reset happens
                // first.
                dismiss();
            })
            .setNegativeButton(R.string.settings_keep, null);

        return builder.create();
    }

    public static final class Companion {
        public Companion() {
        }

        /** @noinspection SameParameterValue*/
        public void show(FragmentManager manager) {
            // Built with no arguments, since the dialog carries no state to save or restore.
            Intrinsics.checkNotNullParameter(manager, "manager");
            ResetSettingsDialogFragment dialog = new ResetSettingsDialogFragment();
            AboutUtils.dismissAndShowDialog(manager, dialog, "ResetSettingsDialogFragment");
        }
    }
}
