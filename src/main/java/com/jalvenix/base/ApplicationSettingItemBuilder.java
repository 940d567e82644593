/*
 * Turns a list of form items into rows inside a vertical container, and picks each row's layout
 * from the item's value type string. Every row is tagged with its item object, so the refresh
 * helpers and file helpers find a row by comparing a child's tag to the item by identity. When a
 * picker is opened from a row, the row's item is stored in currentItem, and handleActivityResult
 * writes the returned choice into that item and then redraws it. The host activity must therefore
 * forward its activity results, and it must feed its touch events to handleVoiceTouch so that a
 * press-and-hold voice recording can finish or cancel. Type 26 items hold rows copied from a
 * template, and each row's children are built by the same type dispatch as the top level.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.activity.crm.CrmUserCustomerListActivity;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * application item builder
 */
public class ApplicationSettingItemBuilder {

	// context & layout
	private GroupsBaseActivity activity;
	/**
	 * The whole form model, read in order by addAllItemViews and scanned by recomputeDependents
	 * for auto-computed items.
	 */
	private ArrayList<ShenpiCustomItemContent> items;
	/**
	 * Top-level layout that holds the rows. Lookups by tag scan its direct children, plus the
	 * array rows nested under those children when the item is marked as an array child.
	 */
	private LinearLayout container;
	/**
	 * Page scroll view. Its touch listener is swapped while a voice recording is held, so the page
	 * cannot scroll under the finger.
	 */
	private ScrollView scrollView;

	// voice state
	private VoiceMessageController voiceController = null;
	/**
	 * Set once the finger has moved more than dragThresholdPx above touchStartY. On release it
	 * decides between cancelRecording and finishRecording.
	 */
	private boolean cancelVoice = false;
	/**
	 * True from ACTION_DOWN on a voice button until handleVoiceTouch sees ACTION_UP.
	 * handleVoiceTouch ignores every event while it is false.
	 */
	private boolean voiceActive = false;
	/**
	 * Reference y for the cancel gesture, computed at touch down in the scroll view's visible
	 * coordinates.
	 */
	private float touchStartY = 0;
	/**
	 * Label of the voice button being held. It is set on touch down and reset to null on release.
	 */
	private TextView voiceTextView = null;
	/**
	 * Button layout being held, kept so that its pressed background can be restored on release.
	 */
	private LinearLayout voiceButtonLayout = null;

	// camera
	private String cameraImagePath = "";
	
	// misc
	private AttachmentListView fileUploader = null;

	/**
	 * Item whose picker or chooser was opened last. Results from handleActivityResult and from
	 * uploads are written into it, so only one pending selection is tracked at a time.
	 */
	private ShenpiCustomItemContent currentItem = null;
	/**
	 * Text colour applied to read-only rows and entries.
	 */
	private static int greyTextColor = 0xff999999;
	private ApplicationConfigContent.ApplicationConfigItem configItem = null;
	/**
	 * 80dp converted to pixels once, when the class loads. It is compared against the vertical
	 * travel of the finger during recording.
	 */
	private static final int dragThresholdPx = GroupsHelper.dpToPx(80);

	/** check_hint value marking items that belong to a row of an array item */
	private static final String arrayItemTypeKey = "TYPE_ARRAY_ITEM";
	
	/**
	 * Only stores references. No views exist until addAllItemViews is called.
	 */
	public ApplicationSettingItemBuilder(GroupsBaseActivity activity, ApplicationConfigContent.ApplicationConfigItem item, ArrayList<ShenpiCustomItemContent> items, VoiceMessageController controller, LinearLayout container,
			ScrollView scrollView){
		this.activity = activity;
		this.configItem = item;
		this.items = items;
		this.voiceController = controller;
		this.container = container;
		this.scrollView = scrollView;
	}
	
	//add file view
	private void addFileItemView(final ShenpiCustomItemContent item, ViewGroup root){
		// Builds a row for file types 4 and 19, with a horizontal attachment strip. The view is
		// inflated with no parent, so its layout params come from the later root.addView.
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
		final TextView titleView = view.findViewById(R.id.setting_title);
		final TextView valueView = view.findViewById(R.id.setting_text);
		final ImageView iconView = view.findViewById(R.id.divider);
		final ImageView optionImg = view.findViewById(R.id.setting_option_img);
		titleView.setText(item.getName());
		LinearLayout rootLayout = view.findViewById(R.id.root);
		
		// attachment list
		HorizontalScrollView scrollView = view.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachmentView = view.findViewById(R.id.create_announcement_attachment);
		LinearLayout filesRootView = view.findViewById(R.id.create_announcement_files_root);
		// The strip gets the item's edit flag and no voice controller, unlike the voice row.
		final AttachmentListView attachmentListView = new AttachmentListView(activity, item.isCan_edit(), scrollView, attachmentView, filesRootView, null,
				null);
		// Upload results are ignored here. onDelete removes the file from both the strip and the
		// item's files list, so the view and the model stay in step, and the hint comes back once
		// the list is empty.
		attachmentListView.setListener(new AttachmentListView.AttachmentListener() {
			
			@Override
			public void onUploadResult(Object item, UploadFileResultContent result, String type) {
				
			}
			
			@Override
			public void onDelete(Object content) {
				attachmentListView.remove(content);
				item.getValue().getFiles().remove(content);
				if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty())
					valueView.setText(hintText(item));
				else
					valueView.setText("");
			}
		});
		
		// set add button
		final LinearLayout setFileUploaderView = view.findViewById(R.id.setting_add_file_btn);
		
