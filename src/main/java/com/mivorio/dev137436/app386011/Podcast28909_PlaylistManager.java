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
 * Loads, expands and saves playlists.
 * Caches the loaded playlist.
 */
public class Podcast28909_PlaylistManager extends IntentService {
    /**
     * This string names both the private preferences file and the action and broadcast prefixes.
     * Changing it orphans the stored status. Extras use a different prefix.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager";

    private static final String PRIVATE_PREFS_NAME = PACKAGE_PREFIX;

    private static final String PRIVATE_PREF_KEY_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent, so
     * it must stay volatile.
     */
    private volatile boolean cancelled;
    /**
     * This is the in-memory copy of the status. setStatus also persists it for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * Cached copy of the current playlist.
     */
    private static Playlist currentPlaylist;

    /*
     * Actions supported by the service.
     */
	static final String ACTION_LOAD = PACKAGE_PREFIX+".action.LOAD";
    static final String ACTION_SAVE = PACKAGE_PREFIX+".action.SAVE";
    static final String ACTION_EXPAND = PACKAGE_PREFIX+".action.EXPAND";
    static final String ACTION_CANCEL = PACKAGE_PREFIX+".action.CANCEL";
	
	/*
	 * Extras for starting intents, providing metadata.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app386011.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	/*
     * Broadcasts sent when things happen to the playlists.
     */
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX+".broadcast.";

    static final String PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

    static final String ERROR = BROADCAST_PREFIX+"ERROR";


	/**
	 * Create the Intent for the {@link #ACTION_LOAD} action.
	 * 
	 * @param context A Context of the application package implementing this class.
	 * @param filename Name of the playlist file.
	 * @return Intent configured with {@link #ACTION_LOAD}, {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast28909_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the file is never treated as stale. The one-day default applies
		// only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Create a new and empty instance.
	 */
	public Podcast28909_PlaylistManager() {
		super("Podcast28909_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a write in progress is not flagged as
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy. The cancel intent still reaches onHandleIntent, where no
     * branch matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Nothing resets this flag, so later load and expand requests to this same
                // instance end as cancelled.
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

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
                return;
			}

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading, so a cancelled load always reports
            // CANCELLED_LOADING, even if a playlist was read.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                // The status extra tells receivers why nothing loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
		            Intent stopIntent = new Intent();
		            stopIntent.setAction(PLAYLIST_NOT_LOADED);
		            stopIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            stopIntent.putExtra(EXTRA_STATUS, status.name());
		            stopIntent.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(stopIntent);
                } else {
                    if (playlist != null) {
                        Intent stopIntent = new Intent();
                        stopIntent.setAction(PLAYLIST_LOADED);
                        stopIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is updated before broadcasting, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        stopIntent.putExtra(EXTRA_FILENAME, filename);
                        stopIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(stopIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works only on the cached playlist, so a load or setCurrentPlaylist must
			// come first.
			Playlist thePlaylist = currentPlaylist;
			if (thePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

            final String playlistId = thePlaylist.id;
            Playlist expandedPlaylist = null;
			
			if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, thePlaylist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					final Playlist oldPlaylist = thePlaylist;
					
					// Each id defaults to 0. Resources.getStringArray throws NotFoundException for
					// an unknown id, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] fileNames = res.getStringArray(filesResId);
						String[] displayNames = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);

						String[] trackTypeNames = res.getStringArray(trackTypesResId);
	
					    expander.folder = oldPlaylist.folder;
					    expander.author = oldPlaylist.author;
					    expander.imageUrl = oldPlaylist.imageUrl;
					    expander.link = oldPlaylist.link;
					    
						expandedPlaylist = expander.addTracks(fileNames, displayNames, descriptions, trackTypeNames).build();
					}
				}
			}
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. savePlaylist then rejects it and broadcasts
            // ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (expander != null && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
            } else {
            	if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
    	            AudioService.onPlaylistExpanded(thePlaylist);

                    if (expandedPlaylist != null) {
    	                Intent stopIntent = new Intent();
    	                stopIntent.setAction(PLAYLIST_EXPANDED);
    	                stopIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cache is replaced before broadcasting, so receivers read the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
    	                stopIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	                broadcaster.sendBroadcast(stopIntent);
                    }

            		if (saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
                }
            }
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
            // This saves whatever is cached. A null cache or filename ends in ERROR_SAVING.
            Playlist thePlaylist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(thePlaylist, filename);
		}
	}

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
            try {
                // Captured before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    // When the loader reports failure, nothing is read. The method then returns null
                    // with the status still LOADING.
                    if (!loader.isFailed()) {
                        // A non-positive maximum age means the playlist never goes stale
                        long age = now - loader.timestamp;
                        // A negative age means the timestamp lies in the future, and that also
                        // counts as stale.
                        if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Write a playlist to a file and broadcast the fact that a playlist has been saved.
	 *
     * @param playlist Playlist to write.
	 * @param filename Filename to write playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // Every failure path falls through to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
            
				    Intent stopIntent = new Intent();
				    stopIntent.setAction(PLAYLIST_SAVED);
				    stopIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    stopIntent.putExtra(EXTRA_FILENAME, filename);
				    broadcaster.sendBroadcast(stopIntent);

				    // Returning here skips the error broadcast that follows.
				    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Static API to get status / data / cached state.
	 */
	
	/**
	 * 
	 * @param context Context of the application package implementing this class.
	 * @return One of the status codes defined in {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PRIVATE_PREF_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// PlaylistStatus constant, for example after a constant is renamed.
				status = PlaylistStatus.valueOf(prefs.getString(PRIVATE_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	/**
	 * Get the cached playlist.
	 * 
	 * @return Playlist loaded or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Use to check whether the playlist is in the expand state.
	 * 
	 * @param context Context of the application package implementing this class.
	 * @return True if playlist is in the expand state; otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Use to check whether the playlist is in the load or expand state.
	 * 
	 * @param context Context of the application package implementing this class.
	 * @return True if playlist is in either loading or expanding states; otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Use to check whether the playlist is in the save or expand state.
	 * 
	 * @param context Context of the application package implementing this class.
	 * @return True if playlist is in either saving or expanding states; otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
        // The trailing dot matches the separator used in the action and broadcast names.
        return PACKAGE_PREFIX + '.';
    }

	/*
	 * Private methods.
	 */
	
	/**
	 * Set private preference in persistent storage.
	 * 
	 * @param status Status to persist.
	 */
	private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it. commit writes synchronously, so
        // readStatus sees the value at once.
        this.status = status;
		SharedPreferences prefs = getSharedPreferences(PRIVATE_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editable = prefs.edit(); 
			if (editable != null) {
				editable.putString(PRIVATE_PREF_KEY_STATUS, status.name());
				editable.commit();
			}
		}
	}
	
	/**
	 * Send a broadcast {@link #ERROR} indicating the src playlist or filename was involved.
	 * 
	 * @param filename Playlist filename.
	 * @param playlistId Playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errIntent = new Intent();
		errIntent.setAction(ERROR);
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status field, so setStatus must be called before this method.
		errIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(errIntent);
	}
}
