package helpers;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.R;

public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Tells the user that purchases can't be made now (the store has not answered or offers no
     * product).
     */
    public static void showBillingUnavailable(Activity activity) {
        // The OK button has no listener; it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.billing_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
