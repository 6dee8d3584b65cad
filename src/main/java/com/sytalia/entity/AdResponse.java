/*
 * Wraps the ad object of the server's answer and reads each field on demand from the JSON. A
 * missing string field reads as "", a missing number as 0 unless a default is given, and a missing
 * boolean as false. Several interface methods read the same fields under other names. Only the two
 * local paths are state set after creation, once the materials are downloaded.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the ad server sends it (the "ad" object of its answer), with the local paths of the
 * materials once they are downloaded. Banner, float and window views read it through the
 * BannerAdInfo, FloatAdInfo and AdInfo views of the same data.
 */
public class AdResponse implements BannerAdInfo, FloatAdInfo, AdInfo {
    /**
     * Never reassigned, and every getter reads it afresh, so nothing parsed here can drift from
     * it.
     */
    private final JSONObject json;
    /**
     * The one downloaded-material path, served as the local path, the local video path and the
     * cache path alike; null until setLocalPath.
     */
    private String localPath;
    private String localLandingPagePath;

    public AdResponse(JSONObject json) {
        this.json = json;
    }

    public String getAdType() {
        return json.optString("ad_type");
    }

    /**
     * Gives a new list on each call, so callers may change it freely. The list is empty when there
     * is no "trackers" object or no array under the event. The event names match the keys
     * BaseAdActivity reports, such as "impression", "start" and "close".
     */
    public List<String> getTrackers(String event) {
        List<String> urls = new ArrayList<>();
        JSONObject trackers = json.optJSONObject("trackers");
        JSONArray array = trackers == null ? null : trackers.optJSONArray(event);
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.optString(i));
        }
        return urls;
    }

    public BannerAdInfo getAd() {
        return this;
    }

    public AdInfo getAdContent() {
        // Null when the ad has no url, so callers can test for window content with a null check.
        return TextUtils.isEmpty(getUrl()) ? null : this;
    }

    public boolean isPlayableAd() {
        return "playable".equals(json.optString("kind"));
    }

    public boolean isApiAd() {
        return "api".equals(json.optString("kind"));
    }

    public boolean isMraid() {
        return json.optBoolean("mraid");
    }

    public boolean isNonRewarded() {
        // True when ad_type is missing (""), since only the exact reward_video value counts as
        // rewarded.
        return !AdType.REWARD_VIDEO.value.equals(getAdType());
    }

    @Override
    public String getUrl() {
        return json.optString("url");
    }

    public String getVideoUrl() {
        return getUrl();
    }

    @Override
    public String getHtmlUrl() {
        return getUrl();
    }

    public String getLandingPageUrl() {
        return json.optString("landing_page_url");
    }

    @Override
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalVideoPath() {
        return localPath;
    }

    @Override
    public String getCachePath() {
        return localPath;
    }

    public String getLocalLandingPagePath() {
        return localLandingPagePath;
    }

    public void setLocalLandingPagePath(String localLandingPagePath) {
        this.localLandingPagePath = localLandingPagePath;
    }

    @Override
    public String getHtml() {
        return json.optString("html");
    }

    public int getAdWidth() {
        return json.optInt("width");
    }

    public int getAdHeight() {
        return json.optInt("height");
    }

    @Override
    public int getWidth() {
        return getAdWidth();
    }

    @Override
    public int getHeight() {
        return getAdHeight();
    }

    @Override
    public float getRatio() {
        // The height test keeps a missing or zero height from giving an infinite or NaN ratio.
        // Example: 320 by 50 gives 6.4, and 320 by 0 gives 0.
        return getAdHeight() == 0 ? 0 : (float) getAdWidth() / getAdHeight();
    }

    /** Milliseconds, the unit of LoadScheduler; 0 or less means no refresh. */
    @Override
    public int getRefreshInterval() {
        return json.optInt("refresh_interval");
    }

    /** Seconds before a failed material download is retried. */
    public int getMaterialRetryInterval() {
        // Defaults to 30 when the field is missing.
        return json.optInt("material_retry_interval", 30);
    }

    /** Seconds before a failed request is retried. */
    public int getRequestRetryInterval() {
        return json.optInt("request_retry_interval", 30);
    }

    public boolean hasPrimaryCountDown() {
        return getPrimaryCountDownSeconds() > 0;
    }

    public int getPrimaryCountDownSeconds() {
        // The default of -1 makes a missing field read as no countdown, and so does 0, because
        // hasPrimaryCountDown needs more than 0.
        return json.optInt("primary_countdown", -1);
    }

    public int getSecondaryCountDownSeconds() {
        return json.optInt("secondary_countdown", -1);
    }

    public int getInstallButtonDelaySeconds() {
        return json.optInt("install_button_delay");
    }

    public boolean shouldShowReplayButton() {
        return json.optBoolean("show_replay");
    }

    @Override
    public boolean isDownload() {
        return json.optBoolean("download");
    }

    @Override
    public String getAppUrl() {
        return json.optString("app_url");
    }

    @Override
    public String getAppName() {
        return json.optString("app_name");
    }

    @Override
    public int getDownloadMode() {
        return json.optInt("download_mode");
    }

    @Override
    public String getMarketUrl() {
        return json.optString("market_url");
    }

    @Override
    public String getActionType() {
        return json.optString("action_type");
    }

    @Override
    public String getActionUrl() {
        return json.optString("action_url");
    }

    @Override
    public String getDeepLinkUrl() {
        return json.optString("deep_link_url");
    }

    @Override
    public boolean isDeepLink() {
        // Any non-empty deep_link_url makes the ad a deep link; no other field is checked.
        return !TextUtils.isEmpty(getDeepLinkUrl());
    }

    @Override
    public List<String> getImpressionUrls() {
        return getTrackers("impression");
    }

    @Override
    public List<String> getClickUrls() {
        return getTrackers("click");
    }

    @Override
    public List<String> getClickTrackers() {
        return getClickUrls();
    }

    @Override
    public List<String> getInstallTrackingUrls() {
        return getTrackers("install");
    }

    @Override
    public List<String> getStartTrackers() {
        return getTrackers("start");
    }

    @Override
    public List<String> getFinishTrackers() {
        return getTrackers("finish");
    }

    @Override
    public List<String> getFailTrackers() {
        return getTrackers("fail");
    }

    public List<String> getDownloadReportUrls() {
        return getTrackers("material_download");
    }
}
