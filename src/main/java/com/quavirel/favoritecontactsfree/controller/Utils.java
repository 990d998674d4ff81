/*
 * Bitmap helpers that shrink an image to a maximum edge length while keeping its aspect ratio, and
 * that crop its centered square into a circle on a transparent background. A separate helper
 * starts an activity for a store deep link and logs any failure instead of throwing.
 */
package com.quavirel.favoritecontactsfree.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

public class Utils {
	
	private static String TAG = "FContactFreeUtils";

	/**
	 * Example: 800x400 with maxLength 200 gives 200x100. A bitmap already within bounds is
	 * returned as the same object, not a copy.
	 */
	public static Bitmap resizeBitmap(Bitmap src, int maxLength) {
		if (src == null)
			return null;
		int width = src.getWidth();
		int height = src.getHeight();
		if (width > maxLength || height > maxLength) {
			int newWidth;
			int newHeight;
			if (width > height) {
				newWidth = maxLength;
				// Multiplying before dividing keeps integer precision; for example 200 * 400 / 800
				// gives 100.
				newHeight = maxLength * height / width;
			} else {
				newHeight = maxLength;
				newWidth = maxLength * width / height;
			}

			return Bitmap.createScaledBitmap(src, newWidth,
					newHeight, false);
		}

		return src;
	}

	public static Bitmap getCircleBitmap(Bitmap src) {
		if (src == null)
			return null;
		int width = src.getWidth();
		int height = src.getHeight();
		int size = width;
		if (size > height)
			size = height;

		// An odd edge is reduced by one, e.g. 101 to 100, so size / 2 is an exact center and
		// radius.
		if (size % 2 != 0) {
			size = size - 1;
		}

		Log.d(TAG, "getCircleBitmap w: " + width + ", h: " + height
				+ ", size: " + size);
		Bitmap output = null;
		
		try {
			 output = Bitmap.createBitmap(size, size,
					Bitmap.Config.ARGB_8888);
		} catch (Exception | OutOfMemoryError e) {
			// fall back to the original bitmap when the output can't be allocated
			return src;
		}

		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();

		// Offsets center the square crop; for a 300x200 source, size is 200, left is 50 and top is
		// 0.
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		Rect srcRect = new Rect(left, top, left + size, top + size);
		Rect dstRect = new Rect(0, 0, size, size);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.parseColor("#BAB399"));
		// The circle is drawn opaque first; SRC_IN then keeps source pixels only inside it,
		// leaving the corners transparent.
		canvas.drawCircle(size / 2, size / 2, size / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, srcRect, dstRect, paint);

		return output;
	}
	
	public static void openProVersionInStore(Context parent) {
		try {
			final String SEARCH_STOCK_APP = "samsungapps://ProductDetail/com.ehzstudios.quickcontacts7panelpro";
			Intent intent = new Intent();
			intent.setData(Uri.parse(SEARCH_STOCK_APP));
			// NEW_TASK lets a non-Activity Context start the activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// Failures such as no app handling the URI are caught and logged below.
			parent.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "openProVersionInStore exp: " + e.toString());
			e.printStackTrace();
		}
	}
}
