/*
 * Drives AudioCacheService under Robolectric against HostStandIn on port 18080, collecting the
 * local broadcasts for errors, deletions, saves and download progress. Services the cache starts,
 * such as FileDownloader, run only when runStartedServices hands each started intent to one
 * controller per class. settle repeats that and the main looper until a condition holds or ten
 * seconds pass. One test covers downloading, merging an old cache file, keeping state over a
 * restart and deleting; the other covers cancelling a queued download and the error of a missing
 * file.
 */
package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app386011.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The cache service as the screens use it, with the downloads from the host stand-in. Services it
 * starts are run here in the order they were started.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EPISODE = "http://127.0.0.1:18080/audio/episode-1.mp3";
    private static final String OLD_EPISODE = "http://127.0.0.1:18080/audio/episode-2.mp3";
    /**
     * The server does not have this file, so the second test expects its download to fail with
     * HTTP 404.
     */
    private static final String MISSING = "http://127.0.0.1:18080/audio/missing.mp3";
    private static final String EXTRA = "com.mivorio.dev137436.app386011.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, built on first use, so every intent for that class reaches
     * the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Destroyed in tearDown; the first test removes and destroys its first one early to act out a
     * restart.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HostStandIn host;
    private int startId;

    @Before
    public void setUp() throws Exception {
        host = HostStandIn.start(18080);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
        filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
        filter.addAction("com.mivorio.dev137436.app386011.AudioCacheSaver.broadcast.SAVED");
        filter.addAction(FileDownloader.ACTION_PROGRESS);
        // With DEFAULT added, the filter matches broadcasts whose intents carry that category as
        // well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> cache : caches)
            cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.stop();
    }

    /** Started and bound with START, then pointed at the shared file as the screens do. */
    private AudioCacheService start() throws Exception {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        caches.add(controller);
        // Binding yields the service instance through ServiceBinder's serviceRef.
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(intent)).serviceRef.get();
        cache.setCurrentFile("audio_cache.dat");
        cache.mergeFile("Podcast28904_cache.dat");
        return cache;
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> type) {
        return (ServiceController<T>) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    private void runStartedServices() throws Exception {
        Intent next;
        // Each started intent is taken in order and delivered with a rising start id, so
        // FileDownloader and other services run inside the test.
        while ((next = shadowOf(app).getNextStartedService()) != null)
            service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class)).withIntent(next).startCommand(0, ++startId);
    }

    private void settle(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for up to ten seconds; each pass runs newly started services and the
        // main looper's pending tasks before checking done.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    private Intent last(String action) {
        // Searches from the newest broadcast back, so the latest one of an action is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(action))
                return broadcasts.get(i);
        return null;
    }

    @Test
    public void downloadsAnEpisodeKeepsItOverARestartAndDeletesIt() throws Exception {
        // The old per-podcast cache file is merged once and then removed
        File legacy = app.getFileStreamPath("Podcast28904_cache.dat");
        AudioCacheMap old = new AudioCacheMap(null);
        // A progress of 777 for another episode, which must survive both the merge and the
        // restart.
        old.setProgress2(OLD_EPISODE, 777);
        old.writeTo(legacy);

        AudioCacheService cache = start();
        assertTrue(cache.downloadFile(EPISODE, false));
        assertEquals(CacheState.QUEUED, cache.getItem(EPISODE));
        String saved = "com.mivorio.dev137436.app386011.AudioCacheSaver.broadcast.SAVED";
        settle(() -> cache.isCached(EPISODE) && !legacy.exists() && last(saved) != null);
        File file = new File(cache.getFilePath(EPISODE));
        // The expected size is that of the file the server serves from stubs/host/audio, and the
        // last progress broadcast must report all of it.
        long size = new File("stubs/host/audio/episode-1.mp3").length();
        assertEquals(size, file.length());
        assertEquals(CacheState.DOWNLOADED, cache.getItem(EPISODE));
        assertEquals(size, last(FileDownloader.ACTION_PROGRESS).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(777, cache.getIndex(OLD_EPISODE));

        broadcasts.clear();
        Thread.sleep(5); // a change in the millisecond of the last save does not count
        cache.setProgress2(EPISODE, 4500);
        // Destroying the cache service must save the changed progress, which a fresh SAVED
        // broadcast confirms.
        caches.remove(0).destroy();
        settle(() -> last(saved) != null);
        AudioCacheService.registerMap("audio_cache.dat", null); // as in a new process

        AudioCacheService again = start();
        settle(() -> again.isCached(EPISODE));
        assertEquals(file.getPath(), again.getFilePath(EPISODE));
        assertEquals(4500, again.getIndex(EPISODE));
        assertEquals(777, again.getIndex(OLD_EPISODE));

        assertTrue(again.deleteCachedFile(EPISODE));
        settle(() -> last("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(again.isCached(EPISODE));
        assertEquals(CacheState.READY, again.getItem(EPISODE));
    }

    @Test
    public void cancelsAQueuedDownloadAndReportsAFailedOne() throws Exception {
        AudioCacheService cache = start();
        // Pausing FileDownloader's worker looper, read by reflection, keeps both downloads queued
        // so EPISODE can be cancelled before it starts.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service(FileDownloader.class).get(), "mServiceLooper"));
        worker.pause();
        cache.downloadFile(EPISODE, false);
        cache.downloadFile(MISSING, false);
        cache.cancelDownload(EPISODE);
        // The download requests reach FileDownloader only now, after the cancel, and wait on the
        // paused looper until unPause.
        runStartedServices();
        worker.unPause();
        settle(() -> cache.getItem(MISSING) == CacheState.ERROR);
        assertEquals(CacheState.CANCELLED, cache.getItem(EPISODE));
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());
        // the list screens show the ERROR_MESSAGE of the cache's error broadcast
        boolean shown = false;
        // Any collected broadcast may carry the message, so all are scanned rather than only the
        // last.
        for (Intent error : broadcasts)
            shown |= "HTTP 404 Not Found".equals(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(shown);
    }
}
