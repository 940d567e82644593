/*
 * Shows a search panel with an input box, an app-icon grid and a list area. The list shows either
 * past queries or per-category search rows. While the box is blank the grid shows recent apps and
 * the list can show history. Typing sets `searching`, filters `allApps` into `matchedApps`,
 * rebuilds the grid with populateGrid, posts a height update and re-sets the list adapter so
 * HistoryAdapter reads the new flags. Submitting or picking a category saves the query to
 * `searchHistory` through GroupDataService, opens the search through ActivityLauncher, and ends
 * with closeSearch, which removes this fragment. The host passed to the constructor decides which
 * host-specific branches run; onCreateView must run before any method that touches the views.
 */
package com.jalvenix.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvenix.activity.SmartAppNewActivity;
import com.jalvenix.activity.SmartCoverActivity;
import com.jalvenix.activity.SmartCoverTabActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.custom.AppCustomTitleView;
import com.jalvenix.custom.KeyboardLayout;
import com.jalvenix.custom.NotInterceptClickView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Lint flags fragments with non-default constructors; only the one-argument constructor sets
 * `activity`, so a fragment built with the no-argument one has it null and every `instanceof`
 * check on it is false.
 */
@SuppressLint("ValidFragment")
public class SearchFragment extends Fragment implements KeyboardLayout.OnKeyboardStateListener{
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Grid width in icons; rows are the item count divided by this, rounded up.
	 */
	private static final int COLUMN_COUNT = 4;
	private LinearLayout clearButton;
	public KeyboardLayout keyboardLayout;
	private RelativeLayout searchTitleLayout;
	private RelativeLayout textLayout;
	private RelativeLayout voiceLayout;
	private RelativeLayout recentAppLayout;
	private LinearLayout cancelButton;
	private String lastQuery;
	private ListView appListView;
	private EditText searchEdit;
	private String pendingQuery;
	private LayoutInflater inflater = null;
	/**
	 * Handed to NotInterceptClickView in onCreateView and removed by closeSearch's transaction.
	 */
	private SearchFragment selfFragment = this;
	/**
	 * Filled in onCreateView from GroupDataService and reversed in place before the first grid is
	 * built.
	 */
	ArrayList<ApplicationConfigContent.ApplicationConfigItem> recentApps;
	ArrayList<ApplicationConfigContent.ApplicationConfigItem> allApps= AppSettingsStore.getAllApps();
	/**
	 * Replaced by a new list from filterApps on every non-blank text change; populateGrid reads it
	 * when isRecentApp is false.
	 */
	ArrayList<ApplicationConfigContent.ApplicationConfigItem> matchedApps=new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();;

	View recentAppsView;
	View voiceView;
	/**
	 * Height given to the grid's label row when results are shown; hideResultLayouts sets it back
	 * to zero.
	 */
	int headerHeight=GroupsHelper.dpToPx(40);
	/**
	 * Rows in the current grid, shared by populateGrid and the height methods; it is set from
	 * recent apps in onCreateView and from matches on each keystroke.
	 */
	int rowCount=2;
	NotInterceptClickView fullView;
	/**
	 * Returns false until onCreateView has bound the list view.
	 */
	public boolean isAppListVisible() {
		if (appListView != null && appListView.getVisibility() == View.VISIBLE){
			return true;
		}
		return false;
	}
	/**
	 * Sizes the voice footer from the current grid: for rowCount 2 it passes 80*2+10+80 = 250 to
	 * GroupsHelper.getScreenHeight, then subtracts the status bar height.
	 */
	private void updateVoiceLayoutHeight(){
		int voiceHeight = GroupsHelper.getScreenHeight(getActivity(), 80 * rowCount + 10 + 80) - GroupsHelper.getStatusBarHeight(activity);
		RelativeLayout.LayoutParams textLayoutLP = (RelativeLayout.LayoutParams) voiceLayout.getLayoutParams();
		textLayoutLP.height = voiceHeight;
		voiceLayout.setLayoutParams(textLayoutLP);
	}
	/**
	 * Runs from a posted Runnable after rowCount and matchedApps are updated, so it sizes the
	 * header rows for the latest matches.
	 */
	private void updateSearchResultHeight(){
		RelativeLayout.LayoutParams textLayoutLP = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
		textLayoutLP.height = headerHeight;
		textLayout.setLayoutParams(textLayoutLP);
		int recentAppLayoutHeight;
		// No match while searching leaves only the 30dp label added by populateGrid; otherwise
		// 80dp per row, e.g. 5 matches give 2 rows and 160dp.
		if (searching && calcRowCount(matchedApps.size()) == 0) {
			recentAppLayoutHeight = GroupsHelper.dpToPx(30);
		}else{
			recentAppLayoutHeight = GroupsHelper.dpToPx(80 * rowCount);
		}
		RelativeLayout.LayoutParams recentAppLayoutLP = (RelativeLayout.LayoutParams) recentAppLayout.getLayoutParams();
		recentAppLayoutLP.height = recentAppLayoutHeight;
		recentAppLayout.setLayoutParams(recentAppLayoutLP);
	}
	/**
	 * Serves both list modes. Row count and content depend on the fragment's `searching` and
	 * `keyboardVisible` flags as well as on `items`, so callers re-set or notify the adapter after
	 * those flags change. In history mode, row 0 is a heading, rows 1..n are entries and row n+1
	 * is the clear action.
	 */
	class HistoryAdapter extends BaseAdapter{

