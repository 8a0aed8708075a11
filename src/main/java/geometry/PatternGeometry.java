package geometry;

import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.dordatia.view.strobe.StrobePattern;

/**
 * Sizes the strobe views and builds the circle paths that frame them.
 */
public final class PatternGeometry {

    private PatternGeometry() {}

    /**
     * Returns the measured width and height: what the specs allow (0 where unspecified), a circle
     * kept square at the smaller side.
     */
    public static int[] measure(View view, StrobePattern.Shape shape, int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED spec carries no usable size, so that side counts as 0.
        int width = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                ? 0 : View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                ? 0 : View.MeasureSpec.getSize(heightMeasureSpec);
        if (shape == StrobePattern.Shape.CIRCLE) {
            // A circle with one side 0 takes the other, else the smaller: 300 x 0 gives 300 x 300,
            // and 300 x 200 gives 200 x 200.
            int side = width == 0 ? height : height == 0 ? width : Math.min(width, height);
            width = side;
            height = side;
        }
        return new int[]{width, height};
    }

    /** The largest circle centred in bounds. */
    public static Path circlePath(RectF bounds) {
        return insetCirclePath(bounds, 0.0f);
    }

    /** The largest circle centred in bounds, its radius shrunk by inset. */
    public static Path insetCirclePath(RectF bounds, float inset) {
        Path path = new Path();
        float radius = 0.5f * Math.min(bounds.width(), bounds.height()) - inset;
        // Clamped at zero, so an inset larger than half the smaller side gives an empty circle
        // instead of a negative radius.
        path.addCircle(bounds.centerX(), bounds.centerY(), Math.max(radius, 0.0f), Path.Direction.CCW);
        return path;
    }
}
