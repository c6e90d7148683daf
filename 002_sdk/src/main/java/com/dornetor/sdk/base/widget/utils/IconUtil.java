/*
 * Reads drawable sizes, converts dp values to pixels from the display metrics, and loads an image
 * over HTTP to place it above a TextView's text. The image path runs from getBitmapFromURL to
 * LoadImage.doInBackground, which fetches and decodes off the main thread, and then to
 * onPostExecute, which sizes the image with changeDpToPixel and attaches it on the main thread.
 */
package com.dornetor.sdk.base.widget.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class IconUtil {

	private static final String TAG = IconUtil.class.getSimpleName();

	public static ImageData getResourceConfig(Context ctx, int res) {
		// Width and height are the drawable's intrinsic size, which is -1 for drawables that have
		// none, such as a plain color.
		Drawable drawable = ctx.getResources().getDrawable(res);

		ImageData imgData = new ImageData();
		imgData.width = drawable.getIntrinsicWidth();
		imgData.height = drawable.getIntrinsicHeight();

		return imgData;
	}

	public static Drawable getDrawable(Context ctx, int res) {
		return ctx.getResources().getDrawable(res);
	}

	public static float changeDpToPixel(Context ctxt, float dp) {
		DisplayMetrics dm = ctxt.getResources().getDisplayMetrics();
		// The factor is densityDpi over the 160 dpi baseline; for example, 10 dp on a 480 dpi
		// screen gives 10 * 3.0 = 30 px.
		return dp * (dm.densityDpi / 160f);
	}

	public static class ImageData {
		public int height;
		public int width;
	}

	public static void getBitmapFromURL(Context ctx, TextView textView,
			String src) {
		LoadImage loadImage = new LoadImage(ctx, textView);
		loadImage.execute("http://" + src);
	}

	private static class LoadImage extends AsyncTask<String, String, Bitmap> {
		private Bitmap mBitmap;
		private Context mContext;
		private TextView mTextView;

		public LoadImage(Context context, TextView textView) {
			mContext = context;
			mTextView = textView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			try {
				try (InputStream in = (InputStream) new URL(args[0]).getContent()) {
					mBitmap = BitmapFactory.decodeStream(in);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the request or the decode fails, the exception is only printed and mBitmap stays
			// null, so null is what reaches onPostExecute.
			return mBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			Drawable image = new BitmapDrawable(bitmap);
			int h = image.getIntrinsicHeight();
			int w = image.getIntrinsicWidth();
			// The intrinsic size is treated as dp and scaled to pixels, so the image is drawn
			// larger on denser screens; setCompoundDrawables needs these explicit bounds for the
			// drawable to show.
			image.setBounds(0, 0, (int) changeDpToPixel(mContext, w),
					(int) changeDpToPixel(mContext, h));

			mTextView.setCompoundDrawables(null, image, null, null);
		}
	}

	public static float getDisplayDensity(Context ctx) {
		// This is the scale factor itself (1.0 at 160 dpi), unlike the densityDpi value that
		// changeDpToPixel divides by 160.
		return ctx.getResources().getDisplayMetrics().density;
	}
}
