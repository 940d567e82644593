package com.zalnolio.cloudcc.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * <p>
 * 文件描述：图片旋转
 * <p>
 */
public class RotateUtil {

	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
