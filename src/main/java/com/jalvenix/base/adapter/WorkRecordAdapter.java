/*
 * Lists work records grouped into one section per day, built from a flat list of records held by
 * the adapter. setRecords, appendRecords and removeRecord change that list and then call
 * rebuildSections, which regroups consecutive records by day and refreshes the list. Each record
 * row is bound in three passes: record header and content, the task or sales-opportunity block,
 * and the score and comment counts. The score button sends a request that turns the current user's
 * evaluation on or off, and it updates the record's evaluations only when the response passes
 * checkResponse.
 */
package com.jalvenix.base.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.WorkRecordListContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.VisibilityQueryTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class WorkRecordAdapter extends SectionedAdapter {
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_RECORD = 1;
	public static final int TYPE_SECTION = 2;
	public static final int TYPE_LOG = 3;
	public static final int TYPE_PROJECT = 4;
	
	/**
	 * TYPE_ITEM is the only child view type that getChildViewType returns.
	 */
	private static final int TYPE_ITEM = 1;
	private static final int TYPE_FOOTER = 2;
	
	/**
	 * Flat list, in the order given, from which sections are rebuilt. lastRecordTime reads its
	 * last element.
	 */
	private ArrayList<WorkRecordListContent.WorkRecordItemContent> records = new ArrayList<WorkRecordListContent.WorkRecordItemContent>();
	
	private GroupsBaseActivity activity = null;

	public WorkRecordAdapter(GroupsBaseActivity activity) {
		super();
		this.activity = activity;
	}

	private void rebuildSections() {
		clearSections();
		
		// The sentinel differs from the day value of the first record in normal use, so the first
		// record opens a new section.
		int lastDay = Integer.MIN_VALUE;
		ArrayList<WorkRecordListContent.WorkRecordItemContent> sectionItems = null;
		
		for(WorkRecordListContent.WorkRecordItemContent info : records) {
			int dayAgo = GroupsHelper.getDaysToDate(info.getCreated());
			
			// Only neighbouring records are grouped. Day values 0, 0, -1, 0 give three sections,
			// the last of which repeats the first one's label.
			if(dayAgo != lastDay) {
				sectionItems = new ArrayList<WorkRecordListContent.WorkRecordItemContent>();
				sectionItems.add(info);
				
				// The new list is passed to addSection first, and later records for the same day
				// are appended to that same list.
				addSection(getDayLabel(dayAgo), sectionItems, null);
				lastDay = dayAgo;
			} else {
				sectionItems.add(info);
			}
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public View getChildView(int position, View convertView) {
		return getRecordView(position, convertView);
	}
	
	@Override
	public View getSectionView(int position, View convertView) {
		Section section = (Section) getItem(position);
		View view = activity.getLayoutInflater().inflate(R.layout.listarray_crm_record_section,  null);
		TextView sectionText = (TextView)view.findViewById(R.id.section_text);
		sectionText.setText(section.getTitle());
		return view;
	}

	@Override
	public int getChildViewType(Object item) {
		return TYPE_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	private void toggleEvaluation(final WorkRecordListContent.WorkRecordItemContent info) {
		// The new state is fixed before the request runs. isEval is true when the current user has
		// not yet evaluated the record, and the success path uses it to add or remove that user's
		// id.
		final boolean isEval = !info.isEvaluate(GroupsBaseActivity.currentUser.getId());
		NetTask taskQuery = new VisibilityQueryTask(info.getId(), isEval);
		taskQuery.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				activity.showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				// The dialog is dismissed for every result, and local data changes only when
				// checkResponse accepts the result.
				activity.dismissProgressDialog();
				
				if(GroupsHelper.checkResponse(result, activity, false)) {
					if(isEval) {
						info.addEvaluation(GroupsBaseActivity.currentUser.getId());
					} else {
						info.removeEvaluation(GroupsBaseActivity.currentUser.getId());
					}
					notifyDataSetChanged();
				}
			}
		});
		taskQuery.executeTask();
	}
	
	private void bindRecordItem(final WorkRecordListContent.WorkRecordItemContent info, WorkRecordHolder holder,int position) {
		// The author is looked up among the known group users. When the lookup fails, the name
		// stored on the record is shown with a suffix, or a fixed label when that name is empty,
		// and the avatar click is cleared.
		final GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(info.getUser_id());
		
		StringBuilder titleString = new StringBuilder();
		
		if(user != null) {
			ImageLoader.getInstance().displayDisk(user.getAvatar(), holder.avatar, DefaultBitmaps.getAvatarNull(),
					activity.imageCache);
			titleString.append(user.getNickname());
			
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ActivityLauncher.openUserInfo(activity, user);
				}
			});
		} else {
			holder.avatar.setImageBitmap(DefaultBitmaps.getAvatarNull());
			
			if(info.getNickname().equals("")) {
				titleString.append("被移除用户");
			} else {
				titleString.append(info.getNickname() + "(已离职)");
			}
			
			holder.avatar.setOnClickListener(null);
		}

		String content = info.getContent();
		holder.title.setText(titleString.toString());
		// The row may be recycled, so this block is shown here and hidden again below for types
		// "4", "5" and "6".
		holder.customerAndLocationRoot.setVisibility(View.VISIBLE);
		
		// The status line appears for types "4", "5" and "6", or for any record with a non-empty
		// customer status string.
		if(info.getType().equals("4") || info.getType().equals("6") || info.getType().equals("5")
				|| !info.getCustomer_status_str().equals("")){
			holder.customerStatusRoot.setVisibility(View.VISIBLE);
			if(info.getType().equals("4")) {
				holder.customerStatusText.setVisibility(View.INVISIBLE);
				holder.customerContentText.setVisibility(View.VISIBLE);
				holder.customerContentText.setText("完成了任务");
				// For type "4" the body becomes the task comment when task info exists, but the
				// check below hides the body for type "4" anyway.
				content = info.getTask_info() != null ? info.getTask_info().getComment() : content;
			} else if(info.getType().equals("6")) {
				holder.customerStatusText.setVisibility(View.INVISIBLE);
				holder.customerContentText.setVisibility(View.VISIBLE);
				holder.customerContentText.setText(info.getContent());
				// For type "6" the record content moves into the status line, and the body becomes
				// the task comment, or empty when there is no task info, which then hides it.
				content = info.getTask_info() != null ? info.getTask_info().getComment() : "";
			} else if(info.getType().equals("5")) {
				holder.customerStatusText.setVisibility(View.VISIBLE);
				holder.customerContentText.setVisibility(View.VISIBLE);
				// Shows the sale phase key, a space and the phase value with a percent sign, for
				// example "K 30%". Without sale-chance info it shows an empty string.
				holder.customerStatusText.setText(info.getSale_chance_info() == null ? "" : info.getSale_chance_info().getSale_phase_key()
						+" " + info.getSale_chance_info().getSale_phase_value() +"%");
				holder.customerContentText.setText("将销售机会标记为");
			}else {
				
				holder.customerStatusText.setVisibility(View.VISIBLE);
				holder.customerContentText.setVisibility(View.VISIBLE);
				
				holder.customerContentText.setText("将客户标记为");
				
				holder.customerStatusText.setText(info.getCustomer_status_str());
				
			}
		} else {
			// Call records show the call action as the label and the remainder as content
			if(!info.getCustomer_id().equals("") && (content.startsWith("呼叫客户。") 
					|| content.startsWith("接听客户呼叫。"))){
				// The label shows the matched prefix without its trailing full stop. replace
				// removes every occurrence of that prefix from the content, not only the leading
				// one.
				holder.customerStatusRoot.setVisibility(View.VISIBLE);
				holder.customerStatusText.setVisibility(View.INVISIBLE);
				holder.customerContentText.setVisibility(View.VISIBLE);
				if(content.startsWith("呼叫客户。")){
					holder.customerContentText.setText("呼叫客户。".replace("。", ""));
					content = content.replace("呼叫客户。", "");
				}else if(content.startsWith("接听客户呼叫。")){
					holder.customerContentText.setText("接听客户呼叫。".replace("。", ""));
					content = content.replace("接听客户呼叫。", "");
				}
			}else{
				holder.customerStatusRoot.setVisibility(View.GONE);
			}
		}
		
		// The body stays hidden for empty content and always hidden for types "4" and "5",
		// whatever content was computed above.
		if(content.equals("") || info.getType().equals("4") || info.getType().equals("5")) {
			holder.content.setVisibility(View.GONE);
		} else {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(content);
		}

		
		
		if(info.getType().equals("4") || info.getType().equals("6") || info.getType().equals("5")) {
			holder.customerAndLocationRoot.setVisibility(View.GONE);
		} else {
			// Type "2" shows a customer name: first the cached customer, then the name stored on
			// the record, then a fixed no-permission label.
			if(info.getType().equals("2")) {
				holder.typePic.setImageResource(R.drawable.ic_customer_gray);
				CustomerListContent.CustomerItemContent customer = 
						GroupDataService.getInstance().findCustomerById(info.getCustomer_id());
				if(customer != null) {
					holder.customerText.setText(customer.getName());
				} else {
					if(!TextUtils.isEmpty(info.getCustomer_name())){
						holder.customerText.setText(info.getCustomer_name() );
					}else {
						holder.customerText.setText("无权限客户");
					}
					
				}
			} else {
				
				// Other types show either the personal label, when there is no group id, or the
				// group name, with a deleted-group label when the group cannot be found.
				holder.customerRoot.setOnClickListener(null);
				if(info.getGroup_id().equals("")) {
					holder.customerText.setText("个人");
					holder.typePic.setImageResource(R.drawable.ic_private_gray);
				} else {
					holder.typePic.setImageResource(R.drawable.ic_group_gray);
					GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance()
							.findGroupInfo(info.getGroup_id());
					if(groupInfo != null) {
						holder.customerText.setText(groupInfo.getGroup_name());
					} else {
						holder.customerText.setText("已删除部门");
					}
				}
			}
		}
				
		// The location row is hidden when there is no location name.
		if(info.getLoc_name().equals("")) {
			holder.locationRoot.setVisibility(View.GONE);
		} else {
			holder.locationRoot.setVisibility(View.VISIBLE);
			holder.locationText.setText(info.getLoc_name());
		}
		
		holder.time.setText(GroupsHelper.formatDateSmart(info.getCreated()));
		
		// The whole row opens the record detail, while the comment button opens the same detail
		// aimed at its feed.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityLauncher.openCrmWorkRecordDetail(activity, info.getId());
			}
		});
		
		holder.commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityLauncher.openCrmWorkRecordDetailToFeed(activity, info.getId());
			}
		});
		
		// The top divider is hidden for the first item of each section, as reported by
		// isFirstItem.
		if(isFirstItem(info, position)) {
			holder.topDivider.setVisibility(View.GONE);
		} else {
			holder.topDivider.setVisibility(View.VISIBLE);
		}
	}
	
	private void bindScoreAndComments(final WorkRecordListContent.WorkRecordItemContent info, WorkRecordHolder holder) {
		// The comment count falls back to 0 when it is not a number, and the score count is the
		// number of evaluation ids, or 0 when the list is null.
		int comments = GroupsHelper.parseIntOr(info.getComments_count(), 0);
		int scores = 0;
		
		if(info.getEvaluations() != null) {
			scores = info.getEvaluations().size();
		}
		
		holder.scoreNumText.setText(""+scores);
		holder.commentNumText.setText(""+comments);
		
		holder.scoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleEvaluation(info);
			}
		});
		
		// The icon shows the pressed state when the current user's id is among the evaluations.
		if(info.isEvaluate(GroupsBaseActivity.currentUser.getId())) {
			holder.scoreImage.setImageResource(R.drawable.ic_zan_blue_press);
		} else {
			holder.scoreImage.setImageResource(R.drawable.ic_zan_blue_nor);
		}
	}
	
	/**
	 * A value of 0 means today and -1 means yesterday. Any other value is formatted by
	 * GroupsHelper.getDateLabel.
	 */
	public String getDayLabel(int dayAgo) {
		if(dayAgo == 0) {
			return "今天 ";
		} else if(dayAgo == -1) {
			return "昨天 ";
		} else {
			return GroupsHelper.getDateLabel(dayAgo);
		}
	}
	
	/**
	 * Replaces all records. A null list leaves the adapter empty but still rebuilt.
	 */
	public void setRecords(ArrayList<WorkRecordListContent.WorkRecordItemContent> records) {
		this.records.clear();
		if(records != null)
			this.records.addAll(records);
		rebuildSections();
	}
	
	/**
	 * Adds records after the existing ones. The whole section list is rebuilt, so a new record
	 * with the same day as the last old one joins its section.
	 */
	public void appendRecords(ArrayList<WorkRecordListContent.WorkRecordItemContent> records) {
		if(records != null)
			this.records.addAll(records);
		rebuildSections();
	}
	
	/**
	 * Removes only the first record with a matching id and returns right away, so the loop never
	 * continues after the list has changed. An unknown id changes nothing.
	 */
	public void removeRecord(String id) {
		if(records != null) {
			for(WorkRecordListContent.WorkRecordItemContent info : records) {
				if(info.getId().equals(id)) {
					records.remove(info);
					rebuildSections();
					return;
				}
			}
		}
	}
	
	/**
	 * Returns the created value of the last record in list order, or an empty string when there
	 * are no records.
	 */
	public String lastRecordTime() {
		String result = "";
		
		if(!records.isEmpty()) {
			result = records.get(records.size()-1).getCreated();
		}
		
		return result;
	}

	/**
	 * Caches the child views of the record layout on the row's tag, so recycled rows skip the view
	 * lookups; getRecordView fills them once per inflated row.
	 */
	public class WorkRecordHolder {
		ImageView topDivider;
		LinearLayout root;
		CircleAvatar avatar;
		
		TextView title;
		TextView time;
		TextView content;
		
		LinearLayout customerAndLocationRoot;
		LinearLayout customerRoot;
		TextView customerText;
		ImageView typePic;

		LinearLayout locationRoot;
		TextView locationText;
		
		
		LinearLayout taskRoot;
		TextView taskContent;
		ImageView taskTypePic;
		ImageView salesOpportunityTypePic;
		
		LinearLayout taskCustomerRoot;
		TextView taskCustomerText;
		
		RelativeLayout scoreButton;
		ImageView scoreImage;
		TextView scoreNumText;
		
		RelativeLayout commentButton;
		TextView commentNumText;
		
		LinearLayout customerStatusRoot;
		TextView customerStatusText;
		TextView customerContentText;
		
		TextView extraTextA;
		TextView extraTextB;
		TextView extraTextC;
		LinearLayout extraLayoutD;
		ImageView extraImageE;
		RelativeLayout extraRelativeF;
		ImageView extraImageG;
	}
	
	public View getRecordView(final int position, View convertView) {
		WorkRecordHolder holder;
		
		// Every recycled row comes from this same layout, because getChildViewType reports one
		// child type.
		if(convertView == null) {
			holder = new WorkRecordHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.listarray_crm_work_record, null);
			
			holder.topDivider = (ImageView)convertView.findViewById(R.id.record_top_divider);
			holder.root = (LinearLayout)convertView.findViewById(R.id.record_root);
			holder.avatar = (CircleAvatar)convertView.findViewById(R.id.record_avatar);
			holder.title = (TextView)convertView.findViewById(R.id.record_title);
			holder.time = (TextView)convertView.findViewById(R.id.record_time);
			holder.content = (TextView)convertView.findViewById(R.id.record_content);
			holder.customerAndLocationRoot = (LinearLayout)convertView.findViewById(R.id.record_customer_and_location_root);
			holder.customerRoot = (LinearLayout)convertView.findViewById(R.id.record_customer_root);
			holder.customerText = (TextView)convertView.findViewById(R.id.record_customer_text);
			holder.locationRoot = (LinearLayout)convertView.findViewById(R.id.record_location_root);
			holder.locationText = (TextView)convertView.findViewById(R.id.record_location_text);
			holder.taskRoot = (LinearLayout)convertView.findViewById(R.id.record_task_root);
			holder.taskContent = (TextView)convertView.findViewById(R.id.record_task_content);
			holder.taskCustomerRoot = (LinearLayout)convertView.findViewById(R.id.record_task_customer_root);
			holder.taskCustomerText = (TextView)convertView.findViewById(R.id.record_task_customer_text);
			holder.scoreButton = (RelativeLayout)convertView.findViewById(R.id.record_score_btn);
			holder.scoreImage = (ImageView)convertView.findViewById(R.id.record_score_img);
			holder.scoreNumText = (TextView)convertView.findViewById(R.id.record_score_num_text);
			holder.commentButton = (RelativeLayout)convertView.findViewById(R.id.record_comment_btn);
			holder.commentNumText = (TextView)convertView.findViewById(R.id.record_comment_num_text);
			holder.customerStatusRoot = (LinearLayout)convertView.findViewById(R.id.record_customer_status_root);
			holder.customerStatusText = (TextView)convertView.findViewById(R.id.record_customer_status);
			holder.customerContentText = (TextView)convertView.findViewById(R.id.record_customer_content);
			holder.typePic = (ImageView)convertView.findViewById(R.id.record_type_pic);
			holder.taskTypePic = (ImageView)convertView.findViewById(R.id.record_task_type_pic);
			holder.salesOpportunityTypePic = (ImageView)convertView.findViewById(R.id.record_sales_opportunity_type_pic);
			convertView.setTag(holder);
		} else {
			holder = (WorkRecordHolder)convertView.getTag();
		}
		
		// getItem is cast to a record, so this method must be reached only for child positions.
		final WorkRecordListContent.WorkRecordItemContent info = (WorkRecordListContent.WorkRecordItemContent)getItem(position);
		
		// Order matters: bindRecordItem sets the header, content and customer line before the task
		// block and the counts are bound.
		bindRecordItem(info, holder,position);
		bindTaskOrSaleInfo(info,holder);
		bindScoreAndComments(info, holder);
		
		return convertView;
	}
	
	private void bindTaskOrSaleInfo(final WorkRecordListContent.WorkRecordItemContent item, WorkRecordHolder holder) {
		// A task block needs type "4" or "6" and non-null task info. The icon and text come from
		// the first non-empty of customer id, project id and group id, and fall back to the
		// personal label.
		if((item.getType().equals("4") || item.getType().equals("6")) && item.getTask_info() != null) {
			holder.salesOpportunityTypePic.setVisibility(View.GONE);
			holder.taskRoot.setVisibility(View.VISIBLE);
			
			holder.taskRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String task_id = item.getTask_info().getTask_id();
					ArrayList<String> task_ids = new ArrayList<String>();
					task_ids.add(task_id);
					// Opens the job detail with a one-element id list and index 0, so only this
					// task is shown.
					ActivityLauncher.openJobDetailWithIndex(activity, "", 0, task_ids);
				}
			});
			
			holder.taskContent.setText(item.getTask_info().getTask_content());
			
			if(!item.getTask_info().getCustomer_id().equals("")) {
				holder.taskTypePic.setImageResource(R.drawable.ic_customer_gray);
				CustomerListContent.CustomerItemContent customer = 
						GroupDataService.getInstance().findCustomerById(item.getTask_info().getCustomer_id());
				if(customer != null) {
					holder.taskCustomerText.setText(customer.getName());
				} else {
					if(!TextUtils.isEmpty(item.getCustomer_name())){
						holder.taskCustomerText.setText(item.getCustomer_name() );
					}else {
						holder.taskCustomerText.setText("无权限客户");
					}
				}
			} else if(!item.getTask_info().getProject_id().equals("")) {
				holder.taskTypePic.setImageResource(R.drawable.ic_project_gray);
				holder.taskCustomerText.setText(item.getTask_info().getProject_title());
			} else if(!item.getTask_info().getGroup_id().equals("")) {
				holder.taskTypePic.setImageResource(R.drawable.ic_group_gray);
				GroupInfoContent.GroupInfo groupInfo = GroupDataService.getInstance()
						.findGroupInfo(item.getTask_info().getGroup_id());
				if(groupInfo != null) {
					holder.taskCustomerText.setText(groupInfo.getGroup_name());
				} else {
					holder.taskCustomerText.setText("已删除部门");
				}
			} else {
				holder.taskTypePic.setImageResource(R.drawable.ic_private_gray);
				holder.taskCustomerText.setText("个人");
			}
		}else if(item.getType().equals("5") && item.getSale_chance_info() != null){
			// A sale block needs type "5" and non-null sale-chance info.
			holder.taskRoot.setVisibility(View.VISIBLE);
			holder.salesOpportunityTypePic.setVisibility(View.VISIBLE);
			
			holder.taskRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					String saleId = item.getSale_chance_info().getSale_chance_id();
					ActivityLauncher.openCrmSalesOpportunityDetail(activity, saleId);
				}
			});
			
			holder.taskContent.setText(item.getSale_chance_info().getSale_chance_name());
			// The icon and text are cleared first because the customer lookup below sets them only
			// when the record has a customer id; otherwise a recycled row would keep stale values.
			holder.taskTypePic.setImageDrawable(null);
			holder.taskCustomerText.setText("");
			if(!item.getCustomer_id().equals("")) {
				holder.taskTypePic.setImageResource(R.drawable.ic_customer_gray);
				CustomerListContent.CustomerItemContent customer = 
						GroupDataService.getInstance().findCustomerById(item.getCustomer_id());
				if(customer != null) {
					holder.taskCustomerText.setText(customer.getName());
				} else {
					if(!TextUtils.isEmpty(item.getCustomer_name())){
						holder.taskCustomerText.setText(item.getCustomer_name() );
					}else {
						holder.taskCustomerText.setText("无权限客户");
					}
				}
			} 
			
		}else{
			// Any other record hides the block so that a recycled row shows no stale task.
			holder.taskRoot.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Overwrites the evaluation ids and the comment count of the first record with this id, then
	 * refreshes the list. An unknown id changes nothing.
	 */
	public void updateRecordEvaluation(String id,ArrayList<String> evaluationIds,String comments) {
		for(WorkRecordListContent.WorkRecordItemContent item : records){
			if(item.getId().equals(id)){
				item.setEvaluations(evaluationIds);
				item.setComments_count(comments);
				notifyDataSetChanged();
				break;
			}
		}
	}
}
