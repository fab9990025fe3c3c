/*
 * Shows podcast episodes in a RecyclerView and routes taps, context menu picks, toolbar items and
 * player buttons to a bound audio playback service and to an audio cache service that is both
 * started and bound. An expandable playlist is loaded or expanded by Podcast30098_PlaylistManager.
 * That manager's local broadcasts reach PlaylistManagerReceiver, which installs the playlist,
 * hands it to the audio service and refreshes the adapter; any other playlist is built at once
 * from resource arrays. The playlist, audioService and audioCache fields are shared by the
 * receivers, the service connections and CacheSyncTask, which reconciles cache entries with stored
 * files and playback state. onStart binds both services and registers four receivers; onStop
 * saves, unbinds and unregisters them.
 */
package com.mivorio.dev137436.app386011;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * List activity
 * 
 */
public class Podcast30098 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker serves every instance of the activity; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
	/**
	 * Private and static, and no statement in this class assigns it, so it keeps its default
	 * false; while it is false the download-and-play and download entries are left out of the
	 * episode context menu.
	 */
	private static boolean downloadEnabled;

	/**
	 * Each value is used as the group id of a context menu item, while the item id carries the
	 * track index; onContextItemSelected switches on the group id, so these values must stay
	 * distinct from one another.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_MORE_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE_FILE = 19;

	/**
	 * Ids for managed dialogs: showDialog creates each one once through onCreateDialog and runs
	 * onPrepareDialog on every showing, and removeDialog discards it so that the next showing
	 * builds it anew.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Storage permission request codes; the same value is kept in pendingRequestCode and selects
	 * the sound type, both when the permission is already held and later in
	 * onRequestPermissionsResult.
	 */
	private static final int WRITING_FILE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int WRITING_FILE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int WRITING_FILE_PERMISSION_REQUEST_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; the value 50
	 * keeps it apart from the permission request codes 1 to 3.
	 */
	private static final int WRITE_SETTINGS_EXTERNAL_STORAGE_PERMISSION_REQUEST = 50;

	// Player type and service mode used for playlist playback
	private static final int MODE_PLAYLIST = 2;

	/**
	 * File names handed to the playlist manager and merged into the cache service; cache LOADED
	 * broadcasts are acted on only for CACHE_FILENAME or the shared "audio_cache.dat".
	 */
	private static final String PLAYLIST_FILENAME = "Podcast30098_playlist.json";
	private static final String CACHE_FILENAME = "Podcast30098_cache.dat";

	/**
	 * Keys in this activity's private preferences, written by savePlaylistState on each pause;
	 * refreshPlaylistView reads STATE_LIST_INDEX back to restore the scroll position.
	 */
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	
	/**
	 * 86400 seconds times 1000 gives 86,400,000 milliseconds, one day. This is the maximum
	 * playlist age sent when loading; onCreate sends 0 instead when the track info dialog has to
	 * be restored.
	 */
	private static final long AUTO_REFRESH_INTERVAL_SECS = 86400l;
	private static final long AUTO_REFRESH_INTERVAL_MILLISECS = AUTO_REFRESH_INTERVAL_SECS * 1000l;

	/**
	 * Id given to every playlist built here, both the one built from resources in onCreate and the
	 * one published in expandPlaylist.
	 */
	private static final String STORAGE_KEY = "Podcast30098/podcast_playlist_386011_137436_30098";

	/**
	 * Track info dialog state. onSaveInstanceState writes all of it to the bundle and onCreate
	 * reads it back, so the dialog text and scroll offset survive recreation of the activity.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose details are being fetched; it is non-null from the moment a fetch is requested
	 * until it ends or is cancelled. It is saved to the bundle, and a restored value makes
	 * onCreate treat the info dialog as showing. trackInfoTask is the running fetch, cancelled
	 * from the progress dialog or in onDestroy.
	 */
	AudioItem pendingTrackItem;
	Cancelable trackInfoTask;
	/**
	 * Compared with a live item's uri by isNewTrackInfoHtml; on a match the download is skipped
	 * and the info dialog opens straight away. It is saved and restored with the bundle.
	 */
	volatile String lastTrackInfoHtml;

	/**
	 * Bundle keys for the fields that onSaveInstanceState writes and onCreate restores.
	 */
	private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String LAST_BAD7_HTML = "LastBad7Html";

	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * audioBinding stays true from bindService until onStop, so onStart does not bind a second
	 * time while a connection is pending; audioBound becomes true only in onServiceConnected.
	 */
	private AudioService audioService;
	private boolean audioBound;
	private boolean audioBinding;
	private ServiceConnection audioConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder and its serviceRef read; audioService is checked
			// for null below before it is used.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioBound = true;
			// Playlists are reconciled with the service. A service already holding the same
			// playlist wins, and its instance replaces ours so that both share the current index
			// and state. A service with no playlist receives ours. A service holding a different
			// non-empty playlist is left untouched.
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = MODE_PLAYLIST;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = MODE_PLAYLIST;
					audioService.setActive(true);
				}
				// The sync task does nothing until both playlist and cache are present, and the
				// cache connection starts one too, so the pass that follows the second connection
				// is the one that includes playback state.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}
				// A track index from the launch intent takes precedence over autoPlayPending, and
				// both are reset after use, so auto-play happens once per launch.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Makes onPrepareOptionsMenu run again, since the visibility of goto_current_track
			// depends on the service that is now known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};

	private AudioCacheService audioCache;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The cache is pointed at the shared file and this activity's CACHE_FILENAME is merged
			// in; onStart repeats both steps when the cache is already bound.
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.mergeFile(CACHE_FILENAME);
			// The audio service is marked active only when it already plays this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			// The adapter gets the cache as its CacheLookup; onServiceDisconnected and onStop set
			// it back to null.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheLookup(audioCache);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Both the listing and the adapter's lookup are cleared, so the adapter keeps no
			// reference to the lost service.
			cacheBound = false;
			cacheListing = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheLookup((CacheLookup) null);
			}
		}
	};

	private Playlist playlist;
	private CacheLookup cacheListing;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText;
	private PlayMode playerType = PlayMode.STREAM;
	private Toast toast = null;

	private int sentinelA = 0xDFFFFFFF;
	private int sentinelB = 0xDFFFFFFF;

	private boolean playlistExpandable;

	/**
	 * autoPlayTrack holds a track index from the launch intent, with -1 meaning none. It and
	 * autoPlayPending are consumed by onServiceConnected or by refreshPlaylistView, whichever
	 * first finds both a playlist and a service.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private boolean retainingConfig;

	/**
	 * Records which sound type and track a permission round trip is for; -1 in either field means
	 * nothing is pending, and every outcome (grant, denial or dialog cancel) resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * These flags gate the three set-as-sound context actions; while a flag is false, selecting
	 * the action does nothing but is still reported as handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * shareEnabled gates the per-episode share entry and its handling.
	 */
	private boolean shareEnabled = false;

	/**
	 * Decides whether onCreateOptionsMenu keeps the toolbar share item or removes it.
	 */
	private boolean shareAvailable = false;

	private CacheSyncTask cacheSyncTask;

	/**
	 * needRefreshAction keeps the refresh item in the options menu. refreshProgressRunning records
	 * that the spinner is wanted before the menu item exists, and refreshMenuItem is null whenever
	 * there is no refresh item to update.
	 */
	private boolean needRefreshAction;
	private boolean refreshProgressRunning;
	private MenuItem refreshMenuItem;

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it
	 * if it is null, and onStop unregisters it and sets it to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * cacheStarted is set as soon as the start and bind are issued, before the connection arrives,
	 * and cacheBound is set once it does; onStart checks both so that a pending bind is not
	 * repeated.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;

	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips timeCurrentView between visible and invisible, so repeated runs make the
	 * elapsed time blink; nothing happens while the view is null.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable()
	{
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		// A service position of -1 puts the bar at -1 and the text at 0:00; any other position is
		// shown as milliseconds formatted by TimeFormatter. Reposting only while isPlaying is true
		// ends the loop by itself once playback pauses or stops, and a null seek bar ends it as
		// well.
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast30098.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Display rotation read in onCreate; it stays -1 if no display is returned.
	 */
	private int rotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet resolved. onCreate fills it from ActivityIds.getIndex, and the share
	 * actions pass it to ActivityIds.getName for their fallback message.
	 */
	int themeColor = -1;

	/**
	 * Builds the PendingIntent used to auto-play a track after download. It holds a PLAY command
	 * to AudioService with the track index, the playlist id when there is a playlist, the manager
	 * prefix and an optional title, plus a nested PendingIntent that starts the manager loading
	 * PLAYLIST_FILENAME. With flags 0, an equal PendingIntent under the same request code is
	 * reused with its old extras, so callers pass a fresh code and the nested one takes
	 * RequestCodes.next().
	 */
	static PendingIntent createPlaybackIntent(Context context, Playlist playlist, int trackIndex, String startTitle, int requestCode) 
	{
		Intent play = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
		play.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", MODE_PLAYLIST);
		if (playlist != null)
		{
			play.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
		}
		play.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", Podcast30098_PlaylistManager.getActionPrefix());
		if ((startTitle != null) && !startTitle.isEmpty())
		{
			play.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", startTitle);
		}
		Intent manage = Podcast30098_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		play.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), manage, 0));		 
		return PendingIntent.getService(context, requestCode, play, 0);
	}

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME, sending maxAgeMillis as the
	 * maximum age. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent load = new Intent("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.action.LOAD", null, this, Podcast30098_PlaylistManager.class);
		load.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		load.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(load);
	}

	/**
	 * The track info fetch has ended: its task and pending item are cleared, so a state save no
	 * longer restarts it.
	 */
	void populateTrackInfoText()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	void showTrackInfoText()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The fetch state is cleared at once, and all dialog work runs in a runnable posted to the
	 * handler. The handler was created with the activity on the main thread, so this can be called
	 * from any thread. The progress dialog is removed so that its next showing starts a new fetch.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newline = System.getProperty("line.separator");
					// DownloadResult.empty() is compared by reference and marks "no listener data".
					// Only a real result adds the online state, listener counts and bitrate block.
					if ((result != null) && (result != DownloadResult.empty()))
					{
						// A non-empty result title is appended below the item title after a blank
						// line; for example, "Morning show" and "Live set" give "Morning show",
						// two line separators, then "Live set".
						if (result.getTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + result.getTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// The listener block has five lines: online or offline depending on
						// whether status is non-zero, current and unique listeners, the peak, the
						// maximum, and the bitrate.
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) 
								+ newline + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) 
								+ newline + getString(R.string.metadata_peak_listeners, result.peakListeners) 
								+ newline + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// their rows; only the title, the listener block and the description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always starts at the top, and showingTrackInfo must be set
					// before showDialog because onPrepareDialog fills the view only while it is
					// true.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, then stores its enum name under
	 * REPEAT_MODE with a synchronous commit. A single Toast is created lazily and reused, so
	 * repeated taps replace the shown text; a null or empty message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Repeat mode forced onto every playlist the manager delivers, so a loaded or expanded
	 * playlist always starts with repeat OFF.
	 */
	private static Playlist.RepeatMode playbackModeForLoad()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * True only when the cache, a non-empty path and a file at the cache's mapped path all exist.
	 * CacheSyncTask calls it from its background work.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCache, String filePath)
	{
		return (audioCache != null) && (filePath != null) && (filePath.length() > 0) && new File(audioCache.getFilePath(filePath)).exists();
	}

	/**
	 * The view is looked up on first use and kept; if the layout has no such view the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is kept even when no title view exists, so onSaveInstanceState can carry it
	 * across recreation.
	 */
	private void setStatusText(String status)
	{
		statusText = status;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(status);
		}
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * False for a null value or for one equal to lastTrackInfoHtml, so repeating the last fetched
	 * live uri skips the download.
	 */
	private boolean isNewTrackInfoHtml(String html)
	{
		return ((html != null) && !html.equals(lastTrackInfoHtml));
	}

	/**
	 * Writing system settings needs a runtime grant only from Android 6.0 (API 23); earlier
	 * versions always report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * Class names come from the activity_000_classes string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Storage step of setting a track as a sound, reached once system settings are writable. The
	 * code and track are stored first because a permission answer arrives later in
	 * onRequestPermissionsResult. Without the permission it either shows a rationale dialog, whose
	 * OK re-requests with the stored code, or requests directly; with the permission it applies
	 * the sound at once and clears the pending pair.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast30098.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Maps the request code to a RingtoneManager type; for example, code 2 becomes
			// TYPE_NOTIFICATION. Any other code does nothing, but the pending pair is still
			// cleared.
			switch (requestCode)
			{
			case WRITING_FILE_PERMISSION_REQUEST_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITING_FILE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case WRITING_FILE_PERMISSION_REQUEST_ALARM_SOUND:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows a rationale dialog whose OK launches the system write-settings screen for this
	 * package; the return reaches onActivityResult under code 50, which continues only if the
	 * grant was given. Cancel, back or dismissal resets the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
			pendingRequestCode = requestCode;
			pendingTrackIndex = trackIndex;
			showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								// Do nothing
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								writeSettings.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
								startActivityForResult(writeSettings, WRITE_SETTINGS_EXTERNAL_STORAGE_PERMISSION_REQUEST);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								// Do nothing
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
	}

	/**
	 * The same click handler serves both buttons, so callers switch on the button argument to tell
	 * OK from Cancel; dismissing with back or a tap outside goes to the cancel handler instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okHandler)
				.setNegativeButton(android.R.string.cancel, okHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * On return from the write-settings screen the grant is checked again. If it is present and a
	 * request is pending, setSoundWithPermission continues and may then ask for storage
	 * permission; otherwise the pending pair is dropped. Every result, matched or not, also
	 * reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case WRITE_SETTINGS_EXTERNAL_STORAGE_PERMISSION_REQUEST:
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grant array means the request was cancelled, and only the first entry is read
	 * because one permission is asked for. The pending pair is reset after every code, including
	 * codes handed to the superclass, so a stale track index is not reused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case WRITING_FILE_PERMISSION_REQUEST_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case WRITING_FILE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case WRITING_FILE_PERMISSION_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Label for a RingtoneManager type, used in toasts. The three supported types map to string
	 * resources, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int result = 0;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			result = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "+ type);
		}
		return getString(result);
	}
	
	/**
	 * Checks run in a fixed order, each failure giving its own long toast: external storage
	 * mounted, a playlist present, a valid index, a non-live source, and, for ringtones, a
	 * telephony-capable device. An item that passes all of them starts SetRingtoneService with the
	 * item, the playlist folder and the type, and the result returns as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		boolean externalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorage)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A null TelephonyManager counts as cellular. Only a device reporting
						// PHONE_TYPE_NONE is refused, and then only for ringtones, so notification
						// and alarm sounds still go ahead.
						boolean cellularNetwork = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (!cellularNetwork && (type == RingtoneManager.TYPE_RINGTONE))
						{
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							setRingtone.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtone.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtone);
						}
					}
				}
				else
				{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Becomes true when the saved bundle had the info dialog open or a fetch pending; it then
		// forces a zero maximum age when the playlist is loaded.
		boolean showingInfo = false;
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30098_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is resolved only once per instance.
        if (themeColor == -1)
        {
            themeColor = com.mivorio.dev137436.app386011.ActivityIds.getIndex(this);
        }

		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = showingInfo;
			lastTrackInfoHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_ITEM);
			// A saved pending item means a fetch was under way, so the dialog counts as showing.
			if (pendingTrackItem != null)
			{
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			// The spinner flag is restored so that onCreateOptionsMenu can show the spinner again.
			refreshProgressRunning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		
		Intent creator = getIntent();
		if (creator != null)
		{
			// The AutoPlayTrack extra defaults to -1, meaning no track.
			autoPlayTrack = creator.getIntExtra("AutoPlayTrack", -1);
			creator.getBooleanExtra("fromNotification", false);
		}
				
		autoPlayPending = false;
		
		// If the manager is already loading, no second load is started. A fresh launch computes
		// the refresh flags from the resource arrays, while a restored bundle keeps its own
		// values, and the spinner shows only while the manager is expanding.
		if (Podcast30098_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30098_track_types, R.array.Podcast30098_track_files);
			}
			if (Podcast30098_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			// Otherwise an expandable playlist is loaded asynchronously, with a zero maximum age
			// when the info dialog is involved and one day otherwise. A fixed playlist is built
			// synchronously from the files, titles, descriptions and types arrays and shown at
			// once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30098_track_types, R.array.Podcast30098_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(((showingTrackInfo || showingInfo) ? 0 : AUTO_REFRESH_INTERVAL_MILLISECS));
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = STORAGE_KEY;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Podcast30098_track_files, R.array.Podcast30098_track_titles, R.array.Podcast30098_track_descriptions, R.array.Podcast30098_track_types);
				resourceExpander.origin = Playlist.PlaylistOrigin.MANUAL;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "com.mivorio.dev137436.app386011.Podcast30098_Episode";
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		// order starts as SEQUENTIAL, so the method yields SEQUENTIAL.
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the screen layout.
        setContentView(R.layout.audio_main);
    }

    @Override
	protected void onToolbarSwatchReady(int swatchColor, int substituteColor)
	{
		// -1 means there is no swatch colour, in which case toolbarColor keeps its previous value.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item is visible only when the service plays this playlist and
		// the playlist has a current index; onServiceConnected and the playlist receiver
		// invalidate the menu so that this check runs again.
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null)
		{
			boolean visible = false;
			if ((playlist != null) && (audioService != null))
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (playingPlaylist && (currentIndex != -1))
				{
					visible = true;
				}
			}
			currentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The audio service is bound without being started, using BIND_AUTO_CREATE. The cache
		// service is both started and bound with BIND_IMPORTANT, so it keeps running after onStop
		// unbinds it. If the cache is already bound, it is only pointed at the files again.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent startAudio = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this, AudioService.class);
			startAudio.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", MODE_PLAYLIST);
			bindService(startAudio, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			Intent startCache = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startCache);
			bindService(startCache, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (audioCache != null)
			{
				audioCache.setCurrentFile("audio_cache.dat");
				audioCache.mergeFile(CACHE_FILENAME);
			}
		}

		// Receivers are registered only when null, so a repeated onStart does not register them
		// twice. LocalBroadcastManager delivers only broadcasts sent within this process. This one
		// covers download, status, already-cached, deleted, loaded, cancelled and error events
		// from the cache.
		if (cacheReceiver == null)
		{
			IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
			cacheIntentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
			cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast30098.AudioCacheServiceReceiver();
	        if (cacheReceiver != null)
	        {
				broadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
	        }
		}
		if (audioReceiver == null)
		{
			// Playback state, now-playing text, position, track change and error events from the
			// audio service.
			IntentFilter events = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
			events.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
			events.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
			events.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
			events.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
			events.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast30098.AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, events);
			}
		}
		if (ringtoneReceiver == null)
		{
			// Success and error results from SetRingtoneService.
			IntentFilter events = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
			events.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
			events.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast30098.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, events);
			}
		}
		if (playlistReceiver == null)
		{
				// Loaded, not-loaded, saved, expanded and error results from the playlist manager.
				IntentFilter events = new IntentFilter("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.PLAYLIST_LOADED");
				events.addAction("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				events.addAction("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.PLAYLIST_SAVED");
				events.addAction("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				events.addAction("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.ERROR");
				events.addCategory(Intent.CATEGORY_DEFAULT);
				playlistReceiver = new Podcast30098.PlaylistManagerReceiver();
				if (playlistReceiver != null)
				{
					broadcastManager.registerReceiver(playlistReceiver, events);
				}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved unless a save is already running, and the sync task is
		// cancelled before the services it reads go away.
		if (playlistExpandable)
		{
			if (!Podcast30098_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The audio connection is unbound even while it is still connecting, which clears a
		// pending bind as well.
		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		// The adapter drops its cache lookup before the cache reference is released below.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheLookup((CacheLookup) null);
		}
		// The save request is made while audioCache still refers to the service; the unbind that
		// follows sets it to null.
		AudioCacheService.requestSave(this, audioCache);
		if (cacheBound || cacheStarted)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCache = null;
		}
        if (cacheReceiver != null)
        {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
        }
        if (audioReceiver != null)
        {			
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {			
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {			
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
        }
		
		// Cached view references are dropped, and the lazy lookups find them again after the next
		// onStart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// A running track-info fetch is cancelled, and the pending item and the service reference
		// are dropped before the activity is destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	private boolean isPlayingPlaylist()
	{
		// True only when a service is bound and holds the same playlist as this screen.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void playTrack(int trackIndex)
	{
		// Marks the index as current, then plays only if the adapter has an item there and the
		// service is bound.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(trackIndex);
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = MODE_PLAYLIST;
			audioService.setActive(true);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			// If the cache returns a non-negative value for the uri, it is sent as SEEK_TO; a
			// negative value sends no SEEK_TO.
			if (audioCache != null)
			{
				int seekTo = audioCache.getIndex(item.uri);
				if (seekTo >= 0)
				{
					play.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
				}
			}
			// The command goes through startService, so playback continues after unbinding; the
			// service is then bound again if it is not bound, and the title view reference is
			// dropped so that setStatusText looks it up afresh.
			startService(play);
			trackTitleView = null;
			if (!audioBound)
			{
				audioBinding = true;
				bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onEpisodeClick(int position)
    {
        // Negative positions are ignored. The playlist is handed over through the manager's static
        // slot rather than the intent, and the episode screen opens after an interstitial through
        // ActivityStartAction; CLEAR_TOP closes anything above an existing episode screen in the
        // task.
        if (position < 0)
        {
            return;
        }
        Intent view = new Intent(this, Podcast30098_Episode.class);
        view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        view.putExtra("TRACK_INDEX", position);
        Podcast30098_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityStartAction(this, view));
    }

	@Override
	public void onCreateEpisodeContextMenu(ContextMenu menu, int position)
	{
		// Nothing is added without a valid index, and without a bound cache only the header and
		// the share entry appear. Remote cacheable items not yet cached get download, cancel,
		// stream and transport entries; other items get play, transport and delete entries.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCache != null)
			{
				boolean inPlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				if ((item != null) && item.isCacheable() && !item.isLocalFile() && !audioCache.isCached(item.uri))
				{
					if (downloadEnabled)
					{
						CacheItem.CacheState queueState;
						// Queueing is offered for any state other than QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING, such as NONE or STOPPED; download-and-play is
						// also withheld while the item is STREAMING.
						boolean canQueue = (audioCache != null) && 
									((queueState = audioCache.getItem(item.uri)) != CacheItem.CacheState.QUEUED && 
									queueState != CacheItem.CacheState.DOWNLOADING && 
									queueState != CacheItem.CacheState.DOWNLOADED && 
									queueState != CacheItem.CacheState.PLAYING);
						if (canQueue)
						{
							if (audioCache.getItem(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Cancel appears only while the item is DOWNLOADING, not while it is merely
					// QUEUED.
					boolean isQueued = (audioCache != null) && (audioCache.getItem(item.uri) == CacheItem.CacheState.DOWNLOADING);
					if (isQueued)
					{
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Streaming is offered unless the item is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					boolean canStream = (audioCache != null) && 
							((streamState = audioCache.getItem(item.uri)) != CacheItem.CacheState.STREAMING && 
							streamState != CacheItem.CacheState.DOWNLOADING &&
							streamState != CacheItem.CacheState.DOWNLOADED &&
							streamState != CacheItem.CacheState.PLAYING);
					if (canStream)
					{
						menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					// Pause needs the current track to be playing. Stop and rewind also accept a
					// paused track, and rewind further needs a position above 0. Other tracks get
					// rewind only when the cache holds a value above 0 for them.
					boolean isPlaying = inPlaylist && playlist.isCurrent(position);
					if (isPlaying && audioService.isPlaying())
					{
						menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getIndex(item.uri) > 0)
					{
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// This branch follows the playlist's own state: play is offered unless this is
					// the current track and it is playing, pause while playing or preparing, and
					// stop unless stopped.
					boolean isPlaying = inPlaylist && playlist.isCurrent(position);
					AudioService.PlaybackState playbackState = playlist.state;
					if (!isPlaying || (playbackState != AudioService.PlaybackState.Playing))
					{
						menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isPlaying)
					{
						if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
						{
							menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0))
						{
							menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getIndex(item.uri) > 0)
					{
						menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items the cache reports as cached.
					if ((item != null) && audioCache.isCached(item.uri))
					{
						menu.add(CONTEXT_MENU_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			// The info view is inflated once along with the dialog and kept in trackInfoView,
			// where onPrepareDialog and onSaveInstanceState read it. OK and cancel clear
			// showingTrackInfo, so a later state save records the dialog as closed.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int button)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		}

		case DIALOG_GETTING_TRACK_INFO:
		{
			// Cancelling aborts the running fetch and removes the dialog, so the next showing
			// builds a new one and starts a new fetch; with no running task, cancelling only
			// dismisses it.
			ProgressDialog infoDialog = new ProgressDialog(this);
			infoDialog.setMessage(getString(R.string.getting_track_info));
			infoDialog.setIndeterminate(true);
			infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return infoDialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog call. For the info dialog, artist, album, year, listener block
		// and description each show with their heading and divider only when non-empty, and
		// otherwise all three views are GONE; the title falls back to track_has_no_title.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			// Nothing is filled unless showingTrackInfo is true and the view exists.
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView label = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (label != null)
				{
					label.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				label = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoArtist);
						label.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				label = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoAlbum);
						label.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				label = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoYear);
						label.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				label = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (label != null)
					{
						label.setText(trackInfoDescription);
						label.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so that it runs after the new text is laid out;
							// scrolling straight away would be limited by the old content height.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}
			}
			break;
		}

		case DIALOG_GETTING_TRACK_INFO:
		{
			// Every showing of the progress dialog starts a fetch for pendingTrackItem, and the
			// item kind picks the method; with no pending item, a runnable is posted to the
			// handler instead.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.source.isLive())
				{
					// Live items are downloaded with Downloader unless the uri equals
					// lastTrackInfoHtml; in that case the info dialog opens at once with the empty
					// result, which leaves the listener block blank.
					if (isNewTrackInfoHtml(item.uri))
					{
						pendingTrackItem = item;					
						Podcast30098$15 downloadListener = new Podcast30098$15(this, item);
						Downloader downloader = new Downloader(downloadListener);
						trackInfoTask = downloader;						
						downloader.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, DownloadResult.empty());
					}
				}
				else
				{
					// Non-live items share one listener: assets go through AssetInfoTask with an
					// asset file descriptor, and all other items through RemoteInfoTask with the
					// uri.
					pendingTrackItem = item;
					Podcast30098$16 listener = new Podcast30098$16(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String track = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							String assetPath;
							// The asset path joins the playlist folder and the uri, so folder
							// "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or empty
							// folder leaves "ep1.mp3".
							if ((folder == null) || "".equals(folder))
							{
								assetPath = track;
							}
							else
							{
								assetPath = folder +"/"+ track;
							}
							task.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// An asset that cannot be opened clears the fetch state at once, so a
							// state save will not restart it, and the follow-up is posted to the
							// handler.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Podcast30098$17(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Podcast30098$18(this));
				}
			}
			break;
		}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A null pending item is not written, so onCreate reads null for it. The dialog scroll
		// offset is read from the live view only while the info dialog shows; otherwise no offset
		// is written and the restore falls back to 0.
		if (pendingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_ITEM, pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML, lastTrackInfoHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View info = trackInfoView.findViewById(R.id.scrollview);
			if (info != null)
			{
				trackInfoScrollY = info.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressRunning);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks the instance as retained across a configuration change; onPause resets the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// After the superclass call, the banner is loaded again into contentAdLayout.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
    protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast30098_activity_title);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return, only an expandable playlist is checked again. The manager's stored status
		// decides: EXPANDED starts a new expansion and returns, SAVED reloads with the one-day
		// maximum age, and any other status leaves the playlist as it is.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus playlistStatus = Podcast30098_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(AUTO_REFRESH_INTERVAL_MILLISECS);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The list position is saved on every pause, before onStop tears down the services.
		savePlaylistState();
		
		retainingConfig = false;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is fully visible
			// (RecyclerView.NO_POSITION), plus the playlist's state name and current index when a
			// playlist exists, all in one synchronous commit.
			int state = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (state == RecyclerView.NO_POSITION)
			{
				state = 0;
			}
			SharedPreferences persistentState = getPreferences(Context.MODE_PRIVATE);
			if (persistentState != null)
			{
				SharedPreferences.Editor persistentStateEditor = persistentState.edit();
				if (persistentStateEditor != null)
				{
					persistentStateEditor.putInt(STATE_LIST_INDEX, state);
					if (playlist != null)
					{
						persistentStateEditor.putString(STATE_PLAYER_STATE, playlist.state.name());
						persistentStateEditor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					persistentStateEditor.commit();
				}
			}
		}		
	}

	private void showRefreshProgress()
	{
		// If the refresh item exists, the spinner replaces its icon and the flag is cleared at
		// once. If not, the flag stays true, and onCreateOptionsMenu calls this again once the
		// item exists, which then clears it.
		refreshProgressRunning = true;
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshProgressRunning = false;
		}
	}

	private void hideRefreshProgress()
	{
		// Restores the refresh icon and clears the flag, even when there is no menu item.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		refreshProgressRunning = false;
	}

	private void expandPlaylist()
	{
		// Publishes a playlist built with this screen's id, origin and modes through the manager's
		// static slot. It then asks the manager to fill it from the four resource arrays and save
		// it to PLAYLIST_FILENAME; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status arrives.
		Intent expand = new Intent("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30098_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = STORAGE_KEY;
		expander.origin = Playlist.PlaylistOrigin.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast30098_Episode";
		Podcast30098_PlaylistManager.setLoadedPlaylist(expander.build());
		expand.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30098_track_files);
		expand.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30098_track_titles);
		expand.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30098_track_descriptions);
		expand.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30098_track_types);
		expand.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expand.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		showRefreshProgress();
	}

	private void savePlaylist()
	{
		// The playlist travels through the manager's static slot, not through the intent, so it
		// must be set before the SAVE command starts.
		Intent save = new Intent("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.action.SAVE", null, this, Podcast30098_PlaylistManager.class);
		save.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast30098_PlaylistManager.setLoadedPlaylist(playlist);
		startService(save);
	}

	private void refreshPlaylistView()
	{
		// The adapter is created on first use; after that only the playlist is swapped in, and an
		// existing cache lookup is kept when audioCache is null. The saved scroll row is then
		// restored and any pending auto-play runs.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, com.mivorio.dev137436.app386011.R.layout.podcast_list_row_podcast30098));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCache != null)
				{
					adapter.setCacheLookup(audioCache);
				}
			}
		}

		SharedPreferences persistentState = getPreferences(Context.MODE_PRIVATE);
		if (persistentState != null)
		{
			int scrollTo = persistentState.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollTo);
			}
		}
		
		// Auto-play happens only when the service is stopped, or is paused on another playlist, so
		// ongoing playback of this playlist is not interrupted. A launch track index wins over
		// autoPlayPending, and whichever was considered is cleared even if nothing played.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track when it is the same playlist
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Nothing happens without a service and a new playlist. When the service holds a playlist
		// object other than ours, it must be the same playlist by isSamePlaylist, or the call
		// returns and leaves the service untouched.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				if (!servicePlaylist.equals(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's recorded index is kept if its item matches the service's
					// current item. Otherwise the current item is searched for in the new
					// playlist, first as an item and then by uri; for example, an episode that
					// moved from index 3 to 5 maps to 5. With no match, the new playlist's index
					// stays as it was.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = MODE_PLAYLIST;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is kept, as an always-visible action with the share icon, only when
		// shareAvailable is true. The refresh item is kept only when needRefreshAction is set, and
		// a spinner requested before the menu existed is applied now.
		if (shareAvailable)
		{
			MenuItem share = menu.findItem(R.id.share);

			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (!needRefreshAction)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressRunning)
			{
				showRefreshProgress();
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that set handled return true after any launcher intent has been started; all
		// others, including both shuffle items, go to the superclass.
		boolean handled = false;
		Intent launcher = null;
		switch (item.getItemId())
		{
		case R.id.share:
			// The share text prefers the service's now-playing text, unless it equals the no_track
			// string, followed by a space and the current item's uri. Without a service track it
			// describes the playlist's current item, and an empty result falls back to
			// listening_to with this screen's name.
			String message = "";
			if ((audioService != null) && audioService.hasCurrentTrack())
			{
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
				{
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null)
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                message = describeTrack(playlist.getCurrentItem());
            }
			if (message.length() == 0)
			{
				message = getString(R.string.listening_to, ActivityIds.getName(this, themeColor));
			}
			Intent sendMessage = new Intent(Intent.ACTION_SEND);
			sendMessage.setType("text/plain");
			sendMessage.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendMessage);
			handled = true;
			break;
		case R.id.preferences:
			launcher = new Intent(this, PodcastPreferences.class);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			break;
		case R.id.shuffle_mode_off:
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// Opens the episode screen for the current track only when the service plays this
			// playlist; otherwise a toast reports that there is no current track.
			boolean shown = false;
			if ((playlist != null) && (audioService != null))
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (playingPlaylist && (currentIndex != -1))
				{
					Intent showTrack = new Intent(this, Podcast30098_Episode.class);
					showTrack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            showTrack.putExtra("TRACK_INDEX", currentIndex);
		            Podcast30098_PlaylistManager.setLoadedPlaylist(playlist);
		            startActivity(showTrack);
		            shown = true;
				}
			}
			if (!shown)
			{
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.refresh:
		{
			// The scroll position is saved before the expansion replaces the playlist, so that
			// refreshPlaylistView can restore it afterwards.
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		    handled = true;
			break;
		}
		default:
			handled = false;
			break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		if (launcher != null)
		{
			startActivity(launcher);
		}
		return true;
	}

	/**
	 * The group id carries the action and the item id carries the track index, as set in
	 * onCreateEpisodeContextMenu. An id of -1 is not a track entry and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int group = item.getGroupId();
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (group)
		{
		// When system settings are writable, the storage permission step runs directly; otherwise
		// the write-settings request comes first and continues through onActivityResult.
		case CONTEXT_MENU_SET_RINGTONE:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(WRITING_FILE_PERMISSION_REQUEST_RINGTONE, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(WRITING_FILE_PERMISSION_REQUEST_RINGTONE, trackIndex);
				}
				return true;
			}
			break;
		case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(WRITING_FILE_PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(WRITING_FILE_PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
				}
				return true;
			}
			break;
		case CONTEXT_MENU_SET_ALARM_SOUND:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					setSoundWithPermission(WRITING_FILE_PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(WRITING_FILE_PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
				}
				return true;
			}
			break;
        case CONTEXT_MENU_SHARE:
            if (shareEnabled)
            {
                // A missing playlist or item gives an error toast, and the action counts as
                // handled either way.
                String message = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        message = describeTrack(audioItem);
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to, ActivityIds.getName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
                return true;
            }
            break;
		case CONTEXT_MENU_MORE_INFO:
		{
			// Only stores the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					boolean isRemoteResource = audioItem.source.isLive();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			// Live and non-cacheable items are skipped. A fresh request code gives a distinct
			// playback PendingIntent, which goes to the cache as the auto-play action: directly
			// when the cache is bound, otherwise through a DOWNLOAD start command with AUTOPLAY
			// set.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
				{
					int notificationID = RequestCodes.next();
					PendingIntent occurredIntent = Podcast30098.createPlaybackIntent(this, playlist, trackIndex, audioItem.title, notificationID);
					if (occurredIntent != null)
					{
						if (audioCache != null)
						{
							audioCache.startDownload(audioItem.uri, false, true, occurredIntent);
						}
						else
						{
							Intent download = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
							download.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", occurredIntent);
							startService(download);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
					}
				}
			}
			break;
		case CONTEXT_MENU_DOWNLOAD:
			// Same checks as download-and-play, but the file is only downloaded, with AUTOPLAY
			// false on the command path.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive())
				{
					if (audioCache != null)
					{
						audioCache.downloadFile(audioItem.uri, false);
					}
					else
					{
						Intent download = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
						download.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
						startService(download);
					}
				}
			}
			break;
		case CONTEXT_MENU_STREAM:
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if ((playlist != null) && (audioCache != null))
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					audioCache.cancelDownload(audioItem.uri);
					return true;
				}			
			}
			break;
		case CONTEXT_MENU_REWIND:
			// For the service's current track, the playback position is reset to 0 as well as the
			// cache progress. For any other track only the cache progress is reset, which needs a
			// bound cache. The list is redrawn and true returned only when something was reset.
			boolean seeked = false;
			if ((audioService != null) && (playlist != null))
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingPlaylist && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = MODE_PLAYLIST;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCache != null)
					{
						audioCache.setProgress2(playlist.getUri(trackIndex), 0);
					}
					seeked = true;
				}
				else if (audioCache != null)
				{
					audioCache.setProgress2(playlist.getUri(trackIndex), 0);
					seeked = true;
				}
				if (seeked)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case CONTEXT_MENU_PAUSE:
			// Pause and stop act only on the service's current track of this playlist; otherwise
			// the selection still ends in the shared return true.
			if ((audioService != null) && (playlist != null))
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingPlaylist && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = MODE_PLAYLIST;
					audioService.setActive(true);
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
					return true;
				}					
			}
			break;
		case CONTEXT_MENU_PLAY:
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_MENU_STOP:
			if ((audioService != null) && (playlist != null))
			{
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (playingPlaylist && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = MODE_PLAYLIST;
					audioService.setActive(true);
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
					return true;
				}
			}
			break;
		case CONTEXT_MENU_DELETE_FILE:
			if ((playlist != null))
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				
				if (audioItem != null)
				{
					if (audioCache != null)
					{
						audioCache.deleteCachedFile(audioItem.uri);
					}
					else
					{
						Intent delete = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						delete.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
						startService(delete);
					}
					return true;					
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Cases that break out of the switch also count as handled.
		return true;
	}

	@Override
	public void onClick(View view)
	{
		// Play hands the playlist to the service and plays its current index, or 0 without a
		// playlist. Previous and next go through the service when it plays this playlist;
		// otherwise they move only this playlist's cursor and redraw the list.
		if (view == null)
		{
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = MODE_PLAYLIST;
				Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				play.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				play.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", MODE_PLAYLIST);
				startService(play);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (viewId == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Each tap advances the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode; with no playlist the cycle starts from OFF.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
			case OFF:
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			}

			case ONE_TRACK:
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}

			case ALL_TRACKS:
			{
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist. State changes redraw the
	 * list, position changes move the seek bar and elapsed time while the bar exists, and errors
	 * become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	        if (!isPlayingPlaylist())
	        {
	        	return;
	        }
	        if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null)
					{
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null)
					{
						timeCurrentView.setText(TimeFormatter.formatMillis(position));
					}
				}
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Status changes redraw the list. A deletion gives a toast only when the uri belongs to this
	 * playlist. A LOADED broadcast for either cache file starts a new sync task and redraws the
	 * list, and errors with text are shown as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String downloadedUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if ((downloadedUri != null) && (downloadedUri.length() > 0) && (playlist != null))
				{
					playlist.indexOfUri(downloadedUri);
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action))
			{
				String deletedUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (deletedUri != null && deletedUri.length() > 0 && playlist != null && playlist.indexOfUri(deletedUri) != -1)
				{
					Toast.makeText(Podcast30098.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
				if (uri != null && (uri.equals("audio_cache.dat") || uri.equals(CACHE_FILENAME)))
				{
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast30098.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts; neither branch changes
	 * the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the published playlist, force repeat OFF and the playback order,
	 * attach it to the service, redraw the list and refresh the menu; LOADED also saves it again.
	 * NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playing is computed before the playlist field is replaced, because it compares
				// the service's playlist with the old one; a service with no playlist also counts
				// as playing.
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playbackModeForLoad();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast30098_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = MODE_PLAYLIST;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same order as for LOADED; expandPlaylist already asked the manager to save after
				// expanding, so no save is started here.
				boolean playing = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playbackModeForLoad();
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast30098_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = MODE_PLAYLIST;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when no playlist was published.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app386011.Podcast30098.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra must be a PlaylistStatus constant name, because valueOf throws
				// IllegalArgumentException otherwise; only ERROR_EXPANDING stops the spinner.
				String status = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus bad7Status = PlaylistStatus.valueOf(status);
					switch (bad7Status)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Runs on a background thread. The fields are copied into locals first, so a reassignment
	 * during the loop does not change what it walks. Cancellation is checked before each item, and
	 * onStop cancels the task. The result says whether anything changed, and only then does
	 * onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] arg0)
		{
			boolean updated = false;
			final Playlist playlist = Podcast30098.this.playlist;
			final AudioCacheService audioCache = Podcast30098.this.audioCache;
			final AudioService audioService = Podcast30098.this.audioService;
			if ((playlist != null) && (audioCache != null))
			{
				// keepFiles ties keep flags and downloaded status to storage being available;
				// downloadNew ties the restart of QUEUED downloads to external storage.
				boolean keepFiles = StorageUtils.isStorageAvailable();
				boolean downloadNew = StorageUtils.isExternalStorageAvailable();
				if (audioService != null)
				{
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When this playlist is not playing, AudioItem.empty() is the comparison item;
					// isCurrentItem only has an effect together with playingPlaylist.
					AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int maxItems = playlist.size();
					for (int itemIndex = 0; (itemIndex < maxItems) && !isCancelled(); itemIndex++)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameItem(currentItem);
							if (audioCache.containsItem(uri))
							{
								CacheItem cached = audioCache.getItem2(uri);
								// A kept entry loses its keep flag when storage is unavailable or
								// its file is gone. A DOWNLOADED entry without the flag gains it
								// if the file is present, and otherwise drops to NONE.
								if (cached.keep)
								{
									if (!(keepFiles && isCachedFilePresent(audioCache, uri)))
									{
										audioCache.setKeepFlag(uri, false);
										updated = true;
									}
								}
								else if (cached.status == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepFiles && isCachedFilePresent(audioCache, uri))
									{
										audioCache.setKeepFlag(uri, true);
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cached.status;
								// Queued entries restart their download when external storage
								// allows, though this does not mark the result as updated. PLAYING
								// or STREAMING entries that are not this playlist's current item
								// become STOPPED.
								if (downloadNew && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										audioCache.downloadFile(item.uri, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if (!playingPlaylist || !isCurrentItem)
									{
										audioCache.setStatus(uri, CacheItem.CacheState.STOPPED);
										updated = true;
									}										
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (playingPlaylist && isCurrentItem)
							{
                                if (audioService.isPlaying())
                                {
                                    audioCache.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCache.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
							}
						}
					}
				}
				else
				{
					// Without a service only the keep-flag and file checks run; playback states
					// are left as they are.
					int maxItems = playlist.size();
					for (int itemIndex = 0; (itemIndex < maxItems) && !isCancelled(); itemIndex++)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCache.containsItem(uri))
							{
								CacheItem cached = audioCache.getItem2(uri);
								if (cached.keep)
								{
									if (!(keepFiles && isCachedFilePresent(audioCache, uri)))
									{
										audioCache.setKeepFlag(uri, false);
										updated = true;
									}
								}
								else if (cached.status == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepFiles && isCachedFilePresent(audioCache, uri))
									{
										audioCache.setKeepFlag(uri, true);
									}
									else
									{
										audioCache.setStatus(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(updated);
		}
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// AsyncTask runs onCancelled instead of onPostExecute for a cancelled task, and the
			// isCancelled check guards against it once more.
			boolean updated = (Boolean) result;
			if (!isCancelled() && updated)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

    /**
     * Builds a share line: the title, then artist, album and an abbreviated date in parentheses
     * when any exist, then a space and the uri, all wrapped in listening_to. For example, title
     * "Ep 1" with artist "Host" and a date gives "Ep 1 (Host, " plus the date and ")", followed by
     * a space and the uri. Without a title only the uri is used; with neither, listening_to gets
     * an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        String song = "";
        if (item != null)
        {
            String songName = item.title;
            if ((songName != null) && (songName.length() > 0))
            {
                String artistName = item.artist;
                String albumName = item.album;
                String yearNumber = item.date;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (yearNumber != null) && (yearNumber.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    songName += " (";
                    if (hasArtist)
                    {
                        songName += artistName;
                        if (hasAlbum)
                        {
                            songName += ", "+ albumName;
                        }
                        if (hasYear)
                        {
                            Date prettyDate = DateParser.parse(yearNumber);
                            songName += ", "+ DateUtils.formatDateTime(this, prettyDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        songName += albumName;
                        if (hasYear)
                        {
                            Date prettyDate = DateParser.parse(yearNumber);
                            songName += ", "+ DateUtils.formatDateTime(this, prettyDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            Date prettyDate = DateParser.parse(yearNumber);
                            songName += DateUtils.formatDateTime(this, prettyDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    songName += ")";
                }
                // songName is never empty in this branch because the title is non-empty, so
                // exactly one space separates it from the uri.
                song = ((songName.length() > 0) ? songName + " " : songName) + item.uri;
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    song = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, song);
    }
}
