/*
 * Shows one podcast episode from a playlist and controls its playback, seeking and offline caching
 * through two bound services: AudioService plays the playlist, and AudioCacheService keeps per-uri
 * download state and saved positions. onStart binds both services and registers three local
 * broadcast receivers. onStop saves the cache and undoes all of it, so the service fields are set
 * only between a connection callback and the next stop, and most methods check them for null.
 * showTrack selects trackIndex and redraws the text, seek bar, status line, controls and menus.
 * Incoming broadcasts are matched against the shown track's uri or index before they change the
 * screen.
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

public class Podcast9116_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate looks it up through ActivityIds.getId with this screen's key;
     * showTrack passes it to ActivityIds.getName.
     */
    int analyticsId = -1;
    private AudioService audioService;
    private Podcast9116_Episode.AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    /**
     * True from the moment onStart asks to bind the cache service until onStop unbinds. Together
     * with cacheBound it keeps onStart from binding a second time while a connection is still
     * pending, and it tells onStop that an unbind is due even if the connection never arrived.
     */
    private boolean cacheBinding;
    private MenuItem cancelDownloadItem;
    private View buttonsView;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private ProgressBar downloadProgress;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set by the connection callback even when the service reference resolves to null, so a bound
     * flag does not by itself guarantee a usable cacheService.
     */
    private boolean cacheBound;
    /**
     * One static checker shared by every instance. isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    private Podcast9116_Episode.PlayClickListener playListener;
    /**
     * Counterpart of cacheBinding for the playback service. onStart and startAudio set it before
     * calling bindService, and onStop clears it after unbinding.
     */
    private boolean serviceBinding;
    /**
     * Static and never assigned in this class, so it holds the Java default of false unless set
     * from elsewhere. onPrepareOptionsMenu and onCreateContextMenu offer download entries only
     * when it is true.
     */
    private static boolean downloadsEnabled;
    private MenuItem goToTrackItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last swatch colour accepted in onToolbarSwatchReady. It is kept so the same colour can be
     * applied to both the controls bar and the episode header.
     */
    private int toolbarColor;
    /**
     * Decides what the next blink tick does: when true the tick shows the current-time text, when
     * false it hides it, and every tick flips the flag.
     */
    private boolean titleBlinkOn;
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Index of the shown item in playlist, or -1 while nothing is shown. showTrack sets it only
     * after it has found a real item at that index, and onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    private Podcast9116_Episode.PauseClickListener pauseListener;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    private boolean shareEnabled;
    /**
     * Set to STREAM by the constructor and replaced from PodcastPreferences in each onStart. The
     * play button and context item 15 pass it to playTrack, which uses it to choose between
     * streaming and downloading an uncached item.
     */
    private PlayMode playbackSource;
    private final Handler handler;
    /**
     * Colour applied to the play and pause icons and the header texts. The constructor's start
     * value stays in use until applyTint obtains a theme or swatch colour.
     */
    private int tintColor;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * While the service plays this track, this runnable moves the seek bar once a second by
     * posting itself again. Pausing ends the chain because it re-posts only while isPlaying is
     * true, and refreshSeekBar starts it again.
     */
    private Runnable seekUpdater;
    private RepeatingTask blinkTimer;

    public Podcast9116_Episode() {
        this.trackIndex = -1;
        this.shareEnabled = false;
        this.playbackSource = PlayMode.STREAM;
        this.handler = new Handler();
        this.tintColor = -536870913;
        // The byte argument only selects the package-visible constructor, which delegates to the
        // private one. Both listeners are built once here and shared by every view they are
        // attached to.
        this.playListener = new PlayClickListener((byte) 0);
        this.pauseListener = new PauseClickListener((byte) 0);
        this.serviceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and the service is read through
                // serviceRef.get(). If that yields null the callback returns with serviceBound
                // still false, while serviceBinding stays true, so onStart will not bind again
                // until onStop runs.
                Podcast9116_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                if (Podcast9116_Episode.this.audioService == null)
                    return;
                Podcast9116_Episode.this.serviceBound = true;
                Podcast9116_Episode.this.refreshSeekBar();
                // Brings the two playlists into line. If the service holds the same playlist, the
                // service's instance is adopted so that indices and state are shared. If it holds
                // a different one that is not preparing, playing or paused, this activity's
                // playlist replaces it. If it is busy with another playlist, that playlist is left
                // alone. An empty or missing service playlist is always replaced.
                if (Podcast9116_Episode.this.playlist != null) {
                    Playlist servicePlaylist = Podcast9116_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Podcast9116_Episode.this.playlist.isSamePlaylist(servicePlaylist))
                            Podcast9116_Episode.this.playlist = servicePlaylist;
                        else if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            Podcast9116_Episode.this.audioService.setPlaylist(Podcast9116_Episode.this.playlist);
                            // Player type 2 is the same value this class sends as the PLAYER_TYPE
                            // extra in its intents and expects back in STATE_CHANGED broadcasts
                            // and at the ownership check further down.
                            Podcast9116_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        Podcast9116_Episode.this.audioService.setPlaylist(Podcast9116_Episode.this.playlist);
                        Podcast9116_Episode.this.audioService.playerType = 2;
                    }
                    // The playlist may have just changed, so the menu is rebuilt and
                    // onPrepareOptionsMenu recomputes whether "go to current track" applies.
                    Podcast9116_Episode.this.supportInvalidateOptionsMenu();
                    // Covers a screen that opens while the service is paused on this same track.
                    // The time display has to start blinking here because no STATE_CHANGED
                    // broadcast will come to do it.
                    if (Podcast9116_Episode.this.audioService != null && Podcast9116_Episode.this.playlist.getCurrentIndex() == Podcast9116_Episode.this.trackIndex
                            && Podcast9116_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = Podcast9116_Episode.this.playlist.getCurrentItem();
                        if (item != null && item.isSameItem(Podcast9116_Episode.this.audioService.getCurrentItem()))
                            Podcast9116_Episode.this.startBlinking();
                    }
                } else {
                    // No playlist was loaded yet. The service's playlist is adopted only when it
                    // is non-empty, belongs to player type 2, and names this class, either exactly
                    // or as a class name that contains its owner name, for example an owner
                    // "Podcast9116" inside "...Podcast9116_Episode".
                    Playlist servicePlaylist = Podcast9116_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() <= 0 || Podcast9116_Episode.this.audioService.getPlayerType() != 2) {
                        return;
                    }
                    String className = Podcast9116_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.ownerName)) {
                        Podcast9116_Episode.this.playlist = servicePlaylist;
                        Podcast9116_Episode.this.showTrack(Podcast9116_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName name) {
                // Runs when the bound service goes away without an unbind from this side.
                // serviceBinding is left untouched, so onStart still treats the binding as
                // pending.
                Podcast9116_Episode.this.serviceBound = false;
                Podcast9116_Episode.this.audioService = null;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Podcast9116_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Podcast9116_Episode.this.cacheBound = true;
                if (Podcast9116_Episode.this.cacheService != null) {
                    // The cache service is pointed at the shared cache file and this podcast's own
                    // file is merged into it. onStart repeats the same pair when it finds the
                    // service already bound, and the cache receiver's LOADED check accepts exactly
                    // these two names.
                    Podcast9116_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
                    Podcast9116_Episode.this.cacheService.mergeFile("Podcast9116_cache.dat");
                    if (Podcast9116_Episode.this.playlist != null) {
                        AudioItem track = Podcast9116_Episode.this.playlist.getItem(trackIndex);
                        if (track != null) {
                            Podcast9116_Episode.this.refreshCacheStatus(track.uri);
                            // The saved position is restored only when the service is not on this
                            // exact playlist and index. Otherwise the stale saved value would
                            // overwrite the live position that refreshSeekBar draws.
                            if (Podcast9116_Episode.this.audioService == null || !(Podcast9116_Episode.this.playlist.isSamePlaylist(Podcast9116_Episode.this.audioService.getPlaylist()) && Podcast9116_Episode.this.audioService.trackIndex == Podcast9116_Episode.this.trackIndex))
                                Podcast9116_Episode.this.restoreCachedProgress(track.uri);
                        }
                        Podcast9116_Episode.this.updateMenuItems();
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName name) {
                Podcast9116_Episode.this.cacheBound = false;
                Podcast9116_Episode.this.cacheService = null;
            }
        };
        // Toggles the current time display while playback is paused
        this.blinkTimer = new RepeatingTask(new Runnable() {
            public final void run() {
                if (Podcast9116_Episode.this.timeCurrentView != null) {
                    // Reads titleBlinkOn before flipping it, so the view alternates between
                    // visible and invisible on each tick of the RepeatingTask.
                    timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        this.seekUpdater = new Runnable() {
            public final void run() {
                // Does nothing unless the bar exists and the service is playing or paused. The bar
                // is moved only when the service is on this activity's playlist and trackIndex, so
                // a different episode playing in the background never drives it.
                if (Podcast9116_Episode.this.seekBar != null && Podcast9116_Episode.this.audioService != null && (Podcast9116_Episode.this.audioService.isPlaying() || Podcast9116_Episode.this.audioService.isPaused())) {
                    if ((Podcast9116_Episode.this.playlist != null && Podcast9116_Episode.this.playlist.isSamePlaylist(Podcast9116_Episode.this.audioService.getPlaylist()) && Podcast9116_Episode.this.audioService.trackIndex == Podcast9116_Episode.this.trackIndex)) {
                        int pos = Podcast9116_Episode.this.audioService.getPosition();
                        // A position of 0 or below shows "0:00" rather than a formatted time.
                        if (pos > 0) {
                            Podcast9116_Episode.this.seekBar.setProgress(pos);
                            Podcast9116_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                        } else {
                            Podcast9116_Episode.this.seekBar.setProgress(0);
                            Podcast9116_Episode.this.setCurrentTimeText("0:00");
                        }
                    }
                    // Re-posting depends only on the service playing, not on whether it is playing
                    // this track, so the loop keeps running while another track plays and simply
                    // skips the update.
                    if (Podcast9116_Episode.this.audioService.isPlaying()) {
                        Podcast9116_Episode.this.seekBar.postDelayed(Podcast9116_Episode.this.seekUpdater, 1000L);
                    }
                }
            }
        };
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast9116_Episode.parentChecker.isReachable(this, "material");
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

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // A colour of -1 means there is no swatch: the backgrounds keep their current colour, but
        // applyTint still runs and then falls back to the theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
            LinearLayout layout2 = (LinearLayout) this.findViewById(R.id.episode_header);
            if (layout2 != null)
                layout2.setBackgroundColor(this.toolbarColor);
        }
        this.applyTint(titleTextColor);
    }

    /**
     * Reads the possible parent activity class names from the activity_000_classes array resource.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Prefers the cache service's own state for the uri and uses the caller's fallback only when
     * there is no service or the service reports NONE. For example, DOWNLOADED from the service
     * beats a PLAYING fallback, while NONE from the service gives PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState state) {
        CacheItem.CacheState newState = CacheItem.CacheState.NONE;
        if (this.cacheService != null)
            newState = this.cacheService.getItem(uri);
        if (newState != CacheItem.CacheState.NONE)
            return newState;
        return state;
    }

    private void applyTint(int titleTextColor) {
        // -1 means no colour was supplied, so the text colour is derived from the toolbar_theme
        // attribute. If that attribute is missing (id 0), tintColor keeps its previous value,
        // which at first is the constructor's.
        if (titleTextColor == -1) {
            int attrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, attrId));
                this.tintColor = titleTextColor;
            }
        } else {
            tintColor = titleTextColor;
        }
        ImageView img = (ImageView) this.findViewById(R.id.play);
        if (img != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its colour with tintColor.
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView img2 = (ImageView) this.findViewById(R.id.pause);
        if (img2 != null) {
            img2.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(tintColor);
        }
        TextView tv3 = (TextView) findViewById(R.id.time_total);
        if (tv3 != null) {
            tv3.setTextColor(tintColor);
        }
        TextView title = (TextView) findViewById(R.id.track_text);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) {
            date.setTextColor(tintColor);
        }
    }

    /**
     * startService runs first so the PLAY or START action is delivered as a start command and the
     * service keeps running after this activity unbinds in onStop. When already bound, the seek
     * bar is refreshed at once because no connection callback will come to do it.
     */
    private void startAudio(Intent serviceIntent) {
        startService(serviceIntent);
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.refreshSeekBar();
        }
    }

    /**
     * Adds an entry only when the id is not already present, so calling it twice with the same id
     * cannot create duplicates. All entries go into group 0 at order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows the label it returns from
     * getLabel. The view is looked up lazily because onStop clears the cached reference.
     */
    private void setCacheStatus(CacheItem.CacheState state) {
        if (this.statusView == null) {
            this.statusView = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                this.statusView.setText("");
            } else {
                this.statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * The bar is visible only while progress is below max. For example, 500 of 1000 stays visible,
     * 1000 of 1000 hides it, and a max of 0 with progress 0 also hides it.
     */
    private void showDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same state handling as the tail of showTrack, driven by a STATE_CHANGED broadcast. Playing
     * restarts the seek updater through refreshSeekBar and stops the blinking. Paused starts the
     * blinking. Preparing shows "buffering" only for a cacheable track that is not cached yet,
     * which means it is streaming. Stopped resets the bar. Any other state changes only the play
     * and pause buttons.
     */
    private void setCacheStatusForState(AudioService.PlaybackState state) {
        this.updateControls(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            this.refreshSeekBar();
            this.stopBlinking();
            setCacheStatus(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            setCacheStatus(CacheItem.CacheState.PAUSED);
        } else if (state != AudioService.PlaybackState.Stopped) {
            if (state == AudioService.PlaybackState.Preparing) {
                this.stopBlinking();
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(this.trackIndex);
                    if (track != null && track.isCacheable() && (this.cacheService == null || !this.cacheService.isCached(track.uri)))
                        this.showStatus(this.getString(R.string.buffering));
                }
            }
        } else {
            this.resetSeekBar();
            this.stopBlinking();
            setCacheStatus(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED));
        }
    }

    /**
     * Writes the new state into the cache entry for the uri. It does nothing without a uri, a
     * cache service or a playlist.
     */
    private void refreshCacheStatusFor(String uri, CacheItem.CacheState state) {
        if (uri != null && this.cacheService != null && this.playlist != null) {
            int position;
            if (this.isCurrentTrackPlaying()) {
                position = this.audioService.getPosition();
            } else {
                position = -1;
            }
            // Unless the service is on this track, the position is -1 and only the status is written.
            if (position != -1) {
                this.cacheService.setProgressWithStatus(uri, position, state);
                return;
            }
            this.cacheService.setStatus(uri, state);
        }
    }

    private void playTrack(PlayMode mode) {
        // Both a playlist and a valid trackIndex are required. Without them, playback is never
        // started and the service's playlist is left unchanged.
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }
        // The service is given this playlist and marked active and type 2 before the PLAY intent
        // is sent, so the TRACK_INDEX extra refers to this playlist.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
        }
        AudioItem current = this.playlist.getItem(this.trackIndex);
        if (current == null) {
            return;
        }
        // Local files and live streams play at once without touching the cache status logic. The
        // seek position comes from the bar, so a restored or dragged position becomes where
        // playback starts, and it is also saved to the cache.
        if (current.isLocalFile() || current.isLiveStream()) {
            Intent playIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.trackIndex);
            playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            int pos = this.getSeekPosition();
            playIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", pos);
            if (this.cacheService != null) {
                this.cacheService.setProgress2(current.uri, pos);
            }
            this.setCacheStatus(CacheItem.CacheState.PLAYING);
            this.startAudio(playIntent);
            return;
        } else {
            if (!current.isLiveStream() && current.isCacheable()) {
                if (this.cacheService == null) {
                    // Without the cache service a cacheable item cannot be checked for a local
                    // copy, so the user gets a toast and nothing starts.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    return;
                }
                if (this.cacheService.isCached(current.uri)) {
                    Intent playIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    int pos = this.getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", pos);
                    this.cacheService.setProgress2(current.uri, pos);
                    // The label is STREAMING only when the service's current item is this file and
                    // the service reports that it is streaming. Otherwise it is PLAYING.
                    this.setCacheStatus((this.audioService != null && this.isFilePlaying(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    this.startAudio(playIntent);
                } else if (mode == PlayMode.STREAM) {
                    Intent playIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    int pos = this.getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", pos);
                    this.cacheService.setProgress2(current.uri, pos);
                    // For a stream request the label defaults to STREAMING and becomes PLAYING
                    // only when the service is already playing this file from the cache.
                    this.setCacheStatus((this.audioService != null && this.isFilePlaying(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    this.startAudio(playIntent);
                } else {
                    // An uncached item with a non-stream play mode is downloaded instead of
                    // played, with true as the second downloadFile argument, which the menu
                    // downloads pass as false. The seek position is saved first so that later
                    // playback can resume from it. isDownloadable blocks a second request while
                    // the item is queued, downloading, downloaded or playing.
                    if (this.isDownloadable(current.uri)) {
                        String uri = current.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                this.cacheService.setProgress2(current.uri, this.getSeekPosition());
                                if (!this.cacheService.downloadFile(uri, true)) {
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
     * Switches the play and pause buttons and points the shared buttons container at the matching
     * listener, so a tap anywhere on it either pauses or plays. Each view is found lazily and
     * skipped if absent.
     */
    private void updateControls(boolean isAudioPlaying) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isAudioPlaying ? this.pauseListener : this.playListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isAudioPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isAudioPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service. Otherwise true for every state except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR all allow a new download.
     */
    private boolean isDownloadable(String uri) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState itemStatus = this.cacheService.getItem(uri);
        return itemStatus != CacheItem.CacheState.QUEUED && itemStatus != CacheItem.CacheState.DOWNLOADING && itemStatus != CacheItem.CacheState.DOWNLOADED && itemStatus != CacheItem.CacheState.PLAYING;
    }

    /**
     * Returns before changing trackIndex when there is no playlist or no item at the index, so an
     * invalid index keeps the previous track on screen. All later reads of the current uri through
     * getCurrentFileName depend on the index set here.
     */
    private void showTrack(int trackIndex) {
        String theirDate;
        if (this.playlist == null) {
            return;
        }
        AudioItem track = this.playlist.getItem(trackIndex);
        if (track == null) {
            return;
        }
        this.trackIndex = trackIndex;
        String title = track.title;
        CacheItem.CacheState currentItemCacheStatus;
        String theirDescription = track.description;
        if (track.date != null && track.date.length() > 0) {
            Date aDate = DateParser.parse(track.date);
            Date now = new Date();
            if (aDate != null) {
                // Shows a relative span such as an elapsed time measured against now, with 60000
                // ms as the minimum resolution. A date DateParser cannot read is shown as its raw
                // string.
                theirDate = DateUtils.getRelativeTimeSpanString(aDate.getTime(), now.getTime(), 60000L, 327680).toString();
            } else {
                theirDate = track.date;
            }
        } else {
            theirDate = "";
        }
        TextView thisTitle = (TextView) this.findViewById(R.id.title_text);
        if (thisTitle != null) {
            thisTitle.setText(title);
        }
        TextView thisTrack = (TextView) this.findViewById(R.id.track_text);
        if (this.trackIndex != -1 && this.playlist != null) {
            // The position is shown 1-based, so trackIndex 0 in a five-item playlist reads as 1 of
            // 5.
            String s2 = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
            if (thisTrack != null) {
                thisTrack.setText(s2);
                thisTrack.setVisibility(View.VISIBLE);
            }
        } else {
            if (thisTrack != null)
                thisTrack.setVisibility(View.GONE);
        }
        TextView thisDate = (TextView) this.findViewById(R.id.date_text);
        if (theirDate != null && theirDate.length() > 0) {
            if (thisDate != null) {
                thisDate.setText(theirDate);
                thisDate.setVisibility(View.VISIBLE);
            }
        } else {
            if (thisDate != null)
                thisDate.setVisibility(View.GONE);
        }
        TextView thisDescription = (TextView) this.findViewById(R.id.description_text);
        if (thisDescription != null) {
            // A null description shows the no_description string, while an empty one is shown as
            // empty text.
            theirDescription = theirDescription == null ? this.getString(R.string.no_description) : theirDescription;
            thisDescription.setText(theirDescription);
        }
        TextView artistLabel = (TextView) this.findViewById(R.id.artist_heading);
        View artistLine = this.findViewById(R.id.artist_line);
        TextView theirArtist = (TextView) this.findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (theirArtist != null) {
                theirArtist.setText("");
                theirArtist.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistLabel != null) {
                artistLabel.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (theirArtist != null) {
                theirArtist.setVisibility(View.GONE);
            }
        }
        // The status line starts from the cache state. The download bar stays visible only while
        // the cache reports DOWNLOADING, so a bar left over from the previous track disappears.
        this.refreshCacheStatus(track.uri);
        if (this.cacheService != null) {
            currentItemCacheStatus = this.cacheService.getItem(track.uri);
        } else {
            currentItemCacheStatus = CacheItem.CacheState.NONE;
        }
        if (currentItemCacheStatus != CacheItem.CacheState.DOWNLOADING) {
            this.hideDownloadProgress();
        }
        // The item's duration is in seconds while the bar works in milliseconds: a duration of 125
        // gives a max of 125000 and a total shown from 125 seconds. A zero duration leaves the
        // previous max and total text in place.
        if (track.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
            if (this.getSeekBar() != null) {
                this.seekBar.setMax(track.duration * 1000);
            }
        }
        // The saved position is drawn after the max is set. For a playing track, refreshSeekBar
        // below replaces it with the live one.
        this.restoreCachedProgress(track.uri);
        this.updateGoToTrackItem();
        this.updateMenuItems();
        // Without a bound service the controls and status are left as they are, and the connection
        // callback brings them up to date later.
        if (this.audioService != null) {
            this.updateControls(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                this.refreshSeekBar();
                this.stopBlinking();
                setCacheStatus(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                this.startBlinking();
                setCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (state != AudioService.PlaybackState.Stopped) {
                if (state == AudioService.PlaybackState.Preparing) {
                    this.stopBlinking();
                    if (this.playlist != null) {
                        AudioItem thisTrackData = this.playlist.getItem(this.trackIndex);
                        if (thisTrackData != null && thisTrackData.isCacheable() && (this.cacheService == null || !this.cacheService.isCached(thisTrackData.uri)))
                            this.showStatus(this.getString(R.string.buffering));
                    }
                }
            } else {
                this.resetSeekBar();
                this.stopBlinking();
                setCacheStatus(resolveCacheStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED));
            }
        }
        this.getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityIds.getName(this, this.analyticsId)).append(")");
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds this same playlist, whatever its current track or state.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState itemStatus = this.cacheService.getItem(uri);
        // False without a cache service. Otherwise true only for QUEUED and DOWNLOADING, which is
        // what the cancel entries depend on.
        return itemStatus == CacheItem.CacheState.QUEUED || itemStatus == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrackPlaying() {
        // Despite the name, this checks only that the service has this playlist at the shown
        // index. It is also true when the service is paused or stopped there, so callers that care
        // about state check isPlaying or isPaused as well.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
    }

    private boolean isFilePlaying(String fileName) {
        // Compares against the shown track's uri without asking the service. Null or empty names
        // never match, which keeps broadcasts without a file name from being applied.
        return fileName != null && fileName.length() > 0 && fileName.equals(this.getCurrentFileName());
    }

    private void pausePlayback() {
        if (this.audioService == null || this.playlist == null) {
            return;
        }
        // The pause is sent only when the service is on the shown track. The cache entry is marked
        // PAUSED before the PAUSE action is delivered as a start command.
        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            this.startService(pauseIntent);
        }
    }

    private void showStatus(String status) {
        if (this.statusView == null) {
            this.statusView = (TextView) this.findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(status);
        }
    }

    private int getSeekPosition() {
        // Returns 0 when the bar cannot be found, so playback then starts from the beginning.
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    private void refreshCacheStatus(String uri) {
        if (this.cacheService != null) {
            CacheItem.CacheState status = this.cacheService.getItem(uri);
            this.setCacheStatus(status);
        }
    }

    /**
     * Returns the uri of the item at trackIndex, or an empty string when there is none. Receivers
     * reject empty broadcast uris before comparing, so the empty result never matches.
     */
    private String getCurrentFileName() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * getIndex returns the saved position in milliseconds. Only positive values are applied, so 0
     * leaves the bar where it was instead of resetting it.
     */
    private void restoreCachedProgress(String uri) {
        if (this.cacheService != null) {
            int idx = this.cacheService.getIndex(uri);
            if (idx > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(idx);
                this.setCurrentTimeText(TimeFormatter.formatMillis(idx));
            }
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Only acts once onCreateOptionsMenu has captured the item. It should be visible when the
     * service plays this playlist but its current index differs from the shown track, and the menu
     * is invalidated only when that visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (this.goToTrackItem == null) {
            return;
        }
        boolean shouldBeVisible;
        shouldBeVisible = this.goToTrackItem.isVisible();
        boolean shouldBeVisibleNow = this.audioService != null &&
                this.trackIndex != -1 &&
                this.isPlaylistPlaying() &&
                !(this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex);
        if (shouldBeVisible != shouldBeVisibleNow) {
            this.goToTrackItem.setVisible(shouldBeVisibleNow);
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the bar up lazily because onStop sets the field to null.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Computes the visibility of the download, cancel and delete items for the shown uri and
     * invalidates the menu only if one of them changed. Without a cache service or playlist all
     * three are hidden. The invalidation makes onPrepareOptionsMenu run, which recomputes the same
     * items and also checks downloadsEnabled.
     */
    private void updateMenuItems() {
        boolean needsInvalidation;
        String uri;
        AudioItem item;
        needsInvalidation = false;
        if (this.cacheService != null && this.playlist != null) {
            uri = this.getCurrentFileName();
            item = this.playlist.getItem(this.trackIndex);
            // Download and cancel apply only to a cacheable item that is not cached yet. Delete
            // needs the opposite, a cacheable item that is cached.
            boolean canCache = (!(item == null) && item.isCacheable() && !this.cacheService.isCached(uri));
            if (this.downloadItem != null) {
                boolean newVisible;
                boolean oldVisible = this.downloadItem.isVisible();
                newVisible = canCache && this.isDownloadable(uri);
                if (oldVisible != newVisible) {
                    this.downloadItem.setVisible(newVisible);
                    needsInvalidation = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean oldVisible = this.cancelDownloadItem.isVisible();
                boolean newVisible = canCache && (this.cacheService != null && this.cacheService.getItem(uri) == CacheItem.CacheState.DOWNLOADING);
                if (oldVisible != newVisible) {
                    this.cancelDownloadItem.setVisible(newVisible);
                    needsInvalidation = true;
                }
            }
            if (this.deleteItem != null) {
                boolean oldVisible = this.deleteItem.isVisible();
                boolean newVisible = item != null && item.isCacheable() && this.cacheService.isCached(this.getCurrentFileName());
                if (oldVisible != newVisible) {
                    this.deleteItem.setVisible(newVisible);
                    needsInvalidation = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                needsInvalidation = true;
            }
        }
        if (needsInvalidation)
            this.supportInvalidateOptionsMenu();
    }

    /**
     * Puts the bar and the current-time text back to zero. It does not change max or the total
     * time.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void refreshSeekBar() {
        // Always looks the view up again rather than using the cached field, so a bar cleared by
        // onStop or re-inflated is picked up. Nothing further happens until the playback service
        // is bound, and the connection callback calls this again then.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null) {
                boolean isCurrentTrack = (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && this.audioService.trackIndex == this.trackIndex;
                // When the service is prepared on this track, the bar is sized to the service's
                // duration in milliseconds, shows the live position and starts the one-second
                // updater if playing. Otherwise it shows the cache's saved position, or 0 when
                // none is saved or the cache service is missing.
                if (this.audioService.isPrepared() && isCurrentTrack) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    int pos = this.audioService.getPosition();
                    if (pos > 0) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTimeText(TimeFormatter.formatMillis(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int max = this.audioService.getDuration();
                    this.setTotalTimeText(max > 0 ? TimeFormatter.formatMillis(max) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    AudioItem currentItem = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                    if (this.cacheService != null && currentItem != null) {
                        int savedPos = this.cacheService.getIndex(currentItem.uri);
                        if (savedPos > 0) {
                            this.seekBar.setProgress(savedPos);
                            this.setCurrentTimeText(TimeFormatter.formatMillis(savedPos));
                        } else {
                            this.seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                        }
                    } else {
                        this.seekBar.setProgress(0);
                    }
                }
                // A new listener is installed on each refresh and replaces the previous one. Only
                // user drags act: the service seeks only when it is on this track, while the time
                // text and the saved cache position are always updated, so a drag on an idle
                // episode sets where the next play starts.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
                        if (fromUser && Podcast9116_Episode.this.audioService != null) {
                            boolean isCurrent = (Podcast9116_Episode.this.playlist != null && Podcast9116_Episode.this.playlist.isSamePlaylist(Podcast9116_Episode.this.audioService.getPlaylist()))
                                    && Podcast9116_Episode.this.audioService.trackIndex == Podcast9116_Episode.this.trackIndex;
                            if (isCurrent) {
                                Podcast9116_Episode.this.audioService.seekTo(progress);
                            }
                            Podcast9116_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(progress));
                            if (Podcast9116_Episode.this.cacheService != null) {
                                Podcast9116_Episode.this.cacheService.setProgress2(Podcast9116_Episode.this.getCurrentFileName(), progress);
                            }
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The pause button shows only when the service is playing this exact track.
                // Playing some other track shows the play button.
                this.updateControls(this.audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (this.blinkTimer == null) {
            return;
        }
        // After stopping, the time text is forced visible so that a stop during the hidden half of
        // a blink does not leave it invisible.
        this.blinkTimer.stop();
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast9116_activity_title);
        // The music_controls stub is filled with the episode controls layout. Passing -1 as the
        // inflated id keeps the layout's own ids, which later findViewById calls rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playListener);
            // Registering the play, pause and container views for context menus makes a long press
            // open the menu built in onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        if (this.analyticsId == -1) {
            this.analyticsId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast9116");
        }
        if (savedInstanceState != null) {
            // getInt gives 0 when "Track" is missing, but onSaveInstanceState always writes it, -1
            // included.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int idx = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast9116_PlaylistManager.getLoadedPlaylist();
                this.showTrack(idx);
            }
        }
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyTint take colours from the theme until onToolbarSwatchReady supplies a
        // swatch colour.
        this.applyTint(-1);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the index is saved. The playlist itself is reloaded from
        // Podcast9116_PlaylistManager in onStart.
        savedInstanceState.putInt("Track", this.trackIndex);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onStart() {
        super.onStart();
        // The playlist comes from the manager only when none is held. A track index kept from
        // before takes priority over the intent's TRACK_INDEX.
        if (this.playlist == null) {
            this.playlist = Podcast9116_PlaylistManager.getLoadedPlaylist();
        }
        if (this.playlist != null) {
            int trackIndex;
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    }
                }
            }
        }
        this.playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        // The playback service is bound with BIND_AUTO_CREATE and no startService call, so binding
        // alone does not start playback. The START action and PLAYER_TYPE 2 travel with the bind
        // intent.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, and BIND_IMPORTANT raises its priority
        // while bound. When it is already bound, only the cache files are selected again, as the
        // connection callback does.
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(serviceIntent);
            this.bindService(serviceIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.mergeFile("Podcast9116_cache.dat");
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so each start registers a fresh set and none is registered twice.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        // Usually the service is not bound yet, so this call only finds the bar. The connection
        // callback calls refreshSeekBar again once the service arrives.
        this.refreshSeekBar();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
        // The cache is saved before the binding is dropped, because cacheService is set to null a
        // few lines later.
        AudioCacheService.requestSave(this, this.cacheService);
        this.stopBlinking();
        // Unbinding also happens while a bind is still pending, which cancels the connection that
        // was asked for. The fields are cleared regardless of whether a callback ever arrived.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Dropping the view references makes the lazy getters and refreshSeekBar look them up
        // again after the next start.
        this.statusView = null;
        this.seekBar = null;
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These four item references are kept so that updateMenuItems, updateGoToTrackItem and
        // onPrepareOptionsMenu can change their visibility later without a Menu object.
        this.goToTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // With sharing turned on, the share item always shows as an action with the share icon.
        // Otherwise it is removed from the menu entirely.
        if (this.shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.goToTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                // Go to current track appears only when the service holds this playlist, the
                // playlist has a current index, and that index is not the one shown.
                boolean shouldBeVisible = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                this.goToTrackItem.setVisible(shouldBeVisible && currentTrack != -1 && currentTrack != this.trackIndex);
            } else {
                this.goToTrackItem.setVisible(false);
            }
        }
        // All three cache items require downloadsEnabled as well as a cache service and playlist.
        // Otherwise they are hidden.
        if (Podcast9116_Episode.downloadsEnabled && this.cacheService != null && this.playlist != null) {
            String uri = this.getCurrentFileName();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean canCacheThisItem = item != null && item.isCacheable() && !this.cacheService.isCached(uri);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(canCacheThisItem && this.isDownloadable(uri));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(canCacheThisItem && this.isDownloading(uri));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isCacheable() && this.cacheService.isCached(this.getCurrentFileName()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.download: {
                // With the cache service bound, the download is requested directly. Otherwise a
                // DOWNLOAD action intent with AUTOPLAY false asks the cache service to start and
                // handle it.
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(this.getCurrentFileName(), false);
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileName());
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                this.startService(intent);
                break;
            }
            case R.id.cancel_download: {
                // Cancelling works only through a bound cache service. Without one the item just
                // closes.
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileName());
                    break;
                }
                break;
            }
            case R.id.delete: {
                // Like download, deletion goes to the bound service when there is one and
                // otherwise to a DELETE action intent carrying the uri.
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFileName());
                    break;
                }
                Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileName());
                this.startService(intent);
                break;
            }
            case R.id.goto_current_track: {
                int resId;
                if (this.playlist != null) {
                    // Jumps to the playlist's current index. A current index of -1 or a missing
                    // playlist produces a toast instead.
                    int trackIndex = this.playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        this.showTrack(trackIndex);
                    } else {
                        resId = R.string.no_current_track;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    resId = R.string.error_no_playlist;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            case R.id.rewind:
                // The service seeks to 0 when it holds this playlist, and position 0 is saved for
                // the playlist's current item, which need not be the shown track. The bar is reset
                // only when the service is on the shown track.
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                        break;
                    }
                }
                break;
            case R.id.share: {
                String shareText = "";
                String title = this.getTitle().toString();
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(this.trackIndex);
                    if (track != null) {
                        String trackTitle = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String dateString = track.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;
                        // Builds "title (artist, album, date)" from whichever parts exist,
                        // followed by a space and the uri. For example, title "Ep 5" with only an
                        // album "Show" gives "Ep 5 (Show) " plus the uri, and with no artist,
                        // album or date it is just the title and uri.
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = trackTitle + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum) {
                                    details = details + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            }
                            trackTitle = details + ")";
                        }
                        shareText = trackTitle + " " + track.uri;
                    }
                    // With a playlist the text comes from the track, and it is empty if no item is
                    // at trackIndex. Without a playlist the activity title is shared. Either way
                    // it is placed inside the listening_to string.
                    title = shareText;
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));
                this.startActivity(i);
                break;
            }
            case R.id.stop:
                // STOP is sent only when the service holds this playlist, so a different podcast
                // playing elsewhere is left alone.
                if (this.isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            // Replacing the intent means later getIntent calls see the new TRACK_INDEX. A newly
            // loaded playlist replaces the held one, and the track changes only when the extra is
            // present.
            this.setIntent(newIntent);
            Playlist newPlaylist = Podcast9116_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                this.showTrack(trackIndex);
            }
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same content slot that onCreate used.
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Entries are added only when both the cache service and the playlist are available.
        // Otherwise the menu holds just its header. The ids 11 to 19 are the ones
        // onContextItemSelected switches on.
        if (this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            // For a cacheable item that is not cached yet, download and stream choices are
            // offered. Stream is left out while the cache already reports streaming, downloading,
            // downloaded, playing or paused, and pause and stop appear only when the service is on
            // this track.
            if (item != null && item.isCacheable() && !this.cacheService.isCached(getCurrentFileName())) {
                if (Podcast9116_Episode.downloadsEnabled && this.isDownloadable(this.getCurrentFileName())) {
                    Podcast9116_Episode.addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    Podcast9116_Episode.addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (this.isDownloading(this.getCurrentFileName())) {
                    Podcast9116_Episode.addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = this.getCurrentFileName();
                boolean shouldOfferStream = false;
                if (this.cacheService != null) {
                    CacheItem.CacheState status = this.cacheService.getItem(uri);
                    shouldOfferStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED;
                }
                if (shouldOfferStream) {
                    Podcast9116_Episode.addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    Podcast9116_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    Podcast9116_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (this.audioService == null) {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        Podcast9116_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // A cached or non-cacheable item gets plain play, pause and stop entries,
                    // based on whether the service is playing or paused on the shown track.
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        Podcast9116_Episode.addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        Podcast9116_Episode.addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        Podcast9116_Episode.addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the bar has moved past 0. Delete appears for any cached file,
            // whichever branch ran above.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                Podcast9116_Episode.addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (this.cacheService.isCached(this.getCurrentFileName())) {
                Podcast9116_Episode.addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and play: a PendingIntent built by Podcast9116.buildPlayIntent for this
            // playlist and track goes with the download request, so the cache service has
            // something to fire when it is done. Without a bound service the same PendingIntent
            // travels as the AUTOPLAY_INTENT extra.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        int next = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast9116.buildPlayIntent(this, this.playlist, this.trackIndex, audioItem.title, next);
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(this.getCurrentFileName(), false, true, autoplayIntent);
                            break;
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileName());
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(intent);
                        }
                        break;
                    }
                    return true;
                }
                return true;
            }
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(this.getCurrentFileName(), false);
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileName());
                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            case 13: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFileName());
                    return true;
                }
                return true;
            }
            // Stream forces STREAM no matter what play mode was chosen in the preferences, while
            // item 15 uses the preferred source.
            case 14: {
                this.playTrack(PlayMode.STREAM);
                break;
            }
            case 16: {
                if (this.isCurrentTrackPlaying()) {
                    this.pausePlayback();
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(stopIntent);
                    return true;
                }
                return true;
            }
            case 15: {
                this.playTrack(this.playbackSource);
                break;
            }
            // Same rewind as the options menu: seek to 0, save 0 for the playlist's current item,
            // and reset the bar only when the service is on the shown track.
            case 18: {
                if (this.isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        AudioItem item2 = this.playlist.getCurrentItem();
                        if (item2 != null) {
                            this.cacheService.setProgress2(item2.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;
            }
            case 19: {
                if (this.cacheService != null) {
                    this.cacheService.deleteCachedFile(this.getCurrentFileName());
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", this.getCurrentFileName());
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        this.getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast9116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed() {
        // Finishes this activity as part of handling the back press.
        this.finish();
        super.onBackPressed();
    }

    private final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            // Delegates to pausePlayback, which sends PAUSE only when the service is on the shown
            // track.
            Podcast9116_Episode.this.pausePlayback();
        }

        private PauseClickListener() {
            super();
        }

        PauseClickListener(byte b) {
            this();
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View view) {
            // Starts the shown track with the play mode read from preferences in onStart.
            Podcast9116_Episode.this.playTrack(Podcast9116_Episode.this.playbackSource);
            Podcast9116_Episode.this.getActivityTitleForAnalytics();
        }

        private PlayClickListener() {
            super();
        }

        PlayClickListener(byte b) {
            this();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED is matched by cache file name, and only the two files selected at connection
            // time count. Every other action is matched by uri against the shown track, so events
            // for other episodes are ignored.
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast9116_cache.dat"))) {
                    Podcast9116_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && fileName.equals(Podcast9116_Episode.this.getCurrentFileName())) {
                    Podcast9116_Episode.this.updateMenuItems();
                }
            } else if (!"com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                    String deletedUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                    if (deletedUri != null && deletedUri.length() > 0 && deletedUri.equals(Podcast9116_Episode.this.getCurrentFileName())) {
                        // The deletion text stays for 4500 ms. After that the line is restored
                        // from the playback state (PLAYING or PAUSED) or, when idle or unbound,
                        // from the cache state, and the menus are recomputed.
                        Podcast9116_Episode.this.showStatus(context.getString(R.string.status_deleted));
                        if (Podcast9116_Episode.this.handler != null) {
                            Podcast9116_Episode.this.handler.postDelayed(new Runnable() {
                                public final void run() {
                                    if (Podcast9116_Episode.this.audioService != null) {
                                        if (Podcast9116_Episode.this.audioService.isPlaying()) {
                                            Podcast9116_Episode.this.setCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (Podcast9116_Episode.this.audioService.isPaused()) {
                                            Podcast9116_Episode.this.setCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if (Podcast9116_Episode.this.cacheService != null) {
                                            CacheItem.CacheState status = Podcast9116_Episode.this.cacheService.getItem(Podcast9116_Episode.this.getCurrentFileName());
                                            Podcast9116_Episode.this.setCacheStatus(status);
                                        }
                                    } else {
                                        if (Podcast9116_Episode.this.cacheService != null) {
                                            CacheItem.CacheState status = Podcast9116_Episode.this.cacheService.getItem(Podcast9116_Episode.this.getCurrentFileName());
                                            Podcast9116_Episode.this.setCacheStatus(status);
                                        }
                                    }
                                    Podcast9116_Episode.this.updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast9116_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String cancelledUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                    if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(Podcast9116_Episode.this.getCurrentFileName())) {
                        // A cancelled cache download shows CANCELLED and recomputes the menus so
                        // that download is offered again.
                        Podcast9116_Episode.this.setCacheStatus(CacheItem.CacheState.CANCELLED);
                        Podcast9116_Episode.this.updateMenuItems();
                    }
                } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                    String failedUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                    if (failedUri != null && failedUri.length() > 0 && failedUri.equals(getCurrentFileName())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty error message from the service is shown inside
                            // error_message. Otherwise the generic ERROR label is shown.
                            Podcast9116_Episode.this.showStatus(context.getString(R.string.error_message, errorMessage));
                        } else {
                            Podcast9116_Episode.this.setCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        Podcast9116_Episode.this.updateMenuItems();
                    }
                } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                    if (fileName != null && fileName.length() > 0 && fileName.equals(Podcast9116_Episode.this.getCurrentFileName())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                        if (statusName != null) {
                            // The STATUS extra carries a CacheState constant name, which valueOf
                            // turns back into the enum before it is shown.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                            Podcast9116_Episode.this.setCacheStatus(status);
                            Podcast9116_Episode.this.updateMenuItems();
                        }
                    }
                }
            } else {
                // DOWNLOADED and ALREADY_IN_CACHE share this branch. The progress bar is hidden,
                // the menus are recomputed, DOWNLOADED is shown, and the state is written back
                // with the live position when the service is on this track.
                String downloadedUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(Podcast9116_Episode.this.getCurrentFileName())) {
                    Podcast9116_Episode.this.hideDownloadProgress();
                    Podcast9116_Episode.this.updateMenuItems();
                    Podcast9116_Episode.this.setCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    Podcast9116_Episode.this.refreshCacheStatusFor(downloadedUri, CacheItem.CacheState.DOWNLOADED);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int responseType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
                // A state change is applied only when it comes from player type 2, carries a
                // current item, and the playlist's current index is the shown track with the same
                // item. Any other change puts the screen back to its idle look: zeroed bar, play
                // button, no blinking.
                if (responseType == 2 && Podcast9116_Episode.this.playlist != null && currentItem != null &&
                        Podcast9116_Episode.this.playlist.getCurrentIndex() == Podcast9116_Episode.this.trackIndex &&
                        currentItem.isSameItem(Podcast9116_Episode.this.playlist.getCurrentItem())) {
                    Podcast9116_Episode.this.setCacheStatusForState(AudioService.PlaybackState.valueOf(stateName));
                    // Once playing starts, the go-to-track item is re-checked, since the service
                    // may be on a track other than the shown one.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast9116_Episode.this.updateGoToTrackItem();
                    }
                } else {
                    Podcast9116_Episode.this.resetSeekBar();
                    Podcast9116_Episode.this.updateControls(false);
                    Podcast9116_Episode.this.stopBlinking();
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                // Position updates are applied only for the shown track's uri. Each one both moves
                // the bar and is saved to the cache, so the saved position follows the position
                // the service reports.
                if (Podcast9116_Episode.this.isFilePlaying(fileName)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    if (Podcast9116_Episode.this.getSeekBar() != null) {
                        Podcast9116_Episode.this.seekBar.setProgress(position);
                        Podcast9116_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    if (Podcast9116_Episode.this.cacheService != null) {
                        Podcast9116_Episode.this.cacheService.setProgress2(fileName, position);
                    }
                }
            } else if (!"com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                    int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                    // Follows the service to its new track only when the index differs from the
                    // shown one and the service holds this same playlist.
                    if (trackIndex != Podcast9116_Episode.this.trackIndex && Podcast9116_Episode.this.isPlaylistPlaying()) {
                        Podcast9116_Episode.this.showTrack(trackIndex);
                    }
                } else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action) &&
                        Podcast9116_Episode.this.audioService != null) {
                    // A playback error shows the ERROR label only while the service is bound.
                    Podcast9116_Episode.this.setCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String dlUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                // Download events are matched by uri against the shown track, so progress for
                // another episode downloading in the background never reaches this screen.
                if (dlUri != null && dlUri.length() > 0 && dlUri.equals(Podcast9116_Episode.this.getCurrentFileName())) {
                    long downloaded = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows both sizes and the bar is updated; the
                    // long byte counts pass through toProgressValue because ProgressBar takes int
                    // values. With a total of 0, only the byte count is shown and the bar is left
                    // unchanged.
                    if (total > 0L) {
                        String progressTxt = TimeFormatter.formatProgress(context, downloaded, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        Podcast9116_Episode.this.showStatus(progressTxt);
                        Podcast9116_Episode.this.showDownloadProgress(TimeFormatter.toProgressValue(downloaded), TimeFormatter.toProgressValue(total));
                    } else {
                        String progressTxt = TimeFormatter.formatBytes(context, downloaded,
                                context.getString(R.string.downloading_x_bytesize));
                        Podcast9116_Episode.this.showStatus(progressTxt);
                    }
                    Podcast9116_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelledUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (cancelledUri != null && cancelledUri.length() > 0 && cancelledUri.equals(Podcast9116_Episode.this.getCurrentFileName())) {
                    // A cancelled download shows CANCELLED, hides the bar and recomputes the menus
                    // so that download can be offered again.
                    Podcast9116_Episode.this.setCacheStatus(CacheItem.CacheState.CANCELLED);
                    Podcast9116_Episode.this.hideDownloadProgress();
                    Podcast9116_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String failedUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (failedUri != null && failedUri.length() > 0 && failedUri.equals(Podcast9116_Episode.this.getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    // The error text is handled as in the cache receiver. In addition the progress
                    // bar is hidden, because no further progress events will follow.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast9116_Episode.this.showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast9116_Episode.this.setCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    Podcast9116_Episode.this.hideDownloadProgress();
                    Podcast9116_Episode.this.updateMenuItems();
                }
            }
        }
    }
}
