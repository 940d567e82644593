/*
 * Shows one CRM company's details, read from the launching intent under
 * "INTENT_CRM_COMPANY_CONTENT_KEY". onCreate stores that object in companyContent, initViews binds
 * the widgets and title bar, and fillContent renders the text fields, attachments, phones and
 * emails from it. The right title-bar button opens the company editor with the current object. A
 * result with request code 66 and RESULT_OK replaces companyContent, refills the screen and is
 * passed back as this activity's own result. That button is shown only when the current user
 * manages this company, rechecked on each user change.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class CrmCompanyInfoActivity extends GroupsBaseActivity {

	private CircleAvatar companyAvatar;
	private TextView companyName;
	private TextView companyNickname;
	private TextView companyIndustry;
	private TextView companyLocation;
	private TextView companyWeb;
	private TextView companyScale;
	private TextView companyDescribe;
	private LinearLayout companyPhoneRoot;
	private LinearLayout companyEmailRoot;

	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	private AttachmentListView attachmentView;
	
	/**
	 * The company on screen; set in onCreate and replaced in onActivityResult, and read by every
	 * render and permission method, so it must be assigned before those run.
	 */
	private CrmCompanyDetailContent companyContent = null;
	private TextView rightTitleText;
	private LinearLayout rightButton;
	
	/**
	 * Walks the shared customer list and returns true at the first entry whose company id equals
	 * this company's id and that names the current user as a manager. An empty list or no such
	 * entry gives false.
	 */
	private boolean isCurrentUserManager() {
		boolean isManager = false;
		
		for (CustomerListContent.CustomerItemContent item : GroupDataService.getInstance().getCustomers()) {
			if (item.getCustomer_com_id().equals(companyContent.getId())) {
				if (item.isCustomerManager(GroupsBaseActivity.currentUser.getId())) {
					isManager = true;
					break;
				}
			}
		}
		
		return isManager;
	}
	
	private void initViews() {
		companyAvatar = (CircleAvatar) findViewById(R.id.company_avatar);
		companyName = (TextView) findViewById(R.id.company_name);
		companyNickname = (TextView) findViewById(R.id.company_nickname);
		companyIndustry = (TextView) findViewById(R.id.company_industry);
		companyLocation = (TextView) findViewById(R.id.company_location);
		companyWeb = (TextView) findViewById(R.id.company_web);
		companyScale = (TextView) findViewById(R.id.company_scale);
		companyDescribe = (TextView) findViewById(R.id.company_describe);
		
		companyPhoneRoot = (LinearLayout) findViewById(R.id.company_phone_root);
		companyEmailRoot = (LinearLayout) findViewById(R.id.company_email_root);
		
		picScrollView = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout) findViewById(R.id.pic_root);
		fileRoot = (LinearLayout) findViewById(R.id.file_root);

		LinearLayout leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tmpTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		tmpTitleText.setText("公司");
		
		// Both listener callbacks are empty, so upload or delete events from the attachment list
		// change nothing on this screen; the view is only used to display companyContent's files.
		attachmentView = new AttachmentListView(this, Boolean.FALSE, picScrollView, picRoot, fileRoot, null, new AttachmentListView.AttachmentListener() {
			
			@Override
			public void onUploadResult(Object sender, UploadFileResultContent file,
					String url) {
				
			}
			
			@Override
			public void onDelete(Object sender) {
				
			}
		});		
		
		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("编辑");
		
		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the displayed object to the editor so it starts from the current data; the
				// edited copy comes back through onActivityResult.
				ActivityLauncher.openCrmCreateCompany(CrmCompanyInfoActivity.this, companyContent);
			}
		});
	}
	
	/**
	 * Builds one linkified row per email address. Views are removed before adding so a refill
	 * after editing does not duplicate rows; a null or empty list hides the whole section instead.
	 */
	private void showEmails() {
		if (companyContent.getEmails() != null 
				&& !companyContent.getEmails().isEmpty()) {
			companyEmailRoot.setVisibility(View.VISIBLE);
			companyEmailRoot.removeAllViews();
			
			for (String item : companyContent.getEmails()) {
				View contactView = getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);
				
				TextView contactTypeName = (TextView) contactView.findViewById(R.id.contact_name);
				contactTypeName.setText("Email");
				
				TextView contactName = (TextView) contactView.findViewById(R.id.contact_text);
				contactName.setText(item);
				
				Linkify.addLinks(contactName, Linkify.EMAIL_ADDRESSES);
				
				companyEmailRoot.addView(contactView);
			}
		} else {
			companyEmailRoot.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same pattern as showEmails, but each row is labelled as a phone and linkified as a phone
	 * number; a null or empty list hides the section.
	 */
	private void showPhones() {
		if (companyContent.getPhones() != null 
				&& !companyContent.getPhones().isEmpty()) {
			companyPhoneRoot.setVisibility(View.VISIBLE);
			companyPhoneRoot.removeAllViews();
			
			for (String item : companyContent.getPhones()) {
				View contactView = getLayoutInflater().inflate(R.layout.listarray_crm_customer_info_contact_item, null);
				
				TextView contactTypeName = (TextView) contactView.findViewById(R.id.contact_name);
				contactTypeName.setText("电话");
				
				TextView contactName = (TextView) contactView.findViewById(R.id.contact_text);
				contactName.setText(item);
				
				Linkify.addLinks(contactName, Linkify.PHONE_NUMBERS);
				
				companyPhoneRoot.addView(contactView);
			}
		} else {
			companyPhoneRoot.setVisibility(View.GONE);
		}
	}
	
	private void fillContent() {
		// Loads the logo through ImageLoader with the activity's imageCache, using the default
		// null-avatar bitmap as the fallback image.
		ImageLoader.getInstance().displayDisk(companyContent.getLogo(), companyAvatar, DefaultBitmaps.getAvatarNull(), imageCache);
		companyName.setText(companyContent.getTitle());
		companyNickname.setText(companyContent.getAlias());
		companyIndustry.setText(companyContent.getCategory());
		// An empty country or "中国" shows province, city and address; any other country shows
		// country plus address and drops province and city. For example, province "P", city "" and
		// address "A" give "P  A" with two spaces; city "C" gives "P C A". The equals calls assume
		// country and city are non-null.
		if (companyContent.getCountry().equals("") || companyContent.getCountry().equals("中国")) {
			if (companyContent.getCity().equals("")) {
				companyLocation.setText(companyContent.getProvince() + "  " + companyContent.getAddress());
			} else {
				companyLocation.setText(companyContent.getProvince() + " " + companyContent.getCity() + " " + companyContent.getAddress());
			}
			
		} else {
			companyLocation.setText(companyContent.getCountry() + " " + companyContent.getAddress());
		}

		companyWeb.setText(companyContent.getWebsite());
		Linkify.addLinks(companyWeb, Linkify.WEB_URLS);
		
		companyScale.setText(companyContent.getLevel());
		companyDescribe.setText(companyContent.getDescr());
		
		attachmentView.setFileItems(companyContent.getFiles());
		
		// Phones and emails go last; each method rebuilds its own container, so calling
		// fillContent again replaces rather than appends.
		showPhones();
		showEmails();
	}
	
	@Override
	public void onCurrentUserChanged(boolean isLogin) {
		// Edit-button visibility is set only here, when the user changes, using the manager check
		// against the current companyContent.
		if (isCurrentUserManager()) {
			rightButton.setVisibility(View.VISIBLE);
		} else {
			rightButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 66 with RESULT_OK is handled; in that case data is read without a null
		// check. Any other result leaves the screen unchanged.
		if (requestCode == 66
				&& resultCode == RESULT_OK) {
			companyContent = (CrmCompanyDetailContent) data.getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
			fillContent();
			
			// Forwards the edited object under the same key so whoever opened this screen receives
			// the updated company when it finishes.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("INTENT_CRM_COMPANY_CONTENT_KEY", companyContent);
			setResult(RESULT_OK, resultIntent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_company_info);

		// Read before initViews and fillContent because both use companyContent, including the
		// edit click listener.
		companyContent = (CrmCompanyDetailContent)getIntent().getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
		
		initViews();
		fillContent();
	}

}
