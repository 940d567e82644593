/*
 * Builds the list dialog for moving a target into another group and saves the choice.
 * createGroupChooser puts together two fixed string rows, then the root group's child groups that
 * have no private-chat user, sorted, then a cancel row. It binds these rows to GroupListAdapter
 * and a GroupChooseClickListener. SaveGroupTask sends the change to the server behind a progress
 * dialog that cannot be cancelled. On success it sets GlobalDefine.groupChanged and notifies the
 * callback. allUsersInGroup is the membership check the click handler runs before saving.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.Collections;

public class GroupChooserDialog extends ListChoiceDialog {

	/**
	 * Private, so instances come only from createGroupChooser.
	 */
	private GroupChooserDialog(Context context, String message,	ListAdapter listAdapter, DialogInterface.OnClickListener listener) {
		super(context, message, listAdapter, listener);
	}

	/**
	 * onPreExecute creates the progress dialog that onPostExecute cancels; both run on the UI
	 * thread, before and after doInBackground.
	 */
	public static class SaveGroupTask extends AsyncTask<Void, Void, Void>
	{
		private String targetId;
		private String groupId;
		private String actionType;
		private Activity activity;
		private ProgressDialog progressDialog = null;
		private BaseContent result = null;
		private GroupChooseCallback callback = null;
		public SaveGroupTask(Activity activity,String targetId,String groupId,String actionType, GroupChooseCallback callback)
		{
			this.callback = callback;
			this.targetId = targetId;
			this.groupId = groupId;
			this.actionType = actionType;
			this.activity = activity;
		}
		@Override
		protected Void doInBackground(Void... params) {
			UserProfile user = SessionManager.getCurrentUser();
			// With no logged-in user no request is made, and result stays null when it is passed
			// to checkResponse.
			if (user != null) {
				result = GroupApi.changeTaskGroup(user.getId(), user.getToken(),targetId,groupId,actionType);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The dialog is dismissed before the result is checked, so it closes on both success
			// and failure.
			progressDialog.cancel();

			if (GroupsHelper.checkResponse(result, activity, false)) {
				// Set only when checkResponse accepts the response; the callback then receives the
				// group id that was sent.
				GlobalDefine.groupChanged = true;				
				if (callback != null)
				{
						callback.onGroupChosen(groupId);
				}				
			}else{
				GroupsHelper.showToast("设置失败，请稍候重试!", 10);
			}			
			super.onPostExecute(v);
		}
		
		
		@Override
		protected void onPreExecute() {
			progressDialog = DialogUtils.createTitledProgressDialog(activity,
					"提交中...");
			// Not cancelable, so a back press cannot dismiss it while the request runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	
	public interface GroupChooseCallback {
		void onGroupChosen(String groupId);
	}

	/**
	 * memo becomes the current group id that the click handler compares against. users are the
	 * people every picked group must contain.
	 */
	public static GroupChooserDialog createGroupChooser(final Activity activity, final String targetId,final String actionType,final String memo,final ArrayList<GroupUser> users ,String message,
														final GroupChooseCallback callback) {
		ArrayList<Object> items = new ArrayList<Object>();
		// The click handler and the adapter tell rows apart by type and by these exact strings.
		items.add("+新建群组");
		items.add("个人");
		ArrayList<GroupInfo> allItems = GroupDataService.getInstance().getRootGroup().getChildGroups();
		ArrayList<GroupInfo> infoItems = new ArrayList<GroupInfo>();
		for (GroupInfo item : allItems) {
			if (item.getP2puser() == null) {
				infoItems.add(item); // 去除私聊群
			}
		}
		// Sorting uses GroupInfo's own natural ordering.
		Collections.sort(infoItems);
		items.addAll(infoItems);
		items.add("取消");
		final GroupListAdapter adapter = new GroupListAdapter(activity, items);
		return new GroupChooserDialog(activity, "修改所属群组", adapter,
				new GroupChooseClickListener(adapter, memo, users,
						activity, targetId, callback,actionType));
	}

	/**
	 * Returns true for a null or empty list. Otherwise it returns false at the first user whose id
	 * the group cannot find.
	 */
	static boolean allUsersInGroup(ArrayList<GroupUser> users,
			GroupInfo groupInfo) {
		if (users != null) {
			for (GroupUser user : users) {
				if (groupInfo.getUser(user.getUser_id()) == null) {
					return false;
				}
			}
		}
		return true;
	}

	public static class GroupListAdapter extends BaseAdapter {

		/**
		 * A mixed list of String rows and GroupInfo rows, used as given.
		 */
		private ArrayList<Object> items = null;
		private Activity activity = null;
		
		public GroupListAdapter(Activity activity, ArrayList<Object> items){
			this.items = items;
			this.activity = activity;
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
			// Row ids are always 0.
			return 0;
		}
		
		
		public class ViewHolder {
			TextView nameView;
			TextView descView;
		}
		
		@Override
		public View getView(int position, View converView, ViewGroup parent) {
			
			
			View v = null;
			ViewHolder viewHolder;
			// A recycled row carries its ViewHolder in its tag, set when the row was first
			// inflated, so the child lookups happen once per row view.
			if (converView != null) {
				v = converView;
				viewHolder = (ViewHolder) converView.getTag();
			} else {
				viewHolder = new ViewHolder();

				v = activity.getLayoutInflater().inflate(
						R.layout.dialog_choose_group_listarray, null);
				viewHolder.nameView = (TextView) v.findViewById(R.id.choose_group_name);
				viewHolder.descView = (TextView) v
						.findViewById(R.id.choose_group_desc);
				v.setTag(viewHolder);
			}
			
			Object item = getItem(position);
			if(item instanceof String){
				String itemStr = (String)item;
				// The new-group row is drawn grey and other string rows black. String rows hide
				// the description line, which a recycled group row would have left visible.
				if (itemStr.equals("+新建群组"))
				{
					viewHolder.nameView.setTextColor(0xffaaaaaa);
				}
				else
				{
					viewHolder.nameView.setTextColor(Color.BLACK);
				}
				viewHolder.descView.setVisibility(View.GONE);
				viewHolder.nameView.setText(itemStr);
			}else if(item instanceof GroupInfo){
				GroupInfo groupInfo = (GroupInfo)item;
				
				viewHolder.descView.setVisibility(View.VISIBLE);
				viewHolder.nameView.setTextColor(0xff333333);
				viewHolder.nameView.setText(groupInfo.getGroup_name());
				// An empty group nickname falls back to the creator's plain nickname; either is
				// followed by the "created" suffix.
				if("".equals(groupInfo.getCreator_group_nickname())) {
					viewHolder.descView.setText(groupInfo.getCreator_nickname() + "创建");
				}else {
					viewHolder.descView.setText(groupInfo.getCreator_group_nickname() + "创建");
				}
				
				
			}
			
			return v;
		}
	}
}
