/*
 * Exercises interstitial and reward video ads against the local AdServer. Load results go to loads
 * and show callbacks go to a StandIn.Events. Each shown ad's screen is built from the Intent the
 * SDK started and is then driven through its page's script bridge. As the assertions show, each
 * placement name leads to a different answer from the server.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.sytalia.constants.StatusCode;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.presenter.APIAdActivity;
import com.sytalia.presenter.AtmosplayAdActivity;
import com.sytalia.presenter.ScreenAccess;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandIn.Events events = new StandIn.Events();
    private final List<String> loads = new ArrayList<>();
    private final AtmosplayAdLoadListener loadListener = new AtmosplayAdLoadListener() {
        @Override
        public void onLoadFinished() {
            loads.add("loaded");
        }

        @Override
        public void onLoadFailed(int code, String message) {
            loads.add("failed " + code);
        }
    };

    @Test
    public void interstitialLoadsAndShowsItsScreen() throws Exception {
        // Started before init so the SDK reads the server's host.
        StandIn.server();
        final AtmosplayInterstitial interstitial = AtmosplayInterstitial.init(app, "app1");
        interstitial.loadAd("main", loadListener);
        StandIn.await(() -> !loads.isEmpty());
        assertEquals(Arrays.asList("loaded"), loads);
        assertTrue(interstitial.isReady("main"));

        interstitial.show("main", events);
        // Showing takes the loaded ad, so the placement is no longer ready.
        assertFalse(interstitial.isReady("main"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AtmosplayAdActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the started Intent without launching it, so the test builds the
        // activity from that Intent.
        AtmosplayAdActivity screen = Robolectric.buildActivity(AtmosplayAdActivity.class, intent).setup().get();
        WebView web = ScreenAccess.webView(screen);
        // Calling mediationStart on the "PlayableAds" bridge must produce exactly one
        // onVideoStart.
        StandIn.call(shadowOf(web).getJavascriptInterface("PlayableAds"), "mediationStart");
        assertEquals(Arrays.asList("start"), events.list);
    }

    @Test
    public void rewardVideoLoadsAndShowsItsScreen() throws Exception {
        StandIn.server();
        AtmosplayRewardVideo rewardVideo = AtmosplayRewardVideo.init(app, "app1");
        rewardVideo.loadAd("api-slot", loadListener);
        StandIn.await(() -> !loads.isEmpty());
        assertTrue(rewardVideo.isReady("api-slot"));

        rewardVideo.show("api-slot", events);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The "api-slot" placement opens APIAdActivity, not AtmosplayAdActivity.
        assertEquals(APIAdActivity.class.getName(), intent.getComponent().getClassName());
        APIAdActivity screen = Robolectric.buildActivity(APIAdActivity.class, intent).setup().get();
        WebView web = ScreenAccess.webView(screen);
        // This screen's bridge is "GALROVELAds", and onCloseSelected must close the ad.
        StandIn.call(shadowOf(web).getJavascriptInterface("GALROVELAds"), "onCloseSelected");
        assertEquals(Arrays.asList("closed"), events.list);
    }

    @Test
    public void noAdFailsTheLoadAndShowWithoutAdGivesAnError() throws Exception {
        StandIn.server();
        AtmosplayInterstitial interstitial = AtmosplayInterstitial.init(app, "app1");
        interstitial.loadAd("empty-slot", loadListener);
        StandIn.await(() -> !loads.isEmpty());
        // A placement without an ad fails the load with PRELOAD_NO_AD, and a later show reports
        // AD_NOT_READY instead of opening a screen.
        assertEquals(Arrays.asList("failed " + StatusCode.PRELOAD_NO_AD.code), loads);
        interstitial.show("empty-slot", events);
        assertEquals(Arrays.asList("error " + StatusCode.AD_NOT_READY.code), events.list);
    }

    @Test
    public void autoLoadAsksForTheNextAdAfterAShow() throws Exception {
        StandIn.server();
        AtmosplayRewardVideo rewardVideo = AtmosplayRewardVideo.init(app, "app1");
        rewardVideo.setChannelId("channel9");
        rewardVideo.setAutoLoadAd(true);
        rewardVideo.loadAd("auto", loadListener);
        StandIn.await(() -> loads.size() == 1);
        rewardVideo.show("auto", events);
        // With auto-load on, showing starts a new load, which appears as a second entry in loads.
        StandIn.await(() -> loads.size() == 2);
        assertTrue(rewardVideo.isReady("auto"));
        List<Map<String, String>> requests = StandIn.server().adRequests();
        // The newest request to the server is the automatic one; it must carry request_source
        // "sdk" and the channel set earlier.
        Map<String, String> last = requests.get(requests.size() - 1);
        assertEquals("sdk", last.get("request_source"));
        assertEquals("channel9", last.get("channel_id"));
        rewardVideo.setAutoLoadAd(false);
    }

    @Test
    public void previewLoadsTheNamedAd() throws Exception {
        StandIn.server();
        AtmosplayInterstitial interstitial = AtmosplayInterstitial.init(app, "app1");
        // previewerSytaLia loads the ad named by src_id under the given placement_id, which is why
        // show then uses "preview".
        interstitial.previewerSytaLia(new JSONObject().put("src_id", "interstitial_web").put("placement_id", "preview"), loadListener);
        StandIn.await(() -> !loads.isEmpty());
        interstitial.show("preview", events);
        // The activity class is compared by its name, as a string.
        assertEquals("com.sytalia.presenter.WebActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
