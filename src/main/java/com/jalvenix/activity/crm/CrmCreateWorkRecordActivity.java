/*
 * Builds a screen for composing a work record from free text, pictures, voice clips, file
 * attachments, an optional place, and either a group or a customer as its target. Starting values
 * come from intent extras in onCreate, and later choices arrive through onActivityResult.
 * refreshSelectionViews paints the target and place rows from the shared fields groupId,
 * customerId and the location strings. On confirm, validateAndSubmit uploads any attachments
 * through FileUploadManager, gathers their ids into fileIds, and then submitRecord sends
 * everything with CallRecordUploadTask. The back key and the left title button both go through
 * confirmDiscardEdits, so entered content is not dropped without a prompt.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.VoiceInputDialog;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CallRecordUploadTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CrmCreateWorkRecordActivity extends GroupsBaseActivity{

	public static final String ACTION_CREATE_WORK_RECORD_NOTIFY = "action.notify.createworkrecord";
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleLeftText;
	private TextView titleRightText;
	private EditText recordEditText;
	private LinearLayout recordVoiceButton;
	private LinearLayout recordPicButton;
	private LinearLayout recordLocationButton;
	private LinearLayout recordGroupButton;
	private LinearLayout recordCustomerButton;
	private TextView recordLocationText;
	private TextView recordGroupText;
	private TextView recordCustomerText;
	private AttachmentListView pictureGrid;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	private HorizontalScrollView picScrollView;
	private VoiceMessageController mediaHelper;
	private ImageView recordGroupSelectIcon;
	private ImageView recordCustomerSelectIcon;
	private TextView recordGroupTitle;
	private TextView recordCustomerTitle;
	private ImageView midDivider;
	
	/**
	 * An empty string means "not chosen". readIntentExtras turns null or unknown ids into empty,
	 * and each activity-result branch that sets one of these ids clears the other.
	 */
	private String groupId = "";
	private String customerId = "";
	/**
	 * Server ids of uploaded attachments. The list is cleared at each submit attempt, filled in
	 * onUploadSuccess, and sent as a JSON array string by submitRecord.
	 */
	private ArrayList<String> fileIds = new ArrayList<String>();
	/**
	 * Place kept as three strings. Only locationName decides what the place row shows and whether
	 * leaving counts as discarding edits.
	 */
	private String locationLat = "";
	private String locationLong = "";
	private String locationName = "";
	
	//用户输入的图片、录音等信息
	private ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
	
	/**
	 * Target file for the camera app. It is written to the saved state and read back in onCreate,
	 * so the path survives the activity being recreated while the camera is open; without that,
	 * onActivityResult would read an empty path.
	 */
	private String capturePath = "";

	/**
	 * 用户从当前页离开时提示未保存内容，用于在返回键和返回按钮时显示
	 * @return 没有已编辑内容时返回true
	 */
	private boolean confirmDiscardEdits() {
		// The result is true only when the trimmed text, the attachment list and the place name
		// are all empty. Any one of them makes it false and shows a confirm dialog whose positive
		// button finishes the activity. Callers finish only on true, so once something is entered
		// the dialog is the only way out. A chosen group or customer on its own does not count as
		// an edit.
		boolean ret = true;
		String content = recordEditText.getText().toString().trim();
		if(!content.equals("")) {
			ret = false;
		}			
		
		if(!fileItems.isEmpty()) {
			ret = false;
		}
		
		if(!locationName.equals("")) {
			ret = false;
		}
		
		if(!ret) {
			AlertDialog alertDialog = DialogHelper.createTitledDialog(this, "确定放弃已编辑的内容?")
													.setPositiveButton("确定", new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface arg0, int arg1) {
															finish();
														}
													})
													.setNegativeButton("取消", new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface arg0, int arg1) {
														}
													}).create();
			alertDialog.show();
		}
		return ret;
	}	
	
	/**
	 * 提交工作记录
	 */
	private void submitRecord() {
		String content = recordEditText.getText().toString().trim();
		// A groupId equal to the current user's id is sent as an empty group.
		String groupToSend = groupId;
		if(groupId.equals(GroupsBaseActivity.currentUser.getId())) {
			groupToSend = "";
		}
		// The constructor order is group, customer, text, JSON array of file ids, place name,
		// longitude, latitude; longitude comes before latitude here.
		NetTask crut = new CallRecordUploadTask(groupToSend, customerId, content, JSON.toJSONString(fileIds),
				locationName, locationLong, locationLat);
		crut.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent bc) {
				// The progress dialog is dismissed on both outcomes, because it may have been
				// opened by the upload step rather than by onStart.
				dismissProgressDialog();
				if(GroupsHelper.checkResponse(bc, CrmCreateWorkRecordActivity.this, false)) {
					AnalyticsEvents.onEvent(CrmCreateWorkRecordActivity.this, "CREATE_WORK_RECORD_SUCCESS");
					GroupsHelper.showToast("创建成功", 10);
					// finish only requests closing; the statements after it in this callback still
					// run.
					finish();

					//记录本次选择的客户和组织供智能封面使用
					SmartCoverActivity.placeholderTitle = customerId;
					SmartCoverActivity.placeholderText = groupId;
					
					//更新前端该客户的最后一次工作记录时间
					if(!customerId.equals("")) {
						// Only the locally cached customer is updated, and then the whole customer
						// list is saved. An id that is missing from the cache is skipped.
						CustomerItemContent cic = GroupDataService.getInstance().findCustomerById(customerId);
						if(cic != null) {
							cic.setLatest_wr_time(GroupsHelper.getCurrentMinuteTime());
							GroupDataService.getInstance().saveCustomerList();
						}
					}
				}else {
					GroupsHelper.showToast("创建失败", 10);
				}
			}
		
		});
		crut.executeTask();
	}
	
	/************************** UI ****************************/
	private void initViews() {
		// Every view is looked up here, so this must run after setContentView. mediaHelper is also
		// created here, and both onPause and onCurrentUserChanged rely on it being non-null.
		recordEditText = (EditText)findViewById(R.id.record_edit_text);
		recordVoiceButton = (LinearLayout)findViewById(R.id.record_voice_btn);
		recordVoiceButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showVoiceInput();
			}
		});
		
		recordPicButton = (LinearLayout)findViewById(R.id.record_pic_btn);
		recordPicButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPictureOptions();
			}
		});
		
		recordLocationButton = (LinearLayout)findViewById(R.id.record_location_btn);
		recordLocationButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openSearchMapForRecord(CrmCreateWorkRecordActivity.this, false);
			}
		});
		
		recordCustomerButton = (LinearLayout)findViewById(R.id.record_customer_btn);
		recordCustomerButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openCrmUserCustomerList(CrmCreateWorkRecordActivity.this, currentUser.getId(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_1);
			}
		});
		
		recordGroupButton = (LinearLayout)findViewById(R.id.record_group_btn);
		recordGroupButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.chooseOrganizationForGroup(CrmCreateWorkRecordActivity.this, 
						16, "", null);
			}
		});		
		
		recordLocationText = (TextView)findViewById(R.id.record_location_text);
		recordGroupText = (TextView)findViewById(R.id.record_group_text);
		recordCustomerText = (TextView)findViewById(R.id.record_customer_text);
		recordGroupTitle = (TextView)findViewById(R.id.record_group_title);
		recordCustomerTitle = (TextView)findViewById(R.id.record_customer_title);
		midDivider = (ImageView)findViewById(R.id.mid_divider);
		
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes directly only when nothing was entered; otherwise the dialog shown by
				// confirmDiscardEdits handles leaving.
				if(confirmDiscardEdits())
					finish();
			}
		});
		
		titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				validateAndSubmit();
			}
		});
		
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("新工作记录");
		
		titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("确定");
		
		picScrollView = (HorizontalScrollView)findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout)findViewById(R.id.pic_root);
		fileRoot = (LinearLayout)findViewById(R.id.file_root);
		// The same VoiceMessageController instance is handed to AttachmentListView, stopped in
		// onPause and reloaded in onCurrentUserChanged.
		mediaHelper = new VoiceMessageController(this);
		mediaHelper.bindViews(null, null);
		
		// The attachment view only displays items. This activity owns fileItems and passes the
		// list again after each change, including deletes reported through onDelete. Upload
		// results are ignored because uploading happens later, at submit time, through
		// FileUploadManager.
		pictureGrid = new AttachmentListView(this, true, picScrollView, picRoot, fileRoot, mediaHelper, 
												new AttachmentListView.AttachmentListener() {
													
														@Override
														public void onUploadResult(Object data, UploadFileResultContent ufrc,String url) {
														
														}
														
														@Override
														public void onDelete(Object data) {
															// remove(Object) drops the first element equal to
															// data, and the list is then passed back so the view
															// redraws.
															fileItems.remove(data);
															pictureGrid.setFileItems(fileItems);														
														}
													});
		recordGroupSelectIcon = (ImageView)findViewById(R.id.record_group_select_icon);
		recordCustomerSelectIcon = (ImageView)findViewById(R.id.record_customer_select_icon);
	}
	
	/************************** UI ****************************/
	
	private void readIntentExtras() {
		// An id from the intent is kept only if the GroupDataService cache knows it; null or
		// unknown ids become empty. When neither id survives, the group falls back to
		// GroupsHelper.getGroupIdOfUser for the current user.
		groupId = this.getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		if(groupId == null) {
			groupId = "";
		}else {
			GroupInfo gi = GroupDataService.getInstance().findGroupInfo(groupId);
			if(gi == null)
				groupId = "";
		}
		
		customerId = this.getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		if(customerId == null) {
			customerId = "";
		}else {
			CustomerItemContent cic = GroupDataService.getInstance().findCustomerById(customerId);
			if(cic == null)
				customerId = "";
		}
		
		if(groupId.equals("") && customerId.equals("")) {
			groupId = GroupsHelper.getGroupIdOfUser(currentUser.getId());
		}		
		
		// Missing location extras default to empty so that the later equals checks on these fields
		// cannot throw.
		locationLat = this.getIntent().getStringExtra("INTENT_LOCATION_LAT_KEY");
		if(locationLat == null) {
			locationLat = "";
		}
		locationLong = this.getIntent().getStringExtra("INTENT_LOCATION_LONG_KEY");
		if(locationLong == null) {
			locationLong = "";
		}
		locationName = this.getIntent().getStringExtra("INTENT_LOCATION_NAME_KEY");
		if(locationName == null) {
			locationName = "";
		}
	}
	
	/**
	 * 用于根据groupId30和customerId更新显示
	 * 如果只有groupId30有值，显示其对应的组织名称
	 * 如果只有customerId有值，显示其对应的客户名称
	 * 如果均为空，表明选择了“个人”这一分组，显示“个人”字样
	 */
	private void refreshSelectionViews() {
		// Users without CRM permission lose the customer row and divider. Nothing in this class
		// makes them visible again.
		if(!GroupDataService.getInstance().hasCrmPermission(currentUser.getId())) {
			midDivider.setVisibility(View.GONE);
			recordCustomerButton.setVisibility(View.GONE);
		}
		
		// Branch order matters: the group wins over the customer, so when both ids came from the
		// intent the group row is the one shown as selected. The selected row gets a 10dip title
		// with its value text visible, and the other row gets a 14dip title with its value hidden.
		if(groupId.equals("") && customerId.equals("")) {
			recordGroupSelectIcon.setImageResource(R.drawable.ic_select);
			recordCustomerSelectIcon.setImageResource(R.drawable.ic_unselect);
			recordGroupText.setText("个人");
			recordGroupText.setVisibility(View.VISIBLE);
			recordGroupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			recordCustomerText.setVisibility(View.GONE);
			recordCustomerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		}else if(!groupId.equals("")) {
			recordGroupSelectIcon.setImageResource(R.drawable.ic_select);
			recordCustomerSelectIcon.setImageResource(R.drawable.ic_unselect);
			recordGroupText.setVisibility(View.VISIBLE);
			recordGroupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			recordCustomerText.setVisibility(View.GONE);
			recordCustomerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			
			GroupInfo groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
			// If the id is no longer cached, the text keeps whatever it showed before.
			if(groupInfo != null) {
				recordGroupText.setText(groupInfo.getGroup_name());
			}
		}else if(!customerId.equals("")) {
			recordGroupSelectIcon.setImageResource(R.drawable.ic_unselect);
			recordCustomerSelectIcon.setImageResource(R.drawable.ic_select);
			recordGroupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			recordGroupText.setVisibility(View.GONE);
			recordCustomerText.setVisibility(View.VISIBLE);
			recordCustomerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			
			CustomerItemContent cic = GroupDataService.getInstance().findCustomerById(customerId);
			if(cic != null) {
				recordCustomerText.setText(cic.getName());
			}
		}
		
		if(locationName.equals("")) {
			recordLocationText.setText("无位置");
		}else {
			recordLocationText.setText(locationName);
		}
	}
	
	/**
	 * Each add helper appends to fileItems with its own type code and then passes the whole list
	 * to pictureGrid again. FileUploadManager later receives this same list. Only file items carry
	 * a display name.
	 */
	private void addFileAttachment(String path, String fileName) {
		FileItemContent fic = new FileItemContent();
		fic.setFile_path(path);
		fic.setType("3");
		fic.setFile_name(fileName);
		fileItems.add(fic);	
		pictureGrid.setFileItems(fileItems);
	}
	
	private void addPictures(List<String> urls) {
		for(String url : urls) {
			FileItemContent fic = new FileItemContent();
			fic.setType("1");
			fic.setFile_path(url);
			fileItems.add(fic);
		}
		// setFileItems runs once after the loop, so a batch of three photos causes one refresh,
		// not three.
		pictureGrid.setFileItems(fileItems);
	}
	
	private void addVoiceItem(String path, String duration) {		
		FileItemContent fic = new FileItemContent();
		fic.setType("2");
		fic.setFile_path(path);
		// The clip duration is stored as its string length field.
		fic.setLength(duration);
		fileItems.add(fic);
		pictureGrid.setFileItems(fileItems);		
	}
	
	/**
	 * 验证工作内容不能为空，然后提交
	 */
	private void validateAndSubmit() {
		// Only the text is required; a record with attachments but no text is rejected with a
		// toast.
		String content = recordEditText.getText().toString().trim();
		if(content.equals("")) {
			GroupsHelper.showToast("请输入内容", 10);
		}else {
			// Cleared first so that ids from a previous attempt are not sent again.
			fileIds.clear();
			//有附件上传，先上传附件
			if(!fileItems.isEmpty()) {
				// Attachments upload first, and the record is submitted only after every returned
				// file id is in fileIds. The loading dialog stays up through the upload and is
				// hidden by submitRecord's finish or by onUploadFailure.
				FileUploadManager fum = new FileUploadManager(fileItems, new FileUploadManager.UploadListener() {
					
					@Override
					public void onUploadStart() {
						showSubmittingDialog();
					}
					
					@Override
					public void onUploadSuccess(ArrayList<FileItemContent> arrayList) {
						for(FileItemContent fic : arrayList) {
							// Ids are added in the order of the list that FileUploadManager
							// returns.
							fileIds.add(fic.getFile_id());
						}
						submitRecord();
					}
					
					@Override
					public void onUploadFailure() {
						dismissProgressDialog();
						GroupsHelper.showToast("创建失败", 10);
						
					}
				});
				fum.startUpload();
			}else {

				// Without attachments, fileIds stays empty and is sent as "[]".
				submitRecord();
			}
		}
	}
	
	public void pickPhotoFromAlbum() {
		ActivityLauncher.openPhotoSelectorDefault(this, false);
	}
	
	public void showPictureOptions() {
		GroupsHelper.hideKeyboard(this, recordEditText);
		
		ArrayList<String> list = new ArrayList<String>();
		list.add("相机");
		list.add("从相册选择");
		list.add("附件");
		list.add("取消");
		// The click handler compares the chosen label text, so the strings added to the list and
		// the ones tested in onClick must match exactly. Choosing the last entry matches no branch
		// and only closes the dialog.
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog alert = DialogHelper.createTitledDialog(CrmCreateWorkRecordActivity.this, "")
				.setItems(items, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int item) 
					{
						dialog.dismiss();
						if (items[item].equals("相机")) {
							launchCamera();
	                    }
	                    else if (items[item].equals("从相册选择"))
	                    {
	                    	pickPhotoFromAlbum();
	                    } 
	                    else if (items[item].equals("附件"))
	                    {
	                    	ActivityLauncher.openFileChooser(CrmCreateWorkRecordActivity.this);
	                    } 
					}
				}).setTitle("请选择").create();
		alert.show();
	}
	
	public void showVoiceInput() {
		GroupsHelper.hideKeyboard(this, recordEditText);
		VoiceInputDialog voiceDialog = new VoiceInputDialog(this, false, new VoiceInputDialog.CommandListener() {
			
			@Override
			public void onVoiceResult(String voiceContent, ArrayList<String> voiceUrl, ArrayList<String> durations) {
				// Nothing is added when no text was recognized, even if voiceUrl holds clips.
				// Recognized text is appended and the cursor moved to the end. voiceUrl and
				// durations are read by the same index, so durations must be at least as long as
				// voiceUrl.
				if(!voiceContent.equals("")) {
					String content = recordEditText.getText().toString() + voiceContent;
					recordEditText.setText(content);
					recordEditText.setSelection(content.length());
					
					for(int i = 0; i < voiceUrl.size(); i++) {
						addVoiceItem(voiceUrl.get(i), durations.get(i));
					}
				}
			}
		});
		voiceDialog.show();
	}
	
	public void launchCamera() {
		// The file name is the current time in milliseconds under GlobalDefine.imageDir. The
		// camera app writes the photo there through EXTRA_OUTPUT, and the result returns with
		// request code 8.
		String fileName = String.valueOf(System.currentTimeMillis());
		capturePath = GlobalDefine.imageDir + fileName;
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(capturePath)));
        startActivityForResult(intent, 8);
	}
	
	@Override
	public void onCurrentUserChanged(boolean isNewLogin) {
		refreshSelectionViews();
		
		mediaHelper.loadCurrentUser();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 8 && resultCode == RESULT_OK) {
			// The captured file is passed through GroupsHelper.saveTempUpload, and only a
			// non-empty returned path becomes a picture item.
			String newUrl = GroupsHelper.saveTempUpload(capturePath);
			if(newUrl != null && !newUrl.equals("")) {
				ArrayList<String> urls = new ArrayList<String>();
				urls.add(newUrl);
				addPictures(urls);
			}
		}else if(requestCode == 11 && resultCode == RESULT_OK) {
			// This branch expects a Serializable list of paths under "key_photos" in the result
			// extras.
			Bundle b = data.getExtras();
			@SuppressWarnings("unchecked")
			List<String> photos = (List<String>)b.getSerializable("key_photos");
			addPictures(photos);
		}else if(requestCode == 31 && resultCode == RESULT_OK) {
			String url = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			
			if(url != null && !url.equals("")) {
				// A chosen path that GroupsHelper.isImageFile accepts becomes a picture item; any
				// other path becomes a file item with the returned name.
				if(GroupsHelper.isImageFile(url)) {
					ArrayList<String> urls = new ArrayList<String>();
					urls.add(url);
					addPictures(urls);
				}else {
					addFileAttachment(url, fileName);
				}
			}			
		}else if(requestCode == 53 && resultCode == RESULT_OK) {
			// The result extras replace all three location fields together.
			locationLat = data.getStringExtra("INTENT_LOCATION_LAT_KEY");
			locationLong = data.getStringExtra("INTENT_LOCATION_LONG_KEY");
			locationName = data.getStringExtra("INTENT_LOCATION_NAME_KEY");
		}else if(requestCode == 61 && resultCode == RESULT_OK) {
			// Choosing a customer clears the group and choosing a group clears the customer, which
			// leaves at most one target.
			customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
			groupId = "";
		}else if(requestCode == 36 && resultCode == RESULT_OK) {
			groupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
			customerId = "";
		}
	}
	
    @Override    
    protected void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_create_work_record);
        // Intent extras are read before the views are built; readIntentExtras touches only the
        // data fields, not views.
        readIntentExtras();
        if (savedInstanceState != null) {
            capturePath = savedInstanceState.getString("capture_path", "");
        }
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capture_path", capturePath);
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)   
    {  
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Back is consumed when confirmDiscardEdits returns false, leaving the decision to its
    		// dialog; otherwise the default handling closes the activity.
    		if(!confirmDiscardEdits())
    			return true;
    	}
        return super.onKeyDown(keyCode, event);  
    }  
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Stops whatever mediaHelper is running when the screen leaves the foreground.
    	mediaHelper.stopAll();
    }
}
