/*
 * Shows one episode of a podcast playlist and controls its playback and offline caching. The
 * activity binds to an audio service, which plays the tracks, and to a cache service, which
 * downloads files and keeps a status and a saved position for each URI. It also listens on the
 * local broadcast bus for player, downloader and cache events. showTrack fills the header, the
 * clock and the status line for the chosen index. playTrack decides whether to play a local or
 * cached file, stream, or queue a download. Bindings and receivers are set up in onStart and
 * released in onStop, so both service fields are null outside that window.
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
import android.media.AudioManager;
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
 * Relies on the base activity to call setContentView() and to supply the toolbar, ad and
 * parent-navigation hooks that are overridden near the end of the class.
 */
public class Podcast30099_Episode extends MivorioActivity {

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * audioBound turns true only when the connection callback delivers a live service.
     * audioBindRequested records that bindService was called, so onStart does not bind a second
     * time and onStop still unbinds when the callback has not arrived yet.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same pairing as for the audio service: the Requested flag guards against a double bind and
     * makes onStop unbind. The Bound flag is set in the callback even when the binder's reference
     * yields no service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private LocalBroadcastManager localBroadcast;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The episode list this screen pages through. It comes from the playlist manager in onStart or
     * onNewIntent, or is replaced by the audio service's own instance when the two compare as the
     * same playlist, so the service's index changes show up here.
     */
    private Playlist playlist;
    /**
     * Read by the blink timer on each tick: true shows the elapsed-time label and false hides it,
     * and then the flag flips for the next tick.
     */
    private boolean blinkVisible;
    private ProgressBar downloadProgress;
    private int toolbarColor;

    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private TextView totalTimeText;
    private TextView currentTimeText;

    /**
     * -1 means the id has not been looked up yet; onCreate resolves it once from the activity id
     * table.
     */
    int analyticsId = -1;

    /**
     * Index of the episode shown on screen, with -1 when none is shown. It is separate from
     * playlist.getCurrentIndex(), which follows the service. When the two differ, the
     * go-to-current-track menu item becomes visible.
     */
    private int currentTrackIndex = -1;

