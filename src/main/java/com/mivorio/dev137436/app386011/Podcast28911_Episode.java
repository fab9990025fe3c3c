/*
 * Shows one episode of a playlist and drives its playback and offline caching through two bound
 * services, an audio player and an audio cache. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves the cache, unbinds both and unregisters the
 * receivers. Between those points audioService and cacheService may be null at any time, so every
 * use of them is checked first. Play, pause, seek, download, cancel and delete requests go out as
 * direct service calls, or as intents when a service is not bound. The results come back as
 * broadcasts, which are matched against the shown item's URI and turned into the status text, seek
 * bar, play/pause buttons and menu visibility. loadTrack sets currentTrackIndex and fills the
 * views for one playlist item.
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
 * Takes its playlist from Podcast28911_PlaylistManager and its track index from the TRACK_INDEX
 * intent extra or the saved "Track" value. Views are looked up by id the first time they are
 * needed and kept in fields. onStop clears the status view and seek bar fields, so they are looked
 * up again after the next start.
 */
public class Podcast28911_Episode extends MivorioActivity {

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Keeps the controls in step with the audio service while the screen is started. A broadcast
     * about another player type, another playlist position or another item resets the seek bar and
     * shows the play button, so the screen does not mirror playback of a different track as if it
     * were its own.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");

