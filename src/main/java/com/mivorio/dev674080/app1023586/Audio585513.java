/*
 * Runs a screen for an audio playlist. It shows a RecyclerView of tracks and a controls row with
 * play, pause, previous, next, shuffle, repeat and a seek bar, plus menus for sharing, track info
 * and setting a track as a ringtone, notification or alarm sound. Playback goes through a bound
 * AudioService. The playlist is either built in place from resource arrays or loaded, expanded and
 * saved by Audio585513_PlaylistManager, which hands lists over through its static current-playlist
 * slot and reports back by local broadcasts. onStart binds the service and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so broadcasts reach this activity
 * only between those two calls. Shuffle and repeat modes are read from one named preferences file
 * each time they are needed, and sound-setting requests keep the pending action and track in two
 * fields until a dialog, the system settings screen or a permission result finishes them.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * The activity is its own listener for the control buttons and for the adapter's track-click and
 * context-menu callbacks, so row taps, long presses and button presses all come back into the
 * methods of this class.
 */
@SuppressWarnings({"unused"})
public class Audio585513
    extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnItemContextMenuListener
{
    private static boolean defaultEnabled = true;
    // Static, so one helper serves every instance of this activity; isParentReachable asks it with
    // the key "material".
    private static MivorioActivity.ParentHelper helper = new MivorioActivity.ParentHelper();
    // Holds the last swatch that onToolbarSwatchReady received other than -1, and that swatch is
    // also applied as the background of the music_controls view.
    private int toolbarColor;
    // Last text passed to setTrackTitle, kept even when no title view was found. It is saved under
    // "StatusText" and shown again in onCreate, and it is compared with the no_track string to
    // decide whether a newer now-playing text may overwrite the title.
    private String statusText;
    // Null until onServiceConnected resolves the binder and null again after onDestroy; every use
    // below checks it for null first or sits behind isPlayingThisPlaylist, which is false while it
    // is null.
    private AudioService audioService;
    // The three receivers follow one rule: onStart creates and registers each only while its field
    // is null, and onStop unregisters it and sets the field back to null, so each is registered at
    // most once per start.
    private AudioServiceReceiver audioReceiver;
    // Tracks cacheConnection: set on connect and cleared on disconnect.
    private boolean cacheBound;
    // May be null, so the download, delete and cache-refresh paths either skip or fall back to
    // starting AudioCacheService with an intent.
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // All three receivers register with this process-local broadcaster, so they only hear
    // broadcasts sent through LocalBroadcastManager, not system-wide ones.
    private LocalBroadcastManager localBroadcast;
    // Background cache reconciliation task; onStop cancels it with interruption allowed and clears
    // the field.
    private CacheUpdateTask cacheTask;
    // Inflated once in onCreateDialog for dialog 2, filled in onPrepareDialog each time that
    // dialog is shown, and read in onSaveInstanceState for its scroll position.
    private View trackInfoView;
    // Vertical scroll of the track-info text. onSaveInstanceState saves it, onCreate restores it,
    // onPrepareDialog scrolls back to it and showTrackInfo resets it to 0 for a new track.
    int trackInfoScrollY;
    // The six texts shown in the track-info dialog. showTrackInfo fills them, onSaveInstanceState
    // and onCreate carry them across recreation, and an empty or null value hides its section in
    // onPrepareDialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track whose info is being fetched. It is set before dialog 3 is shown and cleared when
    // results arrive, the fetch fails or the progress dialog is cancelled; it is saved under
    // "GettingTrackInfo" only while non-null.
    AudioItem pendingTrackInfoItem;
    // The running info fetch. Cancelling the progress dialog or destroying the activity cancels
    // it, and showTrackInfo clears it when a result is shown.
    TrackInfoTask trackInfoTask;
    // A track uri equal to this value counts as not new in isNewTrackInfo, so a live stream with
    // that uri skips the status fetch and gets basic info. volatile makes a write on one thread
    // visible to a later read on another.
    volatile String lastBadHtml;
    // True when Playlist.isExpandable accepts the track type and file arrays. The playlist then
    // comes from the manager service (load, expand, save) instead of being built in onCreate, and
    // onRestart and onStop act only in this case.
    private boolean playlistExpandable;
    // Request to start track 0 once both the service and the playlist are ready;
    // onServiceConnected and updateAdapter each clear it when they act on it, so it fires once.
    private boolean playFirstTrack;
    // True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh menu item kept so showRefreshing and hideRefreshing can expand or collapse its
    // action view; null before the menu exists or when the menu drops the refresh item.
    private MenuItem refreshItem;
    // Remembers a showRefreshing call made while refreshItem was null; onCreateOptionsMenu replays
    // it once the item exists, and the flag is saved across recreation.
    private boolean startProgressWhenReady;
    // Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
    // is expandable.
    private boolean needRefreshAction;
    // True while the track-info dialog is meant to be open. The OK button and cancel clear it, and
    // onCreate restores it so a recreated activity loads the playlist with a zero max age.
    boolean showingTrackInfo;
    // Local playlist. It may be swapped for the service's own instance when both describe the same
    // list, or for the list the manager service loaded or expanded.
    private Playlist playlist;
    private AudioCacheCallbacks cacheCallbacks;
    // Views below are looked up lazily on first use; onStop clears seekBar and trackTitleView so
    // they are found again after the next start.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Station id used to name the station in share text; -1 until onCreate asks AppInfo for the
    // default.
    int iconIndex = -1;
    // Sound-setting action (1 ringtone, 2 notification, 3 alarm) and track waiting on a
    // permission, paired with pendingIndex; -1 in both means nothing is pending, and each way out
    // of the permission flow sets them back to -1.
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    // Refreshed from PodcastPreferences at every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // One Toast reused by showToast, so each message sets the text of the same object instead of
    // creating another.
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    // serviceBound is true while a connection is live; binding is true from bindService until
    // onStop. Together they keep onStart from binding twice and let onStop unbind even before the
    // connection arrives.
    private boolean serviceBound = false;
    private boolean binding = false;
    // These flags decide which long-press entries and whether the share action appear; all start
    // true and no code here changes them.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Blink phase: the next tick shows the time label when true and hides it when false, then
    // flips.
    private boolean blinkVisible = false;
    // Created while the activity is constructed, so it posts to that thread's looper; the
    // track-info callbacks use it to run dialog work there.
    private final Handler handler = new Handler();
    // Display rotation read in onCreate; stays -1 when no display is returned.
    private int rotation = -1;
    // Track index from the "AutoPlayTrack" intent extra, -1 for none. It is played once service
    // and playlist are both ready and then reset to -1, and it takes priority over playFirstTrack.
    private int autoPlayTrack = -1;

    // Connection for AudioService, bound in onStart and, after a lost connection, again in
    // playTrack.
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceReference is read; the result is
            // checked for null before any use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist is reconciled, so they reflect the
            // service's own list at connect time.
            updateControls();
            // Returning to a paused track of this playlist restarts the blinking time label that
            // onStop stopped.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService
                .getState() == AudioService.State.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                // Three cases: a service with no or an empty playlist takes ours; a service
                // holding the same list makes us adopt its instance, so index changes made by
                // either side are seen by both; any other list in the service is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // The adapter is pointed at the adopted instance too, otherwise the rows would
                    // show the stale local copy.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending auto-play runs only here or in updateAdapter, whichever first finds both
                // service and playlist; both flags are cleared so the track starts once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack)
                {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
            // Indicators are redrawn from the stored modes because the service may have been
            // connected after the views were built.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // binding is left true on purpose, so onStop still calls unbindService for this
            // connection.
            serviceBound = false;
        }
    };

    // Connection for AudioCacheService; on connect it chooses the shared cache file and starts
    // merging in the per-activity one.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder)
        {
            // Same binder type as the audio connection; cacheService is used right after without a
            // null check.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference
                .get();
            cacheBound = true;
            // "audio_cache.dat" is selected first so that the merge started next has a target
            // cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio585513_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Disconnect also drops cacheCallbacks, since they belong to the lost service.
            cacheCallbacks = null;
        }
    };

    // Blink timer for the current-time label. Each tick flips between VISIBLE and INVISIBLE.
    // INVISIBLE keeps the label's space, so the controls row does not shift while blinking.
    private Blinker blinker = new Blinker(
        new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is found lazily by setCurrentTime, so ticks before the first lookup do
            // nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips after each tick, so two ticks make one full hide-and-show cycle.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Self-rescheduling seek-bar updater: each run copies the service position onto the bar and
    // label and posts itself again one second later, but only while the service reports playing,
    // so a pause or stop ends the chain until updateControls starts it again.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int position;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    // -1 means the service has no position; the label then shows "0:00" instead of
                    // a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling through seekBar.postDelayed ties the chain to the bar's view;
                    // onStop nulls the field, so a run after that finds no bar and stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen can be reached, using the key
        // "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio585513_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Everything below needs the base class's setup to have run first.
        super.onCreate(savedInstanceState);
        ImageButton imagebutton;
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio585513_activity_title);
        // The music controls are inflated from a stub before the buttons are looked up, so the
        // lookups below can find views the music_controls layout adds.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the id given in their own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        boolean restoringTrackInfo;
        // Fields start null on a new instance, so these checks look each button up once;
        // updatePlayPauseButtons uses the same lazy pattern.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.prev);
        if (imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.next);
        if (imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        imagebutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        // The recycler is used without a null check here and in later methods, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size, which lets RecyclerView skip re-measuring
        // itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only fills the station id when it is unset, which on a fresh instance it always is.
        if (iconIndex == -1)
        {
            iconIndex = AppInfo.getDefaultStationId(this);
        }
        // Restores the track-info and menu state saved in onSaveInstanceState; every key here must
        // match the key written there.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo becomes true when track info was showing or was still being
            // fetched at save time. It decides the cache age passed to the playlist load below.
            if (pendingTrackInfoItem != null)
            {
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
            if (statusText != null)
            {
                // A restored status is shown at once, before the service is reconnected and
                // updateControls runs.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // The auto-play index is read on every creation, including recreation, so a recreated
            // activity may start the same track again once ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // playFirstTrack is reset here so a recreated activity does not inherit a start request.
        playFirstTrack = false;
        // When the manager service is not already loading, the playlist source is chosen now;
        // otherwise a load started earlier will report through PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED once this activity's receiver is registered.
        if (!Audio585513_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585513_track_types, R.array.Audio585513_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // maxAge is 0 when track info was showing or being fetched and 0x5265c00
                // otherwise, which is 86,400,000 milliseconds, or 24 hours; it is sent as the
                // MAX_AGE_MILLISECS extra of the load request.
                if (showingTrackInfo || restoringTrackInfo)
                {
                    maxAge = 0L;
                }
                else
                {
                    maxAge = 0x5265c00L;
                }
                loadPlaylistFile(maxAge);
            }
            else
            {
                // The non-expandable path builds the full playlist from the four resource arrays
                // right away, with the stored shuffle and repeat modes and this class as owner, so
                // no manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio585513/playlist_1023586_674080_585513";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio585513_track_files, R.array.Audio585513_track_titles, R.array.Audio585513_track_descriptions, R.array.Audio585513_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // updateAdapter can start playback if the service is already bound and auto-play
                // was requested.
                updateAdapter();
            }
        }
        else
        {
            // While a load is in progress, the expandable flag and refresh action are worked out
            // only on a fresh start; after recreation they already came from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585513_track_types, R.array.Audio585513_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before keeps its spinner visible.
            if (Audio585513_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Media volume follows the hardware keys on this screen; the content ad is loaded into
        // contentAdLayout after that.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation is kept for later comparison and stays -1 if no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 means no palette color yet, so the controls start with the toolbar theme's colors
        // until onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    // Tints the controls row. -1 takes the toolbar theme's foreground color, and any other value
    // is used as is. When controlsColor is -1 and no toolbar theme is set, primaryColor keeps its
    // previous value. accentColor starts as primaryColor and becomes the theme's secondary color
    // derived from it; play, pause, prev, next and the three labels get primaryColor, and the
    // shuffle and repeat indicators get accentColor.
    private void applyColors(int controlsColor)
    {
        ImageView imageview;
        if (controlsColor == -1)
        {
            int themeId = ContextColors.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ContextColors.getForegroundColor(ContextColors.getThemedContext(this, themeId));
            }
        }
        else
        {
            primaryColor = controlsColor;
        }
        // Without a toolbar theme, accent and primary stay equal, so the indicators look like the
        // other buttons.
        accentColor = primaryColor;
        int themeId = ContextColors.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentColor = ContextColors.getSecondaryColor(ContextColors.getThemedContext(this, themeId), primaryColor);
        }
        imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
        {
            // SRC_IN keeps only the icon's shape and paints it in the given color.
            imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null)
        {
            imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
        {
            textview.setTextColor(primaryColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null)
        {
            textview.setTextColor(primaryColor);
        }
        imageview = (ImageView) findViewById(R.id.prev);
        if (imageview != null)
        {
            imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.next);
        if (imageview != null)
        {
            imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageview != null)
        {
            imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textview = (TextView) findViewById(R.id.time_total);
        if (textview != null)
        {
            textview.setTextColor(primaryColor);
        }
    }

    // Palette callback. swatch is for the controls background and controlsColor is the color for
    // the controls. Either may be -1, meaning not available.
    @Override
    protected void onToolbarSwatchReady(int swatch, int controlsColor)
    {
        // A swatch of -1 leaves the controls background as it was; the controls color is still
        // applied below.
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
            {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        // The indicator colors set here can be overwritten by updateShuffleIndicator and
        // updateRepeatIndicator, which pick primary or accent by mode.
        applyColors(controlsColor);
    }
    
    // Builds the event name from the activity type: "Audio" lowercased is "audio", giving
    // "audio_event".
    private static String getEventName()
    {
        return ("Audio".toLowerCase())+"_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is re-read on every start, so a change made on another screen applies
        // when returning.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts only when neither connected nor already binding, so repeated starts do
        // not stack bindings.
        if (!serviceBound)
        {
            if (!binding)
            {
                binding = true;
                // The START action and a PLAYER_TYPE of 0 go with the bind intent.
                Intent intent = new Intent("com.mivorio.dev674080.app1023586.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running, so onServiceConnected
                // follows even with nothing playing.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null)
        {
            // Playback state, now-playing text, position, track change and error broadcasts all go
            // to one receiver, which ignores them unless the service is playing this playlist.
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev674080.app1023586.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev674080.app1023586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev674080.app1023586.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev674080.app1023586.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev674080.app1023586.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev674080.app1023586.SetRingtoneService.ERROR");
            intentfilter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, intentfilter2);
            }
        }
        // Controls are refreshed right away; with no service yet they show the stopped state until
        // onServiceConnected refreshes them again.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist reacts to a restart; a fixed playlist built from resources
        // needs no reload.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // EXPANDED re-runs the expansion and returns; SAVED reloads the file with the 24-hour
            // max age; any other status does nothing here.
            PlaylistStatus status = Audio585513_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(0x5265c00L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position and player state are saved on every pause, the last point before the
        // activity may be killed.
        savePreferences();
        // Any retain request is over once the activity pauses.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Audio585513_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }
        // Cancelling here stops the task from touching the adapter after the activity stops.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in flight, or one whose service was lost, is released too.
        if (serviceBound || binding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            binding = false;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached views makes updateControls and setTrackTitle look them up again;
        // updateControls also uses a null trackTitleView as its cue to rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner without waiting for the manager, since this activity will not get
        // its broadcast while stopped.
        hideRefreshing();
        // startBlinking stops the blink; onServiceConnected blinks again after the next start if
        // the track is still paused.
        startBlinking();
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled before super.onDestroy, so its result cannot post a dialog
        // onto a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the activity as retaining before deferring to the base class for the object
        // itself.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending item goes into the bundle only while a fetch is in progress, so onCreate
        // reads null otherwise.
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is read from the live dialog only while it is showing; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
        // State restored in onCreate
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void expandPlaylist()
    {
        // Requests an expansion. The manager gets a track-less playlist with path, modes and owner
        // through setCurrentPlaylist, plus the four resource array ids, expands it, saves it to
        // "Audio585513_playlist.json" and reports PLAYLIST_EXPANDED or ERROR; the spinner shown
        // here is hidden by those broadcasts.
        Intent intent = new Intent("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585513_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.path = "Audio585513/playlist_1023586_674080_585513";
        playlistbuilder.type = Playlist.Type.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        // The static slot must be filled before startService, since the manager reads it when it
        // handles the intent.
        Audio585513_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585513_track_files);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585513_track_titles);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585513_track_descriptions);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585513_track_types);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME", "Audio585513_playlist.json");
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, this only records the request in startProgressWhenReady.
        showRefreshing();
    }

    void updateAdapter()
    {
        // Attaches the current playlist to the list, restores the saved scroll row and, with
        // service and playlist both ready, consumes any pending auto-play.
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585513));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is per activity, separate from the named file used for the modes;
        // "listIndex" is written by savePreferences.
        SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            int listIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play only runs once both the playlist and the service exist; otherwise the flags
        // wait for onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            // With no auto-play index, a playFirstTrack request is still checked; with neither,
            // the method returns here.
            if (autoPlayTrack < 0)
            {
                boolean playingThisPlaylist;
                if (!playFirstTrack)
                {
                    return;
                }
                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    playingThisPlaylist = true;
                }
                else
                {
                    playingThisPlaylist = false;
                }
                // This reads as isStopped() || (isPaused() && !playingThisPlaylist). A stopped
                // service always starts track 0. A paused one starts it only when it holds a
                // different playlist, so pausing this list is not overridden.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(0);
                }
                playFirstTrack = false;
            }
            else
            {
                // Same stopped-or-paused-elsewhere rule as the branch above, applied to the
                // auto-play index instead of track 0.
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstTrack = false;
            }
        }
    }

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Starts track trackIndex through the service. The local current index is moved first, so
    // the adapter and later saves agree with the service.
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is read without checking the recycler, so it must exist; a missing adapter
        // leaves audioitem null and nothing plays.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (adapter != null)
        {
            audioitem = (AudioItem) adapter.getItem(trackIndex);
        }
        else
        {
            audioitem = null;
        }
        // Nothing is started without an item at trackIndex and a bound service. The local index
        // change above still stays.
        if (audioitem != null && audioService != null)
        {
            // The service's playlist is replaced by ours before it gets the play command, so the
            // index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setCacheEnabled(false);
            // The play action and class come from the service itself; TRACK_INDEX tells it which
            // track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // A null trackTitleView makes updateControls rewrite the title from the service's
            // now-playing text.
            trackTitleView = null;
            // A service object with no live connection is bound again with the same intent;
            // otherwise the controls refresh at once.
            if (!serviceBound)
            {
                binding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named file, so shuffle and repeat modes are kept apart from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev674080.app1023586.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Order: service first, then local playlist, indicator, stored preference and finally the
        // toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after reads the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Switching to SHUFFLE reorders the local list immediately; switching to SEQUENTIAL only
        // sets the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        SharedPreferences sharedpreferences;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        // The service's list gets the same mode; with no bound service it is skipped.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle;
                if (this.playlist == null)
                {
                    needsShuffle = true;
                }
                else
                {
                    // The service list is shuffled only if its order differs from ours. When the
                    // two are the same object, as after onServiceConnected adopts it, the local
                    // shuffle above already reordered it and hasSameOrder keeps it from shuffling
                    // twice.
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needsShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (sharedpreferences != null)
        {
            // The stored name defaults to OFF; valueOf throws IllegalArgumentException if the
            // stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }
        // Fallback order when no value came from preferences: local playlist, then service, then
        // OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (sharedpreferences != null)
        {
            // Defaults to SEQUENTIAL; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffleMode = null;
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePreferences()
    {
        if (layoutManager != null)
        {
            // Saves the first fully visible row so updateAdapter can scroll back to it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisible;
            // NO_POSITION means no row is fully visible, for example an empty list. Position 0 is
            // stored instead.
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // Player state and current index are saved only with a playlist; the index
                        // may be -1 when none is current.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh makes sense, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                // SEQUENTIAL checks "off" and every other mode checks "on".
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    checkedId = R.id.shuffle_mode_off;
                }
                else
                {
                    checkedId = R.id.shuffle_mode_on;
                }
                menuitem = submenu.findItem(checkedId);
                if (menuitem != null)
                {
                    menuitem.setChecked(true);
                }
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null)
        {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                // ONE_TRACK checks single and ALL_TRACKS checks all; OFF and any other value fall
                // to the default and check off.
                switch (repeatMode)
                {
                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                	break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                }
                menuitem = submenu.findItem(checkedId);
                if (menuitem != null)
                {
                    menuitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // handled stays true unless a case clears it; false passes the item on to the base class
        // as well.
        boolean handled = true;
        switch (menuItem.getItemId())
        {
        default:
            handled = false;
        	break;

        case R.id.refresh: 
            // The list position is saved before expanding, so updateAdapter can scroll back to it
            // when the expanded list arrives.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
            
        case R.id.stop: 
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // The shuffle entries change the mode here and still leave handled false, so the base
        // class also sees the item.
        case R.id.shuffle_mode_off:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            handled = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat entries act only with a playlist; without one they fall through to the base
        // class.
        case R.id.repeat_mode_off: 
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single: 
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all: 
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
            break;

        // Always shows the no-current-track toast.
        case R.id.goto_current_track: 
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        case R.id.share: 
        	{
				// Share text, in order: the service's now-playing text unless it is empty or
				// equals no_track, followed by a space and the uri of a remote current item; else
				// the local current item's text; else the station name. For example, a prepared
				// service playing "Song" from a remote item gives listening_to with "Song", then a
				// space and that item's uri.
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, new Object[] { nowPlaying });
					AudioItem audioitem = audioService.getCurrentItem();
					if (audioitem != null && audioitem.isRemote()) {
						if (text.length() > 0)
							text = text + " ";
						text = text + audioitem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = getNowPlayingText(playlist.getCurrentItem());
				// getNowPlayingText always wraps its text in listening_to, so this fallback mainly
				// applies when the service branch found nothing to share.
				if (text.length() == 0)
					text = getString(R.string.listening_to, new Object[] { AppInfo.getStationName(this, iconIndex) });
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
			}
        	break;
        }
        if (handled)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean rc;
        // False when either side is missing, so callers can use it as a null guard for
        // audioService.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
        {
            rc = true;
        }
        else
        {
            rc = false;
        }
        return rc;
    }

    // Builds the long-press menu for track trackIndex. The group id carries the action and the
    // item id carries the track index, both read back in onContextItemSelected.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioitem = playlist.getItem(trackIndex);
            if (audioitem != null)
            {
                contextMenu.setHeaderTitle(audioitem.title);
                // Only an item with data gets the track-info entry, since it shows that item's
                // title and description.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device with telephony; notification and alarm entries do
            // not.
            if (ringtoneEnabled && isPhoneCapable())
            {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id holds the track index (see onCreateTrackContextMenu); -1 marks an item that
        // did not come from that menu.
        int trackIndex = menuItem.getItemId();
        boolean handled;
        if (trackIndex == -1)
        {
            handled = super.onContextItemSelected(menuItem);
        }
        else
        {
            boolean notLiveStream = true;
            // Groups that are not matched return the base class's result directly; every matched
            // group ends with handled = true.
            switch (menuItem.getGroupId())
            {
            default:
            	return super.onContextItemSelected(menuItem);
            	
            // Group 11 downloads a non-live downloadable track and plays it when the download
            // completes.
            case 11:
                if (playlist != null)
                {
                	AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (audioItem.source.isLiveStream())
                        {
                            notLiveStream = false;
                        }
                        if (notLiveStream)
                        {
                            // Each PendingIntent gets a fresh request code, keeping it distinct
                            // from earlier ones created with an equal intent.
                            int pendingIntentId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent carries the track index, player type 0, playlist id,
                            // the manager's action prefix, the title when present and a
                            // PendingIntent that reloads "Audio585513_playlist.json".
                            Intent intent = new Intent("com.mivorio.dev674080.app1023586.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                intent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_MANAGER_PREFIX", Audio585513_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.mivorio.dev674080.app1023586.extra.TITLE", title);
                            }
                            // The reload intent lets the play request restore the playlist from
                            // its file.
                            Intent loadIntent = Audio585513_PlaylistManager.createLoadIntent(this, "Audio585513_playlist.json");
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, pendingIntentId, intent, 0);
                            if (pendingintent != null)
                            {
                                // A bound cache service queues the download with the play intent;
                                // otherwise the DOWNLOAD action is started with AUTOPLAY true and
                                // the same intent.
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, pendingintent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY_INTENT", pendingintent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Group 12 only downloads; unlike 11 it sets AUTOPLAY to false and passes no play
            // intent.
            case 12:
                if (playlist != null)
                {
                	AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null)
                {
                	AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both start the chosen track through playTrack.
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

            // Pause, stop and restart (16 to 18) act only when the service is on this playlist and
            // trackIndex is its current track.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        isCurrentTrack = true;
                    }
                    else
                    {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack)
                    {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        isCurrentTrack = true;
                    }
                    else
                    {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack)
                    {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Restart: for the current track, reset the service's resume flags, seek to 0 and zero
            // the cached progress. For any other track, zero only the cached progress if the cache
            // service is bound. isCurrentTrack is then reused to mean something changed, so the
            // list redraws.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        isCurrentTrack = true;
                    }
                    else
                    {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack)
                    {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        // seekTo(0) restarts playback in place instead of sending a new play
                        // intent.
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getLocation(trackIndex), 0);
                        }
                    }
                    else if (cacheService != null)
                    {
                        // Marking the change lets the redraw below show the reset progress for a
                        // non-current track.
                        cacheService.setProgress2(playlist.getLocation(trackIndex), 0);
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 removes the cached file, directly through a bound cache service or by
            // starting its DELETE action.
            case 19:
                if (playlist != null)
                {
                	AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Groups 1 to 3 first need permission to write system settings; with it they go on to
            // the storage permission, and without it they open the write-settings request, which
            // returns through onActivityResult with code 50.
            case 1:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWritePermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            // Group 4 shares one track's text; if getNowPlayingText ever returns an empty string,
            // the station name is used instead.
            case 4:
                if (shareEnabled)
                {
                    // shareIntent stays null on every error path, so no share activity starts after
                    // an error toast.
                    Intent shareIntent = null;
                    String text;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            text = getNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, new Object[] {
                                    AppInfo.getStationName(this, iconIndex)
                                });
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Group 6 stores the item and shows dialog 3; onPrepareDialog then starts the fetch
            // that ends in showTrackInfo.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();
                        // Stored before showDialog because onPrepareDialog reads the item from
                        // this field.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Every matched group counts as handled, even when its checks skipped the action.
            handled = true;
        }
        return handled;
    }

    // Runs sound-setting request requestCode for track index once storage permission is granted.
    // Otherwise it asks for permission and finishes in onRequestPermissionsResult.
    private void requestWritePermission(int requestCode, int index)
    {
        // Stored before the permission check, since the dialog callbacks and
        // onRequestPermissionsResult read them later.
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is shown only when the system says an earlier request was
            // declined; otherwise the permission is requested right away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                	    new DialogInterface.OnClickListener()
                	    {
                	        @Override
                	        public final void onClick(DialogInterface dialog, int which)
                	        {
                	            switch (which)
                	            {
                	            // The positive button asks for the permission with the stored
                	            // request code.
                	            case DialogInterface.BUTTON_POSITIVE: 
                	                // The stored request code is reused, so
                	                // onRequestPermissionsResult picks the same sound type.
                	                ActivityCompat.requestPermissions(Audio585513.this,
                	                    (new String[] {
                	                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                	                    }), pendingRequestCode);
                	                return;

                	            default:
                	                pendingRequestCode = -1;
                	                pendingIndex = -1;
                	                return;

                	            // Declining, any other button and cancelling all clear the
                	            // pending request.
                	            case DialogInterface.BUTTON_NEGATIVE: 
                	                pendingRequestCode = -1;
                	                pendingIndex = -1;
                	                break;
                	            }
                	        }
                	    }, new DialogInterface.OnCancelListener()
                	    {
                	        @Override
                	        public final void onCancel(DialogInterface dialog)
                	        {
                	            pendingRequestCode = -1;
                	            pendingIndex = -1;
                	        }
                	    });
            }
            else
            {
                // Direct request; the result comes back in onRequestPermissionsResult with this
                // request code.
                ActivityCompat.requestPermissions(this, (new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }), requestCode);
            }
        }
        else
        {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types,
            // the only types getSoundTypeName accepts.
            switch (requestCode)
            {
            // Any other request code sets no sound but still clears the pending pair below.
            default:
            	break;
            	
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The permission was already granted and the action ran, so nothing is left pending.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionDialog(String message, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing by back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    // Completes a storage permission request. A granted result runs setAsSound with the same
    // request-code-to-sound-type mapping as requestWritePermission.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        boolean granted;
        // granted starts true, and each case below clears it on a denial or an empty result.
        granted = true;
        switch (requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;

        case 1:
            // An empty result array, as when the request is interrupted, leaves the ringtone
            // unset.
            if (grantResults.length > 0)
            {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    granted = false;
                }
                if (granted)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

        // Same rule written out: a grant is needed in the first result, and an empty array counts
        // as denied.
        case 2:
            boolean notificationGranted;
            if (grantResults.length > 0)
            {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    notificationGranted = granted;
                }
                else
                {
                    notificationGranted = false;
                }
            }
            else
            {
                notificationGranted = false;
            }
            if (notificationGranted)
            {
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        // Alarm: an empty array or a denial both count as not granted.
        case 3:
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                granted = false;
            }
            if (granted)
            {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        // The pending pair is cleared for every request code, including ones this activity did not
        // start.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int index)
    {
        // The pair is held across the trip to the system settings screen and read again in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingIndex = index;
        android.content.DialogInterface.OnClickListener onclicklistener = new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                default:
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                	break;
                	
                case DialogInterface.BUTTON_POSITIVE: 
                    // Opens the write-settings screen for this app's package; the pending pair
                    // stays set until the result arrives.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev674080.app1023586"));
                    // Request code 50 is what onActivityResult checks to resume the sound request.
                    startActivityForResult(intent, 50);
                	break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingIndex = -1;
                	break;
                }
            }
        };
        // Cancelling the dialog clears the pending pair, the same as the negative button.
        showPermissionDialog(getString(R.string.write_settings_permission_request), onclicklistener, new android.content.DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
    	boolean rc = true;
    	// Before API 23 there is no per-app write-settings permission, so true is returned.
    	if (Build.VERSION.SDK_INT >= 23) 
    		rc = Settings.System.canWrite(this);
    	return rc;
    }

    void showTrackInfo(final AudioItem item, final ResolvedItem result)
    {
        // Clearing these first marks the fetch as finished before the dialog swap is posted.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            // Posting to the handler moves the dialog work onto the handler's thread, so callers
            // on other threads can call this.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // A null result, or the same object ResolvedItem.empty() returns, gives only
                    // the item title and an empty status text, which hides that section.
                    if (result == null || result == ResolvedItem.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Title and song are joined by two line separators: item "Morning Show"
                        // with song "Song A" shows as "Morning Show", a blank line, then "Song A".
                        String s = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + s + s + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder stringbuilder = new StringBuilder();
                        // The status text is five lines: a status other than 0 shows online and 0
                        // offline, then current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        stringbuilder.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s);
                        stringbuilder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(s);
                        stringbuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(s);
                        stringbuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(s);
                        stringbuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                        trackInfoShoutcast = stringbuilder.toString();
                    }
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    // True when the uri is non-null and differs from lastBadHtml; a null uri counts as not new.
    private boolean isNewTrackInfo(String uri)
    {
        if (uri != null && !uri.equals(lastBadHtml))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        // Managed dialogs: each id is created once and prepared on every show; removeDialog(3)
        // elsewhere drops the progress dialog, so the next show builds a fresh one.
        switch (id)
        {
        case 2:
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
            // views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface di, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					showingTrackInfo = false;
				}
			}).create();
			break;

        case 3:
            // Indeterminate progress while the track info is fetched; the fetch itself starts in
            // onPrepareDialog.
            dialog = new ProgressDialog(this);
            ProgressDialog progressdialog = (ProgressDialog) dialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface di)
                {
                    // Cancelling acts only while a task runs; it cancels the task, drops the
                    // pending item and removes the dialog.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        
        default:
            dialog = super.onCreateDialog(id);
        	break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 fills the info views from the trackInfo fields; dialog 3 starts the fetch, so
        // each show of dialog 3 starts a new one.
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section below follows one rule: a non-empty value shows its heading, divider
            // and text, and an empty or null value hides all three.
            if (showingTrackInfo && trackInfoView != null)
            {
                // An empty or null title shows the track_has_no_title text rather than hiding the
                // title.
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textview.setText(trackInfoTitle);
                    }
                    else
                    {
                        textview.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view1 = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view1 = trackInfoView.findViewById(R.id.year_line);
                textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                view1 = trackInfoView.findViewById(R.id.description_line);
                textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview != null)
                    {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling earlier could be clamped to a shorter height.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview != null)
                    {
                        textview.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3)
        {
            // Dispatch on the item: a live stream gets the stream status task when its uri is new,
            // otherwise basic info; an asset gets AssetTrackInfoTask with an opened file
            // descriptor; anything else gets RemoteMetadataTask on its uri.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams take their own path and return before the metadata tasks below.
                if (item.source.isLiveStream())
                {
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // The listener object receives the status result for this item.
                        ShoutcastInfoTask statusTask = new ShoutcastInfoTask(new Audio585513_TrackDownloadListener(this, item));
                        trackInfoTask = statusTask;
                        statusTask.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    // ResolvedItem.empty() gives the title-only dialog.
                    showTrackInfo(item, ResolvedItem.empty());
                    return;
                }
                // Set again so the field still holds the item while the task runs.
                pendingTrackInfoItem = item;
                TrackInfoCallback resultlistener = new Audio585513_TrackInfoListener(this, item);
                // Assets are opened locally through getAssets().
                if (item.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(resultlistener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        // An asset path is "folder/file" when the playlist has a folder, e.g.
                        // "audio" + "/" + "a.mp3". With a null or empty folder, it is the bare
                        // file name.
                        // The playlist is still loading after a rotation.
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath;
                        if (folder == null || "".equals(folder))
                        {
                            assetPath = fileName;
                        }
                        else
                        {
                            assetPath = folder + "/" + fileName;
                        }
                        // openFd throws IOException for a missing asset or one that cannot be
                        // opened by descriptor, for example a compressed one, which the catch
                        // below handles.
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(assetPath)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // On failure the fetch state is cleared and a fallback runnable for the
                        // item is posted to the handler.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio585513_ShowTrackInfoTask(this, item));
                        }
                        return;
                    }
                }
                // Remote items are looked up through their uri.
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(resultlistener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    item.uri
                });
                return;
            }
            // No pending item, as when the dialog is shown again with nothing to fetch, posts the
            // failure runnable.
            if (handler != null)
            {
                handler.post(new Audio585513_TrackInfoFailure(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the code requestWriteSettings uses.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // With the settings permission now granted, the stored action continues to the
                // storage-permission step; if either stored value is -1 nothing resumes.
                if (pendingRequestCode != -1 && pendingIndex != -1)
                {
                    requestWritePermission(pendingRequestCode, pendingIndex);
                }
            }
            else
            {
                // Still no permission: the pending action is dropped.
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean isPhoneCapable()
    {
        // No TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean rc = true;
        if (telephonymanager != null && telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			rc = false;
		}
        return rc; 
    }

    // Asks SetRingtoneService to set track position as a ringtone, notification or alarm sound.
    // Each failed check shows a toast and stops.
    private void setAsSound(int position, int type)
    {
        // Checks run in this order: storage mounted, playlist present, valid item, not a live
        // stream, phone capability for ringtones.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							new Object[] { getSoundTypeName(type) }),
					Toast.LENGTH_LONG).show();
			return;
		}
        if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
        AudioItem audioItem;
        // An index outside the playlist gives the same toast as a missing item.
        if (playlist.isValidIndex(position))
            audioItem = playlist.getItem(position);
        else
            audioItem = null;
        if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
        if (audioItem.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							new Object[] { getSoundTypeName(type) }),
					Toast.LENGTH_LONG).show();
			return;
		}
        // Only the ringtone type needs telephony; notification and alarm sounds pass this check on
        // any device.
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
        	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        	return;
        }
		// The service gets the item, the playlist's asset folder and the RingtoneManager type; its
		// result comes back as RINGTONE_SET or ERROR broadcasts.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
    }

    // Maps a ringtone, notification or alarm sound type to its display name. Any other value
    // throws IllegalArgumentException.
    private String getSoundTypeName(int type)
    {
    	// rc is null only until a case sets it; the default case throws instead.
    	String rc = null;
    	
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		rc = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		rc = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		rc = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: "+type);
    	}
        return rc;
    }

    private String getNowPlayingText(AudioItem audioitem)
    {
    	// Builds "title (artist, album, year)" with only the parts that are present, then appends
    	// the uri for remote items. With title T, album B and year Y only, the text is "T (B, Y)";
    	// with just T it is "T". A missing title uses the uri alone.
    	StringBuilder text = new StringBuilder();
    	String nowPlaying = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }
                else
                {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }
                else
                {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                else
                {
                    hasYear = false;
                }
                // The parenthesis opens only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear)
                {
                	text.append(title).append(" (");
                    if (hasArtist)
                    {
                    	text.append(artist);
                        if (hasAlbum)
                        {
                        	text.append(", ").append(album);
                        }
                        if (hasYear)
                        {
                        	text.append(", ").append(year);
                        }
                    }
                    else if (hasAlbum)
                    {
                    	text.append(album);
                        if (hasYear)
                        {
                        	text.append(", ").append(year);
                        }
                    }
                    else if (hasYear)
                    {
                    	text.append(year);
                    }
                    text.append(")");
                }
                else
                {
                	text.append(title);
                }
                // The uri of a remote item follows after a space.
                if (audioitem.isRemote())
                {
                    if (text.length() > 0)
                    {
                    	text.append(" ");
                    }
                    text.append(audioitem.uri);
                }
            }
            else
            {
                // With no title, the uri stands in; the uri is not repeated for remote items here.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                {
                    // use the URI as fallback
                    text.append(audioitem.uri);
                }
            }
            nowPlaying = text.toString();
        }
        // The result is always wrapped in listening_to; a null item gives listening_to with an
        // empty string.
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
            // Play hands our playlist to the service and starts the local current index, or 0
            // without a playlist.
            case R.id.play:  
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The local variable shadows the field only for this case.
                    Playlist playlist = this.playlist;
                    int i;
                    if (playlist != null)
                    {
                        i = playlist.getCurrentIndex();
                    }
                    else {
						i = 0;
					}
                    intent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", i);
					intent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            	break;
            case R.id.pause:
                if (audioService != null)
                {
                    // Pause and stop go to the service whatever playlist it holds.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            	break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            	break;
            case R.id.prev:  
				// With the service on this playlist, previous and next go to the service;
				// otherwise only the local current index moves and the list redraws.
				if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Moving locally changes which track play will start, without starting
                    // anything.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            	break;
            case R.id.next:
				if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null)
                    {
                        adapter1.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            	break;
            // Toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode counts as on.
            case R.id.indicator_shuffle: 
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat: 
            {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast
				// at each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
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
            break;
            }
        }
    }

    void showRefreshing()
    {
        // With the menu built, the spinner shows at once; otherwise the request is remembered for
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } 
        else
        {
            // Stored so onCreateOptionsMenu can replay the spinner later.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshing()
    {
        // Clearing the flag also cancels any spinner still waiting for the menu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updateControls()
    {
        // The bar is looked up again on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Live values are shown only when the service plays this playlist; otherwise
            // everything is reset to the stopped look and the list redraws.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service only when no title view is cached,
                    // no status is stored, or the status is the no_track placeholder, so a title
                    // set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int i = audioService.getPosition();
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormat.format(i));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    i = audioService.getDuration();
                    if (i != -1)
                    {
                        setTotalTime(TimeFormat.format(i));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call; only user drags with a bound service
                // react.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
                    {
                        // A drag always updates the label, but the service seeks only while it
                        // plays this playlist.
                        if (flag && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormat.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not playing this playlist: bar disabled and zeroed, play shown, times "0:00",
                // title no_track and the blink stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylistFile(long maxAge)
    {
        // Requests a load of "Audio585513_playlist.json" with the given max age; the result comes
        // back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.action.LOAD", null, this, Audio585513_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME", "Audio585513_playlist.json");
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        // Requests a save to the same file name the loads use.
        Intent intent = new Intent("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.action.SAVE", null, this, Audio585513_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME", "Audio585513_playlist.json");
        // The manager reads the playlist from its static slot, so it is set before startService.
        Audio585513_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service is on this playlist; exactly one of the
        // two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            // SEQUENTIAL and unknown modes reset the icon and use the accent color.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;

            // SHUFFLE keeps the current icon and switches to primaryColor to mark the mode as on.
            case SHUFFLE:
                imagebutton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null)
        {
            // OFF and unknown modes use the plain repeat icon with accentColor; ONE_TRACK uses the
            // repeat-one icon and ALL_TRACKS the plain icon, both with primaryColor.
            switch (repeatMode)
            {
            case OFF: 
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;

            case ONE_TRACK: 
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;

            case ALL_TRACKS: 
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ContextColors.getColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
            	break;
            }
        }
    }

    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            // Built once with an empty text; later calls only change its text.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void setTotalTime(String s)
    {
        // Looked up lazily and kept, since onStop does not clear this view.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTime(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s)
    {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = s;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    void startBlinking()
    {
        // Needs both the blinker and the label; before setCurrentTime first finds the label, this
        // does nothing.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // True only with a bound cache service, a non-empty file name and a file at the path the
        // service gives for it.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.beginSync runs before the lists are compared and updated.
                Playlist.beginSync();
                // When the service list matches the current local list, index repair is skipped.
                // Otherwise only a service list that is the same as the new one is handled, and
                // any other list returns early without changing the service.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept if its item equals the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            // Two lookups, because an item may compare unequal after reload while
                            // keeping its uri.
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioitem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the index could not be repaired.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always takes the new list here, unless the early return above was taken.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Assigned before execute; doInBackground and onPostExecute read all state through it.
         */
        Audio585513 activity;
        
        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is a Boolean; a cancelled task or no change leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        // Brings the cache states of the playlist items in line with the player and the files on disk.
        @Override
        protected final Object doInBackground(Object params[])
        {
            // Reads shared activity state from the worker thread without locking.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Two CacheSettings values: whether cached files are verified, used here as
                // cacheEnabled, and whether queued downloads resume.
                boolean cacheEnabled = CacheSettings.verifyCachedFiles();
                boolean autoDownload = CacheSettings.resumeQueuedDownloads();
                if (activity.audioService != null)
                {
                    // isPlaying means the service holds this playlist; otherwise AudioItem.empty()
                    // stands in for the current item.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.matches(currentItem);
                            // Only tracked uris get the file checks below.
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheitem = activity.cacheService.getCacheItem(uri);
                                // A local item stays pinned only while caching is on and its file
                                // exists; otherwise it is unpinned.
                                if (cacheitem.local)
                                {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheitem.fileName)))
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheitem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A downloaded item whose file exists is pinned; a missing
                                    // file or disabled caching sets it back to NONE.
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheitem.fileName))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // With resuming on, queued items that are downloadable and not
                                // live streams are downloaded again.
                                CacheItem.CacheItemStatus status = cacheitem.status;
                                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (audioitem.isDownloadable() && !audioitem.source.isLiveStream())
                                    {
                                        activity.cacheService.download(audioitem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!isPlaying || !isCurrent))
                                {
                                    // A PLAYING or STREAMING status on anything other than the
                                    // current track of this playlist is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: streaming, playing or
                            // paused; a stopped service leaves it unchanged and skips the changed
                            // flag.
                            if (isPlaying && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                }
                                else
                                {
                                    // Neither playing nor paused, so the loop moves on without
                                    // marking a change.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the local and downloaded checks run; playback states
                    // are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheitem = activity.cacheService.getCacheItem(uri);
                                if (cacheitem.local)
                                {
                                    // A local file still valid needs no change, so continue skips
                                    // the changed flag.
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheitem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                }
                                else
                                {
                                    // Items that are neither local nor downloaded are skipped.
                                    if (cacheitem.status != CacheItem.CacheItemStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheitem.fileName))
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean is unboxed in onPostExecute.
            return new Boolean(changed);
        }
    }

    // Handles the manager's broadcasts: a loaded or expanded list replaces the local one, not
    // loaded starts an expansion, and an expansion error hides the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean giveToService;
            String action;
            // The action decides the branch; PLAYLIST_SAVED needs no work.
            action = intent.getAction();
            if ("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local playlist is replaced. The service gets the new list
                // directly only when it is bound and has no playlist or holds one equal to the old
                // local list.
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist))
                {
                    giveToService = false;
                }
                else
                {
                	giveToService = true;
                }
                // The stored modes are applied to the incoming list, overriding whatever it
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio585513_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService runs before updateAdapter, so pending auto-play sees
                    // the list the service holds.
                    attachPlaylistToService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again right away; the expanded branch skips this
                    // because the expand request asked the manager to save after expanding.
                    savePlaylistFile();
                    if (giveToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else
            {
            	// A file that could not be loaded triggers a full expansion from the resource
            	// arrays.
            	if ("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            		expandPlaylist();
            	} else
                if ("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                    if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                    {
                        giveToService = false;
                    }
                    else
                    {
                        giveToService = true;
                    }
                    // Same steps as the loaded branch, minus the save and the control refresh, and
                    // ending with the spinner hidden.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist newPlaylist = Audio585513_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null)
                    {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        attachPlaylistToService(playlist);
                        updateAdapter();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        if (giveToService)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.resumePosition = 0;
                        }
                    }
                    // The spinner hides even when the manager had no list to hand over.
                    hideRefreshing();
                }
                else
                {
                	// ERROR carries a PlaylistStatus name; valueOf throws IllegalArgumentException
                	// for anything else.
                	if (!"com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                		if ("com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.broadcast.ERROR".equals(action))
	                    {
	                        String status = intent.getStringExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.STATUS");
	                        if (status != null)
	                        {
	                            // Only ERROR_EXPANDING reacts, by hiding the spinner; save and
	                            // load errors are ignored.
	                            switch (PlaylistStatus.valueOf(status))
	                            {
	                            case ERROR_SAVING:
	                            	break;

	                            case ERROR_LOADING:
	                            	break;
	                            	
	                            case ERROR_EXPANDING:
	                                hideRefreshing();
	                            	break;
	                            	
						        default:
						        	break;
	                            }
	                        } 
	                    }
                	} 
                }
            }
        }
    }

    // Mirrors service broadcasts onto the controls, but only while the service plays this
    // playlist.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts for another playlist are dropped before the action is read.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev674080.app1023586.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter1;
                // The STATE extra is a State name; valueOf throws for a null or unknown name.
                switch (AudioService.State.valueOf(state))
                {
                case Playing: 
            		updateControls();
                    updatePlayPauseButtons(true);
                    startBlinking();
                    break;

                case Preparing: 
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Stopped: 
                    // A stop may arrive after onStop cleared the field, so the bar is looked up
                    // again here.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    startBlinking();
                    // A stop clears a real title but leaves the no_track placeholder in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                	break;

                // A pause starts the blink; playing, preparing and stopped states stop it.
                case Paused: 
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                	break;

                default:
                    break;
                }
                // The list redraws after every state change so row icons follow the player.
                adapter1 = recyclerView.getAdapter();
                if (adapter1 != null)
                {
                    adapter1.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev674080.app1023586.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null)
                {
                    int i = intent.getIntExtra("com.mivorio.dev674080.app1023586.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormat.format(i));
                }
            }
            else if ("com.mivorio.dev674080.app1023586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.NOW_PLAYING_TEXT");
                String title;
                // Empty text shows no_track. Non-empty text is ignored while the service is
                // stopped and a real title is shown, giving an empty title; in every other case
                // the text is shown.
                if (text == null || text.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    title = text;
                    if (audioService != null)
                    {
                        // Example: stopped service, statusText "Song", new text "Next" gives the
                        // title "".
                        if (audioService.getState() == AudioService.State.Stopped)
                        {
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    title = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if (!"com.mivorio.dev674080.app1023586.broadcast.TRACK_CHANGED".equals(action))
            {
                // TRACK_CHANGED is skipped; ERROR shows its message as the title when one is
                // given.
                if ("com.mivorio.dev674080.app1023586.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();
        	if (!"com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_SET".equals(action))
            {
				"com.mivorio.dev674080.app1023586.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
