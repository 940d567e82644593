/*
 * Shows a user's tasks as a sectioned list, grouped under date headers by days left to the
 * deadline, with each row built from one of three layouts (text, voice, picture). setData copies
 * the tasks into allItems, and refreshList filters them, rebuilds the sections and fills
 * visibleItems. The row binders then draw each task's owners as a grid of avatar tiles, followed
 * by an add-owner tile and a comment tile. Long-press and tile menus start network tasks. When a
 * task succeeds, its callback changes the local item or allItems and calls refreshList again, so
 * the list matches the server's answer.
 */
package com.jalvenix.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.JobListContent.JobItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.TaskCompleter;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sectioned task adapter. Headers come from SectionedAdapter, rows come from getChildView, and a
 * long press on any row opens showItemMenu.
 */
public class TaskListAdapter2 extends SectionedAdapter implements AdapterView.OnItemLongClickListener {
	
	private GroupsBaseActivity activity;
	/**
	 * The full list from the last non-null setData call. Deleting a task removes it here so the
	 * next refreshList drops it.
	 */
	private ArrayList<JobItemContent> allItems = new ArrayList<JobItemContent>();
	/**
	 * Items that passed the filter, in allItems order. This list supplies the id list and start
	 * index handed to the job detail screen.
	 */
	private ArrayList<JobItemContent> visibleItems = new ArrayList<JobItemContent>();
	/**
	 * Read once in the constructor, so a later user change is not seen by this adapter.
	 */
	private UserProfile  currentUser;
	private OnTaskDeletedListener taskDeletedListener;
	
	/**
	 * These values are returned from getItemViewType. Android needs them in the range 0 to
	 * getViewTypeCount()-1, and the largest value here is 4.
	 */
	private static final int TYPE_TEXT = 1;
	private static final int TYPE_VOICE = 2;
	private static final int TYPE_PICTURE = 3;
	private static final int TYPE_SECTION = 4;
	private static final int VIEW_TYPE_COUNT =5;

	/**
	 * When true, refreshList filters items through shouldShow, and a row click passes the current
	 * user's nickname to the detail screen.
	 */
	private boolean showOwnerName = true;
	
	public interface OnTaskDeletedListener{
		void onTaskDeleted(JobItemContent job);
	}
	
	/**
	 * The listener may be null. The delete callback checks for null before calling it.
	 */
	public TaskListAdapter2(GroupsBaseActivity activity,boolean showOwnerName,OnTaskDeletedListener listener) {
		super();
		this.activity = activity;
		currentUser = UserSession.getCurrentUser();
		taskDeletedListener = listener;
		this.showOwnerName = showOwnerName;
	}

	/**
	 * Picks the row binder by view type and passes convertView along. That recycled view was built
	 * for the same type, so its tag holds a matching TaskViewHolder. Section types return null
	 * here and are drawn by getSectionView.
	 */
	@Override
	public View getChildView(int position, View convertView) {
		int type = getItemViewType(position);
		JobItemContent item = (JobItemContent)getItem(position);
		if(type ==TYPE_TEXT){
			return getTextView(item,convertView,position);
		}else if(type == TYPE_VOICE){
			return getVoiceView(item,convertView,position);
		}else if(type == TYPE_PICTURE){
			return getPictureView(item,convertView,position);
		}
		return null;
	}
	
