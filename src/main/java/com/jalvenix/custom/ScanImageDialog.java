/*
 * Displays a full-screen viewer that downloads an image from a network URL into a cache file and
 * shows it once complete. loadAndShow sizes and shows the window, then runs ImageDownloadTask on
 * NetTask.executor. The download posts progress, completion or failure messages to a Handler,
 * which updates the percentage, decodes the file into the view or dismisses. dismiss sets a shared
 * cancelled flag that halts both the download loop and the Handler, deletes the cache file and
 * notifies the listener only if an image was shown.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**查看大图的浮窗 */
public class ScanImageDialog extends Dialog {
	private Context context = null;
	private int backgroundColor = 0x00000000;
	private boolean imageLoaded = false;
	private ImageView imageView = null;
	private Window window = null;
	private int progress = 0;
	private String imageUrl = "";
	private String localPath = "";

	private TextView progressText;

	private DismissListener listener;

	/**
	 * Read chunk size in bytes and the Handler's message codes; cancelled is set by dismiss and
	 * checked by both the loop and the Handler.
	 */
	int bufferSize = 1024;
	int msgProgress = 1;
	int msgDone = 2;
	int msgFailed = 3;
	int msgDeleted = 4;
	boolean cancelled = false;

	public class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				download();
			} catch (Exception e) {
				e.printStackTrace();
				// Only exceptions that escape download's own handlers reach here; they close the
				// dialog in onPostExecute.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				dismiss();
			}
		}
	}

	/**
	 * Bound to the looper of the constructing thread, so messages from the background download are
	 * handled there, where the views can be changed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (cancelled) {
				return;
			}
			if (msg.what == msgProgress) {
				progressText.setVisibility(View.VISIBLE);
				// Bytes so far over total: 51200 of 204800 shows 25%.
				progressText.setText(msg.arg1 * 100 / msg.arg2 + "%");
			} else if (msg.what == msgDone) {
				progressText.setVisibility(View.INVISIBLE);
				showImage();
			} else if (msg.what == msgFailed) {
				GroupsHelper.showToast("图片下载失败", 10);
				dismiss();
			} else if (msg.what == msgDeleted) {
				GroupsHelper.showToast("图片已经删除", 10);
				dismiss();
			}
		};
	};

	public ScanImageDialog(Context ctx, DismissListener listener) {
		super(ctx, R.style.scanImageDialog);
		this.context = ctx;
		setContentView(R.layout.dialog_private_chat_scan_image);
		this.imageView = (ImageView) this.getWindow().findViewById(
				R.id.groups_scan_imageview);
		progressText = (TextView) getWindow().findViewById(R.id.download_ratio);
		this.listener = listener;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
				.getLayoutParams();
		params.width = GroupsHelper.getScreenWidth(context, 0);
		params.height = GroupsHelper.getScreenHeight(context, 0)
				- GroupsHelper.getStatusBarHeight((Activity) ctx);
		this.imageView.setLayoutParams(params);
		window = this.getWindow();
	}

	/**图片下载 */
	private void download() throws Exception {
		// A non-http(s) URL is ignored: no message is sent and the dialog stays open without an
		// image.
		if (URLUtil.isNetworkUrl(imageUrl)) {
			localPath = GroupsHelper.buildCachePath(imageUrl);
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet get = new HttpGet(imageUrl);
				HttpResponse response = client.execute(get);
				HttpEntity entity = response.getEntity();
				long length = entity.getContentLength();
				InputStream is = entity.getContent();
				if (is != null) {
					File file = new File(localPath);
					if (file.exists()) {
						file.delete();
					}
					FileOutputStream fileOutputStream = new FileOutputStream(
							file);
					byte[] buf = new byte[bufferSize];
					long downloadCount = 0;
					int count = 0;
					while ((count = is.read(buf, 0, bufferSize)) != -1) {
						// Checked once per chunk; on cancel the partial file is closed and no
						// message is sent.
						if (cancelled) {
							fileOutputStream.close();
							return;
						}
						fileOutputStream.write(buf, 0, count);
						downloadCount += count;
						// Throttles progress messages to roughly every 10%. When the length is known,
						// the first chunk always reports and sets progress to 10, and the next report
						// comes only once the total passes 20%. Unknown lengths report nothing.
						if (length <= 0 || (progress != 0
								&& ((int) (downloadCount * 100 / length) - 10) <= progress)) {
							continue;
						}
						progress += 10;

						Message msg = handler.obtainMessage();
						msg.what = msgProgress;
						msg.arg1 = (int) downloadCount;
						msg.arg2 = (int) length;
						handler.sendMessage(msg);
					}
					fileOutputStream.flush();
					fileOutputStream.close();
					Message msg = handler.obtainMessage();
					msg.what = msgDone;
					handler.sendMessage(msg);
				}
			} catch (IOException e) {
				Message msg = handler.obtainMessage();
				msg.what = msgDeleted;
				handler.sendMessage(msg);
				e.printStackTrace();
			} catch (Exception e) {
				Message msg = handler.obtainMessage();
				msg.what = msgFailed;
				handler.sendMessage(msg);
				e.printStackTrace();
			} finally {
				// Runs on every path, including cancellation, to release the client's connections.
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**图片显示 */
	private void showImage() {
		try {
			// imageLoaded is set only for a non-null bitmap, and it gates the dismiss listener.
			Bitmap bitmap = ImageCache.decodeBitmapFile(localPath);
			if (bitmap != null) {
				this.imageLoaded = true;
				imageView.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	private void updateWindowLayout() {
		WindowManager.LayoutParams params = window.getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = GroupsHelper.getScreenWidth(context, 0);
		params.height = GroupsHelper.getScreenHeight(context, 0);
		window.setAttributes(params);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void dismiss() {
		// Set first so a running download and any queued messages stop acting on a closing dialog.
		cancelled = true;
		if (imageLoaded) {
			if (listener != null) {
				listener.onDismiss();
			}
		}
		// The cached file is deleted on every dismiss, finished or not.
		GroupsHelper.deleteFile(localPath);
		super.dismiss();
	}

	public void setBackground(int bg) {
		this.backgroundColor = bg;
	}

	/**显示 */
	public void loadAndShow(String url) {
		updateWindowLayout();
		setCanceledOnTouchOutside(true);
		show();
		this.imageUrl = url;
		// Reads the field when it runs 100 ms after showing, so setBackground must come before
		// then.
		imageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				imageView.setBackgroundColor(backgroundColor);
			}
		}, 100);
		new ImageDownloadTask().executeOnExecutor(NetTask.executor);
	}

	public interface DismissListener {
		public void onDismiss();
	}

}
