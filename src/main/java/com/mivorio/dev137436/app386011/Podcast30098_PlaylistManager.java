/*
 * Runs playlist jobs on the IntentService worker thread, one Intent at a time: it loads a playlist
 * file, expands the loaded playlist with tracks from string-array resources, and saves it to a
 * file, then answers each job with a local broadcast. Each step records a PlaylistStatus in a
 * field and in shared preferences, so other components can query progress through the static
 * readStatus helpers. The loaded playlist sits in a static field shared by all instances, and
 * expand and save work on whatever it holds, so a load has to succeed first. A cancel Intent is
 * acted on in onStartCommand, before it is queued, by setting flags that the running job checks
 * after its work.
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

public class Podcast30098_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for the preferences file name and for every action and broadcast name;
	 * getActionPrefix exposes it with a trailing dot.
	 */
	private static final String BASE_NAME = "com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager";
	// prefix of the keys for extra data in Intents
	private static final String EXTRA_BASE_NAME = "com.mivorio.dev137436.app386011.PlaylistManager";
	
	// play lists
	private static Playlist loadedPlaylist = null;
	
	// manage state of playlist
	public static final String PREFS_NAME = BASE_NAME;
    /**
     * Preference key holding the PlaylistStatus enum name; setStatus writes it and readStatus
     * reads it.
     */
    private static final String
    		STATUS = "STATUS";

	/**
	 * These actions are private, and the only factory shown is createLoadIntent, which builds
	 * ACTION_LOAD.
	 */
	private static final String
    		ACTION_LOAD = BASE_NAME + ".action.LOAD",
    		ACTION_EXPAND = BASE_NAME + ".action.EXPAND",
    		ACTION_SAVE = BASE_NAME + ".action.SAVE",
    		ACTION_CANCEL = BASE_NAME + ".action.CANCEL";
    
	// constants for extra data in Intents
	private static final String
        EXTRA_FILENAME = EXTRA_BASE_NAME + ".extra.FILENAME",
        EXTRA_PLAYLIST_ID = EXTRA_BASE_NAME + ".extra.PLAYLIST_ID",
        EXTRA_FILES_RES_ID = EXTRA_BASE_NAME + ".extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_BASE_NAME + ".extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_NAME + ".extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_NAME + ".extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_NAME + ".extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_NAME + ".extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = EXTRA_BASE_NAME + ".extra.STATUS";

	// broadcasts
	public static final String
			ACTION_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_EXPANDED = BASE_NAME + ".broadcast.PLAYLIST_EXPANDED",
			ACTION_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED",
			ACTION_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_ERROR = BASE_NAME + ".broadcast.ERROR";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set only in onStartCommand when a cancel arrives, and never cleared for the life of this
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		// return prefix for all actions that may be used by this service
		return BASE_NAME + ".";
	}

	public Podcast30098_PlaylistManager() {
		super("Podcast30098_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Podcast30098_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return Podcast30098_PlaylistManager.loadedPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an Intent without this
	 * extra gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30098_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, or when the copy is stale, missing or
	 * unreadable. It sets STALE, NOT_FOUND or ERROR_LOADING to match; a cancel or failure without
	 * an exception leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				// read latest copy of the playlist
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				// check that we have the latest copy
				long age = now - loader.timestamp;
				// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds
				// the limit and the result is STALE. A negative age, meaning a timestamp in the
				// future, is also treated as stale.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// convert to a playlist
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before the caller broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. An IOException
	 * falls through to the same error path, and success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
        	// problem with playlist
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
            return;
        }
    	setStatus(PlaylistStatus.SAVING);
        // This replaces the shared loader field; onDestroy does not cancel the loader while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        	return;
    	try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
    		Intent intent = new Intent();
    		intent.setAction(ACTION_PLAYLIST_SAVED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);

    		return;
    	} catch (IOException e) {
			e.printStackTrace();
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then the value is persisted with the synchronous commit, so the new
	 * status can be read from preferences as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		editor.putString(STATUS, status.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent; valueOf throws
	 * IllegalArgumentException if the stored name is not an enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null || !settings.contains(STATUS))
			return status;
		String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(statusName);
		return status;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving too, since an expand job can end by saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	/**
	 * Carries the current status name so that a receiver can tell which stage failed; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so results reach only receivers registered in
		// this app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
		// A running or pending loader is cancelled only when no save is under way, so a save is
		// not cut off; a running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING
    			&& loader != null
    			&& (loader.isRunning() || loader.isPending())) {
    		loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    	}
		if (builder != null
    			&& (builder.isRunning() || builder.isPending())) {
    		builder.cancel();
    	}
		super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// 86,400,000 ms is 24 hours, and it applies only when the extra is missing.
    		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default to 24 hours old
    		Playlist playlist = null;
    		if (filename == null || "".equals(filename)) {
            	// problem with file
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
                return;
            }
    		playlist = loadPlaylist(filename, maxAge);
    		// Cancellation is checked after the load finishes, so even a playlist that loaded is
    		// discarded and reported as CANCELLED_LOADING.
    		if (cancelled
    				|| (loader != null && loader.isCancelled())
    				|| (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
    			return;
    		}
    		if (playlist != null) {
    			if (playlist != null) {
            		Intent responseIntent = new Intent();
            		responseIntent.setAction(ACTION_PLAYLIST_LOADED);
            		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The static playlist is stored before the broadcast, so a receiver calling
    				// getLoadedPlaylist sees the new one.
    				loadedPlaylist = playlist;
            		responseIntent.putExtra(EXTRA_FILENAME, filename);
                 	responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                 	broadcastManager.sendBroadcast(responseIntent);
    			}
            	return;
    		}
    		// report failure
            final Intent responseIntent = new Intent();
            // The status extra lets a receiver tell STALE, NOT_FOUND and ERROR_LOADING apart.
            responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra(EXTRA_STATUS, status.name());
            responseIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(responseIntent);
			return;
    	}
    	
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
    		// Expanding needs a playlist from an earlier load; without one the job ends with
    		// ERROR_EXPANDING.
    		Playlist basePlaylist = loadedPlaylist;
    		String playlistId = null,
    				filename = null;
    		if (basePlaylist == null) {
        		// need a base playlist to work from
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
    		}
			playlistId = basePlaylist.id;
    		// A missing extra leaves the ID at 0, which Resources.getStringArray rejects with
    		// NotFoundException.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
    				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
    				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
    				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Saving afterwards needs the flag to be set and the filename to be non-empty. A null
    		// filename passes this test, and savePlaylist then reports ERROR_SAVING.
    		boolean saveAfter = !("".equals(filename))
    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		Playlist playlist = null;
    		if (cancelled) {
    			// bail out early
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				playlist = null;
				return;
    		} else if (basePlaylist != null) {
            	// get context resources
            	Context context = this; 
            	Resources resources = context.getResources();
            	if (resources == null) {
            		playlist = null;
            	} else {
            		// The expander takes its id and title from the base playlist, and the lines
            		// below copy the rest of the channel fields.
            		builder = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
            		if (builder != null) {
            			// read in the arrays
            			String[] files = resources.getStringArray(filesResId),
            					titles = resources.getStringArray(titlesResId),
            					descriptions = resources.getStringArray(descriptionsResId),
            					trackTypes = resources.getStringArray(trackTypesResId);
            			
            			// The builder starts from the base playlist's channel data before the
            			// resource arrays are added.
            			builder.link = basePlaylist.link;
            			builder.author = basePlaylist.author;
            			builder.description = basePlaylist.description;
            			builder.imageUrl = basePlaylist.imageUrl;

            			// The four arrays are passed in the order files, titles, descriptions,
            			// track types.
            			playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            		}
            	}
            }
    		// A cancel that arrives during the build throws away the built playlist.
    		if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
    			return;
    		}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the base playlist here, not the expanded one.
				AudioService.onPlaylistExpanded(basePlaylist);
    			if (playlist != null) {
            		Intent responseIntent = new Intent();
            		responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// Replacing the static playlist means a later ACTION_SAVE writes the expanded
    				// version.
    				loadedPlaylist = playlist;
                 	responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                 	broadcastManager.sendBroadcast(responseIntent);
            	}
            	// The save runs inside this same job, so the status moves on from EXPANDED to
            	// SAVING and then to SAVED or ERROR_SAVING.
            	if (saveAfter) {
                	savePlaylist(playlist, filename);
            	}
            	return;
    		}
    		if (playlist == null) {
    			// problem expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
    		}
    	}
    	
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
    		// Saves whatever playlist was last loaded or expanded; if there is none, savePlaylist
    		// reports ERROR_SAVING.
    		Playlist playlist = loadedPlaylist;
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(playlist, filename);
    		return;
    	}
		
		if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
    }

	/**
	 * Runs on the main thread before the Intent is queued, so a cancel can reach a job that is
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// look for actions to modify behaviour
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		    	if (loader != null) {
		    		loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		    	}
		    	if (builder != null) {
		    		builder.cancel();
		    	}
				// Asks the service to stop, which leads to onDestroy cancelling any loader or
				// expander still active; the cancel Intent is then passed to super as usual.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
