/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar,
 * status text and download, cache and share actions. In onStart it binds to the playback service
 * and the cache service and registers three local broadcast receivers, and onStop undoes all of
 * that; service callbacks and broadcasts then drive the UI. The fields playlist and currentIndex
 * identify the episode on screen, and most checks compare them with the service's playlist and
 * trackIndex to decide whether the service is on this episode. Listening position is saved per URI
 * through the cache service and restored into the seek bar when the service is not playing this
 * track. Commands go to a service by direct call when it is bound, or as a startService intent
 * carrying an action string when it is not.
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

/**
 * Shows a single podcast episode and its playback controls.
 */
public class Podcast28905_Episode extends MivorioActivity {
	/**
	 * Created with the activity on the main thread, so its posts run there; the DELETED broadcast
	 * uses it to restore the status text after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for the buttons and text views, replaced whenever applyToolbarColor resolves a theme or
	 * swatch color.
	 */
	private int themeColor = 0xDFFFFFFF;
	/**
	 * Static, so it is shared by every instance; gates the Download items in both the context menu
	 * and the options menu.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Read in onCreateOptionsMenu: when false the share item is removed from the menu, otherwise
	 * it is forced onto the toolbar.
	 */
	private boolean shareEnabled = false;

	/**
	 * Mode used by the play button and the context "Play" item. onStart reloads it from
	 * PodcastPreferences, and playTrack only treats STREAM specially for remote files that are not
	 * cached.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Static and shared by all instances; isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ParentReachabilityChecker themeChecker = new MivorioActivity.ParentReachabilityChecker();

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Obtained in onCreate; onStart registers the three receivers through it and onStop
	 * unregisters them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * -1 marks "not yet resolved"; onCreate looks the id up once.
	 */
	int activityId = -1;
	/**
	 * May be swapped for the service's own Playlist instance when both describe the same list, so
	 * index lookups then follow the service.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is loaded. loadTrack sets it only when the playlist has an item at the
	 * index, and onCreate restores it from the "Track" key.
	 */
	private int currentIndex = -1;
	/**
	 * True between onServiceConnected and onStop or disconnection.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice while a connection is
	 * pending and onStop still unbinds a pending bind.
	 */
	private boolean serviceBinding;
	private AudioService audioService;
	/**
	 * Reconciles this screen's playlist with whatever the playback service already holds, then
	 * refreshes the controls.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds only a reference to the service; a null get() means the service is
			// gone, so the method returns without marking the connection bound.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;
			// Runs before the playlist reconciliation below, so the seek bar and buttons reflect
			// the service as it was found.
			refreshPlaybackUi();
			// There are three cases: the service has no list, so it gets ours; it holds the same
			// list, so we adopt its instance; or it holds a different list, which is replaced only
			// when idle.
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
				} else {
					// A different playlist that is Preparing, Playing or Paused is left alone, so
					// opening this screen never interrupts other playback.
					AudioService.PlaybackState state = audioServicePlaylist.state;
					if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Rebuilds the options menu so that "go to current track" and the download items
				// see the newly bound service.
				supportInvalidateOptionsMenu();

				// When the service is paused on exactly this episode, the blinking time shows the
				// paused state straight away, without waiting for a STATE_CHANGED broadcast.
				if (audioService != null &&
						playlist.getCurrentIndex() == currentIndex &&
						audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem currentTrack = playlist.getCurrentItem();
					if (currentTrack != null && currentTrack.isSameItem(audioService.getCurrentItem())) {
						startStatusBlink();
					}
				}
			} else {
				// No playlist has been loaded yet, so the screen may take over the service's list
				// when it was started with player type 2.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null &&
						audioServicePlaylist.size() > 0 &&
						audioService.getPlayerType() == 2) {
					// The service is playing in episode mode; take over its playlist if this activity owns it.
					String currentClassName = Podcast28905_Episode.this.getClass().getName();
					// The service's list counts as ours when its className equals this activity's
					// class name, or when its ownerName occurs anywhere inside that class name.
					if (currentClassName.equals(audioServicePlaylist.className) ||
							currentClassName.contains(audioServicePlaylist.ownerName)) {
						playlist = audioServicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// The service binding is lost; every isPlaylistActive and isCurrentTrackActive check
		// returns false until the next connection.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Cache-service counterparts of serviceBound and serviceBinding; onStop unbinds when either
	 * one is set.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;

	private AudioCacheService audioCacheService;
	/**
	 * Selects the cache files, then brings the status text, seek bar and download items up to date
	 * for the episode on screen.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			// Set before the null check, so onStop still unbinds a connection whose service
			// reference came back null.
			cacheBound = true;

			if (audioCacheService != null) {
				// The same two calls are repeated in onStart when the cache is already bound, and
				// the LOADED broadcast handler reacts only to these two file names.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast28905_cache.dat");

				if (playlist != null) {
					AudioItem currentTrack = playlist.getItem(currentIndex);

					// Initial slider setup
					if (currentTrack != null) {
						updateCacheStatus(currentTrack.uri);

						// Does the audio service know about this?
						boolean serviceIsPlayingCurrentTrack = false;
						// Same test as isCurrentTrackActive: same playlist and the service's
						// trackIndex equals currentIndex.
						if (audioService != null) {
							serviceIsPlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
							if (serviceIsPlayingCurrentTrack && audioService.trackIndex != currentIndex) {
								serviceIsPlayingCurrentTrack = false;
							}
						}

						// When the service is on this track, refreshPlaybackUi has already shown
						// its live position; restoring the saved value would overwrite it.
						if (!serviceIsPlayingCurrentTrack) {
							restoreSavedProgress(currentTrack.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * The view fields are looked up lazily with findViewById and cached; onStop clears
	 * statusTextView and seekBar, so they are found again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	private TextView statusTextView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView timeTotalView;
	private ProgressBar downloadProgress;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists, so every updater checks them
	 * for null.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Each receiver is non-null only while registered: onStart creates and registers it, and
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Flips on every tick so the current-time view alternates between visible and invisible.
	 */
	private boolean blinkOn;
	/**
	 * Started while the episode is paused; stopped on play, stop or prepare, and in onDestroy.
	 */
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Background color taken from the toolbar swatch and applied to the controls container and the
	 * episode header.
	 */
	private int toolbarColor;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28905_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Finishes the activity before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Stops the blink so its runnable no longer touches timeCurrentView once the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (blinkTask != null) {
			blinkTask.stop();
		}
		super.onDestroy();
	}

	/**
	 * Handles the ids 11 to 19 that onCreateContextMenu adds. Cases that break (11 when the item
	 * exists, 14 and 15) fall through to the end of the method; the others return true straight
	 * away.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:    // Download and Play
			{
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(currentIndex);
					if (item2 != null) {
						PendingIntent playIntent;
						// A new request code for the PendingIntent that the cache service receives
						// along with the autoplay flag.
						int requestCode = RequestCodes.next();
						playIntent = Podcast28905.buildPlayIntent(this, playlist, currentIndex, item2.title, requestCode);

						if (audioCacheService != null) {
							// Bound path: the cache service is called directly; the unbound path
							// below carries the same request as intent extras.
							audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
						} else {
							// AudioCacheService isn't bound right now, so start it with the download request.
							intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}

			case 12:    // Download
			{
				// Plain download with autoplay false, sent directly when bound or through a
				// DOWNLOAD intent otherwise.
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case 13:    // Cancel Download
			{
				// Only possible while bound; with no service there is no queued download on this
				// side to cancel.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case 14:    // Stream
			{
				// Forces streaming, whatever mode the preferences select.
				playTrack(PlayMode.STREAM);
				break;
			}

			case 15:    // Play
			{
				// Uses the preferred mode, so a remote file that is not cached is streamed or
				// downloaded according to the setting.
				playTrack(playbackMode);
				break;
			}
			
			case 16:    // Pause
			{
				// Pauses only when the service is on this very episode.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			}

			case 17:    // Stop
			{
				// STOP is sent whenever the service holds this playlist, even when it is on
				// another episode.
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case 18:    // Rewind
			{
				if (isPlaylistActive()) {
					// The reset progress is stored for the playlist's current item, the track the
					// service is on; the seek bar is reset only when that is also the episode
					// shown.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentTrack = playlist.getCurrentItem();
						if (currentTrack != null) {
							audioCacheService.setProgress2(currentTrack.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}

			case 19:    // Delete
			{
				// Deleting works bound or unbound; the unbound path starts the cache service with
				// a DELETE intent.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and their context menus, restores the saved index,
	 * loads the ad and tints the views; the services and receivers are handled later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get references to local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28905_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated view keeps the id it has in its own layout instead of taking
			// one from the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			View musicControlsView = stub.inflate();
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play or pause button or the buttons area opens the episode context
			// menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityId == -1) {
			activityId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast28905");
		}
		// The saved index is kept even while playlist is still null; onStart then loads it once it
		// has fetched the playlist.
		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt("Track");

			if (playlist != null && currentIndex != -1) {
				loadTrack(currentIndex);
			}
		}

		// Only when nothing was restored does the TRACK_INDEX extra choose the episode; -1 makes
		// loadTrack do nothing unless the playlist has an item at -1.
		if (playlist != null && currentIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28905_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyToolbarColor to take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * color is either -1, meaning resolve it from the theme, or a concrete text color from the
	 * swatch. If the theme attribute does not resolve (0), themeColor keeps its previous value and
	 * the views are tinted with that.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, theme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN keeps the icon's shape and replaces its color with themeColor.
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) (findViewById(R.id.pause));
		if (pauseButton != null) {
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(themeColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(themeColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(themeColor);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(themeColor);
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(themeColor);
		}
	}

	/**
	 * bgColor -1 means no swatch background, so only the text colors are refreshed.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		// Passing textColor through means a -1 text color falls back to the theme color.
		applyToolbarColor(textColor);
	}

	/**
	 * Builds the long-press menu from the current cache and playback state. Every entry goes
	 * through addMenuItemIfMissing, so an id is never added twice.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Are we caching/streaming?
		if (audioCacheService != null && playlist != null) {
			AudioItem currentItem = playlist.getItem(currentIndex);
			// Remote and not cached: the episode can be downloaded, have its download cancelled,
			// be streamed, or be paused or stopped when the service is on it.
			if (currentItem != null && currentItem.isRemote() &&
					!audioCacheService.isCached(getCurrentFile())) {
				// Need to download this file to play it
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}

				// QUEUED or DOWNLOADING; at most one of Download and Cancel shows, because
				// canDownload rejects both of these states.
				if (isDownloadQueued(getCurrentFile())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// "Stream" unless the file is already streaming, downloading, downloaded, playing or paused
				boolean showPlay = false;
				// Stream appears for any other cache state, for example NONE or CANCELLED.
				String currentFile = getCurrentFile();
				if (audioCacheService != null) {
					CacheItem.CacheState status = audioCacheService.getItem(currentFile);
					if (status != CacheItem.CacheState.STREAMING &&
							status != CacheItem.CacheState.DOWNLOADING &&
							status != CacheItem.CacheState.DOWNLOADED &&
							status != CacheItem.CacheState.PLAYING &&
							status != CacheItem.CacheState.PAUSED) {
						showPlay = true;
					}
				}
				if (showPlay) {
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}

				// "Pause" if playing
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}

				// "Stop" if playing
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// No need to download this file to play it, we can just play it directly
				if (audioService == null) {
					// With no service, isCurrentTrackActive returns false, so this branch always
					// adds Play.
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						// Do nothing, we're playing already.
					} else {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// "Play" if paused
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						// Do nothing, we're playing already.
					} else {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}

					// "Pause" if playing
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// "Rewind" if not already at the beginning
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			}

			// "Delete" if in the cache
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	// Adds the item only if the menu doesn't already contain one with this id.
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, title);
		}
	}

	/**
	 * Keeps references to four menu items so the visibility updaters can toggle them later without
	 * searching the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Fetches the playlist, loads the episode, reads the play mode, binds both services and
	 * registers the receivers, then refreshes the controls. onStop reverses each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The playlist comes from Podcast28905_PlaylistManager when none is held yet, for example
		// on first start or after onCreate.
		if (playlist == null) {
			playlist = Podcast28905_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			// An index kept from saved state or an earlier load wins over the TRACK_INDEX extra of
			// the launching intent.
			if (currentIndex != -1) {
				loadTrack(currentIndex);
			} else {
				Intent trackIntent = getIntent();
				if (trackIntent != null) {
					int trackIndex = trackIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Async call to bind to the audio service (unless already bound)
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The same player type 2 that playTrack sends and that the STATE_CHANGED check
			// requires.
			bindIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Async call to bind to the cache service (unless already bound)
		if (!cacheBound && !cacheBindRequested) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds.
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast28905_cache.dat");
		}

		// Register Local Broadcast Manager receivers if we haven't already
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}

		// Seek bar and buttons are drawn from the service state if it is already bound; otherwise
		// the connection callback does this later.
		refreshPlaybackUi();
	}

	/**
	 * False when the cache is unbound or the URI is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * any other state, such as NONE or CANCELLED, allows a download.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState status = audioCacheService.getItem(url);
		return status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * QUEUED and DOWNLOADING both count as in progress, which is when the Cancel items are
	 * offered.
	 */
	private boolean isDownloadQueued(String url) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState status = audioCacheService.getItem(url);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Service holds this playlist, on any episode of it; isCurrentTrackActive adds the check that
	 * it is on the shown index.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrackActive() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == currentIndex;
	}

	/**
	 * Marks the URI PAUSED in the cache before sending PAUSE, so the cache status is updated as
	 * the pause is requested.
	 */
	private void pausePlayback() {
		if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == currentIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}

			Intent intent;
			intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Looked up lazily and cached; a missing view leaves the text unchanged.
	 */
	private void setTotalTime(String s) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(s);
		}
	}

	private void setCurrentTime(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	/**
	 * Starts playback of the episode on screen, choosing a direct play, a play from the cache, a
	 * stream or a download by the item's kind and preferredMode.
	 */
	private void playTrack(PlayMode preferredMode) {
		// isValidIndex rejects currentIndex -1 and any index outside the playlist.
		if (playlist != null && playlist.isValidIndex(currentIndex)) {
			AudioItem currentItem;
			Intent intent;

			// The service gets our playlist before the PLAY intent, so the TRACK_INDEX extra
			// refers to this list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			currentItem = playlist.getItem(currentIndex);
			if (currentItem != null) {
				// Local and asset files need no cache, so they play at once.
				if (currentItem.isLocalFile() || currentItem.isAsset()) {
					intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
					// The seek bar holds milliseconds (loadTrack sets its max to duration times
					// 1000), so a bar at 90000 resumes playback at 1:30.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(currentItem.uri, seekTo);
					}
					setStatusState(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				} else if (currentItem.isLiveStream() || !currentItem.isRemote()) {
					return;
				} else {
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					} else {
						// Cached: STREAMING is shown only if the service is already streaming this
						// same file; otherwise PLAYING.
						if (audioCacheService.isCached(currentItem.uri)) {
							// The file has already been downloaded.
							intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentIndex);
							intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
							audioCacheService.setProgress2(currentItem.uri, seekTo);
							setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							startAudioService(intent);
						} else {
							// Stream it or download it, depending on the preferred mode.
							if (preferredMode == PlayMode.STREAM) {
								intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", currentIndex);
								intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekTo);
								audioCacheService.setProgress2(currentItem.uri, seekTo);
								setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAudioService(intent);
							} else {
								// Any other preferred mode downloads instead. The seek position is
								// stored for the URI first, and downloadFile is called with true,
								// unlike the plain Download items which pass false.
								if (canDownload(currentItem.uri)) {
									String url = currentItem.uri;
									if (url != null && url.length() > 0) {
										if (StorageUtils.isExternalStorageAvailable()) {
											audioCacheService.setProgress2(currentItem.uri, getSeekPosition());
											if (!audioCacheService.downloadFile(url, true)) {
												Toast.makeText(Podcast28905_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(Podcast28905_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts the service with the intent; if it is not bound yet, binds with the same intent, and
	 * the connection callback refreshes the UI, otherwise the refresh happens now.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * "Go to current track" is shown while the service holds this playlist and the playlist's
	 * current index differs from the episode on screen; the menu is invalidated only when
	 * visibility changes.
	 */
	private void updateGotoMenuItem() {
		if (goToCurrentTrackItem != null) {
			boolean currentVisibility = goToCurrentTrackItem.isVisible();
			boolean newVisibility = audioService != null && currentIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == currentIndex);

			if (currentVisibility != newVisibility) {
				goToCurrentTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label.
	 */
	private void setStatusState(CacheItem.CacheState state) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			if (state == CacheItem.CacheState.STOPPED ||
					state == CacheItem.CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(state.getLabel(this));
			}
		}
	}

	/*
	 * Refresh the play/pause buttons, seek bar, etc.  If the service is playing another
	 * track, the seek bar shows the saved progress of this one instead.
	 */
	private void refreshPlaybackUi() {
		// Looked up again each time, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean correctPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean seekEnabled = false;
			// Seeking and live position are used only when the service is on this playlist and on
			// the shown index.
			if (correctPlaylist && audioService.trackIndex == currentIndex) {
				seekEnabled = true;
			}

			// Prepared and on this track: max and progress come from the service, and both time
			// labels are set from the same millisecond values.
			if (audioService.isPrepared() && seekEnabled) {
				seekBar.setMax(audioService.getDuration());
				String totalTime;
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					totalTime = TimeFormatter.formatMillis(progress);
				} else {
					seekBar.setProgress(0);
					totalTime = "0:00";
				}
				setCurrentTime(totalTime);

				// getDuration is passed to formatMillis, the same formatter used for positions.
				int totalSeconds = audioService.getDuration();
				totalTime = totalSeconds > 0 ? TimeFormatter.formatMillis(totalSeconds) : "0:00";

				setTotalTime(totalTime);

				// Start the seek bar updater
				if (audioService.isPlaying()) {
					// progressUpdater reschedules itself every second while the service keeps
					// playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Show the saved progress of this track, if any.
				AudioItem currentTrack = playlist != null ? playlist.getItem(currentIndex) : null;
				if (audioCacheService != null && currentTrack != null) {
					// Saved progress in milliseconds; 0 or less shows the bar at the start.
					int index = audioCacheService.getIndex(currentTrack.uri);
					if (index > 0) {
						seekBar.setProgress(index);
						setCurrentTime(TimeFormatter.formatMillis(index));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Track seekbar changes while we are active
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							boolean serviceIsPlayingCurrentTrack = false;
							if (audioService != null) {
								serviceIsPlayingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
								if (serviceIsPlayingCurrentTrack && audioService.trackIndex != currentIndex) {
									serviceIsPlayingCurrentTrack = false;
								}
							}

							// When the service is elsewhere, the drag only updates the label and
							// the saved progress, so the next Play starts from there through
							// getSeekPosition.
							if (serviceIsPlayingCurrentTrack) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));

							// Store the new progress
							if (audioCacheService != null) {
								audioCacheService.setProgress2(getCurrentFile(), progress);
							}
						}
					}
				}

				public void onStartTrackingTouch(SeekBar arg0) {
				}

				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});

			// The pause button shows only when the service is playing this very episode.
			boolean isPlaying = audioService.isPlaying() && seekEnabled;
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Saves the cache, unbinds both services, unregisters the receivers and drops the cached
	 * views, so each onStart starts from a clean state.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Called before unbinding, while audioCacheService still refers to the bound service.
		AudioCacheService.requestSave(this, audioCacheService);

		// Also unbinds a bind that is still pending (serviceBinding) so the connection is not
		// leaked.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// With seekBar null, progressUpdater's next run does nothing and its loop ends.
		statusTextView = null;
		seekBar = null;
	}

	/**
	 * Exactly one of play and pause is visible, and a tap on the buttons area does whatever the
	 * visible button would do.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Cases that break (share and preferences) reach startActivity at the end; the rest return
	 * true themselves.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
			// Same steps as the context menu's Rewind: seek to 0, save 0 for the playlist's
			// current item, and reset the bar only when on this episode.
			case R.id.rewind: {
				int seekPosition = 0;
				if (isPlaylistActive()) {
					audioService.seekTo(seekPosition);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress2(currentItem.uri, seekPosition);
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(seekPosition);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}

			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			// Builds "title (artist, album, date) uri", leaving out missing parts; with artist
			// "Ann" and album "Talk" but no date it gives "Ep 5 (Ann, Talk) " followed by the URI.
			// Without a playlist the activity title is shared instead.
			case R.id.share: {
				String title = "";
				String shareText = getTitle().toString();
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentIndex);
					if (item != null) {
						title = item.title;

						final String artist = item.artist;
						final String album = item.album;
						final String pubDate = item.date;
						final boolean hasArtist = artist != null && artist.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;
						final boolean hasPubDate = pubDate != null && pubDate.length() > 0;

						if (hasArtist || hasAlbum || hasPubDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum) {
									title += ", " + album;
								}
								if (hasPubDate) {
									// The date is shown only if DateParser can parse it; an
									// unparseable date is dropped.
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title += ")";
						}
						title += " ";
						title += item.uri;
					}
					shareText = title;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is placed into the listening_to string resource and sent as
				// plain text.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;
			}

			case R.id.stop: {
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			// Jumps to the episode the playlist marks as current, or shows a toast when there is
			// none or no playlist.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						loadTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}

			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}

			default: {
				return super.onOptionsItemSelected(menuItem);
			}
		}
		startActivity(intent);
		return true;
	}

	/**
	 * setIntent makes later getIntent calls see this intent; a new playlist from the manager
	 * replaces the current one before the index is loaded.
	 */
	@Override
	protected void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);

			final Playlist newList = Podcast28905_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				this.playlist = newList;
			}

			int index = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes the visibility of goto, download, cancel and delete each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int newIndex = playlist.getCurrentIndex();
				// Hidden when the service is on another playlist, has no current index, or is
				// already on the shown episode.
				goToCurrentTrackItem.setVisible(
						correctPlaylist &&
								newIndex != -1 &&
								newIndex != currentIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(currentIndex);
			boolean needToCache = false;
			// Only a remote item that is not cached can be downloaded or have a pending download
			// cancelled.
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentFile)) {
				needToCache = true;
			}

			if (downloadItem != null) {
				downloadItem.setVisible(needToCache && canDownload(currentFile));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(needToCache && isDownloadQueued(currentFile));
			}

			if (deleteItem != null) {
				// Delete is offered for a remote item that is cached.
				deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFile()));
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		// Restored under the same "Track" key in onCreate; -1 is saved when no episode is loaded.
		savedInstanceState.putInt("Track", currentIndex);
	}

	/**
	 * Milliseconds from the seek bar, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * Shows the episode at trackIndex. An index with no item leaves both currentIndex and the
	 * screen unchanged. Fills title, position, date and description, restores saved progress,
	 * refreshes the menus, then matches buttons and status to the service state.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.currentIndex = trackIndex;
				String title = item.title;
				String description = item.description;
				String pubDate = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date today = new Date();
					if (date != null) {
						// Relative date, measured in minutes or larger, with abbreviated units and
						// months; an unparseable date is shown as the raw string instead.
						pubDate = DateUtils.getRelativeTimeSpanString(
								date.getTime(),
								today.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						pubDate = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (currentIndex != -1 && playlist != null) {
					// currentIndex is 0-based, so index 0 of a 12-item list shows 1 and 12.
					final String subTitle = getString(R.string.x_of_y, currentIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(subTitle);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (pubDate != null && pubDate.length() > 0) {
					if (dateText != null) {
						dateText.setText(pubDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					descriptionView.setText(description != null ? description : getString(R.string.no_description));
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				String authorList = "";

				if (authorList.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(authorList);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);
				String currentFile = item.uri;
				CacheItem.CacheState status = CacheItem.CacheState.NONE;
				if (audioCacheService != null) {
					status = audioCacheService.getItem(currentFile);
				}
				// Any download bar left from another episode is hidden unless this episode is
				// downloading.
				if (status != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Set a default total time from the item's duration.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Runs after setMax, because a SeekBar clamps progress to its max and an earlier
				// call could cut the saved position short.
				restoreSavedProgress(item.uri);

				updateGotoMenuItem();
				updateDownloadMenuItems();

				// Setting the buttons here avoids waiting for a state broadcast from the service.
				if (audioService != null) {
					// Set the play/pause buttons here too, so we don't wait for
					// the AudioService's state change notification.
					updatePlayPauseButtons(audioService.isPlaying());

					// Each state is handled as in AudioServiceReceiver's STATE_CHANGED branch.
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						stopStatusBlink();

						currentFile = getCurrentFile();
						status = resolveCacheState(currentFile, CacheItem.CacheState.PLAYING);
						setStatusState(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						startStatusBlink();

						status = CacheItem.CacheState.PAUSED;
						setStatusState(status);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopStatusBlink();

						currentFile = getCurrentFile();
						status = resolveCacheState(currentFile, CacheItem.CacheState.STOPPED);
						setStatusState(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopStatusBlink();

						// Show "buffering" unless the file is played from the cache.
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentIndex);
							if (currentItem != null && currentItem.isRemote() &&
									(audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
								final String message = getString(R.string.buffering);
								showStatusMessage(message);
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ActivityIds.getName(this, activityId)).append(")");
			}
		}
	}

	/**
	 * Looks the seek bar up if needed, sets it to 0 and resets the label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * A saved value of 0 or less leaves the seek bar untouched.
	 */
	private void restoreSavedProgress(String url) {
		// If we have saved progress for this item then restore it.
		if (audioCacheService != null) {
			int index = audioCacheService.getIndex(url);
			if (index > 0) {
				// Set the saved progress
				if (getSeekBar() != null) {
					seekBar.setProgress(index);
					setCurrentTime(TimeFormatter.formatMillis(index));
				}
			}
		}
	}

	/**
	 * An empty or null URI never matches, so the "" that getCurrentFile returns for no episode
	 * cannot match an incoming broadcast.
	 */
	private boolean isCurrentFile(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentFile());
	}

	/**
	 * Empty string when no playlist is held or no item is at currentIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(currentIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Toggles the download, cancel and delete items only when their visibility changes, and
	 * invalidates the menu once at the end if any changed. Cancel here shows only for DOWNLOADING,
	 * while onPrepareOptionsMenu also shows it for QUEUED.
	 */
	private void updateDownloadMenuItems() {
		boolean refreshMenu = false;
		if (audioCacheService != null && playlist != null) {
			boolean show = false;
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(currentIndex);
			if (currentItem != null && currentItem.isRemote() && !audioCacheService.isCached(currentFile)) {
				show = true;
			}

			if (downloadItem != null) {
				boolean currentVisibility = downloadItem.isVisible();
				boolean newVisibility = show && canDownload(currentFile);
				if (currentVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					refreshMenu = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = show && (audioCacheService == null ? false : audioCacheService.getItem(currentFile) == CacheItem.CacheState.DOWNLOADING);
				if (currentVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					refreshMenu = true;
				}
			}

			if (deleteItem != null) {
				boolean currentVisibility = deleteItem.isVisible();
				boolean newVisibility = currentItem != null && currentItem.isRemote() && audioCacheService.isCached(getCurrentFile());
				if (currentVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					refreshMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refreshMenu = true;
			}
		}

		if (refreshMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing changes while the cache service is unbound.
	 */
	private void updateCacheStatus(String url) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getItem(url);
			setStatusState(status);
		}
	}

	private void showStatusMessage(String s) {
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(s);
		}
	}

	/**
	 * NONE means the cache has no opinion, so the caller's state is used; for example, while
	 * playing a file the cache marks DOWNLOADED, the status reads DOWNLOADED.
	 */
	private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultValue) {
		CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(file) : CacheItem.CacheState.NONE;
		return cacheState == CacheItem.CacheState.NONE ? defaultValue : cacheState;
	}

	/**
	 * Lazy lookup used by callers that may run before refreshPlaybackUi has set the field.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Periodically updates the progress while episode is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					// Paused counts too, so the bar updates once more after a pause, but only
					// playing reschedules.
					boolean isEpisode = audioService.isPlaying() || audioService.isPaused();
					if (isEpisode) {
						boolean serviceIsPlayingCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						if (serviceIsPlayingCurrentTrack && audioService.trackIndex != currentIndex) {
							serviceIsPlayingCurrentTrack = false;
						}

						// When the service is on another track, the view keeps this episode's
						// progress and only the rescheduling runs.
						if (serviceIsPlayingCurrentTrack) {
							int pos = audioService.getPosition();
							if (pos > 0) {
								seekBar.setProgress(pos);
								setCurrentTime(TimeFormatter.formatMillis(pos));
							} else {
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		}
	};

	/**
	 * Works only once timeCurrentView has been looked up; it forces the time visible so a stop
	 * never leaves it hidden mid-blink.
	 */
	private void stopStatusBlink() {
		if (blinkTask != null && timeCurrentView != null) {
			blinkTask.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startStatusBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// pausePlayback does nothing unless the service is on this episode.
			pausePlayback();
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Plays using the preferred mode, like the context "Play" item.
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Broadcast receiver used to receive notifications from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateDescription = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
				int intentPlayerTypeValue = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
				AudioItem extraItem = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");

				boolean validNotification = false;
				// A state broadcast applies only when it comes from player type 2, its item is the
				// playlist's current item, and that item is the one shown.
				if (intentPlayerTypeValue == 2 &&
						playlist != null &&
						extraItem != null &&
						playlist.getCurrentIndex() == currentIndex &&
						extraItem.isSameItem(playlist.getCurrentItem())) {
					validNotification = true;
				}

				if (validNotification) {
					// The STATE extra must name a PlaybackState constant, since valueOf throws
					// otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateDescription);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					// Other states still update the buttons but change neither the status text nor
					// the blink.
					if (state == AudioService.PlaybackState.Playing
							|| state == AudioService.PlaybackState.Paused
							|| state == AudioService.PlaybackState.Preparing
							|| state == AudioService.PlaybackState.Stopped) {
						switch (state) {
							case Paused: {
								startStatusBlink();
								setStatusState(CacheItem.CacheState.PAUSED);
								break;
							}

							case Playing: {
								refreshPlaybackUi();
								stopStatusBlink();
								String currentFile = getCurrentFile();
								CacheItem.CacheState status = resolveCacheState(currentFile, CacheItem.CacheState.PLAYING);
								setStatusState(status);
								break;
							}

							case Stopped: {
								resetSeekBar();
								stopStatusBlink();
								String currentFile = getCurrentFile();
								CacheItem.CacheState status = resolveCacheState(currentFile, CacheItem.CacheState.STOPPED);
								setStatusState(status);
								break;
							}

							case Preparing: {
								stopStatusBlink();

								// Show "buffering" unless the file is played from the cache.
								if (playlist != null) {
									AudioItem currentItem = playlist.getItem(currentIndex);
									if (currentItem != null && currentItem.isRemote() &&
											(audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
										final String status = getString(R.string.buffering);
										showStatusMessage(status);
									}
								}
								break;
							}
						}

						if (AudioService.PlaybackState.valueOf(playerStateDescription) == AudioService.PlaybackState.Playing) {
							updateGotoMenuItem();
						}
					}
				} else {
					// A broadcast for some other player or episode puts this screen back to idle:
					// bar at 0, play button showing, no blink.
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are applied only for the episode on screen and are also saved as its
				// progress.
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				if (isCurrentFile(url)) {
					int progress = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress2(url, progress);
					}
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text isn't shown on this screen.
			} else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
				// New current song detected
				int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
				// Reloads only when the service moved to another track of this playlist.
				if (trackIndex != currentIndex && isPlaylistActive()) {
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Broadcast receiver used to receive notifications from the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						long progressLongBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
						long totalLongBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
						// With a known total, the text shows done against total and the bar takes
						// values from toProgressValue, since ProgressBar takes int max and
						// progress; the bar hides once they are equal.
						if (totalLongBytes > 0) {
							final String status = TimeFormatter.formatProgress(context, progressLongBytes, totalLongBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							showStatusMessage(status);

							int downloadKiloBytes = TimeFormatter.toProgressValue(progressLongBytes);
							int totalKiloBytes = TimeFormatter.toProgressValue(totalLongBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}

							if (downloadProgress != null) {
								downloadProgress.setMax(totalKiloBytes);
								downloadProgress.setProgress(downloadKiloBytes);
								downloadProgress.setVisibility(downloadKiloBytes < totalKiloBytes ? View.VISIBLE : View.GONE);
							}
						} else {
							// Without a total, only the byte count so far is shown and the bar is
							// left as it is.
							final String status = TimeFormatter.formatBytes(context, progressLongBytes, context.getString(R.string.downloading_x_bytesize));
							showStatusMessage(status);
						}

						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							final String status = context.getString(R.string.error_message, errorMessage);
							showStatusMessage(status);
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver used to receive notifications from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
				// Only the two cache files this screen selects refresh the menus.
				if (filename != null) {
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast28905_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and an already-cached file are handled the same way: bar
				// hidden, menus refreshed, status DOWNLOADED.
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						setStatusState(CacheItem.CacheState.DOWNLOADED);

						// Store the status, with the player's position when it is known.
						if (audioCacheService != null && playlist != null) {
							// -1 marks "no position known" when the audio service isn't on this track.
							int index = -1;
							// The live position is stored only when the service is on this
							// episode.
							if (isCurrentTrackActive()) {
								index = audioService.getPosition();
							}
							if (index != -1) {
								audioCacheService.setProgressWithStatus(url, index, CacheItem.CacheState.DOWNLOADED);
							} else {
								// No known position: only the DOWNLOADED status is recorded, so
								// the saved progress is kept as it was.
								audioCacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						showStatusMessage(context.getString(R.string.status_deleted));
						// After 4.5 seconds the "deleted" message gives way to the playback state,
						// or to the cache's state for the file when the service is neither playing
						// nor paused.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.CacheState.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusState(audioCacheService.getItem(getCurrentFile()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setStatusState(audioCacheService.getItem(getCurrentFile()));
										}
									}

									updateDownloadMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast28905_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						setStatusState(CacheItem.CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							final String status = context.getString(R.string.error_message, errorMessage);
							showStatusMessage(status);
						} else {
							setStatusState(CacheItem.CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");

				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFile())) {
						// The STATUS extra must name a CacheState constant, since valueOf throws
						// otherwise; a missing extra is ignored.
						String status = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
						if (status != null) {
							CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
							setStatusState(cacheStatus);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}
}
