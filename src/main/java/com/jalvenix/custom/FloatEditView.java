/*
 * Floating edit panel: a LinearLayout that inflates its own layout, fills its edit field with a
 * given name and forwards confirm, cancel and back-key actions to a Listener, while getRemark
 * reads the current text. With no listener set, both buttons do nothing.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valmedor.www.R;

public class FloatEditView extends LinearLayout
{
	private Context context;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;

	private EditText remarkEdit;
	private LinearLayout confirmBtn,cancelBtn;
	private Listener listener;
	public interface Listener
	{
		public void onConfirm();
		public void onCancel();
	}
	public FloatEditView(Context context, String name)
	{
		super(context);
		this.context = context;
		this.windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		// Inflating with this as root makes the layout's views children of this view, so the
		// lookups in bindViews find them.
		LayoutInflater.from(context).inflate(
				R.layout.dialog_float_phone_call_edit, this);	
		bindViews(name);
		
	}
	public void setListener(Listener listener)
	{
		// Clicks read the field when fired, so the listener may be set or replaced after
		// construction.
		this.listener = listener;
	}
	/**
	 * Back key release goes to onCancel; back key events are consumed only when a listener is
	 * set. With none, normal handling applies.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(listener!=null)
			{
				if(event.getAction() == KeyEvent.ACTION_UP)
					listener.onCancel();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	private void bindViews(String name) 
	{
		confirmBtn = (LinearLayout)findViewById(R.id.dialog_confirm_btn);
		confirmBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				if(listener!=null)
					listener.onConfirm();
			}
		});
		cancelBtn = (LinearLayout)findViewById(R.id.dialog_cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				if(listener!=null)
					listener.onCancel();
			}
		});
		remarkEdit = (EditText)findViewById(R.id.dialog_edit);
		// A null or empty name leaves the field as the layout defines it.
		if(name!=null&&!name.equals(""))
			remarkEdit.setText(name);
	}
	public String getRemark()
	{
		// Returns the text as typed, untrimmed; it may be empty.
		return remarkEdit.getText().toString();
	}
}
