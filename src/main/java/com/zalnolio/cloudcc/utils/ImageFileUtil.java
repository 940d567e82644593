package com.zalnolio.cloudcc.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <p>
 * 文件描述：图片保存
 * <p>
 */
public class ImageFileUtil {

	/**
	 * Saves the picture as a JPEG in Pictures/CloudCC, named by the time it was taken. False when
	 * it could not be written.
	 */
	public static boolean saveBitmap(Bitmap bitmap) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CloudCC");
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
