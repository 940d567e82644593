/*
 * Builds an expense-claim form inside CreateApplicationActivity with these parts: a first row of
 * category, amount and usage; any number of extra rows that the user adds or removes; a
 * description; a read-only running total; and an attachment list. bindData must come before
 * onCreateView, because initViews uses the host activity to register keyboard and submit
 * listeners. An amount edit in any row calls updateTotal. submit validates every row in order,
 * turns each one into ItemsData with a one-based subtype, and hands them to the activity with the
 * approvers, watchers and attachments. fillData loads an existing claim into the same views, and
 * onActivityResult adds photos, album images or chosen files as attachments.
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
import com.jalvenix.content.ApplicationContent.ApplicationWrapper;
import com.jalvenix.content.ApplicationContent.ItemsData;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationSettingItemView;
import com.jalvenix.custom.KeyboardLayout;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReimbursementFragment extends DataFragment {
	private LayoutInflater inflater = null;

	private CreateApplicationActivity activity;

	private int requestCode = 0;

	private ApplicationSettingItemView typeItem;
	private ApplicationSettingItemView amountItem;
	private ApplicationSettingItemView usageItem;
	private ApplicationSettingItemView descItem;
	private ApplicationSettingItemView totalItem;

	private LinearLayout itemsRoot;

	private LinearLayout addNewRoot;
	private TextView addNewText;

	private HorizontalScrollView attachmentScrollView;
	private LinearLayout attachmentLayout;
	private LinearLayout filesRoot;
	private LinearLayout addFileLayout;
	private AttachmentListView attachmentUploader;

	/**
	 * A category's index plus one is what submit stores as the subtype; fillData and addItemRow
	 * reverse this by subtracting one.
	 */
	private static final String[] categoryNames = { "差旅费", "招待费", "采购", "市内交通", "培训费", "资料", "其他", "通讯费" };

	/**
	 * Claim passed in through bindData; when it is non-null, setRefreshing reloads it into the
	 * form.
	 */
	private ApplicationWrapper wrapper = null;

	/**
	 * Target file of the pending camera capture; it is kept in instance state so the result for
	 * request code 8 can still find it after the fragment is recreated.
	 */
	private String photoPath = "";

	private void initViews(View rootView) {
		typeItem = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_1);
		// Tapping the type field opens the host's category dialog; a choice writes the label, and
		// dismissing refreshes the field in either case.
		typeItem.bind(0, "类型", new ApplicationSettingItemView.ActionListener() {

			@Override
			public void onAction() {
				activity.showTypeDialog(categoryNames, new CreateApplicationActivity.TypeSelectListener() {

					@Override
					public void onSelected(String content) {
						typeItem.setTextContent(content);
					}

					@Override
					public void onDismiss() {
						typeItem.refresh();
					}
				});
			}
		});
		setHalfWidth(typeItem);

		amountItem = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_2);
		amountItem.setNumberDecima(2);
		amountItem.bind(1, "金额", new ApplicationSettingItemView.ActionListener() {

			@Override
			public void onAction() {
			}
		});
		setHalfWidth(amountItem);
		// Every change to the first-row amount recalculates the total across the first row and all
		// added rows.
		amountItem.setApplicationEditTextListener(new ApplicationSettingItemView.EditTextListener() {

			@Override
			public void onTextChanged(String content) {
				updateTotal();
			}
		});
		amountItem.setSingleLine(true);

		usageItem = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_3);
		usageItem.bind(1, "用途", new ApplicationSettingItemView.ActionListener() {

			@Override
			public void onAction() {
			}
		});

		descItem = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_detail);
		descItem.bind(1, "说明", new ApplicationSettingItemView.ActionListener() {

			@Override
			public void onAction() {
			}
		});

		totalItem = (ApplicationSettingItemView) rootView.findViewById(R.id.setting_total);
		totalItem.bind(0, "合计金额", new ApplicationSettingItemView.ActionListener() {

			@Override
			public void onAction() {
			}
		});
		// The total starts at "0.00" and is disabled, so only updateTotal and fillData change it.
		totalItem.setTextContent("0.00");
		totalItem.disable();

		attachmentScrollView = (HorizontalScrollView) rootView.findViewById(R.id.create_announcement_scrollview);
		attachmentScrollView.setVisibility(View.GONE);
		attachmentLayout = (LinearLayout) rootView.findViewById(R.id.create_announcement_attachment);

		filesRoot = (LinearLayout) rootView.findViewById(R.id.create_announcement_files_root);
		filesRoot.setVisibility(View.GONE);

		// Upload results are ignored here; a delete request removes that entry from the uploader,
		// whose file items are later passed on by submit.
		attachmentUploader = new AttachmentListView(activity, true, attachmentScrollView, attachmentLayout,
				filesRoot, null, new AttachmentListView.AttachmentListener() {

					@Override
					public void onUploadResult(Object object, UploadFileResultContent result, String path) {
					}

					@Override
					public void onDelete(Object object) {
						attachmentUploader.remove(object);
					}
				});

		addFileLayout = (LinearLayout) rootView.findViewById(R.id.setting_add_file);
		addFileLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAttachmentPicker();
			}

		});

		// resetFields refreshes every input field and also recomputes the total.
		final Runnable refreshTask = new Runnable() {

			@Override
			public void run() {

				resetFields();
			}
		};
		activity.setKeyboardStateListener(new KeyboardLayout.OnKeyboardStateListener() {

			@Override
			public void onKeyboardStateChanged(int status) {
				if (status == KeyboardLayout.STATE_CLOSED) {
					// 键盘收起后延迟刷新各输入项
					attachmentScrollView.postDelayed(refreshTask, 100);
				}
			}
		});

		itemsRoot = (LinearLayout) rootView.findViewById(R.id.setting_item_root);
		addNewRoot = (LinearLayout) rootView.findViewById(R.id.add_new_root);
		// Each tap appends an empty row, because null data leaves its fields blank.
		addNewRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				addItemRow(null);
			}
		});

		addNewText = (TextView) rootView.findViewById(R.id.add_new_text);

		// The host's right title button submits the form.
		activity.setRightButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * Sets the width to half of what GroupsHelper.getScreenWidth returns, so a category field and
	 * an amount field share one line; the view's layout params must already be LinearLayout params
	 * for the cast to succeed.
	 */
	private void setHalfWidth(View item) {
		LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) item.getLayoutParams();
		layoutParam.width = GroupsHelper.getScreenWidth(activity, 0) / 2;
		item.setLayoutParams(layoutParam);
	}

	/**
	 * The row is removed only after confirmation, and the total is then recomputed without its
	 * amount; cancel does nothing.
	 */
	private void confirmRemoveItem(final View view) {
		DialogHelper.createTitledDialog(activity, "确定移除报销项目?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				itemsRoot.removeView(view);

				updateTotal();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).create().show();
	}

	/**
	 * Sums the first-row amount and each added row's amount; empty text is skipped, and unparsable
	 * text counts as 0.0 through parseDoubleOr. For example, 12.5 in the first row and 7.5 in one
	 * added row give 20.0, which is shown through formatNumber with two decimals; a zero sum is
	 * written directly as "0.00".
	 */
	private void updateTotal() {
		Double total = 0.0;
		String content = amountItem.getTextContent();
		if (!content.equals("")) {
			total += GroupsHelper.parseDoubleOr(content, 0.0);
		}
		for (int i = 0; i < itemsRoot.getChildCount(); i++) {
			View childRoot = itemsRoot.getChildAt(i);
			ApplicationSettingItemView temp = (ApplicationSettingItemView) childRoot.findViewById(R.id.setting_2);

			content = temp.getTextContent();
			if (!content.equals("")) {
				total += GroupsHelper.parseDoubleOr(content, 0.0);
			}
		}

		if (total == 0.0) {
			totalItem.setTextContent("0.00");
		} else {
			totalItem.setTextContent(GroupsHelper.formatNumber("" + total, 2));
		}

	}

	/**
	 * Refreshes the description and the amount and usage fields of every row, then recomputes the
	 * total; type fields are handled separately by resetTypes.
	 */
	private void resetFields() {
		amountItem.refresh();
		usageItem.refresh();
		descItem.refresh();
		for (int i = 0; i < itemsRoot.getChildCount(); i++) {
			View childRoot = itemsRoot.getChildAt(i);
			ApplicationSettingItemView temp = (ApplicationSettingItemView) childRoot.findViewById(R.id.setting_2);
			temp.refresh();

			temp = (ApplicationSettingItemView) childRoot.findViewById(R.id.setting_3);
			temp.refresh();
		}

		updateTotal();
	}

	private void resetTypes() {
		typeItem.refresh();
		for (int i = 0; i < itemsRoot.getChildCount(); i++) {
			View childRoot = itemsRoot.getChildAt(i);
			ApplicationSettingItemView temp = (ApplicationSettingItemView) childRoot.findViewById(R.id.setting_1);
			temp.refresh();
		}
	}

	/**
	 * Non-image files are stored with type "3" and a display name, while images from addFiles use
	 * type "1" and no name.
	 */
	private void addFileItem(String filePath, String name) {
		FileItemContent item = new FileItemContent();
		item.setFile_path(filePath);
		item.setType("3");
		item.setFile_name(name);
		attachmentUploader.add(item);
	}

	/**
	 * Builds one extra row with its own type, amount and usage fields and a visible delete button;
	 * the row is attached to itemsRoot first, so updateTotal already counts it when its amount
	 * changes.
	 */
	private void addItemRow(ItemsData data) {

		final View childView = inflater.inflate(R.layout.listarray_application_procurement, null);
		itemsRoot.addView(childView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		final ApplicationSettingItemView item = (ApplicationSettingItemView) childView.findViewById(R.id.setting_1);
		item.bind(0, "类型", new ApplicationSettingItemView.ActionListener() {

			@Override
			public void onAction() {

				activity.showTypeDialog(categoryNames, new CreateApplicationActivity.TypeSelectListener() {

					@Override
					public void onSelected(String content) {
						item.setTextContent(content);
					}

					@Override
					public void onDismiss() {
						item.refresh();
					}
				});
			}
		});
		setHalfWidth(item);

		// This local shadows the first-row amountItem field; its listener still calls updateTotal,
		// which reads every row.
		final ApplicationSettingItemView amountItem = (ApplicationSettingItemView) childView.findViewById(R.id.setting_2);
		amountItem.setNumberDecima(2);
		amountItem.bind(1, "金额", new ApplicationSettingItemView.ActionListener() {

			@Override
			public void onAction() {
			}
		});
		setHalfWidth(amountItem);
		amountItem.setApplicationEditTextListener(new ApplicationSettingItemView.EditTextListener() {

			@Override
			public void onTextChanged(String content) {
				updateTotal();
			}
		});

		final ApplicationSettingItemView usageItem = (ApplicationSettingItemView) childView.findViewById(R.id.setting_3);
		usageItem.bind(1, "用途", new ApplicationSettingItemView.ActionListener() {

			@Override
			public void onAction() {
			}
		});

		LinearLayout deleteLayout = (LinearLayout) childView.findViewById(R.id.setting_3_delete);
		deleteLayout.setVisibility(View.VISIBLE);
		deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				confirmRemoveItem(childView);
			}
		});

		// When saved data is loaded, the stored subtype is one-based, so subtype "2" selects
		// categoryNames[1].
		if (data != null) {
			int index = GroupsHelper.parseIntOr(data.getSubtype(), 0);
			item.setTextContent(categoryNames[index - 1]);
			amountItem.setTextContent(data.getSum());
			usageItem.setTextContent(data.getUsage());
		}
	}

	/**
	 * Checks run in this order: first-row type, amount, positive amount and usage, then the same
	 * checks for each added row from top to bottom, then at least one approver. The first failure
	 * shows a toast and returns without submitting anything. Description, watchers and attachments
	 * are optional.
	 */
	private void submit() {
		String desc = descItem.getTextContent();
		String typeName = typeItem.getTextContent();
		String totalAmout = amountItem.getTextContent();
		String usage = usageItem.getTextContent();

		if (typeName.equals("")) {
			GroupsHelper.showToast("请选择类型", 10);
			return;
		}

		// A label not found in categoryNames falls back to index 0 and is therefore exported as
		// subtype "1".
		int exportType = 0;
		for (int i = 0; i < categoryNames.length; i++) {
			if (typeName.equals(categoryNames[i])) {
				exportType = i;
				break;
			}
		}

		if (totalAmout.equals("")) {
			GroupsHelper.showToast("请输入金额", 10);
			return;
		}
		if (!GroupsHelper.isPositiveNumber(totalAmout)) {
			GroupsHelper.showToast("金额不合法", 10);
			return;
		}

		if (usage.equals("")) {
			GroupsHelper.showToast("请输入用途", 10);
			return;
		}

		// The first row always becomes the first item, followed by the added rows in view order;
		// for example, rows for categoryNames[2] and categoryNames[0] export subtypes "3" and "1".
		ArrayList<ItemsData> items = new ArrayList<ItemsData>();
		ItemsData firstItem = new ItemsData();
		firstItem.setSubtype("" + (exportType + 1));
		firstItem.setSum(totalAmout);
		firstItem.setUsage(usage);
		items.add(firstItem);

		if (itemsRoot.getChildCount() > 0) {

			for (int i = 0; i < itemsRoot.getChildCount(); i++) {
				View childRoot = itemsRoot.getChildAt(i);
				ApplicationSettingItemView typeSetting = (ApplicationSettingItemView) childRoot.findViewById(R.id.setting_1);
				ApplicationSettingItemView amountSetting = (ApplicationSettingItemView) childRoot.findViewById(R.id.setting_2);
				ApplicationSettingItemView usageSetting = (ApplicationSettingItemView) childRoot.findViewById(R.id.setting_3);

				String rowTypeName = typeSetting.getTextContent();
				String rowAmount = amountSetting.getTextContent();
				String rowUsage = usageSetting.getTextContent();

				if (rowTypeName.equals("")) {
					GroupsHelper.showToast("请选择类型", 10);
					return;
				}
				exportType = 0;
				for (int j = 0; j < categoryNames.length; j++) {
					if (rowTypeName.equals(categoryNames[j])) {
						exportType = j;
						break;
					}
				}

				if (rowAmount.equals("")) {
					GroupsHelper.showToast("请输入金额", 10);
					return;
				}
				if (!GroupsHelper.isPositiveNumber(rowAmount)) {
					GroupsHelper.showToast("金额不合法", 10);
					return;
				}

				if (rowUsage.equals("")) {
					GroupsHelper.showToast("请输入用途", 10);
					return;
				}

				ItemsData nextItem = new ItemsData();
				nextItem.setSubtype("" + (exportType + 1));
				nextItem.setSum(rowAmount);
				nextItem.setUsage(rowUsage);
				items.add(nextItem);
			}
		}

		ArrayList<String> approvers = activity.getApproverIdList();
		if (approvers.isEmpty()) {
			GroupsHelper.showToast("请选择审批人", 10);
			return;
		}
		ArrayList<String> watchers = activity.getFollowerUids();

		activity.submitWithUpload(activity.getApplicationType(), null, items, approvers, watchers, desc, "", attachmentUploader.getFileItems());
	}

	/**
	 * Returns true as soon as any input holds content: the description, attachments, selected
	 * approvers, a first-row field, or at least one added row, even an empty one.
	 */
	public boolean hasUnsavedData() {
		if (!descItem.getTextContent().equals("")) {
			return true;
		}

		if (!attachmentUploader.getFileItems().isEmpty()) {
			return true;
		}

		if (!activity.getApproverIdList().isEmpty()) {
			return true;
		}

		if (!typeItem.getTextContent().equals("")) {
			return true;
		}

		if (!amountItem.getTextContent().equals("")) {
			return true;
		}

		if (!usageItem.getTextContent().equals("")) {
			return true;
		}

		if (itemsRoot.getChildCount() > 0) {
			return true;
		}

		return false;
	}

	public void openAlbum() {

		ActivityLauncher.openPhotoSelectorDefault(activity, false);
	}

	public void fillData(ApplicationWrapper info) {
		if (info.getDesc() != null) {
			descItem.setTextContent(info.getDesc().getContent());
			ArrayList<FileItemContent> fileItems = info.getDesc().getAttachments();
			if (fileItems != null) {
				attachmentUploader.setFileItems(fileItems);
			}
		}

		if (info.getItems() != null) {
			// The first stored item is taken out of the claim's list and shown in the top fields,
			// and each remaining item becomes an added row through addItemRow.
			ItemsData firstItem = info.getItems().remove(0);
			int index = GroupsHelper.parseIntOr(firstItem.getSubtype(), 0);
			typeItem.setTextContent(categoryNames[index - 1]);
			amountItem.setTextContent(firstItem.getSum());
			usageItem.setTextContent(firstItem.getUsage());

			for (ItemsData data : info.getItems()) {
				addItemRow(data);
			}
		}

		// These refreshes run after all rows exist; resetFields recomputes the total, but the next
		// lines overwrite it with the claim's stored amount.
		resetFields();
		resetTypes();

		Double total = GroupsHelper.parseDoubleOr(info.getAmount(), 0.0);
		totalItem.setTextContent(GroupsHelper.formatNumber("" + total, 2));
	}

	public void showAttachmentPicker() {

		// onClick matches menu actions by their label text, so renaming an entry means changing it
		// in both places; the last entry only dismisses the dialog.
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("相机");
		items.add("从相册选择");
		items.add("附件");
		items.add("取消");

		final CharSequence[] items1 = items.toArray(new CharSequence[items.size()]);

		DialogHelper.createTitledDialog(activity, "").setItems(items1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence item = items1[which];

				if (item.equals("相机")) {
					takePhoto();
				} else if (item.equals("从相册选择")) {
					openAlbum();
				} else if (item.equals("附件")) {
					ActivityLauncher.openFileChooser(activity);
				}
			}
		}).setTitle("请选择").create().show();
	}

	public void takePhoto() {
		// The photo file is named with the current time in milliseconds under
		// GlobalDefine.imageDir, and request code 8 ties the result back to onActivityResult.
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = Uri.fromFile(new File(photoPath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, 8);
	}

	/**
	 * Reloads the bound claim, if there is one, into the form; the flag is not used.
	 */
	@Override
	public void setRefreshing(boolean flag) {

		if (wrapper != null) {
			fillData(wrapper);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Restores the pending camera path saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photo_path", "");
		}
		View rootView = inflater.inflate(R.layout.page_create_application_reimbursement, container, false);

		initViews(rootView);

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", photoPath);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void bindData(Activity from, Object data, int position) {

		this.activity = (CreateApplicationActivity) from;
		this.requestCode = position;
		this.wrapper = (ApplicationWrapper) data;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored. Code 8 passes the captured photo at photoPath
		// through saveTempUpload and adds it only if a non-empty path comes back. Code 11 reads a
		// list of paths under "key_photos". Code 31 adds a chosen file as an image when
		// isImageFile accepts it, and otherwise as a named file.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			String smallPicturePath = GroupsHelper.saveTempUpload(photoPath);
			if (smallPicturePath != null && !smallPicturePath.equals("")) {
				List<String> paths = new ArrayList<String>();
				paths.add(smallPicturePath);
				addFiles(paths);
			}
		} else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			List<String> imagePaths = (List<String>) bundle.getSerializable("key_photos");
			addFiles(imagePaths);
		} else if (requestCode == 31 && resultCode == Activity.RESULT_OK) {

			String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");

			if (filePath != null && !filePath.equals("")) {

				if (GroupsHelper.isImageFile(filePath)) {
					List<String> filePaths = new ArrayList<String>();
					filePaths.add(filePath);
					addFiles(filePaths);
				} else {
					addFileItem(filePath, fileName);
				}
			}
		}
	}

	/**
	 * Each path becomes an attachment of type "1", appended in list order.
	 */
	public void addFiles(List<String> files) {
		for (String path : files) {

			FileItemContent item = new FileItemContent();
			item.setFile_path(path);
			item.setType("1");
			attachmentUploader.add(item);
		}
	}
}
