/*
 * Feeds an expandable list with one group per work board, where a group's children are its works
 * followed by at most one extra row listing users. getChildrenCount, getChildType and getChild
 * share one position rule: a child index at or past the works size, or any index when works is
 * null, is the users row. getChildView inflates a layout per child type, keeps a holder in the
 * view's tag and re-binds recycled views. The bind methods attach click handlers that open chat,
 * task detail, member list or map screens. Groups with no children are kept closed through
 * onGroupClick.
 */
package com.jalvenix.base.adapter;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.content.DepartmentWorkBoardContent.WorkBoardContent;
import com.jalvenix.content.DepartmentWorkBoardContent.WorkBoardContent.UserInfo;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.ProgressWheel;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class WorkBoardAdapter extends BaseExpandableListAdapter implements OnGroupClickListener{

	private GroupsBaseActivity activity;
	/**
	 * Group data; it may be null, and getGroupCount then reports no groups, so no other method is
	 * asked for a position.
	 */
	private ArrayList<WorkBoardContent> workBoards;
	private int pendingIndex;
	private ExpandableListView listView;
	
	/**
	 * Child view types; they must stay within 0 to getChildTypeCount()-1 so the list recycles rows
	 * by type and the holder casts in getChildView hold.
	 */
	private final int TYPE_WORK = 0;
	private final int TYPE_USERS = 1;
	private final int TYPE_EXTRA = 2;
	
	public WorkBoardAdapter(GroupsBaseActivity activity,ExpandableListView listView,ArrayList<WorkBoardContent> workBoards){
		this.activity = activity;
		this.workBoards = workBoards;
		this.listView = listView;
	}
	
	/**
	 * Holders cache looked-up views in the row's tag so a recycled row skips findViewById.
	 */
	class GroupHolder{
		private TextView groupName;
		private ImageView arrow,divider;
		private RelativeLayout layout;
	}
	
	class NormalItemHolder{
		private ImageView avatar;
		private TextView name, taskName;
		private ProgressWheel progress;
		private LinearLayout taskLayout;
		private RelativeLayout root;
		private ImageView divider;
		private LinearLayout fromRoot;
		private ImageView fromIcon;
		private TextView fromText;
	}
	
	class TextItemHolder{
		private TextView userText;
		private RelativeLayout root;
	}
	
	/**
	 * Only swaps the list reference; rows on screen change after notifyDataSetChanged is called.
	 */
	public void setData(ArrayList<WorkBoardContent> workboards){
		this.workBoards = workboards;
	}
	
	// Children past the works list stand for the group's user row.
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(workBoards.get(groupPosition).getWorks() == null
				|| childPosition >= workBoards.get(groupPosition).getWorks().size()){
			return workBoards.get(groupPosition).getUsers();
		}else{
			return workBoards.get(groupPosition).getWorks().get(childPosition);
		}
	}

	/**
	 * Every id is 0, which the list accepts because hasStableIds returns false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * Matches the two values getChildType returns, so each recycled view goes back to a row of its
	 * own layout.
	 */
	@Override
	public int getChildTypeCount() {
		return 2;
	}
	
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		if(workBoards.get(groupPosition).getWorks() == null
				|| childPosition >= workBoards.get(groupPosition).getWorks().size()){
			return TYPE_USERS;
		}else{
			return TYPE_WORK;
		}
	}
	
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The type is taken first because the list hands back a convertView only for the same
		// type, so the tag can be cast to that type's holder.
		int childType = getChildType(groupPosition, childPosition);
		if(convertView == null){
			switch (childType) {
			case TYPE_WORK:
				convertView = activity.getLayoutInflater().inflate(R.layout.workboard_normal_item, null);
				NormalItemHolder holder = new NormalItemHolder();
				holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.taskName = (TextView)convertView.findViewById(R.id.task_name);
				holder.progress = (ProgressWheel)convertView.findViewById(R.id.progress_bar);
				holder.taskLayout = (LinearLayout)convertView.findViewById(R.id.task_root);
				holder.root = (RelativeLayout)convertView.findViewById(R.id.root);
				holder.divider = (ImageView)convertView.findViewById(R.id.divider);
				holder.fromRoot = (LinearLayout) convertView
						.findViewById(R.id.from_root);
				holder.fromIcon = (ImageView) convertView
						.findViewById(R.id.from_icon);
				holder.fromText = (TextView) convertView
						.findViewById(R.id.from_text);
				convertView.setTag(holder);
				bindWorkItem( holder, (WorksInOneDayContent)getChild(groupPosition,childPosition), isLastChild);
				break;
			case TYPE_USERS:
				convertView = activity.getLayoutInflater().inflate(R.layout.work_board_text, null);
				TextItemHolder holder1 = new TextItemHolder();
				holder1.userText = (TextView)convertView.findViewById(R.id.user_text);
				holder1.root = (RelativeLayout)convertView.findViewById(R.id.root);
				convertView.setTag(holder1);
				bindUserList( holder1,(ArrayList<UserInfo>)getChild(groupPosition,childPosition));
			}
		}else{
			switch (childType) {
			case TYPE_WORK:
				bindWorkItem( (NormalItemHolder)convertView.getTag(), (WorksInOneDayContent)getChild(groupPosition,childPosition), isLastChild);
				break;
			case TYPE_USERS:
				bindUserList( (TextItemHolder)convertView.getTag(),(ArrayList<UserInfo>)getChild(groupPosition,childPosition));
			}
		}
		return convertView;
	}

	/**
	 * Works count plus one when users is non-empty; e.g. 3 works and 2 users give 4 children, null
	 * works with users give 1, and no works and no users give 0.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		if(workBoards.get(groupPosition).getWorks() != null){
			if(workBoards.get(groupPosition).getUsers() == null || workBoards.get(groupPosition).getUsers().isEmpty()){
				return workBoards.get(groupPosition).getWorks().size();
			}else{
				return workBoards.get(groupPosition).getWorks().size() + 1;
			}
		}else{
			if(workBoards.get(groupPosition).getUsers() == null || workBoards.get(groupPosition).getUsers().isEmpty()){
				return 0;
			}else{
				return 1;
			}
		}
		
	}

	@Override
	public Object getGroup(int groupPosition) {
		return workBoards.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return workBoards != null ? workBoards.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder = null;
		if(convertView == null){
			convertView = activity.getLayoutInflater().inflate(R.layout.workboard_group_item, null);
			holder = new GroupHolder();
			holder.arrow = (ImageView)convertView.findViewById(R.id.group_arrow);
			holder.divider = (ImageView) convertView.findViewById(R.id.group_divider);
			holder.groupName= (TextView)convertView.findViewById(R.id.group_name);
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.group_layout);
			convertView.setTag(holder);
		}else{
			holder = (GroupHolder)convertView.getTag();
		}
		
		final WorkBoardContent board = (WorkBoardContent)getGroup(groupPosition);
		// The header counts works only, so a group with 3 works and a users row shows (3) while
		// holding 4 children.
		int count = board.getWorks() != null ? board.getWorks().size() : 0;
		holder.groupName.setText(board.getGroup().getGroup_name()+"("+count+")");
		// An expanded header uses a top card piece with a divider so its children continue the
		// card; a collapsed header is a whole card.
		if(isExpanded){
			holder.arrow.setImageResource(R.drawable.icon_workboard_arrow_up);
			holder.divider.setVisibility(View.VISIBLE);
			holder.layout.setBackgroundResource(R.drawable.bg_card_top);
		}else{
			holder.arrow.setImageResource(R.drawable.icon_workboard_arrow_down);
			holder.divider.setVisibility(View.INVISIBLE);
			holder.layout.setBackgroundResource(R.drawable.bg_card_whole);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Children are not selectable; taps are handled by listeners that the bind methods set on
	 * inner views.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	private void bindWorkItem(NormalItemHolder holder,final WorksInOneDayContent work,boolean isLast){
		ImageLoader.getInstance().displayDisk(work.getAvatar(),
				holder.avatar, DefaultBitmaps.getAvatarNull(),
				activity.imageCache);
		holder.avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityLauncher.shareFileToP2pChat(activity,
						work.getUser_id(), work.getNickname(),
						work.getAvatar(), null, "");
			}
		});
		holder.name.setText(work.getNickname());
		// Scales percent by 3.6, e.g. a percent of 50 sets 180 and 100 sets 360.
		holder.progress.setProgress((int)(work.getPercent() * 3.6f));
		// Recycled rows keep their old listeners, so the no-permission branch clears the task
		// listener to stop it opening another row's task.
		if(work.getCan_view().equals("false")){
			// Fixed text takes the place of the task content for works the viewer may not see.
			holder.taskName.setText("某任务，你无权限查看");
			holder.taskLayout.setOnClickListener(null);
		}else{
			holder.taskName.setText(work.getContent());
			holder.taskLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openJobDetailWithId(activity, work.getTask_id());
				}
			});
		}
		
		// isLast is the list's last-child flag, so when a users row follows, the final work still
		// gets the middle background and a divider.
		if(isLast){
			holder.root.setBackgroundResource(R.drawable.bg_card_bottom);
			holder.divider.setVisibility(View.GONE);
		}else{
			holder.root.setBackgroundResource(R.drawable.bg_card_mid);
			holder.divider.setVisibility(View.VISIBLE);
		}
		
		bindFromInfo(activity, holder.fromRoot, holder.fromIcon,
				holder.fromText, work);
		
	}
	
	
	private void bindUserList(TextItemHolder holder, ArrayList<UserInfo> users){
		final ArrayList<String> userIds = new ArrayList<String>();
		// getChildrenCount adds a users row only for a non-empty list, so this branch is not
		// reached through the adapter and leaves the row as it is.
		if(users == null || users.isEmpty()){
		}else{
			StringBuilder sb = new StringBuilder();
			for(UserInfo user:users){
				sb.append(user.getNickname()+",");
				userIds.add(user.getUser_id());
			}
			// Drops the trailing comma, e.g. users A and B build "A,B," which becomes "A,B".
			if(sb.length() > 0){
				sb.replace(sb.length()-1, sb.length(), "");
			}
			holder.userText.setText(sb.toString());
			holder.root.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the member list with the ids gathered in the loop above.
					ActivityLauncher.openMemberList(activity, userIds, "无动态成员");
				}
			});
		}
	}
	
	/**
	 * Public and static so any screen with the same three views can show where a work was posted
	 * from. A non-empty location wins and shows the phone icon with its text; otherwise a from of
	 * WEB or PC shows the computer icon with one shared text, any other non-empty from shows the
	 * phone icon with the value plus a suffix, and with neither the block is hidden.
	 */
	public static void bindFromInfo(final Activity activity,
			LinearLayout from_root, ImageView from_icon, TextView from_text,
			final WorksInOneDayContent work) {
		if (work.getLocation() != null && !work.getLocation().equals("")) {
			from_root.setVisibility(View.VISIBLE);
			from_icon.setImageResource(R.drawable.ico_phone);
			from_text.setText(work.getLocation());
		} else if (work.getFrom() != null && !work.getFrom().equals("")) {
			from_root.setVisibility(View.VISIBLE);
			if (work.getFrom().equals("WEB")) {
				from_icon.setImageResource(R.drawable.ico_computer);
				from_text.setText("电脑端登入");
			} else if (work.getFrom().equals("PC")) {
				from_icon.setImageResource(R.drawable.ico_computer);
				from_text.setText("电脑端登入");
			} else {
				from_icon.setImageResource(R.drawable.ico_phone);
				from_text.setText(work.getFrom() + "终端登入");
			}
		} else {
			from_root.setVisibility(View.GONE);
		}

		// The listener is set in every case but opens the map only when location is non-empty, the
		// same test as the first branch above.
		from_root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (work.getLocation() != null
						&& !work.getLocation().equals("")) {
					ActivityLauncher.openUserAMap(activity,
							work.getUser_id(), work.getLat(), work.getLng(),
							null);
				}
			}
		});
	}

	/**
	 * When this adapter is the list's group click listener, returning true marks the click as
	 * handled, so a group with no children never toggles; groups with children fall through to the
	 * default expand and collapse.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return getChildrenCount(groupPosition) == 0 ? true : false;
	}

}
