/*
 * Registers a device on a background thread with Apache HttpClient rather than through
 * BaseRequest. params[0] is used as both the uuid and the push token. The response is not read,
 * and doInBackground always returns null.
 */
package com.selnetor.beepbeep.webrequests;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RegisterDeviceRequest extends AsyncTask<String, Integer, Double> {

    @Override
    protected Double doInBackground(String... params) {
        postDeviceDetails(params[0]);
        return null;
    }

    private void postDeviceDetails(String pushId) {
        HttpClient httpclient = new DefaultHttpClient();
        // Reuses BaseRequest's static host() so this endpoint matches the one
        // RegisterDevicePostRequestAsync posts to.
        HttpPost httppost = new HttpPost (String.format("http://%s/devices.json", BaseRequest.host()));

        try {

            // quote() adds the surrounding quotes and escapes the token
            String quotedId = JSONObject.quote(pushId);
            // For pushId abc this gives {"device":
            // {"uuid":"abc","push_token":"abc","os":"android"}}.
            String postJson = String.format("{\"device\": {\"uuid\":%s,\"push_token\":%s,\"os\":\"android\"}}", quotedId, quotedId);

            httppost.setEntity(new StringEntity(postJson));
            httppost.addHeader("Content-Type", "application/json");

            // execute HTTP POST request
            httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
            // Every failure, protocol, I/O or any other exception, is only logged with the same
            // message, so the caller gets no signal that registration failed.
            Log.i("RegisterDeviceRequest", "Registration not found.");
        } catch (IOException e) {
            Log.i("RegisterDeviceRequest", "Registration not found.");
        } catch (Exception e) {
            Log.i("RegisterDeviceRequest", "Registration not found.");
        } finally {
            // Runs on both success and failure, releasing the client's connections since a new
            // client is made per call.
            httpclient.getConnectionManager().shutdown();
        }
    }
}
