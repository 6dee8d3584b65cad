/*
 * Requests are fetched and parsed on a pool of two threads, then handed to the main looper. A
 * request is entered in pending before it runs, and delivery takes it out on the main thread.
 * Dropping it from pending with cancelAll is what silences its callbacks. At most two requests are
 * in flight; the rest wait in the executor.
 */
package com.sytalia.network;

import android.os.Handler;
import android.os.Looper;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.AdResponse;
import com.sytalia.network.request.AdRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs ad requests off the main thread and delivers each answer on the main thread, unless
 * cancelAll dropped the request first.
 */
public class RequestQueue {
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own lock, because add and cancelAll may be called from any thread while
     * deliver runs on the main thread.
     */
    private final List<AdRequest> pending = new ArrayList<>();

    public void add(final AdRequest request) {
        // Entered before the task is queued, so a quick answer always finds the request still
        // pending.
        synchronized (pending) {
            pending.add(request);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AdResponse response = null;
                RequestError error = null;
                try {
                    // Both the fetch and the JSON parse, including parse's call to DownloadStore,
                    // run on the worker thread.
                    response = request.parse(fetch(request.url));
                } catch (RequestError e) {
                    error = e;
                }
                deliver(request, response, error);
            }
        });
    }

    private void deliver(final AdRequest request, final AdResponse response, final RequestError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    // A request that cancelAll removed is found missing here, and neither callback
                    // runs. Exactly one callback runs for every request still pending.
                    if (!pending.remove(request)) {
                        return;
                    }
                }
                if (error == null) {
                    request.listener.onResponse(response);
                } else {
                    request.errorListener.onErrorResponse(error);
                }
            }
        });
    }

    public void cancelAll(Object tag) {
        synchronized (pending) {
            for (Iterator<AdRequest> it = pending.iterator(); it.hasNext(); ) {
                // Tags match by identity, not equals. A null tag matches every request that never
                // had setTag called.
                if (it.next().getTag() == tag) {
                    it.remove();
                }
            }
        }
    }

    static String fetch(String url) throws RequestError {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status but 200 throws. RequestError is not an IOException, so the catch below
            // lets it pass unchanged, and only the finally runs.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RequestError(StatusCode.NETWORK_ERROR, "HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The body is read whole into memory and decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            // Connection, read and URL faults, including a 10-second timeout on connect or read,
            // all become NETWORK_ERROR. A null message is sent as "null".
            throw new RequestError(StatusCode.NETWORK_ERROR, String.valueOf(e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
