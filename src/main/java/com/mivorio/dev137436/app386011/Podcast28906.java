/*
 * Drives a podcast episode list screen. It builds a Playlist from resource arrays or asks
 * Podcast28906_PlaylistManager to load or expand one, and shows it through a PlaylistAdapter in a
 * RecyclerView. Play, pause, stop, skip, download, delete, share and ringtone requests are
 * forwarded to AudioService, AudioCacheService, SetRingtoneService and the playlist manager.
 * onStart binds the audio and cache services and registers four local broadcast receivers, and
 * onStop saves, unbinds and unregisters them, so the service fields may be null outside that
 * window and most paths check for it. Service connections and the manager's LOADED and EXPANDED
 * broadcasts replace the shared playlist field and push it into the service and adapter, and
 * CacheRefreshTask then reconciles cache states with files on disk and the player on a background
 * thread.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Row taps and long presses arrive through PlaylistAdapter's two listener interfaces, which
 * refreshList wires up by passing this activity three times to the adapter constructor. The
 * transport and mode buttons (play, pause, stop, prev, next, shuffle and repeat indicators) arrive
 * through onClick, matched by view id.
 */
public class Podcast28906 extends MivorioActivity
    implements View.OnClickListener,
                PlaylistAdapter.EpisodeClickListener,
                PlaylistAdapter.ContextMenuListener
{
    /**
     * Assigned in onCreate before onStart binds any service, so the connection callbacks and
     * broadcast receivers call getAdapter on it without a null check. The adapter it holds stays
     * null until refreshList first runs, which is why nearly every caller checks the adapter
     * rather than the view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker is shared by every instance of this screen; it is read only by
     * isParentReachable, which passes the fixed key material.
     */
    private static MivorioActivity.ParentReachabilityChecker navigationHelper = new MivorioActivity.ParentReachabilityChecker();

    /**
     * The list shown on screen. It may be a different object from the service's playlist even when
     * isSamePlaylist reports a match, so onServiceConnected swaps in the service's instance, while
     * playTrack, onClick and the manager receivers push this one into the service with
     * setPlaylist.
     */
    private Playlist playlist;
    /**
     * Saved and restored across recreation. isNewErrorPage compares live stream uris against it,
     * and a live stream whose uri equals it is shown at once with DownloadResult.empty() instead
     * of being queried again.
     */
    volatile String lastBadUrl;

    /**
     * The item whose details are being fetched. onPrepareDialog reads it to pick the fetch task,
     * onSaveInstanceState stores it when set, and a restored non-null value makes onCreate treat
     * track info as requested, which forces an immediate playlist reload.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it. showTrackInfo and prepareTrackInfo clear it without cancelling, since by then the fetch
     * has finished.
     */
    Cancelable trackInfoTask;

    /**
     * True from the moment showTrackInfo shows the info dialog until its OK button or a cancel. It
     * is saved across recreation so the dialog content is refilled, and while it is set onCreate
     * loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the info dialog, filled by showTrackInfo and saved and restored by the
     * instance state. In onPrepareDialog a null or empty string hides the matching heading, rule
     * and text; an empty title instead shows R.string.track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog reapplies it after layout, but only when a description is shown.
     */
    int trackInfoScrollY;

    /**
     * -1 means not yet looked up; onCreate fills it once from ActivityIds.getIndex, and both share
     * paths pass it to ActivityIds.getName to build their fallback text.
     */
    int titleResId = -1;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and searched by onPrepareDialog and
     * onSaveInstanceState; it is null until that dialog has been created once.
     */
    private View trackInfoView;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so a non-null field means the receiver is
     * currently registered with broadcastManager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Replaced with a new task whenever either service connects or the cache reports LOADED for
     * one of this screen's files. onStop cancels only the task held here.
     */
    private CacheRefreshTask cacheSyncTask;
    private CacheLookup cacheSnapshot;

    private int cachedFlags = -536870913;
    private int cachedFlagsMask = -536870913;

    /**
     * Obtained in onCreate. Every receiver goes through this LocalBroadcastManager, so they hear
     * only broadcasts sent through it inside the app process, not system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by progressUpdater and the POSITION_CHANGED handler only while non-null; onStop sets
     * it to null so updates stop reaching a screen that is not visible.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setStatusText. playTrack and onStop set it to null so the next status
     * update finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; blinkTask toggles its visibility only once it has been
     * found.
     */
    private TextView timeCurrentView;

    /**
     * audioBound turns true when the connection callback arrives, while audioBindRequested is set
     * as soon as bindService is called. onStart checks both so it never binds twice while the
     * first bind is pending, and onStop unbinds if either is set, even when the callback never
     * came.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair for the cache service. onServiceDisconnected clears only cacheBound, so
     * cacheBindRequested stays set and onStart does not issue a second bind.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart; the intents and
     * service fields set by this screen carry the player type value 2 instead.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Held only while the options menu includes the refresh action, and set to null when
     * onCreateOptionsMenu removes it. While null, startRefreshAnimation can only record
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once refreshItem is found. Saved and restored with the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the list is expandable; onCreateOptionsMenu keeps the refresh item only while it is
     * true.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe tracks that the playlist manager has to expand. It
     * chooses the loading path in onCreate, whether onStop saves the list, and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next onServiceConnected or refreshList plays track 0, and both clear it after
     * one use. onCreate sets it to false.
     */
    private boolean playFromStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Both taken from the ServiceBinder in the connection callbacks. audioService is set to null
     * in onDestroy and audioCacheService when onStop unbinds, so any callback may see null here.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Static, so shared by every instance, and false unless set elsewhere. It gates the download
     * and download-and-play entries of the row context menu.
     */
    private static boolean downloadEnabled;

    /**
     * Each flag gates the matching branch of onContextItemSelected; shareAllowed also decides
     * whether onCreateEpisodeContextMenu adds the share entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Chooses in onCreateOptionsMenu between showing the share item as a toolbar icon and removing
     * it from the menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * The visibility to apply on the next blinkTask run; each run applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * through it by showTrackInfo and the fetch paths run there and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Created on the first repeat-mode message and then reused, so repeated changes update one
     * Toast's text instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * The last text put into the title view; saved in onSaveInstanceState and re-applied in
     * onCreate through setStatusText.
     */
    private String statusText;

    /**
     * Set in onToolbarSwatchReady whenever the colour passed in is not -1.
     */
    private int toolbarColor;

    /**
     * Row to play automatically, from the AutoPlayTrack intent extra, with -1 meaning none.
     * onServiceConnected or refreshList consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * The ringtone action (1, 2 or 3, equal to MENU_GROUP_RINGTONE, MENU_GROUP_NOTIFICATION and
     * MENU_GROUP_ALARM) and the row waiting on a permission. -1 means nothing is pending;
     * dismissing either permission dialog, a denied write-settings grant and every permission
     * result reset both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Runs on connection to AudioService: stores the service, reconciles its playlist with the one
     * shown here, starts a cache sync, and consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bound to AudioService, cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // audioBound is set even if the reference yields null; the block below checks
            // audioService before using it.
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;

            // Without a playlist yet, for example while an expandable list is still loading, only
            // the menu is invalidated; the manager receivers push the list to the service once it
            // arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a different non-empty list, neither branch runs
                // and the service keeps its own list; only the cache sync and auto-play steps
                // follow.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist yet, so give it ours.

                    audioService.setPlaylist(playlist);
                    // Every request from this screen sets playerType to 2, matching the
                    // PLAYER_TYPE extra the intents carry.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service has the same playlist loaded, so switch to its instance.

                    playlist = servicePlaylist;

                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // Update the list to show play state and buttons.

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The sync reads audioService and playlist, so starting it after they are settled
                // lets cached states reflect the service's now-playing item.
                cacheSyncTask = new CacheRefreshTask();

                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // autoPlayTrack wins over playFromStart. playTrack needs the adapter; without one
                // it only moves the list's current index, yet the request is cleared here either
                // way.
                if (autoPlayTrack >= 0)
                {
                    // Set to autoPlayTrack
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                }
                else if (playFromStart)
                {
                    // Set to first track
                    playTrack(0);
                    playFromStart = false;
                }
            }

            // The app menu possibly needs a refresh now.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Runs on connection to AudioCacheService: selects the cache files, hands the service to the
     * adapter as its cache lookup, and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // audio_cache.dat is made current and then Podcast28906_cache.dat merged into it;
            // onStart repeats the same pair when the service is already bound, so the files are
            // set up the same way on every start.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast28906_cache.dat");

            // See if the notification status needs to be updated

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                // The adapter reads each row's cache state through this lookup.
                // onServiceDisconnected and onStop detach it so rows stop querying a service that
                // is gone.
                adapter.setCacheLookup(audioCacheService);
            }

            // Started even when audioService is still null; the sync then takes its file-only
            // branch.
            cacheSyncTask = new CacheRefreshTask();

            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheBindRequested stays set here, so onStart will not bind a second time.
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheLookup((CacheLookup)null);
            }
        }
    };

    // Toggles the visibility of the current time display.

    private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // Applies the stored visibility and then flips it, so two runs make one full blink
                // of the time display.
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time display once a second while playing.

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                // A position of -1 goes to the seek bar unchanged but is shown as 0:00 in the time
                // display.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatMillis(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Reposts itself only while the service plays, so a paused or stopped service ends
                // the loop after this update.
                if (audioService.isPlaying())
                    seekBar.postDelayed(Podcast28906.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds a PendingIntent that starts AudioService with PLAY for the given row, carrying the
     * playlist id, the manager's action prefix, an optional title and a second PendingIntent that
     * starts Podcast28906_PlaylistManager loading Podcast28906_playlist.json. It is used for
     * download-and-play, where it travels with the download request to the cache service.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String playlistName, int requestCode)
    {
        Intent playIntent = new Intent(
            "com.mivorio.dev137436.app386011.audio.action.PLAY", null, context, AudioService.class);

        playIntent.putExtra(
            "com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);

        playIntent.putExtra(
            "com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

        // A null playlist simply leaves out the PLAYLIST_ID extra.
        if (playlist != null)
        {
            playIntent.putExtra(
                "com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra(
            "com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", Podcast28906_PlaylistManager.getActionPrefix());

        // A null or empty name leaves out the TITLE extra.
        if (playlistName != null && ! playlistName.isEmpty())
        {
            playIntent.putExtra(
                "com.mivorio.dev137436.app386011.extra.TITLE", playlistName);
        }

        Intent plmIntent = Podcast28906_PlaylistManager.createLoadIntent(context, "Podcast28906_playlist.json");

        // A fresh code from RequestCodes.next keeps this pending intent apart from others for the
        // same service; the system treats equal intents with equal codes and flag 0 as one
        // PendingIntent.
        PendingIntent plmPendingIntent = PendingIntent.getService(
            context, RequestCodes.next(), plmIntent, 0);

        playIntent.putExtra(
            "com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", plmPendingIntent);

        // The caller supplies requestCode, so each download-and-play request gets its own
        // PendingIntent and keeps its own TRACK_INDEX.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds "title (album, artist, date) uri" from whichever parts are non-empty and wraps it in
     * R.string.listening_to. Example: title Intro, empty album, artist Ann, empty date and uri
     * a.mp3 give "Intro (Ann) a.mp3". Without a title the bare uri is used, and a null item
     * formats an empty string.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String trackDate = item.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = trackDate != null && trackDate.length() > 0;

                // Parentheses are added only when at least one of album, artist or date exists, so
                // a title alone becomes "title uri".
                if (hasAlbum || hasArtist || hasDate)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasDate)
                        {
                            // The stored date string is parsed by DateParser and reformatted as an
                            // abbreviated date in the device locale, appended after a comma.
                            Date date = DateParser.parse(trackDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasDate)
                        {
                            Date date = DateParser.parse(trackDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date date = DateParser.parse(trackDate);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // In this branch the title is never empty, so the uri always follows after a
                // single space.
                result = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                result = item.uri;
            }
        }

        return getString(R.string.listening_to, result);
    }

    // Sets the ringtone if storage permission is granted, otherwise asks for it first.

    private void ensureStoragePermission(int mode, int trackIndex)
    {
        // Stored first because the dialog listeners and onRequestPermissionsResult run later and
        // need to know which action and row to finish.
        permissionRequestCode = mode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted. Should we explain why it's required?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show the explanation in a dialog and then make the request.

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the action number 1, 2 or 3, which
                                    // onRequestPermissionsResult maps back to a RingtoneManager
                                    // type.
                                    ActivityCompat.requestPermissions(Podcast28906.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                    break;

                                // Cancel, and any other button value, abandon the pending action.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // Request the permission directly.

                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    mode);
            }
        }
        else
        {
            // With the permission already held the action runs at once; a mode other than 1, 2 or
            // 3 does nothing.
            switch (mode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared only on this path; while a system permission request is outstanding both
            // values stay set for onRequestPermissionsResult.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Podcast28906_PlaylistManager to load Podcast28906_playlist.json, passing the max age it
     * accepts. PlaylistManagerReceiver handles the outcome, showing the list on PLAYLIST_LOADED
     * and calling expandPlaylist on PLAYLIST_NOT_LOADED. 86400000 ms is 24 × 60 × 60 × 1000, one
     * day.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
            "com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.action.LOAD",
            null, this, Podcast28906_PlaylistManager.class);

        intent.putExtra(
            "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME",
            "Podcast28906_playlist.json");
        intent.putExtra(
            "com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Finishes a fetch (or a skipped live query passed DownloadResult.empty()). It clears the task
     * and pending item at once, then posts the dialog work through handler so it runs on the main
     * thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the managed progress dialog, so it is not restored
                    // after recreation and a later showDialog builds a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;
                    String title;

                    // DownloadResult.empty() is compared by reference and means a live stream was
                    // not queried. Only a real result adds the listener, peak, max and bitrate
                    // lines.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String separator = System.getProperty("line.separator");

                        // Format shoutcast metadata into a multi-line text to show in the
                        // track info dialog.

                        title = result.getTitle().length() > 0
                                            ? item.title + separator + separator + result.getTitle()
                                            : item.title;


                        // A status of 0 selects the offline text and any other value the online
                        // one.
                        String statusMessage = getString(result.status != 0
                                                            ? R.string.metadata_status_online
                                                            : R.string.metadata_status_offline);

                        String currentListeners = getString(R.string.metadata_current_listeners,
                                                            new Object[] { result.currentListeners, result.uniqueListeners });
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                                            new Object[] { result.peakListeners });
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                                            new Object[] { result.maxListeners });
                        String bitrate = getString(R.string.metadata_bitrate,
                                                            new Object[] { result.bitrate });

                        // Five lines joined by the platform line separator, so in this branch the
                        // shoutcast text is never empty and its section is shown.
                        shoutcastText =
                            statusMessage + separator +
                            currentListeners + separator +
                            peakListeners + separator +
                            maxListeners + separator +
                            bitrate;
                    }
                    else
                    {
                        title = item.title;
                        shoutcastText = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blanked here, so those sections are
                    // hidden; only title, shoutcast text and description can appear in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item starts at the top; only recreation restores a saved scroll
                    // position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Blanks every dialog text, after which onPrepareDialog would hide all optional sections and
     * show the no-title text.
     */
    void resetTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the references to the current fetch without cancelling it.
     */
    void prepareTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The same click listener serves both buttons, so callers switch on which; back or a touch
     * outside reaches cancelListener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, okCancelListener)
            .setNegativeButton(android.R.string.cancel, okCancelListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * True for any non-null uri other than lastBadUrl. A null uri gives false, and while
     * lastBadUrl is null every non-null uri counts as new.
     */
    private boolean isNewErrorPage(String url)
    {
        boolean result = url != null && ! url.equals(lastBadUrl);
        return result;
    }

    /**
     * Records the pending action and row, then explains the write-settings need in a dialog. OK
     * opens the system settings screen; cancel or back clears the pending action.
     */
    private void requestWriteSettingsPermission(final int code, final int trackIndex)
    {
        permissionRequestCode = code;
        pendingTrackIndex = trackIndex;

        // Setting the ringtone needs the Write Settings permission.

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    Intent intent;

                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens this package's write-settings page. The user returns through
                            // onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which rechecks
                            // canWriteSettings and continues with ensureStoragePermission.
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Applies mode to the service and to the shown list, stores its enum name under REPEAT_MODE in
     * PREFS_FILE, and shows statusText as a toast when it is non-empty. Menu choices pass null, so
     * they change the mode silently; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE,
                SHARED_PREFS_MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // commit writes synchronously on the calling thread, so the stored mode is on disk
                // before the toast appears.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            if (statusText != null && statusText.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track
    // when the service is already playing the same list.

    private void applyLoadedPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist skips the remapping and just receives the new list below.
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();

                // When the service already holds the same object as playlist, its current index is
                // left alone and only the state is copied.
                if (! servicePlaylist.equals((Object) playlist))
                {
                    // A service holding a different list keeps it: the method returns before
                    // setPlaylist, so the new list is not handed over.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service list's index is trusted only when its item matches the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // equality and then by uri. Example: index -1 with the playing item found at 6
                    // of the new list makes 6 the current index; no match leaves -1, which
                    // isValidIndex screens out below.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the service's playback state, which the row context menu and
                // savePlaybackState later read from playlist.state.
                newPlaylist.state = audioService.getState();
            }

            // Reached whenever the service exists, the new list is non-null and the early return
            // was not taken.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * True only when the service is connected and isSamePlaylist matches its list to this one.
     * AudioServiceReceiver ignores every broadcast otherwise, and prev/next use it to choose
     * between the service and stepping the local list.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if (audioService != null && playlist != null)
        {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Stores the text even when the view cannot be found, so onSaveInstanceState still saves it.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the list's current index, hands the list to the service and starts PLAY for that row;
     * when the cache service holds a value of 0 or more for the item's uri, that value is sent as
     * SEEK_TO. It binds the service if not bound yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter, or when the adapter returns null,
        // nothing is sent to the service.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);

            // Resume from the position saved in the cache, if any.

            if (audioCacheService != null)
            {
                int currentPosition = audioCacheService.getIndex(item.uri);

                if (currentPosition >= 0)
                {
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", currentPosition);
                }
            }

            // A started service is not destroyed by onStop's unbind, so playback can continue
            // after the screen goes away; the bind below reuses the same intent.
            startService(playIntent);
            // Forces the next setStatusText call to look the view up again.
            trackTitleView = null;

            if (! audioBound)
            {
                audioBindRequested = true;

                bindService(playIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks external storage, the playlist and the item, then starts SetRingtoneService with the
     * item, the list's folder and the RingtoneManager type; each failed check shows a long toast
     * instead. SetRingtoneReceiver is registered for the service's RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsRingtone(int index, int which)
    {
        String state = Environment.getExternalStorageState();
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (storageAvailable)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused with a toast naming
                    // the sound type.
                    if (item.source.isLive())
                    {
                        String typeName = getRingtoneTypeName(which);

                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. Only a device reporting
                        // PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE; example: a
                        // device with no phone radio choosing notification or alarm still passes,
                        // but ringtone gets the unable_to_set_ringtone_on_wifi toast.
                        boolean isPhone = telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        boolean alertTypeOK = isPhone || (which != RingtoneManager.TYPE_RINGTONE);

                        if (alertTypeOK)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", which);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(which);

            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Evaluates to podcast_event: the lowered prefix joined to the suffix with an underscore.
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_" + "event";
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned; from API 23 on
     * Settings.System.canWrite decides per app.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    //=============================================================
    // Constants
    //=============================================================

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Named preferences file; setRepeatMode writes REPEAT_MODE here, while savePlaybackState and
     * refreshList use getPreferences, the activity's own file, for listIndex and the playback
     * state.
     */
    private static final String PREFS_FILE = "com.mivorio.dev137436.app386011.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // 0 = MODE_PRIVATE
    private static final int SHARED_PREFS_MODE_PRIVATE = 0;

    /**
     * onActivityResult matches on this code alone, so no other startActivityForResult call
     * reaching this activity may use 50.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Group ids select the action in onContextItemSelected. The first three also serve as
     * ensureStoragePermission modes and as permission request codes decoded in
     * onRequestPermissionsResult, so they must stay 1, 2 and 3.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE_SONG = 4;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND_OR_RESTART = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOADED_FILE = 19;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;

    //=============================================================
    // Lifetime Management
    //=============================================================

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the list view, restores dialog and refresh state, reads the auto-play extra, then
     * either builds a fixed playlist from resource arrays or has the playlist manager load an
     * expandable one; services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast28906_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not change its own size, letting it skip a full
        // layout on adapter updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleResId == -1)
        {
            // Looked up only while still at -1.
            titleResId = ActivityIds.getIndex(this);
        }

        boolean trackInfoRequested = false;

        if (savedInstanceState != null)
        {
            // A saved pendingTrackItem also counts as a request, which makes the playlist load
            // below use a max age of 0.
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                trackInfoRequested = true;
            }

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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the extra is absent; consumed once by onServiceConnected or refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // While the playlist manager is not loading or expanding, an expandable list is loaded through the
        // manager. Otherwise the list is built at once from the resource arrays, using the same id
        // and modes as expandPlaylist.
        if (! Podcast28906_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28906_track_types,
                    R.array.Podcast28906_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload right away while track info is showing or pending,
                // otherwise only when the saved playlist is older than a day.

                loadPlaylist(! showingTrackInfo && ! trackInfoRequested ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast28906/podcast_playlist_386011_137436_28906";

                Playlist.PlaylistExpander tracks = expander.withResources(
                        this,
                        R.array.Podcast28906_track_files,
                        R.array.Podcast28906_track_titles,
                        R.array.Podcast28906_track_descriptions,
                        R.array.Podcast28906_track_types);

                tracks.origin = Playlist.PlaylistOrigin.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "com.mivorio.dev137436.app386011.Podcast28906_Episode";

                playlist = tracks.build();
                // refreshList creates the adapter here. Services are not bound yet on a fresh
                // start, so its auto-play step waits for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, the flags are recomputed only on a fresh start; after
            // recreation the saved values stand and the list is taken from the manager's broadcast
            // in PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast28906_track_types,
                    R.array.Podcast28906_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Podcast28906_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet, so this only records startProgressWhenReady for
                // onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // The volume keys control the media volume.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private int displayRotation = -1;

    /**
     * Binds both services and registers the four receivers; each step is guarded by its flags or
     * field so a repeated onStart without onStop does nothing twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (! audioBound && ! audioBindRequested)
        {
            audioBindRequested = true;

            // The audio service is only bound here; play requests start it later with
            // startService.
            Intent audioIntent = new Intent(
                "com.mivorio.dev137436.app386011.audio.action.START",
                null, Podcast28906.this, AudioService.class);

            audioIntent.putExtra(
                "com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound && ! cacheBindRequested)
        {
            cacheBindRequested = true;

            // Started before binding so the cache service keeps running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            Intent cacheIntent = new Intent(
                "com.mivorio.dev137436.app386011.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent,
                cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast28906_cache.dat");
        }

        // The receivers are registered here and unregistered in onStop, so cache, player, ringtone
        // and playlist broadcasts reach this screen only while it is started.
        if (audioCacheReceiver == null)
        {
            // Register for download progress and completion notifications

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
            {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Order matters: the playlist is saved while the field is intact, the sync task is cancelled
     * before the services it reads go away, and the adapter's cache lookup is detached and
     * requestSave issued before the cache service is unbound.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (! Podcast28906_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested)
        {
            // unbindService throws when nothing is bound, hence the check. Both flags
            // are reset so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.setCacheLookup((CacheLookup)null);
        }

        // Called while audioCacheService still refers to the bound service; it is set to null just
        // below.
        AudioCacheService.requestSave(this, audioCacheService);

        // unbindService throws when nothing is bound to this connection, hence the check; clearing
        // both flags lets the next onStart bind again.
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // We don't update these views when not on screen.

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels an outstanding fetch so its result does not try to show a dialog on a destroyed
     * activity, then drops the item and service references.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * savePlaybackState stores the list position and state every time the screen loses focus, so
     * refreshList can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Back from stopped, an expandable list is refreshed: EXPANDED status runs expandPlaylist
     * again and SAVED reloads with a one-day max age; any other status leaves the list as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast28906_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes every key onCreate reads back; pendingTrackItem is stored only when set, so an absent
     * key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Parcelable, so the whole item survives recreation and onCreate can resume the request.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog.

        if (showingTrackInfo && trackInfoView != null)
        {
            // Read from the live view because trackInfoScrollY is not updated while the user
            // scrolls.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    //=============================================================
    // Callbacks
    //=============================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only canWriteSettings is checked, not resultCode, to decide whether the write-settings
        // step succeeded.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // On success the stored action continues with the storage permission step; a
                // denial abandons it.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the ones ensureStoragePermission passes and map to ringtone,
        // notification and alarm, using the row kept in pendingTrackIndex. A denial, or empty
        // grantResults when the request was cancelled, leaves the sound unchanged.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed on to the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds each managed dialog once per id; the contents are filled in onPrepareDialog every
     * time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent and kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so recreation does not reopen the
                            // dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling cancels the running fetch and removes the dialog; with no
                        // task running, nothing happens.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Refills the info dialog from the saved texts, or for the progress dialog starts the fetch
     * that will later call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // A null or empty title shows R.string.track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Each optional section (artist, album, year, shoutcast and description) shows its
                // heading, rule and text only when its string is non-empty; otherwise all three
                // are set to GONE so no empty heading remains.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view has been laid out.

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Showing the progress dialog is what starts the fetch. Live streams go to Downloader
            // with the uri, assets to AssetInfoTask with a file descriptor, and anything else to
            // RemoteInfoTask with the uri.
            final AudioItem item = pendingTrackItem;

            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A live stream whose url equals lastBadUrl is shown at once with
                    // DownloadResult.empty() instead of being queried again.
                    if (isNewErrorPage(item.uri))
                    {
                        pendingTrackItem = item;

                        // The listener is built from this activity and the item and handed to the
                        // Downloader.
                        Downloader shoutcastTask = new Downloader(new Podcast28906$15(this, item));

                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                pendingTrackItem = item;

                Podcast28906$16 listener = new Podcast28906$16(this, item);

                // Non-live items share one Podcast28906$16 listener, built just above from the
                // activity and item, whichever task runs.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when it is non-empty. Example:
                        // folder pods and uri ep1.mp3 open pods/ep1.mp3; a null or empty folder
                        // opens ep1.mp3.
                        String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the path is missing or the asset is
                        // stored compressed.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // Both references are cleared before Podcast28906$17 is posted, so the
                        // dialog's cancel listener finds no task to cancel.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Podcast28906$17(this, item));
                        }

                        return;
                    }
                }

                // Remote and other non-asset items are queried by uri.
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }

            // With no pending item, Podcast28906$18 is posted through handler instead of starting
            // a fetch.
            if (handler != null)
            {
                handler.post(new Podcast28906$18(this));
            }
        }
    }

    /**
     * Inflates the options menu, then shows share as a toolbar icon or removes it, and keeps or
     * removes the refresh item depending on needRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);

            // Show the Share button as a toolbar icon.

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured so startRefreshAnimation and stopRefreshAnimation can swap its
        // action view; a start requested earlier is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only while the service plays this list and the list has a
     * current index; supportInvalidateOptionsMenu after service connections and playlist loads
     * reruns this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            boolean visible = false;

            if (playlist != null && audioService != null)
            {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (isPlaying && index != -1)
                {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeats the ad load into the same content layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 means no colour was supplied, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int swatchType)
    {
        if (defaultColor != -1)
        {
            toolbarColor = defaultColor;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28906_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The check is delegated to the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns true for handled items; shuffle items, repeat items without a playlist and unknown
     * ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // Saves the scroll position and state before the manager rebuilds the list, so
            // refreshList can scroll back after PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Opens Podcast28906_Episode on the playing row; FLAG_ACTIVITY_CLEAR_TOP clears any
            // screens above an existing instance in the back stack instead of stacking a new one
            // on top.
            case R.id.goto_current_track:

                // Find current episode and go to Detail view.

                if (playlist != null && audioService != null)
                {
                    Playlist sPlaylist = audioService.getPlaylist();
                    boolean isPlaying = playlist.isSamePlaylist(sPlaylist);
                    int index = playlist.getCurrentIndex();

                    if (isPlaying && index != -1)
                    {
                        intent = new Intent(this, Podcast28906_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast28906_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }

                // Reached when nothing from this list is playing or the service is not connected.
                intent = null;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:

                // If currently playing a song, share it. Otherwise, share the current track of the list.

                String shareText = "";
                String defaultText = "";

                // Example: now-playing text Ep 3 and uri e3.mp3 give the listening_to text for Ep
                // 3 followed by " e3.mp3"; text equal to R.string.no_track is skipped, leaving
                // just the uri.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track)))
                    {
                        defaultText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null)
                    {
                        if (defaultText.length() > 0)
                            defaultText += " ";

                        defaultText += item1.uri;
                    }
                }
                else if (playlist != null)
                {
                    // Without a playing track, the list's current item is formatted with
                    // formatTrackLabel.
                    int position = playlist.getCurrentIndex();

                    if (position != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        defaultText = formatTrackLabel(currentItem);
                    }
                }

                // The fallback names the activity through ActivityIds.getName and titleResId.
                if (defaultText.length() == 0)
                {
                    defaultText = getString(R.string.listening_to,
                            ActivityIds.getName(this, titleResId));
                }

                shareText = defaultText;

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;

            // Shuffle items are passed on to the superclass by leaving handled false.
            case R.id.shuffle_mode_off:
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled ids reach the superclass; handled ones never do.
        handled = handled || super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Dispatches the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Podcast28906.this, audioService.getClass());
                    // Without a playlist index 0 is sent; with one, its current index, which may
                    // be -1.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list it steps itself; otherwise only the shown
                // list's current index moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Mirrors prev: the service steps when it plays this list, otherwise the list
                // advances with AdvanceMode.MANUAL and rows are redrawn.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffle = getShuffleMode();

                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast each step; with no
                // playlist it starts from OFF, so the first tap chooses ONE_TRACK and
                // setRepeatMode updates only the service and preferences.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat)
                {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeat, message);
                        break;

                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        String message1 = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeat, message1);
                        break;

                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        String message2 = getString(R.string.repeat_is_off);
                        setRepeatMode(repeat, message2);
                        break;
                }
            }
        }
    }

    /**
     * Decodes the row context menu: the item id is the row index and the group id the action, as
     * set in onCreateEpisodeContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Rows add their context items with the row position as item id (see
        // onCreateEpisodeContextMenu). The id is an index into playlist here, and the group id
        // selects the action.
        int index = item.getItemId();

        // RecyclerView.NO_POSITION is -1; such items are not from a row and go to the superclass.
        if (index != RecyclerView.NO_POSITION)
        {
            handled = true;
            Intent intent;

            switch (item.getGroupId())
            {
                // Builds a plain-text share for the chosen row; a missing item or list shows an
                // error toast instead.
                case MENU_GROUP_SHARE_SONG:
                    if (shareAllowed)
                    {
                        intent = null;
                        int resId;

                        if (playlist != null)
                        {
                            AudioItem episode = playlist.getItem(index);

                            if (episode != null)
                            {
                                String shareText = formatTrackLabel(episode);

                                // A fallback naming the activity through ActivityIds.getName, used
                                // when the formatted label comes back empty.
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            ActivityIds.getName(this, titleResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the fetch.
                case MENU_GROUP_GET_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem episode = playlist.getItem(index);

                        if (episode != null)
                        {
                            episode.source.isLive();

                            // Show a waiting dialog; the track info is loaded when it is prepared.

                            pendingTrackItem = episode;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem episode = playlist.getItem(index);

                        // Only remote, non-live items can be downloaded. A bound cache service is
                        // called directly; otherwise an intent starts the service with DOWNLOAD,
                        // FROM_URI and AUTOPLAY false.
                        if (episode != null && episode.isRemote() && ! episode.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(episode.uri, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                    "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra(
                                    "com.mivorio.dev137436.app386011.extra.FROM_URI", episode.uri);
                                cacheIntent.putExtra(
                                    "com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem episode = playlist.getItem(index);

                        if (episode != null && episode.isRemote() && ! episode.source.isLive())
                        {
                            // A fresh request code per download gives each pending play intent its
                            // own identity.
                            int requestCode = RequestCodes.next();
                            final PendingIntent pendingIntent = createPlayIntent(this,
                                playlist, index, episode.title, requestCode);

                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // The pending play intent travels with the download, whether
                                    // passed to the bound service or put in the AUTOPLAY_INTENT
                                    // extra below.
                                    audioCacheService.startDownload(episode.uri,
                                            false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra(
                                            "com.mivorio.dev137436.app386011.extra.FROM_URI", episode.uri);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem episode = playlist.getItem(index);

                        if (episode != null)
                        {
                            audioCacheService.cancelDownload(episode.uri);
                        }
                    }
                    break;

                // Stream and play both go through playTrack, which sends any stored cache value as
                // SEEK_TO.
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the current row of the list the service plays;
                    // other rows do nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrent(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            intent = new Intent(audioService.getPauseAction(), null,
                                Podcast28906.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrent(index))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            intent = new Intent(audioService.getStopAction(), null,
                                Podcast28906.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // The current row of the playing list seeks to 0 and has its cached progress
                // zeroed; any other row only has its cached progress zeroed. Without the cache
                // service a non-current row does nothing and the list is not redrawn.
                case MENU_GROUP_REWIND_OR_RESTART:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isThisTrack = playlist.isCurrent(index);
                        boolean doRestart = isPlaying && isThisTrack;
                        boolean didIt = false;

                        if (doRestart)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(index);
                                audioCacheService.setProgress2(uri, 0);
                            }

                            didIt = true;
                        }
                        else if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(index);
                            audioCacheService.setProgress2(uri, 0);
                            didIt = true;
                        }

                        if (didIt)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // A bound cache service deletes directly; otherwise an intent with DELETE and
                // FROM_URI starts it.
                case MENU_GROUP_DELETE_DOWNLOADED_FILE:
                    if (playlist != null)
                    {
                        AudioItem episode = playlist.getItem(index);

                        if (episode != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(episode.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev137436.app386011.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.mivorio.dev137436.app386011.extra.FROM_URI", episode.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Write-settings comes first, then storage; both paths record MENU_GROUP_RINGTONE
                // and the row so the flow can resume from onActivityResult or
                // onRequestPermissionsResult.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(MENU_GROUP_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, index);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(MENU_GROUP_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(MENU_GROUP_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, index);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Every entry uses the row position as its id and the action as its group, which
     * onContextItemSelected decodes. Without a bound cache service only the header and, if
     * allowed, the share entry appear.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            // Show the title of the track in the context menu title bar

            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null)
            {
                boolean isThisTrack;

                // Remote items that are neither local files nor cached get download, stream and
                // transport entries driven by their cache state; the else branch covers local,
                // asset and cached items using the list's playback state.
                if (item != null && item.isRemote() && ! item.isLocalFile()
                        && ! audioCacheService.isCached(item.uri))
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheState itemState = audioCacheService.getItem(item.uri);
                        // Example: a state of NONE or STOPPED allows download, while QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING hide it.
                        boolean canDownload = itemState != CacheItem.CacheState.QUEUED
                                && itemState != CacheItem.CacheState.DOWNLOADING
                                && itemState != CacheItem.CacheState.DOWNLOADED
                                && itemState != CacheItem.CacheState.PLAYING;

                        if (canDownload)
                        {
                            // Download and play is offered only when the item is not streaming
                            // right now.
                            if (audioCacheService.getItem(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the cache reports DOWNLOADING.
                    boolean isDownloading = audioCacheService.getItem(item.uri) == CacheItem.CacheState.DOWNLOADING;

                    if (isDownloading)
                    {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = audioCacheService.getItem(item.uri);
                    // Stream is hidden while the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;

                    if (canStream)
                    {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // True only for the current row of the list the service is playing.
                    isThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position);

                    if (isThisTrack && audioService.isPlaying())
                    {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isThisTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                        // Rewind needs a position above 0 for the playing track, or a stored cache
                        // value above 0 for any other row.
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(MENU_GROUP_REWIND_OR_RESTART, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(item.uri) > 0)
                    {
                        menu.add(MENU_GROUP_REWIND_OR_RESTART, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    isThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(position);

                    // Reads the state that applyLoadedPlaylist copied from the service onto the
                    // list.
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered for every row except the current one while it is playing.
                    if (! isThisTrack || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isThisTrack)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(MENU_GROUP_REWIND_OR_RESTART, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(item.uri) > 0)
                    {
                        menu.add(MENU_GROUP_REWIND_OR_RESTART, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items the cache holds.
                    if (item != null && audioCacheService.isCached(item.uri))
                    {
                        menu.add(MENU_GROUP_DELETE_DOWNLOADED_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Added last, so share stays at the bottom of the menu.
            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE_SONG, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored. The intent carries only TRACK_INDEX, so the list itself is
     * published through setCurrentPlaylist, and the start goes through AdLoader.showInterstitial
     * with an ActivityStartAction.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast28906_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast28906_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityStartAction(
            Podcast28906.this, intent));
    }


    /**
     * Starts a rebuild of the list by Podcast28906_PlaylistManager from the resource arrays,
     * saving to Podcast28906_playlist.json afterwards, and starts the refresh animation;
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stop it again.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast28906_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Podcast28906/podcast_playlist_386011_137436_28906";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast28906_Episode";

        // A playlist built with this screen's id, origin, shuffle, repeat and item class is
        // published to the manager before the EXPAND request is sent.
        Podcast28906_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast28906_track_files);

        intent.putExtra(
            "com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast28906_track_titles);

        intent.putExtra(
            "com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast28906_track_descriptions);

        intent.putExtra(
            "com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast28906_track_types);

        intent.putExtra(
            "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME",
            "Podcast28906_playlist.json");

        // With this flag the manager saves the expanded list itself, so the EXPANDED handler does
        // not call savePlaylist.
        intent.putExtra(
            "com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and otherwise swaps the list and cache lookup into it,
     * scrolls to the saved listIndex, then consumes autoPlayTrack or playFromStart.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, audioCacheService,
                R.layout.podcast_list_row_podcast28906));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCacheLookup(audioCacheService);
            }
        }

        // getPreferences opens the activity's own file, the one savePlaybackState writes listIndex
        // to.
        SharedPreferences prefs = getPreferences(SHARED_PREFS_MODE_PRIVATE);

        if (prefs != null)
        {
            int visibleIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(visibleIndex);
        }

        // See if a track should be played automatically.

        if (playlist != null && audioService != null)
        {
            // Auto-play starts only when the service is stopped, or paused on another list, so a
            // list already playing is not interrupted; example: service paused on this same list
            // leaves it paused.
            if (autoPlayTrack >= 0)
            {
                Playlist sPlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(sPlaylist);

                if (audioService.isStopped()
                    || (audioService.isPaused() && ! isPlaying))
                {
                    // Set to autoPlayTrack
                    playTrack(autoPlayTrack);
                }

                // Cleared even when playback was not started.
                autoPlayTrack = -1;
            }
            else if (playFromStart)
            {
                Playlist sPlaylist = audioService.getPlaylist();
                boolean isPlaying = playlist.isSamePlaylist(sPlaylist);

                if (audioService.isStopped()
                    || (audioService.isPaused() && ! isPlaying))
                {
                    // Set to first track
                    playTrack(0);
                }
            }

            playFromStart = false;
        }
    }

    /**
     * Supplies the shuffle mode stamped on lists built in onCreate, expandPlaylist and the manager
     * receivers.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row as listIndex and, with a playlist, its state name and
     * current index. Called from onPause and before a refresh; refreshList reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, when no row is fully visible, is stored as 0 so refreshList scrolls to
            // the top.
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(SHARED_PREFS_MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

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

    //=============================================================
    // Helpers
    //=============================================================

    private void setTimeText(String time)
    {
        // Looked up once and kept; blinkTask and progressUpdater rely on the same field.
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    //=============================================================
    // Private Classes
    //=============================================================

    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask()
        {
        }

        /**
         * Reconciles each playlist item's cache entry with the file system and the player off the
         * main thread, and returns whether anything changed; onPostExecute redraws the list only
         * then.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Read once, so the main thread clearing or replacing the fields does not reach this loop.
            final AudioCacheService audioCacheService = Podcast28906.this.audioCacheService;
            final Playlist playlist = Podcast28906.this.playlist;
            final AudioService audioService = Podcast28906.this.audioService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null)
            {
                // Both storage checks are made once per pass, not per item.
                boolean prefetchOkay = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();

                String key;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;

                if (audioService != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, every item is compared against
                    // AudioItem.empty() instead of the playing item.
                    AudioItem nowPlayingItem = isPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; ++i)
                    {
                        // Checked per item, so onStop's cancel(true) stops the pass at the next
                        // item.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            key = item.uri;
                            boolean isNowPlaying = item.isSameItem(nowPlayingItem);

                            if (audioCacheService.containsItem(key))
                            {
                                cacheItem = audioCacheService.getItem2(key);

                                // Example: an entry with keep set whose file was deleted loses
                                // keep; a DOWNLOADED entry without keep gains keep if its file
                                // exists, or drops to NONE if it does not.
                                if (cacheItem.keep)
                                {
                                    // Already offline: clear the flag if the file is gone.

                                    boolean filePresent = prefetchOkay && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(key)).exists();

                                    if (! filePresent)
                                    {
                                        audioCacheService.setKeepFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Downloaded: mark offline if the file exists, otherwise reset its state.

                                    boolean filePresent = prefetchOkay && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(key)).exists();

                                    if (filePresent)
                                    {
                                        audioCacheService.setKeepFlag(key, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                cacheState = cacheItem.status;

                                // A QUEUED remote, non-live item is submitted for download when
                                // external storage is available.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && ! item.source.isLive())
                                    {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Reset playing states that don't match the service.

                                    if (! isPlaying || ! isNowPlaying)
                                    {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isPlaying && isNowPlaying)
                            {
                                // Update cache item state based on service state

                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);

                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only check the offline files.

                    int itemCount = playlist.size();

                    for (int i = 0; i < itemCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            key = item.uri;

                            if (audioCacheService.containsItem(key))
                            {
                                cacheItem = audioCacheService.getItem2(key);

                                if (cacheItem.keep)
                                {
                                    // Already offline: clear the flag if the file is gone.

                                    boolean filePresent = prefetchOkay && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(key)).exists();

                                    if (! filePresent)
                                    {
                                        audioCacheService.setKeepFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Downloaded: mark offline if the file exists, otherwise reset its state.

                                    boolean filePresent = prefetchOkay && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(key)).exists();

                                    if (filePresent)
                                    {
                                        audioCacheService.setKeepFlag(key, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because AsyncTask passes results as objects; onPostExecute unboxes it.
            Boolean result = new Boolean(changed);

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The result is always a Boolean, so the unboxing cannot fail here.
            boolean changed = (Boolean)obj;

            if (! isCancelled() && changed)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service plays this list: state changes
     * redraw rows, position updates move the seek bar and time, and errors replace the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another list, or arriving before the service connects, are ignored.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the seek bar and time display

                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The track title is not shown on this screen.
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update on a track change.
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, a deleted file of this list
     * shows a toast, LOADED for this screen's files restarts the sync, and errors show their
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Status changes are not tied to a row, so the whole list is redrawn.
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Just refresh the whole list

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOfUri(key);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted uri belongs to this list.
                String key = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (key != null && key.length() > 0)
                {
                    // If the deleted file belongs to this playlist, show a toast

                    int index = playlist != null ? playlist.indexOfUri(key) : -1;

                    if (index != -1)
                    {
                        Toast.makeText(Podcast28906.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");

                // Only the two files set up in onStart and onServiceConnected trigger a new sync
                // and redraw.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28906_cache.dat")))
                {
                    cacheSyncTask = new CacheRefreshTask();

                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast28906.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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

    /**
     * Installs lists delivered by the playlist manager: LOADED and EXPANDED replace the shown list
     * and push it into the service, NOT_LOADED falls back to expanding, and expansion errors stop
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Get the list and show it

                boolean isPlaying				= audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // isPlaying, computed just above before playlist is replaced, compares the
                // service's list with the old one; a service with no playlist counts as a match.
                // Repeat is reset to OFF on every load.
                Playlist.RepeatMode repeatMode	= Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode	= getShuffleMode();
                Playlist newList				= Podcast28906_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist					= newList;
                    playlist.repeatMode			= repeatMode;
                    playlist.shuffleMode		= shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    // A loaded list is saved again right away; the expanded case below relies on
                    // the manager's save after expanding.
                    savePlaylist();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Get the list and show it

                boolean isPlaying				= audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode	= Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode	= getShuffleMode();
                Playlist newList				= Podcast28906_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist					= newList;
                    playlist.repeatMode			= repeatMode;
                    playlist.shuffleMode		= shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshList();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stopped even when no list was delivered, so the animation never outlives the
                // expansion.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);

                    switch (statusCode)
                    {
                        default:
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only expansion starts the refresh animation, so only its error stops it.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the refresh_progress action view when the menu item exists; otherwise leaves
     * startProgressWhenReady true so onCreateOptionsMenu applies it later.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady = true;

        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_progress);
            startWhenReady = false;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears startProgressWhenReady, so a later menu creation does not start an animation
     * that has already ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The intent names only the file, so the list is published through setCurrentPlaylist before
     * SAVE is started; a null playlist is published as it is.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev137436.app386011.Podcast28906.PlaylistManager.action.SAVE",
            null, this, Podcast28906_PlaylistManager.class);

        intent.putExtra(
            "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME",
            "Podcast28906_playlist.json");

        Podcast28906_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
