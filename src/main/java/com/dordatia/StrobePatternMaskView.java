/*
 * Renders a frame once per size change into a bitmap, and onDraw only copies that bitmap. The
 * bitmap holds the pattern background and, over it, the outer square or circle filled with the
 * attribute color. The inner shape is then cut out of both. The background is offset by the window
 * position of the screenContent view relative to this view and widened to screenContent's width.
 * This places the pattern in screenContent's coordinates rather than this view's.
 */
package com.dordatia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.drawing.PatternDrawable;
import com.dordatia.view.strobe.StrobePattern;
import geometry.PatternGeometry;

public class StrobePatternMaskView extends View {
  protected RectF           bounds = null;
  protected int             color = Color.TRANSPARENT;
  protected float           borderWidth = 0.0f;
  protected Drawable        background;
  StrobePattern.Shape     shape = StrobePattern.Shape.SQUARE;

  private Bitmap  bitmap;

  public StrobePatternMaskView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The attributes are 0 color, 1 border width and 2 shape name; only "circle" changes the
    // SQUARE default.
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StrobePatternMaskView, 0, 0);
    String shapeName;

    try {
      color = typedArray.getColor(0, Color.TRANSPARENT);
      borderWidth = typedArray.getDimension(1, 0);
      shapeName = typedArray.getString(2);
    }
    finally {
      typedArray.recycle();
    }

    if (shapeName != null && shapeName.equals("circle"))
      shape = StrobePattern.Shape.CIRCLE;

    background = new PatternDrawable(context.getTheme());
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (bounds != null && bitmap != null)
      canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The shape picks the measuring rule, so a circle and a square can get different sizes for the
    // same specs.
    int[] newMeasuredSize = PatternGeometry.measure(this, shape, widthMeasureSpec, heightMeasureSpec);

    setMeasuredDimension(newMeasuredSize[0], newMeasuredSize[1]);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    bounds = new RectF(getPaddingLeft(), getPaddingTop(),
        (float)Math.ceil(w - getPaddingRight() + 0.1f),
        (float)Math.ceil(h - getPaddingBottom() + 0.1f));
    Path innerPath, outerPath;
    // A square uses a rounded rect inset by borderWidth with a corner radius of 0.5 × borderWidth,
    // and an outer corner radius of 1.5 × borderWidth.
    if (shape == StrobePattern.Shape.CIRCLE)
      innerPath = PatternGeometry.insetCirclePath(bounds, borderWidth);
    else {
      RectF innerBounds = new RectF(bounds.left + borderWidth, bounds.top + borderWidth,
          bounds.right - borderWidth, bounds.bottom - borderWidth);
      innerPath = new Path();
      innerPath.addRoundRect(innerBounds, 0.5f * borderWidth, 0.5f * borderWidth, Path.Direction.CCW);
    }
    if (shape == StrobePattern.Shape.CIRCLE)
      outerPath = PatternGeometry.circlePath(bounds);
    else {
      outerPath = new Path();
      outerPath.addRoundRect(bounds, 1.5f * borderWidth, 1.5f * borderWidth, Path.Direction.CW);
    }

    // s ends up as screenContent's window position minus this view's. Without screenContent it is
    // minus this view's position, which is the window origin in view coordinates.
    int[] s = new int[2];
    s[0] = 0;
    s[1] = 0;

    View screenContent = null;
    View rootView = this.getRootView();
    if (rootView != null)
      screenContent = rootView.findViewById(R.id.screenContent);
    if (screenContent != null) {
      int[] p = new int[2];
      screenContent.getLocationInWindow(p);
      s[0] = p[0];
      s[1] = p[1];
      // The background spans screenContent's width, but the view's own height h is kept.
      w = screenContent.getWidth();
    }

    int[] viewPos = new int[2];
    getLocationInWindow(viewPos);
    s[0] -= viewPos[0];
    s[1] -= viewPos[1];

    background.setBounds(s[0], s[1], s[0] + w, h);

    // The bitmap size is bounds truncated to whole pixels; createBitmap throws if either side is
    // zero.
    bitmap = Bitmap.createBitmap((int)bounds.width(), (int)bounds.height(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // The paths and the background are in view coordinates; the bitmap starts at the bounds origin.
    canvas.translate(-bounds.left, -bounds.top);

    background.draw(canvas);

    Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    clearPaint.setStyle(Paint.Style.FILL);
    clearPaint.setColor(color);

    // An opaque color fills the outer shape; a transparent color leaves the background showing.
    canvas.drawPath(outerPath, clearPaint);

    Paint maskPaint = new Paint(clearPaint);
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

    // SRC_OUT keeps source × (1 − destination alpha). Where the layer beneath is opaque, the inner
    // shape becomes fully transparent, opening a window through the mask.
    canvas.drawPath(innerPath, maskPaint);

    // This redraws so the new bitmap is shown.
    invalidate();
  }
}
