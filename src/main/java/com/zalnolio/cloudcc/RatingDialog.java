/*
 * A rating dialog shown as a non-cancelable system-type window. The user picks stars, sees a
 * plural feedback text for the rounded value and reports the rating with OK. If nothing is pressed
 * within 10 seconds, a handler message reports a rating of 0 and dismisses the dialog. Every path
 * that shows, hides or dismisses it first cancels any pending timeout message.
 */
package com.zalnolio.cloudcc;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valmedor.www.R;

/**
 * <p>
 * 文件描述：评价对话框类
 * <p>
 */
public class RatingDialog {

	private Context context;

	private View contentView;

	private RatingBar ratingBar;

	private TextView feedbackText;

	private Dialog dialog;

	private Logger2 logger = Logger2.getInstance();

	private RatingBar.OnRatingBarChangeListener ratingListener;

	/**
	 * Message 0 is the timeout posted by show; it reports a zero rating as if from the user, then
	 * closes the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// 发送空评价
				if (ratingListener != null) {
					ratingListener.onRatingChanged(ratingBar, 0, true);
				}

				dismiss();
			};
		};
	};

	public RatingDialog(Context context) {
		this.context = context;

		initView(context);
	}

	@TargetApi(11)
	private void initView(Context context) {

		contentView = View.inflate(context, R.layout.rating_dialog, null);

		if (contentView != null) {

			ratingBar = (RatingBar) contentView.findViewById(R.id.rating_bar);
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar,
								float rating, boolean fromUser) {
							logger.debug("rating is " + rating);

							String text = null;

							// Rounds the star value for the plural lookup, e.g. 3.5 becomes 4,
							// which picks both the plural form and the number in the text.
							int value = Math.round(rating);

							if (RatingDialog.this.context != null) {

								text = RatingDialog.this.context.getResources()
										.getQuantityString(R.plurals.rating_text, value, value);

								setFeedbackText(text);
							}

						}
					});

			feedbackText = (TextView) contentView.findViewById(R.id.rating_feedback);

		}

		// Not cancelable, so the back key does not close it; only OK, dismiss, hide or the timeout
		// end it.
		dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.rating_title)
				.setView(contentView)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancels the timeout so the zero rating is not sent after a real
								// one.
								handler.removeMessages(0);
								if (ratingListener != null) {
									ratingListener.onRatingChanged(ratingBar,
											ratingBar.getRating(), true);
								}
							}
						}).create();

		// Uses the system phone window type instead of an application window, so the dialog can be
		// built from a non-activity context.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
	}

	public void dismiss() {
		handler.removeMessages(0);
		dialog.dismiss();
	}

	/**
	 * Hiding also cancels the timeout, so a hidden dialog never sends the zero rating.
	 */
	public void hide() {
		handler.removeMessages(0);
		dialog.hide();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	public void setFeedbackText(String text) {
		if (feedbackText != null) {
			feedbackText.setText(text);
		}
	}

	public void setRatingChangeListener(RatingBar.OnRatingBarChangeListener listener) {
		if (ratingListener != listener) {
			ratingListener = listener;
		}
	}

	public void show() {

		// 10秒后自动关闭
		handler.removeMessages(0);
		handler.sendEmptyMessageDelayed(0, 10 * 1000);

		dialog.show();
	}

}
