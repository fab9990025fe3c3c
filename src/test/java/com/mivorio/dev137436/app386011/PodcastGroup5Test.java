package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Podcasts 28904 and 9118 (expanded from their feeds on the host stand-in; 9118's list screen is
 * written after 28904's) and 9116 (its tracks from its arrays, one a live stream) as a user meets
 * them: opened from the home screen, played through AudioService, their episode screens opened.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastGroup5Test {
    private static final String P = "com.mivorio.dev137436.app386011.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> ids() {
        return Arrays.asList(new Object[][] {{"28904", 4}, {"9116", 3}, {"9118", 4}});
    }

    private final String id;
    private final int rows;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private HostStandIn host;
    private AudioService audio;
    private AudioCacheService cache;
    private int startId;

    public PodcastGroup5Test(String id, int rows) {
        this.id = id;
        this.rows = rows;
    }

    @Before
    public void setUp() throws Exception {
        for (long end = System.currentTimeMillis() + 60000; host == null; Thread.sleep(100)) {
            try {
                host = HostStandIn.start(18080);
            } catch (BindException e) { // another test holds the port for a while
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
        // a fresh process: no playlist left in the manager, no screen of an earlier test listening
        ReflectionHelpers.setStaticField(Class.forName(P + "Podcast" + id + "_PlaylistManager"), "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast" + id + "_cache.dat", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(source.toString().endsWith("/stream") ? -1 : 60000, 10));
        cache = service(AudioCacheService.class).get();
        bindTo(cache, P + "AudioCache.action.START");
        audio = service(AudioService.class).get();
        bindTo(audio, P + "audio.action.START", P + "audio.action.PLAY");
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        host.stop();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> type) {
        return (ServiceController<T>) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** A screen's bindService gets the service run here. */
    private void bindTo(Service service, String... actions) {
        for (String action : actions)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()),
                    new ComponentName(app, service.getClass()), service.onBind(null));
    }

    /** Runs the services started so far, then the main looper, until done() or 10 s. */
    private void run(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null)
                service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class)).withIntent(next).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private Activity start(Intent opened) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        run(() -> true);
        return screen;
    }

    /** Opens the podcast from the home screen and waits for its episodes. */
    private Activity openList() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_classes)).indexOf(P + "Podcast" + id);
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, row, row);
        Activity screen = start(shadowOf(home).getNextStartedActivity());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return screen;
    }

    private static Playlist playlist(Activity screen) {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private static View row(Activity screen, int row) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(row);
    }

    private static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private void click(Activity screen, int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        run(() -> true);
    }

    /** Chooses an item of the options menu as the screen builds it; false when it offers none. */
    private boolean option(Activity screen, int itemId) throws Exception {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(itemId);
        if (item == null || !item.isVisible())
            return false;
        screen.onOptionsItemSelected(item);
        run(() -> true);
        return true;
    }

    /** Long-presses a row: the groups of the context menu it offers, then picks group pick. */
    private List<Integer> longPress(Activity screen, int index, int pick) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == pick)
                screen.onContextItemSelected(menu.getItem(i));
        run(() -> true);
        return groups;
    }

    @Test
    public void listsItsEpisodes() throws Exception {
        Activity screen = openList();
        assertEquals(app.getString(app.getResources().getIdentifier("Podcast" + id + "_activity_title", "string", app.getPackageName())), screen.getTitle().toString());
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier("Podcast" + id + "_track_titles", "array", app.getPackageName()));
        assertEquals(titles[2], ((TextView) row(screen, rows - 1).findViewById(R.id.row_title)).getText().toString());
        if (rows == 4) { // the feed's episodes stand in for its entry, and the list is kept
            assertTrue(((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString().endsWith("episode 2"));
            assertTrue(app.getFileStreamPath("Podcast" + id + "_playlist.json").exists());
        }
    }

    @Test
    public void musicControlsPlayPauseSkipAndStop() throws Exception {
        Activity screen = openList();
        click(screen, R.id.next); // nothing plays: next only moves the list's current track
        assertFalse(audio.isPlaying());
        assertEquals(0, playlist(screen).getCurrentIndex());
        click(screen, R.id.play);
        run(() -> audio.isPlaying() && audio.trackIndex == 0);
        click(screen, R.id.next);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        click(screen, R.id.prev);
        run(() -> audio.isPlaying() && audio.trackIndex == 0);
        run(() -> !text(screen, R.id.time_current).equals("0:00"));
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        click(screen, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatFromTheOptionsMenuAndTheIndicator() throws Exception {
        Activity screen = openList();
        click(screen, R.id.play);
        assertTrue(option(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        assertTrue(option(screen, R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertTrue(option(screen, R.id.shuffle_mode_on)); // the code leaves shuffle to super: no change
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void longPressStreamsPausesRewindsAndStops() throws Exception {
        Activity screen = openList();
        assertEquals(Arrays.asList(14), longPress(screen, 1, 14));
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        run(() -> audio.getPosition() > 0);
        assertEquals(Arrays.asList(14, 16, 17, 18), longPress(screen, 1, 16)); // the code offers stream while it plays
        assertTrue(audio.isPaused());
        assertEquals(Arrays.asList(14, 17, 18), longPress(screen, 1, 18));
        run(() -> audio.getPosition() == 0);
        longPress(screen, 1, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void longPressPlaysACachedEpisodeFromTheCacheAndDeletesIt() throws Exception {
        Activity screen = openList();
        String uri = playlist(screen).getUri(0);
        cache.downloadFile(uri, false);
        run(() -> cache.isCached(uri));
        assertEquals(Arrays.asList(15, 19), longPress(screen, 0, 15));
        run(() -> audio.isPlaying() && audio.trackIndex == 0);
        assertTrue(audio.isPlayingFromCache());
        longPress(screen, 0, 19);
        run(() -> !cache.isCached(uri));
        run(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshExpandsTheFeedAgainWhereThereIsOne() throws Exception {
        Activity screen = openList();
        Playlist before = playlist(screen);
        assertEquals(rows == 4, option(screen, R.id.refresh));
        if (rows == 4)
            run(() -> playlist(screen) != before && playlist(screen).size() == 4);
    }

    @Test
    public void preferencesOpen() throws Exception {
        Activity screen = openList();
        assertTrue(option(screen, R.id.preferences));
        assertEquals(P + "PodcastPreferences", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowTapOpensTheEpisodeWhichPlaysPausesSeeksRewindsAndStops() throws Exception {
        Activity screen = openList();
        row(screen, 1).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(P + "Podcast" + id + "_Episode", opened.getComponent().getClassName());
        Activity episode = start(opened);
        AudioItem item = playlist(screen).getItem(1);
        assertEquals(item.title, text(episode, R.id.title_text));
        assertTrue(text(episode, R.id.description_text).contains(item.description));
        assertTrue(rows == 3 || text(episode, R.id.date_text).contains("2024")); // the feed's pubDate
        click(episode, R.id.play);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        run(() -> ((SeekBar) episode.findViewById(R.id.seekbar)).getMax() == 60000);
        assertEquals("1:00", text(episode, R.id.time_total));
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, episode.findViewById(R.id.seekbar), "setProgressInternal", // as a user drags it
                ReflectionHelpers.ClassParameter.from(int.class, 30000), ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        run(() -> audio.getPosition() == 30000);
        assertEquals("0:30", text(episode, R.id.time_current));
        assertTrue(option(episode, R.id.rewind));
        run(() -> audio.getPosition() == 0);
        assertTrue(option(episode, R.id.stop));
        assertTrue(audio.isStopped());
    }

    @Test
    public void downloadPlayModeFromThePreferencesDownloadsThenPlaysFromTheCache() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity screen = openList();
        row(screen, 1).performClick();
        Activity episode = start(shadowOf(screen).getNextStartedActivity());
        String uri = playlist(screen).getUri(1);
        click(episode, R.id.play);
        run(() -> cache.isCached(uri) && text(episode, R.id.status_text).equals(app.getString(R.string.cache_state_downloaded)));
        assertTrue(audio.isStopped()); // downloadFile(uri, true) names no play intent to send
        click(episode, R.id.play);
        run(() -> audio.isPlaying() && audio.isPlayingFromCache() && audio.trackIndex == 1);
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() throws Exception {
        Activity screen = openList();
        longPress(screen, 1, 14);
        run(() -> audio.isPlaying());
        assertTrue(option(screen, R.id.goto_current_track));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        assertEquals(playlist(screen).getItem(1).title, text(start(opened), R.id.title_text));
    }
}
