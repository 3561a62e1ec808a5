/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast carrying filename, playlist id or status
 * extras. onHandleIntent dispatches on the Intent action: loadPlaylist and savePlaylist drive a
 * PlaylistLoader, and expansion drives a PlaylistBuilder over four resource string arrays. The
 * static currentPlaylist links the steps, because a successful load or expand stores its result
 * there and expand and save read it, so a load or setCurrentPlaylist must come first. Every status
 * change is written to a private SharedPreferences file, which the static helpers read from any
 * ContextWrapper. CANCEL requests are handled in onStartCommand on the main thread, which flags
 * the running loader or builder.
 */
package com.mivorio.dev674080.app1023586;

import static com.mivorio.dev674080.app1023586.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev674080.app1023586.Playlist.PlaylistBuilder;
import com.mivorio.dev674080.app1023586.Playlist.PlaylistLoader;
import com.mivorio.dev674080.app1023586.Playlist.PlaylistLoader.LoaderCancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * An IntentService which uses PlaylistLoader and PlaylistBuilder to 
 * load, expand and save Playlist data.
 * 
 * It is sent Intents with various actions, for which broadcastManager broadcasts Intents back 
 * as return values.
 *
 */
public class Audio585503_PlaylistManager extends IntentService {
	/**
	 * Shared by the action and broadcast names, and returned to other classes by getActionPrefix.
	 */
	private static final String PREFIX = "com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.";

	// Actions for which PlaylistManager can be directed via an Intent.
	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Types of Extras that can be included in an Intent.
	private static final String EXTRA_PREFIX = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * loadPlaylist treats a value of 0 or less as no age limit; an absent extra means one day, and
	 * createLoadIntent passes 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * These four extras name string-array resources read by EXPAND; absent extras read as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Default maximum age of a loaded Playlist.
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;

	// Names of the SharedPreferences file and the key name used to store the status.
	private static final String SHARED_PREFS_FILE_NAME = "com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager";
	/**
	 * Holds the PlaylistStatus enum name, which getStatus turns back into the enum with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";

	// PlaylistManager responds to Intents by broadcasting Intents.
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Assigned in onCreate, so every broadcast here goes through LocalBroadcastManager to
	 * receivers in this process only.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * the code here only ever sets it to true.
	 */
	private volatile boolean cancelled;

	/**
	 * Each request replaces these on the worker thread, and onStartCommand and onDestroy read them
	 * on the main thread, hence volatile.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * In-memory copy of the last status passed to setStatus; it fills EXTRA_STATUS in broadcasts
	 * and drives the SAVING check in onDestroy.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Static, so it outlives a single service instance and can also be set or read by other
	 * classes through the accessors below.
	 */
	private static Playlist currentPlaylist;

