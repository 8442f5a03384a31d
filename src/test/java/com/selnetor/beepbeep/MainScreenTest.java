/*
 * Checks the main screen against the test server. It covers the incidents and alerts listed after
 * the first location, the location reaching the server, and the settings menu. It also covers the
 * refresh after a settings change, a comma-decimal locale, no network, a stopped server, and
 * notification launches that open an alert or report it cleared. ids, prefs() and server come from
 * ServerTestBase.
 */
package com.selnetor.beepbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends ServerTestBase {

    @Test
    public void startShowsNearbyIncidentsLessFutureOnesAndTheDevicesAlerts() throws Exception {
        MainActivity main = startMain().get();

        // 4 and 6 are future events, hidden by default; 7 lies beyond the 70 mile radius.
        assertEquals(Arrays.asList(1, 2, 3, 5), ids(main, R.id.fragmentIncidents));
        // The default pushes are moderate and severe.
        assertEquals(Arrays.asList(1, 2), ids(main, R.id.fragmentAlerts));
        assertTrue(AppStart.rows(AppStart.fragment(main, R.id.fragmentAlerts)).startsWith(
                "Accident (severe delay) | M60 clockwise J12 to J13: two lanes closed after a collision\n"));
        // The location PUT runs in the background, so the test waits for the server's device
        // record to gain a latitude before checking both coordinates.
        JSONObject device = server.devices.get(AppStart.DEVICE_ID);
        assertTrue(AppStart.runUntil(() -> device.has("latitude")));
        assertEquals(AppStart.LATITUDE, device.getDouble("latitude"), 1e-9);
        assertEquals(AppStart.LONGITUDE, device.getDouble("longitude"), 1e-9);

        // The settings item only starts SettingsActivity; the test reads the started intent rather
        // than running it.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsUpdatedRefreshesWithTheNewRadiusAndFilters() throws Exception {
        MainActivity main = startMain().get();
        // The stored values count only from the refresh the message below triggers, so the test
        // waits for 7, outside the old radius, before checking the whole list.
        prefs().setIncidentRadius(150);
        prefs().setShowRoadworks(false);
        prefs().setFutureEvents(true);

        ((BeepBeepApplication) main.getApplication()).getMediator().publish("settings_updated");

        assertTrue(AppStart.runUntil(() -> ids(main, R.id.fragmentIncidents).contains(7)));
        assertEquals(Arrays.asList(1, 2, 5, 6, 7), ids(main, R.id.fragmentIncidents));
    }

    @Test
    public void aCommaDecimalLocaleStillGetsTheIncidents() throws Exception {
        // With the default locale writing decimals with a comma, the feed must still return the
        // same incidents as the first test.
        Locale.setDefault(Locale.GERMANY);
        MainActivity main = startMain().get();

        assertEquals(Arrays.asList(1, 2, 3, 5), ids(main, R.id.fragmentIncidents));
    }

    @Test
    public void noNetworkTellsTheUser() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the refresh fail with the no-connection message rather than the
        // generic one checked below.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.feedLocation(AppStart.LATITUDE, AppStart.LONGITUDE);

        assertTrue(AppStart.runUntil(() -> ShadowToast.showedToast("No internet connection available")));
    }

    @Test
    public void unreachableServerGivesTheGenericMessage() throws Exception {
        // Stopping the server before start makes each request fail to connect.
        server.stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.feedLocation(AppStart.LATITUDE, AppStart.LONGITUDE);

        assertTrue(AppStart.runUntil(() -> ShadowToast.showedToast("Unable to download incidents at this time")));
    }

    @Test
    public void notificationLaunchOpensTheAlertOrSaysItWasCleared() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();

        // The activity is already running, so the intent arrives through onNewIntent; the detail
        // opens only after the alerts refresh.
        controller.newIntent(notificationLaunch("{\"id\":1,\"text\":\"M60 closed\"}"));
        assertTrue(AppStart.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(IncidentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, new Incident(detail.getStringExtra("incidentJson")).getId().intValue());

        // Incident 5 is minor, which this device doesn't get pushed.
        controller.newIntent(notificationLaunch("{\"id\":5,\"text\":\"A57\"}"));
        assertTrue(AppStart.runUntil(() -> ShadowToast.showedToast("Alert has now been cleared")));
        // The toast takes the place of the detail screen: nothing further was started.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Builds the intent as a tapped notification would: the incident JSON plus the
     * NotificationLaunch flag.
     */
    private static Intent notificationLaunch(String incidentJson) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("incident", incidentJson).putExtra("NotificationLaunch", true);
    }
}
