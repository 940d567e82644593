/*
 * Runs an attendance check-in flow inside a dialog sized to 80% of the screen width. Tapping the
 * check button starts location updates and arms a 5-second timeout on timeoutHandler. A final fix
 * uploads through CheckinTask. When no final fix has arrived, the handler tries a company Wi-Fi
 * match and otherwise switches to the failure panel, which offers retry-location, check-in-here
 * and photo options. In parallel, CheckListTask fetches today's colleague list to fill three
 * avatar slots and the count line. Upload results and photo requests go back to the caller through
 * CheckinListener.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.LocationBase;
import com.jalvenix.base.LocationBase.LocationContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CheckinContent;
import com.jalvenix.content.CheckinListContent;
import com.jalvenix.content.CheckinListContent.CheckinItemContent;
import com.jalvenix.content.CheckinSettingContent;
import com.jalvenix.content.CheckinSettingContent.AddressContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.IndexCheckListContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CheckinTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

public class CheckinDialog extends Dialog implements
		View.OnClickListener {
	
	/**
	 * Receives each upload outcome and photo requests; it is dereferenced without a null check, so
	 * the caller must supply one.
	 */
	private CheckinListener checkinListener;
	/**
	 * Starts as the item passed to the constructor. buildCheckinItem replaces it before each
	 * upload, and a successful response replaces it with the server's copy, which
	 * showCheckinSuccess then reads.
	 */
	private CheckinListContent.CheckinItemContent checkinItem;
	
	private RelativeLayout checkRoot = null;
	private ImageView shadowRight = null;
	private ImageView shadowLeft = null;
	private ImageView shadowCenter = null;
	private CircleAvatar avatarFirst = null;
	private CircleAvatar avatarSecond = null;
	private CircleAvatar avatarThird = null;
	private TextView firstPersonText = null;
	private TextView secondPersonText = null;
	private TextView thirdPersonText = null;
	private TextView tipText = null;
	private TextView orderText = null;
	private TextView checkBtn = null;
	private ImageView checkWaitAnim;
	private AnimationDrawable checkWaitDrawable = null;
	private RelativeLayout checkBtnRoot = null;
	private ImageView closeBlackImg = null;
	private ImageView closeWhiteImg = null;
	
	private RelativeLayout checkFailRoot = null;
	private TextView failTipText = null;
	private RelativeLayout failAgainRoot = null;
	private TextView locationAgainBtn = null;
	private TextView photoWorkBtn = null;
	private TextView hereCheckBtn = null;
	private AnimationDrawable locationAgainDrawable;
	private AnimationDrawable hereAgainDrawable;
	private ImageView hereAgainWaitAnim;
	private RelativeLayout failHereRoot = null;
	private ImageView failWarmImg = null;
	private ImageView locationAgainWaitAnim;
	
	/**
	 * Three slots matched by index to personTexts; refreshColleagues fills at most indexes 0 to 2.
	 */
	private CircleAvatar[] avatars = null;
	private TextView[] personTexts = null;
	private ImageCache displayOptions = new ImageCache();
	
	/**
	 * Null until CheckListTask gets a valid response; the colleague refresh and the success append
	 * both skip while it is null.
	 */
	private IndexCheckListContent indexCheckList;
	private Window window = null;
	private GroupsBaseActivity activity = null;
	
	private LocationBase locationService = null;
	private WifiInfo wifiInfo = null;
	/**
	 * Set only when the location callback reports a final fix; its presence makes the click paths
	 * upload straight away and makes buildCheckinItem send is_force "0".
	 */
	private LocationContent mandatoryLocation = null;
	/**
	 * Best fix seen so far, chosen by distance to the nearest check-in address; it supplies the
	 * coordinates sent on upload.
	 */
	private LocationContent currentLocation = null;
	/**
	 * Company attendance config, left null when the current user has no company info or no config;
	 * the Wi-Fi and address checks then treat it as nothing configured.
	 */
	private CheckinSettingContent checkinSetting = null;
	/**
	 * Non-null only while an upload is in flight; doCheckin ignores calls until onResult clears
	 * it, so one request runs at a time.
	 */
	private CheckinTask checkinTask = null;
	
	private final static String checkInTypeWifi = "CHECK_IN_TYPE_WIFI";
	private final static String checkInTypeLocation = "CHECK_IN_TYPE_LOCATION";
	/**
	 * Holds the label text of the failure-panel button last tapped, compared by exact string to
	 * decide which buttons to re-enable after a failed attempt; empty until one is tapped.
	 */
	private String checkType = "";
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the dialog.
	 * Message 0 is the single event it handles, either posted 5 seconds after a location request
	 * or sent at once by a non-final fix.
	 */
	private Handler timeoutHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// A matching company Wi-Fi lets the check-in go ahead without a usable location fix.
			if(isWifiMatched())
			{
				doCheckin(checkInTypeWifi);
				return;
			}
			else
			{
				showLocationFailure();
			}
			
		}
	};
	
	/**
	 * The activity must be a GroupsBaseActivity, because initDialog casts it.
	 */
	public CheckinDialog(Activity activity, CheckinListener checkinListener, CheckinListContent.CheckinItemContent checkInItemContent) {
		super(activity, R.style.dialog);
		this.checkinListener = checkinListener;
		this.checkinItem = checkInItemContent;
		initDialog(activity);
	}
	
	/**
	 * Builds a fresh item from the current user, the device and the best fix, replacing any item
	 * already held. is_force is "0" once a final fix exists and "1" otherwise. Coordinates are
	 * left unset when there is no fix, for example on the Wi-Fi path.
	 */
	private void buildCheckinItem()
	{
		checkinItem = new CheckinListContent.CheckinItemContent();
		
		checkinItem.setType("1");
		checkinItem.setUpload_type("on");
		checkinItem.setUser_id(GroupsBaseActivity.currentUser.getId());
		checkinItem.setCompany_id(GroupsBaseActivity.currentUser.getCom_info().getId());
		// Stamps the local time in the device's default time zone at the moment of the upload.
		checkinItem.setTime(DateTime.now(TimeZone.getDefault()).format("YYYY-MM-DD hh:mm:ss"));
		checkinItem.setDevice_name(GroupsHelper.getDeviceModel());
		checkinItem.setDevice_no(GroupsHelper.getAndroidId());
		if (mandatoryLocation != null) {
			checkinItem.setIs_force("0");
		} else {
			checkinItem.setIs_force("1");
		}
		if (currentLocation != null) {
			checkinItem.setLng("" + currentLocation.getLongitude());
			checkinItem.setLat("" + currentLocation.getLatitude());
			checkinItem.setLocation(currentLocation.getAddress());
		}
	}
	
	/**
	 * Must run after setContentView and after the activity field is assigned, because it looks up
	 * views and reads drawables through the activity. The animation drawables are attached here
	 * but only start on click.
	 */
	private void bindViews() {
		checkRoot = (RelativeLayout) findViewById(R.id.index_check_root);
		avatarFirst = (CircleAvatar) findViewById(R.id.avatar_first);
		avatarSecond = (CircleAvatar) findViewById(R.id.avatar_second);
		avatarThird = (CircleAvatar) findViewById(R.id.avatar_three);
		firstPersonText = (TextView) findViewById(R.id.first_person);
		secondPersonText = (TextView) findViewById(R.id.second_person);
		thirdPersonText = (TextView) findViewById(R.id.three_person);
		shadowRight = (ImageView) findViewById(R.id.shadow_right);
		shadowCenter = (ImageView) findViewById(R.id.shadow_center);
		shadowLeft = (ImageView) findViewById(R.id.shadow_left);
		tipText = (TextView) findViewById(R.id.index_tip_text);
		orderText = (TextView) findViewById(R.id.index_order_text);
		checkBtn = (TextView) findViewById(R.id.index_check_btn);
		checkBtnRoot = (RelativeLayout) findViewById(R.id.index_check_btn_root);
		checkWaitDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.index_check_wait_anim_red);
		checkWaitAnim = (ImageView) findViewById(R.id.index_check_wait_anim);
		checkWaitAnim.setVisibility(View.GONE);
		checkWaitAnim.setImageDrawable(checkWaitDrawable);
		checkBtnRoot.setOnClickListener(this);
		
		closeBlackImg = (ImageView) findViewById(R.id.index_close_img_black);
		closeBlackImg.setOnClickListener(this);
		closeWhiteImg = (ImageView) findViewById(R.id.index_close_img_white);
		closeWhiteImg.setOnClickListener(this);
		
		checkFailRoot = (RelativeLayout) findViewById(R.id.index_check_fail_root);
		failTipText = (TextView) findViewById(R.id.index_tip_fail_text);
		
		failAgainRoot = (RelativeLayout) findViewById(R.id.index_fail_again_root);
		failAgainRoot.setOnClickListener(this);
		locationAgainBtn = (TextView) findViewById(R.id.index_location_again_btn);
		photoWorkBtn = (TextView) findViewById(R.id.index_photo_work_btn);
		photoWorkBtn.setOnClickListener(this);
		
		hereCheckBtn = (TextView) findViewById(R.id.index_check_here_btn);
		locationAgainDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.index_check_wait_anim_blue);
		hereAgainDrawable = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.index_check_wait_anim_blue);
		failHereRoot = (RelativeLayout) findViewById(R.id.index_fail_here_root);
		failHereRoot.setOnClickListener(this);
		hereAgainWaitAnim = (ImageView) findViewById(R.id.index_here_again_wait_anim);
		hereAgainWaitAnim.setImageDrawable(hereAgainDrawable);
		hereAgainWaitAnim.setVisibility(View.GONE);
		failWarmImg = (ImageView) findViewById(R.id.index_fail_warm_img);
		locationAgainWaitAnim = (ImageView) findViewById(R.id.index_location_again_wait_anim);
		locationAgainWaitAnim.setImageDrawable(locationAgainDrawable);
		locationAgainWaitAnim.setVisibility(View.GONE);
		
		avatars = new CircleAvatar[] { avatarFirst, avatarSecond, avatarThird };
		personTexts = new TextView[] { firstPersonText, secondPersonText,
				thirdPersonText };
		// Seeds the count line with zero until refreshColleagues writes the server total.
		orderText.setText(Html.fromHtml("\u5df2\u6709 <font color=#4385f5>" + "0"
				+ "</font> \u4f4d" + "\u540c\u4e8b" + "\u6253\u5361\u4e0a\u73ed\uff0c\u8d76\u5feb\u6253\u5361\u5427\uff01"));
	}
	
	/**
	 * Each call creates a new LocationBase whose callback can fire several times. A null result is
	 * ignored. A later fix replaces the stored one only when it is nearer: with a stored fix 300 m
	 * from the nearest address and a new one 120 m away, the new one is kept.
	 */
	private void requestLocation()
	{
		locationService = new LocationBase(activity, true, true, true, new LocationBase.LocationCallback() {
			
			@Override
			public void onLocationResult(LocationContent content, boolean isFinal) {
				if(content == null)
				{
					return;
				}
				if(currentLocation == null)
				{
					currentLocation = content;
				}
				else
				{
					// keep whichever location is closer to a check-in address
					int currentDistance = GroupsHelper.getNearestCheckinDistance("" + currentLocation.getLatitude(), "" + currentLocation.getLongitude());
					int newDistance = GroupsHelper.getNearestCheckinDistance("" + content.getLatitude(), "" + content.getLongitude());
					if(newDistance < currentDistance)
					{
						currentLocation = content;
					}
				}
				
				// Only a final result fixes the location used for the upload; before that,
				// currentLocation can still improve.
				if(isFinal)
				{
					mandatoryLocation = currentLocation;
				}
				
				// Cancels the pending 5-second timeout, so each callback decides the next step by
				// itself.
				timeoutHandler.removeMessages(0);
				
				if(mandatoryLocation != null)
				{
					doCheckin(checkInTypeLocation);
				}
				else
				{
					// A non-final fix posts message 0 straight away, so the Wi-Fi check or the
					// failure panel runs now instead of after the timeout.
					timeoutHandler.sendEmptyMessage(0);
				}
			}
		});
	}
	
	/**
	 * Sets window width from the screen width, for example 1080 px gives 864 px. It then reads the
	 * attendance config, binds views and starts the colleague fetch. Back cancels the dialog, but
	 * an outside touch does not.
	 */
	private void initDialog(Activity activity) {
		
		View dlgView = LayoutInflater.from(activity).inflate(R.layout.dialog_index_checking, null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(dlgView);
		this.activity = (GroupsBaseActivity) activity;
		window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		
		int screenWidth = GroupsHelper.getScreenWidth(this.activity, 0);
		lp.width = (int) (screenWidth * 0.8F);
		window.setAttributes(lp);
		
		if(GroupsBaseActivity.currentUser.getCom_info() != null && GroupsBaseActivity.currentUser.getCom_info().getAtd_config() != null)
		{
			checkinSetting = GroupsBaseActivity.currentUser.getCom_info().getAtd_config();
		}
		
		bindViews();
		// The fetch runs asynchronously; its result may arrive before or after the user taps
		// check.
		loadCheckList();
		
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
	}
	
	private void loadCheckList() {
		CheckListTask checkListTask = new CheckListTask();
		checkListTask.execute();
	}
	
	/**
	 * Wi-Fi details are attached only for the Wi-Fi type and only when isWifiMatched has already
	 * stored connection info.
	 */
	private void doCheckin(String type)
	{
		buildCheckinItem();
		
		if(type.equals(checkInTypeWifi))
		{
			if(wifiInfo != null)
			{
				CheckinSettingContent.WifiContent wifiContent = new CheckinSettingContent.WifiContent();
				wifiContent.setSsid(wifiInfo.getSSID());
				wifiContent.setBssid(wifiInfo.getBSSID());
				checkinItem.setWifi(wifiContent);
				checkinItem.setWifi_mac(wifiContent.getBssid());
				checkinItem.setWifi_name(wifiContent.getSsid());
			}
			
		}
		
		if(checkinTask == null)
		{
			checkinTask = new CheckinTask(checkinItem);
			checkinTask.setListener(new TaskListener()
			{

				@Override
				public void onResult(BaseContent result) {
					// Location updates stop once the server answers, whether it reports success or
					// failure.
					locationService.release();
					
					checkinTask = null;
					if (GroupsHelper.checkResponse(result, activity, false) == true) {
						// The server's copy replaces the local item, so its duty rank and streak
						// feed showCheckinSuccess.
						checkinItem = ((CheckinContent) result).getData();
						GroupDataService.getInstance().setCheckinItem(checkinItem);
						GroupsHelper.showToast("\u6253\u5361\u6210\u529f", 10);
						if (indexCheckList != null) {
							// Appends the new check-in locally so the avatar row can include this
							// user without a refetch.
							indexCheckList.getData().getUser_list().add(checkinItem);
						}
						refreshColleagues();
						if (checkinItem != null) {
							showCheckinSuccess();
						}
						
						checkinListener.onCheckinResult(true);
					} else {
						GroupsHelper.showToast("\u6253\u5361\u5931\u8d25", 10);
						
						checkBtnRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_red);
						// Restores the idle label that the check-button click compares against, so
						// the next tap retries the check-in.
						checkBtn.setText("\u7acb\u5373\u6253\u5361");
						checkWaitDrawable.stop();
						checkWaitAnim.setVisibility(View.GONE);
						locationAgainWaitAnim.setVisibility(View.GONE);
						
						checkinListener.onCheckinResult(false);
						
						// Re-enables the failure-panel buttons that were greyed when the retry
						// started, chosen by which button began it.
						if(checkType.equals("\u91cd\u65b0\u5b9a\u4f4d"))
						{
							locationAgainBtn.setText("\u91cd\u65b0\u5b9a\u4f4d");
							locationAgainWaitAnim.setVisibility(View.GONE);
							hereCheckBtn.setTextColor(0xff4385f5);
							failHereRoot.setEnabled(true);
							photoWorkBtn.setTextColor(0xff4385f5);
							photoWorkBtn.setEnabled(true);
							failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
							photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
						}
						else if(checkType.equals("\u5728\u6b64\u4f4d\u7f6e\u6253\u5361"))
						{
							hereCheckBtn.setText("\u5728\u6b64\u4f4d\u7f6e\u6253\u5361");
							hereAgainWaitAnim.setVisibility(View.GONE);
							locationAgainBtn.setTextColor(0xff4385f5);
							locationAgainBtn.setEnabled(true);
							failAgainRoot.setEnabled(true);
							photoWorkBtn.setTextColor(0xff4385f5);
							photoWorkBtn.setEnabled(true);
							failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
							photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
						}
					}
					
				}
				
				@Override
				public void onStart() {
				}
			});
			
			checkinTask.executeTask();
		}
	}
		
	/**
	 * Switches to the failure panel and stops location updates. The retry-location button is
	 * greyed when the company has no check-in addresses. With addresses and a fix, the tip carries
	 * the distance to the nearest one. Without a fix, check-in-here is greyed, because its click
	 * uploads only when a fix exists.
	 */
	private void showLocationFailure() {
		failHereRoot.setVisibility(View.VISIBLE);
		failAgainRoot.setVisibility(View.VISIBLE);
		locationAgainBtn.setTextColor(0xff4385f5);
		hereCheckBtn.setTextColor(0xff4385f5);
		
		checkRoot.setVisibility(View.GONE);
		checkFailRoot.setVisibility(View.VISIBLE);
		locationService.release();
		// Default tip, replaced below depending on the address list and whether a fix exists.
		String tipText = "\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u8003\u52e4\u5730\u70b9\uff0c\u8bf7\u5c1d\u8bd5\u62cd\u7167\u8bf4\u660e\u3002";
		
		ArrayList<AddressContent> companyAddressList = checkinSetting == null ? null : checkinSetting.getCompany_address_list();
		if (companyAddressList == null || checkinSetting.getCompany_address_list().isEmpty()) {
			tipText = "\u8fd8\u6ca1\u6709\u8bbe\u7f6e\u8003\u52e4\u5730\u70b9\uff0c\u8bf7\u5c1d\u8bd5\u62cd\u7167\u8bf4\u660e\u3002";
			failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			locationAgainBtn.setTextColor(0xffcccccc);
			failAgainRoot.setEnabled(false);
		}
		else
		{
			// The tip embeds the distance in metres to the nearest check-in address, as computed
			// by getNearestCheckinDistance.
			if(currentLocation != null)
			{
				int d = GroupsHelper.getNearestCheckinDistance("" + currentLocation.getLatitude(), "" + currentLocation.getLongitude());
				tipText = "\u5f53\u524d\u4f4d\u7f6e\u8ddd\u79bb\u529e\u516c\u5ba4" + d + "\u7c73\uff0c\u53ef\u80fd\u662f\u7531\u4e8e\u7cfb\u7edf\u9020\u6210\u7684\u4f4d\u7f6e\u8bef\u5dee\uff0c\u8bf7\u5c1d\u8bd5\u91cd\u65b0\u5b9a\u4f4d\u6216\u62cd\u7167\u8bf4\u660e\u3002";
			}
			else if ((checkinSetting.getCompany_address_list() == null || checkinSetting.getCompany_address_list().isEmpty()) && indexCheckList == null)
			{
				failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
				locationAgainBtn.setTextColor(0xffcccccc);
				failAgainRoot.setEnabled(false);
				failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
				hereCheckBtn.setTextColor(0xffcccccc);
				failHereRoot.setEnabled(false);
			}
			else
			{
				failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
				hereCheckBtn.setTextColor(0xffcccccc);
				failHereRoot.setEnabled(false);
				tipText = "\u5b9a\u4f4d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u4e0b\u60a8\u7684\u624b\u673a\u662f\u5426\u5f00\u542f\u5b9a\u4f4d\u670d\u52a1\u6216\u8fde\u63a5\u5230\u7f51\u7edc?";
			}
		}
		failTipText.setText(tipText);
		locationAgainWaitAnim.setVisibility(View.GONE);
		locationAgainBtn.setText("\u91cd\u65b0\u5b9a\u4f4d");
		
		// Undoes the greying done by the retry button that led here, so the user can pick another
		// option.
		if(checkType.equals("\u91cd\u65b0\u5b9a\u4f4d"))
		{
			locationAgainBtn.setText("\u91cd\u65b0\u5b9a\u4f4d");
			locationAgainWaitAnim.setVisibility(View.GONE);
			hereCheckBtn.setTextColor(0xff4385f5);
			failHereRoot.setEnabled(true);
			photoWorkBtn.setTextColor(0xff4385f5);
			photoWorkBtn.setEnabled(true);
			failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
			photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
		}
		else if(checkType.equals("\u5728\u6b64\u4f4d\u7f6e\u6253\u5361"))
		{
			hereCheckBtn.setText("\u5728\u6b64\u4f4d\u7f6e\u6253\u5361");
			hereAgainWaitAnim.setVisibility(View.GONE);
			locationAgainBtn.setTextColor(0xff4385f5);
			locationAgainBtn.setEnabled(true);
			photoWorkBtn.setTextColor(0xff4385f5);
			photoWorkBtn.setEnabled(true);
			failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
			photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
		}
		// Runs last so it overrides the re-enabling above: without a fix, check-in-here stays
		// greyed.
		if(currentLocation == null)
		{
			failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			hereCheckBtn.setTextColor(0xffcccccc);
			failHereRoot.setEnabled(false);
		}
	}
	
	/**
	 * Fills the success panel. The percentage is the share of other group members ranked after
	 * this user: 11 members at rank 3 gives (11 − 3) / 10 = 0.8, shown as 80. A group of one gives
	 * 100. The button label changes, so the next tap on it dismisses the dialog.
	 */
	private void showCheckinSuccess() {
		tipText.setText("\u6253\u5361\u6210\u529f");

		String what = checkinItem.getToday_duty_rank();
		float more = 0;
		// share of colleagues who checked in later than this user
		if (GroupDataService.getInstance().getGroupUserCount() - 1 == 0) {
			more = 1;
		} else {
			// A rank that does not parse as an integer counts as 0.
			more = (float) (GroupDataService.getInstance().getGroupUserCount() - GroupsHelper.parseIntOr(checkinItem.getToday_duty_rank(), 0))
					/ (GroupDataService.getInstance().getGroupUserCount() - 1);
		}
		more *= 100;
		// Keeps the digits before the decimal point of the float's string form, for example "80.0"
		// becomes 80.
		int moreStr = GroupsHelper.parseIntOr(("" + more).split("[.]")[0], 0);
		String orderTextString = "\u4eca\u65e5\u6392\u540d <font color=#4385f5>"
				+ what
				+ "</font>"
				+ " \uff0c\u8d85\u8fc7\u4e86\u5168\u516c\u53f8"
				+ " <font color=#4385f5>"
				+ moreStr
				+ "%</font> \u7684"
				+ "\u540c\u4e8b"
				+ "\uff0c\u5df2\u8fde\u7eed <font color=#4385f5>"
				+ checkinItem.getKeep_normal_day()
				+ "</font>" + " \u5929\u6ca1\u6709\u8fdf\u5230\uff0c\u8bf7\u518d\u63a5\u518d\u5389! ";
		orderText.setText(Html.fromHtml(orderTextString));

		checkBtnRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_blue);
		checkBtn.setText("\u5f00\u542f\u65b0\u7684\u4e00\u5929");
		checkBtn.setTextColor(0xff4385f5);
		checkWaitDrawable.stop();
		checkWaitAnim.setVisibility(View.GONE);
		
		// Returns from the failure panel to the main panel, since success can follow a retry
		// started there.
		checkRoot.setVisibility(View.VISIBLE);
		checkFailRoot.setVisibility(View.GONE);
		locationAgainWaitAnim.setVisibility(View.GONE);
	}
	
	/**
	 * Fills up to three slots from the start of the server list, loading an avatar only when the
	 * user is known and has a non-empty avatar path. The count line uses the server's total_count,
	 * not the list size.
	 */
	private void refreshColleagues() {
		if (indexCheckList == null) {
			return;
		}
		ArrayList<CheckinItemContent> colleagueList = indexCheckList.getData()
				.getUser_list();
		ImageLoader imageLoader = ImageLoader.getInstance();
		GroupDataService dataService = GroupDataService.getInstance();
		if (colleagueList != null && colleagueList.size() > 0) {
			for (int i = 0; i < colleagueList.size(); i++) {
				GroupUser user = dataService.getUserById(colleagueList.get(i).getUser_id());
				if (user != null && !user.getAvatar().equals("")) {
					imageLoader.displayDisk(user.getAvatar(), avatars[i], DefaultBitmaps.getAvatarNull(), displayOptions);
				}
				personTexts[i].setText(colleagueList.get(i).getNickname());
				// Stops after index 2 because only three avatar and name views exist.
				if (i == 2) {
					break;
				}
			}
			String orderTextString = "\u5df2\u6709 <font color=#4385f5>"
					+ indexCheckList.getData().getTotal_count()
					+ "</font>" + " \u4f4d"
					+ "\u540c\u4e8b"
					+ "\u6253\u5361\u4e0a\u73ed\uff0c\u8d76\u5feb\u6253\u5361\u5427\uff01";
			orderText.setText(Html.fromHtml(orderTextString));
		}
	}
	
	/**
	 * Only when Wi-Fi is enabled: it stores the connection info in wifiInfo for doCheckin and asks
	 * the config whether its SSID and BSSID are registered. It returns false when Wi-Fi is off or
	 * no config is loaded.
	 */
	protected boolean isWifiMatched() {
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			wifiInfo = wifiManager.getConnectionInfo();
			
			CheckinSettingContent.WifiContent wifiContent = new CheckinSettingContent.WifiContent();
			wifiContent.setBssid(wifiInfo.getBSSID());
			wifiContent.setSsid(wifiInfo.getSSID());
			
			if (checkinSetting != null && checkinSetting.hasWifi(wifiContent)) {
				return true;
			} 
		}
		return false;
	}
	
	/**
	 * Fetches today's ranking list off the UI thread and applies it in onPostExecute on the UI
	 * thread.
	 */
	private class CheckListTask extends AsyncTask {

		private IndexCheckListContent checkList = null;

		@Override
		protected Object doInBackground(Object... params) {
			checkList = GroupApi.getDutyTodayRank();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (GroupsHelper.checkResponse(checkList, activity, false) == true) {
				indexCheckList = checkList;
				refreshColleagues();
				// When the dialog already holds an item and no upload is pending, it opens
				// straight into the success state once the list arrives.
				if (checkinItem != null && checkinTask == null) {
					showCheckinSuccess();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	private String photoPath = "";
	/**
	 * Names the photo file by the current time in milliseconds under the image directory and
	 * starts the camera with request code 8. The result arrives at the activity, not this dialog,
	 * which is why onClick passes the path to the listener.
	 */
	public void takePhoto()
	{
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(new File(photoPath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, 8);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId())
		{
		case R.id.index_check_btn_root:
		{
			// When the upgrade-dialog helper returns false, this dialog closes instead of checking
			// in.
			if(!GroupsHelper.showProfessionalUpgradeDialog(activity, ""))
			{
				this.dismiss();
			}
			else
			{
				// The label decides the action: the idle label starts a check-in, and any other
				// label, such as the in-progress or success text, dismisses the dialog.
				if(checkBtn.getText().toString().equals("\u7acb\u5373\u6253\u5361"))
				{
					checkWaitAnim.setVisibility(View.VISIBLE);
					checkWaitDrawable.start();
					checkBtn.setText("\u6253\u5361\u4e2d");
					requestLocation();
					// Gives location 5 seconds before the Wi-Fi or failure path runs.
					timeoutHandler.sendEmptyMessageDelayed(0, 5000);
				}
				else
				{
					this.dismiss();
				}
			}
		}
		break;
		
		case R.id.index_close_img_black:
			this.dismiss();
			break;
			
		case R.id.index_close_img_white:
			this.dismiss();
			break;
			
		case R.id.index_fail_again_root:
		{
			checkType = "\u91cd\u65b0\u5b9a\u4f4d";
			locationAgainWaitAnim.setVisibility(View.VISIBLE);
			locationAgainDrawable.start();
			locationAgainBtn.setText("\u5b9a\u4f4d\u4e2d");
			// Greys the other two options while locating so only one attempt runs; the failure
			// handling re-enables them.
			failHereRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			hereCheckBtn.setTextColor(0xffcccccc);
			photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			photoWorkBtn.setTextColor(0xffcccccc);
			failHereRoot.setEnabled(false);
			photoWorkBtn.setEnabled(false);
			
			// A final fix from an earlier attempt is reused without locating again.
			if(mandatoryLocation != null)
			{
				doCheckin(checkInTypeLocation);	
				break;
			}
			requestLocation();
			timeoutHandler.sendEmptyMessageDelayed(0, 5000);
		}
		break;
		
		case R.id.index_fail_here_root:
			checkType = "\u5728\u6b64\u4f4d\u7f6e\u6253\u5361";
			hereCheckBtn.setText("\u6253\u5361\u4e2d");
			hereAgainWaitAnim.setVisibility(View.VISIBLE);
			hereAgainDrawable.start();
			failAgainRoot.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			failAgainRoot.setEnabled(false);
			locationAgainBtn.setTextColor(0xffcccccc);
			photoWorkBtn.setBackgroundResource(R.drawable.index_chekc_btn_bg_gray);
			photoWorkBtn.setEnabled(false);
			photoWorkBtn.setTextColor(0xffcccccc);
			// Without a fix nothing is uploaded; showLocationFailure greys this button in that
			// case.
			if (currentLocation != null) {
				doCheckin(checkInTypeLocation);
			}
			break;
			
		case R.id.index_photo_work_btn:
			takePhoto();
			// Hands the photo path, the current item and both locations to the caller, which
			// completes the photo check-in.
			checkinListener.onPhotoRequested(photoPath, checkinItem, mandatoryLocation, currentLocation);
			break;
		
		default: break;
		}
	}
	
	/**
	 * Callbacks to the hosting screen. onCheckinResult fires once per server response, and
	 * onPhotoRequested fires after the camera has been launched.
	 */
	public interface CheckinListener
	{
		public void onPhotoRequested(String photoPath, CheckinListContent.CheckinItemContent checkinItem, LocationBase.LocationContent originalLocation, LocationBase.LocationContent currentLocation);
		public void onCheckinResult(boolean successful);
	}
}
