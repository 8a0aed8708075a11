/*
 * Invites the user to help translate the app, and on acceptance opens a prefilled email that
 * includes the device locale. A Later button closes the dialog. A Never button, present only when
 * showNever is set, records through Settings that the invitation should not appear again. The flag
 * travels through the fragment arguments and is written back in onSaveInstanceState, so a
 * recreated dialog keeps the same buttons.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.helpers.AboutUtils;
import app.helpers.EmailHelper;
import app.helpers.Settings;

import com.dordatia.R;

import kotlin.jvm.internal.Intrinsics;

public final class TranslateDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();
    /**
     * Whether the Never button is added. It is read from the arguments or from saved state.
     */
    public boolean showNever;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");

        super.onSaveInstanceState(bundle);
        Companion.saveArgs(Companion, bundle, showNever);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Saved state is preferred over the original arguments. Both use the "showNever" key,
        // which defaults to false.
        Bundle args = savedInstanceState != null ? savedInstanceState : arguments;
        assert args != null;
        showNever = args.getBoolean("showNever", false);
        View customView = getLayoutInflater().inflate(R.layout.dialog_translate, null);
        // The second text line gets LinkMovementMethod so links in it respond to taps; without it
        // they would display but not react.
        TextView dialogText = customView.findViewById(R.id.textViewLine2);
        MovementMethod movementMethod = LinkMovementMethod.getInstance();
        if (movementMethod != null) {
            dialogText.setMovementMethod(movementMethod);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder
            .setTitle(R.string.dialog_translate_title)
            .setView(customView)
            .setNegativeButton(R.string.dialog_later, null)
            .setPositiveButton(R.string.dialog_translate, (dialog, which) -> {
                FragmentActivity activity = requireActivity();
                Context context = requireContext();
                // The locale from AboutUtils.getLocale is appended to a fixed body, and the
                // subject is fixed too. The last argument to sendEmail is null.
                EmailHelper.sendEmail(activity, "info@pitchco.example", "Help translating", "Hello,\n\nI'd like to help translating the tuner to my native language.\n\n" + "My language: " + AboutUtils.getLocale(context) + "\n\nRegards,\n", null);
            });
        setCancelable(true);
        if (showNever) {
            // Added only when showNever is true. Choosing it stores the never-show setting for the
            // translate prompt.
            builder.setNeutralButton(R.string.dialog_never, (dialog, which) -> Settings.setNeverShowTranslate(getActivity()));
        }
        return builder.create();
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Used by onSaveInstanceState. It writes the same "showNever" key that putArguments uses
         * for the initial arguments.
         */
        public static final void saveArgs(Companion companion, Bundle bundle, boolean showNever) {
            companion.putArguments(bundle, showNever);
        }

        public final void putArguments(Bundle bundle, boolean showNever) {
            bundle.putBoolean("showNever", showNever);
        }

        public void show(FragmentManager manager, boolean showNever) {
            Intrinsics.checkNotNullParameter(manager, "manager");
            TranslateDialogFragment dialog = new TranslateDialogFragment();
            Bundle args = new Bundle();
            putArguments(args, showNever);
            dialog.setArguments(args);
            AboutUtils.dismissAndShowDialog(manager, dialog, "TranslateDialogFragment");
        }
    }
}
