/*
 * Shows one CRM customer: the cached list entry fills the header, contacts and owner/follower
 * rows, and a network load then fills the record, task, sale and config-app counts and the comment
 * count. The customer ID comes from the launching intent, and `onCurrentUserChanged` drives
 * `refreshCustomerInfo` followed, when `refreshOnResume` allows, by `loadCustomerDetail`. Users
 * who can manage the customer may change its status, owners and followers. A follower who cannot
 * manage may only unfollow, through `CancelFollowTask`. A `CommentChatPanel` slides over the
 * content for discussion. While that panel is open, matching push messages are routed to it;
 * otherwise they are appended to the loaded comment list.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.AddConfigAppActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.CustomerDetailContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.CrmConfigTask;
import com.jalvenix.task.CustomerFormTask;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.SingleStringNetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.AnalyticsEvents;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 客户详情Activity
 */
public class CrmCustomerDetailActivity extends GroupsBaseActivity {

    public static final String ACTION_NOTIFY_CUSTOMER_DETAIL = "action.notify.customerdetail";
    private RelativeLayout rootLayout;
    private RelativeLayout contentLayout;
    private RelativeLayout infoRoot;
    private CircleAvatar avatarView;
    private TextView nameText;
    private TextView companyText;
    private RelativeLayout stateRoot;
    private TextView stateText;
    
    private RelativeLayout recordRoot;
    private TextView recordText;
    
    private RelativeLayout taskRoot;
    private RelativeLayout saleRoot;
    
    private TextView saleText;
    private TextView taskText;
    
    private RelativeLayout ownerRoot;
    private RelativeLayout configAppRoot;
    private RelativeLayout watcherRoot;
    private LinearLayout phoneContainer;
    private LinearLayout emailContainer;
    private TextView ownerText;
    private TextView watcherText;
    private TextView configAppText;
    private LinearLayout createRecordBtn;
    private LinearLayout createTaskBtn;
    private LinearLayout createSaleBtn;
    private LinearLayout discussBtn;
    private TextView discussNum;
    
    /**
     * Read from the `INTENT_CUSTOMER_ID_KEY` extra in `onCreate`. It keys the cache lookup, every
     * network task and the `"customer_"`-prefixed task list and notice IDs.
     */
    private String customerId;
    /**
     * First taken from the `GroupDataService` cache by `refreshCustomerInfo`. `bindDetailData`
     * later replaces it with a comment-free clone of the loaded detail, so permission checks and
     * header data follow the latest server copy.
     */
    private CustomerListContent.CustomerItemContent customer;
    	
    /**
     * Last successful detail response. It stays null until the first load succeeds, which is why
     * the click handlers and `updateCommentCount` check it before reading counts or comments.
     */
    private CustomerDetailContent detailContent = null;
    /**
     * Non-null only while a detail load is pending. The result callback resets it to null, so the
     * next `loadCustomerDetail` builds a fresh task.
     */
    private SingleStringNetTask loadTask = null;

    /**
     * Non-null from the moment `showDetailPopup` builds the panel until the panel listener drops
     * it. Incoming comments, activity results and the back key are redirected to the panel while
     * it is set.
     */
    private CommentChatPanel detailPanel = null;
    /**
     * One-shot flag from the launching intent. The first successful load opens the comment panel
     * and clears the flag, so later reloads do not reopen it.
     */
    private boolean openedFromWorkRecord = false;
    /**
     * Set to true in `onPause` and recomputed after an activity result the comment panel reports
     * as handled. When it is false, `onCurrentUserChanged` skips the network reload, so the
     * panel's own result is not overwritten by a fresh load.
     */
    private boolean refreshOnResume = true;
    private LinearLayout titleLeftBtn;
    private TextView titleText;

    /**
     * 拨打电话
     */
    private void dialPhone(String phone) {
    	CustomerListContent.CustomerItemContent c = null;
        	// The looked-up entry is not used further; the call itself is placed by the
        	// `ACTION_CALL` intent below.
        	c = GroupDataService.getInstance().findCustomerById(customerId);
    	
    	// 拨打
        Intent intent = new Intent(Intent.ACTION_CALL, android.net.Uri.parse("tel:"+phone));
        startActivity(intent);
    }
     
