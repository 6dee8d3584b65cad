/*
 * Each constant pairs a numeric code with a message: the 1000s are load and show failures passed
 * to listeners, and the 2000s are the events an ad screen reports to AdEventManager.
 */
package com.sytalia.constants;

/**
 * Outcome codes: load and show errors handed to the listeners, and the PRESENT_* events that the
 * ad screens report while an ad is on screen.
 */
public enum StatusCode {
    UNKNOWN(1000, "unknown error"),
    REQUEST_PARAMS_ERROR(1001, "request parameters error"),
    NETWORK_ERROR(1002, "network error"),
    PRELOAD_NO_AD(1003, "no ad to load"),
    RESPONSE_PARSE_ERROR(1004, "unreadable answer from the ad server"),
    REQUIRE_STORAGE_PERMISSION(1005, "storage permission required"),
    AD_MATERIALS_ERROR(1006, "ad materials error"),
    AD_NOT_READY(1007, "no ad ready to show"),
    VIDEO_DID_FAILE_PLAYING_ERROR(1008, "video failed playing"),

    PRESENT_AD_OPENED(2000, "ad opened"),
    PRESENT_VIDEO_START(2001, "video start"),
    PRESENT_VIDEO_FINISHED(2002, "video finished"),
    PRESENT_SUCCESSFUL(2003, "reward earned"),
    PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED(2004, "install button clicked"),
    PRESENT_AD_CLOSED(2005, "ad closed");

    public final int code;
    private final String message;

    StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * toString gives the message, not the constant name, so code.toString() in the listeners'
     * error calls sends text such as "no ad ready to show"; name() still gives the constant.
     */
    @Override
    public String toString() {
        return message;
    }
}
