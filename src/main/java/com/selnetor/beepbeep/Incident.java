/*
 * Builds an incident from a JSON object or its text, copying each field and any mentions. It keeps
 * the source JSON text so the incident can be passed in an intent extra and rebuilt with the
 * String constructor. Parsing stops at the first missing or mistyped field; that field and later
 * ones keep their defaults, and the error is only printed. The title and icon name are derived
 * from category and severity.
 */
package com.selnetor.beepbeep;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Incident {

	private String _sourceJson;
	private String _overview;
	private String _description;
	private String _category;
	private double _longitude;
	private double _latitude;
	private Integer _id;
	private String _provider;
	private String _severity;
	private String _link;
	private String _createdAt;
	private String _updatedAt;
	private ArrayList<Mention> _mentions = new ArrayList<Mention>();
	private String _tweetId;

	public Incident(String incidentJson) {

		try {
			JSONObject jsonObject = new JSONObject(incidentJson);
			populateFromJsonObject(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Incident(JSONObject incidentJson) {
		populateFromJsonObject(incidentJson);
	}

	private void populateFromJsonObject(JSONObject incidentJson) {
		// Set before parsing, so the source text is kept even when a field is missing.
		_sourceJson = incidentJson.toString();
		try {
			_overview = incidentJson.getString("title");
			_severity = incidentJson.getString("severity");
			_category = incidentJson.getString("category");
			_description = incidentJson.getString("description");
			_latitude = incidentJson.getDouble("latitude");
			_longitude = incidentJson.getDouble("longitude");
			_id = incidentJson.getInt("id");
			_provider = incidentJson.getString("feedprovider");
			_link = incidentJson.getString("link");
			_createdAt = incidentJson.getString("created_at");
			_updatedAt = incidentJson.getString("updated_at");
			_tweetId = incidentJson.getString("tweet_id");
			
			// Mentions are optional; an incident without them has an empty list, which selects the
			// plain icon name.
			if (incidentJson.has("mentions"))
				populateMentions(incidentJson.getJSONArray("mentions"));

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void populateMentions(JSONArray mentionsArray) {
		try {
			for (int i = 0; i < mentionsArray.length(); i++) {
				JSONObject mentionJson = mentionsArray.getJSONObject(i);
				_mentions.add(new Mention(mentionJson));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTitle() {
		// For example, category "roadworks" with severity "minor" gives "Roadworks (minor delay)",
		// and with "normal" gives just "Roadworks".
		if (_severity.equals("normal")) {
			return capitalize(String.format("%s", _category));
		} else if (_severity.equals("future")) {
			return capitalize(String.format("%s (Future event)", _category));
		} else {
			return capitalize(String.format("%s (%s delay)", _category, _severity));
		}
	}
	
	private String capitalize(String line) {
		// Needs a non-empty line; charAt(0) throws on an empty string.
		return Character.toUpperCase(line.charAt(0)) + line.substring(1);
	}

	public String getLink() {
		return _link;
	}
	
	public String getProvider() {
		return _provider;
	}

	public String getOverview() {
		return _overview;
	}
	
	public String getIconIdName() {
		// For example, category "accident" and severity "major" give "accident_major_tweets" with
		// mentions and "accident_major" without.
		if (_mentions.size() > 0)
			return String.format("%s_%s_tweets", _category, _severity);
		else
			return String.format("%s_%s", _category, _severity); 
	}
	
	public String getSourceJson() {
		return _sourceJson;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public String getCategory() {
		return _category;
	}

	public Integer getId() {
		return _id;
	}
	
	public double getLatitude() {
		return _latitude;
	}
	
	public double getLongitude() {
		return _longitude;
	}
	
	public String getSeverity() {
		return _severity;
	}
	
	public String getCreatedAt() {
		return _createdAt;
	}

	public String getUpdatedAt() {
		return _updatedAt;
	}

	public String getTweetId() {
		return _tweetId;
	}

	public ArrayList<Mention> getMentions() {
		// Returns the internal list itself, so changes made by callers affect this incident.
		return _mentions;
	}
	
	
}
