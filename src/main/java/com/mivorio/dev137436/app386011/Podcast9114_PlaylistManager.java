/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * through setStatus, which keeps it in a volatile field and in shared preferences, so static
 * helpers such as isLoading can check progress from any context without a service instance. The
 * static currentPlaylist holds the result of the last successful load or expand, and EXPAND and
 * SAVE read it, so a load or setCurrentPlaylist must come first. CANCEL is caught in
 * onStartCommand on the main thread, which sets the cancelled flag and stops the active loader or
 * expander while the worker thread is still busy.
 */
package com.mivorio.dev137436.app386011;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast9114_PlaylistManager extends IntentService {

  public static final String ACTION_LOAD = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.action.CANCEL";

  public static final String EXTRA_MAX_AGE = "com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS";

  public static final String BC_ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BC_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BC_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BC_ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BC_ACTION_ERROR = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.broadcast.ERROR";
  
  private static final String PREFS = "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Holds the value last passed to setStatus; broadcastError and the NOT_LOADED broadcast send its
   * name, so setStatus must run before those sends.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread; nothing resets it, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Kept as a field so onDestroy and onStartCommand can cancel it; loads and saves both replace it
   * with a new loader.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Static, so it outlives each service instance and is shared with the static accessors below.
   */
  private static Playlist currentPlaylist = null;

  public Podcast9114_PlaylistManager() {
    super("Podcast9114_PlaylistManager");
  }

  /**
   * Builds an explicit LOAD intent for this service.
   */
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast9114_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    intent.putExtra(EXTRA_MAX_AGE, 0L);  // a max age of 0 skips the age check
    return intent;
  }
  
  /**
   * Common start of the ACTION_ and BC_ACTION_ names; the extra keys begin differently.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev137436.app386011.Podcast9114.PlaylistManager.";
  }

  /**
   * Returns a playlist only when the load succeeds and its timestamp is within maxAge; otherwise
   * returns null after setting STALE, NOT_FOUND or ERROR_LOADING, and a cancelled or failed load
   * returns null with the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore != null) {
      try {
        // Taken before the load, so the age is measured from when loading started.
        long now = System.currentTimeMillis();
        playlistStore.load(this, filename);
        if (playlistStore.isCancelled() || playlistStore.isFailed()) {
          // nothing to return
        } else {
          long age = now - playlistStore.timestamp;
          // For example, with maxAge 86,400,000 and a file saved two days ago, age is 172,800,000,
          // which is over maxAge, so the result is STALE; a timestamp in the future gives a
          // negative age and is also STALE unless maxAge is 0 or less.
          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh loads.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
   * stored text isn't a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences(PREFS, MODE_PRIVATE);
    if (sp != null && sp.contains(PREF_STATUS)) {
      String name = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(name);
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader used for a save is not marked cancelled, so the write can finish.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
        playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The default is one day (86400 × 1000 = 86,400,000 ms); createLoadIntent passes 0 to turn
      // the check off.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400*1000L);
      Playlist playlist = null;
      // A missing or empty filename is reported as an error without trying to load.
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);      
      } else {
        playlist = loadPlaylist(filename, maxAge);
        // Checked after the load returns because CANCEL can arrive on the main thread during it;
        // since the flag is never cleared, later loads in this instance also end as
        // CANCELLED_LOADING.
        if (cancelled || (playlistStore != null && playlistStore.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BC_ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist changes only on a successful load.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
          // loader reported failure without setting one.
          Intent broadcast = new Intent();
          broadcast.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
      // Reads the shared playlist once, so the whole expand works on the same source.
      Playlist sourcePlaylist = currentPlaylist;
      String id = null;
      if (sourcePlaylist != null) {
        id = sourcePlaylist.id;
        // Each array id defaults to 0, and getStringArray(0) throws Resources.NotFoundException,
        // so callers must supply all four.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing filename still passes this test; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        } else if (sourcePlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            // The expanded playlist keeps the source's id, title, author, image, description and
            // link, and takes its tracks from the four parallel string arrays.
            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (playlistExpander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              playlistExpander.author = sourcePlaylist.author;
              playlistExpander.imageUrl = sourcePlaylist.imageUrl;
              playlistExpander.description = sourcePlaylist.description;
              playlistExpander.link = sourcePlaylist.link;
              playlist = playlistExpander
                .addTracks(files, titles, descriptions, trackTypes)
                .build();
            }
          }
        }
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist, while the broadcast and currentPlaylist use
          // the newly built one.
          AudioService.onPlaylistExpanded(sourcePlaylist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BC_ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          if (saveAfterExpanding) {
            // Runs on the same worker thread right after the EXPANDED broadcast, so receivers may
            // see EXPANDED before SAVED or an error.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, id);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // With no current playlist, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }
  
  /**
   * Counts EXPANDING as loading; isSaving below also counts it. All three helpers read the stored
   * status, so a value left behind when the service stopped mid-step stays until the next
   * setStatus.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING 
    					|| status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING
    					|| status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return Podcast9114_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Podcast9114_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * commit writes synchronously, so readStatus calls made after this returns see the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(PREF_STATUS, status.name());
        ed.commit();
      }
    }
  }

  /**
   * Sends SAVED on success; a null playlist, a missing or empty filename, or an IOException falls
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the field while the status is SAVING, so onDestroy leaves this loader alone.
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BC_ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
          e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Includes the current status name so receivers can tell the cause; the filename and id are
   * added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BC_ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * Runs on the main thread as soon as the intent arrives, before it is queued, so a CANCEL
   * reaches work already running; the CANCEL intent is still passed to super and later does
   * nothing in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
