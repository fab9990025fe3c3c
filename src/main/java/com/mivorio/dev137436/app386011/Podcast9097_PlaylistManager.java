/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker and reports
 * each outcome to in-process receivers through LocalBroadcastManager. Each step stores a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static readStatus
 * and is… helpers can check progress without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, and expand and save read it from there, so a load or a
 * setCurrentPlaylist call must come first. A cancel arrives through onStartCommand, which sets
 * flags that the worker checks after its steps.
 */
package com.mivorio.dev137436.app386011;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast9097_PlaylistManager extends IntentService {
    /**
     * These actions select the branch in onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand before queued work runs.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.action.CANCEL";

    /**
     * Result actions are sent only to local receivers; ERROR and NOT_LOADED carry EXTRA_STATUS,
     * the status name at the moment of sending.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Each of these names a string-array resource, and the EXPAND branch reads all four.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion also needs a non-empty EXTRA_FILENAME on the same intent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. It applies only when a LOAD intent
     * has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 24*3600*1000; // One day.

    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields are written on the worker thread and read or changed from the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast9097_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the playlist or null. Null means cancelled or failed, with the status left as is, or
     * stale, not found or unreadable, with the status set to match.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // Stop here if loading was cancelled or failed.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    return null;
                }
                // Example: with maxAge 86,400,000 and a timestamp 172,800,000 ms before now, the
                // age exceeds maxAge, so the result is STALE and null. A timestamp later than now
                // gives a negative age and is also treated as stale.
                long age = now - this.playlistLoader.timestamp;
                // A maxAge of zero or less accepts any age.
                if (maxAge > 0) {
                    if (age < 0 || age > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                result = this.playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the stored status, so it reflects the last setStatus call of any instance, and it
     * returns UNKNOWN when no key is stored. valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise it writes through a PlaylistLoader wrapped around the playlist and broadcasts
     * SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand and onDestroy can reach it; onDestroy leaves
            // it alone while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public Podcast9097_PlaylistManager() {
        super("Podcast9097_PlaylistManager");
    }

    /**
     * commit writes synchronously, so the stored status is already in place when the broadcast
     * that follows goes out, and receivers calling readStatus see it.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    /**
     * The status sent is the last one stored, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

   static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These check only the persisted value, so a status stored by an earlier run counts until
     * something overwrites it.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus persisted = readStatus(ctx);
        return ((persisted == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus persisted = readStatus(ctx);
        return ((persisted == PlaylistStatus.LOADING) || (persisted == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus persisted = readStatus(ctx);
        return ((persisted == PlaylistStatus.SAVING) || (persisted == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onHandleIntent runs only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run. Pending or running loads are marked cancelled and
        // expanders are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                    this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in the order they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so readers see that the job has
                // started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, DEFAULT_MAX_AGE applies; createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive from the main thread while loading. Any of these three
                    // flags turns the result into CANCELLED_LOADING, even if a playlist came back.
                    if (this.cancelled ||
                        (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                        (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current only on success, so a failed load
                                // leaves the previous one in place.
                                currentPlaylist = playlist;
                                newIntent.putExtra(EXTRA_FILENAME, filename);
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                        } else {
                            // NOT_LOADED carries the status loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING; after a failed loader it is still
                            // LOADING.
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(EXTRA_STATUS, this.status.name());
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds currentPlaylist. If there is none, the status becomes
                // ERROR_EXPANDING and the broadcast carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra gives 0, and the getStringArray calls below need real array
                    // ids, so callers pass all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // cancelled is never cleared on this instance, so once it is set, every EXPAND
                    // on this instance ends here.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Header fields are copied from the current playlist so the
                                // rebuilt one keeps them, and the four arrays go to addTracks
                                // together.
                                this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    this.playlistExpander.author = playlist.author;
                                    this.playlistExpander.link = playlist.link;
                                    this.playlistExpander.description = playlist.description;
                                    this.playlistExpander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during addTracks or build takes priority over a built result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the current one before the
                                // broadcast, so receivers calling getCurrentPlaylist get the new
                                // one.
                                currentPlaylist = expandedPlaylist;
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }
                            // The save runs after the EXPANDED broadcast and stores its own
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancel for any loader or expander
            // that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
