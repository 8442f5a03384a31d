/*
 * Checks device registration when the main screen starts. A new device is created on the test
 * server and its push token and server id are kept in prefs, and a second start reports it already
 * registered. A device stored by RegisterDeviceRequest is updated, and a refused device leaves
 * prefs unregistered.
 */
package com.selnetor.beepbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.selnetor.beepbeep.webrequests.RegisterDeviceRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends ServerTestBase {

    @Test
    public void newDeviceIsCreatedOnTheServerThenKnownAsRegistered() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // Registration runs in the background; the test waits for prefs to mark the device
        // registered.
        assertTrue(AppStart.runUntil(() -> prefs().registered()));
        JSONObject device = server.devices.get(AppStart.DEVICE_ID);
        // The server holds the stored push token and hands back the id that prefs keep.
        assertEquals(prefs().getRegistrationId(), device.getString("push_token"));
        assertEquals(device.getString("id"), prefs().getServerId());
        assertTrue(ShadowToast.showedToast("Registration successful"));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppStart.runUntil(() -> ShadowToast.showedToast("App already registered")));
    }

    @Test
    public void deviceRegisteredTheOlderWayIsUpdated() throws Exception {
        // RegisterDeviceRequest sends the device id itself as the push token, as the check below
        // confirms.
        new RegisterDeviceRequest().execute(AppStart.DEVICE_ID);
        assertTrue(AppStart.runUntil(() -> server.devices.containsKey(AppStart.DEVICE_ID)));
        assertEquals(AppStart.DEVICE_ID, server.devices.get(AppStart.DEVICE_ID).getString("push_token"));

        Robolectric.buildActivity(MainActivity.class).setup();

        // Starting the screen replaces that token with the real registration id.
        assertTrue(AppStart.runUntil(() -> ShadowToast.showedToast("Server successfully updated")));
        assertTrue(prefs().registered());
        assertEquals(prefs().getRegistrationId(),
                server.devices.get(AppStart.DEVICE_ID).getString("push_token"));
    }

    @Test
    public void refusedDeviceReachesRegistrationError() throws Exception {
        // With no device id the server gets no uuid and refuses the device.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(AppStart.runUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Registration failed\r\n(400 ")));
        // A failed registration stores nothing that marks the device registered.
        assertEquals(false, prefs().registered());
    }
}
