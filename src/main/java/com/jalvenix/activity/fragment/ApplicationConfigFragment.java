/*
 * Renders an application's custom items into contentRoot as one row per item, with the item object
 * stored as the row's tag. submit, hasAnyValue, refreshItemView, refreshMultipleItems and the
 * attachment helpers all walk contentRoot's children and match or cast those tags, so every child
 * needs an item tag. Before a row launches another screen it stores its item in currentItem, and
 * onActivityResult writes the returned choice into that item and redraws its row, unless
 * formAdapter exists, in which case every result goes to the builder. Item kinds are string type
 * codes on the item's value, which the predicate helpers group.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.activity.crm.CrmUserCustomerListActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ApplicationItemListBuilder;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.ShenpiCustomItemBuilder;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CustomItemNetTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shows an application's custom items. On the detail screen (bindData or bindDataWithListener) they
 * are read-only: file pickers are hidden and rows open related screens instead of editors. On the
 * create screen (init) they are the editable form that is checked and submitted.
 */
public class ApplicationConfigFragment extends DataFragment {
	/**
	 * Holds every row; the detail path finds it in bindContentRoot and the create path in
	 * initViews.
	 */
	private LinearLayout contentRoot;
	/**
	 * Set only on the detail path; addFileItem, addMultipleItem and addNormalItem inflate through
	 * it, so they need it non-null.
	 */
	private ApplicationDetailActivity detailActivity;
	/**
	 * Passed through to both item builders; only bindDataWithListener and init set it, so after
	 * bindData alone it is null.
	 */
	private VoiceMessageController listener;

	private int position = 0;
	private LayoutInflater inflater = null;

	private ApplicationContent.ApplicationWrapper wrapper = null;
	
	/**
	 * Built by initCustomItems; it stays null when the wrapper or its item list is null and is
	 * then passed to the builders as null.
	 */
	private ArrayList<ShenpiCustomItemContent> customItems;

	private ApplicationItemListBuilder customItemsView;

	/**
	 * Create-screen host; when it is non-null, onCreateView builds the editable form.
	 */
	private CreateApplicationActivity activity;
	private int flowType = 0;
	private ScrollView scrollView;
	/**
	 * Created by setupList; once it exists, onActivityResult hands it every result.
	 */
	private ShenpiCustomItemBuilder formAdapter;
	/**
	 * attachmentHelper and currentItem link a picker launch to its result: they are set on a row
	 * click or in showAttachmentChooser, and onActivityResult branches dereference currentItem
	 * without a null check.
	 */
	private AttachmentListView attachmentHelper = null;
	private ShenpiCustomItemContent currentItem = null;

	/**
	 * Written by launchCamera just before the capture intent and read back when request code 8
	 * returns.
	 */
	private String cameraFilePath = "";

	/**
	 * A grey divider 20 dp high, tagged with its item so that walks over contentRoot still find an
	 * item on it.
	 */
	private void addSpacer(ShenpiCustomItemContent customItem) {
		LinearLayout spacer = new LinearLayout(getActivity());
		spacer.setBackgroundColor(0xffeeeeee);
		spacer.setTag(customItem);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, ResponseUtils.dpToPx(20));

