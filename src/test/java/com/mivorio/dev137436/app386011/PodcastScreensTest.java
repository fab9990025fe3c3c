/*
 * Runs once per podcast id and exercises its list screen, its episode screen, AudioService and
 * AudioCacheService together. setUp clears process-wide static state, sets the media durations
 * ShadowMediaPlayer reports, and creates both services once, registering their binders so a
 * screen's bindService reaches these instances. run drives everything: it hands each service
 * intent the app started to the matching controller, then advances the main looper 10 ms,
 * repeating until a condition holds or 10 s pass. Most helpers call run after each simulated tap,
 * menu choice or long press. feed, read from the first track type, chooses between 4 and 3 rows
 * and decides which assertions apply.
 */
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The 20 podcasts as a user meets them: opened from the home screen, played through AudioService,
 * their episode screens opened from a row. A list whose first track is a feed is expanded from it
 * on the host stand-in into 4 rows (the feed's 2 episodes, then the 2 samples); the others list
 * their 3 tracks from their arrays, the last a live stream on the SHOUTcast stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * The package prefix used to build class names, action strings and SharedPreferences names.
     */
    private static final String P = "com.mivorio.dev137436.app386011.";
    /** The label of each context-menu action (group on a list row, item id on an episode screen). */
    private static final Map<Integer, Integer> LABELS = Map.of(4, R.string.audio_context_menu_share,
            11, R.string.audio_context_menu_download_and_play, 12, R.string.audio_context_menu_download,
            13, R.string.audio_context_menu_cancel_download, 14, R.string.audio_context_menu_stream,
            15, R.string.audio_context_menu_play, 16, R.string.audio_context_menu_pause, 17, R.string.audio_context_menu_stop,
            18, R.string.audio_context_menu_rewind, 19, R.string.audio_context_menu_delete);

    /** The episode screen that shows the date in numbers. */
    private static final List<String> NUMERIC_DATE = Arrays.asList("9115");
    /** The list screen whose track-info waiting dialog, with no track to look up, never gives up. */
    private static final List<String> TRACK_INFO_WAITS = Arrays.asList("28903");

    /**
     * The name template labels each run "Podcast<id>".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> ids() {
        return Arrays.asList(new Object[][] {{"9097"}, {"9113"}, {"9114"}, {"9115"}, {"9116"}, {"9117"}, {"9118"}, {"28903"},
                {"28904"}, {"28905"}, {"28906"}, {"28907"}, {"28908"}, {"28909"}, {"28910"}, {"28911"}, {"30098"}, {"30099"},
                {"30100"}, {"30101"}});
    }

    private final String id;
    private final boolean feed;
    private final int rows;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * There is one controller per service class, shared by setUp, bindTo and run, so intents the
     * app starts reach the same instance the screens bind to.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Newest screens come first, because start adds at index 0, so tearDown stops the latest one
     * first.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private HostStandIn host;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Each startCommand gets the next id, so every start the app makes is distinct.
     */
    private int startId;

    public PodcastScreensTest(String id) {
        this.id = id;
        // feed is true when the first entry of the podcast's track_types array is "feed".
        // getIdentifier returns 0 for a missing array, and getStringArray then throws.
        feed = "feed".equals(app.getResources().getStringArray(resource("Podcast" + id + "_track_types", "array"))[0]);
        rows = feed ? 4 : 3;
    }

    @Before
    public void setUp() throws Exception {
        host = HostStandIn.start(18080); // waits while another test holds the port
        // Reporting external storage as mounted lets code that checks the storage state proceed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // static state the app keeps for its process: a fresh start, no screen of an earlier test listening
        ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every static Playlist field of this podcast's manager is nulled, so no list expanded or
        // loaded by an earlier test is reused.
        for (Field field : Class.forName(P + "Podcast" + id + "_PlaylistManager").getDeclaredFields())
            if (field.getType() == Playlist.class)
                ReflectionHelpers.setStaticField(field, null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast" + id + "_cache.dat", null);
        // every episode, streamed or from the cache, lasts a minute; the live stream has no end
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(source.toString().endsWith("/stream") ? -1 : 60000, 10));
        // a screen's bindService gets the services run here
        cache = service(AudioCacheService.class).get();
        // Each action is registered separately because a screen binds with an intent carrying one
        // of these actions. The audio service is reachable under START and PLAY.
        bindTo(cache, P + "AudioCache.action.START");
        audio = service(AudioService.class).get();
        bindTo(audio, P + "audio.action.START", P + "audio.action.PLAY");
    }

    @After
    public void tearDown() {
        // screens stop as on leaving them, so no receiver of theirs hears the next test
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        // Destroying every controller created during the test, including those started from run,
        // ends their work before the next parameter.
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        host.stop();
    }

    /**
     * getIdentifier returns 0 when no resource has the name.
     */
    private int resource(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> type) {
        // computeIfAbsent creates and runs onCreate for a class only the first time, and later
        // calls return the same controller.
        return (ServiceController<T>) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    private void bindTo(Service service, String... actions) {
        // Every bindService with this intent receives the binder the service returns from onBind.
        for (String action : actions)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()),
                    new ComponentName(app, service.getClass()), service.onBind(null));
    }

    /** Runs the services started so far, then the main looper, until done() or 10 s. */
    private void run(BooleanSupplier done) throws Exception {
        // The deadline is fixed once, and each round that does not finish sleeps 20 ms before
        // repeating.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            Intent next;
            // Service starts are drained first, and a class not seen before gets a new controller,
            // so a service the app starts mid-test is also run.
            while ((next = shadowOf(app).getNextStartedService()) != null)
                service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class)).withIntent(next).startCommand(0, ++startId);
            // Advancing the clock by 10 ms runs delayed posts too, such as the 10 ms media
            // preparation and periodic progress updates, not only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean())
                return;
            // This fails with "timed out" once 10 s have passed without done() becoming true.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private Activity start(Intent opened) throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened);
        screens.add(0, screen);
        // setup() creates, starts and resumes the screen. The run after it executes any service
        // start the screen issued while opening.
        screen.setup();
        run(() -> true);
        return screen.get();
    }

    /** Opens the podcast from the home screen and waits for its episodes (and a feed's list saved). */
    private Activity openList() throws Exception {
        Activity home = start(new Intent(app, HomeActivity.class));
        // The home list's row for this podcast is its index in home_classes; if the class were
        // absent, the index would be -1.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_classes)).indexOf(P + "Podcast" + id);
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, row, row);
        // The intent the home row started is turned into a real screen.
        Activity screen = start(shadowOf(home).getNextStartedActivity());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Opening waits until the adapter holds exactly rows items. For a feed it also waits for
        // the manager's SAVED status, so the playlist file exists for later checks.
        run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows && (!feed || saved()));
        return screen;
    }

    /** Whether the playlist manager is done with saving the list (30101's names its preferences with a trailing dot). */
    private boolean saved() {
        // Each of the two SharedPreferences names is tried, and the first with STATUS SAVED wins.
        for (String name : new String[] {".PlaylistManager", ".PlaylistManager."})
            if ("SAVED".equals(app.getSharedPreferences(P + "Podcast" + id + name, 0).getString("STATUS", null)))
                return true;
        return false;
    }

    /** Taps a row: the episode screen opens on its track. */
    private Activity openEpisode(Activity list, int index) throws Exception {
        row(list, index).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(P + "Podcast" + id + "_Episode", opened.getComponent().getClassName());
        // The episode screen must be told the tapped index through TRACK_INDEX.
        assertEquals(index, opened.getIntExtra("TRACK_INDEX", -1));
        return start(opened);
    }

    private static Playlist playlist(Activity screen) {
        // The screen's private playlist field is read directly, so tests see the very object the
        // screen uses.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private static View row(Activity screen, int row) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out binds the row views. findViewByPosition returns null for a row
        // that lies beyond the 2000-px height.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler.getLayoutManager().findViewByPosition(row);
    }

    private static String text(View view, int viewId) {
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    private static String text(Activity screen, int viewId) {
        return text(screen.getWindow().getDecorView(), viewId);
    }

    private static String rowTitle(Activity screen, int row) {
        return text(row(screen, row), R.id.row_title);
    }

    private void click(Activity screen, int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        run(() -> true);
    }

    /** The options menu as the screen builds it. */
    private static Menu menu(Activity screen) {
        // The menu is built fresh on each call, so item visibility reflects the current playback
        // state.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses an item of the options menu; false when the menu offers none. */
    private boolean option(Activity screen, int itemId) throws Exception {
        MenuItem item = menu(screen).findItem(itemId);
        // A missing or hidden item returns false without selecting anything, which lets tests
        // assert that an option is not offered.
        if (item == null || !item.isVisible())
            return false;
        screen.onOptionsItemSelected(item);
        run(() -> true);
        return true;
    }

    private List<Integer> longPress(Activity screen, int index, int pick) throws Exception {
        return longPress(screen, row(screen, index), pick);
    }

    /**
     * Long-presses a view: the actions (group, else item id) of the context menu it offers, each
     * checked against its label, then picks one.
     */
    private List<Integer> longPress(Activity screen, View view, int pick) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        List<Integer> actions = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Row menus tag actions by group and episode-screen menus by item id, so a nonzero
            // group is preferred. LABELS.get returns null for an unknown action, and the label
            // check then throws.
            actions.add(item.getGroupId() != 0 ? item.getGroupId() : item.getItemId());
            assertEquals(app.getString(LABELS.get(actions.get(i))), item.getTitle().toString());
        }
        // A pick absent from the menu selects nothing. For example, pick 0 only reads the offered
        // actions.
        if (actions.contains(pick))
            screen.onContextItemSelected(menu.getItem(actions.indexOf(pick)));
        run(() -> true);
        return actions;
    }

    @Test
    public void listsItsEpisodes() throws Exception {
        Activity screen = openList();
        assertEquals(app.getString(resource("Podcast" + id + "_activity_title", "string")), screen.getTitle().toString());
        String[] titles = app.getResources().getStringArray(resource("Podcast" + id + "_track_titles", "array"));
        // The last two rows are array titles 1 and 2: rows 2 and 3 for a feed list of 4, rows 1
        // and 2 for a list of 3.
        assertEquals(titles[1], rowTitle(screen, rows - 2));
        assertEquals(titles[2], rowTitle(screen, rows - 1));
        // Only without a feed does array title 0 show, since a feed's first entry is replaced by
        // its episodes.
        if (!feed)
            assertEquals(titles[0], rowTitle(screen, 0));
        // the feed's episodes stand in for its entry, and the expanded list is kept as a file
        assertEquals(feed, rowTitle(screen, 0).endsWith("episode 2") && app.getFileStreamPath("Podcast" + id + "_playlist.json").exists());
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThem() throws Exception {
        // Connections held before the test are counted, so only the two bindings each screen makes
        // on start are measured.
        int others = shadowOf(app).getBoundServiceConnections().size();
        for (String name : new String[] {"Podcast" + id, "Podcast" + id + "_Episode"}) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(P + name).asSubclass(Activity.class));
            screen.create().start(); // the audio and cache services are bound, not yet connected
            assertEquals(name, others + 2, shadowOf(app).getBoundServiceConnections().size());
            screen.stop();
            assertEquals(name, others, shadowOf(app).getBoundServiceConnections().size());
            screen.destroy();
        }
    }

    @Test
    public void musicControlsPlayPauseSkipAndStop() throws Exception {
        Activity screen = openList();
        // The list starts with no current track, so selected is -1 and next lands on 0.
        int selected = playlist(screen).getCurrentIndex();
        click(screen, R.id.next); // nothing plays: next only moves the list's current track
        assertFalse(audio.isPlaying());
        assertEquals(selected + 1, playlist(screen).getCurrentIndex());
        assertEquals(0, playlist(screen).getCurrentIndex());
        // The current row's title is set in bold.
        assertEquals(Typeface.BOLD, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getTypeface().getStyle());
        click(screen, R.id.prev);
        assertFalse(audio.isPlaying());
        click(screen, R.id.play);
        run(() -> audio.isPlaying() && audio.trackIndex == 0 && audio.getPosition() > 0);
        assertEquals(playlist(screen).getItem(0), audio.getCurrentItem());
        assertEquals(Typeface.BOLD, ((TextView) row(screen, 0).findViewById(R.id.row_title)).getTypeface().getStyle());
        // The intent saved in the foreground notification's contentIntent is read through its
        // shadow.
        Intent back = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Podcast" + id, back.getComponent().getClassName()); // the notification leads back here
        click(screen, R.id.next);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        click(screen, R.id.prev);
        run(() -> audio.isPlaying() && audio.trackIndex == 0);
        // Playback moves the clock, so the current time leaves 0:00.
        run(() -> !text(screen, R.id.time_current).equals("0:00"));
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        // The screen's playlist reports Paused too, so pausing reaches the list object as well as
        // the service.
        assertEquals(AudioService.PlaybackState.Paused, playlist(screen).state);
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.trackIndex);
        click(screen, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void anEpisodeThatCannotPlayShowsTheErrorAsStatus() throws Exception {
        Activity screen = openList();
        // The exception is tied to track 0's data source, so MediaPlayer fails only when that
        // track is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist(screen).getUri(0)), new IOException("gone"));
        click(screen, R.id.play);
        run(() -> text(screen, R.id.track_title).length() > 0);
        // The error text is the unable_to_play string formatted with the row's title.
        assertEquals(app.getString(R.string.audio_error_unable_to_play, rowTitle(screen, 0)), text(screen, R.id.track_title));
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatAndShuffleFromTheOptionsMenuAndTheIndicator() throws Exception {
        Activity screen = openList();
        click(screen, R.id.play);
        assertTrue(option(screen, R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(screen).repeatMode);
        // The repeat choice is stored under REPEAT_MODE in the SoundBoardActivity preferences
        // file, and the list reflects it as well as the service.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        assertTrue(option(screen, R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(screen).repeatMode);
        assertEquals("ONE_TRACK", app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        assertTrue(option(screen, R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // From OFF, the indicator moves to ONE_TRACK and shows a toast.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat); // the indicator cycles on from the current mode
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertTrue(option(screen, R.id.shuffle_mode_on)); // the code leaves shuffle to super: no change
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void longPressStreamsPausesRewindsAndStops() throws Exception {
        Activity screen = openList();
        // An idle row offers only stream (14).
        assertEquals(Arrays.asList(14), longPress(screen, 1, 14));
        run(() -> audio.isPlaying() && audio.trackIndex == 1 && audio.getPosition() > 0);
        assertEquals(Arrays.asList(16, 17, 18), longPress(screen, 1, 16)); // streaming: no second stream
        assertTrue(audio.isPaused());
        // A paused stream offers stream again (14), stop (17) and rewind (18).
        assertEquals(Arrays.asList(14, 17, 18), longPress(screen, 1, 18));
        assertEquals(0, audio.getPosition());
        // At position 0 after the rewind, rewind is no longer offered.
        assertEquals(Arrays.asList(14, 17), longPress(screen, 1, 17));
        assertTrue(audio.isStopped());
        // Once stopped, only stream remains, and pick 0 matches nothing.
        assertEquals(Arrays.asList(14), longPress(screen, 1, 0));
    }

    @Test
    public void longPressPlaysACachedEpisodeFromTheCacheAndDeletesIt() throws Exception {
        Activity screen = openList();
        String uri = playlist(screen).getUri(0);
        // downloadFile with false starts the download; the test then waits until the cache reports
        // the uri.
        cache.downloadFile(uri, false);
        run(() -> cache.isCached(uri));
        // A cached row offers play (15) and delete (19) instead of stream.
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
        // The refresh item exists only when the list has a feed.
        assertEquals(feed, menu(screen).findItem(R.id.refresh) != null); // offered only for a list with a feed
        if (!feed)
            return;
        Playlist before = playlist(screen);
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertTrue(option(screen, R.id.refresh));
        // The wait is for a new Playlist object of 4 items, and for the adapter's first item to be
        // a different object from the old list's.
        run(() -> playlist(screen) != before && playlist(screen).size() == 4 && ((PlaylistAdapter) adapter).getItem(0) != before.getItem(0));
        assertEquals(4, adapter.getItemCount());
        // Re-expanding the same feed gives the same first title on new objects.
        assertEquals(before.getItem(0).title, playlist(screen).getItem(0).title);
        assertTrue(rowTitle(screen, 0).endsWith("episode 2"));
    }

    @Test
    public void preferencesOpen() throws Exception {
        Activity screen = openList();
        assertTrue(option(screen, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowTapOpensTheEpisodeWhichPlaysPausesSeeksRewindsAndStops() throws Exception {
        Activity screen = openList();
        Activity episode = openEpisode(screen, 1);
        AudioItem item = playlist(screen).getItem(1);
        assertEquals(item.title, text(episode, R.id.title_text));
        assertEquals(item.description, text(episode, R.id.description_text));
        // a feed episode shows its pubDate, a track of the arrays has none
        String date = feed ? DateTimeFormatter.ofPattern(NUMERIC_DATE.contains(id) ? "M/d/yyyy" : "MMM d, yyyy", Locale.US)
                .format(DateTimeFormatter.RFC_1123_DATE_TIME.parse(item.date)) : "";
        assertEquals(date, text(episode, R.id.date_text));
        assertEquals(feed ? View.VISIBLE : View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        click(episode, R.id.play);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The bar's maximum becomes the 60000 ms duration set in setUp.
        run(() -> seekBar.getMax() == 60000);
        assertEquals(app.getString(R.string.cache_state_streaming), text(episode, R.id.status_text));
        // Advancing the clock by 2000 ms moves the shown time to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(episode, R.id.time_current)); // the time follows the playback
        assertEquals("1:00", text(episode, R.id.time_total));
        click(episode, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(app.getString(R.string.cache_state_paused), text(episode, R.id.status_text));
        // a drag of the bar by the user
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seekBar, "setProgressInternal", ClassParameter.from(int.class, 30000),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        // The 30000 ms seek shows as 0:30.
        run(() -> audio.getPosition() == 30000);
        assertEquals("0:30", text(episode, R.id.time_current));
        assertTrue(option(episode, R.id.rewind));
        assertEquals(0, audio.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        click(episode, R.id.play);
        assertEquals(app.getString(R.string.cache_state_streaming), text(episode, R.id.status_text));
        assertTrue(option(episode, R.id.stop));
        assertTrue(audio.isStopped());
        // A stopped track leaves the status text empty.
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void theEpisodesLongPressStreamsPausesRewindsAndStops() throws Exception {
        Activity episode = openEpisode(openList(), 1);
        View play = episode.findViewById(R.id.play);
        assertEquals(Arrays.asList(14), longPress(episode, play, 14));
        run(() -> audio.isPlaying() && audio.trackIndex == 1 && audio.getPosition() > 0);
        assertEquals(Arrays.asList(16, 17, 18), longPress(episode, play, 16));
        assertTrue(audio.isPaused());
        // The buttons container's menu offers only stop (17) and rewind (18).
        assertEquals(Arrays.asList(17, 18), longPress(episode, episode.findViewById(R.id.buttons), 18));
        assertEquals(0, audio.getPosition());
        longPress(episode, play, 17);
        assertTrue(audio.isStopped());
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisodeFromTheListAndFromAnotherEpisode() throws Exception {
        Activity screen = openList();
        // With no track playing, the item is not offered, so option returns false.
        assertFalse(option(screen, R.id.goto_current_track)); // nothing plays
        longPress(screen, 1, 14);
        run(() -> audio.isPlaying() && audio.trackIndex == 1);
        assertTrue(option(screen, R.id.goto_current_track));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(P + "Podcast" + id + "_Episode", opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        assertEquals(playlist(screen).getItem(1).title, text(start(opened), R.id.title_text));
        // Another episode screen, once opened, jumps to the playing track 1 through the same
        // option.
        Activity other = openEpisode(screen, 2);
        assertEquals(playlist(screen).getItem(2).title, text(other, R.id.title_text));
        assertTrue(option(other, R.id.goto_current_track));
        assertEquals(playlist(screen).getItem(1).title, text(other, R.id.title_text));
    }

    @Test
    public void downloadPlayModeCachesTheEpisodeWhichThenPlaysFromTheCacheUntilDeleted() throws Exception {
        // commit writes DOWNLOAD synchronously, before the screens read the default play mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Activity screen = openList();
        String uri = playlist(screen).getUri(1);
        Activity episode = openEpisode(screen, 1);
        click(episode, R.id.play);
        // In download mode, play caches the file instead of playing it.
        assertFalse(audio.isPlaying());
        run(() -> cache.isCached(uri));
        assertEquals(app.getString(R.string.cache_state_downloaded), text(episode, R.id.status_text));
        assertTrue(audio.isStopped()); // downloadFile(uri, true) names no play intent to send
        click(episode, R.id.play); // now from the downloaded file
        run(() -> audio.isPlaying() && audio.isPlayingFromCache() && audio.trackIndex == 1 && audio.getPosition() > 0);
        click(episode, R.id.pause);
        // Pausing a cached track stores the playback position as the cache's index for the uri.
        assertEquals(audio.getPosition(), cache.getIndex(uri)); // the position is saved
        assertTrue(option(episode, R.id.stop));
        assertTrue(audio.isStopped());
        // The path is captured before deletion so the file can be checked afterwards.
        File file = new File(cache.getFilePath(uri));
        assertTrue(longPress(screen, 1, 19).contains(19));
        run(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheEpisodeFileOrTheStreamStatistics() throws Exception {
        // Lists without a feed play a live stream, so a ShoutcastStandIn on port 18000 serves
        // live.mp3 with 32, the figure later expected in the max-listeners text.
        ShoutcastStandIn shoutcast = feed ? null : ShoutcastStandIn.start(18000, new File("stubs/host/audio/live.mp3"), 32);
        try {
            Activity screen = openList();
            int row = feed ? 1 : 2; // a feed episode, else the live stream
            // the code handles the track-info item (6) but does not add it to the row menu
            screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, row, 0, "info"));
            // The wait is for a showing dialog whose layout holds title_text, which is the
            // track-info dialog.
            run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                    && ShadowDialog.getLatestDialog().isShowing());
            View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            String title = playlist(screen).getItem(row).title;
            if (feed) {
                assertEquals(title, text(info, R.id.title_text));
                // For a feed episode, the artist and album come from the tags of the served file.
                assertEquals("Mivorio Stand-in Host", text(info, R.id.artist_text));
                assertEquals("Stand-in Episodes", text(info, R.id.album_text));
            } else {
                // The stream's title only has to begin with the row title.
                assertTrue(text(info, R.id.title_text).startsWith(title));
                assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_max_listeners, 32)));
            }
            if (TRACK_INFO_WAITS.contains(id))
                return;
            screen.showDialog(3); // the waiting dialog with no track to look up (as after a restore) gives up
            // The test waits for the toast the waiting dialog shows when it gives up.
            run(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            if (shoutcast != null)
                shoutcast.stop();
        }
    }
}
