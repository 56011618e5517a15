package com.priterel.iotgps.web;

/**
 * The listener and event types of HttpDownloader.
 */
public class HttpDownloaderImpl {
    public interface OnDownloadFileCompletedListener {
        void onDownloadFileCompleted(DownloadStringCompleted e);
        void onDownloadFileCompleted(DownloadFileCompleted e);
    }

    public interface OnDownloadProgressChangedListener {
        void onDownloadProgressChanged(long read, long total);
    }

    public static class DownloadStringCompleted {
    }

    public static class DownloadFileCompleted {
    }
}
