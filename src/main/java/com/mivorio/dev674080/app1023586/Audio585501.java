/*
 * Runs a track-list screen that shows a playlist in a RecyclerView and drives playback through a
 * bound AudioService. The playlist is either built at once from resource arrays or requested from
 * Audio585501_PlaylistManager, whose load, expand and error results come back as local broadcasts
 * and are handed on to the service with its current track kept. onStart binds the service and
 * registers three receivers; onStop saves, unbinds and unregisters them; onServiceConnected
 * reconciles the two playlists and runs any pending auto-play. Service broadcasts drive the
 * play/pause buttons, seek bar, time texts and title, while shuffle and repeat modes live in
 * SharedPreferences and are copied onto both playlists. A per-track context menu leads to a
 * track-info dialog filled by background tasks, to setting system sounds behind permission
 * prompts, and to sharing and cache actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio585501 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * Delegates to the one static helper shared by every instance of this activity, passing this
     * activity and a fixed key; the answer comes entirely from that helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Static, so a single helper instance serves every instance of this activity, including the
     * new one created after a rotation.
     */
    private static MivorioActivity.ParentHelper parentResolver = new MivorioActivity.ParentHelper();

    /**
     * Reads a string-array resource on every call rather than caching it, so the names always
     * follow the current resources.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Reuses the same string resource that onCreate puts in the toolbar, so the analytics title
     * and the visible title stay the same text.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585501_activity_title);
    }

    /**
     * Inner, non-static receiver so it can reach the activity's fields directly. onStart registers
     * it with LocalBroadcastManager and onStop unregisters it and nulls the field, so it only runs
     * while the activity is started and a new instance is made for each start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the bound service is playing this activity's
            // playlist, so playback started from another list cannot move this screen's seek bar,
            // title or buttons.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            // update the UI based on the broadcast received...
            if ("com.mivorio.dev674080.app1023586.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of an AudioService.State constant; valueOf below
                // throws on a null or unknown name, so the sender must always fill this extra.
                String stateStr = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.STATE");
                intent.getIntExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);

                AudioService.State newState = AudioService.State.valueOf(stateStr);
                switch (newState) {
                    // Preparing shows the pause button at once and rewinds the bar and time to
                    // zero, so the controls react before the first position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true only shows the pause button if updatePlayPauseButtons also
                        // finds the service on this playlist, which the guard above already
                        // ensured.
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast arriving before
                        // updatePlaybackUi has run again has to look the view up itself.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetProgressBlink();
                        // The title is cleared only when it is not already the no-track string, so
                        // a "no track" message stays visible instead of being blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi re-reads duration and position from the service and
                        // posts progressUpdater, which then repeats once a second while the
                        // service reports playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // The paused time text blinks until resetProgressBlink runs on the next
                        // Preparing, Stopped or Playing broadcast.
                        startProgressBlink();
                        break;

                    default:
                        break;
                }

                // update the now playing indicator...
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The position is used both as seek bar progress and as time text, so it must be in
            // the same unit as getDuration, which updatePlaybackUi uses for the bar's maximum.
            if ("com.mivorio.dev674080.app1023586.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev674080.app1023586.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }

            if ("com.mivorio.dev674080.app1023586.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is replaced by the no-track string, so the title never
                // goes blank from this broadcast alone.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.State newState = audioService.getState();
                    // Mirrors the Stopped branch above: once stopped, a new text is shown as empty
                    // unless the title already reads no-track. Example: state Stopped, title "Song
                    // A", new text "Song B" gives an empty title.
                    if (newState == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
                return;
            }

            if ("com.mivorio.dev674080.app1023586.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev674080.app1023586.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot; a null message leaves the current title
                // untouched.
                String msg = intent.getStringExtra("com.mivorio.dev674080.app1023586.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev674080.app1023586.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio585501_PlaylistManager: a loaded or expanded list replaces the
     * activity's playlist, a failed load falls back to expansion, and errors stop the refresh
     * spinner when they concern expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // list with the old playlist: the service is only repointed when it had no list or
                // was already playing this screen's list.
                final boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Read from preferences before the swap so the incoming list takes the user's
                // current modes rather than whatever modes it was stored or built with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static field; null means nothing
                // arrived and the screen is left as it was.
                Playlist newPlaylist = Audio585501_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field swap, so syncServicePlaylist sees the new list both as
                    // its argument and as this activity's playlist; it moves the service's current
                    // track across to the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Persists the list straight away; savePlaylist also republishes the same
                    // object through the manager's static setter before starting it.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // Zeroed every time this activity hands the service a playlist, here and
                        // in playTrack, onClick and syncServicePlaylist.
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    // A list reloaded while the service is paused on it gets the time blink back,
                    // as onServiceConnected does after binding.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        AudioService.State newState = audioService.getState();
                        if (newState == AudioService.State.Paused) {
                            startProgressBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the activity asks the manager to build one
                // from the resource arrays instead; the EXPANDED branch below then receives it.
                expandPlaylist();
            } else if ("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as the loaded case, but without saving here, because
                // expandPlaylist already asked the manager to save after expanding, and without
                // the playback refresh.
                final boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio585501_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when no list arrived, so the spinner started by expandPlaylist always
                // stops once expansion reports back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant, so the
                    // manager must send one of its constant names in this extra.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion stops the spinner, since expansion is the
                            // only request that starts it.
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to install the layout; onCreate then expects the
        // music_controls stub and the recycler view inside it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int activeColor) {
        // A swatch of -1 means none was found, so the control bar keeps its background; the active
        // colour is applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Passing -1 makes applyColors derive the colour from the toolbar theme instead. Example:
        // swatch -1 with active colour C leaves the bar unchanged and tints buttons with C.
        applyColors(activeColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585501_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music_controls layout on first creation, after which the
            // play, pause, prev, next and indicator buttons below can be found.
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button may already be cached; every control sends its clicks to this activity's
        // onClick, which dispatches on the view id.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes never change the recycler's own size, which lets it skip relayout of its
        // container when rows change.
        recyclerView.setHasFixedSize(true);

        // Kept in a field because saveListState reads the first fully visible row from it and
        // refreshPlaylistView scrolls it back to that row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            // -1 marks no share source chosen yet; the default station id is what the share
            // actions name when they have no track text.
            shareSourceId = AppInfo.getDefaultStationId(this);
        }

        // restore state after rotate...
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            wasGettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            // A saved pending item means a lookup was running; onPrepareDialog for the progress
            // dialog starts it again from this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingItem != null) {
                wasGettingTrackInfo = true;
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
                // Puts the restored status text back into the title view at once, so the title
                // survives rotation before the service reconnects.
                setTrackTitle(statusText);
            }
            // Restored so a refresh spinner requested before the rotation is started again once
            // onCreateOptionsMenu finds the refresh item.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for start parameters
        Intent startingIntent = this.getIntent();
        if (startingIntent != null) {
            // -1 means no track to auto-play; refreshPlaylistView or onServiceConnected consume
            // the index, whichever finds both a playlist and a service first.
            this.autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);

            startingIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading (for example a load started before a rotation), no
        // second request is sent and the result is awaited through the receiver.
        boolean loadVolatilePlaylist = !Audio585501_PlaylistManager.isLoading(this);
        if (loadVolatilePlaylist) {
            // Expandability is decided from the track type and file arrays; an expandable list is
            // produced by the manager service, any other list is built here synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585501_track_types, R.array.Audio585501_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillisecs = 0;
                if (!showingTrackInfo && !wasGettingTrackInfo) {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, the same value onRestart passes
                    // directly; zero is passed instead when track-info state was restored.
                    maxAgeMillisecs = 1000 * 60 * 60 * 24; // 24 hours
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable list is built straight from the four resource arrays, with the
                // same path, type and owner that expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio585501/playlist_1023586_674080_585501";
                builder.addTracks(this, R.array.Audio585501_track_files, R.array.Audio585501_track_titles, R.array.Audio585501_track_descriptions, R.array.Audio585501_track_types);
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                this.refreshPlaylistView();
            }
        } else {
            // After a rotation the saved flags already hold; only a fresh start while the manager
            // is loading has to recompute them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585501_track_types, R.array.Audio585501_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio585501_PlaylistManager.isExpanding(this)) {
                // startRefreshAnimation only records the request while the menu does not exist
                // yet; onCreateOptionsMenu starts the spinner later.
                this.startRefreshAnimation();
            }
        }

        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The same content-ad call runs again from onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived colours now; onToolbarSwatchReady may repaint later with colours
        // taken from a swatch.
        applyColors(-1);
    }

    /**
     * Picks the active colour (from the override or the toolbar theme's foreground) and an
     * inactive colour (the theme's secondary colour for it), then tints the controls. A real
     * colour that equals -1 cannot be passed as an override, since -1 selects the theme path.
     */
    private void applyColors(final int activeColorOverride) {
        if (activeColorOverride == -1) {
            final int toolbarTheme = ContextColors.getResourceId(this, R.attr.toolbar_theme);
            // A missing toolbar theme attribute yields 0, and then activeColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                activeColor = ContextColors.getForegroundColor(ContextColors.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = activeColorOverride;
        }

        // set button colors
        inactiveColor = activeColor;

        final int theme = ContextColors.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ContextColors.getSecondaryColor(ContextColors.getThemedContext(this, theme), activeColor);
        }

        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) this.findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator give them the active tint when their mode is on.
        iv = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Lower-cases the fixed prefix and appends "_event", returning "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    @Override
    protected void onStart() {
        // onStart binds the service, registers the receivers and refreshes the controls; onStop
        // undoes the first two steps.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // audioServiceBinding blocks a second bind while the first connection is still pending;
        // onServiceConnected sets audioServiceBound and onStop clears both flags.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev674080.app1023586.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the reference arrives later in
            // audioServiceConnection.onServiceConnected.
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register for player broadcasts
        if (audioServiceReceiver == null) {
            // One receiver per source; the null check makes registration happen once per start,
            // since onStop nulls each field after unregistering it.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674080.app1023586.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674080.app1023586.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674080.app1023586.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674080.app1023586.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674080.app1023586.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674080.app1023586.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // audioService is kept across onStop, so this refresh may still use the previous
        // connection's reference until onServiceConnected replaces it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built lists are refreshed on return: an expanded status re-expands, a saved
        // status reloads with a 24-hour maximum age, any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio585501_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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

        // Saves the scroll position and player state in this activity's own preferences before the
        // screen may be torn down.
        saveListState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change, which runs after onPause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is only saved when the manager is idle, so a save never starts while a load or
        // expansion is still running.
        if (playlistExpandable && !Audio585501_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelling makes the task skip its onPostExecute redraw, so it cannot touch views
            // after the activity has stopped.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only when bound avoids an IllegalArgumentException for a connection that was
        // never requested; a bind still in flight is released too. Both flags reset so onStart
        // binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // Each receiver is unregistered and nulled, which makes onStart register a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared view references are looked up again on next use; a null trackTitleView also
        // makes updatePlaybackUi refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        this.stopRefreshAnimation();
        // onServiceConnected blinks again after the next start if the track is still paused.
        resetProgressBlink();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track-info task and drops the pending item and the service reference
        // before the base class tears the activity down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // True from here until the next onPause, so onDestroy during a configuration change can
        // tell that the activity is being recreated.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running; onCreate reads its presence as
        // a sign that track info was being fetched.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the dialog is showing;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // These keys mirror the reads in onCreate; a key renamed on one side only is silently read
        // back as null or false.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Seeds the manager's static current playlist with an empty list carrying path, type, modes
     * and owner, then sends the resource array ids and file name so the manager fills, saves and
     * broadcasts it back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Uses the application context so the request does not hold on to this activity.
        final Intent playlistIntent = new Intent(
                "com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio585501_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio585501/playlist_1023586_674080_585501";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // Must be published before startService, since the manager reads this static list when it
        // handles the intent.
        Audio585501_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent
                .putExtra(
                        "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio585501_track_files);
        playlistIntent
                .putExtra(
                        "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio585501_track_titles);
        playlistIntent
                .putExtra(
                        "com.mivorio.dev674080.app1023586.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio585501_track_descriptions);
        playlistIntent
                .putExtra(
                        "com.mivorio.dev674080.app1023586.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio585501_track_types);
        playlistIntent.putExtra(
                "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME",
                "Audio585501_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist itself.
        playlistIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistIntent);

        // The spinner stops when the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        this.startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, then starts a pending
     * auto-play if the service is already connected; otherwise onServiceConnected does the
     * auto-play.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as the track click listener and as
            // the context-menu listener.
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio585501));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by saveListState; 0 when nothing was stored yet.
            final int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }

        if (playlist != null && audioService != null) {
            // The requested track only plays if the service is stopped or paused on another list,
            // so a track already playing or paused on this list is not restarted.
            if (autoPlayTrack >= 0) {
                // also start playback...
                final Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed whether or not playback started, so the auto-play request fires at most
                // once. Example: index 3 with the service paused on this list leaves playback as
                // is and sets -1.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // also start playback...
                final Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so pendingAutoPlay is left as it is.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The activity's list moves its cursor first, so the row highlight and the index sent
            // to the service agree.
            playlist.setCurrentIndex(index);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView
                .getAdapter();
        AudioItem selectedTrack = null;

        if (adapter != null) {
            // The item is taken from the adapter, so the adapter must hold the same list as this
            // activity's playlist for the index to match.
            selectedTrack = (AudioItem) adapter.getItem(index);
        }

        if (selectedTrack == null) {
            return;
        }

        if (audioService != null) {
            // copy the play queue to make sure tracks are reflected correctly
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setCacheEnabled(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", index);

            startService(playIntent);
            // Forces setTrackTitle to look the view up again and updatePlaybackUi to refresh the
            // title from the service.
            trackTitleView = null;
            // When no connection exists yet the play intent is also used to bind;
            // onServiceConnected then refreshes the controls instead of the else branch.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service, the activity's playlist, the indicator and the preferences;
     * commit writes synchronously, so getRepeatMode reads the new value immediately.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * In SHUFFLE mode the activity's list is reshuffled at once; choosing SEQUENTIAL only changes
     * the mode flag here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order does not already match the
                // list just shuffled, so a list shared by both is not shuffled twice; without an
                // activity list it is always reshuffled.
                boolean needsShuffle = (playlist != null) ? !svcPlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * A named file shared by every instance of this activity, separate from getPreferences, which
     * holds the scroll row and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_FILENAME, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Preferences default to OFF's name, so the fallback chain below only runs when no preferences
     * object is returned. Example: nothing stored gives "OFF" and so OFF; a stored name that is
     * not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeStr = prefs.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeStr);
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

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default name; the playlist and service
     * fallbacks only apply when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeStr = prefs.getString(
                    PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeStr);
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

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as row 0.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }

            SharedPreferences preferences = this
                    .getPreferences(android.content.Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        // The player state and current index are written only when a playlist
                        // exists; the scroll row is written either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; refreshMenuItem is what start- and
        // stopRefreshAnimation expand and collapse.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Replays a spinner request made before the menu existed, such as one from
                // onCreate or one restored after rotation.
                this.startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries always follow
        // the stored preferences.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem miMode = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                miMode = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (miMode != null) {
                    miMode.setChecked(true);
                }
            }
        }

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem miMode = null;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        miMode = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        miMode = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        miMode = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (miMode != null) {
                    miMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String messageText = "";
                // With a prepared service the text comes from its now-playing text plus the URI
                // for remote items; otherwise from the activity's current item, if any.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService
                            .getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrackObject = audioService
                            .getCurrentItem();
                    if (currentTrackObject != null) {
                        boolean showUri = currentTrackObject
                                .isRemote();
                        if (showUri) {
                            if (messageText.length() > 0) {
                                messageText += " ";
                            }
                            messageText += currentTrackObject.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // formatNowPlaying always wraps its result in the listening_to string, so the
                    // station fallback below mostly covers a service with empty or no-track text.
                    messageText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (messageText.length() == 0) {
                    // Falls back to naming the share source chosen in onCreate.
                    String appName = AppInfo.getStationName(this, this.shareSourceId);
                    messageText = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        messageText);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the scroll row first so refreshPlaylistView can restore it when the
                // expanded list arrives.
                this.saveListState();
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle choices leave handled false, so the item is also passed to the base
                // class.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices act only when a playlist exists; otherwise the item falls through
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
        }
        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * True only when a service is bound, this activity has a playlist and that playlist isSameAs
     * the service's; most control updates and broadcast handling depend on it.
     */
    private boolean isServicePlayingPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSameAs(audioService
                .getPlaylist())) {
            // user is playing a different list or none
            return false;
        }
        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        // An invalid index leaves the menu empty, which cancels the context menu.
        if (playlist == null || !playlist.isValidIndex(index)) {
            // no track selected
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // The group id names the action and the item id carries the track index, which
            // onContextItemSelected reads back.
            menu.add(MENU_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneMenuEnabled) {
            // The ringtone entry appears only on devices that report a phone type.
            if (hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (this.notificationMenuEnabled) {
            menu.add(MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmMenuEnabled) {
            menu.add(MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled) {
            menu.add(MENU_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 comes from items without an id, which are left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_SHOW_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(
                            itemId);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();
                        // Stored before showDialog because onPrepareDialog for the progress dialog
                        // reads it to start the lookup.
                        pendingItem = selectedItem;

                        showDialog(3);
                    }
                }
                break;

            case MENU_SET_RINGTONE:
                if (this.ringtoneMenuEnabled) {
                    // From API 23 the settings-write permission is granted on a system screen
                    // first; the storage-permission step follows in setSystemSoundWithPermission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(MENU_SET_RINGTONE, itemId);
                    } else {
                        this.setSystemSoundWithPermission(MENU_SET_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (this.notificationMenuEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(MENU_SET_NOTIFICATION, itemId);
                    } else {
                        this.setSystemSoundWithPermission(MENU_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_SET_ALARM:
                if (this.alarmMenuEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.canWriteSettings()) {
                        this.requestWriteSettingsPermission(MENU_SET_ALARM, itemId);
                    } else {
                        this.setSystemSoundWithPermission(MENU_SET_ALARM, itemId);
                    }
                }
                break;
            case MENU_SHARE_TRACK:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // formatNowPlaying never returns empty text for an item, so the
                            // fallback below only matters if the listening_to resource is empty.
                            String messageText = formatNowPlaying(selectedItem);
                            if (messageText.length() == 0) {
                                String appName = AppInfo.getStationName(this, this.shareSourceId);
                                messageText = getString(R.string.listening_to, appName);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case MENU_PLAY_TRACK:
            case MENU_PLAY_GROUP:
                this.playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_PAUSE_TRACK:
                // Pause and stop act only on the service's current track, and only when the
                // service plays this activity's list.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService
                        .getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;

            case MENU_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService
                        .getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;

            case MENU_CACHE_AND_PLAY_TRACK:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(
                            itemId);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            // Live streams are never cached; only downloadable, non-live items get
                            // queued.
                            if (!selectedItem.source.isLiveStream()) {
                                // queue and cache track, play it when it's cached
                                final int requestCode = RequestCodes.next();
                                String title = selectedItem.title;
                                Intent cachedFileReadyIntent = new Intent("com.mivorio.dev674080.app1023586.audio.action.PLAY", null, this, AudioService.class);
                                cachedFileReadyIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TRACK_INDEX", itemId);
                                cachedFileReadyIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    cachedFileReadyIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_ID", playlist.id);
                                }
                                cachedFileReadyIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_MANAGER_PREFIX", Audio585501_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    cachedFileReadyIntent.putExtra("com.mivorio.dev674080.app1023586.extra.TITLE", title);
                                }

                                Intent playlistLoadIntent = Audio585501_PlaylistManager.createLoadIntent(this, "Audio585501_playlist.json");
                                // The service receives a ready-made reload request for the saved
                                // playlist file, which it can send when it plays the cached track.
                                cachedFileReadyIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                                final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, cachedFileReadyIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download request goes out as a DOWNLOAD intent carrying the
                                    // autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(selectedItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent cacheDownloadService = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheDownloadService.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", selectedItem.uri);
                                        cacheDownloadService.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", true);
                                        cacheDownloadService.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(cacheDownloadService);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            case MENU_DELETE_TRACK:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(
                            itemId);
                    if (selectedItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheDeleteService = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteService.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", selectedItem.uri);
                            startService(cacheDeleteService);
                        }
                    }
                }
                break;

            case MENU_CACHE_TRACK:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(
                            itemId);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.source.isLiveStream()) {
                                // queue and cache track, don't play when cached
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri);
                                } else {
                                    Intent cacheDownloadService = new Intent("com.mivorio.dev674080.app1023586.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheDownloadService.putExtra("com.mivorio.dev674080.app1023586.extra.FROM_URI", selectedItem.uri);
                                    cacheDownloadService.putExtra("com.mivorio.dev674080.app1023586.extra.AUTOPLAY", false);
                                    startService(cacheDownloadService);
                                }
                            }
                        }
                    }
                }
                break;

            case MENU_CANCEL_CACHE_REQUEST:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (this.playlist != null && cacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(
                            itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case MENU_RESET_CACHE_AND_PLAY_POSITION:
                if (audioService != null && this.playlist != null) {
                    boolean handled = false;
                    // For the track the service is playing from this list the player also seeks to
                    // zero; for any other track only the stored progress is cleared.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(this.playlist.getLocation(itemId), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(this.playlist.getLocation(itemId), 0);
                        handled = true;
                    }

                    // Rows are redrawn only when something was reset, so a missing cache service
                    // on a non-current track changes nothing on screen.
                    if (handled) {
                        RecyclerView.Adapter rcAdapter = recyclerView.getAdapter();
                        if (rcAdapter != null) {
                            rcAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void setSystemSoundWithPermission(int menuGroupId, int itemId) {
        // The pending fields carry the request across the asynchronous permission prompts; the
        // menu group id doubles as the permission request code so onRequestPermissionsResult can
        // map it back to a sound type.
        this.pendingRequestCode = menuGroupId;
        this.pendingTrackIndex = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String promptString = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code because this listener runs later, after the
                                // prompt.
                                ActivityCompat.requestPermissions(Audio585501.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so no later permission
                                // result acts on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(promptString, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroupId);
            }
        } else {
            // With storage permission already granted the sound is set now, using the index just
            // stored, and the pending request is cleared.
            switch (menuGroupId) {
                case MENU_SET_RINGTONE:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_SET_NOTIFICATION:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_SET_ALARM:
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or outside
     * touches go to the cancel listener.
     */
    private void showConfirmDialog(final String promptString, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder promptB = new AlertDialog.Builder(this);

        promptB.setMessage(promptString);
        promptB.setPositiveButton(android.R.string.ok, listener);
        promptB.setNegativeButton(android.R.string.cancel, listener);
        promptB.setOnCancelListener(cancelListener);
        promptB.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_RINGTONE: {
                // An empty result array, as from an interrupted request, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including codes this activity did not issue.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package; onActivityResult resumes from the
     * pending fields when that screen returns with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int menuGroupId, int itemId) {
        this.pendingRequestCode = menuGroupId;
        this.pendingTrackIndex = itemId;
        String promptString;
        promptString = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev674080.app1023586"));
                        Audio585501.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(promptString, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 the setting needs no runtime grant, so true is returned.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called when a lookup finishes: it clears the task and pending item at once, then posts the
     * dialog swap to the main-thread handler so it can be called from any thread.
     */
    void showTrackInfo(final AudioItem selectedItem, final ResolvedItem result) {
        // done, we have the result
        trackInfoTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                // Compared by reference with ResolvedItem.empty(); a null or empty result shows
                // only the item title and leaves the stream section empty, which hides it.
                if (result == null || result == ResolvedItem.empty()) {
                    trackInfoTitle = selectedItem.title;
                    trackInfoShoutcast = "";
                } else {
                    final String lineSeparator = System.getProperty("line.separator");
                    // Example: title "Song" and resolved song title "Live" give "Song", two line
                    // separators, then "Live".
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = selectedItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                    } else {
                        trackInfoTitle = selectedItem.title;
                    }
                    // The stream block puts online or offline, current and unique listeners, peak,
                    // maximum and bitrate each on its own line, using the platform's line
                    // separator.
                    trackInfoShoutcast = getString(result.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // Artist, album and year are always cleared here, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = selectedItem.description;
                trackInfoScrollY = 0;
                // Set before showDialog so onPrepareDialog fills the dialog, and saved on rotation
                // so it is refilled afterwards.
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastHtml(selectedItem.uri);
            }
        });
    }

    /**
     * Volatile because it is compared in differsFromLastHtml and may be touched by other threads;
     * it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; saved as a parcelable so the lookup can restart after
     * rotation.
     */
    AudioItem pendingItem;

    /**
     * Null URLs never differ; otherwise any URL other than lastBadHtml does. Example: lastBadHtml
     * null and url "x" gives true.
     */
    private boolean differsFromLastHtml(String url) {
        boolean differ = false;
        if (url != null) {
            differ = !url.equals(lastBadHtml);
        }
        return differ;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater
                        .from(this);
                // Inflated once per dialog creation and kept, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Closing the dialog either way clears the flag so it is not shown
                                // again after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                // The progress dialog has no known length; it stays until showTrackInfo removes it
                // or the user cancels.
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the lookup and removes the dialog so the next
                                // request creates a fresh one; with no running task the dialog is
                                // left to close on its own.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs before every showing of a managed dialog, including the re-show after rotation, so
        // it fills the info dialog and starts the info lookup.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text are shown or hidden together, based only on
            // whether its text is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows a fixed "no title" string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // restore scroll to saved position...
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // scrolling before layout would have no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // A lookup starts each time the progress dialog is prepared, also after rotation with
            // the restored pending item.
            final AudioItem selectedItem = pendingItem;

            if (selectedItem != null) {
                if (selectedItem.source.isLiveStream()) {
                    // A live stream is only queried when its URL differs from lastBadHtml;
                    // otherwise the info dialog opens at once with an empty result.
                    if (differsFromLastHtml(selectedItem.uri)) {
                        pendingItem = selectedItem;
                        final Audio585501TrackLoadCallback callback = new Audio585501TrackLoadCallback(Audio585501.this, selectedItem);
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    } else {
                        // done, we have the result
                        showTrackInfo(selectedItem, ResolvedItem.empty());
                    }
                } else {
                    pendingItem = selectedItem;
                    final Audio585501TrackInfoCallback callback = new Audio585501TrackInfoCallback(Audio585501.this, selectedItem);

                    // Asset tracks are read through a file descriptor, other non-live tracks
                    // through a remote metadata request; both report to the same callback.
                    if (selectedItem.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String filename = selectedItem.uri;
                            // Asset paths are relative to the list's audio folder when one is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            // The list is still loading after a rotation.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filename = audioFolder + "/" + filename;
                            }
                            // openFd throws IOException when the asset is missing, leading to the
                            // catch below.
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On a failed open the task and pending item are cleared and a
                            // fallback runnable is posted instead of a result.
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio585501TrackInfoRunnable(Audio585501.this, selectedItem));
                            }
                        }
                    } else {
                        final RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{selectedItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // Without a pending item there is nothing to look up, so an error runnable is
                    // posted instead.
                    handler.post(new Audio585501ErrorRunnable(Audio585501.this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Back from the settings screen: with the permission granted and a request
                // pending, it continues to the storage-permission step; otherwise the request is
                // dropped.
                if (this.canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSystemSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        boolean isPhone = true;

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE marks a device
        // without telephony.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    private void setSystemSound(int itemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Any state other than mounted refuses before the list is touched.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem selectedItem = null;
            // An index outside the list is treated like a missing item and reported with a toast.
            if (this.playlist.isValidIndex(itemId)) {
                selectedItem = this.playlist.getItem(itemId);
            }
            if (selectedItem != null) {
                if (selectedItem.source.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService receives the item, the list's audio folder and the sound
                    // type, and reports through the broadcasts SetRingtoneReceiver listens for.
                    Intent ringtoneIntent = new Intent(this,
                            SetRingtoneService.class);

                    ringtoneIntent
                            .putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                    ringtoneIntent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);

                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getTypeLabel(final int type) {
        String typeStr = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeStr;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, appends the URI for remote
     * items, and wraps the result in listening_to. Example: title "Song", artist "A", year "1999"
     * gives "Song (A, 1999)".
     */
    private String formatNowPlaying(AudioItem playlistItem) {
        String trackTitle = "";
        if (playlistItem != null) {
            String title = playlistItem.title;
            if (title != null && title.length() > 0) {
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                String year = playlistItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                trackTitle = title;
                if (playlistItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += playlistItem.uri;
                }
            } else {
                // With no title the URI stands in; a null item or one with neither title nor URI
                // gives listening_to with empty text.
                if (playlistItem.uri != null && playlistItem.uri.length() > 0) {
                    trackTitle = playlistItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // copy the play queue to make sure tracks are reflected correctly
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra(
                        "com.mivorio.dev674080.app1023586.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev674080.app1023586.extra.PLAYER_TYPE",
                        0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop go to the service whatever list it is playing.
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it steps tracks itself; otherwise only the
            // activity's cursor moves and rows redraw, without starting playback.
            if (isServicePlayingPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(prevIntent);
            } else if (playlist != null) {
                // step back to the previous track in the list
                playlist.previous();

                RecyclerView.Adapter rcAdapter = recyclerView.getAdapter();
                if (rcAdapter != null) {
                    rcAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(nextIntent);
            } else if (playlist != null) {
                // advance to the next track, even when not repeating
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady, which
     * onCreateOptionsMenu replays and which is saved across rotation.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, even when no menu item exists yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so every progress value set
                    // elsewhere must use the same unit.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is taken from the service when no view is cached yet, nothing is
                    // shown or the no-track string is shown, so a title the user already sees is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 means the position is unknown and shows as 0:00; a -1 duration does the
                    // same for the total time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat
                                .format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat
                                .format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates; progressUpdater reposts
                        // itself while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed anew on each call; only user drags seek, and only when
                // the service plays this list, while the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat
                                        .format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service on this list the bar is disabled and zeroed, the title shows
                // no-track and any blink stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the main thread through the seek bar's queue; it stops rescheduling once the service
     * is not playing or the bar was cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressMillisecs = audioService.getPosition();
                    if (progressMillisecs != -1) {
                        seekBar.setProgress(progressMillisecs);
                        setCurrentTimeText(TimeFormat
                                .format(progressMillisecs));
                    } else {
                        // A -1 position is passed on to the bar, which clamps it to its minimum,
                        // while the text shows 0:00.
                        seekBar.setProgress(progressMillisecs);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no saved list within
     * the given maximum age can be used; the receiver expands in that case.
     */
    private void loadPlaylist(final long maxAgeMilliSecs) {
        final Intent playlistIntent = new Intent(
                "com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.action.LOAD",
                null,
                this,
                Audio585501_PlaylistManager.class);
        playlistIntent.putExtra(
                "com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME",
                "Audio585501_playlist.json");
        playlistIntent.putExtra(
                "com.mivorio.dev674080.app1023586.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(playlistIntent);
    }

    private void savePlaylist() {
        final Intent playlistIntent = new Intent(
                "com.mivorio.dev674080.app1023586.Audio585501.PlaylistManager.action.SAVE", null, this,
                Audio585501_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev674080.app1023586.PlaylistManager.extra.FILENAME",
                "Audio585501_playlist.json");
        // Published before startService because the manager saves the list it finds in this static
        // field.
        Audio585501_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after the playlist field already holds the new list, so the matches test compares
        // the service's list with the incoming one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.beginSync();
                // When the service's list matches the new one, the index is left alone; when it
                // belongs to a different list altogether, the method returns without handing
                // anything over.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is kept if its item is still the service's current item;
                    // otherwise the current item is searched in the new list, first as an item and
                    // then by URI. Example: index 5 no longer holds the current item, found at 2,
                    // so the new list's index becomes 2.
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found stays -1 and leaves the new list's own cursor unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state so the rows show the right play
                // state at once.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean cachedFileExists(String path) {
        // Requires a bound cache service and a non-empty name; the name is turned into a path by
        // the cache service before checking the file.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only when playback is reported and the service is on this list.
        // Example: playing another list still shows the play button here.
        boolean serviceIsPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (serviceIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            // SHUFFLE keeps the current icon and uses the active tint; every other mode restores
            // the shuffle icon with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            // ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon
            // but with the active tint, which the later setColorFilter call decides.
            switch (repeatMode) {
                case OFF:
                    ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primary = ContextColors.getColor(this, R.attr.colorPrimary);
                    ib.setColorFilter(primary);
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused so rapid toggles replace the text shown instead of queuing
            // several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Lazily looked up and cached; the cache is not cleared in onStop, unlike the title and
        // seek bar views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, because onSaveInstanceState saves it and other
        // methods compare it with the no-track string.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    void resetProgressBlink() {
        // Stops the blink and forces the time back to visible so a blink ending on its hidden
        // phase does not leave it hidden; nothing happens until the time view has been looked up.
        if (progressBlinker != null) {
            if (currentTimeView != null) {
                progressBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible; the pace of the runs is
     * set by Blinker.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (progressBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    /**
     * File and key names for the shuffle and repeat preferences; renaming them makes previously
     * stored modes fall back to the defaults.
     */
    private final static String PREFS_FILENAME = "com.mivorio.dev674080.app1023586.AudioActivity";
    private final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The first three group ids double as permission request codes in onRequestPermissionsResult,
     * so they must stay apart from any codes the base class handles.
     */
    private final static int MENU_SET_RINGTONE = 1;
    private final static int MENU_SET_NOTIFICATION = 2;
    private final static int MENU_SET_ALARM = 3;
    private final static int MENU_SHARE_TRACK = 4;
    private final static int MENU_SHOW_TRACK_INFO = 6;
    private final static int MENU_CACHE_AND_PLAY_TRACK = 11;
    private final static int MENU_CACHE_TRACK = 12;
    private final static int MENU_CANCEL_CACHE_REQUEST = 13;
    private final static int MENU_PLAY_TRACK = 14;
    private final static int MENU_PLAY_GROUP = 15;
    private final static int MENU_PAUSE_TRACK = 16;
    private final static int MENU_STOP_TRACK = 17;
    private final static int MENU_RESET_CACHE_AND_PLAY_POSITION = 18;
    private final static int MENU_DELETE_TRACK = 19;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Both colours are replaced by applyColors during onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean pendingAutoPlay;

    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * -1 means no track is waiting to auto-play.
     */
    private int autoPlayTrack = -1;
    /**
     * True for lists built by manager expansion; it controls the refresh menu item, saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu starts
     * it later.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Last text given to setTrackTitle, kept so it can be saved, restored and compared with the
     * no-track string.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStateTask cacheTask;

    /**
     * The activity's list; after onServiceConnected or playTrack it may be the same object the
     * service holds, so changes to it affect playback.
     */
    private Playlist playlist;

    /**
     * Brings the cache service's entries in line with this playlist on a background thread and
     * redraws the rows when anything visible changed. owner must point at the activity before
     * execute, since doInBackground uses it without a check.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Audio585501 owner;

        @Override
        protected final Boolean doInBackground(Void params[]) {
            boolean visibleContentChanged = false;

            if (this.owner.playlist != null && this.owner.cacheService != null) {
                // The first flag decides whether cached files count as present, the second whether
                // queued downloads are started again.
                boolean onWifi = CacheSettings.verifyCachedFiles();
                boolean onMobile = CacheSettings.resumeQueuedDownloads();

                if (this.owner.audioService != null) {
                    final Playlist svcPlaylist = this.owner.audioService.getPlaylist();
                    boolean playlistIsActive = this.owner.playlist.isSameAs(svcPlaylist);
                    // When this list is not the service's, the empty item is used so no row counts
                    // as current.
                    AudioItem svcCurrentItem = playlistIsActive ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        // Checked once per item so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsCurrent = item.matches(svcCurrentItem);
                            if (this.owner.cacheService.isTracked(key)) {
                                CacheItem ci = this.owner.cacheService.getCacheItem(key);
                                // Local entries are unpinned unless the first flag holds and their
                                // file exists; DOWNLOADED entries are pinned when the file exists
                                // and reset to NONE otherwise.
                                if (ci.local) {
                                    if (!(onWifi && this.owner.cachedFileExists(ci.fileName))) {
                                        this.owner.cacheService.setPinned(key, false);
                                        visibleContentChanged = true;
                                    }
                                } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (onWifi && this.owner.cachedFileExists(ci.fileName)) {
                                        this.owner.cacheService.setPinned(key, true);
                                    } else {
                                        this.owner.cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
                                    }
                                    visibleContentChanged = true;
                                }
                                CacheItem.CacheItemStatus status = ci.status;
                                // Queued downloadable, non-live items start downloading; PLAYING
                                // or STREAMING entries that are not the service's current item on
                                // this list become STOPPED.
                                if (onMobile && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!playlistIsActive || !itemIsCurrent) {
                                        this.owner.cacheService.setStatus(key, CacheItem.CacheItemStatus.STOPPED);
                                        visibleContentChanged = true;
                                    }
                                }
                            }
                            // The current item takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistIsActive && itemIsCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(key, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        this.owner.cacheService.setStatus(key, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    visibleContentChanged = true;
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(key, CacheItem.CacheItemStatus.PAUSED);
                                    visibleContentChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file and pin checks run; no play status is
                    // changed.
                    int count = this.owner.playlist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (this.owner.cacheService.isTracked(key)) {
                                CacheItem ci = this.owner.cacheService.getCacheItem(key);
                                if (ci.local) {
                                    if (!(onWifi && this.owner.cachedFileExists(ci.fileName))) {
                                        this.owner.cacheService.setPinned(key, false);
                                        visibleContentChanged = true;
                                    }
                                } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (onWifi && this.owner.cachedFileExists(ci.fileName)) {
                                        this.owner.cacheService.setPinned(key, true);
                                    } else {
                                        this.owner.cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
                                    }
                                    visibleContentChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return visibleContentChanged;
        }

        @Override
        protected final void onPostExecute(Boolean updateActivity) {
            // A cancelled task skips the redraw, so rows are not touched after onStop.
            if (!isCancelled()) {
                if (updateActivity) {
                    if (this.owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        CacheStateTask() {
        }
    }

    /**
     * -1 means no pending system-sound request; the two fields are set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private AudioService audioService;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * Bound is set once the connection is up, binding while a bind is in flight; onStop clears
     * both so onStart binds again.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean retainingInstance;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    private boolean progressBlinkVisible = false;

    /**
     * -1 until onCreate picks the default station id.
     */
    int shareSourceId = -1;

    /**
     * Created with the instance, on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    // AudioService connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceReference.get();
            audioServiceBound = true;

            // Refreshes the controls first, then restarts the blink if the service is paused on
            // this list.
            updatePlaybackUi();

            if (audioService != null) {
                if (isServicePlayingPlaylist()) {
                    AudioService.State newState = audioService.getState();
                    if (newState == AudioService.State.Paused) {
                        startProgressBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no list or an empty list is given this activity's list.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCacheEnabled(false);
                } else {
                    // When both describe the same list, the activity adopts the service's object
                    // so both share one list and its cursor; a different non-empty list is left
                    // playing.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;

                        audioService.resumePosition = 0;
                        audioService.setCacheEnabled(false);

                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // An explicit index wins over the generic auto-play of the first track; both
                // requests are cleared once started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    private AudioCacheCallbacks binderHolder;

    // AudioCache connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceReference.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio585501_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Clearing these fields on disconnect leaves the cache service reference itself in
            // place.
            binderHolder = null;
        }
    };

    /**
     * True while the info dialog is meant to be visible; saved across rotation and cleared when
     * the dialog is closed.
     */
    boolean showingTrackInfo;
    /**
     * The running info lookup; onDestroy and the progress dialog's cancel cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    private int displayRotation = -1;

    @Override
    protected void onUserLeaveHint() {
    }

}
