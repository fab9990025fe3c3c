/*
 * Each intent runs on the IntentService worker thread. The run stamps the refresh with the current
 * time and streams the response through a namespace-aware pull parser into readFeed. readFeed
 * collects the values of each item and passes each finished one to saveItem, which updates or
 * inserts it through the content resolver. Only a parse that completes goes on to the optional
 * deletion and the saved refresh date; a network or XML error shows a toast instead.
 */
package com.mivorio.dev137436.app386011;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.Toast;

import com.mivorio.dev137436.app386011.RssContract.ItemsTable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Loads a feed (RSS 2.0 or Atom) from its URL into the channel's items in {@link RssProvider}.
 * Extras: URL, CHANNEL_ID, MEDIA_SUPPORT (keep enclosures as media_link),
 * REMOVE_ITEMS_NOT_IN_FEED. Broadcasts FEED_STARTING, then FEED_PROCESSED (also after an error),
 * each with the URL.
 */
public class RssService extends IntentService {

    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        // Without CHANNEL_ID this stays -1, and that value is stored as the items' channel_id.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);
        sendBroadcast(new Intent("com.mivorio.dev137436.app386011.intent.action.FEED_STARTING").putExtra("URL", url));
        // Taken before loading, so every item saved in this run carries the same stamp that the
        // deletion below compares against.
        String refreshTime = DateParser.nowString();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                readFeed(parser, channelId, mediaSupport, refreshTime);
            } finally {
                connection.disconnect();
            }
            String channel = Long.toString(channelId);
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Rows saved in this run have last_update equal to refreshTime. Only rows this
                // refresh did not touch compare as lower, and only those are removed.
                getContentResolver().delete(ItemsTable.CONTENT_URI, "channel_id=? AND last_update<?",
                        new String[]{channel, refreshTime});
            }
            // RSSContentActivity shows only the items of this refresh when asked to
            getSharedPreferences("com.mivorio.dev137436.app386011.RssRefreshDates", MODE_PRIVATE).edit()
                    .putString(channel, refreshTime).apply();
        } catch (IOException | XmlPullParserException e) {
            // Posted to the main looper so that the toast is created and shown on the main thread,
            // not on the worker.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(getApplicationContext(), R.string.error_loading_url, Toast.LENGTH_LONG).show());
        }
        // Placed after the catch, so listeners hear the end of every run, whether it failed or
        // not.
        sendBroadcast(new Intent("com.mivorio.dev137436.app386011.intent.action.FEED_PROCESSED").putExtra("URL", url));
    }

    /** Stores each item or entry of the feed, stamped with refreshTime. */
    private void readFeed(XmlPullParser parser, long channelId, boolean mediaSupport, String refreshTime)
            throws IOException, XmlPullParserException {
        ContentValues item = null;
        // item is non-null only between the start and end tags of an item or entry, so
        // channel-level elements are skipped.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.END_TAG) {
                // The item is saved at its closing tag. readText consumes the end tags of the
                // elements it reads, so only unread elements reach this check.
                if (item != null && (parser.getName().equals("item") || parser.getName().equals("entry"))) {
                    saveItem(item);
                    item = null;
                }
                continue;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            String ns = parser.getNamespace();
            if (name.equals("item") || name.equals("entry")) {
                item = new ContentValues();
                item.put("channel_id", channelId);
                item.put("last_update", refreshTime);
            } else if (item == null) {
                continue;
            } else if (MEDIA_NS.equals(ns)) {
                if (name.equals("thumbnail")) {
                    item.put("thumb", parser.getAttributeValue(null, "url"));
                } else if (name.equals("content") && mediaSupport) {
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                }
            } else if (CONTENT_NS.equals(ns)) {
                if (name.equals("encoded")) item.put("content", readText(parser));
            } else if (name.equals("link")) {
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                if (href == null) {
                    // RSS gives the URL as the element's text. Atom gives it in href, where rel
                    // alternate or no rel means the page and rel enclosure means the media.
                    item.put("link", readText(parser).trim());
                } else if (rel == null || rel.equals("alternate")) {
                    item.put("link", href);
                } else if (rel.equals("enclosure") && mediaSupport) {
                    item.put("media_link", href);
                }
            } else if (name.equals("enclosure")) {
                if (mediaSupport) item.put("media_link", parser.getAttributeValue(null, "url"));
            } else if (name.equals("pubDate") || name.equals("published") || (name.equals("updated") && !item.containsKey("pubdate"))) {
                String text = readText(parser).trim();
                Date date = DateParser.parse(text);
                // A date that cannot be parsed is kept as its raw text.
                item.put("pubdate", date == null ? text : DateParser.format(date));
            } else if (name.equals("title") || name.equals("description") || name.equals("summary") || name.equals("content")) {
                item.put(name, readText(parser));
            }
        }
    }

    /** The text inside the current element, tags within it (Atom xhtml) left out. */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // Stops at the END_TAG back at the starting depth; text inside nested elements is still
        // appended. Example: <title>a<b>c</b></title> gives ac.
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.TEXT) text.append(parser.getText());
        }
        return text.toString();
    }

    /** Updates the channel's item of the same link, or adds it. */
    private void saveItem(ContentValues item) {
        ContentResolver resolver = getContentResolver();
        String link = item.getAsString("link");
        // With no link there is nothing to match, so the item is inserted. Otherwise the update
        // rewrites the row, including its last_update stamp, and an insert follows only when no
        // row matched.
        if (link == null || resolver.update(ItemsTable.CONTENT_URI, item, "channel_id=? AND link=?",
                new String[]{item.getAsString("channel_id"), link}) == 0) {
            resolver.insert(ItemsTable.CONTENT_URI, item);
        }
    }
}
