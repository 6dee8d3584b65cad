/*
 * Drives AtmosplayBanner against the local AdServer under Robolectric. Listener callbacks are
 * recorded as strings in events, and finishPage completes each page load by hand so that the
 * banner reports itself prepared. One test follows a load, impression, click, timed refresh and
 * destroy; the other follows a failed load and its retry.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sytalia.constants.StatusCode;
import com.sytalia.entity.BannerSize;
import com.sytalia.listener.BannerListener;
import com.sytalia.presenter.widget.AtmosBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout container = new FrameLayout(activity);
    /**
     * Set by onBannerPrepared so the test can compare it with the view read from the banner.
     */
    private AtmosBannerView prepared;
    private final BannerListener listener = new BannerListener() {
        @Override
        public void onBannerClicked() {
            events.add("clicked");
        }

        @Override
        public void onBannerPrepared(AtmosBannerView banner) {
            prepared = banner;
            events.add("prepared");
        }

        @Override
        public void onBannerPreparedFailed(int code, String message) {
            events.add("failed " + code);
        }
    };

    /** Waits for the banner's view and finishes its page, as the WebView would. */
    private AtmosBannerView finishPage(AtmosplayBanner banner, AtmosBannerView previous) throws Exception {
        StandIn.await(() -> {
            try {
                // The wait ends once bannerView holds a view other than previous, so passing the
                // first view waits for its replacement.
                return StandIn.field(banner, "bannerView") != previous;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so reflection errors are
                // rethrown as AssertionError.
                throw new AssertionError(e);
            }
        });
        AtmosBannerView view = StandIn.field(banner, "bannerView");
        WebView web = StandIn.field(view, "webView");
        // The test calls onPageFinished itself on the WebView's client because Robolectric loads
        // no page content.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        return view;
    }

    @Test
    public void bannerLoadsShowsClicksRefreshesAndStops() throws Exception {
        // The server is shared by all tests in the run, so this banner's request is found through
        // the count taken before it.
        int requests = StandIn.server().adRequests().size();
        activity.setContentView(container);
        AtmosplayBanner banner = new AtmosplayBanner(activity, "app1", "home", BannerSize.BANNER_320x50, container);
        banner.setBannerListener(listener);
        banner.loadAd();
        AtmosBannerView first = finishPage(banner, null);
        assertSame(first, prepared);
        assertSame(container, first.getParent());
        assertEquals("320x50", StandIn.server().adRequests().get(requests).get("banner_size"));
        StandIn.await(() -> StandIn.tracked("/track/impression?ad=banner_play"));

        WebView web = StandIn.field(first, "webView");
        // Invoking onInstallSelected on the page bridge must report both a click, with an empty
        // replay_num and zero coordinates, and an install.
        StandIn.call(shadowOf(web).getJavascriptInterface("GALROVELAds"), "onInstallSelected");
        StandIn.await(() -> StandIn.tracked("/track/click?ad=banner_play&replay_num=&click_x=0.0&click_y=0.0")
                && StandIn.tracked("/track/install?ad=banner_play"));

        // Advancing the main looper by 30 seconds must make the banner replace its view and detach
        // the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AtmosBannerView second = finishPage(banner, first);
        assertSame(container, second.getParent());
        assertNull(first.getParent());
        assertEquals(List.of("prepared", "clicked", "prepared"), events);

        banner.destroy();
        assertNull(second.getParent());
        int after = StandIn.server().adRequests().size();
        // Two more minutes pass after destroy with no new ad request, which shows that refreshing
        // has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(after, StandIn.server().adRequests().size());
    }

    @Test
    public void failedLoadReportsItsCodeAndRetries() throws Exception {
        AtmosplayBanner banner = new AtmosplayBanner(activity, "app1", "empty", BannerSize.BANNER_320x50, container);
        banner.setBannerListener(listener);
        int requests = StandIn.server().adRequests().size();
        banner.loadAd();
        // The "empty" placement yields no ad, so the first event must be a failure with
        // PRELOAD_NO_AD.
        StandIn.await(() -> events.size() == 1);
        assertEquals("failed " + StatusCode.PRELOAD_NO_AD.code, events.get(0));
        // Sixty seconds later a second failed request is expected, making two requests in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        StandIn.await(() -> events.size() == 2);
        assertEquals(requests + 2, StandIn.server().adRequests().size());
        banner.destroy();
    }
}
