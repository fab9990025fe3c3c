/*
 * Shows one podcast episode from a shared playlist and drives its playback, streaming, download,
 * rewind, delete and share through a bound audio service and a bound cache service. onStart takes
 * the playlist from Podcast28906_PlaylistManager and shows the track chosen by saved state or the
 * TRACK_INDEX extra. It then binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters them, so any code touching audioService or
 * cacheService must cope with null outside that window. User actions mostly go out as intents
 * started on AudioService or AudioCacheService, and results come back as broadcasts that update
 * the seek bar, play/pause buttons, blinking time, status text and menu items; a broadcast counts
 * for this screen when the service's playlist and track match trackIndex, or its uri matches
 * getCurrentFile().
 */
package com.mivorio.dev137436.app386011;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast28906_Episode extends MivorioActivity
{
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and the key shown there.
	 */
	private static MivorioActivity.ParentReachabilityChecker s_reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
	
	/**
	 * Resolved in onCreate through ActivityIds.getId; -1 means not looked up yet, so a later
	 * onCreate on the same instance keeps the value.
	 */
	int activityId = -1;
		
	// Create the playlist data objects
	private Playlist playlist;
	/**
	 * Index into playlist of the episode on screen, -1 when none is shown. showTrack sets it only
	 * after an item exists at that index, and onSaveInstanceState stores it under "Track" so a
	 * recreated activity can show the same episode.
	 */
	private int trackIndex = -1;
	/**
	 * Stays false in the shown code, so onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Default until onStart reads the preference; the play button and the PLAY context item pass
	 * it to playEpisode, which starts a download instead of streaming only when the mode is not
	 * STREAM.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Created with the looper of the constructing thread, which for an activity is the main
	 * thread, so the delayed status refresh after DELETED runs where views may be touched.
	 */
	private final Handler handler = new Handler();
	
	// For communication with the audio service...
	private AudioService audioService;
	
	/**
	 * Tint for the control icons and header texts; applyToolbarColor keeps this starting value
	 * when the theme has no custom toolbar theme.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	
	/**
	 * Looks the seek bar up lazily and caches it in seekBar; onStop clears the field, so the next
	 * call fetches it again. Callers test the result before using the field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
		
	/**
	 * Prefers the state stored in the cache service over the caller's fallback. Example: a playing
	 * episode that is already downloaded yields DOWNLOADED rather than PLAYING; with no cache
	 * service, or a stored NONE, providedState is returned.
	 */
	private CacheState resolveCacheState(String file, CacheState providedState)
	{
		// Check cache for state
		CacheState state = cacheService != null ? cacheService.getItem(file) : CacheState.NONE;
		if (state != CacheState.NONE)
			return state;
		return providedState;
	}
	
	/**
	 * Cached by onCreate and updatePlayPauseButtons, which shows exactly one of the two buttons
	 * each time it runs.
	 */
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	
	/**
	 * Last swatch colour painted behind the controls and the episode header.
	 */
	private int toolbarColor;
	
	/**
	 * Tints the play/pause icons and five header text views. Color.WHITE is treated as a request
	 * for the theme colour: when the toolbar_theme attribute resolves to a theme, that theme's
	 * text colour becomes toolbarTint, otherwise toolbarTint stays as it was. Any other value is
	 * used directly.
	 */
	private void applyToolbarColor(int tint)
	{
		if (tint == Color.WHITE)
		{
			// Resolve the custom toolbar theme if available
			int customThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (customThemeId != 0)
			{
				tint = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, customThemeId));
				toolbarTint = tint;
			}
		}
		else
			toolbarTint = tint;

		// Every view here is optional in the layout, so each lookup is null-checked; SRC_IN keeps
		// the icon's shape and replaces its colour with the tint.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
		
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
	}

	/**
	 * Called by the base class once a toolbar colour is known. A value of -1 skips the background
	 * change, but the text tint is still applied from titleTextColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgbColor, int titleTextColor)
	{
		if (rgbColor != -1)
		{
			toolbarColor = rgbColor;
		
		    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
		    if (linearLayout != null)
		    	linearLayout.setBackgroundColor(toolbarColor);
		    
		    linearLayout = (LinearLayout)findViewById(R.id.episode_header);
		    if (linearLayout != null)
		    	linearLayout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColor(titleTextColor);
	}

	/**
	 * Parent class names come from a string-array resource rather than from code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] array = getResources().getStringArray(R.array.activity_000_classes);
		return array;
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Delegates to the shared static checker with this activity and the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return s_reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
		
	/**
	 * On connect, reconciles the activity's playlist with the one the service holds. With a
	 * playlist of its own the activity either adopts the service's equal playlist or hands its own
	 * to an idle service; without one it adopts the service's playlist when that playlist belongs
	 * to this class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
	    public void onServiceConnected(ComponentName name, IBinder service)
	    {
			// The binder only holds a reference to the service, which may already be gone; then
			// the connection is ignored and audioBound stays false.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			
			if (audioService == null)
				return;
			
			audioBound = true;
			
			// Runs before the playlist reconciliation below, so it reflects the playlist the
			// activity held at that moment.
			updateSeekBar();
			
			Playlist newPlaylist;
			if (playlist != null)
			{
				newPlaylist = audioService.getPlaylist();
				// A non-empty service playlist is replaced only while the service is not
				// preparing, playing or paused, so a running session of another playlist is not
				// interrupted from here.
				if (newPlaylist != null && newPlaylist.size() != 0)
				{
					// Check if the current audio service playlist is the same as the one
					// in use by the activity
					if (playlist.isSamePlaylist(newPlaylist))
					{
						// If so, use the playlist from the service
						playlist = newPlaylist;
					}
					else if (newPlaylist.state != PlaybackState.Preparing && newPlaylist.state != PlaybackState.Playing &&
						newPlaylist.state != PlaybackState.Paused)
					{
						// The service isn't playing, so hand it the activity's playlist
						audioService.setPlaylist(playlist);
						// Player type 2 is the same value sent with the START and PLAY intents and
						// required by the STATE_CHANGED receiver; these must stay equal for
						// broadcasts to be accepted.
						audioService.playerType = 2;
					}
				}
				else
				{
					// A missing or empty service playlist is always replaced by the activity's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				
				// Lets onPrepareOptionsMenu recompute the goto-track item now that audioService is
				// set.
				supportInvalidateOptionsMenu();
			
				if (audioService != null)
				{
					// Blinking resumes only when the service is paused on the displayed item: the
					// playlist's current index equals trackIndex and the service's current item is
					// the same AudioItem.
					if (playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.state == PlaybackState.Paused)
						{
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem()))
								startBlinking();
						}
					}
				}
			}
			else
			{
				// No playlist yet, for example when onStart found none in the manager; the
				// service's playlist is adopted only when the service runs player type 2.
				newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null && newPlaylist.size() > 0)
				{
					// Ownership is accepted when the playlist's className equals this class's
					// name, or this class's name contains its ownerName; the screen then shows the
					// service's current index.
					if (audioService.getPlayerType() == 2)
					{
						// Get the activity class name
						String className = getClass().getName();
						
						// See if it's in same class
						if (className.equals(newPlaylist.className) || className.contains(newPlaylist.ownerName))
						{
							 // Hook up the playlist
							 playlist = newPlaylist;
							 showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
	    }
	    
	    // Clearing audioService makes every null check fall back to unbound behaviour until
	    // onStart binds again.
	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	audioBound = false;
	    	audioService = null;
	    }
	};
	
	/**
	 * Registered with the local broadcast manager in onStart for state, position, now-playing
	 * text, track and error actions, and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Return and handle broadcasts from the audio service	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null or
			// unknown names.
			if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
				// source is the item the service is on. Example: the service plays track 3 of this
				// playlist while track 5 is shown, so getCurrentIndex() is 3, not trackIndex 5,
				// and the controls reset to play and 0:00 with blinking stopped.
				AudioItem source = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
				
				// Reset the controls if the state change doesn't belong to the playlist/item currently displayed
				if (playerType != 2 || playlist == null || source == null ||
					playlist.getCurrentIndex() != trackIndex || !source.isSameItem(playlist.getCurrentItem()))
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					
					stopBlinking();
				}
				else
				{
					// Only Playing shows the pause button; every other state shows play.
					updatePlayPauseButtons(PlaybackState.valueOf(stateString) == PlaybackState.Playing);
					
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing)
					{
						// updateSeekBar also posts positionUpdater, which keeps the bar moving
						// every second while playing.
						updateSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
					
					}
					else if (PlaybackState.valueOf(stateString) == PlaybackState.Paused)
					{
						// Show paused status
						startBlinking();
						// Paused always shows the PAUSED label, ignoring the stored cache state,
						// while the current time blinks.
						showCacheStatus(CacheState.PAUSED);
					}
					else if (PlaybackState.valueOf(stateString) == PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
					}
					else if (PlaybackState.valueOf(stateString) == PlaybackState.Preparing)
					{
						// The buffering text appears only for a cacheable item that is not in the
						// cache; other items keep their previous status text.
						stopBlinking();
						// Show the "buffering" status if we're streaming an item
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isCacheable())
							{
								if (cacheService == null || !cacheService.isCached(item.uri))
									showStatus(getString(R.string.buffering));
							}
						}
					}

					// Update the goto track item only if playing
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing)
						updateGotoTrackItem();
				}
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates carry the file uri rather than an index, so they are matched
				// against getCurrentFile(); the position is in milliseconds, as formatMillis reads
				// it.
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				if (isCurrentFile(uri))
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
		        	// Records the position in the cache service for this uri as playback advances.
		        	if (cacheService != null)
		        		cacheService.setProgress2(uri, seekPosition);
				}
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action))
			{
				// The screen follows a track change made by the service only while the service
				// holds this playlist and the new index differs from the one shown.
				int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast28906_Episode.this.trackIndex && isPlaylistActive())
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action))
			{
				// Update the cache state
				if (audioService != null)
					showCacheStatus(CacheState.ERROR);
			}
		}
	}
	
	// Pause button
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Tapping play starts the shown episode with the preferred play mode.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playEpisode(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Single instances are reused because updatePlayPauseButtons swaps them onto the buttons area
	 * on every state change.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Set when a connection delivers a live service; cleared in onStop and onServiceDisconnected.
	 */
	private boolean audioBound;
	/**
	 * Marks a bind request in flight so onStart does not bind twice; onStop unbinds when either
	 * flag is set, since a bindService call that has not connected yet still holds the connection.
	 */
	private boolean audioConnecting;
	
	/**
	 * Same pair of flags and the same rules as the audio service, applied to the cache service.
	 */
	private boolean cacheBound;
	private boolean cacheConnecting;
	/**
	 * Null until the cache connection is live; while null, cache status, saved positions and the
	 * cache menu items fall back to NONE, 0:00 or hidden.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * On connect, points the cache service at the shared cache file, merges this podcast's own
	 * file into it, then refreshes status, saved position and menu items for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
	        // Get the cache service instance from the binder
	    	cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
	    	cacheBound = true;
	    	
	    	if (cacheService != null)
	    	{
	    		// onStart makes the same two calls when already bound, so both paths leave the
	    		// service on the same pair of files.
	    		cacheService.setCurrentFile("audio_cache.dat");
	    		cacheService.mergeFile("Podcast28906_cache.dat");

	    		// Show the cache state of the displayed item
				if (playlist != null)
				{
					// When no item exists at trackIndex, only the menu items are refreshed.
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Update the cache status label
						updateCacheStatus(audioItem.uri);
						
						// Restore the progress from the cache but only if the selected episode
						// is not currently playing
						if (audioService == null || (!playlist.isSamePlaylist (audioService.getPlaylist()) || audioService.trackIndex != trackIndex))
							restoreProgress(audioItem.uri);
					}
					
					updateMenuItems();
				}
	    	}
	    }
	    
	    // Mirrors the audio connection: a null cacheService disables download, delete and cache
	    // status until the next bind.
	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	cacheBound = false;
	    	cacheService = null;
	    }
	};
	
	/**
	 * Handles cache-service broadcasts; every action but LOADED acts only when its uri equals the
	 * shown episode's uri, and the length check keeps an empty uri from matching.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Return and handle broadcasts from the audio cache service
			final String action = intent.getAction();
			// LOADED names a cache file; only the two files this activity uses trigger a menu
			// refresh.
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra ("com.mivorio.dev137436.app386011.extra.FILENAME");
				if (fileName != null)
				{
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28906_cache.dat"))
						updateMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// A download of this episode has begun, so the download and cancel items are
				// recomputed.
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Both actions mean a local copy now exists, so the progress bar is hidden and the
				// label turns to DOWNLOADED.
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					hideDownloadProgress();
					updateMenuItems();
					
					showCacheStatus(CacheState.DOWNLOADED);
					
					// Update the progress
					if (uri != null && cacheService != null)
					{
						if (playlist != null)
						{
							// -1 means no position is known. While the audio service plays or
							// pauses this episode, its position is stored together with the
							// DOWNLOADED status so playback can resume from the local copy.
							int currentMillis = -1;
							// isCurrentTrackActive is checked first, which guarantees audioService
							// is non-null before isPlaying runs. Example: paused at 95000 ms
							// stores 95000 with DOWNLOADED; a stopped episode stores only the
							// status.
							if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
								currentMillis = audioService.getPosition();
							if (currentMillis != -1)
								cacheService.setProgressWithStatus(uri, currentMillis, CacheState.DOWNLOADED);
							else
								cacheService.setStatus(uri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action))
			{
				// Shows the deleted text and a toast now, then replaces the text after a delay.
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					showStatus(context.getString(R.string.status_deleted));
					
					// Show the cache state as deleted for a few seconds
					if (handler != null)
					{
						// After 4500 ms the label becomes PLAYING or PAUSED if the service is in
						// that state, otherwise the state stored in the cache, and the menu items
						// are recomputed.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										showCacheStatus(CacheState.PLAYING);
									else if (audioService.isPaused())
										showCacheStatus(CacheState.PAUSED);
									else
									{
										if (cacheService != null)
											showCacheStatus(cacheService.getItem(getCurrentFile()));
									}
								}
								else
								{
									if (cacheService != null)
										showCacheStatus(cacheService.getItem(getCurrentFile()));
								}
								
								updateMenuItems();
							}
						}, 4500 );
					}

					// The activity is the toast context; the text is read through the receiver's
					// context.
					Toast.makeText(Podcast28906_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// File download was cancelled - show "cancelled" in status text
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				// Cache-side cancel updates the label and menus; the progress bar is hidden by the
				// downloader receiver's own CANCELLED branch.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					showCacheStatus(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action))
			{
				// File download failed - show the error in status text
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					// A non-empty message is shown through the error_message format; otherwise the
					// generic ERROR label appears.
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatus(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheState.ERROR);
					
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// STATUS_CHANGE carries the uri in the FILE extra, while the other cache actions
				// use FROM_URI.
				String fileCookie = intent.getStringExtra ("com.mivorio.dev137436.app386011.extra.FILE");
				if (fileCookie != null && fileCookie.length() > 0 && fileCookie.equals(getCurrentFile()))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
					if (stateString != null)
					{
						// The STATUS extra must name a CacheState constant, or valueOf throws.
						CacheState state = CacheState.valueOf (stateString);
						showCacheStatus(state);
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Handles downloader broadcasts for progress, cancellation and errors of the shown episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Return and handle broadcasts from the downloader service
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
			        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
			        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
			    	// With a known size the text reads as x of y; with totalBytes 0 only the
			    	// downloaded byte count appears and the progress bar is left as it was.
			    	if (totalBytes > 0)
			    	{
			        	showStatus(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
			        			context.getString(R.string.downloading_x_of_y_bytesize)));
			        	
			        	// See if there's a progress bar to update
			    		int progress = TimeFormatter.toProgressValue(progressBytes);
			    		// Both byte counts go through the same conversion so max and progress
			    		// share one scale. Example: if they convert to 40 and 100 the bar shows 40
			    		// of 100 and stays visible; once progress reaches max it is hidden.
			    		int max = TimeFormatter.toProgressValue(totalBytes);

			    		if (downloadProgress == null)
			        		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
			        	if (downloadProgress != null)
			        	{
			        		downloadProgress.setMax(max);
			        		downloadProgress.setProgress(progress);
			        		// Hide as soon as it's complete
			        		downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
			        	}
			    	}
			    	else
			    	{
			        	showStatus(TimeFormatter.formatBytes(context,  progressBytes, context.getString(R.string.downloading_x_bytesize)));
			    	}
					
			    	updateMenuItems();
				}
	        }
			else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// File downloading was cancelled - show "cancelled" in status text
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				// Besides the label and menus, cancelling hides the progress bar, which the cache
				// receiver's branch does not do.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					showCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action))
			{
				// File downloading failed - show the error in status text
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile()))
				{
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						showStatus(context.getString(R.string.error_message, errorMessage));
					else
						showCacheStatus(CacheState.ERROR);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Static flag shared by all instances; it gates the download and download-and-play items in
	 * the long-press menu and the three cache items in onPrepareOptionsMenu.
	 */
	private static boolean s_downloadsEnabled;

	/**
	 * Loads the ad into contentAdLayout whenever the base class signals a delayed load, in
	 * addition to the load at the end of onCreate.
	 */
	@Override
	public void onDelayedAdLoad ()
	{
		super.onDelayedAdLoad ();
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the controls and wires the buttons; the playlist and both services are set up later
	 * in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Local broadcasts stay inside the app process; this one manager registers and unregisters
		// all three receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast28906_activity_title);

		// The controls layout is swapped into the music_controls stub at runtime.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			
			// Try to inflate the layout
			View inflatedView = viewStub.inflate();
		
			// The stub is hidden if inflation yields no view.
			if (inflatedView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// Initialize the play buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		// Long-pressing play, pause or the buttons area opens the menu built in
		// onCreateContextMenu.
		if (playButton != null)
		{
			// Set the play button
			playButton.setOnClickListener(playClickListener);
			
			// Register for a context menu on the play button
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			// Set the pause button
			pauseButton.setOnClickListener(pauseClickListener);
			
			// Register for a context menu on the pause button
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			// Register for a context menu on the buttons view
			registerForContextMenu(buttonsView);
		}
		
	    // Get the running activityId
	    if (activityId == -1)
	    	activityId = ActivityIds.getId (this, "com.mivorio.dev137436.app386011.Podcast28906");

		// A trackIndex restored here wins over the intent's TRACK_INDEX when onStart picks the
		// episode.
		if (savedInstanceState != null)
		{
			// Get the last track index
			trackIndex = savedInstanceState.getInt("Track");
			
			// Set up the UI based on current playlist and track
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		// Check if there's an incoming intent
		if (playlist != null && trackIndex == -1)
		{
			// Get the intent
			Intent intent = getIntent();
			if (intent != null)
			{
				int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
				
				Playlist newPlaylist = Podcast28906_PlaylistManager.getCurrentPlaylist();
				playlist = newPlaylist;

				showTrack(itemIndex);
			}				
		}
		
		// Set up the ad layout
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Set the media volume mode
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
		// Color.WHITE asks applyToolbarColor for the theme colour before any swatch is known.
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * A reused instance receives new launches here: the playlist is refreshed from the manager
	 * when it has one, and a TRACK_INDEX extra switches the shown episode.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast28906_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				showTrack(index);
		}
	}
	
	/**
	 * Builds the long-press menu from the shown item's cache state and whether the audio service
	 * is on this track; without a cache service or playlist only the header title is set.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu (menu, view, contextMenuInfo);

		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (cacheService == null || playlist == null)
			return;

		// If current item is cacheable, then show "play" and/or "stream" menu items
		// Otherwise show default play menu items based on activity state
		AudioItem audioItem = playlist.getItem(trackIndex);
		// A cacheable episode that is not in the cache gets download, cancel and stream items as
		// its state allows, plus pause and stop when this track is active.
		if (audioItem != null && audioItem.isCacheable() && 
			(cacheService != null && !cacheService.isCached(getCurrentFile())))
		{
			if (s_downloadsEnabled)
			{
				if (canDownload(getCurrentFile()))
				{
					addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
				}
			}
			
			// Cancel appears only for QUEUED or DOWNLOADING.
			if (isQueuedOrDownloading(getCurrentFile()))
				addMenuItem (menu, CONTEXT_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

			// Add Stream menu option only if current state is not streaming, downloading or done
			CacheState state = getCurrentFile() != null && cacheService != null ? cacheService.getItem(getCurrentFile()) : CacheState.NONE;
			// Example: state NONE or CANCELLED adds Stream; STREAMING, DOWNLOADING, DOWNLOADED,
			// PLAYING or PAUSED do not.
			if (state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED)
			{
				addMenuItem (menu, CONTEXT_MENU_ID_PLAY_STREAMING, R.string.audio_context_menu_stream);
			}

			// isCurrentTrackActive is evaluated first, so audioService is non-null before
			// isPlaying or isPaused runs.
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem (menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
			
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem (menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
		}
		else if (audioService == null)
		{
			// Without the audio service only playing is offered
			addMenuItem (menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
		}
		else 
		{
			// Play is offered unless this exact track is playing; a paused track gets both play
			// and stop.
			if (!isCurrentTrackActive() || !audioService.isPlaying())
				addMenuItem (menu, CONTEXT_MENU_ID_PLAY, R.string.audio_context_menu_play);
			
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem (menu, CONTEXT_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
			
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem (menu, CONTEXT_MENU_ID_STOP, R.string.audio_context_menu_stop);
		}

		// Always show rewind if the play list isn't already rewound
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem (menu, CONTEXT_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
		
		// Always show delete option if there's a file to be deleted
		if (cacheService.isCached(getCurrentFile()))
			addMenuItem (menu, CONTEXT_MENU_ID_DELETE, R.string.audio_context_menu_delete);
	}
	
	// Adds a menu item only if it isn't in the menu yet
	private static void addMenuItem(ContextMenu menu, int id, int stringId)
	{
		// menu.add would create a second entry with the same id, so the item is added only when
		// findItem finds none.
		MenuItem item = menu.findItem(id);
		if (item == null)
			menu.add(0, id, 0, stringId);		
	}
	
	/**
	 * Handles the long-press items; each known id returns true, so only other ids reach the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
		case CONTEXT_MENU_ID_PLAY:
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			return true;
		case CONTEXT_MENU_ID_PAUSE:
			if (isCurrentTrackActive())
				pausePlayback();
			return true;
		case CONTEXT_MENU_ID_STOP:
			// Stop and rewind act whenever the service holds this playlist, even if it is on
			// another of its tracks.
			if (isPlaylistActive())
			{
				intent = new Intent ("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case CONTEXT_MENU_ID_REWIND:
			if (isPlaylistActive())
			{
				// isPlaylistActive guarantees audioService is non-null. Rewind resets the service,
				// then the stored position of the playlist's current item, and moves the seek bar
				// only when that track is the one shown.
				audioService.seekTo (0);
				
		        if (cacheService != null && playlist != null)
		        {
		        	AudioItem audioItem = playlist.getCurrentItem();
		        	if (audioItem != null)
		        		cacheService.setProgress2(audioItem.uri, 0);
		        }
				
				// Update the seekbar if it matches the current file
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);		// Make sure progress is up to date
					setCurrentTime("0:00");
				}
			}
			return true;
		case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					// A fresh request code keeps this PendingIntent distinct from earlier ones; it
					// is handed to the cache service along with the download request.
					int requestCode = RequestCodes.next();

					PendingIntent pendingIntent = Podcast28906.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
					
					// Without a bound cache service the request goes out as a DOWNLOAD intent
					// carrying the same uri, autoplay flag and PendingIntent.
					if (cacheService != null)
			        	cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
					else
			        {
				        intent = new Intent ("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
				        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
				        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", pendingIntent);
				        startService(intent);
			        }
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case CONTEXT_MENU_ID_DOWNLOAD:
			// Plain download without autoplay, with the same intent fallback when unbound.
			if (cacheService != null)
				cacheService.downloadFile (getCurrentFile(), false);
			else
			{
		        intent = new Intent ("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
		        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
		        startService(intent);
			}
			return true;
		case CONTEXT_MENU_ID_PLAY_STREAMING:
			playEpisode(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			return true;
		case CONTEXT_MENU_ID_CANCEL_DOWNLOAD:
			// Cancel needs a bound cache service; there is no intent fallback.
			if (cacheService != null)
				cacheService.cancelDownload (getCurrentFile());
			return true;
		case CONTEXT_MENU_ID_DELETE:
			if (cacheService != null)
				cacheService.deleteCachedFile (getCurrentFile());
			else
			{
		        intent = new Intent ("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
		        startService(intent);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Ids for the long-press items; only their distinctness within that menu matters.
	 */
	private static final int CONTEXT_MENU_ID_PLAY_STREAMING = 14;
	private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
	
	private static final int CONTEXT_MENU_ID_PLAY = 15;
	private static final int CONTEXT_MENU_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_ID_STOP = 17;
	private static final int CONTEXT_MENU_ID_REWIND = 18;
	private static final int CONTEXT_MENU_ID_DELETE = 19;
								
	private SeekBar seekBar;
	
	private TextView timeCurrent;
	private TextView timeTotal;

	private TextView statusText;
	
	/**
	 * Flipped on each blinkTimer tick after being applied, so the current time alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Blinks the current time while paused; the tick interval is set by RepeatingTask.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private ProgressBar downloadProgress;
	
	/**
	 * Hook the base class uses to set the layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	// Seekbar and timer methods
	private void updateSeekBar()
	{
		// Always looks the view up again, which also refreshes the cached field after onStop
		// cleared it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null && audioService != null)
    	{
    		// Active means the service holds this playlist and sits on the shown track.
    		boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    		// Prepared and active: range and position come from the player. Example: duration
    		// 1800000 and position 60000 set max 1800000 and progress 60000; a position of 0 or
    		// less shows 0:00.
    		if (audioService.isPrepared() && isActive)
    		{
    			seekBar.setMax(audioService.getDuration());

    			int position = audioService.getPosition();
    			if (position > 0)
    			{
    				seekBar.setProgress(position);
    				setCurrentTime(TimeFormatter.formatMillis(position));
    			}
    			else
    			{
    				seekBar.setProgress(0);
    				setCurrentTime("0:00");
    			}
    			
    			int duration = audioService.getDuration();
    			String durationString = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
    			setTotalTime(durationString);

    			// Keep updating the seek bar while the current item is playing
    			if (audioService.isPlaying())
    				seekBar.postDelayed(positionUpdater, 1000);
    		}
    		else
    		{
    			// Otherwise show the progress saved in the cache for the displayed item
    			AudioItem next = playlist != null ? playlist.getItem(trackIndex) : null;
    			// Otherwise the position saved in the cache is shown, in milliseconds; 0 or less
    			// resets to 0:00, and the max keeps what showTrack set.
    			if (cacheService != null && next != null)
    			{
    				int progress = cacheService.getIndex(next.uri);
    				if (progress > 0)
    				{
    					seekBar.setProgress(progress);
    					setCurrentTime(TimeFormatter.formatMillis(progress));
    				}
    				else
    				{
    					seekBar.setProgress(0);
    					setCurrentTime("0:00");
    				}
    			}
    			else
    				seekBar.setProgress(0);
    		}
    		
    		// Seek when the user drags the seek bar
			seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener()
			{
				// Only drags by the user count; setProgress calls from code also reach this
				// listener with fromUser false and are ignored.
				@Override
				public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						// Seek only if the current playlist is active
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.trackIndex == trackIndex)
							audioService.seekTo(progress);
						
						// Update the status
						setCurrentTime (TimeFormatter.formatMillis (progress));

						// The dragged position is stored even when the service is on another
						// track, so restoreProgress can put it back the next time this episode is
						// shown.
						if (cacheService != null)
							cacheService.setProgress2(getCurrentFile(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
    		
    		// Update play/pause buttons according to state of audio service
    		updatePlayPauseButtons(audioService.isPlaying() && isActive);
    	}
	}
	
	/**
	 * Reposts itself every 1000 ms while the service plays; a paused service gets one final update
	 * and no repost, and updateSeekBar starts the loop again.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			boolean isActive;
			
	    	// Without a seek bar, as after onStop, or with a service neither playing nor paused,
	    	// nothing is reposted and the loop ends.
	    	if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
	    	{
	    		// The bar moves only for this track, but reposting continues while any track
	    		// plays, so a later switch to this track is picked up.
	    		isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
	    		
	    		if (isActive)
	    		{
	    			int position = audioService.getPosition();
	    			if (position > 0)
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
	    		
				// Reschedule the update to check position again if playing
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000);
	    	}
		}
	};
	
	/**
	 * Clears progress and time; used when playback stops or the state belongs to another item.
	 */
	private void resetSeekBar()
	{
		if (getSeekBar() != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Set once in onCreate; the three receivers are created in onStart and nulled in onStop, so
	 * each start registers each receiver once.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// Set up the playlist and track index
		if (playlist == null)
		{
			// Get the playlist for this activity
			playlist = Podcast28906_PlaylistManager.getCurrentPlaylist();
		}
		
		// Set initial track
		if (playlist != null)
		{
			// A trackIndex from saved state or an earlier start is shown again; otherwise the
			// launch intent's TRACK_INDEX picks the episode.
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}				
			}
		}
		
		// Get the play mode from the settings
		playMode = PodcastPreferences.getDefaultPlayMode(this);
			
		// Bind to audio service
		if (!audioBound && !audioConnecting)
		{
			// bindService does not deliver the START intent to onStartCommand; BIND_AUTO_CREATE
			// creates the service for the binding.
			audioConnecting = true;

			Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to audio cache service
		if (!cacheBound && !cacheConnecting)
		{
			// The cache service is both started and bound, so it keeps running after this activity
			// unbinds in onStop.
			cacheConnecting = true;
			
			Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound)
		{
			// If already connected to the cache, do an explicit merge in case state has changed since last access
	    	if (cacheService != null)
	    	{
	    		// Already bound: the file pair is applied again so state written while the
	    		// activity was stopped is merged.
	    		cacheService.setCurrentFile("audio_cache.dat");
	    		cacheService.mergeFile("Podcast28906_cache.dat");
	    	}
		}
		
		// Receivers register only when null, so a second onStart without onStop cannot register
		// twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver (audioReceiver, filter);
		}		
		
		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver (downloadReceiver, filter);
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver (cacheReceiver, filter);
		}
		
		// Get the current position and set the seek bar
		updateSeekBar();
	}
	
	/**
	 * Saves the cache while cacheService is still set, then unbinds both services, removes the
	 * receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the cache data
		AudioCacheService.requestSave(this, cacheService);
		
		// A bind still in flight is unbound as well, since bindService already registered the
		// connection.
		if (audioBound || audioConnecting)
		{
			// Unbind from audio service
			unbindService(audioConnection);
			audioBound = false;
			audioConnecting = false;
			audioService = null;
		}

		if (cacheBound || cacheConnecting)
		{
			// Unbind from audio cache service
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared so showStatus, showCacheStatus and getSeekBar look the views up again after the
		// next start.
		statusText = null;
		seekBar = null;
		
		// The blink task runs again once the service reports the paused episode after a restart
		stopBlinking();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// Call to the base class onPause
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		// Call to the base class onResume
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Call to the base class onRestoreInstanceState
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private MenuItem gotoTrackItem;
	
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	
	/**
	 * Inflates the options menu and keeps the items that onPrepareOptionsMenu, updateMenuItems and
	 * updateGotoTrackItem toggle.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Show the share item only if sharing is enabled
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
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
			// With sharing off the item is removed rather than hidden.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
				menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Recomputes visibility whenever the menu is prepared, which supportInvalidateOptionsMenu
	 * triggers.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Make the goto track menu visible if the bookmark is valid
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				// See if the bookmarked track is for the currently playing playlist
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					// Make sure the bookmark is not on this track
					int bookMark = playlist.getCurrentIndex();
					// Example: playlist current index 4 with track 2 shown makes the item visible;
					// an index of -1 or 2 hides it.
					gotoTrackItem.setVisible(bookMark != -1 && bookMark != trackIndex);
				}
				else
					gotoTrackItem.setVisible(false);
			}
			else
				gotoTrackItem.setVisible(false);
		}
		
		// Without downloads enabled, a cache service or a playlist, all three cache items are
		// hidden.
		if (s_downloadsEnabled && cacheService != null && playlist != null)
		{
			String file = getCurrentFile();
			
			AudioItem audioItem = playlist.getItem(trackIndex);
        	// cacheable means a cacheable item not yet in the cache; Download needs canDownload
        	// too, Cancel needs QUEUED or DOWNLOADING.
        	boolean cacheable = audioItem != null && audioItem.isCacheable() && !cacheService.isCached(file);
        	
			if (downloadItem != null)
			{
				downloadItem.setVisible(cacheable && canDownload(file));
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(cacheable && isQueuedOrDownloading(file));
			}
			
			if (deleteItem != null)
			{
				// Delete needs a cacheable item whose file is in the cache.
				deleteItem.setVisible(audioItem != null && audioItem.isCacheable() && cacheService.isCached(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Options items mirror the long-press ones; download, cancel and delete all act on
	 * getCurrentFile().
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		// Jumps to the playlist's current index; -1 shows a toast instead.
		case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
						showTrack(index);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.download:
			if (cacheService != null)
				cacheService.downloadFile (getCurrentFile(), false);
			else
			{
		        intent = new Intent ("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
		        intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
		        startService(intent);
			}
			return true;
		case R.id.cancel_download:
			if (cacheService != null)
				cacheService.cancelDownload (getCurrentFile());
			return true;
		case R.id.delete:
			if (cacheService != null)
				cacheService.deleteCachedFile (getCurrentFile());
			else
			{
		        intent = new Intent ("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		        intent.putExtra ("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
		        startService(intent);
			}
			return true;
		// Builds "title (details) uri" for the share sheet; with no playlist the activity title is
		// shared.
		case R.id.share:
			{
				String shareText = "";
				if (playlist != null)
				{
					// Get the playlist item info
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = pubDate != null && pubDate.length() > 0;

						// Example: title "T", artist "A", album "B" and a parseable date give "T
						// (A, B, date)"; album and date alone give "T (B, date)". A date
						// DateParser cannot read is left out.
						if (hasArtist || hasAlbum || hasDate)
						{
							String details = title + " (";
							
							if (hasArtist)
							{
								details += artist;
								if (hasAlbum)
									details += ", " + album;
								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasAlbum)
							{
								details += album;
								if (hasDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
									details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							 
							details += ")";
							title = details;
						}
						
						// The uri follows the title after a space; if no item is found, shareText
						// stays empty.
						shareText = title + " ";
						shareText += audioItem.uri;
					}
				}
				else
					shareText = getTitle().toString();
								
				// ACTION_SEND with text/plain lets the user pick any app that accepts plain text;
				// the text is wrapped by the listening_to format.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
			}
			return true;
		case R.id.stop:
			if (isPlaylistActive())
			{
		        intent = new Intent ("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		        startService(intent);
			}
			return true;
		case R.id.rewind:
			if (isPlaylistActive())
			{
				audioService.seekTo (0);
				
		        if (cacheService != null && playlist != null)
		        {
		        	AudioItem audioItem = playlist.getCurrentItem();
		        	if (audioItem != null)
		        		cacheService.setProgress2(audioItem.uri, 0);
		        }
				
				// Update the seekbar if it matches the current file
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);		// Make sure progress is up to date
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
			
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Only trackIndex is saved; the playlist is fetched from the manager again in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Call to the base class onSaveInstanceState
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the track index needed to re-show the current item
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28906_activity_title);
	}
	
	/**
	 * Central refresh for one episode: checks the index, stores it, fills the header texts, then
	 * syncs cache status, download bar, duration, saved position and menus, and, when bound, the
	 * controls with the service state. An index without an item leaves everything unchanged.
	 */
	private void showTrack(int trackIndex)
	{
		// Get info on the item to show
		if (playlist == null)
			return;
		
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;
			
		this.trackIndex = trackIndex;
		
		// Update the displayed episode details
		String title = audioItem.title;
		String description = audioItem.description;
		String pubDate;
		// A date DateParser cannot read is shown as the raw string; a parsed one becomes a span
		// relative to now.
		if (audioItem.date != null && audioItem.date.length() > 0)
		{
			// Convert publication date to relative time span
			Date date = DateParser.parse(audioItem.date);
			Date now = new Date();
			if (date != null)
				pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				pubDate = audioItem.date;
		}
		else
			pubDate = "";
		
		TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null)
		{
			titleTextView.setText(title);
		}
		
		// Update the "current/total" text view
		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex == -1 || playlist == null)
		{
			if (trackTextView != null)
				trackTextView.setVisibility(View.GONE);
		}
		else
		{
			// Shown numbers are 1-based. Example: trackIndex 0 in a 12-item playlist passes 1 and
			// 12 to x_of_y.
			String currentTotal = getString(R.string.x_of_y, new Integer(this.trackIndex + 1), playlist.size());
			if (trackTextView != null)
			{
				trackTextView.setText(currentTotal);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		
		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (pubDate != null && pubDate.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(pubDate);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else if (dateTextView != null)
			dateTextView.setVisibility(View.GONE);

		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null)
		{
			descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
		}

		// Get the artist data, if any
		String artist = "";
		
		TextView artistHeading = (TextView)findViewById (R.id.artist_heading);
		View artistLine = findViewById (R.id.artist_line);
		TextView artistControl = (TextView)findViewById (R.id.artist_text);
		
		if (artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
				
			if (artistControl != null)
			{
				artistControl.setText(artist);
				artistControl.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
				
			if (artistControl != null)
				artistControl.setVisibility(View.GONE);
		}
		
		// If this item is in cache then show the appropriate status
		updateCacheStatus(audioItem.uri);
		
		// The download bar stays visible only while the cache reports DOWNLOADING.
		CacheState state = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheState.NONE;
		if (state != CacheState.DOWNLOADING)
			hideDownloadProgress();
		
		// Update the total time text
		if (audioItem.duration > 0)
		{
			// The item's duration is in seconds while the seek bar works in milliseconds. Example:
			// 1500 seconds sets max 1500000.
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			
			// Set the seekbar maximum size
			if (getSeekBar() != null)
				seekBar.setMax(audioItem.duration * 1000);
		}
		
		// Restore the progress from the cache
		restoreProgress(audioItem.uri);
		
		// Enable/disable "Goto current track" option as appropriate
		updateGotoTrackItem();
		
		updateMenuItems();
		
		// Make sure the buttons match the current item index and state
		if (audioService != null)
		{
			// Buttons follow whether the service plays at all; the state branches below repeat
			// those of the STATE_CHANGED receiver.
			updatePlayPauseButtons(audioService.isPlaying());
			
			PlaybackState state1 = audioService.getState();
			if (state1 == PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
			}
			else if (state1 == PlaybackState.Paused)
			{
				startBlinking();
				showCacheStatus(CacheState.PAUSED);
			}
			else if (state1 == PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlinking();
				showCacheStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
			}
			else if (state1 == PlaybackState.Preparing)
			{
				stopBlinking();
				// Show the "buffering" status if we're streaming an item
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(this.trackIndex);
					if (item != null && item.isCacheable())
					{
						if (cacheService == null || !cacheService.isCached(item.uri))
							showStatus(getString(R.string.buffering));
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		String activitySubtitle = "Podcast (" + ActivityIds.getName(this, activityId) + ")";
	}
	
	/**
	 * False without a cache service, or for a file that is queued, downloading, downloaded or
	 * playing; NONE, CANCELLED, ERROR and PAUSED all allow a download.
	 */
	private boolean canDownload(String currentFile)
	{
		// Check if cache service is available
    	if (cacheService == null)
    		return false;
    	
    	// Check if file isn't already downloading/downloaded
    	CacheState status = cacheService.getItem(currentFile);
		return status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
	}
	
	private boolean isQueuedOrDownloading(String currentFile)
	{
		if (cacheService == null)
			return false;
		
    	CacheState status = cacheService.getItem(currentFile);
		return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
	}
	
	/**
	 * Finds the bar lazily and does nothing when the layout lacks it.
	 */
	private void hideDownloadProgress()
	{
    	if (downloadProgress == null)
    		downloadProgress = (ProgressBar)findViewById (R.id.download_progress);
    	if (downloadProgress != null)
    		downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * With no cache service the status text is left as it was.
	 */
	private void updateCacheStatus(String fileCookie)
	{
		// Update the status text for the specified file
		if (cacheService != null)
			showCacheStatus(cacheService.getItem(fileCookie));
	}
	
	/**
	 * STOPPED and READY blank the label; any other state shows the label from CacheState.getLabel.
	 */
	private void showCacheStatus(CacheState status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
	
	private void updateMenuItems()
	{
		// Enable or disable menu items based on the cache state of the current file
		
		boolean invalidate = false;
		AudioItem audioItem;
		
		// Without a cache service or playlist, any visible cache item is hidden.
		if (cacheService == null || playlist == null)
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible (false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible (false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}

			if (invalidate)
				supportInvalidateOptionsMenu();

			return;
		}
		
		String file = getCurrentFile();

		// See if the episode can be cached
		audioItem = playlist.getItem(trackIndex);
    	boolean cacheable = audioItem != null && audioItem.isCacheable() && !cacheService.isCached(file);
		
		if (downloadItem != null)
		{
			boolean visible = downloadItem.isVisible();
			// Visibility is compared first, so an unchanged item does not cause
			// supportInvalidateOptionsMenu and repeated broadcasts do not rebuild the menu.
			if (visible != (cacheable && canDownload(getCurrentFile()))) 
			{
				downloadItem.setVisible(cacheable && canDownload(getCurrentFile()));
				invalidate = true;
			}
		}
		
		if (cancelDownloadItem != null)
		{
			boolean visible = cancelDownloadItem.isVisible();
			if (visible != (cacheable && cacheService != null && cacheService.getItem(file) == CacheState.DOWNLOADING))
			{
				cancelDownloadItem.setVisible(cacheable && cacheService != null && cacheService.getItem(file) == CacheState.DOWNLOADING);
				invalidate = true;
			}
		}
		
		if (deleteItem != null)
		{
			boolean visible = deleteItem.isVisible();
			if (visible != (audioItem != null && audioItem.isCacheable() && cacheService.isCached(getCurrentFile())))
			{
				deleteItem.setVisible(audioItem != null && audioItem.isCacheable() && cacheService.isCached(getCurrentFile()));
				invalidate = true;
			}
		}
			
		if (invalidate)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * true shows pause, hides play and routes taps on the buttons area to pause; false does the
	 * opposite.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Swap the displayed buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	private void setCurrentTime(String text)
	{
		if (timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}
	
	private void setTotalTime(String text)
	{
		if (timeTotal == null)
			timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(text);
	}
	
	/**
	 * Started on Paused states by the receiver, showTrack and the audio connection.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	/**
	 * Forces the time visible because the timer may stop right after an invisible tick.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
			if (timeCurrent != null)
				timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows goto-track when the service holds this playlist and its current index differs from the
	 * shown track; the menu is invalidated only on a change.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();

			// See if the bookmarked track is for the active playlist
			boolean showIt = audioService != null &&
				trackIndex != -1 && isPlaylistActive() &&
				(playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (visible != showIt)
			{
				gotoTrackItem.setVisible(showIt);

				// Refresh the options menu
				supportInvalidateOptionsMenu ();
			}
		}
	}
		
	/**
	 * The service holds this playlist, on any track.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * The service holds this playlist and its trackIndex equals the shown one.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null && 
				  playlist != null &&
				  playlist.isSamePlaylist(audioService.getPlaylist()) &&
				  audioService.trackIndex == trackIndex;
	}
	
	/**
	 * Starts the shown episode. When bound, the service gets this playlist first so the PLAY
	 * intent's TRACK_INDEX refers to it. Local files and assets play directly; remote, non-live,
	 * cacheable items play from the cache, stream in STREAM mode, or otherwise start a download.
	 */
	private void playEpisode(PlayMode mode)
	{
		// Check if valid playlist index
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Playing counts as autoplay
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
	        	audioService.setActive (true);
			}
			
			// Check if a local playback
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isLocalFile() || audioItem.isAsset())
				{
					Intent intent = new Intent ("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			        
			        // The seek bar's progress in milliseconds becomes SEEK_TO and the stored
			        // position, so playback starts where the bar shows.
			        int seekValue = getSeekPosition();
			        intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekValue);
			        
		        	if (cacheService != null)
		        		cacheService.setProgress2(audioItem.uri, seekValue);
			        
			        showCacheStatus(CacheState.PLAYING);
			        
					startAndBind(intent);
				}
				else
				{
					if (!audioItem.isLiveStream() && audioItem.isCacheable())
					{
						if (cacheService != null)
						{
							if (cacheService.isCached(audioItem.uri))
							{
								// Play completed item
						        Intent intent = new Intent ("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
						        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

						        int seekValue = getSeekPosition();
						        intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekValue);
						        
					        	if (cacheService != null)
					        		cacheService.setProgress2(audioItem.uri, seekValue);
					        	// STREAMING is shown when the service already has this file and
					        	// reports streaming; otherwise PLAYING.
					        	showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
					        	
						        startAndBind(intent);
							}
							else if (mode == PlayMode.STREAM)
							{
								// Stream the item rather than download it
						        Intent intent = new Intent ("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
						        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
						        
						        int seekValue = getSeekPosition();
						        intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekValue);
						        
					        	if (cacheService != null)
					        		cacheService.setProgress2(audioItem.uri, seekValue);
						        // PLAYING is shown when the service already plays this file from
						        // the cache; otherwise STREAMING.
						        showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);

						        startAndBind(intent);
							}
							else if (canDownload(audioItem.uri))
							{
								// Tell the cache service to start downloading
								String uri = audioItem.uri;
								// An empty uri starts nothing.
								if (uri != null && uri.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										// Set the position
										cacheService.setProgress2(audioItem.uri, getSeekPosition());
										// The current bar position is stored before the download
										// request, and a false result from downloadFile is
										// reported with a toast.
										if (!cacheService.downloadFile(uri, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * 0 when there is no seek bar.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	
	/**
	 * Empty strings never match, so the "" getCurrentFile returns when nothing is shown cannot
	 * match an incoming uri.
	 */
	private boolean isCurrentFile(String fileCookie)
	{
		return fileCookie != null && fileCookie.length() > 0 && fileCookie.equals(getCurrentFile());
	}
	
	/**
	 * Uri of the shown episode, or "" when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile()
	{	
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		
		return "";
	}
	
	/**
	 * Only the shown track pauses: the cache status is set to PAUSED first, then the PAUSE intent
	 * goes out, and the state broadcast that follows updates the buttons.
	 */
	private void pausePlayback()
	{
		// Pause if this is the pause button for the item matching the current playlist
		if (audioService != null && playlist != null)
		{
			boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
			if (isActive && audioService.trackIndex == trackIndex)
			{
				// Put the cache service into a paused state
				if (cacheService != null)
					cacheService.setStatus(getCurrentFile(), CacheState.PAUSED);

		        Intent intent = new Intent ("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		        startService(intent);
			}
		}
	}
	
	/**
	 * Starting keeps the service running apart from any binding; when already bound, only the seek
	 * bar is refreshed.
	 */
	private void startAndBind(Intent intent)
	{
		// Send the intent to start/play the current track in service's player
        startService(intent);
        
		// Bind to the audio service in order to receive state updates
		if (!audioBound)
		{
			// The PLAY intent doubles as the bind intent, and audioConnecting is set so onStop
			// unbinds even before the connection arrives.
			audioConnecting = true;
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}
	
	private void showStatus(String text)
	{
		if (statusText == null)
			statusText = (TextView)findViewById (R.id.status_text);
		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Only a positive stored position moves the seek bar; 0 or less leaves it as it was.
	 */
	private void restoreProgress(String uri)
	{
		if (cacheService != null)
		{
			int seekTo = cacheService.getIndex(uri);
			if (seekTo > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekTo);
					setCurrentTime(TimeFormatter.formatMillis(seekTo));
				}
			}
		}
	}
	
}
