/*
 * Explains why microphone access is needed, then either requests RECORD_AUDIO for the hosting
 * activity or closes it. The positive button calls ActivityCompat.requestPermissions with request
 * code 1, which the activity's result callback receives. The negative button and cancelling by
 * back press or outside touch both finish the activity.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.helpers.AboutUtils;

import com.dordatia.R;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionsDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = getLayoutInflater().inflate(R.layout.dialog_permission, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder
            .setTitle(R.string.permission_title)
            .setView(customView)
            .setPositiveButton(
                R.string.dialog_understand,
                (dialog, which) ->
                        ActivityCompat.requestPermissions(requireActivity(),
                                new String[]{android.Manifest.permission.RECORD_AUDIO},
                                1))
            .setNegativeButton(
                R.string.dialog_close_app,
                (dialog, which) -> requireActivity().finish());  // Close the app if no permission is granted
        // Cancelling is allowed, but onCancel below turns it into finishing the activity, the same
        // as the negative button.
        setCancelable(true);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        requireActivity().finish();  // Close the app if no permission is granted
    }


    public static final class Companion {
        public Companion() {}

        public void show(FragmentManager manager) {
            Intrinsics.checkNotNullParameter(manager, "manager");
            PermissionsDialogFragment dialog = new PermissionsDialogFragment();
            AboutUtils.dismissAndShowDialog(manager, dialog, "PermissionsDialogFragment");
        }
    }
}
