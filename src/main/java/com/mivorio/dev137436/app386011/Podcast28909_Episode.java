/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state through two bound services. onStart fetches the playlist, loads the chosen track into the
 * views, binds the audio and cache services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds and unregisters them, so the service references are null while the
 * activity is stopped. Commands go out as direct calls on a bound service or, when the cache
 * service is not bound, as start intents. Results come back through the two service connections,
 * the receivers and a runnable that moves the seek bar once a second while audio plays; most
 * handlers ignore events for files or tracks other than the one on screen.
 */
package com.mivorio.dev137436.app386011;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * The overridden analytics, toolbar, layout and parent-navigation hooks near the end of the class
 * supply this screen's fixed values to the base activity, which calls them itself.
 */
public class Podcast28909_Episode extends MivorioActivity {
    /**
     * The three receivers are created and registered in onStart and unregistered and set back to
     * null in onStop, so a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private ServiceConnection audioConnection;
    /**
     * audioBound turns true only once onServiceConnected gets a live service, while
     * audioBindRequested turns true as soon as bindService is called; onStop unbinds when either
     * is set, so a bind still waiting for its callback is released too.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Null until the audio connection delivers the service and again after onStop or a disconnect,
     * so every use below checks for null first.
     */
    private AudioService audioService;

    private ServiceConnection cacheConnection;
    /**
     * Same pairing as the audio flags: cacheBindRequested marks a pending bind, cacheBound a
     * delivered one, and onStop clears both after unbinding.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private Playlist playlist;
    /**
     * Index of the episode shown, -1 while none is loaded; loadTrack sets it only after the
     * playlist returns an item for the index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Replaced in onStart by the preference's default play mode; in startPlayback only STREAM
     * plays an uncached remote episode directly, and any other mode queues a download instead.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private RepeatingTask blinkTimer;
    /**
     * Toggled by each run of blinkTimer so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static MivorioActivity.ParentReachabilityChecker navigationHelper = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Stays -1 until onCreate looks up the id by the playlist screen's class name; loadTrack uses
     * it to name the screen.
     */
    int analyticsId = -1;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;
    /**
     * Created with the activity, so posted work runs on the main thread; the DELETED handler uses
     * it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Overwritten by applyIconTint, which onCreate calls with white and onToolbarSwatchReady calls
     * with the toolbar tint.
     */
    private int iconTint = 0xdfffffff;
    /**
     * These four items are null until onCreateOptionsMenu has run, so every method that changes
     * their visibility checks them for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Both listeners are built once and swapped onto the button container by updateControls, so a
     * click on the container pauses while playing and plays otherwise.
     */
    private Podcast28909_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast28909_Episode.PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Static and shared by all instances; while it is false onPrepareOptionsMenu hides the
     * download, cancel and delete items and the context menu leaves out both download entries.
     */
    private static boolean downloadsEnabled;
    private int toolbarSwatch;

    /**
     * The two connections and the blink timer are built here so they already exist when onStart
     * first binds the services or a paused state starts blinking.
     */
    public Podcast28909_Episode() {
        audioConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName service, IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceRef read; when that yields
                // null the method returns with audioBound still false, so the activity behaves as
                // unbound.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                if (audioService == null) {
                    return;
                }
                audioBound = true;
                // Runs before the playlist is reconciled, so the bar first reflects whatever list
                // and track the service holds at connect time.
                updateSeekBar();

