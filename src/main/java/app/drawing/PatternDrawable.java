package app.drawing;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.dordatia.R;

/**
 * The screen's background: the background colour under a gradient running across the bounds from
 * left to right. The strobe's mask sets bounds that line up with the screen's, so the two meet.
 */
public final class PatternDrawable extends Drawable {
    private final Paint backgroundPaint = new Paint();
    private final Paint gradientPaint = new Paint();
    private final int[] gradientColors;

    public PatternDrawable(Resources.Theme theme) {
        Resources resources = theme.getResources();
        backgroundPaint.setColor(ResourcesCompat.getColor(resources, R.color.colorBackground, theme));
        gradientColors = new int[]{
                ResourcesCompat.getColor(resources, R.color.colorGradientStart, theme),
                ResourcesCompat.getColor(resources, R.color.colorGradientCenter, theme),
                ResourcesCompat.getColor(resources, R.color.colorGradientEnd, theme)};
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        gradientPaint.setShader(new LinearGradient(bounds.left, 0, bounds.right, 0,
                gradientColors, null, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, backgroundPaint);
        canvas.drawRect(bounds, gradientPaint);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
