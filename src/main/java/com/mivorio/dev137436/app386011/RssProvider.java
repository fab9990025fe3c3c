/*
 * Serves channels and items from one SQLite database. A UriMatcher maps each URI to its table, and
 * query, update and delete narrow a channels/<id> URI to that row before they run. Writes that
 * change rows notify observers of the URI, and query registers each cursor on its URI, so open
 * cursors reload after inserts, updates and deletes.
 */
package com.mivorio.dev137436.app386011;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev137436.app386011.RssContract.ChannelsTable;
import com.mivorio.dev137436.app386011.RssContract.ItemsTable;

/**
 * The feeds' store on SQLite (see {@link RssContract}). A channel is one per link: inserting a
 * known link gives back the row it has. Items come newest first.
 */
public class RssProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL_ROW = 2;
    private static final int ITEMS = 3;
    /**
     * channels/# matches only a numeric last segment, so a URI such as channels/abc matches
     * nothing and table() throws.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(RssContract.AUTHORITY, ChannelsTable.NAME, CHANNELS);
        MATCHER.addURI(RssContract.AUTHORITY, ChannelsTable.NAME + "/#", CHANNEL_ROW);
        MATCHER.addURI(RssContract.AUTHORITY, ItemsTable.NAME, ITEMS);
    }

    private static class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "rss.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link is UNIQUE, so a second channel row with the same link would fail; insert avoids
            // this by looking the link up first.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " link TEXT UNIQUE, last_update TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                    + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT, media_link TEXT,"
                    + " pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Database database;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database is opened on the first getReadableDatabase
        // or getWritableDatabase call.
        database = new Database(getContext());
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNELS:
            case CHANNEL_ROW:
                return ChannelsTable.NAME;
            case ITEMS:
                return ItemsTable.NAME;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) == CHANNEL_ROW) {
            // Example: channels/7 with selection link=? becomes (link=?) AND (_id=?) with the
            // arguments [link, 7]. With no selection it is just _id=?.
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        if (sortOrder == null) {
            // By default items come newest pubdate first, with ties kept in _id order, and
            // channels come in _id order.
            sortOrder = table(uri).equals(ItemsTable.NAME) ? "pubdate DESC, _id" : "_id";
        }
        Cursor cursor = database.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = database.getWritableDatabase();
        long id = -1;
        if (table.equals(ChannelsTable.NAME)) {
            // Yields the _id of the channel that has this link, or -1 when there is none, because
            // max over no rows is NULL.
            id = DatabaseUtils.longForQuery(db, "SELECT ifnull(max(_id), -1) FROM channels WHERE link=?",
                    new String[]{values.getAsString("link")});
        }
        // Items always reach this point, so every item insert adds a row. A channel link that is
        // already stored skips both the insert and the change notice and returns
        // channels/<existing id>.
        if (id == -1) {
            // insertOrThrow throws an SQLException instead of returning -1, so a failed insert
            // never yields a URI ending in -1.
            id = db.insertOrThrow(table, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == CHANNEL_ROW) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        int count = database.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // No notice is sent when no row matched, so observers do not requery for nothing.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == CHANNEL_ROW) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
        }
        int count = database.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
