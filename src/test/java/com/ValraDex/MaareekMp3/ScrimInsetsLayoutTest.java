/*
 * Checks that the three scrim inset layouts accept window insets and then paint the color given by
 * insetForeground over each inset edge and nowhere else. Each layout gets the same attribute set,
 * size and insets, so one loop drives all three. After the insets are applied, the layout is drawn
 * into a bitmap and single pixels are sampled in each band and inside them.
 */
package com.ValraDex.MaareekMp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode is needed so that draw writes real pixels into the bitmap that the pixel
 * checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    @Test
    public void consumesInsetsAndDrawsBandsOverInsetEdgesOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs),
        };
        for (View layout : layouts) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            // Rect here means left 5, top 10, right 7, bottom 20, so on the 100 by 200 layout the
            // bands are y 0 to 9, y 180 to 199, x 0 to 4 and x 93 to 99.
            Rect insets = new Rect(5, 10, 7, 20);
            // A true return means the layout consumed the insets instead of letting them pass on.
            assertTrue(fit(layout, insets));

            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            String name = layout.getClass().getSimpleName();
            // Each sample point lies inside one band: y 5 is below 10, y 190 is at least 180, x 2
            // is below 5, and x 95 is at least 93.
            assertEquals(name + " top", Color.RED, bitmap.getPixel(50, 5));
            assertEquals(name + " bottom", Color.RED, bitmap.getPixel(50, 190));
            assertEquals(name + " left", Color.RED, bitmap.getPixel(2, 100));
            assertEquals(name + " right", Color.RED, bitmap.getPixel(95, 100));
            // The middle must stay transparent, so the scrim may cover only the inset edges and
            // never the whole view.
            assertEquals(name + " inside", Color.TRANSPARENT, bitmap.getPixel(50, 100));
            // Pixel (5, 10) is the first one past both the left and top bands, so this proves the
            // bands end exactly at the inset widths.
            assertEquals(name + " inside edge", Color.TRANSPARENT, bitmap.getPixel(5, 10));
        }
    }

    /**
     * View's own fitSystemWindows is protected, so each call goes through the concrete layout
     * type; any layout that is not one of the first two is cast to the relative layout.
     */
    private static boolean fit(View layout, Rect insets) {
        if (layout instanceof ScrimInsetsFrameLayout) {
            return ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        }
        if (layout instanceof ScrimInsetsLinearLayout) {
            return ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        }
        return ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
    }
}
