package com.cysalio.saad.lamjarred.arabicsong;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status of one live stream from the SHOUTcast v1 status page (/7.html) on the
 * stream's host and port. The page body is the comma-separated list current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate, song title; the title may
 * itself contain commas.
 *
 * A failure is reported through onError with the stream URL exactly as passed to execute(), and
 * the task still ends with onMetadata(IcecastMetadata.empty()), because the listener's result
 * method is what closes the progress dialog.
 */
final class MetadataFetchTask extends AsyncTask<String, Void, IcecastMetadata> implements MetadataTask {

    interface ResultListener {
        void onMetadata(IcecastMetadata metadata);
        void onError(String streamUrl, int errorCode);
    }

    /** The status page was read but is not a SHOUTcast status list. */
    static final int ERROR_UNPARSABLE = -1;
    /** The status page could not be read; a later try may succeed. */
    static final int ERROR_NETWORK = -2;
    /** The stream URL is not a URL the status page can be derived from. */
    static final int ERROR_MALFORMED_URL = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    // SHOUTcast v1 servers send the status page only to a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";

    // Read on the worker thread for onError, cleared on the main thread by onCancelled.
    private volatile ResultListener listener;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected IcecastMetadata doInBackground(String... params) {
        String streamUrl = params[0];
        URL statusUrl;
        try {
            URL url = new URL(streamUrl);
            statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            reportError(streamUrl, ERROR_MALFORMED_URL);
            // A null result makes onPostExecute hand empty() to the listener, so the dialog still
            // closes.
            return null;
        }

        String page;
        try {
            page = readPage(statusUrl);
        } catch (IOException e) {
            reportError(streamUrl, ERROR_NETWORK);
            return null;
        }

        IcecastMetadata metadata = parse(page);
        if (metadata == null) {
            reportError(streamUrl, ERROR_UNPARSABLE);
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(IcecastMetadata metadata) {
        // After cancel() AsyncTask calls onCancelled instead of this method. The null check covers
        // a listener cleared there.
        if (!isCancelled() && this.listener != null) {
            this.listener.onMetadata(metadata != null ? metadata : IcecastMetadata.empty());
        }
    }

    @Override
    protected void onCancelled() {
        // Clearing the listener stops a worker still running from calling onError afterwards, and
        // drops the task's reference to the screen.
        this.listener = null;
    }

    private void reportError(String streamUrl, int errorCode) {
        // A local copy, because onCancelled may clear the field between the check and the call.
        ResultListener l = this.listener;
        if (!isCancelled() && l != null) {
            // This runs on the worker thread, so the listener's onError must not touch views
            // directly.
            l.onError(streamUrl, errorCode);
        }
    }

    private static String readPage(URL statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 counts as a network error, which a later try may get
                // past.
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Returns the status in the page's body, or null when the body is not a status list. */
    static IcecastMetadata parse(String page) {
        // lower is used only to find the tags; the fields are cut from page.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start keeps "</body>" after "<body>". When start is -1, the check below
        // rejects the page anyway.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The title is the seventh field and keeps any commas of its own.
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas means the page is not a status list.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; ++i) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is HTML text, so entities such as &amp; are decoded.
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new IcecastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}
