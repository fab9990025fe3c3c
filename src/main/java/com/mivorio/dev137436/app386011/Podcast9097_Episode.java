/*
 * Shows one episode from the podcast playlist held by Podcast9097_PlaylistManager: its title,
 * position in the list, date, description, playback controls, seek bar, cache status and download
 * progress. onStart binds the audio playback service and the cache service and registers three
 * local broadcast receivers, and onStop undoes all of it, so service references are only usable
 * while the activity is started. The field trackIndex selects the shown episode; getCurrentFile
 * turns it into the episode URI, which every menu action, play request and broadcast filter
 * compares against. User actions become calls on a bound service when one is connected, and
 * otherwise become Intents sent to that service. State changes come back through the receivers and
 * refresh the controls, status text and menu visibility.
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

/**
 * The service references audioService and audioCache are set only inside the two ServiceConnection
 * callbacks and cleared in onStop, so every method that uses them checks for null first. playlist
 * and trackIndex are the state that the menus, the controls and the receivers all read.
 */
public class Podcast9097_Episode extends MivorioActivity {
/**
 * Context menu item ids, 11 to 19. They must differ from each other because onContextItemSelected
 * routes on them and addMenuItem uses them to skip duplicates. Any id not listed here falls
 * through to the superclass.
 */
private static final int CTXMENU_ID_DOWNLOAD = 12;
private static final int CTXMENU_ID_CANCEL_DOWNLOAD = 13;
private static final int CTXMENU_ID_STREAM = 14;
private static final int CTXMENU_ID_PLAY = 15;
private static final int CTXMENU_ID_PAUSE = 16;
private static final int CTXMENU_ID_STOP = 17;
private static final int CTXMENU_ID_REWIND = 18;
private static final int CTXMENU_ID_DELETE = 19;
private static final int CTXMENU_ID_DOWNLOAD_AND_PLAY = 11;
/**
 * Gates the Download and Download-and-play context entries and the Download, Cancel and Delete
 * options. When it is false, onPrepareOptionsMenu hides all three options.
 */
private static boolean downloadEnabled;

/**
 * -1 means the id has not been looked up yet. onCreate fills it once through ActivityIds.getId,
 * and showTrack reads it back by name.
 */
int analyticsId = -1;
/**
 * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack assigns
 * it, and only after playlist.getItem returns an item for that index. It is saved under "Track" so
 * a recreated activity reopens the same episode.
 */
private int trackIndex = -1;
/**
 * When false, onCreateOptionsMenu removes the share item from the inflated menu, so the share case
 * in onOptionsItemSelected cannot be reached.
 */
private boolean shareEnabled = false;
/**
 * Static, so one checker is shared by every instance of this activity.
 */
static private ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

@Override
protected boolean isParentReachable() {
    // Delegates the check to the shared checker with the fixed key "material".
    return parentChecker.isReachable(this, "material");
}

@Override
public String[] getParentClassNamesArray() {
    // Returns the class names from the string-array resource rather than building them in code.
    return getResources().getStringArray(R.array.activity_000_classes);
}

@Override
protected boolean isToolbarEnabled() { return true; }

@Override
protected boolean isDetailActivity() { return true; }

@Override
protected boolean getHandleCustomWindowColor() { return false; }

@Override
protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast9097_activity_title);
}

/**
 * Fixed label sent as the activity type for analytics, next to the title from
 * getActivityTitleForAnalytics.
 */
@Override
protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

@Override
protected void setContentView() {
    // Chooses the layout for the base class. Every findViewById in this class depends on the ids
    // in audio_episode_main and in the episode_controls stub inflated in onCreate.
    setContentView(R.layout.audio_episode_main);
}

