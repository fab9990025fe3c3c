/*
 * Shows one podcast's episode list and drives playback, downloads and per-episode actions through
 * three services: an audio player, an audio cache and a playlist manager. The playlist is either
 * built at once from resource arrays or loaded and expanded by the manager in the background,
 * whose results arrive as local broadcasts that replace the playlist field, push it to the player
 * and redraw the list. onStart binds the services and registers four local receivers, and onStop
 * saves, cancels the cache sync task, unbinds and unregisters them. A background sync task
 * reconciles cache records with files on disk and with the player whenever a service connects or
 * the cache file reloads. Context-menu entries carry the action in their group id and the track
 * index in their item id, and the permission and track-info flows keep their pending request in
 * fields so dialog and result callbacks can resume it.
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
import android.support.v7.app.AlertDialog;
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

public class Podcast9116 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Reconciles the cache service's per-episode records with storage and with the player, off the
     * UI thread; doInBackground reports whether anything was written and onPostExecute redraws the
     * list only then. A new instance is made each time a service connects or the cache file
     * reloads, and onStop cancels the latest one.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        public PlaylistCacheSyncTask()
        {
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            // Set by every branch that writes a keep flag or a status, so the list is rebound only
            // after a real write; restarting a queued download does not count.
            boolean anyChanged = false;
            // The fields are copied to locals once, so if onStop nulls audioCacheService or a
            // broadcast replaces playlist during the pass, this loop keeps working on the objects
            // it started with.
            final Playlist playlist = Podcast9116.this.playlist;
            final AudioCacheService audioCacheService = Podcast9116.this.audioCacheService;
            final AudioService audioService = Podcast9116.this.audioService;

            if (playlist != null && audioCacheService != null)
            {
                // The first check gates every file-existence test below; the second gates only the
                // restart of queued downloads.
                boolean readable = StorageUtils.isStorageAvailable();
                boolean autoDownloadEnabled = StorageUtils.isExternalStorageAvailable();

                // With a player connected the pass also aligns playing, streaming and paused
                // statuses with it; without one it only reconciles keep flags and downloaded
                // files.
                if (audioService != null)
                {
                    // Holds whether the player's playlist is this one; only then is the player's
                    // current item used for matching, otherwise the current item is
                    // AudioItem.empty().
                    final boolean currentTrackChanged = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = currentTrackChanged ? audioService.getCurrentItem() : AudioItem.empty();
                    final int tracks = playlist.size();

                    // isCancelled is checked before each episode, so onStop's cancel(true) ends
                    // the pass between episodes rather than after the whole list.
                    for (int i = 0; i < tracks && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameItem(currentItem);

                            // Episodes with no cache record skip the keep and status
                            // reconciliation and only reach the player-status step further down.
                            if (audioCacheService.containsItem(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getItem2(uri);

                                // A kept entry loses its keep flag when storage is unavailable or
                                // its file is gone from the cache service's path.
                                if (cacheItem.keep)
                                {
                                    if (!(readable && cacheFileExists(audioCacheService, uri)))
                                    {
                                        audioCacheService.setKeepFlag(uri, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry that is not yet kept becomes kept when
                                    // its file exists, or drops to NONE when it does not; both
                                    // outcomes count as a change.
                                    if (readable && cacheFileExists(audioCacheService, uri))
                                    {
                                        audioCacheService.setKeepFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    anyChanged = true;
                                }

                                // Read from the record fetched before the writes above. Queued
                                // entries are handed back to downloadFile when storage allows, and
                                // a PLAYING or STREAMING mark on any episode that is not the
                                // player's current one in this playlist becomes STOPPED.
                                final CacheItem.CacheState oldStatus = cacheItem.status;

                                if (autoDownloadEnabled && oldStatus == CacheItem.CacheState.QUEUED)
                                {
                                    // Live sources and items that are not cacheable stay queued
                                    // without a download being started.
                                    if (item.isCacheable() && !item.source.isLive())
                                    {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                }
                                else if ((oldStatus == CacheItem.CacheState.PLAYING || oldStatus == CacheItem.CacheState.STREAMING) &&
                                         (!currentTrackChanged || !sameTrack))
                                {
                                    // If not the same playlist or not the current item, make sure that status changes "stopped"

                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // Only the player's current episode of this same playlist gets its
                            // status copied from the player: STREAMING or PLAYING while it plays,
                            // PAUSED while paused.
                            if (currentTrackChanged && sameTrack)
                            {
                                final CacheItem.CacheState newStatus;

                                if (audioService.isPlaying())
                                {
                                    newStatus = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused())
                                {
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // Any other player state writes nothing for this episode and
                                    // leaves anyChanged as it was.
                                    continue; // Not playing, ignore
                                }

                                audioCacheService.setStatus(uri, newStatus);
                                anyChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player the same keep and downloaded rules apply, written as early
                    // continues: a kept entry whose file is readable, or an unkept entry in any
                    // status but DOWNLOADED, is left untouched.
                    final int tracks = playlist.size();

                    for (int i = 0; i < tracks && !isCancelled(); i++)
                    {
                        final AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            final String uri = item.uri;

                            if (audioCacheService.containsItem(uri))
                            {
                                final CacheItem cacheItem = audioCacheService.getItem2(uri);

                                if (cacheItem.keep)
                                {
                                    if (readable && cacheFileExists(audioCacheService, uri))
                                    {
                                        continue;
                                    }

                                    audioCacheService.setKeepFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (readable && cacheFileExists(audioCacheService, uri))
                                    {
                                        audioCacheService.setKeepFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the two writes above, either clearing
                                // or setting the keep flag, or resetting the status to NONE.
                                anyChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task's result type is Object; the value is never null.
            return new Boolean(anyChanged);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the UI thread, where the adapter may be told to rebind; the cast and
            // unboxing hold because doInBackground always returns a Boolean.
            final Boolean anyChanged = (Boolean)result;

            if (!isCancelled())
            {
                if (anyChanged)
                {
                    if (episodeList != null)
                    {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }



    /**
     * Reacts to the cache service's local broadcasts between onStart and onStop; episodeList is
     * assigned in onCreate, which runs before onStart registers this receiver, so it is set by the
     * time any broadcast arrives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // Any cache status change rebinds every row of the list at once rather than looking up
            // the affected row.
            if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = episodeList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deletion only produces a toast when the URI belongs to this playlist;
                // indexOfUri returns -1 for any other URI.
                String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    final int index = playlist.indexOfUri(uri);

                    if (index != -1)
                    {
                        Toast.makeText(Podcast9116.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.FILENAME");

                // Only reloads of the two cache files this activity uses, the shared file set as
                // current and the podcast file merged in onStart and on cache connection, trigger
                // a new sync pass.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast9116_cache.dat")))
                {
                    // File loaded, so make sure we have updated cache info

                    syncTask = new PlaylistCacheSyncTask();

                    if (syncTask != null)
                    {
                        syncTask.execute();
                    }

                    // The list is also rebound at once, without waiting for the sync task's
                    // result, which may rebind it again.
                    RecyclerView.Adapter adapter = episodeList.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED".equals(action))
            {

            }
            else if ("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR".equals(action))
            {
                // Null or empty error messages are dropped rather than shown as a blank toast.
                final String text = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");

                if (text != null && text.length() > 0)
                {
                    Toast.makeText(Podcast9116.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev137436.app386011.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results for the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, refreshPlaylist and savePlaylist, plus its error reports.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured against the old playlist before it is replaced: true when the player
                // has no playlist or holds this one, meaning the new instance must also take its
                // place in the player.
                final boolean isCurrentPlaylist = ((audioService != null) &&
                                             (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode sm = getShuffleMode();

                // Copy shuffle/repeat modes to the loaded playlist
                //
                final Playlist loaded = Podcast9116_PlaylistManager.getLoadedPlaylist();

                // getLoadedPlaylist reads the manager's shared slot; a null there means nothing to
                // apply, and the current list stays on screen.
                if (loaded != null)
                {
                    // Every loaded playlist has repeat reset to OFF and its shuffle mode taken
                    // from getShuffleMode before it is used.
                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // Order matters: syncing first lets the new instance take the player's current
                    // index and state before the list redraws, and saving afterwards publishes the
                    // instance that carries those values and modes.
                    syncPlaylistToAudioService(playlist);
                    refreshEpisodeList();
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        // This was the one we were playing, so restore that mode
                        audioService.setPlaylist(playlist);
                        // 2 is the player type every call in this activity gives the player,
                        // matching the PLAYER_TYPE extra used in buildPlayIntent, onClick and
                        // onStart.
                        audioService.playerType = 2;
                    }

                    // Rebuilding the options menu reruns onPrepareOptionsMenu, which recomputes
                    // whether goto_current_track is visible.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved copy could be used, the playlist is rebuilt from the track
                // resources through an expand request.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED but without a save here, because
                // refreshPlaylist already asked the manager to save after expanding.
                final boolean isCurrentPlaylist = ((audioService != null) &&
                                             (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode sm = getShuffleMode();

                // Copy the repeat and shuffle modes to the new playlist and update
                // the AudioService with the new one.

                final Playlist loaded = Podcast9116_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncPlaylistToAudioService(playlist);
                    refreshEpisodeList();

                    if (isCurrentPlaylist)
                    {
                        // This was the one we were playing, so restore that mode
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Ends the spinner started by refreshPlaylist whether or not a playlist came back
                // in the slot.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for any text that is not the
                    // name of a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Only a failed expand has a spinner to stop; save and load errors
                            // change nothing on this screen.
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the player's broadcasts to this screen, but only while the player holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Events about another playlist must not rebind this list, move this seek bar or
            // retitle this screen.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev137436.app386011.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 0);

                // The episode list holds the play/pause/stop icons, so make sure the item is updated

                RecyclerView.Adapter adapter = episodeList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates need a seek bar; the time label is found on first use and
                // cached in currentTimeView for later updates.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.mivorio.dev137436.app386011.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app386011.broadcast.ERROR".equals(action))
            {
                final String text = intent.getStringExtra("com.mivorio.dev137436.app386011.extra.ERROR_MESSAGE");

                if (text != null)
                {
                    // The error replaces the track title, and setTrackTitle also stores it in
                    // statusText so it survives recreation.
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Builds the pending PLAY request that context group 11 hands to the cache service as the
     * autoplay intent: track index, player type 2, the playlist id when there is a playlist, the
     * manager prefix and an optional title. It also nests a second pending intent that reloads the
     * playlist JSON, taken with a fresh RequestCodes.next() code because extras are not part of
     * PendingIntent identity, so a shared code would return an earlier pending intent instead.
     */
    static PendingIntent buildPlayIntent(final Context context, final Playlist playlist, final int index, final String title, final int requestCode)
    {
        final Intent intent = new Intent("com.mivorio.dev137436.app386011.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_MANAGER_PREFIX", Podcast9116_PlaylistManager.getActionPrefix());

        // A null or empty title is left out of the extras rather than stored.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("com.mivorio.dev137436.app386011.extra.TITLE", title);
        }

        final Intent loadPlaylistIntent = Podcast9116_PlaylistManager.createLoadIntent(context, "Podcast9116_playlist.json");
        final PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);

        intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYLIST_LOAD_INTENT", loadIntent);

        // The caller passes a new requestCode for each call, which keeps two pending plays from
        // resolving to the same PendingIntent and overwriting each other's track index.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a share line for one item: the title, then a parenthesised, comma-separated list of
     * whichever of artist, album and date are non-empty, then the URI after one space. For example
     * title T, artist A and album B give "T (A, B) uri"; a title alone gives "T uri"; no title
     * gives the URI alone; a null item gives empty text.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String dateStr = item.date;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (dateStr != null && dateStr.length() > 0);

                if (haveArtist || haveAlbum || haveDate)
                {
                    text = title + " (";

                    if (haveArtist)
                    {
                        text += artist;

                        if (haveAlbum)
                        {
                            text += ", " + album;
                        }

                        if (haveDate)
                        {
                            // The stored date string goes through DateParser, and only the date
                            // part is shown, with month and weekday names abbreviated.
                            final Date date = DateParser.parse(dateStr);

                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            text += album;

                            if (haveDate)
                            {
                                final Date date = DateParser.parse(dateStr);

                                text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        else
                        {
                            if (haveDate)
                            {
                                final Date date = DateParser.parse(dateStr);

                                text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    }

                    text += ")";
                }
                else
                {
                    text = title;
                }

                // The URI is appended after one space whenever a title was present.
                if (text.length() > 0) text += " ";

                text += item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }

        // Every path, including an empty text for a null item, returns through the
        // R.string.listening_to format.
        return getString(R.string.listening_to, text);
    }

    /**
     * Hands newPlaylist to the player, first carrying over the player's current track and playback
     * state. If the player's playlist equals the playlist field, only the state is copied; if it
     * is another instance of the same playlist, the current index is mapped too; if isSamePlaylist
     * says it is a different playlist, the method returns and the player is left alone. A player
     * with no playlist simply receives the new one.
     */
    private void syncPlaylistToAudioService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist sp = audioService.getPlaylist();

            if (sp != null)
            {
                Playlist.ensureLoaded();

                if (!sp.equals(playlist)) // Same playlist?
                {
                    if (!sp.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The player's own index is kept when it still points at the item the player
                    // reports as current.
                    int index = sp.getCurrentIndex();

                    // For example, an index of -1, or one whose item is not the item being played,
                    // makes the code look that item up in the new list, first by indexOf and then
                    // by URI; if it sits at position 5 there, 5 becomes the new list's current
                    // index.
                    if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem()))
                    {
                        // No valid current index, or the current items do not match

                        final AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that newPlaylist.isValidIndex rejects, such as the -1 from a failed
                    // lookup, leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index); // Set the new playlist's current index to point to the currently-playing track, if any
                    }
                }
                // The state is copied whenever the player had a playlist, so the new instance
                // reports the same playback state as the player.
                newPlaylist.state = audioService.getState();
            }

            // Reached both after the mapping above and when the player had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * False for a missing service or a null or empty path; otherwise checks whether the file
     * exists at the path the cache service maps the URI to.
     */
    private boolean cacheFileExists(AudioCacheService audioCacheService, String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Sets one track as ringtone, notification or alarm sound once storage write permission is
     * held. requestCode 1, 2 or 3 picks the sound kind and type is forwarded as setAsSound's track
     * index; both are stored first so the rationale dialog, onRequestPermissionsResult and
     * onActivityResult can resume or clear the request, with -1 meaning none pending.
     */
    private void setSoundWithPermission(int requestCode, int type)
    {
        permissionRequestCode = requestCode;
        pendingSoundType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

            // After an earlier refusal the rationale dialog asks first; only its OK button issues
            // the request, using the stored code, while the cancel button, any other button or a
            // dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast9116.this,
                                        new String[] { permission },
                                        permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request), onClick, onCancel);
                return;
            }

            // The answer arrives later in onRequestPermissionsResult, which maps the same codes 1
            // to 3 to sound kinds, so the pending values stay set when this returns.
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return;
        }

        // Permission already held: act now and clear the pending request; any code other than 1, 2
        // or 3 just clears it.
        switch (requestCode)
        {
            case 1: setAsSound(type, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsSound(type, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsSound(type, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Hands one track to SetRingtoneService as the given RingtoneManager type after checking, in
     * order, mounted external storage, a playlist, a valid index and a non-live source; each
     * failed check shows its own toast instead.
     */
    private void setAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A phone type of NONE is treated as a device without telephony, on which only
                    // the ringtone kind is refused; notification and alarm sounds still go ahead.
                    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    boolean isWifiOnly = (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                    if (!isWifiOnly || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent ringIntent = new Intent(this, SetRingtoneService.class);

                        ringIntent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_ITEM", item);
                        // The service also gets the playlist folder, the same prefix
                        // onPrepareDialog joins to asset paths.
                        ringIntent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringIntent.putExtra("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three types
     * chosen from codes 1 to 3.
     */
    private String soundTypeName(int type)
    {
        int id = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Asks the playlist manager service to read the saved JSON file, passing maxAgeInMillisecs as
     * its maximum age; the outcome returns to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.action.LOAD", null, this, Podcast9116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9116_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * The current playlist is put in the manager's loaded slot before startService, so the slot
     * already holds it when the SAVE request is handled.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.action.SAVE", null, this, Podcast9116_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9116_playlist.json");
        Podcast9116_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Supplies the shuffle mode copied onto every playlist this activity builds or loads, and the
     * value the shuffle indicator click compares against.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Starts a full rebuild of the playlist from the track resource arrays: an expander with this
     * playlist's fixed id, MANUAL origin, repeat OFF and the episode class name is built and
     * published first, then the EXPAND request carries the four array resource ids and asks the
     * manager to save afterwards. The spinner shown here is hidden when PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast9116_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast9116/podcast_playlist_386011_137436_9116";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev137436.app386011.Podcast9116_Episode";

        Podcast9116_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast9116_track_files);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast9116_track_titles);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast9116_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast9116_track_types);
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", "Podcast9116_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu is not inflated yet, showRefreshProgress only records the request in
        // progressWhenReady for onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, scrolls to the row saved on the last pause or refresh, and
     * then starts any pending automatic playback.
     */
    private void refreshEpisodeList()
    {
        if (episodeList == null) return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls swap in the new playlist and, when the cache service is bound, its
        // lookup.
        if (episodeList.getAdapter() == null)
        {
            episodeList.setAdapter(new PlaylistAdapter(this,
                                                       this,
                                                       this,
                                                       playlist,
                                                       audioCacheService,
                                                       R.layout.podcast_list_row_podcast9116));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) adapter.setCacheLookup(audioCacheService);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // listIndex is written by savePlaybackState; with nothing saved yet the list scrolls
            // to row 0.
            final int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            // A track index from the launching intent plays only when the player is stopped, or
            // paused on a different playlist, so a paused session of this list is not restarted;
            // the index is cleared either way.
            if (autoPlayTrackIndex >= 0)
            {
                final boolean serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (startPlaybackOnLoad)
            {
                final boolean serviceHasSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasSamePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With neither an index nor a pending start, startPlaybackOnLoad is left as it is.
                return;
            }

            startPlaybackOnLoad = false;
        }
    }

    /**
     * Fills a row's long-press menu. Each entry's group id names the action handled in
     * onContextItemSelected and its item id is the track index, so the handler needs no other
     * state to know which row was chosen.
     */
    @Override
    public void onCreateEpisodeContextMenu(final ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            final AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service, no playback or download entries are added and only
            // the share entry can appear.
            if (audioCacheService != null)
            {
                // Items that can still be downloaded (cacheable, not a local file, not yet cached)
                // get download, stream and transport entries based on their cache status; all
                // other items fall to the branch that uses the playlist's own playback state.
                final boolean canDownloadSelectedItem = (item != null &&
                                                         item.isCacheable() &&
                                                         !item.isLocalFile() &&
                                                         !audioCacheService.isCached(item.uri));

                if (canDownloadSelectedItem)
                {
                    if (offlineDownloadEnabled)
                    {
                        String trackUri = item.uri;
                        CacheItem.CacheState status;
                        boolean canDownload = false;

                        if (audioCacheService != null)
                        {
                            status = audioCacheService.getItem(trackUri);
                            // Download entries are offered unless the item is already queued,
                            // downloading, downloaded or playing; download-and-play is also hidden
                            // while the item streams.
                            canDownload = (status != CacheItem.CacheState.QUEUED &&
                                           status != CacheItem.CacheState.DOWNLOADING &&
                                           status != CacheItem.CacheState.DOWNLOADED &&
                                           status != CacheItem.CacheState.PLAYING);
                        }

                        if (canDownload)
                        {
                            if (audioCacheService.getItem(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(11,
                                        index,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12,
                                     index,
                                     0,
                                     R.string.audio_context_menu_download);
                        }
                    }

                    // The cancel entry appears only while the cache service reports the item as
                    // downloading.
                    boolean canCancelDownload = (audioCacheService != null && audioCacheService.getItem(item.uri) == CacheItem.CacheState.DOWNLOADING);

                    if (canCancelDownload)
                    {
                        menu.add(13,
                                index,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    String trackUri = item.uri;
                    CacheItem.CacheState status;
                    boolean canStartStreaming = false;

                    if (audioCacheService!= null)
                    {
                        status = audioCacheService.getItem(trackUri);
                        // Stream is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        canStartStreaming = (status != CacheItem.CacheState.STREAMING &&
                                             status != CacheItem.CacheState.DOWNLOADING &&
                                             status != CacheItem.CacheState.DOWNLOADED &&
                                             status != CacheItem.CacheState.PLAYING);
                    }

                    if (canStartStreaming)
                    {
                        menu.add(14,
                                 index,
                                 0,
                                 R.string.audio_context_menu_stream);
                    }

                    // Current means the player holds this playlist and this row is the playlist's
                    // current index.
                    final boolean currentlyPlaying = ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(index));

                    if (currentlyPlaying && audioService.isPlaying())
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop and rewind need the current item to be playing or paused, and rewind
                    // also a position above 0. Any other row gets rewind when the cache's getIndex
                    // for it, the value playTrack sends as SEEK_TO, is above 0.
                    if (currentlyPlaying && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    final boolean currentlyPlaying = ((audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(index));
                    // This branch reads the playlist's own state, which syncPlaylistToAudioService
                    // copies from the player, instead of asking the player.
                    final AudioService.PlaybackState state = playlist.state;

                    // Play shows unless this row is current and Playing; pause also covers
                    // Preparing, and stop shows for every state except Stopped.
                    if (!currentlyPlaying || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (currentlyPlaying)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache service reports as cached.
                    if (item != null && audioCacheService.isCached(item.uri))
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service and is added for every valid row when
            // sharing is enabled.
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Opens the episode screen for a tapped row after an interstitial; the playlist is handed over
     * through the manager's loaded slot and the row through TRACK_INDEX. Negative indexes are
     * ignored.
     */
    @Override
    public void onEpisodeClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        final Intent intent = new Intent(this, Podcast9116_Episode.class);
        // If an episode screen is already in the task, CLEAR_TOP closes the screens above it and
        // delivers the intent there instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast9116_PlaylistManager.setLoadedPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityStartAction(this, intent));
    }

    /**
     * statusText is saved in onSaveInstanceState and replayed through this method in onCreate; the
     * title view is looked up again whenever onStop or playTrack has cleared the cached reference.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the player on one track of this playlist: marks it current, makes this the player's
     * playlist, and sends PLAY with TRACK_INDEX plus SEEK_TO when the cache holds a position of 0
     * or more for the item.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so nothing plays before refreshEpisodeList has bound
        // one or when no player is connected.
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", index);

            if (audioCacheService != null)
            {
                int position = audioCacheService.getIndex(item.uri);

                // A saved position of 0 is still sent; negative values are left out and the player
                // gets no SEEK_TO extra.
                if (position >= 0)
                {
                    intent.putExtra("com.mivorio.dev137436.app386011.extra.SEEK_TO", position);
                }
            }

            // The player is started as well as bound, so it keeps running after onStop unbinds it;
            // the bind below happens only when no connection is established yet.
            startService(intent);
            // Clearing the cached view forces setTrackTitle to look it up again.
            trackTitleView = null;

            if (!audioServiceBound)
            {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True when the player is connected and holds a playlist that isSamePlaylist reports as this
     * one; guards the player receiver and the prev and next buttons.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));

    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then explains in a dialog; OK opens the system screen for
     * writing settings for this package with request code 50, and onActivityResult resumes
     * setSoundWithPermission from the stored values once the grant is present. The cancel button,
     * any other button or a dismissal clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int type)
    {
        permissionRequestCode = requestCode;
        pendingSoundType = type;

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        final String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);

                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app386011"));

                        startActivityForResult(intent, 50);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers a dismissal such as the back key.
     */
    private void showPermissionRationale(String text, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, the live URI recorded after a failed
     * fetch, so onPrepareDialog skips a second fetch of it; a null URI is never new.
     */
    private boolean hasNewHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Applies a repeat mode to the player and the playlist and persists its name under REPEAT_MODE
     * in a named preferences file, with commit writing synchronously. A non-empty message is shown
     * through one reused Toast, so quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app386011.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(Podcast9116.this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }


    /**
     * Gates the download entries in the episode context menu; shared by all instances of this
     * class.
     */
    private static boolean offlineDownloadEnabled;
    private static ParentReachabilityChecker parentHelper = new ParentReachabilityChecker();

    static private String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    private boolean retainingInstance;
    private boolean startPlaybackOnLoad;
    /**
     * Result of Playlist.isExpandable on the track resources; true routes loading through the
     * manager, enables the save in onStop and the reload in onRestart, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item when true; saved and restored with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu shows it and
     * showRefreshProgress clears it.
     */
    private boolean progressWhenReady;
    private String statusText;
    protected LinearLayoutManager layoutManager;

    protected RecyclerView episodeList;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * The list shown on screen; replaced by manager results and, on player connection, by the
     * player's own instance of the same playlist.
     */
    private Playlist playlist;
    private CacheLookup cacheSnapshot;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 until onCreate asks ActivityIds for this screen's index; also used to name the screen in
     * share text.
     */
    int artworkResId = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Only the most recently created task is held, and it is the one onStop cancels.
     */
    private PlaylistCacheSyncTask syncTask;

    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a permission flow is pending, -1
     * otherwise.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index of the pending sound request, -1 when none; onRequestPermissionsResult passes it
     * to setAsSound.
     */
    private int pendingSoundType = -1;
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    private int toolbarColor;

    /**
     * The Bound flags are set by the connection callbacks, the BindRequested flags when
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop unbinds even before the callback arrived.
     */
    private boolean audioServiceBound = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean audioBindRequested = false;
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private boolean blinkOn = false;
    /**
     * Created during field initialisation on the UI thread, so posts from lookup callbacks run
     * dialog work on that thread.
     */
    private final Handler mainHandler = new Handler();
    private int initialRotation = -1;

    // Fields to support activity-specific info
    private int autoPlayTrackIndex = -1;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast9116_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Adopts or seeds the player's playlist when the player binds, then starts a cache sync and
     * any pending auto-play. A non-empty player playlist that is the same playlist replaces this
     * screen's instance so both share one object; a missing or empty one receives this screen's
     * playlist; a different non-empty one is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object; if get returns null,
            // audioService stays null and the playlist steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Set even when the reference was null, so onStop still unbinds this connection.
            audioServiceBound = true;

            if (playlist != null && audioService != null)
            {
                Playlist sp = audioService.getPlaylist();

                if (sp != null && sp.size() != 0)
                {
                    if (playlist.isSamePlaylist(sp))
                    {
                        playlist = sp;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
                        if (adapter != null) adapter.setPlaylist(sp);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                syncTask = new PlaylistCacheSyncTask();

                if (syncTask != null)
                {
                    syncTask.execute();
                }

                // A pending auto-play waits for this connection when refreshEpisodeList ran before
                // the player was bound.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackOnLoad = false;
                }
                else if (startPlaybackOnLoad)
                {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }

            // The menu depends on the player, so it is rebuilt after every connection, including
            // one with no playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag drops here; audioService keeps its last value until onDestroy
            // clears it.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file, merges this podcast's file,
     * gives it to the adapter as the cache lookup and runs a sync pass; the LOADED broadcast that
     * may follow starts another pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast9116_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();

            if (adapter != null) adapter.setCacheLookup(audioCacheService);

            syncTask = new PlaylistCacheSyncTask();

            if (syncTask != null)
            {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();

            if (adapter != null) adapter.setCacheLookup(null);
        }
    };

    /**
     * Each run flips the time label between visible and invisible; nothing changes until the label
     * has been looked up once.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the player once per second while it plays by reposting itself on the seek bar; once
     * playback stops the chain ends and a new post is needed to restart it. A position of -1 is
     * passed to the bar unchanged and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        // postDelayed on the view runs the next tick on the UI thread 1000 ms
                        // later, and only while a seek bar is set.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets up the list, restores saved track-info and refresh state, reads the auto-play extra,
     * then either builds the playlist at once or starts, or waits for, the manager's background
     * load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast9116_activity_title);

        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        // Looked up once per instance; -1 marks it as not yet known.
        if (artworkResId == -1)
        {
            artworkResId = ActivityIds.getIndex(this);
        }

        boolean haveSavedState = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // haveSavedState is true only when a track-info dialog or lookup was in progress,
            // which makes the playlist load below pass a maximum age of 0.
            haveSavedState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            haveSavedState = haveSavedState || (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Replays the last status line into the title view after recreation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 when the extra is absent, meaning no auto-play is pending.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = false;

        // A load or expand already running, for example across a rotation, is not started again;
        // its broadcast reaches PlaylistManagerReceiver once onStart registers it.
        final boolean isLoadingPlaylist = Podcast9116_PlaylistManager.isLoadingOrExpanding(this);

        if (!isLoadingPlaylist)
        {
            // Save for later
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast9116_track_types,
                    R.array.Podcast9116_track_files);

            // See if we can load from cache
            final boolean allowStaleCache = (!showingTrackInfo && !haveSavedState);
            // 86400000 ms is 24 hours: a fresh start accepts a saved playlist up to a day old,
            // while a restore with track info pending passes 0.
            final long maxAgeInMillisecs = (allowStaleCache ? 86400000L : 0L);

            if (playlistExpandable)
            {
                // Expandable playlists keep the refresh menu item and load in the background;
                // refreshEpisodeList then runs from PlaylistManagerReceiver.
                refreshNeeded = true;
                loadPlaylist(maxAgeInMillisecs);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the same id, origin, modes and item class that refreshPlaylist uses.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast9116/podcast_playlist_386011_137436_9116";
                final Playlist.PlaylistExpander withItems = expander.withResources(this,
                                    R.array.Podcast9116_track_files,
                                    R.array.Podcast9116_track_titles,
                                    R.array.Podcast9116_track_descriptions,
                                    R.array.Podcast9116_track_types);
                withItems.origin = Playlist.PlaylistOrigin.MANUAL;
                withItems.shuffleMode = getShuffleMode();
                withItems.repeatMode = Playlist.RepeatMode.OFF;
                withItems.itemClassName = "com.mivorio.dev137436.app386011.Podcast9116_Episode";
                playlist = withItems.build();

                refreshEpisodeList();
            }
        }
        else
        {
            // On a restore these flags already came from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast9116_track_types,
                        R.array.Podcast9116_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only an expand has a spinner; a plain load in progress shows none.
            if (Podcast9116_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        final int id = view.getId();

        // Play makes this the player's playlist and starts at the playlist's current index, or 0
        // when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev137436.app386011.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the player holds this playlist it moves tracks itself; otherwise only the
            // list's current row moves and nothing plays.
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = episodeList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = episodeList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }

            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF from the playlist's mode,
            // starting from OFF when there is no playlist; for example ONE_TRACK becomes
            // ALL_TRACKS with the repeating_all_songs toast.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
            {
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
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels any running track-info lookup, allowing interruption, and clears the pending item
     * before the base class tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and playback state are saved every time the screen leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row as listIndex, or 0 when no row is fully visible, plus the
     * playlist's state name and current index, into this activity's private preferences;
     * refreshEpisodeList reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /*
     This fires when AdLoader's timer task goes off
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset(); // If user returns to activity, try to load a new ad

            // Only expandable playlists react on return: a manager in EXPANDED status triggers a
            // new expand, and one in SAVED status a load with the same 24-hour maximum age
            // onCreate uses; other statuses leave the current playlist.
            PlaylistStatus status = Podcast9116_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Note that this fires before onSaveInstanceState()...

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves, under the same keys onCreate reads, the pending lookup item, the last failed live
     * URI, the dialog flag and scroll offset, the dialog's field texts, the refresh flags and the
     * status line.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is shown; otherwise no offset is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Inflates the list menu, removes share and refresh when they are disabled, and keeps the
     * refresh item so a spinner can be attached later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction)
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
            menu.removeItem(R.id.share);
        }

        // Keeping the refresh item lets showRefreshProgress attach the spinner; a spinner
        // requested before the menu existed is shown now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true); // includes more

    }

    /**
     * Handles this screen's menu entries and passes any it leaves unhandled to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                final boolean isPlayingThisPlaylist = (playlist != null &&
                                                       audioService != null &&
                                                       playlist.isSamePlaylist(audioService.getPlaylist()));
                // Goto opens the episode screen for the current track only when the player holds
                // this playlist and it has a current index; otherwise a toast says there is no
                // current track.
                final int index = (playlist != null && audioService != null) ? playlist.getCurrentIndex() : -1;

                if (isPlayingThisPlaylist && index != -1)
                {
                    final Intent intent = new Intent(this, Podcast9116_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast9116_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
            }
            break;

            case R.id.refresh:
            {
                // The scroll row is saved first, so the rebuilt list reopens at the same row.
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.share:
            {
                // Share text prefers the player's now-playing text, unless it equals the no_track
                // string, plus the current URI; then the playlist's current item through
                // describeTrack; and when both give nothing, the screen's name.
                String message = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String text = audioService.getNowPlayingText();
                    final String noTrack = getString(R.string.no_track);

                    if (text != null && text.length() > 0 && !text.equals(noTrack))
                    {
                        message = getString(R.string.listening_to, text);
                    }

                    final AudioItem current = audioService.getCurrentItem();

                    if (current != null)
                    {
                        if (message.length() > 0) message += " ";
                        message += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ActivityIds.getName(Podcast9116.this, artworkResId));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                handled = true;
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist and pass a null message, so no toast
                // appears.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.preferences:
            {
                final Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                handled = true;
            }
            break;

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Result of the write-settings screen opened with code 50: the stored sound request resumes
     * only when the grant is now present and both stored values are set; without the grant they
     * are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && pendingSoundType != -1)
                    {
                        setSoundWithPermission(permissionRequestCode, pendingSoundType);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingSoundType = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1, 2 and 3 come from setSoundWithPermission and map to ringtone, notification and
     * alarm, with pendingSoundType as the track index. The pending values are cleared afterwards
     * for every code, including a denial or an empty result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Swaps the refresh item's view for the progress layout; before the menu exists it only sets
     * progressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon when the item exists and always drops a deferred spinner request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        progressWhenReady = false;
    }

    /**
     * Binds the player and the cache service, reapplies the cache files if the cache is already
     * bound, and registers the four local receivers once each; onStop reverses every step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The requested flag stops a second bind while the first connection is still pending.
        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            // The player is only bound here, not started; playTrack and the play button start it.
            Intent audioServiceIntent = new Intent("com.mivorio.dev137436.app386011.audio.action.START", null, this, AudioService.class);

            audioServiceIntent.putExtra("com.mivorio.dev137436.app386011.extra.PLAYER_TYPE", 2);

            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises it to the client's foreground importance while
            // bound.
            startService(serviceIntent);

            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // An already bound cache service is pointed back at the shared file with this
            // podcast's file merged, as cacheConnection does on first connect.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Podcast9116_cache.dat");
        }

        // Receivers are registered with the app-local broadcast manager only when null; onStop
        // unregisters and nulls them, so each start registers exactly one of each.
        if (cacheReceiver == null)
        {
            final IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev137436.app386011.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.mivorio.dev137436.app386011.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheServiceFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev137436.app386011.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app386011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app386011.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app386011.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev137436.app386011.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter ringtoneServiceFilter = new IntentFilter("com.mivorio.dev137436.app386011.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev137436.app386011.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the sync pass, unbinds the player,
     * detaches the cache lookup and asks for a cache save, unbinds the cache, unregisters every
     * receiver and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast9116_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet.
        if (audioServiceBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();

        // The adapter loses its cache lookup before the service reference is dropped below.
        if (adapter != null) adapter.setCacheLookup(null);

        // requestSave receives the service before audioCacheService is set to null below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes later updates find the views with findViewById again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // -1 means no swatch colour, and the previous toolbarColor is kept.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is the indeterminate progress
     * shown while info is fetched. Managed dialogs are created once and reused, so per-show
     * content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Clearing the flag makes onSaveInstanceState record the dialog as
                                // closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets its item and removes the dialog, so
                        // the next showDialog(3) creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = d;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For 2 it fills the info dialog from the trackInfo fields; for 3 it
     * starts the lookup for pendingTrackInfoItem, so showing the progress dialog is what launches
     * the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Each section's heading, divider and text show only when its value is non-empty and
            // are GONE otherwise; a missing title shows the no-title string instead.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // The lookup picks a route by item kind: live streams go to Downloader, assets to
            // AssetInfoTask, anything else to RemoteInfoTask, and each task is stored in
            // trackInfoTask so the cancel paths can stop it.
            final AudioItem item = this.pendingTrackInfoItem;

            if (item != null)
            {
                if (item.source.isLive())
                {
                    if (hasNewHtml(item.uri))
                    {
                        this.pendingTrackInfoItem = item;

                        // A failed fetch records the URI, so the next request for it skips the
                        // fetch.
                        final Downloader statsTask = new Downloader(new Podcast9116$15(this, item));

                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }

                    mainHandler.post(new Podcast9116$17(this, item));
                    return;
                }

                this.pendingTrackInfoItem = item;

                final TrackInfoCallback listener = new Podcast9116$16(this, item);

                if (item.isAsset())
                {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try
                    {
                        final String uri = item.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        // Assets are opened under the playlist folder when it is non-empty: folder
                        // sounds and URI a.mp3 open sounds/a.mp3, while a null or empty folder
                        // opens the URI as it is.
                        final String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                        // openFd throws an IOException for a missing asset and also for one stored
                        // compressed, and the catch turns either into the failure post.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // Clearing both fields keeps onSaveInstanceState from saving a lookup that
                        // no longer runs.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;

                        if (mainHandler != null)
                        {
                            mainHandler.post(new Podcast9116$18(this));
                        }

                        return;
                    }
                }

                final RemoteInfoTask uriTask = new RemoteInfoTask(listener);
                trackInfoTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }

            // A null item ends in the same post as a failed asset open.
            if (mainHandler != null)
            {
                mainHandler.post(new Podcast9116$18(this));
            }
        }
    }

    private View trackInfoView;
    /**
     * The running lookup, cancelled by onDestroy and by the progress dialog's cancel; null when
     * none runs.
     */
    Cancelable trackInfoTask;
    /**
     * Last live URI whose fetch failed; saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open; saved across recreation and read by
     * onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Saved scroll offset of the info dialog; 0 shows new content from the top.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; saved so a recreated activity knows a lookup was under
     * way.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Called with a lookup result: clears the lookup state at once, then on the main thread
     * removes the progress dialog, fills the fields from the item and result, and shows the info
     * dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult dr)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Dialog 3 is removed before dialog 2 is shown, so the progress dialog does
                    // not stay over the result.
                    removeDialog(3);
                    fillTrackInfo(item, dr);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /** The lookup has ended: a saved state no longer restarts it. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** New track info is shown from its top. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog's old views, so showDialog builds it anew. */
    void refreshTrackInfo()
    {
        removeDialog(2);
    }

    /**
     * Fills the dialog fields from an item and a download result. With a non-empty result the
     * title becomes the item title, a blank line and the result title, and the stream section
     * lists online status, current and unique listeners, peak, maximum and bitrate, one per line;
     * otherwise only the title is set. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult dr)
    {
        final String shoutcast;

        if (dr != null && dr != DownloadResult.empty())
        {
            final String lineSep = System.getProperty("line.separator");

            trackInfoTitle = ((dr.getTitle().length() > 0) ?
                    item.title + lineSep + lineSep + dr.getTitle() :
                    item.title);

            // Any non-zero status reads as online and 0 as offline.
            shoutcast = getString(dr.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            lineSep +
                    getString(R.string.metadata_current_listeners,
                            dr.currentListeners,
                            dr.uniqueListeners) +
                            lineSep +
                    getString(R.string.metadata_peak_listeners,
                            dr.peakListeners) +
                            lineSep +
                    getString(R.string.metadata_max_listeners,
                            dr.maxListeners) +
                            lineSep +
                    getString(R.string.metadata_bitrate,
                            dr.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * goto_current_track shows only when the player holds this playlist and the playlist has a
     * current index; each supportInvalidateOptionsMenu call reruns this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final boolean hasValidPlaylist = (playlist != null && audioService != null);
        MenuItem m = menu.findItem(R.id.goto_current_track);

        if (m != null)
        {
            final boolean isPlayingThisPlaylist = (hasValidPlaylist && playlist.isSamePlaylist(audioService.getPlaylist()));
            final int index = hasValidPlaylist ? playlist.getCurrentIndex() : -1;

            m.setVisible(isPlayingThisPlaylist && index != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches a row's menu choice by group id, with the item id as the track index, as set up
     * by onCreateEpisodeContextMenu; unknown groups and an item id of -1 go to the base class, and
     * every known group returns true even when its checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int asset = item.getItemId();

        if (asset == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId)
        {
            // Group 6 stores the track and shows the progress dialog, whose onPrepareDialog starts
            // the info lookup.
            case 6:
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(asset);

                    if (track != null)
                    {
                        track.source.isLive();
                        pendingTrackInfoItem = track;

                        showDialog(3);
                    }
                }

                break;

            // Groups 1 to 3 choose ringtone, notification or alarm; with write-settings access the
            // storage permission flow runs at once, otherwise the write-settings request comes
            // first, with the track index stored as the pending value.
            case 1:
                if (this.ringtonePermissionPending)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, asset);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, asset);
                    }
                }

                break;

            case 2:
                if (this.notificationPermissionPending)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, asset);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, asset);
                    }
                }

                break;

            case 3:
                if (this.alarmPermissionPending)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, asset);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, asset);
                    }
                }

                break;

            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (this.playlist != null)
                    {
                        final AudioItem track = this.playlist.getItem(asset);

                        if (track != null)
                        {
                            // describeTrack wraps the text in the listening_to string; an empty
                            // result falls back to the screen's name.
                            String text = describeTrack(track);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ActivityIds.getName(this, artworkResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;

            // Download and play: the pending PLAY intent from buildPlayIntent goes with the
            // download as its autoplay intent; without a bound cache service the same request is
            // sent as a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem playlistItem = this.playlist.getItem(asset);

                    // Live and non-cacheable items are ignored without a toast.
                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLive())
                    {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent intent = buildPlayIntent(this, this.playlist, asset, playlistItem.title, requestCode);

                        if (intent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(playlistItem.uri, false, true, intent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Plain download, with the same fallback to a DOWNLOAD intent, here with AUTOPLAY
            // false.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem playlistItem = this.playlist.getItem(asset);

                    if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(playlistItem.uri, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev137436.app386011.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound service; there is no intent fallback.
            case 13:
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem playlistItem = this.playlist.getItem(asset);

                    if (playlistItem != null)
                    {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }

                break;

            // Stream and play share playTrack, which resumes from the cached position when one
            // exists.
            case 14:
            case 15:
                playTrack(asset);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the player's current track of this playlist, so they
            // never reach the player for a row that is not current.
            case 16:
                if (audioService != null && playlist != null &&
                   (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(asset)))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                break;

            case 17:
                if (audioService != null && playlist != null &&
                   (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(asset)))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                break;

            // Rewind: the current track seeks to 0 in the player and its saved cache progress is
            // zeroed too; any other track only has its saved progress zeroed, which needs the
            // cache service. Rows are rebound only when something was rewound.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    final boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(asset));

                    if (isCurrent)
                    {
                        // Rewind current track

                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        // Make sure that value saved in cache is also set to zero

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(asset), 0);
                        }

                        rewound = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(asset), 0);
                        rewound = true;
                    }

                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Delete goes to the bound cache service, or as a DELETE intent when unbound; the
            // DELETED broadcast then shows a toast if the URI is in this playlist.
            case 19:
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(asset);

                    if (playlistItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(playlistItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev137436.app386011.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev137436.app386011.extra.FROM_URI", playlistItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

}
