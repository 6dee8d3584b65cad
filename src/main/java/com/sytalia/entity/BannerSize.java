/*
 * Banner sizes, each carrying the string that names it.
 */
package com.sytalia.entity;

public enum BannerSize {
    BANNER_320x50("320x50"),
    BANNER_728x90("728x90"),
    SMART_BANNER("smart");

    public final String value;

    BannerSize(String value) {
        this.value = value;
    }
}
