/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete and share it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for downloads and saved positions. In onStop it unbinds both
 * and unregisters its three local broadcast receivers. Both service fields stay null until the
 * connections arrive, so most UI updates check them first. trackIndex picks the item in playlist,
 * and loadTrack fills the header views, then syncs the status text, seek bar and buttons with
 * whatever the services report. Commands go either as direct calls on a bound service or as
 * intents passed to startService, and the receivers react only to broadcasts that match the
 * displayed item's URI.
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
 * Detail screen for a single episode. Its state lives in fields shared by the lifecycle callbacks,
 * the two ServiceConnection objects, the posted runnables and the broadcast receivers. All of
 * these are delivered on the main thread, so the fields need no locking.
 */
public class Podcast9114_Episode extends MivorioActivity
{
	// Main UI layout file for this activity
	@Override
	protected void setContentView()
	{
		// The layout must supply the music_controls stub and the views looked up by id below: seek
		// bar, play and pause buttons, time texts, status text and download progress bar. Most of
		// those lookups are null-checked, so a layout without some of them still runs.
		super.setContentView(R.layout.audio_episode_main);
	}
	
	// ______________________________________________________________________________
	//
	// INSTANCE VARIABLES
	// ______________________________________________________________________________
	//
	private static ParentReachabilityChecker navigationHelper = new ParentReachabilityChecker();
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	// Analytics
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast9114_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	/**
	 * -1 means the id is not resolved yet. onCreate resolves it once through ActivityIds, and
	 * loadTrack passes it back to ActivityIds.getName.
	 */
	int analyticsId = -1;
	
	/**
	 * Index into playlist of the episode on screen, or -1 when none is loaded yet. loadTrack sets
	 * it only after playlist.getItem returns an item, and onSaveInstanceState saves it under
	 * "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Read by onCreateOptionsMenu: when false, the share item is removed from the inflated menu.
	 */
	private boolean showShare = false;
	/**
	 * Mode used by the play button and the context menu's play entry. onStart replaces it with the
	 * preference from PodcastPreferences.getDefaultPlayMode on every start.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	/**
	 * Obtained in onCreate; onStart registers the three receivers below with it and onStop
	 * unregisters them, setting each field back to null so the next onStart registers fresh
	 * instances.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set by the connection callbacks and cleared on disconnect or in onStop; every reader must
	 * allow for null while a bind is still pending.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	/**
	 * serviceBinding is set before bindService and serviceBound once the connection arrives.
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	/**
	 * cacheStarted is set when onStart starts and binds the cache service, and cacheBound when its
	 * connection arrives; onStop unbinds when either is true.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	
	/**
	 * Main-thread handler used by the DELETED cache broadcast to restore the normal status text
	 * after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped by switchViews on each tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	
	// Controls
	private SeekBar seekBar;
	
	/**
	 * View references found lazily by id and kept; onStop clears statusText and seekBar so they
	 * are looked up again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * toolbarColor holds the swatch color from onToolbarSwatchReady, and toolbarTint the color
	 * applied to buttons and texts. The initial tint stays in use until applyThemeColor finds a
	 * theme or swatch tint.
	 */
	private int toolbarColor;
	private int toolbarTint = 0xDFFFFFFF;
	/**
	 * Static and false in this class. While false, the context menu offers no download entries,
	 * and onPrepareOptionsMenu hides the download, cancel and delete items.
	 */
	private static boolean downloadEnabled = false;
	
	/**
	 * Options menu items captured in onCreateOptionsMenu; null until the menu has been created, so
	 * every user checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Playlist shared with Podcast9114_PlaylistManager and possibly replaced by the service's own
	 * copy when both describe the same playlist.
	 */
	private Playlist playlist;
	
	// ______________________________________________________________________________
	//
	// LIFECYCLE METHODS
	// ______________________________________________________________________________
	//
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and picks the first track. The services are not bound yet, so any
		// track loaded here shows without cache or playback state; onStart and the connection
		// callbacks fill that in later.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast9114_activity_title);
		
		// Inflate playback controls toolbar
		ViewStub streamControls = (ViewStub)findViewById(R.id.music_controls);
		if(streamControls != null)
		{
			// Passing -1 (View.NO_ID) to setInflatedId lets the inflated controls keep the id
			// declared in episode_controls instead of taking the stub's id.
			streamControls.setLayoutResource(R.layout.episode_controls);
			streamControls.setInflatedId(-1);
			
			View toolbar = streamControls.inflate();
			if(toolbar == null)
			{
				// If inflation yields nothing, the stub is hidden so it takes no space.
				streamControls.setVisibility(View.GONE);
			}
		}
		
