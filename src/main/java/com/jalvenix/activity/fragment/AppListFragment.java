/*
 * Shows the user's common apps in a draggable grid, with every other app group listed below it as
 * a fixed section of four-wide rows. The group map is rebuilt by getApps. refreshCommon copies the
 * "常用" list into the adapter and into a set of common names. fillSection and bindItem build the
 * section rows and register each app's badge and count view by name, so refreshSectionText can
 * redraw them later. Edits to the common list set needSave; leaving edit mode through
 * setEditMode(false) is the only path that saves locally and starts SaveCommonAppsTask to upload
 * the list. onCreateView must store the inflater and load the groups before initViews builds the
 * footers.
 */
package com.jalvenix.activity.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.activity.SmartAppNewActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CommonAppListContent;
import com.jalvenix.custom.AppCustomTitleView;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.DragGridView.DragCallback;
import com.jalvenix.custom.DragGridView.DragGridView;
import com.jalvenix.custom.DragGridView.DragInterface;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppListFragment extends TabBaseFragment
{

	private RelativeLayout appRoot;
	private View appTitle;
	
	private LinearLayout titleBarLeftButton;
	private ImageView rightImage;
	private LayoutInflater layoutInflater;
	
	private RelativeLayout rightButton;
	private TextView rightExtraText;
	private ImageView titleLineImage;
	private RelativeLayout titleRoot;
	private TextView searchHint;
	private RelativeLayout searcgView;
	private RelativeLayout searchLayout;
	private View divide;
	private RelativeLayout btnSearch;
	
	
	private View view;
	private DragGridView dragGridView;
	private AppGridAdapter adapter;
	
	/**
	 * Static, so it is shared by every instance; countSections writes each non-empty, non-common
	 * section's title with its item count as a string, and nothing here removes entries.
	 */
	public static LinkedHashMap<String , String> sectionItemcount = new LinkedHashMap<String,String>();
	/**
	 * Group title to apps, in the order buildAppGroups produced, which sets the footer order; the
	 * "常用" entry feeds the drag grid and every other entry becomes a fixed section.
	 */
	private LinkedHashMap<String , ArrayList<ApplicationConfigContent.ApplicationConfigItem>> items = new LinkedHashMap<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>>();
	
	/**
	 * One footer per section title, so refilling a section reuses its view instead of adding
	 * another footer to the grid.
	 */
	private HashMap<String, View> sectionViews = new HashMap<String,View>();
	private boolean editState = false;
	private TextView imageHeadText;
	private String token;
	/**
	 * Set by any change to the common list (move, delete, add) and cleared only by
	 * SaveCommonAppsTask when the upload succeeds and the list has not changed since the upload
	 * began.
	 */
	private boolean needSave = false;
	/**
	 * Used as a set of common app names (key equals value); it decides whether a section badge
	 * shows "add" or "already added", and duplicate names collapse to one entry.
	 */
	private HashMap<String,String> commonAppItem = new HashMap<String,String>();
	/**
	 * Keyed by app name, so when an app is bound more than once only the last badge and count view
	 * stay registered.
	 */
	private HashMap<String,ImageView> delImages = new HashMap<String,ImageView>();
	private HashMap<String,TextView> notifyCounts = new HashMap<String,TextView>();
	private HashMap<String, TextView> decriptionViews = new HashMap<String,TextView>();
	private RelativeLayout searchView;
	
	
	/**
	 * Replaces the whole map; the adapter keeps its own list and sees the new data only on the
	 * next refreshCommon.
	 */
	private void getApps(){
		items = AppSettingsStore.buildAppGroups();
	}

	/**
	 * Inflates the header layout with its title hidden but adds it as a footer; initViews calls
	 * this after fillSections, so it sits below every section.
	 */
	private void addHeadView(){
		View headView = layoutInflater.inflate(R.layout.new_app_headview, null);

		RelativeLayout titleroot =(RelativeLayout) headView.findViewById(R.id.title_root);
		titleroot.setVisibility(View.GONE);
		dragGridView.addFooterView(headView);
	}
	
	/**
	 * With append false, a title that has no footer yet is skipped, so refreshes never add
	 * footers; with append true, a footer is created and registered. An existing footer's rows are
	 * cleared and rebuilt, and a null or empty list hides the footer.
	 */
	private void fillSection(ArrayList<ApplicationConfigContent.ApplicationConfigItem> items,String title,boolean append){
		View footView = sectionViews.get(title);
		if (footView == null) {
			if (append == false) {
				return;
			}
			
			footView = layoutInflater.inflate(R.layout.new_app_fiexd_footview, null);
			sectionViews.put(title, footView);
			dragGridView.addFooterView(footView);
		}
		
		TextView textView = (TextView) footView.findViewById(R.id.foot_title);
		TextView describe = (TextView) footView.findViewById(R.id.app_foot_hint);
		// Re-registered on every fill; refreshSectionText shows these descriptions only in edit
		// mode.
		decriptionViews.put(title, describe);
		
		textView.setText(title);
		LinearLayout linearLayout = (LinearLayout) footView.findViewById(R.id.linear_grid);
		// Clears the old rows so that repeated fills do not stack duplicates.
		linearLayout.removeAllViews();
		
		if (items != null && items.isEmpty() == false) {
			// four apps per row
			int rows = items.size() % 4 == 0 ? items.size() / 4 : items.size() / 4 + 1;
			// The row count is the ceiling of size/4: 9 apps give 9/4 = 2 plus 1 for the
			// remainder, so 3 rows; 8 apps give exactly 2.
			for (int i=0;i<rows;i++){
				View row = layoutInflater.inflate(R.layout.new_app_foot_view_item, null);
				TextView notifyCount;
				ImageView delImage;
				ImageView icon;
				AppCustomTitleView name;
				ApplicationConfigContent.ApplicationConfigItem item;
				
				
				// Slot k of row i holds index i*4+k, and slots past the end get null; with 9 apps,
				// row 2 binds only index 8, and bindItem hides slots 9 to 11.
				if (i*4 <items.size()) {
					item = items.get(i*4+0);

				}else{
					item = null;
				}
				name = (AppCustomTitleView) row.findViewById(R.id.name_tv_1);
				icon = (ImageView) row.findViewById(R.id.icon_img_1);
				delImage = (ImageView) row.findViewById(R.id.delete_img_1);
				LinearLayout rootView = (LinearLayout) row.findViewById(R.id.item_root_1);
				notifyCount = (TextView) row.findViewById(R.id.notification_count_1);
				// The tag "<title>-<index>" identifies the cell within its section, for example
				// index 5 is the second slot of row 1.
				rootView.setTag(title+ "-"+ (i*4+0));
				bindItem(item,notifyCount,delImage,rootView,name,icon);
				
				
				if (i*4+1 <items.size()) {
					item = items.get(i*4+1);

				}else{
					item = null;
				}
				name = (AppCustomTitleView) row.findViewById(R.id.name_tv_2);
				icon = (ImageView) row.findViewById(R.id.icon_img_2);
				delImage = (ImageView) row.findViewById(R.id.delete_img_2);
				rootView = (LinearLayout) row.findViewById(R.id.item_root_2);
				notifyCount = (TextView) row.findViewById(R.id.notification_count_2);
				rootView.setTag(title+ "-"+ (i*4+1));
				bindItem(item,notifyCount,delImage,rootView,name,icon);
				

				
				if (i*4+2 <items.size()) {
					item = items.get(i*4+2);

				}else{
					item = null;
				}
				name = (AppCustomTitleView) row.findViewById(R.id.name_tv_3);
				icon = (ImageView) row.findViewById(R.id.icon_img_3);
				delImage = (ImageView) row.findViewById(R.id.delete_img_3);
				rootView = (LinearLayout) row.findViewById(R.id.item_root_3);
				notifyCount = (TextView) row.findViewById(R.id.notification_count_3);
				rootView.setTag(title+ "-"+ (i*4+2));
				bindItem(item,notifyCount,delImage,rootView,name,icon);
			
				
				// The fourth slot follows the same bounds check as the first three.
				if (i*4+3 <items.size()) {
					item = items.get(i*4+3);

				}else{
					item = null;
				}
				
				
				icon = (ImageView) row.findViewById(R.id.icon_img_4);
				delImage = (ImageView) row.findViewById(R.id.delete_img_4);
				name = (AppCustomTitleView) row.findViewById(R.id.name_tv_4);
				rootView = (LinearLayout) row.findViewById(R.id.item_root_4);
				notifyCount = (TextView) row.findViewById(R.id.notification_count_4);
				rootView.setTag(title+ "-"+ (i*4+3));
				bindItem(item,notifyCount,delImage,rootView,name,icon);
				
				linearLayout.addView(row);
				
			}
			
			footView.setVisibility(View.VISIBLE);
		}else{
			footView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Creates a footer for every group except the common one; only initViews calls it, so this is
	 * where section footers first appear.
	 */
	private void fillSections(){
		for (Map.Entry<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> entry : items.entrySet()){
			if (entry.getKey().equals("常用") == false) {
				fillSection(entry.getValue(), entry.getKey(), true);
				
			}
		}
		
	}
	

	
	/**
	 * Drag hint in the grid header, assigned by addHead during initViews; updateDragHint shows it
	 * only in edit mode.
	 */
	TextView sectionHead;
	private void addHead(){
		View head = layoutInflater.inflate(R.layout.new_app_headview, null);
		
		sectionHead = (TextView)head.findViewById(R.id.app_drag_hint); 
		dragGridView.addHeaderView(head);
		
	}

	/**
	 * Added before the section footers, so it sits directly below the grid items.
	 */
	private void addNormalFooter() {
		View footView = layoutInflater.inflate(R.layout.new_app_normal_footview, null);
		dragGridView.addFooterView(footView);
	}
	
	/**
	 * The host activity is cast to SmartAppNewActivity, so hosting this fragment elsewhere throws
	 * ClassCastException on tap; the title bar height is passed along with the root and button.
	 */
	private void bindSearchButton(View view) {
		final View target = view.findViewById(R.id.search_button);
		target.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int height = appTitle.getHeight();
				SmartAppNewActivity parent = (SmartAppNewActivity)activity;
				parent.showCoverAnimated(height, appRoot, target, true);
			}
		});
	}
	/**
	 * The order matters: header, plain footer, one footer per section, the hidden-title footer,
	 * then the adapter, so the footers stack in that sequence under the grid.
	 */
	private void initViews(View view) { 
		
	
		((LinearLayout) view.findViewById(R.id.bottom_line)).setVisibility(View.GONE);
		
		appRoot = (RelativeLayout) view.findViewById(R.id.app_root);
		appTitle = view.findViewById(R.id.app_title);
		titleBarLeftButton = (LinearLayout) view.findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftButton.setVisibility(View.VISIBLE);
		
		
		
		rightImage = (ImageView)view.findViewById(R.id.groups_titlebar_right_image);
		rightImage.setVisibility(View.GONE);
		rightButton = (RelativeLayout)view.findViewById(R.id.groups_titlebar_right_btn);
		rightExtraText = (TextView)view.findViewById(R.id.groups_titlebar_right_text);
		rightExtraText.setVisibility(View.VISIBLE);
		// The label also stores the state: the right-button handler compares this text to choose
		// between the menu and toggling edit mode, and setEditMode swaps it for "完成".
		rightExtraText.setText("更多操作");
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			
			
			@Override
			public void onClick(View v) {
				
				// Outside edit mode the label reads "更多操作" and the menu opens; while editing it
				// reads "完成", so the toggle leaves edit mode and triggers the save path.
				if (rightExtraText.getText().toString().equals("更多操作")) {
					showMoreMenu();
				}else{
					setEditMode(editState ?  false:true);

				}
				
			}
		});
		
		
		
		
		
		
		
		titleLineImage = (ImageView)view.findViewById(R.id.title_line_img); 
		titleRoot =(RelativeLayout)view.findViewById(R.id.title_root);
		searchHint = (TextView) view.findViewById(R.id.choose_organization_search_hint);
		searcgView = (RelativeLayout) view.findViewById(R.id.search_view_layout);
		searchLayout = (RelativeLayout) view.findViewById(R.id.search_layout);
		divide = view.findViewById(R.id.divide1);
		btnSearch = (RelativeLayout) view.findViewById(R.id.choose_related_search_btn);
		
		
		dragGridView = (DragGridView) view.findViewById(R.id.drag_view);
		addHead();
		
		
		addNormalFooter();
		fillSections();
		addHeadView();
	
		adapter = new AppGridAdapter(activity);
		dragGridView.setAdapter(adapter);
		
		// The drag callbacks only log positions; reordering reaches the data through the adapter's
		// onMove.
		dragGridView.setDragCallback(new DragCallback() {
			
			@Override
			public void onDragStart(int position) {
				Log.i("dragview", "start drag at " + position);
				
			}
			
			@Override
			public void onDragEnd(int position) {
				Log.i("dragview", "end drag at " + position);
			}
		});
		
		dragGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Taps open apps only outside edit mode; while editing they are ignored.
				if (editState ==false) {
					adapter.openItem(arg2);
				}
				
			}
		});
		
		dragGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// While editing, a long press starts dragging the pressed cell; otherwise it
				// enters edit mode. setEditMode(true) already calls refreshCommon(false), so the
				// call below repeats that refresh. Returning false leaves the event unconsumed.
				if (editState) {
					dragGridView.startDrag(arg2);
				}else{
					setEditMode(true);
					rightImage.setVisibility(View.GONE);
					rightExtraText.setVisibility(View.VISIBLE);
					
					refreshCommon(false);
				}
				
				return false;
			}
		});
		bindSearchButton(view);
	}
	
	/**
	 * Holds its own copy of the common list, and receives reorder calls from DragGridView through
	 * DragInterface.onMove; every change is written back to the fragment's map as a shallow clone,
	 * so the map and the adapter never share one list.
	 */
	public class AppGridAdapter extends BaseAdapter implements DragInterface{

		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> items = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
		private Context context;
		
		
		
		public AppGridAdapter(Context context) {
			super();
			this.context = context;
			
		}
		
		/**
		 * For [A,B,C,D], moving 0 to 2 removes A, giving [B,C,D], then inserts it at 2, giving
		 * [B,C,A,D]; a newPos at or past the end is ignored. The new order is saved locally at
		 * once, and the upload waits for edit mode to end.
		 */
		@Override
		public void onMove(int oldPos, int newPos) {
			
			if (newPos < items.size()) {
				ApplicationConfigContent.ApplicationConfigItem item = items.remove(oldPos);
				items.add(newPos, item);
				
				AppListFragment.this.items.put("常用",(ArrayList<ApplicationConfigContent.ApplicationConfigItem>)items.clone());
				GroupDataService.getInstance().saveCommonApps((ArrayList<ApplicationConfigContent.ApplicationConfigItem>) items.clone());
				needSave = true;
				notifyDataSetChanged();
			}
			
		}

		/**
		 * Positions at or past the item count are ignored rather than indexing out of range.
		 */
		public void openItem(int position){
			if (position < items.size()) {
				ApplicationConfigContent.ApplicationConfigItem item = items.get(position);
				GroupDataService.getInstance().onAppItemClick(activity, item);
			}
		}
		
		/**
		 * Copies the elements, so later changes to the source list are not seen until the next
		 * call.
		 */
		public void setItems(List<ApplicationConfigContent.ApplicationConfigItem> newItems){
			items.clear();
			items.addAll(newItems);
			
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
			return position;
		}
		
		/**
		 * View-holder recycling; the delete listener is set again on every bind so that it
		 * captures this call's position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ItemViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ItemViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.drag_view_item, null);
				viewHolder.deleteButton = (ImageView)convertView.findViewById(R.id.delete_img);
				viewHolder.iconView = (ImageView)convertView.findViewById(R.id.icon_img);
				viewHolder.nameView = (AppCustomTitleView) convertView.findViewById(R.id.name_tv);
				viewHolder.container = convertView.findViewById(R.id.item_container);
				viewHolder.countView = (TextView) convertView.findViewById(R.id.notification_count);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ItemViewHolder)convertView.getTag();
			}
			
			final ApplicationConfigContent.ApplicationConfigItem item = (ApplicationConfigContent.ApplicationConfigItem)getItem(position);
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The cell animates to the end first; only when it settles is the item at the
					// captured position removed, mirrored into the map, and dropped from the name
					// set, so its section badge turns back to "add".
					dragGridView.animateItemToEnd(position, new DragGridView.OnSettledCallback() {
						
						@Override 
						public void onFinished() {
							ApplicationConfigContent.ApplicationConfigItem deleted = items.remove(position);
							AppListFragment.this.items.put("常用",(ArrayList<ApplicationConfigContent.ApplicationConfigItem>)items.clone());
							needSave = true;
							commonAppItem.remove(deleted.getName());
							refreshSectionText();
							notifyDataSetChanged();
						}
					});
				}
			});
			
			// The delete badge appears only in edit mode and never for the app named "任务", so that
			// app cannot be removed from the grid.
			if(editState ==true && item.getName().equals("任务")==false){
				viewHolder.deleteButton.setVisibility(View.VISIBLE);

			}else{
				viewHolder.deleteButton.setVisibility(View.GONE);

			}
			
			updateCount(item, viewHolder.countView);
			viewHolder.nameView.setText(item.getName());
			viewHolder.container.setBackgroundColor(Color.WHITE);
			// An empty icon URL selects a bundled icon by app name; otherwise ImageLoader loads
			// the URL, with the web-app default bitmap and the activity's image cache.
			if (item.getIcon_url().equals("")) {
				viewHolder.iconView.setImageResource(GlobalDefine.getDefaultAppIcon(item.getName()));
			}else{
				
				ImageLoader.getInstance().displayDisk(item.getIcon_url(), viewHolder.iconView, DefaultBitmaps.getWebAppDefaultIcon(), activity.imageCache);
			}
			
			return convertView;
		}
		
		
		class ItemViewHolder {
			public TextView countView;
			public ImageView deleteButton;
			public AppCustomTitleView nameView;
			public View container;
			public ImageView iconView;
		}
		
	}
	


	/**
	 * The picked entry is matched against the same literals used to build the list, so a label
	 * must be changed in both places; the menu is anchored to the right button.
	 */
	private void showMoreMenu() {
		ArrayList<String> fuckingList = new ArrayList<String>();
		fuckingList.add("编辑应用界面");
		fuckingList.add("定制新应用");
		fuckingList.add("联系客服");
		DropDownMenu downMenu = new DropDownMenu(activity,fuckingList, new DropDownMenu.OnItemPickedListener() {
	            @Override
	            public void onItemPicked(Object object) {
	            	String title = (String)object;
	            	if (title.equals("编辑应用界面")) {
	            		setEditMode(editState ? false:true);
					}else if (title.equals("定制新应用")) {
						ActivityLauncher.openWebApp(activity, GlobalDefine.feedbackFormUrl, "定制");
					}else if (title.equals("联系客服")) {
						ActivityLauncher.openCustomerService(activity);
					}
	            }
	        });
		downMenu.show(rightButton);
	}



	/**
	 * Does nothing when there is no "常用" entry. Otherwise it syncs the adapter and the name set,
	 * skipping null entries. Only with interNet true and unsaved changes does it save locally and
	 * start the upload; it then redraws the grid, the badges and the hint.
	 */
	private void refreshCommon(boolean interNet) {
		ArrayList<ApplicationConfigContent.ApplicationConfigItem> commonItems = items.get("常用");
		if(commonItems == null)
			return;
		adapter.setItems(commonItems);
		commonAppItem.clear();
		for (ApplicationConfigContent.ApplicationConfigItem application : commonItems) {
            if (application != null) {
            	commonAppItem.put(application.getName(), application.getName());
			}
			
		}
		if(interNet == true && needSave ==true){
			GroupDataService.getInstance().saveCommonApps(commonItems);
			new SaveCommonAppsTask().execute();
		}
		adapter.notifyDataSetChanged();
		refreshSectionText();
		updateDragHint();
	}
	
	
	/**
	 * The snapshot is taken on the UI thread before the background work starts, so the upload uses
	 * a fixed copy while the user keeps editing, and onPostExecute can tell whether the list has
	 * changed since.
	 */
	private class SaveCommonAppsTask extends AsyncTask<Object, Object, Object>{

		private BaseContent  content;
		private ArrayList<ApplicationConfigContent.ApplicationConfigItem> saveSnapshot;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			saveSnapshot = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>(AppListFragment.this.items.get("常用"));
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Each app is deep-copied with excel_app cleared, so the live items are left
			// unchanged; extra common apps from the service are appended before serialising with
			// EmptyValueFilter and storing under "commonApp_config" with the device-id token.
			CommonAppListContent.CommonAppContent appContent = new CommonAppListContent.CommonAppContent();
			ArrayList<ApplicationConfigContent.ApplicationConfigItem> items = saveSnapshot;
			ArrayList<ApplicationConfigContent.ApplicationConfigItem> saveItems =  new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
			for (ApplicationConfigContent.ApplicationConfigItem application : items) {
				ApplicationConfigContent.ApplicationConfigItem saveApplication = (ApplicationConfigContent.ApplicationConfigItem) application.deepCopy();
				if (saveApplication.getExcel_app() != null) {
					saveApplication.setExcel_app(null);
				}
				saveItems.add(saveApplication);
				
			}
			appContent.setData(saveItems);
			
			if (GroupDataService.getInstance().getExtraCommonApps() != null) {
				appContent.getData().addAll(GroupDataService.getInstance().getExtraCommonApps());
			}
			
			String json = JSON.toJSONString(appContent, new GroupsHelper.EmptyValueFilter());
			content = GroupApi.storeDataByJson(json, token, "commonApp_config");
			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Only a response that passes checkResponse, for a list that has not changed since the
			// upload started, clears needSave. On any other result the common list stays marked unsaved.
			if (GroupsHelper.checkResponse(content, activity, false) && saveSnapshot.equals(AppListFragment.this.items.get("常用"))) {
				needSave =false;
			}
			super.onPostExecute(result);
		}
		
	}

	/**
	 * Gathers the apps of every non-empty, non-common section. In edit mode each registered badge
	 * shows "add" (tag "1") when the app's name is not in the common set, and "already added" (tag
	 * "0") when it is; outside edit mode badges are hidden. It also refreshes the counts and
	 * toggles the section descriptions.
	 */
	private void refreshSectionText(){

		ArrayList<ApplicationConfigContent.ApplicationConfigItem> all = new ArrayList<ApplicationConfigContent.ApplicationConfigItem>();
		for ( Map.Entry<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> entry : items.entrySet()){
			if (entry.getKey().equals("常用") == false && entry.getValue().size() > 0) {
				all.addAll(entry.getValue());
			}
		}

		for (ApplicationConfigContent.ApplicationConfigItem item : all) {
			
			if (item != null) {
				ImageView delImage = delImages.get(item.getName());
				if (delImage !=null && editState ==true) {
					
					
					if (commonAppItem.get(item.getName()) == null) {
						delImage.setTag("1");
						delImage.setImageResource(R.drawable.apps_edit_add_btn);
						delImage.setVisibility(View.VISIBLE);
					}else{
						delImage.setVisibility(View.VISIBLE);
						delImage.setImageResource(R.drawable.apps_edit_alr_btn);
						delImage.setTag("0");
						
					}
					
				}else if (delImage != null) {
					delImage.setVisibility(View.GONE);
				}
			
				TextView text = notifyCounts.get(item.getName());
				
				if (text != null) {
					updateCount(item, text);
				}
				
			}
			
		}
		
		for (Map.Entry<String, TextView> entry : decriptionViews.entrySet()){
			TextView describeView = entry.getValue();
			if (editState ==true) {
				describeView.setVisibility(View.VISIBLE);
			}else {
				describeView.setVisibility(View.GONE);

			}
		}
	}
	
	
	/**
	 * Leaving edit mode calls refreshCommon(true), the only call here that can save and upload;
	 * entering edit mode refreshes without saving.
	 */
	private void setEditMode(boolean edit){
		

		
		if (edit == false) {
			editState = false;
			rightExtraText.setText("更多操作");
			rightExtraText.setVisibility(View.VISIBLE);
			refreshCommon(true);
			
		}else{
			
			editState = true;
			rightExtraText.setVisibility(View.VISIBLE);
			rightExtraText.setText("完成");
			refreshCommon(false);
		}
	}
	
	/**
	 * Counts above 99 show "99", so 150 displays as "99"; a zero or negative count, or edit mode,
	 * makes the badge INVISIBLE, which keeps its layout space.
	 */
	private void updateCount(ApplicationConfigContent.ApplicationConfigItem item,TextView textView){
		
		{
			int count = item.getAppUnReadCount();
			if (count > 0 && editState ==false) {
				textView.setVisibility(View.VISIBLE);
				if (count > 99) {
					textView.setText("99");
				}else{
					textView.setText(count + "");
				}
				
			}else {
				textView.setVisibility(View.INVISIBLE);

			}
			
		}
	}
	
	/**
	 * Registers the badge and count view under the app name and picks the badge from the common
	 * set. A null item makes the cell INVISIBLE, which keeps the four-column alignment of a partly
	 * filled last row.
	 */
	private void bindItem(final ApplicationConfigContent.ApplicationConfigItem item,TextView count,final ImageView delImage,final LinearLayout rootView,final AppCustomTitleView name,ImageView icon)	{
		
		
		
		
		if (item != null) {
			
			
			
			

				
				
			delImages.put(item.getName(), delImage);
			notifyCounts.put(item.getName(), count);
			
			updateCount(item, count);
			

				if (commonAppItem.get(item.getName()) == null) {
					delImage.setImageResource(R.drawable.apps_edit_add_btn);
					delImage.setTag("1");
				}else{
					delImage.setTag("0");
					delImage.setImageResource(R.drawable.apps_edit_alr_btn);
				}
			
			
			
		
			delImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// only apps not yet in the common list can be added
					if (delImage.getTag().equals("1")) {
						// The cell flies into the grid first; only when that finishes is the app
						// appended to the map's common list, so refreshCommon copies it into the
						// adapter and flips its badge to "already added".
						dragGridView.startDragFromView(rootView, new DragGridView.OnFinishedCallback() {
							
							@Override
							public void onFinished() {
								
								
								needSave = true;
								items.get("常用").add(item);
								
								refreshCommon(false);
								
								refreshSectionText();
							}
						});
					
					}

				}
			});
			
			// Badges match the current edit state at bind time; refreshSectionText updates them
			// later when the state changes.
			if (editState ==true) {
				delImage.setVisibility(View.VISIBLE);

				
			}else{
				delImage.setVisibility(View.GONE);
			}
			
			
			rootView.setVisibility(View.VISIBLE);
			rootView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// As in the grid, a cell opens its app only outside edit mode.
						if (editState ==false) {
							GroupDataService.getInstance().onAppItemClick(activity, item);
						}
					}
				});
			
			name.setText(item.getName());
			
			if (item.getIcon_url().equals("")) {
				icon.setImageResource(GlobalDefine.getDefaultAppIcon(item.getName()));

			}else{
				ImageLoader.getInstance().displayDisk(item.getIcon_url(), icon,DefaultBitmaps.getWebAppDefaultIcon() , activity.imageCache);

			}
			
			
			
		}else {
			rootView.setVisibility(View.INVISIBLE);

		}
	}
	
	/**
	 * Refills only sections that already have a footer (append false) and are non-empty, so a
	 * newly loaded title gets no footer, and a section that becomes empty keeps its old rows.
	 */
	private void countSections() {
		for (Map.Entry<String, ArrayList<ApplicationConfigContent.ApplicationConfigItem>> entry : items.entrySet()){
			if (entry.getKey().equals("常用") == false && entry.getValue().size() > 0) {
				sectionItemcount.put(entry.getKey(), entry.getValue().size() + "");
				fillSection(entry.getValue(), entry.getKey(), false);
				
			}
		}
	}
	
	/**
	 * Called at the end of refreshCommon, so the hint follows every edit-mode change.
	 */
	private void updateDragHint(){
		if(editState){
			sectionHead.setVisibility(View.VISIBLE);
		}else{
			sectionHead.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Id 11 refreshes from the current map, id 20 reloads the groups first; any other id is
	 * ignored.
	 */
	public void onRefreshEvent(int bundleId, Object data) {
		if (bundleId == 11) {
			refreshCommon(false);
			countSections();
			
		}else if (bundleId == 20) {
			getApps();
			refreshCommon(false);
			countSections();
		}
	}

	public boolean isEditMode() {
		return editState;
	}
	
	/**
	 * True when the grid has no children, or when its first row starts flush with the top.
	 */
	public boolean isAtTop() {
		return dragGridView.getChildCount() == 0 || (dragGridView.getFirstVisiblePosition() == 0 && dragGridView.getChildAt(0).getTop() == 0);
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data,
			int index, TabPagerAdapter pagerAdapter) {
		super.attachHost(activity, index, pagerAdapter);
		Log.e("skyline", "FragmentInit");
	}
	
	
	/**
	 * Stores the device id that SaveCommonAppsTask sends as its token, then reloads the groups,
	 * syncs the common grid and refills the sections.
	 */
	@Override
	public void refreshData(boolean notInit) {
		token = GroupDataService.getInstance().getDeviceId();
		getApps();
		refreshCommon(false);
		countSections();
	}

	/**
	 * The inflater is stored first because initViews and fillSection inflate through it; the
	 * common grid stays empty until refreshCommon runs from refreshData or a refresh event.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;
		View view = inflater.inflate(R.layout.fragment_smart_new_application, container, false);
		
		getApps();
		Log.e("skyline", "getAppList");
		initViews(view);
		
		return view;
	}
	

	
	
}
