/*
 * Robolectric tests of the full-screen ad activities. open caches an ad from StandIn.fetchAd under
 * a tag, registers events for it, calls AtmosplayAdActivity.launch and builds whichever activity
 * the started intent names. Pages never run, so the tests act for them: pageFinished fires the
 * WebViewClient callback, answer feeds a result to the last evaluateJavascript callback, and
 * StandIn.call invokes methods of the page's JavaScript interface. Each test checks the screen
 * state, the callbacks collected in events.list and the tracker URLs the server recorded.
 */
package com.sytalia.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sytalia.AdEventManager;
import com.sytalia.StandIn;
import com.sytalia.entity.AdCacheManager;
import com.sytalia.entity.AdResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    private final StandIn.Events events = new StandIn.Events();
    private AdResponse ad;

    /** Caches the stand-in's ad under a tag, as a load does, and opens the screen that launch picks. */
    private <T extends BaseAdActivity> ActivityController<T> open(String adId, Class<T> screen) throws Exception {
        ad = StandIn.fetchAd(adId);
        AdCacheManager.getInstance().putAdResponse("tag-" + adId, ad);
        AdEventManager.getInstance().register("tag-" + adId, "placement", events);
        Application app = RuntimeEnvironment.getApplication();
        AtmosplayAdActivity.launch(app, "tag-" + adId);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // launch chooses the activity from the ad, and the test fails when it is not the expected
        // screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void pageFinished(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    private static void answer(WebView webView, String value) {
        ((ShadowWebView) shadowOf(webView)).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    @Test
    public void playableScreenRunsVideoLandingPageInstallReplayAndClose() throws Exception {
        ActivityController<AtmosplayAdActivity> controller = open("interstitial_playable", AtmosplayAdActivity.class);
        AtmosplayAdActivity screen = controller.get();
        WebView web = screen.mWebview;
        Object page = shadowOf(web).getJavascriptInterface("PlayableAds");

        pageFinished(web, ad.getVideoUrl());
        // The page's answer about the video sets videoOrientation from its orientation key.
        answer(web, "{\"orientation\":\"portrait\",\"angle\":90}");
        assertEquals("portrait", screen.videoOrientation);
        StandIn.call(page, "mediationStart");
        // mediationStart starts the close button's countdown at 5. Six seconds of looper time run
        // it out, so the button becomes closable.
        assertEquals("5", screen.mCountDownCloseButton.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(screen.mCountDownCloseButton.isClosable());

        StandIn.call(page, "mediationEnd");
        // The video's end loads the landing page in the same WebView.
        assertEquals(ad.getLandingPageUrl(), shadowOf(web).getLastLoadedUrl());
        pageFinished(web, ad.getLandingPageUrl());
        // Once the landing page has finished loading, the close button is hidden.
        assertEquals(View.GONE, screen.mCountDownCloseButton.getVisibility());
        StandIn.call(page, "goInstallApp");
        // Replay reloads the video URL, and the next start tracker carries replay_num=1.
        StandIn.call(page, "landingPageReplay");
        assertEquals(ad.getVideoUrl(), shadowOf(web).getLastLoadedUrl());
        pageFinished(web, ad.getVideoUrl());
        StandIn.call(page, "mediationStart");
        StandIn.call(page, "closeWebView");
        assertTrue(screen.isFinishing());
        // Runs the remaining lifecycle before the callbacks are checked.
        controller.pause().stop().destroy();

        // The replayed video's mediationStart adds no second "start", and the reward follows
        // "finished".
        assertEquals(Arrays.asList("start", "finished", "reward", "install", "closed"), events.list);
        // The click on the landing page shown after mediationEnd is tracked with type=rigid, and
        // the close tracker carries a seconds value.
        StandIn.await(() -> StandIn.tracked("/track/landing_page_click?ad=interstitial_playable&type=rigid")
                && StandIn.tracked("/track/install?ad=interstitial_playable")
                && StandIn.tracked("/track/start?ad=interstitial_playable&replay_num=1")
                && StandIn.tracked("/track/close?ad=interstitial_playable&seconds="));
    }

    @Test
    public void closeButtonBeforeTheVideoEndsSkipsToTheLandingPageOrTheEndCard() throws Exception {
        AtmosplayAdActivity screen = open("reward_playable", AtmosplayAdActivity.class).get();
        WebView web = screen.mWebview;
        pageFinished(web, ad.getVideoUrl());
        // A "null" answer gives no orientation, and the close button is closable at once.
        answer(web, "null");
        assertTrue(screen.mCountDownCloseButton.isClosable());

        // Clicking close before the video ends asks the page a question. A "false" answer sends
        // the screen to the landing page, while "true" below leads, after mediationEnd, to the
        // animated landing page.
        screen.mCountDownCloseButton.performClick();
        answer(web, "false");
        assertEquals(ad.getLandingPageUrl(), shadowOf(web).getLastLoadedUrl());

        // Opens a new screen with the same ad and tag, for the "true" case.
        screen = open("reward_playable", AtmosplayAdActivity.class).get();
        pageFinished(screen.mWebview, ad.getVideoUrl());
        answer(screen.mWebview, "null");
        screen.mCountDownCloseButton.performClick();
        answer(screen.mWebview, "true");
        StandIn.call(shadowOf(screen.mWebview).getJavascriptInterface("PlayableAds"), "mediationEnd");
        assertTrue(screen.animatedLandingPageIsShowing);
        StandIn.await(() -> StandIn.tracked("/track/landing_page_open?ad=reward_playable&type=animated"));
        // Skipping this way reports no callbacks.
        assertTrue(events.list.isEmpty());
    }

    @Test
    public void adWithoutLandingPageClosesAfterTheVideoAndReportsCloseOnce() throws Exception {
        ActivityController<AtmosplayAdActivity> controller = open("reward_no_landing", AtmosplayAdActivity.class);
        // mediationEnd with no landing page finishes the screen. Because mediationStart was never
        // called, the list has no "start".
        StandIn.call(shadowOf(controller.get().mWebview).getJavascriptInterface("PlayableAds"), "mediationEnd");
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("finished", "reward", "closed"), events.list);
    }

    @Test
    public void apiScreenStartsInstallsAndClosesOnce() throws Exception {
        ActivityController<APIAdActivity> controller = open("reward_api", APIAdActivity.class);
        WebView web = controller.get().mWebview;
        // The API screen loads the video URL itself on creation.
        assertEquals(ad.getVideoUrl(), shadowOf(web).getLastLoadedUrl());
        pageFinished(web, ad.getVideoUrl());
        // The WebView becomes visible once its page has finished.
        assertEquals(View.VISIBLE, web.getVisibility());
        Object page = shadowOf(web).getJavascriptInterface("GALROVELAds");
        StandIn.call(page, "onInstallSelected");
        StandIn.call(page, "onCloseSelected");
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("start", "install", "closed"), events.list);
    }

    @Test
    public void webScreenRunsMraidOpenInstallAndClose() throws Exception {
        ActivityController<WebActivity> controller = open("interstitial_web", WebActivity.class);
        WebActivity screen = controller.get();
        WebView web = screen.mWebview;
        Application app = RuntimeEnvironment.getApplication();
        pageFinished(web, ad.getUrl());
        // After the page loads, the screen tells the MRAID page that it is viewable.
        assertEquals("javascript:mraid.fireViewableChangeEvent(true)", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mraid://open?url=https://example.com/robbery-rush");
        assertEquals("https://example.com/robbery-rush", shadowOf(screen).getNextStartedActivity().getDataString());
        StandIn.call(shadowOf(web).getJavascriptInterface("GALROVELAds"), "onInstallSelected");
        // onInstallSelected starts an activity for the ad's market URL.
        assertEquals(ad.getMarketUrl(), shadowOf(screen).getNextStartedActivity().getDataString());

        screen.mCountDownCloseButton.performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("start", "install", "closed"), events.list);
        // The screen sends impression and landing_page_dismiss trackers.
        StandIn.await(() -> StandIn.tracked("/track/impression?ad=interstitial_web")
                && StandIn.tracked("/track/landing_page_dismiss?ad=interstitial_web"));
    }
}
