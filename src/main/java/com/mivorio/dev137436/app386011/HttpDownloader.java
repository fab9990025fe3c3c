/*
 * Opens an HTTP connection with timeouts and optional Accept and User-Agent headers, checks the
 * response's media type against a list, and copies a 200 OK body into a file while reporting
 * progress. A caller opens with openConnection, may test the type, then calls downloadToFile,
 * which disconnects the connection in every case. The listener first gets the total length, then
 * byte counts at chunk boundaries and a final count. A true answer from the listener stops the
 * copy and deletes the file.
 */
package com.mivorio.dev137436.app386011;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP GET of a file into a local file, with progress reports every chunk.
 */
final class HttpDownloader {

    interface ProgressListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean reportProgress(long bytes);
    }

    static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // URLs of other schemes, such as file or jar, give a non-HTTP connection and are rejected
        // before any timeout or header is set.
        if (!(connection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + url);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return (HttpURLConnection) connection;
    }

    /**
     * Compares the media type of the response, without parameters such as the charset.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        // A response without a Content-Type header matches nothing.
        if (type == null)
            return false;
        int end = type.indexOf(';');
        // "Text/HTML; charset=UTF-8" becomes "text/html", which is then compared
        // case-insensitively with each entry.
        type = (end >= 0 ? type.substring(0, end) : type).trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (type.equals(mimeType.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * A response other than 200 OK is an IOException. A stopped or failed download leaves no
     * partial file behind.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            int length = connection.getContentLength();
            // getContentLength gives -1 when the length is unknown, so the listener gets 0 then.
            listener.setTotalBytes(length > 0 ? length : 0);
            long chunk = listener.getChunkSize();
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // next grows by chunk rather than from bytes, so reports keep to a grid. With a
                // chunk of 100000 and full 8192-byte reads, the first report comes at 106496 and
                // next becomes 200000. A chunk of 0 reports after every read.
                long next = chunk;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= next) {
                        next += chunk;
                        if (listener.reportProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // This final report covers the bytes after the last boundary. A true result here
                // also deletes the finished file.
                if (!stopped)
                    stopped = listener.reportProgress(bytes);
            } catch (IOException e) {
                // Marks the copy as stopped so the finally block deletes the partial file before
                // the exception propagates.
                stopped = true;
                throw e;
            } finally {
                out.close();
                in.close();
                if (stopped)
                    file.delete();
            }
        } finally {
            // Runs even when the status check or opening the file throws.
            connection.disconnect();
        }
    }
}
