/*
 * Keeps an in-memory map of cached audio items for one named cache file, downloads missing items
 * through a downloader service, and saves and loads the map through separate saver and loader
 * services. Callers use the public methods or start actions; results come back as local broadcasts
 * that the four inner receivers turn into status changes and the service's own AudioCache
 * broadcasts. Fields such as cacheMap, currentFile, savingFile, loadingFile, pendingDownloads and
 * activeDownloads are shared by the methods and the receivers. Each started download raises
 * activeDownloads and puts the service in the foreground. When the last result brings the count
 * back to zero, the map is saved if it changed and the foreground notification is removed. A
 * static registry maps each cache-file name to its map, so a map can be found again by name.
 */
package com.mivorio.dev137436.app386011;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev137436.app386011.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers CacheLookup queries by delegating to whichever map is current at the time of the call.
 */
public class AudioCacheService extends Service implements CacheLookup {

    /**
     * Shared by every instance and stays null until the first registerMap call, which is why
     * findMap checks it for null; the concurrent map allows access from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file whose save is running, or "" when none is. startSaver uses it to drop
     * a repeat request for the same file, and saver results whose name does not match it are
     * ignored.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is running; it blocks duplicate loads of the same file and
     * is matched against loader results, just as savingFile is for saves.
     */
    private String loadingFile;
    /**
     * Name of the cache file that cacheMap belongs to. It is sent with downloads so that result
     * broadcasts can be matched back to it.
     */
    private String currentFile = "";
    /**
     * When not empty, this file is loaded as soon as the running save ends, whatever the outcome,
     * and is then cleared; loadFile also clears it if it loads the same name directly.
     */
    private String pendingFile = "";
    /**
     * Set when a SAVED broadcast matches savingFile. Together with lastChangeTime it decides
     * whether a save is needed: a change at 5000 ms after a save at 4000 ms counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Raised on every item store reported by the map and after loads or merges, so the next
     * saveIfChanged writes the map.
     */
    private long lastChangeTime;
    /**
     * Number of downloads this service started and still counts as running. Each result lowers it
     * and it is clamped at zero, so an extra result cannot push it negative.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Keys of downloads in flight. The set is created lazily and set back to null whenever it
     * empties, so isPending must treat null as "nothing pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate. Every report method and receiver sends through it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns the map's delete results into a DELETED broadcast, or an ERROR broadcast that carries
     * the file path in its message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String filename, String path, boolean deleted) {
            if (deleted) {
                reportDeleted(filename, path);
            } else {
                reportFileError(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created before onCreate with only the delete listener; onCreate adds the status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private CacheLookup.Listener statusListener;

    /**
     * Every item change passes through here. Recording the time is what makes hasChangedSinceSave
     * true, and the STATUS_CHANGE broadcast carries the key and the enum name of the new state.
     */
    private CacheLookup.Listener cacheListener = new CacheLookup.Listener() {
        @Override
        public void onItemStored(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.mivorio.dev137436.app386011.extra.STATUS", status.name())
                    .putExtra("com.mivorio.dev137436.app386011.extra.FILE", key));
            // An external listener, if one is set, is told after the broadcast has gone out.
            if (statusListener != null)
                statusListener.onItemStored(key, status);
        }
    };

    // Remembers that a cache file could not be found so it is not merged again
    private static void markNotFound(Context ctx, String filename) {
        // A null or empty name writes nothing. The flag is stored as "notfound_" plus the file
        // name in the private "AudioCacheService" preferences, the same key that mergeFile reads.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // apply writes in the background, so a read made right after this may run
                    // before the file on disk changes; the in-memory preferences are updated at
                    // once.
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Empty names are ignored, and a null map removes the entry. The registry is created on first
     * use, so removing before any registration still works.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(filename, map);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * With a live instance the check runs at once. Otherwise a SAVE_CACHE start with
     * ONLY_IF_CHANGED is sent. A service freshly created for that start has both timestamps at
     * zero, so it saves nothing until a change has been recorded.
     */
    static void requestSave(Context ctx, AudioCacheService svc) {
        if (ctx != null) {
            if (svc != null)
                svc.saveIfChanged();
            else {
                Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.SAVE_CACHE", null, ctx.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.ONLY_IF_CHANGED", true);
                ctx.startService(intent);
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename == null || filename.length() == 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * The comparison is strict, so equal timestamps, including both at zero on a new instance,
     * mean nothing needs saving.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key, so callers can pass a missing extra straight in.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The key goes out as FROM_URI and the path as TO_PATH. The DELETED report below uses the same
     * extras so listeners can treat both alike.
     */
    final void reportDownloaded(String key, String path) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", key)
                .putExtra("com.mivorio.dev137436.app386011.extra.TO_PATH", path));
    }

    final void reportDeleted(String key, String path) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", key)
                .putExtra("com.mivorio.dev137436.app386011.extra.TO_PATH", path));
    }

    /**
     * A general error with an empty FILE extra and no message, used when no file name or text is
     * available.
     */
    final void reportError() {
        broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app386011.extra.FILE", ""));
    }

    /**
     * Used for file-specific failures, such as a failed delete, where the message already contains
     * the path.
     */
    final void reportFileError(String filename, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.mivorio.dev137436.app386011.extra.FILE", filename));
    }

    /**
     * LOADED and CANCELLED reports carry the cache-file name as FILENAME, unlike the item reports,
     * which use FROM_URI.
     */
    final void reportLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app386011.extra.FILENAME", filename));
    }

    final void reportCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev137436.app386011.extra.FILENAME", filename));
    }

    /**
     * Built once and reused. Each use replaces the text and progress before build(). The
     * "audio_cache" channel id must match the channel created in onCreate on Android O and later,
     * and setOnlyAlertOnce keeps progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Skips empty names, a null map, and a file that is already saving, so a second request during
     * a save is dropped, not queued. The map is registered under the name before the saver starts
     * because the saver is given only the name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.FILENAME", filename);
            // savingFile is set before the service starts so that its result broadcast can match
            // it.
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A load already running for the same name is not restarted. loadingFile is set so that
     * CANCELLED and error results can be matched.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // Loading the pending file directly means the post-save load in the saver receiver
            // must not run it again.
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    // The save time is only recorded once the saver reports success
    private void saveIfChanged() {
        // Targets currentFile; while that is still "" startSaver ignores the request, so nothing
        // is written before a file is chosen.
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * With no registered map, a fresh empty map is registered under the name and a load is
     * started. The loader's LOADED result then calls here again and finds that registered map.
     * With a registered map, the listeners are moved onto it and, if merge is set and it differs,
     * it merges from the old current map. In the first case the old map's items are not merged
     * even when merge is true.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);
        // The new map gets cacheListener before registration so that items changed by the load are
        // broadcast and mark the map as changed.
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.listener = cacheListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // Listeners are reattached because a map found in the registry may have been detached
            // by onDestroy of an earlier instance or left with none.
            map.deleteListener = mapListener;
            map.listener = cacheListener;
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Set last, so a load started above still records the previous currentFile only in its own
        // intent, not here.
        currentFile = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service, so bound clients call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because each receiver registered below uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) (getSystemService(NOTIFICATION_SERVICE));

        // Android O and later require the channel before any notification with the "audio_cache"
        // id is posted. Low importance, no badge, no lights, no vibration and secret lock-screen
        // visibility keep download progress unobtrusive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mNewChannel = new NotificationChannel("audio_cache", name, importance);
            // Configure the notification channel.
            mNewChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mNewChannel.setShowBadge(false);
            mNewChannel.enableLights(false);
            mNewChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mNewChannel);
        }

        // A null map or the shared EMPTY map is replaced, so the listener assignment below never
        // touches that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.listener = cacheListener;

        // Each filter adds CATEGORY_DEFAULT because the downloader, saver, loader and updater
        // broadcasts are matched by both action and category.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starting from "" means no stale name blocks the first save; "" never matches a
                // real request, since startSaver rejects empty names.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Dispatches on the action string. START and SET_ITEM are accepted and do nothing beyond
     * keeping the service started. Actions not listed fall through unchanged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.mivorio.dev137436.app386011.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev137436.app386011.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveFile
            // ends in startSaver, which ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app386011.extra.ONLY_IF_CHANGED", false);
            // A plain SAVE_CACHE always saves, while the ONLY_IF_CHANGED form sent by requestSave
            // saves only after a recorded change.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev137436.app386011.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev137436.app386011.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app386011.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev137436.app386011.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered first, so results of the final save started below are not
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the final saveIfChanged start even if an earlier save
            // of the same file is still running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Still uses the map and currentFile, so it must run before the map is cleared below.
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared the map.
     */
    public final CacheItem getItem2(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final CacheState getItem(String key) {
        return cacheMap != null ? cacheMap.getState(key) : CacheState.NONE;
    }

    /**
     * This and the setters below do nothing once cacheMap has been cleared; while it is set, they
     * reach the listeners through the map.
     */
    public final void setProgressWithStatus(String key, int progress, CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressWithStatus(key, progress, status);
    }

    public final void setProgress2(String key, int progress2) {
        if (cacheMap != null)
            cacheMap.setProgress2(key, progress2);
    }

    public final void setStatus(String key, CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setKeepFlag(String key, boolean keepFlag) {
        if (cacheMap != null)
            cacheMap.setKeepFlag(key, keepFlag);
    }

    /**
     * Defaults when there is no map: false here, -1 from getIndex, false from isCached and "" from
     * getFilePath.
     */
    public final boolean containsItem(String key) {
        if (cacheMap != null)
            return cacheMap.containsItem(key);
        return false;
    }

    @Override
    public final int getIndex(String key) {
        if (cacheMap != null)
            return cacheMap.getIndex(key);
        return -1;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * Returns true when the key is already pending, already cached with an existing file, or newly
     * started. It returns false with no map, an empty key, or external storage unavailable. For
     * example, a cached key whose file was removed falls through and is downloaded again.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a key in flight succeeds without starting a second download or
        // counting it twice.
        if (isPending(key))
            return true;
        if (cacheMap != null && key != null && key.length() > 0) {
            // overwrite only skips this cached-file shortcut. The downloader always receives
            // OVERWRITE false below.
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getFilePath(key);
                File f = new File(path);
                if (f.exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", key)
                            .putExtra("com.mivorio.dev137436.app386011.extra.TO_PATH", path));
                    return true;
                }
            }
            // Without external storage nothing is queued and the method returns false, leaving the
            // status unchanged.
            if (StorageUtils.isExternalStorageAvailable()) {
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter rises and the foreground notification is posted only for a download
                // that is started, so the other returns leave neither behind.
                activeDownloads++;
                // Every download reuses one notification id, so PROGRESS updates replace this
                // notification instead of adding new ones.
                startForeground(R.id.audio_download_notification, n);
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getCacheDir());
                dir.mkdirs();
                String tmp = cacheMap.getTempPath(key);
                // The path is switched to the temp path before it is read back, so TO_PATH below
                // is the temp path and not the final one.
                cacheMap.setPath(key, tmp);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TO_PATH", cacheMap.getFilePath(key));
                intent.putExtra("com.mivorio.dev137436.app386011.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", autoplay);
                // Records which cache file started the download; the receiver compares it with
                // currentFile to decide whether the result is for the current map or goes to the
                // updater.
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.OVERWRITE", false);
                // A response of type text/html is listed as not acceptable.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app386011.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                addPending(key);
                return true;
            }
        }
        return false;
    }

    public final boolean downloadFile(String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. Status and counter changes wait for the
     * downloader's CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheState state = cacheMap.getState(key);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancelDownloadIntent = new Intent("com.mivorio.dev137436.app386011.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelDownloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", key);
                cancelDownloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.TIMESTAMP", System.currentTimeMillis());
                cancelDownloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelDownloadIntent);
            }
        }
    }

    /**
     * Merges another cache file into the current one through the loader, which runs with
     * MERGE_AND_DELETE. A file already marked not found, or the current file itself, is skipped.
     */
    public final void mergeFile(String filename) {
        if (filename.length() == 0)
            return;
        boolean loadFile = true;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // A file marked by markNotFound is never loaded again through this path.
                loadFile = !prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (loadFile && !filename.equals(currentFile)) {
            Intent svcIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            svcIntent.putExtra("com.mivorio.dev137436.app386011.extra.FILENAME", filename);
            svcIntent.putExtra("com.mivorio.dev137436.app386011.extra.MERGE_AND_DELETE", true);
            startService(svcIntent);
        }
    }

    /**
     * An empty name is ignored. The same name while a map exists changes nothing. If a current
     * file exists, its map is registered and saved before switching, without merge. Otherwise
     * merge is requested, which merges only when a map for the new name is already registered.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() == 0)
            return;
        if (cacheMap != null && filename.equals(currentFile)) {
            return;
        }
        if (cacheMap != null && currentFile != null && currentFile.length() > 0) {
            registerMap(currentFile, cacheMap);
            saveFile(currentFile);
            switchToFile(filename, false);
        } else {
            switchToFile(filename, true);
        }
    }

    /**
     * Returns false when no map exists, the key is empty, storage is unavailable, or the item is
     * not cached; otherwise it returns true. When the file exists, true comes back before the file
     * is actually deleted.
     */
    public final boolean deleteCachedFile(final String key) {

        if (cacheMap == null || key == null || key.length() == 0 || !StorageUtils.isExternalStorageAvailable() || !cacheMap.isCached(key))
            return false;
        String path = cacheMap.getFilePath(key);

        // Nothing at all is changed for a cached item that has an empty path.
        if (path != null && path.length() > 0) {
            File f = new File(path);
            final String p = path;
            if (f.exists()) {
                DeleteFileTask task = new DeleteFileTask(
                        new DeleteFileTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(boolean success) {
                                if (success) {
                                    cacheMap.setKeepFlag(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                    reportDeleted(key, p);
                                } else {
                                    reportFileError(key, getString(R.string.unable_to_delete_file, p));
                                }
                            }
                        }
                );
                // Deletion runs in a task. On success the item loses its keep flag, goes to READY
                // and a DELETED report is sent; on failure an ERROR report carries the path.
                task.execute(new String[]{path});
                return true;
            }
            // A file that is already missing is treated as deleted at once, without a DELETED
            // broadcast.
            cacheMap.setKeepFlag(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Handles downloader broadcasts for keys that belong to the current cache file or exist in the
     * current map. Each final result clears the key from pendingDownloads and may end the
     * foreground state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.AUDIO_CACHE_FILENAME");
            // Compared at receive time, so a download started for a file the user has since
            // switched away from no longer matches.
            boolean matchingFile = filename != null && filename.equals(currentFile);

            // A separate if and not part of the chain below. It also adds the key to the pending
            // set, which covers downloads started elsewhere, and rebroadcasts as an AudioCache
            // DOWNLOADING event.
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matchingFile || cacheMap.containsItem(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPending(key);
                    broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", key)
                            .putExtra("com.mivorio.dev137436.app386011.extra.TO_PATH", path));
                }
            }

            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matchingFile || cacheMap.containsItem(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.TO_PATH");
                    // The keep flag is set before the status, so the status listener and the save
                    // it triggers see the item as kept.
                    cacheMap.setKeepFlag(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Read before the key is removed from the set, because isPending would return
                    // false afterwards.
                    boolean wasPending = matchingFile || isPending(key);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    reportDownloaded(key, path);
                    // Only counted downloads lower the counter. For example, with two downloads
                    // active, the first result leaves 1 and the service stays in the foreground;
                    // the second gives 0, saves the updated map and removes the notification.
                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another cache file is recorded by the updater
                if (!matchingFile) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.TO_PATH");
                    // A key from another cache file that is also in the current map is updated
                    // above and is still handed to the updater here. The downloader's extras are
                    // copied first, then the file name, key and path are set under the updater's
                    // names. Its reply arrives in AudioCacheUpdaterReceiver.
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        Intent intentUpdater = new Intent("com.mivorio.dev137436.app386011.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            intentUpdater.putExtras(intent.getExtras());
                        intentUpdater.putExtra("com.mivorio.dev137436.app386011.extra.AUDIO_CACHE_FILENAME", filename);
                        intentUpdater.putExtra("com.mivorio.dev137436.app386011.extra.KEY", key);
                        intentUpdater.putExtra("com.mivorio.dev137436.app386011.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matchingFile || cacheMap.containsItem(key))) {
                    // Missing byte counts default to 0. Both values are cast to int for the
                    // notification's progress bar.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.TO_PATH");
                    // Keeps only the last path segment for the notification text. For example,
                    // "/x/y/track.mp3" gives "track.mp3". A backslash is tried if no slash is
                    // found, and a path with neither is shown whole.
                    String filename2 = "";
                    if (path != null) {
                        filename2 = path;
                        int dirIdx = path.lastIndexOf('/');
                        if (dirIdx < 0)
                            dirIdx = path.lastIndexOf('\\');
                        if (dirIdx >= 0)
                            filename2 = path.substring(dirIdx + 1);
                    }
                    Notification n = getNotificationBuilder()
                            .setContentText(filename2)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting with the foreground id replaces the notification shown by
                    // startForeground.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matchingFile || cacheMap.containsItem(key))) {
                    // Uses the same pending and counter bookkeeping as DOWNLOADED, but reports
                    // nothing apart from the status change.
                    cacheMap.setStatus(key, CacheState.CANCELLED);
                    if (matchingFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (key != null && key.length() > 0 && (matchingFile || cacheMap.containsItem(key))) {
                    // With a message, the ERROR broadcast carries the text but no FILE extra.
                    // Without one, reportError sends an empty FILE and no message.
                    cacheMap.setStatus(key, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE", errorMessage));
                    } else {
                        reportError();
                    }
                    if (matchingFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile, so results from saves started by another instance are
     * ignored. Every outcome clears savingFile so the next save can start, then loads any pending
     * file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                // The save time is taken when the broadcast arrives, not when the saver began
                // writing.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.mivorio.dev137436.app386011.extra.FILENAME", filename));
                    savingFile = "";
                    // The pending load starts only after the save finishes, so the file being
                    // loaded was not written while a save of it was still running.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    reportCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    reportError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED switches to the map only if the file is still
     * current, and a load for a file no longer current is ignored. A LOADED marked
     * MERGE_AND_DELETE folds another file into the current map and removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Set by mergeFile, so this result is the loading of another cache file to be
                    // folded in, not a switch.
                    boolean deleteNotFound = intent.getBooleanExtra("com.mivorio.dev137436.app386011.extra.MERGE_AND_DELETE", false);
                    if (deleteNotFound) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded file's registered map takes over the current map's items
                            // and becomes current, registered under currentFile. If no map is
                            // registered under the loaded name, nothing happens and no LOADED
                            // report is sent.
                            AudioCacheMap src = findMap(filename);
                            if (src != null) {
                                if (src != null) {
                                    src.deleteListener = mapListener;
                                    src.listener = cacheListener;
                                    if (src != cacheMap && cacheMap != null)
                                        src.mergeFrom(cacheMap);
                                    cacheMap = src;
                                    registerMap(currentFile, cacheMap);
                                }
                                // The merged file lives in app-private storage. It is deleted in
                                // the background, and the result of the deletion is not checked.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    DeleteFileTask task = new DeleteFileTask(
                                            new DeleteFileTask.DeleteResultListener() {
                                                @Override
                                                public void onDeleteResult(boolean success) {
                                                    // result is ignored
                                                }
                                            }
                                    );
                                    task.execute(new String[]{path});
                                }
                                // Marked as not found and dropped from the registry, so mergeFile
                                // skips it from now on even though it was loaded.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Forces the next saveIfChanged to write the merged map under the
                                // current name.
                                lastChangeTime = System.currentTimeMillis();
                                reportLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // Finds the map registered by the earlier switchToFile and attaches the
                        // listeners; merge has no effect when that map is already current.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFile))
                            pendingFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        reportLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                // A cancel is reported only for the load this service is tracking.
                if (filename != null && filename.equals(loadingFile)) {
                    reportCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge, a missing file is only marked so that later merges skip it. For a
                // normal load, it is reported as an error if it matches loadingFile.
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                boolean deleteNotFound = intent.getBooleanExtra("com.mivorio.dev137436.app386011.extra.MERGE_AND_DELETE", false);
                if (deleteNotFound) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        reportError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                boolean deleteNotFound = intent.getBooleanExtra("com.mivorio.dev137436.app386011.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are not reported; only a tracked normal load reports
                // one.
                if (!deleteNotFound && filename != null && filename.equals(loadingFile)) {
                    reportError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that finished under a cache file other than the
     * current one, keeping the pending set and the download counter consistent with
     * FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Fires the autoplay intent if one was requested, then sends DOWNLOADED whether or not
            // the key was pending. Only a pending key lowers the counter and can trigger the save
            // and the end of the foreground state.
            if ("com.mivorio.dev137436.app386011.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.KEY");
                if (key == null || key.length() == 0)
                    return;
                String path = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                // Read before the removal below, which would otherwise make the check false.
                boolean wasPending = isPending(key);
                if (wasPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    reportDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    reportDownloaded(key, path);
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.KEY");
                // A cancel or error for a key that is not pending is ignored completely, with no
                // broadcast, because no counted download is waiting on it.
                if (key == null || key.length() == 0 || !isPending(key))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.KEY");
                if (key == null || key.length() == 0 || !isPending(key))
                    return;
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}
