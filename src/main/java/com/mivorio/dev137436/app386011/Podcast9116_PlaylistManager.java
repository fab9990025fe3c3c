/*
 * Loads, expands and saves a playlist on the IntentService worker thread, chosen by the LOAD,
 * EXPAND, SAVE and CANCEL intent actions. onHandleIntent dispatches LOAD through loadPlaylist,
 * builds EXPAND on top of the static loadedPlaylist from string-array resources, and sends SAVE,
 * or an EXPAND with the save flag, through savePlaylist. setStatus writes each status change to a
 * field and to shared preferences, so the static helpers can read it from any context. Results and
 * errors go out as local broadcasts whose actions begin with getActionPrefix() plus "broadcast.".
 * CANCEL is caught in onStartCommand on the main thread, which sets a flag and cancels the loader
 * or expander that the worker checks afterward.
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

public class Podcast9116_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND set it on success; EXPAND and
	 * SAVE read it as their input.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * broadcastError and the NOT_LOADED broadcast copy this value into the STATUS extra, so
	 * setStatus has to run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, on CANCEL. onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Podcast9116_PlaylistManager() {
		super("Podcast9116_PlaylistManager");
	}

	// create an intent suitable for loading a playlist
	static Intent createLoadIntent(final Context c, final String playlistUrl){
		Intent i = new Intent("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.action.LOAD", null, c, Podcast9116_PlaylistManager.class);
		i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", playlistUrl);
		// A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0.
		// Without this extra, onHandleIntent falls back to its 24-hour default.
		i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	// load a playlist synchronously
	private Playlist loadPlaylist(final String uri, final long maxAge){
		// Returns null when the result is stale, cancelled, failed or throws, and sets a matching
		// status. On FRESH it also tells AudioService before returning.
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if(this.playlistLoader != null){
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try{
				// now is taken before load, so time spent loading does not count toward the age.
				// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives age >
				// maxAge, so the result is STALE and null. A negative age, from a timestamp in the
				// future, is also STALE.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, uri);
				// A loader that is cancelled or failed without throwing leaves the status as
				// LOADING, which onHandleIntent set, and null is returned.
				if(!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()){
					if(maxAge > 0){
						long age = now - this.playlistLoader.timestamp;
						if(age < 0 || age > maxAge){
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = this.playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch(FileNotFoundException ex){
				errorStatus = PlaylistStatus.NOT_FOUND;
			} 
			catch(IOException ex){
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	// check status of playlist manager
	static PlaylistStatus getStatus(final ContextWrapper cw){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager",0);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// constant.
		if(sp != null) if(sp.contains("STATUS")) status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// prefix for PlaylistManager intent actions
	public static String getActionPrefix(){
		return "com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.";
	}

	static void setLoadedPlaylist(final Playlist playlist){
		Podcast9116_PlaylistManager.loadedPlaylist = playlist;
	}

	// save a playlist to disk
	private void savePlaylist(Playlist playlist, final String filename){
		// A null playlist or a null or empty filename skips to ERROR_SAVING with an error
		// broadcast. An IOException from save falls through to the same path. Only success returns
		// early, after PLAYLIST_SAVED.
		if(playlist != null && filename != null && filename.equals("") == false){
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the playlistLoader field, so onDestroy's SAVING check covers this
			// loader.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(Podcast9116_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			catch(IOException ex){
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// save playlist manager status to the shared preferences store
	private void setStatus(final PlaylistStatus status){
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager",0);
		if(sp != null){
		 	SharedPreferences.Editor editor = sp.edit();
		 	if(editor != null){
		 		editor.putString("STATUS", status.name());
		 		// commit writes synchronously, so getStatus in another component sees the new
		 		// value before any broadcast that follows.
		 		editor.commit();
		 	}
		}
	}

	// broadcast an error message
	private void broadcastError(final String filename, final String playlistId){
		Intent i = new Intent();
		i.setAction(Podcast9116_PlaylistManager.getActionPrefix() + "broadcast." + "ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", filename);
		// The filename and playlistId extras are added only when non-null. For example, an EXPAND
		// with no loaded playlist sends just the status.
		if(playlistId != null) i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * running service instance.
	 */
	static boolean isExpanding(final ContextWrapper cw){
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw){
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw){
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every sendBroadcast call finds
		// broadcastManager set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// While SAVING, the loader is left to finish; otherwise a pending or running loader is
		// marked cancelled. The expander is cancelled in either case.
		if(this.status != PlaylistStatus.SAVING){
			if(this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if(this.playlistExpander != null){
			if(this.playlistExpander.isPending() || this.playlistExpander.isRunning()) this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null){
			final String action = intent.getAction();
			if("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.action.LOAD".equals(action)){
				this.setStatus(PlaylistStatus.LOADING);
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
				// The default of 24 * 3600 * 1000 = 86,400,000 ms fits in an int and is widened to
				// long; it applies only when the extra is absent.
				final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				if(uri == null || uri.equals("")){
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(uri, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(uri, maxAge);
				// Cancellation wins even if loadPlaylist returned a playlist: nothing is published
				// and CANCELLED_LOADING is broadcast instead.
				if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())){
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(uri, null);
					return;
				}
				if(playlist != null){
					if(playlist != null){
						Intent i = new Intent();
						i.setAction(Podcast9116_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is assigned before sending, so a receiver that calls
						// getLoadedPlaylist sees the new playlist.
						Podcast9116_PlaylistManager.loadedPlaylist = playlist;
						i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", uri);
						i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
				// Reached with a null result and no cancellation. STATUS tells why: STALE,
				// NOT_FOUND, ERROR_LOADING, or still LOADING after a silent failure.
				Intent i = new Intent();
				i.setAction(Podcast9116_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.STATUS", this.status.name());
				i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME", uri);
				this.broadcastManager.sendBroadcast(i);
			}
			else if("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.action.EXPAND".equals(action)){
				Playlist playlist = null;
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist existing = Podcast9116_PlaylistManager.loadedPlaylist;
				if(existing != null){
					final String playlistId = existing.id;
					final int urisResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename with the flag set passes
					// this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveUponCompletion = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if(this.cancelled){
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, existing.id);
						return;
					}
					else if(existing != null){
						Resources rm = this.getResources();
						if(rm != null){
							// The expander starts from the existing id, title and metadata, so the
							// expanded playlist keeps the same id that is broadcast below.
							this.playlistExpander = new Playlist.PlaylistExpander(existing.id, existing.title);
							if(this.playlistExpander != null){
								String[] uris = rm.getStringArray(urisResId);
								String[] titles = rm.getStringArray(titlesResId);
								String[] descriptions = rm.getStringArray(descriptionsResId);
								String[] trackTypes = rm.getStringArray(trackTypesResId);
								this.playlistExpander.description = existing.description;
								this.playlistExpander.author = existing.author;
								this.playlistExpander.imageUrl = existing.imageUrl;
								this.playlistExpander.link = existing.link;
								playlist = this.playlistExpander.addTracks(uris, titles, descriptions, trackTypes).build();
							}
						}
					}
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()){
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}
					if(playlist != null){
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the pre-expansion playlist, because loadedPlaylist
						// is replaced only below.
						AudioService.onPlaylistExpanded(existing);
						if(playlist != null){
							Intent i = new Intent();
							i.setAction(Podcast9116_PlaylistManager.getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast9116_PlaylistManager.loadedPlaylist = playlist;
							i.putExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						if(saveUponCompletion){
							// Here the status moves from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING, each with its own broadcast.
							this.savePlaylist(playlist, filename);
							return;
						}
					}
					else{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					return;
				}
				// No playlist has been loaded, so the error broadcast carries neither a filename
				// nor an id.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
			else if("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.action.SAVE".equals(action)){
				this.setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever LOAD or EXPAND last stored; a null value ends in
				// ERROR_SAVING.
				Playlist predetermined = Podcast9116_PlaylistManager.loadedPlaylist;
				String filenameAlt = intent.getStringExtra("com.mivorio.dev137436.app386011.PlaylistManager.extra.FILENAME");
				this.savePlaylist(predetermined, filenameAlt);
			}
			else if("com.mivorio.dev137436.app386011.Podcast9116.PlaylistManager.action.CANCEL".equals(action)){
				// CANCEL is handled in onStartCommand, which runs before onHandleIntent
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as the intent arrives, so cancellation reaches a loader
			// or expander that the worker is busy with.
			if ((Podcast9116_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)){
				this.cancelled = true;
				if (this.playlistLoader != null) this.playlistLoader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
				if (this.playlistExpander != null) this.playlistExpander.cancel();
				stopSelf();
			}
		}
		// The super call still queues the CANCEL intent to the worker, where onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
