/*
 * Recycler view that drops its adapter when it is detached from the window.
 */
package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The superclass detach runs first. Passing true to swapAdapter also removes and recycles
        // the child views it holds.
        super.onDetachedFromWindow();
        // Release the adapter once this view leaves the window.
        swapAdapter(null, true);
    }
}
