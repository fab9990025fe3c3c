/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current step is kept both in the volatile
 * status field and in private shared preferences under "STATUS", so the static readers can query
 * it without binding to the service. The working playlist lives in a static field: LOAD fills it,
 * EXPAND replaces it with a larger playlist built from string-array resources, and SAVE writes it
 * to a file, so EXPAND and SAVE need an earlier successful LOAD. CANCEL is acted on in
 * onStartCommand on the main thread, where it sets the cancelled flag and cancels the current
 * loader or expander so the busy worker thread sees it.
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

public class Podcast28904_PlaylistManager extends IntentService {

    public Podcast28904_PlaylistManager() {
        super("Podcast28904_PlaylistManager");
    }
    
   	private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives a single service instance; an IntentService stops itself
     * once its queue is empty, and a later EXPAND or SAVE handled by a new instance must still
     * find the playlist from an earlier LOAD.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it;
     * setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL and read by the worker thread; once set, it stays set for
     * this service instance, so later LOAD and EXPAND requests on the same instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader in use, so the main thread can cancel it; savePlaylist also stores its own
     * loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public static String getKeyPrefix() {
        return "com.mivorio.dev137436.app386011.Podcast28904.PlaylistManager.";
    }
    
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist=playlist;
    }
    
    /**
     * These checks read the persisted status rather than the field, so they reflect the last step
     * written by any instance, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status==PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
        	String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusName);
        }
    	return status;
    }
    
    /**
     * Sets the field first, then commits synchronously, so a readStatus call made right after this
     * returns already sees the new value; commit blocks the worker thread until the write is done.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs!=null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor!=null) {
                editor.putString("STATUS", newStatus.name());
        		editor.commit();
            }
        }        
    }
    
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent=new Intent(Action.LOAD);
        loadIntent.setClass(context, Podcast28904_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the age check in loadPlaylist; if this extra were left out,
        // onHandleIntent would apply the one-day default instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }
    
    /**
     * Attaches the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Broadcast.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);                      
        
    }

    private static final String PREFS_NAME = "com.mivorio.dev137436.app386011.Podcast28904.PlaylistManager";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum playlist age used when a LOAD intent
     * carries no max-age extra.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app386011.Podcast28904.PlaylistManager.action.";
    
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app386011.Podcast28904.PlaylistManager.broadcast.";
    
    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app386011.PlaylistManager.extra.";
    
    /**
     * Service Action: Loads a playlist.
     * <p>Input: filename extra of String type - the name of the playlist file
     *           maxAgeMillis - the maximum age of an existing playlist to allow in milliseconds. 0 = no limit
     * <p>Output: If a playlist is loaded, a PLAYLIST_LOADED broadcast, if it could not be loaded a PLAYLIST_NOT_LOADED
     *           broadcast, and an ERROR broadcast if the filename is missing or loading was cancelled
     */
    private static final class Action {
    	static final String LOAD = ACTION_PREFIX+"LOAD";
   
    	/**
         * Service Action: Expands a previously loaded playlist.
         * <p>Input: filename extra of String type - optional file for saving the playlist after expand
         *           filesResId of Integer type - the id of the string array resource containing file names
         *           titlesResId of Integer type - the id of the string array resource containing titles
         *           descriptionsResId of Integer type - the id of the string array resource containing descriptions
         *           trackTypesResId of Integer type - the id of the string array resource containing track types
         *           saveAfterExpanding of Boolean type - whether to save the expanded playlist
         * <p>Output: If the playlist is expanded, a PLAYLIST_EXPANDED broadcast, otherwise an ERROR broadcast
         */
    	static final String EXPAND = ACTION_PREFIX+"EXPAND";
      
        /**
         * Service Action: Saves a previously loaded playlist.
         * <p>Input: filename extra of String type - the file for saving the playlist
         * <p>Output: If the playlist is saved, a PLAYLIST_SAVED broadcast, otherwise an ERROR broadcast
         */
    	static final String SAVE = ACTION_PREFIX+"SAVE";
    	
        /**
         * Service Action: Cancels any playlist activity.
         * <p>Input: None
         * <p>Output: If the activity was previously in progress, it is cancelled.
         */
        static final String CANCEL = ACTION_PREFIX+"CANCEL";
    }
    
    /**
     * Broadcast actions sent by this service.
     */
    static final class Broadcast {
    	static final String ERROR = BROADCAST_PREFIX+"ERROR";
    	
        static final String PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";

        static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

        static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
        
        static final String PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    }
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
        
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    
    @Override
    public void onCreate() {
    	super.onCreate();
        // Must be set before any onHandleIntent call, because every result is sent through it as a
        // broadcast inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress stores its loader in the same field, so the loader is left alone
        // while saving and the file write is not interrupted.
        if (status != PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isPending() || loader.isRunning())) {
                loader.cancelReason=(Playlist.PlaylistLoader.CancelReason.CANCELLED);
            }
        }
        if (expander!=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    	    return;
    	}        
        final String action = intent.getAction();
        if (Action.LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Intent broadcastIntent;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from buildLoadIntent carry 0, meaning no limit; any other sender without the
            // extra gets a one-day limit.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist=loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because a CANCEL can arrive on the main thread while load
            // runs; a cancelled expander also aborts the load.
            if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null playlist covers a missing file, a stale file, an I/O error or a failed
            // loader; status then holds NOT_FOUND, STALE or ERROR_LOADING, or is still LOADING,
            // and receivers read it from the extra.
            if (playlist==null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);                      
            } else {
                if (playlist!=null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getLoadedPlaylist already
                    // sees the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);                      
                }                                          
            }                          
        } else if (Action.EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist=null;
            Playlist oldPlaylist = loadedPlaylist;
            if (oldPlaylist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldPlaylistId=oldPlaylist.id;
            // A missing resource-id extra gives 0, which getStringArray rejects with
            // Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Resaving needs the flag and a non-empty filename; a null filename still passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            final boolean resave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled) {
                // nothing is expanded once a cancel has been received
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist!=null) {
                Resources res = getResources();
                if (res!=null) {
            		// The expander is published to the field before the tracks are built, so a
            		// CANCEL arriving during addTracks can reach it.
            		expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
            		if(expander!=null) {
            			String[] files=res.getStringArray(filesResId);
            			String[] titles=res.getStringArray(titlesResId);
            			String[] descriptions=res.getStringArray(descriptionsResId);
            			String[] trackTypes=res.getStringArray(trackTypesResId);
            			expander.title = oldPlaylist.title;
            			expander.description = oldPlaylist.description;
            			expander.author = oldPlaylist.author;
            			expander.imageUrl=oldPlaylist.imageUrl;
            			expandedPlaylist=expander.addTracks(files, titles, descriptions, trackTypes).build();
            		}
                } else {
                    expandedPlaylist=null;
                }            	
            }
            // Catches a cancel that arrived while tracks were being added or the playlist was
            // built.
            if (expander!=null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }            
            if (expandedPlaylist!=null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the playlist as it was before expansion, and this happens
                // before the broadcast is sent.
                AudioService.onPlaylistExpanded(oldPlaylist);
                if (expandedPlaylist!=null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers of PLAYLIST_EXPANDED find the
                    // expanded playlist through getLoadedPlaylist.
                    loadedPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);                      
                }                
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            	return;
            }
            // Saving runs only after PLAYLIST_EXPANDED has been sent, so receivers see EXPANDED
            // first and then SAVING with SAVED or ERROR_SAVING.
            if (resave) {
                savePlaylist(expandedPlaylist, filename);
            }            
        } else if (Action.SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is currently stored; if nothing has been loaded,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (Action.CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

	/**
	 * Returns a playlist only when the loader finishes without being cancelled or failing and the
	 * file's age is within the limit. For example, with maxAgeMillis 86,400,000 and a timestamp
	 * 90,000,000 ms before now, the age exceeds the limit, so the result is null and the status is
	 * STALE. A timestamp later than now gives a negative age, which also counts as stale unless
	 * maxAgeMillis is 0 or less. A cancelled or failed loader returns null and leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist=null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAge = now - loader.timestamp;

                    if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the fresh playlist before the caller
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND without a stack trace; other I/O errors
                // are reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

	/**
	 * Writes the playlist to the named file through a loader built around it. The status goes to
	 * SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an ERROR broadcast when the
	 * input is missing or the write throws.
	 */
	private void savePlaylist(Playlist expandedPlaylist, String filename) {
		if (expandedPlaylist == null || filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		} else {
		    setStatus(PlaylistStatus.SAVING);
		    // Replaces the shared loader field; onDestroy relies on the SAVING status to skip
		    // cancelling this loader.
		    loader = new Playlist.PlaylistLoader(expandedPlaylist);
		    if (loader!=null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);                      
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }		        
		    }            
		}
	}

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker thread is still busy. The CANCEL intent is still handed to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        String action = intent.getAction();
            if (Action.CANCEL.equals(action)) {
                cancelled = true;
                if (loader!=null) {
                    loader.cancelReason=(Playlist.PlaylistLoader.CancelReason.CANCELLED);
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy cancelling any pending
                // or running work.
                stopSelf();                
            }	        
	    }
        return super.onStartCommand(intent, flags, startId);
    }
}
