/*
 * Lets the user pick a folder, either to move a file into it through a network task or to return
 * the chosen folder's id and type to the calling screen. onCreate reads the mode and file key from
 * the Intent, wires the views, then buildFolderList turns the user's groups into folder entries
 * held in allFolders. loadFolders, attached to the list's refresh listener, rebuilds folderItems
 * as allFolders followed by the server's viewable folders. The search bar filters that same
 * folderItems list into filteredFolders. Both lists use FolderAdapter, whose row clicks act
 * according to pickMode.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.ThreeStringNetTask2;
import com.jalvenix.task.VisitGroupListTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 移动文件至文件夹，或上传文件至文件夹
 */

public class MoveOrUploadFileActivity extends GroupsBaseActivity {
	private LinearLayout titleLeftBtn;
	private TextView titleLeftText;
	private ImageView titleRightImage;
	private LinearLayout titleRightBtn;
	private PullToRefreshListView folderList;
	private FolderAdapter folderAdapter;
	private RelativeLayout emptyHint;
	/**
	 * Key of the file to move, taken from the Intent; it is read only by moveFileTo, so it may be
	 * null in other modes.
	 */
	private String fileKey;

	private RelativeLayout beforeSearchLayout;//搜索前界面
	private RelativeLayout searchLayout;//搜索框布局(未开始搜索)
	private RelativeLayout searchTitle; //搜索标题头
	private LinearLayout searchCancelBtn;//搜索取消按钮
	private EditText searchEdit;//搜索框
	private LinearLayout searchClearBtn;//搜索文字清除按钮
	private ListView searchResultList;//搜索列表
	private RelativeLayout noSearchResult;//无搜索结果界面
	private FolderAdapter searchAdapter;//搜索列表适配器

	/**
	 * Read once when the activity object is constructed; it decides whether groups are loaded and
	 * which icon marks a folder as the user's own.
	 */
	UserProfile currentUser3 = SessionManager.getCurrentUser();
    private ArrayList<GroupInfo> groupInfos =new ArrayList<GroupInfo>();//群组列表
    /**
     * The list the main adapter shows and the search filters; each load rebuilds it as the group
     * folders first, then the server folders.
     */
    private ArrayList<VisitFileGroupContent> folderItems = new ArrayList<VisitFileGroupListContent.VisitFileGroupContent>();
	private ArrayList<VisitFileGroupContent> allFolders = new ArrayList<VisitFileGroupListContent.VisitFileGroupContent>();//群组映射的文件夹

	private ArrayList<VisitFileGroupContent> filteredFolders = new ArrayList<VisitFileGroupListContent.VisitFileGroupContent>();//筛选的文件夹
	/**
	 * Tap behaviour depends on this mode. folderModeMoveFile moves fileKey into the tapped folder.
	 * folderModeChooseUpload returns the tapped folder's id and type to the caller. Any other value only
	 * closes the search on tap.
	 */
	private int pickMode = GlobalDefine.folderModeBrowse;
	
	/**
	 * Last text reported by onTextChanged; afterTextChanged filters on this value rather than on
	 * its own Editable argument.
	 */
	private CharSequence searchText = "";
	
