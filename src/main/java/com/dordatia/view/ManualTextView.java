/*
 * A text view that measures as usual and then sets its text size to follow the space its parent
 * offers.
 */
package com.dordatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public final class ManualTextView extends AppCompatTextView {
    public ManualTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The text size is half the smaller spec size, taken from the specs rather than the
        // measured result; for example, specs of 300 and 120 give 60 px, and a spec size of 0
        // gives 0.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec)) / 2.0f);
    }
}
