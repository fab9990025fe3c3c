/*
 * Shows one episode of a playlist and lets the user play, pause, stop, rewind, seek, stream,
 * download, cancel, delete and share it. onStart binds to an audio playback service and an audio
 * cache service, and onStop unbinds both. Their ServiceConnection callbacks fill the audioService
 * and cacheService fields, which the methods below null-check before use. Three local broadcast
 * receivers, registered in onStart and removed in onStop, push playback state, seek position,
 * cache status and download progress into the status text, seek bar, play/pause buttons and menu
 * items. trackIndex picks the episode out of the playlist, and loadTrack must run whenever it
 * changes so the views and menus follow it.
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
 * Detail view for a single podcast episode with playback and download controls.
 */

public class Podcast9118_Episode extends MivorioActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable is its only
     * user and always passes the "material" key.
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast9118_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    /**
     * -1 means not looked up yet; onCreate fills it once through ActivityIds.getId, and loadTrack
     * passes it to ActivityIds.getName.
     */
    int appTitleId = -1;

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }


    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    private AudioService audioService;
    private Playlist playlist;
    /**
     * -1 means no episode is shown. loadTrack sets it only after the playlist returns an item for
     * the index, and onSaveInstanceState stores it under "Track". Every "is this my track" test
     * compares it with the audio service's trackIndex.
     */
    private int trackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusTextView;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    /**
     * Read only by onCreateOptionsMenu: false removes the share item from the inflated menu, true
     * forces it onto the action bar with its icon.
     */
    private boolean shareEnabled = false;
    /**
     * Null until cacheConnection delivers the service, and again after a disconnect or onStop; the
     * menu and download handlers fall back to sending intents to AudioCacheService while it is
     * null.
     */
    private AudioCacheService cacheService;
    /**
     * These four menu item fields stay null until onCreateOptionsMenu runs, so every visibility
     * update checks them before use.
     */
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Static, so it is shared by every instance. onPrepareOptionsMenu hides download, cancel and
     * delete unless it is true, and onCreateContextMenu offers the download entries only when it
     * is true.
     */
    private static boolean downloadEnabled;

    // Set here once bound
    private boolean audioBound;

    // Set as soon as bind operation requested.
    private boolean audioBindRequested;

    // Default play mode, taken from the user preferences in onStart.
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created when the activity is built, so it posts to that thread's looper; the receiver uses
     * it to run the delayed status reset after a deletion.
     */
    private final Handler handler = new Handler();

    /**
     * PauseClickListener and PlayClickListener each exist as a single instance, and
     * updatePlayButtons swaps them on buttonsView, so a tap on the button area does whatever the
     * visible button shows.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pauseTrack();
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the mode read from preferences in onStart; before the first onStart it is
            // STREAM.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private LocalBroadcastManager broadcastManager;
    /**
     * cacheServiceBound turns true only in onServiceConnected, while cacheBindRequested is set the
     * moment bindService is called. The second flag keeps onStart from binding twice while a
     * connection is pending, and onStop unbinds when either flag is set.
     */
    private boolean cacheServiceBound;

    private boolean cacheBindRequested;

    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * On connect it takes the service from the binder, selects audio_cache.dat, merges
     * Podcast9118_cache.dat, and then fills in the cache-dependent parts of the loaded episode.
     * This step is needed because onStart usually calls loadTrack before the connection arrives,
     * while cacheService is still null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The reference can yield null. The bound flag is still set in that case, so onStop
            // unbinds the connection, but nothing else is updated.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeFile("Podcast9118_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatusDisplay(currentItem.uri);

                        // Update status and progress but only if we aren't already displaying service state
                        boolean alreadyShowingServiceState = (
                            audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex);

                        // Example: the service holds this same playlist at index 3 and the page
                        // shows index 3, so refreshSeekBar already shows the live position and the
                        // saved one is skipped. Any other combination restores the position saved
                        // in the cache.
                        if (!alreadyShowingServiceState) {
                            restoreSavedProgress(currentItem.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheBindRequested is left set, so onStart will not bind a second time and onStop
            // still unbinds this connection.
            cacheServiceBound = false;
            cacheService = null;
        }

    };
    /**
     * Turns cache broadcasts into status text, progress bar and menu changes. Every branch except
     * LOADED compares the broadcast's uri with getCurrentFile, so events for other episodes are
     * ignored. Each branch returns, so one intent is handled by at most one branch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");

                // Reacts only when the loaded cache file is one of the two files the connection
                // selects or merges, because a reload of either can change which episodes count as
                // cached.
                if (filename != null) {
                    // Cache file has been switched so play/download states may have changed
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast9118_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
                return;
            }

            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                // The non-empty test matters because getCurrentFile returns an empty string when
                // no episode is loaded, and an empty key would otherwise match it.
                if (key != null && key.length() > 0 && key.equals(getCurrentFile())) {
                    // Started downloading the track we're watching.
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (key != null && key.length() > 0 && key.equals(getCurrentFile())) {
                    // Completed downloading the track we're watching.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    // The status is shown first, so the label changes at once; the following call
                    // also stores DOWNLOADED in the cache, with the playback position when the
                    // service is on this track.
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // Writes through updateCacheStatusFor, which does nothing unless the cache
                    // service and playlist are both present.
                    updateCacheStatusFor(key, CacheItem.CacheState.DOWNLOADED);
                }
                return;
            }

            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                // Check if downloaded file deleted
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFile())) {
                    // The "Deleted" text stays for 4500 ms, and the posted runnable then replaces
                    // it with the live state. That runnable is not cancelled in onStop, so it can
                    // fire after the services are unbound.
                    showStatusText(context.getString(R.string.status_deleted));

                    // Replace the "Deleted" message with the current state after a delay.
                    if (handler != null) handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Check current playback state
                            if (audioService != null) {
                                // Playing is checked before paused. When the service is idle, the
                                // cache's own state for the file is shown. If neither service is
                                // bound when the runnable fires, the "Deleted" text stays and only
                                // the menu items are recomputed.
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheItem.CacheState.PLAYING);
                                } else
                                    if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);

                                    } else
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getItem(getCurrentFile()));
                                        }
                            } else
                                if (cacheService != null) {
                                    setStatusText(cacheService.getItem(getCurrentFile()));
                                }

                            // Runs in every case, so the download and delete items follow the
                            // deletion even when no status can be computed.
                            updateDownloadMenuItems();
                        }
                    }, 4500);

                    // Report to user
                    Toast.makeText(Podcast9118_Episode.this, context.getString(
                            R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Check if download cancelled
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (key != null && key.length() > 0 && key.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message format; a missing or
                    // empty one falls back to the generic ERROR label.
                    if (message != null && message.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    updateDownloadMenuItems();
                }

                return;
            }
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");

                if (fileString != null && fileString.length() > 0 &&
                        fileString.equals(getCurrentFile())) {
                    // Check state, for example to update buttons and status
                    String stateString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");

                    if (stateString != null) {
                        // valueOf needs the extra to be the exact name of a CacheState constant;
                        // any other text throws IllegalArgumentException out of onReceive.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateString);

                        setStatusText(state);
                        updateDownloadMenuItems();
                    }
                }

                return;
            }

        }
    }

    /**
     * Flipped on each run of blinkTask so that the current-time view alternates between shown and
     * hidden while playback is paused.
     */
    private boolean statusBlinkOn;

    /**
     * Each run toggles currentTimeView between VISIBLE and INVISIBLE. It does nothing until
     * setCurrentTime has looked the view up. stopBlink forces the view back to VISIBLE, so the
     * time is not left hidden when blinking ends.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Decides which playlist the service plays once it connects. It hands the service this page's
     * list when the service has none or its list is empty. It adopts the service's instance when
     * both lists are the same. It leaves a different list alone while that list is preparing,
     * playing or paused. Otherwise it replaces it with this page's list. Without a playlist of its
     * own, the page takes the service's list when that list was set by this class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The binder's reference can be empty, and the early return then leaves audioBound
            // false, so onStart's audioBindRequested flag is the only record of the binding.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            if (audioService == null) {
                return;
            }

            audioBound = true;  // Must be set before the refresh.
            refreshSeekBar();

            if (playlist != null) {
                Playlist current = audioService.getPlaylist();

                if (current == null || current.size() == 0) {
                    // No current playlist, use our own
                    audioService.setPlaylist(playlist);
                    // playerType 2 is set next to every setPlaylist call in this file, and
                    // AudioServiceReceiver and the branch below accept only that value, so the two
                    // must stay paired.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(current)) {
                        // Same playlist, update ours
                        playlist = current;
                    } else {
                        // A different playlist; don't replace it while it's active.
                        switch (current.state) {
                            // Example: another screen's list is Playing. The switch breaks without
                            // calling setPlaylist, so the service keeps that list and this page's
                            // playlist stays separate.
                            case Preparing:
                            case Playing:
                            case Paused:
                                break;

                            default:
                                // Use our playlist
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                break;
                        }
                    }
                }

                // The service is now known, so onPrepareOptionsMenu can decide whether the
                // go-to-current-track item should appear.
                supportInvalidateOptionsMenu();

                // Blinking starts only when the service is paused on the very item shown. For
                // example, the list is at index 2, the page shows index 2, and the two AudioItems
                // are the same item.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null &&
                        currentTrack.isSameItem(audioService.getCurrentItem())) {
                        // Paused, watching same track. Start blinking.
                        startBlink();
                    }
                }
            } else {
                // No playlist loaded, use the service's
                Playlist temporary = audioService.getPlaylist();

                // Only a non-empty list that was set with player type 2 is considered; any other
                // player's list is left alone and the page stays empty.
                if (temporary != null && temporary.size() > 0 && audioService.getPlayerType() == 2) {
                    // Might be ours
                    String className = getClass().getName();

                    // Matches when the list's className equals this class's full name, or when
                    // ownerName is a substring of that name.
                    if (className.equals(temporary.className) ||
                        className.contains(temporary.ownerName)) {
                        playlist = temporary;
                        // Jumps the page to the track the service is positioned on, so reopening
                        // the screen without an index shows what is playing.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioBindRequested stays true, so onStop still unbinds and onStart does not bind a
            // second time.
            audioBound = false;
            audioService = null;
        }

    };

    /**
     * Holds the last non-white toolbar swatch, which onToolbarSwatchReady also paints on the
     * controls bar and the episode header.
     */
    private int toolbarColor;
    private int iconColor = 0xDFFFFFFF;
    /**
     * Looks the seek bar up lazily. onStop clears the field, so after a restart the view is found
     * again instead of reusing a stale reference.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's state and uses the fallback only when the cache reports NONE or is
     * unbound. Example: the cache says DOWNLOADED while audio plays, so DOWNLOADED is shown
     * instead of the PLAYING fallback.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback)
    {
        CacheItem.CacheState state = cacheService != null ?
                cacheService.getItem(uri) : CacheItem.CacheState.NONE;
        return state != CacheItem.CacheState.NONE ?
                state : fallback;
    }

    /**
     * Posted with seekBar.postDelayed and re-posted every 1000 ms for as long as the service is
     * playing. The chain ends on pause or stop, or once onStop clears seekBar. The display changes
     * only while the service is on this page's track, but the chain keeps running while it plays
     * another track.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ( seekBar != null ) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                   boolean isMyTrack = (playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            audioService.trackIndex == trackIndex;

                    if (isMyTrack) {
                        int position = audioService.getPosition();

                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Re-posts only while playing, so a pause stops the updates after one final
                    // refresh of the position.
                    if (audioService.isPlaying()) {
                        // Repeat once per second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A white argument means the color comes from the theme's toolbar text color. If that theme
     * attribute does not resolve, iconColor keeps its previous value, which starts as 0xDFFFFFFF.
     * SRC_IN keeps each icon's shape and replaces its color, and the same color goes to five text
     * views.
     */
    private void applyIconColor(int color)
    {
        if (color == 0xFFFFFFFF) {
            // No color given: take it from the toolbar theme.
            int resolvedId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resolvedId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, resolvedId));
            }
        } else {
            iconColor = color;
        }

        ImageView playView = (ImageView)(findViewById(R.id.play));
        if (playView != null) {
            // Each view lookup is null-checked, because the controls come from a stub that may not
            // have been inflated.
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)(findViewById(R.id.pause));
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)(findViewById(R.id.time_current));
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)(findViewById(R.id.status_text));
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)(findViewById(R.id.time_total));
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView)(findViewById(R.id.track_text));
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)(findViewById(R.id.date_text));
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Called with the toolbar's palette colors; a white background counts as no swatch and leaves
     * the bars unpainted, while the text color is always applied.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int textOnBackground)
    {
        // Example: the swatch is dark blue with white text. Both bars turn blue, and
        // applyIconColor receives white, so it takes the theme's toolbar text color instead.
        if (background != 0xFFFFFFFF) {
            toolbarColor = background;
            LinearLayout musicControls = (LinearLayout)(findViewById(R.id.music_controls));
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout)(findViewById(R.id.episode_header));
            if (header != null) header.setBackgroundColor(toolbarColor);
        }
        applyIconColor(textOnBackground);
    }

    private void startBlink()
    {
        if (blinkTask != null) blinkTask.start();
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the task and makes
     * the view visible, since the last toggle may have hidden it.
     */
    private void stopBlink()
    {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The service is always started, so it keeps running after this screen unbinds in onStop. It
     * is bound only once. When already bound, onServiceConnected will not fire again, so the seek
     * bar is refreshed here instead.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Both paths of onCreateContextMenu can reach the same ids (pause, stop, rewind, delete), so
     * an entry is added only when the menu has no item with that id yet.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int resourceId)
    {
        MenuItem foundItem = menu.findItem(id);
        if (foundItem == null) menu.add(0, id, 0, resourceId);
    }

    /**
     * STOPPED and READY clear the text, so an idle episode shows no status; every other state
     * shows its label from CacheState.getLabel.
     */
    private void setStatusText(CacheItem.CacheState state)
    {
        if (statusTextView == null) {
            statusTextView = (TextView) (findViewById(R.id.status_text));
        }

        if (statusTextView != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusTextView.setText(state.getLabel(this /* context */));
            } else {
                statusTextView.setText("");
            }
        }
    }

    private void showStatusText(String text)
    {
        if (statusTextView == null) {
            statusTextView = (TextView) (findViewById(R.id.status_text));
        }

        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * The bar is shown while current is below max and hidden once they meet. For example, 300 of
     * 1000 is visible, 1000 of 1000 is hidden, and 0 of 0 is hidden too.
     */
    private void setDownloadProgress(int current, int max)
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) (findViewById(R.id.download_progress));
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(current);
            downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the bar up lazily like setDownloadProgress, so either can be called first.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)(findViewById(R.id.download_progress));
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the view it finds; onStop does not clear this field, so the blink task keeps the same
     * reference.
     */
    private void setCurrentTime(String formattedTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)(findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTime(String formattedTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)(findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * The seek bar works in milliseconds, because its max is either the service's duration or the
     * item's duration times 1000. This value is the start position sent with PLAY, and it is 0
     * when the bar cannot be found.
     */
    private int getSeekPosition()
    {
        SeekBar seekBar = getSeekBar();
        return (seekBar != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Saves a status for a file in the cache service, together with the current
     * playback position when one is known.
     * @param uri file to update
     * @param state desired state
     */
    private void updateCacheStatusFor(String uri, CacheItem.CacheState state) {
        if (uri != null && cacheService != null && playlist != null) {
            // -1 stands for "no position" in this method. The position is the service's current
            // one, taken only while it is on the track shown here.
            int position = isCurrentTrackActive() ? audioService.getPosition() : -1;

            // Example: the service plays this track at 61000 ms, so the uri gets state and
            // position 61000 in one call; on any other track only the state is written.
            if (position != -1) {
                cacheService.setProgressWithStatus(uri, position, state);
            } else {
                cacheService.setStatus(uri, state);
            }
        }
    }

    /**
     * Updates the seek bar, times and play/pause buttons from the audio service when it is
     * on this track, otherwise from the progress saved in the cache service.
     */
    private void refreshSeekBar()
    {
        // Always looked up again, because this can run after onStop cleared the field and the
        // layout may have changed.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isMyPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isMyTrack = isMyPlaylist && audioService.trackIndex == trackIndex;

            // Live values are used only when the service is prepared and on this track; otherwise
            // the position comes from the cache, so the bar never shows another track's progress.
            if (audioService.isPrepared() && isMyTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();

                if ( position > 0 ) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String totalTime = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";

                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    // Repeat once per second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Get status/progress information from cache.
                AudioItem episode = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && episode != null) {
                    // getIndex returns the saved position in milliseconds; 0 or less is shown as
                    // the start.
                    int savedProgress = cacheService.getIndex(episode.uri);
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        String formattedProgress = TimeFormatter.formatMillis(savedProgress);
                        setCurrentTime(formattedProgress);

                    } else {
                        seekBar.setProgress(0);
                        String formattedProgress = "0:00";
                        setCurrentTime(formattedProgress);
                    }
                } else {
                    // Without the cache or an episode only the bar is reset; the current-time text
                    // keeps whatever it showed before.
                    seekBar.setProgress(0);
                }

            }

            // The listener is replaced on every refresh. Only changes the user makes act: the
            // service seeks only when it is on this track, but the time text and the saved cache
            // position update in every case. Dragging while another track plays therefore moves
            // this episode's resume point.
            seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        boolean isMyTrack = (playlist != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                        audioService.trackIndex == trackIndex;

                        if (isMyTrack) {
                            audioService.seekTo(progress);
                        }

                        String formattedProgress = TimeFormatter.formatMillis(progress);
                        setCurrentTime(formattedProgress);

                        // Keep the saved resume position up to date.
                        if (cacheService != null) {
                            cacheService.setProgress2(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // Update the play/pause buttons
            boolean isPlaying = audioService.isPlaying() && isMyTrack;
            // Shows pause only when the service is playing this page's own track; playback of
            // another track leaves the play button up.
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Works out the wanted visibility of download, cancel and delete and calls
     * supportInvalidateOptionsMenu only when something changed. Without cache or playlist all
     * three hide. Download needs a cacheable, uncached item whose state allows starting. Cancel
     * needs a cacheable, uncached item that is DOWNLOADING. Delete needs a cacheable, cached item.
     * Example: state QUEUED hides both download and cancel here.
     */
    private void updateDownloadMenuItems()
    {
        boolean changed = false;        // Track changes right here

        // Menu items depend on the item's cache status.
        if (cacheService == null || playlist == null) {
            // Each item is hidden only if it is visible now, so repeated calls with no cache do
            // not flag a change.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            // Figure which file we're talking about
            String currentFile = getCurrentFile();

            // Downloadable and not yet in the cache
            AudioItem item = playlist.getItem(trackIndex);
            // getCurrentFile and item both come from trackIndex, so they refer to the same
            // episode.
            boolean isDownloadable = (item != null && item.isCacheable() && !cacheService.isCached(currentFile));

            if (downloadItem != null) {
                boolean wasDownloadVisible = downloadItem.isVisible();
                boolean isDownloadVisible = isDownloadable && canStartDownload(currentFile);
                if (wasDownloadVisible != isDownloadVisible) {
                    downloadItem.setVisible(isDownloadVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasCancelVisible = cancelDownloadItem.isVisible();
                boolean isCancelVisible = isDownloadable && (cacheService != null && cacheService.getItem(currentFile) == CacheItem.CacheState.DOWNLOADING);
                if (wasCancelVisible != isCancelVisible) {
                    cancelDownloadItem.setVisible(isCancelVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean wasDeleteVisible = deleteItem.isVisible();
                // Needs the item to be cacheable and the file cached; a non-cacheable item never
                // offers delete.
                boolean isDeleteVisible = item != null && item.isCacheable() && cacheService.isCached(getCurrentFile());
                if (wasDeleteVisible != isDeleteVisible) {
                    deleteItem.setVisible(isDeleteVisible);
                    changed = true;
                }
            }
        }

        // A single invalidation covers all three items, even when more than one of them changed.
        if (changed) {
            supportInvalidateOptionsMenu();  // Redraw icons
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its state or track, so stop and
     * rewind also act when the service is paused or on another track of the list.
     */
    private boolean isOwnPlaylistPlaying() {
        boolean isMyPlaylist = audioService != null &&
                    playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isMyPlaylist;
    }
    /**
     * Without the cache service this returns false, so the cancel entries are not offered.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) return false;

        CacheItem.CacheState state = cacheService.getItem(file);

        return (state == CacheItem.CacheState.QUEUED ||
                state == CacheItem.CacheState.DOWNLOADING);
    }
    /**
     * Also proves audioService is non-null when it returns true, which lets callers use the
     * service right after this check.
     */
    private boolean isCurrentTrackActive() {
        // True when the service is on this playlist and on the track shown here.

        boolean isMyPlaylist = audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return isMyPlaylist && audioService.trackIndex == trackIndex;
    }

    /**
     * Rejects null and empty input first, because getCurrentFile returns an empty string when no
     * episode is loaded.
     */
    private boolean isCurrentFile(String url) {
        if (url == null || url.length() == 0) return false;

        // Is equal to current file
        return url.equals(getCurrentFile());
    }

    /**
     * Example: NONE, CANCELLED or ERROR allow a new download; QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING do not. Without the cache service this returns false.
     */
    private boolean canStartDownload(String file)
    {
        if (cacheService == null) return false;

        CacheItem.CacheState state = cacheService.getItem(file);

        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Shows the episode at index: title, "x of y", relative date, description, cache status,
     * duration, saved position, menus, and the service's current state. trackIndex is set before
     * the helpers run, because they all find the file through getCurrentFile.
     */
    private void loadTrack(int index)
    {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(index);

        // An index with no item returns before trackIndex changes, so the page keeps showing the
        // previous episode.
        if (item == null) return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";

        // A parsed date is shown relative to now at minute resolution with abbreviated words; a
        // date DateParser cannot read is shown as the raw text.
        if (item.date != null && item.date.length() > 0) {
            Date parsedDate = DateParser.parse(item.date);
            Date currentDate = new Date(); // "Now"

            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                // Couldn't parse date. Use as is.
                date = item.date;
            }
        }

        TextView titleTextView = (TextView)(findViewById(R.id.title_text));
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView)(findViewById(R.id.track_text));
        if (trackIndex != -1 && playlist != null) {
            int trackCount = playlist.size();
            // Shown one-based: index 0 of a 12-track playlist passes 1 and 12 to the x_of_y
            // format.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, trackCount);
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        // Date
        TextView dateTextView = (TextView)(findViewById(R.id.date_text));
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView)(findViewById(R.id.description_text));
        if (descriptionTextView != null) {
            String descriptionText = description;
            // Only null falls back to the no_description text; an empty description is shown as
            // empty.
            if (description == null) {
                descriptionText = getString(R.string.no_description);
            }
            descriptionTextView.setText(descriptionText);
        }
        TextView artistHeading = (TextView)(findViewById(R.id.artist_heading));
        View artistLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)(findViewById(R.id.artist_text));

        String artistName = "";

        boolean hasArtist = artistName != null && artistName.length() > 0;
        if (hasArtist) {
            if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
            if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
            if (artistTextView != null) {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
            if (artistLine != null) { artistLine.setVisibility(View.GONE); }
            if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
        }

        // Show the cached status of this item.
        updateCacheStatusDisplay(item.uri);

        // Hide the download progress unless this item is downloading
        CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.CacheState.NONE;
        // Hides a bar left from a previous episode unless this one is downloading right now.
        if (state != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // item.duration is in seconds and the bar in milliseconds. For example, 1800 becomes a max
        // of 1,800,000. A duration of 0 leaves both the max and the total-time text unchanged.
        if(item.duration>0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Moves the bar only when a positive position is saved; a zero or missing entry leaves the
        // bar as it is.
        restoreSavedProgress(item.uri);
        updateGotoTrackItem();
        updateDownloadMenuItems();

            // Applies the service's state in the same way as onPlaybackStateChanged, so a
            // recreated or switched page shows the live state without waiting for a broadcast.
            if (audioService != null) {
                updatePlayButtons(audioService.isPlaying());

                AudioService.PlaybackState state2 = audioService.getState();

                // Update status and start/stop/pause
                if (state2 == AudioService.PlaybackState.Playing) {
                    // View has been re-created but still playing
                    refreshSeekBar();
                    stopBlink();
                    setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                } else if (state2 == AudioService.PlaybackState.Paused) {
                    startBlink();
                    setStatusText(CacheItem.CacheState.PAUSED);
                } else if (state2 == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                } else if (state2 == AudioService.PlaybackState.Preparing) {
                    stopBlink();
                    // Can't be buffering cached file.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null &&
                                currentItem.isCacheable() &&
                                (cacheService == null ||
                                        !cacheService.isCached(currentItem.uri))) {
                            showStatusText(getString(R.string.buffering));
                        }
                        // Otherwise leave the status text as it was.
                    }
                }
            }


        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ActivityIds.getName(this, appTitleId)).append(")");
    }
    /**
     * Puts the bar and the time text back to the start; the stop paths use it.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    /**
     * Shows nothing without the cache service; the connection callback calls it again once the
     * service arrives.
     */
    private void updateCacheStatusDisplay(String file)
    {
        if (cacheService != null) {
            setStatusText(cacheService.getItem(file));
        }
    }
    /**
     * Returns an empty string when no playlist or item exists, which is why the receivers also
     * require a non-empty uri before comparing.
     */
    private String getCurrentFile() {
        String targetUrl = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                targetUrl = item.uri;
            }
        }

        return targetUrl;
    }

    private void restoreSavedProgress(String file)
    {
        if (cacheService != null) {
            int savedIndex = cacheService.getIndex(file);

            // Restore saved index into the seek bar
            if (savedIndex > 0 && getSeekBar() != null) {
                // Positive saved positions only; the bar and text are left as they are otherwise.
                seekBar.setProgress(savedIndex);
                String formattedProgress = TimeFormatter.formatMillis(savedIndex);
                setCurrentTime(formattedProgress);
            }
        }
    }
    /**
     * Start playing a track.
     * @param mode PlayMode.STREAM streams a file that isn't cached; otherwise such a file is
     *             downloaded first and played afterwards. Downloaded and cached files are always played.
     */
    private void playTrack(PlayMode mode)
    {
        // Returns at once for an out-of-range index, so no intent is sent and no status changes.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {

            return;
        }

        // The list and player type go to the service before any PLAY intent, so the TRACK_INDEX
        // extra refers to this page's playlist and the receivers treat its broadcasts as their
        // own.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);

        if (currentItem == null) {

            return;
        }

        // Local items and live streams are sent straight to PLAY. Remote items that are local
        // files or not cacheable do nothing. Cached files play from the cache. STREAM mode plays
        // the remote file. Any other mode queues a download that autoplays.
        if (!currentItem.isRemote() || currentItem.isLiveStream()) {
            // Play it from wherever it is.
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

            // The start position is also saved in the cache, so the resume point matches where
            // playback will begin.
            int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);

            if (cacheService != null) {
                cacheService.setProgress2(currentItem.uri, position);
            }
            setStatusText(CacheItem.CacheState.PLAYING);

            startAndBind(intent);
            } else if (currentItem.isLocalFile() ||
                !currentItem.isCacheable()) {
            // Nothing to do for local or non-downloadable items.

            } else {
            // Every later branch uses the cache service, so without it the user gets a toast and
            // nothing starts.
            if (cacheService == null) {
                // Error
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.isCached(currentItem.uri)) {
                // Play the cached file.
                Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);

                // The status shows STREAMING when the service is already streaming this very file,
                // and PLAYING otherwise.
                cacheService.setProgress2(currentItem.uri, position);
                // Optimistic status; the broadcast receiver corrects it.
                setStatusText(
                        (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming() ?
                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));

                startAndBind(intent);
            } else if (mode == PlayMode.STREAM) {
                // Explicit streaming request.

                Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                // Here the status shows PLAYING when the service is already on this file and
                // playing from the cache, and STREAMING otherwise.
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);

                // Set status in cache service
                cacheService.setProgress2(currentItem.uri, position);

                // Optimistic status; the broadcast receiver corrects it.
                setStatusText(
                        (audioService!=null&&(isCurrentFile(audioService.getCurrentItem().uri))&& audioService.isPlayingFromCache() ?
                                CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING));

                startAndBind(intent);
            } else {
                // Not cached: download it and play when done.
                if (canStartDownload(currentItem.uri)) {
                    // An empty uri returns here, so downloadFile is never called without a source.
                    String fromUri = currentItem.uri;
                    if (fromUri == null || fromUri.length() <= 0) {
                        return;
                    }

                    // Check for availability of storage device.
                    if (StorageUtils.isExternalStorageAvailable()) {
                        // The seek position is stored before the download starts, so the autoplay
                        // that follows it has a resume point.
                        cacheService.setProgress2(currentItem.uri, getSeekPosition());
                        // A false result means the cache service did not start the download, and
                        // only the toast reports it.
                        boolean isDownloadStarted = cacheService.downloadFile(fromUri, true /* autoplay */);
                        if (!isDownloadStarted) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }


    }

    /**
     * Runs in order: playlist, track display, play mode, audio binding, cache binding, receivers,
     * then a seek bar refresh. loadTrack usually runs before either service is connected, so the
     * connection callbacks fill in what depends on them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            // Keeps an existing playlist, for example one adopted from the service before the last
            // onStop.
            playlist = Podcast9118_PlaylistManager.getLoadedPlaylist();
        }

        // Load the saved track or the one given by the intent
        if (playlist != null) {
            // A remembered index wins over the launching intent, so rotation or returning to the
            // screen keeps the same episode.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    // This plain "TRACK_INDEX" key comes from the intent that opened the screen;
                    // the namespaced track extra is used only with the service.
                    int extra = intent.getIntExtra("TRACK_INDEX", -1);

                    if (extra != -1) {
                        loadTrack(extra);
                    }
                }
            }
        }

        // Read on every start, so a preference change applies when the user comes back to this
        // screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service unless bound or already requested.
        if (!audioBound && !audioBindRequested) {
            // The audio service is only bound here, not started; it is started when a PLAY intent
            // goes through startAndBind.
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // and now download cache service
        if (!cacheServiceBound && !cacheBindRequested) {
            // Flagged before binding, so a second onStart before the connection arrives does not
            // bind again.
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // The cache service is both started and bound, so it outlives this binding after
            // onStop.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Already bound; select the cache files again.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Podcast9118_cache.dat");
        }

        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so each start and stop pair registers it once. broadcastManager comes
        // from onCreate, which runs first.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Filter to receive cache status changes.
        if (cacheServiceReceiver == null) {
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
            // The cache receiver's actions must match the names AudioCacheServiceReceiver compares
            // against, or those events are never delivered.
            if (cacheServiceReceiver != null) broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }


        // Update buttons and status.
        refreshSeekBar();

    }

    /**
     * Looks the views up lazily and hides one button while showing the other. The button area gets
     * the listener for the visible action.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        if (playButton == null) {
            playButton = (ImageButton)(findViewById(R.id.play));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)(findViewById(R.id.pause));
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // Whichever listener is set here decides what a tap on the whole button area does.
        if (buttonsView != null) {
            // Whichever is active takes full control
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }
    private void pauseTrack()
    {
        // Pause track
        if (audioService != null && playlist != null) {
            // Only this page's own track is paused; a tap while the service plays another track
            // does nothing.
            boolean isMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isMyTrack = isMyPlaylist && audioService.trackIndex == trackIndex;

            if (isMyTrack) {
                // The cache status is set to PAUSED before the command is sent, so the cache
                // already agrees when the state broadcast comes back.
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }

                // Tell service to pause.
                Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }
    @Override
    protected void onStop() {
        // The cache state is saved first, while cacheService is still set. Then both bindings are
        // released and their flags cleared so the next onStart binds again, and the receivers and
        // cached views are dropped.
        super.onStop();

        // Save current status for next session.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding also happens when only a request was made, because bindService registered the
        // connection even if it never connected.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // These two views are looked up again after the next start; the other cached view fields
        // are kept.
        statusTextView = null;
        seekBar = null;
    }
    /**
     * The menu gets a header, then one of two sets of entries. Without cache or playlist only the
     * header is shown. An item that is missing, not cacheable or already cached gets play
     * controls, rewind and delete. An uncached cacheable item gets download, cancel, stream,
     * pause, stop, rewind and delete as its state allows.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v,
                                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        // Get local reference to track
        AudioItem item = playlist.getItem(trackIndex);

        // Either play controls only, or download/stream options for an uncached item
        if (item == null || !item.isCacheable() ||
                cacheService.isCached(getCurrentFile())) {
            // Play now
            if (audioService == null) {
                // With no service, isCurrentTrackActive is false, so Play is always offered here.
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_PLAY_BUTTON_CLICK, R.string.audio_context_menu_play);
                }
            } else {
                // Play now
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_PLAY_BUTTON_CLICK, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the bar is past zero, even from a saved position; the
            // handler acts only when the service holds this playlist.
            if (seekBar != null && seekBar.getProgress()>0){
                addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND,R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentFile())){
                addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
            // Returns, so cached or non-cacheable items never get the download, cancel or stream
            // entries.
            return;
        } else if (downloadEnabled && item != null && item.isCacheable() &&
                canStartDownload(getCurrentFile())) {
            // Both download entries are offered only when downloads are enabled and the state
            // allows a new download.
            addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
        }

        // Download, cancel, play
        if (isQueuedOrDownloading(getCurrentFile())) {
            // Offered while the file is QUEUED or DOWNLOADING, which is what isQueuedOrDownloading
            // checks.
            addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }


        String currentFile = getCurrentFile();
        boolean canStream = cacheService != null;
        if (canStream) {
            // Can't stream what we've downloaded or are downloading.
            CacheItem.CacheState state = cacheService.getItem(currentFile);

            // Example: NONE or CANCELLED allow Stream; STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
            // or PAUSED do not.
            canStream = (state != CacheItem.CacheState.STREAMING &&
                    state != CacheItem.CacheState.DOWNLOADING &&
                    state != CacheItem.CacheState.DOWNLOADED &&
                    state != CacheItem.CacheState.PLAYING &&
                    state != CacheItem.CacheState.PAUSED);
        }

        if (canStream) {
            addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_STREAM_BUTTON_CLICK, R.string.audio_context_menu_stream);
        }

        // Pause now
        if (isCurrentTrackActive() && audioService.isPlaying()) {
            addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
        }
        // Stop
        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
        }
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (cacheService.isCached(getCurrentFile())){
            addMenuItemIfAbsent(menu, Podcast9118_Episode.CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * A reused activity takes the new intent. A newer loaded playlist replaces the old one, and a
     * given TRACK_INDEX is shown; without that extra the old index stays but may now point into
     * the new list.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast9118_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            // Uses the plain "TRACK_INDEX" key, as onStart and onCreate do.
            int target = intent.getIntExtra("TRACK_INDEX", -1);
            if (target != -1) {
                loadTrack(target);
            }
        }
    }

    /**
     * Dispatches the context menu ids. Download and delete call the cache service directly when
     * bound, and otherwise send the same request as an intent. Playback entries call playTrack or
     * send commands to the audio service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Fill an intent and start the download
                        int requestCode = RequestCodes.next();

                        // A fresh request code from RequestCodes.next keeps this PendingIntent
                        // from matching an earlier one, because request codes are part of how
                        // Android matches PendingIntents.
                        PendingIntent pi = Podcast9118.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        // Call the bound service directly when possible.
                        if (cacheService != null) {
                            // Passes the PendingIntent, so the service can start playback when the
                            // download completes.
                            cacheService.startDownload(getCurrentFile(), false, true, pi);
                        } else {
                            intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", pi);

                            // The intent path carries the same uri, autoplay flag and
                            // PendingIntent as the direct call.
                            startService(intent);
                        }
                        break;
                    }
                }
            }
            return true;

            case CONTEXT_MENU_DOWNLOAD: {
                // Call the bound service directly when possible.
                if (cacheService != null) {
                    // Plain download with autoplay off.
                    cacheService.downloadFile(getCurrentFile(), false /* autoplay */);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);

                    startService(intent);
                }
            }
            return true;

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    // Without the cache service the cancel request is dropped; there is no intent
                    // fallback here.
                    cacheService.cancelDownload(getCurrentFile());
                }
            }
            return true;

            case CONTEXT_MENU_STREAM_BUTTON_CLICK:
                // STREAM bypasses the default mode, so an uncached file plays from its remote uri
                // instead of downloading.
                playTrack(PlayMode.STREAM);
                break;

            case CONTEXT_MENU_PLAY_BUTTON_CLICK:
                // The default mode from preferences applies, so an uncached file may download
                // first.
                playTrack(playMode);
                break;

            case CONTEXT_MENU_PAUSE:
                {
                    // Pause needs this page's track to be active; pauseTrack checks the same
                    // condition.
                    if (isCurrentTrackActive()) {
                        pauseTrack();
                    }
                }
                return true;

            case CONTEXT_MENU_STOP:
                {
                    // Stops whenever the service holds this playlist, even if it is on another
                    // track.
                    if (isOwnPlaylistPlaying()) {
                        intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null,
                                getApplicationContext(), AudioService.class);

                        startService(intent);
                    }
                }
                return true;
            case CONTEXT_MENU_REWIND:
                {
                    // Seeks the service's current track, which can be a different episode of the
                    // list, and clears that item's saved position. The bar resets only if this
                    // page's track is the active one.
                    if (isOwnPlaylistPlaying()) {
                        audioService.seekTo(0);
                        // Update cache
                        if (cacheService != null && playlist != null) {
                            // Uses the playlist's current item, not trackIndex, because the rewind
                            // acts on whatever the service is playing.
                            AudioItem currentItem = playlist.getCurrentItem();

                            if (currentItem != null) {
                                cacheService.setProgress2(currentItem.uri, 0);
                            }
                        }
                        if (getSeekBar() != null && isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case CONTEXT_MENU_DELETE:
                // The DELETED broadcast from the cache then updates the status and menus.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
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
     * These ids are both added in onCreateContextMenu and dispatched in onContextItemSelected, so
     * they must stay distinct from one another.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM_BUTTON_CLICK = 14;
    private static final int CONTEXT_MENU_PLAY_BUTTON_CLICK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;


    /**
     * Go-to-current-track shows when the service holds this playlist and its current index is
     * another track. Download items show only when downloads are enabled and the cache and
     * playlist are present.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Example: the service is on index 4 and the page shows 2, so the item shows; with
                // the index at -1 or equal to 2 it stays hidden.
                boolean show = same && currentTrack != -1 && currentTrack != trackIndex;
                gotoCurrentTrackItem.setVisible(show);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateDownloadMenuItems, this path also needs downloadEnabled, and it shows
        // cancel for QUEUED as well as DOWNLOADING.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            // Downloadable and not yet in the cache
            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean isDownloadable = (audioItem != null && audioItem.isCacheable() && !cacheService.isCached(currentFile));
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canStartDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isCacheable() && cacheService.isCached(getCurrentFile()));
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

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The blink task is stopped when the activity is destroyed, even if it was never started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTask.stop();
    }

    /**
     * onCreate reads the index back under the same "Track" key.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }
    /**
     * Sets up the broadcast manager that onStart needs, inflates the controls, wires the buttons
     * and context menus, restores the track index, loads ads, routes volume keys to music and
     * applies the initial icon color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast9118_activity_title);

        // The stub is inflated before the buttons are looked up, so views from the inflated layout
        // can be found.
        ViewStub editorControlsStub = (ViewStub)(findViewById(R.id.music_controls));
        if (editorControlsStub != null) {
            editorControlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated root keep its own id instead of taking one from the stub.
            editorControlsStub.setInflatedId(View.NO_ID);
            View musicControls = editorControlsStub.inflate();
            // A null result hides the bar.
            if (musicControls == null) {
                // Nothing inflated, hide the bar.
                editorControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button gets its click listener and a long-press context menu; the area around them
        // gets only the context menu until updatePlayButtons sets its listener.
        if (playButton == null) {
            playButton = (ImageButton)(findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)(findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView!=null){
            registerForContextMenu(buttonsView);
        }


        // Looked up only while it is still -1, so a recreated instance looks it up again but the
        // value is not fetched twice per instance.
        if (appTitleId==-1){
            appTitleId=ActivityIds.getId(this,"com.mivorio.dev137436.app386011.Podcast9118");
        }

        // The playlist is normally still null here, so the restored index is shown by onStart's
        // loadTrack(trackIndex).
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist!=null && trackIndex!=-1) {
                loadTrack(trackIndex);

            }
        }
        // When a playlist is already present and no index was restored, the launching intent's
        // index is used.
        if (playlist!=null && trackIndex==-1) {
            Intent intent = getIntent();
            if (intent != null) {
                int extra = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast9118_PlaylistManager.getLoadedPlaylist();

                loadTrack(extra);
            }
        }

        // onDelayedAdLoad repeats the same call into the same layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the hardware buttons to control STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White means take the theme's toolbar text color until a swatch arrives through
        // onToolbarSwatchReady.
        applyIconColor(0xFFFFFFFF);
    }

    /**
     * Reloads the ad into the same content layout when the base class signals a delayed load.
     */
    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Inflates the menu and keeps references to the items that later code shows and hides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references are what updateDownloadMenuItems, updateGotoTrackItem and
        // onPrepareOptionsMenu change.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);


        // Exclude from menu if not being used
        if (shareEnabled) {
            // A missing share item is skipped; with sharing disabled the item is removed instead.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shows the item when the service holds this playlist and its current index differs from the
     * page's track; the menu is invalidated only on a change.
     */
    private void updateGotoTrackItem()
    {
        // Show or hide the "Go to current track" menu item.

        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = false;

            // Needs a shown track and the service on this playlist; otherwise the item is hidden.
            if (audioService != null && trackIndex != -1 && isOwnPlaylistPlaying()) {
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : -1;
                isVisible = (currentTrack != trackIndex);
            }

            // Invalidation happens only when visibility flips, which avoids redrawing the menu on
            // every loadTrack.
            if (wasVisible != isVisible ) {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    /**
     * Handles the option items in the same way as the matching context entries. Share builds a
     * text line and starts ACTION_SEND. Go-to-current-track loads the playlist's current index.
     * Preferences opens the settings screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.rewind:
                // Same as the context menu rewind: it acts on the service's current track and
                // resets the bar only when that is this page's track.
                if(isOwnPlaylistPlaying()){
                    audioService.seekTo(0);
                    // Update progress in cache
                    if (cacheService!=null &&playlist!=null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem!=null) {
                            cacheService.setProgress2(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            break;
            case R.id.stop:
                // Stop is sent whenever the service holds this playlist.
                if(isOwnPlaylistPlaying()){
                    intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                 break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentFile(), false  /* autoplay */);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);

                    startService(intent);
                }
                break;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());

                    startService(intent);
                }
                break;

            // Builds "Title (Artist, Album, date) uri", leaving out missing parts. Example: artist
            // A and album B with no date give "Ep 5 (A, B)" followed by a space and the item's
            // uri. Without an item the text is empty, and without a playlist the window title is
            // used.
            case R.id.share: {
                String filePath = "";

                String title = getTitle().toString();

                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        filePath = audioItem.uri;

                        // Format: Title (Artist, Album, date) Uri, leaving out missing parts
                        title = audioItem.title;
                        boolean isArtistPresent = artist != null && artist.length() > 0;
                        boolean isAlbumPresent = album != null && album.length() > 0;
                        boolean isDatePresent = pubDate != null && pubDate.length() > 0;

                        // Parentheses are added only when artist, album or date text is present; a
                        // date that does not parse adds nothing inside them.
                        if (isArtistPresent || isAlbumPresent || isDatePresent) {
                            title = title + " (";
                            if (isArtistPresent) {
                                title = title + artist;
                                if (isAlbumPresent) {
                                    title = title + ", " + album;
                                }
                                if (isDatePresent) {
                                    Date parsedDate = DateParser.parse(pubDate);

                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isAlbumPresent) {
                                title = title + album;
                                if (isDatePresent) {
                                    Date parsedDate = DateParser.parse(pubDate);

                                    if (parsedDate != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isDatePresent) {
                                // Date only
                                Date parsedDate = DateParser.parse(pubDate);

                                if (parsedDate != null) {
                                    title = title + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = title + ")";
                        }
                        // The uri always follows after a space, even when it is empty.
                        title = title + " ";
                        title = title + filePath;
                    } else {
                        title = "";
                    }
                }

                // Shared as plain text.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                String shareTitle = "";
                // The composed text is put inside the listening_to string before it is shared.
                shareTitle = getString(R.string.listening_to, title);

                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
                startActivity(intent);
            }
            break;
            case R.id.goto_current_track:
                {
                    // Jump to the track the playlist is on
                    int errorString = R.string.error_no_playlist;

                    if (playlist != null) {
                        // -1 means the playlist has no current track, so the no_current_track
                        // toast is shown.
                        int current = playlist.getCurrentIndex();

                        if (current != -1) {
                            loadTrack(current);
                            return true;
                        } else {
                            errorString = R.string.no_current_track;
                        }
                    }

                    // Display an error.
                    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    /**
     * Handles audio service broadcasts. State changes update the buttons, blink and status for
     * this page's own track. Position updates move the bar and the saved progress. A track change
     * follows the service within this playlist. Errors set the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any state change for another track or player resets this page's bar and buttons, so
            // playback elsewhere does not leave a stale display here.
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");

                // Only update the display if the change is for the track shown here.
                boolean isMine = (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameItem(playlist.getCurrentItem()));


                // valueOf needs the STATE extra to name a PlaybackState constant; null or unknown
                // text throws out of onReceive.
                if (isMine) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(text));

                    if (AudioService.PlaybackState.valueOf(text) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Runs for every state change that is not for this track.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlink();
                }

                return;
            }
            // Follow the seek position of the audio service and update cache and UI.
            if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                // Acts only when the FILE extra names this page's episode, which isCurrentFile
                // checks.
                String filePath = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");

                // Example: a broadcast for this file at 125000 ms moves the bar to 125000 and
                // saves 125000 as the resume point.
                if (isCurrentFile(filePath)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        String formattedPosition = TimeFormatter.formatMillis(position);
                        setCurrentTime(formattedPosition);
                    }

                    // Keep the cached progress position in sync with the audio service
                    if (cacheService != null) {
                        // Saves the service's position as the resume point, so reopening the page
                        // restores it through getIndex.
                        cacheService.setProgress2(filePath, position);
                    }
                }

                return;
            }

            if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do on the episode detail.
                return;
            }

            if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field, so the outer one is named explicitly. A
                // different index of this playlist makes the page follow the service.
                int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast9118_Episode.this.trackIndex && isOwnPlaylistPlaying()) {
                    loadTrack(trackIndex);
                }
                return;
            }

            // Shows the error label only while the service is bound; the intent's extras are not
            // read.
            if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }

                return;
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Playing refreshes the bar, stops blinking and prefers the cache's state label. Paused blinks
     * the time. Stopped resets the bar and shows the cache's state, or nothing for STOPPED.
     * Preparing shows buffering only for a cacheable file not in the cache.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // Only Playing shows the pause button; every other state shows play.
        updatePlayButtons(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            refreshSeekBar();
            stopBlink();
            setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            // Can't be buffering cached file.
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null &&
                        currentItem.isCacheable() &&
                        (cacheService == null ||
                                !cacheService.isCached(currentItem.uri))) {
                    showStatusText(getString(R.string.buffering));
                }
                // Otherwise leave the status text as it was.
            }
        }
    }
    /**
     * Shows download progress, cancellation and errors for this page's file from the downloader.
     * Progress with a known size updates the status text and the bar. An unknown size updates the
     * text only, and every handled event recomputes the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    long bytesProgress = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so the bar is left unchanged and
                    // only the bytes received are reported.
                    if (totalBytes > 0) {
                        String statusText = TimeFormatter.formatProgress(context,
                                bytesProgress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(statusText);
                        setDownloadProgress(
                                TimeFormatter.toProgressValue(bytesProgress),
                                TimeFormatter.toProgressValue(totalBytes));
                    } else {
                        String statusText = TimeFormatter.formatBytes(context, bytesProgress, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(statusText);
                    }
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    // Unlike the cache receiver's cancel branch, this one also hides the progress
                    // bar.
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
                return;
            }
        }
    }
    /**
     * Set and cleared together with its registration in onStart and onStop.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
}