	/**
	 * Clearing the text fires the TextWatcher, which runs filterFolders("") and makes the result
	 * list VISIBLE; the visibility calls after it must come later so the search views end up
	 * hidden.
	 */
	private void resetSearch()
	{
		searchEdit.setText("");
		beforeSearchLayout.setVisibility(View.VISIBLE);
		searchTitle.setVisibility(View.GONE);
		searchResultList.setVisibility(View.GONE);
		noSearchResult.setVisibility(View.GONE);
		ResponseUtils.hideKeyboard(MoveOrUploadFileActivity.this, searchEdit);
	}
    /**
     * Several listeners here use fields assigned further down, such as searchTitle and
     * searchClearBtn; this works because they only fire on user input after this method returns.
     */
    private void initViews()
    {
        titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
       
        titleRightImage = (ImageView)findViewById(R.id.groups_titlebar_right_image);
        titleRightBtn = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
        
        emptyHint = (RelativeLayout) findViewById(R.id.empty_hint);
        // Stays hidden until loadFolders knows whether there is anything to show.
        emptyHint.setVisibility(View.INVISIBLE);
        
        folderList = (PullToRefreshListView) findViewById(R.id.folder_list);
        folderList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFolders();
            }
        });
        // Until loadFolders calls setFolders, the adapter's list is null and getCount reports 0
        // rows.
        folderAdapter = new FolderAdapter();
        folderList.setAdapter(folderAdapter);
        
        beforeSearchLayout = (RelativeLayout) findViewById(R.id.before_search_layout);
        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        // Entering search mode shows every folder at once: filterFolders("") copies the whole
        // folderItems list into the results before any text is typed.
        searchLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				beforeSearchLayout.setVisibility(View.INVISIBLE);
				searchTitle.setVisibility(View.VISIBLE);
				filterFolders("");
				ResponseUtils.focusAndShowKeyboard(MoveOrUploadFileActivity.this,searchEdit);
			}
		});
        searchTitle = (RelativeLayout) findViewById(R.id.search_title);
        searchCancelBtn = (LinearLayout) findViewById(R.id.search_titlebar_cancel_btn);
        searchCancelBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetSearch();
			}
		});
        searchEdit = (EditText) findViewById(R.id.search_title_bar_search_edit);
        // The keyboard's search key only hides the keyboard and consumes the action; filtering
        // already happens as each character changes.
        searchEdit.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					ResponseUtils.hideKeyboard(MoveOrUploadFileActivity.this, searchEdit);
					return true;
				}
				return false;
			}
		});
        searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchText = s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(searchText == null)
				{
					searchClearBtn.setVisibility(View.INVISIBLE);
				}
				else
				{
					filterFolders(searchText.toString());
					// Whitespace-only text is still filtered on, but the clear button stays
					// hidden; for example " " goes to filterFolders(" ") while trim() yields "".
					if(!searchText.toString().trim().equals(""))
					{
						searchClearBtn.setVisibility(View.VISIBLE);
					}
					else
					{
						searchClearBtn.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
        searchClearBtn = (LinearLayout) findViewById(R.id.search_title_bar_clear_btn);
        searchClearBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text re-fires the watcher, which restores the full result list and
				// hides this button.
				searchEdit.setText("");
			}
		});
        searchResultList = (ListView) findViewById(R.id.search_result_list);
        noSearchResult = (RelativeLayout) findViewById(R.id.no_search_result);
        // A separate adapter instance keeps the search results from replacing the main list's
        // data.
        searchAdapter = new FolderAdapter();
        searchResultList.setAdapter(searchAdapter);
    }
    
	/**
	 * Each call builds a new task. On its result the list is rebuilt from the group folders, the
	 * server's viewable folders are appended when checkResponse passes, and the empty hint or the
	 * list is shown. If the request fails, the group folders still appear.
	 */
	private void loadFolders() 
	{
		NetTask task = new VisitGroupListTask();
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onResult(BaseContent result) {
				
				// Stopped first, so the refresh animation ends on success and on failure alike.
				folderList.finishRefresh();
				// Restarting from allFolders on every load keeps repeated pulls from adding the
				// same folders twice and keeps group folders at the top.
				folderItems.clear();
				folderItems.addAll(allFolders);
				if(ResponseUtils.checkResponse(result,MoveOrUploadFileActivity.this,false))
				{
					VisitFileGroupListContent folderContent = (VisitFileGroupListContent) result;
					ArrayList<VisitFileGroupContent> groups = folderContent.getCanViewFolder();
					if(groups != null)
					{
						for (VisitFileGroupContent group : groups)
						{
							if(group != null)
							{
								// Every server folder that is not a project folder is relabelled
								// folderLabel; in upload mode the row click then maps that label
								// to folderIdKey.
								if(!group.getFolder_special().equals(GlobalDefine.projectFolderType))
									group.setFolder_special(GlobalDefine.folderLabel);
							}
						}
						// Null entries are added too; filterFolders and getView skip them.
						folderItems.addAll(groups);
					}
				}
				if(folderItems.size() == 0)
				{
					folderList.setVisibility(View.INVISIBLE);
	    			emptyHint.setVisibility(View.VISIBLE);
				}
				else
				{
					// The adapter keeps this same list object, not a copy, so the next rebuild of
					// folderItems is what it shows once notified.
					folderAdapter.setFolders(folderItems);
					folderList.setVisibility(View.VISIBLE);
	    			emptyHint.setVisibility(View.INVISIBLE);
				}
			}
		});
		task.executeTask();
	}

	/**
	 * Adds one entry per group, using the group's id and name and groupFolderType. In
	 * choose-upload mode it also adds a fixed private entry. It then asks the list to refresh,
	 * which is where server folders come in.
	 */
	private void buildFolderList() {
		// 构建文件夹列表
		// 群组映射为文件夹
		{
			allFolders.clear();
			// With no user at construction time, groupInfos stays as it is (empty at first), so no
			// group entries are made.
			if(currentUser3 != null)
				groupInfos.addAll(GroupDataService.getInstance().getAllGroups());
			for (GroupInfo group : groupInfos)
			{
				VisitFileGroupContent folder = new VisitFileGroupContent();
				folder.setId(group.getGroup_id());
				folder.setFolder_name(group.getGroup_name());
				// groupFolderType gives these rows the no-modify icon, and in upload mode it leads
				// to the fromGroupIdKey type.
				folder.setFolder_special(GlobalDefine.groupFolderType);
				allFolders.add(folder);
			}
			
			// 仅我可见文件夹
			if(pickMode == GlobalDefine.folderModeChooseUpload)
			{
				VisitFileGroupContent onlyMeVisibleFolder = new VisitFileGroupContent();
				onlyMeVisibleFolder.setId(GlobalDefine.onlyMeVisibleFolderId);
				onlyMeVisibleFolder.setFolder_name("仅我可见");
				onlyMeVisibleFolder.setFolder_special(GlobalDefine.privateFolderLabel);
				allFolders.add(onlyMeVisibleFolder);
			}
		}
		// Server folders are appended by loadFolders, which is attached to this list's refresh
		// listener in initViews.
		folderList.refresh();
		titleRightBtn.setVisibility(View.GONE);//隐藏标题栏右侧按钮
		titleLeftText.setText("选择文件夹");
	}
	
	/**
	 * Sends the file key, the target folder's id and its folder_special value as three strings. A
	 * submitting dialog shows while the request runs. Either outcome shows a toast, sets RESULT_OK
	 * or RESULT_CANCELED, and closes the screen, so the caller learns the outcome only through the
	 * result code.
	 */
	private void moveFileTo(final VisitFileGroupContent folder)
	{
		NetTask task = new ThreeStringNetTask2(fileKey,folder.getId(),folder.getFolder_special());
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if(ResponseUtils.checkResponse(result,MoveOrUploadFileActivity.this,false))
				{
					ResponseUtils.showToast("移动成功",10);
					MoveOrUploadFileActivity.this.setResult(Activity.RESULT_OK);
					MoveOrUploadFileActivity.this.finish();
				}
				else
				{
					ResponseUtils.showToast("移动失败",10);
					MoveOrUploadFileActivity.this.setResult(Activity.RESULT_CANCELED);
					MoveOrUploadFileActivity.this.finish();
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * For null or empty text, all of folderItems becomes the result. Otherwise only non-null
	 * folders for which isNameContain(name) is true are kept. The results go to filteredFolders,
	 * so the search adapter never holds the main list.
	 */
	private void filterFolders(String name)
	{
		if(name == null||name.equals(""))
		{
			filteredFolders.clear();
			filteredFolders.addAll(folderItems);
			searchAdapter.setFolders(filteredFolders);
			searchResultList.setVisibility(View.VISIBLE);
			noSearchResult.setVisibility(View.INVISIBLE);
			return ;
		}
		filteredFolders.clear();
		for (VisitFileGroupContent folder : folderItems)
		{
			if(folder != null)
			{
				if(folder.isNameContain(name))
					filteredFolders.add(folder);
			}
		}
		if(filteredFolders.isEmpty())
		{
			// The emptied list is still handed over, so no stale rows remain behind the no-result
			// view.
			searchAdapter.setFolders(filteredFolders);
			searchResultList.setVisibility(View.INVISIBLE);
			noSearchResult.setVisibility(View.VISIBLE);
		}
		else
		{
			searchAdapter.setFolders(filteredFolders);
			searchResultList.setVisibility(View.VISIBLE);
			noSearchResult.setVisibility(View.INVISIBLE);
		}
	}
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_file_layout);
        // Defaults to folderModeBrowse when the caller sends no mode, in which case a tap only
        // closes the search.
        pickMode = getIntent().getIntExtra(GlobalDefine.chooseMoveFolderKey,GlobalDefine.folderModeBrowse);
        fileKey = getIntent().getStringExtra(GlobalDefine.chooseMoveFolderFileIdKey);
        // Must run after pickMode is read and before buildFolderList, which needs the title views
        // and the list and which decides on the private entry from pickMode.
        initViews();
        buildFolderList();
    }

	@Override
	public void onCurrentUserChanged(boolean messageChanged) {

	}
	/**
	 * Backs both the main list and the search list; setFolders stores the caller's list reference
	 * and redraws.
	 */
	public class FolderAdapter extends BaseAdapter
	{
		private ArrayList<VisitFileGroupContent> folders;
		
		public void setFolders(ArrayList<VisitFileGroupContent> folderList)
		{
			folders = folderList;
			notifyDataSetChanged();
		}
		
		@Override
	    public int getCount() {
			if(folders == null)
		    	return 0;
	    	return folders.size();
	    }
		
		@Override
		public Object getItem(int index) {
			// Not null-checked; it is only reached for positions below getCount, which is 0 while
			// folders is null.
			return folders.get(index);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are unused here; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        // Rows are recycled through a FolderViewHolder kept in the view's tag. Group and
	        // project types get the no-modify icon and the private label gets the only-me icon.
	        // Any other entry gets the "mine" icon when its creator id equals the current user's
	        // id, otherwise the normal icon. This means getCreator_id is read only for entries
	        // outside those three types.
	        FolderViewHolder holder = null;
	        if (convertView == null) {
	            convertView = getLayoutInflater().inflate(R.layout.folder_item, null);
	            holder = new FolderViewHolder();
	            
	            holder.icon = (ImageView) convertView.findViewById(R.id.folder_img);
	            holder.nameText = (TextView) convertView.findViewById(R.id.folder_name);
	            holder.arrowImg = (ImageView) convertView.findViewById(R.id.folder_arrow);
	            holder.layout = (RelativeLayout) convertView.findViewById(R.id.folder_layout);
	            convertView.setTag(holder);
	        } else {
	            holder = (FolderViewHolder) convertView.getTag();
	        }

	        VisitFileGroupContent folder = (VisitFileGroupContent) getItem(position);
	        if (folder != null) {
	        	holder.nameText.setText(folder.getFolder_name());
	        	if(folder.getFolder_special().equals(GlobalDefine.groupFolderType)||folder.getFolder_special().equals(GlobalDefine.projectFolderType))
	        	{
	        		holder.icon.setImageResource(R.drawable.folder_forbid_modify);
	        	}
	        	else
	        	{
	        		if(folder.getFolder_special().equals(GlobalDefine.privateFolderLabel))//仅我可见
	        		{
	        			holder.icon.setImageResource(R.drawable.folder_only_me_visible);
	        		}
	        		else
	        		{
	        			if(currentUser3 != null && folder.getCreator_id().equals(currentUser3.getId()))
		        			holder.icon.setImageResource(R.drawable.folder_mine);
		        		else
		        			holder.icon.setImageResource(R.drawable.folder_normal);
	        		}
	        	}
	        	holder.arrowImg.setVisibility(View.INVISIBLE);//不显示箭头
	        	// The folder is stored on the row and read back inside the click, so a recycled
	        	// row always acts on the folder it was last bound to.
	        	holder.layout.setTag(folder);
	        	holder.layout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final VisitFileGroupContent folder = (VisitFileGroupContent) v.getTag();
						if(folder != null)
						{
							// 清空搜索框并闭合
							resetSearch();
							if(pickMode == GlobalDefine.folderModeMoveFile)
								moveFileTo(folder);
							else if(pickMode == GlobalDefine.folderModeChooseUpload)
							{
								// 返回选中的文件夹id和类型
								String folderType = folder.getFolder_special().equals(GlobalDefine.privateFolderLabel)?GlobalDefine.privateFolderType:folder.getFolder_special().equals(GlobalDefine.folderLabel)?GlobalDefine.folderIdKey:folder.getFolder_special().equals(GlobalDefine.projectFolderType)?GlobalDefine.projectIdKey:GlobalDefine.fromGroupIdKey;
								Intent data = new Intent();
								data.putExtra(GlobalDefine.uploadChoseFolderIdKey,folder.getId());
								data.putExtra(GlobalDefine.uploadChoseFolderTypeKey,folderType);
								MoveOrUploadFileActivity.this.setResult(Activity.RESULT_OK,data);
								MoveOrUploadFileActivity.this.finish();
							}
						}
					}
				});
	        }
	      
	        return convertView;
	    }
		
		/**
		 * Holds the row's child views so recycled rows skip findViewById.
		 */
		class FolderViewHolder
		{
			private ImageView icon;
			private TextView nameText;
			private ImageView arrowImg;
			private RelativeLayout layout;
		}
	}
}
