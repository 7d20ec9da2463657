/*
 * Runs one status-page lookup per execute. doInBackground resolves the page beside the given
 * stream URL, downloads at most a bounded prefix of it and parses the comma-separated line,
 * keeping the url and the reason for any failure in fields. onPostExecute, on the main thread,
 * reads those fields. It always hands the listener a StreamMetadata, an empty one on failure, and
 * only then reports the url with its failure code.
 */
package com.galmebex.eungeung.newmp3.music.hhgj;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page of a live stream's server, /7.html beside the stream, and parses it into
 * StreamMetadata. The page's body is one line: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate, song title.
 */
final class MetadataTask extends InfoLoadTask<String, StreamMetadata> {
    /** The server could not be reached or read. */
    static final int NO_ANSWER = -1;
    /** The server answered with something other than a status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    /**
     * Used for both the connect and the read timeout, so a silent server is given up after about
     * ten seconds at each stage.
     */
    private static final int TIMEOUT_MS = 10000;
    /** The page is one short line; a server that streams audio instead is not read past this. */
    private static final int MAX_PAGE_BYTES = 8192;
    /**
     * The lazy group stops at the first closing body tag, and DOTALL lets the body span several
     * lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackResolveListener listener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible on the main thread.
     */
    private String url;
    private int failure;

    MetadataTask(TrackResolveListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            String page = fetch(new URL(new URL(url), "/7.html"));
            // A non-200 answer (null page) and a page that does not parse both end as
            // NOT_A_STATUS_PAGE.
            StreamMetadata metadata = page != null ? parse(page) : null;
            if (metadata == null) {
                failure = NOT_A_STATUS_PAGE;
            }
            return metadata;
        } catch (IOException e) {
            failure = NO_ANSWER;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // The track callback comes first, so the listener already holds a value when the failure
        // report follows.
        listener.onTrackLoaded(metadata != null ? metadata : StreamMetadata.empty());
        if (metadata == null) {
            listener.onPathReported(url, failure);
        }
    }

    /** The page's text, or null when the server answers with an error status. */
    private static String fetch(URL statusPage) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Shoutcast servers give the status page only to a browser; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try (InputStream in = connection.getInputStream()) {
                int read;
                // The size is checked only before each read, so the text can run past
                // MAX_PAGE_BYTES by up to 1023 bytes, one buffer less a byte.
                while (page.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) != -1) {
                    page.write(buffer, 0, read);
                }
            }
            return page.toString("UTF-8");
        } finally {
            // Runs on every path, including a non-200 answer, so no connection is left open.
            connection.disconnect();
        }
    }

    /** The figures of a status page, or null when the page does not hold them. */
    private static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // Takes the body's inner HTML, or the whole page when no body tag is found; Html.fromHtml
        // drops the tags and decodes entities before the text is trimmed.
        String line = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        // The limit of 7 keeps commas inside the song title: "3,1,5,100,2,128,Artist, Song" gives
        // the title "Artist, Song". A line with fewer than six commas is not a status line.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