    /*
     * 是否关注者
     */
    private boolean isFollower() {
    	// A null or empty follower list means nobody follows, so the loop is skipped.
    	if (customer.getFollower_uids() == null || customer.getFollower_uids().isEmpty())
    		return false;
    	
    	// Compares each follower uid with the signed-in user's ID. For example, followers
    	// `["7","12"]` with current user `"12"` returns true on the second entry.
    	for (String uid : customer.getFollower_uids()) {
    		if (uid.equals(currentUser.getId()))
    			return true;
    	}
    	return false;
    }
    
    
    /*
     * 判断是否可操作
     */
    private boolean canManage() {
    	// The customer's own manager check comes first. Only when the customer has no owners at
    	// all does the CRM-admin role grant management. Owners `["5"]` with an admin user `"9"`
    	// who is not a manager therefore gives false.
    	if (customer.isCustomerManager(currentUser.getId())) {
    		return true;
    	} else if (customer.getOwner_uids() == null || customer.getOwner_uids().isEmpty()) {
    		if (GroupDataService.getInstance().isCrmAdmin(currentUser.getId()))
    			return true;
    	}
    	
    	return false;
	}
    
    /**
     * 修改客户状态
     */
    private void changeCustomerStatus(final String status,String remark) {

    	// The analytics event is sent before the request, so it is counted even when the change
    	// later fails.
    	AnalyticsEvents.onEvent(this, "CHANGE_CUSTOMER_STATUS");
    	
        // The new status text and the optional remark are posted together, under the form field
        // names `CustomerFormTask` defines.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(CustomerFormTask.statusStrField, status));
        params.add(new BasicNameValuePair(CustomerFormTask.statusRemarkField, remark));

        NetTask task = new CustomerFormTask(customerId, params);

        task.setListener(new TaskListener() {

            @Override
            public void onStart() {
                showSubmittingDialog();
            }

            // On success, three copies are updated: the screen's customer object, the visible
            // status label, and the cached list entry. The cached entry also gets a new change
            // time and the list is saved, so the customer list shows the change without a reload.
            // A missing cached entry only skips that part.
            @Override
            public void onResult(BaseContent result) {
                dismissProgressDialog();
                if (GroupsHelper.checkResponse(result, CrmCustomerDetailActivity.this, false)) {
                	customer.setStatus_str(status);
                	stateText.setText(customer.getStatus_str());
                    
                    CustomerListContent.CustomerItemContent c = GroupDataService.getInstance().findCustomerById(customerId);
                    if (c != null) {
                    	c.setStatus_str(status);
                    	c.setStatus_change_time(GroupsHelper.getCurrentMinuteTime());
                        GroupDataService.getInstance().saveCustomerList();
                    }
                    
                    GroupsHelper.showToast("修改成功", 10);
                } else {
                	GroupsHelper.showToast("修改失败", 10);
                }
            }

        });
        task.executeTask();
    }
    
    /**
     * The header is always refilled from the cache first. The network reload follows only when no
     * panel-handled activity result has just cleared `refreshOnResume`.
     */
    @Override
    public void onCurrentUserChanged(boolean changed) {
        refreshCustomerInfo();
        if (refreshOnResume) {
            loadCustomerDetail();
        }
    }

