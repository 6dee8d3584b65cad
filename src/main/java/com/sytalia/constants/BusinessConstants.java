/*
 * Holds SDK constants: a host read from the sytalia.host system property with a default, endpoint
 * URLs built from it, and the version.
 */
package com.sytalia.constants;

/**
 * SDK 业务相关不变常量
 */
public class BusinessConstants {
    static String HOST = System.getProperty("sytalia.host", "https://api-host.example");

    public static String HOST_AD() {
        return HOST + "/v1/android/ads";
    }

    public static String HOST_SRC_ID() {
        return HOST + "/previewer/android/ad";
    }

    public static final String VERSION = "3.1.0";
}
