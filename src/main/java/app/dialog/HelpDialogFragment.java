/*
 * Shows a help dialog whose title and body come from a string resource id and a raw HTML resource
 * id. show packs both ids into the fragment arguments under "titleId" and "helpFileId", and
 * onCreateDialog reads them back. onSaveInstanceState writes the current ids again, so a recreated
 * dialog shows the same page. Missing values fall back to the chromatic title and help file.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.helpers.AboutUtils;
import app.helpers.HtmlTextLoader;

import com.dordatia.R;

import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

public final class HelpDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();
    /**
     * String resource id for the title. It is set in onCreateDialog and written back in
     * onSaveInstanceState.
     */
    public int titleRes;
    /**
     * Raw resource id of the HTML help text, kept alongside the title for the same save and
     * restore cycle.
     */
    public int helpFileRes;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");

        super.onSaveInstanceState(bundle);
        Companion.saveArgs(Companion, bundle, titleRes, helpFileRes);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // After recreation the saved bundle holds the same keys as the arguments, so it is
        // preferred. With neither bundle, both ids take the chromatic defaults.
        Bundle args = savedInstanceState != null ? savedInstanceState : arguments;
        titleRes = args != null ? args.getInt("titleId", R.string.label_chromatic) : R.string.label_chromatic;
        helpFileRes = args != null ? args.getInt("helpFileId", R.raw.help_chromatic) : R.raw.help_chromatic;

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        View customView = getLayoutInflater().inflate(R.layout.dialog_help, null);

        // A failure opening or converting the resource is only logged. The help view keeps its
        // inflated content, and the dialog still shows with its title and OK button.
        try {
            InputStream instream = requireContext().getResources().openRawResource(helpFileRes);
            TextView helpText = customView.findViewById(R.id.helpTextView);
            HtmlTextLoader htmlTextLoader = HtmlTextLoader.INSTANCE;
            helpText.setText(htmlTextLoader.loadHtml(requireContext(), instream, null, null));
        } catch (Exception e) {
            Log.e("HelpDialogFragment", "fromHtml caught exception: " + e.getMessage());
        }

        builder.setTitle(titleRes)
            .setView(customView)
            .setPositiveButton(android.R.string.ok, null);
        setCancelable(true);
        return builder.create();
    }

    public static final class Companion {
        public Companion() {}

        /**
         * Static entry used by onSaveInstanceState. It delegates to putArguments, so saving and
         * showing write the same keys.
         */
        public static final void saveArgs(Companion companion, Bundle bundle, int titleRes, int helpFileRes) {
            companion.putArguments(bundle, titleRes, helpFileRes);
        }

        public final void putArguments(Bundle bundle, int titleRes, int helpFileRes) {
            bundle.putInt("titleId", titleRes);
            bundle.putInt("helpFileId", helpFileRes);
        }

        /** @noinspection SameParameterValue*/
        public void show(FragmentManager manager, int titleRes, int helpFileRes) {
            Intrinsics.checkNotNullParameter(manager, "manager");
            HelpDialogFragment dialog = new HelpDialogFragment();
            Bundle args = new Bundle();
            putArguments(args, titleRes, helpFileRes);
            dialog.setArguments(args);
            AboutUtils.dismissAndShowDialog(manager, dialog, "HelpDialogFragment");
        }
    }
}
