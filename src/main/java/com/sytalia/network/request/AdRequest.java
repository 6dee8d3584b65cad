/*
 * Holds one ad request's URL, its two callbacks and a tag for cancelling it, and turns the
 * server's body into an AdResponse. RequestQueue calls parse on its worker thread.
 */
package com.sytalia.network.request;

import com.sytalia.constants.StatusCode;
import com.sytalia.download.DownloadStore;
import com.sytalia.entity.AdResponse;
import com.sytalia.network.RequestError;
import com.sytalia.network.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for one ad. The server answers {"ad": {...}}, or an answer without "ad" when it has
 * none.
 */
public class AdRequest {
    public final String url;
    public final Response.Listener<AdResponse> listener;
    public final Response.ErrorListener errorListener;
    /**
     * Null unless setTag is called; RequestQueue.cancelAll matches it by identity.
     */
    private Object tag;

    public AdRequest(String url, Response.Listener<AdResponse> listener, Response.ErrorListener errorListener) {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public AdResponse parse(String body) throws RequestError {
        JSONObject ad;
        try {
            // optJSONObject gives null both when "ad" is missing and when it is not an object, so
            // both count as no ad.
            ad = new JSONObject(body).optJSONObject("ad");
        } catch (JSONException e) {
            // Text that is not a JSON object fails here with RESPONSE_PARSE_ERROR.
            throw new RequestError(StatusCode.RESPONSE_PARSE_ERROR, e.getMessage());
        }
        if (ad == null) {
            // The URL is the detail, so the error shows which request had no ad.
            throw new RequestError(StatusCode.PRELOAD_NO_AD, url);
        }
        AdResponse response = new AdResponse(ad);
        // Runs for every parsed ad, with its app URL and its "download_complete" trackers, before
        // any callback sees the ad.
        DownloadStore.expectDownload(response.getAppUrl(), response.getTrackers("download_complete"));
        return response;
    }
}
