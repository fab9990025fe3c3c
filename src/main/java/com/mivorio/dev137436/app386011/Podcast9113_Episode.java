/*
 * Shows one podcast episode from a playlist and drives its playback and download through two bound
 * services: an audio service that plays tracks and a cache service that stores downloaded files
 * and saved positions. onStart fetches the playlist, shows the chosen track, binds both services
 * and registers three local broadcast receivers. onStop saves the cache, unbinds the services and
 * unregisters the receivers, so every service call guards against a null reference. Buttons, the
 * context menu and the options menu send intents or call the services directly. The receivers turn
 * service broadcasts back into seek bar, status text, button and menu updates. trackIndex names
 * the shown episode, which can differ from the one the audio service is playing.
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

import com.mivorio.dev137436.app386011.AudioService.PlaybackState;
import com.mivorio.dev137436.app386011.CacheItem.CacheState;

import java.util.Date;

public class Podcast9113_Episode extends MivorioActivity {

    /**
     * -1 means the id has not been looked up yet. onCreate resolves it once through ActivityIds,
     * and showTrack reads its name back.
     */
    int analyticsId = -1;
    /**
     * Index in playlist of the shown episode, or -1 before showTrack has accepted one. It is saved
     * under "Track" in onSaveInstanceState and compared with the audio service's trackIndex to
     * decide whether the shown episode is the one playing.
     */
    private int trackIndex = -1;

    /**
     * Evaluates to false, so onCreateOptionsMenu takes the branch that removes the share item
     * instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = Boolean.valueOf("false").booleanValue();

    /**
     * Playlist the shown episode belongs to. It comes from Podcast9113_PlaylistManager, or is
     * replaced by the audio service's own instance when isSamePlaylist matches, so both sides then
     * read the same current index.
     */
    private Playlist playlist;

    /**
     * Mode used by the play button and by context entry 15. onStart overwrites it from
     * PodcastPreferences on every start.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Turns true in onServiceConnected. serviceConnecting is set before each bindService, so
     * onStart and startAndBindAudioService do not bind a second time while a connection is
     * pending. onStop clears both flags.
     */
    private boolean serviceBound;
    private boolean serviceConnecting;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean cacheServiceBound;
    private boolean cacheServiceConnecting;
    /**
     * Null until cacheServiceConnection connects, and again after onStop or a disconnect. Most
     * cache actions fall back to startService intents while it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Main-thread handler used to restore the status text 4500 ms after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the blink task applies next to the current time text. Each run flips it.
     */
    private boolean blinkVisible;
    /**
     * Static, so it is shared by all instances. It gates the download and download-and-play
     * context entries, and while false onPrepareOptionsMenu hides the download, cancel and delete
     * items.
     */
    private static boolean canDownload;

    /**
     * One checker shared by every instance. isParentReachable queries it with the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachability = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Last background colour received in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Colour for the play and pause icons and for the time, status, track and date texts.
     * applyToolbarColor replaces this default.
     */
    private int toolbarIconColor = 0xdfffffff;

    /**
     * Single listener instances reused by updatePlaybackButtons, which swaps them on buttonsView
     * as playback starts and stops.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Views looked up lazily with findViewById and then cached. Any of them may be null if the
     * layout lacks that id, so each use checks for null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;

    /*
     * Menu items that change visibility
     */
    private MenuItem gotoTrackItem;
    /**
     * Set in onCreateOptionsMenu. They stay null until the options menu is first built, and every
     * visibility update skips a null item.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Decides on connect whether this screen's playlist or the service's playlist is used.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. If that reference is already cleared,
            // the connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            if (audioService == null)
                return;
                
            serviceBound = true;
            updateSeekBar();
            // With a playlist of its own, the screen hands it to the service when the service has
            // none or an empty one. When the service holds the same playlist, the service's
            // instance is adopted. When the service is preparing, playing or paused on another
            // playlist, it is left alone. In every other case this playlist replaces the
            // service's.
            if (playlist != null) {
                Playlist tmp = audioService.getPlaylist();
                if (tmp == null || tmp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(tmp)) {
                    playlist = tmp;
                }
                else if (tmp.state == PlaybackState.Preparing ||
                           tmp.state == PlaybackState.Playing ||
                           tmp.state == PlaybackState.Paused) {
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-track item depends on which playlist the service now holds, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();
                // If the playlist's current index is the shown track and the service is paused on
                // that same item, the time text starts blinking to show the pause.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    final PlaybackState state = audioService.state;
                    if (state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameItem(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else {
                // Without a playlist of its own, the screen adopts the service's playlist only if
                // it is non-empty, reports player type 2 and belongs to this class. Belonging
                // means the full class name equals className or contains ownerName.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() <= 0 || audioService.getPlayerType() != 2)
                    return;

                String name = getClass().getName();
                if (name.equals(activePlaylist.className) || name.contains(activePlaylist.ownerName)) {
                    playlist = activePlaylist;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }
    
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the reference makes every guarded call treat the audio service as absent
            // until it reconnects.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, selects the shared cache file and merges this podcast's file into it, then
     * refreshes status, saved position and menu items for the shown episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // onStart repeats the same pair of calls when the service is already bound, so the
                // cache service is pointed at these files on every start.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeFile("Podcast9113_cache.dat");

                /*
                 * If the track is not playing, get the stored progress & display it
                 */
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is shown only when the audio service is not on this
                        // track. Otherwise updateSeekBar and POSITION_CHANGED broadcasts supply
                        // the live position.
                        boolean isPlaying = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
                                isPlaying = true;
                        }

                        if (!isPlaying) {
                            restoreSavedProgress(item.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }
    
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    protected void setContentView() {
        // audio_episode_main holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker answers for the key "material"; its result decides whether navigation
        // to a parent is offered.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart runs, because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast9113_activity_title);

        // The controls stub is replaced by episode_controls. setInflatedId(-1) lets the inflated
        // root keep its own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play button, the pause button and the surrounding buttons view all open the same
        // context menu on long press.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        // Resolved once per instance; later calls keep the first value.
        if (analyticsId == -1) {
            analyticsId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast9113");
        }

        // A restored index is shown here only if a playlist is already present. Otherwise onStart
        // fetches the playlist and shows trackIndex then.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Reads TRACK_INDEX from the launching intent and replaces the playlist with the manager's
        // current one before showing it. showTrack ignores -1 and any index for which the playlist
        // returns no item.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast9113_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same load.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses this instance for a new episode. The manager's playlist replaces the current one
        // only when it is non-null, and an index of -1 leaves the shown track unchanged.
        if (intent != null) {
            setIntent(intent);

            // Get latest playlist
            Playlist newList = Podcast9113_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
       }
    }

    /**
     * True only when fileName is non-empty and equals the uri of the shown episode. A null or
     * empty name never matches, even when no episode is shown.
     */
    private boolean isCurrentFile(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return false;

        String curFile = getCurrentFileName();
        if (fileName.equals(curFile))
            return true;

        return false;
    }

    /**
     * Queued and downloading both count as queued. Without a cache service nothing is reported as
     * queued.
     */
    private boolean isQueued(String fileName) {
        if (cacheService == null)
            return false;

        CacheState state = cacheService.getItem(fileName);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
            return true;

        return false;
    }

    /**
     * Looks the view up on first use. onStop does not clear this cached view, unlike statusText
     * and seekBar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Returns the cached seek bar and looks it up again after onStop has cleared it. Callers then
     * use the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Used when playback stops: both the bar position and the time text go back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar counts milliseconds (showTrack sets its max to duration * 1000), so this value
     * is the resume point sent as SEEK_TO. Without a seek bar the result is 0.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * STOPPED and READY blank the status line; any other state shows its label.
     */
    private void setStatusText(CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Free-text variant used for buffering, download progress, deletion and error messages.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Prefers the cache service's state for fileName and falls back to defaultState when the
     * service is absent or reports NONE. For example, an item with no cache entry under default
     * PLAYING yields PLAYING, while a file being downloaded yields DOWNLOADING.
     */
    private CacheState resolveCacheStatus(String fileName, CacheState defaultState) {

        CacheState currentState = CacheState.NONE;

        if (cacheService != null) {
            currentState = cacheService.getItem(fileName);
        }
        if (currentState == CacheState.NONE) {
            currentState = defaultState;
        }

        return currentState;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the track index is saved. onStart fetches the playlist again from the manager if
        // none is held.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Item ids added here are handled in onContextItemSelected
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries depend on the shown item. A cacheable item not yet cached can get download
        // entries 11 and 12 (these need canDownload and a downloadable state), cancel 13 (the file
        // must be queued or downloading) and stream 14. Stream 14 is left out while the cache is
        // streaming, downloading, holding, playing or pausing the file. Other items get play 15
        // unless this track is already playing. Pause 16 and stop 17 need the service on this
        // track.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Nothing beyond the header title is added until the cache service is bound and a playlist
        // is set.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isCacheable() && !cacheService.isCached(getCurrentFileName())) {
                if (canDownload && isDownloadable(getCurrentFileName())) {
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueued(getCurrentFileName()))
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

                boolean canStream = true;
                if (cacheService != null) {
                    CacheState status = cacheService.getItem(getCurrentFileName());
                    if (status == CacheState.STREAMING || status == CacheState.DOWNLOADING ||
                        status == CacheState.DOWNLOADED || status == CacheState.PLAYING ||
                        status == CacheState.PAUSED)
                        canStream = false;
                }
                if (canStream) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
            else {
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind 18 is offered once the seek bar has moved past zero, and delete 19 once the
            // file is in the cache.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            if (cacheService.isCached(getCurrentFileName()))
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * The findItem check keeps ids unique if the base class or an earlier branch already added the
     * same entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Ids match those added in onCreateContextMenu. Unknown ids go to the base class, and
        // handled ones return true.
        int id = item.getItemId();
        switch (id) {
            case 14:
                // Stream always forces STREAM mode, while play 15 uses the mode read from
                // PodcastPreferences.
                startPlayback(PlayMode.STREAM);
                break;

            case 15:
                startPlayback(playerType);
                break;

            case 11: {
                   if (playlist != null) {
                       AudioItem item1 = playlist.getItem(trackIndex);
                       if (item1 != null) {
                            // Download and play. A fresh request code keeps this PendingIntent
                            // distinct from earlier ones. It is handed to the cache service, or,
                            // when that is unbound, added to a DOWNLOAD intent with AUTOPLAY true.
                            int requestCode = RequestCodes.next();

                            PendingIntent intent = Podcast9113.createPlayPendingIntent(this, playlist, trackIndex, item1.title, requestCode);
                            if (cacheService != null) {
                                cacheService.startDownload(getCurrentFileName(), false, true, intent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileName());
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                       }
                   }
                }
                break;

            // Plain download with autoplay off. Cancel 13 below works only with a bound cache
            // service and has no intent fallback.
            case 12: {
                   if (cacheService != null) {
                        cacheService.downloadFile(getCurrentFileName(), false);
                   }
                   else {
                        Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileName());
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                        startService(intent);
                   }
                }
                break;

            case 13: {
                    if (cacheService != null) {
                        cacheService.cancelDownload(getCurrentFileName());
                    }
                }
                break;

            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;

            case 17: {
                    // Stop is sent to the audio service whenever it holds this playlist, even when
                    // it is on another track of it.
                    if (isPlaylistActive()) {
                        Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                        startService(intent);
                    }
                }
                break;

            case 18: {
                    // Rewind seeks the service to 0 and clears the stored position of the
                    // playlist's current item. The seek bar resets only when the shown track is
                    // the one playing.
                    if (isPlaylistActive()) {
                        audioService.seekTo(0);
                        if (cacheService != null && playlist != null) {
                            AudioItem playingItem = playlist.getCurrentItem();
                            if (playingItem != null)
                                cacheService.setProgress2(playingItem.uri, 0);
                        }

                        if (getSeekBar() != null && isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                   }
                }
                break;

            case 19: {
                    // Delete goes through the bound cache service, or else through a DELETE intent
                    // naming the file.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(getCurrentFileName());
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileName());
                        startService(intent);
                   }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * True when the audio service holds a playlist that isSamePlaylist accepts; the track may
     * differ.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            Playlist tmp = audioService.getPlaylist();
            if (playlist.isSamePlaylist(tmp)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stricter than isPlaylistActive: the service's trackIndex must also equal the shown one.
     */
    private boolean isCurrentTrackActive() {
        if (audioService != null && playlist != null) {
            Playlist tmp = audioService.getPlaylist();
            if (playlist.isSamePlaylist(tmp) && audioService.trackIndex == trackIndex)
                return true;
        }

        return false;
    }

    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Uses the preferred mode, so a tap can stream or download depending on
            // PodcastPreferences.
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // pausePlayback does nothing unless the service is on the shown track.
            pausePlayback();
        }
    }

    /**
     * Order matters. The service first receives our playlist with autoplay. Then local files and live
     * streams play at once. Other non-cacheable items stop here, and without a cache service
     * a toast is shown. Cached files play from the cache. STREAM mode plays directly. Anything
     * left is downloaded, and the download's second argument is true.
     */
    private void startPlayback(PlayMode playMode) {
        // Does nothing without a playlist or with an index the playlist rejects, so a tap before
        // showTrack has accepted a track is ignored.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if (audioService != null) {
            // Handing the playlist over before the PLAY intent makes the TRACK_INDEX extra refer
            // to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (item.isLocalFile() || item.isLiveStream()) {
                Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                // The bar position in milliseconds becomes the start point and is also stored as
                // the item's saved progress. For example, a bar at 90000 sends SEEK_TO 90000 and
                // stores 90000.
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setProgress2(item.uri, seekPosition);
                }
                setStatusText(CacheState.PLAYING);
                startAndBindAudioService(intent);
                return;
            }

            if (item.isLiveStream() || !item.isCacheable()) {
                return;
            }

            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.isCached(item.uri)) {
                Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                cacheService.setProgress2(item.uri, seekPosition);
                final CacheState newState;
                // Status shows STREAMING when the service is already streaming this same file, and
                // PLAYING otherwise.
                if (audioService != null && 
                    isCurrentFile(audioService.getCurrentItem().uri) && 
                    audioService.isStreaming()) {
                    newState = CacheState.STREAMING;
                }
                else {
                    newState = CacheState.PLAYING;
                }
                setStatusText(newState);
                startAndBindAudioService(intent);
                return;
            }

            if (playMode == PlayMode.STREAM) {
                Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                cacheService.setProgress2(item.uri, seekPosition);
                CacheState curState = CacheState.STREAMING;
                // Mirror of the cached case: a stream request shows PLAYING instead if the service
                // already plays this file from the cache.
                if (audioService != null && 
                    isCurrentFile(audioService.getCurrentItem().uri) && 
                    audioService.isPlayingFromCache()) {
                    curState = CacheState.PLAYING;
                }
                setStatusText(curState);
                startAndBindAudioService(intent);
                return;
            }

            // Download path for modes other than STREAM. It stops when the file is queued,
            // downloading, downloaded or playing.
            if (!isDownloadable(item.uri)) {
                return;
            }

            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                // Without external storage only a toast appears. Otherwise the position is stored
                // first, and downloadFile is called with true as its second argument.
                if (!StorageUtils.isExternalStorageAvailable()) {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
                else {
                    cacheService.setProgress2(item.uri, getSeekPosition());
                    // downloadFile returning false is reported with the unable-to-start toast.
                    if (!cacheService.downloadFile(uri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void startAndBindAudioService(Intent intent) {
        // The service is always started with the intent. The bind uses the same intent only when
        // not yet bound; when already bound the seek bar is refreshed directly, because
        // onServiceConnected will not run again.
        startService(intent);
        if (!serviceBound) {
            serviceConnecting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    private void pausePlayback() {
        // Acts only when the service plays the shown track of this playlist. The cache entry is
        // marked PAUSED before the PAUSE intent is sent.
        if (audioService != null && playlist != null) {
            Playlist tmp = audioService.getPlaylist();
            if (playlist.isSamePlaylist(tmp) && audioService.trackIndex == trackIndex) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFileName(), CacheState.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refresh display
        if (playlist == null) {
            // The manager's playlist is used only when none is held, so a playlist adopted from
            // the service is kept across stop and start.
            playlist = Podcast9113_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex wins over the intent's TRACK_INDEX, so a restored or newer track
            // is not replaced by the launch extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a mode changed in the preferences screen applies after returning
        // here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound without startService. BIND_AUTO_CREATE creates it if needed,
        // and the START action and player type 2 travel on the bind intent.
        if (!serviceBound && !serviceConnecting) {
            Intent intent;
            serviceConnecting = true;
            intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceConnecting) {
            Intent intent;
            cacheServiceConnecting = true;
            intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // Already bound: only the cache files are selected again.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Podcast9113_cache.dat");
        }
        // Receivers are created only when null, and onStop unregisters and nulls them, so each
        // start registers one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Draws with whatever services are bound now. onServiceConnected calls it again once the
        // audio service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Asks the cache service to save before the reference is dropped below.
        AudioCacheService.requestSave(this, cacheService);
        // Unbinding also covers a bind still pending, because serviceConnecting is set before
        // bindService.
        if (serviceBound || serviceConnecting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceConnecting) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceConnecting = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Stops the blink task while the screen is hidden and leaves the time text visible.
        stopBlinking();

        // Clearing these cached views makes the next getSeekBar or setStatusText call look them up
        // again with findViewById.
        statusText = null;
        seekBar = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps references to the items whose visibility changes later. updateCacheMenuItems and
        // updateGotoTrackItem toggle them without inflating the menu again.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

       return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track shows only when the service holds this playlist and the playlist's
        // current index is set and differs from the shown track. For example, viewing index 2
        // while index 5 is current shows it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean visible = false;
                boolean isPlaylistChanged = true;
                Playlist activePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(activePlaylist)) {
                    isPlaylistChanged = false;
                }
                int playingTrackIndex = playlist.getCurrentIndex();
                if (!isPlaylistChanged && playingTrackIndex != -1 && playingTrackIndex != trackIndex)
                    visible = true;

                gotoTrackItem.setVisible(visible);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Here an item counts as cacheable only if it is cacheable and not yet cached. Download
        // also needs a downloadable state, and cancel a queued or downloading one. Delete needs a
        // cacheable item that is cached.
        if (canDownload && cacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCacheable = (item != null && item.isCacheable());
            if (item == null || !isCacheable || cacheService.isCached(fileName)) {
                isCacheable = false;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isCacheable && isDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCacheable && isQueued(fileName));
            }
            if (deleteItem != null) {
                boolean isDeletable = (item != null && item.isCacheable() && cacheService.isCached(getCurrentFileName()));
                deleteItem.setVisible(isDeletable);
            }
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        int id = item.getItemId();
        switch (id) {

            // Same steps as context entry 18: seek to 0, clear the stored progress, and reset the
            // bar when this track is playing.
            case R.id.rewind: {
                    if (isPlaylistActive()) {
                       audioService.seekTo(0);
                        if (cacheService != null && playlist != null) {
                            AudioItem playingItem = playlist.getCurrentItem();
                            if (playingItem != null)
                                cacheService.setProgress2(playingItem.uri, 0);
                        }

                        if (getSeekBar() != null && isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;

            // Jumps to the playlist's current index. A toast reports a missing current track or a
            // missing playlist.
            case R.id.goto_current_track: {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            showTrack(index);
                        }
                        else {
                            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            // Same as context entry 12, with an intent fallback when the cache service is unbound.
            case R.id.download: {
                   if (cacheService != null) {
                        cacheService.downloadFile(getCurrentFileName(), false);
                   }
                   else {
                        intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileName());
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                        startService(intent);
                   }
                }
                break;

            case R.id.cancel_download: {
                    if (cacheService != null) {
                        cacheService.cancelDownload(getCurrentFileName());
                    }
                }
                break;

            case R.id.delete: {
                   if (cacheService != null) {
                        cacheService.deleteCachedFile(getCurrentFileName());
                    }
                    else {
                        intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileName());
                        startService(intent);
                    }
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // The shared text is the title, an optional parenthesised list of artist, album and
            // date, then the item uri. For example, title "Ep 1", artist "X" and album "Y" with
            // no date give "Ep 1 (X, Y) " followed by the uri. Dates that DateParser cannot parse
            // are left out.
            case R.id.share:
                // Without a playlist the activity title is shared. With a playlist, title becomes
                // link, which stays "" if trackIndex has no item.
                String link = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String buffer = audioItem.title;
                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String date = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            buffer += " (";
                            java.util.Date dt;
                            if (hasArtist) {
                                buffer += artist;
                                if (hasAlbum) {
                                    buffer += ", " + album;
                                }
                                if (hasDate) {
                                    dt = DateParser.parse(date);
                                    if (dt != null) {
                                        buffer += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                buffer += album;
                                if (hasDate) {
                                    dt = DateParser.parse(date);
                                    if (dt != null) {
                                        buffer += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                // A date alone follows the parenthesis with no comma. A date that
                                // fails to parse leaves " ()" after the title.
                                dt = DateParser.parse(date);
                                if (dt != null) {
                                    buffer += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            buffer += ")";
                        }

                        buffer += " ";
                        buffer += audioItem.uri;
                        link = buffer;
                    }
                    title = link;
                }
                // Sends a plain-text ACTION_SEND whose text is the listening_to string formatted
                // around the built title.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String message = getString(R.string.listening_to, title);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast9113_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Update the current position seek bar & play/pause button state
     */
    private void updateSeekBar() {

        // Looked up anew on every call rather than through getSeekBar, so a view replaced after
        // onStop is picked up.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        // Without the audio service nothing is drawn. The cache connection's restoreSavedProgress
        // covers the saved position on that path.
        if (audioService == null)
            return;

        boolean isPlaying = false;
        boolean isPlaylistChanged = true;
        boolean isTrackChanged = true;

        // The service's live position is used only when it holds this playlist and is on the shown
        // track.
        if (playlist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(activePlaylist)) {
                isPlaylistChanged = false;
                if (audioService.trackIndex == trackIndex) {
                    isTrackChanged = false;
                }
            }
        }

        // Max and progress come from the service in milliseconds. A position of 0 or less shows
        // 0:00, and a duration of 0 or less shows a total of 0:00.
        if (audioService.isPrepared() && !isPlaylistChanged && !isTrackChanged) {

            int max = audioService.getDuration();
            seekBar.setMax(max);
            int current = audioService.getPosition();
            if (current > 0) {
                seekBar.setProgress(current);
                setCurrentTime(TimeFormatter.formatMillis(current));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int total = audioService.getDuration();
            if (total > 0) {
                setTotalTime(TimeFormatter.formatMillis(total));
            }
            else {
                setTotalTime("0:00");
            }

            // Starts progressUpdater one second later; it keeps reposting itself while playback
            // continues.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            // Not playing this track, so the bar shows the position the cache service saved for
            // it, or zero without a cache service or item.
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }

            if (cacheService != null && item != null) {
                int current = cacheService.getIndex(item.uri);
                if (current > 0) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormatter.formatMillis(current));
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

        // A new listener is set on each call. Only user drags act, and only while the audio
        // service is bound. They seek the service if it is on this track, then update the time
        // text and the file's saved progress in either case, so a later play starts from there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (!fromUser)
                    return;

                if (audioService != null) {
                    boolean isPlaylistChanged = true;
                    if (playlist != null) {
                        Playlist activePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            isPlaylistChanged = false;
                        }
                    }
                    if (!isPlaylistChanged &&  audioService.trackIndex == trackIndex) {
                        audioService.seekTo(position);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(position));
                    if (cacheService != null) {
                        cacheService.setProgress2(getCurrentFileName(), position);
                    }
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // isPlaying is true only when the service plays the shown track, so while another track
        // plays the play button stays visible.
        if (audioService.isPlaying() && !isPlaylistChanged && !isTrackChanged)
            isPlaying = true;

        updatePlaybackButtons(isPlaying);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private void updatePlaybackButtons(boolean isPlaying) {
        // Exactly one of play or pause is visible, and a tap on the buttons area does the opposite
        // of the current state.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    private boolean isDownloadable(String fileName) {
        // False without a cache service. Otherwise any state other than queued, downloading,
        // downloaded or playing allows a new download, including NONE and ERROR.
        if (cacheService == null)
            return false;

        CacheState state = cacheService.getItem(fileName);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
               state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    private void showTrack(int trackIndex) {
        // Only an index with an item is accepted and stored. This is the only place where
        // trackIndex takes a new value besides a restored instance state.
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        this.trackIndex = trackIndex;

        String title = item.title;
        String info, date, artist;

        info = item.description;
        date = item.date;
        artist = "";

        // A parseable date becomes a relative span against now at minute resolution with
        // abbreviated units. An unparseable date is shown as given.
        if (date == null || date.length() <= 0)
            date = "";
        else {
            java.util.Date dt = DateParser.parse(date);
            java.util.Date now = new java.util.Date();
            if (dt != null) {
                date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
        }

        TextView tv;
        tv = (TextView)findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }
        tv = (TextView)findViewById(R.id.track_text);
        // Track text is 1-based: index 2 in a 10-item playlist passes 3 and 10 to x_of_y.
        if (trackIndex != -1 && playlist != null) {
            String track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(track);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (tv != null) {
                tv.setText(date);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        tv = (TextView)findViewById(R.id.description_text);
        if (tv != null) {
            String text;
            // A null description shows no_description; an empty one shows as empty.
            if (info == null) {
                text = getString(R.string.no_description);
            }
            else {
                text = info;
            }
            tv.setText(text);
        }

        TextView label = (TextView)findViewById(R.id.artist_heading);
        View labelLine = findViewById(R.id.artist_line);
        tv = (TextView)findViewById(R.id.artist_text);
        // artist starts as "" above, so this branch hides the artist heading, line and text.
        if (artist != null && artist.length() > 0) {
            if (label != null)
                label.setVisibility(View.VISIBLE);
            if (labelLine != null)
                labelLine.setVisibility(View.VISIBLE);
            if (tv != null) {
                tv.setText(artist);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (label != null)
                label.setVisibility(View.GONE);
            if (labelLine != null)
                labelLine.setVisibility(View.GONE);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.uri);
        // Download progress stays visible only while the cache reports DOWNLOADING for this item.
        boolean isDownloading = false;
        if (cacheService != null) {
           String fileName = item.uri;
           CacheState state = cacheService.getItem(fileName);
           if (state == CacheState.DOWNLOADING) {
               isDownloading = true;
           }
        }
        if (!isDownloading)
            hideDownloadProgress();

        // Item durations are in seconds. For example, 125 is shown through formatSeconds and sets
        // the bar max to 125000 ms. A duration of 0 leaves the previous total and max in place.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The saved position is applied after the max is set, because SeekBar clamps progress to
        // its current max.
        restoreSavedProgress(item.uri);

        updateGotoTrackItem();
        updateCacheMenuItems();
        // The service's state then sets buttons, status and blinking with the same branches as the
        // STATE_CHANGED handling in AudioServiceReceiver.
        if (audioService != null) {
            updatePlaybackButtons(audioService.isPlaying());
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileName(), CacheState.PLAYING));
            }
            else if (state == PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheState.PAUSED);
            }
            else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileName(), CacheState.STOPPED));
            }
            else if (state == PlaybackState.Preparing) {
                // Preparing shows the buffering message only for a cacheable item that is not yet
                // in the cache.
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem != null && audioItem.isCacheable()) {
                        boolean isCached = false;
                        if (cacheService != null) {
                            isCached = cacheService.isCached(audioItem.uri);
                        }
                        if (!isCached) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        String activityTitle = getActivityTitleForAnalytics();
        String Id = ActivityIds.getName(this, analyticsId);
        String activity = "Podcast (" + Id + ")";
    }

    private void restoreSavedProgress(String fileName) {
        // Positions of 0 or less are ignored and leave the bar as it was; nothing happens without
        // a cache service.
        if (cacheService != null) {
            int savedIndex = cacheService.getIndex(fileName);
            if (savedIndex > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedIndex);
                setCurrentTime(TimeFormatter.formatMillis(savedIndex));
            }
        }
    }

    private void updateCacheStatus(String fileName) {
        // Shows the cache service's state for the file; without the service the status line is
        // untouched.
        if (cacheService != null) {
            CacheState state = cacheService.getItem(fileName);
            setStatusText(state);
        }
    }

    private String getCurrentFileName() {
        // The shown episode's uri, which serves as its key in the cache service and in broadcast
        // extras. It is "" without a playlist or item.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private void updateCacheMenuItems() {
        // Applies the same rules as onPrepareOptionsMenu, except that cancel shows only for
        // DOWNLOADING, not QUEUED. The menu is invalidated only when some visibility actually
        // changed, so repeated progress broadcasts do not rebuild it each time.
        boolean visibilityChanged = false;

        if (cacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCacheable = (item != null && item.isCacheable());
            if (item == null || !isCacheable || cacheService.isCached(fileName)) {
                isCacheable = false;
            }

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = (isCacheable && isDownloadable(fileName));
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    visibilityChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = (isCacheable &&
                                           cacheService != null &&
                                           cacheService.getItem(fileName) == CacheState.DOWNLOADING);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    visibilityChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (item != null && item.isCacheable() && cacheService.isCached(getCurrentFileName()));
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    visibilityChanged = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                visibilityChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                visibilityChanged = true;
            }
        }

        if (visibilityChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void hideDownloadProgress() {
        // Looks the bar up on first use and hides it; it becomes visible again only through a
        // PROGRESS broadcast.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void updateGotoTrackItem() {
        // Visible only when the service holds this playlist and its current index differs from the
        // shown track. The menu is invalidated only on a change.
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = false;
            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()) {
                    if (playlist != null && playlist.getCurrentIndex() != trackIndex)
                       shouldBeVisible = true;
                }
            }
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int iconColor) {
        // A bgColor of -1 keeps the current backgrounds. iconColor is passed on, where -1 means
        // the theme's text colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    private void applyToolbarColor(int textColor) {
        // With -1 and no toolbar_theme attribute, the previous toolbarIconColor remains and is
        // applied again.
        if (textColor == -1) {
            final int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                final int theme = ThemeUtils.resolveThemeValue(this, attrId);
                textColor = ThemeUtils.getTextColor(theme);

                toolbarIconColor = textColor;
            }
        }
        else {
            toolbarIconColor = textColor;
        }

        ImageView icon;
        icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Each run flips the current time's visibility. stopBlinking stops the task and shows the
     * text, so stopping never leaves it hidden.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeText != null) {
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // STATE_CHANGED updates only when the state concerns this screen. The other actions
            // update position, follow track changes or show an error.
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
                PlaybackState newState;
                // A state change counts only for player type 2 when the playlist's current index
                // is the shown track and the broadcast item is that same item. Anything else
                // resets the bar, shows play and stops blinking.
                if (playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
                    // PlaybackState.valueOf needs the STATE extra to be one of the enum's names.
                    newState = PlaybackState.valueOf(state);
                    updatePlaybackButtons(newState == PlaybackState.Playing);
                    if (newState == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileName(), CacheState.PLAYING));
                    }
                    else if (newState == PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheState.PAUSED);
                    }
                    else if (newState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileName(), CacheState.STOPPED));
                    }
                    else if (newState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isCacheable()) {
                                boolean isCached = false;
                                if (cacheService != null) {
                                    isCached = cacheService.isCached(audioItem.uri);
                                }
                                if (!isCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Only a switch to Playing refreshes goto-track, since the service's current
                    // track may have moved.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                        updateGotoTrackItem();
                }
                else {
                    resetSeekBar();
                    updatePlaybackButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                // Position updates apply only to the shown file. They move the bar and time and
                // also store the position in the cache.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                       seekBar.setProgress(seekPosition);
                       setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress2(fileName, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                // Follows the service to its new track when it plays this playlist. -1 or an
                // unknown index is ignored by showTrack.
                if (newIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newIndex);
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // The error status is shown only while the audio service is bound.
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every branch ignores files other than the shown episode.
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    final long currentBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
                    // An unknown total (0 or less) shows only the bytes received so far; otherwise
                    // current and total are shown together.
                    if (totalBytes <= 0) {
                        setStatusMessage(TimeFormatter.formatBytes(context, currentBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    else {
                        setStatusMessage(TimeFormatter.formatProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    }
                    if (totalBytes > 0) {
                        // Both max and progress go through toProgressValue, so they share one
                        // scale. The bar hides once progress reaches the max.
                        final int maxProgress = TimeFormatter.toProgressValue(totalBytes);
                        final int currentProgress = TimeFormatter.toProgressValue(currentBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(currentProgress);
                            downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    final String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    }
                    else {
                        // Without an error message the generic ERROR label is shown. The progress
                        // bar is hidden in both cases.
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if (fileName != null) {
                    // LOADED is acted on only for the two cache files this screen selects.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast9113_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    // DOWNLOADED and ALREADY_IN_CACHE are handled alike: progress hidden, menu
                    // refreshed, status DOWNLOADED.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheState.DOWNLOADED);
                    if (cacheService != null && playlist != null) {
                        // -1 marks that the audio service is not on this track, in which case only
                        // the DOWNLOADED status is stored, without a position.
                        int seekPosition = -1;
                        // The live position is used only when the service is on the shown track of
                        // this playlist.
                        if (isCurrentTrackActive()) {
                            seekPosition = audioService.getPosition();
                        }
                        if (seekPosition != -1) {
                            cacheService.setProgressWithStatus(fileName, seekPosition, CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setStatus(fileName, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. After that the status falls back to
                    // PLAYING or PAUSED from the audio service, or else to the cache state. With
                    // an idle audio service and no cache service, the message stays.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (Podcast9113_Episode.this.audioService != null) {
                                    CacheState cacheState = CacheState.NONE;
                                    if (Podcast9113_Episode.this.audioService.isPlaying()) {
                                        cacheState = CacheState.PLAYING;
                                        setStatusText(cacheState);
                                    }
                                    else if (Podcast9113_Episode.this.audioService != null && Podcast9113_Episode.this.audioService.isPaused()) {
                                        cacheState = CacheState.PAUSED;
                                        setStatusText(cacheState);
                                    }
                                    else if (Podcast9113_Episode.this.cacheService != null) {
                                        cacheState = Podcast9113_Episode.this.cacheService.getItem(getCurrentFileName());
                                        setStatusText(cacheState);
                                    }
                                }
                                else if (Podcast9113_Episode.this.cacheService != null) {
                                    CacheState cacheState = Podcast9113_Episode.this.cacheService.getItem(getCurrentFileName());
                                    setStatusText(cacheState);
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, independent of the delayed status reset.
                    Toast.makeText(Podcast9113_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    // Cancellation from the cache service is shown the same way as one from the
                    // file downloader, without touching the progress bar.
                    setStatusText(CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    final String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    }
                    else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                    if (statusString != null) {
                        // valueOf needs the STATUS extra to name a CacheState.
                        CacheState state = CacheState.valueOf(statusString);
                        setStatusText(state);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {

            // onStop nulls seekBar, which ends the chain of reposts.
            if (seekBar == null)
                return;

            if (audioService != null) {
                // While paused it draws once but does not repost. Reposting happens only while
                // playing, so a pause ends the one-second updates.
                if (audioService.isPlaying() ||  audioService.isPaused()) {

                    boolean isPlaylistChanged = true;
                    if (playlist != null) {
                        Playlist activePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            isPlaylistChanged = false;
                        }
                    }

                    // The bar shows the live position only when the service is on the shown track
                    // of this playlist. A position of 0 or less shows 0:00.
                    if (!isPlaylistChanged && audioService.trackIndex == trackIndex) {    
                        int current = audioService.getPosition();
                        if (current > 0) {
                            seekBar.setProgress(current);
                            setCurrentTime(TimeFormatter.formatMillis(current));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
