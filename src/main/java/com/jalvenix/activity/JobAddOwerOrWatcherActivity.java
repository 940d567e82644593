/*
 * Lets the user edit a job's owners and watchers (followers) and its visibility, then hand them
 * back to the calling activity. onCreate reads both member lists, the group id and the visibility
 * string from the launching Intent, binds the title bar and containers, and draws each list as a
 * five-column grid of avatars ending in an add cell. Tapping a member offers removal from its
 * list; tapping an add cell opens a group-user picker whose result replaces a whole list in
 * onActivityResult. The confirm button packs the lists and visibility into a result Intent with
 * result code 3 and finishes. The back or left title button leave the cancelled result set in
 * onCreate.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * Keeps the edited lists and visibility in fields, and every change redraws the matching grid from
 * those fields.
 */
public class JobAddOwerOrWatcherActivity extends GroupsBaseActivity {
	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleLeftText;
	private TextView titleRightText;
	
	private RelativeLayout ownerContainer;
	private RelativeLayout watcherContainer;
	private RelativeLayout visibilityContainer;
	private ImageView visibilityImage;
	
	private String groupId;
	/**
	 * Removals mutate this list in place, while a picker result replaces it with a new list;
	 * onCreate makes sure it is never null.
	 */
	private ArrayList<GroupUser> owners;
	private ArrayList<GroupUser> followers;
	/**
	 * The visibility toggle switches this between "group_all" and "owner_only".
	 */
	private String visibility;

	private static final int MEMBERS_PER_ROW = 5;
	/**
	 * Stays zero until onCreate derives it from the screen width, so grids drawn before that would
	 * have zero-sized cells.
	 */
	private int itemSize = 0;
	/**
	 * Extra cell height below the avatar; it is added to each row's height and each cell's height.
	 */
	private int itemPadding = GroupsHelper.dpToPx(30);


	private void refreshOwnerViews(){
		ownerContainer.removeAllViews();

		int number = owners.size();
		// one extra cell for the add button
		int rows = (number + 1) / MEMBERS_PER_ROW;
		if ((number + 1) % MEMBERS_PER_ROW != 0){
			rows += 1;
		}
		LinearLayout.LayoutParams containParams = (LinearLayout.LayoutParams)ownerContainer.getLayoutParams();
		// The container is sized by hand because its children are placed with absolute margins;
		// the extra 10dp leaves a bottom gap.
		containParams.height = rows * (itemSize + itemPadding) + GroupsHelper.dpToPx(10);
		ownerContainer.setLayoutParams(containParams);
		
		for (int i = 0; i < number; i++) {
			int column = i % MEMBERS_PER_ROW;
			int row = i / MEMBERS_PER_ROW;
			GroupUser user = owners.get(i);
			addMemberView(ownerContainer, user,column, row,true);
		}
		
		// The add cell takes grid index number, right after the last member: with 7 members it
		// lands at column 2, row 1.
		int column = number % MEMBERS_PER_ROW;
		int row = number / MEMBERS_PER_ROW;
		addAddButton(ownerContainer,column, row,true);
	}
	
	private void updateVisibilityView(){
		// With an empty group id the visibility row is hidden and its image is left unset.
		if (groupId.equals("")){
			visibilityContainer.setVisibility(View.GONE);
			return;
		}
		// "group_all" shows the disabled drawable and any other value shows the enabled one.
		if (visibility.equals("group_all")){
			visibilityImage.setImageResource(R.drawable.android_button_disable);
		} else {
			visibilityImage.setImageResource(R.drawable.android_button_enable);
		}
	}
	
	/**
	 * Same layout as refreshOwnerViews, but for followers in the watcher container, with the add
	 * cell and member taps in watcher mode.
	 */
	private void refreshWatcherViews(){
		watcherContainer.removeAllViews();

		int number = followers.size();
		// one extra cell for the add button
		int rows = (number + 1) / MEMBERS_PER_ROW;
		if ((number + 1) % MEMBERS_PER_ROW != 0){
			rows += 1;
		}
		LinearLayout.LayoutParams containParams = (LinearLayout.LayoutParams)watcherContainer.getLayoutParams();
		containParams.height = rows * (itemSize + itemPadding) + GroupsHelper.dpToPx(10);
		watcherContainer.setLayoutParams(containParams);
		
		
		for (int i = 0; i < number; i++) {
			int column = i % MEMBERS_PER_ROW;
			int row = i / MEMBERS_PER_ROW;
			GroupUser user = followers.get(i);
			addMemberView(watcherContainer, user,column, row,false);
		}
		
		int column = number % MEMBERS_PER_ROW;
		int row = number / MEMBERS_PER_ROW;
		addAddButton(watcherContainer,column, row,false);
	}
	
