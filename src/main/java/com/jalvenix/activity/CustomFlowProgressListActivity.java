/*
 * Shows the approval progress of one flow document as a vertical timeline list. onCreate reads the
 * document from the launching intent, builds the adapter and calls refreshData. refreshData copies
 * the creator, creation time, approver steps and current step into fields that ProgressAdapter
 * reads on every getView. Each row is one approver step: its header icons depend on the step
 * status and on whether it is the current step. Its body is rebuilt with entries for recorded
 * results, for pending records and for approvers who have no record. When a child screen returns
 * result code 63 with a new document, the document is replaced, handed back to the caller and the
 * list is refreshed.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ExcelOperationPanel;
import com.jalvenix.base.SessionManager;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.AprInfoContent;
import com.jalvenix.content.ExcelAppModuleContent.AprInfoContent.AprResultInfo;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CustomFlowProgressListActivity extends GroupsBaseActivity{
		
	private TextView titleText;
	private LinearLayout leftButton;
	private ListView progressList;	
	/**
	 * Flow document being shown; when it is null, refreshData returns early, approverList stays
	 * null and the list shows no rows.
	 */
	private ExcelAppModuleContent excelContent;
	/**
	 * Approver steps taken from the document; getView treats position 0 as the creator's row and
	 * the last position as the end of the timeline.
	 */
	private  ArrayList<ExcelAppApproverItem> approverList;
	/**
	 * Step whose key matches the document's current position; refreshData puts an empty item here
	 * when no step matches, so the field is not null after refreshData.
	 */
	private ExcelAppApproverItem currentApprover;
	/**
	 * Creation time of the document, shown in the body of the first row.
	 */
	private String createdTime;
	
	private ProgressAdapter adapter;
	/**
	 * User read once when the activity object is built; rows that belong to this user on the
	 * current step get the action buttons instead of a plain name.
	 */
	private UserProfile currentUser2 = SessionManager.getCurrentUser();
	/**
	 * Creator's nickname; stays empty if GroupDataService has no user for the creator id.
	 */
	private String starterName = "";
	/**
	 * Opaque gray ARGB colors for the time line and the name line of each body entry.
	 */
	private int timeColor = 0xFF999999;
	private int nameColor = 0xFF666666;
	
	
	/**
	 * Binds the title bar and the list; its back button only finishes the activity, and the method
	 * must run after setContentView.
	 */
	private void initViews()
	{
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("进度");
		
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressList = (ListView)findViewById(R.id.progress_list);
	}
	
	/**
	 * Copies the document's data into the fields the adapter reads, then asks the list to redraw;
	 * the adapter must already exist, which onCreate ensures by creating it before the first call.
	 */
	private void refreshData(){
		if (excelContent == null)
			return;
		
		createdTime = excelContent.getCreated();
		String starterId = excelContent.getUser_id();
		GroupUser starter = GroupDataService.getInstance().getUserById(starterId);
		if (starter != null){
			starterName = starter.getNickname();
		}
		
		approverList = excelContent.getUser_list();
		
		// the starter's step always counts as done
		if (approverList != null && approverList.size() != 0)
		{
			ExcelAppApproverItem firstApprover = approverList.get(0);
			firstApprover.setStatus("1");
		}
		
		// Looks up the step whose block matches the document's current position.
		currentApprover = excelContent.findBlockById(excelContent.getCurr_pos());
		
		if (currentApprover == null){
			currentApprover = new ExcelAppApproverItem();
		}
		
		// Without this the list would keep showing rows built from the previous document.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCurrentUserChanged(boolean isLogout) {
		
	}
	
	/**
	 * Accepts an updated document only when resultCode is 63 and the extra is present. The old
	 * document's comments are copied onto the new one, the same intent is set as this activity's
	 * result so the caller gets it too, and the list is rebuilt.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data == null)
			return;
		
		if (resultCode == 63){
			ExcelAppModuleContent excelApp = (ExcelAppModuleContent)data.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");
			if (excelApp != null){
				excelApp.setComments(excelContent.getComments());
				excelContent = excelApp;
				setResult(63,data);
				refreshData();
			}
		}
	}
	
	/**
	 * Adapter over approverList; it reads the activity's fields directly, so it always shows what
	 * refreshData last stored.
	 */
	class ProgressAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				if (approverList != null)
					return approverList.size();
				else
					return 0;
			}

			@Override
			public Object getItem(int position) {
				return approverList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			/**
			 * Reuses the row's holder when the list passes a recycled view, then redraws every
			 * part of the row, because a recycled row still holds the state of its last position.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View retView = null;
				
				ProgressItemHolder holder = null;
				
				if (convertView == null){
					retView = getLayoutInflater().inflate(R.layout.progress_list_item_head, null);
					holder = new ProgressItemHolder();
					
					holder.titleView = (TextView)retView.findViewById(R.id.title);
					holder.suggestImage = (ImageView)retView.findViewById(R.id.suggest_img);
					holder.topLine = retView.findViewById(R.id.view_1);
					holder.upperLine = retView.findViewById(R.id.view_2);
					holder.lowerLine = retView.findViewById(R.id.view_3);
					holder.bottomLine = retView.findViewById(R.id.view_4);
					holder.endLine = retView.findViewById(R.id.view_5);
					holder.roundImage = (ImageView)retView.findViewById(R.id.round_img);
					holder.roundImageBig = (ImageView)retView.findViewById(R.id.round_img_big);
					holder.bodyContainer = (LinearLayout)retView.findViewById(R.id.progress_list_body);
					holder.dividerLine = retView.findViewById(R.id.item_head_divider_line);
					
					retView.setTag(holder);
					
				}else{
					retView = convertView;
					holder = (ProgressItemHolder)retView.getTag();
				}
				
				ExcelAppApproverItem approverItem = (ExcelAppApproverItem)getItem(position);
				
				// Body entries are rebuilt on every call; clearing first stops entries from the
				// row's previous position from piling up.
				holder.bodyContainer.removeAllViews();
				
				if (approverItem != null){
					// Resets to the small marker; only the current pending step switches to the
					// big one below.
					holder.roundImageBig.setVisibility(View.GONE);
					holder.roundImage.setVisibility(View.VISIBLE);
					
					if (approverItem.getTitle() != null){
						holder.titleView.setText(approverItem.getTitle());
						holder.titleView.setTextColor(Color.BLACK);
					}else{
						holder.titleView.setText("");
					}
					
				    
					
					// Status "0" on the current step shows the big marker and no suggestion icon;
					// on any other step it shows the instruction and subtask icons.
					if (approverItem.getStatus().equals("0")){
						if (currentApprover.getExcel_key().equals(approverItem.getExcel_key())){
							holder.suggestImage.setImageBitmap(null);
							holder.roundImageBig.setVisibility(View.VISIBLE);
							holder.roundImage.setVisibility(View.INVISIBLE);
						}else{
							holder.suggestImage.setImageResource(R.drawable.icon_instruction);
							holder.roundImageBig.setVisibility(View.INVISIBLE);
							holder.roundImage.setVisibility(View.VISIBLE);
							holder.roundImage.setImageResource(R.drawable.icon_subtask_02);
						}
					}
					else if (approverItem.getStatus().equals("2")){
						// Status "2" gets the late marker with the refused icon, and status "9"
						// gets the ok marker with the turn icon.
						holder.roundImageBig.setVisibility(View.INVISIBLE);
						holder.roundImage.setVisibility(View.VISIBLE);
						holder.roundImage.setImageResource(R.drawable.check_in_late_button);
						holder.suggestImage.setImageResource(R.drawable.icon_refused);
					}
					else if (approverItem.getStatus().equals("9")){
						holder.roundImageBig.setVisibility(View.INVISIBLE);
						holder.roundImage.setVisibility(View.VISIBLE);
						holder.roundImage.setImageResource(R.drawable.check_in_ok_button);
						holder.suggestImage.setImageResource(R.drawable.icon_turn);
					}else if (approverItem.getStatus().equals("1") && approverItem.containAction("2")){
						holder.roundImageBig.setVisibility(View.INVISIBLE);
						holder.roundImage.setVisibility(View.VISIBLE);
						holder.roundImage.setImageResource(R.drawable.check_in_ok_button);
						holder.suggestImage.setImageResource(R.drawable.icon_accept);
					}else{
						holder.suggestImage.setImageResource(R.drawable.icon_processed);
						holder.roundImageBig.setVisibility(View.INVISIBLE);
						holder.roundImage.setVisibility(View.VISIBLE);
						holder.roundImage.setImageResource(R.drawable.check_in_ok_button);
					}
					
					
					// Position 0 is the creator's row: its title is chosen by flow type,
					// overriding the step title set above, and its body holds a single entry with
					// the creator's name and the creation time.
					if (position == 0){
						if (excelContent.getiFlowType().equals("FLOW_APP_TYPE_FAWEN")){
							holder.titleView.setText("拟稿人");
						}else if(excelContent.getiFlowType().equals("FLOW_APP_TYPE_BAOGAO") 
								|| excelContent.getiFlowType().equals("FLOW_APP_TYPE_WENJIAN")){
							holder.titleView.setText("发起人");
						}else if(excelContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")){
							holder.titleView.setText("经办人");
						}else{
							holder.titleView.setText("发起人");
						}
						
						View bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_body, null);
						TextView handlerName = (TextView)bodyView.findViewById(R.id.handler_name);
						handlerName.setText(starterName);
						handlerName.setTextColor(nameColor);
						TextView handleTime = (TextView)bodyView.findViewById(R.id.handle_time);
						handleTime.setVisibility(View.VISIBLE);
						handleTime.setTextColor(timeColor);
						handleTime.setText(GroupsHelper.formatDateTimeNoSeconds(createdTime));
						TextView handleDesc = (TextView)bodyView.findViewById(R.id.handle_desc);
						handleDesc.setVisibility(View.GONE);
						
						// The container was cleared above and nothing was added since, so this
						// row's single entry always hides its top connector piece.
						if (holder.bodyContainer.getChildCount() == 0){
							View topView = bodyView.findViewById(R.id.body_view_1);
							topView.setVisibility(View.INVISIBLE);
						}
						
						holder.bodyContainer.addView(bodyView);
					}else{
						
						// Other rows list people only when the step names approvers; a step with
						// none keeps an empty body and an invisible divider.
						if (approverItem.getExcel_user_ids() != null && !approverItem.getExcel_user_ids().isEmpty()){
							holder.dividerLine.setVisibility(View.VISIBLE);
							// Users with at least one accepted record on this step, so the later
							// loop lists only the approvers not yet shown.
							ArrayList<String> affairedUsers = new ArrayList<String>();
							
							if (approverItem.getAprs_info() != null && !approverItem.getAprs_info().isEmpty()){
								
								// Records are walked in the order the item returns them sorted by
								// time, so entries appear in that order.
								ArrayList<AprInfoContent> approveInfos = approverItem.getSortAprs_infoByTime();
								
								for (AprInfoContent aprInfo : approveInfos){
									
									// Records with no user, or from users not named on the step,
									// are skipped and are not counted as shown.
									if (aprInfo.getUser_id() == null || !approverItem.getExcel_user_ids().contains(aprInfo.getUser_id()))
										continue;
									
									affairedUsers.add(aprInfo.getUser_id());
	
									if (aprInfo.getRets() != null){
										// Each result in a record becomes one entry with the name,
										// the formatted time and, when not empty, the quoted
										// description.
										for (int i = 0; i < aprInfo.getRets().size(); i++){
											
											AprResultInfo result = aprInfo.getRets().get(i);
											
											View bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_body, null);
											TextView handlerName = (TextView)bodyView.findViewById(R.id.handler_name);
											handlerName.setText(aprInfo.getNickname());
											handlerName.setTextColor(nameColor);
											
											TextView handleTime = (TextView)bodyView.findViewById(R.id.handle_time);
											handleTime.setText(GroupsHelper.formatDateTimeNoSeconds(result.getDtime()));
											handleTime.setTextColor(timeColor);
											handleTime.setVisibility(View.VISIBLE);
											
											TextView handleDesc = (TextView)bodyView.findViewById(R.id.handle_desc);
											if (result.getDescr() != null && !result.getDescr().equals("")){
												handleDesc.setVisibility(View.VISIBLE);
												// For a record with status "2" the description
												// inside the quotes is highlighted in red through
												// GroupsHelper.highlightText; otherwise it is shown
												// as plain quoted text.
												if (aprInfo.getStatus().equals("2")){
													handleDesc.setTextColor(nameColor);
													String content = "“" + result.getDescr() + "”";
													GroupsHelper.highlightText(content, result.getDescr(),Color.RED,handleDesc);
												}else{
													handleDesc.setTextColor(nameColor);
													handleDesc.setText("“" + result.getDescr() + "”");
												}
											}else{
												handleDesc.setVisibility(View.GONE);
											}
											
											// The top connector piece stays visible only for the
											// first result of a record when entries already sit
											// above it. Example: record A with two results, then
											// record B with one: A's first is hidden (container
											// empty), A's second is hidden (i is 1), B's first
											// stays visible (two entries above, i is 0).
											if (holder.bodyContainer.getChildCount() != 0 && i == 0){
											}else{
												View topView = bodyView.findViewById(R.id.body_view_1);
												topView.setVisibility(View.INVISIBLE);
											}
											
											holder.bodyContainer.addView(bodyView);
										}
									}
									
									// A record with status "0" also adds a pending entry after its
									// results, with no time shown.
									if (aprInfo.getStatus().equals("0")){
										View bodyView = null;
										// The pending entry gets action buttons only when this
										// step is the current one and the signed-in user owns the
										// record; the panel fills the button container with
										// operations for the whole document.
										if (currentApprover.getExcel_key().equals(approverItem.getExcel_key())
												&& currentUser2 != null
												&& currentUser2.getId().equals(aprInfo.getUser_id())){
											bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_button, null);
											TextView handlerName = (TextView)bodyView.findViewById(R.id.handler_name);
											handlerName.setText(aprInfo.getNickname());
											handlerName.setTextColor(nameColor);
											
											TextView handleTime = (TextView)bodyView.findViewById(R.id.handle_time);
											handleTime.setVisibility(View.GONE);
											
											LinearLayout buttonContainer = (LinearLayout)bodyView.findViewById(R.id.button_container);
											buttonContainer.removeAllViews();
											
											ExcelOperationPanel operationPanel = new ExcelOperationPanel(
													CustomFlowProgressListActivity.this, buttonContainer, GroupsHelper.dpToPx(10.0F));
											operationPanel.showOperations(excelContent);								
										}else{
											bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_body, null);
											TextView handlerName = (TextView)bodyView.findViewById(R.id.handler_name);
											handlerName.setText(aprInfo.getNickname());
											handlerName.setTextColor(nameColor);
											
											TextView handleTime = (TextView)bodyView.findViewById(R.id.handle_time);
											handleTime.setVisibility(View.GONE);
											
											TextView handleDesc = (TextView)bodyView.findViewById(R.id.handle_desc);
											handleDesc.setVisibility(View.GONE);
										}
										
										// Pending entries always hide their top connector piece,
										// unlike the result entries above.
										View topView = bodyView.findViewById(R.id.body_view_1);
										topView.setVisibility(View.INVISIBLE);
										
										holder.bodyContainer.addView(bodyView);								
									}									
								}
							}
							
							// Approvers with no record get a name-only entry; a user missing from
							// GroupDataService is shown with a placeholder nickname.
							for (String userId : approverItem.getExcel_user_ids())
							{
								if (affairedUsers.contains(userId))
									continue;
								
								GroupUser noAffairUserInfo = GroupDataService.getInstance().getUserById(userId);
								if (noAffairUserInfo == null){
									noAffairUserInfo = new GroupUser();
									noAffairUserInfo.setNickname("已删除用户");
								}
								
								View bodyView = null;
								
								// Buttons go to the signed-in user on the current step only while
								// the step status is "0" or empty; this branch adds its own view
								// and uses continue to skip the shared add below.
								if (currentApprover.getExcel_key().equals(approverItem.getExcel_key())
										&& currentUser2 != null
										&& currentUser2.getId().equals(userId) 
										&& approverItem.getStatus() != null 
										&& (approverItem.getStatus().equals("0") || approverItem.getStatus().equals("") )){
									bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_button, null);
									TextView handlerName = (TextView)bodyView.findViewById(R.id.handler_name);
									handlerName.setText(noAffairUserInfo.getNickname());
									handlerName.setTextColor(nameColor);
									
									TextView handleTime = (TextView)bodyView.findViewById(R.id.handle_time);
									handleTime.setVisibility(View.GONE);
									
									LinearLayout buttonContainer = (LinearLayout)bodyView.findViewById(R.id.button_container);
									buttonContainer.removeAllViews();
									
									ExcelOperationPanel operationPanel = new ExcelOperationPanel(
											CustomFlowProgressListActivity.this, buttonContainer, GroupsHelper.dpToPx(10.0F));
									operationPanel.showOperations(excelContent);
									View topView = bodyView.findViewById(R.id.body_view_1);
									
									if (holder.bodyContainer.getChildCount() == 0){
										topView.setVisibility(View.INVISIBLE);
									}
									holder.bodyContainer.addView(bodyView);
									continue;
								}else{
									bodyView = getLayoutInflater().inflate(R.layout.progress_list_item_body, null);
									TextView handlerName = (TextView)bodyView.findViewById(R.id.handler_name);
									handlerName.setText(noAffairUserInfo.getNickname());
									handlerName.setTextColor(nameColor);
									
									TextView handleTime = (TextView)bodyView.findViewById(R.id.handle_time);
									handleTime.setVisibility(View.GONE);
									
									TextView handleDesc = (TextView)bodyView.findViewById(R.id.handle_desc);
									handleDesc.setVisibility(View.GONE);
								}
								
								
								// Only the first entry in the body hides its top connector piece.
								if (holder.bodyContainer.getChildCount() == 0){
									View topView = bodyView.findViewById(R.id.body_view_1);
									topView.setVisibility(View.INVISIBLE);
								}								
								holder.bodyContainer.addView(bodyView);
							}
						}else{
							holder.dividerLine.setVisibility(View.INVISIBLE);
						}
					}
					
					// stretch the connector line to the body height once it is laid out
					final View endLine = holder.bottomLine;
					final LinearLayout bodyContainer = holder.bodyContainer;
					// The 50 ms delay reads the body height after the entries were added; note
					// that endLine here is the holder's bottomLine, not its endLine field.
					holder.bottomLine.postDelayed(new Runnable() {					
					@Override
					public void run() {
							ViewGroup.LayoutParams params = endLine.getLayoutParams();
							params.height = bodyContainer.getHeight();
							endLine.setLayoutParams(params);
						}
					},50);
					
					
					// The first row shows no line above its marker, the last row ends with endLine
					// instead of a line below, and middle rows show all four pieces. A one-row
					// list matches both the first and last blocks, so top and upper end invisible,
					// lower and bottom invisible, and endLine visible.
					if (position == 0){
						holder.topLine.setVisibility(View.INVISIBLE);
						holder.upperLine.setVisibility(View.INVISIBLE);
						holder.lowerLine.setVisibility(View.VISIBLE);
						holder.bottomLine.setVisibility(View.VISIBLE);
						holder.endLine.setVisibility(View.GONE);
					}
					
					if (position == approverList.size() - 1){
						if (position > 0){
							holder.topLine.setVisibility(View.VISIBLE);
							holder.upperLine.setVisibility(View.VISIBLE);
						}
						holder.lowerLine.setVisibility(View.INVISIBLE);
						holder.bottomLine.setVisibility(View.INVISIBLE);
						holder.endLine.setVisibility(View.VISIBLE);
					}
					
					if (position > 0 && position < approverList.size() - 1){
						holder.topLine.setVisibility(View.VISIBLE);
						holder.upperLine.setVisibility(View.VISIBLE);
						holder.lowerLine.setVisibility(View.VISIBLE);
						holder.bottomLine.setVisibility(View.VISIBLE);
						holder.endLine.setVisibility(View.GONE);
					}
				}
				
				return retView;
			}
		
		/**
		 * Cached views of one row, so a recycled row needs no findViewById calls.
		 */
		class ProgressItemHolder{
			private TextView titleView;
			private ImageView suggestImage;
			private View topLine;
			private View upperLine;
			private View lowerLine;
			private View bottomLine;
			private View endLine;
			private ImageView roundImage;
			private ImageView roundImageBig;
			private LinearLayout bodyContainer;
			private View dividerLine;
		}
	}
	
	/**
	 * Order matters: the layout must be set before initViews looks up views, and the adapter must
	 * exist before refreshData calls notifyDataSetChanged.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_list);
		initViews();
		
		Intent intent = getIntent();
		excelContent = (ExcelAppModuleContent) intent.getSerializableExtra("INTNT_PROGRESS_DATA");
		adapter = new ProgressAdapter();
		progressList.setAdapter(adapter);
		
		refreshData();
	}

}
