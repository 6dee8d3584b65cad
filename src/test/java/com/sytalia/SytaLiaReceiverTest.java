/*
 * Checks what happens when DownloadManager reports a finished download. The test fetches an ad
 * from the local AdServer, starts its app download through AdActionUtils, marks the request's
 * status in Robolectric's DownloadManager and sends the completion broadcast. A second test checks
 * that requestPermissions asks only for the manifest permissions that are still missing.
 */
package com.sytalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;

import com.sytalia.entity.AdResponse;
import com.sytalia.network.AdSdkFacade;
import com.sytalia.network.RequestError;
import com.sytalia.network.Response;
import com.sytalia.network.request.AdRequest;
import com.sytalia.utils.AdActionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SytaLiaReceiverTest {

    @Test
    public void completedSdkDownloadReportsItsTrackersAndOpensTheInstaller() throws Exception {
        final String host = StandIn.server().host();
        Application app = RuntimeEnvironment.getApplication();
        final List<AdResponse> ads = new ArrayList<>();
        // The ad is fetched directly from the previewer endpoint to get its app URL.
        AdSdkFacade.getRequestQueue(app).add(new AdRequest(host + "/previewer/android/ad?src_id=banner_play",
                new Response.Listener<AdResponse>() {
                    @Override
                    public void onResponse(AdResponse response) {
                        ads.add(response);
                    }
                }, null));
        StandIn.await(() -> !ads.isEmpty());
        // Mode 0 takes the DownloadManager path, which enqueues a request.
        assertTrue(AdActionUtils.downloadApp(app, ads.get(0).getAppUrl(), "Robbery Rush", 0));
        long id = 0;
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // downloadApp does not return the id, so the test scans ids upward from 0 for the first
        // recorded request.
        while (shadowOf(downloads).getRequest(id) == null) {
            id++;
        }
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // A successful completion must report the download_complete tracker and open the installer
        // for an APK.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        StandIn.await(() -> StandIn.tracked("/track/download_complete?ad=banner_play"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // A failed download of the SDK's, and a download that the SDK did not start.
        int before = StandIn.server().tracked().size();
        assertTrue(AdActionUtils.downloadApp(app, ads.get(0).getAppUrl(), "Robbery Rush", 0));
        // The next request gets id + 1, which is marked failed.
        shadowOf(shadowOf(downloads).getRequest(id + 1)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        // 999 is an id the SDK never enqueued.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 999L));
        // A condition that is already true idles the main looper once; the sleep then lets
        // background work run.
        StandIn.await(() -> true);
        Thread.sleep(200);
        // Neither broadcast may open an installer or report a tracker.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(before, StandIn.server().tracked().size());
    }

    @Test
    public void requestPermissionsAsksOnlyForThoseNotGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only these two permissions are granted, so the others that the test manifest declares
        // remain missing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AdActionUtils.requestPermissions(activity);
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // WRITE_EXTERNAL_STORAGE must be declared in the manifest for this to hold.
        assertTrue(asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(asked.contains(Manifest.permission.INTERNET));
    }
}
