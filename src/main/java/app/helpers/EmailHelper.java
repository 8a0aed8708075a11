package app.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dordatia.R;

import java.util.ArrayList;

/**
 * Opens the user's e-mail app, through a chooser, with the address, subject and text filled in.
 */
public final class EmailHelper {

    private EmailHelper() {
    }

    /**
     * Attachments are content URIs (from the FileProvider) that the receiving app is allowed to
     * read; null or an empty list sends no attachment.
     */
    public static void sendEmail(Activity activity, String to, String subject, String text,
            ArrayList<Uri> attachments) {
        Intent intent;
        if (attachments == null || attachments.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND);
        } else if (attachments.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        activity.startActivity(Intent.createChooser(intent,
                activity.getString(R.string.email_chooser_title)));
    }

    public static void sendEmailWithAttachments(Activity activity, String to, String subject,
            String text, ArrayList<Uri> uris) {
        sendEmail(activity, to, subject, text, uris);
    }
}
