/*
 * Shows a two-pane CRM screen. The left list holds tag labels: fixed tags plus customer statuses
 * loaded from config. The right list mixes customers and companies, filtered by the chosen tag, an
 * all/mine toggle, or free-text search. loadData(false) fetches the status tags through
 * CrmConfigTask and starts LoadDataTask, which copies customers and companies from
 * GroupDataService on a background thread, sorts them, sets pinyin and builds a
 * company-to-customers map; its onPostExecute swaps the copies into the shared lists and rebuilds
 * displayItems through refreshList or filterBySearch, which CustomerListAdapter renders.
 * currentTag, tagType and listMode are shared state read by both adapters and the filters, so they
 * are set before any list rebuild. Title-bar menus open create flows and export customers to phone
 * contacts through ExportTask, and a business card result from another activity becomes a
 * prefilled new customer.
 */
package com.jalvenix.activity.crm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.BusinessCardScanner;
import com.jalvenix.base.ContactsManager;
import com.jalvenix.base.ContactsManager.ContactInfo;
import com.jalvenix.base.CrmLockOverlay;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PinyinUtils;
import com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent.CustomerCompartor;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.custom.AzSideBar;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CrmConfigTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.intsig.BCR_Service_SDK.BCR_Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CrmCustomerListActivity  extends GroupsBaseActivity{
	/**
	 * The single load in flight; loadData cancels and replaces it, and its own onPostExecute sets
	 * this back to null.
	 */
	private LoadDataTask loadDataTask;
	private LoadingView loadingView;
	private EmptyListHintView emptyHint;

	private ListView tagList;
	private ListView contactList;

	private LinearLayout tagTypeBtnRoot;
	private Button tagTypeAllBtn;
	private Button tagTypeMineBtn;

	private RelativeLayout contactSearchRoot;
	private EditText contactSearchEdit;
	private LinearLayout contactSearchClearBtn;
	
	private AzSideBar contactSidebar;
	private RelativeLayout contactHeadRoot;
	private TextView contactSidebarSelect;
	private CrmLockOverlay contactSyncHelper;
	private LinearLayout exportBtn;
	private ContactsManager exportHelper;
	/**
	 * Maps a company id to the customers whose customer_com_id matches it. It is filled in
	 * LoadDataTask and read by getResponsibleNames; put gives each loaded company a new empty list
	 * on every load.
	 */
	private HashMap<String,ArrayList<CustomerItemContent>> customersByCompany = new HashMap<String, ArrayList<CustomerItemContent>>();
	
	private String searchText = "";
	
	/**
	 * Labels for the left list; currentTag holds one of these or a status string from config, and
	 * equals checks against them choose the filtering in refreshList and filterCustomersByTag and
	 * the info text in CustomerListAdapter.
	 */
	public static final String tagSearch       = "搜索";
	public static final String tagAll          = "全部";
	public static final String tagByCompany    = "按公司";
	public static final String tagRecentContact = "最近联系";
	public static final String tagRecentBirthday = "最近生日";
	public static final String tagRecentProgress = "最近推进";
	public static final String tagNoOwner       = "无负责人"; 
	public static final String tagCustomerStatus= "客户状态";
	
	/**
	 * tagType uses MODE_DEFAULT (0) for the all button and the literal 1 for the mine button;
	 * listMode uses TYPE_TAG_MINE for tag browsing and MODE_SEARCH for the search box.
	 */
	private static final int TYPE_TAG_ALL = 1;
	private static final int TYPE_TAG_MINE = 2;
	private static final int MODE_DEFAULT = 0;
	private static final int MODE_SEARCH = 3;
	
	private final ArrayList<String> tagNames = new ArrayList<String>();
	private String currentTag = tagAll;
	/**
	 * 0 shows every row; 1 makes refreshList keep only customers the current user manages, or
	 * companies with a non-empty responsible line.
	 */
	private int tagType = MODE_DEFAULT;
	/**
	 * TYPE_TAG_MINE shows the all/mine buttons; MODE_SEARCH shows the search box in their place.
	 */
	private int listMode = TYPE_TAG_MINE;
	/**
	 * Extra tags that also show the A-Z sidebar, checked by isSidebarTag.
	 */
	private ArrayList<String> sidebarTags = new ArrayList<String>();
	private ArrayList<CustomerItemContent> customers = new ArrayList<CustomerItemContent>();
	/**
	 * Rows of the right list, holding CustomerItemContent and CrmCompanyItemContent objects in any
	 * mix; rebuilt by refreshList and filterBySearch, and indexed by scrollToLetter with the same
	 * positions the ListView uses.
	 */
	private ArrayList<Object> displayItems= new ArrayList<Object>();
	private ArrayList<CrmCompanyItemContent> companies = new ArrayList<CrmCompanyItemContent>();
	private TagAdapter tagAdapter = null;
	private CustomerListAdapter contactAdapter = null;

	/**
	 * Static, so the five-minute throttle in refreshIfStale is shared by every instance of this
	 * screen within the process.
	 */
	private static Long lastSyncTime = 0L;
	/**
	 * Drives the large letter popup: what 1 shows the letter and schedules what 0 one second later
	 * to hide it. removeMessages(0) restarts that timer, so touching B at 0 ms and C at 600 ms
	 * hides the popup at 1600 ms, not 1000.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				contactSidebarSelect.setVisibility(View.INVISIBLE);
				break;
			case 1:
				handler.removeMessages(0);
				String letter = (String) msg.obj;
				contactSidebarSelect.setText(letter);
				contactSidebarSelect.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(0, 1000);
				break;
			}
		}

	};
	public void emptyHook() {
	}
	/**
	 * Paints the segmented all/mine buttons from tagType: 0 highlights the left button and 1 the
	 * right; any other value leaves both as they were.
	 */
	private void updateTagTypeButtons() {
		if (tagType == MODE_DEFAULT) {
			tagTypeAllBtn.setBackgroundResource(R.drawable.bt_left_press);
			tagTypeAllBtn.setTextColor(0xffffffff);
			tagTypeMineBtn.setBackgroundResource(R.drawable.bt_right_nol);
			tagTypeMineBtn
					.setTextColor(0xff3b3c3e);
		} else if (tagType == 1) {
			tagTypeAllBtn.setBackgroundResource(R.drawable.bt_left_nol);
			tagTypeAllBtn
					.setTextColor(0xff3b3c3e);
			tagTypeMineBtn.setBackgroundResource(R.drawable.bt_right_press);
			tagTypeMineBtn.setTextColor(0xffffffff);
		}
	}
	/**
	 * Sets sidebar and header visibility for the starting tag. The search tag hides only the
	 * sidebar; no-owner hides the header row; the sidebar shows for all, by-company, no-owner or a
	 * sidebarTags entry. onTagSelected repeats these rules inline, so a change must be made in
	 * both places.
	 */
	private void updateSidebarVisibility(String tagName) {
		if (tagName.equals(tagSearch))
			contactSidebar.setVisibility(View.INVISIBLE);
		else {
			if (tagName.equals(tagNoOwner))
				contactHeadRoot.setVisibility(View.GONE);
			else
				contactHeadRoot.setVisibility(View.VISIBLE);

			if (tagName.equals(tagAll) || tagName.equals(tagByCompany)
					|| tagName.equals(tagNoOwner) || isSidebarTag(tagName))
				contactSidebar.setVisibility(View.VISIBLE);
			else
				contactSidebar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Switches the top bar between the all/mine buttons and the search box. The early return keeps
	 * a repeated call from wiping search text; entering search empties the box and lists every
	 * customer and company.
	 */
	private void switchListMode(int targetMode) {
		if (targetMode == listMode)
			return;
		listMode = targetMode;

		if (listMode == TYPE_TAG_MINE) {
			tagTypeBtnRoot.setVisibility(View.VISIBLE);
			contactSearchRoot.setVisibility(View.INVISIBLE);
			if (currentTag.equals(tagNoOwner))
				contactHeadRoot.setVisibility(View.GONE);
			else
				contactHeadRoot.setVisibility(View.VISIBLE);
		} else {
			contactHeadRoot.setVisibility(View.VISIBLE);
			tagTypeBtnRoot.setVisibility(View.INVISIBLE);
			contactSearchRoot.setVisibility(View.VISIBLE);
			contactSearchEdit.setText("");
			filterBySearch("");
		}
	}

	/**
	 * Asks GroupDataService for fresh CRM data at most once per 300000 ms. With lastSyncTime at
	 * 1,000,000, a call at 1,250,000 returns and one at 1,300,001 refreshes. The time is stored
	 * before the call, so a repeat within five minutes returns even if that refresh has not
	 * finished.
	 */
	private void refreshIfStale() {
		if (System.currentTimeMillis() - lastSyncTime <= 300000L)
			return;
		lastSyncTime = System.currentTimeMillis();
		GroupDataService.getInstance().refreshCrmData();
	}
	/**
	 * Looks up the views and wires their listeners; it must run after setContentView and before
	 * updateTagTypeButtons and loadData, which use these fields.
	 */
	private void initViews() {
		loadingView = (LoadingView) findViewById(R.id.loading_view);
		tagList = (ListView) findViewById(R.id.tag_list);

		tagAdapter = new TagAdapter();
		tagList.setAdapter(this.tagAdapter);
		contactList = (ListView) findViewById(R.id.contact_list);
		contactAdapter = new CustomerListAdapter();
		contactList.setAdapter(this.contactAdapter);
		tagTypeBtnRoot = (LinearLayout) findViewById(R.id.tag_type_btn_root);
		tagTypeAllBtn = (Button) findViewById(R.id.tag_type_all_btn);
		tagTypeAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reloads only on an actual change; loadData(true) rebuilds the list from data
				// already in memory and scrolls to the top.
				if (tagType != MODE_DEFAULT) {
					tagType = MODE_DEFAULT;
					updateTagTypeButtons();
					loadData(true);
				}
			}

		});
		tagTypeMineBtn = (Button) findViewById(R.id.tag_type_mine_btn);
		tagTypeMineBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tagType != 1) {
					tagType = 1;
					updateTagTypeButtons();
					loadData(true);
				}
			}

		});

		contactSearchRoot = (RelativeLayout) findViewById(R.id.contact_search_root);
		contactSearchEdit = (EditText) findViewById(R.id.contact_search_edit);
		contactSearchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit posts a filter run 10 ms later with the trimmed text captured at that
				// moment, so queued runs apply in typing order and the last one decides the list.
				final String searchText = s.toString().trim();
				contactSearchEdit.postDelayed(new Runnable() {

					@Override
					public void run() {
						filterBySearch(searchText);
					}

				}, 10);
			}

		});
		contactSearchClearBtn = (LinearLayout) findViewById(R.id.contact_search_clear_btn);
		contactSearchClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The direct call updates the list at once; the watcher fired by setText also
				// posts the same empty filter 10 ms later.
				contactSearchEdit.setText("");
				filterBySearch("");
			}

		});
		exportBtn = (LinearLayout) findViewById(R.id.groups_titlebar_export_btn);
		exportBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showExportDialog();
			}

		});
		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}

				});
		((TextView) findViewById(R.id.groups_titlebar_left_text))
				.setText("客户");
		((LinearLayout) findViewById(R.id.groups_titlebar_right_btn))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The create menu opens only when showCrmExpireDialog returns true.
						if (GroupsHelper.showCrmExpireDialog(CrmCustomerListActivity.this, "")) {
							showAddDialog();
						}
					}

				});
		((TextView) findViewById(R.id.groups_titlebar_right_text)).setText("新建");

		contactSidebar = (AzSideBar) findViewById(R.id.contact_sidebar);
		// Letters touched on the A-Z bar jump the list to the first matching row through
		// scrollToLetter.
		contactSidebar.setOnTouchingLetterChangedListener(new AzSideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onLetterChanged(String letter) {
				scrollToLetter(letter);
			}

		});
		contactHeadRoot = (RelativeLayout) findViewById(R.id.contact_head_root);
		contactSidebarSelect = (TextView) findViewById(R.id.contact_sidebar_select);

		emptyHint = (EmptyListHintView) findViewById(R.id.empty_hint);

		// Users who belong to no group get a CrmLockOverlay shown over this screen.
		if (!GroupDataService.getInstance().hasUserInAnyGroup(GroupsBaseActivity.currentUser.getId())) {
			contactSyncHelper = new CrmLockOverlay(this);
			contactSyncHelper.show();
		}
	}

	/**
	 * Builds a company's info line from customersByCompany: comma-joined names of its customers
	 * that the current user manages. With customers A and C managed and B not, the result is
	 * "A,C", because the replace cuts the trailing comma. A missing entry or no match yields "",
	 * which refreshList treats as not mine. The map must already be filled.
	 */
	private String getResponsibleNames(String customerCompanyId) {
		StringBuilder names = new StringBuilder();
		ArrayList<CustomerItemContent> companyCustomers = this.customersByCompany
				.get(customerCompanyId);
		if (companyCustomers != null) {
			for (CustomerItemContent customer : companyCustomers) {
				if (customer == null)
					continue;
				if (customer.getCustomer_com_id().equals(customerCompanyId)
						&& customer.isCustomerManager(currentUser.getId())) {
					names.append(customer.getName()).append(",");
				}
			}
		}
		if (names.length() > 0)
			names.replace(names.length() - 1, names.length(), "");
		return names.toString();
	}

	/**
	 * The all tag and the three recent tags keep every customer, in the order set by the sort in
	 * LoadDataTask. no-owner keeps customers whose owner_uids is null or empty, and any other tag
	 * keeps customers whose status_str equals it. A new list is returned, so callers can add from
	 * it without touching customers.
	 */
	private ArrayList<CustomerItemContent> filterCustomersByTag() {
		ArrayList<CustomerItemContent> filteredCustomers = new ArrayList<CustomerItemContent>();
		if (currentTag.equals(tagAll)
				|| currentTag.equals(tagRecentContact)
				|| currentTag.equals(tagRecentBirthday)
				|| currentTag.equals(tagRecentProgress)) {
			filteredCustomers.addAll(customers);
		} else {
			for (CustomerItemContent customer : customers) {
				if (currentTag.equals(tagNoOwner)) {
					if (customer.getOwner_uids() == null
							|| customer.getOwner_uids().isEmpty())
						filteredCustomers.add(customer);
				} else if (currentTag.equals(customer.getStatus_str()))
					filteredCustomers.add(customer);
			}
		}
		return filteredCustomers;
	}

	/**
	 * Returns true on the first equal entry, and false when sidebarTags is empty.
	 */
	private boolean isSidebarTag(String tagName) {
		for (String sidebarTag : sidebarTags) {
			if (sidebarTag.equals(tagName))
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds displayItems from the search text, ignoring currentTag and tagType. Empty text
	 * lists all customers, then all companies. Otherwise a customer matches case-insensitively on
	 * name, shown company name, or any phone or email, and the break adds it only once. Companies
	 * match on title or alias. For example, "138" finds a customer with phone 13800000000 even
	 * when the name lacks it. Customers always precede companies.
	 */
	private void filterBySearch(String searchText) {
		displayItems.clear();
		if (searchText.equals("")) {
			displayItems.addAll(this.customers);
			displayItems.addAll(this.companies);
		} else {
			for (CustomerItemContent customer : this.customers) {
				if (customer.getName().toLowerCase()
						.contains(searchText.toLowerCase())
						|| customer.getShowCompanyname().toLowerCase()
								.contains(searchText.toLowerCase())) {
					displayItems.add(customer);
				} else {
					ArrayList<String> contactInfos = new ArrayList<String>();
					if (customer.getPhones() != null)
						contactInfos.addAll(customer.getPhones());
					if (customer.getEmails() != null)
						contactInfos.addAll(customer.getEmails());
					for (String contactInfo : contactInfos) {
						if (contactInfo.toLowerCase().contains(searchText.toLowerCase())) {
							displayItems.add(customer);
							break;
						}
					}
				}
			}
			for (CrmCompanyItemContent company : this.companies) {
				if (company.getTitle().toLowerCase().contains(searchText.toLowerCase())
						|| company.getAlias().toLowerCase().contains(searchText.toLowerCase())) {
					displayItems.add(company);
				}
			}
		}
		// The empty hint follows the result, so a search with no match shows it.
		if (displayItems.isEmpty())
			emptyHint.show();
		else
			emptyHint.hide();

		contactAdapter.notifyDataSetChanged();
	}
	/**
	 * Offers the create actions. The chosen entry is matched by its label text, so the list labels
	 * and the equals checks below must stay identical.
	 */
	private void showAddDialog() {
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("手机通讯录导入客户");
		items.add("手动输入客户");
		items.add("新建公司");
		items.add("取消");
		final CharSequence[] finalItems = items
				.toArray(new CharSequence[items.size()]);
		DialogHelper.createTitledDialog(this, "").setItems(finalItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence item = finalItems[which];
				if (item.equals("手机通讯录导入客户"))
					ActivityLauncher.openCrmImportContacts(
							CrmCustomerListActivity.this, CrmImportContactCustomerActivity.TYPE_CUSTOMER);
				else if (item.equals("手动输入客户"))
					ActivityLauncher.openCrmCreateCustomerWithId(
							CrmCustomerListActivity.this, "");
				else if (item.equals("名片扫描")) {
					// card scanning has no action in this menu
				} else if (item.equals("新建公司")) {
					ActivityLauncher.openCrmCreateCompany(
							CrmCustomerListActivity.this, null);
				}
			}

		}).create().show();
	}
	/**
	 * true rebuilds displayItems from data already in memory, with no fetch. false reloads the
	 * status tags through CrmConfigTask and starts a fresh LoadDataTask, whose onPostExecute
	 * refreshes the list without scrolling. onCreate and handleEvent pass false; tag and all/mine
	 * changes pass true.
	 */
	private void loadData(final boolean inBackgroud) {
		if (inBackgroud)
			this.refreshList(inBackgroud);
		else {
			CrmConfigTask.load(CrmConfigTask.TYPE_CUSTOMER_STATUS,new CrmConfigTask.ConfigCallback(){

				@Override
				public void onConfigResult(boolean ok, Object tags) {
					if (ok) {
						// Rebuilds the tag list in fixed order: search, all, by-company, the three
						// recent tags, no-owner, the status header, then each status. TagAdapter
						// draws the header as a row that cannot be clicked.
						tagNames.clear();
						tagNames.add(tagSearch);
						tagNames.add(tagAll);
						tagNames.add(tagByCompany);
						tagNames.add(tagRecentContact);
						tagNames.add(tagRecentBirthday);
						tagNames.add(tagRecentProgress);
						tagNames.add(tagNoOwner);
						tagNames.add(tagCustomerStatus);

						// A null or empty config result falls back to ten built-in statuses, so
						// when ok is true the status section always has entries.
						ArrayList<String> statusList = (ArrayList<String>)tags;
						if (statusList == null)
							statusList = new ArrayList<String>();
						if (statusList.size()==0){
							statusList.add("尚未联系");
							statusList.add("初步沟通");
							statusList.add("见面拜访");
							statusList.add("确定意向");
							statusList.add("询价报价");
							statusList.add("需求分析");
							statusList.add("签约成交");
							statusList.add("售后服务");
							statusList.add("流失客户");
							statusList.add("不确定");
						}
						for (String tag : statusList)
							tagNames.add(tag);
						tagAdapter.notifyDataSetChanged();
					}
				}
				
			});
			
			// Cancelling the previous task keeps two loads from overwriting customers and
			// companies in turn; a cancelled AsyncTask runs onCancelled instead of onPostExecute.
			if (loadDataTask != null) {
				loadDataTask.cancel(true);
				loadDataTask = null;
			}
			loadDataTask = new LoadDataTask(inBackgroud);
			loadDataTask.execute();
		}
	}
	/**
	 * Selects the first row whose first_char equals the letter and shows the letter popup through
	 * handler. If no row matches, the list stays put and no popup appears. It scans displayItems,
	 * so it follows whatever filter is active.
	 */
	public void scrollToLetter(String letter) {
		for (int i = 0; i < displayItems.size(); ++i) {
			Object item = displayItems.get(i);
			String charToMatch = "";
			if (item instanceof CustomerItemContent)
				charToMatch = ((CustomerItemContent) item).getFirst_char();
			else if (item instanceof CrmCompanyItemContent)
				charToMatch = ((CrmCompanyItemContent) item).getFirst_char();
			if (charToMatch.equals(letter)) {
				contactList.setSelection(i);
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = letter;
				handler.sendMessage(msg);
				break;
			}
		}
	}

	@Override
	public void onCurrentUserChanged(boolean forceRefresh) {
		// In the search tag, search again with the current box text so the results reflect the
		// changed user, then refresh CRM data if the last refresh is over five minutes old.
		if (tagSearch.equals(currentTag)) {
			String searchText = contactSearchEdit.getText().toString().trim();
			filterBySearch(searchText);
		}
		this.refreshIfStale();
	}

	/**
	 * Builds sorted, annotated copies of the data on a background thread. The activity's customers
	 * and companies lists are replaced only on the main thread in onPostExecute.
	 */
	private class LoadDataTask extends AsyncTask {
		private boolean refreshAfterLoad;
		/**
		 * Filled only by doInBackground, then copied into the activity lists by onPostExecute.
		 */
		private ArrayList<CustomerItemContent> loadedCustomers = new ArrayList<CustomerItemContent>();
		private ArrayList<CrmCompanyItemContent> loadedCompanies = new ArrayList<CrmCompanyItemContent>();

		public LoadDataTask(boolean refreshAfterLoad) {
			this.refreshAfterLoad = refreshAfterLoad;
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			ArrayList<CustomerItemContent> customers = loadedCustomers;
			ArrayList<CrmCompanyItemContent> companies = loadedCompanies;
			
			Log.e("crmdebug", "0");
			
			// A null customer list is skipped; the getCrmCompanies result is added as returned.
			if(GroupDataService.getInstance().getCustomers()!=null)
				customers.addAll(GroupDataService.getInstance().getCustomers());
			companies.addAll(GroupDataService.getInstance().getCrmCompanies());
			
			// The comparator is built from currentTag, so the row order reflects the tag current
			// when the task ran; loadData(true) reuses that order without sorting again.
			Collections.sort(customers, new CustomerCompartor(currentTag));
			Collections.sort(companies, new CrmCompanyItemContent());

			// Stores the upper-cased pinyin of the title's first character, so substring(0, 1)
			// needs a non-empty title. It also gives the map an empty list for each company id
			// before customers are sorted into it.
			for (CrmCompanyItemContent company : companies) {
				company.setPinyin(PinyinUtils.toPinyin(company.getTitle().substring(0, 1)).toUpperCase());
				customersByCompany.put(company.getId(),
						new ArrayList<CustomerItemContent>());
			}
			
			// Customer names likewise need at least one character. Customers whose company id has
			// no map entry are left out of the map.
			for (CustomerItemContent customer : customers) {
				customer.setPinyin(PinyinUtils.toPinyin(
						customer.getName().substring(0, 1)).toUpperCase());
				
				ArrayList<CustomerItemContent> companyCustomers = customersByCompany
						.get(customer.getCustomer_com_id());
				if (companyCustomers != null)
					companyCustomers.add(customer);
			}
			// Responsible lines are reset and then rebuilt only after every customer has been
			// placed, because getResponsibleNames reads the finished lists.
			for (CrmCompanyItemContent company : companies)
				company.respons_customer = "";
			for (CrmCompanyItemContent company : companies)
				company.respons_customer = getResponsibleNames(company.getId());

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread: publishes the loaded copies, rebuilds rows from the search
			// text or from the tag, and hides the loading view.
			Log.e("crmdebug", "1");
			customers.clear();
			customers.addAll(loadedCustomers);
			companies.clear();
			companies.addAll(loadedCompanies);
			if (tagSearch.equals(currentTag))
				filterBySearch(contactSearchEdit.getText().toString().trim());
			else
				refreshList(refreshAfterLoad);
			loadDataTask = null;
			loadingView.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

	}
	/**
	 * A repeated selection is ignored. The search tag switches to search mode and hides the
	 * sidebar. Any other tag sets the header, returns to tag mode, rebuilds from loaded data
	 * scrolled to the top, and applies the sidebar rules of updateSidebarVisibility.
	 */
	public void onTagSelected(String tagName) {
		if (tagName.equals(currentTag))
			return;
		currentTag = tagName;

		if (tagName.equals(tagSearch)) {
			// Redraws the left list so the highlight moves to the search row.
			tagAdapter.notifyDataSetChanged();
			switchListMode(MODE_SEARCH);
			contactSidebar.setVisibility(View.INVISIBLE);
		} else {
			if (currentTag.equals(tagNoOwner))
				contactHeadRoot.setVisibility(View.GONE);
			else
				contactHeadRoot.setVisibility(View.VISIBLE);
			switchListMode(TYPE_TAG_MINE);
			loadData(true);

			if (currentTag.equals(tagAll) || currentTag.equals(tagByCompany)
					|| currentTag.equals(tagNoOwner) || isSidebarTag(currentTag))
				contactSidebar.setVisibility(View.VISIBLE);
			else
				contactSidebar.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Rebuilds displayItems for the current tag and the all/mine toggle. By-company lists
	 * companies, and mine keeps only those with a non-empty responsible line. Other tags go
	 * through filterCustomersByTag, where no-owner ignores the toggle and mine keeps customers the
	 * current user manages. Both adapters are notified because the tag highlight depends on
	 * currentTag.
	 */
	private void refreshList(boolean showToTop) {
		displayItems.clear();
		if (currentTag.equals(tagByCompany)) {
			if (tagType == MODE_DEFAULT)
				displayItems.addAll(companies);
			else {
				for (CrmCompanyItemContent company : companies) {
					if (!company.respons_customer.equals(""))
						displayItems.add(company);
				}
			}
		} else {
			ArrayList<CustomerItemContent> filteredCustomers = filterCustomersByTag();
			if (currentTag.equals(tagNoOwner))
				displayItems.addAll(filteredCustomers);
			else {
				if (tagType == MODE_DEFAULT)
					displayItems.addAll(filteredCustomers);
				else {
					for (CustomerItemContent customer : filteredCustomers) {
						if (customer.isCustomerManager(currentUser.getId()))
							displayItems.add(customer);
					}
				}
			}
		}
		contactAdapter.notifyDataSetChanged();
		tagAdapter.notifyDataSetChanged();
		if (showToTop)
			contactList.setSelection(0);
		
		if(displayItems.isEmpty())
			emptyHint.show();
		else
			emptyHint.hide();
	}
	/**
	 * Builds a new ContactsManager on topActivity for each export, then offers mine or all; the
	 * choice is matched by label text.
	 */
	public void showExportDialog() {
		exportHelper = new ContactsManager(GroupsBaseActivity.topActivity);
		ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		items.add("将我负责客户导出到手机通讯录");
		items.add("将全部客户导出到手机通讯录");
		final CharSequence[] finalItems = items
				.toArray(new CharSequence[items.size()]);
		DialogHelper.createTitledDialog(this, "").setItems(finalItems, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence item = finalItems[which];
				if (item.equals("将全部客户导出到手机通讯录")) {
					new ExportTask("导出全部").execute();
				} else if (item.equals("将我负责客户导出到手机通讯录"))
					new ExportTask("导出我负责").execute();
			}
		}).create().show();
	}
	@Override
	public void handleEvent(int event, Object data) {
		super.handleEvent(event, data);
		// Events 12 and 13 both start a full reload of status tags and customer data.
		if (event == 12) {
			loadData(false);
		}else if (event == 13) {
			loadData(false);
		}
	}

	/**
	 * Writes customers into phone contacts on a background thread behind a progress dialog. When
	 * getAllContacts returns null each chosen customer is inserted; otherwise syncContacts
	 * receives the existing contacts and the chosen customers.
	 */
	private class ExportTask extends AsyncTask {
		private String exportAction;

		public ExportTask(String action) {
			exportAction = action;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			if (exportAction.equals("导出全部")) {
				List<ContactInfo> contacts = exportHelper.getAllContacts();
				ArrayList<CustomerItemContent> customers = GroupDataService.getInstance().getCustomers();
				if (customers == null)
					customers = new ArrayList<CustomerItemContent>();
				if (contacts == null) {
					for (int i = 0; i < customers.size(); ++i)
						exportHelper.insertContact(customers.get(i));
				} else {
					exportHelper.syncContacts(contacts, customers);
				}
			} else {
				// The mine export reads GroupDataService directly, not the on-screen list, so the
				// active tag and search text do not affect it.
				ArrayList<CustomerItemContent> customers = GroupDataService.getInstance().getCustomers();
				if (customers == null)
					customers = new ArrayList<CustomerItemContent>();
				ArrayList<CustomerItemContent> filteredCustomers = new ArrayList<CustomerItemContent>();
				for (CustomerItemContent customer : customers) {
					if (customer.isCustomerManager(currentUser.getId()))
						filteredCustomers.add(customer);
				}
				List<ContactInfo> contacts = exportHelper.getAllContacts();
				if (contacts == null) {
					for (int i = 0; i < filteredCustomers.size(); ++i)
						exportHelper.insertContact(filteredCustomers.get(i));
				} else {
					exportHelper.syncContacts(contacts, filteredCustomers);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Closes the dialog opened in onPreExecute and shows the success toast once
			// doInBackground returns.
			dismissProgressDialog();
			GroupsHelper.showToast("导出成功", 10);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			showSubmittingDialog();
			super.onPreExecute();
		}

	}
	/**
	 * Renders tagNames. The status header row gets smaller grey text and no click listener. Every
	 * other row shows whether it equals currentTag through its background, text color and left or
	 * right marker, and a click calls onTagSelected.
	 */
	public class TagAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tagNames.size();
		}

		@Override
		public Object getItem(int position) {
			return tagNames.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TagViewHolder holder;
			if (convertView == null) {
				convertView = CrmCustomerListActivity.this.getLayoutInflater().inflate(
						R.layout.listarray_crm_customer_tag, null);
				holder = new TagViewHolder();
				holder.rootView = (RelativeLayout) convertView
						.findViewById(R.id.tag_root);
				holder.tagNameView = (TextView) convertView
						.findViewById(R.id.tag_name);
				holder.leftSelectImg = (ImageView) convertView
						.findViewById(R.id.tag_select_img_left);
				holder.rightSelectImg = (ImageView) convertView
						.findViewById(R.id.tag_select_img_right);
				convertView.setTag(holder);
			} else {
				holder = (TagViewHolder) convertView.getTag();
			}

			final String tagName = (String) getItem(position);
			holder.tagNameView.setText(tagName);

			if (tagName.equals("客户状态")) {
				// The listener is set to null because a recycled convertView may come from a
				// clickable row.
				holder.rootView.setOnClickListener(null);
				holder.leftSelectImg.setVisibility(View.INVISIBLE);
				holder.rightSelectImg.setVisibility(View.INVISIBLE);
				holder.tagNameView.setTextColor(0xff6a6e71);
				holder.tagNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			} else {
				// Set on every selectable row to undo the 12dip header size a recycled view may
				// still carry.
				holder.tagNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				if (currentTag.equals(tagName)) {
					holder.rootView.setBackgroundColor(0xffffffff);
					holder.leftSelectImg.setVisibility(View.VISIBLE);
					holder.rightSelectImg.setVisibility(View.INVISIBLE);
					holder.tagNameView.setTextColor(0xff3fa9f5);
					holder.rootView.setBackgroundColor(0xffffffff);
				} else {
					holder.rootView.setBackgroundColor(0xfff4f4f4);
					holder.tagNameView
							.setTextColor(0xff3b3c3e);
					holder.leftSelectImg.setVisibility(View.INVISIBLE);
					holder.rightSelectImg.setVisibility(View.VISIBLE);
				}

				holder.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onTagSelected(tagName);
					}

				});
			}

			return convertView;
		}

		public class TagViewHolder {
			RelativeLayout rootView;
			TextView tagNameView;
			ImageView leftSelectImg;
			ImageView rightSelectImg;
		}

	}

	/**
	 * Renders displayItems with one row layout for both customers and companies; the holder caches
	 * view lookups for recycled rows.
	 */
	public class CustomerListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return displayItems.size();
		}

		@Override
		public Object getItem(int position) {
			return displayItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomerViewHolder holder;
			if (convertView == null) {
				convertView = CrmCustomerListActivity.this.getLayoutInflater().inflate(
						R.layout.listarray_crm_customer_item, null);
				holder = new CustomerViewHolder();
				holder.rootView = (RelativeLayout) convertView
						.findViewById(R.id.customer_root);
				holder.avatarView = (CircleAvatar) convertView
						.findViewById(R.id.avatar);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.infoView = (TextView) convertView.findViewById(R.id.info);
				holder.stateView = (TextView) convertView
						.findViewById(R.id.state);
				holder.birthdayIcon = (ImageView) convertView
						.findViewById(R.id.pic_birthday);
				convertView.setTag(holder);
			} else {
				holder = (CustomerViewHolder) convertView.getTag();
			}

			Object item = getItem(position);
			if (item instanceof CustomerItemContent) {

				final CustomerItemContent customer = (CustomerItemContent) item;
				holder.nameView.setText(customer.getName());
				// Reset first because rows are recycled; the birthday branch below turns the icon
				// back on.
				holder.birthdayIcon.setVisibility(View.GONE);

				if (currentTag.equals(tagRecentBirthday)) {
					// Under the recent-birthday tag, fewer than 7 days to the birthday shows the
					// icon and a day count, so 0, 1 and 3 give "今天", "明天" and "3天后", while 10
					// shows the formatted date. An empty birthday clears the text and hides the
					// icon but keeps its space.
					if (!customer.getBirthday().equals("")) {
						int nDiffDays = GroupsHelper
								.getDaysUntilAnniversary(customer.getBirthday());
						if (nDiffDays < 7) {
							holder.birthdayIcon.setVisibility(View.VISIBLE);
							if (nDiffDays == 0) {
								holder.infoView.setText("今天");
							} else if (nDiffDays == 1) {
								holder.infoView.setText("明天");
							} else {
								holder.infoView.setText(nDiffDays + "天后");
							}
						} else {
							holder.birthdayIcon.setVisibility(View.GONE);
							holder.infoView.setText(GroupsHelper.formatBirthday(customer
									.getBirthday()));
						}
					} else {
						holder.infoView.setText("");
						holder.birthdayIcon.setVisibility(View.INVISIBLE);
					}
				} else if (currentTag.equals(tagRecentProgress)) {
					// The recent-progress and recent-contact tags show their formatted timestamp,
					// or empty text when it is null or blank; other tags show the customer's
					// company name.
					if (customer.getStatus_change_time() == null || customer.getStatus_change_time().equals("")) {
						holder.infoView.setText("");
					} else if (customer.getStatus_change_time() != null) {
						holder.infoView.setText(GroupsHelper.formatDateSmart(customer
								.getStatus_change_time()));
					}
				} else if (currentTag.equals(tagRecentContact)) {
					if (customer.getLatest_wr_time() == null || customer.getLatest_wr_time().equals("")) {
						holder.infoView.setText("");
					} else if (customer.getLatest_wr_time() != null) {
						holder.infoView.setText(GroupsHelper.formatDateSmart(customer
								.getLatest_wr_time()));
					}
				} else
					holder.infoView.setText(customer.getShowCompanyname());

				holder.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openCrmCustomerDetail(
								CrmCustomerListActivity.this, customer.getId());
					}

				});
				// The status badge is hidden when status_str is null and reset on every bind,
				// because rows are recycled.
				String statusStr = customer.getStatus_str();
				if (statusStr == null)
					holder.stateView.setVisibility(View.GONE);
				else {
					holder.stateView.setVisibility(View.VISIBLE);
					holder.stateView.setText(statusStr);
				}
			} else if (item instanceof CrmCompanyItemContent) {

				// Company rows show the title and the responsible line, with no icon or badge; a
				// click opens company detail.
				final CrmCompanyItemContent company = (CrmCompanyItemContent) item;
				holder.nameView.setText(company.getTitle());
				holder.birthdayIcon.setVisibility(View.GONE);
				holder.stateView.setVisibility(View.GONE);
				holder.infoView.setText(company.respons_customer);
				holder.rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openCrmCompanyDetail(
								CrmCustomerListActivity.this, company.getId());
					}

				});
			}

			return convertView;
		}

		public class CustomerViewHolder {
			RelativeLayout rootView;
			CircleAvatar avatarView;
			TextView nameView;
			TextView stateView;
			TextView infoView;
			ImageView birthdayIcon;
		}

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_customer_list);
		currentTag = getIntent().getStringExtra(
				"INTENT_CUSTOMER_OPERATE_TYPE_KEY");
		if (currentTag == null || currentTag.equals(""))
			currentTag = tagAll;

		initViews();
		updateTagTypeButtons();
		updateSidebarVisibility(currentTag);
		loadData(false);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 62 with RESULT_OK carries the card photo path, which goes to recognition.
		if (requestCode == 62
				&& resultCode == RESULT_OK){
			String cardCameraPath = data.getStringExtra("INTENT_CARD_CAMERA_PATH_KEY");
			importBusinessCard(cardCameraPath);			
		}
	}
	/**
	 * Recognizes a card image, fills a new CustomerItemContent with empty email, phone and file
	 * lists, and opens the create-customer screen with it; a failed scan shows a toast.
	 */
	private void importBusinessCard(String businessCardPath) {
		BusinessCardScanner scanner = new BusinessCardScanner(this);
		scanner.recognizeFile(businessCardPath, new BusinessCardScanner.ScanCallback() {
			@Override
			public void onScanFailed() {
				GroupsHelper.showToast("名片识别失败", 10);
			}

			@Override
			public void onScanSuccess(String filePath,
					List<BCR_Service.b_2> results) {
				CustomerItemContent customer = new CustomerItemContent();
				customer.setEmails(new ArrayList<String>());
				customer.setPhones(new ArrayList<String>());
				customer.setFiles(new ArrayList<FileItemContent>());

				// A field whose b() equals the name label sets the name from a(). Phone labels add
				// a() to phones, the email label adds it to emails, and company and title values
				// are appended with a trailing space to the current company_name and position.
				for (BCR_Service.b_2 field:results){
					if (field.b().equals("姓名"))
						customer.setName(field.a());
					else if (field.b().equals("手机")|| field.b().equals("电话"))
						customer.getPhones().add(field.a());
					else if (field.b().equals("邮件"))
						customer.getEmails().add(field.a());
					else if (field.b().equals("公司"))                       
						customer.setCompany_name(customer.getCompany_name()+field.a()+" ");
					else if (field.b().equals("职称"))
						customer.setPosition(customer.getPosition() + field.a()+" ");
				}
				// The scanned image path is attached as a file entry, so the create screen
				// receives it with the recognized fields.
				FileItemContent cardFile = new FileItemContent();
				cardFile.setFile_path(filePath);
				cardFile.setType("1");
				customer.getFiles().add(cardFile);
				customer.setSource_type("2");
				customer.setIs_top_leaders_visible("on");
				ActivityLauncher.openCrmCreateCustomer(
						CrmCustomerListActivity.this, customer);
			}
		});
	}
}
