/*
 * Lets the user pick a CRM company and returns its id and title to the caller with RESULT_OK.
 * onCreate reads the responsible-only flag from the intent, fills and sorts the company list, and
 * then wires up the views. The full list can be scrolled by first letter through the side bar. The
 * title bar's right button opens a search panel whose list shows a case-insensitive substring
 * filter over the same companies. Both lists use one adapter class that wraps a list owned by this
 * activity, so filterCompanies rebuilds searchResults in place and then notifies its adapter.
 */
package com.jalvenix.activity.crm;

import android.content.Intent;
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

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.CrmCompanyListContent;
import com.jalvenix.content.CrmCompanyListContent.CrmCompanyItemContent;
import com.jalvenix.custom.AzSideBar;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;

public class CrmSearchCompanyActivity extends GroupsBaseActivity{

	private ListView companyList;
	private ListView searchResultList;


	private AzSideBar sideBar;
    private LinearLayout clearButton;
    private LinearLayout cancelButton;
    private EditText searchEdit;

	private RelativeLayout searchTitle;

	/**
	 * Sorted master list, loaded once in onCreate and read by scrollToLetter and filterCompanies.
	 * companyAdapter wraps this same instance, so it must be changed in place and never
	 * reassigned.
	 */
	private ArrayList<CrmCompanyItemContent> companies = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
	/**
	 * Cleared and refilled by each filterCompanies call; searchAdapter holds this same reference,
	 * so the list must not be replaced.
	 */
	private ArrayList<CrmCompanyItemContent> searchResults = new ArrayList<CrmCompanyListContent.CrmCompanyItemContent>();
	private CompanySearchAdapter companyAdapter = null;
	private  CompanySearchAdapter searchAdapter = null;