@Override
protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    // A colour of -1 means no swatch colour was supplied. The existing backgrounds are then kept,
    // but the title colour is still applied. For example, (-1, X) only tints the controls with X,
    // while (C, X) also paints the controls strip and the episode header with C.
    if (toolbarColor != -1) {
        this.toolbarColor = toolbarColor;
        LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
        if (controls != null) { controls.setBackgroundColor(this.toolbarColor); }
        LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
        if (episodeHeader != null) { episodeHeader.setBackgroundColor(this.toolbarColor); }
    }
    applyColor(titleColor);
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart runs, because onStart registers the receivers through it and
    // onStop unregisters them.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast9097_activity_title);

    // Replaces the music_controls stub with the episode_controls layout. setInflatedId(-1), which
    // is View.NO_ID, leaves the inflated root with its own id instead of the stub's. If inflation
    // returns null, the stub is hidden so no empty space is kept.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
        controls.setLayoutResource(R.layout.episode_controls);
        controls.setInflatedId(-1);
        View inflated = controls.inflate();
        if (inflated == null) {
            controls.setVisibility(View.GONE);
        }
    }

    // The buttons are looked up once and cached in fields. Registering them for a context menu
    // makes a long press call onCreateContextMenu, while a short press uses playClick or
    // pauseClick.
    if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
        playButton.setOnClickListener(playClick);
        registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
        pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
        pauseButton.setOnClickListener(pauseClick);
        registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
        buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
        registerForContextMenu(buttonsView);
    }

    if (analyticsId == -1) {
        analyticsId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast9097");
    }

    // Restores the episode index saved in onSaveInstanceState. showTrack runs here only if a
    // playlist is already set. Otherwise onStart loads the playlist and shows the restored index,
    // because trackIndex is then no longer -1.
    if (savedInstanceState != null) {
        trackIndex = savedInstanceState.getInt("Track");
        if (playlist != null && trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    // Without a restored index, the episode comes from the TRACK_INDEX extra of the launching
    // Intent. A missing extra gives -1, which showTrack ignores because playlist.getItem returns
    // no item for it.
    if (playlist != null && trackIndex == -1) {
        Intent intent = getIntent();
        if (intent != null) {
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast9097_PlaylistManager.getCurrentPlaylist();
            showTrack(trackIndex);
        }
    }

    // Fills the content ad container. onDelayedAdLoad repeats the same call into the same layout.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);

    // Makes the hardware volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Passing -1 makes applyColor use the text colour of the toolbar theme until
    // onToolbarSwatchReady supplies a swatch colour.
    applyColor(-1);
}

@Override
protected void onNewIntent(Intent intent) {
    // setIntent makes the next onStart read this Intent's TRACK_INDEX. A null playlist from the
    // manager keeps the current one, and a missing index leaves the shown episode unchanged.
    if (intent != null) {
        setIntent(intent);
        Playlist p = Podcast9097_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
            playlist = p;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }
}

@Override
public void onDelayedAdLoad() {
    // Reloads the ad into the same container onCreate used, after the base class has done its own
    // delayed work.
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.load(this, adLayout);
}

@Override
protected void onDestroy() {
    // Stops the blink task so it does not keep toggling the current-time view after the activity
    // is destroyed.
    if (blinker != null) {
        blinker.stop();
    }
    super.onDestroy();
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Saves -1 when no episode was shown. onCreate then finds nothing to restore and falls back to
    // the Intent extra.
    savedInstanceState.putInt("Track", trackIndex);
}

@Override
protected void onStart() {
    super.onStart();
    // Loads the playlist lazily. An index already held (restored or set earlier) takes priority
    // over the Intent's TRACK_INDEX.
    if (playlist == null) {
        playlist = Podcast9097_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
        else {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                if (trackIndex != -1) { showTrack(trackIndex); }
            }
        }
    }

    // Re-read on every start so a change made in PodcastPreferences applies to the next Play
    // press. Until then the default is STREAM.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // serviceBinding marks a bind that was requested but has not connected yet, so a second
    // onStart before the callback does not bind twice. Player type 2 is the same value playEpisode
    // sends and the receivers filter on.
    if (!serviceBound && !serviceBinding) {
        serviceBinding = true;
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is both started and bound. Under Android's service rules it keeps running
    // after onStop unbinds it. If it is already bound, the cache file is selected and the podcast
    // file merged again, in the same order used in cacheConnection.
    if (!cacheBound && !cacheBinding) {
        cacheBinding = true;
        Intent cacheIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
    }
    else if (cacheBound && audioCache != null) {
        audioCache.setCurrentFile("audio_cache.dat");
        audioCache.mergeFile("Podcast9097_cache.dat");
    }

    // Each receiver is created and registered only when its field is null. onStop nulls the fields
    // after unregistering, so every start registers exactly one instance of each.
    if (audioReceiver == null) {
        IntentFilter statusFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
        statusFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
        statusFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
        statusFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
        statusFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
        statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        if (audioReceiver != null) { broadcastManager.registerReceiver(audioReceiver, statusFilter); }
    }
    if (downloadReceiver == null) {
        IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
        downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
        downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
        downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
        downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        downloadReceiver = new FileDownloaderReceiver();
        if (downloadReceiver != null) { broadcastManager.registerReceiver(downloadReceiver, downloadFilter); }
    }
    if (cacheReceiver == null) {
        IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
        cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
        cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
        cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
        cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        cacheReceiver = new AudioCacheServiceReceiver();
        if (cacheReceiver != null) { broadcastManager.registerReceiver(cacheReceiver, cacheFilter); }
    }

    // The binds above complete asynchronously, so audioService is usually still null here and this
    // call changes nothing. audioConnection calls updateSeekBar again once the service is
    // connected.
    updateSeekBar();
}

@Override
protected void onResume() {
    super.onResume();
}

@Override
protected void onPause() {
    super.onPause();
}

@Override
protected void onStop() {
    super.onStop();
    // Asks the cache service to save before audioCache is cleared below. With a null cache the
    // request is still made, just with a null reference.
    AudioCacheService.requestSave(this, audioCache);

    // Unbinding is guarded by either flag, so a bind still pending when the activity stops is also
    // released. Both flags and the reference are reset so the next onStart binds again.
    if (serviceBound || serviceBinding) {
        unbindService(audioConnection);
        serviceBound = false;
        serviceBinding = false;
        audioService = null;
    }

    if (cacheBound || cacheBinding) {
        unbindService(cacheConnection);
        cacheBound = false;
        cacheBinding = false;
        audioCache = null;
    }

    if (audioReceiver != null)
    {
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }
    if (downloadReceiver != null)
    {
        broadcastManager.unregisterReceiver(downloadReceiver);
        downloadReceiver = null;
    }
    if (cacheReceiver != null) {
        broadcastManager.unregisterReceiver(cacheReceiver);
        cacheReceiver = null;
    }

    // Clearing seekBar also ends the once-a-second progressUpdater, which stops reposting when it
    // finds the field null. statusView is looked up again on its next use.
    statusView = null;
    seekBar = null;
}

@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) {
        return;
    }

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    // Without a connected cache and a playlist, the menu only has its header. A cacheable,
    // uncached episode gets the download and stream entries. Otherwise the play, pause and stop
    // entries depend on whether the service is on this track.
    if (audioCache != null && playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isCacheable() && !audioCache.isCached(getCurrentFile())) {
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, CTXMENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CTXMENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, CTXMENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            String currentFile = getCurrentFile();
            boolean canStream = false;
            if (audioCache != null) {
                CacheState cacheState = audioCache.getItem(currentFile);
                // Streaming is offered only when the cache is not already streaming, downloading,
                // holding, playing or pausing this file. For example, state NONE allows it, while
                // DOWNLOADED does not.
                canStream = cacheState != CacheState.STREAMING
                        && cacheState != CacheState.DOWNLOADING
                        && cacheState != CacheState.DOWNLOADED
                        && cacheState != CacheState.PLAYING
                        && cacheState != CacheState.PAUSED;
            }
            if (canStream) {
                addMenuItem(menu, CTXMENU_ID_STREAM, R.string.audio_context_menu_stream);
            }
            // audioService.isPlaying is reached only after isCurrentTrack is true, and that
            // requires a non-null service.
            if (isCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, CTXMENU_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CTXMENU_ID_STOP, R.string.audio_context_menu_stop);
            }
        }
        else if (audioService == null) {
            if (!isCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, CTXMENU_ID_PLAY, R.string.audio_context_menu_play);
            }
        }
        else if (audioService != null) {
            if (!isCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, CTXMENU_ID_PLAY, R.string.audio_context_menu_play);
            }
            if (isCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, CTXMENU_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CTXMENU_ID_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind is offered only when the bar has moved past 0. Delete is offered whenever the
        // file is in the cache, whichever branch ran above.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CTXMENU_ID_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCache.isCached(getCurrentFile())) {
            addMenuItem(menu, CTXMENU_ID_DELETE, R.string.audio_context_menu_delete);
        }
    }
}

