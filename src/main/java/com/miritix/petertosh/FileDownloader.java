package com.miritix.petertosh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * onHandleIntent runs one request at a time on the IntentService worker thread. onStartCommand and
 * onDestroy run on the main thread, so cancellation fields are shared between threads.
 */
public class FileDownloader extends IntentService {
  /**
   * Action to cancel a download
   */
  public static final String ACTION_CANCEL = "com.miritix.petertosh.FileDownloader.action.CANCEL";

  /**
   * Action indicating that a download failed
   */
  public static final String BROADCAST_DOWNLOAD_ERROR = "com.miritix.petertosh.FileDownloader.broadcast.ERROR";

  /**
   * Action indicating that the download has completed
   */
  public static final String BROADCAST_DOWNLOAD_FINISHED = "com.miritix.petertosh.FileDownloader.broadcast.DOWNLOADED";

  /**
   * Action indicating that the download was cancelled
   */
  public static final String BROADCAST_DOWNLOAD_CANCELLED = "com.miritix.petertosh.FileDownloader.broadcast.CANCELLED";

  /**
   * Action indicating that progress has been made in downloading a file
   */
  public static final String BROADCAST_DOWNLOAD_PROGRESS = "com.miritix.petertosh.FileDownloader.broadcast.PROGRESS";

  /**
   * Extra containing the error message in the process of downloading a file
   */
  public static final String EXTRA_ERROR_MESSAGE = "com.miritix.petertosh.extra.ERROR_MESSAGE";

  /**
   * Action indicating that a download has started
   */
  public static final String BROADCAST_DOWNLOAD_STARTING = "com.miritix.petertosh.FileDownloader.broadcast.DOWNLOADING";

  /**
   * Extra containing the list of mime types that are unacceptable in the Content-Type response header for a file
   * download.
   */
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.miritix.petertosh.extra.UNACCEPTABLE_MIME_TYPES";
  /**
   * Extra containing the Accept header to send with the download request
   */
  public static final String EXTRA_ACCEPT_HEADER = "com.miritix.petertosh.extra.ACCEPT_HEADER";
  /**
   * Extra containing the URL to download from in an action request
   */
  public static final String EXTRA_FROM_URI = "com.miritix.petertosh.extra.FROM_URI";
  /**
   * Extra containing the URL downloaded from in a broadcast response
   */
  public static final String BROADCAST_EXTRA_FROM_URI = "com.miritix.petertosh.extra.FROM_URI";
  /**
   * Extra containing the path to download to in an action request
   */
  public static final String EXTRA_TO_PATH = "com.miritix.petertosh.extra.TO_PATH";
  /**
   * Extra containing the path to download to in a broadcast response
   */
  public static final String BROADCAST_EXTRA_TO_PATH = "com.miritix.petertosh.extra.TO_PATH";
  /**
   * Extra containing the number of bytes that were downloaded
   */
  public static final String BROADCAST_EXTRA_PROGRESS_BYTES = "com.miritix.petertosh.extra.PROGRESS_BYTES";
  /**
   * Extra containing the total number of bytes of the download
   */
  public static final String BROADCAST_EXTRA_TOTAL_BYTES = "com.miritix.petertosh.extra.TOTAL_BYTES";
  /**
   * Extra containing whether the file should be overwritten if it exists.
   */
  public static final String EXTRA_OVERWRITE = "com.miritix.petertosh.extra.OVERWRITE";
  /**
   * Extra containing a timestamp for when a request was made to start the downloading of a file
   */
  public static final String EXTRA_TIMESTAMP = "com.miritix.petertosh.extra.TIMESTAMP";
  /**
   * Minimum number of bytes between progress updates
   */
  private static final int MIN_PROGRESS_BYTE_STEP = 2 * 1024 * 1024;

  LocalBroadcastManager localBroadcastManager;
  private volatile String downloadUrl;
  /**
   * Once set, this is never cleared for this service instance.
   */
  private volatile boolean destroyed;
  ProgressListener progressListener;
  // timestamp of the current request; cancel requests older than it are ignored
  private volatile long timestamp;

  public FileDownloader() {
    super("FileDownloader");
  }

  final class ProgressListener implements DownloadUtils.ProgressCallback {
    volatile boolean cancelled;

    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;

    ProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    /**
     * For example, 100 MB gives a 5 MB step. 10 MB gives 512 KB, so the 2 MB floor applies. An
     * unknown total of 0 also gives 2 MB.
     */
    @Override public final int getProgressStep() {
      // 5% of the total, but at least MIN_PROGRESS_BYTE_STEP
      return Math.max((int) (totalBytes * .05), MIN_PROGRESS_BYTE_STEP);
    }

    /**
     * Once cancelled, no more progress broadcasts are sent. The flag is handed back to the
     * download callback caller.
     */
    @Override public final boolean onProgress(long downloadedBytes) {
      if (!cancelled) {
        broadcastDownloadProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
      }
      return cancelled;
    }
  }

