/*
 * Sends a device's location to the server with a PUT whose JSON body holds latitude and longitude.
 * The caller passes params as [0] device uid, [1] latitude, [2] longitude. formatUrl reads the
 * uid, configureConnection stores the two coordinates in fields, and connect later reads those
 * fields to write the body, so configureConnection must run before connect.
 */
package com.selnetor.beepbeep.webrequests;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdatePutRequestAsync extends BaseRequest
{
	/**
	 * Set only by configureConnection; they stay null if connect runs first, and the body would
	 * then carry null coordinates.
	 */
	String latitude;
	String longitude;

	public LocationUpdatePutRequestAsync(ResponseHandler aHandler)
	{
		super(aHandler);
	}

    @Override
    URL formatUrl(String... params) throws MalformedURLException
    {
        String uid = params[0];

        return new URL(
                String.format(
                        "http://%s/devices/backgroundlocation/%s.json",
                        host(), uid));
    }

    @Override
    HttpURLConnection configureConnection(
            HttpURLConnection conn, String... params)
            throws ProtocolException, IOException
    {
        latitude = params[1];
        longitude = params[2];

        conn.setRequestMethod("PUT");
        return conn;
    }

    @Override
    protected void connect(HttpURLConnection conn) throws IOException
    {
        JSONObject deviceJson = createLocationJSON(latitude, longitude);

        try
        {
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, which is exact for the ASCII
            // characters that digits, signs and JSON punctuation use.
            wr.writeBytes(deviceJson.toString());
            wr.flush();
            wr.close();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

	/**
	 * Produces {"device":{"latitude":...,"longitude":...}} with both values as strings; if a put
	 * fails, the exception is printed and the object built so far is returned.
	 */
	protected JSONObject createLocationJSON(String latitude, String longitude)
	{
		JSONObject deviceJson = new JSONObject();
		JSONObject detailJson = new JSONObject();

		try
		{
			detailJson.put("latitude", latitude);
			detailJson.put("longitude", longitude);

			deviceJson.put("device", detailJson);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return deviceJson;
	}
}
