/*
 * Converts dp to pixels by multiplying by the screen density and rounding, so 10.4 dp at density 2
 * gives 21 px.
 */
package com.mivorio.dev137436.app386011;

import android.content.Context;

/**
 * Converts between display units.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
