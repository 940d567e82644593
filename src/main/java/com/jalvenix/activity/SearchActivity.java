/*
 * Runs a search screen with a keyword field and three tabbed result pages, where each page is a
 * fragment placed in a ViewPager. onCreate reads a starting keyword and tab from the intent, and
 * initViews then wires the title bar, the edit field, the tab indicator and the pager. A search
 * submitted from either the right button or the keyboard goes to the current page through
 * SearchPageFragment.setSearchKeyword and is saved to history. The indicator and the pager follow
 * each other: a tab change moves the pager, and a page selection highlights the tab.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.GroupFileSearchFragment;
import com.jalvenix.activity.fragment.JobSearchFragment;
import com.jalvenix.activity.fragment.SearchFragment2;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.custom.IndicateTabView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchActivity extends GroupsBaseActivity{

	public static final String TAB_TASK = "任务";
	public static final String TAB_COLLEAGUE = "同事";
	public static final String TAB_FILE = "文件";

	public static final String ACTION_NOTIFY_SEARCH = "action.notify.search";

	private EditText searchEdit;
	private LinearLayout clearButton;

	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private IndicateTabView indicateTab;
	private ArrayList<String> tabNames = new ArrayList<>();

	/**
	 * onCreate overwrites this with an intent extra that may be null, so initViews checks for null
	 * and falls back to "".
	 */
	private String searchKey="";
	/**
	 * onCreate also overwrites this from the intent, and it can become null; indexOf(null) then
	 * gives -1, which selectTab turns into the first tab.
	 */
	private String searchKind=TAB_TASK;
	/**
	 * Holds fragment Class objects, and their order gives each page's index, which must match the
	 * order of tabNames.
	 */
	private ArrayList<Object> fragmentClasses = new ArrayList<Object>();

	private void initViews(){
		LinearLayout view = (LinearLayout)findViewById(R.id.groups_titlebar_bottom_divider);
		if(view!=null)
			view.setVisibility(View.INVISIBLE);

		LinearLayout button = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		button = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = searchEdit.getText().toString().trim();
				if (keyword.equals("")) {
					GroupsHelper.showToast("请输入搜索关键词", 10);
					return;
				}
				searchKey = keyword;
				GroupsHelper.hideKeyboard(SearchActivity.this, searchEdit);
				//通知fragment搜索的关键字发生了改变
				SearchPageFragment sf = (SearchPageFragment)pagerAdapter.getCurrentFragment();
				sf.setSearchKeyword(searchKey);
				saveSearchHistory(searchKey);
			}
		});

		clearButton = (LinearLayout) findViewById(R.id.title_bar_search_clear_btn);
		clearButton.setVisibility(View.INVISIBLE);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!searchEdit.getText().toString().equals("")){
					searchEdit.setText("");
				}
			}
		});
		searchEdit = (EditText) findViewById(R.id.title_bar_search_edit);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String keyword = searchEdit.getText().toString().trim();
					if (keyword.equals("")) {
						GroupsHelper.showToast("请输入搜索关键词", 10);
					}
					else
					{
						searchKey = keyword;
						GroupsHelper.hideKeyboard(SearchActivity.this, searchEdit);
						//通知fragment搜索的关键字发生了改变
						SearchPageFragment sf = (SearchPageFragment)pagerAdapter.getCurrentFragment();
						sf.setSearchKeyword(searchKey);
						saveSearchHistory(searchKey);
					}
					return true;
				}
				return false;
			}
		});

		searchEdit.requestFocus();
		searchEdit.addTextChangedListener(new TextWatcher() {
			// Keeps the latest text so that afterTextChanged can show the clear button only while
			// the field is non-empty.
			private CharSequence X = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				X = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (X.toString().equals(""))
					clearButton.setVisibility(View.INVISIBLE);
				else
					clearButton.setVisibility(View.VISIBLE);
			}
		});

		indicateTab = (IndicateTabView)findViewById(R.id.search_indicate_tab);
		// These match the TAB_ constants so that indexOf(searchKind) finds the tab the intent
		// asked for. Their order must match fragmentClasses.
		tabNames.add("任务");
		tabNames.add("同事");
		tabNames.add("文件");
		indicateTab.addTabs(tabNames);
		indicateTab.setOnTabChangedListener(new IndicateTabView.OnTabChangedListener() {
			@Override
			public void onTabChanged(String s) {
				selectTab(tabNames.indexOf(s));
			}
		});

		viewPager = (ViewPager)findViewById(R.id.search_page);
		// Must run after indicateTab is assigned, because the pager's page callback calls
		// indicateTab.selectTab.
		setupPager();

		if(searchKey!=null&&!searchKey.equals("")){
			searchEdit.setText(searchKey);
			// The work is posted so it runs after the pager's first pass, when the current
			// fragment may exist; the null check still covers the case where it does not.
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					GroupsHelper.hideKeyboard(SearchActivity.this, searchEdit);
					selectTab(tabNames.indexOf(searchKind));
					Log.i("fragment","tab "+tabNames.indexOf(searchKind));
					SearchPageFragment fragment = (SearchPageFragment)pagerAdapter.getCurrentFragment();
					if (fragment != null)
						fragment.setSearchKeyword(searchKey);
				}
			});
		}
		else{
			searchKey = "";
			GroupsHelper.focusAndShowKeyboard(SearchActivity.this, searchEdit);
		}
	}

	/**
	 * 存储搜索记录
	 */
	private void saveSearchHistory(String keyword){
		// Newest entries sit at the end, and the list is capped at 20. The oldest entry is dropped
		// first and any copies of the keyword are removed next. Example: 20 entries that include
		// the keyword become 19 after the oldest is dropped, 18 after the copy is removed, and 19
		// once the keyword is appended.
		ArrayList<String> historyList = GroupDataService.getInstance().getSearchHistory();
		if(historyList.size()>=20)
			historyList.remove(0);
		Iterator<String> iterator = historyList.iterator();
		while(iterator.hasNext()){
			String str = iterator.next();
			if(str.equals(keyword)) {
				iterator.remove();
			}
		}
		historyList.add(keyword);
		// The stored history is cleared and then replaced with the edited list.
		GroupDataService.getInstance().clearSearchHistory();
		GroupDataService.getInstance().setSearchHistory(historyList);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed on only to the page currently shown.
		Fragment fragment = pagerAdapter.getCurrentFragment();
		if (fragment != null)
			fragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		searchKey = getIntent().getStringExtra("INTENT_SEARCH_KEY");
		searchKind = getIntent().getStringExtra("INTENT_SEARCH_KIND");
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hands the current page index to the base class's setPendingRequest when the activity
		// pauses.
		setPendingRequest(pagerAdapter.getCurrentPage());
	}

    @Override
    public void onCurrentUserChanged(boolean isOwner) {
    }

	public String getSearchKey(){
    	return searchKey;
    }

    public void setupPager(){
		// This appends on each call, so it relies on initViews calling setupPager only once.
		fragmentClasses.add(JobSearchFragment.class);
		fragmentClasses.add(SearchFragment2.class);
		fragmentClasses.add(GroupFileSearchFragment.class);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(),viewPager);
		pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
			@Override
			public void onFragmentInstantiated(TabBaseFragment sender, int index) {
				// Each page is bound with searchKey as it stands when the page is built, so a page
				// created later gets the latest keyword.
				sender.bind(SearchActivity.this,searchKey,index,pagerAdapter);
			}

			@Override
			public void onPageSelected(int index) {
				indicateTab.selectTab(tabNames.get(index));
			}

			@Override
			public TabBaseFragment createFragment(int page) {
				return null;
			}
		});
        pagerAdapter.setPageItems(fragmentClasses);
        viewPager.setAdapter(pagerAdapter);
		// Opens on the first page; a keyword from the intent switches tabs afterwards, in the
		// posted runnable.
		pagerAdapter.selectPage(0);
		Log.i("fragment","tab 44");

    }

	public void selectTab(int tabIndex){
		// Selecting the tab that is already current does nothing, which stops the indicator and
		// pager callbacks from calling each other again.
		if(tabIndex==indicateTab.getCurSelectTab())
			return;
		// -1 from an unknown tab name is clamped to 0, which is the first page.
		if(tabIndex<0)
			tabIndex=0;
		viewPager.setCurrentItem(tabIndex,true);
	}

	/**
	 * 实际使用的搜索fragment
	 */
	abstract public static class SearchPageFragment extends TabBaseFragment{
		/**
		 * Called whenever the user submits a keyword, and also once at startup when the intent
		 * supplies one.
		 */
		public abstract void setSearchKeyword(String keyword);
	}
}
