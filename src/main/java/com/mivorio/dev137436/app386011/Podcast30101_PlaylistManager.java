/*
 * Runs playlist load, expand and save requests as an IntentService, one queued intent at a time on
 * a worker thread, and reports each outcome through local broadcasts. Each step writes its
 * PlaylistStatus to shared preferences through setStatus, so static helpers such as isLoading can
 * read progress from any context without a handle to the service. The loaded or expanded playlist
 * is kept in a static field that later expand and save intents read, so a load or
 * setCurrentPlaylist has to come first. A cancel intent is intercepted in onStartCommand on the
 * main thread, where it sets a cancelled field that the worker thread checks and flags any
 * existing loader and expander.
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

public class Podcast30101_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev137436.app386011.";
	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app386011.Podcast30101.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";

	public static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * Status lives in a preferences file named after the action prefix, under the single key
	 * PLAYLIST_STATUS.
	 */
	public static final String SHARED_PREF_NAME = ACTION_PREFIX;

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening to
	 * long; used when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops once its
	 * queue is empty; onHandleIntent writes it on the worker thread.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read or write these fields on the main thread
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for any load or expand
	 * intents this instance handles afterward.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Podcast30101_PlaylistManager() {
		super("Podcast30101_PlaylistManager");
	}

	/**
	 * Builds a load intent with a max age of 0, which skips the staleness check in loadPlaylist so
	 * any saved copy is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String filePath) {
		Intent intent = new Intent(Podcast30101_PlaylistManager.ACTION_LOAD, null, ctx,
				Podcast30101_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the file is stale, missing, unreadable, or the load was
	 * cancelled or failed; the try returns on every path that does not throw, so the setStatus
	 * call after the catches runs only after a caught exception.
	 */
	private Playlist loadPlaylist(final String filePath, final long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
			try {
				// The clock is read before loading, so the age is measured against the request
				// time: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms earlier, the
				// age exceeds the limit and the status is STALE; a timestamp in the future gives a
				// negative age and is STALE too.
				final long t = System.currentTimeMillis();
				playlistLoader.load(this, filePath);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long ageMillisecs = t - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				// a cancelled or failed load leaves the status unchanged
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status written by setStatus, defaulting to UNKNOWN when the key is absent; the
	 * stored name must match a PlaylistStatus constant, since valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Any failure, including a null playlist or a null or empty path, ends in ERROR_SAVING and an
	 * ERROR_ACTION broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED_ACTION with the
	 * path.
	 */
	private void savePlaylist(final Playlist pl, final String filePath) {
		boolean savedOK = false;
		if (pl != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filePath);
					savedOK = true;
					setStatus(PlaylistStatus.SAVED);
					// send broadcast saying playlist was saved
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filePath);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					savedOK = false;
				}
			}
		}
		if (!savedOK) {
			// send broadcast saying there was an error saving the file
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

	/**
	 * Keeps the in-memory status and persists it with commit, which writes synchronously, so a
	 * static getStatus call sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries status.name(), so callers set the failing status before calling this; the path and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filePath, final String playlistId) {
		// send broadcast saying there was an error
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here and in isSaving, as well as in isExpanding.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading/expanding
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filePath =
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else {
					Playlist playlist = loadPlaylist(filePath, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING through ERROR_ACTION rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (playlist == null) {
						// load failed
						Intent errorIntent = new Intent();
						errorIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader reported failure without throwing.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filePath);
						broadcaster.sendBroadcast(errorIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist left by an earlier load, expand or
				// setCurrentPlaylist; with none it ends in ERROR_EXPANDING with no id.
				final Playlist pl = currentPlaylist;
				String thisPlaylistId = pl != null ? pl.id : null;
				if (pl != null) {
					// Each resource id defaults to 0 when absent, and getStringArray cannot
					// resolve 0, so all four ids must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// An empty path turns saving off; a null path passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filePath) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = pl.author;
								playlistExpander.copyright = pl.copyright;
								playlistExpander.imageUrl = pl.imageUrl;
								playlistExpander.link = pl.link;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thisPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, and the save
							// below runs after it, so receivers see PLAYLIST_EXPANDED before the
							// saved or error broadcast.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);	// broadcast playlist expanded
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filePath);	// broadcast playlist saved or error saving
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, thisPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	// broadcast playlist saved or error saving
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent works through
	 * queued intents one by one; handling cancel here lets it reach a load or expand already in
	 * progress instead of waiting behind it. The cancel intent is still queued by super and then
	 * ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null ? null : intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
