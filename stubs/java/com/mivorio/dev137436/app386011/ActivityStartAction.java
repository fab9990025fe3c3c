package com.mivorio.dev137436.app386011;

import android.app.Activity;
import android.content.Intent;

/** Follow-up action of the ad stand-in's interstitial: starts the screen behind it. */
public class ActivityStartAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStartAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
