/*
 * Shows the signed-in user's CRM customers, or another user's when an id is passed in, as a list
 * grouped into letter sections by the pinyin spelling of each name, with a search overlay on top,
 * and returns what the user picks to the caller. onCreate reads the operate type, another user's
 * id and earlier choices from the intent. initViews must then run before loadCustomers, because
 * loading refreshes both adapters. loadCustomers fills the sectioned table and sets the
 * allCustomers search pool, and filterCustomers narrows that pool into displayedCustomers for the
 * search list. A tap opens a detail screen, returns one customer id, or toggles an entry in
 * selectedMembers or selectedCustomers, which the submit methods put into the result intent.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.text.CharKind;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PinyinUtils;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.content.ConferrenceMemberContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.EmptyListHintView;
import com.jalvenix.custom.UITableView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CrmUserCustomerListActivity extends GroupsBaseActivity
{
	/**
	 * Label of the catch-all section for names whose spelling does not start with a letter; it is
	 * also the last entry of SECTION_KEYS, so that section comes after Z.
	 */
	private static final String OTHER_LABEL 								= "其他";
	/**
	 * Fixed display order of sections; loadCustomers adds a section only for keys found in
	 * sectionMap, so empty letters are skipped and a map key not listed here is not shown.
	 */
	private static String[] SECTION_KEYS									= { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", OTHER_LABEL };
	
	private CustomerSectionAdapter customerSectionAdapter;
	private CustomerAdapter customerAdapter;
	
	private RelativeLayout searchTitleBar;
	private ListView searchResultList;
	private LinearLayout cancelButton;
	private LinearLayout clearButton;
	private EditText searchEdit;
	
	private UITableView customerTable;
	private EmptyListHintView emptyHint;
	
	/**
	 * Rebuilt on each loadCustomers call: maps a section key to its customers, kept in the order
	 * they appear in customers.
	 */
	private HashMap<String, ArrayList<CustomerListContent.CustomerItemContent>> sectionMap = new HashMap<String, ArrayList<CustomerListContent.CustomerItemContent>>();
	/**--选择另一用户的客户--**/
	private String anotherUserId = "";
	/**
	 * Read from the launching intent in onCreate; loadCustomers uses the type to filter customers,
	 * and both adapters use it to decide what a tap does and whether a select icon shows.
	 */
	public static final int CUSTOMER_OPERATE_TYPE_0				= 0;				// 默认都可选择
	public static final int CUSTOMER_OPERATE_TYPE_1				= 1;				// 只能选择我管理的客户
	public static final int CUSTOMER_OPERATE_TYPE_2				= 2;				// 只能选择我跟进的客户
	public static final int CUSTOMER_OPERATE_TYPE_3				= 3;				// 查看客户
	public static final int CUSTOMER_OPERATE_TYPE_4				= 4;				// 只能选择我管理的客户，搜索全部客户
	public static final int CUSTOMER_OPERATE_TYPE_5				= 5;				// 多选会议成员
	public static final int CUSTOMER_OPERATE_TYPE_6				= 6;				// 多选客户
	
	/***用于多选选择的参数*****/
	private HashMap<String, ConferrenceMemberContent> selectedMembers = new HashMap<String, ConferrenceMemberContent>();
	/**
	 * Customers picked in type 6, keyed by customer id so each is held at most once; seeded from
	 * chosenCustomers in loadCustomers and returned by submitCustomerChoices.
	 */
	private HashMap<String, CustomerListContent.CustomerItemContent> selectedCustomers = new HashMap<String, CustomerListContent.CustomerItemContent>();
	private int operateType = 0;												// 默认为都可点击选择
	/**
	 * Customers left after the operate-type filter in loadCustomers; the sectioned table and the
	 * empty hint are driven from this list.
	 */
	private ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<CustomerListContent.CustomerItemContent>();						// 过滤的客户列表
	/**
	 * Backing list of CustomerAdapter, rebuilt by filterCustomers on every change to the search
	 * text.
	 */
	private ArrayList<CustomerListContent.CustomerItemContent> displayedCustomers = new ArrayList<CustomerListContent.CustomerItemContent>();
	/**
	 * Pool the search runs over: every customer from the service in type 4, otherwise a copy of
	 * customers, set at the end of loadCustomers.
	 */
	private ArrayList<CustomerListContent.CustomerItemContent> allCustomers = new ArrayList<CustomerListContent.CustomerItemContent>();
	
	/***已选择的客户*****/
	private ArrayList<CustomerListContent.CustomerItemContent> chosenCustomers = new ArrayList<CustomerListContent.CustomerItemContent>();
	/**
	 * Finds the views and wires their listeners; operateType must already be read because button
	 * visibility depends on it, and both adapters are created here for later methods to use.
	 */
	private void initViews()
	{
		LinearLayout leftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		
		TextView leftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftText.setText("客户");

		final LinearLayout rightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchTitleBar.setVisibility(View.VISIBLE);
				searchResultList.setVisibility(View.VISIBLE);
				
				searchEdit.requestFocus();
				GroupsHelper.focusAndShowKeyboard(CrmUserCustomerListActivity.this, searchEdit);
				filterCustomers("");
			}
		});
		// Type 6 hides the search entry point, so in that mode picks are made only from the
		// sectioned table.
		if (operateType == CUSTOMER_OPERATE_TYPE_6)
		{
			rightBtn.setVisibility(View.GONE);
		}
		else {
			rightBtn.setVisibility(View.VISIBLE);
		}

		/***多选时需要增加的菜单********/
		LinearLayout rightBtn2 = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn2);
		// Submit button: type 5 returns conference members, and any other type returns the
		// multi-selected customers.
		rightBtn2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if(operateType == CUSTOMER_OPERATE_TYPE_5)
				{
					submitConferenceMembers();
				}
				else
				{
					submitCustomerChoices();
				}
			}
		});
		// In types 5 and 6 the button keeps the visibility set in the layout; every other type
		// hides it.
		if(operateType != CUSTOMER_OPERATE_TYPE_5 && operateType != CUSTOMER_OPERATE_TYPE_6)
		{
			rightBtn2.setVisibility(View.GONE);
		}
		

		searchTitleBar = (RelativeLayout) findViewById(R.id.search_title);
		searchResultList = (ListView) findViewById(R.id.search_result_list);
		customerAdapter = new CustomerAdapter();
		searchResultList.setAdapter(customerAdapter);
		// Hides the keyboard when a finger touches the results; returning false lets the list
		// still handle the scroll or tap.
		searchResultList.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					GroupsHelper.hideKeyboard(CrmUserCustomerListActivity.this, searchEdit);
				}
				return false;
			}
		});

		clearButton = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
		// Empties the query and restores the whole pool in the results; unlike the cancel button,
		// the overlay stays open.
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchEdit.setText("");
				filterCustomers("");
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Runs on every keystroke with surrounding spaces trimmed, so a query of only
				// spaces shows the whole pool.
				filterCustomers(s.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
		cancelButton = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
		// Resets the query and closes the overlay; onKeyDown repeats the same steps for the back
		// key.
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchEdit.setText("");
				filterCustomers("");

				GroupsHelper.hideKeyboard(CrmUserCustomerListActivity.this, searchEdit);
				searchTitleBar.setVisibility(View.GONE);
				searchResultList.setVisibility(View.GONE);
			}
		});

		customerTable = (UITableView) findViewById(R.id.customer_list);
		customerSectionAdapter = new CustomerSectionAdapter();
		customerTable.setAdapter(customerSectionAdapter);
		customerTable.setSectionClass(SectionedAdapter.Section.class);
		
		emptyHint = (EmptyListHintView) findViewById(R.id.empty_hint);
	}

	/**
	 * Rebuilds displayedCustomers from allCustomers with a case-insensitive substring match on
	 * name, then on shown company name, then on each phone and email; an empty filter copies the
	 * whole pool. For example, the query "138" keeps a customer whose phones include "13800001111"
	 * even when neither name nor company contains it.
	 */
	private void filterCustomers(String filterString)
	{
		displayedCustomers.clear();
		if (filterString.equals(""))
		{
			displayedCustomers.addAll(allCustomers);
		}
		else
		{
			for (CustomerListContent.CustomerItemContent customerItem : allCustomers)
			{
				if (customerItem.getName().toLowerCase().contains(filterString.toLowerCase())
						|| customerItem.getShowCompanyname().toLowerCase().contains(filterString.toLowerCase()))
				{
					displayedCustomers.add(customerItem);
				}
				else
				{
					// Phones and emails are checked as one list, and the break after the first hit
					// keeps a customer from being added twice.
					ArrayList<String> filterPhones = new ArrayList<String>();
					if(customerItem.getPhones() != null)
					{
						filterPhones.addAll(customerItem.getPhones());
					}
					
					if(customerItem.getEmails() != null)
					{
						filterPhones.addAll(customerItem.getEmails());
					}
					
					for(String phone : filterPhones)
					{
						if(phone.toLowerCase().contains(filterString.toLowerCase()))
						{
							displayedCustomers.add(customerItem);
							break;
						}
					}
				}
			}
		}

		// Only the search list is refreshed here; the sectioned table is left as it is.
		customerAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the sectioned table from the data service: picks the source user, filters by
	 * operate type, groups names that contain filterKey into sections, sets the empty hint, and
	 * finally refreshes the search pool. onCreate passes an empty key, which every name contains.
	 */
	public void loadCustomers(String filterKey)
	{
		//初始化先表格选择后的状态
		if(chosenCustomers != null)
		{
			// Each previously chosen customer is toggled rather than set, so on the first load,
			// when selectedCustomers is empty, every one of them becomes selected; a customer
			// listed twice ends up unselected.
			for(CustomerListContent.CustomerItemContent item : chosenCustomers)
			{
				toggleCustomerSelection(item);
			}
		}
		// Old sections, cached rows, grouped lists and the filtered list are all dropped before
		// the rebuild.
		customerSectionAdapter.clearSections();
		customerTable.clearCache();
		
		sectionMap.clear();
		customers.clear();
		
		ArrayList<CustomerListContent.CustomerItemContent> tmp = new ArrayList<CustomerListContent.CustomerItemContent>();
		// A null or empty another-user id means the signed-in user's own customer list is used.
		if(anotherUserId == null || anotherUserId.equals(""))
		{
			if(GroupDataService.getInstance().getCustomers() != null)
			{
				tmp.addAll(GroupDataService.getInstance().getCustomers());
			}
		}
		else
		{
			tmp.addAll(GroupDataService.getInstance().getCustomersOfUser(anotherUserId));
		}
		// Types 0, 3 and 5 keep every customer; type 2 keeps those the current user follows; types
		// 1, 4 and 6 keep those the current user manages. Any other type value keeps none, which
		// leaves the table empty and shows the hint.
		if(operateType == CUSTOMER_OPERATE_TYPE_0 || operateType == CUSTOMER_OPERATE_TYPE_3 ||
				operateType == CUSTOMER_OPERATE_TYPE_5)
		{
			customers.addAll(tmp);
		}
		else
		{
			for(CustomerListContent.CustomerItemContent customer : tmp)
			{
				if(operateType == CUSTOMER_OPERATE_TYPE_2)
				{
					if(customer.isCustomerFollower(currentUser.getId()))
					{
						customers.add(customer);
					}
				}
				else if(operateType == CUSTOMER_OPERATE_TYPE_1 || operateType == CUSTOMER_OPERATE_TYPE_4 || operateType == CUSTOMER_OPERATE_TYPE_6)
				{
					if(customer.isCustomerManager(currentUser.getId()))
					{
						customers.add(customer);
					}
				}
			}
		}
		
		// Only names that contain filterKey, ignoring case, are grouped; customers still holds all
		// of them, and the empty hint is judged from that list.
		for (int x = 0; x < customers.size(); x++)
		{
			String name = customers.get(x).getName();
			if (name.toLowerCase().contains(filterKey.toLowerCase()))
			{
				// The first character is converted to its pinyin spelling and upper-cased, and the
				// first character of that spelling picks the section; for example, a spelling that
				// starts with "Z" goes under Z. A spelling that starts with anything but a letter
				// goes to the other section.
				String firstSpell = PinyinUtils.toPinyin(name.substring(0, 1)).toUpperCase();
				if (CharKind.isLetter(firstSpell.charAt(0)))
				{
					ArrayList<CustomerListContent.CustomerItemContent> customerItems = sectionMap.get(firstSpell);
					if (customerItems == null)
					{
						customerItems = new ArrayList<CustomerListContent.CustomerItemContent>();
						sectionMap.put(firstSpell, customerItems);
					}
					customerItems.add(customers.get(x));
				}
				else
				{
					ArrayList<CustomerListContent.CustomerItemContent> customerItems = sectionMap.get(OTHER_LABEL);
					if (customerItems == null)
					{
						customerItems = new ArrayList<CustomerListContent.CustomerItemContent>();
						sectionMap.put(OTHER_LABEL, customerItems);
					}
					customerItems.add(customers.get(x));
				}
			}
		}

		// Walking SECTION_KEYS instead of the map gives A to Z order with the other section last;
		// iterating the HashMap would give an unspecified order.
		for (int x = 0; x < SECTION_KEYS.length; x++)
		{
			if (sectionMap.containsKey(SECTION_KEYS[x]))
			{
				customerSectionAdapter.addSection(SECTION_KEYS[x], sectionMap.get(SECTION_KEYS[x]), null);
			}
		}
		// The hint follows the operate-type filter only; with a non-empty filterKey the table can
		// be empty while the hint stays hidden.
		if(customers.isEmpty())
		{
			emptyHint.show();
		}
		else
		{
			emptyHint.hide();
		}

		customerSectionAdapter.notifyDataSetChanged();
		// Scrolls back to the first row after a rebuild.
		customerTable.setSelection(0);
		/**--客户选择客户时搜索全部客户--**/
		allCustomers.clear();
		if(operateType == CUSTOMER_OPERATE_TYPE_4)
		{
			if(GroupDataService.getInstance().getCustomers() != null)
			{
				allCustomers.addAll(GroupDataService.getInstance().getCustomers());
			}
		}
		else
		{
			allCustomers.addAll(customers);
		}
	}

	/**
	 * Adapter for the search results, reading positions straight from displayedCustomers; unlike
	 * the sectioned adapter, it shows a select icon only in type 5.
	 */
	public class CustomerAdapter extends BaseAdapter
	{
		public View buildView(int position, View convertView)
		{
			final CustomerListContent.CustomerItemContent item = (CustomerListContent.CustomerItemContent) getItem(position);

			ViewHolder holder = null;
			View v = convertView;
			// A new row is inflated only when no recycled view is given; the ViewHolder kept in
			// the tag spares the view lookups when a row is reused.
			if (v == null)
			{
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.listarray_crm_user_customer_item, null);

				holder = new ViewHolder();
				holder.customerRoot = (RelativeLayout) v.findViewById(R.id.customer_root);
				holder.avatar = (CircleAvatar) v.findViewById(R.id.avatar);
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.contact = (TextView) v.findViewById(R.id.contact);
				holder.bottomDivider = (ImageView) v.findViewById(R.id.bottom_divider);
				holder.selectIcon = (ImageView) v.findViewById(R.id.select_icon);
				
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) v.getTag();
			}
			/**-----多选图标---**/
			if (operateType == CUSTOMER_OPERATE_TYPE_5)
			{
				holder.selectIcon.setVisibility(View.VISIBLE);
				if(selectedMembers.containsKey(item.getId()))
				{
					holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
				}
				else 
				{
					holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
				}
			}
			else 
			{
				holder.selectIcon.setVisibility(View.GONE);
			}
			holder.name.setText(item.getName());
			holder.contact.setText(item.getShowCompanyname());
			// A new listener is set on every bind so a recycled row acts on its current item. Type
			// 3 opens the customer's detail, type 5 toggles a conference member, and any other
			// type returns the id under INTENT_CUSTOMER_ID_KEY with RESULT_OK and closes.
			holder.customerRoot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(operateType == CUSTOMER_OPERATE_TYPE_3)
					{
						ActivityLauncher.openCrmCustomerDetail(CrmUserCustomerListActivity.this, item.getId());
					}
					else if(operateType == CUSTOMER_OPERATE_TYPE_5)
					{
						toggleMemberSelection(item);
					}
					else
					{
						Intent intent = new Intent();
						intent.putExtra("INTENT_CUSTOMER_ID_KEY", item.getId());
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
			
			// The last row hides its divider; INVISIBLE keeps the divider's space, so every row
			// keeps the same height.
			if (position == getCount() - 1)
			{
				holder.bottomDivider.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.bottomDivider.setVisibility(View.VISIBLE);
			}
			
			final String url = item.getAvatar();
			ImageLoader.getInstance().displayDisk(url, holder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
			
			return v;
		}

		@Override
		public int getCount()
		{
			return displayedCustomers.size();
		}

		@Override
		public Object getItem(int position)
		{
			return displayedCustomers.get(position);				
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return buildView(position, convertView);
		}
	}

	/**
	 * A selected member is removed at once. Otherwise a number is needed: with no phones a toast
	 * is shown, exactly one phone is added directly, and two or more open showPhoneChooser so the
	 * user picks the number.
	 */
	private void toggleMemberSelection(final CustomerListContent.CustomerItemContent item)
	{
		if(selectedMembers.containsKey(item.getId()))
		{
			selectedMembers.remove(item.getId());
			customerSectionAdapter.notifyDataSetChanged();
			customerAdapter.notifyDataSetChanged();
		}
		else
		{
			if(item.getPhones() == null || item.getPhones().isEmpty())
			{
				GroupsHelper.showToast("该联系人无可用电话号码", 10);
			}
			else
			{	
				if(item.getPhones().size() == 1)
				{
					addConferenceMember(item.getId(), item.getName(), item.getPhones().get(0));
				}
				else
				{
					showPhoneChooser(item);
				}
			}
		}
	}
	/**
	 * Flips membership in selectedCustomers and redraws both lists so the select icons follow;
	 * called for taps in type 6 and for each chosen customer in loadCustomers.
	 */
	private void toggleCustomerSelection(CustomerListContent.CustomerItemContent item)
	{
		if(selectedCustomers.containsKey(item.getId()))
		{
			selectedCustomers.remove(item.getId());
		}
		else
		{
			selectedCustomers.put(item.getId(), item);
		}
		customerSectionAdapter.notifyDataSetChanged();
		customerAdapter.notifyDataSetChanged();
	}
	/**
	 * Copies the phones into the dialog items and appends a cancel label as the last entry; the
	 * click handler compares the picked text with that label, so choosing it only closes the
	 * dialog, while a picked number is passed to addConferenceMember.
	 */
	private void showPhoneChooser(final CustomerListContent.CustomerItemContent item)
	{
		ArrayList<String> tmpPhones = new ArrayList<String>();
		for(String t : item.getPhones())
		{
			tmpPhones.add(t);
		}
		tmpPhones.add("取消");
		final CharSequence[] items = tmpPhones.toArray(new CharSequence[tmpPhones.size()]);
		AlertDialog.Builder dialogBuilder = DialogHelper.createTitledDialog(this, "");
		dialogBuilder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				CharSequence phone = items[which];
				if(!phone.equals("取消"))
				{
					addConferenceMember(item.getId(), item.getName(), phone.toString());
				}
			}
		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Builds the member record from the customer's id, name and chosen phone and stores it under
	 * the customer id, the same key that toggleMemberSelection and the select icons check; both
	 * lists are refreshed so the icon turns selected.
	 */
	private void addConferenceMember(String userId, String name, String phone)
	{
		ConferrenceMemberContent member = new ConferrenceMemberContent();
		member.setMember_id(userId);
		member.setMember_name(name);
		member.setMember_phone(phone);
		member.setMember_type("1");
		selectedMembers.put(userId, member);
		customerSectionAdapter.notifyDataSetChanged();
		customerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Adapter for the main table, built on SectionedAdapter: loadCustomers adds one section for
	 * each non-empty key, and the rows of those sections are drawn by buildChildView.
	 */
	public class CustomerSectionAdapter extends SectionedAdapter
	{
		private static final int VIEW_TYPE_SECTION = 2;
		private static final int VIEW_TYPE_ITEM = 1;

		@Override
		public View getSectionView(int section_num, View convertView)
		{
			Section section = (Section) getItem(section_num);

			View v = convertView;
			// convertView is not reused here: a new section header is inflated on every call.
			v = getLayoutInflater().inflate(R.layout.listarray_crm_record_section, null);

			TextView sectionTxt = (TextView) v.findViewById(R.id.section_text);
			sectionTxt.setText(section.getTitle());
			
			return v;
		}

		/**
		 * Two view types are reported, while getChildViewType returns VIEW_TYPE_ITEM for every
		 * row.
		 */
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public View getChildView(int position, View convertView)
		{
			return buildChildView(position, convertView);
		}

		@Override
		public int getChildViewType(Object itemObject)
		{
			return VIEW_TYPE_ITEM;
		}

		/**
		 * Builds a customer row as CustomerAdapter.buildView does, with two additions: type 6
		 * shows a select icon backed by selectedCustomers, and a tap in type 6 toggles that
		 * selection instead of returning a result.
		 */
		public View buildChildView(int position, View convertView)
		{
			final CustomerListContent.CustomerItemContent item = (CustomerListContent.CustomerItemContent) getItem(position);

			ViewHolder holder = null;
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.listarray_crm_user_customer_item, null);

				holder = new ViewHolder();
				holder.customerRoot = (RelativeLayout) v.findViewById(R.id.customer_root);
				holder.avatar = (CircleAvatar) v.findViewById(R.id.avatar);
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.contact = (TextView) v.findViewById(R.id.contact);
				holder.bottomDivider = (ImageView) v.findViewById(R.id.bottom_divider);
				holder.selectIcon = (ImageView) v.findViewById(R.id.select_icon);
				
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) v.getTag();
			}
			/**-----多选图标---**/
			if (operateType == CUSTOMER_OPERATE_TYPE_5)
			{
				holder.selectIcon.setVisibility(View.VISIBLE);
				if(selectedMembers.containsKey(item.getId()))
				{
					holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
				}
				else 
				{
					holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
				}
			}
			else if (operateType == CUSTOMER_OPERATE_TYPE_6)		//多选客户的选择图标
			{
				holder.selectIcon.setVisibility(View.VISIBLE);
				if(selectedCustomers.containsKey(item.getId()))
				{
					holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
				}
				else 
				{
					holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
				}
			} 
			else 
			{
				holder.selectIcon.setVisibility(View.GONE);
			}
			holder.name.setText(item.getName());
			holder.contact.setText(item.getShowCompanyname());
			holder.customerRoot.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(operateType == CUSTOMER_OPERATE_TYPE_3)
					{
						ActivityLauncher.openCrmCustomerDetail(CrmUserCustomerListActivity.this, item.getId());
					}
					else if(operateType == CUSTOMER_OPERATE_TYPE_5)
					{
						toggleMemberSelection(item);
					}
					else if (operateType == CUSTOMER_OPERATE_TYPE_6) 
					{
						toggleCustomerSelection(item);
					}
					else
					{
						Intent intent = new Intent();
						intent.putExtra("INTENT_CUSTOMER_ID_KEY", item.getId());
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
			
			// Hides the divider when isLastItem holds for this item and position.
			if (isLastItem(item, position))
			{
				holder.bottomDivider.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.bottomDivider.setVisibility(View.VISIBLE);
			}
			
			final String url = item.getAvatar();
			ImageLoader.getInstance().displayDisk(url, holder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
			
			return v;
		}
	}

	/**
	 * Holds a row's child views in its tag; both adapters use it because they inflate the same row
	 * layout.
	 */
	public class ViewHolder
	{
		RelativeLayout customerRoot;
		CircleAvatar avatar;
		TextView name;
		TextView contact;
		ImageView bottomDivider;
		ImageView selectIcon;
	}

	/**
	 * Reads the intent extras before initViews, since button visibility and the load both depend
	 * on operateType. A missing operate type defaults to type 0, and a missing chosen list leaves
	 * chosenCustomers null, which loadCustomers skips.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_user_customer_list);
		
		/**--另一用户的Id参数---**/
		anotherUserId = getIntent().getStringExtra("INTENT_ANOTHER_USER_ID_KEY");
		/**--操作类型--**/
		operateType = getIntent().getIntExtra("INTENT_CUSTOMER_OPERATE_TYPE_KEY", CUSTOMER_OPERATE_TYPE_0);
		/**--获取之前已选择的客户列表---**/
		chosenCustomers = (ArrayList<CustomerListContent.CustomerItemContent>)getIntent().getSerializableExtra("INTENT_CUSTOMER_HASCHOCIE_TYPE_KEY ");
		initViews();
		loadCustomers("");
		
		// Cancelled is the default result; it is kept when the user leaves without a tap or submit
		// that sets another result.
		this.setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onCurrentUserChanged(boolean is_login)
	{
	}

	/**
	 * Back while the search list is open clears and closes the search and consumes the key;
	 * otherwise the key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (searchResultList.getVisibility() == View.VISIBLE)
			{
				searchEdit.setText("");
				filterCustomers("");

				GroupsHelper.hideKeyboard(CrmUserCustomerListActivity.this, searchEdit);
				searchTitleBar.setVisibility(View.GONE);
				searchResultList.setVisibility(View.GONE);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 提交数据部分
	 * 
	 */
	public void submitConferenceMembers()
	{
		
		// Collects the selected members in HashMap order, which is unspecified, and returns them
		// with result code 65.
		ArrayList<ConferrenceMemberContent> members = new ArrayList<ConferrenceMemberContent>();
		for(Map.Entry<String, ConferrenceMemberContent> entry : selectedMembers.entrySet())
		{
			members.add(entry.getValue());
		}
		Intent intent = new Intent();
		intent.putExtra("INTENT_CONFERRENCE_MEMBER_KEY", members);
		
		this.setResult(65, intent);
		finish();
	}
	/**--提交多选的客户*/
	public void submitCustomerChoices()
	{
		
		// Works as submitConferenceMembers does, but for the multi-selected customers, under its
		// own key and with result code 68; an empty selection still returns an empty list.
		ArrayList<CustomerListContent.CustomerItemContent> customers = new ArrayList<CustomerListContent.CustomerItemContent>();
		for(Map.Entry<String, CustomerListContent.CustomerItemContent> entry : selectedCustomers.entrySet())
		{
			customers.add(entry.getValue());
		}
		Intent intent = new Intent();
		intent.putExtra("INTENT_CUSTOME_MULTICHOICE_MEMBER_KEY", customers);
		
		this.setResult(68, intent);
		finish();
	}
	
	
}
