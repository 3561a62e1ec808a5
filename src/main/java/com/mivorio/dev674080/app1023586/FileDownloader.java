/*
 * Downloads files over HTTP on the IntentService worker, one request at a time in arrival order.
 * Cancels take effect early: onStartCommand records a cancel time per URL on the main thread as
 * soon as the command arrives, and the worker checks it before connecting, before writing each
 * buffer and after the streams close. Each reply broadcast carries all of the request's extras, so
 * receivers can match it to their request. Requests are told apart by their TIMESTAMP, so a cancel
 * stops only the requests made up to its own time.
 */
package com.mivorio.dev674080.app1023586;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending ACCEPT_HEADER and
 * refusing a response whose type is among UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE), each with the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT, ...). A partial file is deleted.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev674080.app1023586.";
    /**
     * A CANCEL carries the FROM_URI to cancel and a TIMESTAMP.
     */
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /** The time of the latest CANCEL per URL; it cancels the requests made up to then. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL takes effect here at once, for a queued request and for the running download; it is
     * then queued like any command so that the service stops only after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded on arrival, not when the queue reaches it. The map is concurrent because the
        // worker thread reads it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued CANCEL does no work; it only keeps the service alive until its turn.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        Intent result;
        try {
            result = download(intent, file);
        } catch (IOException e) {
            // The partial or empty file is removed; the message is the exception's own text.
            file.delete();
            result = reply("ERROR", intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
        }
        send(result);
    }

    private Intent download(Intent request, File file) throws IOException {
        // Cancelled before connecting: no connection is opened and no file is written.
        if (isCancelled(request))
            return reply("CANCELLED", request);
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(PREFIX + "extra.FROM_URI")).openConnection();
        try {
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code but 200 throws, so onHandleIntent deletes the file and replies ERROR.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException(getString(R.string.download_http_error, code));
            String contentType = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header gives "",
            // which is refused only if the list contains "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType))
                throw new IOException(getString(R.string.download_unacceptable_type, mimeType));
            send(reply("DOWNLOADING", request));

            // An unknown length (-1) counts as 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            // Example: 5,000,000 bytes report every 50,000 bytes (1%); 50 bytes report every byte;
            // an unknown length reports every 64 KiB.
            long step = total > 0 ? Math.max(total / 100, 1) : 65536;
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // A cancel breaks off before the next write; the partial file is deleted
                    // below.
                    if (isCancelled(request))
                        break;
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is sent only after step bytes since the last report, so the final
                    // bytes may go unreported before DOWNLOADED.
                    if (done - reported >= step) {
                        reported = done;
                        send(reply("PROGRESS", request)
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Checked after the streams close, so a cancel that came after the last buffer also
            // deletes the finished file.
            if (isCancelled(request)) {
                file.delete();
                return reply("CANCELLED", request);
            }
            return reply("DOWNLOADED", request);
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(PREFIX + "extra.FROM_URI"));
        // A cancel applies to requests whose TIMESTAMP is at or before its own; a missing
        // TIMESTAMP counts as 0 on either side.
        return cancelTime != null && cancelTime >= request.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
    }

    private static Intent reply(String name, Intent request) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, such as FROM_URI, TO_PATH and AUTOPLAY.
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