	/**
	 * Inflates the same item layout as a member, but shows a fixed new-avatar image and a label
	 * for the list it adds to.
	 */
	private void addAddButton(ViewGroup container, int column, int row, boolean owner){
		View view = this.getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null);
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		ImageView avatar = (ImageView)view.findViewById(R.id.member_avatar);
		avatar.setImageResource(R.drawable.avatar_new);
		TextView username = (TextView)view.findViewById(R.id.member_name);
		username.setTextColor(0xff555555);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)avatar.getLayoutParams();
		params.width = itemSize;
		params.height = itemSize;
		avatar.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(itemSize, itemSize + itemPadding);
		// Each column adds one cell width plus a 10dp gap, with one extra leading gap: column 2
		// sits at 2 * itemSize + 30dp.
		params.leftMargin = column * itemSize + GroupsHelper.dpToPx(10) * (column + 1);
		// Rows are spaced by itemSize plus 30dp, which matches itemPadding.
		params.topMargin = row * itemSize + GroupsHelper.dpToPx(30) * row;
		container.addView(view, params);
		
		// Opens the picker with the current owners (request code 5) or followers (request code
		// 11), the group id and the current visibility.
		if (owner) {
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openSelectGroupUserWithJob(JobAddOwerOrWatcherActivity.this, 5,
							groupId,"","",visibility,"","","","","","","","",owners);
				}
			});
			username.setText("责任人");
		} else {
			username.setText("关注人");
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openSelectGroupUserWithJob(JobAddOwerOrWatcherActivity.this, 11,
							groupId,"","",visibility,"","","","","","","","",followers);
				}
			});
		}
		
	}
	
	/**
	 * Draws one member cell at the given grid position and sizes its avatar to itemSize.
	 */
	private void addMemberView(ViewGroup container, 
			final GroupUser user, int column, int row, final boolean isOwner){
		View view = this.getLayoutInflater().inflate(R.layout.listarray_organization_member_item, null);
		ImageView avatar = (ImageView)view.findViewById(R.id.member_avatar);
		TextView username = (TextView)view.findViewById(R.id.member_name);
		username.setTextColor(0xff555555);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)avatar.getLayoutParams();
		params.width = itemSize;
		params.height = itemSize;
		avatar.setLayoutParams(params);
		
		// Loads the avatar from user.getAvatar() into the cell, passing a default avatar bitmap
		// and the shared imageCache.
		ImageLoader.getInstance().displayDisk(
				user.getAvatar(), avatar,
				DefaultBitmaps.getAvatarNull(), imageCache);
		username.setText(user.getNickname());
		
		params = new RelativeLayout.LayoutParams(itemSize, itemSize + itemPadding);
		params.leftMargin = column * itemSize + GroupsHelper.dpToPx(10) * (column + 1);
		params.topMargin = row * itemSize + GroupsHelper.dpToPx(30) * row;
		container.addView(view, params);
		
		// user and isOwner are captured, so the dialog removes this exact user from the list it
		// was drawn from.
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRemoveDialog(user, isOwner);
			}
		});
	}
	
	/**
	 * Only sets the result; the confirm button calls finish right after so the caller receives it.
	 */
	private void sendResult(){
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY", owners);
		intent.putParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY", followers);
		intent.putExtra("INTENT_JOB_VISIBLE_KEY", visibility);
		JobAddOwerOrWatcherActivity.this.setResult(3, intent);
	}
	
	private void initViews(){
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The result must be set before finish, or the caller would get the cancelled
				// result from onCreate.
				sendResult();
				finish();
			}
		});
		
		titleLeftText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleLeftText.setText("指定责任人");
		titleRightText = (TextView)findViewById(R.id.groups_titlebar_right_text);
		titleRightText.setText("确定");
		
		ownerContainer = (RelativeLayout)findViewById(R.id.task_owner_root);
		watcherContainer = (RelativeLayout)findViewById(R.id.task_watcher_root);
		visibilityContainer = (RelativeLayout)findViewById(R.id.task_visible_root);
		visibilityImage = (ImageView)findViewById(R.id.task_visible_img);
		// Each tap flips visibility and repaints the image; the value goes back to the caller only
		// through sendResult.
		visibilityImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any value other than "group_all", including "owner_only", becomes "group_all".
				String newVisibility = visibility.equals("group_all") ? 
						"owner_only" : "group_all";
				visibility = newVisibility;
				updateVisibilityView();
			}
		});
	}
	
	/**
	 * Builds a two-item dialog: a remove label for the user's list, then a cancel label.
	 */
	public void showRemoveDialog(final GroupUser user, final boolean isOwner){
		ArrayList<String> operatorList = new ArrayList<String>();
		if (isOwner) {
			operatorList.add("从责任人中移除");
		} else {
			operatorList.add("从关注人中移除");
		}
		operatorList.add("取消");
		
		final CharSequence[] items = new CharSequence[operatorList.size()];
		operatorList.toArray(items);
		AlertDialog.Builder removeDialogBuilder = DialogHelper.createTitledDialog(this,"");
		removeDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Matches on label text, so these strings must equal the ones added above; the
				// cancel item matches neither and only closes the dialog.
				CharSequence item = items[which];
				if (item.equals("从责任人中移除")){
					// ArrayList.remove(Object) drops the first element equal to user under
					// GroupUser.equals; the grid is then redrawn so rows and height shrink.
					owners.remove(user);
					refreshOwnerViews();
				} else if (item.equals("从关注人中移除")){
					followers.remove(user);
					refreshWatcherViews();
				}
			}
		});
		AlertDialog removeDialog = removeDialogBuilder.create();
		removeDialog.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 3){
			ArrayList<GroupUser> owners_temp = 
					data.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
			if(owners_temp != null) {
				owners = owners_temp;
				refreshOwnerViews();
			}
		} else if (resultCode == 48){
			ArrayList<GroupUser> followers_temp = 
					data.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
			if(followers_temp != null) {
				followers = followers_temp;
				refreshWatcherViews();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_add_owner_and_watcher);

		Intent intent = this.getIntent();
		groupId = intent.getStringExtra("INTENT_GROUP_ID_KEY");
		owners = intent.getParcelableArrayListExtra("INTENT_JOB_OWNERS_KEY");
		visibility = intent.getStringExtra("INTENT_JOB_VISIBLE_KEY");
		// Absent extras become empty lists, so size() and the grid loops work and the grids show
		// only the add cell.
		if (owners == null){
			owners = new ArrayList<GroupUser>();
		}
		followers = intent.getParcelableArrayListExtra("INTENT_JOB_FOLLOWERS_KEY");
		if (followers == null){
			followers = new ArrayList<GroupUser>();
		}
		
		initViews();
		
		// Cells take a fifth of the width returned by getScreenWidth: 1000 px gives itemSize 200.
		int screenWidth = GroupsHelper.getScreenWidth(this, 60);
		itemSize = screenWidth / MEMBERS_PER_ROW;
		// Must follow initViews, which binds the containers, and the itemSize assignment, which
		// sizes every cell.
		refreshOwnerViews();
		refreshWatcherViews();
		updateVisibilityView();
		
		// Result RESULT_CANCELED with no data stays in place unless the confirm button calls sendResult. So
		// leaving by back or by the left title button returns RESULT_CANCELED.
		this.setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCurrentUserChanged(boolean isNewUserLogin) {
	}

	/**
	 * True when any owner's user id equals the logged-in user's id; with no owners it returns
	 * false.
	 */
	public boolean isCurrentUserOwner(){
		if (owners != null) {
			for (GroupUser user:owners) {
				if (user.getUser_id().equals(GroupsBaseActivity.currentUser.getId())) {
					return true;
				}
			}
		}
		return false;
	}
}
