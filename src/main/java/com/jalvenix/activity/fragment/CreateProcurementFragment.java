/*
 * Builds and submits a procurement request: one fixed item row, any number of extra rows the user
 * can add or remove, a description, file and photo attachments, and a read-only total. The host
 * activity must be handed in through bindData before onCreateView, because initViews registers
 * listeners on it and reads the screen width through it. Amount edits and row removals call
 * updateTotal, which sums every row into the total field. submit reads all rows in order,
 * validates them, and passes the items, approvers, followers, description and attachments to the
 * activity. fillWrapper loads an existing request back into the same fields.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.KeyboardLayout;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateProcurementFragment extends DataFragment {

	private int index = 0;
	
	private LayoutInflater inflater = null;
	
	private CreateApplicationActivity activity;
	
	private ApplicationContent.ApplicationWrapper wrapper;
	
	private ApplicationSettingItemView itemNameView;
	private ApplicationSettingItemView amountView;
	private ApplicationSettingItemView usageView;
	private ApplicationSettingItemView descriptionView;
	private ApplicationSettingItemView totalView;
	
	private LinearLayout itemRoot;
	private LinearLayout addNewRoot;
	private TextView addNewText;
	
	/**
	 * Path the camera is told to write to. takePhoto sets it, the request-code-8 result reads it
	 * back, and it is kept in the saved instance state so that result still finds the file if the
	 * fragment is recreated.
	 */
	private String photoPath = "";
	
	private LinearLayout addFileButton;
	private LinearLayout filesRoot;
	private LinearLayout attachmentLayout;
	private HorizontalScrollView announcementScroll;
	/**
	 * Holds both photos and generic files. Its item list is what submit sends and what hasContent
	 * checks.
	 */
	private AttachmentListView attachmentUploader;
	
	/**
	 * Sets up the fixed first row, the description, the total, the attachment strip and the
	 * add-row button. It also registers keyboard and right-button listeners on the activity, so
	 * activity must already be set.
	 */
	private void initViews(View view){
		itemNameView = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
		itemNameView.bind(1, "待购项目", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		setHalfWidth(itemNameView);
		
		amountView = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
		amountView.setNumberDecima(2);
		amountView.bind(1, "预计金额", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		setHalfWidth(amountView);
		// Every edit to the fixed amount recomputes the total, so the total field never holds a
		// value the user typed.
		amountView.setApplicationEditTextListener(new ApplicationSettingItemView.EditTextListener() {
			@Override
			public void onTextChanged(String s) {
				updateTotal();
			}
		});
		
		usageView = (ApplicationSettingItemView) view.findViewById(R.id.setting_3);
		usageView.bind(1, "用途", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		
		descriptionView = (ApplicationSettingItemView) view.findViewById(R.id.setting_detail);
		descriptionView.bind(1, "说明", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		
		totalView = (ApplicationSettingItemView) view.findViewById(R.id.setting_total);
		totalView.bind(0, "合计金额", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		// The total is disabled and starts at "0.00". Only updateTotal and fillWrapper write to
		// it.
		totalView.setTextContent("0.00");
		totalView.disable();
		
		announcementScroll = (HorizontalScrollView) view.findViewById(R.id.create_announcement_scrollview);
		announcementScroll.setVisibility(View.GONE);
		attachmentLayout = (LinearLayout) view.findViewById(R.id.create_announcement_attachment);
		filesRoot = (LinearLayout) view.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);
		
		// The delete callback removes the item by its tag. Upload results are ignored here.
		attachmentUploader = new AttachmentListView(activity, true, announcementScroll, attachmentLayout, filesRoot, null,
				new AttachmentListView.AttachmentListener() {
					@Override
					public void onDelete(Object tag) {
						attachmentUploader.remove(tag);
						
					}

					@Override
					public void onUploadResult(Object item, UploadFileResultContent result, String originalPath) {
						
					}
		});
		
		addFileButton = (LinearLayout) view.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddFileDialog();
			}
		});
		
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				resetAll();
			}
		};
		// Refresh all fields shortly after the soft keyboard is hidden
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {
			@Override
			public void onKeyboardStateChanged(int state) {
				// Any other keyboard state is ignored. Posting through the scroll view's queue
				// runs resetAll about 100 ms after the close is reported.
				if (state == KeyboardLayout.STATE_CLOSED)
					announcementScroll.postDelayed(r, 100);
			}
		});
		
		itemRoot = (LinearLayout) view.findViewById(R.id.setting_item_root);
		addNewRoot = (LinearLayout) view.findViewById(R.id.add_new_root);
		addNewRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addItemRow(null);
			}
		});
		addNewText = (TextView) view.findViewById(R.id.add_new_text);
		
		
		// The activity's right title button is the submit action for this page.
		activity.setRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	/**
	 * Sets the view to half the screen width, for example 1080 / 2 = 540. The view's layout params
	 * must be LinearLayout params or the cast fails.
	 */
	private void setHalfWidth(View view){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		lp.width = GroupsHelper.getScreenWidth(activity, 0)/2;
		view.setLayoutParams(lp);
	}
	
	/**
	 * Only confirming removes the row and then recomputes the total. Cancelling leaves everything
	 * as it was.
	 */
	private void showDeleteConfirm(final View view){
		DialogHelper.createTitledDialog(activity, "确定移除采购项目?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				itemRoot.removeView(view);
				updateTotal();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		}).create().show();
	}
	
	/**
	 * Sums the fixed amount and each extra row's amount. Empty fields are skipped, and text that
	 * does not parse falls back to 0 through parseDoubleOr.
	 */
	private void updateTotal(){
		Double total = 0D;
		
		String a = amountView.getTextContent();
		if (!a.equals(""))
			total += GroupsHelper.parseDoubleOr(a, 0D);
		for (int i = 0; i < itemRoot.getChildCount(); i++){
			View view = itemRoot.getChildAt(i);
			// This local name shadows the field and points at the row's own amount field, which
			// uses the same id as the fixed one.
			ApplicationSettingItemView amountView = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
			a = amountView.getTextContent();
			if (!a.equals(""))
				total += GroupsHelper.parseDoubleOr(a, 0D);
		}
		
		// A zero sum is shown directly as "0.00". Otherwise, for example, 12.5 + 7.5 = 20.0 is
		// passed as the string "20.0" to formatNumber with 2 decimals.
		if (total == 0D)
			totalView.setTextContent("0.00");
		else
			totalView.setTextContent(GroupsHelper.formatNumber(total+"", 2));
	}
	
	/**
	 * Calls refresh on every editable field of the fixed row and of each extra row, then
	 * recomputes the total.
	 */
	private void resetAll(){
		itemNameView.refresh();
		amountView.refresh();
		usageView.refresh();
		descriptionView.refresh();
		for (int i = 0; i < itemRoot.getChildCount(); i++){
			View view = itemRoot.getChildAt(i);
			ApplicationSettingItemView nameView = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
			nameView.refresh();
			ApplicationSettingItemView aView = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
			aView.refresh();
			ApplicationSettingItemView uView = (ApplicationSettingItemView) view.findViewById(R.id.setting_3);
			uView.refresh();
		}
		
		updateTotal();
	}
	
	/**
	 * Refreshes only the item-name fields: the fixed one and one per extra row.
	 */
	private void resetItems(){
		itemNameView.refresh();
		for (int i = 0; i < itemRoot.getChildCount(); i++){
			View view = itemRoot.getChildAt(i);
			ApplicationSettingItemView nameView = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
			nameView.refresh();
		}
	}
	
	/**
	 * Non-image files are stored with type "3", while addPhotos uses "1" for images.
	 */
	private void addAttachment(String path, String name){
		FileItemContent item = new FileItemContent();
		item.setFile_path(path);
		item.setType("3");
		item.setFile_name(name);
		attachmentUploader.add(item);
	}
	
	/**
	 * Appends a removable item row with the same name, amount and usage fields as the fixed row.
	 * Its amount edits also recompute the total.
	 */
	private void addItemRow(ApplicationContent.ItemsData data){
		
		// The row is inflated without a parent and then added to itemRoot at full width and
		// wrapped height.
		final View view = inflater.inflate(R.layout.listarray_application_procurement, null);
		itemRoot.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		ApplicationSettingItemView itemName = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
		itemName.bind(1, "待购项目", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		setHalfWidth(itemName);
		
		ApplicationSettingItemView amount = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
		amount.setNumberDecima(2);
		amount.bind(1, "预计金额", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		amount.setApplicationEditTextListener(new ApplicationSettingItemView.EditTextListener() {
			@Override
			public void onTextChanged(String s) {
				updateTotal();
			}
		});
		setHalfWidth(amount);
		
		ApplicationSettingItemView usage = (ApplicationSettingItemView) view.findViewById(R.id.setting_3);
		usage.bind(1, "用途", new ApplicationSettingItemView.ActionListener() {
			@Override
			public void onAction() {
				
			}
		});
		
		LinearLayout deleteButton = (LinearLayout) view.findViewById(R.id.setting_3_delete);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteConfirm(view);
			}
		});
		
		// With null, as from the add-row button, the fields stay empty. With data, as from
		// fillWrapper, they are prefilled.
		if (data != null) {
			itemName.setTextContent(data.getSubtype());
			amount.setTextContent(data.getSum());
			usage.setTextContent(data.getUsage());
		}
	}
	
	/**
	 * Checks the fixed row, then each extra row, then the approvers. Each check shows a toast and
	 * returns at the first failure, so nothing is submitted unless every check passes.
	 */
	private void submit(){
		String content = descriptionView.getTextContent();
		
		String name = itemNameView.getTextContent();
		String a = amountView.getTextContent();
		String u = usageView.getTextContent();
		if (name.equals("")) {
			GroupsHelper.showToast("请输入待购项目", 10);
			return;
		}
		if (a.equals("")) {
			GroupsHelper.showToast("请输入预计金额", 10);
			return;
		}
		if (!GroupsHelper.isPositiveNumber(a)){
			GroupsHelper.showToast("预计金额不合法", 10);
			return;
		}
		if (u.equals("")) {
			GroupsHelper.showToast("请输入用途", 10);
			return;
		}
		
		// The fixed row is always the first item, followed by the extra rows in on-screen order.
		ArrayList<ApplicationContent.ItemsData> items = new ArrayList<ApplicationContent.ItemsData>();
		ApplicationContent.ItemsData firstItem = new ApplicationContent.ItemsData();
		firstItem.setSubtype(name);
		firstItem.setSum(a);
		firstItem.setUsage(u);
		items.add(firstItem);
		
		// An invalid extra row aborts the whole submit, even though items before it have already
		// been collected.
		if (itemRoot.getChildCount() > 0){
			for (int i = 0; i < itemRoot.getChildCount(); i++){
				View view = itemRoot.getChildAt(i);
				ApplicationSettingItemView itemName = (ApplicationSettingItemView) view.findViewById(R.id.setting_1);
				ApplicationSettingItemView amount = (ApplicationSettingItemView) view.findViewById(R.id.setting_2);
				ApplicationSettingItemView usage = (ApplicationSettingItemView) view.findViewById(R.id.setting_3);
				
				String nameT = itemName.getTextContent();
				String amountT = amount.getTextContent();
				String usageT = usage.getTextContent();
				if (nameT.equals("")) {
					GroupsHelper.showToast("请输入代购项目", 10);
					return;
				}
				if (amountT.equals("")) {
					GroupsHelper.showToast("请输入预计金额", 10);
					return;
				}
				if (!GroupsHelper.isPositiveNumber(amountT)){
					GroupsHelper.showToast("预计金额不合法", 10);
					return;
				}
				if (usageT.equals("")) {
					GroupsHelper.showToast("请输入用途", 10);
					return;
				}
				
				ApplicationContent.ItemsData tempItem = new ApplicationContent.ItemsData();
				tempItem.setSubtype(nameT);
				tempItem.setSum(amountT);
				tempItem.setUsage(usageT);
				items.add(tempItem);
			}
		}
		
		// At least one approver is required. Followers are passed as returned, without any check.
		ArrayList<String> approverIds = activity.getApproverIdList();
		if (approverIds.isEmpty()) {
			GroupsHelper.showToast("请选择审批人", 10);
			return;
		}
		
		ArrayList<String> followerIds = activity.getFollowerUids();
		
		activity.submitWithUpload(activity.getApplicationType(), null, items, approverIds, followerIds, content, "", attachmentUploader.getFileItems());
	}
	
	/**
	 * Description and attachments are filled only when the wrapper has a description. Items are
	 * filled only when the list is non-empty.
	 */
	public void fillWrapper(ApplicationContent.ApplicationWrapper wrapper){
		if (wrapper.getDesc() != null) {
			descriptionView.setTextContent(wrapper.getDesc().getContent());
			ArrayList<FileItemContent> attachments = wrapper.getDesc().getAttachments();
			attachmentUploader.setFileItems(attachments);
		}
		
		if (wrapper.getItems() != null && !wrapper.getItems().isEmpty()){
			// The first item goes into the fixed fields, the rest become extra rows
			int firstItemIndex = 0;
			// The first item is read without changing the wrapper's own list, so the loop below
			// adds only the remaining items as rows.
			ApplicationContent.ItemsData firstItem = wrapper.getItems().get(firstItemIndex);
			itemNameView.setTextContent(firstItem.getSubtype());
			amountView.setTextContent(firstItem.getSum());
			usageView.setTextContent(firstItem.getUsage());
			
			// Clearing the old rows first means repeated calls, such as from setRefreshing, do not
			// duplicate rows. For example, 3 items give the fixed row plus 2 extra rows.
			itemRoot.removeAllViews();
			for (int i = firstItemIndex + 1; i < wrapper.getItems().size(); i++){
				addItemRow(wrapper.getItems().get(i));
			}
		}
		
		// resetAll recomputes the total from the fields, but the lines below then replace it with
		// the wrapper's own amount.
		resetAll();
		resetItems();
		
		// An amount that is missing or unparseable becomes 0, which is passed as "0.0" to
		// formatNumber with 2 decimals.
		Double total = GroupsHelper.parseDoubleOr(wrapper.getAmount(), 0D);
		totalView.setTextContent(GroupsHelper.formatNumber(total+"", 2));
	}
	
	/**
	 * Offers four choices. Selection is matched by label text, and the last label matches no
	 * branch, so choosing it only dismisses the dialog.
	 */
	public void showAddFileDialog(){
		ArrayList<String> str = new ArrayList<String>();
		str.add("相机");
		str.add("从相册选择");
		str.add("附件");
		str.add("取消");
		final CharSequence[] items = str.toArray(new CharSequence[str.size()]);

		DialogHelper.createTitledDialog(activity, "").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				CharSequence sequence = items[item];
				if (sequence.equals("相机"))
					takePhoto();
				else if (sequence.equals("从相册选择"))
					openAlbum();
				else if (sequence.equals("附件"))
					ActivityLauncher.openFileChooser(activity);
			}
		}).setTitle("请选择").create().show();
	}
	
	/**
	 * The file name is the current time in milliseconds with no extension, under imageDir. The
	 * camera writes to it, and the result comes back with request code 8.
	 */
	public void takePhoto() {
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent getImageByCamera = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(photoPath)));
		startActivityForResult(getImageByCamera, 8);
	}
	
	/**
	 * Refreshing just reloads the bound wrapper into the fields, if there is one.
	 */
	@Override
	public void setRefreshing(boolean flag) {
		if (wrapper != null)
			fillWrapper(wrapper);
	}
	
	/**
	 * Must run before onCreateView: it stores the host activity, which must be a
	 * CreateApplicationActivity, and the wrapper that setRefreshing reloads.
	 */
	@Override
    public void bindData(Activity activity, Object data, int tabIndex) {
        this.activity = (CreateApplicationActivity)activity;
        this.index = tabIndex;
    	wrapper = (ApplicationContent.ApplicationWrapper) data;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera result. The captured file at photoPath goes through saveTempUpload, and only a
		// non-empty returned path is added as a photo.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			String path = GroupsHelper.saveTempUpload(photoPath);
			if (path != null && !path.equals("")) {
				ArrayList<String> s = new ArrayList<String>();
				s.add(path);
				addPhotos(s);
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// Album result (code 11): a serializable list of paths under "key_photos", all added
			// as photos.
			Bundle bundle = data.getExtras();
			List<String> list = (List<String>) bundle
					.getSerializable("key_photos");
			addPhotos(list);
		} else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
			// File chooser result (code 31): the path and display name come back as separate
			// extras.
			String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String name = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			
			// An empty or missing path is ignored. Image files are treated as photos, and anything
			// else becomes a type-"3" attachment.
			if (path != null && !path.equals(""))
				if (GroupsHelper.isImageFile(path)){
					ArrayList<String> s = new ArrayList<String>();
					s.add(path);
					addPhotos(s);
				} else 
					addAttachment(path, name);
		}
	}

	/**
	 * Keeps the inflater for addItemRow, restores photoPath if the fragment was recreated, and
	 * builds the views.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        this.inflater = inflater;
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photo_path", "");
        }

        View view = inflater.inflate(R.layout.page_create_application_procurement, container, false);

        initViews(view);
        
        return view;
    }

    /**
     * Saves photoPath under the key that onCreateView restores it from.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", photoPath);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Each path becomes a type-"1" item in the uploader.
	 */
	public void addPhotos(List<String> list) {
		for (String path : list) {
			FileItemContent item = new FileItemContent();
			item.setFile_path(path);
			item.setType("1");
			attachmentUploader.add(item);
		}
	}
	
	/**
	 * True as soon as anything is entered: description, attachments, approvers, any fixed-row
	 * field, or at least one extra row, even an empty one.
	 */
	public boolean hasContent(){
		if (!descriptionView.getTextContent().equals(""))
			return true;
		else if (!attachmentUploader.getFileItems().isEmpty())
			return true;
		else if (!activity.getApproverIdList().isEmpty())
			return true;
		else if (!itemNameView.getTextContent().equals(""))
			return true;
		else if (!amountView.getTextContent().equals(""))
			return true;
		else if (!usageView.getTextContent().equals(""))
			return true;
		else if (itemRoot.getChildCount() > 0)
			return true;
		return false;
	}
	
	/**
	 * The album picker's result comes back through onActivityResult.
	 */
	public void openAlbum(){
		ActivityLauncher.openPhotoSelectorDefault(activity, false);
	}
}
