package app.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Space;

/**
 * Opens the app's store page and sets up the views that invite the user to rate the app.
 */
public final class RatingHelper {

    private RatingHelper() {
    }

    /**
     * Opens the store page by the package name; the web page is used when no app handles the
     * market: link.
     */
    public static void openStoreListing(Activity activity) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        activity.startActivity(intent);
    }

    /**
     * Shows the rating bar and the app logo, and hides the spaces that are given (either may be
     * null).
     */
    public static void setupRatingViews(Activity activity, RatingBar ratingBar,
            Space ratingBarSpace, ImageView appLogo, Space appLogoSpace) {
        ratingBar.setVisibility(View.VISIBLE);
        appLogo.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
        appLogo.setVisibility(View.VISIBLE);
        if (ratingBarSpace != null) {
            ratingBarSpace.setVisibility(View.GONE);
        }
        if (appLogoSpace != null) {
            appLogoSpace.setVisibility(View.GONE);
        }
    }
}
