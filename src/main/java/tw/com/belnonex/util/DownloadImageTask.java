/*
 * Fetches an image from the first URL argument on a background thread and decodes it into a
 * Bitmap. Back on the UI thread it shows the bitmap in the target view, then sends message code 0
 * carrying the bitmap to the handler.
 */
package tw.com.belnonex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	View bmImage;
	Handler successHandler;

	public DownloadImageTask(View bmImage, Handler successHandler) {
		this.bmImage = bmImage;
		this.successHandler = successHandler;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		String urldisplay = urls[0];
		Bitmap mIcon11 = null;
		// The stream is closed automatically; any failure, whether a bad URL, a network error or a
		// decode error, is logged and leaves the result null.
		try (InputStream in = new URL(urldisplay).openStream()) {
			mIcon11 = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
		
		System.out.println("url -> " + urldisplay);
		return mIcon11;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		
		// An ImageView gets the bitmap as its content; any other view gets it wrapped as its
		// background drawable.
		if (bmImage instanceof ImageView) {
			((ImageView) bmImage).setImageBitmap(result);
		} else {
			Drawable drawbleBg = new BitmapDrawable(result);
			bmImage.setBackground(drawbleBg);
		}

		// successHandler must be non-null. The message is sent even when result is null, so the
		// caller always learns the download ended.
		successHandler.sendMessage(successHandler.obtainMessage(0, result));
	}

}
