/*
 * Shows a centered, cancelable dialog offering up to three follow-up actions after a failed
 * check-in, plus a cancel row. The constructor stores the caller's message, callback and option
 * flag, then initViews sizes the window, inflates the layout and wires each row. Every action row
 * dismisses the dialog first and only then calls the matching CheckInFailCallback method, so the
 * caller never gets a callback while the dialog is still on screen. The third row is hidden unless
 * showPositionOption is true.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

/**
 * 定位失败时打卡操作Dialog
 */
public class CheckInFailDialog extends Dialog {
	private GroupsBaseActivity activity;
	private TextView failText;// 失败message提示
	private RelativeLayout relocateView;// 重新定位
	private RelativeLayout takePhotoView;// 照相打卡
	private RelativeLayout positionView;// 此地打卡
	private RelativeLayout cancelView;
	private String message;// 失败message提示
	/**
	 * Controls only the visibility of the check-at-position row; its click handler is attached
	 * either way.
	 */
	private boolean showPositionOption;
	private CheckInFailCallback callback;
	private Window window = null;

	public interface CheckInFailCallback {
		void onRelocate();

		void onTakePhoto();

		void onCheckAtPosition();
	}

	/**
	 * initViews runs from the constructor, so message, callback and showPositionOption must be
	 * assigned before it, as done here.
	 */
	public CheckInFailDialog(final GroupsBaseActivity activity, CheckInFailCallback callback, String message, boolean showPositionOption) {
		super(activity, R.style.dialog);

		this.activity = activity;
		this.callback = callback;
		this.message = message;
		this.showPositionOption = showPositionOption;

		initViews();
	}

	private void initViews() {
		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Width is 90% of the value getScreenWidth returns; for 1080 it becomes (int) 972.0f =
		// 972. Height is a fixed 240 dp converted to pixels.
		lp.width = (int) (GroupsHelper.getScreenWidth(activity, 0) * 0.9f);
		lp.height = GroupsHelper.dpToPx(240.0f);

		window.setAttributes(lp);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_company_check_in_fail);

		failText = (TextView) findViewById(R.id.check_in_fail_text);
		failText.setText(message);

		relocateView = (RelativeLayout) findViewById(R.id.check_in_relocation);
		relocateView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With a null callback the action rows do nothing, not even dismiss; only
						// the cancel row, back or an outside touch closes the dialog.
						if (callback != null) {
							dismiss();
							callback.onRelocate();
						}
					}
				});

		takePhotoView = (RelativeLayout) findViewById(R.id.check_in_take_a_photo);
		takePhotoView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							dismiss();
							callback.onTakePhoto();
						}
					}
				});

		positionView = (RelativeLayout) findViewById(R.id.check_in_at_this_position);
		positionView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							dismiss();
							callback.onCheckAtPosition();
						}
					}
				});

		if (!showPositionOption) {
			positionView.setVisibility(View.GONE);
		} else {
			positionView.setVisibility(View.VISIBLE);
		}

		cancelView = (RelativeLayout) findViewById(R.id.check_in_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

}
