/*
 * Drives the launcher screen from the device's location. Each fix is kept as the last location and
 * triggers two things: a FeedHandler refresh and a location PUT to the server. The refreshed
 * incidents and alerts fill two AlertListFragments. Push intents and a "settings_updated" Mediator
 * message refresh again from the last location, and do nothing until a first fix exists.
 */
package com.selnetor.beepbeep;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.selnetor.beepbeep.webrequests.BaseRequest;
import com.selnetor.beepbeep.webrequests.LocationUpdatePutRequestAsync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen: the incidents near the device and the device's alerts, refreshed on each
 * location, on each push message and after the settings change.
 */
public class MainActivity extends BaseActivity implements FeedHandler.FeedHandlerObserver,
		GcmRegistrationHandler.Observer, MediatorSubscriber, LocationListener {

	private AlertListFragment _incidentsFragment;
	private AlertListFragment _alertsFragment;
	private FeedHandler _feedHandler;
	private PreferencesWrapper _prefs;
	private Mediator _mediator;
	private LocationManager _locationManager;
	/**
	 * Null until the first fix; refresh() does nothing while it is.
	 */
	private Location _lastLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The fragments are looked up first because handlePushIntent, called below, hands the
		// launch incident id to the alerts fragment.
		_incidentsFragment = (AlertListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragmentIncidents);
		_alertsFragment = (AlertListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragmentAlerts);
		_prefs = new PreferencesWrapper(this);
		_feedHandler = new FeedHandler(this, this);
		_mediator = ((BeepBeepApplication) getApplication()).getMediator();
		_mediator.subscribe(this);

		new GcmRegistrationHandler(this, this).checkRegistration();
		// On a cold start from a notification _lastLocation is still null, so the refresh here
		// does nothing; the stored launch id waits for the refresh that the first location brings.
		handlePushIntent(getIntent());

		_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Network fixes are requested with a 60000 ms interval and a 100 m distance; the last
		// known fix is fed straight away so the lists need not wait for the first update.
		_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, this);
		Location lastKnown = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (lastKnown != null)
			onLocationChanged(lastKnown);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handlePushIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both registrations hold this activity; without removing them a destroyed screen would go
		// on receiving fixes and Mediator messages.
		_locationManager.removeUpdates(this);
		_mediator.unSubscribe(this);
	}

	/**
	 * A push message's incident: from a notification its detail is opened once the alerts are
	 * refreshed; while the app is in front the refresh shows the new alert.
	 */
	private void handlePushIntent(Intent intent) {
		String incidentJson = intent.getStringExtra("incident");
		if (incidentJson == null)
			return;
		// Only a notification tap asks for the incident's detail; JSON without an id is logged and
		// the alerts are still refreshed.
		if (intent.getBooleanExtra("NotificationLaunch", false)) {
			try {
				_alertsFragment.setLaunchIncidentId(new JSONObject(incidentJson).getInt("id"));
			} catch (JSONException e) {
				Log.i("MainActivity", "No incident id in " + incidentJson);
			}
		}
		refresh();
	}

	private void refresh() {
		if (_lastLocation != null)
			_feedHandler.refresh(_lastLocation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLocationChanged(Location location) {
		_lastLocation = location;
		_feedHandler.refresh(location);
		// The fix goes to the server keyed by the stored uid. Latitude and longitude are sent as
		// String.valueOf text, which uses a dot as decimal separator whatever the locale. The
		// response is only logged.
		new LocationUpdatePutRequestAsync(new BaseRequest.ResponseHandler() {
			@Override
			public void response(int statusCode, String payload) {
				Log.i("LocationUpdatePutRequestAsync",
						String.format("Status: %d Payload: %s", statusCode, payload));
			}
		}).execute(_prefs.getUid(), String.valueOf(location.getLatitude()),
				String.valueOf(location.getLongitude()));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onIncidentsRefreshed(IncidentList incidents, IncidentList alerts,
			Location location) {
		// The incident list leaves out what the local settings hide; the alerts are the server's.
		IncidentList shown = new IncidentList();
		for (Incident incident : incidents) {
			// Either clause hides an incident: with roadworks off and future events on, a
			// roadworks incident whose severity is "future" is still left out.
			boolean hidden = ("roadworks".equals(incident.getCategory()) && !_prefs.getShowRoadworks())
					|| ("future".equals(incident.getSeverity()) && !_prefs.getFutureEvents());
			if (!hidden)
				shown.add(incident);
		}
		_incidentsFragment.updateAlerts(shown);
		_alertsFragment.updateAlerts(alerts);
	}

	@Override
	public void onError(String message) {
		showToast(message);
	}

	@Override
	public void registrationError(String message) {
		showToast(message);
	}

	@Override
	public void registrationSuccessful(String message) {
		showToast(message);
	}

	@Override
	public void mediatorMessage(String msg, String... args) {
		// New settings: the radius and the filters apply from the next refresh.
		if (msg.equals("settings_updated"))
			refresh();
	}
}
