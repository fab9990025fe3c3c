/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus. That status
 * lives both in the volatile status field and in private SharedPreferences, so other components
 * can poll it through readStatus and the isLoading, isSaving and isExpanding helpers. A loaded or
 * expanded playlist becomes the static current playlist, which EXPAND and SAVE then read, so they
 * depend on an earlier successful LOAD. Cancellation arrives through onStartCommand on the main
 * thread and sets volatile flags that the worker checks after each long step.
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

public class Podcast28910_PlaylistManager extends IntentService {
    /**
     * Holds the last value written by setStatus; broadcastError reads it, so each error broadcast
     * carries the status that caused it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance that loaded it: every later start of the service
     * in the same process sees the playlist from earlier requests.
     */
    private static Playlist _currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and cancel this
     * operation while onHandleIntent on the worker thread replaces it; saves reuse this field too.
     */
    private volatile Playlist.PlaylistLoader fileOperation;
    private volatile Playlist.PlaylistExpander expandOperation;
	/**
	 * Set by a CANCEL intent and never reset here, so later requests handled by the same instance
	 * also see it.
	 */
	private volatile boolean cancelled;

    /**
     * Also used as the SharedPreferences file name in readStatus and setStatus, so both sides must
     * keep using the same name.
     */
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager";
    private static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev137436.app386011.PlaylistManager";

    /**
     * All broadcast actions below start with this prefix followed by "broadcast", so receivers can
     * build their filters from it.
     */
    public static String getActionPrefix(){ return PLAYLIST_MANAGER_PREFIX + "."; }

    private static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * 86,400,000 ms, computed in int arithmetic, which stays below Integer.MAX_VALUE. It is used
     * as the max age when a LOAD intent lacks that extra.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + ".action.CANCEL";
    private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    public Podcast28910_PlaylistManager() {
        super("Podcast28910_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist skip the
     * staleness check.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28910_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 means any age is OK
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. Null covers a loader that is cancelled or failed
     * (status left unchanged), a stale file (STALE), a missing file (NOT_FOUND) and any other
     * IOException (ERROR_LOADING). The loader is stored in fileOperation so a cancel can reach it
     * mid-load.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        fileOperation = new Playlist.PlaylistLoader();

        if (fileOperation != null) {
            try {
                // Taken before the load starts, so time spent reading the file does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                fileOperation.load(this, fileName);
                if (fileOperation.isCancelled() || fileOperation.isFailed()) {
                    return null;
                }

                // If maxAgeMillis <= 0, don't check the age
                long ageMillis = currentTime - fileOperation.timestamp;
                // Example: with maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms ago, the age
                // passes. A timestamp in the future gives a negative age and is treated as stale
                // too.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist pl = fileOperation.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent stores it as current
                // and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(pl);
                return pl;
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    static Playlist getCurrentPlaylist() { return _currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) {
        _currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here and as saving in isSaving, because an expand request
     * can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast.
     * Otherwise it wraps the playlist in a PlaylistLoader held in fileOperation, writes it, and
     * sends PLAYLIST_SAVED with the file name, or ERROR if an IOException occurs.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        fileOperation = new Playlist.PlaylistLoader(playlist);
        if (fileOperation == null) {
            return;
        }

        try {
            fileOperation.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The current status name is always attached so receivers can tell which step failed; the file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field first, then persists the value with commit(), which writes synchronously,
     * so readStatus elsewhere sees the new value once this returns. If the preferences or editor
     * are null, only the field changes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor e = sharedPreferences.edit();
        if (e == null) { return; }
        e.putString(KEY_PLAYLIST_MANAGER_STATUS, status.name());
        e.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only loads get the CANCELLED reason here, while an
        // expand is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && fileOperation != null && (fileOperation.isPending() || fileOperation.isRunning())) {
            fileOperation.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (expandOperation != null && (expandOperation.isPending() || expandOperation.isRunning())) {
            expandOperation.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
	 * instead of waiting behind a running load or expand. The intent is still passed to super, so
	 * onHandleIntent later receives it and does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (fileOperation != null) {
                    fileOperation.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                }
                if (expandOperation != null) {
                    expandOperation.cancel();
                }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is missing; createLoadIntent always supplies 0
            // instead.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
           if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

            // Checked after the load because a cancel can arrive while it runs. expandOperation
            // may still hold the operation from an earlier EXPAND on this instance.
            if (cancelled
                    || (fileOperation != null && fileOperation.isCancelled())
                    || (expandOperation != null && expandOperation.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
            // still LOADING when the loader reported failure without throwing.
            if (playlist == null) {
                Intent intent1 = new Intent();
                intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                intent1.putExtra(EXTRA_STATUS, status.name());
                intent1.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(intent1);
            } else {

                if (playlist != null) {
                    // Notify listeners that the playlist has been loaded
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist
                    // get the new playlist.
                    _currentPlaylist = playlist;
                    intent1.putExtra(EXTRA_FILENAME, fileName);
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, and savePlaylist later answers it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist newPlaylist = null;
                // A cancel that arrived before expansion began is reported without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The id and title go into the constructor and the other metadata is
                            // copied onto the expander, so the built playlist keeps the current
                            // playlist's identity and details.
                            expandOperation = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expandOperation != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandOperation.author = playlist.author;
                                expandOperation.imageUrl = playlist.imageUrl;
                                expandOperation.album = playlist.album;
                                expandOperation.genre = playlist.genre;
                                newPlaylist = expandOperation.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Covers a cancel from onStartCommand or onDestroy that reached the expander while
                // addTracks or build was running.
                if (expandOperation != null && expandOperation.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers read the expanded playlist
                    // through getCurrentPlaylist.
                    _currentPlaylist = newPlaylist;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(intent1);
                }

                // The save runs after the EXPANDED broadcast, so status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Sets SAVING before the current playlist is read; savePlaylist sets it again after
            // validating its inputs.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
}
