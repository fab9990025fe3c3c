/*
 * Runs playlist work on the IntentService worker thread. A load request reads a playlist file
 * through Playlist.PlaylistLoader. An expand request rebuilds the currently loaded playlist with
 * tracks taken from four string-array resources. A save request writes the loaded playlist back to
 * a file. Each step's outcome is kept as a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so static helpers can query it without a service instance, and is announced
 * by local broadcasts carrying the filename or playlist id. The loaded playlist sits in a static
 * field shared between requests, so expanding or saving depends on an earlier successful load or
 * on setLoadedPlaylist, and cancel intents are acted on in onStartCommand rather than on the
 * worker thread.
 */
package com.mivorio.dev137436.app386011;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to load, expand, and save playlists in
 * a background thread.
 */
public class Podcast9118_PlaylistManager extends IntentService {
	/**
	 * Prefix for the action and broadcast names, also returned by getPreferencesPrefix; extra keys
	 * use EXTRA_PREFIX instead, which is a different string, so senders must build extra keys from
	 * these constants.
	 */
	private final static String PLAYLIST_MANAGER = "com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.";
	/**
	 * Name of the private SharedPreferences file whose "STATUS" key is written by updateStatus and
	 * read by readStatus.
	 */
	private final static String PREFERENCES_NAME = "com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager";
	private final static String EXTRA_PREFIX = "com.mivorio.dev137436.app386011.PlaylistManager.";
	private final static String ACTION_CANCEL = PLAYLIST_MANAGER + "action.CANCEL";
	private final static String ACTION_LOAD = PLAYLIST_MANAGER + "action.LOAD";
	private final static String ACTION_EXPAND = PLAYLIST_MANAGER + "action.EXPAND";
	private final static String ACTION_SAVE = PLAYLIST_MANAGER + "action.SAVE";

	private final static String BROADCAST_LOADED = PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_NOT_LOADED = PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_EXPANDED = PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_SAVED = PLAYLIST_MANAGER + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = PLAYLIST_MANAGER + "broadcast.ERROR";

	private final static String STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private final static String EXTRA_PLAYLIST_ID  = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set by updateStatus on the worker thread and read in onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Loader and expander are flagged from onStartCommand and onDestroy on the main thread while
	 * the worker may be using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and not reset anywhere shown, so it also affects later requests
	 * handled by the same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared by the load, expand and save
	 * requests and by the static accessors.
	 */
	private static Playlist loadedPlaylist;

	public Podcast9118_PlaylistManager() {
		super("Podcast9118_PlaylistManager");
		// This initial value is held only in memory; nothing is persisted until the first
		// updateStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that starts this service to load a playlist
	 * @param context - the parent context
	 * @param filename - filename of the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast9118_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist (only values above 0 are checked),
		// unlike the one-day default onHandleIntent uses when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist
	 * @param filename - playlist filename
	 * @param maxAgeMillisecs - maximum age of playlist expressed as milliseconds. If the playlist is older the value loaded playlist will be null
	 * @return Playlist object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			PlaylistStatus newStatus;
			try {
				// The time is taken before loading, so age is measured from when the request
				// started rather than when the read finished.
				final long currentTime = System.currentTimeMillis();

				this.playlistLoader.load(this, filename);
				// If the loader was cancelled or failed, no status is written here, so it stays
				// LOADING and the method returns null for onHandleIntent to classify.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
					// Check age of loaded playlist
					if (maxAgeMillisecs > 0) {
						// Example: with maxAgeMillisecs 3600000 and a timestamp two hours before
						// currentTime, age is 7200000, which exceeds the limit, so the status
						// becomes STALE; a timestamp later than currentTime gives a negative age
						// and is also treated as stale.
						final long age = currentTime - this.playlistLoader.timestamp;
						if (age < 0 || age > maxAgeMillisecs) {
							// Out of date so return null
							updateStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					// Build playlist and return it
					playlist = this.playlistLoader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);

					// AudioService is told about the new playlist before onHandleIntent stores it
					// in loadedPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException one because FileNotFoundException is its
				// subclass.
				newStatus = PlaylistStatus.NOT_FOUND;
				updateStatus(newStatus);
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				updateStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Read status from SharedPreferences as its persistant enough for us and
	 * can be queried from Activity methods
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// An absent key yields UNKNOWN; a stored string that is not a constant name would make
		// valueOf throw, but updateStatus always stores name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (shared != null && shared.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the action and broadcast prefix, which ends with a dot, not PREFERENCES_NAME.
	 */
	public static String getPreferencesPrefix() {
		return PLAYLIST_MANAGER;
	}

	/**
	 * Sets the playlist that was loaded.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Replaces the playlist that ACTION_EXPAND and ACTION_SAVE operate on.
		loadedPlaylist = playlist;
	}

	// Save the playlist to the given file
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null filename ends as ERROR_SAVING plus an error
		// broadcast; a null filename is simply left out of that broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// SAVING is persisted before writing, so isSavingOrExpanding reports true during the
			// write and onDestroy leaves the loader uncancelled.
			updateStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null) {
				try {
					this.playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME, filename);
					// BROADCAST_SAVED goes out only after save returned without an IOException.
					this.broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and commits synchronously on the calling thread, so readStatus elsewhere
	 * sees the new value once this returns.
	 */
	private void updateStatus( PlaylistStatus newStatus) {
		this.status = newStatus;

		// Also save to shared preferences as this is persistent enough
		SharedPreferences shared = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (shared != null) {
			final SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status set just before, since every caller runs updateStatus first.
		intent.putExtra(STATUS, status.name());
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status; a value such as LOADING stays stored until the next
	 * updateStatus, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and IntentService runs onCreate before any
		// onHandleIntent.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not flagged; otherwise the loader is asked to stop by setting its
		// cancelReason.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
				&& (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			// Cancel task directly using the cancel method so that it will do something
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					// Parameters are OK so proceed
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back; playlistExpander here may be
					// left over from an earlier expand request on this instance.
					if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						// If cancelled during loading or expanding then set status
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS, this.status.name());
						broadcastIntent.putExtra(FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getLoadedPlaylist see
						// the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the same playlist for the whole expansion even if
				// setLoadedPlaylist replaces the static field meanwhile.
				final Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist != null) {
					Playlist playlist = null;
					String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(FILENAME);
					// A null filename passes this test ("".equals(null) is false) and is then
					// rejected by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (this.cancelled) {
						playlist = null;
						// If cancelled before expanding then set status
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						// Expand the current loaded playlist from the string array resources
						// listing files, titles, descriptions and track types
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current id and title, copies
								// author, image, description and link, then takes its tracks from
								// the four arrays; build() returns a separate playlist object.
								this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (this.playlistExpander != null) {
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									this.playlistExpander.author = currentPlaylist.author;
									this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
									this.playlistExpander.description = currentPlaylist.description;
									this.playlistExpander.link = currentPlaylist.link;

									playlist = this.playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel request wins even when build() still produced a playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						// Cancel requested hence playlist could be null so set status then return
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist object, while
						// loadedPlaylist and the broadcast use the newly built one.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so the stored status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when nothing has been loaded or set yet.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// With no loaded playlist, savePlaylist turns this SAVING status into
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, while queued intents run one at a time on the
		// worker, so a cancel handled here can reach work that is already underway.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
			}
			if (this.playlistExpander != null) {
				// Cancel task directly using the cancel method so that it will do something
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super and reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
