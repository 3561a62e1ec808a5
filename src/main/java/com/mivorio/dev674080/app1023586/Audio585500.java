package com.mivorio.dev674080.app1023586;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Audio585500 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one helper instance is shared by every instance of this activity;
     * isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentHelper reachability = new MivorioActivity.ParentHelper();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared against the
     * no_track string to decide whether a new now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it set and only clears serviceBound, so null checks here do not
     * prove the connection is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption allowed and drops
     * the reference.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and read again by onPrepareDialog and
     * onSaveInstanceState, which pulls the scroll offset out of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved under TrackInfoScrollY and re-applied
     * by a posted scrollTo after the text is set.
     */
    int trackInfoScrollY;
    /**
     * The TrackInfo* strings are written by setTrackInfo, saved and restored with the instance
     * state, and rendered section by section in onPrepareDialog; an empty or null value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 shows. Saving it as
     * GettingTrackInfo lets onPrepareDialog start the fetch again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running info task; cancelled by onDestroy and by cancelling the progress dialog, and nulled
     * by showTrackInfo once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because it can be touched by the info callbacks; isNewTrackInfo treats a live
     * stream whose uri equals this value as already known and skips the network fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist, which switches loading to the
     * playlist manager service and enables the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first connection or playlist refresh that finds both the playlist and the
     * service starts track 0 and then clears the flag, so the auto start happens once.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded as the refresh animation; null when the refresh item
     * was removed from the menu or the menu has not been built yet.
     */
    private MenuItem refreshItem;
    /**
     * Records that an animation was asked for before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is found, and the flag is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is up; both of its dismiss paths set it back to
     * false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheCallbacks pendingCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station id, which the
     * share text falls back to.
     */
    int stationId = -1;
    /**
     * permissionRequest and pendingTrackIndex park a sound request (menu group 1, 2 or 3 plus the
     * track) while a permission dialog or the settings screen is open; -1 in either means nothing
     * is pending.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so repeated mode taps replace the visible text instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * normalColor and activeColor both start at the same value and are replaced by
     * applyColorTheme, which runs at the end of onCreate and again when the toolbar swatch
     * arrives.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected; serviceBinding marks a bindService call issued
     * but not yet released. onStart checks both so it never binds twice, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Phase of the time blink; each blinker tick shows the time when true and hides it when false,
     * then flips.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so Runnables posted from info callbacks run on the thread that
     * created it rather than on a worker thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. It wins over pendingRefresh
     * and is reset to -1 once consumed so the track is only started once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService drives the first full UI refresh. On connect the activity and the
     * service settle on one playlist, then any requested auto start runs.
     */
    private ServiceConnection playConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be this app's ServiceBinder; its reference yields the
            // service instance, which may be null, hence the null checks below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            isSeekUpdateEnabled();
            // A service left paused on this playlist resumes the blinking time display, since
            // onStop stopped the blink.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Reconciliation needs both sides; without a local playlist (for example while the
            // manager service is still loading it) the service is left as it is and the auto start
            // waits for refreshPlaylistView.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance so current index, shuffle order and player state are
                    // shared rather than copied, and the adapter is pointed at it.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives the local list and
                    // starts from position 0.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(isCacheEnabled());
                }
                isCacheEnabled();

                // Example: AutoPlayTrack 3 plays track 3 and also clears pendingRefresh, so track
                // 0 does not start afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons reflect the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService. On connect it selects the main cache file first and then
     * merges this activity's own cache file into it, which is why the two calls stay in this
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio585500_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops any pending cache callbacks tied to it.
            cacheBound = false;
            pendingCache = null;
            isCacheEnabled();
        }
    };

    // toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Without the time view there is nothing to toggle and blinkState stays unchanged.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick means two ticks form one hidden then shown cycle.
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service for the playback position and reposts itself every 1000 ms while the
     * service reports playing, so the loop stops by itself on pause or stop. updatePlayerUi starts
     * it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // The service reports -1 when it has no position; the bar is still set to that
                    // value and the label falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    // With a seek bar present the rest of the branch is skipped; after onStop
                    // clears seekBar the loop ends without posting again.
                    return;
                }
                isSeekUpdateEnabled();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585500_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub must be inflated before the buttons are looked up, the
        // recycler must exist before any playlist is shown, and saved flags must be restored
        // before the playlist load decides its max age.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio585500_activity_title);
        // The stub becomes the music controls bar; a failed inflate hides it, after which the
        // button lookups below return null and are skipped.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout, so later lookups by
            // R.id.music_controls and the button ids still resolve.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton are cached fields because updatePlayButtons toggles them
        // often; the other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler's size, and the linear manager is kept in a field
        // because savePosition and refreshPlaylistView scroll through it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppInfo.getDefaultStationId(this);
        }

        // restore instance state
        boolean restoringTrackInfo;
        // restoringTrackInfo ends up true when the info dialog was showing or an info fetch was in
        // flight at save time; either case changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key is spelled LastBad7Html here and in onSaveInstanceState; the two must stay
            // identical or the value is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // check intent for setup options
        Intent intent = getIntent();
        // Only AutoPlayTrack is used from the intent; the fromNotification flag is read without
        // being kept.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // get the playlist
        pendingRefresh = false;
        // Three ways to get a playlist: an expandable one is loaded by the manager service, a
        // plain one is built from resource arrays right here, and if the manager is already
        // loading this activity only restores flags and waits for its broadcast.
        if (!Audio585500_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585500_track_types, R.array.Audio585500_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 86400000 ms, that is 24 hours, on a normal start; when the info
                // dialog is being restored it passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Built playlists carry the current shuffle and repeat modes and the owner class
                // name, and refreshPlaylistView attaches the result to the recycler straight away.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio585500/playlist_1023586_674080_585500";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio585500_track_files,
                        R.array.Audio585500_track_titles,
                        R.array.Audio585500_track_descriptions,
                        R.array.Audio585500_track_types);
                trackBuilder.type = Playlist.Type.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are derived from the resources; after recreation the
            // saved PlaylistIsExpandable and NeedRefreshAction values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio585500_track_types, R.array.Audio585500_track_files);
            }
            // An expansion already running shows the refresh animation; if the menu is not built
            // yet this only sets startProgressWhenReady.
            if (Audio585500_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the foreground color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * A playerButtonColor of -1 derives normalColor from the themed toolbar foreground; any other
     * value is used directly. activeColor starts as normalColor and becomes the theme's secondary
     * color when a toolbar theme exists. Play, pause, prev, next and the time and title texts get
     * normalColor, while the shuffle and repeat indicators get activeColor, matching the off-state
     * colors used by updateShuffleIcon and updateRepeatIcon.
     */
    private void applyColorTheme(int playerButtonColor) {
        if (playerButtonColor == -1) {
            int toolbarTheme = ContextColors.getResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute is missing from the theme, and normalColor
            // then keeps its previous value.
            if (toolbarTheme != 0) {
                normalColor = ContextColors.getForegroundColor(ContextColors.getThemedContext(this, toolbarTheme));
            }
        } else {
            normalColor = playerButtonColor;
        }

        activeColor = normalColor;
        int activeToolbarTheme = ContextColors.getResourceId(this, R.attr.toolbar_theme);
        if (activeToolbarTheme != 0) {
            activeColor = ContextColors.getSecondaryColor(ContextColors.getThemedContext(this, activeToolbarTheme), normalColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // additional buttons
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int selectedSwatch, int actionButtonColor) {
        if (selectedSwatch != -1) {
            toolbarColor = selectedSwatch;
            LinearLayout subtoolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (subtoolbar != null) {
                subtoolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(actionButtonColor);
    }

    /**
     * Always yields audio_event, the lower-cased type followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is the intent used for the bind;
            // BIND_AUTO_CREATE creates the service when it is not running.
            Intent intent = new Intent("com.mivorio.dev674080.app1023586.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
            bindService(intent, playConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // All five playback broadcasts go to one receiver, which ignores them unless the
            // service is playing this activity's playlist.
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
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674080.app1023586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;
            // Playlist manager results: loaded, not loaded, saved, expanded and error;
            // PlaylistManagerReceiver acts on each of them.
            filter = new IntentFilter("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the bar before the service connects, which shows the stopped state until
        // onServiceConnected refreshes it again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio585500_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio585500_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are cleared so that the next onStart binds again. A bind still in
        // flight is released too.
        if (serviceBound || serviceBinding) {
            // unbindService is called when a bind was issued even if it has not connected yet,
            // which is why serviceBinding is checked alongside serviceBound.
            unbindService(playConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping the cached title and seek bar forces updatePlayerUi and setTrackTitle to look
        // the views up again, and makes progressRunnable stop reposting.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // onServiceConnected blinks again after the next start if the track is still paused.
        resetTimeBlink();
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up; otherwise the last
        // stored trackInfoScrollY is written as is.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays. A bare
     * playlist carrying path, type, modes and owner is placed in the manager's current slot first,
     * then the EXPAND intent is started with save after expanding set, and the result arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio585500_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio585500/playlist_1023586_674080_585500";
        playlistBuilder.type = Playlist.Type.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio585500_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585500_track_files);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585500_track_titles);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585500_track_descriptions);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585500_track_types);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME", "Audio585500_playlist.json");
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the recycler, restores the scroll position saved by savePosition,
     * and runs a pending auto start if the service is already bound.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // create the playlist adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as track click and context menu
            // listener; later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585500));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex defaults to 0, so the first visit starts at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Because && binds tighter than ||, the track starts when the service is stopped,
                // or when it is paused on a different playlist; a service playing anything, or
                // paused on this list, is left alone. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    // Without a pending refresh nothing else happens and pendingRefresh stays as
                    // it was.
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor even when no service is bound, then starts playback only when the
     * adapter has an item at that index and the service exists. The whole playlist is handed to
     * the service and a PLAY intent with the index is started; if the connection was lost, the
     * same intent is used to bind again and the UI waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView lets updatePlayerUi overwrite the title with the new now-playing
            // text.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Modes live in this named preferences file, separate from getPreferences, which holds the
        // list scroll position and player state.
        return getSharedPreferences("com.mivorio.dev674080.app1023586.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, stores its name under
     * REPEAT_MODE with a synchronous commit, and shows the reason as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String reason) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (reason != null && reason.length() > 0) {
            showToast(reason);
        }
    }

    /**
     * Updates both the local playlist and the service's playlist. The service's list is only
     * reshuffled when its order differs from the local one, so a list already shuffled in step, or
     * the same object, is not shuffled a second time. The stored PLAYLIST_MODE is what
     * getShuffleMode returns afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String reason) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newShuffle = true;
                if (playlist != null) {
                    newShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (newShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (reason != null && reason.length() > 0) {
            showToast(reason);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Stored mode first: with preferences present the default OFF makes the result non-null,
        // so the playlist and service fallbacks are reached only when preferences are null.
        // valueOf throws if the stored name is not a RepeatMode constant.
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE.
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePosition() {
        // NO_POSITION (no fully visible row, for example an empty list) is stored as 0. The player
        // state and current index are written only when a playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String playerStateString = playlist.playerState.name();
                        editor.putString("playerState", playerStateString);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleSubmenu = shuffle.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int submenuId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleSubmenu.findItem(submenuId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatSubmenu = repeat.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubmenu.findItem(submenuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position before expanding, so the rebuilt list returns
                // to the same row.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:
                // Share text precedence: the service's now-playing text (unless it is the no_track
                // text), plus the track uri when the current item is remote; otherwise the local
                // current item; otherwise the station name. Example: now playing Song A on a
                // remote item gives the listening_to text for Song A followed by a space and the
                // uri.
                String currentTrackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentTrackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (currentTrackTitle.length() > 0) {
                            currentTrackTitle = currentTrackTitle + " ";
                        }
                        currentTrackTitle = currentTrackTitle + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrackTitle = buildShareText(playlist.getCurrentItem());
                }
                String shareText = currentTrackTitle.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getStationName(this, stationId))
                        : currentTrackTitle;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is set, a local playlist exists and the service's playlist is
        // the same list; prev, next and the seek bar all branch on it.
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSameAs(servicePlaylist);
            }
        }
        return result;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry is offered only when the device has telephony; a null telephony manager
        // counts as having it.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Without WRITE_SETTINGS access the settings dialog runs first and
                    // onActivityResult re-enters setSoundWithPermission with the parked group and
                    // track.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        setSoundWithWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        setSoundWithWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        setSoundWithWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareString = buildShareText(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, AppInfo.getStationName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Group 11 downloads a non-stream track and plays it when done. The play intent
            // carries the track, playlist id, manager prefix and title, and embeds a PendingIntent
            // that reloads the playlist from its file; each PendingIntent gets a fresh request
            // code so they do not replace one another.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev674080.app1023586.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_MANAGER_PREFIX", Audio585500_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio585500_PlaylistManager.createLoadIntent(this, "Audio585500_playlist.json");
                        playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (16, 17) act only when the service is playing this playlist and the
            // chosen row is its current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Restart rewinds the service to 0 when the row is the current track and also
                    // resets the cached progress; for any other track only the cached progress is
                    // reset, which needs the cache service. The rows are redrawn only if something
                    // changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getLocation(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getLocation(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly through the bound service or with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Group ids 1, 2 and 3 are also used as permission request codes. The type and track are
     * parked in permissionRequest and pendingTrackIndex until the result arrives.
     */
    private void setSoundWithPermission(int menuGroupId, int trackIndex) {
        permissionRequest = menuGroupId;
        pendingTrackIndex = trackIndex;
        // Writing the sound file needs external storage access; the group id doubles as the
        // request code so onRequestPermissionsResult knows which sound type was asked for.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's positive button requests the permission using the parked
                // permissionRequest; negative, other buttons and cancel drop the parked request.
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio585500.this, new String[]{
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickHandler, cancelHandler);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroupId);
            }
        } else {
            // With the permission already held the sound is set at once and the parked values are
            // cleared.
            switch (menuGroupId) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Menu group 3 (alarm) maps to TYPE_ALARM. getSoundTypeName throws for any
                    // other type.
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons share one click handler, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void setSoundWithWriteSettings(int menuGroupId, int trackIndex) {
        // Parks the request and asks the user to open the system write-settings screen for this
        // app; the screen is started with request code 50, which onActivityResult matches.
        permissionRequest = menuGroupId;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev674080.app1023586"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickHandler, cancelHandler);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check, so the answer is always true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the task and pending track, then posts to the activity's handler so the dialog swap
     * happens on that thread: the progress dialog is removed, the fields are filled, the scroll is
     * reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ResolvedItem info) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String fileLocation) {
        // A null location never counts as new; any other location is new unless it equals
        // lastBadHtml.
        return fileLocation != null && !fileLocation.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog
                        // so the next info request builds a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description sections follow one pattern:
                // heading, divider and text are all shown when the value is non-empty and all
                // hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the new text is laid out; run at
                            // once it would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams get a status fetch only when the uri is new; a known uri shows an
                // empty result at once without a network call.
                if (track.source.isLiveStream()) {
                    if (isNewTrackInfo(track.uri)) {
                        pendingTrack = track;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio585500TrackLoadCallback(this, track));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ResolvedItem.empty());
                    return;
                }
                // Assets are read through a file descriptor by AssetTrackInfoTask; anything else
                // goes to RemoteMetadataTask with the uri.
                pendingTrack = track;
                TrackInfoCallback listener = new Audio585500TrackInfoCallback(this, track);
                if (track.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String fileLocation = track.uri;
                        // The playlist is still loading after a rotation when it is expandable.
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder leaves a.mp3 unchanged.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileLocation : fileLocation;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Audio585500TrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                currentTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track an error runnable is posted.
            if (handler != null) {
                handler.post(new Audio585500ErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen, the parked request is retried only if access
        // is now granted and both parked values are set; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequest, pendingTrackIndex);
                }
            } else {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // A missing telephony service is treated as present; only an explicit PHONE_TYPE_NONE
        // counts as no phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Takes a RingtoneManager type. Setting the sound needs mounted external storage and a
     * non-stream item, and a ringtone also needs telephony. The work itself is done by
     * SetRingtoneService, which reports back through RINGTONE_SET or ERROR.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        // Checks run in this order: mounted storage, a playlist, a valid item, then not a live
        // stream, and for ringtones telephony. Each failure shows its own toast, and only full
        // success starts SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Builds the text inside the listening_to format. Without a title the uri is used alone; with
     * a title, album, artist and genre are added in brackets, comma separated and skipping empty
     * ones, and a remote item's uri is appended. Example: title Song, album X, genre Rock, local
     * item gives Song (X, Rock).
     */
    private String buildShareText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            result = audioItem.title;
            if (result == null || result.length() <= 0) {
                result = audioItem.uri;
                if (result == null || result.length() <= 0) {
                    result = "";
                } else {
                    result = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String genre = audioItem.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasArtist || hasGenre) {
                    result = result + " (";
                    if (hasAlbum) {
                        result = result + album;
                        if (hasArtist) {
                            result = result + ", " + artist;
                        }
                        if (hasGenre) {
                            result = result + ", " + genre;
                        }
                    } else if (hasArtist) {
                        result = result + artist;
                        if (hasGenre) {
                            result = result + ", " + genre;
                        }
                    } else if (hasGenre) {
                        result = result + genre;
                    }
                    result = result + ")";
                }
                if (audioItem.isRemote()) {
                    String url = audioItem.uri;
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                    if (audioAdapter != null) {
                        audioAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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

    /**
     * With the menu item present the action view is expanded and no deferred start is needed;
     * otherwise onCreateOptionsMenu picks up the flag.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built later does not start an animation that is no
     * longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop drops it. The live branch runs only
     * when the service plays this playlist; every other case resets bar, times, buttons and title
     * and redraws the rows.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text was set, or
                    // the text is still the no_track placeholder, so playTrack clearing titleView
                    // forces the new text.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second progress loop, which stops itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; programmatic
                        // setProgress calls from the loop do not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            // update the playlist icons
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved copy within
     * maxAge milliseconds is available, which then triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.action.LOAD", null, this, Audio585500_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME", "Audio585500_playlist.json");
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // The list travels to the manager through its static current slot, which is set before the
        // SAVE intent is started.
        Intent intent = new Intent("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.action.SAVE", null, this, Audio585500_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME", "Audio585500_playlist.json");
        Audio585500_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only while this playlist is playing and play in every other case, so
        // exactly one of the two buttons is visible when both exist.
        boolean playingList = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Shuffle off uses activeColor and shuffle on uses normalColor, the same split
        // applyColorTheme sets up.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // In the ALL_TRACKS case the second setColorFilter replaces the first, so
                    // normalColor is what shows.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ContextColors.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // setTotalTime, setCurrentTime and setTrackTitle look their view up lazily and cache it; a
        // missing view just skips the update, while setTrackTitle still records the text in
        // statusText.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    void resetTimeBlink() {
        // Stops the blinker and leaves the time visible, whatever phase the blink was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // the file at the path the service gives.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, ResolvedItem info) {
        // Stream info adds the song title below the item title after two line separators, and a
        // five-line status block. Example: item Radio and song Tune give Radio, a blank line, then
        // Tune. Artist, album and year are always cleared, and the description comes from the
        // item.
        if (info != null && info != ResolvedItem.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    private void resetSeekBar() {
        // Returns the bar to 0 and the label to 0:00, re-finding the bar if onStop dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // attempt to put the new playlist into the same state as the one in the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a playlist in the service the new list is handed over directly. Otherwise it
        // returns early unless the service's list matches the activity's list or is the same as
        // the new one. The current track is kept when it still agrees with the service's item,
        // else found in the new list by item and then by uri, and the player state is copied
        // before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.beginSync();
                if (!playingPlaylist.matches((Object) playlist)) {
                    if (!playingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrack = playingPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrack = newPlaylist.indexOf(currentAudioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void updateModeIcons() {
        // Both icons follow the stored modes, not the playlist's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Feature switches that are fixed for this activity
    private static boolean isPlayingUpdateEnabled() {
        return true;
    }

    private static boolean isSeekUpdateEnabled() {
        return false;
    }

    private static boolean isTextUpdateEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev674080.app1023586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the local playlist, keep
     * the stored modes, get synced to the service, and redraw the list and icons. A not-loaded
     * result starts an expansion, and only an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sync = true;
            if ("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is decided before the playlist is replaced: false when no service is bound
                // or the service holds a different non-null list, so a service playing something
                // else is not switched over.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sync = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio585500_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Only the loaded path saves here; expandPlaylist already asked the manager to
                    // save after expanding.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isPlayingUpdateEnabled();
                    updatePlayerUi();
                    isSeekUpdateEnabled();
                    // A paused service on this list resumes the blinking time display after the
                    // reload.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sync = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio585500_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isCacheEnabled();
                }
                // The animation stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674080.app1023586.Audio585500.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf expects the STATUS extra to hold a PlaylistStatus name and throws
                    // for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Mirrors playback broadcasts in the player bar. Every action is ignored unless the service is
     * playing this activity's playlist, so another screen's playback does not change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev674080.app1023586.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.State name. Preparing shows the new
                // title and pause button, Stopped resets bar and title, Playing refreshes
                // everything, and Paused starts the blink.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        resetTimeBlink();
                        // After a stop the title is blanked unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlayingUpdateEnabled();
                        updatePlayerUi();
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // update the playlist icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev674080.app1023586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev674080.app1023586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                    return;
                }
                isSeekUpdateEnabled();
            } else if ("com.mivorio.dev674080.app1023586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTextUpdateEnabled();
                String nowPlaying = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a non-empty text arriving while the
                // service is stopped blanks the title instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev674080.app1023586.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev674080.app1023586.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a missing message leaves
                // the title alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist in the background and reports whether any record
     * changed; onPostExecute redraws the rows only when the task was not cancelled and something
     * changed. The loops check isCancelled on every track so cancellation from onStop ends them
     * early.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        Audio585500 activity;

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Both branches need a playlist and a bound cache service; the service-bound branch
            // also tracks playing status.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean verifyCachedFiles = CacheSettings.verifyCachedFiles();
                boolean resumeQueued = CacheSettings.resumeQueuedDownloads();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the
                    // comparison target so no track matches as current.
                    AudioItem playingTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fileLocation = track.uri;
                            boolean trackIsCurrentTrack = track.matches(playingTrack);
                            if (activity.cacheService.isTracked(fileLocation)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileLocation);
                                // Local items stay pinned only when verification is on and the
                                // file exists. Example: with verification off every local item is
                                // unpinned and every DOWNLOADED item is reset to NONE.
                                if (cacheItem.local) {
                                    if (!(verifyCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(fileLocation, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (verifyCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fileLocation, true);
                                    } else {
                                        activity.cacheService.setStatus(fileLocation, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads resume only when the setting allows it and the
                                // track is downloadable and not a live stream; stale PLAYING or
                                // STREAMING marks on tracks that are not the current one become
                                // STOPPED.
                                if (resumeQueued && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isPlayingPlaylist || !trackIsCurrentTrack)) {
                                    activity.cacheService.setStatus(fileLocation, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and any other state leaves it
                            // untouched.
                            if (isPlayingPlaylist && trackIsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fileLocation, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fileLocation, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(fileLocation, CacheItem.CacheItemStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the local and downloaded checks run; each
                    // tracked record that reaches the end of an iteration counts as a change.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String fileLocation = track.uri;
                            if (activity.cacheService.isTracked(fileLocation)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fileLocation);
                                if (cacheItem.local) {
                                    if (verifyCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(fileLocation, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verifyCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(fileLocation, true);
                                    } else {
                                        activity.cacheService.setStatus(fileLocation, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
