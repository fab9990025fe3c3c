/*
 * Exercises three AsyncTasks: AssetInfoTask and RemoteInfoTask read track tags, and Downloader
 * reads live-stream statistics. AssetInfoTask reads a local MP3 wrapped as an asset descriptor,
 * and RemoteInfoTask reads files served by HostStandIn. Downloader runs against ShoutcastStandIn
 * and against a closed port. Every callback appends to one shared list in arrival order, so the
 * index-based assertions depend on that order. run waits for each task's background work, then
 * idles the main looper so its result callback has fired before anything is checked.
 */
package com.mivorio.dev137436.app386011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Relative to the working directory, and shared by the asset test and the stream server.
     */
    private static final File LIVE = new File("stubs/host/audio/live.mp3");

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<Object> results = new ArrayList<>();

    /** As a screen's stream listener ($15) gets them: an error first, then the result to show. */
    private final Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
        @Override
        public void onDownloadComplete(DownloadResult result) {
            results.add(result);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    private void run(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends, but the result callback is posted to the main
        // looper, which idle then runs.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String tags(int i) {
        TrackInfo info = (TrackInfo) results.get(i);
        return info.title + "|" + info.artist + "|" + info.album + "|" + info.year;
    }

    @Test
    public void readsTheTagsOfAnAssetAndOfAFileOnTheHost() throws Exception {
        TrackInfoCallback callback = results::add;
        // The whole file is wrapped as one asset: offset 0, length the file's full size.
        run(new AssetInfoTask(callback).execute(new AssetFileDescriptor(
                ParcelFileDescriptor.open(LIVE, ParcelFileDescriptor.MODE_READ_ONLY), 0, LIVE.length())));
        assertEquals("Live Hour|Stand-in Radio|On Air|2024", tags(0));

        HostStandIn host = HostStandIn.start(18091);
        try {
            run(new RemoteInfoTask(callback).execute("http://127.0.0.1:18091/audio/episode-1.mp3"));
            run(new RemoteInfoTask(callback).execute("http://127.0.0.1:18091/audio/missing.mp3"));
        } finally {
            host.stop();
        }
        assertEquals("Sample episode 1|Mivorio Stand-in Host|Stand-in Episodes|2024", tags(1));
        // The missing file produces a null TrackInfo at index 2, not an exception.
        assertEquals(null, results.get(2));
    }

    @Test
    public void readsTheStatisticsOfTheLiveStream() throws Exception {
        // Port 0 takes a free port, which port() reports back. The expected statistics below show
        // 32 as both maxListeners and bitrate.
        ShoutcastStandIn server = ShoutcastStandIn.start(0, LIVE, 32);
        try (Socket listener = new Socket("127.0.0.1", server.port())) {
            listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes());
            // Reading one byte makes sure the server has accepted this connection before the
            // statistics request. That is why current, peak and unique listeners are all 1.
            listener.getInputStream().read();
            run(new Downloader(streamListener).execute("http://127.0.0.1:" + server.port() + "/stream"));
        } finally {
            server.stop();
        }
        DownloadResult stats = (DownloadResult) results.get(0);
        assertEquals("1 1 1 32 1 32 live", stats.currentListeners + " " + stats.status + " " + stats.peakListeners
                + " " + stats.maxListeners + " " + stats.uniqueListeners + " " + stats.bitrate + " " + stats.getTitle());
        // A successful fetch gives only the result, with no error callback.
        assertEquals(1, results.size());
    }

    @Test
    public void anUnreachableStreamIsReportedAsBad() throws Exception {
        // Port 9 on localhost is expected to refuse the connection, and the error arrives with
        // code -1.
        run(new Downloader(streamListener).execute("http://127.0.0.1:9/stream"));
        assertEquals("http://127.0.0.1:9/stream -1", results.get(0));
        // After the error, the listener still gets a result: the very object that
        // DownloadResult.empty() returns, checked by identity.
        assertSame(DownloadResult.empty(), results.get(1));
    }
}