    /**
     * Static, so every instance of this activity shares one checker for the parent-navigation test
     * in isParentReachable.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    private boolean shareEnabled = false;

    /**
     * Loaded from the preferences in each onStart. With STREAM, playTrack starts an uncached
     * remote episode right away; with any other mode it queues a download instead.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Created with the activity, on the main thread. Used to post the delayed status restore after
     * a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced by applyToolbarColor with the theme's or the swatch's text colour, then applied to
     * the play and pause icons and to the time, status, track and date labels.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Once bound, the service's playlist is reconciled with this screen's playlist, so both refer
     * to the same list when they describe the same episodes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) service;

            // If the binder's reference yields no service, the method returns before audioBound is
            // set, and the screen behaves as if still unbound.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Runs before the playlist reconciliation below, so it compares the service with
            // whatever playlist the screen held at connect time.
            updateSeekBar();

            if (playlist != null) {
                // Have a playlist.  Check it against the current one in the audio service
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service has nothing queued, so this playlist is handed over and tagged with
                // player type 2, the same tag that playTrack and the start intent use for this
                // player.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Nothing assigned yet, assign the playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // They're same, update ours from the playlist the service has anyway
                    playlist = svcPlaylist;
                } else {
                    // They're different.  Is the service's playlist idle?
                    if (svcPlaylist.state != AudioService.PlaybackState.Preparing && svcPlaylist.state != AudioService.PlaybackState.Playing && svcPlaylist.state != AudioService.PlaybackState.Paused) {
                        // Yes, allow the playlist to be overwritten
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the options menu so that go-to-current-track and the download entries
                // reflect the newly bound service.
                supportInvalidateOptionsMenu();

                // If the current track is the same as the one requested, and it's paused, blink the clock
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem playing = playlist.getCurrentItem();
                    if (playing != null && playing.isSameItem(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // No playlist was found before binding. The service's list is adopted only if it
                // is non-empty, has player type 2, and either its className equals this class name
                // or its ownerName appears inside it; its current track is then shown.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String name = Podcast30099_Episode.this.getClass().getName();
                    if (name.equals(svcPlaylist.className) || name.contains(svcPlaylist.ownerName)) {
                        playlist = svcPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * When bound, this connection points the cache at its data files and restores the shown
     * track's cache status and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file and merges this activity's own file into it.
                // onStart repeats the same pair when the binding already exists.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeFile("Podcast30099_cache.dat");
                if (playlist != null) {
                    AudioItem curItem = playlist.getItem(currentTrackIndex);
                    if (curItem != null) {
                        updateCacheState(curItem.uri);
                        // The saved position is restored only when the service is not on this
                        // exact track. Otherwise the stored value would overwrite the live
                        // position that updateSeekBar and progressUpdater show.
                        boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
                        if (!playing) {
                            restoreSavedProgress(curItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Toggles the elapsed-time label's visibility on each tick to mark a paused track. It is
     * started on pause and stopped on play, stop, prepare and onStop.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Registered on the local broadcast bus in onStart and removed in onStop. It turns player
     * broadcasts into button, seek-bar, clock and status updates for the episode on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
                // A state change counts only for player type 2 and only when the service's current
                // item is the episode on screen. Example: the service is on index 4 while this
                // screen shows index 2; inPlaylist is false, so the bar resets, the play button
                // shows and blinking stops.
                boolean inPlaylist = playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == currentTrackIndex && item.isSameItem(playlist.getCurrentItem());
                if (inPlaylist) {
                    // The STATE extra must name a PlaybackState constant, because Enum.valueOf
                    // throws on null or on an unknown name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // If the cache knows this URL, its own state (for example DOWNLOADED) is
                        // shown; only an unknown URL falls back to PLAYING.
                        setStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            item = playlist.getItem(currentTrackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(item.uri)) {
                                    // The buffering notice appears only for remote items that the
                                    // cache does not hold; local and cached files go straight to
                                    // the next state change.
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Refreshes the go-to-current-track item once playback really starts, since
                    // the service's track index may have just moved.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                String path = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                // Positions for other files are ignored, so another episode's progress does not
                // move this seek bar. A matching position is also stored in the cache as the saved
                // position for that URI.
                if (isCurrentFile(path)) {
                    int newPos = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.formatMillis(newPos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress2(path, newPos);
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes are ignored here
            } else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                int pos = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while the service is playing this
                // screen's playlist, and skips the redraw when the index is already shown.
                if (pos != currentTrackIndex && isCurrentPlaylistActive()) showTrack(pos);
            } else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                if (audioService != null) setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Reacts to cache-service events. Apart from LOADED, each branch acts only when the event's
     * URI equals the URL of the episode on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                // LOADED matters only for the two cache files selected in the connection callback;
                // once they are read, the download and delete entries can be recomputed.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30099_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // Records DOWNLOADED for this URL, together with the live position when the
                    // service is on this track (see saveProgress).
                    saveProgress(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    showStatusText(context.getString(R.string.status_deleted));
                    // The deleted notice stays for 4500 ms. The status is then restored in this
                    // order: PLAYING if the service plays, PAUSED if it is paused, otherwise the
                    // cache's state for the current URL.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getItem(getCurrentUrl()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getItem(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast30099_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache events, this one carries its URI in the FILE extra, and
                // STATUS must be the name of a CacheState constant for valueOf to accept it.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                    if (status != null) {
                        setStatusText(CacheItem.CacheState.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows byte-level download progress for the current URL and updates the status text and the
     * progress bar; cancel and error clear the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        long progress = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);

                        // With a known total the status reads "x of y" and the bar moves. With a
                        // total of 0 only the byte count is shown and the bar keeps its previous
                        // values. Both counts pass through TimeFormatter.toProgressValue before
                        // reaching the bar.
                        if (total > 0) {
                            showStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            setDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
                        } else {
                            showStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Looks the view up lazily, because onStop clears the field. STOPPED and READY clear the line;
     * every other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Finds the bar lazily, like the other view getters, and hides it with GONE so it takes no
     * layout space.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Called with converted download byte counts. The bar is visible only while progress is below
     * the maximum. Example: 40 of 100 shows it; 100 of 100 hides it.
     */
    private void setDownloadProgress(int progressMS, int totalMS) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(totalMS);
            downloadProgress.setProgress(progressMS);
            if (progressMS < totalMS) {
                downloadProgress.setVisibility(View.VISIBLE);
            } else {
                downloadProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. The surrounding container gets the matching click
     * listener, so tapping the area pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service. Otherwise true for every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, ERROR and CANCELLED entries can be downloaded again.
     */
    private boolean canDownload(String path) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getItem(path);
        return (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
    }

    /**
     * currentTrackIndex is set before anything else, so getCurrentUrl, resolveCacheState and the
     * seek-bar helpers all read the new episode. Nothing changes when there is no playlist or
     * getItem returns null.
     */
    private void showTrack(int pos) {
        if (playlist != null) {
            AudioItem ai = playlist.getItem(pos);
            if (ai != null) {
                currentTrackIndex = pos;

                String titleText = ai.title;
                String descText = ai.description;

                String date = "";
                // A parseable date becomes an abbreviated relative span at minute resolution,
                // measured from now. A string DateParser cannot parse is shown unchanged.
                if (ai.date != null && ai.date.length() > 0) {
                    java.util.Date d = DateParser.parse(ai.date);
                    java.util.Date now = new java.util.Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = ai.date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(titleText);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);

                if (currentTrackIndex != -1 && playlist != null) {
                    // The label is one-based: index 0 in a list of 12 reads as 1 of 12.
                    String fmtTrack = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(fmtTrack);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descText2 = (TextView) findViewById(R.id.description_text);
                if (descText2 != null) {
                    // Only a null description gets the placeholder text; an empty string is shown
                    // as it is.
                    if (descText == null) {
                        descText = getString(R.string.no_description);
                    }
                    descText2.setText(descText);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                String artist = "";
                if (artist != null && artist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // The cache status is shown first. If the audio service is bound, the player state
                // below overwrites it.
                updateCacheState(ai.uri);

                CacheItem.CacheState state = cacheService != null ? cacheService.getItem(ai.uri) : CacheItem.CacheState.NONE;
                // The download bar stays only while this episode is downloading, so a bar from the
                // episode shown before does not linger.
                if (state != CacheItem.CacheState.DOWNLOADING) hideDownloadProgress();

                // Item durations are in seconds while the seek bar works in milliseconds. Example:
                // 1800 s gives a maximum of 1,800,000. updateSeekBar later replaces this with the
                // service's own duration once the track is prepared and active.
                if (ai.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(ai.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(ai.duration * 1000);
                    }
                }

                // The saved position is loaded before the player state is checked; when this track
                // is live, updateSeekBar replaces it with the service's position.
                restoreSavedProgress(ai.uri);

                updateGotoTrackItem();
                updateMenuItems();

                // Maps the service state onto the buttons, clock and status with the same table
                // the STATE_CHANGED handler uses.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state2 = audioService.getState();

                    if (state2 == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        setStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING));
                    } else if (state2 == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state2 == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED));
                    } else if (state2 == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(item.uri)) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String type = getActivityTitleForAnalytics();
                String review = ActivityIds.getName(this, analyticsId);
                String title = "Podcast (" + review + ")";
            }
        }
    }

