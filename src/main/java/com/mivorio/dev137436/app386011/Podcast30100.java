/*
 * Shows a podcast's episode list, playing through a bound AudioService and downloading through a
 * bound AudioCacheService, while Podcast30100_PlaylistManager loads, expands and saves the
 * playlist and answers by local broadcast. onCreate builds the playlist from resource arrays or
 * asks the manager to load it; onStart binds both services and registers receivers that onStop
 * removes. Manager broadcasts replace the playlist field, and attachPlaylist hands it to the audio
 * service. Track info goes from a progress dialog through a background task to the info dialog;
 * setting a sound carries pendingRequestCode and pendingTrackIndex across permission screens.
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

public class Podcast30100 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    /**
     * Gates the download and download-and-play entries of the episode context menu; while false, a
     * remote uncached episode offers only stream, cancel, pause, stop and rewind.
     */
    private static boolean debugMode;

    /**
     * Codes 1 to 3 serve twice: as the runtime-permission request code and as the key that
     * setTrackAsSound's callers map to a RingtoneManager type, so onRequestPermissionsResult can
     * map them back the same way.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Result code for the system write-settings screen; it lies outside 1 to 3, so
     * onActivityResult can tell it apart from the storage-permission flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * -1 means not yet looked up; onCreate fills it from ActivityIds.getIndex, and the share paths
	 * use it to name the activity when no track text is available.
	 */
	int appThemeId = -1;

    /**
     * The set-sound request waiting on a dialog or a system screen, with its row index; -1 in
     * either means nothing is pending, and each cancel, refusal or completion path puts both back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
	/**
	 * Loaded in onStart from PodcastPreferences.getDefaultPlayMode; it is a PlayMode, separate
	 * from the Playlist.RepeatMode that setRepeatMode applies.
	 */
	private PlayMode repeatMode = PlayMode.STREAM;
    /**
     * Created once by setRepeatMode and reused, so repeated taps replace the visible message
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    private int defaultColor = -536870913;
    private int defaultTextColor = -536870913;

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track, with the
     * player type 2 this activity always uses, the playlist id, the manager's action prefix and an
     * optional title. Callers pass a fresh RequestCodes.next() value because PendingIntents that
     * differ only in extras count as the same one, and with flags 0 the earlier one would come
     * back with its old extras.
     */
    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
        // With a null playlist the intent carries no playlist id, only the index.
        if (playlist != null)
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
        String prefix = Podcast30100_PlaylistManager.getActionPrefix();
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", title);
        // The play intent carries, as an extra, a second PendingIntent that starts the playlist
        // manager's load of the saved JSON file; it gets its own request code so it cannot collide
        // with the outer one.
        Intent pendingIntent = Podcast30100_PlaylistManager.createLoadIntent(context, "Podcast30100_playlist.json");
        PendingIntent pendingPlaylist = PendingIntent.getService(context, RequestCodes.next(), pendingIntent, 0);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", pendingPlaylist);
        PendingIntent returnIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return returnIntent;
    }

    /**
     * Each receiver is non-null only between onStart and onStop; onStart tests for null before
     * registering, so a second onStart without onStop does not register twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, either in onServiceConnected or in refreshList, whichever finds both playlist and
     * service first.
     */
    private int pendingAutoPlayTrack = -1;

	/**
	 * audioBound turns true only when the connection arrives; audioBindRequested is true from
	 * bindService until onStop, so onStart does not bind again while a connection is still
	 * pending, and onStop unbinds if either is set.
	 */
	private AudioService audioService;
	private boolean audioBound = false;
    private boolean audioBindRequested = false;

	/**
	 * Same pairing for the cache service: audioCacheStarted marks that startService and
	 * bindService were issued, audioCacheBound that the connection arrived.
	 */
	private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    /**
     * Each flag must be true for its context-menu group (1 ringtone, 2 notification, 3 alarm) to
     * start the set-sound flow; while false, a selection in that group returns true with no
     * action.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;

    /**
     * Constructed with the activity, so posted runnables run on the main thread; the info-task
     * listeners post here before touching dialogs.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Binder callbacks for AudioService; on connect the activity shares its playlist with the
     * service or adopts the service's copy, then runs any autoplay that was waiting for the
     * service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() can yield null; the later test on audioService keeps the playlist
            // handoff from running then.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            // An idle service (no playlist or an empty one) takes this playlist; a service already
            // holding the same playlist keeps its own instance, which this activity adopts so both
            // share one current index and playback state; a service playing some other playlist is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                	playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // Reconciliation now has a service to compare against, so it runs again to mark
                // the playing row and clear stale PLAYING or STREAMING marks.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null)
                    cacheStatusTask.execute();
                // An explicit track from the intent wins over play-first; both are cleared so the
                // autoplay happens once even if the service reconnects.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }
            // goto_current_track visibility depends on audioService, so the menu is rebuilt once
            // it is available.
            supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }        
    };
    
    /**
     * Binder callbacks for AudioCacheService; on connect the cache files are selected, the adapter
     * gets the cache as its lookup and reconciliation runs; on disconnect the adapter's lookup is
     * cleared.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // Selects audio_cache.dat as the current file, then merges Podcast30100_cache.dat;
            // onStart repeats this same pair when the service is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast30100_cache.dat");
            // Reactivates the audio service only when it plays this very playlist, leaving another
            // activity's session untouched.
            if (audioService != null && playlist != null) {
            	if (playlist.isSamePlaylist(audioService.getPlaylist()))
            		audioService.setActive(true);
            }
        	// The adapter reads download and progress state per row through this lookup; before
        	// the connection it may have been built with a null one.
        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        	if (adapter != null)
        		adapter.setCacheLookup(audioCacheService);
            // Cache entries are now readable, so the files on disk are checked against them.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null)
            	cacheStatusTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter's lookup and currentItems are dropped so rows stop reading the departed
            // service.
            audioCacheBound = false;
            currentItems = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheLookup((CacheLookup) null);
        }        
    };


	/**
	 * Built in onCreate, or delivered later by PLAYLIST_LOADED and PLAYLIST_EXPANDED; it stays
	 * null until the first load finishes, so the code paths that use it test for null.
	 */
	private Playlist playlist;
	private CacheLookup currentItems;
    /**
     * Latest reconciliation run; each trigger replaces it with a new task, and onStop cancels and
     * drops it.
     */
    private CacheStatusTask cacheStatusTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Inflated when the info dialog is first built; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;
    
    /**
     * Episode whose info is being fetched; it is saved in the bundle under "GettingTrackInfo" and
     * read back in onCreate, and onPrepareDialog uses it to choose and start the fetch task.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    Cancelable trackInfoTask;
    /**
     * Texts for the info dialog's sections; each is saved in the bundle and an empty or null one
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's text, restored after the dialog is laid out; reset to 0
     * whenever new info arrives.
     */
    int infoScrollY;
    /**
     * True while the info dialog is open; OK or cancel clears it, and onSaveInstanceState only
     * records the scroll offset while it holds.
     */
    boolean showingTrackInfo;
    /**
     * Volatile because task listeners may write it off the main thread; it holds the live-stream
     * uri whose info fetch last returned null.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resource arrays need expanding by the playlist manager; it decides between
     * loading a saved JSON playlist and building the list directly, and whether onStop and
     * onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Autoplay of row 0, consumed the same way as pendingAutoPlayTrack; this class only ever sets
     * it to false.
     */
    private boolean pendingPlayFirst;
    
    /**
     * Before API 23 (M) WRITE_SETTINGS is settled at install time, so the check is skipped and
     * true is returned.
     */
    private boolean canWriteSettings() {
    	boolean canWriteSettings = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWriteSettings = Settings.System.canWrite(this);
    	}
    	return canWriteSettings;
    }
    
    /**
     * First step of the set-sound flow when system settings are not writable: a confirm dialog
     * leads to the system write-settings screen, and onActivityResult resumes with the stored code
     * and row.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // showConfirmDialog passes this one listener to both buttons, so the switch on which tells
        // OK from Cancel.
        DialogInterface.OnClickListener okClicked = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                	case DialogInterface.BUTTON_POSITIVE:
           			    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
           			    // The data URI names this package so the settings screen opens this app's
           			    // toggle directly.
           			    intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));
           			    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    	pendingRequestCode = -1;
                    	pendingTrackIndex = -1;
                    	break;
                }
            }
        };
        // Back press or a touch outside the dialog lands here rather than in the click listener,
        // so the pending request is cleared here too.
        DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
        	@Override
        	public void onCancel(DialogInterface dialog) {
            	pendingRequestCode = -1;
            	pendingTrackIndex = -1;
        	}
        };  
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, okClicked, cancelled);
    }
    
	/**
	 * Second step of the set-sound flow: with WRITE_EXTERNAL_STORAGE held it sets the sound at
	 * once; otherwise it asks for the permission, after a rationale dialog when the platform says
	 * one is due, and onRequestPermissionsResult finishes the job with pendingTrackIndex.
	 */
	private void requestSoundPermissionAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The pending pair is stored before this check so the permission callback knows which row
        // and type were asked for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okClicked =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code sent is pendingRequestCode as it stands
                                    // when OK is tapped, which is the requestCode stored above
                                    // unless another request replaced it meanwhile.
                                    ActivityCompat.requestPermissions(Podcast30100.this,
                                    	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                	pendingRequestCode = -1;
                                	pendingTrackIndex = -1;
                                	break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog) {
                    	pendingRequestCode = -1;
                    	pendingTrackIndex = -1;
                	}
                };  
                showConfirmDialog(getString(R.string.file_save_permission_request), okClicked, cancelled);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the code picks the RingtoneManager type, for example
            // REQUEST_SET_ALARM gives TYPE_ALARM; any other code sets nothing, and the pending
            // pair is cleared either way.
            switch (requestCode){
                case REQUEST_SET_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Maps request codes 1 to 3 to their sound type and sets it on pendingTrackIndex only when the
     * first grant result is GRANTED; an empty result array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Other request codes go to the superclass, yet the pending pair below is cleared for
        // every code, so any permission result ends a waiting set-sound request.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Only REQUEST_WRITE_SETTINGS is handled here; every result still reaches the superclass
     * afterwards.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; the permission is checked again directly, since that is what
        // decides whether the flow may go on.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // With the pair still stored, the flow moves on to the storage-permission step; a
                // refusal on the settings screen clears the pair instead.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSoundPermissionAndSet(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one episode, "Title (Artist, Album, Date) uri", leaving out
	 * missing parts. For title "Ep", album "Show" and no artist or date it gives "Ep (Show) uri";
	 * with no title it is just the uri, or an empty description when the uri is missing too. The
	 * result is then placed into the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String name = item.title;
			String artist = item.artist;
			String album = item.album;
			String yearString = item.date;
			// The parenthesised details are added only when the title is non-empty; without a
			// title they are dropped and only the uri is used.
			if (name != null && name.length() > 0) {
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (yearString != null && yearString.length() > 0);
				// Commas go only between parts that exist: artist first, then album, then the
				// date, so the text never starts with ", ".
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum)
							name += ", " + album;
						// The date string goes through DateParser.parse and is shown as an
						// abbreviated date in the device's locale.
						if (hasYear) {
							Date year = DateParser.parse(yearString);
							name += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						name += album;
						if (hasYear) {
							Date year = DateParser.parse(yearString);
							name += ", " + DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						Date year = DateParser.parse(yearString);
						name += DateUtils.formatDateTime(this, year.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					name += ")";
				}
				// The title is non-empty on this path, so a single space always separates the text
				// from the uri.
				if (name.length() > 0)
					name += " ";
				name += item.uri;
				trackDescription = name;
			} else {
				if (item.uri != null && item.uri.length() > 0)
					trackDescription = item.uri;
			}
		}
		// The listening_to format string wraps the description, even an empty one.
		return getString(R.string.listening_to, trackDescription);		
	}

    /**
     * IDs for dialogs the Activity manages through showDialog: onCreateDialog builds each once and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;
    
    /**
     * The same listener serves both buttons, so callers switch on the which argument; a cancel by
     * back press or outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		       .setPositiveButton(android.R.string.ok, onClick)
		       .setNegativeButton(android.R.string.cancel, onClick)
		       .setOnCancelListener(onCancel)
		       .create().show();
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons: play, pause and stop act only through a bound service, while previous and
	 * next fall back to moving the local selection when the service plays some other list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
       	switch (v.getId()) {
	    	case R.id.play:
	    		// Without a service the play tap does nothing; onServiceConnected makes the
	    		// service available soon after onStart.
	    		if (audioService != null) {
		            // The service takes this playlist first, so the TRACK_INDEX sent next refers
		            // to this list's rows.
		            audioService.setPlaylist(playlist);
		            audioService.playerType = 2;
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            // Starts at the playlist's current row, or row 0 when there is no playlist.
		            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
		    		startService(intent);
		    		analyticsEventName();
		    		getActivityTitleForAnalytics();
	    		}
	    		break;
	    	case R.id.pause:
	    		if (audioService != null) {
		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    		startService(intent);
	    		}
	    		break;
	    	case R.id.stop:
	    		if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		startService(intent);
	    		}
	    		break;
	    	case R.id.prev:
	    		// When the service plays this list it moves the track itself; otherwise only the
	    		// local selection moves and the rows are redrawn, without starting playback.
	    		if (isPlayingPlaylist()) {
		            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		    		startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
	                    	adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
	    		break;
	    	case R.id.next:
	    		if (isPlayingPlaylist()) {
		            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		    		startService(intent);
	    		} else {
                    if (playlist != null) {
                        // MANUAL marks the move as a user step, as opposed to an automatic advance
                        // at the end of a track.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null)
	                    	adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
	    		}
	    		break;
	    	case R.id.indicator_shuffle:
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist.ShuffleMode newMode;
	        	String msg;
	        	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
		        	newMode = Playlist.ShuffleMode.SHUFFLE;
		        	msg = getString(R.string.audio_shuffle_is_on);
	        	} else {
		        	newMode = Playlist.ShuffleMode.SEQUENTIAL;
		        	msg = getString(R.string.audio_shuffle_is_off);
	        	}
	    		break;
	    	// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and setRepeatMode
	    	// applies, stores and announces the new mode.
	    	case R.id.indicator_repeat:
	    		// A missing playlist counts as OFF, so the first tap then selects ONE_TRACK.
	    		Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	        	switch (currentMode) {
	        	case OFF:
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        		break;
	        	case ONE_TRACK:
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        		break;
				case ALL_TRACKS:
	                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	        		break;
				default:
					break;
	        	}
	    		break;
       	}
	}

	/**
	 * Reconciles cache entries with the files on disk and with what the audio service is playing
	 * right now. It runs off the UI thread on local copies of the activity fields. onStop cancels it,
	 * and the loops check isCancelled between items. It returns true only if it changed something,
	 * so the list is redrawn only then.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final void onCancelled() {
        }

        /**
         * Two passes share their file rules: with a service it also aligns playback marks and
         * queued downloads; without one it only checks files.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Local copies, so onStop clearing a field or a playlist broadcast replacing the
            // playlist does not affect this running task.
            final Playlist playlist = Podcast30100.this.playlist;
            final AudioCacheService audioCacheService = Podcast30100.this.audioCacheService;
            final AudioService audioService = Podcast30100.this.audioService;
            // Any state change sets this, and only a true result makes onPostExecute redraw the
            // list.
            boolean updated = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (playlist != null && audioCacheService != null) {
                // When isStorageAvailable is false, hasFile below is false for every item, so kept
                // entries lose their keep flag and DOWNLOADED ones drop to NONE.
                boolean deleteUnused = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in, so no row
                    // here matches as current.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    // The cancellation test stops the loop between items; one item's update is
                    // never cut in half.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            CacheItem cacheItem;
                            CacheItem.CacheState status;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            // Only urls the cache already knows are reconciled; other rows are
                            // skipped except for the current-row step.
                            if (audioCacheService.containsItem(url)) {
                                cacheItem = audioCacheService.getItem2(url);
                                // A kept entry must still have a non-empty file name and a file on
                                // disk; otherwise its keep flag is cleared.
                                if (cacheItem.keep) {
                                    boolean hasFile =
                                            deleteUnused && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(url)).exists() ? true : false;
                                    if (!hasFile) {
                                        audioCacheService.setKeepFlag(url, false);
                                        updated = true;
                                    }
                                } else {
                                    // An unkept DOWNLOADED entry is kept when its file exists and
                                    // reset to NONE when it does not, and either way the list
                                    // needs a redraw.
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile =
                                            deleteUnused && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(url)).exists() ? true : false;
                                        if (hasFile) {
                                            audioCacheService.setKeepFlag(url, true);
                                        } else {
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                status = cacheItem.status;
                                // A QUEUED entry starts downloading only when external storage is
                                // present and the item is remote and not a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isLive())
                                        audioCacheService.downloadFile(audioItem.uri, false);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the one
                                    // the service is playing from this list becomes STOPPED.
                                    if (!isSamePlaylist || !isCurrent) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row takes its mark from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isSamePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Neither playing nor paused: the row keeps its mark, and
                                    // continue skips setting updated.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no playback marks change
                    // and no queued download starts.
                    int length = playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            CacheItem cacheItem;
                            if (audioCacheService.containsItem(url)) {
                                cacheItem = audioCacheService.getItem2(url);
                                if (cacheItem.keep) {
                                    boolean hasFile =
                                            deleteUnused && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(url)).exists() ? true : false;
                                    if (!hasFile) {
                                        updated = true;
                                        audioCacheService.setKeepFlag(url, false);
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile =
                                            deleteUnused && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(url)).exists() ? true : false;
                                        if (hasFile) {
                                            updated = true;
                                            audioCacheService.setKeepFlag(url, true);
                                        } else {
                                            updated = true;
                                            audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Boolean result = new Boolean(updated);
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task, an unchanged cache or a destroyed view skips the redraw.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the two managed dialogs: an indeterminate progress dialog for fetching info and the
     * track-info dialog around an inflated layout; other ids go to the superclass.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case PROGRESS_DIALOG_ID:
	        {
	        	// Shown while an info task runs; cancelling it stops the task.
	        	ProgressDialog alert = new ProgressDialog(this);
	        	alert.setMessage(getString(R.string.getting_track_info));
	    		alert.setIndeterminate(true);
	        	alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		@Override
					public void onCancel(DialogInterface dialog) {
	        			// The cancel work runs only while a task is recorded; a finished task has
	        			// already cleared trackInfoTask.
	        			if (trackInfoTask != null) {
	        				trackInfoTask.cancel(true);
	        				trackInfoTask = null;
	        				pendingInfoItem = null;
	                        // removeDialog destroys the managed dialog, so the next showDialog
	                        // builds a fresh one through onCreateDialog.
	                        removeDialog(PROGRESS_DIALOG_ID);
	        			}
	        		}
	        	});
	    		dialog = alert;
	        	break;
	        }
        case TRACK_INFO_DIALOG_ID:
	    	{
	    		LayoutInflater inflater = LayoutInflater.from(this);
	    		// Kept in a field because onPrepareDialog fills these views and
	    		// onSaveInstanceState reads the scroll offset from them.
	    		infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
		        DialogInterface.OnClickListener positiveClicked =
		        	new DialogInterface.OnClickListener() {
		                @Override
		                public final void onClick(final DialogInterface dialog, final int which) {
		                	// Clearing the flag stops onSaveInstanceState from storing the scroll
		                	// offset and keeps a recreated activity from treating the dialog as
		                	// open.
		                	showingTrackInfo = false;
		                }
		            };
		            
		        DialogInterface.OnCancelListener cancelListener =
		        	new DialogInterface.OnCancelListener() {
		                @Override
		                public final void onCancel(final DialogInterface dialog) {
		                	showingTrackInfo = false;
		                }
		            };
		            
		    	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		    	builder.setTitle(R.string.track_info_dialog_title)
		    	.setView(infoDialogView)
		    	.setPositiveButton(android.R.string.ok, positiveClicked)
		    	.setOnCancelListener(cancelListener);
		    	// Built once per activity; onPrepareDialog refreshes its content on every
		    	// showDialog.
		    	dialog = builder.create();
	    	}
			break;
        default:
	        dialog = super.onCreateDialog(id);
        	break;
        }
        return dialog;
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * to the JSON file; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * arrives.
	 */
	private void reloadPlaylist() {
		// Get an intent to update the playlist.
		Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30100_PlaylistManager.class);
        // Builds an empty playlist with the list's settings; the manager fills it from the
        // resource arrays named in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id string as the playlist onCreate builds, so both paths yield playlists of one
        // identity.
        builder.id = "Podcast30100/podcast_playlist_386011_137436_30100";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev137436.app386011.Podcast30100_Episode";
        Playlist newPlaylist = builder.build();
        // Set before startService so the playlist is in place when the manager handles EXPAND.
        Podcast30100_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30100_track_files);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30100_track_titles);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30100_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30100_track_types);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast30100_playlist.json");
        // Saving is asked for here, which is why the PLAYLIST_EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Before the menu exists this only records the request, and onCreateOptionsMenu starts the
		// spinner later.
		startRefreshSpin();
	}

	/**
	 * Shows the info dialog for an item, adding a remote stream's status, listener counts and
	 * bitrate when a result is given; the work is posted so callers on any thread reach the
	 * dialogs on the main thread.
	 */
	void showTrackInfo(AudioItem audioItem, final DownloadResult remoteResult) {
		// The request is over once a result arrives, so it is cleared at once rather than inside
		// the posted runnable.
		trackInfoTask = null;
		pendingInfoItem = null;
		if (uiHandler != null) {
			final AudioItem item = audioItem;
			// Posted to the main thread because dialogs and fields read by onPrepareDialog must
			// not be touched from a worker thread.
			uiHandler.post(new Runnable() {
		        @Override
		        public final void run() {
	                removeDialog(PROGRESS_DIALOG_ID);
	                String extra = "";
	    			// A null result, or the exact instance DownloadResult.empty() returns, shows
	    			// only the item's own title and description.
	    			if (remoteResult != null && remoteResult != DownloadResult.empty()) {
	    				String lineEnding = System.getProperty("line.separator");
	
	    				// A remote title is appended after a blank line, so "Show" with stream
	    				// title "Live" reads "Show", an empty line, then "Live".
	    				if (remoteResult.getTitle().length() > 0)
	    					trackInfoTitle = item.title + lineEnding + lineEnding + remoteResult.getTitle();
	    				else
	    					trackInfoTitle = item.title;
	    				// Status, listener counts, peak, maximum and bitrate each take one line,
	    				// with no separator after the last.
	    				extra += getString(remoteResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding;
	    				extra += getString(R.string.metadata_current_listeners, remoteResult.currentListeners, remoteResult.uniqueListeners) + lineEnding;
	    				extra += getString(R.string.metadata_peak_listeners, remoteResult.peakListeners) + lineEnding;
	    				extra += getString(R.string.metadata_max_listeners, remoteResult.maxListeners) + lineEnding;
	    				// Bitrate is the last line, so the text does not end with a separator.
	    				extra += getString(R.string.metadata_bitrate, remoteResult.bitrate);
	    			} else {
	    				trackInfoTitle = item.title;
	    			}
	    			trackInfoShoutcast = extra;
	    			// Artist, album and year are emptied, so onPrepareDialog hides those three
	    			// sections for every item shown here.
	    			trackInfoArtist = "";
	    			trackInfoAlbum = "";
	    			trackInfoYear = "";
	    			trackInfoDescription = item.description;
	    			infoScrollY = 0;
	    			showingTrackInfo = true;
	    			// showDialog runs onPrepareDialog, which copies these fields into the views.
	    			showDialog(TRACK_INFO_DIALOG_ID);
	    			isNewHtml(item.uri);
				}
			});
		}
		
	}
    
    /**
     * True for a non-null url other than the last stream that returned no info; for example, after
     * a failed "u1", "u1" gives false and "u2" true, and a null url always gives false.
     */
    private boolean isNewHtml(String url) {
    	return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Steps of the track-info helpers ($16, $17). The finished request is forgotten, so
     * onSaveInstanceState does not save it.
     */
    static void clearTrackInfoRequest(Podcast30100 podcast) {
    	podcast.trackInfoTask = null;
    	podcast.pendingInfoItem = null;
    }

    /** New info is shown from its top. */
    static void updateTrackInfo(Podcast30100 podcast) {
    	podcast.infoScrollY = 0;
    }

    /** The info dialog is built anew, for the new info. */
    static void resetTrackInfoDialog(Podcast30100 podcast) {
    	podcast.removeDialog(TRACK_INFO_DIALOG_ID);
    }
    
	/**
	 * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE,
	 * and toasts the message when one is given; the menu path passes null for a silent change.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// A missing service or playlist is skipped, but the mode is still stored, so it survives
		// until one is present.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		Playlist playlist = this.playlist;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		// Stored in the named preferences file, not this activity's own getPreferences file, so
		// the value does not depend on which activity reads it.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				// The enum name is stored, for example "ALL_TRACKS", and commit writes it
				// synchronously.
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
    	}
	    // A null or empty message changes the mode without any toast.
	    if (message != null && message.length() > 0) {
	    	if (message != null && message.length() > 0) {
	    		// Created once, then only its text changes between shows.
	    		if (toast == null)
	    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    		if (toast != null) {
		    		toast.setText(message);
		    		toast.show();
	    		}
	    	}
	    }
	}
    
	/**
	 * Hands the current playlist to the manager and asks it to save to the JSON file; the
	 * PLAYLIST_SAVED broadcast that follows is ignored.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.action.SAVE", null, this, Podcast30100_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast30100_playlist.json");
        // The manager saves what its current playlist holds, so this activity's list is set right
        // before the request.
        Podcast30100_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
	 * answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads on to
	 * reloadPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.action.LOAD", null, this, Podcast30100_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast30100_playlist.json");
		// Sent as a long; onCreate and onRestart pass 86400000 ms, which is 24 hours, and onCreate
		// passes 0 when an info dialog was open or a fetch pending.
		intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * statusText is kept for the bundle; titleView and seekBar are looked up or set lazily and
	 * dropped in onStop.
	 */
	private String statusText;
	private TextView titleView;
	private SeekBar seekBar;
    
    /**
     * Stores the text for onSaveInstanceState and shows it in the title view, looking the view up
     * again after onStop or playTrack has dropped it.
     */
    private void showStatusText(String message) {
    	statusText = message;
    	// A missing track_title view makes the call only store the text.
    	if (titleView == null)
    		titleView = (TextView) findViewById(R.id.track_title);
    	if (titleView != null)
    		titleView.setText(message);
    }

    /**
     * Same lazy lookup for the time view; without the view the call does nothing.
     */
    private void showCurrentTime(String time) {
    	if (currentTimeView == null)
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null)
    		currentTimeView.setText(time);
    }
	
	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, reads the autoplay
	 * extra, then builds the playlist directly or asks the manager to load it, unless the manager
	 * is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Every receiver in this activity is registered and unregistered through this one local
	    // manager.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30100_activity_title);

		// Fixed size lets RecyclerView skip relayout of itself when only row contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
    	// Looked up only once, while the field still holds -1.
    	if (appThemeId == -1)
    		appThemeId = ActivityIds.getIndex(this);

    	boolean getInfo = false;
		// A recreated activity restores the info dialog state, the last failed stream, the status
		// line and the refresh flags that onSaveInstanceState wrote under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			getInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// getInfo is true when the info dialog was open or a fetch was pending before
			// recreation.
			getInfo = getInfo || pendingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null)
	    		showStatusText(statusText);
	        
	        // The refresh flags come back so onCreateOptionsMenu keeps the refresh item and starts
	        // the spinner when a refresh was running.
	        refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        // pendingPlayFirst is always reset here; only the intent extra can request autoplay at
        // launch.
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlayFirst = false;
        
        // When the manager is idle, an expandable playlist is loaded from its JSON file and the
        // refresh item is offered; otherwise the list is built straight from the resource arrays
        // and shown at once.
        if (!Podcast30100_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30100_track_types, R.array.Podcast30100_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 0 replaces the 24-hour age when an info dialog was open or an info fetch was
                // pending.
                loadPlaylistIfStale(!showingTrackInfo && !getInfo ? 86400000L : 0L);  // 24 Hours.
    	    } else {
        		// Same id, origin, repeat and item class as in reloadPlaylist, but filled from
        		// resources here, so no manager round trip is needed.
        		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        		builder.id = "Podcast30100/podcast_playlist_386011_137436_30100";
                builder = builder.withResources(this, R.array.Podcast30100_track_files, R.array.Podcast30100_track_titles,
                    R.array.Podcast30100_track_descriptions,
                    R.array.Podcast30100_track_types);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev137436.app386011.Podcast30100_Episode";
        		playlist = builder.build();
        		refreshList();
    	    }
        } else {
            // The manager is busy: a fresh launch works out expandability itself, while a
            // recreation keeps the restored value; the playlist comes later by broadcast once
            // onStart registers the receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30100_track_types, R.array.Podcast30100_track_files);
                needRefresh = playlistExpandable;
            }
	        if (Podcast30100_PlaylistManager.isExpanding(this))
	            startRefreshSpin();
	    }
        
        // Volume keys then adjust the music stream while this screen is shown, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The ad goes into the content ad layout; onDelayedAdLoad loads it again there.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
        
        // Records the display rotation at creation; the field is -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}
	
    /**
     * Stops any info fetch still running and drops the service reference so later calls see no
     * service.
     */
    @Override
	protected void onDestroy() {
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
	    }
        pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Points the adapter at the current playlist, restores the saved scroll position and runs any
	 * pending autoplay when the service is present; with no service the pending request stays for
	 * onServiceConnected.
	 */
	private void refreshList() {
        if (recyclerView == null)
        	return;
        
		// The first call creates the adapter, possibly with a null cache lookup, which the cache
		// connection sets later; later calls swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast30100));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCacheLookup(audioCacheService);
			}
		}

		// "listIndex" is the first fully visible row that saveListState stored.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // a session already playing or paused on this list is not restarted.
        if (playlist != null && audioService != null) {
        	if (pendingAutoPlayTrack >= 0) {
        		boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
            		playTrack(pendingAutoPlayTrack);
            	}
        		// The pending track is cleared whether or not it played, so it never fires twice.
        		pendingAutoPlayTrack = -1;
        	} else if (pendingPlayFirst) {
        		boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
	        		playTrack(0);
        		}
        	} else {
        		// Neither request pending: return without touching pendingPlayFirst.
        		return;
        	}
    		pendingPlayFirst = false;
        }
	}
	
	/**
	 * Stores the first fully visible row, and the playlist's state name and current row, in this
	 * activity's preferences for refreshList to restore.
	 */
	private void saveListState() {
        if (layoutManager != null) {
            // No fully visible row yields NO_POSITION, stored as 0 so the list reopens at the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
	        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	        if (settings != null) {
	            SharedPreferences.Editor ed = settings.edit();
	            if (ed != null) {
	                ed.putInt("listIndex", index);
	                if (playlist != null) {
	                    // The state is stored by enum name, for example "Playing".
	                    ed.putString("playerState", playlist.state.name());
	                    ed.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                ed.commit();
	            }
	        }
        }
	}
	
	private boolean configChanging;

    /**
     * Scroll position is saved on every pause, before the activity may be stopped or destroyed.
     */
    @Override
	protected void onPause() {
		super.onPause();
		saveListState();
        configChanging = false;
	}

    /**
     * Fills the info dialog from the trackInfo fields, showing or hiding each section, or for the
     * progress dialog starts the fetch that suits the pending item.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section has a heading, a divider line and a text; all three show when the text is
		// non-empty and are GONE otherwise.
		if (id == TRACK_INFO_DIALOG_ID) {
			// When the dialog is not marked as showing, its views keep what they last held.
			if (showingTrackInfo && infoDialogView != null) {
				TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
				// An empty or null title falls back to the track_has_no_title string.
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
	
				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
	
				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
	
				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out; before
						// layout there is no content height to scroll into.
						final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
							    @Override
							    public final void run() {
							        scrollView.scrollTo(0, infoScrollY);
							    }
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			// Live streams use a Downloader, assets an AssetInfoTask and other items a
			// RemoteInfoTask; each is stored as trackInfoTask so it can be cancelled.
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// A live stream whose last fetch returned nothing is not fetched again; an empty
				// result is shown straight away.
				if (item.source.isLive()) {
			        if (isNewHtml(item.uri)) {
                		pendingInfoItem = item;
			            Podcast30100$15 listener = new Podcast30100$15(this, item);
			            Downloader infoTask = new Downloader(listener);
			            trackInfoTask = infoTask;
			            infoTask.execute(item.uri);
			        } else {
			        	// DownloadResult.empty() makes showTrackInfo show the item's title only,
			        	// with no stream section.
			        	showTrackInfo(item, DownloadResult.empty());
			        }
				} else {
                    // Set before the task starts so a recreation during the fetch saves the item
                    // in the bundle.
                    pendingInfoItem = item;
		            Podcast30100$16 listener = new Podcast30100$16(this, item);
		            if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;
						try {
							// An asset lives under the playlist's folder: folder "audio" and uri
							// "ep1.mp3" open "audio/ep1.mp3", while a null or empty folder opens
							// "ep1.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							String folder = (audioFolder != null && !"".equals(audioFolder)) ?
								(audioFolder + '/') : "";
							String fileName = item.uri;
							String path = folder + fileName;
							AssetFileDescriptor fd = getAssets().openFd(path);
							infoTask.execute(fd);
			            } catch (IOException e) {
			            	// When the asset cannot be opened the request is forgotten and
			            	// Podcast30100$17 is posted to the main thread with the item.
			            	e.printStackTrace();
			            	trackInfoTask = null;
			            	pendingInfoItem = null;
	                        if (uiHandler != null) {
	                        	uiHandler.post(new Podcast30100$17(this, item));
	                        }
			            }
		            } else {
			            // Any item that is neither live nor an asset is read from its uri by a
			            // RemoteInfoTask.
			            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
		                trackInfoTask = infoTask;
		                infoTask.execute(item.uri);
		            }
				}
			} else {
				// With no pending item, Podcast30100$18 is posted to the main thread.
				if (uiHandler != null) {
                	uiHandler.post(new Podcast30100$18(this));
                }
			}
		}
	}

	/**
	 * Listener that clears the finished request, then on the main thread removes the progress
	 * dialog and shows the result it was given, cast to DownloadResult.
	 */
	private final class TaskCompleteListener implements OnTaskCompleteListener {
		
		final AudioItem item;
		
		TaskCompleteListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onTaskComplete(Object results) {
			// Cleared before posting, so a save during the post does not store a request already
			// answered.
			trackInfoTask = null;
	    	pendingInfoItem = null;
			if (uiHandler != null) {
			    final DownloadResult remoteResult = (DownloadResult) results;
			    final AudioItem audioItem = item;
		        uiHandler.post(new Runnable() {
			        @Override
			        public final void run() {
		                removeDialog(PROGRESS_DIALOG_ID);
						showTrackInfo(audioItem, remoteResult);
			        }
		        });
			}
		}
	}

	/**
	 * Listener for live-stream info: a null result becomes an empty one, so the info dialog still
	 * opens with the title alone.
	 */
	final class ShoutcastInfoListener implements OnTaskCompleteListener {
		
		final AudioItem item;
		
		ShoutcastInfoListener(AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onTaskComplete(Object results) {
			DownloadResult result = (DownloadResult) results;
			if (result == null) {
				// Remember the stream so its info is not requested again.
				lastBadHtml = item.uri;
				result = DownloadResult.empty();
			} else {
				// A result that arrives clears the marker, so every stream is fetched again next
				// time, including one that failed before.
				lastBadHtml = null;
			}
			showTrackInfo(item, result);
		}
	}
    
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30100_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * True only when both the service and the playlist exist and the service holds this same
	 * playlist; the transport buttons and the service receiver rely on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && 
            playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int toolbarColor;

	/**
	 * -1 means no primary colour, so the previous toolbarColor stays.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int text) {
		if (primary != -1)
			toolbarColor = primary;
	}


	/**
	 * Set while the refresh item exists, so the spinner methods can reach it; null when the menu
	 * has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	// True while the refresh spinner still has to be started once the menu item exists.
	private boolean refreshSpinning;
	/**
	 * Whether the menu shows a refresh item; true only for an expandable playlist.
	 */
	private boolean needRefresh;
	/**
	 * shareEnabled gates the per-episode share entry and its action; shareMenuVisible keeps or
	 * removes the toolbar share item. This class never sets either to true.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;


    /**
     * Keeps share and refresh items only when their flags allow, and starts a deferred spinner
     * once the refresh item exists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon; without the flag it is removed
        // entirely.
        if (shareMenuVisible) {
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
        // A refresh started before the menu existed set refreshSpinning, so the spinner starts
        // here once the item is found.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpin();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass call gets the inflater and the menu built above.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    /**
     * Puts a progress view on the refresh item; if the menu is not built yet it leaves
     * refreshSpinning true for onCreateOptionsMenu, and once the item exists the flag goes back to
     * false.
     */
    private void startRefreshSpin() {
    	MenuItem item = refreshMenuItem;
        boolean refreshPending;
        if (item != null) {
            item.setActionView(R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
        refreshSpinning = refreshPending;
    }
    
    /**
     * Restores the plain refresh icon, and the cleared flag keeps a later menu build from starting
     * the spinner again.
     */
    private void stopRefreshSpin() {
    	MenuItem item = refreshMenuItem;
        if (item != null) {
            item.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Loads the content ad again after the superclass's delayed load, into the same layout
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
	    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdLoader.load(this, contentAdLayout);
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
        	if (playlist != null)
        		return playlist.shuffleMode;
        	if (audioService != null)
        		return audioService.getShuffleMode();
        	mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Handles the menu: repeat, share, jump to current track, refresh, stop and preferences; an
     * item left unhandled, such as either shuffle item, goes to the superclass, and any intent
     * chosen is started after the switch.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// handled starts true and is set false for items passed on to the superclass.
		boolean handled = true;
        Intent intent = null;
        Playlist.ShuffleMode newMode;
        Playlist.RepeatMode repeatMode;
        switch (menuItem.getItemId()) {

        case R.id.shuffle_mode_on:
            newMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
            
        case R.id.shuffle_mode_off:
            newMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
            
        // Repeat items change the mode silently through setRepeatMode, but only when a playlist
        // exists; without one the superclass gets the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        	break;
        	
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        	break;
        	
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        	break;

        // Share text comes from the service's current track when it has one, otherwise from the
        // playlist's current row through describeTrack, and else from the activity's name.
        case R.id.share:
        	String playingText = "";
            // For example, service text "Ep 3" and uri u give the listening_to text for "Ep 3"
            // followed by a space and u; text that equals no_track is left out, leaving just the
            // uri.
            if (audioService != null && audioService.hasCurrentTrack()) {
    			String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 &&
                    !name.equals(getString(R.string.no_track))) {
                    playingText = getString(R.string.listening_to, name);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (playingText.length() > 0)
                        playingText += " ";
                    playingText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            	// Without a service track, the playlist's current row is described when one is
            	// selected.
            	AudioItem audioItem = playlist.getCurrentItem();
            	playingText = describeTrack(audioItem);
        	}
            // Nothing found: the share names the activity, through appThemeId, as what is being
            // listened to.
            if (playingText.length() == 0)
            	playingText = getString(R.string.listening_to, ActivityIds.getName(this, appThemeId));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, playingText);
            startActivity(share);
            break;
        	
        // Opens the episode screen for the row the service is playing from this list; CLEAR_TOP
        // reuses an episode screen already on the back stack.
        case R.id.goto_current_track:
            if ((playlist != null && audioService != null)) {
            	boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	int playingIndex = playlist.getCurrentIndex();
            	// The row must be valid and the service must hold this playlist, matching the test
            	// onPrepareOptionsMenu uses to show the item.
            	if (isPlayingPlaylist && playingIndex != -1) {
	            	intent = new Intent(this, Podcast30100_Episode.class);
	            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	intent.putExtra("TRACK_INDEX", playingIndex);
	            	Podcast30100_PlaylistManager.setCurrentPlaylist(playlist);
            	} else {
	                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            
        // The scroll position is saved first, so the refreshed list reopens where the user was.
        case R.id.refresh:
    		saveListState();
    		reloadPlaylist();
    		analyticsEventName();
    		getActivityTitleForAnalytics();
            break;
            
        case R.id.stop:
    		if (audioService != null) {
	    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;
            
        default:
            handled = false;
            break;
        }
        // Items that set an intent, the jump to the current track and the preferences screen,
        // start it here.
        if (intent != null) {
        	startActivity(intent);
        }
        // Unhandled items fall back to the superclass; handled ones return true.
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
	}

    /**
     * Shows goto_current_track only when the service plays this playlist and it has a current row;
     * it is rebuilt after the service connects and after each playlist load.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null) {
    		boolean hasCurrentTrack = false;
    		// Without a service or playlist the item stays hidden.
    		if (playlist != null && audioService != null) {
	        	boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        	int playingIndex = playlist.getCurrentIndex();
	        	if (isPlayingPlaylist && playingIndex != -1) {
	        		hasCurrentTrack = true;
	        	}
    		}
    		item.setVisible(hasCurrentTrack);
    	}
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands a newly loaded playlist to the audio service while carrying over the service's current
     * track and playback state; a service playing some other playlist keeps it and receives
     * nothing.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service without a playlist simply takes the new one, with no index to carry over.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Callers assign the field before calling, so an equal service playlist means the
                // new list is already in place and no index is looked up.
                if (!servicePlaylist.equals(playlist)) {
                    // A different playlist identity means the service belongs to another list; the
                    // early return leaves it untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's own index is trusted when its item is the service's current
                    // item; otherwise the current item is looked up in the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    // A mismatch or -1 falls back to a search: first by item, then by uri. For
                    // example, a current item found by uri at row 5 gives index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new list's current row as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so the new list's rows show playing or paused as
                // the service does.
                newPlaylist.state = audioService.getState();
            }
            // From here the service plays from the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    /**
     * Receives the manager's results: a loaded or expanded playlist replaces the field and is
     * attached, shown and offered to the service; a failed load falls back to expanding; only an
     * expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
    		if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Decided before the field is replaced, so it compares the service with the old
    			// playlist: an idle service, or one on this same list, moves to the new one.
    			boolean startPlayingThisPlaylist = audioService != null &&
    				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
               	Playlist newPlaylist = Podcast30100_PlaylistManager.getCurrentPlaylist();
               	// A null current playlist leaves the field and screen untouched.
               	if (newPlaylist != null) {
           			playlist = newPlaylist;
            		// A new list always starts with repeat OFF and this activity's shuffle mode,
            		// whatever the saved file held.
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		attachPlaylist(playlist);
            		refreshList();
                	// Only a load saves right away; an expansion already asked the manager to
                	// save.
                	savePlaylist();
       				if (startPlayingThisPlaylist) {
       					audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
       				}
                    supportInvalidateOptionsMenu();
               	}
        	} else if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No saved playlist, or one too old, so the list is built fresh from the
            	// resources.
            	reloadPlaylist();
    		} else if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean startPlayingThisPlaylist = audioService != null &&
    				(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
         		Playlist newPlaylist = Podcast30100_PlaylistManager.getCurrentPlaylist();
               	if (newPlaylist != null) {
               		playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		attachPlaylist(playlist);
            		refreshList();
    				if (startPlayingThisPlaylist) {
    					audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
    				}
                    supportInvalidateOptionsMenu();
               	}
               	// The spinner stops even when no playlist came back.
               	stopRefreshSpin();
        	} else if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        	} else if ("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.ERROR".equals(action)) {
        		String statusName = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");
        		// A missing extra gives null; a name that is not a PlaylistStatus constant makes
        		// valueOf throw IllegalArgumentException.
        		PlaylistStatus status = statusName != null ? PlaylistStatus.valueOf(statusName) : null;
           		if (status == PlaylistStatus.ERROR_LOADING || status == PlaylistStatus.ERROR_SAVING) {
           		} else if (status == PlaylistStatus.ERROR_EXPANDING) {
                   	// Load and save errors change nothing here; only an expansion error stops the
                   	// spinner.
                   	stopRefreshSpin();
           		}
        	}
        }
    }
    
    /**
     * Receives playback broadcasts, but only while the service plays this playlist, so another
     * list's events never touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            boolean isCurrent = isPlayingPlaylist();

            if (!isCurrent) {
                return;
            }
            
			if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);

		    	// A state change redraws every row so their playing marks follow the service.
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null)
		        	adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
	            if (seekBar != null) {
		            // The position is in milliseconds; it moves the seek bar and becomes the time
		            // text through TimeFormatter.
		            int pos = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    showCurrentTime(TimeFormatter.formatMillis(pos));
	            }
			} else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
				// A playback error replaces the track title line and is kept in statusText for
				// recreation.
				String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
				if (error != null)
					showStatusText(error);
			}
        }
    }
    
    /**
     * Receives cache broadcasts: status changes redraw the list, deletions of this list's files
     * show a toast, a reload of either cache file reruns reconciliation, and errors are shown as
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null)
		        	adapter.notifyDataSetChanged();
        	} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) ||
        		"com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
        		if (uri != null && uri.length() > 0 && playlist != null) {
		        	playlist.indexOfUri(uri);
        		}
	        } else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
			    String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
		    	// The toast appears only when the deleted uri belongs to this playlist.
		    	if (uri != null && uri.length() > 0 && playlist != null) {
		    		int index = playlist.indexOfUri(uri);
				    if (index != -1) {
	                    Toast.makeText(Podcast30100.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				    }
		    	}
        	} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
        		String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
        		// Only the two cache files this activity selected trigger a rerun; other files are
        		// ignored.
        		if (fileName != null && (
                	fileName.equals("audio_cache.dat") ||
                	fileName.equals("Podcast30100_cache.dat"))) {
                    // A freshly loaded cache may disagree with the files on disk, so
                    // reconciliation runs before the redraw.
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null)
                        cacheStatusTask.execute();
                	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			        if (adapter != null)
			        	adapter.notifyDataSetChanged();
        		}
    		} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
        	} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
			    // Only a non-empty message is shown.
			    String error = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
        		if (error != null && error.length() > 0)
        			Toast.makeText(Podcast30100.this, error, Toast.LENGTH_LONG).show();
        	}
        }
    }

    /**
     * Time view, looked up lazily by showCurrentTime; the blink task toggles its visibility.
     */
    private TextView currentTimeView;
    private boolean blinkOn = false;
    /**
     * Each run flips the view between visible and invisible, so two runs make one full blink; with
     * no time view nothing changes.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
        	if (currentTimeView != null) {
	            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE); 
	            blinkOn = !blinkOn;
        	}
        }
    });

    /**
     * Shows the service's position once and, while the service is playing, schedules itself again
     * one second later on the seek bar's queue; it stops rescheduling once playback stops.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the time then reads "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        showCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(pos);
                        showCurrentTime("0:00");
                    }
                    // Posting on the seek bar ties the next run to that view's message queue.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast30100.this.seekBarUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Saves the info dialog, pending fetch, last failed stream, status line and refresh flags
     * under the keys onCreate reads back, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null pending item is left out, and onCreate then reads back null.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
	    outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open;
        // otherwise no value is written and onCreate falls back to 0.
        if (showingTrackInfo && infoDialogView != null) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshSpinning, needRefresh and playlistExpandable restore the refresh item and its
        // spinner on recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets the flag
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * On return from the background an expandable list is refreshed by the manager's last status:
     * EXPANDED expands again, SAVED loads the saved file if a day has passed, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A list built directly from resources needs no refresh, and even the ad reset is skipped.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast30100_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand a new playlist.
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the newest playlist if we haven't loaded one in the last day.
                loadPlaylistIfStale(86400000L);
            }
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Binds the audio service, starts and binds the cache service, and registers the four local
	 * receivers; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        
        // The default play mode is read on every start, so a change in preferences applies when
        // the user returns.
        PlayMode mode = PodcastPreferences.getDefaultPlayMode(this);
    	repeatMode = mode;
        // Guarded by both flags, so a start while a bind is still pending does not issue a second
        // bind.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The START action and player type 2 go with the bind intent.
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it.
        if (!audioCacheBound && !audioCacheStarted) {
        	audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast30100_cache.dat");
        }
	    // Each receiver is registered once, with all of its actions in one filter.
	    if (audioCacheReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
		    filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
		    filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
		    filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
		    filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheReceiver = new AudioCacheServiceReceiver();
		    if (audioCacheReceiver != null)
		        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
	    }
	    if (audioServiceReceiver == null) {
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
	    if (setRingtoneReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null)
		        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	    }
	    if (playlistManagerReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app386011.Podcast30100.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null)
		        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }
	}
	
    /**
     * Saves an expandable playlist unless the manager is busy, cancels reconciliation, unbinds
     * both services, asks the cache to save, and unregisters every receiver.
     */
    @Override
	protected void onStop() {
		super.onStop();
        // A busy manager is not sent a SAVE that could race its own load, expand or save.
        if (playlistExpandable && !Podcast30100_PlaylistManager.isSavingOrExpanding(this))
	        savePlaylist();
        // Cancelling before unbinding stops the running task between items.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
	    // A bind still pending is unbound as well, so a connection cannot arrive after the
	    // activity stopped.
	    if (audioBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
	    }
    	// The adapter drops its lookup before the cache service goes away, so no row reads from it
    	// after unbinding.
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheLookup((CacheLookup) null);
    	// Called while audioCacheService is still set; a few lines below it becomes null.
    	AudioCacheService.requestSave(this, audioCacheService);
	    // The cache service was also started, so unbinding does not stop it.
	    if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
	    }
	    if (audioCacheReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
	    }
	    if (audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null) {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
	    }
	    
	    // Cached views are dropped and looked up again by the next call.
	    titleView = null;
	    seekBar = null;
	    // The spinner and its flag are cleared, so a later menu build does not restart it.
	    stopRefreshSpin();
	}
	
	/**
	 * Plays one row: selects it locally, hands this playlist to the service, and starts PLAY with
	 * the row index and any saved position; it also binds the service if the connection is
	 * missing.
	 */
	private void playTrack(int track) {
		// The local selection moves even when no service is present, so the row stays marked.
		if (playlist != null)
			playlist.setCurrentIndex(track);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter; a missing adapter or row ends the call after the local
		// selection.
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", track);
            if (audioCacheService != null) {
	            // The cache's getIndex value for the uri is sent as SEEK_TO when it is 0 or more,
	            // so playback resumes where it left off.
	            int progress = audioCacheService.getIndex(audioItem.uri);
	            if (progress >= 0) {
	                intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", progress);
	            }
            }
            startService(intent); 
            // The title view is looked up again the next time it is written.
            titleView = null;
            // If the connection has not arrived, the same PLAY intent is used to bind, and
            // audioBindRequested makes onStop unbind it.
            if (!audioBound) {
                audioBindRequested = true;
            	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name.
	 */
	private String soundTypeName(int type) {
		int typeStringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeStringId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are accepted; any other value throws
			// IllegalArgumentException.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeStringId);
	}
	
	/**
	 * Sets one row as ringtone, notification or alarm sound through SetRingtoneService, after
	 * checking storage, the playlist, the row, that the item is not a live stream and, for
	 * ringtones, that the device has a phone radio.
	 */
	private void setTrackAsSound(final int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        // The service needs mounted external storage; otherwise a toast names the sound type that
        // could not be set.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
        	String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else {
        	AudioItem item = null;
            if (playlist != null) {
				// An out-of-range row leaves item null and leads to the could-not-get-item toast.
				if (playlist.isValidIndex(trackIndex)) {
			    	item = playlist.getItem(trackIndex);
				}
			    if (item != null) {
                	// A live stream has no file to use as a sound.
                	if (item.source.isLive()) {
		                String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
	                	Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
	                    toast.show();
                	} else {
	                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	                    // PHONE_TYPE_NONE means the device has no phone radio; a null
	                    // TelephonyManager is treated as a phone being present.
	                    boolean onCellular = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	                	// Without a phone radio only the ringtone is refused; notification and
	                	// alarm sounds still go ahead.
	                	if (!onCellular && type == RingtoneManager.TYPE_RINGTONE) {
	                		String message = getString(R.string.unable_to_set_ringtone_on_wifi);
		                	Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		                    toast.show();
	                	} else {
		                    // The item, the playlist folder and the type go to the service, whose
		                    // result comes back as RINGTONE_SET or ERROR.
		                    Intent intent = new Intent(this, SetRingtoneService.class);
		                    intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", item);
		                    intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		                    intent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", type);
		                    startService(intent);
	                	}
                	}
			    } else {
	                String message = getString(R.string.error_could_not_get_selected_item);
	                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			    }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
	}
	
	/**
	 * Listens for the set-sound service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	} else if ("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action)) {
        	}
        }
	}

	/**
	 * Opens the episode screen for a tapped row, handing the playlist over through the manager,
	 * after any interstitial ad.
	 */
	@Override
	public final void onEpisodeClick(int index) {
		// Negative indexes are ignored.
		if (index < 0)
			return;
        Intent intent;
        intent = new Intent(this, Podcast30100_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
		// The episode screen reads the playlist from the manager, so it is set before the screen
		// starts.
		Podcast30100_PlaylistManager.setCurrentPlaylist(playlist);
        // ActivityStartAction starts the intent once AdLoader's interstitial step is done.
        AdLoader.showInterstitial(this, new ActivityStartAction(this, intent));
	}


    /**
     * Builds the row's context menu: the group id encodes the action and the item id carries the
     * row index, which onContextItemSelected reads back. Remote uncached rows get download and
     * stream actions; others get play, delete and related actions.
     */
    @Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
    	// A missing playlist or an invalid index gives no menu items.
    	if (playlist == null || !playlist.isValidIndex(index))
    		return;
    	AudioItem audioItem = playlist.getItem(index);
    	if (audioItem != null) {
		    menu.setHeaderTitle(audioItem.title);
    	} else {
		    menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
		// Without the cache service only the share entry can be added.
		if (audioCacheService != null) {
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
				!audioCacheService.isCached(audioItem.uri)) {
		        // Download entries appear only when the entry is not already queued, downloading,
		        // downloaded or playing; download-and-play is also left out while streaming.
		        if (debugMode) {
		        	CacheItem.CacheState state = audioCacheService.getItem(audioItem.uri);
		        	boolean canDownload = state != CacheItem.CacheState.QUEUED
		        		&& state != CacheItem.CacheState.DOWNLOADING
		        		&& state != CacheItem.CacheState.DOWNLOADED
		        		&& state != CacheItem.CacheState.PLAYING;
			        if (canDownload) {
			        	if (audioCacheService.getItem(audioItem.uri) != CacheItem.CacheState.STREAMING)
			        		menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			            menu.add(12, index, 0, R.string.audio_context_menu_download);
		            }
		        }
		        // Cancel appears only while the download runs.
		        if (audioCacheService.getItem(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
		            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
		        }
		        // Streaming is offered unless the entry is already streaming, downloading,
		        // downloaded or playing.
		        CacheItem.CacheState streamState = audioCacheService.getItem(audioItem.uri);
		        boolean canStream = streamState != CacheItem.CacheState.STREAMING
		        	&& streamState != CacheItem.CacheState.DOWNLOADING
		        	&& streamState != CacheItem.CacheState.DOWNLOADED
		        	&& streamState != CacheItem.CacheState.PLAYING;
		        if (canStream) {
		            menu.add(14, index, 0, R.string.audio_context_menu_stream);
		        }
                // A row is active when the service plays this playlist and the row is its current
                // one.
                boolean isActiveTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                	&& playlist.isCurrent(index);
                if (isActiveTrack && audioService.isPlaying()) {
	                menu.add(16, index, 0, R.string.audio_context_menu_pause);
			    }
                if (isActiveTrack && (audioService.isPlaying() || audioService.isPaused())) {
	                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
		                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
			    } else if (audioCacheService.getIndex(audioItem.uri) > 0) {
	                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
			} else {
                boolean isActiveTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                	&& playlist.isCurrent(index);
                // This branch reads the playlist's stored state, copied from the service on
                // attach, rather than asking the service.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered unless this row is the one playing.
                if (!isActiveTrack || playbackState != AudioService.PlaybackState.Playing) {
		            menu.add(15, index, 0, R.string.audio_context_menu_play);
		        }
				if (isActiveTrack) {
			        if (playbackState == AudioService.PlaybackState.Playing ||
			        		playbackState == AudioService.PlaybackState.Preparing) {
			            menu.add(16, index, 0, R.string.audio_context_menu_pause);
			        }
			        // Any state other than Stopped on the active row offers stop.
			        if (playbackState != AudioService.PlaybackState.Stopped) {
			            menu.add(17, index, 0, R.string.audio_context_menu_stop);
			        }
			        if (audioService != null && audioService.getPosition() > 0)
		                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                } else if (audioCacheService.getIndex(audioItem.uri) > 0) {
	                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
		        // Delete appears only for a file the cache holds.
		        if (audioItem != null && audioCacheService.isCached(audioItem.uri)) {
	                menu.add(19, index, 0, R.string.audio_context_menu_delete);
			    }
    		}
		}
        // The share entry is added in both branches and even without a cache service, but only
        // when enabled.
        if (shareEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
	}
	
    /**
     * Dispatches context-menu choices by group id, using the item id as the row index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		// onCreateEpisodeContextMenu puts the row index in the item id, so the value read here is
		// the playlist position.
		int position = item.getItemId();
        // -1 as item id means the item was not added by onCreateEpisodeContextMenu with a row index.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        
        Intent intent;
        AudioItem audioItem;
    	// Groups 1 to 3 start the set-sound flow, 4 shares, 6 opens info, 11 to 13 handle
    	// downloads, 14 to 18 control playback and 19 deletes; others go to the superclass.
    	switch (item.getGroupId()) {
    	case 1:
			// With settings already writable the flow goes straight to the storage step; otherwise
			// the write-settings screen comes first.
			if (ringtonePermissionPending) {
				if (canWriteSettings())
					requestSoundPermissionAndSet(REQUEST_SET_RINGTONE, position);
				else
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
			}
			return true;
    	case 2:
			if (notificationPermissionPending) {
				if (canWriteSettings())
					requestSoundPermissionAndSet(REQUEST_SET_NOTIFICATION, position);
				else
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
			}
			return true;
    	case 3:
			if (alarmPermissionPending) {
				if (canWriteSettings())
					requestSoundPermissionAndSet(REQUEST_SET_ALARM, position);
				else
					requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
			}
    		return true;
    	// Shares the chosen row's description, falling back to the activity's name when it is
    	// empty.
    	case 4:
            if (shareEnabled) {
                Intent share = null;
                if (playlist != null) {
            	    audioItem = playlist.getItem(position);
            	    if (audioItem != null) {
                		String playingText = describeTrack(audioItem);
                        if (playingText.length() == 0)
                        	playingText = getString(R.string.listening_to, ActivityIds.getName(this, appThemeId));
                	    share = new Intent(Intent.ACTION_SEND);
                	    share.setType("text/plain");
                	    share.putExtra(Intent.EXTRA_TEXT, playingText);
            	    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (share != null)
                	startActivity(share);
            }
    		return true;
    	// Records the item and opens the progress dialog; onPrepareDialog then starts the fetch
    	// for it.
    	case 6:
    	    if (playlist != null) {
    		    audioItem = playlist.getItem(position);
    		    if (audioItem != null) {
    		    	audioItem.source.isLive();
            		pendingInfoItem = audioItem;
            	    showDialog(PROGRESS_DIALOG_ID);
    		    }
    	    }
            return true;
    	// Downloads a remote non-live episode and plays it when done, handing the cache a
    	// PendingIntent built by buildPlayIntent.
    	case 11:
    		if (playlist != null) {
    			audioItem = playlist.getItem(position);
    			if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
    				// A fresh request code gives this play intent its own PendingIntent instead of
    				// reusing one made for another row.
    				int requestCode = RequestCodes.next();
    				PendingIntent playIntent = buildPlayIntent(this, playlist, position, audioItem.title, requestCode);
    				if (playIntent == null) {
    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    					return true;
    				}
    				// A bound cache service is called directly; otherwise the same request goes by
    				// intent.
    				if (audioCacheService != null) {
    					audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
    				} else {
    					// Without a bound service, a DOWNLOAD intent carries the uri, the autoplay
    					// flag and the play intent.
    					intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
    							getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
    					intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
    					intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
    					startService(intent);
    				}
    				analyticsEventName();
    				getActivityTitleForAnalytics();
    			}
    		}
    		return true;
    	// Download only: same paths as above but without autoplay.
    	case 12:
    		if (playlist != null) {
    			audioItem = playlist.getItem(position);
    			if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
    				// The direct call returns at once, so the intent fallback runs only without a
    				// bound service.
    				if (audioCacheService != null) {
    					audioCacheService.downloadFile(audioItem.uri, false);
    					return true;
    				}
    				intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
    						getApplicationContext(), AudioCacheService.class);
    				intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
    				intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
    				startService(intent);
    			}
    		}
    		return true;
    	// Cancel needs the bound cache service; without one the choice is consumed with no effect.
    	case 13:
    		if (playlist != null && audioCacheService != null) {
    			audioItem = playlist.getItem(position);
    			if (audioItem != null) {
    				audioCacheService.cancelDownload(audioItem.uri);
    			}
    		}
    		return true;
    	// Stream and play both go through playTrack; the service decides how to play the item.
    	case 14:
    	case 15:
    		playTrack(position);
    		analyticsEventName();
    		getActivityTitleForAnalytics();
    		return true;
    	// Pause and stop check again that the row is the one playing from this list, since
    	// playback may have moved on after the menu opened.
    	case 16:
    		if (audioService != null && playlist != null
    				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
    			audioService.playerType = 2;
    			audioService.setActive(true);
    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    		}
    		return true;
    	case 17:
    		if (audioService != null && playlist != null
    				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
    			audioService.playerType = 2;
    			audioService.setActive(true);
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    		return true;
    	// Rewind: the active row is sought to 0 in the player and its saved position cleared; any
    	// other row only has its saved position cleared.
    	case 18:
    		if (audioService != null && playlist != null) {
    			boolean rewound = false;
    			// Rewinding an inactive row needs the cache service; without it nothing changes
    			// and there is no redraw.
    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
    				audioService.playerType = 2;
    				audioService.setActive(true);
    				audioService.seekTo(0);
    				if (audioCacheService != null)
    					audioCacheService.setProgress2(playlist.getUri(position), 0);
    				rewound = true;
    			} else if (audioCacheService != null) {
    				audioCacheService.setProgress2(playlist.getUri(position), 0);
    				rewound = true;
    			}
    			// The redraw shows the cleared position on the row.
    			if (rewound) {
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null)
    					adapter.notifyDataSetChanged();
    			}
    		}
    		return true;
    	// Deletes the cached file, directly or through a DELETE intent; the DELETED broadcast then
    	// shows a toast.
    	case 19:
    		if (playlist != null) {
    			audioItem = playlist.getItem(position);
    			if (audioItem != null) {
    				// The direct call returns at once, so the intent fallback runs only without a
    				// bound service.
    				if (audioCacheService != null) {
    					audioCacheService.deleteCachedFile(audioItem.uri);
    					return true;
    				}
    				intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null,
    						getApplicationContext(), AudioCacheService.class);
    				intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", audioItem.uri);
    				startService(intent);
    			}
    		}
    		return true;
    	// Unknown groups go to the superclass.
    	default:
    		return super.onContextItemSelected(item);
    	}
    }
}
