/*
 * An OpenGL ES 2 surface that hands all drawing to a StrobeRenderer built from the view's
 * attributes. It draws only on request, and update is the path that passes a new base frequency
 * and sample buffer to the renderer and asks for a frame. The measured size follows ShapeHelper's
 * rule for the shape attribute.
 */
package com.dordatia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class StrobePatternView extends GLSurfaceView {
  private final StrobeRenderer  renderer;
  private Geometry.Shape    shape = Geometry.Shape.SQUARE;

  public StrobePatternView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // The attributes are 0 border width, 1 border color and 2 shape name; only "circle" changes
    // the shape.
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ViewStyles.Styleable.StrobePatternView, 0, 0);
    float borderWidth;
    String shapeName;
    int borderColor;

    try {
      borderColor = typedArray.getColor(1, Color.WHITE);
      borderWidth = typedArray.getDimension(0, 0);
      shapeName = typedArray.getString(2);
    }
    finally {
      typedArray.recycle();
    }

    // GLSurfaceView requires the client version to be set before setRenderer.
    setEGLContextClientVersion(2);

    shape = Geometry.Shape.SQUARE;

    if (shapeName != null && shapeName.equals("circle"))
      shape = Geometry.Shape.CIRCLE;

    // The renderer starts at 440.0 until update supplies a frequency.
    renderer = new StrobeRenderer(
      440.0,
      borderColor, shape, borderWidth
    );
    setRenderer(renderer);
    // GLSurfaceView allows setRenderMode only after setRenderer. In this mode a frame is drawn
    // only when requestRender is called.
    setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  public void update(double baseFrequency, int sampleRate, double[] doubles) {
    // The frequency and samples are set before requestRender, so the requested frame can use both.
    renderer.setFrequency(baseFrequency);
    renderer.setSamples(sampleRate, doubles);
    requestRender();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int[] newMeasuredSize = ShapeHelper.measure(this, shape, widthMeasureSpec, heightMeasureSpec);

    setMeasuredDimension(newMeasuredSize[0], newMeasuredSize[1]);
  }
}
