/*
 * Shows one customer's details in a floating card during a phone call and lets the user drag the
 * card vertically. The constructor inflates the layout and stores the root's declared size in the
 * static fields. It then fills the labels from the customer item and starts a background task that
 * fetches the customer's latest work record into the last-update label. Dragging uses the window
 * manager obtained at construction and the layout params given through setParams. Closing is
 * handed to the registered CloseCallback.
 */
package com.jalvenix.custom;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.WorkRecordDetailContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.R;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class FloatPhoneCallView extends LinearLayout
{
	
	private TextView lastUpdateView;
	/**
	 * Used as the cache for the avatar load and released in the close handler just before the
	 * callback runs.
	 */
	public ImageCache imageCache = new ImageCache();
	/**   
	 * 记录小悬浮窗的宽度   
	 */
	public static int viewWidth;

	/**   
	 * 记录小悬浮窗的高度   
	 */
	public static int viewHeight;
	/**   
	 * 记录系统状态栏的高度   
	 */
	private static int statusBarHeight;	
	/**   
	 * 用于更新小悬浮窗的位置   
	 */
	private WindowManager windowManager;	
	/**   
	 * 小悬浮窗的参数   
	 */
	private WindowManager.LayoutParams mParams;	
	
	private Context context;
	private CustomerListContent.CustomerItemContent customerItem;

	private CircleAvatar avatarView;
	private TextView nameView,jobView,companyView,statusView,remarkView,birthdayView,resourceView;

	private LinearLayout birthdayRoot;
	private LinearLayout closeButton;


	private CloseCallback closeListener;

	/**
	 * Stays null until bindViews starts it.
	 */
	private LoadLastUpdateTask loadTask;

	/**
	 * Runs on NetTask.executor. doInBackground fetches the latest work record for the bound
	 * customer, and onPostExecute writes it into lastUpdateView on the UI thread.
	 */
	public class LoadLastUpdateTask extends AsyncTask<Void, Void, Void>
	{
		private WorkRecordDetailContent content = null;

		@Override
		protected Void doInBackground(Void... arg0) {
			// If no user is logged in or no customer is bound, content stays null and
			// onPostExecute leaves the label as it was.
			if (SessionManager.getCurrentUser() != null && customerItem != null)
			{
				content = GroupApi.getLatestWorkRecordByCustomer(SessionManager.getCurrentUser().getId(), SessionManager.getCurrentUser().getToken(), customerItem.getId());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (content != null && content.getData() != null)
			{
				StringBuilder sb = new StringBuilder();
				// The label is the smart-formatted creation time, a space and then the record
				// content. When task info exists, its content is appended in double quotes with no
				// separator.
				sb.append(GroupsHelper.formatDateSmart(content.getData().getCreated())).append(" ").append(content.getData().getContent());
				if (content.getData().getTask_info() != null)
				{
					sb.append("\"" + content.getData().getTask_info().getTask_content() + "\"");
				}
				lastUpdateView.setText(sb);
			}
		}
	}

	public FloatPhoneCallView(Context context, CustomerListContent.CustomerItemContent itemContent) {
		super(context);
		this.context = context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Inflating into this view must happen before the findViewById calls here and in
		// bindViews, which look up children of this layout.
		LayoutInflater.from(context).inflate(R.layout.dialog_float_phone_call, this);
		View viewRoot = findViewById(R.id.dialog_float_phone_call_root);
		// These are the widths and heights declared on the root's layout params, read before any
		// measure pass. Because the fields are static, each new instance overwrites them.
		viewWidth = viewRoot.getLayoutParams().width;
		viewHeight = viewRoot.getLayoutParams().height;
		// Must be assigned before bindViews, which reads it to fill the labels and to start the
		// load task.
		this.customerItem = itemContent;
		bindViews();
	}

	private void updateBirthdayHint(String birthday) {
		int days = GroupsHelper.getDaysUntilAnniversary(birthday);

		// Shows the row only when the next anniversary is 0 to 29 days away. For example, days = 5
		// gives the "5 days left" suffix and days = 0 gives "today"; a negative value or 30 and
		// above hides the row.
		if (days < 30 && days >= 0)
		{
			String suffix = "";
			if (days == 0) {
				suffix = "（今天）";
			} else {
				suffix = "（还有" + days + "天）";
			}

			birthdayRoot.setVisibility(View.VISIBLE);
			birthdayView.setText(GroupsHelper.toMonthDayHourMinute(birthday)+suffix);
		}
		else
		{
			birthdayRoot.setVisibility(View.GONE);
		}
	}

	private void bindViews() {
		avatarView = (CircleAvatar)this.findViewById(R.id.float_phone_call_avatar);
		nameView = (TextView)this.findViewById(R.id.customer_name);
		jobView = (TextView)this.findViewById(R.id.customer_job);
		companyView = (TextView)this.findViewById(R.id.customer_company);
		statusView = (TextView)this.findViewById(R.id.customer_status);
		remarkView = (TextView)this.findViewById(R.id.customer_remark);
		birthdayView = (TextView)this.findViewById(R.id.customer_birthday);
		resourceView = (TextView)this.findViewById(R.id.customer_resource);
		lastUpdateView = (TextView)this.findViewById(R.id.customer_last_update);
		closeButton = (LinearLayout)findViewById(R.id.float_phone_call_close_btn);
		birthdayRoot = (LinearLayout)findViewById(R.id.float_phone_call_customer_birthday_root);

		// With a null customer the labels keep their layout defaults, and only the close button
		// and the load task are set up.
		if (customerItem != null)
		{
			ImageLoader.getInstance().displayDisk(customerItem.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
			nameView.setText(customerItem.getName());
			jobView.setText(customerItem.getPosition());
			companyView.setText(customerItem.getShowCompanyname());
			statusView.setText(customerItem.getStatus_str());
			remarkView.setText(customerItem.getRemark());
			birthdayView.setText(customerItem.getBirthday());
			lastUpdateView.setText("");
			bindSourceText();

			updateBirthdayHint(customerItem.getBirthday());
		}

		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If no listener is registered, a click does nothing, and the image cache is not
				// released either.
				if (closeListener != null)
				{
					imageCache.finalize();
					closeListener.onClose();
				}
			}
		});

		// This guard limits the task to one run per view.
		if (loadTask == null)
		{
			loadTask = new LoadLastUpdateTask();
			loadTask.executeOnExecutor(NetTask.executor);
		}
	}

	private void bindSourceText() {
		
		String timeStr = customerItem.getCreated();
		long createdMills = 0;
		try {
			// The created time is parsed as "yyyy-MM-dd HH:mm" and turned into a time relative to
			// now. A ParseException blanks the time prefix, but the source label is still written.
			createdMills = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(timeStr).getTime();
			timeStr = GroupsHelper.formatRelativeTime(System.currentTimeMillis()
			- createdMills, true);
		} catch (ParseException e1) {
			timeStr = "";
			e1.printStackTrace();
		}
		
		// Source codes 1, 2 and 3 each put the time before a different source label. Any other
		// code leaves resourceView as it was inflated.
		if (customerItem.getSource_type().equals("1"))
		{
			resourceView.setText(timeStr + "来自手工录入");
		}
		else if (customerItem.getSource_type().equals("2"))
		{
			resourceView.setText(timeStr + "来自名片扫描");
		}
		else if (customerItem.getSource_type().equals("3"))
		{
			resourceView.setText(timeStr + "来自通讯录导入");
		}
		
	}

	/** 
	 * 更新小悬浮窗在屏幕中的位置。 
	 */
	private void updatePosition() {
		// setParams must have been called before this. The y value keeps the first-touched point
		// under the finger: a raw y of 500, a 50 px status bar and a grab point 20 px below the
		// view top give y = 430. Only y changes, so the card moves vertically only.
		mParams.y = (int) (rawTouchY - topOffset);
		windowManager.updateViewLayout(this, mParams);
	}

	/** 
	 * 用于获取状态栏的高度。 
	 * 
	 * @return 返回状态栏高度的像素值。 
	 */ 
	private int getStatusBarHeight() {
		// Zero means the height is not yet resolved, so a failed lookup is retried on the next
		// call. A success is cached in the static field for all instances.
		if (statusBarHeight == 0) {
			try {
				// Reads the platform's internal status_bar_height dimension id by reflection, then
				// resolves it to pixels through this view's resources.
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object o = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = (Integer) field.get(o);
				statusBarHeight = getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	private  float topOffset;

	private float rawTouchY;

	private float downRawY;

	@Override 
	public boolean onTouchEvent(MotionEvent event) { 
		switch (event.getAction()) { 
		case MotionEvent.ACTION_DOWN: 
			// getY is relative to this view and stays fixed for the whole drag. The raw y values
			// have the status bar height subtracted before they are used as a window position.
			topOffset = event.getY(); 
			downRawY = event.getRawY() - getStatusBarHeight();
			rawTouchY = event.getRawY() - getStatusBarHeight();
			break; 
		case MotionEvent.ACTION_MOVE:
			rawTouchY = event.getRawY() - getStatusBarHeight();
			updatePosition();


			break; 
		case MotionEvent.ACTION_UP: 



			break; 
		} 
		// Consuming every event keeps the MOVE events coming to this view.
		return true;
	} 
	
	/**
	 * Called by the close button's click handler after the image cache is released.
	 */
	public static interface CloseCallback {
		void onClose();
	}


	public void setOnCloseListener(CloseCallback closeCallback) {
		this.closeListener = closeCallback;
	}

	/**
	 * updatePosition changes these params and reapplies them through updateViewLayout, so they are
	 * what positions this view.
	 */
	public void setParams(WindowManager.LayoutParams layoutParams) {
		this.mParams = layoutParams;
		
	}

}
