/*
 * Builds a form for creating a new sales opportunity or editing one passed in the launching
 * Intent. onCreate reads the Intent extras, initViews wires the views to pickers, dialogs and
 * validation, and loadData picks create or update mode and fills the form. Choices made in other
 * screens come back through onActivityResult into shared fields such as customerId, saleStep, the
 * two date calendars and fileItems. On save the form is validated and copied into a
 * SalesOpportunityContent, attachments are uploaded first when needed, then
 * SalesOpportunitySaveTask sends the record and a success closes the screen with RESULT_OK.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageCache;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.SaleStepContent;
import com.jalvenix.content.SalesOpportunityDetailContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.DatePick.DateTimePicker;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.FileUploadManager;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.SalesOpportunitySaveTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * One screen serves both modes; activityMode, set in loadData, decides which submit path,
 * validation rule and save-task mode apply.
 */
public class CrmCreateSalesOpportunityActivity extends GroupsBaseActivity {
	
	private TextView leftTitleText;
	private TextView rightTitleText;
	private LinearLayout leftTitleButton;
	private LinearLayout rightTitleButton;
	
	private LinearLayout estimateInfoRoot;
	private LinearLayout realInfoRoot;
	private EditText nameEdit;
	private TextView customerText;
	private TextView turnoverTimeText;
	private EditText turnoverMoneyEdit;
	private TextView realTurnoverTimeText;
	private EditText realTurnoverMoneyEdit;
	private EditText describeEdit;
	private TextView sourceText;
	private TextView phaseText;
	private LinearLayout addFileButton;
	
	private HorizontalScrollView picScrollView;
	private LinearLayout picRoot;
	private LinearLayout fileRoot;
	
	/**
	 * Attachments shown in the form, new local files and, in update mode, the opportunity's
	 * existing files; the add, delete and load paths all push this list back into
	 * attachmentManager after changing it.
	 */
	private ArrayList<FileItemContent> fileItems = new ArrayList<FileItemContent>();
	/**
	 * Set by every add or delete of an attachment; in update mode it is the only trigger for
	 * re-uploading files, so an edit that touches no attachment saves without an upload.
	 */
	private boolean filesChanged = false;
	
	private AttachmentListView attachmentManager;
	
	/**
	 * Never null after onCreate: a missing Intent extra becomes "", and the save button treats ""
	 * as no customer chosen.
	 */
	private String customerId = "";
	/**
	 * Stays null until a date is parsed from the existing record or picked; null means the
	 * matching date is sent as an empty string.
	 */
	private GregorianCalendar estimatedDate = null;
	private GregorianCalendar realDealDate = null;
	/**
	 * The single pattern used both to show dates in the form and to parse or send them, so
	 * parseDates only accepts text in this same shape.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Phase picked for the opportunity; an empty value marks a lost opportunity and "100" marks a
	 * closed deal, and both cases change which fields are shown and sent.
	 */
	private SaleStepContent.SaleStep saleStep = null;
	/**
	 * "TYPE_CREATE" when no opportunity came in the Intent, otherwise "TYPE_UPDATE_ALL"; it is
	 * also passed straight to the save task.
	 */
	private String activityMode = "";
	
	private CustomerListContent.CustomerItemContent customerItem;
	/**
	 * Target path for the camera image; it is written to the instance state so the result handler
	 * can still find the file if the Activity is recreated while the camera is open.
	 */
	private String photoPath = "";
	
	/**
	 * Built up by submitCreate; submitUpdate replaces it with originalOpportunity before filling
	 * it.
	 */
	private SalesOpportunityDetailContent.SalesOpportunityContent opportunityDraft = new SalesOpportunityDetailContent.SalesOpportunityContent();
	/**
	 * Null in create mode; loadData uses its presence to switch to update mode.
	 */
	private SalesOpportunityDetailContent.SalesOpportunityContent originalOpportunity;
	
	/**
	 * Adds a non-image attachment as type "3", keeping its display name, which photo items do not
	 * get.
	 */
	private void addDocumentFile(String filePath, String fileName) {
		FileItemContent fileItem = new FileItemContent();
		fileItem.setFile_path(filePath);
		fileItem.setType("3");
		fileItem.setFile_name(fileName);
		this.fileItems.add(fileItem);
		this.attachmentManager.setFileItems(this.fileItems);
		
		this.filesChanged = true;
	}
	
	/**
	 * Each path becomes a type "1" item; the view is refreshed once after the loop rather than per
	 * image.
	 */
	private void addPhotoFiles(List<String> imageList) {
		for (String path : imageList) {
			FileItemContent fileItem = new FileItemContent();
			fileItem.setFile_path(path);
			fileItem.setType("1");
			this.fileItems.add(fileItem);
		}
		this.attachmentManager.setFileItems(this.fileItems);
		
		this.filesChanged = true;
	}
	
