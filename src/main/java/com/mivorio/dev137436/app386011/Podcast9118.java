/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads and per-episode
 * actions for them. The Playlist is built straight from resource arrays, or, when it is
 * expandable, loaded or expanded by Podcast9118_PlaylistManager, which replies through local
 * broadcasts and passes playlists back and forth through a static slot. onStart binds AudioService
 * and AudioCacheService and registers four local receivers, and onStop undoes both. Context menu
 * entries carry the action as group id and the track index as item id. Track info is fetched by
 * background tasks behind a managed progress dialog, and its fields survive recreation through the
 * saved state bundle.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The list screen of podcast 9118, missing from the first commit: written after its sibling
 * Podcast28904, with its own ids and the member names its episode screen, manager and helpers use.
 */
public class Podcast9118 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Keys for the saved state bundle, written in onSaveInstanceState and read back in onCreate.
	 * STATE_TRACK_INDEX also serves as the extra that tells Podcast9118_Episode which track to
	 * open, both from a row click and from the go-to-current-track menu item.
	 */
	private final static String STATE_TRACK_INDEX = "TRACK_INDEX";
	private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Request codes for the storage permission request. The same values serve as the pending sound
	 * type, because setSoundWithPermission passes its type straight to requestPermissions and
	 * onRequestPermissionsResult switches on them; any other code there is forwarded to super.
	 */
	private static final int STORAGE_PERMISSION_REQUEST_FOR_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_TONE = 2;
	private static final int STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the write settings screen opened by requestWriteSettings; onActivityResult
	 * matches on it to resume the pending sound request.
	 */
	private static final int SYSTEM_SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Sound kinds sent to SetRingtoneService in its RINGTONE_TYPE extra and named for toasts by
	 * getSoundTypeName, which throws for any value other than these three.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;
	/**
	 * Written to AudioService.playerType whenever this screen hands the service a playlist, and
	 * sent as the PLAYER_TYPE extra on the start, play and autoplay intents.
	 */
	private static final int PODCAST_PLAYER_TYPE = 2;
	/**
	 * Ids of the managed dialogs used with showDialog, onCreateDialog, onPrepareDialog and
	 * removeDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids. onCreateEpisodeContextMenu adds its entries under these with the
	 * track index as item id, and onContextItemSelected switches on the group to pick the action.
	 */
	private static final int AUDIO_GROUP_RINGTONE = 1;
	private static final int AUDIO_GROUP_NOTIFICATION = 2;
	private static final int AUDIO_GROUP_ALARM = 3;
	private static final int AUDIO_GROUP_SHARE = 4;
	private static final int AUDIO_GROUP_TRACK_INFO = 6;
	private static final int AUDIO_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int AUDIO_GROUP_DOWNLOAD_ONLY = 12;
	private static final int AUDIO_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_GROUP_STREAM = 14;
	private static final int AUDIO_GROUP_PLAY = 15;
	private static final int AUDIO_GROUP_PAUSE = 16;
	private static final int AUDIO_GROUP_STOP = 17;
	private static final int AUDIO_GROUP_REWIND = 18;
	private static final int AUDIO_GROUP_DELETE_CACHED_FILE = 19;
	/**
	 * Maximum playlist age for the manager's LOAD action, in milliseconds: 24 × 60 × 60 × 1000 =
	 * 86,400,000. onCreate passes 0 instead when track info is showing or pending, and onRestart
	 * passes this value for a saved playlist.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;	// one day
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
	/**
	 * Static switch read in onCreateEpisodeContextMenu; while it is false the download and
	 * download-and-play entries are not added.
	 */
	private static boolean downloadEnabled;

	/**
	 * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
	 * into the view, and the saved state bundle carries them across recreation.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoNotes;
	String infoDescription;
	/**
	 * Item whose info is being looked up. It is set before the progress dialog is shown, read by
	 * onPrepareDialog to start the lookup, saved in the bundle, and cleared when the lookup ends,
	 * fails or is cancelled.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * Running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel it.
	 */
	Cancelable trackInfoTask;
	/**
	 * Uri that isNotLastBad compares against to skip a repeated lookup of the same live stream.
	 * Declared volatile so a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Layout inflated for the info dialog in onCreateDialog. It is kept so onPrepareDialog can
	 * fill it and onSaveInstanceState can read its scroll offset, and it is replaced whenever the
	 * dialog is removed and created again.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the info dialog is confirmed or cancelled; it gates filling
	 * the view and saving the scroll offset, and is itself saved in the bundle.
	 */
	boolean infoDialogShowing;
	/**
	 * Vertical scroll of the info dialog: reset to 0 for new info, read from the live view on
	 * save, and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Whether the playlist goes through Podcast9118_PlaylistManager. It decides whether onStop
	 * saves the playlist and whether onRestart reloads or expands it, and it is kept in the
	 * bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no auto-play track is pending, refreshAdapter and the audio connection start
	 * track 0; onCreate resets it to false.
	 */
	private boolean startFromFirst;
	/**
	 * Set while the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	private CacheLookup cacheLookup;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView titleText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Local receivers. Each is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so a repeated start does not register a second copy.
	 */
	private Podcast9118.PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the refresh menu item exists, so
	 * onCreateOptionsMenu can start it later; kept in the bundle across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item stays in the menu; onCreate derives it from
	 * playlistExpandable, and it is kept in the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate asks ActivityIds.getIndex; used to look up the podcast's name for share
	 * text when no track text is available.
	 */
	int podcastId = -1;
	private String statusText;
	private int toolbarColor;
	/**
	 * The sound request (a STORAGE_PERMISSION_REQUEST_FOR_* type and a track index) that waits on
	 * a permission dialog or the settings screen; -1 in both means none. Finishing or abandoning
	 * the request sets both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, -1 if absent. It is played by
	 * refreshAdapter or by the audio connection and then reset to -1, so it starts at most once
	 * per value.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode in onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * cacheBound is true from connect to disconnect; cacheBindRequested is set from bindService
	 * until onStop. onStop unbinds when either flag is set, so a bind that has not connected yet
	 * is undone as well.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Latest reconciliation task. A new one starts when either service connects or the cache file
	 * loads, and onStop cancels whichever is current.
	 */
	private Podcast9118.CacheSyncTask cacheSyncTask;
	/**
	 * Reused by setStatusText so a new status replaces the text of the shown toast rather than
	 * queuing another toast.
	 */
	private Toast toast = null;
	private int defaultFlagsA = ~0x20000000;
	private int defaultFlagsB = ~0x20000000;
	/**
	 * Same bound/requested pattern as the cache flags, for AudioService; playTrack also sets
	 * audioBindRequested when it binds again.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Feature switches, all false at start. The first three gate the ringtone, notification and
	 * alarm actions, shareEnabled gates the share context entry and its handling, and
	 * showShareAction keeps the share options item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	/**
	 * Visibility the next blink step applies to the time text; blinkTask flips it on each run.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler(); // for touching the UI from background callbacks
	/**
	 * Rotation of the default display captured in onCreate; it stays -1 when no display is
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * True only when both the service and a playlist exist and the service holds the same playlist
	 * according to isSamePlaylist. AudioServiceReceiver ignores broadcasts otherwise, and the prev
	 * and next buttons step the local playlist instead of the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return 	audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the PendingIntent that AudioService gets when a download finishes with autoplay. With
	 * flags 0, a PendingIntent whose request code and intent match an existing one is reused with
	 * its old extras, so callers pass a fresh code from RequestCodes.next() to keep each track
	 * index.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		// Explicit intent for AudioService with the PLAY action; the extras carry the track index,
		// the player type and, when a playlist is given, its id, plus the manager's preferences
		// prefix.
		Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
		if (playlist != null)
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", Podcast9118_PlaylistManager.getPreferencesPrefix());
		if (title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", title);
		// A second PendingIntent rides along as an extra. It starts a playlist load of
		// "Podcast9118_playlist.json" through the playlist manager and gets its own request code
		// for the same reuse reason.
		Intent loadIntent = Podcast9118_PlaylistManager.createLoadIntent(context, "Podcast9118_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast9118_activity_title);
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so this is true; from API 23 on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		return Settings.System.canWrite(this);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatchId) {
		// A color of -1 means no swatch was found, and the previous toolbarColor is kept.
		if (color == -1)
			return;

		toolbarColor = color;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * First of the two permission steps for setting a sound: writing system settings. The request
	 * is stored before the dialog appears so onActivityResult can resume it; OK opens the system
	 * screen, while the cancel button or back drops the request.
	 */
	private void requestWriteSettings(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package uri makes the settings screen show this app's toggle, so it has
					// to match the application's package name.
					intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
					startActivityForResult(intent, SYSTEM_SETTINGS_PERMISSION_REQUEST);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}

		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}

		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not looked at; the grant is read again with canWriteSettings, and only a
		// request still pending with both values set moves on to the storage permission step.
		// Without the grant the request is dropped.
		if (requestCode == SYSTEM_SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 &&
					pendingPermissionTrack != -1)
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		// super receives every result, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step: storage permission. If it is not granted yet, a rationale dialog is shown when
	 * the platform asks for one, or the permission is requested directly, with the sound type as
	 * request code so onRequestPermissionsResult can finish the job; if it is granted, the sound
	 * is applied at once.
	 */
	private void setSoundWithPermission(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The platform asks for a rationale after an earlier denial, so the explanation comes
			// first and the request is sent only from the OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType was set at the top of this method to the
								// same type, so it is the request code that
								// onRequestPermissionsResult will see.
								ActivityCompat.requestPermissions(Podcast9118.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}

				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}

				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			// Maps the request type to a sound kind, e.g.
			// STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND (3) to RINGTONE_TYPE_ALARM (4). An
			// unknown type sets nothing but the pending request is still cleared below.
			switch(type) {
			case STORAGE_PERMISSION_REQUEST_FOR_RINGTONE:
				applySound(track, RINGTONE_TYPE_RINGTONE);
				break;

			case STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_TONE:
				applySound(track, RINGTONE_TYPE_NOTIFICATION);
				break;

			case STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND:
				applySound(track, RINGTONE_TYPE_ALARM);
				break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The request code is the sound type chosen in setSoundWithPermission. An empty grantResults,
	 * which the platform delivers when the request is interrupted, counts as denied; the track
	 * comes from pendingPermissionTrack.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case STORAGE_PERMISSION_REQUEST_FOR_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				applySound(pendingPermissionTrack, RINGTONE_TYPE_RINGTONE);
			break;
		}

			case STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_TONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					applySound(pendingPermissionTrack, RINGTONE_TYPE_NOTIFICATION);
				break;
			}

			case STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					applySound(pendingPermissionTrack, RINGTONE_TYPE_ALARM);
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared after every result, including codes forwarded to super, so a denied request
		// leaves nothing pending.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or a tap
	 * outside the dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(permissionRequest)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// Takes over the current track and playback state of the service's playlist
	// and hands the new playlist to the service.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Nothing is handed over without a service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Called before the service's playlist is compared with the new one.
				Playlist.ensureLoaded();
				// When the service already holds a playlist equal to the activity's, no index
				// needs carrying over and only the playback state is copied.
				if (!serviceList.equals(playlist)) {
					// A different playlist on the service stays there: the method returns without
					// handing the new one over or copying any state.
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					// The service list's current index is trusted only while that item is still
					// what the service plays; otherwise the playing item is searched in the new
					// playlist, first as an item and then by uri. E.g. index 3 now holding another
					// item, with the playing item found at 5 in the new playlist, gives index 5.
					int playingTrack = serviceList.getCurrentIndex();
					if (	playingTrack == -1 ||
						!AudioItem.areSame(serviceList.getItem(playingTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playingTrack = newPlaylist.indexOf(currentItem);
							if (playingTrack == -1)
								playingTrack = newPlaylist.indexOfUri(currentItem.uri);
						} else
							playingTrack = -1;
					}
					// No match (-1) leaves the new playlist's own current index alone.
					if (newPlaylist.isValidIndex(playingTrack))
						newPlaylist.setCurrentIndex(playingTrack);
				}
				// The copied state is what the context menu reads through playlist.state, so its
				// play, pause and stop entries match the service.
				newPlaylist.state = audioService.getState();
			}
			// Also reached when the service had no playlist at all, which makes the new one the
			// service's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PODCAST_PLAYER_TYPE;
		}
	}

	/**
	 * Handles replies from Podcast9118_PlaylistManager. LOADED and EXPANDED both replace the
	 * activity's playlist with the manager's loaded one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();
			// sameAsPlaying is worked out against the old playlist, before it is replaced; a
			// service with no playlist counts as the same.
			if ("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
				boolean sameAsPlaying = ((audioService != null) &&
					(
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)
					)
				);
				// Repeat is reset to OFF and shuffle taken from getShuffleMode for the loaded
				// playlist, overriding whatever it was saved with.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through its static slot; if the slot is null
				// the screen keeps its current playlist and menu.
				Playlist loadedPlaylist = Podcast9118_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					// A loaded playlist is saved here; the expanded branch below does not save,
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylistState();
					// Handing the playlist to the service again covers the case where
					// syncPlaylistWithService returned early because the service's playlist
					// matched the old one but not the new one.
					if (sameAsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PODCAST_PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction))
				expandPlaylist();
			else if ("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
				boolean sameAsPlaying = ((audioService != null) &&
					(
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)
					)
				);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast9118_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if (sameAsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PODCAST_PLAYER_TYPE;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
				// nothing to do
			} else if ("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus constant.
				String statusParam = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
				if (statusParam != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusParam);
					switch(status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						// nothing to do
						break;

					// Only an expand error ends the refresh animation, since that animation runs
					// while the manager expands.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					   "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uriParam = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uriParam != null && uriParam.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uriParam);
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
				String uriParam = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uriParam != null && uriParam.length() > 0) {
					if (playlist != null) {
						// The toast appears only when the deleted uri is one of this playlist's
						// items.
						if (playlist.indexOfUri(uriParam) != -1) {
							Toast.makeText(	Podcast9118.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG)
								.show();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files selected in the cache connection start a new
				// reconciliation and redraw the rows.
				String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
				if (filename != null &&
					(
						filename.equals("audio_cache.dat") ||
						filename.equals("Podcast9118_cache.dat")
					)
				) {
					// Each matching LOADED starts a new task; the field keeps only the latest one
					// for onStop to cancel.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
					Toast.makeText(Podcast9118.this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts while the service plays another playlist, or before the service is bound,
			// are dropped before any action is looked at, so they never move this seek bar or
			// status text.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
				int player = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
				// Any playback state change redraws every row so their state shows the service's.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in milliseconds, as TimeFormatter.formatMillis formats it;
					// seekBar is null after onStop, so no update happens then.
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
				// The error message becomes the status text, which is also saved in the bundle.
				if (message != null)
					setStatusTextValue(message);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Reset again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the share sentence for an item: the title, then artist, album and formatted date in
	 * parentheses as far as present, then the uri, all wrapped in listening_to. E.g. title
	 * "Intro", no artist, album "Season 1", no date and uri "ep1.mp3" give "Intro (Season 1)
	 * ep1.mp3". Without a title the uri alone is used; a null item gives an empty description
	 * inside the wrapper.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		String uri = item == null ? trackDescription : item.uri;
		if (item != null) {
			// Null text fields count as empty, so a title of null takes the uri-only branch.
			String trackTitle = item.title == null ? "" : item.title;
			if (trackTitle.length() > 0) {
				String trackArtist = item.artist == null ? "" : item.artist;
				String trackAlbum = item.album == null ? "" : item.album;
				String trackYear = item.date == null ? "" : item.date;
				boolean hasArtist = trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum.length() > 0;
				boolean hasYear = trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += ", ";
							trackTitle += trackAlbum;
						}
						if (hasYear) {
							trackTitle += ", ";
							// The date string is parsed and shown as an abbreviated date in the
							// device's locale.
							Date date = DateParser.parse(trackYear);
							trackTitle = trackTitle.concat(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle.concat(trackAlbum);
						if (hasYear) {
							trackTitle = trackTitle.concat(", ");
							Date date = DateParser.parse(trackYear);
							trackTitle = trackTitle.concat(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else {
						if (hasYear) {
							Date date = DateParser.parse(trackYear);
							trackTitle = trackTitle.concat(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					trackTitle += ")";
				}
				if (trackTitle.length() > 0)
					trackTitle += " ";
				trackTitle += uri;
				trackDescription = trackTitle;
			} else if (uri != null && uri.length() > 0)
				trackDescription = uri;
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * True for a non-null uri that differs from the last failed one; a null uri gives false, so no
	 * live lookup starts for it.
	 */
	private boolean isNotLastBad(String uri) {
		boolean notDup = (	uri != null &&
							!uri.equals(lastBadHtml));
		return notDup;
	}

	/**
	 * Ends a lookup. The task references are cleared at once, while the dialog work is posted to
	 * the UI thread because the callers are background callbacks.
	 */
	void showTrackInfo(AudioItem item, DownloadResult songInfo) {
		trackInfoTask = null;
		pendingTrackInfo = null;
		final AudioItem audioItem = item;
		final DownloadResult info = songInfo;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next lookup
					// builds a fresh one.
					Podcast9118.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					String trackInfo;
					// With no result, or with the empty result, only the title and description are
					// shown. The metadata section then hides itself because infoNotes is
					// empty.
					if (info == null || info == DownloadResult.empty()) {
						infoTitle = audioItem.title;
						trackInfo = "";
					} else {
						// Title example: item "Live" with stream title "Song" gives "Live", a
						// blank line, then "Song". A status of 0 reads as offline, any other value
						// as online.
						String newline = System.getProperty("line.separator");
						infoTitle = info.getTitle().length() > 0 ? audioItem.title + newline + newline + info.getTitle() : audioItem.title;
						trackInfo = "";
						trackInfo += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
						trackInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
						trackInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
						trackInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
						trackInfo += getString(R.string.metadata_bitrate, info.bitrate);
					}
					infoNotes = trackInfo;
					// Artist, album and year are blanked so their sections hide in
					// onPrepareDialog.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog, since onPrepareDialog fills the view only while this
					// flag is true.
					infoDialogShowing = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNotLastBad(audioItem.uri);
				}

			});
		}
	}

	/** The lookup has ended: a saved state no longer restarts it. */
	static void resetTrackInfo(Podcast9118 podcast) {
		podcast.trackInfoTask = null;
		podcast.pendingTrackInfo = null;
	}

	/** New track info is shown from its top. */
	static void prepareTrackInfoDialog(Podcast9118 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	/** Drops the info dialog's old views, so showDialog builds it anew. */
	static void clearTrackInfoViews(Podcast9118 podcast) {
		podcast.removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/**
	 * Managed dialogs are created once per id and kept until removeDialog; that is why a finished
	 * lookup removes the progress dialog and clearTrackInfoViews removes the info dialog, so both
	 * are rebuilt on the next show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater = null;
		switch(id) {
			case DIALOG_GETTING_TRACK_INFO:
				// Indeterminate progress shown while a lookup runs; back cancels the running task
				// and forgets the item.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Without a running task the cancel only dismisses the dialog, which then
						// stays cached for the next show.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;

			case DIALOG_SHOW_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				// Inflated without a parent because the AlertDialog hosts it; the field points at
				// the newest inflation.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear infoDialogShowing, so the dialog is not
								// reopened after recreation and onSaveInstanceState stops saving
								// its scroll offset.
								infoDialogShowing = false;
							}
						}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							infoDialogShowing = false;
						}
					})
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs before each show of a managed dialog, so the info view is refilled from the fields
	 * every time it appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_SHOW_TRACK_INFO:
				// Only filled while infoDialogShowing is set and the inflated view exists. Each
				// section below hides its heading, divider and text with GONE when its value is
				// null or empty, so no blank rows remain.
				if (infoDialogShowing && trackInfoView != null) {
					// A missing or empty title shows the track_has_no_title text.
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
						title.setText(	(infoTitle != null && infoTitle.length() > 0) ?
										infoTitle : getString(R.string.track_has_no_title));
					boolean hasContent;
					{
						View layout = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
						hasContent = (infoArtist != null && infoArtist.length() > 0);
						if (hasContent) {
							if (layout != null) layout.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (text != null) {
								text.setText(infoArtist);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (layout != null) layout.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (text != null) text.setVisibility(View.GONE);
						}
					}
					{
						View layout = trackInfoView.findViewById(R.id.album_heading);
						View line = trackInfoView.findViewById(R.id.album_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.album_text);
						hasContent = (infoAlbum != null && infoAlbum.length() > 0);
						if (hasContent) {
							if (layout != null) layout.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (text != null) {
								text.setText(infoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (layout != null) layout.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (text != null) text.setVisibility(View.GONE);
						}
					}
					{
						View layout = trackInfoView.findViewById(R.id.year_heading);
						View line = trackInfoView.findViewById(R.id.year_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.year_text);
						hasContent = (infoYear != null && infoYear.length() > 0);
						if (hasContent) {
							if (layout != null) layout.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (text != null) {
								text.setText(infoYear);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (layout != null) layout.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (text != null) text.setVisibility(View.GONE);
						}
					}
					{
						View layout = trackInfoView.findViewById(R.id.shoutcast_heading);
						View line = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						// This section shows infoNotes, the status, listener and bitrate lines
						// from showTrackInfo.
						hasContent = (infoNotes != null && infoNotes.length() > 0);
						if (hasContent) {
							if (layout != null) layout.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (text != null) {
								text.setText(infoNotes);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (layout != null) layout.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (text != null) text.setVisibility(View.GONE);
						}
					}
					{
						View layout = trackInfoView.findViewById(R.id.description_heading);
						View line = trackInfoView.findViewById(R.id.description_line);
						TextView text = (TextView)trackInfoView.findViewById(R.id.description_text);
						hasContent = (infoDescription != null && infoDescription.length() > 0);
						if (hasContent) {
							if (layout != null) layout.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);
							if (text != null) {
								text.setText(infoDescription);
								text.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the dialog has laid out
								// its text; before layout there is no content height to scroll
								// into, and the offset would be lost.
								final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollview != null) {
									scrollview.post(new Runnable() {
										@Override
										public void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (layout != null) layout.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (text != null) text.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Starts the lookup for pendingTrackInfo each time the progress dialog is shown:
				// live streams go to Downloader unless the uri failed last time, assets to
				// AssetInfoTask, everything else to RemoteInfoTask.
				final AudioItem item = pendingTrackInfo;
				if (item != null) {
					if (item.source.isLive()) {
						if (isNotLastBad(item.uri)) {
							pendingTrackInfo = item;
							// Recording the failed uri makes the next request for the same stream
							// skip the network (Podcast9118$15.onError).
							Downloader task = new Downloader(new Podcast9118$15(this, item));
							// Stored so the progress dialog's cancel listener and onDestroy can
							// stop it.
							trackInfoTask = task;
							task.execute(item.uri);
						} else
							uiHandler.post(new Podcast9118$17(this, item));
					} else {
						pendingTrackInfo = item;
						TrackInfoCallback client = new Podcast9118$16(this, item);
						// Assets are opened relative to the playlist's folder when it has one,
						// e.g. folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(client);
							trackInfoTask = task;
							try {
								String assetPath = item.uri;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
									assetPath = playlist.folder + "/" + assetPath;
								// openFd throws an IOException when the asset is missing or stored
								// compressed.
								AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
								task.execute(fileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								// On failure the references are cleared so a saved state will not
								// restart the lookup, and the toast and dialog removal go through
								// the UI handler.
								trackInfoTask = null;
								pendingTrackInfo = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										public void run() {
											android.widget.Toast.makeText(
												Podcast9118.this,
												getString(R.string.error_unable_to_read_file, item.uri),
												android.widget.Toast.LENGTH_LONG)
											.show();
											Podcast9118.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

										}
									});
								}
							}
						} else {
							// Items that are neither live nor assets are looked up by uri.
							RemoteInfoTask task = new RemoteInfoTask(client);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (uiHandler != null) {
					// With no pending item, the UI handler gets Podcast9118$18 instead of a
					// lookup.
					uiHandler.post(new Podcast9118$18(this));
				}
				break;
		}
	}

	/**
	 * Sets up the list, restores track info and flags from the bundle, then picks the playlist
	 * source: a direct build from resources, a manager LOAD for an expandable playlist, or no new
	 * request while the manager is still busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched here because onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast9118_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (podcastId == -1) {
			podcastId = ActivityIds.getIndex(this);
		}
		// Restored before the playlist decision below, which reads infoDialogShowing and
		// pendingTrackInfo to choose the load age.
		if (savedInstanceState != null) {
			infoDialogShowing = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			infoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			infoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			infoNotes = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setStatusTextValue(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		{
			Intent intent = getIntent();
			if (intent != null) {
				// -1 when the extra is absent, which means no auto-play.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
			}
			startFromFirst = false;
		}
		// While the manager is loading or expanding, no new request is sent; the broadcast from
		// that run delivers the playlist.
		if (!Podcast9118_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is judged from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9118_track_types, R.array.Podcast9118_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload right away when restoring the track info
				long maxAge = (infoDialogShowing || pendingTrackInfo != null) ? 0L : PLAYLIST_MAX_AGE_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built here from the four resource arrays and shown
				// at once, with no manager round trip and no refresh menu item.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast9118/podcast_playlist_386011_137436_9118";
				expander = expander.withResources(this,	R.array.Podcast9118_track_files, R.array.Podcast9118_track_titles, R.array.Podcast9118_track_descriptions, R.array.Podcast9118_track_types);
				expander.origin = Playlist.PlaylistOrigin.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast9118_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			// After recreation the flags come from the bundle; only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9118_track_types, R.array.Podcast9118_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The menu does not exist yet, so startRefreshAnimation only records
			// startProgressWhenReady for onCreateOptionsMenu.
			if (Podcast9118_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		android.widget.LinearLayout clb = (android.widget.LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this load into the same layout.
		AdLoader.load(this, clb);

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();
	}

	/**
	 * Asks the manager service to load the saved JSON playlist with the given maximum age. The
	 * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.action.LOAD", null, this, Podcast9118_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9118_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has a phone; the first failing
	 * check shows its toast. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the sound kind.
	 */
	private void applySound(final int trackIndex, final int toneType) {
        if (	Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An invalid index gives null and the could-not-get-item toast.
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType)),
							Toast.LENGTH_LONG)
						.show();
					} else {
						boolean canApply;
						// No TelephonyManager lets the sound through; PHONE_TYPE_NONE blocks only
						// the ringtone kind, so notification and alarm sounds can still be set on
						// such devices.
						TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (telephony == null) {
							canApply = true;
						} else {
							int phoneType = telephony.getPhoneType();
							canApply = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
						}
						if (	!canApply &&
								toneType == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The service reports back with RINGTONE_SET or ERROR on
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", toneType);
							startService(intent);
						}
					}
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Name used inside toasts; throws IllegalArgumentException for anything but the three
	 * RINGTONE_TYPE_* values.
	 */
	private String getSoundTypeName(int toneType) {
		int textId = 0;
		switch(toneType) {
		case RINGTONE_TYPE_RINGTONE:
			textId = R.string.ringtone;
			break;

		case RINGTONE_TYPE_NOTIFICATION:
			textId = R.string.notification_sound;
			break;

		case RINGTONE_TYPE_ALARM:
			textId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		return getString(textId);
	}

	private static String getEventName() {
		String activityType = "Podcast";
		// Lower-casing "Podcast" gives "podcast_event".
		String eventName = activityType.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. The static slot is
	 * seeded with a playlist built from id, origin, modes and item class, the arrays go as
	 * resource ids in the intent, and the manager is told to save afterwards. The refresh
	 * animation runs until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast9118_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast9118/podcast_playlist_386011_137436_9118";
		expander.origin = Playlist.PlaylistOrigin.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast9118_Episode";
		Podcast9118_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9118_track_files);
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9118_track_titles);
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9118_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9118_track_types);
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9118_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later swaps the playlist and cache lookup into it,
	 * scrolls to the row saved by saveListPosition, then starts a pending auto-play track or track
	 * 0.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		// audioCacheService may still be null here; the cache connection sets it on the adapter
		// once it binds.
		if (recyclerView.getAdapter() == null)  {
			recyclerView.setAdapter(
				new PlaylistAdapter
					(	this,
						this,
						this,
						playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast9118
					)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheLookup(audioCacheService);
			}
		}
		int listIndex = 0;
		// Activity-private preferences, the same ones saveListPosition writes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt(	"listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// a playing service or one paused here is left alone; the request is consumed either
			// way. E.g. a stopped service and autoPlayTrack 2: track 2 plays and autoPlayTrack
			// becomes -1.
			if (autoPlayTrack >= 0) {
				boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (startFromFirst) {
				boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlaying))
					playTrack(0);
			} else
				return;
			startFromFirst = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Opens the episode screen for a non-negative index. The playlist goes through the manager's
	 * static slot rather than the intent, and the start runs as the action handed to
	 * AdLoader.showInterstitial.
	 */
	@Override
	public void onEpisodeClick(int episodeIndex) {
		int trackIndex = episodeIndex;
		if (trackIndex < 0)
			return;
		Intent intent = new Intent(this, Podcast9118_Episode.class);
		// CLEAR_TOP closes whatever sits above an existing episode screen in the task and delivers
		// the intent to it, instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(STATE_TRACK_INDEX, trackIndex);
		Podcast9118_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityStartAction(this, intent));
	}

	/**
	 * Builds the entries for one episode, each with the track index as item id. Apart from share,
	 * entries appear only while audioCacheService is set, and an invalid index gets none.
	 */
	@Override
	public void onCreateEpisodeContextMenu(ContextMenu contextMenu, int episodeIndex) {
		int trackIndex = episodeIndex;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				contextMenu.setHeaderTitle(audioItem.title);
			else
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null) {
		        // Remote, cacheable items not yet in the cache get download, cancel, stream,
		        // transport and rewind entries chosen from their cache state.
		        if (	audioItem != null &&
						audioItem.isCacheable() &&
						!audioItem.isLocalFile() &&
						!audioCacheService.isCached(audioItem.uri)) {
				    if (downloadEnabled) {
						CacheItem.CacheState state;
						// Downloadable unless the item is queued, downloading, downloaded or
						// playing; download-and-play is also left out while it streams.
						boolean downloadable =
							audioCacheService != null &&
							(state = audioCacheService.getItem(audioItem.uri)) != CacheItem.CacheState.QUEUED &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
						if (downloadable) {
							if (audioCacheService.getItem(audioItem.uri) != CacheItem.CacheState.STREAMING)
								contextMenu.add(AUDIO_GROUP_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
							contextMenu.add(AUDIO_GROUP_DOWNLOAD_ONLY, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
				        }
					}
			        boolean downloading =
			        	audioCacheService != null &&
			        	audioCacheService.getItem(audioItem.uri) == CacheItem.CacheState.DOWNLOADING;
			        if (downloading)
						contextMenu.add(AUDIO_GROUP_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					CacheItem.CacheState streamState;
			        boolean streamable =
			           	audioCacheService != null &&
			           	(streamState = audioCacheService.getItem(audioItem.uri)) != CacheItem.CacheState.STREAMING &&
			           	streamState != CacheItem.CacheState.DOWNLOADING &&
			           	streamState != CacheItem.CacheState.DOWNLOADED &&
			           	streamState != CacheItem.CacheState.PLAYING;
					if (streamable)
						contextMenu.add(AUDIO_GROUP_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
					// Transport entries depend on the item being the current track of the playlist
					// the service holds.
					boolean isCurrentPlaylist = 	audioService != null &&
													playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = 	isCurrentPlaylist &&
												playlist.isCurrent(trackIndex);
			        if (isCurrentTrack && audioService.isPlaying())
						contextMenu.add(AUDIO_GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(AUDIO_GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(AUDIO_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else {
						// For other tracks, rewind is offered when the cache keeps a resume
						// position above 0, the same value playTrack sends as SEEK_TO.
						int seekPosition = audioCacheService.getIndex(audioItem.uri);
						if (seekPosition > 0)
							contextMenu.add(AUDIO_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
		        } else {
		        	// Local, cached or non-cacheable items: entries follow playlist.state, which
		        	// syncPlaylistWithService copies from the service.
		        	boolean isCurrentPlaylist = 	audioService != null &&
													playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = 	isCurrentPlaylist &&
												playlist.isCurrent(trackIndex);
					AudioService.PlaybackState playbackState = playlist.state;
			        // Play shows unless this track is current and playing; pause shows while
			        // playing or preparing, stop unless stopped.
			        if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
						contextMenu.add(AUDIO_GROUP_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
					if (isCurrentTrack) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
							contextMenu.add(AUDIO_GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
						if (playbackState != AudioService.PlaybackState.Stopped)
							contextMenu.add(AUDIO_GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(AUDIO_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else {
						int seekPosition = audioCacheService.getIndex(audioItem.uri);
						if (seekPosition > 0)
							contextMenu.add(AUDIO_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete is offered once the file is in the cache.
					if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
						contextMenu.add(AUDIO_GROUP_DELETE_CACHED_FILE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
					}
		        }
			}

			if (shareEnabled) {
				contextMenu.add(AUDIO_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index and -1 goes to super. Known groups return true even when
	 * their guard stops the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch(item.getGroupId()) {
			case AUDIO_GROUP_RINGTONE:
				// Sound actions run two permission steps: write settings first (API 23 and up),
				// then storage permission.
				if (ringtoneEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(STORAGE_PERMISSION_REQUEST_FOR_RINGTONE, trackIndex);
					else
						requestWriteSettings(STORAGE_PERMISSION_REQUEST_FOR_RINGTONE, trackIndex);
				}
				break;

			case AUDIO_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_TONE, trackIndex);
					else
						requestWriteSettings(STORAGE_PERMISSION_REQUEST_FOR_NOTIFICATION_TONE, trackIndex);
				}
				break;

			case AUDIO_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND, trackIndex);
					else
						requestWriteSettings(STORAGE_PERMISSION_REQUEST_FOR_ALARM_SOUND, trackIndex);
				}
				break;

			case AUDIO_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						int requestCode = RequestCodes.next();
						PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the service with the same autoplay PendingIntent.
							if (audioCacheService != null)
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							else {
								Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							String eventName = getEventName();
							String activityName = getActivityTitleForAnalytics();
						} else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case AUDIO_GROUP_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						// Same split for a plain download, with AUTOPLAY false and no
						// PendingIntent.
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri, false);
						else {
							Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case AUDIO_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case AUDIO_GROUP_STREAM:
			case AUDIO_GROUP_PLAY: {
				// Stream and play both go through playTrack, which adds the resume position from
				// the cache.
				playTrack(trackIndex);
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				break;
			}

			case AUDIO_GROUP_PAUSE:
				// Pause and stop act only when the chosen track is the current one of the playlist
				// the service holds.
				boolean sameAsPlaying = ((audioService != null) &&
					(
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(trackIndex)
					)
				);
				if (audioService != null && sameAsPlaying) {
					audioService.playerType = PODCAST_PLAYER_TYPE;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case AUDIO_GROUP_STOP:
				sameAsPlaying = ((audioService != null) &&
					(
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(trackIndex)
					)
				);
				if (audioService != null && sameAsPlaying) {
					audioService.playerType = PODCAST_PLAYER_TYPE;
					audioService.setActive(true);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// For the current track the service seeks to 0 and, when the cache is bound, its
			// resume position is reset; for other tracks only the cache position is reset. The
			// rows are redrawn after either.
			case AUDIO_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					sameAsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex));
					boolean handled = false;
					if (sameAsPlaying) {
						audioService.playerType = PODCAST_PLAYER_TYPE;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case AUDIO_GROUP_DELETE_CACHED_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(audioItem.uri);
						else {
							Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case AUDIO_GROUP_SHARE:
				// Checked again because the share entry is added only while shareEnabled is set.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = describeTrack(audioItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, ActivityIds.getName(this, podcastId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// pendingTrackInfo is set before showDialog because onPrepareDialog reads it to start
			// the lookup.
			case AUDIO_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Stops any lookup and drops the pending item; the bundle was written before this, so a
	 * recreated activity restores the item from there.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For an expandable playlist, follows the manager's last status: EXPANDED expands again, SAVED
	 * reloads with the one-day age, any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Podcast9118_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	/**
	 * Binds both services and registers the receivers; each step is guarded so a repeated start
	 * does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			// BIND_AUTO_CREATE creates the audio service for this binding if it is not running.
			Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// Already bound: the same cache files as in cacheConnection are selected again.
			if (cacheBound) {
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.mergeFile("Podcast9118_cache.dat");
				}
			}
		}

		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Saves the playlist, cancels the sync task, unbinds both services and unregisters the
	 * receivers, undoing what onStart set up.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// No save while the manager is saving or expanding; an expand saves on its own.
			boolean savingOrExpanding = Podcast9118_PlaylistManager.isSavingOrExpanding(this);
			if (!savingOrExpanding)
				savePlaylistState();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that has not connected is undone too, which is why both flags are checked.
		if (audioBound || audioBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// The adapter drops its cache lookup before the service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheLookup(null);
		// The save request goes out before unbinding, while audioCacheService still holds the
		// bound instance, if any.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// titleText is found again by setStatusTextValue when next needed.
		titleText = null;
		seekBar = null;
		// Also clears startProgressWhenReady, so the next menu creation starts no animation.
		stopRefreshAnimation();
	}

	/**
	 * Hands the playlist to the manager through its static slot and asks it to write the JSON
	 * file; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9118.PlaylistManager.action.SAVE", null, this, Podcast9118_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9118_playlist.json");
		Podcast9118_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1, the same value as
	 * ListView.INVALID_POSITION) mapped to 0, plus the player state and current track, in
	 * activity-private preferences. refreshAdapter scrolls back to that row.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = 0;
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == ListView.INVALID_POSITION)
	        	listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", listIndex);
					if (playlist != null) {
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before pausing goes
					// on.
					edit.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * pendingTrackInfo is saved only when set, and the scroll offset only while the dialog shows
	 * and its view exists; onCreate reads a missing offset as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfo != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfo);
		}
		outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, infoDialogShowing);
		if (infoDialogShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, infoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, infoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, infoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, infoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, infoNotes);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, infoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Go to current track is visible only when this playlist is on the service and has a current
	 * index; supportInvalidateOptionsMenu reruns this after a playlist arrives or the service
	 * connects.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
			boolean sameAsPlaying = ((playlist != null && audioService != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
			int playingTrack = (playlist == null ? -1 : playlist.getCurrentIndex());
			gotoItem.setVisible(sameAsPlaying && playingTrack != -1);
        }
		return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Keeps share as an always-shown action only when showShareAction is set, and refresh only
	 * when needRefreshAction is; the refresh item is captured here so a deferred animation can
	 * start.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts an animation requested before the menu existed.
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// If the refresh item isn't there yet, the animation starts once the menu is created.
	private void startRefreshAnimation() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(R.layout.refresh_progress);
		// E.g. called from onCreate before the menu exists: no item, so the flag turns true;
		// onCreateOptionsMenu then calls this again with the item, and the flag goes back to
		// false.
		startProgressWhenReady = (refreshMenuItem == null);
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * Handled items may leave an intent that is started after the switch; unhandled ones fall to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean sameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingTrack = playlist.getCurrentIndex();
				// Another playlist on the service and no current index both show the
				// no-current-track toast.
				if (!sameAsPlaying || playingTrack == -1)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				else {
					intent = new Intent(this, Podcast9118_Episode.class );
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(STATE_TRACK_INDEX, playingTrack);
					Podcast9118_PlaylistManager.setLoadedPlaylist(playlist);
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved first so refreshAdapter scrolls back to it after the
			// expand finishes.
			saveListPosition();
			expandPlaylist();
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
			handled = true;
			break;

		// Stops the service whatever playlist it is playing.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case R.id.share:
			String shareText = "";
			// Share text prefers the service's now-playing text plus the current uri, then the
			// playlist's current track through describeTrack, then the podcast name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String name = audioService.getNowPlayingText();
				if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, name);
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += item2.uri;
				}
			} else if (playlist != null) {
				int playingTrack = playlist.getCurrentIndex();
				if (playingTrack != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}
			}
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, ActivityIds.getName(this, podcastId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			handled = true;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				// Menu repeat choices pass null, so no toast is shown.
				setStatusText(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setStatusText(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setStatusText(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}

		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}

		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			handled = true;
			break;

		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
		} else {
			if (intent != null) {
				startActivity(intent);
			}
		}
		return handled;
	}

	/**
	 * Applies the repeat mode to the service and playlist and stores its name under REPEAT_MODE in
	 * a named preferences file; a non-empty statusTxt is shown in the reused toast.
	 */
	private void setStatusText(Playlist.RepeatMode repeatMode, String statusTxt) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (statusTxt != null && statusTxt.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

			if (toast != null) {
				toast.setText(statusTxt);
				toast.show();
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		android.widget.LinearLayout clb = (android.widget.LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, clb);
	}

	/**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this playlist; one holding the same playlist is adopted
				// instead, so the screen shares the service's index and state; a different
				// non-empty playlist is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PODCAST_PLAYER_TYPE;
					audioService.setActive(true);
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = PODCAST_PLAYER_TYPE;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}

				// A reconciliation runs on each audio connection that finds a playlist.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// Unlike refreshAdapter, a pending auto-play here starts without checking whether
				// the service is stopped.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFromFirst = false;
				} else if (startFromFirst) {
					playTrack(0);
					startFromFirst = false;
				}
			}

			// Refreshes the go-to-current-track item now that the service is known.
			supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its reference; it is cleared only in onDestroy.
            audioBound = false;
        }
    };

    /**
     * Makes trackIndex current, hands the playlist to the service and sends PLAY with the index,
     * adding SEEK_TO when the cache has a position of 0 or more. Nothing is sent when the adapter
     * has no item or the service is null.
     */
    private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(trackIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PODCAST_PLAYER_TYPE;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getIndex(audioItem.uri);
				if (seekTo >= 0)
					intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
			}
			startService(intent);
			titleText = null;
			// If the service came unbound, the same intent is used to bind again.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

    /**
     * Transport buttons: prev and next go to the service when it plays this playlist; otherwise
     * they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
    	if (v != null) {
            switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE);
                    startService(intent);

                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.prev: {

            	if (audioService != null && isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
            		break;
            	}

            	if (playlist == null)
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	else {
					// Without the service on this playlist, only the local current index moves and
					// nothing plays.
					playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
            	}
                break;
            }

            case R.id.next: {
            	if (audioService != null && isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
            	}

            	if (playlist == null)
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	else {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		                adapter.notifyDataSetChanged();
		            }
            	}
                break;
            }

            case R.id.indicator_shuffle: {
            	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            		String statusTxt = getString(R.string.audio_shuffle_is_on);
            	}
            	else {
            		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            		String statusTxt = getString(R.string.audio_shuffle_is_off);
            	}
                break;
            }

            case R.id.indicator_repeat: {
            	Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            	// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode.
            	switch(repeat) {
				case OFF:
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setStatusText(repeat, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setStatusText(repeat, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeat = Playlist.RepeatMode.OFF;
					setStatusText(repeat, getString(R.string.repeat_is_off));
					break;
				}
                break;
            }
            }
    	}
    }

    // Blinks the current time text.
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each run flips the visibility, so two runs make one on-off blink.
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility( (blinkVisible ? View.VISIBLE : View.INVISIBLE) );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text once and reschedules itself 1000 ms later while the
     * service is playing, so the loop ends on pause, on stop or when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {

                int position = 0;

                if (seekBar != null) {

                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    	seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Stores the text for the bundle and shows it, finding the title view lazily because onStop
     * and playTrack null the field.
     */
    private void setStatusTextValue(String value) {
    	statusText = value;
    	if (titleText == null)
    		titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setText(value);
    }

    private void setTimeText(String text) {
    	if (timeCurrentText == null)
    		timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(text);
    }

    /**
     * False without a service or for a null or empty path; otherwise checks that the cache's file
     * for that uri exists on disk.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String path) {
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getFilePath(path)).exists();
    }

	// Brings the cache states of the playlist's items in line with the player and the files on disk.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		/**
		 * Runs on a background thread and reads the three fields once into locals, so later
		 * changes from the UI thread do not alter them mid-loop. Returns whether any cache entry
		 * changed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			Playlist playlist = Podcast9118.this.playlist;
			AudioCacheService audioCacheService = Podcast9118.this.audioCacheService;
			AudioService audioService = Podcast9118.this.audioService;
			if (playlist != null && audioCacheService != null) {
				// keep reflects general storage and download external storage; both gate the rules
				// below.
				boolean keep = StorageUtils.isStorageAvailable();
				boolean download = StorageUtils.isExternalStorageAvailable();
				if (audioService != null) {
		   			boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		   			// When another playlist plays, the empty item matches none of these tracks.
		   			AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
		   			for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean isPlaying = audioItem.isSameItem(currentItem);
						if (audioCacheService.containsItem(uri)) {
							CacheItem item = audioCacheService.getItem2(uri);
							// A kept entry loses keep when storage is gone or its file is missing;
							// an unkept downloaded entry gains keep if its file exists and
							// otherwise drops to NONE.
							if (item.keep) {
								if (!keep || !cachedFileExists(audioCacheService, uri)) {
									audioCacheService.setKeepFlag(uri, false);
									changed = true;
								}
							} else if (item.status == CacheItem.CacheState.DOWNLOADED) {
								if (keep && cachedFileExists(audioCacheService, uri)) {
									audioCacheService.setKeepFlag(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								// Counted as a change even when only the keep flag is set.
								changed = true;
							}
							// status comes from the item read before the updates above.
							CacheItem.CacheState status = item.status;
							// Queued items are handed to the download again when external storage
							// is available.
							if (download && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.source.isLive())
									audioCacheService.downloadFile(audioItem.uri, false);
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// PLAYING or STREAMING left on an item the service is not playing
								// becomes STOPPED.
								if (!playingPlaylist || !isPlaying) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The playing item gets STREAMING, PLAYING or PAUSED from the service; a
						// stopped service leaves its status as it is.
						if (playingPlaylist && isPlaying) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
		   			}
				} else {
		   			// Without the audio service only the keep and download rules run.
		   			for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (audioCacheService.containsItem(uri)) {
							CacheItem item = audioCacheService.getItem2(uri);
							if (item.keep) {
								if (!keep || !cachedFileExists(audioCacheService, uri)) {
									audioCacheService.setKeepFlag(uri, false);
									changed = true;
								}
							} else if (item.status == CacheItem.CacheState.DOWNLOADED) {
								if (keep && cachedFileExists(audioCacheService, uri)) {
									audioCacheService.setKeepFlag(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
		   			}
				}
			}
			return Boolean.valueOf(changed);
	    }

		@Override
		protected void onCancelled() {
		}

		@Override
	    protected void onPostExecute(Boolean result) {
			if (isCancelled())
				return;
			// Rows are redrawn only when an entry changed.
			if (result.booleanValue()) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * The shared "audio_cache.dat" becomes the current cache file, and this activity's
     * "Podcast9118_cache.dat" is merged into it. AudioCacheServiceReceiver reacts to the LOADED
     * broadcast for either name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service) {
        	audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast9118_cache.dat");
            // Reactivates the audio service when it plays this playlist.
            if (audioService != null && playlist != null) {
    			boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	if (playingPlaylist)
            		audioService.setActive(true);
            }
            // The adapter gets the cache so rows can show download states; refreshAdapter may have
            // built it before the cache was bound.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheLookup(audioCacheService);

			// Reconciles cache states now that the cache is available.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
        }

        @Override
		public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	cacheLookup = null;
            // The adapter loses its cache lookup; audioCacheService keeps its reference until
            // onStop.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheLookup(null);
        }
    };

}
