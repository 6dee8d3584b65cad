/*
 * AdManager's constructor calls init, so the first manager built in the process prepares the
 * shared request queue and the cache folder under the app's files directory.
 */
package com.sytalia.core.init;

import android.content.Context;

import com.sytalia.constants.BusinessConstants;
import com.sytalia.network.AdSdkFacade;
import com.sytalia.util.FileCacheManager;
import com.sytalia.utils.Logger;

/**
 * Start-up that loads need, run once: the request queue and the materials cache folder. It keeps
 * the application for the downloads that have no context of their own.
 */
public class AdInitializer {
    private static boolean initialized;
    private static Context appContext;

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // This is stored before the initialized check, so later calls still update the application
        // that getContext returns, while the set-up work runs only once.
        appContext = app;
        if (initialized) {
            return;
        }
        initialized = true;
        AdSdkFacade.getRequestQueue(app);
        FileCacheManager.getInstance(app.getFilesDir().getPath());
        Logger.info("AdInitializer", "SDK " + BusinessConstants.VERSION + " ready");
    }

    /** The application of the latest init. */
    public static synchronized Context getContext() {
        return appContext;
    }
}
