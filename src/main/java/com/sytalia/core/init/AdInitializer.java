package com.sytalia.core.init;

import android.content.Context;

import com.sytalia.constants.BusinessConstants;
import com.sytalia.network.AdSdkFacade;
import com.sytalia.util.FileCacheManager;
import com.sytalia.utils.Logger;

/**
 * Start-up that loads need, run once: the request queue and the materials cache folder.
 */
public class AdInitializer {
    private static boolean initialized;

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        Context app = context.getApplicationContext();
        AdSdkFacade.getRequestQueue(app);
        FileCacheManager.getInstance(app.getFilesDir().getPath());
        Logger.info("AdInitializer", "SDK " + BusinessConstants.VERSION + " ready");
    }
}
