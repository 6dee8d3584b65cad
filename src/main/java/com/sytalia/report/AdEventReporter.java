/*
 * Sends tracker URLs as plain HTTP requests, one at a time on a single background thread. The
 * map's macros are filled in on the calling thread first, and the URL is then queued.
 */
package com.sytalia.report;

import android.content.Context;
import android.net.Uri;

import com.sytalia.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends tracker URLs off the main thread. Each {name} macro in a URL is filled from the map; a
 * macro that the map lacks is left empty.
 */
public class AdEventReporter {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void report(Context context, List<String> urls, Map<String, String> macros) {
        if (urls == null) {
            return;
        }
        // Works on a copy, so changes the caller makes to its list during the loop do not affect
        // it.
        for (String url : new ArrayList<>(urls)) {
            if (macros != null) {
                for (Map.Entry<String, String> macro : macros.entrySet()) {
                    // Values are URI-encoded, and a null value becomes "null".
                    url = url.replace("{" + macro.getKey() + "}", Uri.encode(String.valueOf(macro.getValue())));
                }
            }
            // Only lowercase-and-underscore macros are blanked. Example:
            // "a?r={replay_num}&s={seconds}" with only replay_num=0 gives "a?r=0&s=".
            send(url.replaceAll("\\{[a-z_]+\\}", ""));
        }
    }

    private static void send(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Reading the response code makes the request. Any status counts as sent, and
                    // it is only logged.
                    Logger.debug("AdEventReporter", url + " -> " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    // A failed send is logged and dropped, never retried.
                    Logger.error("AdEventReporter", "report failed: " + url, e);
                }
            }
        });
    }
}
