/*
 * Shows a slide-up overlay that turns a template form, fetched by dataKey, into one row per field,
 * and reports the filled-in values as a JSON string. init fetches the template items, inflates the
 * overlay, binds the title bar and done button, then builds one row per item; each row's view is
 * tagged with its item so later code can find it. Picker rows record the tapped item in
 * currentItem and open another screen, and onActivityResult writes the returned choice back into
 * that item and redraws its row. Voice rows start recording on touch-down and rely on the host
 * passing later touches to onVoiceTouch. submit validates the rows in screen order and serializes
 * them only if every one passes.
 */
package com.jalvenix.custom.treeview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.crm.CrmUserCustomerListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentHost;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.ValidationUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 审批表单填写面板
 * 
 * 用于填写审批自定义表单的覆盖式面板，支持多种字段类型如文本输入、日期选择、图片上传等。
 * 负责展示表单项、收集用户输入并处理不同类型的交互操作（如文件/图片选择、语音输入、多选等）。
 */
public class ApplicationFormPanel implements AttachmentHost {

	private static int pageBackgroundColor = 0xFFF7F7F7;
	private static int unselectedTextColor = 0xFF999999;
	/**
	 * Drag distance, converted from 80dp to pixels once at class load, that a finger must move
	 * upward past touchStartY while recording before release discards the clip; onVoiceTouch
	 * compares against its negative because upward movement lowers Y.
	 */
	private static final int SLIDE_THRESHOLD_PX = GroupsHelper.dpToPx(80);

	/**
	 *	面板显示、消失和提交的监听
	 */
	public interface PanelListener {
		/**
		 * When animated is true, showPanel and hidePanel call the matching method twice: once with
		 * true as the animation starts and once with false when it ends.
		 */
		void onPanelClosed(boolean animated);
		/**
		 * resultData is a JSON array built from a deep copy of every row's item, in screen order,
		 * spacer rows included.
		 */
		void onSubmitted(String resultData, Object callbackTag);
		void onPanelOpened(boolean animated);
	};
	private GroupsBaseActivity activity;
	private ViewGroup container;
	/**
	 * Key passed to GroupDataService.getCompleteTemplateForm to fetch the template whose items
	 * become the form rows.
	 */
	private String dataKey;
	private PanelListener listener;
	private Object callbackTag;
	/**
	 * Full-screen root added to container by showPanel and removed by hidePanel; whether it has a
	 * parent is how both methods tell if the panel is showing.
	 */
	private View overlayView;
	private RelativeLayout panelRoot;
	/**
	 * Each child is one form row whose tag is its ShenpiCustomItemContent; submit,
	 * refreshItemValue, refreshMultipleValues and addPhotoFiles find rows by comparing tags with
	 * ==, so they need the same object that is stored in contentItems.
	 */
	private LinearLayout contentRoot;
	private LinearLayout leftButton;
	private TextView leftText;
	private ScrollView scrollView;
	private LinearLayout scrollContent;
	private Button doneButton;
	private UserProfile currentUser;
	private ImageCache uploadHelper = new ImageCache();
	/** 表单所有项的数据列表*/
	private ArrayList<ShenpiCustomItemContent> contentItems = new ArrayList<ShenpiCustomItemContent>();
	/**
	 * Points at the attachment list of the row most recently chosen through showAttachmentChooser
	 * or a voice-button press; addPhotoFiles and addFileAttachment append to whatever it holds, so
	 * it must be set before a picked file comes back.
	 */
	private AttachmentListView attachmentManager = null;
	/** 当前正在操作的表单项*/
	private ShenpiCustomItemContent currentItem = null;
	private ArrayList<ShenpiCustomItemContent> selectedItems = new ArrayList<ShenpiCustomItemContent>();
	private VoiceMessageController voiceController;
	/**
	 * Set while the finger is dragged past the slide threshold during recording; on ACTION_UP it
	 * decides between cancelRecording and finishRecording.
	 */
	private boolean cancelVoice = false;
    /**
     * Set on a voice button's ACTION_DOWN and cleared by onVoiceTouch on UP or CANCEL;
     * onVoiceTouch ignores every event while it is false.
     */
    private boolean recording = false;
    /**
     * Reference Y derived from the pressed row's position and the scroll offset in addVoiceItem,
     * not the raw Y of the touch-down.
     */
    private float touchStartY = 0;
    /**
     * Label and background of the voice button being held; onVoiceTouch restores both on release
     * and then sets the fields back to null.
     */
    private TextView voiceHintText = null;
	private LinearLayout voiceButton = null;
	
	/**
	 * File path given to the camera app by takePhoto and read back when request code 8 returns; it
	 * stays empty until a photo is requested.
	 */
	private String photoPath = "";

	public ApplicationFormPanel(Activity activity, ViewGroup container, String dataKey, Object callbackTag, PanelListener listener) {
		// The cast throws ClassCastException unless the caller passes a GroupsBaseActivity.
		this.activity = (GroupsBaseActivity) activity;
		this.container = container;
		this.dataKey = dataKey;
		this.listener = listener;
		this.callbackTag = callbackTag;
		currentUser = UserSession.getCurrentUser();
		// The full view tree is built here, but nothing appears until showPanel adds the overlay
		// to the container.
		init(activity);
	}

