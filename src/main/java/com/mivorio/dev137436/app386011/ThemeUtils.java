package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours from the styles that the theme's attributes name (the toolbar's, for the controls' tint). */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute names, or 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text colour of a style. */
    public static int resolveThemeValue(Context context, int styleResId) {
        TypedArray values = context.obtainStyledAttributes(styleResId, new int[]{android.R.attr.textColorPrimary});
        try {
            return values.getColor(0, 0xFFFFFFFF);
        } finally {
            values.recycle();
        }
    }

    /** A colour at the opacity of primary text (0xDF), as the controls' default tint 0xDFFFFFFF. */
    public static int getTextColor(int color) {
        return (color & 0x00FFFFFF) | 0xDF000000;
    }
}
