/*
 * Fetches the status page of the server behind a stream URL and turns it into a TrackMetadata.
 * load builds the page URL from the stream's scheme, host and port, and sends a browser user
 * agent. It rejects any status but 200, reads the body in 4096-byte chunks while reporting
 * progress, and hands the UTF-8 text to TrackMetadata.parse.
 */
package com.mivorio.dev893587.app1028214;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTcast status: the /7.html page of the server (scheme, host and port)
 * that serves the stream's URL.
 */
final class StreamMetadataTask extends ContentLoaderTask<String> {

    StreamMetadataTask(RequestCallbacks callbacks) {
        super(callbacks);
    }

    @Override
    TrackMetadata load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Only the path changes: a stream on port 8000 at /stream gives the same scheme, host and
        // port with path /7.html. A URL without a port gives -1 here, which makes the new URL use
        // the scheme's default port.
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        try {
            // A SHOUTcast server sends the audio stream, not the page, to a client whose user
            // agent does not begin with "Mozilla".
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + status);
            }
            // -1 when the server sends no Content-Length.
            long total = connection.getContentLengthLong();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream in = connection.getInputStream()) {
                int read;
                // Cancellation is checked after each read, so a cancel stops the loop at the next
                // chunk.
                while ((read = in.read(buffer)) != -1 && !isCancelled()) {
                    page.write(buffer, 0, read);
                    progress(page.size(), total);
                }
            }
            return TrackMetadata.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs after a bad status, a read error or a parse failure too, so the connection is
            // released on every path.
            connection.disconnect();
        }
    }
}
