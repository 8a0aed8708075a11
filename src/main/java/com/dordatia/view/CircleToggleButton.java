package com.dordatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatToggleButton;

public final class CircleToggleButton extends AppCompatToggleButton {
    /**
     * Shared instance, also used by CircleButton to measure itself.
     */
    public static final Companion companion = new Companion();

    public static final class Companion {
        public Companion() {
        }

        // Keeps an exact dimension, otherwise uses the smaller of both available sizes.
        public final int[] measure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            // An UNSPECIFIED side (mode 0) offers no size, often zero, so the other side's is used.
            int min = widthMode == 0 ? heightSize
                    : heightMode == 0 ? widthSize : Math.min(widthSize, heightSize);
            // Integer.MIN_VALUE is MeasureSpec.AT_MOST and 1073741824 is EXACTLY. Under AT_MOST,
            // Math.min(min, size) equals min, so only EXACTLY keeps its own size. For example,
            // width EXACTLY 200 and height AT_MOST 120 gives 200x120, while both AT_MOST at 200
            // and 120 gives 120x120.
            if (widthMode != Integer.MIN_VALUE) {
                if (widthMode != 1073741824) {
                    widthSize = min;
                }
            } else {
                widthSize = Math.min(min, widthSize);
            }
            if (heightMode != Integer.MIN_VALUE) {
                // UNSPECIFIED takes min, the other side's size.
                if (heightMode != 1073741824) {
                    heightSize = min;
                }
            } else {
                heightSize = Math.min(min, heightSize);
            }
            return new int[]{widthSize, heightSize};
        }
    }

    public CircleToggleButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] measure = companion.measure(widthMeasureSpec, heightMeasureSpec);
        // Unit 0 is pixels, and the text is the measured height divided by 2.5, so 100 px gives 40
        // px.
        setTextSize(0, ((float) measure[1]) / 2.5f);
        setMeasuredDimension(measure[0], measure[1]);
    }
}
