/*
 * fetch opens the connection, rejects non-2xx codes and listed content types, streams the body
 * into a ".part" file, and asks the listener about progress, and so about cancelling, by byte
 * count or elapsed time. Only after the whole body and a last progress check does the part file
 * replace the target. The finally block always disconnects and deletes the part file unless the
 * rename succeeded.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection. The data goes to a temporary file beside the
 * target, which replaces the target only once the whole body has arrived.
 */
public final class HttpFetcher {
    /** A slow download still reports progress, and so learns of a cancel, this often. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    public interface Listener {
        /** Bytes between two progress reports. */
        int getBufferSize();

        /** Returns true when the download is cancelled. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long total);
    }

    private HttpFetcher() {
    }

    /**
     * Returns the file written, or null when the listener cancelled the download.
     */
    public static File fetch(String uri, File toFile, String acceptHeader,
                             Collection<String> disallowedContentTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // HttpURLConnection follows redirects only within the same protocol, not from http to
        // https.
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File partFile = new File(toFile.getPath() + ".part");
        boolean done = false;
        try {
            int code = connection.getResponseCode();
            // A 404 throws an IOException naming the code and URI; no part file exists yet.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && disallowedContentTypes != null) {
                // Parameters after ';' are cut off: "audio/mpeg; charset=x" compares as
                // "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String disallowed : disallowedContentTypes) {
                    if (mimeType.equalsIgnoreCase(disallowed)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            File dir = toFile.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long total = 0;
            long reported = 0;
            long reportedAt = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    long now = System.currentTimeMillis();
                    // Reports when getBufferSize bytes have arrived since the last report or 500
                    // ms have passed; with a 65536 buffer a slow link still reports every half
                    // second.
                    if (total - reported >= listener.getBufferSize() || now - reportedAt >= PROGRESS_INTERVAL_MS) {
                        reported = total;
                        reportedAt = now;
                        if (listener.onProgress(total)) {
                            // done stays false, so finally deletes the partial file.
                            return null;
                        }
                    }
                }
            }
            // A last report with the full count gives a cancel made at the very end the final
            // word.
            if (listener.onProgress(total)) {
                return null;
            }
            // Parsed as (exists and delete fails) or rename fails: an old target that cannot be
            // removed, or a failed rename, throws.
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            done = true;
            return toFile;
        } finally {
            connection.disconnect();
            // On any exception or cancel the part file is removed; after a successful rename it no
            // longer exists.
            if (!done) {
                partFile.delete();
            }
        }
    }
}
