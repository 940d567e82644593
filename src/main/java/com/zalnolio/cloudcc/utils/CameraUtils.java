package com.zalnolio.cloudcc.utils;

import android.hardware.Camera;

import java.util.List;

/**
 * <p>
 * 文件描述：摄像头信息
 * <p>
 */
public class CameraUtils {

	public static int[] getFrontCameraMaxSize() {
		return getMaxPictureSize(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public static int[] getBackCameraMaxSize() {
		return getMaxPictureSize(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	/**
	 * Width and height of the largest picture the camera facing that way takes; 0x0 when there is
	 * no such camera or it cannot be opened.
	 */
	private static int[] getMaxPictureSize(int facing) {
		int[] max = new int[2];
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing != facing) {
				continue;
			}
			Camera camera = null;
			try {
				camera = Camera.open(id);
				List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
				for (Camera.Size size : sizes) {
					if (size.width * size.height > max[0] * max[1]) {
						max[0] = size.width;
						max[1] = size.height;
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				if (camera != null) {
					camera.release();
				}
			}
			break;
		}
		return max;
	}
}
