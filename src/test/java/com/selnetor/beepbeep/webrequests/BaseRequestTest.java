/*
 * Sends real requests to the stub server and checks what reaches a ResponseHandler. A device id
 * the server doesn't know gets a 404 with the server's JSON error body. A stopped server gets
 * status 0.
 */
package com.selnetor.beepbeep.webrequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnetor.beepbeep.AppStart;
import com.selnetor.beepbeep.ServerTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BaseRequestTest extends ServerTestBase {
    /**
     * -1 means no response has arrived yet. send() waits until the handler replaces it.
     */
    private int status = -1;
    private String payload;

    private void send(BaseRequest request, String... params) throws Exception {
        request.execute(params);
        assertTrue(AppStart.runUntil(() -> status != -1));
    }

    private final BaseRequest.ResponseHandler handler = new BaseRequest.ResponseHandler() {
        @Override
        public void response(int statusCode, String body) {
            status = statusCode;
            payload = body;
        }
    };

    @Test
    public void refusedJsonBodyReachesTheHandlerWithTheErrorBody() throws Exception {
        send(new PreferencesPutRequestAsync(handler, RuntimeEnvironment.getApplication()),
                "unknown-device", "70");

        // The stub server never registered "unknown-device", so the PUT gets a 404.
        assertEquals(404, status);
        assertEquals("{\"error\":\"unknown device\"}", payload);
    }

    @Test
    public void noServerListeningReachesTheHandler() throws Exception {
        server.stop();
        send(new DeviceAlertListGetRequest(handler, AppStart.DEVICE_ID));

        // A refused connection reaches the handler as status 0 rather than as an exception.
        assertEquals(0, status);
    }
}
