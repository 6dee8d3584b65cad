/*
 * Shows an API-type ad as a web page inside the base ad activity and reports its lifecycle events
 * to AdEventManager under mTag. On creation the page is loaded, preferring a cached local file,
 * and a loading view stays up until onPageFinished swaps in the WebView and reports the video
 * start. Pages signal close and install through the bridge object. The close event is reported
 * once, either by the page's close call or, failing that, in onDestroy. A static weak reference
 * exposes the latest instance without keeping it alive.
 */
package com.sytalia.presenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.sytalia.AdEventManager;
import com.sytalia.constants.StatusCode;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class APIAdActivity extends BaseAdActivity {
    private static final String TAG = "APIAdActivity";
    /**
     * Replaced with this activity in onCreate; being weak, it clears once the activity is
     * collected, so readers must check get() for null.
     */
    public static WeakReference<APIAdActivity> WEAK_INSTANT = new WeakReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WEAK_INSTANT = new WeakReference<>(this);
    }

    /**
     * Left empty, so closing is driven by the page through onCloseSelected rather than by the
     * native close button.
     */
    @Override
    void onCloseButtonClicked() {
    }

    /**
     * Set by notifyAdClosed so PRESENT_AD_CLOSED is reported at most once, whether the page closes
     * the ad first or onDestroy runs first.
     */
    boolean hasSentAdCloseEvent = false;

    @Override
    protected void onCreated() {
        mLoadingView.setVisibility(View.VISIBLE);
        String url = TextUtils.isEmpty(mAdsResponse.getLocalVideoPath()) ? mAdsResponse.getVideoUrl() : "file://" + mAdsResponse.getLocalVideoPath();
        mWebview.loadUrl(url);
        // Registers this activity itself, so pages can call setWebViewScrollEnabled under
        // CallAppObject.
        mWebview.addJavascriptInterface(this, JS_OBJECT_NAME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!hasSentAdCloseEvent) {
            notifyAdClosed();
        }
    }

    @Override
    void onPageFinished(String url) {
        mLoadingView.setVisibility(View.GONE);
        mWebview.setVisibility(View.VISIBLE);
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_VIDEO_START);
    }

    private void notifyAdClosed() {
        hasSentAdCloseEvent = true;
        AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_AD_CLOSED);
    }
    private static final String JS_OBJECT_NAME = "CallAppObject";

    @Override
    Pair<Object, String> getJavascriptInterfaceAndName() {
        // Pages call onCloseSelected and onInstallSelected through the name GALROVELAds.
        return new Pair<>(new ApiJsBridge(), "GALROVELAds");
    }

    private class ApiJsBridge {
        @JavascriptInterface
        public void onCloseSelected() {
            Log.d(TAG, "onCloseSelected: ");
            // JavaScript interface calls arrive off the UI thread, so reporting and finishing are
            // posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!hasSentAdCloseEvent) {
                        notifyAdClosed();
                    }
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void onInstallSelected() {
            Log.d(TAG, "onInstallSelected: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdEventManager.getInstance().reportEvent(mTag, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
                }
            });
        }
    }

    @JavascriptInterface
    public void setWebViewScrollEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Scroll toggling is only available on the host SDK's custom WebView, reached via reflection
                    Class<?> myWebViewClass = Class.forName("com.yumi.android.sdk.ads.self.ui.MyWebView");
                    if (myWebViewClass.isInstance(mWebview)) {
                        Method method = myWebViewClass.getMethod("setScrollEnabled", boolean.class);
                        method.invoke(mWebview, enabled);
                    }

                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            }
        });
    }
}
