/*
 * Each request runs on the IntentService worker thread: it looks up the map held in memory under
 * FILENAME, writes it to the same-named file in the app's files, then broadcasts the outcome
 * locally with the name.
 */
package com.mivorio.dev137436.app386011;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files. Started as a
 * foreground service by AudioCacheService; answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate shows one sync notification while the service's queued
        // saves run.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // ERROR stands when findMap gives no map or when writeTo throws.
        String result = "ERROR";
        if (map != null) {
            try {
                // writeTo copies the entries under the map's lock and writes through AtomicFile,
                // so a failed write leaves the earlier file in place.
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A receiver's filter must include the default category, which is added here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.mivorio.dev137436.app386011.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app386011.extra.FILENAME", filename));
    }
}
