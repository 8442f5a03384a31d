/*
 * Makes sure this device is registered with Google Cloud Messaging and with the app's server,
 * keeping progress in PreferencesWrapper. checkRegistration picks one of three paths: a fresh GCM
 * registration when the app version changed or no registration id is stored; a server POST when an
 * id exists but the server step never succeeded; or an "App already registered" error. The POST's
 * 201 stores the server id and marks the device registered, while 409 or 422 falls back to a PUT
 * with the stored server id, which counts 200 or 204 as success. Results reach the Observer as
 * success or error messages.
 */
package com.selnetor.beepbeep;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selnetor.beepbeep.webrequests.BaseRequest;
import com.selnetor.beepbeep.webrequests.RegisterDevicePostRequestAsync;
import com.selnetor.beepbeep.webrequests.UpdateDevicePutRequestAsync;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistrationHandler  {
	
	public interface Observer {
		void registrationError(String message);
		void registrationSuccessful(String message);
	}
	
	private static final int HTTP_STATUS_NO_CONTENT = 204;
	private static final int HTTP_STATUS_CREATED = 201;
	private static final int HTTP_STATUS_OK = 200;
	private static final int HTTP_STATUS_CONFLICT = 409;
	private static final int HTTP_STATUS_EXISTS = 422;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private Activity _parentActivity = null;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	GoogleCloudMessaging gcm;
	Observer _observer;
	PreferencesWrapper prefs;


	public GcmRegistrationHandler(Activity parentActivity, Observer observer) {
		_parentActivity = parentActivity;
		_observer = observer;
		prefs = new PreferencesWrapper(_parentActivity);
	}
	
	public void checkRegistration() {
		if (playServicesAreAvailable()) {
			gcm = GoogleCloudMessaging.getInstance(_parentActivity);
			// appUpdated is evaluated first and on every call because it also saves the new
			// version. With the operands reversed, an empty id would skip that save and force
			// another registration next time.
			if (appUpdated() || prefs.getRegistrationId().equals("")) {
				getGcmRegistrationIdAsync();
			} else if (!prefs.registered()) {
				sendNewDeviceDetailsToServer();
			} else {
				_observer.registrationError("App already registered");
			}
		} else {
			Log.i("GcmRegistrationHandler", "No valid Google Play Services APK found.");
		}
	}

	private boolean playServicesAreAvailable() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_parentActivity);
		if (resultCode != ConnectionResult.SUCCESS) {
			// A recoverable error shows Google's fix-up dialog with request code 9000; either way
			// registration stops here and false is returned.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, _parentActivity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("GcmRegistrationHandler", "This device is not supported.");
				_observer.registrationError("Google play services not Supported!");
			}
			return false;
		}
		return true;
	}

	private boolean appUpdated() {
		// Returns true only once per version change: for example, stored 3 and installed 4 saves
		// 4, so the next call returns false.
		if (prefs.getAppVersion() != getAppVersion(_parentActivity)) {
			prefs.setAppVersion(getAppVersion(_parentActivity));
			return true;
		}
		return false;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (Exception e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void getGcmRegistrationIdAsync() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// Clearing the id and flag first means a failed register leaves an empty id,
					// so the next checkRegistration retries the GCM step.
					prefs.setRegistrationId("");
					prefs.setRegistered(false);
					String regid = gcm.register(SENDER_ID);
					prefs.setRegistrationId(regid);
					
					sendNewDeviceDetailsToServer();
					
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					// If there is an error, don't just keep trying to register.
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				// An empty msg means the GCM step succeeded; success is reported later by the
				// server request callbacks, not here.
				if (!msg.equals("")) {
					_observer.registrationError(String.format("GCM register error\r\n%s", msg));
				}
			}
		}.execute(null, null, null);
	}
	
	private void sendNewDeviceDetailsToServer() {
		RegisterDevicePostRequestAsync regRequest = new RegisterDevicePostRequestAsync(new BaseRequest.ResponseHandler() {
			
			@Override
			public void response(int statusCode, String payload) {
				Log.i("sendRegistrationIdToBackend",String.format("Status: %d Payload: %s", statusCode, payload));
				
				if (statusCode == HTTP_STATUS_CREATED) {
					storeServerId(payload);
					prefs.setRegistered(true);
					_observer.registrationSuccessful("Registration successful");
				} else if (statusCode == HTTP_STATUS_CONFLICT || statusCode == HTTP_STATUS_EXISTS) {
					sendUpdatedDetailsToServer();
				} else 
					_observer.registrationError(String.format("Registration failed\r\n(%d %s)", statusCode, payload));
			}
		});
		
		regRequest.execute(prefs.getRegistrationId(), prefs.getUid());
	}

	/**
	 * Updates the GCM id and uid stored on the server for this device.
	 */
	private void sendUpdatedDetailsToServer() {
		UpdateDevicePutRequestAsync updateRequest = new UpdateDevicePutRequestAsync(new BaseRequest.ResponseHandler() {
			
			@Override
			public void response(int statusCode, String payload) {
				Log.i("sendRegistrationIdToBackend",String.format("Status: %d Payload: %s", statusCode, payload));
				
				if (statusCode == HTTP_STATUS_NO_CONTENT || statusCode == HTTP_STATUS_OK) {
					prefs.setRegistered(true);
					_observer.registrationSuccessful("Server successfully updated");
				} else 
					_observer.registrationError(String.format("Registration update failed\r\n(%d %s)", statusCode, payload));
			}
		});
		
		// Relies on the server id saved by storeServerId after an earlier 201.
		updateRequest.execute(prefs.getRegistrationId(), prefs.getUid(), prefs.getServerId());
	}
	
	private void storeServerId(String payload) {
		JSONObject jsonObject;
		try {
			// Expects a body like {"device":{"id":...}}. A parse failure leaves the stored server
			// id unchanged, while the caller still marks the device registered.
			jsonObject = new JSONObject(payload);
			JSONObject detailsJson = jsonObject.getJSONObject("device");
			prefs.setServerId(detailsJson.getString("id"));
		} catch (JSONException e) {}
	}

}
