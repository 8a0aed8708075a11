/*
 * Shows a welcome dialog with news text and a contact line in which the contact email address
 * becomes a tappable link. The title comes from getWelcomeTitle, which fills a version-specific
 * string with the app version minus its last dot-separated part. When that formatting produces
 * nothing new, it falls back to a generic title. Tapping the address starts an email with a fixed
 * subject through EmailHelper.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.helpers.AboutUtils;
import app.helpers.EmailHelper;

import com.dordatia.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WelcomeDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View customView = getLayoutInflater().inflate(R.layout.dialog_welcome, null);

        TextView newFeaturesTextView = customView.findViewById(R.id.welcomeNewFeaturesTextView);
        AboutUtils aboutUtils = AboutUtils.instance;
        Context context = requireContext();
        // The news text is loaded by AboutUtils from the "new_features" entry. LinkMovementMethod
        // makes any links inside it respond to taps.
        newFeaturesTextView.setText(aboutUtils.getNewsHtml(context, "new_features"));
        newFeaturesTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView contactTextView = customView.findViewById(R.id.welcomeContactTextView);
        // The contact text is read from the layout as plain text and wrapped in a SpannableString.
        // This lets a click span cover just the address.
        String s = contactTextView.getText().toString();
        SpannableString ss = new SpannableString(s);
        // Case-sensitive search from index 0. It returns -1 when the layout text lacks the
        // address, and the text is then left as inflated with no link.
        int addressStart = StringsKt.indexOf(s, "info@pitchco.example", 0 , false);
        if (addressStart >= 0) {
            ClickableSpan emailSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intrinsics.checkNotNullParameter(textView, "textView");
                    // checkNotNull throws if the fragment is no longer attached when the span is
                    // tapped.
                    FragmentActivity activity = WelcomeDialogFragment.this.getActivity();
                    Intrinsics.checkNotNull(activity);
                    EmailHelper.sendEmail(activity, "info@pitchco.example", "Feature request", "", null);
                }
            };
            // 20 is the length of the contact address
            ss.setSpan(emailSpan, addressStart, addressStart + 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contactTextView.setText(ss);
            contactTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight removes the tint that LinkMovementMethod paints over a
            // tapped span.
            contactTextView.setHighlightColor(Color.TRANSPARENT);
        }

        // Setup a lightweight AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder
                .setTitle(Companion.getWelcomeTitle(context))
                .setView(customView)
                .setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    public static final class Companion {
        public Companion() {}

        public final void show(FragmentManager manager) {
            Intrinsics.checkNotNullParameter(manager, "manager");
            WelcomeDialogFragment dialog = new WelcomeDialogFragment();
            AboutUtils.dismissAndShowDialog(manager, dialog, "WelcomeDialogFragment");
        }

        /**
         * For a version name "2.5.1", "2.5" is passed to String.format. A name with no dot is used
         * whole.
         */
        public final String getWelcomeTitle(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            String title = context.getResources().getString(R.string.dialog_welcome_title_version);
            String versionName = AboutUtils.instance.getVersionName(context);
            String version = StringsKt.substringBeforeLast(versionName, '.', versionName);
            String formatted = String.format(title, version);
            Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
            // A title resource without a placeholder formats to itself, which matches the equality
            // check, so the generic title is used instead; an empty result falls back the same
            // way.
            if (formatted.length() == 0 || Intrinsics.areEqual(formatted, title)) {
                formatted = context.getResources().getString(R.string.dialog_welcome_title);
                Intrinsics.checkNotNullExpressionValue(formatted, "getString(...)");
            }
            return formatted;
        }
    }
}
