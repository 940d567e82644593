/*
 * Shows a company's CRM detail: a header with logo, title and category, then one list holding
 * customers and sales opportunities under section headings. loadCompany fetches everything through
 * TargetQueryTask, saves the company in GroupDataService, resets paging and rebuilds items. The
 * footer calls loadMoreOpportunities, which appends later pages from PagedTextQueryTask. items
 * mixes String markers, CustomerItemContent and SalesOpportunityContent, and CompanyDetailAdapter
 * picks each row's layout from the runtime type of its entry. onActivityResult either puts an
 * edited company into the header or reloads the whole screen.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CrmCompanyDetailContent;
import com.jalvenix.content.CrmCustomerCompanyDetailContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.jalvenix.content.SalesOpportunityListContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.PagedTextQueryTask;
import com.jalvenix.task.TargetQueryTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CrmCompanyDetailActivity extends GroupsBaseActivity {
	/**
	 * getItemViewType matches this marker to draw the new-customer row instead of a heading; the
	 * other two markers are displayed as heading text.
	 */
	private static final String NEW_CUSTOMER_SECTION_MARKER = "SECTION_NEW_CUSTOMER";
	private static final String CUSTOMER_SECTION_MARKER = "客户";
	private static final String OPPORTUNITY_SECTION_MARKER = "销售机会";
	
	/**
	 * buildItems fills it in this order: customer heading, customers, new-customer row,
	 * opportunity heading, opportunities. Later pages go on the end, after the opportunities.
	 */
	private ArrayList<Object> items = new ArrayList<Object>();
	
	private ListView companyList;
	private LoadingView loadingView;
	
	private LoadMoreFooter loadMoreHelper;
	/**
	 * Last page loaded successfully. A request asks for pageNo + 1 and the counter moves only on
	 * success, so a failed request is retried for the same page.
	 */
	private int pageNo = 1;
	/**
	 * Non-null while a page request is running; it blocks a second request until the first one
	 * answers.
	 */
	private PagedTextQueryTask loadMoreTask = null;
	
	private String companyId = "";
	private CrmCompanyDetailContent company = null;
	private CompanyDetailAdapter companyAdapter;
	private RelativeLayout companyInfoRoot;
	private CircleAvatar avatar;
	private TextView nameView;
	private TextView industryView;
	
	
	private void loadMoreOpportunities(){
		// Taps on the footer while a request is running are ignored.
		if (loadMoreTask == null){
			loadMoreTask = new PagedTextQueryTask(companyId, pageNo + 1);
			loadMoreTask.setListener(new TaskListener() {
				
				@Override
				public void onStart() {
					loadMoreHelper.showLoading();
				}
				
				@Override
				public void onResult(BaseContent result) {
					// Cleared before the response check, so both success and failure allow the
					// next request.
					loadMoreTask = null;
					if (GroupsHelper.checkResponse(result, CrmCompanyDetailActivity.this, false)){
						SalesOpportunityListContent content = (SalesOpportunityListContent)result;
						// A page with fewer than 20 entries is taken as the last one: 15 results
						// switch the footer to idle, while 20 keep the load-more option.
						if (content.getData().size() < 20){
							loadMoreHelper.showIdle();
						} else {
							loadMoreHelper.showLoadMore();
						}
						
						pageNo++;
						
						// Appended after the opportunity section, the last part of items, so the
						// new entries show up as opportunity rows.
						items.addAll(content.getData());
						
						companyAdapter.notifyDataSetChanged();
					} else {
						// On a failed response the footer goes back to load-more so the user can
						// try again.
						loadMoreHelper.showLoadMore();
					}
				}
			});
			loadMoreTask.executeTask();
		}
	}
	
	/**
	 * Both headings and the new-customer row are added even when a list is null or empty, so they
	 * always appear.
	 */
	private void buildItems(CrmCustomerCompanyDetailContent content){
		items.clear();
		items.add(CUSTOMER_SECTION_MARKER);
		
		if (content.getData().getCustomers() != null && !content.getData().getCustomers().isEmpty()){
			items.addAll(content.getData().getCustomers());
		}
		
		items.add(NEW_CUSTOMER_SECTION_MARKER);
		items.add(OPPORTUNITY_SECTION_MARKER);
		
		if (content.getData().getSale_chance_list() != null && !content.getData().getSale_chance_list().isEmpty()){
			items.addAll(content.getData().getSale_chance_list());
		}
	}
	
	private void loadCompany(){
		NetTask task = new TargetQueryTask(companyId);
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				// The full-screen loading view appears only on the first load; a reload keeps the
				// current list on screen.
				if (company == null){
					loadingView.setVisibility(View.VISIBLE);
					companyList.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onResult(BaseContent result) {
				if (GroupsHelper.checkResponse(result, CrmCompanyDetailActivity.this, false)){
					
					loadingView.setVisibility(View.GONE);
					companyList.setVisibility(View.VISIBLE);
					
					CrmCustomerCompanyDetailContent content = (CrmCustomerCompanyDetailContent)result;
					// Must be set before buildItems and refreshHeader run, since the header and
					// the new-customer row read it.
					company = content.getData().getCom_info();
					
					GroupDataService.getInstance().saveCrmCompany(company.getId(), company.getTitle(), company.getAlias());
					
					// A full reload restarts paging. The first page uses the same rule of 20
					// entries to decide whether the footer offers more.
					pageNo = 1;
					
					if (content.getData().getSale_chance_list() != null && content.getData().getSale_chance_list().size() >= 20){
						loadMoreHelper.showLoadMore();
					} else {
						loadMoreHelper.showIdle();
					}
					
					buildItems(content);
					
					refreshHeader();
					
				} else {
					// A failed response closes the screen, on a reload as well as on the first
					// load.
					finish();
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * Requires company to be non-null. It also notifies the adapter, so the list rows are redrawn
	 * together with the header.
	 */
	private void refreshHeader(){
		companyAdapter.notifyDataSetChanged();
		
		ImageLoader.getInstance().displayDisk(company.getLogo(), avatar, DefaultBitmaps.getGroupDefaultHead(), imageCache);
		nameView.setText(company.getTitle());
		industryView.setText(company.getCategory());
		companyInfoRoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener reads the company field when the click happens, so it opens
				// whatever company is set at that moment.
				ActivityLauncher.openCrmCompanyInfo(CrmCompanyDetailActivity.this, company);
			}
		});
	}
	
	private void initViews(){
		((LinearLayout) findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((TextView) findViewById(R.id.groups_titlebar_left_text)).setText("公司");
		
		companyList = (ListView) findViewById(R.id.company_list);
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		
		// Added before setAdapter, as older Android versions require. Header views come before the
		// adapter's rows.
		View header = getLayoutInflater().inflate(R.layout.head_crm_company_detail, null);
		companyList.addHeaderView(header);
		
		companyInfoRoot = (RelativeLayout) header.findViewById(R.id.company_info_root);
		avatar = (CircleAvatar) header.findViewById(R.id.company_avatar);
		nameView = (TextView) header.findViewById(R.id.company_name);
		industryView = (TextView) header.findViewById(R.id.company_industry);
		
		// The footer's click is the only trigger for loading the next page.
		loadMoreHelper = new LoadMoreFooter(CrmCompanyDetailActivity.this, companyList, new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMoreOpportunities();
			}
		});
		
		companyAdapter = new CompanyDetailAdapter();
		companyList.setAdapter(companyAdapter);
	}
	
	@Override
	public void onCurrentUserChanged(boolean imChanged) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 66 brings back a company object that replaces the header data without a
		// network call. Code 74 reloads the whole screen.
		if (requestCode == 66 && resultCode == RESULT_OK){
			CrmCompanyDetailContent content = (CrmCompanyDetailContent) data.getSerializableExtra("INTENT_CRM_COMPANY_CONTENT_KEY");
			company = content;
			refreshHeader();
		} else if (requestCode == 74 && resultCode == RESULT_OK){
			loadCompany();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_company_detail);
		// Both loadCompany and the page requests query by this id, so it is read before either one
		// runs.
		companyId = getIntent().getStringExtra("INTENT_CRM_COMPANY_ID_KEY");
		initViews();
		loadCompany();
	}
	
	public class CompanyDetailAdapter extends BaseAdapter{

		/**
		 * getItemViewType returns these codes. ListView only passes back a convertView of the same
		 * type, so each builder can take the shared holder from the tag and find its own fields
		 * filled in.
		 */
		private static final int TYPE_SECTION = 0;
		private static final int TYPE_CUSTOMER = 1;
		private static final int TYPE_NEW_CUSTOMER = 2;
		private static final int TYPE_OPPORTUNITY = 3;
		private static final int TYPE_OTHER = 4;
		
		
		private View 	buildSectionView(int position, View convertView){
			CompanyViewHolder holder;
			View rootView;
			if (convertView == null) {
				rootView = getLayoutInflater().inflate(R.layout.listarray_crm_company_section, null);
				holder = new CompanyViewHolder();
				
				holder.sectionText = (TextView) rootView.findViewById(R.id.section_text);
				
				rootView.setTag(holder);
			} else {
				rootView = convertView;
				holder = (CompanyViewHolder) convertView.getTag();
			}
			
			String section = (String) getItem(position);
		
			holder.sectionText.setText(section);
			
			
			return rootView;
		}
		
		private	View	buildNewCustomerView(int position, View convertView){
			CompanyViewHolder holder;
			View rootView;
			if (convertView == null) {
				rootView = getLayoutInflater().inflate(R.layout.listarray_crm_company_new_customer, null);
				holder = new CompanyViewHolder();
				holder.sectionRoot = (LinearLayout) rootView.findViewById(R.id.section_root);
				rootView.setTag(holder);
			} else {
				rootView = convertView;
				holder = (CompanyViewHolder) convertView.getTag();
			}
			
			
			// Creation opens only when showCrmExpireDialog returns true. The new customer comes
			// prefilled with this company's id and title, source type "1" and the leaders-visible
			// flag "on".
			holder.sectionRoot.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    if(GroupsHelper.showCrmExpireDialog(CrmCompanyDetailActivity.this, "")) {
                        CustomerListContent.CustomerItemContent item = new CustomerListContent.CustomerItemContent();

                        item.setCustomer_com_id(company.getId());
                        item.setCompany_name(company.getTitle());
                        item.setSource_type("1");
                        item.setIs_top_leaders_visible("on");

                        ActivityLauncher.openCrmCreateCustomer(CrmCompanyDetailActivity.this, item);
                    }
				}
			});
			
			return rootView;
		}
		
		
		private View 	buildCustomerView(int position, View convertView){
			CompanyViewHolder holder;
			View rootView;
			if (convertView == null) {
				rootView = getLayoutInflater().inflate(R.layout.listarray_crm_company_customer, null);
				holder = new CompanyViewHolder();
				
				holder.customerRoot = (RelativeLayout) rootView.findViewById(R.id.customer_root);
				holder.customerAvatar = (CircleAvatar) rootView.findViewById(R.id.customer_avatar);
				holder.customerName = (TextView) rootView.findViewById(R.id.customer_name);
				holder.customerOwner = (TextView) rootView.findViewById(R.id.customer_owner);
				
				rootView.setTag(holder);
			} else {
				rootView = convertView;
				holder = (CompanyViewHolder) convertView.getTag();
			}
			
			final CustomerItemContent customer = (CustomerItemContent) getItem(position);
		
			holder.customerName.setText(customer.getName());
			// An empty id marks a customer the user may not open. The row gets a placeholder
			// avatar, and its click listener is removed, which also drops any listener left from a
			// recycled row.
			if (customer.getId().equals("")) {
                // 无权访问这个客户
                holder.customerAvatar.setImageResource(R.drawable.avatar_no_visible);
                holder.customerRoot.setOnClickListener(null);
            } else {
                ImageLoader.getInstance().displayDisk(customer.getAvatar(), holder.customerAvatar, DefaultBitmaps.getAvatarNull(), imageCache);

                holder.customerRoot.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.openCrmCustomerDetail(CrmCompanyDetailActivity.this, customer.getId());
                    }
                });
            }
			holder.customerOwner.setText(GroupsHelper.getUserNames(customer.getOwner_uids()));
			
			return rootView;
		}
		
		public View buildOpportunityView(int position, View convertView) {
			CompanyViewHolder holder;
			View rootView;
			if (convertView == null) {
				holder = new CompanyViewHolder();
				rootView = getLayoutInflater().inflate(R.layout.listarray_sales_opportunity_item, null);
				holder.opportunityName = (TextView) rootView.findViewById(R.id.sales_opportunity_name);
				holder.opportunityCustomer = (TextView) rootView.findViewById(R.id.sales_opportunity_customer);
				holder.opportunityStatusText = (TextView) rootView.findViewById(R.id.sales_opportunity_status_text);
				holder.opportunityStatusMoney = (TextView) rootView.findViewById(R.id.sales_opportunity_status_money);
				holder.opportunityStateImage = (ImageView) rootView.findViewById(R.id.sales_opportunity_state_img);
				holder.opportunityItemRoot = (RelativeLayout) rootView.findViewById(R.id.sales_opportunity_item_root);
				rootView.setTag(holder);
			} else {
				rootView = convertView;
				holder = (CompanyViewHolder) convertView.getTag();
			}
			
			final SalesOpportunityContent opportunity = (SalesOpportunityContent) getItem(position);
			
			holder.opportunityItemRoot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCrmSalesOpportunityDetail(CrmCompanyDetailActivity.this, opportunity.getId());
				}
			});
						
			holder.opportunityName.setText(opportunity.getName());
			// The customer is looked up in GroupDataService's cache. Name "A" with company "B"
			// shows "A-B", and an empty company shows just "A". If the customer is not found, the
			// no-permission text is shown.
			CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(opportunity.getCustomer_id());
			String customerName = "";
			if(customer != null) {
				customerName = customer.getShowCompanyname().equals("") ? customer.getName() : customer.getName() + "-" + customer.getShowCompanyname();
			} else {
				customerName = "无权限客户";
			}
			
			holder.opportunityCustomer.setText(customerName);
			String statusText = "";
			String statusMoney = "";
			
			// Hidden first so a recycled row never keeps the image. Lost opportunities (is_miss
			// "1") show the lost text and the estimated sum. Otherwise, with phase key "K" and
			// value "60", the row shows "K 60%" and the estimated sum. Only a value of exactly
			// "100" switches to the real deal sum and shows the image. With no phase key, both
			// texts stay empty.
			holder.opportunityStateImage.setVisibility(View.GONE);
			if(opportunity.getIs_miss().equals("1")) {
				statusMoney = "金额 " + GroupsHelper.formatNumber(opportunity.getEstimated_deal_sum(), 2);
				holder.opportunityStateImage.setVisibility(View.GONE);
				statusText = "机会流失";
			} else if(!opportunity.getSale_phase_key().equals("")) {
				statusText = opportunity.getSale_phase_key() + " " + opportunity.getSale_phase_value() + "%"; 
				if(opportunity.getSale_phase_value().equals("100") && !opportunity.getIs_miss().equals("1")) {
					statusMoney = "金额 " + GroupsHelper.formatNumber(opportunity.getReal_deal_sum(), 2);
					holder.opportunityStateImage.setVisibility(View.VISIBLE);
				} else {
					statusMoney = "金额 " + GroupsHelper.formatNumber(opportunity.getEstimated_deal_sum(), 2);
					holder.opportunityStateImage.setVisibility(View.GONE);
				}
			}
			
			holder.opportunityStatusMoney.setText(statusMoney);
			holder.opportunityStatusText.setText(statusText);
			
			return rootView;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Sends each position to the builder for its type; a TYPE_OTHER entry has no builder.
			int type = getItemViewType(position);
			
			if (type == TYPE_SECTION){
				return buildSectionView(position, convertView);
			} else if (type == TYPE_CUSTOMER){
				return buildCustomerView(position, convertView);
			} else if (type == TYPE_NEW_CUSTOMER){
				return buildNewCustomerView(position, convertView);
			} else if (type == TYPE_OPPORTUNITY){
				return buildOpportunityView(position, convertView);
			}
			
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			// Classified by runtime type. A String is a heading unless it equals
			// NEW_CUSTOMER_SECTION_MARKER, and any other class falls to TYPE_OTHER.
			Object item = getItem(position);
			if (item instanceof CustomerItemContent){
				return TYPE_CUSTOMER;
			} else if (item instanceof String){
				if (((String) item).equals(NEW_CUSTOMER_SECTION_MARKER)){
					return TYPE_NEW_CUSTOMER;
				}
				
				return TYPE_SECTION;
			} else if (item instanceof SalesOpportunityContent){
				return TYPE_OPPORTUNITY;
			}
			return TYPE_OTHER;
		}
		
		
		/**
		 * One holder class serves every row layout. Each builder fills only the fields of its own
		 * layout and leaves the rest null.
		 */
		class CompanyViewHolder{
			
			TextView	sectionText;
			LinearLayout sectionRoot;
			
			RelativeLayout 	customerRoot;
			CircleAvatar	customerAvatar;
			TextView	customerName;
			TextView	customerOwner;
			
			// 未使用
			RelativeLayout placeholderRoot;
			
				TextView placeholderTextA;
				TextView placeholderTextB;
				
				
				
				
				
				//销售机会列表中会用到的
				TextView		opportunityName;
				TextView		opportunityCustomer;
				ImageView		opportunityStateImage;
				TextView		opportunityStatusText;
				TextView		opportunityStatusMoney;
				RelativeLayout 	opportunityItemRoot;
				
				// 未使用
				TextView	placeholderTextC;
				TextView	placeholderTextD;
			
			
		}
	}
}
