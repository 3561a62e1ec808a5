/*
 * Background service that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. LOAD reads a saved playlist file and
 * rejects it when older than a maximum age. EXPAND rebuilds the current playlist from four
 * string-array resources and can save the result. SAVE writes the current playlist to a file. The
 * resulting playlist lives in a static field shared with the rest of the package, and each step
 * records a status both in a field and in private shared preferences, which other components poll
 * through the static status helpers. CANCEL is acted on in onStartCommand on the main thread, so
 * it can reach work already running in onHandleIntent.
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

public class Audio585501_PlaylistManager extends IntentService {
	/**
	 * Actions are ACTION_PREFIX plus "action.X" (requests) or "broadcast.X" (replies). Extra keys
	 * use EXTRA_PREFIX plus "extra.X", and EXTRA_PREFIX differs from ACTION_PREFIX, so senders and
	 * receivers must build keys from the same strings.
	 */
	final private static String ACTION_PREFIX = "com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.";
	final private static String EXTRA_PREFIX = "com.mivorio.dev674080.app1023586.PlaylistManager.";
	final private static String PREFERENCES_FILE = "com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager";
	final private static String PREFERENCES_STATUS = "STATUS";

	/**
	 * @return ACTION_PREFIX string to be prepended to all Intent actions
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static so it outlives each service instance: LOAD and EXPAND store their result here, and
	 * EXPAND and SAVE read their input from it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * loader and builder are written on the worker thread and read from the main thread in
	 * onStartCommand and onDestroy, hence volatile; keeping them in fields is what lets CANCEL
	 * reach the running job.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistBuilder builder; 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared within this instance; LOAD checks it after
	 * loading, EXPAND before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio585501_PlaylistManager() {
		super("Audio585501_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader, which is left to finish;
		// otherwise a pending or running load is told to cancel.
		if (!(status == PlaylistStatus.SAVING)) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
		        loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
		    }
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL still goes on to super and is queued for onHandleIntent, where it matches the
			// empty branch at the end and does nothing.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
		        if (loader != null) {
		        	loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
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

			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// The default of 86400000 ms is 24 hours; createLoadIntent sends 0, which turns
				// the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylistFile(filename, maxAge);
				// A cancel that arrived during loading overrides any result, so a cancelled load
				// ends as CANCELLED_LOADING with an ERROR broadcast even if a playlist came back.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent reply = new Intent();
						reply.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						reply.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						reply.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(reply);
					}
				} else {
					// The STATUS extra carries the reason loadPlaylistFile recorded, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					final Intent reply = new Intent();
					reply.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					reply.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(reply);
				}
				return;
			}

			if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final Playlist sourcePlaylist = playlist;
				final String oldPlaylistId = playlist.id;
				
				// The four arrays are read by these ids and handed together to addTracks, so the
				// caller has to supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// An empty filename disables saving. A null filename passes this check, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					playlist = null;
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
							// The new builder copies id, title and descriptive fields from the
							// source playlist, then adds the resource tracks. Its output replaces
							// the local playlist, while currentPlaylist is only updated after the
							// cancel check below.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (builder != null) {
								final String[] fileList = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								builder.author = playlist.author;
								builder.link = playlist.link;
								builder.imageUrl = playlist.imageUrl;
								builder.description = playlist.description;
								builder.ownerClassName = playlist.ownerClassName;
								playlist = builder.addTracks(fileList, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				// A builder cancelled by CANCEL or onDestroy during build ends as
				// CANCELLED_EXPANDING, whatever build returned.
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener is passed the playlist as it was before expansion, not the
					// rebuilt one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (playlist != null) {
						final Intent reply = new Intent();
						reply.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						reply.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(reply);
					}
					// Saving runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
					// first, then PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				return;
			}

			if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
				return;
			}

			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	/**
	 * Returns the loaded playlist only when the file is fresh. The age is measured from a time
	 * taken before loading: with maxAge 86400000, a file stamped 25 hours earlier has age 90000000
	 * and is STALE, and a future timestamp (age below 0) is STALE too. A maxAge of 0 or less skips
	 * the check. A cancelled load that did not fail leaves the status unchanged and returns null.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        long now;
        long age;
        if (loader != null) {
            try {
                now = System.currentTimeMillis();
                loader.load(this, fileName);
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                	if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                } else {
                    age = now - loader.timestamp;
                    if ((maxAge >0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
	 * Writes through a new loader that wraps the playlist. On success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED. Null or empty arguments and an IOException both fall through to ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				final Intent reply = new Intent();
				reply.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(EXTRA_PREFIX + "extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(reply);
				return;
			} catch (IOException e) {
					e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until setStatus has written the key. The stored text is always an enum name
	 * written by setStatus, which valueOf needs.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCES_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, defaultStatus.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	// isLoading() is looser than "status == LOADING".
	// It returns true if the PlaylistManager is either loading OR expanding.
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	// isBusy() returns true if the PlaylistManager is either saving OR expanding.
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * MAX_AGE is 0 here, so a load started with this intent accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio585501_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * One ERROR action serves every failure. Receivers tell failures apart by the STATUS extra,
	 * which is the status set just before the call, for example CANCELLED_EXPANDING. FILENAME and
	 * PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (oldPlaylistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", oldPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
