package com.dordatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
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
            // An UNSPECIFIED side offers no size, often zero, so the other side's is used.
            int min = widthMode == View.MeasureSpec.UNSPECIFIED ? heightSize
                    : heightMode == View.MeasureSpec.UNSPECIFIED ? widthSize
                    : Math.min(widthSize, heightSize);
            // Under AT_MOST, Math.min(min, size) equals min, so only EXACTLY keeps its own size.
            // For example, width EXACTLY 200 and height AT_MOST 120 gives 200x120, while both
            // AT_MOST at 200 and 120 gives 120x120.
            if (widthMode != View.MeasureSpec.AT_MOST) {
                if (widthMode != View.MeasureSpec.EXACTLY) {
                    widthSize = min;
                }
            } else {
                widthSize = Math.min(min, widthSize);
            }
            if (heightMode != View.MeasureSpec.AT_MOST) {
                // UNSPECIFIED takes min, the other side's size.
                if (heightMode != View.MeasureSpec.EXACTLY) {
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
        // The text is the measured height in pixels divided by 2.5, so 100 px gives 40 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, measure[1] / 2.5f);
        setMeasuredDimension(measure[0], measure[1]);
    }
}
