/*
 * Background service that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves playlists to a file. IntentService runs LOAD, EXPAND and SAVE
 * one at a time on a worker thread. CANCEL is caught in onStartCommand on the main thread so that
 * it can flag work already running. Each step writes a PlaylistStatus to both a field and
 * SharedPreferences, which lets other components poll it through the static getters. Results go
 * out as local broadcasts. The static currentPlaylist links the steps: LOAD and EXPAND replace it,
 * and EXPAND and SAVE read it, so one of those must have set it first.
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

public class Audio585500_PlaylistManager extends IntentService 
{
	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only ever set to true here, so once set it makes every later LOAD or EXPAND handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelRequested;	// set to true when we receive CANCEL intent
    /**
     * Mirrors the value persisted under PREF_STATUS and supplies the STATUS extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this service instance and is shared with any code in the process that
	 * calls the accessors.
	 */
	private static Playlist currentPlaylist;  // a "shortcut" to the most recently loaded/expanded playlist
	private LocalBroadcastManager broadcastManager;

	public Audio585500_PlaylistManager() {
        super("Audio585500_PlaylistManager");
    }
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
    @Override
	public void onCreate()
	{
		super.onCreate();

		// Get an instance of the local broadcast manager, which only allows broadcasts within
		// our process, not system-wide.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
	{
		// While saving, playlistLoader is the one savePlaylist created, so it is left alone to let
		// the file write finish; a pending or running builder is still cancelled.
		if (status != PlaylistStatus.SAVING) {	// a running save is not cancelled
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		
        super.onDestroy();
    }
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
		// earlier LOAD or EXPAND is still busy. The CANCEL intent is then queued as well, and
		// onHandleIntent ignores it because no branch matches.
		if(intent != null) {
			String action = intent.getAction();

			if(ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which checks the loader and builder
				// again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
 
    @Override
    protected void onHandleIntent(Intent intent)
	{
    	if(intent != null) {
    		String action = intent.getAction();
    		
    		if(ACTION_LOAD.equals(action))	{
                setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
    			// Without the extra, a saved playlist older than one day (86400000 ms) counts as
    			// stale; createLoadIntent passes 0, which turns the age check off.
    			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);

    			final Playlist loadedPlaylist;
				
				// A missing or empty filename is reported as ERROR_LOADING before any loader is
				// created.
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after the load returns, so a cancel that arrives during
				// loading reports CANCELLED_LOADING even if a playlist was read.
				if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) &&
						(playlistBuilder == null || !playlistBuilder.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so that receivers can
							// fetch it with getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else {
						// No playlist and no cancel: the STATUS extra tells receivers why, for
						// example STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
    		}
    		else if(ACTION_EXPAND.equals(action))	{
    			setStatus(PlaylistStatus.EXPANDING);
                
				// Expansion starts from whatever playlist is in currentPlaylist; if none is set,
				// ERROR_EXPANDING is broadcast with neither a filename nor an id.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist nextPlaylist = null;
                String playlistId = null;
                
				if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
    				// All four string-array resource ids are expected in the intent; the arrays
    				// are read from this app's Resources.
    				int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
    				int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
    				// Saving after expansion needs both the flag and a filename, and savePlaylist
    				// also rejects a null or empty name.
    				boolean saveAfterExpanding = (!"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// The builder is stored in the field before building so that CANCEL or
							// onDestroy can cancel it while tracks are added.
							playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							
							if (playlistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The new playlist keeps the source's id, title and metadata; only
								// its tracks come from the four string arrays.
								playlistBuilder.description = sourcePlaylist.description;
								playlistBuilder.link = sourcePlaylist.link;
								playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                                playlistBuilder.author = sourcePlaylist.author;
                                playlistBuilder.ownerClassName = sourcePlaylist.ownerClassName;
								nextPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Cancellation is checked before success, so a builder cancelled mid-build
					// reports CANCELLED_EXPANDING even if build() returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (nextPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (nextPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = nextPlaylist;
                            expandedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, nextPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before PLAYLIST_SAVED or a saving error.
						if (saveAfterExpanding) {
							savePlaylist(nextPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
    		}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// SAVE writes whatever is in currentPlaylist; when it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
    	}
    }
    
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// The new loader replaces the field so that CANCEL and onDestroy can reach this load.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time the load itself takes does not
				// count toward the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = currentTimeMillis - playlistLoader.timestamp;
					
					// A max age of 0 or less turns the check off, and a timestamp in the future
					// counts as stale. Example: with the one-day default, a playlist saved 25
					// hours ago is 90000000 ms old, so it is STALE and null is returned.
					if(maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, and with status at SAVING, onDestroy does not
			// cancel it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) { return; }
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on a null playlist, a null or empty filename, or an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Writes the status to the field and to preferences. commit() writes synchronously, so
	 * getStatus in other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when none is stored. Enum.valueOf throws
	 * IllegalArgumentException for a stored name that PlaylistStatus does not define.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading too, while isBusy counts SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusy(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds a LOAD intent for this service with a max age of 0, so the loaded playlist is never
	 * rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio585500_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The STATUS extra carries the current status, so setStatus must run before each call. The
	 * filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}
		
        broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * The action and broadcast constants below begin with this prefix followed by "action." or
	 * "broadcast.".
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.";
	}

	/**
	 * The action constants are private; createLoadIntent is the only shown way to build a request
	 * from outside.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.action.SAVE";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_STATUS = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the private preferences file that holds the status under the PREF_STATUS key, shared
	 * by setStatus and getStatus.
	 */
	private static final String PREF_NAME = "com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
}
