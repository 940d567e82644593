/*
 * Shows floating overlays for phone calls with numbers that match a stored customer, and uploads a
 * call record once the call is over. onReceive first checks the user's settings, then either
 * handles an outgoing-call broadcast directly or posts the current telephony state to
 * callStateHandler with a 200 ms delay. Ringing shows the customer popup, offhook marks the call
 * as connected, and idle removes the popup and either opens the remark editor or resets. The
 * remark editor ends by confirm, cancel or a two-minute timeout, and each of these calls
 * uploadCallRecord. All call state lives in static fields that these paths share.
 */
package com.jalvenix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.custom.FloatEditView;
import com.jalvenix.custom.FloatPhoneCallView;
import com.jalvenix.task.CallRecordUploadTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.IKanApplication;

public class PhoneCallReceiver extends BroadcastReceiver {

	/**
	 * Shared by both overlays: each remove method nulls it after detaching its view, and each show
	 * method fetches it again before adding one.
	 */
	private static WindowManager windowManager;
	/**
	 * Non-null only while the customer popup is attached.
	 */
	public static FloatPhoneCallView popupView;
	/**
	 * Non-null while the remark editor is attached; ringing also checks it, to leave an open
	 * editor alone for unknown callers.
	 */
	public static FloatEditView remarkView;
	/**
	 * Non-null while an upload is in flight; uploadCallRecord starts nothing while it is set.
	 */
	private static CallRecordUploadTask uploadTask;
	/**
	 * Remark for the current call; when empty, the upload carries only the call-type prefix.
	 */
	private static String remark = "";

	private static Context appContext;

	/**
	 * Customer matched for the current call, or null when the number is unknown; most steps stop
	 * when it is null.
	 */
	private static CustomerListContent.CustomerItemContent customer;
	/**
	 * True once a call is connected or dialled out; only then does hang-up open the remark editor.
	 */
	private static boolean answered = false;
	
	private final static String CALLING_OUT_TYPE = "CALLING_OUT";
	private final static String CALLING_IN_TYPE = "CALLING_IN";
	/**
	 * Empty between calls. Ringing sets CALLING_IN and a matched outgoing number sets CALLING_OUT,
	 * and the value picks the upload prefix.
	 */
	private static String callType = "";
	
	/**
	 * Holds the current two-minute timeout and is replaced each time the remark editor opens.
	 */
	private static DelayedClearHandler delayHandler;

	/**
	 * Handles a message whose what is a TelephonyManager call state and whose obj is the broadcast
	 * intent that carries the number extras.
	 */
	private static Handler callStateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;

