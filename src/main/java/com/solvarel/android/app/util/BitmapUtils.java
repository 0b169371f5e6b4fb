/*
 * Static helpers for bitmaps and small UI chores: scaling a bitmap, rendering any drawable into a
 * bitmap, shrinking a size to fit a box while keeping its aspect ratio, reading a raw resource
 * into a string, building log tags from class names, hiding the soft keyboard and writing a
 * compressed bitmap to a file. Size is the width and height pair that fitSize returns and
 * scaleBitmap takes, so a target computed by fitSize can be passed straight to scaleBitmap.
 */
package com.solvarel.android.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

	/**
	 * Must stay above logTag: static fields initialize in textual order, and logTag's initializer
	 * reads this to give MIM.BitmapUtils.
	 */
	public static String logPrefix = "MIM";
	protected static String logTag = describeClass(BitmapUtils.class);

	/**
	 * Stretches each axis independently to the exact target, e.g. 200x100 to 100x100 scales by 0.5
	 * and 1.0, without filtering. The input is recycled whenever a new bitmap is made, so callers
	 * must not use it afterwards.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, Size toSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int newWidth = toSize.width;
		int newHeight = toSize.height;

		// calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();

		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

		// createBitmap can return the source itself; recycling it then would destroy the result.
		if (bitmap != resizedBitmap) {
			bitmap.recycle();
		}

		return resizedBitmap;
	}

	/**
	 * A BitmapDrawable's existing bitmap is returned as is; any other drawable is drawn into a new
	 * bitmap at its intrinsic size.
	 */
	public static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// Drawables without an intrinsic size, such as a ColorDrawable, report -1.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			// Single color bitmap will be created of 1x1 pixel
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		// Changes the drawable's bounds as a side effect so it fills the canvas.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Only shrinks, using integer division. 4000x3000 into 1000x1000 becomes 1000x750; 1000x4000
	 * into 800x800 becomes 800x3200 after the width step, then 200x800 after the height step,
	 * which recomputes from the original dimensions.
	 */
	public static Size fitSize(Size imageSize, Size maxSize) {
		int oldWidth = imageSize.width;
		int oldHeight = imageSize.height;

		int maxWidth = maxSize.width;
		int maxHeight = maxSize.height;

		int newWidth = oldWidth;
		int newHeight = oldHeight;

		if (oldWidth > maxWidth) {
			newWidth = maxWidth;
			newHeight = maxWidth * oldHeight / oldWidth;
		}

		if (newHeight > maxHeight) {
			newHeight = maxHeight;
			newWidth = maxHeight * oldWidth / oldHeight;
		}

		return new Size(newWidth, newHeight);
	}

	/**
	 * Reads one byte at a time and decodes with the platform default charset; an IOException
	 * yields null.
	 */
	public static String readRawResource(Context ctx, int resourceId) {
		InputStream inputStream = ctx.getResources().openRawResource(resourceId);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i;
		try {
			i = inputStream.read();
			while (i != -1) {
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
			inputStream.close();
		} catch (IOException e) {
			return null;
		}
		return byteArrayOutputStream.toString();
	}

	/**
	 * Nested Outer.Inner gives MIM.Outer$Inner; an anonymous class is named after its superclass
	 * with a * suffix.
	 */
	public static String describeClass(Class<?> clazz) {
		String path = null;
		Class<?> encClass = clazz.getEnclosingClass();
		if (encClass != null) {
			path = describeClass(encClass) + "$";
		}
		if (path == null) {
			path = logPrefix + ".";
		}
		if (clazz.isAnonymousClass()) {
			return path + clazz.getSuperclass().getSimpleName() + "*";
		} else {
			return path + clazz.getSimpleName();
		}
	}

	public static String describe(Object o) {
		return describeClass(o.getClass());
	}

	/**
	 * Does nothing without an activity or a focused view; the focused view's window token
	 * identifies the window whose keyboard is hidden.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity != null) {
			View view = activity.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager)
						activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Returns false when opening, writing or closing the file throws an IOException, true
	 * otherwise; quality goes to Bitmap.compress unchanged.
	 */
	public static boolean saveBitmap(File targetDir, String name, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		FileOutputStream out = null;
		File outFile = new File(targetDir, name);
		try {
			out = new FileOutputStream(outFile);
			bitmap.compress(format, quality, out);
			out.close();
		} catch (IOException e) {
			Log.e("app", e.getMessage());
			if (out != null) {
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Fields are package-private and read directly by scaleBitmap and fitSize.
	 */
	public static class Size {
		int width, height;

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
