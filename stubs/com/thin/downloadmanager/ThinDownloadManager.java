// Stand-in for ThinDownloadManager's com.thin.downloadmanager.ThinDownloadManager: downloads each request over HTTP
// into its destination file on a pool of worker threads and reports progress, completion and failure to the
// request's DownloadStatusListenerV1 on the main thread. cancel stops the transfer and removes the partial file.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    public static final int ERROR_FILE_ERROR = 1001;
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public static final int ERROR_HTTP_DATA_ERROR = 1004;
    public static final int ERROR_MALFORMED_URI = 1007;

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<Integer, DownloadRequest>();

    public ThinDownloadManager(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(Math.max(1, threadPoolSize), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ThinDownloadManager");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** Queues the request and returns its download id (never 0). */
    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        request.setDownloadId(id);
        requests.put(id, request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(request);
                } finally {
                    requests.remove(id);
                }
            }
        });
        return id;
    }

    /** Stops that download; returns 1 when it was still running, else 0. */
    public int cancel(int downloadId) {
        DownloadRequest request = requests.remove(downloadId);
        if (request == null) {
            return 0;
        }
        request.cancelled = true;
        return 1;
    }

    private void download(DownloadRequest request) {
        if (request.cancelled) {
            return;
        }
        if (request.getDestinationURI() == null || request.getDestinationURI().getPath() == null) {
            postFailed(request, ERROR_FILE_ERROR, "No destination file");
            return;
        }
        File destination = new File(request.getDestinationURI().getPath());
        HttpURLConnection connection = null;
        try {
            URL url;
            try {
                url = new URL(request.getUri().toString());
            } catch (IOException e) {
                postFailed(request, ERROR_MALFORMED_URI, "Malformed URI: " + request.getUri());
                return;
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                postFailed(request, ERROR_UNHANDLED_HTTP_CODE, "Unhandled HTTP response:" + code + " message:"
                        + connection.getResponseMessage());
                return;
            }
            long total = connection.getContentLengthLong();
            File parent = destination.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                postFailed(request, ERROR_FILE_ERROR, "Cannot create folder " + parent);
                return;
            }
            long done = 0;
            int lastProgress = -1;
            InputStream in = connection.getInputStream();
            OutputStream out;
            try {
                out = new FileOutputStream(destination);
            } catch (IOException e) {
                in.close();
                postFailed(request, ERROR_FILE_ERROR, "Cannot write " + destination + ": " + e.getMessage());
                return;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (request.cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        int progress = (int) (done * 100 / total);
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            postProgress(request, total, done, progress);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download ends here with no callback, unlike ThinDownloadManager, which
            // reports onDownloadFailed with its cancelled error code.
            if (request.cancelled) {
                destination.delete();
                return;
            }
            if (total > 0 && done != total) {
                destination.delete();
                postFailed(request, ERROR_HTTP_DATA_ERROR, "Expected " + total + " bytes, got " + done);
                return;
            }
            postComplete(request);
        } catch (IOException e) {
            destination.delete();
            postFailed(request, ERROR_HTTP_DATA_ERROR, "Trouble with low-level sockets: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void postProgress(final DownloadRequest request, final long total, final long done, final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.cancelled && request.getStatusListener() != null) {
                    request.getStatusListener().onProgress(request, total, done, progress);
                }
            }
        });
    }

    private void postComplete(final DownloadRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.cancelled && request.getStatusListener() != null) {
                    request.getStatusListener().onDownloadComplete(request);
                }
            }
        });
    }

    private void postFailed(final DownloadRequest request, final int errorCode, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.cancelled && request.getStatusListener() != null) {
                    request.getStatusListener().onDownloadFailed(request, errorCode, message);
                }
            }
        });
    }
}
