/*
 * Shows the approval templates loaded from the server as a two-level list (categories first, then
 * the items of one category) plus a search overlay that filters every item by name or category
 * name. onCreate builds the views, requests the item list and starts LoadApproverTask, which
 * stores approver settings and then requests the list again. Each successful list response is
 * saved to GroupDataService and regrouped by loadItems. Both adapters read the shared lists
 * allItems, filteredItems, itemsByCategory and categoryNames, and selectedCategory decides which
 * level the category list shows. Tapping an item opens a create-application screen, either with
 * the template or by flow type.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.SettingApplicationListContent;
import com.jalvenix.content.ShenpiConfigItemContent;
import com.jalvenix.content.ShenpiConfigListContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FixedQueryTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ApplicationTemplateActivity extends GroupsBaseActivity
{

	/**
	 * Key and row label for items whose category id is "-1"; it is also shown in brackets for
	 * items with an empty category name.
	 */
	private static final String UNCATEGORIZED_LABEL = "未分类";
	/**
	 * Key under which itemsByCategory maps to allItems itself, so this entry lists every item,
	 * including those with no named category.
	 */
	private static final String ALL_CATEGORY_LABEL = "全部";
	
	private LoadingView loadingView;
	
	private TextView titleText;
	
	private LinearLayout searchClearBtn;
	
	private EditText searchEdit;
	
	private LinearLayout searchCancelBtn;
	
	private ListView categoryList;
	
	private ListView searchResultList;
	
	private RelativeLayout searchTitleBar;
	
	/**
	 * Every item from the last load, in the order GroupDataService returned them; it is the source
	 * for both the ALL entry and search.
	 */
	ArrayList<ShenpiConfigItemContent> allItems = new ArrayList<ShenpiConfigItemContent>();
	/**
	 * Rows of the search list, rebuilt from allItems by filterItems.
	 */
	ArrayList<ShenpiConfigItemContent> filteredItems = new ArrayList<ShenpiConfigItemContent>();
	
	/**
	 * Maps a category name to its items; loadItems builds it and also adds the ALL key and, when
	 * non-empty, the UNCATEGORIZED key.
	 */
	HashMap<String, ArrayList<ShenpiConfigItemContent>> itemsByCategory = new HashMap<String, ArrayList<ShenpiConfigItemContent>>();
	/**
	 * Rows of the category level in display order: ALL first, then the named categories, then
	 * UNCATEGORIZED if present.
	 */
	ArrayList<String> categoryNames = new ArrayList<String>();
	
	/**
	 * Empty means the category list shows category names; any other value is a key of
	 * itemsByCategory whose items are shown instead.
	 */
	private String selectedCategory = "";
	
	private CategoryAdapter categoryAdapter = null;
	
	private SearchResultAdapter searchAdapter = null;
	
	private LoadApproverTask loadApproverTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shenpi_catagory_list);
		
		// Views must exist before loadConfigList, because its result path calls loadItems, which
		// uses categoryAdapter and searchResultList.
		initViews();
		
		loadConfigList();
		
		// Runs on NetTask's shared executor; its onPreExecute shows the loading view, which the
		// config list result later hides.
		if(loadApproverTask == null)
		{
			loadApproverTask = new LoadApproverTask();
			loadApproverTask.executeOnExecutor(NetTask.executor);
		}
		
	}
	
	/**
	 * Caches the three child views of a recycled row through the view tag, so getView does not
	 * look them up again.
	 */
	class ItemViewHolder
	{
		RelativeLayout itemRoot;
		TextView categoryText;
		TextView nameText;
	}
	
	/**
	 * Backs the search overlay list, with one row per entry of filteredItems.
	 */
	public class SearchResultAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return filteredItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return filteredItems.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemViewHolder holder;
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.listarray_shenpi_config_item, null);
				holder = new ItemViewHolder();
				holder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.config_root);
				holder.nameText = (TextView) convertView.findViewById(R.id.config_name);
				holder.categoryText = (TextView) convertView.findViewById(R.id.config_catagory);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			final Object object = getItem(position);
			
			if(object instanceof ShenpiConfigItemContent)
			{
				final ShenpiConfigItemContent config = (ShenpiConfigItemContent)object;
				holder.categoryText.setVisibility(View.VISIBLE);
				// nameText carries the bracketed category and categoryText the template name; an
				// empty category name is shown as the UNCATEGORIZED label.
				if(config.getCategory_name().equals(""))
				{
					holder.nameText.setText("["+UNCATEGORIZED_LABEL+"]");
				}
				else
				{
					holder.nameText.setText("["+config.getCategory_name()+"]");
				}
				holder.categoryText.setText(config.getName());
				holder.itemRoot.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A flow type of "8" or any non-null template value opens the
						// template-based create screen, always passing "8" as the flow type;
						// otherwise the plain create screen opens for the item's own flow type.
						if (config.getFlow_type().equals("8") || config.getValue() != null)
						{
							ActivityLauncher.openCreateApplicationWithTemplate(ApplicationTemplateActivity.this, "8",config.getId(),config.getName(), config.getValue());
						}
						else
						{
							ActivityLauncher.openCreateApplication(ApplicationTemplateActivity.this, config.getFlow_type());
						}
					}
				});
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Backs the main list: with no selected category it lists categoryNames, otherwise the items
	 * of the selected category, so getCount and getItem must branch on selectedCategory the same
	 * way.
	 */
	public class CategoryAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			if(selectedCategory.equals(""))
			{
				return categoryNames.size();
			}
			else
			{
				// getItemsForCategory never returns null, so an unknown key gives zero rows rather
				// than an exception.
				ArrayList<ShenpiConfigItemContent> items = getItemsForCategory(selectedCategory);
				return items.size();
			}
		}

		@Override
		public Object getItem(int position)
		{
			if(selectedCategory.equals(""))
			{
				return categoryNames.get(position);
			}
			else
			{
				ArrayList<ShenpiConfigItemContent> items = getItemsForCategory(selectedCategory);
				return items.get(position);
			}
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemViewHolder holder;
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.listarray_shenpi_config_item, null);
				holder = new ItemViewHolder();
				holder.itemRoot = (RelativeLayout) convertView.findViewById(R.id.config_root);
				holder.nameText = (TextView) convertView.findViewById(R.id.config_name);
				holder.categoryText = (TextView) convertView.findViewById(R.id.config_catagory);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			final Object object = getItem(position);
			
			// A String row is a category showing its name and item count, e.g. a category holding
			// 3 items reads "Name (3)"; tapping it moves to that category's items.
			if(object instanceof String)
			{
				final String categoryName = (String)object;
				holder.nameText.setVisibility(View.GONE);
				holder.categoryText.setText(categoryName+" ("+getItemsForCategory(categoryName).size()+")");
				
				holder.itemRoot.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						selectCategory(categoryName);
					}
				});
			}
			else if(object instanceof ShenpiConfigItemContent)
			{
				final ShenpiConfigItemContent config = (ShenpiConfigItemContent)object;
				
				// Only the ALL view mixes categories, so only there does each item show its
				// bracketed category.
				if(selectedCategory.equals(ALL_CATEGORY_LABEL))
				{
					holder.nameText.setVisibility(View.VISIBLE);
					if(config.getCategory_name().equals(""))
					{
						holder.nameText.setText("["+UNCATEGORIZED_LABEL+"]");
					}
					else
					{
						holder.nameText.setText("["+config.getCategory_name()+"]");
					}
				}
				else
				{
					holder.nameText.setVisibility(View.GONE);
				}
				
				holder.categoryText.setText(config.getName());
				holder.itemRoot.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Same launch rule as the search rows: flow type "8" or a non-null value
						// opens the template screen.
						if (config.getFlow_type().equals("8") || config.getValue() != null)
						{
							ActivityLauncher.openCreateApplicationWithTemplate(ApplicationTemplateActivity.this, "8",config.getId(),config.getName(), config.getValue());
						}
						else
						{
							ActivityLauncher.openCreateApplication(ApplicationTemplateActivity.this, config.getFlow_type());
						}
					}
				});
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Returns the stored list for the key or a fresh empty list that is not stored, so adding to
	 * the result for a missing key changes nothing.
	 */
	private ArrayList<ShenpiConfigItemContent> getItemsForCategory(String categoryName)
	{
		ArrayList<ShenpiConfigItemContent> items = itemsByCategory.get(categoryName);
		if(items == null)
		{
			items = new ArrayList<ShenpiConfigItemContent>();
		}
		
		return items;
	}
	
	/**
	 * Rebuilds every shared list from the items GroupDataService holds. Worked case: items A
	 * (category "X"), B (category id "-1") and C (empty category name) give X -> [A],
	 * UNCATEGORIZED -> [B] and ALL -> [A, B, C], so C appears only under ALL.
	 */
	private void loadItems()
	{
		ArrayList<ShenpiConfigItemContent> items = GroupDataService.getInstance().getShenpiConfigItems();
		
		// All four lists are cleared first, so a null result from GroupDataService leaves only the
		// ALL entry, with no items.
		allItems.clear();
		itemsByCategory.clear();
		categoryNames.clear();
		filteredItems.clear();
		if(items != null)
		{
			allItems.addAll(items);
		}
		
		ArrayList<ShenpiConfigItemContent> uncategorized = new ArrayList<ShenpiConfigItemContent>();
		for(ShenpiConfigItemContent item : allItems)
		{
			// Category id "-1" takes precedence over the name: such items go to UNCATEGORIZED
			// whatever their category name.
			if(item.getCategory_id().equals("-1"))
			{
				//未分类
				uncategorized.add(item);
				continue;
			}
			
			// Items with an empty name and any other id get no category entry and are reachable
			// only through ALL and search.
			if(!item.getCategory_name().equals(""))
			{
				ArrayList<ShenpiConfigItemContent> categoryItems = null;
				if(!itemsByCategory.containsKey(item.getCategory_name()))
				{
					categoryItems = new ArrayList<ShenpiConfigItemContent>();
					itemsByCategory.put(item.getCategory_name(), categoryItems);
				}
				else
				{
					categoryItems = itemsByCategory.get(item.getCategory_name());
				}
				
				if(categoryItems != null)
				{
					categoryItems.add(item);
				}
			}
		}
		
		// Named categories follow HashMap key order, which is unspecified; each list is sorted by
		// the item type's natural ordering, so that type must be Comparable.
		for(String name : itemsByCategory.keySet())
		{
			categoryNames.add(name);
			Collections.sort(itemsByCategory.get(name));
		}
		
		// Added after the loop, so ALL is neither listed twice nor sorted; it shares the allItems
		// list itself, in load order.
		itemsByCategory.put(ALL_CATEGORY_LABEL, allItems);
		categoryNames.add(0, ALL_CATEGORY_LABEL);
		
		if(!uncategorized.isEmpty())
		{
			itemsByCategory.put(UNCATEGORIZED_LABEL, uncategorized);
			categoryNames.add(UNCATEGORIZED_LABEL);
		}
		
		// Redraws the category list; an open search is refreshed separately just below.
		categoryAdapter.notifyDataSetChanged();
		
		// Re-applies the current query, so an open search shows the freshly loaded items.
		if(searchResultList.getVisibility() == View.VISIBLE)
		{
			String searchText = searchEdit.getText().toString().trim();
			filterItems(searchText);
		}
	}
	
	/**
	 * Switches the category list between its two levels; an empty name returns to the category
	 * names.
	 */
	private void selectCategory(String name)
	{
		selectedCategory = name;
		categoryAdapter.notifyDataSetChanged();
		
		// Scrolls back to the top, because the new row set has no relation to the previous scroll
		// position.
		categoryList.setSelection(0);
		
		if(selectedCategory.equals(""))
		{
			titleText.setText("分类");
		}
		else
		{
			titleText.setText(selectedCategory);
		}
	}
	
	private void initViews()
	{
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		
		LinearLayout leftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		
		// Back in the title bar first leaves a selected category and finishes the activity only
		// from the category level.
		leftBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(!selectedCategory.equals(""))
				{
					selectCategory("");
				}
				else
				{
					finish();
				}
			}
		});
		
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("分类");
		
		LinearLayout rightBtn = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		// Opens the search overlay with every item listed before anything is typed.
		rightBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				searchTitleBar.setVisibility(View.VISIBLE);
				searchResultList.setVisibility(View.VISIBLE);
				searchEdit.requestFocus();
				GroupsHelper.focusAndShowKeyboard(ApplicationTemplateActivity.this, searchEdit);
				
				//初始化全部result
				filterItems("");
			}
		});
		
		searchTitleBar = (RelativeLayout)findViewById(R.id.search_title);
		
		searchResultList = (ListView)findViewById(R.id.search_result_list);
		searchAdapter = new SearchResultAdapter();
		searchResultList.setAdapter(searchAdapter);
		// Hides the keyboard when the results are touched; returning false lets the list still
		// scroll and handle taps.
		searchResultList.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					GroupsHelper.hideKeyboard(ApplicationTemplateActivity.this, searchEdit);
				}
				return false;
			}
		});
		
		searchClearBtn = (LinearLayout)findViewById(R.id.search_title_bar_clear_btn);
		searchClearBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				searchEdit.setText("");
				filterItems("");
			}
		});
		
		searchEdit = (EditText)findViewById(R.id.search_title_bar_search_edit);
		// Filters on every edit using the trimmed text; setText("") elsewhere also fires this
		// watcher, so those paths filter twice with the same empty query.
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String searchText = s.toString().trim();
				filterItems(searchText);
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
		
		searchCancelBtn = (LinearLayout)findViewById(R.id.search_titlebar_cancel_btn);
		// Clears the query, then hides the keyboard and the whole search overlay.
		searchCancelBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				searchEdit.setText("");
				filterItems("");
				GroupsHelper.hideKeyboard(ApplicationTemplateActivity.this, searchEdit);
				searchTitleBar.setVisibility(View.GONE);
				searchResultList.setVisibility(View.GONE);
				
			}
		});
		
		categoryList = (ListView)findViewById(R.id.catagory_list);
		categoryAdapter = new CategoryAdapter();
		categoryList.setAdapter(categoryAdapter);
	}
	
	/**
	 * Requests the item list through FixedQueryTask; if the response passes checkResponse, it
	 * saves the data to GroupDataService and regroups it with loadItems. The loading view is
	 * hidden on every result, failed or not.
	 */
	public void loadConfigList()
	{
		NetTask task = new FixedQueryTask();
		task.setListener(new TaskListener()
		{
			
			@Override
			public void onStart()
			{
				
			}
			
			@Override
			public void onResult(BaseContent result)
			{
				loadingView.setVisibility(View.GONE);
				
				if(GroupsHelper.checkResponse(result, null, false))
				{
					ShenpiConfigListContent response = (ShenpiConfigListContent)result;
					GroupDataService.getInstance().saveShenpiConfigItems(response.getData());
					loadItems();
				}
			}
		});
		
		task.executeTask();
	}
	
	/**
	 * Case-insensitive substring match against the category name or the template name, e.g. "trip"
	 * matches an item named "Business Trip"; an empty query copies allItems unchanged.
	 */
	private void filterItems(String searchText)
	{
		filteredItems.clear();

		if(searchText.equals(""))
		{
			filteredItems.addAll(allItems);
		}
		else
		{
			for(ShenpiConfigItemContent item : allItems)
			{
				if(item.getCategory_name().toLowerCase().contains(searchText.toLowerCase()) ||
						item.getName().toLowerCase().contains(searchText.toLowerCase()))
				{
					filteredItems.add(item);
				}
			}
		}
		
		searchAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCurrentUserChanged(boolean relogin)
	{
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 53 from a launched screen is passed on to this activity's caller, and this
		// screen closes too.
		if(resultCode == 53)
		{
			setResult(53);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the search overlay first, then leaves a selected category; the default
		// handling runs only from the category level with no search open.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(searchResultList.getVisibility() == View.VISIBLE)
			{
				searchEdit.setText("");
				filterItems("");
				GroupsHelper.hideKeyboard(ApplicationTemplateActivity.this, searchEdit);
				searchTitleBar.setVisibility(View.GONE);
				searchResultList.setVisibility(View.GONE);
				
				return true;
			}
			else if(!selectedCategory.equals(""))
			{
				selectCategory("");
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fetches the "shenpi_custom" application settings for the current user off the main thread,
	 * then stores approver data and reloads the item list.
	 */
	public class LoadApproverTask extends AsyncTask<Void, Void, Void>
	{
		private SettingApplicationListContent response = null;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			UserProfile profile = UserSession.getCurrentUser();
			
			// Without a logged-in user the request is skipped and response stays null.
			if (profile == null)
				return null;
			
			response = GroupApi.getApplicationSettings(profile.getId(), profile.getToken(), profile.getCom_info().getId(), "shenpi_custom", "");
			
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{		
			super.onPreExecute();
			loadingView.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Cleared first, so the field no longer refers to a finished task.
			loadApproverTask = null;
			if (GroupsHelper.checkResponse(response, ApplicationTemplateActivity.this, false))
			{
				// Only the first settings entry is used; an empty or missing list stops here
				// without reloading.
				if (response.getData() == null || response.getData().isEmpty())
				{
					return;
				}
				
				String approver_list = response.getData().get(0).getContent();
				// The content is compared with the text "null" as well as with Java null; in
				// either case the stored approver list is left unchanged.
				if (approver_list != null && !approver_list.equals("null"))
				{
					ArrayList<SettingApplicationListContent.ApproverListContent> applicationList = response.getData().get(0).getData().getData();
					GroupDataService.getInstance().setApproverList(applicationList);
				}
				
				GroupDataService.getInstance().setApplicationSettingId(response.getData().get(0).getId());

				// Requests the item list again once the settings are stored, so on this path the
				// list loads a second time after the request made in onCreate.
				loadConfigList();
			}
		}
		
	}
}