                // With no playlist of our own, the service's list is adopted only if it is
                // non-empty, was started with player type 2 and names this class through className
                // or ownerName; the screen then shows the service's current track.
                if (playlist == null) {
                    Playlist listFromService = audioService.getPlaylist();
                    if (listFromService != null && listFromService.size() > 0 && audioService.getPlayerType() == 2) {
                        String className = Podcast28909_Episode.this.getClass().getName();
                        if (className.equals(listFromService.className) || className.contains(listFromService.ownerName)) {
                            playlist = listFromService;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                } else {
                    // With a playlist of our own there are three cases: an empty service gets
                    // ours; an equal list is replaced locally by the service's instance so both
                    // share one current index; a different list is replaced only when the service
                    // is not preparing, playing or paused.
                    Playlist listFromService = audioService.getPlaylist();
                    if (listFromService == null || listFromService.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(listFromService)) {
                        playlist = listFromService;
                    } else if (listFromService.state != PlaybackState.Preparing &&
                            listFromService.state != PlaybackState.Playing &&
                            listFromService.state != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Forces onPrepareOptionsMenu to run again now that audioService is set, so
                    // the go-to-current-track item can appear.
                    supportInvalidateOptionsMenu();

                    // Restarts the blink that onStop ended when the service is still paused on the
                    // very item shown, checked by index and by isSameItem.
                    if (audioService != null &&
                            playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName service) {
                audioBound = false;
                audioService = null;
            }
        };

        cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // cacheBound is set before the null check, so a null reference still counts as
                // bound and later calls see audioCacheService as null.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                if (audioCacheService == null) {
                    return;
                }
                // The cache service is pointed at the shared progress file and then merges this
                // screen's file into it; onStart repeats the pair when the service is already
                // bound, and the LOADED broadcast is matched against both names.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast28909_cache.dat");

                // Work that needed the cache service while it was missing is done now: the status
                // text, the saved position and the menu visibility for the shown track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheStatus(audioItem.uri);
                        // The saved position is restored only when the player is not on this
                        // track, because updateSeekBar already shows the live position in that
                        // case.
                        boolean playerActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!playerActive)
                            restoreProgress(audioItem.uri);
                    }
                    updateMenuItems();
                }
            }

            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                audioCacheService = null;
            }
        };

        // Each run flips visibility; blinkVisible starts false, so the first run hides the time
        // text and sets the flag, the next shows it and clears it, and so on.
        blinkTimer = new RepeatingTask(new Runnable() {
            public final void run() {
                if (timeCurrentText != null) {
                    if (blinkVisible)
                        timeCurrentText.setVisibility(View.VISIBLE);
                    else
                        timeCurrentText.setVisibility(View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Looks the bar up once and caches it; onStop sets the field back to null so the next call
     * finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Falls back to defaultState when the cache has no record or the cache service is not bound.
     * Example: a cache state of NONE with default PLAYING gives PLAYING, while a stored DOWNLOADED
     * is returned unchanged.
     */
    private CacheState resolveCacheState(String file, CacheState defaultState) {
        CacheState cacheState = CacheState.NONE;

        if (audioCacheService != null)
            cacheState = audioCacheService.getItem(file);

        if (cacheState == CacheState.NONE)
            cacheState = defaultState;

        return cacheState;
    }

    /**
     * Plain white means "use the theme": the toolbar_theme attribute is resolved and its text
     * color becomes the tint; if the attribute resolves to 0 the field keeps its previous tint.
     * The tint is then applied to seven views, the two buttons as a color filter and five texts as
     * text color.
     */
    private void applyIconTint(int iconTint) {
        if (iconTint == Color.WHITE) {
            int textColorSecondary = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (textColorSecondary != 0) {
                iconTint = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, textColorSecondary));
                this.iconTint = iconTint;
            }
        } else {
            this.iconTint = iconTint;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(this.iconTint, PorterDuff.Mode.SRC_IN);

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(this.iconTint);

        // This local variable hides the statusText field, so the field's cached reference is left
        // as it was.
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(this.iconTint);

        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null)
            timeText.setTextColor(this.iconTint);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(this.iconTint);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(this.iconTint);
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds in onStop.
     * When already bound, the seek bar is refreshed at once; otherwise onServiceConnected
     * refreshes it when the bind completes.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the entry only if the id is not already in the menu, so an item placed earlier, for
     * example by the base class, is not duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null) {
            menu.add(Menu.NONE, id, Menu.NONE, stringId);
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other state shows the label the state
     * supplies for this context.
     */
    private void setStatusText(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            CharSequence text = "";
            // Both named states clear the text, so a ready or stopped episode shows no status at
            // all.
            if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY)
                text = cacheState.getLabel(this);

            statusText.setText(text);
        }
    }

    /**
     * Chooses how to play the shown episode: local files and assets play at once; a remote,
     * non-live episode plays from the cache when cached, streams when the mode is STREAM, and
     * otherwise is queued for download. A remote live stream matches none of these branches and
     * nothing starts.
     */
    private void startPlayback(PlayMode playerType) {
        // Returns silently when no playlist is loaded or trackIndex falls outside it, for example
        // -1 before any track is shown.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Hands the playlist to the service before the PLAY intent arrives, so the TRACK_INDEX
        // extra refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;

        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            // The seek bar holds milliseconds, so the PLAY intent resumes where the bar shows; the
            // same value is saved as the episode's progress so the cache record matches the resume
            // point.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null)
                audioCacheService.setProgress2(audioItem.uri, seekPosition);

            setStatusText(CacheState.PLAYING);

            startAudioService(intent);
            return;
        } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
            // Every remote path needs the cache service to check or record the file, so without a
            // bound cache service playback is refused with a toast.
            if (null == audioCacheService) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioCacheService.isCached(audioItem.uri)) {
                Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                audioCacheService.setProgress2(audioItem.uri, seekPosition);

                // The status shows PLAYING, switched to STREAMING only when the service is already
                // on this file and reports playing from the cache.
                CacheState state = CacheState.PLAYING;

                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                    state = CacheState.STREAMING;

                setStatusText(state);

                startAudioService(intent);
            } else {
                if (playerType == PlayMode.STREAM) {
                    Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
                    audioCacheService.setProgress2(audioItem.uri, seekPosition);

                    // The status shows STREAMING, switched to PLAYING only when the service is
                    // already on this file and reports streaming.
                    CacheState state = CacheState.STREAMING;

                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        state = CacheState.PLAYING;

                    setStatusText(state);

                    startAudioService(intent);
                } else if (isDownloadable(audioItem.uri)) {
                    String fromUri = audioItem.uri;
                    if (fromUri != null && fromUri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The seek position is saved before the download is queued, so the
                            // saved progress is already recorded when the download is requested.
                            audioCacheService.setProgress2(audioItem.uri, getSeekPosition());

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
     * Views are looked up lazily and every use is null-checked, so this also works before or
     * without the control layout. Playing shows the pause button and makes a container click
     * pause; not playing does the opposite.
     */
    private void updateControls(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);

        if (controlsView != null)
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false without a bound cache service; otherwise true for any state other than QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, which includes NONE, STREAMING and PAUSED.
     */
    private boolean isDownloadable(String fromUri) {
        if (null == audioCacheService)
            return false;

        CacheState state = audioCacheService.getItem(fromUri);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * Fills every view for the episode at index and syncs status, seek bar, menus and controls
     * with the services. An index with no item returns before trackIndex changes, so the previous
     * episode stays on screen.
     */
    private void loadTrack(int index) {
        if (playlist == null)
            return;

        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null)
            return;

        trackIndex = index;

        String title = audioItem.title;
        String summary = audioItem.description;
        String date = "";

        // Parsable dates are shown relative to now at minute resolution with abbreviated month and
        // relative words; an unparsable date is shown as its raw text.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date parsedDate = DateParser.parse(audioItem.date);
            Date now = new Date();

            if (parsedDate != null)
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            else
                date = audioItem.date;
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null)
            titleTextView.setText(title);

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Positions are shown from one: trackIndex 0 in a five-item playlist passes 1 and 5 to
            // the x_of_y string.
            String textToSet = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackTextView != null) {
                trackTextView.setText(textToSet);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null)
                trackTextView.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null)
                dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            descriptionTextView.setText(summary != null ? summary : getString(R.string.no_description));
        }

        TextView creditsHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View creditsSeparator = findViewById(R.id.artist_line);
        TextView creditsTextView = (TextView) findViewById(R.id.artist_text);
        String str = "";

        if (str.length() > 0) {
            if (creditsHeadingTextView != null)
                creditsHeadingTextView.setVisibility(View.VISIBLE);

            if (creditsSeparator != null)
                creditsSeparator.setVisibility(View.VISIBLE);

            if (creditsTextView != null) {
                creditsTextView.setText(str);
                creditsTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (creditsHeadingTextView != null)
                creditsHeadingTextView.setVisibility(View.GONE);

            if (creditsSeparator != null)
                creditsSeparator.setVisibility(View.GONE);

            if (creditsTextView != null)
                creditsTextView.setVisibility(View.GONE);
        }

        // The status comes from the cache record first; the download bar stays visible only while
        // the cache reports DOWNLOADING for this file.
        refreshCacheStatus(audioItem.uri);
        boolean downloading = false;

        if (audioCacheService != null)
            downloading = audioCacheService.getItem(audioItem.uri) == CacheState.DOWNLOADING;

        if (!downloading)
            hideDownloadProgress();

        // Durations are stored in seconds but the bar works in milliseconds: 90 seconds gives a
        // maximum of 90000. A duration of 0 or less leaves the previous maximum.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Comes after the maximum is set because SeekBar clamps progress to its maximum, so a
        // saved position would otherwise be cut to the old maximum.
        restoreProgress(audioItem.uri);

        // The menu and controls are refreshed after trackIndex changes because their visibility
        // depends on which track is shown.
        updateGotoTrackItem();
        updateMenuItems();

        // Mirrors the STATE_CHANGED handling in AudioServiceReceiver so a freshly loaded track
        // shows the service's current state without waiting for a broadcast.
        if (audioService != null) {
            updateControls(audioService.isPlaying());

            PlaybackState state = audioService.getState();

            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                // Buffering is shown only for a remote episode not yet in the cache; a cached
                // remote file or local file keeps the current status.
                if (playlist != null) {
                    AudioItem activePlayItem = playlist.getItem(trackIndex);
                    boolean cached = activePlayItem != null && activePlayItem.isRemote() &&
                            (audioCacheService != null && audioCacheService.isCached(activePlayItem.uri));

                    if (activePlayItem != null && activePlayItem.isRemote() && !cached)
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }

        getActivityTitleForAnalytics();
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("Podcast (");
        urlBuilder.append(ActivityIds.getName(this, analyticsId));
        urlBuilder.append(")");
    }

    /**
     * True whenever the service holds a playlist equal to ours, whatever its playback state and
     * whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * QUEUED or DOWNLOADING; false when the cache service is not bound.
     */
    private boolean isDownloadQueued(String fromUri) {
        if (null == audioCacheService)
            return false;

        CacheState state = audioCacheService.getItem(fromUri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Like isPlaylistPlaying, but also requires the service to be on the same index as the track
     * shown.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * An empty or null path never matches, so nothing matches while no track is loaded and
     * getCurrentFile returns an empty string.
     */
    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentFile());
    }

    /**
     * Acts only when the service is on this playlist and track; the cache record is marked PAUSED
     * before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        boolean samePlaylistAndTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (samePlaylistAndTrack) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);

            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Milliseconds, matching the bar's maximum set in loadTrack and updateSeekBar; 0 when the bar
     * cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    //region Saved Progress
    private void refreshCacheStatus(String fromUri) {
        // Does nothing without a bound cache service, so the previous status text stays.
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getItem(fromUri);
            setStatusText(cacheState);
        }
    }

    /**
     * Returns the URI of the shown item, or an empty string when no playlist or no item at
     * trackIndex exists.
     */
    private String getCurrentFile() {
        String uri = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                uri = item.uri;
        }
        return uri;
    }

    /**
     * Only positions above 0 are applied; a saved position of 0 or below leaves the bar and time
     * text as they are.
     */
    private void restoreProgress(String fromUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getIndex(fromUri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }
    //endregion

    //region Update UI
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);

        if (timeTotalText != null)
            timeTotalText.setText(text);
    }

    /**
     * The item is shown when the service holds this playlist and its current index differs from
     * the track shown. The options menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);

        if (timeCurrentText != null)
            timeCurrentText.setText(text);
    }

    /**
     * Updates the download, cancel and delete items for the shown track and invalidates the menu
     * only if one of them changed. onPrepareOptionsMenu then recomputes them with the
     * downloadsEnabled check, so it has the final say.
     */
    private void updateMenuItems() {
        boolean updated = false;
        boolean downloadWasVisible;
        boolean downloadIsVisible;

        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Only a remote episode not yet cached can be downloaded, so a cached or local episode
            // never shows the download or cancel items.
            boolean canBeDownloaded = item != null && item.isRemote() && !audioCacheService.isCached(currentFile);

            if (downloadItem != null) {
                downloadWasVisible = downloadItem.isVisible();
                downloadIsVisible = canBeDownloaded && isDownloadable(currentFile);

                if (downloadWasVisible != downloadIsVisible) {
                    downloadItem.setVisible(downloadIsVisible);
                    updated = true;
                }
            }

            if (cancelDownloadItem != null) {
                downloadWasVisible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, the cancel item here needs DOWNLOADING; a QUEUED
                // file does not show it until onPrepareOptionsMenu runs.
                downloadIsVisible = canBeDownloaded && audioCacheService != null && audioCacheService.getItem(currentFile) == CacheState.DOWNLOADING;

                if (downloadWasVisible != downloadIsVisible) {
                    cancelDownloadItem.setVisible(downloadIsVisible);
                    updated = true;
                }
            }

            if (deleteItem != null) {
                downloadWasVisible = deleteItem.isVisible();
                downloadIsVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFile());

                if (downloadWasVisible != downloadIsVisible) {
                    deleteItem.setVisible(downloadIsVisible);
                    updated = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }

        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the start of the track: bar at 0 and time text "0:00".
     */
    private void resetSeekBar() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }
    //endregion

    //region AudioItem control methods
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean playerActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

        if (audioService.isPrepared() && playerActive) {
            seekBar.setMax(audioService.getDuration());

            String currentTimeText;
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                currentTimeText = TimeFormatter.formatMillis(position);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }

            setCurrentTimeText(currentTimeText);

            // The total time is taken from the service in milliseconds; a duration of 0 or less
            // shows "0:00".
            int progress = audioService.getDuration();
            String timeText = progress > 0 ? TimeFormatter.formatMillis(progress) : "0:00";
            setTotalTimeText(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            String currentTimeText;

            AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && audioItem != null) {
                int position = audioCacheService.getIndex(audioItem.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    currentTimeText = TimeFormatter.formatMillis(position);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }

                setCurrentTimeText(currentTimeText);
            } else {
                seekBar.setProgress(0);
            }
        }

        // Only user drags are handled: the service seeks only when it is on this track, but the
        // time text and the saved progress update either way, so a drag on an idle episode sets
        // where the next play starts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean playerActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                    if (playerActive)
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null)
                        audioCacheService.setProgress2(getCurrentFile(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Controls show the pause state only when the service is playing this very track.
        boolean playing = audioService.isPlaying() && playerActive;

        updateControls(playing);
    }
    //endregion

    //region Blinking timer control
    private void startBlinking() {
        // Hands start to the timer; the blink effect comes from the runnable built in the
        // constructor.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            // After stopping, the time text is forced visible because the timer may have stopped
            // on a hidden phase.
            blinkTimer.stop();
            if (timeCurrentText != null)
                timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28909_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The numeric ids match those added in onCreateContextMenu. Cases that end with break fall
     * through to the analytics call below; the others return true at once, and unknown ids go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Download-and-play: a PendingIntent for this playlist and track is passed along so
            // the cache service can start playback when the download completes. With no bound
            // cache service the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code per call keeps this PendingIntent from replacing
                        // one created for an earlier download.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast28909.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            // Plain download, with AUTOPLAY false on the intent path.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Id 14 streams regardless of the preference, while id 15 uses the preference's play
            // mode.
            case 14:
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(playerType);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Rewind works only when the service holds this playlist; the saved progress reset
            // goes to the playlist's current item, and the bar resets only when the service is on
            // the shown track.
            case 18:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem activePlayItem = playlist.getCurrentItem();
                        if (activePlayItem != null)
                            audioCacheService.setProgress2(activePlayItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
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

    /**
     * Builds the controls and wires clicks and long presses; loading the episode is left to
     * onStart, which fetches the playlist first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28909_activity_title);

        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            // The stub is replaced by the episode controls; with NO_ID as inflated id the inflated
            // root keeps its own id, so the lookups below find the play, pause and container
            // views.
            placeholder.setLayoutResource(R.layout.episode_controls);
            placeholder.setInflatedId(View.NO_ID);
            View inflatedView = placeholder.inflate();
            if (inflatedView == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for the context menu makes a long press on these views open the menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);

        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if (analyticsId == -1) {
            analyticsId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast28909");
        }

        if (savedInstanceState != null) {
            // The restored index is kept in trackIndex so onStart loads that episode once it has
            // fetched the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int num = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast28909_PlaylistManager.getCurrentPlaylist();
                loadTrack(num);
            }
        }

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White makes applyIconTint take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a real tint.
        applyIconTint(Color.WHITE);
    }

    /**
     * Builds the long-press menu from the current cache and player state; without a bound cache
     * service or a playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            boolean activePlaylist;
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);

            // A remote, uncached episode offers download, cancel, stream, pause and stop as the
            // states allow; anything else, such as a local or already cached episode, offers play
            // instead of stream.
            if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentFile)) {
                if (downloadsEnabled && isDownloadable(currentFile)) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isDownloadQueued(currentFile)) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fromUri = getCurrentFile();
                boolean isStreamable = false;
                if (audioCacheService != null) {
                    CacheState cacheState = audioCacheService.getItem(fromUri);

                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    isStreamable = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED;
                }

                if (isStreamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                activePlaylist = isCurrentTrackActive() && audioService.isPlaying();
                if (activePlaylist) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                activePlaylist = isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused());
                if (activePlaylist) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no audio service isCurrentTrackActive is false, so play is always offered
                // here and isPlaying is never reached.
                if (audioService == null) {
                    activePlaylist = isCurrentTrackActive() && audioService.isPlaying();
                    if (!activePlaylist) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    activePlaylist = isCurrentTrackActive() && audioService.isPlaying();
                    if (!activePlaylist) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    activePlaylist = isCurrentTrackActive() && audioService.isPlaying();
                    if (activePlaylist) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    activePlaylist = isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused());
                    if (activePlaylist) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered once the bar has moved past 0, and delete whenever the file is
            // cached, whichever branch ran above.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the download, cancel, delete and go-to items so the update methods can
     * toggle them without a Menu; their real visibility is set in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // While sharing is disabled the share item is removed rather than hidden, so later lookups
        // of it return null.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent picks up the manager's current playlist, if any, and shows the requested index;
     * without a TRACK_INDEX extra the current episode stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist listFromManager = Podcast28909_PlaylistManager.getCurrentPlaylist();

            if (listFromManager != null)
                playlist = listFromManager;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Builds the text "title (artist, album, date) uri", leaving out missing parts.
            // Example: title "T", artist "A", no album and a parsable date gives "T (A, <date>) "
            // followed by the URI; with none of the three it is "T " plus the URI. Without a
            // playlist the activity title is shared instead.
            case R.id.share:
                String titleString = "";

                String appName = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String demoMessage;
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            StringBuilder demoMessageBuilder = new StringBuilder();
                            demoMessageBuilder.append(title);
                            demoMessageBuilder.append(" (");

                            if (hasArtist) {
                                demoMessageBuilder.append(artist);

                                if (hasAlbum) {
                                    demoMessageBuilder.append(", ");
                                    demoMessageBuilder.append(album);
                                }

                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        demoMessageBuilder.append(", ");
                                        demoMessageBuilder.append(DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasAlbum) {
                                demoMessageBuilder.append(album);
                                if (hasDate) {
                                    Date releaseDate = DateParser.parse(date);
                                    if (releaseDate != null) {
                                        demoMessageBuilder.append(", ");
                                        demoMessageBuilder.append(DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasDate) {
                                Date releaseDate = DateParser.parse(date);
                                if (releaseDate != null) {
                                    demoMessageBuilder.append(DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }

                            demoMessageBuilder.append(")");

                            demoMessage = demoMessageBuilder.toString();
                        } else {
                            demoMessage = title;
                        }

                        titleString = demoMessage + " ";

                        titleString = titleString + audioItem.uri;
                    }

                    appName = titleString;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appName));
                startActivity(intent);
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem activePlayItem = playlist.getCurrentItem();
                        if (activePlayItem != null)
                            audioCacheService.setProgress2(activePlayItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            // Jumps to the playlist's current index; a toast explains when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                String messageText;
                int currentIndex = -1;

                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }

                    messageText = getString(R.string.no_current_track);
                } else {
                    messageText = getString(R.string.error_no_playlist);
                }

                Toast.makeText(this, messageText, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called after every supportInvalidateOptionsMenu; the go-to item needs the service on this
     * playlist with a current index other than the shown track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean defaultAudioServiceAlive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(defaultAudioServiceAlive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, all three download items stay hidden here unless
        // downloadsEnabled is set.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioToPlay = playlist.getItem(trackIndex);
            boolean canBeDownloaded = audioToPlay != null && audioToPlay.isRemote() && !audioCacheService.isCached(currentFile);

            if (downloadItem != null)
                downloadItem.setVisible(canBeDownloaded && isDownloadable(currentFile));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canBeDownloaded && isDownloadQueued(currentFile));

            if (deleteItem != null)
                deleteItem.setVisible(audioToPlay != null && audioToPlay.isRemote() && audioCacheService.isCached(getCurrentFile()));
        } else {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate and loaded in onStart once the playlist is known.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Runs on the main thread through seekBar.postDelayed and reschedules itself every 1000 ms
     * only while the service plays; after a pause it updates once more and the chain ends. The
     * position is applied only when the service is on this track.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean playerActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;

                    if (playerActive) {
                        int progress = audioService.getPosition();
                        String currentTimeText;

                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            currentTimeText = TimeFormatter.formatMillis(progress);
                        } else {
                            seekBar.setProgress(0);
                            currentTimeText = "0:00";
                        }

                        setCurrentTimeText(currentTimeText);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist and episode are loaded before binding so the views are filled even before a
     * service connects; the services then reconcile their state in their connection callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast28909_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index = trackIndex;
            if (index != -1) {
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Read on every start, so a play mode changed in the preferences applies after returning
        // to this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; it is started by startAudioService
        // when playback is requested.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound with BIND_IMPORTANT; when it is already bound the
        // two cache files are set and merged again, as on first connect.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast28909_cache.dat");
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields, so
        // repeated starts never register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Does nothing while audioService is null; onServiceConnected calls it again once the
        // service arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save request comes first, while audioCacheService still holds the bound service; it
        // is set to null below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbinding when only the request flag is set also releases a bind that has not connected
        // yet.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cleared so the next start looks the views up again instead of keeping references across
        // stops.
        statusText = null;
        seekBar = null;
    }

    /**
     * A primaryDarkColor of -1 leaves the control and header backgrounds unchanged; the tint is
     * applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int tint) {
        if (primaryDarkColor != -1) {
            toolbarSwatch = primaryDarkColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarSwatch);

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(toolbarSwatch);
        }

        applyIconTint(tint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Delegates to pausePlayback, which acts only when the service is on this playlist and track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Uses the play mode read from the preferences in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public final void onClick(View v) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    //region Broadcast listeners
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles player broadcasts; every branch except ERROR returns after its own work.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
                // Only player type 2 on the shown track counts, matched by index and by
                // isSameItem; any other state change resets the bar, shows the play button and
                // stops blinking.
                if (playerType == 2 && playlist != null && item != null) {
                    if (playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem())) {
                        // valueOf needs the STATE extra to be an exact PlaybackState name; a null
                        // or unknown value throws.
                        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                        boolean playing = playbackState == AudioService.PlaybackState.Playing;
                        updateControls(playing);

                        if (playbackState == PlaybackState.Playing) {
                            updateSeekBar();
                            stopBlinking();
                            setStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
                        } else if (playbackState == AudioService.PlaybackState.Paused) {
                            startBlinking();
                            setStatusText(CacheState.PAUSED);
                        } else if (playbackState == AudioService.PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlinking();
                            setStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
                        } else if (playbackState == AudioService.PlaybackState.Preparing) {
                            stopBlinking();
                            if (playlist != null) {
                                AudioItem activePlayItem = playlist.getItem(trackIndex);

                                if (activePlayItem != null && activePlayItem.isRemote()
                                        && (audioCacheService == null || !audioCacheService.isCached(activePlayItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        if (AudioService.PlaybackState.valueOf(stateString) == PlaybackState.Playing)
                            updateGotoTrackItem();

                        return;
                    }
                }

                resetSeekBar();
                updateControls(false);
                stopBlinking();
                return;
            }
            // Position updates move the bar and time text and are saved as the file's progress, so
            // the position survives a restart.
            if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress2(file, position);
                }
                return;
            }
            if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                return;
            if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track in this playlist; the same index
                // is ignored.
                int index = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                if (index != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
                    loadTrack(index);
                }
                return;
            }
            // Ignored while the audio service is not bound.
            if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action) && audioService != null) {
                setStatusText(CacheState.ERROR);
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown file only; other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);

                    // With a known total the message shows progress out of total and the bar is
                    // updated; with a total of 0 only the received bytes are shown and the bar is
                    // not touched.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        setDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
                return;
            }
            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

        //region Download Progress
        private void setDownloadProgress(int progress, int max) {
            // The bar hides itself when progress reaches max: 500 of 1000 keeps it visible, 1000
            // of 1000 hides it.
            if (downloadProgress == null)
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

            if (downloadProgress != null) {
                downloadProgress.setMax(max);
                downloadProgress.setProgress(progress);
                downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
            }
        }
    }
    //endregion

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache broadcasts; all but LOADED and STATUS_CHANGE filter on the FROM_URI of the
         * shown file, and STATUS_CHANGE filters on its FILE extra.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED is matched against the two progress file names set in onStart and
            // onServiceConnected, whichever file finished loading.
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                String progressFile = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if (progressFile != null &&
                        (progressFile.equals("audio_cache.dat") ||
                                progressFile.equals("Podcast28909_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheState.DOWNLOADED);

                    // Store the status, together with the player position when the player is on
                    // this track
                    if (audioCacheService != null && playlist != null) {
                        // A position of -1 means the player is not on this track; then the status
                        // is stored without a position.
                        int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        if (position != -1)
                            audioCacheService.setProgressWithStatus(fromUri, position, CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted message is shown first; 4500 ms later the status is rebuilt from the
                // player state, or from the cache record when the player is idle or unbound, and
                // the menus are refreshed.
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        Runnable setStatusTextRunnable = new Runnable() {
                            public void run() {
                                CacheState cacheState;

                                // Player state wins over the cache record: playing or paused is
                                // shown as such, and only an idle player falls back to the cache
                                // state.
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getItem(getCurrentFile()));
                                } else if (audioCacheService != null) {
                                    cacheState = audioCacheService.getItem(getCurrentFile());
                                    setStatusText(cacheState);
                                }

                                updateMenuItems();
                            }
                        };
                        handler.postDelayed(setStatusTextRunnable, 4500);
                    }

                    Toast.makeText(Podcast28909_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // valueOf needs the STATUS extra to be an exact CacheState name; a null extra is
                // skipped, an unknown name throws.
                String currentFile = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    String cacheStateString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                    if (cacheStateString != null) {
                        CacheState cacheState = CacheState.valueOf(cacheStateString);
                        setStatusText(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    //endregion
}
