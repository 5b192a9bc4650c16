/*
 * download rejects a non-2xx status and any listed MIME type before writing, then streams the body
 * in 8 KiB reads into destination. It calls onProgress whenever at least getBufferSize bytes have
 * built up since the last report. If the caller stops the transfer or any exception occurs, the
 * partial file is deleted. A complete transfer ends with one final report of the total. The
 * connection is always disconnected.
 */
package com.mivorio.dev893587.app1028214;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file, reporting progress to a callback that can stop the transfer. A
 * transfer that is stopped or fails leaves no file: the downloader takes a file it finds as whole.
 */
final class DownloadHelper {

    interface DownloadCallback {
        /** Bytes read between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to stop the transfer. */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    static void download(String fromUri, File destination, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Example: 404 or 304 throws here, and no file is created.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped before comparing, ignoring case: "Text/HTML;
                // charset=utf-8" becomes "Text/HTML" and matches "text/html".
                final String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            final File parent = destination.getParentFile();
            // Missing parent directories are created; a failure to create them ends the download.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Unable to create " + parent);
            }
            final byte[] buffer = new byte[8192];
            final int reportEvery = callback.getBufferSize();
            long progress = 0;
            long reported = 0;
            boolean whole = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progress += read;
                    // Reports fall at the actual byte count. With a 65536-byte step, the first
                    // comes once 65536 or more bytes are read, the next at 131072 or more past
                    // that point. A step of zero or less reports after every read.
                    if (progress - reported >= reportEvery) {
                        reported = progress;
                        if (callback.onProgress(progress)) {
                            // whole stays false here, so the finally block deletes the file and no
                            // final report is made.
                            return;
                        }
                    }
                }
                whole = true;
            } finally {
                if (!whole) {
                    destination.delete();
                }
            }
            // The final report gives the full count, even right after a regular report; its return
            // value is ignored.
            callback.onProgress(progress);
        } finally {
            connection.disconnect();
        }
    }
}
