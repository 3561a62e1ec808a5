/*
 * Runs playlist loads, expansions and saves one request at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. A LOAD reads a playlist file,
 * checks its age and stores the result in the static loadedPlaylist. An EXPAND builds a fuller
 * playlist from that stored one plus four string-array resources, replaces it, and can save it. A
 * SAVE writes whatever is stored. Every step records its state in the status field and in shared
 * preferences, so other components can poll it through readStatus. CANCEL is acted on in
 * onStartCommand on the main thread, through volatile fields the worker checks.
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

/**
 * This class handles the loading, saving, and expanding of playlists in a separate thread.
 */
public class Audio585510_PlaylistManager extends IntentService
{
    /**
     * The actions and broadcasts below all start with this prefix, and getActionPrefix returns it
     * so receivers can match on it.
     */
    private static final String PMAN_INTENT_ACTION_PREFIX = "com.mivorio.dev674080.app1023586.Audio585510.PlaylistManager.";

    /**
     * Request actions: CANCEL is acted on in onStartCommand, and the other three are dispatched in
     * onHandleIntent.
     */
    private static final String INTENT_ACTION_CANCEL = PMAN_INTENT_ACTION_PREFIX + "action.CANCEL";
    private static final String INTENT_ACTION_SAVE = PMAN_INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String INTENT_ACTION_LOAD = PMAN_INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String INTENT_ACTION_EXPAND = PMAN_INTENT_ACTION_PREFIX + "action.EXPAND";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered with this
     * process's local manager get them.
     */
    private static final String INTENT_ACTION_PLAYLIST_LOADED = PMAN_INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String INTENT_ACTION_PLAYLIST_SAVED = PMAN_INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String INTENT_ACTION_PLAYLIST_EXPANDED = PMAN_INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = PMAN_INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_ACTION_ERROR = PMAN_INTENT_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix, not PMAN_INTENT_ACTION_PREFIX, so senders and receivers
     * must use these exact strings.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME";
    /**
     * Read only by EXPAND, and it has effect only when the FILENAME extra is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.STATUS";
    /**
     * Read only by LOAD. Zero or less turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The playlist for saving, or the last loaded playlist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * True if the last operation has been cancelled. This flag is set by the Intent sent to
     * cancel the operation and is an early exit test.
     */
    private volatile boolean cancelled = false;

