/*
 * Works in two stages: expectDownload keeps, in memory and for this process only, the trackers an
 * ad gives for its app URL, and saveDownload, when the download is enqueued, copies them into
 * shared preferences under the download id as a JSON array. Persisting them lets getTrackingUrls
 * find them even after the process has restarted.
 */
package com.sytalia.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracker URLs to report when a download that the SDK enqueued completes, kept under the
 * download id. An ad names them with its app URL; they are kept under the id when it is enqueued.
 */
public class DownloadStore {
    private static final Map<String, List<String>> expected = new HashMap<>();
    private static DownloadStore instance;
    private final SharedPreferences preferences;

    private DownloadStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("sytalia_downloads", Context.MODE_PRIVATE);
    }

    public static synchronized DownloadStore getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadStore(context);
        }
        return instance;
    }

    /** An ad names the trackers for the completion of its app's download. */
    public static synchronized void expectDownload(String appUrl, List<String> trackingUrls) {
        if (!TextUtils.isEmpty(appUrl)) {
            // A second ad naming the same app URL replaces the first one's trackers; an empty URL
            // is ignored.
            expected.put(appUrl, trackingUrls);
        }
    }

    /** The SDK enqueued the download of appUrl under downloadId. */
    public void saveDownload(String downloadId, String appUrl) {
        List<String> urls;
        synchronized (DownloadStore.class) {
            urls = expected.get(appUrl);
        }
        // With no trackers expected, the id is still saved as "[]", so getTrackingUrls returns an
        // empty list, not null, for a download the SDK did start; apply writes to disk in the
        // background.
        preferences.edit().putString(downloadId, new JSONArray(urls == null ? new ArrayList<String>() : urls).toString()).apply();
    }

    /** Null for a download that the SDK did not start. */
    public List<String> getTrackingUrls(String downloadId) {
        String saved = preferences.getString(downloadId, null);
        if (saved == null) {
            return null;
        }
        List<String> urls = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A stored value that is not a JSON array of strings is treated as unknown.
            return null;
        }
        return urls;
    }
}
