package com.mivorio.dev137436.app386011;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad network (none is rebuilt here): banners load nothing, and an
 * interstitial runs the caller's follow-up action at once, so the screen behind it opens.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void load(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position, boolean suppressAdmob) {
    }

    public static void showInterstitial(Activity activity, Runnable afterAd) {
        afterAd.run();
    }

    public static void reset() {
    }

    public static void activityStopped(Activity activity) {
    }
}
