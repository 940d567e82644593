package com.zalnolio.cloudcc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.zalnolio.cloudcc.utils.CameraHelper;
import com.zalnolio.cloudcc.utils.ImageFileUtil;
import com.zalnolio.cloudcc.utils.RotateUtil;
import com.zalnolio.cloudcc.utils.DisplayDeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton that turns preview frames into scaled JPEGs on worker threads and passes them to a
 * SendListener. Frames are throttled by encoder count and by the gap between sent and acknowledged
 * frames.
 */
public class CameraPreviewSender {
  private static CameraPreviewSender instance;
  private Logger2 log = Logger2.getInstance();
  private Thread handlerThread;
  private SendListener listener;
  private int scale = 1;
  private boolean running = false;
  private ReentrantLock lock = new ReentrantLock();
  private int receiverCount = 0;
  private boolean paused = false;
  private int sendBlockCount = 0;
  private static int maxBlockSize = 2;
  private int jpegQuality = 50;
  /**
   * Holds encoder threads still running; its capacity, maxBlockSize, limits how many frames are
   * encoded at once.
   */
  private ArrayBlockingQueue<Thread> threadQueue =
          new ArrayBlockingQueue<Thread>(maxBlockSize);


  public interface SendListener {
    void onFrame(byte[] data, int width, int height, int tag, int sendBlockCount);

    void onPictureSaved(boolean success);
  }

  private class FrameEncodeThread extends Thread {
    private int width;
    private int height;
    private int format;
    private int quality;
    private byte[] data;
    /**
     * Quality of the first YUV-to-JPEG pass only. The final compression uses quality, which comes
     * from the outer jpegQuality of 50.
     */
    private int jpegQuality = 65;
    private int scale;
    private int receiverCount;

    public FrameEncodeThread(byte[] data, Camera.Size size, int format,
                             int scale, int quality, int count) {
      this.width = size.width;
      this.height = size.height;
      this.format = format;
      this.quality = quality;
      this.data = data;
      this.scale = scale;
      this.receiverCount = count;
    }

    @Override
    public void run() {
      long start = System.currentTimeMillis();
      Bitmap bmp = null;
      Bitmap newBitmap = null;
      byte[] jpegBytes;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] rotatedData = CameraHelper.getInstance().rotateYuvData(data, width, height);
      // Built as height x width, treating the rotated frame as portrait. Example: a 640x480
      // preview gives a 480-wide, 640-high image.
      YuvImage image = new YuvImage(rotatedData, format, height, width, null);
      image.compressToJpeg(new Rect(0, 0, height, width), jpegQuality, out);

      jpegBytes = out.toByteArray();
      int resizedW = width;
      int resizedH = height;
      bmp = BitmapFactory.decodeByteArray(jpegBytes,
              0, jpegBytes.length);
      if (bmp != null) {
        try {
          // Integer division. Example: scale 2 on 640x480 gives 320x240, sent as 240 wide and 320
          // high.
          if (scale != 1) {
            resizedH = resizedH / scale;
            resizedW = resizedW / scale;
          }
          newBitmap = Bitmap.createScaledBitmap(bmp,
                  resizedH, resizedW, true);
          newBitmap = CameraHelper.getInstance().adjustBitmap(newBitmap);
          out.reset();
          if (newBitmap != null) {
            newBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

            byte[] outBytes = out.toByteArray();
            if (listener != null) {
              // Wraps to 0 instead of overflowing to a negative value.
              int count;
              lock.lock();
              try {
                if (sendBlockCount == Integer.MAX_VALUE) {
                  sendBlockCount = 0;
                } else {
                  sendBlockCount++;
                }
                count = sendBlockCount;
              } finally {
                lock.unlock();
              }
              log.debug("sendCameraPreviewFrame mSendBlockCount =  " + count);
              listener.onFrame(outBytes, resizedH, resizedW, quality, count);
            }
          }
        } catch (Exception e) {
          log.debug("" + e.getMessage());
        } finally {
          if (!bmp.isRecycled()) {
            bmp.recycle();
          }
          if (newBitmap != null && !newBitmap.isRecycled()) {
            newBitmap.recycle();
          }

          try {
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
          // Each finished encoder removes one entry, so the queue size counts encoders still
          // running.
          threadQueue.poll();
          log.debug("DataHandlerThread  end  time " + (System.currentTimeMillis() - start));
        }
      } else {
        // frame could not be decoded; release its queue slot
        try {
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        threadQueue.poll();
      }
    }
  }

  private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

