/*
 * Robolectric tests send AdRequest objects through AdSdkFacade's request queue to the AdServer
 * from StandIn.server(). They check either the parsed AdResponse or the StatusCode on the
 * RequestError. url builds an interstitial request with a fixed source and channel so the server's
 * recorded parameters can be compared.
 */
package com.sytalia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sytalia.SytaLiaSettings;
import com.sytalia.StandIn;
import com.sytalia.constants.StatusCode;
import com.sytalia.core.params.AdRequestBuilder;
import com.sytalia.entity.AdResponse;
import com.sytalia.entity.AdType;
import com.sytalia.entity.GDPRStatus;
import com.sytalia.network.request.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
    private AdResponse answer;
    private RequestError error;

    private void send(String url) throws Exception {
        // Clearing both results lets one test call send several times. Without it, the wait below
        // would pass at once on the previous result.
        answer = null;
        error = null;
        AdSdkFacade.getRequestQueue(RuntimeEnvironment.getApplication()).add(new AdRequest(url,
                new Response.Listener<AdResponse>() {
                    @Override
                    public void onResponse(AdResponse response) {
                        answer = response;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(RequestError requestError) {
                        error = requestError;
                    }
                }));
        StandIn.await(() -> answer != null || error != null);
    }

    private String url(String placementId) {
        return AdSdkFacade.buildRequestUrl(new AdRequestBuilder(RuntimeEnvironment.getApplication(), "app1", placementId)
                .setAdType(AdType.INTERSTITIAL).setRequestSource("user").setChannelId("channel7").build());
    }

    @Test
    public void requestCarriesConsentChannelAndAdType() throws Exception {
        StandIn.server();
        SytaLiaSettings.setGDPRConsent(GDPRStatus.CONSENT);
        send(url("p1"));
        // The ad's URL carries the host the server answered from.
        assertEquals(StandIn.server().host() + "/creative/playable_video.html", answer.getUrl());
        // The last recorded request is the one just sent. Its query parameters show what the
        // builder put into the URL.
        Map<String, String> params = StandIn.server().adRequests().get(StandIn.server().adRequests().size() - 1);
        assertEquals("consent", params.get("gdpr"));
        assertEquals("channel7", params.get("channel_id"));
        assertEquals("interstitial", params.get("ad_type"));
        // Without a placement id, the builder yields an empty URL.
        assertEquals("", AdSdkFacade.buildRequestUrl(new AdRequestBuilder(RuntimeEnvironment.getApplication(), "app1", null)
                .setAdType(AdType.BANNER).build()));
    }

    @Test
    public void failuresGiveTheirStatusCodes() throws Exception {
        String host = StandIn.server().host();
        send(url("empty"));
        assertEquals(StatusCode.PRELOAD_NO_AD, error.statusCode);
        // An HTML page where JSON is expected gives RESPONSE_PARSE_ERROR.
        send(host + "/creative/web.html");
        assertEquals(StatusCode.RESPONSE_PARSE_ERROR, error.statusCode);
        int closedPort;
        // Binding port 0 and then closing the socket leaves a free port with nothing listening, so
        // the connection fails with NETWORK_ERROR.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        send("http://127.0.0.1:" + closedPort + "/v1/android/ads");
        assertEquals(StatusCode.NETWORK_ERROR, error.statusCode);
        // answer stays null because send cleared it and only the error listener ran.
        assertNull(answer);
    }
}
