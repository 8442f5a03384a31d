/*
 * Updates an existing device with a PUT to its own resource. Both formatUrl and
 * configureConnection read the same params, laid out as [0] registration id and [1] uid.
 * configureConnection stores both in fields for connect to turn into the JSON body.
 */
package com.selnetor.beepbeep.webrequests;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONObject;

public class UpdateDevicePutRequestAsync extends BaseRequest
{
    String regid;
    String uid;

    public UpdateDevicePutRequestAsync(ResponseHandler aHandler)
	{
		super(aHandler);
	}

    @Override
    URL formatUrl(String... params) throws MalformedURLException
    {
        // The URL uses params[1], the uid, not params[0]; swapping the two would address the wrong
        // resource.
        String uid = params[1];

        return new URL(
                String.format("http://%s/devices/%s.json", host(), uid));
    }

    @Override
    HttpURLConnection configureConnection(
            HttpURLConnection conn, String... params)
            throws ProtocolException, IOException
    {
        regid = params[0];
        uid = params[1];
        conn.setRequestMethod("PUT");

        return conn;
    }

    @Override
    protected void connect(HttpURLConnection conn) throws IOException
    {
        // Uses the same createDeviceJSON body as registration; only the method and the URL differ,
        // and the fields must already be set by configureConnection.
        JSONObject deviceJson = createDeviceJSON(regid, uid);

        try
        {
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(deviceJson.toString());
            wr.flush();
            wr.close();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
}