    /**
     * Status for tracking the current manager state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold a reference to the current loader instance. It is null if nothing is running.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Hold a reference to the current builder instance. It is null if nothing is running.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Manager for sending broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The field is static, so the playlist is shared by every instance and by callers in the
     * package, and a later request can read what an earlier one stored.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * @return the currently loaded playlist.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio585510_PlaylistManager()
    {
        super("Audio585510_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every result path sends through broadcastManager, so it must be set here, before any
        // request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If it is already saving then let it finish.

        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isRunning() || loader.isPending())
                {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
            }
        }

        // The builder is cancelled whatever the status is, unlike the loader, which is left alone
        // during a save.
        if (builder != null)
        {
            if (builder.isRunning() || builder.isPending())
            {
                builder.cancel();
            }
        }

        // The superclass call comes last, after the cancel flags have been set.
        super.onDestroy();
    }

    /**
     * Cancel requests are handled here right away instead of waiting in the intent queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while onHandleIntent may be busy on the worker, so setting
        // the volatile fields here lets a running request see the cancel. The intent may be null,
        // so it is checked first.
        if (intent != null)
        {
            String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.cancelMode = Playlist.PlaylistLoader.LoaderCancelMode.CANCEL;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                // Stopping leads to onDestroy, which again cancels a loader or builder that is
                // still running or pending.
                stopSelf();
            }
        }

        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This will be called on a different thread than the thread which created this service.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Requests arrive here one at a time in the order they were sent, so a SAVE queued after a
        // LOAD sees the playlist that the LOAD stored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action))
            {
                // Status is set before the input is checked, so readStatus reports LOADING from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);

                // createLoadIntent sends a max age of 0, which turns the age check off. Only
                // intents without the extra get the one-day default.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename ends the request with ERROR_LOADING. The error
                // broadcast then carries no filename for null and an empty one for "".
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result can mean not found, stale, failed or cancelled. The status set by
                // loadPlaylist tells which.
                Playlist playlist = null;
                playlist = loadPlaylist(filename, maxAge);

                // A CANCEL, or a cancelled loader or builder, outranks any result.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(INTENT_ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver that
                        // calls getLoadedPlaylist gets this one.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name, such as STALE or NOT_FOUND, tells receivers why nothing was
                    // loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (INTENT_ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // The static field is read once into a local, so a change to it during the build
                // does not affect this run.
                Playlist loaded = Audio585510_PlaylistManager.loadedPlaylist;
                if (loaded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id of the playlist being expanded goes into every error broadcast from this
                // branch.
                final String partialId = loaded.id;
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String savePlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" gives false. A null filename passes the first test, so
                // the boolean extra decides, and savePlaylist then rejects the null name with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(savePlaylistName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point is caught here, before any resources are
                // read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialId);
                    return;
                }
                else if (loaded != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The builder is kept in the field so that onStartCommand and onDestroy
                        // can cancel it during the build.
                        builder = new Playlist.PlaylistBuilder(loaded.id, loaded.title);
                        if (builder != null)
                        {
                            final String[] filenames = resources.getStringArray(fileResId);
                            final String[] titles = resources.getStringArray(titleResId);
                            final String[] descs = resources.getStringArray(descResId);
                            final String[] types = resources.getStringArray(typeResId);
                            Playlist.PlaylistBuilder current = builder;
                            // Id and title go to the constructor. The other descriptive fields are
                            // copied here so the expanded playlist keeps them.
                            current.description = loaded.description;
                            current.link = loaded.link;
                            current.imageUrl = loaded.imageUrl;
                            current.author = loaded.author;
                            current.ownerClassName = loaded.ownerClassName;
                            playlist = current.addTracks(filenames, titles, descs, types).build();
                        }
                    }
                }

                // This is checked after build, because a cancel can land while the tracks are
                // being added.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialId);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion, and this
                    // happens before the expanded broadcast is sent.
                    AudioService.onPlaylistExpanded(loaded);

                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The stored playlist is replaced by the expanded one, so a later SAVE or
                        // EXPAND uses it.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding)
                    {
                        // The save runs on the same worker thread, so the status goes on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, savePlaylistName);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, partialId);
                }
            }
            else if (INTENT_ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String savePlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is stored at this moment. If none is stored, the result
                // is ERROR_SAVING.
                savePlaylist(loadedPlaylist, savePlaylistName);
            }
            else if (INTENT_ACTION_CANCEL.equals(action))
            {
                // Cancel is handled immediately when onStartCommand is called.
            }
        }
    }

    /**
     * Load a playlist using the current loader.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // The loader is stored in the field, so a cancel from onStartCommand or onDestroy can
        // reach it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the age is measured from when the request
                // began.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that is cancelled without failing sets no status here and returns null.
                // onHandleIntent then sees it through isCancelled.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with start 5000 and timestamp 1000 the age is 4000, which is fresh
                    // under the one-day default. A timestamp after start gives a negative age,
                    // which counts as stale unless maxAge is 0 or less.
                    long age = start - loader.timestamp;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
                    {
                        // AudioService is told only about a fresh playlist. A stale or failed one
                        // only changes the status.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // Playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String savePlaylistName)
    {
        boolean saved = false;
        if ((playlist != null) && (savePlaylistName != null) && (!"".equals(savePlaylistName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // A PlaylistLoader that wraps the playlist does the writing. onDestroy leaves the
            // loader alone while the status is SAVING, so the write is not cut short.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, savePlaylistName);
                    // This is set only after save returns without throwing.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(INTENT_ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, savePlaylistName);
                    broadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // This one failure path covers rejected input and an IOException alike.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistName, null);
        }
    }

    private void setStatus(PlaylistStatus value)
    {
        status = value;

        // The status is written to shared preferences as well as to the field, so readStatus can
        // see it from other components that have only a ContextWrapper.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674080.app1023586.Audio585510.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", value.name());
                // commit writes before it returns, so a poll that follows sees the new status.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev674080.app1023586.Audio585510.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Stored values come only from setStatus, which writes an enum name, so valueOf maps
            // them back.
            rv = PlaylistStatus.valueOf(value);
        }

        return rv;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // Expanding counts as loading too.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // The max age is 0, so loads started through this intent accept a playlist of any age.
        Intent rv = new Intent(INTENT_ACTION_LOAD, null, context, Audio585510_PlaylistManager.class);
        rv.putExtra(EXTRA_FILENAME, filename);
        rv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return rv;
    }

    /**
     * Broadcast an error with the current status and, if given, the filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes into the error broadcast, so receivers can tell a cancel from a
        // failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the prefix of the intent action names which are used by this class.
     */
    public static String getActionPrefix()
    {
        // The prefix covers actions and broadcasts but not the extra keys, which use their own
        // prefix.
        return PMAN_INTENT_ACTION_PREFIX;
    }
}
