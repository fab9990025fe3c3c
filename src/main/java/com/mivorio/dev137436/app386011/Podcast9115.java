/*
 * Shows a podcast episode list and keeps it in step with a playback service, a download-cache
 * service and a playlist-manager service that are reached by binding, by intents and by local
 * broadcasts. onStart binds the two services and registers four receivers, and onStop saves,
 * cancels background work, unbinds and unregisters them, so everything that touches a service
 * expects to run between those two calls. The playlist itself is loaded or expanded by the
 * playlist manager, which broadcasts the outcome and hands the result over through its static
 * current playlist. The receivers then swap that object into the screen and the playback service.
 * CacheSyncTask reconciles cache entries with files on disk and with the live playback state off
 * the main thread. Toolbar buttons, context-menu entries, a permission chain for ringtone actions
 * and two numbered legacy dialogs for track info all turn user actions into service intents.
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
 * The activity registers itself as click, episode-click and context-menu listener, which is why
 * updateAdapter passes this three times when it builds the PlaylistAdapter.
 */
public class Podcast9115 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Receives playback broadcasts from the filter registered in onStart; which branch runs
     * depends only on the action string.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The gate is applied before the action is examined, so while the service plays a
            // different playlist, even its ERROR broadcasts leave this screen unchanged.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                // A state change redraws the whole list rather than one row, because the row that
                // stopped and the row that started can both change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is cleared in onStop, so position updates that arrive after that are
                // dropped; a missing SEEK_POSITION extra counts as position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        // The time label is looked up once and cached, so later broadcasts skip
                        // findViewById.
                        currentTimeView = (TextView) Podcast9115.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        // The position is in milliseconds and TimeFormatter.formatMillis turns it
                        // into the clock text shown beside the bar.
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen; TRACK_CHANGED is also in the
                // registered filter but matches no branch, so it is dropped the same way.
                return;
            } else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                // showStatus both displays the message and stores it in statusText, which
                // onSaveInstanceState writes out so the error survives recreation.
                String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    showStatus(errorMsg);
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts; unlike the playback receiver it has no same-playlist gate,
     * so it reacts whatever the audio service is playing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                // indexOfUri returns -1 when the deleted URI is not in this playlist, so only
                // deletions of this screen's episodes raise the toast.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast9115.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files named in cacheConnection and onStart trigger a resync;
                // loads of other files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast9115_cache.dat"))) {
                    // A new CacheSyncTask is built for each run because an AsyncTask instance can
                    // be executed only once.
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    // Redrawing right away shows the freshly loaded states without waiting for the
                    // background pass.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are not shown; CANCELLED is also in the filter but has
                // no branch here.
                String errorMsg = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast9115.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results; the loaded or expanded playlist does not travel in
     * the intent but is read from Podcast9115_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // audioPlaying is worked out against the old playlist before it is replaced: true
                // when the bound service has no playlist or the same one, false when no service is
                // bound.
                boolean audioPlaying = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    audioPlaying
                            = (currentServicePlaylist == null || currentServicePlaylist.isSamePlaylist(playlist));
                }
                // A reloaded playlist starts with repeat OFF and the shuffle mode from
                // currentShuffleMode, whatever the previous playlist object carried.
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = currentShuffleMode();
                // When the manager holds no playlist nothing changes here, not even the options
                // menu.
                Playlist tmp = Podcast9115_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // Syncing before updateAdapter copies the service's current index and state
                    // into the new object, so rows bind with the right track marked.
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // A loaded playlist is written back to its file; the expanded branch below
                    // skips this because refreshPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (audioPlaying) {
                        // audioPlaying can only be true when audioService was non-null above, so
                        // this dereference is covered.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating the menu makes onPrepareOptionsMenu re-decide whether the
                    // go-to-current-track item is visible.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, the list is rebuilt from the bundled
                // resource arrays, which also shows the refresh spinner.
                refreshPlaylist();
            } else if ("com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlaying = false;
                if (audioService != null) {
                    Playlist currentServicePlaylist = audioService.getPlaylist();
                    audioPlaying
                            = (currentServicePlaylist == null || currentServicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode sm = currentShuffleMode();
                Playlist tmp = Podcast9115_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by refreshPlaylist is stopped here even when the manager had
                // no playlist to hand over.
                hideRefreshProgress();
            } else if ("com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Only an expansion error needs work, to stop the
                    // spinner; load and save errors leave the screen as it is.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Background pass over every playlist item that repairs cache entries and marks the playing
     * row. It returns whether anything changed so onPostExecute can decide whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean updated = false;
            // The three fields are copied to locals once, so onStop or a service disconnect
            // setting a field to null during the pass does not change the references used here.
            final Playlist playlist = Podcast9115.this.playlist;
            final AudioCacheService cacheService = Podcast9115.this.cacheService;
            final AudioService audioService = Podcast9115.this.audioService;
            if (playlist != null && cacheService != null) {
                // Storage is checked once per pass; when it is unavailable every file check below
                // counts as missing, so kept entries lose their keep flag and downloaded ones fall
                // back to NONE.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                // This second check only decides whether QUEUED downloads are restarted.
                boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean onCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, nowPlaying is the empty item, so
                    // isSameItem matches no row and no row is marked as playing.
                    AudioItem nowPlaying
                            = (onCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int index = 0;
                    int tracksCount = playlist.size();
                    // isCancelled is tested between items, so cancel(true) from onStop ends the
                    // pass at the next item.
                    while (index < tracksCount && !isCancelled()) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameItem(nowPlaying);
                            if (cacheService.containsItem(uri)) {
                                CacheItem ci = cacheService.getItem2(uri);
                                // Repair rules: a kept entry whose file is gone loses its keep
                                // flag; a DOWNLOADED entry not yet kept becomes kept if its file
                                // exists, otherwise its status drops to NONE. Example: keep false,
                                // status DOWNLOADED, file present gives setKeepFlag(uri, true) and
                                // updated true.
                                if (ci.keep) {
                                    boolean fileExists
                                            = (storageAvailable && isCachedFileOnDisk(cacheService, uri));
                                    if (!fileExists) {
                                        cacheService.setKeepFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (ci.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists
                                            = (storageAvailable && isCachedFileOnDisk(cacheService, uri));
                                    if (fileExists) {
                                        cacheService.setKeepFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // state is read from the ci fetched at the top of this item.
                                CacheItem.CacheState state = ci.status;
                                // A QUEUED entry restarts its download only for remote items that
                                // are not live streams, and only when downloads are allowed this
                                // pass.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        cacheService.downloadFile(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the one
                                    // the service is actually playing is reset to STOPPED.
                                    if (!onCurrentPlaylist || !playing) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // This runs whether or not the cache already has an entry for the URI.
                            // Playing while streaming sets STREAMING, playing otherwise sets
                            // PLAYING, paused sets PAUSED, and any other service state leaves the
                            // entry unchanged.
                            if (onCurrentPlaylist && playing) {
                                CacheItem.CacheState stateToSet = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        stateToSet = CacheItem.CacheState.STREAMING;
                                    } else {
                                        stateToSet = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    stateToSet = CacheItem.CacheState.PAUSED;
                                }
                                if (stateToSet != null) {
                                    cacheService.setStatus(uri, stateToSet);
                                    updated = true;
                                }
                            }
                        }
                        index++;
                    }
                } else {
                    // Without the audio service only the downloaded files are checked
                    int index = 0;
                    // This pass skips QUEUED restarts and playing-state marks, because both depend
                    // on the audio service.
                    int tracksCount = playlist.size();
                    while (index < tracksCount && !isCancelled()) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem ci = cacheService.getItem2(uri);
                                if (ci.keep) {
                                    boolean fileExists
                                            = (storageAvailable && isCachedFileOnDisk(cacheService, uri));
                                    if (!fileExists) {
                                        cacheService.setKeepFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (ci.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists
                                            = (storageAvailable && isCachedFileOnDisk(cacheService, uri));
                                    if (fileExists) {
                                        cacheService.setKeepFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a pass that changed something redraws the list, and only when the view is still
            // there.
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Static flag read when the context menu is built; download entries are offered only while it
     * is true.
     */
    private static boolean downloadEnabled;

    /**
     * One checker is shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * -1 means unset; onCreate replaces it with ActivityIds.getIndex(this), and the share
     * fallbacks pass it to ActivityIds.getName.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request: the code is 1, 2 or 3 for ringtone, notification or alarm,
     * permissionRequestType holds the chosen playlist index, and both go back to -1 when the
     * request ends or is refused.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayMode sourceType = PlayMode.STREAM;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    /**
     * A binding flag is set when bindService is called and a bound flag when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is undone too.
     */
    private boolean audioBinding = false;
    private boolean cacheBinding;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info fields are filled by fillTrackInfo, saved and restored across recreation, and
     * read back when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; it is saved as the "GettingTrackInfo" parcelable so a
     * fetch in progress is restarted after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; onDestroy and cancelling the progress dialog cancel it.
     */
    Cancelable trackInfoTask;
    /**
     * Compared by hasNewHtml so that a live item whose URI equals it is not fetched again;
     * volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;
    /**
     * Track to start once the playlist and service are both ready, -1 for none; it comes from the
     * "AutoPlayTrack" intent extra and is consumed by updateAdapter or by the audio connection,
     * whichever sees both first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean configRetained;
    /**
     * refreshItem stays null until the menu is built; refreshSpinning remembers a spinner request
     * made before then, and refreshEnabled decides whether the refresh item is kept in the menu at
     * all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshEnabled;
    /**
     * One Toast is reused by setRepeatMode, so quick taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private int pendingSeek = -536870913;
    private int savedSeek = -536870913;

    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * While these flags are false the ringtone, notification and alarm context entries return
     * without doing anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * The playlist on screen; the audio connection may replace it with the service's own instance
     * so both sides share one object.
     */
    private Playlist playlist;
    private CacheLookup cacheSource;

    /**
     * True from showTrackInfo until dialog 2 is dismissed; it is saved across recreation and in
     * onCreate it selects a load age of 0 instead of a day.
     */
    boolean trackInfoShowing;

    private SeekBar seekBar;
    /**
     * Cached view lookups; titleView is reset to null in playTrack and onStop so the next
     * showStatus looks it up again.
     */
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last error text shown by showStatus, kept so onCreate can show it again after recreation.
     */
    private String statusText;

    /**
     * shareEnabled controls the share entry in the context menu, shareVisible the share item on
     * the toolbar.
     */
    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so the Runnables posted to it by the
     * track-info code run on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private int toolbarColor;

    /**
     * On connect, the two playlists are reconciled: an empty service playlist is replaced by this
     * one; the same playlist makes this screen adopt the service's instance; a different playlist
     * is left playing. The sync pass and any pending auto-play then run in each case.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes through the binder's serviceRef; when get() yields null the null
            // check below skips all playlist setup.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // playerType 2 is the value this activity sets each time it hands the service a
                // playlist or plays through it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // Take over the service's playlist when it is the same one
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means index and state changes the
                        // service makes are seen directly by this screen and the adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The sync pass runs again now that playing states can be read from the service.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // This covers auto-play requested before the service was bound. A specific track
                // wins over autoPlayFirst, and both are reset so updateAdapter does not start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The menu is refreshed even without a playlist, since the connection changes what
            // onPrepareOptionsMenu can see.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy,
            // which is why playTrack checks audioBound before binding again.
            audioBound = false;
        }
    };
    /**
     * On connect the shared cache file is made current and this screen's own cache file is merged
     * in; the LOADED broadcast for either name triggers another sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Podcast9115_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Giving the adapter the cache service lets rows show each episode's download
                // state.
                adapter.setCacheLookup(cacheService);
            }
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter's lookup is dropped on disconnect, but cacheService itself is only
            // cleared in onStop.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup((CacheLookup) null);
            }
        }
    };

    // Blinks the current time while paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Each run flips blinkOn, so consecutive runs alternate the label between VISIBLE and
            // INVISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and reposts itself on the seek bar after 1000 ms only while the
     * service reports playing, so pausing or stopping ends the loop. A position of -1 is passed to
     * the bar as is and the label shows 0:00.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int pos = audioService.getPosition();
                            if (pos != -1) {
                                seekBar.setProgress(pos);
                                if (currentTimeView == null) {
                                    currentTimeView = (TextView) Podcast9115.this.findViewById(R.id.time_current);
                                }
                                if (currentTimeView != null) {
                                    currentTimeView.setText(TimeFormatter.formatMillis(pos));
                                }
                            } else {
                                seekBar.setProgress(pos);
                                if (currentTimeView == null) {
                                    currentTimeView = (TextView) Podcast9115.this.findViewById(R.id.time_current);
                                }
                                if (currentTimeView != null) {
                                    currentTimeView.setText("0:00");
                                }
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * Builds the PendingIntent the cache service fires after a download-and-play download: a PLAY
     * intent for AudioService carrying the track index, player type 2, playlist id, manager
     * prefix, optional title and a nested PendingIntent for the manager's load intent of the saved
     * playlist file.
     */
    static PendingIntent createPlayIntent(
            Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent playIntent
                = new Intent(
                "com.mivorio.dev137436.app386011.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        playIntent.putExtra(
                "com.mivorio.dev137436.app386011.extra.TRACK_INDEX",
                index);
        playIntent.putExtra(
                "com.mivorio.dev137436.app386011.extra.PLAYER_TYPE",
                2);

        // Without a playlist no PLAYLIST_ID extra is added; the other extras are still set.
        if (playlist != null) {
            playIntent.putExtra(
                    "com.mivorio.dev137436.app386011.extra.PLAYLIST_ID",
                    playlist.id);
        }
        playIntent.putExtra(
                "com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast9115_PlaylistManager.getActionPrefix());
        // Null or empty titles leave the TITLE extra out.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra(
                    "com.mivorio.dev137436.app386011.extra.TITLE",
                    title);
        }
        Intent loadIntent
                = Podcast9115_PlaylistManager.createLoadIntent(
                context, "Podcast9115_playlist.json");
        // The nested PendingIntent takes its own request code from RequestCodes.next(), because
        // with flags 0 a PendingIntent matching an existing one by intent and request code reuses
        // it, and extras do not count in that match.
        playIntent.putExtra(
                "com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // The caller's requestCode keeps each play PendingIntent distinct for the same reason.
        PendingIntent playPendingIntent
                = PendingIntent.getService(context, requestCode, playIntent, 0);
        return playPendingIntent;
    }

    /**
     * Builds the share text "title (artist, album, date) uri" inside the listening_to string,
     * using only the parts present. Example: title "Ep", artist "Host", album "Show", no date, uri
     * "u" gives "Ep (Host, Show) u". Without a title the text is just the URI.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String desc = item.title;
            if (desc != null && desc.length() > 0) {
                // Build a descriptive string from the title, artist, album and/or date
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String suffix = desc + " (";
                    if (haveArtist) {
                        suffix += artist;
                        if (haveAlbum) {
                            suffix += ", " + album;
                        }
                        if (haveYear) {
                            // The date text is parsed by DateParser and reformatted with DateUtils
                            // as an abbreviated, locale-dependent date.
                            Date date = DateParser.parse(year);
                            suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        suffix += album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else /* haveYear */ {
                        Date date = DateParser.parse(year);
                        suffix += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    suffix += ")";
                    desc = suffix;
                }
                // desc starts from a non-empty title here, so this test holds and the URI is
                // separated from the description by one space.
                if (desc.length() > 0) {
                    desc += " ";
                }
                text = desc + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private static String getAnalyticsEvent() {
        // Lower-casing the fixed prefix gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist's playback
     * state name and its current index in this activity's private preferences; updateAdapter
     * scrolls back to "listIndex". commit writes synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 (M) writing system settings is a per-app grant checked with
        // Settings.System.canWrite; on older versions this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Maps the URI to its cache path through the service and tests the file on disk; any null
     * service or empty name counts as not on disk. Its callers here run in
     * CacheSyncTask.doInBackground, off the main thread.
     */
    private boolean isCachedFileOnDisk(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Supplies the shuffle mode for newly built or reloaded playlists and for the shuffle button;
     * with the starting value shown, the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffle
                = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * True only when a service is bound, a playlist is shown and the service plays that same
     * playlist; it gates the playback receiver and the prev and next buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Stores the text before showing it, so onSaveInstanceState can keep it even while the title
     * view is not found.
     */
    private void showStatus(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void showRefreshProgress() {
        // If the menu item does not exist yet, the request is recorded in refreshSpinning and
        // onCreateOptionsMenu replays it; otherwise the progress view is attached now and the flag
        // is cleared.
        refreshSpinning = (refreshItem == null);
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    /**
     * Clears the flag too, so a spinner hidden before the menu exists is not replayed later.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    private boolean hasNewHtml(String newHtml) {
        // A null value counts as nothing new; anything else is new unless it equals lastBadHtml.
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * An info object equal by reference to DownloadResult.empty() is treated like null. Otherwise
     * the title becomes the item title, two line separators and the stream title, for example
     * "Show", blank line, "Song", and the details list online state, listener counts and bitrate.
     * Artist, album and year are emptied, so dialog 2 hides those sections.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult info) {
        String trackInfoDetails;
        if (info != null && info != DownloadResult.empty()) {
            String delim = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0
                    ? item.title + delim + delim + info.getTitle() : item.title;
            trackInfoDetails = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + delim
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + delim
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoDetails = "";
        }
        trackInfoShoutcast = trackInfoDetails;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch bookkeeping at once, then on the handler's thread drops the progress dialog
     * 3 and shows dialog 2 with the scroll reset to the top. removeDialog makes dialog 3 be
     * recreated on its next use.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    void clearTrackInfoDialog() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoState() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Makes newPlaylist the service's playlist after copying over what the service knows. If the
     * service holds the object already shown, only the state is copied; if it holds a different
     * playlist, the method returns and the service is left alone; if it holds another copy of the
     * same playlist, the current index is carried over too.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int here = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the
                    // service's current item; otherwise the current item is searched in
                    // newPlaylist, first as an item and then by URI. Example: service index 3 but
                    // the current item sits at 5 in the new list gives here = 5.
                    if (here == -1 || !AudioItem.areSame(servicePlaylist.getItem(here), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            here = newPlaylist.indexOf(nowPlaying);
                            if (here == -1) {
                                here = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            here = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(here)) {
                        newPlaylist.setCurrentIndex(here);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // With no service playlist, newPlaylist is handed over without any state being copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE" in the
     * named preferences file, and shows name as a toast when it is non-empty; the menu entries
     * pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String name) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs
                = getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Display a toast message
        if (name != null && name.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (name != null && name.length() > 0) {
                if (toast != null) {
                    toast.setText(name);
                    toast.show();
                }
            }
        }
    }

    /**
     * Publishes a playlist built from the expander settings (id, manual origin, modes, episode
     * class) as the manager's current playlist, then asks the manager to expand it from the four
     * resource arrays and save the result to the playlist file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void refreshPlaylist() {
        Intent expandIntent
                = new Intent(
                "com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast9115_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(Podcast9115.this);
        expander.id = "Podcast9115/podcast_playlist_386011_137436_9115";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName
                = "com.mivorio.dev137436.app386011.Podcast9115_Episode";
        Podcast9115_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
                "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast9115_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast9115_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast9115_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast9115_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME",
                "Podcast9115_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * The manager saves its static current playlist, so that is set before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent saveIntent
                = new Intent(
                "com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.action.SAVE",
                null, this,
                Podcast9115_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME",
                "Podcast9115_playlist.json");
        Podcast9115_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist and cache lookup,
     * then restores the stored scroll row and handles any pending auto-play. Without a recycler
     * view nothing happens.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast9115));
        } else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheLookup(cacheService);
                }
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean onCurrentPlaylist
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this "stopped, or paused on another playlist". Example: paused
                // on this same playlist gives no playback, but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused()) && !onCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayFirst) {
                return;
            } else {
                boolean onCurrentPlaylist
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()) && !onCurrentPlaylist) {
                    playTrack(0);
                }
            }
            // Reached only after an auto-play check ran; the early return above skips it when
            // nothing was pending.
            autoPlayFirst = false;
        }
    }

    private void loadPlaylistWithAge(long age) {
        // Asks the manager to load the saved playlist file if it is no older than age
        // milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // latter triggers refreshPlaylist.
        Intent loadIntent
                = new Intent(
                "com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.action.LOAD",
                null,
                Podcast9115.this,
                Podcast9115_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME",
                "Podcast9115_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS",
                age);
        startService(loadIntent);
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Type 1 is ringtone, 2 notification and 4 alarm; any other value throws
        // IllegalArgumentException, and the callers here pass only these three.
        switch (type) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Starts SetRingtoneService for the item at index once external storage is mounted, a playlist
     * exists, the index is valid and the item is not a live stream. Each failed check shows its
     * own toast and stops.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String tmp
                                = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(
                                Podcast9115.this,
                                tmp,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telMgr
                            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as capable; only the ringtone type (1) is
                    // refused on a device without phone radio, so notification and alarm sounds
                    // are still allowed there.
                    boolean ok = (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                    if (!ok && type == 1) {
                        Toast.makeText(
                                Podcast9115.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setIntent
                            = new Intent(Podcast9115.this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String tmp
                    = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(
                    Podcast9115.this,
                    tmp,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current index on the playlist and takes the item from the adapter, so the recycler
     * view must exist; nothing plays unless an item is found and a service reference is held.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item
                = (adapter == null ? null : (AudioItem) adapter.getItem(index));
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent
                        = new Intent(
                        audioService.getPlayAction(),
                        null, Podcast9115.this, audioService.getClass());
                playIntent.putExtra(
                        "com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    String path = item.uri;
                    // getIndex(path) is the value the rewind menu entry tests for > 0 and that
                    // rewinding resets with setProgress2(uri, 0); a negative value means no
                    // SEEK_TO extra is sent.
                    int startPos = cacheService.getIndex(path);
                    if (startPos >= 0) {
                        playIntent.putExtra(
                                "com.mivorio.dev137436.app386011.extra.SEEK_TO", startPos);
                    }
                }
                startService(playIntent);
                // Clearing titleView makes the next showStatus look the view up again.
                titleView = null;
                // audioService keeps its reference after a disconnect, so this rebinds when the
                // connection was lost while a service reference remained.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(
                            playIntent,
                            audioConnection,
                            BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Stores the pending code and index, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int code, final int index) {
        permissionRequestCode = code;
        permissionRequestType = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                }
        );
    }

    /**
     * Stores the pending request and checks storage permission. When it is missing, the request
     * goes to the system, after a rationale dialog if one is advised, and
     * onRequestPermissionsResult finishes the job. When it is granted, the action runs now and the
     * pending request is cleared.
     */
    private void requestStoragePermission(final int code, final int index) {
        permissionRequestCode = code;
        permissionRequestType = index;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Podcast9115.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4; other codes do nothing.
            switch (code) {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean onCurrentPlaylist;
                // Remote items that are not local files and not cached get download and stream
                // entries; local or cached items go to the play branch below. A null item also
                // goes there.
                if (item != null
                        && item.isRemote()
                        && !item.isLocalFile()
                        && !cacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state;
                        // Downloads are offered unless the entry is already queued, downloading,
                        // downloaded or playing; "download and play" is also left out while it
                        // streams.
                        boolean downloadable = cacheService != null
                                && (state = cacheService.getItem(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            if (cacheService.getItem(item.uri) != CacheItem.CacheState.STREAMING) {
                                // Download and Play option
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            // Download option
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService != null && cacheService.getItem(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        // Cancel download option
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the entry is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = cacheService != null
                            && (streamState = cacheService.getItem(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (streamable) {
                        // Stream option
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when a service is bound, it plays this playlist
                    // and this index is the playlist's current one.
                    onCurrentPlaylist
                            = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrent(index);
                    if (onCurrentPlaylist && audioService.isPlaying()) {
                        // Pause option
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Rewind needs a position above zero: the live position for the current row,
                    // or the stored cache value for any other row.
                    if (onCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        // Stop option
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            // Rewind option when track started
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getIndex(item.uri) > 0) {
                        // Rewind option when stopped and positioned part way through
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    onCurrentPlaylist
                            = (audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrent(index);
                    // This branch reads the state stored on the playlist, not the service's live
                    // state.
                    AudioService.PlaybackState state = playlist.state;
                    if (!onCurrentPlaylist || state != AudioService.PlaybackState.Playing) {
                        // Play option if not currently playing
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (onCurrentPlaylist) {
                        // Pause is offered while Playing or Preparing, and stop in any state
                        // except Stopped.
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            // Pause option
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            // Stop option
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            // Rewind option
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getIndex(item.uri) > 0) {
                        // Rewind option when stopped and positioned part way through
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.isCached(item.uri)) {
                        // Delete option for downloaded items
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                // Share option
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent activityIntent
                = new Intent(this, Podcast9115_Episode.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("TRACK_INDEX", index);
        Podcast9115_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this,
                new ActivityStartAction(this,
                        activityIntent));
    }

    /**
     * Equals the literal 50 that requestWriteSettingsPermission passes to startActivityForResult.
     */
    private static final int REQUEST_ID_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ID_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        requestStoragePermission(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            if (group == 6) {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.source.isLive();
                        pendingTrack = item2;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (group) {
                case 1: {
                    // Ringtone actions first need write-settings access, then storage permission,
                    // in that order.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (shareEnabled) {
                        // Uses describeItem for the chosen row and falls back to the activity name
                        // when that gives empty text.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String text = describeItem(item2);
                                if (text.length() == 0) {
                                    text
                                            = getString(R.string.listening_to, ActivityIds.getName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isRemote() && !item2.source.isLive()) {
                            // Each download-and-play gets a fresh request code so its play
                            // PendingIntent is not merged with an earlier one.
                            int requestCode
                                    = RequestCodes.next();
                            PendingIntent pendingPlayIntent
                                    = createPlayIntent(Podcast9115.this, playlist, index, item2.title, requestCode);
                            if (pendingPlayIntent != null) {
                                if (cacheService != null) {
                                    // A bound cache service starts the download directly with the
                                    // play intent; otherwise the cache service is started with a
                                    // DOWNLOAD intent carrying the same URI, autoplay flag and
                                    // play intent.
                                    cacheService.startDownload(item2.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent
                                            = new Intent(
                                            "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev137436.app386011.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(Podcast9115.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                }
                case 12: {
                    // Download only
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isRemote() && !item2.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.uri, false);
                            } else {
                                Intent downloadIntent
                                        = new Intent(
                                        "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app386011.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    // Stream and play both go through playTrack, so the service decides how the
                    // item is played.
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent
                                = new Intent(audioService.getPauseAction(), null, Podcast9115.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                }
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent
                                = new Intent(audioService.getStopAction(), null, Podcast9115.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                }
                case 18: {
                    // The current row is sought to 0 in the service and its stored progress
                    // cleared; any other row only has its stored progress cleared. Both cases need
                    // a bound audio service.
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        boolean onCurrentPlaylist
                                = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index));
                        if (onCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes the file directly; otherwise the
                                // cache service is started with a DELETE intent.
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent deleteIntent
                                        = new Intent(
                                        "com.mivorio.dev137436.app386011.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev137436.app386011.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Both buttons share one listener, so listeners tell them apart by which (BUTTON_POSITIVE or
     * another); back or an outside tap reaches cancelListener instead.
     */
    protected final void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent
                            = new Intent(audioService.getPlayAction(), null, Podcast9115.this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);
                    playIntent.putExtra(
                            "com.mivorio.dev137436.app386011.extra.PLAYER_TYPE",
                            2);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent
                            = new Intent(audioService.getPauseAction(), null, Podcast9115.this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent
                            = new Intent(audioService.getStopAction(), null, Podcast9115.this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            }
            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent btnIntent
                            = new Intent(audioService.getPreviousAction(), null, Podcast9115.this, audioService.getClass());
                    startService(btnIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast9115.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent btnIntent
                            = new Intent(audioService.getNextAction(), null, Podcast9115.this, audioService.getClass());
                    startService(btnIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast9115.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode;
                String message;
                Playlist.ShuffleMode shuffle = currentShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                String message;
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF, with a toast naming the new mode.
                switch (mode) {
                    case OFF: {
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, message);
                        break;
                    }
                    case ONE_TRACK: {
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, message);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast9115_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager
                = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast9115_activity_title);
        recyclerView
                = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager
                = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ActivityIds.getIndex(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml
                    = savedInstanceState.getString("LastBad7Html");
            pendingTrack
                    = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                // A fetch that was in flight counts as restoring track info, which changes the
                // load age chosen below.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
            refreshSpinning
                    = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled
                    = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already busy a broadcast will deliver the playlist, so only the
        // refresh flags are set, and only on a fresh start since a restart restored them.
        if (Podcast9115_PlaylistManager.isLoadingOrExpanding(this)) {
            // Already loading or expanding - a broadcast will follow
            if (savedInstanceState == null) {
                refreshEnabled
                        = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9115_track_types, R.array.Podcast9115_track_files);
            }
            if (Podcast9115_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable
                    = Playlist.isExpandable(this, R.array.Podcast9115_track_types, R.array.Podcast9115_track_files);
            // Expandable playlists are loaded from their file with a 24-hour limit (86400000 ms),
            // or with 0 while track info is shown or being restored.
            if (playlistExpandable) {
                refreshEnabled = true;
                loadPlaylistWithAge(
                        ((!trackInfoShowing
                                && !restoringTrackInfo)
                                ? 86400000L :
                                0L));
            } else {
                // A playlist that cannot be expanded is built here from the four resource arrays
                // and shown at once, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast9115/podcast_playlist_386011_137436_9115";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Podcast9115_track_files, R.array.Podcast9115_track_titles, R.array.Podcast9115_track_descriptions, R.array.Podcast9115_track_types);
                loadedExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                loadedExpander.shuffleMode = currentShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.itemClassName = "com.mivorio.dev137436.app386011.Podcast9115_Episode";
                playlist = loadedExpander.build();
                updateAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display
                = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int opacity) {
        // A color of -1 keeps the previous toolbar color.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshProgress();
            }
        } else {
            // Clearing refreshItem makes showRefreshProgress only record the request until a menu
            // with the item is built.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem buttonItem = menu.findItem(R.id.goto_current_track);
        if (buttonItem != null) {
            boolean visible = false;
            if (playlist != null) {
                if (audioService != null) {
                    boolean isCurrent
                            = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrent && index != -1) {
                        visible = true;
                    }
                }
            }
            buttonItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // The scroll row is saved before refreshing so updateAdapter can restore it after
                // the expansion.
                savePosition();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String extra = "";
                // With a current track, the share text is the service's now-playing text inside
                // listening_to (skipped when it equals the no_track string) plus the item URI;
                // otherwise the playlist's current item is described; empty text falls back to the
                // activity name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0) {
                        String noTrack
                                = getString(R.string.no_track);
                        if (!description.equals(noTrack)) {
                            description
                                    = getString(R.string.listening_to, description);
                            extra = description;
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (extra.length() > 0) {
                            extra += " ";
                        }
                        extra += item.uri;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem item = playlist.getCurrentItem();
                            extra = describeItem(item);
                        }
                    }
                }
                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to, ActivityIds.getName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(sendIntent);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode
                            = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode
                            = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode
                            = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode
                        = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode
                        = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                boolean handledGoto = false;
                if (playlist != null) {
                    if (audioService != null) {
                        // Same condition as onPrepareOptionsMenu; when it fails, a toast explains
                        // that there is no current track.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        int index = playlist.getCurrentIndex();
                        if (isCurrent && index != -1) {
                            Intent activityIntent
                                    = new Intent(this, Podcast9115_Episode.class);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activityIntent.putExtra("TRACK_INDEX", index);
                            Podcast9115_PlaylistManager.setCurrentPlaylist(playlist);
                            handledGoto = true;
                            startActivity(activityIntent);
                        }
                    }
                }
                if (!handledGoto) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent
                            = new Intent(audioService.getStopAction(), null, Podcast9115.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.preferences: {
                Intent activityIntent
                        = new Intent(this, PodcastPreferences.class);
                startActivity(activityIntent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are saved on each pause.
        savePosition();
        configRetained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshEnabled);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus state
                    = Podcast9115_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylistWithAge(86400000L);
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
        sourceType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent playIntent
                    = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed;
            // playTrack and the buttons start it with explicit intents.
            bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent selKeepalive
                    = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_NOT_FOREGROUND keeps the binding from raising its scheduling priority.
            startService(selKeepalive);
            bindService(selKeepalive, cacheConnection, BIND_NOT_FOREGROUND | BIND_AUTO_CREATE);
        } else {
            // When the cache service is already bound the connection callback will not run again,
            // so the same file setup is repeated here.
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.mergeFile("Podcast9115_cache.dat");
                }
            }
        }
        String action;
        if (cacheReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            action = "com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE";
            filter.addAction(action);
            action = "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE";
            filter.addAction(action);
            action = "com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED";
            filter.addAction(action);
            action = "com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED";
            filter.addAction(action);
            action = "com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED";
            filter.addAction(action);
            action = "com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR";
            filter.addAction(action);
            action = Intent.CATEGORY_DEFAULT;
            filter.addCategory(action);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            action = "com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.mivorio.dev137436.app386011.Podcast9115.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);
            action = Intent.CATEGORY_DEFAULT;
            filter.addCategory(action);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast9115_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter's lookup is cleared before cacheService is set to null, so rows stop
            // reading a service that is being unbound.
            adapter.setCacheLookup((CacheLookup) null);
        }
        // The save is requested with the service reference before it is cleared below.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // The spinner state is cleared; onRestart starts a fresh expansion when one is needed.
        hideRefreshProgress();
    }

    @Override
    protected void onPrepareDialog(int dlgid, Dialog dlgobj) {
        super.onPrepareDialog(dlgid, dlgobj);
        if (dlgid == 2) {
            if (trackInfoShowing) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the layout is done
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dlgid == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live URI equal to lastBadHtml is not downloaded again; empty info is shown
                    // at once instead.
                    if (hasNewHtml(item.uri)) {
                        pendingTrack = item;
                        Downloader task = new Downloader(new Podcast9115$15(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // don't bother trying again
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = item;
                    Podcast9115$16 listener = new Podcast9115$16(this, item);
                    // Asset items are read from the app's assets under the playlist folder.
                    // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                    // folder gives "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String trackFile = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + assetPath : assetPath;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        } catch (IOException x) {
                            x.printStackTrace();
                            // When the asset cannot be opened, the fetch bookkeeping is cleared
                            // and the listener object is posted to the main handler.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Podcast9115$17(this, item));
                            }
                        }
                    } else /* track is a remote file */ {
                        // Items that are neither live nor assets are treated as remote files and
                        // read by RemoteInfoTask from their URI.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Podcast9115$18(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView
                        = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dlg, int which) {
                                        // OK and cancel both clear trackInfoShowing, so the dialog
                                        // is not reopened after recreation.
                                        trackInfoShowing = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dlg.setMessage(message);
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog so it is rebuilt next time; when no task is running, the cancel
                        // has no further effect.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, 1);
                }
                break;
            }
            case 2: { // notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, 2);
                }
                break;
            }
            case 3: { // alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }
}
