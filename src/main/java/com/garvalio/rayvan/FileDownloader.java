package com.garvalio.rayvan;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), asking for ACCEPT_HEADER and refusing a response
 * whose MIME type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with
 * the extras given (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT among
 * them). A file that is not downloaded in full is deleted.
 */
public class FileDownloader extends AudioCacheHelper {

    private static final String ACTION_CANCEL = "com.example.app.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.app.FileDownloader.broadcast.";
    /**
     * URLs a CANCEL came in for. Each stays here until that CANCEL comes off the queue, so it
     * stops the download of the URL that is running and those queued before it, not later ones.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so cancellation reaches the running download
        // instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra("com.example.app.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url) {
        return cancelled || cancelledUris.contains(url);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("com.example.app.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(url);
            return;
        }
        File file = new File(intent.getStringExtra("com.example.app.extra.TO_PATH"));
        Intent result;
        try {
            result = reply(BROADCAST + download(url, file, intent), intent);
        } catch (IOException e) {
            result = reply(BROADCAST + "ERROR", intent)
                    .putExtra("com.example.app.extra.ERROR_MESSAGE", e.getMessage());
        }
        if (!(BROADCAST + "DOWNLOADED").equals(result.getAction())) {
            file.delete();
        }
        send(result);
    }

    /**
     * @return "DOWNLOADED" or "CANCELLED"
     */
    private String download(String url, File file, Intent intent) throws IOException {
        if (isCancelled(url)) {
            return "CANCELLED";
        }
        send(reply(BROADCAST + "DOWNLOADING", intent));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty(
                    "Accept",
                    intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER")
            );
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException(getString(R.string.download_failed_status, code));
            }
            // "text/html; charset=utf-8" is of type text/html; no Content-Type gives "null".
            String type = String.valueOf(connection.getContentType())
                    .split(";")[0].trim().toLowerCase(Locale.ROOT);
            List<String> unacceptable = intent.getStringArrayListExtra(
                    "com.example.app.extra.UNACCEPTABLE_MIME_TYPES"
            );
            if (unacceptable.contains(type)) {
                throw new IOException(getString(R.string.download_refused_type, type));
            }
            long total = connection.getContentLength();
            long progress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(url)) {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    send(reply(BROADCAST + "PROGRESS", intent)
                            .putExtra("com.example.app.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.example.app.extra.TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        return "DOWNLOADED";
    }
}
