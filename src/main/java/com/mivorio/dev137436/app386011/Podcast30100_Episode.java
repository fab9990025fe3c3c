/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * onStart loads the episode, binds to the audio service and the cache service, and registers three
 * local broadcast receivers; onStop saves the cache and undoes each of those steps. The service
 * callbacks, the broadcasts and the user's taps all end in a shared set of view helpers (seek bar,
 * time labels, status text, play/pause buttons, menu visibility), so the screen follows whatever
 * the service is doing. trackIndex is the episode on screen, and it can differ from the playlist's
 * current index, which is what the service plays. Most actions compare the two before they touch
 * the service.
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
import android.text.TextUtils;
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

import com.mivorio.dev137436.app386011.AudioService.PlaybackState;

import java.util.Date;

public class Podcast30100_Episode extends MivorioActivity {
    /**
     * Gates the download entries in both the context menu and onPrepareOptionsMenu. It is static,
     * so every instance of this screen sees the same value.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static ParentReachabilityChecker reachabilityChecker = new ParentReachabilityChecker();

    /**
     * Ids for the context menu built in onCreateContextMenu and handled in onContextItemSelected.
     * addMenuItem skips an id that is already in the menu, so each id shows at most once.
     */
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
     * -1 means not looked up yet. onCreate resolves it once from ActivityIds, and loadTrack reads
     * it.
     */
    int pageId = -1;
    /**
     * serviceBinding is set as soon as bindService is requested, and serviceBound is set once the
     * connection delivers a live service. onStop unbinds when either is set, so a bind that is
     * still pending is released too.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * The cache service uses the same pair of flags as the audio service: cacheBinding is set at
     * request time and cacheBound on connection. onStop clears both and unbinds.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCache;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Playlist playlist;
    /**
     * -1 means no episode is loaded. Only loadTrack changes it, and only for an index the playlist
     * resolves to an item. The value is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Mode used by the play button and the Play context entry. onStart replaces it with the user's
     * preferred mode, and the Stream entry passes STREAM explicitly instead.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Posts the delayed status refresh that follows a cache deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkOn;
    private int toolbarColor;
    /**
     * Colour used for the control icons and text. applyTint overwrites it either with the toolbar
     * theme's text colour or with the swatch tint. This initial value stays only when neither is
     * available.
     */
    private int tintColor = -536870913;
    /**
     * These are captured in onCreateOptionsMenu and stay null until the options menu exists, so
     * the menu helpers return or skip while they are null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references are looked up lazily through findViewById on first use. onStop clears
     * seekBar and statusText, so they are fetched again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Single instances shared by the buttons. updatePlayButtons swaps which of the two is attached
     * to the buttons container, depending on whether the shown track is playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Runs when the audio service binds. It reconciles this screen's playlist with the service's:
     * it may hand ours over, adopt the service's, leave a busy service alone, or take the
     * service's playlist when this screen has none.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only holds a reference to the service. If that reference is already gone,
            // the method returns without setting serviceBound.
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService == null) return;
            serviceBound = true;
            // The seek bar is synced before the playlist decisions. If the playlists don't match
            // yet, it shows the cached position for the shown track.
            syncSeekBar();
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // There are four cases. An empty service gets our playlist. A service on an equal
                // playlist lends us its instance. A service that is preparing, playing or paused
                // on another playlist is left untouched. In any other state the service is handed
                // ours.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // The service has no playlist yet; hand it this one.
                    audioService.setPlaylist(playlist);
                    // The same player type value is sent in every PLAY intent. STATE_CHANGED
                    // broadcasts are only applied when they carry it, and the no-playlist branch
                    // below compares it too.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Taking the service's own instance means getCurrentIndex and getCurrentItem
                    // from here on report what the service is actually doing.
                    playlist = currentPlaylist;
                }
                else if (currentPlaylist.state == AudioService.PlaybackState.Preparing
                      || currentPlaylist.state == AudioService.PlaybackState.Playing
                      || currentPlaylist.state == AudioService.PlaybackState.Paused) {
                    // Leave the playlist the service is busy with alone.
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Invalidating runs onPrepareOptionsMenu again, so the go-to-current-track item is
                // recomputed against the newly bound service.
                supportInvalidateOptionsMenu();
                // If the service is paused on the very episode shown here, the time label starts
                // blinking again. onStop stopped it when the screen went away.
                if (audioService != null
                     && playlist.getCurrentIndex() == trackIndex
                     && audioService.state == PlaybackState.Paused)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }
            else {
                // No playlist here yet; take the service's one if it belongs to this activity.
                Playlist currentPlaylist = audioService.getPlaylist();
                // With no playlist of our own, which can happen when the playlist manager has
                // none, the service's playlist is adopted only if it is non-empty, was set with
                // the same player type, and names this class either exactly or through its owner
                // name.
                if (currentPlaylist != null
                        && currentPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String className2 = Podcast30100_Episode.this.getClass().getName();
                    if (className2.equals(currentPlaylist.className)
                            || className2.contains(currentPlaylist.ownerName)) {
                        playlist = currentPlaylist;
                        // The screen jumps to the track the service is on.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // serviceBinding is left set here, so onStop still unbinds the dead connection and
            // onStart does not bind again before that.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service binds. It selects the cache files, shows the shown track's cache
     * status, and fills the seek bar from the saved position unless the service is live on that
     * track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // cacheBound is set even when the reference is gone, so onStop still unbinds. All
            // later cache use is guarded by the audioCache null check.
            audioCache = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // These two calls also run in onStart when the cache is already bound. The LOADED
                // handler below reacts to the same two file names.
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.mergeFile("Podcast30100_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // When the service is playing this exact track, syncSeekBar and
                        // progressUpdater own the seek bar, and restoring the saved position would
                        // make it jump backwards.
                        boolean currentTrackIsPlaying = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (!currentTrackIsPlaying) {
                            restoreSavedPosition(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Starts playback of the shown episode in the preferred mode. It is attached to the play
     * button and, while nothing plays, to the buttons container.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playMode);
            Podcast30100_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses the shown episode. pausePlayback ignores the tap unless the service is on this track.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Each tick shows or hides the current-time label, so a paused episode's time blinks.
     * startBlinking and stopBlinking drive it, and stopBlinking leaves the label visible.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override public void run()
        {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                // The flip happens after the label is set, so ticks alternate between visible and
                // invisible.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second and copies its position onto the seek bar and current-time
     * label. syncSeekBar starts it, and it reposts itself through the seek bar only while the
     * service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar == null || audioService == null) return;
            // Once the service is neither playing nor paused, the loop ends without reposting.
            if (!audioService.isPlaying() && !audioService.isPaused()) return;

            boolean currentPlaylistIsPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            // The position is only shown when the service is on this playlist and on the shown
            // track. For any other track the tick just reschedules.
            if (currentPlaylistIsPlaylist && audioService.trackIndex == trackIndex) {
                int currentPosition = audioService.getPosition();
                // A position of 0 or below shows as 0:00. For example, 65000 ms is passed to
                // TimeFormatter.formatMillis and set as the label.
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // A pause stops the reposting. syncSeekBar posts the updater again when playback
            // resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Applies audio service broadcasts to this screen: playback state, position, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int progressSource = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
                // A state change is applied only when it comes from the same player type, the
                // playlist's current index is the shown track, and the broadcast item matches that
                // track. Every other state change resets the controls to the stopped look.
                if (progressSource == 2
                      && Podcast30100_Episode.this.playlist != null
                      && audioItem != null
                      && (Podcast30100_Episode.this.playlist.getCurrentIndex() == Podcast30100_Episode.this.trackIndex)
                      && audioItem.isSameItem(Podcast30100_Episode.this.playlist.getCurrentItem()))
                {
                    // A missing or unknown state name makes valueOf throw, so the service has to
                    // send an exact PlaybackState name.
                    PlaybackState playbackState = PlaybackState.valueOf(stateName);
                    updatePlayButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        syncSeekBar();
                        stopBlinking();
                        String url = getCurrentFileUrl();
                        // A cache state other than NONE takes priority. For example, a DOWNLOADED
                        // file that starts playing shows its DOWNLOADED label, and one with no
                        // cache entry shows PLAYING.
                        CacheItem.CacheState status = resolveCacheState(url, CacheItem.CacheState.PLAYING);
                        showCacheStatus(status);
                    }
                    else if (playbackState == PlaybackState.Paused) {
                        // A paused track blinks its time and shows the PAUSED label.
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        String url = getCurrentFileUrl();
                        CacheItem.CacheState status = resolveCacheState(url, CacheItem.CacheState.STOPPED);
                        showCacheStatus(status);
                    }
                    else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        // Show a buffering message while a remote file that isn't cached prepares.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null
                                  && item.isRemote()
                                  && (audioCache == null 
                                        || !audioCache.isCached(item.uri)))
                            {
                                showStatusMessage(
                                        getString(R.string.buffering));
                            }
                        }
                    }
                    // When playback starts, the go-to-current-track item may need hiding, because
                    // the shown track is now the one that plays.
                    if (playbackState == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Another track or playlist is active, so the shown episode is presented as
                    // stopped.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                // Only the shown file's position is applied. Storing it in the cache lets
                // restoreSavedPosition and syncSeekBar show it again later.
                if (isCurrentFile(uri)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress2(uri, currentPosition);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing on this screen shows the now-playing text.
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                // The track is reloaded only when the index changed and the service is on this
                // playlist, so repeated broadcasts for the same track cause no redraw.
                if (index != Podcast30100_Episode.this.trackIndex && isPlaylistActive()) {
                    loadTrack(index);
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound; otherwise the broadcast
                // is ignored.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies file downloader broadcasts for the shown episode: progress text and bar,
     * cancellation and errors. Broadcasts for other files are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() { super(); }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                // getCurrentFileUrl returns "" when nothing is loaded, and the length check means
                // such a broadcast never matches.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    long currentProgress = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                    long totalLength = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
                    // With a known total, the status reads as "x of y", and the progress bar scale
                    // comes from toProgressValue, applied to both numbers so that they compare on
                    // the same scale.
                    if (totalLength > 0) {
                        String status = TimeFormatter.formatProgress(
                                context,
                                currentProgress, 
                                totalLength, 
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(status);
                        int currentProgressMb = TimeFormatter.toProgressValue(currentProgress);
                        int totalLengthMb = TimeFormatter.toProgressValue(totalLength);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalLengthMb);
                            downloadProgress.setProgress(currentProgressMb);
                            // Hide the progress bar once the download is complete.
                            downloadProgress.setVisibility(
                                currentProgressMb < totalLengthMb
                                  ? View.VISIBLE
                                  : View.GONE);
                        }
                    }
                    else {
                        // Without a total length, only the downloaded amount is shown and the
                        // progress bar is left as it was.
                        String status = TimeFormatter.formatBytes(
                                context,
                                currentProgress, 
                                context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(status);
                    }
                    // Menu entries are refreshed on every progress tick so Download and Cancel
                    // follow the cache state.
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    // A message from the downloader takes priority; without one the generic ERROR
                    // label is shown.
                    if (error != null && error.length() > 0) {
                        String errorMessage = context.getString(R.string.error_message, error);
                        showStatusMessage(errorMessage);
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts for the shown episode: cache file loads, download start and
     * end, deletion, cancellation, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                // Only loads of the two cache files selected when the cache connected lead to a
                // menu refresh.
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                          || filename.equals("Podcast30100_cache.dat"))
                    {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
                      || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    // On completion, or when the file was already cached, the progress bar goes,
                    // menus switch to Delete, and the entry is marked DOWNLOADED.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (audioCache != null && playlist != null) {
                        // A position of -1 stands for "service not on this track". In that case only
                        // the status is written, and any saved position is left unchanged.
                        int length = isCurrentTrack() ? audioService.getPosition() : -1;
                        if (length != -1) {
                            audioCache.setProgressWithStatus(uri, length, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    // The deletion message is shown for 4500 ms. After that, the status goes back
                    // to the playback state, or to the cache's own state when nothing plays.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (audioCache != null) {
                                        showCacheStatus(audioCache.getItem(getCurrentFileUrl()));
                                    }
                                }
                                else if (audioCache != null) {
                                    showCacheStatus(audioCache.getItem(getCurrentFileUrl()));
                                }
                                // The delayed refresh also updates the menus, since Delete has to
                                // give way to Download once the file is gone.
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(
                        Podcast30100_Episode.this,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                // The same error handling as the downloader: the sender's message if there is one,
                // otherwise the ERROR label.
                if (uri != null && (uri.length() > 0 && uri.equals(getCurrentFileUrl()))) {
                    String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        String errorMessage = context.getString(R.string.error_message, error);
                        showStatusMessage(errorMessage);
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl())) {
                    String status = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                    if (status != null) {
                        // The status string has to be an exact CacheState name, or valueOf throws.
                        // A null status is skipped by the check above.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(state);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Looks up the seek bar on first use. Callers then use the seekBar field directly, after this
     * returns non-null.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Both time setters fetch their label lazily and do nothing when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Puts the seek bar and the current-time label back at zero. The stopped and foreign-track
     * paths of the state handlers use it.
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
     * Returns the cache's state for the uri, or the fallback when there is no cache or its state
     * is NONE. For example, with no cache bound and fallback STOPPED, the result is STOPPED.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = audioCache != null
                ? audioCache.getItem(uri)
                : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            status = fallback;
        }
        return status;
    }

    /**
     * A tint of -1 asks for the toolbar theme's text colour. If the theme attribute doesn't
     * resolve, the last stored colour is used. The chosen colour is then applied to the play and
     * pause icons and to the five text labels.
     */
    private void applyTint(int tintColor) {
        // The parameter shadows the field, so the field is assigned explicitly in both branches,
        // and the views below read the field.
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(this.tintColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.tintColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    /**
     * @return true if the given uri is the uri of the track currently being viewed.
     * */
    private boolean isCurrentFile(String uri) {
        // Both an empty uri and an empty current url fail the length test, so nothing matches
        // while no track is loaded.
        boolean isCurrentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl());
        return isCurrentFile;
    }

    /**
     * @return The uri of the track currently being viewed.
     */
    private String getCurrentFileUrl() {
        // "" stands for no track loaded, and every receiver check rejects it through the length
        // test.
        String currentFileUrl = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentFileUrl = item.uri;
            }
        }

