/*
 * A Button that sizes itself with the same circle rule as CircleToggleButton and scales its text
 * to the measured height.
 */
package com.dordatia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

public class CircleButton extends Button {
  public CircleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int[] newMeasuredSize = CircleToggleButton.measureCircle(this, widthMeasureSpec, heightMeasureSpec);
    // The text is 40% of the height; for example, a 100 px high button gets 40 px text.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, newMeasuredSize[1] / 2.5f);
    setMeasuredDimension(newMeasuredSize[0], newMeasuredSize[1]);
  }
}
