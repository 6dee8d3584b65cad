/*
 * Handles DownloadManager completion broadcasts for downloads that DownloadStore holds tracking
 * URLs for. It confirms that the download succeeded, reports those URLs, and opens the system
 * package installer on the downloaded APK. Downloads with no stored URLs are ignored, and any
 * error is logged instead of thrown.
 */
package com.sytalia;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sytalia.download.DownloadStore;
import com.sytalia.report.AdEventReporter;

import java.io.File;
import java.util.List;

public class SytaLiaReceiver extends BroadcastReceiver {

    private static final String TAG = "SytaLiaReceiver";

    /**
     * Returns the local file only when a row matches the id, its status is successful and the file
     * exists on disk; in every other case it returns null.
     */
    private File getDownloadFile(DownloadManager downloadManager, long downloadId) {
        File file = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                File downloadFile = new File(uriString);
                if (downloadFile.exists()) {
                    file = downloadFile;
                }
            }
        }
        cursor.close();
        return file;
    }

    private int getDownloadStatus(DownloadManager downloadManager, long downloadId) {
        // Stays 0 when no row matches the id; 0 is not STATUS_SUCCESSFUL, so the caller stops.
        int status = 0;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        cursor.close();
        return status;
    }

    private void receivedDownloadComplete(Context context, Intent intent) {
        try {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The id is turned into a string because that is the key DownloadStore uses; a missing
            // extra gives -1, which is looked up as "-1".
            List<String> trackingUrls = DownloadStore.getInstance(context).getTrackingUrls(String.valueOf(id));
            if (trackingUrls == null) {
                Log.d(TAG, "receivedDownloadComplete: ignore");
                return;
            }
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager ==  null) {
                Log.e(TAG, "receivedDownloadComplete: download manager is null");
                return;
            }
            // A failed or cancelled download sends the same broadcast; only a finished one counts.
            if (getDownloadStatus(downloadManager, id) != DownloadManager.STATUS_SUCCESSFUL) {
                Log.d(TAG, "receivedDownloadComplete: download not successful");
                return;
            }
            // Reporting happens before the install URI is resolved, so the URLs are reported even
            // when the file is later not found.
            AdEventReporter.report(context, trackingUrls, null);
            Uri apkUri;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                apkUri = downloadManager.getUriForDownloadedFile(id);
            } else {
                File downloadFile = getDownloadFile(downloadManager, id);
                if (downloadFile == null) {
                    Log.d(TAG, "downloaded apk file not found");
                    return;
                }
                apkUri = Uri.fromFile(downloadFile);
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because a receiver's context is not an activity.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            context.startActivity(install);
        } catch (Throwable e) {
            Log.e(TAG, "receivedDownloadComplete: error", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, intent.getAction())) {
            receivedDownloadComplete(context, intent);
        }
    }
}
