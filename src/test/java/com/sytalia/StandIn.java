/*
 * Test helpers that share one AdServer across every test in the process. server() starts it lazily
 * and publishes its host through the sytalia.host system property. await pumps the main looper
 * while background work finishes, and field and call reach the SDK's private views and page
 * bridges by reflection. Tests should call server() before initialising the SDK.
 */
package com.sytalia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;

import com.sytalia.entity.AdResponse;
import com.sytalia.listener.SimpleAtmosplayAdListener;
import com.sytalia.network.AdSdkFacade;
import com.sytalia.network.Response;
import com.sytalia.network.request.AdRequest;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: the stand-in ad server, started once in-process, and a bounded wait. */
public final class StandIn {
    /**
     * Static, so the first test to call server() starts the one instance that every later test
     * reuses.
     */
    private static AdServer server;

    private StandIn() { }

    /** Starts the stand-in on a free port, before anything reads BusinessConstants.HOST. */
    public static synchronized AdServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the stubs/adserver path is relative, so it
            // resolves against the working directory.
            server = new AdServer(0, Paths.get("stubs/adserver"));
            System.setProperty("sytalia.host", server.host());
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time; ten seconds bounds the wait for real network and
        // thread work.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Callbacks posted to the main looper run only when the test idles it, so each pass
            // idles before checking.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The 20 ms sleep gives background threads time to progress between checks.
            Thread.sleep(20);
        }
    }

    /** Whether the stand-in received a tracker whose path and query start with the prefix. */
    public static boolean tracked(String prefix) {
        // Reads the field directly, so server() must have run first.
        for (String url : server.tracked()) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The stand-in's ad with this id, as the SDK parses it. */
    public static AdResponse fetchAd(String id) throws Exception {
        final List<AdResponse> ads = new ArrayList<>();
        // The request goes through the SDK's own queue and AdRequest, so AdRequest does the
        // parsing; the error listener is null.
        AdSdkFacade.getRequestQueue(RuntimeEnvironment.getApplication()).add(new AdRequest(
                server().host() + "/previewer/android/ad?src_id=" + id, new Response.Listener<AdResponse>() {
                    @Override
                    public void onResponse(AdResponse response) {
                        ads.add(response);
                    }
                }, null));
        await(() -> !ads.isEmpty());
        return ads.get(0);
    }

    /** A private field of the SDK's, for a view that the SDK creates and does not hand out. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not its superclasses, so the
        // field must be declared there.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Calls a page bridge's method as the page's script would. */
    public static void call(Object bridge, String name) throws Exception {
        // getMethod finds public methods only, and here only one with no parameters.
        Method method = bridge.getClass().getMethod(name);
        method.setAccessible(true);
        method.invoke(bridge);
    }

    /** An AtmosplayAdListener that writes down its callbacks. */
    public static class Events extends SimpleAtmosplayAdListener {
        public final List<String> list = new ArrayList<>();

        @Override public void onAdClosed() { list.add("closed"); }
        @Override public void onAdsError(int code, String msg) { list.add("error " + code); }
        @Override public void onLandingPageInstallBtnClicked() { list.add("install"); }
        @Override public void onUserEarnedReward() { list.add("reward"); }
        @Override public void onVideoFinished() { list.add("finished"); }
        @Override public void onVideoStart() { list.add("start"); }
    }
}
