/*
 * Downloads the image at the constructor's URL on a background thread, decodes it into a Drawable
 * and hands it to the handler on the UI thread; the execute parameters and the String result are
 * unused.
 */
package com.selnetor.beepbeep;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloaderAsync extends AsyncTask<String, Void, String> {
	
	protected ResponseHandler _handler;
	
    Drawable image;
    String _imageUrl;
    int responseStatusCode;
    
    public abstract static class ResponseHandler {
        public abstract void response(Drawable image);
    }
	
	public ImageDownloaderAsync(ResponseHandler aHandler, String imageUrl) {
		_handler = aHandler;
		_imageUrl = imageUrl;
	}
	

	@Override
	protected String doInBackground(String... params) {
        InputStream is;
        try {
            URL url = new URL(_imageUrl);
            is = (InputStream) url.getContent();
            image = Drawable.createFromStream(is, "src");
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
	}
	
    @Override
    public void onPostExecute(String result) {
        _handler.response(image);
    }

}
