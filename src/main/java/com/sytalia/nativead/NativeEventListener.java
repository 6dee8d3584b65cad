/*
 * Receives NativeAd's impression and click events, each with the view involved.
 */
package com.sytalia.nativead;

import android.view.View;

public interface NativeEventListener {
    void onAdImpressed(View adView);
    void onAdClicked(View adView);
}
