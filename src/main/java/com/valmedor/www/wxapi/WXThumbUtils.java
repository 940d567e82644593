package com.valmedor.www.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Turns a bitmap into the bytes of a WeChat message thumbnail.
 */
public class WXThumbUtils {

	/** JPEG bytes of bmp; with recycle the bitmap is freed afterwards. */
	public static byte[] toThumbData(Bitmap bmp, boolean recycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
		if (recycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
