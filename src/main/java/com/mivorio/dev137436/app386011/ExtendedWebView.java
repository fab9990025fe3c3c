/*
 * Web view that reports whether its horizontal scroll offset can move further in a given
 * direction.
 */
package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A negative argument asks whether the view can scroll back toward offset 0; any other value
     * asks whether it can scroll forward. With range 1000 - 400 = 600, offset 599 counts as the
     * end, because 599 < 599 is false.
     */
    public final boolean canScrollFurther(int down) {
        final int offset = computeHorizontalScrollOffset();
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        if (down < 0) {
            return offset > 0;
        } else {
            return offset < range - 1;
        }
    }
}
