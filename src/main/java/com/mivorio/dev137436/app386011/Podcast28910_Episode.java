/*
 * Shows one podcast episode from the current playlist, with play and pause controls, a seek bar, a
 * status line and download, cancel and delete actions. onStart fetches the playlist, shows the
 * episode at trackIndex or the intent's TRACK_INDEX, binds AudioService and AudioCacheService and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them
 * again. The two service connections reconcile the activity's playlist with the service's and then
 * refresh the screen. Later updates arrive as broadcasts, which only change the screen when they
 * concern the track shown.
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

import com.mivorio.dev137436.app386011.AudioService.PlaybackState;
import com.mivorio.dev137436.app386011.CacheItem.CacheState;

import java.util.Date;

/**
 * The playlist, trackIndex and the two service references are shared by the lifecycle methods, the
 * menus, the click listeners and the receivers. Each of those checks them for null before use,
 * because the services connect asynchronously and are dropped again in onStop.
 */
public class Podcast28910_Episode extends MivorioActivity {
	/**
	 * Gates the download entries. While false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items, and the context menu offers neither download entry, though it can still offer
	 * delete.
	 */
	private static boolean downloadEnabled;

	/**
	 * -1 means not looked up yet; onCreate fills it from ActivityIds using this station's class
	 * name.
	 */
	int stationId = -1;

	/**
	 * -1 means no episode is shown. showEpisode sets it only after the playlist yields an item at
	 * that index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1; // index into playlist
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShare = false;

	/**
	 * Used by the play button and context item 15. onStart replaces it with the preference value,
	 * so STREAM only holds until the first start.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private LocalBroadcastManager broadcastManager;

	private final Handler handler = new Handler();

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static ParentReachabilityChecker reachabilityChecker = new ParentReachabilityChecker();

	/**
	 * Replaced by applyTextColor, with the toolbar theme's text color or the color reported by
	 * onToolbarSwatchReady.
	 */
	private int textColor = 0xdfffffff;
	private int swatchColor;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private AudioService audioService;
	private Playlist playlist;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Runs once the AudioService binding completes. It decides whether the service keeps its own
	 * playlist or takes this one, then updates the seek bar, the menu and the blink state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service may already be gone when the reference is read; then audioBound stays
			// false and nothing else happens.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			if (audioService == null)
				return;

			audioBound = true;

			updateSeekBar();

