/*
 * Tests AudioService on its own. The service is built by Robolectric and the real instance is
 * unwrapped from its ServiceBinder. Start intents go straight to onStartCommand, and the main
 * looper is idled afterwards. Local broadcasts are recorded in order, as the state extra when one
 * is present and otherwise as the action name after "broadcast.". Every media source is given a
 * 2000 ms duration, so idling for 2100 ms ends exactly one track. The tests cover playback
 * controls, repeat modes, an unplayable item, and loading another playlist before playing.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev674080.app1023586.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void bindService() {
        // the host's decoder: every data source plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                // STATE_CHANGED broadcasts are recorded by their state, such as "Playing". The
                // others are recorded by their action suffix, such as "ERROR" or
                // "POSITION_CHANGED".
                events.add(state != null ? state : intent.getAction().substring((PREFIX + "broadcast.").length()));
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // onBind returns a ServiceBinder whose weak-style reference leads back to the service the
        // tests drive.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent())).serviceReference.get();
    }

    private Playlist twoAssets() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The path is the asset folder the two track files are read from.
        builder.path = "Audio585500/playlist_1023586_674080_585500";
        // The arrays are parallel, one entry per track: file name, title, an empty third value,
        // and the type "asset".
        return builder.addTracks(new String[] {"morning.wav", "rain.wav"}, new String[] {"Morning Bell", "Rain"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Idling runs whatever the service posted to the main looper, so the state broadcasts have
        // arrived before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        service.setPlaylist(twoAssets());
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing"), events);
        assertEquals("Morning Bell", service.getNowPlayingText());
        assertTrue(service.isPrepared());
        assertEquals(2000, service.getDuration());

        // -1 is passed for actions that do not pick a track.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        service.seekTo(500);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // After seeking to 500 ms, some playback time may pass before the check, so any position
        // below 1000 ms is accepted.
        assertTrue(service.getPosition() >= 500 && service.getPosition() < 1000);
        assertEquals("Morning Bell", service.getNowPlayingText());

        send(service.getNextAction(), -1);
        assertEquals("Rain", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("Morning Bell", service.getCurrentItem().title);
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // The seek adds POSITION_CHANGED. Resuming from pause gives only Playing, while next and
        // previous each prepare again.
        assertEquals(List.of("Preparing", "Playing", "Paused", "POSITION_CHANGED", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), events);
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        Playlist playlist = twoAssets();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // The repeat mode is changed while Rain, the last track, is playing. The mode in force
        // when the track ends decides what comes next.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Rain", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With all tracks repeating, the end of the last track wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Morning Bell", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // With repeat off, Morning Bell ends and Rain follows. When Rain, the last track, ends,
        // the service stops.
        assertEquals("Rain", service.getNowPlayingText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
    }

    @Test
    public void anUnplayableItemGivesErrorAndTheServiceStaysUsable() {
        String url = "http://localhost:8089/missing";
        // Preparing this URL throws IOException, standing in for a file the player cannot open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such file"));
        Playlist playlist = new Playlist.PlaylistBuilder("mixed", "Mixed").addTracks(
                new String[] {url, "lullaby.wav"}, new String[] {"Missing", "Lullaby"}, new String[] {"", ""},
                new String[] {"url", "asset"}).build();
        // The folder lets the asset lullaby.wav be resolved in a playlist built without a path.
        playlist.folder = "Audio585513/playlist_1023586_674080_585513";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // The failure leaves the service stopped and then broadcasts ERROR, with no Preparing or
        // Playing state before them.
        assertEquals(List.of("Stopped", "ERROR"), events);
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 1);
        // The same service then plays the asset, so the error left it usable.
        assertTrue(service.isPlaying());
        assertEquals("Lullaby", service.getNowPlayingText());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlays() {
        Intent load = Audio585500_PlaylistManager.createLoadIntent(app, "Audio585500_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio585500/playlist_1023586_674080_585500");
        // The load intent travels as an immutable PendingIntent, which the service fires when the
        // requested playlist is not the current one.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Playback waits: the service starts the load and stays stopped.
        assertTrue(service.isStopped());

        // Handing over the loaded playlist resumes the pending request, so index 1, Rain, starts
        // playing.
        AudioService.onPlaylistLoaded(twoAssets());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rain", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
