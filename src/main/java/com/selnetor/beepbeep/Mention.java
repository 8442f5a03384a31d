package com.selnetor.beepbeep;

import org.json.JSONObject;

/**
 * One tweet that mentions an incident, built from one element of the incident's mentions.
 */
public class Mention {

	private String _sourceJson;

	public Mention(JSONObject mentionJson) {
		_sourceJson = mentionJson.toString();
	}
}
