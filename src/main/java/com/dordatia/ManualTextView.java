/*
 * A TextView that measures itself normally and then sets its text size to half the smaller of the
 * two sizes the parent offers. For example, 120 by 80 gives 40 px text.
 */
package com.dordatia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class ManualTextView extends TextView {
    public ManualTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // These are the sizes from the specs, not the measured size, taken as they are whatever
        // the spec mode.
        int size = Math.min(widthSize, heightSize);
        float textSize = size / 2.0f;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
