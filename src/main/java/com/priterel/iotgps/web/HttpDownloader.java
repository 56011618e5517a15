package com.priterel.iotgps.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file on a background thread, reporting progress there and completion on the main
 * thread.
 */
public class HttpDownloader {
    private static final String TAG = "HttpDownloader";
    private HttpDownloaderImpl.OnDownloadFileCompletedListener completedListener;
    private HttpDownloaderImpl.OnDownloadProgressChangedListener progressListener;

    public void setOnDownloadFileCompletedListener(HttpDownloaderImpl.OnDownloadFileCompletedListener listener) {
        completedListener = listener;
    }

    public void setOnDownloadProgressChangedListener(HttpDownloaderImpl.OnDownloadProgressChangedListener listener) {
        progressListener = listener;
    }

    /** userToken, when given, goes with the request as its Authorization header. */
    public void downloadFileAsync(final String url, final String target, final String userToken) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, target, userToken);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (completedListener != null) {
                                completedListener.onDownloadFileCompleted(new HttpDownloaderImpl.DownloadFileCompleted());
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, "download failed: " + url, e);
                }
            }
        }).start();
    }

    private void download(String url, String target, String userToken) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (userToken != null) conn.setRequestProperty("Authorization", userToken);
            if (conn.getResponseCode() / 100 != 2) throw new IOException("HTTP " + conn.getResponseCode());
            long total = conn.getContentLengthLong();
            long read = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    read += n;
                    if (progressListener != null) progressListener.onDownloadProgressChanged(read, total);
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
