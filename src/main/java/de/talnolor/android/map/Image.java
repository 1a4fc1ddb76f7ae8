package de.talnolor.android.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import de.talnolor.android.app.BaseMapActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Wrapper class for Android images and Android's internal format.
 * 
 */
public class Image {

	/** the image bitmap */
	private Bitmap bitmap = null;

	/**
	 * Creates a new Image from a drawable resource
	 * 
	 * @param path
	 *            the path of the image, mapped to a drawable resource name
	 * @throws IOException
	 *             on failure
	 */
	private Image(String path) throws IOException {

		// Maps the path to a drawable name, e.g. "/bus.png" gives "bus".
		int i;
		try {

			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			// do name mapping here
			i = path.lastIndexOf(".");
			// i > 0 leaves a name that starts with a dot unchanged.
			if (i > 0) {
				path = path.substring(0, i);
			}

			String pkgName = BaseMapActivity.activity.getApplicationContext().getPackageName();
			Resources res = BaseMapActivity.activity.getApplicationContext().getResources();
			int id = res.getIdentifier(path, "drawable", pkgName);
			if (id != 0) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				try {
					// Set by reflection to keep the bitmap at its pixel size; where the field is
					// missing, default scaling applies.
					BitmapFactory.Options.class.getField("inScaled").setBoolean(opts, false);
				} catch (Exception e) {
					// field not available, keep default scaling
				}

				bitmap = BitmapFactory.decodeResource(res, id, opts);
			} else {
				throw new IOException();
			}
		} catch (Throwable e) {
			throw new IOException();
		}
	}

	private Image(byte[] data, int start, int end) throws IOException {

		try {
			// The third argument of ByteArrayInputStream is a length, so end is the byte count
			// from start.
			ByteArrayInputStream is = new ByteArrayInputStream(data, start, end);
			bitmap = ((BitmapDrawable) BitmapDrawable.createFromStream(is, "")).getBitmap();

			is.close();
		} catch (IOException e) {
			throw new IOException();
		}
	}

	public static Image load(String path) throws IOException {
		return new Image(path);
	}

	public static Image fromBytes(byte[] data, int offset2, int length) throws IOException {
		return new Image(data, offset2, length);
	}

	public int getWidth() {
		return this.bitmap.getWidth();
	}

	public int getHeight() {
		return this.bitmap.getHeight();
	}

	/**
	 * @return The Bitmap representation of this Object
	 */
	public Bitmap getBitmap() {
		return this.bitmap;
	}
}
