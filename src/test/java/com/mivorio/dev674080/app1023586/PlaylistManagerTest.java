/*
 * Drives one screen's playlist manager service by calling its intent handler directly on the test
 * thread, then idles the main looper so the local broadcasts it sends are delivered. A receiver
 * registered before each test records every broadcast as its action suffix, followed by the status
 * extra when one is present. The tests cover loading a missing file and a cut-off file, expanding
 * a playlist and saving it, reloading it, rejecting it once its timestamp is old, and cancelling
 * an expand. The current playlist lives in a static field on the manager, so each test sets or
 * clears it itself.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio585513's manager, driven with the intents its screen sends; the others differ in names only. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are the manager's class-specific prefix plus "action." or "broadcast." and a name.
     * Extras use a shared prefix that has no screen part.
     */
    private static final String PREFIX = "com.mivorio.dev674080.app1023586.Audio585513.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev674080.app1023586.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Audio585513_PlaylistManager manager;

    @Before
    public void createManager() {
        IntentFilter filter = new IntentFilter();
        // These five names are every outcome the tests expect to see broadcast.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so this keeps broadcasts sent with the default category from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, a not-loaded broadcast with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        // create() runs the service's onCreate before any intent is handled.
        manager = Robolectric.buildService(Audio585513_PlaylistManager.class).create().get();
    }

    /** Runs an intent as the service's worker thread would. */
    private void handle(Intent intent) {
        // The call runs synchronously, so every broadcast has been sent when it returns.
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so the receiver
        // sees nothing until that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action, String filename) {
        // An explicit intent aimed at the manager class, with no data URI.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio585513_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expandIntent() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio585513/playlist_1023586_674080_585513";
        // The expand works on the static current playlist, so it has to be set before the intent
        // is handled.
        Audio585513_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = intent("EXPAND", "Audio585513_playlist.json");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio585513_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio585513_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio585513_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio585513_track_types);
        // Asks the manager to save the expanded list to the intent's file, which the second test
        // then reloads.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void loadOfAMissingFileIsNotFoundAndOfAnUnreadableOneAnError() throws Exception {
        handle(Audio585513_PlaylistManager.createLoadIntent(app, "absent.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);
        assertEquals(PlaylistStatus.NOT_FOUND, Audio585513_PlaylistManager.getStatus(app));

        // The JSON is cut off after an opening bracket, so it cannot be parsed. The load
        // broadcasts ERROR_LOADING and leaves the manager no longer loading.
        Files.write(app.getFileStreamPath("cut.json").toPath(), "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        handle(Audio585513_PlaylistManager.createLoadIntent(app, "cut.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(1));
        assertFalse(Audio585513_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandSavesAndALaterLoadGivesItBackUntilItIsStale() throws Exception {
        handle(expandIntent());
        // One expand intent sends two broadcasts, in this order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = Audio585513_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("The Owl", expanded.getItem(0).title);
        assertEquals("Lullaby", expanded.getItem(3).title);
        assertEquals("Stories for the night.", expanded.description);

        // Clearing the static playlist makes the next check pass only if the reload sets it again
        // from the file.
        Audio585513_PlaylistManager.setCurrentPlaylist(null);
        handle(Audio585513_PlaylistManager.createLoadIntent(app, "Audio585513_playlist.json"));
        assertTrue(Audio585513_PlaylistManager.getCurrentPlaylist().matches((Object) expanded));

        // a day and a minute later
        File file = app.getFileStreamPath("Audio585513_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The timestamp is rewritten in the saved JSON, so the file's contents are otherwise
        // unchanged and only its age differs.
        json.put("timestamp", System.currentTimeMillis() - 86460000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent load = intent("LOAD", "Audio585513_playlist.json");
        handle(load);
        // The third entry comes from the fresh reload above. The fourth comes from the aged file,
        // which is now refused as STALE.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE"),
                broadcasts);
    }

    @Test
    public void cancelDuringAnExpandCancelsIt() {
        Intent expand = expandIntent();
        // The cancel goes through onStartCommand, the way a running service receives a new intent.
        // It is therefore in place before the expand is handled, and the expand stops with the
        // CANCELLED_EXPANDING error as both broadcast and stored status.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        handle(expand);
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio585513_PlaylistManager.getStatus(app));
    }
}
