/*
 * Pushes the user's notification preferences to the server as a PUT on the device's resource. A
 * PreferencesWrapper is created from the context at construction. The values are read from it only
 * when connect builds the body, so preferences changed after construction but before sending are
 * the ones sent. params[0] gives the device uid for the URL.
 */
package com.selnetor.beepbeep.webrequests;

import android.content.Context;

import com.selnetor.beepbeep.PreferencesWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesPutRequestAsync extends BaseRequest
{
	private PreferencesWrapper _prefs;

	public PreferencesPutRequestAsync(ResponseHandler aHandler,
                                      Context context)
	{
		super(aHandler);
		_prefs = new PreferencesWrapper(context);
	}

    @Override
    HttpURLConnection configureConnection(
            HttpURLConnection conn, String... params)
            throws ProtocolException, IOException
    {
        conn.setRequestMethod("PUT");
        return conn;
    }

	/**
	 * Body shape is {"device":{...}} with seven preference keys; a JSONException is printed and
	 * the partly filled object is still returned, so a failed put drops that key and the keys
	 * after it.
	 */
	protected JSONObject createPreferencesJSON()
	{
		JSONObject deviceJson = new JSONObject();
		JSONObject detailJson = new JSONObject();

		try
		{
			detailJson.put("incident_radius", _prefs.getIncidentRadius());
			detailJson.put("minor_pushes", _prefs.getPushMinorIncidents());
			detailJson.put("moderate_pushes", _prefs.getPushModerateIncidents());
			detailJson.put("severe_pushes", _prefs.getPushSevereIncidents());
			detailJson.put("roadworks_pushes", _prefs.getPushRoadworks());
			detailJson.put("road_filter", _prefs.getRoadFilter());
			detailJson.put("enable_notifications", _prefs.getEnableNotifications());


			deviceJson.put ("device", detailJson);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return deviceJson;
	}

    @Override
    URL formatUrl(String... params) throws MalformedURLException
    {
        // Only params[0] is used; any further params are ignored here and in configureConnection.
        String uid = params[0];

        return new URL(
                String.format("http://%s/devices/%s.json", host(), uid));
    }

    @Override
    protected void connect(HttpURLConnection conn) throws IOException {
        JSONObject deviceJson = createPreferencesJSON();

        try
        {
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // Encodes the body explicitly as UTF-8, so non-ASCII text such as a road filter
            // survives intact.
            wr.write(deviceJson.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
}