	/**
	 * 为单个表单项创建并添加普通类型的UI视图。
	 * 根据表单项配置（文本输入、日期选择、人员选择等）动态设置UI特性，并绑定相应事件处理器。
	 * 
	 * @param data 要创建UI的表单项数据对象，包含字段类型、校验规则等信息。
	 */
	private void addNormalItem(final ShenpiCustomItemContent data) {
	    // 加载普通表单项布局
	    View viewCtl = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
	    
	    // 初始化表单项
	    final ApplicationCustomerSettingItemView view = (ApplicationCustomerSettingItemView) viewCtl.findViewById(R.id.application_item);
	    // The title of every generic row is drawn in the same grey used for hints.
	    view.setTitleColor(0xFFaaaaaa);
	    
	    // 获取分隔线、箭头图标和根布局容器
	    ImageView divider = (ImageView) viewCtl.findViewById(R.id.divider);
		ImageView rightIcon = (ImageView) viewCtl.findViewById(R.id.application_arrow);
		RelativeLayout root = (RelativeLayout) viewCtl.findViewById(R.id.setting_root);
		
		// 将UI视图添加到主内容区域
		this.contentRoot.addView(viewCtl);
		
		// A long press copies the row's content through copyContent and returns true, so the
		// short-click handler bound below does not also fire.
		root.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				view.copyContent();
				return true;
			}
		});
		
		// 设置表单项是否选填的标记
		String isOption = "1";
		// bind receives "1" only when is_option is exactly "1"; every other value is passed as
		// "0".
		if(!data.getIs_option().equals("1")) {
			isOption = "0";
		}
		
		// The four categories tested here do not overlap, so a row takes exactly one branch;
		// buildItems sends only these categories to this method.
		if(isPickerType(data)) {
			// 设置选择类型表单项的UI和交互逻辑，根据不同选择类型设置相应的交互（选人、选组等）
			rightIcon.setVisibility(View.VISIBLE);
			view.bind(0, data.getName(), getHintText(data), isOption);
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picked value comes back later through onActivityResult, which writes
					// into currentItem, so the item must be recorded before the other screen
					// opens.
					currentItem = data;
					// The current single user is preselected only when the stored value is
					// non-empty and the id still resolves through GroupDataService; otherwise the
					// picker opens with an empty list.
					if(data.getValue().getType().equals("12")) {
						ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
						if(!data.getValue().getValue().equals("")) {
							GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(data.getValue().getValue());
							if(user != null) {
								users.add(user);
							}
						}
						ActivityLauncher.selectGroupUsers(activity, 20, "", users);
					}else if(data.getValue().getType().equals("15")) {
						// The department chooser receives the current value and value_ref4logic of
						// the item.
						ActivityLauncher.chooseOrganizationWithApprover(activity, 21, currentItem.getValue().getValue(), null, currentItem.getValue_ref4logic());
					}else if(data.getValue().getType().equals("9")) {
						ActivityLauncher.openCrmUserCustomerList(activity, currentUser.getId(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_1);
					}else if(data.getValue().getType().equals("20")) {
						// type_extra "0" sets the choosePosition flag passed to the map search;
						// any other type_extra clears it.
						boolean choosePosition = data.getValue().getType_extra().equals("0");
						ActivityLauncher.openSearchMap(activity, choosePosition);
					}else {
						// Picker types not matched above (10, 11, 13, 14) open the generic chooser
						// with the current value object; its result arrives as request code 79.
						ActivityLauncher.openApplicationChooseRelatedWithComponent(activity, currentItem.getValue(), "");
					}
				}
			});
		}else if(isTextInputType(data)) {
			// 设置文本输入或数字输入类型的交互
			root.setBackgroundResource(R.drawable.transparent);
			// Text rows drop the arrow and the pressed background because the row is edited in
			// place, not opened elsewhere.
			rightIcon.setVisibility(View.GONE);
			view.bind(1, data.getName(), getHintText(data), isOption);
			
			// 根据子类型设置不同的输入样式
			if(data.getValue().getType().equals("3")) { // 数字类型
				// Type "3" is restricted to one line and given setNumberDecima(2); other text
				// types keep the default input settings.
				view.setTextLines(1);
				view.setNumberDecima(2);
			}
			
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping anywhere on the row, not just on the field, raises the keyboard.
					view.showKeyboard();
				}
			});
			
			view.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.EditTextListener() {
				@Override
				public void onTextChanged(String text) {
					// Every text change writes the text into both value and value_name, so
					// validateItem and submit see the latest input without any separate save step.
					data.getValue().setValue(text);
					data.getValue().setValue_name(text);
				}
			});
		}else if(isDateType(data)) {
			// 设置日期或日期时间类型的交互
			rightIcon.setVisibility(View.GONE);
			view.bind(0, data.getName(), getHintText(data), isOption);
			root.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Type "5" and type "6" open different dialogs; the date-only one stores a
					// midnight time, the other stores the chosen hour and minute.
					if(data.getValue().getType().equals("5")) { // 日期选择
						showDatePicker(data, view);
					}else if(data.getValue().getType().equals("6")) { // 日期时间选择
						showDateTimePicker(data, view);
					}
				}
			});
		}else if(isMultiPersonType(data)) {
			// 设置多选人员或部门类型的交互
			rightIcon.setVisibility(View.VISIBLE);
			view.bind(0, data.getName(), getHintText(data), isOption);
			// When can_edit is false no click listener is attached, so the row shows its value but
			// ignores taps.
			if(data.isCan_edit()) {
				root.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						currentItem = data;
						if(data.getValue().getType().equals("24")) { // 选择多个成员
							ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
							// Ids in values that no longer resolve to a user are skipped, so the
							// picker may open with fewer entries than values holds.
							if(data.getValue().getValues() != null && !data.getValue().getValues().isEmpty()) {
								for(String uid : data.getValue().getValues()) {
									GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(uid);
									if (user != null) {
										users.add(user);
									}
								}
							}
							// Request codes 30 and 31 are passed to the multi-member and
							// multi-department choosers respectively.
							ActivityLauncher.selectGroupUsers(activity, 30, "", users);
						}else if(data.getValue().getType().equals("25")) { // 选择多个部门
							ArrayList<Parcelable> groups = new ArrayList<Parcelable>();
							if(data.getValue().getValues() != null && !data.getValue().getValues().isEmpty()) {
								for(String gid : data.getValue().getValues()) {
									GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(gid);
									if (group != null) {
										groups.add(group);
									}
								}
							}
							ActivityLauncher.chooseOrganizationList(activity, 31, groups);
						}
					}
				});
			}
		}
		
		// 将当前项与标签关联
		viewCtl.setTag(data);
		
		// 刷新表单项的显示值
		refreshItemValue(data);
	}

    /**
     * 添加图片附件
     * */
    private void addPhotoFiles(List<String> results) {
		// Each path becomes a type "1" entry added to both the shared attachment list and the
		// current item's files; files is created on first use, so a null list is never appended
		// to.
		for(String file : results) {
			FileItemContent fileItemContent = new FileItemContent();
			fileItemContent.setFile_path(file);
			fileItemContent.setType("1");
			this.attachmentManager.add(fileItemContent);
			if(this.currentItem.getValue().getFiles() == null) {
				this.currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
			}
			this.currentItem.getValue().getFiles().add(fileItemContent);
		}
		// Clearing setting_text hides the hint once a file exists; this still runs when results is
		// empty, leaving the row blank with no files.
		for(int i = 0; i < this.contentRoot.getChildCount(); i++) {
			View view = this.contentRoot.getChildAt(i);
			if(view.getTag() == this.currentItem) {
				TextView text = (TextView) view.findViewById(R.id.setting_text);
				text.setText("");
				break;
			}
		}
    }

	/**
	 * The voice controller gets this panel as its listener in init; recording, playback and upload
	 * callbacks all arrive at the empty AttachmentHost methods below, so no work follows those
	 * events, and startUpload returns null.
	 */
	@Override
	public void onPlaybackStopped(Object param) {
	}

	@Override
	public Object startUpload(String file, int width, int height) {
		return null;
	}

	@Override
	public void onUploadProgress(Object param, int progress) {
	}

	@Override
	public void onUploadCancel(Object param) {
	}

	@Override
	public void onUploadFailed(Object param) {
	}

	@Override
	public void onRecordStart(Object param) {
	}

	@Override
	public void onUploadResult(Object param, final UploadFileResultContent result, final String cachePath) {
	}

	@Override
	public void onRecordFinish(Object param) {
	}

	@Override
	public void onRecordCancel(Object param) {
	}

	@Override
	public void onPlayStart(Object param) {
	}

	@Override
	public void onPlayStop(Object param) {
	}
	
	/**
	 * 添加文件附件到表单项中。
	 * @param file 文件路径
	 * @param desc 文件描述
	 */
    private void addFileAttachment(String file, String desc) {
    	// Non-image files chosen through the file chooser are stored as type "3" and carry desc as
    	// their file name; image files take the addPhotoFiles path instead.
    	FileItemContent fileItemContent = new FileItemContent();
		fileItemContent.setFile_path(file);
		fileItemContent.setType("3");
		fileItemContent.setFile_name(desc);
		this.attachmentManager.add(fileItemContent);
		if(this.currentItem.getValue().getFiles() == null) {
			this.currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
		}
		this.currentItem.getValue().getFiles().add(fileItemContent);
		for(int i = 0; i < this.contentRoot.getChildCount(); i++) {
			View view = this.contentRoot.getChildAt(i);
			if(view.getTag() == this.currentItem) {
				TextView text = (TextView) view.findViewById(R.id.setting_text);
				text.setText("");
				break;
			}
		}
    }

	/**
	 * 添加文件列表项到表单中。
	 * @param data 文件列表项数据对象，包含文件路径、类型等信息。
	 */
    private void addFileItem(final ShenpiCustomItemContent data) {
		// Each file row gets its own AttachmentListView, captured by its listeners; the field of
		// the same name only points at it after showAttachmentChooser runs for this row.
		View viewCtl = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
		TextView title = (TextView) viewCtl.findViewById(R.id.setting_title);
		title.setTextColor(0xFFaaaaaa);
		final TextView text = (TextView) viewCtl.findViewById(R.id.setting_text);
		ImageView divider = (ImageView) viewCtl.findViewById(R.id.divider);
		ImageView optionImg = (ImageView) viewCtl.findViewById(R.id.setting_option_img);
		title.setText(data.getName());
		LinearLayout root = (LinearLayout) viewCtl.findViewById(R.id.root);
    	
    	HorizontalScrollView scrollView = (HorizontalScrollView) viewCtl.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachment = (LinearLayout) viewCtl.findViewById(R.id.create_announcement_attachment);
		LinearLayout root_files = (LinearLayout) viewCtl.findViewById(R.id.create_announcement_files_root);
		final AttachmentListView attachmentManager = new AttachmentListView(activity, true, scrollView, attachment, root_files, null, null);
		attachmentManager.setListener(new AttachmentListView.AttachmentListener() {
			@Override
			public void onUploadResult(Object obj, UploadFileResultContent result, String local_path) {
			}
			
			@Override
			public void onDelete(Object param) {
				// The deleted entry leaves both the visible list and the item's files; once the
				// list is empty the hint text comes back, otherwise the text stays blank.
				FileItemContent fileItemContent = (FileItemContent) param;
				attachmentManager.remove(fileItemContent);
				data.getValue().getFiles().remove(fileItemContent);
				if(data.getValue().getFiles() == null || data.getValue().getFiles().isEmpty()) {
					String hint = getHintText(data);
					text.setText(hint);
				}else {
					text.setText("");
				}
			}
		});
		
		LinearLayout addFileBtn = (LinearLayout) viewCtl.findViewById(R.id.setting_add_file_btn);
		addFileBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the chooser records this row's list and item, so photos and files
				// returned later are added to this row.
				showAttachmentChooser(attachmentManager, data);
			}
		});
		root.setBackgroundColor(0xFFffffff);
		if(data.getValue().getFiles() == null || data.getValue().getFiles().isEmpty()) {
			text.setText(getHintText(data));
		}else {
			text.setText("");
		}
		
		// The required marker appears when is_option is anything other than "1", the reverse of
		// the optional flag.
		String optionVisible = "0";
		if(!data.getIs_option().equals("1")) {
			optionVisible = "1";
		}
		if(optionVisible.equals("1")) {
			optionImg.setVisibility(View.VISIBLE);
		}else {
			optionImg.setVisibility(View.GONE);
		}
		// The list is seeded with files the item already holds, so a template carrying files shows
		// them and hides the hint.
		attachmentManager.setFileItems(data.getValue().getFiles());
		this.contentRoot.addView(viewCtl);
		viewCtl.setTag(data);
	}
	/**
	 * 添加语音列表项到表单中。
	 * @param data 语音列表项数据对象，包含文件路径、类型等信息。
	 */
	private void addVoiceItem(final ShenpiCustomItemContent data) {
		// Built like a file row, but its attachment list receives the voice controller, and the
		// add button records audio instead of opening a chooser.
		final View viewCtl = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_voice_item, null);
		TextView title = (TextView) viewCtl.findViewById(R.id.setting_title);
		final TextView text = (TextView) viewCtl.findViewById(R.id.setting_text);
		title.setTextColor(0xFFaaaaaa);
		final TextView addFileBtnText = (TextView) viewCtl.findViewById(R.id.setting_add_file_btn_text);
		ImageView divider = (ImageView) viewCtl.findViewById(R.id.divider);
		ImageView optionImg = (ImageView) viewCtl.findViewById(R.id.setting_option_img);
		title.setText(data.getName());
		LinearLayout root = (LinearLayout) viewCtl.findViewById(R.id.root);
		HorizontalScrollView scrollView = (HorizontalScrollView) viewCtl.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachment = (LinearLayout) viewCtl.findViewById(R.id.create_announcement_attachment);
		LinearLayout root_files = (LinearLayout) viewCtl.findViewById(R.id.create_announcement_files_root);
		final AttachmentListView attachmentManager = new AttachmentListView(activity, true, scrollView, attachment, root_files,this.voiceController, null);
		attachmentManager.setListener(new AttachmentListView.AttachmentListener() {
			@Override
			public void onUploadResult(Object obj, UploadFileResultContent result, String local_path) {
			}
			
			@Override
			public void onDelete(Object param) {
				FileItemContent fileItemContent = (FileItemContent) param;
				attachmentManager.remove(fileItemContent);
				data.getValue().getFiles().remove(fileItemContent);
				if(data.getValue().getFiles() == null || data.getValue().getFiles().isEmpty()) {
					String hint = getHintText(data);
					text.setText(hint);
				}else {
					text.setText("");
				}
			}
		});
		
		final LinearLayout addFileBtn = (LinearLayout) viewCtl.findViewById(R.id.setting_add_file_btn);
		addFileBtn.setVisibility(View.VISIBLE);
		// Only ACTION_DOWN is handled here; returning true for every action keeps the gesture on
		// this button, while onVoiceTouch handles the move and release.
		addFileBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					// 录音期间禁止表单滚动
					ApplicationFormPanel.this.scrollView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					recording = true;
					// The shared field and currentItem are pointed at this row so the finished
					// clip is added to this row's list.
					ApplicationFormPanel.this.attachmentManager = attachmentManager;
					currentItem = data;
					voiceHintText = addFileBtnText;
					voiceButton = addFileBtn;
					// Bottom edge of the row plus 50dp, shifted by the scroll offset; for example
					// a row at y=400 with height 120, 50dp of 150px and scrollY 100 gives
					// 400+120+150-100 = 570.
					touchStartY = viewCtl.getY() + viewCtl.getHeight() + GroupsHelper.dpToPx(50) - ApplicationFormPanel.this.scrollView.getScrollY();
					voiceController.startRecordingWithoutUpload(0);
					addFileBtnText.setText("松开停止");
					addFileBtn.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
					cancelVoice = false;
					System.out.println("onTouch y=" + touchStartY);
				}
				return true;
			}
		});
		root.setBackgroundColor(0xFFffffff);
		if(data.getValue().getFiles() == null || data.getValue().getFiles().isEmpty()) {
			text.setText(getHintText(data));
		}else {
			text.setText("");
		}
		
		String optionVisible = "0";
		if(!data.getIs_option().equals("1")) {
			optionVisible = "1";
		}
		if(optionVisible.equals("1")) {
			optionImg.setVisibility(View.VISIBLE);
		}else {
			optionImg.setVisibility(View.GONE);
		}
		attachmentManager.setFileItems(data.getValue().getFiles());
		this.contentRoot.addView(viewCtl);
		viewCtl.setTag(data);
	}

    /**
     * 添加分割
     * */
	private void addSpacer(ShenpiCustomItemContent data) {
		// A 20dp white strip; it is tagged so submit still includes the spacer item, and
		// validateItem accepts it through its type "17" branch.
		LinearLayout spacerCtl = new LinearLayout(activity);
		spacerCtl.setBackgroundColor(0xFFffffff);
		spacerCtl.setTag(data);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(20));
		this.contentRoot.addView(spacerCtl, params);
	}

    /**
     * 提交修改
     * */
	private boolean submit() {
		// Validation stops at the first failing row in screen order, so only one toast is shown
		// and nothing reaches the listener unless every row passes.
		ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
		for(int i = 0; i < this.contentRoot.getChildCount(); i++) {
			View view = this.contentRoot.getChildAt(i);
			ShenpiCustomItemContent tag = (ShenpiCustomItemContent) view.getTag();
			if(!validateItem(tag)) {
				return false;
			}
			// Deep copies are serialized, so the JSON reflects the values at the moment of
			// submission.
			items.add((ShenpiCustomItemContent) tag.deepCopy());
		}
		// The resulting string goes to onSubmitted together with the callbackTag given to the
		// constructor; a true return tells the done button to hide the panel.
		String file_list = JSON.toJSONString(items, new GroupsHelper.EmptyValueFilter());
		if(this.listener != null) {
			this.listener.onSubmitted(file_list, callbackTag);
		}
		return true;
	}

    /**
     * 验证提交的数据
     * */
	private boolean validateItem(ShenpiCustomItemContent item) {
		// Type "19" is checked before the optional flag: with type_extra "3", two files fail,
		// since 2 > 0 and 2 < 3; zero files pass only when is_option is "1".
		if(item.getValue().getType().equals("19")) {
			int imagesCount = GroupsHelper.parseIntOr(item.getValue().getType_extra(), 0);
			int currentCount = item.getValue().getFiles() == null ? 0 : item.getValue().getFiles().size();
			if(currentCount > 0 && currentCount < imagesCount) {
				GroupsHelper.showToast("\"" + item.getName() + "\"数量不能少于" + imagesCount + "张", 10);
				return false;
			}
			if(!item.getIs_option().equals("1") && currentCount == 0) {
				GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
				return false;
			}
		}else if(item.getValue().getType().equals("23")) {
			if(!item.getIs_option().equals("1")) {
				if(!ValidationUtils.isValidFormat(item.getValue().getValue())) {
					GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
					return false;
				}
			}else {
				if(!item.getValue().getValue().equals("")) {
					if(!ValidationUtils.isValidFormat(item.getValue().getValue())) {
						GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的手机号码", 10);
						return false;
					}
				}
			}
		}else if(item.getValue().getType().equals("22")) {
			if(!item.getIs_option().equals("1")) {
				if(!ValidationUtils.isNumeric(item.getValue().getValue())) {
					GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
					return false;
				}
			}else {
				if(!item.getValue().getValue().equals("")) {
					if(!ValidationUtils.isNumeric(item.getValue().getValue())) {
						GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的电话号码", 10);
						return false;
					}
				}
			}
		}else if(item.getValue().getType().equals("21")) {
			if(!item.getIs_option().equals("1")) {
				if(!ValidationUtils.isEmail(item.getValue().getValue())) {
					GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
					return false;
				}
			}else {
				if(!item.getValue().getValue().equals("")) {
					if(!ValidationUtils.isEmail(item.getValue().getValue())) {
						GroupsHelper.showToast("\"" + item.getName() + "\"不是个有效的邮箱", 10);
						return false;
					}
				}
			}
		}else if(item.getValue().getType().equals("17")) {
		}else if(!item.getIs_option().equals("1")) {
			if(isTextInputType(item)) {
				// Text and picker rows are checked by value, choice and multi-person rows by the
				// values list, and attachment rows by the files list.
				if(item.getValue().getValue().equals("")) {
					GroupsHelper.showToast("请填写\"" + item.getName() + "\"", 10);
					return false;
				}
			}else if(isPickerType(item) || isDateType(item)) {
				if(item.getValue().getValue().equals("")) {
					GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
					return false;
				}
			}else if(isChoiceType(item) || isMultiPersonType(item)) {
				if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
					GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
					return false;
				}
			}else if(isAttachmentType(item)) {
				if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()) {
					GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 获取表单页面相应元件的地址
	 */
	private void bindViews(View panelContent) {
		// All fields below must be bound before buildItems runs, because every row is added to
		// contentRoot.
		this.panelRoot = (RelativeLayout) panelContent.findViewById(R.id.root);
		this.contentRoot = (LinearLayout) panelContent.findViewById(R.id.content_root);
		this.leftButton = (LinearLayout) panelContent.findViewById(R.id.groups_titlebar_left_btn);
		this.leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel hides the panel with animation and does not call submit, so entered
				// values are not reported.
				hidePanel(true);
			}
		});
		this.leftText = (TextView) panelContent.findViewById(R.id.groups_titlebar_left_text);
		this.leftText.setText("取消");

		this.scrollView = (ScrollView) panelContent.findViewById(R.id.scroll);
		this.scrollContent = (LinearLayout) panelContent.findViewById(R.id.scroll_content_root);

		// 提交按钮
		this.doneButton = (Button) panelContent.findViewById(R.id.btn_done);
		this.doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel closes only when submit returns true; on a validation failure it stays
				// open with the toast shown.
				if(submit()) {
					hidePanel(true);
				}
			}
		});
	}

	private String getHintText(ShenpiCustomItemContent data) {
		// The template's hint text is used as given, both as the empty-row prompt and as the text
		// restored after the last attachment is deleted.
		return data.getHint();
	}

    /**
     * 初始化
     * */
	private void init(Activity activity) {
		// The overlay is inflated first because the voice controller and bindViews both look up
		// views inside it.
		this.overlayView = this.activity.getLayoutInflater().inflate(R.layout.view_job_complete_feedback, null);
		// Consuming every touch on the overlay keeps taps from reaching the views beneath it while
		// the panel is showing.
		this.overlayView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return true;
			}
		});
		this.voiceController = new VoiceMessageController(this.activity);
		this.voiceController.setListener(this);
		this.voiceController.bindViews(null, this.overlayView);
		// loadItems must fill contentItems before buildItems reads it, and bindViews must set
		// contentRoot before any row is added.
		loadItems();
		bindViews(this.overlayView);
		buildItems();
	}

	private void loadItems() {
		// Clearing first means a repeated call replaces the list instead of appending to it.
		this.contentItems.clear();
		// A null item list leaves contentItems empty, which gives a form with no rows that submits
		// an empty JSON array.
		ArrayList<ShenpiCustomItemContent> custom_item_list = GroupDataService.getInstance().getCompleteTemplateForm(this.dataKey).getExcel_content_list();
		if(custom_item_list != null) {
			for(ShenpiCustomItemContent content : custom_item_list) {
				contentItems.add((ShenpiCustomItemContent) content.deepCopy());
			}
		}
	}

	private boolean isChoiceType(ShenpiCustomItemContent data) {
		// Types "7", "8" and "16" are drawn by addMultipleItem and validated by their values list.
		if(data.getValue().getType().equals("7")
				|| data.getValue().getType().equals("8")
				|| data.getValue().getType().equals("16"))
			return true;
		return false;
	}

	private boolean isAttachmentType(ShenpiCustomItemContent data) { 
		// buildItems draws rows only for types "4" and "19"; type "18" is in this set but gets no
		// row, so it is never submitted.
		if(data.getValue().getType().equals("4")
				|| data.getValue().getType().equals("19")
				|| data.getValue().getType().equals("18"))
			return true;
		return false;
	}

	private boolean isTextInputType(ShenpiCustomItemContent data) { 
		// Text-input types are edited in place and validated on value; 21, 22 and 23 also get
		// format checks in validateItem.
		if(data.getValue().getType().equals("1")
				|| data.getValue().getType().equals("2")
				|| data.getValue().getType().equals("3")
				|| data.getValue().getType().equals("21")
				|| data.getValue().getType().equals("23")
				|| data.getValue().getType().equals("22"))
			return true;
		return false;
	}

    /**
     * 是多选就返回true,不是就返回false
     * */
	private boolean isMultiPersonType(ShenpiCustomItemContent data) { // Choice for members and groups
		// Types "24" and "25" keep their ids in values and a joined display string in value_name.
		if(data.getValue().getType().equals("25")
				|| data.getValue().getType().equals("24"))
			return true;
		return false;
	}

	private boolean isPickerType(ShenpiCustomItemContent data) {
		// Picker types keep one value plus a value_name; type "20" also fills values with
		// longitude and latitude.
		if(data.getValue().getType().equals("9")
				|| data.getValue().getType().equals("10")
				|| data.getValue().getType().equals("11")
				|| data.getValue().getType().equals("12")
				|| data.getValue().getType().equals("13")
				|| data.getValue().getType().equals("14")
				|| data.getValue().getType().equals("15")
				|| data.getValue().getType().equals("20"))
			return true;
		return false;
	}
	private boolean isDateType(ShenpiCustomItemContent data) {
		// Date types are the only ones opened through the dialogs below rather than another
		// screen.
		if(data.getValue().getType().equals("5")
				|| data.getValue().getType().equals("6"))
			return true;
		return false;
	}
	
    /**
     * 显示日期选择框
     */
	@SuppressLint("SimpleDateFormat")
	private void showDatePicker(final ShenpiCustomItemContent data, final ApplicationCustomerSettingItemView view) {
		// Calendar months count from 0, so month is raised by 1 and lowered again when passed to
		// the wheels; the dialog starts on today.
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		month += 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		final DateTimePicker picker = new DateTimePicker(this.activity);
		picker.initDateTimeWheels(year, month - 1, day);
		final AlertDialog dialog = DialogHelper.createTitledDialog(this.activity, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int month = picker.getMonth();
						int day = picker.getDay();
						int year = picker.getYear();
						// The picker's month is treated as 1-based, so a picked month of 3 becomes
						// Calendar month 2, which is March.
						GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, 0, 0);
						SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
						SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String text = format1.format(calendar.getTime());
						// The value is stored as "yyyy-MM-dd HH:mm" with the time fixed at 00:00,
						// while value_name and the row show only "yyyy-MM-dd".
						data.getValue().setValue(format2.format(calendar.getTime()));
						data.getValue().setValue_name(text);
						view.setTextContent(text);
						view.refreshView();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
		// The title tracks the wheels as they move; the listener is attached after show, so the
		// title is also set once right after.
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int munite) {
				dialog.setTitle(picker.getDateString());
			}
		});
		dialog.setTitle(picker.getDateString());
	}

    /**
     * 显示时间选择框
     */
	@SuppressLint("SimpleDateFormat")
	private void showDateTimePicker(final ShenpiCustomItemContent data, final ApplicationCustomerSettingItemView view) { // datetime
		// Same flow as showDatePicker, but the wheels also start on the current hour and minute.
		GregorianCalendar calendar = new GregorianCalendar();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		month += 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		final DateTimePicker picker = new DateTimePicker(this.activity);
		picker.initDateTimeWheelsFull(year, month - 1, day, hour, minutes);
		final AlertDialog dialog = DialogHelper.createTitledDialog(this.activity, "选择时间")
				.setView(picker.getRootView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int month = picker.getMonth();
						int day = picker.getDay();
						int hour = picker.getHour();
						int minutes = picker.getMinute();
						int year = picker.getYear();
						// Here value and value_name are the same "yyyy-MM-dd HH:mm" text.
						GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, minutes);
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String text = format.format(calendar.getTime());
						data.getValue().setValue(text);
						data.getValue().setValue_name(text);
						view.setTextContent(text);
						view.refreshView();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.show();
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int munite) {
				dialog.setTitle(picker.getDateTimeString());
			}
		});
		dialog.setTitle(picker.getDateTimeString());
	}

	/**
	 * 根据表单项的类型创建相应的UI视图。
	 */
	private void buildItems() {
		if(this.contentItems != null) {
			for(ShenpiCustomItemContent data : this.contentItems) {
				// Item types in none of these categories get no row and are therefore left out of
				// the submitted JSON.
				if(data.getValue().getType().equals("17")) {
					addSpacer(data);
				}else if(isChoiceType(data)) {
					addMultipleItem(data);
				}else if(isPickerType(data) || isTextInputType(data) || isDateType(data) || isMultiPersonType(data)){
					addNormalItem(data);
				}else if(isAttachmentType(data) && !data.getValue().getType().equals("18")) {
					addFileItem(data);
				}
			}
		}
	}

	/**
	 * Only type "8" shows selection icons; type "7" shows just the first value, and other choice
	 * types list every value without icons.
	 */
	private void refreshMultipleValues(final ShenpiCustomItemContent data, boolean canEdit) {
		boolean multiple = data.getValue().getType().equals("8");
		for(int i = 0; i < this.contentRoot.getChildCount(); i++) {
			View view = this.contentRoot.getChildAt(i);
			if(view.getTag() == data) {
				final LinearLayout root = (LinearLayout) view.findViewById(R.id.setting_mutiple_root);
				// Existing option views are removed first, so a refresh replaces the list instead
				// of appending to it; an empty or null values list shows one hint line.
				root.removeAllViews();
				if(data.getValue().getValues() == null || data.getValue().getValues().isEmpty()) {
					String hint = getHintText(data);
					addMultipleSelectOption(hint, true, multiple, root, canEdit);
				}else {
					if(data.getValue().getType().equals("7")) {
						addSingleSelectOption(data.getValue().getValues().get(0), false, root, canEdit);
					}else {
						for(String name : data.getValue().getValues()) {
							addMultipleSelectOption(name, false, multiple, root, canEdit);
						}
					}
				}
				break;
			}
		}
	}
	/**
	 * Finds the row by object identity and writes value_name into its application_item view, a
	 * view that addNormalItem's layout contains.
	 */
	private void refreshItemValue(final ShenpiCustomItemContent data) {
		for(int i = 0; i < this.contentRoot.getChildCount(); i++) {
			View view = this.contentRoot.getChildAt(i);
			if(view.getTag() == data) {
				ApplicationCustomerSettingItemView settingView = (ApplicationCustomerSettingItemView) view.findViewById(R.id.application_item);
				settingView.setTextContent(data.getValue().getValue_name());
				settingView.refreshView();
				break;
			}
		}
	}
	
    /**
     * 添加一个选项视图
     * */
	private void addMultipleSelectOption(String value, boolean hint, boolean multiple, LinearLayout root, boolean canEdit) {
		// Hint lines are grey with no icon; real values are dark and get an icon only when
		// multiple is true; canEdit false overrides the color either way.
		View view = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView icon = (ImageView) view.findViewById(R.id.mutiple_icon);
		TextView text = (TextView) view.findViewById(R.id.mutiple_text);
		text.setText(value);
		root.addView(view);
		if(hint) {
			text.setTextColor(0xFFaaaaaa);
			icon.setVisibility(View.GONE);
		}else {
			text.setTextColor(0xFF333333);
			if(multiple) {
				icon.setVisibility(View.VISIBLE);
			}else {
				icon.setVisibility(View.GONE);
			}
		}
		if(!canEdit) {
			text.setTextColor(unselectedTextColor);
		}
	}
	
    /**
     * 添加一个多项选择类型的表单项视图到表单中。
     * 
     * @param data 多项选择数据对象，包含表单项的标题、类型等信息。
     */
	private void addMultipleItem(final ShenpiCustomItemContent data) {
		View viewCtl = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		this.contentRoot.addView(viewCtl);
		ImageView divider = (ImageView) viewCtl.findViewById(R.id.divider);
		ImageView optionImg = (ImageView) viewCtl.findViewById(R.id.setting_option_img);
		TextView title = (TextView) viewCtl.findViewById(R.id.setting_title);
		title.setTextColor(0xFFaaaaaa);
		title.setText(data.getName());
		final LinearLayout root = (LinearLayout) viewCtl.findViewById(R.id.setting_mutiple_root);
		RelativeLayout settingRoot = (RelativeLayout) viewCtl.findViewById(R.id.setting_root);
		settingRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentItem = data;
				// The chooser receives the item's value object and name, and its result comes back
				// as request code 79, which replaces the whole value.
				ActivityLauncher.openApplicationChooseRelatedWithComponent(activity, currentItem.getValue(), currentItem.getName());
			}
		});
		
		// This hint line is removed straight away by refreshMultipleValues below, which rebuilds
		// the list from the current values.
		addMultipleSelectOption(getHintText(data), true, false, root, true);
		viewCtl.setTag(data);
		String optionVisible = "0";
		if(!data.getIs_option().equals("1")) {
			optionVisible = "1";
		}
		if(optionVisible.equals("1")) {
			optionImg.setVisibility(View.VISIBLE);
		}else {
			optionImg.setVisibility(View.GONE);
		}
		refreshMultipleValues(data, true);
	}
	
    /**
     * 添加一个单个选择项视图到指定的布局根视图中。
     * 
     * @param value 选项的值。
     * @param hint 是否显示提示信息。
     * @param root 布局根视图，用于添加选项视图。
     * @param canEdit 是否可以编辑。
     */
	private void addSingleSelectOption(String value, boolean hint, LinearLayout root, boolean canEdit) {
		// Always drawn without an icon; the text color depends only on canEdit.
		View view = this.activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView icon = (ImageView) view.findViewById(R.id.mutiple_icon);
		TextView text = (TextView) view.findViewById(R.id.mutiple_text);
		text.setText(value);
		root.addView(view);
		icon.setVisibility(View.GONE);
		if(!canEdit) {
			text.setTextColor(unselectedTextColor);
		}else {
			text.setTextColor(0xFF333333);
		}
	}
    

	public void openGallery() {
		ActivityLauncher.openPhotoSelectorDefault(this.activity, false);
	}
	

    /**
     * 在触摸事件中处理录音界面的滑动取消功能。
     * 根据用户的触摸移动方向调整录音取消状态，并相应地更新界面提示。
     */
	public boolean onVoiceTouch(MotionEvent ev) {
    	// Events are ignored unless a voice button started a recording; true is returned in every
    	// case.
    	if(this.recording) {
    		// The voice button's own listener only handles ACTION_DOWN. The recording ends here,
    		// so this method must receive the UP or CANCEL of the same gesture, or the recording
    		// and the scroll lock stay active.
    		if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
		    	this.recording = false;
		    	// The replacement listener returns false, so the ScrollView handles touches
		    	// normally again.
		    	this.scrollView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
		    	// ACTION_CANCEL always discards the clip; ACTION_UP discards it only if the finger
		    	// ended past the slide threshold.
		    	if(cancelVoice || ev.getAction() == MotionEvent.ACTION_CANCEL) {
		    		this.voiceController.cancelRecording();
		    	}else {
		    		this.voiceController.finishRecording();
				}
		    	voiceHintText.setText("按住说话");
		    	voiceButton.setBackgroundResource(R.drawable.chat_voice_input_bg);
		    	voiceHintText = null;
		    	voiceButton = null;
	    	}else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
	    		// With touchStartY 570 and a threshold of 240px, a move to Y 300 gives -270, below
	    		// -240, so cancelVoice turns on; moving back to Y 500 gives -70, so it turns off
	    		// and the slide hint returns.
	    		if(ev.getY() - touchStartY < -SLIDE_THRESHOLD_PX && !cancelVoice) {
				    cancelVoice = true;
				    voiceController.showReleaseToCancel();
			    }else if(ev.getY() - touchStartY > -SLIDE_THRESHOLD_PX && cancelVoice) {
				    cancelVoice = false;
				    voiceController.showSlideToCancel();
			    }
	    		System.out.println("ev.getY() y=" + ev.getY());
	    	}
    	}
    	return true;
    }
	
	public void hidePanel(boolean animated) {
		// Does nothing when the overlay is already detached, so repeated calls are harmless.
		if(this.overlayView.getParent() != null) {
			if(animated) {
				// The panel slides down by the container's height over 300ms, and the overlay is
				// removed only when the animation ends.
				com.nineoldandroids.view.ViewPropertyAnimator.animate(this.panelRoot)
					.setDuration(300)
					.translationY(this.container.getHeight())
					.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
						
						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator arg0) {
						}
						
						@Override
						public void onAnimationRepeat(com.nineoldandroids.animation.Animator arg0) {
						}
						
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator arg0) {
						}
						
						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator arg0) {
							container.removeView(overlayView);
							if(listener != null) {
								listener.onPanelClosed(false);
							}
						}
					});
				// This call fires before the slide finishes; onAnimationEnd sends the second call
				// with false after removal.
				if(this.listener != null) {
					this.listener.onPanelClosed(true);
				}
			}else {
				this.container.removeView(this.overlayView);
				if(this.listener != null) {
					this.listener.onPanelClosed(false);
				}
			}
		}
	}
    // 处理返回的事件
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch writes into currentItem, so the row that launched the request must have set
		// it; request code 8 comes from takePhoto.
		if(requestCode == 8 && resultCode == Activity.RESULT_OK) {
			// The raw camera file is passed to GroupsHelper.saveTempUpload, and only a non-empty
			// returned path is added as a photo.
			String resultPath = GroupsHelper.saveTempUpload(photoPath);
			if(resultPath != null && !resultPath.equals("")) {
				ArrayList<String> results = new ArrayList<String>();
				results.add(resultPath);
				addPhotoFiles(results);
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {//选取照片
			// Photo paths are read as a List under "key_photos".
			List<String> results = (List<String>) data.getExtras().getSerializable("key_photos");// 结果
			addPhotoFiles(results);
		} else if(requestCode == 31 && resultCode == Activity.RESULT_OK) {
			String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String name = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if(path != null && !path.equals("")) {
				// Image paths are added as type "1" photos; any other file is added as a type "3"
				// attachment carrying its returned name.
				if(GroupsHelper.isImageFile(path)) {
					ArrayList<String> results = new ArrayList<String>();
					results.add(path);
					addPhotoFiles(results);
				}else {
					addFileAttachment(path, name);
				}
			}
		}else if(requestCode == 79 && resultCode == Activity.RESULT_OK) {
			ShenpiCustomValueContent content = (ShenpiCustomValueContent) data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			if(content != null) {
				// The whole value object is replaced, then the row is redrawn by the renderer that
				// matches the item's category.
				this.currentItem.setValue(content);
				if(isPickerType(this.currentItem)){
					refreshItemValue(this.currentItem);
				}else if(isChoiceType(this.currentItem)) {
					refreshMultipleValues(this.currentItem, true);
				}
			}
		}else if(requestCode == 36 && resultCode == 3) { // 人员选择
			ArrayList<GroupInfoContent.GroupUser> selectItems = (ArrayList<GroupInfoContent.GroupUser>)
		    			data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			if(selectItems != null && !selectItems.isEmpty()) {
				// Type "12" keeps only the first user, looked up again by id; if the lookup fails
				// the old value stays but the row is still redrawn.
				if(this.currentItem.getValue().getType().equals("12")) {
					GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(selectItems.get(0).getUser_id());
					if(user != null) {
						this.currentItem.getValue().setValue(user.getUser_id());
						this.currentItem.getValue().setValue_name(user.getNickname());
					}
				}else if(this.currentItem.getValue().getType().equals("24")) {
					ArrayList<String> uids = new ArrayList<String>();
					for(GroupInfoContent.GroupUser user : selectItems) {
						uids.add(user.getUser_id());
					}
					this.currentItem.getValue().setValues(uids);
					// For type "24" all ids go into values and the nicknames are joined into
					// value_name.
					this.currentItem.getValue().setValue_name(GroupsHelper.joinNicknames(selectItems));
				}
				refreshItemValue(this.currentItem);
			}else {
				// An empty selection clears the stored value for type "12", and the values list
				// for every other type, and then blanks value_name.
				if(this.currentItem.getValue().getType().equals("12")) {
					this.currentItem.getValue().setValue("");
				}else {
					this.currentItem.getValue().setValues(new ArrayList<String>());
				}
				this.currentItem.getValue().setValue_name("");
				refreshItemValue(this.currentItem);
			}
		}else if(requestCode == 36 && resultCode == Activity.RESULT_OK) { // 部门选择
			ArrayList<GroupInfoContent.GroupInfo> selectItems = (ArrayList<GroupInfoContent.GroupInfo>)
		    			data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			if(selectItems != null && !selectItems.isEmpty()) {
				// Type "15" keeps only the first department; type "25" keeps all ids and a joined
				// name.
				if(this.currentItem.getValue().getType().equals("15")) {
					this.currentItem.getValue().setValue(selectItems.get(0).getGroup_id());
					this.currentItem.getValue().setValue_name(selectItems.get(0).getGroup_name());
				}else if(this.currentItem.getValue().getType().equals("25")) {
					ArrayList<String> gids = new ArrayList<String>();
					for(GroupInfoContent.GroupInfo group : selectItems) {
						gids.add(group.getGroup_id());
					}
					this.currentItem.getValue().setValues(gids);
					this.currentItem.getValue().setValue_name(GroupsHelper.joinGroupNames(selectItems));
				}
				refreshItemValue(this.currentItem);
			}else {
				if(this.currentItem.getValue().getType().equals("15")) {
					this.currentItem.getValue().setValue("");
				}else if(this.currentItem.getValue().getType().equals("25")) {
					this.currentItem.getValue().setValues(new ArrayList<String>());
				}
				this.currentItem.getValue().setValue_name("");
				refreshItemValue(this.currentItem);
			}
		}else if(requestCode == 61 && resultCode == Activity.RESULT_OK) { // CRM选择客户
			String customer_id = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			// The customer id is resolved through GroupDataService; an unknown id clears both
			// value and value_name.
			CustomerListContent.CustomerItemContent contentCustomer = GroupDataService.getInstance().findCustomerById(customer_id);
			if(contentCustomer != null) {
				this.currentItem.getValue().setValue_name(contentCustomer.getName());
				this.currentItem.getValue().setValue(contentCustomer.getId());

			}else {
				this.currentItem.getValue().setValue("");
				this.currentItem.getValue().setValue_name("");
			}
			refreshItemValue(this.currentItem);
		}else if(requestCode == 53 && resultCode == Activity.RESULT_OK) { // 搜索地图返回结果
			String lat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
			String lon = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
			String address = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
			// The address becomes both value and value_name, and values is rebuilt as [longitude,
			// latitude] in that order.
			this.currentItem.getValue().setValue_name(address);
			this.currentItem.getValue().setValue(address);
			this.currentItem.getValue().setValues(new ArrayList<String>());
			this.currentItem.getValue().getValues().add(lon);
			this.currentItem.getValue().getValues().add(lat);
			refreshItemValue(this.currentItem);
		}
	}
	
	public void showPanel(boolean animated) {
		// Does nothing if the overlay is already attached; otherwise it fills the container and is
		// raised above the container's other children.
		if(this.overlayView.getParent() == null) {
			this.container.addView(this.overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.container.bringChildToFront(this.overlayView);
			if(animated) {
				// The panel is first placed one container height down, then slides up to its
				// resting position over 300ms.
				com.nineoldandroids.view.ViewHelper.setY(this.panelRoot, this.container.getHeight());
				com.nineoldandroids.view.ViewPropertyAnimator.animate(this.panelRoot)
					.setDuration(300)
					.translationY(0)
					.setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
						
						@Override
						public void onAnimationCancel(com.nineoldandroids.animation.Animator arg0) {
						}
						
						@Override
						public void onAnimationRepeat(com.nineoldandroids.animation.Animator arg0) {
						}
						
						@Override
						public void onAnimationStart(com.nineoldandroids.animation.Animator arg0) {
						}
						
						@Override
						public void onAnimationEnd(com.nineoldandroids.animation.Animator arg0) {
							if(listener != null) {
								listener.onPanelOpened(false);
							}
						}
					});
				// As in hidePanel, the listener hears true at the start and false when the
				// animation ends.
				if(this.listener != null) {
					this.listener.onPanelOpened(true);
				}
			}else {
				if(this.listener != null) {
					this.listener.onPanelOpened(false);
				}
			}
		}
	}
	
	public void showAttachmentChooser(AttachmentListView attchmentManager, ShenpiCustomItemContent data) {
		// The parameter is named attchmentManager, so this assignment sets the field that
		// addPhotoFiles and addFileAttachment append to.
		attachmentManager = attchmentManager;
		currentItem = data;
		ArrayList<String> itemList = new ArrayList<String>();
		itemList.add("相机");
		itemList.add("从相册选择");
		// Only type "4" rows offer a general file option; other rows can take a photo or pick from
		// the gallery.
		if(data.getValue().getType().equals("4")) {
			itemList.add("附件");
		}
		itemList.add("取消");
		
		final CharSequence[] items = itemList.toArray(new CharSequence[itemList.size()]);
		AlertDialog chooser = DialogHelper.createTitledDialog(this.activity, "")
			.setItems(items, new DialogInterface.OnClickListener() {
		   		public void onClick(DialogInterface dialog, int item) {
		   			dialog.dismiss();
		   			CharSequence selected = items[item];
		   			// Choices are matched by their label text; picking the last label only
		   			// dismisses the dialog.
		   			if(selected.equals("相机")) {
		   				takePhoto();
		   			}else if(selected.equals("从相册选择")) {
		   				openGallery();
		   			}else if(selected.equals("附件")) {
		   				ActivityLauncher.openFileChooser(activity);
					}
			     }
			})
			.setTitle("请选择")
			.create();
		chooser.show();
	}
	
	public void takePhoto() {
		// The file name is the current time in milliseconds under GlobalDefine.IMAGE_DIR, and it
		// is kept in photoPath so result code 8 can find the file.
		photoPath = GlobalDefine.IMAGE_DIR + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT asks the camera app to write the full image to this file, and the result
		// arrives as request code 8.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		this.activity.startActivityForResult(intent, 8);
	}
}
