/*
 * Shows one podcast episode from a loaded playlist and drives its playback and download through
 * two bound services: an audio player service and an audio cache service. showTrack fills in
 * title, date, description and times for the entry at trackIndex. refreshProgress, a one-second
 * progress updater and three local broadcast receivers keep the seek bar, status line and
 * play/pause buttons in step with what the services report. onStart loads the playlist, binds both
 * services and registers the receivers; onStop saves the cache state, unbinds and unregisters, so
 * the service fields are null from each stop until the next connection. Playback is started by
 * sending PLAY intents with player type 2, and the seek position in milliseconds is also stored
 * per URI in the cache service, so a later visit can restore it.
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

public class Podcast28904_Episode extends MivorioActivity {

	/**
	 * Gates the download entries in both menus. While it is false, onPrepareOptionsMenu hides the
	 * download, cancel and delete items, and onCreateContextMenu offers neither download action.
	 */
	private static boolean downloadFeatureOn;

    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu. When true,
     * the item is pinned to the toolbar with a share icon.
     */
    private boolean shareAvailable = false;

    /**
     *  The playMode specifies which player will be used for the currently
     *  selected content. It is read from the podcast preferences in onStart.
     */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Entries this screen shows and plays. It stays null until onCreate, onStart, onNewIntent or
	 * the audio service connection supplies one, and it may be swapped for the service's own
	 * object when the two playlists match.
	 */
	private Playlist playlist;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it, with the "material" key,
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentReachabilityChecker materialChecker = new MivorioActivity.ParentReachabilityChecker();
	@Override
	protected boolean isParentReachable() { return materialChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	
	@Override
	protected boolean isDetailActivity() { return true; }
	
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }


    /**
     * -1 means not looked up yet; onCreate resolves it once through ActivityIds.
     */
    int podcastId = -1;
	/**
	 * Position in playlist of the episode on screen, -1 until showTrack accepts an index. It is
	 * saved under KEY_TRACK across recreation and compared with the audio service's trackIndex to
	 * decide whether the service is running this episode or another one.
	 */
	private int trackIndex = -1;

	private ProgressBar downloadProgress;
	
    private static final String KEY_TRACK = "Track";
    
    private LocalBroadcastManager localBroadcastManager;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
	private int toolbarColor;
    
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView statusText;
    private TextView currentTimeText;
    
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;


    /**
     * audioBindRequested is set as soon as bindService is called, audioBound only once
     * onServiceConnected gets a live service. onStart checks both so that a pending bind is not
     * repeated, and onStop unbinds when either one is set.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    
    /**
     * Same bound/requested pair as for the audio service, kept for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Flip flag for blinkTimer: each tick shows the current time when it is true and hides it when
     * it is false, then inverts it.
     */
    private boolean timeTextVisible;
    
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Main-thread handler that posts the delayed status reset after a downloaded file is deleted.
     */
    private final Handler uiHandler = new Handler();
    
    /**
     * Default tint for the buttons and time texts until applyTint replaces it with a theme or
     * swatch colour.
     */
    private int tintColor = 0xdfffffff;
    
    
    //
    // OnCreate
    //
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    
	    // Every receiver below is registered with this local manager, so only broadcasts sent
	    // inside the app reach them.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Podcast28904_activity_title);
	    
	    // Attach control handlers
	    
	    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
	    // The controls layout is inflated into the stub here. Passing -1 (View.NO_ID) to
	    // setInflatedId leaves the inflated root with its own id, and the stub is hidden if
	    // inflation gives nothing back.
	    if (viewStub != null) {
	    	viewStub.setLayoutResource(R.layout.episode_controls);
	    	viewStub.setInflatedId(-1);
	    	if (viewStub.inflate() == null) {
	    		viewStub.setVisibility(View.GONE);
	    	}
	    }

	    // Both buttons are registered for a context menu, so a long press opens the menu built in
	    // onCreateContextMenu; their click listeners are the shared instances that updateControls
	    // also uses.
	    if (playButton == null) {
	    	playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null) {
	    	playButton.setOnClickListener(playClickListener);
	    	registerForContextMenu(playButton);
	    }
	    
	    // Attach control handlers
	    
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
	    	pauseButton.setOnClickListener(pauseClickListener);
	    	registerForContextMenu(pauseButton);
	    }
	    
	    // The surrounding controls area also opens the context menu; its click listener is
	    // assigned later by updateControls, depending on whether playback is running.
	    if (controlsView == null) {
	    	controlsView = findViewById(R.id.buttons);
	    }	    
	    if (controlsView != null) {
	    	registerForContextMenu(controlsView);
	    }

	    if (podcastId == -1) {
		    podcastId = ActivityIds.getId(this, "com.mivorio.dev137436.app386011.Podcast28904");
	    }
	    // After recreation the saved index comes back. showTrack runs here only if a playlist is
	    // already set; otherwise onStart shows the restored trackIndex once it has loaded the
	    // playlist.
	    if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt(KEY_TRACK);
			if (playlist != null && trackIndex != -1) {
			    showTrack(trackIndex);
			}
	    }
	    // With a playlist but no index yet, the launching intent's TRACK_INDEX extra picks the
	    // episode, after the playlist is fetched again from the playlist manager.
	    if (playlist != null && trackIndex == -1) {
		    Intent intent = getIntent();
		    if (intent != null) {
		    	int index = intent.getIntExtra("TRACK_INDEX", -1);
		    	playlist = Podcast28904_PlaylistManager.getLoadedPlaylist();
		    	showTrack(index);
		    }
	    }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys change the music stream while this screen is in front, not the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    // -1 asks applyTint to take the colour from the toolbar theme instead of using a colour
	    // passed in.
	    applyTint(-1);
    }
	
	
	//
	// Reset SeekBar
	//
	
	private void resetSeekBar() {
		// Looks the seek bar up on first use. onStop clears the field, so after a restart it is
		// found again here.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	
	//
	// Set Current Time Text
	//
	
	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
		
	}
	
	
	//
	// Show Track
	//
	
	private void showTrack(int index) {
		// Both guards return before trackIndex is touched, so when getItem gives null for the
		// index the episode already on screen stays in place.
		if (playlist == null) {
			return;
		}
		final AudioItem playItem = playlist.getItem(index);
		if (playItem == null) {
			return;
		}
		
	    // The index is committed only after the item is known to exist. Everything below, and
	    // getCurrentFile, reads trackIndex, so this assignment must come first.
	    trackIndex = index;
	    String title = playItem.title;
	    final String description = playItem.description;
	    String date = "";

	    // A parsable date becomes a relative span at minute resolution with abbreviated month,
	    // such as a few days ago. An unparsable string is shown as it is, and a null or empty one
	    // leaves date empty, which hides the date view below.
	    if (playItem.date != null && playItem.date.length() > 0) {
	    	Date dateValue = null;

	    	// Convert the date string to a relative representation
	    	dateValue = DateParser.parse(playItem.date);
	    	Date currentDate = new Date();
	    	if (dateValue != null) {
		    	date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	    	} else {
	    		// Date string in unexpected format, just show it as-is
	    		date = playItem.date;
	    	}
	    }

	    TextView titleView = (TextView)findViewById(R.id.title_text);
	    if (titleView != null) {
	    	titleView.setText(title);
	    }

	    TextView trackNumberView = (TextView) findViewById(R.id.track_text);
	    if (trackIndex != -1 && playlist != null) {
		    // x_of_y receives a 1-based position: trackIndex 2 in a playlist of 7 shows as 3 of 7.
		    // The view is hidden when trackIndex is -1.
		    String trackLine = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
		    if (trackNumberView != null) {
		    	trackNumberView.setText(trackLine);
		    	trackNumberView.setVisibility(View.VISIBLE);
		    }
	    } else {
	    	if (trackNumberView != null) {
		    	trackNumberView.setVisibility(View.GONE);
		    }
	    }
	    
	    TextView itemDate = (TextView)findViewById(R.id.date_text);
	    if (date != null && date.length() > 0) {
	    	if (itemDate != null) {
	    		itemDate.setText(date);
	    		itemDate.setVisibility(View.VISIBLE);
	    	}
	    } else {
	    	if (itemDate != null) {
	    		itemDate.setVisibility(View.GONE);
	    	}
	    }
	    
		TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
        	// A null description is replaced by the no_description text rather than leaving the
        	// previous episode's text in the view.
        	String displayText = description == null ? getString(R.string.no_description) : description;
        	descriptionView.setText(displayText);
        }

        
	    String artist = "";
	    
        TextView artistHeaderText = (TextView) findViewById(R.id.artist_heading);
        View artistDivider = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeaderText != null) artistHeaderText.setVisibility(View.VISIBLE);
            if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
            if (artistText != null) {
            	artistText.setText(artist);
            	artistText.setVisibility(View.VISIBLE);
            }
        } else {
        	if (artistHeaderText != null) artistHeaderText.setVisibility(View.GONE);
        	if (artistDivider != null) artistDivider.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }
        
	    // The status line first shows this URI's cache state. The playback branch further down may
	    // overwrite it.
	    refreshCacheState(playItem.uri);
	    
	    // Without the cache service the state counts as NONE, so the download bar is hidden. It
	    // stays only while this URI is DOWNLOADING, and FileDownloaderReceiver then keeps it
	    // updated.
	    CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getItem(playItem.uri) : CacheItem.CacheState.NONE;
	    if (cacheState != CacheItem.CacheState.DOWNLOADING) {
	    	hideDownloadProgress();
	    }
	    
	    // duration is in seconds while the seek bar works in milliseconds: a 90-second item gives
	    // max 90000. A zero or negative duration leaves the bar's max and the total time as they
	    // were.
	    if (playItem.duration > 0) {
	    	setTotalTimeText(TimeFormatter.formatSeconds(playItem.duration));
	    	if (getSeekBar() != null) {
	    		seekBar.setMax(playItem.duration * 1000);
	    	}
	    }
	    
	    // Moves the bar to the position stored for this URI, so a partly heard episode shows where
	    // listening stopped.
	    restoreCachedProgress(playItem.uri);
	    
		updateGotoTrackItem();
		updateDownloadMenuItems();
		
		// When bound, the controls and status follow the service's playback state. The branches
		// match the STATE_CHANGED handling in AudioServiceReceiver, so a change to one usually
		// needs the same change in the other.
		if (audioService != null) {
			updateControls(audioService.isPlaying());

			// Restore the timer if needed
		
			AudioService.PlaybackState state = audioService.getState();
			
			if (state == AudioService.PlaybackState.Playing) {
				refreshProgress();
				stopBlinking();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (state == AudioService.PlaybackState.Paused) {
				startBlinking();
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlinking();
				setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (state == AudioService.PlaybackState.Preparing) {
				// The buffering message is shown only for a cacheable item that is not in the
				// cache, or when the cache service is not bound.
				stopBlinking();

				// If we're buffering a cacheable file, show a buffering status message

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isCacheable()) {
						if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityIds.getName(this, podcastId)).append(")");
    }
	
	
	//
	// Get the activity analytics title
	//

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28904_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	
	//
	// Restore the progress timer
	//
	
	private void restoreCachedProgress(String filePath) {
		// getIndex's value is treated as milliseconds. Only a positive one moves the bar, so 0 or
		// less leaves the bar where it is.
		if (audioCacheService == null) return;
		
		int index = audioCacheService.getIndex(filePath);
		if (index > 0 && getSeekBar() != null) {
	        seekBar.setProgress(index);
			setCurrentTimeText(TimeFormatter.formatMillis(index));
		}
	}
	
	
	//
	// Refresh the Cache State
	//
	
	private void refreshCacheState(String filePath) {
		// Does nothing until the cache service is bound; cacheConnection calls it again once the
		// binding completes.
		if (audioCacheService == null) return;
		
		final CacheItem.CacheState state = audioCacheService.getItem(filePath);
		setStatusText(state);
	}
	
	
	//
	// Get the current file
	//
	
	private String getCurrentFile() {
		// Returns the URI of the entry at trackIndex, or an empty string when there is no playlist
		// or no item at that index. The receivers compare broadcast URIs against this value to
		// tell whether a message concerns the episode on screen.
		String filePath = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				filePath = item.uri;
			}
		}
		return filePath;
	}
	
	
	//
	// Refresh Progress
	//
	
	private void refreshProgress() {

		int duration;
		int position;
		String currentTimeString;
		String totalTimeString;
		
	    // The seek bar is looked up again on every call because onStop clears the field. Without
	    // the audio service the method returns before the seek listener is attached.
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar == null || audioService == null) return;
	    
		// The service's position belongs to this screen only when the service holds the same
		// playlist and the same index. In every other case the bar shows the position saved in the
		// cache for this URI.
		boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentItemActive = isSamePlaylist && audioService.trackIndex == trackIndex;

	    if (audioService.isPrepared() && isCurrentItemActive) {
	    	// Here the bar's max becomes the service's duration in milliseconds, replacing the max
	    	// that showTrack derived from the item's seconds.
	    	seekBar.setMax(audioService.getDuration());
			position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				currentTimeString = TimeFormatter.formatMillis(position);
			} else {
				seekBar.setProgress(0);
				currentTimeString = "0:00";
			}
			setCurrentTimeText(currentTimeString);
			duration = audioService.getDuration();
			if (duration > 0) {
				totalTimeString = TimeFormatter.formatMillis(duration);
			} else {
				totalTimeString = "0:00";
			}
			setTotalTimeText(totalTimeString);
			// The updater is scheduled only while the service plays. It re-posts itself each
			// second, so starting it here is enough to keep the bar moving.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
	    } else {
	    	// Restore progress from cache
	    	
	    	AudioItem currentItem = null;
	    	if (playlist != null) {
	    		currentItem = playlist.getItem(trackIndex);				
	    	}
	    	
	    	if (audioCacheService != null && currentItem != null) {
				int index = audioCacheService.getIndex(currentItem.uri);
				if (index > 0) {
					seekBar.setProgress(index);
					currentTimeString = TimeFormatter.formatMillis(index);
				} else {
					seekBar.setProgress(0);
					currentTimeString = "0:00";
				}
				setCurrentTimeText(currentTimeString);
			} else {
				seekBar.setProgress(0);
			}
	    }
	    
	    // The listener is replaced on each call. Only user drags act: they seek the service when
	    // this episode is the active one, and with the cache bound they save the position for this
	    // URI. A drag on an inactive episode therefore sets where startPlayback will begin, since
	    // that reads the bar.
	    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentItemActive = isSamePlaylist && audioService.trackIndex == trackIndex;
					if (isCurrentItemActive) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
					if (audioCacheService != null) {
						// Save the seek position
						audioCacheService.setProgress2(getCurrentFile(), progress);
					}
				}
			}
	    	
			public void onStartTrackingTouch(SeekBar seekBar) { }
			public void onStopTrackingTouch(SeekBar seekBar) { }

		});
	    
	    // Shows the pause button only when the service is playing this exact episode; another
	    // episode playing leaves play visible.
	    updateControls(audioService.isPlaying() && isCurrentItemActive);
	}

	
	//
	// Set Total Time Text
	//
	
	private void setTotalTimeText(String text) {
		// Looks up and keeps the total time view on first use, as the other text setters do.
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	
    //
    // Apply the tint color to the controls and texts
    //

    private void applyTint(int textColor) {
    	// -1 means derive the colour: the toolbar_theme attribute resolves to a theme, and that
    	// theme's text colour becomes the tint. If the attribute resolves to 0, the previous
    	// tintColor is kept. Any other value is used as given, as onToolbarSwatchReady does with
    	// its body text colour.
    	if (textColor == -1) {
            int toolbarThemeColor = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeColor != 0) {
            	int color = ThemeUtils.getTextColor(ThemeUtils.resolveThemeValue(this, toolbarThemeColor));
            	tintColor = color;
            }
    	} else {
    		tintColor = textColor;
    	}

	    // Views are looked up fresh here instead of through the cached fields. SRC_IN keeps each
	    // icon's alpha shape and replaces its colour with the tint.
	    ImageView playButton = (ImageView) findViewById(R.id.play);
	    if (playButton != null) {
	    	playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
	    if (pauseButton != null) {
	    	pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
	    
	    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
	    if (currentTimeText != null) {
	    	currentTimeText.setTextColor(tintColor);
	    }
	    
	    TextView statusText = (TextView) findViewById(R.id.status_text);
	    if (statusText != null) {
	    	statusText.setTextColor(tintColor);
	    }
	    
	    TextView totalTimeText = (TextView) findViewById(R.id.time_total);
	    if (totalTimeText != null) {
	    	totalTimeText.setTextColor(tintColor);
	    }
	    
	    TextView trackText = (TextView) findViewById(R.id.track_text);
	    if (trackText != null) {
	    	trackText.setTextColor(tintColor);
	    }
	    
	    TextView dateText = (TextView) findViewById(R.id.date_text);
	    if (dateText != null) {
	    	dateText.setTextColor(tintColor);
	    }
	}
	
	
	//
	// The On-Click Listeners
	//
	
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Single shared instances, so updateControls can switch the controls area between them and the
     * buttons keep the same objects.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
	private final class PlayClickListener
	implements View.OnClickListener {
		
		public void onClick(View arg0) {
			// Uses the play mode read from the preferences in onStart; the stream menu action
			// passes STREAM explicitly instead.
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	private final class PauseClickListener
	implements View.OnClickListener {

		public void onClick(View v) {
			pausePlayback();
		}
		
	}
	
	
	//
	// Return the cache state enum for the passed state
	//
	
	private CacheItem.CacheState resolveCacheState(String filePath, CacheItem.CacheState currentState) {
		// A cache state other than NONE wins over the playback state passed in. For example, a
		// file marked DOWNLOADED that starts playing still reads DOWNLOADED, while a file the
		// cache doesn't track reads PLAYING. Without the cache service the passed state is
		// returned.
		CacheItem.CacheState state = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			state = audioCacheService.getItem(filePath);
		}
		if (state != CacheItem.CacheState.NONE) {
			return state;
		} else {
			return currentState;
		}
	}
	
	
	//
	// Start playing audio
	//
	
	private void startPlayback(PlayMode mode) {
		// If setCurrentIndex rejects trackIndex, nothing is started and no status changes.
		if (playlist == null || !playlist.setCurrentIndex(trackIndex)) {
			return;
		}
		// The service takes this playlist before any PLAY intent goes out, and player type 2 is
		// the type that AudioServiceReceiver and the service connection match on.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		// Four routes, in order: local files and assets play directly; live streams and items that
		// can't be cached stop here; cached files play from the cache; anything else is streamed
		// or downloaded, as mode decides. Each route returns, so only one runs.
		if (item.isLocalFile() || item.isAsset()) {
			// Play the file directly
			Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			// SEEK_TO carries the bar's position in milliseconds, and the same value is stored for
			// the URI, so the stored progress matches where playback starts.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setProgress2(item.uri, seekPosition);
			}
			setStatusText(CacheItem.CacheState.PLAYING);
			startAudioService(intent);
			return;
		}

		if (item.isLiveStream() || !item.isCacheable()) {
			return;
		}

		// The remaining routes need the cache service, so an unbound cache ends the attempt with a
		// toast.
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isCached(item.uri)) {
			// Play the cached file
			Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress2(item.uri, seekPosition);
			// Reads STREAMING only when the service is already on this file and streaming it;
			// otherwise it reads PLAYING.
			setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
			startAudioService(intent);
			return;
		}

		// Streaming starts without waiting for a download; the status reads PLAYING instead of
		// STREAMING when the service is already on this file and plays it from the cache.
		if (mode == PlayMode.STREAM) {
			// Stream the file
			Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
			int seekPosition = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", seekPosition);
			audioCacheService.setProgress2(item.uri, seekPosition);
			setStatusText(audioService != null && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
			startAudioService(intent);
			return;
		}

		// Download the file and play it afterwards
		if (isDownloadable(item.uri)) {
			// Any mode other than STREAM downloads the file first. This needs external storage,
			// and the bar position is stored before downloadFile is asked, so the saved progress
			// is in place whatever the download does.
			String filePath = item.uri;
			if (filePath != null && filePath.length() > 0) {
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress2(item.uri, getSeekPosition());
					if (!audioCacheService.downloadFile(filePath, true)) {
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}


	private void startAudioService(Intent intent) {
		// The command is always delivered through startService. Binding happens only while
		// unbound, and the connection callback then runs refreshProgress; an already bound service
		// gets refreshProgress straight away.
		startService(intent);
        if (!audioBound) {
        	audioBindRequested = true;
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
        	refreshProgress();
        }
	}
	
	
	//
	// Update the pause controls
	//
	
	private void updateControls(boolean isPlaying) {
		
	    // Play and pause never show together: while playing, pause shows and a tap anywhere on the
	    // controls area pauses; otherwise play shows and a tap plays.
	    if (playButton == null) {
	    	playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (pauseButton == null) {
	    	pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (controlsView == null) {
	    	controlsView = findViewById(R.id.buttons);
	    }
	    
	    if (controlsView != null) {
	    	controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
	    }
	    
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	
	//
	// Return true if the playlist is active
	//
	
	private boolean isPlaylistActive() {
		// True when the service holds the same playlist as this screen, whichever track it is on.
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}
	
	
	//
	// Return true if the current track is active
	//
	
	private boolean isCurrentTrackActive() {
		// Stricter than isPlaylistActive: the service must also be on the index shown here.
		return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex : false;
	}
	
	
	//
	// Return true if the file is the current track's file
	//
	
	private boolean isPlayingFile(String filePath) {
		// Compares against the URI on screen, not the service's current file. A null or empty path
		// never matches.
		if (filePath == null || filePath.length() == 0) {
			return false;
		}
		String activeFile = getCurrentFile();
		return filePath.equals(activeFile);
	}
	
	
	//
	// Pause the current audio file
	//
	
	private void pausePlayback() {
		// Pauses only when the service runs this episode. PAUSED is written to the cache before
		// the PAUSE intent is sent.
		if (audioService != null && isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev137436.app386011.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}
	
	
	//
	// Return the current seek bar position
	//
	
	private int getSeekPosition() {
		// Seek bar position in milliseconds, or 0 when the bar can't be found.
		if (getSeekBar() != null) {
			return getSeekBar().getProgress();
		} else {
			return 0;
		}
	}
	
	
	//
	// Set Status Text
	//

	private void setStatusText(CacheItem.CacheState value) {
		if (statusText == null) {
	    	statusText = (TextView) findViewById(R.id.status_text);
	    }
		if (statusText != null) {
			// STOPPED and READY clear the line; every other state shows its own label.
			if (value == CacheItem.CacheState.STOPPED || value == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(value.getLabel(this));
			}
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
	    	statusText = (TextView) findViewById(R.id.status_text);
	    }
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	
	//
	// Start or stop blinking the current time text
	//
	
	private void startBlinking() {
		// Paused playback is shown by flashing the current time. The timer keeps ticking until
		// stopBlinking or onDestroy stops it.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	
	private void stopBlinking() {
		if (blinkTimer == null || currentTimeText == null) {
			return;
		}
		// Restoring VISIBLE matters because the timer can stop midway with the text hidden.
		blinkTimer.stop();
		currentTimeText.setVisibility(View.VISIBLE);
	}
	
	
	//
	// Toggles the visibility of the current time text
	//
	
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {

		public void run() {
			// The text is not touched until setCurrentTimeText or stopBlinking has found the view.
			if (currentTimeText != null) {
				if (timeTextVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				timeTextVisible = !timeTextVisible;
			}
		}
	});
	
	
	//
	// The progress updater Runnable
	//
	
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			
			// Runs on the seek bar's queue one second apart. The bar moves only for the active
			// episode, but the task keeps re-posting while the service plays anything, so the bar
			// picks up again if the service moves back to this episode. Once paused or stopped it
			// is not re-posted, and refreshProgress must start it again.
			if (seekBar != null && audioService != null) {		
            	// See if the current track controls the audio service position
		
    			if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentItemActive = isSamePlaylist && audioService.trackIndex == trackIndex;
				
					if (isCurrentItemActive) {
        	        	int position = audioService.getPosition();
        	        	if (position > 0) {
                	        seekBar.setProgress(position);
                	        setCurrentTimeText(TimeFormatter.formatMillis(position));
        				} else {
                	        seekBar.setProgress(0);
        	        		setCurrentTimeText("0:00");
        				}
        			}
	    			
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
                }
	        }
		}
	};
	
	
	//
	// Return the SeekBar
	//
	
	private SeekBar getSeekBar() {
		// Looks the bar up lazily; onStop clears the field, so after a restart it is found again
		// here.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	
	//
	// Audio Service Connection
	//
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// The binder holds a reference to the service. If that reference is empty, audioBound
			// stays false and nothing else is set up.
			ServiceBinder serviceBinder = (ServiceBinder) boundService;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioBound = true;
        	// Shows the live position right away; this also attaches the seek listener.
        	refreshProgress();

			// If the service holds an equal non-empty playlist, this screen adopts the service's
			// object so both share one current index and state. A different playlist is replaced
			// only while the service is not preparing, playing or paused, and an empty or missing
			// one is replaced outright.
			if (playlist != null) {
				// Check our playlist against what the service has
				Playlist preferredPlaylist = audioService.getPlaylist();
				if (preferredPlaylist != null && preferredPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(preferredPlaylist)) {
						playlist = preferredPlaylist;
					} else {
						// Hand our playlist to the service if its own playlist isn't in use
						if (preferredPlaylist.state != AudioService.PlaybackState.Preparing && preferredPlaylist.state != AudioService.PlaybackState.Playing && preferredPlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// Tell the service to use the playlist we've loaded
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Asks for the menu to be prepared again, since the go-to-track item depends on
				// the service's playlist.
				supportInvalidateOptionsMenu();
				
				// If the service is paused on the shown track, blink the time text
				
				if (audioService == null || !(playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)) {
					return;
				}
				AudioItem currentItem = playlist.getCurrentItem();
				if (currentItem == null) {
					return;
				}
				if (currentItem.isSameItem(audioService.getCurrentItem())) {
	        		startBlinking();
				}
			} else {
				// No playlist on this activity yet, so sync up with the service

				Playlist trackList = audioService.getPlaylist();
				if (trackList != null && trackList.size() > 0 && audioService.getPlayerType() == 2) {
					String localClass = getClass().getName();
	            	if (localClass.equals(trackList.className) || localClass.contains(trackList.ownerName)) {
	            		playlist = trackList;
		            	showTrack(playlist.getCurrentIndex());
	            	}
			    }
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Called when the connection is lost, not on unbind; onStop clears the same fields
			// itself.
			audioBound = false;
			audioService = null;
		}
	};
	
	
	//
	// Cache Service Connection
	//
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder boundService) {
			ServiceBinder serviceBinder = (ServiceBinder) boundService;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			if (audioCacheService != null) {
				// Selects audio_cache.dat as the active store and merges this podcast's file into
				// it; onStart repeats both calls when the service is already bound. The LOADED
				// broadcast for either name refreshes the menu items.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeFile("Podcast28904_cache.dat");
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheState(item.uri);
						// Cached progress is restored only when the service is not on this
						// episode, because refreshProgress already shows the live position in that
						// case.
						boolean restoreNeeded = true;
						if (audioService != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist())) {
								if (audioService.trackIndex == trackIndex) {
									restoreNeeded = false;
								}
							}
						}
						if (restoreNeeded) {
							restoreCachedProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			audioCacheService = null;
		}
	};
	
	
	//
	// Modify download-related menu items
	//
	
	private void updateDownloadMenuItems() {
		// Brings the stored menu items in line with the cache. The menu is invalidated only when
		// at least one visibility actually changed, and items stay untouched while they are null
		// before onCreateOptionsMenu.
		boolean isMenuItemChanged = false;
		String filePath;
		AudioItem item = null;
		
		// Without the cache or a playlist, no download item can apply, so all three are hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				isMenuItemChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				isMenuItemChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				isMenuItemChanged = true;
			}
		} else {
			filePath = getCurrentFile();
			// Download and cancel apply only to a cacheable item that is not cached yet; delete
			// needs the opposite.
			boolean isAllowed = false;		
			item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isCacheable() && !audioCacheService.isCached(filePath)) {
					isAllowed = true;
				}
			}

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean downloadable = isAllowed && isDownloadable(filePath);
				if (visible != downloadable) {
					downloadItem.setVisible(downloadable);
					isMenuItemChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Cancel shows only while the state is DOWNLOADING; a QUEUED file does not show it
				// here, though the context menu offers cancel for it.
				boolean alreadyDownloading = isAllowed && audioCacheService != null && audioCacheService.getItem(filePath) == CacheItem.CacheState.DOWNLOADING;
				if (visible != alreadyDownloading) {
					cancelDownloadItem.setVisible(alreadyDownloading);
					isMenuItemChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean deletable = item != null && item.isCacheable() && audioCacheService.isCached(getCurrentFile());
				if (visible != deletable) {
					deleteItem.setVisible(deletable);
					isMenuItemChanged = true;
				}
			}
		}
		
		if (isMenuItemChanged) {
			supportInvalidateOptionsMenu();
		}
	}
	
	
	//
	// Return true if the passed file may be downloaded
	//
	
	private boolean isDownloadable(String filePath) {
		// A file can be downloaded unless it is already queued, downloading, downloaded or
		// playing; any other state, including NONE, allows it. Without the cache service nothing
		// can be downloaded.
		if (audioCacheService == null) {
			return false;
		}
		
		CacheItem.CacheState state = audioCacheService.getItem(filePath);
		return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
	}
	
	
	//
	// Return true if the passed file is queued or downloading
	//

	private boolean isDownloading(String filePath) {
		if (audioCacheService == null) {
			return false;
		}

		// True only for QUEUED or DOWNLOADING; false when the cache service is not bound.
		CacheItem.CacheState state = audioCacheService.getItem(filePath);
		return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
	}
	
	
	//
	// Hide the download progress
	//
	
	private void hideDownloadProgress() {
		// Looks the progress bar up lazily, as FileDownloaderReceiver does.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}


	public class AudioServiceReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the audio service's broadcasts: state, position, track change and error.
			// NOW_PLAYING_TEXT_CHANGED is registered but has no effect.
			String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action)) {	            	
				String audioState = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev137436.app386011.extra.CURRENT_ITEM");
				
				// Only update the controls if the broadcast comes from this
				// player type and concerns the track shown here.
				
				if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameItem(playlist.getCurrentItem())) {
					resetSeekBar();
					updateControls(false);
					stopBlinking();
					return;
				}
				
				// The STATE extra must hold a PlaybackState constant name; valueOf throws for any
				// other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
				
				updateControls(state == AudioService.PlaybackState.Playing);
				
				if (state == AudioService.PlaybackState.Playing) {
					refreshProgress();
					stopBlinking();
					setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
				} else if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
					setStatusText(CacheItem.CacheState.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopBlinking();
					setStatusText(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
		        } else if (state == AudioService.PlaybackState.Preparing) {
		        	stopBlinking();

		        	// See if we're buffering a file that isn't cached, and if so show the message

		        	if (playlist != null) {
		        		AudioItem item = playlist.getItem(trackIndex);
		        		if (item != null && item.isCacheable()) {
		        			if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
		        				setStatusMessage(getString(R.string.buffering)); 
		        			}
		        		}
		        	}
	        	}
				// Only Playing refreshes the go-to-track item, since the service's current index
				// may have moved.
				if (AudioService.PlaybackState.valueOf(audioState) == AudioService.PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				// Only for the episode shown here: the bar moves to the reported milliseconds, and
				// the same value is stored for the URI.
				if (isPlayingFile(filePath)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress2(filePath, seekPosition);
					}
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored here
			} else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", -1);
				// Follows the service to a new index only when it plays this playlist; the same
				// index is not shown a second time.
				if (index != trackIndex && isPlaylistActive()) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action)) {
				// The error status shows only while bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}

	}

	
	//
	// File downloader receiver
	//
	
	public class FileDownloaderReceiver
	extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every branch acts only when FROM_URI equals the URI shown here, so downloads of
			// other episodes leave this screen alone.
			String action = intent.getAction();
            
			// The file downloader broadcasts progress, cancel and error messages
            
			if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0) {
					if (filePath.equals(getCurrentFile())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app386011.extra.TOTAL_BYTES", 0);
						// With a known total, the status reads the downloaded and total sizes and
						// the bar shows the fraction; it hides once progress reaches the total.
						// Without a total, only the byte count is shown and the bar is left
						// unchanged.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts pass through toProgressValue before they are used
							// as max and progress.
							int progressValue = TimeFormatter.toProgressValue(progressBytes);
							int totalValue = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalValue);
								downloadProgress.setProgress(progressValue);
								downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0) {
					if (filePath.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0) {
					if (filePath.equals(getCurrentFile())) {
						// A non-empty error message is shown in the error_message text; otherwise
						// the generic ERROR label appears.
						String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
		
	}
	
	
	//
	// Cache Service Receiver
	//
	
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch returns, so one broadcast is handled by exactly one branch.
			String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");
				if (fileName != null) {
					// Either store name reports that cache data has loaded, and both lead to the
					// same menu refresh.
					if (fileName.equals("audio_cache.dat")) {
						updateDownloadMenuItems();
					} else if (fileName.equals("Podcast28904_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
				return;
			}
			
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					updateDownloadMenuItems();
				}
				return;
			}
			
			// DOWNLOADED and ALREADY_IN_CACHE are handled the same way, since both leave the file
			// in the cache.
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					setStatusText(CacheItem.CacheState.DOWNLOADED);
					// Store the downloaded state, together with the playback position if known
					int seekPosition = -1;
					if (uri != null) {
						if (audioCacheService != null && playlist != null) {
							if (isCurrentTrackActive()) {
								seekPosition = audioService.getPosition();		    	
							}
							if (seekPosition != -1) {
								audioCacheService.setProgressWithStatus(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4.5 seconds. The line then reverts to PLAYING
					// or PAUSED from the service, or else to the file's cache state, and the menu
					// is refreshed.
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {

							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getItem(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getItem(getCurrentFile()));
								}
								updateDownloadMenuItems();
							}
							
						}, 4500);
					}
					// The toast uses the activity as its context instead of the receiver's
					// context.
					Toast.makeText(Podcast28904_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}

			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateDownloadMenuItems();
				}
				return;
			}
			
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {    						
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					updateDownloadMenuItems();
				}
				return;
			}
			
			if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILE");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentFile())) {
					String stateName = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATUS");
					if (stateName != null) {
						// The STATUS extra must name a CacheState constant; valueOf throws for any
						// other string.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
						setStatusText(state);    						
						updateDownloadMenuItems();
					}
				}
			}
		}
		
	}
	
	
	//
	// Context Menu Creation
	//
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Items are added only with the cache service and a playlist. Ids 11 to 19 match the cases
		// in onContextItemSelected.
		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Two branches: a cacheable item not yet cached gets download, cancel, stream, pause and
		// stop as they apply; any other item gets play, pause and stop from the service state.
		// Rewind and delete are checked in both cases.
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isCacheable() && !audioCacheService.isCached(getCurrentFile())) {
                // Both download actions also need downloadFeatureOn, as the options menu does.
                boolean isDownloadable = downloadFeatureOn && isDownloadable(getCurrentFile());
                if (isDownloadable) {
			        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
			        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
				if (isDownloading(getCurrentFile())) {
			        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused; a QUEUED or NONE file can still be streamed.
				boolean isStreamable = false;
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getItem(getCurrentFile());
					isStreamable = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING
							&& state != CacheItem.CacheState.PAUSED;
				}
				if (isStreamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
			        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
		        	if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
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
			// Rewind appears whenever the bar is past 0, even if the service is not on this
			// episode; the action itself checks isPlaylistActive.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	
	//
	// Add Menu Item
	//
	
	private static void addMenuItem(ContextMenu menu, int identifier, int resourceId) {
		// Ids already in the menu are skipped, so an action is never listed twice.
		if (menu.findItem(identifier) == null) {
	        menu.add(0, identifier, 0, resourceId);
		}
	}
	
	
	//
	// Context Item Selected
	//
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
		switch(item.getItemId()) {
		case 11:

			// Download and Auto-Play

			if (playlist != null) {
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem != null) {
					// A fresh request code keeps this PendingIntent from matching, and so
					// replacing, one made earlier for another episode.
					int requestCode = RequestCodes.next();
					PendingIntent autoplayIntent = Podcast28904.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestCode);
					
					// With the cache bound the download starts directly; otherwise the same
					// request goes as a DOWNLOAD intent that also starts the cache service.
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
					} else {
						intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
						intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(intent);
					}
		        	getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12:

			// Download

			if (audioCacheService != null) {
				// Plain download, with false passed where the download-after-play route passes
				// true.
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case 13:

			// Cancel Download

			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
        	return true;
		case 14:

			// Stream

			startPlayback(PlayMode.STREAM);
        	getActivityTitleForAnalytics();
			return true;
		case 15:

			// Play (Default)

			startPlayback(playMode);
        	getActivityTitleForAnalytics();
			return true;
		case 16:

			// Pause

			if (isCurrentTrackActive()) {
				pausePlayback();
			}
        	return true;
		case 17:

			// Stop

			if (isPlaylistActive()) {
				intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18:

			// Rewind

			if (isPlaylistActive()) {
				// Seeks the service to 0 and clears the stored progress of the playlist's current
				// item. The bar is reset only when that item is the one on screen.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress2(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19:

			// Delete downloaded file

			if (audioCacheService != null) {
				// Deleting reports back through the DELETED broadcast, which updates the status
				// and menu.
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	

	//
	// Create Options Menu
	//
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// References are kept so that updateDownloadMenuItems and updateGotoTrackItem can toggle
		// these items later without the menu being rebuilt.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if(shareAvailable) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	
	//
	// Prepare Options Menu
	//
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isPlaylistItem = false;

		// Go-to-track shows when the service runs this playlist, the playlist has a current index,
		// and that index differs from the one shown.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				isPlaylistItem = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isPlaylistItem && index != -1 && index != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// downloadFeatureOn also gates these items here. updateDownloadMenuItems does not check
		// it, but each invalidation runs this method again and hides them.
		if (!downloadFeatureOn || audioCacheService == null || playlist == null) {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		} else {
			boolean isAllowed = false;
			String filePath = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isCacheable() && !audioCacheService.isCached(filePath)) {
					isAllowed = true;
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible(isAllowed && isDownloadable(filePath));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isAllowed && isDownloading(filePath));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isCacheable() && audioCacheService.isCached(getCurrentFile()));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}


	//
	// Options Item Selected
	//
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch(item.getItemId()) {
	    case R.id.rewind:

	    	// Same rewind steps as the context menu's id 18.
	    	if (isPlaylistActive()) {
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress2(currentItem.uri, 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
	    	}
	        return true;
	    case R.id.stop:

	    	// STOP goes to the service only when it holds this playlist.
	    	if (isPlaylistActive()) {
		        intent = new Intent("com.mivorio.dev137436.app386011.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		        startService(intent);
	    	}
	        return true;
	    case R.id.preferences:

	    	intent = new Intent(this, PodcastPreferences.class);
	    	startActivity(intent);
	        return true;

	    case R.id.goto_current_track:
	    	
	    	// Shows the playlist's current index, which is the service's track when the service's
	    	// playlist object was adopted.
	    	if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
					return true;
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
	   	case R.id.download:

	    	// Download
	    	
	    	if (audioCacheService != null) {
				audioCacheService.downloadFile(getCurrentFile(), false);
			} else {
				intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
				intent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
	   	case R.id.cancel_download:

	    	// Cancel Download

	    	if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
	        return true;
	   	case R.id.delete:

			// Delete downloaded file

			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			} else {
				intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", getCurrentFile());
				startService(intent);
			}
			return true;
	    case R.id.share: {

	    	// Builds the text as title (details) followed by the URI, wrapped in listening_to.
	    	// Details join artist, album and date with commas where present: title T, artist A and
	    	// date only gives T (A, date) uri; album B only gives T (B) uri. Dates that fail to
	    	// parse are left out.
	    	String shareText = "";
	    	String itemTitle = getTitle().toString();

	    	if (playlist != null) {	    		
	    		AudioItem shareItem = playlist.getItem(trackIndex);
	    		if (shareItem != null) {
	    			String title = shareItem.title;
	    			String artist = shareItem.artist;
	    			String album = shareItem.album;
	    			String date = shareItem.date;
	    			Date when;
	    			boolean hasArtist = artist != null && artist.length() > 0;
	    			boolean hasAlbum = album != null && album.length() > 0;
	    			boolean hasDate = date != null && date.length() > 0;
	    			if (hasArtist || hasAlbum || hasDate) {
	    				String infoLine = title + " (";
	    				if (hasArtist) {
	    					infoLine += artist;
	    					if (hasAlbum) {
	    						infoLine += ", " + album;
	    					}
	    					if (hasDate) {
	    						when = DateParser.parse(date);
	    						if (when != null) {
	    							String dateString = DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    							infoLine += ", " + dateString;
	    						}
	    					}
	    				} else if (hasAlbum) {
	    					infoLine += album;
	    					if (hasDate) {
	    						when = DateParser.parse(date);
	    						if (when != null) {
	    							String dateString = DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    							infoLine += ", " + dateString;
	    						}
	    					}
	    				}
	    				if (hasDate && !hasArtist && !hasAlbum) {
    						when = DateParser.parse(date);
    						if (when != null) {
    							String dateString = DateUtils.formatDateTime(this, when.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    	    			        infoLine += dateString;
    	    			    }
	    				}
	    				infoLine += ")";
	    				title = infoLine;    				
	    			}
	    			title += " ";
	    			shareText = title + shareItem.uri;
	    		}
	    		// With a playlist but no item at trackIndex, shareText stays empty and so does the
	    		// shared body; with no playlist, the screen title is shared instead.
	    		itemTitle = shareText;
	    	}

    		intent = new Intent(android.content.Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		String shareBody = itemTitle;
    		itemTitle = getString(R.string.listening_to, shareBody);
    		intent.putExtra(android.content.Intent.EXTRA_TEXT, itemTitle);
    		startActivity(intent);
	    	return true;
	    }
	    }
		
		return super.onOptionsItemSelected(item);
	}
	
	
	//
	// Show the "go to current track" option if another track of this playlist is active
	//
	
    private void updateGotoTrackItem() {
    	// Go-to-track shows when the service plays this playlist on an index other than the one
    	// shown. The menu is invalidated only when the visibility flips.
    	if (gotoTrackItem != null) {
    		boolean visible = gotoTrackItem.isVisible();
    		boolean shouldBeVisible = false;
    		if (audioService != null) {
    			int index = trackIndex;
    			if (index != -1 && isPlaylistActive()) {
    				if (playlist != null && playlist.getCurrentIndex() != index) {
    					shouldBeVisible = true;
    				}
    			}
    		}
    		if (visible != shouldBeVisible) {
    			gotoTrackItem.setVisible(shouldBeVisible);
    			supportInvalidateOptionsMenu();
    		}
    	}
    }
	
	
	//
	// Create the ad banner
	//

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        // Loads the ad banner into the same container used in onCreate.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	
	//
	// Start
	//
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // The playlist comes from the playlist manager when none is set yet. A saved or earlier
	    // trackIndex takes priority over the intent's TRACK_INDEX.
	    if (playlist == null) {
	    	playlist = Podcast28904_PlaylistManager.getLoadedPlaylist();
	    }
	    if (playlist != null) {
		    int index;
		    if (trackIndex != -1) {
		    	index = trackIndex;
		    	showTrack(index);
		    } else {
			    Intent intent = getIntent();
			    if (intent != null) {
			    	index = intent.getIntExtra("TRACK_INDEX", -1);
			    	if (index != -1) {
			    		showTrack(index);
			    	}
			    }
		    }
	    }
	    
		// Read on every start, so a change made in PodcastPreferences applies on return to this
		// screen.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with the START action and player type 2.
        // startAudioService sends the PLAY command later.
        if (!audioBound && !audioBindRequested) {
        	audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is both started and bound, with BIND_IMPORTANT. When it is still
        // bound, only the store files are selected again.
        if (!cacheBound && !cacheBindRequested) {
        	cacheBindRequested = true;
        	Intent intent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
        	if (audioCacheService != null) {
        		audioCacheService.setCurrentFile("audio_cache.dat");
        		audioCacheService.mergeFile("Podcast28904_cache.dat");
        	}
        }
        
        // Receivers are created and registered once per start; onStop unregisters them and clears
        // the fields, so the next start registers new ones.
        if (audioReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) {
        		localBroadcastManager.registerReceiver(audioReceiver, playbackFilter);
        	}
        }

        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev137436.app386011.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev137436.app386011.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	downloaderReceiver = new FileDownloaderReceiver();
        	if (downloaderReceiver != null) {
        		localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        	}
        }

        if (cacheReceiver == null) {
        	IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
        	cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
        	cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
        	cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADING");
        	cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
        	cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
        	cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
        	cacheFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
        	if (cacheReceiver != null) {
        		localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        	}
        }
        
        // Before the audio service connects this returns early; the connection callback runs it
        // again.
        refreshProgress();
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
	protected void onStop() {
		super.onStop();

        // Saves with the current cache reference before it is cleared below, so this call comes
        // before the unbind.
        AudioCacheService.requestSave(this, audioCacheService); // Save the cache state
        
        // Unbinds when a bind was only requested too, because bindService was already called even
        // if the connection never completed.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        
        if (cacheBound || cacheBindRequested) {
        	unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
	    
        if (audioReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (cacheReceiver != null) {
        	localBroadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        // These view references are cleared and looked up again after the next start.
        statusText = null;
        seekBar = null;
	}
	
	
	@Override 
	protected void onDestroy() {
		// Stops the blink task so it does not keep toggling a view after the screen is gone.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}
	
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        // Stores -1 when no episode has been shown; onCreate then leaves the choice to the intent.
        bundle.putInt(KEY_TRACK, trackIndex);
    }
    
    
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
    	// setIntent makes later getIntent calls, such as the one in onStart, see the new
    	// TRACK_INDEX. The playlist is taken again from the manager, and the old one is kept when
    	// the manager has none.
    	setIntent(intent);
    	Playlist p = Podcast28904_PlaylistManager.getLoadedPlaylist();
    	if (p != null) {
    		playlist = p;
    	}
    	int index = intent.getIntExtra("TRACK_INDEX", -1);
    	if (index != -1) {
    		showTrack(index);
    	}
    }
    
    
    @Override
    public void onBackPressed() {
		finish();
		super.onBackPressed();
	}


	@Override
	protected void setContentView() {
		// Layout that the base class installs; it holds the music_controls stub inflated in
		// onCreate.
		setContentView(R.layout.audio_episode_main);
	}


	@Override
	protected void onToolbarSwatchReady(int bgColor, int bodyTextColor) {
        // A bgColor of -1 means no swatch, and the backgrounds are left alone. The tint is applied
        // either way, and a bodyTextColor of -1 falls back to the theme colour.
        if (bgColor != -1) {
        	toolbarColor = bgColor;
            LinearLayout buttonLayout = ((LinearLayout) findViewById(R.id.music_controls));
            if (buttonLayout != null) {
            	buttonLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = ((LinearLayout) findViewById(R.id.episode_header));
            if (headerLayout != null) {
            	headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(bodyTextColor);
	}
	
	
}
