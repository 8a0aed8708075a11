package com.dordatia.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public final class CircleButton extends AppCompatButton {
    public CircleButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Size comes from the measure rule shared with CircleToggleButton.
        int[] measure = CircleToggleButton.companion.measure(widthMeasureSpec, heightMeasureSpec);
        // Unit 0 is pixels, and the text is the height divided by 2.5, so 100 px gives 40 px.
        setTextSize(0, ((float) measure[1]) / 2.5f);
        setMeasuredDimension(measure[0], measure[1]);
    }
}
