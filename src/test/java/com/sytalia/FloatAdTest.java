/*
 * Loads a float ad for the "corner" placement from the local AdServer and shows it at a given
 * point and width. The test then checks its layout, click, hiding, resizing and destroy through
 * the recorded events and the server's trackers. The second test shows a placement that was never
 * loaded.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sytalia.constants.StatusCode;
import com.sytalia.listener.AtmosplayAdLoadListener;
import com.sytalia.listener.FloatAdListener;
import com.sytalia.presenter.widget.AtmosFloatAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatAdTest {
    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FloatAdListener listener = new FloatAdListener() {
        @Override public void onFloatAdClicked() { events.add("clicked"); }
        @Override public void onFloatAdClosed() { events.add("closed"); }
        @Override public void onFloatAdEndPlaying() { events.add("end"); }
        @Override public void onFloatAdError(int code, String msg) { events.add("error " + code); }
        @Override public void onFloatAdStartPlaying() { events.add("start"); }
        @Override public void onUserEarnedReward() { events.add("reward"); }
    };

    @Test
    public void floatAdLoadsShowsClicksHidesMovesAndGoes() throws Exception {
        // The server starts first so that its host is set before the SDK reads it.
        StandIn.server();
        AtmosplayFloatAd floatAd = AtmosplayFloatAd.init(activity, "app1");
        floatAd.loadAd("corner", new AtmosplayAdLoadListener() {
            @Override public void onLoadFinished() { events.add("loaded"); }
            @Override public void onLoadFailed(int code, String msg) { events.add("failed " + code); }
        });
        StandIn.await(() -> !events.isEmpty());
        assertTrue(floatAd.isReady("corner"));

        floatAd.setPointAndWidth(10, 20, 300);
        floatAd.show(activity, "corner", listener);
        // The view sits two fields deep: floatAd's manager, then that manager's floatAdView.
        AtmosFloatAdView view = StandIn.field(StandIn.field(floatAd, "manager"), "floatAdView");
        WebView web = StandIn.field(view, "webView");
        assertTrue(web.getUrl().startsWith("file://"));
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Height is expected at two thirds of the width: 300 gives 200 here, and 600 gives 400
        // after the update below.
        assertEquals(200, params.height);
        assertEquals(20, params.topMargin);
        assertTrue(floatAd.hasShown());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP at (5, 5) is expected to count as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        floatAd.hiddenFloatAd();
        assertFalse(floatAd.hasShown());
        floatAd.showAgainAfterHiding();
        floatAd.updatePointAndWidth(activity, 0, 0, 600);
        assertEquals(400, view.getLayoutParams().height);
        // Three events and a click tracker are awaited because reporting arrives asynchronously.
        StandIn.await(() -> events.size() == 3 && StandIn.tracked("/track/click?ad=float_icon"));
        assertEquals(List.of("loaded", "start", "clicked"), events);

        floatAd.destroy();
        assertNull(view.getParent());
        // Hiding and then showing again must not report a second impression.
        long impressions = StandIn.server().tracked().stream().filter(u -> u.startsWith("/track/impression?ad=float_icon")).count();
        assertEquals(1, impressions);
    }

    @Test
    public void showWithoutReadyAdGivesAnError() throws Exception {
        // Calling show on a placement that was never loaded reports AD_NOT_READY to the listener
        // at once, with no wait.
        AtmosplayFloatAd.init(activity, "app1").show(activity, "nothing-loaded", listener);
        assertEquals(List.of("error " + StatusCode.AD_NOT_READY.code), events);
    }
}
