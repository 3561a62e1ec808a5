package com.mivorio.dev674080.app1023586;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream server's status page: {@code execute(streamUrl)} GETs the stream URL's
 * scheme, host and port + "/7.html", whose body is a comma list of current listeners, status,
 * peak, max and unique listeners, bitrate and song title (which may itself hold commas).
 * A failure calls {@code onError(streamUrl, code)}, then {@code onLoaded(ResolvedItem.empty())},
 * with code {@link #ERROR_UNREACHABLE} (-1), {@link #ERROR_HTTP_STATUS} (-2) or
 * {@link #ERROR_NOT_STATUS} (-3).
 */
public class ShoutcastInfoTask extends TrackInfoTask {
    /** The server cannot be reached, or reading from it fails. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The server answers with an HTTP status other than 200. */
    public static final int ERROR_HTTP_STATUS = -2;
    /** The page is not a status line. */
    public static final int ERROR_NOT_STATUS = -3;

    private final ItemResolver.LoadCallback callback;
    private String streamUrl;

    public ShoutcastInfoTask(ItemResolver.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Kept because onPostExecute reports errors with the stream URL, not the 7.html URL.
        streamUrl = (String) params[0];
        try {
            URL stream = new URL(streamUrl);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ERROR_HTTP_STATUS;
                }
                ResolvedItem item = parse(read(connection.getInputStream()));
                if (item == null) {
                    return ERROR_NOT_STATUS;
                }
                return item;
            } finally {
                // Also runs after a non-200 answer and after a parse failure.
                connection.disconnect();
            }
        } catch (IOException e) {
            return ERROR_UNREACHABLE;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any other result is one of the Integer error codes.
        if (result instanceof ResolvedItem) {
            callback.onLoaded((ResolvedItem) result);
        } else {
            callback.onError(streamUrl, (Integer) result);
            callback.onLoaded(ResolvedItem.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line of a 7.html page, or null when the page's text is not one. */
    @SuppressWarnings("deprecation")
    private static ResolvedItem parse(String page) {
        // fromHtml drops the page's tags. Limit 7 leaves the title's commas alone:
        // "3,1,10,100,5,128,A, B" gives title "A, B".
        String[] values = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields cannot hold every count and a title.
        if (values.length < 7) {
            return null;
        }
        ResolvedItem item = new ResolvedItem();
        try {
            item.currentListeners = Integer.parseInt(values[0].trim());
            item.status = Integer.parseInt(values[1].trim());
            item.peakListeners = Integer.parseInt(values[2].trim());
            item.maxListeners = Integer.parseInt(values[3].trim());
            item.uniqueListeners = Integer.parseInt(values[4].trim());
            item.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        item.songTitle = values[6].trim();
        return item;
    }
}
