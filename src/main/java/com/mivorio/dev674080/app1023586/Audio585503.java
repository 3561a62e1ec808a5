/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle
 * and repeat controls, and drives playback through a bound AudioService. The playlist is either
 * built at once from four resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio585503_PlaylistManager, which returns its result as a local broadcast to
 * PlaylistManagerReceiver. onStart binds the player service and registers three local receivers;
 * onStop saves the playlist and unbinds and unregisters them, so that pairing must be kept. The
 * player service state reaches the screen through AudioServiceReceiver broadcasts and a
 * self-reposting progress runnable. Context-menu actions set ringtones after a two-step settings
 * and storage permission flow, share tracks, manage cached downloads, and open track-info dialogs
 * whose fields live in activity fields so they survive recreation through the saved-instance
 * bundle.
 */
package com.mivorio.dev674080.app1023586;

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
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces itself, so updateList passes this activity to the
 * AudioListAdapter constructor in all three listener positions, and the button wiring in onCreate
 * uses it as the click listener for every control.
 */
public class Audio585503 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnItemContextMenuListener {
    // Preferences
    private static final String PREFS_NAME = "com.mivorio.dev674080.app1023586.AudioActivity";

    /**
     * Static, so one helper is shared by every instance; it is created once in the static block
     * below and is read only by isParentReachable.
     */
    private static MivorioActivity.ParentHelper helper;
    static {
        helper = new MivorioActivity.ParentHelper();
    }

    /**
     * Set only when onToolbarSwatchReady receives a color other than -1, and then used as the
     * background of the music_controls layout.
     */
    private int toolbarColor;
    private static boolean firstRun = true;
    /**
     * Filled only by cacheConnection. While it is null, the download and delete context actions
     * fall back to starting AudioCacheService with an explicit intent, and the delete-cache and
     * restart actions skip their cache calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    /**
     * -1 means not yet chosen; onCreate then takes AppInfo.getDefaultStationId. The value is
     * passed to AppInfo.getStationName to build the fallback share text when no track text is
     * available.
     */
    int appLabelRes = -1;
    private Audio585503.CacheSyncTask cacheTask;
    private AudioCacheCallbacks cacheCallbacks;

