/*
 * doInBackground fetches the page on a worker thread, read collects the body while watching for
 * cancellation, parse turns it into a DownloadResult, and onPostExecute hands the result to the
 * listener. A failure leaves a code in errorCode, which makes onPostExecute call onError before
 * onDownloaded; success leaves the code at 0. uri and errorCode are fields of the task, so each
 * object serves one request.
 */
package com.ixlerel.dev14664.app746455;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, the 7.html beside the stream, whose body holds seven
 * comma-separated fields: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title.
 */
public class DownloadTasks extends TrackInfoTask<String, DownloadResult> {

    /** Receives on the main thread what the task read. */
    public interface DownloadListener {
        /** The page's figures, or {@link DownloadResult#empty()} when it could not be read. */
        void onDownloaded(DownloadResult result);

        /**
         * Called before onDownloaded when the stream's page could not be read, with the stream
         * URI and the code: an HTTP status, {@link #ERROR_UNREADABLE} or {@link #ERROR_NOT_7_HTML}.
         */
        void onError(String uri, int code);
    }

    /** The server could not be reached or gave no HTTP answer. */
    public static final int ERROR_UNREADABLE = -1;
    /** The server's answer is not a 7.html status page. */
    public static final int ERROR_NOT_7_HTML = -3;

    private final DownloadListener listener;
    /**
     * Kept so onPostExecute can name the stream in onError.
     */
    private String uri;
    /**
     * 0 means no error; it is set on the worker thread and read in onPostExecute.
     */
    private int errorCode;

    public DownloadTasks(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        // Only the first URI is read.
        uri = uris[0];
        String page;
        try {
            // An absolute path replaces the stream URI's path but keeps its scheme, host and port,
            // so a stream at /stream on port 8000 is asked for /7.html on port 8000. A malformed
            // URI throws MalformedURLException, an IOException, and ends as ERROR_UNREADABLE.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // A SHOUTcast server sends its stream instead of the page to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int responseCode = connection.getResponseCode();
                // Any answer other than 200 is reported with its status as the code.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    errorCode = responseCode;
                    return DownloadResult.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREADABLE;
            return DownloadResult.empty();
        }
        // A cancelled task returns null rather than the empty result and sets no error code.
        if (isCancelled()) {
            return null;
        }
        DownloadResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_NOT_7_HTML;
            return DownloadResult.empty();
        }
        return result;
    }

    private String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Cancellation is checked before each read, so a cancelled task stops early; the
            // isCancelled check after the fetch then drops the partial text.
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server states.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The figures of a 7.html page, or null when the page does not hold them. */
    static DownloadResult parse(String page) {
        // fromHtml drops the markup around the figures. The limit of 7 keeps commas of the title
        // in the last field, so "3,1,10,50,2,128,Song, Live" gives the title "Song, Live".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than seven fields means the answer was not a status page, and any non-number among
        // the first six counts the same.
        if (fields.length != 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // Only failures go through onError, always before onDownloaded, which every finished task
        // calls.
        if (errorCode != 0) {
            listener.onError(uri, errorCode);
        }
        listener.onDownloaded(result);
    }
}
