package com.mivorio.dev137436.app386011;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast, the current track and how playback moves through them. Built by a
 * PlaylistExpander, stored and read back by a PlaylistLoader. Screens, episode screens and the
 * audio service share one instance, so the current index is the one they all see.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user skips. AUTOMATIC: the track ended, so repeat mode applies. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** How the playlist came about: the screens build theirs by hand from their resources. */
    public enum PlaylistOrigin { MANUAL }

    private static final Random random = new Random();

    public final String id;
    public String title;
    /** Assets folder of ASSET items, may be null. */
    public String folder;
    /** Full class name of the episode screen that shows this playlist's items, may be null. */
    public String className;
    /** The part of the id before "/" (e.g. "Podcast9097"), contained in the episode class name. */
    public final String ownerName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The audio service's state for this playlist's current track, kept by the service. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    // Channel data, from the feed or carried over from the playlist expanded.
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String album;
    public String genre;
    public String copyright;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        int slash = id == null ? -1 : id.indexOf('/');
        this.ownerName = slash > 0 ? id.substring(0, slash) : id;
    }

    /** Sync steps call this first; a playlist is read whole by its loader, so none is pending. */
    public static void ensureLoaded() {
    }

    /** Whether the podcast's resource arrays hold a feed, which only a playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.forType(types[i], files[i]) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range (such as -1). */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index current when it is valid; returns whether it was. */
    public boolean setCurrentIndex(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same playlist: same id. Null is no playlist. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one. At the
     * end a manual skip wraps to the first track; a track that ended wraps only when repeating all
     * tracks, and otherwise leaves no current track (-1). A track that ended while repeating one
     * track stays current.
     */
    public void next(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            // stays on the same track
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            int index = random.nextInt(size - 1);
            currentIndex = index >= currentIndex && currentIndex >= 0 ? index + 1 : index;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            currentIndex = mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /** Moves to the track before; from the first it wraps to the last only when repeating all. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Builds a playlist: on a screen from its resource arrays (main thread, no feeds), in a
     * playlist manager by expanding the arrays' feed entries into their episodes (worker thread,
     * network). Either way build() gives the playlist, or null when an expansion failed or was
     * cancelled.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String folder;
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String itemClassName;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String album;
        public String genre;
        public String copyright;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of four parallel resource arrays (files, titles, descriptions, types). */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry; a feed entry is fetched over HTTP and replaced by its
         * episodes. Stops at the first feed that cannot be read, or when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Source source = AudioItem.Source.forType(at(types, i), files[i]);
                    if (source == AudioItem.Source.FEED) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.folder = folder;
            playlist.className = itemClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.album = album;
            playlist.genre = genre;
            playlist.copyright = copyright;
            return playlist;
        }

        /** Stops an expansion: a feed being read is disconnected, and build() gives null. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        private void addFeed(String feedUrl) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection = c;
                if (cancelled) {
                    return;
                }
                try {
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                    }
                    InputStream in = c.getInputStream();
                    try {
                        parseFeed(in);
                    } finally {
                        in.close();
                    }
                } finally {
                    c.disconnect();
                    connection = null;
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            }
        }

        /** Reads an RSS 2.0 feed: channel data, and one episode per item with an enclosure. */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            if (parser.nextTag() != XmlPullParser.START_TAG || !"rss".equals(parser.getName())) {
                throw new XmlPullParserException("not an RSS feed");
            }
            String channelTitle = "";
            AudioItem item = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT && !cancelled) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
                    if (item.uri.length() > 0) {
                        item.album = channelTitle;
                        items.add(item);
                    }
                    item = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name)) {
                    item = new AudioItem("", "", "", AudioItem.Source.EPISODE);
                } else if ("enclosure".equals(name)) {
                    if (item != null) {
                        String url = parser.getAttributeValue(null, "url");
                        item.uri = url != null ? url : "";
                    }
                } else if ("itunes:image".equals(name)) {
                    if (item == null) {
                        imageUrl = parser.getAttributeValue(null, "href");
                    }
                } else if ("itunes:category".equals(name)) {
                    if (item == null) {
                        genre = parser.getAttributeValue(null, "text");
                    }
                } else if (item != null) {
                    if ("title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        item.date = parser.nextText().trim();
                    } else if ("itunes:author".equals(name)) {
                        item.artist = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText().trim());
                    }
                } else if (parser.getDepth() == 3) {
                    // channel elements
                    if ("title".equals(name)) {
                        channelTitle = parser.nextText().trim();
                        if (title == null) {
                            title = channelTitle;
                        }
                        album = channelTitle;
                    } else if ("description".equals(name)) {
                        description = parser.nextText().trim();
                    } else if ("link".equals(name)) {
                        link = parser.nextText().trim();
                    } else if ("copyright".equals(name)) {
                        copyright = parser.nextText().trim();
                    } else if ("itunes:author".equals(name)) {
                        author = parser.nextText().trim();
                    }
                }
            }
        }

        /** Seconds of an itunes:duration, "ss", "mm:ss" or "hh:mm:ss"; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist to an app-private file, with the time of saving, and reads one back. A
     * load can be cancelled from another thread by setting cancelReason.
     */
    public static class PlaylistLoader {
        public enum CancelReason { CANCELLED }

        public volatile CancelReason cancelReason;
        /** When the stored copy was saved, epoch ms. */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean pending = true;
        private volatile boolean running;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a damaged one IOException. */
        public void load(Context context, String filename) throws IOException {
            start();
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                failed = false;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("damaged playlist file " + filename, e);
            } finally {
                running = false;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", toJson(playlist));
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                failed = false;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        /** Whether the last load or save did not finish. */
        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        private void start() {
            pending = false;
            running = true;
            failed = true;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id).put("title", p.title).put("folder", p.folder).put("className", p.className)
                    .put("author", p.author).put("description", p.description).put("imageUrl", p.imageUrl)
                    .put("link", p.link).put("album", p.album).put("genre", p.genre).put("copyright", p.copyright);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("date", item.date).put("duration", item.duration).put("source", item.source.name()));
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                        AudioItem.Source.valueOf(o.getString("source")));
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.date = o.optString("date");
                item.duration = o.optInt("duration");
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
            p.folder = json.optString("folder", null);
            p.className = json.optString("className", null);
            p.author = json.optString("author", null);
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.link = json.optString("link", null);
            p.album = json.optString("album", null);
            p.genre = json.optString("genre", null);
            p.copyright = json.optString("copyright", null);
            return p;
        }
    }
}