/**
 * Adds an entry only if its id is not already in the menu, so two branches offering the same
 * entry, such as Play, still show it once.
 */
private static void addMenuItem(ContextMenu menu, int id, int title) {
    boolean hasItem = menu.findItem(id) != null;
    if (!hasItem) {
        menu.add(Menu.NONE, id, Menu.NONE, title);
    }
}

@Override
public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    // Cases that break fall through to the end and return true. Cases that return true themselves
    // consume the click directly. Unknown ids go to the superclass.
    switch (item.getItemId()) {
        case CTXMENU_ID_DOWNLOAD_AND_PLAY:
            if (playlist == null) {
                return true;
            }
            else {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) {
                    return true;
                }
                else {
                    // A fresh request code per download keeps this PendingIntent distinct from
                    // earlier ones. PendingIntents that differ only in extras would otherwise
                    // match and overwrite each other. The intent is what the cache uses to start
                    // playback once the download ends.
                    int requestCode = RequestCodes.next();
                    PendingIntent pi = Podcast9097.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                    if (audioCache != null) {
                        audioCache.startDownload(getCurrentFile(), false, true, pi);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", pi);
                        startService(intent);
                    }
                }
            }
            break;

        case CTXMENU_ID_DOWNLOAD:
            if (audioCache != null) {
                audioCache.downloadFile(getCurrentFile(), false);
            }
            else {
                intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case CTXMENU_ID_CANCEL_DOWNLOAD:
            if (audioCache != null) {
                // Cancel works only through a bound cache. Without one, the click is consumed and
                // nothing is sent.
                audioCache.cancelDownload(getCurrentFile());
            }
            return true;

        case CTXMENU_ID_STREAM:
            // Stream forces PlayMode.STREAM whatever the preference. Play uses the mode read in
            // onStart.
            playEpisode(PlayMode.STREAM);
            break;

        case CTXMENU_ID_PLAY:
            playEpisode(playerMode);
            break;

        case CTXMENU_ID_PAUSE:
            if (isCurrentTrack()) {
                pausePlayback();
            }
            return true;

        case CTXMENU_ID_STOP:
            // Stop is sent whenever the service holds this playlist, even if it is on a different
            // episode.
            if (isPlaylistActive()) {
                intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case CTXMENU_ID_REWIND:
            // Rewinds the service's current item. Its saved cache progress is reset to 0 for the
            // playlist's current item, and the visible bar is reset only when that item is the
            // episode shown here.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCache.setProgress2(currentItem.uri, 0);
                    }
                }
                SeekBar seekBar = getSeekBar();
                if (seekBar != null && isCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case CTXMENU_ID_DELETE:
            if (audioCache != null) {
                audioCache.deleteCachedFile(getCurrentFile());
            }
            else {
                intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;

        default:
            return super.onContextItemSelected(item);
    }

    getActivityTitleForAnalytics();

    return true;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // Keeps references to these items so onPrepareOptionsMenu, updateMenuItems and
    // updateGotoTrackItem can toggle their visibility later without searching the menu again.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
    }
    else {
        menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
    // Go-to-current-track is shown only when this screen's playlist is the one the service holds
    // and its current index is a different episode from the one shown.
    if (gotoTrackItem != null) {
        if (playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = playlist.getCurrentIndex();
            gotoTrackItem.setVisible(samePlaylist && currentTrack != -1 && currentTrack != trackIndex);
        }
        else {
            gotoTrackItem.setVisible(false);
        }
    }

    // download and cancel require a cacheable, uncached episode; download also needs canDownload,
    // and cancel needs a QUEUED or DOWNLOADING state. Delete needs a cacheable episode that is
    // already cached.
    if (downloadEnabled && audioCache != null && playlist != null) {
        String currentFile = getCurrentFile();
        AudioItem item = playlist.getItem(trackIndex);

        boolean canDownload = (item != null && item.isCacheable() && !audioCache.isCached(currentFile));
        if (downloadItem != null) {
            downloadItem.setVisible(canDownload && canDownload(currentFile));
        }
        if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
        }
        if (deleteItem != null) {
            deleteItem.setVisible(item != null && item.isCacheable() && audioCache.isCached(getCurrentFile()));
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

@Override
public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
        case R.id.share:
            // Builds "title (artist, album, date) uri" from whichever parts are present. For
            // example, title "Ep 5" with artist "Ann", album "Show" and no date gives "Ep 5 (Ann,
            // Show) " followed by the item's uri. A date DateParser cannot parse adds nothing.
            // With no playlist, only the activity title is shared.
            String shareText = "";
            String title = getTitle().toString();
            if (playlist == null) {
                shareText = title;
            }
            else {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    shareText = audioItem.title;
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String pubDate = audioItem.date;
                    boolean hasArtist = (artist != null && artist.length() > 0);
                    boolean hasAlbum = (album != null && album.length() > 0);
                    boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

                    if (hasArtist || hasAlbum || hasPubDate) {
                        shareText += " (";
                        if (hasArtist) {
                            shareText += artist;
                            if (hasAlbum) {
                                shareText += ", " + album;
                            }
                            if (hasPubDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    shareText += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasAlbum) {
                            shareText += album;
                            if (hasPubDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    shareText += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasPubDate) {
                            Date d = DateParser.parse(pubDate);
                            if (d != null) {
                                shareText += DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        shareText += ")";
                    }
                    shareText += " ";
                    shareText += audioItem.uri;
                }
            }

            // The text is wrapped in the listening_to string and sent as a plain-text ACTION_SEND.
            // The break leads to startActivity at the end of the method.
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            break;

        case R.id.download:
            if (audioCache != null) {
                audioCache.downloadFile(getCurrentFile(), false);
            }
            else {
                intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case R.id.cancel_download:
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentFile());
            }
            return true;

        case R.id.stop:
            if (isPlaylistActive()) {
                intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case R.id.rewind:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        audioCache.setProgress2(currentItem.uri, 0);
                    }
                }
                SeekBar seekBar = getSeekBar();
                if (seekBar != null && isCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        case R.id.delete:
            if (audioCache != null) {
                audioCache.deleteCachedFile(getCurrentFile());
            }
            else {
                intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                startService(intent);
            }
            return true;

        case R.id.goto_current_track:
            // Jumps to the playlist's current episode, or explains with a toast why it cannot.
            if (playlist != null) {
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    showTrack(currentTrack);
                    return true;
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

        case R.id.preferences:
            // Preferences also breaks to the shared startActivity call. onStart reads any new play
            // mode when the activity comes back.
            intent = new Intent(this, PodcastPreferences.class);
            break;

        default:
            return super.onOptionsItemSelected(item);
    }

    startActivity(intent);

    return true;
}

@Override
public void onBackPressed() {
    // finish is called before the default back handling.
    finish();
    super.onBackPressed();
}

/**
 * Playback mode used by the Play button and the Play entry. It stays STREAM until onStart reads
 * the preference.
 */
private PlayMode playerMode = PlayMode.STREAM;
private Playlist playlist;
/**
 * Binding flags: the binding flags mark a requested bind, and the bound flags mark a connected
 * service. onStop resets all four.
 */
private boolean serviceBinding;
private boolean serviceBound;
private boolean cacheBinding;
private boolean cacheBound;
private LocalBroadcastManager broadcastManager;
private AudioServiceReceiver audioReceiver;
private FileDownloaderReceiver downloadReceiver;
private AudioCacheServiceReceiver cacheReceiver;
private boolean blinkOn;
private SeekBar seekBar;
private TextView currentTimeView;
private TextView totalTimeView;
private TextView statusView;
/**
 * Created when the activity object is constructed and used to post the delayed status restore
 * after a cached file is deleted.
 */
private final Handler uiHandler = new Handler();
private ProgressBar downloadProgress;
private ImageButton playButton;
private ImageButton pauseButton;
private View buttonsView;
private MenuItem gotoTrackItem;
private MenuItem downloadItem;
private MenuItem cancelDownloadItem;
private MenuItem deleteItem;
/**
 * Colour applied to the play and pause icons and the time, status and header texts. applyColor
 * replaces it with a theme or swatch colour.
 */
private int tintColor = -536870913;
/**
 * One listener instance for each action, shared by the individual button and by buttonsView, whose
 * listener setControlsPlaying swaps.
 */
private PlayClickListener playClick = new PlayClickListener();
private PauseClickListener pauseClick = new PauseClickListener();
private AudioService audioService;
private AudioCacheService audioCache;
private int toolbarColor;

/**
 * Looks up the seek bar only once, because the field is cached. onStop nulls it, so the next call
 * finds the view again.
 */
private SeekBar getSeekBar() {
    if (seekBar == null) {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
}

/**
 * The cache's own state wins unless it is NONE. For example, cache DOWNLOADED with playback
 * PLAYING shows DOWNLOADED, while cache NONE with PLAYING shows PLAYING. Without a bound cache,
 * the playback state is always used.
 */
private CacheState resolveCacheState(String url, CacheState playbackState) {
    CacheState cacheState = audioCache != null ? audioCache.getItem(url) : CacheState.NONE;
    if (cacheState == CacheState.NONE) return playbackState;
    return cacheState;
}

private void applyColor(int newColor) {
    // For -1 the colour comes from the text colour of the toolbar theme. If that attribute cannot
    // be resolved (attr 0), tintColor keeps its previous value and is reapplied unchanged.
    if (newColor == -1) {
        int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int colorRef = ThemeUtils.resolveThemeValue(this, attr);
            newColor = ThemeUtils.getTextColor(colorRef);
            tintColor = newColor;
        }
    } else {
        tintColor = newColor;
    }

    ImageView playImg = (ImageView) findViewById(R.id.play);
    if (playImg != null) {
        playImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    playImg = (ImageView) findViewById(R.id.pause);
    if (playImg != null) {
        playImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
        timeView.setTextColor(tintColor);
    }
    timeView = (TextView) findViewById(R.id.status_text);
    if (timeView != null) {
        timeView.setTextColor(tintColor);
    }
    timeView = (TextView) findViewById(R.id.time_total);
    if (timeView != null) {
        timeView.setTextColor(tintColor);
    }
    TextView headerText = (TextView) findViewById(R.id.track_text);
    if (headerText != null) {
        headerText.setTextColor(tintColor);
    }
    headerText = (TextView) findViewById(R.id.date_text);
    if (headerText != null) {
        headerText.setTextColor(tintColor);
    }
}

/**
 * True only when the service holds this playlist and is on the shown episode. isPlaylistActive
 * below drops the episode check.
 */
private boolean isCurrentTrack() {
    if (audioService == null) return false;
    if (playlist == null) return false;
    if (!playlist.isSamePlaylist(audioService.getPlaylist())) return false;
    if (audioService.trackIndex != trackIndex) return false;
    return true;
}

private boolean isPlaylistActive() {
    if (audioService == null) return false;
    if (playlist == null) return false;
    if (!playlist.isSamePlaylist(audioService.getPlaylist())) return false;
    return true;
}

/**
 * Finds the status view lazily because onStop clears the field. Any text set here is later
 * replaced by showCacheStatus.
 */
private void setStatusMessage(String msg) {
    if (statusView == null) {
        statusView = (TextView) findViewById(R.id.status_text);
    }
    if (statusView != null) {
        statusView.setText(msg);
    }
}

private void updateMenuItems() {
    // Visibility is changed only where it differs, and the menu is rebuilt only if something
    // changed, so frequent callers such as download progress do not rebuild it on every update.
    boolean invalidate = false;
    if (audioCache == null || playlist == null) {
        if (downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            invalidate = true;
        }
        if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            invalidate = true;
        }
        if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            invalidate = true;
        }
    } else {
        String currentFile = getCurrentFile();
        AudioItem item = playlist.getItem(trackIndex);
        boolean canDownload = (item != null && item.isCacheable() && !audioCache.isCached(currentFile));

        if (downloadItem != null) {
            boolean shouldShow = canDownload && canDownload(currentFile);
            if (downloadItem.isVisible() != shouldShow) {
                downloadItem.setVisible(shouldShow);
                invalidate = true;
            }
        }

        if (cancelDownloadItem != null) {
            // Cancel is shown here only for DOWNLOADING, while onPrepareOptionsMenu also shows it
            // for QUEUED.
            boolean shouldShow = canDownload && audioCache.getItem(currentFile) == CacheState.DOWNLOADING;
            if (cancelDownloadItem.isVisible() != shouldShow) {
                cancelDownloadItem.setVisible(shouldShow);
                invalidate = true;
            }
        }

        if (deleteItem != null) {
            boolean shouldShow = item != null && item.isCacheable() && audioCache.isCached(getCurrentFile());
            if (deleteItem.isVisible() != shouldShow) {
                deleteItem.setVisible(shouldShow);
                invalidate = true;
            }
        }
    }

    if (invalidate) {
        supportInvalidateOptionsMenu();
    }
}

/**
 * A file can be downloaded unless the cache already has it queued, downloading, downloaded or
 * playing. NONE, STREAMING and PAUSED all return true, and a missing cache returns false.
 */
private boolean canDownload(String url) {
    if (audioCache == null) return false;
    CacheState cacheState = audioCache.getItem(url);
    if (cacheState == CacheState.QUEUED) return false;
    if (cacheState == CacheState.DOWNLOADING) return false;
    if (cacheState == CacheState.DOWNLOADED) return false;
    if (cacheState == CacheState.PLAYING) return false;
    return true;
}

private boolean isQueuedOrDownloading(String url) {
    if (audioCache == null) return false;
    CacheState cacheState = audioCache.getItem(url);
    if (cacheState == CacheState.QUEUED) return true;
    if (cacheState == CacheState.DOWNLOADING) return true;
    return false;
}

/**
 * Compares against the shown episode, not the service's item. null and "" never match, so the ""
 * that getCurrentFile returns when no episode is shown cannot match anything.
 */
private boolean isPlayingFile(String url) {
    return (url != null) && (url.length() > 0) && url.equals(getCurrentFile());
}

/**
 * Returns "" instead of null when no playlist or no item exists, so callers can call equals on the
 * result and pass it to the cache.
 */
private String getCurrentFile() {
    if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) return item.uri;
    }
    return "";
}

