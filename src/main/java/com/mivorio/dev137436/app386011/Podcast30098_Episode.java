/*
 * Shows one podcast episode from a loaded playlist and lets the user play, pause, stream,
 * download, delete, rewind and share it. onStart binds AudioService for playback and
 * AudioCacheService for download state and saved positions, and onStop unbinds both. Between those
 * calls three local broadcast receivers are registered, and they redraw the status text, seek bar,
 * download bar and menu items for events about the shown episode. The playlist reference and the
 * trackIndex field are the state that nearly every helper reads. getCurrentFilePath derives the
 * shown episode's URI from them, and the receivers compare incoming URIs against it. View lookups
 * are lazy and null-tolerant, so helpers may run before the layout or either service is ready.
 */
package com.mivorio.dev137436.app386011;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The framework creates this activity through the no-argument constructor. Both service references
 * stay null until their ServiceConnection callbacks run after onStart binds, so every method
 * checks them before use.
 */
public class Podcast30098_Episode extends MivorioActivity {
    // Nested Types
    private final class PauseClickListener implements View.OnClickListener {
        // Constructors
        private PauseClickListener() {
        }

        // Methods
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starts the shown track with playMode, which onStart reads from preferences. Depending on
     * that mode and the cache state, a click plays a cached or local copy, streams, or queues a
     * download.
     */
    private final class PlayClickListener implements View.OnClickListener {
        // Constructors
        private PlayClickListener() {
        }

        // Methods
        public final void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts to cache-service broadcasts. Except for LOADED, every branch first checks that the
     * broadcast's URI or file extra equals getCurrentFilePath, so events for other episodes in the
     * playlist are ignored. The non-empty checks stop an empty extra from matching the empty path
     * that getCurrentFilePath returns when no track is shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Constructors
        public AudioCacheServiceReceiver() {
        }

        // Methods
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");

