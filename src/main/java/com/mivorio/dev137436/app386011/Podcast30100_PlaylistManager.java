/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, in
 * response to LOAD, EXPAND, SAVE and CANCEL intent actions. Each step writes a PlaylistStatus to a
 * volatile field and to shared preferences under "STATUS", so other components can read progress
 * through the static getStatus helpers. Results go out as local broadcasts carrying filename,
 * playlist id or status extras. The loaded or expanded playlist is held in a static field that
 * EXPAND and SAVE read, so they depend on an earlier LOAD or setCurrentPlaylist. CANCEL takes
 * effect in onStartCommand by marking the running loader or expander.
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

public class Podcast30100_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/* Local broadcaster */
	private LocalBroadcastManager broadcastManager;

	public Podcast30100_PlaylistManager() {
		super("Podcast30100_PlaylistManager");
	}

	/**
	 * The zero max age makes loadPlaylist skip its staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.action.LOAD",
				null, context, Podcast30100_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", filename);
		// zero age == don't check age
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the loader reports cancel or failure, when the file is too old, or on an
	 * exception. The loader is kept in the field so CANCEL and onDestroy can reach it. On cancel
	 * or failure no new status is written.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age exceeds the limit and the result is STALE; a timestamp later than now
					// gives a negative age, also STALE.
					long age = now - loader.timestamp;

					if (maxAgeMillis > 0) {
						if (age < 0 || age > maxAgeMillis) {
							updateStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// ahead of the general one to report NOT_FOUND.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last status that updateStatus stored, so it works whether or not the service is
	 * running, and gives UNKNOWN when nothing is stored. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager", 0);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * The prefix is shared by every action and broadcast name here; extra keys use a different
	 * prefix without Podcast30100.
	 */
	public static String getActionPrefix() {return "com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.";};

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Saves through a PlaylistLoader built around the playlist. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so getStatus
	 * sees the new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager", 0);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the field, so callers run updateStatus first for receivers to
	 * get the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like isExpanding, these helpers read the stored status rather than asking a live service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because savePlaylist and broadcastError use it from onHandleIntent, which
		// runs only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't ever cancel a save operation
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the current status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Every action except CANCEL
	 * ends with a status update and a broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcastIntent;

			if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written first, so getStatus reports it while the load runs.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
				// Without this extra the max age is 86400000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after the load, so a CANCEL arriving during the load wins over any
					// result. The expander test also catches an expander that an earlier EXPAND in
					// this instance left cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers that call getCurrentPlaylist
						// see this playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}

					// Playlist not loaded
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader failed without an exception.
					broadcastIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				// Reached only when the filename is null or empty.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist modifiablePlaylist = null;
				Playlist newPlaylist = null;
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier LOAD or
				// setCurrentPlaylist.
				modifiablePlaylist = currentPlaylist;

				if (modifiablePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = modifiablePlaylist.id;
				// Each id names a string-array resource; a missing extra gives 0, for which
				// getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// A CANCEL handled before this point stops the expansion before any resources are
				// read.
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, modifiablePlaylist.id);
					return;
				} else if (modifiablePlaylist != null) {
					// Open resources and expand playlist
					Resources resources = getResources();
					if (resources != null) {
						// Create expander object
						expander = new Playlist.PlaylistExpander(modifiablePlaylist.id, modifiablePlaylist.title);
						if (expander != null) {

							String [] files = resources.getStringArray(filesResId);
							String [] titles = resources.getStringArray(titlesResId);
							String [] descriptions = resources.getStringArray(descsResId);
							String [] trackTypes = resources.getStringArray(typesResId);
							// Copied from the current playlist so the built playlist keeps its
							// description, author, image and link.
							expander.description = modifiablePlaylist.description;
							expander.author = modifiablePlaylist.author;
							expander.imageUrl = modifiablePlaylist.imageUrl;
							expander.link = modifiablePlaylist.link;

							newPlaylist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}

				// A cancel during addTracks or build is reported here even if build returned a
				// playlist.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the playlist as it was before expansion, while
					// currentPlaylist switches to newPlaylist below.
					AudioService.onPlaylistExpanded(modifiablePlaylist);
					if (newPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast is sent, so PLAYLIST_EXPANDED
					// goes out before PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}

				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is written before savePlaylist starts so onDestroy will not mark the
				// loader cancelled during the save.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on to IntentService so it is queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
