/*
 * Drives SettingsActivity through Robolectric against the stub server that ServerTestBase starts
 * fresh for each test. One test moves the radius seek bar, ticks minor incidents and types a road
 * filter, then presses Back and checks that the values reached the local preferences, the server's
 * record of this device and the main screen's lists. Another stops the server first and expects a
 * toast instead of an upload. The third seeds a stored Twitter account and checks that
 * deauthorising clears it and swaps which views are visible.
 */
package com.selnetor.beepbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends ServerTestBase {

    /** Presses Back and lets the screen close as Android would once it finishes. */
    private static void back(ActivityController<SettingsActivity> settings) throws Exception {
        settings.get().onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The wait must succeed, so a Back press that never finishes the screen fails the test
        // here. Afterwards the controller is taken through pause, stop and destroy by hand.
        assertTrue(AppStart.runUntil(() -> settings.get().isFinishing()));
        settings.pause().stop().destroy();
    }

    @Test
    public void backSavesUploadsAndRefreshesTheMainScreen() throws Exception {
        MainActivity main = startMain().get();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = settings.get();
        // The label starts at 70 miles, the same radius the stub server gives a newly created
        // device.
        assertEquals("70 miles", ((TextView) screen.findViewById(R.id.TextViewIncidentRadius)).getText().toString());

        ((SeekBar) screen.findViewById(R.id.seekBarRadius)).setProgress(150);
        ((CheckBox) screen.findViewById(R.id.CheckBoxMinorIncidents)).setChecked(true);
        ((EditText) screen.findViewById(R.id.editTextRoadFilter)).setText("A57");
        // The preferences are saved and uploaded on Back, so every check below depends on this
        // call returning only after the screen has finished.
        back(settings);

        assertEquals(150, prefs().getIncidentRadius());
        assertTrue(prefs().getPushMinorIncidents());
        assertEquals("A57", prefs().getRoadFilter());
        // The upload is checked through the stub server's in-memory device record, looked up by
        // AppStart.DEVICE_ID.
        JSONObject device = server.devices.get(AppStart.DEVICE_ID);
        assertEquals(150, device.getInt("incident_radius"));
        assertTrue(device.getBoolean("minor_pushes"));
        assertEquals("A57", device.getString("road_filter"));
        // The new radius reaches incident 7; the road filter leaves one alert.
        assertTrue(AppStart.runUntil(() -> ids(main, R.id.fragmentIncidents).contains(7)));
        // This runs only after incident 7 has appeared, so the refresh has already happened. The
        // "A57" filter then leaves incident 5 as the only alert.
        assertEquals(java.util.Arrays.asList(5), ids(main, R.id.fragmentAlerts));
    }

    @Test
    public void failedUploadSaysSoAndStillCloses() throws Exception {
        // With nothing listening, the upload cannot connect. back() still requires the screen to
        // finish, and the failure shows only as the toast.
        server.stop();
        back(Robolectric.buildActivity(SettingsActivity.class).setup());

        assertTrue(ShadowToast.showedToast("Preferences could not be uploaded at this time"));
    }

    @Test
    public void deauthoriseClearsTheStoredAccount() throws Exception {
        prefs().setTwitterOAuthToken("token");
        prefs().setTwitterOAuthSecret("secret");
        prefs().setTwitterOAuthScreenName("commuter_jo");
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The stored screen name is shown with an @ in front.
        assertEquals("@commuter_jo",
                ((TextView) screen.findViewById(R.id.TextViewAuthorisedAccountScreenName)).getText().toString());

        // The stored token and secret are cleared by this click alone; the screen is not restarted
        // to check them.
        screen.findViewById(R.id.buttonDeauthorise).performClick();

        assertNull(prefs().getTwitterOAuthToken());
        assertNull(prefs().getTwitterOAuthSecret());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.TextViewNoAccountsAuthorised).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.buttonDeauthorise).getVisibility());
    }
}
