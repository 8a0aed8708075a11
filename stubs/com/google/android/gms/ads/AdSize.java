// Stand-in for the Google Mobile Ads SDK's AdSize, which is not served here: an adaptive banner
// size whose height follows from the width by a plain rule (width / 6.4 dp, at least 50 dp, at most
// 90 dp anchored or 150 dp inline).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    /** Passed as the width to ask for the full width of the screen. */
    public static final int FULL_WIDTH = -1;

    private static final int MIN_HEIGHT_DP = 50;
    private static final int MAX_ANCHORED_HEIGHT_DP = 90;
    private static final int MAX_INLINE_HEIGHT_DP = 150;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return adaptive(context, width, MAX_ANCHORED_HEIGHT_DP);
    }

    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        return adaptive(context, width, MAX_INLINE_HEIGHT_DP);
    }

    private static AdSize adaptive(Context context, int width, int maxHeight) {
        int widthDp = width;
        if (widthDp == FULL_WIDTH) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            widthDp = (int) (metrics.widthPixels / metrics.density);
        }
        int heightDp = Math.round(widthDp / 6.4f);
        heightDp = Math.max(MIN_HEIGHT_DP, Math.min(maxHeight, heightDp));
        return new AdSize(widthDp, heightDp);
    }

    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(height * density);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AdSize)) {
            return false;
        }
        AdSize size = (AdSize) other;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
