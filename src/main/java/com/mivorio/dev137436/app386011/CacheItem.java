package com.mivorio.dev137436.app386011;

import android.content.Context;

/**
 * One cache entry, kept by episode URL in an AudioCacheMap: its state, whether its downloaded
 * file is kept, the path of that file and the saved playback position in ms (-1 when none).
 */
public class CacheItem {

    public enum CacheState {
        NONE(0),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        /**
         * The status line text of this state; NONE has none.
         */
        public String getLabel(Context context) {
            return label != 0 ? context.getString(label) : "";
        }
    }

    CacheState status = CacheState.NONE;
    boolean keep;
    String fileName = "";
    int position = -1;

    static CacheItem empty() {
        return new CacheItem();
    }
}
