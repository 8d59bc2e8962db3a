/*
 * Runs on an AsyncTask worker. doInBackground fetches the status page relative to the given stream
 * URL, parses it, and records any failure code in a field. onPostExecute hands that code and the
 * URL to the callback on the main thread. Each run gets exactly one of the two callback calls.
 */
package com.miritix.petertosh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Looks up a live stream's status on its server's /7.html page: one line of seven comma-separated
 * fields (current listeners, stream status with 1 = online, peak, max, unique listeners, bitrate,
 * song title). Reports the status, or the failure code: -1 when there is no page, -3 when the page
 * does not parse.
 */
class LoadTask extends InfoTask<String, TrackInfo> {

    static final int NO_PAGE = -1;
    static final int BAD_PAGE = -3;

    interface LoadCallback {
        void onStatusLoaded(TrackInfo status);

        void onLoadFailed(String url, int statusCode);
    }

    private final LoadCallback callback;
    private String url;
    private int statusCode;

    LoadTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Kept in a field so that onPostExecute can report which URL failed.
        url = urls[0];
        String page;
        try {
            // The absolute path replaces the stream URL's path, so the scheme, host and port are
            // kept and the path becomes /7.html.
            page = readPage(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            statusCode = NO_PAGE;
            return null;
        }
        TrackInfo info = parse(page);
        if (info == null) {
            statusCode = BAD_PAGE;
        }
        return info;
    }

    private static String readPage(URL pageUrl) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(pageUrl.openStream(), "UTF-8"));
        try {
            StringBuilder page = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so a page spread over several lines runs
                // together.
                page.append(line);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The fields of the page with its HTML tags left out; the song title, last, may hold commas.
     * Null when the page does not have the seven fields.
     */
    static TrackInfo parse(String page) {
        // The split limit of 7 leaves every comma after the sixth field inside the title:
        // "5,1,9,100,4,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo(fields[6].trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            callback.onStatusLoaded(info);
        } else {
            callback.onLoadFailed(url, statusCode);
        }
    }
}
