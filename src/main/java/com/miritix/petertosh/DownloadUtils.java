/*
 * Streams an HTTP response body into a file. download checks the status and Content-Type first and
 * reports the length to the callback. It then copies the body in 16 KiB reads to the temp path and
 * renames that onto the target only after the whole body is read. The callback sets how often it
 * hears of progress and can stop the copy. Whatever the outcome, the connection is disconnected
 * and any temp file that was not renamed is deleted.
 */
package com.miritix.petertosh;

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
 * Fetches a URL into a file over HttpURLConnection. The body is written to the file's temp path
 * and renamed when complete, so a cancel or an error leaves no partial file behind.
 */
final class DownloadUtils {
    /** Appended to a file's path while it is being written. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Called on the thread that runs download, and getProgressStep is asked again after every
     * report, so the step may change between reports.
     */
    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getProgressStep();

        /** Returns true to stop the download. */
        boolean onProgress(long downloadedBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Returns false when the callback stopped the download. A status other than 2xx or a refused
     * Content-Type throws IOException with a message for the user.
     */
    static boolean download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                            ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File tempFile = new File(file.getPath() + TEMP_SUFFIX);
        // Stays false on every exit except a successful rename, so the outer finally deletes the
        // temp file after a stop, an HTTP error or a failed write.
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type counts: "audio/MPEG; charset=x" becomes "audio/mpeg" before
                // the case-insensitive comparison.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptableMimeTypes) {
                    if (mimeType.equals(refused.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable mime type " + mimeType + ": " + url);
                    }
                }
            }
            // An unknown length of -1 is reported as 0.
            long total = Math.max(connection.getContentLength(), 0);
            if (callback != null) callback.setTotalBytes(total);

            File parent = file.getAbsoluteFile().getParentFile();
            // If the directory cannot be made, opening the temp file below throws
            // FileNotFoundException, which is an IOException.
            if (parent != null) parent.mkdirs();

            long downloaded = 0;
            // Without a callback the threshold can never be reached, so the loop never calls the
            // null callback.
            long nextProgress = callback != null ? callback.getProgressStep() : Long.MAX_VALUE;
            byte[] buffer = new byte[16 * 1024];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    if (downloaded >= nextProgress) {
                        // The next report comes one step after this one: with a step of 65536 and
                        // a read that ends at 70000 bytes, the next threshold becomes 135536.
                        nextProgress = downloaded + callback.getProgressStep();
                        if (callback.onProgress(downloaded)) {
                            return false;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getAbsolutePath());
            }
            complete = true;
            return true;
        } finally {
            if (!complete) tempFile.delete();
            connection.disconnect();
        }
    }
}
