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
 * Handles load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is kept in shared preferences and results go out as local broadcasts. A cancel is acted
 * on in onStartCommand on the main thread, so the fields it touches are volatile.
 */
public class Podcast28905_PlaylistManager extends IntentService {
	static final String PREFIX = "com.mivorio.dev137436.app386011.Podcast28905.PlaylistManager.";

	// Name of the shared preferences that hold the status
	static final String PREFS_NAME = "com.mivorio.dev137436.app386011.Podcast28905.PlaylistManager";
	static final String STATUS = "STATUS";

	// Actions we can handle
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	// Extras that we need
	static final String EXTRA_PREFIX = "com.mivorio.dev137436.app386011.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// Broadcasts that we can send
	static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Static, so it outlives a single service instance. EXPAND and SAVE both work on whatever the
	 * last loaded or expanded broadcast stored here.
	 */
	private static Playlist currentPlaylist;		// loaded Playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	// status flags indicate progress or error etc.
	private volatile Playlist.PlaylistLoader loader;		// playlist loader (null if none)
	private volatile Playlist.PlaylistExpander expander;	// playlist expander (null if none)
	/**
	 * Never cleared once set, so every later request handled by this instance sees it as
	 * cancelled.
	 */
	private volatile boolean cancelled;					// true once a cancel request has arrived
	private LocalBroadcastManager broadcastManager;	// used for sending the result broadcasts
	
