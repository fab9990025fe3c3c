package com.mivorio.dev137436.app386011;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on the platform MediaPlayer, bound by the podcast screens and
 * started with their PLAY, PAUSE, STOP, NEXT and PREVIOUS intents. It tells them of every change
 * by local broadcast, keeps a notification while a track is loaded, holds audio focus while it
 * plays, plays an episode from its downloaded file when the cache has it, and saves the position
 * of an episode in the cache.
 */
public class AudioService extends Service implements FocusListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev137436.app386011.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService instance;
    /** The playlist a manager loaded last, kept for a PLAY that names it (see onPlaylistLoaded). */
    private static volatile Playlist loadedPlaylist;

    /** Who drives the service; 2 is the podcast screens. Sent back with every state change. */
    public int playerType;
    /** Index of the service's track in its playlist, -1 for none. */
    public int trackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private AudioItem item = AudioItem.empty();
    /** The list screen of the track's playlist, which the notification opens, and its title. */
    private String screenClassName;
    private String playlistTitle;
    private MediaPlayer player;
    private boolean prepared;
    private boolean fromCache;
    private int pendingSeek;
    private boolean pausedForFocus;
    private AudioFocusManager focusManager;
    private AudioCacheService cache;
    /** Until the cache connects, a PLAY waits in playOnConnect: the track may be in the cache. */
    private boolean cacheConnecting;
    private Intent playOnConnect;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /** A PLAY for a playlist the service does not hold, waiting for its manager to load it. */
    private Intent pendingPlay;
    private BroadcastReceiver managerReceiver;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
            }
            cacheConnecting = false;
            if (playOnConnect != null) {
                play(playOnConnect);
                playOnConnect = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        focusManager = new AudioFocusManager(this, this);
        cacheConnecting = bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            if (cacheConnecting) {
                playOnConnect = intent;
            } else {
                play(intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                } else {
                    playlist.previous();
                }
                if (state == PlaybackState.Stopped) {
                    trackIndex = playlist.getCurrentIndex();
                    send(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, trackIndex));
                    setState(PlaybackState.Stopped); // the lists redraw on a state change
                } else {
                    start(playlist.getCurrentIndex());
                }
            }
        }
        if (state == PlaybackState.Stopped && pendingPlay == null && playOnConnect == null) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release(true);
        focusManager.abandonFocus();
        stopForeground(true);
        dropPendingPlay();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager, on its worker thread, with a playlist it has just loaded. It is
     * kept for a PLAY that names it; a PLAY waiting for it plays now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        loadedPlaylist = loaded;
        final AudioService service = instance;
        if (service == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service == instance && service.pendingPlay != null && loaded != null && loaded.id != null
                        && loaded.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    Intent intent = service.pendingPlay;
                    service.dropPendingPlay();
                    service.setPlaylist(loaded);
                    service.play(intent);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with a playlist as it was before it was expanded: a loaded copy
     * of it is out of date, and a PLAY that names it loads it again.
     */
    public static void onPlaylistExpanded(Playlist old) {
        Playlist loaded = loadedPlaylist;
        if (old != null && loaded != null && loaded.isSamePlaylist(old)) {
            loadedPlaylist = null;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service a playlist; the track it is on keeps its place in the new one. */
    public void setPlaylist(Playlist p) {
        if (playlist != null && playlist != p) {
            playlist.state = PlaybackState.Stopped;
        }
        playlist = p;
        trackIndex = -1;
        if (p != null) {
            trackIndex = state == PlaybackState.Stopped ? p.getCurrentIndex() : p.indexOf(item);
            if (trackIndex != -1) {
                p.setCurrentIndex(trackIndex);
                p.state = state;
            }
        }
    }

    /** A screen has handed its playlist over or uses the service again: the notification is renewed. */
    public void setActive(boolean active) {
        if (active) {
            updateNotification();
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track the service is on; the empty item when it is stopped. */
    public AudioItem getCurrentItem() {
        return item;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track is loaded, so that its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return state == PlaybackState.Stopped ? getString(R.string.no_track) : item.title;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Whether the track plays from the network. */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && item.isRemote() && !fromCache;
    }

    /** Whether the track plays from its downloaded file in the cache. */
    public boolean isPlayingFromCache() {
        return state != PlaybackState.Stopped && fromCache;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Seeks the track, or sets where it starts once it is loaded. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        } else if (state == PlaybackState.Preparing) {
            pendingSeek = ms;
        }
    }

    /**
     * PLAY: the track at TRACK_INDEX from SEEK_TO. A PLAY naming another playlist (PLAYLIST_ID, as
     * a finished download sends it) waits while that playlist's manager loads it.
     */
    private void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !id.equals(loaded.id)) {
                waitForPlaylist(intent);
                return;
            }
            setPlaylist(loaded);
        }
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        AudioItem indexed = playlist.getItem(index);
        for (int i = 0; title != null && (indexed == null || !title.equals(indexed.title)) && i < playlist.size(); i++) {
            if (title.equals(playlist.getItem(i).title)) {
                index = i;
                indexed = playlist.getItem(i);
            }
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        if (!playlist.isValidIndex(index)) {
            if (state != PlaybackState.Stopped) {
                resume();
                return;
            }
            playlist.next(Playlist.AdvanceMode.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (state != PlaybackState.Stopped && playlist.getItem(index).isSameItem(item)) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            resume();
        } else {
            start(index);
            if (seekTo >= 0) {
                pendingSeek = seekTo;
            }
        }
    }

    private void waitForPlaylist(Intent intent) {
        dropPendingPlay();
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (load == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        pendingPlay = intent;
        if (managerPrefix != null) {
            // The manager answers a load it could not do with one of these.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent answer) {
                    dropPendingPlay();
                    sendError(getString(R.string.audio_error_playlist_not_loaded));
                    if (state == PlaybackState.Stopped) {
                        stopSelf();
                    }
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            dropPendingPlay();
            sendError(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    private void dropPendingPlay() {
        pendingPlay = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Loads the track at index and plays it once prepared, from where it was left: from its
     * downloaded file when the cache has one, an asset from the playlist's folder, else its uri.
     */
    private void start(int index) {
        release(true);
        playlist.setCurrentIndex(index);
        trackIndex = playlist.getCurrentIndex();
        if (cache != null && item.isRemote()) {
            cache.setStatus(item.uri, CacheItem.CacheState.STOPPED); // the track being left
        }
        item = playlist.getItem(trackIndex);
        if (item == null) {
            item = AudioItem.empty();
            setState(PlaybackState.Stopped);
            return;
        }
        screenClassName = PREFIX + playlist.ownerName;
        playlistTitle = playlist.title;
        pendingSeek = cache != null && item.isCacheable() ? Math.max(cache.getIndex(item.uri), 0) : 0;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cache != null && item.isCacheable() && cache.isCached(item.uri)) {
                fromCache = true;
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, trackIndex));
            send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        if (focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /** The track ended: its position goes back to the start, and the playlist moves on by its modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        release(false);
        savePosition(0);
        if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        }
        if (playlist == null || playlist.getCurrentIndex() == -1) {
            trackIndex = -1;
            stop();
        } else {
            start(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        int position = mp.getCurrentPosition();
        savePosition(position);
        send(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", position)
                .putExtra(PREFIX + "extra.FILE", item.uri));
    }

    @Override
    public void onFocusLost(boolean transient_) {
        if (transient_) {
            if (player != null) {
                player.setVolume(0.2f, 0.2f);
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            pausedForFocus = true;
        }
    }

    @Override
    public void onFocusGained() {
        if (player != null) {
            player.setVolume(1f, 1f);
        }
        if (pausedForFocus && state == PlaybackState.Paused) {
            resume();
        }
    }

    private void resume() {
        pausedForFocus = false;
        if (state == PlaybackState.Paused && focusManager.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        pausedForFocus = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            savePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition())
                    .putExtra(PREFIX + "extra.FILE", item.uri));
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            release(true);
            setState(PlaybackState.Stopped);
            item = AudioItem.empty();
            send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED"));
        }
        focusManager.abandonFocus();
        stopSelf();
    }

    /** The track cannot be played: the screens are told, and the service stops. */
    private void fail() {
        String title = item.title;
        release(false);
        setState(PlaybackState.Stopped);
        item = AudioItem.empty();
        focusManager.abandonFocus();
        sendError(getString(R.string.audio_error_unable_to_play, title));
        stopSelf();
    }

    private void release(boolean savePosition) {
        if (player != null) {
            if (savePosition && prepared) {
                savePosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        prepared = false;
        fromCache = false;
    }

    private void savePosition(int position) {
        if (cache != null && item.isCacheable()) {
            cache.setProgress2(item.uri, position);
        }
    }

    /** The new state goes to the playlist and, for a network item, to its entry in the cache. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        if (cache != null && item.isRemote() && newState != PlaybackState.Preparing) {
            cache.setStatus(item.uri, newState == PlaybackState.Playing ? (fromCache ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING)
                    : newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", item));
        updateNotification();
    }

    /**
     * While a track is loaded: a notification with its title that opens the playlist's list screen,
     * in the foreground unless paused. Stopped: none.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Intent intent = new Intent().setClassName(this, screenClassName)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(item.title)
                .setContentText(playlistTitle)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, notification);
        } else {
            startForeground(R.id.audio_playback_notification, notification);
        }
    }

    private void sendError(String message) {
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