	/**
	 * Collects the form into opportunityDraft for a new record, then either saves directly or
	 * uploads the attachments first and saves from the upload callback.
	 */
	private void submitCreate() {
		String name = this.nameEdit.getText().toString().trim();
		String turnoverMoney = this.realTurnoverMoneyEdit.getText().toString();
		String estimateMoney = this.turnoverMoneyEdit.getText().toString();
		
		String estimateDate = "";
		if (this.estimatedDate != null)
			estimateDate = this.dateFormat.format(this.estimatedDate.getTime());
		
		String turnoverDate = "";
		if (this.realDealDate != null)
			turnoverDate = this.dateFormat.format(this.realDealDate.getTime());
		
		String describe = this.describeEdit.getText().toString().trim();
		
		// Normalises the estimate to two decimals, e.g. "12.5" becomes "12.50"; text that does not
		// parse is formatted from the fallback 0 as "0.00". The real amount is not formatted here.
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		if (!estimateMoney.equals(""))
			estimateMoney = decimalFormat.format(GroupsHelper.parseDoubleOr(estimateMoney, 0));
		
		String source = this.sourceText.getText().toString();
		
		// 成交状态下预计值取实际成交值，否则清空实际成交值
		if (this.saleStep != null && this.saleStep.getValue().equals("100")) {
			// The estimate fields are overwritten with the real values, so a record created as a
			// closed deal reports matching estimated and real figures.
			estimateMoney = turnoverMoney;
			estimateDate = turnoverDate;
		} else {
			turnoverMoney = "";
			turnoverDate = "";
		}
		
		this.opportunityDraft.setName(name);
		// Customer fields are set only when the customer was found locally; an id with no local
		// match leaves them unset on the draft.
		if (this.customerItem != null) {
			this.opportunityDraft.setCustomer_id(this.customerId);
			this.opportunityDraft.setCustomer_com_id(this.customerItem.getCustomer_com_id());
		}
		this.opportunityDraft.setEstimated_deal_date(estimateDate);
		this.opportunityDraft.setEstimated_deal_sum(estimateMoney);
		this.opportunityDraft.setReal_deal_date(turnoverDate);
		this.opportunityDraft.setReal_deal_sum(turnoverMoney);
		this.opportunityDraft.setDesc(describe);
		this.opportunityDraft.setSale_source(source);
		//机会流失
		if (this.saleStep != null) {
			// An empty phase value is the lost marker; in that case the phase key and value are
			// not written to the draft.
			if (this.saleStep.getValue().equals("")) {
				this.opportunityDraft.setIs_miss("1");
			} else {
				this.opportunityDraft.setIs_miss("0");
				this.opportunityDraft.setSale_phase_key(this.saleStep.getKey());
				this.opportunityDraft.setSale_phase_value(this.saleStep.getValue());
				
				//留下产品后又改成其他状态 要把opportunityDraft里已填的成交金额、日期清空
				if (!this.opportunityDraft.getSale_phase_value().equals("100")) {
					this.opportunityDraft.setReal_deal_date("");
					this.opportunityDraft.setReal_deal_sum("");
				}
			}
		}
		
		// With no attachments the save runs at once; otherwise saveOpportunity is only reached
		// through onUploadSuccess.
		if (this.fileItems.isEmpty())
			this.saveOpportunity();
		else {
			// The uploader gets its own copy of the list, so later edits to fileItems do not
			// change what is being uploaded.
			ArrayList<FileItemContent> items = new ArrayList<FileItemContent>();
			items.addAll(this.fileItems);
			FileUploadManager uploadManager = new FileUploadManager(items, new FileUploadManager.UploadListener() {
				
				@Override
				public void onUploadStart() {
					showSubmittingDialog();
				}
				
				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> items) {
					// Uploaded file ids are collected in upload order and set together with the
					// returned items on the draft.
					if (!items.isEmpty()) {
						//提交
						ArrayList<String> fileIds = new ArrayList<String>();
						for (FileItemContent item : items) {
							fileIds.add(item.getFile_id());
						}
						
						opportunityDraft.setFile_ids(fileIds);
						opportunityDraft.setFiles(items);
					}
					
					saveOpportunity();
				}
				
				@Override
				public void onUploadFailure() {
					// On a failed upload the save is not attempted and the progress dialog is
					// closed before the toast.
					dismissProgressDialog();
					GroupsHelper.showToast("创建失败", 10);
				}
			});
			uploadManager.startUpload();
		}
	}
	
	/**
	 * Joins key and percentage with a space, e.g. key "Quote" and value "60" give "Quote 60%";
	 * callers must make sure saleStep is not null.
	 */
	private String getSalePhaseText() {
		return this.saleStep.getKey() + " " + this.saleStep.getValue() + "%";
	}
	
	/**
	 * Same flow as submitCreate for an existing record, with three differences: the real amount is
	 * formatted and read only in the closed phase, the estimate values are kept as entered, and
	 * upload depends on filesChanged instead of the list being non-empty.
	 */
	private void submitUpdate() {
		String name = this.nameEdit.getText().toString().trim();

		String estimateDate = "";
		String turnoverDate = "";
		
		String describe = this.describeEdit.getText().toString().trim();
		
		String estimateMoney = this.turnoverMoneyEdit.getText().toString();
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		
		if (!estimateMoney.equals(""))
			estimateMoney = decimalFormat.format(GroupsHelper.parseDoubleOr(estimateMoney, 0));
		
		String turnoverMoney = "";
		
		// Outside the closed phase turnoverMoney and turnoverDate stay "", so the real figures
		// sent are cleared.
		if (this.saleStep != null) {
			if (this.saleStep.getValue().equals("100")) {
				turnoverMoney = this.realTurnoverMoneyEdit.getText().toString();
				if (!turnoverMoney.equals(""))
					turnoverMoney = decimalFormat.format(GroupsHelper.parseDoubleOr(turnoverMoney, 0));
				
				if (this.realDealDate != null) {
					turnoverDate = this.dateFormat.format(this.realDealDate.getTime());
				}
			}
		}
		
		if (this.estimatedDate != null)
			estimateDate = this.dateFormat.format(this.estimatedDate.getTime());
		
		String source = this.sourceText.getText().toString();
		
		// From here the draft and originalOpportunity are the same object, so every setter below
		// also changes originalOpportunity, and the id and any fields not set here carry over from
		// the loaded record.
		this.opportunityDraft = originalOpportunity;
		this.opportunityDraft.setId(originalOpportunity.getId());
		this.opportunityDraft.setName(name);
		if (this.customerItem != null) {
			this.opportunityDraft.setCustomer_id(this.customerId);
			this.opportunityDraft.setCustomer_com_id(this.customerItem.getCustomer_com_id());
		}
		this.opportunityDraft.setEstimated_deal_date(estimateDate);
		this.opportunityDraft.setEstimated_deal_sum(estimateMoney);

		this.opportunityDraft.setReal_deal_sum(turnoverMoney);
		this.opportunityDraft.setReal_deal_date(turnoverDate);
		
		this.opportunityDraft.setDesc(describe);
		this.opportunityDraft.setSale_source(source);
		//机会流失
		
		if (this.saleStep != null) {
			if (this.saleStep.getValue().equals("")) {
				this.opportunityDraft.setIs_miss("1");
			} else {
				this.opportunityDraft.setIs_miss("0");
				this.opportunityDraft.setSale_phase_key(this.saleStep.getKey());
				this.opportunityDraft.setSale_phase_value(this.saleStep.getValue());
				
				//留下产品后又改成其他状态 要把opportunityDraft里已填的成交金额、日期清空
				if (!this.opportunityDraft.getSale_phase_value().equals("100")) {
					this.opportunityDraft.setReal_deal_sum("");
					this.opportunityDraft.setReal_deal_date("");
				}
			}
		}
		
		// When the attachments are unchanged, the file fields already on the loaded record are
		// sent untouched.
		if (!this.filesChanged)
			this.saveOpportunity();
		else {
			ArrayList<FileItemContent> items = new ArrayList<FileItemContent>();
			items.addAll(this.fileItems);
			FileUploadManager uploadManager = new FileUploadManager(items, new FileUploadManager.UploadListener() {
				
				@Override
				public void onUploadStart() {
					showSubmittingDialog();
				}
				
				@Override
				public void onUploadSuccess(ArrayList<FileItemContent> items) {
					if (!items.isEmpty()) {
						//提交
						ArrayList<String> fileIds = new ArrayList<String>();
						for (FileItemContent item : items) {
							fileIds.add(item.getFile_id());
						}
						opportunityDraft.setFile_ids(fileIds);
						opportunityDraft.setFiles(items);
					}
					else {
						opportunityDraft.setFile_ids(new ArrayList<String>());
						opportunityDraft.setFiles(new ArrayList<FileItemContent>());
					}
					saveOpportunity();
				}
				
				@Override
				public void onUploadFailure() {
					dismissProgressDialog();
					GroupsHelper.showToast("修改失败", 10);
				}
			});
			uploadManager.startUpload();
		}
	}
	
	/**
	 * Runs the save task with the draft and the current mode; the result closes the screen only
	 * when checkResponse accepts it, otherwise the form stays open with a failure toast.
	 */
	private void saveOpportunity() {
		NetTask task = new SalesOpportunitySaveTask(opportunityDraft, activityMode);
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				String tips = "";
				dismissProgressDialog();
				// Picks the toast wording from the mode, so success and failure messages say
				// create or modify to match.
				if (activityMode.equals("TYPE_CREATE"))
					tips = "创建";
				else
					tips = "修改";
				if (GroupsHelper.checkResponse(result, CrmCreateSalesOpportunityActivity.this, false)) {
					boolean modifyPhone = CrmCreateSalesOpportunityActivity.this.filesChanged;
					GroupsHelper.showToast(tips + "成功", 10);
					// Create mode returns a bare RESULT_OK and records an analytics event; update
					// mode also returns the edited draft under the same key onCreate reads it
					// from.
					if (activityMode.equals("TYPE_CREATE")) {
						setResult(RESULT_OK);
						AnalyticsEvents.onEvent(CrmCreateSalesOpportunityActivity.this, "CREATE_SALE_OPPORTUNITY");
					} else {
						Intent intent = new Intent();
						intent.putExtra("INTENT_SALES_OPPORTUNITY_CONTENT_KEY", opportunityDraft);
						setResult(RESULT_OK, intent);
					}
					finish();
				} else {
					GroupsHelper.showToast(tips + "失败", 10);
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * Binds views and listeners; it must run before loadData, which writes into these views and
	 * into attachmentManager.
	 */
	private void initViews() {
		this.leftTitleText = (TextView)this.findViewById(R.id.groups_titlebar_left_text);
		this.rightTitleText = (TextView)this.findViewById(R.id.groups_titlebar_right_text);
		this.rightTitleText.setText("保存");
		this.leftTitleButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
		this.leftTitleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.rightTitleButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_right_btn);
		this.rightTitleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and stop at the first empty field: name, customer,
				// phase, estimated date, then source.
				if (nameEdit.getText().toString().trim().equals("")) {
					GroupsHelper.showToast("名称不能为空", 10);
					return;
				}
				
				if (customerId.equals("")) {
					GroupsHelper.showToast("客户不能为空", 10);
					return;
				}
				
				if (phaseText.getText().toString().trim().equals("")) {
					GroupsHelper.showToast("销售阶段不能为空", 10);
					return;
				}
				
				// Only a new opportunity in the closed phase may skip the estimated date, since
				// submitCreate copies the real date into it.
				if (activityMode.equals("TYPE_CREATE")) {
					if (saleStep != null && saleStep.getValue().equals("100")) {
						//创建新机会，销售阶段为成交状态时，预计成交时间不必选择
					} else {
						if (turnoverTimeText.getText().toString().trim().equals("")) {
							GroupsHelper.showToast("预计成交时间不能为空", 10);
							return;
						}
					}
				} else {
					if (turnoverTimeText.getText().toString().trim().equals("")) {
						GroupsHelper.showToast("预计成交时间不能为空", 10);
						return;
					}
				}
				
				if (sourceText.getText().toString().trim().equals("")) {
					GroupsHelper.showToast("机会来源不能为空", 10);
					return;
				}
				
				if (activityMode.equals("TYPE_CREATE")) {
					submitCreate();
				} else {
					submitUpdate();
				}
			}
		});
		
		this.nameEdit = (EditText)this.findViewById(R.id.sales_opportunity_name_edit);
		this.customerText = (TextView)this.findViewById(R.id.sales_opportunity_customer_text);
		this.customerText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chosen customer comes back through onActivityResult, which reads
				// INTENT_CUSTOMER_ID_KEY.
				ActivityLauncher.openCrmUserCustomerList(CrmCreateSalesOpportunityActivity.this, GroupsBaseActivity.currentUser.getId(), CrmUserCustomerListActivity.CUSTOMER_OPERATE_TYPE_1);
			}
		});
		this.turnoverTimeText = (TextView)this.findViewById(R.id.sales_opportunity_turnover_time_text);
		this.turnoverTimeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// false selects estimatedDate as the calendar the picker starts from and writes
				// back to.
				showDatePicker(turnoverTimeText, false);
			}
		});
		this.turnoverMoneyEdit = (EditText)this.findViewById(R.id.sales_opportunity_tunrover_money_edit);
		this.turnoverMoneyEdit.addTextChangedListener(new TextWatcher() {
			//对输入的计划成交文本进行格式处理
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
		        String text = s.toString();
		        int selPos = text.indexOf(".");
		        // Keeps at most two decimals. For "1.234", selPos is 1, delete(4, 5) removes the
		        // '4' and gives "1.23". The first two decimals stay. The edit
		        // re-fires this watcher, which then stops because two decimals remain. A leading
		        // "." (selPos 0) is limited too.
		        if (selPos >= 0) {
					if (text.length() - selPos - 1 > 2) {
						s.delete(selPos + 3, text.length());
					}
		        }
			}
		});
		
		// The estimate and real blocks are shown or hidden by the phase handling in loadData and
		// onActivityResult.
		this.estimateInfoRoot = (LinearLayout)this.findViewById(R.id.sales_opportunity_estimate_info_root);
		this.realInfoRoot = (LinearLayout)this.findViewById(R.id.sales_opportunity_real_info_root);
		
		this.realTurnoverTimeText = (TextView)this.findViewById(R.id.sales_opportunity_turnover_time_real_text);
		this.realTurnoverTimeText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDatePicker(realTurnoverTimeText, true);
			}
		});
		this.realTurnoverMoneyEdit = (EditText)this.findViewById(R.id.sales_opportunity_tunrover_money_real_edit);
		this.realTurnoverMoneyEdit.addTextChangedListener(new TextWatcher() {
			//对输入的实际成交文本进行格式处理
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
		        String text = s.toString();
		        int selPos = text.indexOf(".");
		        // Same two-decimal rule as the estimate field, e.g. "5.678" becomes "5.67".
		        if (selPos >= 0) {
					if (text.length() - selPos - 1 > 2) {
						// Because the watcher cuts the text as it changes, the amount read on
						// submit never has more than two decimals.
						s.delete(selPos + 3, text.length());
					}
		        }
			}
		});
		this.describeEdit = (EditText)this.findViewById(R.id.sales_opportunity_describe_edit);
		
		this.addFileButton = (LinearLayout)this.findViewById(R.id.sales_opportunity_add_file_btn);
		this.addFileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAddFileDialog(false);
			}
		});
		
		this.sourceText = (TextView)this.findViewById(R.id.sales_opportunity_source_edit);
		this.sourceText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openCrmChooseSource(CrmCreateSalesOpportunityActivity.this);
			}
		});
		this.phaseText = (TextView)this.findViewById(R.id.sales_opportunity_phase_edit);
		this.phaseText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In update mode the phase chooser is told so through this flag.
				boolean updateField = !activityMode.equals("TYPE_CREATE");
				ActivityLauncher.openCrmChoosePhase(CrmCreateSalesOpportunityActivity.this, updateField);
			}
		});
		
		this.picScrollView = (HorizontalScrollView)this.findViewById(R.id.pic_scrollview);
		this.picRoot = (LinearLayout)this.findViewById(R.id.pic_root);
		this.fileRoot = (LinearLayout)this.findViewById(R.id.file_root);
		
		// Attachments render as pictures in the scroll view or as file rows; deletes from that
		// view call back into onDelete, while onUploadResult is left empty.
		this.attachmentManager = new AttachmentListView(this, true, this.picScrollView, this.picRoot, this.fileRoot, null, new AttachmentListView.AttachmentListener() {
			
			@Override
			public void onUploadResult(Object object, UploadFileResultContent result, String fileName) {
			}
			
			@Override
			public void onDelete(Object object) {
				// Removes by object identity from the shared list, then refreshes the view and
				// marks files as changed so update mode re-uploads.
				fileItems.remove(object);
				attachmentManager.setFileItems(fileItems);
				filesChanged = true;
			}
		});
		
		RelativeLayout descRoot = (RelativeLayout)this.findViewById(R.id.sales_opportunity_describe_root);
		descRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap anywhere on the description row focuses the edit and brings up the
				// keyboard.
				describeEdit.requestFocus();
				GroupsHelper.focusAndShowKeyboard(CrmCreateSalesOpportunityActivity.this, describeEdit);
			}
		});
		
	}
	
	/**
	 * Turns the loaded record's date strings back into calendars so the date pickers start from
	 * them and submit can format them again; null or empty text clears the calendar.
	 */
	private void parseDates() {
		if (this.originalOpportunity != null) {
			if (this.originalOpportunity.getEstimated_deal_date() == null
					|| this.originalOpportunity.getEstimated_deal_date().equals("")) {
				this.estimatedDate = null;
			} else {
				Date date = null;
				try {
					// Text not in yyyy-MM-dd form throws ParseException, which is only logged,
					// leaving the calendar as it was.
					date = this.dateFormat.parse(this.originalOpportunity.getEstimated_deal_date());
					this.estimatedDate = new GregorianCalendar();
					this.estimatedDate.setTime(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			if (this.originalOpportunity.getReal_deal_date() == null
					|| this.originalOpportunity.getReal_deal_date().equals("")) {
				this.realDealDate = null;
			} else {
				Date date = null;
				try {
					date = this.dateFormat.parse(this.originalOpportunity.getReal_deal_date());
					this.realDealDate = new GregorianCalendar();
					this.realDealDate.setTime(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Asks for the real deal amount when the closed phase is picked, starting from the given
	 * estimate with commas removed, e.g. "1,200.50" becomes "1200.50".
	 */
	private void showRealAmountDialog(final String amount) {
		AlertDialog.Builder builder = DialogHelper
				.createTitledDialog(this, "实际成交金额");
		
		View view = DialogHelper.createTextEntryView(this);
		builder.setView(view);
		
		final EditText amountEdit = (EditText) view.findViewById(R.id.dialog_edit);
		String text = amount.replace(",", "");
		amountEdit.setText(text);
		amountEdit.setSelection(text.length());
		// Decimal numeric keyboard; the watcher below applies the same two-decimal cut as the form
		// fields.
		amountEdit.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
		
		amountEdit.addTextChangedListener(new TextWatcher() {
			//对输入的实际成交文本进行格式处理
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
		        String text = s.toString();
		        int selPos = text.indexOf(".");
		        if (selPos >= 0) {
					if (text.length() - selPos - 1 > 2) {
						s.delete(selPos + 3, text.length());
					}
		        }
			}
		});
		
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
						String realAmount = amountEdit.getText().toString();
						GroupsHelper.hideKeyboard(CrmCreateSalesOpportunityActivity.this, amountEdit);
						
						// If no real date is set yet, today is used; an existing real date is
						// kept.
						Date date = new Date(System.currentTimeMillis());
						if (realDealDate == null) {
							realDealDate = new GregorianCalendar();
							realDealDate.setTime(date);
						}
						
						// Confirming copies the typed amount into the real amount field and shows
						// the real date.
						realTurnoverMoneyEdit.setText(realAmount);
						realTurnoverTimeText.setText(dateFormat.format(realDealDate.getTime()));
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
						Date date = new Date(System.currentTimeMillis());
						if (realDealDate == null) {
							realDealDate = new GregorianCalendar();
							realDealDate.setTime(date);
						}
						// Cancelling still fills the real fields, with an amount of "0" and the
						// same date default.
						realTurnoverMoneyEdit.setText("0");
						realTurnoverTimeText.setText(dateFormat.format(realDealDate.getTime()));
						GroupsHelper.hideKeyboard(CrmCreateSalesOpportunityActivity.this, amountEdit);
					}
				});
		
		builder.show();
		GroupsHelper.focusAndShowKeyboard(this, amountEdit);
	}
	
	/**
	 * Shows a date wheel seeded from the chosen calendar, or from today when it is null, and on
	 * confirm stores the pick as a calendar at midnight and shows it in target.
	 */
	private void showDatePicker(final TextView target, final boolean isReal) {
		final DateTimePicker picker = new DateTimePicker(this);
		int y,m,d;
		GregorianCalendar tempCalendar = (isReal? realDealDate : estimatedDate);
		if (tempCalendar == null){
			tempCalendar = new GregorianCalendar();
			y = tempCalendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so 1 is added here and taken off again in the init
			// call; a Calendar month of 2 becomes m = 3 and the wheel is seeded with 2.
			m = tempCalendar.get(Calendar.MONTH) + 1;
			d = tempCalendar.get(Calendar.DAY_OF_MONTH);
		} else {
			y = tempCalendar.get(Calendar.YEAR);
			m = tempCalendar.get(Calendar.MONTH) + 1;
			d = tempCalendar.get(Calendar.DAY_OF_MONTH);
		}

		picker.initDateTimeWheels(y, m-1, d);
		
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "选择时间").setView(picker.getRootView());
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The handler subtracts 1 from the picker month, so a picker month of 3 gives
				// Calendar month 2.
				int y = picker.getYear();
				int m = picker.getMonth();
				int d = picker.getDay();
				
				GregorianCalendar date = new GregorianCalendar(y, m-1, d);
				
				if (isReal) {
					// Hour and minute are zeroed so only the day matters; the stored calendar is
					// what submit formats later.
					realDealDate = new GregorianCalendar(y, m-1, d, 0, 0);
					target.setText(dateFormat.format(realDealDate.getTime()));
				} else {
					estimatedDate = new GregorianCalendar(y, m-1, d, 0, 0);
					target.setText(dateFormat.format(estimatedDate.getTime()));
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
	}
	
	/**
	 * Fills the form from the Intent data and sets activityMode; it reads the views and
	 * attachmentManager, so it needs initViews to have run.
	 */
	private void loadData() {
		// A customer id passed in for a new record is looked up and shown; in update mode the
		// record's own customer id replaces it below.
		if (!this.customerId.equals("")) {
			CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(this.customerId);
			this.customerItem = customer;
			if (customer != null) {
				this.customerText.setText(customer.getName());
			}
		}
		
		if (this.originalOpportunity == null) {
			activityMode = "TYPE_CREATE";
			this.leftTitleText.setText("新销售机会");
		} else {
			activityMode = "TYPE_UPDATE_ALL";
			
			//修改状态下显示所有数据
			this.leftTitleText.setText("修改销售机会");
			this.customerId = this.originalOpportunity.getCustomer_id();
			CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(this.customerId);
			this.customerItem = customer;
			if (customer != null) {
				this.customerText.setText(customer.getName());
			}
			this.nameEdit.setText(this.originalOpportunity.getName());
			this.turnoverTimeText.setText(this.originalOpportunity.getEstimated_deal_date());
			this.turnoverMoneyEdit.setText(this.originalOpportunity.getEstimated_deal_sum());
			this.sourceText.setText(this.originalOpportunity.getSale_source());
			
			// A lost opportunity gets a stand-alone phase with an empty value, the same marker the
			// submit methods test for, and no real figures.
			if (this.originalOpportunity.getIs_miss().equals("1")) {
				//机会流失不需要填下产品和金额
				this.saleStep = new SaleStepContent.SaleStep("机会流失", "");
				this.phaseText.setText(this.saleStep.getKey());
				this.realInfoRoot.setVisibility(View.GONE);
			} else {
				// An empty phase key leaves saleStep null, so the phase text stays empty and the
				// save button asks for a phase.
				if (!this.originalOpportunity.getSale_phase_key().equals("")) {
					this.saleStep = new SaleStepContent.SaleStep(this.originalOpportunity.getSale_phase_key(), this.originalOpportunity.getSale_phase_value());
					this.phaseText.setText(this.getSalePhaseText());
					// Only the closed phase shows and fills the real amount and date from the
					// record.
					if (this.saleStep.getValue().equals("100")) {
						this.realInfoRoot.setVisibility(View.VISIBLE);
						this.realTurnoverMoneyEdit.setText(this.originalOpportunity.getReal_deal_sum());
						this.realTurnoverTimeText.setText(this.originalOpportunity.getReal_deal_date());
						
					} else {
						this.realInfoRoot.setVisibility(View.GONE);
					}
				}
			}
			this.describeEdit.setText(this.originalOpportunity.getDesc());
			
			// Existing files join the list so they show and can be deleted; the dates are parsed
			// last, after the form text is set.
			if (this.originalOpportunity.getFiles() != null) {
				fileItems.addAll(this.originalOpportunity.getFiles());
			}
			this.attachmentManager.setFileItems(this.fileItems);
			parseDates();
		}
	}
	
	// 选取相册
	public void pickFromGallery(boolean isMulti) {
		// Multi-select and single-select open different photo choosers; results come back through
		// onActivityResult.
		if (isMulti)
			ActivityLauncher.openPhotoSelector(this, true, 60);
		else 
			ActivityLauncher.openPhotoSelectorDefault(this, false);

	}
	
	public void showAddFileDialog(final boolean isMulti) {
		// 收起键盘
		GroupsHelper.hideKeyboard(this, turnoverMoneyEdit);
		
		List<String> actions = new ArrayList<String>();
		actions.add("相机");
		actions.add("从相册选择");
		
		// The file option is offered only in single mode; the form's button always passes false.
		if (!isMulti) //多选不能有附件
			actions.add("附件");
		
		actions.add("取消");
		// Items are matched later by their label text, so labels here and comparisons below must
		// stay identical.
		final CharSequence[] items = actions.toArray(new CharSequence[actions.size()]);
		
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// The cancel entry matches no branch and only closes the dialog.
				if (items[which].equals("相机")) {
					openCamera(isMulti);
				} else if (items[which].equals("从相册选择")) {
					pickFromGallery(isMulti);
				}
				else if (items[which].equals("附件")) {
					ActivityLauncher.openFileChooser(CrmCreateSalesOpportunityActivity.this);
				}

			}
		}).setTitle("请选择").create().show();

	}
	
	/**
	 * Names the photo file by the current time in milliseconds inside the image folder and asks
	 * the camera to write it there; request code 59 is used when isMulti is true and 8 otherwise.
	 */
	public void openCamera(boolean isMulti) {
		photoPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		if (isMulti)
			startActivityForResult(intent, 59);
		else
			startActivityForResult(intent, 8);
	}
	
	/**
	 * Routes each result by request code; every branch acts only on RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 8) { // 相机
			if (resultCode == RESULT_OK) {
				// The captured photo is saved as a temporary upload copy, and only a non-empty
				// returned path is added as an attachment.
				String file = GroupsHelper.saveTempUpload(photoPath);
				if (file != null && !file.equals("")) {
					List<String> imageList = new ArrayList<String>();
					imageList.add(file);
					addPhotoFiles(imageList);
				}
			}
		} else if (requestCode == 11) { // 相册多选
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				List<String> imageList = (List<String>) data.getExtras().getSerializable("key_photos");
				// The chooser's list of photo paths comes from the "key_photos" extra and is added
				// in full.
				addPhotoFiles(imageList);
			}
		} else if (requestCode == 31) {
			if (resultCode == RESULT_OK) {
				String filePath = data.getStringExtra("INTENT_CHOOSE_FILE_KEY");
				String fileName = data.getStringExtra("INTENT_CHOOSE_FILE_NAME_KEY");
				if (filePath != null && !filePath.equals("")) {
					// Chosen files that are images go in as photo attachments; others keep their
					// name as document attachments.
					if (GroupsHelper.isImageFile(filePath)) {
						List<String> imageList = new ArrayList<String>();
						imageList.add(filePath);
						addPhotoFiles(imageList);
					} else {
						this.addDocumentFile(filePath, fileName);
					}
				}
			}
		} else if (requestCode == 59) { // 单选相机
			if (resultCode == RESULT_OK) {
				String file = GroupsHelper.saveTempUpload(photoPath);
				// A failed save ends handling here, before any decode or crop.
				if (file == null || file.equals("")) {
					return;
				}
				// The photo is rotated and written back when its EXIF rotation is not 0, so the
				// crop step receives it upright.
				Bitmap cachedbm = ImageCache.decodeBitmapFile(file);
				int degree = GroupsHelper.getExifRotation(file);
				if (degree != 0) {
					cachedbm = GroupsHelper.rotateBitmap(degree, cachedbm);
					GroupsHelper.saveBitmapToFile(file, cachedbm);
				}
				GroupsHelper.scanMediaFile(this, file);
				ActivityLauncher.cropImageForSmallAvatar(this, Uri.fromFile(new File(file)), 12);
			}
		} else if (requestCode == 60) {// 单选相册
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				List<String> imageList = (List<String>) data.getExtras().getSerializable("key_photos");
				// Only the first selected photo goes on to be cropped.
				ActivityLauncher.cropImageForSmallAvatar(this, Uri.fromFile(new File(imageList.get(0))), 12);
			}
		} else if (requestCode == 12) {// 裁切单选图片
			if (resultCode == RESULT_OK) {
				if (data != null) {
					String cachePath = GroupsHelper.getImageCachePath("tmpUpload.jpg");
					ImageCache.decodeBitmapFile(cachePath);
				}
			}
		} else if (requestCode == 68) {
			if (resultCode == RESULT_OK) {
				// The picked source name is shown as is; submit reads the source from this text.
				String name = data.getStringExtra("INTENT_SOURCE_NAME_KEY");
				this.sourceText.setText(name);
			}
		} else if (requestCode == 69) {
			if (resultCode == RESULT_OK) {
				// The phase returned from the chooser replaces saleStep and drives the form
				// layout.
				this.saleStep = (SaleStepContent.SaleStep)data.getSerializableExtra("INTENT_PHASE_NAME_KEY");
				if (this.saleStep.getValue().equals("")) {
					this.phaseText.setText("机会流失");
					this.realInfoRoot.setVisibility(View.GONE);
				}
				else {
					this.phaseText.setText(this.getSalePhaseText());
					if (this.saleStep.getValue().equals("100")) {
						// The real-amount dialog starts from the estimate text; in create mode the
						// estimate block is hidden since the estimate is copied from the real
						// values on submit.
						showRealAmountDialog(this.turnoverMoneyEdit.getText().toString());
						if (this.activityMode.equals("TYPE_CREATE")) {
							this.realInfoRoot.setVisibility(View.VISIBLE);
							this.estimateInfoRoot.setVisibility(View.GONE);
						} else {
							this.realInfoRoot.setVisibility(View.VISIBLE);
						}
					} else {
						// Any other phase shows the estimate block and hides the real one.
						this.estimateInfoRoot.setVisibility(View.VISIBLE);
						this.realInfoRoot.setVisibility(View.GONE);
					}
				}
			}
		} else if (requestCode == 61) {
			if (resultCode == RESULT_OK) {
				// The returned id replaces customerId; the customer name is updated only when the
				// id is non-empty and found locally.
				this.customerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
				if (!this.customerId.equals("")) {
					CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(this.customerId);
					this.customerItem = customer;
					if (customer != null) {
						this.customerText.setText(customer.getName());
					}
				}
			}
		}
	}

	/**
	 * Reads the customer id and any opportunity from the Intent, restores photoPath after
	 * recreation, then builds and fills the form in that order.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_create_sales_opportunity);
		
		this.customerId = this.getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
		this.originalOpportunity = (SalesOpportunityDetailContent.SalesOpportunityContent)this.getIntent().getSerializableExtra(
				"INTENT_SALES_OPPORTUNITY_CONTENT_KEY");
		// A missing customer extra becomes "" so the string comparisons elsewhere never meet null.
		if (this.customerId == null) {
			this.customerId = "";
		}
		if (savedInstanceState != null) {
			this.photoPath = savedInstanceState.getString("photo_path", "");
		}
		this.initViews();
		this.loadData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera target path across recreation; onCreate reads it back with "" as the
		// default.
		outState.putString("photo_path", this.photoPath);
	}
	
	/**
	 * Left empty, so a change of the current user does not change the form.
	 */
	@Override
	public void onCurrentUserChanged(boolean isMainMyself) {
	}
	
}