		// The play button
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			// The buttons get click listeners and are registered for long-press context menus, so
			// a long press opens the menu built in onCreateContextMenu.
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		// The pause button
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		// The view containing the buttons
		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null)
		{
			// The container is registered for the context menu here; setPlayButtonState later
			// gives it a click listener that plays or pauses.
			registerForContextMenu(buttonsView);
		}
		
		// Analytics id
		if(analyticsId == -1)
		{
			// Resolved only while still -1, so a recreated instance reuses the value from its
			// field initializer path rather than looking up twice.
			analyticsId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast9114");
		}
		if(savedInstanceState != null)
		{
			// Restores the index saved by onSaveInstanceState. loadTrack only runs if a playlist
			// is already set; otherwise onStart loads the index once it has the playlist.
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		// Falls back to the launching intent's TRACK_INDEX extra when no saved track exists; a
		// missing extra gives -1, which loadTrack ignores because getItem finds nothing.
		if(playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast9114_PlaylistManager.getCurrentPlaylist();
				
				loadTrack(track);
			}
		}
		
		// Banner ad
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyThemeColor to resolve the tint from the toolbar theme, since the swatch
		// callback has not supplied one yet.
		applyThemeColor(-1);
	}
	
	/**
	 * Adds an entry only when no item with that id is already in the menu, so the later add calls
	 * for the same id never create duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleStringId)
	{
		final MenuItem existingItem = menu.findItem(itemId);
		if(existingItem == null)
		{
			menu.add(Menu.NONE, itemId, Menu.NONE, titleStringId);
		}
	}
	
	/**
	 * Builds the long-press menu from live state. Nothing beyond the header is added until the
	 * cache service is bound and a playlist exists. An uncached cacheable item gets download,
	 * cancel, stream, pause and stop entries; any other item gets play, pause and stop depending
	 * on the playback service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(menu == null)
		{
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// Takes the download branch only for a cacheable item that is not yet in the cache.
			// Cached or non-cacheable items go to the plain playback branch below.
			if(item != null && item.isCacheable() && !audioCacheService.isCached(getCurrentUri()))
			{
				// Download entries need downloadEnabled and a cache state that canDownload
				// accepts; for example, an item already QUEUED gets only the cancel entry from the
				// next check.
				if(downloadEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if(isQueued(getCurrentUri()))
				{
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				// Can't stream while we're playing
				String file = getCurrentUri();
				boolean showStream = false;
				if(audioCacheService != null)
				{
					CacheState state = audioCacheService.getItem(file);
					// Stream is offered only while the item is in none of these active cache
					// states. For example, a DOWNLOADING or PAUSED item shows no stream entry
					// because the cache already has it in use.
					showStream = !(state == CacheState.STREAMING || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING || state == CacheState.PAUSED);
				}
				if(showStream)
				{
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				// Pause is offered only when the service is on this exact playlist and track and
				// is playing; stop also covers the paused case.
				if(isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if(audioService == null)
				{
					if(!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if(!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					if(isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind appears only when the seek bar shows a position past zero.
			if(seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			
			// Delete appears whenever the cache holds the current URI, independent of the branch
			// taken above.
			if(audioCacheService.isCached(getCurrentUri()))
			{
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Context menu item ids, added by onCreateContextMenu and matched in onContextItemSelected.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	/**
	 * Cases that return true are fully handled. Cases that break (play, stream, and
	 * download-and-play once started) continue to the analytics call after the switch and then
	 * return true. Unknown ids go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case MENU_PAUSE:
				if(isCurrentTrackActive())
				{
					pausePlayback();
				}
				return true;
			
			case MENU_STOP:
				if(isPlaylistActive())
				{
					// Stop is sent as an intent to the service rather than a direct call, and only
					// when the service holds this playlist.
					Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			
			case (MENU_PLAY):
				// Play follows the user's default mode; the stream entry below forces streaming
				// even when the preference is download.
				startPlayback(playbackMode);
				break;
			
			case MENU_STREAM:
				startPlayback(PlayMode.STREAM);
				break;
			
			case MENU_DOWNLOAD:
				// A bound cache service is called directly. Otherwise the same request goes as a
				// DOWNLOAD intent with AUTOPLAY false, which also starts the service if needed.
				if(audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			
			case MENU_DOWNLOAD_AND_PLAY:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						// Each pending intent gets a fresh request code from RequestCodes.next, so
						// it does not replace an earlier one with the same code.
						int requestCode = RequestCodes.next();
						
						// Built for this playlist and track and handed to the cache service
						// together with the autoplay flag, either directly through startDownload
						// or as the AUTOPLAY_INTENT extra.
						PendingIntent playIntent = Podcast9114.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if(audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", playIntent);
							
							// Fire the intent to get things moving
							startService(downloadIntent);
						}
						// Reached only when the item exists; a missing playlist or item falls
						// through to return true without starting anything.
						break;
					}
				}
				return true;
			
			case MENU_CANCEL_DOWNLOAD:
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			
			case MENU_REWIND:
				if(isPlaylistActive())
				{
					// Rewinds the service and resets the saved cache position of the service's
					// current item to 0. The on-screen bar and time are reset only when that item
					// is also the displayed track.
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							audioCacheService.setProgress2(currentItem.uri, 0);
						}
					}
					if(getSeekBar() != null)
					{
						if(isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			
			case MENU_DELETE:
				if(audioCacheService != null)
				{
					// Deletes directly when the cache service is bound, otherwise through a DELETE
					// intent. The DELETED broadcast then updates the status text.
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the blink timer so switchViews is not run against a destroyed activity's views.
		super.onDestroy();
		blinkTimer.stop();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replaces the stored intent so a later onStart reading getIntent sees the new
		// TRACK_INDEX. The playlist is swapped only when the manager has one, and -1 leaves the
		// displayed track unchanged.
		if(intent != null)
		{
			setIntent(intent);
			
			Playlist pl = Podcast9114_PlaylistManager.getCurrentPlaylist();
			if(pl != null)
			{
				playlist = pl;
			}
			
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);            // Get the track index if there is one
			if(trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int lightDarkColor, int lightDarkTint)
	{
		// -1 means no swatch color; the backgrounds then keep their current color, but the tint is
		// still applied below.
		if(lightDarkColor != -1)
		{
			toolbarColor = lightDarkColor;
			
			// Set colors of music controls
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
			
			// Set colors of header
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if(header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColor(lightDarkTint);
	}
	
	private void applyThemeColor(int deviceThemeTint)
	{
		// -1 looks the tint up from the toolbar_theme attribute; a theme id of 0 means the
		// attribute did not resolve, and the previous toolbarTint is kept.
		if(deviceThemeTint == -1)
		{
			// Look up the theme colors
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeId != 0)
			{
				toolbarTint = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, themeId));
			}
		}
		else
		{
			toolbarTint = deviceThemeTint;
		}
		
		// Set text color
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(toolbarTint);
		}
		
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
		{
			statusText.setTextColor(toolbarTint);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(toolbarTint);
		}
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if(trackText != null)
		{
			trackText.setTextColor(toolbarTint);
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if(dateText != null)
		{
			dateText.setTextColor(toolbarTint);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Saves trackIndex under "Track"; onCreate reads it back from the same key.
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the track index
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static ParentReachabilityChecker with the "material" key.
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the activities that count as parents, taken from the activity_000_classes
		// array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private PlayClickListener playClickListener = new PlayClickListener();
	
	/**
	 * Shared listener instance: used on the play button and, while playback is stopped, on the
	 * buttons container via setPlayButtonState.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// Uses the playbackMode field, so a click after onStart follows the preferred mode.
			startPlayback(playbackMode);
			
			getActivityTitleForAnalytics();
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Shared listener instance: used on the pause button and, while playing, on the buttons
	 * container.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The saved track is already read in onCreate, so nothing more is restored here.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Retries the banner ad into contentAdLayout once the base class signals a delayed load.
		super.onDelayedAdLoad();
		// Banner ad delayed loading
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop()
	{
		// Saves the cache state through requestSave before the cache binding is dropped. Both
		// services are then unbound and the receivers unregistered, so no broadcast reaches this
		// activity while it is stopped.
		super.onStop();
		// Stop listening for audio service communication
		
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbinds even if the connection never arrived, since bindService was already called; the
		// flags reset so onStart binds again.
		if(serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if(cacheBound || cacheStarted)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if(cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Dropped so setStatusState and updateSeekBar look the views up afresh after the next
		// onStart.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected void onStart()
	{
		// Runs in this order: load the track, read the play-mode preference, bind both services,
		// register receivers, then sync the seek bar. The service-dependent parts of loadTrack and
		// updateSeekBar do nothing until the connections arrive, and the connection callbacks
		// repeat that work.
		super.onStart();
		
		if(playlist == null)
		{
			playlist = Podcast9114_PlaylistManager.getCurrentPlaylist();
		}
		if(playlist != null)
		{
			// A known trackIndex reloads the same track after a restart; otherwise the launching
			// intent's TRACK_INDEX extra is used, and -1 loads nothing.
			if(trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				// Get the track index if there is one
				Intent intent = getIntent();
				if(intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		// Get play mode from shared prefs
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// serviceBinding is set before bindService, so a second onStart before the connection
		// arrives does not bind twice.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			// Bind to the audio service
			Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running when onStop unbinds.
		// When it is already bound, the cache files are re-selected here because
		// onServiceConnected will not run again.
		if(!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			
			// Start the audio cache service if not already started
			Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			
			// Bind to the audio cache service
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			if(cacheBound && audioCacheService != null)
			{
				// Same file names as CACHE_FILENAME and EXTERNAL_FILENAME used by cacheConnection.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast9114_cache.dat");
			}
		}
		
		// Start listening for audio service communication
		if(audioReceiver == null)
		{
			// Audio service broadcasts: state, now-playing text, position, track change and error,
			// all handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if(downloadReceiver == null)
		{
			// Download progress, completion, cancel and error broadcasts from FileDownloader,
			// handled by FileDownloaderReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloadReceiver = new FileDownloaderReceiver();
			if(downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if(cacheReceiver == null)
		{
			// Cache broadcasts, handled by AudioCacheServiceReceiver; each handler ignores events
			// for URIs other than the displayed one.
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Shows the saved or live position right away if a service is already bound; otherwise
		// this returns without changes until a connection arrives.
		updateSeekBar();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Recomputed on each invalidation. Goto-current is visible only when the service holds
		// this same playlist, has a current index, and that index differs from the displayed
		// track. For example, the service is on track 2 while track 5 is shown.
		if(gotoCurrentItem != null)
		{
			if(playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		// With downloading enabled and the cache bound, download needs an uncached cacheable item
		// that canDownload accepts, and cancel needs it QUEUED or DOWNLOADING. Delete is shown
		// once the item is cached. Without those conditions all three items are hidden.
		if(downloadEnabled && audioCacheService != null && playlist != null)
		{
			String file = getCurrentUri();
			
			AudioItem item = playlist.getItem(trackIndex);
			boolean allowDownload = item != null && item.isCacheable() && !audioCacheService.isCached(file);
			if(downloadItem != null)
			{
				downloadItem.setVisible(allowDownload && canDownload(file));
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(allowDownload && isQueued(file));
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isCacheable() && audioCacheService.isCached(getCurrentUri()));
			}
		}
		else
		{
			if(downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		// Keeps references to the items that onPrepareOptionsMenu and updateDownloadMenuItems
		// toggle later.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if(showShare)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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
		
		// Finishes through the base class variant that takes the inflater.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch(item.getItemId())
		{
			case R.id.stop:
				// Sends STOP only when the service holds this playlist.
				if(isPlaylistActive())
				{
					intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true; // Make sure this line is included when handling your own menu options

			case R.id.rewind:
				// Same rewind steps as the context menu: service to 0, saved progress of the
				// service's current item to 0, and the visible bar reset only when that item is
				// the displayed track.
				if(isPlaylistActive())
				{
					audioService.seekTo(0);
					if(audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem != null)
						{
							audioCacheService.setProgress2(currentItem.uri, 0);
						}
					}
					if(getSeekBar() != null)
					{
						if(isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				return true; // Make sure this line is included when handling your own menu options

			case R.id.goto_current_track:
				// Jumps to the playlist's current index; -1 (no current track) or a missing
				// playlist shows a toast instead.
				if(playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					if(currentTrackIndex != -1)
					{
						loadTrack(currentTrackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				return true; // Make sure this line is included when handling your own menu options
			
			case R.id.download:
				if(audioCacheService != null)
				{
					audioCacheService.downloadFile(getCurrentUri(), false);
				}
				else
				{
					intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true; // Make sure this line is included when handling your own menu options
			
			case R.id.delete:
				if(audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				
				return true; // Make sure this line is included when handling your own menu options
			
			case R.id.cancel_download:
				if(audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				
				return true; // Make sure this line is included when handling your own menu options
			
			case R.id.share:
				// Builds "title (author, album, date) uri". For example, title T, author A, no
				// album and a parsable date give "T (A, <short date>) uri"; with no author, album
				// or date it is just "T uri". The date part is skipped when DateParser cannot
				// parse the text. Without a playlist the window title is shared instead.
				String label = "";
				String shareText = getTitle().toString();
				
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if(currentItem != null)
					{
						label = currentItem.title;
						String author = currentItem.artist;
						String album = currentItem.album;
						String dateText = currentItem.date;
						boolean hasAuthor = author != null && author.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateText != null && dateText.length() > 0;
						
						if(hasAuthor || hasAlbum || hasDate)
						{
							label += " (";
							if(hasAuthor)
							{
								label += author;
								if(hasAlbum)
								{
									label += ", " + album;
								}
								if(hasDate)
								{
									Date date = DateParser.parse(dateText);
									if(date != null)
									{
										label += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if(hasAlbum)
							{
								label += album;
								if(hasDate)
								{
									Date date = DateParser.parse(dateText);
									if(date != null)
									{
										label += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if(hasDate)
							{
								Date date = DateParser.parse(dateText);
								if(date != null)
								{
									label += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							label += ")";
						}
						
						label += " ";
						label += "" + currentItem.uri;
					}
					shareText = label;
				}
				
				// Share this activity
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is inserted into the listening_to string and sent as plain
				// text through ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				
				startActivity(intent);
				
				return true; // Make sure this line is included when handling your own menu options
			
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				
				return true; // Make sure this line is included when handling your own menu options
			
			default:
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void setPlayButtonState(boolean isPlaying)
	{
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if(buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if(playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Cache file names selected on connect; the LOADED broadcast is acted on only for one of these
	 * two names.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String EXTERNAL_FILENAME = "Podcast9114_cache.dat";
	
	/**
	 * Receives the playback service after onStart or startAndBind binds it, then reconciles the
	 * activity's playlist with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service comes from the binder's serviceRef; if that yields null, serviceBound
			// stays false and nothing else is updated.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			if(audioService == null)
			{
				return;
			}
			
			serviceBound = true;
			
			// Sync seek bar with current playback progress
			updateSeekBar();
			
			// Three cases follow. An empty service gets this playlist. A matching playlist is
			// replaced by the service's copy, so current index and state come from the service. A
			// different playlist is taken over only if the service is not preparing, playing or
			// paused.
			if(playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if(playlist.isSamePlaylist(servicePlaylist))
				{
					// The playlists match; use the service's copy
					playlist = servicePlaylist;
				}
				else
				{
					PlaybackState playbackState = servicePlaylist.state;
					if(playbackState != PlaybackState.Preparing &&
							playbackState != PlaybackState.Playing &&
							playbackState != PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				
				// The playlist may have changed, so the goto-current and download items are
				// re-evaluated.
				supportInvalidateOptionsMenu();
				
				// Update controls
				if(audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					// There's a chance the service is playing this track
					if(audioService.state == PlaybackState.Paused)
					{
						// Check if the track is the same
						AudioItem currentItem = playlist.getCurrentItem();
						// When the service is paused on the very item on screen, the blinking time
						// text is stopped.
						if(currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
						{
							stopBlink();
						}
					}
				}
			}
			else
			{
				// No playlist set. Try to find one that fits this class
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist, the service's playlist is adopted only if it is non-empty
				// and uses player type 2. Its className must equal this class name, or this class
				// name must contain its ownerName; the service's current track is then loaded.
				if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String activityClassName = Podcast9114_Episode.this.getClass().getName();
					if(activityClassName.equals(servicePlaylist.className) ||
							activityClassName.contains(servicePlaylist.ownerName))
					{
						// Looks like this is our playlist
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Receives the cache service, selects its cache files, and restores the displayed track's
	 * status and saved position.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			
			cacheBound = true;
			
			if(audioCacheService != null)
			{
				audioCacheService.setCurrentFile(CACHE_FILENAME);
				audioCacheService.mergeFile(EXTERNAL_FILENAME);
				
				if(playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if(item != null)
					{
						// Restore progress and status
						refreshCacheState(item.uri);
						// Saved progress is restored only when the playback service is not on this
						// track; otherwise updateSeekBar already shows the live position.
						boolean state = audioService != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
						if(!state)
						{
							restoreProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	// Toggles the visibility of the current time text
	private Runnable switchViews = new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips visibility once, so the text blinks at the RepeatingTask's interval
			// until stopBlink.
			if(currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};
	
	/**
	 * Created with the activity, so stopBlink and startBlink always find it; onDestroy stops it.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(switchViews);
	
	private SeekBar getSeekBar()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null)
			{
				boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
				if(audioService.isPrepared() && isSameTrack)
				{
					// The maximum comes from the service's duration, so progress values are
					// milliseconds; loadTrack uses the same unit when it converts the item's
					// seconds.
					seekBar.setMax(audioService.getDuration());
					
					// Get current play position
					String currentTime = "0:00";
					int currentPosition = audioService.getPosition();
					// Non-positive positions show as 0 and "0:00"; for example, 65000 ms shows as
					// the formatMillis text for 65 seconds.
					if(currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.formatMillis(currentPosition);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);
					
					// Get total duration
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if(duration > 0)
					{
						totalTime = TimeFormatter.formatMillis(duration);
					}
					setTotalTime(totalTime);
					
					// Resume updating the seek bar if playback is in progress
					if(audioService.isPlaying())
					{
						// Starts the once-a-second progressUpdater loop, which keeps reposting
						// itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					AudioItem item = playlist == null ? null : playlist.getItem(trackIndex);
					if(audioCacheService != null && item != null)
					{
						// Not on this track: the position the cache service saved for the item is
						// shown instead, or 0 when none was saved.
						int progress = audioCacheService.getIndex(item.uri);
						String currentTime = "0:00";
						if(progress > 0)
						{
							seekBar.setProgress(progress);
							currentTime = TimeFormatter.formatMillis(progress);
						}
						else
						{
							seekBar.setProgress(0);
						}
						setCurrentTime(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
					}
				}
				
				// Apply an event listener so we can react when the user seeks to a different part of the tune
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user act. The service seeks only when it is on this
						// exact track, but the time text and the cache's saved position update
						// either way, so the next play starts from the dragged spot.
						if(fromUser && audioService != null)
						{
							boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
							if(isSameTrack)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if(audioCacheService != null)
							{
								audioCacheService.setProgress2(getCurrentUri(), progress);
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
						// Not used
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
						// Not used
					}
				});
				
				// The pause button shows only while the service is playing this very track.
				setPlayButtonState(audioService.isPlaying() && isSameTrack);
			}
		}
	}
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs on the seek bar's queue. It refreshes the position only for the displayed track
			// and reposts itself every 1000 ms while playing. A pause or stop ends the loop after
			// one last update.
			if(seekBar != null && audioService != null)
			{
				if(audioService.isPlaying() || audioService.isPaused())
				{
					boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSameTrack = isSamePlaylist && audioService.trackIndex == trackIndex;
					if(isSameTrack)
					{
						int position = audioService.getPosition();
						if(position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private void pausePlayback()
	{
		if(audioService != null)
		{
			// Acts only when the service is on this exact playlist and track. The cache is marked
			// PAUSED first, then PAUSE is sent to the service as an intent.
			if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)
			{
				// Set the state for the UI
				if(audioCacheService != null)
				{
					audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
				}
				
				// Pause the service
				Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}
	
	private void updateGotoTrackItem()
	{
		if(gotoCurrentItem != null)
		{
			// shouldHide actually holds the wanted visibility. It is true when the service is on
			// this playlist with a different current index than the shown track, and the menu is
			// invalidated only when that differs from the current state.
			boolean shouldShow = gotoCurrentItem.isVisible();
			boolean shouldHide = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if(shouldShow != shouldHide)
			{
				gotoCurrentItem.setVisible(shouldHide);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void stopBlink()
	{
		// Stops toggling but leaves the current-time text in whatever visibility the last tick
		// set.
		if(blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}
	
	private boolean canDownload(String uri)
	{
		if(audioCacheService != null)
		{
			CacheState state = audioCacheService.getItem(uri);
			if(!(state == CacheState.QUEUED || state == CacheState.DOWNLOADING || state == CacheState.DOWNLOADED || state == CacheState.PLAYING))
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean isQueued(String uri)
	{
		if(audioCacheService != null)
		{
			CacheState state = audioCacheService.getItem(uri);
			if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
			{
				return true;
			}
		}
		return false;
	}
	
	private void loadTrack(int trackIndex)
	{
		if(playlist == null)
		{
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		if(item == null)
		{
			return;
		}
		
		this.trackIndex = trackIndex;
		String title = item.title;
		String description = item.description;
		String date = "";
		// A parsable date becomes a relative span with minute resolution and abbreviated units; an
		// unparsable date is shown as the raw text, and an empty one hides the date view.
		if(item.date != null && item.date.length() > 0)
		{
			Date itemDate = DateParser.parse(item.date);
			Date now = new Date();
			if(itemDate != null)
			{
				date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = item.date;
			}
		}
		
		TextView titleView = (TextView)findViewById(R.id.title_text);
		if(titleView != null)
		{
			titleView.setText(title);
		}
		
		// Update track number, if available
		TextView trackNumberTextView = (TextView)findViewById(R.id.track_text);
		if(trackIndex != -1 && playlist != null)
		{
			// Shows a one-based position, for example index 4 in a playlist of 12 passes (5, 12)
			// to the x_of_y string.
			String trackNumberText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			
			if(trackNumberTextView != null)
			{
				trackNumberTextView.setText(trackNumberText);
				trackNumberTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(trackNumberTextView != null)
			{
				trackNumberTextView.setVisibility(View.GONE);
			}
		}
		
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if(date != null && date.length() > 0)
		{
			if(dateTextView != null)
			{
				dateTextView.setText(date);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(dateTextView != null)
			{
				dateTextView.setVisibility(View.GONE);
			}
		}
		
		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if(descriptionTextView != null)
		{
			if(description == null)
			{
				// A null description is replaced by the no_description string so the view never
				// keeps the previous track's text.
				description = getString(R.string.no_description);
			}
			descriptionTextView.setText(description);
		}

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		
		String artist = "";
		
		if(artist.length() > 0)
		{
			if(artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if(artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if(artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if(artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if(artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if(artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}
		
		// Restore progress and status
		refreshCacheState(item.uri);

		// Without a cache service the status counts as NONE; the download progress bar stays
		// visible only while the item is DOWNLOADING.
		CacheState status = audioCacheService == null ? CacheState.NONE : audioCacheService.getItem(item.uri);
		if(!(status == CacheState.DOWNLOADING))
		{
			hideDownloadProgress();
		}

		// item.duration is in seconds, while the seek bar works in milliseconds, so 95 seconds
		// sets a maximum of 95000. A duration of 0 keeps the old total and maximum.
		if(item.duration > 0)
		{
			String totalTime = TimeFormatter.formatSeconds(item.duration);
			setTotalTime(totalTime);
			if(getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Applied after the maximum is set so a saved position is not clipped by an older maximum.
		restoreProgress(item.uri);
		
		updateGotoTrackItem();
		updateDownloadMenuItems();
		
		if(audioService != null)
		{
			setPlayButtonState(audioService.isPlaying());

			PlaybackState playbackState = audioService.getState();
			if(playbackState == PlaybackState.Playing)
			{
				updateSeekBar();
				startBlink();
				status = getCacheState(getCurrentUri(), CacheState.PLAYING);
				setStatusState(status);
			}
			else if(playbackState == PlaybackState.Paused)
			{
				stopBlink();
				setStatusState(CacheState.PAUSED);
			}
			else if(playbackState == PlaybackState.Stopped)
			{
				resetSeekBar();
				startBlink();
				status = getCacheState(getCurrentUri(), CacheState.STOPPED);
				setStatusState(status);
			}
			else if(playbackState == PlaybackState.Preparing)
			{
				startBlink();
				
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(this.trackIndex);
					if(currentItem != null && currentItem.isCacheable() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIds.getName(this, analyticsId)).append(")");
	}
	
	private void startPlayback(PlayMode playbackMode)
	{
		// Verify playlist
		if(playlist == null || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		// Get the audio item
		AudioItem currentItem = playlist.getItem(trackIndex);
		if(currentItem == null)
		{
			return;
		}
		
		// Local files and live streams play straight away. Cacheable items need the cache service.
		if(currentItem.isLocalFile() || currentItem.isLiveStream())
		{
			// Local file or live stream
			// Launch audio service
			Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
			if(audioCacheService != null)
			{
				audioCacheService.setProgress2(currentItem.uri, seekPosition);
			}
			setStatusState(CacheState.PLAYING);
			startAndBind(intent);
			
			return;
		}
		else if(currentItem.isLocalFile())
		{
			// Local non-downloaded file: nothing to play
			return;
		}
		else if(currentItem.isCacheable())
		{
			// Cacheable items need the cache service; without it a toast explains and nothing
			// plays.
			if(audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(audioCacheService.isCached(currentItem.uri))
			{
				// Cached file
				// Launch audio service
				Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
				
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
				
				audioCacheService.setProgress2(currentItem.uri, seekPosition);
				// An item already cached shows STREAMING only if the service is currently
				// streaming this same URI, otherwise PLAYING.
				boolean streamingNow = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming());
				setStatusState(streamingNow ? CacheState.STREAMING : CacheState.PLAYING);
				startAndBind(intent);
				
				return;
			}
			
			if(playbackMode == PlayMode.STREAM)
			{
				// Stream the remote file (launch audio service)
				Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
				
				int seekPosition = getSeekPosition();
				intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
				
				audioCacheService.setProgress2(currentItem.uri, seekPosition);
				boolean playingNow = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache());
				setStatusState(playingNow ? CacheState.PLAYING : CacheState.STREAMING);
				startAndBind(intent);
				
				return;
			}
			else
			{
				// Download mode needs a state that canDownload accepts, a non-empty URI and
				// available external storage. The seek position is saved before downloadFile is
				// called with true, and a false result shows an error toast.
				String uri = currentItem.uri;
				if(!canDownload(uri) || uri == null || uri.length() <= 0)
				{
					return;
				}
				
				if(!StorageUtils.isExternalStorageAvailable())
				{
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					return;
				}
				
				audioCacheService.setProgress2(currentItem.uri, getSeekPosition());
				boolean downloadActuallyStarted = audioCacheService.downloadFile(uri, true);
				if(!downloadActuallyStarted)
				{
					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
	}
	
	private void startAndBind(Intent intent)
	{
		startService(intent);
		if(!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	private void resetSeekBar()
	{
		SeekBar seekBar = getSeekBar();
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void startBlink()
	{
		if(blinkTimer != null)
		{
			if(currentTimeText != null)
			{
				blinkTimer.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setStatusState(CacheState cacheState)
	{
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if(statusText != null)
		{
			if(cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
			{
				// Get rid of status text
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}
	
	private String getCurrentUri()
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null)
			{
				return item.uri;
			}
		}
		
		return "";
	}
	
	private void setCurrentTime(String duration)
	{
		if(currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeText != null)
		{
			currentTimeText.setText(duration);
		}
	}
	
	private void setTotalTime(String duration)
	{
		if(totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeText != null)
		{
			totalTimeText.setText(duration);
		}
	}
	
	private boolean isPlaylistActive()
	{
		if(audioService != null && playlist != null)
		{
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}
	
	private boolean isCurrentTrackActive()
	{
		if(audioService != null && playlist != null)
		{
			return playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
		}
		return false;
	}
	
	private void updateDownloadMenuItems()
	{
		boolean changed = false;
		if(audioCacheService == null || playlist == null)
		{
			// Hide download menu items
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		else
		{
			String file = getCurrentUri();
			
			boolean allowDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null && item.isCacheable() && !audioCacheService.isCached(file))
			{
				allowDownload = true;
			}
			
			if(downloadItem != null)
			{
				boolean shownDownload = downloadItem.isVisible();
				boolean shouldShowDownload = allowDownload && canDownload(file);
				if(shownDownload != shouldShowDownload)
				{
					downloadItem.setVisible(shouldShowDownload);
					changed = true;
				}
			}
			if(cancelDownloadItem != null)
			{
				boolean shownCancelDownload = cancelDownloadItem.isVisible();
				boolean shouldShowCancelDownload = allowDownload && audioCacheService != null && audioCacheService.getItem(file) == CacheState.DOWNLOADING;
				if(shownCancelDownload != shouldShowCancelDownload)
				{
					cancelDownloadItem.setVisible(shouldShowCancelDownload);
					changed = true;
				}
			}
			if(deleteItem != null)
			{
				boolean shownDelete = deleteItem.isVisible();
				boolean shouldShowDelete = item != null && item.isCacheable() && audioCacheService.isCached(getCurrentUri());
				if(shownDelete != shouldShowDelete)
				{
					deleteItem.setVisible(shouldShowDelete);
					changed = true;
				}
			}
		}
		if(changed)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	private void hideDownloadProgress()
	{
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreProgress(String uri)
	{
		if(audioCacheService != null)
		{
			int lastPosition = audioCacheService.getIndex(uri);
			if(lastPosition > 0)
			{
				SeekBar seekBar = getSeekBar();
				if(seekBar != null)
				{
					seekBar.setProgress(lastPosition);
					setCurrentTime(TimeFormatter.formatMillis(lastPosition));
				}
			}
		}
	}

	private boolean isCurrentFile(String file)
	{
		// True only for a non-empty string equal to the displayed item's URI.
		return file != null && file.length() > 0 && file.equals(getCurrentUri());
	}
	
	private int getSeekPosition()
	{
		SeekBar seekBar = getSeekBar();
		
		if(seekBar != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}
	
	private void refreshCacheState(String uri)
	{
		if(audioCacheService != null)
		{
			CacheState state = audioCacheService.getItem(uri);
			setStatusState(state);
		}
	}
	
	// Returns the cache state of the file, or the fallback if the cache has none
	private CacheState getCacheState(String uri, CacheState fallback)
	{
		// For example, a DOWNLOADED item with fallback PLAYING returns DOWNLOADED, while NONE or
		// an unbound cache returns PLAYING.
		CacheState state;
		if(audioCacheService != null)
		{
			state = audioCacheService.getItem(uri);
		}
		else
		{
			state = CacheState.NONE;
		}
		if(state != CacheState.NONE)
		{
			return state;
		}
		return fallback;
	}
	
	private void setStatusMessage(String message)
	{
		if(statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}

		if(statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	/**
	 * Reacts to the audio service's local broadcasts; registered in onStart and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateStr = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
				int serviceType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
				// Applies the new state only for player type 2 and an item matching this
				// playlist's current item, where that current index is the displayed track. Any
				// other state change resets the bar and shows the play button.
				if(serviceType == 2 &&
						playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()))
				{
					PlaybackState playbackState = PlaybackState.valueOf(playbackStateStr);
					onPlaybackStateChanged(playbackState);
					if(PlaybackState.valueOf(playbackStateStr) == PlaybackState.Playing)
					{
						// A Playing state re-checks the goto-current item, since the service may
						// now be on this track.
						updateGotoTrackItem();
					}
				}
				else
				{
					resetSeekBar();
					setPlayButtonState(false);
					startBlink();
				}
			}
			else if("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				// Positions for other URIs are ignored. A match moves the bar and time and also
				// saves the position in the cache, so it survives a restart.
				if(isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
					
					SeekBar seekBar = getSeekBar();
					if(seekBar != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					
					if(audioCacheService != null)
					{
						audioCacheService.setProgress2(file, seekPosition);
					}
				}
			}
			else if("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
				// Follows the service to a new track only while it plays this playlist and the
				// index differs from the one shown.
				if(newTrackIndex != trackIndex && isPlaylistActive())
				{
					loadTrack(newTrackIndex);
				}
			}
			else if("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action))
			{
				if(audioService != null)
				{
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Updates the status text, progress bar and menu items from FileDownloader broadcasts about
	 * the displayed URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		// Receives broadcasts passed by the download service and updates the details page
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Make sure we're interested in this file
				String downloadingFrom = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if(downloadingFrom != null && downloadingFrom.length() > 0 && downloadingFrom.equals(getCurrentUri()))
				{
					// Update the UI with the latest download progress
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
					
					// With a known total, the text shows bytes of total and the progress bar
					// fills; an unknown total of 0 shows only the byte count and leaves the bar
					// unchanged.
					if(totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
					}
					else
					{
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String downloadingFrom = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if(downloadingFrom != null && downloadingFrom.length() > 0 && downloadingFrom.equals(getCurrentUri()))
				{
					setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action))
			{
				String downloadingFrom = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if(downloadingFrom != null && downloadingFrom.length() > 0 && downloadingFrom.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
	
	private void updateDownloadProgress(int incomingProgress, int totalBytes)
	{
		if(downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if(downloadProgress != null)
		{
			downloadProgress.setMax(totalBytes);
			downloadProgress.setProgress(incomingProgress);
			downloadProgress.setVisibility(incomingProgress < totalBytes ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Keeps the status text and download menu items in line with cache service broadcasts for the
	 * displayed URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// Receives broadcasts passed by the audio cache service and updates the details page
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
				// A reload of either cache file can change what is cached, so the menu items are
				// recomputed.
				if(filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(EXTERNAL_FILENAME)))
				{
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String downloadingFrom = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if(downloadingFrom != null && downloadingFrom.length() > 0 && downloadingFrom.equals(getCurrentUri()))
				{
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String downloadingFrom = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if(downloadingFrom != null && downloadingFrom.length() > 0 && downloadingFrom.equals(getCurrentUri()))
				{
					// Finished or already-cached downloads hide the progress bar, refresh the menu
					// items and show DOWNLOADED before the status is stored in the cache.
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusState(CacheState.DOWNLOADED);
					
					// The downloaded status is stored together with the current playback position
					// when the service is on this track.
					updateCacheStatus(downloadingFrom, CacheState.DOWNLOADED);
				}
			}
			else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action))
			{
				String downloadingFrom = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if(downloadingFrom != null && downloadingFrom.length() > 0 && downloadingFrom.equals(getCurrentUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));
					
					// Shows the deleted message, then after 4500 ms replaces it with PLAYING or
					// PAUSED from the service, or with the cache's current state, and refreshes
					// the menu items.
					if(handler != null)
					{
						// Set a delay to return to the default status
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(audioService != null)
								{
									if(audioService.isPlaying())
									{
										setStatusState(CacheState.PLAYING);
									}
									else if(audioService.isPaused())
									{
										setStatusState(CacheState.PAUSED);
									}
									else if(audioCacheService != null)
									{
										setStatusState(audioCacheService.getItem(getCurrentUri()));
									}
								}
								else if(audioCacheService != null)
								{
									setStatusState(audioCacheService.getItem(getCurrentUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast9114_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String downloadingFrom = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if(downloadingFrom != null && downloadingFrom.length() > 0 && downloadingFrom.equals(getCurrentUri()))
				{
					setStatusState(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action))
			{
				String downloadingFrom = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if(downloadingFrom != null && downloadingFrom.length() > 0 && downloadingFrom.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusState(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
			}
			else if("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				// Status changes for other files are ignored; the status name is turned back into
				// a CacheState with valueOf.
				if(file != null && file.length() > 0 && file.equals(getCurrentUri()))
				{
					String statusStr = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
					if(statusStr != null)
					{
						CacheState state = CacheState.valueOf(statusStr);
						setStatusState(state);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	
	private void onPlaybackStateChanged(PlaybackState playbackState)
	{
		final boolean isPlaying = playbackState == PlaybackState.Playing;
		
		setPlayButtonState(isPlaying);
		
		if(playbackState == PlaybackState.Playing)
		{
			updateSeekBar();
			startBlink();
			CacheState status = getCacheState(getCurrentUri(), CacheState.PLAYING);
			setStatusState(status);
		}
		else if(playbackState == PlaybackState.Paused)
		{
			stopBlink();
			CacheState status = CacheState.PAUSED;
			setStatusState(status);
		}
		else if(playbackState == PlaybackState.Stopped)
		{
			resetSeekBar();
			startBlink();
			CacheState status = getCacheState(getCurrentUri(), CacheState.STOPPED);
			setStatusState(status);
		}
		else if(playbackState == PlaybackState.Preparing)
		{
			startBlink();
			
			if(playlist != null)
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				if(currentItem != null && currentItem.isCacheable() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri)))
				{
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}
	
	/**
	 * Unless the audio service is on this track, the position is -1 and only the status is stored.
	 */
	private void updateCacheStatus(String uri, CacheState status)
	{
		if(uri == null || audioCacheService == null || playlist == null)
		{
			return;
		}
		
		// The live position is read from the service only when it is on this exact track;
		// otherwise -1 routes to setStatus alone.
		int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
		if(position != -1)
		{
			audioCacheService.setProgressWithStatus(uri, position, status);
		}
		else
		{
			audioCacheService.setStatus(uri, status);
		}
	}
}
