/*
 * Drives the video grid against the channel feed served by HostStandIn. It starts from the
 * screen's home-screen row and covers the first page, thumbnails, tapping a video, paging,
 * reloading and Up. With the host running, the first page shows 8 items, a bottom pull brings the
 * count to 16, and a top pull returns it to 8. Without a host, the second test waits for the feed
 * error toast. The helpers combine a short real sleep with advancing the main looper, so
 * background loads can finish and post their results.
 */
package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The YouTube grid, opened from the home screen, against the host stand-in's channel feed. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    @Test
    public void gridLoadsOpensReloadsAndPages() throws Exception {
        HostStandIn host = HostStandIn.start(18080);
        try {
            Youtube124940 screen = openFromHome();
            RecyclerView grid = screen.findViewById(R.id.recycler);
            waitFor(grid, 8);
            ViewGroup first = (ViewGroup) grid.getChildAt(0);
            assertEquals("Studio tour", ((TextView) first.findViewById(R.id.youtube_title)).getText().toString());
            // The thumbnail is taken to be the row's first child. Image loading is polled up to 50
            // times, 50 ms of looper time each.
            ImageView thumbnail = (ImageView) first.getChildAt(0);
            for (int i = 0; i < 50 && thumbnail.getDrawable() == null; i++) {
                idle(50);
            }
            assertNotNull(thumbnail.getDrawable());
            // A tap on the second video opens its link.
            grid.getChildAt(1).performClick();
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // The second tile's link is the watch URL for that video.
            assertEquals("https://www.youtube.com/watch?v=standin02", opened.getDataString());
            // A bottom pull loads the next page after the first.
            pull(screen.findViewById(R.id.bottom_swipe_container), -300);
            waitFor(grid, 16);
            // A top pull loads the first page again in place of both.
            ViewGroup swipe = screen.findViewById(R.id.swipe_container);
            pull(swipe, 300);
            // Robolectric runs no draw pass, which on Android ends the spinner's view animation
            // and so calls the listener: end it as that pass would.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            // The swipe container holds two children. 1 minus the bottom container's index picks
            // the other one: if the bottom container is at 0, child 1 is ended.
            end.invoke(swipe.getChildAt(1 - swipe.indexOfChild(screen.findViewById(R.id.bottom_swipe_container))));
            // Back to 8 shows that the reload replaced both pages rather than adding to them.
            waitFor(grid, 8);
            // Up comes back to the home screen.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        } finally {
            host.stop();
        }
    }

    @Test
    public void unreachableFeedShowsError() throws Exception {
        // No HostStandIn is started here, so the feed load fails.
        Youtube124940 screen = openFromHome();
        // getTextOfLatestToast stays null until a toast is shown, which is polled for up to 100
        // rounds.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle(50);
        }
        assertEquals(screen.getString(R.string.youtube_feed_error), ShadowToast.getTextOfLatestToast());
    }

    private static Youtube124940 openFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int row = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf(Youtube124940.class.getName());
        ListView list = home.findViewById(R.id.home_list);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(Youtube124940.class, intent).setup().get();
    }

    private static void pull(View view, int dy) {
        // The gesture starts at the view's centre.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves share the same down time, spaced 10 ms apart. With dy -300 they reach -30,
            // -60, and so on down to -300, and the up at t+120 lands at the full dy.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static void waitFor(RecyclerView grid, int count) throws InterruptedException {
        for (int i = 0; i < 100 && grid.getAdapter().getItemCount() != count; i++) {
            idle(50);
        }
        // After the count matches, another 500 ms of looper time lets the layout and other work
        // posted after the data change finish before the next step.
        idle(500);
        assertEquals(count, grid.getAdapter().getItemCount());
    }

    private static void idle(long millis) throws InterruptedException {
        // The real 10 ms sleep gives background threads time. idleFor then advances the main
        // looper's clock, running every task due by then.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