		contentRoot.addView(spacer, lp);
	}

	/**
	 * Read-only attachment row: the add button is hidden, and the hint text appears only when the
	 * item has no files.
	 */
	private void addFileItem(ShenpiCustomItemContent customItem) {
		View convertView = detailActivity.getLayoutInflater().inflate(
				R.layout.listarray_config_application_file_item, null);

		TextView titleText = (TextView) convertView
				.findViewById(R.id.setting_title);
		TextView contentText = (TextView) convertView
				.findViewById(R.id.setting_text);
		LinearLayout addMoreBtn = (LinearLayout) convertView
				.findViewById(R.id.setting_add_file_btn);
		titleText.setText(customItem.getName());

		HorizontalScrollView attachmentScrollView = (HorizontalScrollView) convertView
				.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachmentLayout = (LinearLayout) convertView
				.findViewById(R.id.create_announcement_attachment);
		LinearLayout filesLayout = (LinearLayout) convertView
				.findViewById(R.id.create_announcement_files_root);
		AttachmentListView attachmentListView = new AttachmentListView(
				detailActivity, false, attachmentScrollView, attachmentLayout,
				filesLayout, null, null);

		attachmentListView.setItems(customItem
				.getValue().getFiles());

		addMoreBtn.setVisibility(View.GONE);
		
		if(customItem.getValue().getFiles() == null
				||customItem.getValue().getFiles().isEmpty())
		{
			contentText.setText(getHintText(customItem));
		}
		else
		{
			contentText.setText("");
		}

		contentRoot.addView(convertView);
		convertView.setTag(customItem);
	}

	/**
	 * Appends one line to a multi-value list. Hint lines are grey with no icon; value lines are
	 * dark, with the icon shown only when the caller passes isMultipleSelect (type "8").
	 */
	private void addMultipleSelectItem(String itemText, boolean isHint,
			boolean isMultipleSelect, LinearLayout multipleRoot) {
		View convertView = getActivity().getLayoutInflater().inflate(
				R.layout.listarray_config_application_mutiple_select_item,
				null);
		ImageView selectView = (ImageView) convertView
				.findViewById(R.id.mutiple_icon);
		TextView titleText = (TextView) convertView
				.findViewById(R.id.mutiple_text);
		titleText.setText(itemText);

		multipleRoot.addView(convertView);

		if (isHint) {
			selectView.setVisibility(View.GONE);
			titleText.setTextColor(0xffaaaaaa);
		} else {
			titleText.setTextColor(0xff333333);
			if (isMultipleSelect) {
				selectView.setVisibility(View.VISIBLE);
			} else {
				selectView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Read-only multi-value row with its arrow hidden; bindMultipleValues fills its lines.
	 */
	private void addMultipleItem(ShenpiCustomItemContent customItem) {
		View convertView = detailActivity.getLayoutInflater().inflate(
				R.layout.listarray_config_application_mutiple_item, null);
		contentRoot.addView(convertView);

		ImageView arrowImg = (ImageView) convertView
				.findViewById(R.id.application_arrow);
		
		arrowImg.setVisibility(View.GONE);
		

		TextView titleText = (TextView) convertView
				.findViewById(R.id.setting_title);
		titleText.setText(customItem.getName());

		LinearLayout multipleRoot = (LinearLayout) convertView
				.findViewById(R.id.setting_mutiple_root);
		bindMultipleValues(customItem, multipleRoot);

		convertView.setTag(customItem);
	}

	/**
	 * Read-only single-value row that shows value_name; a long press copies the text. A non-empty
	 * value makes the row open the referenced screen for types 9 to 14; an empty value falls back
	 * to the values list for types 24 and 25.
	 */
	private void addNormalItem(final ShenpiCustomItemContent customItem) {
		View convertView = detailActivity.getLayoutInflater().inflate(
				R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView) convertView
				.findViewById(R.id.application_item);
		final ImageView arrowImg = (ImageView) convertView
				.findViewById(R.id.application_arrow);

		contentRoot.addView(convertView);

		arrowImg.setVisibility(View.GONE);
		
		
		itemView.bind(0,customItem.getName(),getHintText(customItem), "1");
		itemView.setTextContent(customItem.getValue().getValue_name());
		itemView.refreshView();
		
		final RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(R.id.setting_root);
		
		rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				itemView.copyContent();
				return true;
			}
		});
		
		convertView.setTag(customItem);

		// An empty value means the item is either unset or list-valued; with an empty or null list
		// as well, the row stays plain text with no click action.
		if(customItem.getValue().getValue().equals(""))
		{
			if(customItem.getValue().getValues()==null || customItem.getValue().getValues().isEmpty() )
			{
				return;
			}
			
			if(customItem.getValue().getType().equals("24"))
			{
				arrowImg.setVisibility(View.VISIBLE);
				rootLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// One user opens that user's profile, or shows a toast if the id no longer
						// resolves; two or more open the member list.
						if(customItem.getValue().getValues().size()==1)
						{
							GroupInfoContent.GroupUser user = GroupDataService.getInstance().
									getUserById(customItem.getValue().getValues().get(0));
							
							if(user!=null){
								ActivityLauncher.openUserInfo(detailActivity, user);
							}
							else
							{
								ResponseUtils.showToast("该用户已被移除公司", 10);
							}
								
						}
						else
						{
							ActivityLauncher.openMemberList(detailActivity, 
									customItem.getValue().getValues(), "成员");
						}						
					}
				});
			}
			else if(customItem.getValue().getType().equals("25"))
			{
				// INVISIBLE hides the arrow but keeps its space, unlike GONE.
				arrowImg.setVisibility(View.INVISIBLE);
				rootLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// One department opens its settings screen; two or more open the
						// department list.
						if(customItem.getValue().getValues().size()==1)
						{
							ActivityLauncher.openGroupSettingsByType(detailActivity, customItem.getValue().getValues().get(0)); 
						}
						else
						{
							ActivityLauncher.openDepartmentList(detailActivity, 
									customItem.getValue().getValues());
						}
					}
				});
			}

			
			return;
		}
		
		// From here the value holds a single id, and each type code opens its own detail screen
		// with that id.
		if(customItem.getValue().getType().equals("9"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCrmCustomerDetail(detailActivity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("10"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCrmSalesOpportunityDetail(detailActivity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("11"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openProjectDetail(detailActivity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("14"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCrmSaleTargetDetail(detailActivity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("13"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openJobDetailWithId(detailActivity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("12"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GroupInfoContent.GroupUser user = GroupDataService.getInstance().
							getUserById(customItem.getValue().getValue());
					
					if(user!=null){
						ActivityLauncher.openUserInfo(detailActivity, user);
						// Replaces the row text with the user's current nickname each time the row
						// is tapped.
						itemView.setTextContent(user.getNickname());
					}		
					else
					{
						ResponseUtils.showToast("该用户已被移除公司", 10);
					}	
				}
			});
		}
		else if(customItem.getValue().getType().equals("25"))
		{
			arrowImg.setVisibility(View.INVISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
		}
	}

	private void bindContentRoot(View rootView) {
		contentRoot = (LinearLayout) rootView.findViewById(R.id.content_root);
	}

	private String getHintText(ShenpiCustomItemContent customItem) {
		return customItem.getHint();
	}

	/**
	 * Copies the wrapper's items into customItems and marks each one editable. The list is new,
	 * but the item objects are the same ones the wrapper holds, so later edits show through both.
	 */
	private void initCustomItems() {
		if (wrapper == null || wrapper.getCustom_items() == null) {
			return;
		}

		customItems = new ArrayList<ShenpiCustomItemContent>();

		for (ShenpiCustomItemContent customItem : wrapper.getCustom_items()) {
			customItem.setCan_edit(true);
			customItems.add(customItem);
		}

	}

	/**
	 * Removes the old lines first so that rebinding does not duplicate them; a null or empty
	 * values list shows one grey hint line instead.
	 */
	private void bindMultipleValues(ShenpiCustomItemContent customItem,
			LinearLayout multipleRoot) {
		boolean isMultipleSelect = customItem.getValue().getType().equals("8");
		multipleRoot.removeAllViews();

		if (customItem.getValue().getValues()==null
				||customItem.getValue().getValues().isEmpty()) {
			addMultipleSelectItem(getHintText(customItem), true,
					isMultipleSelect, multipleRoot);
			return;
		}

		for (String item : customItem.getValue().getValues()) {
			addMultipleSelectItem(item, false, isMultipleSelect, multipleRoot);
		}

	}

	/**
	 * Detail path: builds the read-only rows into contentRoot, which bindContentRoot must have
	 * found first.
	 */
	private void initCustomView() {
		customItemsView = new ApplicationItemListBuilder(detailActivity,"申请",
				null, customItems, listener,
				contentRoot);

		customItemsView.buildItems();
	}

	@Override
	public void bindData(Activity activity, Object data, int position) {
		// The create screen gets the editable form, any other screen the read-only one.
		if (activity instanceof CreateApplicationActivity) {
			// On the create screen the position argument is stored as flowType; an activity of any
			// other type must be an ApplicationDetailActivity, or the cast throws.
			this.activity = (CreateApplicationActivity) activity;
			this.flowType = position;
		} else {
			this.detailActivity = (ApplicationDetailActivity) activity;
			this.position = position;
		}
		wrapper = (ApplicationContent.ApplicationWrapper) data;

		if (wrapper != null) {

			initCustomItems();
		}
	}

	/**
	 * init, bindData or bindDataWithListener must run first: the activity that they set chooses the
	 * form or the read-only view and is used here without a null check.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// A create activity set by init or bindData selects the form layout; otherwise
		// detailActivity must be set.
		if (activity != null) {
			View rootView = inflater.inflate(R.layout.page_create_application_config, container, false);
			initViews(rootView);
			setupList();

			return rootView;
		}
		View convertView = inflater.inflate(
				R.layout.page_detail_application_config, container, false);
		bindContentRoot(convertView);
		initCustomView();
		// The host is told to show its content only after the rows have been built.
		detailActivity.showContent();
		return convertView;
	}

	/**
	 * Detail-path binding like bindData, with the listener that initCustomView hands to the
	 * builder.
	 */
	public void bindDataWithListener(Activity activity, Object data,
			VoiceMessageController listener, int position) {
		this.detailActivity = (ApplicationDetailActivity) activity;
		this.listener = listener;
		wrapper = (ApplicationContent.ApplicationWrapper) data;

		if (wrapper != null) {
			initCustomItems();
		}

		this.position = position;	
	}

	@Override
	public void setRefreshing(boolean isRefresh) {
		
	}

    /**
     * Each path becomes a type "1" file added both to the attachment strip and to currentItem's
     * file list, which is created on first use. Then the row tagged with currentItem has its hint
     * text cleared. It needs attachmentHelper and currentItem from showAttachmentChooser.
     */
    private void addPhotoFiles(List<String> photoPaths){
        for(String photoPath : photoPaths){
            FileItemContent fileItem = new FileItemContent();
            fileItem.setFile_path(photoPath);
            fileItem.setType("1");

            attachmentHelper.add(fileItem);
            if(currentItem.getValue().getFiles() == null)
                currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
            currentItem.getValue().getFiles().add(fileItem);
        }

        for(int i = 0; i < contentRoot.getChildCount(); ++i){
            View itemView = contentRoot.getChildAt(i);
            if(itemView.getTag() == currentItem){
                TextView settingText = (TextView) itemView.findViewById(R.id.setting_text);
                settingText.setText("");

                break;
            }
        }
    }

    /**
     * Validates rows in screen order and stops at the first invalid one, whose toast validateItem
     * shows. Files of every type "4" item are gathered into one upload batch.
     */
    private void submit(){
        ArrayList<String> approverIds = activity.getApproverIdList();
        ArrayList<String> followerUids = activity.getFollowerUids();

        ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
        ArrayList<FileItemContent> allFiles = new ArrayList<FileItemContent>();

        for(int i = 0; i < contentRoot.getChildCount(); ++i){
            View childView = contentRoot.getChildAt(i);
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) childView.getTag();
            if(!validateItem(item))
                return;

            items.add(item);
            if(item.getValue().getType().equals("4") && item.getValue().getFiles() != null)
                allFiles.addAll(item.getValue().getFiles());
        }

        // Approvers are required unless the template sets them by manager, in which case any
        // picked approvers are cleared. For example, with manager setting on and approvers [a, b],
        // the request goes out with an empty approver list.
        if(approverIds.isEmpty() && !wrapper.ApprIsManagerSetting()){
            GroupsHelper.showToast("请选择审批人", 10);
            return;
        }
        else if(wrapper.ApprIsManagerSetting() && !approverIds.isEmpty()){
            approverIds.clear();
        }


        // With attachments, createApplication runs only from onUploadSuccess, which does not read
        // its fileItems argument, so items is sent as collected. Without attachments the request
        // is sent at once.
        if(!allFiles.isEmpty()){
            FileUploadManager uploadManager = new FileUploadManager(allFiles, new FileUploadManager.UploadListener() {
                @Override
                public void onUploadStart() {
                    activity.showSubmittingDialog();
                }

                @Override
                public void onUploadSuccess(ArrayList<FileItemContent> fileItems) {
                    createApplication(items, approverIds, followerUids);
                }

                @Override
                public void onUploadFailure() {
                    // An upload failure closes the dialog and leaves the form filled in, so the
                    // user can submit again.
                    activity.dismissProgressDialog();
                    GroupsHelper.showToast("附件上传失败，请重试", 10);
                }
            });
            uploadManager.startUpload();
        }
        else{
            createApplication(items, approverIds, followerUids);
        }
    }

    /**
     * Reports whether the user has entered anything for one item, by type group. Type "17", type
     * "20" and unknown types always count as empty.
     */
    private boolean hasItemValue(ShenpiCustomItemContent item){
        if(item.getValue().getType().equals("17"))
            return false;

        if(isTextType(item)){
            return !item.getValue().getValue().equals("");
        }
        else if(isPickerType(item) || isDateType(item)){
            return !item.getValue().getValue().equals("");
        }
        else if(isMultiSelectType(item) || isMemberType(item)){
            return item.getValue().getValues() != null && !item.getValue().getValues().isEmpty();
        }
        else if(item.getValue().getType().equals("4")){
            return item.getValue().getFiles() != null && !item.getValue().getFiles().isEmpty();
        }

        return false;
    }

    /**
     * Returns false and shows a toast naming the item when a required item is empty. Type "17",
     * optional items (is_option "1") and unknown types always pass. The type groups do not
     * overlap, so the order of the checks does not change the result.
     */
    private boolean validateItem(ShenpiCustomItemContent item){
        if(item.getValue().getType().equals("17"))
            return true;

        boolean canEmpty = item.getIs_option().equals("1");

        if(canEmpty){
            return true;
        }

        if(isTextType(item)){
            if(item.getValue().getValue().equals("")){
                GroupsHelper.showToast("请填写\"" + item.getName() + "\"", 10);
                return false;
            }
        }
        else if(isPickerType(item) || isDateType(item)){
            if(item.getValue().getValue().equals("")){
                GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
                return false;
            }
        }
        else if(isMultiSelectType(item) || isMemberType(item)){
            if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()){
                GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
                return false;
            }
        }
        else if(item.getValue().getType().equals("4")){
            if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()){
                GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
                return false;
            }
        }
        else if(isOptionType(item)){
            // This type needs exactly two values
            if(item.getValue().getValues() == null || item.getValue().getValues().size() != 2){
                GroupsHelper.showToast("请选择\"" + item.getName() + "\"", 10);
                return false;
            }
        }

        return true;
    }

    /**
     * Sends the template, items, approvers and followers. On success the activity finishes with
     * result code 53; on failure only the dialog is closed.
     */
    private void createApplication(ArrayList<ShenpiCustomItemContent> items,
                                   ArrayList<String> approverIds,
                                   ArrayList<String> followerUids){
        NetTask netTask = new CustomItemNetTask(activity.getTemplateId() ,
                activity.getTemplateName(),
                items,
                approverIds,
                followerUids);
        netTask.setListener(new TaskListener() {
            @Override
            public void onStart() {
                activity.showSubmittingDialog();
            }

            @Override
            public void onResult(BaseContent result) {
                activity.dismissProgressDialog();

                if(GroupsHelper.checkResponse(result, activity, false)){
                    GroupsHelper.showToast("创建成功", 10);
                    activity.setResult(53);
                    activity.finish();
                }
            }
        });
        netTask.executeTask();
    }

    /**
     * On the create path the title bar's right button submits the form.
     */
    private void initViews(View rootView){
        activity.setRightButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        contentRoot = (LinearLayout) rootView.findViewById(R.id.content_root);
    }

    /**
     * Multi-select types are 7, 8 and 16; together with the text, option, member, picker and date
     * predicates and file type "4", no code falls into two groups.
     */
    private boolean isMultiSelectType(ShenpiCustomItemContent item){
        return item.getValue().getType().equals("7") ||
                item.getValue().getType().equals("8") ||
                item.getValue().getType().equals("16");
    }

    private boolean isTextType(ShenpiCustomItemContent item){
        return item.getValue().getType().equals("1") ||
                item.getValue().getType().equals("2") ||
                item.getValue().getType().equals("3");
    }

    private boolean isOptionType(ShenpiCustomItemContent item){
        return item.getValue().getType().equals("20");
    }

    private boolean isMemberType(ShenpiCustomItemContent item){
        return item.getValue().getType().equals("25") || item.getValue().getType().equals("24");
    }

    /**
     * Picker types are 9 through 15, and each stores a single id in value with a display name in
     * value_name.
     */
    private boolean isPickerType(ShenpiCustomItemContent item){
        return item.getValue().getType().equals("9") ||
                item.getValue().getType().equals("10") ||
                item.getValue().getType().equals("11") ||
                item.getValue().getType().equals("12") ||
                item.getValue().getType().equals("13") ||
                item.getValue().getType().equals("14") ||
                item.getValue().getType().equals("15");
    }

    private boolean isDateType(ShenpiCustomItemContent item){
        return item.getValue().getType().equals("5") ||
                item.getValue().getType().equals("6");
    }

    /**
     * GregorianCalendar months run from 0, so the wheels get month - 1, and the picker's month,
     * which is one-based, is turned back with cm - 1: a March pick gives getMonth 3 and calendar
     * month 2. The stored value gets " 00:00" appended, while value_name and the row show only the
     * date.
     */
    private void showDatePicker(final ShenpiCustomItemContent item,
                                final ApplicationCustomerSettingItemView settingItemView){
        final GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(GregorianCalendar.YEAR);
        int month = calendar.get(GregorianCalendar.MONTH) + 1;
        int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);

        final DateTimePicker picker = new DateTimePicker(activity);
        picker.initDateTimeWheels(year, month - 1, day);

        final AlertDialog dialog = DialogHelper
                .createTitledDialog(activity, "选择时间")
                .setView(picker.getRootView())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int cm = picker.getMonth();
                        int cd = picker.getDay();
                        int cy = picker.getYear();

                        GregorianCalendar specifyCalendar = new GregorianCalendar(cy, cm - 1,cd, 0, 0);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        String dateString = dateFormat.format(specifyCalendar.getTime());

                        item.getValue().setValue(dateTimeFormat.format(specifyCalendar.getTime()));
                        item.getValue().setValue_name(dateString);

                        settingItemView.setTextContent(dateString);
                        settingItemView.refreshView();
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
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                // The dialog title follows the wheels as they turn.
                dialog.setTitle(picker.getDateString());
            }
        });

        dialog.setTitle(picker.getDateString());
    }

    /**
     * Same flow as showDatePicker, but the hour and minute are kept, and value and value_name both
     * hold the "yyyy-MM-dd HH:mm" text.
     */
    private void showDateTimePicker(final ShenpiCustomItemContent item,
                                    final ApplicationCustomerSettingItemView settingItemView){
        final GregorianCalendar calendar = new GregorianCalendar();
        int year = calendar.get(GregorianCalendar.YEAR);
        int month = calendar.get(GregorianCalendar.MONTH) + 1;
        int day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
        int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
        int min = calendar.get(GregorianCalendar.MINUTE);

        final DateTimePicker picker = new DateTimePicker(activity);
        picker.initDateTimeWheelsFull(year, month - 1, day, hour, min);

        final AlertDialog dialog = DialogHelper
                .createTitledDialog(activity, "选择时间")
                .setView(picker.getRootView())
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int cm = picker.getMonth();
                        int cd = picker.getDay();
                        int ch = picker.getHour();
                        int cmin = picker.getMinute();
                        int cy = picker.getYear();

                        GregorianCalendar specifyCalendar = new GregorianCalendar(cy, cm - 1,cd, ch, cmin);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                        String dateString = dateFormat.format(specifyCalendar.getTime());

                        item.getValue().setValue(dateString);
                        item.getValue().setValue_name(dateString);

                        settingItemView.setTextContent(dateString);
                        settingItemView.refreshView();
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
            public void onDateChanged(int year, int month, int day, int hour, int minute) {
                dialog.setTitle(picker.getDateTimeString());
            }
        });

        dialog.setTitle(picker.getDateTimeString());
    }

    /**
     * Redraws the lines of the row whose tag is this exact item object. Type "7" shows only its
     * first value, with no icon; other types list every value, with icons only for type "8".
     */
    private void refreshMultipleItems(ShenpiCustomItemContent item){
        boolean pickOption = item.getValue().getType().equals("8");

        for(int i = 0; i < contentRoot.getChildCount(); ++i){
            View itemView = contentRoot.getChildAt(i);
            if(itemView.getTag() != item)
                continue;

            LinearLayout settingMultipleRoot = (LinearLayout)itemView.findViewById(R.id.setting_mutiple_root);
            settingMultipleRoot.removeAllViews();

            if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()){
                addMultipleSelectItem(getHintText(item), true, pickOption, settingMultipleRoot);
            }
            else{
                if(item.getValue().getType().equals("7")){
                    addSelectedValueItem(item.getValue().getValues().get(0), false, settingMultipleRoot);
                }
                else{
                    for(String value : item.getValue().getValues()){
                        addMultipleSelectItem(value, false, pickOption, settingMultipleRoot);
                    }
                }
            }

            break;
        }
    }

    /**
     * Shows the item's value_name in the row whose tag is this item object; only the first
     * matching row is updated.
     */
    private void refreshItemView(ShenpiCustomItemContent item){
        for(int i = 0; i < contentRoot.getChildCount(); ++i){
            View itemView = contentRoot.getChildAt(i);
            if(itemView.getTag() != item)
                continue;

            ApplicationCustomerSettingItemView settingItemView = (ApplicationCustomerSettingItemView) itemView.findViewById(R.id.application_item);
            settingItemView.setTextContent(item.getValue().getValue_name());
            settingItemView.refreshView();

            break;
        }
    }

    /**
     * Create path: the builder takes the activity, items, listener, contentRoot and scrollView, so
     * init must have set them before onCreateView.
     */
    private void setupList(){
        formAdapter = new ShenpiCustomItemBuilder(activity, "申请", null, customItems, listener, contentRoot, scrollView, new ShenpiCustomItemBuilder.OnContentChangedListener() {
            @Override
            public void onContentChanged(ShenpiCustomItemContent item) {

            }
        }, 0);

        formAdapter.buildItems();
    }

    /**
     * Editable multi-value row. A tap stores the item in currentItem before opening the chooser,
     * so the result is applied to this item. The required marker shows unless the item is
     * optional.
     */
    private void addEditableMultipleItem(final ShenpiCustomItemContent item){
        View multipleItem = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
        contentRoot.addView(multipleItem);

        ImageView symbol = (ImageView) multipleItem.findViewById(R.id.setting_option_img);
        TextView titleText = (TextView) multipleItem.findViewById(R.id.setting_title);

        titleText.setText(item.getName());

        LinearLayout settingMultipleRoot = (LinearLayout) multipleItem.findViewById(R.id.setting_mutiple_root);
        RelativeLayout settingRoot = (RelativeLayout) multipleItem.findViewById(R.id.setting_root);
        settingRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentItem = item;
                ActivityLauncher.openApplicationChooseRelatedWithComponent(
                        activity,
                        currentItem.getValue(),
                        currentItem.getName());
            }
        });

        if(item.getIs_option().equals("1"))
            symbol.setVisibility(View.GONE);
        else
            symbol.setVisibility(View.VISIBLE);

        // This temporary hint line is replaced by refreshMultipleItems below, which clears the
        // list first.
        addMultipleSelectItem(getHintText(item), true, false, settingMultipleRoot);

        // The tag must be set before refreshMultipleItems, which finds the row by its tag.
        multipleItem.setTag(item);

        refreshMultipleItems(item);
    }

    private void addSelectedValueItem(String title, boolean isHint, LinearLayout root){
        View addItem = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);

        ImageView muItemIcon = (ImageView) addItem.findViewById(R.id.mutiple_icon);
        TextView muItemText = (TextView) addItem.findViewById(R.id.mutiple_text);
        muItemText.setText(title);

        root.addView(addItem);

        muItemIcon.setVisibility(View.GONE);
        muItemText.setTextColor(0xff333333);
    }

    /**
     * Like addPhotoFiles, but the file gets type "3" and keeps its chosen name.
     */
    private void addFileWithName(String path, String fileName){
        FileItemContent fileItem = new FileItemContent();
        fileItem.setFile_path(path);
        fileItem.setType("3");
        fileItem.setFile_name(fileName);

        attachmentHelper.add(fileItem);
        if(currentItem.getValue().getFiles() == null)
            currentItem.getValue().setFiles(new ArrayList<FileItemContent>());
        currentItem.getValue().getFiles().add(fileItem);

        for(int i = 0; i < contentRoot.getChildCount(); ++i){
            View itemView = contentRoot.getChildAt(i);
            if(itemView.getTag() == currentItem){
                TextView settingText = (TextView) itemView.findViewById(R.id.setting_text);
                settingText.setText("");

                break;
            }
        }
    }

    /**
     * Editable attachment row. The add button opens the chooser bound to this row's strip and
     * item; deleting removes a file from both the strip and the item's list, then restores the
     * hint if no files remain.
     */
    private void addEditableFileItem(final ShenpiCustomItemContent item){
        View fileItem = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);

        ImageView symbol = (ImageView) fileItem.findViewById(R.id.setting_option_img);
        TextView titleText = (TextView) fileItem.findViewById(R.id.setting_title);
        final TextView valueText = (TextView) fileItem.findViewById(R.id.setting_text);

        titleText.setText(item.getName());
        HorizontalScrollView scrollView = (HorizontalScrollView) fileItem.findViewById(R.id.create_announcement_scrollview);
        LinearLayout attachmentRoot = (LinearLayout) fileItem.findViewById(R.id.create_announcement_attachment);
        LinearLayout filesRoot = (LinearLayout) fileItem.findViewById(R.id.create_announcement_files_root);

        final AttachmentListView attachmentListView = new AttachmentListView(activity, Boolean.TRUE, scrollView, attachmentRoot, filesRoot, null, null);
        attachmentListView.setListener(new AttachmentListView.AttachmentListener() {
            @Override
            public void onDelete(Object data) {
                attachmentListView.remove(data);

                item.getValue().getFiles().remove(data);
                if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()){
                    valueText.setText(getHintText(item));
                }
                else{
                    valueText.setText("");
                }
            }

            @Override
            public void onUploadResult(Object data, UploadFileResultContent result, String sourcePath) {

            }
        });

        View addFileBtn = fileItem.findViewById(R.id.setting_add_file_btn);
        addFileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentChooser(attachmentListView, item);
            }
        });

        if(item.getValue().getFiles() == null || item.getValue().getFiles().isEmpty()){
            valueText.setText(getHintText(item));
        }
        else{
            valueText.setText("");
        }

        if(item.getIs_option().equals("1"))
            symbol.setVisibility(View.GONE);
        else
            symbol.setVisibility(View.VISIBLE);

        attachmentListView.setFileItems(item.getValue().getFiles());

        contentRoot.addView(fileItem);
        fileItem.setTag(item);
    }

    /**
     * Editable single-value row whose behaviour depends on the type group; every tap that opens a
     * picker first stores the item in currentItem.
     */
    private void addEditableNormalItem(final ShenpiCustomItemContent item){
        View normalItem = activity.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);

        final ApplicationCustomerSettingItemView settingItemView = (ApplicationCustomerSettingItemView) normalItem.findViewById(R.id.application_item);
        final ImageView arrow = (ImageView) normalItem.findViewById(R.id.application_arrow);
        RelativeLayout settingRoot = (RelativeLayout) normalItem.findViewById(R.id.setting_root);

        contentRoot.addView(normalItem);

        if(isPickerType(item)){
            arrow.setVisibility(View.VISIBLE);
            settingItemView.bind(0, item.getName(), getHintText(item), item.getIs_option());

            settingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentItem = item;

                    if(item.getValue().getType().equals("12")){
                        ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
                        // An empty value opens the member picker with nothing preselected; an id
                        // that no longer resolves is dropped the same way.
                        if(!item.getValue().getValue().equals("")) {
                            GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(item.getValue().getValue());
                            if (user != null)
                                users.add(user);
                        }

                        ActivityLauncher.selectGroupUsers(activity, 20, "", users);
                    }
                    else if(item.getValue().getType().equals("15")){
                        ActivityLauncher.chooseOrganizationWithApprover(activity, 21, currentItem.getValue().getValue(), null,currentItem.getValue_ref4logic());
                    }
                    else if(item.getValue().getType().equals("9")){
                        ActivityLauncher.openCrmUserCustomerList(activity, GroupsBaseActivity.currentUser.getId(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_1);
                    }
                    else{
                        ActivityLauncher.openApplicationChooseRelatedWithComponent(
                                activity,
                                currentItem.getValue(),
                                "");
                    }
                }
            });
        }
        else if(isTextType(item)){
            settingRoot.setBackgroundResource(R.drawable.transparent);
            arrow.setVisibility(View.GONE);

            settingItemView.bind(1, item.getName(), getHintText(item), item.getIs_option());

            // Type "3" is a single-line field limited to 2 decimal places.
            if(item.getValue().getType().equals("3")){
                settingItemView.setTextLines(1);
                settingItemView.setNumberDecima(2);
            }

            // Every keystroke writes the text into both value and value_name, so validation sees
            // the current text without a separate save step.
            settingItemView.setApplicationEditTextListener(new ApplicationCustomerSettingItemView.EditTextListener() {
                @Override
                public void onTextChanged(String text) {
                    item.getValue().setValue(text);
                    item.getValue().setValue_name(text);
                }
            });
            settingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingItemView.showKeyboard();
                }
            });
        }
        else if(isDateType(item)){
            arrow.setVisibility(View.GONE);
            settingItemView.bind(0, item.getName(), getHintText(item), item.getIs_option());

            settingRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item.getValue().getType().equals("5"))
                        showDatePicker(item, settingItemView);
                    else if(item.getValue().getType().equals("6"))
                        showDateTimePicker(item, settingItemView);
                }
            });
        }
        else if(isMemberType(item)){
            arrow.setVisibility(View.VISIBLE);
            settingItemView.bind(0, item.getName(), getHintText(item), item.getIs_option());

            // initCustomItems marks every item editable, so this branch always attaches the picker
            // for items that went through it.
            if(item.isCan_edit()){
                settingRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentItem = item;

                        if(item.getValue().getType().equals("24")){
                            ArrayList<GroupInfoContent.GroupUser> users = new ArrayList<GroupInfoContent.GroupUser>();
                            if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()){
                                for(String userId : item.getValue().getValues()) {
                                    GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(userId);
                                    if (user != null)
                                        users.add(user);
                                }
                            }

                            ActivityLauncher.selectGroupUsers(activity, 30, "", users);
                        }
                        else if(item.getValue().getType().equals("25")){
                            ArrayList<Parcelable> groups = new ArrayList<Parcelable>();
                            if(item.getValue().getValues() != null && !item.getValue().getValues().isEmpty()){
                                for(String groupId : item.getValue().getValues()) {
                                    GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(groupId);
                                    if (group != null)
                                        groups.add(group);
                                }
                            }

                            ActivityLauncher.chooseOrganizationList(activity, 31, groups);
                        }
                    }
                });
            }
        }

        // The tag must be set before refreshItemView, which finds the row by its tag to show any
        // existing value_name.
        normalItem.setTag(item);

        refreshItemView(item);
    }

    /**
     * Returns true at the first row with input; an empty contentRoot gives false.
     */
    public boolean hasAnyValue(){
        for(int i = 0; i < contentRoot.getChildCount(); ++i){
            ShenpiCustomItemContent item = (ShenpiCustomItemContent) contentRoot.getChildAt(i).getTag();
            if(hasItemValue(item))
                return true;
        }

        return false;
    }

    public void openGallery(){
        ActivityLauncher.openPhotoSelectorDefault(activity, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Once the form builder exists it handles all results
        if(formAdapter != null){
            // None of the branches below run once the form builder exists.
            formAdapter.onActivityResult(requestCode, resultCode, data);
        }
        else if(requestCode == 8 && resultCode == Activity.RESULT_OK){
            // The camera image is copied via saveTempUpload, and only a non-empty resulting path
            // is attached.
            String fullPath = GroupsHelper.saveTempUpload(cameraFilePath);

            if(fullPath != null && !fullPath.equals("")){
                ArrayList<String> pathList = new ArrayList<String>();
                pathList.add(fullPath);
                addPhotoFiles(pathList);
            }
        }
        else if(requestCode == 11 && resultCode == Activity.RESULT_OK){
            Bundle bundle = data.getExtras();
            List<String> savedPaths = (List<String>) bundle.getSerializable("key_photos");

            addPhotoFiles(savedPaths);
        }
        else if(requestCode == 31 && resultCode == Activity.RESULT_OK){
            String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
            String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");

            if(filePath != null && !filePath.equals("")){
                if(GroupsHelper.isImageFile(filePath)){
                    ArrayList<String> pathList = new ArrayList<String>();
                    pathList.add(filePath);
                    addPhotoFiles(pathList);
                }
                else{
                    addFileWithName(filePath, fileName);
                }
            }
        }
        else if(requestCode == 79 && resultCode == Activity.RESULT_OK){
            ShenpiCustomValueContent valueContent = (ShenpiCustomValueContent) data.getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
            if(valueContent != null){
                // Replaces currentItem's whole value object and then redraws the row in the way
                // its type group needs.
                currentItem.setValue(valueContent);
                if(isPickerType(currentItem)){
                    refreshItemView(currentItem);
                }
                else if(isMultiSelectType(currentItem)){
                    refreshMultipleItems(currentItem);
                }
            }
        }
        else if(requestCode == 36 && resultCode == 3){
            ArrayList<GroupInfoContent.GroupUser> selectedUsers = (ArrayList<GroupInfoContent.GroupUser>) data.getSerializableExtra("INTENT_JOB_OWNERS_KEY");

            // An empty pick clears the item: type "12" keeps a single value, other types a list.
            // The row is redrawn in both cases.
            if(selectedUsers == null || selectedUsers.isEmpty()){
                if(currentItem.getValue().getType().equals("12")){
                    currentItem.getValue().setValue("");
                }
                else{
                    currentItem.getValue().setValues(new ArrayList<String>());
                }
                currentItem.getValue().setValue_name("");

                refreshItemView(currentItem);
            }
            else{
                // Type "12" takes only the first user, and only if that user still resolves; type
                // "24" stores every id and the joined nicknames; other types leave the value
                // unchanged.
                if(currentItem.getValue().getType().equals("12")) {
                    GroupInfoContent.GroupUser selectedUser = GroupDataService.getInstance().getUserById(selectedUsers.get(0).getUser_id());
                    if(selectedUser != null){
                        currentItem.getValue().setValue(selectedUser.getUser_id());
                        currentItem.getValue().setValue_name(selectedUser.getNickname());
                    }
                }
                else if(currentItem.getValue().getType().equals("24")){
                    ArrayList<String> selectedUserIds = new ArrayList<String>();
                    for(GroupInfoContent.GroupUser user : selectedUsers){
                        selectedUserIds.add(user.getUser_id());
                    }
                    currentItem.getValue().setValues(selectedUserIds);
                    currentItem.getValue().setValue_name(GroupsHelper.joinNicknames(selectedUsers));
                }

                refreshItemView(currentItem);
            }
        }
        else if(requestCode == 36 && resultCode == Activity.RESULT_OK){
            ArrayList<GroupInfoContent.GroupInfo> selectedGroups = (ArrayList<GroupInfoContent.GroupInfo>) data.getSerializableExtra("INTENT_GROUP_LIST_KEY");

            // Department results follow the same pattern: type "15" holds one group id, type "25"
            // a list of them.
            if(selectedGroups == null || selectedGroups.isEmpty()){
                if(currentItem.getValue().getType().equals("15")){
                    currentItem.getValue().setValue("");
                }
                else if(currentItem.getValue().getType().equals("25")){
                    currentItem.getValue().setValues(new ArrayList<String>());
                }
                currentItem.getValue().setValue_name("");

                refreshItemView(currentItem);
            }
            else{
                if(currentItem.getValue().getType().equals("15")) {
                    currentItem.getValue().setValue(selectedGroups.get(0).getGroup_id());
                    currentItem.getValue().setValue_name(selectedGroups.get(0).getGroup_name());
                }
                else if(currentItem.getValue().getType().equals("25")){
                    ArrayList<String> selectedGroupIds = new ArrayList<String>();
                    for(GroupInfoContent.GroupInfo group : selectedGroups){
                        selectedGroupIds.add(group.getGroup_id());
                    }
                    currentItem.getValue().setValues(selectedGroupIds);
                    currentItem.getValue().setValue_name(GroupsHelper.joinGroupNames(selectedGroups));
                }

                refreshItemView(currentItem);
            }
        }
        else if(requestCode == 61 && resultCode == Activity.RESULT_OK){
            String customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");

            // An id that no longer resolves to a customer clears the item rather than keeping the
            // old choice.
            CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(customerId);
            if(customer != null){
                currentItem.getValue().setValue_name(customer.getName());
                currentItem.getValue().setValue(customer.getId());
            }
            else{
                currentItem.getValue().setValue("");
                currentItem.getValue().setValue_name("");
            }

            refreshItemView(currentItem);
        }
    }

    /**
     * setupList() reads activity, customItems, listener and scrollView, so this should run
     * before onCreateView.
     */
    public void init(Activity activity, Object data, VoiceMessageController listener, ScrollView cScrollView, int type){
        // The type argument is stored as flowType.
        this.activity = (CreateApplicationActivity) activity;
        this.flowType = type;
        this.listener = listener;
        this.scrollView = cScrollView;

        this.wrapper = (ApplicationContent.ApplicationWrapper) data;
        if(wrapper != null){
            initCustomItems();
        }
    }

    /**
     * Stores the strip and item so that photo, camera and file results land in this row. The
     * choice is matched by label text, so the labels here must equal those in the comparisons
     * below; "取消" only closes the dialog.
     */
    public void showAttachmentChooser(AttachmentListView attachmentListView, ShenpiCustomItemContent item){
        this.attachmentHelper = attachmentListView;
        this.currentItem = item;

        final ArrayList<String> options = new ArrayList<String>();
        options.add("相机");
        options.add("从相册选择");
        options.add("附件");
        options.add("取消");

        CharSequence[] charSequences = options.toArray(new CharSequence[options.size()]);

        AlertDialog dialog = DialogHelper.createTitledDialog(activity, "")
                .setItems(charSequences, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        CharSequence charSequence = charSequences[which];
                        if(charSequence.equals("相机")){
                            launchCamera();
                        }
                        else if(charSequence.equals("从相册选择")){
                            openGallery();
                        }
                        else if(charSequence.equals("附件")){
                            ActivityLauncher.openFileChooser(activity);
                        }
                    }
                })
                .setTitle("请选择")
                .create();
        dialog.show();
    }

    public void launchCamera(){
        // The path has no extension and is unique per millisecond; the request code 8 branch reads
        // it back through cameraFilePath.
        cameraFilePath = GlobalDefine.imageDir + System.currentTimeMillis();

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraFilePath)));

        startActivityForResult(cameraIntent, 8);
    }
}
