/*
 * Fetches only the first given URL on a background thread and lets TrackInfo.read parse the
 * response stream. The result goes to the callback on the UI thread, and the callback gets null
 * for a non-200 status or an IOException.
 */
package com.mivorio.dev137436.app386011;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file off the UI thread and hands them to the callback on the
 * UI thread.
 */
public class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements Cancelable {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Ten seconds for connecting and ten for each read, so a stalled server ends in a
            // timeout IOException and a null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // The length is -1 when the server sends none.
                return TrackInfo.read(in, connection.getContentLengthLong());
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
