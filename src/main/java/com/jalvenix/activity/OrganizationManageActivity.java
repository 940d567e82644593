/*
 * Android screen where an organization manager views and edits the company: its name, its logo,
 * the paid state of the professional edition and the CRM module, the manager list, the invite
 * permission, coupons, and disbanding. Each edit starts from a confirm or input dialog that
 * launches an AsyncTask on NetTask.executor. Its doInBackground calls a GroupApi endpoint with the
 * current user's id and token. Its onPostExecute checks the response, updates the shared
 * currentUser, saves it with UserSession.saveCurrentUser and redraws the affected views.
 * refreshOrganizationInfo redraws everything from currentUser and closes the screen once the user
 * no longer counts as a manager. The logo change chains camera or album, crop and upload through
 * onActivityResult request codes. initViews must run before any refresh method, because those
 * methods write into the views it looks up.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.content.VoucherInfoContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OrganizationManageActivity extends GroupsBaseActivity {
	private LinearLayout titleLeftButton;
	private TextView titleText;
	private TextView payStateView;
	private Button payButton;
	
	private RelativeLayout organizationNameRoot;
	private TextView organizationNameView;

	private RelativeLayout picRoot;
	private ImageView logoView;

	private RelativeLayout managersContainer;
	private RelativeLayout manageRoot;

	private RelativeLayout addGroupRoot;

	private RelativeLayout addUserRoot;

	private Button disbandButton;

	private RelativeLayout couponRoot;

	private TextView crmPayStateView;
	private Button crmPayButton;
	
	private RelativeLayout baseFunctionRoot;
	private RelativeLayout crmFunctionRoot;
	private RelativeLayout crmSettingRoot;
	private RelativeLayout setAgentRoot;
	private TextView agentNameView;
	
	private RelativeLayout inviteEnableRoot;
	private TextView inviteHintView;
	private ImageView inviteEnableImage;
	
	private RelativeLayout msgSettingRoot;
	
	/**
	 * Cache path of tmpUpload.jpg. It is the camera's output file and also the file uploaded after
	 * cropping. It is reassigned to the same path at each step instead of being relied on across
	 * the flow.
	 */
	private String tempPhotoPath;
	
	/**
	 * Horizontal gap between grid cells, in pixels. It starts at 4dp, but refreshManagers
	 * recomputes it from the screen width before placing any cell, and all three cell-adding
	 * methods read it for their left margins.
	 */
	private int itemSpacing = GroupsHelper.dpToPx(4.0F);
	
	/**
	 * Inflates one 70x90dp manager cell and places it by margins. The left margin is column cell
	 * widths plus column+1 gaps, so with a 210px cell and a 48px gap, column 2 sits at
	 * 420+144=564px. The top margin is row times the cell height. In remove mode the delete mark
	 * shows and a tap asks to revoke manager rights; otherwise a tap opens the user's profile.
	 */
	private void addManagerItem(ViewGroup layout, final GroupInfoContent.GroupUser user, int column, int row, boolean canRemove) {
		View item = this.getLayoutInflater().inflate(R.layout.temp_chat_person_item, null);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		ImageView image = (ImageView)item.findViewById(R.id.temp_chat_person_image);
		ImageView delete = (ImageView)item.findViewById(R.id.temp_chat_person_delete);
		TextView name = (TextView)item.findViewById(R.id.temp_chat_person_name);
		if (canRemove) {
			delete.setVisibility(View.VISIBLE);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRemoveManager(user);
				}
			});
		}
		else {
			// INVISIBLE rather than GONE keeps the delete mark's space in the layout, so the
			// cell's content stays in place in both modes.
			delete.setVisibility(View.INVISIBLE);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openUserInfo(OrganizationManageActivity.this, user);
				}
			});
		}
		// Loads the avatar through the activity's imageCache, with the null-avatar bitmap shown in
		// its place.
		ImageLoader.getInstance().displayDisk(user.getAvatar(), image, DefaultBitmaps.getAvatarNull(), imageCache);
		name.setText(user.getNickname());
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GroupsHelper.dpToPx(70.0F), GroupsHelper.dpToPx(90.0F));
		lp.leftMargin = GroupsHelper.dpToPx(70.0F)*column + itemSpacing*(column+1);
		lp.topMargin = GroupsHelper.dpToPx(90.0F)*row;
		layout.addView(item, lp);
	}
	
	/**
	 * Sends the new company name. The local company info, the saved session and the on-screen name
	 * are updated only after the response passes the check, so a failure leaves all three
	 * unchanged and shows a toast.
	 */
	private class RenameTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String newName;
		
		public RenameTask(String newName) {
			this.newName = newName;
		}
		
		@Override
        protected Void doInBackground(Void... notused) {
			result = GroupApi.changeCompanyName(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), newName);
            return null;
        }
    
        protected void onPostExecute(Void notused) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
            if (GroupsHelper.checkResponse(result, OrganizationManageActivity.this, false)) {
            	currentUser.getCom_info().setCompany_name(newName);
            	UserSession.saveCurrentUser(OrganizationManageActivity.this);
            	organizationNameView.setText(newName);
            }
            else {
            	GroupsHelper.showToast("修改组织名称失败", 10);
            }
            super.onPostExecute(notused);
        }
    	protected void onPreExecute() {
    		// The progress dialog is created once per task. This one is cancelable, so the user
    		// can dismiss it while the request keeps running, and onPostExecute still applies the
    		// result.
    		if (progressDialog == null) {
    			progressDialog = DialogUtils.createTitledProgressDialog(OrganizationManageActivity.this, "提交中...");
    			progressDialog.setCancelable(true);
    			progressDialog.show();
    		}
    		super.onPreExecute();
    	}
	}
	
	/**
	 * Two inputs stop before the task starts. Blank input shows a toast, and a name rejected by
	 * GroupsHelper.isValidCompanyName returns silently. Because AlertDialog buttons close the
	 * dialog when clicked, in both cases the user has to reopen it. The keyboard is hidden before
	 * the rename task starts.
	 */
	private void showRenameDialog() {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(OrganizationManageActivity.this, "修改组织名称");
		final View view = DialogHelper.createTextEntryView(OrganizationManageActivity.this);
		builder.setView(view);
		final EditText edit = (EditText)view.findViewById(R.id.dialog_edit);
		
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	String newName = edit.getText().toString().trim();
            	if ("".equals(newName)) {
            		GroupsHelper.showToast("请输入新的名称", 10);
            		return;
            	}
            	if (!GroupsHelper.isValidCompanyName(newName)) {
            		return;
            	}
            	GroupsHelper.hideKeyboard(OrganizationManageActivity.this, edit);
            	RenameTask task = new RenameTask(newName);
    			task.executeOnExecutor(NetTask.executor);
            }
        });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	GroupsHelper.hideKeyboard(OrganizationManageActivity.this, edit);
            }
        });
		builder.show();
		
		// Runs after builder.show(), so the field being focused is already inside the displayed
		// dialog.
		GroupsHelper.focusAndShowKeyboard(this, edit);
	}
	
	/**
	 * Revokes manager rights for one user id using the "cancel" action of
	 * setOrCancelCompanyManager. On success it drops the id from the local manager list and saves
	 * the session. refreshOrganizationInfo then rebuilds the grid with remove mode off. If the
	 * current user no longer counts as a manager after that, the refresh closes the screen.
	 */
	private class RemoveManagerTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String userId;
		
		public RemoveManagerTask(String userId) {
			this.userId = userId;
		}
		
		@Override
        protected Void doInBackground(Void... notused) {
			result = GroupApi.setOrCancelCompanyManager("cancel", currentUser.getId(), currentUser.getToken(), 
					currentUser.getCom_info().getId(),
					this.userId);
            return null;
        }
    
        protected void onPostExecute(Void notused) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
            if (GroupsHelper.checkResponse(result, OrganizationManageActivity.this, false)) {
            	currentUser.deleteOrganizationManager(this.userId);
				UserSession.saveCurrentUser(OrganizationManageActivity.this);
            	refreshOrganizationInfo();
            }
            super.onPostExecute(notused);
        }
    	protected void onPreExecute() {
    		if (progressDialog == null) {
    			progressDialog = DialogUtils.createTitledProgressDialog(OrganizationManageActivity.this, "提交中...");
    			// Unlike the rename task, this dialog cannot be cancelled, so it stays over the
    			// screen until the removal request returns.
    			progressDialog.setCancelable(false);
    			progressDialog.show();
    		}
    		super.onPreExecute();
    	}
	}
	
	private void confirmRemoveManager(final GroupInfoContent.GroupUser user) {
		// The confirmation title embeds the manager's nickname in quotes. Only the positive button
		// starts the removal.
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(OrganizationManageActivity.this, "确定移除\""+ user.getNickname()+"\"" + "企业管理员权限?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
    			RemoveManagerTask task = new RemoveManagerTask(user.getUser_id());
    			task.executeOnExecutor(NetTask.executor);
            }
        });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Deletes the company's group, looked up through GroupDataService. When no such group exists,
	 * no request is made and result keeps its initial value. On success it clears the login
	 * company, saves the user, removes the company's local group files and opens the organization
	 * switcher.
	 */
	private class DisbandTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		
		public DisbandTask() {
		}
		
		@Override
        protected Void doInBackground(Void... notused) {
			GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance().getCompanyGroupInfo();
			if (groupInfo != null) {
				result = GroupApi.deleteGroup(currentUser.getId(), currentUser.getToken(), groupInfo.getGroup_id());
			}
            return null;
        }
    
        protected void onPostExecute(Void notused) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
            if (GroupsHelper.checkResponse(result, OrganizationManageActivity.this, false)) {
            	// The company id is read before the login company is cleared, and it is then used
            	// to delete that company's local group files.
            	String comId = currentUser.getCom_info().getId();
            	currentUser.setLoginCom_info(null);
				// Saved with the application context, unlike the other tasks, which pass this
				// activity.
				UserSession.saveCurrentUser(IKanApplication.appContext);
				GroupDataService.getInstance().deleteGroupFiles(comId);
				
				ActivityLauncher.openSwitchOrganization(OrganizationManageActivity.this, null, true, false);
            }
            super.onPostExecute(notused);
        }
    	protected void onPreExecute() {
    		if (progressDialog == null) {
    			progressDialog = DialogUtils.createTitledProgressDialog(OrganizationManageActivity.this, "提交中...");
    			progressDialog.setCancelable(false);
    			progressDialog.show();
    		}
    		super.onPreExecute();
    	}
	}
	
	private void confirmDisband() {
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(OrganizationManageActivity.this, "确定解散组织?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
    			DisbandTask task = new DisbandTask();
    			task.executeOnExecutor(NetTask.executor);
            }
        });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Makes two requests in sequence on the background thread. First it uploads the image file as
	 * "pic". Then, only if that upload passes checkResponse, it sets the returned URL as the
	 * company logo. onPostExecute decides success from the second result alone.
	 */
	private class UploadLogoTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private UploadFileResultContent uploadResult;
		private ProgressDialog progressDialog;
		private String filePath;
		
		public UploadLogoTask(String filePath) {
			this.filePath = filePath;
		}
		
		@Override
        protected Void doInBackground(Void... notused) {
			uploadResult = GroupApi.uploadFile("pic", filePath, null);
			if (GroupsHelper.checkResponse(uploadResult, OrganizationManageActivity.this, false)) {
				result = GroupApi.changeCompanyLogo(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), uploadResult.getData().getUrl());
			}
            return null;
        }
    
        protected void onPostExecute(Void notused) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
            if (GroupsHelper.checkResponse(result, OrganizationManageActivity.this, false)) {
            	currentUser.getCom_info().setCompany_logo(uploadResult.getData().getUrl());
            	UserSession.saveCurrentUser(OrganizationManageActivity.this);
            	// On success the uploaded temp file is renamed to the truncated cache path derived
            	// from the new URL, so the local copy sits under that URL's cache name before
            	// displayDisk loads the URL.
            	String newPath = GroupsHelper.getCachePathTruncated(uploadResult.getData().getUrl());
            	GroupsHelper.renameFile(filePath, newPath);
            	ImageLoader.getInstance().displayDisk(uploadResult.getData().getUrl(), logoView, DefaultBitmaps.getAvatarNull(), null);
            }
            else {
            	GroupsHelper.showToast("修改组织图片失败", 10);
            }
            super.onPostExecute(notused);
        }
    	protected void onPreExecute() {
    		if (progressDialog == null) {
    			progressDialog = DialogUtils.createTitledProgressDialog(OrganizationManageActivity.this, "提交中...");
    			progressDialog.setCancelable(false);
    			progressDialog.show();
    		}
    		super.onPreExecute();
    	}
	}

	/**
	 * Sends the requested invite permission as "1" for on or "0" for off, the same values
	 * refreshInviteState reads back to choose the switch image.
	 */
	private class InviteSwitchTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String canInviteValue;
		
		public InviteSwitchTask(boolean isOn) {
			canInviteValue = isOn?"1":"0";
		}
		
		@Override
        protected Void doInBackground(Void... notused) {
			result = GroupApi.setCompanyCanInvite(currentUser.getId(), currentUser.getToken(), currentUser.getCom_info().getId(), canInviteValue);
            return null;
        }
    
        protected void onPostExecute(Void notused) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
            if (GroupsHelper.checkResponse(result, OrganizationManageActivity.this, false)) {
            	// A company without ext_config gets a new CompanyConfig, so the confirmed
            	// can_invite value has a place to be stored and persisted.
            	if (currentUser.getCom_info().getExt_config() == null) {
            		OrganizationInfoContent.CompanyConfig config = new OrganizationInfoContent.CompanyConfig();
            		currentUser.getCom_info().setExt_config(config);
            	}
            	currentUser.getCom_info().getExt_config().setCan_invite(canInviteValue);
            	UserSession.saveCurrentUser(OrganizationManageActivity.this);
            	refreshInviteState();
            }
            else {
            	GroupsHelper.showToast("操作失败", 10);
            }
            super.onPostExecute(notused);
        }
    	protected void onPreExecute() {
    		if (progressDialog == null) {
    			progressDialog = DialogUtils.createTitledProgressDialog(OrganizationManageActivity.this, "提交中...");
    			progressDialog.setCancelable(true);
    			progressDialog.show();
    		}
    		super.onPreExecute();
    	}
	}

	private void pickFromAlbum() {
    	ActivityLauncher.openPhotoSelectorDefault(this, true);
	}

	/**
	 * The coupon type is "" for the professional edition and "crm" for the CRM module. The module
	 * chooser appears only while the CRM purchase is valid; otherwise the coupon goes straight to
	 * the professional edition. The cancel item matches neither branch and only dismisses the
	 * list.
	 */
	private void chooseModuleForCoupon() {
		if (GroupsHelper.isCrmPaidValid()) {
			ArrayList<String> itemKeys = new ArrayList<String>();
			itemKeys.add("专业版");
			itemKeys.add("CRM模块");
			itemKeys.add("取消");
			final CharSequence[] items = itemKeys.toArray(new CharSequence[itemKeys.size()]);
			AlertDialog.Builder builder = DialogHelper.createTitledDialog(OrganizationManageActivity.this, "");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The tapped item is matched by its label text, so these labels must stay
					// identical to the ones added to itemKeys.
					CharSequence operation = items[which];
					if (operation.equals("专业版")) {
						showCouponInput("");
					}
					else if (operation.equals("CRM模块")) {
						showCouponInput("crm");
					}
				}
			})
			.setTitle("请选择")
			.create().show();
		}
		else {
			showCouponInput("");
		}
	}
	
	/**
	 * Builds the message from the fee and the added days returned by the server. For example, fee
	 * 100 and addDays 30 say the coupon is worth 100 yuan and extends the chosen module by 30
	 * days. The empty type selects the professional-edition wording. Confirming starts
	 * UseCouponTask with the same code and type.
	 */
	private void confirmUseCoupon(final String couponCode, String fee, String addDays, final String couponType) {
		String msg = "本优惠券价值" + fee + "元,";
		if (couponType.equals("")) {
			msg += "将使你的专业版有效期延长" + addDays + "天";
		}
		else {
			msg += "将使你的CRM模块有效期延长" + addDays + "天";
		}
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(OrganizationManageActivity.this, msg);
        builder.setPositiveButton("确定使用", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	UseCouponTask task = new UseCouponTask(couponCode, couponType);
    			task.executeOnExecutor(NetTask.executor);
            }
        });
		builder.setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Looks up a coupon's value before spending it. A passing response with data leads to
	 * confirmUseCoupon. A passing response without data does nothing. A failed check asks the user
	 * to enter the code again.
	 */
	private class QueryCouponTask extends AsyncTask<Void, Void, Void> {
		private VoucherInfoContent voucherResult;
		private ProgressDialog progressDialog;
		private String couponCode = "";
		private String couponType = "";
		
		public QueryCouponTask(String couponCode, String couponType) {
			this.couponCode = couponCode;
			this.couponType = couponType;
		}
		
		@Override
        protected Void doInBackground(Void... notused) {
			voucherResult = GroupApi.getCouponInfo(currentUser.getId(), currentUser.getToken(), couponCode, couponType);
            return null;
        }
    
        protected void onPostExecute(Void notused) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
            if (GroupsHelper.checkResponse(voucherResult, OrganizationManageActivity.this, false)) {
            	VoucherInfoContent.VoucherContent data = voucherResult.getData();
            	if (data != null) {
            		confirmUseCoupon(couponCode, data.getFee(), data.getAdd_days(), couponType);
            	}
            }
            else {
            	GroupsHelper.showToast("优惠券信息无法获取，请重新输入", 10);
            }
            super.onPostExecute(notused);
        }
    	protected void onPreExecute() {
    		if (progressDialog == null) {
    			progressDialog = DialogUtils.createTitledProgressDialog(OrganizationManageActivity.this, "提交中...");
    			progressDialog.setCancelable(false);
    			progressDialog.show();
    		}
    		super.onPreExecute();
    	}
	}
	
	/**
	 * Redeems the coupon and reports the outcome only by toast. No local payment dates change
	 * here, so the displayed validity stays as it was until the next refresh.
	 */
	private class UseCouponTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;
		private ProgressDialog progressDialog;
		private String couponCode = "";
		private String couponType = "";
		
		public UseCouponTask(String couponCode, String couponType) {
			this.couponCode = couponCode;
			this.couponType = couponType;
		}
		
		@Override
        protected Void doInBackground(Void... notused) {
			result = GroupApi.useCoupon(currentUser.getId(), currentUser.getToken(), couponCode, couponType);
            return null;
        }
    
        protected void onPostExecute(Void notused) {
    		if (progressDialog != null) {
    			progressDialog.dismiss();
    		}
            if (GroupsHelper.checkResponse(result, OrganizationManageActivity.this, false)) {
            	GroupsHelper.showToast("优惠券使用成功", 10);
            }
            else {
            	GroupsHelper.showToast("优惠券使用失败", 10);
            }
            super.onPostExecute(notused);
        }
    	protected void onPreExecute() {
    		if (progressDialog == null) {
    			progressDialog = DialogUtils.createTitledProgressDialog(OrganizationManageActivity.this, "提交中...");
    			progressDialog.setCancelable(false);
    			progressDialog.show();
    		}
    		super.onPreExecute();
    	}
	}
	
	private void showCouponInput(final String couponType) {
		// Professional-edition coupons are refused up front for small groups. With 5 users the
		// free-tier notice shows and the method returns, while 6 users opens the code input. CRM
		// coupons skip this check.
		if (couponType.equals("") && GroupDataService.getInstance().getGroupUserCount() <= 5) {
			DialogHelper.createTitledDialog(OrganizationManageActivity.this, null)
			.setMessage("5人(含5人)以下免费,不需要使用优惠券")
	        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        }).create().show();
        	return;
		}
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(OrganizationManageActivity.this, "使用优惠券");
		final View view = DialogHelper.createTextEntryView(OrganizationManageActivity.this);
		builder.setView(view);
		final EditText edit = (EditText)view.findViewById(R.id.dialog_edit);
		edit.setHint("请输入优惠券");
		
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	String couponCode = edit.getText().toString().trim();
            	// A blank code only shows a toast, and the dialog still closes because AlertDialog
            	// buttons dismiss it on click.
            	if ("".equals(couponCode)) {
            		GroupsHelper.showToast("请输入优惠券", 10);
            		return;
            	}
            	GroupsHelper.hideKeyboard(OrganizationManageActivity.this, edit);
            	QueryCouponTask task = new QueryCouponTask(couponCode, couponType);
    			task.executeOnExecutor(NetTask.executor);
            }
        });
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	GroupsHelper.hideKeyboard(OrganizationManageActivity.this, edit);
            }
        });
		builder.show();
		
		GroupsHelper.focusAndShowKeyboard(this, edit);
	}
	
	/**
	 * Missing company info or a missing ext_config counts as invites enabled; with a config
	 * present, only the exact value "0" means disabled. The Boolean tag written here is the state
	 * the invite row's click handler inverts, so the image, the tag and the hint text change
	 * together.
	 */
	private void refreshInviteState() {
		if ((currentUser.getCom_info() == null) || (currentUser.getCom_info().getExt_config() == null)) {
			inviteEnableImage.setImageResource(R.drawable.android_button_enable);
			inviteEnableImage.setTag(new Boolean(true));
			inviteHintView.setText("允许普通员工邀请成员加入");
		}
		else {
			if (currentUser.getCom_info().getExt_config().getCan_invite().equals("0")) {
				inviteEnableImage.setImageResource(R.drawable.android_button_disable);
				inviteEnableImage.setTag(new Boolean(false));
				inviteHintView.setText("仅管理员可以邀请成员加入");
			}
			else {
				inviteEnableImage.setImageResource(R.drawable.android_button_enable);
				inviteEnableImage.setTag(new Boolean(true));
				inviteHintView.setText("允许普通员工邀请成员加入");
			}
		}
	}
	
	/**
	 * Redraws every data-driven part of the screen from currentUser. It first calls finish() and
	 * returns when the user is no longer an organization manager. It rebuilds the manager grid
	 * with remove mode off and ends with the invite switch.
	 */
	private void refreshOrganizationInfo() {
		if (!currentUser.isOrganizationManager()) {
			finish();
			return;
		}
		
		organizationNameView.setText(currentUser.getCom_info().getCompany_name());
		ImageLoader.getInstance().displayDisk(currentUser.getCom_info().getCompany_logo(), logoView, DefaultBitmaps.getCompanyIcon(), imageCache);
		
		this.refreshManagers(false);
		// An empty payed_time gets the free-tier label. A non-empty one is shown as an expiry date
		// while GroupsHelper.isProfessionalValid holds, and otherwise as expired in the 0xffFB5130
		// colour.
		if (currentUser.getCom_info().getPayed_time().equals("")) {
			this.payStateView.setText("5人(含5人)以下免费");
			this.payStateView.setTextColor(0xffB7B7B7);
		}
		else if (GroupsHelper.isProfessionalValid()) {
			this.payStateView.setText("有效期至"+currentUser.getCom_info().getPayed_time());
			this.payStateView.setTextColor(0xffB7B7B7);
		}
		else {
			this.payStateView.setText("已到期");
			this.payStateView.setTextColor(0xffFB5130);
		}
		// The agent name is written only when an agent with a non-empty title exists; otherwise
		// the view keeps its previous text.
		if (currentUser.getCom_info().getAgent() != null && !currentUser.getCom_info().getAgent().getTitle().equals("")) {
			this.agentNameView.setText(currentUser.getCom_info().getAgent().getTitle());
		}
		// CRM has three display states. Paid and valid, or paid but expired, both turn the button
		// into renewal through the payment screen with "crm". Never paid offers the 14-day trial
		// through chooseOrganizationForGroup with 15. The button's listener is replaced on each
		// refresh to match the current state.
		if (GroupsHelper.isCrmPaidValid()) {
			if (GroupsHelper.isCrmValid()) {
				this.crmPayStateView.setText("有效期至"+currentUser.getCom_info().getModule_crm().getPayed_time());
				this.crmPayStateView.setTextColor(0xffB7B7B7);
			}
			else {
				this.crmPayStateView.setText("已到期");
				this.crmPayStateView.setTextColor(0xffFB5130);
			}
			this.crmPayButton.setText("续费");
			this.crmPayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.openPayment(OrganizationManageActivity.this, "crm");
				}
			});
		}
		else {
			this.crmPayStateView.setText("免费试用14天");
			this.crmPayStateView.setTextColor(0xff333333);
			this.crmPayButton.setText("开通");
			this.crmPayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.chooseOrganizationForGroup(OrganizationManageActivity.this,
							15, "", null);
				}
			});
		}
		
		refreshInviteState();
	}
	
	/**
	 * Adds the cell that starts chooseOrganizationForGroup with 6. It uses the same size and
	 * margin formula as the manager cells, so it lines up in the same grid.
	 */
	private void addAddButton(ViewGroup layout, int column, int row) {
		View item = this.getLayoutInflater().inflate(R.layout.temp_chat_person_add_item, null);
		TextView text = (TextView)item.findViewById(R.id.text);
		text.setText("添加");
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.chooseOrganizationForGroup(OrganizationManageActivity.this, 
						6, "", null);
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GroupsHelper.dpToPx(70.0F), GroupsHelper.dpToPx(90.0F));
		lp.leftMargin = GroupsHelper.dpToPx(70.0F)*column + itemSpacing*(column+1);
		lp.topMargin = GroupsHelper.dpToPx(90.0F)*row;
		layout.addView(item, lp);
	}
	
	/**
	 * Adds the toggle cell. canRemove is the mode the grid was built with, and each tap rebuilds
	 * the grid with that mode flipped. The first tap shows delete marks on the manager cells and
	 * the next tap hides them.
	 */
	private void addRemoveButton(ViewGroup layout, int column, int row, final boolean canRemove) {
		View item = this.getLayoutInflater().inflate(R.layout.temp_chat_person_add_item, null);
		ImageView icon = (ImageView)item.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.icon_delete_member);
		TextView text = (TextView)item.findViewById(R.id.text);
		text.setText("删除");
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshManagers(!canRemove);
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GroupsHelper.dpToPx(70.0F), GroupsHelper.dpToPx(90.0F));
		lp.leftMargin = GroupsHelper.dpToPx(70.0F)*column + itemSpacing*(column+1);
		lp.topMargin = GroupsHelper.dpToPx(90.0F)*row;
		layout.addView(item, lp);
	}

    /**
     * Looks up every view and attaches the fixed click handlers. From data it fills in only the
     * agent name and the disband button's visibility. The invite views are looked up last, so
     * refreshInviteState and refreshOrganizationInfo must not run before this method returns.
     */
    public void initViews() {
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("企业管理员设置");
		
		this.payStateView = (TextView)findViewById(R.id.organization_pay_state);
		this.payButton = (Button)findViewById(R.id.organization_pay_btn);
		this.payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openPayment(OrganizationManageActivity.this, "");
			}
		});
		
		this.organizationNameRoot = (RelativeLayout)findViewById(R.id.organization_name_root);
		this.organizationNameRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		this.organizationNameView = (TextView)findViewById(R.id.organization_name);
		
		this.picRoot = (RelativeLayout)findViewById(R.id.organization_pic_root);
		this.picRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAvatarChoice();
			}
		});
		this.logoView = (ImageView)findViewById(R.id.organization_pic);

		this.baseFunctionRoot = (RelativeLayout)findViewById(R.id.organization_base_function_root);
		this.baseFunctionRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openBaseFunctionIntro(OrganizationManageActivity.this);
			}
		});

		this.crmFunctionRoot = (RelativeLayout)findViewById(R.id.organization_crm_function_root);
		this.crmFunctionRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openCrmFunctionIntro(OrganizationManageActivity.this);
			}
		});
		
		this.managersContainer = (RelativeLayout)findViewById(R.id.organization_manager_people_root);
		this.manageRoot = (RelativeLayout)findViewById(R.id.organization_manage_root);
		this.manageRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.chooseOrganizationForGroup(OrganizationManageActivity.this, 
						7, "", null);
			}
		});

		this.addGroupRoot = (RelativeLayout)findViewById(R.id.organization_add_group_root);
		this.addGroupRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openCreateDepartment(OrganizationManageActivity.this, "");
			}
		});

		this.addUserRoot = (RelativeLayout)findViewById(R.id.organization_add_user_root);
		this.addUserRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openAddContactOrMemberOrganization(OrganizationManageActivity.this, false, false);
			}
		});

		this.disbandButton = (Button)findViewById(R.id.organization_disband_btn);
		this.disbandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDisband();
			}
		});
		// Hides the disband button for one fixed company show id. Each null check in the chain
		// leaves the button visible when the company or its show id is missing.
		if (currentUser != null && currentUser.getCom_info() != null && currentUser.getCom_info().getShow_id() != null && currentUser.getCom_info().getShow_id().equals("800923880")) {
			this.disbandButton.setVisibility(View.GONE);
		}
		
		this.couponRoot = (RelativeLayout)findViewById(R.id.organization_coupon_root);
		this.couponRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseModuleForCoupon();
			}
		});
		
		this.setAgentRoot = (RelativeLayout)findViewById(R.id.organization_set_agent_root);
		this.setAgentRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty agent code opens that agent's settings; no agent, or an empty code,
				// opens the agent search.
				if ((currentUser.getCom_info().getAgent() != null) && !currentUser.getCom_info().getAgent().getCode().equals("")) {
					ActivityLauncher.openAgentInfoSettings(OrganizationManageActivity.this, currentUser.getCom_info().getAgent());
				}
				else {
					ActivityLauncher.openAgentSearchSettings(OrganizationManageActivity.this);
				}
			}
		});
		this.agentNameView = (TextView)findViewById(R.id.agent_name);
		if (currentUser.getCom_info().getAgent() != null && !currentUser.getCom_info().getAgent().getTitle().equals("")) {
			this.agentNameView.setText(currentUser.getCom_info().getAgent().getTitle());
		}
		
		this.crmPayStateView = (TextView)findViewById(R.id.organization_crm_pay_state);
		this.crmPayButton = (Button)findViewById(R.id.organization_crm_pay_btn);
		
		this.crmSettingRoot = (RelativeLayout)findViewById(R.id.organization_crm_setting_root);
		this.crmSettingRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openCrmSetting(OrganizationManageActivity.this);
			}
		});
		
		this.inviteEnableRoot = (RelativeLayout)findViewById(R.id.organization_invite_enable_root);
		this.inviteEnableRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The requested state is the opposite of the tag refreshInviteState stored. The
				// switch image changes only after the response passes the check, through
				// refreshInviteState inside InviteSwitchTask. The tag must therefore have been set
				// before the first tap.
				boolean isOn = !(Boolean)inviteEnableImage.getTag();
				InviteSwitchTask task = new InviteSwitchTask(isOn);
				task.executeOnExecutor(NetTask.executor);
			}
		});

		this.msgSettingRoot = (RelativeLayout)findViewById(R.id.organization_msg_setting_root);
		this.msgSettingRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openMessageSettings(OrganizationManageActivity.this);
			}
		});
		
		inviteHintView = (TextView)findViewById(R.id.organization_invite_hint);
		inviteEnableImage = (ImageView)findViewById(R.id.organization_invite_enable_img);
    }
	
	/**
	 * As in the coupon chooser, items are identified by their label. The cancel item matches
	 * nothing and only dismisses the list.
	 */
	public void showAvatarChoice() {
		ArrayList<String> itemKeys = new ArrayList<String>();
		itemKeys.add("相机");
		itemKeys.add("从相册选择");
		itemKeys.add("取消");
		final CharSequence[] items = itemKeys.toArray(new CharSequence[itemKeys.size()]);
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(OrganizationManageActivity.this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence operation = items[which];										
				if (operation.equals("相机")) {
					takePhoto();
				}
				else if (operation.equals("从相册选择")) {
					pickFromAlbum();
				}
            }
		})
		.setTitle("请选择")
		.create().show();
	}
	
	/**
	 * The camera writes the full-size image to the tmpUpload.jpg cache file passed as
	 * EXTRA_OUTPUT. onActivityResult handles request code 8 by reading the same path.
	 */
	public void takePhoto() {
        tempPhotoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempPhotoPath)));

        startActivityForResult(intent, 8);
	}
	
	/**
	 * Lays out manager cells first. An add cell follows while there are fewer than 6 managers, and
	 * a remove-toggle cell follows when there are at least 2. The column count is how many 70dp
	 * cells fit across the screen; if the leftover width cannot give each of the cols+1 gaps 4dp,
	 * one column is dropped. Example: a 1080px screen with a 210px cell and 12px for 4dp gives 5
	 * columns. Leftover 30 is below 72, so it uses 4 columns with gaps of (1080-840)/5=48px.
	 */
	public void refreshManagers(boolean canRemove) {
		ArrayList<String> managerIds = currentUser.getCom_info().getManagers();
		
		managersContainer.removeAllViews();
		
		int userCount = 0;
		if (managerIds != null) {
			userCount = managerIds.size();
		}
		
		// itemCount adds the toggle cell for 2 or more managers and the add cell for fewer than 6.
		// With 3 managers that is 5 cells, which in 4 columns needs 5/4=1 row plus one more for
		// the remainder, so 2 rows.
		int itemCount = userCount;
		if (userCount > 1) {
			itemCount += 1;
		}
		if (userCount < 6) {
			itemCount += 1;
		}
		int cols = GroupsHelper.getScreenWidth(OrganizationManageActivity.this, 0) / GroupsHelper.dpToPx(70.0F); 
		if (GroupsHelper.getScreenWidth(OrganizationManageActivity.this, 0) - GroupsHelper.dpToPx(70.0F)*cols >= (cols+1) * GroupsHelper.dpToPx(4.0F)) {
			itemSpacing = (GroupsHelper.getScreenWidth(OrganizationManageActivity.this, 0) - GroupsHelper.dpToPx(70.0F)*cols) / (cols+1);
		}
		else {
			cols --;
			itemSpacing = (GroupsHelper.getScreenWidth(OrganizationManageActivity.this, 0) - GroupsHelper.dpToPx(70.0F)*cols) / (cols+1);
		}
		
		// With no managers only the add cell exists, so a single row is kept without dividing.
		int rows = 1;
		if (userCount > 0) {
			rows = itemCount/cols;
			if (itemCount%cols != 0) {
				rows ++;
			}
		}
		// Sets the container's height explicitly to rows times 90dp, matching the top margins the
		// cells receive.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)managersContainer.getLayoutParams();
		lp.height = rows * GroupsHelper.dpToPx(90.0F);
		managersContainer.setLayoutParams(lp);
		
		int currentCol = 0;
		int currentRow = 0;
		// Cells are placed by index i, so a manager id that GroupDataService cannot resolve leaves
		// an empty cell instead of shifting the later managers.
		for (int i=0; i<userCount; ++i) {
			GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(managerIds.get(i));
			if (user != null) {
				addManagerItem(managersContainer, user, i%cols, i/cols, canRemove);
			}
		}
		// The extra cells continue from position userCount. With 3 managers in 4 columns, the add
		// cell goes to column 3 row 0 and the toggle to column 0 row 1. With 6 or more managers
		// there is no add cell, and the toggle takes position userCount itself.
		currentCol = userCount%cols;
		currentRow = userCount/cols;
		if (userCount < 6) {
			addAddButton(managersContainer, currentCol, currentRow);
			currentCol = (userCount+1)%cols;
			currentRow = (userCount+1)/cols;
		}
		if (userCount > 1) {
			addRemoveButton(managersContainer, currentCol, currentRow, canRemove);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_organization_manage);
		
		// Only builds the views. The data appears once refreshOrganizationInfo runs, which in this
		// class is reached from onCurrentUserChanged and from system chat events.
		initViews();
	}
	
	@Override
	public void onCurrentUserChanged(boolean logined) {
		refreshOrganizationInfo();
	}
	
	@Override
	public boolean shouldIgnoreEvent(Object eventObject) {
		// System-type chat events trigger a full screen refresh as a side effect, while the base
		// class still decides whether the event is ignored.
		if (eventObject instanceof GroupChatContent) {
			GroupChatContent content = (GroupChatContent)eventObject;
			if (content != null && content.getType().equals("system")) {
				refreshOrganizationInfo();
			}
		}
		return super.shouldIgnoreEvent(eventObject);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ArrayList<String> photoPaths = new ArrayList<String>();
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			List<String> list = (List<String>) bundle.getSerializable("key_photos");
			// Only the first path in the returned photo list is cropped.
			Uri imageUri = Uri.fromFile(new File(list.get(0)));
			ActivityLauncher.cropImageForSmallAvatar(this, imageUri, 12);
		}
		else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// The upload reads the fixed tmpUpload.jpg cache path rather than anything in the
				// crop result; data is only checked for null.
				tempPhotoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
				UploadLogoTask task = new UploadLogoTask(tempPhotoPath);
				task.executeOnExecutor(NetTask.executor);
			}
		}
		else if (requestCode == 8 && resultCode == Activity.RESULT_OK) {
			tempPhotoPath = GroupsHelper.getImageCachePath("tmpUpload.jpg");

			photoPaths.add(tempPhotoPath);
			
			//take the thumbnail of the photo
			Bitmap imageBitmap = ImageCache.decodeBitmapFile(tempPhotoPath);
			// correct the rotation of the image
    		int degree = GroupsHelper.getExifRotation(tempPhotoPath);
			// When EXIF reports a rotation, the bitmap is rotated and written back to the same
			// file, so the crop step receives the corrected image.
			if (degree != 0) {
				Bitmap rotatedBitmap = GroupsHelper.rotateBitmap(degree, imageBitmap);
				GroupsHelper.saveBitmapToFile(tempPhotoPath, rotatedBitmap);
			}

			GroupsHelper.scanMediaFile(this, tempPhotoPath);
			
			Uri imageUri = Uri.fromFile(new File(tempPhotoPath));
			ActivityLauncher.cropImageForSmallAvatar(this, imageUri, 12);
		}
	}
}
