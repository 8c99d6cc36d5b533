/*
 * Runs the app's request code end to end against the gateway replacement under Robolectric. Each
 * test builds the URL for a transaction code with RequestBuilder, sends it either synchronously
 * through NetCommunicate or in the background through RequestHandler, and checks the parsed reply
 * map. RSPCOD "000000" is what these tests treat as success.
 */
package com.galriren.pay.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.galriren.ry.pay.tools.RequestHandler;
import com.galriren.ry.pay.tools.RequestTask;
import com.galriren.ry.pay.tools.ResponseCallback;
import com.galriren.ry.pay.util.RequestBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gateway.Gateway;

/** The app's own network core against the running gateway replacement. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCoreTest {

    private Application app;

    @Before
    public void startGateway() throws Exception {
        // Called before every test so each one has a gateway to answer it.
        Gateway.ensureStarted();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void noticesComeBackAsAListOfNodes() {
        Map<String, Object> result = NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(app, "800246"),
                new HashMap<String, Object>());
        assertEquals("000000", result.get("RSPCOD"));
        // Repeated NODE elements come back as a list of maps, one per node.
        List<?> nodes = (List<?>) result.get("NODE");
        assertEquals(2, nodes.size());
        assertEquals("系统升级通知", ((Map<?, ?>) nodes.get(0)).get("NOTICE_TITLE"));
    }

    @Test
    public void versionInfoReachesTheCallbackOnTheMainThread() throws Exception {
        // The reply arrives on a callback; this one-slot array carries it out of the anonymous
        // class.
        final Map<String, Object>[] reply = new Map[1];
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("APPNAME", "app");
        params.put("OLDVERCODE", "1");
        RequestHandler handler = new RequestHandler(1);
        handler.enqueue(new RequestTask(RequestBuilder.buildUrl(app, "800190"), params, new ResponseCallback() {
            public void onSuccess(Map<String, Object> data, int statusCode) {
                reply[0] = data;
            }

            public void onFailure(int errorCode) {
                // A failure stores an empty map, so the wait below ends and the RSPCOD check
                // reports the mismatch.
                reply[0] = new HashMap<String, Object>();
            }
        }));
        // Up to 500 rounds of running main-looper tasks and sleeping 10 ms, about 5 s, give the
        // background request time to post its callback.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(reply[0]);
        assertEquals("000000", reply[0].get("RSPCOD"));
        assertEquals("1", reply[0].get("VERCODE"));
        assertEquals("1.0", reply[0].get("OLDVERNAME"));
    }

    @Test
    public void anUnknownCodeComesBackAsARefusalWithItsMessage() {
        Map<String, Object> result = NetCommunicate.fetchDocumentMap(RequestBuilder.buildUrl(app, "999999"),
                new HashMap<String, Object>());
        // A refusal is any code other than the success code and other than empty.
        assertTrue(!"000000".equals(result.get("RSPCOD")) && !"".equals(result.get("RSPCOD")));
        assertTrue(result.get("RSPMSG").toString().contains("999999"));
    }

    @Test
    public void aFeatureTheGatewayClosesIsRefusedThroughFetchMap() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("USRMP", "");
        params.put("BUTNAME", "OP99999");
        // Sent through fetchMap with a null third argument; "000001" is the refusal expected for
        // the closed feature.
        HashMap<String, Object> result = NetCommunicate.fetchMap(RequestBuilder.buildUrl(app, "800090"), params, null);
        assertEquals("000001", result.get("RSPCOD"));
    }
}
