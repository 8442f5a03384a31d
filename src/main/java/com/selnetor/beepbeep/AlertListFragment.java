/*
 * Shows the device's alert incidents in a list and opens IncidentDetailActivity, passing the
 * incident's source JSON, when a row is tapped or when a pending launch id matches an alert. The
 * adapter wraps the same IncidentList held in _alerts, so updateAlerts refills that list in place
 * rather than replacing it. A launch id stored by setLaunchIncidentId is checked after every
 * update and then cleared.
 */
package com.selnetor.beepbeep;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

public class AlertListFragment extends Fragment {

	private SingleTextRowListAdapter adapter;
	private IncidentList _alerts;
	/**
	 * -1 means no launch incident is pending; any other value is looked up once alerts arrive.
	 */
	private Integer _incidentId = -1;
	View layoutView;
	private ListView listview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true); // Prevents destruction of the fragment
									// instance.
		_alerts = new IncidentList();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.alert_list_fragment, container,
				false);

		setupListAdapter(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setLaunchIncidentId(int incidentId) {
		_incidentId = incidentId;
	}

	/**
	 * Searches for the incident ID in the storeed incident list, and shows
	 * details if found
	 */
	public void checkForLaunchIncident() {
		if (_incidentId != -1) {
			Incident incident = _alerts.findById(_incidentId);
			if (incident != null) {
				showIncidentDetail(incident);
			} else {
				Toast.makeText(getActivity(), "Alert has now been cleared",
						Toast.LENGTH_SHORT).show();
			}
			// Cleared whether or not the incident was found, so the detail screen or the toast
			// appears at most once per launch id.
			_incidentId = -1;
		}
	}

	private void setupListAdapter(View view) {
		adapter = new SingleTextRowListAdapter(getActivity(),
				R.layout.alert_incident_item, _alerts);
		listview = (ListView) view.findViewById(R.id.listViewIncidents);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				showIncidentDetail(_alerts.get(pos));
			}
		});
		
	}

	protected void showIncidentDetail(Incident incident) {
		Intent myIntent = new Intent(getActivity(),
				IncidentDetailActivity.class);
		myIntent.putExtra("incidentJson", incident.getSourceJson());
		startActivity(myIntent);
	}

	public void updateAlerts(IncidentList alerts) {
		// Copies into the existing list because the adapter holds that instance; onCreateView must
		// have run first so that adapter is set.
		_alerts.clear();
		for (int i=0;i<alerts.size();i++) {
			_alerts.add(alerts.get(i));
		}
		adapter.notifyDataSetChanged();
		checkForLaunchIncident();
	}
}
