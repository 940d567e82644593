/*
 * Activity for a form that either creates a new CRM company or edits the one passed in the
 * launching intent. onCreate reads that record and any saved camera path, then initViews wires the
 * views and fillForm copies the record into them. Picker dialogs and onActivityResult add
 * attachments, a logo and a location into the fields files, logoFile and country/province/city. On
 * save, the form is validated and packed into a CrmCompanyDetailContent. If there are attachments
 * or a new logo, FileUploadManager uploads them first, and then submitCompany sends the record
 * with CrmCompanyUpdateTask.
 */
package com.jalvenix.activity.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.AttachmentListView.AttachmentListener;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CreateCrmCompanyResultContent;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CrmCompanyUpdateTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.FileUploadManager.UploadListener;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CrmCreateCompanyActivity extends GroupsBaseActivity{

	private EditText nameEdit;
	private EditText nicknameEdit;
	private EditText streetEdit;
	private EditText webEdit;
	private TextView industryText;
	private RelativeLayout industryRoot;
	private TextView scaleText;
	private RelativeLayout scaleRoot;
	private TextView locationText;
	private RelativeLayout locationRoot;
	private EditText describeEdit;
	private LinearLayout phoneAddBtn;
	private LinearLayout phoneRoot;
	private LinearLayout emailAddBtn;
	private LinearLayout emailRoot;
	private LinearLayout fileAddBtn;
	private AttachmentListView attachmentGrid;
	private HorizontalScrollView picScroll;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	/**
	 * Holds every attachment on the form: those copied from the edited record and those added
	 * here. AttachmentListView is redrawn from this list after each change, and save() uploads all
	 * of it.
	 */
	private ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
	private LinearLayout avatarAddBtn;
	private CircleAvatar avatar;
	private RelativeLayout avatarRoot;
	@SuppressWarnings("unused")
	private boolean dirty = false;
	/**
	 * Stays null until the user picks a new logo. A non-null value forces the upload path in
	 * save() and replaces the record's logo URL.
	 */
	private FileItemContent logoFile = null;
	private CrmCompanyDetailContent company = null;
	/**
	 * An empty id means create mode. It picks the title bar text, the duplicate-name check and the
	 * success branch in submitCompany.
	 */
	private String companyId = "";
	
	/**
	 * The location parts are kept here rather than in views, because they arrive as intent extras.
	 * save() sends them back unchanged.
	 */
	private String country = "";
	private String province = "";
	private String city = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_crm_create_company);
		
		// The same extra key is used to return the updated record to the caller after an edit.
		company = (CrmCompanyDetailContent) getIntent().getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
		if (company != null) {
			companyId = company.getId();
		}
		// The camera may finish while this activity is recreated; the request-code 8 and 59
		// handlers in onActivityResult read cameraPath, so it is restored here.
		if (savedInstanceState != null) {
			cameraPath = savedInstanceState.getString("camera_path", "");
		}
		// initViews must run first, because fillForm writes into the views and the attachment grid
		// that it creates.
		initViews();
		fillForm();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("camera_path", cameraPath);
	}
	
	/**
	 * Adds one editable phone row to phoneRoot. An empty number means the user just tapped add, so
	 * the new row gets focus and the keyboard instead of text. save() later reads each child of
	 * phoneRoot through the customer_contact_edit id.
	 */
	private void addPhoneRow(String number)
	{
		final View row = getLayoutInflater().inflate(R.layout.listarray_crm_create_customer_contact, null);
		final EditText editText = (EditText)row.findViewById(R.id.customer_contact_edit);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		TextView titleText = (TextView) row.findViewById(R.id.customer_contact_title);
		titleText.setText("电话");
		if (number.equals("")) {
			editText.requestFocus();
			GroupsHelper.focusAndShowKeyboard(this, editText);
		} else {
			editText.setText(number);
		}
		Button deleteBtn = (Button) row.findViewById(R.id.customer_contact_delete_btn);
		// The listener captures this row, so the delete button removes only its own row and leaves
		// the others in place.
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				phoneRoot.removeView(row);
			}
			
		});
		
		phoneRoot.addView(row);
	}
	
	/**
	 * Same as addPhoneRow but for emails, with an email keyboard type. save() collects these rows
	 * from emailRoot the same way.
	 */
	private void addEmailRow(String email)
	{
		final View row = getLayoutInflater().inflate(R.layout.listarray_crm_create_customer_contact, null);
		final EditText editText = (EditText)row.findViewById(R.id.customer_contact_edit);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		TextView titleText = (TextView) row.findViewById(R.id.customer_contact_title);
		titleText.setText("email");
		if (email.equals("")) {
			editText.requestFocus();
			GroupsHelper.focusAndShowKeyboard(this, editText);
		} else {
			editText.setText(email);
		}
		Button deleteBtn = (Button) row.findViewById(R.id.customer_contact_delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				emailRoot.removeView(row);
			}
			
		});
		emailRoot.addView(row);
	}
	
	private void initViews()
	{
		nameEdit = (EditText) findViewById(R.id.name_edit);
		nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
		streetEdit = (EditText) findViewById(R.id.street_edit);
		webEdit = (EditText) findViewById(R.id.web_edit);
		industryText = (TextView) findViewById(R.id.industry_text);
		industryRoot = (RelativeLayout) findViewById(R.id.industry_root);
		industryRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showIndustryDialog();
			}
		});
		scaleText = (TextView) findViewById(R.id.scale_text);
		scaleRoot = (RelativeLayout) findViewById(R.id.scale_root);
		scaleRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showScaleDialog();
			}
		});
		locationText = (TextView) findViewById(R.id.location_text);
		locationRoot = (RelativeLayout) findViewById(R.id.location_root);
		locationRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// onActivityResult handles request code 65, which carries country, province and
				// city extras. That handler updates the location fields and locationText.
				ActivityLauncher.openCrmSelectCity(CrmCreateCompanyActivity.this, CrmSelectCityActivity.TYPE_PROVINCE, null);
			}
		});
		describeEdit = (EditText) findViewById(R.id.company_describe_edit);
		phoneAddBtn = (LinearLayout) findViewById(R.id.customer_phone_add_btn);
		phoneAddBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addPhoneRow("");
			}
		});
		phoneRoot = (LinearLayout) findViewById(R.id.customer_phone_add_root);
		emailAddBtn = (LinearLayout) findViewById(R.id.customer_email_add_btn);
		emailAddBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addEmailRow("");
			}
		});
		emailRoot = (LinearLayout) findViewById(R.id.customer_email_add_root);
		fileAddBtn = (LinearLayout) findViewById(R.id.customer_add_file_btn);
		fileAddBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				showImagePicker(false);
			}
		});
		LinearLayout describeRoot = (LinearLayout) findViewById(R.id.company_describe_root);
		describeRoot.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				describeEdit.requestFocus();
				GroupsHelper.focusAndShowKeyboard(CrmCreateCompanyActivity.this, describeEdit);
			}
		});
		//自定义标题栏
		LinearLayout titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		TextView leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		// companyId is set in onCreate before this method runs, so the title shows the right mode.
		if (companyId.equals("")) {
			leftText.setText("新公司");
		} else {
			leftText.setText("编辑资料");
		}
		
		LinearLayout titleBarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		titleBarRightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				save();
			}
		});
		
		TextView rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("保存");
		
		picScroll = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout) findViewById(R.id.pic_root);
		fileRoot = (LinearLayout) findViewById(R.id.file_root);
		// The grid draws files into picRoot and fileRoot. Deletions must go through files and then
		// a redraw, because the list is what save() uploads.
		attachmentGrid = new AttachmentListView(CrmCreateCompanyActivity.this, true, picScroll, picRoot, fileRoot, null, new AttachmentListener()
		{
			
			@Override
			public void onUploadResult(Object obj, UploadFileResultContent resultContent, String errorMessage) {}
			
			@Override
			public void onDelete(Object obj) {
				files.remove(obj);
				attachmentGrid.setFileItems(files);
				dirty = true;
			}
		});
		
		avatarAddBtn = (LinearLayout) findViewById(R.id.customer_add_avatar_btn);
		avatar = (CircleAvatar) findViewById(R.id.customer_avatar);
		avatarRoot = (RelativeLayout) findViewById(R.id.customer_avatar_root);
		avatarRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				showImagePicker(true);
			}
		});
	}
	
	/**
	 * Shows a newly chosen logo and records it for upload. File id and URL are cleared so the
	 * uploader treats it as a new file. Type "1" is the same type addPictures gives to images.
	 * logoFile is reused if it already exists, so choosing twice keeps only the last path.
	 */
	private void setAvatar(String path)
	{
		ImageLoader.getInstance().displayMemory(path, avatar, DefaultBitmaps.getAvatarNull(), imageCache);
		avatar.setTag(path);
		avatarAddBtn.setVisibility(View.INVISIBLE);
		if (logoFile == null) {
			logoFile = new FileItemContent();
		}
		logoFile.setFile_path(path);
		logoFile.setFile_id("");
		logoFile.setFile_url("");
		logoFile.setType("1");
	}
	
	/**
	 * Non-image attachments get type "3", while images added through addPictures get type "1".
	 */
	private void addFileItem(String path, String name)
	{
		FileItemContent item = new FileItemContent();
		item.setFile_path(path);
		item.setType("3");
		item.setFile_name(name);
		files.add(item);
		attachmentGrid.setFileItems(files);
		dirty = true;
	}
	
	private void addPictures(List<String> list)
	{
		for (String path : list) {
			FileItemContent item = new FileItemContent();
			item.setFile_path(path);
			item.setType("1");
			files.add(item);
		}
		attachmentGrid.setFileItems(files);
		dirty = true;
	}

	/**
	 * The chosen label text itself becomes the value: save() reads industryText back as the
	 * category. The last entry is a cancel option that leaves the current text unchanged.
	 */
	private void showIndustryDialog()
	{
		ArrayList<CharSequence> strs = new ArrayList<CharSequence>();
		strs.add("农、林、牧、渔业 ");
		strs.add("采矿业");
		strs.add("制造业");
		strs.add("环境和公共设施");
		strs.add("建筑");
		strs.add("交通运输");
		strs.add("信息服务");
		strs.add("住宿、餐饮");
		strs.add("金融、保险");
		strs.add("房地产");
		strs.add("租赁和商务服务");
		strs.add("教育");
		strs.add("卫生、社会保障");
		strs.add("文化、体育");
		strs.add("综合");
		strs.add("其他");
		strs.add("取消");
		final CharSequence[] items = new CharSequence[strs.size()];
		strs.toArray(items);
		AlertDialog.Builder dialog = DialogHelper.createTitledDialog(this, "");
		dialog.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int position)
			{
				d.dismiss();
				CharSequence item = items[position];
				// Every entry is a String, so equals against the cancel literal matches only when
				// that entry was tapped.
				if (!item.equals("取消")) {
					industryText.setText(item);
				}
			}
		});
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}

	/**
	 * Works the same way as showIndustryDialog. The picked label becomes the level string that
	 * save() sends.
	 */
	private void showScaleDialog()
	{
		ArrayList<CharSequence> strs = new ArrayList<CharSequence>();
		strs.add("少于50人");
		strs.add("50-150人");
		strs.add("150-500人");
		strs.add("500-1000人");
		strs.add("1000-5000人");
		strs.add("5000-10000人");
		strs.add("10000人以上");
		strs.add("取消");
		final CharSequence[] items = new CharSequence[strs.size()];
		strs.toArray(items);
		AlertDialog.Builder dialog = DialogHelper.createTitledDialog(this, "");
		dialog.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int position)
			{
				d.dismiss();
				CharSequence item = items[position];
				if (!item.equals("取消")) {
					scaleText.setText(item);
				}
			}
		});
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}
	
	/**
	 * Does nothing in create mode. In edit mode it copies the record into the views and rebuilds
	 * the phone rows, email rows and attachment list.
	 */
	private void fillForm()
	{
		if (company != null) {
			nameEdit.setText(company.getTitle());
			nicknameEdit.setText(company.getAlias());
			industryText.setText(company.getCategory());
			scaleText.setText(company.getLevel());
			streetEdit.setText(company.getAddress());
			describeEdit.setText(company.getDescr());
			webEdit.setText(company.getWebsite());
			
			country = company.getCountry();
			city = company.getCity();
			province = company.getProvince();
			
			// A country other than the home-country value is shown alone. Otherwise the province
			// and city are joined with a space, for example province "A" and city "B" show "A B".
			// If both country and province are empty, the text is left as it is.
			if (!country.equals("") && !country.equals("中国")) {
				locationText.setText(country);
			} else if (!province.equals("")) {
				locationText.setText(province + " " + city);
			}
			
			if (company.getPhones() != null && !company.getPhones().isEmpty()) {
				for (String phone : company.getPhones()) {
					addPhoneRow(phone);
				}
			}
			
			if (company.getEmails() != null && !company.getEmails().isEmpty()) {
				for (String email : company.getEmails()) {
					addEmailRow(email);
				}
			}
			
			// The existing logo is only displayed here. logoFile stays null, so save() keeps
			// company.getLogo() unless the user picks a new one.
			if (!company.getLogo().equals("")) {
				avatarAddBtn.setVisibility(View.INVISIBLE);
				ImageLoader.getInstance().displayDisk(company.getLogo(), avatar, DefaultBitmaps.getAvatarNull(), imageCache);
				avatar.setTag(company.getLogo());
			}
			
			if (company.getFiles() != null) {
				files.addAll(company.getFiles());
			}
			
			attachmentGrid.setFileItems(files);
		}
	}
	/**
	 * Validates the form, gathers it into a new CrmCompanyDetailContent, then either submits it
	 * directly or uploads the files first. Each early return shows a toast and leaves the form
	 * open.
	 */
	private void save()
	{
		String title = nameEdit.getText().toString().trim();
		if (title.equals("")) {
			GroupsHelper.showToast("请输入公司名称", 10);
			return;
		}
		
		// The name lookup runs only when creating or renaming. For example, an edit that keeps the
		// title "A" skips the lookup, so the record does not clash with itself.
		if (companyId.equals("") || (company != null && !company.getTitle().equals(title))) {
			if (GroupDataService.getInstance().findCrmCompanyByTitle(title) != null) {
				GroupsHelper.showToast("已存在相同名称公司", 10);
				return;
			}
		}
		
		String nickname = nicknameEdit.getText().toString().trim();
		String category = industryText.getText().toString();
		String level = scaleText.getText().toString();
		String address = streetEdit.getText().toString().trim();
		String describe = describeEdit.getText().toString().trim();
		String web = webEdit.getText().toString().trim();
		
		ArrayList<String> phones = new ArrayList<String>();
		ArrayList<String> emails = new ArrayList<String>();
		
		// Rows left blank are dropped, so an added but empty row sends nothing.
		if (phoneRoot.getChildCount() > 0) {
			for (int i = 0; i < phoneRoot.getChildCount(); i++) {
				View v = phoneRoot.getChildAt(i);
				EditText editText = (EditText)v.findViewById(R.id.customer_contact_edit);
				String phone = editText.getText().toString().trim();
				if (!phone.equals("")) {
					phones.add(phone);
				}
			}
		}
		
		if (emailRoot.getChildCount() > 0) {
			for (int i = 0; i < emailRoot.getChildCount(); i++) {
				View v = emailRoot.getChildAt(i);
				EditText editText = (EditText)v.findViewById(R.id.customer_contact_edit);
				String email = editText.getText().toString().trim();
				if (!email.equals("")) {
					emails.add(email);
				}
			}
		}
		
		final CrmCompanyDetailContent content = new CrmCompanyDetailContent();
		content.setTitle(title);
		content.setId(companyId);
		content.setAlias(nickname);
		content.setCategory(category);
		content.setLevel(level);
		content.setAddress(address);
		content.setCountry(country);
		content.setCity(city);
		content.setProvince(province);
		content.setEmails(emails);
		content.setPhones(phones);
		content.setDescr(describe);
		content.setWebsite(web);
		// In edit mode the old logo URL is carried over. A successful logo upload later overwrites
		// it.
		if (company != null) {
			content.setLogo(company.getLogo());
		}
		
		// The upload list also includes attachments copied from the edited record, plus the new
		// logo at the end when there is one.
		if (files.isEmpty() && logoFile == null) {
			submitCompany(content);
		} else {
			ArrayList<FileItemContent> allFiles = new ArrayList<FileItemContent>();
			allFiles.addAll(files);
			if (logoFile != null) {
				allFiles.add(logoFile);
			}
			new FileUploadManager(allFiles, new UploadListener() {
				
				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> fileItems)
				{
					// The logo gets its URL in the logo field and is taken out of the list, so its
					// id does not end up among the attachment file_ids.
					if (logoFile != null) {
						content.setLogo(logoFile.getFile_url());
						fileItems.remove(logoFile);
					}
					
					// When only a logo was uploaded, file_ids is left unset.
					if (!fileItems.isEmpty()) {
						ArrayList<String> fids = new ArrayList<String>();
						for (FileItemContent item : fileItems) {
							fids.add(item.getFile_id());
						}
						content.setFile_ids(fids);
					}
					
					submitCompany(content);
				}
				
				@Override
				public void onUploadFailure()
				{
					// Closes the dialog opened in onUploadStart. No record is submitted, and the
					// form stays open so the user can retry.
					dismissProgressDialog();
					GroupsHelper.showToast("上传附件失败", 10);
				}

				@Override
				public void onUploadStart()
				{
					showSubmittingDialog();
				}
			}).startUpload();
		}
	}
	
	/**
	 * Sends the record. The same task is used for both modes, and an empty id means create. On
	 * success the company is saved to GroupDataService, which is where save() looks for duplicate
	 * names, so a new name counts as taken from then on.
	 */
	private void submitCompany(final CrmCompanyDetailContent content)
	{
		NetTask addTask = new CrmCompanyUpdateTask(content.getId(), content);
		addTask.setListener(new TaskListener() {

			@Override
			public void onStart()
			{
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result)
			{
				dismissProgressDialog();
				
				if (GroupsHelper.checkResponse(result, CrmCreateCompanyActivity.this, false)) {
					CreateCrmCompanyResultContent resultContent = (CreateCrmCompanyResultContent) result;
					if (content.getId().equals("")) {
						GroupsHelper.showToast("创建公司成功", 10);
						GroupDataService.getInstance().saveCrmCompany(resultContent.getData().getId(),
								resultContent.getData().getTitle(), resultContent.getData().getAlias());
						AnalyticsEvents.onEvent(CrmCreateCompanyActivity.this, "CREATE_CUSTOMER_COMPANY");
					} else {
						GroupsHelper.showToast("编辑公司成功", 10);
						GroupDataService.getInstance().saveCrmCompany(resultContent.getData().getId(),
								resultContent.getData().getTitle(), resultContent.getData().getAlias());
						// Only an edit returns the updated record to the caller. A create finishes
						// without setting a result.
						Intent intent = new Intent();
						intent.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", resultContent.getData());
						setResult(RESULT_OK, intent);
					}
					finish();
				} else {
					if (content.getId().equals("")) {
						GroupsHelper.showToast("创建公司失败", 10);
					} else {
						GroupsHelper.showToast("编辑公司失败", 10);
					}
				}
			}
		});
		addTask.executeTask();
	}
	
	@Override
	public void onCurrentUserChanged(boolean first)
	{
		
	}
	
	/**
	 * In avatar mode the selector is started with request code 60. onActivityResult sends the
	 * first returned photo on to cropping.
	 */
	public void pickFromAlbum(boolean isAvatar)
	{
		if (isAvatar) {
			ActivityLauncher.openPhotoSelector(this, true, 60);
		} else {
			ActivityLauncher.openPhotoSelectorDefault(this, false);
		}
	}
	
	/**
	 * The camera writes to a path named by the current time in milliseconds. cameraPath keeps that
	 * path so the result handler can find the file. Request code 59 leads to avatar cropping, and
	 * 8 adds the photo as an attachment.
	 */
	public void takePhoto(boolean isAvatar)
	{
		cameraPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
		if (isAvatar) {
			startActivityForResult(intent, 59);
		} else {
			startActivityForResult(intent, 8);
		}
	}
	
	private String cameraPath = "";
	/**
	 * The dialog offers the camera, the album, a file option (attachments only) and cancel. The
	 * tap is handled by comparing label text, so the labels added here must match the literals
	 * checked in onClick.
	 */
	public void showImagePicker(final boolean isAvatar)
	{
		GroupsHelper.hideKeyboard(CrmCreateCompanyActivity.this, nameEdit);
		ArrayList<CharSequence> strs = new ArrayList<CharSequence>();
		strs.add("相机");
		strs.add("从相册选择");
		if (!isAvatar) {
			strs.add("附件");
		}
		strs.add("取消");
		final CharSequence[] items = new CharSequence[strs.size()];
		strs.toArray(items);
		AlertDialog.Builder dialog = DialogHelper.createTitledDialog(this, "");
		dialog.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int position)
			{
				d.dismiss();
				
				CharSequence item = items[position];
				if (item.equals("相机")) {
					takePhoto(isAvatar);
				} else if (item.equals("从相册选择")) {
					pickFromAlbum(isAvatar);
				} else if (item.equals("附件")) {
					ActivityLauncher.openFileChooser(CrmCreateCompanyActivity.this);
				}
			}
		});
		dialog.setTitle("请选择").create().show();
	}
	
	/**
	 * Dispatches on the request code and acts only on RESULT_OK. Any other result code, or a code
	 * not listed, leaves the form unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			// saveTempUpload turns the camera output into a path for upload. A null or empty path
			// adds nothing.
			String path = GroupsHelper.saveTempUpload(cameraPath);
			if (path != null && !path.equals("")) {
				ArrayList<String> photos = new ArrayList<String>();
				photos.add(path);
				addPictures(photos);
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			Bundle extrasPick = data.getExtras();
			List<String> photos = (List<String>)extrasPick.getSerializable("key_photos");
			addPictures(photos);
		} else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
			String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String name = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if (path != null && !path.equals("")) {
				if (GroupsHelper.isImageFile(path)) {
					ArrayList<String> photos = new ArrayList<String>();
					photos.add(path);
					addPictures(photos);
				} else {
					addFileItem(path, name);
				}
			}
		} else if (requestCode == 59 && resultCode == Activity.RESULT_OK) {
			// The avatar photo is rotated to match its EXIF orientation and written back before
			// cropping. For example, degree 90 rewrites the file upright, while 0 leaves it
			// untouched.
			String path = GroupsHelper.saveTempUpload(cameraPath);
			if (path == null || path.equals("")) {
				return;
			}
			Bitmap bitmap = ImageCache.decodeBitmapFile(path);
			int degree = GroupsHelper.getExifRotation(path);
			if (degree != 0) {
				bitmap = GroupsHelper.rotateBitmap(degree, bitmap);
				GroupsHelper.saveBitmapToFile(path, bitmap);
			}
			// Both avatar sources send their image to the cropper with request code 12.
			GroupsHelper.scanMediaFile(this, path);
			ActivityLauncher.cropImageForSmallAvatar(this, Uri.fromFile(new File(path)), 12);
		} else if (requestCode == 60 && resultCode == Activity.RESULT_OK) {
			Bundle extrasPick = data.getExtras();
			List<String> photos = (List<String>)extrasPick.getSerializable("key_photos");
			ActivityLauncher.cropImageForSmallAvatar(this, Uri.fromFile(new File(photos.get(0))), 12);
		} else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			// The cropped logo is read from the fixed cache file "tmpUpload.jpg" rather than from
			// the returned intent. setAvatar then records it for upload.
			if (data != null) {
				String path = GroupsHelper.getImageCachePath("tmpUpload.jpg");
				ImageCache.decodeBitmapFile(path);
				setAvatar(path);
			}
		} else if (requestCode == 65 && resultCode == Activity.RESULT_OK) {
			// Missing extras become empty strings, because fillForm and save() compare and pass
			// these strings directly.
			country = data.getStringExtra("INTENT_SELECT_COUNTRY_NAME_KEY");
			city = data.getStringExtra("INTENT_SELECT_CITY_NAME_KEY");
			province = data.getStringExtra("INTENT_SELECT_PROVINCE_NAME_KEY");
			
			if (country == null) {
				country = "";
			}
			
			if (province == null) {
				province = "";
			}
			
			if (city == null) {
				city = "";
			}
			
			// A set country is shown alone. Otherwise province and city are shown joined by a
			// space.
			if (!country.equals("")) {
				locationText.setText(country);
			} else {
				locationText.setText(province + " " + city);
			}
		}
	}
}