	public Audio585503_PlaylistManager() {
		super("Audio585503_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader running while status is SAVING is not given CANCEL, so destroying the service
		// leaves a save in progress alone; the builder is cancelled regardless.
		if (status != SAVING) {	// i.e. not while Playlist is being saved.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.cancelMode = LoaderCancelMode.CANCEL;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the Intent is queued, so a CANCEL reaches the
		// current loader or builder at once instead of waiting behind the running request; the
		// Intent still goes to super and reaches onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = LoaderCancelMode.CANCEL;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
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
				// Persisting LOADING first makes isLoadingOrExpanding report true for the whole
				// load.
				setStatus(LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
	
				// A null or empty filename ends with ERROR_LOADING; an empty name is still put in
				// the error broadcast, a null one is left out.
				if (fileName == null || "".equals(fileName)) {
					setStatus(ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				} else {
					// The loaded Playlist, or null.
					final Playlist playlist = loadPlaylist(fileName, maxPlaylistAge);

					// If loading was cancelled...
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						// Any cancel signal takes precedence over the result: the status becomes
						// CANCELLED_LOADING and currentPlaylist is not replaced, even if a
						// playlist came back.
						setStatus(CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that
						// name travels as EXTRA_STATUS so receivers can tell the reasons apart.
						Intent intentSend = new Intent();
						intentSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentSend.addCategory(Intent.CATEGORY_DEFAULT);

						intentSend.putExtra(EXTRA_STATUS, status.name());
						intentSend.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(intentSend);
					} else if (playlist != null) {
						Intent intentSend = new Intent();
						intentSend.setAction(BROADCAST_PLAYLIST_LOADED);
						intentSend.addCategory(Intent.CATEGORY_DEFAULT);

						// Save a reference to the active Playlist.
						currentPlaylist = playlist;

						intentSend.putExtra(EXTRA_FILENAME, fileName);
						intentSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(intentSend);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				
				setStatus(EXPANDING);

				// The current playlist is the base: its id, title and metadata are copied into a
				// new PlaylistBuilder below.
				Playlist editedPlaylist = currentPlaylist;
				
				final String editedPlaylistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String fileName;
				final boolean saveAfterExpanding;
				if (editedPlaylist != null) {
					editedPlaylistId = editedPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off save-after-expanding; a null one does not, and
					// then savePlaylist rejects it and broadcasts ERROR_SAVING.
					saveAfterExpanding = ("".equals(fileName)) 
							? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					// These assignments exist only because every final local needs a value on each
					// path; the next check exits with ERROR_EXPANDING when there is no current
					// playlist.
					editedPlaylistId = null;
					filesResId = 0;
					titlesResId = 0;
					descriptionsResId = 0;
					trackTypesResId = 0;
					fileName = null;
					saveAfterExpanding = false;
				}

				if (editedPlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, editedPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Build the expanded Playlist from the parallel resource arrays.
						playlistBuilder = new PlaylistBuilder(editedPlaylist.id, editedPlaylist.title);

						if (playlistBuilder != null) {
							String[] files =
									resources.getStringArray(filesResId);
							String[] titles = 
									resources.getStringArray(titlesResId);
							String[] descriptions = 
									resources.getStringArray(descriptionsResId);
							String[] trackTypes = 
									resources.getStringArray(trackTypesResId);
							
							// Pass the URLs along for posterity.
							playlistBuilder.description = editedPlaylist.description;

							// Pass the custom Playlist properties along for posterity.
							playlistBuilder.link = editedPlaylist.link;
							playlistBuilder.imageUrl = editedPlaylist.imageUrl;
							playlistBuilder.author = editedPlaylist.author;
							playlistBuilder.ownerClassName = editedPlaylist.ownerClassName;

							// addTracks returns the builder, so build() chains on it; a null
							// result, or no build when resources is null, is caught by the
							// playlist == null check below.
							playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Builder cancellation from onStartCommand or onDestroy is checked before the
				// result, so a cancelled build reports CANCELLED_EXPANDING even if build()
				// returned a playlist.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, editedPlaylistId);
					return;
				} else if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, editedPlaylistId);
					return;
				} else {
					// AudioService is told about the playlist as it was before expansion;
					// currentPlaylist is then replaced by the expanded one before the broadcast,
					// so receivers calling getCurrentPlaylist see the new playlist.
					setStatus(EXPANDED);
					// Tell AudioService that the edited Playlist has been expanded.
					AudioService.onPlaylistExpanded(editedPlaylist);
					
					Intent intentSend = new Intent();
					intentSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentSend.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;
					
					intentSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(intentSend);

					// The SAVED or ERROR_SAVING broadcast from this save follows the EXPANDED one
					// and uses the same filename.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);

				// Whatever currentPlaylist holds is saved; if it is null, or the filename is null
				// or empty, savePlaylist ends in ERROR_SAVING.
				Playlist editedPlaylist = currentPlaylist;

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(editedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			} 
		}
	}
   
	/**
	 * Returns the playlist only when the load succeeds and is fresh. Example: request time
	 * 1,000,000 and file timestamp 900,000 give an age of 100,000 ms, which is fresh under the
	 * one-day default and STALE with a maximum of 50,000. A negative age, meaning the file
	 * timestamp is after the request, is also STALE, and a maximum of 0 skips the check.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxPlaylistAge) {
		long playlistAge;
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time the load itself takes is not counted in the age.
				long playlistLoadRequestTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled but not failed load sets no status here and returns null;
				// onHandleIntent's cancel check then reports it.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					playlistAge = playlistLoadRequestTimestamp - playlistLoader.timestamp;
					if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
						// Playlist is either stale or from the future.
						setStatus(STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(FRESH);

						// Send the newly-loaded Playlist to AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Only a successful save returns early after the SAVED broadcast; a null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(SAVING);

			// Replaces the shared loader field, so onDestroy sees this loader, and the SAVING
			// status keeps onDestroy from setting CANCEL on it.
			playlistLoader = new PlaylistLoader(playlist);
				
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, fileName);
				setStatus(SAVED);

				Intent intentSend = new Intent();
				intentSend.setAction(BROADCAST_PLAYLIST_SAVED);
				intentSend.addCategory(Intent.CATEGORY_DEFAULT);

				intentSend.putExtra(EXTRA_FILENAME, fileName);

				broadcastManager.sendBroadcast(intentSend);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so once this returns, getStatus called from any component
	 * already sees the new value; each call costs a disk write.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

	    SharedPreferences statusSharedPreference = 
	    	getSharedPreferences(SHARED_PREFS_FILE_NAME, MODE_PRIVATE);
	    if (statusSharedPreference != null) {
		    SharedPreferences.Editor statusEditor = statusSharedPreference.edit();
		    if (statusEditor != null) {
		    	statusEditor.putString(STATUS_KEY, newStatus.name());
			    statusEditor.commit();
		    }
	    }
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the last value written by
	 * setStatus, which persists beyond this service instance.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    	SharedPreferences statusSharedPreference = 
        	context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
	    if (statusSharedPreference != null) {
			if (statusSharedPreference.contains(STATUS_KEY)) {
				playlistStatus = 
					PlaylistStatus.valueOf(statusSharedPreference.getString(STATUS_KEY, UNKNOWN.name()));
			}
	    }

		return playlistStatus;
	}
	
	/**
	 * These helpers compare the persisted status only, so they reflect the most recent setStatus
	 * call, not whether a worker thread is actually running.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		
		return playlistStatus == EXPANDING ? true : false;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		
		return (playlistStatus == LOADING || playlistStatus == EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		
		return (playlistStatus == SAVING || playlistStatus == EXPANDING) ? true : false;
	}

	/**
	 * A maximum age of 0 turns off the staleness check, so this load accepts the file whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio585503_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * EXTRA_STATUS is always included; filename and playlist id are added only when non-null, so
	 * LOAD and SAVE errors carry the filename and EXPAND errors carry the playlist id.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intentSend = new Intent();
		intentSend.setAction(BROADCAST_ERROR);
		intentSend.addCategory(Intent.CATEGORY_DEFAULT);

		intentSend.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intentSend.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intentSend.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intentSend);
	}	
}