    /**
     * Binds every view and installs the click handlers that do not depend on permissions. The
     * owner, follower and status handlers are installed later by `refreshCustomerInfo`, because
     * they need the loaded customer and the current user.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.customer_detail_root);
        contentLayout = (RelativeLayout) findViewById(R.id.customer_detail_content);
        infoRoot = (RelativeLayout) findViewById(R.id.customer_info_root);
        // Passes the loaded detail item when there is one, or null before the first load, so the
        // info screen can show data at once or fetch by ID.
        infoRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	CustomerListContent.CustomerItemContent c = null;
            	if (detailContent != null)
            		c = detailContent.getData();
            	
            	ActivityLauncher.openCrmCustomerInfo(CrmCustomerDetailActivity.this, customerId, c);
            }
        });
        avatarView = (CircleAvatar) findViewById(R.id.customer_avatar);

        nameText = (TextView) findViewById(R.id.customer_name);
        companyText = (TextView) findViewById(R.id.customer_company);
        
        stateText = (TextView) findViewById(R.id.customer_state_text);
        recordText = (TextView) findViewById(R.id.customer_record_text);
        saleText = (TextView) findViewById(R.id.customer_sale_text);
        taskText = (TextView) findViewById(R.id.customer_task_text);
        ownerText = (TextView) findViewById(R.id.customer_owner_text);
        watcherText = (TextView) findViewById(R.id.customer_watcher_text);
        
        stateRoot = (RelativeLayout) findViewById(R.id.customer_state_root);
        recordRoot = (RelativeLayout) findViewById(R.id.customer_record_root);
        recordRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The 0 argument is passed through unchanged to the work-record list launcher
				// together with the customer ID.
				ActivityLauncher.openCrmWorkRecordList(CrmCustomerDetailActivity.this, 0 , customerId);
		}});

        taskRoot = (RelativeLayout) findViewById(R.id.customer_task_root);
        taskRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Before the detail has loaded, both counts are passed as null. The task list
				// receives the `"customer_"` + ID scope, which is the same prefix later used to
				// clear notices.
				String task_count = null;
				String complete_count = null;
				if (detailContent != null) {
					task_count = detailContent.getData().getTask_count();
					complete_count = detailContent.getData().getComplete_count();
				}
				ActivityLauncher.openGroupTaskList(CrmCustomerDetailActivity.this, "customer_" + customerId, task_count, complete_count);
			}});
        
        saleRoot = (RelativeLayout) findViewById(R.id.customer_sale_root);
        saleRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityLauncher.openCrmSalesOpportunityList(CrmCustomerDetailActivity.this, customerId, CrmSalesOpportunityListActivity.TYPE_CUSTOMER);
			}});
        
        ownerRoot = (RelativeLayout) findViewById(R.id.customer_owner_root);
        watcherRoot = (RelativeLayout) findViewById(R.id.customer_watcher_root);
        configAppText = (TextView) findViewById(R.id.customer_config_app_text);
        configAppRoot = (RelativeLayout) findViewById(R.id.customer_config_app_root);
        configAppRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {            
            	// Without loaded config apps, an empty list is passed so the screen always opens.
            	// The edit flag comes from `canManage` at click time.
            	if (detailContent != null && detailContent.getData() != null && detailContent.getData().getTable_apps() != null) {
	            	ActivityLauncher.openAddConfigApp(topActivity, detailContent.getData().getTable_apps(), 
	            			customerId, false, CrmCustomerDetailActivity.this.canManage(), AddConfigAppActivity.TYPE_CUSTOMER);
            	} else {
            		ActivityLauncher.openAddConfigApp(topActivity, new ArrayList<>(), 
	            			customerId, false, CrmCustomerDetailActivity.this.canManage(), AddConfigAppActivity.TYPE_CUSTOMER);
            	}
            }
        });
        phoneContainer = (LinearLayout) findViewById(R.id.customer_phone_root);
        emailContainer = (LinearLayout) findViewById(R.id.customer_email_root);
        
        createRecordBtn = (LinearLayout) findViewById(R.id.customer_create_record_btn);
        createRecordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The upgrade dialog helper returning false stops the action. Managers get a
            	// work-record form pre-linked to this customer; everyone else gets a form with no
            	// customer selected.
            	if (!GroupsHelper.showFullUpgradeDialog(CrmCustomerDetailActivity.this, ""))
            	    return;
            	
            	if (customer.isCustomerManager(currentUser.getId())) {
            		ActivityLauncher.openCreateWorkRecord(CrmCustomerDetailActivity.this, "", customerId, "", "", "");
            	} else {
            		ActivityLauncher.openCreateWorkRecord(CrmCustomerDetailActivity.this, "", "", "", "", "");
            	}
            }
        });
        
        
        createTaskBtn = (LinearLayout) findViewById(R.id.customer_create_task_btn);
        createTaskBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Gated by the professional-plan dialog helper. The new task is created with this
            	// customer's ID.
            	if (!GroupsHelper.showProfessionalUpgradeDialog(CrmCustomerDetailActivity.this, ""))
                    return;
            	
            	ActivityLauncher.openCreateTaskWithIds(CrmCustomerDetailActivity.this, "", "", customerId, false);
            }
        });
        
        createSaleBtn = (LinearLayout) findViewById(R.id.customer_create_sale_btn);
        createSaleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Gated by the CRM-expiry dialog helper. As with work records, only managers get
            	// the opportunity pre-linked to this customer; others pass an empty ID.
            	if (!GroupsHelper.showCrmExpireDialog(CrmCustomerDetailActivity.this, ""))
                    return;
            	
            	if (customer.isCustomerManager(currentUser.getId())) {
                    ActivityLauncher.createSalesOpportunityForCustomer(CrmCustomerDetailActivity.this, customerId);
            	} else {
            		ActivityLauncher.createSalesOpportunityForCustomer(CrmCustomerDetailActivity.this, "");
            	}
            }
        });
        discussBtn = (LinearLayout) findViewById(R.id.customer_discuss_btn);
        discussBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDetailPopup();
			}
        });
        titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
        titleLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });
        titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
        titleText.setText("客户");
        discussNum = (TextView) findViewById(R.id.customer_discuss_num);
        // Must come after `discussNum` is found. At this point the detail is still null, so the
        // badge starts at 0.
        updateCommentCount();
    }

    private void loadCustomerDetail() {
        // If a load is already pending, that same task object is cancelled and then executed again
        // at the bottom. Otherwise a new task is built and given its listener once.
        if (loadTask != null) {
            loadTask.cancelTask();
        } else {
            loadTask = new SingleStringNetTask(customerId);
            loadTask.setListener(new TaskListener() {
                @Override
                public void onStart() {
                }
                
                @Override
                public void onResult(BaseContent result) {
                    // Cleared before the response is checked, so a failed load also lets the next
                    // call create a new task.
                    loadTask = null;
                    if (GroupsHelper.checkResponse(result, CrmCustomerDetailActivity.this, false)) {
                        detailContent = (CustomerDetailContent) result;
                        bindDetailData();
                        // An open panel is given the freshly loaded item. Otherwise the
                        // work-record launch flag opens the panel once, after data exists for it.
                        if (detailPanel != null) {
                        	CustomerListContent.CustomerItemContent c = null;
                        	if (detailContent != null)
                        		c = detailContent.getData();
                        	detailPanel.setContentSource(c);
                        } else if (openedFromWorkRecord) {
                            openedFromWorkRecord = false;
                            showDetailPopup();
                        }

                        // The customer's unread notices are cleared only after a successful load.
                        GroupDataService.getInstance().clearNotice("customer_" + customerId);
                    }
                }
            });
        }
        loadTask.executeTask();
    }
    
    /**
     * 弹出状态更新选择框
     */
    private void showStatusDialog() {
    	
    	// Status choices come from the CRM config list for customer statuses. A failed config load
    	// shows nothing.
    	CrmConfigTask.load(CrmConfigTask.TYPE_CUSTOMER_STATUS, new CrmConfigTask.ConfigCallback() {
			
			@Override
			public void onConfigResult(boolean result, Object data) {
				if (result) {
					ArrayList<String> nameLst = new ArrayList<String>();
		            
		            ArrayList<String> lst = (ArrayList<String>)data;
		            if (lst != null)
			            for (String s : lst) {
			            	nameLst.add(s);
			            }
		            
		            // A cancel entry is appended after the configured statuses. With config
		            // `["A","B"]` the dialog lists A, B and the cancel entry. Picking B when the
		            // current status is already B returns without a request; picking A opens the
		            // remark dialog.
		            nameLst.add("取消");
		            final CharSequence[] items = nameLst.toArray(new CharSequence[nameLst.size()]);
		            AlertDialog.Builder builder = DialogHelper.createTitledDialog(CrmCustomerDetailActivity.this, "");
		            builder.setItems(items, new DialogInterface.OnClickListener(){

		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                    CharSequence s = items[which];
		                    if (!s.equals("取消")) {
		                        final String status = s.toString();
		                        if (customer.getStatus_str().equals(status)) {
		                            return;
		                        }
		                        
		                        showStatusRemarkDialog(status);
		                    }
		                }
		            });
		            builder.create().show();
				}
			}
		});
    }

    /**
     * Does nothing while a panel already exists, so repeated taps never stack two panels. The
     * panel is built over `rootLayout` with whatever detail item is loaded, which may be null.
     */
    private void showDetailPopup() {
        if (detailPanel == null) {
        	CustomerListContent.CustomerItemContent c = null;
        	if (detailContent != null)
        		c = detailContent.getData();
        	
            detailPanel = new CommentChatPanel(this, rootLayout, c, new CommentChatPanel.ChatPanelListener() {

                @Override
                public void onPanelHideStateChanged(boolean hidden) {
                    // When the listener reports `hidden` as false, the reference is dropped and
                    // the badge recounts. When it reports true, the content scales back to full
                    // size, undoing the shrink applied when the panel is shown.
                    if (!hidden) {
                        detailPanel = null;
                        updateCommentCount();
                    } else {
                        // 恢复activity缩放动画
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(1.0f).scaleY(1.0f);
                    }
                }

                @Override
                public void onPanelShowStateChanged(boolean shown) {
                    if (shown) {
                        // 缩放当前activity
                        ViewPropertyAnimator.animate(contentLayout).setDuration(300).scaleX(0.95f).scaleY(0.95f);
                    }
                }
            });


            detailPanel.showChatPanel(true);
        }
    }
    
    /**
     * 弹出电话选择框
     */
	private void showPhoneActions(final String phone) {
		// The dialog rows are matched by their label text in the click handler, so the labels here
		// and in the comparisons must stay identical.
		ArrayList<String> nameLst = new ArrayList<String>();
        
        nameLst.add("拨打电话");
        nameLst.add("发送短信");
        nameLst.add("复制");
        
        nameLst.add("取消");

        final CharSequence[] items = nameLst.toArray(new CharSequence[nameLst.size()]);
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(CrmCustomerDetailActivity.this, "");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                CharSequence c = items[which];
                if (c.equals("拨打电话")) {
                	// `ACTION_DIAL` only opens the dialer with the number filled in. The row
                	// buttons call `dialPhone`, which uses `ACTION_CALL` instead.
                	Intent intent = new Intent("android.intent.action.DIAL", android.net.Uri.parse("tel:"+phone));
                	CrmCustomerDetailActivity.this.startActivity(intent); 
                } else if (c.equals("发送短信")) {
                  	
                	Uri uri = Uri.parse("smsto:"+phone); 
                    Intent it = new Intent(Intent.ACTION_SENDTO,uri); 
                    it.putExtra("sms_body", ""); 
                    CrmCustomerDetailActivity.this.startActivity(it); 
                } else if (c.equals("复制")) {
                	// Copies using `topActivity` as the context, with a fixed confirmation
                	// message.
                	GroupsHelper.copyToClipboard(topActivity, phone, "号码复制成功");
                }

            }
        });
        builder.create().show();
	}
	
	/**
     * 弹出状态备注说明框
     */
    private void showStatusRemarkDialog(final String status) {
         // Second step of the status change. The remark is trimmed and may be empty; confirming
         // sends the request with it.
         AlertDialog.Builder builder = DialogHelper.createTitledDialog(this, "客户状态变更");
         View v = DialogHelper.createTextEntryView(this);
         builder.setView(v);
         
         final EditText remarkInput = (EditText)v.findViewById(R.id.dialog_edit);
         remarkInput.setHint("备忘(可选)");
      
         builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
          
        	 public void onClick(DialogInterface dialog, int whichButton) {
        		 String remark = remarkInput.getText().toString().trim();
        		 changeCustomerStatus(status, remark);
        	 }  
         });   
         builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  

        	 public void onClick(DialogInterface dialog, int whichButton) {  
               	// Cancelling only hides the keyboard; no request is sent.
               	GroupsHelper.hideKeyboard(CrmCustomerDetailActivity.this, remarkInput);
        	 }  
         });   
         builder.show();    
    }
    
    
    private void fillEmails() {
        // A null or empty email list hides the whole section. Otherwise the container is emptied
        // first, so repeated refreshes do not duplicate rows.
        if (customer.getEmails() == null || customer.getEmails().isEmpty()) {
        	emailContainer.setVisibility(View.GONE);
        } else {
        	emailContainer.setVisibility(View.VISIBLE);
        	emailContainer.removeAllViews();
        	for (String email : customer.getEmails()) {
        		View item = getLayoutInflater().inflate(R.layout.listarray_crm_customer_detail_contact_item, null);
        		emailContainer.addView(item);
        		
        		// Email rows reuse the phone row layout: the arrow, the first button and the
        		// divider are hidden, leaving one button with the email icon. Both the text and
        		// that button start an email.
        		ImageView rightArrow = (ImageView) item.findViewById(R.id.right_arrow_icon);
        		rightArrow.setVisibility(View.GONE);
        		LinearLayout root = (LinearLayout) item.findViewById(R.id.contact_root);
        		root.setVisibility(View.VISIBLE);
        		rightArrow.setVisibility(View.GONE);
        		TextView contact = (TextView) item.findViewById(R.id.contact_text);
        		contact.setText(email);
        		contact.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CrmCustomerDetailActivity.this.sendEmail(email);
					}
				});

        		LinearLayout btn1 = (LinearLayout) item.findViewById(R.id.contact_btn_1);
        		btn1.setVisibility(View.GONE);
        		ImageView divider = (ImageView) item.findViewById(R.id.contact_divider);
        		divider.setVisibility(View.GONE);
        		LinearLayout btn2 = (LinearLayout) item.findViewById(R.id.contact_btn_2);
        		btn2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CrmCustomerDetailActivity.this.sendEmail(email);
					}
				});
        		ImageView icon2 = (ImageView) item.findViewById(R.id.contact_icon_2);
        		icon2.setImageResource(R.drawable.ic_email);
        	}
        }
    }
    
    /**
     * Counts the comments of the loaded detail and caps the badge at 99. For example, 150 comments
     * show "99", and no detail or no comment list shows "0".
     */
    private void updateCommentCount() {
    	int count = 0;
    	if (detailContent != null && detailContent.getData() != null && detailContent.getData().getComments() != null) {
    		count = detailContent.getData().getComments().size();
    		
    		count = Math.min(count, 99);
    	}
    	discussNum.setText(""+count);
    }
    
    /**
     * A clone of the loaded item becomes `customer`, with its comments stripped before it is
     * written to the shared cache, so the cache never holds comment lists. The panel and badge
     * keep reading comments from `detailContent`.
     */
    private void bindDetailData() {
        if (detailContent != null) {        
            customer = (CustomerListContent.CustomerItemContent) detailContent.getData().clone();
            customer.setComments(null);
            GroupDataService.getInstance().updateCustomerItem(customer);
        }
        
        
        // Each count arrives as a string; an empty string is shown as "0" and any other value is
        // shown as sent.
        if (detailContent.getData().getWorkrecord_count().equals("")) {
        	recordText.setText("0");
        } else {
        	recordText.setText(detailContent.getData().getWorkrecord_count());
        }
        
        if (detailContent.getData().getTask_count().equals("")) {
        	taskText.setText("0");
        } else {
        	taskText.setText(detailContent.getData().getTask_count());
        }
        
        if (detailContent.getData().getSale_chance_count().equals("")) {
        	saleText.setText("0");
        } else {
        	saleText.setText(detailContent.getData().getSale_chance_count());
        }
        
        // The config-app count is the size of the loaded list, or "0" when there is none.
        if (detailContent != null && detailContent.getData() != null && detailContent.getData().getTable_apps() != null) {
        	configAppText.setText(""+detailContent.getData().getTable_apps().size());
        } else {
        	configAppText.setText("0");
        }
        updateCommentCount();
    }
    
    public void sendEmail(String email) {
    	// The customer's name is passed to the sender along with the address.
    	new EmailSender(this, customer.getName(),email).startSend();
    }
    
    
    private void fillPhones() {
        // Same container rule as `fillEmails`. Phone rows show the arrow and hide `contact_root`,
        // and tapping the number opens the dial/SMS/copy dialog.
        if (customer.getPhones() == null || customer.getPhones().isEmpty()) {
        	phoneContainer.setVisibility(View.GONE);
        	
        } else {
        	phoneContainer.setVisibility(View.VISIBLE);
        	phoneContainer.removeAllViews();
        	for (final String phone : customer.getPhones()) {
        		View item = getLayoutInflater().inflate(R.layout.listarray_crm_customer_detail_contact_item, null);
        		
        		ImageView rightArrow = (ImageView) item.findViewById(R.id.right_arrow_icon);
        		rightArrow.setVisibility(View.VISIBLE);
        		LinearLayout root = (LinearLayout) item.findViewById(R.id.contact_root);
        		root.setVisibility(View.GONE);
        		
        		phoneContainer.addView(item);
        		
        		TextView contact = (TextView) item.findViewById(R.id.contact_text);
        		contact.setText(phone);
        		contact.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CrmCustomerDetailActivity.this.showPhoneActions(phone);
					}
				});

        		// Listeners and icons are still set on both buttons, to call directly and to write
        		// an SMS, even though `contact_root` is hidden above.
        		LinearLayout btn1 = (LinearLayout) item.findViewById(R.id.contact_btn_1);
        		btn1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CrmCustomerDetailActivity.this.dialPhone(phone);
					}
				});
        		LinearLayout btn2 = (LinearLayout) item.findViewById(R.id.contact_btn_2);
        		btn2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CrmCustomerDetailActivity.this.sendSms(phone);
					}
				});
        		ImageView icon1 = (ImageView) item.findViewById(R.id.contact_icon_1);
        		icon1.setImageResource(R.drawable.ic_phone);
        		ImageView icon2 = (ImageView) item.findViewById(R.id.contact_icon_2);
        		icon2.setImageResource(R.drawable.ic_message);
        		
        	}
        }
    }

    /**
     * Reads only from the local cache. A customer missing there closes the screen with a
     * no-permission toast before any view is touched.
     */
    private void refreshCustomerInfo() {
    	customer = GroupDataService.getInstance().findCustomerById(customerId);
    	
        if (customer == null) {
        	finish();
        	GroupsHelper.showToast("无权限查看此客户", 10);
        	return;
        }
        
        ImageLoader.getInstance().displayDisk(customer.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
        nameText.setText(customer.getName());
        final String showCompanyname = customer.getShowCompanyname();
      	final String customerComId = customer.getCustomer_com_id();
      	// The company name is clickable only when a company ID is present. Otherwise the old
      	// listener is removed, because this method runs again after every change.
      	if (!customerComId.equals("")) {
	      	companyText.setOnClickListener(new View.OnClickListener() {

	      		@Override
	      		public void onClick(View v) {
	      			ActivityLauncher.openCrmCompanyDetail(CrmCustomerDetailActivity.this, customerComId);
	      		}
	      	});
      	} else {
      		companyText.setOnClickListener(null);
      	}

        companyText.setText(showCompanyname);
        ownerText.setText(GroupsHelper.getUserNames(customer.getOwner_uids()));
        watcherText.setText(GroupsHelper.getUserNames(customer.getFollower_uids()));
        stateText.setText(customer.getStatus_str());
        
        fillPhones();
        fillEmails();
        
        // Managers can edit owners (mode 0), followers (mode 1) and status. Non-managers who
        // follow can only unfollow, and everyone else gets no handlers. Handlers are reset each
        // time, so a lost permission takes effect on the next refresh.
        if (canManage()) {
        	watcherRoot.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				ActivityLauncher.openCrmAddCustomerOwnerForCustomer(CrmCustomerDetailActivity.this, 1, customerId, customer.getFollower_uids());
    			}
    		});
        	
            
        	ownerRoot.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				ActivityLauncher.openCrmAddCustomerOwnerForCustomer(CrmCustomerDetailActivity.this, 0, customerId, customer.getOwner_uids());
    			}
    		});
        	
        	stateRoot.setOnClickListener(new View.OnClickListener() {
      			
      			@Override
      			public void onClick(View v) {
      				showStatusDialog();
      			}
      		});
        	
        } else {
        	
        	if (isFollower()) {
        		watcherRoot.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        showUnfollowDialog();
                    }
                });
        	} else {
        		watcherRoot.setOnClickListener(null);
        	}
        	
            ownerRoot.setOnClickListener(null);
            stateRoot.setOnClickListener(null);
        }
        
        updateCommentCount();
    }
    
    private void sendSms(String phone) {
    	// Opens the messaging app addressed to the number, with an empty body.
    	Uri uri = Uri.parse("smsto:"+phone); 
        Intent it = new Intent(Intent.ACTION_SENDTO,uri); 
        it.putExtra("sms_body", ""); 
        startActivity(it); 
    }
    
    /**
     * 弹出取消关注选择框
     */
    private void showUnfollowDialog() {
        // A one-entry menu whose single choice leads to a confirmation dialog naming the customer.
        // Only confirming there starts `CancelFollowTask` on the shared network executor.
        ArrayList<String> nameLst = new ArrayList<String>();
        
        nameLst.add("取消关注");
     
        final CharSequence[] items = nameLst.toArray(new CharSequence[nameLst.size()]);
        AlertDialog.Builder builder = DialogHelper.createTitledDialog(CrmCustomerDetailActivity.this, "");
        builder.setItems(items, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
                if (items[which].equals("取消关注")) {
        	        AlertDialog.Builder builder = DialogHelper.createTitledDialog(CrmCustomerDetailActivity.this, 
        	        		"是否确认不再关注"+customer.getName()+"？");
        	        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
        	         
        	        	public void onClick(DialogInterface dialog, int whichButton) {	        		 
        	        		new CancelFollowTask(customerId).executeOnExecutor(NetTask.executor);	 
        	        	}  
        	        });   
        	        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {  

        	            public void onClick(DialogInterface dialog, int whichButton) {  
        	            }  
        	        });   
        	        builder.show();    
                }
            }
        });
        builder.create().show();
    }
    
    /*
     * 移除关注
     */
    public class CancelFollowTask extends AsyncTask<Void, Void, Void> {

        private BaseContent result;
        private ProgressDialog progressDialog;
        private String customerId;
        
        public CancelFollowTask(String customerId) {
        	this.customerId = customerId;
        }
        @Override
        protected Void doInBackground(Void... params) {
        	// Reads the signed-in user's ID and token from the activity at run time.
        	result = GroupApi.cancelFollow(currentUser.getId(), currentUser.getToken(), customerId);
            return null;
        }

        @Override
        protected void onPostExecute(Void her) {
            super.onPostExecute(her);
            progressDialog.cancel();
            // On success, the user is removed from the local follower list. If the user also
            // cannot manage the customer, the cached entry is deleted. `refreshCustomerInfo` then
            // re-reads the cache and closes the screen when the lookup returns null.
            if (GroupsHelper.checkResponse(result, CrmCustomerDetailActivity.this, false)) {
            	customer.getFollower_uids().remove(currentUser.getId());
            	if (!canManage()) {
            		GroupDataService.getInstance().removeCustomerById(customerId);
            	}
            	refreshCustomerInfo();
            	
            	GroupsHelper.showToast("修改成功", 10);
            	
            } else {
                GroupsHelper.showToast("操作失败", 10);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogUtils.createTitledProgressDialog(CrmCustomerDetailActivity.this, "提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    
    /**
     * Handles only `"customer_notice"` chat events for this customer whose message type is a
     * comment, picture or voice; every other event gets false. The event is deep-cloned before
     * use. An open panel decides the return value. Otherwise the clone is converted and appended
     * to the loaded comments, creating the list if needed, and false is returned.
     */
    @Override
    public boolean shouldIgnoreEvent(Object obj) {
    	if (obj instanceof GroupChatContent) {
	        GroupChatContent content = (GroupChatContent)obj;
	        if (content != null) {
	            if (customerId.equals(GroupsHelper.getSegmentFromName(content.getParams().getIdentify_id()))
	            		&& content.getType().equals("customer_notice")
	                    && (content.getParams().getMsg_type().equals("customer_comment") || 
	                    		content.getParams().getMsg_type().equals("pic") || 
	                    		content.getParams().getMsg_type().equals("voice"))) {
	
	                GroupChatContent clone = (GroupChatContent) content.deepClone();
	                if (detailPanel != null) {
	                    return detailPanel.onCommentReceived(clone);
	                } else if (detailContent != null && detailContent.getData() != null) {
	                    ArrayList<CustomerCommentsItemContent> lst = detailContent.getData().getComments();
	                    if (lst == null) {
	                        lst = new ArrayList<CustomerCommentsItemContent>();
	                        detailContent.getData().setComments(lst);
	                    }
	                    
	                    // Non-empty message data replaces the clone's content before conversion,
	                    // so the stored comment carries that payload.
	                    if (!clone.getParams().getMsg_data().equals("")) {
	                    	clone.setContent(clone.getParams().getMsg_data());
	                    }
	                    
	                    CustomerCommentsItemContent item = CommentChatPanel.toCustomerComment(clone);
	                    lst.add(item);
	                    updateCommentCount();
	                }
	            }
	        }
    	}
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this exact result/request code pair is read as the config-app screen's answer. A
        // non-null list there replaces the stored table apps and updates the count; a null list or
        // no loaded detail leaves things unchanged.
        if (resultCode == 69
        	&& requestCode == 92) {
			ArrayList lst = (ArrayList) data.getSerializableExtra("PROJECT_CONFIG_RESULT_TO_DETAIL");
			if (detailContent != null && lst != null) {
				if (detailContent.getData().getTable_apps() != null) {
					detailContent.getData().getTable_apps().clear();
				}
				detailContent.getData().setTable_apps(lst);
				configAppText.setText(""+detailContent.getData().getTable_apps().size());
				
			}
        } else {
	        if (detailPanel != null) {
	            // Any other result goes to the open panel. When the panel reports it handled the
	            // result, the next current-user callback skips the network reload.
	            refreshOnResume = !detailPanel.handleActivityResult(requestCode, resultCode, data);
	        }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crm_customer_detail);
        // Both extras are read before `initViews`, because later loads and handlers depend on
        // them. A missing work-record flag defaults to false.
        customerId = getIntent().getStringExtra("INTENT_CUSTOMER_ID_KEY");
        openedFromWorkRecord = getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the comment panel open, back hides the panel with animation instead of leaving the
        // screen.
        if (detailPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
            detailPanel.hideChatPanel(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resets the flag so that the next current-user callback after returning reloads the
        // detail from the server.
        refreshOnResume = true;
    }
}
