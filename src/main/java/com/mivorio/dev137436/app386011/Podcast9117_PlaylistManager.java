/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome through local broadcasts. Every
 * step records a PlaylistStatus both in the status field and under the STATUS key of a private
 * SharedPreferences file. That lets the static isLoading, isExpanding and isSaving queries read
 * progress from any ContextWrapper without a service reference. The loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist
 * call must come first or those requests end in ERROR_EXPANDING or ERROR_SAVING. A CANCEL intent
 * is intercepted in onStartCommand on the main thread, where it sets a cancellation flag and stops
 * the service.
 */
package com.mivorio.dev137436.app386011;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app386011.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app386011.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app386011.Playlist.PlaylistLoader.CancelReason;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast9117_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and kept after the service is destroyed; only a successful LOAD or
	 * EXPAND, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so once set, every
	 * later LOAD with a file name and every EXPAND with a current playlist handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
	 * read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast here can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	
	/**
	 * Max age 0 makes loadPlaylist skip the age check, whereas an intent without this extra falls
	 * back to one day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast9117_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public Podcast9117_PlaylistManager() {
		super("Podcast9117_PlaylistManager");
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix; with the trailing dot removed
	 * it also names the SharedPreferences file that holds the status.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev137436.app386011.Podcast9117.PlaylistManager."; }
	
	/**
	 * Returns the playlist only when the loader neither cancelled nor failed and its timestamp
	 * passes the age check; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or leaves LOADING in place when the loader cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

			try {
				// The clock is read before load(), so time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();

				playlistStore.load(this, fileName);

				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					// cancelled or failed
				} else {
					long age = now - playlistStore.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the playlist is
					// STALE; a negative age (a timestamp in the future) is stale too, and a
					// maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// playlist stale
						newStatus = PlaylistStatus.STALE;
					} else {
						// Load playlist.
						playlist = playlistStore.getPlaylist(this);
						// FRESH is set directly here, so newStatus stays UNKNOWN and the setStatus
						// call after the try block is skipped.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException exception) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of it; a missing file is therefore reported as NOT_FOUND rather than
				// ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException exception) {
				exception.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (newStatus != PlaylistStatus.UNKNOWN) {
				setStatus(newStatus);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the value written by setStatus and returns UNKNOWN when nothing has been stored yet;
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING plus an error broadcast before
	 * anything is written. Otherwise the status goes to SAVING and then either SAVED with a
	 * PLAYLIST_SAVED broadcast or, if save throws, ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore = new PlaylistLoader(playlist);
		if (playlistStore == null) return;

		try {
			playlistStore.save(this, fileName);

			setStatus(PlaylistStatus.SAVED);

			{
				Intent doneIntent = new Intent();
				doneIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(doneIntent);
			}

		} catch (IOException exception) {
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Static access lets other components read or replace the playlist that EXPAND and SAVE work
	 * on.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * EXPANDING also counts as loading, so this is true during either phase.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is updated first, so a broadcast sent right after carries the new name. commit()
	 * then writes synchronously, so a getStatus call from another component sees the value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		{
			SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putString("STATUS", status.name());
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The current status is always included; the file name and playlist id are added only when
	 * non-null, so receivers can tell which request failed.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent doneIntent = new Intent();
		doneIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) doneIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null) doneIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(doneIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not flagged, so it can finish; a pending or running load is marked
		// CANCELLED and an active expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel anything on-going
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.cancelReason = CancelReason.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a CANCEL is still discarded and reported as
					// CANCELLED_LOADING.
					if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on success, so a failed or stale load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							doneIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", fileName);
							doneIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(doneIntent);
						}
					} else {
						Intent doneIntent = new Intent();
						doneIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries what loadPlaylist recorded, such as STALE or NOT_FOUND,
						// or LOADING when the loader failed without throwing.
						doneIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS", status.name());
						doneIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(doneIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				Playlist expandedPlaylist = null;
				
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Each id names a string-array resource; the four arrays read below are passed
					// together to addTracks.
					final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs both the flag and a file name other than the empty
					// string; a null name passes this test and is later rejected by savePlaylist
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received earlier ends the request before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);						
						return;
					} else {

						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {

								// The expander starts from the current playlist's id and title and
								// copies its metadata, then appends the resource tracks; build()
								// produces the playlist that replaces currentPlaylist below.
								playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.author = playlist.author;
									playlistExpander.link = playlist.link;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// An expander cancelled during addTracks overrides any result that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent doneIntent = new Intent();
							doneIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							doneIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(doneIntent);
						}

						// The save starts only after the EXPANDED broadcast, so listeners hear of
						// the expansion before the status moves on to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) this.savePlaylist(expandedPlaylist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVING is recorded before savePlaylist checks its inputs, and those checks may
				// replace it at once with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, fileName);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, not in the worker queue, so a
		// CANCEL can reach the request now running in onHandleIntent; stopSelf() without a start
		// id asks the service to stop even if other intents are still queued.
		if (intent != null && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;

			// Cancel anything on-going
			if (playlistStore != null) {
				playlistStore.cancelReason = CancelReason.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
