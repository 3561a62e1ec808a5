package com.mivorio.dev674080.app1023586;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4, as
 * RingtoneManager's types): copies it (an asset of the AUDIO_FOLDER, or a URL it downloads) into
 * the matching public folder of external storage, adds it to the media store with the matching
 * flag and sets it as the default of that type. Broadcasts RINGTONE_SET locally, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev674080.app1023586.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless every step through setting the default succeeds. A missing item or
        // type throws and lands in the catch too.
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // 0 is none of the three types, so a missing extra ends in the default branch.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            String directory;
            String flag;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    throw new IllegalArgumentException("ringtone type " + type);
            }
            // This segment is the MIME lookup key and also the stored file name, so an existing
            // file of that name is overwritten.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Null when the extension is unknown; open() may fill it from the download's
            // Content-Type.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(flag, true);
            Uri uri;
            // The try closes the input stream; copy() closes only the output.
            try (InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), values)) {
                uri = store(in, name, directory, values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent on every path, so a listener always hears back, once.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's data: the asset (folder + "/" + uri when the folder is set) or the download,
     * whose Content-Type gives the MIME type when the URL's extension gives none.
     */
    private InputStream open(AudioItem item, String folder, ContentValues values) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // 15 s to connect and 15 s per read; a timeout is an IOException and ends in ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        // Only when the extension gave no type; Content-Type may be null as well.
        if (values.getAsString(MediaStore.MediaColumns.MIME_TYPE) == null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, connection.getContentType());
        }
        return connection.getInputStream();
    }

    /**
     * Copies the track into the public folder and adds it to the media store: from Android 10 on
     * (scoped storage) through the media store itself, before as a file, then its row.
     */
    private Uri store(InputStream in, String name, String directory, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Puts the track in the public folder, e.g. "Ringtones/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            Uri uri = insert(resolver, table, values);
            try {
                copy(in, resolver.openOutputStream(uri));
            } catch (IOException e) {
                // Drops the row so that no half-written entry stays in the media store.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is unchecked: a folder that cannot be made fails at FileOutputStream instead.
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            // Removes the partly written file before passing the failure on.
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A file set before has its row already: replace it.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        return insert(resolver, table, values);
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        Uri uri = resolver.insert(table, values);
        // A refused insert becomes an IOException so that the caller reports ERROR.
        if (uri == null) {
            throw new IOException("media store refused " + values);
        }
        return uri;
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            // 8 KiB per read; in is left open for the caller to close.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}
