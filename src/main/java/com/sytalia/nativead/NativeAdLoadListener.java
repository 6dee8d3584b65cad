/*
 * Delivers a loaded NativeAd, or an error code and message.
 */
package com.sytalia.nativead;

public interface NativeAdLoadListener {
    void onNativeAdLoaded(NativeAd nativeAd);
    void onNativeAdFailed(int errorCode, String msg);
}
