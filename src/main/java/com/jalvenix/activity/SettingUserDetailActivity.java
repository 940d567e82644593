/*
 * Shows one organization member's profile (name, avatar, job title, phone, email, weixin, QQ,
 * departments and the tuishiben id) and lets a manager, or the member viewing their own record,
 * edit it, while managers can also remove the member. onCreate needs a GroupUser from the intent;
 * if no MemberDetailInfo came with it, FetchMemberDetailTask loads one and calls updateViews.
 * updateViews fills the rows and, based on the current user's permissions, switches each row's
 * click listener between edit, read-only and call/email actions. Text edits go through
 * showEditDialog and ProfileUpdater, and avatar changes chain camera or album, then crop, then
 * upload through onActivityResult. Each success patches groupUser, memberDetail and the
 * GroupDataService cache, and finish() hands both objects back to the caller.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.ProfileUpdater;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.MemberInfoContent;
import com.jalvenix.custom.TransferDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingUserDetailActivity extends GroupsBaseActivity {

	/*
	 * data fields
	 */
	private GroupInfoContent.GroupUser groupUser;
	/**
	 * Stays null until it arrives as an intent extra or FetchMemberDetailTask stores the fetched
	 * data; every reader checks for null first, and while it is null a successful text edit
	 * updates nothing locally, not even groupUser's nickname.
	 */
	private MemberInfoContent.MemberDetailInfo memberDetail = null;
	/**
	 * Read from the intent in onCreate; when true, updateViews keeps the remove button GONE and
	 * onCreate hides the whole department row.
	 */
	private boolean onlyChangeInfo;

	private LinearLayout titleRightButton;
	private LinearLayout titleLeftButton;
	private TextView titleText;

	/**
	 * Each profile row uses four views: a Hint label, a value Text, a Layer whose visibility shows
	 * or hides the edit cue, and a clickable Root whose listener updateViews replaces on every
	 * redraw.
	 */
	private TextView nicknameHint;
	private TextView nicknameText;
	private LinearLayout nicknameLayer;
	private RelativeLayout nicknameRoot;

	private TextView avatarHint;
	private ImageView avatarImage;
	private LinearLayout avatarLayer;
	private RelativeLayout avatarRoot;

	private TextView titleHint;
	private TextView titleValue;
	private LinearLayout titleLayer;
	private RelativeLayout titleRoot;

	private TextView phoneHint;
	private TextView phoneText;
	private LinearLayout phoneLayer;
	private RelativeLayout phoneRoot;

	private TextView emailHint;
	private TextView emailText;
	private LinearLayout emailLayer;
	private RelativeLayout emailRoot;

	private TextView weixinHint;
	private TextView weixinText;
	private LinearLayout weixinLayer;
	private RelativeLayout weixinRoot;

	private TextView qqHint;
	private TextView qqText;
	private LinearLayout qqLayer;
	private RelativeLayout qqRoot;

	/**
	 * Only a manager can click the department row to open the organization chooser; in the
	 * onlyChangeInfo mode the row is removed from layout entirely.
	 */
	private RelativeLayout belongDepRoot;
	private TextView belongDepText;
	private TextView belongDepHint;
	private LinearLayout belongDepLayer;

	private RelativeLayout appIdRoot;
	private TextView appIdText;
	/**
	 * Opens the TransferDialog that starts member removal; updateViews shows it only to
	 * organization managers outside the onlyChangeInfo mode.
	 */
	private Button disbandButton;

    /**
     * Temporary image file used by the camera, crop and upload steps; each step recomputes it from
     * the same cache name "tmpUpload.jpg" instead of relying on the value set by an earlier step.
     */
    private String photoPath;

    // 打开相册选择
    private void openAlbum() {
    	// Reached from the avatar chooser's album item.
    	ActivityLauncher.openPhotoSelectorDefault(this, true);
    }

	/*
	 * actions
	 */
	private void showEditDialog(final String userProfileKey, final String orgValue) {
		/*
		 * extract field title
		 */
		String tmpFieldTitle = "";
		// The profile key chosen here must match the keys compared in the onSuccess callback below
		// and the keys passed by the listeners in updateViews; the comparisons are case-sensitive,
		// so "QQ" is upper case. An unknown key leaves the title empty and the dialog title reads
		// just "修改".
		if (userProfileKey.equals("email")) tmpFieldTitle = "邮箱";
		else if (userProfileKey.equals("nickname")) tmpFieldTitle = "名字";
		else if (userProfileKey.equals("phoneno")) tmpFieldTitle = "电话";
		else if (userProfileKey.equals("QQ")) tmpFieldTitle = "QQ";
		else if (userProfileKey.equals("title")) tmpFieldTitle = "职位";
		else if (userProfileKey.equals("weixin")) tmpFieldTitle = "微信";
		final String fieldTitle = tmpFieldTitle;

		/*
		 * create input dialog
		 */
		final AlertDialog.Builder builder = DialogHelper.createTitledDialog(SettingUserDetailActivity.this, "修改" + fieldTitle);
		final View textEntryView = DialogHelper.createTextEntryView(SettingUserDetailActivity.this);
		builder.setView(textEntryView);

		/*
		 * bind set value
		 */
		final EditText input = (EditText)textEntryView.findViewById(R.id.dialog_edit);
		// orgValue always comes from TextView.getText().toString() in updateViews, so it is never
		// null and length() is safe; the cursor goes to the end of the old value.
		input.setText(orgValue);
		input.setSelection(orgValue.length());

		/*
		 * bind event
		 */
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	// Input is trimmed, so "  " counts as empty; the toast is shown and nothing is
            	// sent, and because AlertDialog buttons dismiss the dialog after onClick, the user
            	// has to reopen it to try again.
            	String value = input.getText().toString().trim();

            	if ("".equals(value)) {
            		GroupsHelper.showToast("请输入新的" + fieldTitle, 10);
            		return;
            	}

            	// Only nickname gets the extra check via isValidCompanyName; on failure the click
            	// returns without sending a request.
            	if (userProfileKey.equals("nickname")) {
            		if (!GroupsHelper.isValidCompanyName(value)) {
            			return;
            		}
            	}

            	/*
            	 * send request
            	 */
            	GroupsHelper.hideKeyboard(SettingUserDetailActivity.this, input);
            	// Sends one field for the member shown (groupUser's id, not necessarily the
            	// current user's); onFailure does nothing here, so the screen keeps the old value.
            	ProfileUpdater profileUpdater = new ProfileUpdater(SettingUserDetailActivity.this, userProfileKey, value, groupUser.getUser_id(), new ProfileUpdater.ProfileUpdateCallback() {
					@Override
					public void onFailure(String fieldKey, String newValue) {}

					@Override
					public void onSuccess(String fieldKey, String newValue) {
						/*
						 * update cache
						 */
						if (memberDetail != null) {
							// Each key patches the matching memberDetail setter; nickname also
							// updates groupUser and the GroupDataService cache, because
							// updateViews reads the name from groupUser and other screens read it
							// from that cache.
							if (fieldKey.equals("email")) {
								memberDetail.setEmail(newValue);
							}
							else if (fieldKey.equals("nickname")) {
								groupUser.setNickname(newValue);
								memberDetail.setNickname(newValue);
								GroupDataService.getInstance().updateCachedNickname(groupUser.getUser_id(), newValue);
							}
							else if (fieldKey.equals("phoneno")) {
								memberDetail.setPhoneno(newValue);
							}
							else if (fieldKey.equals("QQ")) {
								memberDetail.setQq(newValue);
							}
							else if (fieldKey.equals("title")) {
								memberDetail.setTitle(newValue);
							}
							else if (fieldKey.equals("weixin")) {
								memberDetail.setWeixin(newValue);
							}
						}

						/*
						 * update views
						 */
						updateViews();
					}
				});
            	profileUpdater.startUpload();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	GroupsHelper.hideKeyboard(SettingUserDetailActivity.this, input);
            }
        });

        builder.show();
        // Called after show() so the EditText is already attached to a visible window when it
        // takes focus and the keyboard opens.
        GroupsHelper.focusAndShowKeyboard(SettingUserDetailActivity.this, input);
	}

	/**
	 * Offers handing the member's work to another user: the receiver choice collects users who
	 * share a group with the member and opens the transfer selector.
	 */
	private void showTransferWorkDialog() {
		AlertDialog dialog = DialogHelper.createTitledDialog(SettingUserDetailActivity.this, "该成员部分工作正在进行，请将该成员工作交接给其他人。")
				.setPositiveButton("直接移除", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.setNegativeButton("选择接收人", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/*
						 * load users of the same groups
						 */
						ArrayList<GroupInfoContent.GroupInfo> commonGroups = GroupDataService.getInstance().getGroupsWithUser(groupUser.getUser_id());
						final ArrayList<GroupInfoContent.GroupUser> commonUsers = GroupDataService.getInstance().getCommonGroupUsers(commonGroups, groupUser.getUser_id());
						// A null or empty list ends with a toast and no selector; otherwise null
						// users and empty ids are skipped when building userIds.
						if (commonUsers == null || commonUsers.size() == 0) {
							GroupsHelper.showToast("没有相同职位的人，请先把配置一个与他职位相同的人", 10);
						}
						else {
							ArrayList<String> userIds = new ArrayList<String>();
							for (GroupInfoContent.GroupUser tmpUser : commonUsers) {
								if (tmpUser != null && !tmpUser.getUser_id().equals("")) {
									userIds.add(tmpUser.getUser_id());
								}
							}
							StringBuilder groupString = new StringBuilder();
							// Group names are joined with "、" and the trailing separator is
							// removed: groups "A" and "B" give "A、B、", then "A、B", so the tip
							// reads "归属于部门:A、B".
							Iterator iterator = GroupDataService.getInstance().getGroupsWithUser(groupUser.getUser_id()).iterator();
							while (iterator.hasNext()) {
								groupString.append(((GroupInfoContent.GroupInfo) iterator.next()).getGroup_name() + "、");
							}
							String tipStr = "归属于部门:" + groupString.replace(groupString.length() - 1, groupString.length(), "").toString();
							// Launched from GroupsBaseActivity.topActivity, with the collected
							// ids, the member's nickname and the department tip.
							ActivityLauncher.openSelectTransfer(GroupsBaseActivity.topActivity, 6, userIds, null, 1, groupUser.getNickname(), tipStr);
						}
					}
				})
				.create();

		dialog.show();
	}

	/**
	 * Redraws the whole screen from groupUser, memberDetail and the current user's rights; it is
	 * called after the detail fetch, after each successful text edit and from
	 * onCurrentUserChanged, and running it again is harmless because it resets every text,
	 * visibility and listener.
	 */
	private void updateViews() {
		/*
		 * base info
		 */
		nicknameText.setText(groupUser.getNickname());
		// Name and avatar come from groupUser, so they can be shown before the detail is loaded;
		// imageCache is a field inherited from the base activity.
		ImageLoader.getInstance().displayDisk(groupUser.getAvatar(), avatarImage, DefaultBitmaps.getAvatarNull(), imageCache);

		/*
		 * detail info
		 */
		if (memberDetail != null) {
			emailText.setText(memberDetail.getEmail());
			phoneText.setText(memberDetail.getPhoneno());
			qqText.setText(memberDetail.getQq());
			titleValue.setText(memberDetail.getTitle());
			weixinText.setText(memberDetail.getWeixin());
			appIdText.setText(memberDetail.getTuishiben_id());
			UserInfoActivity.showBelongGroups(belongDepText, groupUser);
		}

		/*
		 * set editable
		 */
		if (GroupsBaseActivity.currentUser.isOrganizationManager()) {
		    if (onlyChangeInfo) {
		        disbandButton.setVisibility(View.GONE);
            }
		    else {
                disbandButton.setVisibility(View.VISIBLE);
            }
			belongDepLayer.setVisibility(View.VISIBLE);
			belongDepRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityLauncher.chooseOrganizationForGroup(SettingUserDetailActivity.this, 2, groupUser.getUser_id(), null);
				}
			});
			belongDepHint.setText("修改所属部门");
		}
		else {
			disbandButton.setVisibility(View.GONE);
			belongDepLayer.setVisibility(View.INVISIBLE);
			belongDepRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
			belongDepHint.setText("所属部门");
		}
		
		// Editing is allowed for managers or when the current user is the member shown. Each row's
		// Root then opens showEditDialog with its key and the text currently on screen as the
		// starting value, and the avatar row opens the camera/album chooser.
		if (GroupsBaseActivity.currentUser.isOrganizationManager() 
				|| GroupsBaseActivity.currentUser.getId().equals(groupUser.getUser_id())) { 
			nicknameHint.setText("改名字");
			avatarHint.setText("改头像");
			titleHint.setText("改职位");
			phoneHint.setText("电话");
			emailHint.setText("Email");
			weixinHint.setText("微信");
			qqHint.setText("QQ");

			nicknameLayer.setVisibility(View.VISIBLE);
			avatarLayer.setVisibility(View.VISIBLE);
			titleLayer.setVisibility(View.VISIBLE);
			phoneLayer.setVisibility(View.VISIBLE);
			emailLayer.setVisibility(View.VISIBLE);
			phoneLayer.setVisibility(View.VISIBLE);
			weixinLayer.setVisibility(View.VISIBLE);
			qqLayer.setVisibility(View.VISIBLE);

			nicknameRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showEditDialog("nickname", nicknameText.getText().toString());
				}
			});
			avatarRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showAvatarChooser();
				}
			});
			titleRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showEditDialog("title", titleValue.getText().toString());
				}
			});
			phoneRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showEditDialog("phoneno", phoneText.getText().toString());
				}
			});
			emailRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showEditDialog("email", emailText.getText().toString());
				}
			});
			weixinRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showEditDialog("weixin", weixinText.getText().toString());
				}
			});
			qqRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showEditDialog("QQ", qqText.getText().toString());
				}
			});
		}
		else {
			// Read-only mode: labels drop the edit wording, every edit cue is hidden and most rows
			// get a no-op listener; only phone and email stay actionable.
			nicknameHint.setText("名字");
			avatarHint.setText("头像");
			titleHint.setText("职位");
			phoneHint.setText("电话");
			emailHint.setText("Email");
			weixinHint.setText("微信");
			qqHint.setText("QQ");

			nicknameLayer.setVisibility(View.INVISIBLE);
			avatarLayer.setVisibility(View.INVISIBLE);
			titleLayer.setVisibility(View.INVISIBLE);
			phoneLayer.setVisibility(View.INVISIBLE);
			emailLayer.setVisibility(View.INVISIBLE);
			phoneLayer.setVisibility(View.INVISIBLE);
			weixinLayer.setVisibility(View.INVISIBLE);
			qqLayer.setVisibility(View.INVISIBLE);
			belongDepLayer.setVisibility(View.INVISIBLE);

			nicknameRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
			avatarRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
			titleRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
			phoneRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// ACTION_CALL places the call directly rather than opening the dialer; an
					// empty or blank number does nothing.
					String phoneno = phoneText.getText().toString().trim();
					if (!phoneno.equals("")) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneno));
						startActivity(intent);
					}
				}
			});
			emailRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String email = emailText.getText().toString().trim();
					if (!email.equals("")) {
						// EmailSender gets the address and the member's nickname; a blank address
						// is skipped just like the phone number.
						EmailSender emailSender = new EmailSender(SettingUserDetailActivity.this, email, groupUser.getNickname());
						emailSender.startSend();
					}
				}
			});
			weixinRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
			qqRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
			belongDepRoot.setOnClickListener(new GroupsHelper.NoopClickListener());
		}
	}

	/*
	 * helpers
	 */
	/**
	 * launch camera to load image
	 */
	public void launchCamera(){
		// Uses a fixed cache file name so the camera result can later be found by recomputing the
		// same path; EXTRA_OUTPUT makes the camera write the full image there, and request code 8
		// is handled in onActivityResult.
		photoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, 8);
	}

	/**
	 * show avatar chooser dialog
	 */
	public void showAvatarChooser() {
		/*
		 * create menu items
		 */
		ArrayList<String> list_items = new ArrayList<String>();
		// Clicks are matched by comparing the item text with these same literals, so changing a
		// label here means changing it in the click handler too; the cancel item matches neither
		// branch and only closes the dialog.
		list_items.add("相机");
		list_items.add("从相册选择");
		list_items.add("取消");
		final CharSequence[] items = list_items
				.toArray(new CharSequence[list_items.size()]);

		/*
		 * create dialog
		 */
		DialogHelper.createTitledDialog(SettingUserDetailActivity.this, "")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						CharSequence clickedItem = items[item];
						if (clickedItem.equals("相机")) {
							launchCamera();
						} else if (clickedItem.equals("从相册选择")) {
							openAlbum();
						}
					}
				}).setTitle("请选择")
				.create()
				.show();
	}

	/**
	 * Removes groupUser from the current company. userId is the receiver of the member's work, or
	 * "" for a direct removal. onPreExecute shows a progress dialog that cannot be cancelled,
	 * doInBackground calls GroupApi.delCompanyMember, and onPostExecute closes the dialog and
	 * branches on whether the removed member is the current user.
	 */
	public class RemoveMemberTask extends AsyncTask<Void, Void, Void> {
		/*
		 * data fields
		 */
		private ProgressDialog progressDialog;
		/**
		 * Set on the background thread and read in onPostExecute; AsyncTask makes the value
		 * visible to the UI thread.
		 */
		private BaseContent result;
		private String userId;

		/*
		 * structure
		 */
		public RemoveMemberTask(String newUserId) {
			// Empty from the direct-removal action, or the first receiver id returned to
			// onActivityResult.
			userId = newUserId;
		}

		/*
		 * implementation methods
		 */
        @Override
        protected Void doInBackground(Void... voids) {
			/*
			 * send request
			 */
        	result = GroupApi.delCompanyMember(GroupsBaseActivity.currentUser.getId(), GroupsBaseActivity.currentUser.getToken(),
        			GroupsBaseActivity.currentUser.getCom_info().getId(), groupUser.getUser_id(), userId);

            return null;
        }
        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);

            /*
             * check response
             */
            progressDialog.cancel();

			if (GroupsHelper.checkResponse(result, SettingUserDetailActivity.this, false)) {
				/*
				 * if removed self, switch organization
				 */
				if (groupUser.getUser_id().equals(GroupsBaseActivity.currentUser.getId())) {
					// The company id is read before the login company info is cleared and saved,
					// so the company's group files can still be deleted by that id.
					String currentCompanyId = GroupsBaseActivity.currentUser.getCom_info().getId();

					/*
					 * clear current user
					 */
					GroupsBaseActivity.currentUser.setLoginCom_info(null);
					SessionManager.saveCurrentUser(IKanApplication.appContext);
					GroupDataService.getInstance().deleteGroupFiles(currentCompanyId);

					/*
					 * open organization list
					 */
					ActivityLauncher.openSwitchOrganization(IKanApplication.appContext, null, true, false);
				}
				else {
					// Removing someone else: a toast confirms it, then the member is dropped from
					// local groups, the activity is finished with a delay, their p2p_ and ssl_
					// chats are dropped, the current group is cleared if it matches, and the
					// favorite contact and manager status are removed.
					GroupsHelper.showToast("移除成功", 10);

					/*
					 * remove the member from local data
					 */
					if (GroupDataService.getInstance().hasUserInAnyGroup(groupUser.getUser_id())) {
						GroupDataService.getInstance().clearUserCache();
					}
					GroupDataService.getInstance().removeUserFromAllGroups(groupUser.getUser_id());
					IKanApplication.finishActivityDelayed(SettingUserDetailActivity.this);
					// "p2p_" plus the user id is the same chat id onCreate passes to setGroupId
					// for this screen.
					GroupDataService.getInstance().dropGroupChat("p2p_" + groupUser.getUser_id());
					GroupDataService.getInstance().dropGroupChat("ssl_" + groupUser.getUser_id());
					GroupDataService.getInstance().clearCurrentGroupIfMatches(groupUser.getUser_id());
					GroupDataService.getInstance().removeFavContact("", groupUser.getUser_id());
					GroupsBaseActivity.currentUser.deleteOrganizationManager(groupUser.getUser_id());
				}
			}
			else {
				// On failure only a toast is shown; the activity stays open and local data is
				// untouched.
				GroupsHelper.showToast("移除失败", 10);
			}
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancellable, so the user cannot act on the screen until onPostExecute closes it.
            progressDialog = DialogUtils.createTitledProgressDialog(SettingUserDetailActivity.this, "提交中...");
			progressDialog.setCancelable(false);
			progressDialog.show();
        }
	}

	/**
	 * Loads the member's detail when none came with the intent. The request is skipped if there is
	 * no current user or its id is empty, and memberInfo then stays null. onPostExecute runs on
	 * the UI thread after onCreate has returned, so the views bound by initViews already exist.
	 */
	public class FetchMemberDetailTask extends AsyncTask<Void, Void, Void> {
		/*
		 * data fields
		 */
		private MemberInfoContent memberInfo;

		/*
		 * implementation methods
		 */
        @Override
        protected Void doInBackground(Void... voids) {
			/*
			 * send request
			 */
        	if (GroupsBaseActivity.currentUser != null && !"".equals(GroupsBaseActivity.currentUser.getId())) {
				memberInfo = GroupApi.getCompanyUserInfo(GroupsBaseActivity.currentUser.getId(),
						GroupsBaseActivity.currentUser.getToken(), GroupsBaseActivity.currentUser.getCom_info().getId(),
						groupUser.getUser_id());
			}

            return null;
        }
        @Override
        protected void onPostExecute(Void response) {
            super.onPostExecute(response);
            if (GroupsHelper.checkResponse(memberInfo, null, false)) {
				// A valid response with no data leaves memberDetail null and skips the redraw.
				if (memberInfo.getData() != null){
					/*
					 * copy response to member detail
					 */
					memberDetail = memberInfo.getData();
					updateViews();

					/*
					 * update member cache
					 */
					if (!memberDetail.getAvatar().equals(groupUser.getAvatar())) {
						GroupDataService.getInstance().updateCachedAvatar(memberDetail.getUser_id(), memberDetail.getAvatar());
					}
					if (!memberDetail.getNickname().equals(groupUser.getNickname())) {
						GroupDataService.getInstance().updateCachedNickname(memberDetail.getUser_id(), memberDetail.getNickname());
					}
				}
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
	}

	/*
	 * callbacks
	 */
	@Override
	public boolean shouldIgnoreEvent(Object data) {
		// Runs checkGroupMembership on each event before leaving the ignore decision to the base
		// class.
		checkGroupMembership();
        return super.shouldIgnoreEvent(data);
    }

	@Override
	public void onCurrentUserChanged(boolean isCurrent) {
		// Edit rights depend on the current user, so a change there needs a full redraw.
		updateViews();
	}

	@Override
    public void finish() {
	    // Always returns RESULT_OK with whatever objects are present, so the caller gets edits
	    // made here; when onCreate finishes early because groupUser is missing, the result intent
	    // carries no extras.
	    Intent intent = new Intent();
		/*
		 * translate user info to return back data
		 */
	    if(memberDetail != null){
			 intent.putExtra("INTENT_USER_DETAIL_INFO_KEY", memberDetail);
		}
	    if(groupUser != null){
	    	// The cast picks the Parcelable overload of putExtra.
	    	intent.putExtra("INTENT_USER_INFO_KEY", (Parcelable) groupUser);
	    }
	    this.setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<String> photos = null;
        // Album result: the first path in "key_photos" is sent to the small-avatar crop, and the
        // cropped image comes back under request code 12.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            photos = (List<String>)data.getExtras().getSerializable("key_photos");
            // 如果是直接从相册获取
        	ActivityLauncher.cropImageForSmallAvatar(this, Uri.fromFile(new File(photos.get(0))), 12);
        }
        else if (requestCode == 12 && resultCode == RESULT_OK) {
            // Crop result: the image is read from the shared tmpUpload.jpg path and uploaded as
            // the "avatar" field for this member.
            if (null != data) {
            	photoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
            	ImageCache.decodeBitmapFile(photoPath);

            	ProfileUpdater ofu = new ProfileUpdater(this, "avatar", photoPath, groupUser.getUser_id(), new ProfileUpdater.ProfileUpdateCallback() {
					// On success the new avatar value is displayed and written into groupUser,
					// memberDetail (if loaded) and the GroupDataService cache; onFailure leaves
					// everything unchanged.
					@Override
					public void onSuccess(String fieldKey, String newValue) {
						/*
						 * update image view
						 */
						ImageLoader.getInstance().displayDisk(newValue, avatarImage, DefaultBitmaps.getAvatarNull(), imageCache);

						/*
						 * update avatar cache
						 */
						groupUser.setAvatar(newValue);
						if (memberDetail != null) {
							memberDetail.setAvatar(newValue);
						}
						GroupDataService.getInstance().updateCachedAvatar(groupUser.getUser_id(), newValue);
					}

					@Override
					public void onFailure(String fieldKey, String newValue) {

					}
				});
            	ofu.startUpload();
            }
        }
        else if (requestCode == 8 && resultCode == RESULT_OK) {
            // Camera result: the photo is straightened by its EXIF rotation before cropping; for
            // example an angle of 90 rotates the bitmap and overwrites the file, while 0 leaves it
            // as is. After a media scan the large-avatar crop returns under request code 12, which
            // uploads it above.
            photos = new ArrayList<String>();
            photoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
            photos.add(photoPath);

            /* rotate the photo by its exif orientation */
            Bitmap temp = ImageCache.decodeBitmapFile(photoPath);
			int angle = GroupsHelper.getExifRotation(photoPath);
			if (angle != 0){
				temp = GroupsHelper.rotateBitmap(angle, temp);
				GroupsHelper.saveBitmapToFile(photoPath, temp);
			}
			GroupsHelper.scanMediaFile(SettingUserDetailActivity.this, photoPath);

			ActivityLauncher.cropImageForAvatarLarge(this, Uri.fromFile(new File(photoPath)), 12);
        }
        else if (requestCode == 36 && resultCode == 71) {
            ArrayList<String> receiver = (ArrayList<String>) data.getSerializableExtra("INTENT_TRANFER_USER_ID_KEY");
			// Only the first returned receiver id is used; a missing or empty list means no
			// removal.
			if (receiver != null && !receiver.isEmpty()) {
				RemoveMemberTask remoteMemberTask = new RemoveMemberTask(receiver.get(0));
				remoteMemberTask.executeOnExecutor(NetTask.executor);
			}
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // groupUser is required: without it the activity finishes before any view is bound,
        // because initViews and later steps read it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_user_detail);

		/*
		 * get user info
		 */
		groupUser = (GroupInfoContent.GroupUser)getIntent().getParcelableExtra("INTENT_USER_INFO_KEY");
		if (groupUser == null) {
			finish();
			return;
		}
		memberDetail = (MemberInfoContent.MemberDetailInfo)getIntent().getParcelableExtra("INTENT_USER_DETAIL_INFO_KEY");

		/*
		 * load detail info
		 */
		if (memberDetail == null) {
			// Started before initViews; its onPostExecute cannot run until onCreate returns on the
			// UI thread, so updateViews will find the views bound.
			FetchMemberDetailTask fetchTask = new FetchMemberDetailTask();
			fetchTask.executeOnExecutor(NetTask.executor);
		}

        initViews();

		/*
		 * refresh layout
		 */
		onlyChangeInfo = getIntent().getBooleanExtra("INTENT_USER_INFO_ONLY_CHANGE_INFO_KEY", false);
		// Applied after initViews because it needs belongDepRoot and titleText, and it replaces
		// the nickname title that initViews set.
		if (onlyChangeInfo) {
			belongDepRoot.setVisibility(View.GONE);
			titleText.setText("修改资料");
		}

        // p2p chat id of this member
        setGroupId("p2p_" + groupUser.getUser_id());
    }

	/**
	 * Binds every view and installs the listeners that do not depend on permissions: back goes
	 * through finish() so the result intent is set, and a long press on the id row copies it.
	 */
	public void initViews(){
		titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setVisibility(View.GONE);
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
			}
		});
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText(groupUser.getNickname());

		appIdRoot = (RelativeLayout)findViewById(R.id.setting_user_tuishiben_id_root);
		appIdRoot.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// If the detail is not loaded yet, the copied text ends with an empty id.
				String appId = memberDetail != null ? memberDetail.getTuishiben_id() : "";
				GroupsHelper.copyToClipboard(SettingUserDetailActivity.this, groupUser.getNickname() + "的示例应用ID: " + appId, "复制成功");
				return true;
			}
		});
		appIdText = (TextView)findViewById(R.id.setting_user_tuishiben_id);
		// Left blank until updateViews fills it from memberDetail.
		appIdText.setText("");

		nicknameHint = (TextView)findViewById(R.id.setting_user_nickname_hint);
		nicknameText = (TextView)findViewById(R.id.setting_user_nickname);
		nicknameLayer = (LinearLayout)findViewById(R.id.setting_user_nickname_layer);
		nicknameRoot = (RelativeLayout)findViewById(R.id.setting_user_nickname_root);

		avatarHint = (TextView)findViewById(R.id.setting_user_avatar_hint);
		avatarImage = (ImageView)findViewById(R.id.setting_user_avatar);
		avatarLayer = (LinearLayout)findViewById(R.id.setting_user_avatar_layer);
		avatarRoot  = (RelativeLayout)findViewById(R.id.setting_user_avatar_root);

		titleHint = (TextView)findViewById(R.id.setting_user_title_hint);
		titleValue = (TextView)findViewById(R.id.setting_user_title);
		titleLayer = (LinearLayout)findViewById(R.id.setting_user_title_layer);
		titleRoot  = (RelativeLayout)findViewById(R.id.setting_user_title_root);

		phoneHint = (TextView)findViewById(R.id.setting_user_phone_hint);
		phoneText = (TextView)findViewById(R.id.setting_user_phone);
		phoneLayer = (LinearLayout)findViewById(R.id.setting_user_phone_layer);
		phoneRoot  = (RelativeLayout)findViewById(R.id.setting_user_phone_root);

		emailHint = (TextView)findViewById(R.id.setting_user_email_hint);
		emailText = (TextView)findViewById(R.id.setting_user_email);
		emailLayer = (LinearLayout)findViewById(R.id.setting_user_email_layer);
		emailRoot  = (RelativeLayout)findViewById(R.id.setting_user_email_root);

		weixinHint = (TextView)findViewById(R.id.setting_user_weixin_hint);
		weixinText = (TextView)findViewById(R.id.setting_user_weixin);
		weixinLayer = (LinearLayout)findViewById(R.id.setting_user_weixin_layer);
		weixinRoot  = (RelativeLayout)findViewById(R.id.setting_user_weixin_root);

		qqHint = (TextView)findViewById(R.id.setting_user_qq_hint);
		qqText = (TextView)findViewById(R.id.setting_user_qq);
		qqLayer = (LinearLayout)findViewById(R.id.setting_user_qq_layer);
		qqRoot  = (RelativeLayout)findViewById(R.id.setting_user_qq_root);

		belongDepRoot = (RelativeLayout)findViewById(R.id.setting_user_belong_dep_root);
		belongDepText = (TextView)findViewById(R.id.setting_user_belong_dep);
		belongDepHint = (TextView)findViewById(R.id.setting_user_belong_dep_hint);
		belongDepLayer = (LinearLayout)findViewById(R.id.setting_user_belong_dep_layer);

		disbandButton = (Button) findViewById(R.id.setting_user_disband_root);
		// Actions are matched by the dialog's button text. Direct removal runs RemoveMemberTask
		// with no receiver. Choosing a receiver collects users who share a group with the member,
		// excluding the member and empty ids, and opens the transfer selector.
		disbandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransferDialog transferDialog = new TransferDialog(GroupsBaseActivity.topActivity, new TransferDialog.OnTransferActionListener() {
					@Override
					public void onTransferAction(String action) {
						if (action.equals("取消")) {

						}
						else if (action.equals("直接移除")) {
							RemoveMemberTask removeMemberTask = new RemoveMemberTask("");
							removeMemberTask.executeOnExecutor(NetTask.executor);
						}
						else if (action.equals("选择接收人")) {
							ArrayList<GroupInfoContent.GroupInfo> commonGroups = GroupDataService.getInstance().getGroupsWithUser(groupUser.getUser_id());
							final ArrayList<GroupInfoContent.GroupUser> commonUsers = GroupDataService.getInstance().getCommonGroupUsers(commonGroups, groupUser.getUser_id());
							ArrayList<String> userIds = new ArrayList<String>();
							if (commonUsers != null) {
								for (GroupInfoContent.GroupUser tmpUser : commonUsers) {
									if (tmpUser != null && !tmpUser.getUser_id().equals("") && !tmpUser.getUser_id().equals(groupUser.getUser_id())) {
										userIds.add(tmpUser.getUser_id());
									}
								}
							}
							StringBuilder groupString = new StringBuilder();
							Iterator iterator = GroupDataService.getInstance().getGroupsWithUser(groupUser.getUser_id()).iterator();
							while (iterator.hasNext()) {
								groupString.append(((GroupInfoContent.GroupInfo) iterator.next()).getGroup_name() + "、");
							}
							// With no groups the tip stays empty; otherwise the trailing "、" is
							// cut, so one group "Sales" gives "归属于部门:Sales".
							if (groupString.length() > 0)
								groupString = new StringBuilder("归属于部门:" + groupString.replace(groupString.length() - 1, groupString.length(), "").toString());
							ActivityLauncher.openSelectTransfer(GroupsBaseActivity.topActivity, 6, userIds, null, 1, groupUser.getNickname(), groupString.toString());
						}
					}
				});
				transferDialog.show();
			}
		});
	}
}
