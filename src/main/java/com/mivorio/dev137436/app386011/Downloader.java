package com.mivorio.dev137436.app386011;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics from the /7.html page of its SHOUTcast v1 server, off the UI
 * thread, and hands them to the listener on the UI thread.
 */
public class Downloader extends AsyncTask<String, Void, DownloadResult> implements Cancelable {
    /** The server could not be reached or the page not read. */
    private static final int ERROR_UNREACHABLE = -1;
    /** The server answered with another HTTP status than 200. */
    private static final int ERROR_HTTP_STATUS = -2;
    /** The page is not a 7.html statistics page. */
    private static final int ERROR_BAD_HTML = -3;

    public interface DownloadListener {
        void onDownloadComplete(DownloadResult result);

        /** Called with the stream url before onDownloadComplete gets the empty result. */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 sends the stream itself, not the page, to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP_STATUS;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0 && page.size() < 16384; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            DownloadResult result = DownloadResult.parse(page.toString("ISO-8859-1"));
            if (result == null) {
                error = ERROR_BAD_HTML;
            }
            return result;
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onError(url, error);
            result = DownloadResult.empty();
        }
        listener.onDownloadComplete(result);
    }
}
