package com.mivorio.dev137436.app386011;

import android.view.View;
import android.view.animation.Animation;

/** Starts the given animation on the view when run. */
public class HideTask implements Runnable {
    private final View view;
    private final Animation animation;

    public HideTask(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