			// Four cases. An empty service takes our playlist and player type 2. The same playlist
			// makes us adopt the service's instance, so its current index and state are the live
			// ones. A service that is preparing, playing or paused on another playlist is left
			// alone. Any other state gets our playlist.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.state == PlaybackState.Preparing
						|| servicePlaylist.state == PlaybackState.Playing
						|| servicePlaylist.state == PlaybackState.Paused) {
					// Don't switch current playlist in audioservice
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// When the service is paused on the track shown, the blink timer is stopped.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
			}
			else {
				// With no playlist of our own, the service's playlist is adopted only if it was
				// set by player type 2 and belongs to this class. Belonging means an exact class
				// name match, or our class name containing its ownerName. The screen then jumps to
				// the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className1 = Podcast28910_Episode.this.getClass().getName();
					final String s = className1;
					final String newClassName = servicePlaylist.className;
					if (s.equals(newClassName) || className1.contains(servicePlaylist.ownerName)) {
						playlist = servicePlaylist;
						showEpisode(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
			audioService = null;
		}
	};

	private boolean audioBound;
	private boolean audioStarted;
	private boolean cacheBound;
	private boolean cacheStarted;
	private boolean blinkOn;

	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * On connect, the cache service selects audio_cache.dat and merges this station's
	 * Podcast28910_cache.dat before any lookups. The episode status is then refreshed. The saved
	 * position is restored unless the audio service is already on this very track, whose live
	 * position updateSeekBar shows instead.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast28910_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshStatus(item.uri);
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
								|| audioService.trackIndex != trackIndex) {
							restoreProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	// Blinks the current time while playback is paused
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {

		// Each tick shows or hides the current time and flips the flag. The view is shown on one
		// tick and hidden on the next, which makes the text blink.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private ProgressBar downloadProgress;

	/**
	 * Polls the service once a second. It reschedules itself through seekBar.postDelayed only
	 * while the service is playing, so a pause ends the chain after one final update.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService
						.getPlaylist()));
				boolean isSameSong = isSamePlaylist && audioService.trackIndex == trackIndex;
				// Only the track shown may move the bar. If the service is on another track or
				// playlist, the bar stays where it is.
				if (isSameSong) {
					int progress = audioService.getPosition();
					// A zero or negative position is shown as 0 and "0:00" rather than passed to
					// the formatter.
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						final String timeString = "0:00";
						setCurrentTime(timeString);
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private TextView statusView;

	/**
	 * seekBar is cleared in onStop, so it is looked up again lazily. It still returns null if the
	 * layout has no seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Resolves the local broadcast manager first, because onStart registers and onStop
		// unregisters every receiver through it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast28910_activity_title);

		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflates the episode control layout into the music_controls stub. An inflated id of
			// -1 (View.NO_ID) lets the inflated root keep its own id.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is registered for a context menu, so a long press opens the menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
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

		if (stationId == -1) {
			stationId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast28910");
		}

		if (savedInstanceState != null) {
			// The restored index is used by onStart, which passes it to showEpisode once the
			// playlist has been fetched.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showEpisode(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28910_PlaylistManager.getCurrentPlaylist();
				showEpisode(index);
			}
		}

		// The content ad is loaded here and again in onDelayedAdLoad.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTextColor to resolve the color from the toolbar theme.
		applyTextColor(-1);
	}

	/**
	 * -1 is a sentinel for "no color given". The color is then read from the toolbar_theme
	 * attribute, and if that attribute does not resolve (0), the previous textColor stays. The
	 * play and pause icons are tinted with SRC_IN, so only their shapes take the color, and the
	 * five text views get it as their text color.
	 */
	private void applyTextColor(int color) {
		if (color == -1) {
			// No color given: take it from the toolbar theme
			int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeAttr));
				textColor = color;
			}
		}
		else {
			textColor = color;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Builds the long-press menu with item ids 11 to 19, which onContextItemSelected maps back to
	 * actions. The header is set before the service check, so without a cache service or a
	 * playlist the menu shows only its title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}

		// A cacheable item that is not cached yet gets the download, cancel and stream entries. A
		// cached or non-cacheable item gets play, pause and stop instead.
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null && item.isCacheable()) {
			if (!audioCacheService.isCached(getCurrentFilePath())) {
				if (downloadEnabled && canDownload(getCurrentFilePath())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFilePath())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				if (isCanStream(getCurrentFilePath())) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackActive is true only with a non-null audioService, so isPlaying is
				// reached only when the service exists.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// With no service, isCurrentTrackActive is false, so the condition short-circuits
				// before isPlaying and Play is always added.
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
		}
		else {
			if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered only once the bar has moved past position 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete is checked for every item, cacheable or not, whenever the cache reports the file
		// as cached.
		if (audioCacheService.isCached(getCurrentFilePath())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * An id that is already in the menu is not added a second time.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResId);
		}
	}

	@Override
	protected void onDestroy() {
		stopBlink();
		super.onDestroy();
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
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 14 and 15 break out of the switch and reach the final return true. All the others
		// return directly.
		switch (item.getItemId()) {
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code for each download keeps separate autoplay
						// PendingIntents from replacing one another. Without a bound cache
						// service, the same URI, autoplay flag and PendingIntent go to the service
						// as a DOWNLOAD intent.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast28910.createPlayIntent(Podcast28910_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFilePath(), false, true, playIntent);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
							intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}
			// Download without autoplay. An unbound cache service gets a DOWNLOAD intent with
			// AUTOPLAY false instead.
			case 12: {
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFilePath(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
					intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFilePath());
				}
				return true;
			}
			case 14: {
				// Streams regardless of the preference, while 15 uses playMode.
				startPlayback(PlayMode.STREAM);
				break;
			}
			case 15: {
				startPlayback(playMode);
				break;
			}
			case 16: {
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			}
			case 17: {
				// Stop is sent as a STOP intent to the service and only when it holds this
				// playlist, on whatever track it is.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: {
				if (isPlayingThisPlaylist()) {
					// Rewinds the service and clears the saved position of the service's current
					// item. The bar and time reset only if that item is the one shown.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress2(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFilePath());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
					startService(intent);
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * True only when the service holds this playlist and sits on the index shown. Pause, stop,
	 * rewind and the seek bar all rely on it.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	/**
	 * Looser than isCurrentTrackActive: the service may be on any track of this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so that onPrepareOptionsMenu, updateGotoItem and updateCacheMenuItems
		// can toggle them later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			boolean isVisible;

			// Go-to-current shows only when the service holds this playlist and its current index
			// is set and differs from the one shown. Example: current 3 while episode 5 is shown
			// gives visible; showing 3 hides it.
			if (playlist != null && audioService != null) {
				isVisible = playlist.isSamePlaylist(audioService.getPlaylist());
				int pos = playlist.getCurrentIndex();
				isVisible = isVisible && (pos != -1 && pos != trackIndex);
			}
			else {
				isVisible = false;
			}

			gotoTrackItem.setVisible(isVisible);
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String filePath = getCurrentFilePath();
			AudioItem item = playlist.getItem(trackIndex);
			// Download needs a cacheable, uncached file that canDownload accepts. Cancel needs the
			// same file to be queued or downloading. Delete needs it cached.
			boolean notCached = item != null && item.isCacheable() && !audioCacheService.isCached(filePath);
			if (downloadItem != null) {
				downloadItem.setVisible(notCached && canDownload(filePath));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(filePath));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isCacheable() && audioCacheService.isCached(getCurrentFilePath()));
			}
		}
		else {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent intent;
		// share and preferences break out to the shared startActivity; every other case returns
		// directly.
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				if (playlist != null) {
					// Jumps to the service's current track. An index of -1 leads to the toast
					// instead.
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showEpisode(index);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.share: {
				// Builds "title (author, album, date) uri". Parts that are absent are left out
				// along with their separators, and a date that does not parse is dropped. Example:
				// title "Ep 4" with album "S2" and nothing else gives "Ep 4 (S2) " followed by the
				// URI.
				String text = "";
				String chooserTitle = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						text = audioItem.title;
						String author = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasAuthor || hasAlbum || hasDate) {
							text += " (";
							if (hasAuthor) {
								text += author;
								if (hasAlbum) {
									text += ", " + album;
								}
								if (hasDate) {
									Date dt = DateParser.parse(date);
									if (dt != null) {
										text += ", " + DateUtils.formatDateTime(this, dt.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum) {
								text += album;
								if (hasDate) {
									Date dt = DateParser.parse(date);
									if (dt != null) {
										text += ", " + DateUtils.formatDateTime(this, dt.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate) {
								Date dt = DateParser.parse(date);
								if (dt != null) {
									text += DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							text += ")";
						}
						text += " ";
						text += audioItem.uri;
					}
					chooserTitle = text;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The assembled text is the argument of the listening_to format string and goes
				// out as the plain-text body.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, chooserTitle));
				break;
			}
			case R.id.download: {
				if (audioCacheService != null) {
					// Same download as context item 12, without autoplay.
					audioCacheService.downloadFile(getCurrentFilePath(), false);
				}
				else {
					intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
					intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFilePath());
				}
				return true;
			}
			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFilePath());
				}
				else {
					intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFilePath());
					startService(intent);
				}
				return true;
			}
			case R.id.rewind: {
				if (isPlayingThisPlaylist()) {
					// Same rewind as context item 18.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress2(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				if (isPlayingThisPlaylist()) {
					intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);

		return true;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// setIntent makes later getIntent calls, such as the one in onStart, see the new
		// TRACK_INDEX. A null playlist from the manager keeps the current one.
		if (intent != null) {
			setIntent(intent);
			Playlist pl = Podcast28910_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}
			int i = intent.getIntExtra("TRACK_INDEX", -1);
			if (i != -1) {
				showEpisode(i);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A playlist is only fetched when none is held. One adopted in onServiceConnected survives
		// a stop and restart.
		if (playlist == null) {
			playlist = Podcast28910_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showEpisode(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int i = intent.getIntExtra("TRACK_INDEX", -1);
					if (i != -1) {
						showEpisode(i);
					}
				}
			}
		}

		// Read on every start, so a change made in PodcastPreferences applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		Intent intent;
		// audioBound is set only in onServiceConnected, so audioStarted keeps a second bindService
		// from being issued while the first is still connecting. bindService does not deliver the
		// START action or its extras to onStartCommand.
		if (!audioBound) {
			if (!audioStarted) {
				audioStarted = true;
				intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(),
						AudioService.class);
				intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			if (!cacheStarted) {
				cacheStarted = true;
				intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(),
						AudioCacheService.class);
				// The cache service is also started, not only bound, so it keeps running after
				// onStop unbinds. BIND_IMPORTANT raises its priority while bound.
				startService(intent);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else if (audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast28910_cache.dat");
		}

		// Respond to broadcasts from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Runs last, after the bind requests. The live service values arrive later, in
		// onServiceConnected.
		updateSeekBar();
	}

	/**
	 * Draws everything for one episode and adopts index as trackIndex. If the playlist has no item
	 * at index, nothing changes and the old trackIndex remains.
	 */
	private void showEpisode(int index) {
		if (playlist == null) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		trackIndex = index;

		String title = item.title;
		String description = item.description;
		String date = "";
		// A parsable date is shown relative to now in abbreviated form. An unparsable one is shown
		// as the raw string, and a missing one hides the date row.
		if (item.date != null && item.date.length() > 0) {
			Date dt = DateParser.parse(item.date);
			Date now = new Date();
			if (dt != null) {
				date = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
						.toString();
			}
			else {
				date = item.date;
			}
		}

		TextView textView = (TextView) findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The label is 1-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
			String text = getString(R.string.x_of_y, (trackIndex + 1), (playlist.size()));
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (textView != null) {
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = (TextView) findViewById(R.id.description_text);
		if (textView != null) {
			// A null description is replaced by the no_description text; an empty one is shown as
			// is.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			textView.setText(description);
		}

		textView = (TextView) findViewById(R.id.artist_heading);
		View lineView = findViewById(R.id.artist_line);
		View artistTextView = findViewById(R.id.artist_text);

		String author = "";
		if (author != null && author.length() > 0) {
			if (textView != null) {
				textView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				textView = (TextView) artistTextView;
				textView.setText(author);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		refreshStatus(item.uri);

		CacheState cacheState = CacheState.NONE;
		String filePath = item.uri;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getItem(filePath);
		}

		// The download bar is hidden unless the cache reports this file as DOWNLOADING. Without a
		// cache service the state counts as NONE and the bar is hidden.
		if (cacheState != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}

		// duration is in seconds, but the bar works in milliseconds like every position in this
		// class: 1800 s gives a maximum of 1800000.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			SeekBar sb = getSeekBar();
			if (sb != null) {
				seekBar.setMax(item.duration * 1000); // in milliseconds
			}
		}

		// The saved position is drawn first. If the service is playing, the calls below override
		// it with the live one.
		restoreProgress(item.uri);

		updateGotoItem();
		updateCacheMenuItems();
		if (audioService != null) {
			setControlsPlaying(audioService.isPlaying());

			// Maps the service state onto the controls, the blink timer and the status line, in
			// the same way as onPlaybackStateChanged.
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				startBlink();
				filePath = getCurrentFilePath();
				cacheState = CacheState.PLAYING;
				cacheState = resolveState(filePath, cacheState);
				setStatusFromState(cacheState);
			}
			else if (state == PlaybackState.Paused) {
				stopBlink();
				cacheState = CacheState.PAUSED;
				setStatusFromState(cacheState);
			}
			else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startBlink();
				filePath = getCurrentFilePath();
				cacheState = CacheState.STOPPED;
				cacheState = resolveState(filePath, cacheState);
				setStatusFromState(cacheState);
			}
			else if (state == PlaybackState.Preparing) {
				startBlink();
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null && item.isCacheable()) {
						if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}

		String title2 = getActivityTitleForAnalytics();
		title2 = "Podcast (" + ActivityIds.getName(this, stationId) + ")";
	}

	/**
	 * Applies a state broadcast for the track shown. Paused stops the blink timer, while Playing,
	 * Stopped and Preparing start it. Playing and Stopped prefer the cache's own state over the
	 * default label, and Preparing shows "buffering" only for a cacheable file that is not cached
	 * yet.
	 */
	private void onPlaybackStateChanged(PlaybackState state) {
		setControlsPlaying(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			updateSeekBar();
			startBlink();
			setStatusFromState(resolveState(getCurrentFilePath(), CacheState.PLAYING));
		}
		else if (state == PlaybackState.Paused) {
			stopBlink();
			setStatusFromState(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped) {
			resetSeekBar();
			startBlink();
			setStatusFromState(resolveState(getCurrentFilePath(), CacheState.STOPPED));
		}
		else if (state == PlaybackState.Preparing) {
			startBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isCacheable()
						&& (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * The bar stays visible until progress reaches max; 100 of 100 hides it.
	 */
	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	// Stores the playback position (if the service is on this track) together with the cache status
	private void saveProgress(String filePath, CacheState cacheState) {
		if (filePath != null && audioCacheService != null && playlist != null) {
			int position;
			if (isCurrentTrackActive()) {
				position = audioService.getPosition();
			}
			else {
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setProgressWithStatus(filePath, position, cacheState);
				return;
			}
			audioCacheService.setStatus(filePath, cacheState);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28910_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Returns "" when there is no playlist or item. The receivers compare only non-empty URIs
	 * against it, so an empty path never matches.
	 */
	private String getCurrentFilePath() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is asked to save while the service reference is still set; it is nulled below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind
		if (audioBound || audioStarted) {
			unbindService(audioConnection);
			audioBound = false;
			audioStarted = false;
			audioService = null;
		}
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// The cached views are cleared, so the next start looks them up again.
		statusView = null;
		seekBar = null;
	}

	/**
	 * The whole buttons area also takes clicks, with the same listener as the visible button. A
	 * tap while playing therefore pauses, and otherwise it plays.
	 */
	private void setControlsPlaying(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Always looks the seek bar up again instead of using the cached field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isPlaying = false;
		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			if (audioService.trackIndex == trackIndex) {
				isPlaying = true;
			}
		}

		String time;
		// On the live track of a prepared service, the maximum and position come from the service
		// in milliseconds. Otherwise the position saved in the cache is shown, and the maximum
		// stays as showEpisode set it.
		if (audioService.isPrepared() && isPlaying) {
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			if (progress > 0) {
				seekBar.setProgress(progress);
				time = TimeFormatter.formatMillis(progress);
			}
			else {
				seekBar.setProgress(0);
				time = "0:00";
			}
			setCurrentTime(time);
			int duration = audioService.getDuration();
			if (duration > 0) {
				time = TimeFormatter.formatMillis(duration);
			}
			else {
				time = "0:00";
			}
			setTotalTime(time);

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem item = null;
			if (playlist != null) {
				item = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getIndex(item.uri);
				if (progress > 0) {
					seekBar.setProgress(progress);
					time = TimeFormatter.formatMillis(progress);
				}
				else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
			}
			else {
				seekBar.setProgress(0);
			}
		}
		// A new listener is installed on each call and replaces the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A drag seeks the service only if it is on this track. The position is stored in
				// the cache either way, so a later play starts from it through getSeekPosition.
				if (fromUser && audioService != null) {
					boolean isPlaying = false;
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (audioService.trackIndex == trackIndex) {
							isPlaying = true;
						}
					}
					if (isPlaying) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress2(getCurrentFilePath(), progress);
					}
				}
			}
		});

		// Shows the pause button only while the service is playing this very track.
		setControlsPlaying(audioService.isPlaying() && isPlaying);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * The cache's state wins unless it is NONE. Example: a cache state of DOWNLOADING with default
	 * PLAYING returns DOWNLOADING, while NONE returns PLAYING. Without a cache service the default
	 * is returned.
	 */
	private CacheState resolveState(final String filePath, CacheState defaultState) {
		CacheState cacheState = CacheState.NONE;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getItem(filePath);
		}
		if (cacheState != CacheState.NONE) {
			return cacheState;
		}
		return defaultState;
	}

	private void startBlink() {
		// Does nothing until timeCurrentView has been found through setCurrentTime. The view is
		// made visible so that it begins in a known state.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Plays with the preferred mode from onStart.
			startPlayback(playMode);

			getActivityTitleForAnalytics();
		}

	}

	/**
	 * Queued or downloading counts as cancellable. Without a cache service the answer is false.
	 */
	private boolean isQueuedOrDownloading(String filePath) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = audioCacheService.getItem(filePath);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Streaming is offered unless the file is already streaming, downloading, downloaded, playing
	 * or paused.
	 */
	private boolean isCanStream(String filePath) {
		CacheState cacheState = CacheState.NONE;
		if (audioCacheService == null) {
			return false;
		}
		cacheState = audioCacheService.getItem(filePath);
		return cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
				&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING
				&& cacheState != CacheState.PAUSED;
	}

	/**
	 * A file that is queued, downloading, downloaded or playing cannot be downloaded again.
	 * Without a cache service the answer is false.
	 */
	private boolean canDownload(String filePath) {
		if (audioCacheService == null) {
			return false;
		}
		CacheState cacheState = audioCacheService.getItem(filePath);
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
				&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}

	/**
	 * Only a positive saved position moves the bar; 0 or no entry leaves it where it is.
	 */
	private void restoreProgress(String filePath) {
		if (audioCacheService != null) {
			int index = audioCacheService.getIndex(filePath);
			if (index > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(index);
					setCurrentTime(TimeFormatter.formatMillis(index));
				}
			}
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
	 * Without a cache service the status line is left unchanged.
	 */
	private void refreshStatus(String filePath) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getItem(filePath);
			setStatusFromState(cacheState);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Pauses only if the service is on this track; see pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * PAUSED is written to the cache before the PAUSE intent is sent, so the stored status already
	 * matches when the state broadcast comes back.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			isPlaying = isPlaying && audioService.trackIndex == trackIndex;
			if (isPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFilePath(), CacheState.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev137436.app386011" + ".audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Chooses how to play the episode shown. Local files and live streams play directly. A cached
	 * file or STREAM mode plays through the service. Otherwise a download is requested with the
	 * flag set to true. Each play path stores the seek bar position in the cache and passes it as
	 * SEEK_TO.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		Intent intent;
		PlayMode mode = playMode;
		// The service gets this playlist before the PLAY intent is sent, so TRACK_INDEX refers to
		// our list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}

		if (audioItem.isLocalFile() || audioItem.isLiveStream()) {
			intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			int progress = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", progress);
			if (audioCacheService != null) {
				audioCacheService.setProgress2(audioItem.uri, progress);
			}
			setStatusFromState(CacheState.PLAYING);
			startAndBind(intent);
			return;
		}

		// Local files have already returned above, so this exits only for items that are not
		// cacheable.
		if (audioItem.isLocalFile() || !audioItem.isCacheable()) {
			return;
		}

		// Every path below needs the cache service; if it is not bound yet, a toast says so.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isCached(audioItem.uri)) {
			intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			int progress = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", progress);
			audioCacheService.setProgress2(audioItem.uri, progress);
			setStatusFromState((audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService
					.isPlayingFromCache()) ? CacheState.STREAMING : CacheState.PLAYING);
			startAndBind(intent);
			return;
		}
		else if (mode == PlayMode.STREAM) {
			intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			int progress = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", progress);
			audioCacheService.setProgress2(audioItem.uri, progress);
			setStatusFromState((audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService
					.isStreaming()) ? CacheState.PLAYING : CacheState.STREAMING);
			startAndBind(intent);
			return;
		}

		if (!canDownload(audioItem.uri)) {
			return;
		}

		String uri = audioItem.uri;
		if (uri == null || uri.length() == 0) {
			return;
		}

		// The download is only requested when external storage is available. The position is
		// stored first so that playback can later resume from it.
		if (StorageUtils.isExternalStorageAvailable()) {
			audioCacheService.setProgress2(audioItem.uri, getSeekPosition());
			boolean done = audioCacheService.downloadFile(uri, true);
			if (!done) {
				Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Returns the bar position in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		int progress = 0;
		if (getSeekBar() != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Checks reachability of the parent screen for the "material" variant through the shared
	 * static checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A swatch of -1 keeps the current backgrounds. A textColor of -1 makes applyTextColor fall
	 * back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
			if (panel != null) {
				panel.setBackgroundColor(this.swatchColor);
			}

			panel = (LinearLayout) findViewById(R.id.episode_header);
			if (panel != null) {
				panel.setBackgroundColor(this.swatchColor);
			}
		}

		applyTextColor(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again once the delayed-load callback fires.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * startService delivers the intent's action. The bind is only added when none exists;
	 * otherwise the bar is refreshed at once, because no onServiceConnected will follow.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioStarted = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * STOPPED and READY blank the status line; every other state shows its label.
	 */
	private void setStatusFromState(CacheState cacheState) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(cacheState.getLabel(this));
			}
		}
	}

	private void setStatusText(String text) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(text);
		}
	}

	/**
	 * Matches only the URI of the episode shown. Null or empty never matches.
	 */
	private boolean isPlayingFile(String filePath) {
		if (filePath != null && filePath.length() > 0) {
			String currentFilePath = getCurrentFilePath();
			return filePath.equals(currentFilePath);
		}
		return false;
	}

	/**
	 * Visible when the service holds this playlist and its current index is not the one shown. The
	 * menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (gotoTrackItem == null) {
			return;
		}
		boolean visible = false;
		boolean curVisible = gotoTrackItem.isVisible();
		if (audioService != null && trackIndex != -1) {
			visible = isPlayingThisPlaylist();
			if (visible) {
				int pos = playlist != null ? playlist.getCurrentIndex() : -1;
				visible = !(pos != -1 && pos == trackIndex);
			}
		}

		if (curVisible != visible) {
			gotoTrackItem.setVisible(visible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Changes the three items only when their visibility differs and then invalidates the menu
	 * once. Without a cache service or a playlist, all visible items are hidden. Cancel is shown
	 * only while the cache reports DOWNLOADING.
	 */
	private void updateCacheMenuItems() {
		if (audioCacheService != null && playlist != null) {
			boolean update = false;
			String filePath = getCurrentFilePath();
			AudioItem item = playlist.getItem(trackIndex);
			boolean notCached = item != null && item.isCacheable() && !audioCacheService.isCached(filePath);
			if (downloadItem != null) {
				boolean curVisible = downloadItem.isVisible();
				boolean visible = notCached && canDownload(filePath);
				if (curVisible != visible) {
					downloadItem.setVisible(visible);
					update = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean curVisible = cancelDownloadItem.isVisible();
				boolean visible = notCached && (audioCacheService != null
						&& audioCacheService.getItem(filePath) == CacheState.DOWNLOADING);
				if (curVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					update = true;
				}
			}
			if (deleteItem != null) {
				boolean curVisible = deleteItem.isVisible();
				boolean visible = item != null && item.isCacheable() && audioCacheService.isCached(getCurrentFilePath());
				if (curVisible != visible) {
					deleteItem.setVisible(visible);
					update = true;
				}
			}
			if (update) {
				supportInvalidateOptionsMenu();
			}
		}
		else {
			boolean update = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				update = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				update = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				update = true;
			}
			if (update) {
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Handles the audio service broadcasts registered in onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
				// A state change counts only for player type 2 when the playlist's current index
				// is the track shown and the broadcast item matches it. Anything else resets this
				// screen to a stopped look.
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameItem(playlist.getCurrentItem())) {
					// The STATE extra must name a PlaybackState constant, because Enum.valueOf
					// throws for null or an unknown name.
					onPlaybackStateChanged(PlaybackState.valueOf(state));
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				else {
					resetSeekBar();
					setControlsPlaying(false);
					startBlink();
				}
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only when the broadcast's file is the episode shown. It
				// is also stored in the cache, so it survives a restart.
				String filePath = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				if (isPlayingFile(filePath)) {
					int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress2(filePath, position);
					}
				}
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to show for episodes
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to a new track, but only on this playlist, for player type
				// 2, and when the index differs from the one shown.
				int index = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlayingThisPlaylist() && audioService.getPlayerType() == 2) {
					showEpisode(index);
				}
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action) && audioService != null) {
				setStatusFromState(CacheState.ERROR);
			}
		}
	}

	/**
	 * Handles the cache service broadcasts. Apart from LOADED, each one is acted on only if its
	 * URI is the episode shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
				// Only a load of one of the two files chosen in cacheConnection refreshes the menu
				// items.
				if (fileName != null
						&& (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28910_cache.dat"))) {
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusFromState(CacheState.DOWNLOADED);
					// The status is stored as DOWNLOADED, together with the live position if the
					// service is on this track.
					saveProgress(uri, CacheState.DOWNLOADED);
				}
				return;
			}
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// Show the regular status again after a while
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusFromState(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusFromState(CacheState.PAUSED);
									}
									else if (audioCacheService != null) {
										setStatusFromState(audioCacheService.getItem(getCurrentFilePath()));
									}
								}
								else if (audioCacheService != null) {
									setStatusFromState(audioCacheService.getItem(getCurrentFilePath()));
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast28910_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					setStatusFromState(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusFromState(CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFilePath())) {
					String status = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
					if (status != null) {
						// As with PlaybackState, an unknown status name makes valueOf throw.
						CacheState cacheState = CacheState.valueOf(status);
						setStatusFromState(cacheState);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles the file downloader broadcasts for the episode shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0L);
					// With a known total, the status shows bytes done of total, and the bar gets
					// both values through toProgressValue. With a total of 0 only the bytes done
					// are shown and the bar is left alone.
					if (totalBytes > 0L) {
						setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
								TimeFormatter.toProgressValue(totalBytes));
					}
					else {
						setStatusText(TimeFormatter.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					// A cancelled download clears the bar and updates the status and menu items.
					setStatusFromState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
				return;
			}
			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFilePath())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					// A non-empty error message is shown in the error_message text; otherwise the
					// ERROR label is used. Either way the bar is hidden and the menu items are
					// refreshed.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusFromState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}
}
