package com.zalnolio.cloudcc;

import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.zalnolio.cloudcc.utils.CameraHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide singleton that holds the opened back camera. It sends preview into an offscreen
 * SurfaceTexture and forwards frames to one listener while previewing.
 */
public class CameraPreview {
  private static CameraPreview instance;
  private Camera camera;
  private final int textureId = 101;
  private PreviewFrameListener frameListener;
  private Logger2 log = Logger2.getInstance();
  private ReentrantLock lock = new ReentrantLock();
  private int screenWidth = 720;
  private int screenHeight = 1080;
  private boolean previewing = false;
  private SurfaceTexture surfaceTexture;
  private final AutoFocusListener autoFocusCallback =
          new AutoFocusListener();
  private final Matrix focusMatrix = new Matrix();

  public interface PreviewFrameListener {
    void onFrame(byte[] data, Camera camera);
  }

  private CameraPreview() {
    // The camera needs a preview target even with nothing on screen. Frames reach callers through
    // the preview callback, not through this texture.
    surfaceTexture = new SurfaceTexture(textureId);
  }

  public static CameraPreview getInstance() {
    synchronized (CameraPreview.class) {
      if (instance == null) {
        instance = new CameraPreview();
      }
      return instance;
    }
  }

  private Camera.PreviewCallback myPreviewCallback = new Camera.PreviewCallback() {
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
      if (data == null) {
        Log.d("CameraPreview", "preview frame is null");
        return;
      }
      // This lock is shared with startPreview and stopPreview, so the previewing flag and the
      // listener are read as a pair. A listener cleared by stopPreview is not called afterward.
      lock.lock();
      Log.v("CameraPreview", String.format(Locale.US, "preview frame length %d", data.length));
      if (previewing && frameListener != null) {
        frameListener.onFrame(data, cam);
      }
      lock.unlock();
    }
  };

  private Camera openCamera() {
    Camera c = null;
    int cameraId = CameraHelper.getInstance().getBackCameraId();
    // -1 means no back camera was found, so Camera.open is not attempted.
    if (cameraId == -1) {
      return null;
    }
    try {
      // Camera.open throws when the camera is busy or not permitted; that is logged and null is
      // returned.
      c = Camera.open(cameraId);
    } catch (Exception e) {
      Log.e("CameraPreview", "Camera is not available" + e.getMessage());
    }
    return c;
  }

  /**
   * Needs a successful openBackCamera first; otherwise it returns false and changes nothing. w and
   * h are the screen size used to choose picture and preview sizes.
   */
  public boolean startPreview(PreviewFrameListener listener, int w, int h) {
    Log.i("CameraPreview", "start preview...");
    if (listener == null) {
      Log.e("CameraPreview", "PreviewCallback is null");
      return false;
    }
    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      screenWidth = w;
      screenHeight = h;

      // 设置自动持续对焦
      parameters.setFocusMode("continuous-picture");
      Log.v("CameraPreview", "Screen width:" + w + " height:" + h);
      CameraHelper.getInstance().configureParameters(parameters);
      CameraHelper.getInstance().prepareSizes(parameters);
      Camera.Size preSize = CameraHelper.getInstance().
              findBestPictureSize(parameters.getSupportedPictureSizes(), w, h);
      if (preSize != null) {
        parameters.setPictureSize(preSize.width, preSize.height);
      } else {
        // With no chosen size, the screen size itself is requested.
        parameters.setPictureSize(w, h);
      }
      preSize = CameraHelper.getInstance().findBestPreviewSize(parameters.getSupportedPreviewSizes(), w, h);
      if (preSize != null) {
        parameters.setPreviewSize(preSize.width, preSize.height);
      } else {
        parameters.setPreviewSize(w, h);
      }
      parameters.setPictureFormat(ImageFormat.JPEG);
      camera.setParameters(parameters);

      try {
        camera.setPreviewTexture(surfaceTexture);
      } catch (IOException e) {
        e.printStackTrace();
        Log.e("CameraPreview", "Set PreviewDisplay exception : " + e.getMessage());

        // A camera that cannot take the texture is released, so a later openBackCamera starts
        // fresh.
        if (camera != null) {
          camera.release();
          camera = null;
        }
        return false;
      }
      camera.setPreviewCallback(myPreviewCallback);
      camera.startPreview();
      // The listener and flag are set only after startPreview, so the callback drops any frame
      // that arrives before this point.
      lock.lock();
      previewing = true;
      frameListener = listener;
      lock.unlock();
      return true;
    } else {
      return false;
    }

  }

  private int clamp(int x, int min, int max) {
    if (x > max) {
      return max;
    }
    if (x < min) {
      return min;
    }
    return x;
  }

  /**
   * left and top are the base width and height of the area, scaled by ratio, and the area is
   * clamped inside width x height. Example: base 100, ratio 1.5 gives 150; touching x=50 on a
   * 640-wide preview gives 50-75=-25, clamped to 0, so the area spans 0..150. focusMatrix then
   * maps these preview values into the -1000..1000 range the driver expects.
   */
  private void calcFocusRect(int left, int top, float ratio, int x, int y, int width, int height,
                             Rect rect) {
    final int areaWidth = (int) (left * ratio);
    final int areaHeight = (int) (top * ratio);
    final int areaLeft = clamp(x - areaWidth / 2, 0, width - areaWidth);
    final int areaTop = clamp(y - areaHeight / 2, 0, height - areaHeight);
    RectF rectF = new RectF(areaLeft, areaTop, areaLeft + areaWidth, areaTop + areaHeight);
    focusMatrix.mapRect(rectF);
    rectFToRect(rectF, rect);
  }

  public void rectFToRect(RectF rectF, Rect rect) {
    rect.left = Math.round(rectF.left);
    rect.top = Math.round(rectF.top);
    rect.right = Math.round(rectF.right);
    rect.bottom = Math.round(rectF.bottom);
  }

  /**
   * Does nothing unless a camera is open and previewing. x and y are clamped against the preview
   * size, not the screen size.
   */
  public void focusOnTouch(int x, int y) {
    if (camera == null || !previewing) {
      return;
    }
    Camera.Parameters params = camera.getParameters();
    log.debug("focusOnTouch x = " + x + ", y = " + y + ", preview w="
            + params.getPreviewSize().width + ", preview h=" + params.getPreviewSize().height);

    int previewWidth = params.getPreviewSize().width;
    int previewHeight = params.getPreviewSize().height;

    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
    focusAreas.add(new Camera.Area(new Rect(), 1));

    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
    meteringAreas.add(new Camera.Area(new Rect(), 1));

    focusMatrix.setScale(2000f / previewWidth, 2000f / previewHeight);
    focusMatrix.postTranslate(-1000f, -1000f);
    calcFocusRect(100, 100, 1.0f, x, y, previewWidth, previewHeight, focusAreas.get(0).rect);
    calcFocusRect(100, 100, 1.5f, x, y, previewWidth, previewHeight, meteringAreas.get(0).rect);

    // Devices reporting zero supported areas keep their defaults.
    if (params.getMaxNumFocusAreas() > 0) {
      params.setFocusAreas(focusAreas);
    }

    if (params.getMaxNumMeteringAreas() > 0) {
      params.setMeteringAreas(meteringAreas);
    }

    try {
      // Touch focus switches to one-shot "auto" mode, and AutoFocusListener then restores
      // continuous mode.
      params.setFocusMode("auto");
      camera.setParameters(params);
      camera.autoFocus(autoFocusCallback);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final class AutoFocusListener implements Camera.AutoFocusCallback {
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      // The callback can arrive after stopPreview released the camera; it then does nothing.
      if (CameraPreview.this.camera == null || !previewing) {
        return;
      }
      try {
        Camera.Parameters params = CameraPreview.this.camera.getParameters();
        // Ends the one-shot focus before continuous mode is set again.
        CameraPreview.this.camera.cancelAutoFocus();

        log.debug("onAutoFocus focused = " + success + ", getFocusMode = "
                + params.getFocusMode());
        params.setFocusMode("continuous-picture");
        CameraPreview.this.camera.setParameters(params);
        log.debug("end onAutoFocus focused = " + success + ", getFocusMode = "
                + CameraPreview.this.camera.getParameters().getFocusMode());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public boolean openBackCamera() {
    Log.i("CameraPreview", "Open Back Camera....");
    // Any previous camera is released first, so only one Camera is held at a time.
    stopPreview();
    camera = openCamera();
    if (camera == null) {
      return false;
    }
    return true;
  }

  /**
   * The listener is cleared under the lock before the camera is released. Returns false only when
   * releasing throws.
   */
  public boolean stopPreview() {
    Log.i("CameraPreview", "stop preview...");
    try {
      lock.lock();
      boolean wasPreviewing = previewing;
      previewing = false;
      frameListener = null;
      lock.unlock();
      if (camera != null) {
        camera.setPreviewCallback(null);
        if (wasPreviewing) {
          camera.stopPreview();
        }
        camera.release();
        camera = null;
      }
      return true;
    } catch (Exception e) {
      Log.e("CameraPreview", "Failed to stop camera");
      return false;
    }
  }

  public boolean isPreviewing() {
    return previewing;
  }

  /**
   * Only computes a size and never applies it; returns null when no camera is open.
   */
  public Camera.Size findPreviewSize(int w, int h) {
    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      Log.v("CameraPreview", "Screen width:" + w + " height:" + h);
      CameraHelper.getInstance().prepareSizes(parameters);
      return CameraHelper.getInstance().findBestPreviewSize(parameters.
              getSupportedPreviewSizes(), w, h);
    } else {
      return null;
    }
  }

  public void takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawCallback, Camera.PictureCallback jpegCallback) {
    if (previewing && camera != null) {
      camera.takePicture(shutterCallback, rawCallback, jpegCallback);
    }
  }
}
