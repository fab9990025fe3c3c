/*
 * Drives AudioService under Robolectric as the podcast screens do: bind hands over the playlist
 * built from Podcast9116's resource arrays, send delivers action intents as start commands, and
 * idle runs the services those start and then advances the main looper by simulated milliseconds,
 * so tracks prepare and finish. Each track is registered with a 1000 ms duration and a 10 ms
 * preparation delay. Broadcasts of state, position, track, text and error are collected in order,
 * and states() and last() read them back. setUp clears AudioService's static loadedPlaylist and
 * the broadcast manager's singleton so nothing from an earlier test carries in.
 */
package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app386011.AudioService.PlaybackState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioService driven as the podcast screens drive it: bound, handed Podcast9116's playlist, then
 * started with PLAY, PAUSE, NEXT and STOP. Tracks play through Robolectric's media player, which
 * knows the host stand-in's URLs as one-second tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcasts.
     */
    private static final String P = "com.mivorio.dev137436.app386011.";
    /**
     * The file of track 0, as the PAUSE and cache assertions check.
     */
    private static final String EPISODE = "http://127.0.0.1:18080/audio/episode-3.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * One controller per service class, created on first use; every intent for a class goes to
     * that one instance, and tearDown destroys them all.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Playlist playlist;
    private AudioService service;
    /**
     * Shared by deliver and idle so start ids keep rising across both.
     */
    private int startId;

    @Before
    public void setUp() {
        // AudioService keeps its loaded playlist in a static field, which would otherwise carry
        // from one test into the next.
        ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
        // a new broadcast manager, without the receivers of screens that other tests left open
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (String url : app.getResources().getStringArray(R.array.Podcast9116_track_files))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 10));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // the list screen's own playlist, built from its arrays
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The same id travels as PLAYLIST_ID in the cache test's PLAY intent.
        expander.id = "Podcast9116/podcast_playlist_386011_137436_9116";
        playlist = expander.withResources(app, R.array.Podcast9116_track_files, R.array.Podcast9116_track_titles,
                R.array.Podcast9116_track_descriptions, R.array.Podcast9116_track_types).build();
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> type) {
        return (ServiceController<T>) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Binds as a screen's onStart does; a bound screen hands over its playlist. */
    private AudioService bind(Playlist handed) {
        // PLAYER_TYPE 2 is the value the STATE_CHANGED broadcast is checked to carry back.
        Intent intent = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 2);
        AudioService bound = (AudioService) ((ServiceBinder<?>) service(AudioService.class).get().onBind(intent)).serviceRef.get();
        // idle(0) runs the services that binding started and the looper's due tasks without
        // advancing time.
        idle(0);
        // With null the service keeps no playlist, as after a restart; otherwise the handover
        // marks it active with player type 2.
        if (handed != null) {
            bound.setPlaylist(handed);
            bound.playerType = 2;
            bound.setActive(true);
        }
        return bound;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // -2 attaches neither track index nor player type, as for PAUSE, NEXT and STOP.
        if (trackIndex != -2)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 2);
        deliver(intent);
    }

    private void deliver(Intent intent) {
        // startCommand runs onStartCommand at once, so a check right after send sees its immediate
        // effect, such as Preparing after PLAY.
        service(AudioService.class).withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs what the services started, in order, then the main looper for ms of play. */
    private void idle(long ms) {
        Intent next;
        // Services started by the one under test run in the order they were started, each with the
        // next start id.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            try {
                service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class)).withIntent(next).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // idleFor advances simulated time, so the player's preparation and completion callbacks
        // within that span fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The STATE extra of each STATE_CHANGED broadcast, oldest first.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("STATE_CHANGED"))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        return states;
    }

    private Intent last(String broadcast) {
        // The last match wins, so the latest broadcast of an action is returned; null when none
        // came.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast." + broadcast))
                found = intent;
        return found;
    }

    @Test
    public void playsPausesAndStopsATrackWithItsBroadcastsAndNotification() {
        service = bind(playlist);
        // Before any PLAY the current item is the shared empty AudioItem.
        assertSame(AudioItem.empty(), service.getCurrentItem());
        send("PLAY", 0);
        // Right after PLAY the track is still preparing; 50 ms of looper time covers its 10 ms
        // preparation.
        assertEquals(PlaybackState.Preparing, service.getState());
        idle(50);
        assertEquals(PlaybackState.Playing, playlist.state);
        assertEquals(List.of("Preparing", "Playing"), states());
        Intent playing = last("STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertSame(playlist.getItem(0), playing.getParcelableExtra(P + "extra.CURRENT_ITEM"));
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(0, service.trackIndex);
        // Track 0 plays from its URL, not from the cache, and reports the 1000 ms duration
        // registered in setUp.
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Morning Radio: sample 3", service.getNowPlayingText());

        // the notification leads back to the list screen
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The content intent's saved intent shows which activity it opens and carries the
        // fromNotification flag.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Podcast9116", back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.audio_manager_notification_channel), manager.getNotificationChannel(notification.getChannelId()).getName());

        send("PAUSE", -2);
        assertTrue(service.isPaused());
        assertEquals(EPISODE, last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
        send("PLAY", 0); // the same track resumes
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());

        send("STOP", -2);
        assertEquals(PlaybackState.Stopped, service.getState());
        // After STOP the broadcast still names the stopped track while the service's current item
        // falls back to empty.
        assertSame(playlist.getItem(0), last("STATE_CHANGED").getParcelableExtra(P + "extra.CURRENT_ITEM"));
        assertSame(AudioItem.empty(), service.getCurrentItem());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void advancesByRepeatAndShuffleModes() {
        service = bind(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // 1100 ms covers the 10 ms preparation, the 1000 ms track and a second preparation;
        // ONE_TRACK replays track 1, so Preparing appears twice.
        idle(1100); // the track ends and plays again
        assertEquals(1, service.trackIndex);
        assertEquals(2, states().stream().filter("Preparing"::equals).count());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        idle(1100); // from the last track to the first
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        idle(1100); // no track after the last
        assertTrue(service.isStopped());

        // Shuffle is set on the playlist itself, not through the service.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("PLAY", 1);
        send("NEXT", -2);
        // With shuffle, NEXT must leave track 1, and the broadcast, the service and the playlist
        // must then agree on the chosen index.
        assertNotEquals(1, service.trackIndex);
        assertEquals(service.trackIndex, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(service.trackIndex, playlist.getCurrentIndex());
    }

    @Test
    public void seeksAndStartsAtSeekTo() {
        service = bind(playlist);
        // SEEK_TO 300 makes track 0 start 300 ms in once prepared.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.SEEK_TO", 300);
        deliver(play);
        idle(10); // prepared
        assertEquals(300, service.getPosition());
        service.seekTo(700);
        idle(0);
        assertEquals(700, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(700, service.getPosition());
        idle(400); // 300 ms of play to the end, then on to the next track
        assertEquals(1, service.trackIndex);
    }

    @Test
    public void playsADownloadedEpisodeFromTheCacheOnceItsPlaylistIsLoaded() throws Exception {
        // The cache downloads from HostStandIn on port 18080, which finally stops even when an
        // assertion fails.
        HostStandIn host = HostStandIn.start(18080);
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AudioCacheService.registerMap("audio_cache.dat", null);
            // Saves the playlist as Podcast9116_playlist.json so the PLAYLIST_LOAD_INTENT can load
            // it into a service that has none.
            new Playlist.PlaylistLoader(playlist).save(app, "Podcast9116_playlist.json");
            Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
            AudioCacheService cache = (AudioCacheService) ((ServiceBinder<?>) service(AudioCacheService.class).get().onBind(start)).serviceRef.get();
            cache.setCurrentFile("audio_cache.dat");
            // Makes bindService for AudioCacheService return this same cache instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
            service = bind(null); // a service without the playlist, as after a restart

            // "download and play", with the PLAY intent the list screen builds for it
            Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                    .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYER_TYPE", 2)
                    .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                    .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast9116_PlaylistManager.getActionPrefix())
                    .putExtra(P + "extra.TITLE", playlist.getItem(0).title)
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                            Podcast9116_PlaylistManager.createLoadIntent(app, "Podcast9116_playlist.json"), 0));
            // startDownload gets the PLAY PendingIntent built above; the loop below waits for the
            // player to start.
            assertTrue(cache.startDownload(EPISODE, false, true, PendingIntent.getService(app, 2, play, 0)));
            // The downloaded file's path is registered as a one-second source, since the player
            // plays only registered sources.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(EPISODE)), new MediaInfo(1000, 10));
            // Polls for up to ten seconds of real time, each pass running started services and 10
            // ms of looper time, until the service plays.
            for (long end = System.currentTimeMillis() + 10000; !service.isPlaying() && System.currentTimeMillis() < end; Thread.sleep(10))
                idle(10);
            // The service must now play the cached file of track 0 and hold the playlist named by
            // the intent's id.
            assertTrue(service.isPlayingFromCache());
            assertEquals(EPISODE, service.getCurrentItem().uri);
            assertEquals(playlist.id, service.getPlaylist().id);
            idle(200);
            send("PAUSE", -2);
            // Pausing stores the playback position as the cache's index for the episode.
            assertEquals(service.getPosition(), cache.getIndex(EPISODE));
        } finally {
            host.stop();
        }
    }
}