        return currentFileUrl;
    }

    /**
     * Shows the playlist item at index: title, position "n of total", date, description, cache
     * status, duration and saved position. It then syncs buttons, blinking and status with the
     * service. An index with no item leaves the screen and trackIndex unchanged.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            trackIndex = index;
            String title = item.title;
            String description = item.description;
            String date = item.date;
            if (!TextUtils.isEmpty(date)) {
                // A date that parses is replaced by a relative span at minute resolution, measured
                // from now. A date that doesn't parse stays as the raw string.
                Date newerDate = DateParser.parse(date);
                Date now = new Date();
                if (newerDate != null) {
                    date = DateUtils.getRelativeTimeSpanString(newerDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
            }

            TextView titleText = (TextView)findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }

            TextView trackText = (TextView)findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // The label counts from 1: index 0 in a 12-item playlist reads as 1 of 12.
                String trackTextContent = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackText != null) {
                    trackText.setText(trackTextContent);
                    trackText.setVisibility(View.VISIBLE);
                }
            }
            else if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }

            TextView dateText = (TextView)findViewById(R.id.date_text);
            if (!TextUtils.isEmpty(date)) {
                if (dateText != null) {
                    dateText.setText(date);
                    dateText.setVisibility(View.VISIBLE);
                }
            }
            else if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }

            TextView descriptionText = (TextView)findViewById(R.id.description_text);
            if (descriptionText != null) {
                descriptionText.setText(
                        description == null
                              ? getString(R.string.no_description)
                              : description);
            }

            TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            String artistDisplayString = "";

            if (artistDisplayString.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artistDisplayString);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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

            String fileUrl = item.uri;
            // The stored cache state sets the status line. The progress bar is kept only while the
            // file is DOWNLOADING.
            refreshCacheStatus(fileUrl);
            CacheItem.CacheState status = audioCache != null
                ? audioCache.getItem(fileUrl)
                : CacheItem.CacheState.NONE;
            if (status != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            // The duration is in seconds and the seek bar works in milliseconds: 90 seconds gives
            // a max of 90000. A duration of 0 or less leaves the max and the total label as they
            // were.
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(item.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            // The saved position is shown first. The service-state branches below can then replace
            // it with live values or reset it.
            restoreSavedPosition(fileUrl);

            updateGotoTrackItem();
            updateCacheMenuItems();
            // These branches mirror the service's current state with the same steps the
            // STATE_CHANGED handler uses, so a freshly loaded track looks the same as one updated
            // by a broadcast.
            if (audioService != null) {
                boolean isPlaying = audioService.isPlaying();
                updatePlayButtons(isPlaying);
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Playing) {
                    syncSeekBar();
                    stopBlinking();
                    String url = getCurrentFileUrl();
                    CacheItem.CacheState playbackStatus = resolveCacheState(url, CacheItem.CacheState.PLAYING);
                    showCacheStatus(playbackStatus);
                }
                else if (state == PlaybackState.Paused) {
                    startBlinking();
                    showCacheStatus(CacheItem.CacheState.PAUSED);
                }
                else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlinking();
                    String url = getCurrentFileUrl();
                    CacheItem.CacheState playbackStatus = resolveCacheState(url, CacheItem.CacheState.STOPPED);
                    showCacheStatus(playbackStatus);
                }
                else if (state == PlaybackState.Preparing) {
                    stopBlinking();
                    // Show a buffering message while a remote file that isn't cached prepares.
                    if (playlist != null) {
                        AudioItem currentAudioItem = playlist.getItem(trackIndex);
                        if (currentAudioItem != null
                              && currentAudioItem.isRemote()
                              && (audioCache == null 
                                    || !audioCache.isCached(currentAudioItem.uri)))
                        {
                            showStatusMessage(
                                    getString(R.string.buffering));
                        }
                    }
                }
            }

            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ActivityIds.getName(this, pageId)).append(")");
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its label.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Unlike showCacheStatus, this takes ready-made text such as a buffering, progress or error
     * message.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Shows either play or pause, never both. It also points the buttons container's click at the
     * matching listener, so a tap anywhere on it toggles playback.
     */
    private void updatePlayButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing without a bound cache, which leaves the previous status text in place.
     */
    private void refreshCacheStatus(String fileUrl) {
        if (audioCache != null) {
            CacheItem.CacheState status = audioCache.getItem(fileUrl);
            showCacheStatus(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A saved position of 0 or less is not applied, so the seek bar keeps whatever it already
     * showed.
     */
    private void restoreSavedPosition(String fileUrl) {
        if (audioCache != null) {
            // Show the position saved in the cache for this file.
            int lastPosition = audioCache.getIndex(fileUrl);
            if (lastPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(lastPosition);
                setCurrentTime(TimeFormatter.formatMillis(lastPosition));
            }
        }
    }

    /**
     * Returns false without a cache or when the file is already queued, downloading, downloaded or
     * playing. Every other state, NONE included, allows a download.
     */
    private boolean canDownload(String fileUrl) {
        if (audioCache == null) return false;
        CacheItem.CacheState status = audioCache.getItem(fileUrl);
        return !(status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING
                || status == CacheItem.CacheState.DOWNLOADED
                || status == CacheItem.CacheState.PLAYING);
    }

    /**
     * True for QUEUED or DOWNLOADING, the two states in which Cancel is offered.
     */
    private boolean isDownloadPending(String fileUrl) {
        if (audioCache == null) return false;
        CacheItem.CacheState status = audioCache.getItem(fileUrl);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks the playlist only. Stop and rewind use it because they act on whichever track of this
     * playlist is playing.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks both the playlist and the shown track. Pause and position writes use it, since they
     * should only affect the episode on screen.
     */
    private boolean isCurrentTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * Plays the shown track according to its source. Local files and assets play directly. A
     * cached remote file plays from the cache. An uncached one streams in STREAM mode, and in any
     * other mode it is handed to the cache to download. Returns at once when the track index isn't
     * valid.
     */
    private void playWithMode(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // The service is given this playlist before any branch runs, which replaces whatever
            // playlist it had.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocalFile() || item.isAsset()) {
                Intent intent = new Intent(
                    "com.mivorio.dev137436.app386011.audio.action.PLAY",
                    null,
                    getApplicationContext(),
                    AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                // Playback starts from the seek bar's position, and that position is also saved so
                // the cache and the screen agree.
                int currentProgress = getSeekProgress();
                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", currentProgress);
                if (audioCache != null) {
                    audioCache.setProgress2(item.uri, currentProgress);
                }
                showCacheStatus(CacheItem.CacheState.PLAYING);
                startAudioService(intent);
            }
            else if (!item.isLocalFile() && item.isRemote()) {
                if (audioCache == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }

                String fileUrl = item.uri;
                if (audioCache.isCached(fileUrl)) {
                    Intent intent = new Intent(
                        "com.mivorio.dev137436.app386011.audio.action.PLAY",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    int currentProgress = getSeekProgress();
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", currentProgress);
                    audioCache.setProgress2(item.uri, currentProgress);
                    // A cached file that the service is still streaming keeps the STREAMING label
                    // until the next state broadcast.
                    CacheItem.CacheState status = audioService != null
                        && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming()
                        ? CacheItem.CacheState.STREAMING
                        : CacheItem.CacheState.PLAYING;
                    showCacheStatus(status);
                    startAudioService(intent);
                }
                else if (mode == PlayMode.STREAM) {
                    Intent intent = new Intent(
                        "com.mivorio.dev137436.app386011.audio.action.PLAY", 
                        null, 
                        getApplicationContext(), 
                        AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    int currentProgress = getSeekProgress();
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", currentProgress);
                    audioCache.setProgress2(item.uri, currentProgress);
                    CacheItem.CacheState status = audioService != null
                          && isCurrentFile(audioService.getCurrentItem().uri)
                          && audioService.isPlayingFromCache()
                        ? CacheItem.CacheState.PLAYING
                        : CacheItem.CacheState.STREAMING;
                    showCacheStatus(status);
                    startAudioService(intent);
                }
                else if (canDownload(item.uri)) {
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The seek position is saved before the download starts, so playback
                            // later can begin where the user left the bar.
                            audioCache.setProgress2(item.uri, getSeekProgress());
                            boolean startOK = audioCache.downloadFile(uri, true);
                            if (!startOK) {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_download,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                this, 
                                R.string.error_external_storage_not_available, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends PAUSE only when the service is on this playlist and this track. The cache is marked
     * PAUSED first, so the status survives the screen going away.
     */
    private void pausePlayback() {
        boolean currentPlaylistIsPlaylist = audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
        if (currentPlaylistIsPlaylist) {
            String url = getCurrentFileUrl();
            if (audioCache != null) {
                audioCache.setStatus(url, CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent(
                    "com.mivorio.dev137436.app386011.audio.action.PAUSE", 
                    null, 
                    getApplicationContext(), 
                    AudioService.class);
            startService(intent);
        }
    }

    /**
     * Falls back to 0 when the layout has no seek bar, which makes playback start from the
     * beginning.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Leaves the label visible, so stopping in the middle of a blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeText != null) currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows go-to-current-track while the service is on this playlist and its current index is a
     * track other than the shown one. The menu is invalidated only when visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null) {
            return;
        }

        boolean currentlyVisible = gotoTrackItem.isVisible();
        boolean shouldBeVisible = audioService != null
                && trackIndex != -1
                && isPlaylistActive()
                && (playlist == null || playlist.getCurrentIndex() != trackIndex); 
        if (currentlyVisible != shouldBeVisible) {
            gotoTrackItem.setVisible(shouldBeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Works out the Download, Cancel and Delete entries from the cache and invalidates the menu
     * only if something changed. The invalidation runs onPrepareOptionsMenu again, and that method
     * also applies the downloadsEnabled gate.
     */
    private void updateCacheMenuItems() {
        if (audioCache != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            boolean forceInvalidateMenu = false;
            AudioItem item = playlist.getItem(trackIndex);
            // A remote item that is already cached counts as not remote here, so it gets no
            // download or cancel option.
            boolean isRemote = item != null && item.isRemote() && !audioCache.isCached(fileUrl);
            // Download needs an uncached remote item in a state canDownload accepts.
            if (downloadItem != null) {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isRemote && canDownload(fileUrl);
                if (currentlyVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    forceInvalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                // Cancel is shown only while DOWNLOADING; QUEUED doesn't count here.
                boolean shouldBeVisible = isRemote && audioCache.getItem(fileUrl) == CacheItem.CacheState.DOWNLOADING;
                if (currentlyVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    forceInvalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean currentlyVisible = deleteItem.isVisible();
                // Delete is based on the raw remote flag, because a cached file is exactly the
                // case where it applies.
                boolean shouldBeVisible = item != null && item.isRemote() && audioCache.isCached(getCurrentFileUrl());
                if (currentlyVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    forceInvalidateMenu = true;
                }
            }
            if (forceInvalidateMenu) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            // Without a cache or a playlist, the three entries are hidden.
            boolean forceInvalidateMenu = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                forceInvalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                forceInvalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                forceInvalidateMenu = true;
            }
            if (forceInvalidateMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Context menus can be rebuilt on an existing menu, so adding an existing id is skipped to
     * prevent duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * Brings the seek bar, time labels and play buttons in line with the service. It uses live
     * values when the service is prepared on the shown track, and the cached position otherwise.
     * It also reinstalls the drag listener.
     */
    private void syncSeekBar() {
        // The seek bar is always looked up again rather than lazily, because onStop clears the
        // field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        
        boolean currentPlaylistIsPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean currentPlaylistAndIndexMatches = currentPlaylistIsPlaylist && audioService.trackIndex == trackIndex;
        boolean currentlyPlayingSamePlaylist = audioService.isPrepared();
        // The live branch also starts progressUpdater when the service is playing. That is how the
        // once-a-second loop begins after binding, after a start, or after resuming.
        if (currentlyPlayingSamePlaylist && currentPlaylistAndIndexMatches) {
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            // A duration of 0 or less shows as 0:00 rather than a formatted value.
            setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // When the service isn't live on this track, the last position saved in the cache is
            // shown. Without a cache or an item, only the bar is zeroed and the label is left
            // alone.
            AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCache != null && currentItem != null) {
                // Show the position saved in the cache for this file.
                int currentPosition = audioCache.getIndex(currentItem.uri);
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the old one on every sync. Programmatic setProgress calls arrive
        // with fromUser false and are ignored, so only drags act.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (!fromUser || audioService == null) return;

                boolean currentPlaylistIsPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // A drag seeks the service only if it is on the shown track. Otherwise just the
                // label and the saved position move, and the next play starts from there.
                if (currentPlaylistIsPlaylist && audioService.trackIndex == trackIndex) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatMillis(progress));
                if (audioCache != null) {
                    audioCache.setProgress2(getCurrentFileUrl(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Pause is shown only when the service plays the shown track, even while it plays another.
        boolean isPlaying = audioService.isPlaying() && currentPlaylistAndIndexMatches;
        updatePlayButtons(isPlaying);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // onCreate reads this back, and onStart then loads the track with it.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the controls from the stub, wires play and pause clicks and their context menus,
     * resolves the page id, restores the saved track index, loads the ad area and applies the
     * theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30100_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated layout's own id in place, so later lookups by its id still
            // work.
            stub.setInflatedId(View.NO_ID);

            // If inflation yields no view, the stub is hidden so it takes no space.
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play button, the pause button and the buttons container all open the same
            // context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (pageId == -1) {
            pageId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast30100");
        }

        if (savedInstanceState != null) {
            // The restored index is kept even when no playlist is present yet; onStart loads it
            // once a playlist is available.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30100_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The theme colour is used until onToolbarSwatchReady delivers a tint.
        applyTint(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbar colour of -1 leaves the backgrounds unchanged. The tint is always passed on, and a
     * tint of -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor2, int tintColor) {
        if (toolbarColor2 != -1) {
            this.toolbarColor = toolbarColor2;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTint(tintColor);
    }

    /**
     * The menu offers actions for the shown episode. Uncached remote episodes get download,
     * cancel, stream, pause and stop entries as their state allows; others get play, pause and
     * stop. Rewind needs a position above zero and Delete a cached file. Without a cache or
     * playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCache == null || playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        // Cached remote items are treated like local ones here, so they get Play instead of the
        // stream and download entries.
        boolean isRemoteAudioItem = item != null && item.isRemote() && !audioCache.isCached(getCurrentFileUrl());
        if (isRemoteAudioItem) {
            if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isDownloadPending(getCurrentFileUrl())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            String url = getCurrentFileUrl();
            CacheItem.CacheState status = audioCache != null
                ? audioCache.getItem(url)
                : CacheItem.CacheState.NONE;
            // Stream is hidden once the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean shouldAddStream =
                status != CacheItem.CacheState.STREAMING
                  && status != CacheItem.CacheState.DOWNLOADING
                  && status != CacheItem.CacheState.DOWNLOADED
                  && status != CacheItem.CacheState.PLAYING
                  && status != CacheItem.CacheState.PAUSED;
            if (shouldAddStream) {
                addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }

            boolean isCurrentTrack = isCurrentTrack();
            if (isCurrentTrack && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        else {
            // Without a bound service, isCurrentTrack is false, so this branch offers only Play.
            if (audioService == null) {
                boolean isCurrentTrack = isCurrentTrack();
                if (!isCurrentTrack || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                boolean isCurrentTrack = isCurrentTrack();
                if (!isCurrentTrack || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        if (seekBar != null) {
            int position = seekBar.getProgress();
            if (position > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
        }

        if (audioCache.isCached(getCurrentFileUrl())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Play, Stream and Download-and-play break out of the switch to reach the analytics call at
     * the end. The other cases return early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_PLAY:
            playWithMode(playMode);
            break;
        case MENU_STREAM:
            playWithMode(PlayMode.STREAM);
            break;
        case MENU_PAUSE:
            // Pause acts only on the shown track; a tap for another track is consumed and ignored.
            if (isCurrentTrack()) {
                pausePlayback();
            }
            return true;
        case MENU_STOP:
            if (isPlaylistActive()) {
                Intent intent = new Intent(
                    "com.mivorio.dev137436.app386011.audio.action.STOP", 
                    null, 
                    getApplicationContext(), 
                    AudioService.class);
                startService(intent);
            }
            return true;
        // Rewind seeks the service to 0 and clears the saved position of the item the playlist is
        // on, which is the one playing. The seek bar is reset only if that item is also the shown
        // track.
        case MENU_REWIND:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem whateverIsInProgress = playlist.getCurrentItem();
                    if (whateverIsInProgress != null) {
                        audioCache.setProgress2(whateverIsInProgress.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case MENU_DOWNLOAD_AND_PLAY:
            if (playlist == null) return true;
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem == null) return true;
            // A request code from RequestCodes.next() is used for the play PendingIntent. The
            // platform treats PendingIntents with the same request code and matching intents as
            // one.
            int requestCode = RequestCodes.next();
            PendingIntent playAudioIntent = Podcast30100.buildPlayIntent(
                Podcast30100_Episode.this,
                playlist,
                trackIndex,
                currentItem.title,
                requestCode);
            if (audioCache != null) {
                // With the cache bound the download starts directly. Otherwise the same request
                // goes to the cache service as a DOWNLOAD intent carrying the autoplay flag and
                // the play intent.
                audioCache.startDownload(getCurrentFileUrl(), false, true, playAudioIntent);
            }
            else {
                Intent intent = new Intent(
                    "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playAudioIntent);
                startService(intent);
            }
            break;
        case MENU_DOWNLOAD:
            if (audioCache != null) {
                audioCache.downloadFile(getCurrentFileUrl(), false);
            }
            else {
                Intent intent = new Intent(
                    "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case MENU_CANCEL_DOWNLOAD:
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentFileUrl());
            }
            return true;
        case MENU_DELETE:
            if (audioCache != null) {
                audioCache.deleteCachedFile(getCurrentFileUrl());
            }
            else {
                Intent intent = new Intent(
                    "com.mivorio.dev137436.app386011.AudioCache.action.DELETE", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Takes the playlist manager's current playlist when there is one, then loads the requested
     * track. An index of -1 keeps the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast30100_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Inflates the menu and keeps the four items the visibility helpers change. The share item is
     * removed unless sharing is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        // Same rewind as the context menu: the service goes to 0, the playing item's saved
        // position is cleared, and the bar is reset only for the shown track.
        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem whateverIsInProgress = playlist.getCurrentItem();
                    if (whateverIsInProgress != null) {
                        audioCache.setProgress2(whateverIsInProgress.uri, 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;
        case R.id.stop:
            // Stop needs only the same playlist, so it stops whichever of its tracks is playing.
            boolean currentPlaylistIsPlaylist = audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            if (currentPlaylistIsPlaylist) {
                Intent serviceIntent = new Intent(
                        "com.mivorio.dev137436.app386011.audio.action.STOP", 
                        null, 
                        getApplicationContext(), 
                        AudioService.class);
                startService(serviceIntent);
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                // A current index of -1 means the service has no track in this playlist, and a
                // toast says so.
                int indexToShow = playlist.getCurrentIndex();
                if (indexToShow != -1) {
                    loadTrack(indexToShow);
                }
                else {
                    Toast.makeText(
                        Podcast30100_Episode.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
            Toast.makeText(
                Podcast30100_Episode.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.download:
            if (audioCache != null) {
                audioCache.downloadFile(getCurrentFileUrl(), false);
            }
            else {
                intent = new Intent(
                    "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        case R.id.cancel_download:
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentFileUrl());
            }
            break;
        case R.id.delete:
            if (audioCache != null) {
                audioCache.deleteCachedFile(getCurrentFileUrl());
            }
            else {
                intent = new Intent(
                    "com.mivorio.dev137436.app386011.AudioCache.action.DELETE", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUrl());
                startService(intent);
            }
            break;
        // Shares "title (artist, album, date) url". The bracket holds whichever of artist, album
        // and date are present. For example, a title plus an artist and nothing else gives "title
        // (artist) url". Without a playlist, the activity title is shared instead.
        case R.id.share:
            String shareMessage = "";
            CharSequence title = getTitle();
            String description = title.toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String trackTitle = audioItem.title;
                    String trackArtist = audioItem.artist;
                    String trackAlbum = audioItem.album;
                    String trackDate = audioItem.date;
                    boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                    boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                    boolean hasDate = trackDate != null && trackDate.length() > 0;
                    if (hasArtist || hasAlbum || hasDate) {
                        String details = trackTitle + " (";
                        Date date;
                        if (hasArtist) {
                            details += trackArtist;
                            if (hasAlbum) {
                                details += ", " + trackAlbum;
                            }
                            if (hasDate) {
                                // A date that doesn't parse is dropped from the bracket, while the
                                // other parts stay.
                                date = DateParser.parse(trackDate);
                                if (date != null) {
                                    details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasAlbum) {
                            details += trackAlbum;
                            if (hasDate) {
                                date = DateParser.parse(trackDate);
                                if (date != null) {
                                    details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasDate) {
                            Date date1 = DateParser.parse(trackDate);
                            if (date1 != null) {
                                details += DateUtils.formatDateTime(this, date1.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        trackTitle = details + ")";
                    }
                    shareMessage = trackTitle + " ";
                    shareMessage += audioItem.uri;
                }
                // With a playlist but no item at trackIndex, shareMessage is still empty, so an
                // empty text is passed to listening_to.
                description = shareMessage;
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, description));
            startActivity(shareIntent);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Runs on every invalidation and sets visibility from scratch. Go-to-current-track is shown
     * when the service is on this playlist and its current index is neither -1 nor the shown
     * track. The download entries need downloadsEnabled, a cache and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean currentPlaylistIsPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentlyPlayingTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(
                        currentPlaylistIsPlaylist
                        && currentlyPlayingTrack != -1
                        && currentlyPlayingTrack != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCache != null && playlist != null) {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemote = item != null && item.isRemote() && !audioCache.isCached(fileUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(isRemote && canDownload(fileUrl));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateCacheMenuItems, Cancel is shown here for QUEUED as well as
                // DOWNLOADING.
                cancelDownloadItem.setVisible(isRemote && isDownloadPending(fileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.isCached(getCurrentFileUrl()));
            }
        }
        else {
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
     * Starts the service with the intent and binds with the same intent if not yet bound, so the
     * connection callback syncs the screen. When already bound, the seek bar is synced at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            syncSeekBar();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads the playlist and track, reads the preferred mode, binds both services, registers the
     * receivers and syncs the seek bar. onStop reverses each of these, so this sequence runs again
     * on every return to the screen.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast30100_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index;
            // A track index kept from before, or restored in onCreate, takes priority over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to Service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent(
                    "com.mivorio.dev137436.app386011.audio.action.START", 
                    null, 
                    getApplicationContext(), 
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev137436.app386011.AudioCache.action.START", 
                    null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(cacheIntent);
            bindService(
                    cacheIntent, 
                    cacheConnection, 
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeFile("Podcast30100_cache.dat");
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // clears the field, so every start registers exactly one.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioReceiver,
                        audioFilter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloadReceiver,
                        downloadFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(
                        cacheReceiver,
                        cacheFilter);
            }
        }

        // Syncs once the receivers are in place. If the audio service isn't bound yet, this
        // returns early and the connection callback syncs later.
        syncSeekBar();
    }

    /**
     * Saves the cache, releases both bindings, stops blinking and unregisters all three receivers.
     * Then it clears the cached views so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save runs first, while audioCache still refers to the bound service; it is cleared a
        // few lines below.
        AudioCacheService.requestSave(this, audioCache);

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        // onServiceConnected starts the blink timer again when the shown track is paused.
        stopBlinking();
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These two are dropped so the next start fetches them fresh; the other view fields are
        // kept.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30100_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout advLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, advLayout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker is asked with this activity and the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
