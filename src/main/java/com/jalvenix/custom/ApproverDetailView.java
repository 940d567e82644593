/*
 * Lists approval records grouped by level. setApprovers rebuilds every child view, adding a header
 * each time the level rises and putting each record's row under the latest header. createItemView
 * fills a row from the record's status. A pending record shows the name and may show agree,
 * decline and transfer controls that report through ApproverOperateListener, while a decided
 * record shows the outcome text, remark and time. setApprovers sets ownerId, applyStatus and
 * actionTaken before building rows, and the rows read them, so at most one row per rebuild shows
 * the controls.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationContent.ApproverItem;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ApproverDetailView extends LinearLayout {

	public interface ApproverOperateListener{
		public void transfer(final ApproverItem item,String remark);
		public void agree(final ApproverItem item,String remark);
		public void decline(final ApproverItem item,String remark);
	}

	private ArrayList<ApproverItem> approverItems = new ArrayList<ApproverItem>();
	private Context context ;
	/**
	 * Read once at construction; compared with each record's user id to decide whether the
	 * controls appear.
	 */
	private UserProfile currentUser = null;
	private String ownerId = "";
	private String applyStatus = "";
	private ApproverOperateListener operateListener = null;
	/**
	 * Set when a row's controls are shown, and reset at the start of setApprovers.
	 */
	private boolean actionTaken = false;

	public ApproverDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ApproverDetailView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context)
	{
		if(this.isInEditMode())
		{
			return;
		}

		this.context = context;
		this.setOrientation(VERTICAL);
		currentUser = UserSession.getCurrentUser();

	}

	private View createItemView(View convertView,final ApproverItem item)
	{
		// The only caller passes null, so each row is freshly inflated.
		if(convertView==null) {
			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.listarray_approver_detail_item, null);
		}

		CircleAvatar avatarImage = (CircleAvatar)convertView.findViewById(R.id.approver_avatar);
		TextView resultText = (TextView)convertView.findViewById(R.id.approver_result);
		TextView timeText = (TextView)convertView.findViewById(R.id.approver_time);
		TextView describeText = (TextView)convertView.findViewById(R.id.approver_describe);
		LinearLayout operateRoot = (LinearLayout)convertView.findViewById(R.id.approver_operate_root);
		final EditText operateEdit = (EditText)convertView.findViewById(R.id.approver_operate_edit);
		ImageView agreeButton = (ImageView)convertView.findViewById(R.id.approver_operate_agree);
		ImageView declineButton = (ImageView)convertView.findViewById(R.id.approver_operate_decline);
		ImageView authorityButton = (ImageView)convertView.findViewById(R.id.approver_operate_authority);

		// If the user is not found, the avatar is left as the layout gives it and a fixed
		// placeholder name is used.
		GroupUser user = GroupDataService.getInstance().getUserById(item.getUser_id());
		String name = "被移除用户";
		if(user!=null)
		{
			ImageLoader.getInstance().displayDisk(user.getAvatar(), avatarImage, DefaultBitmaps.getAvatarNull(), ((GroupsBaseActivity)context).imageCache);
			name = user.getNickname();
		}

		// Status "0" is handled as not yet decided; other values take the outcome branch below.
		if(item.getStatus().equals("0"))
		{
			resultText.setText(name);
			resultText.setTextColor(0xff333333);
			timeText.setVisibility(View.GONE);
			describeText.setVisibility(View.GONE);

			if(applyStatus.equals("5"))
			{
				operateRoot.setVisibility(View.GONE);
				timeText.setVisibility(View.GONE);
			}
			else {

				// The controls show only on the first row where all of these hold: no row has
				// shown them yet, applyStatus is "0", and the record's user is both ownerId and
				// the logged-in user.
				if (!actionTaken && applyStatus.equals("0") && (this.ownerId.equals(item.getUser_id())) && (currentUser.getId().equals(item.getUser_id()))) {
					actionTaken = true;
					operateRoot.setVisibility(View.VISIBLE);
					timeText.setVisibility(View.GONE);
				} else {
					operateRoot.setVisibility(View.GONE);
					// A pending row for ownerId without controls shows a waiting label in the time
					// slot instead.
					if (ownerId.equals(item.getUser_id())) {
						timeText.setVisibility(View.VISIBLE);
						timeText.setText("等待处理");
						timeText.setTextColor(0xffffbc00);
					} else {
						timeText.setVisibility(View.GONE);
					}
				}
			}
			// Listeners are attached even while the controls are hidden; each reads the remark at
			// click time, and agree and decline accept an empty remark.
			agreeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String remark = operateEdit.getText().toString().trim();
					if(operateListener!=null)
					{
						operateListener.agree(item,remark);
					}
				}
			});
			declineButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String remark = operateEdit.getText().toString().trim();
					if(operateListener!=null)
					{
						operateListener.decline(item,remark);
					}
				}
			});
			// Transfer, unlike agree and decline, needs a non-empty remark and shows a toast
			// otherwise.
			authorityButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String remark = operateEdit.getText().toString().trim();
					if(remark.equals(""))
					{
						GroupsHelper.showToast("请输入审批意见",10);
						return;
					}
					if(operateListener!=null)
					{
						operateListener.transfer(item,remark);
					}
				}
			});
		}
		else
		{
			if(item.getStatus().equals("1"))
			{
				resultText.setText(name + "同意");
				resultText.setTextColor(0xff8acf44);
			}
			else if(item.getStatus().equals("2"))
			{
				resultText.setText(name+"驳回");
				resultText.setTextColor(0xfff24f53);
			}
			else if(item.getStatus().equals("3"))
			{
				// Status "3" names the user the record was handed to, or uses a generic phrase
				// when that user is not found.
				GroupUser toUser = GroupDataService.getInstance().getUserById(item.getTo_user_id());
				resultText.setTextColor(0xffffbc00);
				if(toUser!=null)
				{
					resultText.setText(name+"转给"+toUser.getNickname() + "处理");
				}
				else
				{
					resultText.setText(name+"转给他人处理");
				}
			}

			if(item.getDesc().equals(""))
			{
				describeText.setVisibility(View.GONE);
			}
			else
			{
				describeText.setText(item.getDesc());
				describeText.setVisibility(View.VISIBLE);
			}



			// Decided rows always hide the controls and show the record's time in grey.
			timeText.setText(GroupsHelper.formatDateSmart(item.getDtime()));
			timeText.setTextColor(0xffaaaaaa);
			operateRoot.setVisibility(View.GONE);
		}


		return convertView;
	}

	public ApproverOperateListener getApproverOperateListener() {
		return operateListener;
	}

	public void setApproverOperateListener(ApproverOperateListener operateListener) {
		this.operateListener = operateListener;
	}

	public void setApprovers(ArrayList<ApproverItem> approvers,String ownerId,String status)
	{

		// The records are copied into this view's own list; a null list gives an empty view.
		this.approverItems.clear();
		int currentLevelNum = 0;
		this.actionTaken = false;
		if(approvers!=null) {
			this.approverItems.addAll(approvers);
		}
		this.ownerId = ownerId;
		this.applyStatus = status;

		this.removeAllViews();
		if(approverItems!=null && !approverItems.isEmpty())
		{
			View currentLevel = null;

			for(ApproverItem item : approverItems)
			{
				// The record's level is parsed with 1 as the fallback.
				int level = GroupsHelper.parseIntOr(item.getLevel(),1);

				// A header is added only when the level is higher than the last one. For example,
				// levels 1, 1, 2 give two headers: two rows under the first and one under the
				// second.
				if(level>currentLevelNum)
				{

					currentLevel = ((Activity)context).getLayoutInflater().inflate(R.layout.listarray_approver_detail_level, null);
					this.addView(currentLevel,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					TextView levelText = (TextView)currentLevel.findViewById(R.id.approver_level_text);
					levelText.setText("第" + GroupsHelper.toChineseNumber(level)+"审批人");
					currentLevelNum = level;
				}

				View itemView = this.createItemView(null,item);
				LinearLayout rootView = (LinearLayout)currentLevel.findViewById(R.id.approver_root);
				rootView.addView(itemView,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			}

		}
	}

}
