/*
 * Builds a GET request for the incidents around a location, using a device uuid, the location's
 * coordinates and a radius fixed at construction. The varargs params of both overrides are
 * ignored.
 */
package com.selnetor.beepbeep.webrequests;

import android.location.Location;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;

public class IncidentListGetRequest extends BaseRequest
{
	private Location _location;
    private String _uuid;
    private int _radius;

	public IncidentListGetRequest(ResponseHandler aHandler, Location location,
                                  String uuid, int radius)
	{
		super(aHandler);
        _uuid = uuid;
		_location = location;
        _radius = radius;
	}

    @Override
    URL formatUrl(String... params) throws MalformedURLException
    {
        // Locale.US forces a '.' decimal separator, so a device set to a comma locale cannot write
        // "52,370000" into the path; %f always gives six decimals, e.g. latitude 52.37 becomes
        // "52.370000".
        return new URL(
                String.format(Locale.US,
                        "http://%s/incidents/%s/%f/%f/%d.json",
                        host(), _uuid, _location.getLatitude(),
                        _location.getLongitude(), _radius));
    }

    @Override
    HttpURLConnection configureConnection(
            HttpURLConnection conn, String... params) throws ProtocolException
    {
        conn.setRequestMethod("GET");
        return conn;
    }
}
