/*
 * Builds the "new company" form: a company name, an optional logo and a company size picked from a
 * list. The size options come from the bundled asset company_config.json. They are parsed into
 * companyLevels and drawn as rows with a radio image each. Tapping a row sets level and
 * companyType. The logo comes from the camera or the photo selector, and both end in a crop step
 * whose output is read back from tmpUpload.jpg in the image cache. The next button checks the name
 * and level, copies level into initConfig and opens the function options screen with the name,
 * logo path, config and type.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.CompanyInitConfigContent;
import com.jalvenix.net.GroupApi;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RegisterCompanyActivity extends GroupsBaseActivity implements
		View.OnClickListener {

	private LinearLayout leftBtn;
	private TextView titleText;
	private EditText companyNameEdit; // 公司名称输入
	private ImageView companyLogo; // 公司logo
	private Button nextBtn;

	private String companyName = "";
	private String logoPath = null;
	/**
	 * Starts as "" and becomes null when the chosen row is tapped again. The next button treats
	 * both as "no size chosen".
	 */
	private String level = "";

	private LinearLayout companySizeRoot;
	/**
	 * One radio image for each drawn row. Every selection resets all of them before marking one.
	 */
	private ArrayList<ImageView> sizeImageViews;
	ArrayList<CompanyInitConfigContent.CompanyLevelContent> companyLevels;
	CompanyInitConfigContent.CompanyTypeContent companyType;
	/**
	 * -1 means no size is selected. Any other value is an index into companyLevels.
	 */
	private int selectedIndex = -1;

	private ApplicationConfigContent.InitConfigContent initConfig;

	private void addCompanySizeItem(int index, CompanyInitConfigContent.CompanyLevelContent level) {
		// A null level draws no row. index is still the item's position in companyLevels, so
		// lookups for later rows stay correct.
		if (level != null) {
			View view = getLayoutInflater().inflate(
					R.layout.company_size_list_item, null);
			TextView textName = (TextView) view.findViewById(R.id.title_name);
			RelativeLayout root = (RelativeLayout) view.findViewById(R.id.root);
			final ImageView img = (ImageView) view.findViewById(R.id.right_img);
			sizeImageViews.add(img);
			textName.setText(level.getName() + "");

			root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectCompanySize(index, img, sizeImageViews);
				}
			});
			companySizeRoot.addView(view);
		}

	}

	/**
	 * 选择公司规模
	 */
	private void selectCompanySize(int index, ImageView currentImg,
			ArrayList<ImageView> images) {
		// Every radio image is reset first, then the tapped one is marked or left cleared.
		if (images != null) {
			for (ImageView img : images) {
				img.setImageResource(R.drawable.groups_radio_disactive);
			}
		}
		if (index > -1) {
			// Tapping the selected row again clears the choice. For example, tapping row 2 sets
			// selectedIndex to 2. Tapping row 2 again sets it back to -1 with level and
			// companyType null.
			if (index != selectedIndex) {
				currentImg.setImageResource(R.drawable.ic_select);
				level = companyLevels.get(index).getLevel();
				companyType = companyLevels.get(index).getLevel_content();
				selectedIndex = index;
			} else {
				currentImg.setImageResource(R.drawable.groups_radio_disactive);
				level = null;
				companyType = null;
				selectedIndex = -1;
			}
		}
	}

	private void initViews() {

		companySizeRoot = (LinearLayout) findViewById(R.id.company_size_root);

		leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("新建公司");

		companyNameEdit = (EditText) findViewById(R.id.company_name);
		companyLogo = (ImageView) findViewById(R.id.company_logo);
		companyLogo.setOnClickListener(this);

		nextBtn = (Button) findViewById(R.id.next);
		nextBtn.setOnClickListener(this);

		loadCompanyConfig();
	}

	private void openAlbum() {
		
		ActivityLauncher.openPhotoSelectorDefault(RegisterCompanyActivity.this, true);
	}
	
	/**
	 * 生成公司规模选项
	 */
	private void buildCompanySizeViews(ArrayList<CompanyInitConfigContent.CompanyLevelContent> data) {
		// initConfig is created here, so it exists only once the asset has been parsed. The next
		// button writes the chosen level into it.
		initConfig = new ApplicationConfigContent.InitConfigContent();
		sizeImageViews = new ArrayList<ImageView>();
		for (int i = 0; i < data.size(); i++) {
			CompanyInitConfigContent.CompanyLevelContent levelContent = data.get(i);
			addCompanySizeItem(i, levelContent);
		}
	}

	/**
	 * 加载公司配置文件
	 */
	private void loadCompanyConfig() {

		AssetManager am = IKanApplication.appContext.getAssets();
		InputStream is;
		try {
			is = am.open("company_config.json");
			String jsonResp = GroupsHelper.readStreamToString(is);
			CompanyInitConfigContent initContent = (CompanyInitConfigContent) GroupApi.parseJson(jsonResp,
					CompanyInitConfigContent.class);
			companyLevels = initContent.getData();
			buildCompanySizeViews(companyLevels);
		} catch (Exception e) {
			
			e.printStackTrace();
		}

	}

	@Override
	public void onCurrentUserChanged(boolean success) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_company);
		initViews();
	}

	public void showPhotoPicker() {
		ArrayList<String> items = new ArrayList<String>();
		items.add("相机");
		items.add("从相册选择");
		items.add("取消");

		final CharSequence[] options = items
				.toArray(new CharSequence[items.size()]);

		Dialog dlg = DialogHelper.createTitledDialog(this, "").setItems(
				options, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence s = options[which];
						// Choices are matched by their text. "取消" matches neither branch, so it
						// only closes the dialog.
						if (s.equals("相机")) {
							openCamera();
						} else if (s.equals("从相册选择")) {
							openAlbum();
						}
					}
				}).setTitle("请选择").create();

		dlg.show();
	}

	/**
	 * 打开系统相机
	 */
	public void openCamera() {

		// The camera writes the full photo to this cache path. The result for request code 8 reads
		// it back from the same path.
		logoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(logoPath)));
		startActivityForResult(intent, 8);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// The photo selector returns a list under "key_photos". Only the first path is used, and
		// it is sent to cropping with request code 12.
		if(requestCode == 11 && resultCode == Activity.RESULT_OK){

			@SuppressWarnings("unchecked")
			List<String> tempPath = (List<String>) data.getExtras().getSerializable("key_photos");
	
			Uri uri = Uri.fromFile(new File(tempPath.get(0)));
			ActivityLauncher.cropImageForSmallAvatar(RegisterCompanyActivity.this, uri, 12);
		}
		else if( requestCode == 12 && resultCode == Activity.RESULT_OK){
			if (data != null) {
				// The cropped logo is read from the same tmpUpload.jpg path, and logoPath is set
				// to that path.
				logoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
				Bitmap bitmap = ImageCache.decodeBitmapFile(logoPath);
				companyLogo.setImageBitmap(bitmap);
			}
		}

		// 执行原始图片获取后的操作
		else if (requestCode == 8 && resultCode == Activity.RESULT_OK){
			logoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
			Bitmap bitmap = ImageCache.decodeBitmapFile(logoPath);
			
			// A photo with a nonzero EXIF rotation is turned upright and written back over the
			// file before cropping, so the crop works on an upright image.
			int degree = GroupsHelper.getExifRotation(logoPath);
			if(degree != 0) {
				bitmap = GroupsHelper.rotateBitmap(degree, bitmap);
				
				GroupsHelper.saveBitmapToFile(logoPath, bitmap);
			}
			GroupsHelper.scanMediaFile(RegisterCompanyActivity.this, logoPath);
			ActivityLauncher.cropImageForSmallAvatar(RegisterCompanyActivity.this, Uri.fromFile(new File(logoPath)), 12);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.groups_titlebar_left_btn) {
			finish();
		} else if (v.getId() == R.id.company_logo) {
			showPhotoPicker();
		} else if (v.getId() == R.id.next) {
			// The name is not trimmed, so a name of only spaces passes the empty check. When
			// isValidCompanyName rejects a name, this method itself shows nothing.
			companyName = companyNameEdit.getText().toString();
			if (companyName == null || companyName.equals("")) {
				GroupsHelper.showToast("请填写公司名称", Toast.LENGTH_SHORT);
				return;
			}
			if (level == null || level.equals("")) {
				GroupsHelper.showToast("请选择公司规模", Toast.LENGTH_SHORT);
				return;
			}
			if (!GroupsHelper.isValidCompanyName(companyName)) {
				return;
			}
			// logoPath stays null when no logo was picked and is passed on as it is.
			initConfig.setLevel(level);

			ActivityLauncher.openCompanyFunctionOption(
					RegisterCompanyActivity.this, companyName, logoPath,
					initConfig, companyType);
		}
	}
}
