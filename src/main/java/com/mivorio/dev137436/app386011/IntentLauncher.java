package com.mivorio.dev137436.app386011;

import android.app.Activity;
import android.content.Intent;

/** Opens the app's screens. */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    /** @throws android.content.ActivityNotFoundException when no activity takes the intent */
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
