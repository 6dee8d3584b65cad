/*
 * Robolectric tests drive AtmosplayWindowAd against the AdServer that StandIn.server() gives.
 * create builds an ad whose listener appends one string per callback to events. prepare waits
 * until the private windowAdView field holds a new view, then fires that view's onPageFinished by
 * hand, since Robolectric's WebView runs no pages. The tests then show, click, hide, swap and
 * destroy ads, and check events and the trackers the server recorded.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.sytalia.constants.StatusCode;
import com.sytalia.listener.WindowAdListener;
import com.sytalia.presenter.widget.AtmosWindowAdView;
import com.sytalia.util.FileCacheManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class WindowAdTest {
    /**
     * Tests compare this list with an exact expected order. Failures add their status code so the
     * reported StatusCode can be checked.
     */
    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final WindowAdListener listener = new WindowAdListener() {
        @Override public void onWindowAdPrepared() { events.add("prepared"); }
        @Override public void onWindowAdPreparedFailed(int code, String msg) { events.add("failed " + code); }
        @Override public void onWindowAdClose() { events.add("close"); }
        @Override public void onWindowAdStart() { events.add("start"); }
        @Override public void onWindowAdFinished() { events.add("finished"); }
        @Override public void onWindowAdClicked() { events.add("clicked"); }
    };

    /**
     * StandIn.server() comes first because constructing the ad already starts a request. The
     * failure test shows this by awaiting a callback with no other call.
     */
    private AtmosplayWindowAd create(String placementId) throws Exception {
        StandIn.server();
        AtmosplayWindowAd windowAd = new AtmosplayWindowAd(activity, "app1", placementId);
        windowAd.setWindowAdListener(listener);
        return windowAd;
    }

    /** Waits for a view other than the previous one and finishes its page, as the WebView would. */
    private AtmosWindowAdView prepare(AtmosplayWindowAd windowAd, AtmosWindowAdView previous) throws Exception {
        // Comparing with previous lets the same helper wait either for the first view (previous
        // null) or for the newer view that replaces a shown one.
        StandIn.await(() -> {
            try {
                Object view = StandIn.field(windowAd, "windowAdView");
                return view != null && view != previous;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        AtmosWindowAdView view = StandIn.field(windowAd, "windowAdView");
        WebView web = StandIn.field(view, "webView");
        // The tests rely on this call for the ad to report isReady.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        return view;
    }

    @Test
    public void windowAdPreparesShowsPlaysClicksHidesAndGoes() throws Exception {
        AtmosplayWindowAd windowAd = create("pip");
        AtmosWindowAdView view = prepare(windowAd, null);
        assertTrue(windowAd.isReady());
        windowAd.setPointAndWidth(0, 40, 320);
        windowAd.show(activity);
        assertSame(view.getParent(), activity.findViewById(android.R.id.content));
        // Both sizes are cast to int before the integer division. The later check of 360 at width
        // 640 means the height is 9/16 of the width, to within truncation, so this expects 320 * 9
        // / 16 = 180.
        assertEquals(320 * (int) view.getWindowHeight() / (int) view.getWindowWidth(), view.getLayoutParams().height);
        assertTrue(windowAd.hasShown());

        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (5, 5) is the click, as "clicked" after "start" in the expected list
        // shows.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // Plays the page's part by calling videoDidEndPlaying, which yields "finished".
        StandIn.call(shadowOf((WebView) StandIn.field(view, "webView")).getJavascriptInterface("atmosplay"), "videoDidEndPlaying");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
        windowAd.hiddenWindowAd();
        assertFalse(windowAd.hasShown());
        windowAd.showAgainAfterHiding();
        assertTrue(windowAd.hasShown());
        // Gives the view a laid-out size of 320 by 180 before updatePointAndWidth resizes it to
        // width 640, which gives 640 * 9 / 16 = 360.
        view.layout(0, 0, 320, 180);
        windowAd.updatePointAndWidth(activity, 0, 0, 640);
        assertEquals(360, view.getLayoutParams().height);
        assertEquals(List.of("prepared", "start", "clicked", "finished"), events);
        // Trackers are sent in the background, so the test waits until each path has reached the
        // server.
        StandIn.await(() -> StandIn.tracked("/track/start?") && StandIn.tracked("/track/finish?")
                && StandIn.tracked("/track/click?") && StandIn.tracked("/track/material_download?"));

        windowAd.destroy();
        assertNull(view.getParent());
    }

    @Test
    public void newerAdTakesThePlaceOfTheShownOneWhenItsVideoEnds() throws Exception {
        AtmosplayWindowAd windowAd = create("swap");
        AtmosWindowAdView first = prepare(windowAd, null);
        windowAd.setPointAndWidth(0, 0, 320);
        windowAd.show(activity);
        // Two seconds of main-looper time pass while the first ad is shown. The test then expects
        // another, different view to have been loaded in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AtmosWindowAdView second = prepare(windowAd, first);
        assertNotSame(first, second);
        // Ending the first ad's video is what lets the newer view take its place. The 400 ms of
        // looper time below runs the posted swap.
        StandIn.call(shadowOf((WebView) StandIn.field(first, "webView")).getJavascriptInterface("atmosplay"), "videoDidEndPlaying");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertSame(activity.findViewById(android.R.id.content), second.getParent());
        assertNull(first.getParent());
        // The second "prepared" arrives before the first ad's "finished", and the last "start"
        // belongs to the second view.
        assertEquals(List.of("prepared", "start", "prepared", "finished", "start"), events);
        windowAd.destroy();
    }

    @Test
    public void failedRequestAndFailedDownloadReportAndRetry() throws Exception {
        AtmosplayWindowAd empty = create("empty");
        StandIn.await(() -> events.size() == 1);
        assertEquals("failed " + StatusCode.PRELOAD_NO_AD.code, events.get(0));
        adserver.AdServer server = StandIn.server();
        // adRequests() returns a copy, so this count is a fixed snapshot. After 30 seconds of
        // looper time, a retry must add at least one more request.
        int requests = server.adRequests().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        StandIn.await(() -> server.adRequests().size() > requests);
        empty.destroy();

        events.clear();
        AtmosplayWindowAd broken = create("broken");
        StandIn.await(() -> events.size() == 1);
        assertEquals("failed " + StatusCode.NETWORK_ERROR.code, events.get(0));
        // A failed creative download is reported both as NETWORK_ERROR and as a material_download
        // tracker with download_state=0.
        StandIn.await(() -> StandIn.tracked("/track/material_download?ad=window_broken&download_state=0"));
        broken.destroy();
    }

    /** Two placements with one creative download it at once, as their tasks run in parallel. */
    @Test
    public void overlappingDownloadsOfOneMaterialBothKeepIt() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/window.html", exchange -> {
            try {
                // The 300 ms delay keeps the first download open while the second one starts, so
                // the two overlap.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("page".getBytes());
            exchange.close();
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/window.html";
            FileCacheManager cache = FileCacheManager.getInstance(activity.getCacheDir().getPath());
            // One download runs on the common pool while the other runs on the test thread, and
            // both must return the same string.
            Future<String> first = CompletableFuture.supplyAsync(() -> {
                try {
                    return cache.download(url);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            String second = cache.download(url);
            assertEquals(second, first.get());
        } finally {
            slow.stop(0);
        }
    }
}
