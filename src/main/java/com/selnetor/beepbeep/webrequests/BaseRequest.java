package com.selnetor.beepbeep.webrequests;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the app's web API: the subclass builds the URL, sets the method and may write a
 * JSON body in connect; the status code and the response body reach the handler on the main
 * thread. A server that can't be reached gives the status 0.
 */
public abstract class BaseRequest extends AsyncTask<String, Void, Integer>
{
	protected ResponseHandler _handler;
	private String _payload = "";

	public abstract static class ResponseHandler {
		public abstract void response(int statusCode, String payload);
	}

	public BaseRequest(ResponseHandler aHandler)
	{
		_handler = aHandler;
	}

	/**
	 * The API's host; the system property beepbeep.host points the app at another server.
	 */
	static String host()
	{
		return System.getProperty("beepbeep.host", "api.example");
	}

	abstract URL formatUrl(String... params) throws MalformedURLException;

	abstract HttpURLConnection configureConnection(
			HttpURLConnection conn, String... params) throws ProtocolException, IOException;

	protected void connect(HttpURLConnection conn) throws IOException
	{
		conn.connect();
	}

	@Override
	protected Integer doInBackground(String... params)
	{
		try
		{
			HttpURLConnection conn = configureConnection(
					(HttpURLConnection) formatUrl(params).openConnection(), params);
			conn.setDoOutput(!conn.getRequestMethod().equals("GET"));
			conn.setRequestProperty("Content-Type", "application/json");
			connect(conn);

			int statusCode = conn.getResponseCode();
			InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null)
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; )
					body.write(buffer, 0, n);
				in.close();
				_payload = body.toString("UTF-8");
			}
			return statusCode;
		}
		catch (IOException e)
		{
			_payload = e.toString();
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer statusCode)
	{
		_handler.response(statusCode, _payload);
	}

	protected JSONObject createDeviceJSON(String regid, String uid)
	{
		JSONObject deviceJson = new JSONObject();
		JSONObject detailJson = new JSONObject();

		try
		{
			detailJson.put("uuid", uid);
			detailJson.put("push_token", regid);
			detailJson.put("os", "android");

			deviceJson.put("device", detailJson);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return deviceJson;
	}
}
