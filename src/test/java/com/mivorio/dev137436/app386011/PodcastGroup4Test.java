package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.BindException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Podcasts 28907, 28908, 9115 and 9117 as a user meets them: opened from the home screen, their list
 * expanded from the feed on the host stand-in, played through AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastGroup4Test {
    private static final String P = "com.mivorio.dev137436.app386011.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> ids() {
        return Arrays.asList(new Object[][] {{"28907"}, {"28908"}, {"9115"}, {"9117"}});
    }

    private final String id;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private HostStandIn host;
    private AudioService audio;
    private AudioCacheService cache;
    private int startId;

    public PodcastGroup4Test(String id) {
        this.id = id;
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast" + id + "_cache.dat", null);
        for (int i = 1; i <= 8; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18080/audio/episode-" + i + ".mp3"), new MediaInfo(60000, 10));
        // a screen's bindService gets the services run here
        cache = service(AudioCacheService.class).get();
        bindTo(cache, P + "AudioCache.action.START");
        audio = service(AudioService.class).get();
        bindTo(audio, P + "audio.action.START", P + "audio.action.PLAY");
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        if (host != null)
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

    /** Opens the podcast from the home screen and waits for its episodes. */
    private Activity openList() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_classes)).indexOf(P + "Podcast" + id);
        list.performItemClick(null, row, row);
        Intent opened = shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // expanded from the feed and saved: no more broadcasts from the playlist manager
        run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4
                && "SAVED".equals(app.getSharedPreferences(P + "Podcast" + id + ".PlaylistManager", 0).getString("STATUS", "")));
        run(() -> true);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return screen;
    }

    private static String rowTitle(Activity screen, int row) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((TextView) recycler.getLayoutManager().findViewByPosition(row).findViewById(R.id.row_title)).getText().toString();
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
    private static ContextMenuBuilder longPress(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        return menu;
    }

    private static String titles(ContextMenuBuilder menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titles.append(menu.getItem(i).getTitle()).append(';');
        return titles.toString();
    }

    private void choose(Activity screen, int row, String title) throws Exception {
        ContextMenuBuilder menu = longPress(screen, row);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                screen.onContextItemSelected(menu.getItem(i));
        run(() -> true);
    }

    private String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsTheFeedsEpisodesAndTheSamples() throws Exception {
        Activity screen = openList();
        assertEquals(app.getString(app.getResources().getIdentifier("Podcast" + id + "_activity_title", "string", app.getPackageName())), screen.getTitle().toString());
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier("Podcast" + id + "_track_titles", "array", app.getPackageName()));
        assertEquals(titles[1], rowTitle(screen, 2));
        assertEquals(titles[2], rowTitle(screen, 3));
        assertTrue(rowTitle(screen, 0).endsWith("episode 2"));
        assertTrue(app.getFileStreamPath("Podcast" + id + "_playlist.json").exists());
    }

    @Test
    public void musicControlsPlayPauseStopAndMoveThroughTheList() throws Exception {
        Activity screen = openList();
        click(screen, R.id.next); // nothing plays: next only moves the selection
        assertEquals(0, playlist(screen).getCurrentIndex());
        assertFalse(audio.isPlaying());
        click(screen, R.id.play);
        run(() -> audio.isPlaying());
        assertEquals(playlist(screen).getItem(0), audio.getCurrentItem());
        click(screen, R.id.next);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        click(screen, R.id.prev);
        run(() -> audio.isPlaying() && audio.trackIndex == 0);
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist(screen).state);
        click(screen, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatModesFromTheOptionsMenu() throws Exception {
        Activity screen = openList();
        option(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        option(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(screen).repeatMode);
        assertEquals("ONE_TRACK", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        option(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
    }

    @Test
    public void longPressStreamsThenPausesStopsAndRewinds() throws Exception {
        Activity screen = openList();
        String stream = app.getString(R.string.audio_context_menu_stream);
        assertEquals(stream + ";", titles(longPress(screen, 1)));
        choose(screen, 1, stream);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        run(() -> audio.getPosition() > 0);
        assertEquals(stream + ";" + app.getString(R.string.audio_context_menu_pause) + ";" + app.getString(R.string.audio_context_menu_stop) + ";"
                + app.getString(R.string.audio_context_menu_rewind) + ";", titles(longPress(screen, 1)));
        choose(screen, 1, app.getString(R.string.audio_context_menu_pause));
        assertTrue(audio.isPaused());
        choose(screen, 1, app.getString(R.string.audio_context_menu_rewind));
        assertEquals(0, audio.getPosition());
        choose(screen, 1, app.getString(R.string.audio_context_menu_stop));
        assertTrue(audio.isStopped());
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Activity screen = openList();
        Playlist before = playlist(screen);
        option(screen, R.id.refresh);
        run(() -> playlist(screen) != before && playlist(screen).size() == 4);
        assertTrue(rowTitle(screen, 0).endsWith("episode 2"));
    }

    @Test
    public void preferencesOpen() throws Exception {
        Activity screen = openList();
        option(screen, R.id.preferences);
        assertEquals(P + "PodcastPreferences", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity openEpisode(Activity screen, int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(row).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(P + "Podcast" + id + "_Episode", opened.getComponent().getClassName());
        Activity episode = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        run(() -> true);
        return episode;
    }

    @Test
    public void rowTapOpensTheEpisodeWhichPlaysPausesSeeksStopsAndRewinds() throws Exception {
        Activity screen = openList();
        Activity episode = openEpisode(screen, 0);
        AudioItem item = playlist(screen).getItem(0);
        assertEquals(item.title, text(episode, R.id.title_text));
        assertTrue(text(episode, R.id.description_text).contains(item.description));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        click(episode, R.id.play);
        run(() -> audio.isPlaying() && audio.trackIndex == 0);
        run(() -> ((SeekBar) episode.findViewById(R.id.seekbar)).getMax() == 60000);
        assertEquals("1:00", text(episode, R.id.time_total));
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true); // the user drags it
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
        choose(screen, 2, app.getString(R.string.audio_context_menu_stream));
        run(() -> audio.isPlaying());
        option(screen, R.id.goto_current_track);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));
        Activity episode = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        run(() -> true);
        assertEquals(playlist(screen).getItem(2).title, text(episode, R.id.title_text));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheEpisodeFile() throws Exception {
        Activity screen = openList();
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 0, 0, "info")); // the code's track-info item
        run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Mivorio Stand-in Host", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(playlist(screen).getItem(0).title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void downloadPlayModeCachesTheEpisodeWhichThenPlaysFromTheCacheAndIsDeleted() throws Exception {
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity screen = openList();
        String uri = playlist(screen).getItem(2).uri;
        Activity episode = openEpisode(screen, 2);
        click(episode, R.id.play);
        run(() -> cache.isCached(uri));
        assertFalse(audio.isPlaying());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new MediaInfo(60000, 10));
        click(episode, R.id.play);
        run(() -> audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
        click(episode, R.id.pause);
        choose(screen, 2, app.getString(R.string.audio_context_menu_stop));
        choose(screen, 2, app.getString(R.string.audio_context_menu_delete));
        run(() -> !cache.isCached(uri));
    }
}
