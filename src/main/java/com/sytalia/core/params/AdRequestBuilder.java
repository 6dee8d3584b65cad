/*
 * Collects request parameters in a map that AdManager passes to AdSdkFacade.buildRequestUrl; the
 * constructor fills the identity keys, and each setter adds or overwrites one key and returns the
 * builder for chaining.
 */
package com.sytalia.core.params;

import android.content.Context;

import com.sytalia.SytaLiaSettings;
import com.sytalia.constants.BusinessConstants;
import com.sytalia.entity.AdType;
import com.sytalia.entity.BannerSize;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one ad request. The GDPR consent from SytaLiaSettings goes with every request.
 */
public class AdRequestBuilder {
    private final Map<String, String> params = new HashMap<>();

    public AdRequestBuilder(Context context, String appId, String placementId) {
        params.put("app_id", appId);
        params.put("placement_id", placementId);
        params.put("bundle", context.getPackageName());
        params.put("sdk_version", BusinessConstants.VERSION);
    }

    public AdRequestBuilder setAdType(AdType adType) {
        params.put("ad_type", adType.value);
        return this;
    }

    public AdRequestBuilder setBannerSize(BannerSize bannerSize) {
        params.put("banner_size", bannerSize.value);
        return this;
    }

    /** "user" for the caller's own loads, "sdk" for the ones the SDK starts itself. */
    public AdRequestBuilder setRequestSource(String requestSource) {
        params.put("request_source", requestSource);
        return this;
    }

    public AdRequestBuilder setChannelId(String channelId) {
        params.put("channel_id", channelId);
        return this;
    }

    public Map<String, String> build() {
        // build returns a copy, so setters called afterwards do not change a map already built.
        Map<String, String> result = new HashMap<>(params);
        // Consent is read at build time, not at construction, so a change made in between is the
        // one sent.
        result.put("gdpr", SytaLiaSettings.getGDPRConsent().value);
        return result;
    }
}
