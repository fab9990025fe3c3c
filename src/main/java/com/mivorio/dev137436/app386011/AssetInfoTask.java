package com.mivorio.dev137436.app386011;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset off the UI thread and hands them to the callback on the UI thread.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements Cancelable {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try (AssetFileDescriptor file = files[0]; InputStream in = file.createInputStream()) {
            return TrackInfo.read(in, file.getLength());
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
