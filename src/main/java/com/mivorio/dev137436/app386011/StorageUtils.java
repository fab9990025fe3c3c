package com.mivorio.dev137436.app386011;

import android.os.Environment;

/**
 * The state of external storage, where downloaded episodes are kept.
 */
final class StorageUtils {

    /**
     * Downloads can be written (and deleted).
     */
    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files can at least be read, so kept downloads stay kept.
     */
    static boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
