/*
 * Shows the settings screen for a temporary discussion group, chosen by the group id in the
 * intent: a title, the group's name and head count, and a grid of member tiles followed by add and
 * remove buttons. loadGroupInfo reads the cached group from GroupDataService and rebuilds the grid
 * through refreshMembers. refreshMembers places tiles inside peopleRoot by margins, using the
 * column gap it stores in itemGap. Rename, remove-member and quit each confirm in a dialog, then
 * run an AsyncTask on NetTask.executor that calls GroupApi. On success the task updates the cached
 * group and either reloads the screen or leaves it.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * 设置临时讨论组
 * 
 */
public class SettingTempGroupActivity extends GroupsBaseActivity
{
	private LinearLayout titleBarLeftBtn;
	private TextView titleText;
	
	private RelativeLayout peopleRoot;
	
	private RelativeLayout chatRoot;
	private RelativeLayout adjustNameRoot;
	private RelativeLayout quitRoot;
	
	private TextView bigNameText;
	private TextView personNumText;

	/**
	 * Read from the intent extra in onCreate and shared by every click handler and background task
	 * as the group to act on.
	 */
	private String groupId = "";
	
	/**
	 * Null until loadGroupInfo runs; after that it is the cached group object, which the tasks
	 * change and write back through GroupDataService.replaceGroupInfo.
	 */
	private GroupInfoContent.GroupInfo groupInfo = null;
	
