/*
 * Shows a podcast episode list and lets the user play, stream, download, rewind, share or set
 * episodes as phone sounds, working through a bound audio service and a bound cache service. The
 * playlist is built directly from resource arrays, or, when it is expandable, a playlist manager
 * service loads or expands it. That service answers with local broadcasts, whose receiver swaps in
 * the new list, reconciles it with the audio service and redraws it. onStart binds both services
 * and registers four receivers, and onStop saves state and undoes each of those steps, so the two
 * must stay paired. A background task reconciles cache flags with files on disk and with playback.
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

public class Podcast28910 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True when the playlist comes from the playlist manager rather than being built directly from
     * the track arrays. It decides whether onCreate sends a load request, whether onRestart
     * reloads and whether onStop saves the list. It is saved and restored across recreation.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean retainingInstance;
    /**
     * When set, refreshEpisodeList and the audio service connection play the first episode once
     * both the playlist and the service are available, then clear the flag. onCreate resets it to
     * false on every creation.
     */
    private boolean playFirstPending;
    /**
     * Index of this screen from ActivityIds, resolved once in onCreate. Share texts fall back to
     * its name when no track text can be built.
     */
    int stationId = -1;
    /**
     * Episode whose details are being fetched for the info dialog. It is saved as a parcelable, so
     * after recreation onCreate treats the lookup as still pending. It is cleared when the details
     * are shown, or when the lookup fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running detail lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    Cancelable trackInfoTask;
    private static boolean downloadEnabled;
    protected RecyclerView episodeList;
    protected LinearLayoutManager listLayoutManager;
    private static ParentReachabilityChecker themeChecker = new ParentReachabilityChecker();
    /**
     * The refresh toolbar entry, kept while the options menu exists so the spinner can be attached
     * to it. refreshSpinning records that a spin was requested before the menu existed.
     * refreshAvailable decides whether the entry stays in the menu. Both flags are saved with the
     * instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private CacheLookup itemSource;
    /**
     * cacheServiceBound becomes true when the cache service connects, and cacheServiceStarted
     * becomes true as soon as onStart asks for the bind. If either is set, onStart does not bind
     * again and onStop unbinds.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private View trackInfoView;
    /**
     * Last status line shown in the track title view. It is kept here so onSaveInstanceState can
     * store it and onCreate can put it back after recreation.
     */
    private String statusText;

    private int swatchColor;

    /**
     * The repeat key lives in a separately named preferences file, written by setRepeatMode. The
     * other three keys live in the activity's own preferences, written by saveListPosition. Only
     * the list index key is read back, by refreshEpisodeList.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LAST_LIST_INDEX = "listIndex";
    private static final String PREF_LAST_PLAYED_TRACK_INDEX = "currentTrack";
    private static final String PREF_LAST_PLAYED_PLAYLIST = "playerState";
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * Text for the sections of the details dialog. onPrepareDialog hides a section's heading, rule
     * and body when its text is null or empty. The title alone falls back to a placeholder string
     * instead.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the details dialog's scroll view. It is captured only while the dialog is
     * showing and reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    private Toast statusToast = null;
    private int unsetMarkerA = -1 ^ (1 << 29);
    private int unsetMarkerB = -1 ^ (1 << 29);
    /**
     * True while the details dialog is open; its OK and cancel handlers clear it. onPrepareDialog
     * fills the dialog only when it is set, and onCreate uses it to request the playlist with a
     * zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared by isNewBadHtml. A live item whose uri equals it skips the download and is
     * shown with an empty result. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * audioBound becomes true when the audio service connects and false when it disconnects, and
     * audioStarted becomes true when a bind is requested. onStart binds only if both are false,
     * and onStop unbinds if either is true, so one bind is paired with one unbind.
     */
    private boolean audioBound = false;
    private boolean audioStarted = false;
    /**
     * Gates for the context actions. The ringtone, notification and alarm actions, and the share
     * action, do nothing unless their flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareContextEnabled = false;
    private boolean showShareAction = false;
    private boolean blinkOn = false;
    /**
     * Handler bound to the looper of the thread that constructs the activity. Lookup callbacks use
     * it to post dialog work back to that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Carry a set-as-sound request across the write-settings screen and the storage permission
     * prompt. A value of -1 in either field means nothing is pending. Each decline, cancel or
     * completion puts both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * at most once, by the service connection or by refreshEpisodeList, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Most recent reconciliation task. startCacheSync replaces it on each call, and onStop cancels
     * it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds a PendingIntent that asks AudioService to play trackIndex. Its extras carry the
     * player type, the playlist id, the manager's action prefix, an optional title, and a nested
     * PendingIntent that wraps the manager's load intent for the saved playlist file. Case 11 of
     * onContextItemSelected hands the result to the cache service as the intent to fire after a
     * download.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String targetTitle, int requestCode) {
        Intent playIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, context,
                AudioService.class);
        // Player type 2 is the same value the rest of the activity assigns to
        // audioService.playerType.
        playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
        if(null != playlist) {
            playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast28910_PlaylistManager.getActionPrefix());
        // A null or empty title leaves the extra out entirely, and a null playlist likewise leaves
        // out the playlist id.
        if(null != targetTitle && !targetTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", targetTitle);
        }

        Intent loadIntent = Podcast28910_PlaylistManager.createLoadIntent(context, "Podcast28910_playlist.json");
        // The nested PendingIntent takes a fresh request code from RequestCodes.next(). The system
        // hands back an existing PendingIntent when the intent and the request code both match, so
        // a distinct code keeps this one separate from earlier ones.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        // With flags 0, a matching existing PendingIntent is returned unchanged, along with its
        // old extras. The only caller in this class passes a new code from RequestCodes.next() for
        // every call.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Receives a finished lookup. It clears the pending item first, so a state save from now on
     * does not record the lookup as still running. The dialog work is posted to the handler
     * because lookup listeners may call in from elsewhere.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if(uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 discards the progress dialog, so the next detail request
                    // builds a new one and onPrepareDialog starts a new lookup. Dialog 2 is then
                    // filled by onPrepareDialog from the fields set here.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties every section, so a details dialog shown afterwards hides all optional sections and
     * shows the placeholder title.
     */
    void resetTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Fills the dialog fields from an item and an optional stream result. With a result, a
     * non-empty result title is appended after a blank line: "Ep 3" and "Live" give "Ep 3", two
     * line separators, then "Live". The shoutcast section then lists the status, listeners, peak,
     * maximum and bitrate. Without a result, only the item title is used and the shoutcast section
     * is hidden.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        // Null counts as no result, and so does the object returned by DownloadResult.empty();
        // that object is compared by reference.
        if(result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            if(result.getTitle().length() > 0) {
                trackTitle = item.title + newLine + newLine +
                        result.getTitle();
            }
            else {
                trackTitle = item.title;
            }
            // Any non-zero status is reported as online, and zero as offline.
            trackShoutcast = "" +
                    getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                    + newLine +
                    getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners)
                    + newLine +
                    getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newLine +
                    getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newLine +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those sections stay hidden. The
        // description comes from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Shows a modal OK/Cancel dialog. The click listener receives the button id in its which
     * argument, which is why callers branch on BUTTON_POSITIVE. Dismissing the dialog by back or
     * by touching outside it goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes,
                                   DialogInterface.OnCancelListener onCancel) {
        // Create the dialog
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYes)
                .setNegativeButton(android.R.string.cancel, onYes)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Returns true only for a non-null key that differs from lastBadHtml. A null key gives false,
     * so a live item without a uri is shown with an empty result.
     */
    private boolean isNewBadHtml(String itemKey) {
        boolean isNew;

        isNew = null != itemKey && !itemKey.equals(lastBadHtml);

        return isNew;
    }

    /**
     * Returns false for a missing cache, or for a null or empty name. Otherwise it asks the cache
     * for the path of the name and checks that a file exists there. The sync task passes item uris
     * as names.
     */
    private boolean fileExists(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0 &&
                new File(cache.getFilePath(fileName)).exists();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the single static checker shared by every instance, passing the fixed key
        // "material".
        return themeChecker.isReachable(this,
                "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28910_activity_title);
    }

    /**
     * The parent activities come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * From API 23, changing system sound settings needs a user grant that Settings.System.canWrite
     * reports. Earlier releases have no such grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then asks the user. OK opens the system write-settings screen
     * with request code 50, which onActivityResult picks up to continue. Any other button, or
     * cancelling the dialog, clears both pending fields, so a later result finds nothing to do.
     */
    private void promptWriteSettings(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this package, so the settings screen opens on this
                        // app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onYes, onCancel);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only request code 50, the write-settings screen, is handled here, and every result also goes
     * to the superclass. The result code is not used; the grant is checked again directly because
     * that screen does not report it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                // If the grant now exists and a request is pending, it moves on to the storage
                // permission step. If the grant is still missing, the request is dropped.
                if(canWriteSettings()) {
                    if(pendingRingtoneType != -1 &&
                            pendingTrackIndex != -1) {
                        setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the toolbar menu from the current flags: share is forced into the toolbar or removed,
     * and refresh is kept only when the playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is remembered for the spinner. If a spin was requested before the menu
        // existed, refreshSpinning is still true and the spinner is attached now.
        if(refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            // Clearing the reference makes startRefreshAnimation set refreshSpinning instead of
            // touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns true for items handled here. Anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            // Stop uses the action and class that the bound service reports and delivers the
            // intent through startService. Without a bound service, nothing is sent.
            case R.id.stop: {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Shuffle entries are left to the superclass.
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            // Each repeat entry needs a loaded playlist. The null status passes no text, so
            // setRepeatMode shows no toast.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            // The scroll position is saved first, so refreshEpisodeList scrolls back to it when
            // the expanded list arrives.
            case R.id.refresh: {
                saveListPosition();
                refreshPlaylistFromManager();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Opens the episode screen for the current track. This happens only when the service
            // holds this same playlist and the playlist has a current index; otherwise a toast
            // says there is no current track.
            case R.id.goto_current_track: {
                boolean started = false;
                if(playlist != null && audioService != null) {
                    // Playlist identity is compared, not playback state, so a stopped service
                    // holding this list still counts.
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if(playingThisList && index != -1) {
                        Intent episodeIntent = new Intent(this, Podcast28910_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", index);
                        // The episode screen reads the playlist from the manager, so the playlist
                        // is set there before the screen starts. FLAG_ACTIVITY_CLEAR_TOP brings
                        // back an existing episode screen instead of stacking a new one.
                        Podcast28910_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        started = true;
                    }
                }
                if(!started) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).
                            show();
                }
                break;
            }
            // Builds the share text from the best available source. The service's now-playing text
            // comes first, then the current item of the list, then the screen name.
            case R.id.share: {
                String msg = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    // The now-playing text is used unless it is empty or equals the no_track
                    // string. The item uri is then appended after a space, or used alone when
                    // there is no text.
                    if(track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // If the service has no current track, the share text is built from the
                    // current item of the list.
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing found, the text names the screen from stationId.
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, ActivityIds.getName(this,
                            stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // When not handled here, the superclass result is returned.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries built in onCreateEpisodeContextMenu carry the action as the group id and the track
        // index as the item id. Unknown groups go to the superclass.
        final int trackIndex = item.getItemId();
        // An item id of -1 marks an entry that was not built for a track, so it goes to the
        // superclass.
        if(trackIndex != -1) {
            switch(item.getGroupId()) {
                // Cases 1 to 3 set the track as ringtone, notification or alarm sound; each does
                // nothing unless its flag is set. With the write-settings grant, it goes straight
                // to the storage permission step. Without it, promptWriteSettings runs first and
                // onActivityResult resumes the request.
                case 1: {
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            setAsSoundWithPermission(1, trackIndex);
                        }
                        else {
                            promptWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            setAsSoundWithPermission(2, trackIndex);
                        }
                        else {
                            promptWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            setAsSoundWithPermission(3, trackIndex);
                        }
                        else {
                            promptWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                }
                // Shares one episode's text. A missing playlist or item shows an error toast
                // instead of starting a chooser.
                case 4: {
                    if(shareContextEnabled) {
                        Intent intent = null;
                        if(playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if(track != null) {
                                String info = buildNowPlayingText(track);
                                String msg = info.length() == 0 ?
                                        getString(R.string.listening_to, ActivityIds.getName(this,
                                                stationId)) : info;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows progress dialog 3. The actual lookup starts in
                // onPrepareDialog, which reads trackInfoItem.
                case 6: {
                    if(playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if(track != null) {
                            track.source.isLive();
                            trackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download then play, offered only for remote items that are not live. The
                // PendingIntent from createPlayIntent is the play request the cache fires after
                // the download.
                case 11: {
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if(track != null && track.isRemote() && !track.source.isLive()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent intent = createPlayIntent(this, playlist,
                                    trackIndex, track.title, requestCode);
                            if(intent != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
                                // service, which also carries the play intent.
                                if(audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true,
                                            intent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI",
                                            track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT",
                                            intent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only. The fallback intent carries AUTOPLAY false and no play intent.
                case 12: {
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if(track != null && track.isRemote() && !track.source.isLive()) {
                            if(audioCacheService != null) {
                                audioCacheService.downloadFile(track.uri, false);
                            }
                            else {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: {
                    if(playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if(track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Stream and play both go through playEpisodeAt, which resumes from the position
                // the cache has stored.
                case 14:
                    // Stream
                case 15: {
                    // Play
                    playEpisodeAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause acts only when the service holds this list and trackIndex is its current
                // track. The service is marked active with player type 2 before the pause action
                // is sent.
                case 16: {
                    if(audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case 17: {
                    if(audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // Rewind. If the track is current in the service, the player seeks to 0 and the
                // stored cache position is reset too. If it is not current, only the stored
                // position is reset, and that needs the cache service. The list is redrawn only if
                // one of these happened.
                case 18: {
                    if(audioService != null && playlist != null) {
                        boolean rewound = false;
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }
                        if(rewound) {
                            RecyclerView.Adapter adapter = episodeList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete uses the bound cache when there is one, and otherwise a DELETE intent.
                // The cache's DELETED broadcast then produces the toast in
                // AudioCacheServiceReceiver.
                case 19: {
                    if(playlist != null) {
                        final AudioItem track = playlist.getItem(trackIndex);
                        if(track != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", track.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass result directly, skipping the true below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds a track's context menu, using the group id for the action and the item id for the
     * track. Nothing is added for an invalid index. Without the cache service, only the header and
     * the optional share entry appear.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, final int trackIndex) {
        // A null item still gets a menu, headed by the generic title.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // All playback and cache entries depend on cache state, so they need the bound
            // service.
            if(audioCacheService != null) {
                boolean playingThis;
                // The first branch covers remote items that are neither local nor cached. It
                // offers download, stream and transport actions based on the cache's state for the
                // uri.
                if(item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if(downloadEnabled) {
                        CacheItem.CacheState downloadState;
                        // Download is offered unless the uri is already queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = audioCacheService != null &&
                                (downloadState = audioCacheService.getItem(item.uri)) != CacheItem.CacheState.QUEUED &&
                                downloadState != CacheItem.CacheState.DOWNLOADING &&
                                downloadState != CacheItem.CacheState.DOWNLOADED &&
                                downloadState != CacheItem.CacheState.PLAYING;
                        if(canDownload) {
                            // Download-and-play is also withheld while the uri is streaming, but
                            // plain download still appears.
                            if(audioCacheService.getItem(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is running.
                    if(audioCacheService != null &&
                            audioCacheService.getItem(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Stream is offered unless the uri is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null &&
                            (streamState = audioCacheService.getItem(item.uri)) != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;
                    if(canStream) {
                        menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // True when the service holds this list and trackIndex is its current track.
                    playingThis = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
                    if(playingThis && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for a playing or paused current track, and rewind appears only
                    // if the player position is past 0. For other tracks, rewind appears when the
                    // cache stores a position above 0; playEpisodeAt sends that same stored
                    // position as SEEK_TO.
                    if(playingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // The second branch covers cached or local items. It uses the state stored on
                    // the playlist, which syncWithServicePlaylist copies from the service, instead
                    // of querying the player.
                    playingThis = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex);
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered unless this track is current and already Playing.
                    if (!playingThis || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    // Pause appears for Playing or Preparing, and stop appears for any state
                    // except Stopped.
                    if(playingThis) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a file for the uri.
                    if(item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid index, whether or not the cache service is bound.
            if(shareContextEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Makes trackIndex current on the list. If the adapter has an item there and the service is
     * bound, it gives the service this playlist and sends PLAY for that index. Otherwise only the
     * current index changes.
     */
    private void playEpisodeAt(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        AudioItem item;
        if(adapter != null) {
            // The item comes from the adapter rather than the playlist, so a list not yet drawn
            // plays nothing.
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
            if(audioCacheService != null) {
                // A stored position of 0 or more is sent as the start point; a negative value
                // means none is stored, so the extra is left out.
                int seekTo = audioCacheService.getIndex(item.uri);
                if(seekTo >= 0) {
                    playIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);
            // Dropping the view reference makes setStatusText look up the title view again on its
            // next call.
            trackTitleView = null;
            // If the service was not yet bound, bind with the same intent. audioStarted is set so
            // onStop unbinds it.
            if(!audioBound) {
                audioStarted = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Saves the first completely visible row, and, with a playlist, its state name and current
     * index, into the activity's preferences.
     */
    private void saveListPosition() {
        if(listLayoutManager != null) {
            int lastListIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION appears when no row is completely visible, for example on an empty list;
            // it is stored as 0 so the later scroll goes to the top.
            if(lastListIndex == RecyclerView.NO_POSITION) {
                lastListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(PREF_LAST_LIST_INDEX, lastListIndex);
                    if(playlist != null) {
                        editor.putString(PREF_LAST_PLAYED_PLAYLIST, playlist.state.name());
                        editor.putInt(PREF_LAST_PLAYED_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A color of -1 is treated as no color, so the previous swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if(color != -1) {
            swatchColor = color;
        }
    }

    /**
     * Stops any running detail lookup and drops the service reference. Unbinding has already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The list position is saved whenever the activity leaves the foreground, so a restart or
     * reload scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Ignores negative positions. Otherwise it publishes this playlist through the manager for the
     * episode screen and opens that screen through an interstitial ad step.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast28910_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast28910_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityStartAction(this, episodeIntent));
    }

    /**
     * After coming back from the background, an expandable list is refreshed. A list the manager
     * last left expanded is expanded again; a saved one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast28910_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromManager();
            }
            else if(status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 milliseconds.
                final long ONE_DAY = 1000 * 60 * 60 * 24;
                loadPlaylistWithMaxAge(ONE_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the manager to rebuild the list from the track resource arrays and save it afterwards,
     * then starts the toolbar spinner.
     */
    private void refreshPlaylistFromManager() {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Podcast28910_PlaylistManager.class);
        // The manager's current playlist is replaced by a new one that carries this screen's id,
        // origin, modes and episode class, before the EXPAND request is sent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Podcast28910/podcast_playlist_386011_137436_28910";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev137436.app386011.Podcast28910_Episode";
        Podcast28910_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast28910_track_files);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast28910_track_titles);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast28910_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast28910_track_types);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast28910_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not save,
        // unlike the PLAYLIST_LOADED handler.
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, or on an ERROR broadcast with status
        // ERROR_EXPANDING, or in onStop.
        startRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Records that a configuration change is keeping this instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the dialog, refresh and status state under keys that onCreate reads back. The scroll
     * offset is taken from the live view, and only while the details dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only while a lookup runs. Its presence makes onCreate treat
        // the track info as being restored.
        if(trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers. Each step is skipped if it is already done, and onStop reverses each one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent;
        // The default play mode is read from preferences on every start, so preference changes
        // take effect when the screen returns.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, and BIND_AUTO_CREATE creates it for the duration
        // of the binding. It is explicitly started later, by play requests.
        if(!audioBound && !audioStarted) {
            audioStarted = true;
            intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // Its file setup happens in onServiceConnected.
        if(!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START",
                    null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound && audioCacheService != null) {
            // When the service is still bound, it selects the shared cache file and merges this
            // screen's file again, as on first connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast28910_cache.dat");
        }
        // Receivers are created only when null. onStop unregisters them and nulls them, so each
        // start registers exactly one of each.
        if(audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null){
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        // This receiver listens for the manager's load, expand, save and error broadcasts.
        if(playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Sets up the list view, restores saved dialog and refresh state, then either builds the
     * playlist directly or asks the manager for it. The playlist is drawn once it is ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean restoringTrackInfo = false;
        // The broadcast manager must be set here, because onStart, which follows onCreate,
        // registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28910_activity_title);
        episodeList = (RecyclerView)findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(listLayoutManager);
        // The check keeps a value already assigned.
        if(stationId == -1) {
            stationId = ActivityIds.getIndex(this);
        }
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running when the state was saved counts as track info being
            // restored, which affects the maximum age chosen below.
            if(trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed straight into the title view.
            if(statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A launching intent can name a track to play automatically; -1 means none.
        final Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // If the manager is not already loading, this screen decides how to obtain the list.
        // Otherwise the running load will answer through the playlist receiver.
        if(!Podcast28910_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast28910_track_types,
                    R.array.Podcast28910_track_files);
            if(playlistExpandable) {
                refreshAvailable = true;
                // The saved playlist is accepted if younger than 86,400,000 ms, one day.
                long maxAgeMs = 1000 * 60 * 60 * 24;
                // A maximum age of 0 is passed instead while track info is showing or being
                // restored.
                if(this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMs = 0;
                }
                loadPlaylistWithMaxAge(maxAgeMs);
            }
            else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays, so it can be drawn immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast28910/podcast_playlist_386011_137436_28910";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Podcast28910_track_files,
                        R.array.Podcast28910_track_titles,
                        R.array.Podcast28910_track_descriptions,
                        R.array.Podcast28910_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "com.mivorio.dev137436.app386011.Podcast28910_Episode";
                playlist = tracksBuilder.build();
                refreshEpisodeList();
            }
        }
        else {
            // While the manager is busy, a fresh start works out the flags; after recreation, the
            // restored values stand.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Podcast28910_track_types,
                        R.array.Podcast28910_track_files);
                refreshAvailable = playlistExpandable;
            }
            // If the manager is expanding, the spinner is shown again, to be stopped by the
            // PLAYLIST_EXPANDED broadcast.
            if(Podcast28910_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The current display rotation is recorded at creation.
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * Applies a repeat mode to the service and the list, stores its enum name, and shows the
     * optional status text as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Repeat mode goes to a separately named preferences file, not the activity's own file
        // used by saveListPosition.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity",
        MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if(status != null && status.length() > 0) {
            if(status != null && status.length() > 0) {
                // One toast is created and reused, so quick taps replace its text rather than
                // queueing several toasts.
                if(statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(statusToast != null) {
                    statusToast.setText(status);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * If the menu item exists, the spinner layout is attached and refreshSpinning ends false. If
     * it does not, refreshSpinning becomes true, and onCreateOptionsMenu later attaches the
     * spinner when it finds the item.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startWhenReady = false;
        }
        else {
            // No menu item yet: start once the options menu is created
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    /**
     * Removes the spinner and clears the pending flag, so a rebuilt menu does not start it again.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Supplies the shuffle mode used for placeholder, directly built and loaded playlists, and for
     * the shuffle indicator toggle.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffle == null) {
            if(playlist != null) {
                shuffle = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Sends a LOAD request for the saved playlist file with the given maximum age. The manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver ask for
     * a full expand.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.action.LOAD", null,
            this, Podcast28910_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast28910_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * The SAVE request carries only the file name. The list to write is handed over by making it
     * the manager's current playlist first.
     */
    private void savePlaylistToStore() {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.action.SAVE", null,
            this, Podcast28910_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast28910_playlist.json");
        Podcast28910_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a reconciliation pass over this list. It runs when either service connects and when
     * the cache reports that one of this screen's cache files has loaded.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if(cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Hands newPlaylist to the audio service. If the service already holds an equal list, or a
     * list with the same identity, the service's position and state are carried over first. If the
     * service holds a different playlist, the method returns early and the service keeps its own
     * list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.ensureLoaded();
                // When the service's list equals the current one, re-indexing is skipped and only
                // the state is copied.
                if(!current.equals(playlist)) {
                    if(!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if the item at that index matches the
                    // service's current item. Example: the index is 4 but the current item
                    // differs; newPlaylist is searched by item, then by uri, and if both fail the
                    // current index is left unchanged.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied onto the new list so the context menu can read it without
                // querying the player.
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service had no playlist, or when it held an equal list or one with
            // the same identity.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Puts the playlist into the adapter, scrolls back to the saved row, then handles a pending
     * automatic play once the service is bound.
     */
    private void refreshEpisodeList() {
        if(episodeList == null) {
            return;
        }

        // The adapter is created once. Later calls swap in the new playlist, and the cache lookup
        // when one is bound.
        if(episodeList.getAdapter() == null) {
            episodeList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28910));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null) {
                    adapter.setCacheLookup(audioCacheService);
                }
            }
        }
        // The scroll target is the first completely visible row saved by saveListPosition, or 0 if
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int lastIndex = prefs.getInt(PREF_LAST_LIST_INDEX, 0);
            if(listLayoutManager != null) {
                listLayoutManager.scrollToPosition(lastIndex);
            }
        }

        if(playlist != null && audioService != null) {
            // A requested track is played only when the service is stopped, or paused on a
            // different list, so it never interrupts playback of this list.
            if(autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playEpisodeAt(autoPlayTrack);
                }
                // The request is used up even if nothing was played, so a later refresh does not
                // replay it.
                autoPlayTrack = -1;
            }
            else {
                // Without a pending first-track request there is nothing more to do, and the flag
                // stays as it is.
                if(!playFirstPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playEpisodeAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Compares playlist identity only, not whether anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * Builds the share text. With a title, the album, artist and date are appended in parentheses,
     * followed by a space and the uri. Example: "Ep 1", album "Show", artist "Host", no date gives
     * "Ep 1 (Show, Host) " plus the uri. Without a title, the uri is used alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String trackTitle = item.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.date != null && item.date.length() > 0;
                // The parenthesis is opened only if at least one of album, artist or date is
                // present, and commas separate only the parts that are present.
                if(hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if(hasAlbum) {
                        trackTitle += item.album;
                        if(hasArtist) {
                            trackTitle += ", " + item.artist;
                        }
                        if(hasYear) {
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(item.date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if(hasArtist) {
                        trackTitle += item.artist;
                        if(hasYear) {
                            trackTitle += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(item.date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if(hasYear) {
                        trackTitle += DateUtils.formatDateTime(this,
                                DateParser.parse(item.date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackTitle += ")";
                }
                if(trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                text = trackTitle + item.uri;
            }
            else if(item.uri != null && item.uri.length() > 0) {
                // A null item, or an item with neither title nor uri, leaves the text empty, and
                // it is still passed to the listening_to format below.
                text = item.uri;
            }
        }
        // The result is always wrapped in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a system sound once storage permission is held, and otherwise asks for that
     * permission. requestType is 1 for ringtone, 2 for notification and 3 for alarm.
     */
    private void setAsSoundWithPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        // The request type doubles as the permission request code, so onRequestPermissionsResult
        // can map the answer back to a sound type. The pending index keeps the track across the
        // asynchronous prompt.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a confirm dialog comes first; otherwise
            // the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type holds the same value as requestType here, so
                                // the request code is the same.
                                ActivityCompat.requestPermissions(Podcast28910.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onYes,
                        onCancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }
        } else {
            // With permission already held, the request type is mapped to its RingtoneManager
            // constant and applied at once. Any other type does nothing.
            switch (requestType) {
                case 1: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is complete, so nothing stays pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Applies the sound type matching the request code when storage permission was granted. An
     * empty grantResults array, as in an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Both pending fields are cleared for every request code, including codes passed on to the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends the track to SetRingtoneService, after checking in turn for mounted storage, a
     * playlist, a valid item and an item that is not a live stream. Each check that fails shows
     * its own toast instead.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        boolean externalStorageReady;
        int errorStringId;

        // The external storage state must be MEDIA_MOUNTED.
        externalStorageReady =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(externalStorageReady) {
            errorStringId = 0;
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null) {
                    // Live streams cannot become a sound. The message names the sound type through
                    // getSoundTypeName.
                    if(item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A device that reports PHONE_TYPE_NONE may not get a ringtone, but
                        // notification and alarm sounds are still allowed. A missing telephony
                        // manager allows everything.
                        boolean allow = true;
                        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        if(manager == null) {
                            allow = true;
                        }
                        else if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            allow = false;
                        }
                        if(allow || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type. It reports the outcome through the
                            // RINGTONE_SET and ERROR broadcasts that onStart registers for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    // An invalid index gives no item and falls through to this error.
                    errorStringId = R.string.error_could_not_get_selected_item;
                }
            }
            else {
                errorStringId = R.string.error_no_playlist;
            }
            // An error id of 0 means that either no error occurred or a more specific toast was
            // already shown.
            if(errorStringId != 0) {
                Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch(type) {
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            // Any other type throws, and only the three constants above are passed by this class.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }


    /**
     * Shows the go-to-current-track entry only while the service holds this list and the list has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            boolean playingThisList = false;
            int track = -1;
            if(playlist != null && audioService != null) {
                playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                track = playlist.getCurrentIndex();
            }
            // The visibility is recomputed whenever supportInvalidateOptionsMenu runs, which the
            // connection and playlist handlers call after the list or service changes.
            item.setVisible(playingThisList && track != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reverses onStart. It saves the list, stops the sync task, unbinds both services, unregisters
     * the receivers and drops view references and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is written back through the manager unless a save is already under
        // way.
        if(playlistExpandable) {
            if (!Podcast28910_PlaylistManager.isSaving(this)) {
                savePlaylistToStore();
            }
        }
        // The running sync task is cancelled; its loops check isCancelled between items.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both audio flags are reset, so the next onStart binds again.
        if(audioBound || audioStarted) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioStarted = false;
        }
        // The adapter loses the cache lookup before the service reference is cleared, so rows stop
        // querying an unbound service.
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if(adapter != null) {
            adapter.setCacheLookup((CacheLookup)null);
        }
        // The save request runs before unbinding, so the bound instance is passed when there is
        // one.
        AudioCacheService.requestSave(this, audioCacheService);
        if(cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped; setStatusText looks the title view up again when needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Dialog 2 is the track details dialog. Its inflated view is kept in trackInfoView for
     * onPrepareDialog and for the scroll capture in onSaveInstanceState. Dialog 3 is an
     * indeterminate progress dialog shown while details load.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2: {
                int layoutId = R.layout.audio_track_info;
                // No parent is given when inflating, because the alert dialog provides the
                // container.
                trackInfoView = LayoutInflater.from(this).
                        inflate(layoutId, null);
                android.support.v7.app.AlertDialog.Builder alertDlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                alertDlgBuilder.setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                 showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = alertDlgBuilder.create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, clears the pending item and
                // removes the dialog, so the next request rebuilds it and starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before every showDialog. For dialog 2 it fills the sections from the fields; for dialog
     * 3 it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Dialog 2 is filled only while the showing flag is set. Otherwise it keeps its
                // earlier content.
                if(showingTrackInfo) {
                    if(trackInfoView != null) {
                        TextView textView = (TextView)trackInfoView.findViewById(R.
                                id.title_text);
                        if(textView != null) {
                            // A null or empty title shows the placeholder string instead of hiding
                            // the field.
                            textView.setText(
                                    trackTitle != null && trackTitle.length() > 0 ?
                                            trackTitle : getString(R.string.track_has_no_title));
                        }
                        View heading_view = trackInfoView.findViewById(R.
                                id.artist_heading);
                        View line_view = trackInfoView.findViewById(R.
                                id.artist_line);
                        TextView body_text = (TextView)trackInfoView.findViewById(R.
                                id.artist_text);
                        // Each optional section follows the same pattern: heading, rule and body
                        // are shown together when its text is non-empty and hidden with GONE
                        // otherwise, so no space is left behind.
                        if(trackArtist != null && trackArtist.length() > 0) {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.VISIBLE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.VISIBLE);
                            }
                            if(body_text != null) {
                                body_text.setText(trackArtist);
                                body_text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.GONE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.GONE);
                            }
                            if(body_text != null) {
                                body_text.setVisibility(View.GONE);
                            }
                        }
                        heading_view = trackInfoView.findViewById(R.
                                id.album_heading);
                        line_view = trackInfoView.findViewById(R.
                                id.album_line);
                        body_text = (TextView)trackInfoView.findViewById(R.
                                id.album_text);
                        if(trackAlbum != null && trackAlbum.length() > 0) {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.VISIBLE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.VISIBLE);
                            }
                            if(body_text != null) {
                                body_text.setText(trackAlbum);
                                body_text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.GONE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.GONE);
                            }
                            if(body_text != null) {
                                body_text.setVisibility(View.GONE);
                            }
                        }
                        heading_view = trackInfoView.findViewById(R.
                                id.year_heading);
                        line_view = trackInfoView.findViewById(R.
                                id.year_line);
                        body_text = (TextView)trackInfoView.findViewById(R.
                                id.year_text);
                        if(trackYear != null && trackYear.length() > 0) {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.VISIBLE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.VISIBLE);
                            }
                            if(body_text != null) {
                                body_text.setText(trackYear);
                                body_text.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.GONE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.GONE);
                            }
                            if(body_text != null) {
                                body_text.setVisibility(View.GONE);
                            }
                        }
                        heading_view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line_view = trackInfoView.findViewById(R.id.shoutcast_line);
                        body_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackShoutcast != null && trackShoutcast.length() > 0) {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.VISIBLE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.VISIBLE);
                            }
                            if(body_text != null) {
                                body_text.setText(trackShoutcast);
                                body_text.setVisibility(View.VISIBLE);
                            }

                        }
                        else {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.GONE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.GONE);
                            }
                            if(body_text != null) {
                                body_text.setVisibility(View.GONE);
                            }
                        }
                        heading_view = trackInfoView.findViewById(R.
                                id.description_heading);
                        line_view = trackInfoView.findViewById(R.
                                id.description_line);
                        body_text = (TextView)trackInfoView.findViewById(R.
                                id.description_text);
                        if(trackDescription != null && trackDescription.length() > 0) {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.VISIBLE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.VISIBLE);
                            }
                            if (body_text != null) {
                                body_text.setText(trackDescription);
                                body_text.setVisibility(View.VISIBLE);
                                // The description section also restores the saved scroll offset.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if(scrollView != null) {
                                    // The scroll is posted so it runs after the dialog's layout
                                    // pass; before that, the view has no height to scroll in.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if(heading_view != null) {
                                heading_view.setVisibility(View.GONE);
                            }
                            if(line_view != null) {
                                line_view.setVisibility(View.GONE);
                            }
                            if(body_text != null) {
                                body_text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Starts the detail lookup for the pending item, choosing the method by the kind
                // of item: live stream, bundled asset or remote file.
                final AudioItem item = trackInfoItem;
                if(item != null) {
                    // Live streams fetch stream status through a Downloader. Its listener, made
                    // from Podcast28910$15, receives the result.
                    if(item.source.isLive()) {
                        // A live item whose uri equals lastBadHtml, or has none, skips the
                        // download and is shown with an empty result.
                        if(isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Downloader downloader = new Downloader(new Podcast28910$15(this, item));
                            trackInfoTask = downloader;
                            downloader.execute(new String[] { item.uri });
                            break;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        break;
                    }
                    // Asset and remote items share one listener, made from Podcast28910$16.
                    trackInfoItem = item;
                    Podcast28910$16 listener = new Podcast28910$16(this, item);
                    // Assets are opened from the app's assets under the playlist folder. The file
                    // descriptor is passed to the task.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "eps" and uri "a.mp3" give "eps/a.mp3", while a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch(IOException e) {
                            // If the asset cannot be opened, the pending lookup is cleared before
                            // the follow-up is posted, so a state save does not restart it.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if(uiHandler != null) {
                                uiHandler.post(new Podcast28910$17(this, item));
                            }
                        }
                        break;
                    }
                    // Any other item goes to a RemoteInfoTask with its uri.
                    RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[] { item.uri });
                }
                else {
                    // A null pending item posts Podcast28910$18 instead of starting a lookup.
                    if(uiHandler == null) {
                        return;
                    }
                    uiHandler.post(new Podcast28910$18(this));
                }
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the transport and indicator buttons of the player controls.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            final int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Play starts at the list's current index, or at 0 without a list.
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                // When the service plays this list, previous and next go through the service.
                // Otherwise only the list's own cursor moves and the rows are redrawn.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    // The cursor moves without sending anything to the service.
                    playlist.previous();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
            }
            else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing list
                // counts as OFF, and setRepeatMode shows the new mode in a toast.
                switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts, but only while the service holds this playlist.
     * Broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean isPlayingThis = isPlayingThisPlaylist();
            if(isPlayingThis) {
                if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                    // Any state change redraws all rows, so their play and pause indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates need a seek bar. The time label is looked up once, then
                    // reused.
                    if(seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(seekPosition);
                        if(timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if(timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    }
                }
                else if("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                    // Service errors replace the status line, and the text is kept for the saved
                    // state.
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;

            action = intent.getAction();
            if(!"com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen: it adopts loaded or expanded lists,
     * escalates a failed load to an expand, and stops the spinner on expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action;

            action = intent.getAction();
            if("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Readiness is checked against the previous list before the field is replaced. The
                // service counts as ready when it has no playlist or holds one with the same
                // identity as the old list.
                boolean audioReady = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast28910_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A newly loaded list always starts with repeat off and the current shuffle
                    // mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshEpisodeList();
                    // The loaded list is written back through the manager right away.
                    savePlaylistToStore();
                    if (audioReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating the menu recomputes the go-to-current-track entry for the new
                    // list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                refreshPlaylistFromManager();
            }
            else if("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save, because the expand request already
                // asked the manager to save.
                boolean audioReady = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast28910_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshEpisodeList();
                    if (audioReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a list arrived.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev137436.app386011.Podcast28910.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for any other name.
                final String statusText = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // Only an expand error has a visible effect, stopping the spinner. Save and
                    // load errors are ignored.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            // Ignore error saving
                            break;
                        }
                        case ERROR_LOADING: {
                            // Ignore error loading (silent)
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache service. It redraws on status changes and cache loads,
     * and shows toasts for deletions of this list's files and for cache errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                // The deletion toast appears only if the uri belongs to this playlist.
                if(uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast28910.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                // Only loads of the two cache files this screen uses start a sync and a redraw.
                if(fileName != null &&
                        (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28910_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty error messages are not shown.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast28910.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Stores the text for saving and writes it into the title view, which is looked up lazily.
     */
    private void setStatusText(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * On connection, the playlists of the activity and the service are aligned. Then a sync runs
     * and any pending automatic play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            // The service comes from the binder's reference; it stays held after disconnection,
            // and onDestroy clears it.
            audioService = (AudioService)binder.serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                final Playlist current = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this screen's list.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    // If the service already holds this list, the activity adopts the service's
                    // instance, so the rows show the service's current index and state. A
                    // different list in the service is left alone.
                    if(playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                // The sync and the automatic play happen only when a playlist exists at connection
                // time. Otherwise refreshEpisodeList handles the automatic play later.
                startCacheSync();
                // A track named by the intent wins over the play-first request; both flags are
                // cleared.
                if(autoPlayTrack >= 0) {
                    playEpisodeAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if(playFirstPending) {
                    playEpisodeAt(0);
                    playFirstPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is reset; the next onStart checks it together with audioStarted.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * On connection, this screen's cache file is merged into the shared one, the adapter gets the
     * lookup and a sync pass starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // This is the same file setup that onStart repeats when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast28910_cache.dat");
            // If the service is playing this list, it is marked active again.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if(adapter != null) {
                adapter.setCacheLookup(audioCacheService);
            }
            startCacheSync();
        }

        // Losing the cache detaches the adapter's lookup, so rows stop reading cache state.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            itemSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
            if(adapter != null) {
                adapter.setCacheLookup((CacheLookup)null);
            }
        }
    };

    /**
     * Each run flips the time label between visible and invisible, making it blink. Nothing
     * happens until the label has been found.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the player position. The runnable posts itself again
     * every 1000 ms while the service is playing, and stops once it is paused or stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is available; the bar gets -1 and the label
                    // shows "0:00".
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if(timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if(timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        if(timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if(timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Reconciles each cache entry of the list with the files on disk and with what the service is
     * playing, off the main thread. It reports whether any entry changed so the rows can be
     * redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The playlist and services are captured when the task is constructed on the main thread,
         * so later changes to the activity fields do not reach a running pass.
         */
        private final Playlist playlist = Podcast28910.this.playlist;
        private final AudioCacheService audioCacheService = Podcast28910.this.audioCacheService;
        private final AudioService audioService = Podcast28910.this.audioService;

        public CacheSyncTask() {
        }

        /**
         * Runs on the main thread after the pass and redraws only if something changed and the
         * task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object data) {
            final Boolean changed = (Boolean)data;

            if(!isCancelled() && changed && episodeList != null) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The pass walks every index, or stops early when cancelled. With a service it also marks
         * playback states; without one it only checks files.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if(playlist != null && audioCacheService != null) {
                // One check decides whether files can be confirmed. The other decides whether
                // queued downloads may resume.
                final boolean externalStorageReady = StorageUtils.isStorageAvailable();
                final boolean downloadsAllowed = StorageUtils.isExternalStorageAvailable();
                if(audioService != null) {
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item is used for comparison,
                    // so no entry counts as the current track.
                    final AudioItem mostRecentTrack = playingThisPlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int trackCount = playlist.size();
                    for(int index = 0; index < trackCount && !isCancelled(); ++index) {
                        final AudioItem item = playlist.getItem(index);
                        if(item != null) {
                            final String uri = item.uri;
                            final boolean isMostRecent = item.isSameItem(mostRecentTrack);
                            // Only uris the cache already knows are examined for file state.
                            if(audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem2(uri);
                                // A kept entry whose file is missing, or whose storage is
                                // unavailable, loses the keep flag.
                                if(cacheItem.keep) {
                                    if(!(externalStorageReady && fileExists(audioCacheService, uri))) {
                                        audioCacheService.setKeepFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry without the keep flag gains it if its
                                    // file exists, and is reset to NONE otherwise. Either way it
                                    // counts as a change.
                                    if(externalStorageReady && fileExists(audioCacheService, uri)) {
                                        audioCacheService.setKeepFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the cache entry read before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.status;
                                // A queued remote, non-live item resumes downloading when
                                // downloads are allowed. This does not count as a change.
                                if(downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isRemote() && !item.source.isLive()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !isMostRecent)) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track of this list is stale, so it is set
                                    // to STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets its live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if(playingThisPlaylist && isMostRecent) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    // If the player is neither playing nor paused, the entry keeps
                                    // its state and no change is counted.
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the keep flag and the DOWNLOADED state are checked
                    // against the files.
                    final int trackCount = playlist.size();
                    for(int index = 0; index < trackCount && !isCancelled(); ++index) {
                        final AudioItem item = playlist.getItem(index);
                        if(item != null) {
                            final String uri = item.uri;
                            if(audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem2(uri);
                                // A kept entry with its file present is fine and skipped;
                                // otherwise the flag is cleared.
                                if (cacheItem.keep) {
                                    if(externalStorageReady && fileExists(audioCacheService, uri)) {
                                        continue;
                                    }
                                    audioCacheService.setKeepFlag(uri, false);
                                }
                                else {
                                    // Entries that are neither kept nor downloaded are not
                                    // touched.
                                    if(cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(externalStorageReady && fileExists(audioCacheService, uri)) {
                                        audioCacheService.setKeepFlag(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                   }
                }
            }
            // The flag is boxed for onPostExecute, which unboxes it.
            return new Boolean(changed);
        }
    }

}
