/*
 * Plays one playlist at a time through a single MediaPlayer that is rebuilt for every new track.
 * onStartCommand turns actions into play, pause, stop, next or previous. A PLAY for a playlist the
 * service does not hold sends the request's load intent and waits; the static onPlaylistLoaded and
 * onPlaylistExpanded callbacks reach the running service through instance and finish or drop that
 * wait on the main thread. startTrack sets the data source and prepares asynchronously, and
 * onPrepared seeks, starts and enters the foreground. Every state change goes through setState,
 * which mirrors it into the playlist and broadcasts it.
 */
package com.mivorio.dev674080.app1023586;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer, in the foreground while it plays, and tells
 * the screens what it does through local broadcasts. Screens bind to it to read its state, and
 * send it the actions of {@link #getPlayAction()} and the other getters.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; setState broadcasts each value by its
     * name().
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name starts with this prefix, so receivers must use the
     * same full strings.
     */
    private static final String PREFIX = "com.mivorio.dev674080.app1023586.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Created in onCreate on Android O and later and used by buildNotification.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /** The running service, for the managers' static calls. */
    private static volatile AudioService instance;

    /** Where the next start of a track begins (ms). */
    public int resumePosition;

    /**
     * The static callbacks come from a manager's worker thread; posting to this handler keeps the
     * service's fields touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * Set only in onPrepared and cleared by releasePlayer; while false, player may be null or
     * unprepared, so every player call outside startTrack checks it first.
     */
    private boolean prepared;
    /**
     * True when the track has a network URI rather than an asset path.
     */
    private boolean streaming;
    /** False: the next start begins at resumePosition instead of resuming a paused track. */
    private boolean cacheEnabled = true;
    /**
     * The playlist a PLAY is waiting for; null means no PLAY is waiting. A newer waiting PLAY
     * overwrites the older one.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /** Where the track being prepared starts (ms). */
    private int startPosition;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set last, once the broadcast manager and the channel exist.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so callbacks arriving after this find no service.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and reaches the return unchanged.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Only a PLAY naming a different playlist waits for a load; a PLAY without an id plays
            // from the list already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here: have its manager load it, and play once it arrives.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the PLAY is dropped and the held playlist stays as it was.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = trackIndex;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The load will not come, so nothing is left waiting for it.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(trackIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A new track starts only when the playlist moved; otherwise playback stays as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** A manager loaded a playlist (on its worker thread); a PLAY that waited for it goes on. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the null check and the post use the same service.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the load that matches the waiting id plays. Example: a PLAY for "b" at
                    // index 3 while "a" is held leaves pending "b"/3; loading "b" then sets it and
                    // calls play(3), while a load of "c" is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * A manager expanded the playlist with this id (the list before expansion is given); a PLAY
     * that waited for it is dropped, as its track index belongs to the old list.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing the id also makes a later onPlaylistLoaded for this id do nothing.
                    if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    /** A track is loaded: the now-playing text and the duration hold. */
    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        if (currentItem == null || state == State.Stopped) {
            return getString(R.string.no_track);
        }
        // An untitled track shows its URI.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing from the network. */
    public boolean isStreaming() {
        return streaming && state == State.Playing;
    }

    /** The position in the track (ms), or -1 when unknown. */
    public int getPosition() {
        // While not prepared, -1 is returned without touching the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the track (ms), or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is not kept, and getRepeatMode then reports OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays a track of the playlist; an index outside it plays the current track, or the first.
     * The paused current track resumes unless setCacheEnabled(false) asked for a fresh start.
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            // Example: index 7 in a five-track list whose current index is 2 plays track 2; if the
            // current index is also invalid, track 0 plays.
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs all four: paused, cache enabled, a prepared player and the same item; the
        // player continues from its own position and resumePosition stays untouched.
        if (state == State.Paused && cacheEnabled && prepared
                && playlist.getItem(trackIndex).matches(currentItem)) {
            player.start();
            setState(State.Playing);
            startForeground(R.id.audio_playback_notification, buildNotification());
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        startTrack();
    }

    /** Starts the playlist's current track from resumePosition. */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        // The start position is taken and resumePosition reset, so only this start uses it;
        // cacheEnabled is reset so a later PLAY resumes normally again.
        startPosition = resumePosition;
        resumePosition = 0;
        cacheEnabled = true;
        // The old player is released, which clears prepared, before currentItem changes.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; without a
                // folder the uri is the asset path.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                // The asset descriptor is closed once setDataSource returns.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
        } catch (IOException | RuntimeException e) {
            // On a failed data source the state never becomes Preparing; fail stops the service
            // and broadcasts ERROR.
            fail();
            return;
        }
        // Listeners get Preparing, then the track index, then the new text; prepareAsync comes
        // last, so onPrepared runs later.
        setState(State.Preparing);
        Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);
        sendNowPlayingText();
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only a positive start position seeks; 0 plays from the start.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
        // The service enters the foreground only once sound plays.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only AUTOMATIC playlists advance on their own; any other playlist, or the end of an
        // automatic one, stops the service.
        if (playlist != null && playlist.type == Playlist.Type.AUTOMATIC
                && playlist.next(Playlist.AdvanceReason.COMPLETION)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The current track cannot be played: stop, then tell the screens, so the message stays on their bar. */
    private void fail() {
        // A missing or empty title puts an empty string into the message.
        String title = currentItem != null && !TextUtils.isEmpty(currentItem.title) ? currentItem.title : "";
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Pausing works only from Playing; a PAUSE while Preparing is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            // Leaves the foreground but keeps the notification shown.
            stopForeground(false);
        }
    }

    private void stop() {
        // With the state Stopped, the text sent is the no-track string; currentItem is kept.
        releasePlayer();
        setState(State.Stopped);
        sendNowPlayingText();
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared before release, so the getters never call a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Intent broadcast(String name) {
        // Names take the form PREFIX + "broadcast." + name, for example
        // ...broadcast.STATE_CHANGED.
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps the same state as the service.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    /** The playing notification; a tap opens the screen that owns the playlist. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // Without an owner class name the notification opens nothing when tapped.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Immutable, so whoever receives it cannot change the intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
