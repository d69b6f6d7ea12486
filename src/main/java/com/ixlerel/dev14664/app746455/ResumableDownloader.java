/*
 * A single blocking static call does the whole transfer on the calling thread: it sizes any
 * existing file, asks for the rest, checks the status and the content type, then streams the body
 * to disk while reporting to the callback. The HTTP status decides whether the file is appended to
 * or overwritten. The connection is disconnected on every path, including a stop the callback asks
 * for.
 */
package com.ixlerel.dev14664.app746455;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP. A partial file already at the destination is resumed
 * with a Range request; a server that ignores the range sends the whole file, which replaces it.
 */
public final class ResumableDownloader {

    /** Follows one download. */
    public interface DownloadCallback {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** The size of the whole file, 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** Bytes in the file so far; returning true stops the download. */
        boolean onProgress(long progressBytes);
    }

    private ResumableDownloader() {
    }

    /**
     * Returns when the file is complete or the callback stopped the download. Throws an
     * IOException with a readable message on an HTTP error, a refused content type (the file is
     * then left untouched) or a failed transfer.
     */
    public static void download(String url, File dest, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        // A missing destination or a directory counts as 0 bytes, so no Range header is sent.
        long existing = dest.isFile() ? dest.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            // Only 200 and 206 continue; any other code becomes the exception message, with the
            // server's reason phrase when it sent one.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Download of " + url + " failed: HTTP " + code
                        + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : ""));
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // The parameters are dropped and the type lower-cased: "Text/HTML; charset=utf-8"
                // becomes "text/html", so the collection must hold lower-case types. This runs
                // before the output stream is opened.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Download of " + url + " refused: the server sent " + mimeType);
                }
            }
            boolean resume = code == HttpURLConnection.HTTP_PARTIAL;
            // Only 206 appends; a 200 answer to a range request carries the whole file, so the
            // offset is 0 and append=false truncates the old part.
            long offset = resume ? existing : 0;
            long length = -1;
            String lengthHeader = connection.getHeaderField("Content-Length");
            if (lengthHeader != null) {
                try {
                    length = Long.parseLong(lengthHeader.trim());
                } catch (NumberFormatException e) {
                    length = -1;
                }
            }
            // Existing 40,000 bytes plus a 206 with Content-Length 60,000 give 100,000; a missing
            // or unparseable length gives 0, meaning unknown.
            long total = length >= 0 ? offset + length : 0;
            callback.setTotalBytes(total);

            long bytes = offset;
            // A chunk size of 0 or less still reports after every read, and the size is read again
            // after each report, so the callback can change it mid-download.
            long nextReport = bytes + Math.max(1, callback.getChunkSize());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dest, resume);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        nextReport = bytes + Math.max(1, callback.getChunkSize());
                        if (callback.onProgress(bytes)) {
                            // A stop skips the length check and the final report; the finally
                            // blocks close both streams and disconnect, and the partial file stays
                            // for a later resume.
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A short body is an error only when the total is known; with no total, any length
            // counts as complete.
            if (total > 0 && bytes < total) {
                throw new IOException("Download of " + url + " ended after " + bytes + " of " + total + " bytes");
            }
            // The final report is always made on success, and its return value is ignored.
            callback.onProgress(bytes);
        } finally {
            connection.disconnect();
        }
    }
}