		private ArrayList<String> items;

		public HistoryAdapter(List<String> content){
			// The cast needs an ArrayList; both instances in onCreateView get one. The list is
			// kept, not copied, so clearing `displayedHistory` also empties this adapter's rows.
			items = (ArrayList<String>) content;
		}

		@Override
		public int getCount() {
			if(activity instanceof SmartAppNewActivity){
				return 0;
			}
			if(searching){
				return 3;
			}else{
				if(items.size()!=0){
					return items.size()+2;
				}
				else return keyboardVisible?1:0;
			}

		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.dropdown_search_text_item, null);
				holder.itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
				holder.headText=(TextView) view.findViewById(R.id.text_head);
				holder.contentText1=(TextView) view.findViewById(R.id.text_content_1);
				holder.contentText2=(TextView) view.findViewById(R.id.text_content_2);
				holder.contentText3=(TextView) view.findViewById(R.id.text_content_3);
				holder.icon=(ImageView) view.findViewById(R.id.img);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			// In search mode the position indexes the category arrays; getCount returns 3 here,
			// which keeps it inside categoryNames, categoryColors and categoryKeys.
			if(searching){
				holder.headText.setVisibility(View.VISIBLE);
				holder.contentText1.setVisibility(View.VISIBLE);
				holder.contentText2.setVisibility(View.VISIBLE);
				holder.contentText3.setVisibility(View.VISIBLE);
				holder.icon.setVisibility(View.VISIBLE);

				holder.headText.setText("在");
				holder.headText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				holder.icon.setImageResource(categoryIcons[position]);
				holder.contentText1.setText(categoryNames[position]);
				holder.contentText1.setTextColor(getActivity().getResources().getColor(categoryColors[position]));
				holder.contentText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
				holder.contentText2.setText("中搜索：");
				holder.contentText3.setText(currentQuery);
			}else{
				// contentText1 and the icon stay in use in history mode; the other texts are
				// hidden so a recycled search row shows only the entry.
				holder.headText.setVisibility(View.GONE);
				holder.contentText2.setVisibility(View.GONE);
				holder.contentText3.setVisibility(View.GONE);
				if(position==0){
					holder.contentText1.setText("最近搜索历史");
					holder.contentText1.setTextColor(getActivity().getResources().getColor(R.color.gray_66));
					holder.contentText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					holder.icon.setVisibility(View.GONE);					
				}else if(position==items.size()+1){
					holder.contentText1.setTextColor(getActivity().getResources().getColor(R.color.dim_foreground_dark));
					holder.contentText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
					holder.contentText1.setText("清除搜索记录");
					holder.icon.setVisibility(View.VISIBLE);
					holder.icon.setImageResource(R.drawable.android_search_input_clear_bg);
				}else{
					holder.icon.setVisibility(View.GONE);
					holder.contentText1.setTextColor(getActivity().getResources().getColor(R.color.gray_33));
					holder.contentText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
					// Offset by one because row 0 is the heading; `items` is newest-first, so row
					// 1 is the latest query.
					holder.contentText1.setText(items.get(position-1));
				}
			}

