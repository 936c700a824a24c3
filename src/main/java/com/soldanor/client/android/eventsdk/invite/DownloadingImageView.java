/*
 * An ImageView that fills itself from a URL in the background, keeping the downloaded bytes in the
 * app cache directory. Each setImageUrl call starts its own task. doInBackground uses the cached
 * file when it exists, otherwise it fetches the URL with an HTTP GET and writes the body to that
 * file, then decodes the file into a bitmap. onPostExecute sets the bitmap on the view on the UI
 * thread, and a null result leaves the view unchanged.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.globals.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

class DownloadingImageView extends ImageView {
    private static final String CLASS_TAG = "DownloadingImageView";
    /**
     * Read once when the class loads, so changing the log level afterwards does not turn debug
     * output on or off.
     */
    private static final boolean DEBUG = Log.isLoggable(CLASS_TAG, Log.DEBUG);

	public DownloadingImageView(Context context) {
		super(context);
	}

	public void setImageUrl(String url) {
		// A null or empty URL starts no task and leaves the current image in place.
		if(url != null && url.length() > 0) {
			new DownloadAsyncTask(url).execute();
		}
	}

	/**
	 * A non-static inner class, so getContext and setImageBitmap reach the enclosing view, and the
	 * task holds that view until it finishes.
	 */
	class DownloadAsyncTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * The download is copied in chunks of up to 10240 bytes per read.
		 */
		private static final int DOWNLOAD_BUFFER_SIZE = 10240;
		protected String m_url;

		public DownloadAsyncTask(String url) {
			m_url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... arg) {
            Bitmap bitmap = null;
	        Context context = getContext();
	        File cacheDir = context.getCacheDir();
	        // The cache file name comes from ContentUtils.encode(m_url), so the same URL maps to
	        // the same file on every call.
	        File file = new File(cacheDir, ContentUtils.encode(m_url));
	        String absolutePath = file.getAbsolutePath();

            if (DEBUG) Log.d(CLASS_TAG, "Image cache file path: " + absolutePath);

	        // A cached file is used as it is, with no age or freshness check.
	        if (!file.exists()) {
                if (DEBUG) Log.d(CLASS_TAG, "Image file not found in cache, downloading: " + m_url);
				AndroidHttpClient httpclient = AndroidHttpClient
						.newInstance(Constants.USER_AGENT);
				try {
					URI url = new URI(m_url);
					HttpGet get = new HttpGet(url);
					get.addHeader("Accept", "application/json");
					String deviceId = EventAPI.getDeviceId();
					// The device-id header is added only when EventAPI returns an id.
					if (deviceId != null
							&& !get.containsHeader("X-Medio-droid")) {
						get.addHeader("X-Medio-droid", deviceId);
					}

					HttpResponse response = httpclient.execute(get);
					HttpEntity entity = response.getEntity();
					int responseCode = response.getStatusLine().getStatusCode();
					// On any other status nothing is written, so the check below finds no file and
					// the task returns null.
					if (responseCode == HttpStatus.SC_OK) {
                        if (DEBUG) Log.d(CLASS_TAG, "200 OK returned from " + m_url);
						InputStream content = entity.getContent();
						OutputStream outStream = new FileOutputStream(
								absolutePath);
						// A download cut short is closed and leaves no file, so a later call
						// downloads the image again.
						boolean complete = false;
						try {
							byte buffer[] = new byte[DOWNLOAD_BUFFER_SIZE];
							int len = 0;
							while ((len = content.read(buffer)) != -1) {
								outStream.write(buffer, 0, len);
							}

							outStream.flush();
							complete = true;
						} finally {
							outStream.close();
							if (!complete) {
								file.delete();
							}
						}

                        if (DEBUG) Log.d(CLASS_TAG, "Finished download: " + m_url);
					} else {
						Log.e(CLASS_TAG, responseCode + " returned from "
								+ m_url);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.e(CLASS_TAG, e.getMessage());
				} catch (URISyntaxException e) {
					Log.e(CLASS_TAG, e.getMessage());
				} finally {
					// The client is closed on every path, including errors.
					httpclient.close();
				}
			}
			if (file.exists() && file.canRead()) {
                if (DEBUG) Log.d(CLASS_TAG, "Loading bitmap file from disk: " + absolutePath);
				// decodeFile returns null when the file is not a decodable image.
				bitmap = BitmapFactory.decodeFile(absolutePath);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                DownloadingImageView.this.setImageBitmap(bitmap);
            }
        }
	}
}
