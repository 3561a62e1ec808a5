/*
 * Loads, expands and saves one process-wide playlist in the background, handling queued intents
 * one at a time on the IntentService worker thread. onStartCommand runs on the main thread before
 * an intent is queued, so a cancel request can flag the running job and stop its loader or builder
 * while onHandleIntent is still busy. Each step records a PlaylistStatus in a volatile field and
 * in private shared preferences, which the static query helpers read. Results reach listeners as
 * local broadcasts carrying the file name, the playlist id or the status name. Expansion works on
 * whatever playlist the static field holds, left there by an earlier load, expand or
 * setCurrentPlaylist call.
 */
package com.mivorio.dev674080.app1023586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585508_PlaylistManager extends IntentService {

	/**
	 * The same prefix builds both the action and the broadcast names, and getActionPrefix returns
	 * it to callers.
	 */
	private final static String ACTION_PREFIX = "com.mivorio.dev674080.app1023586.Audio585508.PlaylistManager.";
			
	// action constants
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	// extra constants
	public final static String EXTRA_FILENAME = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.STATUS";
	
	// broadcast constants
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// shared playlist and current service status
	private static Playlist currentPlaylist;
	/**
	 * Per-instance copy of the state; other components read the copy that setStatus persists to
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// instance members
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder builder;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Once set, it
	 * stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio585508_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio585508_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast methods can rely on this
		// being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				// The loader is stopped by changing its cancel mode; the builder, below, is
				// stopped by calling cancel().
				fileLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because a queued intent would only reach onHandleIntent after the
		// current job ends. The cancel intent is still passed to super and queued, and
		// onHandleIntent then does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	Playlist loadedPlaylist;
            	setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 * 60 * 60 * 1000, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// A playlist that finished loading is still discarded if cancellation arrived
					// in the meantime.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local reference, so a concurrent setCurrentPlaylist does not change the
				// playlist being expanded.
				Playlist expandingPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId;
				if (expandingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = expandingPlaylist.id;
					// The four resource ids name parallel string arrays, which are read below with
					// getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Saving also needs the boolean extra. A null file name passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the old id, title and metadata, and gains
							// tracks built from the four arrays.
							builder = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
							if (builder != null) {
		    		            String[] files = resources.getStringArray(filesResId);
		    		            String[] titles = resources.getStringArray(titlesResId);
		    		            String[] descriptions = resources.getStringArray(descriptionsResId);
		    		            String[] types = resources.getStringArray(trackTypesResId);
		    		            builder.description = expandingPlaylist.description;
		    		            builder.imageUrl = expandingPlaylist.imageUrl;
		    		            builder.author = expandingPlaylist.author;
		    		            builder.link = expandingPlaylist.link;
		    		            builder.ownerClassName = expandingPlaylist.ownerClassName;
		    		            expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
	    		            }
						}
					}
					// onStartCommand or onDestroy may have cancelled the builder while build() was
					// running.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; broadcast
						// receivers get the new id.
						AudioService.onPlaylistExpanded(expandingPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						if (save) {
							// The save runs after the expanded broadcast, so listeners hear of the
							// expansion before the file is written.
							savePlaylist(expandedPlaylist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded or set yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				/* cancelled in onStartCommand() */
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled; the status set here tells
	 * these cases apart.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The time is read before loading, so the age is measured from when the load
				// started.
				long currentTime = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					long fileAge = currentTime - fileLoader.timestamp;
					// A max age of 0 turns off the check. With 86400000 and a file timestamp
					// 90000000 ms old, the playlist is marked STALE and not returned. A timestamp
					// in the future gives a negative age and also counts as stale.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Rejects a missing playlist or file name before it creates a saver.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing fileLoader lets onDestroy see the saver, and onDestroy leaves a running save
		// alone.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		} else {
			try {
				fileLoader.save(this, fileName);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				return;
			}
		}
		setStatus(PlaylistStatus.SAVED);
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		// commit writes synchronously, so the new status is stored before the next step begins.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674080.app1023586.Audio585508.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev674080.app1023586.Audio585508.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading, because expansion builds a new playlist.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts here, because an expand can end by saving the result.
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		// Max age 0 turns off the staleness check, so a stored file of any age is loaded.
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio585508_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, fileName);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell which operation failed and how.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
		    broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
		    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
