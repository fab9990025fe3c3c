/*
 * Shows the podcast episodes in a RecyclerView and drives their playback through a bound
 * AudioService, while a bound AudioCacheService tracks which episodes are downloaded. The playlist
 * is either built straight from string-array resources or loaded, expanded and saved by
 * Podcast30099_PlaylistManager, which reports back through local broadcasts. AudioService and
 * AudioCacheService also report through local broadcasts; the four inner receivers are registered
 * in onStart and removed in onStop, so they only act while the screen is started. The playlist
 * field is shared by the list adapter, the audio service and the manager, and several paths
 * replace it and hand it back to the service. Clicks, the options menu and the row context menu
 * become intents started on the services, and CacheSyncTask reconciles each item's cache status
 * off the main thread.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Lists the podcast episodes and controls their playback. Written after Podcast30101.
 */
public class Podcast30099 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

  /**
   * Non-static inner receiver, so it can reach recyclerView, seekBar and the status helpers of the
   * enclosing activity. Every broadcast is dropped unless isPlayingOurPlaylist holds. While the
   * service is playing another playlist, its state and position changes therefore neither repaint
   * this list nor move this seek bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      // Only handle broadcasts while the service is playing our playlist.
      if (!isPlayingOurPlaylist()) {
        return;
      }

      // A state change only repaints the whole list, so the rows can redraw their playing or
      // paused look from the shared playlist. The extras read just before the repaint do not
      // influence the redraw.
      if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
        intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
        // The position in SEEK_POSITION is formatted with TimeFormatter.formatMillis, and it
        // defaults to 0 when the extra is absent. seekBar is cleared in onStop, and while it is
        // null the update, including the time text, is skipped.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        }
      }
      else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
        // setStatusText also stores the error in statusText. onSaveInstanceState saves that field,
        // so the message comes back after the activity is recreated.
        String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
        if (error != null) {
          setStatusText(error);
        }
      }
    }
  }

  /**
   * Inner receiver for cache broadcasts. Unlike AudioServiceReceiver it has no playlist-ownership
   * check, because the download indicators in this list depend only on each item's URI.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

        // Repaint the list to update the download status indicators.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

        String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
        if (url != null && url.length() > 0 && playlist != null) {
          playlist.indexOfUri(url);
        }
      }
      else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {

        // Show a message that the file was deleted.
        String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
        // The deletion toast appears only when the deleted URI is in this playlist, where
        // indexOfUri gives something other than -1. Files removed from other lists' caches stay
        // silent here.
        if (url != null && url.length() > 0 && playlist != null) {
          int index = playlist.indexOfUri(url);
          if (index != -1) {
            Toast.makeText(Podcast30099.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {

        // Only the two cache files that cacheConnection selects (the current file and the merged
        // file) trigger a fresh CacheSyncTask and a repaint. LOADED broadcasts for any other file
        // name fall through with no effect.
        String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30099_cache.dat"))) {
          // Check the cache status for all our items.
          cacheSyncTask = new CacheSyncTask();
          if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
          }

          // Repaint the list to update the download status indicators.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
        // Cache errors are shown as a long toast, and only when the message is non-null and
        // non-empty.
        String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
        if (error != null && error.length() > 0) {
          Toast.makeText(Podcast30099.this, error, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Receives the outcome of SetRingtoneService, which setMediaAsSound starts. Both branches leave
   * the screen unchanged.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    public SetRingtoneReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      if ("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if ("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Handles the answers to requestPlaylistLoad (LOAD), reloadPlaylistFromResources (EXPAND) and
   * savePlaylist (SAVE). The manager hands over the resulting playlist through its static
   * getCurrentPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    public PlaylistManagerReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the action
      String action = intent.getAction();

      if ("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // ourPlaylist must be worked out before the playlist field is replaced, because afterwards
        // isSamePlaylist would compare the service's list with the new one. A service with no
        // playlist counts as ours. With no bound service the flag stays false, so the handover
        // further down is skipped.
        boolean ourPlaylist = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          ourPlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
        }
        // Whatever modes were stored in the file, a loaded playlist always gets repeat OFF and the
        // shuffle mode from getShuffleMode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Podcast30099_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = currentShuffleMode;

          // Runs before the list is repainted, so the service's current track is already mapped
          // onto the new playlist when the rows are drawn.
          setPlaylistFromManager(playlist);

          refreshPlaylistView();

          // A loaded playlist is written back through the manager with its overwritten modes. The
          // EXPANDED branch skips this step because reloadPlaylistFromResources already asks the
          // manager to save after expanding.
          savePlaylist();

          // Give the service the new playlist if it was using ours.
          if (ourPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          // Rebuilds the options menu, so onPrepareOptionsMenu re-evaluates the
          // go-to-current-track item against the new playlist.
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // We could not load a playlist, so expand it again from the resources.
        reloadPlaylistFromResources();
      }
      else if ("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as PLAYLIST_LOADED, without the save. It also ends the refresh spinner
        // that reloadPlaylistFromResources started.
        boolean ourPlaylist = false;
        if (audioService != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          ourPlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Podcast30099_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = currentShuffleMode;

          setPlaylistFromManager(playlist);

          refreshPlaylistView();

          // Give the service the new playlist if it was using ours.
          if (ourPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        // The spinner is hidden even when the manager has no playlist to hand over, so a failed
        // expansion still stops the spinner.
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Enum.valueOf throws IllegalArgumentException for any status name that PlaylistStatus
          // does not declare. Only ERROR_EXPANDING changes the UI, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              // Turn off the progress indicator.
              hideRefreshProgress();
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
            default:
              break;
          }
        }
      }
    }
  }

  //region Constants
  private static final String PLAYLIST_FILE = "Podcast30099_playlist.json";
  /**
   * Ids for the managed dialogs used with showDialog and removeDialog. DIALOG_TRACK_PROGRESS
   * starts the info fetch and DIALOG_TRACK_INFO shows its result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_PROGRESS = 3;
  /**
   * Codes 1 to 3 serve both as runtime-permission request codes and as selectors for the ringtone
   * type in requestSetAsSound and onRequestPermissionsResult. Code 50 identifies the result coming
   * back from the write-settings screen.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
  private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_CODE_SET_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_CODE_SET_ALARM_PERMISSION = 3;
  /**
   * Bundle keys. onSaveInstanceState writes them and onCreate reads them back.
   */
  private static final String ARG_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String ARG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String ARG_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String ARG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String ARG_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String ARG_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String ARG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String ARG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String ARG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String ARG_LAST_BAD_HTML = "LastBad7Html";
  /**
   * Keys in this activity's own getPreferences file, written by savePlaybackPosition.
   * refreshPlaylistView reads back only the list index.
   */
  private static final String PREF_KEY_CURRENT_PLAYERSTATE = "playerState";
  private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
  private static final String PREF_KEY_SAVED_LIST_INDEX = "listIndex";
  private static final String ARG_STATUS_TEXT = "StatusText";
  private static final String ARG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String ARG_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String ARG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  //endregion

  //region Private Members
  private static boolean downloadEnabled;
  private static MivorioActivity.ParentReachabilityChecker navigationHelper = new MivorioActivity.ParentReachabilityChecker();
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * -1 means not yet looked up; onCreate fills it from ActivityIds. It is used to name the screen
   * in share text when nothing better is available.
   */
  int themeIndex = -1;
  /**
   * Holds a REQUEST_CODE_SET_* value together with the chosen track while a permission dialog or
   * the write-settings screen is pending. Both fields go back to -1 once the request is resolved
   * or refused.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;
  private AudioService audioService;
  private AudioCacheService cacheService;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayMode playerType = PlayMode.STREAM;
  private Toast toast = null;
  private int lastPosition = -536870913;
  private int lastDuration = -536870913;
  /**
   * serviceBound turns true only in onServiceConnected. serviceStarted is set when binding is
   * requested, so a second onStart before the connection arrives does not bind again. onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  /**
   * Same two-stage guard for the cache service: cacheServiceBinding marks a requested bind and
   * cacheServiceBound marks a live connection.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;
  private int toolbarColor;
  /**
   * Last text passed to setStatusText. It is kept in the instance-state bundle and put back into
   * the title view on recreation.
   */
  private String statusText;
  /**
   * Gates for the ringtone, notification and alarm context groups 1 to 3. With a flag false, the
   * matching selection does nothing.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean contextShareEnabled = false;
  private boolean shareMenuVisible = false;

  /**
   * The most recently started sync task. onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once per dialog instance in onCreateDialog; onPrepareDialog fills its fields on each
   * showing.
   */
  private View trackInfoView;
  /**
   * Track-info fields. showTrackInfo fills them, they go into the instance-state bundle, and
   * onCreate restores them, so an open info dialog shows the same text and scroll position after
   * rotation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is stored in the bundle, and onCreate treats its presence
   * as a reason to skip the one-day max age when loading the playlist.
   */
  AudioItem pendingTrackInfoItem;
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread. Posting to it lets fetch
   * callbacks and dialog work run on that thread.
   */
  private final Handler handler = new Handler();
  Cancelable trackInfoTask;
  /**
   * A live-stream info fetch is skipped for this URI (see isNewBadHtml). volatile makes each read
   * see the latest write from any thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe an expandable playlist. It decides between loading and
   * expanding through the manager or building the playlist directly, and whether onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * Request to play track 0 once both the playlist and the service are ready. Whichever of
   * onServiceConnected and refreshPlaylistView gets there first consumes it.
   */
  private boolean pendingAutoPlay;
  private boolean retainingInstance;
  private int displayRotation = -1;
  /**
   * Shared with the adapter, the audio service and the manager. Receivers and onServiceConnected
   * may replace it with another instance, so read it again rather than caching it.
   */
  private Playlist playlist;
  private CacheLookup cacheStatusProvider;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  /**
   * Each run flips currentTimeView between VISIBLE and INVISIBLE; blinkVisible holds the
   * visibility to apply on the next run.
   */
  private RepeatingTask blinker = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Moves the seek bar to the service position and reposts itself every 1000 ms while the service
   * is playing. Once playback stops it stops rescheduling, so it has to be posted again to resume.
   * A position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getPosition();

        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.formatMillis(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  private boolean refreshProgressStarted;
  private boolean needRefreshAction;
  boolean showingTrackInfo;

  //region ServiceConnection Objects for the Audio Services
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder is an app-defined ServiceBinder whose serviceRef holds the service instance;
      // get() may return null, which the check below handles.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      if (playlist != null && audioService != null) {
        // Check whether the service already has a copy of our playlist.
        Playlist servicePlaylist = audioService.getPlaylist();
        // Three cases. If the service holds a non-empty playlist that is ours, we adopt its
        // instance, so its current index and state appear in the list. If it holds a non-empty
        // playlist of someone else, it is left alone. If it holds an empty playlist or none, ours
        // is pushed to it.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Replace our playlist with the one restored by the service.
            playlist = servicePlaylist;

            audioService.playerType = 2;
            audioService.setActive(true);

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Pass our playlist to the service.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        }

        // Check the cache status of all items.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
          cacheSyncTask.execute(new Void[0]);
        }

        // An explicit AutoPlayTrack from the launch intent wins over pendingAutoPlay. For example,
        // a launch with AutoPlayTrack 2 plays track 2 and resets both values, so the request
        // cannot fire a second time from refreshPlaylistView.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
      // Don't allow calls to the service
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // Get the service object from the binder and let the cache system
      // know which files to use.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      // The two calls below select this screen's cache data files on every new connection. onStart
      // repeats them when the connection already exists.
      cacheServiceBound = true;
      // The LOADED broadcast handler reacts only to these two file names. Renaming either here
      // also means changing it in the LOADED handler and in onStart.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeFile("Podcast30099_cache.dat");

      // Marks the service active again when it is still playing our playlist.
      if (audioService != null && playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          audioService.setActive(true);
        }
      }

      // Gives the adapter the service as its cache lookup so rows can show download status.
      // onServiceDisconnected and onStop take it away again.
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setCacheLookup(cacheService);
      }

      // Check the cache status of all items.
      cacheSyncTask = new CacheSyncTask();
      if (cacheSyncTask != null) {
        cacheSyncTask.execute(new Void[0]);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName classname) {
      // Don't allow calls to the service
      cacheServiceBound = false;
      cacheStatusProvider = null;

      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setCacheLookup(null);
      }
    }
  };
  //endregion

  private int autoPlayTrack = -1;

  //endregion

  //region Overrides for MivorioActivity
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the "material" key.
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast30099_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  //endregion

  //region Event Handlers
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    // A null view is ignored. The other ids fall to the default branch and do nothing.
    if (v == null) {
      return;
    }

    switch (v.getId()) {
      case R.id.play:
        // Play always pushes our playlist to the service before starting it, taking over the
        // service even if another playlist was loaded. The start index is the playlist's current
        // index, or 0 when there is no playlist. PLAYER_TYPE 2 matches the playerType set on the
        // service.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;

          // Enqueue a play request with the audio service
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
      // Pause and stop go to the service whichever playlist it is playing.
      case R.id.pause:
        if (audioService != null) {
          // Enqueue a pause request with the audio service
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          // Enqueue a stop request with the audio service
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        // When the service plays our list, the service moves to the previous track. Otherwise only
        // our playlist's current index moves and the list is repainted, and no playback starts.
        if (isPlayingOurPlaylist()) {
          // Enqueue a prev request with the audio service
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Podcast30099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingOurPlaylist()) {
          // Enqueue a next request with the audio service
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          // MANUAL advance mode is passed when the user presses next without the service playing
          // our list.
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Podcast30099.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          getString(R.string.audio_shuffle_is_on);
        }
        else {
          getString(R.string.audio_shuffle_is_off);
        }
        break;
      case R.id.indicator_repeat:
        // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
        // each step. With no playlist the current mode counts as OFF, so the first tap picks
        // ONE_TRACK.
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
  }
  //endregion

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the ad into the content ad container after the base class's delayed-load step.
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  //region Lifecycle Events
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Create the broadcast manager so that receivers can be registered later.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the activity title.
    setToolbarTitle(R.string.Podcast30099_activity_title);

    // Set up the RecyclerView. It doesn't need to re-layout as the data set changes.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Views must be looked up after super.onCreate, which sets the content view through
    // setContentView().
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(Podcast30099.this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      themeIndex = ActivityIds.getIndex(this);
    }

    // Check the saved instance state.
    boolean needInitialPlaylist;
    // needInitialPlaylist starts from the saved showing-track-info flag and also becomes true when
    // an info fetch was pending. Either case later drops the one-day max age from the playlist
    // load request.
    if (savedInstanceState != null) {
      needInitialPlaylist = savedInstanceState.getBoolean(ARG_SHOWING_TRACK_INFO);
      showingTrackInfo = needInitialPlaylist;
      lastBadHtml = savedInstanceState.getString(ARG_LAST_BAD_HTML);
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(ARG_GETTING_TRACK_INFO);
      if (pendingTrackInfoItem != null) {
        needInitialPlaylist = true;
      }

      // Keep the track info up to date in case we are showing the dialog and then get
      // destroyed and recreated, e.g., as the result of screen reorientation.
      trackInfoTitle = savedInstanceState.getString(ARG_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(ARG_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(ARG_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(ARG_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(ARG_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(ARG_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(ARG_TRACK_INFO_SCROLL_Y, 0);

      // Puts the saved status text back into the title view straight away.
      statusText = savedInstanceState.getString(ARG_STATUS_TEXT);
      if (statusText != null) {
        setStatusText(statusText);
      }

      // These flags are restored before the options menu is created, so onCreateOptionsMenu keeps
      // or removes the refresh item and restarts the spinner as before.
      refreshProgressStarted = savedInstanceState.getBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(ARG_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(ARG_PLAYLIST_IS_EXPANDABLE);
    }
    else {
      needInitialPlaylist = false;
    }

    // Check for an Intent.
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack defaults to -1, meaning no track; it is consumed by onServiceConnected or
      // refreshPlaylistView.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    // When the manager is idle, a new load or build starts here. When it is already loading or
    // expanding, its answer arrives through PlaylistManagerReceiver and no second request is sent.
    if (!Podcast30099_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30099_track_types, R.array.Podcast30099_track_files);

      // Worked example: on a fresh start with no saved state, showingTrackInfo and
      // needInitialPlaylist are both false, so the load asks for a saved playlist no older than
      // 86,400,000 ms, one day. While track info is being restored it passes 0.
      if (playlistExpandable) {
        needRefreshAction = true;

        // Load the saved playlist; accept only a fresh one while track info is being restored.
        requestPlaylistLoad(!showingTrackInfo && !needInitialPlaylist ? 86400000L : 0L);
      }
      else {
        // Load a brand-new playlist from the current resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The id, origin, modes and item class here must match those in
        // reloadPlaylistFromResources, so that playlists built either way look alike to the
        // service and the manager.
        expander.id = "Podcast30099/podcast_playlist_386011_137436_30099";
        expander = expander.withResources(
            this,
            R.array.Podcast30099_track_files,
            R.array.Podcast30099_track_titles,
            R.array.Podcast30099_track_descriptions,
            R.array.Podcast30099_track_types);
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast30099_Episode";
        // A non-expandable playlist is built synchronously, and the view is filled at once without
        // any broadcast round trip.
        playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else {
      // While the manager is busy, the flags are only computed on a fresh start; after recreation
      // they already came from the bundle above.
      if (savedInstanceState == null) {
        // Initialize our playlist flag.
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30099_track_types, R.array.Podcast30099_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Podcast30099_PlaylistManager.isExpanding(this)) {
        // Switch to the indeterminate progress bar.
        showRefreshProgress();
      }
    }

    // Set the volume control stream type.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load and (possibly) show the ad.
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Determine the current screen orientation as a starting point.
    Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The current rotation is kept as a starting point for later orientation checks.
    if (disp != null) {
      displayRotation = disp.getRotation();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list scroll position and playback state. onPause also clears retainingInstance,
    // which onRetainCustomNonConfigurationInstance sets.
    savePlaybackPosition();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Coming back to the screen, an EXPANDED status triggers a fresh expansion and the method
    // returns. A SAVED status reloads the saved file with the one-day max age. Other statuses
    // leave the playlist as it is.
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Podcast30099_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        reloadPlaylistFromResources();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Re-read on every start so changes made on the preferences screen take effect.
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !serviceStarted) {
      serviceStarted = true;
      // The audio service is only bound here. playTrack and the buttons also call startService on
      // it, and a service that has been started keeps running after onStop unbinds it.
      Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;

      // Start the service.
      Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
      // Starting the cache service as well as binding it keeps it running after onStop unbinds, so
      // downloads can continue in the background. BIND_IMPORTANT raises its priority while it is
      // bound.
      startService(serviceIntent);

      // Bind to the service.
      bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

    }
    else if (cacheServiceBound && cacheService != null) {
      // Already bound from an earlier start: only re-select this screen's cache files.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeFile("Podcast30099_cache.dat");
    }

    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and sets the field back to null, so each start/stop pair registers it exactly once.
    if (cacheReceiver == null) {
      // Register a new receiver.
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      // Register a new receiver.
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      // Register a new receiver.
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist as long as it is expandable and not already being saved.
    if (playlistExpandable && !Podcast30099_PlaylistManager.isSavingOrExpanding(this)) {
      // The save is skipped while the manager is already saving or expanding, because the expand
      // request saves on its own when it finishes.
      savePlaylist();
    }

    // Cancelling the task stops its item loop, which checks isCancelled, and suppresses its list
    // repaint.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceStarted) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceStarted = false;
    }

    // The adapter drops its cache lookup before the cache service is unbound. The requestSave call
    // that follows still sees the live cacheService, because that field is only nulled after the
    // unbind below.
    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (playlistAdapter != null) {
      playlistAdapter.setCacheLookup(null);
    }

    // Save the download queue/cache info file.
    AudioCacheService.requestSave(this, cacheService);

    if (cacheServiceBound || cacheServiceBinding) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      cacheService = null;
    }

    if (cacheReceiver != null) {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached view references are dropped; setStatusText and setCurrentTimeText look the views
    // up again the next time they are used.
    titleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  @Override
  protected void onDestroy() {
    // Cancels any running info fetch so its callback does not post dialog work after the activity
    // is gone.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  //region Options Menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    MenuItem shareMenuItem = null;
    // The share item appears only when shareMenuVisible is set; otherwise it is removed from the
    // inflated menu.
    if (shareMenuVisible) {
      shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      // Hide the share item.
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. A refresh spinner requested before
    // the menu existed is applied now through showRefreshProgress.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      // Show the progress view instead if we are refreshing the playlist.
      if (refreshProgressStarted) {
        showRefreshProgress();
      }
    }
    else {
      // Hide the refresh item.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Passes the inflater and the menu on to the base class's own three-argument variant.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null) {
      // Only show the item while the service is playing a track of our playlist.
      boolean visible = false;
      // The go-to-current-track item is visible only when the service holds our playlist and that
      // playlist has a current index other than -1.
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if (isCurrentPlaylist && currentIndex != -1) {
          visible = true;
        }
      }
      gotoItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  //endregion

  //region Options Item Selected
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.share:
        // Share text comes from the service when it has a current track: "listening to" plus its
        // now-playing text, unless that text equals the no_track string, then a space and the
        // track URI. Otherwise it comes from our playlist's current item. When both give nothing,
        // the share text names this screen.
        String description = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          // Share the current track of the service.
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null) {
            String media = track.uri;
            if (description.length() > 0) {
              description += " ";
            }
            description += media;
          }
        }
        else {
          // Share the current track of our playlist.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            description = buildItemDescription(playlist.getCurrentItem());
          }
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to, ActivityIds.getName(this, themeIndex));
        }
        intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        break;
      case R.id.shuffle_mode_off:
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          // Enqueue a stop request with the audio service
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // Saves the list position first, then rebuilds the playlist from resources through the
      // manager; the spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
      case R.id.refresh:
        savePlaybackPosition();
        reloadPlaylistFromResources();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track: {
        boolean goToCurrent = false;
        // Opens the episode screen for the playing track. The playlist reaches that screen through
        // the manager's static current playlist, and the index through the TRACK_INDEX extra.
        // Without a current track, a toast is shown instead.
        if (playlist != null && audioService != null) {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();
          if (isCurrentPlaylist && currentIndex != -1) {
            goToCurrent = true;
            intent = new Intent(this, Podcast30099_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentIndex);
            Podcast30099_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(intent);
            handled = true;
          }
        }
        if (!goToCurrent) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        }
        break;}
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;
      default:
        break;
    }
    // Items this switch did not handle are passed to the base class.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * Builds the text used to share an item.
   * @param item The item whose description is needed.
   * @return The share text.
   */
  private String buildItemDescription(AudioItem item) {
    // Worked example: title "Intro", no album, artist "Host" and a date string give "Intro (Host,
    // <abbreviated date>) <uri>". An item with no title gives just its URI. The result is always
    // wrapped in the listening_to string.
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String dateString = item.date;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasDate = dateString != null && dateString.length() > 0;
        description = title;
        if (hasAlbum || hasArtist || hasDate) {
          description += " (";
          if (hasAlbum) {
            // "TITLE (ALBUM, ARTIST, DATE)"
            description += album;
            if (hasArtist) {
              description += ", " + artist;
            }
            if (hasDate) {
              // The date string is parsed by DateParser, and getTime() is then called on the
              // result, so parsing has to produce a Date.
              Date date = DateParser.parse(dateString);
              description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasArtist) {
            // "TITLE (ARTIST, DATE)"
            description += artist;
            if (hasDate) {
              Date date = DateParser.parse(dateString);
              description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasDate) {
            // "TITLE (DATE)"
            Date date = DateParser.parse(dateString);
            description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }
          description += ")";
        }
        // At this point description holds at least the title, so the separating space is always
        // added before the URI.
        if (description.length() > 0) {
          description += " ";
        }
        description += item.uri;
      }
      else {
        String filepath = item.uri;
        if (filepath != null && filepath.length() > 0) {
          description = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, description);
  }
  //endregion

  //region Prepare Dialog
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Both cases run on every showDialog call. For the track-info dialog this means each showing
    // rereads the current track-info fields.
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Nothing is filled until showTrackInfo has set the flag and onCreateDialog has inflated
        // the view.
        if (!showingTrackInfo || trackInfoView == null) {
          break;
        }
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          // An empty title falls back to the track_has_no_title string. Every other section is
          // hidden entirely, heading and separator line included, when its text is empty.
          titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistLabelView != null) {
            artistLabelView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistLabelView != null) {
            artistLabelView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumLabelView != null) {
            albumLabelView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumLabelView != null) {
            albumLabelView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearLabelView != null) {
            yearLabelView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearLabelView != null) {
            yearLabelView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastLabelView != null) {
            shoutcastLabelView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastLabelView != null) {
            shoutcastLabelView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionLabelView != null) {
            descriptionLabelView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);

            // Scroll to the saved position once the view has been laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionLabelView != null) {
            descriptionLabelView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
        break;
      case DIALOG_TRACK_PROGRESS:
        // The progress dialog is what starts the fetch. With no pending item, a callback is posted
        // instead of starting a task.
        final AudioItem item = pendingTrackInfoItem;
        if (item == null) {
          if (handler != null) {
            handler.post(new Podcast30099$18(this));
          }
          break;
        }
        // Live streams use Downloader unless this URI is the one recorded in lastBadHtml, in which
        // case the info dialog opens straight away with an empty result. Other items use
        // AssetInfoTask for bundled assets and RemoteInfoTask for everything else.
        if (item.source.isLive()) {
          // Live stream: fetch the stream metadata unless this URL failed last time.
          if (isNewBadHtml(item.uri)) {
            pendingTrackInfoItem = item;
            Podcast30099$15 callback = new Podcast30099$15(this, item);
            Downloader task = new Downloader(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
          else {
            showTrackInfo(item, DownloadResult.empty());
          }
        }
        else {
          // Get the info and then show the description, if any.
          pendingTrackInfoItem = item;
          Podcast30099$16 callback = new Podcast30099$16(this, item);
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String filepath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Worked example: playlist folder "audio" and item URI "ep1.mp3" open the asset
              // "audio/ep1.mp3". A null or empty folder uses the URI unchanged.
              if (folder != null && !"".equals(folder)) {
                // The asset lives in the playlist's folder.
                filepath = folder + '/' + filepath;
              }
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(filepath)});
            } catch (IOException e) {
              // When the asset cannot be opened, the task and pending item are cleared so a saved
              // state will not restart the fetch, and an error callback is posted for the item.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Podcast30099$17(this, item));
              }
            }
          }
          else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
        break;
      default:
        break;
    }
  }
  //endregion

  //region Create Dialog
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        // The dialog view is inflated once for each dialog instance and kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState.
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();

      case DIALOG_TRACK_PROGRESS:
        // Track info is being fetched.
        ProgressDialog progressDialog = new ProgressDialog(this);
        // Cancelling the progress dialog cancels the running task and removes the dialog, so the
        // next showDialog builds a fresh one and onPrepareDialog starts a new fetch.
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_TRACK_PROGRESS);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The track info fetch has ended: its task and pending item are cleared, so a saved state no
   * longer restarts it.
   */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * New track info is shown from its top.
   */
  void refreshTrackInfo() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the pending fetch at once, then builds the dialog text on the main thread. Worked
   * example: a result titled "Live set" turns an item titled "Radio" into "Radio", two line
   * separators, then "Live set", followed by status, listeners, peak, max and bitrate lines. A
   * null or empty result shows just the item title. Artist, album and year are cleared, so only
   * title, metadata and description appear.
   */
  void showTrackInfo(final AudioItem item, DownloadResult result) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      final DownloadResult downloadResult = result;
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_TRACK_PROGRESS);

          String titleText;
          String metadataText = "";
          // DownloadResult.empty() is compared by reference, so only that shared empty instance
          // counts as no metadata.
          if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (downloadResult.getTitle().length() > 0) {
              titleText = item.title + lineSeparator + lineSeparator + downloadResult.getTitle();
            }
            else {
              titleText = item.title;
            }
            // A status of 0 is shown as offline; any other value is shown as online.
            metadataText = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            metadataText += getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + lineSeparator;
            metadataText += getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + lineSeparator;
            metadataText += getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + lineSeparator;
            metadataText += getString(R.string.metadata_bitrate, downloadResult.bitrate);
          }
          else {
            titleText = item.title;
          }

          trackInfoTitle = titleText;
          trackInfoShoutcast = metadataText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewBadHtml(item.uri);
        }
      });
    }
  }
  //endregion

  //region Save Instance State
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Records that the activity is being recreated for a configuration change; onPause clears the
    // flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item of a running fetch is saved only when there is one. onCreate reads a missing entry
    // as null.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable(ARG_GETTING_TRACK_INFO, pendingTrackInfoItem);
    }
    outState.putString(ARG_LAST_BAD_HTML, lastBadHtml);

    outState.putBoolean(ARG_SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing;
    // otherwise the last stored trackInfoScrollY is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(ARG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(ARG_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(ARG_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(ARG_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(ARG_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(ARG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(ARG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(ARG_START_PROGRESS_WHEN_ACTION_READY, refreshProgressStarted);
    outState.putBoolean(ARG_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(ARG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

    outState.putString(ARG_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  //endregion
  //endregion

  //region Helper Functions

  /**
   * Creates a pending intent that makes the audio service play the given track of the playlist.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String tagText, int requestCode) {
    // Static, so notifications and the cache service can build it without an activity instance.
    // The intent carries the track index, player type 2, the playlist id when a playlist is given,
    // the manager's action prefix and an optional title.
    Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY",
        null,
        context,
        AudioService.class);

    intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", Podcast30099_PlaylistManager.getActionPrefix());

    if (tagText != null && !tagText.isEmpty()) {
      intent.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", tagText);
    }

    // Set a callback so that the audio service can load the playlist if necessary.
    Intent loadIntent = Podcast30099_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
    // The load callback lets the audio service ask the manager to load this screen's playlist file
    // when it does not hold the playlist. Each call gets a fresh request code from
    // RequestCodes.next().
    PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

    // The caller supplies requestCode. Passing a unique code (see RequestCodes.next())
    // keeps the track index and title of earlier pending intents from being reused.
    return PendingIntent.getService(context, requestCode, intent, 0);
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the service's current track
   * when it is playing the same playlist.
   */
  private void setPlaylistFromManager(Playlist newPlaylist) {
    // Nothing happens when either the service or the new playlist is missing. When the service has
    // no playlist, the new one is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.ensureLoaded();
        // oldPlaylist is compared with the activity's playlist field, which the receivers have
        // already set to the new list. If the service holds an unrelated playlist, the method
        // returns without handing over. If it holds another instance of ours, its current track is
        // carried over to the new instance.
        if (!oldPlaylist.equals((Object) playlist)) {
          if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = oldPlaylist.getCurrentIndex();
          // The service's index is kept when the item at that index is still the item being
          // played. Otherwise the current item is looked up in the new list, first as an item and
          // then by URI. Worked example: the old index is 3, but the playing episode is now at
          // index 5 of the new list, so indexOf returns 5.
          if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's playback state onto the new list, so the rows show playing or
        // paused correctly after the swap.
        newPlaylist.state = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Creates an intent to start a playlist load and sends it to the playlist manager.
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
    // receiver rebuild the playlist from resources.
    Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.action.LOAD",
        null,
        this,
        Podcast30099_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The request code and track are stored first, because the permission result arrives later in
   * onRequestPermissionsResult. With the storage permission already granted, the sound is set at
   * once and the pending values are reset.
   */
  private void requestSetAsSound(int requestCode, int trackIndex) {
    // Request write permission as needed.
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Show a dialog explaining why we need this permission if the system asks for it.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The same listener handles both buttons. Only the positive button goes on to the system
        // request; negative, any other button and cancel forget the pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case AlertDialog.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Podcast30099.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                        break;
                      case AlertDialog.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                      default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                  }
                }
        );
        return;
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            pendingPermissionRequest);
        return;
      }
    }

    // We have the permission. Set the sound now.
    int setRingtoneType;
    // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other code
    // sets nothing, but still resets the pending state.
    switch (requestCode) {
      case REQUEST_CODE_SET_RINGTONE_PERMISSION:
        setRingtoneType = RingtoneManager.TYPE_RINGTONE;
        setMediaAsSound(trackIndex, setRingtoneType);
        break;
      case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
        setRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
        setMediaAsSound(trackIndex, setRingtoneType);
        break;
      case REQUEST_CODE_SET_ALARM_PERMISSION:
        setRingtoneType = RingtoneManager.TYPE_ALARM;
        setMediaAsSound(trackIndex, setRingtoneType);
        break;
      default:
        break;
    }

    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Sets the repeat mode for the playlist and shows a toast.
   *
   * @param mode The new repeat mode.
   * @param msg  The toast message to show.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    // The mode goes to the service, to our playlist and to the shared-preferences file under
    // REPEAT_MODE as the enum constant's name. The toast is shown only for a non-empty message,
    // and it reuses one Toast instance so quick taps replace its text instead of stacking toasts.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      if (msg != null && msg.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(msg);
          toast.show();
        }
      }
    }
  }

  /**
   * Show an OK/Cancel confirmation dialog.
   * @param message The message to display.
   * @param okListener The listener to call on either button.
   * @param cancelListener The listener to call when the dialog is cancelled.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    // The OK listener is attached to both the positive and the negative buttons, so it must tell
    // them apart by the which argument.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Returns true if the URL is set and is not the one that last failed.
   * @param url The file URL.
   * @return true if info for this URL may be requested.
   */
  private boolean isNewBadHtml(String url) {
    // Worked example: with lastBadHtml holding URI U, asking about U returns false and any other
    // non-null URI returns true. A null URI always returns false.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Returns true if the cached file with the given name exists.
   */
  private boolean cacheFileExists(AudioCacheService cacheService, String filename) {
    // Resolves the cache file path through the cache service and checks that the file exists on
    // disk. A null service or an empty name gives false without touching the file system.
    return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
  }

  /**
   * Looks the view up again when it is null, as it is after onStop, and ignores the text when the
   * layout has no such view.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The text is stored before the view lookup, so it is kept for the instance-state bundle even
   * when no title view exists.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The ringtone type is chosen from the request code. It is applied only when the first result
    // is granted; an empty result array means the request was cancelled. The pending state is
    // reset in every case, including codes handed to the base class.
    switch (requestCode) {
      case REQUEST_CODE_SET_RINGTONE_PERMISSION:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          int setRingtoneType = RingtoneManager.TYPE_RINGTONE;
          setMediaAsSound(pendingTrackIndex, setRingtoneType);
        }
        break;
      case REQUEST_CODE_SET_NOTIFICATION_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          int setRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setMediaAsSound(pendingTrackIndex, setRingtoneType);
        }
        break;
      case REQUEST_CODE_SET_ALARM_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          int setRingtoneType = RingtoneManager.TYPE_ALARM;
          setMediaAsSound(pendingTrackIndex, setRingtoneType);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Opens the system write-settings screen for this package. The pending code and track are
   * carried over to onActivityResult, which retries once the permission is held.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingTrackIndex = trackIndex;

    // Show a dialog explaining why we need this permission.
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case AlertDialog.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                break;
              case AlertDialog.BUTTON_NEGATIVE:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Sets the given playlist item as ringtone, notification or alarm sound.
   */
  private void setMediaAsSound(int trackIndex, int ringtoneType) {
    // Setting a sound needs external storage.
    boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    // The checks run in a fixed order: external storage must be mounted, a playlist must exist,
    // the index must be valid, the item must not be a live stream, and a ringtone needs telephony.
    // Each failure shows its own toast.
    if (extStorageAvailable) {
      if (playlist != null) {
        AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          // A live stream can't be used as a sound.
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          // A ringtone can't be set on a device without telephony. Allow notifications
          // and alarms regardless.
          TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
          // A missing TelephonyManager is treated as able to ring. Only PHONE_TYPE_NONE blocks the
          // ringtone type, and notifications and alarms pass either way.
          boolean canSetRingtone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
          if (!canSetRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // Let the service set the sound.
          Intent intent = new Intent(this, SetRingtoneService.class);
          // The item, the playlist folder and the ringtone type are handed to SetRingtoneService,
          // which reports back through SetRingtoneReceiver.
          intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int ringtoneType) {
    int stringId;
    // Only the three RingtoneManager types are accepted; any other value throws
    // IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
      case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
      case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(stringId);
  }
//endregion

//region Utils
  private static String getAnalyticsEventName() {
    // Always yields "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * The expander settings and the resource array ids must match those in onCreate. The empty built
   * playlist is placed in the manager before the EXPAND request, with SAVE_AFTER_EXPANDING set, so
   * the manager both expands and saves it to the playlist file.
   */
  private void reloadPlaylistFromResources() {
    Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Podcast30099_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Podcast30099/podcast_playlist_386011_137436_30099";
    playlistExpander.origin = Playlist.PlaylistOrigin.MANUAL;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.itemClassName = "com.mivorio.dev137436.app386011.Podcast30099_Episode";
    Playlist expansionPlaylist = playlistExpander.build();
    Podcast30099_PlaylistManager.setCurrentPlaylist(expansionPlaylist);
    intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30099_track_files);
    intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30099_track_titles);
    intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30099_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30099_track_types);
    intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use, with this activity as all three listeners. Later calls swap
   * in the current playlist and, when bound, the cache lookup. The list then scrolls to the saved
   * index, 0 when none was saved.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    // If the adapter doesn't exist, create it.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30099));
    }
    else {
      PlaylistAdapter adapt = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapt != null) {
        adapt.setPlaylist(playlist);
        if (cacheService != null) {
          adapt.setCacheLookup(cacheService);
        }
      }
    }

    // Restore the last known position.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int checkedItemPosition = preferences.getInt(PREF_KEY_SAVED_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(checkedItemPosition);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean forceStart = playlist.isSamePlaylist(audioService.getPlaylist());
        // Because && binds tighter than ||, this reads "stopped, or paused on another playlist".
        // Example: the service is paused on our own list, so forceStart is true and auto-play does
        // not restart it.
        if (audioService.isStopped() || audioService.isPaused() && !forceStart) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        if (!pendingAutoPlay) {
          // Without a pending auto-play there is nothing more to do, and pendingAutoPlay stays
          // false.
          return;
        }
        boolean forceStart = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !forceStart) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // As written this method yields SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }

      if (audioService != null) {
        return audioService.getShuffleMode();
      }

      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  private void savePlaybackPosition() {
    // Save the current scroll position if possible.
    if (layoutManager != null) {
      // The first fully visible row is saved as the scroll position, with 0 when none is fully
      // visible. The playlist's state name and current index are saved when a playlist exists.
      int checkedItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (checkedItemPosition == RecyclerView.NO_POSITION) {
        checkedItemPosition = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(PREF_KEY_SAVED_LIST_INDEX, checkedItemPosition);
          if (playlist != null) {
            editor.putString(PREF_KEY_CURRENT_PLAYERSTATE, playlist.state.name());
            editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingOurPlaylist() {
    // True only when the service is bound, a playlist exists and the service holds the same
    // playlist.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void playTrack(int trackIndex) {
    if (playlist != null) {
      // The current index is set before the service check, so the row is highlighted even when
      // nothing can play yet.
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapt != null) ? (AudioItem) adapt.getItem(trackIndex) : null;
    if (item == null || audioService == null) {
      return;
    }

    // Always send the playlist to the service.
    audioService.setPlaylist(playlist);
    audioService.playerType = 2;
    audioService.setActive(true);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);

    // Resume from the saved position, if any.
    if (cacheService != null) {
      // A stored position of 0 or more from the cache service is sent as SEEK_TO. Example: an
      // episode last left at 90,000 resumes from there, while -1 starts from the beginning.
      int lastSeekTo = cacheService.getIndex(item.uri);
      if (lastSeekTo >= 0) {
        intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", lastSeekTo);
      }
    }

    startService(intent);

    titleView = null;
    // When the service is not bound yet, binding is requested with the same play intent so that
    // onServiceConnected can hook up the playlist.
    if (!serviceBound) {
      serviceStarted = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Before the menu exists there is no refresh item, so the request is remembered in
   * refreshProgressStarted and onCreateOptionsMenu applies it.
   */
  private void showRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.refresh_progress);
      refreshProgressStarted = false;
    }
    else {
      // Start the progress once the refresh item exists.
      refreshProgressStarted = true;
    }
  }

  private void hideRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }
    refreshProgressStarted = false;
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast30099.PlaylistManager.action.SAVE",
        null,
        this,
        Podcast30099_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    // The manager reads the playlist from its static current playlist, so it is set before the
    // SAVE intent is sent.
    Podcast30099_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  //endregion

  //region Selection support

  @Override
  public void onEpisodeClick(int index) {
    // Negative indices are ignored. The playlist reaches the episode screen through the manager,
    // and that screen is opened only after the interstitial ad step runs its callback.
    if (index < 0) {
      return;
    }
    Intent intent = new Intent(Podcast30099.this, Podcast30099_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", index);
    Podcast30099_PlaylistManager.setCurrentPlaylist(playlist);
    MivorioActivity activity = Podcast30099.this;
    ActivityStartAction callback = new ActivityStartAction(activity, intent);
    AdLoader.showInterstitial(activity, callback);
  }

  @Override
  public void onCreateEpisodeContextMenu(ContextMenu menu, int which) {
    // Row context menu. The group id encodes the action and the item id is the row index;
    // onContextItemSelected decodes both. 11 is download and play, 12 download, 13 cancel, 14
    // stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete and 4 share.
    if (playlist == null || !playlist.isValidIndex(which)) {
      return;
    }

    AudioItem item = playlist.getItem(which);
    if (item != null) {
      menu.setHeaderTitle(item.title);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (cacheService != null) {
      // Remote, non-live, uncached items get the download, cancel and stream entries, and their
      // pause and stop entries come from the live service. All other items get play, pause and
      // stop from the playlist's saved state, plus delete when cached. Without a cache service,
      // only the share entry can appear.
      if (item != null && item.isRemote() && !item.isLiveStream() && !cacheService.isCached(item.uri)) {
        if (downloadEnabled) {
          String url = item.uri;
          CacheItem.CacheState state = cacheService != null ? cacheService.getItem(url) : CacheItem.CacheState.NONE;
          boolean isDownloading = state == CacheItem.CacheState.QUEUED ||
              state == CacheItem.CacheState.DOWNLOADING ||
              state == CacheItem.CacheState.DOWNLOADED ||
              state == CacheItem.CacheState.PLAYING;
          if (!isDownloading) {
            if (cacheService.getItem(item.uri) != CacheItem.CacheState.STREAMING) {
              menu.add(11, which, 0, R.string.audio_context_menu_download_and_play);
            }
            menu.add(12, which, 0, R.string.audio_context_menu_download);
          }
        }

        String url = item.uri;
        boolean isDownloading = cacheService != null && cacheService.getItem(url) == CacheItem.CacheState.DOWNLOADING;
        if (isDownloading) {
          menu.add(13, which, 0, R.string.audio_context_menu_cancel_download);
        }

        url = item.uri;
        CacheItem.CacheState state = cacheService != null ? cacheService.getItem(url) : CacheItem.CacheState.NONE;
        // Stream is offered unless the item is already streaming, downloading, downloaded or
        // playing.
        boolean isNotCaching = state != CacheItem.CacheState.STREAMING &&
            state != CacheItem.CacheState.DOWNLOADING &&
            state != CacheItem.CacheState.DOWNLOADED &&
            state != CacheItem.CacheState.PLAYING;
        if (isNotCaching) {
          menu.add(14, which, 0, R.string.audio_context_menu_stream);
        }

        boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentEpisode = isCurrentPlaylist && playlist.isCurrent(which);
        if (isCurrentEpisode && audioService.isPlaying()) {
          menu.add(16, which, 0, R.string.audio_context_menu_pause);
        }
        if (isCurrentEpisode && (audioService.isPlaying() || audioService.isPaused())) {
          menu.add(17, which, 0, R.string.audio_context_menu_stop);
          if (audioService != null && audioService.getPosition() > 0) {
            menu.add(18, which, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (cacheService.getIndex(item.uri) > 0) {
          menu.add(18, which, 0, R.string.audio_context_menu_rewind);
        }
      }
      else {
        boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentEpisode = isCurrentPlaylist && playlist.isCurrent(which);
        AudioService.PlaybackState state = playlist.state;
        if (!isCurrentEpisode || state != AudioService.PlaybackState.Playing) {
          menu.add(15, which, 0, R.string.audio_context_menu_play);
        }
        if (isCurrentEpisode) {
          if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            menu.add(16, which, 0, R.string.audio_context_menu_pause);
          }
          if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, which, 0, R.string.audio_context_menu_stop);
          }
          if (audioService != null && audioService.getPosition() > 0) {
            menu.add(18, which, 0, R.string.audio_context_menu_rewind);
          }
        }
        else if (cacheService.getIndex(item.uri) > 0) {
          menu.add(18, which, 0, R.string.audio_context_menu_rewind);
        }

        if (item != null && cacheService.isCached(item.uri)) {
          menu.add(19, which, 0, R.string.audio_context_menu_delete);
        }
      }
    }

    if (contextShareEnabled) {
      menu.add(4, which, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Rows are addressed by index through the item id, so an id of -1 cannot be a row and goes to
    // the base class. Unknown groups also go to the base class; every handled group returns true.
    int menuItemId = item.getItemId();
    if (menuItemId == -1) {
      return super.onContextItemSelected(item);
    }

    Intent intent = null;
    switch (item.getGroupId()) {
      case 1:   // Set selected playlist item as Ringtone.
        // Sound setting has two stages: the write-settings permission through the settings screen
        // first, then the storage permission inside requestSetAsSound.
        if (canSetRingtone) {
          if (canWriteSettings()) {
            requestSetAsSound(REQUEST_CODE_SET_RINGTONE_PERMISSION, menuItemId);
          }
          else {
            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, menuItemId);
          }
        }
        break;
      case 2:   // Set selected playlist item as Notification sound.
        if (canSetNotification) {
          if (canWriteSettings()) {
            requestSetAsSound(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, menuItemId);
          }
          else {
            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_PERMISSION, menuItemId);
          }
        }
        break;
      case 3:   // Set selected playlist item as Alarm sound.
        if (canSetAlarm) {
          if (canWriteSettings()) {
            requestSetAsSound(REQUEST_CODE_SET_ALARM_PERMISSION, menuItemId);
          }
          else {
            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_PERMISSION, menuItemId);
          }
        }
        break;
      case 4:   // Share the selected track.
        if (contextShareEnabled) {
          if (playlist != null) {
            AudioItem itemObj = playlist.getItem(menuItemId);
            if (itemObj != null) {
              String text = buildItemDescription(itemObj);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, ActivityIds.getName(this, themeIndex));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      case 6:   // Show the track info.
        if (playlist != null) {
          // Opening the progress dialog with a pending item is what starts the info fetch in
          // onPrepareDialog.
          AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null) {
            audioItem.source.isLive();
            pendingTrackInfoItem = audioItem;
            showDialog(DIALOG_TRACK_PROGRESS);
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem track = playlist.getItem(menuItemId);
          if (track != null && track.isRemote() && !track.source.isLive()) {
            // Download the file and play it as soon as it is downloaded.
            int requestCode = RequestCodes.next();
            // Download-then-play: the pending intent makes the audio service play this row once
            // the download finishes. It goes through the bound cache service, or through a
            // DOWNLOAD intent with AUTOPLAY set when that service is not bound.
            PendingIntent pendingIntent = Podcast30099.createPlayPendingIntent(Podcast30099.this, playlist, menuItemId, track.title, requestCode);
            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.startDownload(track.uri, false, true, pendingIntent);
              }
              else {
                intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(Podcast30099.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        // Plain download with no autoplay, sent either through the bound cache service or through
        // a DOWNLOAD intent.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri, false);
            }
            else {
              intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        // Cancel.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      // Stream and play both go through playTrack, which pushes our playlist to the service and
      // resumes from any saved position.
      case 14:
      case 15:
        // Start streaming (but not downloading) and play that instance.
        playTrack(menuItemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause if it is the currently selected item.
        if (audioService != null && playlist != null) {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrentEpisode = isCurrentPlaylist && playlist.isCurrent(menuItemId);
          if (isCurrentEpisode) {
            audioService.playerType = 2;
            audioService.setActive(true);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 17:
        // Stop if it is the currently selected item.
        if (audioService != null && playlist != null) {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrentEpisode = isCurrentPlaylist && playlist.isCurrent(menuItemId);
          if (isCurrentEpisode) {
            audioService.playerType = 2;
            audioService.setActive(true);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case 18:
        // Rewind the selected item.
        if (audioService != null && playlist != null) {
          // For the playing row, the service seeks to 0 and the saved position is cleared. For any
          // other row, only the saved position is cleared, which needs the cache service. The list
          // is repainted only if something changed.
          boolean rewound = false;
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrentEpisode = isCurrentPlaylist && playlist.isCurrent(menuItemId);
          if (isCurrentEpisode) {
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(menuItemId), 0);
            }
            rewound = true;
          }
          else {
            if (cacheService != null) {
              // Just clear the saved position.
              cacheService.setProgress2(playlist.getUri(menuItemId), 0);
              rewound = true;
            }
          }

          if (rewound) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        // Delete item from cache.
        if (playlist != null) {
          // Deletes the cached file, through the bound service when available or otherwise through
          // a DELETE intent. The resulting DELETED broadcast shows the toast.
          AudioItem audioItem = playlist.getItem(menuItemId);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            }
            else {
              intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE",
                  null,
                  getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }
//endregion

  //region Activity Result
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the settings screen, the stored sound request is retried when writing
    // settings is now allowed; otherwise it is forgotten.
    switch (requestCode) {
      case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            requestSetAsSound(pendingPermissionRequest, pendingTrackIndex);
          }
        }
        else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onToolbarSwatchReady(int lightColor, int darkColor) {
    // -1 means no light colour was found, and the previous toolbar colour is kept.
    if (lightColor != -1) {
      toolbarColor = lightColor;
    }
  }

  private boolean canWriteSettings() {
    // Below Android M no special grant is needed to write system settings, so the method returns
    // true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Brings the cache status of all playlist items up to date with the files and the player.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Raw AsyncTask: doInBackground reconciles cache records with the files on disk and with the
     * player, and returns a Boolean telling whether anything changed. onPostExecute then repaints
     * the list on the main thread, unless the task was cancelled.
     */
    public CacheSyncTask() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean updated = (Boolean) result;
      if (!isCancelled() && updated) {
        // Repaint the list to update the download status indicators.
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // Local copies, so onStop clearing a field or a playlist broadcast replacing the playlist
      // does not affect this thread.
      final Playlist playlist = Podcast30099.this.playlist;
      final AudioCacheService cacheService = Podcast30099.this.cacheService;
      final AudioService audioService = Podcast30099.this.audioService;
      boolean updated = false;

      // Without a playlist or a cache service there is nothing to reconcile, and the result is
      // false.
      if (playlist == null || cacheService == null) {
        return new Boolean(updated);
      }

      // Two checks are used: whether storage is mounted decides whether files can be found, and
      // whether external storage is writable decides whether queued downloads are restarted.
      boolean isMounted = StorageUtils.isStorageAvailable();
      boolean isWritable = StorageUtils.isExternalStorageAvailable();

      if (audioService != null) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // isSamePlaylist is false whenever this empty item is used, so the current-item branch
        // below does not run for it.
        AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

        int numItems = playlist.size();
        for (int i = 0; i < numItems && !isCancelled(); ++i) {
          AudioItem item = playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String url = item.uri;
          boolean isCurrentItem = item.isSameItem(currentItem);

          // For an item with a cache record: a kept download whose file has vanished loses its
          // keep flag. A DOWNLOADED record is promoted to kept when its file exists and reset to
          // NONE when it does not. Playing or streaming marks on items that are no longer current
          // become STOPPED.
          if (cacheService.containsItem(url)) {
            CacheItem info = cacheService.getItem2(url);
            if (info.keep) {
              // Forget the download if its file is gone.
              if (!(isMounted && cacheFileExists(cacheService, url))) {
                cacheService.setKeepFlag(url, false);
                updated = true;
              }
            }
            else if (info.status == CacheItem.CacheState.DOWNLOADED) {
              if (isMounted && cacheFileExists(cacheService, url)) {
                cacheService.setKeepFlag(url, true);
              }
              else {
                cacheService.setStatus(url, CacheItem.CacheState.NONE);
              }
              updated = true;
            }

            CacheItem.CacheState state = info.status;
            if (isWritable && state == CacheItem.CacheState.QUEUED) {
              if (item.isRemote() && !item.source.isLive()) {
                cacheService.downloadFile(item.uri, false);
              }
            }
            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                && (!isSamePlaylist || !isCurrentItem)) {
              cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
              updated = true;
            }
          }

          // The current item of the playlist the service is playing is marked STREAMING or PLAYING
          // while it plays, and PAUSED while paused. This runs even when the item has no cache
          // record yet.
          if (isSamePlaylist && isCurrentItem) {
            if (audioService.isPlaying()) {
              if (audioService.isStreaming()) {
                cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
              }
              else {
                cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
              }
              updated = true;
            }
            else if (audioService.isPaused()) {
              cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
              updated = true;
            }
          }
        }
      }
      else {
        // Without a bound audio service, only the file checks run, and no playing, streaming or
        // stopped marks change.
        int numItems = playlist.size();
        for (int i = 0; i < numItems && !isCancelled(); ++i) {
          AudioItem item = playlist.getItem(i);
          if (item == null) {
            continue;
          }

          String url = item.uri;
          if (cacheService.containsItem(url)) {
            CacheItem info = cacheService.getItem2(url);
            if (info.keep) {
              if (isMounted && cacheFileExists(cacheService, url)) {
                continue;
              }
              cacheService.setKeepFlag(url, false);
            }
            else {
              if (info.status != CacheItem.CacheState.DOWNLOADED) {
                continue;
              }
              if (isMounted && cacheFileExists(cacheService, url)) {
                cacheService.setKeepFlag(url, true);
              }
              else {
                cacheService.setStatus(url, CacheItem.CacheState.NONE);
              }
            }
            // Reached only after the keep flag or the status has been changed; the continue
            // statements skip records that are already consistent.
            updated = true;
          }
        }
      }

      return new Boolean(updated);
    }
  }

  //endregion
}
