/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a playlist file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and keeps the result in
 * the static currentPlaylist. An EXPAND builds a new playlist from that one plus track data in
 * string-array resources, and may then save it. A SAVE writes currentPlaylist to a file. Every
 * step records a PlaylistStatus in a field and in private shared preferences, and CANCEL is
 * intercepted in onStartCommand, where it flags the running loader or expander and stops the
 * service.
 */
package com.mivorio.dev137436.app386011;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28911_PlaylistManager extends IntentService {

	/**
	 * getPrefix() is a static method, so these static initializers can call it while the class is
	 * being initialized.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getPrefix()
			+ "broadcast.ERROR";

	// Extras use a prefix without the podcast id, unlike actions and broadcasts.
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences file that holds the last status under the key STATUS, so the static status
	 * queries can still answer when no service instance is running.
	 */
	private static final String SHARED_PREF_NAME = "com.mivorio.dev137436.app386011.Podcast28911.PlaylistManager";

	private LocalBroadcastManager broadcastManager;
	/**
	 * loader and expander are replaced on the worker thread but read from onStartCommand and
	 * onDestroy on the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so LOAD or EXPAND requests that run later in
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so a playlist loaded or expanded by one service instance stays available to
	 * getCurrentPlaylist and to later instances.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast28911_PlaylistManager() {
		super("Podcast28911_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent that lacks this
	 * extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		final Intent result = new Intent(ACTION_LOAD, null, context,
				Podcast28911_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Returns null without setting a status when the loader is cancelled or failed, which leaves
	 * the caller's LOADING in place; a stale file sets STALE, and a missing or unreadable file
	 * sets NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		PlaylistStatus errorStatus = null;
		Playlist result = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The reference time is taken before loading, so the time spent reading the file
				// does not count toward the file's age.
				long refTimestamp = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled()) {
					return result;
				}

				if (this.loader.isFailed()) {
					return result;
				}

				// Example: with refTimestamp 1,000,000, a loader timestamp of 400,000 and
				// maxAgeMillis 500,000, the difference 600,000 exceeds the limit, so the result is
				// STALE; a file timestamp later than now gives a negative difference and is also
				// stale.
				long timestampDiff = refTimestamp - this.loader.timestamp;
				if (maxAgeMillis > 0
						&& (timestampDiff < 0 || timestampDiff > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);

					return null;
				}
				result = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
			} catch (final FileNotFoundException fileNotFoundException) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException ioException) {
				ioException.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}

		if (errorStatus != null) {
			setStatus(errorStatus);
		}

		return result;
	}

	/**
	 * Reads the persisted value rather than the instance field, so it works from any context; it
	 * falls back to UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final android.content.SharedPreferences prefs = context
				.getSharedPreferences(SHARED_PREF_NAME,
						android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			final String status = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}

	public static String getPrefix() {
		return "com.mivorio.dev137436.app386011.Podcast28911.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename before writing; both those cases and an
	 * IOException end in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loading loader with one that wraps the playlist, so onDestroy, which
			// skips cancelling while SAVING, leaves this write running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final android.content.Intent broadcast = new android.content.Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
				// Returning here keeps a successful save from falling through to the error status
				// below.
				return;
			} catch (final IOException ioException) {
				ioException.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a status query made right after this call sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final android.content.SharedPreferences prefs = getSharedPreferences(
				SHARED_PREF_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			final android.content.SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				final String statusName = newStatus.name();
				edit.putString("STATUS", statusName);
				edit.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which failure or cancellation
	 * happened; filename and playlist id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorBroadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still loading is flagged as cancelled, but not during SAVING, so a save
		// in progress is not interrupted.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillis);

					// Cancellation is checked before the result, so a playlist that loaded just
					// before a cancel is still reported as CANCELLED_LOADING.
					if (this.cancelled || this.loader != null
							&& this.loader.isCancelled() || this.expander != null
							&& this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final android.content.Intent broadcast = new android.content.Intent();
						broadcast
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						broadcast
								.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager
								.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							final android.content.Intent broadcast = new android.content.Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME,
									filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist newPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the playlist of an earlier LOAD or EXPAND, or one set
				// through setCurrentPlaylist.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = oldPlaylist.id;
					// All four resource-id extras are needed: an absent one reads as 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean shouldSave = false;
					// An empty filename turns saving off; a null filename does not, and then leads
					// to ERROR_SAVING in savePlaylist.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Resources resources = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(
									oldPlaylist.id, oldPlaylist.title);
							if (this.expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The new playlist takes its metadata from the old one, and only
								// the tracks come from the resource arrays.
								this.expander.description = oldPlaylist.description;
								this.expander.imageUrl = oldPlaylist.imageUrl;
								this.expander.author = oldPlaylist.author;
								this.expander.link = oldPlaylist.link;
								newPlaylist = this.expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the old playlist, while currentPlaylist is set to
						// the new one below.
						AudioService.onPlaylistExpanded(oldPlaylist);
						if (newPlaylist != null) {
							final android.content.Intent broadcast = new android.content.Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs only after the expanded broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (shouldSave) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reads currentPlaylist, which may be null if
				// nothing has been loaded.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches work that is
		// already in progress instead of waiting behind it in the queue.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
