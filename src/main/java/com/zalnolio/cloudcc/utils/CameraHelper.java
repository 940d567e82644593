package com.zalnolio.cloudcc.utils;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.List;

/**
 * <p>
 * 文件描述：摄像头参数与帧处理
 * <p>
 * Preview frames are NV21, taken in landscape and turned to portrait before they are sent.
 */
public class CameraHelper {

	private static CameraHelper instance;

	/** Largest preview area worth sending; set by prepareSizes. */
	private int maxPreviewArea = Integer.MAX_VALUE;

	private CameraHelper() {
	}

	public static CameraHelper getInstance() {
		synchronized (CameraHelper.class) {
			if (instance == null) {
				instance = new CameraHelper();
			}
			return instance;
		}
	}

	/**
	 * The id of the first back camera, or -1 when the device has none.
	 */
	public int getBackCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return id;
			}
		}
		return -1;
	}

	/**
	 * Frames are turned into JPEG through YuvImage, which takes NV21.
	 */
	public void configureParameters(Camera.Parameters parameters) {
		parameters.setPreviewFormat(ImageFormat.NV21);
	}

	/**
	 * Previews larger than the camera's preferred video size are not chosen, as every frame is
	 * sent over the network.
	 */
	public void prepareSizes(Camera.Parameters parameters) {
		Camera.Size preferred = parameters.getPreferredPreviewSizeForVideo();
		maxPreviewArea = preferred == null ? Integer.MAX_VALUE : preferred.width * preferred.height;
	}

	public Camera.Size findBestPictureSize(List<Camera.Size> sizes, int screenWidth, int screenHeight) {
		return findBestSize(sizes, screenWidth, screenHeight, Integer.MAX_VALUE);
	}

	public Camera.Size findBestPreviewSize(List<Camera.Size> sizes, int screenWidth, int screenHeight) {
		return findBestSize(sizes, screenWidth, screenHeight, maxPreviewArea);
	}

	/**
	 * The size whose shape is nearest the screen's, the larger one on a tie, within maxArea.
	 * Camera sizes are landscape, so a portrait screen is compared turned. Null when no size fits.
	 */
	private Camera.Size findBestSize(List<Camera.Size> sizes, int screenWidth, int screenHeight, int maxArea) {
		if (sizes == null || screenWidth <= 0 || screenHeight <= 0) {
			return null;
		}
		double target = (double) Math.max(screenWidth, screenHeight) / Math.min(screenWidth, screenHeight);
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			int area = size.width * size.height;
			if (area > maxArea || size.height == 0) {
				continue;
			}
			double diff = Math.abs((double) size.width / size.height - target);
			if (best == null || diff < bestDiff - 0.001
					|| (Math.abs(diff - bestDiff) <= 0.001 && area > best.width * best.height)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}

	/**
	 * Turns an NV21 frame of width x height 90 degrees clockwise, giving a height x width frame.
	 */
	public byte[] rotateYuvData(byte[] data, int width, int height) {
		byte[] out = new byte[data.length];
		int i = 0;
		// luma: each column, bottom to top, becomes a row
		for (int x = 0; x < width; x++) {
			for (int y = height - 1; y >= 0; y--) {
				out[i++] = data[y * width + x];
			}
		}
		// chroma: interleaved V/U pairs at half resolution, turned the same way
		int frame = width * height;
		for (int x = 0; x < width; x += 2) {
			for (int y = height / 2 - 1; y >= 0; y--) {
				out[i++] = data[frame + y * width + x];
				out[i++] = data[frame + y * width + x + 1];
			}
		}
		return out;
	}

	/**
	 * A recycled or empty bitmap gives null, so nothing is sent for it.
	 */
	public Bitmap adjustBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			return null;
		}
		return bitmap;
	}
}