    /**
     * Visible when the service is bound, an episode is shown, the service plays this playlist, and
     * the playlist's current index differs from the shown one. Example: service on 5 and screen on
     * 2 makes it visible. The menu is rebuilt only when visibility changes.
     */
    private void updateGotoTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean wasVisible = goToCurrentTrackItem.isVisible();
            boolean isVisible = audioService != null && currentTrackIndex != -1 && isCurrentPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
            if (wasVisible != isVisible) {
                goToCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Skips an id that is already in the menu, so building the menu from several branches does not
     * list an entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textResource) {
        if (menu.findItem(itemId) == null) menu.add(0, itemId, 0, textResource);
    }

    /**
     * The playlist is handed to the service and the service is activated first, then the item kind
     * decides the path. Local files and assets play at the seek bar's position. Remote non-live
     * items play when cached, stream in STREAM mode, and are otherwise queued for download.
     */
    private void playTrack(PlayMode playerMode) {
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    Intent sIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    sIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentTrackIndex);
                    sIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    // The position comes from the seek bar in milliseconds. It is also written to
                    // the cache, so the URI keeps its resume point even if the service starts
                    // somewhere else.
                    int progress = getSeekPosition();

                    sIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", progress);
                    if (cacheService != null) {
                        cacheService.setProgress2(item.uri, progress);
                    }

