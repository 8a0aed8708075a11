/*
 * Asks the user to rate the app, with a rating bar and logo set up by RatingHelper, a Rate button
 * that opens the store listing, and a Later button. An optional Never button is controlled by the
 * showNever flag. show puts the flag in the arguments, onCreateDialog reads it, and
 * onSaveInstanceState stores it again so it survives recreation.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.helpers.AboutUtils;
import app.helpers.RatingHelper;
import app.helpers.Settings;

import com.dordatia.R;

import kotlin.jvm.internal.Intrinsics;

public final class RatingDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();
    /**
     * When true, the Never button is added. Choosing it records the never-show choice through
     * Settings.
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
        // Saved state is preferred over the original arguments. Both carry "showNever", which
        // defaults to false when absent.
        Bundle args = savedInstanceState != null ? savedInstanceState : arguments;
        assert args != null;
        showNever = args.getBoolean("showNever", false);
        View customView = getLayoutInflater().inflate(R.layout.dialog_rate, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder
            .setView(customView)
            .setNegativeButton(R.string.dialog_later, null)
            .setPositiveButton(R.string.dialog_rate, (dialog, which) -> {
                FragmentActivity activity = requireActivity();
                // The activity is fetched when the button is clicked, so the listing opens from
                // whichever activity hosts the fragment then.
                RatingHelper.openStoreListing(activity);
            });
        setCancelable(true);
        FragmentActivity activity = requireActivity();

        // Only the rating bar and logo come from this layout, so the second and fourth arguments
        // are passed as null.
        RatingHelper.setupRatingViews(activity, (RatingBar) customView.findViewById(R.id.ratingBar), null, (ImageView) customView.findViewById(R.id.ratingAppLogo), null);
        if (showNever) {
            // The neutral button exists only when showNever is true. Its click stores the setting
            // and then closes the dialog.
            builder.setNeutralButton(R.string.dialog_never, (dialog, which) -> Settings.setNeverShowRating(getActivity()));
        }

        return builder.create();
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Used by onSaveInstanceState. It shares the key with putArguments, so saved state and
         * initial arguments are read the same way.
         */
        public static final void saveArgs(Companion companion, Bundle bundle, boolean showNever) {
            companion.putArguments(bundle, showNever);
        }

        public final void putArguments(Bundle bundle, boolean showNever) {
            bundle.putBoolean("showNever", showNever);
        }

        public void show(FragmentManager manager, boolean showNever) {
            Intrinsics.checkNotNullParameter(manager, "manager");
            RatingDialogFragment dialog = new RatingDialogFragment();
            Bundle args = new Bundle();
            putArguments(args, showNever);
            dialog.setArguments(args);
            AboutUtils.dismissAndShowDialog(manager, dialog, "RatingDialogFragment");
        }
    }
}
