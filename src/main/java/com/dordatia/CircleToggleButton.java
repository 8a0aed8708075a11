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
   * An EXACTLY dimension keeps its given size; AT_MOST and UNSPECIFIED dimensions take the smaller
   * of the sizes offered (an UNSPECIFIED side offers none), so a loose layout gives a square.
   */
  static int[] measureCircle(View view, int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // An UNSPECIFIED side's spec size, often zero, is no limit, so the other side's size is shared.
    int size = widthMode == MeasureSpec.UNSPECIFIED ? heightSize
        : heightMode == MeasureSpec.UNSPECIFIED ? widthSize : Math.min(widthSize, heightSize);
    int width = widthMode == MeasureSpec.EXACTLY ? widthSize
        : widthMode == MeasureSpec.AT_MOST ? Math.min(size, widthSize) : size;
    int height = heightMode == MeasureSpec.EXACTLY ? heightSize
        : heightMode == MeasureSpec.AT_MOST ? Math.min(size, heightSize) : size;
    return new int[] { width, height };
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
