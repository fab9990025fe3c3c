/*
 * Drives the RSS list under Robolectric from its home-screen row to its detail pager and back. The
 * list is opened by clicking its row in HomeActivity. runFeedService then runs the queued
 * RssService by hand, and waitFor polls until the background work shows up on screen. The first
 * test checks sharing, the reload throttle, the detail pages and Up navigation against HostStandIn
 * on port 18080. The second test points HostStandIn at a new empty directory, so the load fails
 * and an error toast appears. openFromHome must come first, because runFeedService consumes the
 * service intent that the opened list queued.
 */
package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The RSS list, opened from the home screen, with its feed on the host stand-in, and its detail pager. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    @Test
    public void listLoadsSharesOpensDetailAndGoesUp() throws Exception {
        HostStandIn host = HostStandIn.start(18080);
        try {
            Rss83639 list = openFromHome();
            runFeedService();
            RecyclerView recycler = list.findViewById(R.id.recycler);
            // The feed served by HostStandIn yields four rows. Rows arrive asynchronously, so the
            // test polls instead of asserting at once.
            waitFor(() -> recycler.getChildCount() == 4);
            View first = recycler.getChildAt(0);
            assertEquals("Mivorio 2.0 is out", ((TextView) first.findViewById(R.id.title_text)).getText().toString());
            // Same port as the host above. The expected share text is this link followed by ": "
            // with nothing after it.
            String link = "http://127.0.0.1:18080/rss/articles/item-1.html";

            first.findViewById(R.id.share).performClick();
            // Share starts a chooser. The real ACTION_SEND intent travels inside it as
            // EXTRA_INTENT.
            Intent chooser = shadowOf(list).getNextStartedActivity();
            assertEquals(link + ": ", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

            // Loaded less than 5 minutes ago: no reload; the refresh item forces one.
            list.loadFeed(false);
            assertNull(shadowOf(list).getNextStartedService());
            list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            // The forced load only queues an RssService intent carrying the feed URL resource. It
            // is never run here, so the four rows stay as they are.
            assertEquals(list.getString(R.string.Rss83639_feed_url), shadowOf(list).getNextStartedService().getStringExtra("URL"));

            first.performClick();
            Intent open = shadowOf(list).getNextStartedActivity();
            // The detail activity is built from the exact intent that the row tap started, and
            // setup takes it through create, start and resume.
            RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
            assertEquals("Mivorio News", detail.getTitle().toString());
            ViewPager pager = detail.findViewById(R.id.pager);
            waitFor(() -> pager.getAdapter().getCount() == 4);
            assertPage(detail, pager, "Mivorio 2.0 is out", "offline and remembers");
            pager.setCurrentItem(1);
            assertPage(detail, pager, "New podcasts this winter", "Four new shows");
            // Going back to page 0 checks that a page renders correctly again after the pager has
            // moved away from it.
            pager.setCurrentItem(0);
            assertPage(detail, pager, "Mivorio 2.0 is out", "offline and remembers");
            detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(Rss83639.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

            list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(HomeActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
            // Up from the list must both start HomeActivity and finish the list.
            assertTrue(list.isFinishing());
        } finally {
            host.stop();
        }
    }

    @Test
    public void unreachableFeedShowsError() throws Exception {
        // The host serves from a freshly created empty directory, so the feed request finds
        // nothing.
        HostStandIn host = HostStandIn.start(18080, Files.createTempDirectory("empty-host"));
        try {
            Rss83639 list = openFromHome();
            // The spinner is already visible before the service has run.
            assertEquals(View.VISIBLE, list.findViewById(R.id.feed_loading).getVisibility());
            runFeedService();
            assertEquals(list.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, list.findViewById(R.id.feed_loading).getVisibility());
        } finally {
            host.stop();
        }
    }

    private static Rss83639 openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // This assumes the home list's rows follow the order of home_classes. If the class is
        // absent, indexOf gives -1.
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(Rss83639.class.getName());
        ListView rows = home.findViewById(R.id.home_list);
        rows.performItemClick(rows.getChildAt(row), row, row);
        return Robolectric.buildActivity(Rss83639.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Runs the RssService the list started, as the system would. */
    private static void runFeedService() {
        // Started services are recorded on the application's shadow. Taking this one off the queue
        // keeps later getNextStartedService checks seeing only newer intents.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // handleIntent runs the IntentService's work synchronously on the test thread. The idle
        // that follows delivers whatever it posted to the main thread.
        Robolectric.buildIntentService(RssService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPage(RSSClassicContentActivity detail, ViewPager pager, String title, String body) throws Exception {
        // instantiateItem returns the fragment the adapter already holds for the current position,
        // or creates one.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        waitFor(() -> page.getView() != null);
        assertEquals(title, ((TextView) page.getView().findViewById(R.id.title_text)).getText().toString());
        // The date is shown as relative text, such as an age ending in "ago".
        assertTrue(((TextView) page.getView().findViewById(R.id.date_text)).getText().toString().endsWith("ago"));
        // The body is checked in the HTML handed to loadDataWithBaseURL, not in rendered output.
        String html = shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(body));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 20 ms real sleep plus 20 ms of looper time, about 2 s in all. The
        // sleep lets background threads progress, and idleFor runs the tasks they post.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }
}
