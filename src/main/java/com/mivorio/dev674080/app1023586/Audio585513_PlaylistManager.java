/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches the load, expand and save actions: loading and
 * saving drive a PlaylistLoader, and expansion drives a PlaylistBuilder. Every phase is recorded
 * by setStatus, both in a volatile field and in private shared preferences, so the static status
 * queries work without a service instance. A cancel intent is handled in onStartCommand on the
 * main thread and sets flags that the worker checks afterwards. The static current playlist is
 * shared with other code and is replaced by each loaded or expanded playlist.
 */
package com.mivorio.dev674080.app1023586;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev674080.app1023586.Playlist.PlaylistBuilder;
import com.mivorio.dev674080.app1023586.Playlist.PlaylistLoader;
import com.mivorio.dev674080.app1023586.Playlist.PlaylistLoader.LoaderCancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585513_PlaylistManager extends IntentService {
	//region Intent Parameters
	private static final String EXTRA_FILENAME = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extras written into outgoing broadcasts, as opposed to the request extras above.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.STATUS";
	//endregion
	
	//region Intent Actions	
	private static final String ACTION_PREFIX = "com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";	
	//endregion
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The action prefix without its trailing dot names the shared preferences file that holds the
	 * persisted status.
	 */
	private static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS = "STATUS";
		
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * Shared with other components through the static accessors; broadcastLoaded and
	 * broadcastExpanded overwrite it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    public Audio585513_PlaylistManager() {
        super("Audio585513_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the write can finish; a running expansion is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) loader.cancelMode = LoaderCancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs before the intent is queued, so a cancel can reach the intent
    	// currently being handled. The cancel intent is still passed on and queued, but the switch
    	// in onHandleIntent has no case for it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null) loader.cancelMode = LoaderCancelMode.CANCEL;
    		if (expander != null) expander.cancel();
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null && intent.getAction() != null)
	        switch (intent.getAction()) {
	        case ACTION_LOAD:
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A missing extra means a one-day limit; createLoadIntent always passes 0, which
	        	// turns the age check off.
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day by default
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	} else {
		        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		        	// The result is broadcast only if neither the service flag, the loader nor the
		        	// builder reports a cancellation.
		        	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
		        		if (playlist != null)
		        			broadcastLoaded(filename, playlist);
		        		else
		        			broadcastNotLoaded(filename);
		        	} else {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
	        	}
	            break;
	            
	        case ACTION_EXPAND:
	        	setStatus(PlaylistStatus.EXPANDING);
	        	String playlistId = null;
	        	Playlist playlist = null;
	        	// Expansion rebuilds the current playlist; without one, ERROR_EXPANDING is
	        	// broadcast with neither a filename nor an id.
	        	if (currentPlaylist != null) {
	        		playlistId = currentPlaylist.id;
		            // Missing ids default to 0, so callers must supply all four array resource ids
		            // for getStringArray to find them.
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            filename = intent.getStringExtra(EXTRA_FILENAME);
		            // A null filename passes this test, but savePlaylist then rejects it and
		            // broadcasts ERROR_SAVING.
		            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            
		            if (cancelled) {
		            	playlist = null;
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, currentPlaylist.id);
		            	// Leaves the switch at once, so no further status is set.
		            	break;
		            } else {
		            	if (currentPlaylist != null) {
		            		String[] files, titles, descriptions, trackTypes;
				            Resources resources = getResources();
				            if (resources != null) {
			            		expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
			            		if (expander != null) {
					            	files = resources.getStringArray(filesResId);
					            	titles = resources.getStringArray(titlesResId);
					            	descriptions = resources.getStringArray(descriptionsResId);
					            	trackTypes = resources.getStringArray(trackTypesResId);
					            	expander.description = currentPlaylist.description;
					            	expander.author = currentPlaylist.author;
					            	expander.imageUrl = currentPlaylist.imageUrl;
					            	expander.link = currentPlaylist.link;
					            	expander.ownerClassName = currentPlaylist.ownerClassName;
					            	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			            		}
				            }
		            	}
		            }
		            // The cancellation check comes first, so a builder cancelled mid-build reports
		            // CANCELLED_EXPANDING even if build returned a playlist.
		            if (expander != null && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else if (playlist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// currentPlaylist still holds the unexpanded playlist here;
		            	// broadcastExpanded on the next line replaces it.
		            	AudioService.onPlaylistExpanded(currentPlaylist);
		            	broadcastExpanded(playlist);
		            	if (saveAfterExpanding) savePlaylist(playlist, filename);
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	            break;
	            
	        case ACTION_SAVE:
	        	setStatus(PlaylistStatus.SAVING);
	            // This saves the shared current playlist; if it is null or the filename is null or
	            // empty, ERROR_SAVING is broadcast.
	            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	            break;
	        }
    }
    
    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale playlist. The
     * status set here tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new PlaylistLoader();
    	if (loader != null) try {
    		// ensure the playlist is fresh enough
    		long currentTime = System.currentTimeMillis();
    		loader.load(this, filename);
    		// A cancelled load returns null without changing the status, a failed one with
    		// ERROR_LOADING. The caller then broadcasts either the cancellation or a not-loaded result.
    		if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    		if (loader.isCancelled() || loader.hasFailed()) return null;
    		long ageOfPlaylist = currentTime - loader.timestamp;
    		// With maxAgeMillisecs 86400000 and a timestamp two days old, the age is 172800000,
    		// which exceeds the limit, so the result is STALE and null. A timestamp in the future
    		// gives a negative age and is also stale.
    		if (maxAgeMillisecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillisecs)) {
    			setStatus(PlaylistStatus.STALE);
	    	} else {
	    		playlist = loader.getPlaylist(this);
	    		setStatus(PlaylistStatus.FRESH);
	    		// AudioService is notified only for a fresh playlist.
	    		AudioService.onPlaylistLoaded(playlist);
	    	}
    	} catch (FileNotFoundException ex) {
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }
    
    /**
     * Success returns early; every other path reaches the shared ERROR_SAVING report at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
	    	// Replacing the loader here means onDestroy now sees this save loader, which it leaves
	    	// running while the status is SAVING.
	    	loader = new PlaylistLoader(playlist);
	    	if (loader != null) try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(filename);	    		
	    		return;
	    	} catch (IOException ex) {
	    		ex.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void broadcastLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
	    currentPlaylist = playlist;
	    intent.putExtra(EXTRA_FILENAME, filename);
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    currentPlaylist = playlist;
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status name lets receivers tell which phase failed or was cancelled.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status explains the miss, for example STALE, NOT_FOUND or ERROR_LOADING.
	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus currentStatus) {
		status = currentStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS, currentStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS))
    	    status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) ==  PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// Expansion counts as loading here.
    	return status ==  PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING ;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// Expansion also counts as saving, since it can end in a save.
    	return status ==  PlaylistStatus.SAVING || status ==  PlaylistStatus.EXPANDING;
    }
    
    /**
     * Builds a load request with the age check disabled; the intent still has to be sent with
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio585513_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
}