	@Override
	public int getChildViewType(Object item) {
		// Section placeholders arrive as Integer objects. Every other item is treated as a
		// JobItemContent.
		if(item instanceof Integer){
			return TYPE_SECTION;
		}
		JobItemContent job = (JobItemContent)item;
		// Any non-empty text wins. A task with text and an audio attachment still gets the text
		// layout.
		if(!job.getContent().equals("")){
			return TYPE_TEXT;
		}
		ArrayList<String> resource = job.getResource();
		if(resource==null||resource.isEmpty()){
			return TYPE_TEXT;
		}else{
			// Only the first resource decides between the voice and picture layouts.
			// getPictureView relies on this to read resource.get(0) without a bounds check.
			boolean isVoice = GroupsHelper.isAudioFile(resource.get(0));
			if(isVoice){
				return TYPE_VOICE;
			}else{
				return TYPE_PICTURE;
			}
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View getSectionView(int position, View convertView) {
		// Inflates a new header on every call and ignores convertView, so header views are never
		// reused.
		convertView = activity.getLayoutInflater().inflate(R.layout.home_task_section_header_listarray, null);
		Section section = (Section)getItem(position);
		TextView text = (TextView)convertView.findViewById(R.id.task_section_text);
		text.setText(section.getTitle());
		return convertView;
	}

	/**
	 * Caches the child views of one row. Each layout fills only its own extra field (picView,
	 * voiceIcon or contentText) and leaves the others null.
	 */
	public class TaskViewHolder{
		RelativeLayout taskRoot;
		ImageView priorityIcon;
		TextView timeText;
		
		RelativeLayout infoRoot;
		RelativeLayout peopleRoot;
		
		ImageView picView;
		ImageView voiceIcon;
		TextView contentText;
	}
	
	/**
	 * Finds the views that all three row layouts share. The caller then finds its own
	 * type-specific view.
	 */
	public void findTaskViews(TaskViewHolder holder,View convertView) {
		holder.taskRoot = (RelativeLayout)convertView.findViewById(R.id.task_root);
		holder.priorityIcon = (ImageView)convertView.findViewById(R.id.task_priority_icon);
		holder.timeText = (TextView)convertView.findViewById(R.id.task_time);
		
		holder.infoRoot = (RelativeLayout)convertView.findViewById(R.id.task_info_root);
		holder.peopleRoot = (RelativeLayout)convertView.findViewById(R.id.task_people_root);
	}

	public class SectionHolder{
		TextView titleText;
		RelativeLayout rootLayout;
		LinearLayout listLayout;
	}
	
	/**
	 * Builds a header title from a day offset. 0 gives "today" plus the date label and 1 gives
	 * "tomorrow" plus the label. Expired tasks are counted as 0 days by refreshList, so they also
	 * fall under "today".
	 */
	public String formatDateTitle(int days) {
		String result = "";
		if(days==0){
			result = "今天 "+GroupsHelper.getDateLabel(0);
		}else if(days==1){
			result = "明天 "+GroupsHelper.getDateLabel(1);
		}else{
			result = GroupsHelper.getDateLabel(days);
		}
		return result;
	}
	
	public View getPictureView(JobItemContent item,View convertView,int position) {
		TaskViewHolder holder;
		// A null convertView means nothing can be reused. The layout is inflated once and its
		// holder stored in the tag, and later calls only rebind.
		if(convertView==null){
			holder = new TaskViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.task_pic_with_owner_listarray, null);
			findTaskViews(holder, convertView);
			holder.picView = (ImageView)convertView.findViewById(R.id.task_pic);
			convertView.setTag(holder);
		}else{
			holder = (TaskViewHolder)convertView.getTag();
		}
		bindViewHolder(holder,item,position);
		ArrayList<String> resource = item.getResource();
		// getChildViewType sends an item here only when its resource list is non-empty, so index 0
		// exists.
		String logo = resource.get(0);
		//文件路径
		ImageLoader.getInstance().displayDisk(logo, holder.picView, DefaultBitmaps.getTransparent(), activity.imageCache);
		return convertView;
	}

	/**
	 * Linear search by user id that returns the first match. A null or empty list returns null.
	 */
	public GroupInfoContent.GroupUser findOwner(String userId,ArrayList<GroupInfoContent.GroupUser>owners){
		if(owners==null || owners.isEmpty()){
			return null;
		}
		for(int i=0;i<owners.size();i++){
			if(owners.get(i).getUser_id().equals(userId)){
				return owners.get(i);
			}
		}
		return null;
	}
	
	public View getTextView(JobItemContent item,View convertView,int position) {
		TaskViewHolder holder;
		if(convertView==null){
			holder = new TaskViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.task_text_with_owner_listarray, null);
			findTaskViews(holder, convertView);
			holder.contentText = (TextView)convertView.findViewById(R.id.task_content);
			convertView.setTag(holder);
		}else{
			holder = (TaskViewHolder)convertView.getTag();
		}
		bindViewHolder(holder,item,position);
		// This text layout is also used when content is empty and there are no resources, and then
		// it shows "[attachment]".
		if(item.getContent().equals("")){
			holder.contentText.setText("[附件]");
		}else{
			holder.contentText.setText(item.getContent());
		}
		return convertView;
	}
	
