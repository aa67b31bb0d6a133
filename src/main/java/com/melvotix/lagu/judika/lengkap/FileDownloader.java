/*
 * Every request passes through onStartCommand on the main thread, then waits its turn in
 * onHandleIntent on the single worker thread. A cancel only marks the URL in the shared cancelled
 * set. A queued download that finds its URL marked ends as CANCELLED, and a running one sees the
 * mark between chunks, deletes its partial file and ends the same way. Results go out as local
 * broadcasts named DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying a copy of
 * the request's extras.
 */
package com.melvotix.lagu.judika.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a URL over HTTP into a file. Downloads queue and run one at a time on the worker
 * thread; a cancel is handled at once in onStartCommand and stops that download whether it is
 * running or still queued. Each result is broadcast with the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of extra keys, shared with the cache services.
     */
    private static final String EXTRA = "com.tunesapp.lagu.judika.lengkap.extra.";
    private static final String BROADCAST = "com.tunesapp.lagu.judika.lengkap.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.tunesapp.lagu.judika.lengkap.FileDownloader.action.CANCEL";
    /**
     * Least time between two PROGRESS broadcasts, except for the last chunk.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URLs whose download is to stop. Written on the main thread, read on the worker thread.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The mark is set here, not in onHandleIntent, because the worker may be busy with the
        // very download being cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null) {
                cancelled.add(from);
            }
        }
        // The cancel is still queued, and onHandleIntent drops what is left of it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download it named has had its turn by now.
            cancelled.remove(from);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request missing either extra is dropped without any broadcast.
        if (from == null || toPath == null) {
            return;
        }
        // The download was cancelled while it waited in the queue; it is never fetched, and the
        // mark is consumed.
        if (cancelled.remove(from)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        final File file = new File(toPath);
        // An existing file counts as downloaded unless OVERWRITE is set, so no request goes out.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        try {
            if (fetch(intent, from, file)) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                // A cancelled fetch leaves a partial file, which is deleted.
                file.delete();
                broadcast(intent, "CANCELLED", null);
            }
        } catch (IOException e) {
            // The partial file goes too; the message falls back to toString when the exception has
            // none.
            file.delete();
            broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Clearing the mark here keeps a later request for the same URL from being cancelled
            // by a stale mark.
            cancelled.remove(from);
        }
    }

    /**
     * Returns false when the download was cancelled before it was complete.
     */
    private boolean fetch(Intent intent, String from, File file) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode connects and sends the request, so the Accept header must be set
            // before it.
            final int code = connection.getResponseCode();
            // Any status outside 2xx ends as ERROR, for example "HTTP 404 Not Found".
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // Sent only after the checks pass, and before any body is read.
            broadcast(intent, "DOWNLOADING", null);
            // -1 when the server gives no length; then count never equals total, and only the time
            // interval triggers progress.
            final long total = connection.getContentLength();
            final File dir = file.getParentFile();
            if (dir != null) {
                // Missing parent directories are created; the result is not checked, and a failure
                // shows up when the stream opens.
                dir.mkdirs();
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                long count = 0;
                long lastProgress = 0;
                int read;
                // read returns -1 at end of stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    // Checked per chunk, so a cancel stops the copy within one 8192-byte buffer;
                    // finally still closes both streams.
                    if (cancelled.contains(from)) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    count += read;
                    final long now = SystemClock.uptimeMillis();
                    // lastProgress starts at 0, so the first chunk reports at once. With total
                    // 20000, the chunk that brings count to 20000 reports even within 250 ms of
                    // the last report.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || count == total) {
                        lastProgress = now;
                        final Intent progress = extras(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", count);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
                // A cancel that lands after the last chunk still counts as cancelled.
                return !cancelled.contains(from);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            // Runs whether the fetch returned normally or threw.
            connection.disconnect();
        }
    }

    private Intent extras(Intent request, String result) {
        final Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, such as FROM_URI and TO_PATH, so receivers can tell which
        // download a result belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        final Intent intent = extras(request, result);
        if (errorMessage != null) {
            // Only the ERROR result passes a message; the others pass null.
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
