package com.mivorio.dev137436.app386011;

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
import android.content.res.AssetFileDescriptor;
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

public class Podcast9113 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Layout inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, so it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Uri compared against by isNewHtml; when a live item's uri equals it, onPrepareDialog shows
     * the dialog without downloading. Restored from and saved to the instance state under
     * "LastBad7Html", and volatile so a write from one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Working playlist of the screen. It is null until built or loaded, and can be replaced by the
     * service's own copy in onServiceConnected or by the manager's copy in
     * PlaylistManagerReceiver, which is why most methods check it for null first.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; onStop unbinds
     * without nulling it, so code that needs a live connection checks audioServiceBound rather
     * than this field alone.
     */
    private AudioService audioService;
    /**
     * Cache service taken from its binder; set when the cache connection comes up and nulled in
     * onStop when it is unbound.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recently started sync task; startCacheSync overwrites it on each call, so onStop
     * cancels only the last one started.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLookup cacheSnapshot;
    /**
     * Last text put into the track title view, saved under "StatusText" so onCreate can show it
     * again after a restart.
     */
    private String statusText;
    /**
     * -1 means not yet looked up; onCreate fills it from ActivityIds.getIndex and share actions
     * use it to name the activity when there is no track text.
     */
    int themeIndex = -1;
    private int toolbarColor;
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Created on first use by setRepeatMode and reused afterwards, so each repeat-mode message
     * updates and reshows the same Toast.
     */
    private Toast toast = null;
    /**
     * -1 means no request is pending. Values 1, 2 and 3 ask for ringtone, notification and alarm,
     * and are also used as the runtime permission request code.
     */
    private int pendingPermissionCode = -1;
    /**
     * List position the pending ringtone request applies to; read back by
     * onRequestPermissionsResult and onActivityResult, and reset to -1 together with the code.
     */
    private int pendingPermissionPosition = -1;
    /**
     * Item whose details the progress dialog 3 is fetching. It is set before showDialog(3) and
     * read in onPrepareDialog; a non-null value is saved so onCreate can tell a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running details fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    Cancelable trackInfoTask;
    /**
     * Vertical scroll of the details dialog, saved across restarts and applied again by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings below are what dialog 2 shows; a null or empty value hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while needRefreshAction keeps the refresh item in the options menu, so
     * showRefreshProgress can swap its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * setupAdapter and onServiceConnected first has both a playlist and the service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no auto-play track is set, track 0 is played once both the playlist and
     * service exist; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True means the refresh spinner should appear once the refresh menu item exists;
     * onCreateOptionsMenu acts on it and it is saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists in onCreate
     * and saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a list the manager must expand; it gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while dialog 2 is open; cleared by its OK button or by cancel. Saved across restarts,
     * and when true onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;
    /**
     * Bound is set when the player connection arrives; binding is set as soon as bindService is
     * issued. onStart skips binding when either is true and onStop unbinds when either is true, so
     * one bind is matched by one unbind.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Same pairing for the cache service: started is set when startService and bindService are
     * issued in onStart, bound when the connection arrives.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    /**
     * Looked up by id on first use in setCurrentTimeText and kept afterwards.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Looked up lazily by setStatusText; onStop and playTrackAt drop it so the next use finds the
     * view again.
     */
    private TextView trackTitleView;
    /**
     * These menu switches start false; the first three gate the ringtone, notification and alarm
     * actions, shareEnabled gates the context-menu share entry and shareMenuEnabled the share
     * options item.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Visibility phase toggled by blinkRunner on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Static switch that lets onCreateEpisodeContextMenu offer download entries; false unless set
     * elsewhere.
     */
    private static boolean downloadEnabled;
    /**
     * One checker shared by every instance of this activity, used by isParentReachable.
     */
    private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
    /**
     * Handler created with the activity on the main thread, used to move dialog work from fetch
     * callbacks onto that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder, whose serviceRef yields the AudioService
            // instance.
            Podcast9113.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Podcast9113.this.audioServiceBound = true;
            // Nothing is handed over until a playlist exists; for an expandable list the
            // PLAYLIST_LOADED handler passes it to the service later.
            if (Podcast9113.this.playlist != null && Podcast9113.this.audioService != null) {
                Playlist servicePlaylist = Podcast9113.this.audioService.getPlaylist();
                // A non-empty service playlist that is the same list as ours replaces ours, so the
                // current index and state shown match what is actually playing, and the adapter is
                // pointed at that instance. A different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast9113.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast9113.this.playlist = servicePlaylist;
                        // Every place in this activity that sets playerType or the PLAYER_TYPE
                        // extra uses 2.
                        Podcast9113.this.audioService.playerType = 2;
                        Podcast9113.this.audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast9113.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist gets the activity's list, making the
                    // service ready for play requests from this screen.
                    Podcast9113.this.audioService.setPlaylist(Podcast9113.this.playlist);
                    Podcast9113.this.audioService.playerType = 2;
                    Podcast9113.this.audioService.setActive(true);
                }
                // With both playlist and service known, the cache states can be reconciled against
                // the current player item.
                Podcast9113.this.startCacheSync();
                // An auto-play request wins over refreshPending; both are cleared so a later
                // reconnect does not start playback again.
                if (Podcast9113.this.autoPlayTrack >= 0) {
                    Podcast9113.this.playTrackAt(Podcast9113.this.autoPlayTrack);
                    Podcast9113.this.autoPlayTrack = -1;
                    Podcast9113.this.refreshPending = false;
                } else if (Podcast9113.this.refreshPending) {
                    Podcast9113.this.playTrackAt(0);
                    Podcast9113.this.refreshPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item's visibility reflects the
            // now-known service playlist.
            Podcast9113.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference until
            // onDestroy.
            Podcast9113.this.audioServiceBound = false;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player: the ServiceBinder's serviceRef gives the cache
            // service.
            Podcast9113.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast9113.this.audioCacheBound = true;
            // Selects the shared cache file and merges in this screen's own file; the LOADED
            // broadcast handler reacts to exactly these two names by restarting the sync.
            Podcast9113.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast9113.this.audioCacheService.mergeFile("Podcast9113_cache.dat");
            // Reactivates the player when it is already playing this screen's list.
            if (Podcast9113.this.audioService != null && Podcast9113.this.playlist != null
                    && Podcast9113.this.playlist.isSamePlaylist(Podcast9113.this.audioService.getPlaylist())) {
                Podcast9113.this.audioService.setActive(true);
            }
            // Gives the adapter the cache service so rows can show cache state and saved progress.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast9113.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup(Podcast9113.this.audioCacheService);
            }
            // Starts a reconciliation now that the cache is reachable; it returns at once if the
            // playlist is still null.
            Podcast9113.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast9113.this.audioCacheBound = false;
            // The adapter's lookup is cleared too, so rows stop querying a service that is gone.
            Podcast9113.this.cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast9113.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup((CacheLookup) null);
            }
        }
    };
    /**
     * Each run flips the current-time text between visible (0) and invisible (4), so two runs give
     * one blink; it does nothing while the view has not been looked up.
     */
    private RepeatingTask blinkRunner = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (Podcast9113.this.currentTimeView != null) {
                TextView view = Podcast9113.this.currentTimeView;
                int visibility;
                if (Podcast9113.this.blinkVisible) {
                    visibility = 0;
                } else {
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Podcast9113.this.blinkVisible = !Podcast9113.this.blinkVisible;
            }
        }
    });
    /**
     * Reads the service position; -1 means no position, which shows "0:00". It reposts itself
     * every 1000 ms only while the service reports playing, so it stops by itself on pause or
     * stop, and it needs a seek bar to be present.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast9113.this.audioService != null) {
                if (Podcast9113.this.seekBar != null) {
                    int position = Podcast9113.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast9113.this.seekBar.setProgress(position);
                        Podcast9113.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        Podcast9113.this.seekBar.setProgress(position);
                        Podcast9113.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast9113.this.audioService.isPlaying()) {
                        Podcast9113.this.seekBar.postDelayed(Podcast9113.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds a PendingIntent that starts AudioService's PLAY action for one track of this list,
     * with player type 2, the playlist id and the manager's action prefix. Case 11 of
     * onContextItemSelected passes it to the cache service to play after a download.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // With flags 0, an equal intent under the same request code yields the existing
        // PendingIntent with its old extras, so callers pass a fresh RequestCodes.next() value.
        Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", Podcast9113_PlaylistManager.getActionPrefix());
        // The title extra is only added when non-empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", title);
        }
        // Also nests a PendingIntent for the manager's load intent of the playlist file, under its
        // own new request code so it does not collide with the outer one.
        Intent loadIntent = Podcast9113_PlaylistManager.buildLoadIntent(context, "Podcast9113_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds share text for one item. With a title, any of artist, album and date are put in
     * brackets after it; for example title "Ep", artist "Ann", album "Talk" and no date give "Ep
     * (Ann, Talk)", and only album "Talk" gives "Ep (Talk)". The uri follows after a space, and
     * the result is wrapped in R.string.listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String publishDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = publishDate != null && publishDate.length() > 0;
                // The bracket is only opened when at least one of the three parts is non-empty, so
                // a bare title stays as it is.
                if (hasArtist || hasAlbum || hasDate) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted for the device
                            // locale by DateUtils.formatDateTime.
                            Date date = DateParser.parse(publishDate);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        // No artist and no album: the date alone fills the bracket, without a
                        // leading comma.
                        if (hasDate) {
                            Date date = DateParser.parse(publishDate);
                            text = text + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else {
                        text = text + album;
                        if (hasDate) {
                            Date date = DateParser.parse(publishDate);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    title = text + ")";
                }
                // Joins the possibly bracketed title and the item's uri with a single space.
                label = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // Without a title only the uri is used, and only when it is non-empty; a null item
                // leaves the label empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        // Even an empty label is passed through the listening_to format, so the returned text is
        // never just the label.
        return getString(R.string.listening_to, label);
    }

    /**
     * Second step of a ringtone request. It stores the request so the permission callbacks can
     * finish it, asks for external storage write access if missing, and otherwise maps code 1, 2,
     * 3 to ringtone types 1, 2, 4 and sets the sound at once.
     */
    private void ensureStoragePermissionThenSet(int permissionCode, int position) {
        this.pendingPermissionCode = permissionCode;
        this.pendingPermissionPosition = position;
        // A result other than 0 (PERMISSION_GRANTED) means write access to external storage is
        // still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform wants a rationale, a confirm dialog explains first; OK (-1) sends
            // the request, while the negative button (-2) and cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                // The stored code is used as request code so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Podcast9113.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Podcast9113.this.pendingPermissionCode);
                                return;
                            case -2:
                            default:
                                Podcast9113.this.pendingPermissionCode = -1;
                                Podcast9113.this.pendingPermissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast9113.this.pendingPermissionCode = -1;
                        Podcast9113.this.pendingPermissionPosition = -1;
                    }
                });
                // The dialog path and the direct request both return with the request still
                // pending, for onRequestPermissionsResult to finish.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            return;
        }
        // Code 3 maps to type 4, the value getRingtoneTypeName treats as alarm sound.
        switch (permissionCode) {
            case 1:
                setAudioAsRingtone(position, 1);
                break;
            case 2:
                setAudioAsRingtone(position, 2);
                break;
            case 3:
                setAudioAsRingtone(position, 4);
                break;
            default:
                break;
        }
        // The request is done here, so the pending state is cleared.
        this.pendingPermissionCode = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores it under "REPEAT_MODE"
     * and, when a message is given, shows it in the shared toast. Options menu items pass null so
     * they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Stored in a preferences file named after the sound board activity, not in this
        // activity's own preferences.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0) && (message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * True for any non-null uri other than the last recorded one; a null lastBadHtml makes every
     * non-null uri count as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a max age in
     * milliseconds; the outcome comes back as a manager broadcast handled by
     * PlaylistManagerReceiver, not as a return value.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.action.LOAD", null, this, Podcast9113_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9113_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value (-1
     * positive, -2 negative); the cancel listener covers back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ends a details fetch: the pending fetch state is cleared at once, and the dialog work is
     * posted to the ui handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates it anew and onPrepareDialog starts a new fetch.
                    Podcast9113.this.removeDialog(3);
                    // Fields are filled before showDialog(2) because onPrepareDialog reads them to
                    // build the view; the scroll is reset so the new description opens at the top.
                    Podcast9113.this.fillTrackInfo(item, result);
                    Podcast9113.this.trackInfoScrollY = 0;
                    Podcast9113.this.showingTrackInfo = true;
                    Podcast9113.this.showDialog(2);
                    Podcast9113.this.isNewHtml(item.uri);
                }
            });
        }
    }

    // Steps of the track-info helpers: clear the shown fields, start the description at the top,
    // and drop the finished fetch so onSaveInstanceState does not restore it.
    void clearTrackInfoState() {
        this.trackInfoTitle = this.trackInfoArtist = this.trackInfoAlbum = this.trackInfoYear = "";
        this.trackInfoShoutcast = this.trackInfoDescription = "";
    }

    void updateTrackInfoViews() {
        // A new description should start at the top instead of the old offset.
        this.trackInfoScrollY = 0;
    }

    void resetTrackInfoDialog() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    // Fills the track info fields, adding the stream's listener statistics when there are any.
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastInfo;
        // DownloadResult.empty() is compared by reference, so only a real result adds the stream's
        // title and statistics.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is added under the item title after two line separators, so
            // "Ep" and "Song" show as "Ep", a blank line, then "Song".
            this.trackInfoTitle = result.getTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getTitle() : item.title;
            // Five lines: online or offline by status (non-zero is online), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        this.trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked, so dialog 2 hides those sections and shows title,
        // stream info and description.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise checks that the
     * service's path for that uri exists on disk. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The text is kept in statusText as well as shown, so it survives a restart through the saved
     * state.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * First step of a ringtone request when system settings may not be written. On OK it opens the
     * system screen for this package with request code 50; onActivityResult continues from there,
     * and the negative button or cancel drop the request.
     */
    private void requestWriteSettingsPermission(int permissionCode, int position) {
        this.pendingPermissionCode = permissionCode;
        this.pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
                        // Request code 50 is what onActivityResult checks for.
                        Podcast9113.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default:
                        Podcast9113.this.pendingPermissionCode = -1;
                        Podcast9113.this.pendingPermissionPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast9113.this.pendingPermissionCode = -1;
                Podcast9113.this.pendingPermissionPosition = -1;
            }
        });
    }

    // Brings the given playlist's current track and state in line with what the service is playing.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Callers assign this.playlist to the new list before calling, so the equality check below
        // compares the service's list with the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the service's playlist is compared with the activity's.
                Playlist.ensureLoaded();
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    // If the service holds another list, nothing is handed over and the service
                    // keeps playing it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is playing; otherwise the playing item is looked up in the new list
                    // by item and then by uri. For example, a playing item that moved from index 3
                    // to 5 in the reloaded list is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1 when the item is
                    // missing, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so row icons match the
                // player.
                newPlaylist.state = this.audioService.getState();
            }
            // Reached when the service has no playlist or the lists match; the new list then
            // becomes the service's list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Plays one row: the row's item comes from the adapter, so without an adapter or service
     * nothing happens beyond moving the list's cursor.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            // The intent carries the track index and, when the cache service has a saved position
            // of 0 or more for the uri, a SEEK_TO extra so playback resumes there.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                int seekTo = this.audioCacheService.getIndex(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
                }
            }
            // Starting the service before binding keeps it running after this activity unbinds in
            // onStop.
            startService(intent);
            // Dropped so the next status text looks the title view up again.
            this.trackTitleView = null;
            // Binds only when not connected; the binding flag stops onStart from issuing a second
            // bind.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets one playlist item as ringtone, notification or alarm sound by handing it to
     * SetRingtoneService. Each failure path shows its own toast: no external storage, no playlist,
     * no item at the position, or a live stream.
     */
    private void setAudioAsRingtone(int position, int ringtoneType) {
        // "mounted" is the storage state meaning external storage can be written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
                    // A missing TelephonyManager counts as having a phone; phone type 0 means
                    // none. Only the ringtone (type 1) is refused without a phone, notification
                    // and alarm sounds still go through.
                    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != 0;
                    if (!hasPhone && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist's folder and the type; its outcome
                    // arrives as RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Names a ringtone type for messages: 4 is alarm, 1 ringtone, 2 notification; any other value
     * throws IllegalArgumentException, and the callers here only pass 1, 2 or 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from the resource arrays through the manager's EXPAND action. A playlist
     * with the screen's id and settings is published as the manager's current one first, and the
     * result is saved to the playlist file after expanding.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast9113_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast9113/podcast_playlist_386011_137436_9113";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast9113_Episode";
        // Set before startService so the manager can read it when the expand request arrives.
        Podcast9113_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9113_track_files);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9113_track_titles);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9113_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9113_track_types);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9113_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /**
     * Creates the row adapter on first call and afterwards only swaps in the current playlist and
     * cache service. It then restores the list scroll and, once both playlist and service exist,
     * handles a pending auto-play or refresh-start request.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService,
                    R.layout.podcast_list_row_podcast9113));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheLookup(this.audioCacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // "listIndex" is written by savePreferencesState; 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Java binds && tighter than ||, so this plays when the service is stopped, or
                // paused on another list; audio already playing is never interrupted. For example,
                // paused on this same list, nothing plays but autoPlayTrack is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without auto-play or refresh request there is nothing to start, and
                // refreshPending is left as it is.
                if (!this.refreshPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            this.refreshPending = false;
        }
    }

    /**
     * Yields SEQUENTIAL as the shuffle mode used when building, loading and expanding the
     * playlist.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (-1 when none becomes 0) and, with a playlist, its player
     * state and current track to this activity's preferences. Nothing is written before the layout
     * manager exists.
     */
    private void savePreferencesState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so refreshPlaylist can rely on the saved scroll
                    // right after.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the view up once and keeps it; before the layout has it, the text is silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * True only when the service is known and holds the same list as this screen; receivers and
     * the prev and next buttons depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 the write-settings grant is checked at runtime; below that there is no runtime
     * check, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * If the refresh item exists its action view becomes the spinner at once; otherwise
     * progressRunning is set so onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressRunning = startWhenReady;
    }

    /**
     * Clears both the spinner and the deferred request, so a later menu rebuild does not bring the
     * spinner back.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressRunning = false;
    }

    /**
     * A new task is created on each call; earlier tasks are not cancelled and keep running, only
     * the latest is kept for onStop to cancel.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Publishes the current playlist as the manager's current one before sending SAVE, so the
     * manager has the list when the request arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.action.SAVE", null, this, Podcast9113_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9113_playlist.json");
        Podcast9113_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as -1 for a row no longer bound, are ignored. The playlist is
     * passed to the episode screen through the manager's static current playlist, and the start
     * goes through the interstitial ad loader.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast9113_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing episode screen in the task instead of
        // stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast9113_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityStartAction(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Groups: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share; the item id
     * carries the position for onContextItemSelected. Without a cache service only the header and
     * share entry can appear.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                // Starts true and is cleared below when the service is not on this list or the row
                // is not the current one.
                boolean isCurrent = true;
                // Remote items not yet cached get the download-oriented entries and use live
                // service state; local or cached items use the playlist's stored state below.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !this.audioCacheService.isCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state;
                        boolean canDownload;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" is left out while the item is
                        // streaming.
                        if (this.audioCacheService != null
                                && (state = this.audioCacheService.getItem(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (this.audioCacheService.getItem(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is in progress.
                    if (this.audioCacheService != null
                            && this.audioCacheService.getItem(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    boolean canStream;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (this.audioCacheService != null
                            && (streamState = this.audioCacheService.getItem(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrent(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a position: for the current row the service position must be
                    // past 0; for any other row the cache's saved index must be above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getIndex(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrent(position)) {
                        isCurrent = false;
                    }
                    // For local or cached items the playlist's stored state decides: play unless
                    // current and Playing, pause when Playing or Preparing, stop unless Stopped.
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getIndex(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is only offered when the cache holds a file for the uri.
                    if (audioItem != null && this.audioCacheService.isCached(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string used by the base class for analytics.
        return getString(R.string.Podcast9113_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. On return the grant is
        // checked again: if granted and a request is pending it moves on to the storage step,
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingPermissionCode != -1) && (this.pendingPermissionPosition != -1)) {
                    ensureStoragePermissionThenSet(this.pendingPermissionCode, this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the list to the service and sends its play action with the list's current
        // index, which may be -1 when nothing is selected, or 0 without a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves to the previous track itself; otherwise
            // only the local cursor moves and rows are redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it plays this list, else the local
            // list steps with AdvanceMode.MANUAL.
            if (isPlayingPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step; without a playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onCreateEpisodeContextMenu puts the list position into the item id; -1 means the item
        // came from elsewhere, so the base class handles it.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 asks for track details: the item is parked and showDialog(3) shows the progress
        // dialog, whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm actions go through the write-settings step
                // first when needed, then the storage step; when disabled the click is still
                // consumed.
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text falls back to "listening to" plus the activity name
                            // when the label is empty.
                            String label = buildTrackLabel(audioItem);
                            String shareText = label.length() == 0
                                    ? getString(R.string.listening_to, ActivityIds.getName(this, this.themeIndex)) : label;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Download-and-play applies only to remote, non-live items; the fresh request
                    // code keeps this PendingIntent apart from earlier ones.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, position, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the play PendingIntent starts the cache
                            // service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Plain download follows the same direct or intent route, with AUTOPLAY false
                    // and no play intent.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri, false);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; without one the click is consumed and
                // nothing happens.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Stream and play both start playback of the row through playTrackAt.
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the service plays this list and the row is the
                // current track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    // For the current row the service seeks to 0 and the cached progress is reset;
                    // for another row only the cached progress is reset, which is what the rewind
                    // entry checked.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // Delete goes to a bound cache service directly, else a DELETE intent
                        // starts the service; the DELETED broadcast then shows a toast.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The local broadcast manager must exist before onStart registers receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast9113_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip relayout on
        // adapter updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = ActivityIds.getIndex(this);
        }
        boolean trackInfoPending;
        // A saved details fetch counts as track info pending, which later picks a zero max age for
        // the playlist load.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Shows the saved status text again in the title view.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request; setupAdapter or onServiceConnected consumes it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // While the manager is not loading, an expandable list is loaded asynchronously and
        // the adapter is set up on PLAYLIST_LOADED. Otherwise the playlist is built from the
        // resource arrays at once. The name and settings here must match refreshPlaylist.
        if (!Podcast9113_PlaylistManager.isLoading(this)) {
            // Expandable lists are loaded asynchronously; otherwise the playlist is built from the
            // resource arrays here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9113_track_types, R.array.Podcast9113_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms (24 × 60 × 60 × 1000, one day) normally, and 0 when
                // the details dialog was showing or being fetched.
                schedulePlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast9113/podcast_playlist_386011_137436_9113";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Podcast9113_track_files,
                        R.array.Podcast9113_track_titles, R.array.Podcast9113_track_descriptions,
                        R.array.Podcast9113_track_types);
                loadedExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                loadedExpander.shuffleMode = getPlaybackOrder();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.itemClassName = "com.mivorio.dev137436.app386011.Podcast9113_Episode";
                // The list is built before setupAdapter, which needs it for the adapter and the
                // auto-play check.
                this.playlist = loadedExpander.build();
                setupAdapter();
            }
        } else {
            // While the manager is still loading, a fresh start works out the expandable and
            // refresh flags; after a restart they came from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast9113_track_types, R.array.Podcast9113_track_files);
            }
            // An expansion already running gets its spinner back.
            if (Podcast9113_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Stream 3 is the music stream, so the hardware volume keys change playback volume on this
        // screen.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its rows and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so a restart does not reopen
                                // the dialog.
                                Podcast9113.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Podcast9113.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                // An indeterminate progress dialog shown while details are fetched;
                // onPrepareDialog starts the fetch each time it is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so a later
                        // showDialog(3) builds a new one.
                        if (Podcast9113.this.trackInfoTask != null) {
                            Podcast9113.this.trackInfoTask.cancel(true);
                            Podcast9113.this.trackInfoTask = null;
                            Podcast9113.this.pendingTrackInfoItem = null;
                            Podcast9113.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = getMenuInflater();
        // The share item is shown as an action with an icon only when shareMenuEnabled; otherwise
        // it is removed.
        inf.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only for expandable lists; a deferred spinner
        // request is applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(inf, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same container as onCreate.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running details fetch is cancelled so its callback does not act on a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the current track only when the service plays this
                // list and a track is current; otherwise a toast says there is none.
                if ((this.playlist != null) && (this.audioService != null)) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast9113_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast9113_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is expanded again, so setupAdapter
                // can restore it.
                savePreferencesState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat items pass no message, so no toast appears; without a playlist the item
                // falls through to the base class.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    ret = false;
                }
                break;
            case R.id.share: {
                String trackInfo = "";
                // Share prefers the service's now-playing text plus the current item's uri, for
                // example "Song" and uri u give listening_to("Song") followed by " u". Otherwise
                // the playlist's current item builds the label.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = buildTrackLabel(playlist.getCurrentItem());
                }
                // With no track text at all the share falls back to "listening to" plus the
                // activity name.
                String shareText = trackInfo.length() == 0
                        ? getString(R.string.listening_to, ActivityIds.getName(this, themeIndex)) : trackInfo;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // The shuffle items report false, so the base class handles them.
                ret = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                ret = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                ret = false;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list scroll, player state and current track whenever the screen leaves the
        // foreground.
        savePreferencesState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows five sections, each with heading, divider and text; a section is shown
        // when its text is non-empty and set to GONE otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the "track has no title" string instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after this call returns, once the
                            // description text has been set on the view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast9113.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch for the parked item; with nothing parked the failure path at
            // the end runs.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams download their metadata page only when the uri is new; a known uri
                // shows the dialog at once with the empty result, that is without stream
                // statistics.
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        Downloader downloader = new Downloader(new Podcast9113$15(this, audioItem));
                        this.trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackInfoCallback assetInfoReceiver = new Podcast9113$16(this, audioItem);
                // Asset items are read through an asset file descriptor, with the playlist folder
                // prefixed when it is non-empty, so folder "a" and uri "b" open "a/b".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoReceiver);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException for a missing asset or one stored
                        // compressed, which the catch below handles.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the fetch state is cleared and a result is posted to the ui
                        // handler instead of running inside onPrepareDialog.
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Podcast9113$17(this, audioItem));
                        }
                        return;
                    }
                }
                // Other items are looked up by uri through RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(assetInfoReceiver);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With nothing pending, the progress dialog is dismissed in a post rather than
            // directly from inside onPrepareDialog, and the failure reported.
            if (uiHandler != null) {
                uiHandler.post(new Podcast9113$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this list and a
        // track is current.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            Playlist localPlaylist = this.playlist;
            boolean visible = false;
            if (localPlaylist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array means the request was interrupted; 0 is PERMISSION_GRANTED.
                // Codes 1, 2, 3 map to types 1, 2, 4 as in ensureStoragePermissionThenSet.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAsRingtone(pendingPermissionPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAsRingtone(pendingPermissionPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAudioAsRingtone(pendingPermissionPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingPermissionCode = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: EXPANDED status triggers a new expansion, SAVED a
        // one-day-max-age load, and other statuses nothing.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast9113_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(86400000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept for a configuration change; onPause clears it
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A parked details item means a fetch was running; onCreate treats it as pending track
        // info.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live dialog only while it is showing; otherwise no value is
        // stored and onCreate uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The keys here must match the ones onCreate reads.
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again from preferences on each start.
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binds the player only once; BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected does the rest of the setup.
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound, so it keeps running after unbinding; when
        // already bound it is only pointed at the cache files again.
        if (!this.audioCacheBound && !this.audioCacheStarted) {
            this.audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.mergeFile("Podcast9113_cache.dat");
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so each start registers every receiver exactly once.
        if (this.audioCacheReceiver == null) {
            // Cache broadcasts: download finished, status change, already cached, deleted, cache
            // file loaded, cancelled and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error;
            // AudioServiceReceiver ignores them unless the service plays this list.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // Manager broadcasts for loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists are saved here, and only when the manager is not saving
        // them already.
        if ((this.playlistExpandable) && (!Podcast9113_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        // Cancelling lets the sync loop stop at its next isCancelled check.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when connected or when a bind is still pending, and resets both flags so onStart
        // binds again.
        if (this.audioServiceBound || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter stops reading cache state before the cache service goes away.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheLookup((CacheLookup) null);
        }
        // The save request runs while audioCacheService still holds the service; the field is
        // nulled only after unbinding below.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheStarted) {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Hiding also clears progressRunning, so a stale spinner is not restored from saved state.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means the swatch has no usable color, so the last color is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    // Keeps the cache entries' states in line with the files on storage and with the player.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread on a snapshot of the three fields, so the loop keeps the same
         * references even if the activity replaces them meanwhile. Returns true when any cache
         * entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = Podcast9113.this.playlist;
            AudioCacheService currentCacheService = Podcast9113.this.audioCacheService;
            AudioService currentAudioService = Podcast9113.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && currentCacheService != null) {
                // storageAvailable decides whether kept or downloaded files are trusted; external
                // storage availability decides whether queued downloads start.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean canDownload = StorageUtils.isExternalStorageAvailable();
                if (currentAudioService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(currentAudioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = samePlaylist ? currentAudioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on each item so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameItem(playingItem);
                            if (currentCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = currentCacheService.getItem2(fromUri);
                                // A kept item whose file is gone loses its keep flag; a downloaded
                                // item without the flag gets it when the file exists, and falls
                                // back to NONE when it does not.
                                if (cacheItem.keep) {
                                    if (!(storageAvailable && Podcast9113.this.isCachedFilePresent(currentCacheService, fromUri))) {
                                        currentCacheService.setKeepFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Podcast9113.this.isCachedFilePresent(currentCacheService, fromUri)) {
                                        currentCacheService.setKeepFlag(fromUri, true);
                                    } else {
                                        currentCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued remote non-live items are handed to the downloader while
                                // external storage is available.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                        currentCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    currentCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service plays gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state it is left unchanged.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheState newStatus;
                                if (currentAudioService.isPlaying()) {
                                    if (currentAudioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!currentAudioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                currentCacheService.setStatus(fromUri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; the continue statements skip
                    // the changed flag for entries that need no update.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (currentCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = currentCacheService.getItem2(fromUri);
                                if (cacheItem.keep) {
                                    if (storageAvailable && Podcast9113.this.isCachedFilePresent(currentCacheService, fromUri)) {
                                        continue;
                                    }
                                    currentCacheService.setKeepFlag(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Podcast9113.this.isCachedFilePresent(currentCacheService, fromUri)) {
                                        currentCacheService.setKeepFlag(fromUri, true);
                                    } else {
                                        currentCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed flag reaches onPostExecute as the result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn on the main thread only when the task was not cancelled and
            // something changed.
            if (!isCancelled() && changed && Podcast9113.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast9113.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change only needs the rows redrawn.
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast9113.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Download finished and already-in-cache go to the end of the method; all other
            // actions are handled inside this block.
            if (!"com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                    // The deletion toast appears only when the uri belongs to this screen's
                    // playlist.
                    if (fromUri != null && fromUri.length() > 0 && Podcast9113.this.playlist != null
                            && Podcast9113.this.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast9113.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                    // Only loads of the shared or this screen's cache file restart the sync and
                    // redraw the rows.
                    if (fileName != null
                            && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast9113_cache.dat"))) {
                        Podcast9113.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast9113.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // Cancelled downloads are ignored; an error shows its message when one is given.
                if (!"com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast9113.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && Podcast9113.this.playlist != null) {
                Podcast9113.this.playlist.indexOfUri(fromUri);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service plays this screen's list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and time text follow the reported position, formatted by TimeFormatter;
            // nothing happens while no seek bar is set.
            if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // Track changes pass through without action; an error message replaces the status
            // text.
            if (!"com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it asks whether the service had no
                // list or the previous one; only then is the loaded list handed over.
                boolean handOverToService = Podcast9113.this.audioService != null
                        && (Podcast9113.this.audioService.getPlaylist() == null
                        || Podcast9113.this.audioService.getPlaylist().isSamePlaylist(Podcast9113.this.playlist));
                // A loaded list is reset to repeat OFF and the screen's shuffle mode before the
                // service sync, adapter update and save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast9113_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast9113.this.playlist = loadedPlaylist;
                    Podcast9113.this.playlist.repeatMode = repeatMode;
                    Podcast9113.this.playlist.shuffleMode = shuffleMode;
                    Podcast9113.this.syncPlaylistWithService(Podcast9113.this.playlist);
                    Podcast9113.this.setupAdapter();
                    Podcast9113.this.savePlaylist();
                    if (handOverToService) {
                        Podcast9113.this.audioService.setPlaylist(Podcast9113.this.playlist);
                        Podcast9113.this.audioService.playerType = 2;
                    }
                    Podcast9113.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            // A playlist that could not be loaded is rebuilt from the resource arrays.
            if ("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast9113.this.refreshPlaylist();
                return;
            }
            // Same handling as a load but without saving, and the spinner is hidden even when the
            // manager has no playlist.
            if ("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handOverToService = Podcast9113.this.audioService != null
                        && (Podcast9113.this.audioService.getPlaylist() == null
                        || Podcast9113.this.audioService.getPlaylist().isSamePlaylist(Podcast9113.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast9113_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Podcast9113.this.playlist = expandedPlaylist;
                    Podcast9113.this.playlist.repeatMode = repeatMode;
                    Podcast9113.this.playlist.shuffleMode = shuffleMode;
                    Podcast9113.this.syncPlaylistWithService(Podcast9113.this.playlist);
                    Podcast9113.this.setupAdapter();
                    if (handOverToService) {
                        Podcast9113.this.audioService.setPlaylist(Podcast9113.this.playlist);
                        Podcast9113.this.audioService.playerType = 2;
                    }
                    Podcast9113.this.supportInvalidateOptionsMenu();
                }
                Podcast9113.this.hideRefreshProgress();
                return;
            }
            // For manager errors only ERROR_EXPANDING hides the spinner; valueOf throws
            // IllegalArgumentException for a status name it does not know.
            if (!"com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    switch (PlaylistStatus.valueOf(playlistStatusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Podcast9113.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
