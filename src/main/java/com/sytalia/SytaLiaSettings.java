/*
 * Holds process-wide settings in static fields. AtmosplayBanner reads isCheckPermission before
 * each request, and getGDPRConsent reports UNKNOWN until consent has been set.
 */
package com.sytalia;

import com.sytalia.entity.GDPRStatus;

public class SytaLiaSettings {

    public static boolean isCheckPermission = false;

    private static GDPRStatus mGDPRStatus;

    public static void enableAutoRequestPermissions(boolean isCheckPermission) {
        SytaLiaSettings.isCheckPermission = isCheckPermission;
    }

    public static GDPRStatus getGDPRConsent() {
        // Setting null also falls back to UNKNOWN.
        return mGDPRStatus == null ? GDPRStatus.UNKNOWN : mGDPRStatus;
    }

    public static void setGDPRConsent(GDPRStatus gdprStatus) {
        mGDPRStatus = gdprStatus;
    }
}
