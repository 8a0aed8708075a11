/*
 * FrameLayout that keeps an ImageView scale type set through setImageScaleType, and has a
 * setMediaContent method that takes n_2 content.
 */
package app.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import e4.n_2;

public class MediaView extends FrameLayout {
    /**
     * Null until setImageScaleType is called.
     */
    public ImageView.ScaleType imageScaleType;

    public MediaView(@NonNull Context context) {
        super(context);
    }

    public void setImageScaleType(@NonNull ImageView.ScaleType scaleType) {
        this.imageScaleType = scaleType;
    }

    public void setMediaContent(@NonNull n_2 content) {
        // Do nothing.
    }
}