private void playEpisode(PlayMode playMode) {
    // The service is given this playlist first, so the TRACK_INDEX in the PLAY intent refers to
    // it. An invalid index does nothing.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            if (!item.isAsset() && !item.isLocalFile()) {
                // Remote items are played from the cache, streamed or downloaded first
                if (!item.isAsset() && item.isCacheable()) {
                    if (audioCache == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A cached file plays at the bar's position, and that position is also stored
                    // as the file's cache progress. The status shows STREAMING only when the
                    // service is already streaming this same file, and PLAYING otherwise.
                    if (audioCache.isCached(item.uri)) {
                        Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                        audioCache.setProgress2(item.uri, seekPosition);
                        showCacheStatus(audioService != null && isPlayingFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        startAudioService(serviceIntent);
                        return;
                    }
                    // Not cached and in stream mode: the file is played from its URI at the bar's
                    // position. The status shows PLAYING only if the service reports that it is
                    // already playing this file from the cache.
                    if (playMode == PlayMode.STREAM) {
                        Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                        audioCache.setProgress2(item.uri, seekPosition);
                        showCacheStatus(audioService != null && isPlayingFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
                        startAudioService(serviceIntent);
                        return;
                    }
                    // Download mode: the current position is stored first, then downloadFile is
                    // called with true (the menu's plain download passes false). A file
                    // canDownload rejects, such as one already queued, does nothing. A remote item
                    // that is not cacheable also does nothing.
                    if (canDownload(item.uri)) {
                        String url = item.uri;
                        if (url != null && url.length() > 0) {
                            // Without external storage the download is not attempted, and a toast
                            // explains why.
                            if (StorageUtils.isExternalStorageAvailable()) {
                                audioCache.setProgress2(item.uri, getSeekPosition());
                                if (!audioCache.downloadFile(url, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else {
                // Files on the device are played directly
                Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                if (audioCache != null) {
                    audioCache.setProgress2(item.uri, seekPosition);
                }
                showCacheStatus(CacheState.PLAYING);
                startAudioService(serviceIntent);
            }
        }
    }
}

private void pausePlayback() {
    // Marks the file PAUSED in the cache before the service pauses, so the cache and the
    // STATE_CHANGED broadcast agree. It only acts on the shown episode.
    if (isCurrentTrack()) {
        if (audioCache != null) {
            audioCache.setStatus(getCurrentFile(), CacheState.PAUSED);
        }
        Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(serviceIntent);
    }
}

// returns the position of the seekBar or 0
private int getSeekPosition() {
    // getSeekBar fills the seekBar field, so reading the field straight after the check is valid.
    if (getSeekBar() != null) {
        return seekBar.getProgress();
    }

    return 0;
}

private void startAudioService(Intent serviceIntent) {
    // The service is started before binding so it keeps running after unbind. If it is already
    // bound, the seek bar is synced at once; otherwise audioConnection syncs it after connecting.
    startService(serviceIntent);
    if (!serviceBound) {
        serviceBinding = true;
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
        updateSeekBar();
    }
}

private void showCacheStatus(CacheState cacheState) {
    if (statusView == null) {
        statusView = (TextView) findViewById(R.id.status_text);
    }
    if (statusView != null) {
        // STOPPED and READY show an empty status. Every other state shows its own label.
        if (cacheState == CacheState.STOPPED ||
                cacheState == CacheState.READY) {
            statusView.setText("");
        }
        else {
            statusView.setText(cacheState.getLabel(this));
        }
    }
}

/**
 * Exactly one of play and pause is visible, and the shared buttons area gets the matching
 * listener, so tapping it toggles playback.
 */
private void setControlsPlaying(boolean playing) {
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
        buttonsView.setOnClickListener(playing ? pauseClick : playClick);
    }
    if (playButton != null) {
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
}

private final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Reads the current name for analytics and discards the returned value.
        playEpisode(playerMode);
        getActivityTitleForAnalytics();
    }
}

private void showTrack(int index) {
    // An index with no item leaves everything, trackIndex included, as it was.
    if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            trackIndex = index;

            String title = audioItem.title;
            String description = audioItem.description;
            String date = "";
            if (audioItem.date != null && audioItem.date.length() > 0) {
                Date parsedDate = DateParser.parse(audioItem.date);
                Date today = new Date();
                if (parsedDate != null) {
                    // Dates DateParser understands become relative text such as "5 min. ago",
                    // measured against now in minute units. Unparsed dates are shown as stored.
                    date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else {
                    date = audioItem.date;
                }
            }

            TextView titleText = (TextView) findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }

            TextView textView = (TextView) findViewById(R.id.track_text);
            if (trackIndex == -1 || playlist == null) {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            else {
                // Shows the index 1-based, so index 0 of a 12-item playlist reads "1" of "12".
                String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (textView != null) {
                    textView.setText(trackStr);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            textView = (TextView) findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
                if (textView != null) {
                    textView.setText(date);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            textView = (TextView) findViewById(R.id.description_text);
            if (textView != null) {
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                textView.setText(description);
            }

            String artist = "";
            if (artist.length() > 0) {
                TextView header = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                TextView header = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            // Download progress stays visible only while the cache is downloading this episode.
            updateCacheStatus(audioItem.uri);
            String currentFile = audioItem.uri;
            CacheState state = audioCache != null ? audioCache.getItem(currentFile) : CacheState.NONE;
            if (state != CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }
            // Duration is in seconds and the bar works in milliseconds, so 90 seconds gives a max
            // of 90000. With duration 0, the bar max and the total text are left untouched.
            if (audioItem.duration > 0) {
                setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setMax(audioItem.duration * 1000);
                }
            }
            // Shows the cache's saved position. updateSeekBar replaces it with the live position
            // when the service is on this episode.
            restoreSavedPosition(audioItem.uri);

            updateGotoTrackItem();
            updateMenuItems();

            CacheState cacheState;
            // Matches the controls and status to the service's state. For Preparing, a cacheable
            // file not yet cached shows "buffering" instead of a cache label.
            if (audioService != null) {
                setControlsPlaying(audioService.isPlaying());

                PlaybackState playbackState = audioService.getState();
                if (playbackState == PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlinking();
                    cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                    showCacheStatus(cacheState);
                }
                else if (playbackState == PlaybackState.Paused) {
                    startBlinking();
                    cacheState = CacheState.PAUSED;
                    showCacheStatus(cacheState);
                }
                else if (playbackState == PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlinking();
                    cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                    showCacheStatus(cacheState);
                }
                else if (playbackState == PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isCacheable()) {
                            if (audioCache == null || !audioCache.isCached(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(ActivityIds.getName(this, analyticsId)).append(")");
        }
    }
}

/**
 * Without a connected cache, the status text is left as it is.
 */
private void updateCacheStatus(String currentFile) {
    if (audioCache != null) {
        CacheState cacheState = audioCache.getItem(currentFile);
        showCacheStatus(cacheState);
    }
}

/**
 * The cache index holds the last position in milliseconds. 0 or less leaves the bar where it is.
 */
private void restoreSavedPosition(String currentFile) {
    if (audioCache != null) {
        int position = audioCache.getIndex(currentFile);
        if (position > 0) {
            SeekBar seekBar = getSeekBar();
            if (seekBar != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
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
 * Used when playback stops on the shown episode, so the bar and the time read 0:00.
 */
private void resetSeekBar() {
    if (seekBar == null) {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
        seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
}

private void setTotalTimeText(String s) {
    if (totalTimeView == null) {
        totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
        totalTimeView.setText(s);
    }
}

private void setCurrentTimeText(String s) {
    if (currentTimeView == null) {
        currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
        currentTimeView.setText(s);
    }
}

private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
        boolean visibility = gotoTrackItem.isVisible();
        boolean shouldShow = true;
        // Hidden when there is no service, no episode shown, a different playlist, or when the
        // shown episode is already the current one. The menu is rebuilt only when visibility
        // flips.
        if (audioService == null || trackIndex == -1||!isPlaylistActive() ||
                (playlist != null && playlist.getCurrentIndex() == trackIndex)) {
            shouldShow = false;
        }
        if (visibility != shouldShow) {
            gotoTrackItem.setVisible(shouldShow);
            supportInvalidateOptionsMenu();
        }
    }
}

private void updateSeekBar() {
    // Looks the bar up again on every call rather than trusting the field, because onStop clears
    // it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isSameTrack = audioService.trackIndex == trackIndex;
        // Live values are used only when the service is prepared and on this exact episode. Then
        // the bar is set from the service's duration and position, and polling starts at 1000 ms
        // while it plays.
        if (audioService.isPrepared() && isSamePlaylist && isSameTrack) {
            seekBar.setMax(audioService.getDuration());
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int maxPosition = audioService.getDuration();
            String total = "0:00";
            if (maxPosition > 0) {
                total = TimeFormatter.formatMillis(maxPosition);
            }
            setTotalTimeText(total);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // Otherwise the bar shows the position saved in the cache, or 0 when there is none or
            // no cache.
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCache != null && item != null) {
                int seekPosition = audioCache.getIndex(item.uri);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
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
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act. The service seeks only when it is on this episode, but the
                // new position is always saved in the cache so later playback starts there.
                if (fromUser && audioService != null) {
                    boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isSameTrack = audioService.trackIndex == trackIndex;
                    if (isSamePlaylist && isSameTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    if (audioCache != null) {
                        audioCache.setProgress2(getCurrentFile(), progress);
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The controls show Pause only when the service is playing the shown episode.
        boolean playing = audioService.isPlaying() && isCurrentTrack();
        setControlsPlaying(playing);
    }
}

private void startBlinking() {
    if (blinker != null) {
        blinker.start();
    }
}

private void stopBlinking() {
    // Leaves the time visible once blinking stops, so it is not stuck in the hidden phase. The
    // task is not stopped until the time view has been found.
    if (blinker != null && currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
}

/**
 * Each run flips the current-time view between visible and invisible, making a paused position
 * blink.
 */
private RepeatingTask blinker = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    }
});

private ServiceConnection audioConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder holds a reference to the service. If the reference is already cleared, the
        // connection is ignored and serviceBound stays false.
        ServiceBinder binder = (ServiceBinder) service;
        audioService = (AudioService) binder.serviceRef.get();
        if( audioService == null ) return;
        serviceBound = true;
        updateSeekBar();
        if (playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null && p.size() != 0) {
                // Same playlist: the service's copy is adopted. A different one that is preparing,
                // playing or paused is left alone. Any other playlist, or an empty one, is
                // replaced with this screen's playlist.
                if (playlist.isSamePlaylist(p)) {
                    // Update our playlist
                    playlist = p;
                } else {
                    if (p.state == PlaybackState.Preparing
                            || p.state == PlaybackState.Playing
                            || p.state == PlaybackState.Paused) {
                        // Do nothing
                    } else {
                        // Replace the playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
            }
            else
            {
                // Replace the playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }

            supportInvalidateOptionsMenu();

            // After reconnecting while the service is paused on the shown episode, the blinking
            // paused display is started again.
            if (audioService != null) {
                if (playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }
        }
        else {
            // With no playlist of its own, the activity adopts the service's playlist if it is of
            // player type 2 and the playlist names this class as its class or owner.
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                if (p.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast9097_Episode.this.getClass().getName();
                        if (className.equals(p.className) ||
                                className.contains(p.ownerName)) {
                            playlist = p;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        // Clearing the reference makes every later action fall back to Intents or do nothing until
        // the next bind.
        serviceBound = false;
        audioService = null;
    }
};

private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        // cacheBound becomes true even if the reference is null. Later code still checks
        // audioCache itself.
        audioCache = (AudioCacheService) binder.serviceRef.get();
        cacheBound = true;

        if (audioCache != null) {
            // Selects the shared cache file, then merges the podcast-specific one, the same order
            // onStart uses.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeFile("Podcast9097_cache.dat");
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateCacheStatus(item.uri);

                    // If the service isn't playing this item, restore the
                    // player position from the cache index
                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = isCurrentPlaylist && (audioService.trackIndex == trackIndex);
                    if (!isCurrentItem) {
                        restoreSavedPosition(item.uri);
                    }
                }

                updateMenuItems();
            }
        }
    }

    @Override public void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        audioCache = null;
    }
};

private Runnable progressUpdater = new Runnable() {
    @Override public void run() {
        // Runs while playing or paused and only moves the bar for the shown episode. It reposts
        // itself every 1000 ms only while playing, so pausing, stopping, disconnecting or onStop
        // clearing seekBar ends the loop.
        if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = audioService.trackIndex == trackIndex;
            if (isSamePlaylist && isSameTrack) {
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
};

private final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // Pausing acts only when the service is on the shown episode.
        pausePlayback();
    }
}

public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
            String stateStr = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
            CacheState cacheState;
            int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
            AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
            // Only player type 2 broadcasts about the shown episode, which must also be the
            // playlist's current item, change the controls. Any other state broadcast resets the
            // bar and the controls.
            if (playerType == 2
                    && playlist != null && item != null) {
                if (playlist.getCurrentIndex() == trackIndex) {
                    if (item.isSameItem(playlist.getCurrentItem())) {
                        // The state name must match a PlaybackState constant, because Enum.valueOf
                        // throws IllegalArgumentException for an unknown name.
                        PlaybackState playbackState = PlaybackState.valueOf(stateStr);
                        setControlsPlaying(playbackState == PlaybackState.Playing);
                        if (playbackState == PlaybackState.Playing) {
                            updateSeekBar();
                            stopBlinking();
                            cacheState = resolveCacheState(getCurrentFile(), CacheState.PLAYING);
                        } else if (playbackState == PlaybackState.Paused) {
                            startBlinking();
                            cacheState = CacheState.PAUSED;
                        } else if (playbackState == PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlinking();
                            cacheState = resolveCacheState(getCurrentFile(), CacheState.STOPPED);
                        } else if (playbackState == PlaybackState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                AudioItem itm = playlist.getItem(trackIndex);
                                if (itm != null && itm.isCacheable()) {
                                    if (audioCache == null || !audioCache.isCached(itm.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                            return;
                        } else return;
                        showCacheStatus(cacheState);
                        if (PlaybackState.valueOf(stateStr) == PlaybackState.Playing) {
                            updateGotoTrackItem();
                        }
                        return;
                    }
                }
            }
            resetSeekBar();
            setControlsPlaying(false);
            stopBlinking();
        }
        else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
            // Only the shown episode's position moves the bar, and that position is also stored as
            // its cache progress.
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
            if (isPlayingFile(fileName)) {
                int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
                if (audioCache != null) {
                    audioCache.setProgress2(fileName, seekPosition);
                }
            }
        }
        else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
            // Follows the service to its new track when it plays this playlist.
            int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
            if (newTrackIndex != trackIndex && isPlaylistActive()) {
                showTrack(newTrackIndex);
            }
        }
        else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
            // Errors are shown only while a service is bound.
            if (audioService != null) {
                showCacheStatus(CacheState.ERROR);
            }
        }
    }
}

public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Progress is applied only for the shown episode. Byte counts are converted by
        // TimeFormatter.toProgressValue before reaching the int-based ProgressBar, which hides
        // itself once the value reaches the max.
        if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
                    String formatStr = "";
                    if (totalBytes > 0) {
                        formatStr = context.getString(R.string.downloading_x_of_y_bytesize);
                        String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, formatStr);
                        setStatusMessage(message);
                        int scaledProgress = TimeFormatter.toProgressValue(progressBytes);
                        int scaledMaxProgress = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(scaledMaxProgress);
                            downloadProgress.setProgress(scaledProgress);
                            downloadProgress.setVisibility((scaledProgress < scaledMaxProgress) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        formatStr = context.getString(R.string.downloading_x_bytesize);
                        String message = TimeFormatter.formatBytes(context, progressBytes, formatStr);
                        setStatusMessage(message);
                    }
                    updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(getCurrentFile())) {
                    CacheState cacheState = CacheState.CANCELLED;
                    showCacheStatus(cacheState);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(getCurrentFile())) {
                    // A non-empty message from the broadcast is shown with the error_message
                    // format. Otherwise the generic ERROR label is shown.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    } else {
                        CacheState cacheState = CacheState.ERROR;
                        showCacheStatus(cacheState);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
            if (fileName != null) {
                // Menus are refreshed only when one of the two cache files this screen uses has
                // finished loading.
                if( fileName.equals("audio_cache.dat") ||
                    fileName.equals("Podcast9097_cache.dat") ) {
                    updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheState cacheState = CacheState.DOWNLOADED;
                    showCacheStatus(cacheState);
                    // DOWNLOADED is recorded together with the service's position when the service
                    // is on this track. Otherwise only the status is recorded.
                    if (audioCache != null && playlist != null) {
                        int position = -1;
                        if (isCurrentTrack()) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCache.setProgressWithStatus(fromUri, position, CacheState.DOWNLOADED);
                        }
                        else {
                            audioCache.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
        }
        else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms. The posted task then restores a
                    // status from the service state or the cache and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheState.PAUSED);
                                    }
                                    else {
                                        if (audioCache != null) {
                                            showCacheStatus(audioCache.getItem(getCurrentFile()));
                                        }
                                    }
                                }
                                else {
                                    if (audioCache != null) {
                                        showCacheStatus(audioCache.getItem(getCurrentFile()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    // The toast appears at once, while the status text changes only after the
                    // delay.
                    Toast.makeText(Podcast9097_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                // A cancelled cache download shows CANCELLED and refreshes the menus, the same as
                // the downloader's CANCELLED broadcast but without hiding the progress bar.
                if (fromUri.equals(getCurrentFile())) {
                    CacheState cacheState = CacheState.CANCELLED;
                    showCacheStatus(cacheState);
                    updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(message);
                    } else {
                        CacheState cacheState = CacheState.ERROR;
                        showCacheStatus(cacheState);
                    }
                    updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            String currentFile = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
            if (currentFile != null && currentFile.length() > 0) {
                if (currentFile.equals(getCurrentFile())) {
                    // The status name must match a CacheState constant for valueOf to succeed. A
                    // missing status extra is ignored.
                    String cacheStateStr = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                    if (cacheStateStr != null) {
                        CacheState cacheState = CacheState.valueOf(cacheStateStr);
                        showCacheStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
}
