/*
 * Drives a podcast episode list screen: it gets a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and passes playback and download commands to a bound AudioService and
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves, cancels, unbinds and unregisters them, so code in between may find either service
 * null. The playlist is either built at once from resource arrays in onCreate or arrives later
 * from Podcast28908_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the field,
 * resync the service's current track and refresh the list. CacheRefreshTask matches cache entries
 * against files and player state in the background, and the context and options menus map item
 * groups to play, pause, download, delete, share and ringtone actions.
 */
package com.mivorio.dev137436.app386011;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter calls back into this activity through the two implemented interfaces: onEpisodeClick
 * for a row tap and onCreateEpisodeContextMenu for a long press, each with the row's position in
 * the playlist.
 */
public class Podcast28908 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**********************************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles playback broadcasts from AudioService. Every action is dropped unless the
         * service currently holds a playlist that isSamePlaylist matches with this screen's list,
         * so playback of another list never moves this seek bar or changes this status line.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist())
                return;
            // A state change redraws every row through notifyDataSetChanged, so each row's play
            // indicator can reflect the new player state.
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Podcast28908.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are ignored while seekBar is null, for example after onStop has
                // cleared it. The same integer drives the bar's progress and, formatted by
                // TimeFormatter.formatMillis, the current time label.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title text through setStatusText, which also
                // keeps it in statusText so onSaveInstanceState can carry it across recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**********************************************************************************************/
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles AudioCacheService broadcasts, which arrive whichever playlist is playing. Most
         * actions only redraw rows, because the adapter reads download state from the cache
         * service it was given as its CacheLookup.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = Podcast28908.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                // Broadcasts with a null or empty uri are ignored before any playlist lookup is
                // made.
                if (fromUri != null && fromUri.length() > 0)
                {
                    Playlist playlist = Podcast28908.this.playlist;
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    Playlist playlist = Podcast28908.this.playlist;
                    if (playlist != null)
                    {
                        // indexOfUri gives -1 when the deleted file belongs to a track outside
                        // this playlist, so the toast only appears for episodes shown on this
                        // screen.
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1)
                        {
                            Toast.makeText(Podcast28908.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action))
            {
                // LOADED is sent per cache file; only the shared "audio_cache.dat" and this
                // screen's "Podcast28908_cache.dat", the two names set up in
                // cacheServiceConnection, start a new reconciliation pass and a redraw.
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                    fileName.equals("Podcast28908_cache.dat")))
                {
                    // The field always holds the most recently started task, which is the one
                    // onStop cancels.
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null)
                        cacheRefreshTask.execute();

                    RecyclerView.Adapter adapter = Podcast28908.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                // Only a non-empty message produces a toast; a null or empty message is ignored.
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast28908.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**********************************************************************************************/
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart for the two SetRingtoneService actions, so both are received while
         * the screen is between onStart and onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**********************************************************************************************/
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist results from Podcast28908_PlaylistManager. LOADED and EXPANDED run the
         * same steps, except that only LOADED saves the playlist again and only EXPANDED stops the
         * refresh spinner. NOT_LOADED turns into an expansion request, and ERROR only stops the
         * spinner for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is decided before the field is replaced. The service should follow the new
                // list if it has no list at all or holds the list this screen showed until now.
                // Example: the service plays this screen's old list, so the value is true and the
                // refreshed list is pushed to it below; the service plays some other list, so the
                // value is false and that playback is left alone.
                boolean autoUpdatePlaylist = Podcast28908.this.audioService != null && (Podcast28908.this.audioService.getPlaylist() == null ||
                    Podcast28908.this.audioService.getPlaylist().isSamePlaylist(Podcast28908.this.playlist));

                // Each loaded list starts with repeat OFF and with the shuffle mode from
                // getShuffleMode, whatever values the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();

                Playlist.ShuffleMode shuffleMode = Podcast28908.this.getShuffleMode();

                // The manager hands over its result through its static current playlist, not
                // through extras of this broadcast, so the intent itself carries no playlist.
                Playlist newPlaylist = Podcast28908_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Podcast28908.this.playlist = newPlaylist;
                    Podcast28908.this.playlist.repeatMode = repeatMode;
                    Podcast28908.this.playlist.shuffleMode = shuffleMode;

                    // This runs after this.playlist already points at newPlaylist, so the
                    // equals check inside compares the service's list with the new one. It runs
                    // before refreshList so the adapter sees the synced current index.
                    Podcast28908.this.setCurrentTrackFromPlaylistSync(Podcast28908.this.playlist);

                    // refreshList also starts any pending auto-play, so it must run after the
                    // index has been synced.
                    Podcast28908.this.refreshList();

                    // savePlaylist sets the manager's current playlist to this list and then asks
                    // it to write the file again.
                    Podcast28908.this.savePlaylist();

                    if (autoUpdatePlaylist)
                    {
                        // playerType 2 is the same value this class sends as PLAYER_TYPE in every
                        // play and start intent it builds.
                        Podcast28908.this.audioService.setPlaylist(Podcast28908.this.playlist);
                        Podcast28908.this.audioService.playerType = 2;
                    }

                    // The options menu is rebuilt because goto_current_track visibility depends on
                    // the playlist and its current index.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list can be loaded, an EXPAND request builds it fresh, and the
                // result comes back to this receiver as PLAYLIST_EXPANDED.
                Podcast28908.this.expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same decision as for LOADED. No savePlaylist call follows here, because
                // expandPlaylist already sends SAVE_AFTER_EXPANDING with the request.
                boolean autoUpdatePlaylist = Podcast28908.this.audioService != null && (Podcast28908.this.audioService.getPlaylist() == null ||
                    Podcast28908.this.audioService.getPlaylist().isSamePlaylist(Podcast28908.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();

                Playlist.ShuffleMode shuffleMode = Podcast28908.this.getShuffleMode();

                Playlist newPlaylist = Podcast28908_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Podcast28908.this.playlist = newPlaylist;
                    Podcast28908.this.playlist.repeatMode = repeatMode;
                    Podcast28908.this.playlist.shuffleMode = shuffleMode;

                    Podcast28908.this.setCurrentTrackFromPlaylistSync(Podcast28908.this.playlist);

                    Podcast28908.this.refreshList();

                    if (autoUpdatePlaylist)
                    {
                        Podcast28908.this.audioService.setPlaylist(Podcast28908.this.playlist);
                        Podcast28908.this.audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // This runs even when the manager has no playlist, so the spinner never stays on
                // after an expansion broadcast.
                Podcast28908.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must be the name of a PlaylistStatus constant; Enum.valueOf
                    // throws IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        // Only an expansion error stops the spinner, since expandPlaylist is the
                        // code path that starts it.
                        Podcast28908.this.stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**********************************************************************************************/
    static PendingIntent createPlayIntent(Context context, Playlist playlist,
        int position, String channel, int requestId)
    {
        // Builds the PendingIntent that the cache service gets with a "download and play" request.
        // It is a PLAY command to AudioService for the given track index, marked with player type
        // 2, the playlist id, the manager's action prefix and, when not empty, the channel text as
        // title.
        Intent i = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, context, AudioService.class);
        i.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", position);
        i.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            i.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
        i.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", Podcast28908_PlaylistManager.getActionPrefix());
        if (channel != null && !channel.isEmpty())
            i.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", channel);

        // The nested PendingIntent carries a LOAD request for "Podcast28908_playlist.json". It
        // gets its own request code from RequestCodes.next because extras are ignored when the
        // system matches PendingIntents, so equal codes and actions would return one shared
        // object.
        Intent loadPlaylistIntent = Podcast28908_PlaylistManager.createLoadIntent(context, "Podcast28908_playlist.json");
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
            context, RequestCodes.next(), loadPlaylistIntent, 0);
        i.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        // With flags 0, a PendingIntent whose request code and intent already match an existing
        // one is returned with its old extras, which is why each caller passes a fresh requestId.
        return PendingIntent.getService(context, requestId, i, 0);
    }

    /**********************************************************************************************/
    final class CacheRefreshTask extends AsyncTask<Void, String, Boolean>
    {
        /**
         * Runs off the main thread and matches each playlist track's cache entry against the file
         * system and the player. The services and the playlist are copied into locals first, so
         * main-thread changes to the fields do not swap them during the loop. Returns true when
         * any entry changed, and onPostExecute turns that into one redraw of the list.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean refreshList = false;
            final AudioService audioService = Podcast28908.this.audioService;
            final AudioCacheService audioCacheService = Podcast28908.this.audioCacheService;
            final Playlist playlist = Podcast28908.this.playlist;

            if (playlist != null && audioCacheService != null)
            {
                // canWriteMediaFiles gates every file check: while it is false every file counts
                // as absent, so kept entries lose their keep flag and downloaded ones go back to
                // NONE.
                boolean canWriteMediaFiles = StorageUtils.isStorageAvailable();
                // QUEUED downloads are handed back to the cache service only while this is true.
                boolean downloadCurrentTrackInBackground = StorageUtils.isExternalStorageAvailable();

                if (audioService != null)
                {
                    // When this list differs from the service's list the current track is
                    // AudioItem.empty(), so no row is treated as current and PLAYING or STREAMING
                    // marks on any row are set back to STOPPED below.
                    boolean autoUpdatePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;

                    if (autoUpdatePlaylist)
                        currentTrack = audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    int trackCount = playlist.size();

                    // The loop ends early once cancel is requested, as onStop does; changes
                    // already written to the cache stay in place.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String trackUri = item.uri;
                        boolean isCurrentTrack = item.isSameItem(currentTrack);

                        if (audioCacheService.containsItem(trackUri))
                        {
                            // getItem2 returns the full CacheItem, whose keep flag and status
                            // drive the checks below.
                            CacheItem cacheItem = audioCacheService.getItem2(trackUri);
                            if (cacheItem.keep)
                            {
                                // A kept entry whose file no longer exists loses its keep flag,
                                // and the list is marked for a redraw.
                                boolean fileExists = canWriteMediaFiles && isFilePresent(audioCacheService, trackUri);
                                if (!fileExists)
                                {
                                    audioCacheService.setKeepFlag(trackUri, false);
                                    refreshList = true;
                                }
                            }
                            else
                            {
                                // A DOWNLOADED entry without the keep flag gets the flag when its
                                // file exists and is reset to NONE when it does not; in both cases
                                // the list needs a redraw.
                                if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = canWriteMediaFiles && isFilePresent(audioCacheService, trackUri);
                                    if (fileExists)
                                        audioCacheService.setKeepFlag(trackUri, true);
                                    else
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);

                                    refreshList = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.status;
                            // Example: a remote, non-live track still QUEUED from an earlier
                            // session is given to downloadFile again when external storage is
                            // available. Live streams and local items are not sent for download
                            // here.
                            if (downloadCurrentTrackInBackground && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.isLiveStream())
                                    audioCacheService.downloadFile(item.uri, false);
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark is set to STOPPED on any row that is
                                // not the service's current track, and on every row while the
                                // service plays another list.
                                if (!autoUpdatePlaylist || !isCurrentTrack)
                                {
                                    audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }
                        }

                        // The current track's status is rewritten from the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other player state,
                        // continue moves on to the next track and leaves that entry's status as it
                        // is.
                        if (autoUpdatePlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState newStatus;
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                    newStatus = CacheItem.CacheState.STREAMING;
                                else
                                    newStatus = CacheItem.CacheState.PLAYING;
                            }
                            else if (audioService.isPaused())
                                newStatus = CacheItem.CacheState.PAUSED;
                            else
                                continue;

                            audioCacheService.setStatus(trackUri, newStatus);
                            refreshList = true;
                        }
                    }
                }
                else
                {
                    // With no bound player only the keep and file checks run; play marks are left
                    // untouched.
                    int trackCount = playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String trackUri = item.uri;

                        if (audioCacheService.containsItem(trackUri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem2(trackUri);
                            if (cacheItem.keep)
                            {
                                boolean fileExists = canWriteMediaFiles && isFilePresent(audioCacheService, trackUri);
                                if (!fileExists)
                                {
                                    audioCacheService.setKeepFlag(trackUri, false);
                                    refreshList = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = canWriteMediaFiles && isFilePresent(audioCacheService, trackUri);
                                    if (fileExists)
                                        audioCacheService.setKeepFlag(trackUri, true);
                                    else
                                        audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);

                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
            }

            return new Boolean(refreshList);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            if (!isCancelled() && result && Podcast28908.this.recyclerView != null)
            {
                RecyclerView.Adapter adapter = Podcast28908.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**********************************************************************************************/
    private static MivorioActivity.ParentReachabilityChecker navigationHelper = new MivorioActivity.ParentReachabilityChecker();
    /**
     * Shared by all instances of the class. While it is false, the context menu offers neither
     * download entry; stream, play, pause, stop, rewind and delete entries do not depend on it.
     */
    private static boolean offlineCacheEnabled;

    /**
     * -1 until onCreate sets it from ActivityIds.getIndex; ActivityIds.getName uses it for the
     * share text used when no track text is available.
     */
    int themeColor = -1;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * pendingPermissionIndex holds the kind of sound (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionType holds the track index, both kept while a permission answer is awaited.
     * -1 in both means nothing is pending. The kind is also used as the permission request code.
     */
    private int pendingPermissionIndex = -1;
    private int pendingPermissionType = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    /**
     * playlistExpandable means the list comes through the manager rather than being built in
     * onCreate; refreshAnimating asks for the spinner once the refresh menu item exists;
     * refreshNeeded keeps that item in the menu. All three are saved and restored across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean refreshAnimating;
    private boolean refreshNeeded;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLookup cacheSnapshot;
    /**
     * Index of a track to play once both a playlist and the service are ready, read from the
     * "AutoPlayTrack" launch extra, with -1 for none. It is used by refreshList or by the service
     * connection, whichever runs first with both available, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for the first track to be played at the next auto-play check; reset after that check.
     */
    private boolean startFromFirst;

    /**
     * Contents and scroll offset of the track info dialog, saved in onSaveInstanceState and read
     * back in onCreate, so dialog 2 can be rebuilt with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrackInfoItem is the item whose info is being fetched, and trackInfoTask is the
     * running fetch; both are cleared when a result is shown, the progress dialog is cancelled or
     * the activity is destroyed.
     */
    AudioItem pendingTrackInfoItem;
    Cancelable trackInfoTask;
    /**
     * volatile, so a value written on one thread is seen by reads on another; isNewHtml compares
     * uris against it.
     */
    volatile String lastBadHtml;

    /**
     * serviceBoundFlag becomes true in onServiceConnected, while serviceBindRequested becomes true
     * as soon as bindService is called. Together they keep onStart and playTrackAt from binding
     * twice, and onStop unbinds when either is set.
     */
    private AudioService audioService;
    private boolean serviceBoundFlag = false;
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags for the cache service connection.
     */
    private boolean cacheBoundFlag;
    private boolean cacheBindRequested;
    private CacheRefreshTask cacheRefreshTask;
    private int toolbarColor;

    /**
     * Gate the sound and share actions: context groups 1, 2 and 3 act only when the matching flag
     * is true, and the share entry (group 4) is added and handled only while shareEnabled is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * The options menu keeps its share item only while this is true.
     */
    private boolean shareMenuVisible = false;

    /**
     * Null whenever the options menu has no refresh item; the spinner methods check it before
     * using it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created with the activity, so posted runnables run on the main thread; track info results
     * are moved to that thread through it.
     */
    private final Handler handler = new Handler();
    /**
     * True while track info dialog 2 is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * Rotation of the default display taken at the end of onCreate; -1 until then or when no
     * display is returned.
     */
    private int displayRotation = -1;

    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configChanging;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Tracks which visibility timeBlinker applied last.
     */
    private boolean timeCurrentHidden = false;

    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Last text passed to setStatusText, saved and restored so the title line shows it again after
     * recreation.
     */
    private String statusText;

    /**
     * One Toast reused by setRepeatMode, created on first use.
     */
    private Toast toast = null;

    /**********************************************************************************************/
    // Alternately shows and hides the current time text.
    private RepeatingTask timeBlinker = new RepeatingTask(new Runnable()
    {
        // Each run swaps the label between VISIBLE and INVISIBLE and flips the flag. INVISIBLE
        // keeps the label's layout space, so nearby views do not move while it blinks. Nothing
        // happens until the label view has been found.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (timeCurrentHidden)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                timeCurrentHidden = !timeCurrentHidden;
            }
        }
    });

    /**********************************************************************************************/
    private String buildListeningText(AudioItem item)
    {
        // Builds the share sentence for a track: the title, then album, artist and date in
        // parentheses, then the uri, all passed as the argument of R.string.listening_to. Example:
        // title "Intro", album "Show", artist "Ann" and no date give "Intro (Show, Ann) " followed
        // by the uri. Without a title only the uri is used, and a null item gives the template
        // with an empty argument.
        String content = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or date is
                // non-empty, and commas are placed only between the parts present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                        {
                            // DateParser turns the item's date text into a Date, and DateUtils
                            // formats it for the device locale with the date shown and month and
                            // weekday names abbreviated.
                            Date dnum = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, dnum.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            Date dnum = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, dnum.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            Date dnum = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, dnum.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                // This branch requires a non-empty title, so a space always separates the text
                // from the uri.
                if (title.length() > 0)
                    title += " ";

                title += item.uri;

                content = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                content = item.uri;
            }
        }

        String listeningTo = this.getString(R.string.listening_to, content);

        return listeningTo;
    }

    /**********************************************************************************************/
    private void ensureStoragePermissionThenSetRingtone(
        int idx, int type)
    {
        // The first argument is the kind of sound (1 ringtone, 2 notification, 3 alarm) and the
        // second is the track index. Both are stored first so the permission callbacks can finish
        // the job. If WRITE_EXTERNAL_STORAGE is already granted, the sound is set at once;
        // otherwise it is requested, after a rationale dialog when the system says one should be
        // shown.
        pendingPermissionIndex = idx;
        pendingPermissionType = type;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionIndex = -1;
                            pendingPermissionType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The kind is passed as the request code, so
                            // onRequestPermissionsResult receives 1, 2 or 3 and maps it back to a
                            // ringtone type.
                            ActivityCompat.requestPermissions(
                                Podcast28908.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Podcast28908.this.pendingPermissionIndex);
                            break;
                        default:
                            pendingPermissionIndex = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the rationale without a button press drops the pending pair,
                        // just like Cancel.
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                    }
                };
                showPermissionDialog(permissionRequest, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    idx);
            }
        }
        else
        {
            // Maps the kind to RingtoneManager's type: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). Example: an alarm request for track 5
            // arrives as (3, 5) and becomes setAsRingtoneOrSound(5, 4).
            switch (idx)
            {
            case 1:
                setAsRingtoneOrSound(type, 1);
                break;
            case 2:
                setAsRingtoneOrSound(type, 2);
                break;
            case 3:
                setAsRingtoneOrSound(type, 4);
                break;
            default:
                break;
            }

            // Once the sound request has been made nothing is left pending.
            pendingPermissionIndex = -1;
            pendingPermissionType = -1;
        }
    }

    /**********************************************************************************************/
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Asks the manager service to load the saved "Podcast28908_playlist.json" and passes the
        // given value as MAX_AGE_MILLISECS. The outcome returns as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent loadIntent = new Intent(
            "com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.action.LOAD",
            null, this, Podcast28908_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast28908_playlist.json");
        loadIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**********************************************************************************************/
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Clearing the task and item first marks the fetch as finished, so cancelling the progress
        // dialog afterwards does nothing. The rest is posted to handler so it runs on the main
        // thread even when the caller is a background callback: it closes progress dialog 3, fills
        // the track info fields and shows dialog 2.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {

                removeDialog(3);

                String lineBreak = System.getProperty("line.separator");

                String shoutcast = "";

                // A result is used only when it is non-null and is not the very object
                // DownloadResult.empty() returns. Its title is then added after a blank line, and
                // a five-line listener summary is built.
                if (result != null && result != DownloadResult.empty())
                {
                    if (result.getTitle().length() > 0)
                        trackInfoTitle = item.title + lineBreak + lineBreak + result.getTitle();
                    else
                        trackInfoTitle = item.title;

                    // A status of 0 reads as offline and any other value as online; the other
                    // lines format current and unique listeners, peak and maximum listeners, and
                    // bitrate through string resources.
                    shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineBreak +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineBreak +
                        getString(R.string.metadata_max_listeners, result.maxListeners)  + lineBreak +
                        getString(R.string.metadata_bitrate, result.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcast;
                // Artist, album and date are blanked, so onPrepareDialog hides those three
                // sections in this dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A newly shown dialog starts scrolled to the top of the description.
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(2);

                isNewHtml(item.uri);
            }});
    }

    /**********************************************************************************************/
    void clearTrackInfo()
    {
        // Empties every text field of the track info dialog, so a later onPrepareDialog would hide
        // every optional section and show the no-title text.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**********************************************************************************************/
    void updateTrackInfoUi()
    {
        // The next track info dialog opens at the top of its description.
        trackInfoScrollY = 0;
    }

    /**********************************************************************************************/
    void prepareTrackInfoDialog()
    {
        // Forgets the running fetch and its item, which leaves nothing for the progress dialog's
        // cancel listener to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**********************************************************************************************/
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Applies the mode in three places that must agree: the service, this playlist and the
        // "SoundBoardActivity" preferences under REPEAT_MODE, written with commit so the value is
        // stored before the method returns. A non-empty message is shown through the single reused
        // Toast, so quick repeated taps update the visible toast instead of queuing new ones.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        Playlist playlist = Podcast28908.this.playlist;
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**********************************************************************************************/
    private void showPermissionDialog(
        String permissionRequest,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by its which argument; back
        // presses and outside touches go to cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(permissionRequest)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**********************************************************************************************/
    private void setStatusText(String status)
    {
        // The title view is looked up on first use and cached; playTrackAt and onStop set the
        // cache to null so the next call looks it up again.
        statusText = status;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(status);
    }

    /**********************************************************************************************/
    private void setCurrentTimeText(String text)
    {
        // The time label is looked up on first use and kept; nothing is shown if the layout has no
        // time_current view.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**********************************************************************************************/
    private boolean isFilePresent(AudioCacheService cache, String fileName)
    {
        // True only when there is a service, a non-empty name and an existing file at the path the
        // service gives for it; the && order keeps getFilePath from being called with a null or
        // empty name.
        return cache != null && fileName != null && fileName.length() > 0 &&
            new File(cache.getFilePath(fileName)).exists();
    }

    /**********************************************************************************************/
    private boolean isNewHtml(String html)
    {
        // Returns false for null or for a uri equal to lastBadHtml, and true for anything else.
        // onPrepareDialog uses false to skip the download and show info with an empty result.
        if (html == null || html.equals(lastBadHtml))
            return false;

        return true;
    }

    /**********************************************************************************************/
    private void playTrackAt(int index)
    {
        // The playlist cursor is moved before the item is read, so the highlighted row and the
        // index sent to the service agree.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // When the adapter or service is absent, or the adapter returns no item for the index,
        // only the cursor moves and nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if (item != null && audioService != null)
        {
            // The service gets this playlist and is made active before the play command, so
            // TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setActive(true);

            Intent launch;

            launch = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            launch.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);

            if (audioCacheService != null)
            {
                // getIndex gives the saved position for the uri; only values of 0 or more are sent
                // as SEEK_TO, so a negative value means no seek is requested.
                int seekTo = audioCacheService.getIndex(item.uri);
                if (seekTo >= 0)
                {
                    launch.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
                }
            }

            startService(launch);

            // Setting the cached title view to null makes setStatusText look it up again.
            trackTitleView = null;

            // Binds only when not already bound; serviceBindRequested records the bind so onStart
            // does not repeat it and onStop undoes it.
            if (!serviceBoundFlag)
            {
                serviceBindRequested = true;
                bindService(launch, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**********************************************************************************************/
    private void setAsRingtoneOrSound(int index, int ringtoneType)
    {
        // The first argument is a track index and the second a RingtoneManager type. Each failed
        // check ends in a toast: external storage not mounted, no playlist, no item at the index,
        // a live stream, or a ringtone requested on a device whose phone type is PHONE_TYPE_NONE.
        // Otherwise SetRingtoneService gets the item, the playlist folder and the type.
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted)
        {
            AudioItem item = null;
            Playlist playlist = Podcast28908.this.playlist;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (item.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // onMobile starts as true, so an absent TelephonyManager still allows
                    // ringtones. Only a reported PHONE_TYPE_NONE blocks them, and notification and
                    // alarm sounds pass this check in every case.
                    boolean onMobile = true;
                    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                    if (telephonyManager != null)
                    {
                        int phoneType = telephonyManager.getPhoneType();
                        if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                            onMobile = false;
                    }

                    if (!onMobile && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**********************************************************************************************/
    private boolean isServicePlayingThisPlaylist()
    {
        // True only with a bound service whose playlist isSamePlaylist matches this one; transport
        // buttons and broadcast handling use it to choose between the service and the local list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**********************************************************************************************/
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Maps the three RingtoneManager types to display names. Any other value throws
        // IllegalArgumentException, so callers must pass 1, 2 or 4.
        int resId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(resId);
    }

    /**********************************************************************************************/
    private static String getAnalyticsEvent()
    {
        // Lower-cases the fixed title and appends "_event", giving "podcast_event".
        StringBuilder builder = new StringBuilder();

        final String activityTitle = "Podcast";
        String lowercase = activityTitle.toLowerCase();

        builder.append(lowercase);
        builder.append("_event");

        return builder.toString();
    }

    /**********************************************************************************************/
    private static Playlist.RepeatMode getRepeatModeDefault()
    {
        // Each loaded or expanded playlist starts with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    /**********************************************************************************************/
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**********************************************************************************************/
    private boolean canWriteSettings()
    {
        // From Android 6.0 (API 23) the user has to allow system-settings writes on a system
        // screen, and Settings.System.canWrite reports that grant; earlier releases give it at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**********************************************************************************************/
    private void requestWriteSettingsPermission(
        final int idx, final int type)
    {
        // Stores kind and track index, then explains the need in a dialog. OK opens the system
        // write-settings screen for this package, and onActivityResult continues with the storage
        // step if access was given. Cancel or dismissal drops the pending pair.
        pendingPermissionIndex = idx;
        pendingPermissionType = type;

        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                    }
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
                        // Request code 50 is the one onActivityResult checks for.
                        Podcast28908.this.startActivityForResult(intent, 50);
                    }
                    break;
                default:
                    {
                        pendingPermissionIndex = -1;
                        pendingPermissionType = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener2 = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(
                DialogInterface dialog)
            {
                pendingPermissionIndex = -1;
                pendingPermissionType = -1;
            }
        };
        showPermissionDialog(permissionRequest, listener2, cancelListener2);
    }

    /**********************************************************************************************/
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the position from the service and schedules itself again one second later on
            // the seek bar's queue, but only while the service reports playing, so the loop ends
            // by itself once playback pauses or stops. A position of -1 shows "0:00".
            if (audioService != null && seekBar != null)
            {
                int seekPos = audioService.getPosition();
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
                }
                else
                {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; the service instance is taken from its
            // serviceRef.
            final ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>)service;
            audioService = binder.serviceRef.get();
            serviceBoundFlag = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty list takes this screen's playlist and becomes
                // active. A service already holding the same list takes the lead instead: its
                // object replaces the field and the adapter's list, so both sides share one
                // current index. A different list already in the service is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        boolean syncPosition = true;
                        audioService.setActive(syncPosition);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // With the player now known, a reconciliation pass can set play marks for the
                // current track.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                    cacheRefreshTask.execute();

                // A track requested by the launch intent is played in preference to
                // startFromFirst, and both are reset once used, so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst)
                {
                    playTrackAt(0);
                    startFromFirst = false;
                }
            }

            // The menu is rebuilt in every case, since goto_current_track depends on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBoundFlag = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, IBinder service)
        {
            final ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service;
            // setCurrentFile selects the shared cache file and mergeFile adds this screen's own
            // entries; onStart repeats both on an already bound service. LOADED broadcasts naming
            // either file start another reconciliation in AudioCacheServiceReceiver.
            audioCacheService = binder.serviceRef.get();
            cacheBoundFlag = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast28908_cache.dat");
            if (audioService != null)
            {
                if (playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        boolean syncPosition = true;
                        audioService.setActive(syncPosition);
                    }
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter reads download state straight from the service through the CacheLookup
            // interface.
            if (adapter != null)
                adapter.setCacheLookup(audioCacheService);

            // A pass runs as soon as the cache is available, so stale keep flags and play marks
            // are corrected early.
            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
                cacheRefreshTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBoundFlag = false;
            // The adapter's cache lookup is removed, so no row reads from the disconnected
            // service.
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheLookup((CacheLookup)null);
        }
    };

    /**********************************************************************************************/
    private void startRefreshAnimation()
    {
        // Before the options menu exists refreshMenuItem is null, so the request is kept in
        // refreshAnimating and onCreateOptionsMenu calls this again. Once the item exists, its
        // action view becomes the refresh_progress layout and the flag is cleared.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**********************************************************************************************/
    private void stopRefreshAnimation()
    {
        // Removing the action view brings back the item's normal icon. The flag is cleared in
        // every case, so a later menu creation does not start the spinner again.
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);

        refreshAnimating = false;
    }

    /**********************************************************************************************/
    private void savePlaylist()
    {
        // The SAVE intent names only the file; the playlist itself goes through the manager's
        // static current playlist, which has to be set before startService.
        Intent saveIntent = new Intent(
            "com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.action.SAVE",
            null, this, Podcast28908_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast28908_playlist.json");
        Podcast28908_PlaylistManager.setCurrentPlaylist(Podcast28908.this.playlist);
        startService(saveIntent);
    }

    /**********************************************************************************************/
    private void refreshList()
    {
        // Attaches a new PlaylistAdapter on first use, or gives the existing one the current
        // playlist and cache service. Then it restores the saved scroll row and runs any pending
        // auto-play.
        RecyclerView myRecyclerView = recyclerView;
        if (myRecyclerView == null)
            return;

        if (myRecyclerView.getAdapter() == null)
        {
            PlaylistAdapter episodeAdapter = new PlaylistAdapter(this, this, this,
                playlist, audioCacheService, R.layout.podcast_list_row_podcast28908);
            myRecyclerView.setAdapter(episodeAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)myRecyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheLookup(audioCacheService);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePosition and is 0 when never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            LinearLayoutManager mgr = layoutManager;
            if (mgr != null)
                mgr.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when it would not interrupt a session: the service must be
            // stopped, or paused on a different playlist. Example: a service paused on this same
            // list keeps its pause, and autoPlayTrack is simply reset.
            if (autoPlayTrack >= 0)
            {
                boolean serviceIsPlayingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceIsPlayingSameList))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither an auto-play index nor startFromFirst nothing more happens.
                if (!startFromFirst)
                    return;

                boolean serviceIsPlayingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceIsPlayingSameList))
                {
                    playTrackAt(0);
                }
            }
            startFromFirst = false;
        }
    }

    /**********************************************************************************************/
    // Keeps the service's current track selected when the playlist is replaced.
    private void setCurrentTrackFromPlaylistSync(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null)
            {
                Playlist.ensureLoaded();
                // When the service's list equals this screen's current list, the index is not
                // recomputed; only the state copy and the handover below run.
                if (!existingPlaylist.equals((Object)Podcast28908.this.playlist))
                {
                    // A service list with a different identity means another playlist is playing,
                    // so the method returns without touching the service.
                    if (!existingPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's index is kept only when its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: the service list's index is -1 but its
                    // current item sits at index 4 of the new list, so the new cursor becomes 4.
                    int newIndex = existingPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(existingPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                            {
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or outside the list leaves the new list's cursor as it was.
                    if (newPlaylist.isValidIndex(newIndex))
                    {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The playback state is copied from the service in every non-returning case.
                // onCreateEpisodeContextMenu relies on playlist.playbackState to choose between Play,
                // Pause and Stop.
                newPlaylist.state = audioService.getState();
            }

            // Also reached when the service had no list, so a bound service always receives the
            // new playlist unless the identity check returned early.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**********************************************************************************************/
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is, for refreshList to scroll
            // back to; with a playlist it also stores the player state name and current track
            // index.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**********************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 returns from the system write-settings screen. Whether access was given is
        // read from canWriteSettings rather than resultCode. If it was, and a kind and track are
        // still pending, the storage-permission step runs; otherwise the pending pair is dropped.
        switch (requestCode)
        {
        case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingPermissionIndex != -1 && pendingPermissionType != -1)
                        ensureStoragePermissionThenSetRingtone(pendingPermissionIndex, pendingPermissionType);
                }
                else
                {
                    pendingPermissionIndex = -1;
                    pendingPermissionType = -1;
                }
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**********************************************************************************************/
    @Override
    protected void onDestroy()
    {
        // An unfinished track info fetch is cancelled and the references to it, its item and the
        // service are dropped before the base class tears down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**********************************************************************************************/
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**********************************************************************************************/
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        switch (v.getId())
        {
        // Play hands this list to the service and starts it at the list's current index, or at 0
        // when there is no playlist.
        case R.id.play:
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent launch = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                launch.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                launch.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                startService(launch);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null)
            {
                Intent launch = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(launch);
            }
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent launch = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(launch);
            }
            break;

        // When the service plays this list, the previous command goes to the service; otherwise
        // only the local cursor moves and rows are redrawn, with a toast when there is no
        // playlist.
        case R.id.prev:
            {
                if (isServicePlayingThisPlaylist())
                {
                    Intent launch = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(launch);
                }
                else
                {
                    Playlist p = playlist;
                    if (p != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast28908.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case R.id.next:
            {
                // Next follows the same split: a service command for this list, or a MANUAL step
                // of the local cursor and a redraw.
                if (isServicePlayingThisPlaylist())
                {
                    Intent launch = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(launch);
                }
                else
                {
                    Playlist p = playlist;
                    if (p != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Podcast28908.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case R.id.indicator_shuffle:
        {
            Playlist.ShuffleMode newMode;
            String toastMessage;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                toastMessage = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastMessage = getString(R.string.audio_shuffle_is_off);
            }
            break;
        }

        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
        // Without a playlist the mode counts as OFF, so the first tap selects ONE_TRACK for the
        // service and the preferences.
        case R.id.indicator_repeat:
        {
            Playlist.RepeatMode newMode;
            String toastMessage;
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode)
            {
            case OFF:
                newMode = Playlist.RepeatMode.ONE_TRACK;
                toastMessage = getString(R.string.repeating_current_song);
                setRepeatMode(newMode, toastMessage);
                break;
            case ONE_TRACK:
                newMode = Playlist.RepeatMode.ALL_TRACKS;
                toastMessage = getString(R.string.repeating_all_songs);
                setRepeatMode(newMode, toastMessage);
                break;
            case ALL_TRACKS:
                newMode = Playlist.RepeatMode.OFF;
                toastMessage = getString(R.string.repeat_is_off);
                setRepeatMode(newMode, toastMessage);
                break;
            default:
                break;
            }
            break;
        }

        default:
            break;
        }
    }

    /**********************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Restores saved UI state, reads the auto-play request, then gets a playlist in one of
        // three ways: wait for a load or expansion the manager is already running, start a load
        // for an expandable list, or build the list at once from resource arrays.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28908_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no colour index has been chosen yet.
        if (themeColor == -1)
            themeColor = ActivityIds.getIndex(this);

        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            boolean showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSaved;
            // The keys read here are the same ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track info fetch was running; trackInfoPending later sets the
            // load's maximum age to 0.
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // When the manager is already loading or expanding, no new request is sent; the receiver
        // applies the result, and the spinner is started to show the work in progress.
        boolean usingAutoUpdatePlaylist = Podcast28908_PlaylistManager.isLoadingOrExpanding(this);
        if (usingAutoUpdatePlaylist)
        {
            // On a fresh start both flags are computed from the resource arrays; after recreation
            // the restored values are kept.
            if (savedInstanceState == null)
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Podcast28908_track_types, R.array.Podcast28908_track_files);

            boolean isLoadingOrExpanding = Podcast28908_PlaylistManager.isLoadingOrExpanding(this);
            if (isLoadingOrExpanding)
                startRefreshAnimation();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28908_track_types, R.array.Podcast28908_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                // The maximum age is 0 while the track info dialog is shown or pending, and
                // otherwise 86,400,000 ms, that is 24 × 60 × 60 × 1000, one day.
                long refreshMillis;
                if (showingTrackInfo || trackInfoPending)
                    refreshMillis = 0;
                else
                    refreshMillis = 86400000L;

                startPlaylistLoad(refreshMillis);
            }
            else
            {
                // A non-expandable list is built here from the files, titles, descriptions and
                // types arrays and shown at once, without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast28908/podcast_playlist_386011_137436_28908";

                playlistExpander = playlistExpander.withResources(this,
                    R.array.Podcast28908_track_files, R.array.Podcast28908_track_titles,
                    R.array.Podcast28908_track_descriptions, R.array.Podcast28908_track_types);
                playlistExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.itemClassName = "com.mivorio.dev137436.app386011.Podcast28908_Episode";

                Playlist newPlaylist = playlistExpander.build();

                playlist = newPlaylist;

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        // displayRotation is set only when a default display is returned.
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**********************************************************************************************/
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        // Dialog 2 shows track info. Its inflated view is kept in trackInfoView so onPrepareDialog
        // can fill it and onSaveInstanceState can read its scroll offset. OK and cancel both clear
        // showingTrackInfo.
        case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
        // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running fetch
        // and removes the dialog, so the next showDialog(3) creates it again through
        // onCreateDialog.
        case 3:
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        removeDialog(3);
                    }
                }
            });
            return progress;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**********************************************************************************************/
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**********************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item stays only while shareMenuVisible, shown as an always-visible action with
        // the share icon; otherwise it is removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh is needed, and a spinner asked for before the
        // menu existed is started here.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**********************************************************************************************/
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Item ids are track indexes and group ids select the action, matching the menu.add calls
        // in onCreateEpisodeContextMenu; an id of -1 is left to the base class.
        int idx = menuItem.getItemId();
        if (idx == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // Group 6 keeps the item and opens progress dialog 3; onPrepareDialog then starts the
        // fetch for pendingTrackInfoItem.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(idx);
                if (item != null)
                {
                    item.isLiveStream();
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean dataChanged = false;

        switch (groupId)
        {
        // Groups 1 to 3 set the track as ringtone, notification or alarm sound when enabled.
        // Write-settings access is checked first and asked for if absent, before the
        // storage-permission step.
        case 1:
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                    ensureStoragePermissionThenSetRingtone(1, idx);
                else
                    requestWriteSettingsPermission(1, idx);
                return true;
            }
            break;
        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                    ensureStoragePermissionThenSetRingtone(2, idx);
                else
                    requestWriteSettingsPermission(2, idx);
                return true;
            }
            break;
        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    ensureStoragePermissionThenSetRingtone(3, idx);
                else
                    requestWriteSettingsPermission(3, idx);
                return true;
            }
            break;

        case 4:
            if (shareEnabled)
            {
                // Share sends the chosen track's listening text as plain text; a null item or
                // absent playlist produces an error toast instead.
                Intent shareIntent = null;
                int errorMessageResId = 0;
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(idx);
                    if (selectedItem != null)
                    {
                        String text = buildListeningText(selectedItem);
                        // The text built from the app name is used only if the listening text
                        // comes back empty.
                        if (text.length() == 0)
                            text = this.getString(R.string.listening_to, ActivityIds.getName(this, themeColor));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        errorMessageResId = R.string.error_could_not_get_selected_item;
                    }
                }
                else
                {
                    errorMessageResId = R.string.error_no_playlist;
                }

                if (errorMessageResId > 0)
                {
                    Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        case 11:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null && item.isRemote() && !item.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent from matching one made for
                        // another track.
                        final int autoplayRequestId = RequestCodes.next();
                        PendingIntent autoplayIntent = createPlayIntent(this, playlist, idx, item.title, autoplayRequestId);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Download and play applies only to remote, non-live items. A bound cache
                        // service receives the request directly; otherwise a DOWNLOAD intent to
                        // the started service carries the same uri, autoplay flag and
                        // PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Context appContext = getApplicationContext();
                            Intent launch = new Intent(
                                "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD",
                                null, appContext, AudioCacheService.class);
                            launch.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", item.uri);
                            launch.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                            launch.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(launch);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            break;

        case 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null && item.isRemote() && !item.isLiveStream())
                    {
                        // Download only, routed the same way as above, with autoplay false and no
                        // PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item.uri, false);
                        }
                        else
                        {
                            Context appContext = getApplicationContext();
                            Intent launch = new Intent(
                                "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD",
                                null, appContext, AudioCacheService.class);
                            launch.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", item.uri);
                            launch.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                            startService(launch);
                        }

                        return true;
                    }
                }
            }
            break;

        case 13:
            {
                // Cancel needs a bound cache service; without one the switch breaks and the method
                // still returns true.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
            }
            break;

        case 19:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(idx);
                    if (item != null)
                    {
                        // Delete goes to the bound service, or as a DELETE intent when it is not
                        // bound; a DELETED broadcast for a track in this list then shows a toast.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Context appContext = getApplicationContext();
                            Intent launch = new Intent(
                                "com.mivorio.dev137436.app386011.AudioCache.action.DELETE",
                                null, appContext, AudioCacheService.class);
                            launch.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", item.uri);
                            startService(launch);
                        }
                        return true;
                    }
                }
            }
            break;

        // Stream (14) and play (15) both start the track at once through playTrackAt.
        case 14:
        case 15:
            {
                playTrackAt(idx);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

        case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause applies only when this list is the service's and the index is its
                    // current track.
                    boolean pauseEnabled = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(idx);

                    if (pauseEnabled)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent launch = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(launch);
                        return true;
                    }
                }
            }
            break;

        case 17:
            {
                if (audioService != null && playlist != null)
                {
                    // Stop uses the same current-track rule as pause.
                    boolean stopEnabled = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(idx);

                    if (stopEnabled)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent launch = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(launch);
                        return true;
                    }
                }
            }
            break;

        case 18:
            {
                if (audioService != null && playlist != null)
                {
                    // Rewind seeks the current track to 0 and clears its saved progress; for any
                    // other track only the saved progress is cleared, which needs a bound cache
                    // service.
                    boolean rewindEnabled = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(idx);
                    if (rewindEnabled)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(idx), 0);

                        dataChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(idx), 0);
                        dataChanged = true;
                    }

                    if (dataChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group ends here with true, also when its conditions were not met, so the
        // base class never sees those items.
        return true;
    }

    /**********************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.share:
            {
                String sharedText = "";

                // Share prefers the service's now-playing text, skipped when it equals the
                // no_track string, followed by the current item's uri. Without a current service
                // track it uses the local current item, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String showTitle = audioService.getNowPlayingText();
                    if (showTitle != null && showTitle.length() > 0 &&
                        !showTitle.equals(getString(R.string.no_track)))
                    {
                        sharedText += getString(R.string.listening_to, showTitle);
                    }

                    AudioItem showItem = audioService.getCurrentItem();
                    if (showItem != null)
                    {
                        if (sharedText.length() > 0)
                            sharedText += " ";
                        sharedText += showItem.uri;
                    }
                }
                else if (Podcast28908.this.playlist != null &&
                    Podcast28908.this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem showItem = Podcast28908.this.playlist.getCurrentItem();
                    // buildListeningText already puts the text into the listening_to template.
                    String text2 = Podcast28908.this.buildListeningText(showItem);
                    sharedText += text2;
                }

                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_to, ActivityIds.getName(Podcast28908.this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

                startActivity(shareIntent);

                handled = true;
            }
            break;

        case R.id.preferences:
            {
                Intent appIntent = new Intent(this, PodcastPreferences.class);
                startActivity(appIntent);

                handled = true;
            }
            break;

        case R.id.goto_current_track:
            {
                boolean gotoEnabled = false;
                int playingDocidx = -1;

                Playlist p = playlist;
                if (p != null && audioService != null)
                {
                    // Opens the episode screen at the current index only when the service plays
                    // this list; the playlist is handed over through the manager's static current
                    // playlist.
                    boolean playingCurrentPlaylist = p.isSamePlaylist(audioService.getPlaylist());
                    playingDocidx = p.getCurrentIndex();
                    if (playingCurrentPlaylist && playingDocidx != -1)
                        gotoEnabled = true;
                }

                if (gotoEnabled)
                {
                    Intent episodeIntent = new Intent(this, Podcast28908_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", playingDocidx);
                    Podcast28908_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(episodeIntent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

        case R.id.refresh:
            {
                // The scroll row is saved first, since refreshList scrolls back to it once the
                // expanded list arrives.
                savePosition();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

        case R.id.repeat_mode_off:
            // Repeat entries act only when there is a playlist; without one they stay unhandled
            // and go to the base class.
            if (playlist != null)
            {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);

                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);

                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newMode, null);

                handled = true;
            }
            break;

        // Stop counts as handled even without a bound service.
        case R.id.stop:
            if (audioService != null)
            {
                Intent launch = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(launch);
            }
            handled = true;
            break;

        default:
            break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
            return true;
    }

    /**********************************************************************************************/
    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll row and player state are stored each time the screen leaves the foreground.
        savePosition();

        configChanging = false;
    }

    /**********************************************************************************************/
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**********************************************************************************************/
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled again each time it is shown. The title falls back to
        // track_has_no_title, and each optional section (artist, album, year, listener summary,
        // description) shows its heading, divider and text only when its field is non-empty;
        // otherwise all three are GONE.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                final View infoView = trackInfoView;
                if (infoView != null)
                {
                    TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() == 0)
                        {
                            String noTitle = getString(R.string.track_has_no_title);
                            textView.setText(noTitle);
                        }
                        else
                        {
                            textView.setText(titleText);
                        }
                    }

                    View artistTitle = infoView.findViewById(R.id.artist_heading);
                    View artistTitleLine = infoView.findViewById(R.id.artist_line);
                    textView = (TextView)infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistTitle != null)
                        {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistTitleLine != null)
                        {
                            artistTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistTitle != null)
                        {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistTitleLine != null)
                        {
                            artistTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = infoView.findViewById(R.id.album_heading);
                    View albumTitleLine = infoView.findViewById(R.id.album_line);
                    textView = (TextView)infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumTitle != null)
                        {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumTitleLine != null)
                        {
                            albumTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumTitle != null)
                        {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumTitleLine != null)
                        {
                            albumTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = infoView.findViewById(R.id.year_heading);
                    View yearTitleLine = infoView.findViewById(R.id.year_line);
                    textView = (TextView)infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearTitle != null)
                        {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearTitleLine != null)
                        {
                            yearTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearTitle != null)
                        {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearTitleLine != null)
                        {
                            yearTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTitleLine = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastTitle != null)
                        {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTitleLine != null)
                        {
                            shoutcastTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastTitle != null)
                        {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastTitleLine != null)
                        {
                            shoutcastTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = infoView.findViewById(R.id.description_heading);
                    View descriptionTitleLine = infoView.findViewById(R.id.description_line);
                    textView = (TextView)infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionTitle != null)
                        {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTitleLine != null)
                        {
                            descriptionTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the restored
                            // offset can take effect.
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }});
                            }
                        }
                    }
                    else
                    {
                        if (descriptionTitle != null)
                        {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionTitleLine != null)
                        {
                            descriptionTitleLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch that suits the item: Downloader for live streams,
            // AssetInfoTask for bundled assets and RemoteInfoTask for other items. Each task is
            // stored in trackInfoTask so cancelling the dialog can stop it.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.isLiveStream())
                {
                    // A uri equal to lastBadHtml skips the download and shows info with an empty
                    // result, which leaves out the listener summary.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        Downloader downloader = new Downloader(new Podcast28908$15(this, item));
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    Podcast28908$16 listener = new Podcast28908$16(this, item);
                    if (!item.isAsset())
                    {
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                    else
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;

                        try
                        {
                            String trackPath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                            String dirName = playlist != null ? playlist.folder : null;
                            if (dirName != null && !"".equals(dirName))
                                trackPath = dirName + "/" + trackPath;
                            AssetFileDescriptor afd = getAssets().openFd(trackPath);
                            infoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared before
                            // posting, so the progress dialog's cancel listener has nothing to
                            // cancel.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                                handler.post(new Podcast28908$17(this, item));
                        }
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Podcast28908$18(this));
                }
            }
        }
    }

    /**********************************************************************************************/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        // goto_current_track is visible only when the service plays this list and the list has a
        // current index, the same rule its handler checks.
        item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean enabled = false;
            Playlist p = Podcast28908.this.playlist;
            if (p != null && audioService != null)
            {
                boolean playingCurrentPlaylist = p.isSamePlaylist(audioService.getPlaylist());
                int docidx = p.getCurrentIndex();
                if (playingCurrentPlaylist && docidx != -1)
                    enabled = true;
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**********************************************************************************************/
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are checked on return. An EXPANDED status runs expansion
        // again, a SAVED status reloads the file with a one-day maximum age, and other statuses do
        // nothing.
        if (!playlistExpandable)
            return;

        AdLoader.reset();

        PlaylistStatus status = Podcast28908_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            long refreshMillis = 86400000L;
            startPlaylistLoad(refreshMillis);
        }
    }

    /**********************************************************************************************/
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**********************************************************************************************/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound kinds sent by ensureStoragePermissionThenSetRingtone,
        // mapped to RingtoneManager types 1, 2 and 4 with the pending track index. A denial or an
        // empty result array does nothing, and the pending pair is cleared in every case.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtoneOrSound(pendingPermissionType, 1);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtoneOrSound(pendingPermissionType, 2);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtoneOrSound(pendingPermissionType, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionIndex = -1;
        pendingPermissionType = -1;
    }

    /**********************************************************************************************/
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**********************************************************************************************/
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called when the activity is recreated for a configuration change, so configChanging
        // marks that the instance is going away for that reason.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**********************************************************************************************/
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View view = trackInfoView;
        // The dialog's scroll offset is read from its live view only while it shows; otherwise the
        // key is left out and onCreate reads the default 0.
        if (showingTrackInfo && view != null)
        {
            view = view.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**********************************************************************************************/
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound, with a START action and PLAYER_TYPE 2; BIND_AUTO_CREATE
        // creates it if needed. serviceBindRequested stops a second bind before the connection
        // callback arrives.
        if (!serviceBoundFlag && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound; BIND_IMPORTANT asks the system to treat it
        // as important to this client while bound. An already bound instance only has its two
        // cache files set again.
        if (!cacheBoundFlag && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Context context = getApplicationContext();
            Intent startIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, context, AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBoundFlag)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeFile("Podcast28908_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field to null, so each start and stop cycle registers each receiver once.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**********************************************************************************************/
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**********************************************************************************************/
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist that the manager is not saving already is saved before leaving, so
        // the next start can load it.
        if (playlistExpandable && !Podcast28908_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The background reconciliation is cancelled before the services it reads are released.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBoundFlag || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBoundFlag = false;
            serviceBindRequested = false;
        }

        // The adapter's cache lookup is removed before the cache service is unbound and its field
        // set to null.
        PlaylistAdapter adapter1 = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter1 != null)
            adapter1.setCacheLookup((CacheLookup)null);

        // requestSave receives the service reference before the field is set to null below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBoundFlag || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBoundFlag = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /***********************************************************************************************
    * PlaylistAdapter event handlers
    ***********************************************************************************************/
    @Override
    public final void onEpisodeClick(int position)
    {
        // Negative positions are ignored. The episode screen gets the track index as an extra,
        // while the playlist goes through the manager's static current playlist; the start is
        // wrapped in ActivityStartAction and passed to AdLoader.showInterstitial.
        if (position < 0)
            return;
        Intent intent = new Intent(Podcast28908.this, Podcast28908_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast28908_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityStartAction(this, intent));
    }

    /**********************************************************************************************/
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int index)
    {
        // Builds the per-track menu; every entry uses the track index as item id and a group id
        // that onContextItemSelected dispatches on. Without a bound cache service only the header
        // and, if enabled, share appear.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null)
            {
                boolean isCurrentTrack = true;
                // Remote, non-live tracks that are not cached yet get download and stream choices
                // that depend on their cache state.
                if (item != null && item.isRemote() &&
                    !item.isLiveStream() &&
                    !audioCacheService.isCached(item.uri))
                {
                    if (offlineCacheEnabled)
                    {
                        boolean canQueueDownload = false;
                        if (audioCacheService != null)
                        {
                            CacheItem.CacheState status = audioCacheService.getItem(item.uri);
                            // Downloading is offered only when the track is not queued,
                            // downloading, downloaded or playing; "download and play" is also left
                            // out while the track streams.
                            if (status != CacheItem.CacheState.QUEUED &&
                                status != CacheItem.CacheState.DOWNLOADING &&
                                status != CacheItem.CacheState.DOWNLOADED &&
                                status != CacheItem.CacheState.PLAYING)
                            {
                                canQueueDownload = true;
                            }
                        }
                        if (canQueueDownload)
                        {
                            if (audioCacheService.getItem(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean cancelable = false;
                    if (audioCacheService != null)
                    {
                        if (audioCacheService.getItem(item.uri) == CacheItem.CacheState.DOWNLOADING)
                            cancelable = true;
                    }

                    if (cancelable)
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState status = audioCacheService.getItem(item.uri);
                        if (status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING)
                        {
                            canStream = true;
                        }
                    }
                    if (canStream)
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrack stays true only when the service plays this list and the
                    // index is its current track.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index))
                        isCurrentTrack = false;

                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);

                    // Stop appears for the current track while it plays or is paused, and rewind
                    // when its position is above 0; other tracks get rewind only when the cache
                    // holds a positive saved index.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getIndex(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Local, live or cached tracks read the state copied into playlist.state
                    // during sync instead of asking the service.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index))
                        isCurrentTrack = false;

                    AudioService.PlaybackState state = playlist.state;

                    // Play appears unless this is the current track and it is Playing. Example: a
                    // Paused current track shows Play, Stop and, with a position above 0, Rewind,
                    // but not Pause.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack)
                    {
                        if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getIndex(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for tracks the cache reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri))
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /***********************************************************************************************
    * MivorioActivity overrides
    ***********************************************************************************************/
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28908_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean resolves = navigationHelper.isReachable(this, "material");
        return resolves;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int indicatorColor)
    {
        // -1 means no swatch colour, so toolbarColor keeps its previous value.
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    /**********************************************************************************************/
    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the four resource arrays and to write it
        // to the playlist file, with SAVE_AFTER_EXPANDING set. The outcome arrives as
        // PLAYLIST_EXPANDED or ERROR, and both paths stop the spinner started at the end.
        Intent refreshIntent = new Intent(
            "com.mivorio.dev137436.app386011.Podcast28908.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast28908_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(Podcast28908.this);
        expander.id = "Podcast28908/podcast_playlist_386011_137436_28908";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast28908_Episode";
        // Before the service runs, the manager's current playlist is set to an expander-built list
        // with this id, MANUAL origin, repeat off and the episode item class name.
        Podcast28908_PlaylistManager.setCurrentPlaylist(expander.build());

        refreshIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID",        R.array.Podcast28908_track_files);
        refreshIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID",       R.array.Podcast28908_track_titles);
        refreshIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28908_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Podcast28908_track_types);
        refreshIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast28908_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);

        startRefreshAnimation();
    }
}
