/*
 * Reads colour, size and shape from the view's XML attributes and passes them, with a starting
 * frequency of 440, to a StrobeRenderer on an OpenGL ES 2.0 surface. The surface redraws only when
 * updateStrobe pushes new frequency and time-offset data.
 */
package com.dordatia.view.strobe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import geometry.PatternGeometry;
import kotlin.jvm.internal.Intrinsics;
import com.dordatia.R;

public final class StrobePatternView extends GLSurfaceView {

    public final StrobeRenderer renderer;
    public StrobePattern.Shape strobeType = StrobePattern.Shape.SQUARE;

    public StrobePatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StrobePatternView, 0, 0);
        
        // Index 0 is the size dimension (default 0), 1 the colour (default white) and 2 the shape
        // text. Only the exact text "circle" selects CIRCLE; any other or missing value stays
        // SQUARE.
        int color = a.getColor(1, Color.WHITE);
        float size = a.getDimension(0, 0);
        strobeType = StrobePattern.Shape.SQUARE;
        
        String shapeStr = a.getString(2);
        if (shapeStr == null) shapeStr = "square";
        if (Intrinsics.areEqual(shapeStr, "circle")) {
            strobeType = StrobePattern.Shape.CIRCLE;
        }
        
        // release the TypedArray so that it can be reused.
        a.recycle();
        
        // The client version has to be set before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);

        // The renderer copies strobeType into a final field, so later changes to this view's
        // public field affect only onMeasure.
        renderer = new StrobeRenderer(440.0, color, strobeType, size);
        setRenderer(renderer);
        
        // Frames are drawn only when requestRender() is called
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] measured = PatternGeometry.measure(this, strobeType, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measured[0], measured[1]);
    }
    
    public final void updateStrobe(double frequency, int count, double[] timeOffsets) {
        Intrinsics.checkNotNullParameter(timeOffsets, "timeOffsets");
        renderer.setFrequency(frequency);
        renderer.setTimeOffsets(count, timeOffsets);
        // Request a new frame
        requestRender();
    }
}