                    setStatusText(CacheItem.CacheState.PLAYING);

                    startAudioService(sIntent);
                } else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else {
                        if (cacheService.isCached(item.uri)) {
                            Intent sIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            sIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentTrackIndex);
                            sIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            sIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", progress);

                            cacheService.setProgress2(item.uri, progress);

                            // Status reads STREAMING when the service reports streaming for this
                            // same file, and PLAYING otherwise.
                            boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming();

                            CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                            if (streaming) {
                                state = CacheItem.CacheState.STREAMING;
                            }
                            setStatusText(state);

                            startAudioService(sIntent);
                        } else {
                            if (playerMode == PlayMode.STREAM) {
                                Intent sIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                sIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentTrackIndex);
                                sIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                                int progress = getSeekPosition();
                                sIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", progress);

                                cacheService.setProgress2(item.uri, progress);

                                // The reverse of the cached case: STREAMING unless the service
                                // reports playing this file from the cache.
                                boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache();

                                CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                                if (playing) {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                setStatusText(state);

                                startAudioService(sIntent);
                            } else {
                                // A download starts only if canDownload allows the current state,
                                // the URL is non-empty and external storage is available. The
                                // current seek position is saved first so playback can resume
                                // there. This call passes true where the download menu entries
                                // pass false.
                                if (canDownload(item.uri)) {
                                    String url = item.uri;
                                    if (url != null && url.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            cacheService.setProgress2(item.uri, getSeekPosition());
                                            if (!cacheService.downloadFile(url, true)) {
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
            }
        }
    }

    /**
     * startService keeps the service running independently of the binding. It is bound here only
     * if not already bound; when it is already bound, the seek bar is refreshed now instead of in
     * the connection callback.
     */
    private void startAudioService(Intent sIntent) {
        startService(sIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(sIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns an empty string when there is no playlist or no item at the shown index. Callers
     * compare it with non-empty URIs from broadcasts, so no event matches then.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem ai = playlist.getItem(currentTrackIndex);
            if (ai != null) {
                return ai.uri;
            }
        }
        return "";
    }

    /**
     * The cache's state wins unless it is NONE or there is no cache service, in which case the
     * caller's default is returned. Example: DOWNLOADED stays DOWNLOADED, while NONE with a
     * default of PLAYING returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState notFoundDefault) {
        CacheItem.CacheState state = cacheService != null ? cacheService.getItem(url) : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.NONE) {
            state = notFoundDefault;
        }
        return state;
    }

    private void updateCacheState(String path) {
        if (cacheService != null) {
            setStatusText(cacheService.getItem(path));
        }
    }

    /**
     * getIndex gives the saved position in milliseconds for this URI. Only values above 0 are
     * applied, so a 0 leaves the bar and clock unchanged.
     */
    private void restoreSavedProgress(String path) {
        if (cacheService != null) {
            int index = cacheService.getIndex(path);
            if (index > 0 && getSeekBar() != null) {
                seekBar.setProgress(index);
                setCurrentTimeText(TimeFormatter.formatMillis(index));
            }
        }
    }

    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * True when the service plays this screen's playlist, whatever track it is on. Stop and rewind
     * use this broader test.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Also requires the service's trackIndex to equal the shown index. Pause and the rewind
     * seek-bar reset use it so that they act only on the episode on screen.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
    }

    /**
     * False without a cache service; otherwise true for the two states in which a download can
     * still be cancelled.
     */
    private boolean isQueuedOrDownloading(String path) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getItem(path);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Null and empty paths never match, so broadcasts without a file are ignored even when no
     * episode is shown.
     */
    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentUrl());
    }

    /**
     * A position of -1 means the audio service is unbound or not on this track. In that case
     * only the status is recorded, and the stored position is left as it was.
     */
    private void saveProgress(String path, CacheItem.CacheState state) {
        if (path != null && cacheService != null && playlist != null) {
            int progress = -1;
            // The live position is read only when the service is on this exact track; otherwise
            // another episode's position would be stored under this URL.
            if (isCurrentTrackActive()) {
                progress = audioService.getPosition();
            }
            if (progress != -1) {
                cacheService.setProgressWithStatus(path, progress, state);
            } else {
                cacheService.setStatus(path, state);
            }
        }
    }

    /**
     * Starts the repeating toggle; calling it while the timer runs is left to RepeatingTask.start.
     */
    private void startBlinking() {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * After the timer stops, the label is forced visible, because the last tick may have hidden
     * it.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
     * the PAUSE intent is sent, so the stored status matches the player.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Writes free text, such as buffering, error or progress messages, that has no CacheState
     * label.
     */
    private void showStatusText(String text) {
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Finds the seek bar lazily. onStop clears the field, so after a restart the view is looked up
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Polls the service every 1000 ms while playing. The call is rescheduled only while isPlaying
     * holds, so a pause ends the loop after one last update, and updateSeekBar starts it again. A
     * position of 0 or less shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
                    if (active) {
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the bar on each call. If the service is prepared and on this track, the maximum,
     * position and total come from the service and polling starts; otherwise the cache's saved
     * position is shown. The change listener is installed again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
            if (audioService.isPrepared() && active) {
                // The service reports duration in milliseconds, which matches the bar's unit, so
                // this replaces the item-based maximum set by showTrack.
                seekBar.setMax(audioService.getDuration());

                int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int len = audioService.getDuration();
                String totalText = "0:00";
                if (len > 0) {
                    totalText = TimeFormatter.formatMillis(len);
                }
                setTotalTimeText(totalText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }
                if (cacheService != null && item != null) {
                    int saved = cacheService.getIndex(item.uri);
                    String text = "0:00";
                    if (saved > 0) {
                        seekBar.setProgress(saved);
                        text = TimeFormatter.formatMillis(saved);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls from the poller and restore code,
                    // so only drags seek. The service seeks only when it is on this track.
                    // Otherwise the position is just saved for the shown URL, and playTrack later
                    // starts from it through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean active = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
                        if (active) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress2(getCurrentUrl(), progress);
                        }
                    }
                }
            });

            // Uses the active flag computed above, so a service playing a different track still
            // leaves the play button showing here.
            if (audioService.isPlaying() && active) {
                updatePlayPauseButtons(true);
            } else {
                updatePlayPauseButtons(false);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) totalTimeText.setText(text);
    }

    /**
     * Recomputes the download, cancel and delete entries for the shown episode and rebuilds the
     * menu only when one of them changed. With no cache service or playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean displayChanged = false;

        if (cacheService != null && playlist != null) {
            String path = getCurrentUrl();
            AudioItem item = playlist.getItem(currentTrackIndex);

            // Downloads apply only to remote items not yet cached; local files and assets never
            // show these entries.
            boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(path);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = canDownload && canDownload(path);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    displayChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Here, cancel is shown only while the cache reports DOWNLOADING for this URL.
                boolean isVisible = canDownload && cacheService != null && cacheService.getItem(path) == CacheItem.CacheState.DOWNLOADING;
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    displayChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentUrl());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    displayChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                displayChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                displayChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                displayChanged = true;
            }
        }
        if (displayChanged) supportInvalidateOptionsMenu();
    }

    /**
     * Handles the long-press menu built in onCreateContextMenu. Download and delete fall back to
     * starting the cache service with an intent when it is not bound, so the request still reaches
     * it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent sIntent;
        switch (item.getItemId()) {

            case MENU_PLAY:
                playTrack(playerMode);
                break;

            case MENU_STREAM:
                playTrack(PlayMode.STREAM);
                break;

            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    sIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    sIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUrl());
                    sIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(sIntent);
                }
                return true;

            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    sIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    sIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUrl());
                    startService(sIntent);
                }
                return true;

            case MENU_STOP:
                if (isCurrentPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            // A fresh request code keeps this pending intent distinct from earlier ones, since
            // PendingIntent matching takes the request code into account. The cache service is
            // asked to start playback through it once the download ends. The break leads to the
            // analytics-title call after the switch and then returns true.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playing = playlist.getItem(currentTrackIndex);
                    if (playing != null) {
                        int code = RequestCodes.next();
                        PendingIntent pi = Podcast30099.createPlayPendingIntent(this, playlist, currentTrackIndex, playing.title, code);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUrl(), false, true, pi);
                        } else {
                            sIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            sIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUrl());
                            sIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                            sIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", pi);
                            startService(sIntent);
                        }
                        break;
                    }
                }
                return true;

            // Rewind needs only the playlist to be active. The seek bar resets only if the service
            // is on the shown track, while the saved position is zeroed for the service's current
            // item.
            case MENU_REWIND:
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress2(item2.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Without a bound cache service there is no fallback intent for cancelling, so the
            // request is dropped.
            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Created once and shared by the buttons and their container; updatePlayPauseButtons swaps
     * which one the container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Inflates the playback controls, attaches click listeners and context menus to the buttons,
     * restores the shown index, loads the ad and sets the volume stream. Playlist and service
     * setup are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30099_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from its own layout; onToolbarSwatchReady
            // looks up the controls by that id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for the context menu makes a long press on play, pause or their
            // container open the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1) {
            analyticsId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast30099");
        }

        if (savedInstanceState != null) {
            // Reads the index written under the "Track" key by onSaveInstanceState.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30099_PlaylistManager.getCurrentPlaylist();
                showTrack(track);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * When the theme attribute resolves to 0, tintColor keeps its earlier value. SRC_IN keeps each
     * icon's shape and replaces its colour with the tint.
     */
    private void applyToolbarColor(int textColor) {
        // -1 means: take the text color from the toolbar theme
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int cs = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeResId));
                textColor = cs;
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(tintColor);
    }

    /**
     * Remote episodes not yet cached get download, cancel, stream, pause and stop entries; all
     * other episodes get play, pause and stop. Rewind appears when the bar is past 0 and delete
     * when the file is cached. Without a cache service or playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isRemote() && !cacheService.isCached(getCurrentUrl())) {

                // Download entries also depend on the static downloadsEnabled flag, besides
                // canDownload allowing the cache state.
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState state = cacheService != null ? cacheService.getItem(getCurrentUrl()) : CacheItem.CacheState.NONE;
                // Stream is offered only when the cache reports none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED for this URL.
                boolean canInterrupt = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;

                if (canInterrupt) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }

            } else {
                // With no service, isCurrentTrackActive returns false, so play is added and the
                // short-circuit never reaches audioService.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Uses the field as it stands; after onStop clears it, rewind is left out until the
            // bar is looked up again.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
            }
            if (cacheService.isCached(getCurrentUrl())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    // Download entries in the menus are only offered when this is set
    private static boolean downloadsEnabled;

    /**
     * Keeps references to the menu items so that updateMenuItems and updateGotoTrackItem can
     * change their visibility later. The share entry stays only when shareEnabled is set. The base
     * overload receives the inflater and true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs after each invalidate. Go-to-current-track shows when the service plays this playlist
     * and its index is neither -1 nor the shown one; for example, service on 5 and screen on 2
     * shows it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (goToCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                goToCurrentTrackItem.setVisible(false);
            } else {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int curTrack = playlist.getCurrentIndex();

                boolean goToVisible = isCurrentPlaylist && curTrack != -1 && curTrack != currentTrackIndex;
                goToCurrentTrackItem.setVisible(goToVisible);
            }
        }

        // The download entries are recomputed only when downloads are enabled and the cache and
        // playlist are available; otherwise all three are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String path = getCurrentUrl();
            AudioItem item = playlist.getItem(currentTrackIndex);

            boolean canDownload = item != null && item.isRemote() && !cacheService.isCached(path);

            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(path));
            }
            if (cancelDownloadItem != null) {
                // This menu offers cancel for both QUEUED and DOWNLOADING through
                // isQueuedOrDownloading.
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(path));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items: preferences, go-to-current-track, share, stop, rewind, and the
     * three cache actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent sIntent;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent iPrefs = new Intent(this, PodcastPreferences.class);
                startActivity(iPrefs);
                return true;
            // Jumps the screen to the service's current track; -1 there means nothing is playing,
            // which triggers a toast.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int newCur = playlist.getCurrentIndex();
                    if (newCur != -1) {
                        showTrack(newCur);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // The shared text is the title, then optional artist, album and date in parentheses,
            // then the URI. Example: title Ep with artist A only gives "Ep (A) " followed by the
            // URI. A date is added only when DateParser can read it.
            case R.id.share:
                String currentFile = "";
                String name = getTitle().toString();
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(currentTrackIndex);
                    if (item2 != null) {
                        currentFile = item2.uri;
                        name = item2.title;

                        String artist = item2.artist;
                        String album = item2.album;
                        String date = item2.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String artistAlbum = name;
                            artistAlbum += " (";
                            if (hasArtist) {
                                artistAlbum += artist;
                                if (hasAlbum) {
                                    artistAlbum += ", " + album;
                                }
                                if (hasDate) {
                                    Date sharedDate = DateParser.parse(date);
                                    if (sharedDate != null) {
                                        artistAlbum += ", " + DateUtils.formatDateTime(this, sharedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                artistAlbum += album;
                                if (hasDate) {
                                    Date sharedDate = DateParser.parse(date);
                                    if (sharedDate != null) {
                                        artistAlbum += ", " + DateUtils.formatDateTime(this, sharedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date sharedDate = DateParser.parse(date);
                                if (sharedDate != null) {
                                    artistAlbum += DateUtils.formatDateTime(this, sharedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            artistAlbum += ")";
                            name = artistAlbum;
                        }
                        name += " ";
                        name += currentFile;
                    } else {
                        // The playlist exists but has no item at the shown index, so the shared
                        // name is empty.
                        name = "";
                    }
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Sent as plain text through ACTION_SEND, so the user chooses the receiving app.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(shareIntent);
                return true;

            // Stop goes to the service as a STOP intent only while it plays this playlist.
            case R.id.stop:
                if (isCurrentPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item2 = playlist.getCurrentItem();
                        if (item2 != null) {
                            cacheService.setProgress2(item2.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    sIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    sIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUrl());
                    sIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(sIntent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            // Deleting through the cache service leads to a DELETED broadcast, which the cache
            // receiver turns into the temporary notice.
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    sIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    sIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUrl());
                    startService(sIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same layout once the base activity signals a delayed load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void setContentView() {
        // Supplies the layout that the base activity inflates; the stub for the playback controls
        // inside it is filled in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Saved under "Track", which onCreate reads back into currentTrackIndex.
        savedState.putInt("Track", currentTrackIndex);
    }

    /**
     * Reuses the running screen for a new request. The manager's playlist replaces the current one
     * if it has one, and a TRACK_INDEX of -1 keeps the episode already shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist p = Podcast30099_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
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
     * Resolves the playlist and shows the episode before binding, so item details appear first;
     * service-dependent status arrives through the connection callbacks. It then loads the play
     * mode, binds both services, registers the three receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {

        super.onStart();

        if (playlist == null) {
            playlist = Podcast30099_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int track = -1;

            // An index already set (restored or chosen earlier) wins over the index in the
            // launching intent.
            if (currentTrackIndex != -1) {
                track = currentTrackIndex;
                showTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed;
            // playTrack starts it explicitly once playback is requested.
            Intent startupAudio = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
            startupAudio.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(startupAudio, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startupCache = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, and BIND_IMPORTANT raises the
            // importance of the binding.
            startService(startupCache);
            bindService(startupCache, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Podcast30099_cache.dat");
        }

        // The null checks keep a second onStart from registering a receiver twice; onStop clears
        // the fields so the next start registers them again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcast.registerReceiver(downloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Asks the cache to save before the binding is dropped. It unbinds whenever a bind was
     * requested, even if the connection never completed, then stops blinking and unregisters the
     * receivers.
     */
    @Override
    protected void onStop() {

        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        stopBlinking();

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached view references are cleared so they are looked up afresh after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int tt = R.string.Podcast30099_activity_title;
        return getString(tt);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 means no colour was found, so the control and header backgrounds are left as
     * they are. The text colour is still applied, and -1 there makes applyToolbarColor fall back
     * to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
            controls = (LinearLayout) findViewById(R.id.episode_header);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(swatchTextColor);
    }
}
