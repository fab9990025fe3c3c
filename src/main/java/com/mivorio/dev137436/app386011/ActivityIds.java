package com.mivorio.dev137436.app386011;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * Ids of the app's top-level screens: an id is the index of the screen's class in
 * R.array.home_classes, -1 for a class that is not there; its name is the screen's title.
 */
public final class ActivityIds {

    private ActivityIds() {
    }

    public static int getIndex(Activity activity) {
        return getId(activity, activity.getClass().getName());
    }

    public static int getId(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.home_classes)).indexOf(className);
    }

    public static String getName(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.home_titles);
        return id >= 0 && id < titles.length ? titles[id] : null;
    }
}
