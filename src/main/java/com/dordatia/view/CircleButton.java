/*
 * A button that sizes itself with the shared rule in CircleToggleButton.companion. It then sets
 * its text size from the measured height before reporting the dimensions.
 */
package com.dordatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

public final class CircleButton extends AppCompatButton {
    public CircleButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The result is {width, height}: an EXACTLY side keeps its own size, and the other sides
        // are bounded by the smaller available size.
        int[] measure = CircleToggleButton.companion.measure(widthMeasureSpec, heightMeasureSpec);
        // The text is the height in pixels divided by 2.5, so 100 px gives 40 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, measure[1] / 2.5f);
        setMeasuredDimension(measure[0], measure[1]);
    }
}
