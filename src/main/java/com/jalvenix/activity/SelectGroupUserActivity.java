/*
 * Lets the user pick colleagues from a grid of groups with member avatars, or from a searchable
 * contact list, and then acts on the picks according to an integer mode read from the launching
 * intent. The selection lives in groupUserItems, keyed by user id. selectUser, deselectUser,
 * selectAllInGroup and deselectAllInGroup keep that map and the token strip in step, then refresh
 * both adapters. onCreate reads the extras and seeds the selection before initViews sets titles
 * and the confirm handler for the mode. Confirm either returns the selection as an activity
 * result, opens a chat, creates a task, or sends the user ids to the server through
 * UpdateOwnersTask, UpdateFollowersTask or a TwoStringNetTask.
 */
package com.jalvenix.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CreateAndModifyTask;
import com.jalvenix.base.CreateAndModifyTask.FileContent;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.GroupLauncher;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.custom.ActionDialog;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.EditTokenView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.TwoStringNetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

public class SelectGroupUserActivity extends GroupsBaseActivity {
	
	private EditTokenView tokenView = null;
	private TextView topHint = null;
	
	private LinearLayout leftButton = null;
	private LinearLayout rightButton = null;
	private TextView leftTitleText = null;
	private TextView rightText = null;
	private LinearLayout topRoot = null;
	private ListView memberList = null;
	private GroupListAdapter groupAdapter = null;	
	private ContactListAdapter contactAdapter = null;
	/**
	 * Compared against literal values throughout to choose titles, the confirm action, single or
	 * multiple selection, and which users are protected from removal; it is only set in onCreate.
	 */
	private int mode = 0;
	private String groupId = "";	
	/**
	 * Preselected users passed in by the caller; they seed groupUserItems in onCreate, and in mode
	 * 19 selectUser restores them into the map on every pick.
	 */
	private ArrayList<GroupUser> groupUsers = null;
	/**
	 * In mode 32, users whose ids are in this list never get a token and cannot be deselected,
	 * singly or by group.
	 */
	private ArrayList<String> forbiddenUserIds = null;
	/**
	 * Source list that filterUsers searches; the mode branches in initViews fill it from
	 * GroupDataService, and loadUsers fills it in mode 5.
	 */
	private ArrayList<GroupUser> allGroupUsers = new ArrayList<GroupUser>();	
	/**
	 * Filtered view of allGroupUsers backing ContactListAdapter; filterUsers rebuilds it from
	 * scratch on every call.
	 */
	private ArrayList<GroupUser> userAddresList = new ArrayList<GroupUser>();			
	private String cycleEnable = "";
	private String jobId = "";
	private String editGroupFlag="";
	private String editProjectFlag="";
	private String projectId = "";
	private	GroupFileContent groupFile = null;
	/**
	 * Current selection. Keying by user id means a user who appears in several groups is counted
	 * once. getSelectedUsers reads it in HashMap order, not in the order users were picked.
	 */
	private HashMap<String, GroupUser> groupUserItems = new HashMap<String, GroupUser>();	
	private RelativeLayout searchCover = null;
	private LinearLayout searchLeftButton = null;
	private LinearLayout searchRightButton = null;
	private EditText searchEdit = null;
	private LinearLayout searchClearButton = null;
	private ListView searchList = null;	
	/**
	 * Component of the launching screen; mode 24 checks its class name to decide whether to run
	 * the check-in duplicate-rule test before returning.
	 */
	private ComponentName callerId = null;
	private String jobContent = "";
	/**
	 * In mode 5 a non-empty value makes confirm create a task from a message instead of returning
	 * or updating owners; the exact value "TASK_FROM_DISCUSS" selects createTaskWithOwners, any
	 * other createTaskWithDeadline.
	 */
	private String msgId = "";
	private String msgFileUrl = "";
	private String msgFileLength = "";
	private String msgFileId = "";
	