	/**
	 * Horizontal space between tiles; starts at 4dp, but refreshMembers overwrites it before
	 * placing any tile, and the three add methods read it for their left margins.
	 */
	private int itemGap = ResponseUtils.dpToPx(4.0F);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_setting_temp_group);
		
		groupId = getIntent().getStringExtra("INTENT_GROUP_ID_KEY");
		
		initViews();
		
		setGroupId(groupId);
	}
	
	@Override
	public void onCurrentUserChanged(boolean isDirectly)
	{
		// Reloads the cached group and redraws the member grid whenever the base class reports a
		// user change.
		loadGroupInfo();
	}
	
	@Override
	public boolean shouldIgnoreEvent(Object event)
	{
		// Runs checkGroupMembership on every event before letting the base class decide whether to
		// ignore it.
		checkGroupMembership();
		return super.shouldIgnoreEvent(event);
	}
		
	public void initViews()
	{
		titleBarLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		peopleRoot = (RelativeLayout)findViewById(R.id.setting_temp_group_people_root);
		
		chatRoot = (RelativeLayout)findViewById(R.id.setting_temp_groups_chat_root);
		chatRoot.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Opens the group's chat under its current name and finishes this screen.
				ActivityLauncher.openChatWithFile(SettingTempGroupActivity.this, groupId,
						groupInfo.getGroup_name(), null, "");
				finish();
			}
		});
		
		adjustNameRoot = (RelativeLayout)findViewById(R.id.setting_temp_groups_ajust_name_root);
		adjustNameRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showRenameDialog();
			}
		});
		
		quitRoot = (RelativeLayout)findViewById(R.id.setting_temp_groups_quit_root);
		quitRoot.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmQuitGroup();
			}
		});
		
		bigNameText = (TextView)findViewById(R.id.setting_temp_group_name_big);
		personNumText = (TextView)findViewById(R.id.setting_temp_group_person_num);
	}
	
	/**
	 * Rebuilds the member grid from scratch; inRemoveMode decides whether member tiles show a
	 * delete badge and remove on tap, or open the user's profile.
	 */
	private void refreshMembers(boolean inRemoveMode)
	{
		ArrayList<GroupInfoContent.GroupUser> group_users = groupInfo.getGroup_users();
		
		// Clearing first keeps repeated refreshes, such as toggling remove mode, from stacking
		// duplicate tiles.
		peopleRoot.removeAllViews();
		
		// 添加成员行
		int len = group_users.size();

		// Fits as many 70dp-wide tiles as the screen allows, then drops one column if the leftover
		// width cannot give every gap (columns plus one) at least 4dp; at 3x density on a 1080px
		// screen, 1080/210 = 5 columns, leftover 30 < 6*12 = 72, so 4 columns.
		int columnCount = ResponseUtils.getScreenWidth(this, 0) / ResponseUtils.dpToPx(70.0F);
		
		if(ResponseUtils.getScreenWidth(this, 0) - columnCount * ResponseUtils.dpToPx(70.0F) < (columnCount + 1) * ResponseUtils.dpToPx(4.0F))
		{
			columnCount--;
		}

		// Spreads the remaining width evenly over the gaps; with 4 columns, (1080 - 840)/5 = 48px
		// per gap.
		itemGap = (ResponseUtils.getScreenWidth(this, 0) - columnCount * ResponseUtils.dpToPx(70.0F)) / (columnCount + 1);

		// The two extra cells are for the add and remove buttons, and the count is rounded up: 5
		// members need 7 cells, 7/4 = 1 with a remainder, so 2 rows.
		int rowCount = (len + 2) / columnCount;

		if ((len + 2) % columnCount != 0)
		{
			rowCount++;
		}
		
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) peopleRoot.getLayoutParams();

		// peopleRoot is sized explicitly because its children are placed by margins; 2 rows of
		// 90dp give 540px at 3x density.
		layoutParams.height = rowCount * ResponseUtils.dpToPx(90.0F);
		peopleRoot.setLayoutParams(layoutParams);

		// Cell i sits at column i % columnCount and row i / columnCount, in list order.
		for (int i = 0; i < len; i++)
		{
			addMemberView(peopleRoot, group_users.get(i), i % columnCount, i / columnCount, inRemoveMode);
		}
		
		// The add button takes the cell right after the last member, the remove button the one
		// after it; with 5 members and 4 columns they land at (1,1) and (2,1).
		addAddMemberButton(peopleRoot, len % columnCount, len / columnCount);
		
		// No remove button when the group is empty or its only member is the current user.
		if(len > 0 && !(len == 1 && group_users.get(0).getUser_id().equals(currentUser.getId())))
		{
			addRemoveMemberButton(peopleRoot, (len + 1) % columnCount, (len + 1) / columnCount, inRemoveMode);
		}
	}
	
	private void loadGroupInfo()
	{
		// Reads the group from GroupDataService's cache, so changes the tasks write back appear
		// here on reload.
		groupInfo = GroupDataService.getInstance().findGroupInfo(groupId);
		
		titleText.setText(groupInfo.getGroup_name());
		bigNameText.setText(groupInfo.getGroup_name());
		personNumText.setText(groupInfo.getPerson_num());
		
		refreshMembers(false);
	}
	
	/**
	 * Tile that opens member selection for this group, passing the current member list.
	 */
	private void addAddMemberButton(ViewGroup viewGroup, int x, int y)
	{
		View view = getLayoutInflater().inflate(
				R.layout.temp_chat_person_add_item, null);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityLauncher.selectGroupUsers(SettingTempGroupActivity.this, 3, 
						groupId, groupInfo
						.getGroup_users());
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ResponseUtils.dpToPx(70.0F), ResponseUtils.dpToPx(90.0F));
		
		// Column x starts after x tiles and x + 1 gaps; column 2 with 210px tiles and 48px gaps
		// starts at 420 + 144 = 564px.
		params.leftMargin = ResponseUtils.dpToPx(70.0F) * x + itemGap * (x + 1);
		params.topMargin = ResponseUtils.dpToPx(90.0F) * y;

		viewGroup.addView(view, params);
	}
	
	/**
	 * Reuses the add-tile layout with a delete icon and label; tapping redraws the grid with the
	 * opposite of the mode it was built in, so each tap toggles remove mode.
	 */
	private void addRemoveMemberButton(ViewGroup viewGroup, int x, int y, final boolean inRemoveMode)
	{
		View view = getLayoutInflater().inflate(
				R.layout.temp_chat_person_add_item, null);
		
		((ImageView)view.findViewById(R.id.icon)).setImageResource(R.drawable.icon_delete_member);
		((TextView)view.findViewById(R.id.text)).setText("删除成员");

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				refreshMembers(!inRemoveMode);
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ResponseUtils.dpToPx(70.0F), ResponseUtils.dpToPx(90.0F));
		
		params.leftMargin = ResponseUtils.dpToPx(70.0F) * x + itemGap * (x + 1);
		params.topMargin = ResponseUtils.dpToPx(90.0F) * y;

		viewGroup.addView(view, params);
	}
	
	private void addMemberView(ViewGroup viewGroup, final GroupInfoContent.GroupUser user, int x, int y, boolean inRemoveMode)
	{
		View view = getLayoutInflater().inflate(
				R.layout.temp_chat_person_item, null);
		
		// This placeholder listener is always replaced by one of the two branches below.
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
			}
		});

		ImageView avatarImage = (ImageView) view
				.findViewById(R.id.temp_chat_person_image);
		ImageView deleteImage = (ImageView) view
				.findViewById(R.id.temp_chat_person_delete);
		TextView nameText = (TextView) view
				.findViewById(R.id.temp_chat_person_name);
		
		if(inRemoveMode)
		{
			deleteImage.setVisibility(View.VISIBLE);
			
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					confirmRemoveMember(user);
				}
			});
		}
		else
		{
			// INVISIBLE keeps the delete badge's space in the layout, unlike GONE.
			deleteImage.setVisibility(View.INVISIBLE);
			
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					ActivityLauncher.openUserInfo(SettingTempGroupActivity.this, user);
				}
			});
		}

		// Loads the avatar through ImageLoader with the shared imageCache, showing the default
		// empty avatar as the placeholder.
		ImageLoader.getInstance().displayDisk(user.getAvatar(), avatarImage,
				DefaultBitmaps.getAvatarNull(), imageCache);
		
		nameText.setText(user.getNickname());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ResponseUtils.dpToPx(70.0F), ResponseUtils.dpToPx(90.0F));
		
		params.leftMargin = ResponseUtils.dpToPx(70.0F) * x + itemGap * (x + 1);
		params.topMargin = ResponseUtils.dpToPx(90.0F) * y;

		viewGroup.addView(view, params);
	}
	
	private void showRenameDialog()
	{
		AlertDialog.Builder builder = DialogHelper
				.createTitledDialog(this, "修改讨论组名称");
		
		View view = DialogHelper.createTextEntryView(this);
		builder.setView(view);
		
		final EditText editText = (EditText)view.findViewById(R.id.dialog_edit);
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface di, int id)
            {
            	String string = editText.getText().toString().trim();
            	
            	// Rejects names wider than 8 by ResponseUtils.getStringDisplayWidth, which the
            	// toast equates to 8 Chinese or 16 Latin characters; an empty name is dropped
            	// without a message, and either way the dialog closes.
            	if(ResponseUtils.getStringDisplayWidth(string) > 8)
            	{
            		ResponseUtils.showToast("名称过长,请不要超过8个汉字或16个英文字符", 10);
            	}
            	else if (string != null
				&& !string.equals(""))
				{
					ResponseUtils.hideKeyboard(SettingTempGroupActivity.this, editText);
					new RenameGroupTask(string).executeOnExecutor(
							NetTask.executor, new Void[0]);
				}
            }
        });
		
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener()
				{
			public void onClick(DialogInterface di, int id)
			{
			}
				});
		
		builder.show();
		
		// Focus and keyboard are requested after show() so the entry field is already on screen.
		ResponseUtils.focusAndShowKeyboard(this, editText);
	}
	
	private void confirmRemoveMember(final GroupInfoContent.GroupUser user)
	{
		DialogHelper.createTitledDialog(this, "确定删除\"" + user.getNickname() + "\"?")
				.setPositiveButton("确定",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int which)
						{
							new RemoveMemberTask(user.getUser_id()).executeOnExecutor(
									NetTask.executor, new Void[0]);
						}
					})
				.setNegativeButton("取消",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int which)
						{
						}
					}).create().show();
	}
	
	private void confirmQuitGroup()
	{
		DialogHelper.createTitledDialog(this, "确定退出讨论组?")
				.setPositiveButton("确定",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int which)
						{
							// Quitting is removing the current user, handled by RemoveMemberTask's
							// self-removal branch.
							new RemoveMemberTask(currentUser.getId()).executeOnExecutor(
									NetTask.executor, new Void[0]);
						}
					})
					.setNegativeButton("取消",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int which)
						{}
					})
					.create().show();
	}
	
	/**
	 * Sends a new name to the server and, on success, updates the cached group and redraws the
	 * screen.
	 */
	private class RenameGroupTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog;
		private BaseContent result;
		private String groupName;
		
		public RenameGroupTask(String string)
		{
			groupName = string;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			result = GroupApi.changeGroupName(currentUser.getId(), currentUser.getToken(), groupId, groupName);
						
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
			
			// this.result is the server reply; the parameter named result shadows it and is always
			// null.
			if (ResponseUtils.checkResponse(this.result, SettingTempGroupActivity.this, false))
			{
				// The local copy is renamed only after the server accepts, then written to the
				// cache before loadGroupInfo re-reads it.
				groupInfo.setGroup_name(groupName);
				GroupDataService.getInstance().replaceGroupInfo(groupInfo);
				
				loadGroupInfo();
			}
			else
			{
				ResponseUtils.showToast("修改名字失败", 10);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			// Shows a non-cancelable progress dialog while the request runs; onPostExecute
			// dismisses it.
			if(progressDialog == null)
			{
				progressDialog = ProgressDialogs
						.createTitledProgressDialog(SettingTempGroupActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}
	
	/**
	 * Removes userId from the group on the server; the same task serves both removing another
	 * member and quitting.
	 */
	private class RemoveMemberTask extends AsyncTask<Void, Void, Void>
	{
		private BaseContent result;
		private String userId;
		
		private ProgressDialog progressDialog;
		
		public RemoveMemberTask(String id)
		{
			userId = id;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			result = GroupApi.delGroupMember(currentUser.getId(), currentUser.getToken(), 
					groupId, userId);
						
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if(progressDialog != null)
			{
				progressDialog.dismiss();
			}
			
			if (ResponseUtils.checkResponse(this.result, SettingTempGroupActivity.this, false))
			{
				// Removing yourself, or removing one of only two members (size is taken before
				// removal), ends the group here: it is dropped from the cache and favorites, the
				// main tab opens, and this screen finishes after a delay.
				if(userId.equals(currentUser.getId()) || groupInfo.getGroup_users().size() == 2)
				{
					GroupDataService.getInstance().removeGroup(groupId, false);
					GroupDataService.getInstance().removeFavContact(groupId, "");
					
					ActivityLauncher.openSmartCoverTab(SettingTempGroupActivity.this);
					
					IKanApplication.finishActivityDelayed(SettingTempGroupActivity.this);
				}
				else
				{
					// Otherwise only the removed user is dropped from the cached group, and
					// loadGroupInfo redraws the grid in normal mode.
					groupInfo.removeGroupUser(userId);
					GroupDataService.getInstance().replaceGroupInfo(groupInfo);
					
					loadGroupInfo();
				}
			}
			else
			{
				ResponseUtils.showToast("操作失败", 10);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			if(progressDialog == null)
			{
				progressDialog = ProgressDialogs
						.createTitledProgressDialog(SettingTempGroupActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}
}
