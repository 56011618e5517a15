/*
 * Downloads a given URL into a fixed zip file under external storage by means of HttpDownloader.
 * It shows a long toast when either completion callback fires.
 */
package com.priterel.iotgps.web;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

public class DownloadManager {
    public void downloadData(Context context, String url) {
        String target;
        HttpDownloader httpDownloader = new HttpDownloader();

        // Both toasts use the context captured from downloadData, so that context has to still be
        // usable when a callback runs.
        httpDownloader.setOnDownloadFileCompletedListener(new HttpDownloaderImpl.OnDownloadFileCompletedListener() {

            @Override
            public void onDownloadFileCompleted(HttpDownloaderImpl.DownloadStringCompleted e) {
                Toast.makeText(context,"다운로드완료1",Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDownloadFileCompleted(HttpDownloaderImpl.DownloadFileCompleted e) {
                Toast.makeText(context,"다운로드완료2",Toast.LENGTH_LONG).show();
            }
        });

        // The progress callback body is empty, so no progress is shown.
        httpDownloader.setOnDownloadProgressChangedListener(new HttpDownloaderImpl.OnDownloadProgressChangedListener() {
            @Override
            public void onDownloadProgressChanged(long read, long total) {

            }
        });
        // Every call writes to the same path in the root of external storage.
        target = Environment.getExternalStorageDirectory() + "/rp_cam2.zip";
        httpDownloader.downloadFileAsync(url, target, null);

    }

}
