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
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Podcasts 28906, 28909 (lists expanded from their feeds on the host stand-in) and 28910 (list
 * from its arrays, with a live stream on the SHOUTcast stand-in), opened from the home screen and
 * played through AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastGroup6Test {
    private static final String P = "com.mivorio.dev137436.app386011.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> ids() {
        return Arrays.asList(new Object[][] {{"28906"}, {"28909"}, {"28910"}});
    }

    private final String id;
    private final boolean fromFeed;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private HostStandIn host;
    private AudioService audio;
    private int startId;

    public PodcastGroup6Test(String id) {
        this.id = id;
        fromFeed = !id.equals("28910");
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
        // screens of earlier tests stay registered in the process-wide broadcast manager: start afresh
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast" + id + "_cache.dat", null);
        for (int i = 1; i <= 8; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18080/audio/episode-" + i + ".mp3"), new MediaInfo(60000, 10));
        // a screen's bindService gets the services run here
        bindTo(service(AudioCacheService.class).get(), P + "AudioCache.action.START");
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
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_classes)).indexOf(P + "Podcast" + id);
        list.performItemClick(null, row, row);
        Activity screen = start(shadowOf(home).getNextStartedActivity());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == (fromFeed ? 4 : 3));
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return screen;
    }

    private static RecyclerView.LayoutManager rows(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
    }

    private static Playlist playlist(Activity screen) {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private void click(Activity screen, int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        run(() -> true);
    }

    private void option(Activity screen, int itemId) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(itemId));
        run(() -> true);
    }

    /** Long-presses a row: the titles of the context menu its code builds for that row's state. */
    private static String longPress(Activity screen, int row) {
        return longPress(rows(screen).findViewByPosition(row));
    }

    private static String longPress(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titles.append(menu.getItem(i).getTitle()).append(';');
        return titles.toString();
    }

    private void choose(Activity screen, int row, int title) throws Exception {
        choose(screen, rows(screen).findViewByPosition(row), title);
    }

    private void choose(Activity screen, View view, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title)))
                screen.onContextItemSelected(menu.getItem(i));
        run(() -> true);
    }

    private static String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private String rowTitle(Activity screen, int row) {
        return ((TextView) rows(screen).findViewByPosition(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listsItsEpisodes() throws Exception {
        Activity screen = openList();
        assertEquals(app.getString(app.getResources().getIdentifier("Podcast" + id + "_activity_title", "string", app.getPackageName())), screen.getTitle().toString());
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier("Podcast" + id + "_track_titles", "array", app.getPackageName()));
        assertEquals(titles[fromFeed ? 1 : 0], rowTitle(screen, fromFeed ? 2 : 0));
        // the feed's episodes come first, and the expanded list is kept as a file
        assertEquals(fromFeed, rowTitle(screen, 0).endsWith("episode 2") && app.getFileStreamPath("Podcast" + id + "_playlist.json").exists());
    }

    @Test
    public void musicControlsPlayPauseStopAndMoveThroughTheList() throws Exception {
        Activity screen = openList();
        int selected = playlist(screen).getCurrentIndex();
        click(screen, R.id.next); // nothing plays: next only moves the selection
        assertEquals(selected + 1, playlist(screen).getCurrentIndex());
        click(screen, R.id.prev);
        assertFalse(audio.isPlaying());
        click(screen, R.id.play);
        run(() -> audio.isPlaying() && audio.getPosition() > 0);
        assertEquals(playlist(screen).getItem(0).title, audio.getCurrentItem().title);
        Intent back = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Podcast" + id, back.getComponent().getClassName()); // the notification leads back here
        click(screen, R.id.next);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        click(screen, R.id.prev);
        run(() -> audio.isPlaying() && audio.trackIndex == 0);
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        click(screen, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatModesFromTheOptionsMenu() throws Exception {
        Activity screen = openList();
        option(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(screen).repeatMode);
        option(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        option(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressStreamsThenPausesRewindsAndStops() throws Exception {
        Activity screen = openList();
        assertEquals(app.getString(R.string.audio_context_menu_stream) + ";", longPress(screen, 1));
        choose(screen, 1, R.string.audio_context_menu_stream);
        run(() -> audio.isPlaying() && audio.trackIndex == 1 && audio.getPosition() > 0);
        assertTrue(longPress(screen, 1).endsWith(app.getString(R.string.audio_context_menu_pause) + ";"
                + app.getString(R.string.audio_context_menu_stop) + ";" + app.getString(R.string.audio_context_menu_rewind) + ";"));
        choose(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        choose(screen, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, audio.getPosition());
        choose(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Activity screen = openList();
        Menu menu = new ContextMenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertEquals(fromFeed, menu.findItem(R.id.refresh) != null); // offered only for a list with a feed
        if (!fromFeed)
            return;
        Playlist before = playlist(screen);
        option(screen, R.id.refresh);
        run(() -> playlist(screen) != before && playlist(screen).size() == before.size());
        assertEquals(before.getItem(0).title, playlist(screen).getItem(0).title);
    }

    private Activity openEpisode(Activity screen, int row) throws Exception {
        rows(screen).findViewByPosition(row).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(P + "Podcast" + id + "_Episode", opened.getComponent().getClassName());
        return start(opened);
    }

    @Test
    public void rowTapOpensTheEpisodeWhichPlaysPausesSeeksRewindsAndStops() throws Exception {
        Activity screen = openList();
        Activity episode = openEpisode(screen, 1);
        AudioItem item = playlist(screen).getItem(1);
        assertEquals(item.title, text(episode, R.id.title_text));
        assertTrue(text(episode, R.id.description_text).contains(item.description));
        assertEquals(fromFeed, text(episode, R.id.date_text).contains("2024"));
        click(episode, R.id.play);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        run(() -> seekBar.getMax() == 60000);
        assertEquals(app.getString(R.string.cache_state_playing), text(episode, R.id.status_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(episode, R.id.time_current)); // the time follows the playback
        assertEquals("1:00", text(episode, R.id.time_total));
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(app.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true); // the user drags the bar
        run(() -> audio.getPosition() == 30000);
        assertEquals("0:30", text(episode, R.id.time_current));
        option(episode, R.id.rewind);
        run(() -> audio.getPosition() == 0);
        option(episode, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() throws Exception {
        Activity screen = openList();
        choose(screen, 1, R.string.audio_context_menu_stream);
        run(() -> audio.isPlaying());
        option(screen, R.id.goto_current_track);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        Activity episode = start(opened);
        assertEquals(playlist(screen).getItem(1).title, text(episode, R.id.title_text));
        Activity other = openEpisode(screen, 0);
        option(other, R.id.goto_current_track);
        assertEquals(playlist(screen).getItem(1).title, text(other, R.id.title_text));
    }

    @Test
    public void episodeLongPressPausesRewindsAndStops() throws Exception {
        Activity episode = openEpisode(openList(), 1);
        View buttons = episode.findViewById(R.id.buttons);
        String stop = app.getString(R.string.audio_context_menu_stop) + ";", rewind = app.getString(R.string.audio_context_menu_rewind) + ";";
        assertEquals(app.getString(R.string.audio_context_menu_stream) + ";", longPress(buttons));
        choose(episode, buttons, R.string.audio_context_menu_stream);
        run(() -> audio.isPlaying() && audio.getPosition() > 0);
        assertTrue(longPress(buttons).endsWith(app.getString(R.string.audio_context_menu_pause) + ";" + stop + rewind));
        choose(episode, buttons, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        assertEquals(stop + rewind, longPress(buttons));
        choose(episode, buttons, R.string.audio_context_menu_rewind);
        assertEquals(0, audio.getPosition());
        choose(episode, buttons, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStreamStatistics() throws Exception {
        ShoutcastStandIn shoutcast = fromFeed ? null : ShoutcastStandIn.start(18000, new java.io.File("stubs/host/audio/live.mp3"), 32);
        try {
            Activity screen = openList();
            int row = fromFeed ? 1 : 2;
            // the code handles the track-info item (6) but does not add it to the row menu
            screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, row, 0, "info"));
            run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                    && ShadowDialog.getLatestDialog().isShowing());
            android.app.Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(playlist(screen).getItem(row).title));
            if (fromFeed)
                assertEquals("Mivorio Stand-in Host", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            else
                assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains(app.getString(R.string.metadata_max_listeners, 32)));
            screen.showDialog(3); // the waiting dialog with no track to look up (as after a restore) gives up
            run(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            if (shoutcast != null)
                shoutcast.stop();
        }
    }

    @Test
    public void downloadPlayModeFromThePreferencesCachesTheEpisodeWhichPlaysFromTheCacheUntilDeleted() throws Exception {
        Activity screen = openList();
        option(screen, R.id.preferences);
        assertEquals(P + "PodcastPreferences", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // as the preferences screen keeps the choice
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity episode = openEpisode(screen, 1);
        String uri = playlist(screen).getItem(1).uri;
        AudioCacheService cache = service(AudioCacheService.class).get();
        click(episode, R.id.play);
        run(() -> cache.isCached(uri));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(episode, R.id.status_text));
        assertFalse(audio.isPlaying());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new MediaInfo(60000, 10));
        click(episode, R.id.play);
        run(() -> audio.isPlaying() && audio.getPosition() > 0);
        assertTrue(audio.isPlayingFromCache());
        click(episode, R.id.pause);
        assertEquals(audio.getPosition(), cache.getIndex(uri)); // the position is saved
        option(episode, R.id.stop);
        assertTrue(longPress(screen, 1).contains(app.getString(R.string.audio_context_menu_delete)));
        java.io.File file = new java.io.File(cache.getFilePath(uri));
        choose(screen, 1, R.string.audio_context_menu_delete);
        run(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }
}
