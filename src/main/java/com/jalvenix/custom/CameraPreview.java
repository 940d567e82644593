/*
 * A camera preview surface that owns one open Camera at a time, obtained through CameraHelper, and
 * drives it from the surface callbacks. surfaceCreated opens the default camera, starts the
 * preview and tells the listener the camera is ready. surfaceChanged then picks a size that both
 * preview and picture support and applies it to both. surfaceDestroyed releases the camera. The
 * camera and currentCameraIndex fields are shared by every method: switchCamera replaces both, and
 * takePicture decodes the captured JPEG, mirrors and rotates it, writes it to a cache file and
 * passes the path and bitmap to the listener.
 */
package com.jalvenix.custom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvenix.base.GroupsHelper;
import com.solmevia.utility.AnalyticsEvents;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Callbacks to the host: onCameraReady fires after surfaceCreated has started the first
	 * preview, and onPhotoSaved fires only after the JPEG file has been written.
	 */
	public interface CameraListener {
		public void onCameraReady();

		public void onPhotoSaved(String filePath, Bitmap bitmap);
	}

	/**
	 * Null while no camera is open; surfaceCreated and switchCamera set it, releaseCamera clears
	 * it, and most public methods check it before use.
	 */
	private Camera camera;
	private SurfaceHolder holder;
	private Activity activity;
	/**
	 * Camera id used by startPreview for orientation and compared against the front camera id;
	 * surfaceCreated resets it to 0 each time it opens the default camera.
	 */
	private int currentCameraIndex = 0;
	private CameraListener listener = null;
	private CameraHelper cameraHelper;

	private int previewWidth;
	private int previewHeight;

	public CameraPreview(Activity context, int previewWidth, int previewHeight,
			CameraListener listener) {
		super(context);
		this.activity = context;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.holder = getHolder();
		holder.addCallback(this);
		// Camera preview needs push buffers on older Android versions; on later versions this call
		// has no effect.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.setKeepScreenOn(true);

		cameraHelper = new CameraHelper(activity);

		this.listener = listener;
	}

	/**
	 * 重设预览尺寸 保证跟拍照尺寸一致
	 */
	private void applyPreviewSize(SurfaceHolder holder, int format,
			int previewWidth, int previewHeight) {
		// The preview must be stopped before its size can change; a failure here is logged so the
		// size change still goes ahead.
		try {
			// first stop preview if there is any
			camera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// set preview and picture size if available
		Camera.Parameters parameters = camera.getParameters();
		Size oldPicSize = parameters.getPictureSize();

		Size oldPreviewSize = parameters.getPreviewSize();
		// Only sizes that both preview and picture support are considered, so the saved photo has
		// the preview's dimensions; a null result leaves both sizes as they were.
		Size newPreviewSize = pickPreviewSize(
				parameters.getSupportedPreviewSizes(),
				parameters.getSupportedPictureSizes(), previewWidth,
				previewHeight);
		if (newPreviewSize != null) {
			parameters.setPreviewSize(newPreviewSize.width,
					newPreviewSize.height);
			parameters.setPictureSize(newPreviewSize.width,
					newPreviewSize.height);
		}

		// Some devices reject a listed combination. The retry with the old sizes sits outside any
		// try, so a second failure propagates up to surfaceChanged, which swallows it.
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			// if exception, reset to the old sizes
			parameters.setPreviewSize(oldPreviewSize.width,
					oldPreviewSize.height);
			parameters.setPictureSize(oldPicSize.width, oldPicSize.height);
			camera.setParameters(parameters);
			e.printStackTrace();
		}
		// The preview restarts whether or not the new size was accepted.
		camera.startPreview();
	}

	// 找到合适的照片大小以及预览大小 确保照片大小和预览大小一致
	private Size pickPreviewSize(List<Camera.Size> previewSizes,
			List<Camera.Size> pictureSizes, int width, int height) {
		// Builds the intersection in previewSizes order. Size.equals compares width and height,
		// and the break adds each preview size at most once. For example, preview {1280x720,
		// 640x480} and picture {640x480} give [640x480].
		List<Camera.Size> result = new ArrayList<Size>();
		for (int i = 0; i < previewSizes.size(); i++) {
			Size psize = previewSizes.get(i);
			for (int j = 0; j < pictureSizes.size(); j++) {
				Size picSize = pictureSizes.get(j);
				if (psize.equals(picSize)) {
					result.add(picSize);
					break;
				}
			}
		}

		if (!result.isEmpty()) {
			return findBestPreviewSize(result, width, height);
		}
		return null;
	}

	private Camera openCamera(int cameraId) {
		Camera c = null;
		try {
			c = cameraHelper.openCamera(cameraId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Swaps w and h so the target is always landscape. It keeps sizes within 0.1 of the target
	 * ratio and picks the height closest to h; strict < keeps the earlier entry on ties. For
	 * example, 1080x1920 becomes 1920x1080 with ratio 1.778: 640x480 (1.333) is skipped, and
	 * 1920x1080 beats 1280x720 with a height difference of 0 against 360.
	 */
	private Camera.Size findBestPreviewSize(List<Camera.Size> sizes, int w,
			int h) {
		if (w < h) {
			int tmp = h;
			h = w;
			w = tmp;
		}
		final double TARGET_RATIO = w / (double) h;
		final double ASPECT_TOLERANCE = 0.1;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		double minHeightDiff = Double.MAX_VALUE;

		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - TARGET_RATIO) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - h) < minHeightDiff) {
				optimalSize = size;
				minHeightDiff = Math.abs(size.height - h);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			// Second pass with no ratio filter, so any non-empty list yields a size.
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Clears the preview callback before release, then nulls the field so repeated calls do
	 * nothing and the null checks elsewhere skip the camera.
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	public void setAutoFlash() {
		if (camera != null) {
			Camera.Parameters param = camera.getParameters();
			param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			camera.setParameters(param);
		}
	}

	public boolean isFrontCamera() {
		// True only when the current index equals the id CameraHelper reports for the front
		// camera.
		return (currentCameraIndex == cameraHelper
				.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT));
	}

	@SuppressLint({ "NewApi" })
	public int getDisplayOrientation(Activity activity, int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation + rotation) % 360;
			rotation = (180 + rotation) % 360;
		} else { // back-facing
			rotation = (info.orientation + rotation + 360) % 360;
			rotation = rotation == 0 ? 180 : rotation;
		}
		return rotation;
	}

	public Camera getCurrentCamera() {
		return this.camera;
	}

	public int getPicDegree() {
		// The angle onPictureTaken rotates the decoded photo by: -90 for the front camera, 90
		// otherwise.
		if (currentCameraIndex == cameraHelper
				.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
			return -90;
		} else {
			return 90;
		}
	}

	/**
	 * Same selection as findBestPreviewSize, but with a tighter ratio tolerance of 0.05.
	 */
	public Size findBestPictureSize(List<Size> sizes, int w, int h) {
		if (w < h) {
			int tmp = h;
			h = w;
			w = tmp;
		}
		final double TARGET_RATIO = w / (double) h;
		final double ASPECT_TOLERANCE = 0.05;
		if (sizes == null)
			return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		double minHeightDiff = Double.MAX_VALUE;

		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - TARGET_RATIO) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - h) < minHeightDiff) {
				optimalSize = size;
				minHeightDiff = Math.abs(size.height - h);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}

	public boolean hasBackCamera() {
		if (cameraHelper == null) {
			return false;
		}
		// Both camera checks return false when no helper exists.
		return cameraHelper.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public boolean hasFrontCamera() {
		if (cameraHelper == null) {
			return false;
		}
		return cameraHelper.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	/**
	 * Precondition: camera is non-null. If setPreviewDisplay throws IOException, the error is
	 * logged and the preview stays stopped.
	 */
	public void startPreview(int w, int h) {
		try {
			camera.setDisplayOrientation(getDisplayOrientation(activity,
					currentCameraIndex));
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Camera getBackCamera() {
		if (cameraHelper == null) {
			return null;
		}
		// The opened camera is not stored in the camera field, so the caller owns it and must
		// release it.
		return cameraHelper
				.openCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public void closeCameraHelper() {
		if (cameraHelper == null) {
			return;
		}
		// Releases only the camera; the helper itself stays usable.
		releaseCamera();
	}

	public Camera getFrontCamera() {
		return cameraHelper
				.openCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public void pausePreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public void resumePreview() {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public void setCameraDisplayOrientation(Activity activity, int cameraId,
			Camera camera) {

		int rotation = getDisplayOrientation(activity, cameraId);

		camera.setDisplayOrientation(rotation);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Any failure, including a null camera after a failed open, is ignored, and the preview
		// keeps its current size.
		try {
			applyPreviewSize(holder, format, width, height);
		} catch (Exception e) {
			// ignored
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A failure here releases whatever was opened, and the listener is not notified.
			camera = cameraHelper.openDefaultCamera();
			currentCameraIndex = 0;
			if (camera != null) {
				startPreview(previewWidth, previewHeight);
				if (listener != null) {
					listener.onCameraReady();
				}
			}
		} catch (Exception e) {
			releaseCamera();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	public void switchCamera() {
		releaseCamera();

		// move on to the next camera
		currentCameraIndex = (currentCameraIndex + 1) % cameraHelper.getCameraCount();
		camera = openCamera(currentCameraIndex);

		if (camera != null) {
			startPreview(previewWidth, previewHeight);
		}
	}

	public void takePicture() {
		AnalyticsEvents.onEvent(activity, "photo_count");
		System.gc();
		try {
			// Capture is asynchronous and the JPEG arrives in the callback. A null camera throws
			// here, and the outer catch logs it.
			camera.takePicture(null, null, new PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					Bitmap photo = BitmapFactory.decodeByteArray(data, 0,
							data.length);
					Bitmap rotatedPhoto = null;
					Matrix matrix = new Matrix();
					// Front photos are flipped vertically and then rotated by -90; back photos are
					// only rotated by 90.
					if (isFrontCamera()) {
						matrix.postScale(1, -1);
						matrix.postRotate(getPicDegree());
						rotatedPhoto = Bitmap.createBitmap(photo,
								0, 0, photo.getWidth(),
								photo.getHeight(), matrix, true);
					} else {
						matrix.setRotate(getPicDegree());
						rotatedPhoto = Bitmap.createBitmap(photo, 0, 0,
								photo.getWidth(), photo.getHeight(), matrix,
								true);
					}

					// The unrotated bitmap is freed once the rotated copy exists, so two full-size
					// bitmaps are not held at once.
					photo.recycle();
					photo = null;

					// The file name is fixed, so each photo overwrites the previous one.
					String galleryPath = GroupsHelper
							.getImageCachePath("tmpUpload.jpg");

					BufferedOutputStream bos = null;
					try {
						bos = new BufferedOutputStream(
								new FileOutputStream(galleryPath));
						rotatedPhoto.compress(Bitmap.CompressFormat.JPEG, 100,
								bos);

						bos.flush();
						bos.close();

						// Reached only after a successful write; the rotated bitmap is handed over
						// and not recycled here.
						if (listener != null) {
							listener.onPhotoSaved(galleryPath, rotatedPhoto);
						}

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Closes the stream on failure paths; after a normal run the stream is
						// already closed.
						if (bos != null) {
							try {
								bos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setFlashOff() {
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);

		}
	}

	public void setFlashOn() {
		if (camera != null) {
			Camera.Parameters p = camera.getParameters();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			camera.setParameters(p);
		}

	}

}
