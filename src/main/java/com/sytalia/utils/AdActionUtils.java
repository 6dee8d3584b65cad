/*
 * Turns an ad's action into Android intents or a DownloadManager download. Every link opener ends
 * in start, which builds an ACTION_VIEW intent. The download path records its id in DownloadStore
 * so that a later completion can be tied back to the URL. Market and deep-link actions try one
 * address first and fall back to a second one in the browser.
 */
package com.sytalia.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.sytalia.download.DownloadStore;
import com.sytalia.report.AdEventReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * What an ad does for the user: permissions, app downloads, the app market, links and deep links.
 */
public class AdActionUtils {
    private static final String TAG = "AdActionUtils";
    /** downloadMode for a download left to the browser instead of the DownloadManager. */
    public static final int DOWNLOAD_IN_BROWSER = 1;

    /** Asks an Activity for the manifest's permissions that are not granted yet. */
    public static void requestPermissions(Context context) {
        // Only an Activity can show the permission dialog, so any other context returns without
        // asking.
        if (!(context instanceof Activity)) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> missing = new ArrayList<>();
            // requestedPermissions is null when the manifest declares none; the loop is then empty
            // and nothing is requested.
            for (String permission : info.requestedPermissions == null ? new String[0] : info.requestedPermissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                ((Activity) context).requestPermissions(missing.toArray(new String[0]), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "requestPermissions", e);
        }
    }

    /** Enqueues the app's download; true when it started. */
    public static boolean downloadApp(Context context, String url, String appName, int downloadMode) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Browser mode hands the URL to start with the browsable category and returns whether an
        // activity took it.
        if (downloadMode == DOWNLOAD_IN_BROWSER) {
            return openInBrowser(context, url);
        }
        try {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(appName)
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // enqueue returns the download's id, stored as a string against the URL so the id
            // carried by a completion broadcast can be looked up again.
            long id = manager.enqueue(request);
            DownloadStore.getInstance(context).saveDownload(String.valueOf(id), url);
            return true;
        } catch (Exception e) {
            // Any failure, such as a missing DownloadManager or a request that cannot be built,
            // yields false rather than throwing.
            Logger.error(TAG, "downloadApp", e);
            return false;
        }
    }

    /** Opens the market address, or else the app's web address; false when neither opens. */
    public static boolean openAppMarket(Context context, String marketUrl, String appUrl) {
        // The browser is tried only when the market link fails, since || stops at the first true;
        // a null or empty appUrl makes that fallback false too.
        return openUrl(context, marketUrl) || openInBrowser(context, appUrl);
    }

    public static boolean openUrl(Context context, String url) {
        return start(context, url, false);
    }

    public static boolean openInBrowser(Context context, String url) {
        return start(context, url, true);
    }

    /** Opens the deep link and reports its trackers, or else the action URL. */
    public static void openDeepLink(Context context, String actionUrl, String deepLinkUrl, List<String> deepLinkTrackers) {
        // Deep-link trackers are reported only when the deep link opened; the fallback to
        // actionUrl reports nothing.
        if (openUrl(context, deepLinkUrl)) {
            AdEventReporter.report(context, deepLinkTrackers, null);
        } else {
            openInBrowser(context, actionUrl);
        }
    }

    /** actionType "download" downloads the app, "market" opens the market, anything else the browser. */
    public static void performAction(Context context, String actionType, String actionUrl) {
        if ("download".equals(actionType)) {
            // A null name and mode 0 send the download through DownloadManager, not the browser.
            downloadApp(context, actionUrl, null, 0);
        } else if ("market".equals(actionType)) {
            // With a null fallback, only actionUrl is tried as the market link.
            openAppMarket(context, actionUrl, null);
        } else {
            openInBrowser(context, actionUrl);
        }
    }

    private static boolean start(Context context, String url, boolean browsable) {
        if (context == null || TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (browsable) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught here; any other exception from startActivity
            // propagates to the caller.
            Logger.error(TAG, "no activity for " + url);
            return false;
        }
    }

    public static boolean isTablet() {
        // Reads the system resources, so no Context is needed; large and xlarge screen layouts
        // both count as tablets.
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
