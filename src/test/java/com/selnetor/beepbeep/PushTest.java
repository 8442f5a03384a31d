/*
 * Checks push handling end to end. A broadcast with the GCM receive action reaches
 * GcmBroadcastReceiver, which starts GcmIntentService. With the app in the background the service
 * posts a notification; otherwise it starts MainActivity with the incident. The service's
 * onHandleIntent is run directly on the test thread.
 */
package com.selnetor.beepbeep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends ServerTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a push message as Android does, then runs the service it starts. */
    private Intent push(String incidentJson) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("incident", incidentJson));
        // Idling the main looper lets the receiver run and start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The start is only recorded, so the test builds the service and calls onHandleIntent
        // itself.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        return started;
    }

    private void appInBackground() {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), null);
        process.uid = app.getApplicationInfo().uid;
        // The entry carries this app's pid and uid and reports it in the background.
        process.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** The text of the one notification shown, which is then cleared. */
    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        String text = shadowOf(nm).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString();
        // Cancelling leaves no notifications behind, so the next call's count of one covers only
        // the next push.
        nm.cancelAll();
        return text;
    }

    @Test
    public void inTheBackgroundANotificationCarriesTheIncidentText() throws Exception {
        appInBackground();
        push("{\"id\":1,\"text\":\"M60 J12: two lanes closed\"}");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tap intent is read back from the notification's PendingIntent; it reopens
        // MainActivity flagged as a notification launch.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("NotificationLaunch", false));
        assertEquals("M60 J12: two lanes closed", notificationText());

        // Malformed incident JSON still produces a notification, with "Data error" as its text.
        push("{bad json");
        assertEquals("Data error", notificationText());
    }

    @Test
    public void inTheForegroundTheMessageRefreshesTheMainScreen() throws Exception {
        // Unlike the test above, no background process is set and the main screen is running.
        ActivityController<MainActivity> controller = startMain();
        // The server now pushes minor incidents too, so the refresh brings incident 5.
        server.devices.get(AppStart.DEVICE_ID).put("minor_pushes", true);

        push("{\"id\":5,\"text\":\"A57 broken-down vehicle\"}");
        Intent toMain = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("{\"id\":5,\"text\":\"A57 broken-down vehicle\"}", toMain.getStringExtra("incident"));

        // Delivered to the running activity through onNewIntent, the push refreshes the lists, and
        // the alerts now hold 5 after 1 and 2.
        controller.newIntent(toMain);
        assertTrue(AppStart.runUntil(() -> ids(controller.get(), R.id.fragmentAlerts).contains(5)));
        assertEquals(Arrays.asList(1, 2, 5), ids(controller.get(), R.id.fragmentAlerts));
    }
}
