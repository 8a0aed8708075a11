package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;

import com.dordatia.BillingAdActivity;
import com.dordatia.R;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.InputStream;
import java.util.Locale;

/**
 * Helper class for loading the news page displayed in the "About" dialog, for showing dialogs,
 * and for reading the app version.
 */
public final class AboutUtils {

  /**
   * Single shared instance; the constructor is private, so callers go through this field.
   */
  public static final AboutUtils instance = new AboutUtils();

  private AboutUtils() {}

  /**
   * Returns the installed version name, or an empty string if the package lookup fails.
   */
  public String getVersionName(Context context) {
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  /**
   * Falls back to en_US when no locale is set or the locale list is empty.
   */
  public static Locale getLocale(Context context) {
    int sdk = Build.VERSION.SDK_INT;

    Locale current = null;

    Configuration configuration = context.getResources().getConfiguration();

    // Before API 24 only the single deprecated locale field exists; later versions expose a list
    // whose first entry is the primary locale.
    if (sdk < Build.VERSION_CODES.N) {
      current = configuration.locale;
    } else {
      LocaleList localeList = configuration.getLocales();

      if (!localeList.isEmpty()) {
        current = localeList.get(0);
      }
    }

    return current == null ? new Locale("en", "US") : current;
  }

  /**
   * Loads the news HTML from a raw resource and returns it as a Spanned object; for pro users
   * "free" is passed on to the loader.
   */
  public Spanned getNewsHtml(Context context, String includeClass) {
    // Only a BillingAdActivity can report pro status; any other context is treated as non-pro and
    // gets an empty ads type.
    BillingAdActivity ref = (context instanceof BillingAdActivity) ? (BillingAdActivity) context
        : null;
    String adsType = ((ref != null) && ref.isProUser()) ? "free" : "";

    // Any failure while reading or parsing yields an empty Spanned rather than an exception, so
    // the dialog still opens.
    try {
      InputStream htmlStream = context.getResources().openRawResource(R.raw.news);
      return HtmlTextLoader.INSTANCE.loadHtml(context, htmlStream, includeClass, adsType);
    } catch (Exception e) {
      Log.e("AboutActivity", "fromHtml caught exception: " + e.getMessage());
      return new SpannableString("");
    }
  }

  public static Spanned getNewsHtml(AboutUtils instance, Context context, String includeClass,
      int i,
      Object o) {
    // Bit 2 of the flags replaces the caller's includeClass with an empty string; the Object
    // argument is ignored.
    boolean dummy = (i & 2) != 0;
    if (dummy) {
      includeClass = "";
    }
    return instance.getNewsHtml(context, includeClass);
  }

  // Dismisses a dialog already shown under the same tag before showing the new one.
  public static void dismissAndShowDialog(FragmentManager fragmentManager,
      DialogFragment dialogFragment,
      String tag) {
    // Looking up by tag lets a repeated call replace the earlier dialog instead of stacking a
    // second one.
    DialogFragment prevDialog = (DialogFragment) fragmentManager.findFragmentByTag(tag);

    if (prevDialog != null) {
      prevDialog.dismiss();
    }

    AboutUtils.instance.showDialogSafely(fragmentManager, dialogFragment, tag);
  }

  // Does not show the dialog while its activity is finishing.
  public void showDialogSafely(FragmentManager fragmentManager, DialogFragment dialogFragment,
      String tag) {
    // A dialog not yet attached has no activity, and it is still shown in that case.
    Activity activity = dialogFragment.getActivity();
    if (activity == null || !activity.isFinishing()) {
      dialogFragment.show(fragmentManager, tag);
    }
  }
}
