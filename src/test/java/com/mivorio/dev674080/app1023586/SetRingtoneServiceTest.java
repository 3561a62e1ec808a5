/*
 * Tests the ringtone service by calling its intent handler directly with a track, the asset folder
 * and a sound type, collecting the local broadcasts it sends, then reading back the default sound
 * for that type. A success is expected to send one ACTION_RINGTONE_SET and leave a media row whose
 * file sits in the type's public folder, has the asset's size, has the type's flag set to 1 and
 * has the track's title. A failure is expected to send one ACTION_ERROR and set no default.
 */
package com.mivorio.dev674080.app1023586;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder of the tracks, sent as the AUDIO_FOLDER extra and also used on disk under
     * src/main/assets to find the expected file size.
     */
    private static final String FOLDER = "Audio585500/playlist_1023586_674080_585500";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every setSound call and cleared at its start, so a returned list holds only that
     * run's actions; the same list object is returned each time.
     */
    private final List<String> results = new ArrayList<>();

    /** Runs the service for one track and type, as the screens start it; returns the broadcasts. */
    private List<String> setSound(AudioItem item, int type) {
        results.clear();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent matches only when all of its categories are in the filter, so this also admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        };
        // Registered before the service runs so no broadcast it sends is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.mivorio.dev674080.app1023586.SetRingtoneService.RINGTONE_TYPE", type);
        // The handler is called on the test thread, so the service's work has finished by the next
        // line with no worker thread involved.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so results
        // stays empty until the looper is idled.
        ShadowLooper.idleMainLooper();
        // Unregistering stops this receiver from also recording the broadcasts of later calls.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return results;
    }

    @Test
    public void setsAnAssetTrackAsRingtoneNotificationAndAlarm() {
        AudioItem item = new AudioItem("Morning Bell", "", "morning.wav", AudioItem.SourceType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        long size = new File("src/main/assets/" + FOLDER + "/morning.wav").length();
        // The three arrays line up by index; for example, i = 1 pairs TYPE_NOTIFICATION with the
        // Notifications folder and the IS_NOTIFICATION column.
        for (int i = 0; i < types.length; i++) {
            assertEquals(Collections.singletonList(SetRingtoneService.ACTION_RINGTONE_SET), setSound(item, types[i]));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor row = context.getContentResolver().query(set,
                    new String[] {MediaStore.MediaColumns.DATA, flags[i], MediaStore.MediaColumns.TITLE}, null, null, null)) {
                // moveToFirst is false when the default URI points at no row.
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
                assertEquals(size, file.length());
                // Column 1 is the flag column for this type, flags[i].
                assertEquals(1, row.getInt(1));
                assertEquals("Morning Bell", row.getString(2));
            }
        }
    }

    @Test
    public void reportsErrorForATrackThatCannotBeRead() {
        AudioItem item = new AudioItem("Gone", "", "gone.wav", AudioItem.SourceType.ASSET);
        assertEquals(Collections.singletonList(SetRingtoneService.ACTION_ERROR),
                setSound(item, RingtoneManager.TYPE_ALARM));
        // Each test gets a fresh Robolectric environment, so an alarm set by the other test cannot
        // show up here.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