		// Editable rows open the camera, gallery or attachment chooser from the add button.
		// Read-only rows hide the button and grey their texts.
		if(item.isCan_edit()){
			setFileUploaderView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showAttachmentChooser(attachmentListView,item);
				}
			});
			rootLayout.setBackgroundColor(Color.WHITE);
		}else{
			setFileUploaderView.setVisibility(View.GONE);
			titleView.setTextColor(greyTextColor);
			valueView.setTextColor(greyTextColor);
		}
		// The value text shows the hint only when there are no files. Otherwise it is blank,
		// because the files themselves appear in the strip.
		if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty())
			valueView.setText(hintText(item));
		else
			valueView.setText("");
		// The option image shows only when the item is editable and is_option is not "1". For
		// example, editable with is_option "0" shows it, and a read-only item hides it whatever
		// is_option holds.
		String showIcon = "0";
		if(item.isCan_edit()){
			if(!item.getIs_option().equals("1"))
				showIcon = "1";
		}
		if(showIcon.equals("1"))
			optionImg.setVisibility(View.VISIBLE);
		else
			optionImg.setVisibility(View.GONE);
		
		// Filled after the listener is set, so deletes on the initial files also reach the model.
		attachmentListView.setFileItems(item.getValue().getFiles());
		root.addView(view);
		// The tag lets addPickedFiles and the refresh helpers find this row by identity.
		view.setTag(item);
	}
	
	//add normal view
	private void addNormalItemView(final ShenpiCustomItemContent item, ViewGroup root){
		// One layout serves the selector, editable text, date and list-pick types. The branch
		// below decides the arrow, the bind mode and the click behaviour.
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView settingView = view.findViewById(R.id.application_item);
		ImageView iconView = view.findViewById(R.id.divider);
		ImageView arrowView = view.findViewById(R.id.application_arrow);
		RelativeLayout rootLayout = view.findViewById(R.id.setting_root);
		
		// Added before the tag and refresh at the end, so refreshItemViews can find the row among
		// the container's children when root is the container.
		root.addView(view);
		
		// A long press on any normal row copies its shown content.
		rootLayout.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				settingView.copyContent();
				return true;
			}
		});
		
		// Unlike the other row builders, this flag starts at "1" and becomes "0" when the item is
		// editable or has a logic default value and is_option is not "1". For example, a read-only
		// item without a logic default passes "1".
		String showIcon = "1";
		if(item.isCan_edit() || item.isLogicDefaultValue()){
			if(!item.getIs_option().equals("1"))
				showIcon = "0";
		}
		// Selector types always show the arrow. Editable ones launch a picker, and read-only ones
		// with a stored value open the matching detail screen.
		if(isSelectorType(item)){
			arrowView.setVisibility(View.VISIBLE);
			settingView.bind(0, item.getName(), hintText(item), showIcon);
			
			if(item.isCan_edit()){
				rootLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Recorded before launching, so the result handler writes into this item.
						currentItem = item;
						// Type 12 opens the user picker, preselected with the current id when it
						// is non-empty. The count starts at 1 and becomes -1 for check_hint "3".
						// Logic "uids.from.uids_opts" limits the candidates to uids_opts and takes
						// the count from select_num, with -1 as the fallback passed to parseIntOr.
						if (item.getValue().getType().equals("12")){
							ArrayList<String> list = new ArrayList<>();
							if(!item.getValue().getValue().equals(""))
								list.add(item.getValue().getValue());
							ArrayList<String> dataList = new ArrayList<>();
							int choosenCount = 1;
							if(item.getCheck_hint().equals("3"))
								choosenCount = -1;
							else if(item.getCheck_hint().equals("2"))
								choosenCount = 1;
							if(item.getValue_ref4logic() != null && item.getValue_ref4logic().getLogic().equals("uids.from.uids_opts")) {
								dataList = item.getValue_ref4logic().getUids_opts();
								choosenCount = GroupsHelper.parseIntOr(item.getValue_ref4logic().getSelect_num(), -1);
							}
							ActivityLauncher.openCrmAddCustomerOwnerWithCount(activity,6, dataList, list, choosenCount);
						}else if(item.getValue().getType().equals("15")) {
							ActivityLauncher.chooseOrganizationWithApprover(activity, 21, currentItem.getValue().getValue(), null, currentItem.getValue_ref4logic());
						}else if(item.getValue().getType().equals("9")) {
							ActivityLauncher.openCrmUserCustomerList(activity , GroupsBaseActivity.currentUser.getId(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_1);
						}else if(item.getValue().getType().equals("20")) {
							// The flag passed to map search is true only when type_extra equals
							// "0".
							boolean useBaiduMap = item.getValue().getType_extra().equals("0");
							ActivityLauncher.openSearchMap(activity,useBaiduMap);
						}else{
							// Remaining selector types (10, 11, 13, 14) use the generic
							// related-item chooser with an empty title.
							ActivityLauncher.openApplicationChooseRelated(activity, currentItem.getValue(),currentItem.getOptions_ref(), "");
						}
					}
				});
			}else{
				// Read-only selector rows become tappable only when value is non-empty, and each
				// type opens its own detail screen for the stored id.
				if(!item.getValue().getValue().equals("")){
					if(item.getValue().getType().equals("9")){
						arrowView.setVisibility(View.VISIBLE);
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityLauncher.openCrmCustomerDetail(activity, item.getValue().getValue());
							}
						});
					}else if(item.getValue().getType().equals("10")){
						arrowView.setVisibility(View.VISIBLE);
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityLauncher.openCrmSalesOpportunityDetail(activity, item.getValue().getValue());
							}
						});
					}else if(item.getValue().getType().equals("11")){
						arrowView.setVisibility(View.VISIBLE);
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityLauncher.openProjectDetail(activity, item.getValue().getValue());
							}
						});
					}else if(item.getValue().getType().equals("14")){
						arrowView.setVisibility(View.VISIBLE);
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityLauncher.openCrmSaleTargetDetail(activity, item.getValue().getValue());
							}
						});
					}else if(item.getValue().getType().equals("13")){
						arrowView.setVisibility(View.VISIBLE);
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityLauncher.openJobDetailWithId(activity, item.getValue().getValue());
							}
						});
					}else if(item.getValue().getType().equals("12")){
						arrowView.setVisibility(View.VISIBLE);
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The id is resolved against the loaded group data. When no user
								// is found, a toast is shown instead of opening a profile.
								GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(item.getValue().getValue());
								if(user != null){
									ActivityLauncher.openUserInfo(activity, user);
								}else{
									GroupsHelper.showToast("该用户已被移除公司", 10);
								}
							}
						});
					}else if(item.getValue().getType().equals("15")){
						arrowView.setVisibility(View.VISIBLE);
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ActivityLauncher.openGroupSettingsByType(activity, item.getValue().getValue());
							}
						});
					}else if(item.getValue().getType().equals("20")){
						arrowView.setVisibility(View.VISIBLE);
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens only when values holds exactly two entries. The location
								// result stores longitude at index 0 and latitude at index 1, so
								// index 1 is passed before index 0.
								if(item.getValue().getValues() != null && item.getValue().getValues().size() == 2) {
									ActivityLauncher.openUserAMap(activity, "", item.getValue().getValues().get(1),item.getValue().getValues().get(0) , null);
								}
							}
						});
					}
				}
			}
		}else if(isEditableTextType(item)){
			// Text types draw no arrow and use a transparent background, because the row itself is
			// the input.
			rootLayout.setBackgroundResource(R.drawable.transparent);
			arrowView.setVisibility(View.GONE);
			
			if(item.isCan_edit()){
				settingView.bind(1, item.getName(), hintText(item), showIcon);
				// Type 3 is limited to one line, with setNumberDecima(2).
				if(item.getValue().getType().equals("3")){
					settingView.setTextLines(1);
					settingView.setNumberDecima(2);
				}
				rootLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						settingView.showKeyboard();
					}
				});
				// Each edit writes the text into both value and value_name. For type 3 it also
				// re-runs every auto-computed item whose logic refers to this item's key.
				settingView.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.EditTextListener() {
					
					@Override
					public void onTextChanged(String text) {
						item.getValue().setValue(text);
						item.getValue().setValue_name(text);
						if (item.getValue().getType().equals("3")) {
							recomputeDependents(item);
						}
					}
				});
			}else{
				settingView.bind(0, item.getName(), hintText(item), showIcon);
			}
		}else if(isDatePickType(item)){
			arrowView.setVisibility(View.GONE);
			settingView.bind(0, item.getName(), hintText(item), showIcon);
			if(item.isCan_edit()){
				rootLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(item.getValue().getType().equals("5")){
							showDatePicker(item,settingView);
						}else if(item.getValue().getType().equals("6")){
							showDateTimePicker(item,settingView);
						}
					}
				});
			}
		}else if(isListPickType(item)){
			// List picks cover type 24, a list of user ids, and type 25, a list of group ids, both
			// stored in values.
			arrowView.setVisibility(View.VISIBLE);
			settingView.bind(0, item.getName(), hintText(item), showIcon);
			if(item.isCan_edit()){
				rootLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						currentItem = item;
						if(item.getValue().getType().equals("24")) {
							// Type 24 preselects every current id. The count defaults to -1,
							// becomes 1 for check_hint "2", and is overridden by select_num under
							// the uids_opts logic, just as for type 12.
							ArrayList<String> list = new ArrayList<>();
							if(item.getValue().getValues() != null) {
								list.addAll(item.getValue().getValues());
							}
							ArrayList<String> dataList = new ArrayList<>();
							int choosenCount = -1;
							if(item.getCheck_hint().equals("3"))
								choosenCount = -1;
							else if(item.getCheck_hint().equals("2"))
								choosenCount = 1;
							if(item.getValue_ref4logic() != null && item.getValue_ref4logic().getLogic().equals("uids.from.uids_opts")) {
								dataList = item.getValue_ref4logic().getUids_opts();
								choosenCount = GroupsHelper.parseIntOr(item.getValue_ref4logic().getSelect_num(), -1);
							}
							ActivityLauncher.openCrmAddCustomerOwnerWithCount(activity,6, dataList, list, choosenCount);
						}else if(item.getValue().getType().equals("25")) {
							// Stored group ids are resolved to group objects, and ids that can't
							// be found are skipped before the organization chooser opens with
							// request code 31.
							ArrayList<Parcelable> list = new ArrayList<>();
							if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()) {
								for(String id : item.getValue().getValues()) {
									GroupInfoContent.GroupInfo info = GroupDataService.getInstance().findGroupInfo(id);
									if(info != null){
										list.add(info);
									}
								}
							}
							ActivityLauncher.chooseOrganizationList(activity,31 , list);
						}
					}
				});
			}else{
				// Read-only lists with values open a single profile or group when they hold one
				// id, and a member or department list when they hold more.
				if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()){
					if(item.getValue().getType().equals("24")) {
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(item.getValue().getValues().size() == 1) {
									GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(item.getValue().getValues().get(0));
									if(user != null){
										ActivityLauncher.openUserInfo(activity, user);
									}else{
										GroupsHelper.showToast("该用户已被移除公司", 10);
									}
								}else {
									ActivityLauncher.openMemberList(activity, item.getValue().getValues(), "成员");
								}
							}
						});
					}else if(item.getValue().getType().equals("25")) {
						rootLayout.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(item.getValue().getValues().size() == 1) {
									ActivityLauncher.openGroupSettingsByType(activity, item.getValue().getValues().get(0));
								}else {
									ActivityLauncher.openDepartmentList( activity , item.getValue().getValues());
								}
							}
						});
					}
				}
			}
		}
		
		// Read-only rows grey the value, the hint and the title alike.
		if(!item.isCan_edit()){
			settingView.setTextColor(greyTextColor);
			settingView.setTextHintColor(greyTextColor);
			settingView.setTitleColor(greyTextColor);
		}
		// The tag must be set before refreshItemViews, which pushes value_name into the row's
		// text.
		view.setTag(item);
		refreshItemViews(item);
	}

	//add voice view
	private void addVoiceItemView(final ShenpiCustomItemContent item, ViewGroup root){
		// Builds a type 18 row: the same attachment strip as the file row plus a press-and-hold
		// record button.
		final View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_voice_item, null);
		final TextView titleView = view.findViewById(R.id.setting_title);
		final TextView valueView = view.findViewById(R.id.setting_text);
		final TextView voiceTextView = view.findViewById(R.id.setting_add_file_btn_text);
		final ImageView iconView = view.findViewById(R.id.divider);
		final ImageView optionImg = view.findViewById(R.id.setting_option_img);
		titleView.setText(item.getName());
		LinearLayout rootLayout = view.findViewById(R.id.root);
		
		// attachment list
		HorizontalScrollView scrollView = view.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachmentView = view.findViewById(R.id.create_announcement_attachment);
		LinearLayout filesRootView = view.findViewById(R.id.create_announcement_files_root);
		// The voice controller is passed here, whereas the file row passes null.
		final AttachmentListView attachmentListView = new AttachmentListView(activity, item.isCan_edit(), scrollView, attachmentView, filesRootView,
				voiceController, null);
		// A finished upload appends the recorded file through addRecordedFile, which targets the
		// fileUploader and currentItem captured at touch down.
		attachmentListView.setListener(new AttachmentListView.AttachmentListener() {
			
			@Override
			public void onUploadResult(Object item, UploadFileResultContent result, String type) {
				addRecordedFile(result.getData().getUrl(),result.getData().getSize());
			}
			
			@Override
			public void onDelete(Object content) {
				attachmentListView.remove(content);
				item.getValue().getFiles().remove(content);
				if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty())
					valueView.setText(hintText(item));
				else
					valueView.setText("");
			}
		});
		
		// set add button
		final LinearLayout setFileUploaderView = view.findViewById(R.id.setting_add_file_btn);
		
		if(item.isCan_edit()){
			setFileUploaderView.setVisibility(View.VISIBLE);
			// Only ACTION_DOWN is acted on here. Returning true for every event keeps the gesture
			// on this button, and the move and up events reach the builder through
			// handleVoiceTouch.
			setFileUploaderView.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						
						// The scroll view consumes all touches while recording, so the page stays
						// still. handleVoiceTouch replaces this listener with one that returns
						// false on release.
						ApplicationSettingItemBuilder.this.scrollView.setOnTouchListener(new OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								
								return true;
							}
						});
						
						voiceActive = true;
						
						// Shared state now points at this row, so upload callbacks and the release
						// handling act on it.
						fileUploader = attachmentListView;
						currentItem = item;
						ApplicationSettingItemBuilder.this.voiceTextView = voiceTextView;
						ApplicationSettingItemBuilder.this.voiceButtonLayout = setFileUploaderView;
						// Row bottom plus 50dp, minus the scroll offset. For example, with y 600,
						// height 120, dpToPx(50) returning 150 and scrollY 200, touchStartY
						// becomes 670.
						touchStartY = view.getY() + view.getHeight() + GroupsHelper.dpToPx(50)
								- ApplicationSettingItemBuilder.this.scrollView.getScrollY();
						voiceController.startRecordingWithoutUpload(0);
						voiceTextView.setText("松开停止");
						setFileUploaderView.setBackgroundResource(R.drawable.chat_voice_input_bg_press);
						// Cleared for the new gesture, so a cancel left over from an earlier hold
						// does not carry over.
						cancelVoice = false;
						System.out.println("onTouch y=" + touchStartY);					
					}

					return true;
				}
			});
			rootLayout.setBackgroundColor(Color.WHITE);
		}else{
			setFileUploaderView.setVisibility(View.GONE);
			titleView.setTextColor(greyTextColor);
			valueView.setTextColor(greyTextColor);
		}
		if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty())
			valueView.setText(hintText(item));
		else
			valueView.setText("");
		
		String showIcon = "0";
		if(item.isCan_edit()){
			if(!item.getIs_option().equals("1"))
				showIcon = "1";
		}
		if(showIcon.equals("1"))
			optionImg.setVisibility(View.VISIBLE);
		else
			optionImg.setVisibility(View.GONE);
		
		attachmentListView.setFileItems(item.getValue().getFiles());
		root.addView(view);
		view.setTag(item);
	}
	
	/**
	 * Every row uses the item's hint as its empty-state text.
	 */
	private String hintText(ShenpiCustomItemContent item) {
		return item.getHint();
	}
	
	private ShenpiCustomItemContent findItemByKey(String key , ArrayList<ShenpiCustomItemContent> items) {
		if(items != null) {
			for(ShenpiCustomItemContent item : items) {
				if(item.getKey().equals(key))
				{
					return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * True for type 12 with check_hint "2", or for any type with check_hint "3". For example, a
	 * type 24 item with check_hint "3" counts.
	 */
	public static boolean isUserPickType(ShenpiCustomItemContent item) {
		if((item.getValue().getType().equals("12") && item.getCheck_hint().equals("2")) || item.getCheck_hint().equals("3")){
			return true;
		}
		return false;
	}
	
	/**
	 * Type 26 items are arrays of template rows.
	 */
	public static boolean isType26Item(ShenpiCustomItemContent item){
		if(item.getValue().getType().equals("26")){
			return true;
		}
		return false;
	}
	
	/**
	 * Types 7, 8 and 16 render as a list of option entries, not a single text.
	 */
	public static boolean isMultipleItemType(ShenpiCustomItemContent item) {
		if(item.getValue().getType().equals("7") || item.getValue().getType().equals("8") || item.getValue().getType().equals("16"))
		{
			return true;
		}

		return false;
	}

	/**
	 * Includes 18, which addAllItemViews and addArrayChildRow send to the voice row before any
	 * file check.
	 */
	public static boolean isFileItemType(ShenpiCustomItemContent item){
		if(item.getValue().getType().equals("4") || item.getValue().getType().equals("19") || item.getValue().getType().equals("18")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Types 1, 2, 3, 21, 22 and 23 are typed directly into the row.
	 */
	public static boolean isEditableTextType(ShenpiCustomItemContent item) {
		if(item.getValue().getType().equals("1") || 
				item.getValue().getType().equals("2") || 
				item.getValue().getType().equals("3") || 
				item.getValue().getType().equals("21") || 
				item.getValue().getType().equals("23") ||
				item.getValue().getType().equals("22")
				)
			return true;
		else
			return false;
	}
	
	/**
	 * Types 24 and 25 store several ids in values.
	 */
	public static boolean isListPickType(ShenpiCustomItemContent item) {
		if(item.getValue().getType().equals("25") || item.getValue().getType().equals("24")){
			return true;
		}
		return false;
	}
	
	/**
	 * Types 9 to 15 and 20 each hold one picked reference.
	 */
	public static boolean isSelectorType(ShenpiCustomItemContent item) {
		if(item.getValue().getType().equals("9") || 
				item.getValue().getType().equals("10") || 
				item.getValue().getType().equals("11") || 
				item.getValue().getType().equals("12") || 
				item.getValue().getType().equals("13") || 
				item.getValue().getType().equals("14") || 
				item.getValue().getType().equals("15") || 
				item.getValue().getType().equals("20")
				)
			return true;
		else
			return false;
	}
	
	/**
	 * Type 5 is a date and type 6 is a date with time.
	 */
	public static boolean isDatePickType(ShenpiCustomItemContent item) {
		if(item.getValue().getType().equals("5") || item.getValue().getType().equals("6"))
			return true;
		else
			return false;
	}
	
	/**
	 * The wheels start at the current date. The month is turned 1-based and back, so the wheels
	 * receive Calendar's 0-based month.
	 */
	private void showDatePicker(final ShenpiCustomItemContent item, final ApplicationCustomerSettingItemView settingView) {
		GregorianCalendar cal = new GregorianCalendar();
		int curYear = cal.get(Calendar.YEAR);
		int curMonth = cal.get(Calendar.MONTH) + 1;
		int curDay = cal.get(Calendar.DAY_OF_MONTH);
		final DateTimePicker picker = new DateTimePicker(activity);
		picker.initDateTimeWheels(curYear, curMonth - 1, curDay);
		final AlertDialog dialog = DialogHelper.createTitledDialog(activity, "选择时间").setView(picker.getRootView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						int selectedMonth = picker.getMonth();
						int selectedDay = picker.getDay();
						int selectedHour = 0;
						int selectedMinute = 0;
						int selectedYear = picker.getYear();
						// The picker month is treated as 1-based, hence the -1. The hour and
						// minute are fixed at zero.
						GregorianCalendar date = new GregorianCalendar(selectedYear, selectedMonth - 1, selectedDay,
								selectedHour, selectedMinute);
						SimpleDateFormat sdf = null;
						SimpleDateFormat showSdf = null;
						// The stored value always has minutes precision, with 00:00 for a
						// date-only pick, while the displayed text drops the time.
						showSdf = new SimpleDateFormat("yyyy-MM-dd");
						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String showTime = showSdf.format(date.getTime());
						String value = sdf.format(date.getTime());
						item.getValue().setValue(value);
						item.getValue().setValue_name(showTime);
						settingView.setTextContent(showTime);
						settingView.refreshView();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).show();

		// The title follows every wheel change. It is also set once after show, so it starts from
		// the initial date.
		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute) {
				dialog.setTitle(picker.getDateString());
			}
		});

		dialog.setTitle(picker.getDateString());
	}
	
	/**
	 * Same flow as showDatePicker, but the hour and minute wheels are included and the stored and
	 * shown formats are the same.
	 */
	private void showDateTimePicker(final ShenpiCustomItemContent item, final ApplicationCustomerSettingItemView settingView) {
		GregorianCalendar cal = new GregorianCalendar();
		int curYear = cal.get(Calendar.YEAR);
		int curMonth = cal.get(Calendar.MONTH) + 1;
		int curDay = cal.get(Calendar.DAY_OF_MONTH);
		int curHour = cal.get(Calendar.HOUR_OF_DAY);
		int curMinute = cal.get(Calendar.MINUTE);
		final DateTimePicker picker = new DateTimePicker(activity);
		picker.initDateTimeWheelsFull(curYear, curMonth - 1, curDay, curHour, curMinute);
		final AlertDialog dialog = DialogHelper.createTitledDialog(activity, "选择时间").setView(picker.getRootView())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						int selectedMonth = picker.getMonth();
						int selectedDay = picker.getDay();
						int selectedHour = picker.getHour();
						int selectedMinute = picker.getMinute();
						int selectedYear = picker.getYear();
						GregorianCalendar date = new GregorianCalendar(selectedYear, selectedMonth - 1, selectedDay,
								selectedHour, selectedMinute);
						SimpleDateFormat sdf = null;
						SimpleDateFormat showSdf = null;
						showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						String showTime = showSdf.format(date.getTime());
						String value = sdf.format(date.getTime());
						item.getValue().setValue(value);
						item.getValue().setValue_name(showTime);
						settingView.setTextContent(showTime);
						settingView.refreshView();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).show();

		picker.setOnDateChangedListener(new DateTimePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(int year, int month, int day, int hour, int minute) {
				dialog.setTitle(picker.getDateTimeString());
			}
		});

		dialog.setTitle(picker.getDateTimeString());
	}
	
	/**
	 * Clears the array's rows and rebuilds one row per table entry. A null table leaves the array
	 * empty.
	 */
	private void refreshArrayRows(ShenpiCustomItemContent item, LinearLayout childLayout , boolean can_edit) {
		childLayout.removeAllViews();
		if(item.getValue().getTable() != null) {
			for(ExcelAppModuleContent.ExcelAppApproverItem approverItem : item.getValue().getTable()) {
				addArrayChildRow(item, approverItem, childLayout, can_edit);
			}
		}
	}
	
	//refresh item Text
	private void refreshItemText(ShenpiCustomItemContent item) {
		// Searches only the container's direct children and stops at the first row tagged with
		// this item. Auto-computed values reach their rows this way.
		for(int i = 0;i < container.getChildCount();i++){
			View child = container.getChildAt(i);
			if(child.getTag() == item){
				ApplicationCustomerSettingItemView settingItemView = child.findViewById(R.id.application_item);
				settingItemView.setTextContent(item.getValue().getValue_name());
				settingItemView.refreshView();
				break;
			}
		}
	}
	
	//refresh multiple select value
	private void refreshMultipleValues(ShenpiCustomItemContent item , boolean can_edit) {
		// Entry icons are shown only for type 8.
		boolean showIcon = item.getValue().getType().equals("8");
		for(int i = 0;i < container.getChildCount();i++){
			View child = container.getChildAt(i);
			if(child.getTag() == item) {
				LinearLayout mutipleRoot = child.findViewById(R.id.setting_mutiple_root);
				mutipleRoot.removeAllViews();
				// An empty list shows one hint entry. Type 7 shows only the first value as a
				// single entry, and other types show one entry per value. value names are read by
				// the same index as values, so the two lists must have matching lengths.
				if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
					addMultipleOption(hintText(item), "", true,showIcon, mutipleRoot,can_edit,null);
				}else {
					if(item.getValue().getType().equals("7")) {
						addSingleOption(item.getValue().getShowValue_names().get(0), item.getValue().getValues().get(0), false, mutipleRoot,can_edit,item.getOptions_ref());
					}else {
						for(int j = 0;j < item.getValue().getValues().size();j ++) {
							addMultipleOption(item.getValue().getShowValue_names().get(j), item.getValue().getValues().get(j), false,showIcon, mutipleRoot,can_edit,item.getOptions_ref());
						}
					}
				}
				break;
			}else{
				// When this child is not the item's row and the item is marked as an array child,
				// the search goes child, then array rows, then tagged views. It fills the first
				// match and returns.
				if(item.getCheck_hint().equals(arrayItemTypeKey)){
					LinearLayout arrayRootLayout = child.findViewById(R.id.setting_array_root);
					if(arrayRootLayout != null){
						for(int j = 0;j < arrayRootLayout.getChildCount();j++){
							LinearLayout arrayChildRoot = arrayRootLayout.getChildAt(j).findViewById(R.id.setting_array_child_root);
							for(int k = 0;k < arrayChildRoot.getChildCount();k ++){
								if(arrayChildRoot.getChildAt(k).getTag() == item){
									LinearLayout rowMutipleRoot = arrayChildRoot.getChildAt(k).findViewById(R.id.setting_mutiple_root);
									fillMultipleOptions(item, rowMutipleRoot, can_edit, showIcon);
									return;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The same entry rules as the top-level branch of refreshMultipleValues, applied to a row
	 * nested in an array.
	 */
	private void fillMultipleOptions(ShenpiCustomItemContent item, LinearLayout mutipleRoot, boolean can_edit, boolean showIcon) {
		mutipleRoot.removeAllViews();
		if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()) {
			addMultipleOption(hintText(item), "", true,showIcon, mutipleRoot,can_edit,null);
		}else if(item.getValue().getType().equals("7")) {
			addSingleOption(item.getValue().getShowValue_names().get(0), item.getValue().getValues().get(0), false, mutipleRoot,can_edit,item.getOptions_ref());
		}else {
			for(int j = 0;j < item.getValue().getValues().size();j ++) {
				addMultipleOption(item.getValue().getShowValue_names().get(j), item.getValue().getValues().get(j), false,showIcon, mutipleRoot,can_edit,item.getOptions_ref());
			}
		}
	}

	/**
	 * Like refreshItemText, but array-child items are also looked up inside each array row, and
	 * the first match ends the search.
	 */
	private void refreshItemViews(ShenpiCustomItemContent item) {
		for(int i = 0;i < container.getChildCount();i++){
			View child = container.getChildAt(i);
			if(child.getTag() == item){
				ApplicationCustomerSettingItemView settingItemView = child.findViewById(R.id.application_item);
				settingItemView.setTextContent(item.getValue().getValue_name());
				settingItemView.refreshView();
				break;
			}else{
				if(item.getCheck_hint().equals(arrayItemTypeKey)){
					LinearLayout arrayRootLayout = child.findViewById(R.id.setting_array_root);
					if(arrayRootLayout != null){
						for(int j = 0;j < arrayRootLayout.getChildCount();j++){
							LinearLayout arrayChildRoot = arrayRootLayout.getChildAt(j).findViewById(R.id.setting_array_child_root);
							for(int k = 0;k < arrayChildRoot.getChildCount();k ++){
								if(arrayChildRoot.getChildAt(k).getTag() == item){
									ApplicationCustomerSettingItemView settingItemView = arrayChildRoot.getChildAt(k).findViewById(R.id.application_item);
									settingItemView.setTextContent(item.getValue().getValue_name());
									settingItemView.refreshView();
									return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A new manager is made on each call, and its listener redraws every value it computes. Each
	 * auto-computed item whose logic text contains the dependency's key is recomputed, and then
	 * its own dependents are recomputed, so a change to a propagates to b and then to c. Matching
	 * is by substring, so any logic text that contains the key counts.
	 */
	private void recomputeDependents(ShenpiCustomItemContent dependency) {
		AutoComputeManager computeManager = new AutoComputeManager();
		computeManager.setListener(new AutoComputeManager.Listener(){

			@Override
			public void onAutoCompute(AutoComputeManager manager, ShenpiCustomItemContent item) {
				refreshItemText(item);
			}
			
		});
		for(final ShenpiCustomItemContent item : items){
			if(item.isAutoComputeValue() && item.getValue_ref4logic().getLogic().contains(dependency.getKey())){
				computeManager.autoCompute(item, items);
				recomputeDependents(item);
			}
		}
	}

	/**
	 * The order of checks matters. Auto-computed items win over their type, then come 4 and 19
	 * (file), 18 (voice), 17 (spacer), multiple, normal and 26 (array). Items of any other type
	 * get no row.
	 */
	public void addAllItemViews() {
		for (final ShenpiCustomItemContent item : items) {
			if(item.isAutoComputeValue()){
				addAutoComputeItemView(item, container);
			}else if(item.getValue().getType().equals("4") || item.getValue().getType().equals("19")){
				addFileItemView(item, container);
			}else if(item.getValue().getType().equals("18")){
				addVoiceItemView(item, container);
			}else if(item.getValue().getType().equals("17")){
				addSpacerView(item, container);
			}else if(isMultipleItemType(item)) {
				addMultipleItemView(item, container);
			}else if(isSelectorType(item) || isEditableTextType(item) || isDatePickType(item) || isListPickType(item)){
				addNormalItemView(item, container);
			}else if(isType26Item(item))
				addArrayItemView(item, container);
		}
	}
	
	/**
	 * Builds a titled array block with an add button. Its rows are rebuilt from the item's table.
	 */
	private void addArrayItemView(final ShenpiCustomItemContent item, ViewGroup root){
		final View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);
		// Added first, so the row exists in the container before any nested child lookup runs.
		root.addView(view);
		ImageView iconView = view.findViewById(R.id.divider);
		ImageView optionImg = view.findViewById(R.id.setting_option_img);
		TextView titleView = view.findViewById(R.id.setting_title);
		titleView.setText(item.getName());
		final LinearLayout arrayRoot = view.findViewById(R.id.setting_array_root);
		final LinearLayout rootLayout = view.findViewById(R.id.setting_root);
		
		final LinearLayout addButton = view.findViewById(R.id.setting_array_add);
		
		final boolean can_edit = item.isCan_edit();
		addButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each new row is a deep copy of the table template, so rows never share child
				// items. The table list is created on the first add.
				ExcelAppModuleContent.ExcelAppApproverItem newRow = (ExcelAppModuleContent.ExcelAppApproverItem) item.getValue().getTable_tpl().deepCopy();
				if(item.getValue().getTable() == null)
					item.getValue().setTable(new ArrayList<ExcelAppModuleContent.ExcelAppApproverItem>());
				item.getValue().getTable().add(newRow);
				addArrayChildRow(item, newRow, arrayRoot, can_edit);
			}
		});
		
		if(!can_edit){
			addButton.setVisibility(View.GONE);
		}else{
			addButton.setVisibility(View.VISIBLE);
		}
		
		view.setTag(item);

		if(!can_edit)
			titleView.setTextColor(greyTextColor);
		
		String showIcon = "0";
		if(item.isCan_edit()){
			if(!item.getIs_option().equals("1"))
				showIcon = "1";
		}
		if(showIcon.equals("1"))
			optionImg.setVisibility(View.VISIBLE);
		else
			optionImg.setVisibility(View.GONE);
		
		// Builds the rows that already exist. The add button only appends afterwards.
		refreshArrayRows(item , arrayRoot,can_edit);
		
	}
	
	//add Array child item
	private void addArrayChildRow(final ShenpiCustomItemContent item, final ExcelAppModuleContent.ExcelAppApproverItem approverItem, final ViewGroup root, boolean can_edit) {
		// One array row: a delete button plus a nested layout holding the template's child rows.
		final View childRoot = activity.getLayoutInflater().inflate(R.layout.listarray_config_array_child_root, null);
		final LinearLayout arrayDelete = childRoot.findViewById(R.id.setting_array_delete);
		final LinearLayout arrayLayout = childRoot.findViewById(R.id.setting_array_child_root);
		// Delete removes the row view and its entry in the table, so the next rebuild agrees with
		// what was on screen.
		arrayDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				root.removeView(childRoot);
				if(item.getValue().getTable() != null)
					item.getValue().getTable().remove(approverItem);
			}
		});
		// Rows are MATCH_PARENT wide and WRAP_CONTENT tall inside the array root.
		root.addView(childRoot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Read-only rows use INVISIBLE, not GONE, so the delete area still takes its space in the
		// layout.
		if(can_edit)
			arrayDelete.setVisibility(View.VISIBLE);
		else
			arrayDelete.setVisibility(View.INVISIBLE);
		// Children inherit the array's edit flag, and their check_hint is overwritten with the
		// marker that the refresh helpers search for. Auto-compute is not checked here, unlike in
		// addAllItemViews.
		for (final ShenpiCustomItemContent childItem : approverItem.getExcel_content_list()) {
			childItem.setCan_edit(can_edit);
			childItem.setCheck_hint(arrayItemTypeKey);
			if(childItem.getValue().getType().equals("4") || childItem.getValue().getType().equals("19"))
				addFileItemView(childItem, arrayLayout);
			else if(childItem.getValue().getType().equals("18"))
				addVoiceItemView(childItem, arrayLayout);
			else if(childItem.getValue().getType().equals("17")){
				addSpacerView(childItem, arrayLayout);
			}else if(isMultipleItemType(childItem)) {
				addMultipleItemView(childItem, arrayLayout);
			}else if(isSelectorType(childItem) || isEditableTextType(childItem) || isDatePickType(childItem) || isListPickType(childItem)){
				addNormalItemView(childItem, arrayLayout);
			}else if(isType26Item(childItem))
				addArrayItemView(childItem, arrayLayout);
		}
	}

	/**
	 * Auto-computed rows use the normal layout, but are always read-only: no arrow, no click, grey
	 * texts, and only the long-press copy.
	 */
	private void addAutoComputeItemView(final ShenpiCustomItemContent item, ViewGroup root){
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView settingView = view.findViewById(R.id.application_item);
		ImageView iconView = view.findViewById(R.id.divider);
		ImageView arrowView = view.findViewById(R.id.application_arrow);
		RelativeLayout rootLayout = view.findViewById(R.id.setting_root);
		
		root.addView(view);
		
		rootLayout.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				settingView.copyContent();
				return true;
			}
		});
		
		String showIcon = "1";
		rootLayout.setBackgroundResource(R.drawable.transparent);
		arrowView.setVisibility(View.GONE);
		settingView.bind(0, item.getName(), hintText(item), showIcon);
			
		view.setTag(item);
		// The tag must be set first, because refreshItemText finds the row by it.
		refreshItemText(item);
		settingView.setTextColor(greyTextColor);
		settingView.setTextHintColor(greyTextColor);
		settingView.setTitleColor(greyTextColor);
	}
	
	/**
	 * One entry in a multiple list. Hint entries are light and never show the icon. Read-only
	 * entries are greyed, and they open the option's detail only when the icon is shown, the value
	 * is non-empty and optionRef exists.
	 */
	private void addMultipleOption(String text , final String value, boolean isHint , boolean showIcon, LinearLayout root , boolean isEdit , final ShenpiCustomItemContent.OptionRefContent optionRef){
		View child = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView iconView = child.findViewById(R.id.mutiple_icon);
		TextView textView = child.findViewById(R.id.mutiple_text);
		RelativeLayout mutipleRoot = child.findViewById(R.id.mutiple_root);
		textView.setText(text);
		root.addView(child);
		if(isHint){
			textView.setTextColor(0xffaaaaaa);
			iconView.setVisibility(View.GONE);
		}else{
			textView.setTextColor(0xff333333);
			if(showIcon)
			iconView.setVisibility(View.VISIBLE);
			else
				iconView.setVisibility(View.GONE);
		}
		
		if(!isEdit){
			textView.setTextColor(greyTextColor);
			if(showIcon && !value.equals("") && optionRef != null){
				mutipleRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityLauncher.openExcelDetail(activity,optionRef.getApp_id(),value);
					}
				});
			}
		}
	}
	
	//add multiple value 
	private void addMultipleItemView(final ShenpiCustomItemContent item, ViewGroup root){
		// Builds the multiple-value row, which starts with a hint entry that refreshMultipleValues
		// replaces with the actual values.
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		root.addView(view);
		ImageView arrowView = view.findViewById(R.id.application_arrow);
		ImageView optionImg = view.findViewById(R.id.setting_option_img);
		TextView titleView = view.findViewById(R.id.setting_title);
		titleView.setText(item.getName());
		LinearLayout mutipleRoot = view.findViewById(R.id.setting_mutiple_root);
		RelativeLayout rootLayout = view.findViewById(R.id.setting_root);
		
		final boolean can_edit = item.isCan_edit();
		if(can_edit){
			// Editable rows open the related-item chooser with the item's name as its title, and
			// they record the item as currentItem.
			rootLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					currentItem = item;
					ActivityLauncher.openApplicationChooseRelated(activity, currentItem.getValue(),currentItem.getOptions_ref(), currentItem.getName());
				}
			});
		}else{
			// Read-only type 8 rows never show the arrow. The others are tappable only when
			// options_ref exists and the first value is non-empty.
			if(item.getValue().getType().equals("8")){
				arrowView.setVisibility(View.GONE);
			}else{
				if(item.getOptions_ref() != null  && item.getValue().getValues() != null && !item.getValue().getValues().isEmpty() && !item.getValue().getValues().get(0).equals("")) {
					arrowView.setVisibility(View.VISIBLE);
					rootLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ActivityLauncher.openExcelDetail(activity,item.getOptions_ref().getApp_id(),item.getValue().getValues().get(0));
						}
					});
				}else {
					arrowView.setVisibility(View.GONE);
				}
			}
			
		}
		// A placeholder only. refreshMultipleValues at the end clears it.
		addMultipleOption(hintText(item), "", true, false, mutipleRoot,can_edit,null);
		
		view.setTag(item);
		
		if(!can_edit)
			titleView.setTextColor(greyTextColor);
		
		String showIcon = "0";
		if(item.isCan_edit()){
			if(!item.getIs_option().equals("1"))
				showIcon = "1";
		}
		if(showIcon.equals("1"))
			optionImg.setVisibility(View.VISIBLE);
		else
			optionImg.setVisibility(View.GONE);
		
		refreshMultipleValues(item , can_edit);
		
	}

	/**
	 * A single-value entry with no icon. When read-only and given a non-empty value and an
	 * optionRef, it opens that option's detail.
	 */
	private void addSingleOption(String text , final String value, boolean isHint, LinearLayout root , boolean isEdit , final ShenpiCustomItemContent.OptionRefContent optionRef){
		View child = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView iconView = child.findViewById(R.id.mutiple_icon);
		TextView textView = child.findViewById(R.id.mutiple_text);
		RelativeLayout mutipleRoot = child.findViewById(R.id.mutiple_root);
		textView.setText(text);
		root.addView(child);
		iconView.setVisibility(View.GONE);
		if(!isEdit){
			textView.setTextColor(greyTextColor);
			if(!value.equals("") && optionRef != null){
				mutipleRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityLauncher.openExcelDetail(activity,optionRef.getApp_id(),value);
					}
				});
			}
		}else{
			textView.setTextColor(0xff333333);
		}
	}
	
	//add Spacer View
	private void addSpacerView(ShenpiCustomItemContent item, ViewGroup root) {
		// Type 17 items become a plain 20dp grey band. It is tagged like the other rows, but has
		// nothing to refresh.
		LinearLayout spacerView = new LinearLayout(activity);
		spacerView.setBackgroundColor(0xffeeeeee);
		spacerView.setTag(item);
		root.addView(spacerView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(20)));
	}

	/**
	 * Opens the photo selector with false. The picked photos return with request code 11 in
	 * handleActivityResult.
	 */
	public void openGallery() {
		ActivityLauncher.openPhotoSelectorDefault(activity,false);
	}
	
	/**
	 * Must be fed the activity's touch events while a voice button is held. Nothing happens unless
	 * voiceActive was set by that button's ACTION_DOWN.
	 */
	public void handleVoiceTouch(MotionEvent ev) {
		if (voiceActive) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				voiceActive = false;
				// Gives scrolling back to the page by no longer consuming touches.
				scrollView.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
				// A release while cancelVoice is set drops the recording. Any other release
				// finishes it, and the upload then arrives at onUploadResult.
				if (cancelVoice) {
					voiceController.cancelRecording();
				} else {
					voiceController.finishRecording();
				}
				voiceTextView.setText("按住说话");
				voiceButtonLayout.setBackgroundResource(R.drawable.chat_voice_input_bg);
				// Cleared so that the next hold captures fresh references.
				voiceTextView = null;
				voiceButtonLayout = null;

			} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				// The two bounds form a small state switch. With touchStartY 670 and a threshold
				// of 240px, y 400 gives -270 and sets cancel, y 500 gives -170 and clears it, and
				// exactly -240 leaves the state as it was.
				if (ev.getY() - touchStartY < -dragThresholdPx && !cancelVoice) {
					cancelVoice = true;
					voiceController.showReleaseToCancel();
				} else if (ev.getY() - touchStartY > -dragThresholdPx && cancelVoice) {
					cancelVoice = false;
					voiceController.showSlideToCancel();
				}
				System.out.println("ev.getY() y=" + ev.getY());
			}
		}
	}

	/**
	 * Dispatches on request code. Apart from the file branches, which also use fileUploader, every
	 * branch writes into currentItem and redraws its row.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera result: the photo written to cameraImagePath goes through saveTempUpload, and a
		// null or empty path aborts.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			String imagePath = GroupsHelper.saveTempUpload(cameraImagePath);
			
			if (imagePath == null || imagePath.equals(""))
				return;
			
			ArrayList<String> temp = new ArrayList<String>();
			temp.add(imagePath);

			addPickedFiles(temp);

		}else if(requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// Photo selector result: a serializable list of paths under "key_photos".
			@SuppressWarnings("unchecked")
			List<String> photos = (List<String>)data.getExtras().getSerializable(
					"key_photos");
			
			addPickedFiles(photos);
		}else if(requestCode == 31 && resultCode == Activity.RESULT_OK) {
			// File chooser result. Image paths are treated as photos, and other files are added
			// with their chosen name.
			String file_path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String file_name = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if(file_path == null || file_path.equals(""))
				return;
			
			if(GroupsHelper.isImageFile(file_path)) {
				ArrayList<String> photos = new ArrayList<String>();
				photos.add(file_path);
				addPickedFiles(photos);
			}else {
				addChosenFile(file_path,file_name);
			}
		}else if(requestCode == 79 && resultCode == Activity.RESULT_OK){
			// The chooser returns a whole value object, which replaces the item's value before the
			// selector or multiple row is redrawn.
			ShenpiCustomValueContent selectValue = (ShenpiCustomValueContent) data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
			if(selectValue != null){
				currentItem.setValue(selectValue);
				if(isSelectorType(currentItem)){
					refreshItemViews(currentItem);
				}else if(isMultipleItemType(currentItem)){
					refreshMultipleValues(currentItem,true);
				}
			}
		}else if(requestCode == 36 && resultCode == 3){
			@SuppressWarnings("unchecked")
			ArrayList<GroupInfoContent.GroupUser> owners = (ArrayList<GroupInfoContent.GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");
			if(owners != null && !owners.isEmpty()){
				// User picks for type 24 and for user-pick items store every id and the joined
				// nicknames. A plain type 12 item keeps only the first user, and only if it is
				// still found in group data.
				if (currentItem.getValue().getType().equals("24") || isUserPickType(currentItem)){
					ArrayList<String> choosenUserIds = new ArrayList<>();
					for(GroupInfoContent.GroupUser user : owners){
						choosenUserIds.add(user.getUser_id());
					}
					currentItem.getValue().setValues(choosenUserIds);
					currentItem.getValue().setValue_name(GroupsHelper.joinNicknames(owners));
				}else if(currentItem.getValue().getType().equals("12")){
					GroupInfoContent.GroupUser selectedUser = GroupDataService.getInstance().getUserById(owners.get(0).getUser_id());
					if(selectedUser != null){
						currentItem.getValue().setValue(selectedUser.getUser_id());
						currentItem.getValue().setValue_name(selectedUser.getNickname());
					}
				}
				refreshItemViews(currentItem);
			}else{
				// An empty or null selection clears the pick: value for type 12, values for the
				// others, and value_name in both cases.
				if (currentItem.getValue().getType().equals("12")){
					currentItem.getValue().setValue("");
				}else{
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				currentItem.getValue().setValue_name("");
				refreshItemViews(currentItem);
			}
		}else if(requestCode == 36 && resultCode == Activity.RESULT_OK){
			@SuppressWarnings("unchecked")
			ArrayList<GroupInfoContent.GroupInfo> choosenList = (ArrayList<GroupInfoContent.GroupInfo>)data.getSerializableExtra("INTENT_GROUP_LIST_KEY");
			if(choosenList != null && !choosenList.isEmpty()){
				// Group picks: type 15 keeps the first group's id and name, and type 25 keeps
				// every id and the joined names. Other types only redraw.
				if (currentItem.getValue().getType().equals("15")){
					currentItem.getValue().setValue(choosenList.get(0).getGroup_id());
					currentItem.getValue().setValue_name(choosenList.get(0).getGroup_name());
				}else if(currentItem.getValue().getType().equals("25")){
					ArrayList<String> choosenUserIds = new ArrayList<>();
					for(GroupInfoContent.GroupInfo group : choosenList){
						choosenUserIds.add(group.getGroup_id());
					}
					currentItem.getValue().setValues(choosenUserIds);
					currentItem.getValue().setValue_name(GroupsHelper.joinGroupNames(choosenList));
				}
				refreshItemViews(currentItem);
			}else{
				if (currentItem.getValue().getType().equals("15")){
					currentItem.getValue().setValue("");
				}else if(currentItem.getValue().getType().equals("25")) {
					currentItem.getValue().setValues(new ArrayList<String>());
				}
				currentItem.getValue().setValue_name("");
				refreshItemViews(currentItem);
			}
		}else if(requestCode == 61 && resultCode == Activity.RESULT_OK){
			// A customer id not found in group data clears the value, and does not keep a stale
			// one.
			String customer_id = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(customer_id);
			if(customer != null) {
				currentItem.getValue().setValue_name(customer.getName());
				currentItem.getValue().setValue(customer.getId());
			}else {
				currentItem.getValue().setValue("");
				currentItem.getValue().setValue_name("");
			}
			refreshItemViews(currentItem);
		}else if(requestCode == 53 && resultCode == Activity.RESULT_OK){
			// The location name becomes both value and value_name, and values becomes [longitude,
			// latitude], the order the read-only map tap expects.
			String latString = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
			String longString = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
			String locationName = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
			currentItem.getValue().setValue_name(locationName);
			currentItem.getValue().setValue(locationName);
			currentItem.getValue().setValues(new ArrayList<String>());
			currentItem.getValue().getValues().add(longString);
			currentItem.getValue().getValues().add(latString);
			refreshItemViews(currentItem);
		}
	}

	// add uploaded picktures
	private void addPickedFiles(List<String> photos) {
		// Null paths are skipped. The file name is the text after the last '/', so "/a/b.jpg"
		// gives "b.jpg", and a path with no '/' or ending in '/' gets no name. Picked images are
		// typed "1".
		for (String path : photos) {
			if (path == null)
				continue;
			FileItemContent item = new FileItemContent();
			item.setFile_path(path);
			int index = path.lastIndexOf('/');
			if(index != -1){
				if(index + 1 < path.length()){
					String file_name = path.substring(index + 1);
					item.setFile_name(file_name);
				}
			}
			item.setType("1");
			fileUploader.add(item);
			// The files list is created on first use, so items that start with null files still
			// collect additions.
			if(currentItem.getValue().getFiles() == null)
				currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
			currentItem.getValue().getFiles().add(item);
		}
		// Clears the hint on the item's row. Only the container's direct children are searched.
		for(int i = 0;i < container.getChildCount();i++){
			View child = container.getChildAt(i);
			if(child.getTag() == currentItem){
				TextView valueView = child.findViewById(R.id.setting_text);
				valueView.setText("");
				break;
			}
		}
	}

	//add choosen file
	private void addChosenFile(String photoPath , String fileName) {
		// Non-image attachments are typed "3" and keep the name the chooser returned.
		FileItemContent item = new FileItemContent();
		item.setFile_path(photoPath);
		item.setType("3");
		item.setFile_name(fileName);
		fileUploader.add(item);
		if(currentItem.getValue().getFiles() == null)
			currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
		currentItem.getValue().getFiles().add(item);
		
		for(int i = 0;i < container.getChildCount();i++){
			View child = container.getChildAt(i);
			if(child.getTag() == currentItem){
				TextView valueView = child.findViewById(R.id.setting_text);
				valueView.setText("");
				break;
			}
		}
	}
	
	// add record file
	private void addRecordedFile(String url,String size) {
		// Recorded audio is typed "2" and carries the uploaded URL and size.
		FileItemContent fileItem = new FileItemContent();
		fileItem.setFile_path(url);
		fileItem.setType("2");
		fileItem.setLength(size);
		fileUploader.add(fileItem);
		if(currentItem.getValue().getFiles() == null)
			currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
		currentItem.getValue().getFiles().add(fileItem);
		
		for(int i = 0;i < container.getChildCount();i++){
			View child = container.getChildAt(i);
			if(child.getTag() == currentItem){
				TextView valueView = child.findViewById(R.id.setting_text);
				valueView.setText("");
				break;
			}
		}
	}
	
	//文件选择框
	public void showAttachmentChooser(AttachmentListView fileUploader,ShenpiCustomItemContent item) {
		// Stored so that the chosen files, which arrive later through handleActivityResult, go to
		// this strip and item.
		this.fileUploader = fileUploader;
		currentItem = item;

		final ArrayList<CharSequence> choices = new ArrayList<>();
		choices.add("相机");
		choices.add("从相册选择");
		// Only type 4 offers arbitrary attachments, while type 19 offers the camera and gallery
		// only.
		if(item.getValue().getType().equals("4"))
			choices.add("附件");
		choices.add("取消");

		CharSequence[] items = choices.toArray(new CharSequence[choices.size()]);

		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "").setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The tapped entry is matched by its text. The last entry only dismisses,
						// because nothing matches it.
						CharSequence choice = choices.get(which);
						if (choice.equals("相机")) {
							launchCamera();
						} else if (choice.equals("从相册选择")) {
							openGallery();
						}else if(choice.equals("附件")) {
							ActivityLauncher.openFileChooser(activity);
						}
					}
				});
		builder.setTitle("请选择").create().show();
	}

	public void launchCamera() {
		// A unique file name under the image directory, built from the current milliseconds. The
		// camera writes there, and request code 8 reads it back.
		cameraImagePath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraImagePath)));
		activity.startActivityForResult(intent, 8);
	}
	
}
