/*
 * Drives a podcast episode list screen. It gets a Playlist either built straight from resource
 * arrays or loaded and expanded by Podcast28909_PlaylistManager, shows it in a RecyclerView
 * through PlaylistAdapter, and turns taps, context-menu picks and options-menu picks into Intents
 * for AudioService, AudioCacheService and SetRingtoneService. onStart binds the audio and cache
 * services and registers four local broadcast receivers; onStop saves state, unbinds both services
 * and unregisters the receivers. The playlist manager hands lists over through its static current
 * playlist and reports back by broadcast to PlaylistManagerReceiver. Whenever a service connects
 * or a cache file loads, CacheSyncTask reconciles each item's cache state in the background and
 * redraws the list. Track info uses dialog ids 2 and 3: id 3 shows a progress dialog and starts a
 * fetch, and showTrackInfo fills the trackInfo fields that dialog 2 displays.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.mivorio.dev137436.app386011.Playlist.AdvanceMode;
import com.mivorio.dev137436.app386011.Playlist.PlaylistOrigin;
import com.mivorio.dev137436.app386011.Playlist.RepeatMode;
import com.mivorio.dev137436.app386011.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast28909 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance of this class; isParentReachable asks it about this
     * activity with the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
    /**
     * Shared by all instances; while false, onCreateEpisodeContextMenu adds no download entries.
     */
    private static boolean cacheDownloadEnabled;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and sets the field back to null, so
     * repeated onStart calls do not register one receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. Every receiver here is registered on this in-process manager, so only
     * broadcasts sent through LocalBroadcastManager inside the app reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its ScrollView offset; it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is set back to 0 for each new
     * track info, saved under "TrackInfoScrollY", and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. A null or empty value hides that
     * section's heading, divider line and text, and an empty title shows the track_has_no_title
     * text instead. All six are saved to and restored from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Context-menu group 6 sets it before showDialog(3), because
     * onPrepareDialog reads it to choose a fetch. It is saved as a parcelable so a recreated
     * activity still knows an info request is open, and it is cleared when the info is shown, the
     * fetch fails or is cancelled, and in onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; null when nothing is being fetched.
     */
    Cancelable trackInfoTask;
    /**
     * Compared by isNewHtml against a live item's URI. When they are equal, onPrepareDialog skips
     * the download and shows the info with an empty result. Saved and restored with the instance
     * state.
     */
    volatile String lastSeenHtml;
    /**
     * True when the resource arrays describe a list that has to be expanded by the playlist
     * manager. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the audio service connection plays track 0 at the first point
     * where both the playlist and the service exist, provided the service is stopped, or paused on
     * another list; it is cleared once that point is reached.
     */
    private boolean startPlaybackPending;
    /**
     * Set to true when the framework retains a non-configuration instance and back to false in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null before the menu exists and whenever needRefresh
     * is false, in which case the item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * then starts it. Saved as "StartProgressWhenActionReady" so a spinner asked for before
     * recreation is shown afterwards.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be on screen. Its OK and cancel listeners clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. The service connection may replace it with the service's own
     * instance when both describe the same list, so both then share one index and one state.
     */
    private Playlist playlist;
    /**
     * Latest reconciliation task. Each service connection and each cache LOADED broadcast starts a
     * new one and overwrites this field; onStop cancels the one it holds.
     */
    private Podcast28909.CacheSyncTask cacheSyncTask;
    private CacheLookup cacheListener;
    /**
     * Assigned when audioServiceConnection connects and set to null in onDestroy.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last toolbar color reported by onToolbarSwatchReady; a reported value of -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    /**
     * Last text written to the track_title view, saved as "StatusText" and reapplied in onCreate.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound cache service, set by audioCacheConnection and set to null in onStop after unbinding.
     * While it is null, the download, cache and delete menu actions send the cache service an
     * Intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * -1 means not yet looked up; onCreate fills it from ActivityIds.getIndex. It names the screen
     * in the fallback share text.
     */
    int themeIndex = -1;
    /**
     * The ringtone request (1 ringtone, 2 notification, 3 alarm) and the track index that wait for
     * a permission. Both are -1 when nothing is pending, and every path that finishes or abandons
     * a request resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set to STREAM by the instance initializer and replaced in onStart with the default play mode
     * from PodcastPreferences.
     */
    private PlayMode streamType;
    /**
     * One Toast reused by setRepeatMode, so each repeat change sets new text on the same toast
     * instead of creating another.
     */
    private Toast toast;
    private int positionUnset;
    private int durationUnset;
    /**
     * The Started and Starting flags are set before bindService returns, so a second onStart
     * before the connection callback does not bind again; onStop unbinds whenever either the bound
     * or the starting flag of a service is set.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private boolean audioServiceBound;
    private boolean audioServiceStarting;
    /**
     * Menu switches checked by the context-menu handlers; the instance initializer sets all four
     * to false, and shareInActionBar decides where the options menu shows its share item.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareInActionBar;
    /**
     * Toggled by blinkHandler each run to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Created in the instance initializer, so it posts to the looper of the thread that constructs
     * the activity; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    /**
     * Track index from the launch Intent's "AutoPlayTrack" extra, -1 when absent. The service
     * connection or refreshList plays it once and resets it to -1.
     */
    private int pendingAutoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * Repeating task that makes the current-time text blink by toggling its visibility each run.
     */
    private RepeatingTask blinkHandler;
    /**
     * Updates the seek bar and time text from the service position and reposts itself every 1000
     * ms while the service is playing.
     */
    private Runnable seekProgressUpdater;

    /**
     * Builds share text. With a title, the text is title, then a parenthesised list of the
     * non-empty artist, album and formatted date joined by ", ", then a space and the URI; without
     * a title it is the URI alone. For example, title "Ep 1", artist "Ann", no album and a date
     * gives "Ep 1 (Ann, <date>) <uri>". The text is wrapped in the listening_to string, so a null
     * item still yields that string with an empty argument.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            // Without a title the artist, album and date are not used at all, and an empty URI
            // leaves the text empty.
            if (itemTitle == null || itemTitle.length() <= 0) {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    title = item.uri;
                }
            } else {
                title = item.title;
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemDate = item.date;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasDate = itemDate != null && itemDate.length() > 0;
                Date date;
                // The parenthesis is added only when at least one of artist, album or date is
                // present; the nested branches place ", " only between fields that are actually
                // present.
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + itemArtist;
                        if (hasAlbum) {
                            title = title + ", " + itemAlbum;
                        }
                        if (hasDate) {
                            date = DateParser.parse(itemDate);
                            // All three branches format the date with the same flag value, so the
                            // date looks the same whichever fields come before it.
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        title = title + itemAlbum;
                        if (hasDate) {
                            date = DateParser.parse(itemDate);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (hasDate) {
                        date = DateParser.parse(itemDate);
                        title = title + DateUtils.formatDateTime(this, date.getTime(), 524304);
                    }

                    title = title + ")";
                }

                if (title.length() > 0) {
                    title = title + " ";
                }

                // The URI always follows the optional parenthesis, so the shared text carries the
                // link to the episode.
                title = title + item.uri;
            }
        }

        return this.getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * Stores the request before anything else, because the rationale dialog's listeners and
     * onRequestPermissionsResult read it later. With storage-write permission already granted, it
     * sets the tone at once; otherwise it asks for the permission, first through a rationale
     * dialog when the platform says one should be shown.
     */
    private void setRingtoneOrRequestPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means storage writing is not
        // yet allowed.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive. The positive path returns
                        // without clearing, since the pending values must survive until
                        // onRequestPermissionsResult; every other outcome abandons the request.
                        switch(which) {
                            case -2:
                                Podcast28909.this.pendingRequestCode = -1;
                                Podcast28909.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast28909.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast28909.this.pendingRequestCode);
                                return;
                            default:
                                Podcast28909.this.pendingRequestCode = -1;
                                Podcast28909.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast28909.this.pendingRequestCode = -1;
                        Podcast28909.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No rationale needed: ask directly and keep the pending values for the permission
                // callback.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to tone types 1 to 1, 2 to 2 and 3 to 4, the same mapping used in
            // onRequestPermissionsResult; for example, an alarm request arrives as code 3 and is
            // set as type 4.
            switch(requestCode) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
            }

            // The request is done here, so the pending pair goes back to -1.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. onCreate and onRestart pass 86400000, which is 24 hours, and onCreate
     * passes 0 when the info dialog was open or pending. PlaylistManagerReceiver handles the
     * broadcasts that answer the request.
     */
    private void loadPlaylist(long maxAge) {
        Intent pm = new Intent("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.action.LOAD", (Uri)null, this, Podcast28909_PlaylistManager.class);
        pm.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast28909_playlist.json");
        pm.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(pm);
    }

    /**
     * Clears the task and pending item first, so a later instance-state save does not record a
     * finished request. The rest runs through the handler: it closes the progress dialog, fills
     * the trackInfo fields and opens dialog 2. A null handler means nothing is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast28909.this.removeDialog(3);
                    String sep = System.getProperty("line.separator");
                    String s;
                    // DownloadResult.empty() is compared by reference. A null result or that
                    // sentinel gives a dialog with the item title and no stream block.
                    if(result != null && result != DownloadResult.empty()) {
                        StringBuilder sb = new StringBuilder();
                        // A non-empty stream title is placed two line breaks below the item title;
                        // for example, item "Morning" and stream title "Live" give "Morning", a
                        // blank line, then "Live".
                        Podcast28909.this.trackInfoTitle = result.getTitle().length() > 0?item.title + sep + sep + result.getTitle():item.title;
                        // A status of 0 shows the offline text and any other value the online
                        // text; the listener counts and bitrate follow, one per line.
                        sb.append(Podcast28909.this.getString(result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline));
                        sb.append(sep);
                        sb.append(Podcast28909.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}));
                        sb.append(sep);
                        sb.append(Podcast28909.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}));
                        sb.append(sep);
                        sb.append(Podcast28909.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}));
                        sb.append(sep);
                        sb.append(Podcast28909.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)}));
                        s = sb.toString();
                    } else {
                        Podcast28909.this.trackInfoTitle = item.title;
                        s = "";
                    }

                    Podcast28909.this.trackInfoShoutcast = s;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // and shows only title, stream status and description.
                    Podcast28909.this.trackInfoArtist = "";
                    Podcast28909.this.trackInfoAlbum = "";
                    Podcast28909.this.trackInfoYear = "";
                    Podcast28909.this.trackInfoDescription = item.description;
                    // New content starts at the top instead of at an earlier scroll offset.
                    Podcast28909.this.trackInfoScrollY = 0;
                    Podcast28909.this.showingTrackInfo = true;
                    Podcast28909.this.showDialog(2);
                    Podcast28909.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties all six display fields, so onPrepareDialog would hide every optional section and
     * show the no-title text.
     */
    void resetTrackInfo() {
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
    }

    /**
     * Only returns the info dialog's scroll offset to the top; the text fields are untouched.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Forgets the running fetch and its item without cancelling the task.
     */
    void prepareTrackInfo() {
        this.trackInfoTask = null;
        this.pendingInfoItem = null;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for a null cache or a null or empty path; otherwise checks whether the file the cache
     * maps this URI to exists. CacheSyncTask calls it on its background thread.
     */
    private boolean cachedFileExists(AudioCacheService cache, String path) {
        return cache != null && path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
    }

    /**
     * Null is never new; any other string is new unless it equals lastSeenHtml. For example, while
     * lastSeenHtml is still null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastSeenHtml);
    }

    /**
     * Used when the app may not change system settings. The positive button opens the platform
     * screen for this package with request code 50, and onActivityResult then checks again and
     * resumes the stored request; the negative button or a cancel abandons it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Podcast28909.this.pendingRequestCode = -1;
                        Podcast28909.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
                        Podcast28909.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Podcast28909.this.pendingRequestCode = -1;
                        Podcast28909.this.pendingTrackIndex = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Podcast28909.this.pendingRequestCode = -1;
                Podcast28909.this.pendingTrackIndex = -1;
            }
        };
        this.showPermissionDialog(message, clickListener, cancelListener);
    }

    // Hands the given playlist to the audio service, keeping the service's current track position if it plays the same list.
    private void syncPlaylistWithService(Playlist target) {
        // Does nothing without a bound service or a target playlist.
        if(this.audioService != null && target != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service already holds this activity's own playlist object, no index
                // matching is needed. When it holds a different list that is not the same playlist
                // as the target, the method returns early and the target is not handed over.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }

                    // The service's index is trusted only while its item matches the service's
                    // current item; otherwise the current item is looked up in the target by item
                    // and then by URI. For example, if the service's index is 3 but its current
                    // item sits at 5 in the target, index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = target.indexOf(current);
                            if(index == -1) {
                                index = target.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index the target cannot hold, such as -1 when the item was not found,
                    // leaves the target's own index unchanged.
                    if(target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state, which the context menu reads from
                // playlist.state.
                target.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(target);
            // Every handover in this class sets playerType to 2, the same value placed in the
            // PLAYER_TYPE extras sent to the service.
            this.audioService.playerType = 2;
        }
    }

    /**
     * The view is looked up only when not cached. playTrackAt and onStop set titleView to null, so
     * the next call looks it up again.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * The playlist index is moved even when no service is bound. Playback starts only when the
     * adapter has an item at that index and the service exists; then the play Intent carries
     * TRACK_INDEX and, if the cache knows a saved position for the URI, SEEK_TO.
     */
    private void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        } else {
            item = null;
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);
            if(this.audioCacheService != null) {
                // A value of 0 or more is sent as SEEK_TO; a negative value leaves the extra out,
                // for example -1 for a URI the cache has no position for.
                int seekTo = this.audioCacheService.getIndex(item.uri);
                if(seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
                }
            }

            this.startService(intent);
            this.titleView = null;
            // Binding after startService lets the connection callback arrive. Setting
            // audioServiceStarting first keeps onStart from binding a second time before it does.
            if(!this.audioServiceBound) {
                this.audioServiceStarting = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, an item that is not a
     * live stream, and, for the ringtone type only, a device with telephony. Each failed check
     * shows a long toast; when all pass, SetRingtoneService receives the item, the playlist folder
     * and the tone type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if(mounted) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    TelephonyManager telephony = (TelephonyManager)this.getSystemService("phone");
                    // A null TelephonyManager counts as telephony present. Phone type 0 is
                    // PHONE_TYPE_NONE, and then only type 1, the ringtone, is refused;
                    // notification and alarm sounds go ahead.
                    boolean hasTelephony = telephony == null || telephony.getPhoneType() != 0;
                    if(!hasTelephony && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps tone type 1 to the ringtone text, 2 to the notification sound text and 4 to the alarm
     * sound text; any other value, such as 3, throws IllegalArgumentException. Every call in this
     * class passes 1, 2 or 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if(ringtoneType != 4) {
            switch(ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }

        return this.getString(nameId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a fresh, empty-sourced playlist with this list's id and modes as the manager's
     * current playlist, then asks the manager to expand it from the four resource arrays and save
     * the result to the JSON file. The spinner starts here; PlaylistManagerReceiver stops it on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Podcast28909_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast28909/podcast_playlist_386011_137436_28909";
        expander.origin = PlaylistOrigin.MANUAL;
        expander.shuffleMode = this.getPlayOrder();
        expander.repeatMode = RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast28909_Episode";
        Podcast28909_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28909_track_files);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28909_track_titles);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28909_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28909_track_types);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast28909_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise hands it the current playlist and cache. It then
     * restores the scroll position that savePreferences stored under "listIndex". Finally it may
     * start playback: a pending auto-play track takes priority over startPlaybackPending.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast28909));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
                if(this.audioCacheService != null) {
                    adapter.setCacheLookup(this.audioCacheService);
                }
            }
        }

        // getPreferences(0) opens this activity's private preferences, the same store
        // savePreferences writes to.
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            if(this.pendingAutoPlayTrack >= 0) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as stopped, or paused on a different list. A service that is playing, or
                // paused on this same list, keeps going untouched; the pending track is still
                // cleared.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrackAt(this.pendingAutoPlayTrack);
                }

                this.pendingAutoPlayTrack = -1;
            } else {
                // With nothing pending, the method stops here and leaves startPlaybackPending as
                // it is.
                if(!this.startPlaybackPending) {
                    return;
                }

                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrackAt(0);
                }
            }

            this.startPlaybackPending = false;
        }
    }

    /**
     * Applies the mode to the service and to the playlist, persists it as "REPEAT_MODE" with a
     * synchronous commit, and shows a toast only for a non-empty message. The options-menu paths
     * pass null, so they change the mode silently.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", Context.MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }

    }

    /**
     * Yields ShuffleMode.SEQUENTIAL, which onCreate, expandPlaylist and PlaylistManagerReceiver
     * copy into each playlist they build or receive.
     */
    private ShuffleMode getPlayOrder() {
        ShuffleMode order = ShuffleMode.SEQUENTIAL;
        if(order == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            order = ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, so refreshList can
     * scroll back to it. The player state and current track are saved only when a playlist exists,
     * and nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the system-settings permission is granted at install time, so only newer
        // versions check it at run time.
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void startRefreshAnimation() {
        boolean spinning;
        // With the menu item present, the spinner is shown as its action view and the deferred
        // flag is cleared.
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            spinning = false;
        } else {
            // The menu item does not exist yet; start once the options menu is created.
            spinning = true;
        }

        this.refreshSpinning = spinning;
    }

    /**
     * Clears the deferred flag too, so onCreateOptionsMenu will not start a spinner afterwards.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.refreshSpinning = false;
    }

    /**
     * The list is published as the manager's current playlist before the SAVE request starts, so
     * the manager saves this list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.action.SAVE", (Uri)null, this, Podcast28909_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast28909_playlist.json");
        Podcast28909_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onEpisodeClick(int position) {
        // A negative position is ignored. The episode screen gets the index as "TRACK_INDEX" and
        // the playlist through the manager's static current playlist. The start is wrapped in
        // ActivityStartAction and passed to AdLoader.showInterstitial.
        if(position >= 0) {
            Intent i = new Intent(this, Podcast28909_Episode.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", position);
            Podcast28909_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityStartAction(this, i));
        }
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and the row position as its item id;
        // onContextItemSelected reads both back. Nothing is added for an invalid position or while
        // there is no playlist.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            boolean playingPosition = false;
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.audioCacheService != null) {
                // This branch covers a remote, cacheable item that is not yet cached. The other
                // branch covers local, non-cacheable or already cached items. Both branches need a
                // bound cache service.
                if(item != null && item.isCacheable() && !item.isLocalFile() && !this.audioCacheService.isCached(item.uri)) {
                    if(cacheDownloadEnabled) {
                        CacheItem.CacheState downloadStatus = this.audioCacheService.getItem(item.uri);
                        // Download is refused while the item is queued, downloading, downloaded or
                        // playing. A streaming item may still be downloaded but not
                        // downloaded-and-played; for example, state STREAMING adds only the plain
                        // download entry.
                        boolean canDownload = downloadStatus != CacheItem.CacheState.QUEUED && downloadStatus != CacheItem.CacheState.DOWNLOADING && downloadStatus != CacheItem.CacheState.DOWNLOADED && downloadStatus != CacheItem.CacheState.PLAYING;
                        if(canDownload) {
                            if(this.audioCacheService.getItem(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if(this.audioCacheService.getItem(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamStatus = this.audioCacheService.getItem(item.uri);
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing; for example, state NONE or STOPPED adds the stream entry.
                    boolean canStream = streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
                    if(canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean matchesService = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(matchesService && this.playlist.isCurrent(position)) {
                        playingPosition = true;
                    }

                    // playingPosition is true only when the service is non-null and plays this
                    // list at this row, so these calls cannot reach a null service.
                    if(playingPosition && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if(playingPosition && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getIndex(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean matchesService = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(matchesService && this.playlist.isCurrent(position)) {
                        playingPosition = true;
                    }

                    // This branch reads the state copied into the playlist rather than asking the
                    // service.
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    // Play is offered unless this row is the current one and already playing.
                    // Pause is offered while playing or preparing, and stop in any state other
                    // than Stopped.
                    if(!playingPosition || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if(playingPosition) {
                        if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if(playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if(this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(this.audioCacheService.getIndex(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for an item whose file is cached.
                    if(item != null && this.audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if(this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast28909_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the request made by requestWriteSettingsPermission. If the permission is now
        // granted and a request is stored, it resumes through setRingtoneOrRequestPermission,
        // which may still need the storage permission; otherwise the stored request is dropped.
        // super always receives the result as well.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneOrRequestPermission(this.pendingRequestCode, this.pendingTrackIndex);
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
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent service = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    service.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    service.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                    this.startService(service);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // When the service plays this list, previous and next are sent to it. Otherwise
                // only the local playlist index moves and the rows are redrawn, so nothing starts
                // playing.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.next(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getPlayOrder() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                } else {
                    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading OFF when
                // there is no playlist. For example, ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                RepeatMode current = this.playlist != null?this.playlist.repeatMode:RepeatMode.OFF;
                switch(current) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it. Otherwise the id is the
        // row position set by onCreateEpisodeContextMenu and the group selects the action; only a
        // started download-and-play and the play groups fall through to the trailing lines, and
        // every other group returns inside the switch.
        if(id == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        // The system-settings permission is needed first;
                        // setRingtoneOrRequestPermission then checks the storage permission before
                        // the tone is set.
                        if(this.canWriteSettings()) {
                            this.setRingtoneOrRequestPermission(1, id);
                        } else {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }
                    return true;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneOrRequestPermission(2, id);
                        } else {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setRingtoneOrRequestPermission(3, id);
                        } else {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        int messageId;
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(id);
                            if(selected != null) {
                                String trackTitle = this.buildTrackTitle(selected);
                                // When the built text is empty, the share text names this screen
                                // instead.
                                if(trackTitle.length() == 0) {
                                    trackTitle = this.getString(R.string.listening_to, new Object[]{ActivityIds.getName(this, this.themeIndex)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    return true;
                case 6:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(id);
                        if(selected != null) {
                            selected.source.isLive();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to choose how to fetch the info.
                            this.pendingInfoItem = selected;
                            this.showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(id);
                        if(selected != null && selected.isCacheable() && !selected.source.isLive()) {
                            // Each download gets a new request code, and createPlayIntent takes
                            // another for its nested load Intent. With flags 0,
                            // PendingIntent.getService returns an existing PendingIntent for an
                            // equal Intent and the same code without updating its extras, so
                            // distinct codes keep each download's play request separate.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayIntent(this, this.playlist, id, selected.title, requestCode);
                            if(playIntent != null) {
                                if(this.audioCacheService != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request is sent as a DOWNLOAD Intent with AUTOPLAY set and
                                    // the play PendingIntent attached.
                                    this.audioCacheService.startDownload(selected.uri, false, true, playIntent);
                                } else {
                                    String action = "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD";
                                    Intent downloadIntent = new Intent(action, (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(downloadIntent);
                                }
                                break;
                            }

                            // Reached only when createPlayIntent gave no PendingIntent.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                case 12:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(id);
                        if(selected != null && selected.isCacheable() && !selected.source.isLive()) {
                            // Plain download without autoplay, called directly or sent as a
                            // DOWNLOAD Intent with AUTOPLAY false when the cache is not bound.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(selected.uri, false);
                            } else {
                                String action = "com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD";
                                Intent cacheIntent = new Intent(action, (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without one the pick is consumed
                    // and does nothing.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem selected = this.playlist.getItem(id);
                        if(selected != null) {
                            this.audioCacheService.cancelDownload(selected.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    this.playTrackAt(id);
                    break;
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean playingPosition = false;
                        // Pause and stop act only when this row is the service's current track of
                        // this list; a pick on any other row is consumed silently.
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
                            playingPosition = true;
                        }

                        if(playingPosition) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                    }
                    return true;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean playingPosition = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
                            playingPosition = true;
                        }

                        if(playingPosition) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                    }
                    return true;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean playingPosition = false;
                        boolean rewound = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
                            playingPosition = true;
                        }

                        // The current track is sought to 0 and its cached position reset. Another
                        // row only has its cached position reset, which needs the bound cache. The
                        // rows are then redrawn.
                        if(playingPosition) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(id), 0);
                            }
                            rewound = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(id), 0);
                            rewound = true;
                        }

                        if(rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    if(this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(id);
                        if(selected != null) {
                            // Deletes through the bound cache, or sends a DELETE Intent with the
                            // URI when the cache is not bound.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(selected.uri);
                                return true;
                            }

                            String action = "com.mivorio.dev137436.app386011.AudioCache.action.DELETE";
                            Intent deleteIntent = new Intent(action, (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }

            getAnalyticsEvent();
            this.getActivityTitleForAnalytics();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores saved state first, then reads the launch extras, then gets the playlist. When
        // the manager is idle, a non-expandable list is built from the resource arrays at once,
        // while an expandable one is loaded by the manager. When the manager is busy, this
        // instance waits for its broadcast and starts the spinner if an expansion is running.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast28909_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.themeIndex == -1) {
            this.themeIndex = ActivityIds.getIndex(this);
        }

        boolean showInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showInfo = this.showingTrackInfo;
            this.lastSeenHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending info item also counts as an open info dialog, which affects the
            // max age passed to loadPlaylist below.
            if((this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                showInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view.
            if(this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;
        Playlist.PlaylistExpander expander;
        if(!Podcast28909_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28909_track_types, R.array.Podcast28909_track_files);
            if(!this.playlistExpandable) {
                expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast28909/podcast_playlist_386011_137436_28909";
                expander = expander.withResources(this, R.array.Podcast28909_track_files, R.array.Podcast28909_track_titles, R.array.Podcast28909_track_descriptions, R.array.Podcast28909_track_types);
                expander.origin = PlaylistOrigin.MANUAL;
                expander.shuffleMode = this.getPlayOrder();
                expander.repeatMode = RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast28909_Episode";
                this.playlist = expander.build();
                this.refreshList();
            } else {
                this.needRefresh = true;
                // Passes 86400000 ms, that is 24 hours, as the maximum age, or 0 when the info
                // dialog was open or pending before recreation.
                this.loadPlaylist(!this.showingTrackInfo && !showInfo?86400000L:0L);
            }
        } else {
            // Only a fresh start recomputes expandability here; a recreated instance keeps the
            // values restored above.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28909_track_types, R.array.Podcast28909_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if(Podcast28909_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog, whose inflated view is kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState. Id 3 is the progress dialog shown while info is
        // fetched.
        ProgressDialog progress;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog either way clears the flag, so a recreated activity
                        // does not reopen it.
                        Podcast28909.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast28909.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling tears down the fetch and removes the dialog only when a task
                        // is running.
                        if(Podcast28909.this.trackInfoTask != null) {
                            Podcast28909.this.trackInfoTask.cancel(true);
                            Podcast28909.this.trackInfoTask = null;
                            Podcast28909.this.pendingInfoItem = null;
                            Podcast28909.this.removeDialog(3);
                        }

                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the share item stays in the action bar;
        // without shareInActionBar the item is removed.
        if(this.shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set. A spinner asked for before the
        // menu existed starts now that the item can hold it.
        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                // The episode screen opens only when the service plays this list and the list has
                // a current index; otherwise a toast reports that there is no current track.
                boolean hasCurrentTrack = false;
                int index = -1;
                if(this.playlist != null && this.audioService != null) {
                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    index = this.playlist.getCurrentIndex();
                    hasCurrentTrack = matches && index != -1;
                }

                if(!hasCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(this, Podcast28909_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast28909_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                }
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // the expanded list arrives.
                this.savePreferences();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    // Menu picks set the repeat mode without a toast; with no playlist the pick is
                    // passed to the base class.
                    this.setRepeatMode(mode, (String)null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    this.setRepeatMode(mode, (String)null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, (String)null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String trackDesc = "";
                // Prefers the service's now-playing text and current URI. For example, now-playing
                // "Song" gives the listening_to text for "Song", a space, then the URI. Text equal
                // to the no_track string is skipped, leaving the URI alone. Without a current
                // track in the service, the playlist's current item is used, and the screen name
                // is the last fallback.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        trackDesc = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(trackDesc.length() > 0) {
                            trackDesc = trackDesc + " ";
                        }

                        trackDesc = trackDesc + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackDesc = this.buildTrackTitle(this.playlist.getCurrentItem());
                }

                if(trackDesc.length() == 0) {
                    trackDesc = this.getString(R.string.listening_to, new Object[]{ActivityIds.getName(this, this.themeIndex)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackDesc);
                this.startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                // Both shuffle picks are passed to the base class.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if(!handled) {
            // Anything this screen did not handle goes to the base class, and its answer is
            // returned.
            return super.onOptionsItemSelected(item)?true:false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track even if the process is
        // later killed.
        this.savePreferences();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each of the five sections is shown only when its field holds text;
        // otherwise its heading, divider and text are hidden.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView itemText;
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                itemText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(itemText != null) {
                        itemText.setText(this.trackInfoAlbum);
                        itemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                itemText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(itemText != null) {
                        itemText.setText(this.trackInfoYear);
                        itemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                itemText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(itemText != null) {
                        itemText.setText(this.trackInfoShoutcast);
                        itemText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                itemText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(itemText != null) {
                        itemText.setText(this.trackInfoDescription);
                        itemText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posting lets the scroll run after the new description has been laid
                            // out; ScrollView clamps scrollTo to the current content height, so an
                            // immediate call could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Podcast28909.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(itemText != null) {
                        itemText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // For dialog 3 the fetch is chosen by item kind. A live stream is downloaded only when
            // its URI is new; otherwise the info shows with the empty result. A non-live asset is
            // read from the APK's assets, and any other item by a remote task. With no pending
            // item, a runnable is posted instead.
            if(this.pendingInfoItem != null) {
                final AudioItem infoItem = this.pendingInfoItem;
                if(infoItem.source.isLive()) {
                    String streamUrl = infoItem.uri;
                    if(this.isNewHtml(streamUrl)) {
                        this.pendingInfoItem = infoItem;
                        Downloader task = new Downloader(new Podcast28909$15(this, infoItem));
                        this.trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    } else {
                        this.showTrackInfo(infoItem, DownloadResult.empty());
                    }
                } else {
                    this.pendingInfoItem = infoItem;
                    Podcast28909$16 onInfo = new Podcast28909$16(this, infoItem);
                    if(infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(onInfo);
                        this.trackInfoTask = assetTask;

                        try {
                            String assetName = infoItem.uri;
                            String assetPath = this.playlist != null?this.playlist.folder:null;
                            // A non-empty playlist folder is prefixed; for example, folder
                            // "podcast" and URI "ep1.mp3" open "podcast/ep1.mp3", while a null or
                            // empty folder opens "ep1.mp3".
                            if(assetPath != null && !"".equals(assetPath)) {
                                assetName = assetPath + "/" + assetName;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch is dropped before the
                            // runnable is posted.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Podcast28909$17(this, infoItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(onInfo);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{infoItem.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Podcast28909$18(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current item is visible only when the service plays this list and the list has
        // a current index. supportInvalidateOptionsMenu calls after a service connection or a list
        // load make this run again.
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        if(currentItem != null) {
            boolean visible = false;
            if(this.playlist != null && this.audioService != null) {
                visible = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int index = this.playlist.getCurrentIndex();
                visible = visible && index != -1;
            }

            currentItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request codes to tone types as setRingtoneOrRequestPermission does: 1 to 1, 2
        // to 2 and 3 to 4. An empty grant array, as when the request is interrupted, or a denial
        // sets nothing.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, including codes passed to the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on restart. An EXPANDED status expands again, a
        // SAVED status reloads with a 24-hour max age, and any other status does nothing.
        if(this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast28909_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only when present, so onCreate reads null otherwise.
        if(this.pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastSeenHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is taken from the dialog only while it is showing; otherwise the
        // key is left out and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, with the START action; playTrackAt starts it when
        // playback begins.
        if(!this.audioServiceBound && !this.audioServiceStarting) {
            this.audioServiceStarting = true;
            Intent service = new Intent("com.mivorio.dev137436.app386011.audio.action.START", (Uri)null, this, AudioService.class);
            service.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            this.bindService(service, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        String action;
        // The cache service is both started and bound on the first start. When it is still bound
        // from before, it is told again which cache file is current and which file to merge, in
        // the same order as in its connection callback.
        if(!this.audioCacheBound && !this.audioCacheStarted) {
            this.audioCacheStarted = true;
            action = "com.mivorio.dev137436.app386011.AudioCache.action.START";
            Intent cacheService = new Intent(action, (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheService);
            // BIND_IMPORTANT raises the bound cache service to the activity's own importance while
            // bound.
            this.bindService(cacheService, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.mergeFile("Podcast28909_cache.dat");
        }

        IntentFilter filter;
        if(this.audioCacheReceiver == null) {
            // The cache receiver listens for seven cache actions, all within the DEFAULT category.
            action = "com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED";
            filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if(this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        if(this.audioServiceReceiver == null) {
            action = "com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED";
            filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            action = "com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET";
            filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            action = "com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.PLAYLIST_LOADED";
            filter = new IntentFilter(action);
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Podcast28909_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The starting flag counts too, so a bind still waiting for its callback is undone.
        if(this.audioServiceBound || this.audioServiceStarting) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStarting = false;
        }

        // The adapter loses its cache lookup before the cache is unbound, so rows stop reading the
        // released service.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCacheLookup((CacheLookup)null);
        }

        // requestSave gets the cache reference before it is set to null below.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if(this.audioCacheBound || this.audioCacheStarted) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }

        if(this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart, and the spinner is
        // stopped, which also clears any deferred start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int variant) {
        // -1 leaves the previous color in place.
        if(color != -1) {
            this.toolbarColor = color;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds a PendingIntent that asks AudioService to play a track of this list. It carries the
     * index, the player type, the playlist id when there is a playlist, the manager's action
     * prefix, an optional title, and a nested PendingIntent that asks the manager to load the JSON
     * playlist. Flags 0 mean an existing PendingIntent with an equal Intent and the same request
     * code is returned as it is, so callers pass a fresh cacheServiceRequestCode.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int cacheServiceRequestCode) {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", (Uri)null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", Podcast28909_PlaylistManager.getActionPrefix());
        // A null or empty title is left out of the Intent.
        if(trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast28909_PlaylistManager.createLoadIntent(context, "Podcast28909_playlist.json");
        int loadIntentRequestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, loadIntentRequestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        PendingIntent pi = PendingIntent.getService(context, cacheServiceRequestCode, intent, 0);
        return pi;
    }

    {
        // Runs for each instance before the constructor body, so these defaults are in place
        // before onCreate.
        this.streamType = PlayMode.STREAM;
        this.toast = null;
        this.positionUnset = -536870913;
        this.durationUnset = -536870913;
        this.audioServiceBound = false;
        this.audioServiceStarting = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = false;
        this.shareInActionBar = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.pendingAutoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is reached through the binder's serviceRef, and the bound flag is
                // set before any playlist work.
                Podcast28909.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Podcast28909.this.audioServiceBound = true;
                if(Podcast28909.this.playlist != null && Podcast28909.this.audioService != null) {
                    Playlist currentPlaylist = Podcast28909.this.audioService.getPlaylist();
                    // A service with the same list adopts its instance, so both share one index
                    // and state. A service with no list or an empty one is given this list. A
                    // service playing another non-empty list is left alone; for example, a
                    // different podcast with 5 items keeps playing.
                    if(currentPlaylist != null && currentPlaylist.size() != 0) {
                        if(Podcast28909.this.playlist.isSamePlaylist(currentPlaylist)) {
                            Podcast28909.this.playlist = currentPlaylist;
                            Podcast28909.this.audioService.playerType = 2;
                            Podcast28909.this.audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter)Podcast28909.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        Podcast28909.this.audioService.setPlaylist(Podcast28909.this.playlist);
                        Podcast28909.this.audioService.playerType = 2;
                        Podcast28909.this.audioService.setActive(true);
                    }

                    // A reconciliation runs on each connection; it changes nothing while the cache
                    // service is not yet bound.
                    Podcast28909.this.cacheSyncTask = Podcast28909.this.new CacheSyncTask();
                    if(Podcast28909.this.cacheSyncTask != null) {
                        Podcast28909.this.cacheSyncTask.execute(new Void[0]);
                    }

                    // A launch auto-play track takes priority over starting at track 0, and both
                    // requests are cleared once either is handled.
                    if(Podcast28909.this.pendingAutoPlayTrack >= 0) {
                        Podcast28909.this.playTrackAt(Podcast28909.this.pendingAutoPlayTrack);
                        Podcast28909.this.pendingAutoPlayTrack = -1;
                        Podcast28909.this.startPlaybackPending = false;
                    } else if(Podcast28909.this.startPlaybackPending) {
                        Podcast28909.this.playTrackAt(0);
                        Podcast28909.this.startPlaybackPending = false;
                    }
                }

                // Runs on every connection, so the go-to-current item is re-evaluated.
                Podcast28909.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the service reference stays until onDestroy.
                Podcast28909.this.audioServiceBound = false;
            }
        };
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Podcast28909.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Podcast28909.this.audioCacheBound = true;
                // The current cache file is set before this screen's file is merged in, as onStart
                // also does for an existing binding.
                Podcast28909.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast28909.this.audioCacheService.mergeFile("Podcast28909_cache.dat");
                // The audio service is marked active only when it plays this list.
                if(Podcast28909.this.audioService != null && Podcast28909.this.playlist != null && Podcast28909.this.playlist.isSamePlaylist(Podcast28909.this.audioService.getPlaylist())) {
                    Podcast28909.this.audioService.setActive(true);
                }

                PlaylistAdapter adapter = (PlaylistAdapter)Podcast28909.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCacheLookup(Podcast28909.this.audioCacheService);
                }

                Podcast28909.this.cacheSyncTask = Podcast28909.this.new CacheSyncTask();
                if(Podcast28909.this.cacheSyncTask != null) {
                    Podcast28909.this.cacheSyncTask.execute(new Void[0]);
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Podcast28909.this.audioCacheBound = false;
                // Losing the cache detaches it from the adapter, so rows stop reading cache state.
                Podcast28909.this.cacheListener = null;
                PlaylistAdapter adapter = (PlaylistAdapter)Podcast28909.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setCacheLookup((CacheLookup)null);
                }

            }
        };
        this.blinkHandler = new RepeatingTask(new Runnable() {
            @Override
            public final void run() {
                if(Podcast28909.this.currentTimeView != null) {
                    TextView t = Podcast28909.this.currentTimeView;
                    int visibility;
                    // 0 is View.VISIBLE and 4 is View.INVISIBLE; INVISIBLE keeps the text's space
                    // in the layout, so the row does not shift while blinking.
                    if(Podcast28909.this.blinkVisible) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }

                    t.setVisibility(visibility);
                    Podcast28909.this.blinkVisible = !Podcast28909.this.blinkVisible;
                }

            }
        });
        this.seekProgressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Nothing happens without a service and a seek bar. A position of -1 sets the bar
                // to -1 and shows "0:00"; any other value shows the formatted time.
                if(Podcast28909.this.audioService != null && Podcast28909.this.seekBar != null) {
                    int progress = Podcast28909.this.audioService.getPosition();
                    if(progress != -1) {
                        Podcast28909.this.seekBar.setProgress(progress);
                        if(Podcast28909.this.currentTimeView == null) {
                            Podcast28909.this.currentTimeView = (TextView)Podcast28909.this.findViewById(R.id.time_current);
                        }

                        if(Podcast28909.this.currentTimeView != null) {
                            Podcast28909.this.currentTimeView.setText(TimeFormatter.formatMillis(progress));
                        }
                    } else {
                        Podcast28909.this.seekBar.setProgress(progress);
                        if(Podcast28909.this.currentTimeView == null) {
                            Podcast28909.this.currentTimeView = (TextView)Podcast28909.this.findViewById(R.id.time_current);
                        }

                        if(Podcast28909.this.currentTimeView != null) {
                            Podcast28909.this.currentTimeView.setText("0:00");
                        }
                    }

                    // The updater reposts itself only while playing, so pausing or stopping ends
                    // the loop until something posts it again.
                    if(Podcast28909.this.audioService.isPlaying()) {
                        Podcast28909.this.seekBar.postDelayed(Podcast28909.this.seekProgressUpdater, 1000L);
                    }

                }
            }
        };
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player's state.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread on local copies of the activity's fields. For each item the
         * cache knows, two checks apply. A pinned item loses its keep flag when storage is
         * unavailable or its file is gone. A DOWNLOADED item is pinned when its file exists, and
         * is reset to NONE otherwise. While the audio service is bound, a QUEUED item is
         * downloaded if auto download is allowed. A PLAYING or STREAMING item that is not the
         * current track of this list becomes STOPPED. The returned flag tells onPostExecute
         * whether the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object... args) {
            // Local copies let the loop keep working with the same objects even if the activity's
            // fields change meanwhile.
            Playlist currentPlaylist = Podcast28909.this.playlist;
            AudioCacheService cache = Podcast28909.this.audioCacheService;
            AudioService audioService = Podcast28909.this.audioService;
            boolean changed = false;
            int count;
            int i;
            String url;
            AudioItem entry;
            if(currentPlaylist != null && cache != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isExternalStorageAvailable();
                if(audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    if(playingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When another list is playing, a placeholder stands in as the current
                        // item; the reset to STOPPED below also requires playingThisPlaylist, so
                        // stale states are reset either way.
                        currentItem = AudioItem.empty();
                    }

                    count = currentPlaylist.size();

                    for(i = 0; i < count && !this.isCancelled(); ++i) {
                        entry = currentPlaylist.getItem(i);
                        if(entry != null) {
                            url = entry.uri;
                            boolean isCurrent = entry.isSameItem(currentItem);
                            if(cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem2(url);
                                if(cacheItem.keep) {
                                    if(!(storageAvailable && Podcast28909.this.cachedFileExists(cache, url))) {
                                        cache.setKeepFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && Podcast28909.this.cachedFileExists(cache, url)) {
                                        cache.setKeepFlag(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    // Reconciling a DOWNLOADED item always marks a change, whether
                                    // the keep flag was added or the state was reset to NONE.
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.status;
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(entry.isCacheable() && !entry.source.isLive()) {
                                        cache.downloadFile(entry.uri, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    cache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of this list mirrors the player. Playing while
                            // streaming becomes STREAMING, other playing becomes PLAYING, and
                            // paused becomes PAUSED. In any other player state the item is left
                            // unchanged.
                            if(playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        service = cache;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cache;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }

                                    service = cache;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the keep flag and DOWNLOADED reconciliation
                    // runs; no playback states are changed.
                    count = currentPlaylist.size();

                    for(i = 0; i < count && !this.isCancelled(); ++i) {
                        entry = currentPlaylist.getItem(i);
                        if(entry != null) {
                            url = entry.uri;
                            if(cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem2(url);
                                if(cacheItem.keep) {
                                    if(storageAvailable && Podcast28909.this.cachedFileExists(cache, url)) {
                                        continue;
                                    }

                                    cache.setKeepFlag(url, false);
                                } else {
                                    if(cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageAvailable && Podcast28909.this.cachedFileExists(cache, url)) {
                                        cache.setKeepFlag(url, true);
                                    } else {
                                        cache.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if(!this.isCancelled() && boolResult && Podcast28909.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast28909.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Reacts to the cache service's broadcasts. A status change redraws the rows, a deletion shows
     * a toast when the URI belongs to this playlist, a load of either cache file starts a new
     * reconciliation and redraws, and an error shows its non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast28909.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if(!"com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && Podcast28909.this.playlist != null && Podcast28909.this.playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast28909.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
                    // Only the two cache files this screen uses trigger a reconciliation.
                    if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28909_cache.dat"))) {
                        Podcast28909.this.cacheSyncTask = Podcast28909.this.new CacheSyncTask();
                        if(Podcast28909.this.cacheSyncTask != null) {
                            Podcast28909.this.cacheSyncTask.execute(new Void[0]);
                        }

                        RecyclerView.Adapter adapter = Podcast28909.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
                    ;
                } else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast28909.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && Podcast28909.this.playlist != null) {
                    Podcast28909.this.playlist.indexOfUri(fromUri);
                }

            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist. A state change redraws
     * the rows, a position change moves the seek bar and time text using 0 when the extra is
     * missing, and an error message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Podcast28909.this.isPlayingThisPlaylist()) {
                int position;
                String text;
                if("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast28909.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Podcast28909.this.seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                        Podcast28909.this.seekBar.setProgress(position);
                        if(Podcast28909.this.currentTimeView == null) {
                            Podcast28909.this.currentTimeView = (TextView)Podcast28909.this.findViewById(R.id.time_current);
                        }

                        if(Podcast28909.this.currentTimeView != null) {
                            String positionText = TimeFormatter.formatMillis(position);
                            Podcast28909.this.currentTimeView.setText(positionText);
                        }
                    }
                } else if("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    ;
                } else if("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
                    if(text != null) {
                        Podcast28909.this.setStatusText(text);
                    }
                }

            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts in onStart and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes lists from the playlist manager. On load or expansion it adopts the manager's current
     * playlist, sets repeat to OFF and shuffle from getPlayOrder, syncs it with the service and
     * redraws. A list that could not be loaded is expanded instead. Expansion and its error stop
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                if(Podcast28909.this.audioService != null) {
                    // Decided before the playlist field is replaced, so it compares the service's
                    // list with the previous list. For example, a service holding no playlist
                    // gives true and receives the new list.
                    updateService = Podcast28909.this.audioService.getPlaylist() == null || Podcast28909.this.audioService.getPlaylist().isSamePlaylist(Podcast28909.this.playlist);
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Podcast28909.this.getPlayOrder();
                Playlist loaded = Podcast28909_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Podcast28909.this.playlist = loaded;
                    Podcast28909.this.playlist.repeatMode = repeatMode;
                    Podcast28909.this.playlist.shuffleMode = shuffleMode;
                    Podcast28909.this.syncPlaylistWithService(Podcast28909.this.playlist);
                    Podcast28909.this.refreshList();
                    // A loaded list is saved back at once; an expanded one is not saved here.
                    Podcast28909.this.savePlaylist();
                    if(updateService) {
                        // updateService is true only when audioService was non-null above.
                        Podcast28909.this.audioService.setPlaylist(Podcast28909.this.playlist);
                        Podcast28909.this.audioService.playerType = 2;
                    }

                    Podcast28909.this.supportInvalidateOptionsMenu();
                }

            } else if("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast28909.this.expandPlaylist();
            } else if("com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if(Podcast28909.this.audioService != null) {
                    updateService = Podcast28909.this.audioService.getPlaylist() == null || Podcast28909.this.audioService.getPlaylist().isSamePlaylist(Podcast28909.this.playlist);
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Podcast28909.this.getPlayOrder();
                Playlist expanded = Podcast28909_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Podcast28909.this.playlist = expanded;
                    Podcast28909.this.playlist.repeatMode = repeatMode;
                    Podcast28909.this.playlist.shuffleMode = shuffleMode;
                    Podcast28909.this.syncPlaylistWithService(Podcast28909.this.playlist);
                    Podcast28909.this.refreshList();
                    if(updateService) {
                        Podcast28909.this.audioService.setPlaylist(Podcast28909.this.playlist);
                        Podcast28909.this.audioService.playerType = 2;
                    }

                    Podcast28909.this.supportInvalidateOptionsMenu();
                }

                Podcast28909.this.stopRefreshAnimation();
            } else if(!"com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev137436.app386011.Podcast28909.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
                if(errorStatus != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Podcast28909.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }
}
