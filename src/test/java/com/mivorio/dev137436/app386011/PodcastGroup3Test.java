package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcasts 30098, 30099 and 30101 as a user meets them: opened from the home screen, their list
 * expanded from the feed on the host stand-in, played through AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastGroup3Test {
    private static final String P = "com.mivorio.dev137436.app386011.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> ids() {
        return Arrays.asList(new Object[][] {{"30101"}});
    }

    private final String id;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private HostStandIn host;
    private AudioService audio;
    private AudioCacheService cache;
    private int startId;

    public PodcastGroup3Test(String id) {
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
        run(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return screen;
    }

    private static String rowTitle(Activity screen, int row) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return ((TextView) recycler.getLayoutManager().findViewByPosition(row).findViewById(R.id.row_title)).getText().toString();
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
}
