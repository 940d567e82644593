/*
 * Lets the user pick one or more options for a custom form field and returns the choice as a
 * ShenpiCustomValueContent in the result Intent under "INTENT_APPLICATION_CHOOSE_DATA_KEY".
 * onCreate reads the current value and the option source from the Intent. initViews then fills the
 * main list, either from local option strings, from the shared customOptionsCache, or by calling
 * loadOptions. A search panel reuses OptionListAdapter over filteredOptions. Local sources are
 * filtered in memory by filterOptions, while reference fields search on the server through
 * loadOptions with a keyword. Single-choice rows return as soon as they are tapped; multi-choice
 * rows toggle entries in selectedIds until the title bar confirm button builds the result.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomOptionsListContent;
import com.jalvenix.content.CustomOptionsListContent.CustomOptionContent;
import com.jalvenix.content.ExcelAppModuleContent.AppItemReferenceContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.task.IndexedNetTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.PagedSearchTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

public class ApplicationChooseItemActivity extends GroupsBaseActivity{
	
	private TextView titleBarLeftText;
	private TextView titleBarRightText;
	private LinearLayout titleBarLeftBtn;
	private LinearLayout titleBarRightBtn;
	private ListView chooseListView;
	private OptionListAdapter optionAdapter;
	/**
	 * Arrives in the Intent and is handed back as the result, so it is both the input value and
	 * the output value; without it the activity finishes at once.
	 */
	private ShenpiCustomValueContent selectedValueContent;//自定义选项列表的值
	/**
	 * Options shown in the main list. They are built from local option strings, replaced by a
	 * cached list, or refilled by a non-keyword load.
	 */
	private ArrayList<CustomOptionContent> allOptions = new ArrayList<CustomOptionContent>();//列表选项源数据
	/**
	 * Starts as a copy of the current values so earlier choices show as ticked. Multi-choice taps
	 * add or remove ids here, and the confirm button turns it into the result.
	 */
	private ArrayList<String> selectedIds = new ArrayList<String>();//已经选择的列表选项id,可能会对应多个
	private NetTask loadTask = null;
	private LoadingView loadingView;
	/**
	 * True when options come from a remote source (a reference field, or an optionRef with a URL).
	 * It also turns off the fill-in "other" handling in single-choice clicks.
	 */
	private boolean fromReference = false;//选项是否需要远程加载（优先读取缓存）
	
	private RelativeLayout beforeSearchLayout;//搜索前界面的布局
	private TextView searchHintText;//搜索未开启的提示文字
	private RelativeLayout searchTitleLayout;//搜索界面顶部标题布局
	private LinearLayout searchCancelBtn;//搜索界面取消按钮
	private EditText searchEdit;//搜索界面文本编辑框
	private LinearLayout searchClearBtn;//搜索界面清除按钮
	private PullToRefreshListView searchResultList;//搜索结果显示列表
	private RelativeLayout noSearchResultLayout;//搜索无结果提示界面
	private OptionListAdapter searchAdapter;
	private String titleText;//标题文字
	/**
	 * Kept current by onTextChanged, which runs before afterTextChanged, so the watcher filters on
	 * the newest text.
	 */
	private CharSequence lastSearchText = "";//记录搜索面板中最后一次输入的文字

	/**
	 * Holds the reference field's src_item_key, or else optionRef's URL. It is the key for
	 * customOptionsCache and for IndexedNetTask.
	 */
	private String sourceItemKey;//选项来源的字段key或地址
	private ShenpiCustomItemContent.OptionRefContent optionRef;
	/**
	 * 该选项参照的应用字段
	 */
	private AppItemReferenceContent appItemReference;
	/**
	 * Backing list for searchAdapter. It holds either local filter matches or the rows of the last
	 * keyword search.
	 */
	private ArrayList<CustomOptionContent> filteredOptions = new ArrayList<CustomOptionContent>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_application_choose_item);
		selectedValueContent = (ShenpiCustomValueContent)getIntent().getSerializableExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY");
		titleText = getIntent().getStringExtra("INTENT_APPLICATION_CHOOSE_TITLE_KEY");
		appItemReference = (AppItemReferenceContent) getIntent().getSerializableExtra("INTENT_APPLICATION_CHOOSE_REFERENCE_KEY");
		optionRef = (ShenpiCustomItemContent.OptionRefContent) getIntent().getSerializableExtra("INTENT_APPLICATION_CHOOSE_URL_KEY");
		if(selectedValueContent == null){
			finish();
			return;
		}
		// appItemReference wins over optionRef when both are sent. An optionRef with a null URL
		// leaves allOptions empty and fromReference false.
		if(appItemReference != null){
			fromReference = true;
			sourceItemKey = appItemReference.getSrc_item_key();
		}else  if((selectedValueContent!= null && optionRef != null)){
			if(optionRef.getUrl() != null){
				sourceItemKey = optionRef.getUrl();
				fromReference = true;
			}
		}else {
			if(selectedValueContent!= null &&selectedValueContent.getOptions()!= null && !selectedValueContent.getOptions().isEmpty()){
				// Each plain option string serves as both title and id, so the stored value equals
				// the text shown.
				for(String option : selectedValueContent.getOptions()) {
					CustomOptionContent item = new CustomOptionContent();
					item.setTitle(option);
					item.setItem_id(option);
					allOptions.add(item);
				}
			}
			fromReference = false;
		}
		
		if(selectedValueContent.getValues()!= null && !selectedValueContent.getValues().isEmpty()){
			selectedIds.addAll(selectedValueContent.getValues());
		}
		
		initViews();
	}
	 
	private void initViews(){
		
		loadingView = (LoadingView) findViewById(R.id.wait_loading);

		titleBarLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();					
			}
		});
		
		titleBarRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		
		titleBarLeftText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		if(titleText != null && !titleText.equals("")){
			titleBarLeftText.setText(titleText);
		}else{
			// Falls back to the fixed back label when no title is passed or the title is empty.
			titleBarLeftText.setText("返回");
		}
		titleBarRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		titleBarRightText.setText("确定");
		
		// 区分单选和多选
		if (selectedValueContent.getType().equals("7") || selectedValueContent.getType().equals("16")) {
			// Types "7" and "16" are single-choice. Rows return on tap, so no confirm button is
			// needed.
			titleBarRightBtn.setVisibility(View.GONE);
		}else{
			titleBarRightBtn.setVisibility(View.VISIBLE);
			titleBarRightBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedValueContent.getValues() == null) {
						selectedValueContent.setValues(new ArrayList<String>());
					}
					if (selectedValueContent.getValue_names() == null) {
						selectedValueContent.setValue_names(new ArrayList<String>());
					}
					selectedValueContent.getValues().clear();
					selectedValueContent.getValue_names().clear();
					// 遍历每个选项，  如果在被选中选项列表中就在设置选项中添加进去
					for (String selectedValue : selectedIds) {
						for (CustomOptionContent allOption : allOptions) {
							if(allOption.getItem_id() == null || selectedValue == null)
								continue;

							if (allOption.getItem_id().equals(selectedValue)) {
								selectedValueContent.getValues().add(selectedValue);
								selectedValueContent.getValue_names().add(allOption.getTitle());
							}
						}
					}
					Intent intent = new Intent();
					intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY" , selectedValueContent);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		}
		chooseListView = (ListView) findViewById(R.id.choose_list);
		optionAdapter = new OptionListAdapter();
		optionAdapter.setItems(allOptions);
		chooseListView.setAdapter(optionAdapter);
		if(fromReference){
			// The cache is checked first so reopening the same source skips the network. On a
			// miss, the loading view stays until onResult hides it.
			if(CreateCustomFlowActivity.customOptionsCache.get(sourceItemKey) != null){
				allOptions = CreateCustomFlowActivity.customOptionsCache.get(sourceItemKey);
				optionAdapter.setItems(allOptions);
			}else{
				loadOptions(sourceItemKey,1,"");
				loadingView.setVisibility(View.VISIBLE);
			}
		}
		
		beforeSearchLayout = (RelativeLayout) findViewById(R.id.before_search_layout);
		searchHintText = (TextView) findViewById(R.id.choose_organization_search_hint);
		// Opening search shows the full option list at once, because an empty keyword copies all
		// of allOptions into the search list.
		searchHintText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				beforeSearchLayout.setVisibility(View.INVISIBLE);
				searchTitleLayout.setVisibility(View.VISIBLE);
				filterOptions("");
				GroupsHelper.focusAndShowKeyboard(ApplicationChooseItemActivity.this, searchEdit);
			}
		});
		
		searchTitleLayout = (RelativeLayout) findViewById(R.id.search_title);
		searchCancelBtn = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
		searchCancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text first fires the TextWatcher, which makes the result list
				// visible again. The lines after that hide it, so this order must be kept.
				searchEdit.setText("");
				beforeSearchLayout.setVisibility(View.VISIBLE);
				searchTitleLayout.setVisibility(View.GONE);
				searchResultList.setVisibility(View.GONE);
				noSearchResultLayout.setVisibility(View.GONE);
				
				//隐藏软键盘
				GroupsHelper.hideKeyboard(ApplicationChooseItemActivity.this, searchEdit);
			}
		});
		searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					GroupsHelper.hideKeyboard(ApplicationChooseItemActivity.this, searchEdit);
					String keyword = searchEdit.getText().toString();
					
					// A keyword search always requests page 1. Other sources are filtered locally.
					if (appItemReference != null) {
						loadOptions(sourceItemKey, 1, keyword);
					}
					return true;
				}
				return false;
			}
			
		});
		
		//监听输入框中文字变化
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including programmatic setText(""), so clearing the box
				// also resets the search list to all options.
				if(lastSearchText == null){
					searchClearBtn.setVisibility(View.INVISIBLE);
				}else{
					filterOptions(lastSearchText.toString());
					// Text of only spaces hides the clear button, but it is still passed to
					// filterOptions as a non-empty keyword.
					if(lastSearchText.toString().trim().equals("")){
						searchClearBtn.setVisibility(View.INVISIBLE);
					}else{
						searchClearBtn.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				lastSearchText = s;
			}
		});
		
		searchClearBtn = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
		searchClearBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
		
		searchResultList = (PullToRefreshListView)findViewById(R.id.search_result_list);
		noSearchResultLayout = (RelativeLayout) findViewById(R.id.no_search_result);
		searchAdapter = new OptionListAdapter();
		searchResultList.setAdapter(searchAdapter);
	}
	
	private void filterOptions(String keyword) {
		// An empty or null keyword shows every option and hides the no-result view.
		if (keyword == null || keyword.equals("")) {
			filteredOptions.clear();
			filteredOptions.addAll(allOptions);
			searchAdapter.setItems(filteredOptions);
			searchResultList.setVisibility(View.VISIBLE);
			noSearchResultLayout.setVisibility(View.INVISIBLE);
			return;
		}
		// For reference fields a non-empty keyword leaves the current results alone. Those results
		// come from loadOptions when the search key is pressed.
		if (appItemReference != null) {
			return;
		}
		filteredOptions.clear();
		for (CustomOptionContent option : allOptions) {
			// Matching is a case-insensitive substring test on the title; for example, keyword
			// "ab" matches "xABy". Null options and null titles never match.
			if(option != null && option.getTitle() != null && option.getTitle().toLowerCase().contains(keyword.toLowerCase())){
				filteredOptions.add(option);
			}
		}
		if (filteredOptions.isEmpty()) {
			searchResultList.setVisibility(View.INVISIBLE);
			noSearchResultLayout.setVisibility(View.VISIBLE);
			return;
		}
		searchAdapter.setItems(filteredOptions);
		searchResultList.setVisibility(View.VISIBLE);
		noSearchResultLayout.setVisibility(View.INVISIBLE);
	}

	public void loadOptions(final String key,int page,final String keyword){
		// A keyword search asks for 100 rows and a full load asks for 500. The page argument is
		// used only by IndexedNetTask; PagedSearchTask always gets page 1.
		int pageSize = keyword.equals("") ? 500 : 100;
		// Any running load is cancelled before a new one is set up. loadTask goes back to null
		// on cancel and in onResult.
		if(loadTask != null){
			loadTask.cancelTask();
			loadTask = null;
		}
		if(loadTask == null){
			if (appItemReference != null) {
				//参照字段的获取
				loadTask = new PagedSearchTask(appItemReference.getRef_app_id(),
						appItemReference.getShow_item_key(),JSON.toJSONString(appItemReference.getShow_other_ref()),pageSize,1,keyword);
			}else{
				loadTask = new IndexedNetTask(key, page, 1000);
			}
			// The keyword decides where results go. A non-empty keyword fills the search list and
			// drives its refresh indicator, while an empty keyword replaces the main list and the
			// cache.
			loadTask.setListener(new TaskListener() {
				@Override
				public void onStart() {
					if (!keyword.equals("")) {
						searchResultList.refresh();
					}
				}
				
				@Override
				public void onResult(BaseContent result) {
					// Cleared first so the next loadOptions call sees no running task.
					loadTask = null;
					loadingView.setVisibility(View.GONE);
					if (!keyword.equals("")) {
						searchResultList.finishRefresh();
					}
					CustomOptionsListContent customOptionsListContent = (CustomOptionsListContent)result;
					// If the response check fails or data is null, the lists stay unchanged. The
					// loading view is already hidden.
					if (GroupsHelper.checkResponse(customOptionsListContent, ApplicationChooseItemActivity.this, false)) {
						if(customOptionsListContent.getData() == null)
							return;

						if (!keyword.equals("")) {
							filteredOptions.clear();
							filteredOptions.addAll(customOptionsListContent.getData());
							if (filteredOptions.isEmpty()) {
								searchResultList.setVisibility(View.INVISIBLE);
								noSearchResultLayout.setVisibility(View.VISIBLE);
							} else {
								searchAdapter.setItems(filteredOptions);
								searchResultList.setVisibility(View.VISIBLE);
								noSearchResultLayout.setVisibility(View.INVISIBLE);
							}
						} else {
							allOptions.clear();
							// Scrolls the main list back to the top before the new data replaces
							// the old.
							chooseListView.setSelection(0);
							allOptions.addAll(customOptionsListContent.getData());
							optionAdapter.setItems(allOptions);
							// Only full loads are cached, under the source key, so later openings
							// of this source skip the request.
							CreateCustomFlowActivity.customOptionsCache.put(key, customOptionsListContent.getData());
						}
					}
				}
			});
			loadTask.executeTask();
		}	
	}
	
	/**
	 * Shared by the main list and the search list. Each row's click behaviour depends on the field
	 * type and on whether a reference field is being edited.
	 */
	public class OptionListAdapter extends KeyedMapAdapter{

		private ArrayList<CustomOptionContent> items2;
		
		public void setItems(ArrayList<CustomOptionContent> items){
			// Stores the caller's list without copying it, so later changes to that list show up
			// after the next notifyDataSetChanged.
			items2 = items;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			if(items2 == null)
				return 0;
			
			return items2.size();
		}

		@Override
		public Object getItem(int position) {
			return items2.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row returns id 0; rows are identified by position only.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CustomOptionContent item = (CustomOptionContent) this.getItem(position);
			OptionViewHolder holder;
			// A final copy of the holder lets the click listener change the icon of the row it was
			// bound to without redrawing the list.
			final OptionViewHolder boundHolder;
			View view;
			if(convertView == null){
				holder = new OptionViewHolder();
				// Holder views are looked up only when a new row is inflated; recycled rows get
				// them back from the tag.
				convertView = ApplicationChooseItemActivity.this.getLayoutInflater().inflate(R.layout.listarray_application_choose,	null);
				holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.item_root);
				holder.titleView = (TextView) convertView.findViewById(R.id.item_text);
				holder.selectIcon = (ImageView) convertView.findViewById(R.id.item_select_icon);
				convertView.setTag(holder);
				view = convertView;
			} else{
				view = convertView;
				holder = (OptionViewHolder) convertView.getTag();
			}
			boundHolder = holder;
			if(item != null){
				holder.titleView.setText(item.getTitle() + ""); 
				// 类型7、16或参照字段为单选，点击即返回
				if(selectedValueContent.getType().equals("7") || selectedValueContent.getType().equals("16") || appItemReference != null){
					holder.rootLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (selectedValueContent.getValues() == null) {
								selectedValueContent.setValues(new ArrayList<String>());
							}
							if (selectedValueContent.getValue_names() == null) {
								selectedValueContent.setValue_names(new ArrayList<String>());
							}
							// All earlier values and the single value and name are cleared first,
							// so each branch below leaves exactly the new choice.
							selectedValueContent.getValues().clear();
							selectedValueContent.getValue_names().clear();
							selectedValueContent.setValue("");
							selectedValueContent.setValue_name("");
							// Only local option lists treat the two spellings of the fill-in
							// "other" title this way. They open a text dialog instead of returning
							// the title itself.
							if (!fromReference && (item.getTitle().equals("其他（请填写）") || item.getTitle().equals("其他(请填写)"))) {
								// “其他”选项特殊处理
								showInputDialog();
							} else if (appItemReference != null) {
								// A reference item carries its own complete value object, which
								// replaces the field value outright.
								ApplicationChooseItemActivity.this.selectedValueContent = item.getValue();
								Intent intent = new Intent();
								intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY",ApplicationChooseItemActivity.this.selectedValueContent);
								setResult(RESULT_OK, intent);
								finish();
							}else{
								// Ids and titles are turned into strings with + "", so a null id
								// is stored as "null".
								ApplicationChooseItemActivity.this.selectedValueContent.getValues().add(item.getItem_id() + "");
								ApplicationChooseItemActivity.this.selectedValueContent.getValue_names().add(item.getTitle() + "");
								
								Intent intent = new Intent();
								intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY",ApplicationChooseItemActivity.this.selectedValueContent);
								setResult(RESULT_OK, intent);
								finish();
							}
						}
					});
					holder.selectIcon.setVisibility(View.GONE);
					
				}else {
					holder.rootLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Taps only toggle selectedIds and the icon. Nothing is returned until
							// the confirm button is pressed.
							if(isSelected(item.getItem_id() + "")){
								ApplicationChooseItemActivity.this.selectedIds.remove(item.getItem_id() + "");
								boundHolder.selectIcon.setImageResource(R.drawable.icon_chat_job_undone_icon_gray);
							}else{
								ApplicationChooseItemActivity.this.selectedIds.add(item.getItem_id() + "");
								boundHolder.selectIcon.setImageResource(R.drawable.ic_select);
							}
						}
					});
					
					// The icon is set on every bind so a recycled row shows the state of its
					// current item, not the previous one.
					if(isSelected(item.getItem_id() + "")){
						holder.selectIcon.setImageResource(R.drawable.ic_select);
					}else{
						holder.selectIcon.setImageResource(R.drawable.icon_chat_job_undone_icon_gray);
					}
					holder.selectIcon.setVisibility(View.VISIBLE);
				}
			}
			return view;
		}
		
		/**
		 * 显示输入框
		 */
		private void showInputDialog() {
			AlertDialog.Builder dialog = DialogHelper.createTitledDialog(ApplicationChooseItemActivity.this, "请输入");
			
			View contentView = DialogHelper.createTextEntryView(ApplicationChooseItemActivity.this);
			dialog.setView(contentView);
			
			final EditText editText = (EditText) contentView.findViewById(R.id.dialog_edit);
			
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String editText2 = editText.getText().toString().trim();
					// Confirming with blank or space-only text stores the fixed "其他" label as both
					// value and name; otherwise the trimmed text is used for both.
					if("".equals(editText2)){
						ApplicationChooseItemActivity.this.selectedValueContent.getValues().add("其他");
						ApplicationChooseItemActivity.this.selectedValueContent.getValue_names().add("其他");
					} else {
						ApplicationChooseItemActivity.this.selectedValueContent.getValues().add(editText2 + "");
						ApplicationChooseItemActivity.this.selectedValueContent.getValue_names().add(editText2 + "");
					}
					
					//隐藏软键盘
					GroupsHelper.hideKeyboard(ApplicationChooseItemActivity.this, editText);
					
					//返回上一页
					Intent intent = new Intent();
					intent.putExtra("INTENT_APPLICATION_CHOOSE_DATA_KEY", ApplicationChooseItemActivity.this.selectedValueContent);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//隐藏软键盘
					GroupsHelper.hideKeyboard(ApplicationChooseItemActivity.this, editText);
				}
			});
			dialog.show();
			
			//让输入框获取焦点并显示软键盘
			GroupsHelper.focusAndShowKeyboard(ApplicationChooseItemActivity.this, editText);
		}
		
		//判断该选项是否已经被选择
		public boolean isSelected(String selectedOption){
			// Plain list membership on string ids, so callers must build the id with + "" just as
			// the click handlers do.
			if(ApplicationChooseItemActivity.this.selectedIds.contains(selectedOption))
				return true;
			
			return false;
		}
		
		public class OptionViewHolder{
			RelativeLayout rootLayout;
			TextView titleView;
			ImageView selectIcon;
		}
	}


	@Override
	public void onCurrentUserChanged(boolean superChange) {
		
	}

}
