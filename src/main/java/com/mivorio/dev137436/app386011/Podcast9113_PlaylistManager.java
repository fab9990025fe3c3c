/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast whose action starts with getActionPrefix(). Every
 * state change goes through setStatus, which updates the volatile status field and also writes the
 * status name to a private SharedPreferences file, so readStatus and the static is* checks can see
 * it from other components. A successful load or expansion is kept in the static currentPlaylist,
 * which EXPAND and SAVE intents then read, so a LOAD or a setCurrentPlaylist call must come first.
 * CANCEL is handled in onStartCommand before the intent is queued: it sets the cancelled flag,
 * cancels the current loader and expander, and stops the service. onDestroy cancels work that is
 * still pending or running in the same way, except that it leaves the loader alone while a save is
 * in progress.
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

public class Podcast9113_PlaylistManager
extends IntentService
{
  /**
   * Static, so it outlives any one service instance and is shared by all intents; it is replaced
   * only after a successful LOAD or EXPAND, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing shown resets it, so once set, later LOAD and EXPAND intents in the same instance
   * report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Set on the worker thread and cancelled from the main thread by onStartCommand or onDestroy,
   * which is why these references are volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
   * its name as the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Podcast9113_PlaylistManager()
  {
    super("Podcast9113_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist; a LOAD intent that lacks this extra
   * would instead be limited to one day (86400000 ms).
   */
  static Intent buildLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(getActionPrefix() + "action.LOAD", null, paramContext, Podcast9113_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null unless the load succeeds and passes the age check; stale, missing and unreadable
   * files set STALE, NOT_FOUND or ERROR_LOADING, while a cancelled or failed loader leaves the
   * status at LOADING. Only the success path sets FRESH and tells AudioService.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Age is measured from the moment loading began: a file stamped 3,600,000 ms before that
          // gives l2 = 3,600,000, which a max age of 86,400,000 accepts; a stamp 1,000 ms in the
          // future gives l2 = -1,000 and is rejected.
          long l2 = l1 - this.loader.timestamp;
          // a positive max age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        // A cancelled or failed load returns null here without touching the status, so
        // onHandleIntent decides how to report it.
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file is reported as NOT_FOUND with no stack trace, unlike other I/O errors.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks.
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * Reads the last status persisted by setStatus in any instance, or UNKNOWN if none was ever
   * written; a stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  /**
   * Sets SAVING and then SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
   * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast instead.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached for invalid arguments or after an IOException; the successful save returns before
    // this point.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit() writes synchronously, so other components that call readStatus see the new status
   * before the worker moves on to its next step.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which stage failed; the filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev137436.app386011.Podcast9113.PlaylistManager.";
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, so an expansion makes a caller
   * treat the service as busy under either check.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Lets other code supply the playlist that later EXPAND and SAVE intents will act on.
   */
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set here, before any intent reaches onHandleIntent, because every result path sends
    // through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // a save in progress is left to finish
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    // The expander is cancelled whatever the status, including during a save.
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Dispatches on the intent's action; LOAD, EXPAND and SAVE each end with a broadcast, and CANCEL
   * does nothing here.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str6 = paramIntent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
        // Without the extra, the default is one day; buildLoadIntent passes 0 so that its loads
        // skip the age check.
        long l = paramIntent.getLongExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str6 == null) || ("".equals(str6)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str6, null);
          return;
        }
        Playlist localPlaylist4 = loadPlaylist(str6, l);
        // Cancellation is checked after loading finishes, so a playlist that was loaded
        // successfully is still discarded and reported as CANCELLED_LOADING if a cancel arrived.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str6, null);
          return;
        }
        if (localPlaylist4 != null)
        {
          if (localPlaylist4 != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = localPlaylist4;
            localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", str6);
            localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          return;
        }
        // The STATUS extra shows why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
        // loader failed.
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS", this.status.name());
        localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", str6);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      if ((getActionPrefix() + "action.EXPAND").equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist from a previous LOAD or setCurrentPlaylist; if there is
        // none, it fails at once with ERROR_EXPANDING.
        Playlist localPlaylist2 = currentPlaylist;
        if (localPlaylist2 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str5 = localPlaylist2.id;
        // Each id must name a string-array resource; the arrays are passed to addTracks in the
        // order files, titles, descriptions, track types.
        int i = paramIntent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
        int n = 0;
        // Saving after expansion is enabled only when SAVE_AFTER_EXPANDING is true and the
        // filename is not empty; a null filename still passes this test, and savePlaylist then
        // reports ERROR_SAVING.
        if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          n = 1;
        Playlist localPlaylist3 = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist2.id);
          return;
        }
        else if (localPlaylist2 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            // The expander copies id, title, description, imageUrl, author and link from the
            // current playlist, then appends the tracks from the resource arrays.
            this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.title);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              this.expander.description = localPlaylist2.description;
              this.expander.imageUrl = localPlaylist2.imageUrl;
              this.expander.author = localPlaylist2.author;
              this.expander.link = localPlaylist2.link;
              localPlaylist3 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        // The expander may have been cancelled from the main thread while addTracks or build was
        // running.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str5);
          return;
        }
        if (localPlaylist3 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is given the playlist as it was before expanding; currentPlaylist becomes
          // the expanded one just below.
          AudioService.onPlaylistExpanded(localPlaylist2);
          if (localPlaylist3 != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist3;
            localIntent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          // Saves the expanded playlist to this intent's filename, so the status moves on from
          // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
          if (n != 0)
          {
            savePlaylist(localPlaylist3, str4);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str5);
        }
        return;
      }
      // Writes whatever currentPlaylist holds to the FILENAME extra; savePlaylist reports a null
      // playlist or a missing filename as ERROR_SAVING.
      if ((getActionPrefix() + "action.SAVE").equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        Playlist localPlaylist1 = currentPlaylist;
        String str3 = paramIntent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
        savePlaylist(localPlaylist1, str3);
        return;
      }
      if ((getActionPrefix() + "action.CANCEL").equals(str1))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL can take effect while another
   * intent is still being handled; the CANCEL intent itself is still passed to super and queued,
   * and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