                // The state is applied only when four things hold: the service runs player type 2,
                // this screen has a playlist, the playlist's current index equals the shown track,
                // and the broadcast item matches the playlist's current item. Every other
                // combination, including a missing CURRENT_ITEM extra, takes the reset branch.
                if(playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != currentTrackIndex ||
                    !currentItem.isSameItem(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                }
                else {
                    // Enum.valueOf throws for a missing or unknown name, so the service must send
                    // the exact name of a PlaybackState constant in the STATE extra.
                    AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                    updateControls(s == AudioService.PlaybackState.Playing);
                    if(s == AudioService.PlaybackState.Playing) {
                        // While playing, the seek bar's maximum and position are reread from the
                        // service and the time text starts blinking. The status prefers the
                        // cache's own state for the file and falls back to PLAYING only when the
                        // cache reports NONE or is unbound.
                        updateSeekBar();
                        startBlinking();
                        String url = getCurrentFileUrl();
                        CacheItem.CacheState cs = resolveCacheState(url, CacheItem.CacheState.PLAYING);
                        setStatusState(cs);
                    }
                    else if(s == AudioService.PlaybackState.Paused) {
                        // Paused stops the blink timer and always shows PAUSED, whatever state the
                        // cache holds for the file.
                        stopBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    }
                    else if(s == AudioService.PlaybackState.Stopped) {
                        // Stopped zeroes the seek bar and the time text. The fallback status is
                        // STOPPED, which setStatusState shows as an empty label.
                        resetSeekBar();
                        startBlinking();

                        String url = getCurrentFileUrl();
                        CacheItem.CacheState cs = resolveCacheState(url, CacheItem.CacheState.STOPPED);
                        setStatusState(cs);
                    }
                    else if(s == AudioService.PlaybackState.Preparing) {
                        // While the service prepares, "buffering" is shown only for a remote item
                        // that the cache does not hold. An unbound cache counts as not cached, so
                        // the text also appears when cacheService is null.
                        startBlinking();
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            if(item != null) {
                                if(item.isRemote()) {
                                    boolean isCached = false;
                                    if(cacheService != null) {
                                        isCached = cacheService.isCached(item.uri);
                                    }

                                    if(!isCached) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // On Playing, the go-to-current-track item is rechecked, because the service
                    // may now be on a different index of this playlist than the one shown.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                }
            }
            else if("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file URI, not by index. Every matching update is
                // also passed to the cache with setProgress2, even when the seek bar cannot be
                // found.
                String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if(isCurrentFile(url)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field on first use, so the field can be used
                    // directly once it returns non-null.
                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    if(cacheService != null) {
                        cacheService.setProgress2(url, position);
                    }
                }
            }
            else if("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            }
            else if("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                // Reload only when the service has moved to another index of this playlist; a
                // repeat of the shown index is ignored.
                int index = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                // hasActivePlaylist is evaluated before getPlayerType because it returns false
                // when audioService is null, which short-circuits the call that would otherwise
                // use a null service.
                if(index != currentTrackIndex && hasActivePlaylist() && audioService.getPlayerType() == 2) {
                    loadTrack(index);
                }
            }
            else if("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                // A playback error carries no file extra, so it is not matched against the shown
                // track. It is shown only while the audio service is bound.
                if(audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts only when their URI extra equals getCurrentFileUrl(). Most
     * actions use FROM_URI and STATUS_CHANGE uses FILE. Each handler requires a non-null,
     * non-empty URI, so broadcasts arriving before a track is loaded are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if(fileName != null) {
                    // These are the two cache files this screen uses: the shared one that is made
                    // current, and the podcast-specific one that is merged in. Reloading either
                    // can change whether the shown item counts as cached, which changes the menu.
                    if(fileName.equals("audio_cache.dat") || fileName.equals("Podcast28911_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the shown file changes only which menu items apply. The
                // byte progress text comes from FileDownloaderReceiver.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are handled the same way:
                // the progress bar is hidden, the menu is refreshed and the DOWNLOADED label is
                // shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);

                    // Store the final state for the file, together with the player position when
                    // the service is on this track and can report one.
                    if(fromUri != null) {
                        // position stays -1 unless the audio service is on this playlist and this
                        // track. isPlayingThisTrack is true only when audioService is non-null, so
                        // getPosition is never called on a null service.
                        if(cacheService != null && playlist != null) {
                            int position = -1;
                            if(isPlayingThisTrack()) {
                                position = audioService.getPosition();
                            }
                            if(position != -1) {
                                cacheService.setProgressWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            }
                            else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // The "deleted" text stays for 4500 ms. After that the status is rebuilt:
                    // PLAYING or PAUSED from the audio service if it is bound, otherwise the
                    // cache's state for the file. The runnable reads the fields when it runs, so a
                    // service unbound in the meantime is seen as null and skipped.
                    showStatus(context.getString(R.string.status_deleted));
                    if(handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    }
                                    else if(audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    }
                                    else {
                                        if (cacheService != null) {
                                            setStatusState(cacheService.getItem(getCurrentFileUrl()));
                                        }
                                    }
                                }
                                else {
                                    if (cacheService != null) {
                                        setStatusState(cacheService.getItem(getCurrentFileUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast is shown at once, whether or not the delayed status reset could be
                    // posted.
                    Toast.makeText(Podcast28911_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    // A non-empty error text from the cache replaces the state label. Without one,
                    // the generic ERROR label is shown.
                    String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0) {
                        showStatus(context.getString(R.string.error_message, error));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes use the FILE extra rather than FROM_URI, and the STATUS text must
                // be the exact name of a CacheState constant for valueOf to accept it.
                String statusFile = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if(statusFile != null && statusFile.length() > 0 && statusFile.equals(getCurrentFileUrl())) {
                    String sStatus = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                    if(sStatus != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(sStatus);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress for the shown file from the downloader's broadcasts, as status text
     * and in the download progress bar. Cancel and error broadcasts hide the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    long read = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
                    // With a known total, both the text and the bar are updated. read and total
                    // pass through the same toProgressValue, so the bar's maximum and progress
                    // share one scale. The bar hides itself once progress reaches the maximum, for
                    // example when read equals total.
                    if(total > 0) {
                        String message = TimeFormatter.formatProgress(context, read, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatus(message);

                        int progressValue = TimeFormatter.toProgressValue(read);
                        int totalValue = TimeFormatter.toProgressValue(total);

                        if(downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if(downloadProgressBar != null) {
                            downloadProgressBar.setMax(totalValue);
                            downloadProgressBar.setProgress(progressValue);
                            downloadProgressBar.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // A total of 0 or less means the size is unknown. Only the bytes read so
                        // far are shown, and the bar is left as it was.
                        String message = TimeFormatter.formatBytes(context, read,
                                context.getString(R.string.downloading_x_bytesize));
                        showStatus(message);
                    }
                    // The menu is refreshed on every progress tick. updateMenuItems invalidates
                    // the menu only when a visibility actually changes, so repeated ticks cost
                    // little.
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if(error != null && error.length() > 0) {
                        showStatus(context.getString(R.string.error_message, error));
                    }
                    else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Plays in the current default mode. playMode starts as STREAM and is replaced in every
     * onStart by the value from PodcastPreferences.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on this playlist and track; pausePlayback checks that itself.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * A private static gate that starts false. While it is false, the context menu leaves out its
     * two download entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean                          downloadsAllowed = false;
    /**
     * One checker is shared by every instance of this screen, because the field is static.
     */
    private static ParentReachabilityChecker        parentChecker = new ParentReachabilityChecker();

    /**
     * Set in onCreate. onStart registers the receivers through it and onStop unregisters them, so
     * it must exist before onStart runs.
     */
    private LocalBroadcastManager                   broadcastManager;
    /**
     * On bind, reconciles this screen's playlist with the service's. If both are the same
     * playlist, the screen adopts the service's object. If they differ, the screen's playlist is
     * handed to the service only when the service's own playlist is not preparing, playing or
     * paused. When the screen has no playlist yet, it adopts the service's playlist if that
     * playlist belongs to this activity.
     */
    private ServiceConnection                       playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service in serviceRef. When get() returns null, serviceBound
            // stays false and nothing else is updated.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService != null) {
                serviceBound = true;
                updateSeekBar();
                if (playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(activePlaylist)) {
                            // From here on the screen and the service share one Playlist object,
                            // so the screen's getCurrentIndex reads the same object the service
                            // holds.
                            playlist = activePlaylist;
                        } else {
                            AudioService.PlaybackState state = activePlaylist.state;
                            // A playlist the service is busy with (preparing, playing or paused)
                            // is left in place. Otherwise opening this screen would replace
                            // another podcast's active playback.
                            if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing
                                    && state != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();

                    // For a track the service has paused, the time text is shown steadily rather
                    // than blinking. The blink is stopped only when both the index and the item
                    // match.
                    if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() > 0
                            && audioService.getPlayerType() == 2) {
                        // The service's playlist is adopted only if its className equals this
                        // activity's class name, or if this class name contains the playlist's
                        // ownerName. After that, its current index is loaded as the shown track.
                        String className = Podcast28911_Episode.this.getClass().getName();
                        boolean classNameMatch = className.equals(activePlaylist.className);
                        if (!classNameMatch) {
                            classNameMatch = className.contains(activePlaylist.ownerName);
                        }
                        if (classNameMatch) {
                            playlist = activePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, onStop still unbinds if serviceConnecting is set, and onStart
            // binds again only once both flags are false.
            serviceBound = false;
            audioService = null;
        }
    };
    private boolean                                 serviceBound;
    /**
     * Set whenever a bind is requested, before the connection arrives. It keeps onStart from
     * binding twice, and onStop unbinds when either this flag or serviceBound is set, then clears
     * both.
     */
    private boolean                                 serviceConnecting;
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop, so
     * every use checks it first.
     */
    private AudioService                            audioService;
    /**
     * May be the same object the audio service holds (see playbackConnection), so index changes
     * made by the service can appear here.
     */
    private Playlist                                playlist;
    /**
     * These four menu fields are set in onCreateOptionsMenu and stay null until the menu is
     * created. updateGotoMenuItem, updateMenuItems and onPrepareOptionsMenu skip the ones that are
     * null.
     */
    private MenuItem                                goToCurrentTrackItem;
    private MenuItem                                downloadItem;
    private MenuItem                                cancelDownloadItem;
    private MenuItem                                deleteItem;
    private AudioServiceReceiver                    audioServiceReceiver;
    private FileDownloaderReceiver                  fileDownloaderReceiver;
    /**
     * On bind, makes the shared cache file current and merges in the podcast-specific one, then
     * shows the loaded item's cached state. The saved position is restored only when the audio
     * service is not on this track, so a stored value does not overwrite the position coming from
     * the service.
     */
    private ServiceConnection                       cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // Set even when get() returns null. onStop unbinds based on this flag or
            // cacheBindRequested, not on cacheService.
            cacheServiceBound = true;
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeFile("Podcast28911_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        boolean playingThis = false;
                        updateCacheState(item.uri);
                        if (audioService != null) {
                            Playlist activePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(activePlaylist)) {
                                if (audioService.trackIndex == currentTrackIndex) {
                                    playingThis = true;
                                }
                            }
                        }
                        if (!playingThis) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    /**
     * Marks a cache bind that is in flight. onStart binds only when this flag and
     * cacheServiceBound are both false, and onStop clears both.
     */
    private boolean                                 cacheBindRequested;
    private boolean                                 cacheServiceBound;
    private AudioCacheService                       cacheService;
    private AudioCacheServiceReceiver               cacheServiceReceiver;
    /**
     * The view fields below are looked up by id on first use and cached. A lookup that finds
     * nothing leaves the field null, and the next call tries again.
     */
    private ProgressBar                             downloadProgressBar;
    private SeekBar                                 seekBar;
    private TextView                                currentTimeView;
    private TextView                                totalTimeView;
    private TextView                                statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View                                    controlsView;
    /**
     * -1 means no track is loaded. It is set only by loadTrack, for an index that has an item, and
     * is saved under "Track" in onSaveInstanceState.
     */
    private int                                     currentTrackIndex = -1;
    // Toggles the visibility of the current time on each tick.
    private RepeatingTask                           blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // The timer may fire before the time view has been looked up. It then does nothing,
            // and blinkVisible is not flipped.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time and the second shows it again: tick one sets
     * INVISIBLE and flips the flag to true, tick two sets VISIBLE and flips it back.
     */
    private boolean                                 blinkVisible;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean                                 shareEnabled = false;
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper. The
     * DELETED handler uses it for the delayed status reset.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced by setIconColor. If the toolbar theme lookup there finds nothing, this starting
     * value stays in use.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * True only when the service is bound, this screen has a playlist, and the service reports the
     * same playlist. Unlike isPlayingThisTrack, it does not compare the track index.
     */
    private boolean hasActivePlaylist() {
        boolean result = false;
        if(audioService != null) {
            if(playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                result = playlist.isSamePlaylist(activePlaylist);
            }
        }
        return result;
    }

    /**
     * The item should be visible when the service is on this playlist but at another index than
     * the one shown. The menu is invalidated only when the visibility actually changes, which
     * avoids rebuilding the menu on every Playing broadcast.
     */
    private void updateGotoMenuItem() {
        if(goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean desiredVisible = false;

            if(audioService != null && currentTrackIndex != -1 && hasActivePlaylist()) {
                if(playlist.getCurrentIndex() != currentTrackIndex) {
                    desiredVisible = true;
                }
            }

            if(visible != desiredVisible) {
                goToCurrentTrackItem.setVisible(desiredVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows raw text such as buffering, progress or error messages in the status view. The next
     * setStatusState call replaces it.
     */
    private void showStatus(String status) {
        if(statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if(statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * Prefers the cache's state and uses the default only when the cache reports NONE or is
     * unbound. For example, a cached file with state DOWNLOADED gives DOWNLOADED even when PLAYING
     * is passed as the default, while an unknown file gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if(cacheService != null) {
            result = cacheService.getItem(url);
        }
        if(result == CacheItem.CacheState.NONE) {
            result = defaultState;
        }
        return result;
    }

    private void setStatusState(CacheItem.CacheState state) {
        if(statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if(statusView != null) {
            // STOPPED and READY show no text. Every other state shows the label it gives for this
            // context.
            if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            }
            else {
                String status = state.getLabel(this);
                statusView.setText(status);
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrackIndex. Callers compare
     * broadcast URIs against this value.
     */
    private String getCurrentFileUrl() {
        String result = "";
        if(playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if(item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * Requires a non-empty name, so an empty extra never matches, even when no track is loaded.
     */
    private boolean isCurrentFile(String fileName) {
        boolean result = fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl());
        return result;
    }

    /**
     * Reads the seek bar's current value, used as the SEEK_TO extra and stored progress for a play
     * request. It is 0 when the seek bar cannot be found, which starts playback from the
     * beginning.
     */
    private int getSeekPosition() {
        int result = 0;
        if(getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Counts a queued download as downloading. This drives the context menu's cancel entry, while
     * the options menu's cancel item is shown only for DOWNLOADING.
     */
    private boolean isDownloading(String fileUrl) {
        boolean result = false;
        if(cacheService != null) {
            CacheItem.CacheState state = cacheService.getItem(fileUrl);
            result = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        }

        return result;
    }

    /**
     * False while the cache is unbound. Otherwise it is true for every state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR and PAUSED all allow a new
     * download.
     */
    private boolean canDownload(String fileUrl) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getItem(fileUrl);
        return state != CacheItem.CacheState.QUEUED
            && state != CacheItem.CacheState.DOWNLOADING
            && state != CacheItem.CacheState.DOWNLOADED
            && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Stops the timer without restoring visibility, so the time stays however the last tick left
     * it.
     */
    private void stopBlinking() {
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Does nothing until the time view has been looked up, because the blink timer's runnable
     * needs that view. The view is made visible at once, so the blink starts from a shown state.
     */
    private void startBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callers use the seekBar field after a non-null return, which relies on this method filling
     * it.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Sets the time text to "0:00" even when no seek bar is found.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The time text is also the view the blink timer toggles.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // A color of -1 means the color is taken from the toolbar theme.
    private void setIconColor(int color) {
        // A themeRef of 0 means the toolbar theme attribute did not resolve. iconColor then keeps
        // its previous value and the -1 is never applied.
        if(color == -1) {
            int themeRef = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeRef != 0) {
                int themeStyle = ThemeUtils.resolveThemeValue(this, themeRef);
                color = ThemeUtils.getTextColor(themeStyle);
                iconColor = color;
            }
        }
        else {
            iconColor = color;
        }

        // The color is applied to the play and pause images with SRC_IN, so only their opaque
        // pixels take the color, and as text color to five text views.
        ImageView imageView = null;

        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = null;

        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if(textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if(textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if(textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Always looks the seek bar up again, unlike getSeekBar, and does nothing more while the
     * service is unbound. When the service is prepared and on this track, the maximum, position
     * and total come from the service in milliseconds. Otherwise the position stored in the cache
     * is shown. Each call attaches a fresh change listener and sets the buttons to match.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null) {
            boolean currentTrackOnly = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == currentTrackIndex;

            if(audioService.isPrepared() && currentTrackOnly) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if(position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if(duration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    // Starts the one-second polling in progressUpdater, which posts itself again
                    // for as long as the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if(playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }
                if(cacheService != null && item != null) {
                    // The cache's getIndex value is shown as the position for a track the service
                    // is not playing, the same value restoreProgress uses. A value of 0 or less
                    // shows "0:00".
                    int position = cacheService.getIndex(item.uri);
                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags are handled. The service seeks only when it is on this track, but
            // the time text and the cache's stored position follow the drag in either case, so a
            // later play request starts from the dragged position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser) {
                        if (audioService != null) {
                            boolean currentTrackOnly = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.trackIndex == currentTrackIndex;
                            if(currentTrackOnly) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            if (cacheService != null) {
                                cacheService.setProgress2(getCurrentFileUrl(), progress);
                            }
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

            // The pause button is shown only when the service is playing this exact track.
            // Playback of another track shows the play button.
            boolean currentTrack = false;
            if(playlist != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.trackIndex == currentTrackIndex) {
                    currentTrack = true;
                }
            }

            boolean play = audioService.isPlaying() && currentTrack;
            updateControls(play);
        }
    }

    /**
     * The whole controls area takes the same action as the visible button: pause while playing,
     * play otherwise. Clicking anywhere in it works, not only on the icon.
     */
    private void updateControls(boolean showPause) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }

        if(controlsView != null) {
            controlsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Matches playlist and index only, whatever the playback state. Callers check isPlaying or
     * isPaused themselves.
     */
    private boolean isPlayingThisTrack() {
        boolean result = false;
        if(audioService != null && playlist != null) {
            if(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Does nothing unless the service is on this track. The cache is marked PAUSED before the
     * PAUSE intent is sent, so the status broadcast that follows finds the file already paused.
     */
    private void pausePlayback() {
        boolean currentTrack = false;
        if(audioService != null && playlist != null) {
            if(playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == currentTrackIndex) {
                currentTrack = true;
            }
        }

        if(currentTrack) {
            if(cacheService != null) {
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Requires a playlist with a valid currentTrackIndex. The screen's playlist is first handed to
     * the bound service as player type 2, and then one of four routes is chosen by item kind,
     * cache state and mode. Only the download route does not start the service.
     */
    private void playTrack(PlayMode mode) {
        if(playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if(item != null) {
                // A local file or asset plays directly. The seek bar's position goes to the
                // service as SEEK_TO and is also stored in the cache.
                if(item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
                    if(cacheService != null) {
                        cacheService.setProgress2(item.uri, position);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
                else if(!item.isAsset() && item.isRemote()) {
                    if(cacheService == null) {
                        // Without the cache service, a remote item's cache state cannot be
                        // checked, so nothing is played and a toast explains why.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A cached remote item plays as well. The status is STREAMING only when
                        // the service is already streaming this same file, and PLAYING otherwise.
                        if(cacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
                            cacheService.setProgress2(item.uri, position);
                            boolean isStreaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming();
                            CacheItem.CacheState state = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            setStatusState(state);
                            startAudioService(intent);
                        }
                        else {
                            // An uncached item in STREAM mode starts streaming. The status is
                            // PLAYING only when the service reports it is already playing this
                            // file from the cache.
                            if(mode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentTrackIndex);
                                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
                                cacheService.setProgress2(item.uri, position);
                                boolean isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache();
                                CacheItem.CacheState state = isPlaying ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                setStatusState(state);
                                startAudioService(intent);
                            }
                            else {
                                // In any other mode an uncached item is only downloaded, and
                                // playback does not start here. The seek position is stored first,
                                // and a download is requested only when canDownload allows it and
                                // external storage is available.
                                if(canDownload(item.uri)) {
                                    String url = item.uri;
                                    if(url != null && url.length() > 0) {
                                        if(!StorageUtils.isExternalStorageAvailable()) {
                                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            cacheService.setProgress2(item.uri, getSeekPosition());
                                            boolean success = cacheService.downloadFile(url, true);
                                            if (!success) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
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
    }

    /**
     * Sends the intent as a command, then binds with the same intent if not yet bound. In that
     * case onServiceConnected refreshes the seek bar once the bind completes. When already bound,
     * the seek bar is refreshed right away.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if(!serviceBound) {
            serviceConnecting = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Shows the position stored in the cache. A stored value of 0 or less leaves the seek bar as
     * it was.
     */
    private void restoreProgress(String url) {
        if(cacheService != null) {
            int position = cacheService.getIndex(url);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }

        if(downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cache's state label for the file. Does nothing while the cache is unbound.
     */
    private void updateCacheState(String fileUrl) {
        if(cacheService != null) {
            CacheItem.CacheState status = cacheService.getItem(fileUrl);
            setStatusState(status);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from the cache and the shown item, and
     * hides all three while the cache or playlist is missing. The menu is invalidated only on a
     * change, and the invalidation makes onPrepareOptionsMenu apply its own rules, including
     * downloadsAllowed.
     */
    private void updateMenuItems() {
        boolean refresh = false;

        if(cacheService == null || playlist == null) {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refresh = true;
            }

            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refresh = true;
            }

            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refresh = true;
            }
        }
        else {
            String url = getCurrentFileUrl();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // Only a remote item that is not yet cached can be downloaded. Local files and assets
            // never show download or cancel.
            boolean canCache = item != null && item.isRemote() && !cacheService.isCached(url);

            if(downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean desiredVisible = canCache && canDownload(url);
                if(visible != desiredVisible) {
                    downloadItem.setVisible(desiredVisible);
                    refresh = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel appears only for DOWNLOADING, not for QUEUED, unlike the context menu's
                // cancel entry.
                boolean desiredVisible = canCache && cacheService != null
                        && cacheService.getItem(url) == CacheItem.CacheState.DOWNLOADING;
                if(visible != desiredVisible) {
                    cancelDownloadItem.setVisible(desiredVisible);
                    refresh = true;
                }
            }
            if(deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete applies only to a remote item that is cached.
                boolean desiredVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentFileUrl());
                if(visible != desiredVisible) {
                    deleteItem.setVisible(desiredVisible);
                    refresh = true;
                }
            }
        }

        if(refresh) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28911_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Refreshes the seek bar once a second while the service plays. It posts itself again only
     * while isPlaying is true, so pausing or stopping ends the loop. onStop sets seekBar to null,
     * so a pending run does nothing after the screen stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(seekBar != null) {
                if(audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean currentTrackOnly = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.trackIndex == currentTrackIndex;
                    // The position is copied only when the service is on this track, but the loop
                    // keeps running while the service plays any track.
                    if (currentTrackOnly) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looked up once per instance from ActivityIds, and used in loadTrack.
     */
    int analyticsId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate is expected to set the layout through setContentView(), which
        // the lookups below depend on.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28911_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null) {
            // Inflates the playback controls layout into the stub. If inflation returns nothing,
            // the stub is hidden.
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(0xffffffff);
            View inflatedView = musicControls.inflate();
            if(inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // The play, pause and controls views get context menus, so a long press opens the actions
        // in onCreateContextMenu.
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if(controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if(analyticsId == -1) {
            analyticsId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast28911");
        }

        if(savedInstanceState != null) {
            // The saved index is restored here, and onStart loads it once the playlist has been
            // taken from the manager.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }

        if(playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28911_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        // Sets the hardware volume keys to control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A color of -1 takes the text color from the toolbar theme. onToolbarSwatchReady may
        // replace it later.
        setIconColor(-1);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Order matters: the playlist and track are loaded first, so the bind callbacks and receivers
     * find currentTrackIndex set. Both services are then bound, the receivers are registered, and
     * the seek bar is refreshed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(playlist == null) {
            playlist = Podcast28911_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null) {
            if(currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
            else {
                Intent intent = getIntent();
                if(intent != null) {
                    // An index from the intent is loaded only when it is not -1. loadTrack also
                    // ignores an index that has no item.
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Rereads the default play mode on every start, so a change made in the preferences screen
        // applies when the user comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(Podcast28911_Episode.this);

        // The audio service is bound with a START intent carrying player type 2, without a
        // separate startService call. serviceConnecting blocks a second bind until onStop clears
        // it.
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;

            Intent startIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. If it is still bound
        // from before, only the shared and podcast-specific cache files are selected again.
        if(!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(bindIntent);

            bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Podcast28911_cache.dat");
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and clears
        // the field, so every start registers it exactly once.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if(cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // bindService connects asynchronously, so this call usually only finds the seek bar.
        // onServiceConnected calls updateSeekBar again once the service is set.
        updateSeekBar();
    }

    /**
     * Builds the long-press menu with ids 11 to 19. It stays empty apart from the header while the
     * cache is unbound or there is no playlist.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(cacheService != null && playlist != null) {

            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean canCache = item != null && item.isRemote() && !cacheService.isCached(getCurrentFileUrl());
            // A remote, uncached item offers download entries (when allowed), cancel, stream,
            // pause and stop. Any other item offers play, pause and stop. Rewind and delete are
            // added below in both cases.
            if(canCache) {
                if(downloadsAllowed && canDownload(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(isDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String url = getCurrentFileUrl();
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                boolean addStreamItem = true;
                CacheItem.CacheState state = null;
                if(cacheService != null) {
                    state = cacheService.getItem(url);
                    if(state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING
                            || state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING
                            || state == CacheItem.CacheState.PAUSED) {
                        addStreamItem = false;
                    }
                }
                if(addStreamItem) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                boolean currentTrack = isPlayingThisTrack();

                boolean canPause = false;
                if(audioService != null) {
                    canPause = currentTrack && audioService.isPlaying();
                }

                if(canPause) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                boolean canStop = false;
                // currentTrack is true only when audioService is non-null, so the isPlaying and
                // isPaused calls are reached only with a bound service.
                if(currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    canStop = true;
                }

                if(canStop) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }

            }
            else {
                if(audioService == null) {
                    // With the service unbound, isPlayingThisTrack is false, so the condition
                    // short-circuits and play is always offered.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    boolean canPause = false;

                    if(isPlayingThisTrack()) {
                        canPause = audioService.isPlaying();
                    }

                    if(canPause) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    boolean canStop = false;
                    if(isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        canStop = true;
                    }

                    if(canStop) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }


            }

            // Rewind is offered only when the seek bar has moved past 0.
            if(seekBar != null) {
                if(seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            if(cacheService.isCached(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }

    }

    /**
     * Adds an item only if the id is not in the menu yet, which keeps ids unique when several
     * branches would add the same id. Items go in group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        MenuItem menuItem = menu.findItem(id);
        if(menuItem == null) {
            menu.add(0, id, 0, textId);
        }
    }

    /**
     * Most cases return true directly. Only 14 and 15, and 11 when an item is found, break out to
     * the shared ending below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if(audioItem != null) {
                        // Each download-and-play request gets a fresh request code, so its
                        // PendingIntent is distinct from earlier ones with the same intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent contentIntent = Podcast28911.buildPlayIntent(this, playlist,
                                currentTrackIndex,
                                audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUrl(), false, true, contentIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", contentIntent);
                            startService(intent);

                        }
                        break;
                    }
                }
                return true;
            case 12:
                if(cacheService != null) {
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel has no intent fallback and does nothing while the cache service is
                // unbound.
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14:
                playTrack(PlayMode.STREAM);
                break;
            case 15:
                playTrack(playMode);
                break;
            case 16:
                if(isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (hasActivePlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Rewind seeks the service's current item to 0 and stores 0 for the playlist's
                // current item, which can differ from the shown track. The seek bar is zeroed only
                // when the service is on the shown track.
                if (hasActivePlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem activeItem = playlist.getCurrentItem();
                        if (activeItem != null) {
                            cacheService.setProgress2(activeItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case 19:
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
     * Keeps references to the four items that later code shows and hides. With share disabled, the
     * share item is removed from the inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown when the service has this playlist and its current index is
        // set and differs from the shown track.
        if(goToCurrentTrackItem != null) {
            boolean visible = false;
            if(playlist != null && audioService != null) {
                boolean hasActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPlaylistIndex = playlist.getCurrentIndex();

                if(hasActive && currentPlaylistIndex != -1 && currentPlaylistIndex != currentTrackIndex) {
                    visible = true;
                }
            }
            goToCurrentTrackItem.setVisible(visible);
        }

        // Download and cancel are shown only for a remote item that is not cached yet, delete only
        // for a remote item that is cached. Every other case hides all three.
        if(downloadsAllowed && cacheService != null && playlist != null) {
            String url = getCurrentFileUrl();

            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean canCache = audioItem != null && audioItem.isRemote()
                    && !cacheService.isCached(url);

            if (canCache) {
                if (downloadItem != null) {
                    downloadItem.setVisible(canDownload(url));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(isDownloading(url));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(cacheService.isCached(getCurrentFileUrl()));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isCached(url));
                }
            }
        }
        else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stop, rewind, download, cancel and delete mirror the context menu's actions. Any id not
     * listed falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this,PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (hasActivePlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.rewind:
                if (hasActivePlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem activeItem = playlist.getCurrentItem();
                        if (activeItem != null) {
                            cacheService.setProgress2(activeItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                handled = true;
                break;
            case R.id.download:
                if(cacheService != null) {
                    cacheService.downloadFile(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.cancel_download:
                if(cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                handled = true;
                break;
            case R.id.delete:
                if(cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Builds "title (artist, album, date) uri", leaving out missing parts. For
                // example, title "T", artist "A" and album "B" with no date give "T (A, B) "
                // followed by the URI. A date that fails to parse is dropped, so a title with only
                // such a date gives "T () " followed by the URI.
                String shareBody = "";
                String url = getTitle().toString();

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if(audioItem != null) {
                        String trackTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateText = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDateText = dateText != null && dateText.length() > 0;

                        if(hasArtist || hasAlbum || hasDateText) {
                            trackTitle += " (";
                            Date date;

                            if(hasArtist) {
                                trackTitle += artist;
                                if(hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if(hasDateText) {
                                    date = DateParser.parse(dateText);
                                    if(date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasAlbum) {
                                trackTitle += album;
                                if(hasDateText) {
                                    date = DateParser.parse(dateText);
                                    if(date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasDateText) {
                                date = DateParser.parse(dateText);
                                if(date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += audioItem.uri;

                        shareBody = trackTitle;
                    }
                    // With a playlist present, the shared text is shareBody even when no item was
                    // found. The activity title is used only when there is no playlist.
                    url = shareBody;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, url));
                startActivity(intent);

                handled = true;
                break;
            case R.id.goto_current_track:
                if(playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else {
                    // The playlist's current index is loaded as the shown track. -1 means the
                    // playlist has no current track, and a toast says so.
                    int current = playlist.getCurrentIndex();
                    if(current != -1) {
                        loadTrack(current);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                handled = true;
                break;
        }
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track" and read back in onCreate.
        outState.putInt("Track", currentTrackIndex);
    }

    /**
     * The cache save is requested before unbinding, while cacheService is still set. Each service
     * is unbound whenever a bind was requested, even if it never connected. Clearing the seek bar
     * field ends the progress polling, and views are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if(serviceBound || serviceConnecting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }

        if(cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        statusView = null;
        seekBar = null;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by every instance of this screen.
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate uses.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Adopts the manager's current playlist when there is one, and loads TRACK_INDEX when the new
     * intent carries one. setIntent makes a later onStart see this intent too.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist p = Podcast28911_PlaylistManager.getCurrentPlaylist();
            if(p != null) {
                playlist = p;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The blink timer is stopped before the activity is destroyed, so it does not keep running
        // after the screen is gone.
        stopBlinking();

        super.onDestroy();
    }

    /**
     * An index with no item is ignored, and currentTrackIndex keeps its old value. Otherwise every
     * view is filled from the item, its cache state and stored position are shown, and the
     * controls are matched to the audio service's state.
     */
    private void loadTrack(int index) {
        if(playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                currentTrackIndex = index;

                String title = item.title;
                String description = item.description;
                String artist = "";
                String dateText = "";

                String dateTextAttribute = item.date;
                // A parsable date becomes relative text, such as minutes or days ago, counted from
                // now. A date that does not parse is shown as it was given.
                if(dateTextAttribute != null && dateTextAttribute.length() > 0) {
                    Date date = DateParser.parse(dateTextAttribute);
                    Date now = new Date();
                    if(date != null) {
                        dateTextAttribute = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    dateText = dateTextAttribute;
                }

                TextView titleView = (TextView)findViewById(R.id.title_text);
                if(titleView != null) {
                    titleView.setText(title);
                }

                TextView track = (TextView)findViewById(R.id.track_text);
                if(currentTrackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: index 0 in a playlist of 12 items shows 1 and
                    // 12.
                    String trackDisplay = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if(track != null) {
                        track.setText(trackDisplay);
                        track.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(track != null) {
                        track.setVisibility(View.GONE);
                    }
                }

                TextView date = (TextView)findViewById(R.id.date_text);
                if(dateText != null && dateText.length() > 0) {
                    if(date != null) {
                        date.setText(dateText);
                        date.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(date != null) {
                        date.setVisibility(View.GONE);
                    }
                }

                TextView desc = (TextView)findViewById(R.id.description_text);
                if(desc != null) {
                    if(description == null) {
                        description = getString(R.string.no_description);
                    }

                    desc.setText(description);
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if(artist != null && artist.length() > 0) {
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

                // The download bar is hidden unless the cache reports the file as DOWNLOADING, so
                // a bar left over from another track does not stay visible.
                updateCacheState(item.uri);
                CacheItem.CacheState itemState = resolveCacheState(item.uri, CacheItem.CacheState.NONE);
                if(itemState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds and the seek bar counts milliseconds, so a 90-second
                // item gets a maximum of 90000.
                int length = item.duration;
                if(length > 0) {
                    String duration = TimeFormatter.formatSeconds(length);
                    setTotalTimeText(duration);
                    if(getSeekBar() != null) {
                        seekBar.setMax(length * 1000);
                    }
                }

                restoreProgress(item.uri);

                updateGotoMenuItem();
                updateMenuItems();

                // Mirrors the service's overall state the same way AudioServiceReceiver does, but
                // without checking that the service is on this track.
                if(audioService != null) {
                    updateControls(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        String url = getCurrentFileUrl();
                        CacheItem.CacheState cs = resolveCacheState(url, CacheItem.CacheState.PLAYING);
                        setStatusState(cs);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();

                        String url = getCurrentFileUrl();
                        CacheItem.CacheState cs = resolveCacheState(url, CacheItem.CacheState.STOPPED);
                        setStatusState(cs);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if(playlist != null) {
                            AudioItem details = playlist.getItem(currentTrackIndex);
                            if(details != null) {
                                if(details.isRemote()) {
                                    boolean isCached = false;
                                    if(cacheService != null) {
                                        isCached = cacheService.isCached(details.uri);
                                    }

                                    if(!isCached) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (")
                        .append(ActivityIds.getName(this, analyticsId))
                        .append(")");
            }
        }
    }

    /**
     * A background of -1 means no swatch is available, and the layout colors are left unchanged.
     * textColor always goes to setIconColor, where -1 means taking the color from the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if(backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }

            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        setIconColor(textColor);
    }

}
