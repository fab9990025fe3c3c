/*
 * Shows one episode of a shared podcast playlist and controls its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart loads the playlist,
 * shows the episode, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds and unregisters them all. The service connection callbacks decide whose
 * playlist wins: this screen's, or the one the audio service already holds. The shown episode is
 * currentIndex, and the player's track is audioService.trackIndex; the seek bar, play/pause
 * buttons and pause actions act on live playback only when both playlists match and the two
 * indexes are equal. Otherwise the screen shows the progress saved in the cache service for the
 * episode's uri.
 */
package com.mivorio.dev137436.app386011;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast28908_Episode extends MivorioActivity {
    /**
     * Stays -1 until onCreate looks it up with ActivityIds.getId, so that lookup runs at most once
     * per instance.
     */
    int analyticsId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 before showEpisode has accepted one. It
     * is saved under "Track" across recreation. Comparing it with audioService.trackIndex tells
     * whether the player is on this episode.
     */
    private int currentIndex = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it is shared by every instance of this screen. When false, onPrepareOptionsMenu
     * hides download, cancel and delete, and the context menu adds no download entries.
     */
    private static boolean downloadsEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * One static checker is shared by all instances; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Play mode used by the play button and by context item 15. onStart replaces it with the
     * default from PodcastPreferences each time the screen starts.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    /**
     * After the audio service connects this can become the service's own Playlist object, so both
     * sides then read the same current index.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Set only once onServiceConnected has a live service. serviceBindRequested below is set as
     * soon as bindService is called, so onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Created on the UI thread; used to restore the status text a few seconds after a delete
     * broadcast.
     */
    private final Handler handler = new Handler();

    // Views
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private int toolbarColor;
    /**
     * Tint for the play/pause icons and the time, status, count and date texts. applyToolbarColor
     * overwrites it from the header color or the toolbar theme.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Flipped on each blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean statusBlinkOn;

    // Menu items
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Blinks the current time while playback is paused
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Runs after bindService succeeds. It decides which playlist both sides use, then restores the
     * paused-blink state that onStop cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName arg0, IBinder bindService) {
            // The binder holds the service through a reference whose get() may return null. In
            // that case serviceBound stays false and nothing else runs.
            audioService = (AudioService) ((ServiceBinder) bindService).serviceRef.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty player takes this screen's playlist. A player holding the same playlist
                // lends its instance, so indexes stay in step. A player holding a different
                // playlist is replaced only when it is not preparing, playing or paused, so
                // running playback of another list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else {
                    if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                supportInvalidateOptionsMenu();

                // Blinking resumes only when the player is paused on the same item the playlist
                // marks as current, and that item is the one shown here.
                if (audioService != null && playlist.getCurrentIndex() == currentIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the player's playlist only when
                // the player type is 2. The playlist's className must equal this class's name, or
                // the name must contain its ownerName. The screen then shows the playlist's
                // current episode.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = getClass().getName();
                        if (!className.equals(servicePlaylist.className) &&
                                !className.contains(servicePlaylist.ownerName)) {
                            return;
                        }

                        playlist = servicePlaylist;
                        showEpisode(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Points the cache at "audio_cache.dat" and merges "Podcast28908_cache.dat" into it. It then
     * shows the cache status of the shown episode and refreshes the download menu items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName arg0, IBinder bindService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) bindService).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast28908_cache.dat");

                if (playlist != null) {
                    int index = currentIndex;
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);

                        // Saved progress is shown only when the player is not already on this
                        // exact track. Otherwise updateSeekBar's live position is kept and not
                        // overwritten by the stored one.
                        if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                audioService.trackIndex != index) {
                            restoreProgress(currentItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Polls the player once per second. It reschedules itself only while playing, so on pause the
     * seek bar freezes at the last position. When the player is neither playing nor paused, it
     * exits without rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (!audioService.isPlaying() && !audioService.isPaused()) {
                    return;
                }

                boolean sameQueue = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // The seek bar moves only for the episode the player is on. The loop still keeps
                // running while another track plays, so it can pick up when the user navigates
                // back to it.
                boolean sameTrack = sameQueue && audioService.trackIndex == currentIndex;
                if (sameTrack) {
                    int position = audioService.getPosition();
                    // A position of zero or less is shown as 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lazy lookup. onStop clears seekBar, so after a restart the view is found again here.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * A cache state other than NONE wins over the playback state. For example, a DOWNLOADED file
     * with playbackState PLAYING yields DOWNLOADED, and an uncached file yields PLAYING. With no
     * cache service bound, the state is always playbackState.
     */
    private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState playbackState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
            state = audioCacheService.getItem(url);

        return (state != CacheItem.CacheState.NONE) ? state : playbackState;
    }

    /**
     * Calling startService first keeps the player alive after this screen unbinds in onStop. If
     * already bound, no connection callback will come, so the seek bar is refreshed directly.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Several branches of onCreateContextMenu can add the same id, for example play (15). The
     * findItem check keeps each entry to one copy.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, titleId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28908_activity_title);

        // Replaces the stub with the episode_controls layout. Passing View.NO_ID (-1) as the
        // inflated id lets the inflated root keep the id from its own layout. If inflation yields
        // nothing, the stub is hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.episode_controls);
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each control is wired both for clicks and for long-press context menus.
        // onCreateContextMenu builds those menus whichever of the three views is pressed.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        if (analyticsId == -1) {
            analyticsId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast28908");
        }

        // Restores the episode index saved by onSaveInstanceState. If no episode is shown here,
        // onStart shows it once the playlist is loaded.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentIndex != -1) {
                showEpisode(currentIndex);
            }
        }

        if (playlist != null && currentIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28908_PlaylistManager.getCurrentPlaylist();
                showEpisode(track);
            }
        }

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 selects the toolbar-theme text color until onToolbarSwatchReady supplies a header
        // color.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primaryColor of -1 leaves the controls and header backgrounds as they are. The header
     * color is always passed on, and applyToolbarColor treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int headerColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(headerColor);
    }

    /**
     * The color comes from headerColor, or, when it is -1, from the text color of the
     * toolbar_theme attribute. If that attribute resolves to 0, the previous themeColor is kept.
     * SRC_IN tints only the opaque pixels of the play and pause icons.
     */
    private void applyToolbarColor(int headerColor) {
        if (headerColor == -1) {
            int attrValue = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrValue != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, attrValue));
            }
        } else {
            themeColor = headerColor;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(themeColor);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(themeColor);
        }

        TextView trackCount = (TextView) findViewById(R.id.track_text);
        if (trackCount != null) {
            trackCount.setTextColor(themeColor);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(themeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // The parent screen candidates come from the activity_000_classes string array, not from
        // code.
        String[] parentFrames = resources.getStringArray(R.array.activity_000_classes);
        return parentFrames;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Builds the long-press menu with numeric ids 11 to 19, which onContextItemSelected handles.
     * Without both the cache service and a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }

        String uri = getCurrentFileUri();
        int index = currentIndex;
        AudioItem currentItem = playlist.getItem(index);

        // True when there is nothing to download: there is no item, the item is not cacheable, or
        // it is already cached. That case offers only play, pause and stop. Otherwise the
        // download, cancel, stream, pause and stop entries are considered.
        boolean isMissing = (currentItem == null) || !currentItem.isCacheable() ||
                audioCacheService.isCached(uri);

        if (isMissing) {
            if (audioService == null) {
                if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play appears unless the player is playing this exact episode. Pause appears only
                // while it is, and stop appears while it is playing or paused on it.
                if (!isCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Both download entries need downloadsEnabled and a cache state outside QUEUED,
            // DOWNLOADING, DOWNLOADED and PLAYING.
            if (downloadsEnabled && isDownloadable(uri)) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isDownloading(uri)) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered only when the cache has the uri in none of the streaming,
            // downloading, downloaded, playing or paused states, for example NONE.
            boolean momentumState = false;
            if (audioCacheService != null) {
                CacheItem.CacheState state = audioCacheService.getItem(uri);
                momentumState = state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED;
            }

            if (momentumState) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind needs progress above zero on the seek bar, whether that comes from live playback
        // or from saved progress.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete is added on both branches whenever the uri is cached.
        if (audioCacheService.isCached(uri)) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so that onPrepareOptionsMenu and updateMenuItems can toggle
        // visibility later without searching the menu again.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent settingsActivity;
        // Each handled id falls through to the shared return true. Unknown ids go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.preferences:
                // Launch Preference activity
                settingsActivity = new Intent(this,
                        PodcastPreferences.class);
                startActivity(settingsActivity);
                break;
            case R.id.share:
                // Builds "title (artist, album, date) uri"; missing parts are left out, and the
                // brackets appear only if at least one part exists. For example, title "Ep 5", no
                // artist, album "Show", no date gives "Ep 5 (Show) " followed by the uri. With no
                // playlist the activity title is shared instead. With a playlist but no item the
                // text is empty.
                String text = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String author = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasAuthor || hasAlbum || hasDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }

                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out of the
                                    // bracket.
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    title += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        text = title + " ";
                        text += currentItem.uri;
                    }

                    shareTitle = text;
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(i);
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current episode. -1 means nothing is current and
                    // shows a toast instead.
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showEpisode(current);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.download:
                // When bound, the download is started on the service directly. Otherwise a
                // DOWNLOAD intent with the uri and autoplay off starts the cache service, which
                // does the same work.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent services = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    services.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUri());
                    services.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(services);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent services = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    services.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUri());
                    startService(services);
                }
                break;
            case R.id.stop: {
                // Stop is sent only when the player holds this screen's playlist, so it never
                // stops another list's playback.
                if (isPlaylistActive()) {
                    Intent services = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(services);
                }

                break;
            }
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // Saved progress is cleared for the playlist's current item, the one the
                    // player is on. The seek bar is reset only if that is also the episode shown.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match those added in onCreateContextMenu. Cases 11, 14 and 15 leave the switch
        // with break; the others return directly.
        int id = item.getItemId();
        switch (id) {
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(currentIndex);
                    if (item2 != null) {
                        // A fresh request code keeps this play PendingIntent from matching and
                        // reusing an earlier one that has an equal intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast28908.createPlayIntent(this, playlist, currentIndex, item2.title, requestCode);

                        if (audioCacheService != null) {
                            // Starts a download that plays when finished. The unbound path passes
                            // the same autoplay flag and PendingIntent in the DOWNLOAD intent
                            // extras.
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            Intent services = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            services.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUri());
                            services.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                            services.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
                            startService(services);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFileUri(), false);
                } else {
                    Intent services = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    services.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUri());
                    services.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(services);
                }
                return true;
            }
            case 13: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }
            case 19: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent services = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    services.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFileUri());
                    startService(services);
                }

                return true;
            }
            case 14:
                // 14 always streams, while 15 uses the mode from preferences, which may be
                // download-first.
                playEpisode(PlayMode.STREAM);
                break;
            case 15:
                playEpisode(playbackSource);
                break;
            case 16: {
                if (isCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            }
            case 17: {
                if (isPlaylistActive()) {
                    Intent services = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(services);
                }

                return true;
            }
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress2(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        String title = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist item = Podcast28908_PlaylistManager.getCurrentPlaylist();
            if (item != null) {
                playlist = item;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showEpisode(trackIndex);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. It loads the playlist if needed and shows the episode, either
        // currentIndex or the intent's TRACK_INDEX. It then binds the services, registers the
        // receivers and refreshes the seek bar.
        int track;
        if (playlist == null) {
            playlist = Podcast28908_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (currentIndex != -1) {
                track = currentIndex;
                showEpisode(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showEpisode(track);
                    }
                }
            }
        }

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The player is only bound here, not started. startAudioService starts it when the user
        // plays, so a bound-only player stops once onStop unbinds.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent services = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            services.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(services, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound so it outlives this screen and can finish
        // downloads. If it is still bound, the cache file names are applied again instead.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent services = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(services);
            bindService(services, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast28908_cache.dat");
        }

        // Each receiver is created only when null; onStop nulls them, so a restart registers fresh
        // ones and never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate; -1 is saved when no episode was ever shown.
        outState.putInt("Track", currentIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the player holds this playlist, some episode is
        // current, and it differs from the one shown.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (sameQueue && current != -1 && current != currentIndex) {
                    gotoCurrentItem.setVisible(true);
                } else {
                    gotoCurrentItem.setVisible(false);
                }
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            // Same visibility rules as the context menu: download when something can be downloaded
            // and is not in progress, cancel while QUEUED or DOWNLOADING, delete when cached.
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(currentIndex);
            boolean isMissing = (item == null) || !item.isCacheable() ||
                    audioCacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(!isMissing && isDownloadable(uri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(!isMissing && isDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isCacheable() && audioCacheService.isCached(getCurrentFileUri()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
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
    protected void onStop() {
        super.onStop();
        // Saving runs first, while audioCacheService still points at the bound service.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinds when a bind was only requested too, so a connection still pending is cancelled
        // as well. Clearing the flags lets onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Restarted by onServiceConnected when the service is still paused on this track.
        stopBlinking();

        // Dropping these makes the lazy lookups find the views again after restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private boolean isCurrentFile(String uri) {
        // Null or empty never matches, so broadcasts without a file name are ignored even when no
        // episode is shown.
        if (uri == null || uri.length() <= 0)
            return false;

        return uri.equals(getCurrentFileUri());
    }

    /**
     * True for any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, including NONE.
     * Without the cache service it is always false.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getItem(uri);
        return (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState state = audioCacheService.getItem(uri);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Returns "" rather than null when no playlist or item exists, so callers can use equals on it
     * directly.
     */
    private String getCurrentFileUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(currentIndex);
            if (currentItem != null) {
                uri = currentItem.uri;
            }
        }

        return uri;
    }

    /**
     * Stricter than isPlaylistActive below: the player must also be on the episode shown here, not
     * just on the same playlist.
     */
    private boolean isCurrentTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == currentIndex;
    }

    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The path depends on the item. Local files and live streams play directly. For cacheable
     * remote items, a cached copy plays, STREAM mode plays over the network, and any other mode
     * downloads first with autoplay. Invalid indexes return before anything is sent.
     */
    private void playEpisode(PlayMode playMode) {
        Intent services;
        if (playlist == null || !playlist.isValidIndex(currentIndex)) {
            return;
        }

        // Handing over the playlist first makes the TRACK_INDEX extra in the PLAY intent refer to
        // this screen's list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(currentIndex);
        if (item == null)
            return;

        String uri = item.uri;

        if (!item.isLocalFile() && !item.isLiveStream()) {
            if (!item.isLiveStream() && item.isCacheable()) {
                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                } else if (audioCacheService.isCached(uri)) {
                    services = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    services.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentIndex);
                    services.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

                    // The seek bar position, in milliseconds, becomes the start point and is also
                    // stored as saved progress for the uri.
                    int seekTo = getSeekPosition();
                    services.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress2(uri, seekTo);
                    // Shows STREAMING if the player is already streaming this file, otherwise
                    // PLAYING. The check on the player's current item runs only when a service is
                    // bound.
                    setStatusText(audioService != null && isCurrentFile(
                            audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                            CacheItem.CacheState.PLAYING);
                    startAudioService(services);
                } else {
                    if (playMode == PlayMode.STREAM) {
                        services = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        services.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentIndex);
                        services.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

                        int seekTo = getSeekPosition();
                        services.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress2(uri, seekTo);
                        setStatusText(audioService != null && isCurrentFile(
                                audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING :
                                CacheItem.CacheState.STREAMING);
                        startAudioService(services);
                    } else {
                        // The seek position is stored before downloading, so playback after the
                        // download resumes there. downloadFile returning false shows a toast.
                        if (isDownloadable(uri)) {
                            if (uri != null && uri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    int seekTo = getSeekPosition();
                                    audioCacheService.setProgress2(item.uri, seekTo);

                                    if (!audioCacheService.downloadFile(uri, true)) {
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
        } else {
            services = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            services.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentIndex);
            services.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

            int seekTo = getSeekPosition();
            services.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);

            if (audioCacheService != null) {
                audioCacheService.setProgress2(uri, seekTo);
            }

            setStatusText(CacheItem.CacheState.PLAYING);
            startAudioService(services);
        }
    }

    /**
     * Returns the seek bar progress in milliseconds, or 0 when the view is missing.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    /**
     * Acts only when the player is on this exact episode. The cache entry is marked PAUSED before
     * the PAUSE intent is sent to the player.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null ||
                !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                audioService.trackIndex != currentIndex) {
            return;
        }

        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
        }

        Intent services = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
        startService(services);
    }

    /**
     * The stored value is milliseconds for the uri. Zero or less leaves the seek bar unchanged,
     * which keeps whatever it showed.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService == null) return;
        int progress = audioCacheService.getIndex(uri);
        if (progress <= 0)
            return;

        if (getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
        }
    }

    /**
     * An index with no item returns early and leaves currentIndex and the views as they were.
     * Otherwise every view is refilled for the new episode and the status is set from the player's
     * state.
     */
    private void showEpisode(int index) {
        if (playlist == null)
            return;

        AudioItem currentItem = playlist.getItem(index);
        if (currentItem == null)
            return;

        currentIndex = index;
        int duration = 0;

        String title = currentItem.title;
        String description = currentItem.description;
        String dateText = "";

        if (currentItem.date != null && currentItem.date.length() > 0) {
            Date dateValue = DateParser.parse(currentItem.date);
            Date currentDate = new Date();
            if (dateValue != null) {
                // Shows the relative time at minute resolution. A date that cannot be parsed is
                // shown as its raw string.
                dateText = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = currentItem.date;
            }
        }

        if (description == null) {
            description = getString(R.string.no_description);
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView episodeCount = (TextView) findViewById(R.id.track_text);
        if (currentIndex != -1 && playlist != null) {
            // currentIndex is zero-based, so index 4 in a list of 12 is shown through x_of_y as 5
            // and 12.
            String episodeCountText = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
            if (episodeCount != null) {
                episodeCount.setText(episodeCountText);
                episodeCount.setVisibility(View.VISIBLE);
            }
        } else {
            if (episodeCount != null) {
                episodeCount.setVisibility(View.GONE);
            }
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }


        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            descriptionView.setText(description);
        }

        String artist = "";
        TextView artistLabelView = (TextView) findViewById(R.id.artist_heading);
        View lineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);

        if (artist.length() > 0) {
            if (artistLabelView != null) {
                artistLabelView.setVisibility(View.VISIBLE);
            }

            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }

            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistLabelView != null) {
                artistLabelView.setVisibility(View.GONE);
            }

            if (lineView != null) {
                lineView.setVisibility(View.GONE);
            }

            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }

        String currentFileUri = currentItem.uri;
        updateCacheStatus(currentFileUri);

        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getItem(currentFileUri);

        // The download bar from a previous episode is hidden unless this episode is downloading.
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Duration is in seconds while the seek bar uses milliseconds. For example, 1800 seconds
        // sets the max to 1,800,000.
        if (currentItem.duration > 0) {
            duration = currentItem.duration;
            setTotalTime(TimeFormatter.formatSeconds(duration));
            if (getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }

        // Runs after setMax, since a progress above the old max would otherwise be clamped.
        restoreProgress(currentItem.uri);

        updateGotoCurrentItem();
        updateMenuItems();

        // Refresh playback status
        if (audioService != null) {
            // The buttons follow whether the player is playing at all, without checking the track.
            // updateSeekBar narrows this to the shown episode in the Playing case.
            updateControls(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else {
                // Stopped clears the position and shows the cache status, or STOPPED, which
                // setStatusText shows as blank. Preparing shows "buffering" only for cacheable
                // episodes that are not cached.
                if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlinking();
                    setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    stopBlinking();

                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(currentIndex);
                        if (currentTrack != null && currentTrack.isCacheable()) {
                            boolean needBuffering = true;
                            if (audioCacheService != null)
                                needBuffering = !audioCacheService.isCached(currentTrack.uri);

                            if (needBuffering)
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }

        String activityTitle = getActivityTitleForAnalytics();
        String activityType = "Podcast (" + ActivityIds.getName(this, analyticsId) + ")";
    }

    private void setCurrentTime(String s) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(s);
        }
    }

    /**
     * true shows the pause button and makes a tap on the button area pause; false shows play and
     * makes a tap play.
     */
    private void updateControls(boolean b) {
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
            buttonsView.setOnClickListener(b ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(b ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * If the player is prepared on the shown episode, the max, position and total come from it and
     * the one-second updater starts. Otherwise the saved cache progress is shown. It always finds
     * the seek bar again and replaces its listener.
     */
    private void updateSeekBar() {
        int duration;
        String label;
        int position;
        String timeText;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameQueue = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean sameTrack = (sameQueue && audioService.trackIndex == currentIndex);

            AudioItem currentTrack = null;
            if (audioService.isPrepared() && sameTrack) {
                // Overrides the max from showEpisode with the player's duration in milliseconds.
                seekBar.setMax(audioService.getDuration());

                position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    label = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                    label = "0:00";
                }

                setCurrentTime(label);

                duration = audioService.getDuration();
                if (duration > 0) {
                    label = TimeFormatter.formatMillis(duration);
                } else {
                    label = "0:00";
                }

                setTotalTime(label);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentIndex);
                    currentTrack = currentItem;
                }

                if (audioCacheService == null || currentTrack == null) {
                    // Without a cache service or an item, the bar resets to zero but the time
                    // label keeps its old text.
                    seekBar.setProgress(0);
                } else {
                    position = audioCacheService.getIndex(currentTrack.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTime(timeText);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {
                }

                // A user drag seeks the player only when it is on the shown episode. The new
                // position is still saved to the cache for this uri, so a later play starts there.
                @Override
                public void onProgressChanged(SeekBar arg0, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean sameQueue = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean sameTrack = sameQueue && audioService.trackIndex == currentIndex;
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(getCurrentFileUri(), progress);
                        }
                    }
                }

            });

            boolean isPlaying = audioService.isPlaying();

            // Shows pause only when the player is playing the shown episode.
            updateControls(isPlaying && sameTrack);
        }
    }

    /**
     * Computes whether go-to-current should show and invalidates the menu only on a change.
     * onPrepareOptionsMenu then recomputes it from the same state.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentItem != null) {
            boolean visibility = gotoCurrentItem.isVisible();
            boolean newVisibility = false;
            if (audioService != null && currentIndex != -1 && isPlaylistActive() &&
                    (playlist == null || playlist.getCurrentIndex() != currentIndex)) {
                newVisibility = true;
            }

            if (visibility != newVisibility) {
                gotoCurrentItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache state and invalidates the
     * menu only when one changed. Here cancel shows only in the DOWNLOADING state.
     */
    private void updateMenuItems() {
        boolean needRefresh = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needRefresh = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needRefresh = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needRefresh = true;
            }
        } else {
            String uri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(currentIndex);
            boolean isMissing = (currentItem == null) || !currentItem.isCacheable() ||
                    audioCacheService.isCached(uri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = !isMissing && isDownloadable(uri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    needRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = !isMissing && (audioCacheService != null &&
                        audioCacheService.getItem(uri) == CacheItem.CacheState.DOWNLOADING);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    needRefresh = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = currentItem != null && currentItem.isCacheable() && audioCacheService.isCached(getCurrentFileUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    needRefresh = true;
                }
            }
        }

        if (needRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getItem(uri));
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            switch (state) {
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;
                default:
                    statusText.setText(state.getLabel(this));
                    break;
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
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

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrent != null)
                timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28908_activity_title);
    }

    /**
     * Handles player broadcasts: state changes, position updates, track changes and errors. It
     * ignores those that concern other player types or episodes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");

                // The state applies only if it is for player type 2, for the playlist's current
                // item, and that item is the one shown. Otherwise the screen resets to
                // stopped-looking controls.
                if (playerType != 2 ||
                        playlist == null || currentItem == null ||
                        playlist.getCurrentIndex() != currentIndex ||
                        !currentItem.isSameItem(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                    return;
                }

                // stateName must be the name of a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                updateControls(newState == AudioService.PlaybackState.Playing);

                if (newState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlinking();
                    setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                } else if (newState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    setStatusText(CacheItem.CacheState.PAUSED);
                } else {
                    if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        String currentFileUri = getCurrentFileUri();
                        CacheItem.CacheState state = CacheItem.CacheState.STOPPED;
                        setStatusText(resolveCacheStatus(currentFileUri, state));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(currentIndex);
                            if (currentTrack != null && currentTrack.isCacheable()) {
                                boolean needBuffering = true;
                                if (audioCacheService != null)
                                    needBuffering = !audioCacheService.isCached(currentTrack.uri);

                                if (needBuffering)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                if (newState == AudioService.PlaybackState.Playing) {
                    updateGotoCurrentItem();
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown and stored in the cache, so it survives when the player
                // later moves elsewhere.
                String fileUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(fileUri, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                int newIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                // Follows the player to its new track only if it holds this playlist and is player
                // type 2.
                if (newIndex != currentIndex && isPlaylistActive() && audioService.getPlayerType() == 2) {
                    showEpisode(newIndex);
                }
            } else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                // The error status is shown only while a player is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts. Apart from LOADED, each one is acted on only when its uri is the
     * shown episode's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String uri = null;

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if (uri != null) {
                    // These are the two cache files named in onServiceConnected and onStart; other
                    // loads are ignored.
                    if (uri.equals("audio_cache.dat") || uri.equals("Podcast28908_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheState.DOWNLOADED);

                        // Once the download completes, the service's position is saved with
                        // DOWNLOADED status so the local copy resumes there. Unless the audio
                        // service is playing or paused on this track, only the status changes.
                        if (audioCacheService != null && playlist != null) {
                            int seekPosition = -1;
                            if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                                seekPosition = audioService.getPosition();

                            if (seekPosition != -1) {
                                audioCacheService.setProgressWithStatus(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Shows "deleted" for 4500 ms, then restores a status from the player
                        // (playing or paused) or from the cache, and refreshes the menu.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            CacheItem.CacheState state = audioCacheService.getItem(getCurrentFileUri());
                                            setStatusText(state);
                                        }
                                    } else if (audioCacheService != null) {
                                        CacheItem.CacheState state = audioCacheService.getItem(getCurrentFileUri());
                                        setStatusText(state);
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);

                        }

                        Toast.makeText(Podcast28908_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        String errorText = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                        if (errorText != null && errorText.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorText));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        String statusId = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                        if (statusId != null) {
                            // STATUS must name a CacheState constant, or valueOf throws.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusId);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns download progress, cancel and error broadcasts for the shown episode into status text
     * and the progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String uri = null;

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
                        // With a known total, a progress bar is shown. Both byte counts go through
                        // toProgressValue so max and progress share one scale, and the bar hides
                        // once progress reaches the total. An unknown total shows only the
                        // downloaded byte count.
                        if (totalBytes > 0) {
                            String progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));

                            setStatusMessage(progressText);
                            int progress = TimeFormatter.toProgressValue(progressBytes);
                            int total = TimeFormatter.toProgressValue(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress >= total ? View.GONE : View.VISIBLE);
                            }
                        } else {
                            String progressText = TimeFormatter.formatBytes(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));

                            setStatusMessage(progressText);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentFileUri())) {
                        String errorText = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                        if (errorText != null && errorText.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorText));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Plays the shown episode in the mode from preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            playEpisode(playbackSource);
            String title = getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the player is on the shown episode; pausePlayback checks this.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }
}