    // For saving state
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState only while
     * that dialog is showing and is reapplied by a posted scrollTo in onPrepareDialog. When the
     * key was not saved, the restore in onCreate defaults to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fetchTrackInfo, saved and restored through the instance
     * bundle, and read by onPrepareDialog case 2. Each section of the dialog is hidden when its
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog is being prepared. It is saved under "GettingTrackInfo" only when
     * non-null, and a restored non-null value makes onCreate load the playlist with a max age of
     * 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata AsyncTask. It is cancelled by the progress dialog's cancel listener and
     * in onDestroy, and it is cleared by fetchTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a live stream's uri in isNewTrack. When the two are equal, dialog 3 skips the
     * network fetch and shows the info with an empty result. It is saved and restored under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Ringtone action waiting for a permission: 1 is ringtone, 2 is notification sound and 3 is
     * alarm sound, and -1 means none. This value also serves as the permission request code, so
     * onRequestPermissionsResult can map the code back to the ringtone type.
     */
    private int pendingRequestType = -1;
    /**
     * Track index paired with pendingRequestType. Both are reset to -1 together whenever the
     * permission flow ends, is cancelled or is denied.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private String statusText;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set only on connection. bindPending is set whenever bindService is called
     * and is not cleared on connect, so onStart will not bind twice and onStop unbinds when either
     * flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean retainingConfig;
    private boolean blinkVisible = false;
    /**
     * When true, the next service connection or updateList starts track 0, unless an autoplay
     * index takes precedence. Both of those paths clear it after use.
     */
    private boolean refreshPending;
    /**
     * Remembers that a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu then calls showRefresh once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Chooses the playlist source. It is set when the track resources need the playlist manager,
     * and while it is true onRestart reloads or re-expands the playlist and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and is restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True between fetchTrackInfo showing dialog 2 and the user closing it. It is saved so that a
     * recreated activity knows the dialog was open and loads the playlist with max age 0.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity object is constructed, so it posts to the main thread.
     * fetchTrackInfo and dialog 3's error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshItem;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed exactly once, by
     * whichever of onServiceConnected and updateList first sees both a playlist and a service, and
     * it is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles playlists when the player service connects. If the service already holds a
     * playlist that isSameAs ours, the activity adopts the service's instance so both edit one
     * object. If the service holds nothing, it is given ours. A different non-empty service
     * playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in its serviceReference, which is read once here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.State.Paused)) {
                // A paused track on our playlist makes the current-time text blink, as it does
                // after a Paused broadcast.
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // See if the AudioService is already playing our playlist
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // Replacing our own instance with the service's keeps the adapter's
                        // highlighting and the service's current index on the same object; the
                        // adapter below is switched to it as well.
                        playlist = audioServicePlaylist;
                        // Both branches reset resumePosition to 0 and turn caching off for the
                        // service, as every hand-over in this class does.
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The AudioService playlist is empty, so make it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                }
                // An autoplay index from the intent wins over refreshPending. Both flags are
                // cleared so that updateList does not start a second play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons come from the stored preferences and not from the service, so the indicators
            // match what onPrepareOptionsMenu checks.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
        // it.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connection this selects the shared "audio_cache.dat" store and starts merging in the
     * per-activity cache file. On disconnect it also drops cacheCallbacks.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio585503_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * Each tick shows or hides the current-time view and then flips the flag. Starting from false,
     * the first tick hides the text and the second shows it again. stopBlink makes the view
     * visible again when blinking ends.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time once, then reposts itself every 1000 ms only while the
     * service reports playing. The loop ends when playback stops or when onStop nulls seekBar. A
     * position of -1 means unknown and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the fixed key "material".
        return helper.isReachable(this, "material");
    }

    /**
     * Get an array of names of parent classes that this activity can return to
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio585503_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub must be inflated before the buttons are looked up,
        // and the RecyclerView and layoutManager must exist before updateList runs in the
        // non-expandable branch below.
        super.onCreate(savedInstanceState);

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585503_activity_title);
        Intent viewIntent;
        ViewStub viewStub;

        // The stub is replaced by the music_controls layout. NO_ID keeps the inflated root's own
        // id, which onToolbarSwatchReady later looks up as R.id.music_controls.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubInflated = viewStub.inflate();
            if (stubInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayButtonState toggles them
        // on every state change. The other buttons need only their click listener.
        if (playButton == null){playButton = (ImageButton) findViewById(R.id.play);}
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null){pauseButton = (ImageButton) findViewById(R.id.pause);}
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Get the Recycler ready
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improves performance when the contents don't affect the layout size
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager is also kept in a field, so savePreferences and
        // updateList can read and restore the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 check leaves any value that is already set in place.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getDefaultStationId(this);
        }

        // Set when a track-info fetch was in flight at save time; together with showingTrackInfo
        // it forces maxAge 0 below.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key strings read here must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the saved title text right away, before the service connects and
            // updatePlayerUi possibly replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        viewIntent = getIntent();
        if (viewIntent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = viewIntent.getIntExtra("AutoPlayTrack", -1);
            viewIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so a freshly built activity does not start track 0 on its own.
        refreshPending = false;
        // When the playlist manager is idle, the playlist is either requested from it (expandable)
        // or built here directly. When it is already loading or expanding, for example across a
        // rotation, no new request is sent and the result arrives later through
        // PlaylistManagerReceiver.
        if (!Audio585503_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio585503_track_types,
                    R.array.Audio585503_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passed to the manager as MAX_AGE_MILLISECS: 0 when restoring the track-info
                // dialog, otherwise 24*60*60*1000 = 86,400,000 ms, which is one day, the same
                // value onRestart uses.
                long maxAge = ((restoredTrackInfo) || (showingTrackInfo)) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
            else {
                // Non-expandable tracks are built synchronously from the four resource arrays,
                // with the same path string that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio585503/playlist_1023586_674080_585503";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio585503_track_files,
                        R.array.Audio585503_track_titles,
                        R.array.Audio585503_track_descriptions,
                        R.array.Audio585503_track_types);
                // The new playlist takes the stored shuffle and repeat modes, and ownerClassName
                // records this activity class on it.
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // updateList shows the new playlist at once; autoplay waits there until the
                // service is connected.
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // Only a fresh start recomputes these values; on recreation the flags restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio585503_track_types,
                        R.array.Audio585503_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet during onCreate, so showRefresh will usually only set
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio585503_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this call for the same layout.
        AdManager.loadContentAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the foreground color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * With -1 the primary color comes from the toolbar theme's foreground; any other value is used
     * as given. The secondary color is derived from the primary through the theme, or equals it
     * when there is no toolbar theme. Transport buttons and texts get the primary color; the
     * shuffle and repeat indicators get the secondary one.
     */
    private void applyColors(int controlsColor) {
        if (controlsColor == -1) {
            // With -1 and no toolbar theme attribute, primaryColor keeps whatever value it had
            // before.
            int toolbarTheme = ContextColors.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ContextColors.getForegroundColor(ContextColors.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.primaryColor = controlsColor;
        }
        // The secondary color is reset to the primary first, so it never lags behind a new primary
        // when the theme lookup below finds nothing.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ContextColors.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ContextColors.getSecondaryColor(ContextColors.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }

        }
        applyColors(primaryColor);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action binds with BIND_AUTO_CREATE, which creates the service if it is not
            // running. The result arrives in playerConnection.
            Intent audioIntent = new Intent("com.mivorio.dev674080.app1023586.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // process reach them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev674080.app1023586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674080.app1023586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674080.app1023586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674080.app1023586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674080.app1023586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674080.app1023586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the idle "no track" state; onServiceConnected
        // calls it again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio585503_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current index to the activity's own
        // preferences on every pause.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        // The playlist is saved only when it is expandable and the manager reports it is neither
        // saving nor expanding. The unbinding and unregistering below undo what onStart set up.
        super.onStop();

        if (playlistExpandable
            && !Audio585503_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) also asks to interrupt the worker thread, and doInBackground checks
            // isCancelled before each track.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets bindPending too, so the next onStart binds again. A bind still in
        // flight is released too.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling seekBar ends the progressUpdater loop, which checks it for null. A null
        // trackTitleView makes the next updatePlayerUi or playTrack take the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;
        // hideRefresh also clears startProgressWhenReady, so a stopped activity does not restart a
        // spinner later.
        hideRefresh();
        // onServiceConnected blinks again after the next start if the track is still paused.
        stopBlink();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished metadata fetch and drops the pending item and service reference,
        // so callbacks after destruction find nothing to act on.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the framework keeps state across a configuration change and cleared
        // again in onPause.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every key that onCreate reads back. The pending item is written only when
        // non-null, so a missing key reads as no fetch in flight. The scroll offset is written
        // only while the info dialog is up.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a track-less playlist that carries the path, the stored modes and the owner, parks it
     * in the manager's static slot, and sends EXPAND with the four resource ids and the JSON file
     * name. SAVE_AFTER_EXPANDING asks the manager to save as well. The spinner started here is
     * hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio585503_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio585503/playlist_1023586_674080_585503";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio585503_PlaylistManager.setCurrentPlaylist(builder.build());
        pmIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585503_track_files);
        pmIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585503_track_titles);
        pmIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585503_track_descriptions);
        pmIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585503_track_types);
        pmIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME", "Audio585503_playlist.json");
        pmIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        showRefresh();
    }

    /**
     * Creates the adapter the first time and swaps the playlist into it afterwards. It then
     * scrolls to the "listIndex" row saved by savePreferences and consumes a pending autoplay or
     * refresh only when the service is connected.
     */
    void updateList() {
        if (recyclerView == null) {return;}

        if (recyclerView.getAdapter() == null) {
            // Create our new recyclerview adapter
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585503));
        }
        else {
            // Use the existing recyclerview adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Playback starts only when the service is stopped, or paused on another playlist. For
            // example, with autoPlayTrack 3 and the service paused on this same playlist, nothing
            // plays, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistRunning = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                      || (audioService.isPaused() && !isPlaylistRunning))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                boolean isPlaylistRunning = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistRunning))
                {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {return;}

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist's current index is set first, even when no play follows. Playback starts only
     * when the adapter has an item at that index and the service is connected. If the service is
     * known but not bound, the play intent is also used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {playlist.setCurrentIndex(index);}
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service is handed this playlist and its start position reset to 0 before the
                // play intent, so playback begins at the start of the track at index.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setCacheEnabled(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, Audio585503.this, audioService.getClass());
                // The service reads TRACK_INDEX to pick the track; resumePosition was just set to
                // 0.
                playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Nulling the cached view lets updatePlayerUi replace the title with the service's
                // now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The PREFS_NAME file holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
        // getPreferences(MODE_PRIVATE), which holds the list position and player state.
        return Audio585503.this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and persists the
     * enum name with commit, which writes synchronously. A toast appears only for a non-empty
     * message; the menu handlers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator
        updateRepeatIcon(mode);
        // Save repeat mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on both playlists. In SHUFFLE mode the local playlist is reshuffled, and the
     * service's playlist is reshuffled only when its order differs from ours or when there is no
     * local playlist. If the service holds our adopted instance, the same object is therefore not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !pl.hasSameOrder(playlist) : true)) {
                pl.shuffle();
            }
        }
        // Update the indicator
        updateShuffleIcon(mode);
        // Save shuffle mode
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * valueOf either returns a constant or throws for an unknown stored name, so the fallback
     * chain below runs only when getPrefs returns null. A missing key gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Retrieve repeat mode from settings
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                // Get repeat mode from current playlist
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Get repeat mode from audio service
                mode = audioService.getRepeatMode();
            } else {
                // Initialize to no repeat
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * As in getRepeatMode: a missing key gives SEQUENTIAL, and the playlist and service fallbacks
     * apply only when there is no preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Retrieve shuffle mode from settings
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                // Get shuffle mode from current playlist
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get shuffle mode from audio service
                mode = audioService.getShuffleMode();
            } else {
                // Initialize to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first completely visible row, with NO_POSITION (-1), for example when no row is
     * fully visible, saved as 0. The player state name and current index are added only when a
     * playlist exists. Nothing is written when the layout manager is missing.
     */
    private void savePreferences() {
        // Save list position
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {first = 0;}
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit(); // Apply changes
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Set the selected item in the shuffle sub-menu
     * Set the selected item in the repeat sub-menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the current shuffle mode
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu sub = modeItem.getSubMenu();
            if (sub != null) {
                MenuItem mode = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        // Select the current repeat mode
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu sub = modeItem.getSubMenu();
            if (sub != null) {
                int id;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    // An unexpected mode falls through to the OFF entry.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                // The share text is chosen in order: the service's now-playing text (unless it is
                // empty or the "no track" string), plus the uri for remote items; otherwise the
                // local current item through describeItem; otherwise the station name. Each choice
                // is passed as the argument of the listening_to string.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {shareText += " ";}
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getStationName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio585503.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The list position is saved before expandPlaylist replaces the playlist, so
                // updateList can scroll back to the same row.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is known, a playlist exists and the service's playlist isSameAs
        // ours. Most controls and AudioServiceReceiver use this to tell whether the service is
        // playing this screen.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemConsumed = false;
        final int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Two steps: without WRITE_SETTINGS the system settings screen opens
                        // first, and onActivityResult code 50 then resumes with
                        // requestRingtonePermission.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        }
                        else {
                            requestWriteSettings(1, id);
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        }
                        else {
                            requestWriteSettings(2, id);
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        }
                        else {
                            requestWriteSettings(3, id);
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // When there is no playlist or no item at the index, a toast is shown and
                        // no share intent is started.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(id);
                            if (shareItem != null) {
                                String shareText = describeItem(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getStationName(this, appLabelRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            selected.source.isLiveStream();
                            // Showing dialog 3 starts the fetch: its onPrepareDialog reads
                            // pendingItem and chooses the metadata task.
                            pendingItem = selected;
                            //noinspection deprecation
                            showDialog(3);
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        // Live streams and items that are not downloadable are skipped. For the
                        // rest, a PLAY intent for AudioService is wrapped in a PendingIntent and
                        // handed to the cache service, which starts playback after the download.
                        // Each PendingIntent takes its own request code from RequestCodes.next().
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                            int pendingCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.mivorio.dev674080.app1023586.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio585503_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TITLE", title);
                            }
                            // The nested PendingIntent reloads "Audio585503_playlist.json" through
                            // the playlist manager and travels inside the play intent as an extra.
                            Intent loadIntent = Audio585503_PlaylistManager.createLoadIntent(this,
                                    "Audio585503_playlist.json");
                            playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, pendingCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service gets the download enqueued directly;
                                // otherwise AudioCacheService is started with DOWNLOAD and
                                // AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(selected.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", selected.uri);
                                    serviceIntent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        // Download only: the same filters as above, with AUTOPLAY false in the
                        // fallback intent.
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (selected.isDownloadable() && !selected.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(selected.uri);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", selected.uri);
                                    serviceIntent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 13: {
                    // Delete cached file
                    if (playlist != null && cacheService != null) {
                        // Needs a bound cache service; without one this action does nothing.
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 14: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    itemConsumed = true;
                    break;
                }
                case 15: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    itemConsumed = true;
                    break;
                }
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing.
                        boolean isPlaylistRunning = playlist.isSameAs(audioService.getPlaylist());
                        boolean isSelectedRunning = isPlaylistRunning && playlist.isCurrentIndex(id);
                        if (isSelectedRunning) {
                            audioService.resumePosition = 0;
                            audioService.setCacheEnabled(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, Audio585503.this, audioService.getClass()));
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistRunning = playlist.isSameAs(audioService.getPlaylist());
                        boolean isSelectedRunning = isPlaylistRunning && playlist.isCurrentIndex(id);
                        if (isSelectedRunning) {
                            audioService.resumePosition = 0;
                            audioService.setCacheEnabled(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, Audio585503.this, audioService.getClass()));
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 18: {
                    // Restart
                    if (audioService != null && playlist != null) {
                        // The current running track seeks to 0 and its stored progress is reset.
                        // For any other track only the stored progress is reset, and only when the
                        // cache service is bound. The list is redrawn when anything changed.
                        boolean needUpdate = false;
                        boolean isPlaylistRunning = playlist.isSameAs(audioService.getPlaylist());
                        boolean isSelectedRunning = isPlaylistRunning && playlist.isCurrentIndex(id);
                        if (isSelectedRunning) {
                            audioService.resumePosition = 0;
                            audioService.setCacheEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getLocation(id), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getLocation(id), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                case 19: {
                    // Delete
                    if (playlist != null) {
                        // Removes the cached file for the item, directly or by starting
                        // AudioCacheService with DELETE.
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selected.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", selected.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    itemConsumed = true;
                    break;
                }
                default:
                    break;
            }
        }
        if (!itemConsumed) {
            itemConsumed = super.onContextItemSelected(item);
        }

        return itemConsumed;
    }

    /**
     * Records the pending action, then either explains and requests storage permission, requests
     * it directly with type as the request code, or sets the sound at once when it is already
     * granted. In the granted path, pendingTrackIndex equals index because it was just assigned.
     */
    private void requestRingtonePermission(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio585503.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Skip this action
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Skip this action
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The type values 1, 2 and 3 map to the RingtoneManager ringtone, notification and
            // alarm types; any other type does nothing.
            switch (type) {
                default:
                    break;
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesNoListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending action and asks for confirmation. On OK it opens the system's
     * write-settings screen for this package with request code 50; onActivityResult then checks
     * canWriteSettings again.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev674080.app1023586"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Skip this action
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Skip this action
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no grant, so this returns true; from API 23
        // on it depends on Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Takes a metadata result for an item. It clears the task and pending fields at once, then on
     * the main thread closes the progress dialog, builds the info strings and shows dialog 2. A
     * null result, or the same object ResolvedItem.empty() returns, leaves the title as the track
     * title and the server section empty.
     */
    void fetchTrackInfo(final AudioItem item, final ResolvedItem resolved) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //noinspection deprecation
                    removeDialog(3);
                    if (resolved == null
                            || resolved == ResolvedItem.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        if (resolved.getSongTitle().length() > 0) {
                            // With item title "Morning" and song title "News", the dialog title
                            // becomes "Morning", two line separators, then "News".
                            trackInfoTitle = item.title + newLine + newLine + resolved.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status line is online when status is non-zero. The listener counts
                        // and bitrate follow it, each on its own line.
                        trackInfoShoutcast = getString((resolved.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners,
                                resolved.currentListeners, resolved.uniqueListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners,
                                resolved.peakListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners,
                                resolved.maxListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate,
                                resolved.bitrate);
                    }
                    // Artist, album and year are always blanked here, so dialog 2 hides those
                    // sections for results that come through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    //noinspection deprecation
                    showDialog(2);

                    isNewTrack(item.uri);
                }
            });
        }

    }

    private boolean isNewTrack(String url) {
        // False for a null uri or for a uri equal to lastBadHtml; true otherwise.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps a recreated activity
                                // from treating the dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = null;
        }
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView primaryField = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (primaryField != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            primaryField.setText(trackInfoTitle);
                        } else {
                            primaryField.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView field = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {heading.setVisibility(View.VISIBLE);}
                        if (line != null) {line.setVisibility(View.VISIBLE);}
                        if (field != null) {
                            field.setText(trackInfoArtist);
                            field.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {heading.setVisibility(View.GONE);}
                        if (line != null) {line.setVisibility(View.GONE);}
                        if (field != null) {field.setVisibility(View.GONE);}
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    field = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {heading.setVisibility(View.VISIBLE);}
                        if (line != null) {line.setVisibility(View.VISIBLE);}
                        if (field != null) {
                            field.setText(trackInfoAlbum);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {heading.setVisibility(View.GONE);}
                        if (line != null) {line.setVisibility(View.GONE);}
                        if (field != null) {field.setVisibility(View.GONE);}
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    field = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {heading.setVisibility(View.VISIBLE);}
                        if (line != null) {line.setVisibility(View.VISIBLE);}
                        if (field != null) {
                            field.setText(trackInfoYear);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {heading.setVisibility(View.GONE);}
                        if (line != null) {line.setVisibility(View.GONE);}
                        if (field != null) {field.setVisibility(View.GONE);}
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {heading.setVisibility(View.VISIBLE);}
                        if (line != null) {line.setVisibility(View.VISIBLE);}
                        if (field != null) {
                            field.setText(trackInfoShoutcast);
                            field.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {heading.setVisibility(View.GONE);}
                        if (line != null) {line.setVisibility(View.GONE);}
                        if (field != null) {field.setVisibility(View.GONE);}
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    field = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {heading.setVisibility(View.VISIBLE);}
                        if (line != null) {line.setVisibility(View.VISIBLE);}
                        if (field != null) {
                            field.setText(trackInfoDescription);
                            field.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no content to move.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {scrollView.scrollTo(0, trackInfoScrollY);}
                                });
                            }
                            break;
                        }
                    }
                    else {
                        if (heading != null) {heading.setVisibility(View.GONE);}
                        if (line != null) {line.setVisibility(View.GONE);}
                        if (field != null) {field.setVisibility(View.GONE);}
                    }
                }
                break;
            case 3:
                // A live stream with a new uri reads the server's metadata in a task. A stream
                // whose uri equals lastBadHtml goes straight to fetchTrackInfo with an empty
                // result.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (isNewTrack(item.uri)) {
                            pendingItem = item;
                            ItemResolver.LoadCallback onResolved = new Audio585503TrackLoadCallback(this, item);
                            // Read the live stream's server metadata
                            TrackInfoTask task = new ShoutcastInfoTask(onResolved);
                            metadataTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        fetchTrackInfo(item, ResolvedItem.empty());
                        return;
                    }
                    pendingItem = item;
                    final TrackInfoCallback onResolved = new Audio585503TrackInfoCallback(this, item);
                    // Asset tracks are opened from the playlist folder: folder "tracks" and uri
                    // "a.mp3" give "tracks/a.mp3", while a null or empty folder gives "a.mp3". If
                    // opening throws, the fields are cleared and a fallback runnable is posted.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(onResolved);
                        metadataTask = task;
                        try {
                            String fileToOpen = item.uri;
                            String folder = playlist.folder;
                            String assetPath = (folder != null && !"".equals(folder))
                                    ? folder + "/" + fileToOpen : fileToOpen;
                            task.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio585503TrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // Any other track has its metadata read from its uri by RemoteMetadataTask.
                    RemoteMetadataTask task = new RemoteMetadataTask(onResolved);
                    metadataTask = task;
                    task.execute(item.uri);
                    return;
                }
                // Without a pending item an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio585503ErrorRunnable(this));
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1
                        && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    // Permission denied
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE does not.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage, a valid index, an item that is not a live stream, and a
     * phone for the ringtone type. It then starts SetRingtoneService with the item, the playlist
     * folder and the type; the outcome comes back as a broadcast to SetRingtoneReceiver. Each
     * failed check shows its own toast.
     */
    private void setRingtone(final int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean allowed = true;
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            allowed = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        if (allowed) {
                            // Start a service to set the ringtone
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager constants; setRingtone only
     * receives those three.
     */
    private String getRingtoneTypeName(final int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, then appends the uri
     * for remote items. For title "Song", artist empty, album "LP" and year "1999" this gives
     * "Song (LP, 1999)". Without a title the uri is used alone. The result is always passed
     * through the listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String infoString = "";
        if (item != null) {
            infoString = item.title;
            if (infoString != null && infoString.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    infoString += " (";
                    if (hasArtist) {
                        infoString += artist;
                        if (hasAlbum) {
                            infoString += (", " + album);
                        }
                        if (hasYear) {
                            infoString += ", " + year;
                        }
                    } else if (hasAlbum) {
                        infoString += album;
                        if (hasYear) {
                            infoString += ", " + year;
                        }
                    } else if (hasYear) {
                        infoString += year;
                    }
                    infoString += ")";
                }
                if (item.isRemote()) {
                    if (infoString.length() > 0) {
                        infoString += " ";
                    }
                    infoString += item.uri;
                }
            } else {
                infoString = item.uri;
                if (infoString == null || infoString.length() == 0) {
                    infoString = "";
                }
            }
        }

        return getString(R.string.listening_to, infoString);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, Audio585503.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio585503.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio585503.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Audio585503.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio585503.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast with the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu.
     */
    void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls it. When the service is
     * not playing our playlist the controls are reset to idle. Otherwise a prepared track sets
     * duration, position, title and the one-second updater, and a seek listener is attached.
     */
    private void updatePlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // Grey out the indicators
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Make the play button visible
                setPlayButtonState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stop blinking the current time
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                AudioService audioServiceForUi = audioService;
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioServiceForUi.getDuration());
                    // The title is taken from the service only when no title view is cached yet or
                    // the status text is missing or still says "no track", so an error or status
                    // message shown there is not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioServiceForUi.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioServiceForUi.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormat.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioServiceForUi.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags update the time label, but they seek the service only while it plays
                // this playlist; programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                });
                setPlayButtonState(audioServiceForUi.isPlaying());
            }
        }
    }

    /**
     * Sends LOAD with the file name and max age. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; the latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(final long maxAge) {
        Intent pmIntent = new Intent("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.action.LOAD",
                null, this, Audio585503_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME", "Audio585503_playlist.json");
        pmIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pmIntent);
    }

    private void savePlaylist() {
        Intent pmIntent = new Intent("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.action.SAVE",
                null, this, Audio585503_PlaylistManager.class);
        pmIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME", "Audio585503_playlist.json");
        // The manager reads the playlist from its static slot, so the slot must be set before the
        // SAVE intent is started.
        Audio585503_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    // Hand the new playlist to the AudioService, keeping its current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // When the service already matches our old playlist, this block only copies the
                // player state; otherwise it looks for the service's current track in the new
                // list.
                Playlist.beginSync();
                if (!audioServicePlaylist.matches(playlist)) {
                    // See if the AudioService is already playing our playlist
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other playlist is left untouched and does not
                        // receive the new one.
                        return;
                    }
                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the new playlist is searched by item and then by uri. For example,
                    // if the item playing at old index 4 now sits at index 6, index 6 is selected.
                    int pos = audioServicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            pos = newPlaylist.indexOf(audioServiceItem);
                            // The index of the item may have changed
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(audioServiceItem.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {newPlaylist.setCurrentIndex(pos);}
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A null service playlist skips all matching and simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The play button shows when not playing, and also when the service plays a different
     * playlist; the pause button is always the opposite. For example, with another playlist
     * playing, isPlaying is true but isPlayingPlaylist is false, so play shows and pause hides.
     */
    private void setPlayButtonState(final boolean isPlaying) {
        boolean playButtonVisible = !isPlaying;
        if (isPlaying) {
            playButtonVisible |= !isPlayingPlaylist();
        }

        if (playButton == null) {playButton = (ImageButton) findViewById(R.id.play);}
        if (playButton != null) {
            if (!playButtonVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {pauseButton = (ImageButton) findViewById(R.id.pause);}
        if (pauseButton != null) {
            if (playButtonVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            // Shuffle on keeps the current drawable and tints it with the primary color; every
            // other mode resets the drawable and uses the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS tint with
            // the primary color, and OFF with the secondary.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ContextColors.getColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is reused, so quick toggles replace its text instead of queuing several
     * toasts.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);}
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String timeString) {
        if (totalTimeView == null) {totalTimeView = (TextView) findViewById(R.id.time_total);}
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {currentTimeView = (TextView) findViewById(R.id.time_current);}
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(final String titleString) {
        // Also stores the text in statusText, which is saved with the instance and compared with
        // the "no track" string by updatePlayerUi and AudioServiceReceiver.
        statusText = titleString;
        if (trackTitleView == null) {trackTitleView = (TextView) findViewById(R.id.track_title);}
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Does nothing until the current-time view has been resolved; afterwards it stops the timer
     * and leaves the time visible.
     */
    void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {return true;}

    /**
     * Background pass that reconciles the cache service's records with each playlist track: it
     * unpins local files that are missing, pins or resets downloaded entries, resumes queued
     * downloads, marks stale playing entries stopped, and stamps the current track's live status.
     * It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Not set by any constructor; it must be assigned before execute, since doInBackground
         * reads its playlist and services.
         */
        Audio585503 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // The two CacheSettings flags gate the file checks and the resuming of queued
                // downloads for the whole pass.
                boolean cacheEnabled = CacheSettings.verifyCachedFiles();
                boolean preCacheEnabled = CacheSettings.resumeQueuedDownloads();
                if (owner.audioService != null) {
                    boolean isPlaylistRunning = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When our playlist is not the one playing, AudioItem.empty() stands in for
                    // the current item, so no track below is treated as current.
                    AudioItem currentItem = isPlaylistRunning ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int nPlaylist = owner.playlist.size();
                    for (int track = 0; track < nPlaylist; ++track) {
                        // Cancellation skips the remaining tracks' work, though the loop still
                        // counts through to the end.
                        if (!isCancelled()) {
                            AudioItem item = owner.playlist.getItem(track);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentTrack = item.matches(currentItem);
                                if (owner.cacheService.isTracked(uri)) {
                                    CacheItem ci = owner.cacheService.getCacheItem(uri);
                                    // A local entry is unpinned when caching is off or when its
                                    // file name is empty or the file does not exist.
                                    if (ci.local) {
                                        if (!cacheEnabled
                                                || owner.cacheService == null
                                                || ci.fileName == null
                                                || ci.fileName.length() <= 0
                                                || !(new File(owner.cacheService.getFilePath(ci.fileName))).exists()) {
                                            // downloaded file is missing!
                                            owner.cacheService.setPinned(uri, false);
                                            changed = true;
                                        }
                                    } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        // A downloaded entry whose file exists is pinned;
                                        // otherwise its status drops to NONE. Either way the list
                                        // is marked changed.
                                        if (cacheEnabled
                                                && owner.cacheService != null
                                                && ci.fileName != null
                                                && ci.fileName.length() > 0
                                                && (new File(owner.cacheService.getFilePath(ci.fileName))).exists()) {
                                            owner.cacheService.setPinned(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                    // Start downloading if needed
                                    CacheItem.CacheItemStatus itemState = ci.status;
                                    // Queued entries are downloaded only when resuming is enabled
                                    // and the item is downloadable and not a live stream.
                                    if (preCacheEnabled && itemState == CacheItem.CacheItemStatus.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLiveStream()) {
                                            owner.cacheService.download(item.uri);
                                        }
                                    } else if (itemState == CacheItem.CacheItemStatus.PLAYING
                                            || itemState == CacheItem.CacheItemStatus.STREAMING) {
                                        // A PLAYING or STREAMING mark on anything but the running
                                        // current track is stale and becomes STOPPED.
                                        if (!(isPlaylistRunning && isCurrentTrack)) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The running current track gets STREAMING or PLAYING while the
                                // service plays, or PAUSED while it is paused.
                                if (isPlaylistRunning && isCurrentTrack) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; playback statuses are
                    // left as they are.
                    int nPlaylist = owner.playlist.size();
                    for (int track = 0; track < nPlaylist; ++track) {
                        if (!isCancelled()) {
                            AudioItem item = owner.playlist.getItem(track);
                            if (item != null) {
                                String uri = item.uri;
                                if (owner.cacheService.isTracked(uri)) {
                                    CacheItem ci = owner.cacheService.getCacheItem(uri);
                                    if (ci.local) {
                                        if (!cacheEnabled
                                                || owner.cacheService == null
                                                || ci.fileName == null
                                                || ci.fileName.length() <= 0
                                                || !(new File(owner.cacheService.getFilePath(ci.fileName))).exists()) {
                                            // downloaded file is missing!
                                            owner.cacheService.setPinned(uri, false);
                                            changed = true;
                                        }
                                    } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        if (cacheEnabled
                                                && owner.cacheService != null
                                                && ci.fileName != null
                                                && ci.fileName.length() > 0
                                                && (new File(owner.cacheService.getFilePath(ci.fileName))).exists()) {
                                            owner.cacheService.setPinned(uri, true);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The list is redrawn only for an uncancelled run that changed something and while the
            // RecyclerView exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing our playlist. State changes drive the
     * buttons, blinking and seek bar; position and now-playing broadcasts update the bar and
     * title; errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev674080.app1023586.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown STATE extra.
                    switch (AudioService.State.valueOf(stateValue)) {
                        case Stopped:
                            // Clear the TextView and progress bar
                            if (seekBar == null) {seekBar = (SeekBar) findViewById(R.id.seekbar);}
                            if (seekBar != null) {seekBar.setProgress(0);}
                            setCurrentTime("0:00");
                            setPlayButtonState(false);
                            stopBlink();
                            // On stop the title is blanked unless it already shows "no track".
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing: {
                            updatePlayerUi();
                            setPlayButtonState(true);
                            stopBlink();
                            break;
                        }
                        case Paused:
                            setPlayButtonState(false);
                            if (blinkTimer != null) {blinkTimer.start();}
                            break;
                        // Preparing shows the pause button before playback begins, takes the title
                        // from the service and zeroes the bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayButtonState(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so the row highlighting follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674080.app1023586.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev674080.app1023586.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                } else if ("com.mivorio.dev674080.app1023586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String titleString = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes "no track". A non-empty text is blanked
                    // while the service is stopped, unless the title already shows "no track".
                    if (titleString == null || titleString.length() == 0) {
                        titleString = getString(R.string.no_track);
                    }
                    else if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        titleString = "";
                    }
                    setTrackTitle(titleString);
                } else if ("com.mivorio.dev674080.app1023586.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev674080.app1023586.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.ERROR_MESSAGE");
                    if (errorString != null) {setTrackTitle(errorString);}
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674080.app1023586.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts the playlist the manager loaded or expanded, reapplies the stored modes, syncs it to
     * the service, rebuilds the list and, after a load only, saves it back. A failed load falls
     * back to expansion, and an expansion error only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one. A service without a playlist also counts as
                // running.
                boolean isPlaylistRunning = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through the static current-playlist slot; nothing
                // changes when the slot is empty.
                Playlist newPlaylist = Audio585503_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // A running or empty service receives the new instance again after the sync,
                    // with its resume position reset.
                    if (isPlaylistRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null
                            && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load triggers a full expansion, which also saves because expandPlaylist
                // sets SAVE_AFTER_EXPANDING.
                expandPlaylist();
            } else if ("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that no save is sent and the refresh
                // spinner is hidden whether or not a playlist arrived.
                boolean isPlaylistRunning = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio585503_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaylistRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefresh();
            } else if ("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674080.app1023586.Audio585503.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; of the known statuses, only
                    // ERROR_EXPANDING changes anything by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
