/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, rewind, stop,
 * share, download, cancel or delete it from buttons, menus and a seek bar. onStart binds an audio
 * playback service and an audio cache service and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both and unregisters the receivers. The pair playlist and
 * trackIndex selects the shown episode. showTrack fills the views from them, and the service
 * callbacks, receivers and menu handlers compare them with the service's playlist and track index
 * to decide whether an event concerns this episode. Seek positions are stored per file URI in the
 * cache service.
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
 * A detail screen built on MivorioActivity. The analytics, parent-reachability, toolbar and
 * content-view hooks near the end of the class are overrides of that base.
 */
public class Podcast28903_Episode extends MivorioActivity {
    /**
     * In onPrepareOptionsMenu, a false value hides the download, cancel and delete items. In the
     * context menu it only withholds the two download entries; the cancel entry does not depend on
     * it.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by every instance of this screen. It is created once in the static initializer and
     * consulted by isParentReachable.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker;
    /**
     * -1 means the id has not been looked up yet. onCreate fills it through ActivityIds only while
     * it is still -1.
     */
    int podcastId;
    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the menu exists,
     * which is why every use checks them for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Index of the shown episode in playlist, or -1 for none. showTrack sets it only after getItem
     * returns a non-null item, and onCreate restores it from the saved state bundle.
     */
    private int trackIndex;
    /**
     * May be replaced by the audio service's own Playlist instance when isSamePlaylist matches, so
     * that current index and state are then read from the object the service updates.
     */
    private Playlist playlist;
    /**
     * Set to false in the constructor. It decides in onCreateOptionsMenu whether the share item is
     * shown with an icon or removed.
     */
    private boolean hasShareAction;
    private int toolbarSwatchColor;
    /**
     * Both service references come from the binder's serviceRef and are null whenever the matching
     * binding is absent. Almost every method checks them before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * A "requested" flag is set before bindService and a "bound" flag in onServiceConnected.
     * onStart tests both so that it does not issue a second bind while the first is still pending.
     * onStop clears all four flags.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Defaults to STREAM and is replaced in every onStart from the preferences. The play button
     * and the Play context entry pass it to playTrack; the Stream entry always forces STREAM.
     */
    private PlayMode playbackSource;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers a receiver only when its field is null, and onStop unregisters it and nulls
     * the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The button and seek-bar views are looked up lazily. onStop nulls seekBar so that it is
     * fetched again after a restart.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Created in the constructor. It is used only to post the delayed status restore after a
     * cached file is deleted.
     */
    private final Handler handler;
    private ProgressBar downloadProgress;
    private TextView statusView;
    private TextView totalTimeView;
    /**
     * Holds a fixed default until applyTintColor overwrites it with a passed colour or the toolbar
     * theme's text colour.
     */
    private int tintColor;
    /**
     * Single listener instances, so that updatePlayPauseButtons can swap the buttons row between
     * the pause and play handlers.
     */
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    /**
     * Cached by setCurrentTimeText on first use. The blink task and stopTitleBlink both do nothing
     * with it while it is still null.
     */
    private TextView currentTimeView;
    // Whether the next blink tick shows the current time again
    private boolean blinkVisible;