    @Override
    public void onShutter() {
    }
  };
  private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      log.info("myJpegCallback:onPictureTaken...");
      Bitmap b = null;
      if (null != data) {
        b = BitmapFactory.decodeByteArray(data, 0, data.length);
      }
      if (b != null) {
        // The saved picture is turned 90 degrees to the same portrait orientation as the preview
        // frames.
        Bitmap rotateBitmap = RotateUtil.rotateBitmap(b, 90.0f);
        boolean flag = ImageFileUtil.saveBitmap(rotateBitmap);
        if (listener != null) {
          listener.onPictureSaved(flag);
        }
      } else if (listener != null) {
        listener.onPictureSaved(false);
      }
    }
  };

  private CameraPreview.PreviewFrameListener frameCallback =
          new CameraPreview.PreviewFrameListener() {
            @Override
            public void onFrame(byte[] data, Camera camera) {
              lock.lock();
              // Frames are dropped while sent and acknowledged counts differ by more than 5.
              if (Math.abs(sendBlockCount - receiverCount) > 5) {
                lock.unlock();
                log.debug("provideCameraPreviewFrame  Network is poor ");
                return;
              }
              if (running) {
                if (!paused) {
                  if (data != null) {
                    // When maxBlockSize encoders are busy, the frame is dropped instead of
                    // blocking the camera callback.
                    if (threadQueue.size() == maxBlockSize) {
                      lock.unlock();
                      log.debug("====== MAX_BLOCK_SIZE  =========== " + maxBlockSize);
                      return;
                    }
                    // The worker gets its own copy, so it does not depend on the callback's array
                    // after onFrame returns.
                    byte[] oldBytes = data;
                    byte[] newBytes = new byte[oldBytes.length];
                    System.arraycopy(oldBytes, 0, newBytes, 0, oldBytes.length);
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    int format = camera.getParameters().getPreviewFormat();

                    handlerThread = new FrameEncodeThread(newBytes, size,
                            format, scale, jpegQuality, receiverCount);
                    // Cannot overflow: the size was checked under the same lock, and workers only
                    // remove entries.
                    threadQueue.add(handlerThread);
                    handlerThread.start();
                  }
                }
              }
              lock.unlock();
            }
          };

  private CameraPreviewSender() {
  }

  public static CameraPreviewSender getInstance() {
    synchronized (CameraPreviewSender.class) {
      if (instance == null) {
        instance = new CameraPreviewSender();
      }
      return instance;
    }
  }

  public void takePicture() {
    CameraPreview.getInstance().takePicture(shutterCallback, null, pictureCallback);
  }

  public boolean startPreview(Context context, SendListener sendListener) {
    log.info("start camera preview :" + context);
    if (context == null) {
      return false;
    }
    this.listener = sendListener;

    Point p = DisplayDeviceUtils.getScreenSize(context);
    int mScreenWidth = p.x;
    int mScreenHeight = p.y;
    paused = false;
    lock.lock();
    // Both counters start at zero, so the gap check begins clear.
    receiverCount = 0;
    sendBlockCount = 0;
    running = true;
    lock.unlock();
    return CameraPreview.getInstance().startPreview(frameCallback, mScreenWidth, mScreenHeight);
  }

  public void focusOnTouch(int x, int y) {
    CameraPreview.getInstance().focusOnTouch(x, y);
  }

  public boolean openBackCamera() {
    boolean ret = CameraPreview.getInstance().openBackCamera();
    log.info("open back camera result :" + ret);
    return ret;
  }

  public boolean isPreviewing() {
    return CameraPreview.getInstance().isPreviewing();
  }

  public boolean stopPreview() {
    log.info("Stop camera preview...");
    lock.lock();
    receiverCount = 0;
    sendBlockCount = 0;
    // Only the bookkeeping is cleared. Encoders already running still finish and still reach the
    // listener.
    threadQueue.clear();
    running = false;
    lock.unlock();
    return CameraPreview.getInstance().stopPreview();
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
  }

  public Camera.Size getPreviewSize2(int w, int h) {
    return CameraPreview.getInstance().findPreviewSize(w, h);
  }

  /**
   * Divisor for the output size; 1 keeps the full size.
   */
  public void setScale(int scale) {
    this.scale = scale;
  }

  /**
   * Count of frames acknowledged by the receiver, compared with sendBlockCount for throttling.
   */
  public void setReceiverCount(int receiverCount) {
    this.receiverCount = receiverCount;
    log.debug("receiver Count = " + receiverCount);
  }

}
