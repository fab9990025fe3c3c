/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * shared preferences, so other components can poll it through readStatus and the is* helpers, and
 * reports its outcome as a local broadcast. The last loaded or expanded playlist is kept in a
 * static field, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. A CANCEL
 * intent is handled in onStartCommand on the main thread and flags the running loader or expander,
 * which is why those fields are volatile.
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

/*
 * This is an intent service which handles all loading, saving and
 * expansion of playlists in the app.
 * When loading, expanding or saving a playlist, it broadcasts corresponding
 * local Intents.
 * The playlist is kept in memory("currentPlaylist") until another playlist
 * is loaded or expanded for use by other objects in the same app.
 */

public class Podcast28903_PlaylistManager extends IntentService {

	// intent extras use a prefix without the "Podcast28903" part
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app386011.PlaylistManager.";
	/**
	 * Preferences file holding the persisted status under the key STATUS; readStatus and setStatus
	 * must use the same name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app386011.Podcast28903.PlaylistManager";

	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; reassigned by both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status; 
	/**
	 * Static, so it outlives any single service instance and is reachable from other classes
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast28903_PlaylistManager() {
		super("Podcast28903_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the stored preference keeps whatever an
		// earlier instance wrote until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app386011." + "Podcast28903" + ".PlaylistManager."; 
	}
	
	
	/**
	 * Builds a LOAD intent for this service; without the max-age extra, onHandleIntent would fall
	 * back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent (getActionPrefix() + "action.LOAD", null, context, Podcast28903_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		// 0 disables the max age check
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	
	/*
	 * Loads playlist from the filename and optionally limits how old can
	 * that playlist be, thus making sure that the playlist is fresh.
	 * 
	 * @param	filename		Name of the file from which to load the playlist.
	 * @param	maxAgeMillis	Maximum accepted age of the playlist in milliseconds.
	 * @return					Loaded playlist or <code>null</code> if it could not be loaded or is too old
	 */
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus specificStatus = PlaylistStatus.UNKNOWN;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;
		
		try {
			// The time is taken before the load starts, so the time spent loading is not counted
			// in the age.
			long currentTime = java.lang.System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load returns null here without changing the status, leaving
			// whatever onHandleIntent set.
			if (loader.isCancelled() || loader.isFailed()) {
				// cancelled or failed
				return playlist;
			}
			long ageMillis = currentTime - loader.timestamp;
			// With maxAgeMillis 86400000 and a file stamped two hours ago, ageMillis is 7200000
			// and the playlist is accepted; a timestamp later than now gives a negative age, which
			// counts as stale whenever a limit is set.
			if ((maxAgeMillis <= 0l) || ((ageMillis >= 0l) && (ageMillis <= maxAgeMillis))) {
				// no max age limit or playlist is fresh enough - load playlist
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				specificStatus = PlaylistStatus.STALE;
			}
		} catch (FileNotFoundException fnfe) {
			specificStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			specificStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		// UNKNOWN here means either success or an early return, so only the stale and exception
		// branches overwrite the status.
		if (specificStatus != PlaylistStatus.UNKNOWN) {
			setStatus(specificStatus);
		}
		
		return playlist;
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key reads as UNKNOWN; otherwise the stored enum name is turned back into a
		// constant.
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and, in isSaving, as saving, because an expand can end
		// with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);		
	}

	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A save reuses the loader field, so while SAVING the loader is left alone and the write
		// can finish; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			// don't want to cancel the save !
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so CANCEL is acted on here instead of waiting in the queue; super still queues the
		// intent, and onHandleIntent ignores it because no branch matches its action.
		if ((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, so onDestroy also runs its cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		Playlist playlist = null;
		String filename;
		String playlistID = null;
				
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// Without the extra the limit is 1000*60*60*24 = 86400000 ms, one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 1000l * 60 * 60 * 24);

			// A null or empty filename is reported as ERROR_LOADING without creating a loader.
			if ((filename != null) && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillis);
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, playlistID);
				return;			
			}

			// Cancellation wins over a result: even a loaded playlist is dropped and reported as
			// CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, playlistID);
			}
			else if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast so receivers calling
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing loaded.
				broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
				broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		}

		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none it reports
			// ERROR_EXPANDING at once.
			Playlist sourcePlaylist = currentPlaylist;
			
			if (sourcePlaylist != null) {
				playlistID = sourcePlaylist.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
				
			// Each resource id defaults to 0 when its extra is absent.
			int filesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);					
			int typesResID = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
			boolean saveAfterExpanding;
			
			String outputFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			// Saving also needs the boolean extra; a missing filename comes back as null, which
			// passes the empty-string test, and savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = !("".equals(outputFilename)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
			
			// A CANCEL that arrived before this point stops the expansion before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (expander != null) {
						// The four arrays come from the ids in the intent and are passed together
						// to addTracks; the source playlist's author, description, image URL and
						// link are copied onto the expander before build.
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] types = res.getStringArray(typesResID);		
						expander.author = sourcePlaylist.author;
						expander.description = sourcePlaylist.description;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.link = sourcePlaylist.link;
						playlist = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, while currentPlaylist is replaced by
				// the expanded one below.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save writes the expanded playlist and moves the status on from EXPANDED to
				// SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, outputFilename);
				}
			}
			else {				
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		}

		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever currentPlaylist holds; null leads to ERROR_SAVING in
			// savePlaylist.
			playlist = currentPlaylist;
			filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
			
			savePlaylist(playlist, filename);
		}
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, and since the status is already
			// SAVING, onDestroy leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here skips the shared error tail, which is reached only by invalid
				// arguments or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// if we went this far, there was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus elsewhere sees the new value once this
		// returns; broadcastError reads the field copy.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor !=  null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
		
	
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the failure status before calling
		// this.
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
