package com.solmevia.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Prepares pictures for sharing.
 */
public class BitmapUtils {
	private static final int MAX_SHARE_BYTES = 32 * 1024;

	/**
	 * @return the largest centred square of the bitmap
	 */
	public static Bitmap cropBitmap(Bitmap bmp) {
		int side = Math.min(bmp.getWidth(), bmp.getHeight());
		return Bitmap.createBitmap(bmp, (bmp.getWidth() - side) / 2, (bmp.getHeight() - side) / 2, side, side);
	}

	/**
	 * @return the bitmap as a JPEG of at most 32 KB where a quality of 10 or more allows it
	 */
	public static Bitmap compressBitmap(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() > MAX_SHARE_BYTES && quality > 10) {
			quality -= 10;
			out.reset();
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		byte[] data = out.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
