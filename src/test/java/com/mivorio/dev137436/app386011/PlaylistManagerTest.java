/*
 * Drives each playlist manager class listed in PODCASTS directly, without a running worker thread.
 * send builds an action intent with the podcast's own prefix and registers a LocalBroadcastManager
 * receiver for the manager's five broadcast actions. It then creates the service through
 * Robolectric, calls its onHandleIntent by reflection on the test thread, and drains the main
 * looper so the queued broadcasts reach the receiver. expandIntent fills the manager's static
 * Playlist slot and supplies the resource ids and file name EXPAND needs. actions reduces the
 * received broadcasts to their suffixes so a whole sequence is compared as one string.
 */
package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers, started with the intents the podcast screens send, against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The ids are only used to build names: the class Podcast<n>_PlaylistManager, the
     * Podcast<n>_track_* arrays and the Podcast<n>_playlist.json file. The looping tests run all
     * twenty.
     */
    static final int[] PODCASTS = {9097, 9113, 9114, 9115, 9116, 9117, 9118, 28903, 28904, 28905, 28906,
            28907, 28908, 28909, 28910, 28911, 30098, 30099, 30100, 30101};
    static final String APP = "com.mivorio.dev137436.app386011.";
    /**
     * Extra keys share one prefix across all managers, while actions and broadcast actions carry
     * the per-podcast prefix that send builds.
     */
    static final String EXTRA = APP + "PlaylistManager.extra.";

    final Context context = RuntimeEnvironment.getApplication();

    /** Runs one intent through manager n as its worker thread would, and returns its broadcasts. */
    List<Intent> send(int n, String action, Intent extras) throws Exception {
        return send(n, action, extras, false);
    }

    /** As above; with cancelFirst a CANCEL reaches the manager's onStartCommand before the intent runs. */
    List<Intent> send(int n, String action, Intent extras, boolean cancelFirst) throws Exception {
        // The class is picked by number, so Class.forName throws ClassNotFoundException when no
        // manager exists for n.
        Class<?> cls = Class.forName(APP + "Podcast" + n + "_PlaylistManager");
        String prefix = APP + "Podcast" + n + ".PlaylistManager.";
        // new Intent(extras) takes over the extras built by the caller, then sets the podcast's
        // action and an explicit component on top.
        Intent intent = new Intent(extras).setAction(prefix + "action." + action).setClass(context, cls);
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The receiver hears only these five suffixes under this podcast's prefix, so broadcasts
        // from other managers are not collected.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An IntentFilter matches an intent only if every category on the intent is also in the
        // filter, so broadcasts tagged CATEGORY_DEFAULT would be dropped without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        };
        // Registration comes before the service runs so that no broadcast sent during
        // onHandleIntent is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // create() runs only onCreate and not onStartCommand, so the intent is never queued to a
        // worker thread; onHandleIntent is invoked by hand below instead.
        IntentService service = Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().get();
        // With cancelFirst, CANCEL reaches the manager's onStartCommand (start id 1) before the
        // real intent. anExpandAfterACancelReportsTheCancelOnly relies on this to expect a lone
        // ERROR.
        if (cancelFirst)
            service.onStartCommand(new Intent(intent).setAction(prefix + "action.CANCEL"), 0, 1);
        // getDeclaredMethod only finds onHandleIntent if the manager class itself declares it. Any
        // exception the method throws comes back wrapped in InvocationTargetException.
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so got stays
        // empty until the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps this receiver from collecting broadcasts meant for a later send
        // call.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return got;
    }

    /** As the screens do before EXPAND: an empty playlist with the podcast's id in the manager's slot. */
    Intent expandIntent(int n) throws Exception {
        // The id has the form Podcast<n>/podcast_playlist_386011_137436_<n>.
        // everyManagerExpandsSavesAndLoads expects that same string back as PLAYLIST_ID on
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.id = "Podcast" + n + "/podcast_playlist_386011_137436_" + n;
        // Each static method of the manager that takes exactly one Playlist is called with a
        // freshly built empty list carrying the seeded id.
        for (Method m : Class.forName(APP + "Podcast" + n + "_PlaylistManager").getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && Arrays.equals(m.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                m.setAccessible(true);
                m.invoke(null, seed.build());
            }
        }
        Intent extras = new Intent();
        for (String a : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // For n 9097, FILES gives Podcast9097_track_files. TRACK_TYPES is special-cased to
            // Podcast9097_track_types, since lower-casing it would produce
            // Podcast9097_track_track_types.
            String name = "Podcast" + n + "_track_" + (a.equals("TRACK_TYPES") ? "types" : a.toLowerCase());
            // getField throws NoSuchFieldException when the podcast has no such array.
            extras.putExtra(EXTRA + a + "_RES_ID", R.array.class.getField(name).getInt(null));
        }
        extras.putExtra(EXTRA + "FILENAME", "Podcast" + n + "_playlist.json");
        // Saving after expanding is what produces the second broadcast, PLAYLIST_SAVED, in the
        // expected sequence.
        extras.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return extras;
    }

    /**
     * The greedy pattern strips everything up to the last "broadcast.". For example, actions
     * ending in broadcast.PLAYLIST_EXPANDED and broadcast.PLAYLIST_SAVED become "PLAYLIST_EXPANDED
     * PLAYLIST_SAVED"; an empty list gives "".
     */
    static String actions(List<Intent> broadcasts) {
        StringBuilder s = new StringBuilder();
        for (Intent i : broadcasts) {
            s.append(i.getAction().replaceAll(".*broadcast\\.", "")).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void everyManagerExpandsSavesAndLoads() throws Exception {
        // The finally block stops the host even when an assertion fails, so the port is free for
        // the next test.
        HostStandIn host = HostStandIn.start(18080);
        try {
            for (int n : PODCASTS) {
                List<Intent> got = send(n, "EXPAND", expandIntent(n));
                assertEquals("Podcast" + n, "PLAYLIST_EXPANDED PLAYLIST_SAVED", actions(got));
                assertEquals("Podcast" + n + "/podcast_playlist_386011_137436_" + n, got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

                Intent load = new Intent().putExtra(EXTRA + "FILENAME", "Podcast" + n + "_playlist.json")
                        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
                assertEquals("Podcast" + n, "PLAYLIST_LOADED", actions(send(n, "LOAD", load)));
            }
            // 9097's feed has two episodes, followed by the two audio files of its arrays.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            // This reads the file written by the 9097 EXPAND above. Items 0 and 1 come from the
            // feed and items 2 and 3 from the arrays, so getUri(2) is the first array file
            // resolved against the host.
            loader.load(context, "Podcast9097_playlist.json");
            Playlist p = loader.getPlaylist(context);
            assertEquals(4, p.size());
            assertEquals("Garden Hour, episode 2", p.getItem(0).title);
            assertEquals("Wed, 24 Apr 2024 08:00:00 +0000", p.getItem(0).date);
            assertEquals(3, p.getItem(0).duration);
            assertEquals("http://127.0.0.1:18080/audio/episode-3.mp3", p.getUri(2));
            assertTrue(p.getItem(0).isCacheable());

            // Sleeping 5 ms makes the file older than the 1 ms maximum age below, so LOAD must
            // answer PLAYLIST_NOT_LOADED with status STALE.
            Thread.sleep(5);
            Intent stale = new Intent().putExtra(EXTRA + "FILENAME", "Podcast9097_playlist.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
            List<Intent> got = send(9097, "LOAD", stale);
            assertEquals("PLAYLIST_NOT_LOADED", actions(got));
            assertEquals("STALE", got.get(0).getStringExtra(EXTRA + "STATUS"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void anExpandAfterACancelReportsTheCancelOnly() throws Exception {
        for (int n : PODCASTS) {
            // Each manager gets CANCEL first, and the whole sequence must be ERROR alone, with no
            // EXPANDED or SAVED.
            assertEquals("Podcast" + n, "ERROR", actions(send(n, "EXPAND", expandIntent(n), true)));
        }
    }

    @Test
    public void malformedOrMissingFeedGivesError() throws Exception {
        // The host serves this temporary root instead of its default files. Its only feed is a
        // cut-off RSS document for 9113.
        Path root = Files.createTempDirectory("host");
        Files.createDirectories(root.resolve("feeds"));
        Files.write(root.resolve("feeds/Podcast9113.xml"), "<rss><channel><item><title>cut".getBytes("UTF-8"));
        HostStandIn host = HostStandIn.start(18080, root);
        try {
            for (int n : new int[] {9113, 28904}) { // 28904's feed is missing here
                List<Intent> got = send(n, "EXPAND", expandIntent(n));
                assertEquals("ERROR", actions(got));
                assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(EXTRA + "STATUS"));
            }
        } finally {
            host.stop();
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() throws Exception {
        // Three file paths with null titles, descriptions and types are enough for the index rules
        // tested here.
        Playlist p = new Playlist.PlaylistExpander("id", "t").addTracks(
                new String[] {"/a.mp3", "/b.mp3", "/c.mp3"}, null, null, null).build();
        // Repeat starts off, so an automatic advance from the last index 2 ends the list at -1.
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        // A manual advance from index 2 wraps to 0 even with repeat off.
        p.setCurrentIndex(2);
        p.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK keeps an automatic advance on the current index 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        // With ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // Over 20 manual advances, shuffle must always pick a different index that is also valid,
        // which with three tracks leaves two choices each time.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int i = 0; i < 20; i++) {
            int before = p.getCurrentIndex();
            p.next(Playlist.AdvanceMode.MANUAL);
            assertTrue(p.getCurrentIndex() != before && p.isValidIndex(p.getCurrentIndex()));
        }
    }
}
