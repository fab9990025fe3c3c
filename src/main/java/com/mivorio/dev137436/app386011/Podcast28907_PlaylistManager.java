/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * in-memory current playlist with tracks read from string-array resources, and saves a playlist to
 * a file. The Intent action selects the branch in onHandleIntent, and each outcome is reported
 * through a LocalBroadcastManager broadcast carrying the filename, playlist id or status name.
 * Status is kept both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isSaving and isExpanding checks can read it from other components. Expand and save
 * requests read the static current playlist, so a successful load or a setCurrentPlaylist call
 * must come before them. Cancel requests are acted on in onStartCommand, which flags the loader
 * and expander that the worker thread is using.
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

/**
 * IntentService handles queued intents one at a time on a single worker thread, so load, expand
 * and save never overlap within one instance; only the cancel path in onStartCommand runs
 * alongside them.
 */
public class Podcast28907_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.mivorio.dev137436.app386011.Podcast28907.PlaylistManager";

    public static String getActionPrefix() {
        return PREFIX + ".";
    }

    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Extra keys use their own prefix, not PREFIX, so changing PREFIX renames actions, broadcasts
     * and the preferences file but leaves extra keys unchanged.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app386011.PlaylistManager.extra.";

    protected static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
    protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * getStatus and setStatus both open this preferences file, so the persisted status is shared
     * by every caller in the app.
     */
    protected static final String PREFS_NAME = PREFIX;
    protected static final String PREF_STATUS = "STATUS";
    private static final PlaylistStatus DEFAULT_PLAYLIST_STATUS = PlaylistStatus.UNKNOWN;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this is the maximum age used when a load
     * intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECONDS = 24 * 60 * 60 * 1000L;
    /**
     * Static, so the playlist outlives a destroyed service instance within the process and is what
     * later expand and save requests work on.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it on each load and save while onStartCommand
     * and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never cleared here, so every later load or expand handled
     * by this instance reports cancellation; a new instance starts with false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * EXPANDING counts as saving here and as loading in isLoading, so during an expansion both
     * checks return true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
     * for a stored string that is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = DEFAULT_PLAYLIST_STATUS;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, DEFAULT_PLAYLIST_STATUS.name()));
            }
        }
        return status;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age, so a load started from this
     * intent never ends in STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =  new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast28907_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Podcast28907_PlaylistManager() {
        super("Podcast28907_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below uses this manager, which is available because onCreate runs before
        // any intent is delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancellation is acted on here, before the intent is queued, so it takes effect while
            // earlier work is still running; stopSelf then leads to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, so a cancel intent also reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECONDS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after loading returns: the service flag, the loader's own cancelled
                    // state, or an expander left by an earlier expand in this instance all turn
                    // the result into CANCELLED_LOADING, and nothing becomes current.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // On success the status stays FRESH as set by loadPlaylist; the playlist
                    // becomes current before the LOADED broadcast goes out with filename and id.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent completedIntent = new Intent();
                            completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            completedIntent.putExtra(EXTRA_FILENAME, filename);
                            completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(completedIntent);
                        }
                    } else {
                        // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        Intent completedIntent = new Intent();
                        completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        completedIntent.putExtra(EXTRA_STATUS, status.name());
                        completedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(completedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of the static field, so a setCurrentPlaylist call during
                // expansion does not change which playlist is expanded.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String loadedId = loadedPlaylist.id;
                    // Missing extras default to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean toBeSaved = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // A cancel that arrived before expansion starts ends here with
                    // CANCELLED_EXPANDING and the loaded playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // Stored in the field so onStartCommand and onDestroy can cancel it;
                            // it starts from the loaded id and title, and the lines below copy
                            // author, image URL, description and link.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (playlistExpander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.author = loadedPlaylist.author;
                                playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.link = loadedPlaylist.link;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                    // Cancellation during addTracks or build is detected after the fact, so a
                    // cancelled expansion never replaces the current playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedId);
                        return;
                    }
                    // Order on success: status EXPANDED, AudioService notified, the built playlist
                    // made current, then the EXPANDED broadcast with its id.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (playlist != null) {
                            Intent completedIntent = new Intent();
                            completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(completedIntent);
                        }
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING and sends its own broadcast.
                        if (toBeSaved) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set; the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled on destruction unless the status is SAVING, so
        // a save under way is not cancelled; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The field is set first for broadcasts from this instance, then commit writes the preferences
     * synchronously, so getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code install the playlist that later expand and save requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before loading so a cancel request can reach it while load runs.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = playlistFile;
        if (loader == null)
            return null;
        Playlist playlist = null;
        try {
            // Taken before the load, so age is measured from when the request started.
            long loadTimeMillisecs = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) return null;
            // Example: a start time of 1,000,000,000 and a file timestamp of 999,000,000 give an
            // age of 1,000,000 ms, which is within the one-day default; a timestamp later than the
            // start time gives a negative age, which is STALE unless the maximum is 0 or less.
            long fileAge = loadTimeMillisecs - playlistFile.timestamp;
            // A non-positive maximum age accepts a file of any age
            if (maxAgeMillisecs <= 0L || (fileAge >= 0L && fileAge <= maxAgeMillisecs)) {
                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the caller makes it current and
                // broadcasts LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel request or onDestroy from here on targets
            // this save's loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent completedIntent = new Intent();
                completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(completedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status before calling; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
