/*
 * Shows a title-less dialog at 90 percent of the screen width with three buttons; each click hands
 * a fixed action label to the listener and dismisses the dialog. The window and button bindings
 * are set up before the listener is stored, which works because clicks arrive only after the
 * dialog is shown.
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

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

public class TransferDialog extends Dialog implements View.OnClickListener{

	private Window window = null;
	private Activity activity;
	private OnTransferActionListener listener;
	
	public TransferDialog(Activity host, OnTransferActionListener l) {
		super(host, R.style.dialog);
		initWindow(host);
		listener = l;
	}
	
	private void bindButtons() {
		LinearLayout cancel = (LinearLayout)findViewById(R.id.transger_cancel_btn);
		LinearLayout remove = (LinearLayout)findViewById(R.id.transger_remove_btn);
		LinearLayout other = (LinearLayout)findViewById(R.id.transger_other_btn);
		cancel.setOnClickListener(this);
		remove.setOnClickListener(this);
		other.setOnClickListener(this);
	}

	private void initWindow(Activity host) {
		View rootView = LayoutInflater.from(host).inflate(R.layout.transfer_dialog, null);
		// The no-title feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(rootView);
		this.activity = host;
		
		window = this.getWindow();
		WindowManager.LayoutParams attributes = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Width is 0.9 times the value GroupsHelper.getScreenWidth returns for 0; for example 1080
		// px gives 972 px.
		attributes.width = (int) (GroupsHelper.getScreenWidth(activity, 0) * 0.9f);
		window.setAttributes(attributes);
		
		bindButtons();
		
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		
	}
	
	public interface OnTransferActionListener{
		public void onTransferAction(String action);
	}

	@Override
	public void onClick(View v) {
		// These three labels are the only values the listener receives; a click on any other view
		// does nothing.
		switch(v.getId()){
		case R.id.transger_cancel_btn:
			listener.onTransferAction("取消");
			this.dismiss();
			break;
		case R.id.transger_remove_btn:
			listener.onTransferAction("直接移除");
			this.dismiss();
			break;
		case R.id.transger_other_btn:
			listener.onTransferAction("选择接收人");
			this.dismiss();
			break;
		}
	}
}
