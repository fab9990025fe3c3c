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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Podcasts 30098, 30099 and 30101 as a user meets them: opened from the home screen, their list
 * expanded from the feed on the host stand-in, played through AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastGroup3Test {
    private static final String P = "com.mivorio.dev137436.app386011.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> ids() {
        return Arrays.asList(new Object[][] {{"30098"}, {"30099"}, {"30101"}});
    }

    private final String id;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private HostStandIn host;
    private AudioService audio;
    private AudioCacheService cache;
    private int startId;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public PodcastGroup3Test(String id) {
        this.id = id;
    }

    @Before
    public void setUp() throws Exception {
        for (long end = System.currentTimeMillis() + 180000; host == null; Thread.sleep(100)) {
            try {
                host = HostStandIn.start(18080);
            } catch (BindException e) { // another test holds the port for a while
                if (System.currentTimeMillis() > end)
                    throw e;
            }
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // static state the app keeps for its process: a fresh start
        ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (Field field : Class.forName(P + "Podcast" + id + "_PlaylistManager").getDeclaredFields())
            if (field.getType() == Playlist.class)
                ReflectionHelpers.setStaticField(field, null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast" + id + "_cache.dat", null);
        // every track, streamed or from the cache, plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 10));
        // a screen's bindService gets the services run here
        cache = service(AudioCacheService.class).get();
        bindTo(cache, P + "AudioCache.action.START");
        audio = service(AudioService.class).get();
        bindTo(audio, P + "audio.action.START", P + "audio.action.PLAY");
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : screens)
            controller.pause().stop().destroy();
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

    private Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screens.add(controller);
        return controller.get();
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
        Activity home = start(new Intent(app, HomeActivity.class));
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_classes)).indexOf(P + "Podcast" + id);
        list.performItemClick(null, row, row);
        Intent opened = shadowOf(home).getNextStartedActivity();
        Activity screen = start(opened);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
        return screen;
    }

    private static AudioItem item(Activity screen, int row) {
        return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private static String rowTitle(Activity screen, int row) {
        return ((TextView) row(screen, row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void listsTheFeedsEpisodesAndTheSamples() throws Exception {
        Activity screen = openList();
        assertEquals(app.getString(app.getResources().getIdentifier("Podcast" + id + "_activity_title", "string", app.getPackageName())), screen.getTitle().toString());
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier("Podcast" + id + "_track_titles", "array", app.getPackageName()));
        assertEquals(titles[1], rowTitle(screen, 2));
        assertEquals(titles[2], rowTitle(screen, 3));
        assertTrue(rowTitle(screen, 0).endsWith("episode 2"));
    }

    private static View row(Activity screen, int row) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler.getLayoutManager().findViewByPosition(row);
    }

    private void click(Activity screen, int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        run(() -> true);
    }

    /** The options menu as the screen builds it, and the item chosen in it. */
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

    /** Long-presses a row: the groups of the context menu it offers, then picks group pick (0: none). */
    private List<Integer> longPress(Activity screen, int index, int pick) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            if (menu.getItem(i).getGroupId() == pick)
                picked = menu.getItem(i);
        }
        if (picked != null) {
            screen.onContextItemSelected(picked);
            run(() -> true);
        }
        return groups;
    }

    private String text(Activity screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    @Test
    public void musicControlsPlayPauseSkipAndStop() throws Exception {
        Activity screen = openList();
        click(screen, R.id.play);
        run(() -> audio.isPlaying());
        assertEquals(0, audio.trackIndex);
        assertEquals(Typeface.BOLD, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getTypeface().getStyle());
        click(screen, R.id.next);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        click(screen, R.id.prev);
        run(() -> audio.isPlaying() && audio.trackIndex == 0);
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.trackIndex);
        click(screen, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void anEpisodeThatCannotPlayShowsTheErrorAsStatus() throws Exception {
        Activity screen = openList();
        String title = rowTitle(screen, 0);
        ShadowMediaPlayer.addException(DataSource.toDataSource(item(screen, 0).uri), new IOException("gone"));
        click(screen, R.id.play);
        run(() -> text(screen, R.id.track_title).length() > 0);
        assertEquals(app.getString(R.string.audio_error_unable_to_play, title), text(screen, R.id.track_title));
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
        assertTrue(option(screen, R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void longPressStreamsPausesRewindsAndStops() throws Exception {
        Activity screen = openList();
        assertEquals(Arrays.asList(14), longPress(screen, 2, 14));
        run(() -> audio.isPlaying() && audio.trackIndex == 2);
        run(() -> audio.getPosition() > 0);
        assertEquals(Arrays.asList(14, 16, 17, 18), longPress(screen, 2, 16));
        assertTrue(audio.isPaused());
        assertEquals(Arrays.asList(14, 17, 18), longPress(screen, 2, 18));
        run(() -> audio.getPosition() == 0);
        longPress(screen, 2, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void longPressPlaysACachedEpisodeFromTheCacheAndDeletesIt() throws Exception {
        Activity screen = openList();
        String uri = item(screen, 3).uri;
        cache.downloadFile(uri, false);
        run(() -> cache.isCached(uri));
        assertEquals(Arrays.asList(15, 19), longPress(screen, 3, 15));
        run(() -> audio.isPlaying() && audio.trackIndex == 3);
        assertTrue(audio.isPlayingFromCache());
        longPress(screen, 3, 19);
        run(() -> !cache.isCached(uri));
        run(() -> app.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Activity screen = openList();
        AudioItem first = item(screen, 0);
        assertTrue(option(screen, R.id.refresh));
        run(() -> item(screen, 0) != first);
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void preferencesOpen() throws Exception {
        Activity screen = openList();
        assertTrue(option(screen, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps a row: the episode screen opens on its track. */
    private Activity openEpisode(Activity list, int index) throws Exception {
        row(list, index).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(P + "Podcast" + id + "_Episode", opened.getComponent().getClassName());
        assertEquals(index, opened.getIntExtra("TRACK_INDEX", -1));
        Activity episode = start(opened);
        run(() -> true);
        return episode;
    }

    @Test
    public void aRowOpensItsEpisodeWithTitleDateAndDescription() throws Exception {
        Activity list = openList();
        AudioItem item = item(list, 0);
        Activity episode = openEpisode(list, 0);
        assertEquals(item.title, text(episode, R.id.title_text));
        assertEquals(item.description, text(episode, R.id.description_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertTrue(text(episode, R.id.date_text).length() > 0);
    }

    @Test
    public void theEpisodePlaysSeeksPausesRewindsAndStops() throws Exception {
        Activity episode = openEpisode(openList(), 2);
        click(episode, R.id.play);
        run(() -> audio.isPlaying() && audio.trackIndex == 2);
        assertEquals("1:00", text(episode, R.id.time_total));
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(episode), text(episode, R.id.status_text));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run(() -> audio.getPosition() >= 30000);
        assertEquals("0:30", text(episode, R.id.time_current));
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(CacheItem.CacheState.PAUSED.getLabel(episode), text(episode, R.id.status_text));
        assertTrue(option(episode, R.id.rewind));
        assertEquals(0, audio.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertTrue(option(episode, R.id.stop));
        assertTrue(audio.isStopped());
    }

    @Test
    public void theEpisodeGoesToTheCurrentTrack() throws Exception {
        Activity list = openList();
        longPress(list, 1, 14);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        Activity episode = openEpisode(list, 3);
        assertTrue(option(episode, R.id.goto_current_track));
        assertEquals(rowTitle(list, 1), text(episode, R.id.title_text));
    }

    @Test
    public void theListGoesToTheCurrentTrack() throws Exception {
        Activity list = openList();
        assertFalse(option(list, R.id.goto_current_track));
        longPress(list, 1, 14);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        assertTrue(option(list, R.id.goto_current_track));
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(P + "Podcast" + id + "_Episode", opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void theEpisodeDownloadsFirstWhenThePreferencesSaySo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity list = openList();
        String uri = item(list, 2).uri;
        Activity episode = openEpisode(list, 2);
        click(episode, R.id.play);
        run(() -> cache.isCached(uri) && CacheItem.CacheState.DOWNLOADED.getLabel(episode).equals(text(episode, R.id.status_text)));
        assertTrue(audio.isStopped());
        click(episode, R.id.play); // now from the downloaded file
        run(() -> audio.isPlaying() && audio.trackIndex == 2);
        assertTrue(audio.isPlayingFromCache());
    }
}