    /**
     * Reconciles this screen's playlist with the one the audio service holds as soon as the
     * binding completes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder's reference yields no service, the method returns with serviceBound
            // still false. onStop still unbinds, because the request flag stays set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if(audioService == null) {
                return;
            }

            serviceBound = true;
            // The seek bar is synced before the playlists are compared, so the position reflects
            // the service's state at connect time.
            refreshSeekBar();
            // Two paths follow. With a playlist on screen, the screen's and the service's
            // playlists are reconciled. Without one, the service's playlist may be adopted, but
            // only if it belongs to this screen.
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same playlist the screen switches to the service's instance instead
                    // of pushing its own, so the service's current index is kept.
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else if(servicePlaylist.state != AudioService.PlaybackState.Preparing
                            && servicePlaylist.state != AudioService.PlaybackState.Playing
                            && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    // An empty or absent service playlist is simply replaced by this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The "go to current track" visibility depends on audioService, which has only now
                // become non-null, so the menu is rebuilt.
                supportInvalidateOptionsMenu();
                // Resumes the paused-state blink when the service is paused on exactly the shown
                // episode. Both the index and the item identity must match.
                if(audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if(currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                        startTitleBlink();
                    }
                }

                return;
            }

            // Adopts the service's playlist only when it is non-empty, has player type 2, and its
            // className equals this class's name or its ownerName occurs in it. It then shows the
            // service's current track.
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String className = Podcast28903_Episode.this.getClass().getName();
                if(className.equals(servicePlaylist.className) || className.contains(servicePlaylist.ownerName)) {
                    playlist = servicePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the references are cleared here. The request flag stays set, so onStop still
            // calls unbindService.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Selects this podcast's cache data in the cache service and then refreshes status, seek
     * position and menu for the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Marked bound even when serviceRef yields nothing, so the unbind in onStop still
            // runs.
            audioCacheBound = true;
            if(audioCacheService != null) {
                // The shared cache file is selected first and the podcast's own file is merged
                // into it. onStart repeats the same pair when the binding is already alive, and
                // the LOADED broadcast is accepted for either name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast28903_cache.dat");
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // When the audio service is already on this track, refreshSeekBar shows
                        // the live position. The stored position is restored only for other
                        // tracks, so it cannot overwrite live progress.
                        boolean isCurrentTrack = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if(!isCurrentTrack) {
                            restoreSeekPosition(audioItem.uri);
                        }
                    }

                    // Cache state is now known, so the download, cancel and delete items can be
                    // set.
                    updateMenuItemVisibility();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Started when playback pauses on the shown track and stopped by stopTitleBlink and onDestroy.
     * It does nothing until currentTimeView has been looked up.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? 0 : 4);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar once per second while the service is playing. It reposts itself only
     * while isPlaying stays true and the seekBar field is non-null, so pausing, stopping or onStop
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // The bar is moved only when the service is on the shown track. For other tracks
                // the loop keeps running while playing, but it leaves the bar alone.
                boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.trackIndex == trackIndex;
                if(isCurrentTrack) {
                    int position = audioService.getPosition();
                    // A position of zero or below is shown as the start, 0:00.
                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if(audioService.isPlaying()) {
                    // Posted through the seek bar's handler. After onStop nulls the field, the
                    // next run finds seekBar null and stops.
                    seekBar.postDelayed(Podcast28903_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    public Podcast28903_Episode() {
        super();
        // -1 is the "not set" marker for both the podcast id and the track index. The rest of the
        // class tests against it.
        this.podcastId = -1;
        this.trackIndex = -1;
        this.hasShareAction = false;
        this.playbackSource = PlayMode.STREAM;
        // The Handler binds to the looper of the thread that constructs the activity, which is the
        // thread that posts the delayed status restore.
        this.handler = new Handler();
        this.tintColor = 0xDFFFFFFF;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
    }

    static {
        // One checker is created for the class as a whole and reused by every instance through
        // isParentReachable.
        Podcast28903_Episode.parentChecker = new MivorioActivity.ParentReachabilityChecker();
    }

    public void onCreate(Bundle savedInstanceState) {
        // Broadcasts from the services arrive through this process-local manager. onStart and
        // onStop register and unregister with it.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast28903_activity_title);
        // The stub is inflated before the findViewById calls below, so any views its layout adds
        // already exist for them.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(-1);
            View v = musicControls.inflate();
            // A failed inflation hides the stub instead of leaving an empty placeholder.
            if(v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering for the context menu makes a long press on play, pause or the buttons
            // row open onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        if(this.podcastId == -1) {
            // The id is resolved from the parent podcast's class name once; later onCreate calls
            // keep the existing value.
            this.podcastId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast28903");
        }

        if(savedInstanceState != null) {
            // The saved index is restored here, and onStart shows it because a non -1 trackIndex
            // takes precedence over the intent's TRACK_INDEX.
            this.trackIndex = savedInstanceState.getInt("Track");
            if(this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        // When a playlist is present but no track, the intent's TRACK_INDEX chooses one from the
        // manager's current playlist. showTrack ignores -1 or any index the playlist has no item
        // for.
        if(this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if(intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast28903_PlaylistManager.getCurrentPlaylist();
                this.showTrack(trackIndex);
            }
        }

        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        this.setVolumeControlStream(3);
        // -1 asks applyTintColor to take the toolbar theme's text colour rather than a supplied
        // tint.
        this.applyTintColor(-1);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // -1 is saved when no episode is shown, and it restores as "no track".
        outState.putInt("Track", this.trackIndex);
    }

    protected void onStart() {
        super.onStart();
        // The screen falls back to the manager's current playlist whenever none was set by
        // onNewIntent or an earlier start.
        if(this.playlist == null) {
            this.playlist = Podcast28903_PlaylistManager.getCurrentPlaylist();
        }

        if(this.playlist != null) {
            int trackIndex;
            // An index already held, whether restored or shown before, wins over the intent. The
            // intent is read only when trackIndex is still -1.
            if(this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                this.showTrack(trackIndex);
            }
            else {
                Intent intent = this.getIntent();
                if(intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1) {
                        this.showTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start, so a default play mode changed on the preferences screen applies
        // after returning here.
        this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        // This only binds; no startService is issued. Playback requests call startService through
        // startAndBindService instead.
        if(!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.audioCacheBound && !this.audioCacheBindRequested) {
            this.audioCacheBindRequested = true;
            Intent cacheServiceIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds, until it stops itself or is stopped.
            this.startService(cacheServiceIntent);
            this.bindService(cacheServiceIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.mergeFile("Podcast28903_cache.dat");
        }

        // onStop nulls each receiver, so these blocks create and register fresh receivers on every
        // start.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if(this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloadFilter);
            }
        }

        if(this.audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if(this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
            }
        }

        // Syncs the seek bar when a binding is already alive. Without one, refreshSeekBar does
        // nothing and the connection callback calls it later.
        this.refreshSeekBar();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            // Replacing the stored intent makes later getIntent calls in onStart read the new
            // TRACK_INDEX.
            this.setIntent(intent);
            Playlist currentPlaylist = Podcast28903_PlaylistManager.getCurrentPlaylist();
            // The playlist is replaced only when the manager has one, so a null from the manager
            // keeps the current playlist.
            if(currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An index of -1 leaves the shown episode unchanged.
            if(trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * The cache is asked to save before the binding is dropped, while audioCacheService may still
     * be set. Unbinding happens if a binding completed or was requested, and the flags are reset so
     * the next onStart binds again.
     */
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, this.audioCacheService);
        if(this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }

        if(this.audioCacheBound || this.audioCacheBindRequested) {
            this.unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheBindRequested = false;
            this.audioCacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if(this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Dropping the cached views forces a fresh lookup after restart and ends the progress
        // loop, which stops once the seekBar field is null.
        this.statusView = null;
        this.seekBar = null;
    }

    protected void onDestroy() {
        // The blink task is stopped before the activity is torn down, so it no longer toggles a
        // view of a destroyed screen.
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Kept as fields so that updateMenuItemVisibility and updateGoToTrackItem can change
        // visibility without waiting for onPrepareOptionsMenu.
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // When hasShareAction is false, the share item is removed from the inflated menu instead
        // of being hidden.
        if(this.hasShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        if(this.goToCurrentTrackItem != null) {
            // "Go to current track" shows only when both objects exist, the service plays the same
            // playlist, the playlist has a current index, and that index differs from the shown
            // one. For example, with the service on index 3 and the screen on 1, it shows.
            if((this.playlist == null || this.audioService == null)) {
                this.goToCurrentTrackItem.setVisible(false);
            }
            else {
                boolean result = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.goToCurrentTrackItem.setVisible(result && currentIndex != -1 && currentIndex != this.trackIndex);
            }
        }

        AudioItem mp3File = null;
        boolean canDownload = false;
        // All three cache actions need downloadsEnabled, a bound cache service and a playlist;
        // without them, every one is hidden.
        if((Podcast28903_Episode.downloadsEnabled) && this.audioCacheService != null && this.playlist != null) {
            String track = this.getCurrentFileUri();
            mp3File = this.playlist.getItem(this.trackIndex);
            // Downloading applies only to a cacheable item that is not yet cached. Download and
            // cancel both build on this flag.
            if(mp3File != null && mp3File.isCacheable() && !this.audioCacheService.isCached(track)) {
                canDownload = true;
            }

            if(this.downloadItem != null) {
                // Download also needs the file not to be queued, downloading, downloaded or
                // playing, according to isDownloadable.
                this.downloadItem.setVisible(canDownload && this.isDownloadable(track));
            }

            if(this.cancelDownloadItem != null) {
                // Cancel shows while the uncached file is queued or downloading.
                this.cancelDownloadItem.setVisible(canDownload && this.isQueuedOrDownloading(track));
            }

            if(this.deleteItem != null) {
                // Delete is the complement: a cacheable item that is cached.
                this.deleteItem.setVisible(mp3File != null && mp3File.isCacheable() && this.audioCacheService.isCached(track));
            }
        }
        else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.delete: {
                // With the cache service bound the call is direct; otherwise the same request goes
                // out as a service intent carrying the URI, so the action works before the binding
                // completes.
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(this.getCurrentFileUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(intent);
                }

                return true;
            }
            case R.id.download: {
                if(this.audioCacheService != null) {
                    // The false argument here matches the AUTOPLAY false extra sent in the unbound
                    // path.
                    this.audioCacheService.downloadFile(this.getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            }
            case R.id.goto_current_track: {
                int currentIndex;
                if(this.playlist != null) {
                    // Jumps to the playlist's current index, which reflects the service's track
                    // once the service's instance has been adopted. -1 shows a toast instead.
                    currentIndex = this.playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        this.showTrack(currentIndex);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            }
            case R.id.rewind: {
                // Rewind acts only when the service plays this playlist. It resets the service to
                // 0 and clears the stored progress of the playlist's current item, not necessarily
                // the shown one.
                if(this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if((this.audioCacheService != null) && (this.playlist != null)) {
                        AudioItem currentFile = this.playlist.getCurrentItem();
                        if(currentFile != null) {
                            this.audioCacheService.setProgress2(currentFile.uri, 0);
                        }
                    }

                    // The visible bar and time are reset only when the shown episode is the
                    // service's track; otherwise they keep that episode's own position.
                    if((this.getSeekBar() != null) && (this.isCurrentTrackActive())) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            case R.id.share: {
                // Builds "title (artist, album, date) uri", leaving out empty parts. For example,
                // with artist A and no album or date it yields "Ep (A) " followed by the URI. A
                // date that DateParser cannot parse is dropped.
                String shareText = "";
                String fileName = this.getTitle().toString();

                if(this.playlist != null) {
                    AudioItem currentFile = this.playlist.getItem(this.trackIndex);
                    if(currentFile != null) {
                        String fileTitle = currentFile.title;
                        String artist = currentFile.artist;
                        String album = currentFile.album;
                        String date = currentFile.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if(hasArtist || hasAlbum || hasDate) {
                            fileTitle = fileTitle + " (";
                            if(hasArtist) {
                                fileTitle = fileTitle + artist;
                                if(hasAlbum) {
                                    fileTitle = fileTitle + ", " + album;
                                }

                                if(hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if(parsedDate != null) {
                                        fileTitle = fileTitle + ", " + android.text.format.DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                                    }
                                }
                            }
                            else if(hasAlbum) {
                                fileTitle = fileTitle + album;
                                if(hasDate) {
                                    Date parsedDate2 = DateParser.parse(date);
                                    if(parsedDate2 != null) {
                                        fileTitle = fileTitle + ", " + android.text.format.DateUtils.formatDateTime(this, parsedDate2.getTime(), 524304);
                                    }
                                }
                            }
                            else if(hasDate) {
                                Date parsedDate3 = DateParser.parse(date);
                                if(parsedDate3 != null) {
                                    fileTitle = fileTitle + android.text.format.DateUtils.formatDateTime(this, parsedDate3.getTime(), 524304);
                                }
                            }

                            fileTitle = fileTitle + ")";
                        }

                        fileTitle = fileTitle + " ";
                        shareText = fileTitle + currentFile.uri;
                    }

                    // With a playlist, the built text replaces the activity title as the name in
                    // the shared message.
                    fileName = shareText;
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // Sends a plain-text SEND intent whose text is the listening_to string formatted
                // with the name.
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{fileName}));
                this.startActivity(intent);
                return true;
            }
            case R.id.cancel_download: {
                // Cancel works only through a bound cache service; unlike delete and download,
                // there is no intent fallback.
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }

                return true;
            }
            case R.id.stop: {
                // Stop is sent as a service intent and only when the service plays this playlist.
                if(this.isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;
        int itemId = item.getItemId();
        switch(itemId) {
            case 11: {
                // Download and play selected
                if(this.playlist != null) {
                    audioItem = this.playlist.getItem(this.trackIndex);
                    if(audioItem == null) {
                        return true;
                    }

                    // A fresh request code keeps this PendingIntent distinct from ones built
                    // earlier, so each download carries its own play intent.
                    int currentRequestCode = RequestCodes.next();
                    // The cache service receives this PendingIntent to play the episode after the
                    // download finishes; the unbound path passes it as the AUTOPLAY_INTENT extra.
                    PendingIntent pendingIntent = Podcast28903.buildPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, currentRequestCode);
                    if(this.audioCacheService != null) {
                        this.audioCacheService.startDownload(this.getCurrentFileUri(), false, true, pendingIntent);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileUri());
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(intent);
                    }

                    // The break leads to the shared tail below, while a null playlist returns true
                    // at once.
                    break;
                }

                return true;
            }
            case 13: {
                // Cancel download
                if(this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFileUri());
                }

                return true;
            }
            case 12: {
                // Download selected
                if(this.audioCacheService != null) {
                    this.audioCacheService.downloadFile(this.getCurrentFileUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            }
            case 19: {
                // Delete selected
                if(this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(this.getCurrentFileUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileUri());
                    this.startService(intent);
                }

                return true;
            }
            case 17: {
                // Stop selected
                if(this.isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }

                return true;
            }
            case 18: {
                // Rewind selected
                if(this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if(this.audioCacheService != null && this.playlist != null) {
                        audioItem = this.playlist.getCurrentItem();
                        if(audioItem != null) {
                            this.audioCacheService.setProgress2(audioItem.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            case 14: {
                // Stream selected
                this.playTrack(PlayMode.STREAM);
                break;
            }
            case 16: {
                // Pause selected
                if(this.isCurrentTrackActive()) {
                    // Pausing is offered only for the service's current track, matching the
                    // condition inside pausePlayback.
                    this.pausePlayback();
                }

                return true;
            }
            case 15: {
                // Play selected
                this.playTrack(this.playbackSource);
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Reached only by the entries that break out of the switch: Download and play, Stream and
        // Play.
        this.getActivityTitleForAnalytics();
        return true;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The super call runs first; a null menu then ends the method before any entry is added.
        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Entries are added only with both a cache service and a playlist; otherwise the menu has
        // just its header.
        if(this.audioCacheService != null && this.playlist != null) {
            AudioItem mp3File = this.playlist.getItem(this.trackIndex);
            // This branch covers a cacheable episode that is not cached yet, so download, cancel
            // and stream entries can apply.
            if(mp3File != null && mp3File.isCacheable() && !this.audioCacheService.isCached(this.getCurrentFileUri())) {
                if((Podcast28903_Episode.downloadsEnabled) && this.isDownloadable(this.getCurrentFileUri())) {
                    this.addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    this.addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if(this.isQueuedOrDownloading(this.getCurrentFileUri())) {
                    this.addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState cacheState = this.audioCacheService.getItem(this.getCurrentFileUri());
                // Streaming is offered unless the cache already reports the file as streaming,
                // downloading, downloaded, playing or paused.
                boolean canStream = ((cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) && (cacheState != CacheItem.CacheState.PAUSED));
                if(canStream) {
                    this.addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    this.addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if(this.isCurrentTrackActive() && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
                    this.addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if(this.audioService == null) {
                if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    this.addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                // With a service, Play appears unless the shown track is already playing, while
                // Pause and Stop need it to be the service's current track.
                if(!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                    this.addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }

                if(this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    this.addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if(this.isCurrentTrackActive() && ((this.audioService.isPlaying()) || (this.audioService.isPaused()))) {
                    this.addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind depends only on a non-zero seek-bar position, whatever the playback state.
            if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                this.addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            if(this.audioCacheService.isCached(this.getCurrentFileUri())) {
                this.addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Looking the id up first keeps the same entry from being added twice when the menu is
     * populated again.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringId) {
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast28903_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The shared checker decides reachability; the string passed is handed over unchanged.
     */
    protected boolean isParentReachable() {
        return Podcast28903_Episode.parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        // -1 means no swatch colour; the backgrounds stay unchanged, but the tint is still
        // applied.
        if(swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout musicRow = (LinearLayout) this.findViewById(R.id.music_controls);
            if(musicRow != null) {
                musicRow.setBackgroundColor(this.toolbarSwatchColor);
            }

            LinearLayout headerRow = (LinearLayout) this.findViewById(R.id.episode_header);
            if(headerRow != null) {
                headerRow.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        // A tint of -1 makes applyTintColor fall back to the toolbar theme's text colour.
        this.applyTintColor(tintColor);
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Looked up again after onStop, which nulls the field. Callers use the field directly once
     * this returns non-null.
     */
    private SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
        }

        return this.seekBar;
    }

    /**
     * The cache service's state wins unless it is NONE; without a bound cache service the fallback
     * is always returned. For example, DOWNLOADED beats a PLAYING fallback, while NONE yields the
     * fallback.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheItem.CacheState fallback) {
        CacheItem.CacheState cachedState = this.audioCacheService != null ? this.audioCacheService.getItem(fileUri) : CacheItem.CacheState.NONE;
        return cachedState != CacheItem.CacheState.NONE ? cachedState : fallback;
    }

    private void applyTintColor(int tintColor) {
        // A supplied tint is stored directly; -1 reads the toolbar theme's text colour, and a
        // missing theme attribute keeps the previous tint.
        if(tintColor != -1) {
            this.tintColor = tintColor;
        }
        else {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
            }
        }

        // The same tint goes to both icons as a SRC_IN colour filter, which paints the icon's
        // shape in the tint colour, and to five text views.
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }

        TextView statusText = (TextView) this.findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(this.tintColor);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.tintColor);
        }

        TextView trackText = (TextView) this.findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(this.tintColor);
        }

        TextView dateText = (TextView) this.findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    /**
     * Compares against the shown episode's URI, not the service's current item. Null or empty
     * input is false, so the empty URI returned for "no episode" never matches.
     */
    private boolean isPlayingFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(this.getCurrentFileUri());
    }

    /**
     * Without a cache service nothing counts as downloadable. Any cache state other than these
     * four, including NONE, allows a download.
     */
    private boolean isDownloadable(String fileUri) {
        if(this.audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = this.audioCacheService.getItem(fileUri);
        return cacheState != CacheItem.CacheState.QUEUED
                && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED
                && cacheState != CacheItem.CacheState.PLAYING;
    }

    /**
     * Only QUEUED and DOWNLOADING count; both are false without a cache service.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if(this.audioCacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheState = this.audioCacheService.getItem(fileUri);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    private void startAndBindService(Intent intent) {
        // startService runs before binding, so the playback service keeps running after this
        // screen unbinds in onStop.
        this.startService(intent);
        // An existing binding needs no new bind, but the seek bar is refreshed because the service
        // is about to change track or position.
        if(!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.refreshSeekBar();
        }

    }

    private void playTrack(PlayMode playSource) {
        // Playback needs a playlist and an index that the playlist accepts; otherwise nothing
        // happens.
        if(this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }

        // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra refers
        // into the right list.
        if(this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
        }

        AudioItem audioItem = this.playlist.getItem(this.trackIndex);
        if(audioItem == null) {
            return;
        }

        // Local files and assets play directly from the seek-bar position, without any cache
        // checks.
        if(audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            // The seek-bar progress becomes SEEK_TO and is stored in the cache, so playback
            // resumes where the bar stands; for example, a bar at 90000 sends 90000.
            int seekPosition = this.getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
            if(this.audioCacheService != null) {
                this.audioCacheService.setProgress2(audioItem.uri, seekPosition);
            }
            // The status is set before the service confirms, and the STATE_CHANGED broadcast later
            // replaces it.
            this.setStatusState(CacheItem.CacheState.PLAYING);
            this.startAndBindService(intent);
            return;
        }

        // Live streams and non-cacheable remote items are not started from here.
        if(audioItem.isLiveStream() || !audioItem.isCacheable()) {
            return;
        }

        if(this.audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // A cached file plays from the cache. The label is STREAMING only when the service is
        // already on this file and reports that it is streaming.
        if(this.audioCacheService.isCached(audioItem.uri)) {
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            int seekPosition = this.getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
            this.audioCacheService.setProgress2(audioItem.uri, seekPosition);
            this.setStatusState(this.audioService != null && this.isPlayingFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()
                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            this.startAndBindService(intent);
            return;
        }

        // Streaming mode plays without downloading. The label is PLAYING only when the service
        // already plays this file from the cache.
        if(playSource == PlayMode.STREAM) {
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.trackIndex);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            int seekPosition = this.getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
            this.audioCacheService.setProgress2(audioItem.uri, seekPosition);
            this.setStatusState(this.audioService != null && this.isPlayingFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache()
                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
            this.startAndBindService(intent);
            return;
        }

        // Any other mode downloads the file first. The position is stored beforehand, so later
        // playback resumes from it.
        if(this.isDownloadable(audioItem.uri)) {
            String fileUri = audioItem.uri;
            if(fileUri != null && fileUri.length() > 0) {
                // Without external storage, a toast explains it and no download starts.
                if(StorageUtils.isExternalStorageAvailable()) {
                    this.audioCacheService.setProgress2(audioItem.uri, this.getSeekPosition());
                    // A false return from downloadFile means the download did not start, which is
                    // reported with a toast.
                    if(!this.audioCacheService.downloadFile(fileUri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the shown episode's URI, or an empty string when there is no playlist or item.
     * Receivers compare against this value, and empty URIs in broadcasts are filtered out first.
     */
    private String getCurrentFileUri() {
        if(this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if(audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    private int getSeekPosition() {
        // The value uses the seek bar's units, whose maximum showTrack sets to the duration in
        // seconds times 1000.
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Applies the menu rules without waiting for the menu to be prepared, and calls
     * supportInvalidateOptionsMenu only if a visibility actually changed. The invalidation then
     * reruns onPrepareOptionsMenu with its own rules.
     */
    private void updateMenuItemVisibility() {
        boolean needsOptionsMenuRefresh = false;
        // Without a cache service or a playlist, all three items are hidden, and a refresh is
        // requested only for those that were visible.
        if(this.audioCacheService == null || this.playlist == null) {
            if(this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                needsOptionsMenuRefresh = true;
            }

            if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                needsOptionsMenuRefresh = true;
            }

            if(this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                needsOptionsMenuRefresh = true;
            }
        }
        else {
            String activeFileUri = this.getCurrentFileUri();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean shouldShowDownloadActions = audioItem != null && audioItem.isCacheable() && !this.audioCacheService.isCached(activeFileUri);
            if(this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean shouldShow = shouldShowDownloadActions && this.isDownloadable(activeFileUri);
                if(visible != shouldShow) {
                    this.downloadItem.setVisible(shouldShow);
                    needsOptionsMenuRefresh = true;
                }
            }

            if(this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                // Here cancel is shown only while the file is DOWNLOADING; onPrepareOptionsMenu
                // also accepts QUEUED.
                boolean shouldShow = shouldShowDownloadActions && this.audioCacheService != null && this.audioCacheService.getItem(activeFileUri) == CacheItem.CacheState.DOWNLOADING;
                if(visible != shouldShow) {
                    this.cancelDownloadItem.setVisible(shouldShow);
                    needsOptionsMenuRefresh = true;
                }
            }

            if(this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean shouldShow = audioItem != null && audioItem.isCacheable() && this.audioCacheService.isCached(activeFileUri);
                if(visible != shouldShow) {
                    this.deleteItem.setVisible(shouldShow);
                    needsOptionsMenuRefresh = true;
                }
            }
        }

        if(needsOptionsMenuRefresh) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void updateCacheStatus(String fileUri) {
        if(this.audioCacheService != null) {
            // Shows the cache service's stored state for the file; nothing changes without a
            // binding.
            this.setStatusState(this.audioCacheService.getItem(fileUri));
        }
    }

    private void showTrack(int index) {
        if(this.playlist != null) {
            // An index with no item changes nothing, and trackIndex keeps its previous value.
            AudioItem audioItem = this.playlist.getItem(index);
            if(audioItem != null) {
                this.trackIndex = index;
                CharSequence title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                // A parsable date is shown as a relative span, such as a few days ago, while an
                // unparsable one is shown as the raw text.
                if(audioItem.date != null && audioItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if(parsedDate != null) {
                        date = android.text.format.DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), 60000, 327680).toString();
                    }
                    else {
                        date = audioItem.date;
                    }
                }

                TextView titleText = (TextView) this.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(title);
                }

                String trackFilename = "";
                TextView trackText = (TextView) this.findViewById(R.id.track_text);
                if(this.trackIndex != -1 && this.playlist != null) {
                    // Shown one-based, so index 2 of a 10-item playlist reads as 3 of 10.
                    trackFilename = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size())});
                    if(trackText != null) {
                        trackText.setText(trackFilename);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if(trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) this.findViewById(R.id.date_text);
                if(date != null && date.length() > 0) {
                    if(dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else if(dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) this.findViewById(R.id.description_text);
                if(descriptionText != null) {
                    // Falls back to the no_description string when the item has no description.
                    descriptionText.setText((description != null) ? description : this.getString(R.string.no_description));
                }

                TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.findViewById(R.id.artist_text);
                String artist = "";
                if(artist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status is shown from the cache first. The service state further down can
                // overwrite it.
                this.updateCacheStatus(audioItem.uri);
                CacheItem.CacheState cacheState = this.audioCacheService != null ? this.audioCacheService.getItem(audioItem.uri) : CacheItem.CacheState.NONE;
                // Any leftover download bar from an earlier episode is hidden unless this file is
                // downloading.
                if(cacheState != CacheItem.CacheState.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // A duration of zero or below leaves the total time and the bar's maximum
                // unchanged. Otherwise 1800 seconds, for example, gives 30:00 and a maximum of
                // 1800000.
                if(audioItem.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if(this.getSeekBar() != null) {
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // The stored position is applied first; for a playing track, refreshSeekBar below
                // replaces it with the live one.
                this.restoreSeekPosition(audioItem.uri);

                this.updateGoToTrackItem();
                this.updateMenuItemVisibility();
                // Play/pause buttons, blink and status follow the service state. Preparing shows
                // "buffering" only for a cacheable item that is not cached, and states other than
                // the four listed change nothing.
                if(this.audioService != null) {
                    this.updatePlayPauseButtons(this.audioService.isPlaying());
                    AudioService.PlaybackState serviceState = this.audioService.getState();
                    if(serviceState == AudioService.PlaybackState.Playing) {
                        this.refreshSeekBar();
                        this.stopTitleBlink();
                        String fileUri = this.getCurrentFileUri();
                        CacheItem.CacheState activeState = this.resolveCacheState(fileUri, CacheItem.CacheState.PLAYING);
                        this.setStatusState(activeState);
                    }
                    else if(serviceState == AudioService.PlaybackState.Paused) {
                        this.startTitleBlink();
                        this.setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if(serviceState != AudioService.PlaybackState.Stopped) {
                        if(serviceState == AudioService.PlaybackState.Preparing) {
                            this.stopTitleBlink();
                            if(this.playlist != null) {
                                AudioItem item = this.playlist.getItem(this.trackIndex);
                                if(item != null && item.isCacheable() && !(this.audioCacheService != null && this.audioCacheService.isCached(item.uri))) {
                                    this.setStatusMessage(this.getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    else {
                        this.resetSeekBar();
                        this.stopTitleBlink();
                        String fileUri = this.getCurrentFileUri();
                        CacheItem.CacheState activeState = this.resolveCacheState(fileUri, CacheItem.CacheState.STOPPED);
                        this.setStatusState(activeState);
                    }
                }

                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityIds.getName(this, this.podcastId)).append(")");
            }
        }
    }

    private void refreshSeekBar() {
        // Always re-fetched, and nothing happens without a service. The live branch needs the
        // service prepared and on the shown track; otherwise the position stored in the cache is
        // shown.
        this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
        if(this.seekBar != null && this.audioService != null) {
            boolean isCurrentPlaylist = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist && this.audioService.trackIndex == this.trackIndex;
            int duration;
            int currentPosition;
            if((this.audioService.isPrepared()) && isCurrentTrack) {
                // For the live track, the bar's maximum is the service's duration, in the same
                // units as getPosition.
                duration = this.audioService.getDuration();
                this.seekBar.setMax(duration);
                currentPosition = this.audioService.getPosition();
                String timeText;
                if(currentPosition > 0) {
                    this.seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.formatMillis(currentPosition);
                }
                else {
                    this.seekBar.setProgress(0);
                    timeText = "0:00";
                }

                this.setCurrentTimeText(timeText);
                duration = this.audioService.getDuration();
                String durationText = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
                this.setTotalTimeText(durationText);
                if(this.audioService.isPlaying()) {
                    // Starts the one-second progress loop when the service is playing;
                    // progressUpdater keeps it going.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }

            }
            else {
                int cachedIndex;
                AudioItem currentFile = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                if(this.audioCacheService != null && currentFile != null) {
                    // The stored position for the file; zero or less shows 0:00, and without a
                    // cache service or item only the bar is reset.
                    cachedIndex = this.audioCacheService.getIndex(currentFile.uri);
                    String timeText;
                    if(cachedIndex > 0) {
                        this.seekBar.setProgress(cachedIndex);
                        timeText = TimeFormatter.formatMillis(cachedIndex);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                }
                else {
                    this.seekBar.setProgress(0);
                }
            }

            // The listener is attached again on every refresh, so the newest one replaces the
            // earlier one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The service seeks only when it is on the shown track,
                    // but the position is always stored, so a later play starts from it.
                    if (fromUser && audioService != null) {
                        boolean isPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isPlaylist && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause shows only when the service is playing the shown track.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentTrack);
        }

    }

    private void restoreSeekPosition(String fileUri) {
        int seekPosition;
        if(this.audioCacheService != null) {
            seekPosition = this.audioCacheService.getIndex(fileUri);
            // A stored position of zero or less leaves the bar and time untouched.
            if(seekPosition > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(seekPosition);
                String progressText = TimeFormatter.formatMillis(seekPosition);
                this.setCurrentTimeText(progressText);
            }
        }
    }

    private void setCurrentTimeText(String progressText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = ((TextView)this.findViewById(R.id.time_current));
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(progressText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = ((TextView)this.findViewById(R.id.time_total));
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void updateGoToTrackItem() {
        if(this.goToCurrentTrackItem != null) {
            boolean isVisible = this.goToCurrentTrackItem.isVisible();
            // Mirrors the visibility rule in onPrepareOptionsMenu, but also needs a shown track,
            // and invalidates the menu only when the visibility changes.
            boolean shouldBeVisible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && (playlist == null || this.playlist.getCurrentIndex() != this.trackIndex);
            if(isVisible != shouldBeVisible) {
                this.goToCurrentTrackItem.setVisible(shouldBeVisible);
                this.supportInvalidateOptionsMenu();
            }

        }
    }

    private void resetSeekBar() {
        if(this.getSeekBar() != null) {
            this.seekBar.setProgress(0);
        }

        // The time text is reset even when no seek bar exists.
        this.setCurrentTimeText("0:00");
    }

    /**
     * True when the service plays this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown index.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        if(this.playButton == null) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }

        if(this.pauseButton == null) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            // Tapping the buttons row does what the visible button does: pause while playing, play
            // otherwise.
            this.buttonsView.setOnClickListener((isPlaying) ? this.pauseClickListener : this.playClickListener);
        }

        if(this.playButton != null) {
            // Exactly one of play and pause is shown, according to isPlaying.
            this.playButton.setVisibility((isPlaying) ? 8 : 0);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility((isPlaying) ? 0 : 8);
        }

    }

    private void pausePlayback() {
        // Acts only when the service is on the shown track of this playlist.
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
            if(this.audioCacheService != null) {
                // The cache status is set to PAUSED before the PAUSE intent goes out.
                this.audioCacheService.setStatus(this.getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
        }

    }

    private void setStatusState(CacheItem.CacheState cacheState) {
        if(this.statusView == null) {
            this.statusView = ((TextView)this.findViewById(R.id.status_text));
        }

        if(this.statusView != null) {
            // STOPPED and READY clear the status line; every other state shows its label.
            if((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY)) {
                this.statusView.setText("");
            }
            else {
                this.statusView.setText(cacheState.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if(this.statusView == null) {
            this.statusView = ((TextView)this.findViewById(R.id.status_text));
        }

        if(this.statusView != null) {
            this.statusView.setText(message);
        }

    }

    private void hideDownloadProgress() {
        if(this.downloadProgress == null) {
            this.downloadProgress = ((ProgressBar)this.findViewById(R.id.download_progress));
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateDownloadProgress(int progress, int max) {
        if(this.downloadProgress == null) {
            this.downloadProgress = ((ProgressBar)this.findViewById(R.id.download_progress));
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            // The bar disappears once progress reaches max; for example, 50 of 100 stays visible
            // and 100 of 100 hides it.
            this.downloadProgress.setVisibility(progress < max ? 0 : 8);
        }
    }

    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // Pause shows only for Playing. Any other state, including ones not handled below, shows
        // play.
        this.updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if(state == AudioService.PlaybackState.Playing) {
            this.refreshSeekBar();
            this.stopTitleBlink();
            this.setStatusState(this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheState.PLAYING));
        }
        else if(state == AudioService.PlaybackState.Paused) {
            this.startTitleBlink();
            this.setStatusState(CacheItem.CacheState.PAUSED);
        }
        else if(state == AudioService.PlaybackState.Stopped) {
            this.resetSeekBar();
            this.stopTitleBlink();
            this.setStatusState(this.resolveCacheState(this.getCurrentFileUri(), CacheItem.CacheState.STOPPED));
        }
        else if(state == AudioService.PlaybackState.Preparing) {
            this.stopTitleBlink();
            if(this.playlist != null) {
                AudioItem item = this.playlist.getItem(this.trackIndex);
                // Unlike the matching branch in showTrack, a missing cache service counts as "not
                // cached", so buffering is shown then too.
                if(item != null && item.isCacheable() && (this.audioCacheService == null || !this.audioCacheService.isCached(item.uri))) {
                    this.setStatusMessage(this.getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * A position is saved together with the state only when the audio service is on the shown
     * track. Otherwise -1 marks "no position" and only the state is saved.
     */
    private void saveCacheStatus(String fileUri, CacheItem.CacheState cacheState) {
        if(fileUri != null && this.audioCacheService != null && this.playlist != null) {
            int position = this.isCurrentTrackActive() ? this.audioService.getPosition() : -1;
            if(position != -1) {
                this.audioCacheService.setProgressWithStatus(fileUri, position, cacheState);
                return;
            }

            this.audioCacheService.setStatus(fileUri, cacheState);
        }
    }

    private void startTitleBlink() {
        if(this.blinkTimer != null) {
            // Keeps a paused track's time blinking until stopTitleBlink or onDestroy stops it.
            this.blinkTimer.start();
        }

    }

    private void stopTitleBlink() {
        if(this.blinkTimer != null) {
            TextView v = this.currentTimeView;
            if(v != null) {
                // The timer is stopped only when the time view exists, and the view is then made
                // visible, so a stop never leaves it hidden mid-blink.
                this.blinkTimer.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
                return;
            }
        }

        return;
    }

    /**
     * Applies playback broadcasts to the shown episode when they concern it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
                // State changes apply only for player type 2, when the playlist's current index is
                // the shown one and the item matches; any other state change resets the bar, shows
                // play and stops the blink. An unknown or null state string makes valueOf throw.
                if(playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameItem(playlist.getCurrentItem())) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Playing may mean the service moved to a new track, so the "go to current
                        // track" item is re-evaluated.
                        updateGoToTrackItem();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                }
                return;
            }

            if("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                // Positions count only for the shown episode's file. They move the bar and are
                // stored in the cache so the position survives.
                if(isPlayingFile(fileUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    if(audioCacheService != null) {
                        audioCacheService.setProgress2(fileUri, position);
                    }
                }
                return;
            }

            if("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                // Shows the new track only when it differs from the one on screen, which avoids
                // reloading the same episode, and the service plays this screen's playlist.
                if(index != trackIndex && isPlaylistActive()) {
                    showTrack(index);
                }
                return;
            }

            // Errors are shown only while the audio service is bound.
            if("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action) && audioService != null) {
                setStatusState(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Pause button handler; it does nothing unless the service is on the shown track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Play button handler, using the preferred playback source.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playbackSource);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Applies cache-service broadcasts that name the shown episode's URI; the LOADED broadcast is
     * matched by cache file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                // Only the two cache files selected on connect refresh the menu.
                if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28903_cache.dat"))) {
                    updateMenuItemVisibility();
                }
                return;
            }

            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                // A download start for the shown file may move cancel and download into view.
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    updateMenuItemVisibility();
                }
                return;
            }

            // Both "downloaded" and "already in cache" end with the same cached state.
            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItemVisibility();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);
                    // Both the shown status and the stored cache status become DOWNLOADED. The
                    // stored status keeps the live playback position when the service is on this track.
                    saveCacheStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                }
                return;
            }

            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    // Shows a deleted message, then posts a restore after 4500 ms, and shows a
                    // toast as well.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if(handler != null) {
                        // Restore the regular status text after the "deleted" message was shown for a while
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A playing or paused service determines the restored label;
                                // otherwise the cache's stored state is used, and the menu is
                                // refreshed in either case.
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if(audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    }
                                    else if(audioCacheService != null) {
                                        setStatusState(audioCacheService.getItem(getCurrentFileUri()));
                                    }
                                }
                                else if(audioCacheService != null) {
                                    setStatusState(audioCacheService.getItem(getCurrentFileUri()));
                                }

                                updateMenuItemVisibility();
                            }
                        }, 4500L);
                    }

                    Toast.makeText(Podcast28903_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItemVisibility();
                }
                return;
            }

            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    // A non-empty error text is shown in the error_message format; otherwise the
                    // generic ERROR label is shown.
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItemVisibility();
                }
                return;
            }

            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                    if(status != null) {
                        // A status name that is not a CacheState constant makes valueOf throw.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
                        setStatusState(cacheState);
                        updateMenuItemVisibility();
                    }
                }
            }
        }
    }

    /**
     * Tracks download progress, cancellation and errors for the shown episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0L);
                    // A total of zero or less means the size is unknown, so only the downloaded
                    // bytes are shown and the bar is left as it is.
                    if(totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion, so progress and max
                        // keep the same scale for the bar.
                        updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItemVisibility();
                }
                return;
            }

            if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItemVisibility();
                }
                return;
            }

            if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    // After an error the bar is hidden and the menu is recomputed, so Download can
                    // appear again.
                    hideDownloadProgress();
                    updateMenuItemVisibility();
                }
            }
        }
    }
}
