/*
 * Holds the one shared RequestQueue and turns a parameter map into the ad request's URL. The ""
 * from buildRequestUrl lets callers test for a missing parameter before they queue anything.
 */
package com.sytalia.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sytalia.constants.BusinessConstants;

import java.util.Map;

/**
 * Entry to the ad server: the shared request queue and the ad request's address.
 */
public class AdSdkFacade {
    /**
     * Each of these must be present and non-empty, or no URL is built.
     */
    private static final String[] REQUIRED = {"app_id", "placement_id", "ad_type"};
    private static RequestQueue requestQueue;

    /**
     * Creates the queue on the first call; the lock keeps two threads from each making one.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = new RequestQueue();
        }
        return requestQueue;
    }

    /**
     * BusinessConstants.HOST_AD() with the parameters, or "" where a required one is missing.
     */
    public static String buildRequestUrl(Map<String, String> params) {
        for (String name : REQUIRED) {
            if (TextUtils.isEmpty(params.get(name))) {
                return "";
            }
        }
        Uri.Builder builder = Uri.parse(BusinessConstants.HOST_AD()).buildUpon();
        // Non-required parameters with null values are skipped, not sent as "null". Example:
        // app_id=a, placement_id=p, ad_type=banner and gdpr=null give three query parameters in
        // the map's iteration order, with values encoded by Uri.Builder.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return builder.build().toString();
    }
}
