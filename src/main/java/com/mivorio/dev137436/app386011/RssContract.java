package com.mivorio.dev137436.app386011;

import android.net.Uri;

/**
 * The feeds' store, served by {@link RssProvider}: channels (one a feed URL) and their items.
 */
public final class RssContract {

    public static final String AUTHORITY = "com.mivorio.dev137436.app386011.rss";

    private RssContract() {
    }

    /** _id, title, link (the feed URL, one row each), last_update (DateParser stamp, "" = not loaded). */
    public static final class ChannelsTable {
        public static final String NAME = "channels";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }

    /**
     * _id, channel_id, title, summary, description, content, link, media_link, pubdate (DateParser
     * stamp), _data, thumb, last_update (stamp of the refresh that last found the item in the feed).
     */
    public static final class ItemsTable {
        public static final String NAME = "items";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NAME);
    }
}
