/*
 * Robolectric tests drive the native ad landing page screen end to end. Each test caches an ad
 * response under a "native-" key, launches the screen through its static open method, reaches the
 * ad view's WebView by field, and calls the page's "native" script bridge directly to check
 * loading, playback, install tracking, market links and closing. A last test lowers the reported
 * API level and checks that the page then gets no bridge.
 */
package com.sytalia.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sytalia.StandIn;
import com.sytalia.entity.AdCacheManager;
import com.sytalia.nativead.NativeAdExpressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLandingPageTest {
    private static final String HTML = "<html><body><button onclick='native.nativeButtonClick()'>Get</button></body></html>";

    /**
     * The response must be cached before opening, since the screen is handed only the key.
     * Robolectric records activity launches instead of running them, so the started intent is
     * taken from the host and used to build the screen.
     */
    private NativeAdLandingPageActivity open(String html, String adId) throws Exception {
        AdCacheManager.getInstance().putAdResponse("native-" + adId, StandIn.fetchAd(adId));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdLandingPageActivity.open(host, html, "native-" + adId);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(NativeAdLandingPageActivity.class, intent).setup().get();
    }

    private static WebView page(NativeAdLandingPageActivity screen) throws Exception {
        NativeAdExpressView adView = StandIn.field(screen, "adView");
        return StandIn.field(adView, "webView");
    }

    @Test
    public void landingPageShowsItsHtmlPlaysDownloadsAndGoesBack() throws Exception {
        NativeAdLandingPageActivity screen = open(HTML, "banner_play");
        WebView web = page(screen);
        assertEquals(HTML, shadowOf(web).getLastLoadDataWithBaseURL().data);
        // A true return means the client takes over navigation away from the loaded HTML instead
        // of letting the page load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        View progressBar = StandIn.field(screen, "progressBar");
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        Object bridge = shadowOf(web).getJavascriptInterface("native");
        // Calls the bridge method as page script would; once playback can start, the progress bar
        // is hidden and PLAY is run in the page.
        StandIn.call(bridge, "nativeCanPlay");
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals("javascript:PLAY()", shadowOf(web).getLastLoadedUrl());
        StandIn.call(bridge, "nativeButtonClick");
        // Tracking finishes asynchronously, so the test waits for the install request carrying
        // this ad id.
        StandIn.await(() -> StandIn.tracked("/track/install?ad=banner_play"));

        ViewGroup root = (ViewGroup) progressBar.getParent();
        // The close control is the last child of the progress bar's parent, and clicking it must
        // finish the screen.
        root.getChildAt(root.getChildCount() - 1).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void buttonOpensTheAppMarketAndAnInvalidIntentFinishes() throws Exception {
        NativeAdLandingPageActivity screen = open(HTML, "banner_market");
        StandIn.call(shadowOf(page(screen)).getJavascriptInterface("native"), "nativeButtonClick");
        assertEquals("market://details?id=com.example.robberyrush", shadowOf(screen).getNextStartedActivity().getDataString());

        // With empty HTML the screen opened for the same ad must finish at once.
        assertTrue(open("", "banner_market").isFinishing());
    }

    @Test
    public void belowApiLevel17ThePageGetsNoBridge() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared with later tests in the same run, so it is restored in
        // finally even if the assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            WebView web = StandIn.field(new NativeAdExpressView(RuntimeEnvironment.getApplication()), "webView");
            assertNull(shadowOf(web).getJavascriptInterface("native"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
