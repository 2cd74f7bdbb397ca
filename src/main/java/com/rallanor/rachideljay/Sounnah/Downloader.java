/*
 * Fetches one URL to a local file with HttpURLConnection, checking the status and content type
 * before any body is read. The body streams through a 16 KiB buffer into a sibling ".part" file
 * while a ProgressListener is told the announced size, receives running byte counts and may stop
 * the transfer; the complete part file is then renamed onto the target. Every way out of download
 * deletes any leftover part file and disconnects.
 */
package com.rallanor.rachideljay.Sounnah;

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
 * Downloads one URL into a file over HTTP. The body goes to a ".part" file next to the target,
 * which is renamed only once complete, so the target never holds a partial download.
 */
public final class Downloader {

    public interface ProgressListener {
        /**
         * Bytes between two progress reports; read once the total size is known.
         */
        int getProgressInterval();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * The size the server announced, or -1 when it announced none.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Connect and read timeouts in milliseconds; a read that stalls longer than
     * READ_TIMEOUT_MILLIS ends the download with an IOException from in.read.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final int BUFFER_SIZE = 16 * 1024;

    private Downloader() {
    }

    /**
     * Downloads url into file. A response other than 2xx, or one whose Content-Type (without its
     * parameters) is among unacceptableMimeTypes, is refused with an IOException: a server that
     * answers a missing file with an HTML page must not leave that page in the cache. Progress is
     * reported every getProgressInterval() bytes and at the end, unless the end was just
     * reported. When onProgress returns true
     * the download stops without error: the partial data is deleted, the target is left as it
     * was, and the caller, who asked for the stop, reports it.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            // getResponseCode sends the request, so the Accept header has to be set before this
            // line.
            int code = connection.getResponseCode();
            // Only 2xx counts as success; a 304 or a 404 both throw here, before any part file
            // exists.
            if ((code < 200) || (code >= 300))
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);

            String mimeType = getMimeType(connection.getContentType());
            // A response without a Content-Type, or a null list, skips the check.
            if ((mimeType != null) && (unacceptableMimeTypes != null))
                for (String unacceptable : unacceptableMimeTypes)
                    if (mimeType.equalsIgnoreCase(unacceptable))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);

            long totalBytes = getContentLength(connection);
            listener.setTotalBytes(totalBytes);
            // With the floor of 1, a listener answering 0 or less is reported after every read
            // that returns data.
            long interval = Math.max(1, listener.getProgressInterval());

            // The parent folder is created when missing; the result of mkdirs is not checked, so a
            // folder that cannot be made shows up as FileOutputStream throwing.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null)
                parent.mkdirs();
            // The part file sits beside the target so the rename below stays within one folder.
            File partFile = new File(file.getPath() + ".part");
            boolean stopped = false;
            try {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long progressBytes = 0;
                    long reportedBytes = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        // A report fires once at least interval bytes arrived since the last one:
                        // with interval 40000 and full 16384-byte reads, reports come at 49152 and
                        // then at 98304 bytes.
                        if (progressBytes - reportedBytes >= interval) {
                            reportedBytes = progressBytes;
                            if (listener.onProgress(progressBytes)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                    // A tail shorter than the interval gets one last report, so the listener sees
                    // the final count unless it was just reported or no bytes arrived; a stop
                    // asked for here still discards the complete data.
                    if (!stopped && (progressBytes > reportedBytes))
                        stopped = listener.onProgress(progressBytes);
                } finally {
                    // Closing happens whether the loop ends normally, breaks on a stop or throws.
                    out.close();
                    in.close();
                }
                // When stopped the target is not touched; renameTo answers false instead of
                // throwing, hence the explicit check.
                if (!stopped && !partFile.renameTo(file))
                    throw new IOException("Unable to rename " + partFile + " to " + file);
            } finally {
                // After a successful rename the part file is gone and this delete does nothing;
                // after a stop, an exception or a failed rename it removes the partial data.
                partFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * "Audio/MPEG; charset=x" gives "audio/mpeg"; null stays null.
     */
    private static String getMimeType(String contentType) {
        if (contentType == null)
            return null;
        int semicolon = contentType.indexOf(';');
        return ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
    }

    private static long getContentLength(HttpURLConnection connection) {
        // Read as a string and parsed as a long, so sizes beyond the int range are kept.
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                // Surrounding spaces are trimmed first; any text Long.parseLong rejects ends in
                // the -1 below.
                return Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                // An unreadable length counts as none announced.
            }
        }
        return -1;
    }
}
