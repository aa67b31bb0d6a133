package com.melvotix.lagu.judika.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and saves the current playlist to/from file in a background thread, and other playlist
 * utility methods including static methods to read the current playlist status 
 */
public class Audioplayer_1584924207_7f8ec495d7_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance; the static getters read it and only
	 * successful loads and expansions replace it.
	 */
	private static Playlist currentPlaylist = null; // This holds the current playlist, which can either be loaded in memory or expanded in memory
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set on the main thread by ACTION_CANCEL and checked by the worker thread after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled = false; // Set when loading/expanding is cancelled
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

	// Constants
	public static final String PREFS = "com.melvotix.lagu.judika.lengkap.Audioplayer_1584924207_7f8ec495d7.PlaylistManager";
	public static final String ACTION_LOAD = "com.melvotix.lagu.judika.lengkap.Audioplayer_1584924207_7f8ec495d7.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.melvotix.lagu.judika.lengkap.Audioplayer_1584924207_7f8ec495d7.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.melvotix.lagu.judika.lengkap.Audioplayer_1584924207_7f8ec495d7.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.melvotix.lagu.judika.lengkap.Audioplayer_1584924207_7f8ec495d7.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_ERROR = PREFS + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFS + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFS + ".broadcast.PLAYLIST_SAVED";
	public static final String STATUS = "STATUS";
	
	public static final String EXTRA_FILENAME = "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melvotix.lagu.judika.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public Audioplayer_1584924207_7f8ec495d7_PlaylistManager() {
		super("Audioplayer_1584924207_7f8ec495d7_PlaylistManager");
	}

	/**
	 * Build an intent that loads the given playlist file regardless of its age.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584924207_7f8ec495d7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 switches off the age check in loadPlaylist. Without this extra,
		// onHandleIntent uses a default of one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					boolean tooOld = false;
					long age = now - playlistLoader.created;
					if (maxAgeMillisecs > 0) {
						// A negative age, meaning a creation time in the future, also counts as
						// too old. For example, with a limit of 86400000 and a playlist created
						// 90000000 ms ago, the status is STALE.
						if ((age < 0) || (age > maxAgeMillisecs)) {
							tooOld = true;
						}
						
					}
					if (!tooOld) {						
						// Only a playlist that is fresh enough is converted and passed to
						// AudioService. A stale one leaves the result null, so the caller
						// broadcasts NOT_LOADED.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the playlist status
	 * @param contextWrapper
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.STATUS)) {
				// valueOf throws IllegalArgumentException if the stored string is not a constant
				// name of PlaylistStatus.
				status = PlaylistStatus.valueOf(prefs.getString(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPackagePrefix() {
		return PREFS + ".";
	}
	
	/**
	 * Save a playlist to currentPlaylist. 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// write to file
		if (playlist != null) {
			// An empty filename is treated like null and falls through to the error path below.
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistLoader = new Playlist.PlaylistFile(playlist);
				if (playlistLoader == null) {
					return;
				} else {
					try {
						playlistLoader.write(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}		
			}
		} 
		// Reached when the playlist is null, the filename is null or empty, or the write threw an
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set status of the playlist save/load/expand execution
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in the field and also written to preferences, so the static is*
		// readers in other components can see it.
		this.status = status;
		// Also save to preferences (for state save)
		saveStatusPreference(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPreference(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on this worker thread, so the stored status is in
				// place before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		// This sends the current status field, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Read status from preferences and return whether it was still expanding.
	 * @param contextWrapper Context is a ContextWrapper as we force anyone accessing this
	 * to access it from Application or Activity.
	 * @return true if the playlist status is still expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);	
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * Read status from preferences and return whether it was still loading or expanding.
	 * @param contextWrapper
	 * @return true if the playlist status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);	
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	/**
	 * Read status from preferences and return whether it was still saving or expanding.
	 * @param contextWrapper
	 * @return true if the playlist status is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(contextWrapper);	
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;		
	}
	
	@Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * Cancel any loading or expanding in progress
	 */
	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
			} 
		}
		// The expander is cancelled even while saving, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * This method runs in a separate thread. 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null; // Temp. playlist variable
			if (action != null)
			{
				if (ACTION_LOAD.equals(action)) {
					// LOADING is stored before the filename is checked, so isLoadingOrExpanding
					// reports true from this point on.
					setStatus(PlaylistStatus.LOADING);		
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because a cancel arriving through onStartCommand can
					// set these flags while the read is running.
					if ((cancelled) || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
						// Save the playlist in memory
						setCurrentPlaylist(playlist);
						// Broadcast all the data so that a pending activity receiver can receive it
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// Broadcast that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
						// Broadcast all the data so that a pending activity receiver can receive it
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					playlist = getCurrentPlaylist();
					String currentPlaylistId = null;
					if (playlist == null) {
						// No playlist in memory to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					currentPlaylistId = playlist.id;
					// Missing extras become resource id 0. Callers must supply all four array ids,
					// because getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audioplayer_1584924207_7f8ec495d7_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = true;
					// A save happens only when the flag is true and the filename is not empty. A
					// null filename passes this test and ends in savePlaylist's error path.
					if ("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = false;
					}
					// Cleared here, so a null value below means the expansion produced no
					// playlist.
					playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (getCurrentPlaylist() != null) {
						Resources res = getResources();  		
						if (res != null) {
							// The builder takes the id and name of the current playlist, so the
							// expanded playlist keeps its identity.
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylistId, getCurrentPlaylist().name);
							if (playlistExpander != null) {							
								// Read all the parallel arrays into memory
								String[] files = res.getStringArray(filesArrayResId);
								String[] titles = res.getStringArray(titlesArrayResId);
								String[] descriptions = res.getStringArray(descriptionsArrayResId);
								String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								// Copy the original playlist fields from the playlist loaded to this one
								playlistExpander.title = getCurrentPlaylist().title;
								playlistExpander.subtitle = getCurrentPlaylist().subtitle;
								playlistExpander.summary = getCurrentPlaylist().summary;
								playlistExpander.artwork = getCurrentPlaylist().artwork;
								// The four arrays are read as parallel arrays, where index i in
								// each describes the same track.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					// If expanded playlist was generated correctly
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify service of expanded playlist
						AudioService.onPlaylistExpanded(playlist); 
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);   
						// Save the playlist in memory
						setCurrentPlaylist(playlist);
						// Broadcast all the data so that a pending activity receiver can receive it
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding) {
							// The save runs only after the EXPANDED broadcast, and it moves the
							// status on to SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}				
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				// Save the current playlist to file
				else if (ACTION_SAVE.equals(action)) {
					// savePlaylist sets SAVING again, so this marks the status as early as
					// possible for isSavingOrExpanding.
					setStatus(PlaylistStatus.SAVING);
					playlist = getCurrentPlaylist();
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(playlist, filename);
				}
				else if (ACTION_CANCEL.equals(action)) {
					// Cancellation is handled in onStartCommand
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread as soon as the cancel intent arrives, not after
				// earlier queued work. That is why the cancel takes effect here and onHandleIntent
				// ignores ACTION_CANCEL.
				cancelled = true;
				if (playlistLoader != null) { 
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) { 
					playlistExpander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats the cancellation for
				// anything still running.
				stopSelf();
			} 
		}
		// super still queues the intent for onHandleIntent, including the cancel intent, which is
		// a no-op there.
		return super.onStartCommand(intent, flags, startId);
	}	
}