	public View getVoiceView(JobItemContent item,View convertView,int position){
		TaskViewHolder holder;
		if(convertView==null){
			holder = new TaskViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.task_voice_with_owner_listarray, null);
			findTaskViews(holder, convertView);
			holder.voiceIcon = (ImageView)convertView.findViewById(R.id.task_voice_icon);
			convertView.setTag(holder);
		}else{
			holder = (TaskViewHolder)convertView.getTag();
		}
		bindViewHolder(holder,item,position);
		return convertView;
	}

	/**
	 * Binds the parts every row layout shares: click handlers, priority icon, deadline text and
	 * colour, and the owner grid. It runs on every bind because recycled views still carry the
	 * previous item's listeners and colours.
	 */
	private void bindViewHolder(TaskViewHolder holder, final JobItemContent item,final int position) {
		holder.taskRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ArrayList<String> jobIids = new ArrayList<String>();
				for(JobItemContent jobItem:visibleItems){
					jobIids.add(jobItem.getId());
				}
				// The detail screen gets the ids of all visible tasks plus this task's position,
				// so it can page through the same filtered set.
				String ownerName = showOwnerName ? currentUser.getNickname() : "";
				ActivityLauncher.openJobDetailWithIndex(activity, ownerName,indexOfVisible(item) , jobIids);
			}
		});
		holder.taskRoot.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				showItemMenu(item);
				// Returning true consumes the long click so no click follows it.
				return true;
			}
		});
		// The deadline colour is set in both branches so a recycled row never keeps the expired
		// colour from an earlier item.
		holder.priorityIcon.setImageResource(GroupsHelper.getPriorityIcon(item.getLevel()));
		holder.timeText.setText(GroupsHelper.getDeadlineText(item));
		if(item.getStatu().equals("1-expire")){
			holder.timeText.setTextColor(0xFFEAAD9B);
		}else{
			holder.timeText.setTextColor(0xFFCDCDCD);
		}
		// getDeadlineText returns empty for tasks without a deadline, and this replaces it with
		// "no deadline".
		if(holder.timeText.getText().toString().equals("")){
			holder.timeText.setText("无截止日期");
		}
		layoutOwners(holder,item);
	}

	/**
	 * Compares by reference, so only the same instance matches. If the item is not found, the
	 * index falls back to 0.
	 */
	private int indexOfVisible(JobItemContent item){
		for(int i=0;i<visibleItems.size();i++){
			JobItemContent job = visibleItems.get(i);
			if(job==item){
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Lays out the owner tiles, then the add-owner tile, then the comment tile, in a grid with
	 * seat columns. Owner views left from a recycled row are reused by index. The two button tiles
	 * are inflated again each time.
	 */
	private void layoutOwners(TaskViewHolder holder, JobItemContent item) {
		ArrayList<GroupUser> owners = item.getOwners();
		int count = owners==null ? 0 : owners.size();
		int screenW = GroupsHelper.getScreenWidth(activity, 40);
		int ownerW = GroupsHelper.dpToPx(70);
		// Columns per row. For example, if getScreenWidth returns 1000 and dpToPx(70) returns 210,
		// seat is 4.
		int seat = screenW/ownerW;
		
		// The two extra slots are the add-owner and comment tiles. Rows are rounded up: with 5
		// owners, 7 slots across 4 seats gives 1 full row plus a remainder, so 2 rows of 90dp.
		int layoutCount = count + 1 + 1;
		int line = layoutCount/seat;
		if(layoutCount%seat != 0){
			line+=1;
		}
		LayoutParams layoutParams = (LayoutParams)holder.peopleRoot.getLayoutParams();
		layoutParams.height = line*GroupsHelper.dpToPx(90);
		holder.peopleRoot.setLayoutParams(layoutParams);
		
		int childCount = holder.peopleRoot.getChildCount();
		// The old row held its owner views followed by two button tiles. If it had more owners
		// than needed, everything from index count onward goes. For example, 5 children and 1
		// owner removes the 4 views from index 1.
		if(childCount-1>count){
			holder.peopleRoot.removeViews(count, childCount-count);
		}else if(childCount>0){
			// Otherwise only the trailing two buttons are removed. For example, 5 children and 4
			// owners removes indices 3 and 4. The three owner views left are rebound and a fourth
			// is appended.
			holder.peopleRoot.removeViews(childCount-2, 2);
		}
		
		// Tile i sits in column i%seat and row i/seat. With seat 4, owner 5 goes to column 1 of
		// row 1.
		for(int i=0;i<count;i++){
			GroupUser groupUser = owners.get(i);
			int left = i%seat;
			int top = i/seat;
			addOwnerView(holder.peopleRoot, groupUser,item,i, left, top);
		}
		
		// The add tile takes the slot right after the last owner, and the comment tile takes the
		// next one.
		int addLeft = count%seat;
		int addTop = count/seat;
		addAddOwnerButton(holder.peopleRoot, addLeft, addTop,item);
		
		int commentLeft = (count+1)%seat;
		int commentTop = (count+1)/seat;
		addCommentButton(holder.peopleRoot,commentLeft,commentTop,item);
	}
	
	/**
	 * Same reuse rule and placement as addOwnerView, but there is no task. The tile always hides
	 * the mask and status icon, and its menu gets a null item, so it can only offer messaging and
	 * the task list.
	 */
	private void addPersonView(ViewGroup parent,final GroupInfoContent.GroupUser groupUser, int index,int left,int top){
		boolean needAdd = false;
		View convertView = null;
		// Reuses the child already at this index, if any, instead of inflating a new one.
		if(parent.getChildAt(index)!=null){
			convertView = parent.getChildAt(index);
		}else{
			needAdd = true;
			convertView = activity.getLayoutInflater().inflate(R.layout.job_detail_person_item, null);
		}
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPersonMenu(null,groupUser);
			}
		});
		ImageView head = (ImageView)convertView.findViewById(R.id.job_detail_person_image);
		RelativeLayout headMask = (RelativeLayout)convertView.findViewById(R.id.job_detail_person_mask);
		ImageView state = (ImageView)convertView.findViewById(R.id.job_detail_person_state_image);
		TextView name = (TextView)convertView.findViewById(R.id.job_detail_person_name);
		
		
		ImageLoader.getInstance().displayDisk(groupUser.getAvatar(),head,DefaultBitmaps.getAvatarNull(),activity.imageCache);
		name.setText(groupUser.getNickname());
		headMask.setVisibility(View.INVISIBLE);
		state.setVisibility(View.GONE);
		
		// The left margin adds a 4dp gap before each column. Column 2 is 140dp of tiles plus 12dp
		// of gaps, which is 152dp.
		LayoutParams layoutParams = new LayoutParams(GroupsHelper.dpToPx(70), GroupsHelper.dpToPx(90));
		layoutParams.leftMargin = (GroupsHelper.dpToPx(70)*left+GroupsHelper.dpToPx(4)*(left+1));
		layoutParams.topMargin = GroupsHelper.dpToPx(90)*top;
		// Layout params are applied only when a view is added. A reused child keeps its old
		// params, which match because the position comes from the same index.
		if(needAdd){
			parent.addView(convertView, layoutParams);
		}
	}
	
	/**
	 * Inflates a new add-owner tile on each call. layoutOwners removes the previous one first.
	 */
	private void addAddOwnerButton(ViewGroup parent,int left,int top, final JobItemContent item){
		View view = activity.getLayoutInflater().inflate(R.layout.job_detail_person_add_item, null);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = item.getContent();
				ArrayList<String> resource = item.getResource();
				// The audio check runs here but its result is not used.
				if(content.equals("")&&resource!=null&&resource.size()!=0){
					GroupsHelper.isAudioFile(resource.get(0));
				}
				// Opens the owner picker with mode 5, the task's group, cycle and visibility
				// settings, its current owners, and "1" or "0" flags for whether the user is an
				// owner or has edit rights.
				ActivityLauncher.openChooseOrganizationFull(activity, 5, item.getFrom_group_id(), item.getId(), item.getIs_cycle(), item.getVisible(),
						"", "", "", "", "", item.checkIsOwner()?"1":"0", item.checkEditRight()?"1":"0", "", item.getOwners());
			}
		});
		LayoutParams layoutParams = new LayoutParams(GroupsHelper.dpToPx(70), GroupsHelper.dpToPx(90));
		layoutParams.leftMargin = GroupsHelper.dpToPx(70)*left+GroupsHelper.dpToPx(4)*(left+1);
		layoutParams.topMargin = GroupsHelper.dpToPx(90)*top;
		parent.addView(view, layoutParams);
	}
	
	/**
	 * Reuses the child at index when there is one, so a recycled row keeps its inflated tiles. The
	 * click handler and contents are replaced every time so they follow the new item.
	 */
	private void addOwnerView(ViewGroup parent,final GroupUser owner,final JobItemContent item, int index,int left,int top){
		boolean needAdd = false;
		View convertView = null;
		if(parent.getChildAt(index)!=null){
			convertView = parent.getChildAt(index);
		}else{
			needAdd = true;
			convertView = activity.getLayoutInflater().inflate(R.layout.job_detail_person_item, null);
		}
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPersonMenu(item, owner);
			}
		});
		ImageView head = (ImageView)convertView.findViewById(R.id.job_detail_person_image);
		RelativeLayout headMask = (RelativeLayout)convertView.findViewById(R.id.job_detail_person_mask);
		ImageView state = (ImageView)convertView.findViewById(R.id.job_detail_person_state_image);
		TextView name = (TextView)convertView.findViewById(R.id.job_detail_person_name);
		
		ImageLoader.getInstance().displayDisk(owner.getAvatar(),head,DefaultBitmaps.getAvatarNull(),activity.imageCache);
		name.setText(owner.getNickname());
		// Owner states: "5-complete" shows the completed badge, "4-not_accept" shows the mask with
		// no badge, and any other status shows the in-progress badge.
		if(owner.getStatu().equals("5-complete")){
			headMask.setVisibility(View.INVISIBLE);
			state.setVisibility(View.VISIBLE);
			state.setImageResource(R.drawable.groups_job_completed_icon);
		}else if(owner.getStatu().equals("4-not_accept")){
			headMask.setVisibility(View.VISIBLE);
			state.setVisibility(View.GONE);
		}else{
			headMask.setVisibility(View.INVISIBLE);
			state.setVisibility(View.VISIBLE);
			state.setImageResource(R.drawable.groups_job_processing_icon);
		}
		
		LayoutParams layoutParams = new LayoutParams(GroupsHelper.dpToPx(70), GroupsHelper.dpToPx(90));
		layoutParams.leftMargin = (GroupsHelper.dpToPx(70)*left+GroupsHelper.dpToPx(4)*(left+1));
		layoutParams.topMargin = GroupsHelper.dpToPx(90)*top;
		if(needAdd){
			parent.addView(convertView, layoutParams);
		}
	}
	
	/**
	 * Inflates a new comment tile that opens the comment dialog for this task's id.
	 */
	private void addCommentButton(ViewGroup parent,int left,int top, final JobItemContent item ){
		View view = activity.getLayoutInflater().inflate(R.layout.job_detail_comment_add_item, null);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCommentDialog(item.getId());
			}
		});
		LayoutParams layoutParams = new LayoutParams(GroupsHelper.dpToPx(70), GroupsHelper.dpToPx(90));
		layoutParams.leftMargin = (GroupsHelper.dpToPx(70)*left+GroupsHelper.dpToPx(4)*(left+1));
		layoutParams.topMargin = GroupsHelper.dpToPx(90)*top;
		parent.addView(view, layoutParams);
	}
	
	/**
	 * A null argument is ignored and keeps the current list. Otherwise the list's contents are
	 * copied into allItems and the sections are rebuilt.
	 */
	public void setData(ArrayList<JobItemContent> items){
		if(items!=null){
			allItems.clear();
			allItems.addAll(items);
			refreshList();
		}
	}

	/**
	 * Rebuilds the sections from allItems. Expired tasks count as day 0, dated tasks are grouped
	 * by days to their end date, and undated tasks are collected into one "no deadline" section
	 * added last. A new section opens whenever the day count differs from the previous item's, so
	 * only consecutive items with the same day count share a header.
	 */
	private void refreshList() {
		clearSections();
		visibleItems.clear();
		ArrayList<JobItemContent> itemsNoTime = new ArrayList<JobItemContent>();
		// Starts at a value getDaysToDate should not return, so the first dated item always opens
		// a section.
		int lastDays = Integer.MIN_VALUE;
		ArrayList<JobItemContent> items = null;
		for(JobItemContent item:allItems){
			if (showOwnerName) {
				boolean needShow = shouldShow(item);
				if(!needShow){
					continue;
				}
			}
			int days = 0;
			// Expired tasks skip the end-date check and join the day-0 group.
			if(item.isJobExired()){
				days = 0;
			}else{
				String endTime = item.getEnd_date_normal();
				if(endTime==null||endTime.equals("")){
					itemsNoTime.add(item);
					visibleItems.add(item);
					continue;
				}else{
					days = GroupsHelper.getDaysToDate(endTime);
				}
			}

			// Each section owns its own items list. Later items with the same day are appended to
			// the list already passed to addSection.
			if(days != lastDays){
				lastDays = days;
				items = new ArrayList<JobItemContent>();
				items.add(item);
				visibleItems.add(item);
				addSection(formatDateTitle(lastDays), items, null);
			}else{
				items.add(item);
				visibleItems.add(item);
			}
		}
		// The undated section is added only when it has items, and it always comes after every
		// dated section.
		if(!itemsNoTime.isEmpty()){
			addSection("无截止日期", itemsNoTime, null);
		}
		notifyDataSetChanged();
	}

	/**
	 * Decides which tasks pass the filter when showOwnerName is true. A task is hidden once it has
	 * owners and all of them have completed. Otherwise it is shown when the current user is either
	 * not an owner or has already completed, and in addition created it or isMyAddOwnerJob holds.
	 */
	public boolean shouldShow(JobItemContent item){
		//第一显示条件，当总任务未完成
		boolean ownersComplete = hasOwnersAllComplete(item);
		if(!ownersComplete){
			// A task with no owners counts as not all complete and reaches this point. If the
			// current user created it, findOwner returns null and the task is shown.
			if(item.getUser_id().equals(currentUser.getId())){
				GroupUser selfOwner = item.findOwner(currentUser.getId());
				if(selfOwner==null || selfOwner.getStatu().equals("5-complete")){
					return true;
				}
			}else if(item.getOwners()!=null){
				GroupUser selfOwner = item.findOwner(currentUser.getId());
				if((selfOwner==null || selfOwner.getStatu().equals("5-complete"))
					&& item.isMyAddOwnerJob()){
					return true;
				}
			}
		}
		return false;
	}
	
	// true only when there is at least one owner and every owner has completed
	private boolean hasOwnersAllComplete(JobItemContent item){
		ArrayList<GroupUser> owners = item.getOwners();
		if(owners!=null && !item.getOwners().isEmpty()){
			for(GroupUser owner:item.getOwners()){
				if(!owner.getStatu().equals("5-complete")){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// true when the item or its owner list is missing, or every owner has completed
	private boolean areOwnersComplete(JobItemContent item){
		if(item!=null && item.getOwners()!=null){
			Iterator<GroupUser> iterator = item.getOwners().iterator();
			while(iterator.hasNext()){
				if(!iterator.next().getStatu().equals("5-complete")){
					return false;
				}
			}
			return true;
		}
		return true;
	}
	
	/**
	 * Changes only the local status of the current user's owner entry. The caller must call
	 * refreshList for the change to show.
	 */
	public void markOwnerComplete(JobItemContent item){
		GroupUser owner = item.findOwner(currentUser.getId());
		if(owner!=null){
			owner.setStatu("5-complete");
		}
	}
	
	/**
	 * Returns true only when userId is an owner whose status is not "5-complete". If the user is
	 * not an owner, it returns false.
	 */
	public boolean isOwnerIncomplete(JobItemContent item,String userId){
		GroupUser owner = item.findOwner(userId);
		if(owner!=null && !owner.getStatu().equals("5-complete")){
			return true;
		}
		return false;
	}

	
	/**
	 * Section rows are not JobItemContent and are ignored. Returning false lets the list continue
	 * its own long-click handling.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) {
		Object o = getItem(position);
		if(o instanceof JobItemContent){
			JobItemContent item = (JobItemContent)o;
			showItemMenu(item);
		}
		return false;
	}

	/**
	 * The menu opens only for an owner, the task creator, or a group member whose role is not 0.
	 * Anyone else gets no dialog. Options are built as label strings, and the click handler
	 * matches the chosen label against the same strings, so the text in both places must match
	 * exactly.
	 */
	@SuppressLint("NewApi")
	private void showItemMenu(final JobItemContent item) {
		ArrayList<String> array = new ArrayList<String>();
		final GroupUser owner = item.findOwner(currentUser.getId());
		GroupUser statusUser = GroupDataService.getInstance().findGroupUser(item.getFrom_group_id(), currentUser.getId());
		if(owner!=null || currentUser.getId().equals(item.getUser_id())|| (statusUser!=null && statusUser.getUser_role()!=0)){
			if(owner!=null){
				if(owner.getStatu().equals("5-complete")){
					// A completed owner is offered "mark as incomplete". Otherwise they get
					// "completed" and "remove myself from owners".
					array.add("标记为未完成");
				}else{
					array.add("已完成");
					array.add("把自己从责任人中移除");
				}
			}
			// Only a member with a non-zero role or the task's creator may delete the task.
			if((statusUser!=null && statusUser.getUser_role()!=0)||currentUser.getId().equals(item.getUser_id())){
				array.add("删除此任务");
			}
			array.add("取消");
		}else{
			return;
		}
		// The array is final so the click handler can map the index back to the chosen label.
		// "Cancel" matches no branch and only dismisses.
		final CharSequence[] items = array.toArray(new CharSequence[array.size()]);
		Dialog dialog = DialogHelper.createTitledDialog(activity, "").setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence ch = items[which];
						if(ch.equals("标记为未完成")){
							TaskSubmitTask.TaskSubmitListener listener = new TaskSubmitTask.TaskSubmitListener() {
								@Override
								public void onStart() {
								}

								@Override
								public void onFinished(GroupUser groupUser,boolean isOk) {
									if(isOk){
										// On success the list is rebuilt and the item is passed to
										// GroupDataService.
										refreshList();
										GroupDataService.getInstance().updateJob(item);
									}
								}
							};
							new TaskSubmitTask(activity, "6-not_complete", owner, "", item.getId(), "",listener).executeOnExecutor(NetTask.executor);
						}else if(ch.equals("删除此任务")){
							JobSubmitTask.ResultCallback resultListener = new JobSubmitTask.ResultCallback() {
								@Override
								public void onResult(String taskId, boolean resultOk) {
									if(resultOk){
										// Removing from allItems before refreshList keeps the
										// deleted task out of the rebuilt sections, and the
										// listener is told afterwards.
										allItems.remove(item);
										refreshList();
										if(taskDeletedListener!=null){
											taskDeletedListener.onTaskDeleted(item);
										}
									}
								}
							};
							new JobSubmitTask(activity, item.getId(), item.getIs_cycle(),resultListener).executeOnExecutor(NetTask.executor);
						}else if(ch.equals("已完成")){
							showCompleteConfirm(item);
						}else if(ch.equals("把自己从责任人中移除")){
							GroupUserTask.ResultListener listener = new GroupUserTask.ResultListener() {
								
								@Override
								public void onResult(GroupUser user,boolean isOk) {
									if(isOk){
										// Removes the user object returned by the task from this
										// item's owners, then rebuilds so the row redraws.
										item.getOwners().remove(user);
										refreshList();
									}
								}
							};
							new GroupUserTask(activity, owner, item.getId(), item.getIs_cycle(), listener).executeOnExecutor(NetTask.executor);
						}
					}
				}).setTitle("请选择").create();
		dialog.show();
	}
	
	/**
	 * An empty or whitespace-only entry shows a toast and sends nothing. Both buttons hide the
	 * keyboard first.
	 */
	public void showCommentDialog(final String taskId) {
		final View view = DialogHelper.createTextEntryView(activity);
		final EditText edit = (EditText) view.findViewById(R.id.dialog_edit);
		Dialog dialog = DialogHelper.createTitledDialog(activity, "请输入评论").setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GroupsHelper.hideKeyboard(activity, edit);
						String result = edit.getText().toString().trim();
						if (!result.equals("")) {
							CommentTask addTask = new CommentTask(result,taskId);
							addTask.executeOnExecutor(NetTask.executor);
							AnalyticsEvents.onEvent(activity,"ADD_TASK_COMMENT");
						} else {
							GroupsHelper.showToast("评论内容不能为空", 10);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GroupsHelper.hideKeyboard(activity, edit);
					}
				}).create();
		dialog.show();
		GroupsHelper.focusAndShowKeyboard(activity,edit);
	}
	
	/**
	 * Posts one comment. onPreExecute shows a progress dialog that cannot be cancelled,
	 * doInBackground calls the API, and onPostExecute closes the dialog and reports the result.
	 */
	public class CommentTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog = null;
		private BaseContent result = null;
		private String comment = "";
		private String taskId = "";

		CommentTask(String comment,String taskId) {
			this.comment = comment;
			this.taskId = taskId;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// If there is no user, result stays null and checkResponse in onPostExecute handles
			// that.
			if (currentUser != null) {
				result = GroupApi.addTaskCommentWithMentions(currentUser.getId(), currentUser.getToken(),comment, taskId,"task_comment","","","","",null);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// progressDialog is set in onPreExecute, which runs before this method.
			progressDialog.cancel();
			boolean resultOk = GroupsHelper.checkResponse(result, activity, false);
			if (resultOk) {
				GroupsHelper.showToast("评论成功", 10);
			}
			super.onPostExecute(aVoid);
		}

		@Override
		protected void onPreExecute() {
			progressDialog =DialogUtils.createTitledProgressDialog(activity, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Does nothing unless the current user is one of the task's owners.
	 */
	public void showCompleteConfirm(final JobItemContent item) {
		final GroupUser owner = item.findOwner(currentUser.getId());
		if(owner!=null){
			TaskSubmitTask.TaskSubmitListener listener = new TaskSubmitTask.TaskSubmitListener() {
				@Override
				public void onStart() {
				}
				
				@Override
				public void onFinished(GroupUser groupUser,boolean isOk) {
					if(isOk){
						// The local status is set first so refreshList re-filters with it. If
						// every owner is now complete, shouldShow hides the task.
						markOwnerComplete(item);
						refreshList();
					}
				}
			};
			new TaskCompleter(activity,item.getId(), owner, "",listener).complete();
		}
	}

	/**
	 * Menu for one person's tile. For a different user it offers a private message and viewing
	 * their tasks. When there is a task and the current user owns or created it, it also offers
	 * marking the person incomplete (if they have completed) or removing them (if not). Choices
	 * are matched by label, as in showItemMenu.
	 */
	public void showPersonMenu(final JobItemContent item,final GroupUser groupUser) {

		ArrayList<String> array = new ArrayList<String>();
		if (!currentUser.getId().equals(groupUser.getUser_id())) {
			array.add("发私信");
			array.add("查看TA的任务");
		}
		// item is null for tiles built by addPersonView, so those menus never get the status or
		// remove options.
		if(item!=null&&(item.findOwner(currentUser.getId())!=null
				||currentUser.getId().equals(item.getUser_id()))){
			if(groupUser.getStatu().equals("5-complete")){
				array.add("未完成此任务");
			}else{
				array.add("从责任人中移除");
			}
		}
		array.add("取消");
		final CharSequence[] items = array.toArray(new CharSequence[array.size()]);

		Dialog dialog = DialogHelper.createTitledDialog(activity, "").setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence ch = items[which];
						if(ch.equals("发私信")){
							if(groupUser.getUser_id().equals(currentUser.getId())){
								return;
							}
							ActivityLauncher.shareFileToP2pChat(activity,groupUser.getUser_id(), groupUser.getNickname(), groupUser.getAvatar(),null,"");
						}else if(ch.equals("查看TA的任务")){
							if(groupUser.getUser_id().equals(currentUser.getId())){
								return;
							}
							// The target's task list is opened by their user id with a "p2p_"
							// prefix.
							ActivityLauncher.openGroupTaskList(activity, "p2p_" + groupUser.getUser_id(), "", "");
						}else if(ch.equals("未完成此任务")){
							TaskSubmitTask.TaskSubmitListener listener = new TaskSubmitTask.TaskSubmitListener() {
								@Override
								public void onStart() {
								}
								
								@Override
								public void onFinished(GroupUser user,boolean isOk) {
									if(isOk){
										// On success the item's own status, not the person's owner
										// entry, is set to "6-not_complete" before rebuilding.
										item.setStatu("6-not_complete");
										refreshList();
										// The job is pushed to GroupDataService only when the
										// person changed is the current user.
										if(groupUser.getUser_id().equals(currentUser.getId())){
											GroupDataService.getInstance().updateJob(item);
										}
									}
								}
							};
							new TaskSubmitTask(activity, "6-not_complete", groupUser, "", item.getId(), "",listener).executeOnExecutor(NetTask.executor);
						}else if(ch.equals("从责任人中移除")){
							GroupUserTask.ResultListener listener = new GroupUserTask.ResultListener() {
								
								@Override
								public void onResult(GroupUser user,boolean isOk) {
									if(isOk){
										item.getOwners().remove(user);
										refreshList();
									}
								}
							};
							new GroupUserTask(activity, groupUser, item.getId(), item.getIs_cycle(), listener).executeOnExecutor(NetTask.executor);
						}
					}
				}).create();
		dialog.show();
	}
	
}
