package com.sytalia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Test helper: the stand-in ad server, started once in-process, and a bounded wait. */
public final class StandIn {
    private static AdServer server;

    private StandIn() { }

    /** Starts the stand-in on a free port, before anything reads BusinessConstants.HOST. */
    public static synchronized AdServer server() throws Exception {
        if (server == null) {
            server = new AdServer(0, Paths.get("stubs/adserver"));
            System.setProperty("sytalia.host", server.host());
        }
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Whether the stand-in received a tracker whose path and query start with the prefix. */
    public static boolean tracked(String prefix) {
        for (String url : server.tracked()) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
