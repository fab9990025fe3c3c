/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, a status line
 * and download actions, and keeps them in step with two bound services: an audio player service
 * and an audio cache service. onStart picks the playlist and track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers, so every start is undone by the matching stop. showTrack fills the
 * views for trackIndex. Playback, position, download and cache broadcasts update those same views
 * only when they concern the file returned by getCurrentFile. Taps on the buttons, the context
 * menu and the options menu reach the services by direct calls while bound, or as service intents
 * when the cache service is not bound yet.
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

import com.mivorio.dev137436.app386011.CacheItem.CacheState;

import java.util.Date;

/**
 * The fields below hold the service references, the bind flags and views that are looked up
 * lazily, all shared by the lifecycle methods, the three receivers and the menu handlers.
 */
public class Podcast9115_Episode extends com.mivorio.dev137436.app386011.MivorioActivity {

	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	protected boolean isDetailActivity() { return true; }

	/**
	 * One checker shared by every instance of this screen; isParentReachable passes it this
	 * activity and the key "material" as they stand.
	 */
	private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	/**
	 * Parent class names come from a string array resource rather than from code, so they can
	 * change without touching this class.
	 */
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Starts at -1 and is looked up once in onCreate; showTrack only uses it to build the
	 * analytics type name.
	 */
	int activityId = -1;

	/**
	 * -1 means no track is shown yet. showTrack sets it only after the playlist has an item at
	 * that index. It is saved under "Track" in onSaveInstanceState, and getCurrentFile and every
	 * "is this my track" check read it.
	 */
	private int trackIndex = -1;
	/**
	 * STREAM until onStart replaces it with the user's default from PodcastPreferences. The play
	 * button and the plain play context entry use it; the stream entry always passes STREAM.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

    // Action bar elements
    private MenuItem gotoCurrentItem;
    /**
     * These menu items stay null until onCreateOptionsMenu runs, so every method that touches them
     * checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    // Audio controls
    private AudioService audioService;
    /**
     * Receives the audio service's local broadcasts. onStart registers it and onStop unregisters
     * it, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Each action is matched by its full string, and extras are read under keys with the same
		 * prefix; an action matching none of the branches is ignored.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");

				// Only update the display if we're playing the currently loaded playlist
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameItem(playlist.getCurrentItem())) {

					// The extra must name an AudioService.PlaybackState constant. Enum.valueOf
					// throws for a null or unknown name, and nothing here catches that.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					// The pause button appears only for Playing; Paused, Stopped and Preparing all
					// show the play button.
					updateControls(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						refreshSeekBar();
						stopBlinking();
						// resolveCacheStatus prefers the cache's own state for this file. A file
						// the cache reports as DOWNLOADED keeps that label while it plays, and
						// PLAYING is shown only when the cache reports NONE or is unbound.
						CacheState cacheState = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
						setStatusState(cacheState);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						// While paused, blinkTask toggles the status text on each run so the
						// PAUSED label flashes.
						startBlinking();
						setStatusState(CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						// Stopped puts the seek bar and the current time back to zero; the saved
						// progress in the cache is left as it is.
						resetSeekBar();
						stopBlinking();
						CacheState cacheState = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
						setStatusState(cacheState);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						// Blinking stops, and the buffering message appears only for a cacheable
						// item that the cache does not hold yet, because a cached file plays from
						// local storage.
						stopBlinking();
						// If preparing to stream, set message accordingly, unless already cached
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isCacheable()
									&& (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The "go to current track" item is recomputed only on Playing, when the
					// service's current index may differ from the displayed track.
					AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
					if (currentState == AudioService.PlaybackState.Playing) {
						updateGotoItemVisibility();
					}
				}
				else {
    				// A broadcast for another player type, another playlist or another track
    				// resets this screen to a stopped look, with zero position, the play button
    				// shown and no blinking, because the service's state belongs to a different
    				// item.
    				resetSeekBar();   
    				updateControls(false);
    				stopBlinking();
				}
			}

			else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates arrive for whatever file the service plays; isCurrentFile
				// filters out every file but the displayed one.
				String file = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");

				if (isCurrentFile(file)) {
					// The seek position is in milliseconds, matching the seek bar max set in
					// showTrack and refreshSeekBar. A missing extra counts as 0.
					int seekPos = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatMillis(seekPos));
					}
					// The position is also stored as the file's saved progress, which
					// restoreSeekProgress and refreshSeekBar read back later, so a returning user
					// resumes where playback reached.
					if (audioCacheService != null) {
						audioCacheService.setProgress2(file, seekPos);
					}
				}
			}
			
			else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text isn't shown on this screen
			}
			
			else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. showTrack leaves the screen unchanged for any index
				// the playlist has no item for.
				int trackNumber = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
				// The service moved to another track of this playlist, so the screen follows it.
				if (trackNumber != trackIndex && isPlaylistActive()){
					showTrack(trackNumber);
				}
			}
			
			else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
				// Error broadcasts change the status line only while the audio service is bound.
				if (audioService != null) {
					setStatusState(CacheState.ERROR);
				}
			}

		}
		
	}

	// File cache
	private AudioCacheService audioCacheService;
    
    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    // Views
    private TextView currentTimeText;
    /**
     * The views are found with findViewById on first use. onStop clears statusText and seekBar so
     * they are looked up again after the next start.
     */
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * blinkTask flips this flag on each run, alternating the status text between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;

    // Playlist
    private Playlist playlist;
    
