/*
 * Asks for a name, writes it into a FilterListContent and reports true on confirm, or reports
 * false on cancel. The keyboard opens on the input field as the dialog is built. Closing by back
 * or an outside touch dismisses it without calling the listener.
 */
package com.jalvenix.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.FilterListContent;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class FilterSaveNameDialog extends Dialog
{
	private GroupsBaseActivity activity;
	
	public interface OnNameSavedListener
	{
		public void onResult(boolean result);
	}
	
	public FilterSaveNameDialog(final GroupsBaseActivity activity,final FilterListContent filterListContent, final OnNameSavedListener listener)
	{
		super(activity, R.style.dialog);
		// Assigned before setupViews, which reads this field for the screen width and keyboard
		// calls.
		this.activity = activity;
		setupViews(activity, filterListContent, listener);
	}
	
	private void setupViews(Context context, final FilterListContent filterListContent, final OnNameSavedListener listener)
	{
		setContentView(R.layout.filter_save_name_dialog);
		
		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// 90% of the screen width, e.g. 972 if getScreenWidth returns 1080.
		layoutParams.width = (int) (0.9 * GroupsHelper.getScreenWidth(activity, 0));
		window.setAttributes(layoutParams);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		TextView tv_confirm = (TextView) findViewById(R.id.confirm_btn);
		TextView tv_cancle = (TextView) findViewById(R.id.cancle_btn);
		final EditText et_name = (EditText) findViewById(R.id.input_edit);
		
		et_name.requestFocus();
		GroupsHelper.focusAndShowKeyboard(activity,et_name);
		
		tv_confirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name=et_name.getText().toString().trim();
				// A blank or whitespace-only entry shows a toast and leaves the dialog open, with
				// the filter unchanged.
				if(name.equals(""))
				{
					GroupsHelper.showToast("请输入名称", 10);
					return ;
				}
				filterListContent.setName(name);
				
				// The keyboard is hidden before the listener runs and the dialog closes.
				GroupsHelper.hideKeyboard(activity, et_name);
				if(listener != null)
					listener.onResult(true);
				dismiss();
			}
		});
		tv_cancle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dismiss is called before the listener is told false.
				dismiss();
				
				if(listener != null)
					listener.onResult(false);
			}
		});
		
		
	}
}
