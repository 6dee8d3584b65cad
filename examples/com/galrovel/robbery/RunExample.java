/*
 * Runs ExampleActivity for eight seconds of wall time, pumping the main looper and opening by hand
 * every activity that the code asks Android to start, because under Robolectric a started activity
 * is only recorded, not launched. The ad server's address goes into a system property before the
 * activity is built. FinishingWebView, installed through the @Config shadows, fires onPageFinished
 * after each page load, so the ad screens see their pages done.
 */
package com.galrovel.robbery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;

/**
 * Runs ExampleActivity under Robolectric (the Android host here) against the stand-in ad server,
 * started in-process. Where no page runs, the host's part is done here: every page that a web view
 * loads finishes, and each screen that the SDK starts is opened. Not one of the suite's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunExample.FinishingWebView.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(0, Paths.get("stubs/adserver"));
        // This is set before the activity is built, so that every request made from onCreate
        // onward can read it.
        System.setProperty("sytalia.host", server.host());
        System.out.println("Stand-in ad server at " + server.host());
        // setup drives the activity through create, start and resume, which runs onCreate and
        // starts every load.
        Robolectric.buildActivity(ExampleActivity.class).setup();
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main thread, such as load results posted back
            // from the download thread and page-finished callbacks, which would otherwise never
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                openAndClose(started);
            }
            // The sleep gives the network and download threads time to work before the next idle.
            Thread.sleep(50);
        }
        System.out.println("Ads reported " + server.tracked().size() + " tracker URLs to the stand-in.");
        server.stop();
    }

    /** Opens a screen as Android would, lets it show its page, then leaves it as a user would. */
    @SuppressWarnings("unchecked")
    private static void openAndClose(Intent intent) throws Exception {
        // An intent without a component names no class to build, so it is skipped.
        if (intent.getComponent() == null) {
            return;
        }
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("[host] Android starts " + screen.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        // Idling once more lets the new screen's posted onPageFinished and other main-thread work
        // run before the screen closes.
        shadowOf(Looper.getMainLooper()).idle();
        // finish comes first, so the activity is already finishing when onPause, onStop and
        // onDestroy run.
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    /** A WebView whose loaded pages finish, as a real page would. */
    @Implements(WebView.class)
    public static class FinishingWebView extends ShadowWebView {
        @RealObject
        private WebView webView;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // javascript: URLs run script in the page already loaded and start no new page, so
            // they get no page-finished event.
            if (!url.startsWith("javascript:")) {
                finish(url);
            }
        }

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // With no base URL, the finish reports about:blank.
            finish(baseUrl == null ? "about:blank" : baseUrl);
        }

        private void finish(final String url) {
            // The callback is posted rather than called, so onPageFinished arrives after the load
            // call returns, as with a real page; the client is read only when the task runs, so a
            // client set after the load still gets the event.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebViewClient client = getWebViewClient();
                    if (client != null) {
                        client.onPageFinished(webView, url);
                    }
                }
            });
        }
    }
}
