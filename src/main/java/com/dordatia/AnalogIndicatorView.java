/*
 * Draws a round indicator as two filled circles: an outer circle in the border color and, over it,
 * a circle inset by the border width in the fill color, so a ring of border color shows around the
 * face. updateGeometry rebuilds both paths each time the base class accepts the new geometry.
 * onDraw paints only once bounds and both paths exist, so nothing shows before the first accepted
 * geometry pass.
 */
package com.dordatia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class AnalogIndicatorView extends TuningView {

  private Paint  fillPaint;
  private Paint  innerPaint;
  private Path   outerPath;
  private Path   innerPath;

  public AnalogIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The paints copy borderColor and fillColor as they stand after the super constructor;
    // setColor stores the int, so later changes to those fields do not reach these paints.
    initPaints();
  }

  // [ Initialization ] ---------------------------------------------------------------------------------------------------------------------------------------------------

  private void initPaints() {
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(borderColor);

    innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    innerPaint.setStyle(Paint.Style.FILL);
    innerPaint.setColor(fillColor);
  }

  // [ Events ] -----------------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  protected boolean updateGeometry(boolean sizeChanged) {
    // A false result from the base class keeps the previous paths and skips the rebuild.
    if (!super.updateGeometry(sizeChanged)) {
      return false;
    }
    outerPath = ShapeHelper.circlePath(bounds);
    innerPath = ShapeHelper.insetCirclePath(bounds, borderWidth);

    return true;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (bounds != null && outerPath != null && innerPath != null) {
      canvas.clipRect(bounds);
      canvas.drawPath(outerPath, fillPaint);
      // Order matters: the inner circle must be painted after the outer one, or the border color
      // would cover the face.
      canvas.drawPath(innerPath, innerPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int[] newMeasuredSize = ShapeHelper.measure(this, Geometry.Shape.CIRCLE, widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(newMeasuredSize[0], newMeasuredSize[1]);
  }
}
