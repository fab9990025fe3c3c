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
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Podcasts 9097, 9113, 9114 and 28903, their lists expanded from their feeds on the host
 * stand-in, as a user meets them: opened from the home screen, played through AudioService,
 * their episode screens opened from a row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastGroup1Test {
    private static final String P = "com.mivorio.dev137436.app386011.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> ids() {
        return Arrays.asList(new Object[][] {{"9097"}, {"9113"}, {"9114"}, {"28903"}});
    }

    private final String id;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private HostStandIn host;
    private AudioService audio;
    private AudioCacheService cache;
    private int startId;

    public PodcastGroup1Test(String id) {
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
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 10));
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
        // the feed expanded and the playlist manager done with saving it
        run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4
                && "SAVED".equals(app.getSharedPreferences(P + "Podcast" + id + ".PlaylistManager", 0).getString("STATUS", null)));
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

    private static String text(View view, int viewId) {
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    private static String text(Activity screen, int viewId) {
        return text(screen.getWindow().getDecorView(), viewId);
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
    public void listsTheFeedsEpisodesAndTheSamples() throws Exception {
        Activity screen = openList();
        assertEquals(app.getString(app.getResources().getIdentifier("Podcast" + id + "_activity_title", "string", app.getPackageName())), screen.getTitle().toString());
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier("Podcast" + id + "_track_titles", "array", app.getPackageName()));
        assertTrue(text(row(screen, 0), R.id.row_title).endsWith("episode 2"));
        assertEquals(titles[1], text(row(screen, 2), R.id.row_title));
        assertEquals(titles[2], text(row(screen, 3), R.id.row_title));
        run(() -> app.getFileStreamPath("Podcast" + id + "_playlist.json").exists());
    }

    @Test
    public void musicControlsPlayPauseSkipAndStop() throws Exception {
        Activity screen = openList();
        click(screen, R.id.play);
        run(() -> audio.isPlaying() && audio.trackIndex == 0);
        assertEquals(Typeface.BOLD, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getTypeface().getStyle());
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
    public void repeatAndShuffleFromTheOptionsMenu() throws Exception {
        Activity screen = openList();
        click(screen, R.id.play);
        assertTrue(option(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        assertTrue(option(screen, R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertTrue(option(screen, R.id.shuffle_mode_on)); // the code leaves shuffle to super: no change
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void longPressStreamsPausesRewindsAndStops() throws Exception {
        Activity screen = openList();
        assertEquals(Arrays.asList(14), longPress(screen, 1, 14));
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        run(() -> audio.getPosition() > 0);
        // the cache marks the track streaming only at the screen's next cache sync: stream stays offered
        assertEquals(Arrays.asList(14, 16, 17, 18), longPress(screen, 1, 16));
        assertTrue(audio.isPaused());
        assertEquals(Arrays.asList(14, 17, 18), longPress(screen, 1, 18));
        run(() -> audio.getPosition() == 0);
        assertEquals(Arrays.asList(14, 17), longPress(screen, 1, 17));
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
    public void refreshExpandsTheFeedAgain() throws Exception {
        Activity screen = openList();
        Playlist before = playlist(screen);
        assertTrue(option(screen, R.id.refresh));
        run(() -> playlist(screen) != before && playlist(screen).size() == 4);
        assertTrue(text(row(screen, 0), R.id.row_title).endsWith("episode 2"));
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
        assertTrue(text(episode, R.id.date_text).contains("2024"));
        assertTrue(text(episode, R.id.description_text).contains(item.description));
        click(episode, R.id.play);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        run(() -> ((SeekBar) episode.findViewById(R.id.seekbar)).getMax() == 60000);
        assertEquals("1:00", text(episode, R.id.time_total));
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seekBar, "setProgressInternal", ReflectionHelpers.ClassParameter.from(int.class, 30000),
                ReflectionHelpers.ClassParameter.from(boolean.class, true), ReflectionHelpers.ClassParameter.from(boolean.class, false));
        run(() -> audio.getPosition() == 30000);
        assertEquals("0:30", text(episode, R.id.time_current));
        assertTrue(option(episode, R.id.rewind));
        run(() -> audio.getPosition() == 0);
        assertTrue(option(episode, R.id.stop));
        assertTrue(audio.isStopped());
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
        row(screen, 2).performClick(); // the episode screen of another row goes to the playing one
        Activity episode = start(shadowOf(screen).getNextStartedActivity());
        assertEquals(playlist(screen).getItem(2).title, text(episode, R.id.title_text));
        assertTrue(option(episode, R.id.goto_current_track));
        assertEquals(playlist(screen).getItem(1).title, text(episode, R.id.title_text));
    }

    @Test
    public void aServiceErrorShowsAsTheStatusText() throws Exception {
        Activity screen = openList();
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist(screen).getUri(0)), new IOException("gone"));
        click(screen, R.id.play);
        run(() -> text(screen, R.id.track_title).length() > 0);
        assertEquals(app.getString(R.string.audio_error_unable_to_play, playlist(screen).getItem(0).title), text(screen, R.id.track_title));
        assertTrue(audio.isStopped());
    }

    @Test
    public void theEpisodeScreenFollowsThePlayModeOfThePreferences() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity screen = openList();
        String uri = playlist(screen).getUri(1);
        row(screen, 1).performClick();
        Activity episode = start(shadowOf(screen).getNextStartedActivity());
        click(episode, R.id.play);
        if (id.equals("9113") || id.equals("9114")) { // their episode screens play remote episodes at once
            run(() -> audio.isPlaying() && audio.isStreaming());
            return;
        }
        run(() -> cache.isCached(uri)); // downloaded first
        assertFalse(audio.isPlaying());
        click(episode, R.id.play);
        run(() -> audio.isPlaying() && audio.isPlayingFromCache());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheEpisodeFile() throws Exception {
        Activity screen = openList(); // the menus offer no track info: its context item is chosen here
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, 2, 0, "info"));
        run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(playlist(screen).getItem(2).title, text(dialog, R.id.title_text));
        assertEquals("Mivorio Stand-in Host", text(dialog, R.id.artist_text));
        assertEquals("Stand-in Episodes", text(dialog, R.id.album_text));
    }
}
