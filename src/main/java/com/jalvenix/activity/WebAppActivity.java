/*
 * Hosts a web page in a Tencent SDK web view and connects it to native screens. Page scripts call
 * the object registered as NativeInterface; most of its methods post UI work to the main-thread
 * handler, open a picker or another activity, and later send values back through sendResultToJs
 * into NativeMobileModule functions in the page. The field pendingItem carries one value-choosing
 * round trip: getValueToChoose sets it, onActivityResult and the upload callbacks fill it, and the
 * whole item is serialized back to the page. The handler also animates the load progress bar with
 * what 0 messages and times out waits with what timeoutWhat. Comment lists pushed by the page are
 * kept in flowComments, shown in a CommentChatPanel, and kept current from chat events in
 * shouldIgnoreEvent.
 */
package com.jalvenix.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.crm.CrmUserCustomerListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.FileIntentFactory;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UploadCallback;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.base.WeChatShare;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.CommonCommentListContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.FlowCommentListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JSCompanySyncContent;
import com.jalvenix.content.OpenNewViewContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.WebGotoClinetContent;
import com.jalvenix.content.WebViewActionSheetContent;
import com.jalvenix.content.WebViewActionSheetContent.ActionSheetContent;
import com.jalvenix.content.WebViewMobileContent;
import com.jalvenix.content.WebViewMobileContent.MoreContent;
import com.jalvenix.content.WebViewMobileContent.webCommonContent;
import com.jalvenix.custom.ApprovalFilterDialog;
import com.jalvenix.custom.CustomTencentWebView;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.ImagePagerDialog;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.ShareToFriendsDialog;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.net.GroupHttpClient;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileUploadManager;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.valmedor.www.wxapi.WXEntryActivity;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As CommentChatPanel.ChatPanelListener it reacts to the comment panel opening and closing. As the
 * voice controller's listener, set in onCreate, only onPlaybackStopped has a body here, and it
 * tells the page that audio ended.
 */
public class WebAppActivity extends GroupsBaseActivity implements CommentChatPanel.ChatPanelListener, UploadCallback{
	/**
	 * Values of the type field in bridge payloads; hybridCallMobileWithData and callMobileShowView
	 * compare the page's type string against these with equals, so they must match the page's
	 * spelling exactly as written here.
	 */
	private static final String PLAN_TYPE = "planType";
	private static final String PLAN_TIME = "planTime";
	private static final String SHOW_ALERT = "showAlert";
	private static final String SHOW_MB_PROGRESS_HUD = "showMBProgressHUD";
	private static final String SHOW_TOAST = "showToast";
	private static final String SHOW_ACTION_SHEET = "showActionSheet";
	private static final String NEED_SHOW_BACK_BTN = "needShowBackBtn";
	private static final String CLOSE_WEB_VIEW = "closeWebView";
	private static final String VALUE_CHOOSE = "valueChoose";
	private static final String SHOW_COMMENTS = "showComments";
	private static final String GET_GROUP_TREE = "getGroupTree";
	private static final String OPEN_NEW_HTML = "openNewHtml";
	private static final String STOP_CUR_VOICE = "stopCurVoice";
	private static final String UPDATE_DETAIL = "updateDetail";
	private static final String SHOW_LIST_VIEW = "showListView";
	private static final String DISPLAY_FILE = "displayFile";
	private static final String CREATE_BTN_CAN_VISIABLE = "createBtnCanVisiable";
	private static final String MORE_BTN_CAN_VISIABLE = "moreBtnCanVisiable";
	private static final String SET_ORIENTATION = "setOrientation";
	private static final String REMOVE_HANDLE = "removeHandle";
	public static String ACTION_NOTIFY_WEBAPP_DETAIL = "action.notify.webappdetail";

	/**
	 * Set when a child page reports a refresh while this page shows a details list or has received
	 * a hybrid call; goBackOrClose then passes "1" under INTENT_WEB_APP_REFRESH_KEY to the caller,
	 * so the refresh travels one level further up.
	 */
	private boolean needRefresh = false;
	/**
	 * True while the page has hidden the title back button; the hardware back key then restores
	 * the button and calls the page's hideTeam function instead of navigating.
	 */
	private boolean backButtonHidden = false;
	private KeyboardLayout keyboardLayout;
	private CustomTencentWebView webView;
	private View bottomView;
	private ProgressBar progressBar;
	private String webUrl;
	private String webTitle;
	private String webType;
	private String webAppId;
	private VoiceMessageController voicePlayer;

	/**
	 * Item of the value-choosing round trip now open. The picker results in onActivityResult and
	 * the upload callbacks write into it and send it back, so those paths expect an earlier
	 * getValueToChoose call to have set it.
	 */
	private ShenpiCustomItemContent pendingItem;
	private String photoPath;
	private NativeInterface nativeInterface;
	private VoiceInputDialog userPickDialog;
	private WebViewMobileContent webViewData;
	/**
	 * Read from the launching intent. When true, the first comment list that the page pushes
	 * through updateDetailView opens the comment panel; the flag is then cleared so later updates
	 * do not reopen it.
	 */
	private Boolean openChatOnLoad;
	/**
	 * Target value and remaining distance of the progress animation. onProgressChanged sets both,
	 * and each handler tick moves the bar by a tenth of progressStep, at least 1, toward
	 * maxProgress.
	 */
	private int maxProgress = 0;
	private int progressStep = 1;
	/**
	 * Latest comment list pushed by the page. Its runtime class, CommonCommentListContent or the
	 * base class, decides which id and which message-type patterns shouldIgnoreEvent matches
	 * incoming chat events against.
	 */
	private FlowCommentListContent flowComments = null;
	/**
	 * Pending answers for the single-Uri and Uri-array file chooser APIs of the web view; each is
	 * answered once in onActivityResult or handleFileChooserResult and then set back to null.
	 */
	private ValueCallback<Uri> fileCallback = null;
	private ValueCallback<Uri[]> fileCallbackArray = null;
	private CommentChatPanel commentPanel = null;

	private static final int REQUEST_FILE_CHOOSER = 1;
	private static final int REQUEST_FILE_CHOOSER_LOLLIPOP = 2;

	/**
	 * The what code of the timeout message. The progress animation uses what 0, so removeMessages
	 * for one kind never cancels the other.
	 */
	private int timeoutWhat = 1;

	/**
	 * Built without an explicit Looper while the activity is constructed, so its messages run on
	 * the main thread; bridge methods, which the web view calls off the main thread, post their
	 * view changes here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// A timeout fires when no hide call or upload answer arrived within the delay that was
			// armed: the progress dialog is dismissed and the failure toast is shown.
			if (msg.what == timeoutWhat) {
				dismissProgressDialog();
				GroupsHelper.showToast("请求失败", 10);
				return;
			}

			// 进度条每次最少增加1
			int step = progressStep/10;
			step = step==0?1:step;
			// Example: the bar is at 20 and onProgressChanged reports 70, so progressStep is 50
			// and each tick adds 5. Ten ticks 30 ms apart reach 70, and the chain stops there
			// because a new tick is only scheduled while the bar is below maxProgress.
			int newprogress = progressBar.getProgress() + step;
			Log.v("step", newprogress + "");
			progressBar.setProgress(newprogress>maxProgress?maxProgress:newprogress);// 设置当前进度
			// Reaching 100 ends the load. The bar is hidden and reset to 0 so the next load
			// animates from the start, and maxProgress is zeroed so the next reported value counts
			// as a new target.
			if (progressBar.getProgress() >= 100) {
				maxProgress = 0;
				progressBar.setVisibility(View.GONE);// 隐藏进度条
				progressBar.setProgress(0);// 0当前进度
			} else if (progressBar.getProgress() < maxProgress){// 判断当前进度小于最大进度，发送消息
				handler.sendEmptyMessageDelayed(0, 30);
			}
		}
	};

	public class NativeInterface {
		/**
		 * Ids start at 1 because setJsResult treats 0, the fallback for an unparseable id, as no
		 * callback.
		 */
		private int nextCallbackId = 1;
		private HashMap<Integer, JsResultCallback> jsCallbacks = new HashMap<Integer, JsResultCallback>();


