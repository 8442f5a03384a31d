/*
 * Runs a two-step download. refresh records the location, reports an error if no network is
 * connected or connecting, and otherwise requests incidents near that location using the stored
 * uid and radius. A 200 reply is parsed into _incidentList, and only then is the alert request
 * sent; its 200 reply fills _alertList and triggers the observer. Any other status in either step
 * sends the generic error instead, and the second request is never made if the first fails. The
 * two lists are kept as fields and reused across refreshes.
 */
package com.selnetor.beepbeep;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selnetor.beepbeep.webrequests.BaseRequest;
import com.selnetor.beepbeep.webrequests.DeviceAlertListGetRequest;
import com.selnetor.beepbeep.webrequests.IncidentListGetRequest;

/**
 * Retrieves the incidents feed from the server: gets incidents near a location and then this
 * device's alerts, and reports both to the observer in one callback.
 */
public class FeedHandler {

	private IncidentListGetRequest _incidentListGetRequest;
	private IncidentList _incidentList;
	FeedHandlerObserver _observer;
	private Location _location;
	private IncidentList _alertList;
	private DeviceAlertListGetRequest _deviceAlertListGetRequest;
	private Context _parentContext;
	private PreferencesWrapper _prefs;

	public interface FeedHandlerObserver {
		void onIncidentsRefreshed(IncidentList incidents, IncidentList alerts,
				Location location);

		void onError(String message);
	}

	public FeedHandler(FeedHandlerObserver observer, Context parentContext) {
		_observer = observer;
		_incidentList = new IncidentList();
		_alertList = new IncidentList();
		_prefs = new PreferencesWrapper(parentContext);
		_parentContext = parentContext;
	}

	public void refresh(Location location) {
		// Stored so that the final callback, which runs after two async requests, can report the
		// location the incidents were fetched for.
		_location = location;

		if (internetIsUnavailable()) {
			returnError("No internet connection available");
		} else {
			refreshIncidentList(location);
		}
	}

	private boolean internetIsUnavailable() {
		ConnectivityManager cm = (ConnectivityManager) _parentContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// isConnectedOrConnecting counts a network that is still coming up as available.
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();

		return !isConnected;
	}

	private void refreshIncidentList(Location location) {
		_incidentListGetRequest = new IncidentListGetRequest(
				new BaseRequest.ResponseHandler() {
					@Override
					public void response(int statusCode, String payload) {
						if (statusCode == 200)
							parseIncidentPayload(payload);
						else {
							returnError();
						}
					}
				}, location, _prefs.getUid(), _prefs.getIncidentRadius());

		_incidentListGetRequest.execute();
	}

	/**
	 * Public, so it can also run on its own; the observer then receives whatever _incidentList and
	 * _location hold from the last refresh.
	 */
	public void refreshAlertList() {
		_deviceAlertListGetRequest = new DeviceAlertListGetRequest(
				new BaseRequest.ResponseHandler() {
					@Override
					public void response(int statusCode, String payload) {
						if (statusCode == 200)
							parseAlertPayload(payload);
						else {
							returnError();
						}
					}
				}, _prefs.getUid());

		_deviceAlertListGetRequest.execute();
	}

	private void parseIncidentPayload(String payload) {
		_incidentList.populateFromJson(payload);
		refreshAlertList();
	}

	protected void parseAlertPayload(String payload) {
		_alertList.populateFromJson(payload);
		_observer.onIncidentsRefreshed(_incidentList, _alertList, _location);
	}

	private void returnError() {
		returnError("Unable to download incidents at this time");
	}

	private void returnError(String error) {
		_observer.onError(error);
	}
}
