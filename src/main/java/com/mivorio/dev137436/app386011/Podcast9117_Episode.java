/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services. onStart takes the playlist from Podcast9117_PlaylistManager and the
 * track from the saved index or the TRACK_INDEX extra, binds the audio service and the cache
 * service, and registers three local broadcast receivers; onStop saves the cache, unbinds and
 * unregisters them. loadTrack fills the header, time and status views for trackIndex. Playback
 * commands reach the audio service as intents; cache actions call the bound cache service, or send
 * intents when it is not bound. Player, downloader and cache broadcasts update the seek bar,
 * status text, progress bar and option items for the shown track; audioService, cacheService,
 * playlist and trackIndex are the shared state, and any may be null or -1 when a method runs.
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

public class Podcast9117_Episode extends MivorioActivity {
	/**
	 * Static flag gating the download, cancel and delete option items and the download entries of
	 * the context menu; it is read here but not assigned in this class.
	 */
	private static boolean downloadEnabled;
	/**
	 * Shared by all instances of this screen and used only by isParentReachable.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentReachability = new MivorioActivity.ParentReachabilityChecker();
	/**
	 * Resolved once in onCreate through ActivityIds; -1 means it has not been looked up yet.
	 */
	int activityId = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is loaded. loadTrack changes
	 * it only when the playlist has an item at the new index, and onCreate restores it from the
	 * saved state.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareMenuEnabled = false;
	/**
	 * After the audio connection finds the same playlist in the service, this holds the service's
	 * own instance, so its current index follows the player.
	 */
	private Playlist playlist;
	/**
	 * Set when the audio binding connects and cleared on disconnect and in onStop, so methods that
	 * use it check it for null first.
	 */
	private AudioService audioService;
	/**
	 * View references below are looked up lazily with findViewById and cached; onStop clears
	 * statusTextView and seekBar so the next use looks them up again.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView timeCurrentView;
	private TextView statusTextView;
	private ProgressBar downloadProgress;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	/**
	 * Toggled by blinkTask on each run to flash the current-time label.
	 */
	private boolean blinkVisible;
	/**
	 * The connected and requested flags together stop onStart from binding twice while a bind is
	 * pending, and let onStop unbind even before onServiceConnected has arrived.
	 */
	private boolean serviceConnected;
	private boolean serviceBindRequested;
	/**
	 * Starts as STREAM and is replaced in each onStart by the stored preference.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Same pairing as for the audio service: bound means connected, start-requested means
	 * startService and bindService have been called.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private boolean cacheStartRequested;
	/**
	 * Each receiver is non-null only while registered; onStop unregisters and clears them, so
	 * onStart registers fresh ones.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

    /**
     * Returns the seek bar, looking it up again if onStop cleared it; null when the layout has
     * none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.mivorio.dev137436.app386011.R.id.seekbar);
        }
        return seekBar;
    }

	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev137436.app386011.R.string.Podcast9117_activity_title);
	}
	
	protected boolean isDetailActivity() {
	    return true;
	}

	/**
	 * Finishes the activity before the default handling runs.
	 */
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * True when the service plays the same playlist as this screen, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Like isPlaylistActive, but also requires the service's track index to equal the shown
	 * trackIndex.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null 
				&& playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist()) 
				&& audioService.trackIndex == trackIndex;
	}

	/**
	 * A null or empty uri never matches, so when no track is loaded (getCurrentFile returns "") a
	 * broadcast without a file is not taken for this track.
	 */
	private boolean isCurrentTrack(String trackUri) {
		return trackUri != null && trackUri.length() > 0 && trackUri.equals(getCurrentFile());
	}

	/**
	 * False while the cache service is unbound. Otherwise true for any state outside queued,
	 * downloading, downloaded and playing, for example NONE or CANCELLED.
	 */
	private boolean isDownloadable(String trackUri) {
		if (cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getItem(trackUri);
		return state != CacheItem.CacheState.QUEUED 
				&& state != CacheItem.CacheState.DOWNLOADING 
				&& state != CacheItem.CacheState.DOWNLOADED 
				&& state != CacheItem.CacheState.PLAYING;		
	}
	
	/**
	 * False while the cache service is unbound; true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String trackUri) {
		if (cacheService == null)
			return false;
		CacheItem.CacheState state = cacheService.getItem(trackUri);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Starts playback in the preferred play mode. It is attached to the play button, and to the
	 * buttons container while nothing plays.
	 */
	private class PlayClickListener implements View.OnClickListener {
		public void onClick(View view) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each listener is a single instance, so updatePlayPauseButtons can swap them on the buttons
	 * container without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();

	private class PauseClickListener implements View.OnClickListener {
		public void onClick(View view) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Connection to the audio service. On connect it decides whose playlist wins and brings the
	 * seek bar and menu up to date.
	 */
	private ServiceConnection audioConnection =
		new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// The binder must be a ServiceBinder; the service instance is read from its
				// serviceRef.
				ServiceBinder binder = (ServiceBinder) service;
				// get service
				audioService = (AudioService) binder.serviceRef.get();
				// Returning here leaves serviceConnected false, but serviceBindRequested stays
				// true, so onStart does not bind again until onStop resets both.
				if (audioService == null)
					return;
				// mark connected
				serviceConnected = true;
				// update the UI
				updateSeekBar();
				// Decision table: if the service holds nothing, it gets this playlist. If it holds
				// the same playlist, this screen adopts the service's instance. If it holds
				// another playlist that is preparing, playing or paused, that playback is left
				// alone. Otherwise, for example when stopped, this playlist replaces it.
				if (playlist != null) {
					// update the playlist if different
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						// service is not playing anything right now, just start what has been requested
						audioService.setPlaylist(playlist);
						// Player type 2 is the value this screen puts in its PLAYER_TYPE extras
						// and the one AudioServiceReceiver accepts in state changes.
						audioService.playerType = 2;
					} else if (playlist.isSamePlaylist(currentPlaylist)) {
						// take over the playlist of the service
						playlist = currentPlaylist;
					} else if (currentPlaylist.state == AudioService.PlaybackState.Preparing 
							   || currentPlaylist.state == AudioService.PlaybackState.Playing
					           || currentPlaylist.state == AudioService.PlaybackState.Paused) {
						// leave whatever is playing right now
					} else {
						// start as requested
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu so the go-to-track item reflects the new service
					// state.
					supportInvalidateOptionsMenu();
					// When the service is paused on the very item shown here, the current-time
					// label stops blinking.
					if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex 
						&& audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null && current.isSameItem(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				} else {
					// no playlist has been provided, check if the service is already playing
					Playlist currentPlaylist = audioService.getPlaylist();
					// With no playlist of its own, the screen adopts a non-empty type-2 playlist
					// from the service, but only if that playlist's className equals this class's
					// name or this class's name contains its ownerName.
					if (currentPlaylist != null 
							&& currentPlaylist.size() > 0
					        && audioService.getPlayerType() == 2) {
						String thisName = getClass().getName();
						if (thisName.equals(currentPlaylist.className) 
								|| thisName.contains(currentPlaylist.ownerName)) {
							// the current playlist is run by this activity
							playlist = currentPlaylist;
							// Shows whichever track the adopted playlist is currently on.
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Clearing both fields makes later calls fall back to their unbound paths.
				serviceConnected = false;
				audioService = null;
			}
		};

	/**
	 * Connection to the cache service. On connect it selects the cache files and refreshes status,
	 * stored progress and menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = 
		new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// get service
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceRef.get();
				// cacheBound becomes true even if serviceRef yields null; onStart then skips both
				// the new bind and the file selection until onStop resets it.
				cacheBound = true;
				if (cacheService != null) {
					// Selects the shared cache file, then merges this podcast's own file into it.
					// onStart repeats the same pair when already bound, and
					// AudioCacheServiceReceiver reacts to LOADED only for these two names.
					cacheService.setCurrentFile("audio_cache.dat");
					cacheService.mergeFile("Podcast9117_cache.dat");
					AudioItem current = null;
					// update the UI
					if (playlist != null) {
						current = playlist.getItem(trackIndex);
						if (current != null) {
							refreshCacheStatus(current.uri);
							// If the service is on this exact track, the stored position is not
							// applied, because updateSeekBar shows the live player position
							// instead.
							boolean showStatus = true;
							if (audioService != null) {
								boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
								boolean currentTrack = audioService.trackIndex == trackIndex;
								if (inCurrentPlaylist && currentTrack) {
									showStatus = false;
								}
							}
							if (showStatus) {
								restoreProgress(current.uri);
							}
						}
						// Menu visibility depends on cache state, which is only known once the
						// service is bound.
						updateMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				cacheService = null;
			}
		};

	/**
	 * Adds an item only if its id is missing, so building the same context menu twice leaves no
	 * duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int title) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(Menu.NONE, id, Menu.NONE, title);		
		}
	}

	/**
	 * Inflates the controls, wires the buttons and resolves the activity id; track loading mostly
	 * happens in onStart, because playlist is usually still null here.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.mivorio.dev137436.app386011.R.string.Podcast9117_activity_title);
		// The stub is swapped to the episode_controls layout. With NO_ID as the inflated id, the
		// inflated root keeps its own id rather than taking the stub's.
		ViewStub viewStub = (ViewStub) findViewById(com.mivorio.dev137436.app386011.R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(com.mivorio.dev137436.app386011.R.layout.episode_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev137436.app386011.R.id.play);
		}
		// Registering for a context menu makes a long press on play, pause or the container open
		// onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev137436.app386011.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(com.mivorio.dev137436.app386011.R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);			
		}

		if (activityId == -1) {
			activityId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast9117");
		}
		
		// The restored index is loaded here only if a playlist already exists; otherwise onStart
		// loads it, because trackIndex is no longer -1.
		if (savedInstanceState != null) {
			// restore saved state
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Runs only with a playlist and no track. The index then comes from the intent, and the
		// playlist is reset to the global one first.
		if (playlist != null && trackIndex == -1) {
			// no track is specified, take the one from the intent with the global playlist
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast9117_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// load the ad for the layout, if any
		AdLoader.load(this, (LinearLayout)findViewById(com.mivorio.dev137436.app386011.R.id.contentAdLayout));
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyColors use the toolbar theme's text color until a swatch arrives in
		// onToolbarSwatchReady.
		applyColors(-1);
	}

	/**
	 * The order matters: the playlist and track are set first so loadTrack has data, then the play
	 * mode, the service binds and the receivers. updateSeekBar returns early until the audio
	 * service is connected.
	 */
	protected void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast9117_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// load current track
			int index = -1;
			// A trackIndex kept from before wins over the intent extra. For example, after
			// go-to-track moved the screen to track 3, a restart still shows track 3, not the
			// index the intent was launched with.
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}

		// get the default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(Podcast9117_Episode.this);
	
		// Player type 2 travels with the bind intent to identify this kind of player to the
		// service.
		if (!serviceConnected && !serviceBindRequested) {
        	serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}		
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT raises its priority while bound.
		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeFile("Podcast9117_cache.dat");
		}
		
		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
		// process reach them.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Aligns the seek bar with the player or with the stored progress once the service is
		// available.
		updateSeekBar();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * The cache save is requested first, while cacheService is still set. Then both services are
	 * unbound and their flags reset so the next onStart binds again. The receivers are removed and
	 * the views that may be re-inflated are cleared.
	 */
	protected void onStop() {
		super.onStop();
        AudioCacheService.requestSave(this, cacheService);

		// Unbinding is valid as soon as bindService has been called, even if onServiceConnected
		// never ran, which is why the requested flag is checked too.
		if (serviceConnected || serviceBindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheStartRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

        // clear the UI references
		statusTextView = null;
        seekBar = null;
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Stops the blink timer so it does not keep running after the screen is gone.
		blinkTask.stop();
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under "Track" and read back in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The playlist is replaced only when the global one exists. The track changes only for a
	 * TRACK_INDEX other than -1; otherwise the screen keeps what it shows.
	 */
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			// reassign the playlist from the global one
			Playlist newPlaylist = Podcast9117_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();		
		inflater.inflate(com.mivorio.dev137436.app386011.R.menu.podcast_episode_options_menu, menu);
		// References to these items are kept so onPrepareOptionsMenu and updateMenuItems can
		// toggle their visibility later.
		gotoTrackItem = menu.findItem(com.mivorio.dev137436.app386011.R.id.goto_current_track);
		downloadItem = menu.findItem(com.mivorio.dev137436.app386011.R.id.download);
		cancelDownloadItem = menu.findItem(com.mivorio.dev137436.app386011.R.id.cancel_download);
		deleteItem = menu.findItem(com.mivorio.dev137436.app386011.R.id.delete);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(com.mivorio.dev137436.app386011.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.mivorio.dev137436.app386011.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev137436.app386011.R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Recomputes item visibility each time the menu is prepared, for example after
	 * supportInvalidateOptionsMenu.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				// Example: with the playlist current on 4 and this screen on 2, go-to-track is
				// visible; on 4, or with no current index (-1), it is hidden.
				gotoTrackItem.setVisible(inCurrentPlaylist && currentTrack != -1 && currentTrack != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}


		// Download items need the flag, a bound cache and a playlist. Download shows for a remote,
		// uncached, downloadable item; cancel for a queued or downloading one; delete for a remote
		// item already in the cache.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem current = playlist.getItem(trackIndex);
			boolean showDownload = current != null && current.isRemote() && !cacheService.isCached(currentFile);
			if (downloadItem != null) {
				downloadItem.setVisible(showDownload && isDownloadable(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(current != null && current.isRemote() && cacheService.isCached(getCurrentFile()));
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

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case com.mivorio.dev137436.app386011.R.id.preferences:
				intent = new Intent(Podcast9117_Episode.this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case com.mivorio.dev137436.app386011.R.id.goto_current_track:
				if (playlist != null) {
					// Jumps the screen to the playlist's current track; if there is none, falls
					// through to the toast.
					int current = playlist.getCurrentIndex();
					if (current != -1) {
						loadTrack(current);
						return true;
					}
				}
				// The toast names the reason: no current track when a playlist exists, no playlist
				// otherwise.
				Toast.makeText(Podcast9117_Episode.this, playlist != null 
							? com.mivorio.dev137436.app386011.R.string.no_current_track
							: com.mivorio.dev137436.app386011.R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				return true;
			case com.mivorio.dev137436.app386011.R.id.share:
				// Builds the share text as title, optional parenthesised details, then the uri.
				// Example: title "Ep", artist "Ann", album "Live", no date gives "Ep (Ann, Live) "
				// followed by the uri. With no playlist the activity title is shared; with a
				// playlist but no item, the text is built from an empty name.
				String subject = "";
				String trackName = getTitle().toString();
				if (playlist != null) {
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null) {
						subject = current.title;
						String artist = current.artist;
						String album = current.album;
						String date = current.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							subject += " (";
							if (hasArtist) {
								subject += artist;
								if (hasAlbum) {
									subject += ", " + album;
								}
								if (hasDate) {
									// An unparseable date is skipped, leaving for example "(Ann,
									// Live)".
									Date d = DateParser.parse(date);
									if (d != null) {
										subject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);										
									}
								}
							} else if (hasAlbum) {
								subject += album;
								if (hasDate) {
									Date d = DateParser.parse(date);
									if (d != null) {
										subject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);										
									}
								}
							} else if (hasDate) {
								Date d = DateParser.parse(date);
								if (d != null) {
									// In the date-only case no leading comma is added, giving for
									// example "Ep (<date>)".
									subject += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);										
								}
							}
							subject += ")";
						}
						subject += " " + current.uri;
					}
					trackName = subject;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, 
						getString(com.mivorio.dev137436.app386011.R.string.listening_to, trackName));
				startActivity(intent);
				return true;
			// Rewind acts only while the service plays this playlist. It stores 0 for the
			// playlist's current item, which may not be the shown one, and resets the seek bar
			// only when the shown track is the active one.
			case com.mivorio.dev137436.app386011.R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							cacheService.setProgress2(current.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case com.mivorio.dev137436.app386011.R.id.stop:
				// Stop is sent to the service as a STOP intent, and only while it plays this
				// playlist.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case com.mivorio.dev137436.app386011.R.id.download:
				// With the cache bound it is called directly; otherwise a DOWNLOAD intent carries
				// the uri with autoplay off.
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
					startService(downloadIntent);				
				}
				return true;
			case com.mivorio.dev137436.app386011.R.id.cancel_download:
				// Cancelling is possible only through the bound cache service.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;			
			case com.mivorio.dev137436.app386011.R.id.delete:
				// Direct delete when bound, otherwise a DELETE intent carrying the uri.
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void setContentView() {
		setContentView(com.mivorio.dev137436.app386011.R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev137436.app386011.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is answered by the shared checker for the
		// "material" variant.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Seek bar progress is kept in milliseconds (its max is set from durations in ms), so this
	 * value goes straight into SEEK_TO. It is 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Returns the shown item's uri, or "" when there is no playlist or item at trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem current = playlist.getItem(trackIndex);
			if (current != null) {
				return current.uri;
			}
		}
		return "";
	}

	/**
	 * Prefers the cache's own state and uses the given state only when the cache reports NONE or
	 * is unbound. For example, playing a file the cache doesn't know yields PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String currentFile, CacheItem.CacheState overrideState) {
		CacheItem.CacheState state = cacheService != null 
				? cacheService.getItem(currentFile) 
				: CacheItem.CacheState.NONE;
		if (state == CacheItem.CacheState.NONE) 
			state = overrideState;
		return state;
	}

	/**
	 * Toggles the download, cancel and delete items and invalidates the menu only when a
	 * visibility actually changes, which avoids needless menu rebuilds on every progress
	 * broadcast.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem current = playlist.getItem(trackIndex);
			boolean showDownload = current != null && current.isRemote() && !cacheService.isCached(currentFile);
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = showDownload && isDownloadable(currentFile);
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Here only DOWNLOADING shows the cancel item, whereas onPrepareOptionsMenu also
				// counts QUEUED.
				boolean shouldBeVisible = showDownload && cacheService != null && cacheService.getItem(currentFile) == CacheItem.CacheState.DOWNLOADING;
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = current != null && current.isRemote() && cacheService.isCached(getCurrentFile());
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needInvalidate = true;
				}
			}
			// Invalidation makes the framework call onPrepareOptionsMenu, which recomputes the
			// same items with the downloadEnabled flag included.
			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}
		} else {			
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
			if (needInvalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The go-to-track item shows only when the service plays this playlist and the playlist's
	 * current track is not the one on screen; the menu is invalidated only on change.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean mustInvalidate = false;
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 
					&& isPlaylistActive()
					&& !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				mustInvalidate = true;
			}
			if (mustInvalidate) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The total-time label is looked up lazily; missing views are ignored.
	 */
	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.time_total);
		}
		if (totalTimeView != null) 
			totalTimeView.setText(s);
	}

	private void setCurrentTime(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.time_current);
		}
		if (timeCurrentView != null) 
			timeCurrentView.setText(s);
	}

	private void showStatusText(String s) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.status_text);
		}
		if (statusTextView != null) 
			statusTextView.setText(s);
	}

	private void refreshCacheStatus(String currentFile) {
		if (cacheService != null) {
			CacheItem.CacheState state = cacheService.getItem(currentFile);
			showCacheStatus(state);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void showCacheStatus(CacheItem.CacheState state) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.status_text);
		}
		if (statusTextView != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * The bar stays visible while current is below max and hides on completion. For example, 50 of
	 * 100 shows it, 100 of 100 hides it, and 0 of 0 also hides it.
	 */
	private void updateDownloadProgress(int currentValue, int maxValue) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(com.mivorio.dev137436.app386011.R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(maxValue);
			downloadProgress.setProgress(currentValue);
			downloadProgress.setVisibility(currentValue < maxValue ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hides the bar without touching its values.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(com.mivorio.dev137436.app386011.R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Maps a player state to the buttons, seek bar, blink and status line. Playing and Stopped
	 * prefer the cache's own label, Paused shows PAUSED, and Preparing shows buffering only for
	 * remote items not yet cached.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState newState) {
		updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
		if (newState == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			// resolve the cacheState to show
			CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
			// show the current status
			showCacheStatus(cacheState);
		} else if (newState == AudioService.PlaybackState.Paused){
			stopBlink();
			// show the paused status
			showCacheStatus(CacheItem.CacheState.PAUSED);
		} else if (newState == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			// resolve the cachestate to show
			CacheItem.CacheState cacheState = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
			// show the current status
			showCacheStatus(cacheState);
		} else if (newState == AudioService.PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// only show the startup for streams that are not in the cache
				if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
					showStatusText(getString(com.mivorio.dev137436.app386011.R.string.buffering));	
				}
			}
		}
	}

	/**
	 * Writes the given cache state for the file. Progress is stored along with it only when the
	 * service is on the shown track.
	 */
	private void updateCacheState(String currentFile, CacheItem.CacheState cacheState) {
		if (currentFile != null && cacheService != null && playlist != null) {
			// Unless the service is on this track the position stays -1 and only the status is stored.
			int progress = -1;
			if (isCurrentTrackActive()) {
				progress = audioService.getPosition();
			}
			if (progress != -1) {
				cacheService.setProgressWithStatus(currentFile, progress, cacheState);
			} else {
				cacheService.setStatus(currentFile, cacheState);
			}
		}
	}

	/**
	 * Applies the stored position only when it is above 0, so a new item leaves the seek bar and
	 * label as they were.
	 */
	private void restoreProgress(String currentFile) {
		if (cacheService != null) {
			int currentPosition = cacheService.getIndex(currentFile);
			if (currentPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				}
			}			
		}
	}

	/**
	 * While playing, pause is shown and a tap on the container pauses; otherwise play is shown and
	 * a tap starts playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mivorio.dev137436.app386011.R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mivorio.dev137436.app386011.R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(com.mivorio.dev137436.app386011.R.id.buttons);
		}
		if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);			
	}

	/**
	 * Shows the item at index; a missing playlist or item leaves trackIndex and the views
	 * unchanged.
	 */
	private void loadTrack(int index) {
		if (playlist == null)
			return;
		AudioItem current = playlist.getItem(index);
		if (current == null) 
			return;
		trackIndex = index;
		String title = current.title;
		String summary = current.description;
		String date = "";
		// A parseable date becomes a relative span against now at minute resolution; an
		// unparseable one is shown as raw text.
		if (current.date != null && current.date.length() > 0) {
			Date releaseDate = DateParser.parse(current.date);
			Date now = new Date();
			if (releaseDate != null) {
				date = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), 
						DateUtils.MINUTE_IN_MILLIS, 
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				date = current.date;
			}
		}

		TextView titleView = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.title_text);
		if (titleView != null) titleView.setText(title);

		TextView trackTextView = (TextView)findViewById(com.mivorio.dev137436.app386011.R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position shown is 1-based: index 0 in a 12-item playlist gives 1 and 12.
			String trackSummary = getString(com.mivorio.dev137436.app386011.R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackSummary);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) trackTextView.setVisibility(View.GONE);
		}

		TextView dateTextView = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}			
		} else {
			if (dateTextView != null) dateTextView.setVisibility(View.GONE);
		}

		TextView summaryView = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.description_text);
		if (summaryView != null) summaryView.setText(summary != null ? summary : getString(com.mivorio.dev137436.app386011.R.string.no_description));

		String artist = "";
		
		TextView artistHeading = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.artist_heading);
		View artistLine = findViewById(com.mivorio.dev137436.app386011.R.id.artist_line);
		TextView artistView = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.artist_text);
		boolean hasArtist = artist.length() > 0;
		if (hasArtist) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistView != null) {
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistView != null) artistView.setVisibility(View.GONE);
		}

		refreshCacheStatus(current.uri);
		CacheItem.CacheState currentCacheState = cacheService != null
				? cacheService.getItem(current.uri)
				: CacheItem.CacheState.NONE;
		// The progress bar stays only while this item is being downloaded.
		if (currentCacheState != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Durations are in seconds, while the seek bar works in milliseconds: 90 s gives a max of
		// 90000. With no duration the old max stays.
		if (current.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(current.duration));
			if (getSeekBar() != null) {
                seekBar.setMax(current.duration * 1000);
            }
		}
		// This runs after the max is set, because a SeekBar clamps progress to its max, so a
		// stored 60000 would be cut by a smaller earlier max.
		restoreProgress(current.uri);
		
		updateGotoTrackItem();
		updateMenuItems();
		
		// show the state of the player
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);

			AudioService.PlaybackState playerState = audioService.getState();
			if (playerState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				// resolve the cacheState to show
				CacheItem.CacheState state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
				showCacheStatus(state);
			} else if (playerState == AudioService.PlaybackState.Paused){
				stopBlink();
				// show the paused status
				showCacheStatus(CacheItem.CacheState.PAUSED);
			} else if (playerState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				// resolve the cachestate to show
				CacheItem.CacheState state = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
				showCacheStatus(state);
			} else if (playerState == AudioService.PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					// only show the startup for streams that are not in the cache
					if (item != null && item.isRemote() && (cacheService == null || !cacheService.isCached(item.uri))) {
						showStatusText(getString(com.mivorio.dev137436.app386011.R.string.buffering));	
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIds.getName(this, activityId)).append(")");
	}

	/**
	 * Sends a play request for the shown track, or queues a download. Local and asset items play
	 * at once. Remote non-live items play from the cache if cached, stream in STREAM mode, and
	 * otherwise are downloaded if downloadable. Live-stream items match none of these branches.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) 
			return;
		// The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra refers
		// to it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		if (item.isLocalFile() || item.isAsset()) {
			Intent playIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			// Playback starts at the seek bar position, which is also stored in the cache so the
			// two agree.
			int position = getSeekPosition();
			playIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
			if (cacheService != null) {
				cacheService.setProgress2(item.uri, position);
			}
			showCacheStatus(CacheItem.CacheState.PLAYING);
			startAudioService(playIntent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			// Remote items need the cache to decide between cached playback, streaming and
			// downloading, so an unbound cache stops here with a toast.
			if (cacheService == null) {
				Toast.makeText(this, com.mivorio.dev137436.app386011.R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			if (cacheService.isCached(item.uri)) {
				Intent playIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
				cacheService.setProgress2(item.uri, position);
				boolean streaming = audioService != null 
						&& isCurrentTrack(audioService.getCurrentItem().uri) 
						&& audioService.isStreaming();
				// Shows STREAMING when the service is already streaming this track, PLAYING
				// otherwise.
				showCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
				startAudioService(playIntent);
				return;
			} 
			if (playMode == PlayMode.STREAM) {
				Intent playIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
				int position = getSeekPosition();
				playIntent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
				cacheService.setProgress2(item.uri, position);
				boolean streaming = audioService != null 
									&& isCurrentTrack(audioService.getCurrentItem().uri) 
									&& audioService.isPlayingFromCache();
				// Shows PLAYING when the service is already playing this track from the cache,
				// STREAMING otherwise.
				showCacheStatus(streaming ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
				startAudioService(playIntent);
				return;
			}
			// Non-stream modes download first, so the file ends up in the cache. The position is
			// stored before the request, and a false return from downloadFile shows a toast.
			if (isDownloadable(item.uri)) {
				String currentFile = item.uri;
				if (currentFile != null && currentFile.length() > 0) {
					// start a download in the background; this way the file gets into the cache
					if (StorageUtils.isExternalStorageAvailable()) {
						cacheService.setProgress2(item.uri, getSeekPosition());
						if (!cacheService.downloadFile(currentFile, true)) {
							Toast.makeText(this, 
									com.mivorio.dev137436.app386011.R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.mivorio.dev137436.app386011.R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Starts the service with the intent. If it is not yet connected, it also binds so the
	 * connection callback refreshes the UI; if connected, the seek bar is refreshed at once.
	 */
	private void startAudioService(Intent startServiceIntent) {
		startService(startServiceIntent);
		if (!serviceConnected) {
			serviceBindRequested = true;
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Acts only when the service is on the shown track. The cache is marked PAUSED before the
	 * PAUSE intent, so the stored state changes even before the service reports.
	 */
	private void pausePlayback() {
		if (isCurrentTrackActive()) {
			if (cacheService != null) {
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			// already playing, just send a Pause request
			Intent pauseIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	private int swatchColor;
	private int tintColor = 0xdfffffff;
	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
		if (swatchBgColor != -1) {
			swatchColor = swatchBgColor;
			LinearLayout llTime = (LinearLayout)findViewById(com.mivorio.dev137436.app386011.R.id.music_controls);
			if (llTime != null) llTime.setBackgroundColor(swatchColor);
			LinearLayout llHeader = (LinearLayout)findViewById(com.mivorio.dev137436.app386011.R.id.episode_header);
			if (llHeader != null) llHeader.setBackgroundColor(swatchColor);
		}
		applyColors(swatchTextColor);
	}

	/**
	 * Chooses the tint, from the toolbar theme for -1 or from the swatch otherwise, and applies it
	 * to the play and pause icons and to the time, status, track and date labels. If the theme
	 * attribute resolves to 0, the previous tint stays.
	 */
	private void applyColors(int swatchTextColor) {
		if (swatchTextColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev137436.app386011.R.attr.toolbar_theme);
			if (theme != 0) {
				int styleColor = ThemeUtils.resolveThemeValue(this, theme);
				styleColor = ThemeUtils.getTextColor(styleColor);
				tintColor = styleColor;
			}
		} else {
			tintColor = swatchTextColor;
		}

		ImageView play = (ImageView) findViewById(com.mivorio.dev137436.app386011.R.id.play);
		if (play != null) play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(com.mivorio.dev137436.app386011.R.id.pause);
		if (pause != null) pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView time = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.time_current);
		if (time != null) time.setTextColor(tintColor);
		TextView status = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.status_text);
		if (status != null) status.setTextColor(tintColor);
		TextView totalTime = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(tintColor);
		TextView track = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.track_text);
		if (track != null) track.setTextColor(tintColor);
		TextView date = (TextView) findViewById(com.mivorio.dev137436.app386011.R.id.date_text);
		if (date != null) date.setTextColor(tintColor);
	}

	/**
	 * Each run flips the current-time label between visible and invisible. It only flips once that
	 * view has been looked up.
	 */
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopBlink() {
		if (blinkTask != null) 
			blinkTask.stop();
	}

	/**
	 * Blinking starts only once setCurrentTime has looked up the time view; the label is made
	 * visible first so a cycle starts from shown.
	 */
	private void startBlink() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar and label back to the start.
	 */
	private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
		setCurrentTime("0:00");
	}
	
	/**
	 * Re-posts itself every 1000 ms while playing and stops on pause or once onStop has cleared
	 * seekBar. It moves the seek bar only when the service is on this track.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null
				 && (audioService.isPlaying() || audioService.isPaused())) {
				boolean inCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				if (inCurrentPlaylist && audioService.trackIndex == trackIndex) {
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						String currentTime = TimeFormatter.formatMillis(currentPosition);
						setCurrentTime(currentTime);
					} else {
						// reset progress
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// repost only if playing
			        seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
	
	/**
	 * Looks up the seek bar again, then takes live values when the service is prepared on this
	 * track, or the stored cache position otherwise. It also installs the user-drag listener and
	 * sets the play/pause buttons.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(com.mivorio.dev137436.app386011.R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		// update the seekbar
		boolean inCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean currentMedia = inCurrentPlaylist && audioService.trackIndex == trackIndex;
		// Live path: the max comes from the service duration in ms, and the update loop starts
		// only while playing.
		if (audioService.isPrepared() && currentMedia) {
			seekBar.setMax(audioService.getDuration());
			int currentPosition = audioService.getPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				String currentTime = TimeFormatter.formatMillis(currentPosition);
				setCurrentTime(currentTime);
			} else {
				// reset progress
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			String totalTime = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
			setTotalTime(totalTime);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// service is not playing or not on the same playlist
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
			if (cacheService != null && currentItem != null) {
				int currentPosition = cacheService.getIndex(currentItem.uri);
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					String currentTime = TimeFormatter.formatMillis(currentPosition);
					setCurrentTime(currentTime);
				} else {
					// reset progress
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// reset progress
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags count. The service seeks only when it is on this track,
						// but the label and the stored cache position follow the drag either way,
						// so a later play starts there.
						if (fromUser && audioService != null) {
							boolean inCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean currentMedia = inCurrentPlaylist && audioService.trackIndex == trackIndex;
                            if (currentMedia) {
                                // update the real position only if viewing the current media
                                audioService.seekTo(progress);
                            }
							// update the time label with this value
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (cacheService != null) {
								cacheService.setProgress2(getCurrentFile(), progress);
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				}
		);
		// The pause button shows only when the service is playing this very track.
		boolean startBlink = audioService.isPlaying() && currentMedia;
		updatePlayPauseButtons(startBlink);
	}

	@Override
	public void onDelayedAdLoad() {
		// Retries the ad load for the content slot after the base class's delayed load.
		super.onDelayedAdLoad();
		// load the ad for the layout, if any
		AdLoader.load(this, (LinearLayout)findViewById(com.mivorio.dev137436.app386011.R.id.contentAdLayout));
	}

	/**
	 * Builds context entries with ids 11 to 19, which onContextItemSelected maps back; nothing is
	 * added until both the cache service and a playlist are available.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);		
		if (menu ==null) 
			return;
		menu.setHeaderTitle(com.mivorio.dev137436.app386011.R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote item not yet cached: offers download, cancel, stream, pause and stop entries
			// as the cache and player state allow.
			if (item != null && item.isRemote() && !cacheService.isCached(getCurrentFile())) {
				// create items for non downloaded tracks
				if (downloadEnabled && isDownloadable(getCurrentFile())) {
					addMenuItem(menu, 11, com.mivorio.dev137436.app386011.R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, com.mivorio.dev137436.app386011.R.string.audio_context_menu_download);					
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, com.mivorio.dev137436.app386011.R.string.audio_context_menu_cancel_download);
				}
				boolean showStreamItem = true;
				String currentUri = getCurrentFile();
				CacheItem.CacheState state = cacheService != null ? cacheService.getItem(currentUri) : CacheItem.CacheState.NONE;
				// Stream is hidden when the item is already streaming, downloading, downloaded,
				// playing or paused.
				if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING
						|| state == CacheItem.CacheState.DOWNLOADED || state == CacheItem.CacheState.PLAYING
						|| state == CacheItem.CacheState.PAUSED) {
					showStreamItem = false;
				}
				if (showStreamItem) {
					addMenuItem(menu, 14, com.mivorio.dev137436.app386011.R.string.audio_context_menu_stream);					
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, com.mivorio.dev137436.app386011.R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, com.mivorio.dev137436.app386011.R.string.audio_context_menu_stop);
				}		
			} else {
				// Without an audio service, isCurrentTrackActive is false, so the check
				// short-circuits and only Play is offered.
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, com.mivorio.dev137436.app386011.R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, com.mivorio.dev137436.app386011.R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, com.mivorio.dev137436.app386011.R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, com.mivorio.dev137436.app386011.R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only when the seek bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, com.mivorio.dev137436.app386011.R.string.audio_context_menu_rewind);
			}		
			// Delete is offered only when the shown file is in the cache.
			if (cacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, com.mivorio.dev137436.app386011.R.string.audio_context_menu_delete);
			}	
		}
	}

	/**
	 * Cases 14, 15 and a started download in 11 break to the shared tail; the others return true
	 * at once. An unknown id goes to the base class.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:
				// download and play
				if (playlist != null) {
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null) {
						// A fresh request code serves as the notification id; the pending intent
						// built from it lets the cache start playback of this track when the
						// download ends.
						int notificationId = RequestCodes.next();
						String title = current.title;
						PendingIntent autoPlay = Podcast9117.createPlayIntent(this, playlist, trackIndex, title, notificationId);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFile(), false, true, autoPlay);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", autoPlay);					
							startService(downloadIntent);
						}
						break;
					}
				}
				return true;
			case 12:
				// download
				if (cacheService != null) {
					cacheService.downloadFile(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
					startService(downloadIntent);				
				}
				return true;
			case 13:
				// cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 15:
				// play
				startPlayback(playMode);
				break;
			case 16:
				// pause
				if (isCurrentTrackActive()) {
					pausePlayback();
					return true;
				}
				return true;
			case 17:
				// stop
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 14:
				// stream
				startPlayback(PlayMode.STREAM);
				break;
			case 18:
				// rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							cacheService.setProgress2(current.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				// delete file
				if (cacheService != null) {
					cacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Handles player broadcasts: state changes for the shown track, position updates, track
	 * changes within this playlist and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
				// only process state changes for the shown episode
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex
						&& item.isSameItem(playlist.getCurrentItem())
						) {
					// The STATE extra must name a PlaybackState constant.
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));
					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// reset this UI
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
				String broadcastFile = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				// if the position affects the current file, update the seekbar
				if (isCurrentTrack(broadcastFile)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (cacheService != null) {
						cacheService.setProgress2(broadcastFile, seekPosition);
					}
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// no action needed
			} else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrack = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
				// A track change of this playlist away from the shown one loads the new track.
				if (newTrack != trackIndex && isPlaylistActive()) {
					loadTrack(newTrack);
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					showCacheStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles file download progress, cancel and error broadcasts for the shown uri only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri!= null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
					// With a known total, text and bar show "x of y". With an unknown total (0),
					// only the received bytes are shown and the bar is left as is.
					if (totalBytes > 0) {
						String message = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(com.mivorio.dev137436.app386011.R.string.downloading_x_of_y_bytesize));
						showStatusText(message);
						updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
					} else {
						String message = TimeFormatter.formatBytes(context, progressBytes, context.getString(com.mivorio.dev137436.app386011.R.string.downloading_x_bytesize));
						showStatusText(message);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri!= null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					showCacheStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri!= null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// A non-empty error message is shown verbatim inside the error template;
					// otherwise the generic ERROR label is shown.
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(com.mivorio.dev137436.app386011.R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts about loading, downloading, deletion, cancellation, errors and
	 * status changes, acting only for the shown uri or this screen's cache files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
				// LOADED matters only for the two cache files selected when the service connects.
				if (cacheName != null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast9117_cache.dat"))){
					updateMenuItems();
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri !=null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri !=null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						showCacheStatus(CacheItem.CacheState.DOWNLOADED);
						// The DOWNLOADED state is written back with the current player position,
						// if the service is on this track.
						updateCacheState(fromUri, CacheItem.CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						// The deleted text stays for 4500 ms, then the status is rebuilt from the
						// player (playing or paused) or from the cache, and the menu items are
						// refreshed.
						showStatusText(context.getString(com.mivorio.dev137436.app386011.R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											showCacheStatus(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											showCacheStatus(CacheItem.CacheState.PAUSED);
										} else if (cacheService != null) {
											showCacheStatus(cacheService.getItem(getCurrentFile()));
										}
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getItem(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
                        Toast.makeText(Podcast9117_Episode.this, context.getString(com.mivorio.dev137436.app386011.R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						showCacheStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri !=null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							showStatusText(context.getString(com.mivorio.dev137436.app386011.R.string.error_message, errorMessage));
						} else {
							showCacheStatus(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFile())) {
						String statusName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
						if (statusName != null) {
							// The STATUS extra must name a CacheState constant.
							CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
							showCacheStatus(state);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
}
