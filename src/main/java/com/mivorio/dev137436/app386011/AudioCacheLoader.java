package com.mivorio.dev137436.app386011;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map under that name before
 * it answers LOADED; otherwise FILE_NOT_FOUND or ERROR. FILENAME and MERGE_AND_DELETE come back
 * with the answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.mivorio.dev137436.app386011.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app386011.extra.FILENAME", filename)
                .putExtra("com.mivorio.dev137436.app386011.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.mivorio.dev137436.app386011.extra.MERGE_AND_DELETE", false)));
    }
}