  /**
   * Returns null for null inputs or after an IOException, which has already been broadcast. A
   * directory whose file name cannot be guessed throws instead.
   */
  private File downloadFile(String urlPath, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent) {
    if (urlPath == null || filePath == null) {
      return null;
    }

    final File file;
    {
      File f = new File(filePath);
      if (f.isDirectory()) {
        // guess file name from the URL
        String guessedFileName = URLUtil.guessFileName(urlPath, null, null);
        if (guessedFileName == null) {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        } else {
          file = new File(f, guessedFileName);
        }
      } else {
        file = f;
      }
    }

    // An existing file is returned without a download or STARTING broadcast. The caller then
    // reports it as finished.
    if (!overwrite && file.exists()) {
      return file;
    }

    WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try {
      if (wifiLock != null) {
        // With reference counting off, one release frees the lock however many times it was
        // acquired.
        wifiLock.setReferenceCounted(false);
        try {
          // Acquire may throw, so the finally block releases only when the lock is actually held.
          wifiLock.acquire();
        } catch (UnsupportedOperationException uoe) {
          uoe.printStackTrace();
        }
      }

      String toPath = file.getAbsolutePath();
      {
        // broadcast that a download is starting
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOAD_STARTING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
          // The caller's extras are copied first so receivers can match the broadcast to their
          // request. The URL and resolved absolute path then overwrite the same keys.
          intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(BROADCAST_EXTRA_FROM_URI, urlPath);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
      }

      ProgressListener listener = new ProgressListener(urlPath, new Intent(originalIntent));
      // Stored so a cancel on the main thread or onDestroy can flag the running download.
      progressListener = listener;

      DownloadUtils.download(urlPath, file, acceptHeader, unacceptableMimeTypes, listener);

      return file;
    } catch (IOException e) {
      e.printStackTrace();
      broadcastDownloadError(urlPath, e.getMessage(), originalIntent);
    } finally {
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }

    return null;
  }

  private void broadcastDownloadProgress(String urlPath, long downloadedBytes, long totalBytes, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOAD_PROGRESS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }

    intent.putExtra(BROADCAST_EXTRA_FROM_URI, urlPath);
    intent.putExtra(BROADCAST_EXTRA_PROGRESS_BYTES, downloadedBytes);
    intent.putExtra(BROADCAST_EXTRA_TOTAL_BYTES, totalBytes);

    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastCancelled(String urlPath, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOAD_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }

    intent.putExtra(BROADCAST_EXTRA_FROM_URI, urlPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloadError(String urlPath, String errorMessage, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOAD_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }

    // EXTRA_FROM_URI has the same key string as BROADCAST_EXTRA_FROM_URI, so receivers read the
    // URL the same way for every broadcast.
    intent.putExtra(EXTRA_FROM_URI, urlPath);
    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    localBroadcastManager.sendBroadcast(intent);
  }

  @Override public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // This is set before super so that a download still running reports CANCELLED instead of
    // FINISHED.
    destroyed = true;

    if (progressListener != null) {
      progressListener.cancelled = true;
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel is acted on in onStartCommand; queued here, it is no download request.
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    downloadUrl = intent.getStringExtra(EXTRA_FROM_URI);
    // A missing timestamp becomes 0, which turns off the age check in onStartCommand.
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // When the extra is absent, existing files are overwritten.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (downloadUrl == null || toPath == null) {
      // The URL in this error broadcast may be null.
      broadcastDownloadError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File result = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // After any cancel, CANCELLED is broadcast even if the download succeeded or an error was
    // already sent.
    if (destroyed) {
      broadcastCancelled(downloadUrl, intent);
    } else {
      if (result != null) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOAD_FINISHED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          i.putExtras(intent.getExtras());
        }

        i.putExtra(BROADCAST_EXTRA_FROM_URI, downloadUrl);
        i.putExtra(BROADCAST_EXTRA_TO_PATH, result.getAbsolutePath());
        localBroadcastManager.sendBroadcast(i);
      }
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(ACTION_CANCEL)) {
          String uri = intent.getStringExtra(EXTRA_FROM_URI);
          long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
          // A zero timestamp on either side skips the age check. Otherwise, with the current
          // request at 1000, a cancel stamped 900 is ignored and one stamped 1000 applies.
          boolean validTimestamp = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
          // A null URL cancels whatever is running. An empty URL never matches anything.
          if (uri == null || (uri.length() > 0 && uri.equals(downloadUrl) && validTimestamp)) {
            destroyed = true;
            if (progressListener != null) {
              progressListener.cancelled = true;
            }

            broadcastCancelled(downloadUrl, intent);
            stopSelf();
          }
        }
      }
    }

    // Cancel intents are still passed to super, so IntentService queues them; onHandleIntent passes
    // over them.
    return super.onStartCommand(intent, flags, startId);
  }
}
