package com.dordatia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ToggleButton;

public class CircleToggleButton extends ToggleButton {
  public CircleToggleButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * The rule of com.dordatia.view.CircleToggleButton: an EXACTLY dimension keeps its given size;
   * AT_MOST and UNSPECIFIED dimensions take the smaller of the sizes offered (an UNSPECIFIED side
   * offers none), so a loose layout gives a square.
   */
  static int[] measureCircle(View view, int widthMeasureSpec, int heightMeasureSpec) {
    return com.dordatia.view.CircleToggleButton.companion.measure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int[] newMeasuredSize = measureCircle(this, widthMeasureSpec, heightMeasureSpec);
    // Setting the text size during measuring keeps the label scaled to the button, 2.5 times
    // smaller than its height.
    setTextSize(TypedValue.COMPLEX_UNIT_PX, newMeasuredSize[1] / 2.5f);
    setMeasuredDimension(newMeasuredSize[0], newMeasuredSize[1]);
  }
}
