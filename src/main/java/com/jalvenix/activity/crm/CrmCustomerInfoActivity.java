/*
 * Shows one CRM customer's details read-only: contact rows, a company link, the source,
 * attachments and custom fields built from templates, plus an edit button for permitted users.
 * onCreate reads the customer id and an optional serialized customer from the intent. When no
 * customer is passed, a detail request fetches it, a clone is cached in GroupDataService, and
 * refreshCustomer redraws everything from the copy the service returns for the id. A template
 * request stores the custom-field definitions in the same service. mergeCustomFieldValues copies
 * the customer's values into those definitions by key, and renderCustomFields picks a row builder
 * from each field's type code.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentController;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerDetailContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.SettingApplicationListContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.DefaultNetTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.SingleStringNetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * Relies on GroupsBaseActivity for imageCache, currentUser and topActivity, and overrides its
 * onCurrentUserChanged hook.
 */
public class CrmCustomerInfoActivity extends GroupsBaseActivity {
	private CircleAvatar iv_avatar;
	private TextView tv_name;
	private TextView tv_company;
	private TextView tv_position;
	private TextView tv_birthday;
	private TextView tv_source;
	private TextView tv_describe;
	private LinearLayout ll_email;
	private LinearLayout ll_phone;
	private String customerId;
	/**
	 * Shared attachment controller, created in onCreate after initViews; addFileField hands it to
	 * each file field's list, onCurrentUserChanged reloads its user and onPause stops it.
	 */
	private AttachmentController mAttachmentHelper;
	private RelativeLayout rl_position_root;
	private RelativeLayout rl_birthday_root;
	private RelativeLayout rl_source_root;
	private RelativeLayout rl_describe_root;

	/**
	 * Working copy, read back from GroupDataService by customerId in refreshCustomer; every render
	 * method reads it, so they may run only after a refresh has found it.
	 */
	private CustomerListContent.CustomerItemContent customer;
	/**
	 * Copy passed in the intent or returned by the detail request; while it is null no full copy
	 * is held, which makes onCreate send the detail request and keeps the edit button hidden.
	 */
	private CustomerListContent.CustomerItemContent customer_local;
	private TextView tv_right_text;
	private LinearLayout ll_right_btn;
	private HorizontalScrollView hs_folder_arrachment;
	private LinearLayout ll_page_arrachment;
	private LinearLayout ll_files_arrachment;
	/**
	 * Custom-field definitions from GroupDataService with the customer's values merged in;
	 * renderCustomFields draws from this list, not from the customer itself.
	 */
	private ArrayList<ShenpiCustomItemContent> custom_flow_info;
	private LinearLayout ll_config_root;
	/**
	 * Shows the customer's own files; it is built without a controller and with listeners that
	 * ignore uploads and deletes, so it only displays.
	 */
	private AttachmentListView arrachment_helper;

