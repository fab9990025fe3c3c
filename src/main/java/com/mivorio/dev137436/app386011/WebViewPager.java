package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager over web pages: a swipe scrolls a page that can still scroll sideways, and turns
 * the page only at its edge.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (checkV && v instanceof ExtendedWebView) {
            // a finger moving right (dx > 0) scrolls the page toward its start
            return ((ExtendedWebView) v).canScrollFurther(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
