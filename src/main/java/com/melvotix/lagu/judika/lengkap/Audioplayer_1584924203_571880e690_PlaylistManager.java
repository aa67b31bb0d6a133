/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps one static current playlist that a successful load or expand replaces. Each request
 * records a PlaylistStatus in a volatile field and in shared preferences, so other components can
 * check progress through readStatus and the is… helpers. Results go out as local broadcasts that
 * carry the status name, the file name or the playlist id, and AudioService is also called
 * directly after a fresh load or a successful expand. A cancel arrives through onStartCommand on
 * the main thread: it sets a flag and marks any running file operation or builder cancelled, and
 * the worker checks these after each step.
 */
package com.melvotix.lagu.judika.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584924203_571880e690_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by every action and broadcast name below; getActionPrefix exposes it so
	 * receivers can build the same names.
	 */
	private static String ACTION_PREFIX = "com.sampledev.lagu.judika.lengkap.Audioplayer_1584924203_571880e690.PlaylistManager.";

	/**
	 * Shared by all service instances and callers; EXPAND and SAVE read it, and only
	 * notifyPlaylistLoad and notifyPlaylistExpanded replace it.
	 */
	private static Playlist playlist;

    /**
     * Volatile because the worker writes it and onDestroy reads it on the main thread;
     * broadcastError sends this value, so status must be set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel and never cleared in this class, so every later request handled by the
     * same instance also sees it as true.
     */
    private volatile boolean cancelRequested;
    
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy can mark the running
     * file operation or builder cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile plFile;
    private volatile Playlist.PlaylistBuilder plExpander;
    /**
     * Assigned in onCreate, and every broadcast goes through it.
     */
    private LocalBroadcastManager uiNotifier;

    // shared preferences file and key holding the last status
    private final static String PREFS_NAME = "com.sampledev.lagu.judika.lengkap.Audioplayer_1584924203_571880e690.PlaylistManager";
    private final static String KEY_STATUS = "STATUS";
    
    private final static String KEY_BASENAME_EXTRA = "com.sampledev.lagu.judika.lengkap.PlaylistManager.extra.";
    private final static String KEY_BASENAME_ACTION = ACTION_PREFIX + "action.";
    private final static String KEY_BASENAME_BROADCAST = ACTION_PREFIX + "broadcast.";

    private static final String KEY_ACTION_LOAD = KEY_BASENAME_ACTION + "LOAD";
    private static final String KEY_ACTION_SAVE = KEY_BASENAME_ACTION + "SAVE";
    private static final String KEY_ACTION_EXPAND = KEY_BASENAME_ACTION + "EXPAND";
    private static final String KEY_ACTION_CANCEL = KEY_BASENAME_ACTION + "CANCEL";
    
    private static final String KEY_EXTRA_TITLES_RES_ID = KEY_BASENAME_EXTRA + "TITLES_RES_ID";
    private static final String KEY_EXTRA_DESCRIPTIONS_RES_ID = KEY_BASENAME_EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String KEY_EXTRA_FILES_RES_ID = KEY_BASENAME_EXTRA + "FILES_RES_ID";
    private static final String KEY_EXTRA_TRACK_TYPES_RES_ID = KEY_BASENAME_EXTRA + "TRACK_TYPES_RES_ID";
    private static final String KEY_EXTRA_SAVE_AFTER_EXPANDING = KEY_BASENAME_EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String KEY_EXTRA_FILENAME = KEY_BASENAME_EXTRA + "FILENAME";
    private static final String KEY_EXTRA_PLAYLIST_ID = KEY_BASENAME_EXTRA + "PLAYLIST_ID";
    private static final String KEY_EXTRA_MAX_AGE_MILLISECS = KEY_BASENAME_EXTRA + "MAX_AGE_MILLISECS";
    private static final String KEY_EXTRA_STATUS = KEY_BASENAME_EXTRA + "STATUS";
    
    private static final String KEY_BROADCAST_PLAYLIST_LOADED = KEY_BASENAME_BROADCAST + "PLAYLIST_LOADED";
    private static final String KEY_BROADCAST_PLAYLIST_NOT_LOADED = KEY_BASENAME_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String KEY_BROADCAST_ERROR = KEY_BASENAME_BROADCAST + "ERROR";
    private static final String KEY_BROADCAST_PLAYLIST_SAVED = KEY_BASENAME_BROADCAST + "PLAYLIST_SAVED";
    private static final String KEY_BROADCAST_PLAYLIST_EXPANDED = KEY_BASENAME_BROADCAST + "PLAYLIST_EXPANDED";
	
    static Playlist getCurrentPlaylist() {
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1584924203_571880e690_PlaylistManager.playlist = playlist;
	}
	
    /**
     * Reads the persisted status, not the field, so it works from any component with a context; it
     * reports whatever was last written, even if no work is running now.
     */
    static boolean isExpanding(ContextWrapper app) {
        return readStatus(app) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(KEY_ACTION_LOAD, null, context, Audioplayer_1584924203_571880e690_PlaylistManager.class);
        intent.putExtra(KEY_EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept a file of any age, so the one-day default
        // below applies only to load intents that leave this extra out.
        intent.putExtra(KEY_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Audioplayer_1584924203_571880e690_PlaylistManager() {
        super("Audioplayer_1584924203_571880e690_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        String action = intent.getAction();
	        String filename;
	        
	        if (KEY_ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
	            // default maximum age: one day
	            long age = intent.getLongExtra(KEY_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            // A missing or empty name ends with ERROR_LOADING, and no file is read.
	            if (filename != null && !"".equals(filename)) {
	                Playlist loadedPlaylist = loadPlaylist(filename, age);
	                // A cancel that lands after loadPlaylist has already set FRESH and called
	                // AudioService still reports CANCELLED_LOADING here and does not replace the
	                // current playlist.
	                if (cancelRequested || (plFile != null && plFile.isCancelled()) || (this.plExpander != null && this.plExpander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                    return;
	                }
	                // Null covers STALE, NOT_FOUND and ERROR_LOADING; for example, a file created
	                // two days ago with a one-day limit gives a NOT_LOADED broadcast whose status
	                // extra is "STALE".
	                if (loadedPlaylist != null) {
	                	notifyPlaylistLoad(loadedPlaylist, filename);
	                } else {
		                Intent notifyIntent = new Intent();
						notifyIntent.setAction(KEY_BROADCAST_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra(KEY_EXTRA_STATUS, status.name());
		                notifyIntent.putExtra(KEY_EXTRA_FILENAME, filename);
						this.uiNotifier.sendBroadcast(notifyIntent);
	                }
	            } else {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            }
	        } else if (KEY_ACTION_EXPAND.equals(action)) {
	        	Playlist pl;
	            int titlesId; 
	            int descriptionsId; 
	            int filesId;
	            int typesId;
	            boolean saveAfterExpanding; 
	            setStatus(PlaylistStatus.EXPANDING);
	            pl = playlist;
	            if (pl != null) {
		            String plId = pl.id;
		            Playlist expanded = null;
		            Resources resources = null;
		            String[] titles = null;
		            String[] descriptions = null;
		            String[] files = null;
		            String[] trackTypes = null;
		
		            titlesId = intent.getIntExtra(KEY_EXTRA_TITLES_RES_ID, 0);
		            descriptionsId = intent.getIntExtra(KEY_EXTRA_DESCRIPTIONS_RES_ID, 0);
		            filesId = intent.getIntExtra(KEY_EXTRA_FILES_RES_ID, 0);
		            typesId = intent.getIntExtra(KEY_EXTRA_TRACK_TYPES_RES_ID, 0);
		            filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
		            // A null filename passes this check, so the flag can be true; savePlaylist
		            // then rejects the null name with ERROR_SAVING.
		            saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(KEY_EXTRA_SAVE_AFTER_EXPANDING, false));
		            if (cancelRequested) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, pl.id);
		            } else if ((resources = getResources()) != null) {
		                // The builder is stored before the arrays are read so that a cancel can
		                // reach it while addTracks runs.
		                this.plExpander = new Playlist.PlaylistBuilder(pl.id, pl.name);
		                if (this.plExpander != null) {
			                // Each id must name a string-array resource; getStringArray throws
			                // Resources.NotFoundException for any id that does not, including the
			                // default 0.
			                titles = resources.getStringArray(titlesId);
			                descriptions = resources.getStringArray(descriptionsId);
			                files = resources.getStringArray(filesId);
			                trackTypes = resources.getStringArray(typesId);
		
				            this.plExpander.description = pl.description;
				            this.plExpander.category = pl.category;
				            this.plExpander.author = pl.author;
				            this.plExpander.language = pl.language;
		                    expanded = this.plExpander.addTracks(files, titles, descriptions, trackTypes).build();
		                }
		            }
		            
		            // A cancelled builder takes priority over any result it returned.
		            if (this.plExpander != null && this.plExpander.isCancelled()) {
		                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, plId);
		            } else if (expanded != null) {
		                setStatus(PlaylistStatus.EXPANDED);
		                // The listener and the receivers of the broadcast get the expanded playlist.
		                AudioService.onPlaylistExpanded(expanded);
		                notifyPlaylistExpanded(expanded);
		                if (saveAfterExpanding) {
		                    savePlaylist(expanded, filename);
		                }
		            } else if (!cancelRequested) {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, plId);
		            }
	            } else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
	        } else if (KEY_ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            filename = intent.getStringExtra(KEY_EXTRA_FILENAME);
	            // Saves whatever static playlist is current at this moment; if there is none,
	            // savePlaylist reports ERROR_SAVING.
	            savePlaylist(playlist, filename);
	        } else if (KEY_ACTION_CANCEL.equals(action)) {
	            // cancellation is handled in onStartCommand
	        }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && KEY_ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.plFile != null) { 
                this.plFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.plExpander != null) {
                this.plExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.uiNotifier = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A file operation is left alone while the status is SAVING, so a write in progress is not
        // marked cancelled when the service stops.
        if (this.status != PlaylistStatus.SAVING && this.plFile != null && (this.plFile.isReading() || this.plFile.isWriting())) {
            this.plFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (this.plExpander != null && (this.plExpander.isPending() || this.plExpander.isRunning())) { 
            this.plExpander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
        	return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field before writing so that onDestroy can see the file operation in
        // progress.
        this.plFile = new Playlist.PlaylistFile(pl);
        if (this.plFile == null) {
            return;
        }
        try {
            this.plFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist pl = null;
        this.plFile = new Playlist.PlaylistFile();
        if (this.plFile != null) {
            long now;
            try {
                now = System.currentTimeMillis();
                // The time is taken before the read, so the age is measured from the start of the
                // load.
                this.plFile.read(this, filename);
                if (!plFile.isCancelled() && !this.plFile.hasFailed()) {
	                // Example: with a limit of 86,400,000 ms and a file created 3,600,000 ms
	                // before now, age is 3,600,000, which is within range, so the result is FRESH;
	                // a creation time in the future gives a negative age, which is STALE unless
	                // the limit is 0 or less.
	                long age = now - this.plFile.created;
					if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
		                pl = this.plFile.toPlaylist(this);
		                setStatus(PlaylistStatus.FRESH);
		                AudioService.onPlaylistLoaded(pl);
					} else {
		                setStatus(PlaylistStatus.STALE);
					}
                } else if (this.plFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preference copy is what readStatus and the is… helpers see from other components.
		saveStatus(KEY_STATUS, status);
	}

    static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    private void saveStatus(String statusKey, PlaylistStatus value) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString(statusKey, value.name());
            // commit writes synchronously, so by the time setStatus returns on the worker, the
            // status is on disk for readers.
            editor.commit();
        }
    }

	private void broadcastPlaylistSaved(final String filename) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(KEY_BROADCAST_PLAYLIST_SAVED);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(KEY_EXTRA_FILENAME, filename);
		this.uiNotifier.sendBroadcast(notifyIntent);
	}

	private void notifyPlaylistLoad(final Playlist loadedPlaylist, final String filename) {
		if (loadedPlaylist != null) {
			Intent notifyIntent = new Intent();
			notifyIntent.setAction(KEY_BROADCAST_PLAYLIST_LOADED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist get the new one.
			setCurrentPlaylist(loadedPlaylist);
			notifyIntent.putExtra(KEY_EXTRA_FILENAME, filename);
			notifyIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			this.uiNotifier.sendBroadcast(notifyIntent);
		}
	}
	
	private void notifyPlaylistExpanded(final Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent notifyIntent = new Intent();
			notifyIntent.setAction(KEY_BROADCAST_PLAYLIST_EXPANDED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before the broadcast for the same reason as on load; the filename extra is not
			// sent here.
			setCurrentPlaylist(expandedPlaylist);
			notifyIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			this.uiNotifier.sendBroadcast(notifyIntent);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(KEY_BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always carries the current status field; the filename and id extras are added only when
		// they are not null.
		notifyIntent.putExtra(KEY_EXTRA_STATUS, status.name());
		if (filename != null) {
			notifyIntent.putExtra(KEY_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notifyIntent.putExtra(KEY_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.uiNotifier.sendBroadcast(notifyIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
