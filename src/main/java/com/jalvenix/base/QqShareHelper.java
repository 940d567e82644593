/*
 * Shares to QQ through the Tencent SDK instance created in the constructor from appId and the
 * activity. Each share method fills a Bundle of share fields and calls shareToQQ on a new
 * background thread. The results go to a UI listener whose methods are empty. Image shares first
 * save the bitmap to a cache file and pass its local path. The URL path downloads and decodes the
 * image on its own thread before doing the same.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.solmevia.utility.BitmapUtils;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ分享
 */
public class QqShareHelper {
	public static String appId = "YOUR_QQ_APP_ID";
	public static final String KEY_ACTION = "action";
	public static final String VALUE_INVITE = "invite";
	public static final String KEY_RET = "ret";
	public static final String KEY_MSG = "msg";
	public static final String KEY_RESULT = "result";
	private Tencent tencent;

	public static class ShowMsgExtras {
		public static final String titleKey = "showmsg_title";
		public static final String messageKey = "showmsg_message";
		public static final String thumbDataKey = "showmsg_thumb_data";
	}

	public Activity activity = null;

	public QqShareHelper(Activity activity) {
		this.activity = activity;
		// The SDK instance is made once here and reused by every share call on this helper.
		tencent = Tencent.createInstance(appId, this.activity);
	}

	private class QqRequestListener implements IRequestListener {

		@Override
		public void onComplete(JSONObject response, Object state) {
		}

		@Override
		public void onIOException(final IOException e, final Object state) {
		}

		@Override
		public void onMalformedURLException(
				final MalformedURLException e, final Object state) {
		}

		@Override
		public void onJSONException(final JSONException e, final Object state) {
		}

		@Override
		public void onConnectTimeoutException(final ConnectTimeoutException e, final Object state) {
		}

		@Override
		public void onSocketTimeoutException(final SocketTimeoutException e, Object state) {
		}

		@Override
		public void onHttpStatusException(final HttpStatusException e, Object state) {
		}

		@Override
		public void onUnknowException(final Exception e, final Object state) {
		}

		@Override
		public void onNetworkUnavailableException(final NetworkUnavailableException e, final Object state) {
		}
	};

	/**
	 * All three callbacks are empty, so success, error and cancel all pass without any effect.
	 */
	private class QqUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
		}

		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {
		}
	}

	private QqUiListener uiListener = new QqUiListener();

	/**
	 * The download and decode run off the calling thread, and the share then starts another thread
	 * of its own.
	 */
	public void downloadAndShareImage(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				InputStream is = null;
				try {
					URL url1 = new URL(url);
					is = url1.openStream();
					// If decoding fails and returns null, shareBitmap still shares, with an empty
					// path.
					Bitmap mBitmap = BitmapFactory.decodeStream(is);
					shareBitmap(mBitmap);
				} catch (Exception e1) {
					// Any failure, from a bad URL to a network error, is only printed, and no
					// share happens.
					e1.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * The image goes under the cache path GroupsHelper gives for "shareQQPic". With no bitmap, the
	 * path passed on stays empty.
	 */
	public void shareBitmap(Bitmap bmp) {
		String fileUrl = "";
		if (bmp != null) {
			fileUrl = GroupsHelper.getImageCachePath("shareQQPic");
			GroupsHelper.saveBitmapToFile(fileUrl, bmp);
		}
		shareImageToQQ(fileUrl);
	}

	public void shareImageToQQ(final String filePath) {
		final Bundle params = new Bundle();
		params.putString("imageLocalUrl", filePath);
		params.putString("appName", "示例应用");
		// Local image shares send imageLocalUrl with req_type 5, while text and link shares use
		// req_type 1.
		params.putInt("req_type", 5);
		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQQ(activity, params, uiListener);
			}
		}).start();

	}

	public void shareSummaryToQQ(final String summary) {
		final Bundle params = new Bundle();
		params.putString("summary", summary);
		params.putInt("req_type", 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQQ(activity, params, uiListener);
			}
		}).start();
	}

	public void shareBitmapWithLink(Bitmap bmp, String description, String title,
			String jumpLink) {
		String fileUrl = "";
		if (bmp != null) {
			// Link shares crop the bitmap with BitmapUtils before saving it; plain image shares do
			// not.
			Bitmap newBmp = BitmapUtils.cropBitmap(bmp);
			fileUrl = GroupsHelper.getImageCachePath("shareQQPic");
			GroupsHelper.saveBitmapToFile(fileUrl, newBmp);
		}
		shareLinkToQQ(fileUrl, description, title, jumpLink);
	}

	public void shareLinkToQQ(String urladress, String description, String title,
			String jumpLink) {
		final Bundle params = new Bundle();
		params.putString("targetUrl", jumpLink);
		params.putString("title", title);
		// The image field is left out completely when there is no path, so the link is shared
		// without an image.
		if (urladress != null && !urladress.equals("")) {
			params.putString("imageUrl", urladress);
		}
		params.putString("summary", description);
		params.putString("appName", "示例应用");
		params.putInt("req_type", 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQQ(activity, params, uiListener);
			}
		}).start();

	}

}
