/*
 * Registers a device with a POST to the devices collection. configureConnection takes params as
 * [0] registration id and [1] uid and stores them in fields. connect then builds the JSON body
 * from them, so configureConnection must run first.
 */
package com.selnetor.beepbeep.webrequests;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class RegisterDevicePostRequestAsync extends BaseRequest
{
    /**
     * Filled by configureConnection and read in connect; null until then.
     */
    String regid;
    String uid;

    public RegisterDevicePostRequestAsync(ResponseHandler aHandler)
	{
		super(aHandler);
	}

    @Override
    URL formatUrl(String... params) throws MalformedURLException
    {
        // No id appears in the path because this creates a new device entry rather than updating
        // one.
        return new URL(
                String.format("http://%s/devices.json", host()));
    }

    @Override
    HttpURLConnection configureConnection(
            HttpURLConnection conn, String... params) throws IOException
    {
        conn.setRequestMethod("POST");
        regid = params[0];
        uid = params[1];

        return conn;
    }

    @Override
    protected void connect(HttpURLConnection conn) throws IOException
    {
        // The body comes from createDeviceJSON on the base class, built from the two values stored
        // by configureConnection.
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
