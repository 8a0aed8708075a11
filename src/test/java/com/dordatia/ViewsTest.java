/*
 * Checks, under Robolectric, how two custom views measure and draw. Both circle toggle button
 * classes must come out square, with a 48 px text size, when only their width is fixed. The strobe
 * pattern mask must draw an opaque frame just inside its padding and leave the middle clear.
 */
package com.dordatia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** How the round buttons and the strobe's mask measure and draw. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * The theme wrapper lets views built here resolve the app theme's attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void circleButtonsStaySquareWhenOneSideIsUnbounded() {
        int exact = MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY);
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (TextView button : new TextView[] {new CircleToggleButton(context, null),
                new com.dordatia.view.CircleToggleButton(context, null)}) {
            // The width is fixed at 120 and the height is left unspecified, so a measured height
            // of 120 can only come from the button matching its width.
            button.measure(exact, unbounded);
            assertEquals(120, button.getMeasuredHeight());
            assertEquals(48, button.getTextSize(), 0.01);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void maskFrameStandsInsideThePadding() {
        StrobePatternMaskView mask = new StrobePatternMaskView(context, null);
        mask.borderWidth = 10;
        mask.setPadding(20, 20, 20, 20);
        mask.layout(0, 0, 200, 200);
        Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(shot));
        // With 20 px padding and a 10 px border, the frame should cover x 20 to 30 on the left and
        // 170 to 180 on the right. So x 25 and x 175 fall on the frame, and x 40 falls inside it.
        assertEquals("frame, left", 255, Color.alpha(shot.getPixel(25, 100)));
        assertEquals("inside", 0, Color.alpha(shot.getPixel(40, 100)));
        assertEquals("frame, right", 255, Color.alpha(shot.getPixel(175, 100)));
    }
}
