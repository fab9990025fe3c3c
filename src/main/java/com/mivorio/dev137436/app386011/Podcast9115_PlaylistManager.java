/*
 * Runs playlist work on the IntentService worker thread: each queued intent either loads a
 * playlist from a file, expands the current playlist with tracks from string-array resources, or
 * saves the current playlist, and each outcome is reported as a local broadcast. Every step
 * records a PlaylistStatus both in the volatile field and in a private SharedPreferences file, so
 * the static is...() helpers can read progress from any context without binding to the service.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which later expand and
 * save requests read. Cancel intents are seen in onStartCommand on the main thread, which sets
 * flags that the worker checks after each long step.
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

public class Podcast9115_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives each service instance and can be reached by static callers; replaced
	 * only after a successful load or expansion, and read by expand and save, so a save with
	 * nothing loaded or set here gets null and ends as ERROR_SAVING.
	 */
	private static Playlist				currentPlaylist	= null;

	/**
	 * These four fields are written on the worker thread and read by onStartCommand and onDestroy
	 * on the main thread, hence volatile; once a cancel sets cancelled it stays true for the rest
	 * of this instance.
	 */
	private volatile Playlist.PlaylistLoader		playlistFile	= null;
	private volatile Playlist.PlaylistExpander	expander		= null;
	private volatile PlaylistStatus		status			= PlaylistStatus.UNKNOWN;
	private volatile boolean			cancelled		= false;

	private LocalBroadcastManager		broadcastManager;

	public Podcast9115_PlaylistManager()
	{
		super("Podcast9115_PlaylistManager");
	}

	private static final String	ACTION_LOAD						= getActionPrefix() + "action.LOAD";
	private static final String	ACTION_EXPAND					= getActionPrefix() + "action.EXPAND";
	private static final String	ACTION_SAVE						= getActionPrefix() + "action.SAVE";
	private static final String	ACTION_CANCEL					= getActionPrefix() + "action.CANCEL";

	/**
	 * Not a compile-time constant, so it must stay declared above the BROADCAST_ and ACTION_ERROR
	 * fields that read it during static initialisation, or they would start with null.
	 */
	static final String			BROADCAST_PREFIX				= getActionPrefix() + "broadcast.";

	private static final String	EXTRA_FILENAME					= "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_FILES_RES_ID				= "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID				= "com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String			BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String			BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String			BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String			BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String			ACTION_ERROR					= BROADCAST_PREFIX + "ERROR";

	static final String			EXTRA_PLAYLIST_ID				= "com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID";
	static final String			EXTRA_STATUS					= "com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS";

	/**
	 * The action prefix without its trailing dot, e.g. "...Podcast9115.PlaylistManager." becomes
	 * "...Podcast9115.PlaylistManager".
	 */
	private static final String	PLAYLIST_MANAGER_PREFS_FILE		= getActionPrefix().substring(0, getActionPrefix().length() - 1);
	private static final String	PLAYLIST_MANAGER_PREFS_STATUS	= "STATUS";

	public static String getActionPrefix()
	{
		return "com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.";
	}

	/**
	 * The caller still has to pass this to startService; a max age of 0 turns off the age test in
	 * loadPlaylist, whereas leaving the extra out would make onHandleIntent use a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast9115_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No age limit on the saved playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader reports cancelled or failed (status is left as the caller's
	 * LOADING), when the file is too old (STALE), missing (NOT_FOUND) or unreadable
	 * (ERROR_LOADING). The clock is read before load, so time spent loading does not count toward
	 * the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile == null)
			return playlist;

		PlaylistStatus finalStatus;
		
		try
		{
			long nowMillis = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.isFailed())
			{
				// Check the age of the playlist
				long ageMillis = nowMillis - playlistFile.timestamp;
				// Age is only tested for a positive limit; e.g. a limit of 86,400,000 with a
				// timestamp 90,000,000 ms old gives STALE, and a timestamp in the future (negative
				// age) is treated as stale too.
				if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService hears of the playlist here, before onHandleIntent stores it in
				// currentPlaylist or broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			// This catch has to come before the IOException one because FileNotFoundException is a
			// subclass.
			finalStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			finalStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(finalStatus);

		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus even from another process
	 * state or after the service has stopped; UNKNOWN when nothing was ever written, and valueOf
	 * throws if the stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast9115_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or null/empty filename with ERROR_SAVING before touching the disk;
	 * on success the status becomes SAVED and PLAYLIST_SAVED carries the filename. While status is
	 * SAVING, onDestroy leaves the loader uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(playlist);
		
		if (playlistFile == null)
			return;

		try
		{
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus on any thread already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be ready before onHandleIntent runs, since every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader's cancelReason is left alone; in other states a pending or
		// running loader is marked cancelled and a busy expander is cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isPending() || playlistFile.isRunning())
				{
					playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1L * 24 * 60 * 60 * 1000));
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// If the loading was cancelled
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					// We loaded a playlist from disk

					// Tell everyone
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
					// loader failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so a setCurrentPlaylist from another thread cannot change the source
				// partway through.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied; any that are missing read as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding;
					// An empty filename forces no save; a null filename still reads the flag, and
					// savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					else
						saveAfterExpanding = false;

					// If the expansion was cancelled
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.link = sourcePlaylist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If the expansion was cancelled
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						// Tell everyone
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// Moves the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
		
						return;
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// See onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy; the cancel intent is still queued by super and does nothing in
	 * onHandleIntent. stopSelf leads to onDestroy, which cancels again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
