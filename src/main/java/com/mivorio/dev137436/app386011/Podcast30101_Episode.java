/*
 * Shows one track of a playlist with its title, date, description, play and pause controls, seek
 * bar and download status, and drives playback and caching through two bound services. onStart
 * takes the playlist from Podcast30101_PlaylistManager, loads the track, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers. onStop saves the cache, unbinds
 * both services and unregisters the receivers, so code that uses them checks audioService and
 * audioCache for null. Buttons, the seek bar, the context menu and the options menu either call
 * the bound services directly or, when a service is not bound, send start-service intents with
 * matching actions. Incoming broadcasts are matched against the shown track's URI from
 * getCurrentFile and then update the controls, status text, seek bar and menu items, with
 * trackIndex and playlist as the state shared by all of them.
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

import com.mivorio.dev137436.app386011.MivorioActivity.ParentReachabilityChecker;
import com.mivorio.dev137436.app386011.AudioService.PlaybackState;
import com.mivorio.dev137436.app386011.CacheItem.CacheState;

import java.util.Date;

public class Podcast30101_Episode extends MivorioActivity
{
    /**
     * Starts at -1 and is looked up through ActivityIds once in onCreate; later onCreate calls
     * keep the value already set.
     */
    int analyticsId=-1;
    /**
     * Index of the shown track in playlist, or -1 while none is loaded. loadTrack changes it only
     * when the playlist has an item at the new index, and it survives recreation through the
     * "Track" key in the saved state.
     */
    private int trackIndex=-1;
    /**
     * May be swapped for the audio service's own copy in onServiceConnected, so code checks that
     * two playlists match with isSamePlaylist rather than by reference.
     */
    private Playlist playlist;
    /**
     * These four options menu items are captured in onCreateOptionsMenu and stay null until the
     * menu exists, so every updater checks them for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * While this is false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled=false;
    /**
     * Mode used by the play button and context id 15. Each onStart replaces it with the value from
     * PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode preferredPlayerType=PlayMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, so delayed runnables posted from the cache receiver run on the
     * same thread as the UI updates.
     */
    private final Handler handler=new Handler();
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;

    /**
     * Colour applied to icons and texts by applyTint. It keeps this starting value until a toolbar
     * theme colour or a swatch foreground replaces it.
     */
    private int tintColor=0xDFFFFFFF;

    /**
     * Play handler shared by the play button and, while playback is stopped, by the whole controls
     * area, because updateControls swaps it onto controlsView.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view)
        {
            playWithType(preferredPlayerType);
            
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause handler. It has an effect only when the service is on this playlist and this exact
     * track, as checked in pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Single instances, so updateControls can hand either one to controlsView on every state
     * change without creating new listeners.
     */
    private PlayClickListener playClickListener=new PlayClickListener();
    private PauseClickListener pauseClickListener=new PauseClickListener();

    /**
     * Looks the seek bar up lazily and caches it in the field. Callers test the return value and
     * then use the field seekBar directly, which relies on this assignment. onStop clears the
     * field, so the next call after a restart looks the view up again.
     */
    private SeekBar getSeekBar() {
        return (seekBar!=null) ? seekBar : (seekBar=((SeekBar)findViewById(R.id.seekbar)));
    }

    private AudioService audioService;
    private AudioCacheService audioCache;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static, so all instances share one checker; isParentReachable uses it.
     */
    private static ParentReachabilityChecker parentChecker=new ParentReachabilityChecker();

    /**
     * audioBound becomes true only when onServiceConnected receives a live service.
     * audioBindRequested records that bindService was called, so onStart does not bind twice and
     * onStop unbinds even if the connection never completed.
     */
    private boolean audioBound=false;
    private boolean audioBindRequested=false;

    /**
     * Same pair of flags as for the audio service, kept for the cache service connection.
     */
    private boolean cacheBound=false;
    private boolean cacheBindRequested=false;

    /**
     * Static and false by default. While false, onPrepareOptionsMenu hides the download, cancel
     * and delete items and the context menu leaves out the two download entries.
     */
    private static boolean downloadsEnabled;

    /**
     * Returns the cache state stored for path, or default_ when the cache is unbound or has NONE
     * for it. For example, while unbound getCacheStatus(file, CacheState.PLAYING) gives PLAYING,
     * because the lookup falls back to NONE.
     */
    private CacheState getCacheStatus(String path,CacheState default_)
    {
        CacheState s=(audioCache!=null) ? audioCache.getItem(path) : CacheState.NONE;
        if(s==CacheState.NONE) {
            return default_;
        }
        return s;
    }

    /**
     * Once the audio service connects, this callback syncs its playlist with this screen's copy
     * and brings the controls up to date.
     */
    private ServiceConnection audioConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through serviceRef. If that yields null, the callback
            // returns with audioBound still false, but audioBindRequested stays true, so onStop
            // still unbinds.
            audioService=(AudioService)((ServiceBinder)service).serviceRef.get();
            if(audioService==null) {
                return;
            }

            audioBound=true;

            // Runs before the playlist is reconciled below, so the check against the service's
            // playlist here uses the copy this activity held before any swap.
            updateSeekBar();

            // Try to load playlist from audio service

            if(playlist!=null) {
                // Three cases follow. If the service is empty, it gets this playlist. If it holds
                // the same playlist, the service's copy is adopted so both share its current index
                // and state. If it holds a different playlist that is not preparing, playing or
                // paused, this playlist replaces it. Otherwise the service keeps playing its own
                // list.
                Playlist listInService=audioService.getPlaylist();
                if(listInService==null || listInService.size()==0) {
                    // If the audio service has no playlist then send cached one to it
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value every play intent in this class carries, and
                    // AudioServiceReceiver accepts state broadcasts only for sourceType 2, so the
                    // two stay paired.
                    audioService.playerType = 2;
                } else if(playlist.isSamePlaylist(listInService)) {
                    // If the audio player is playing something from this playlist then use its copy
                    playlist=listInService;
                } else if(listInService.state!=PlaybackState.Preparing && listInService.state!=PlaybackState.Playing && listInService.state!=PlaybackState.Paused) {
                    // If the audio player is not playing anything from this playlist then send cached one to it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Redraws the menu in every case, because goto-track visibility depends on whether
                // the service's playlist matches this one.
                supportInvalidateOptionsMenu();

                // Check the playback state of the current item
                if(audioService!=null && playlist.getCurrentIndex()==trackIndex && audioService.state==PlaybackState.Paused) {
                    // The time display blinks only when the service is paused on exactly the shown
                    // item, which matches what the receiver does for a Paused broadcast.
                    AudioItem trackItem=playlist.getCurrentItem();
                    if(trackItem!=null && trackItem.isSameItem(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Try to get playlist from audio service
                Playlist listInService=audioService.getPlaylist();
                // No playlist yet, for example when the manager returned null in onStart. The
                // service's list is adopted only if it is non-empty, was started with player type
                // 2, and its className equals this class name or its ownerName is a substring of
                // it. Its current index then becomes the shown track.
                if(listInService!=null && listInService.size()>0 && audioService.getPlayerType()==2) {
                    String activityClass=Podcast30101_Episode.this.getClass().getName();
                    if(activityClass.equals(listInService.className) || activityClass.contains(listInService.ownerName)) {
                        playlist=listInService;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioBindRequested stays true, so onStart will not bind again until onStop has
            // unbound and reset both flags.
            audioBound=false;
            audioService=null;
        }
    };

    private ServiceConnection cacheConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheBound is set even when the reference is null, so later code still checks
            // audioCache itself.
            audioCache=(AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound=true;

            if(audioCache!=null) {
                // The same two file names are accepted by the LOADED branch of
                // AudioCacheServiceReceiver, and onStart repeats this pair when the cache is
                // already bound.
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.mergeFile("Podcast30101_cache.dat");

                if(playlist!=null) {
                    AudioItem item=playlist.getItem(trackIndex);
                    if(item!=null) {
                        updateCacheStatus(item.uri);
                        // The stored position is restored only when the service is not on this
                        // track. Otherwise updateSeekBar has already shown the live position, and
                        // the stored one would overwrite it.
                        boolean playbackFromThisTrack=(audioService!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex==trackIndex);
                        if(!playbackFromThisTrack) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound=false;
            audioCache=null;
        }
    };

    /**
     * Two sources feed the seek bar. If the service is prepared and on this playlist and track, it
     * shows the live position and duration in milliseconds. Otherwise it shows the position stored
     * in the cache for the shown URI, or 0. The view is looked up again on every call, and the
     * method returns early while the service is unbound.
     */
    private void updateSeekBar()
    {
        seekBar=(SeekBar)findViewById(R.id.seekbar);
        if(seekBar==null || audioService==null) {
            return;
        }

        boolean playbackFromThisPlaylist=(playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
        if(playbackFromThisPlaylist) {
            playbackFromThisPlaylist=(audioService.trackIndex==trackIndex);
        }

        // Max is the service duration in milliseconds, which is the same unit loadTrack uses when
        // it sets max to item.duration*1000. A track 1800 seconds long gives a max of 1,800,000.
        if(audioService.isPrepared() && playbackFromThisPlaylist) {
            seekBar.setMax(audioService.getDuration());

            int currentPosition=audioService.getPosition();
            if(currentPosition>0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalPosition=audioService.getDuration();
            if(totalPosition>0) {
                setTotalTime(TimeFormatter.formatMillis(totalPosition));
            } else {
                setTotalTime("0:00");
            }

            if(audioService.isPlaying()) {
                // Starts the one-second polling loop, but only while the service is actually
                // playing. progressUpdater posts itself again from then on.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item=(playlist!=null) ? playlist.getItem(trackIndex) : null;
            if(audioCache!=null && item!=null) {
                int currentPosition=audioCache.getIndex(item.uri);
                if(currentPosition>0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener replaces the previous one on each call, so only one is ever attached to
        // the bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only touches by the user act here. setProgress calls from the updater and from
                // broadcasts arrive with fromUser false, so they never cause a seek. The service
                // seeks only when it is on this track; otherwise the new position is just shown
                // and stored, and getSeekPosition later sends it as the play start point.
                if(fromUser && audioService!=null) {
                    boolean playbackFromThisPlaylist=(playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    if(playbackFromThisPlaylist) {
                        playbackFromThisPlaylist=(audioService.trackIndex==trackIndex);
                    }

                    if(playbackFromThisPlaylist) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if(audioCache!=null) {
                        // Stores the chosen position in the cache under the shown file, even when
                        // nothing is playing.
                        audioCache.setProgress2(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Playing counts only when the service plays and is on this playlist and track; another
        // track playing leaves the play button shown.
        boolean playing=audioService.isPlaying();
        if(playing) {
            playing=playbackFromThisPlaylist;
        }

        updateControls(playing);
    }

    /**
     * The service is always started, so it outlives the binding. Binding happens only when no bind
     * exists; if already bound, the connection callback will not fire again, so the seek bar is
     * refreshed here instead.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);
        if(!audioBound) {
            audioBindRequested=true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Polls the service once a second. It does nothing unless the service is playing or paused,
     * updates the bar only while the service is on the shown track, and posts itself again only
     * while playing, so a pause ends the loop after one more pass.
     */
    private Runnable progressUpdater=new Runnable()
    {
        public void run()
        {
            if(seekBar!=null && audioService!=null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playbackFromThisPlaylist=((playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist())));
                if(playbackFromThisPlaylist) {
                    playbackFromThisPlaylist=(audioService.trackIndex==trackIndex);
                }

                if(playbackFromThisPlaylist) {
                    int currentPosition=audioService.getPosition();
                    if(currentPosition>0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles broadcasts from the audio service: state changes, position changes, track changes
     * and errors. Only state changes for the shown track update the controls in full.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action=intent.getAction();
            if("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String strNewState=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                // Broadcasts without the player type extra read as 0, and so are treated as coming
                // from another player.
                int sourceType=intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);

                boolean playbackFromThisPlaylist=false,isCurrentTrack=false;

                AudioItem currentItem=(AudioItem)intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
                // A broadcast counts as this track only when it comes from player type 2 with a
                // current item, and the playlist's current index equals trackIndex while that item
                // matches the broadcast item. Anything else falls to the else branch and shows
                // this track as stopped.
                if(sourceType==2 && playlist!=null && currentItem!=null) {
                    playbackFromThisPlaylist=true;
                    isCurrentTrack=(playlist.getCurrentIndex()==trackIndex && currentItem.isSameItem(playlist.getCurrentItem()));
                }

                if(playbackFromThisPlaylist && isCurrentTrack) {
                    // Enum valueOf throws if the state extra is null or not a PlaybackState name.
                    PlaybackState state=PlaybackState.valueOf(strNewState);

                    updateControls(state==PlaybackState.Playing);

                    if(state==PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();

                        // While playing, the status shows the cache state of the file, such as
                        // downloaded, and falls back to PLAYING when the cache has NONE or is
                        // unbound.
                        setStatusText(getCacheStatus(getCurrentFile(),CacheState.PLAYING));
                    } else if(state==PlaybackState.Paused) {
                        startBlink();

                        setStatusText(CacheState.PAUSED);
                    } else if(state==PlaybackState.Stopped) {
                        // Stopped clears the bar to 0:00 and shows the cache state, or STOPPED as
                        // a fallback, which setStatusText displays as empty text.
                        resetSeekBar();
                        stopBlink();

                        setStatusText(getCacheStatus(getCurrentFile(),CacheState.STOPPED));
                    } else if(state==PlaybackState.Preparing) {
                        stopBlink();

                        if(playlist!=null) {
                            AudioItem item=playlist.getItem(trackIndex);
                            if(item!=null && item.isCacheable()) {
                                // No buffering status when the file is already cached
                                boolean canPlayCached=(audioCache!=null && audioCache.isCached(item.uri));
                                if(!canPlayCached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Goto-track visibility is rechecked only when playback starts, since that is
                    // when the playlist's current index moves.
                    if(state==PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updateControls(false);
                    stopBlink();
                }
            } else if("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                // Only positions for the shown file are used. The position is applied to the bar
                // and also stored in the cache, so it can be restored after leaving the screen.
                if(isCurrentFile(uri)) {
                    int position=intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);

                    if(getSeekBar()!=null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if(audioCache!=null) {
                        audioCache.setProgress2(uri, position);
                    }
                }
            } else if("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                // Reading an index that differs from the shown one reloads the screen onto the
                // newly playing track, which keeps the view following the playlist.
                int newIndex=intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
                // A TRACK_CHANGED without an index reads as -1; the track is reloaded only when
                // the service is on this playlist and the index differs from the one shown.
                if(newIndex!=trackIndex && isPlaylistActive()) {
                    loadTrack(newIndex);
                }
            } else if("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while bound; the status then reads as ERROR.
                if(audioService!=null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible. The interval comes from
     * RepeatingTask. stopBlink forces the text visible, so it is never left hidden.
     */
    private RepeatingTask blinkTimer=new RepeatingTask(new Runnable() {
        public void run()
        {
            if(currentTimeText!=null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible=!blinkVisible;
            }
        }
    });

    /**
     * Holds the visibility to apply on the next blink tick; it is flipped after each one.
     */
    private boolean blinkVisible;

    /**
     * Starts the blink timer; called when playback pauses on the shown track.
     */
    private void startBlink()
    {
        if(blinkTimer!=null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and makes the time text visible again in case the last tick hid it.
     */
    private void stopBlink()
    {
        if(blinkTimer!=null) {
            blinkTimer.stop();
            if(currentTimeText!=null)
                currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles broadcasts from the cache service. Every branch except LOADED acts only when the
     * broadcast URI equals getCurrentFile and is non-empty, so nothing matches while no track is
     * loaded, because getCurrentFile then returns an empty string.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action=intent.getAction();
            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                String file=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                // Only loads of the two cache files opened in cacheConnection and onStart refresh
                // the menu.
                if(file!=null && (file.equals("audio_cache.dat") || file.equals("Podcast30101_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(uri!=null && uri.length()>0) {
                    String url=getCurrentFile();
                    if(uri.equals(url)) {
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(uri!=null && uri.length()>0) {
                    String url=getCurrentFile();
                    if(uri.equals(url)) {
                        // Download finished or already cached: the progress bar is hidden and the
                        // status shows DOWNLOADED.
                        hideDownloadProgress();

                        updateCacheMenuItems();
                        setStatusText(CacheState.DOWNLOADED);

                        if(audioCache!=null && playlist!=null) {
                            // Unless the service is on this track the position is -1, and then only
                            // the status is changed, so the stored progress is kept.
                            int position=isCurrentTrackActive() ? audioService.getPosition() : -1;
                            if(position!=-1) {
                                audioCache.setProgressWithStatus(uri, position, CacheState.DOWNLOADED);
                            } else {
                                audioCache.setStatus(uri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(uri!=null && uri.length()>0) {
                    String url=getCurrentFile();
                    if(uri.equals(url)) {
                        // After a delete, a deleted message shows at once. 4.5 seconds later the
                        // status is restored from the service state (playing, paused) or else from
                        // the cache, and the menu is refreshed.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if(handler!=null) {
                            // The runnable checks both service references again when it runs,
                            // because onStop may have cleared them during the delay.
                            handler.postDelayed(new Runnable() {
                                public void run()
                                {
                                    if(audioService!=null) {
                                        if(audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if(audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else if(audioCache!=null) {
                                            setStatusText(audioCache.getItem(getCurrentFile()));
                                        }
                                    } else if(audioCache!=null) {
                                        setStatusText(audioCache.getItem(getCurrentFile()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast30101_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(uri!=null && uri.length()>0) {
                    String url=getCurrentFile();
                    if(uri.equals(url)) {
                        // A cancel by the cache service shows CANCELLED and refreshes the menu so
                        // the download item can return.
                        setStatusText(CacheState.CANCELLED);

                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(uri!=null && uri.length()>0) {
                    String url=getCurrentFile();
                    if(uri.equals(url)) {
                        String errorMessage=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                        // A non-empty error text from the broadcast is shown inside error_message;
                        // without one, the generic ERROR label is used.
                        if(errorMessage!=null && errorMessage.length()>0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
                if(uri!=null && uri.length()>0) {
                    String url=getCurrentFile();
                    if(uri.equals(url)) {
                        String strNewStatus=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
                        if(strNewStatus!=null) {
                            // Enum valueOf throws on a status name that is not a CacheState.
                            CacheState newStatus=CacheState.valueOf(strNewStatus);
                            setStatusText(newStatus);

                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader for the shown file,
     * driving the progress bar and status text.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action=intent.getAction();
            if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(uri!=null && uri.length()>0) {
                    String url=getCurrentFile();
                    if(uri.equals(url)) {
                        long progressBytes=intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
                        long totalBytes=intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
                        // With a known total, the status reads "x of y" and the bar shows the
                        // ratio. With a total of 0 (unknown or missing), only the downloaded byte
                        // count is shown and the bar is left as it was.
                        if(totalBytes>0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            // The ProgressBar takes int values, so both byte counts go through the
                            // same TimeFormatter conversion before being used as progress and max.
                            int progress=TimeFormatter.toProgressValue(progressBytes);
                            int total=TimeFormatter.toProgressValue(totalBytes);

                            if(downloadProgress==null) {
                                downloadProgress=(ProgressBar)findViewById(R.id.download_progress);
                            }
                            if(downloadProgress!=null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                // The bar stays visible until progress reaches total. For example,
                                // converted values of 5 and 10 keep it shown, and 10 and 10 hide
                                // it.
                                downloadProgress.setVisibility(progress<total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(uri!=null && uri.length()>0) {
                    String url=getCurrentFile();
                    if(uri.equals(url)) {
                        setStatusText(CacheState.CANCELLED);

                        // A cancel also hides the bar, since no further progress broadcasts will
                        // come for this file.
                        hideDownloadProgress();

                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(uri!=null && uri.length()>0) {
                    String url=getCurrentFile();
                    if(uri.equals(url)) {
                        String errorMessage=intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                        if(errorMessage!=null && errorMessage.length()>0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }

                        hideDownloadProgress();

                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Background colour from the last toolbar swatch; applied to the controls strip and the
     * episode header.
     */
    private int toolbarColor;

    /**
     * A foreground of -1 means no swatch colour, so the text colour of the toolbar theme is used
     * instead; if the theme attribute resolves to 0, the previous tintColor stays. The colour then
     * tints the play and pause icons with SRC_IN and colours five text views.
     */
    private void applyTint(int foreground)
    {
        if(foreground==-1) {
            int toolbarTheme=ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme!=0) {
                foreground=ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
                tintColor=foreground;
            }
        } else {
            tintColor=foreground;
        }

        ImageView playIcon=(ImageView)findViewById(R.id.play);
        if(playIcon!=null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon=(ImageView)findViewById(R.id.pause);
        if(pauseIcon!=null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView=(TextView)findViewById(R.id.time_current);
        if(textView!=null) {
            textView.setTextColor(tintColor);
        }
        textView=(TextView)findViewById(R.id.status_text);
        if(textView!=null) {
            textView.setTextColor(tintColor);
        }
        textView=(TextView)findViewById(R.id.time_total);
        if(textView!=null) {
            textView.setTextColor(tintColor);
        }

        textView=(TextView)findViewById(R.id.track_text);
        if(textView!=null) {
            textView.setTextColor(tintColor);
        }
        textView=(TextView)findViewById(R.id.date_text);
        if(textView!=null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // -1 means no background colour was found, and the layouts keep their own backgrounds; the
        // foreground is applied either way.
        if(bgColor!=-1) {
            toolbarColor=bgColor;

            LinearLayout layout=(LinearLayout)findViewById(R.id.music_controls);
            if(layout!=null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout=(LinearLayout)findViewById(R.id.episode_header);
            if(layout!=null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(fgColor);
    }

    /**
     * Creates the screen in order: inflates the controls stub, wires the buttons, reads the
     * analytics id, restores the saved track, loads the ad and applies the first tint. onStart
     * does the service binding and usually the track loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager=LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30101_activity_title);

        // A ViewStub is replaced by its layout when inflated. Passing View.NO_ID keeps the id
        // declared by the inflated layout's root instead of overriding it.
        ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
        if(stub!=null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated=stub.inflate();
            if(inflated==null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets a click listener, and is also registered for a context menu so a long
        // press opens onCreateContextMenu.
        if(playButton==null) {
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if(playButton!=null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton==null) {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton!=null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(controlsView==null) {
            controlsView=findViewById(R.id.buttons);
        }
        if(controlsView!=null) {
            registerForContextMenu(controlsView);
        }

        // The id is looked up only once; a value already set is kept.
        if(analyticsId==-1) {
            analyticsId=ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast30101");
        }

        // Restores trackIndex from the "Track" key written in onSaveInstanceState. The track is
        // loaded here only if a playlist is already present.
        if(savedInstanceState!=null) {
            trackIndex=savedInstanceState.getInt("Track");
            if(playlist!=null && trackIndex!=-1) {
                loadTrack(trackIndex);
            }
        }

        // If a playlist is present but no track is chosen, the launch intent's TRACK_INDEX picks
        // one after refreshing the playlist from the manager. loadTrack ignores -1, so a missing
        // extra loads nothing.
        if(playlist!=null && trackIndex==-1) {
            Intent intent=getIntent();
            if(intent!=null) {
                int index=intent.getIntExtra("TRACK_INDEX", -1);
                playlist=Podcast30101_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        final LinearLayout layout=(LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The first tint comes from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyTint(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * True while the shown file is queued or downloading. It is false whenever the cache is
     * unbound.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if(audioCache==null) {
            return false;
        }

        CacheState s=audioCache.getItem(uri);
        return (s==CacheState.QUEUED || s==CacheState.DOWNLOADING);
    }

    /**
     * True for any cache state other than queued, downloading, downloaded or playing, for example
     * NONE or CANCELLED. It is false whenever the cache is unbound.
     */
    private boolean isDownloadable(String uri)
    {
        if(audioCache==null) {
            return false;
        }

        CacheState s=audioCache.getItem(uri);
        return !(s==CacheState.QUEUED || s==CacheState.DOWNLOADING || s==CacheState.DOWNLOADED || s==CacheState.PLAYING);
    }

    /**
     * Skips ids that are already in the menu, so adding the same id from more than one branch
     * leaves only one entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        if(menu.findItem(id)==null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Entries appear only while the cache is bound and a playlist exists. Items that are not
     * cacheable, or are already cached, get play, pause and stop according to the service state.
     * Other items get download, cancel and stream entries plus pause and stop. Rewind is added
     * when the bar is past 0, and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu==null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        CacheState state;

        // Context menu item ids are handled in onContextItemSelected
        if(audioCache!=null && playlist!=null) {
            AudioItem item=playlist.getItem(trackIndex);
            if(item==null || !item.isCacheable() || audioCache.isCached(getCurrentFile())) {
                // With no service, isCurrentTrackActive is false, so the && stops before isPlaying
                // is called and play is always offered.
                if(audioService==null) {
                    boolean playing=(isCurrentTrackActive() && audioService.isPlaying());
                    if(!playing) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    boolean playing=(isCurrentTrackActive() && audioService.isPlaying());
                    if(!playing) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download entries need both the static downloadsEnabled flag and a downloadable
                // cache state.
                if(downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                state=audioCache.getItem(getCurrentFile());

                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused.
                boolean streamable=!(state==CacheState.STREAMING || state==CacheState.DOWNLOADING || state==CacheState.DOWNLOADED || state==CacheState.PLAYING || state==CacheState.PAUSED);
                if(streamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if(isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the bar position is above 0.
            if(seekBar!=null && seekBar.getProgress()>0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if(audioCache.isCached(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Ids match the string resources they were added with in onCreateContextMenu: 11 download and
     * play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     * Handled ids return true, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuId=item.getItemId();
        Intent intent;

        switch(menuId) {
            case 16:
                if(isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;
            case 17:
                // Stop is sent as a service intent, and only while the service is on this
                // playlist, whichever track it plays.
                if(isPlaylistActive()) {
                    intent=new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18:
                // Rewind seeks the service to 0 and clears the stored progress of the playlist's
                // current item, which is the one the service plays. The on-screen bar is zeroed
                // only when that item is the shown track.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCache!=null && playlist!=null) {
                        AudioItem trackItem=playlist.getCurrentItem();
                        if(trackItem!=null) {
                            audioCache.setProgress2(trackItem.uri, 0);
                        }
                    }

                    if(getSeekBar()!=null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                // With the cache bound, the file is deleted directly; otherwise a DELETE intent
                // starts the cache service with the URI.
                if(audioCache!=null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    intent=new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case 15:
                playWithType(preferredPlayerType);
                getActivityTitleForAnalytics();
                break;
            case 14:
                playWithType(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 11:
                if(playlist!=null) {
                    AudioItem trackItem=playlist.getItem(trackIndex);
                    if(trackItem!=null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier ones
                        // built for other tracks, because PendingIntents that differ only in
                        // extras would otherwise be treated as the same.
                        int requestCode=RequestCodes.next();
                        PendingIntent pendingIntent=Podcast30101.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                        if(audioCache!=null) {
                            audioCache.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            // When the cache is unbound, the same request goes as a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent attached.
                            intent=new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI",getCurrentFile());
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY",true);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT",pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if(audioCache!=null) {
                    audioCache.downloadFile(getCurrentFile(), false);
                } else {
                    intent=new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI",getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY",false);
                    startService(intent);
                }
                return true;
            case 13:
                if(audioCache!=null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the menu and keeps the four items the update methods toggle. Share is shown as an
     * always-visible action only while shareEnabled is true; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu,menu);

        gotoTrackItem=menu.findItem(R.id.goto_current_track);
        downloadItem=menu.findItem(R.id.download);
        cancelDownloadItem=menu.findItem(R.id.cancel_download);
        deleteItem=menu.findItem(R.id.delete);

        if(shareEnabled) {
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
     * Goto-track shows only when the service holds this playlist and its current index is set and
     * differs from the shown track; for example, showing track 3 while 5 plays. Download, cancel
     * and delete need downloadsEnabled, a bound cache and a playlist, and are hidden otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(gotoTrackItem!=null) {
            if(playlist!=null && audioService!=null) {
                boolean playlistActive=playlist.isSamePlaylist(audioService.getPlaylist());
                int activeTrack=playlist.getCurrentIndex();

                gotoTrackItem.setVisible(playlistActive && activeTrack!=-1 && activeTrack!=trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if(downloadsEnabled && audioCache!=null && playlist!=null) {
            String uri=getCurrentFile();

            AudioItem item=playlist.getItem(trackIndex);
            // An item counts as cacheable only if it can be cached and is not cached yet; download
            // and cancel both depend on this.
            boolean cacheable=(item!=null && item.isCacheable() && !audioCache.isCached(uri));

            if(downloadItem!=null) {
                downloadItem.setVisible(cacheable && isDownloadable(uri));
            }
            if(cancelDownloadItem!=null) {
                cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(uri));
            }
            if(deleteItem!=null) {
                deleteItem.setVisible(item!=null && item.isCacheable() && audioCache.isCached(getCurrentFile()));
            }
        } else {
            if(downloadItem!=null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem!=null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem!=null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that finish inline return true. Preferences and share only build an intent and break
     * out of the switch to the shared startActivity at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuId=item.getItemId();
        Intent intent;
        switch(menuId) {
            // Jumps the screen to the playlist's current track, or shows a toast when the playlist
            // has no current index or there is no playlist.
            case R.id.goto_current_track:
                if(playlist!=null) {
                    int activeTrack=playlist.getCurrentIndex();
                    if(activeTrack!=-1) {
                        loadTrack(activeTrack);
                    } else {
                        Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent=new Intent(this,PodcastPreferences.class);
                break;
            case R.id.stop:
                if(isPlaylistActive()) {
                    intent=new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind steps as context id 18: the service seeks to 0, the current item's
                // stored progress is cleared, and the bar is reset only if that item is shown.
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCache!=null && playlist!=null) {
                        AudioItem trackItem=playlist.getCurrentItem();
                        if(trackItem!=null) {
                            audioCache.setProgress2(trackItem.uri, 0);
                        }
                    }

                    if(getSeekBar()!=null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.download:
                if(audioCache!=null) {
                    audioCache.downloadFile(getCurrentFile(), false);
                } else {
                    intent=new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI",getCurrentFile());
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY",false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if(audioCache!=null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if(audioCache!=null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    intent=new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Builds "title (artist, album, date) uri" from whichever parts are present. For
            // example, only an album "B" and a parseable date give "Ep (B, <date>) uri". A date
            // that fails to parse is dropped, but the parentheses stay whenever some part was
            // present. Without a playlist, the activity title is shared instead.
            case R.id.share:
                {
                    String message="";
                    String pageTitle=getTitle().toString();
                    if(playlist!=null) {
                        AudioItem trackItem=playlist.getItem(trackIndex);
                        if(trackItem!=null) {
                            String title=trackItem.title;
                            String artist=trackItem.artist;
                            String album=trackItem.album;
                            String dateStr=trackItem.date;
                            boolean hasArtist=(artist!=null && artist.length()>0);
                            boolean hasAlbum=(album!=null && album.length()>0);
                            boolean hasDate=(dateStr!=null && dateStr.length()>0);
                            if(hasArtist || hasAlbum || hasDate) {
                                title+=" (";
                                if(hasArtist) {
                                    title+=artist;
                                    if(hasAlbum) {
                                        title+=", "+album;
                                    }
                                    if(hasDate) {
                                        Date date=DateParser.parse(dateStr);
                                        if(date!=null) {
                                            title+=", "+DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if(hasAlbum) {
                                    title+=album;
                                    if(hasDate) {
                                        Date date=DateParser.parse(dateStr);
                                        if(date!=null) {
                                            title+=", "+DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if(hasDate) {
                                    Date date=DateParser.parse(dateStr);
                                    if(date!=null) {
                                        title+=DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL|DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                title+=")";
                            }
                            title+=" ";
                            title+=trackItem.uri;
                            message = title;
                        }
                        pageTitle=message;
                    }
                    intent=new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The chosen text is wrapped in the listening_to string and sent as plain text
                    // through the system share chooser.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,pageTitle));
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    /**
     * Starts playback of the shown track in the given mode. It returns when there is no playlist
     * or trackIndex is not a valid index, then hands the playlist to the service as player type 2
     * before choosing a path. Live streams and local files always play directly. Cacheable,
     * non-asset items play from the cache when cached, stream when type is STREAM, and otherwise
     * download first. Items that fit none of these start nothing.
     */
    void playWithType(PlayMode type)
    {
        if(playlist==null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        if(audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item=playlist.getItem(trackIndex);
        if(item==null) {
            return;
        }

        Intent intent;
        if(item.isLiveStream() || item.isLocalFile()) {
            intent=new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

            // The start point is the bar's progress in milliseconds. It is sent as SEEK_TO and
            // stored in the cache, so a bar left at 90000 resumes 90 seconds in.
            int position=getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO",position);

            if(audioCache!=null) {
                audioCache.setProgress2(item.uri, position);
            }
            // The status is set at once, before the service reports its new state through
            // STATE_CHANGED.
            setStatusText(CacheState.PLAYING);

            startAndBind(intent);
        } else if(!item.isAsset() && item.isCacheable()) {
            // Cacheable item: play from the cache, stream it or download it first

            if(audioCache==null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if(audioCache.isCached(item.uri)) {
                intent=new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

                int position=getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO",position);

                audioCache.setProgress2(item.uri,position);
                // Shows STREAMING if the service is already streaming this same file, otherwise
                // PLAYING.
                setStatusText(audioService!=null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

                startAndBind(intent);
            } else if(type==PlayMode.STREAM) {
                intent=new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

                int position=getSeekPosition();
                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO",position);

                audioCache.setProgress2(item.uri,position);
                // Shows PLAYING if the service is already playing this file from the cache,
                // otherwise STREAMING.
                setStatusText(audioService!=null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);

                startAndBind(intent);
            } else if(isDownloadable(item.uri)) {

                // Download path: the current bar position is stored first, so playback started
                // after the download can resume from it. An empty URI does nothing, and
                // unavailable external storage or a refused download each show a toast.
                String contentPath=item.uri;
                if(contentPath!=null && contentPath.length()>0) {
                    if(StorageUtils.isExternalStorageAvailable()) {
                        audioCache.setProgress2(item.uri,getSeekPosition());
                        if(!audioCache.downloadFile(contentPath, true)) {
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
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition()
    {
        if(getSeekBar()!=null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Pauses only when the service is on this playlist and this exact track. The cache status is
     * set to PAUSED before the PAUSE intent is sent.
     */
    void pausePlayback()
    {
        if(audioService!=null && playlist!=null) {
            boolean playbackFromThisPlaylist=(playlist.isSamePlaylist(audioService.getPlaylist()));
            if(playbackFromThisPlaylist) {
                playbackFromThisPlaylist=(audioService.trackIndex==trackIndex);
            }

            if(playbackFromThisPlaylist) {
                if(audioCache!=null) {
                    audioCache.setStatus(getCurrentFile(), CacheState.PAUSED);
                }

                Intent intent=new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * False for null or empty names, so an empty getCurrentFile result never matches a broadcast.
     */
    private boolean isCurrentFile(String name)
    {
        String trackFile=getCurrentFile();
        return (name!=null && name.length()>0 && name.equals(trackFile));
    }

    /**
     * URI of the shown track, or an empty string when there is no playlist or no item at
     * trackIndex; every receiver filter compares against this.
     */
    private String getCurrentFile()
    {
        if(playlist!=null) {
            AudioItem item=playlist.getItem(trackIndex);
            if(item!=null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * True only when the service is on the same playlist and the same track index. It is false
     * whenever the service is unbound.
     */
    private boolean isCurrentTrackActive()
    {
        return (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex==trackIndex);
    }

    /**
     * Weaker than isCurrentTrackActive: the service needs the same playlist on any track. Stop,
     * rewind and track-change handling use this check.
     */
    private boolean isPlaylistActive()
    {
        return (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Shows either the play or the pause button, never both, and points the controls area at the
     * matching listener. With playing true, play is hidden, pause is visible, and tapping the area
     * pauses.
     */
    private void updateControls(boolean playing)
    {
        if(playButton==null) {
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if(pauseButton==null) {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if(controlsView==null) {
            controlsView=findViewById(R.id.buttons);
        }
        if(controlsView!=null) {
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if(playButton!=null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton!=null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Recomputes goto-track visibility and redraws the menu only when it actually changes.
     */
    private void updateGotoTrackItem()
    {
        if(gotoTrackItem!=null) {
            boolean menuChanged=false;
            boolean gotoVisible=gotoTrackItem.isVisible();

            boolean newGotoVisible=(audioService!=null && trackIndex!=-1 && isPlaylistActive() && (playlist==null || playlist.getCurrentIndex()!=trackIndex));
            if(gotoVisible!=newGotoVisible) {
                gotoTrackItem.setVisible(newGotoVisible);
                menuChanged=true;
            }
            if(menuChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares each cache menu item's wanted visibility with its current one and calls
     * supportInvalidateOptionsMenu only if any differ. With the cache unbound or no playlist, all
     * three are hidden.
     */
    private void updateCacheMenuItems()
    {
        boolean menuChanged=false;
        if(audioCache!=null && playlist!=null) {
            String uri=getCurrentFile();

            boolean menuVisible;

            int position=trackIndex;

            AudioItem item=playlist.getItem(position);
            boolean cacheable=(item!=null && item.isCacheable() && !audioCache.isCached(uri));

            if(downloadItem!=null) {
                menuVisible=downloadItem.isVisible();
                boolean newMenuVisible=(cacheable && isDownloadable(uri));
                if(menuVisible!=newMenuVisible) {
                    downloadItem.setVisible(newMenuVisible);
                    menuChanged=true;
                }
            }
            if(cancelDownloadItem!=null) {
                menuVisible=cancelDownloadItem.isVisible();
                // Cancel is offered here only while the cache reports DOWNLOADING for the shown
                // file.
                boolean newMenuVisible=(cacheable && audioCache!=null && audioCache.getItem(uri)==CacheState.DOWNLOADING);
                if(menuVisible!=newMenuVisible) {
                    cancelDownloadItem.setVisible(newMenuVisible);
                    menuChanged=true;
                }
            }
            if(deleteItem!=null) {
                menuVisible=deleteItem.isVisible();
                boolean newMenuVisible=(item!=null && item.isCacheable() && audioCache.isCached(getCurrentFile()));
                if(menuVisible!=newMenuVisible) {
                    deleteItem.setVisible(newMenuVisible);
                    menuChanged=true;
                }
            }
        } else {
            if(downloadItem!=null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged=true;
            }
            if(cancelDownloadItem!=null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged=true;
            }
            if(deleteItem!=null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged=true;
            }
        }
        if(menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Makes index the shown track and fills every field from its item. It does nothing when there
     * is no playlist or no item at index, so trackIndex then keeps its old value. The track label
     * is 1-based: index 2 in a playlist of 10 gives x_of_y with 3 and 10.
     */
    private void loadTrack(int index)
    {
        if(playlist==null) {
            return;
        }

        AudioItem item=playlist.getItem(index);
        if(item!=null) {
            trackIndex=index;

            String title=item.title;
            String description=item.description;

            String dateText="";
            if(item.date!=null && item.date.length()>0) {
                Date dateObj=DateParser.parse(item.date);
                Date now=new Date();
                if(dateObj!=null) {
                    // Parsed dates are shown as a relative span at minute resolution with
                    // abbreviated units; unparseable dates are shown as stored.
                    dateText=DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateText=item.date;
                }
            }

            TextView textView=(TextView)findViewById(R.id.title_text);
            if(textView!=null) {
                textView.setText(title);
            }

            textView=(TextView)findViewById(R.id.track_text);
            String trackText=(trackIndex!=-1 && playlist!=null) ? getString(R.string.x_of_y, trackIndex+1, playlist.size()) : null;
            if(trackText!=null) {
                if(textView!=null) {
                    textView.setText(trackText);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(textView!=null) {
                    textView.setVisibility(View.GONE);
                }
            }

            textView=(TextView)findViewById(R.id.date_text);
            if(dateText!=null && dateText.length()>0) {
                if(textView!=null) {
                    textView.setText(dateText);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(textView!=null) {
                    textView.setVisibility(View.GONE);
                }
            }

            textView=(TextView)findViewById(R.id.description_text);
            if(textView!=null) {
                // A null description shows the no_description text instead of an empty field.
                textView.setText(description==null ? getString(R.string.no_description) : description);
            }

            // Artist field is hidden when blank
            TextView headingView=(TextView)findViewById(R.id.artist_heading);
            View dividerView=findViewById(R.id.artist_line);
            textView=(TextView)findViewById(R.id.artist_text);
            String artist="";
            if(artist!=null && artist.length()>0) {
                if(headingView!=null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if(dividerView!=null) {
                    dividerView.setVisibility(View.VISIBLE);
                }
                if(textView!=null) {
                    textView.setText(artist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(headingView!=null) {
                    headingView.setVisibility(View.GONE);
                }
                if(dividerView!=null) {
                    dividerView.setVisibility(View.GONE);
                }
                if(textView!=null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // The status comes from the cache entry, and the download bar is hidden unless that
            // file is currently downloading.
            updateCacheStatus(item.uri);
            CacheState state=getCacheStatus(getCurrentFile(),CacheState.NONE);
            if(state!=CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            // Item duration is in seconds and the bar works in milliseconds, hence the multiply by
            // 1000. A duration of 0 or less leaves the previous total and max.
            if(item.duration>0) {
                setTotalTime(TimeFormatter.formatSeconds(item.duration));
                if(getSeekBar()!=null) {
                    seekBar.setMax(item.duration*1000);
                }
            }

            // Restores the stored position first; if the service is bound and playing this track,
            // updateSeekBar below then overwrites it with the live one.
            restoreCachedProgress(item.uri);

            updateGotoTrackItem();
            updateCacheMenuItems();

            // Mirrors the service's current state with the same mapping the STATE_CHANGED branch
            // uses, so a reloaded track shows the right controls without waiting for a broadcast.
            if(audioService!=null) {
                updateControls(audioService.isPlaying());

                PlaybackState state2=audioService.getState();
                if(state2==PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();

                    setStatusText(getCacheStatus(getCurrentFile(),CacheState.PLAYING));
                } else if(state2==PlaybackState.Paused) {
                    startBlink();

                    setStatusText(CacheState.PAUSED);
                } else if(state2==PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();

                    setStatusText(getCacheStatus(getCurrentFile(),CacheState.STOPPED));
                } else if(state2==PlaybackState.Preparing) {
                    stopBlink();

                    if(playlist!=null) {
                        item=playlist.getItem(trackIndex);
                        if(item!=null && item.isCacheable()) {
                            // No buffering status when the file is already cached
                            boolean canPlayCached=(audioCache!=null && audioCache.isCached(item.uri));
                            if(!canPlayCached) {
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

    /**
     * Shows the cache state of uri in the status line; does nothing while the cache is unbound.
     */
    private void updateCacheStatus(String uri)
    {
        if(audioCache==null) {
            return;
        }

        setStatusText(audioCache.getItem(uri));
    }

    /**
     * Sets the bar to 0 and the time text to 0:00, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if(seekBar==null) {
            seekBar=(SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar!=null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Moves the bar to the position stored for uri. A stored value of 0 or less leaves the bar
     * where it is.
     */
    private void restoreCachedProgress(String uri)
    {
        if(audioCache!=null) {
            int currentPosition=audioCache.getIndex(uri);
            if(currentPosition>0) {
                if(getSeekBar()!=null) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label text.
     */
    private void setStatusText(CacheState cacheState)
    {
        if(statusText==null) {
            statusText=(TextView)findViewById(R.id.status_text);
        }
        if(statusText!=null) {
            if(cacheState==CacheState.STOPPED || cacheState==CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Writes free text such as buffering, progress or error messages into the status line instead
     * of a state label.
     */
    private void setStatusMessage(String message)
    {
        if(statusText==null) {
            statusText=(TextView)findViewById(R.id.status_text);
        }
        if(statusText!=null) {
            statusText.setText(message);
        }
    }

    /**
     * Hides the download progress bar, finding it first if needed.
     */
    private void hideDownloadProgress()
    {
        if(downloadProgress==null) {
            downloadProgress=(ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgress!=null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the total-time text, finding the view on first use.
     */
    private void setTotalTime(String totalTime)
    {
        if(totalTimeText==null) {
            totalTimeText=(TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText!=null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Sets the current-time text, finding the view on first use; the blink timer toggles the same
     * view.
     */
    private void setCurrentTime(String currentTime)
    {
        if(currentTimeText==null) {
            currentTimeText=(TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText!=null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * A new launch intent keeps this instance. The playlist is refreshed from the manager when it
     * has one, and the given track is loaded; a missing TRACK_INDEX leaves the current track
     * shown.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        if(intent!=null) {
            setIntent(intent);

            Playlist newPlaylist=Podcast30101_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist!=null) {
                playlist=newPlaylist;
            }

            int newTrack=intent.getIntExtra("TRACK_INDEX", -1);
            if(newTrack!=-1) {
                loadTrack(newTrack);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate under the same "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on every return to the foreground. It reloads the playlist and track, reads the
     * preferred play mode, binds the audio service without starting it (startAndBind starts it on
     * play), starts and binds the cache service, and registers the three receivers once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if(playlist==null) {
            playlist=Podcast30101_PlaylistManager.getCurrentPlaylist();
        }

        if(playlist!=null) {
            // An already chosen track is reloaded so its status and progress are current after the
            // screen was hidden.
            if(trackIndex!=-1) {
                loadTrack(trackIndex);
            } else {
                int index;
                Intent intent=getIntent();
                if(intent!=null) {
                    index=intent.getIntExtra("TRACK_INDEX", -1);
                    if(index!=-1) {
                        loadTrack(index);
                    }
                }
            }
        }

        preferredPlayerType=PodcastPreferences.getDefaultPlayMode(this);

        // Setup audio service connection

        if(!audioBound && !audioBindRequested) {
            // Set before binding, so a second onStart before the connection completes does not
            // bind again.
            audioBindRequested=true;

            Intent intent=new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Setup audio cache connection

        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested=true;

            Intent intent=new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT, combined with the earlier startService, keeps the cache service
            // running independently of this binding.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if(cacheBound && audioCache!=null) {
            // Already bound: the same file pair used in cacheConnection is applied again.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeFile("Podcast30101_cache.dat");
        }

        // Register receiver for audio service broadcasts

        if(audioReceiver==null) {
            // The receiver fields are null after onStop, so each start registers fresh receivers
            // and stop removes them.
            IntentFilter filter=new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver=new AudioServiceReceiver();
            if(audioReceiver!=null) {
                broadcastManager.registerReceiver(audioReceiver,filter);
            }
        }

        // Register receiver for audio downloader broadcasts

        if(downloaderReceiver==null) {
            IntentFilter filter=new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver=new FileDownloaderReceiver();
            if(downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver,filter);
            }
        }

        // Register receiver for cache service broadcasts

        if(cacheReceiver==null) {
            IntentFilter filter=new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver=new AudioCacheServiceReceiver();
            if(cacheReceiver!=null) {
                broadcastManager.registerReceiver(cacheReceiver,filter);
            }
        }

        // Binding completes asynchronously, so right after a fresh bind this usually returns early
        // because audioService is still null; onServiceConnected then does the real update.
        updateSeekBar();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returns the activity title string for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast30101_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this,"material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The cache is saved while audioCache is still set, before unbinding clears it. The blink
     * timer is then stopped, both services unbound, all receivers unregistered, and the cached
     * status and seek bar views dropped so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the audio cache

        AudioCacheService.requestSave(this, audioCache);

        stopBlink();

        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so the next onStart binds again.
        if(audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound=false;
            audioBindRequested=false;
            audioService=null;
        }

        if(cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound=false;
            cacheBindRequested=false;
            audioCache=null;
        }

        if(audioReceiver!=null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }

        if(downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }

        if(cacheReceiver!=null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver=null;
        }

        // Cleared so that setStatusText and getSeekBar find the views again after a restart.
        statusText=null;
        seekBar=null;
    }

    /**
     * Finishes the activity explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed()
    {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Reloads the ad into the same content layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout layout=(LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
    }
}