                // LOADED names a cache index file. Only the two files that cacheConnection loads
                // trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30098_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // A download has begun for this episode, so the menus are recomputed;
                    // updateDownloadMenuItems shows Cancel only while the cache reports
                    // DOWNLOADING.
                    if (fromUri.equals(getCurrentFilePath())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled alike: hide the byte
                // progress bar, recompute menus, show the Downloaded label, then store the
                // DOWNLOADED state.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                        // The labelled block lets the guard below skip only the save step, without
                        // leaving onReceive.
                        setProgressBlock: {
                            String uri = fromUri;

                            // Saves the current position along with the DOWNLOADED status, so the
                            // resume point survives. The -1 sentinel means the player is not on
                            // this track, and then only the status is stored.
                            if (uri == null || audioCacheService == null || playlist == null) {
                                break setProgressBlock;
                            }

                            int currentPosition = -1;

                            // isCurrentTrackPlaying only compares the playlist and the index, so a
                            // paused player on this track also supplies its position to be saved.
                            if (isCurrentTrackPlaying()) {
                                currentPosition = audioService.getPosition();
                            }

                            if (currentPosition != -1) {
                                audioCacheService.setProgressWithStatus(uri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        // The "deleted" text replaces the status label for 4.5 seconds, and then
                        // the delayed runnable restores a real state.
                        showStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // The runnable reads the service state when it runs, not when it is
                            // posted. A playing or paused player takes precedence over the cache
                            // entry, and the menus are recomputed either way.
                            handler.postDelayed(new Runnable() {
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getItem(getCurrentFilePath()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getItem(getCurrentFilePath()));
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }

                        Toast.makeText(Podcast30098_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        // A non-empty error message is shown in place of the generic Error label.
                        // Either way the menus are recomputed so Download can reappear.
                        String message = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");

                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFilePath())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");

                        if (statusString != null) {
                            // Enum.valueOf throws IllegalArgumentException for a name that is not
                            // a CacheState constant, so the sender must use the exact enum names.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            showCacheStatus(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the controls. A state change applies to this screen only if
     * all of these hold: it comes from player type 2, a playlist is loaded, the playlist's current
     * index is the shown track, and the broadcast item matches that playlist entry. Any other
     * state change resets the seek bar and the buttons to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Constructors
        public AudioServiceReceiver() {
        }

        // Methods
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                // Defaults to 0 when the extra is missing, so such a broadcast always falls into
                // the reset branch.
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem currentPlayItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && currentPlayItem != null && playlist.getCurrentIndex() == trackIndex && currentPlayItem.isSameItem(playlist.getCurrentItem())) {
                    // stateString must be present here, because Enum.valueOf throws on null as
                    // well as on an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    // Only Playing swaps in the pause button; Preparing still shows the play
                    // button.
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        // refreshPlaybackUi re-reads the duration and position and restarts the
                        // one-second seekBarUpdater loop.
                        refreshPlaybackUi();
                        stopBlink();
                        // resolveCacheStatus prefers the cache entry's own state. For example, a
                        // DOWNLOADED entry shows Downloaded, and PLAYING is shown only when the
                        // cache returns NONE.
                        showCacheStatus(resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused playback makes the current-time text blink until stopBlink runs.
                        startBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            // "Buffering" is shown only for remote items that are not yet cached;
                            // local or cached items start without it.
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                    showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a transition to Playing re-evaluates the go-to-current-track menu item.
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackMenuItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");

                // isCurrentFile rejects null and empty values, so a broadcast without the FILE
                // extra is ignored.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);

                    // getSeekBar also fills the seekBar field, which the next line uses directly.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null) {
                        // Each position tick is also written to the cache, so reopening the
                        // episode later resumes from the last reported position.
                        audioCacheService.setProgress2(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                // Defaults to -1 when missing. That value differs from any shown index, so the
                // service conditions below are what filter it.
                int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);

                // The local trackIndex shadows the field, hence the qualified name. Only a
                // different index of this playlist triggers a redraw.
                if (trackIndex != Podcast30098_Episode.this.trackIndex && isServicePlayingPlaylist() && audioService.getPlayerType() == 2) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                // Unlike the other branches, this one does not filter by URI; it shows Error
                // whenever a player is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reflects byte-level progress, cancellation and errors from the file downloader, again only
     * for the URI currently shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Constructors
        public FileDownloaderReceiver() {
        }

        // Methods
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);

                        // With a known total the text reads "x of y" and the progress bar is
                        // scaled. When the total is 0 or unknown, only the byte count is shown and
                        // the bar is left as it was.
                        if (totalBytes > 0) {
                            showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through the same conversion, so setMax and
                            // setProgress share one scale.
                            int currentProgress = TimeFormatter.toProgressValue(progressBytes);
                            int totalSize = TimeFormatter.toProgressValue(totalBytes);

                            if (downloadProgressBar == null) {
                                downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgressBar != null) {
                                downloadProgressBar.setMax(totalSize);
                                downloadProgressBar.setProgress(currentProgress);
                                // The bar hides itself once progress reaches the total; for
                                // example 5000 of 5000 converts to equal values and sets it to
                                // GONE.
                                downloadProgressBar.setVisibility(currentProgress < totalSize ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // This runs on every progress tick, but updateDownloadMenuItems
                        // invalidates the menu only when a visibility actually changes.
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFilePath())) {
                        String message = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        // Error and cancellation both hide the progress bar, so a stalled bar does
                        // not stay on screen.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    // Constants
    private static boolean downloadEnabled;
    /**
     * Item IDs for the long-press context menu. They are matched only in onContextItemSelected,
     * and addContextMenuItem skips an ID that is already present.
     */
    private static final int DOWNLOAD_ID = 11;
    private static final int DOWNLOAD_NOPLAY_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;
    private static final int STREAM_ID = 14;
    private static final int PLAY_ID = 15;
    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int REWIND_ID = 18;
    private static final int DELETE_ID = 19;
    /**
     * Created once in the static initializer and shared by all instances; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentReachabilityChecker navigationHelper;

    // Fields
    int activityId;
    /**
     * Index of the shown episode within playlist, or -1 when none is shown. It is saved under
     * "Track" across recreation, and every "is this the playing track" check compares it with
     * audioService.trackIndex.
     */
    private int trackIndex;
    /**
     * When false, onCreateOptionsMenu removes the Share item.
     */
    private boolean shareEnabled;
    /**
     * Starts as STREAM and is replaced from preferences on each onStart. It decides what Play does
     * for a remote episode that is not cached.
     */
    private PlayMode playMode;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null before the menu exists,
     * which each updater checks.
     */
    private MenuItem gotoTrackMenuItem;
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    /**
     * Views found lazily by the helper methods. seekBar and statusView are cleared in onStop, so
     * they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private AudioService audioService;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives.
     * Together they stop onStart from binding twice and tell onStop whether it must unbind.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService audioCacheService;
    /**
     * The same pair of flags as for the player, applied to the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Loaded from Podcast30098_PlaylistManager. playerConnection replaces it with the service's
     * instance when both are the same playlist, so the current index is shared.
     */
    private Playlist playlist;
    /**
     * Built in the constructor, which runs on the main thread, so runnables posted here run on the
     * UI thread.
     */
    private final Handler handler;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean seekTextVisible;
    private int toolbarSwatchColor;
    /**
     * Tint for the play and pause icons and the text views, set by applyToolbarColor.
     */
    private int toolbarColor;
    /**
     * Drives the blinking of the current-time text while playback is paused.
     */
    private RepeatingTask repeatingTask;

    private PlayClickListener playClickListener;

    private PauseClickListener pauseClickListener;

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;

    /**
     * A self-rescheduling loop that posts itself on the seek bar's queue every second while the
     * service is playing.
     */
    private Runnable seekBarUpdater;

    // Constructors
    public Podcast30098_Episode() {
        // The listeners and connections are created once here and reused across every bind cycle.
        // This matters because unbindService must receive the same ServiceConnection that
        // bindService got.
        super();

        activityId = -1;
        trackIndex = -1;
        shareEnabled = false;
        playMode = PlayMode.STREAM;
        handler = new Handler();
        toolbarColor = -536870913;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
        // onServiceConnected reconciles the activity's playlist with whatever the service already
        // holds, then refreshes the controls.
        playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();

                // A null service leaves serviceBound false, so the next onStart will bind again.
                if (audioService == null) {
                    return;
                }

                serviceBound = true;
                refreshPlaybackUi();

                // There are three cases. An empty service gets this playlist and is claimed as
                // player type 2. The same playlist is adopted from the service so both share one
                // current index. A different playlist is replaced only when that player is not
                // preparing, playing or paused, so another podcast's active playback is not cut
                // off.
                if (playlist != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();

                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                    } else if (playingPlaylist.state != AudioService.PlaybackState.Preparing && playingPlaylist.state != AudioService.PlaybackState.Playing && playingPlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilds the options menu so the go-to-current-track item reflects the new
                    // service state.
                    supportInvalidateOptionsMenu();

                    // If the service is paused on this very item, for example after a rotation or
                    // a return to the screen, blinking resumes.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem playingAudioItem = playlist.getCurrentItem();

                        if (playingAudioItem != null && playingAudioItem.isSameItem(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                } else {
                    // With no playlist loaded, the service's playlist is adopted and its current
                    // track shown. This happens only if the service is player type 2 and the
                    // playlist's class name or owner name matches this activity class.
                    Playlist playingPlaylist = audioService.getPlaylist();

                    if (playingPlaylist != null && playingPlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String className = Podcast30098_Episode.this.getClass().getName();

                            if (className.equals(playingPlaylist.className) || className.contains(playingPlaylist.ownerName)) {
                                playlist = playingPlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            // Only the playback state is cleared; serviceBinding is left as it was.
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
                audioService = null;
            }
        };
        // On connect, the cache index files are loaded, the cache status is shown, and the saved
        // position is restored unless the player is already on this track. In that case the live
        // position wins. Download menus are then recomputed.
        cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheServiceBound = true;

                if (audioCacheService != null) {
                    // audio_cache.dat becomes the current index and this podcast's own file is
                    // merged into it. The LOADED receiver branch listens for either name.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.mergeFile("Podcast30098_cache.dat");

                    if (playlist != null) {
                        AudioItem currentAudioItem = playlist.getItem(trackIndex);

                        if (currentAudioItem != null) {
                            updateCacheStatus(currentAudioItem.uri);

                            boolean playingCurrentTrack = false;

                            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                                playingCurrentTrack = true;
                            }

                            if (!playingCurrentTrack) {
                                restoreSavedProgress(currentAudioItem.uri);
                            }
                        }

                        updateDownloadMenuItems();
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName componentName) {
                cacheServiceBound = false;
                audioCacheService = null;
            }
        };
        // Toggles the current-time text on each tick so that it blinks
        repeatingTask = new RepeatingTask(new Runnable() {
            // Trace: seekTextVisible starts false, so the first tick hides the text and sets the
            // flag to true, and the second tick shows it again.
            public final void run() {
                if (currentTimeView != null) {
                    if (seekTextVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    seekTextVisible = !seekTextVisible;
                }
            }
        });
        seekBarUpdater = new Runnable() {
            public final void run() {
                // The loop stops when the seek bar is gone, the service is unbound, or the player
                // is neither playing nor paused.
                if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
                    return;
                }

                boolean isCurrentFile = false;

                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.trackIndex == trackIndex) {
                        isCurrentFile = true;
                    }
                }

                // The position is drawn only when the player is on the shown track. For other
                // tracks the loop still reschedules while playing but leaves the bar untouched.
                if (isCurrentFile) {
                    int currentPosition = audioService.getPosition();

                    // A position of 0 or less is drawn as 0:00 rather than formatted.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // A paused player ends the loop; refreshPlaybackUi starts it again when playback
                // resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        };
    }

    // Methods
    static {
        navigationHelper = new MivorioActivity.ParentReachabilityChecker();
    }

    /**
     * Finds the seek bar once and caches it; returns null if the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30098_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the cache entry's state unless it is NONE. For example, DOWNLOADED with fallback
     * PLAYING gives DOWNLOADED, and NONE with fallback STOPPED gives STOPPED. Without the cache
     * service the fallback is always returned.
     */
    private CacheItem.CacheState resolveCacheStatus(String filePath, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getItem(filePath) : CacheItem.CacheState.NONE;

        if (status != CacheItem.CacheState.NONE) {
            return status;
        }

        return fallback;
    }

    /**
     * The allowed parent activities come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        // finish is called before the base class handles back, so the activity closes even if the
        // base would not.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the entries built in onCreateContextMenu. Most cases return directly; STREAM and
     * PLAY break to the shared tail after the switch.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        Intent serviceIntent;

        switch (itemId) {
            // Download and then play: the PendingIntent from createPlaybackIntent travels with the
            // request so the cache service can start playback when the file is ready. If the cache
            // service is not bound, the same request is sent as a DOWNLOAD intent with AUTOPLAY
            // true.
            case DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast30098.createPlaybackIntent(this, playlist, trackIndex, item.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFilePath(), false, true, playIntent);
                        } else {
                            serviceIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
                            serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }

                        // The break goes to the shared tail. When playlist or item is missing,
                        // control falls through to return true without starting anything.
                        break;
                    }
                }

                return true;
            case DOWNLOAD_NOPLAY_ID:
                // Download without playback, either directly through the bound cache service or as
                // a DOWNLOAD intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFilePath(), false);
                } else {
                    serviceIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
                    serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                return true;
            case CANCEL_DOWNLOAD_ID:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }

                return true;
            case STREAM_ID:
                // Stream ignores the preferred playMode and always streams an uncached remote
                // file.
                startPlayback(PlayMode.STREAM);
                break;
            case PLAY_ID:
                startPlayback(playMode);
                break;
            case PAUSE_ID:
                // Pause is sent only if the player holds this playlist at the shown index.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }

                return true;
            case STOP_ID:
                if (isServicePlayingPlaylist()) {
                    // Stop is delivered to the service as a STOP intent, not as a direct call.
                    serviceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;
            case REWIND_ID:
                // Rewind seeks to 0 and zeroes the saved progress of the playlist's current item.
                // The seek bar is reset only if the shown track is the one in the player.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();

                        if (item2 != null) {
                            audioCacheService.setProgress2(item2.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case DELETE_ID:
                // Deletes through the bound cache service, or asks a fresh service start to delete
                // by URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFilePath());
                } else {
                    serviceIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
                    startService(serviceIntent);
                }

                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only by STREAM and PLAY.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the controls stub, wires the play, pause and container views for clicks and
     * long-press menus, resolves the activity ID and restores the track index. The playlist,
     * services and receivers are attached later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        View controlsView;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30098_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            musicControlsStub.setInflatedId(-1);
            controlsView = musicControlsStub.inflate();

            if (controlsView == null) {
                // If inflation produced no view, the stub is hidden so no empty controls area is
                // left.
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // registerForContextMenu makes a long press on the button open onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (buttonsLayout != null) {
            registerForContextMenu(buttonsLayout);
        }

        if (activityId == -1) {
            activityId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast30098");
        }

        if (savedInstanceState != null) {
            // Restores the index saved under "Track". On a new instance playlist is still null
            // here, so the track is drawn by onStart instead.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast30098_PlaylistManager.getLoadedPlaylist();
                    showTrack(trackIndex);
                }
            }
        }

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad container; onDelayedAdLoad repeats the same call.
        AdLoader.load(this, contentLayout);
        setVolumeControlStream(3);
        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from the cache and playback states. Nothing beyond the header is
     * added until the cache service is bound and a playlist is loaded.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            // Remote, uncached episode: offers download, cancel, stream, pause and stop, each only
            // when its state allows.
            if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFilePath())) {
                if (downloadEnabled && canStartDownload(getCurrentFilePath())) {
                    addContextMenuItem(menu, DOWNLOAD_ID, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, DOWNLOAD_NOPLAY_ID, R.string.audio_context_menu_download);
                }

                if (isDownloadQueued(getCurrentFilePath())) {
                    addContextMenuItem(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String filePath = getCurrentFilePath();

                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getItem(filePath);
                    // Stream is offered only when the cache entry is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
                }

                if (canStream) {
                    addContextMenuItem(menu, STREAM_ID, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no player bound, isCurrentTrackPlaying is false, so this condition always
                // holds and Play is offered.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextMenuItem(menu, PLAY_ID, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextMenuItem(menu, PAUSE_ID, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, STOP_ID, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears whenever the bar shows progress, including a restored saved position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, REWIND_ID, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached file, whatever the branch above.
            if (audioCacheService.isCached(getCurrentFilePath())) {
                addContextMenuItem(menu, DELETE_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps the goto, download, cancel and delete items so later
     * updates can toggle them without rebuilding.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(2);

                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Share is removed entirely, not just hidden, so onOptionsItemSelected never sees it.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdContainer);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new launch while the activity exists: it adopts the manager's current playlist if one is
     * loaded and shows the requested track. A missing TRACK_INDEX leaves the current display
     * unchanged.
     */
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast30098_PlaylistManager.getLoadedPlaylist();

            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Options menu actions. Cancel, download, delete, rewind and stop repeat the matching
     * context-menu logic.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null) {
                    // Jumps to the track the playlist marks as current, usually the one the player
                    // is on, or shows a toast when there is none.
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case R.id.share: {
                // Builds "title (artist, album, date) uri" from the item. Empty parts are skipped,
                // and a comma goes only between present parts. Example: title "Ep 5", artist
                // "Host", empty album, parseable date gives "Ep 5 (Host, <date>) <uri>".
                String shareText = "";
                String episodeTitle = getTitle().toString();

                if (playlist != null) {
                    Playlist activePlaylist = playlist;
                    AudioItem currentAudioItem = activePlaylist.getItem(trackIndex);

                    if (currentAudioItem != null) {
                        String title = currentAudioItem.title;
                        String pubDate = currentAudioItem.artist;
                        String duration = currentAudioItem.album;
                        String publishDate = currentAudioItem.date;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        boolean hasDuration = duration != null && duration.length() > 0;
                        boolean hasPublishDate = publishDate != null && publishDate.length() > 0;

                        if (hasPubDate || hasDuration || hasPublishDate) {
                            title = title + " (";

                            if (hasPubDate) {
                                title = title + pubDate;

                                if (hasDuration) {
                                    title = title + ", " + duration;
                                }

                                if (hasPublishDate) {
                                    Date parsedPublishDate = DateParser.parse(publishDate);

                                    if (parsedPublishDate != null) {
                                        // An unparseable date is skipped, and the text moves on to
                                        // the closing parenthesis.
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedPublishDate.getTime(), 524304);
                                    }
                                }
                            } else if (hasDuration) {
                                title = title + duration;

                                if (hasPublishDate) {
                                    Date parsedPublishDate = DateParser.parse(publishDate);

                                    if (parsedPublishDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedPublishDate.getTime(), 524304);
                                    }
                                }
                            } else if (hasPublishDate) {
                                Date parsedPublishDate = DateParser.parse(publishDate);

                                if (parsedPublishDate != null) {
                                    title = title + DateUtils.formatDateTime(this, parsedPublishDate.getTime(), 524304);
                                }
                            }

                            title = title + ")";
                        }

                        title = title + " ";
                        title = title + currentAudioItem.uri;
                        shareText = title;
                    }

                    // With a playlist loaded, the share text replaces the activity title even when
                    // it is empty because the index has no item.
                    episodeTitle = shareText;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is wrapped in the listening_to string before being sent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, new Object[]{episodeTitle}));
                startActivity(intent);
                return true;
            }

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFilePath());
                }

                return true;
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFilePath(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
                    downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            }

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFilePath());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
                    startService(deleteIntent);
                }

                return true;
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentAudioItem = playlist.getCurrentItem();

                        if (currentAudioItem != null) {
                            audioCacheService.setProgress2(currentAudioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Goto-current-track is visible when the player holds this playlist and its current index is
     * set and differs from the shown one. Download entries also require downloadEnabled, the cache
     * service and a playlist; otherwise all three are hidden.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                boolean isServicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackMenuItem.setVisible(isServicePlayingPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoTrackMenuItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean showDownloadEntries = false;

            // Download entries are hidden for a missing item, a non-remote item or an already
            // cached file.
            if (currentAudioItem == null || !currentAudioItem.isRemote() || audioCacheService.isCached(filePath)) {
                showDownloadEntries = false;
            } else {
                showDownloadEntries = true;
            }

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(showDownloadEntries && canStartDownload(filePath));
            }

            if (cancelDownloadMenuItem != null) {
                // Here Cancel shows for QUEUED or DOWNLOADING, while updateDownloadMenuItems shows
                // it only for DOWNLOADING. Whichever runs last decides its visibility.
                cancelDownloadMenuItem.setVisible(showDownloadEntries && isDownloadQueued(filePath));
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(currentAudioItem != null && currentAudioItem.isRemote() && audioCacheService.isCached(getCurrentFilePath()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }

            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }

            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so that a recreated activity shows the same episode.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, draws the track, reads the play mode, binds both services, registers the
     * three receivers and refreshes the controls. onStop undoes the bindings and registrations.
     */
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast30098_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // A track index kept from before, or restored from the saved state, takes precedence
            // over the launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries player type 2, so the service knows which player this screen
        // drives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent cacheServiceIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, for example while a download completes.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast30098_cache.dat");
        }

        if (audioServiceReceiver == null) {
            // The three filters below must list every action their receivers branch on, or those
            // branches never run.
            IntentFilter ipFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            ipFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ipFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            ipFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            ipFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            ipFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, ipFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter ipFilter2 = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            ipFilter2.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            ipFilter2.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            ipFilter2.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            ipFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, ipFilter2);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter ipFilter3 = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            ipFilter3.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            ipFilter3.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            ipFilter3.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            ipFilter3.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            ipFilter3.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            ipFilter3.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            ipFilter3.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            ipFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, ipFilter3);
            }
        }

        // Returns early if the player is not yet connected; the connection callback calls it
        // again.
        refreshPlaybackUi();
    }

    protected void onStop() {
        super.onStop();
        // Persists cache state before the service reference is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Restarted by onServiceConnected when the service is still paused on this track.
        stopBlink();

        // This also runs while only binding, so every bind request from onStart is paired with an
        // unbind.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Forces a fresh lookup of these views on the next start.
        statusView = null;
        seekBar = null;
    }

    /**
     * A swatch of -1 means none, and the backgrounds are left as they are. The text color is
     * applied in either case, with -1 falling back to the theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adding by ID only when absent prevents duplicate entries if an ID would be added twice.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * Takes -1 to mean "use the toolbar theme's text color". If the theme attribute is missing
     * (resolves to 0), toolbarColor keeps its previous value. The resulting tint goes to the icons
     * and the five text views.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, toolbarThemeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);

        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);

        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarColor);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);

        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarColor);
        }
    }

    /**
     * False without a cache service. Otherwise true for any state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, for example NONE, CANCELLED or ERROR.
     */
    private boolean canStartDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getItem(fromUri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * The shown episode's URI, or an empty string when there is no playlist or no item at
     * trackIndex. Callers compare broadcast URIs against it.
     */
    private String getCurrentFilePath() {
        if (playlist != null) {
            AudioItem currentAudioItem = playlist.getItem(trackIndex);

            if (currentAudioItem != null) {
                return currentAudioItem.uri;
            }
        }

        return "";
    }

    /**
     * Finds the bar once and caches it, then sets it to GONE.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private boolean isCurrentFile(String someFile) {
        // Null and empty values never match, even while getCurrentFilePath itself returns an empty
        // string.
        return someFile != null && someFile.length() > 0 && someFile.equals(getCurrentFilePath());
    }

    private boolean isCurrentTrackPlaying() {
        // True whenever the player holds this playlist at the shown index, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    private boolean isDownloadQueued(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState status = audioCacheService.getItem(fromUri);
        // QUEUED and DOWNLOADING both count as pending, so either state offers Cancel in the
        // context menu.
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the player is on this playlist at the shown index. The cache entry is
     * marked PAUSED before the PAUSE intent goes out, so the status persists.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist playingPlaylist = audioService.getPlaylist();
        boolean isCurrentTrackPlaying = false;

        if (playlist.isSamePlaylist(playingPlaylist) && audioService.trackIndex == trackIndex) {
            isCurrentTrackPlaying = true;
        }

        if (isCurrentTrackPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFilePath(), CacheItem.CacheState.PAUSED);
            }

            Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioServiceIntent);
        }
    }

    /**
     * Two sources feed the seek bar: live duration and position from a prepared player on this
     * track, or otherwise the cache's saved position. The seek bar is looked up again on every
     * call. The method then installs the drag listener and syncs the play and pause buttons.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isCurrentTrackPlaying = false;

        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            if (audioService.trackIndex == trackIndex) {
                isCurrentTrackPlaying = true;
            }
        }

        if (audioService.isPrepared() && isCurrentTrackPlaying) {
            // Duration and position are in milliseconds here, matching the ×1000 scaling in
            // showTrack.
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getPosition();

            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalDuration = audioService.getDuration();

            if (totalDuration > 0) {
                setTotalTime(TimeFormatter.formatMillis(totalDuration));
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the one-second position loop; seekBarUpdater reschedules itself while
                // playing.
                seekBar.postDelayed(seekBarUpdater, 1000L);
            }
        } else {
            AudioItem item = null;

            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            if (audioCacheService != null && item != null) {
                // The saved playback position in milliseconds; 0 or less means none was stored.
                int cachedProgress = audioCacheService.getIndex(item.uri);

                if (cachedProgress > 0) {
                    seekBar.setProgress(cachedProgress);
                    setCurrentTime(TimeFormatter.formatMillis(cachedProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without a cache service or item, only the bar is reset and the time text is left
                // as it was.
                seekBar.setProgress(0);
            }
        }

        // Only user drags act. The player seeks only when it is on this track, but the position is
        // always saved to the cache, so a later Play starts there through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean currentTrackPlaying = false;

                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (audioService.trackIndex == trackIndex) {
                            currentTrackPlaying = true;
                        }
                    }

                    if (currentTrackPlaying) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(getCurrentFilePath(), progress);
                    }
                }
            }

            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button appears only if the player is playing and on this track.
        updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackPlaying);
    }

    /**
     * Sets the bar to 0 and the time text to 0:00, finding the bar first if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Only positive saved positions are applied; 0 leaves the bar as it is.
     */
    private void restoreSavedProgress(String filePath) {
        if (audioCacheService != null) {
            int savedProgress = audioCacheService.getIndex(filePath);

            if (savedProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedProgress);
                    setCurrentTime(TimeFormatter.formatMillis(savedProgress));
                }
            }
        }
    }

    /**
     * Reads the seek bar so that playback starts from the saved or dragged position; returns 0
     * when the bar is missing.
     */
    private int getSeekPosition() {
        int seekPosition = 0;

        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            // STOPPED and READY clear the label instead of showing text.
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Free text, such as byte progress or an error message, that replaces the state label.
     */
    private void showStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The text is forced visible, because the blink may have stopped it while hidden.
     */
    private void stopBlink() {
        if (repeatingTask == null) {
            return;
        }

        repeatingTask.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks how to start the shown track. Local files and assets play directly. A remote, non-live
     * item plays if cached, streams in STREAM mode, or else is downloaded when canStartDownload
     * allows. A remote live stream matches none of these branches, and an index outside the
     * playlist returns at once.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // The service gets this playlist before any PLAY intent, so the intent's TRACK_INDEX
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                // Resuming from the seek bar position, which holds the saved or dragged value.
                // That value is also written to the cache.
                int seekPosition = getSeekPosition();
                audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);

                if (audioCacheService != null) {
                    audioCacheService.setProgress2(item.uri, seekPosition);
                }

                showCacheStatus(CacheItem.CacheState.PLAYING);
                startPlaybackService(audioServiceIntent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService == null) {
                    // For remote items the cache service must be bound; otherwise a toast is shown
                    // and nothing starts.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                if (audioCacheService.isCached(item.uri)) {
                    Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress2(item.uri, seekPosition);
                    // The label becomes STREAMING only if the player is already streaming this
                    // same file; otherwise it is PLAYING.
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    startPlaybackService(audioServiceIntent);
                } else if (mode == PlayMode.STREAM) {
                    Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress2(item.uri, seekPosition);
                    showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startPlaybackService(audioServiceIntent);
                } else if (canStartDownload(item.uri)) {
                    String fromUri = item.uri;

                    if (fromUri != null && fromUri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The position is saved before the download starts, so playback after
                            // the download resumes there.
                            audioCacheService.setProgress2(item.uri, getSeekPosition());

                            // A false return from downloadFile means the download could not be
                            // started, and a toast reports it.
                            if (!audioCacheService.downloadFile(fromUri, true)) {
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

    /**
     * Starts the service with the given intent. If it is not yet bound it also binds, so
     * onServiceConnected refreshes the UI; if it is bound, the UI is refreshed now.
     */
    private void startPlaybackService(Intent someIntent) {
        startService(someIntent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(someIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void startBlink() {
        if (repeatingTask != null) {
            repeatingTask.start();
        }
    }

    /**
     * Draws the episode at the given index and makes it the shown track. An index with no item
     * changes nothing, trackIndex included. It updates the text fields, cache status, duration,
     * saved position, menus and play state.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem currentAudioItem = playlist.getItem(trackIndex);

            if (currentAudioItem != null) {
                this.trackIndex = trackIndex;
                String title = currentAudioItem.title;
                String description = currentAudioItem.description;
                String episodeDate = "";

                if (currentAudioItem.date != null && currentAudioItem.date.length() > 0) {
                    Date episodeDateTime = DateParser.parse(currentAudioItem.date);
                    Date currentDateTime = new Date();

                    if (episodeDateTime != null) {
                        // The date is shown relative to now with minute resolution (60000 ms). A
                        // date that does not parse is shown as its raw string.
                        episodeDate = DateUtils.getRelativeTimeSpanString(episodeDateTime.getTime(), currentDateTime.getTime(), 60000L, 327680).toString();
                    } else {
                        episodeDate = currentAudioItem.date;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);

                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);

                if (this.trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based; for example trackIndex 0 in a 12-item
                    // playlist passes 1 and 12 to x_of_y.
                    String trackText = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.size()));

                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);

                if (episodeDate != null && episodeDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(episodeDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);

                if (descriptionTextView != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }

                    descriptionTextView.setText(description);
                }

                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View dividerView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artistText = "";

                if (artistText.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(currentAudioItem.uri);
                String currentFilePath = currentAudioItem.uri;

                CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;

                if (audioCacheService != null) {
                    cacheStatus = audioCacheService.getItem(currentFilePath);
                }

                // The byte progress bar stays only while this episode is downloading.
                if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is in seconds and the seek bar works in milliseconds; for example 1800
                // s sets a max of 1,800,000.
                if (currentAudioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(currentAudioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(currentAudioItem.duration * 1000);
                    }
                }

                // Applied after setMax, so a saved position is not clipped by an old maximum.
                restoreSavedProgress(currentAudioItem.uri);

                updateGotoTrackMenuItem();
                updateDownloadMenuItems();

                // Applies the player's current state with the same steps as the STATE_CHANGED
                // receiver.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();

                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentFilePath(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(this.trackIndex);

                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                                    showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                StringBuilder sb = new StringBuilder();
                sb.append("Podcast (");
                sb.append(ActivityIds.getName(this, activityId));
                sb.append(")");
            }
        }
    }

    /**
     * Shows the cache label for the given file; does nothing without the cache service.
     */
    private void updateCacheStatus(String file) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getItem(file));
        }
    }

    /**
     * Recomputes the download, cancel and delete items. setVisible is called only when the value
     * differs, and the options menu is invalidated only if something changed, so frequent progress
     * broadcasts do not rebuild it each time.
     */
    private void updateDownloadMenuItems() {
        boolean menusChanged = false;

        if (audioCacheService != null && playlist != null) {
            String filePath = getCurrentFilePath();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean showDownloadEntries = false;

            if (currentAudioItem == null || !currentAudioItem.isRemote() || audioCacheService.isCached(filePath)) {
                showDownloadEntries = false;
            } else {
                showDownloadEntries = true;
            }

            if (downloadMenuItem != null) {
                boolean wasVisible = downloadMenuItem.isVisible();
                boolean showDownload = false;

                if (showDownloadEntries && canStartDownload(filePath)) {
                    showDownload = true;
                }

                if (wasVisible != showDownload) {
                    downloadMenuItem.setVisible(showDownload);
                    menusChanged = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean wasVisible = cancelDownloadMenuItem.isVisible();
                boolean showCancel = false;

                // Cancel here requires DOWNLOADING; a merely QUEUED download keeps it hidden.
                if (showDownloadEntries) {
                    CacheItem.CacheState currentItem = audioCacheService != null ? audioCacheService.getItem(filePath) : CacheItem.CacheState.NONE;

                    if (currentItem == CacheItem.CacheState.DOWNLOADING) {
                        showCancel = true;
                    }
                }

                if (wasVisible != showCancel) {
                    cancelDownloadMenuItem.setVisible(showCancel);
                    menusChanged = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean wasVisible = deleteMenuItem.isVisible();
                boolean showDelete = false;

                if (currentAudioItem != null && currentAudioItem.isRemote()) {
                    if (audioCacheService.isCached(getCurrentFilePath())) {
                        showDelete = true;
                    }
                }

                if (wasVisible != showDelete) {
                    deleteMenuItem.setVisible(showDelete);
                    menusChanged = true;
                }
            }
        } else {
            // Without a cache service or playlist, all three items are hidden.
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                menusChanged = true;
            }

            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                menusChanged = true;
            }

            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                menusChanged = true;
            }
        }

        if (menusChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The item is shown when the player holds this playlist and its current index differs from the
     * shown track; the menu is invalidated only on a change.
     */
    private void updateGotoTrackMenuItem() {
        if (gotoTrackMenuItem != null) {
            boolean wasVisible = gotoTrackMenuItem.isVisible();
            boolean showGotoCurrent = false;

            if (audioService != null && trackIndex != -1 && isServicePlayingPlaylist()) {
                int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;

                if (currentTrackIndex != trackIndex) {
                    showGotoCurrent = true;
                }
            }

            if (wasVisible != showGotoCurrent) {
                gotoTrackMenuItem.setVisible(showGotoCurrent);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. The buttons container gets the matching
     * listener, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(boolean playingOrPreparing) {
        View.OnClickListener buttonListener;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsLayout == null) {
            buttonsLayout = findViewById(R.id.buttons);
        }

        if (playingOrPreparing) {
            buttonListener = pauseClickListener;
        } else {
            buttonListener = playClickListener;
        }

        if (buttonsLayout != null) {
            buttonsLayout.setOnClickListener(buttonListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playingOrPreparing ? 8 : 0);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playingOrPreparing ? 0 : 8);
        }
    }
}
