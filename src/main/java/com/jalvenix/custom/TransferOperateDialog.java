/*
 * Builds a dialog with a message and up to three buttons: positive, neutral and cancel. Callers
 * set them with chained setters. A static instance is shared, and getInstance hands it out again
 * for the same activity. Each setter shows its button, sets its text and wires a click that
 * dismisses the dialog before calling the caller's listener. The shared instance is cleared in
 * onStop and after a positive click, so the next getInstance builds a new dialog.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

public class TransferOperateDialog extends Dialog {
	/**
	 * Holds at most one dialog, together with its activity, until it is cleared.
	 */
	private static TransferOperateDialog instance;
	private Activity activity;
	private TextView messageView;
	private Window window;

	private LinearLayout positiveButton;
	private LinearLayout neutralButton;
	private LinearLayout cancelButton;

	private TextView cancelText;
	private TextView neutralText;
	private TextView positiveText;


	/**
	 * This constructor does not set instance. The setters return instance, not this, so a chain on
	 * a directly built dialog does not stay on that object.
	 */
	public TransferOperateDialog(Activity activity) {
		super(activity, R.style.dialog);
		init(activity);
	}

	/**
	 * A new dialog is built when no instance exists or the instance belongs to another activity.
	 * The instance is cleared in onStop and
	 * after a positive click, so a later call builds a fresh dialog.
	 */
	public static TransferOperateDialog getInstance(Activity activity) {
		// Compares the activity by identity.
		if (instance == null || instance.activity != activity) {
			instance = new TransferOperateDialog(activity);
		}

		return instance;
	}

	/**
	 * Must run after setContentView, or each findViewById returns null.
	 */
	private void bindViews() {
		cancelButton = (LinearLayout) findViewById(R.id.transger_cancel_btn);
		neutralButton = (LinearLayout) findViewById(R.id.transger_neutral_btn);
		positiveButton = (LinearLayout) findViewById(R.id.transger_positive_btn);
		messageView = (TextView) findViewById(R.id.transfer_option);


		positiveText = (TextView)findViewById(R.id.transger_positive_text);
		cancelText = (TextView)findViewById(R.id.transger_cancel_text);
		neutralText = (TextView) findViewById(R.id.transger_neutral_text);
	}

	private void init(Activity activity) {
		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.operate_dialog, null);
		// The window feature is requested before setContentView, because Android rejects feature
		// requests once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(contentView);
		this.activity = activity;

		window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Makes the dialog 90% of the screen width.
		lp.width = (int) (GroupsHelper.getScreenWidth(this.activity, 0) * 0.9f);
		window.setAttributes(lp);
		bindViews();

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}


	public TransferOperateDialog setCancelButton(String text, final View.OnClickListener clickListener){

		// A button appears only once its setter is called.
		cancelButton.setVisibility(View.VISIBLE);
		// A null label becomes empty text.
		if (text == null) {
			text = "";
		}

		cancelText.setText(text);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, so the callback runs after the dialog has closed.
				dismiss();
				if(clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
		return instance;
	}

	public TransferOperateDialog setNeutralButton(String text, final View.OnClickListener clickListener){

		neutralButton.setVisibility(View.VISIBLE);
		if (text == null) {
			text = "";
		}

		neutralText.setText(text);
		neutralButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
		return instance;
	}

	public TransferOperateDialog setPositiveButton(String text, final View.OnClickListener clickListener){
		positiveButton.setVisibility(View.VISIBLE);
		if (text == null) {
			text = "";
		}

		positiveText.setText(text);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(clickListener != null) {
					clickListener.onClick(v);
				}

				// Clears the shared instance after the callback, so the next getInstance builds a
				// new dialog even for the same activity.
				instance = null;
			}
		});
		return instance;
	}

	public TransferOperateDialog setMessage(String message){
		if (message == null) {
			message = "";
		}

		messageView.setText(message);
		return instance;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the shared instance whenever the dialog stops.
		instance = null;
	}
}