		/**
		 * Older string-typed UI commands. For the progress HUD, "show" arms a 15-second timeout
		 * that replaces any earlier one, and any other data cancels it and hides the dialog. An
		 * action sheet is shown only when its data list is non-empty.
		 */
		@JavascriptInterface
		public void callMobileShowView(final String data, final String type) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (type.equals(SHOW_ALERT)) {
							showAlertDialog(data, "");
						} else if (type.equals(SHOW_TOAST)) {
							GroupsHelper.showToast(data, 10);
						} else if (type.equals(SHOW_MB_PROGRESS_HUD)) {
							if (data.equals("show")) {
								handler.removeMessages(timeoutWhat);
								handler.sendEmptyMessageDelayed(timeoutWhat, 15000);
								showProgressDialog("请稍候...");
							} else {
								handler.removeMessages(timeoutWhat);
								dismissProgressDialog();
							}
						} else if (type.equals(SHOW_ACTION_SHEET)) {
							WebViewActionSheetContent ass = JSON.parseObject(data, WebViewActionSheetContent.class);
							if (ass != null && ass.getData() != null && !ass.getData().isEmpty()) {
								showActionSheet(ass);
							}
						} else if (type.equals(NEED_SHOW_BACK_BTN)) {
							if (data.equals("show")) {
								titleLeftButton.setVisibility(View.VISIBLE);
								backButtonHidden = false;
							} else {
								backButtonHidden = true;
								titleLeftButton.setVisibility(View.GONE);
							}
						}
					}
				});
		}

		/**
		 * Returns the page's string under INTENT_WEB_APP_REFRESH_KEY and finishes. The request
		 * code 74 branch of onActivityResult reads this same key and reloads only when the value
		 * is exactly "1".
		 */
		@JavascriptInterface
		public void closeWebView(String json) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_WEB_APP_REFRESH_KEY", json);
			setResult(RESULT_OK, intent);
			finish();
		}

		/**
		 * Shows the right title button with the new-entry label when data is "1"; any other value,
		 * null included, hides the button.
		 */
		@JavascriptInterface
		public void createBtnCanVisiable(final String data) {
			if (data != null && data.equals("1")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						titleRightButton.setVisibility(View.VISIBLE);
						titleRightText.setText("新建");
					}
				});
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						titleRightButton.setVisibility(View.GONE);
					}
				});
			}
		}

		/**
		 * Picks a viewer by type: "pic" or "1" opens the image pager on the single URL, "voice" or
		 * "2" plays the URL remotely, and any other type goes to the file action dialog for http
		 * URLs or to an open intent for local paths, skipped when no intent can be built. These
		 * codes are the same ones uploadImages and uploadAudio assign.
		 */
		@JavascriptInterface
		public void displayFile(String json) {
			final FileItemContent file = JSON.parseObject(json, FileItemContent.class);
			if (file == null) {
				return;
			}
			final String url = file.getFile_url();
			final String name = file.getFile_name();
			final String fileId = file.getFile_id();
			final ArrayList<String> urlList = new ArrayList<>();
			urlList.add(url);

			if (file.getType().equals("pic") || file.getType().equals("1")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						ImagePagerDialog imagePagerDialog = new ImagePagerDialog(GroupsBaseActivity.topActivity);
						imagePagerDialog.showImages(urlList,
								urlList.indexOf(url));
					}
				});
			}
			else if (file.getType().equals("voice") || file.getType().equals("2")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						voicePlayer.playRemote(url, null);
					}
				});
			} else {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (GroupsHelper.isHttpUrl(url)) {
							GroupsBaseActivity.topActivity.showFileActionDialog(url, name, fileId);
						} else {
							Intent intent = FileIntentFactory.createOpenIntent(url);
							if (intent != null) {
								GroupsBaseActivity.topActivity.startActivity(intent);
							}
						}
					}
				});
			}
		}

		/**
		 * Runs on the bridge thread and returns its JSON straight to the calling script. It uses
		 * the same serializer filter as every pendingItem reply.
		 */
		@JavascriptInterface
		public String getGroupTree() {
			ArrayList<GroupInfo> groups = GroupDataService.getInstance().getCachedGroupList();
			GroupInfo companyGroup = GroupDataService.getInstance().getCompanyGroupInfo();
			OrganizationInfoContent companyInfo = UserSession.getCurrentUser().getCom_info();
			JSCompanySyncContent resultData = new JSCompanySyncContent();
			resultData.setCompany_info(companyInfo);
			resultData.setGroups_tree(companyGroup);
			resultData.setGroups_temp(groups);

			return JSON.toJSONString(resultData, new GroupsHelper.EmptyValueFilter());
		}

		/**
		 * Stores the parsed item in pendingItem before any picker opens, because the chosen value
		 * returns later through onActivityResult or an upload callback that writes into this same
		 * object. A payload that fails to parse or has no value does nothing.
		 */
		@JavascriptInterface
		public void getValueToChoose(String json) {
			pendingItem = JSON.parseObject(json, ShenpiCustomItemContent.class);
			if (pendingItem == null || pendingItem.getValue() == null) {
				return;
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					// The type code selects the native chooser. Types 11, 10 and 14 make the same
					// launcher call, 16 makes it with an empty name, and a type with no branch
					// does nothing.
					if (pendingItem.getValue().getType().equals("24")) {
						// Preselects the users whose ids are in values and are still found by
						// GroupDataService; unknown ids are dropped without notice.
						ArrayList<GroupUser> oldSelected = new ArrayList<>();
						if (pendingItem.getValue().getValues() != null && !pendingItem.getValue().getValues().isEmpty()) {
							for (String id : pendingItem.getValue().getValues()) {
								GroupUser user = GroupDataService.getInstance().getUserById(id);
								if (user != null) {
									oldSelected.add(user);
								}
							}
						}
						ActivityLauncher.selectGroupUsers(GroupsBaseActivity.topActivity, 30, "", oldSelected);
					} else if (pendingItem.getValue().getType().equals("15")
							|| pendingItem.getValue().getType().equals("333")) {
						ActivityLauncher.chooseOrganizationWithApprover(GroupsBaseActivity.topActivity, 21, pendingItem.getValue().getValue(), null, pendingItem.getValue_ref4logic());
					} else if (pendingItem.getValue().getType().equals("12")) {
						// With value_ref4logic present, the owner picker gets its option list, the
						// current ids and select_num, or 0 when select_num does not parse. Without
						// it, a user picker opens with the current single value preselected when
						// that value is non-empty and known.
						if (pendingItem.getValue_ref4logic() != null) {
							ArrayList<String> custom_relation = pendingItem.getValue_ref4logic().getUids_opts();
							ArrayList<String> ids = pendingItem.getValue().getValues();
							int num = GroupsHelper.parseIntOr(pendingItem.getValue_ref4logic().getSelect_num(), 0);
							ActivityLauncher.openCrmAddCustomerOwnerWithCount(GroupsBaseActivity.topActivity, 5, custom_relation, ids, num);
						} else if (pendingItem.getValue_ref4logic() == null) {
							ArrayList<GroupUser> oldSelected = new ArrayList<>();
							if (!pendingItem.getValue().getValue().equals("")) {
								GroupUser user = GroupDataService.getInstance().getUserById(pendingItem.getValue().getValue());
								if (user != null) {
									oldSelected.add(user);
								}
							}
							ActivityLauncher.selectGroupUsers(GroupsBaseActivity.topActivity, 20, "", oldSelected);
						}
					} else if (pendingItem.getValue().getType().equals("9")) {
						ActivityLauncher.openCrmUserCustomerList(GroupsBaseActivity.topActivity, currentUser.getId(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_1);
					} else if (pendingItem.getValue().getType().equals("11")) {
						ActivityLauncher.openApplicationChooseRelated(GroupsBaseActivity.topActivity, pendingItem.getValue(), pendingItem.getOptions_ref(), pendingItem.getName());
					} else if (pendingItem.getValue().getType().equals("10")) {
						ActivityLauncher.openApplicationChooseRelated(GroupsBaseActivity.topActivity, pendingItem.getValue(), pendingItem.getOptions_ref(), pendingItem.getName());
					} else if (pendingItem.getValue().getType().equals("14")) {
						ActivityLauncher.openApplicationChooseRelated(GroupsBaseActivity.topActivity, pendingItem.getValue(), pendingItem.getOptions_ref(), pendingItem.getName());
					} else if (pendingItem.getValue().getType().equals("18")) {
						// This code already runs on the main thread, so the nested post only
						// defers the dialog to a later message. The first recorded path and its
						// length are uploaded, and a voice message that is playing is stopped when
						// the dialog opens.
						handler.post(new Runnable() {
							@Override
							public void run() {
								userPickDialog = new VoiceInputDialog(GroupsBaseActivity.topActivity, true, new VoiceInputDialog.CommandListener() {
									@Override
									public void onVoiceResult(String mediaType, ArrayList<String> filePaths, ArrayList<String> length) {
										uploadAudio(filePaths.get(0), length.get(0));
									}
								});
								userPickDialog.show();
								userPickDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										userPickDialog = null;
									}
								});
								if (voicePlayer != null && voicePlayer.isPlaying()) {
									voicePlayer.stopPlayback();
								}
							}
						});
					} else if (pendingItem.getValue().getType().equals("20")) {
						// The flag passed to the map screen is true only when type_extra is "0".
						boolean withPicture = pendingItem.getValue().getType_extra().equals("0");
						ActivityLauncher.openSearchMap(GroupsBaseActivity.topActivity, withPicture);
					} else if (pendingItem.getValue().getType().equals("4")
							|| pendingItem.getValue().getType().equals("19")) {
						// Types 4 and 19 both offer camera and album entries, only 4 adds the
						// attachment entry, and cancel always comes last. showPhotoChooser matches
						// on these exact labels, so the two places must stay identical.
						ArrayList<String> items = new ArrayList<String>();
						items.add("相机");
						items.add("从相册选择");
						if (pendingItem.getValue().getType().equals("4")) {
							items.add("附件");
						}
						items.add("取消");
						showPhotoChooser(items);
					} else if (pendingItem.getValue().getType().equals("16")) {
						ActivityLauncher.openApplicationChooseRelated(GroupsBaseActivity.topActivity, pendingItem.getValue(), pendingItem.getOptions_ref(), "");
					} else if (pendingItem.getValue().getType().equals("5")) {
						showDatePicker(pendingItem);
					} else if (pendingItem.getValue().getType().equals("6")) {
						showDateTimePicker(pendingItem);
					}
				}
			});
		}

		/**
		 * Opens the native screen for an item the page names, or a dial, SMS or mail action for
		 * contact types.
		 */
		@JavascriptInterface
		public void gotoAppView(final String type, String json) {
			final WebGotoClinetContent detail = (WebGotoClinetContent) GroupApi.parseJson(GroupHttpClient.transform(json), WebGotoClinetContent.class);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The call proceeds when the id is non-empty, or, with an empty id, only when
					// type is "location" and both lat and lng are non-empty. Example: type
					// "location", id "", lat "1.5", lng "2" opens the map, while type "client"
					// with an empty id returns.
					if (type == null || detail == null || detail.getId() == null || detail.getId().equals("")) {
						if (type == null || detail == null || !type.equals("location") || detail.getLat().equals("") || detail.getLng().equals("")) {
							return;
						}
					}
					if (type.equals("client")) {
						ActivityLauncher.openCrmCustomerDetail(WebAppActivity.this, detail.getId());
					} else if (type.equals("saletarget")) {
						ActivityLauncher.openCrmSaleTargetDetail(WebAppActivity.this, detail.getId());
					} else if (type.equals("salechance")) {
						ActivityLauncher.openCrmSalesOpportunityDetail(WebAppActivity.this, detail.getId());
					} else if (type.equals("workrecord")) {
						ActivityLauncher.openCrmWorkRecordDetail(WebAppActivity.this, detail.getId());
					} else if (type.equals("tongshi")) {
						GroupUser user = GroupDataService.getInstance().getUserById(detail.getId());
						if (user != null) {
							ActivityLauncher.openUserInfo(WebAppActivity.this, user);
						}
					} else if (type.equals("taskDetail")) {
						ActivityLauncher.openJobDetailWithId(WebAppActivity.this, detail.getId());
					} else if (type.equals("project")) {
						ActivityLauncher.openProjectDetail(WebAppActivity.this, detail.getId());
					} else if (type.equals("group")) {
						ActivityLauncher.openGroupSettingsByType(WebAppActivity.this, detail.getId());
					} else if (type.equals("location")) {
						ActivityLauncher.openUserAMap(WebAppActivity.this, "", detail.getLat(), detail.getLng(), null);
					} else if (type.equals("phone")) {
						showPhoneActionSheet(detail.getId(), "phone");
					} else if (type.equals("cellPhone")) {
						showPhoneActionSheet(detail.getId(), "cellPhone");
					} else if (type.equals("email")) {
						EmailSender mEmailSender = new EmailSender(WebAppActivity.this, "", detail.getId());
						mEmailSender.startSend();
					}
				}
			});
		}

		/**
		 * Main JSON entry of the bridge. It clears and then replaces webViewData, which switches
		 * sendResultToJs to its wrapped reply and makes updateDetailView parse
		 * CommonCommentListContent. The checks run in order, so a detail item with a non-empty id
		 * or lat goes to gotoAppView whatever the type. Only getGroupTree returns data; every
		 * other path returns an empty string.
		 */
		@JavascriptInterface
		public String hybridCallMobileWithData(String jsonparams) {
			webViewData = null;

			String data = GroupHttpClient.transform(jsonparams);
			webViewData = (WebViewMobileContent) GroupApi.parseJson(data, WebViewMobileContent.class);
			if (webViewData == null) {
				return "";
			}

			WebGotoClinetContent detail = webViewData.getDetail_item();
			// This local shadows the pendingItem field; the field itself is set only when
			// getValueToChoose parses the item again.
			ShenpiCustomItemContent pendingItem = webViewData.getCus_item();
			FileItemContent file = webViewData.getFile_item();

			if (detail != null && (!detail.getId().equals("") || !detail.getLat().equals(""))) {
				final String itemjson = JSON.toJSONString(webViewData.getDetail_item());
				gotoAppView(webViewData.getType(), itemjson);
			}
			else if (pendingItem != null && webViewData.getType().equals(VALUE_CHOOSE)) {
				getValueToChoose(JSON.toJSONString(pendingItem));
			}
			else if (webViewData.getComment_item() != null && webViewData.getType().equals(UPDATE_DETAIL)) {
				updateDetailView(JSON.toJSONString(webViewData.getComment_item()));
			}
			else if (webViewData.getType().equals(REMOVE_HANDLE)) {
				// The value must split on underscores into exactly two parts, action then user id:
				// "a_b" removes that entry, while "a_b_c" or "ab" is ignored.
				String value = webViewData.getValue();
				if (!TextUtils.isEmpty(value)) {
					String arr[] = value.split("_");
					if (arr.length == 2) {
						removeHandleItem(arr[0], arr[1]);
					}
				}
			}
			else if (webViewData.getType().equals(SHOW_COMMENTS)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showCommentPanel(flowComments);
					}
				});
			}
			else if (file != null && webViewData.getType().equals(DISPLAY_FILE)) {
				final String itemjson = JSON.toJSONString(file);
				displayFile(itemjson);
			}
			else {
				// Two dispatches follow: first the types that act on value alone, then, only when
				// data has at least one entry, the types that need that list. The two sets of
				// types do not overlap, so at most one action runs.
				String type = webViewData.getType();
				if (type.equals(GET_GROUP_TREE)) {
					return getGroupTree();
				}

				if (type.equals(CLOSE_WEB_VIEW)) {
					closeWebView(webViewData.getValue());
				} else if (type.equals(OPEN_NEW_HTML)) {
					openNewWebView(webViewData.getUrl());
				} else if (type.equals(STOP_CUR_VOICE)) {
					stopCurVoicePlay();
				} else if (type.equals(SHOW_MB_PROGRESS_HUD)) {
					// Here "1" shows the dialog and arms a 30-second timeout, twice the delay used
					// by callMobileShowView; any other value cancels the timeout and hides the
					// dialog.
					if (webViewData.getValue().equals("1")) {
						handler.removeMessages(timeoutWhat);
						handler.sendEmptyMessageDelayed(timeoutWhat, 30000);
						handler.post(new Runnable() {
							@Override
							public void run() {
								showProgressDialog("请稍候...");
							}
						});
					} else {
						handler.removeMessages(timeoutWhat);
						handler.post(new Runnable() {
							@Override
							public void run() {
								dismissProgressDialog();
							}
						});
					}
				} else if (type.equals(NEED_SHOW_BACK_BTN)) {
					final boolean showBack = webViewData.getValue().equals("1");
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (showBack) {
								titleLeftButton.setVisibility(View.VISIBLE);
								backButtonHidden = false;
							} else {
								backButtonHidden = true;
								titleLeftButton.setVisibility(View.GONE);
							}
						}
					});
				} else if (type.equals(SET_ORIENTATION)) {
					applyOrientation(webViewData.getValue());
				} else if (type.equals(CREATE_BTN_CAN_VISIABLE)) {
					createBtnCanVisiable(webViewData.getValue());
				}

				if (webViewData.getData() != null && !webViewData.getData().isEmpty()) {
					// Only the alert and toast types use this first entry; the other types receive
					// the whole list.
					final webCommonContent webCommonContent = webViewData.getData().get(0);
					if (type.equals(PLAN_TYPE)) {
						showPlanTypePicker(webViewData.getData());
					} else if (type.equals(PLAN_TIME)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showPlanTimePicker(webViewData.getValue());
							}
						});
					} else if (type.equals(SHOW_ALERT)) {
						showAlertDialog(webCommonContent.getTitle(), webCommonContent.getDesc());
					} else if (type.equals(SHOW_TOAST)) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								GroupsHelper.showToast(webCommonContent.getTitle(), 10);
							}
						});
					} else if (type.equals(SHOW_ACTION_SHEET)) {
						showActionSheetList(webViewData.getData());
					} else if (type.equals(MORE_BTN_CAN_VISIABLE)) {
						showMoreMenu(webViewData.getValue(), webViewData.getShow_more(), webViewData.getData());
					}
				}
			}
			return "";
		}

		/**
		 * Builds the child URL as baseUrl, flow_id, "/", user id, "/", JWT, and adds "#/deal/"
		 * plus operation_key when base URL, flow_id, operation_key and name are all non-empty. A
		 * base URL whose host differs from this page's opens nothing, and so does an empty base
		 * URL or flow_id. The child keeps this page's webType.
		 */
		@JavascriptInterface
		public void openNewHtml(final String data) {
			final OpenNewViewContent content = JSON.parseObject(data, OpenNewViewContent.class);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!isSameHost(content.getBaseUrl())) {
						return;
					}
					if (!content.getBaseUrl().equals("") && !content.getFlow_id().equals("") && !content.getOperation_key().equals("") && !content.getName().equals("")) {
						String url = content.getBaseUrl() + content.getFlow_id() + "/" + UserSession.getUserId() + "/" + UserSession.getJwt() + "#/deal/" + content.getOperation_key();
						ActivityLauncher.openWebAppWithType(GroupsBaseActivity.topActivity, url, "" ,webType);
					} else if (!content.getBaseUrl().equals("") && !content.getFlow_id().equals("")) {
						String url = content.getBaseUrl() + content.getFlow_id() + "/" + UserSession.getUserId() + "/" + UserSession.getJwt();
						ActivityLauncher.openWebAppWithType(GroupsBaseActivity.topActivity, url, "", webType);
					}
				}
			});
		}

		@JavascriptInterface
		public void openNewWebView(final String url) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ActivityLauncher.openWebApp(GroupsBaseActivity.topActivity, url, "");
				}
			});
	}

		/**
		 * Hands the URL to the system as a VIEW intent; shouldOverrideUrlLoading also sends links
		 * to other hosts here.
		 */
		@JavascriptInterface
		public void openUrl(String url) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			startActivity(intent);
		}

		@JavascriptInterface
		public void removeNeed2handle(String type, String id) {
			removeNeedToHandle(type, id);
		}

		/**
		 * Runs the source as a javascript: URL. A non-null callback is stored under the current
		 * nextCallbackId, which then advances; setJsResult finds it by that number.
		 */
		public void runJs(String jsSource, JsResultCallback callback) {
			if (callback != null) {
				jsCallbacks.put(nextCallbackId, callback);
				nextCallbackId++;
			}
			String jsRunning = "javascript:" + jsSource;
			webView.loadUrl(jsRunning);
		}

		@JavascriptInterface
		public void setClipboardText(String text) {
			GroupsHelper.copyToClipboard(WebAppActivity.this, text, "复制成功");
		}

		/**
		 * Finds the callback by numeric id. A missing or unparseable id gives 0 and returns at
		 * once, and a callback is removed after its first result, so a repeated id does nothing.
		 */
		@JavascriptInterface
		public void setJsResult(String result, String callbackId) {
			int callbackInt = GroupsHelper.parseIntOr(callbackId, 0);
			if (callbackInt == 0) {
				return;
			}
			JsResultCallback callback = jsCallbacks.get(callbackInt);
			if (callback != null) {
				callback.onResult(result);
				jsCallbacks.remove(callbackInt);
			}
		}

		@JavascriptInterface
		public void shareContent(String text) {
			GroupsHelper.showToast(text, 10);
		}

		@JavascriptInterface
		public void shareContentWeixin(String text, String url, String urlTitle) {
			WeChatShare shareWeChat = new WeChatShare(WebAppActivity.this);
			shareWeChat.shareWebpageWithBitmap(BitmapFactory.decodeResource(WebAppActivity.this.getResources(), R.drawable.company_default_icon), url, text, urlTitle, false);
		}

		@JavascriptInterface
		public void shareContentWeixinPYQ(String text, String url, String urlTitle) {
			WeChatShare shareWeChat = new WeChatShare(WebAppActivity.this);
			shareWeChat.shareWebpageWithBitmap(BitmapFactory.decodeResource(WebAppActivity.this.getResources(), R.drawable.company_default_icon), url, text, urlTitle, true);
		}

		@JavascriptInterface
		public void showComments() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showCommentPanel(flowComments);
				}
			});
		}

		@JavascriptInterface
		public void stopCurVoicePlay() {
			if (voicePlayer.isPlaying()) {
				voicePlayer.stopPlayback();
			}
		}

		/**
		 * After a hybrid call has set webViewData the list is parsed as CommonCommentListContent,
		 * otherwise as FlowCommentListContent. Assigning the former to flowComments means it is a
		 * subclass, and shouldIgnoreEvent relies on that runtime class.
		 */
		@JavascriptInterface
		public void updateDetailView(String json) {
			if (webViewData != null) {
				flowComments = JSON.parseObject(json, CommonCommentListContent.class);
			} else {
				flowComments = JSON.parseObject(json, FlowCommentListContent.class);
			}

			if (openChatOnLoad) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						showCommentPanel(flowComments);
					}
				});
				openChatOnLoad = false;
			}
		}

		@JavascriptInterface
		public void shareContent(final String text, String suffix, String url){
			new ShareToFriendsDialog(WebAppActivity.this, suffix, text, url).show();

		}
	}

	/**
	 * Receives the string the page passes to setJsResult for the id under which runJs stored it.
	 */
	public interface JsResultCallback {
		void onResult(String data);
	}

	/**
	 * Opens a date wheel dialog at today. The month is raised by 1 and lowered again, so the
	 * picker gets Calendar's zero-based month. The title follows the selection through the change
	 * listener and is set once after show so it is right before any change; confirming hands
	 * picker and item to DateConfirmListener.
	 */
	private void showDatePicker(final ShenpiCustomItemContent customItem) {
		GregorianCalendar now = new GregorianCalendar();
		int thisyear = now.get(Calendar.YEAR);
		int thismonth = now.get(Calendar.MONTH) + 1;
		int thisdate = now.get(Calendar.DATE);
		
		final DateTimePicker picker = new DateTimePicker(WebAppActivity.this);
		picker.initDateTimeWheels(thisyear, thismonth - 1, thisdate);
		
		final AlertDialog dialog = DialogHelper.createTitledDialog(WebAppActivity.this, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton("确定", new DateConfirmListener(WebAppActivity.this, picker, customItem))
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
		
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute) {
				dialog.setTitle(picker.getDateString());
			}
		});
		dialog.setTitle(picker.getDateString());
	}

	/**
	 * Lists the titles in a drop-down under the right title button and sends back the first item
	 * whose title equals the choice, so with duplicate titles the earlier item wins.
	 */
	final void showOptionPicker(final ArrayList<webCommonContent> listItems) {
		ArrayList<String> choices = new ArrayList<String>();
		for (webCommonContent item : listItems) {
			choices.add(item.getTitle());
		}

		DropDownMenu menu = new DropDownMenu(GroupsBaseActivity.topActivity, choices, new DropDownMenu.OnItemPickedListener() {
			@Override
			public void onItemPicked(Object picked) {
				String spinnerSelected = (String) picked;
				for (webCommonContent item : listItems) {
					if (item.getTitle().equals(spinnerSelected)) {
						sendResultToJs(JSON.toJSONString(item));
						break;
					}
				}
			}
		});
		menu.show(titleRightButton);
	}

	/**
	 * Returns without posting when requirement is null or the list is null or empty; otherwise
	 * ItemTitleUpdater runs on the main thread with these values.
	 */
	private void showMoreMenu(String requirement, MoreContent showMore, final ArrayList<webCommonContent> listItems) {
		if (requirement == null || listItems == null || listItems.isEmpty()) {
			return;
		}

		handler.post(new ItemTitleUpdater(this, requirement, showMore, listItems));
	}

	/**
	 * Only "cellPhone" adds the SMS entry before the call entry, and choices are matched back by
	 * label. ACTION_CALL dials at once and needs the CALL_PHONE permission; the SMS entry opens a
	 * smsto: composer with an empty body.
	 */
	private void showPhoneActionSheet(final String number, String type) {
		ArrayList<String> items = new ArrayList<String>();
		if (type.equals("cellPhone")) {
			items.add("发送短信");
		}
		items.add("拨打电话");
		items.add("取消");
		final CharSequence[] choices = items.toArray(new CharSequence[items.size()]);

		Builder builder = DialogHelper.createTitledDialog(WebAppActivity.this, "");
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence selected = choices[item];
				if (selected.equals("拨打电话")) {
					Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:"+ number));
					startActivity(phoneIntent);
				} else if (selected.equals("发送短信")) {
					Uri smsToUri = Uri.parse("smsto:" + number);
					Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
					mIntent.putExtra("sms_body", "");
					startActivity(mIntent);
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The type picks both the wheel layout and the reply: "year" sends the year alone, "month" a
	 * date formatted by CreateWorkplanActivity.monthFormat, "week" year-month-day without padding
	 * such as Y-3-7, "quarter" year and the picker's month number, and any other type the
	 * dateTimeFormat of CreateWorkplanActivity.calendar rather than a value read from the picker.
	 */
	private void showPlanTimePicker(final String type) {
		final DateTimePicker picker = new DateTimePicker(WebAppActivity.this);

		GregorianCalendar now = new GregorianCalendar();
		int thisyear = now.get(Calendar.YEAR);
		int thismonth = now.get(Calendar.MONTH);
		int thisdate = now.get(Calendar.DATE);

		if (type.equals("year")) {
			picker.initYearMonthDayWheels(thisyear, false);
		} else if (type.equals("month")) {
			picker.initYearMonthDayWheels(thisyear, true);
		} else if (type.equals("quarter")) {
			picker.initQuarterWheels(thisyear);
		} else if (type.equals("week")) {
			picker.initDateWithWeekWheels(thisyear, thismonth);
		} else {
			picker.initDateTimeWheels(thisyear, thismonth, thisdate);
		}

		AlertDialog dialog = DialogHelper.createTitledDialog(GroupsBaseActivity.topActivity, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int year = picker.getYear();
						if (type.equals("year")) {
							sendResultToJs("" + year);
						}
						else if (type.equals("month")) {
							int month = picker.getMonth();
							int day = picker.getDay();
							// The code treats picker.getMonth as one-based and subtracts one for
							// GregorianCalendar's zero-based month field; the time is fixed at
							// midnight.
							GregorianCalendar greg = new GregorianCalendar(year, month-1, day, 0, 0, 0);
							sendResultToJs(CreateWorkplanActivity.monthFormat.format(greg.getTime()));
						}
						else if (type.equals("week")) {
							String weekday = picker.getWeekLabel();
							int date = picker.getDayOfMonth();
							int month = picker.getMonth();
							sendResultToJs(year + "-" + month + "-"+ date);
						}
						else if (type.equals("quarter")) {
							String quarter = picker.getQuarter();
							int month = picker.getMonthNumber();
							sendResultToJs(year + "-" + month);
						}
						else {
							sendResultToJs(CreateWorkplanActivity.dateTimeFormat.format(CreateWorkplanActivity.calendar.getTime()));
						}
					}
				})
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * Builds at most one panel at a time: while commentPanel is set, calls are ignored, and null
	 * data never opens one. onPanelHideStateChanged clears the field when the panel closes.
	 */
	private void showCommentPanel(FlowCommentListContent data) {
		if (commentPanel == null && data != null) {
			commentPanel = new CommentChatPanel(this, topRootLayout, data, this);
			commentPanel.showChatPanel(true);
		}
	}

	/**
	 * Same pattern as showDatePicker with hour and minute wheels added; the title shows
	 * getDateTimeString and DateTimeConfirmListener handles the confirm button.
	 */
	private void showDateTimePicker(final ShenpiCustomItemContent customItem) {
		GregorianCalendar now = new GregorianCalendar();
		int thisyear = now.get(Calendar.YEAR);
		int thismonth = now.get(Calendar.MONTH) + 1;
		int thisdate = now.get(Calendar.DATE);
		int thishour = now.get(Calendar.HOUR_OF_DAY);
		int thisminute = now.get(Calendar.MINUTE);

		final DateTimePicker dateTimePicker = new DateTimePicker(
				WebAppActivity.this);
		dateTimePicker.initDateTimeWheelsFull(thisyear, thismonth - 1,
				thisdate, thishour, thisminute);

		final AlertDialog dialog = DialogHelper.createTitledDialog(WebAppActivity.this, "选择时间")
				.setView(dateTimePicker.getRootView())
				.setPositiveButton("确定",new DateTimeConfirmListener(WebAppActivity.this, dateTimePicker, customItem))
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();

		dateTimePicker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute) {
				dialog.setTitle(dateTimePicker.getDateTimeString());
			}
		});


		dialog.setTitle(dateTimePicker.getDateTimeString());
	}

	/**
	 * Uploads a batch and on success appends the uploaded items to pendingItem's file list,
	 * creating the list if absent, then sends the whole item to the page. A 15-second timeout is
	 * armed at start and removed on success or failure; an empty batch returns before any dialog
	 * appears.
	 */
	private void uploadFiles(ArrayList<FileItemContent> files) {
		if (files.isEmpty()) {
			return;
		}

		FileUploadManager uploadManager = new FileUploadManager(files, new FileUploadManager.UploadListener() {
			@Override
			public void onUploadStart() {
				handler.removeMessages(timeoutWhat);
				handler.sendEmptyMessageDelayed(timeoutWhat, 15000);
				showSubmittingDialog();
			}
			
			@Override
			public void onUploadSuccess(ArrayList<FileItemContent> files) {
				// pendingItem is read when the upload finishes, not when it starts, so a
				// getValueToChoose call in between receives these files.
				if (pendingItem.getValue().getFiles() == null) {
					ArrayList<FileItemContent> uploaded = new ArrayList<FileItemContent>();
					pendingItem.getValue().setFiles(uploaded);
				}
				pendingItem.getValue().getFiles().addAll(files);
				sendResultToJs(JSON.toJSONString(pendingItem, new GroupsHelper.EmptyValueFilter()));
				handler.removeMessages(timeoutWhat);
				dismissProgressDialog();
			}
			
			@Override
			public void onUploadFailure() {
				handler.removeMessages(timeoutWhat);
				dismissProgressDialog();
				GroupsHelper.showToast("附件上传失败，请重试", 10);
			}
		});
		uploadManager.startUpload();
	}

	/**
	 * Wraps one chosen non-image file as type "3" with its display name and uploads it alone.
	 */
	private void uploadFileItem(final String filePath, String fileName) {
		FileItemContent item = new FileItemContent();
		item.setFile_path(filePath);
		item.setType("3");
		item.setFile_name(fileName);
		ArrayList<FileItemContent> existed = new ArrayList<FileItemContent>();
		existed.add(item);
		uploadFiles(existed);
	}

	/**
	 * Each path becomes a type "1" item. pendingItem's file list is created here if absent so
	 * uploadFiles can append to it; an empty list reaches uploadFiles and stops there.
	 */
	private void uploadImages(List<String> pictures) {
		ArrayList<FileItemContent> images = new ArrayList<FileItemContent>();
		for(String picture : pictures){
			FileItemContent item = new FileItemContent();
			item.setFile_path(picture);
			item.setType("1");
			if (pendingItem.getValue().getFiles() == null) {
				ArrayList<FileItemContent> uploaded = new ArrayList<FileItemContent>();
				pendingItem.getValue().setFiles(uploaded);
			}
			images.add(item);
		}
		uploadFiles(images);
	}

	/**
	 * One recorded clip becomes a type "2" item carrying its length string as given by the voice
	 * dialog.
	 */
	private void uploadAudio(String filePath, String length) {
		FileItemContent item = new FileItemContent();
		item.setFile_path(filePath);
		item.setType("2");
		item.setLength(length);
		if (pendingItem.getValue().getFiles() == null) {
			ArrayList<FileItemContent> uploaded = new ArrayList<FileItemContent>();
			pendingItem.getValue().setFiles(uploaded);
		}

		ArrayList<FileItemContent> existed = new ArrayList<FileItemContent>();
		existed.add(item);
		uploadFiles(existed);
	}

	/**
	 * The count goes into the page callback as a bare number literal.
	 */
	private void notifyCommentCount(final int count) {
		webView.loadUrl("javascript:NativeMobileModule.getCreateAppCommentsCallBack(" + count + ")");
	}

	/**
	 * Data is pasted into the script text, so it must already be a JavaScript expression such as a
	 * JSON object or a number. After a hybrid call it is wrapped: stored as result_data with
	 * function_name getPhoneDataCallBack, and the whole webViewData JSON is sent; otherwise the
	 * raw value goes through.
	 */
	final void sendResultToJs(String data) {
		if (webViewData != null) {
			webViewData.setResult_data(data);
			webViewData.setFunction_name("getPhoneDataCallBack");
			data = JSON.toJSONString(webViewData);
		}
		webView.loadUrl("javascript:NativeMobileModule.getPhoneDataCallBack(" + data + ")");
	}

	/**
	 * Answers the Uri-array chooser. A cancel or a missing intent sends null, a multiple selection
	 * gives one Uri per clip item, and when the intent also has a data string that single Uri
	 * replaces the clip list. The callback is cleared after its one answer.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_FILE_CHOOSER_LOLLIPOP) {
			if (fileCallbackArray == null) {
				return;
			}
			Uri[] results = null;
			if (resultCode == RESULT_OK && intent != null) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				if (clipData != null) {
					results = new Uri[clipData.getItemCount()];
					for (int i = 0; i < clipData.getItemCount(); i++) {
						ClipData.Item item = clipData.getItemAt(i);
						results[i] = item.getUri();
					}
				}
				if (dataString != null)
					results = new Uri[] { Uri.parse(dataString) };
			}
			fileCallbackArray.onReceiveValue(results);
			fileCallbackArray = null;
		}

	}

	private void notifyAudioPlayEnd() {
		webView.loadUrl("javascript:NativeMobileModule.playAudioEndCallBack()");
	}

	private void removeHandleItem(String action, String userId) {
		GroupDataService.getInstance().removeNeedHandle(action, userId);
	}

	/**
	 * Compares hosts only, ignoring letter case; scheme, port and path are not checked. A null URL
	 * on either side or one with no host gives false.
	 */
	private boolean isSameHost(String url) {
		String host = webUrl == null ? null : Uri.parse(webUrl).getHost();
		return host != null && url != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	/*
	 * 处理后退或者关闭界面，
	 */
	private void goBackOrClose() {
		// Web history is used first; only when it is empty does the activity finish, reporting "1"
		// to the caller if needRefresh was set. stopLoading runs on both paths so a page still
		// loading stops.
		if (webView.canGoBack()) {
			webView.stopLoading();
			webView.goBack();
		} else {
			webView.stopLoading();
			if (needRefresh) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_WEB_APP_REFRESH_KEY", "1");
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	}

	/**
	 * "0" means landscape, "1" portrait and "2" unspecified; null or any other value leaves the
	 * orientation as it is.
	 */
	private void applyOrientation(String value) {
		if (value == null) {
			return;
		}
		if (value.equals("0")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (value.equals("1")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (value.equals("2")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	/**
	 * Applies only to the feedback form URL: hides the back button and turns the right title text
	 * into a 28 dp square close icon with no text. It must run after initViews, which assigns
	 * these views.
	 */
	private void setupCloseButton(String url) {
		if (url != null && url.equals(GlobalDefine.feedbackFormUrl)) {
			titleLeftButton.setVisibility(View.GONE);
			titleRightText.setText("");
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleRightText.getLayoutParams();
			lp.height = GroupsHelper.dpToPx(28);
			lp.width = GroupsHelper.dpToPx(28);
			titleRightText.setLayoutParams(lp);
			titleRightText.setBackgroundResource(R.drawable.com_close_btn);
		}
	}

	/**
	 * Sizes the web view to the full screen width and a height from GroupsHelper.getScreenHeight
	 * minus the status bar height; it runs during initViews and again when the keyboard closes on
	 * the feedback form.
	 */
	private void adjustWebViewSize() {
		int screenWidth = GroupsHelper.getScreenWidth(WebAppActivity.this, 0);
		int screenHeight = GroupsHelper.getScreenHeight(WebAppActivity.this, 50)-GroupsHelper.getStatusBarHeight(WebAppActivity.this);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
		layoutParams.height = screenHeight;
		layoutParams.width = screenWidth;
		webView.setLayoutParams(layoutParams);
	}

	@Override
	public Object startUpload(String filePath, int connectTimeoutLimit,
			int readTimeoutLimit) {
		return null;
	}
	
	@Override
	public void onUploadResult(Object identifier,UploadFileResultContent c,String filePath) {
		
	}
	
	@Override
	public void onPlaybackStopped(Object identifier) {
		notifyAudioPlayEnd();
	}

	@Override
	public void onProgress(Object identifier, int percent) {
		
	}
	
	@Override
	public void onSuccess(Object identifier) {
		
	}
	
	@Override
	public void onPlaybackFailed(Object identifier) {
		
	}
	
	@Override
	public void onFailure(Object identifier) {
		
	}
	
	@Override
	public void onError(Object identifier) {
		
	}
	
	@Override
	public void onRecordingStopped(Object identifier) {
		
	}

	@Override
	public void onDownloadStarted(Object identifier) {
	}

	@Override
	public void onPlaybackStarted(Object identifier) {

	}

	/**
	 * The first argument becomes the dialog title and the second, when non-empty, the body text
	 * from the dialog_text layout. Confirming calls the page's delete and audio-end callbacks and,
	 * after a hybrid call, sends webViewData back; cancel only closes.
	 */
	public void showAlertDialog(final String data, final String title) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Builder alertDialogBuilder = DialogHelper.createTitledDialog(GroupsBaseActivity.topActivity, data);
				if (!title.equals("")) {
					RelativeLayout layout = (RelativeLayout) LayoutInflater.from(GroupsBaseActivity.topActivity).inflate(R.layout.dialog_text, null);
					TextView text = (TextView) layout.findViewById(R.id.text);
					text.setText(title);
					alertDialogBuilder.setView(layout);
				}
				alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						notifyDeleteItem();
						notifyAudioPlayEnd();
						dialog.dismiss();
						if (webViewData != null) {
							sendResultToJs(JSON.toJSONString(webViewData));
						}
					}
				});
				alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();

			}
		});
	}

	/**
	 * Choices are matched by label, so the labels built in getValueToChoose must equal these;
	 * cancel and any other label match nothing and only close the dialog. The camera entry returns
	 * its result under request code 8 through takePhoto.
	 */
	public void showPhotoChooser(ArrayList<String> items) {

		final CharSequence[] choices = items.toArray(new CharSequence[items.size()]);
		Builder builder = DialogHelper.createTitledDialog(WebAppActivity.this, "");
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence selected = choices[item];
				if (selected.equals("相机")) {
					takePhoto();
				}
				else if (selected.equals("从相册选择")) {
					openAlbum();
				}
				else if (selected.equals("附件")) {
					ActivityLauncher.openFileChooser(GroupsBaseActivity.topActivity);
				}
			}
		});

		builder.setTitle("请选择").create().show();
	}

	/**
	 * Wraps each title in a bare ShenpiCustomItemContent for ApprovalFilterDialog and maps the
	 * selection back by name; the first list item with a matching title is sent, so duplicate
	 * titles resolve to the earlier one.
	 */
	public void showPlanTypePicker(final ArrayList<webCommonContent> listItems){
		final ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
		for(webCommonContent item : listItems){
			ShenpiCustomItemContent i = new ShenpiCustomItemContent();
			i.setName(item.getTitle());
			items.add(i);
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				ApprovalFilterDialog processFragment = new ApprovalFilterDialog(GroupsBaseActivity.topActivity, items);
				processFragment.setItemSelectListener(new ApprovalFilterDialog.ItemSelectListener() {
					@Override
					public void onItemSelected(ShenpiCustomItemContent item) {
						for (webCommonContent it : listItems) {
							if (it.getTitle().equals(item.getName())) {
								sendResultToJs(JSON.toJSONString(it));
								break;
							}
						}
					}
				});
				processFragment.show();
			}
		});
	}

	/**
	 * The file is named by the current time in milliseconds under GlobalDefine.imageDir. photoPath
	 * is saved in onSaveInstanceState, so the request code 8 result still finds the file if the
	 * activity is recreated while the camera is open.
	 */
	public void takePhoto() {
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 指定调用相机拍照后照片的储存路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 8);
	}

	/**
	 * The share flag is static and reset here before the page's shareSucess function runs, so one
	 * successful share triggers that callback once.
	 */
	@Override
	public void onCurrentUserChanged(boolean isInitial) {
		if (WXEntryActivity.isShareSuccess) {
			WXEntryActivity.isShareSuccess = false;

			notifyShareSuccess();
		}

		voicePlayer.loadCurrentUser();
	}

	/**
	 * Feeds incoming chat events into the current comment list. The event's identify_id segment
	 * must equal the list's id (CommonCommentListContent) or flow_id (base class), its type must
	 * match the hybrid or iflow notice pattern, and its message type the matching comment pattern,
	 * pic or voice. An open panel takes a deep copy and its answer is returned; otherwise the copy
	 * is appended and the page gets the new count. All other paths return false.
	 */
	@Override
	public boolean shouldIgnoreEvent(Object event) {
		if (event instanceof GroupChatContent) {
			GroupChatContent chatData = (GroupChatContent) event;
			if (chatData != null) {
				// The subclass is tested first because a CommonCommentListContent is also a
				// FlowCommentListContent and would otherwise take the flow branch.
				if (flowComments instanceof CommonCommentListContent) {
					CommonCommentListContent content = (CommonCommentListContent) flowComments;
					if (content.getId().equals(GroupsHelper.getSegmentFromName(chatData.getParams().getIdentify_id()))) {
						if (GroupsHelper.matchesRegex("hybrid(.)*_notice", chatData.getType())) {
							if (GroupsHelper.matchesRegex("hybrid(.)*_comment", chatData.getParams().getMsg_type())
								|| chatData.getParams().getMsg_type().equals("pic")
								|| chatData.getParams().getMsg_type().equals("voice")) {
								GroupChatContent chatCopy = (GroupChatContent)chatData.deepClone();
								if (commentPanel != null) {
									return commentPanel.onCommentReceived(chatCopy);
								}
								ArrayList<CustomerCommentsItemContent> comments = content.getComments();
								if (comments == null) {
									comments = new ArrayList<CustomerCommentsItemContent>();
									content.setComments(comments);
								}
								// A non-empty msg_data replaces the content before conversion;
								// only the clone is edited, so the event itself is unchanged.
								if (!chatCopy.getParams().getMsg_data().equals("")) {
									chatCopy.setContent(chatCopy.getParams().getMsg_data());
								}
								comments.add(CommentChatPanel.toCustomerComment(chatCopy));
								notifyCommentCount(comments.size());
							}
						}
					}
				} else if (flowComments != null) {
					if (flowComments.getFlow_id().equals(GroupsHelper.getSegmentFromName(chatData.getParams().getIdentify_id()))) {
						// The pattern allows digits between iflow and _notice, as in
						// iflow2_notice.
						if (GroupsHelper.matchesRegex("iflow\\d*?_notice", chatData.getType())) {
							if (GroupsHelper.matchesRegex("iflow\\d*?_comment", chatData.getParams().getMsg_type())
								|| chatData.getParams().getMsg_type().equals("pic")
								|| chatData.getParams().getMsg_type().equals("voice")) {
								GroupChatContent chatCopy = (GroupChatContent)chatData.deepClone();
								if (commentPanel != null) {
									return commentPanel.onCommentReceived(chatCopy);
								}
								if (flowComments != null) {
									ArrayList<CustomerCommentsItemContent> comments = flowComments.getComments();
									if (comments == null) {
										comments = new ArrayList<CustomerCommentsItemContent>();
										flowComments.setComments(comments);
									}
									if (!chatCopy.getParams().getMsg_data().equals("")) {
										chatCopy.setContent(chatCopy.getParams().getMsg_data());
									}
									comments.add(CommentChatPanel.toCustomerComment(chatCopy));
									notifyCommentCount(comments.size());
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * The panel's list is read first because commentPanel is cleared when isShow is false, which
	 * lets the next showCommentPanel build a new panel. In both branches the page receives the
	 * current comment count.
	 */
	@Override
	public void onPanelHideStateChanged(boolean isShow) {
		FlowCommentListContent resultData = commentPanel.buildCommentListContent();
		if (!isShow) {
			commentPanel = null;
			sendCommentCount(resultData);
		} else {
			ViewPropertyAnimator.animate(webViewRootLayout).setDuration(300).scaleX(1).scaleY(1);
			sendCommentCount(resultData);
		}
	}

	/**
	 * Shrinks the web view root to 95 percent over 300 ms while the panel opens;
	 * onPanelHideStateChanged scales it back to 1.
	 */
	@Override
	public void onPanelShowStateChanged(boolean isShow) {
		if (isShow) {
			ViewPropertyAnimator.animate(webViewRootLayout).setDuration(300).scaleX(0.95f).scaleY(0.95f);
		}
	}


	/**
	 * Two separate chains run. The first handles file choosers, child refresh and value-picker
	 * results; the second uploads camera, album and attachment picks. Any call that the second
	 * chain's conditions don't match, including those the first chain handled, reaches the final
	 * else and goes to an open comment panel.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FILE_CHOOSER) {
			if (fileCallback == null) {
				return;
			}
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			fileCallback.onReceiveValue(result);
			fileCallback = null;
		} else if (requestCode == REQUEST_FILE_CHOOSER_LOLLIPOP) {
			handleFileChooserResult(requestCode, resultCode, data);
		}
		else if (requestCode == 74) {
			if (data == null) {
				return;
			}
			String result = data.getStringExtra("INTENT_WEB_APP_REFRESH_KEY");
			if (result != null && result.equals("1")) {
				webView.reload();
				if (GroupsHelper.containsDetailsList(webUrl)) {
					needRefresh = true;
				}
				if (webViewData != null) {
					needRefresh = true;
				}
			}
		}

		else if (requestCode == 53
				&& resultCode == RESULT_OK && data != null) {
			// The location name becomes both value and value_name, and values holds longitude then
			// latitude, in that order.
			String lat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
			String lng = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
			String info = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
			pendingItem.getValue().setValue_name(info);
			pendingItem.getValue().setValue(info);
			pendingItem.getValue().setValues(new ArrayList<String>());
			pendingItem.getValue().getValues().add(lng);
			pendingItem.getValue().getValues().add(lat);
			sendResultToJs(JSON.toJSONString(pendingItem, new GroupsHelper.EmptyValueFilter()));
		} else if (requestCode == 36
				&& resultCode == RESULT_OK) {
			// Only the first returned group is used; an empty or missing list sends nothing.
			ArrayList<GroupInfo> groups = (ArrayList<GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			if (groups != null && !groups.isEmpty()) {
				pendingItem.getValue().setValue(groups.get(0).getGroup_id());
				pendingItem.getValue().setValue_name(groups.get(0).getGroup_name());
				sendResultToJs(JSON.toJSONString(pendingItem, new GroupsHelper.EmptyValueFilter()));
			}
		} else if (requestCode == 61
				&& resultCode == RESULT_OK && data != null) {
			// An id with no cached customer clears value and value_name instead of keeping the old
			// choice; the reply is sent in both cases.
			String id = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(id);
			if (pendingItem == null) {
				return;
			}
			if (customer != null) {
				pendingItem.getValue().setValue_name(customer.getName());
				pendingItem.getValue().setValue(customer.getId());
			} else {
				pendingItem.getValue().setValue("");
				pendingItem.getValue().setValue_name("");
			}
			sendResultToJs(JSON.toJSONString(pendingItem, new GroupsHelper.EmptyValueFilter()));
		}
		else if (requestCode == 79
				&& resultCode == RESULT_OK && data != null) {
				// Replaces the whole value object with the one chosen on the related-item screen.
				ShenpiCustomValueContent value = (ShenpiCustomValueContent) data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			if (value != null) {
				pendingItem.setValue(value);
				sendResultToJs(JSON.toJSONString(pendingItem, new GroupsHelper.EmptyValueFilter()));
			}
		}

		else if (requestCode == 36
				&& resultCode == 3 && data != null) {
			// Type 12 with value_ref4logic is multi-select: values become the user ids and
			// value_name joins nicknames with commas, so users x and y give "x,y"; a null list
			// keeps the old values. Otherwise a non-empty list gives type 12 its first user if
			// still cached, and type 24 all ids and joined names; an empty or null list clears the
			// choice.
			ArrayList<GroupUser> selectedUser = (ArrayList<GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			if (pendingItem == null || pendingItem.getValue() == null) {
				return;
			}

			if (pendingItem.getValue().getType().equals("12") && pendingItem.getValue_ref4logic() != null) {
				if (pendingItem.getValue().getValues() == null) {
					pendingItem.getValue().setValues(new ArrayList<String>());
				}
				if (selectedUser != null) {
					pendingItem.getValue().getValues().clear();
					pendingItem.getValue().getValue_name();
					StringBuilder name = new StringBuilder();
					int size = selectedUser.size();
					for (int i = 0; i < size; i++) {
						pendingItem.getValue().getValues().add(selectedUser.get(i).getUser_id());
						name.append(selectedUser.get(i).getNickname());
						if (i != size - 1) {
							name.append(",");
						}
					}
					pendingItem.getValue().setValue_name(name.toString());
				}

				sendResultToJs(JSON.toJSONString(pendingItem, new GroupsHelper.EmptyValueFilter()));
			}
			else if (selectedUser != null && !selectedUser.isEmpty()) {
				if (pendingItem.getValue().getType().equals("12")) {
					GroupUser user = GroupDataService.getInstance().getUserById(selectedUser.get(0).getUser_id());
					if (user != null) {
						pendingItem.getValue().setValue(user.getUser_id());
						pendingItem.getValue().setValue_name(user.getNickname());
						ArrayList<String> ids = new ArrayList<String>();
						ids.add(user.getUser_id());
						pendingItem.getValue().setValues(ids);
						ArrayList<String> values = new ArrayList<String>();
						values.add(user.getNickname());
						pendingItem.getValue().setValue_names(values);
					}
				} else if (pendingItem.getValue().getType().equals("24")) {
					ArrayList<String> ids = new ArrayList<String>();
					for (GroupUser item : selectedUser) {
						ids.add(item.getUser_id());
					}
					pendingItem.getValue().setValues(ids);
					pendingItem.getValue().setValue_name(GroupsHelper.joinNicknames(selectedUser));
				}
				sendResultToJs(JSON.toJSONString(pendingItem, new GroupsHelper.EmptyValueFilter()));
			} else {
				if (pendingItem.getValue().getType().equals("12")) {
					pendingItem.getValue().setValue("");
				} else {
					pendingItem.getValue().setValues(new ArrayList<String>());
				}
				pendingItem.getValue().setValue_name("");
				sendResultToJs(JSON.toJSONString(pendingItem, new GroupsHelper.EmptyValueFilter()));
			}
		}

		// The photo at photoPath goes through saveTempUpload and is uploaded only when a non-empty
		// path comes back.
		if (requestCode == 8 && resultCode == RESULT_OK) {
			String newFilePath = GroupsHelper.saveTempUpload(photoPath);
			if (newFilePath != null && !newFilePath.equals("")) {
				List<String> pictureList = new ArrayList<String>();
				pictureList.add(newFilePath);
				uploadImages(pictureList);
			}
		} else if (requestCode == 11 && resultCode == RESULT_OK && data != null) {
			uploadImages((List<String>)data.getExtras().getSerializable("key_photos"));
		} else if (requestCode == 31 && resultCode == RESULT_OK && data != null) {
			// Image files go through uploadImages as type "1", other files through uploadFileItem
			// as type "3"; an empty path stops here.
			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (filePath == null || filePath.equals("")) {
				return;
			}
			if (GroupsHelper.isImageFile(filePath)) {
				List<String> fileList = new ArrayList<String>();
				fileList.add(filePath);
				uploadImages(fileList);
			}
			else {
				uploadFileItem(filePath, fileName);
			}
		} else {
			if (commentPanel != null) {
				commentPanel.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}

	public void openAlbum(){
		ActivityLauncher.openPhotoSelectorDefault(WebAppActivity.this, false);
	}

	/**
	 * The URL extra must be present, since contains is called on it before any null check;
	 * business analysis detail pages start in landscape. The voice controller is built before the
	 * views and reports playback events to this activity. setContentView and initViews must come
	 * before setupCloseButton.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		webUrl = getIntent().getStringExtra("INTENT_WEB_URL_KEY");

		if (webUrl.contains("businessanalysis/detail")) {
			applyOrientation("0");
		}
		webTitle = getIntent().getStringExtra("INTENT_WEB_TITLE_KEY");
		webType = getIntent().getStringExtra("INTENT_WEB_TYPE_KEY");
		webAppId = getIntent().getStringExtra("INTENT_WEB_APPID_KEY");
		isListMode = getIntent().getBooleanExtra("INTENT_WEB_IS_LIST_KEY", false);
		openChatOnLoad = getIntent().getBooleanExtra("INTENT_WEB_CHAT_KEY", false);
		// Restores the camera path so a photo taken while the activity was recreated can still be
		// uploaded.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photo_path");
		}

		voicePlayer = new VoiceMessageController(GroupsBaseActivity.topActivity);
		voicePlayer.bindViews(null, null);
		if (voicePlayer != null) {
			voicePlayer.setListener(this);
		}

		setContentView(R.layout.activity_web_app);
		initViews();
		setupCloseButton(webUrl);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", photoPath);
	}

	/**
	 * Title bar and layout views, assigned in initViews; titleRightButton and titleRightText are
	 * package-visible.
	 */
	private LinearLayout titleRightButton3;
	private ImageView titleRightImage3;
	private RelativeLayout topRootLayout;
	private RelativeLayout webViewRootLayout;
	private boolean isListMode;
	private TextView titleText;
	LinearLayout titleRightButton;
	TextView titleRightText;
	private LinearLayout titleLeftButton;
	private TextView titleLeftText;

	/**
	 * Sets up the title bar by webType, builds the web view and chrome clients, registers
	 * NativeInterface and loads webUrl with session headers. The URL loads last, after every
	 * client and the bridge are in place.
	 */
	public void initViews() {
		topRootLayout = (RelativeLayout) findViewById(R.id.top_root);
		webViewRootLayout = (RelativeLayout) findViewById(R.id.web_view_root);
		bottomView = findViewById(R.id.dingzhi_bottom_view); 
		bottomView.setOnClickListener(new GroupsHelper.NoopClickListener());
		titleLeftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBackOrClose();
			}
		});
		titleLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("返回");
		
		titleRightButton3 = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn_3);
		titleRightButton3.setVisibility(View.GONE);
		titleRightImage3 = (ImageView) findViewById(R.id.groups_titlebar_right_image3);
		titleRightImage3.setImageResource(R.drawable.explain_btn);
		titleRightButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The explain text comes from the app config entry for webAppId; a missing entry
				// opens the explain screen with an empty text.
				ApplicationConfigContent.ApplicationConfigItem app = GroupDataService.getInstance().getApplicationConfig().getIflow2AppById(webAppId);
				String describe = "";
				if (app != null) {
					describe = app.getDescribe();
				}
				ActivityLauncher.openExplain(GroupsBaseActivity.topActivity, describe);
			}
		});
		
		titleRightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleRightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		// Type "7" in list mode shows the explain button and sets a new-entry action on the right
		// text; "7" otherwise and "hybrid" hide both right buttons; other non-null types keep the
		// layout's state; a null type shows a close button that finishes the activity.
		if (webType != null) {
			if (webType.equals("7") && isListMode) {
	    		// 显示“返回”、“新建”按钮
				titleRightButton3.setVisibility(View.VISIBLE);
				titleRightButton.setVisibility(View.GONE);
				titleRightText.setText("新建");
				titleRightText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The create URL is this fixed path followed by webAppId, user id and JWT,
						// in the same segment order that openNewHtml uses.
						String url = "https://oa.company.example/mobile/createApp/add/" + webAppId + "/" + UserSession.getUserId() + "/" + UserSession.getJwt();
						ActivityLauncher.openWebAppWithType(GroupsBaseActivity.topActivity, url, "", webType);
					}
				});
			}
			else if (webType.equals("7")) {
	    		// 只显示“返回”按钮
				titleRightButton.setVisibility(View.GONE);
	    		titleRightButton3.setVisibility(View.GONE);
	    	}
			else if (webType != null && webType.equals("hybrid")) {
				titleRightButton.setVisibility(View.GONE);
				titleRightButton3.setVisibility(View.GONE);
			}
		} else {
    		// 显示“返回”、“关闭”按钮
			titleRightButton3.setVisibility(View.GONE);
			titleRightButton.setVisibility(View.VISIBLE);
			titleRightText.setText("关闭");
			titleRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		
		titleText = (TextView) findViewById(R.id.groups_titlebar_title);
		titleText.setText(webTitle);
		progressBar = (ProgressBar) findViewById(R.id.web_progress_bar);

		keyboardLayout = (KeyboardLayout) findViewById(R.id.webview_layout);
		webView = (CustomTencentWebView) findViewById(R.id.webView1);
		webView.setOnCustomScroolChangeListener(new CustomTencentWebView.ScrollListener() {
			@Override
			public void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				// Example: content height 2000 px, view 800 px, scrollY 1150 gives position 1950
				// and a gap of 50, within 97 dp, so on the feedback form the bottom view shows
				// with bottomMargin 1950 - 2000 = -50. A larger gap or any other URL hides it.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
				float contentHeight = webView.getContentHeight() * webView.getScale();
				float currentPosition = webView.getHeight() + webView.getScrollY();
				if ((contentHeight - currentPosition) <= GroupsHelper.dpToPx(97) && webUrl.equals(GlobalDefine.feedbackFormUrl)) {
					bottomView.setVisibility(View.VISIBLE);
					params.bottomMargin = (int) (currentPosition - contentHeight);
					bottomView.setLayoutParams(params);
				} else {
					bottomView.setVisibility(View.GONE);
				}
			}
		});

		WebViewClient viewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			// Cancels the load on any certificate error, so such a page is not shown.
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}
			
			// Same-host links load in this web view and all others leave through openUrl;
			// returning true stops the web view from loading anything by itself. Pages loaded here
			// get no extra headers, which only the first load in initViews sends.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isSameHost(url)) {
					view.loadUrl(url);
				} else {
					nativeInterface.openUrl(url);
				}
				return true;
			}
		};
		
		webView.setWebViewClient(viewClient);
		keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {

			@Override
			public void onKeyboardStateChanged(int state) {
				// Nothing happens on opening; on closing, the feedback form is redrawn and resized
				// to the full screen.
				if (state == KeyboardLayout.STATE_OPEN) {
					return;
				}
				if (webUrl.equals(GlobalDefine.feedbackFormUrl)) {
					webView.postInvalidate();
					adjustWebViewSize();
				}
			}
		});
		adjustWebViewSize();

		WebChromeClient chromeClient = new WebChromeClient() {

			// The new callback replaces any pending one and any file type is allowed; the answer
			// comes back through handleFileChooserResult.
			public boolean onShowFileChooser(
					android.webkit.WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
				fileCallbackArray = filePathCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult( Intent.createChooser( i, "请选择" ), REQUEST_FILE_CHOOSER_LOLLIPOP );
				return true;
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "");
			}

			// The older overloads funnel here. A request while one is pending returns without
			// storing the new callback, and the answer comes back under REQUEST_FILE_CHOOSER.
			public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
				if (fileCallback != null) {
					return;
				}
				fileCallback = valueCallback;
				fileCallback = valueCallback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				startActivityForResult( Intent.createChooser( i, "请选择" ), REQUEST_FILE_CHOOSER );
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg, acceptType);
			}

			// Records each new value as the animation target with its distance from the bar's
			// current position, then restarts the tick chain; removeMessages(0) drops queued ticks
			// so only one chain runs.
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// 打印WebView加载网页的进度
				Log.v("newProgress", newProgress+"");
				if (progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
				if (newProgress != maxProgress) {
					maxProgress = newProgress;
					progressStep = maxProgress - progressBar.getProgress();
				}	
				handler.removeMessages(0);
				handler.sendEmptyMessage(0);
			}

			// The feedback form always shows its fixed title; other pages show the title the page
			// reports.
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (webUrl.equals(GlobalDefine.feedbackFormUrl)) {
					titleText.setText("定制");
				} else {
					titleText.setText(title);
				}
			}


		};
		webView.setWebChromeClient(chromeClient);

		GroupsHelper.setupWebView(webView);
		nativeInterface = new NativeInterface();
		// Page scripts reach the bridge under this name, NativeInterface.
		webView.addJavascriptInterface(nativeInterface, "NativeInterface");

		// Session headers go only with this first request.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-JSON-WEB-TOKEN", UserSession.getJwt());
		extraHeaders.put("COMPANY-ID", UserSession.getCompanyId());
		extraHeaders.put("USER-ID", UserSession.getUserId());
		extraHeaders.put("TOKEN", UserSession.getToken());
		webView.loadUrl(webUrl, extraHeaders);
	}

	/**
	 * The web view is detached from its parent before it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		keyboardLayout.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}

	/**
	 * Back key priority: an open comment panel closes first; then a hidden back button is restored
	 * after calling the page's hideTeam; otherwise goBackOrClose runs. Every back press is
	 * consumed here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (commentPanel != null) {
	    		commentPanel.hideChatPanel(true);
				return true;
			}
			if (backButtonHidden) {
				hideTeamPanel();
				titleLeftButton.setVisibility(View.VISIBLE);
				backButtonHidden = false;
				return true;
			}
			else {
				goBackOrClose();
				return true;
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * All voice playback stops whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		voicePlayer.stopAll();
	}

	/**
	 * Does nothing when the list or its comments are null, so the page keeps its last count.
	 */
	public void sendCommentCount(final FlowCommentListContent flowComments) {
		if (flowComments != null && flowComments.getComments() != null) {
			webView.loadUrl("javascript:NativeMobileModule.getCreateAppCommentsCallBack(" + flowComments.getComments().size() + ")");
		}
	}

	public void hideTeamPanel(){
		webView.loadUrl("javascript:NativeMobileModule.hideTeam()");
	}

	public void notifyDeleteItem(){
		webView.loadUrl("javascript:NativeMobileModule.deleteItemCallBack()");
	}

	public void notifyShareSuccess(){
		webView.loadUrl("javascript:shareSucess()");
	}


	public void removeNeedToHandle(String action, String user_id){
		GroupDataService.getInstance().removeNeedHandle(action, user_id);
	}

	/**
	 * Entries are keyed by name, so a repeated name keeps the last entry's operation key; cancel
	 * has no entry and only closes. The picked entry opens the deal page, built in the same
	 * segment order as openNewHtml's first branch.
	 */
	public void showActionSheet(final WebViewActionSheetContent content) {
		ArrayList<String> items = new ArrayList<String>();
		final Map<String, ActionSheetContent> dataMap = new HashMap<String, ActionSheetContent>();
		for (ActionSheetContent item : content.getData()) {
			items.add(item.getName());
			dataMap.put(item.getName(), item);
		}
		items.add("取消");
		final CharSequence[] choices = items.toArray(new CharSequence[items.size()]);

		Builder builder = DialogHelper.createTitledDialog(WebAppActivity.this, "");
		builder.setItems(choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence selected = choices[item];
				ActionSheetContent actionContent = dataMap.get(selected);
				if (actionContent != null) {
					String url = content.getBaseUrl() + content.getFlow_id() + "/" + UserSession.getUserId() + "/" + UserSession.getJwt() + "#/deal/" + actionContent.getOperation_key();
					ActivityLauncher.openWebAppWithType(GroupsBaseActivity.topActivity, url, "", webType);
				}
			}
		});

		builder.setTitle("请选择").create().show();
	}

	/**
	 * Titles plus a cancel entry are shown by ChoiceDialogShower on the main thread, together with
	 * the original list.
	 */
	public void showActionSheetList(ArrayList<webCommonContent> listItems){
		ArrayList<String> items = new ArrayList<String>();
		for (webCommonContent item : listItems) {
			items.add(item.getTitle());
		}
		items.add("取消");
		final CharSequence[] choices = items.toArray(new CharSequence[items.size()]);

		handler.post(new ChoiceDialogShower(WebAppActivity.this, choices, listItems));
	}
}
