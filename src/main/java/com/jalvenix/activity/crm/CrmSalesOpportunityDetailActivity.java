/*
 * Shows one sales opportunity loaded by id, and lets a manager of its customer change its phase,
 * mark it lost, record the actual deal, and add or remove attachments. onCreate reads the id,
 * builds the views and starts LoadDetailTask, whose result goes into the shared opportunity field
 * that bindData renders. Phase, deal and file changes edit a clone and pass through
 * saveOpportunity. Only when that save succeeds does the clone replace the field, the page rebind,
 * and the activity result carry it back. New photos and files are first uploaded through
 * FileUploadManager and then saved the same way, while an open comment panel takes the back key,
 * activity results and matching incoming comments.
 */
package com.jalvenix.activity.crm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.AttachmentListView.AttachmentListener;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.CommentChatPanel.ChatPanelListener;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.CustomerListContent.CustomerItemContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.SaleStepContent.SaleStep;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.content.SalesOpportunityDetailContent.SalesOpportunityContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CrmConfigTask;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.FileUploadManager.UploadListener;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.SalesOpportunitySaveTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CrmSalesOpportunityDetailActivity extends GroupsBaseActivity {


	public final static String NOTIFY_ACTION = "action.notify.saleOpportunity";


	private RelativeLayout rootLayout;
	private RelativeLayout contentLayout;
	private TextView leftTitleText;
	private TextView rightTitleText;
	private LinearLayout leftButton;
	private LinearLayout rightButton;
	private RelativeLayout bottomLayout;
	private TextView feedCountText;
	private TextView customerText;
	private TextView phaseText;
	private TextView turnoverTimeText;
	private TextView turnoverMoneyText;
	private TextView nameText;
	private RelativeLayout customerRoot;
	private RelativeLayout phaseRoot;
	private RelativeLayout turnoverTimeRoot;
	private RelativeLayout describeRoot;
	private TextView describeText;
	private LinearLayout realInfoRoot;
	private TextView realTimeText;
	private TextView realMoneyText;
	private TextView sourceText;

    private RelativeLayout scrollRoot;
	private HorizontalScrollView picScroll;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	private LoadingView loadingView;

	private LinearLayout addFileButton;
	private LinearLayout addFileRoot;
	private LinearLayout phaseArrow;
	private LinearLayout customerArrow;

	private ImageView stateImage;


	/**
	 * Taken from the launching intent and used for the detail request, for matching pushed chat
	 * events, and for the notice key cleared after a successful load.
	 */
	private String opportunityId;
	/**
	 * Null until LoadDetailTask succeeds, so canManageCustomer, bindData and the file paths need a
	 * loaded detail. It is replaced by the saved clone after each successful save, and by the
	 * returned content after an edit result.
	 */
	private SalesOpportunityDetailContent.SalesOpportunityContent opportunity;

	private AttachmentListView attachmentView;

	/**
	 * Non-null only while the comment panel is open; while set, it receives the back key, every
	 * activity result and matching incoming comments.
	 */
	private CommentChatPanel detailPanel = null;
	/**
	 * Refilled from the phase config before each phase dialog; its indices match the first items
	 * of that dialog.
	 */
	private ArrayList<SaleStep> saleSteps = new ArrayList<SaleStep>();

	/**
	 * Set from the intent so the comment panel opens once after the first successful load; it is
	 * cleared there before the panel opens.
	 */
	private boolean fromFeed = false;

	private void initViews() {
		rootLayout = (RelativeLayout) findViewById(R.id.sales_opportunity_detail_root);
		contentLayout = (RelativeLayout) findViewById(R.id.sales_opportunity_detail_content);
		leftTitleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		leftTitleText.setText("销售机会");

		rightTitleText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightTitleText.setText("编辑");

		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The edit screen opens only when showCrmExpireDialog returns true, and it
				// receives the opportunity currently shown.
				if(GroupsHelper.showCrmExpireDialog(CrmSalesOpportunityDetailActivity.this, "")) {
					ActivityLauncher.openSalesOpportunityCreate(CrmSalesOpportunityDetailActivity.this, opportunity);
				}
			}
		});

		turnoverTimeRoot = (RelativeLayout) findViewById(R.id.sales_opportunity_turnover_time_root);
		describeRoot = (RelativeLayout) findViewById(R.id.sales_opportunity_describe_root);

		nameText = (TextView) findViewById(R.id.sales_opportunity_name);
		customerText = (TextView) findViewById(R.id.sales_opportunity_customer_text);
		phaseText = (TextView) findViewById(R.id.sales_opportunity_phase_text);
		turnoverTimeText = (TextView) findViewById(R.id.sales_opportunity_turnover_time);
		turnoverMoneyText = (TextView) findViewById(R.id.sales_opportunity_turnover_money);
		feedCountText = (TextView) findViewById(R.id.sales_opportunity_detail_bottom_feed_num);
		bottomLayout = (RelativeLayout) findViewById(R.id.sales_opportunity_detail_bottom);
		bottomLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDetailPanel();
			}
		});

		customerRoot = (RelativeLayout) findViewById(R.id.sales_opportunity_customer_root);
		customerArrow = (LinearLayout) findViewById(R.id.sales_opportunity_customer_right_arrow);
		phaseArrow = (LinearLayout) findViewById(R.id.sales_opportunity_phase_arrow);

		phaseRoot = (RelativeLayout) findViewById(R.id.sales_opportunity_phase_root);
		// Phase changes are allowed only for a manager of the opportunity's customer. The step
		// list is fetched through CrmConfigTask on each tap, and the dialog opens only when that
		// load reports success.
		phaseRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(canManageCustomer()) {
					CrmConfigTask.load(CrmConfigTask.TYPE_PHASE, new CrmConfigTask.ConfigCallback() {

						@Override
						public void onConfigResult(boolean result, Object data) {
							if(result) {
								ArrayList<SaleStep> steps = (ArrayList<SaleStep>) data;
								saleSteps.clear();
								saleSteps.addAll(steps);
								showPhaseDialog();
							}
						}
					});
				}
			}
		});

		realInfoRoot = (LinearLayout) findViewById(R.id.sales_opportunity_real_info_root);
		realTimeText = (TextView) findViewById(R.id.sales_opportunity_turnover_time_real);
		realMoneyText = (TextView) findViewById(R.id.sales_opportunity_turnover_money_real);
		describeText = (TextView) findViewById(R.id.sales_opportunity_describe);
		sourceText = (TextView) findViewById(R.id.sales_opportunity_source_text);

        scrollRoot = (RelativeLayout) findViewById(R.id.scroll_root);

		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		picScroll = (HorizontalScrollView) findViewById(R.id.pic_scrollview);
		picRoot = (LinearLayout) findViewById(R.id.pic_root);
		fileRoot = (LinearLayout) findViewById(R.id.file_root);

		addFileButton = (LinearLayout) findViewById(R.id.sales_opportunity_add_file_btn);
		addFileButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddFileMenu();
			}
		});

		addFileRoot = (LinearLayout) findViewById(R.id.sales_opportunity_add_file_root);

		stateImage = (ImageView) findViewById(R.id.sales_opportunity_state_img);

		// Runs before any data is loaded, so the badge shows 0 until the detail arrives.
		updateFeedCount();
	}

	/**
	 * True only when the customer is found in the local GroupDataService cache and reports the
	 * current user as a manager; a customer missing from the cache counts as not manageable. It
	 * reads opportunity, so it needs a loaded detail.
	 */
	private boolean canManageCustomer() {
		CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(opportunity.getCustomer_id());
		if(customer != null && customer.isCustomerManager(currentUser.getId())) {
			return true;
		}
		return false;
	}

	/**
	 * Asks for the actual deal amount when a step at 100 percent is picked. opp is the clone
	 * already carrying the new phase, so cancelling saves nothing and leaves the shown opportunity
	 * untouched.
	 */
	private void showRealDealDialog(final SalesOpportunityContent opp) {
		Builder builder = DialogHelper.createTitledDialog(this, "实际成交金额");
		View view = DialogHelper.createTextEntryView(this);
		builder.setView(view);

		final EditText editText = (EditText) view.findViewById(R.id.dialog_edit);
		// Prefills with the estimate minus thousands separators, so the numeric input accepts it:
		// "1,200.50" becomes "1200.50". The cursor is placed at the end.
		String sum = opp.getEstimated_deal_sum().replace(",", "");
		editText.setText(sum);
		editText.setSelection(sum.length());
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			// Runs after every edit, including the delete below. It acts only when more than two
			// digits follow the dot, a leading dot included.
			@Override
			public void afterTextChanged(Editable s) {
				String changeValue = s.toString();
				int position = changeValue.indexOf(".");
				if (position >= 0) {
					// Counts the digits after the first dot. For "12.3456" the position is 2 and 7
					// - 2 - 1 = 4, so everything from index 5 on is cut, leaving "12.34".
					if (changeValue.length() - position - 1 > 2) {
						s.delete(position + 3, changeValue.length());
					}
				}
			}
		});


		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String sum = editText.getText().toString();
				GroupsHelper.hideKeyboard(CrmSalesOpportunityDetailActivity.this, editText);
				// The deal date is always today's date in yyyy-MM-dd form, not a date the user
				// picks.
				Date now = new Date();
				SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
				String todayStr = dateFmt.format(now);
				String formatSum = sum;
				// A non-empty entry is normalised to two decimals, with 0.0 passed as the fallback
				// to parseDoubleOr: "1200.5" becomes "1200.50". An empty entry is saved as an
				// empty string.
				if(!sum.equals("")) {
					DecimalFormat df = new DecimalFormat("0.00");
					formatSum = df.format(GroupsHelper.parseDoubleOr(sum, 0.0));
				}

				opp.setReal_deal_sum(formatSum);
				opp.setReal_deal_date(todayStr);
				// Recording a deal also clears the lost flag, so an opportunity that was marked
				// lost is shown as won after the save.
				opp.setIs_miss("0");

				saveOpportunity(opp, "TYPE_UPDATE_PHASE");
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				GroupsHelper.hideKeyboard(CrmSalesOpportunityDetailActivity.this, editText);
			}
		});
		builder.show();
		GroupsHelper.focusAndShowKeyboard(this, editText);
	}


	private AlertDialog phaseDialog = null;
	/**
	 * Builds one label per step as key, space, value and a percent sign: a step with key A and
	 * value 60 shows "A 60%". The lost item and the cancel item follow the steps.
	 */
	private void showPhaseDialog() {
		// Stops a second dialog from stacking up through repeated taps or config callbacks while
		// one is showing; the dismiss listener below clears the field.
		if(phaseDialog != null)
			return;

		ArrayList<String> items = new ArrayList<String>();
		for(int i=0; i<saleSteps.size(); ++i) {
			items.add(saleSteps.get(i).getKey() + " " + saleSteps.get(i).getValue() + "%");
		}
		items.add("机会流失");
		items.add("取消");
		int length = items.size();

		final CharSequence[] items2 = items.toArray(new CharSequence[length]);

		phaseDialog = DialogHelper.createTitledDialog(this, "").setItems(items2, new
																DialogInterface.OnClickListener(
															   ) {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// The two trailing items are matched by text before the index test. Steps
						// fill indices 0 to size - 1, so with three steps, index 2 is the last
						// step, 3 is lost and 4 is cancel.
						CharSequence itemText = items2[which];
						if(itemText.equals("取消")) {
							return;
						}
						else if(itemText.equals("机会流失")) {
							// Marking lost keeps the current phase and only sets is_miss to "1";
							// bindData then shows the lost label in place of the phase.
							SalesOpportunityContent updateOpp = (SalesOpportunityContent) opportunity.clone();
							updateOpp.setIs_miss("1");
							saveOpportunity(updateOpp, "TYPE_UPDATE_PHASE");
							return;
						}
						else if(which < saleSteps.size()) {
							String percent = saleSteps.get(which).getValue();
							SalesOpportunityContent updateOpp = (SalesOpportunityContent) opportunity.clone();
							updateOpp.setSale_phase_key(saleSteps.get(which).getKey());
							updateOpp.setSale_phase_value(saleSteps.get(which).getValue());
							// Only a step whose value is exactly "100" asks for the actual deal.
							// Any other step wipes the real deal date and sum and clears the lost
							// flag before saving.
							if(percent.equals("100")) {
								showRealDealDialog(updateOpp);
							} else {
								updateOpp.setReal_deal_date("");
								updateOpp.setReal_deal_sum("");
								updateOpp.setIs_miss("0");
								saveOpportunity(updateOpp, "TYPE_UPDATE_PHASE");
							}
						}
					}
				}).create();

		phaseDialog.show();
		// Clears the field on any dismissal, including the dismiss call in the item handler, so
		// the next tap can build a fresh dialog.
		phaseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				phaseDialog = null;
			}
		});
	}


	/**
	 * Builds a panel only when none is open, so repeated taps on the bottom bar do nothing while
	 * it is showing.
	 */
	private void showDetailPanel() {
		if(detailPanel == null) {
			detailPanel = new CommentChatPanel(this, rootLayout, opportunity, new ChatPanelListener() {
				@Override
				public void onPanelShowStateChanged(boolean show) {
					if(show) {
						// While the panel opens, the content behind it shrinks to 95% over 300 ms;
						// the hide callback with a true flag scales it back to full size.
						ViewPropertyAnimator.animate(contentLayout).setDuration(((long) 300)).scaleX(0.95f).scaleY(0.95f);
					}
				}

				@Override
				public void onPanelHideStateChanged(boolean hide) {
					// A false hide flag drops the panel reference, so the next tap builds a new
					// panel. It also refreshes the badge from comments that may have been added
					// while the panel was open.
					if(!hide) {
						detailPanel = null;
						updateFeedCount();
					} else {
						ViewPropertyAnimator.animate(contentLayout).setDuration(((long) 300)).scaleX(1f).scaleY(1f);
					}
				}
			});

			detailPanel.showChatPanel(true);
		}
	}


	private void updateFeedCount() {
		// Capped at 99 for the badge, so 150 comments show "99"; a missing opportunity or comment
		// list shows 0.
		int feedCount = (opportunity != null && opportunity.getComments() != null)?Math.min(opportunity.getComments().size(), 99):0;
		feedCountText.setText(feedCount+ "");
	}


	/**
	 * Joins created date, creator name and source with single spaces. The name comes from the
	 * local user cache. If the user is not there, the stored nickname with a departed suffix is
	 * used, and if that is also empty, a fixed removed-user label.
	 */
	private CharSequence buildSourceLine(SalesOpportunityContent opportunity) {
		String ret = "";
		String dateStr = GroupsHelper.toDateOnly(opportunity.getCreated());

		String creatorName = "被移除用户";
		GroupUser groupUser = GroupDataService.getInstance().getUserById(opportunity.getCreator_uid());
		if(groupUser != null) {
			creatorName = groupUser.getNickname();
		} else {
			if(!opportunity.getCreator_nickname().equals("")) {
				creatorName = opportunity.getCreator_nickname() + "(已离职)";
			}
		}

		ret += dateStr + " " + creatorName + " " + opportunity.getSale_source();
		return ret;
	}


	/**
	 * Renders opportunity into the fields and rebuilds the listeners and the attachment view. It
	 * runs after the load, after each successful save and after an edit result, so each visibility
	 * here is set in both branches.
	 */
	private void bindData() {
		nameText.setText(opportunity.getName());
		CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(opportunity.getCustomer_id());
		String customerName = "";
		// A customer missing from the local cache is shown with a fixed no-permission label, and
		// its row gets no click listener and no arrow.
		if(customer != null) {
			if(customer.getShowCompanyname().equals("")) {
				customerName = customer.getName();
			} else {
				customerName = customer.getName() + "-" + customer.getShowCompanyname();
			}
			customerRoot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ActivityLauncher.openCrmCustomerDetail(CrmSalesOpportunityDetailActivity.this, opportunity.getCustomer_id());
				}
			});
			customerArrow.setVisibility(View.VISIBLE);
		} else {
			customerRoot.setOnClickListener(null);
			customerArrow.setVisibility(View.GONE);
			customerName = "无权限客户";
		}

		//管理者可用
		if(canManageCustomer()) {
			addFileRoot.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			phaseArrow.setVisibility(View.VISIBLE);
		} else {
			addFileRoot.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
			phaseArrow.setVisibility(View.GONE);
		}


		customerText.setText(customerName);

		// An empty estimated date hides its row; the text is set either way.
		if(opportunity.getEstimated_deal_date().equals("")) {
            turnoverTimeRoot.setVisibility(View.GONE);
		} else {
			turnoverTimeRoot.setVisibility(View.VISIBLE);
		}
		turnoverTimeText.setText(opportunity.getEstimated_deal_date());
		turnoverMoneyText.setText(GroupsHelper.formatNumber(opportunity.getEstimated_deal_sum(), 2));
		// The lost flag takes precedence over the phase. With no phase key and not lost, phaseText
		// keeps whatever it showed before.
		if(opportunity.getIs_miss().equals("1")) {
			phaseText.setText("机会流失");
		} else {
			if(opportunity.getSale_phase_key() != null && !opportunity.getSale_phase_key().equals("")) {
				phaseText.setText(opportunity.getSale_phase_key() + " " + opportunity.getSale_phase_value() + "%");
			}
		}

		if(opportunity.getDesc().equals("")) {
			describeRoot.setVisibility(View.GONE);
		} else {
			describeRoot.setVisibility(View.VISIBLE);
		}
		describeText.setText(opportunity.getDesc());
		sourceText.setText(buildSourceLine(opportunity));

		// The real deal figures and the state image appear only for a phase value of "100" that is
		// not marked lost.
		if(opportunity.getSale_phase_value().equals("100") && !opportunity.getIs_miss().equals("1")) {
			realInfoRoot.setVisibility(View.VISIBLE);
			realMoneyText.setText(GroupsHelper.formatNumber(opportunity.getReal_deal_sum(), 2));
			realTimeText.setText(opportunity.getReal_deal_date());
			stateImage.setVisibility(View.VISIBLE);
		} else {
			realInfoRoot.setVisibility(View.GONE);
			stateImage.setVisibility(View.GONE);
		}


		phaseRoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(canManageCustomer()) {
					CrmConfigTask.load(CrmConfigTask.TYPE_PHASE, new CrmConfigTask.ConfigCallback() {

						@Override
						public void onConfigResult(boolean result, Object data) {
							if(result) {
								ArrayList<SaleStep> steps = (ArrayList<SaleStep>) data;
								saleSteps.clear();
								saleSteps.addAll(steps);
								showPhaseDialog();
							}
						}
					});
				}
			}
		});


		//更新附件
		attachmentView = new AttachmentListView(this, canManageCustomer(), picScroll, picRoot, fileRoot, null, new AttachmentListener() {
			
			@Override
			public void onUploadResult(Object file, UploadFileResultContent data,
                                       String path) {

			}

			// Rebuilds the id and item lists without the deleted file's id, so every entry sharing
			// that id is dropped. When the opportunity has no file list, nothing happens.
			@Override
			public void onDelete(Object f) {
				FileItemContent file = (FileItemContent) f;

				if(opportunity.getFiles() == null) {
					return;
				}

				ArrayList<String> fileIds = new ArrayList<String>();
				ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
				for(FileItemContent item : opportunity.getFiles()) {
					if(!item.getFile_id().equals(file.getFile_id())) {
						fileIds.add(item.getFile_id());
						fileItems.add(item);
					}
				}

				// Like the phase and upload paths, this edits a clone, so the shown opportunity's
				// file list changes only once the save succeeds.
				SalesOpportunityContent updateOpp = (SalesOpportunityContent) opportunity.clone();
				updateOpp.setFile_ids(fileIds);
				updateOpp.setFiles(fileItems);
				saveOpportunity(updateOpp, "TYPE_UPDATE_FILES");
			}
		});
		// Receives the current list after the listener is in place; whether entries can be managed
		// was fixed at construction from canManageCustomer.
		attachmentView.setFileItems(opportunity.getFiles());
	}
	
	
	/**
	 * Fetches the detail on NetTask.executor. onPreExecute hides the content and edit button
	 * behind the loading view, and doInBackground calls GroupApi with the current user's id and
	 * token. onPostExecute binds the result, or closes the activity when checkResponse rejects it.
	 */
	public class LoadDetailTask extends AsyncTask<Void, Void, Void> {
		
		SalesOpportunityDetailContent detailResult;
		
		@Override
		protected void onPreExecute() {
			loadingView.setVisibility(View.VISIBLE);
			// The edit button stays hidden until bindData chooses between VISIBLE and GONE.
			rightButton.setVisibility(View.INVISIBLE);
            scrollRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			detailResult = GroupApi.getSalesOpportunityDetail(currentUser.getId(), currentUser.getToken(), opportunityId);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(GroupsHelper.checkResponse(detailResult, CrmSalesOpportunityDetailActivity.this, false)) {
				opportunity = detailResult.getData();
				bindData();

                updateFeedCount();
    			loadingView.setVisibility(View.INVISIBLE);

                scrollRoot.setVisibility(View.VISIBLE);
    			if(fromFeed) {
    				fromFeed = false;
    				showDetailPanel();
    			}

                updateFeedCount();

				//删除该商机的草稿
				GroupDataService.getInstance().clearNotice("salechance_" + opportunityId);
			} else {
				finish();
			}
		}
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_sales_opportunity_detail);

		opportunityId = getIntent().getStringExtra("INTENT_SALES_OPPORTUNITY_ID_KEY");
		fromFeed = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		// photoPath is restored so that a camera result delivered to a recreated activity can
		// still find the capture file in the request 8 branch.
		if(savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photo_path", "");
		}

		initViews();

		LoadDetailTask task = new LoadDetailTask();
		task.executeOnExecutor(NetTask.executor, new Void[]{});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", photoPath);
	}


	/**
	 * Handles pushed chat events for this opportunity: salechance_notice messages of comment, pic
	 * or voice type whose identify id segment equals opportunityId. A deep clone is used, so the
	 * shared event is never edited. With the panel open, the panel's answer is returned; otherwise
	 * the comment is appended to the loaded opportunity and false is returned.
	 */
	@Override
	public boolean shouldIgnoreEvent(Object data) {
		if(data instanceof GroupChatContent) {
			GroupChatContent chat = (GroupChatContent) data;
			if(chat != null && opportunityId.equals(GroupsHelper.getSegmentFromName(chat.getParams().getIdentify_id()))) {
				if(chat.getType().equals("salechance_notice")
						&& (chat.getParams().getMsg_type().equals("salechance_comment")
						|| chat.getParams().getMsg_type().equals("pic")
						|| chat.getParams().getMsg_type().equals("voice"))) {
					GroupChatContent clone = (GroupChatContent) chat.deepClone();
					if(detailPanel != null) {
						return detailPanel.onCommentReceived(clone);
					} else if(opportunity != null) {
						ArrayList<CustomerCommentsItemContent> comments = opportunity.getComments();
						if(comments == null) {
							comments = new ArrayList<CustomerCommentsItemContent>();
							opportunity.setComments(comments);
						}
						// A non-empty msg_data replaces the chat content before it is converted
						// into a comment.
						if(!clone.getParams().getMsg_data().equals("")) {
							clone.setContent(clone.getParams().getMsg_data());
						}
						comments.add(CommentChatPanel.toCustomerComment(clone));
						updateFeedCount();
					}
				}
			}
		}
		return false;
	}


	@Override
	public void onCurrentUserChanged(boolean success) {
		updateFeedCount();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open comment panel instead of the activity; the panel reference is
		// cleared later by its hide callback.
		if(detailPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			detailPanel.hideChatPanel(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Marks a non-image file with type "3" and its chosen name, then uploads it together with the
	 * existing files.
	 */
	private void addFile(String path, String fileName) {
		FileItemContent item = new FileItemContent();
		item.setFile_path(path);
		item.setType("3");
		item.setFile_name(fileName);

		ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
		if(opportunity.getFiles() != null) {
			files.addAll(opportunity.getFiles());
		}
		// The new item joins a copy of the list, and the whole copy, old files included, is handed
		// to the upload manager.
		files.add(item);
		uploadFiles(files);
	}

	/**
	 * Photos get type "1" and no name; each path becomes one item appended after the existing
	 * files.
	 */
	private void addPhotos(List<String> photoPathList) {
		ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
		if(opportunity.getFiles() != null) {
			files.addAll(opportunity.getFiles());
		}
		for (String path : photoPathList) {
			FileItemContent item = new FileItemContent();
			item.setFile_path(path);
			item.setType("1");

			files.add(item);
		}

		uploadFiles(files);
	}

	/**
	 * On success, a clone takes its ids and items from the list the manager returns, in that
	 * order. An empty list leaves the clone's files as they were, and the save still runs.
	 */
	private void uploadFiles(ArrayList<FileItemContent> files) {
		FileUploadManager uploadManager = new FileUploadManager(files, new UploadListener() {

			@Override
			public void onUploadStart() {
				showSubmittingDialog();
			}

			@Override
			public void onUploadSuccess(ArrayList<FileItemContent> fileItemList) {
				SalesOpportunityContent updateOpp = (SalesOpportunityContent) opportunity.clone();
				if(!fileItemList.isEmpty()) {
					ArrayList<String> fileIds = new ArrayList<String>();
					ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
					for(FileItemContent item : fileItemList) {
						fileIds.add(item.getFile_id());
						fileItems.add(item);
					}
					updateOpp.setFile_ids(fileIds);
					updateOpp.setFiles(fileItems);
				}
				saveOpportunity(updateOpp, "TYPE_UPDATE_FILES");
			}

			@Override
			public void onUploadFailure() {
				// Closes the dialog opened in onUploadStart; no save is attempted and the
				// opportunity is unchanged.
				dismissProgressDialog();
				GroupsHelper.showToast("修改失败", 10);
			}
		});
		uploadManager.startUpload();
	}

	/**
	 * Sends opp with a type string naming the change. Only when checkResponse accepts the reply
	 * does opp become the shown opportunity and the page rebind. The activity result then carries
	 * it back to the caller. A failed save leaves the old opportunity on screen.
	 */
	private void saveOpportunity(final SalesOpportunityContent opp, String type) {
		SalesOpportunitySaveTask task = new SalesOpportunitySaveTask(opp, type);
		task.setListener(new TaskListener() {

			@Override
			public void onStart() {
				showSubmittingDialog();
			}

			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if(GroupsHelper.checkResponse(result, CrmSalesOpportunityDetailActivity.this, false)) {
					GroupsHelper.showToast("修改成功", 10);
					opportunity = opp;
					bindData();
					Intent intent = new Intent();
                    intent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", opportunity);
					setResult(RESULT_OK, intent);
				} else {
					GroupsHelper.showToast("修改失败", 10);
				}
			}
		});
		task.executeTask();
	}


	/**
	 * Dispatches by item text; the cancel item matches no branch and only dismisses.
	 */
	public void showAddFileMenu() {
		ArrayList<String> items = new ArrayList<String>();
		items.add("相机");
		items.add("从相册选择");
		items.add("附件");
		items.add("取消");
		int length = items.size();
		final CharSequence[] items2 = items.toArray(new CharSequence[length]);

		DialogHelper.createTitledDialog(this, "").setItems(items2,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						CharSequence itemText = items2[which];

						if(itemText.equals("相机")) {
							openCamera();
						}
						else if(itemText.equals("从相册选择")) {
							openGallery();
						}
						else if(itemText.equals("附件")) {
							ActivityLauncher.openFileChooser(CrmSalesOpportunityDetailActivity.this);
						}
					}
				}).setTitle("请选择").create().show();
	}


	private String photoPath = "";
	public void openCamera() {
		// A fresh timestamp-named path under GlobalDefine.imageDir is chosen for each capture, and
		// the camera writes there through EXTRA_OUTPUT; the request 8 branch picks it up.
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                photoPath)));
		startActivityForResult(intent, 8);
	}

	public void openGallery() {
		ActivityLauncher.openPhotoSelectorDefault(CrmSalesOpportunityDetailActivity.this, false);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// While the comment panel is open it receives every result, so no attachments are added to
		// the opportunity from here.
		if(detailPanel != null) {
			detailPanel.handleActivityResult(requestCode, resultCode, data);
			return;
		}

		if(requestCode == 72 && resultCode == RESULT_OK) {
            // The returned content replaces the opportunity without a save here, and it is
            // forwarded as this activity's result as well.
            opportunity = (SalesOpportunityContent) data.getSerializableExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
			bindData();

			Intent intent = new Intent();
            intent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", opportunity);
			setResult(RESULT_OK, intent);
		} else if(requestCode == 8 && resultCode == RESULT_OK) {
			// The capture is copied through saveTempUpload; a null or empty returned path means
			// nothing is uploaded.
			String targetPath = GroupsHelper.saveTempUpload(photoPath);
			if(targetPath != null && !targetPath.equals("")) {
				List<String> photoPathList = new ArrayList<String>();
				photoPathList.add(targetPath);
				addPhotos(photoPathList);
			}
		} else if(requestCode == 11 && resultCode == RESULT_OK) {
			// key_photos holds a list of paths, and each path is uploaded as a photo.
			@SuppressWarnings("unchecked")
			List<String> photoList = (List<String>) data.getExtras().getSerializable("key_photos");
			addPhotos(photoList);
		} else if(requestCode == 31 && resultCode == RESULT_OK) {
			String path = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
			String name = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
			if(path == null || path.equals("")) {
				return;
			}
			// A chosen image goes through the photo path with type "1"; anything else is uploaded
			// as a named file.
			if(!GroupsHelper.isImageFile(path)) {
				addFile(path, name);
			} else {
				List<String> photoPathList = new ArrayList<String>();
				photoPathList.add(path);
				addPhotos(photoPathList);
			}
		}  else if (requestCode == 59 && resultCode == Activity.RESULT_OK) {
			String targetPath = GroupsHelper.saveTempUpload(photoPath);
			if (targetPath == null || targetPath.equals("")) {
				return;
			}
			Bitmap tempBmp = ImageCache.decodeBitmapFile(targetPath);
			int orientation = GroupsHelper.getExifRotation(targetPath);
			// A nonzero EXIF rotation is applied and written back over the file before the media
			// scan and the crop request, whose result comes back under code 12.
			if (orientation != 0) {
				Bitmap rotatedBmp = GroupsHelper.rotateBitmap(orientation, tempBmp);
				GroupsHelper.saveBitmapToFile(targetPath, rotatedBmp);
			}

			GroupsHelper.scanMediaFile(this, targetPath);
			ActivityLauncher.cropImageForSmallAvatar(CrmSalesOpportunityDetailActivity.this, Uri.fromFile(new File(targetPath)), 12);
		} else if(requestCode == 60 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				ActivityLauncher.cropImageForSmallAvatar(CrmSalesOpportunityDetailActivity.this, data.getData(), 12);
			}
		} else if (requestCode == 12 && resultCode == RESULT_OK) {
			if (data != null) {
				ImageCache.decodeBitmapFile(GroupsHelper.getImageCachePath("tmpUpload.jpg"));
			}
		}
	}
}
