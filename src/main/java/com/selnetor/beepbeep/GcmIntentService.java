/*
 * Handles incoming Google Cloud Messaging intents on the IntentService worker thread. Only
 * ordinary data messages are acted on; the send-error and deleted types fall through with no
 * action. For a data message, the extras go straight to MainActivity when this app has a
 * foreground process. Otherwise they become a notification whose tap relaunches MainActivity with
 * the same extras plus a NotificationLaunch flag. The notification text is the "text" field of the
 * JSON in the "incident" extra.
 */
package com.selnetor.beepbeep;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(GcmIntentService.class.getSimpleName(),
						"Completed work @ " + SystemClock.elapsedRealtime());
				informUser(extras);
				Log.i(GcmIntentService.class.getSimpleName(), "Received: "
						+ extras.toString());
			}
		}
		// Runs for every intent, including empty or ignored ones, so the GcmBroadcastReceiver
		// wakeful handoff is always completed.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void informUser(Bundle extras) {
		if (appIsInForeground())
			sendIntentToForeground(extras);
		else
			createAndShowNotification(extras);
	}

	private boolean appIsInForeground() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningProcesses = mActivityManager
				.getRunningAppProcesses();
		for (RunningAppProcessInfo processInfo : runningProcesses) {
			// Matches by uid, so this is true if any process of this app is at foreground
			// importance.
			if (processInfo.uid == getApplicationInfo().uid) {
				if (processInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	private void sendIntentToForeground(Bundle extras) {
		Intent myIntent = new Intent(this, MainActivity.class);
		myIntent.putExtras(extras);
		// NEW_TASK is required when starting an activity from a service context; SINGLE_TOP reuses
		// a MainActivity already on top instead of stacking another.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(myIntent);
	}

	private void createAndShowNotification(Bundle bundle) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(this, MainActivity.class);
		
		bundle.putBoolean("NotificationLaunch", true);	// Marks the launch as coming from the notification
		notificationIntent.putExtras(bundle);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The request code comes from the current time cast to int, so each notification normally
		// gets its own PendingIntent. With one shared code, FLAG_UPDATE_CURRENT would overwrite
		// the extras of earlier notifications.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				(int) System.currentTimeMillis(), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher_blackwhite)
				.setContentTitle("Beep!Beep!")
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText(getIncidentText(bundle)))
				.setContentText(getIncidentText(bundle))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setSound(Uri.parse("android.resource://com.selnetor.beepbeep/raw/beepbeep"));

		mBuilder.setContentIntent(contentIntent);
		// Using the time as the id makes each alert a separate notification rather than replacing
		// the previous one.
		mNotificationManager.notify((int) System.currentTimeMillis(),
				mBuilder.build());
	}

	private String getIncidentText(Bundle bundle) {
		// Returned whenever the incident JSON can't be parsed or has no text field.
		String notificationMessage = "Data error";
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(bundle.getString("incident"));
			notificationMessage = jsonObject.getString("text");
		} catch (JSONException e) {
		}
		return notificationMessage;
	}

}
