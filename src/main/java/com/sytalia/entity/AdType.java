/*
 * The ad formats, each carrying the string sent for it.
 */
package com.sytalia.entity;

/**
 * Ad formats; the name travels as the request's ad_type.
 */
public enum AdType {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARD_VIDEO("reward_video"),
    FLOATAD("float"),
    WINDOWAD("window");

    public final String value;

    AdType(String value) {
        this.value = value;
    }
}
