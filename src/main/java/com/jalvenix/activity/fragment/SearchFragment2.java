/*
 * Searches group members, groups and, when permission allows, phone contacts for a keyword and
 * lists the matches. setSearchKeyword, which refreshData also calls when the activity's key has
 * changed, cancels any running SearchTask and starts a new one. The task loads the sources once
 * into fields, then filters them case-insensitively on the worker thread. On the main thread it
 * hands the list to results. ResultAdapter reads results directly both to draw rows by item type
 * and to handle clicks, and a null results shows as an empty list. Contact rows carry an invite
 * button, and a successful invite marks the contact as invited.
 */
package com.jalvenix.activity.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvenix.activity.SearchActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ContactLoader;
import com.jalvenix.base.ContactLoader.ContactEntry;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupMemberAdder;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SearchFragment2 extends SearchActivity.SearchPageFragment{
	
	private LayoutInflater inflater		= null;		//资源管理器
	
	//控件
	private RelativeLayout initRoot; 				// 初始状态的根部控件
	private LoadingView loadingView;				// 等待控件
	private ListView resultList;					// 结果列表
	private ResultAdapter adapter; 					// 列表数据适配器
	private TextView	resultHint;					// 无结果提示
	
	//显示内容
	private String keyword;						// 搜索关键字	
		
	/**
	 * A mixed list of GroupUser, GroupInfo and ContactEntry items in that order; it is null while
	 * no finished search applies to the current keyword.
	 */
	private ArrayList<Object> results = null; 		// 搜索结果
	
	//数据源
	private SearchTask searchTask = null;		// 搜索的异步任务
	/**
	 * Each source is loaded on the first search and kept, so later searches reuse it without
	 * reloading.
	 */
	private ArrayList<GroupUser> users = null;	// 用户列表
	private ArrayList<ContactEntry> contactItems = null;		// 手机联系人数据源
	private ArrayList<GroupInfo> groups = null;	// 圈子列表
		
	@Override
	public void bind(GroupsBaseActivity activity, Object items, int position, 
			TabPagerAdapter adapter) {
		super.attachHost(activity, position, adapter);		
		// items must be the keyword String.
		keyword = (String) items;	
	}

	@Override
	public void refreshData(boolean forceReload) {
		// A normal refresh notices when the activity's key differs from the stored one and drops
		// the old results, so the new key gets searched below.
		if(!forceReload && !((SearchActivity) activity).getSearchKey().equals(keyword)){
			results = null;
			keyword = ((SearchActivity) activity).getSearchKey();
		}
		// A search starts only when no results are held; held results just get their hint
		// refreshed, and a forced refresh never starts a search.
		if(!forceReload && results == null)
			setSearchKeyword(keyword);
		else if(results != null)
			updateHint();
	}
	
	/**
	 * 绑定控件
	 * @param view
	 */
	private void bindViews(View view) {
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		// Hidden at first; it shows only while SearchTask runs.
		loadingView.setVisibility(View.INVISIBLE);
		initRoot = (RelativeLayout) view.findViewById(R.id.page_search_init_root);
		resultList = (ListView) view.findViewById(R.id.page_search_list);
		resultHint = (TextView) view.findViewById(R.id.page_search_result_hint);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.page_search, container, false);
		bindViews(view);
		// The adapter outlives the view, so a recreated view reattaches the same adapter and keeps
		// showing the held results.
		if(adapter == null)
			adapter = new ResultAdapter();	
		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(adapter);
		return view;
	}
	
	/**
	 * 加载搜索信息源
	 */
	private void loadSearchSource() {
		// Runs on SearchTask's worker thread; each source is fetched only while its field is null.
		if(users == null) //加载用户资料
			users = GroupDataService.getInstance().getAllGroupUsers();
		if(groups == null)	//加载圈子
		{
			// The service's groups are copied into a list the fragment owns. The sources are
			// loaded once and reused by every later search.
			groups = new ArrayList<GroupInfo>();
			groups.addAll(GroupDataService.getInstance().getAllGroups());
		}
		// Contacts are read only with the permission, which the user may have refused at start.
		if(contactItems == null && ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) //加载手机联系人
			contactItems = new ContactLoader(activity).loadContacts();
	
		
	}
	
	/**
	 * 获取与关键字匹配的结果
	 * @param key
	 * @return
	 */
	public ArrayList<Object> filterResults(String key)
	{
		ArrayList<Object> result = new ArrayList<Object>();
		// An empty key returns an empty list without scanning any source.
		if(!key.equals(""))
		{
			//匹配用户
		
			if(users!=null)
			{
				// Matching is a case-insensitive substring test on the nickname or the name hint:
				// key "ab" matches the nickname "Abc". A user that matches both is still added
				// once.
				for(GroupUser user:users)
				{
					if(user.getNickname().toLowerCase().contains(key.toLowerCase()) || user.getName_hint().toLowerCase().contains(key.toLowerCase()))
						result.add(user);
				}
			}
			//匹配圈子
			
			if(groups!=null)
			{
				// Groups match on their name only.
				for(GroupInfo group:groups)
				{
					if(group.getGroup_name().toLowerCase().contains(key.toLowerCase()))
						result.add(group);
				}
			}
			
			//匹配联系人
			if(contactItems != null) {
				for(ContactEntry contact : contactItems) {
					if(contact.getName().toLowerCase().contains(key.toLowerCase())) { 
						result.add(contact);
					} else {
						// A contact whose name misses is tested against one more value: its first
						// phone, or its first email only when it has no phones. With neither, the
						// value is "" and never contains the non-empty key.
						String match_phone = "";
						if(contact.getPhones() != null && !contact.getPhones().isEmpty()) {
							match_phone = contact.getPhones().get(0);
						} else if(contact.getEmails() != null && !contact.getEmails().isEmpty()) {
							match_phone = contact.getEmails().get(0);
						}
						if(match_phone.toLowerCase().contains(key.toLowerCase())) {
							result.add(contact);
						}
					}
				}
			}
		}
		// Matches are ordered users first, then groups, then contacts, in source order.
		return result;
	}
	/**
	 * 设置关键字
	 * @param key
	 */

	@Override
	public void setSearchKeyword(String key) {
		keyword = key;
		results = null; //在未确认完成前先置空，防止用户看到前一关键字的结果
		// cancel(true) keeps the old task's onPostExecute from running, so stale results never
		// replace the new search; the views are reset here because that onPostExecute would
		// otherwise have done it.
		if(searchTask!=null) {
			searchTask.cancel(true);
			loadingView.setVisibility(View.INVISIBLE);
			initRoot.setVisibility(View.VISIBLE);
		}
		// With results now null, the list empties at once.
		adapter.notifyDataSetChanged();
		// An empty keyword leaves the list empty and starts no task.
		if(!keyword.equals("")){
			searchTask = new SearchTask();
			searchTask.executeOnExecutor(NetTask.executor);//在线程池中执行
		}
	}
	
	/**
	 * 更新提示信息
	 */
	private void updateHint()
	{
		// The hint shows only after a finished search with zero matches; null results hide it.
		if(results!=null && results.size()==0){
			resultHint.setVisibility(View.VISIBLE);
		} else {
			resultHint.setVisibility(View.INVISIBLE);
		}
	}	
	
	/**
	 * 搜索异步任务
	 */
	public class SearchTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Filled on the worker thread and read in onPostExecute, which AsyncTask runs afterwards
		 * on the main thread.
		 */
		ArrayList<Object> foundResults;
		
		public SearchTask(){
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			loadSearchSource(); //加载数据源
			// Reads the keyword field that setSearchKeyword set just before starting this task.
			foundResults = filterResults(keyword); //结果过滤
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Cleared so the next setSearchKeyword does not cancel a task that has already
			// finished.
			searchTask = null;
			//隐藏等待框，显示界面
			loadingView.setVisibility(View.INVISIBLE);
			initRoot.setVisibility(View.VISIBLE);
			//刷新UI data
			if(foundResults!=null){
				// A null list leaves the current results in place.
				results = foundResults;
			}			
			//更新“无结果”提示
			updateHint();
			//更新适配器
			adapter.notifyDataSetChanged();
			
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {			
			//显示等待框，隐藏界面
			loadingView.setVisibility(View.VISIBLE);
			initRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Only the tab matching the activity's pending request refreshes on resume.
		if(activity.getPendingRequest() == tabId){
			activity.clearPendingRequest();
			refreshData(false);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * 结果适配器
	 *
	 */
	public class ResultAdapter extends KeyedMapAdapter implements OnItemClickListener {
		@Override
		public int getCount() {
			// Null means no finished search, which shows as an empty list.
			if(results == null)
				return 0;
			return results.size();
		}
		
		public class ViewHolder {
			TextView  nameView;
			TextView  infoView;  
			ImageView avatar;
			ImageView selectIcon;
			TextView inviteButton;
			RelativeLayout deleteButton;
			RelativeLayout settingButton;
		}
		@Override
		public Object getItem(int pos) {
			return results.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0, and nothing shown reads the ids.
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder;
			
			if(view == null) {
				view = activity.getLayoutInflater().inflate(
						R.layout.contact_listarry, null);
				holder = new ViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.contact_name);
				holder.infoView = (TextView) view.findViewById(R.id.contact_info);
				holder.avatar   = (ImageView) view.findViewById(R.id.contact_avatar);
				holder.selectIcon = (ImageView) view.findViewById(R.id.contact_select_icon);
				holder.inviteButton = (TextView) view.findViewById(R.id.contact_invite_btn);
				holder.deleteButton = (RelativeLayout) view.findViewById(R.id.contact_del_btn);
				holder.settingButton = (RelativeLayout) view.findViewById(R.id.contact_setting_btn);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Rows are recycled across item types, so the contact-only controls are hidden here
			// and shown again only by the contact branch.
			holder.selectIcon.setVisibility(View.GONE);
			holder.inviteButton.setVisibility(View.GONE);	
			holder.settingButton.setVisibility(View.GONE);	
					
			Object item = getItem(pos);
			put(holder, item);
			if(item instanceof GroupInfo) {
				GroupInfo query = (GroupInfo) item;
				holder.nameView.setText(query.getGroup_name());
				String creator_nick_name = query.getCreator_nickname();
				String qz = "创建,";
				String managerName = creator_nick_name+qz;
				// A creator X with 12 members gives "X创建,共12人".
				String result = managerName+"共"+query.getPerson_num()+"人";
				holder.infoView.setVisibility(View.VISIBLE);
				holder.infoView.setText(result);
				ImageLoader.getInstance().displayDisk(query.getGroup_pic(), holder.avatar, DefaultBitmaps.getGroupDefaultHead(), activity.imageCache);

				holder.deleteButton.setOnClickListener(null);			
				holder.settingButton.setOnClickListener(new OnClickListener() {			
					@Override
					public void onClick(View v) {
					}
				});
			} 
			else if(item instanceof GroupUser) {
				GroupUser query = (GroupUser) item;
				String name = query.getNickname();
				// A non-empty name hint is added in parentheses: nickname N with hint H shows
				// "N(H)".
				if(!query.getName_hint().equals("")) {
					name = name+"("+query.getName_hint() +")";
				}
				holder.nameView.setText(name);  						
				// The member's group hint is set, but the info line stays hidden for members.
				holder.infoView.setVisibility(View.GONE);
				holder.infoView.setText(query.getGroup_hint());
				
				ImageLoader.getInstance().displayDisk(query.getAvatar(), holder.avatar, 
			    		DefaultBitmaps.getAvatarNull(), activity.imageCache);
			} else if(item instanceof ContactEntry){
				// The contact is the same object held in contactItems, so its checked flag carries
				// over to later searches.
				final ContactEntry contact = (ContactEntry) item;
				holder.deleteButton.setOnClickListener(null);
				
				holder.nameView.setText(contact.getName());
				final String contactValue;
				// The info line shows the first phone, else the first email, else an empty string;
				// the invite sends that same value.
				if(contact.getPhones()!=null && !contact.getPhones().isEmpty()) {
					holder.infoView.setText(contact.getPhones().get(0));
					contactValue = contact.getPhones().get(0);
				} else if(contact.getEmails()!=null && !contact.getEmails().isEmpty()) {
					holder.infoView.setText(contact.getEmails().get(0));
					contactValue = contact.getEmails().get(0);
				} else {
					holder.infoView.setText("");
					contactValue = "";
				}
				holder.infoView.setVisibility(View.VISIBLE);
				holder.avatar.setImageBitmap(DefaultBitmaps.getAvatarNull());
				
				holder.inviteButton.setVisibility(View.VISIBLE);
				// An invited contact gets a gray label and a no-op listener, which replaces any
				// handler left from a recycled row.
				if(contact.isChecked()) {
					holder.inviteButton.setText("已邀请");
					holder.inviteButton.setOnClickListener(new GroupsHelper.NoopClickListener());
					holder.inviteButton.setBackgroundResource(R.drawable.gray_dark_btn_nor);
				} else {
					holder.inviteButton.setText("邀请");
					holder.inviteButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							//邀请成员加入组织
							GroupMemberAdder adder = new GroupMemberAdder(activity, UserSession.getCompanyId(), null, 
									new GroupMemberAdder.AddMemberCallback() {
								@Override
								public void onSuccess(Object source) {
									// Marking the contact and notifying the adapter redraws the
									// row as invited; a failure leaves it unchanged.
									contact.setChecked(true);
									adapter.notifyDataSetChanged();
								}
								@Override
								public void onFailure(Object source) {						
								}
							});
							// The invite uses the phone or email chosen above, together with the
							// contact's name.
							adder.addEntry(contactValue, contact.getName(), "");
							adder.submit();
						}
					});
					holder.inviteButton.setBackgroundResource(R.drawable.groups_green_bt);
				}
			}
			return view;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//分开处理item
			Object item = getItem(position);
			// Contact rows react only through their invite button.
			if (item instanceof ContactEntry) { //通讯联系人不做点击处理 
				return;
			}
			// A group opens its settings, and a member opens their profile.
			if(item instanceof GroupInfo) {
				GroupInfo query = (GroupInfo) item;
				ActivityLauncher.openGroupSettingsByType(activity, query.getGroup_id());
			}
			else if(item instanceof GroupUser) {
				GroupUser query = (GroupUser) item;
				ActivityLauncher.openUserInfo(activity, query);
			}
		}	
	}
	
}