	/**
	 * Detail request in flight, set back to null when its result arrives.
	 */
	private SingleStringNetTask mCustomerDetailTask = null;
	/**
	 * Must run before anything renders, since refreshCustomer and the field builders use the views
	 * bound here.
	 */
	private void initViews(){
		LinearLayout btnBack = (LinearLayout) this.findViewById(R.id.groups_titlebar_left_btn);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView backTextView = (TextView) this.findViewById(R.id.groups_titlebar_left_text);
		backTextView.setText("详细资料");

		iv_avatar = (CircleAvatar) this.findViewById(R.id.customer_avatar);
		tv_name = (TextView) this.findViewById(R.id.customer_name);
		tv_company = (TextView) this.findViewById(R.id.customer_company);
		tv_position = (TextView) this.findViewById(R.id.customer_position);
		tv_birthday = (TextView) this.findViewById(R.id.customer_birthday);
		tv_source = (TextView) this.findViewById(R.id.customer_source);
		tv_describe = (TextView) this.findViewById(R.id.customer_describe);
		ll_email = (LinearLayout) this.findViewById(R.id.customer_email_root);
		ll_phone = (LinearLayout) this.findViewById(R.id.customer_phone_root);
		this.hs_folder_arrachment = (HorizontalScrollView)findViewById(R.id.pic_scrollview);
		this.ll_page_arrachment = (LinearLayout)findViewById(R.id.pic_root);
		this.ll_files_arrachment = (LinearLayout)findViewById(R.id.file_root);
		arrachment_helper = new AttachmentListView(this , false, this.hs_folder_arrachment, ll_page_arrachment, ll_files_arrachment, null, new AttachmentListView.AttachmentListener() {
			@Override
			public void onUploadResult(Object object, UploadFileResultContent result, String msg) {

			}
			@Override
			public void onDelete(Object object){
				
			}
		});
		this.rl_position_root = (RelativeLayout)this.findViewById(R.id.customer_position_root);
		this.rl_birthday_root = (RelativeLayout)this.findViewById(R.id.customer_birthday_root);
		this.rl_source_root = (RelativeLayout)this.findViewById(R.id.customer_source_root);
		this.rl_describe_root = (RelativeLayout)this.findViewById(R.id.customer_describe_root);
		
		tv_right_text = (TextView) this.findViewById(R.id.groups_titlebar_right_text);
		tv_right_text.setText("编辑");
		ll_right_btn = (LinearLayout) this.findViewById(R.id.groups_titlebar_right_btn);
		ll_right_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the create-customer screen with this id for editing; whether the button is
				// visible is decided in refreshCustomer.
				ActivityLauncher.openCrmCreateCustomerWithId(CrmCustomerInfoActivity.this, customerId);
			}
		});
		// Container that renderCustomFields clears and refills with one row per custom field.
		this.ll_config_root = (LinearLayout)this.findViewById(R.id.config_root);
	}

	/**
	 * Requests the full customer by customerId. A task that is still pending is cancelled and then
	 * run again with its existing listener; otherwise a new task is built. On a valid response
	 * with data, the result becomes customer_local, is cached in GroupDataService, and the screen
	 * is redrawn from the cache.
	 */
	private void loadCustomerDetail(){
		if(mCustomerDetailTask != null){
			mCustomerDetailTask.cancelTask();
		}else{
			mCustomerDetailTask = new SingleStringNetTask(customerId);
			mCustomerDetailTask.setListener(new TaskListener() {
				@Override
				public void onStart() {

				}
				@Override
				public void onResult(BaseContent result) {
					// Cleared first so that a later call builds a fresh task instead of cancelling
					// this finished one.
					mCustomerDetailTask = null;
					if (GroupsHelper.checkResponse(result, CrmCustomerInfoActivity.this,false)) {
						CustomerDetailContent content = (CustomerDetailContent)result;
						if(content.getData() != null){
							customer_local = content.getData();
							// Order matters: refreshCustomer reads the customer back from
							// GroupDataService, so the cache must be written before it runs.
							cacheCustomer();
							refreshCustomer();
						}
					}
				}
			});
		}
		mCustomerDetailTask.executeTask();
	}
	/**
	 * Hint text shown in place of a value when a field is empty.
	 */
	private String getHintText(ShenpiCustomItemContent item){
		return item.getHint();
	}
	/**
	 * Fetches the custom-field templates and stores their ext_info in GroupDataService. The screen
	 * is not redrawn here, so the stored templates take effect at the next refreshCustomer.
	 */
	private void loadCustomerTemplates(){
		NetTask task = new DefaultNetTask();
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onResult(BaseContent result) {
				// A null result is ignored, which leaves whatever templates were stored before.
				if(result != null){
					SettingApplicationListContent.CustomerTemplateListContent content = (SettingApplicationListContent.CustomerTemplateListContent)result;
					GroupDataService.getInstance().saveCustomerCustomItems(content.getExt_info());
				}
			}
		});
		task.executeTask();
	}

	/**
	 * For each of the customer's ext_info items, finds every template with the same key and copies
	 * over value, files, value_name and values. Templates with no matching customer item keep
	 * their stored values, and a customer item whose value is null copies nothing. Example: a
	 * customer item keyed k with value_name A sets value_name A on the template keyed k. If two
	 * customer items share a key, the later one wins.
	 */
	private void mergeCustomFieldValues(){
		custom_flow_info = GroupDataService.getInstance().getCustomerCustomItems();
		if(customer.getExt_info() != null && custom_flow_info != null){
			for(ShenpiCustomItemContent item : customer.getExt_info()){
				for(ShenpiCustomItemContent above : custom_flow_info){
					if(item.getKey().equals(above.getKey())){
						if(item.getValue() != null){
							above.getValue().setValue(item.getValue().getValue());
							above.getValue().setFiles(item.getValue().getFiles());
							above.getValue().setValue_name(item.getValue().getValue_name());
							above.getValue().setValues(item.getValue().getValues());
						}
					}
				}
			}
		}
	}
	/**
	 * Type codes drawn as plain label rows by addNormalField. Codes 4, 18 and 19 (files), 17
	 * (spacer) and 7, 8 and 16 (options) are handled before this check, so a code in none of these
	 * lists is not drawn at all.
	 */
	private boolean isTextInputType(ShenpiCustomItemContent item){
		return item.getValue().getType().equals("1") ||item.getValue().getType().equals("2")
				|| item.getValue().getType().equals("3") || item.getValue().getType().equals("5")
				|| item.getValue().getType().equals("6") || item.getValue().getType().equals("9")
				|| item.getValue().getType().equals("10") || item.getValue().getType().equals("11")
				|| item.getValue().getType().equals("12") || item.getValue().getType().equals("13")
				|| item.getValue().getType().equals("14") || item.getValue().getType().equals("15")
				|| item.getValue().getType().equals("20") || item.getValue().getType().equals("21")
				|| item.getValue().getType().equals("22") || item.getValue().getType().equals("23")
				|| item.getValue().getType().equals("25") || item.getValue().getType().equals("24");
	}
	/**
	 * Offers call, SMS, copy and cancel for a number. The choice is found by comparing the clicked
	 * label with the same literal strings, so any label change must be made in both places. Cancel
	 * needs no branch because every click first dismisses the dialog.
	 */
	private void showContactDialog(final String phone){
		ArrayList<CharSequence> list = new ArrayList<CharSequence>();
		list.add("拨打电话");
		list.add("发送短信");
		list.add("复制");
		list.add("取消");

		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence clickItem = items[which];
				if(clickItem.equals("拨打电话")){
					// ACTION_CALL dials at once rather than opening the dialer, which on Android
					// needs the CALL_PHONE permission.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
					startActivity(intent);
				}else if(clickItem.equals("发送短信")){
					Uri uri = Uri.parse("smsto:"+phone);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					// Opens the messaging app addressed to the number, with an empty body.
					intent.putExtra("sms_body", "");
					startActivity(intent);
				}else if(clickItem.equals("复制")){
					GroupsHelper.copyToClipboard(topActivity, phone, "号码复制成功");
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Rebuilds the custom-field area from custom_flow_info in list order, skipping fields that
	 * have nothing to show. Type 4, 18 or 19 becomes a file row, 17 a spacer, 7, 8 or 16 a list of
	 * chosen options, and any code accepted by isTextInputType a label row.
	 */
	private void renderCustomFields(){
		// Cleared first so that a repeated refresh does not stack duplicate rows.
		ll_config_root.removeAllViews();
		if(this.custom_flow_info != null){
			for(ShenpiCustomItemContent customItem : this.custom_flow_info){
				if(hasFieldValue(customItem)){
					if(customItem.getValue().getType().equals("4") ||customItem.getValue().getType().equals("19") ||customItem.getValue().getType().equals("18")){
						addFileField(customItem);

					}else if(customItem.getValue().getType().equals("17")){
						addSpacer(customItem);
					}else if(customItem.getValue().getType().equals("8") ||customItem.getValue().getType().equals("7") ||customItem.getValue().getType().equals("16")){
						addMultipleField(customItem);
					}else{
						if(isTextInputType(customItem)){
							addNormalField(customItem);
						}
					}
				}
			}
		}
	}
	/**
	 * Hides the email block when the list is null or empty; otherwise rebuilds it with one row per
	 * address, and tapping a row starts an email to that address.
	 */
	private void renderEmails(){
		if(customer.getEmails() == null || customer.getEmails().isEmpty()){
			ll_email.setVisibility(View.GONE);
		}else{
			ll_email.setVisibility(View.VISIBLE);
			// Removing the old rows keeps a refresh from appending a second copy.
			ll_email.removeAllViews();
			for(final String email : customer.getEmails()){
				View view = this.getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);
				((TextView)view.findViewById(R.id.contact_name)).setText("Email");
				((TextView)view.findViewById(R.id.contact_text)).setText(email);
				RelativeLayout rl_root = (RelativeLayout)view.findViewById(R.id.contact_root);
				rl_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EmailSender sender = new EmailSender(CrmCustomerInfoActivity.this, "", email);
						sender.startSend();
					}
				});
				ll_email.addView(view);
			}
		}
	}
	/**
	 * Fills root with one row per selected value, or with a single grey hint row when there are
	 * none; the icon shows only for type 8. Example: values [a, b] for type 7 give two dark rows
	 * without icons.
	 */
	private void renderMultipleValues(ShenpiCustomItemContent item, LinearLayout root){
		boolean showIcon = item.getValue().getType().equals("8");
		root.removeAllViews();
		if(item.getValue().getValues() == null || item.getValue().getValues().isEmpty()){
			addOptionView(getHintText(item), true, showIcon, root);
		}else{
			for(String v : item.getValue().getValues()){
				addOptionView(v, false, showIcon, root);
			}
		}
	}
	/**
	 * Makes a clone of customer_local, with comments removed, both the working copy and the
	 * service's record for this customer. Because it is a clone, clearing the comments leaves
	 * those of customer_local in place. Does nothing while customer_local is null.
	 */
	private void cacheCustomer(){
		if(this.customer_local != null){
			customer = (CustomerListContent.CustomerItemContent) this.customer_local.clone();
			customer.setComments(null);
			GroupDataService.getInstance().updateCustomerItem(customer);
		}
	}
	/**
	 * Same pattern as renderEmails; tapping a number opens showContactDialog.
	 */
	private void renderPhones(){
		if(customer.getPhones() == null || customer.getPhones().isEmpty()){
			ll_phone.setVisibility(View.GONE);
		}else{
			ll_phone.setVisibility(View.VISIBLE);
			ll_phone.removeAllViews();
			for(final String phone : customer.getPhones()){
				View view = this.getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);
				((TextView)view.findViewById(R.id.contact_name)).setText("电话");
				((TextView)view.findViewById(R.id.contact_text)).setText(phone);
				RelativeLayout rl_root = (RelativeLayout)view.findViewById(R.id.contact_root);
				rl_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showContactDialog(phone);
					}
				});
				ll_phone.addView(view);
			}
		}
	}
	/**
	 * Redraws the whole screen from the GroupDataService record for customerId and closes the
	 * activity if no record exists. Each optional row is hidden when its value is an empty string.
	 * The edit button needs both a held customer_local and canEditCustomer.
	 */
	private void refreshCustomer(){
		customer = GroupDataService.getInstance().findCustomerById(customerId);
		if(customer == null){
			this.finish();
			return;
		}
		ImageLoader.getInstance().displayDisk(customer.getAvatar(), iv_avatar, DefaultBitmaps.getAvatarNull(), imageCache);

		this.tv_name.setText(customer.getName());
		final String showCompanyname = customer.getShowCompanyname();
		final String companyId = customer.getCustomer_com_id();
		// A non-empty company id makes the company name open that company's detail; an empty one
		// removes any listener set by an earlier refresh.
		if(!companyId.equals("")){
			tv_company.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCrmCompanyDetail(CrmCustomerInfoActivity.this, companyId);
				}
			});
		}else{
			tv_company.setOnClickListener(null);
		}
		this.tv_company.setText(showCompanyname);
		this.tv_birthday.setText(GroupsHelper.toDateOnly(customer.getBirthday()));
		this.tv_position.setText(customer.getPosition());
		if(customer.getPosition().equals("")){
			rl_position_root.setVisibility(View.GONE);
		}else{
			rl_position_root.setVisibility(View.VISIBLE);
		}
		if(customer.getBirthday().equals("")){
			rl_birthday_root.setVisibility(View.GONE);
		}else{
			rl_birthday_root.setVisibility(View.VISIBLE);
		}
		// An empty source code hides the row. Codes 1 to 3 below set its text to a label plus the
		// creation date, and any other code leaves the earlier text.
		if(customer.getSource_type().equals("")){
			rl_source_root.setVisibility(View.GONE);
		}else{
			rl_source_root.setVisibility(View.VISIBLE);
		}
		if(customer.getRemark().equals("")){
			rl_describe_root.setVisibility(View.GONE);
		}else{
			rl_describe_root.setVisibility(View.VISIBLE);
		}
		this.tv_describe.setText(customer.getRemark());
		//1手动输入,2名片扫描,3手机通讯录导入
		if(customer.getSource_type().equals("1")){
			tv_source.setText("手动输入 "+GroupsHelper.toDateOnly(customer.getCreated()));
		}else if(customer.getSource_type().equals("2")){
			tv_source.setText("名片扫描 "+GroupsHelper.toDateOnly(customer.getCreated()));
		}else if(customer.getSource_type().equals("3")){
			tv_source.setText("手机通讯录导入 "+GroupsHelper.toDateOnly(customer.getCreated()));
		}
		arrachment_helper.setFileItems(customer.getFiles());
		// customer_local is set only from the intent or the detail response, so the button stays
		// hidden until a full copy is held.
		if(this.customer_local == null || !canEditCustomer()){
			this.ll_right_btn.setVisibility(View.GONE);
		}else{
			this.ll_right_btn.setVisibility(View.VISIBLE);
		}
		this.renderPhones();
		this.renderEmails();
		// Merging must come before rendering, since renderCustomFields draws custom_flow_info as
		// it stands.
		mergeCustomFieldValues();
		renderCustomFields();
	}

	/**
	 * Adds a blank white strip for a type 17 field, tagged with that field.
	 */
	private void addSpacer(ShenpiCustomItemContent item){
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(0xFFFFFFFF);
		ll.setTag(item);
		// Full width, with a fixed height of 20dp.
		ll_config_root.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,GroupsHelper.dpToPx(20.0f)));
	}
	/**
	 * Adds a read-only file row: the add button is hidden, the files come from the field's value,
	 * and the summary shows the hint only while the list is empty. The row's list view uses the
	 * shared mAttachmentHelper.
	 */
	private void addFileField(final ShenpiCustomItemContent content){
		View view = this.getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
		TextView tv_title = (TextView)view.findViewById(R.id.setting_title);
		tv_title.setTextColor(0xFFAAAAAA);
		final TextView tv_summary = (TextView)view.findViewById(R.id.setting_text);
		tv_title.setText(content.getName());
		LinearLayout ll_root_info = (LinearLayout)view.findViewById(R.id.root);
		ll_root_info.setBackgroundColor(0xFFFFFFFF);
		HorizontalScrollView create_announcement_scrollview = (HorizontalScrollView)view.findViewById(R.id.create_announcement_scrollview);
		LinearLayout create_announcement_attachment = (LinearLayout)view.findViewById(R.id.create_announcement_attachment);
		LinearLayout create_announcement_files_root = (LinearLayout)view.findViewById(R.id.create_announcement_files_root);
		final AttachmentListView attachment = new AttachmentListView(this, false, create_announcement_scrollview, create_announcement_attachment, create_announcement_files_root,
			this.mAttachmentHelper,null);
		attachment.setListener(new AttachmentListView.AttachmentListener() {
			@Override
			public void onUploadResult(Object object, UploadFileResultContent result, String msg) {

			}
			@Override
			public void onDelete(Object object) {
				// A delete removes the file from both the list view and the field's value, then
				// applies the hint rule to the summary again.
				FileItemContent item = (FileItemContent)object;
				attachment.remove(item);
				content.getValue().getFiles().remove(item);
				if(content.getValue().getFiles() == null || content.getValue().getFiles().isEmpty()){
					tv_summary.setText(getHintText(content));
				}else{
					tv_summary.setText("");
				}
			}
		});
		LinearLayout ll_bottom_add_btn = (LinearLayout)view.findViewById(R.id.setting_add_file_btn);
		ll_bottom_add_btn.setVisibility(View.GONE);
		if(content.getValue().getFiles() == null || content.getValue().getFiles().isEmpty()){
			tv_summary.setText(getHintText(content));
		}else{
			tv_summary.setText("");
		}
		attachment.setFileItems(content.getValue().getFiles());
		this.ll_config_root.addView(view);
		view.setTag(content);
	}
	/**
	 * Adds one option row to root. A hint row is grey with no icon; a value row is dark and shows
	 * the icon only when showIcon is set.
	 */
	private void addOptionView(String name, boolean isHint, boolean showIcon, LinearLayout root){
		View view = this.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView iv_icon = (ImageView)view.findViewById(R.id.mutiple_icon);
		TextView tv_text = (TextView)view.findViewById(R.id.mutiple_text);
		tv_text.setText(name);
		root.addView(view);
		if(isHint){
			iv_icon.setVisibility(View.GONE);
			tv_text.setTextColor(0xFFAAAAAA);
		}else{
			tv_text.setTextColor(0xFF333333);
			if(showIcon){
				iv_icon.setVisibility(View.VISIBLE);
			}else{
				iv_icon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds a titled row for an option field, with its arrow hidden and its options drawn by
	 * renderMultipleValues.
	 */
	private void addMultipleField(final ShenpiCustomItemContent content){
		View view = this.getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		this.ll_config_root.addView(view);

		final ImageView iv_arrow = (ImageView)view.findViewById(R.id.application_arrow);
		iv_arrow.setVisibility(View.GONE);
		TextView tv_title = (TextView)view.findViewById(R.id.setting_title);
		tv_title.setTextColor(0xFFAAAAAA);
		tv_title.setText(content.getName());


		LinearLayout ll_mutiple_root = (LinearLayout)view.findViewById(R.id.setting_mutiple_root);
		renderMultipleValues(content, ll_mutiple_root);
		view.setTag(content);
	}
	/**
	 * Adds a label row that shows value_name and copies it on long press. When value is non-empty,
	 * some codes get an arrow and a tap action keyed by value: 9 customer, 10 sales opportunity,
	 * 11 project, 14 sale target, 13 job, 12 user, 15 group settings, 20 map, 22 and 23 the
	 * contact dialog, 21 email. When value is empty but values has entries, 24 opens one user or a
	 * member list, and 25 opens one group setting or a department list. Every other case gets no
	 * tap action.
	 */
	private void addNormalField(final ShenpiCustomItemContent content){
		View view = this.getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView)view.findViewById(R.id.application_item);
		final ImageView iv_arrow = (ImageView)view.findViewById(R.id.application_arrow);

		this.ll_config_root.addView(view);
		// The arrow starts hidden and is shown only by the branches below that attach a tap
		// action.
		iv_arrow.setVisibility(View.GONE);

		itemView.bind(0, content.getName(), getHintText(content), "1");
		itemView.setTextContent(content.getValue().getValue_name());
		itemView.refreshView();
		itemView.setTitleColor(0xFFAAAAAA);

		final RelativeLayout rl_setting_root = (RelativeLayout)view.findViewById(R.id.setting_root);
		view.setTag(content);

		rl_setting_root.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				itemView.copyContent();
				// Returning true consumes the long press so that it does not also fire a click.
				return true;
			}
		});
		if(!content.getValue().getValue().equals("")){
			if(content.getValue().getType().equals("9")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityLauncher.openCrmCustomerDetail(CrmCustomerInfoActivity.this, content.getValue().getValue());
					}
				});
			}else if(content.getValue().getType().equals("10")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityLauncher.openCrmSalesOpportunityDetail(CrmCustomerInfoActivity.this, content.getValue().getValue());
					}
				});
			}else if(content.getValue().getType().equals("11")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityLauncher.openProjectDetail(CrmCustomerInfoActivity.this, content.getValue().getValue());
					}
				});
			}else if(content.getValue().getType().equals("14")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityLauncher.openCrmSaleTargetDetail(CrmCustomerInfoActivity.this, content.getValue().getValue());
					}
				});
			}else if(content.getValue().getType().equals("13")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityLauncher.openJobDetailWithId(CrmCustomerInfoActivity.this, content.getValue().getValue());
					}
				});
			}else if(content.getValue().getType().equals("12")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(content.getValue().getValue());
						if(user != null){
							ActivityLauncher.openUserInfo(CrmCustomerInfoActivity.this, user);
							// After opening the profile, the row shows the user's current nickname
							// in place of the stored value_name.
							itemView.setTextContent(user.getNickname());
						} else {
							GroupsHelper.showToast("该用户已被移除公司", 10);
						}

					}
				});
			}else if(content.getValue().getType().equals("15")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ActivityLauncher.openGroupSettingsByType(CrmCustomerInfoActivity.this, content.getValue().getValue());
					}
				});
			}else if(content.getValue().getType().equals("20")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Needs exactly two values, and passes the second before the first; with
						// any other count the tap does nothing.
						if(content.getValue().getValues() != null && content.getValue().getValues().size() == 2){
							ActivityLauncher.openUserAMap(CrmCustomerInfoActivity.this, "",content.getValue().getValues().get(1) , content.getValue().getValues().get(0) , null);
						}
					}
				});
			}else if(content.getValue().getType().equals("22") || content.getValue().getType().equals("23")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
                        showContactDialog(content.getValue().getValue());
					}
				});
			}else if(content.getValue().getType().equals("21")){
				iv_arrow.setVisibility(View.VISIBLE);
				rl_setting_root.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EmailSender sender = new EmailSender(CrmCustomerInfoActivity.this, "", content.getValue().getValue());
						sender.startSend();
					}
				});
			}

		}else{
			if(content.getValue().getValues() != null && !content.getValue().getValues().isEmpty()){
				if(content.getValue().getType().equals("24")){
					iv_arrow.setVisibility(View.VISIBLE);
					rl_setting_root.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// One user opens that profile directly; two or more open a member list
							// of all the ids.
							if(content.getValue().getValues().size() == 1){
								GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(content.getValue().getValues().get(0));
								if(user != null){
                                    ActivityLauncher.openUserInfo(CrmCustomerInfoActivity.this, user);
								} else {
									GroupsHelper.showToast("该用户已被移除公司", 10);
								}
							}else{
								ActivityLauncher.openMemberList(CrmCustomerInfoActivity.this, content.getValue().getValues(), "成员");
							}
						}
					});
				}else if(content.getValue().getType().equals("25")){
					iv_arrow.setVisibility(View.VISIBLE);
					rl_setting_root.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// One value opens that group setting; more than one opens a department
							// list.
							if(content.getValue().getValues().size() == 1){
								ActivityLauncher.openGroupSettingsByType(CrmCustomerInfoActivity.this, content.getValue().getValues().get(0));
							}else{
								ActivityLauncher.openDepartmentList(CrmCustomerInfoActivity.this, content.getValue().getValues());
							}
						}
					});
				}
			}
		}
	}
	/**
	 * True when a field has something to show: any type 17 spacer, a non-empty value, or a
	 * non-null, non-empty values or files list. Example: a type 7 field with value "" and values
	 * [x] passes; with values [] and no files it is skipped.
	 */
	private boolean hasFieldValue(ShenpiCustomItemContent content){
		return content.getValue().getType().equals("17") || !content.getValue().getValue().equals("") ||
			!content.getValue().getValue().equals("") ||
			(content.getValue().getValues() != null && !content.getValue().getValues().isEmpty()) ||
			(content.getValue().getFiles() != null && !content.getValue().getFiles().isEmpty());
	}

	/**
	 * Editing is allowed for a manager of this customer or, when the customer has no owners (null
	 * or empty list), for a CRM admin. Example: owners [u1] and a current user who is an admin but
	 * not a manager gives false.
	 */
	private boolean canEditCustomer(){
		return this.customer.isCustomerManager(currentUser.getId()) ||
			(
			(this.customer.getOwner_uids() == null || this.customer.getOwner_uids().isEmpty()) &&
			GroupDataService.getInstance().isCrmAdmin(currentUser.getId())
			);
	}

	/**
	 * Redraws for the new user, which also rechecks edit rights, then has the shared attachment
	 * controller load that user.
	 */
	@Override
	public void onCurrentUserChanged(boolean changeGroup){
		refreshCustomer();
		this.mAttachmentHelper.loadCurrentUser();
	}


	/**
	 * Order matters: the views are bound before anything renders, and mAttachmentHelper exists
	 * before any refresh hands it to file rows. Templates are always requested, but the detail
	 * request is sent only when no customer came with the intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_crm_customer_info);
		customerId = getIntent().getStringExtra(
				"INTENT_CUSTOMER_ID_KEY");
		customer_local = (CustomerListContent.CustomerItemContent) getIntent().getSerializableExtra(
			"INTENT_CUSTOMER_CONTENT_KEY");
		initViews();
		this.mAttachmentHelper = new AttachmentController(this);
		this.mAttachmentHelper.bindViews(null, null);
		this.loadCustomerTemplates();
		if(this.customer_local == null){
			this.loadCustomerDetail();
		}
	}

	@Override
	public void onPause(){
		// Stops the shared attachment controller's work when the screen leaves the foreground,
		// which covers the file rows built with it.
		super.onPause();
		this.mAttachmentHelper.stopAll();
	}


}
