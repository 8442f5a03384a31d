package com.selnetor.beepbeep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Starts the app under Robolectric, its host here, doing the host's part: the server stand-in,
 * the installer's permissions, a device id and a location. Prints the rows of both lists.
 * Run it with the start command in README; the tests use its host steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final double LATITUDE = 53.4808;
    public static final double LONGITUDE = -2.2426;
    public static final String DEVICE_ID = "device-0001";

    /** Starts the stand-in and points the app's requests and twitter4j at it. */
    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(0);
        System.setProperty("beepbeep.host", "127.0.0.1:" + server.port());
        System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + server.port() + "/1.1/");
        return server;
    }

    /** Grants what the manifest asks for, as an installer would, and gives the device its id. */
    public static void installApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(
                app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId(DEVICE_ID);
    }

    /** The device's location, fed through the location manager. */
    public static void feedLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Lets the app's background requests and main thread run until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** The rows of the fragment's list as the screen shows them: "title | overview". */
    public static String rows(AlertListFragment fragment) {
        ListView list = (ListView) fragment.getView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.textViewTitle)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.textViewOverview)).getText()).append('\n');
        }
        return rows.toString();
    }

    public static AlertListFragment fragment(MainActivity main, int fragmentId) {
        return (AlertListFragment) main.getSupportFragmentManager().findFragmentById(fragmentId);
    }

    /** Starts the app, feeds it the device's location and lets it run until the alerts are shown. */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        feedLocation(LATITUDE, LONGITUDE);
        runUntil(() -> !rows(fragment(controller.get(), R.id.fragmentAlerts)).isEmpty());
        return controller;
    }

    @Test
    public void start() throws Exception {
        StubServer server = startServer();
        installApp();
        MainActivity main = startMain().get();
        System.out.println("Incidents near you:\n" + rows(fragment(main, R.id.fragmentIncidents)));
        System.out.println("Your alerts:\n" + rows(fragment(main, R.id.fragmentAlerts)));
        server.stop();
    }
}