    /**
     * Shared by all instances; it gates the download entries of the context menu and the
     * download-related items in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    
    // State flags
    private boolean audioBindPending, audioBound;
    /**
     * The pending flags are set just before bindService and the bound flags in onServiceConnected.
     * onStop unbinds when either flag is set, so a bind that has not connected yet is undone too.
     */
    private boolean cacheBindStarted, cacheBound;
  
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
     * onCreate must have run before either of them.
     */
    private LocalBroadcastManager broadcastManager;
    
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast9115_activity_title); 
	}
	
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	
    /**
     * toolbarColor remembers the last swatch colour. toolbarTintColor starts from a fixed ARGB
     * value and is replaced by applyToolbarColor.
     */
    private int toolbarColor;
    private int toolbarTintColor = 0xDFFFFFFF;
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    /**
     * A colour of -1 leaves the control and header backgrounds unchanged; the tint is always
     * passed on, and there -1 means the tint comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
    	if (color != -1) {
    		toolbarColor = color;

    		LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
    	}
    	applyToolbarColor(tintColor);
    }
    
    // A tint of -1 means: take the tint from the toolbar theme
    private void applyToolbarColor(int tintColor) {
    	
    	// When the toolbar_theme attribute resolves to 0, the tint keeps its previous value, so
    	// the fixed default or the last swatch tint stays in use.
    	if (tintColor == -1) {
			int toolBarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        	if (toolBarTheme != 0) {
        		int toolbarThemeContext = ThemeUtils.resolveThemeValue(this, toolBarTheme);
        		toolbarTintColor = ThemeUtils.getTextColor(toolbarThemeContext);
			}
    	}
    	else {
    		toolbarTintColor = tintColor;
    	}
    
    	{
	        // SRC_IN replaces the icon's colours with the tint while keeping the icon's alpha, so
	        // the play and pause shapes keep their outline in the new colour.
	        ImageView img = (ImageView)findViewById(R.id.play);
	        if (img != null) {
	        	img.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
	        }
    	}
    	{
	        ImageView img = (ImageView)findViewById(R.id.pause);
	        if (img != null) {
	        	img.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
	        }
    	}
        
        // The time, status, track and date texts take the same tint so that they read well on the
        // swatch background set in onToolbarSwatchReady.
        TextView text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
        	text.setTextColor(toolbarTintColor);
        }
        
        text = (TextView)findViewById(R.id.status_text);
        if (text != null) {
        	text.setTextColor(toolbarTintColor);
        }
        
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
        	text.setTextColor(toolbarTintColor);
        }

        text = (TextView)findViewById(R.id.track_text);
        if (text != null) {
        	text.setTextColor(toolbarTintColor);
        }
        
        text = (TextView)findViewById(R.id.date_text);
        if (text != null) {
        	text.setTextColor(toolbarTintColor);
        }
    }

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_episode_main);		
	}
	
    /**
     * Builds the views, wires the buttons and sets the theme tint. The playlist and track are
     * mostly resolved later in onStart, which also runs after this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast9115_activity_title);

        ViewStub stub;
        
        // The controls stub is replaced by the episode_controls layout. -1 equals View.NO_ID, so
        // the inflated root keeps the id from its own layout instead of taking the stub's id.
        stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(-1); 
			if(stub.inflate() == null){
				stub.setVisibility(View.GONE);
			}
		}

        // Both buttons get click listeners and are registered for the context menu, so a long
        // press opens onCreateContextMenu.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        
        if (controlsView == null) controlsView = findViewById(R.id.buttons);
        
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}
		
		// The id is looked up only once; later calls to onCreate on the same instance keep it.
		if (activityId == -1) {
			activityId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast9115");
		}

        // Restores the index written under "Track" by onSaveInstanceState. showTrack runs here
        // only if a playlist is already set; otherwise onStart shows the restored index once it
        // has fetched the playlist.
        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt("Track");
        	if (playlist != null && trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        }
        
		// The playlist is reloaded from the playlist manager before the intent's TRACK_INDEX is
		// shown; a missing extra gives -1, which showTrack ignores when the playlist has no item
		// there.
		if (playlist != null && trackIndex == -1) {
        	Intent i = getIntent();
        	if (i != null) {
				int track = i.getIntExtra("TRACK_INDEX", -1);
		        playlist = Podcast9115_PlaylistManager.getCurrentPlaylist();
	        	showTrack(track);
        	}
        }

        // The ad layout may be missing from the content view; AdLoader receives whatever
        // findViewById returned.
        LinearLayout lin = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, lin);
		
		// While this screen is in front, the hardware volume keys change the music stream instead
		// of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        // -1 asks applyToolbarColor to take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch tint.
        applyToolbarColor(-1);
    }
    
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blinking task so it does not keep repeating after the activity is destroyed.
        blinkTask.stop();
    }
    
    /**
     * setIntent matters because onStart reads getIntent for TRACK_INDEX. The playlist is replaced
     * only when the manager has one, and a missing track (-1) leaves the current display
     * unchanged.
     */
    protected void onNewIntent(android.content.Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
        	Playlist activePlaylist = Podcast9115_PlaylistManager.getCurrentPlaylist();
        	if (activePlaylist != null) {
        		playlist = activePlaylist;
        	}
        	int track = intent.getIntExtra("TRACK_INDEX", -1);
        	if (track != -1) {
				showTrack(track);
			}
    	}
    }
    
    /**
     * Makes index the displayed track and refills every view from its AudioItem: title, "X of Y",
     * date, description, cache status, total time, saved seek position and menu visibility. When
     * the audio service is bound, it also sets the controls and status for the service's state.
     * Without a playlist, or with an index that has no item, trackIndex and all views stay
     * unchanged.
     */
    private void showTrack(int index) {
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
	    
	    // A date that DateParser cannot parse is shown as its raw string. A parsed date becomes a
	    // phrase relative to now with minute resolution, and FORMAT_NUMERIC_DATE makes older dates
	    // appear as numeric dates.
	    String dateStr = "";
	    if (item.date != null && item.date.length() > 0) {
	    	Date date = DateParser.parse(item.date);
	    	Date currentDate = new Date();
	    	if (date != null) {
				dateStr = DateUtils
						.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_NUMERIC_DATE)
						.toString();    	
	    	} else {
	    		dateStr = item.date;
	    	}
	    }
	    
        {
	        TextView textview = (TextView)findViewById(R.id.title_text);
	        if (textview != null) {
		        textview.setText(title);
	        }
        }

        // Song X of Y
        {
	        TextView songNumberText = (TextView)findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// The first argument is 1-based: trackIndex 0 in a 12-item playlist gives the
				// arguments 1 and 12.
				String songNumberStr = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		        if (songNumberText != null) {
		        	songNumberText.setText(songNumberStr);
		        	songNumberText.setVisibility(View.VISIBLE);
		        }
			} else {
		        if (songNumberText != null) {
		        	songNumberText.setVisibility(View.GONE);
		        }
			}
        }
        // Date
        {
	        TextView textview = (TextView)findViewById(R.id.date_text);
			// An empty date string hides the date view instead of leaving an empty line.
			if (dateStr != null && dateStr.length() > 0) {
		        if (textview != null) {
		        	textview.setText(dateStr);
		        	textview.setVisibility(View.VISIBLE);
		        }
			} else {
			    if (textview != null) {
			        textview.setVisibility(View.GONE);
			    }
			}
        }
        
        {
			TextView textview = (TextView) findViewById(R.id.description_text);
			if (textview != null) {
				// Only a null description is replaced by the no_description text; an empty
				// description is shown as it is.
				textview.setText(description == null ? getString(R.string.no_description)
						: description);
			}
		}

        {
        	// The artist heading, its divider line and the artist text are shown or hidden
        	// together as one group.
        	TextView heading = (TextView)findViewById(R.id.artist_heading);
        	View headingLine = findViewById(R.id.artist_line);
        	TextView text = (TextView)findViewById(R.id.artist_text);
        	if ("".length() > 0) {
	        	if (heading != null) {heading.setVisibility(View.VISIBLE);}
	        	if (headingLine != null) {headingLine.setVisibility(View.VISIBLE);}
	        	if (text != null) {
	        		text.setText("");
	        		text.setVisibility(View.VISIBLE);
	        	}
        	}
        	else {
	        	if (heading != null) {heading.setVisibility(View.GONE);}
	        	if (headingLine != null) {headingLine.setVisibility(View.GONE);}
	        	if (text != null) {text.setVisibility(View.GONE);}
        	}
        }

        // Download status
        updateCacheStatus(item.uri);
               
        // The download progress bar stays visible only while the cache reports DOWNLOADING for
        // this file. While the cache is unbound the state counts as NONE, so the bar is hidden.
        String currentFile = item.uri;
        CacheState currentState = audioCacheService != null ? audioCacheService.getItem(currentFile) : CacheState.NONE;
        if (currentState != CacheState.DOWNLOADING) {
        	hideDownloadProgress();
        }
        
        // The item's duration is in seconds and the seek bar works in milliseconds: 1800 s gives a
        // max of 1,800,000. A duration of 0 or less leaves the previous total time and max in
        // place.
        if (item.duration > 0) {
        	setTotalTime(TimeFormatter.formatSeconds(item.duration));
        	if (getSeekBar() != null) {
        		seekBar.setMax(item.duration * 1000);
        	}        	
        }
        
        // This restores the position saved for this file, after the max is set.
        restoreSeekProgress(item.uri);
        
        updateGotoItemVisibility();
        updateDownloadMenuItems();
        
        // This repeats the receiver's state handling, so a track shown while the service is
        // already playing or paused gets the same controls and status as if a broadcast had just
        // arrived.
        if (audioService != null) {
            updateControls(audioService.isPlaying());
	    
	        AudioService.PlaybackState state = audioService.getState();
	        
	    	if (state == AudioService.PlaybackState.Playing) {
	    		refreshSeekBar();
	    		stopBlinking();
	    		CacheState cacheState = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
	    		setStatusState(cacheState);
	    	}
	    	else if (state == AudioService.PlaybackState.Paused) {
	    		startBlinking();
	    		setStatusState(CacheState.PAUSED);
	    	}
	    	else if (state == AudioService.PlaybackState.Stopped) {
	    		resetSeekBar();
	    		stopBlinking();
	    		CacheState cacheState = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
	    		setStatusState(cacheState);
	    	}
	    	else if (state == AudioService.PlaybackState.Preparing) {
	    		stopBlinking();
	    		// If preparing to stream, set message accordingly, unless already cached
	    		if (playlist != null) {
	    			AudioItem selectedTrack = playlist.getItem(trackIndex);
	    			if (selectedTrack != null && selectedTrack.isCacheable()
	    					&& (audioCacheService == null || !audioCacheService.isCached(selectedTrack.uri))) {
	    				setStatusMessage(getString(R.string.buffering));
	    			}
	    		}
	    	}
        }
        String analyticsTitle = getActivityTitleForAnalytics();
		String analyticsType = "Podcast (" + ActivityIds.getName(this, activityId) + ")";
    }

	/**
	 * When the superclass signals a delayed ad load, the same ad layout as in onCreate is loaded
	 * again.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout lin = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, lin);
	}

    /**
     * The superclass may already have added an entry with the same id, so an item is added only
     * when findItem finds none. All entries go into group 0 with order 0.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringResourceId) {
		MenuItem foundItem = menu.findItem(itemId);
		if (foundItem == null) {
			menu.add(0, itemId, 0, stringResourceId);
		}
	}
    
    /**
     * Builds the long-press menu for the play button, the pause button and the controls area.
     * Nothing past the header is offered until the cache service is bound and a playlist is set.
     * The numeric ids 11 to 19 are matched in onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
        	return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}

		// Check whether item is an episode to download, or (other) link
    	AudioItem currentItem = playlist.getItem(trackIndex);
    	// The first branch is for items that are missing, not cacheable or already cached, and it
    	// offers playback entries only. The second branch is for cacheable items not yet cached,
    	// and it adds download, cancel and stream entries.
    	if (currentItem == null || !currentItem.isCacheable() || audioCacheService.isCached(getCurrentFile())) {

    		if (audioService == null) {
    			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
    				addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
    			}
    		}
    		else {
	    		// Play is offered unless this very track is playing; pause only while it plays;
	    		// stop while it plays or is paused.
	    		if (!isCurrentTrackActive() || !audioService.isPlaying()) {
	    			addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
	    		}    			
    			
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
    			
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
    		}
    		
    		// Rewind is offered only when the seek bar is past 0; this branch returns before the
    		// shared rewind and delete checks at the end.
    		if (seekBar != null && seekBar.getProgress() > 0) {
    			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
    		}
    		
    		if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
    		
    		return;
    	}
    	else {

			// The download entries need both the static switch and canDownload, which is false for
			// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING files.
			if (downloadsEnabled && canDownload(getCurrentFile())) {

    			addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
    			addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
			}
    		
			// Show cancel option when downloading
			if (isDownloadInProgress(getCurrentFile())) {
				addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			// Show stream option when not downloading, streaming, downloaded
			{
		    	// Stream is offered for every cache state except STREAMING, DOWNLOADING,
		    	// DOWNLOADED, PLAYING and PAUSED, so it appears again after CANCELLED or ERROR.
		    	boolean show = false;
		    	String currentFile = getCurrentFile();
		    	CacheState currentState = audioCacheService != null ? audioCacheService.getItem(currentFile) : CacheState.NONE;
		    	
		    	if (currentState != CacheState.STREAMING
		    			&& currentState != CacheState.DOWNLOADING
		    			&& currentState != CacheState.DOWNLOADED) {
		    		if (currentState != CacheState.PLAYING && currentState != CacheState.PAUSED) {
		    			show = true;
		    		}
				}
		    	
		    	if (show) {
		    		addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
		    	}
			}
			
			// isCurrentTrackActive is false while the audio service is unbound, so the && stops
			// before audioService is used.
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
			}
			
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
    	}
    	
		// Reached only from the second branch; it adds rewind and delete under the same conditions
		// the first branch uses.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
		}
        
    	if (audioCacheService.isCached(getCurrentFile())) {
			addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
		}
    }

    /**
     * Carries out the entries added by onCreateContextMenu. Most cases return true at once; play
     * (15), stream (14) and download-and-play (11) with an item break out of the switch and reach
     * the final return true. Unknown ids go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) { 
		Intent intent;
    	switch (item.getItemId()) {
	        // Rewind seeks the service to 0 and stores 0 as saved progress for the playlist's
	        // current item. The seek bar resets only when that is also the displayed track.
	        case 18:
	    		if (isPlaylistActive()) {
	    			audioService.seekTo(0);
	    			if (audioCacheService != null && playlist != null) {
	    				AudioItem currentItem = playlist.getCurrentItem();
	    				if (currentItem != null) {
	    					audioCacheService.setProgress2(currentItem.uri, 0);
	    				}
					}
	    			if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
							return true;
						}
					}
	    		}
	    		return true;
	    		
	        // Stop goes to the audio service as an intent and only when this screen's playlist is
	        // the one the service holds.
	        case 17:
	    		if (isPlaylistActive()) {
	    			intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(intent);
	    			return true;
	    		}
	    		return true;
	    		
	        // Pause is sent only for the displayed track; otherwise the entry is consumed without
	        // effect.
	        case 16:
	    		if (isCurrentTrackActive()) {
	    			pausePlayback();
	    			return true;
	    		}
	    		return true;
	    		
	        case 15:
	        	// Play the podcast using the selected PlayMode option
				playItem(playerMode);
	        	break;
	        	
	        case 14:
	        	// User opted for streaming only
	        	playItem(PlayMode.STREAM);
	        	break;
	        	
	        // Cancelling needs the bound cache service; while it is unbound the entry does
	        // nothing.
	        case 13:
	        	if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
	        	return true;
	        	
	        case 12:
	        	// When the cache service is bound, downloadFile is called directly with false; the
	        	// intent in the else branch carries AUTOPLAY false for the unbound case.
	        	if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFile(), false);
				}
				// If service/cache hasn't bound yet, start download without autoplay
				else {
		            intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
		            intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
		            startService(intent);
				}
	        	return true;
	        	
	        case 11:
	        	// Play once downloaded
	        	if (playlist != null) {
	        		AudioItem currentItem = playlist.getItem(trackIndex);
	        		if (currentItem != null) {
		    	        // A fresh request code keeps this PendingIntent from matching an earlier
		    	        // one with an equal intent, which PendingIntent would otherwise reuse. The
		    	        // intent is passed to the cache service to start playback once the file
		    	        // has downloaded.
		    	        int requestCode = RequestCodes.next();
		    	        PendingIntent pendingIntent = Podcast9115.createPlayIntent(this, playlist,
								trackIndex, currentItem.title, requestCode);
		        		
	        			if (audioCacheService != null) {
			    			audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
		        		}
	        			// If service/cache hasn't bound yet, start download in autoplay mode
	        			else {
		    	            Intent intent2 = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
		    	            intent2.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
		    	            intent2.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
		    	            intent2.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", pendingIntent);
		    	            startService(intent2);
	        			}
	        			// With a playlist and an item, the case breaks out of the switch; without
	        			// them it returns true having done nothing.
	        			break;
	        		}
				}				
	        	return true;
	        // Deleting works the same way as downloading: a direct call while the cache service is
	        // bound, otherwise a DELETE intent with the file's uri.
	        case 19:
	        	if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				}
	        	else {
		            intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
		            startService(intent);
	        	}
	        	return true;
	        	
	        default:
	    		return super.onContextItemSelected(item);
		}
		String analyticsTitle = getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * finish is called before super.onBackPressed, so leaving by back always ends this activity.
	 */
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Returns the uri of the displayed track, or an empty string when there is no playlist or no
	 * item at trackIndex. Every broadcast filter and cache call keys on this value.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	/**
	 * Null and empty names are rejected before the comparison, so no broadcast counts as current
	 * while no track is shown.
	 */
	private boolean isCurrentFile(String file) {
		String currentFile = getCurrentFile();
		return file != null && file.length() > 0 && file.equals(currentFile);
	}

	/**
	 * The cache's state wins unless it is NONE or the cache is unbound. For example, DOWNLOADED
	 * with a fallback of PLAYING gives DOWNLOADED, and NONE with the same fallback gives PLAYING.
	 */
	private CacheState resolveCacheStatus(String file, CacheState status) {
		CacheState cacheStatus = audioCacheService != null ? audioCacheService.getItem(file) : CacheState.NONE;
		return cacheStatus != CacheState.NONE ? cacheStatus : status;
	}
    
	/**
	 * Does nothing while the cache service is unbound, leaving the status line as it was.
	 */
	private void updateCacheStatus(String file) {
		if (audioCacheService != null) {
			CacheState cacheStatus = audioCacheService.getItem(file);
			setStatusState(cacheStatus);
		}
	}
	
	/**
	 * False while the cache service is unbound. Otherwise only QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING block a download; for example CANCELLED, ERROR and NONE allow one.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheState cacheStatus = audioCacheService.getItem(file);
		return cacheStatus != CacheState.QUEUED
				&& cacheStatus != CacheState.DOWNLOADING
				&& cacheStatus != CacheState.DOWNLOADED
				&& cacheStatus != CacheState.PLAYING;
	}
	
	/**
	 * The saved progress is in milliseconds, and only values above 0 are applied, so a track never
	 * played keeps whatever the seek bar already shows.
	 */
	private void restoreSeekProgress(String file) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getIndex(file);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}
	
	/**
	 * Used as SEEK_TO when playback starts, so the service begins where the seek bar shows; it
	 * returns 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * The progress bar is looked up on first use, the same way FileDownloaderReceiver does, so
	 * either may find it first.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A queued download counts as in progress just like a running one, which lets the cancel entry
	 * appear before any bytes arrive.
	 */
	private boolean isDownloadInProgress(String file) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheState cacheState = audioCacheService.getItem(file);
		return cacheState == CacheState.QUEUED
				|| cacheState == CacheState.DOWNLOADING;
	}
	
    /**
     * A tap plays the displayed track in the user's default play mode, which onStart reads from
     * the preferences.
     */
    private class PlayClickListener implements View.OnClickListener {

		public void onClick(View view) {
			playItem(playerMode);
			String analyticsTitle = getActivityTitleForAnalytics();
		}
    	
    }
    private PlayClickListener playClickListener = new PlayClickListener();
    
    /**
     * A tap pauses only when the service is playing the displayed track; see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {

		public void onClick(View v) {
			pausePlayback();
		}
    	
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Created when the activity is built on the main thread, so its delayed runnables update views
     * on that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * The cache entry is marked PAUSED before the PAUSE intent goes out, so the cache's status for
     * the file already reads paused when the service's broadcast arrives.
     */
    private void pausePlayback() {
    	if (isCurrentTrackActive()) {
			if (audioCacheService != null) {
				String currentFile = getCurrentFile();
				audioCacheService.setStatus(currentFile, CacheState.PAUSED);
			}
	    	Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	    	startService(intent);
		}
    }

	/**
	 * True only when the service holds this playlist and sits on the displayed track; false
	 * whenever the audio service is unbound.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

    /**
     * Looser than isCurrentTrackActive: the service only has to hold this playlist, whatever its
     * track, which is what stop and rewind need.
     */
    private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * Undoes everything onStart set up, so a later onStart can bind and register again.
	 */
	protected void onStop() {
    	super.onStop();
    	
		// Saving comes first, while the cache service reference is still set; later in this method
		// the reference is cleared.
		AudioCacheService.requestSave(this, audioCacheService);
    	
    	// Unbinding only when a bind was started or completed matches each unbindService call to a
    	// bindService call.
    	if (audioBound || audioBindPending) {
    		unbindService(audioConnection);
    		audioBound = false;
    		audioBindPending = false;
    		audioService = null;
    	}
    	
    	if (cacheBound || cacheBindStarted) {
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBindStarted = false;
    		audioCacheService = null;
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
        
	    // These views are looked up again after the next start instead of keeping references
	    // across the stop.
	    statusText = null;
	    seekBar = null;
    }
    
    /**
     * One connection object per activity, so onStop can unbind exactly the binding onStart made.
     */
    private CacheServiceConnection cacheConnection = new CacheServiceConnection();
	private class CacheServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName arg0, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			// The binder exposes the service through serviceRef; the null check below covers a get
			// that returns nothing.
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;

			if (audioCacheService != null) {
				// Each bind selects audio_cache.dat as the current file and merges
				// Podcast9115_cache.dat into it; onStart does the same when the cache service is
				// already bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast9115_cache.dat");
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);
						// Don't restore cached seek position if the audio service has this track loaded
						boolean isPlaylistActive = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex;
						if (audioService == null || !isPlaylistActive) {
							restoreSeekProgress(currentItem.uri);
						}
					}
					// The menu visibility is recomputed once the cache can answer isCached and
					// getItem; before that every download item is hidden.
					updateDownloadMenuItems();
				}
			}
		}

		/**
		 * Only the bound flag is cleared; cacheBindStarted stays set, so onStop still unbinds.
		 */
		public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
		}

	}
	
	/**
	 * Resolves the playlist and track, binds the services, registers the receivers and refreshes
	 * the seek bar. All of this is undone in onStop.
	 */
	protected void onStart() {
    	super.onStart();
    	
        // The playlist manager is asked only when no playlist is held yet, so a playlist taken
        // from the audio service earlier is kept.
        if (playlist == null) {
	        playlist = Podcast9115_PlaylistManager.getCurrentPlaylist();
        }
    	
		if (playlist != null) {
			// A trackIndex already set, for example restored from the saved state, wins over the
			// intent's TRACK_INDEX.
			int index = trackIndex;
			if (index != -1) {
				showTrack(index);
			}
			else {
        		Intent i = getIntent();
        		if (i != null) {
    				index = i.getIntExtra("TRACK_INDEX", -1);
    				if (index != -1) {
	            		showTrack(index);
    				}
        		}
			}
			
		}

    	// Read on every start, so a change made in the preferences screen applies when the user
    	// comes back.
    	playerMode = PodcastPreferences.getDefaultPlayMode(this);
    	
        // The audio service is only bound here, with the START action and player type 2; playback
        // is started later through startAudioService.
        if (!audioBound && !audioBindPending) {
        	audioBindPending = true;
			Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    }
        
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while this screen is bound.
        if (!cacheBound && !cacheBindStarted) {
        	cacheBindStarted = true;
			Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
    		// When the cache service is already bound, only the cache file selection is renewed.
    		if (audioCacheService != null) {
    			audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast9115_cache.dat");
    		}
        }
        
        // The receivers are registered only when null, and onStop sets them back to null, so each
        // start registers each receiver exactly once.
        if (audioReceiver == null) {
        	IntentFilter f = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
        	f.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	f.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
        	f.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
        	f.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
			// CATEGORY_DEFAULT lets broadcasts that carry that category match; a filter rejects
			// intents whose categories it does not list.
			f.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
			if(audioReceiver!=null){
			    broadcastManager.registerReceiver(audioReceiver, f);
			}
		}
		
		if (downloadReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
			f.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, f);
			}
		}
		
		if (cacheReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
			f.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
			f.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
			f.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
			f.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
			f.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
			f.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
			f.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, f);
			}
		}
        
        // If the audio service has not connected yet, this only looks up the seek bar;
        // onServiceConnected refreshes it again.
        refreshSeekBar();
        
    }
	
	/**
	 * Receives the cache service's broadcasts. Each branch acts only when the broadcast names the
	 * displayed file, or, for LOADED, one of the two cache files this screen uses.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED names a cache data file rather than an episode, so it is matched against
			// audio_cache.dat and Podcast9115_cache.dat.
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
				String loadedFile = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
				if (loadedFile != null && (loadedFile.equals("audio_cache.dat") || loadedFile.equals("Podcast9115_cache.dat"))) {
					updateDownloadMenuItems();
				}
				return;
			}
			// A download starting only changes which menu items are visible; the byte counts come
			// through FileDownloaderReceiver.
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
				return;
			}
			// A finished download and a file already in the cache are handled the same way: the
			// progress bar is hidden, the menus are refreshed and the status shows DOWNLOADED.
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusState(CacheState.DOWNLOADED);
					
					if (audioCacheService != null && playlist != null) {
						
						// Keep the service's current position when it has this track loaded
						int priorSeekPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
						// -1 marks that the service is not on this track. For example, a service
						// at 65,000 ms stores 65,000 as saved progress together with DOWNLOADED;
						// otherwise only the status changes and the saved progress stays.
						if (priorSeekPosition != -1) {
							audioCacheService.setProgressWithStatus(fromUri, priorSeekPosition, CacheState.DOWNLOADED);
						}
						else {
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			}
			
			else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted message stays for 4500 ms, then the runnable replaces it with the
				// current playback or cache state and refreshes the menus.
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					
					// The runnable reads the services when it runs, not when it is posted, so it
					// uses whichever references are bound after the 4500 ms.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								// Display correct status on deletion during playback/download
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusState(CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusState(audioCacheService.getItem(getCurrentFile()));
										}
									}
								}
								else {
									if (audioCacheService != null) {
										setStatusState(audioCacheService.getItem(getCurrentFile()));
									}
								}
								
								updateDownloadMenuItems();
							}
						} , 4500);
					}
					
					// The toast uses the activity as context and LENGTH_LONG; it is shown at once,
					// while the status message is replaced only later.
					Toast.makeText(Podcast9115_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			// A cancelled download leaves CANCELLED in the status line, and the menus offer
			// downloading again.
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusState(CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
				return;
			}

			// A non-empty ERROR_MESSAGE is shown inside the error_message text; without one, the
			// ERROR state's label is shown.
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusState(CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
				return;
			}
			
			// The status arrives as the name of a CacheState constant; CacheState.valueOf throws
			// for a name that is not a constant.
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromFile = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				if (fromFile != null && fromFile.length() > 0 && fromFile.equals(getCurrentFile())) {
					String statusString = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
					if (statusString != null) {
						CacheState status = CacheState.valueOf(statusString);
						setStatusState(status);
						updateDownloadMenuItems();
					}
				}
				return;
			}
			
		}
		
	}

	/**
	 * Receives byte-level download broadcasts and shows their progress and outcome for the
	 * displayed file only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
						
					// A TOTAL_BYTES of 0 or a missing extra means the size is unknown; the else
					// branch then shows only the bytes received so far.
					long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0L);
					
					if (totalBytes > 0) {

						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Update download progress
						int progressScaled = TimeFormatter.toProgressValue(progressBytes);
						// Both counts are converted with TimeFormatter.toProgressValue to fit the
						// ProgressBar's int range. The bar hides itself once progress reaches the
						// total.
						int totalBytesScaled = TimeFormatter.toProgressValue(totalBytes);
						
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalBytesScaled);
							downloadProgress.setProgress(progressScaled);
							downloadProgress.setVisibility(progressScaled < totalBytesScaled ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					
					updateDownloadMenuItems();
				}
				return;
			}
			
			// Cancel and error both hide the progress bar, because no more PROGRESS broadcasts
			// will come for this download.
			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
				return;
			}

			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else {
						setStatusState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
				return;
			}
			
		}
		
	}

	/**
	 * Keeps the download, cancel and delete options items in step with the cache state. Each item
	 * is compared with the visibility it should have, and the menu is invalidated only when at
	 * least one of them changed, which avoids rebuilding it on every PROGRESS broadcast.
	 */
	private void updateDownloadMenuItems() {

    	if (audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			
			// Download and cancel apply only to a cacheable item the cache does not hold yet;
			// delete needs the opposite, a cacheable item that is cached.
			boolean isPodcastAndMenuShowing = currentItem != null
					&& currentItem.isCacheable()
					&& !audioCacheService.isCached(currentFile);

			boolean somethingChanged = false;

			// Here cancel depends on the DOWNLOADING state alone; onPrepareOptionsMenu also counts
			// QUEUED when it rebuilds the menu.
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldShow = isPodcastAndMenuShowing
						&& audioCacheService != null
						&& audioCacheService.getItem(currentFile) == CacheState.DOWNLOADING;
				if (isVisible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					somethingChanged = true;
				}
			}
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldShow = isPodcastAndMenuShowing && canDownload(currentFile);
				if (isVisible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					somethingChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldShow = currentItem != null && currentItem.isCacheable() && audioCacheService.isCached(getCurrentFile());
				if (isVisible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					somethingChanged = true;
				}
			}
			if (somethingChanged) {
		    	supportInvalidateOptionsMenu();
			}
		}
		else {
			// While the cache service is unbound or no playlist is set, all three download items
			// are hidden.
			boolean somethingChanged = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					somethingChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					somethingChanged = true;
				}
				
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					somethingChanged = true;
				}
			}
			if (somethingChanged) {
		    	supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * The item is shown when the service holds this playlist but its current index differs from
	 * the displayed track. For example, the service is on track 3 while track 5 is shown.
	 */
	private void updateGotoItemVisibility() {
		if (gotoCurrentItem != null) {
			boolean isCurrentlyVisible = gotoCurrentItem.isVisible();
			boolean shouldBeVisible = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& playlist != null
					&& playlist.getCurrentIndex() != trackIndex;
			
			if (isCurrentlyVisible != shouldBeVisible) {
				gotoCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Looks the seek bar up only when the field is null; refreshSeekBar always looks it up again.
	 */
	private SeekBar getSeekBar(){
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Free text goes straight into the status line, replacing whatever state label was there.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its own label from
	 * getLabel.
	 */
	private void setStatusState(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheState.STOPPED && status != CacheState.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Both time setters look their view up on first use and do nothing when the layout lacks it.
	 */
	private void setCurrentTime(String formatted) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(formatted);
		}
	}	

	private void setTotalTime(String formatted) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(formatted);
		}
	}
	
	/**
	 * Only the position goes back to zero; the max and the total time stay unchanged.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Brings the seek bar, times and controls in line with the audio service. It does nothing
	 * beyond the lookup until the service is bound.
	 */
	private void refreshSeekBar() {
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			
			boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean audioItemActive = playlistActive && audioService.trackIndex == trackIndex;

			// When the service is not prepared, or is on another track or playlist, the saved
			// progress from the cache is shown instead of the service's position.
			if (!audioService.isPrepared() || !audioItemActive) {
				AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				// Saved seek progress when this track isn't loaded in the service
				if (audioCacheService != null && currentItem != null) {
					int progress = audioCacheService.getIndex(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");						
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}
			else {
				// The max is set from the service's duration before the position, so the progress
				// is not cut off at an older max.
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");

				if (audioService.isPlaying()) {
					// Starts the once-a-second updater, which keeps posting itself only while the
					// service is playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		
			// The listener is replaced on each refresh and reacts only to user drags.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				// A drag seeks the service only when it is on the displayed track, but the
				// position is stored as saved progress in every case, so the next play starts
				// there.
				public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
					if (fromTouch && audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
							audioService.seekTo(position);
						}
						setCurrentTime(TimeFormatter.formatMillis(position));
						if (audioCacheService != null) {
							audioCacheService.setProgress2(getCurrentFile(), position);
						}
					}
				}
				
			});

	    	// Pause shows only when the service is playing this very track; for example, if it
	    	// plays track 2 of this playlist while track 4 is shown, the play button appears.
	    	boolean showPause = audioService.isPlaying() && playlistActive && audioService.trackIndex == trackIndex;
			updateControls(showPause);
	    }
	    
	}
	
	/** Updates the seek bar once a second while this track is playing */
	private Runnable progressUpdater = new Runnable() {

		// The updater stops reposting once the service is paused or stopped; refreshSeekBar starts
		// it again.
		public void run() {
	        if (seekBar != null && audioService != null) {
		        if (audioService.isPlaying() || audioService.isPaused()) {
			        if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex)) {
			        	int pos = audioService.getPosition();
			        	if (pos > 0) {
			        	    seekBar.setProgress(pos);
			        	    setCurrentTime(TimeFormatter.formatMillis(pos));
			        	}
			        	else {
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
		
	};

	/**
	 * The text is made visible after stopping so it does not stay hidden in the middle of a blink;
	 * without a status view nothing is stopped.
	 */
	private void stopBlinking() {
		if (blinkTask != null && statusText != null) {
			blinkTask.stop();
			statusText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * blinkTask flips the status text's visibility on each run; its timing is set inside
	 * RepeatingTask.
	 */
	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}
	
	/**
	 * Each run shows or hides the status text according to blinkVisible and then flips the flag,
	 * so two runs make one blink.
	 */
	private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
		
		public void run() {
			if (statusText != null) {
				statusText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Starts playback of the displayed track. Live streams and local files play directly. Cached
	 * files play from the cache, and uncached files stream in STREAM mode. Any other mode
	 * downloads the file and plays it afterwards. Each path first stores the seek bar position as
	 * the file's saved progress.
	 */
	private void playItem(PlayMode playMode) {
		if (playlist == null
				|| !playlist.isValidIndex(trackIndex)) {
			return;
		}
		
		// Handing the playlist to the service first makes the TRACK_INDEX in the PLAY intent refer
		// to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		// An index outside the playlist returned above; a null item here also stops without
		// playing.
		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null) {
			return;
		}
		
		// Audio links and local files play directly
		if (currentItem.isLiveStream() || currentItem.isLocalFile()) {
            // The PLAY intent carries the track index, player type 2 and the seek bar position, so
            // playback resumes where the bar shows.
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress2(currentItem.uri, seekPosition);
			}
			setStatusState(CacheState.PLAYING);
			startAudioService(intent);
		}
		else if (!currentItem.isLiveStream() && currentItem.isCacheable()) {
			
			// Cacheable items need the cache service for every path below, so the user gets a
			// toast instead of playback while it is unbound.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
				return;
			}
			else {
				if (audioCacheService.isCached(currentItem.uri)) {
		            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
		            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
		            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress2(currentItem.uri, seekPosition);
					// A cached file is labelled STREAMING only when the service is already on this
					// file and still streaming it; otherwise it is labelled PLAYING.
					CacheState state = audioService != null
							&& isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
					setStatusState(state);
					startAudioService(intent);
					return;
				}
				else {
					// In STREAM mode an uncached file plays at once. Its label is PLAYING only
					// when the service already plays this file from the cache.
					if (playMode == PlayMode.STREAM) {
			            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
			            intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress2(currentItem.uri, seekPosition);
						CacheState state = audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING;
			            setStatusState(state);
			            startAudioService(intent);
			            return;
					}
				}
			}
			
    		// Download-first mode: the file is downloaded with autoplay, and nothing plays until
    		// the download finishes. If canDownload is false, for example while the file is
    		// QUEUED, the tap does nothing.
    		if (canDownload(currentItem.uri)) {
				String fromUri = currentItem.uri;

				if (fromUri != null && fromUri.length() > 0) {
					
					// Downloads need external storage; without it the user sees a toast and
					// nothing is queued.
					if (StorageUtils.isExternalStorageAvailable()) {
						audioCacheService.setProgress2(currentItem.uri, getSeekPosition());
						if (!audioCacheService.downloadFile(fromUri, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}

	}
	
	/**
	 * The intent is both started and used to bind, so an unbound screen connects and
	 * onServiceConnected refreshes the seek bar. A bound screen refreshes it at once.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshSeekBar();
		}
	}
	
	// Shows either the play or the pause button and routes taps on the controls accordingly
	private void updateControls(boolean isPlaying) {
        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			// Tapping anywhere on the controls area does what the visible button would do: pause
			// while playing, play otherwise.
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
	/**
	 * The four item fields are set here, and later updates use them; before the menu is built they
	 * are null and those updates skip them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
        // A disabled share item is removed outright rather than hidden, so onOptionsItemSelected
        // cannot receive it.
        if (shareEnabled) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	        if (shareItem != null) {
    		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		        shareItem.setIcon(R.drawable.ic_share_black_24dp);
    		    }
    		}
        }
		else {
			menu.removeItem(R.id.share);
		}
		
		// Hands the inflater and menu to the superclass's three-argument variant, whose result
		// decides whether the menu is shown.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
	}
	
	/**
	 * Runs each time the menu is shown, including after supportInvalidateOptionsMenu, and sets the
	 * visibility from scratch instead of comparing it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Go to current track is shown when the service holds this playlist, has a current index
		// and that index differs from the displayed track.
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
		    	// Enable "Go to current track" if currently playing and not the currently selected track
		    	gotoCurrentItem.setVisible(playlist.isSamePlaylist(audioService.getPlaylist())
		    			&& playlist.getCurrentIndex() != -1 && playlist.getCurrentIndex() != trackIndex);
			}
			else {
				// Disable "Go to current track" if not current playing - e.g. if playlist was never started or stopped
				gotoCurrentItem.setVisible(false);
			}
		}
		
		// Download items need downloads enabled, the bound cache service and a playlist; otherwise
		// all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			
			boolean isPodcastAndMenuShowing = currentItem != null
					&& currentItem.isCacheable()
					&& !audioCacheService.isCached(currentFile);
			
			if (downloadItem != null) {
				downloadItem.setVisible(isPodcastAndMenuShowing && canDownload(currentFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isPodcastAndMenuShowing && isDownloadInProgress(currentFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(currentItem != null && currentItem.isCacheable() && audioCacheService.isCached(getCurrentFile()));
			}
		}
		else {
			if (downloadItem != null) {downloadItem.setVisible(false);}
			if (cancelDownloadItem != null) {cancelDownloadItem.setVisible(false);}
			if (deleteItem != null) {deleteItem.setVisible(false);}
    	}
    	
		return super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Cases that set intent, share and preferences, break out of the switch and reach
	 * startActivity; every other handled case returns true inside the switch.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		
	        // With no current index, or no playlist, the user gets a toast instead of a jump.
	        case R.id.goto_current_track:
	        	if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
		        	if (currentTrack != -1) {
		        		showTrack(currentTrack);
		        		return true;
		        	}
                    else {
	                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
	        	return true;
		
	        // Builds the text "title (author, genre, date) uri", leaving out missing parts; a date
	        // that cannot be parsed is dropped. For example, "Episode 5" with author "Host", genre
	        // "News" and a parseable date gives "Episode 5 (Host, News, date) " followed by the
	        // uri.
	        case R.id.share:
	        	{
		        	String shareText = "";
		        	String title = getTitle().toString(); 
		            if (playlist != null) {
		                AudioItem currentItem = playlist.getItem(trackIndex);
		                if (currentItem != null) {
		                        
		                	String episodeTitle = currentItem.title;
		                	String episodeAuthor = currentItem.artist;
		                	String episodeGenre = currentItem.album;
		                	String episodeDate = currentItem.date;
		                	
		                	boolean hasEpisodeAuthor = episodeAuthor != null && episodeAuthor.length() > 0;
		                	boolean hasEpisodeGenre = episodeGenre != null && episodeGenre.length() > 0;
		                	boolean hasEpisodeDate = episodeDate != null && episodeDate.length() > 0;
		                	
		                	// The parentheses are added only when at least one detail is present;
		                	// with no details the share text is the title, a space and the uri.
		                	if (hasEpisodeAuthor || hasEpisodeGenre || hasEpisodeDate) {
		                		
		                		String titleWithDetails = episodeTitle + " (";
		                		
		                		if (hasEpisodeAuthor) {
		                			titleWithDetails += episodeAuthor;
		                			if (hasEpisodeGenre) {
		                				titleWithDetails += ", " + episodeGenre;
		                			}
		                			if (hasEpisodeDate) {
		                				Date date = DateParser.parse(episodeDate);
		                				if (date != null) {
		                					titleWithDetails += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
		                				}
		                			}
		                		}
		                		else if (hasEpisodeGenre) {
		                			titleWithDetails += episodeGenre;
		                			if (hasEpisodeDate) {
		                				Date date = DateParser.parse(episodeDate);
		                				if (date != null) {
		                					titleWithDetails += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
		                				}
		                			}
		                		}
		                		else if (hasEpisodeDate) {
		            				Date date = DateParser.parse(episodeDate);
		            				if (date != null) {
		            					titleWithDetails += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
		                			}
		                		}
	                    		titleWithDetails += ")";
		                		
		                		episodeTitle = titleWithDetails; 
		                	}

		                	episodeTitle += " ";
		                	episodeTitle += currentItem.uri;
		                		
	                		shareText = episodeTitle;
		                }
		                title = shareText;
		            }
		            
	        	    // The plain-text send intent is started directly by startActivity below, with
	        	    // the text placed inside the listening_to string.
	        	    intent = new Intent(android.content.Intent.ACTION_SEND);
	        	    intent.setType("text/plain");
	        	    intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
	        	}
	        	break;
	        
	        // Same as the context rewind: the service seeks to 0 and the saved progress of the
	        // service's current item is reset; the bar resets only when that item is displayed.
	        case R.id.rewind:
	    		if (isPlaylistActive()) {
	    			audioService.seekTo(0);
	    			if (audioCacheService != null && playlist != null) {
	    				AudioItem currentItem = playlist.getCurrentItem();
	    				if (currentItem != null) {
	    					audioCacheService.setProgress2(currentItem.uri, 0);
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

	        // Opens the preferences screen through the startActivity call after the switch; the
	        // new play mode is read in the next onStart.
	        case R.id.preferences:
	            intent = new Intent(this, PodcastPreferences.class);
	        	break;
	        
	        // The stop, cancel, download and delete items mirror the context entries 17, 13, 12
	        // and 19.
	        case R.id.stop:
	    		if (isPlaylistActive()) {
	    			intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(intent);
	    		}
	    		return true;

	        case R.id.cancel_download:
	        	if (audioCacheService != null) {
		        	audioCacheService.cancelDownload(getCurrentFile());
	        	}
	        	return true;
	        	
	        case R.id.download:
	        	if (audioCacheService != null) {
		            audioCacheService.downloadFile(getCurrentFile(), false);
	        	}
	        	else {
			        Intent intent2 = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			        intent2.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
			        intent2.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
			        startService(intent2);
	        	}
	        	return true;
	        	
	        case R.id.delete:
	        	if (audioCacheService != null) {
		            audioCacheService.deleteCachedFile(getCurrentFile());
	        	}
	        	else {
			        Intent intent2 = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			        intent2.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
			        startService(intent2);
	        	}
	        	return true;
	        	
	        default:
	    		return super.onOptionsItemSelected(item);
		}
		
		// Reached only by the share and preferences cases, the two that set intent.
		startActivity(intent);
		
		return true;
	}
	
	/**
	 * Merges the service's playlist with this screen's once the audio service connects, then sets
	 * the blinking for a paused track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // The binder hands over the service through serviceRef; with no service behind it, the
            // bound flag stays false.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
    		if (audioService == null) {
    			return;
    		}
            audioBound = true;
			// Runs before the playlists are merged, so the seek bar reflects the service's
			// playlist as it was when it connected.
			refreshSeekBar();
            
            // Playlist update was received before binding to service
            if (playlist != null) {

                // The state stays Stopped unless the playlist's current index is the displayed
                // track; only then is the service's state used.
                AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

                Playlist updatedPlaylist = audioService.getPlaylist();
                // A service with the same playlist gives its own instance to this screen. A
                // service with no playlist, or one that is idle on another playlist, receives this
                // screen's playlist. A service that is preparing, playing or paused on another
                // playlist keeps it.
                if (updatedPlaylist != null && updatedPlaylist.size() != 0) {

                    // If the updated (current service) playlist is the same as our local playlist
                    if (playlist.isSamePlaylist(updatedPlaylist)) {
                        // Use current (updated, reference) playlist instead
                        playlist = updatedPlaylist;
                    }
                    // Preparing or active podcasts -- don't replace playlist
                    else if (updatedPlaylist.state != AudioService.PlaybackState.Preparing
                            && updatedPlaylist.state != AudioService.PlaybackState.Playing
                            && updatedPlaylist.state != AudioService.PlaybackState.Paused) {
                    	if (audioService != null) {
                        	audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                    	}
                    }
                }
                else {
                	if (audioService != null) {
                    	audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                	}
				}
                
	    		// The options menu is rebuilt so the go-to and download items reflect the newly
	    		// bound service.
	    		supportInvalidateOptionsMenu();

                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    state = audioService.state;
                }

                // Blinking starts only when the paused item is the playlist's current item, so a
                // paused but different track does not flash this screen's status.
                if (state == AudioService.PlaybackState.Paused) {
                    
                    boolean isActiveTrack = false;
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                    	if (currentItem.isSameItem(audioService.getCurrentItem())) {
                    		isActiveTrack = true;
                    	}
                    }
                    
                    if (isActiveTrack) {
                        startBlinking();
                    }
                }
                
            }
			else {
				
				// With no playlist of its own, the screen adopts the service's playlist when it
				// has items, uses player type 2 and belongs to this screen, and shows the
				// service's current track.
				Playlist updatedPlaylist = audioService.getPlaylist();
                if (updatedPlaylist != null && updatedPlaylist.size() > 0
                        && audioService.getPlayerType() == 2
						) {
		    		
		    		// Resume/show current playlist if the same as the displayed item
		    		String name = Podcast9115_Episode.this.getClass().getName();
		    		// The playlist belongs to this screen when its className equals this class's
		    		// name, or this class's name contains its ownerName.
		    		if (name.equals(updatedPlaylist.className) || name.contains(updatedPlaylist.ownerName)) {
		    			playlist = updatedPlaylist;
		    			showTrack(playlist.getCurrentIndex());
		    		}
					
                }
			}
        }
        
        // Only the service reference and bound flag are cleared; audioBindPending is left as it
        // is, so onStop still unbinds when it was set.
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
        
    };

}