	/**
	 * Creates an intent to load the playlist from the specified file. We set
	 * the max age to zero to make the loader ignore the age of the playlist.
	 * @param context	Context that the intent is created within
	 * @param filename		Filename (no path)
	 * @return			Intent to start the service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast28905_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero makes loadPlaylist skip the staleness check entirely.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return result;
	}
	
	public Podcast28905_PlaylistManager() {
		super("Podcast28905_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Unless we are saving, cancel a loader that is still at work
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	    if (null != intent) {
	    	final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
	            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            if (null == filename || "".equals(filename)) {
	            	// No filename - we can't load anything
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            } else {
	                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	                // if the service was cancelled, don't broadcast
	                // playlist loaded
	            	if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	            	} else if (null != loadedPlaylist) {
	            		// if we were able to load a playlist, alert the caller(s) and pass
	            		// them the ID of the new playlist to play
		                sendPlaylistLoadedBroadcast(loadedPlaylist, filename);
	            	} else {
	            		// loadPlaylist() should have set the detailed status; the
	            		// status will be different for stale vs. other errors, so
	            		// broadcast this status
	                    sendPlaylistNotLoadedBroadcast(status, filename);	            		
	            	}
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Snapshot of the static field. The expanded broadcast replaces it further down,
	        	// while the base playlist is still needed after that.
	        	final Playlist loadedPlaylist = currentPlaylist;
	        	
	        	// We save this now because by the time we use it, we won't have loadedPlaylist
	        	// so won't be able to get the ID
	        	String playlistId;
	            Playlist expandedPlaylist = null;
	            if (null != loadedPlaylist) {
	            	playlistId = loadedPlaylist.id;
	
	            	// Get the resource ID for the files etc. to expand the playlist with
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename turns saving off. A null filename does not, and
	            	// savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfterExpanding = (("".equals(filename)) ? false :
	            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		            if (cancelled) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, loadedPlaylist.id);
		                return;
		            } else {
		            	if (null != loadedPlaylist) {
			        		// Retrieve the embedded arrays of files, titles, descriptions and
			        		// track types from the resource IDs passed to us with the intent
			            	final Resources resources = getResources();
			            	if (null != resources) {
 			            		expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
				            	if (null != expander) {
					        		final String[] files = resources.getStringArray(filesResId);
					        		final String[] titles = resources.getStringArray(titlesResId);
					        		final String[] descriptions = resources.getStringArray(descriptionsResId);
					        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
					        		
					        		final Playlist.PlaylistExpander currentExpander = expander;
					        		currentExpander.author = loadedPlaylist.author;
					        		currentExpander.imageUrl = loadedPlaylist.imageUrl;
					        		currentExpander.album = loadedPlaylist.album;
					        		currentExpander.genre = loadedPlaylist.genre;
					            	expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
				            	}
			            	}
		            	}
		            }
	            	// An expander cancelled during expand() overrides any playlist it returned.
	            	if (null != expander && expander.isCancelled()) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
	            	} else if (null != expandedPlaylist) {
	            		setStatus(PlaylistStatus.EXPANDED);

	            		// Hand the unexpanded playlist to the AudioService
	            		AudioService.onPlaylistExpanded(loadedPlaylist);
	            		
	            		// if we were able to expand a playlist, alert the caller(s) and pass
	            		// them the ID of the new playlist to play
		                sendPlaylistExpandedBroadcast(expandedPlaylist);

		        		// if told to save the playlist, do so
		        		if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
	            	} else {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
	            	}
	            } else {
	            	// With nothing loaded there is neither a filename nor an ID to report.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError((String)null, (String)null);
	            }
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Set before saving so that onDestroy does not cancel the loader mid-save.
	        	setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);	            	
	        	savePlaylist(currentPlaylist, fileName);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// take no action since the onStartCommand() will mark the action cancelled
	        }
	    }
	}

	/**
	 * Loads the specified file into a Playlist object.
	 * @param filePath		Filename of playlist file
	 * @param maxAgeMillis	Maximum age of the playlist, or zero to ignore the age
	 * @return	Playlist object or null on error
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		Playlist result = null;
		
		// Held in a field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
        if (null != loader) {
        	try {
        		// The clock is read before the load, so time spent loading does not count towards
        		// the playlist's age.
        		final long currentDateTime = System.currentTimeMillis();
	            loader.load(this, filePath);
	            if (!loader.isCancelled() && !loader.isFailed()) {
	                final long playlistAge = currentDateTime - loader.timestamp;
	                // With a max age of 86400000 and a timestamp 25 hours old, the age is
	                // 90000000, so the playlist is STALE. A negative age, meaning a timestamp in
	                // the future, is also STALE.
	                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
	                	// The playlist is too old to be handed back
	                	setStatus(PlaylistStatus.STALE);
	            	} else {
	            		result = loader.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		
	            		// Preload the playlist into the AudioService
	            		AudioService.onPlaylistLoaded(result);
	            	}
	            }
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
	 * Sets the specified flag as the current status and stores it in the shared
	 * preferences so that callers can retrieve it.
	 * @param value			PlaylistStatus indicating the status to set
	 */
	private void setStatus(PlaylistStatus value) {
		// Every broadcast reads this field, so the status must be set before broadcasting.
		status = value;

		// Lets calling app get the status, which saves them having to
		// wait to receive a broadcast
    	final String statusKey = STATUS;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(statusKey, value.name());
				// commit() writes synchronously, so getStatus() from another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reports ERROR_SAVING by broadcast when there is no playlist or no file path. On success it
	 * broadcasts the file name.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (null == playlist || null == filePath || "".equals(filePath)) {
			// Something is wrong - we can't save
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
		} else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
		            loader.save(this, filePath);
		            setStatus(PlaylistStatus.SAVED);
		            
		            // Alert the app which requested this playlist be saved that it
		            // now exists
	            	Intent intent = new Intent();
	            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	            	intent.addCategory(Intent.CATEGORY_DEFAULT);
	            	intent.putExtra(EXTRA_FILENAME, filePath);
	
	            	broadcastManager.sendBroadcast(intent);
              	} catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filePath, null);
           	}
            }
		}
		
	}

	/**
	 * Broadcast that a playlist error has occurred, together with the
	 * current status.
	 * 
	 * @param filename	String file name of the playlist, or null
	 * @param id		String ID of the playlist, or null
	 */
	private void broadcastError(String filename, String id) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
    	if (null != id) intent.putExtra(EXTRA_PLAYLIST_ID, id);

    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that a playlist could not be loaded.
	 * 
	 * @param status		PlaylistStatus explaining why (e.g. stale, not found)
	 * @param filename	String file name of playlist
	 */
	private void sendPlaylistNotLoadedBroadcast(PlaylistStatus status, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
	}
	
	private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before the broadcast goes out, so receivers calling getCurrentPlaylist() get this
		// playlist.
		currentPlaylist = playlist;
        if (null != filename) intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlist) intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
        if (null != playlist) intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Reads the persisted status, so callers need no binding to the service. Returns UNKNOWN if
	 * nothing has been stored yet. valueOf throws IllegalArgumentException for a stored name that
	 * is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != preferences) {
			if (preferences.contains(STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
				
		return result;
	}

	/**
	 * Sets the "cancelled" flag, cancels any in-process loading or expanding
	 * and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already in progress.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				if (null != expander) expander.cancel();
				// stopSelf() with no start ID stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}
	    // The cancel intent is still queued, where onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Checks if the playlist is being expanded.
	 * @param context ContextWrapper representing the current activity preferences
	 * @return True if the playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Based only on the persisted status, not on live service state.
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * Checks if the playlist is being loaded or expanded.
	 * @param context ContextWrapper representing the current activity preferences
	 * @return True if the playlist is currently being expanded or loaded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Podcast28905_PlaylistManager.getStatus(context);
		return ((PlaylistStatus.LOADING == status)
				|| (PlaylistStatus.EXPANDING == status));
	}

	/**
	 * Checks if the playlist is being saved or expanded.
	 * @param context ContextWrapper representing the current activity preferences
	 * @return True if the playlist is currently being expanded or saved
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Podcast28905_PlaylistManager.getStatus(context);
		return ((PlaylistStatus.SAVING == status)
				|| (PlaylistStatus.EXPANDING == status));
	}

	public static String getPrefix() {
		return PREFIX;
	}
}
