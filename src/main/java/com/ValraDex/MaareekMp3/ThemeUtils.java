/*
 * Reads colours and resources from themes with obtainStyledAttributes and derives control colours
 * from them. resolveAttribute and getThemeValue together give the bar colour of the theme an
 * attribute names. getTextColor and blendColors derive the colours drawn on such a bar.
 */
package com.ValraDex.MaareekMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Colours read from the current theme, for tinting the player controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at (e.g. the toolbar theme), 0 if none. */
    public static int resolveAttribute(Context context, int attrId) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attrId });
        try {
            // getResourceId returns the default 0 when the attribute is not set or is not a
            // reference.
            return values.getResourceId(0, 0);
        } finally {
            // Each TypedArray is recycled in finally, so it is returned even if reading throws.
            values.recycle();
        }
    }

    /** The bar colour (colorPrimary) a theme (e.g. the toolbar theme) gives; white if none. */
    public static int getThemeValue(Context context, int themeResId) {
        TypedArray values = context.obtainStyledAttributes(themeResId,
                new int[] { R.attr.colorPrimary });
        try {
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }

    /** The control colour readable on a bar colour: white or black at alpha 0xDF (about 87% opacity). */
    public static int getTextColor(int color) {
        // Alpha is forced to full first, because calculateContrast needs an opaque background. For
        // example, 0x003F51B5 is judged as 0xFF3F51B5. When both contrasts are equal, white is
        // chosen.
        int bar = color | 0xff000000;
        return ColorUtils.calculateContrast(Color.WHITE, bar) >= ColorUtils.calculateContrast(Color.BLACK, bar)
                ? 0xdfffffff : 0xdf000000;
    }

    /** The half-way blend of two colours, for the inactive mode indicators. */
    public static int blendColors(int color1, int color2) {
        // A ratio of 0.5 puts every ARGB channel, alpha included, midway between the two colours.
        return ColorUtils.blendARGB(color1, color2, 0.5f);
    }

    /** The colour value of a colour attribute of the current theme, 0 if it has none. */
    public static int resolveColorAttr(Context context, int attrId) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attrId });
        try {
            // A missing attribute gives 0, which is fully transparent black rather than a visible
            // colour.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
