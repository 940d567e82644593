/*
 * Shows the members of a group, of a department or of the whole organization as a list split into
 * letter sections, with search, a letter sidebar that jumps to a section, admin operations on each
 * member, and a work-status panel that expands and holds vote buttons. bind stores the caller's
 * arguments. onCreateView builds the views, decides whether the list is local-only and calls
 * filterMembers, which sorts the matching users into buckets by initial and hands them to
 * MemberListAdapter as sections. refreshData reloads the users; inside OrganizationActivity it
 * also starts LoadWorksTask, which fills the works map that getUserView reads for each row. The
 * adapter, ExpandAnimation, ExpandListener and filterMembers share expandedView, expandedUser and
 * canExpand to keep track of the open row. Admin operations go from showOperateDialog to
 * MemberOperateTask.
 */
package com.jalvenix.activity.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.text.CharKind;

import com.jalvenix.activity.OrganizationActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.PinyinUtils;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ChatOperateContent;
import com.jalvenix.content.DepartmentWorkBoardContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.WorksInOneDayContent;
import com.jalvenix.custom.AzSideBar;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.ReplyDialog;
import com.jalvenix.custom.UITableView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class GroupMemberFragment extends TabBaseFragment {
	/**
	 * Bucket key for members whose converted first character is not a letter. It is the last entry
	 * of SECTION_LETTERS, so its section always comes after Z.
	 */
	private static final String OTHER_SECTION = "其他";
	/**
	 * Sets the order in which filterMembers adds sections. A bucket key that equals none of these
	 * strings never gets a section, so its members are not listed.
	 */
	private static String[] SECTION_LETTERS = new String[] { "A", "B", "C",
		"D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
		"R", "S", "T", "U", "V", "W", "X", "Y", "Z", OTHER_SECTION };
	/**
	 * Role codes compared against getUser_role(). Any value above ROLE_NORMAL shows the admin icon
	 * in getUserView.
	 */
	private static final int ROLE_NORMAL = 0;
	private static final int ROLE_ADMIN = 1;
	private static final int ROLE_OWNER = 2;

	/**
	 * Action codes passed from showOperateDialog to MemberOperateTask, which picks both the API
	 * call and the local update from them.
	 */
	private static final int OPERATE_DELETE = 0;
	private static final int OPERATE_REMOVE_ADMIN = 1;
	private static final int OPERATE_SET_ADMIN = 2;
	
	/**
	 * Latest search text. The watcher's onTextChanged writes it and afterTextChanged reads it;
	 * filterMembers takes a parameter of the same name, which hides this field inside it.
	 */
	private CharSequence filterText = "";
	private RelativeLayout nameRoot;
	private AzSideBar sideBar;
	private TextView sideBarHint;

	private View titleBar;
	private EditText searchEdit;
	private LinearLayout clearButton;
	private UITableView memberList;
	private MemberListAdapter adapter;
	private LinearLayout backButton;
	private TextView titleText;
	private LinearLayout rightButton;
	private RelativeLayout searchRoot;
	private LayoutInflater inflater;
	private View contentView;
	private String groupId;
	private GroupInfoContent.GroupInfo groupInfo = null;
	private ArrayList<GroupInfoContent.GroupUser> users = null;
	/**
	 * Members grouped by section key. It is rebuilt from scratch on every filterMembers call, and
	 * scrollToSection reads it to skip letters that have no members.
	 */
	private HashMap<String, ArrayList<GroupInfoContent.GroupUser>> usersByInitial = new HashMap<String, ArrayList<GroupInfoContent.GroupUser>>();
	/**
	 * Section keys in the same order as the adapter's sections, so index i here is section i
	 * there. getSectionPosition depends on this alignment.
	 */
	private ArrayList<String> sectionKeys = new ArrayList<String>();
	private int memberCount = 0;
	private boolean showOperate = true;
	private boolean showAdminIcon = true;
	private boolean selectMode = false;
	private HashMap<String, Object> arguments = new HashMap<String, Object>();
	/**
	 * Set in onCreateView when a user list was handed in without a group, a group id or select
	 * mode. It stops filterMembers from replacing users and hides the operation icons on each
	 * member.
	 */
	private boolean localOnly = false;
	/**
	 * When set, refreshData loads the CRM users and filterMembers keeps them instead of loading
	 * all group users.
	 */
	private boolean useLocalUsers = false;

	/**
	 * Cleared when an expand or collapse animation starts and set again when it ends, so
	 * toggleExpand ignores taps while a panel is moving.
	 */
	private boolean canExpand = true;
	private class LoadWorksTask extends AsyncTask {
        private DepartmentWorkBoardContent result = null;

        @Override
          protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object... params) {
        	result = GroupApi.getTeamWorking();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
        	// Clearing loadTask lets the next refreshData start a new load. While it is non-null,
        	// refreshData does not start another one.
        	loadTask = null;
            if (GroupsHelper.checkResponse(this.result, activity, false)) {
            	DepartmentWorkBoardContent.WorkBoardContent data = this.result
                        .getData();
                if (data != null && data.getWorks() != null
                        && !data.getWorks().isEmpty()) {
                    for (WorksInOneDayContent works : data.getWorks()) {
                        if (works != null) {
                            // Entries are keyed by user id, so a later entry for the same user
                            // replaces an earlier one. getUserView looks entries up by the row's
                            // user id.
                            GroupMemberFragment.this.works.put(works.getUser_id(), works);
                        }
                    }
                    // Redraws the rows so that device icons and work status from the new entries
                    // appear.
                    GroupMemberFragment.this.adapter.notifyDataSetChanged();
                }
            }
        }
    }
	private LoadWorksTask loadTask;
	
	/**
	 * Work entries by user id, filled by LoadWorksTask and read during row binding. A missing id
	 * means no status for that member.
	 */
	private HashMap<String, WorksInOneDayContent> works = new HashMap<String, WorksInOneDayContent>();

	/**
	 * Uses the range recorded by onScroll, with both ends excluded. After firstVisibleItem 3 with
	 * 5 visible items, lastVisible is 8, so only positions 4 to 7 return true. Before the first
	 * scroll both values are -1, so no position counts.
	 */
	public boolean isVisibleItem(int position)
	{
		if(position > firstVisible && position < lastVisible)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets the three vote icons from content's vote click type. An empty type means no vote yet,
	 * so each icon starts a VoteTask with its own action. Otherwise the chosen icon is shown
	 * pressed and every icon only shows a toast. content must be non-null here.
	 */
	private void bindVoteButtons(final MemberListAdapter.ViewHolder holder, final WorksInOneDayContent content)
	{
		
        if(content.getVote_click_type().equals(""))
        {
            // Both branches reset all three icons first because the holder is reused across rows
            // and may still show another row's pressed state.
            holder.likeIcon.setImageResource(R.drawable.chat_like_btn_n);
            holder.middleIcon.setImageResource(R.drawable.chat_question_btn_n);
            holder.dislikeIcon.setImageResource(R.drawable.chat_dislike_btn_n);

            holder.likeIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new VoteTask("task_vote_up",content,holder).execute();
				}
            	
            });
            holder.dislikeIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new VoteTask("task_vote_down",content,holder).execute();
				}
            	
            });
            holder.middleIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					new VoteTask("task_vote_middle",content,holder).execute();
				}
            });
        }
        else
        {
            holder.likeIcon.setImageResource(R.drawable.chat_like_btn_n);
            holder.middleIcon.setImageResource(R.drawable.chat_question_btn_n);
            holder.dislikeIcon.setImageResource(R.drawable.chat_dislike_btn_n);
            // Only the matching icon gets the pressed image. An unrecognised type leaves all three
            // at normal, but they stay blocked.
            if(content.getVote_click_type().equals("task_vote_up"))
            {
            	holder.likeIcon.setImageResource(R.drawable.chat_like_btn_p);	
            }
        	else if(content.getVote_click_type().equals("task_vote_middle"))
            {
            	holder.middleIcon.setImageResource(R.drawable.chat_question_btn_p);
            }
        	else if(content.getVote_click_type().equals("task_vote_down"))
            {
            	holder.dislikeIcon.setImageResource(R.drawable.chat_dislike_btn_p);
            }
        	holder.likeIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					GroupsHelper.showToast("请勿重复操作", 10);
				}
            	
            });
            holder.dislikeIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					GroupsHelper.showToast("请勿重复操作", 10);
				}
            	
            });
            holder.middleIcon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					GroupsHelper.showToast("请勿重复操作", 10);
				}
            });
        }
	}
	
	/**
	 * Flattens the sections into one list in which each non-empty section takes one header row
	 * followed by its users. With section A holding 2 users and C holding 1, position 0 is header
	 * A, 1 and 2 are A's users, 3 is header C and 4 is C's user; getCount is 5. getCount, getItem
	 * and getItemViewType each walk the sections the same way and must stay in step.
	 */
	public class MemberListAdapter extends BaseAdapter {
		/**
		 * View references found once per inflated row and stored as the row's tag, so recycled
		 * rows skip findViewById.
		 */
		public class ViewHolder {
			TextView nameText;
			CircleAvatar avatar;
			ImageView adminIcon;
			TextView hintText;
			ImageView selectIcon;
			TextView selectHint;
			LinearLayout iconRoot;
			ImageView adminBadge;
			RelativeLayout infoRoot;
			RelativeLayout expandRoot;
			ImageView deviceIcon;
			ImageView infoButton;
			TextView workTimeText;
			TextView workContentText;
			TextView quickReplyButton;
			ImageView likeIcon;
			ImageView dislikeIcon;
			ImageView middleIcon;
			ImageView setAdminIcon;
			ImageView removeIcon;
			Button inviteButton;

			
		}

		/**
		 * A header title plus its user list. filterMembers passes the same list object that it
		 * stores in usersByInitial, so a removal through either one shows in both.
		 */
		public class Section {
			String title = "";
			ArrayList<GroupInfoContent.GroupUser> users = null;

			Section(String title, ArrayList<GroupInfoContent.GroupUser> users) {
				this.title = title;
				this.users = users;
			}

			public String getTitle() {
				return this.title;
			}

			public ArrayList<GroupInfoContent.GroupUser> getUsers() {
				return this.users;
			}

			public void setTitle(String title) {
				this.title = title;
			}

			public void setUsers(ArrayList<GroupInfoContent.GroupUser> users) {
				this.users = users;
			}
		}

		private ArrayList<Section> sections = new ArrayList<Section>();

		public void addSection(String sectionName,
				ArrayList<GroupInfoContent.GroupUser> users) {
			sections.add(new Section(sectionName, users));
		}

		public void clearSections() {
			sections.clear();
		}
		
		/**
		 * Completes a toggle when its animation ends. It is created with the user whose panel is
		 * moving.
		 */
		class ExpandListener implements Animation.AnimationListener {
			
			private GroupInfoContent.GroupUser user;
			public ExpandListener(GroupInfoContent.GroupUser user)
			{
				this.user = user;
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The flag flips only when the animation ends, so getUserView keeps drawing the
				// old state while the panel moves.
				user.setExpend(!user.isExpend());
				if(user.isExpend())
				{
					// When this user has just opened, a different user opened earlier is marked
					// closed, so at most one row is drawn expanded after the rebuild.
					if(expandedUser != null && !expandedUser.getUser_id().equals(user.getUser_id()))
						expandedUser.setExpend(false);
				}
				// This is set after a collapse as well, so expandedUser is the last user toggled
				// and not always an open one.
				expandedUser = user;
				canExpand = true;			
				// Rebinding the rows from their flags replaces the margins that the animation left
				// behind.
				notifyDataSetChanged();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				canExpand = false;
			}
			
		}

		/**
		 * If another row's panel is open, visible and on a row that is on screen, the tap
		 * collapses that panel and this row stays closed until it is tapped again. Otherwise this
		 * row's own panel animates open or shut over 500 ms. canExpand drops taps that arrive
		 * during any running animation.
		 */
		private void toggleExpand(final RelativeLayout rootLayout, ViewHolder holder, GroupInfoContent.GroupUser user, WorksInOneDayContent worksInOneDayContent, int position)
		{
		    if(!canExpand)return;
		    
		    if((isVisibleItem(position) && expandedView != null) && (expandedView != rootLayout) && expandedView.getVisibility() == View.VISIBLE)
		    {
		    	ExpandAnimation anim = new ExpandAnimation(expandedView, 500);
		    	anim.setAnimationListener(new ExpandListener(expandedUser));
		    	expandedView.startAnimation(anim);
		    }
		    else
		    {
		    	// Before opening, the text is rebound in expanded form so the start time shows
		    	// during the animation rather than after it.
		    	if(!user.isExpend())bindWorkStatus(holder.workTimeText, holder.workContentText, worksInOneDayContent, true);
		    	ExpandAnimation anim = new ExpandAnimation(rootLayout, 500);
		    	anim.setAnimationListener(new ExpandListener(user));
		    	rootLayout.startAnimation(anim);
		    }
		    	
		}
		
		/**
		 * When can_view is "true" the time line is shown, holding the start time when expanded and
		 * the work content when collapsed. When it is "false" the time line shows a fixed
		 * in-progress text. With no entry or any other value the time line is hidden. The content
		 * text is set only in the first two cases.
		 */
		private void bindWorkStatus(TextView time, TextView content, WorksInOneDayContent worksInOneDayContent, boolean isExpand){
	        if(worksInOneDayContent!=null && worksInOneDayContent.getCan_view().equals("true")){
	            time.setVisibility(View.VISIBLE);
	            if(isExpand){
	                time.setText(worksInOneDayContent.getStart());
	            }else{
	                time.setText(worksInOneDayContent.getContent());
	            }
	            content.setText(worksInOneDayContent.getContent());
	            return;
	        }
	        
	        if(worksInOneDayContent!=null && worksInOneDayContent.getCan_view().equals("false")){
	            time.setVisibility(View.VISIBLE);
	            time.setText("工作中...");
	            content.setText(worksInOneDayContent.getContent());
	            return;
	        }
	        time.setVisibility(View.GONE);
	        return ;
	    }

		
		
		/**
		 * WEB and PC sources show the PC icon, and any other non-empty source shows the phone
		 * icon. A null or empty source hides the icon.
		 */
		private void bindFrom(ImageView deviceIcon, WorksInOneDayContent worksInOneDayContent) {
			if (worksInOneDayContent != null && worksInOneDayContent.getFrom() != null && !worksInOneDayContent.getFrom().equals("")) {

				deviceIcon.setVisibility(View.VISIBLE);
				if (worksInOneDayContent.getFrom().equals("WEB")) {
					deviceIcon
							.setImageResource(R.drawable.workmates_pc_ico);
				} else if (worksInOneDayContent.getFrom().equals("PC")) {
					deviceIcon
							.setImageResource(R.drawable.workmates_pc_ico);
				} else {
					deviceIcon
							.setImageResource(R.drawable.workmates_phone_ico);
				}
			} else {

				deviceIcon.setVisibility(View.GONE);
			}
		}
		
		/**
		 * In operate mode (localOnly false and showOperate true) the remove icon is hidden and the
		 * set-admin icon shows the action that fits the role: set for normal members, remove for
		 * admins and owners, and owners also get a suffix on their name. Otherwise the whole icon
		 * area is hidden. The click listeners are attached in both cases.
		 */
		private void bindUser(ViewHolder holder, final GroupInfoContent.GroupUser user) {
			holder.nameText.setText(user.getNickname());
			
			if(!localOnly && showOperate)
			{
				holder.removeIcon.setVisibility(View.GONE);
				holder.setAdminIcon.setVisibility(View.VISIBLE);
				if(user.getUser_role() == ROLE_NORMAL)
				{
					holder.setAdminIcon.setImageResource(R.drawable.icon_set_admin);
				}
				else if(user.getUser_role() == ROLE_ADMIN)
				{
					holder.setAdminIcon.setImageResource(R.drawable.icon_remove_admin);
				}
				else if(user.getUser_role() == ROLE_OWNER)
				{
					holder.setAdminIcon.setImageResource(R.drawable.icon_remove_admin);
					holder.nameText.setText(user.getNickname() + "(负责人)");
				}
			}
			else
			{
				holder.iconRoot.setVisibility(View.GONE);
			}
			
			holder.removeIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					showOperateDialog(OPERATE_DELETE, user);
				}				
			});
			holder.setAdminIcon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Any role other than ROLE_NORMAL, the owner included, leads to the
					// remove-admin confirmation.
					if(user.getUser_role() == ROLE_NORMAL)
						showOperateDialog(OPERATE_SET_ADMIN, user);
					else showOperateDialog(OPERATE_REMOVE_ADMIN, user);
				}				
			});
			
		}
		
		/**
		 * Binds a member row: device icon, company manager badge, group admin icon, expand panel
		 * with work status and votes, tap actions, operation icons and avatar. The shared expand
		 * state decides which form is drawn.
		 */
		public View getUserView(final int position, View convertView) {
			final ViewHolder viewHolder;
			View retView = convertView;
			// Views are inflated and looked up only for a new row. A recycled row brings its
			// holder back through the tag.
			if (retView == null) {
				retView = inflater.inflate(R.layout.group_member_listarry_ext, null);
				viewHolder = new ViewHolder();
				viewHolder.nameText = (TextView) retView
						.findViewById(R.id.contact_name);
				viewHolder.avatar = (CircleAvatar) retView
						.findViewById(R.id.contact_avatar);
				viewHolder.adminIcon = (ImageView) retView
						.findViewById(R.id.contact_icon_is_admin);
				viewHolder.removeIcon = (ImageView) retView.findViewById(R.id.contact_icon_remove);
				viewHolder.setAdminIcon = (ImageView) retView.findViewById(R.id.contact_icon_set_admin);
				viewHolder.selectIcon = (ImageView) retView
						.findViewById(R.id.contact_select_icon);
				viewHolder.selectHint = (TextView) retView
						.findViewById(R.id.contact_select_hint);
				viewHolder.inviteButton = (Button) retView.findViewById(R.id.contact_invite_btn);
				viewHolder.iconRoot = (LinearLayout) retView.findViewById(R.id.contact_icon_root);
				viewHolder.infoRoot = (RelativeLayout) retView.findViewById(R.id.info_root);
				viewHolder.expandRoot = (RelativeLayout) retView.findViewById(R.id.expand_root);
				viewHolder.deviceIcon = (ImageView) retView.findViewById(R.id.device_from);
				viewHolder.infoButton = (ImageView) retView.findViewById(R.id.info_btn);
				viewHolder.workTimeText = (TextView) retView.findViewById(R.id.work_time);
				viewHolder.workContentText = (TextView) retView.findViewById(R.id.work_content);
				viewHolder.quickReplyButton = (TextView) retView.findViewById(R.id.quick_replay_btn);
				viewHolder.likeIcon = (ImageView) retView.findViewById(R.id.task_like);
				viewHolder.dislikeIcon = (ImageView) retView.findViewById(R.id.task_dislike);
				viewHolder.middleIcon = (ImageView) retView.findViewById(R.id.task_middle);
				viewHolder.adminBadge = (ImageView) retView.findViewById(R.id.admin_ico);
				retView.setTag(viewHolder);
			} 
			else {
				viewHolder = (ViewHolder) retView.getTag();
			}
			
			final GroupInfoContent.GroupUser user = (GroupInfoContent.GroupUser) getItem(position);
			// Null when no work entry has been loaded for this user. The bind helpers below treat
			// null as having no status.
			final WorksInOneDayContent worksInOneDayContent = works.get(user.getUser_id());
			
			// bind from icon
			bindFrom(viewHolder.deviceIcon, worksInOneDayContent);
			
            // A company-wide manager check, separate from the group role that adminIcon shows
            // below.
            if(UserSession.getCurrentUser().getCom_info().getManagers().contains(user.getUser_id())){
            	viewHolder.adminBadge.setVisibility(View.VISIBLE);
            }else{
            	viewHolder.adminBadge.setVisibility(View.GONE);
            }
			
			// bind item and view;
			viewHolder.selectIcon.setVisibility(View.GONE);
			viewHolder.selectHint.setVisibility(View.GONE);
			viewHolder.inviteButton.setVisibility(View.GONE);
			viewHolder.avatar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					ActivityLauncher.shareFileToP2pChat(activity, user.getUser_id(), user.getNickname(), user.getAvatar(), null, "");
				}				
			});
			if (user.getUser_role() > ROLE_NORMAL && showAdminIcon) {
				viewHolder.adminIcon.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the row layout the same whether or not the icon
				// shows.
				viewHolder.adminIcon.setVisibility(View.INVISIBLE);
			}
			
			final RelativeLayout expandRoot = viewHolder.expandRoot;
			// Measuring with a zero (unspecified) spec gives the panel its full natural height
			// even while it is hidden, which the negative margin below needs.
			expandRoot.measure(0, 0);
			// Row state comes from the user's expend flag and not from the view, because a
			// recycled view may have belonged to a different user.
			if(user.isExpend())
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)expandRoot.getLayoutParams();
				// A bottom margin of 0 shows the panel fully. ExpandAnimation reads this margin to
				// pick its direction, so both branches must set it.
				params.bottomMargin = 0;
				expandRoot.setVisibility(View.VISIBLE);
				viewHolder.infoButton.setVisibility(View.VISIBLE);
				bindWorkStatus(viewHolder.workTimeText, viewHolder.workContentText, worksInOneDayContent, true);
				// Vote buttons are bound only for open rows, and rows open only through
				// toggleExpand, which required can_view "true" when it ran.
				bindVoteButtons(viewHolder, worksInOneDayContent);
				viewHolder.infoButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						ActivityLauncher.openUserInfo(activity, user);
					}					
				});
				viewHolder.workContentText.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						ActivityLauncher.openJobDetailWithId(activity, worksInOneDayContent.getTask_id());
					}					
				});
				viewHolder.quickReplyButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						new ReplyDialog(activity, worksInOneDayContent).show();
					}
					
				});
			}
			else
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)expandRoot.getLayoutParams();
				// Minus the measured height pulls the panel up out of the row. For example, a 120
				// px panel gets a margin of -120.
				params.bottomMargin = expandRoot.getMeasuredHeight() * -1;
				expandRoot.setVisibility(View.GONE);
				viewHolder.infoButton.setVisibility(View.GONE);
				bindWorkStatus(viewHolder.workTimeText, viewHolder.workContentText, worksInOneDayContent, false);
			}
			viewHolder.infoRoot.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
	                // Only rows whose work entry can be viewed expand. Every other row opens the
	                // member's info screen instead.
	                if (worksInOneDayContent != null && worksInOneDayContent.getCan_view().equals("true")) {
	                	toggleExpand(expandRoot, viewHolder, user, worksInOneDayContent, position);
	                }
	                else
	                {
	                    //点击查看人物信息
	                	ActivityLauncher.openUserInfo(activity, user);
	                }

				}				
			});
			bindUser(viewHolder, user);
			// Loads the avatar through the host activity's image cache and shows the default
			// avatar bitmap until it arrives.
			ImageLoader.getInstance()
					.displayDisk(
							user.getAvatar(),
							viewHolder.avatar, DefaultBitmaps.getAvatarNull(),
							activity.imageCache);
			
			return retView;
		}

		/**
		 * Header rows are tagged with "title". A recycled view that has no tag is replaced by a
		 * freshly inflated header layout.
		 */
		public View getSectionView(int position, View convertView) {
			View retView = convertView;
			if (retView == null || retView.getTag() == null) {
				retView = inflater.inflate(R.layout.listarray_member_section, null);
				retView.setTag("title");
			}

			Section section = (Section) getItem(position);
			TextView contactName = (TextView) retView
					.findViewById(R.id.section_text);
			contactName.setText(section.getTitle());
			return retView;
		}

		/**
		 * Finds the letter's index in sectionKeys, then sums each earlier section's user count
		 * plus one for its header. With keys A and C and 2 users in A, letter C gives 3. A letter
		 * that is not found keeps index 0 and returns 0, the top of the list.
		 */
		public int getSectionPosition(String letter)
		{
			int section = 0;
			for(int i = 0; i<sectionKeys.size(); ++i)
			{
				if(sectionKeys.get(i)!= null && sectionKeys.get(i).equals(letter))
				{
					section = i;
					break;
				}
			}
			int count = 0;
			if(sections != null && section < sections.size())
			{
				for(int i = 0; i < section; ++i)
				{
					if(sections.get(i).getUsers() != null)
					{
						count += sections.get(i).getUsers().size() + 1;
					}
				}
			}
			return count;
		}
		/**
		 * Sections whose user list is null or empty add nothing, which matches how getItem and
		 * getItemViewType skip them.
		 */
		@Override
		public int getCount() {
			int count = 0;
			if (sections != null && !sections.isEmpty()) {
				for (Section section : sections) {
					if (section.getUsers() != null
							&& !section.getUsers().isEmpty()) {
						count += section.getUsers().size() + 1;
					}
				}
			}

			return count;
		}

		/**
		 * Walks the sections, subtracting each one's row count from position until the position
		 * falls inside a section: 0 is its header and 1..n are its users. Position 4 in the
		 * example above loses A's 3 rows and leaves 1, which is C's first user. A position past
		 * the end returns null.
		 */
		@Override
		public Object getItem(int position) {
			if (sections == null || sections.size() == 0) {
				return null;
			}
			for (Section section : sections) {
				if (position == 0) {
					return section;
				}
				int count = 0;
				if (section.getUsers() != null && !section.getUsers().isEmpty()) {
					count += section.getUsers().size() + 1;
				}
				if (position < count) {
					return section.getUsers().get(position - 1);
				}
				position -= count;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Uses the same walk as getItem and returns 0 for a header or 1 for a user. It returns 2
		 * when there are no sections or the position is past the end.
		 */
		@Override
		public int getItemViewType(int position) {
			if (sections == null || sections.size() == 0) {
				return 2;
			}

			for (Section section : sections) {
				if (position == 0) {
					return 0;
				}

				int count = 0;

				if (section.getUsers() != null && !section.getUsers().isEmpty()) {
					count += section.getUsers().size() + 1;
				}
				if (position < count) {
					return 1;
				}
				position -= count;
			}

			return 2;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Picks the section or user builder by view type. Any other type gives null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch (type) {
			case 0:
				return getSectionView(position, convertView);
			case 1:
				return getUserView(position, convertView);
			}
			return null;
		}
		/**
		 * Removes the first member whose id matches from its section, drops the section once it is
		 * empty and clears the list view's cache. It returns right after the removal, so neither
		 * loop goes on over the changed lists. Because sections share their lists with
		 * usersByInitial, the bucket loses the member too.
		 */
		public void removeUser(GroupInfoContent.GroupUser user) {
			for (Section section : sections) {
				for(GroupInfoContent.GroupUser groupUser : section.getUsers()){
					if(user.getUser_id().equals(groupUser.getUser_id())){
						section.getUsers().remove(groupUser);
						if(section.getUsers().size()==0){
							sections.remove(section);
						}
						memberList.clearCache();
						return;
					}
				}
			}
		}
	}

	/**
	 * Runs one member operation. onPreExecute shows a progress dialog that cannot be cancelled,
	 * and doInBackground calls the API for the action with the current user's id and token.
	 * onPostExecute closes the dialog and, on a good response, applies the same change to the
	 * local data.
	 */
	public class MemberOperateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			if(this.action == OPERATE_DELETE)
			{
				// 删除群成员
				result = GroupApi.delGroupMember(activity.currentUser.getId(), activity.currentUser.getToken(), groupId, user.getUser_id());
			}
			else if(this.action == OPERATE_REMOVE_ADMIN)
			{
				// 取消管理员身份
				result = GroupApi.cancelGroupManagers(activity.currentUser.getId(), activity.currentUser.getToken(), groupId, user.getUser_id());
			}
			else if(this.action == OPERATE_SET_ADMIN)
			{
				// 设为管理员
				result = GroupApi.addGroupManagers(activity.currentUser.getId(), activity.currentUser.getToken(), groupId, user.getUser_id());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result2) {
			super.onPostExecute(result2);
			// The dialog is closed before the response check, so it also goes away on failure.
			dialog.cancel();
			
            if (GroupsHelper.checkResponse(result, activity, false)) {
            	if(this.action == OPERATE_DELETE)
    			{
	            	// 从界面删除
	            	groupInfo.getGroup_users().remove(user);
	            	// Also drops the member from the service's department data, so views built
	            	// from that data lose the member too.
	            	GroupDataService.getInstance().removeUserFromDepartment(user.getUser_id(), groupInfo.getGroup_id());
	            	adapter.removeUser(user);
            		
    			}
    			else if(this.action == OPERATE_REMOVE_ADMIN)
    			{
    				// Keeps the local role in line with the server, so the next rebind shows the
    				// set-admin icon again.
    				user.setUser_role(ROLE_NORMAL);
    			}
    			else if(this.action == OPERATE_SET_ADMIN)
    			{
    				// After promotion the local role becomes ROLE_OWNER, so bindUser then shows
    				// the owner suffix and the remove-admin icon.
    				user.setUser_role(ROLE_OWNER);
    			}
            	adapter.notifyDataSetChanged();
    			// Passes the service's current company group info back into its own setter, so
    			// whatever that setter does with the data runs again after the edit.
    			GroupDataService.getInstance().setCompanyGroupInfo(GroupDataService.getInstance().getCompanyGroupInfo());
            }
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = DialogUtils.createTitledProgressDialog(activity, "提交中...");
			dialog.setCancelable(false);			
			dialog.show();
		}
		
		MemberOperateTask(int action, GroupInfoContent.GroupUser user)
		{
			this.action = action;
			this.user = user;
		}
		private BaseContent result = null;
		private GroupInfoContent.GroupUser user = null;
		private ProgressDialog dialog = null;
		private int action;
	}

	/**
	 * Looks up and wires the views. It must run before filterMembers, which uses adapter and
	 * memberList. memberCount comes from groupInfo's users when they exist and otherwise from
	 * users.
	 */
	public void initViews(View view) {
		nameRoot= (RelativeLayout) view.findViewById(R.id.group_name_root);
		if (this.groupInfo != null && this.groupInfo.getGroup_users() != null) {
			this.memberCount = this.groupInfo.getGroup_users().size();
		} else if (users != null) {
			this.memberCount = users.size();
		}
		
		
		titleBar = view.findViewById(R.id.chat_title);
		searchRoot = (RelativeLayout) view
				.findViewById(R.id.group_search_root);

		memberList = (UITableView) view.findViewById(R.id.member_list);
		memberList.setVerticalScrollBarEnabled(false);
		memberList.setSectionClass(MemberListAdapter.Section.class);
		
		adapter = new MemberListAdapter();
		memberList.setAdapter(adapter);
		memberList.setSectionClass(MemberListAdapter.Section.class);
		// Records the visible range that isVisibleItem checks before toggleExpand collapses
		// another row.
		memberList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.e("devuser", "onScroll:firstVisibleItem " + firstVisibleItem);
				firstVisible = firstVisibleItem;
				// lastVisible is one past the last visible position.
				lastVisible = firstVisibleItem + visibleItemCount;
				
			}
			
		});

		backButton = (LinearLayout) view.findViewById(R.id.groups_titlebar_left_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		titleText = (TextView) view.findViewById(R.id.groups_titlebar_left_text);
		rightButton = (LinearLayout) view
				.findViewById(R.id.groups_titlebar_right_btn);

		searchEdit = (EditText) view.findViewById(R.id.group_name_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Refilters with the whole current text on every edit, so an empty field shows all
				// members.
				filterMembers(filterText.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				filterText = s;
			}
		});
		clearButton = (LinearLayout) view.findViewById(R.id.group_name_clear_btn);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is set only when it is non-empty, which avoids a needless refilter
				// through the watcher.
				if (!searchEdit.getText().toString().equals("")) {
					searchEdit.setText("");
				}
			}
		});
		nameRoot.setVisibility(View.VISIBLE);
		if(selectMode)
		{
			titleText.setText("选择成员");
		}
		else{
			titleText.setText("部门成员");
		}
		rightButton.setVisibility(View.GONE);
		sideBar = (AzSideBar) view.findViewById(R.id.member_sidebar);
		// A letter touched on the sidebar jumps the list to that section.
		sideBar.setOnTouchingLetterChangedListener(new AzSideBar.OnTouchingLetterChangedListener(){
			@Override
			public void onLetterChanged(String s) {
				scrollToSection(s);
			}			
		});
		sideBarHint = (TextView) view.findViewById(R.id.member_sidebar_select);
	}	
	
	/**
	 * Acts only when the letter has members in usersByInitial. It jumps the list to that header
	 * and posts a what=1 message so the handler shows the letter hint.
	 */
	private void scrollToSection(String s){
		if(s!=null && usersByInitial.size() > 0){
	    	Set<String> labels = usersByInitial.keySet();
	        for(String label:labels){
	        	if(s.equals(label)){
	        		int position = adapter.getSectionPosition(s);
	        		this.memberList.setSelection(position);
	        		
	        		Message msg = messageHandler.obtainMessage() ;   
	        		msg.what = 1 ;   
	        		msg.obj = s;   
	        		messageHandler.sendMessage(msg) ;
	        		break;
	        	}
	        }
	    }
	} 
	/**
	 * Rebuilds the sections from scratch: it clears the adapter, the list cache, the buckets and
	 * the keys, loads users for the current mode, buckets each matching member, then adds sections
	 * and notifies the adapter. Matching is a case-insensitive substring test, so "" matches
	 * everyone.
	 */
	public void filterMembers(String filterText) {
		this.adapter.clearSections();
		memberList.clearCache();
		usersByInitial.clear();
		sectionKeys.clear();
		
		// Unless the list was passed in for local use only, users is reloaded from groupInfo on
		// every call. Inside OrganizationActivity with no groupInfo, users is loaded from all
		// group users unless local users are in use.
		if(!localOnly)
		{
			if (this.groupInfo != null) {
				this.users = this.groupInfo.getGroup_users();
			} else if (activity instanceof OrganizationActivity && !this.useLocalUsers) {
				this.users = GroupDataService.getInstance().getAllGroupUsers();
			}
		}
		else
		{
			// In local-only mode a missing list leaves the list empty, because the old sections
			// are already cleared.
			if(this.users == null)return;
		}
		
		
		if (this.users != null) {
			ArrayList<GroupInfoContent.GroupUser> allusers = this.users;
			for (GroupInfoContent.GroupUser user : allusers) {
				
				// After a reload the users may be new objects. Copying the open flag and pointing
				// expandedUser at the new object keeps the open row open and ties later toggles to
				// the object the adapter shows.
				if(this.expandedUser!=null &&  user.getUser_id().equals(this.expandedUser.getUser_id()))
				{
					user.setExpend(this.expandedUser.isExpend());
					this.expandedUser = user;
				}
				
				String userName = user.getNickname();
				if (userName.toLowerCase().contains(filterText.toLowerCase())) {
					// Only the first character of the nickname decides the section. It goes
					// through PinyinUtils and is uppercased; the whole result is the bucket key,
					// and its first character decides between a letter bucket and OTHER_SECTION.
					String first = userName.substring(0, 1);
					first = PinyinUtils.toPinyin(first).toUpperCase();
					char c = first.charAt(0);
					if (CharKind.isLetter(c)) {
						// 判断是否有英文
						ArrayList<GroupInfoContent.GroupUser> pusers = this.usersByInitial
								.get(first);
						if (pusers == null) {
							pusers = new ArrayList<GroupInfoContent.GroupUser>();
							this.usersByInitial.put(first, pusers);
						}
						pusers.add(user);
					} else {
						ArrayList<GroupInfoContent.GroupUser> pusers = this.usersByInitial
								.get(OTHER_SECTION);
						if (pusers == null) {
							pusers = new ArrayList<GroupInfoContent.GroupUser>();
							this.usersByInitial.put(OTHER_SECTION, pusers);
						}
						pusers.add(user);
					}
				}
			}

			// Walking SECTION_LETTERS fixes the section order as A to Z, then OTHER_SECTION, and
			// keeps sectionKeys aligned with the adapter's sections.
			for (int i = 0; i < SECTION_LETTERS.length; ++i) {
				if (usersByInitial.containsKey(SECTION_LETTERS[i])) {
					adapter.addSection(SECTION_LETTERS[i],
							usersByInitial.get(SECTION_LETTERS[i]));
					this.sectionKeys.add(SECTION_LETTERS[i]);
				}
			}
			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * Builds a confirmation dialog with the member's nickname for the chosen action. Confirming
	 * starts MemberOperateTask on NetTask.executor; cancelling does nothing.
	 */
	public void showOperateDialog(final int action, final GroupInfoContent.GroupUser user){
		String title = "";
		if(action == OPERATE_DELETE)
		{
			title = "确定删除成员" + user.getNickname() +"?";
			
		}
		else if(action == OPERATE_REMOVE_ADMIN)
		{
			title = "确定移除" + user.getNickname() + "的管理员身份?";
		}
		else if(action == OPERATE_SET_ADMIN)
		{
			title = "确定提升" + user.getNickname() + "为管理员?";
		}
		DialogHelper.createTitledDialog(activity, title)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new MemberOperateTask(action, user).executeOnExecutor(NetTask.executor);						
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create().show();

	}
	
	/**
	 * Called with the host and an argument map. Each optional key overwrites its field, and a
	 * missing key leaves the default. content must be a HashMap<String, Object> with Boolean
	 * values for the flag keys, or the casts fail.
	 */
	@Override
	public void bind(GroupsBaseActivity activity, Object content, int resid, TabPagerAdapter adapter) {		
		super.attachHost(activity, resid, adapter);
		if(content != null){
		    this.arguments = (HashMap<String, Object>)content;
			if (this.arguments.containsKey(GlobalDefine.INTENT_GROUP_ID_KEY)) {
				this.groupId = (String) this.arguments.get(GlobalDefine.INTENT_GROUP_ID_KEY);
			}
			if (this.arguments.containsKey(GlobalDefine.INTENT_GROUP_INFO_KEY)) {
				this.groupInfo = (GroupInfoContent.GroupInfo) this.arguments
						.get(GlobalDefine.INTENT_GROUP_INFO_KEY);
			}
			if(this.arguments.containsKey("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY")){
				this.showOperate = (Boolean) this.arguments.get("INTENT_ISSHOW_GROUP_MEMBER_OPERATE_KEY");
			}
			if(this.arguments.containsKey(GlobalDefine.INTENT_ISSHOW_ADMIN_ICON_KEY)){
				this.showAdminIcon = (Boolean) this.arguments.get(GlobalDefine.INTENT_ISSHOW_ADMIN_ICON_KEY);
			}
			if(this.arguments.containsKey("INTENT_GROUP_MEMBER_SELECT_MODE_KEY")){
				this.selectMode = (Boolean) this.arguments.get("INTENT_GROUP_MEMBER_SELECT_MODE_KEY");
			}
			if(this.arguments.containsKey(GlobalDefine.INTENT_GROUP_USERS_KEY)){
				this.users = (ArrayList<GroupInfoContent.GroupUser>) this.arguments.get(GlobalDefine.INTENT_GROUP_USERS_KEY);
				
			}
			if(this.arguments.containsKey(GlobalDefine.INTENT_USE_LOCAL_USERS_KEY)){
				this.useLocalUsers = (Boolean) this.arguments.get(GlobalDefine.INTENT_USE_LOCAL_USERS_KEY);
			}
		}
	}
	/**
	 * Loads the CRM users when useLocalUsers is set. Inside OrganizationActivity it loads all
	 * group users and starts a works load if none is running. For other hosts it does nothing.
	 */
	@Override
	public void refreshData(boolean isNotice) {
		if(this.useLocalUsers)
		{
			this.users = GroupDataService.getInstance().getCrmUsers();
			// filterMembers keeps these CRM users because its OrganizationActivity reload is
			// skipped while useLocalUsers is set, and nothing else replaces them unless groupInfo
			// is set.
			filterMembers("");
		}
		else if(activity instanceof OrganizationActivity)
		{
			this.users = GroupDataService.getInstance().getAllGroupUsers();
			filterMembers("");
			if(loadTask == null)
			{
				loadTask = new LoadWorksTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		this.contentView = inflater.inflate(R.layout.activity_group_member_manage,
				container, false);
		initViews(this.contentView);
		searchRoot.setVisibility(View.GONE);
		sideBar.setVisibility(View.VISIBLE);
		// Local-only mode is decided after initViews but before the first filterMembers, so the
		// list that was passed in is not replaced.
		if(this.users != null && groupInfo == null && this.groupId == null && !this.selectMode)
		{
			this.titleBar.setVisibility(View.GONE);
			localOnly = true;
		}

		filterMembers("");
		if (groupId != null) {
			// The group id is handed to the host activity.
			activity.setGroupId(groupId);
		}
		return this.contentView;
	}
	/**
	 * Slides a panel by animating its LinearLayout bottom margin between 0 (fully shown) and minus
	 * its measured height (pulled out of view). The margin at construction sets the direction: 0
	 * means collapse and any other value means expand. Creating one also records the target as
	 * expandedView.
	 */
	public class ExpandAnimation extends Animation
    {
        private static final String TAG = "ExpandAnimation";

        private int startBottomMargin; 
        private int endBottomMargin; 
 
        private LinearLayout.LayoutParams layoutParams;
        private boolean hideOnEnd = false;
        private boolean ended = false;
        private View target;
        public ExpandAnimation(View target, int duration)
        {
            setDuration(duration);
            this.target = target;
            
            layoutParams = (LinearLayout.LayoutParams) target.getLayoutParams();
            int margin = layoutParams.bottomMargin;
            
            hideOnEnd = margin == 0;
            
            startBottomMargin = margin;
            
            target.measure(0, 0);
            // For a 120 px panel, a margin of 0 gives an end of -120 and a margin of -120 gives an
            // end of 0. When collapsing, at interpolated time 0.5 the margin is 0 + (-120 - 0) *
            // 0.5 = -60.
            endBottomMargin =  startBottomMargin == 0? 0 - target.getMeasuredHeight() : 0;
            // The panel is made visible first so an opening panel can be seen sliding in. A
            // collapsing panel is hidden again at the end.
            target.setVisibility(View.VISIBLE);
            expandedView = (RelativeLayout)target;
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            if (interpolatedTime < 1.0f) {
            	layoutParams.bottomMargin = startBottomMargin
                        + (int) ((endBottomMargin - startBottomMargin) * interpolatedTime);
                Log.i(TAG, "mViewLayoutParams.bottomMargin =" + layoutParams.bottomMargin);
            	target.requestLayout();
                
            } else {
            	// The final frame can be applied more than once at time 1, so ended makes the last
            	// margin set and the hiding run only once.
            	if(!ended){
            		layoutParams.bottomMargin = endBottomMargin;
            		target.requestLayout();
	                if(hideOnEnd)
	                {
	                	target.setVisibility(View.GONE);
	                }
	                ended = true;
            	}
            }
        }
        
    }
	/**
	 * The panel of the most recently created ExpandAnimation. toggleExpand collapses it before a
	 * different row can open.
	 */
	private RelativeLayout expandedView;
	private GroupInfoContent.GroupUser expandedUser;
	
	/**
	 * Both stay -1 until the first scroll callback.
	 */
	private int firstVisible = -1;
	private int lastVisible = -1;

	/**
	 * what=1 shows the letter hint and schedules a what=0 hide one second later. Each newer letter
	 * cancels the pending hide, so the hint stays up for a second after the last letter touched.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (what == 0) {
				sideBarHint.setVisibility(View.INVISIBLE);
			}
			else if (what == 1) {
				//收到显示的消息msg.what==1，则立即删除已有的消息，也就是不会启动msg.what==0的那个消息，重新启动一个新的消息。
				removeMessages(0) ;
				String s = (String) msg.obj;
				sideBarHint.setText(s);
				sideBarHint.setVisibility(View.VISIBLE);
				//1000毫秒后隐藏
				messageHandler.sendEmptyMessageDelayed(0, 1000) ;
			}
		}
	};
	
    /**
     * Sends a vote with one action for the entry's task and user while a submitting dialog shows.
     * On success with data, it stores and dispatches the returned chat message under "p2p_" plus
     * its target, records the vote on the entry and rebinds the holder so the icons switch to the
     * voted state. A toast reports success or failure either way.
     */
    private class VoteTask extends AsyncTask {
        private String action;
        private WorksInOneDayContent works;
        private MemberListAdapter.ViewHolder holder;
        
        private ChatOperateContent result;

        public VoteTask(String action,WorksInOneDayContent works,MemberListAdapter.ViewHolder holder) {
            this.action = action;
            this.works = works;
            this.holder = holder;
        }

        @Override
        protected Object doInBackground(Object... params) {
            this.result = GroupApi.voteTask(works.getTask_id(), this.action,
                    works.getUser_id());
            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            activity.dismissProgressDialog();
            if (GroupsHelper.checkResponse(result, activity, false)) {
                if(result.getData()!=null){
                    GroupDataService.getInstance()
                            .saveAndDispatchChat("p2p_"
                                    + result.getData().getP2p_msg().getTarget(),
                                    result.getData().getP2p_msg());
                    // Recording the action on the entry lets later rebinds of this row in
                    // getUserView show the vote as already made.
                    works.setVote_click_type(action);
                    GroupMemberFragment.this.bindVoteButtons(holder, works);
                    
                }
                GroupsHelper.showToast("提交成功",
                        10);

            } else {
                GroupsHelper.showToast("提交失败",
                        10);
            }
            super.onPostExecute(object);
        }

        @Override
        protected void onPreExecute() {
            GroupsBaseActivity activity = GroupMemberFragment.this.activity;
			activity.showSubmittingDialog();
            super.onPreExecute();
        }

    }

}
