/*
 * Runs one ad's page download off the main thread and returns a three-string array as the task's
 * result, storing the cached file's path on the ad only when the download succeeds.
 */
package com.sytalia.util;

import android.os.AsyncTask;

import com.sytalia.core.init.AdInitializer;
import com.sytalia.entity.AdResponse;
import com.sytalia.entity.AdTracker;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.FileSystemException;

/**
 * Downloads a window ad's page through FileCacheManager. Answers {placementId, state, download
 * state}: state "to" when the materials are ready, "tsf" when storage fails, "tte" on a time-out,
 * "tne" on a network error; download state "1" when the page was downloaded, else "0".
 */
public class MaterialDownloadTask extends AsyncTask<AdTracker, Void, Object> {
    @Override
    protected Object doInBackground(AdTracker... trackers) {
        // Only the first tracker is used; passing none throws ArrayIndexOutOfBoundsException.
        AdTracker tracker = trackers[0];
        AdResponse ad = tracker.getAdData();
        String state;
        try {
            String dir = AdInitializer.getContext().getFilesDir().getPath();
            ad.setLocalPath(FileCacheManager.getInstance(dir).download(ad.getHtmlUrl()));
            state = "to";
        } catch (FileSystemException e) {
            state = "tsf";
        } catch (SocketTimeoutException e) {
            state = "tte";
        } catch (IOException e) {
            state = "tne";
        }
        return new String[] {tracker.getPlacementId(), state, "to".equals(state) ? "1" : "0"};
    }
}