			switch (msg.what) {
			case TelephonyManager.CALL_STATE_RINGING: {
				String incomingNumber = intent.getStringExtra("incoming_number");

				Log.v("tm.getCallState", "Call in2:" + incomingNumber);

				// A ringing broadcast without a number cannot be matched to a customer.
				if (incomingNumber == null || incomingNumber.equals("")) {
					return;
				}

				// 如果来电号码在数据库中找到
				if (remarkView != null && GroupDataService.getInstance().findCustomerByPhone(incomingNumber) == null) {
					// While a remark is being edited, a call from an unknown number leaves the
					// editor and the call state untouched.
					return;
				}
				loadCustomer(incomingNumber);

				if (customer == null) {
					return;
				}
				
				callType = CALLING_IN_TYPE;
				// Cleared so that a ringing call that is never picked up ends without a remark
				// editor.
				answered = false;
				
				// 显示悬浮视图
				showPopupView(IKanApplication.appContext);
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				
				String phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

				if (null != phonenumber) {
					Log.v("tm.getCallState", "Call Out2:" + phonenumber);
				}

				// 如果拨出号码在数据库中找到
				if (phonenumber == null || phonenumber.equals("") || callType.equals(CALLING_IN_TYPE)) {
					// Reached when there is no number or an incoming call is in progress. An
					// incoming call keeps its customer and is marked connected below, while a
					// missing number outside an incoming call is ignored.
					if (!callType.equals(CALLING_IN_TYPE))
						return;
				}
				else {
					// A number that arrives while no incoming call is in progress is treated as an
					// outgoing call to that number.
					loadCustomer(phonenumber);
					
					if (customer == null) {
						return;
					}
					
					callType = CALLING_OUT_TYPE;
				}
					
				if (customer == null) {
					return;
				}
				
				// Makes hang-up open the remark editor for this call.
				answered = true;
				
				Log.v("tm.getCallState", "Answering2");

				break;
			}

			case TelephonyManager.CALL_STATE_IDLE: {
				Log.v("tm.getCallState", "Hang up2");
				// With no matched customer nothing was shown for this call, so only the fields are
				// cleared.
				if (customer == null) {
					resetState();
					return;
				}
				
				// The popup goes first, then handleHangUp chooses between the remark editor and a
				// reset.
				removePopupView();
				handleHangUp();
				break;
			}
			}
		}
	};
	
	/**
	 * Two minutes after the remark editor opens, it closes the editor and uploads the record with
	 * an empty remark.
	 */
	public static class DelayedClearHandler extends Handler {
		public DelayedClearHandler() {
			
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Any typed text is dropped, so a timed-out call uploads only its type prefix.
			remark = "";
			removeRemarkView();
			// Removing the editor drops this timeout, so after confirm or cancel it does not fire.
			uploadCallRecord(remark, callType, customer);
		}
	}

	/**
	 * Opens the remark editor as a centred overlay, prefilled with remark, and does nothing if one
	 * is already attached. Confirm keeps the typed text, cancel drops it, and both remove the
	 * editor and upload. Example: on a screen 1080 px wide the width is (int)(1080 * 0.9) = 972.
	 */
	private static void showRemarkView(Context context) {
		// 备注弹窗
		removePopupView();

		if (remarkView == null) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			remarkView = new FloatEditView(context, remark);
			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

			wmParams.width = (int)(GroupsHelper.getScreenWidth(context, 0) * 0.9);
			wmParams.height = GroupsHelper.dpToPx(200.f);
			wmParams.gravity = Gravity.CENTER;
			wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			wmParams.format = PixelFormat.RGBA_8888;
			// Touches outside the editor reach the windows behind it, while the editor itself can
			// still take focus for typing.
			wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			wmParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;

			remarkView.setListener(new FloatEditView.Listener() {

				@Override
				public void onConfirm() {
					readRemark();
					removeRemarkView();
					uploadCallRecord(remark, callType, customer);
				}

				@Override
				public void onCancel() {
					remark = "";
					removeRemarkView();
					uploadCallRecord(remark, callType, customer);
				}
			});
			windowManager.addView(remarkView, wmParams);
			showSoftInput(remarkView);
			
			// The old handler's pending timeout is removed before it is replaced, so this path
			// leaves at most one timeout queued.
			if (delayHandler != null) {
				delayHandler.removeMessages(0);
			}
			delayHandler = new DelayedClearHandler();
			
			// 2 * 60 * 1000 = 120000 ms, that is two minutes.
			delayHandler.sendEmptyMessageDelayed(0, 2 * 60 * 1000);
		}
	}

	/**
	 * Replaces any open overlay with a full-width popup 220 dp tall pinned to the top for the
	 * current customer. A remark editor that was open is removed without an upload, and the
	 * popup's close callback removes it.
	 */
	private static void showPopupView(Context context) {
		dismissViews();

		if (popupView == null) {
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			popupView = new FloatPhoneCallView(context, customer);

			WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
			wmParams.width = GroupsHelper.getScreenWidth(context, 0);
			wmParams.height = GroupsHelper.dpToPx(220.f);
			wmParams.gravity = Gravity.TOP;
			wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			wmParams.format = PixelFormat.RGBA_8888;
			// Not focusable, touches outside the view pass through
			wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

			popupView.setParams(wmParams);
			popupView.setOnCloseListener(new FloatPhoneCallView.CloseCallback() {

				@Override
				public void onClose() {
					removePopupView();
				}
			});

			windowManager.addView(popupView, wmParams);
		}
	}

	/**
	 * Sets customer to the store's match for the number, or to null when there is none.
	 */
	private static void loadCustomer(String phonenumber) {
		customer = GroupDataService.getInstance().findCustomerByPhone(phonenumber);
	}

	/**
	 * Clears the per-call fields. It detaches no view from the window and leaves delayHandler as
	 * it is.
	 */
	private static void resetState() {
		popupView = null;
		remarkView = null;
		windowManager = null;
		customer = null;
		uploadTask = null;
		remark = "";
		answered = false;
		callType = "";
	}
	
	/**
	 * The remark editor opens only for a connected call while the CRM check passes; otherwise the
	 * call ends with no upload.
	 */
	private static void handleHangUp() {
		if (answered && GroupsHelper.isCrmValid()) {
			
			showRemarkView(IKanApplication.appContext);
		}
		else {
			removePopupView();
			resetState();
		}
	}
	
	private static void dismissViews() {
		removeRemarkView();
		removePopupView();
	}
	
	/**
	 * Removing the editor also removes its pending timeout.
	 */
	private static void removeRemarkView() {
		if (windowManager != null && remarkView != null) {
			windowManager.removeView(remarkView);
			remarkView = null;
			if (delayHandler != null) {
				delayHandler.removeMessages(0);
			}
			windowManager = null;
		}
	}
	
	private static void removePopupView() {
		if (windowManager != null && popupView != null) {
			windowManager.removeView(popupView);
			popupView = null;
			windowManager = null;
		}
	}

	private static void readRemark() {
		if (remarkView != null) {
			remark = remarkView.getRemark();
			Log.v("remark == null ? ", (remark == null) + "");
			Log.v("remark", remark);
		}
	}

	/**
	 * Toggles the soft keyboard, which brings it up for the editor just added.
	 */
	private static void showSoftInput(View view) {

		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Starts one upload for the customer, and only when none is in flight. The content is a fixed
	 * prefix for the call type followed by the remark when it is non-empty; a type that is neither
	 * constant gives an empty prefix.
	 */
	private static void uploadCallRecord(final String remark, final String type, final CustomerListContent.CustomerItemContent customerItem) {
		if (uploadTask == null && customerItem != null) {
			String uploadContent = "";
			if (type.equals(CALLING_IN_TYPE)) {
				uploadContent = "接听客户呼叫。";
			}
			else if (type.equals(CALLING_OUT_TYPE)) {
				uploadContent = "呼叫客户。";
			}

			if (remark != null && !remark.equals("")) {
				uploadContent = uploadContent + remark;
			}
			
			Log.v("uploadContent", uploadContent);
			Log.v("type", type);
			
			// Only the customer id and the content are filled in; the other arguments are passed
			// empty.
			uploadTask = new CallRecordUploadTask("", customerItem.getId(), uploadContent, "", "", "", "");
			uploadTask.setListener(new TaskListener() {

				@Override
				public void onStart() {

				}

				@Override
				public void onResult(BaseContent result) {
					// A finished upload resets call state unless a newer call shows a view. A non-empty
					// id also stamps the stored customer with the current minute and saves the list.
					if (popupView == null && remarkView == null) {
						PhoneCallReceiver.resetState();
					} else {
						uploadTask = null;
						PhoneCallReceiver.remark = "";
					}
					if (!customerItem.getId().equals("")) {
						CustomerListContent.CustomerItemContent customerInStore = GroupDataService.getInstance().findCustomerById(customerItem.getId());
						
						if (customerInStore != null) {
							customerInStore.setLatest_wr_time(GroupsHelper.getCurrentMinuteTime());
							GroupDataService.getInstance().saveCustomerList();
						}
					}
				}
			});
			uploadTask.executeTask();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		appContext = context;
		
		// Works only for a signed-in user who has enabled the floating call view and belongs to
		// some group, with a non-empty company id and a passing CRM check.
		if (SessionManager.getCurrentUser() != null && AppSettingsStore
				.isFloatPhoneCallView(SessionManager.getCurrentUser().getId())
				&& GroupDataService.getInstance()
				.hasUserInAnyGroup(SessionManager.getCurrentUser().getId())) {
			if (SessionManager.getCompanyId().equals("")) {
				return;
			}

			if (!GroupsHelper.isCrmValid()) {
				return;
			}

			Log.v("tm.getCallState", "action: " + intent.getAction());

			// An outgoing call to a known number opens the remark editor straight away and counts
			// as connected. callType becomes CALLING_OUT only if it was empty.
			if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
				// 如果是拨打电话
				String phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER); // get
				// outgoing
				// number
				// of
				// each
				// call

				Log.v("tm.getCallState", "Call Out:" + phonenumber);

				// 如果拨出号码在数据库中找到
				loadCustomer(phonenumber);
				if (customer == null) {
					return;
				}

				// 显示悬浮窗口
				showRemarkView(IKanApplication.appContext);
				if (callType == "")
					callType = CALLING_OUT_TYPE;
				answered = true;

				return;
			}
			else {
				Log.v("else", "");
			}

			// Otherwise dispatch on the current call state
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			Log.v("tm.getCallState", tm.getCallState() + "  " + intent);

			// Each state is handled 200 ms later on callStateHandler, with the intent attached for
			// its number extras.
			Message msg = callStateHandler.obtainMessage();

			// TelephonyManager.CALL_STATE_IDLE==挂机
			// 或是还没拨号，或是拨号无信号，无法接通
			switch (tm.getCallState()) {
			case TelephonyManager.CALL_STATE_OFFHOOK:
				msg.what = TelephonyManager.CALL_STATE_OFFHOOK;
				msg.obj = intent;
				// A pending idle message is dropped so that a short idle just before offhook does
				// not end the call. Example: idle posted at 0 ms and offhook at 100 ms leaves only
				// the offhook message.
				callStateHandler.removeMessages(TelephonyManager.CALL_STATE_IDLE);
				callStateHandler.sendMessageDelayed(msg, 200);
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				msg.what = TelephonyManager.CALL_STATE_IDLE;
				msg.obj = intent;
				callStateHandler.sendMessageDelayed(msg, 200);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				msg.what = TelephonyManager.CALL_STATE_RINGING;
				msg.obj = intent;
				callStateHandler.sendMessageDelayed(msg, 200);
				break;
			}
		}
	}
}
