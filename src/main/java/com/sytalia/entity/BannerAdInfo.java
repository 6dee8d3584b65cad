/*
 * The fields a banner needs from its ad: refresh interval, HTML, its three tracker lists, and the
 * app download or market details.
 */
package com.sytalia.entity;

import java.util.List;

/**
 * What a banner reads of its ad.
 */
public interface BannerAdInfo {
    int getRefreshInterval();
    String getHtml();
    List<String> getImpressionUrls();
    List<String> getClickUrls();
    List<String> getInstallTrackingUrls();
    boolean isDownload();
    String getAppUrl();
    String getAppName();
    int getDownloadMode();
    String getMarketUrl();
}