	/**
	 * Set from the intent before loadCompanies runs; it chooses between customer companies and all
	 * CRM companies.
	 */
	private boolean responsibleOnly = false;
	private void initViews(){
		((LinearLayout)findViewById(R.id.groups_titlebar_left_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.groups_titlebar_left_text)).setText("公司");

		((LinearLayout)findViewById(R.id.groups_titlebar_right_btn)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// These fields are assigned further down in initViews. That is safe because this
				// listener only runs on a click, after initViews has returned.
				searchTitle.setVisibility(View.VISIBLE);
				searchResultList.setVisibility(View.VISIBLE);
				sideBar.setVisibility(View.GONE);

				searchEdit.requestFocus();
				//弹出软键盘
				GroupsHelper.focusAndShowKeyboard(CrmSearchCompanyActivity.this,searchEdit);

				// An empty key copies every company, so the panel shows the full list before
				// anything is typed.
				filterCompanies("");
			}
		});

		searchTitle = (RelativeLayout)findViewById(R.id.search_title);
		searchResultList = (ListView)findViewById(R.id.search_result_list);
		searchAdapter = new CompanySearchAdapter(searchResults);
		searchResultList.setAdapter(searchAdapter);
		searchResultList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Hides the keyboard on the first touch; returning false lets the list still
                // scroll and its rows still receive clicks.
                if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
                    GroupsHelper.hideKeyboard(CrmSearchCompanyActivity.this, searchEdit);
                return false;
            }
        });
		clearButton = (LinearLayout)findViewById(R.id.search_title_bar_clear_btn);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                searchEdit.setText("");
                filterCompanies("");
            }
        });

		searchEdit = (EditText)findViewById(R.id.search_title_bar_search_edit);
		// Add listener to editbox, implement search when input changed.
		searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Trimming makes "  abc " match the same as "abc". EditText.setText also fires
                // this watcher, so the clear and cancel buttons end up filtering twice.
                String content = arg0.toString().trim();
                filterCompanies(content);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

		cancelButton = (LinearLayout)findViewById(R.id.search_titlebar_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                searchEdit.setText("");
                filterCompanies("");

                // hide keyboard
                GroupsHelper.hideKeyboard(CrmSearchCompanyActivity.this, searchEdit);
                searchTitle.setVisibility(View.GONE);
                searchResultList.setVisibility(View.GONE);
                sideBar.setVisibility(View.VISIBLE);

            }
        });

		companyList = (ListView)findViewById(R.id.company_list);
		companyAdapter = new CompanySearchAdapter(companies);
		companyList.setAdapter(companyAdapter);

		// The side bar is assigned last, but the right-button and cancel listeners above only
		// touch it when clicked, after this method finishes.
		sideBar = (AzSideBar) findViewById(R.id.contact_sidebar);

		// 设置字母触摸监听
		sideBar.setOnTouchingLetterChangedListener(new AzSideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onLetterChanged(String letter) {
				scrollToLetter(letter);
			}
		});

	}

	/**
	 * Appends without clearing, so it expects companies to be empty; onCreate calls it once,
	 * before initViews.
	 */
	private void loadCompanies(){
		if(responsibleOnly){
			companies.addAll(GroupDataService.getInstance().getCompaniesOfCustomers());
		}else{
			companies.addAll(GroupDataService.getInstance().getCrmCompanies());
		}
		// A CrmCompanyItemContent instance acts as the Comparator. The resulting order sets the
		// indices that scrollToLetter passes to setSelection.
		Collections.sort(companies, new CrmCompanyItemContent());
	}

	/**
	 * Linear scan for the first company whose first character equals the letter exactly. With
	 * first characters A, A, B, the letter "B" selects index 2. If nothing matches, the list stays
	 * where it is.
	 */
	private void scrollToLetter(String letter){
		for(int i = 0; i < companies.size(); i++){
			if(companies.get(i).getFirst_char().equals(letter)){
				companyList.setSelection(i);
				break;
			}
		}
	}

	/**
	 * The key must be non-null; every caller passes a literal or a trimmed string. Matching
	 * lowercases both the title and the key, so "tech" matches "NovaTech", and results keep the
	 * sorted order of companies.
	 */
	private void filterCompanies(String key){
		searchResults.clear();
		if(key.equals("")){
			searchResults.addAll(companies);
		}else{
			for(CrmCompanyItemContent company : companies){
				if(company.getTitle().toLowerCase().contains(key.toLowerCase())){
					searchResults.add(company);
				}
			}
		}
		searchAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_search_company);



		responsibleOnly = getIntent().getBooleanExtra("INTENT_SEARCH_COMPANY_RESPONSIBLE_KEY", false);

		loadCompanies();

		// 初始化公用控件
		initViews();
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // While the search panel is showing, Back closes it (just as the cancel button does)
        // instead of finishing the activity. Returning true consumes the key event.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchResultList.getVisibility() == View.VISIBLE) {
            // hide keyboard
            searchEdit.setText("");
            filterCompanies("");
            GroupsHelper.hideKeyboard(CrmSearchCompanyActivity.this, searchEdit);
            searchTitle.setVisibility(View.GONE);
            searchResultList.setVisibility(View.GONE);
            sideBar.setVisibility(View.VISIBLE);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onCurrentUserChanged(boolean logged) {

	}

    /**
     * Shows whatever list reference it was given; changes to that list appear after
     * notifyDataSetChanged.
     */
    public class CompanySearchAdapter extends BaseAdapter{

        private ArrayList<CrmCompanyItemContent> items;
        class CompanyViewHolder{
            RelativeLayout rootLayout;
            TextView nameText;
        }

        CompanySearchAdapter(ArrayList<CrmCompanyItemContent> _items){
            items = _items;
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
            // ViewHolder pattern: a freshly inflated row stores its child views in its tag, so
            // recycled rows skip findViewById.
            CompanyViewHolder holder = null;
            if (convertView == null) {
                holder = new CompanyViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listarray_crm_search_company, null);
                holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.root);
                holder.nameText = (TextView)convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            }
            else {
                holder = (CompanyViewHolder)convertView.getTag();

            }

            final CrmCompanyItemContent item = (CrmCompanyItemContent)getItem(position);

            holder.nameText.setText(item.getTitle());
            // The listener is replaced on every bind so that a recycled row reports the item now
            // at its position. Tapping returns the company id and title and closes the picker.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent data = new Intent();
                    data.putExtra("INTENT_CRM_COMPANY_ID_KEY", item.getId());
                    data.putExtra("INTENT_CRM_COMPANY_NAME_KEY", item.getTitle());
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
            return convertView;
        }

    }
}
