/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the latest status both in a volatile field and in private shared preferences, so other
 * components can query it through the static status helpers. The intent's action picks the branch
 * in onHandleIntent, and results go out as local broadcasts carrying the filename, playlist id or
 * status name as extras. A static currentPlaylist holds the last loaded or expanded playlist, and
 * expand and save act on it, so a load or setCurrentPlaylist call must come first. Cancel intents
 * are caught in onStartCommand on the main thread, which sets a flag, cancels the active loader or
 * expander and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast30099_PlaylistManager extends IntentService {
    /**
     * Loader for the latest load or save; onStartCommand and onDestroy read it from the main
     * thread while the worker replaces it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander from the latest expand request; cancellation in onStartCommand and onDestroy
     * reaches it from the main thread, and nothing here clears it afterwards.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared anywhere in this class, so load and expand requests
     * see it for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives each service instance, and a later expand or save request still finds
     * the playlist from an earlier load.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate; every broadcast path depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Podcast30099_PlaylistManager() {
        super("Podcast30099_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service; the max age of 0 disables the staleness
     * check in loadPlaylist, so a readable saved playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(
                ACTION_LOAD,
                null,
                context,
                Podcast30099_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return result;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * fresh enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING when the loader reports cancellation or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (playlistLoader != null) {
            try {
                // Captured before load runs, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                    !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the status is STALE; a future timestamp gives
                    // a negative age, also STALE, while maxAgeMillis 0 skips both tests.
                    if (maxAgeMillis > 0 &&
                        (age < 0 ||
                         age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent publishes the result as
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * Reads the persisted status, so callers with only a context can see the worker's state; a
     * missing key yields UNKNOWN, and Enum.valueOf throws IllegalArgumentException if the stored
     * text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null &&
            playlistManagerPreferences.contains(STATUS_PREFERENCES_KEY)) {
            result = PlaylistStatus.valueOf(playlistManagerPreferences.getString(
                    STATUS_PREFERENCES_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code set the playlist that expand and save act on without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise a
     * loader wrapping the playlist writes it, ending in SAVED plus a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING plus an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status reads SAVING, onDestroy leaves the loader's cancelReason untouched.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a cancel that arrives now flags this save's loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);                
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loadedIntent);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit writes synchronously on the calling thread, so a getStatus call made after setStatus
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences appPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFERENCES_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reports the current status field, so setStatus must be called first to name the right cause;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);                
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!= null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the stored status, which stays as last written until the next setStatus,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper parentContext) {
        return (getStatus(parentContext) ==
                PlaylistStatus.EXPANDING);
    }
            
    static boolean isLoadingOrExpanding(ContextWrapper parentContext) {
        PlaylistStatus status = getStatus(parentContext);
        return (status ==
                  PlaylistStatus.LOADING ||
                status ==
                  PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper parentContext) {
        PlaylistStatus status = getStatus(parentContext);
        return (status ==
                  PlaylistStatus.SAVING ||
                status ==
                  PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent reaches onHandleIntent, so the broadcast
        // manager is ready for every request.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is only flagged through cancelReason, and never while SAVING, so a save in
        // progress is not flagged; a running or pending expander is cancelled.
        if (status !=
              PlaylistStatus.SAVING &&
            playlistLoader != null &&
            (playlistLoader.isRunning() ||
                playlistLoader.isPending())) {
            playlistLoader.cancelReason = 
                    Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() ||
                playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same Service, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or an unknown action does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a missing filename produces
                // LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours; createLoadIntent passes 0, which turns
                // off the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename != null &&
                    !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // After loading, the service flag, the loader and any expander left from an
                    // earlier expand are checked; if any is cancelled the outcome is
                    // CANCELLED_LOADING and an error broadcast, even when a playlist was read.
                    if (!cancelled &&
                        (playlistLoader == null ||
                         ! playlistLoader.isCancelled()) &&
                        (playlistExpander == null ||
                         ! playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load, so a stale or
                                // failed load keeps the previous playlist for expand and save.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }                            
                        } else {
                            // A null result without cancellation carries STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING if the loader failed without throwing, in
                            // the status extra.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion acts on the static currentPlaylist; with none set, the request ends in
                // ERROR_EXPANDING and an error broadcast carrying only the status.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent and goes straight to
                    // getStringArray, which throws Resources.NotFoundException for id 0, so
                    // callers must supply all four.
                    int playlistExpanderFilesResId =
                            intent.getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0);
                    int playlistExpanderTitlesResId =
                            intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0);
                    int playlistExpanderDescriptionsResId =
                            intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                    int playlistExpanderTrackTypesResId =
                            intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename that is not empty; a null
                    // filename passes this test and then savePlaylist ends it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    
                    // The cancel flag is checked once, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources appResources = getResources();
                            if (appResources != null) {
                            // The expander takes the playlist's id and title plus its author,
                            // album, image URL and genre, then receives the four string arrays and
                            // builds the expanded playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] playlistExpanderFiles = 
                                    appResources.getStringArray(
                                        playlistExpanderFilesResId);
                                String[] playlistExpanderTitles =
                                    appResources.getStringArray(
                                        playlistExpanderTitlesResId);
                                String[] playlistExpanderDescriptions =
                                    appResources.getStringArray(
                                        playlistExpanderDescriptionsResId);
                                String[] playlistExpanderTrackTypes =
                                    appResources.getStringArray(
                                        playlistExpanderTrackTypesResId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.album = playlist.album;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.genre = playlist.genre;
                                expandedPlaylist = playlistExpander.addTracks(
                                        playlistExpanderFiles, 
                                        playlistExpanderTitles,
                                        playlistExpanderDescriptions,
                                        playlistExpanderTrackTypes)                                        
                                    .build();
                            }
                        }
                    }
                    // The field may still hold an expander from an earlier request if this one
                    // created none; a cancelled expander takes precedence over any result.
                    if (playlistExpander != null &&
                        playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist switches to the expanded
                        // playlist and the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The status then moves from EXPANDED to SAVING and ends at SAVED or
                            // ERROR_SAVING, each stored, after the expanded broadcast has been
                            // sent.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
     * long-running load or expand; the cancel intent is still passed on, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
            ACTION_CANCEL.equals(
                intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelReason = 
                        Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * setStatus and getStatus must use the same preference file and key for the static helpers to
     * see the worker's state.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager";
    private static final String STATUS_PREFERENCES_KEY = "STATUS";
    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app386011.PlaylistManager.";

    /**
     * Tells the service to load / get a playlist.
     */
    public static final String ACTION_LOAD = 
            ACTION_PREFIX + "action.LOAD";

    /**
     * Tells the service to expand the current playlist's programs.
     */
    public static final String ACTION_EXPAND = 
            ACTION_PREFIX + "action.EXPAND";

    /**
     * Tells the service to save the current playlist.
     */
    public static final String ACTION_SAVE = 
            ACTION_PREFIX + "action.SAVE";

    /**
     * Tells the service to cancel the current operation.
     */
    public static final String ACTION_CANCEL = 
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * The playlist filename.
     */
    private static final String EXTRA_FILENAME = 
            EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Carries a PlaylistStatus name on not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Read with a 24-hour default; 0 or a negative value turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * These four resource-id extras name string-array resources that are handed together to the
     * expander.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; every factor is an int, and the product fits in an int
     * before it widens to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
}
