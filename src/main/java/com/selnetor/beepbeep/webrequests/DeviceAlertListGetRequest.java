/*
 * Builds a GET request that fetches the alert list for one device, with the uuid given at
 * construction placed in the URL path. The varargs params passed to formatUrl and
 * configureConnection are ignored, so all request data is fixed when the object is built.
 */
package com.selnetor.beepbeep.webrequests;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class DeviceAlertListGetRequest extends BaseRequest
{
	private String _uuid;

    public DeviceAlertListGetRequest(ResponseHandler aHandler, String uuid)
	{
		super(aHandler);
        _uuid = uuid;
	}

    @Override
    URL formatUrl(String... params) throws MalformedURLException
    {
        return new URL(
                String.format(
                        "http://%s/push_updates/%s.json",
                        host(), _uuid));
    }

    @Override
    HttpURLConnection configureConnection(
            HttpURLConnection conn, String... params) throws ProtocolException
    {
        conn.setRequestMethod("GET");
        return conn;
    }
}
