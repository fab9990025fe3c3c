/*
 * Sets the view to GONE, not just invisible, when its animation ends, so it stops taking layout
 * space; the start and repeat callbacks do nothing.
 */
package com.mivorio.dev137436.app386011;

import android.view.View;
import android.view.animation.Animation;

/** Hides the view once its animation ends. */
public class HideAnimationListener implements Animation.AnimationListener {
    private final View view;

    public HideAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
