package com.selnetor.beepbeep;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The incidents of one feed response, in the server's order.
 */
public class IncidentList extends ArrayList<Incident> {

	/**
	 * Replaces the content with the incidents of a JSON array; bad JSON leaves the list empty.
	 */
	public void populateFromJson(String json) {
		clear();
		try {
			JSONArray incidents = new JSONArray(json);
			for (int i = 0; i < incidents.length(); i++) {
				add(new Incident(incidents.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Incident findById(int id) {
		for (Incident incident : this) {
			if (incident.getId() != null && incident.getId() == id)
				return incident;
		}
		return null;
	}
}