			// A new listener is set on every bind so it captures this row's position, replacing
			// the one left by a recycled view.
			holder.itemLayout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0){
					if(searching){
						// At 20 or more entries the oldest (index 0) is dropped, then any copy of
						// the query is removed and it is appended, so the list stays at most 20
						// long, oldest first, with this query last.
						if(searchHistory.size() >= 20)
							searchHistory.remove(0);
						Iterator<String> iterator=searchHistory.iterator();
						while (iterator.hasNext()) {
							String ID=iterator.next();
							if(ID.equals(currentQuery))iterator.remove();
						}
						searchHistory.add(currentQuery);
						// The stored history is cleared and then written back whole from the
						// in-memory list.
						com.jalvenix.service.GroupDataService.getInstance().clearSearchHistory();
						com.jalvenix.service.GroupDataService.getInstance().setSearchHistory(searchHistory);
						// The tapped row picks the category key passed to the launcher.
						ActivityLauncher.openSearchOrSmartCover(getActivity(), currentQuery, categoryKeys[position]);
						closeSearch();
					}else{
						// Row 0 is the heading and does nothing on tap.
						if(position!=0){
							if(position==items.size()+1){
								// Clears stored, saved and displayed history, then swaps in
								// emptyAdapter so the list only shows the heading while the
								// keyboard is open.
								com.jalvenix.service.GroupDataService.getInstance().clearSearchHistory();
								searchHistory.clear();
								displayedHistory.clear();
								historyAdapter.notifyDataSetChanged();
								appListView.setAdapter(emptyAdapter);
							}else
								searchEdit.setText(items.get(position-1));
						}

					}
				}
			});
			return view;
		}

		class ViewHolder {
			LinearLayout itemLayout;
			TextView headText, contentText1, contentText2, contentText3;
			ImageView icon;
		}

	}

	HistoryAdapter historyAdapter;
	HistoryAdapter emptyAdapter;
	/**
	 * Casts the host to SmartCoverActivity; onCreateView hides the footer holding this button when
	 * the host is SmartAppNewActivity.
	 */
	View.OnClickListener voiceClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			((SmartCoverActivity)getActivity()).showVoiceInputDialog();
			closeSearch();
		}
	};
	/**
	 * Host supplied to the constructor; it picks host-specific branches and supplies the image
	 * cache for icons.
	 */
	private Activity activity;

	/**
	 * Reversed copy of searchHistory for newest-first display, built once in onCreateView; saving
	 * a query only changes searchHistory, and the fragment closes right after.
	 */
	ArrayList<String> displayedHistory;
	/**
	 * Oldest-first list as stored by GroupDataService; new queries are appended.
	 */
	ArrayList<String> searchHistory;

	/**
	 * categoryNames, categoryColors and categoryKeys are read in parallel by row position 0 to 2
	 * in search mode.
	 */
	private String[] categoryNames = new String[] {"任务","文件","同事"};
	private int[] categoryIcons = new int[] {R.drawable.ic_task, R.drawable.ic_folder, R.drawable.ic_colleague,R.drawable.icon_message_feed};
	private int[] categoryColors = new int[] {R.color.task, R.color.file, R.color.colleague};
	private String[] categoryKeys = new String[] {	"任务","文件","同事"};
	/**
	 * Trimmed text of the box, set on each non-blank change and used for the category rows and
	 * saved history.
	 */
	private String currentQuery="搜索内容";
	/**
	 * True while the box holds non-whitespace text; it picks the adapter mode, grid source, header
	 * heights and clear-button visibility.
	 */
	private boolean searching=false;
	private boolean keyboardVisible=false;
	/**
	 * Acts only for show while not searching. The adapter swap and collapsing are posted to the
	 * list, so they run later on the UI thread after the current callback returns.
	 */
	private void showHistory(boolean show){
		if(show && !searching) {
			fullView.setClickable(false);
			appListView.post(new Runnable() {
				@Override
				public void run() {
					appListView.setAdapter(historyAdapter);
					hideResultLayouts();
					hideVoiceLayout();
				}
			});
		}
	}

	/**
	 * Collapses the label and grid headers to zero height; they stay attached to the list but take
	 * no space.
	 */
	private void hideResultLayouts(){
		RelativeLayout.LayoutParams textLayoutLP = (RelativeLayout.LayoutParams) textLayout.getLayoutParams();
		textLayoutLP.height = 0;
		textLayout.setLayoutParams(textLayoutLP);

		RelativeLayout.LayoutParams recentAppLayoutLP = (RelativeLayout.LayoutParams) recentAppLayout.getLayoutParams();
		recentAppLayoutLP.height = 0;
		recentAppLayout.setLayoutParams(recentAppLayoutLP);
	}


	/**
	 * Leaves `activity` null, so host-specific branches are skipped.
	 */
	public SearchFragment() {
	}

	public SearchFragment(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Case-sensitive substring match that keeps the order of `allApps`; the text watcher calls it
	 * only with non-blank trimmed text.
	 */
	private ArrayList<ApplicationConfigContent.ApplicationConfigItem> filterApps(String query){
		ArrayList<ApplicationConfigContent.ApplicationConfigItem> apps = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
		for(ApplicationConfigContent.ApplicationConfigItem item:allApps){
			if(item.getName().contains(query)){
				apps.add(item);
			}
		}
		return apps;
	}

	/**
	 * Rounds up: 0 gives 0, 4 gives 1, 5 gives 2.
	 */
	private int calcRowCount(int size){
		if(size%COLUMN_COUNT==0){
			return size/COLUMN_COUNT;
		}else return (size/COLUMN_COUNT)+1;
	}
	TextView headerText;
	private void hideVoiceLayout(){
		RelativeLayout.LayoutParams textLayoutLP = (RelativeLayout.LayoutParams) voiceLayout.getLayoutParams();
		textLayoutLP.height = 0;
		voiceLayout.setLayoutParams(textLayoutLP);
	}
	/**
	 * Needs the fragment attached, since it uses getActivity(). The removal is committed, which
	 * the manager applies later; the keyboard is hidden and the host's static cover flag is reset.
	 */
	public void closeSearch(){
		SmartCoverTabActivity.showTabBar();
		FragmentTransaction transaction = getActivity().getFragmentManager()
				.beginTransaction();
		transaction.remove(selfFragment);
		transaction.commit();
		GroupsHelper.hideKeyboard(getActivity(), searchEdit);
		if (activity instanceof SmartCoverActivity) {
			SmartCoverActivity.isCoverShown = false;
		}else if (activity instanceof SmartAppNewActivity) {
			SmartAppNewActivity.coverShown = false;
		}
	}
	/**
	 * No-op before onCreateView; Drawable alpha runs 0 to 255, and the view starts at 0.
	 */
	public void setBackgroundAlpha(int alpha) {
		if (keyboardLayout!=null) {
			keyboardLayout.getBackground().setAlpha(alpha);
		}
	}
	/**
	 * Moves the title bar by setting its top margin; no-op before the view exists.
	 */
	public void setSearchTitleAlpha(int marginTop) {
		if (searchTitleLayout!=null) {
			GroupsHelper.setTopMargin(searchTitleLayout, marginTop);
		}
	}
	public void showAppList() {
		if (appListView!=null) {
			appListView.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onKeyboardStateChanged(final int state) {
		if (state==KeyboardLayout.STATE_OPEN){
			keyboardVisible=true;
			showHistory(true);
		}
		else {
			keyboardVisible=false;
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.mainpage_dropdownsearch,null);
		fullView = (NotInterceptClickView) view.findViewById(R.id.fullview);
		fullView.setVisibility(View.VISIBLE);
		// The full-screen view starts clickable; showHistory turns this off.
		fullView.setClickable(true);
		fullView.setFragment(selfFragment);

		searchTitleLayout = (RelativeLayout) view.findViewById(R.id.title_search_layout);
		recentAppsView = inflater.inflate(R.layout.recent_app_rootlayout, null);
		voiceView = inflater.inflate(R.layout.voice_buttonlayout, null);
		voiceLayout = (RelativeLayout) voiceView.findViewById(R.id.voice_layout);
		if (activity instanceof SmartAppNewActivity) {
			voiceView.setVisibility(View.GONE);
		}else {
			voiceView.setVisibility(View.VISIBLE);
		}
		((ImageButton) voiceView.findViewById(R.id.voice_bt)).setOnClickListener(voiceClickListener);

		keyboardLayout = (KeyboardLayout) view.findViewById(R.id.search_titlebar_root);
		keyboardLayout.setOnkbdStateListener(this);
		appListView = (ListView) view.findViewById(R.id.application_list);

		recentAppLayout = (RelativeLayout) recentAppsView.findViewById(R.id.recent_app_root);
		View textView = inflater.inflate(R.layout.textview_layout, null);
		textLayout =  (RelativeLayout) textView.findViewById(R.id.text_rellayout);
		headerText = (TextView) textView.findViewById(R.id.text);

		recentApps = GroupDataService.getInstance().getCommonApps();
		Collections.reverse(recentApps);
		appListView.addHeaderView(textView);
		// The first grid shows recent apps, and the footer height below is derived from its row
		// count.
		rowCount = calcRowCount(recentApps.size());

		populateGrid(recentAppLayout,rowCount,true);

		appListView.addHeaderView(recentAppsView);
		appListView.addFooterView(voiceView);
		updateVoiceLayoutHeight();
		searchHistory = GroupDataService.getInstance().getSearchHistory();
		// Collections.copy needs a destination at least as long as the source, so a same-sized
		// list of nulls is filled and then reversed: [a, b, c] becomes [c, b, a].
		displayedHistory = new ArrayList<String>(Arrays.asList(new String[searchHistory.size()]));Collections.copy(displayedHistory, searchHistory);Collections.reverse(displayedHistory);
		historyAdapter = new HistoryAdapter(displayedHistory);
		emptyAdapter = new HistoryAdapter(new ArrayList<String>());
		// The list starts on the empty adapter, so nothing but a possible heading shows until
		// history or a search is shown.
		appListView.setAdapter(emptyAdapter);

		searchEdit = (EditText) view.findViewById(R.id.search_title_bar_search_edit);
		searchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean res=false;
				// Handles the keyboard's search key. Blank text only shows a toast; otherwise the
				// query is saved as in the category rows, with the first category key fixed. The
				// action is consumed either way.
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					if(searching){
						if(searchHistory.size() >= 20)
							searchHistory.remove(0);
						Iterator<String> iterator=searchHistory.iterator();
						while (iterator.hasNext()) {
							String ID=iterator.next();
							if(ID.equals(currentQuery))iterator.remove();
						}
						searchHistory.add(currentQuery);
						com.jalvenix.service.GroupDataService.getInstance().clearSearchHistory();
						com.jalvenix.service.GroupDataService.getInstance().setSearchHistory(searchHistory);
						ActivityLauncher.openSearchOrSmartCover(getActivity(), currentQuery, "任务");
						closeSearch();
					}else{
						GroupsHelper.showToast("请输入搜索关键词", 10);
					}
					res=true;
				}
				return res;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {

				// Null, empty or whitespace-only text leaves search mode and collapses both header
				// rows after a post.
				if(s==null||s.toString().trim().equals("")){
					searching=false;
					appListView.post(new Runnable() {
						@Override
						public void run() {
							hideResultLayouts();
							hideVoiceLayout();
						}
					});

				}else{
					// The grid is rebuilt at once, but its height change is posted, so it applies
					// after the list handles this change.
					searching=true;
					currentQuery=s.toString().trim();
					matchedApps = filterApps(currentQuery);
					rowCount = calcRowCount(matchedApps.size());
					populateGrid(recentAppLayout,rowCount,false);
					headerText.setText("应用");
					appListView.post(new Runnable() {
						@Override
						public void run() {
							updateSearchResultHeight();
						}
					});
				}
				// Setting the adapter on every change makes the list read getCount and getView
				// again with the new flags; it also resets the list's scroll.
				appListView.setAdapter(historyAdapter);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reads the flag that onTextChanged set for this same edit, which runs before
				// afterTextChanged.
				if (searching) {
					clearButton.setVisibility(View.VISIBLE);
				}else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});

		clearButton = (LinearLayout) view.findViewById(R.id.search_title_bar_clear_btn);
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Empty text fires the watcher, which leaves search mode and hides this button.
				searchEdit.setText("");
			}
		});
		cancelButton = (LinearLayout) view.findViewById(R.id.search_titlebar_cancel_btn);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeSearch();
			}
		});
		// The panel background starts fully transparent; setBackgroundAlpha changes it later.
		keyboardLayout.getBackground().setAlpha(0);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}


	/**
	 * Clears the grid, then places each cell with absolute margins: index i*4+j, left 90dp*j and
	 * top 80dp*i, so index 5 lands at row 1, column 1, 90dp left and 80dp down. With 0 rows, a
	 * 30dp label is added only while searching, matching the height set in
	 * updateSearchResultHeight.
	 */
	public void populateGrid(RelativeLayout recentAppLayout,int rowCount, boolean isRecentApp) {
		recentAppLayout.removeAllViews();
		if(rowCount==0){
			TextView noItem = new TextView(getActivity());
			if (searching) {
				noItem.setText("没有找到应用");
				noItem.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				noItem.setTextColor(getActivity().getResources().getColor(R.color.dim_foreground_dark));
				noItem.setHeight(GroupsHelper.dpToPx(30));
				recentAppLayout.addView(noItem);
			}

		}else
			for (int i = 0; i < rowCount; i++) {
				for (int j = 0; j < COLUMN_COUNT; j++) {
					// Stops the row once the index passes the end of the chosen list, so the last
					// row can be partial.
					if ((isRecentApp && recentApps.size()-1 < i*COLUMN_COUNT+j) ||(!isRecentApp && matchedApps.size()-1 < i*COLUMN_COUNT+j)) {
						break;
					}
					RelativeLayout linearLayout = (RelativeLayout) inflater.inflate(R.layout.recenr_app_item, null, false);
					ImageView imageView = (ImageView) linearLayout.findViewById(R.id.item_img_search);
					AppCustomTitleView textView = (AppCustomTitleView) linearLayout.findViewById(R.id.item_title_search);
					textView.setAppTitleViewackground(0xfff3f7fa);
					// Clears any listener before binding the item's own listener.
					linearLayout.setOnClickListener(null);
					if (isRecentApp && recentApps.size() > i*COLUMN_COUNT+j) {
						final ApplicationConfigContent.ApplicationConfigItem item = recentApps.get(i*COLUMN_COUNT+j);
						linearLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (activity instanceof SmartCoverActivity) {
									GroupDataService.getInstance().onAppItemClick((SmartCoverActivity)getActivity(), item);
								}
								else if (activity instanceof SmartAppNewActivity) {
									GroupDataService.getInstance().onAppItemClick((SmartAppNewActivity)getActivity(), item);
								}
								closeSearch();
							}
						});
						// An empty icon URL gets a local default chosen by app name; otherwise
						// ImageLoader loads the URL with the host's cache, which is null for any
						// other host.
						if (recentApps.get(i*COLUMN_COUNT+j).getIcon_url().equals("")) {
							imageView.setImageResource(GlobalDefine.getDefaultAppIcon(recentApps.get(i*COLUMN_COUNT+ j).getName()));
						}else{
							ImageCache imageCache = null;
							if (activity != null && activity instanceof SmartCoverActivity) {
								imageCache = ((SmartCoverActivity)activity).imageCache;
							}else if (activity != null && activity instanceof SmartAppNewActivity) {
								imageCache = ((SmartAppNewActivity)activity).imageCache;
							}
							ImageLoader.getInstance().displayDisk(recentApps.get(i*COLUMN_COUNT+j).getIcon_url(), imageView, DefaultBitmaps.getWebAppDefaultIcon(),imageCache);
						}
						textView.setText(recentApps.get(i*COLUMN_COUNT+j).getName());
					}else if (!isRecentApp && matchedApps.size() > i*COLUMN_COUNT+j) {
						final ApplicationConfigContent.ApplicationConfigItem item = matchedApps.get(i*COLUMN_COUNT+j);
						linearLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (activity instanceof SmartCoverActivity) {
									GroupDataService.getInstance().onAppItemClick((SmartCoverActivity)getActivity(), item);
								}
								else if (activity instanceof SmartAppNewActivity) {
									GroupDataService.getInstance().onAppItemClick((SmartAppNewActivity)getActivity(), item);
								}
								closeSearch();
							}
						});
						if (matchedApps.get(i*COLUMN_COUNT+j).getIcon_url().equals("")) {
							imageView.setImageResource(GlobalDefine.getDefaultAppIcon(matchedApps.get(i*COLUMN_COUNT+ j).getName()));
						}else{
							ImageCache imageCache = null;
							if (activity != null && activity instanceof SmartCoverActivity) {
								imageCache = ((SmartCoverActivity)activity).imageCache;
							}else if (activity != null && activity instanceof SmartAppNewActivity) {
								imageCache = ((SmartAppNewActivity)activity).imageCache;
							}
							ImageLoader.getInstance().displayDisk(matchedApps.get(i*COLUMN_COUNT+j).getIcon_url(), imageView, DefaultBitmaps.getWebAppDefaultIcon(),imageCache);

						}
						textView.setText(matchedApps.get(i*COLUMN_COUNT+j).getName());
					}
					// Full width with a left margin places the cell in its column inside the
					// RelativeLayout.
					RelativeLayout.LayoutParams recentAppLayoutLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					recentAppLayoutLP.leftMargin = GroupsHelper.dpToPx(90)*j;
					recentAppLayoutLP.topMargin = GroupsHelper.dpToPx(80)*i;
					linearLayout.setLayoutParams(recentAppLayoutLP);
					recentAppLayout.addView(linearLayout);
				}
			}
	}
}
