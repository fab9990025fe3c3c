package com.mivorio.dev137436.app386011;

public interface TrackInfoCallback {
    /** Runs on the UI thread; trackInfo is null when the file could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
