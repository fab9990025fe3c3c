/*
 * Drives a podcast episode list screen: a RecyclerView of playlist entries, backed by a bound
 * AudioService for playback and a bound AudioCacheService for downloads and resume positions.
 * onCreate obtains the playlist in one of two ways: it asks Podcast9097_PlaylistManager to load or
 * expand it in the background, or it builds it straight from resource arrays. onStart binds both
 * services and registers local broadcast receivers, and onStop saves, unbinds and unregisters them
 * again. The service callbacks and receivers keep the activity's playlist field in step with the
 * one the audio service holds, start any pending playback, and launch CacheSyncTask to bring cache
 * entries in line with files and player state. Button, menu and context menu choices become
 * service intents, cache calls, share intents, ringtone requests or a track-info dialog.
 */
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
 * Serves as PlaylistAdapter's row click and context menu listener, so the adapter calls
 * onEpisodeClick and onCreateEpisodeContextMenu here. It is also the click listener for the
 * transport buttons handled in onClick.
 */
public class Podcast9097
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static flag read in onCreateEpisodeContextMenu. While it is false, the download and
     * download-and-play entries are left out for uncached remote episodes, though the cancel and
     * stream entries can still appear.
     */
    private static boolean offlineEnabled;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentReachabilityChecker navigationHelper = new MivorioActivity.ParentReachabilityChecker();
    /**
     * Set from the binder in audioConnection.onServiceConnected and set to null in onDestroy. It
     * is null until the first bind completes, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound turns true in cacheConnection.onServiceConnected, while cacheBinding turns true
     * as soon as onStart calls bindService. onStart binds only when both are false. onStop unbinds
     * when either is true, so a bind still in flight is undone as well.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Bound cache service, also handed to PlaylistAdapter as its CacheLookup. onStop sets it to
     * null after unbinding, so code that runs between onStop and the next connection sees null.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent sync started by startCacheSync. onStop cancels it, so the background loop stops
     * at its next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2); onPrepareDialog fills its text views and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track-info dialog. It is saved as TrackInfoScrollY
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text shown in dialog 2. Each is saved in onSaveInstanceState
     * and read back in onCreate, and a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null means a fetch is running or about to start.
     * It is saved as GettingTrackInfo so that a recreated activity can start the fetch again from
     * onPrepareDialog(3).
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for dialog 3; it is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    Cancelable trackInfoTask;
    /**
     * Compared with an item's URI in hasNewHtml and saved under LastBad7Html. It is volatile, so a
     * write from any thread is seen by the next read on another thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Podcast9097_PlaylistManager must
     * expand. It switches onCreate between loading and building directly, makes onStop save the
     * playlist, and lets onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the audio service and the playlist are ready.
     * onServiceConnected and updateAdapter consume it, and autoPlayTrack wins when both are set.
     */
    private boolean startPlaybackPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the menu's refresh entry; it is null before the menu exists or when
     * refresh is unavailable. refreshSpinning records that a spinner was asked for while the item
     * was missing, so onCreateOptionsMenu applies it later. refreshAvailable decides whether the
     * entry is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel listeners clear it. When
     * it is restored as true, a playlist load in onCreate uses a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver may replace it with a newly loaded one. It is handed
     * to the service, the adapter and the manager's static holder, so several owners can refer to
     * the same object.
     */
    private Playlist playlist;
    private CacheLookup cacheSnapshot;
    /**
     * These view references are looked up lazily and dropped in onStop, so a later call finds them
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text written by setStatusText; it is saved as StatusText and written back to the view
     * in onCreate.
     */
    private String statusText;
    /**
     * -1 means not yet resolved. onCreate fills it from ActivityIds.getIndex, and the share
     * actions pass it to ActivityIds.getName for their fallback text.
     */
    int brandIndex = -1;
    /**
     * These two remember which ringtone request and which track are waiting while a permission
     * dialog or the write-settings screen is up. -1 in either means nothing is pending, and each
     * outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Allow flags that gate context menu entries. shareAllowed adds the share entry and is checked
     * again when it is chosen. The other three must be true before a ringtone, notification or
     * alarm choice does anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted to it, such as the
     * showTrackInfo work, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by whichever of onServiceConnected or updateAdapter finds both playlist and service
     * present, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, starts a cache sync and plays any pending track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceRef.get(), which can yield null, hence
            // the null check that follows.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes. If the service already holds a non-empty playlist that is the
                // same playlist as ours, the activity adopts the service's instance so both share
                // the current index and state. If the service holds a different playlist, neither
                // side changes. If it holds nothing, the service is given ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // A sync is started here as well as in cacheConnection, because whichever service
                // binds second finds the other present. A sync without an audio service only fixes
                // keep flags; this one also marks the playing track.
                startCacheSync();
                // autoPlayTrack takes priority over startPlaybackPending, and both are cleared so
                // the start happens once. Unlike updateAdapter, this path plays without checking
                // whether the service is already playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Rebuilds the options menu so that the goto_current_track visibility reflects the
            // newly known service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache files, gives the adapter
     * its lookup and starts a sync; on disconnect it withdraws the lookup.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // audio_cache.dat becomes the current file and this screen's Podcast9097_cache.dat is
            // merged in. AudioCacheServiceReceiver reacts to a LOADED broadcast naming either file
            // by syncing again.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeFile("Podcast9097_cache.dat");
            // Calls setActive(true) on the audio service only when it holds the same playlist as
            // this screen.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter may not exist yet if the playlist loads later; in that case
            // updateAdapter passes cacheService to the new adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Withdrawing the lookup keeps the rows from querying a service that is gone.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLookup((CacheLookup) null);
            }
        }
    };

    // Toggles the current time label on and off.
    private RepeatingTask blinkHelper = new RepeatingTask(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                TextView textView = currentTimeView;
                // 0 and 4 are View.VISIBLE and View.INVISIBLE. INVISIBLE keeps the label's space
                // in the layout, and the flag flips after each tick, so successive runs alternate.
                int visibility = blinkOn ? 0 : 4;
                textView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position and redraws the seek bar and time label. While the service is
     * playing it reposts itself on the seek bar one second later; it stops on its own once
     * playback ends or either reference is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means there is no position. The seek bar still receives
                    // -1 and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast9097.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates the parent check to the shared navigationHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Names of the possible parent classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track. It
     * carries player type 2, the playlist id when a playlist is given, the manager's prefs name
     * and a non-empty title. It also nests a second PendingIntent that starts the manager loading
     * Podcast9097_playlist.json. Case 11 of onContextItemSelected hands the result to the cache
     * service along with a download request.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", Podcast9097_PlaylistManager.getPrefsName());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", title);
        }
        Intent loadIntent = Podcast9097_PlaylistManager.createLoadIntent(context, "Podcast9097_playlist.json");
        // The nested PendingIntent takes its request code from RequestCodes.next(). With flags 0,
        // PendingIntent.getService returns any existing PendingIntent whose request code and
        // intent match, keeping its old extras.
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the share line from three parts: the title, then in parentheses whichever of artist,
     * album and formatted date exist, joined by ", ", then the URI. The whole line is passed
     * through the listening_to string. Example: title Ep 1, artist Ann, album Live and no date
     * give "Ep 1 (Ann, Live) " followed by the URI. With no title the URI alone is used, and with
     * neither the label stays empty.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String dateText = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateText != null && dateText.length() > 0;
                // When none of artist, album or date is present, the title stays bare, with no
                // parentheses.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // DateParser turns the stored text into a Date, and
                            // DateUtils.formatDateTime renders it for the current locale with the
                            // given flags.
                            Date date = DateParser.parse(dateText);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date date = DateParser.parse(dateText);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a single space always separates it from
                // the URI.
                label = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, and
     * the item is not a live stream. For ringtone type 1 it also checks that the device has a
     * phone. Each failure shows its own toast. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeName throws for any type other than 1, 2 or 4, so ringtoneType must
            // be one of these even on this failure path.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
                // A missing TelephonyManager counts as having a phone. PHONE_TYPE_NONE, which is
                // 0, marks a device without one. On such a device only ringtone type 1 is refused;
                // notification and alarm sounds still go ahead.
                boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != 0;
                if (!hasPhone && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Stores the request and track, then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * setting the sound. Without the permission, either a rationale dialog or the system request
     * follows. The requestCode doubles as the permission request code, so
     * onRequestPermissionsResult can map it back. Request codes 1, 2 and 3 map to ringtone types
     * 1, 2 and 4, so alarm request 3 calls setAsRingtone with type 4.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE. Only
                        // the positive button keeps the pending values and asks for the
                        // permission; every other choice clears them.
                        switch (which) {
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case -2: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Podcast9097.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // With no rationale to show, the system dialog is requested directly. The pending
                // values stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        // The permission is already granted, so the sound is set at once and the pending values
        // are cleared.
        switch (requestCode) {
            case 1: {
                this.setAsRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The intent carries only the file name, so the playlist to write is handed over through the
     * manager's static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.action.SAVE", null, this, Podcast9097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9097_playlist.json");
        Podcast9097_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Asks the manager to load Podcast9097_playlist.json subject to maxAgeMillis; callers pass
     * 86400000, which is one day, or 0. The answer arrives as one of two broadcasts.
     * PLAYLIST_LOADED swaps in the new playlist. PLAYLIST_NOT_LOADED falls back to
     * refreshPlaylistFromResources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.action.LOAD", null, this, Podcast9097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9097_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Publishes an empty playlist template through the manager's static holder: fixed id, MANUAL
     * origin, current playback order, repeat off, item class Podcast9097_Episode. It then asks the
     * manager to expand the template from the four resource arrays and save the result to the
     * playlist file. The spinner shown here is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast9097_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast9097/podcast_playlist_386011_137436_9097";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = this.getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast9097_Episode";
        Podcast9097_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9097_track_files);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9097_track_titles);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9097_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9097_track_types);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9097_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache. It then restores the scroll position saved under listIndex and starts any pending
     * playback. The pending start happens only when the service is stopped, or paused on a
     * different playlist; precedence makes the test isStopped() || (isPaused() && !isOurPlaylist).
     * Example: the service is paused, not stopped, on this same playlist with autoPlayTrack 2.
     * Nothing plays, but autoPlayTrack is still reset to -1.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast9097));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    playlistAdapter.setCacheLookup(this.cacheService);
                }
            }
        }
        // getPreferences(0) opens the activity's private preferences file, which savePreferences
        // writes.
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isOurPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isOurPlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With nothing requested the method returns here. Otherwise startPlaybackPending
                // is cleared below, even when playback was not started.
                if (!this.startPlaybackPending) {
                    return;
                }
                boolean isOurPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isOurPlaylist) {
                    this.playTrack(0);
                }
            }
            this.startPlaybackPending = false;
        }
    }

    /**
     * Sets the playlist cursor, then looks the item up through the adapter. With an item and a
     * service, it hands the playlist to the service and sends the play action with the track
     * index. When the cache knows a resume point, a SEEK_TO extra is added. If the adapter, the
     * item or the service is missing, only the cursor moves.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                // The cache's stored index for this URI serves as the resume point. A negative
                // value means there is none, and no SEEK_TO extra is sent.
                int seekTo = this.cacheService.getIndex(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
                }
            }
            this.startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            this.trackTitleView = null;
            // The same intent both starts the service and, when it is not yet bound, binds it. A
            // started service keeps running after the activity unbinds. serviceBinding stops
            // onStart from binding a second time.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * If the menu item does not exist yet, refreshSpinning stays true, so onCreateOptionsMenu
     * calls this again once the item exists. If it does exist, the progress action view is shown
     * and the flag is cleared.
     */
    private void showRefreshSpinner() {
        boolean spinPending;
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            spinPending = false;
        } else {
            spinPending = true;
        }
        this.refreshSpinning = spinPending;
    }

    /**
     * Clears the action view and the deferred flag, so a recreated menu does not restart the
     * spinner.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Writes the first fully visible row under listIndex, plus the playlist state name and current
     * index, and commits synchronously. findFirstCompletelyVisibleItemPosition returns -1 when no
     * row is fully visible, and that is stored as 0. Nothing is written before the layout manager
     * exists.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode given to playlists built from resources or received from the
     * manager. As written it returns SEQUENTIAL.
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
     * Maps ringtone types to the labels used in error toasts: 1 is ringtone, 2 is notification
     * sound, 4 is alarm sound. Any other value throws IllegalArgumentException. The last case
     * needs no break because it ends the switch.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 1: {
                nameRes = R.string.ringtone;
                break;
            }
            case 4: {
                nameRes = R.string.alarm_sound;
                break;
            }
            case 2: {
                nameRes = R.string.notification_sound;
            }
        }
        return this.getString(nameRes);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new. onPrepareDialog(3) uses it to choose between fetching a live
     * stream's page and showing an empty result.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Resolves the cache's path for the name and checks that the file exists. A null service, null
     * name or empty name gives false without touching the file system. It runs on CacheSyncTask's
     * background thread.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Finds the time label on first use; if the layout has none, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Each call starts a new task and replaces the tracked reference, so onStop cancels only the
     * latest one.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // The current index is carried over only when the service holds a different object
                // that is still the same playlist. When the service holds this very object, only
                // the state is copied. When it holds an unrelated playlist, the method returns
                // without touching the service.
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's cursor is trusted while it still points at the item
                    // the service is playing. Otherwise the new playlist is searched by item, then
                    // by URI. Example: if the old index 3 still holds the playing item, 3 is
                    // applied unchanged. If the old index is -1 and the playing item sits at 4 in
                    // the new list, indexOf gives 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current item leaves index at -1, which isValidIndex rejects, so
                            // the new playlist keeps its own cursor.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the method gets this far with a service playlist, the new playlist
                // takes on the service's playback state.
                newPlaylist.state = this.audioService.getState();
            }
            // Also reached when the service had no playlist, so a freshly connected service with
            // no playlist receives this one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Clears the fetch bookkeeping at once. Then, on the UI thread, it removes progress dialog 3,
     * fills the dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // Removing the dialog rather than dismissing it makes the next showDialog(3)
                    // build and prepare it afresh.
                    removeDialog(3);
                    // DownloadResult.empty() is compared by reference. Both it and null mean there
                    // is no stream metadata block.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a stream title, the dialog title becomes the item title, two line
                        // separators, then the stream title, for example Ep 1, a blank line, then
                        // Live now. An empty stream title leaves the item title unchanged.
                        trackInfoTitle = downloadResult.getTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + downloadResult.getTitle()
                                : audioItem.title;
                        // Five lines joined by the platform line separator. They give online when
                        // status is non-zero and offline otherwise, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate))).toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // only the title and description come from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The dialog opens scrolled to the top. showingTrackInfo is set before
                    // showDialog, so onPrepareDialog fills the fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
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
        this.trackInfoScrollY = 0;
    }

    void resetTrackInfoDialog() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * True when the service holds the same playlist as this screen. The receivers and the prev and
     * next buttons use it to tell whether the playback belongs here.
     */
    private boolean isPlayingOurPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs a separate user grant, checked by
     * Settings.System.canWrite. Below that, no runtime check applies, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request and asks the user to grant write-settings access. The positive
     * button opens the system screen for this package with request code 50, and onActivityResult
     * later retries through setRingtoneWithPermission. Any other button, or a cancel, clears the
     * pending values. The positive case needs no break because it is last.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case -2: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
                        startActivityForResult(intent, 50);
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences file. A non-empty message is shown in one
     * reused Toast, so repeated taps replace the text instead of queueing new toasts. The options
     * menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
     * Stores the text so it can be saved, then writes it to the track title view, which is looked
     * up on first use.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The same click listener serves both buttons, so the listeners switch on the which argument;
     * a cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Builds the per-episode menu. Each entry's group id names the action and its item id carries
     * the track index; onContextItemSelected decodes both. Without a bound cache service, only the
     * header and the share entry can appear. Remote episodes that are neither local files nor
     * cached get download, stream and transport entries. All other episodes get play, transport
     * and delete entries based on the playlist's state.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                boolean isCurrentTrack = true;
                // Condition for the streaming-or-download branch: a remote item that is not a
                // local file and whose URI is not yet cached.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !this.cacheService.isCached(audioItem.uri)) {
                    if (offlineEnabled) {
                        CacheItem.CacheState status;
                        // The download entries, groups 11 and 12, appear only when the cache entry
                        // is not queued, downloading, downloaded or playing. Download-and-play is
                        // also left out while the item is streaming. Example: a STREAMING item
                        // gets Download but not Download and play.
                        boolean canDownload = this.cacheService != null
                                && (status = this.cacheService.getItem(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.cacheService.getItem(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Group 13 cancels a download that is in progress.
                    if (this.cacheService != null && this.cacheService.getItem(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamStatus;
                    // Stream, group 14, is offered unless the item is already streaming,
                    // downloading, downloaded or playing.
                    boolean canStream = this.cacheService != null
                            && (streamStatus = this.cacheService.getItem(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && streamStatus != CacheItem.CacheState.DOWNLOADING
                            && streamStatus != CacheItem.CacheState.DOWNLOADED
                            && streamStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // The entry counts as the current track only if the service holds this
                    // playlist and the playlist's cursor is at this index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(trackIndex)) {
                        isCurrentTrack = false;
                    }
                    // For the current track, Pause needs active playback, Stop needs playback or
                    // pause, and Rewind needs a position above 0. Otherwise Rewind appears when
                    // the cache holds a saved index above 0.
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getIndex(audioItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(trackIndex)) {
                        isCurrentTrack = false;
                    }
                    // This branch reads the playlist's own state rather than asking the service.
                    // Play is offered unless this is the current track and the state is Playing.
                    // Pause is offered for Playing or Preparing, and Stop for anything but
                    // Stopped.
                    AudioService.PlaybackState state = this.playlist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getIndex(audioItem.uri) > 0) {
                        contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete, group 19, appears only for items that have a cached file.
                    if (audioItem != null && this.cacheService.isCached(audioItem.uri)) {
                        contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share, group 4, is added whenever shareAllowed is set, whichever branch ran above.
            if (this.shareAllowed) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist goes through the manager's static
     * holder because the intent carries only TRACK_INDEX. FLAG_ACTIVITY_CLEAR_TOP clears any
     * screens above an existing episode screen in the task. The start is wrapped in an
     * ActivityStartAction and passed to AdLoader.showInterstitial instead of being started
     * directly.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast9097_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast9097_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityStartAction(this, intent));
    }

    /**
     * Handles the transport buttons. Play, pause and stop send the service's own action intents;
     * play also hands over the playlist and starts from its cursor. Prev and next go through the
     * service only when it is playing this playlist; otherwise they just move the playlist cursor
     * and redraw the rows. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
     * toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Index 0 is used when no playlist exists yet.
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                Podcast9097.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingOurPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else if (id == R.id.next) {
            if (this.isPlayingOurPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = this.getPlaybackOrder();
            int messageRes = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off;
            Playlist.ShuffleMode newShuffleMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
            this.getString(messageRes);
            return;
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the first tap turns on ONE_TRACK.
            Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
            }
            return;
        }
    }

    /**
     * Lower-cases the literal type name, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Decodes a context menu choice. The group id selects the action, as assigned in
     * onCreateEpisodeContextMenu, and the item id is the track index; group 6 opens track info.
     * Cases that fall out of the switch reach the final return true, so the event counts as
     * handled even when a null check skipped the action. Only item id -1 and unknown groups reach
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 19: {
                    if (this.playlist != null) {
                        // getItem is called with the row index taken from the menu item id.
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DELETE intent to AudioCacheService, which startService
                            // launches if needed.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound = false;
                        // For the playing track, the service seeks to 0 and the saved cache
                        // progress is zeroed. For any other track, only the cache progress is
                        // zeroed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                            }
                            rewound = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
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
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                }
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        return true;
                    }
                    break;
                }
                // Play (15) and stream (14) share playTrack, which starts playback through the
                // service and binds it if needed.
                case 15:
                case 14: {
                    this.playTrack(itemId);
                    Podcast9097.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Only remote, non-live items can be downloaded; a live stream or a local
                        // item falls through without action.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(audioItem.uri, false);
                                return true;
                            }
                            Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            int requestCode = RequestCodes.next();
                            // Builds the PLAY PendingIntent that goes to the cache service with
                            // the download request; a null result ends in a toast.
                            PendingIntent playIntent = Podcast9097.buildPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                            if (playIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                // Without a bound cache, the request becomes a DOWNLOAD intent
                                // with AUTOPLAY true and the same PendingIntent.
                                Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(intent);
                            }
                            Podcast9097.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String label = this.buildTrackLabel(audioItem);
                                // An empty label falls back to listening_to with the app name for
                                // brandIndex.
                                String shareText = label.length() == 0 ? this.getString(R.string.listening_to, ActivityIds.getName(this, this.brandIndex)) : label;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 3: {
                    // Alarm (3), notification (2) and ringtone (1) each need their allow flag.
                    // When system settings are writable, the storage permission path runs next;
                    // otherwise the write-settings request is shown first. The group id is passed
                    // on as the request code.
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                }
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else if (this.playlist != null) {
            // Group 6: the item is stored before showDialog(3), because onPrepareDialog(3) reads
            // pendingTrackInfoItem to choose and start the fetch.
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                audioItem.source.isLive();
                this.pendingTrackInfoItem = audioItem;
                this.showDialog(3);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores the saved dialog and refresh state, reads the AutoPlayTrack extra
     * and obtains the playlist. The services are bound later, in onStart, so a playback request
     * seen here waits in autoPlayTrack until a service or a loaded playlist arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast9097_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.brandIndex == -1) {
            this.brandIndex = ActivityIds.getIndex(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the info dialog was showing or a fetch was
            // pending. In either case, a playlist load below uses a max age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            // The refresh flags are restored because the options menu is rebuilt after recreation
            // and needs to know whether to keep the refresh entry and spin it.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackPending = false;
        // If the manager is idle, an expandable playlist is loaded from its file with a max age of
        // one day, or 0 while track info is being restored. A plain playlist is instead built
        // straight from the four resource arrays and shown at once. If the manager is still busy,
        // its broadcast delivers the playlist to the receiver registered in onStart.
        if (!Podcast9097_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9097_track_types, R.array.Podcast9097_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast9097/podcast_playlist_386011_137436_9097";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Podcast9097_track_files, R.array.Podcast9097_track_titles, R.array.Podcast9097_track_descriptions, R.array.Podcast9097_track_types);
                loaded.origin = Playlist.PlaylistOrigin.MANUAL;
                loaded.shuffleMode = this.getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.mivorio.dev137436.app386011.Podcast9097_Episode";
                this.playlist = loaded.build();
                this.updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the flags are recomputed because no
                // saved bundle supplied them.
                this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast9097_track_types, R.array.Podcast9097_track_files);
            }
            // The spinner is shown only while an expansion, not a plain load, is under way.
            if (Podcast9097_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
    }

    /**
     * Binds the audio service with the START action and player type 2, starts and binds the cache
     * service, and registers four local receivers. Each bind and each registration is guarded, so
     * a second onStart without an onStop does not repeat it. When the cache service is already
     * bound, its files are set again as on first connect.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding it lets it keep running after onStop
            // unbinds. BIND_IMPORTANT raises its importance while it is bound.
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.mergeFile("Podcast9097_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            // Each filter adds the DEFAULT category; a local broadcast sent without categories
            // still matches.
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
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
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Tears down in the order the fields need. It saves the playlist, stops the sync, unbinds
     * audio, withdraws the adapter's cache lookup, and asks the cache to save while cacheService
     * is still set. Then it unbinds the cache and sets it to null, unregisters every receiver, and
     * drops view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Only an expandable playlist is saved, and not while the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Podcast9097_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Either flag means a bind was requested, so both an active binding and one still in
        // flight are undone.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheLookup((CacheLookup) null);
        }
        // This must come before the unbind block, which sets cacheService to null.
        AudioCacheService.requestSave(this, this.cacheService);
        if (this.cacheBound || this.cacheBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }
        // Each receiver registered in onStart is unregistered here and set to null, which lets the
        // next onStart register a fresh one.
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * Saves the scroll position and playlist cursor each time the screen is left.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to a stopped screen with an expandable playlist, the manager's last status decides
     * what happens. EXPANDED expands again from resources, and SAVED reloads with a one-day max
     * age. Other statuses leave the current playlist in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast9097_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Cancels a running track-info fetch and clears its item, then drops the service reference
     * before the superclass finishes.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the progress dialog shown while info is
     * fetched. OK or cancel on dialog 2 clears showingTrackInfo, so it is not saved as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel listener acts only while a fetch is tracked. It also clears
                // pendingTrackInfoItem, so a later save does not restart the fetch, and removes
                // the dialog so the next showDialog(3) creates it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before every show. For dialog 2, each of the artist, album, year, metadata and
     * description sections is shown or hidden as a unit (heading, divider and text) according to
     * whether its string is non-empty. An empty title shows track_has_no_title. For dialog 3, it
     * starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set, as showTrackInfo does before
            // showDialog(2).
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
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
                        // The scroll is posted so that it runs after the new description text has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
            // Live items fetch their page with Downloader, unless hasNewHtml rejects the URI (null
            // or equal to lastBadHtml); then an empty result is shown at once. Non-live asset
            // items read their file descriptor with AssetInfoTask, and other items use
            // RemoteInfoTask. Each task is stored in trackInfoTask so that a cancel or onDestroy
            // can stop it.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        Downloader parsePageTask = new Downloader(new Podcast9097$15(this, item));
                        this.trackInfoTask = parsePageTask;
                        parsePageTask.execute(new String[]{item.uri});
                        return;
                    }
                    // DownloadResult.empty() makes showTrackInfo skip the metadata block and show
                    // the item's own title.
                    this.showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                Podcast9097$16 callback = new Podcast9097$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the URI: folder audio and
                        // URI ep1.mp3 give audio/ep1.mp3. A null or empty folder leaves the URI as
                        // it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException iOException) {
                        // Opening the asset failed, so the fetch state is cleared and
                        // Podcast9097$17 is posted to the UI thread with the item.
                        iOException.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Podcast9097$17(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after restoring once a fetch had finished, the
            // progress dialog is removed and the failure reported.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Podcast9097$18(this));

            }
        }
    }

    /**
     * Inflates the list menu. The share entry becomes an always-shown action with its icon when
     * shareMenuEnabled is set; 2 is MenuItem.SHOW_AS_ACTION_ALWAYS. Otherwise the share entry is
     * removed. The refresh entry is kept only when refreshAvailable, and a spinner asked for
     * before the item existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a cursor. onServiceConnected and the playlist receiver invalidate the menu so this runs
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() != -1) {
                visible = true;
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true. It is cleared for unknown items, the shuffle items, and repeat items
     * when there is no playlist; unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.goto_current_track: {
                // Opens the episode screen directly, without the interstitial that onEpisodeClick
                // uses; without a current track, a toast explains.
                if (this.playlist != null && this.audioService != null) {
                    boolean isOurPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isOurPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast9097_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast9097_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // The share text prefers the service: listening_to with its now-playing text,
                // unless that is empty or equals no_track, then a space and the current item's
                // URI. Without a current service track it falls back to buildTrackLabel for the
                // playlist's current item. With neither, it uses listening_to plus the app name.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackLabel(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, ActivityIds.getName(this, this.brandIndex)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the refresh, because the reloaded playlist's
                // updateAdapter scrolls back to listIndex.
                this.savePreferences();
                this.refreshPlaylistFromResources();
                Podcast9097.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to ringtone types 1, 2
     * and 4 for the stored track. grantResults[0] equal to 0 means granted, and an empty
     * grantResults counts as denied. The pending values are cleared after every result, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request code 50 comes from the write-settings screen. If the grant now holds and a request
     * is pending, it resumes through setRingtoneWithPermission, which still checks the storage
     * permission. Otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * After the superclass handling, loads the ad into contentAdLayout again, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The description scroll is taken from the live view
     * only while dialog 2 is showing; otherwise TrackInfoScrollY is not written and onCreate
     * defaults it to 0. GettingTrackInfo is written only while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * -1 is treated as no colour, so the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast9097_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Makes one pass over the playlist, stopping early once cancelled. Both variants fix keep
         * flags. A kept entry whose file is gone, or whose storage is unavailable, loses the flag.
         * A DOWNLOADED entry without the flag gains it if the file exists and is reset to NONE
         * otherwise. With an audio service, the pass also requests QUEUED downloads again when
         * external storage is available, marks stale PLAYING or STREAMING entries as STOPPED, and
         * writes the service's state onto the playing track's entry.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Runs on a background thread and works on local copies of the playlist, cacheService
            // and audioService fields taken at the start.
            Playlist currentPlaylist = playlist;
            AudioCacheService currentCache = cacheService;
            AudioService currentAudio = audioService;
            boolean changed = false;
            if (currentPlaylist != null && currentCache != null) {
                boolean storageMounted = StorageUtils.isStorageAvailable();
                boolean canStartDownloads = StorageUtils.isExternalStorageAvailable();
                if (currentAudio != null) {
                    boolean isOurPlaylist = currentPlaylist.isSamePlaylist(currentAudio.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is the comparison
                    // item, and the isOurPlaylist tests below keep any match from counting.
                    AudioItem playingItem = isOurPlaylist ? currentAudio.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.isSameItem(playingItem);
                            if (currentCache.containsItem(uri)) {
                                CacheItem cacheItem = currentCache.getItem2(uri);
                                // Example: a kept entry whose file was removed loses its keep flag
                                // and sets changed, so the rows redraw in onPostExecute.
                                if (cacheItem.keep) {
                                    if (!(storageMounted && cachedFileExists(currentCache, uri))) {
                                        currentCache.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageMounted && cachedFileExists(currentCache, uri)) {
                                        currentCache.setKeepFlag(uri, true);
                                    } else {
                                        currentCache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // A QUEUED download is requested again only for a remote, non-live
                                // track, and doing so does not set changed.
                                if (canStartDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.source.isLive()) {
                                        currentCache.downloadFile(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isOurPlaylist || !isPlayingTrack)) {
                                    currentCache.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isOurPlaylist && isPlayingTrack) {
                                CacheItem.CacheState newStatus;
                                // The playing track's entry mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. In any other state
                                // the loop moves on without writing or setting changed.
                                if (currentAudio.isPlaying()) {
                                    if (currentAudio.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!currentAudio.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                currentCache.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the keep flags are reconciled, by the same
                    // rules as above. Entries that need no change continue before changed is set.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (currentCache.containsItem(uri)) {
                                CacheItem cacheItem = currentCache.getItem2(uri);
                                if (cacheItem.keep) {
                                    if (storageMounted && cachedFileExists(currentCache, uri)) {
                                        continue;
                                    }
                                    currentCache.setKeepFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageMounted && cachedFileExists(currentCache, uri)) {
                                        currentCache.setKeepFlag(uri, true);
                                    } else {
                                        currentCache.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the rows are redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED swap in the manager's playlist with
     * repeat off and the current order, align it with the service, and refresh the list and the
     * options menu. NOT_LOADED falls back to expanding from resources, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean servicePlaylistFollows = false;
            if ("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service follows the new
                // playlist when it holds none, or holds the same playlist as the old one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    servicePlaylistFollows = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast9097_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // A loaded playlist is written back at once. The expanded one below is not,
                    // because the expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (servicePlaylistFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the file could not be loaded, the playlist is rebuilt from resources, which
                // also shows the spinner.
                refreshPlaylistFromResources();
                return;
            }
            if ("com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    servicePlaylistFollows = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast9097_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (servicePlaylistFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the manager supplied no playlist.
                hideRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app386011.Podcast9097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Keeps the list in step with the cache. STATUS_CHANGE redraws the rows, and DELETED shows a
     * toast when the URI belongs to this playlist. LOADED for either of this screen's cache files
     * starts a new sync and redraws, and ERROR shows the service's message. CANCELLED needs no
     * action.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast9097.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                    // Only the two files set up in cacheConnection trigger a sync; loads of any
                    // other file are ignored.
                    if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast9097_cache.dat"))) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast9097.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                playlist.indexOfUri(fromUri);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so playback of
     * another playlist does not redraw or report here. STATE_CHANGED redraws the rows, and
     * POSITION_CHANGED moves the seek bar and time label. ERROR writes the message into the status
     * line.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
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
            if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing; nothing is updated
                    // while the seek bar reference is null.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                return;
            }
            if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
}
