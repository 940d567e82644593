/*
 * Hosts a single-page home screen, a today view, whose list can be pulled down to reveal a search
 * cover with an app list. A pull starting at the top of the list drives the cover's offset and
 * transparency in dispatchTouchEvent, and the back key or a short pull removes the cover again.
 * One Handler runs three self-repeating timers that refresh the today page; they are started in
 * onCurrentUserChanged and stopped in onPause, together with a shake listener that opens voice
 * input. Static fields share the cover state and the default group, project and customer for new
 * tasks with other screens and static helpers.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.SearchFragment;
import com.jalvenix.activity.fragment.SmartCoverTodayFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.GuideHelper;
import com.jalvenix.base.ActivityDataLoader;
import com.jalvenix.base.TimeFormatter;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.BusinessCardScanner;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.ShakeDetector;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.JobDetailResultContent;
import com.jalvenix.content.ProjectListContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.WorkBoardMyNowContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.PresentationDialog;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.LocationNetTask;
import com.jalvenix.task.ThreeStringNetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.valmedor.www.AppExitHelper;
import com.intsig.BCR_Service_SDK.BCR_Service;
import com.raldatra.TimeParser;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.List;

public class SmartCoverActivity extends GroupsBaseActivity {

	public static final String TAG = "SmartCoverActivity";

	/**
	 * Holds fragment classes rather than instances; setupCoverPager adds exactly one, so page 0 is
	 * always the today fragment that the casts elsewhere expect.
	 */
	private ArrayList<Object> pageClasses = new ArrayList<Object>();
	private ShakeDetector shakeDetector;
	private SensorManager sensorManager;
	private ActivityDataLoader lifecycleHelper=new ActivityDataLoader(this, null);

	/**
	 * Time in milliseconds of the last forced data refresh; onCurrentUserChanged compares against
	 * it to refresh at most once every five minutes unless a refresh is explicitly requested.
	 */
	private long lastActiveTime=0;

	// 新建任务时默认的群组ID、项目ID和客户ID
	public static String sourceGroupId;

	/**
	 * Read by handleQuickAction and the voice dialog as the default project for a new task, and
	 * set by rememberLastCreateTask.
	 */
	public static String sourceProjectId;

	public static String sourceCustomerId;

	public static String placeholderText = "";
	public static String placeholderTitle = "";
	/**
	 * Shared with other screens; while true, pull-down tracking is off and the back key only
	 * refreshes the new-button menu.
	 */
	public static boolean isSubPageOpen = false;

    private ViewPager coverPager;
	private TabPagerAdapter pagerAdapter;

	private RelativeLayout coverLayout;

	private String pendingText;

	private VoiceInputDialog voiceInputDialog=null;

	/**
	 * Start point of the current pull gesture, written on ACTION_DOWN and used to measure the drag
	 * distance and its slope on later events.
	 */
	public static float touchDownY = 0;
	public static float touchDownX = 0;
	public static final int STATE_COLLAPSED = 0;
	public static final int STATE_EXPANDED = 1;
	private static final int STATE_HIDDEN = 0;
	private static final int STATE_PEEKING = 1;
	private static final int STATE_FULL = 2;
	/**
	 * Static so it outlives this instance, which is why onDestroy resets it; showCoverFragment and
	 * hideCoverFragment use it to avoid adding or removing the cover twice.
	 */
	public static boolean isCoverShown = false; // 标记封面是否已显示

	/**
	 * Set in onCreate and passed to the slide animation only.
	 */
	private float coverHeightRatio = 0;

	/**
	 * The search cover currently attached to R.id.smart_cover, or null when hidden; most cover
	 * methods return early or do nothing when it is null.
	 */
	private SearchFragment coverFragment=null;
	/**
	 * Pull distance in dp before the cover reacts; the cover is fully open at this value plus 150
	 * dp, which is 200 dp by default.
	 */
	int coverOffsetDp=50;
	
	/**
	 * Adds the last task target to the recent items, choosing by priority: a non-empty customer ID
	 * first, then a non-empty project ID, otherwise the group ID. Null and empty strings are both
	 * treated as absent, and nothing is added when the lookup finds no item.
	 */
	private static void recordCreateTarget() {
		if (GlobalDefine.lastCreateTaskCustomerId != null
				&& !GlobalDefine.lastCreateTaskCustomerId.equals("")) {
			CustomerListContent.CustomerItemContent item = GroupDataService.getInstance()
					.findCustomerById(GlobalDefine.lastCreateTaskCustomerId);
			if (item != null) {
				GroupDataService.getInstance().addRecentItem(item, 3);
			}
		} else if (GlobalDefine.lastCreateTaskProjectId != null
				&& !GlobalDefine.lastCreateTaskProjectId.equals("")) {
			ProjectListContent.ProjectItemContent item = GroupDataService.getInstance()
					.findProject(GlobalDefine.lastCreateTaskProjectId);
			if (item != null) {
				GroupDataService.getInstance().addRecentItem(item, 1);
			}
		} else {
			GroupInfoContent.GroupInfo item = GroupDataService.getInstance()
					.findGroupInfo(GlobalDefine.lastCreateTaskGroupId);
			if (item != null) {
				GroupDataService.getInstance().addRecentItem(item, 2);
			}
		}
	}

	private void showExitConfirm() {
		DialogHelper.createTitledDialog(GroupsBaseActivity.topActivity,"确定退出演示系统?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PresentationDialog.remove();
						new ThreeStringNetTask(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(), SessionManager.getCompanyId()).executeTask();
						SessionManager.setCurrentUser(null, false);
						SessionManager.saveCurrentUser(GroupsBaseActivity.topActivity);
						ActivityLauncher.openInitLogout(GroupsBaseActivity.topActivity);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create().show();
	}

	private String serverTime="";
	
	/**
	 * Message 0 repeats every 500 ms to copy the server time and update the company name. Message
	 * 1 repeats every 60 s to reload the task list. Message 2 repeats every second to show the
	 * time worked so far. Each branch posts itself again, so the schedule and stop helpers remove
	 * pending messages of a kind before posting, to keep a single chain per kind.
	 */
	private Handler timerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			SmartCoverTodayFragment cover = (SmartCoverTodayFragment) pagerAdapter
					.getFragment(0);
			if (msg.what == 0) {
				GroupDataService.getInstance();
				serverTime=GroupDataService.serverTime;
				if (cover != null) {
					cover.updateCompanyName();
				}
				timerHandler.sendEmptyMessageDelayed(0, 500);
			} else if (msg.what == 1) {
				if (cover != null) {
					cover.refreshTaskList();
				}
				timerHandler.sendEmptyMessageDelayed(1, 60000);
			} else if (msg.what == 2) {
				WorksInOneDayContent work = GroupDataService.getInstance().getCurrentWork();
				if (cover != null
						&& cover.getTodayTitleView() != null) {
					// With no current work, or one with an empty ID, the title is cleared. Expired
					// work triggers a list reload instead of a duration.
					if (work == null || work.getId().equals("")) {
						cover.getTodayTitleView().setText("");
					} else {
						if (work.isExpire()) {
							cover.refreshTaskList();
						} else {
							// start_time is in seconds, with 0 as the fallback value, so it is
							// scaled to milliseconds. For example, a start of 1000 s and a clock
							// of 4,600,000 ms give 3,600,000 ms, one hour, to format.
							String workHours = TimeFormatter
									.formatDuration(System.currentTimeMillis()
											- ResponseUtils.parseLongOr(work.getStart_time(), 0L) * 1000);
							cover.getTodayTitleView().setText(
									workHours);
						}
					}
				}
				timerHandler.sendEmptyMessageDelayed(2, 1000);
			}
		};
	};

	/**
	 * Maps a quick-action label to the screen it opens; item must be non-null, and an unknown
	 * label does nothing. Several entries first call a ResponseUtils check and open the screen
	 * only when that check returns true. New tasks start with the shared source group, project and
	 * customer IDs.
	 */
	public static void handleQuickAction(GroupsBaseActivity activity, String item) {
		if (item.equals("发消息")) {
			ActivityLauncher.openSmartCoverTabChatTab(activity,true);
		} else if (item.equals("新任务")) {
			if (ResponseUtils.showProfessionalUpgradeDialog(activity, null)) {
				ActivityLauncher.openCreateTaskWithTimes(activity,sourceGroupId, sourceProjectId, sourceCustomerId, ResponseUtils.getDefaultTaskStartTime(),ResponseUtils.getDefaultTaskEndTime(), true);
			}
		} else if (item.equals("新客户")) {
			if (ResponseUtils.showCrmExpireDialog(activity, "")) {
				ActivityLauncher.openCrmCreateCustomerWithId(activity, "");
			}
		} else if (item.equals("新工作记录")) {
			if (ResponseUtils.showFullUpgradeDialog(activity, "")) {
				ActivityLauncher.openCreateWorkRecord(activity,"","","","","");
			}
		} else if (item.equals("新申请")) {
			ActivityLauncher.openApplicationTemplate(activity);
		} else if (item.equals("新公告")) {
			ActivityLauncher.openCreateAnnouncement(activity);
		} else if (item.equals("新销售机会")) {
			if (ResponseUtils.showCrmExpireDialog(activity, "")) {
				ActivityLauncher.createSalesOpportunityForCustomer(activity, "");
			}
		} else if (item.equals("新邮件")) {
			EmailSender sender = new EmailSender(activity, "", "",
					"");
			sender.startSend();
		} else if (item.equals("更多应用")) {
			ActivityLauncher.openSmartCoverButtonSetting(activity);
		} else if (item.equals("签到")) {
			if (ResponseUtils.showFullUpgradeDialog(activity, "")) {
				ActivityLauncher.openSearchMapForRecord(activity,true);
			}
		}
		else if (item.equals("打考勤")) {
			ActivityLauncher.openCompanyCheckIn(activity);
		}
	}

	/**
	 * Builds a new customer from the fields recognised on a card image and opens the CRM create
	 * screen with it; on failure only a toast is shown.
	 */
	private void recognizeBusinessCard(String path) {
		BusinessCardScanner scanner = new BusinessCardScanner(this);
		scanner.recognizeFile(path, new BusinessCardScanner.ScanCallback() {
			@Override
			public void onScanSuccess(String localPath, List<BCR_Service.b_2> fields) {
				CustomerListContent.CustomerItemContent customer = new CustomerListContent.CustomerItemContent();
				customer.setEmails(new ArrayList<>());
				customer.setPhones(new ArrayList<>());
				customer.setFiles(new ArrayList<>());
				for (int j = 0; j < fields.size(); j++) {
					BCR_Service.b_2 field = fields.get(j);
					// b() is compared with the field label and a() supplies the value. Both mobile
					// and phone labels go into the single phones list.
					if (field.b().equals("姓名")) {
						customer.setName(field.a());
					} else if (field.b().equals("手机") || field.b().equals("电话")) {
						customer.getPhones().add(field.a());
					} else if (field.b().equals("邮件")) {
						customer.getEmails().add(field.a());
					} else if (field.b().equals("公司")) {
						// Company and position values are appended to the current value, each
						// followed by a space, so several fields of the same kind end up joined in
						// one string.
						customer.setCompany_name(customer.getCompany_name() + field.a() + " ");
					} else if (field.b().equals("职称")) {
						customer.setPosition(customer.getPosition() + field.a() + " ");
					}
				}
				// The scanned image is attached to the new customer as a file so it is sent along
				// with the record.
				FileItemContent fileItem = new FileItemContent();
				fileItem.setFile_path(localPath);
				fileItem.setType("1");
				customer.getFiles().add(fileItem);
				customer.setSource_type("2");
				customer.setIs_top_leaders_visible("on");
				ActivityLauncher.openCrmCreateCustomer(SmartCoverActivity.this, customer);
			}

			@Override
			public void onScanFailed() {
				ResponseUtils.showToast("名片识别失败", 10);
			}
		});
	}

	/**
	 * 初始化首页
	 */
	private void setupCoverPager() {
		pageClasses.add(SmartCoverTodayFragment.class);
		// The factory and the page list are set before setAdapter, so the adapter is complete when
		// the pager first asks it for pages. onFragmentInstantiated binds each page back to this
		// activity and the adapter.
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), coverPager);
		TabPagerAdapter.TabFragmentFactory fragmentFactory = new TabPagerAdapter.TabFragmentFactory() {
			@Override
			public void onFragmentInstantiated(TabBaseFragment f, int position) {
				f.bind(SmartCoverActivity.this, null, position,pagerAdapter);
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public TabBaseFragment createFragment(int position) {
				return null;
			}
		};
		pagerAdapter.setFragmentFactory(fragmentFactory);
		pagerAdapter.setPageItems(pageClasses);
		pagerAdapter.selectPage(0);
		coverPager.setAdapter(pagerAdapter);
		// Returning false leaves every touch to the pager's own handling; pull-down detection
		// happens in dispatchTouchEvent instead.
		coverPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	/**
	 * immediately=true reloads the list now and lets the handler repeat it; false waits the first
	 * 60 s.
	 */
	private void scheduleMinuteRefresh(boolean immediately) {
		timerHandler.removeMessages(1);
		if (immediately) {
			timerHandler.sendEmptyMessage(1);
		} else {
			timerHandler.sendEmptyMessageDelayed(1, 60000);
		}
	}

	private void scheduleElapsedTick(long delayMillis) {
		timerHandler.removeMessages(2);
		timerHandler.sendEmptyMessageDelayed(2, delayMillis);
	}

	private void stopStatusPolling() {
		timerHandler.removeMessages(0);
	}

	private void stopMinuteRefresh() {
		timerHandler.removeMessages(1);
	}

	private void stopElapsedTimer() {
		timerHandler.removeMessages(2);
	}


	/**
	 * Puts the tab bar back before removing the fragment, mirroring showCoverFragment; it uses the
	 * same framework FragmentManager that added the cover.
	 */
	private void hideCoverFragment() {
		if (isCoverShown) {
			SmartCoverTabActivity.showTabBar();


			isCoverShown = false;
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(coverFragment);
			transaction.commit();
			coverFragment = null;
		}
	}

	/**
	 * 最近一次创建任务的归集来源
	 * **/
	public static void rememberLastCreateTask() {
		SmartCoverActivity.sourceGroupId=GlobalDefine.lastCreateTaskGroupId;
		SmartCoverActivity.sourceProjectId=GlobalDefine.lastCreateTaskProjectId;
		SmartCoverActivity.sourceCustomerId=GlobalDefine.lastCreateTaskCustomerId;
		AppSettingsStore.putUserCompanyString("LAST_CREATE_TASK_GROUPID",
				GlobalDefine.lastCreateTaskGroupId);
		AppSettingsStore.putUserCompanyString("LAST_CREATE_TASK_PROJECTID",
				GlobalDefine.lastCreateTaskProjectId);
		AppSettingsStore.putUserCompanyString("LAST_CREATE_TASK_CUSTOMERID",
				GlobalDefine.lastCreateTaskCustomerId);
		recordCreateTarget();
	}

	/**
	 * 动态改变封面位置
	 * direction
	 * **/
	public void animateCoverTransition(int direction,View currFragment,View prevFragment,boolean isKeepLast) {
		ResponseUtils.animateCoverSlide(direction,currFragment,prevFragment,coverHeightRatio,
				true, isKeepLast, this,new SmartCoverTabActivity.TabActionListener() {

					@Override
					public void onDismiss() {
						showCoverFragment();
					}

					@Override
					public void onConfirm() {
						moveCoverToOffset(ResponseUtils.dpToPx(coverOffsetDp+150));
					}
				});
	}

	/**
	 * 展开主界面，显示搜索结果
	 * **/
	public void showCoverFragment() {
		if (isCoverShown == false) {
			isCoverShown = true;
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			coverFragment = new SearchFragment(this);
			transaction.add(R.id.smart_cover, coverFragment);
			transaction.commit();
			SmartCoverTabActivity.hideTabBar();
		}
	}


	public void showVoiceInputDialog(){
		// Only non-empty recognised text creates a task draft; the audio lists are copied into new
		// lists before they are attached to it.
		voiceInputDialog = new VoiceInputDialog(this, false, new VoiceInputDialog.CommandListener() {
			@Override
			public void onVoiceResult(String text,ArrayList<String> resource,ArrayList<String> resourceLength) {
				if (!text.equals("")) {
					ArrayList<String> res=new ArrayList<>();
					res.addAll(resource);
					ArrayList<String> resLen=new ArrayList<>();
					resLen.addAll(resourceLength);
					String timeTemp = TimeParser.extractTime(SmartCoverActivity.this,text);
					JobDetailResultContent.JobDetailContent item = new JobDetailResultContent.JobDetailContent();
					item.setContent(text);
					item.setResource(res);
					item.setResource_length(resLen);

					item.setFrom_group_id(sourceGroupId);
					item.setProject_id(sourceProjectId);
					item.setCustomer_id(sourceCustomerId);

					// A time found in the text becomes the start, and the end is one hour later;
					// Spillover carries the hour into the next day, so 23:30 ends at 00:30.
					// Without a time, the default start and end are used.
					if (!timeTemp.equals("")) {
						item.setStart_date(timeTemp);
						item.setEnd_date(new DateTime(timeTemp).plus(0, 0, 0, 1, 0, 0, 0, DateTime.DayOverflow.Spillover).format("YYYY-MM-DD hh:mm:ss"));
					} else {
						item.setEnd_date(ResponseUtils.getDefaultTaskEndTime());
						item.setStart_date(ResponseUtils.getDefaultTaskStartTime());
					}
					ActivityLauncher.openCreateTaskFromDetail(SmartCoverActivity.this, item, true);
				}
			}
		});

		voiceInputDialog.show();
		// Clearing the reference on dismiss lets the shake listener open a new dialog; while one
		// is open, shakes are ignored.
		voiceInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				voiceInputDialog = null;
			}
		});
	}


	/**
	 * top is the pull distance in pixels. While the app list is hidden, it is capped at 200 dp and
	 * converted into the title transparency and the background transparency; reaching 200 dp opens
	 * the app list.
	 */
	public void moveCoverToOffset(float top) {

		if (coverFragment == null) {
			return;
		}
		if (coverFragment.isAppListVisible()==false) {
			if (top > ResponseUtils.dpToPx(coverOffsetDp + 150)) {
				top = ResponseUtils.dpToPx(coverOffsetDp + 150);
			}

			float titleAlpha =top-ResponseUtils.dpToPx(coverOffsetDp);
			coverFragment.setSearchTitleAlpha((int)(titleAlpha/3.0F)- ResponseUtils.dpToPx(50.0F));

			int initialAlpha = 175; // 初始透明度
			int alphaRange = 80;   // 透明度变化范围
			// Background alpha goes from 175 at 50 dp to 255 at 200 dp: a 125 dp pull gives a
			// progress of 0.5 and an alpha of 215. Below 50 dp the progress is negative, for
			// example 0 dp gives 148, so the value is clamped to 0..255.
			float progress = (top - ResponseUtils.dpToPx(coverOffsetDp)) / ResponseUtils.dpToPx(150.0F);
			int currentAlpha = (int) (progress * alphaRange + initialAlpha);

			if (currentAlpha > 255) {
				currentAlpha = 255;
			}
			if (currentAlpha < 0) {
				currentAlpha = 0;
			}

			coverFragment.setBackgroundAlpha(currentAlpha);
		}

		if (top >= ResponseUtils.dpToPx(coverOffsetDp + 150)&&
				coverFragment.isAppListVisible() == false) {
			coverFragment.showAppList();
		}
	}

	/**
	 * Status polling entry point; immediately=true runs the first update now instead of after 500
	 * ms.
	 */
	public void scheduleStatusPolling(boolean immediately) {
		timerHandler.removeMessages(0);
		if (immediately) {
			timerHandler.sendEmptyMessage(0);
		} else {
			timerHandler.sendEmptyMessageDelayed(0, 500);
		}
	}

	@Override
	public void onTitleChanged(String title) {
		pagerAdapter.notifyFragments(title);
	}

	@Override
	public void onCurrentUserChanged(boolean isCurrentUserChanged) {
		lifecycleHelper.onResume();
		long currentTime = System.currentTimeMillis();
		if (GlobalDefine.needRefreshToday || currentTime - lastActiveTime > 5 * 60 * 1000) {
			GlobalDefine.needRefreshToday = false;
			lastActiveTime=currentTime;
			GroupDataService.getInstance().createRefreshTask().executeTask();
			GroupDataService.getInstance().createSyncTask(null).executeTask();
		}
		scheduleStatusPolling(true);
		scheduleMinuteRefresh(false);
		sensorManager.registerListener(shakeDetector,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		if (GroupDataService.getInstance().getCurrentWork() != null) {
			scheduleElapsedTick(10);
		}
	}

	@Override
	public void handleEvent(int id, Object param) {
		super.handleEvent(id, param);
		SmartCoverTodayFragment cover = (SmartCoverTodayFragment) pagerAdapter
				.getFragment(0);
		if (cover != null) {
			cover.onEventReceived(id, param);
		}
	}

	@Override
	public boolean shouldIgnoreEvent(Object param) {
		return super.shouldIgnoreEvent(param);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(isTabFullScreen()){
			return super.dispatchTouchEvent(ev);
		}

		// 当前页列表滑到顶部时，下拉手势展开封面
		if (pagerAdapter != null) {
			boolean currentTabTopVisible=false;
			if(isSubPageOpen==false) {
				if (pagerAdapter.getCurrentFragment() instanceof SmartCoverTodayFragment) {
					currentTabTopVisible = ((SmartCoverTodayFragment) pagerAdapter.getCurrentFragment()).isListAtTop();
				}
			}

			if(currentTabTopVisible){
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownY = ev.getY();
					touchDownX = ev.getX();
				} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					// A move counts as a pull only after 50 dp downward and when it is nearly
					// vertical: horizontal over vertical must be below 0.2, so 20 px across 200 px
					// down (about 0.1) passes but 50 px across (about 0.25) does not. The +1 keeps
					// the divisor non-zero for a move with no vertical change.
					if (ev.getY() - touchDownY > ResponseUtils.dpToPx(coverOffsetDp)) {
						float xy=Math.abs(ev.getX() - touchDownX)/(ev.getY() - touchDownY + 1);
						if(xy<0.2) {
							if(isCoverShown==false) {
								showCoverFragment();
							}
							if(isCoverShown) {
								if(coverFragment.isAppListVisible()==false) {
									moveCoverToOffset(ev.getY() - touchDownY);
									// The event is consumed so the list does not also scroll while
									// the cover follows the finger.
									return true;
								}
							}
						}
					} else {
						// Dragging back within 50 dp removes the cover unless its app list is
						// already open.
						if (coverFragment != null) {
							if(coverFragment.isAppListVisible()==false) {
								hideCoverFragment();
							}
						}
					}
				} else if (ev.getAction() == MotionEvent.ACTION_UP) {
					float xy=Math.abs(ev.getX() - touchDownX)/(ev.getY() - touchDownY + 1);
					// A nearly vertical release more than 145 dp down opens the cover fully. After
					// a 100 ms delay it moves to 205 dp, past the 200 dp limit, so
					// moveCoverToOffset shows the app list.
					if(xy<0.2&& ev.getY() - touchDownY>ResponseUtils.dpToPx(145.0F)) {
						showCoverFragment();
						coverPager.postDelayed(new Runnable() {
							@Override
							public void run() {
								moveCoverToOffset(ResponseUtils.dpToPx(coverOffsetDp+150+5));
							}
						}, 100);
						return true;
					}
					if (coverFragment != null) {
						if(coverFragment.isAppListVisible()==false) {
							hideCoverFragment();
						}
					}
				}
			}else{
				if(currentTabTopVisible || coverFragment==null) {
					hideCoverFragment();
				}
			 }
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// In full-screen job tree mode, every result goes to the today page. Otherwise results are
		// matched by request code and, except for code 22, only when RESULT_OK was returned.
		if(isTabFullScreen()){
			SmartCoverTodayFragment cover = (SmartCoverTodayFragment) pagerAdapter
					.getFragment(0);
			cover.onActivityResult(requestCode, resultCode,
					data);
		} else
		if (requestCode == 77
				&& resultCode == Activity.RESULT_OK) {
			SmartCoverTodayFragment cover = (SmartCoverTodayFragment) pagerAdapter
					.getFragment(0);
			if (cover == null) {
				return;
			}
			cover.onActivityResult(requestCode, resultCode,
					data);
		} else if (requestCode == 8
				&& resultCode == Activity.RESULT_OK) {
			SmartCoverTodayFragment cover = (SmartCoverTodayFragment) pagerAdapter
					.getFragment(0);
			if (cover == null) {
				return;
			}
			cover.onActivityResult(requestCode, resultCode,
					data);
		} else if (requestCode == 62
				&& resultCode == Activity.RESULT_OK) {
			// The card photo path comes back in the intent extra and is passed to business card
			// recognition.
			String path = data.getStringExtra("INTENT_CARD_CAMERA_PATH_KEY");
			recognizeBusinessCard(path);
		} else if (requestCode == 22
				&& resultCode == 6) {
			GlobalDefine.lastCreateTaskGroupId = data
					.getStringExtra("INTENT_GROUP_ID_KEY");
			// An empty group ID from the picker is replaced by "PRIVATE_JOB_ID" before the target
			// is remembered.
			if (GlobalDefine.lastCreateTaskGroupId.equals("")) {
				GlobalDefine.lastCreateTaskGroupId = "PRIVATE_JOB_ID";
			}
			GlobalDefine.lastCreateTaskProjectId = data
					.getStringExtra("INTENT_PROJECT_ID_KEY");
			GlobalDefine.lastCreateTaskCustomerId = data
					.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			rememberLastCreateTask();
		} else if (requestCode == 79
				&& resultCode == Activity.RESULT_OK) {
			if (data == null) {
				return;
			}
			ShenpiCustomValueContent item = (ShenpiCustomValueContent) data
					.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			if (item == null) {
				return;
			}
			// Sends the chosen value and its converted name with a location request. The
			// submitting dialog shown below is dismissed when any result arrives.
			final LocationNetTask task = new LocationNetTask(item.getValue(),ResponseUtils.convertValueName(item.getValue_name()));
			task.setListener(new TaskListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onResult(BaseContent res) {
					dismissProgressDialog();
					if (ResponseUtils.checkResponse(res, SmartCoverActivity.this, false)) {
						ResponseUtils.showToast("操作成功", 10);
						// On success the returned work replaces today's works, with its start time
						// aligned to the server time. The elapsed tick and the list reload then
						// run at once instead of waiting for their next cycle.
						WorkBoardMyNowContent now=(WorkBoardMyNowContent) res;
						now.getData().refreshStartTime(now.getServer_time());
						GroupDataService.getInstance().setTodayWorks(now.getData());
						scheduleElapsedTick(0);
						scheduleMinuteRefresh(true);
					}
				}
			});
			showSubmittingDialog();
			task.requestLocation(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a logged-in user the activity closes before any view or timer is set up.
		if(SessionManager.getCurrentUser()==null) {
			finish();
			return;
		}
		coverHeightRatio = (float)ResponseUtils.getScreenWidth(this, 40) / (float)ResponseUtils.getScreenWidth(this, 0);
		lifecycleHelper.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smart_cover);
		coverLayout = (RelativeLayout) findViewById(R.id.smart_cover);
		// The pager must be found before setupCoverPager, which attaches the adapter to it.
		coverPager = (ViewPager) findViewById(R.id.smart_cover_page);

		setupCoverPager();

		lastActiveTime=System.currentTimeMillis();
		
		GuideHelper.maybeShowGuide(this, null);
		// A shake vibrates for 300 ms and opens voice input, but only when no voice dialog is
		// already open. The listener itself is registered and removed in onCurrentUserChanged and
		// onPause.
		shakeDetector=new ShakeDetector(new ShakeDetector.OnShakeListener() {
			@Override
			public void onShake() {
				if(voiceInputDialog==null) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(300);
					showVoiceInputDialog();
				}
			}
		});
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static cover flag would otherwise stay true for the next instance of this screen.
		if (coverFragment != null) {
			isCoverShown = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSubPageOpen == true) {
				SmartCoverTodayFragment cover = (SmartCoverTodayFragment) pagerAdapter
						.getFragment(0);
				if(cover!=null){
					cover.refreshNewButtonMenu();
				}
				return true;
			}
			if (isCoverShown == true) {
				hideCoverFragment();
				return true;
			}
			if (canGoBackInTab()) {
				return true;
			}
			AppExitHelper.logout(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops all three handler timers and the accelerometer listener started in
		// onCurrentUserChanged.
		lifecycleHelper.onPause();
		stopStatusPolling();
		stopMinuteRefresh();
		stopElapsedTimer();
		sensorManager.unregisterListener(shakeDetector);
	}

	/**
	 * tab布局返回
	 * */
	public boolean canGoBackInTab(){
		boolean handled=false;
		SmartCoverTodayFragment cover = (SmartCoverTodayFragment) pagerAdapter
				.getFragment(0);
		if(cover!=null) {
			handled=cover.closeJobTreeView();
		}
		return handled;
	}

	public RelativeLayout getCoverLayout() {
		return coverLayout;
	}

	/**
	 * 主页面是否处于全屏状态
 	 * */
	public boolean isTabFullScreen(){
		boolean isFullScreen=false;
		SmartCoverTodayFragment cover = (SmartCoverTodayFragment) pagerAdapter
				.getFragment(0);
		if(cover!=null) {
			isFullScreen=cover.hasJobTreeView();
		}
		return isFullScreen;
	}
}
