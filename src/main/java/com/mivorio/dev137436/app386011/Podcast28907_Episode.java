/*
 * Shows one podcast episode from a playlist and controls its playback and offline caching. In
 * onStart it binds an audio service and a cache service and registers three local broadcast
 * receivers; onStop saves cache state and releases all of them. showEpisode fills the header,
 * date, description, seek bar and status for the index in trackIndex. It runs again when the
 * service reports a track change, when a new intent arrives, or when the user jumps to the current
 * track. Play and pause go to the audio service as intents carrying the seek-bar position.
 * Download, cancel and delete call the cache service directly when it is bound and fall back to
 * intents otherwise.
 */
package com.mivorio.dev137436.app386011;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev137436.app386011.AudioService.PlaybackState;
import com.mivorio.dev137436.app386011.CacheItem.CacheState;

import java.util.Date;

/**
 * The screen keeps two pieces of shared state. playlist is the list being shown. trackIndex is the
 * shown episode's position in it, or -1 when nothing is shown. Almost every helper reads both, so
 * trackIndex must stay a valid index of playlist whenever the two are used together. Both service
 * references are null outside the bound period, and every use checks them first.
 */
public class Podcast28907_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate looks it up through ActivityIds; showEpisode later reads the name
     * for it.
     */
    int analyticsId = -1;
    private AudioService audioService;
    /**
     * On connect, this works out whose playlist wins. A screen that already has one may push it
     * into the service or adopt the service's copy. A screen without one may take over whatever
     * the service is playing, if that came from this activity class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service over through serviceRef. If get() yields null, the
            // method returns early, and serviceBound stays false so later calls treat the service
            // as absent.
            Podcast28907_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (Podcast28907_Episode.this.audioService == null) {
                return;
            }
            Podcast28907_Episode.this.serviceBound = true;
            Podcast28907_Episode.this.refreshPlaybackUi();
            if (Podcast28907_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast28907_Episode.this.audioService.getPlaylist();
                // Cases: the service has no items, so ours is installed; it holds the same
                // playlist, so we adopt its instance; it holds another idle playlist, so ours
                // replaces it. If the other playlist is Preparing, Playing or Paused, it is left
                // alone and our copy is kept.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast28907_Episode.this.audioService.setPlaylist(Podcast28907_Episode.this.playlist);
                    Podcast28907_Episode.this.audioService.playerType = 2;
                } else if (Podcast28907_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking the service's object makes getCurrentIndex on our side report the
                    // track the service is actually on, which later comparisons with trackIndex
                    // rely on.
                    Podcast28907_Episode.this.playlist = servicePlaylist;
                } else if (!(servicePlaylist.state == PlaybackState.Preparing || servicePlaylist.state == PlaybackState.Playing || servicePlaylist.state == PlaybackState.Paused)) {
                    Podcast28907_Episode.this.audioService.setPlaylist(Podcast28907_Episode.this.playlist);
                    Podcast28907_Episode.this.audioService.playerType = 2;
                }
                // The goto-track item depends on the service's playlist, which only just became
                // known, so the options menu is rebuilt.
                Podcast28907_Episode.this.supportInvalidateOptionsMenu();
                // The screen was already showing the track the service holds paused, so the
                // elapsed-time blink resumes as if a Paused broadcast had arrived.
                if (Podcast28907_Episode.this.audioService != null && Podcast28907_Episode.this.playlist.getCurrentIndex() == Podcast28907_Episode.this.trackIndex && Podcast28907_Episode.this.audioService.state == PlaybackState.Paused) {
                    AudioItem currentItem = Podcast28907_Episode.this.playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(Podcast28907_Episode.this.audioService.getCurrentItem())) {
                        Podcast28907_Episode.this.startBlinking();
                    }
                }
                return;
            }
            // With no playlist of its own, the screen adopts the service's playlist only when it
            // is non-empty and of player type 2. It also needs an owner match: the exact class
            // name, or a class name that contains ownerName. It then shows the service's current
            // index.
            Playlist servicePlaylist = Podcast28907_Episode.this.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast28907_Episode.this.audioService.getPlayerType() == 2) {
                String className = Podcast28907_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.ownerName)) {
                    Podcast28907_Episode.this.playlist = servicePlaylist;
                    Podcast28907_Episode.this.showEpisode(Podcast28907_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Clearing both lets onStart bind again, and makes every service-guarded branch skip
            // until the next connection.
            Podcast28907_Episode.this.serviceBound = false;
            Podcast28907_Episode.this.audioService = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheConnected is set even when get() yields null, so onStart will not bind a second
            // time; the null check below guards every call.
            Podcast28907_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast28907_Episode.this.cacheConnected = true;
            if (Podcast28907_Episode.this.cacheService != null) {
                // Selects the shared cache file and merges this podcast's own file into it. The
                // LOADED receiver listens for exactly these two names.
                Podcast28907_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
                Podcast28907_Episode.this.cacheService.mergeFile("Podcast28907_cache.dat");
                boolean skipRestoreProgress = false;
                if (Podcast28907_Episode.this.playlist != null) {
                    AudioItem item = Podcast28907_Episode.this.playlist.getItem(Podcast28907_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast28907_Episode.this.updateCacheStatus(item.uri);
                        // When the audio service is on this exact track, its live position wins.
                        // refreshPlaybackUi shows that position, so the saved cache position is
                        // not copied onto the seek bar.
                        if (Podcast28907_Episode.this.audioService != null && Podcast28907_Episode.this.playlist.isSamePlaylist(Podcast28907_Episode.this.audioService.getPlaylist()) && Podcast28907_Episode.this.audioService.trackIndex == Podcast28907_Episode.this.trackIndex) {
                            skipRestoreProgress = true;
                        }
                        if (!skipRestoreProgress) {
                            Podcast28907_Episode.this.restoreProgress(item.uri);
                        }
                    }
                    // Download, cancel and delete visibility can only be judged now that the cache
                    // service is known.
                    Podcast28907_Episode.this.updateCacheMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
            Podcast28907_Episode.this.cacheConnected = false;
            Podcast28907_Episode.this.cacheService = null;
        }
    };
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set before the asynchronous bind completes, so a second onStart during binding does not bind
     * again. Reset in onStop.
     */
    private boolean cacheBindStarted;
    private boolean cacheConnected;
    private MenuItem cancelDownloadItem;
    private boolean shareEnabled = false;
    /**
     * Built in the constructor. It toggles the elapsed-time text while playback is paused;
     * stopBlinking also makes the text visible again.
     */
    private RepeatingTask blinkTimer;

    private LocalBroadcastManager broadcastManager;
    private View buttonsView;
    /**
     * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and the
     * context menu leaves out the download and download-and-play entries.
     */
    private static boolean downloadEnabled;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private ProgressBar downloadProgress;
    private FileDownloaderReceiver downloadReceiver;
    private MenuItem gotoTrackItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so its runnables run on the main thread. The DELETED receiver
     * uses it to restore the status after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Starts as STREAM and is replaced on every onStart by the user's preference. Play clicks and
     * the context Play entry use it.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Playlist playlist;
    private boolean serviceBindStarted;
    private boolean serviceBound;
    private TextView statusText;
    /**
     * The blink phase. Each tick shows or hides timeCurrentText according to this flag, then flips
     * it.
     */
    private boolean statusVisible;

    private int toolbarColor;

    /**
     * Default tint for the controls until applyToolbarColor picks a theme or swatch color.
     */
    private int toolbarTextColor = 0xdfffffff;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    /**
     * Saved under "Track" in onSaveInstanceState and restored in onCreate. showEpisode only
     * updates it after the playlist yields an item at the new index.
     */
    private int trackIndex = -1;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private SeekBar seekBar;

    /**
     * Looks the seek bar up lazily. onStop clears the field, so the view is found again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Starts playback of the shown episode using the preferred play mode. updatePlayButtons also
     * attaches it to the whole buttons area.
     */
    private class PlayClickListener implements OnClickListener {
        private PlayClickListener() {
        }

        public final void onClick(View v) {
            Podcast28907_Episode.this.playEpisode(Podcast28907_Episode.this.playMode);
            Podcast28907_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Asks the service to pause, but only when it is on the shown track (see pausePlayback).
     */
    private class PauseClickListener implements OnClickListener {
        private PauseClickListener() {
        }

        public final void onClick(View v) {
            Podcast28907_Episode.this.pausePlayback();
        }
    }

    /**
     * Mirrors the audio service's state onto the screen. Only state changes for the shown episode
     * move the buttons and status; a state change for any other item resets the controls to not
     * playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CacheState status;
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
                String source;
                // All five conditions must hold. The broadcast comes from player type 2, a
                // playlist is loaded, the playlist's current index is the shown one, and the
                // broadcast item is that same item. Anything else falls to the reset below.
                if (playerType == 2 && Podcast28907_Episode.this.playlist != null && currentItem != null && Podcast28907_Episode.this.playlist.getCurrentIndex() == Podcast28907_Episode.this.trackIndex && currentItem.isSameItem(Podcast28907_Episode.this.playlist.getCurrentItem())) {
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // constant name.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    Podcast28907_Episode.this.updatePlayButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        Podcast28907_Episode.this.refreshPlaybackUi();
                        Podcast28907_Episode.this.stopBlinking();
                        // The cache service's state for the source is preferred, so a downloaded
                        // or streaming episode shows that label. NONE, or no cache service, falls
                        // back to PLAYING so some status is always shown.
                        source = Podcast28907_Episode.this.getCurrentSource();
                        status = CacheState.PLAYING;
                        if (Podcast28907_Episode.this.cacheService != null) {
                            status = Podcast28907_Episode.this.cacheService.getItem(source);
                        }
                        if (status == CacheState.NONE) {
                            status = CacheState.PLAYING;
                        }
                        Podcast28907_Episode.this.setStatusState(status);
                    } else if (state == PlaybackState.Paused) {
                        // A paused track blinks its elapsed time until a Playing, Stopped or
                        // Preparing state arrives.
                        Podcast28907_Episode.this.startBlinking();
                        Podcast28907_Episode.this.setStatusState(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        // Stopping clears the seek bar and elapsed time. The status follows the
                        // cache state, or STOPPED when the cache knows nothing; setStatusState
                        // shows STOPPED as a blank line.
                        Podcast28907_Episode.this.resetProgress();
                        Podcast28907_Episode.this.stopBlinking();
                        source = Podcast28907_Episode.this.getCurrentSource();
                        status = CacheState.STOPPED;
                        if (Podcast28907_Episode.this.cacheService != null) {
                            status = Podcast28907_Episode.this.cacheService.getItem(source);
                        }
                        if (status == CacheState.NONE) {
                            status = CacheState.STOPPED;
                        }
                        Podcast28907_Episode.this.setStatusState(status);
                    } else if (state == PlaybackState.Preparing) {
                        Podcast28907_Episode.this.stopBlinking();
                        if (Podcast28907_Episode.this.playlist != null) {
                            AudioItem item = Podcast28907_Episode.this.playlist.getItem(Podcast28907_Episode.this.trackIndex);
                            // Buffering is shown only for a remote item that is not cached. A
                            // cached or local file prepares without a network wait, so its status
                            // line is left unchanged.
                            if (item != null && item.isRemote() && (Podcast28907_Episode.this.cacheService == null || !Podcast28907_Episode.this.cacheService.isCached(item.uri))) {
                                Podcast28907_Episode.this.setStatusMessage(Podcast28907_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    if (state == PlaybackState.Playing) {
                        // The goto-current-track item is only updated when playback is running.
                        Podcast28907_Episode.this.updateGotoTrackItem();
                        return;
                    }
                    return;
                }
                // Reached for any state change that is not about the shown episode, such as
                // another playlist or track starting. The screen shows zero progress, a Play
                // button and no blink.
                Podcast28907_Episode.this.resetProgress();
                Podcast28907_Episode.this.updatePlayButtons(false);
                Podcast28907_Episode.this.stopBlinking();
            } else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates name their file, so only the shown episode's source moves the
                // seek bar. Updates for other files are dropped.
                String source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if (Podcast28907_Episode.this.isCurrentFile(source)) {
                    int currentTime = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    if (Podcast28907_Episode.this.getSeekBar() != null) {
                        Podcast28907_Episode.this.seekBar.setProgress(currentTime);
                        Podcast28907_Episode.this.setCurrentTime(TimeFormatter.formatMillis(currentTime));
                    }
                    if (Podcast28907_Episode.this.cacheService != null) {
                        // The position is stored in the cache on every update, so a later visit to
                        // this episode can restore it via restoreProgress.
                        Podcast28907_Episode.this.cacheService.setProgress2(source, currentTime);
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of this playlist, the screen follows it.
                // A missing extra arrives as -1 and is passed on, and showEpisode changes nothing
                // when getItem gives null for it.
                int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast28907_Episode.this.trackIndex && Podcast28907_Episode.this.isPlaylistPlaying()) {
                    Podcast28907_Episode.this.showEpisode(trackIndex);
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action) && Podcast28907_Episode.this.audioService != null) {
                Podcast28907_Episode.this.setStatusState(CacheState.ERROR);
            }
        }
    }

    /**
     * Follows the cache service's download and status events. Apart from LOADED, each event is
     * acted on only when its source equals the shown episode's source.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            String source;
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                // LOADED fires per cache file, and only the two files merged at connection time
                // can change this screen's menu.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28907_cache.dat"))) {
                    Podcast28907_Episode.this.updateCacheMenuItems();
                    return;
                }
                return;
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                // A download starting for the shown episode changes which of download, cancel and
                // delete are visible.
                if (source != null && source.length() > 0 && source.equals(Podcast28907_Episode.this.getCurrentSource())) {
                    Podcast28907_Episode.this.updateCacheMenuItems();
                    return;
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (source != null && source.length() > 0 && source.equals(Podcast28907_Episode.this.getCurrentSource())) {
                    // A finished download, or one already cached, hides the byte progress bar and
                    // switches the menu to offer Delete.
                    Podcast28907_Episode.this.hideDownloadProgress();
                    Podcast28907_Episode.this.updateCacheMenuItems();
                    Podcast28907_Episode.this.setStatusState(CacheState.DOWNLOADED);
                    // After a download, the status becomes DOWNLOADED. When the audio service is on
                    // this track, its position is stored with the status in one call. Otherwise
                    // only the status changes and the saved progress is kept.
                    if (source != null && Podcast28907_Episode.this.cacheService != null && Podcast28907_Episode.this.playlist != null) {
                        // Stays -1 unless the service is on this exact track. In that case the
                        // live position is written together with the DOWNLOADED status, so a later
                        // resume starts where playback is now.
                        int currentPlaylistPosition = -1;
                        if (Podcast28907_Episode.this.isCurrentTrackPlaying()) {
                            currentPlaylistPosition = Podcast28907_Episode.this.audioService.getPosition();
                        }
                        if (currentPlaylistPosition != -1) {
                            Podcast28907_Episode.this.cacheService.setProgressWithStatus(source, currentPlaylistPosition, CacheState.DOWNLOADED);
                            return;
                        } else {
                            Podcast28907_Episode.this.cacheService.setStatus(source, CacheState.DOWNLOADED);
                            return;
                        }
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                // Deletion shows a temporary message and a toast. After 4500 ms the runnable below
                // replaces the message with the real state.
                if (source != null && source.length() > 0 && source.equals(Podcast28907_Episode.this.getCurrentSource())) {
                    Podcast28907_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    if (Podcast28907_Episode.this.handler != null) {
                        Podcast28907_Episode.this.handler.postDelayed(new Runnable() {
                            public final void run() {
                                // Priority after deletion: Playing, then Paused, then whatever the
                                // cache reports. If the screen was stopped in the meantime, both
                                // services are null and only the menu refresh runs.
                                if (Podcast28907_Episode.this.audioService != null) {
                                    if (Podcast28907_Episode.this.audioService.isPlaying()) {
                                        Podcast28907_Episode.this.setStatusState(CacheState.PLAYING);
                                    } else if (Podcast28907_Episode.this.audioService.isPaused()) {
                                        Podcast28907_Episode.this.setStatusState(CacheState.PAUSED);
                                    } else if (Podcast28907_Episode.this.cacheService != null) {
                                        Podcast28907_Episode.this.setStatusState(Podcast28907_Episode.this.cacheService.getItem(Podcast28907_Episode.this.getCurrentSource()));
                                    }
                                } else if (Podcast28907_Episode.this.cacheService != null) {
                                    Podcast28907_Episode.this.setStatusState(Podcast28907_Episode.this.cacheService.getItem(Podcast28907_Episode.this.getCurrentSource()));
                                }
                                Podcast28907_Episode.this.updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast28907_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (source != null && source.length() > 0 && source.equals(Podcast28907_Episode.this.getCurrentSource())) {
                    Podcast28907_Episode.this.setStatusState(CacheState.CANCELLED);
                    Podcast28907_Episode.this.updateCacheMenuItems();
                    return;
                }
                return;
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (source != null && source.length() > 0 && source.equals(Podcast28907_Episode.this.getCurrentSource())) {
                    // A missing or empty message shows the generic ERROR label. Otherwise the text
                    // is wrapped in the error_message format.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast28907_Episode.this.setStatusState(CacheState.ERROR);
                    } else {
                        Podcast28907_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    }
                    Podcast28907_Episode.this.updateCacheMenuItems();
                    return;
                }
                return;
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name their file under FILE, not FROM_URI as the other cache
                // events do.
                source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if (source != null && source.length() > 0 && source.equals(Podcast28907_Episode.this.getCurrentSource())) {
                    String statusValue = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                    if (statusValue != null) {
                        // valueOf throws if the STATUS extra is not a CacheState constant name; a
                        // null extra is skipped just above.
                        CacheState status = CacheState.valueOf(statusValue);
                        Podcast28907_Episode.this.setStatusState(status);
                        Podcast28907_Episode.this.updateCacheMenuItems();
                        return;
                    }
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Shows byte progress for the shown episode's download, and clears the progress bar when that
     * download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (source != null && source.length() > 0 && source.equals(Podcast28907_Episode.this.getCurrentSource())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
                    // A known total gives an "x of y" message and a determinate bar. An unknown or
                    // zero total only reports the bytes received so far.
                    if (totalBytes > 0) {
                        Podcast28907_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts pass through the same conversion, so the bar's max and
                        // progress stay in the same units whatever scaling it applies.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int progressTotal = TimeFormatter.toProgressValue(totalBytes);
                        if (Podcast28907_Episode.this.downloadProgress == null) {
                            Podcast28907_Episode.this.downloadProgress = (ProgressBar) Podcast28907_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast28907_Episode.this.downloadProgress != null) {
                            Podcast28907_Episode.this.downloadProgress.setMax(progressTotal);
                            Podcast28907_Episode.this.downloadProgress.setProgress(progress);
                            // The bar is visible while progress is below the total and gone once
                            // they meet. For example, 5 of 10 units shows it, and 10 of 10 hides
                            // it.
                            Podcast28907_Episode.this.downloadProgress.setVisibility(progress < progressTotal ? 0 : 8);
                        }
                    } else {
                        Podcast28907_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast28907_Episode.this.updateCacheMenuItems();
                    return;
                }
                return;
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (source != null && source.length() > 0 && source.equals(Podcast28907_Episode.this.getCurrentSource())) {
                    Podcast28907_Episode.this.setStatusState(CacheState.CANCELLED);
                    Podcast28907_Episode.this.hideDownloadProgress();
                    Podcast28907_Episode.this.updateCacheMenuItems();
                    return;
                }
                return;
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String source = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (source != null && source.length() > 0 && source.equals(Podcast28907_Episode.this.getCurrentSource())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast28907_Episode.this.setStatusState(CacheState.ERROR);
                    } else {
                        Podcast28907_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[]{errorMessage}));
                    }
                    Podcast28907_Episode.this.hideDownloadProgress();
                    Podcast28907_Episode.this.updateCacheMenuItems();
                    return;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * One checker is shared by every instance, since it is static. isParentReachable asks it about
     * the "material" key.
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * The blink timer is built when the activity is constructed, before any view exists. Its
     * action therefore checks for a null text view on each tick.
     */
    public Podcast28907_Episode() {
        // Toggles the elapsed-time text on each tick so it blinks while paused.
        Runnable blinkAction = new Runnable() {
            public final void run() {
                if (Podcast28907_Episode.this.timeCurrentText != null) {
                    // INVISIBLE (4) keeps the text's space in the layout while hidden, so the row
                    // does not shift on each tick.
                    Podcast28907_Episode.this.timeCurrentText.setVisibility(Podcast28907_Episode.this.statusVisible ? 0 : 4);
                    Podcast28907_Episode.this.statusVisible = !Podcast28907_Episode.this.statusVisible;
                }
            }
        };
        this.blinkTimer = new RepeatingTask(blinkAction);
    }

    /**
     * The parent activity class names come from a resource array, not from code.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28907_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, and onStart then shows the episode once the playlist is
        // loaded.
        outState.putInt("Track", this.trackIndex);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28907_activity_title);
        // The controls layout is supplied through a ViewStub. setInflatedId(-1) leaves the
        // inflated root with its own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering the play, pause and buttons views makes a long press on the controls
            // open onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        if (this.analyticsId == -1) {
            // Looked up only while still -1, so a repeated onCreate on the same instance keeps the
            // first id.
            this.analyticsId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast28907");
        }
        if (savedInstanceState != null) {
            // Restores the shown index after recreation. Without a playlist here, onStart shows
            // the episode once it loads one.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                showEpisode(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The episode index arrives as the TRACK_INDEX intent extra, with -1 when absent.
                // showEpisode ignores an index the playlist has no item for.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast28907_PlaylistManager.getCurrentPlaylist();
                showEpisode(trackIndex);
            }
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Stream 3 is the music stream, so the hardware volume keys adjust media volume while this
        // screen is in front.
        setVolumeControlStream(3);
        // -1 asks applyToolbarColor to take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    protected void onStart() {
        super.onStart();
        // The playlist is shared through Podcast28907_PlaylistManager; the screen takes the
        // current one only if it holds none yet.
        if (this.playlist == null) {
            this.playlist = Podcast28907_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // A known trackIndex (restored or already shown) wins over the launching intent's
            // TRACK_INDEX.
            if (this.trackIndex != -1) {
                showEpisode(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showEpisode(trackIndex);
                    }
                }
            }
        }
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Two flags guard the bind. serviceBindStarted covers the gap before onServiceConnected,
        // so a second onStart in that window does not bind again.
        if (!(this.serviceBound || this.serviceBindStarted)) {
            this.serviceBindStarted = true;
            // The bind intent carries the START action and player type 2, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!(this.cacheConnected || this.cacheBindStarted)) {
            this.cacheBindStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, for example while a download finishes.
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheConnected && this.cacheService != null) {
            // Already connected from an earlier start: the two cache files are selected again, as
            // the connection callback does.
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.mergeFile("Podcast28907_cache.dat");
        }
        if (this.audioReceiver == null) {
            // Each receiver is registered once per start. onStop unregisters it and nulls the
            // field, which lets the next onStart register a fresh one.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloadReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        // Brings the seek bar and buttons in line with a service that may already be bound;
        // otherwise it does nothing until the connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Fills the seek bar, times and buttons. It uses the live position when the service is
     * prepared on this track, and otherwise the position saved in the cache. It also reinstalls
     * the seek listener. Nothing happens unless both the seek bar and the audio service exist.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            String totalText;
            int duration;
            // True only when the service holds this playlist and is on the shown track; the
            // service's playback state is not part of the test.
            boolean playlistPlaying = (this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.trackIndex != this.trackIndex) ? false : true;
            if (this.audioService.isPrepared() && playlistPlaying) {
                this.seekBar.setMax(this.audioService.getDuration());
                int playbackPosition = this.audioService.getPosition();
                if (playbackPosition > 0) {
                    // A non-positive position, for example before playback starts, shows as 0 with
                    // "0:00". The same rule applies to the duration below.
                    this.seekBar.setProgress(playbackPosition);
                    totalText = TimeFormatter.formatMillis(playbackPosition);
                } else {
                    this.seekBar.setProgress(0);
                    totalText = "0:00";
                }
                setCurrentTime(totalText);
                duration = this.audioService.getDuration();
                if (duration > 0) {
                    totalText = TimeFormatter.formatMillis(duration);
                } else {
                    totalText = "0:00";
                }
                setTotalTime(totalText);
                if (this.audioService.isPlaying()) {
                    // While playing, progressUpdater takes over the per-second refresh and
                    // reschedules itself.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (this.playlist != null) {
                    currentItem = this.playlist.getItem(this.trackIndex);
                }
                // Off-track, the saved position from the cache service is shown, and the total
                // time stays as showEpisode set it. Without a cache service or item, the bar
                // simply returns to 0.
                if (this.cacheService == null || currentItem == null) {
                    this.seekBar.setProgress(0);
                } else {
                    duration = this.cacheService.getIndex(currentItem.uri);
                    if (duration > 0) {
                        this.seekBar.setProgress(duration);
                        totalText = TimeFormatter.formatMillis(duration);
                    } else {
                        this.seekBar.setProgress(0);
                        totalText = "0:00";
                    }
                    setCurrentTime(totalText);
                }
            }
            // A new listener replaces the old one on each refresh, so drags always act on the
            // current trackIndex.
            this.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count, not programmatic updates. The service seeks only when
                    // it is on this track. The position is always saved to the cache, so the next
                    // Play starts there through getSeekPosition.
                    if (fromUser && Podcast28907_Episode.this.audioService != null) {
                        boolean playlistPlaying = Podcast28907_Episode.this.playlist != null && Podcast28907_Episode.this.playlist.isSamePlaylist(Podcast28907_Episode.this.audioService.getPlaylist()) && Podcast28907_Episode.this.audioService.trackIndex == Podcast28907_Episode.this.trackIndex;
                        if (playlistPlaying) {
                            Podcast28907_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast28907_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (Podcast28907_Episode.this.cacheService != null) {
                            Podcast28907_Episode.this.cacheService.setProgress2(Podcast28907_Episode.this.getCurrentSource(), progress);
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean isPlaying = false;
            // Pause is shown only when the service is playing this very track; playing another
            // track shows Play.
            if (this.audioService.isPlaying() && playlistPlaying) {
                isPlaying = true;
            }
            updatePlayButtons(isPlaying);
        }
    }

    protected void onStop() {
        super.onStop();
        // Saving is requested before the cache reference is cleared below.
        AudioCacheService.requestSave(this, this.cacheService);
        // Unbinds even if only the bind was started, so a pending connection is cancelled. Both
        // flags then reset so onStart binds again.
        if (this.serviceBound || this.serviceBindStarted) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindStarted = false;
            this.audioService = null;
        }
        if (this.cacheConnected || this.cacheBindStarted) {
            unbindService(this.cacheConnection);
            this.cacheConnected = false;
            this.cacheBindStarted = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cached views are dropped and looked up again on the next start.
        this.statusText = null;
        this.seekBar = null;
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        // The blink timer is stopped so no tick runs after the activity is gone.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Looks the view up lazily and keeps it. The blink runnable and stopBlinking also read this
     * field.
     */
    private void setCurrentTime(String time) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalText != null) {
            this.timeTotalText.setText(time);
        }
    }

    /**
     * -1 means the swatch produced no color. The control strip and header then keep their colors,
     * and only the text tint is applied.
     */
    protected void onToolbarSwatchReady(int rgbColor, int complementaryColor) {
        LinearLayout layout;
        if (rgbColor != -1) {
            this.toolbarColor = rgbColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(complementaryColor);
    }

    private void applyToolbarColor(int complementaryColor) {
        if (complementaryColor == -1) {
            // A theme id of 0 means the attribute did not resolve, and the previous
            // toolbarTextColor stays in use.
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, toolbarThemeId));
            }
        } else {
            this.toolbarTextColor = complementaryColor;
        }
        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            // SRC_IN replaces the icon's colors with the tint while keeping its shape.
            buttonImage.setColorFilter(this.toolbarTextColor, Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(this.toolbarTextColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
    }

    /**
     * Exactly one of Play and Pause is visible. The surrounding buttons area takes the matching
     * click, so tapping it while playing pauses, and tapping it otherwise plays.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Starts at 0, visible; it becomes 8, gone, when not playing, so pause hides exactly when
        // play shows.
        int i = 0;
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? 8 : 0);
        }
        if (this.pauseButton != null) {
            ImageButton imageButton = this.pauseButton;
            if (!isPlaying) {
                i = 8;
            }
            imageButton.setVisibility(i);
        }
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see the new
            // extras.
            setIntent(intent);
            Playlist playlist = Podcast28907_PlaylistManager.getCurrentPlaylist();
            // The old playlist is kept when the manager has none. A missing TRACK_INDEX leaves the
            // shown episode unchanged.
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The items are kept so updateGotoTrackItem and updateCacheMenuItems can toggle them
        // without rebuilding the menu.
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Value 2 shows the share item as a toolbar action. Without shareEnabled, the item
                // is removed entirely.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Passes the inflater and menu on to the base activity's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // unbound it does nothing.
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentSource());
                    break;
                }
                break;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(getCurrentSource());
                    break;
                }
                // Without a bound cache service, the same request goes to AudioCacheService as an
                // intent carrying the source.
                intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentSource());
                startService(intent);
                break;
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(getCurrentSource(), false);
                    break;
                }
                // The intent fallback carries AUTOPLAY false, matching the false passed to
                // downloadFile when bound.
                intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentSource());
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                startService(intent);
                break;
            case R.id.goto_current_track:
                int messageId;
                if (this.playlist != null) {
                    // A current index of -1 means the playlist has no current track, and a toast
                    // reports it. A valid index shows that episode instead.
                    int index = this.playlist.getCurrentIndex();
                    if (index == -1) {
                        messageId = R.string.no_current_track;
                    } else {
                        showEpisode(index);
                        break;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                break;
            case R.id.rewind:
                // Rewinding needs the service to hold this playlist. The saved position of the
                // playlist's current item is reset, and the seek bar only moves when that item is
                // the shown track.
                if (isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                }
                break;
            case R.id.share:
                String episodeText = "";
                String shareText = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        // Builds "title (artist, album, date) uri", with only the present parts
                        // inside the brackets. For example, a title with artist A and a date
                        // becomes "title (A, date) uri", where the date is formatted by DateUtils.
                        String text = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            text = text + " (";
                            if (hasArtist) {
                                text = text + artist;
                                if (hasAlbum) {
                                    text = text + ", " + album;
                                }
                                if (hasDate) {
                                    Date publishDate = DateParser.parse(pubDate);
                                    if (publishDate != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, publishDate.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                text = text + album;
                                if (hasDate) {
                                    Date publishDate = DateParser.parse(pubDate);
                                    if (publishDate != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, publishDate.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date publishDate = DateParser.parse(pubDate);
                                if (publishDate != null) {
                                    text = text + DateUtils.formatDateTime(this, publishDate.getTime(), 524304);
                                }
                            }
                            text = text + ")";
                        }
                        episodeText = (text + " ") + currentItem.uri;
                    }
                    shareText = episodeText;
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The composed text is wrapped in the listening_to string before the share chooser
                // gets it.
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[]{shareText}));
                startActivity(intent);
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.stop:
                // Stop needs the service to hold this playlist, whatever its track.
                if (isPlaylistPlaying()) {
                    startService(new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                    break;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            // The goto item needs both a playlist and a bound service to make sense, so without
            // either it is hidden.
            if (this.playlist == null || this.audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int playlistTrackIndex = this.playlist.getCurrentIndex();
                // Visible only when the service plays this playlist, has a current track, and that
                // track is not the one shown.
                this.gotoTrackItem.setVisible(playlistPlaying && playlistTrackIndex != -1 && playlistTrackIndex != this.trackIndex);
            }
        }
        if (!downloadEnabled || this.cacheService == null || this.playlist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String source = getCurrentSource();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // An item is downloadable when it is remote and not yet cached. Local files and cached
            // items never offer Download or Cancel.
            boolean downloadable = item != null && item.isRemote() && !this.cacheService.isCached(source);
            if (this.downloadItem != null) {
                // Download also needs canDownload; for example, a QUEUED episode hides it and
                // shows Cancel instead through isQueued.
                this.downloadItem.setVisible(downloadable && canDownload(source));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(downloadable && isQueued(source));
            }
            if (this.deleteItem != null) {
                // Delete appears only for a remote item that is already in the cache.
                this.deleteItem.setVisible(item != null && item.isRemote() && this.cacheService.isCached(getCurrentSource()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Without a cache service or playlist, the context menu keeps only its header.
            if (!(this.cacheService == null || this.playlist == null)) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                boolean downloadable;
                // downloadable is false for a missing, local or cached item, and true for an
                // uncached remote item.
                if (item == null || !item.isRemote() || this.cacheService.isCached(getCurrentSource())) {
                    downloadable = false;
                } else {
                    downloadable = true;
                }
                if (downloadable) {
                    // Download-and-play (11) and plain download (12) are offered together, only
                    // when downloads are enabled and canDownload allows it.
                    if (downloadEnabled && canDownload(getCurrentSource())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueued(getCurrentSource())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String source = getCurrentSource();
                    // Stream (14) is offered only when the cache is not already streaming,
                    // downloading, holding, playing or pausing this source.
                    boolean canStream = false;
                    if (this.cacheService != null) {
                        CacheState state = this.cacheService.getItem(source);
                        canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
                    }
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService == null) {
                    // With no audio service, isCurrentTrackPlaying is false, so the condition
                    // holds and only Play is added.
                    if (!isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind (18) is offered once the seek bar has moved past zero, whether from
                // playback or a saved position.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (this.cacheService.isCached(getCurrentSource())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Skips an id already in the menu, so repeated calls add each entry once. Entries go into
     * group 0 with order 0, so they keep insertion order.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResID) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResID);
        }
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                    if (currentItem != null) {
                        // The pending intent reopens playback of this track when the download
                        // completes. Its request code comes from RequestCodes.next().
                        PendingIntent intent = Podcast28907.createPlayIntent(this, this.playlist, this.trackIndex, currentItem.title, RequestCodes.next());
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(getCurrentSource(), false, true, intent);
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Unbound fallback: AUTOPLAY true and the pending intent travel as extras
                        // in place of the startDownload arguments.
                        Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentSource());
                        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", intent);
                        startService(serviceIntent);
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // With no item at trackIndex, the selection is consumed with no action.
                    return true;
                }
                return true;
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(getCurrentSource(), false);
                    break;
                }
                Intent intent2 = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentSource());
                intent2.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                startService(intent2);
                break;
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentSource());
                    break;
                }
                break;
            case 14:
                // Stream (14) forces streaming, ignoring the preferred playMode.
                playEpisode(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playEpisode(this.playMode);
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) is acted on only if the service is still on this track when the item
                // is chosen.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                    break;
                }
                break;
            case 17:
                if (isPlaylistPlaying()) {
                    Intent intentStop = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intentStop);
                    break;
                }
                break;
            case 18:
                // Same rewind as the options menu: the service seeks to 0, and the saved position
                // of the playlist's current item is cleared.
                if (isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                }
                break;
            case 19:
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(getCurrentSource());
                    break;
                }
                Intent serviceIntent2 = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent2.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentSource());
                startService(serviceIntent2);
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * True whenever the bound service holds this playlist, on any track and in any playback state.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Narrower than isPlaylistPlaying: the service must also be on trackIndex. Its playback state
     * is still not checked.
     */
    private boolean isCurrentTrackPlaying() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.trackIndex != this.trackIndex) ? false : true;
    }

    /**
     * Three routes. Local and asset files play at once. Remote non-live items play from the cache,
     * stream when the mode is STREAM, or else start a download. Nothing happens for an invalid
     * index or a live stream.
     */
    private void playEpisode(PlayMode playerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                // The service gets the screen's playlist before the PLAY intent, so the
                // TRACK_INDEX extra refers to this list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                Intent intent;
                int position;
                if (item.isLocalFile() || item.isAsset()) {
                    intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar is. The same position is saved to the
                    // cache, so a slider set while stopped takes effect.
                    position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress2(item.uri, position);
                    }
                    setStatusState(CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Remote playback depends on the cache service to know whether a local copy
                    // exists; without it, only a toast appears.
                    if (this.cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (this.cacheService.isCached(item.uri)) {
                        intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                        position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
                        this.cacheService.setProgress2(item.uri, position);
                        CacheState state = CacheState.PLAYING;
                        // A cached file normally shows PLAYING. It shows STREAMING only if the
                        // service is already streaming this same file.
                        if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                            state = CacheState.STREAMING;
                        }
                        setStatusState(state);
                        startAudioService(intent);
                    } else if (playerType == PlayMode.STREAM) {
                        intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                        position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
                        this.cacheService.setProgress2(item.uri, position);
                        CacheState state = CacheState.STREAMING;
                        // Streaming shows STREAMING, unless the service is already playing this
                        // file from the cache.
                        if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache()) {
                            state = CacheState.PLAYING;
                        }
                        setStatusState(state);
                        startAudioService(intent);
                    } else if (canDownload(item.uri)) {
                        String source = item.uri;
                        if (source != null && source.length() > 0) {
                            // Without external storage, the download is not attempted and a toast
                            // explains why.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                this.cacheService.setProgress2(item.uri, getSeekPosition());
                                if (!this.cacheService.downloadFile(source, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the service with the play intent. If already bound, the UI refreshes; otherwise the
     * connection callback refreshes once the same intent completes a bind.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (this.serviceBound) {
            refreshPlaybackUi();
            return;
        }
        this.serviceBindStarted = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }

    private void pausePlayback() {
        // Pausing applies only to the shown track. The cache is marked PAUSED before the PAUSE
        // intent goes out.
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(getCurrentSource(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Reads the slider as a position and falls back to 0 when the seek bar is not in the layout.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Blocks a new download while the source is queued, downloading, already downloaded or
     * playing. Other states, such as ERROR or CANCELLED, allow a retry.
     */
    private boolean canDownload(String source) {
        if (this.cacheService == null) {
            return false;
        }
        CacheState state = this.cacheService.getItem(source);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * Queued and downloading both count, so Cancel stays offered until the download ends.
     */
    private boolean isQueued(String source) {
        if (this.cacheService == null) {
            return false;
        }
        CacheState state = this.cacheService.getItem(source);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Every source comparison in the receivers and menus goes through here. It falls back to an
     * empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentSource() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isCurrentFile(String filename) {
        // Requires a non-empty name, so a broadcast without a file name never matches the shown
        // episode.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentSource());
    }

    private void restoreProgress(String source) {
        if (this.cacheService != null) {
            int progress = this.cacheService.getIndex(source);
            // Only a positive saved position is applied; zero or no record leaves the seek bar and
            // time as they were.
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    private void updateCacheStatus(String source) {
        if (this.cacheService != null) {
            // Shows the cache's own label for the source, and does nothing while the cache service
            // is unbound.
            setStatusState(this.cacheService.getItem(source));
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setStatusState(CacheState statusState) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            // STOPPED and READY blank the status line; every other state shows its label through
            // getLabel.
            if (statusState == CacheState.STOPPED || statusState == CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(statusState.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String statusMessage) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            // Overwrites any state label with free text. Later setStatusState calls replace it
            // again.
            this.statusText.setText(statusMessage);
        }
    }

    private void showEpisode(int position) {
        if (this.playlist != null) {
            // An index with no item changes nothing, and trackIndex keeps its previous value.
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                String descriptionValue;
                // trackIndex is set before anything else, so getCurrentSource and the status
                // helpers below refer to the new episode.
                this.trackIndex = position;
                String title = item.title;
                String description = item.description;
                String publishDateText = "";
                if (item.date != null && item.date.length() > 0) {
                    Date publishDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (publishDate != null) {
                        // A parseable date shows relative to now with minute resolution, which is
                        // 60000 ms. An unparseable one shows its raw text, and an empty date hides
                        // the view.
                        publishDateText = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), currentDate.getTime(), 60000, 327680).toString();
                    } else {
                        publishDateText = item.date;
                    }
                }
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // Shown one-based: index 0 of a 12-item playlist reads as 1 of 12.
                    String trackSummary = getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if (trackTextView != null) {
                        trackTextView.setText(trackSummary);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (publishDateText == null || publishDateText.length() <= 0) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setText(publishDateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description == null) {
                        // A missing description gets the no_description string in place of a blank
                        // area.
                        descriptionValue = getString(R.string.no_description);
                    } else {
                        descriptionValue = description;
                    }
                    descriptionText.setText(descriptionValue);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistName = "";
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                updateCacheStatus(item.uri);
                String source = item.uri;
                CacheState status = CacheState.NONE;
                if (this.cacheService != null) {
                    status = this.cacheService.getItem(source);
                }
                // The byte progress bar stays only while this episode's download is in progress;
                // switching episodes hides a bar left from another one.
                if (status != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (item.duration > 0) {
                    // item.duration is in seconds and the seek bar works in milliseconds, so 1800
                    // s gives a max of 1,800,000.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved position is restored after the new max is set, since setProgress is
                // limited to the bar's max.
                restoreProgress(item.uri);
                updateGotoTrackItem();
                updateCacheMenuItems();
                // Applies the same per-state rules as the audio receiver, so a freshly shown
                // episode matches what the service is doing.
                if (this.audioService != null) {
                    updatePlayButtons(this.audioService.isPlaying());
                    CacheState curState;
                    PlaybackState playbackState = this.audioService.getState();
                    if (playbackState == PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlinking();
                        String currentSource = getCurrentSource();
                        curState = CacheState.NONE;
                        if (this.cacheService != null) {
                            curState = this.cacheService.getItem(currentSource);
                        }
                        // As in the receiver, a missing cache state falls back to PLAYING here,
                        // and to STOPPED for a stopped service.
                        if (curState == CacheState.NONE) {
                            curState = CacheState.PLAYING;
                        }
                        setStatusState(curState);
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        setStatusState(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        String currentSource = getCurrentSource();
                        curState = CacheState.NONE;
                        if (this.cacheService != null) {
                            curState = this.cacheService.getItem(currentSource);
                        }
                        if (curState == CacheState.NONE) {
                            curState = CacheState.STOPPED;
                        }
                        setStatusState(curState);
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (this.playlist != null) {
                            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
                            if (currentItem != null && currentItem.isRemote() && (this.cacheService == null || !this.cacheService.isCached(currentItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIds.getName(this, this.analyticsId)).append(")");
            }
        }
    }

    /**
     * Keeps the goto-track item in step with the service. The menu is only invalidated when
     * visibility actually changes, which avoids a rebuild on every broadcast.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            boolean visible = this.gotoTrackItem.isVisible();
            boolean newVisible = false;
            if (this.audioService != null && this.trackIndex != -1 && isPlaylistPlaying()) {
                // Visible when the service plays this playlist but its current index differs from
                // the shown episode.
                newVisible = this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex;
            }
            if (visible != newVisible) {
                this.gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same download, cancel and delete rules as onPrepareOptionsMenu, but only to
     * items whose visibility changed. It then invalidates the menu once for all changes.
     */
    private void updateCacheMenuItems() {
        boolean shouldRefreshMenu = false;
        // With no cache service or playlist, all three cache items are hidden.
        if (this.cacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                shouldRefreshMenu = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                shouldRefreshMenu = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                shouldRefreshMenu = true;
            }
        } else {
            String source = getCurrentSource();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean enabled = item != null && item.isRemote() && !this.cacheService.isCached(source);
            boolean menuVisible;
            if (this.downloadItem != null) {
                menuVisible = this.downloadItem.isVisible();
                boolean visible;
                if (enabled && canDownload(source)) {
                    visible = true;
                } else {
                    visible = false;
                }
                if (menuVisible != visible) {
                    this.downloadItem.setVisible(visible);
                    shouldRefreshMenu = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                menuVisible = this.cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, Cancel here follows DOWNLOADING only; a QUEUED
                // source does not show it.
                boolean cancelVisible = enabled && (this.cacheService != null && this.cacheService.getItem(source) == CacheState.DOWNLOADING);
                if (menuVisible != cancelVisible) {
                    this.cancelDownloadItem.setVisible(cancelVisible);
                    shouldRefreshMenu = true;
                }
            }
            if (this.deleteItem != null) {
                menuVisible = this.deleteItem.isVisible();
                boolean deleteVisible = item != null && item.isRemote() && this.cacheService.isCached(getCurrentSource());
                if (menuVisible != deleteVisible) {
                    this.deleteItem.setVisible(deleteVisible);
                    shouldRefreshMenu = true;
                }
            }
        }
        if (shouldRefreshMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Puts the seek bar at 0 and the elapsed time at "0:00"; the total time is left unchanged.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopBlinking() {
        // The text may have been left invisible mid-blink, so it is made visible once the timer
        // stops.
        if (this.blinkTimer != null && this.timeCurrentText != null) {
            this.blinkTimer.stop();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        // Starts the repeating blink; only stopBlinking or onDestroy stop it.
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout used in onCreate once the base activity
        // signals a delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A one-second refresh loop started by refreshPlaybackUi. It moves the seek bar only for the
     * shown track and reschedules itself only while the service is playing. A paused service
     * therefore gets one last update and then the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Podcast28907_Episode.this.seekBar != null && Podcast28907_Episode.this.audioService != null && (Podcast28907_Episode.this.audioService.isPlaying() || Podcast28907_Episode.this.audioService.isPaused())) {
                // Same test as isCurrentTrackPlaying. Another track keeps the loop alive without
                // moving this seek bar.
                boolean playlistPlaying = Podcast28907_Episode.this.playlist != null && Podcast28907_Episode.this.playlist.isSamePlaylist(Podcast28907_Episode.this.audioService.getPlaylist()) && Podcast28907_Episode.this.audioService.trackIndex == Podcast28907_Episode.this.trackIndex;
                if (playlistPlaying) {
                    int playbackPosition = Podcast28907_Episode.this.audioService.getPosition();
                    String elapsedTime = "0:00";
                    if (playbackPosition > 0) {
                        Podcast28907_Episode.this.seekBar.setProgress(playbackPosition);
                        elapsedTime = TimeFormatter.formatMillis(playbackPosition);
                    } else {
                        Podcast28907_Episode.this.seekBar.setProgress(0);
                    }
                    Podcast28907_Episode.this.setCurrentTime(elapsedTime);
                }
                if (Podcast28907_Episode.this.audioService.isPlaying()) {
                    Podcast28907_Episode.this.seekBar.postDelayed(Podcast28907_Episode.this.progressUpdater, 1000);
                }
            }
        }
    };


}