	/**
	 * Fixes the grid at five cells per row: it divides the screen width in fillMemberRow and
	 * multiplies the row count in getView.
	 */
	private static final int MEMBERS_PER_ROW = 5;
	private GroupListAdapter memberAdapter = null;
	private ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
	/**
	 * Member cells detached from group rows that went to the scrap heap; fillMemberRow takes cells
	 * from the end of this list before inflating new ones.
	 */
	private ArrayList<View> viewCache = new ArrayList<View>();
	private int marginSpacing = GroupsHelper.dpToPx(10);
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_group_user);
	
		// String extras that are absent come back as null.
		mode = getIntent().getIntExtra("INTENT_CHOOSE_ORGANIZATION_KEY", 0);
		callerId = getIntent().getParcelableExtra("INTENT_GROUP_ACTIVITY_KEY");
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");	
		groupUsers = getIntent().getParcelableArrayListExtra("INTENT_GROUP_USER_LIST_KEY");	
		cycleEnable = getIntent().getStringExtra("INTENT_JOB_CYCLE_ENABLE_KEY");
		jobId = getIntent().getStringExtra("INTENT_JOB_ID_KEY");		
		forbiddenUserIds = getIntent().getStringArrayListExtra("INTENT_MEETING_CREATE_KEY");
		groupFile = getIntent().getParcelableExtra("INTENT_SHARE_FILE_KEY");
		jobContent = getIntent().getStringExtra("INTENT_JOB_CONTENT_KEY");
		msgId = getIntent().getStringExtra("INTENT_MSG_ID_KEY");
		msgFileUrl = getIntent().getStringExtra("INTENT_MSG_FILE_URL_KEY");
		msgFileLength = getIntent().getStringExtra("INTENT_MSG_FILE_LENGTH_KEY");
		msgFileId = getIntent().getStringExtra("INTENT_MSG_FILE_ID_KEY");		
		editGroupFlag=getIntent().getStringExtra("INTENT_JOB_EDIT_GROUP_KEY");
		editProjectFlag=getIntent().getStringExtra("INTENT_JOB_EDIT_PROJECT_KEY");
		projectId = getIntent().getStringExtra("INTENT_PROJECT_ID_KEY");

		// Only these three values are defaulted to an empty string here, so the later equals calls
		// on them cannot meet null.
		if (editGroupFlag==null)
			editGroupFlag="";
		if (editProjectFlag==null)
		{
			editProjectFlag="";
		}
		if (projectId==null)
		{
			projectId = "";
		}
		// Seeds the selection from the caller's list; null entries are skipped, and a repeated
		// user id keeps the last entry.
		if (groupUsers != null)
		{
			for (GroupUser item : groupUsers)
			{
				if (item != null)
					groupUserItems.put(item.getUser_id(), item);
			}		
		}	
		// Views and adapters must exist before setResult and before any listener fires. Tokens for
		// the seeded users are added later from a posted runnable in initViews.
		initViews();
		
		// Default result, so leaving through back or the left button reports cancel unless a
		// confirm handler calls setResult with its own code first.
		setResult(RESULT_CANCELED);
	}
	@Override
	public void onCurrentUserChanged(boolean isChanged)
	{
		// Mode 5 limits the grid to the single group given by groupId; every other mode lists all
		// non-empty groups. Both adapters are then redrawn against the fresh list.
		if (mode == 5)
		{
			loadGroups(groupId);
		}
		else 
		{
			loadGroups("");		
		}
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first closes the search overlay if it is showing, and is consumed; otherwise the
		// normal handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (searchCover.getVisibility() == View.VISIBLE)
			{
				searchCover.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void initViews() 
	{
		topHint = (TextView)findViewById(R.id.top_hint);
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				SelectGroupUserActivity.this.finish();				
			}
		});
		rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		leftTitleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		rightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		tokenView = (EditTokenView)findViewById(R.id.token_root);
		topRoot = (LinearLayout)findViewById(R.id.top_root);
		memberList = (ListView)findViewById(R.id.member_list);	
		// When a group row scrolls off screen, its member cells are moved into viewCache and
		// detached from the row. A view can have only one parent, so removeAllViews must follow
		// before fillMemberRow can attach those cells to another row.
		memberList.setRecyclerListener(new AbsListView.RecyclerListener() {
        	
			@Override
			public void onMovedToScrapHeap(View view) {
				GroupListAdapter.GroupViewHolder holder = (GroupListAdapter.GroupViewHolder)view.getTag();			
				if (holder.groupRoot != null)
				{
					for (int i=0; i<holder.groupRoot.getChildCount(); i++)
					{
						viewCache.add(holder.groupRoot.getChildAt(i));
					}
					holder.groupRoot.removeAllViews();
				}
			}
		});
		// The token strip takes no typing. Tapping it opens the search overlay with an empty
		// filter, which lists every user in allGroupUsers.
		tokenView.hideInput();
		tokenView.setRootClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchCover.setVisibility(View.VISIBLE);
				searchEdit.setText("");
				filterUsers("");
				searchEdit.requestFocus();
				GroupsHelper.focusAndShowKeyboard(SelectGroupUserActivity.this, searchEdit);
			}
		});	
		tokenView.setTokenListener(new EditTokenView.TokenListener()
		{

			@Override
			public void onTextChanged(String text)
			{
				filterUsers(text);
			}

			@Override
			public void onDefaultTokenClicked()
			{

			}

			// Deleting or clicking a token goes through confirmRemoveUser, so a user is only
			// deselected after the dialog is confirmed, and never if protected by the mode rules.
			@Override
			public void onTokenDeleted(Object obj)
			{
				if (obj instanceof GroupUser)
				{
					confirmRemoveUser((GroupUser)obj);
					groupAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onTokenClicked(Object obj)
			{
				GroupUser item = (GroupUser)obj;
				confirmRemoveUser(item);
			}
		});
		// Runs after the token view is laid out and after onCreate has finished. It adds a token
		// for every preselected user; addToken may still skip some under the mode rules.
		tokenView.post(new Runnable() 
		{
			public void run() 
			{
				if (!groupUserItems.isEmpty())
				{
					ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					for (Object object : selectedUsers)
					{
						if (object instanceof GroupUser)
						{
							GroupUser item = (GroupUser)object;
							SelectGroupUserActivity.this.addToken(item);
						}
					}
				}
			}
		});
		
		// Mode 5 loads allGroupUsers from one group, or from the whole service when groupId is
		// empty, before the search list is used.
		if (mode == 5)
		{
			leftTitleText.setText("指定任务责任人");
			rightText.setText("确定");
			loadUsers();			
			rightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					// With a message id, the selected users' ids become the owners of a new task
					// built from the message.
					if (msgId != null && !msgId.equals(""))
					{
						ArrayList<String> owners = new ArrayList<String>();
						for (GroupUser groupUser : selectedUsers)
						{
							owners.add(groupUser.getUser_id());
						}
						if (msgId.equals("TASK_FROM_DISCUSS"))
							createTaskWithOwners(owners);
						else
							createTaskWithDeadline(owners);
					}
					else
					{					
						// No job id means the job is not yet saved, so the selection goes back to
						// the caller with result code 3. For a recurring job (cycleEnable "1") a
						// dialog chooses a scope, and its button index is sent as the cycle type
						// string. Otherwise "0" is sent.
						if (jobId.equals(""))
						{
							Intent intent = new Intent();
							intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", selectedUsers);
							intent.putExtra("INTENT_JOB_ID_KEY", jobId);
							setResult(3, intent);
							SelectGroupUserActivity.this.finish();
						}
						else if (cycleEnable.equals("1"))
						{
							ActionDialog.create(SelectGroupUserActivity.this, false, false, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									new UpdateOwnersTask(selectedUsers, which+"").executeOnExecutor(NetTask.executor);
								}
							}).show();					
						}
						else
						{
							new UpdateOwnersTask(selectedUsers, "0").executeOnExecutor(NetTask.executor);
						}			
					}
				}
			}); 
		}
		else if (mode == 3)
		{
			topHint.setText("请输入或选择一个或多个联系人");
			rightText.setText("确定");
			// Mode 3 searches every user; a groupId empty string opens a new chat, otherwise the
			// picks are passed to createGroup together with that group id.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			if (groupId.equals(""))
				leftTitleText.setText("新建会话");
			else
				leftTitleText.setText("添加讨论组成员");

			rightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					// Fewer than two selected users only shows a toast and keeps the screen open.
					if (selectedUsers.size() < 2)
					{
						GroupsHelper.showToast("请添加成员", 10);
					}
					else
					{
						if (groupId.equals(""))
							GroupLauncher.openChatWith(SelectGroupUserActivity.this, selectedUsers);
						else
							GroupLauncher.createGroup(SelectGroupUserActivity.this, groupId, selectedUsers);
					}
				}
			});		
		}
		else if (mode == 32)
		{
			leftTitleText.setText("指定成员");
			rightText.setText("确定");
			topHint.setText("请输入或选择一个或多个联系人");
			rightText.setText("确定");
			// Mode 32 applies the same two-user minimum as mode 3, but returns the selection with
			// result code 3 instead of launching anything.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			rightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					if (selectedUsers.size() < 2)
					{
						GroupsHelper.showToast("请添加成员", 10);
					}
					else
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", selectedUsers);
						setResult(3, intent);
						SelectGroupUserActivity.this.finish();
					}
				}
			});			
		}
		else if (mode == 20)
		{
			topHint.setText("请输入或选择一个联系人");
			rightText.setText("确定");
			leftTitleText.setText("同事");
			
			// Mode 20 returns whatever is selected with result code 3 and no minimum; selectUser
			// clears earlier picks in this mode, so at most one user comes back.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			rightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", selectedUsers);
					setResult(3, intent);
					SelectGroupUserActivity.this.finish();
				}
			});
		}
		else if (mode == 30)
		{
			topHint.setText("请输入或选择一个或多个联系人");
			rightText.setText("确定");
			leftTitleText.setText("同事");
			
			// Mode 30 returns the selection the same way as mode 20, but selection is not limited
			// to one user.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			rightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", selectedUsers);
					setResult(3, intent);
					SelectGroupUserActivity.this.finish();
				}
			});
		}
		else if (mode == 19)
		{
			topHint.setText("请输入或选择一个联系人");
			rightText.setText("确定");
			leftTitleText.setText("新建私密会话");
			// Mode 19 needs at least two selected users, and refuses when one fixed user id is
			// among them. The activity finishes before the chat is opened.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			rightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					if (selectedUsers.size() < 2)
					{
						GroupsHelper.showToast("请添加成员", 10);
					}
					else
					{
						if (groupUserItems.containsKey("52396ae0f5b787a72000000c"))
						{
							GroupsHelper.showToast("客服账号不能发起私密会话", 10);
							return;
						}
						SelectGroupUserActivity.this.finish();
						GroupLauncher.openDirectChat(SelectGroupUserActivity.this, selectedUsers);
					}
				}
			});			
		}
		else if (mode == 11)
		{
			leftTitleText.setText("指定关注人");
			rightButton.setVisibility(View.VISIBLE);
			rightText.setText("确定");						
			// Mode 11 mirrors the mode 5 owner flow for followers. It returns result code 48 when
			// the job is unsaved, otherwise UpdateFollowersTask sends the ids, with a cycle-type
			// dialog for recurring jobs.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			rightButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					if (jobId.equals(""))
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", selectedUsers);
						setResult(48, intent);
						SelectGroupUserActivity.this.finish();
					}
					else if (cycleEnable.equals("1"))
					{
						ActionDialog.create(SelectGroupUserActivity.this, false, false, 
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								new UpdateFollowersTask(selectedUsers, which+"").executeOnExecutor(NetTask.executor);		
							}
						}).show();	
					}
					else
					{
						new UpdateFollowersTask(selectedUsers, "0").executeOnExecutor(NetTask.executor);	
					}
				}
			});
		}	
		else if (mode == 22 || mode == 28)
		{
			leftTitleText.setText("指定关注人");
			rightButton.setVisibility(View.VISIBLE);
			rightText.setText("确定");						
			// Modes 22 and 28 return followers with result code 58 when groupId is empty. Mode 28
			// with a group id instead posts the ids first.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			rightButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					if (groupId.equals(""))
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", selectedUsers);
						setResult(58, intent);
						SelectGroupUserActivity.this.finish();
					}
					else if (mode == 28)
					{
						ArrayList<String> followupTo = new ArrayList<String>();
						for (GroupUser groupUser : selectedUsers)
						{
							followupTo.add(groupUser.getUser_id());
						}
						// The ids are sent as a JSON array, for example users u1 and u2 give
						// ["u1","u2"]. The result is set and the screen closed only when
						// checkResponse accepts the reply.
						String jsonData = JSON.toJSONString(followupTo);
						TwoStringNetTask netTask = new TwoStringNetTask(groupId, jsonData);
						netTask.setListener(new TaskListener()
						{
							
							@Override
							public void onStart() 
							{
								SelectGroupUserActivity.this.showSubmittingDialog();
							}
							
							@Override
							public void onResult(BaseContent result)
							{
								SelectGroupUserActivity.this.dismissProgressDialog();
								if (GroupsHelper.checkResponse(result, SelectGroupUserActivity.this, false))
								{
									Intent intent = new Intent();
									intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", selectedUsers);
									setResult(58, intent);
									SelectGroupUserActivity.this.finish();
								}
							}
						});	
						netTask.executeTask();
					}
				}
			});
		}		
		else if (mode == 23)
		{
			leftTitleText.setText("指定负责人");
			rightButton.setVisibility(View.VISIBLE);
			rightText.setText("确定");						
			// Mode 23 returns the selection with result code 59, but only when groupId is empty.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			rightButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					if (groupId.equals(""))
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", selectedUsers);
						setResult(59, intent);
						SelectGroupUserActivity.this.finish();
					}
				}
			});
		}
		else if (mode == 26)
		{
			leftTitleText.setText("指定授权用户");
			rightButton.setVisibility(View.VISIBLE);
			rightText.setText("确定");						
			// Mode 26 returns the selection with result code 64, but only when groupId is empty.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			rightButton.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					final ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					if (groupId.equals(""))
					{
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", selectedUsers);
						setResult(64, intent);
						SelectGroupUserActivity.this.finish();
					}
				}
			});
		}
		else if (mode == 24)
		{
			leftTitleText.setText("指定成员");
			rightButton.setVisibility(View.VISIBLE);
			rightText.setText("确定");						
			// Mode 24 returns result code 60 when groupId is empty. When launched from
			// SettingCheckInActivity it first asks that class for a duplicate-rule message; any
			// non-empty message is shown and the return is skipped.
			allGroupUsers.addAll(GroupDataService.getInstance().getAllGroupUsers());
			rightButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					final ArrayList<GroupUser> selectedUsers = SelectGroupUserActivity.this.getSelectedUsers();
					if (callerId != null)
					{
						if (callerId.getClassName().equals("com.jalvenix.activity.SettingCheckInActivity"))
						{
							String message = SettingCheckInActivity.findDuplicateUserRule(selectedUsers);
							if (!message.equals(""))
							{
								SettingCheckInActivity.showMessageDialog(GroupsBaseActivity.topActivity, message);
								return;
							}
						}
					}
					if (groupId.equals(""))
					{						
						Intent intent = new Intent();
						intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", selectedUsers);
						setResult(60, intent);
						SelectGroupUserActivity.this.finish();
					}
				}
			});
		}
		
		// The search overlay starts hidden. Both of its title buttons close it and hide the
		// keyboard; the selection is kept.
		searchCover = (RelativeLayout)findViewById(R.id.search_cover);
		searchCover.setVisibility(View.GONE);
		searchLeftButton = (LinearLayout)findViewById(R.id.search_titlebar_left_btn);
		searchLeftButton.setVisibility(View.GONE);
		searchLeftButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				searchCover.setVisibility(View.GONE);
				GroupsHelper.hideKeyboard(SelectGroupUserActivity.this, searchEdit);
			}
		});
		searchRightButton = (LinearLayout)findViewById(R.id.search_titlebar_right_btn);		
		searchRightButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{								
				searchCover.setVisibility(View.GONE);
				GroupsHelper.hideKeyboard(SelectGroupUserActivity.this, searchEdit);
			}
		});	
		searchEdit = (EditText)findViewById(R.id.search_edit);
		searchClearButton = (LinearLayout)findViewById(R.id.search_clear_btn);
		searchClearButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				searchEdit.setText("");
				filterUsers("");
			}
		});
		searchList = (ListView)findViewById(R.id.search_list);
		// Adapters are created only here, at the end of initViews. The click listeners and posted
		// runnable above call notifyDataSetChanged, and they can only fire after this point.
		contactAdapter = new ContactListAdapter();
		searchList.setAdapter(contactAdapter);
		groupAdapter = new GroupListAdapter();
		memberList.setAdapter(groupAdapter);
		
		// Every edit in the search box refilters the contact list immediately.
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			
			@Override
			public void afterTextChanged(Editable s)
			{
				filterUsers(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}
		});
	}	
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Users picked on the screen launched with request code 28 are added by id. Ids already
		// selected are ignored, so they get no second token.
		if (requestCode == 28 && resultCode == RESULT_OK)
		{
			ArrayList<String> groupUserData = data.getStringArrayListExtra("INTENT_JOB_SELECT_OWNERS_KEY");
			if (groupUserData != null && !groupUserData.isEmpty())
			{
				for (String user_id : groupUserData)
				{
					if (!groupUserItems.containsKey(user_id))
					{
						GroupUser user = GroupDataService.getInstance().getUserById(user_id);
						groupUserItems.put(user_id, user);
						addToken(user);
					}
				}
			}
		}
	}
	
	/**
	 * An empty keyword lists every user. Otherwise a user matches on a case-insensitive substring
	 * of nickname, then email, then phone; the else-if chain adds a matching user once. For
	 * example, "li" matches nickname "Ali" without checking email or phone.
	 */
	public void filterUsers(String keyword)
	{
		userAddresList.clear();
		if (keyword.equals(""))
		{
			userAddresList.addAll(allGroupUsers);
		}
		else
		{
			for (GroupUser user : allGroupUsers)
			{
				if (user.getNickname().toLowerCase().contains(keyword.toLowerCase()))
				{
					userAddresList.add(user);
				}
				else if (user.getEmail().toLowerCase().contains(keyword.toLowerCase()))
				{
					userAddresList.add(user);
				}
				else if (user.getPhone().toLowerCase().contains(keyword.toLowerCase()))
				{
					userAddresList.add(user);
				}
			}
		}
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Adds only the visible token; callers must update groupUserItems themselves. In modes 3 and
	 * 19 the current user never gets a token, and in mode 32 the forbidden ids don't. hasToken
	 * keeps one token per user id. The top hint shows only while there are no tokens.
	 */
	public void addToken(GroupUser obj)
	{
		if ((mode == 3 ||
			 mode == 19) && obj.getUser_id().equals(currentUser.getId()))
			return;
		else if (mode == 32)
		{
			if (forbiddenUserIds != null && forbiddenUserIds.contains(obj.getUser_id()))
				return;
		}		
		if (!tokenView.hasToken(obj.getUser_id()))
		{
			EditTokenView.TokenItem item = new EditTokenView.TokenItem();
			item.setName(obj.getNickname());
			item.setTag(obj);
			item.setId(obj.getUser_id());
			tokenView.addToken(item);
		}
		if (tokenView.getTokenDataSize() > 0)
		{
			topHint.setVisibility(View.GONE);
		}
		else
		{
			topHint.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Mode 19 resets the selection to the preselected users and clears every token before adding
	 * the tapped user, so one picked user is held alongside the caller's list. Mode 20 clears
	 * everything, so tapping B while A is selected leaves only B.
	 */
	private void selectUser(GroupUser obj)
	{
		if (mode == 19)
		{
			groupUserItems.clear();
			tokenView.clear();
			if (groupUsers != null)
			{				
				for (GroupUser item : groupUsers)
				{
					groupUserItems.put(item.getUser_id(), item);
				}
			}
		}
		else if (mode == 20)
		{
			groupUserItems.clear();
			tokenView.clear();
		}
		// A user already in the map is not added again, but both lists are still redrawn.
		if (!groupUserItems.containsKey(obj.getUser_id()))
		{
			groupUserItems.put(obj.getUser_id(), obj);
			addToken(obj);
		}
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The same protection rules as addToken apply, so the current user in modes 3 and 19, and
	 * forbidden ids in mode 32, stay selected. Otherwise the token and map entry are removed
	 * together and the hint visibility is recomputed.
	 */
	private void deselectUser(GroupUser obj)
	{
		if ((mode == 3 ||
				 mode == 19) && obj.getUser_id().equals(currentUser.getId()))
				return;
		else if (mode == 32)
		{
			if (forbiddenUserIds != null && forbiddenUserIds.contains(obj.getUser_id()))
				return;
		}
		if (groupUserItems.containsKey(obj.getUser_id()))
		{
			tokenView.removeToken(obj.getUser_id());
			groupUserItems.remove(obj.getUser_id());
		}
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();		
		if (tokenView.getTokenDataSize() > 0)
		{
			topHint.setVisibility(View.GONE);
		}
		else
		{
			topHint.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Protected users are rejected before any dialog appears. Only the positive button deselects;
	 * the negative button just closes the dialog.
	 */
	public void confirmRemoveUser(final GroupUser obj)
	{
		if ((mode == 3 ||
			 mode == 19) && obj.getUser_id().equals(currentUser.getId()))
			return;
		else if (mode == 32)
		{
			if (forbiddenUserIds != null && forbiddenUserIds.contains(obj.getUser_id()))
				return;
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				SelectGroupUserActivity.this.deselectUser(obj);
			}
		};		
		DialogHelper.createTitledDialog(this, "确定移除\"" + obj.getNickname() + "\"?")
				.setPositiveButton("确定", listener)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.create()
				.show();		
	}
	
	/**
	 * The progress dialog can't be cancelled by the user; the task callback shows it in onPrepare
	 * and cancels it in onFinish. fromType stays empty when there is no group id. The message file
	 * is attached only when its URL is non-null. The current user's id is the single entry of the
	 * extra list.
	 */
	public void createTaskWithOwners(ArrayList<String> selectedUsers)
	{
		final ProgressDialog progressDialog = ProgressDialogs.createTitledProgressDialog(this, "");
		progressDialog.setTitle("提交中...");
		progressDialog.setCancelable(false);
		
		String fromType = "";
		if (!groupId.equals(""))
		{
			fromType = "from_group_id";
		}
		
		FileContent fileContent = null;
		
		if (msgFileUrl != null) {
			fileContent = new FileContent(msgFileUrl, msgFileLength);
		}
		
		ArrayList<String> mailUs=new ArrayList<String>();
		mailUs.add(currentUser.getId());

		new CreateAndModifyTask(groupId, projectId, fromType, jobContent, fileContent, msgFileId, selectedUsers, mailUs, new CreateAndModifyTask.TaskCallback() {
			
			@Override
			public void onUploadListFailed(ArrayList<FileContent> filesFailed) {
				
			}
			
			@Override
			public void onTaskCreated(JobItemContent result) {
				// On success the screen is closed through the application's delayed finish, and a
				// toast with the new task id is shown.
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				GroupsHelper.showJobCreatedToast(result.getId());
			}
			
			@Override
			public void onPrepare() {
				if (progressDialog != null)
					progressDialog.show();
			}
			
			@Override
			public void onFinish() {
				if (progressDialog != null)
					progressDialog.cancel();
			}
			
			@Override
			public void onFileUploaded(String url, String length) {
				
			}
			
			@Override
			public void onFileFailed(FileContent file) {
				
			}
		}).executeAsync();
	}
	
	/**
	 * fromType is "another_user_id" without a group and "from_group_id" with one. The deadline is
	 * the current local time plus one hour, formatted as year-month-day hours:minutes.
	 */
	public void createTaskWithDeadline(ArrayList<String> selectedUsers)
	{
		final ProgressDialog progressDialog = ProgressDialogs.createTitledProgressDialog(this, "");
		progressDialog.setTitle("提交中...");
		progressDialog.setCancelable(false);
		
		String fromType = "";
		if (groupId.equals(""))
		{
			fromType = "another_user_id";
		}
		else
		{
			fromType = "from_group_id";
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		GregorianCalendar calendar = new GregorianCalendar();
		// add carries into the date, so 23:30 becomes 00:30 of the next day.
		calendar.add(GregorianCalendar.HOUR_OF_DAY, 1);
		String deadline = dateFormat.format(calendar.getTime());
		
		FileContent fileContent = null;
		if (msgFileUrl != null) {
			fileContent = new FileContent(msgFileUrl, msgFileLength);
		}	
		
		ArrayList<String> mailUs = new ArrayList<String>();
		mailUs.add(currentUser.getId());		
			
		new CreateAndModifyTask ("", fromType, groupId, msgId, jobContent, deadline, fileContent, msgFileId, selectedUsers, mailUs, null, new CreateAndModifyTask.TaskCallback() {
			
			@Override
			public void onUploadListFailed(ArrayList<FileContent> filesFailed) {
				
			}
			
			@Override
			public void onTaskCreated(JobItemContent result) {
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				GroupsHelper.showJobCreatedToast(result.getId());
			}
			
			@Override
			public void onPrepare() {
				if (progressDialog != null)
					progressDialog.show();
			}
			
			@Override
			public void onFinish() {
				if (progressDialog != null)
					progressDialog.cancel();
			}
			
			@Override
			public void onFileUploaded(String url, String length) {
				
			}
			
			@Override
			public void onFileFailed(FileContent file) {
				
			}
		}).executeAsync();
	}

	/**
	 * Backs memberList with one row per group in groups. Each row is a header plus a
	 * RelativeLayout grid of member cells, positioned absolutely by fillMemberRow and filled by
	 * getView.
	 */
	public class GroupListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			if (groups == null)
				return 0;
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Rows needed for the member grid with at least one spare cell: 7 members give 2 rows, 10
		 * give 3, 0 give 1. getView draws exactly rows * MEMBERS_PER_ROW cells, so the invite cell
		 * at index size() always has a place.
		 */
		private int rowCount(GroupInfo group)
		{
			int count = group.getGroup_users().size();
			return count / MEMBERS_PER_ROW + 1;
		}
		
		/**
		 * Allows the invite cell for groups whose group_special is "no_group", for organization
		 * managers, and when the parent user role for the current user is "2".
		 */
		private boolean canSelectGroup(final GroupInfo item)
		{
			if (item.getGroup_special().equals("no_group") || currentUser.isOrganizationManager())
			{
				return true;
			}
			String userRole = item.getParentUserRole(currentUser.getId(), true);
			if (userRole != null && userRole.equals("2"))
				return true;
			return false;
		}
		
		/**
		 * Builds count rows of MEMBERS_PER_ROW cells in an emptied container. Cells come from the
		 * end of viewCache or are inflated. Each cell is memberWidth square plus 30dp for the
		 * name. It sits at left j*memberWidth + 10dp*(j+1) and top i*(memberWidth + 30dp). With
		 * memberWidth 120px and 10dp = 20px, column 2 starts at 240 + 60 = 300px.
		 */
		public void fillMemberRow(RelativeLayout memberListItem, int count) 
		{
	    	int memberWidth = GroupsHelper.getScreenWidth(SelectGroupUserActivity.this, 60)/MEMBERS_PER_ROW;
	    	int memberHeight = memberWidth + GroupsHelper.dpToPx(30);
			memberListItem.removeAllViews();	    	
	    	
	    	LinearLayout.LayoutParams memberRootParams = (LinearLayout.LayoutParams)memberListItem.getLayoutParams();
	    	// The container height is set to count cell heights, so every absolutely placed row
	    	// fits inside it.
	    	memberRootParams.height = count * memberHeight;
	    	memberRootParams.bottomMargin = marginSpacing;
	    	memberListItem.setLayoutParams(memberRootParams);

			for (int i = 0; i < count; i++) {

				for (int j = 0; j < MEMBERS_PER_ROW; j++) {
					RelativeLayout memberItem = null;
					if (viewCache.size() != 0) {
						memberItem = (RelativeLayout) viewCache.remove(viewCache.size() - 1);
					} else {
						memberItem = null;
					}
					
					if (memberItem == null) {
						memberItem = (RelativeLayout) getLayoutInflater().inflate(
								R.layout.listarray_organization_member_item, null, false);
					}
					CircleAvatar memberImage = (CircleAvatar)memberItem.findViewById(R.id.member_avatar);
					ViewGroup.LayoutParams imageParams = memberImage.getLayoutParams();
					imageParams.width = memberWidth;
					imageParams.height = memberWidth;
					memberImage.setLayoutParams(imageParams);

					RelativeLayout.LayoutParams layRp = new RelativeLayout.LayoutParams(memberWidth, memberHeight);
			    	layRp.leftMargin = j * memberWidth + GroupsHelper.dpToPx(10) * (j+1);
			    	layRp.topMargin = memberWidth * i + GroupsHelper.dpToPx(30) * i;
			    	memberItem.setLayoutParams(layRp);
			    	memberListItem.addView(memberItem);
			    }
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GroupInfo item = (GroupInfo)getItem(position);
			// The grid is rebuilt on every call, new or recycled, because the row count differs
			// from group to group and recycled rows lost their cells to viewCache.
			int count = rowCount(item);
			
			GroupViewHolder holder = null;
			if (convertView == null)
			{
				convertView =getLayoutInflater().inflate(R.layout.listarray_select_group_user_head, null);
				holder = new GroupViewHolder();
				holder.groupName = (TextView)convertView.findViewById(R.id.group_name);
				holder.groupRoot = (RelativeLayout)convertView.findViewById(R.id.group_root);
				holder.groupNameRoot = (LinearLayout)convertView.findViewById(R.id.group_name_root);
				holder.groupSelectIcon = (ImageView)convertView.findViewById(R.id.group_select_icon);
				fillMemberRow(holder.groupRoot, count);
				holder.rowCount = count;
				
				if (mode == 19 ||
					mode == 20)
				{
					holder.groupSelectIcon.setVisibility(View.GONE);
				}
				convertView.setTag(holder);
			}
			else
			{
				holder = (GroupViewHolder)convertView.getTag();
				fillMemberRow(holder.groupRoot, count);
			}
		
			// Walks every cell, not just members. Index below size shows a member, index equal to
			// size may show the invite cell, and later cells become INVISIBLE so they keep their
			// space. The select icon is reset to visible each time because a reused cell may have
			// hidden it as an invite cell.
			for (int i = 0; i < count * MEMBERS_PER_ROW; i++)
			{
				final RelativeLayout memberListItem = (RelativeLayout)holder.groupRoot.getChildAt(i);
				final CircleAvatar memberAvatar = (CircleAvatar)memberListItem.findViewById(R.id.member_avatar);
				TextView memberName = (TextView)memberListItem.findViewById(R.id.member_name);
				ImageView memberSelectIcon = (ImageView)memberListItem.findViewById(R.id.member_select_icon);
				memberSelectIcon.setVisibility(View.VISIBLE);
				
				if (i < item.getGroup_users().size())
				{
					final GroupUser groupUser = item.getGroup_users().get(i);
					memberListItem.setVisibility(View.VISIBLE);
					if (groupUser != null)
					{
						// The avatar loads through the image loader's disk cache, with the
						// null-avatar bitmap as default.
						ImageLoader.getInstance().displayDisk(groupUser.getAvatar(), memberAvatar, DefaultBitmaps.getAvatarNull(), imageCache);
						memberName.setText(groupUser.getNickname());
					}
					else
					{
						memberAvatar.setImageResource(R.drawable.avatar_null);
					}					
					// Tapping an avatar toggles that user; the selection map, not the icon,
					// decides which way.
					memberAvatar.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) 
						{		
							if (SelectGroupUserActivity.this.groupUserItems.containsKey(groupUser.getUser_id()))
							{
								SelectGroupUserActivity.this.deselectUser(groupUser);
							}
							else 
							{
								SelectGroupUserActivity.this.selectUser(groupUser);
							}
						}
					});
					
					if (groupUserItems.containsKey(groupUser.getUser_id()))
					{
						memberSelectIcon.setImageResource(R.drawable.icon_selection_responsible);
					}
					else 
					{
						memberSelectIcon.setImageResource(R.drawable.icon_no_selection_responsible);
					}
				}
				else if (i == item.getGroup_users().size())
				{					
					// the slot after the last member offers an invite button
					if (currentUser.canInviteOutMember() && canSelectGroup(item))
					{
						memberListItem.setVisibility(View.VISIBLE);	
						memberAvatar.setImageResource(R.drawable.avatar_new);
						memberSelectIcon.setVisibility(View.INVISIBLE);
						memberAvatar.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								ActivityLauncher.openInviteContact(SelectGroupUserActivity.this, item.getGroup_id());
							}
						});
						memberName.setText("");										
					}
					
					else
					{
						memberListItem.setVisibility(View.INVISIBLE);
					}
				}
				else 
				{
					memberListItem.setVisibility(View.INVISIBLE);
				}
			}
			
			// In mode 19 the header has no select-all icon or action. In other modes the header's
			// tag records whether the whole group is selected, so a click knows whether to select
			// or deselect everything. In mode 20 the icon is hidden when the row is created, and
			// the click does nothing.
			if (item != null)
			{
				holder.groupName.setText(item.getGroup_name());
				if (mode == 19)
				{
					holder.groupSelectIcon.setVisibility(View.GONE);
					holder.groupNameRoot.setOnClickListener(null);
				}
				else
				{
					if (isGroupFullySelected(item))
					{
						holder.groupSelectIcon.setImageResource(R.drawable.icon_all_selection_responsible);
						holder.groupNameRoot.setTag(true);
					}
					else
					{
						holder.groupSelectIcon.setImageResource(R.drawable.icon_no_all_no_selection_responsible);
						holder.groupNameRoot.setTag(false);
					}
					holder.groupNameRoot.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							if (mode != 19 && 
								mode != 20)
							{
								boolean isSelected = (Boolean)view.getTag();								
								if (isSelected)
									deselectAllInGroup(item);
								else
									selectAllInGroup(item);	
								GroupListAdapter.this.notifyDataSetChanged();
							}
						}
					});
				}
			}
			
			return convertView;
		}
		
		public class GroupViewHolder 
		{
			TextView groupName;
			RelativeLayout groupRoot;
			LinearLayout groupNameRoot;
			ImageView groupSelectIcon;
			int rowCount;
		}
	}
	
	/**
	 * Returns true when every member id is in the selection, including for a group with no
	 * members; loadGroups never adds empty groups.
	 */
	private boolean isGroupFullySelected(GroupInfo item)
	{
		for (GroupUser user : item.getGroup_users())
		{
			if (!groupUserItems.containsKey(user.getUser_id()))
				return false;
		}
		return true;
	}
	
	/**
	 * Adds each missing member to the map. addToken's rules may still withhold the token, for
	 * example for the current user in mode 3.
	 */
	private void selectAllInGroup(GroupInfo item)
	{
		for (GroupUser user : item.getGroup_users())
		{
			if (!groupUserItems.containsKey(user.getUser_id()))
			{
				groupUserItems.put(user.getUser_id(), user);
				addToken(user);
			}
		}
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}

	/**
	 * Skips the same protected users as deselectUser. For example, in mode 3 with {me, A, B} all
	 * selected, only me remains, so the header then shows the group as not fully selected.
	 */
	private void deselectAllInGroup(GroupInfo item)
	{
		for (GroupUser user : item.getGroup_users())
		{
			if ((mode == 3 ||
				 mode == 19) && user.getUser_id().equals(currentUser.getId()))
				continue;
			else if (mode == 32)
			{
				if (forbiddenUserIds != null && forbiddenUserIds.contains(user.getUser_id()))
					continue;
			}
			if (groupUserItems.containsKey(user.getUser_id()))
			{
				tokenView.removeToken(user.getUser_id());
				groupUserItems.remove(user.getUser_id());
			}			
		}
		groupAdapter.notifyDataSetChanged();
		contactAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds a new list on each call, in HashMap iteration order.
	 */
	private ArrayList<GroupUser> getSelectedUsers()
	{
		ArrayList<GroupUser> selectedUsers = new ArrayList<GroupUser>();
		Iterator<String> keyIterator = groupUserItems.keySet().iterator();
		while (keyIterator.hasNext())
		{
			selectedUsers.add(groupUserItems.get(keyIterator.next()));
		}	
		return selectedUsers;
	}
	
	/**
	 * Backs the search results list from userAddresList. Each row's icon mirrors groupUserItems,
	 * and tapping the row toggles that user.
	 */
	public class ContactListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			if (userAddresList == null)
				return 0;
			return userAddresList.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			if (userAddresList == null)
				return null;
			return userAddresList.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ContactViewHolder holder = null;
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.contact_listarry, null);
				holder = new ContactViewHolder();				
				holder.avatar = (ImageView)convertView.findViewById(R.id.contact_avatar);
				holder.name = (TextView)convertView.findViewById(R.id.contact_name);
				holder.info = (TextView)convertView.findViewById(R.id.contact_info);
				holder.selectIcon = (ImageView)convertView.findViewById(R.id.contact_select_icon);
				holder.front = (RelativeLayout)convertView.findViewById(R.id.front);		
				holder.selectHint = (TextView)convertView.findViewById(R.id.contact_select_hint);
				holder.operateHint = (TextView)convertView.findViewById(R.id.contact_operate_hint);
				convertView.setTag(holder);
			}			
			else
			{
				holder = (ContactViewHolder)convertView.getTag();			
			}
			
			final GroupUser item = (GroupUser)getItem(position);			
			holder.name.setText(item.getNickname());
			holder.info.setText(item.getGroup_hint());			
			ImageLoader.getInstance().displayDisk(item.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(), imageCache);
			
			// The two hint views are always hidden and the select icon always shown, since
			// recycled rows keep their earlier state.
			holder.selectHint.setVisibility(View.GONE);
			holder.operateHint.setVisibility(View.GONE);
			holder.selectIcon.setVisibility(View.VISIBLE);
			
			if (groupUserItems.containsKey(item.getUser_id()))
			{
				holder.selectIcon.setImageResource(R.drawable.icon_contact_select);
			}
			else 
			{
				holder.selectIcon.setImageResource(R.drawable.icon_contact_unselect);
			}
			
			holder.front.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (groupUserItems.containsKey(item.getUser_id()))
					{
						SelectGroupUserActivity.this.deselectUser(item);
					}
					else 
					{
						SelectGroupUserActivity.this.selectUser(item);
					}
				}
			});
			
			return convertView;
		}		
		
		public class ContactViewHolder
		{
			ImageView avatar;
			TextView name;
			TextView info;
			ImageView selectIcon;
			RelativeLayout front;
			TextView selectHint;
			TextView operateHint;
		}
	}	
	
	/**
	 * Sends the chosen owners of a saved job to the server off the UI thread. A non-cancelable
	 * dialog covers the call from onPreExecute to onPostExecute.
	 */
	public class UpdateOwnersTask extends AsyncTask<Void, Void, Void> 
	{
		private ArrayList<GroupUser> users = null;
		private BaseContent response = null;	
		private ProgressDialog dialog = null;	
		private String cycleType;
		
		public UpdateOwnersTask(ArrayList<GroupUser> _users, String _cycleType) 
		{
			users = _users;
			cycleType = _cycleType;
		}

		@Override
		protected Void doInBackground(Void... params)
		{			
			// The ids are sent as one "|"-separated string. With no current user the request is
			// skipped and response stays null for checkResponse.
			String userId = joinUserIds(users);			
			if (currentUser != null)
			{
				response = GroupApi.updateTaskOwners(currentUser.getId(), 
						  currentUser.getToken(),  
						  jobId, 
						  userId,
						  cycleType);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			dialog.cancel();
			// On an accepted reply the owners and job id return with result code 3, and
			// GlobalDefine.jobChanged is set. Any other reply leaves the screen open with a
			// failure toast.
			if (GroupsHelper.checkResponse(response, SelectGroupUserActivity.this, false))
			{
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", users);
				intent.putExtra("INTENT_JOB_ID_KEY", jobId);
				setResult(3, intent);
				SelectGroupUserActivity.this.finish();
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				GlobalDefine.jobChanged=true;
			}
			else
			{
				GroupsHelper.showToast("操作失败", 10);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			dialog = ProgressDialogs.createTitledProgressDialog(SelectGroupUserActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}			
	}	
	
	/**
	 * Same flow as UpdateOwnersTask, but calls addFollowers and returns the followers with result
	 * code 48 and no job id.
	 */
	public class UpdateFollowersTask extends AsyncTask<Void, Void, Void> 
	{
		private ArrayList<GroupUser> users = null;
		private BaseContent response = null;	
		private ProgressDialog dialog = null;
		private String cycleType;
		
		public UpdateFollowersTask(ArrayList<GroupUser> _users, String _cycleType) 
		{
			users = _users;
			cycleType = _cycleType;
		}

		@Override
		protected Void doInBackground(Void... params)
		{			
			String userId = joinUserIds(users);			
			if (currentUser != null)
			{
				response = GroupApi.addFollowers(currentUser.getId(), 
						currentUser.getToken(),  
						jobId, 
						userId,
						cycleType);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			dialog.cancel();
			if (GroupsHelper.checkResponse(response, SelectGroupUserActivity.this, false))
			{
				Intent intent = new Intent();
				intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", users);
				setResult(48, intent);
				SelectGroupUserActivity.this.finish();
				IKanApplication.finishActivityDelayed(SelectGroupUserActivity.this);
				GlobalDefine.jobChanged=true;
			}
			else
			{
				GroupsHelper.showToast("操作失败", 10);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			dialog = ProgressDialogs.createTitledProgressDialog(SelectGroupUserActivity.this, "提交中...");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}			
	}	
		
	/**
	 * Without a group id, allGroupUsers is replaced by the service's full list and the filtered
	 * list is emptied. With one, it is refilled from that group's members, or left empty when the
	 * group isn't found.
	 */
	private void loadUsers()
	{
		if (groupId.equals(""))
		{
			userAddresList.clear();
			allGroupUsers = GroupDataService.getInstance().getAllGroupUsers();			
		}
		else 
		{
			allGroupUsers.clear();
			GroupInfo info = GroupDataService.getInstance().findGroupInfo(groupId);
			if (info != null)
			{
				allGroupUsers.addAll(info.getGroup_users());
			}
		}		
	}
	
	/**
	 * Keeps only groups that have members, so every grid row has at least one member cell and an
	 * empty group never shows as fully selected.
	 */
	private void loadGroups(String _groupId26)
	{
		groups.clear();
		if (_groupId26.equals(""))
		{			
			for (GroupInfo info : GroupDataService.getInstance().getAllGroups())
			{			
				if (info.getGroup_users() != null && !info.getGroup_users().isEmpty())
				{
					groups.add(info);
				}
			}
		}
		else
		{
			GroupInfo info = GroupDataService.getInstance().findGroupInfo(_groupId26);
			if (info != null && info.getGroup_users() != null && !info.getGroup_users().isEmpty())
			{
				groups.add(info);
			}
		}				
	}
	
	/**
	 * Joins ids with "|": u1, u2, u3 give "u1|u2|u3". The trailing separator is removed, which
	 * only runs when at least one id was appended; a null or empty list gives "".
	 */
	private String joinUserIds(ArrayList<GroupUser> users)
	{
		StringBuilder sb = new StringBuilder();
		if (users != null && users.size() != 0)
		{
			for (GroupUser user : users)
			{
				sb.append(user.getUser_id());
				sb.append("|");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
}
