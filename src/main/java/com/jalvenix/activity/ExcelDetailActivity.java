/*
 * Shows one record of a table-style app and the comments on it. onCreate reads the app id and
 * record id from the intent and resolves the app config through AppSettingsStore, keeping the
 * result of deepCopy. It then builds the views and calls loadExcelDetail. When the record arrives,
 * updateHeader sets the role flags and calls buildItemList, which merges the record's values into
 * the config's node template and flattens it into itemList. refreshItemViews then rebuilds
 * contentRoot by sending each item, according to its value type, to one of the add* methods.
 * Comments live in a CommentChatPanel that is created on demand; chat events for this record are
 * routed through shouldIgnoreEvent. An edit returns through onActivityResult with code 63, and a
 * deletion returns code 62 to the caller.
 */
package com.jalvenix.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelAppModuleContent.ExcelAppApproverItem;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomItemContent.OptionRefContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.content.UploadFileResultContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.StringArgNetTask2;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

public class ExcelDetailActivity extends GroupsBaseActivity {

	// 广播, 用于通知当前页面详情更新
	public static final String ACTION_NOTIFY_EXCEL_DETAIL = "action.notify.exceldetail";

	private LinearLayout titleLeftButton;
	private LinearLayout titleRightButton;
	private TextView titleText;
	/**
	 * Filled from the INTENT_EXCEL_APP_ID extra in onCreate; it selects the app config and is
	 * passed on to every screen this page launches.
	 */
	private String appId = "";
	/**
	 * Record id from the INTENT_EXCEL_ID extra. It is the argument of the load task, part of the
	 * notice key cleared after loading, and the value that incoming chat events are matched
	 * against.
	 */
	private String excelId = "";
	private LoadingView loadingView;
	private RelativeLayout contentContainer;
	private RelativeLayout topRoot;

	private TextView feedCountText;
	private RelativeLayout bottomBar;
	private CommentChatPanel commentPanel;
	/**
	 * Set from an intent extra and used once: the first successful load opens the comment panel,
	 * then clears the flag so that later reloads do not open it again.
	 */
	private boolean openFeedOnStart;
	
	// header
	private TextView creatorNameText;
	private TextView appNameText;
	
	/**
	 * Stays null until the first successful load. After that it is replaced only by the edited
	 * record returned with result code 63.
	 */
	private ExcelAppModuleContent excelContent = null;
	/**
	 * Created in onCreate before loadExcelDetail runs, because each file item's AttachmentListView
	 * is built with it. It is stopped in onPause.
	 */
	private VoiceMessageController lifecycleHelper;
	
	/**
	 * Assigned the result of deepCopy on the stored entry. buildItemList writes record values
	 * (user ids, values, tables) into this object, so those writes go to whatever deepCopy
	 * returned.
	 */
	private ApplicationConfigContent.ApplicationConfigItem appConfig = null;
	private RelativeLayout detailContent;
	
	private static int LIGHT_BG_COLOR = 0xFFF7F7F7;
	private static int GRAY_TEXT_COLOR = 0xFF999999;

	private LinearLayout contentRoot;
	private TextView followerText;
	private LinearLayout followerArrow;

	/**
	 * Flat render list rebuilt by buildItemList; its order is the order of the rows on screen.
	 * refreshItemText also uses an item's index in it as the position passed to the detail screen.
	 */
	private ArrayList<ShenpiCustomItemContent> itemList = new ArrayList<ShenpiCustomItemContent>();
	
	/**
	 * The three role flags are recomputed in updateHeader only when a current user exists. They
	 * decide the title-menu entries and whether the title button is visible.
	 */
	private boolean isDataManager = false;
	private boolean isCreator = false;
	private boolean isApprover = false;


	/**
	 * Renders a type "26" item (see isDividerType) as a titled block with one row per table entry.
	 * The add button is hidden, so the block only displays.
	 */
	private void addArrayItem(ShenpiCustomItemContent content) {

		View contentView = topActivity.getLayoutInflater().inflate(R.layout.listarray_config_application_array_item, null);
		contentRoot.addView(contentView);
		ImageView imageDivider = (ImageView) contentView.findViewById(R.id.divider);
		ImageView img = (ImageView)contentView.findViewById(R.id.setting_option_img);
		TextView title = (TextView)contentView.findViewById(R.id.setting_title);
		title.setText(content.getName());
		LinearLayout contentLayout = (LinearLayout)contentView.findViewById(R.id.setting_array_root);
		LinearLayout addContentLayout = (LinearLayout)contentView.findViewById(R.id.setting_array_add);
		addContentLayout.setVisibility(View.GONE);
		contentView.setTag(content);
		// The option image appears only for an editable item whose is_option is not "1". For
		// example, can_edit true with is_option "0" shows it, while can_edit true with is_option
		// "1" hides it.
		String optionValue = (content.isCan_edit() && !content.getIs_option().equals("1")) ? "1" : "0";
		if (optionValue.equals("1")) {
			img.setVisibility(View.VISIBLE);
		} else {
			img.setVisibility(View.GONE);
		}
		
		fillApproverTable(content, contentLayout);

	}

	/**
	 * Adds one row for a table entry to parent; each row's click listener captures that entry.
	 */
	private void addFlowApproverView(final ShenpiCustomItemContent content, final ExcelAppApproverItem approverItem, final ViewGroup parent) {

		final View view = topActivity.getLayoutInflater().inflate(R.layout.listarray_custom_flow_array_item, null);
		
		LinearLayout deleteImg = (LinearLayout)view.findViewById(R.id.setting_array_delete);
		TextView title = (TextView)view.findViewById(R.id.setting_title);
		TextView text = (TextView)view.findViewById(R.id.setting_text);
		ImageView arrow = (ImageView)view.findViewById(R.id.arrow_img);
		deleteImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				parent.removeView(view);
				
				content.getValue().getOptions().remove(approverItem);
				
			}
		});
		parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// The delete control is hidden here, so the row only displays its entry and opens it on
		// tap.
		deleteImg.setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);
		// 如果是采购项目的表单
		if (excelContent != null && excelContent.getiFlowType().equals("FLOW_APP_TYPE_CAIGOU")) {
			// For this flow type, the row's title and subtitle come from the sub-items keyed
			// item_448 and item_456. If either sub-item is missing, that text view keeps its
			// layout default.
			ShenpiCustomItemContent custem_purchase_projectName = approverItem.findItem("item_448");
			if (custem_purchase_projectName != null) {
				title.setText(custem_purchase_projectName.getValue().getValue_name());
			}
			ShenpiCustomItemContent custem_purchase_projectRemarks = approverItem.findItem("item_456");
			if (custem_purchase_projectRemarks != null) {
				text.setText(custem_purchase_projectRemarks.getValue().getValue_name());
			}
		} else {
			title.setText(approverItem.getArraySubItemTitle());
			text.setText(approverItem.getArraySubItemValue());
		}
		
		
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The entry's position in the table is passed on, or -1 when the table is null.
				// The final true argument is passed to the array-item screen unchanged.
				int i = content.getValue().getTable() != null ? content.getValue().getTable().indexOf(approverItem) : -1;
				
				ActivityLauncher.startExcelArrayItemActivity(topActivity, appId, excelContent, approverItem, i, content.getKey(), "", true);

			}
		});

	}

	/**
	 * Type "33": shows the name and the raw value string, with no click handling.
	 */
	private void addFixedItem(ShenpiCustomItemContent content) {

		View view = LayoutInflater.from(this).inflate(R.layout.view_customer_application_setting_fixeditem, contentRoot, false);
		contentRoot.addView(view);
		TextView fixedTitle = (TextView)view.findViewById(R.id.setting_title);
		TextView fixedTitleValue = (TextView)view.findViewById(R.id.setting_text);
		fixedTitle.setText(content.getName());
		fixedTitleValue.setText(content.getValue().getValue());
		view.setTag(content);

	}

	/**
	 * Type "17" spacer that buildItemList inserts between nodes: a 20dp gray strip. The item is
	 * still set as its tag so that tag lookups see every child of contentRoot.
	 */
	private void addSpacer(ShenpiCustomItemContent content) {

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(0xFFEEEEEE);
		linearLayout.setTag(content);
		contentRoot.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GroupsHelper.dpToPx(20.0F)));

	}

	/**
	 * Renders file items (types 4, 18 and 19) as a read-only attachment strip. The add-file button
	 * is hidden and upload results are ignored.
	 */
	private void addFileItem(final ShenpiCustomItemContent content) {

		View contentView = getLayoutInflater().inflate(R.layout.listarray_config_application_file_item, null);
		
		TextView title = (TextView)contentView.findViewById(R.id.setting_title);
		final TextView text = (TextView)contentView.findViewById(R.id.setting_text);
		title.setText(content.getName());
		
		LinearLayout rootLayout = (LinearLayout)contentView.findViewById(R.id.root);
		rootLayout.setBackgroundColor(0xFFFFFFFF);
		
		HorizontalScrollView scrollView = (HorizontalScrollView)contentView.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachmentLayout = (LinearLayout)contentView.findViewById(R.id.create_announcement_attachment);
		LinearLayout fileContainer = (LinearLayout)contentView.findViewById(R.id.create_announcement_files_root);
		
		
		//附件
		final AttachmentListView attachListview = new AttachmentListView(this, 
				Boolean.FALSE, scrollView, attachmentLayout, fileContainer, 
				lifecycleHelper, null);
		
		
		// 附件事件
		attachListview.setListener(new AttachmentListView.AttachmentListener() {

			@Override
			public void onUploadResult(Object key, UploadFileResultContent fileInfo, String filePath) {

			}

			@Override
			public void onDelete(Object fileKey) {

				// A delete removes the file both from the strip and from the item's own file list.
				// The hint then reappears only once that list is null or empty.
				attachListview.remove(fileKey);
				content.getValue().getFiles().remove(fileKey);
				if (content.getValue().getFiles() != null && (!content.getValue().getFiles().isEmpty())) {
					text.setText("");
				} else {
					text.setText(getHintText(content));
				}

			}

		});
		

		((LinearLayout)contentView.findViewById(R.id.setting_add_file_btn)).setVisibility(View.GONE);
		// An empty text view means files are present; with none, the item's hint is shown instead.
		if (content.getValue().getFiles() != null && (!content.getValue().getFiles().isEmpty())) {
			text.setText("");
		} else {
			text.setText(getHintText(content));
		}
		attachListview.setFileItems(content.getValue().getFiles());
		contentRoot.addView(contentView);
		contentView.setTag(content);
		
	}

	/**
	 * Type "28": shows the value that buildItemList resolved for it.
	 */
	private void addTextItem(final ShenpiCustomItemContent content) {
		View view = LayoutInflater.from(this).inflate(R.layout.view_customer_application_setting_fixeditem, contentRoot, false);
		contentRoot.addView(view);
		TextView title = (TextView)view.findViewById(R.id.setting_title);
		TextView text = (TextView)view.findViewById(R.id.setting_text);
		title.setText(content.getName());
		// Any exception thrown while reading the value leaves the text empty instead of aborting
		// the rendering of the remaining rows.
		try {
			text.setText(content.getValue().getValue());
		} catch (Exception e) {
		}

		view.setTag(content);
	}

	/**
	 * Renders a special item as a single row that leads to its flow-array detail.
	 */
	private void addOneTextItem(ShenpiCustomItemContent content) {
		View contentView = getLayoutInflater().inflate(R.layout.listarray_config_application_onetext_item, null);
		// The view has to be in contentRoot with its tag set before refreshItemText runs, because
		// that method finds the row by scanning contentRoot's children for this exact item.
		contentRoot.addView(contentView);
		ImageView img = (ImageView)contentView.findViewById(R.id.setting_option_img);
		TextView title = (TextView)contentView.findViewById(R.id.setting_title);
		title.setText(content.getName());
		contentView.setTag(content);
		String optionValue = (content.isCan_edit() && !content.getIs_option().equals("1")) ? "1" : "0";
		if (optionValue.equals("1")) {
			img.setVisibility(View.VISIBLE);
		} else {
			img.setVisibility(View.GONE);
		}
		refreshItemText(content);
	}
	
	/**
	 * Adds one line to a multi-select block. Title lines (the hint shown when nothing is selected)
	 * are gray and never show the arrow.
	 */
	private void addMultipleSelectItem(String title, final String key, boolean isTitle, boolean showArrow, LinearLayout multipleRoot, final OptionRefContent ref) {

		View view = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_select_item, null);
		ImageView rightIcon = (ImageView)view.findViewById(R.id.mutiple_icon);
		TextView text = (TextView)view.findViewById(R.id.mutiple_text);
		RelativeLayout root = (RelativeLayout)view.findViewById(R.id.mutiple_root);

		text.setText(title);
		multipleRoot.addView(view);

		if (isTitle) {
			rightIcon.setVisibility(View.GONE);
			text.setTextColor(0xFFAAAAAA);
		} else {
			text.setTextColor(0xFF333333);
			if (showArrow) {
				rightIcon.setVisibility(View.VISIBLE);
			} else {
				rightIcon.setVisibility(View.GONE);
			}
		}

		if (showArrow) {

			// A line links to another record only when the arrow is shown (type "8" in
			// fillMultipleSelect), the key is non-empty and a ref exists. The target is the ref's
			// app id plus this line's key.
			if (!key.equals("") && ref != null) {
				root.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						ActivityLauncher.openExcelDetail(ExcelDetailActivity.this, ref.getApp_id(), key);
					}
				});
			}

		}

	}

	/**
	 * Renders multi-value items (types 7, 8 and 16) as a list of selected names under a title.
	 */
	private void addMultipleItem(final ShenpiCustomItemContent content) {
		View contentView = getLayoutInflater().inflate(R.layout.listarray_config_application_mutiple_item, null);
		contentRoot.addView(contentView);
		ImageView arrow = (ImageView)contentView.findViewById(R.id.application_arrow);
		arrow.setVisibility(View.GONE);
		TextView title = (TextView)contentView.findViewById(R.id.setting_title);
		title.setText(content.getName());
		LinearLayout multipleRoot = (LinearLayout)contentView.findViewById(R.id.setting_mutiple_root);
		RelativeLayout layout = (RelativeLayout)contentView.findViewById(R.id.setting_root);
		fillMultipleSelect(content, multipleRoot);
		contentView.setTag(content);
		
		// Type "8" links each line on its own through addMultipleSelectItem. The other types link
		// the whole block to the record of the first selected value. For example, values
		// ["r1","r2"] with an options_ref open r1 in the ref's app, while values [""] leave the
		// block inert.
		if (!content.getValue().getType().equals("8")) {
			// 做判断是否有选中项和链接的应用id
			if (content.getOptions_ref() != null && content.getValue().getValues() != null 
					&& !content.getValue().getValues().isEmpty()
					&& !content.getValue().getValues().get(0).equals("")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openExcelDetail(ExcelDetailActivity.this, content.getOptions_ref().getApp_id(), content.getValue().getValues().get(0));
					}
				});
			}
		}

	}

	/**
	 * Renders single-value items (see isValueType). The type then chooses where a tap goes, and a
	 * long press copies the shown text.
	 */
	private void addNormalItem(ShenpiCustomItemContent content) {

		View contentView = getLayoutInflater().inflate(R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView settingItem = (ApplicationCustomerSettingItemView)contentView.findViewById(R.id.application_item);
		final ImageView arrow = (ImageView)contentView.findViewById(R.id.application_arrow);
		contentRoot.addView(contentView);
		arrow.setVisibility(View.GONE);
		settingItem.bind(0, content.getName(), getHintText(content), "1");
		settingItem.setTextContent(content.getValue().getValue_name());
		settingItem.refreshView();
		final RelativeLayout layout = (RelativeLayout)contentView.findViewById(R.id.setting_root);
		contentView.setTag(content);
		layout.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				settingItem.copyContent();
				return true;
			}
			
		});
		
		// When value is non-empty, value is the id or text sent to the target screen. The value
		// must be non-null here, since equals is called on it.
		if (!content.getValue().getValue().equals("")) {
			if (content.getValue().getType().equals("9")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openCrmCustomerDetail(ExcelDetailActivity.this, content.getValue().getValue());
					}
				});

			} else if (content.getValue().getType().equals("10")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openCrmSalesOpportunityDetail(ExcelDetailActivity.this, content.getValue().getValue());
					}
				});

			} else if (content.getValue().getType().equals("11")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openProjectDetail(ExcelDetailActivity.this, content.getValue().getValue());
					}
				});

			} else if (content.getValue().getType().equals("14")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openCrmSaleTargetDetail(ExcelDetailActivity.this, content.getValue().getValue());

					}
				});

			} else if (content.getValue().getType().equals("13")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openJobDetailWithId(ExcelDetailActivity.this, content.getValue().getValue());
					}
				});
			} else if (content.getValue().getType().equals("12")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						GroupUser user = GroupDataService.getInstance().getUserById(content.getValue().getValue());
						if (user != null) {
							ActivityLauncher.openUserInfo(ExcelDetailActivity.this, user);
						} else {
							// No navigation happens if the user id is not found among the known
							// users; a toast is shown instead.
							GroupsHelper.showToast("该用户已被移除公司", 10);
							return;
						}
						// Reached only when the user was found, so the row then shows that user's
						// current nickname.
						settingItem.setTextContent(user.getNickname());
					}
				});

			} else if (content.getValue().getType().equals("15")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ActivityLauncher.openGroupSettingsByType(ExcelDetailActivity.this, content.getValue().getValue());
					}
				});
			} else if (content.getValue().getType().equals("20")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Type "20" navigates only when values holds exactly two entries.
						// values[1] is passed before values[0] to openUserAMap, so ["a","b"] calls
						// it with "b" then "a".
						if (content.getValue().getValues() != null && content.getValue().getValues().size() == 2) {
							ActivityLauncher.openUserAMap(ExcelDetailActivity.this, "", content.getValue().getValues().get(1),
									content.getValue().getValues().get(0), null);
						}
					}
				});
				
			}else if (content.getValue().getType().equals("22") ||content.getValue().getType().equals("23")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Types "22" and "23" offer a call or SMS to the value through
						// showPhoneMenu.
						showPhoneMenu(content.getValue().getValue());
					}
				});
			} else if (content.getValue().getType().equals("21")) {
				arrow.setVisibility(View.VISIBLE);
				layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						new EmailSender(ExcelDetailActivity.this, "", content.getValue().getValue()).startSend();
					}
				});

			}

		} else {
			// When value is empty, types "24" and "25" use the values list. One id opens that
			// single user or group, and two or more open a member list or department list.
			if (content.getValue().getValues() != null && (!content.getValue().getValues().isEmpty())) {
				if (content.getValue().getType().equals("24")) {
					arrow.setVisibility(View.VISIBLE);
					layout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (content.getValue().getValues().size() == 1) {
								GroupUser user = GroupDataService.getInstance().getUserById(content.getValue().getValues().get(0));
								if (user != null) {
									ActivityLauncher.openUserInfo(ExcelDetailActivity.this, user);
								} else {
									GroupsHelper.showToast("该用户已被移除公司", 10);
									return;
								}
							} else {
								ActivityLauncher.openMemberList(ExcelDetailActivity.this, content.getValue().getValues(), "成员");
							}
						}
					});
				}else if (content.getValue().getType().equals("25")) {
					arrow.setVisibility(View.VISIBLE);
					layout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (content.getValue().getValues().size() == 1) {
								ActivityLauncher.openGroupSettingsByType(ExcelDetailActivity.this, content.getValue().getValues().get(0));
							} else {
								ActivityLauncher.openDepartmentList(ExcelDetailActivity.this, content.getValue().getValues());
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Binds the title bar, bottom comment bar and content containers. The right title button
	 * starts hidden until refreshItemViews decides whether it appears.
	 */
	private void initViews() {
		contentRoot = (LinearLayout)findViewById(R.id.content_root);
		titleLeftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleRightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
		titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTitleMenu();
			}
		});
		titleRightButton.setVisibility(View.GONE);
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("详情");
		
		feedCountText = (TextView)findViewById(R.id.excel_detail_bottom_feed_num);
		
		bottomBar = (RelativeLayout)findViewById(R.id.excel_detail_bottom);
		bottomBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCommentPanel();
			}
		});
		topRoot = (RelativeLayout)findViewById(R.id.top_root);
		detailContent = (RelativeLayout)findViewById(R.id.excel_detail_content);

		loadingView = (LoadingView)this.findViewById(R.id.wait_loading);
		contentContainer = (RelativeLayout)this.findViewById(R.id.excel_content_root);

		creatorNameText = (TextView)this.findViewById(R.id.creator_name);
		appNameText = (TextView)this.findViewById(R.id.app_name);
		followerText = (TextView)this.findViewById(R.id.application_follower);
		followerArrow = (LinearLayout)this.findViewById(R.id.application_follower_arrow);
		followerArrow.setVisibility(View.GONE);
	}

	/**
	 * Fetches the record by excelId. onStart shows the spinner, and onResult fills the page or
	 * closes it when checkResponse fails.
	 */
	private void loadExcelDetail() {

		NetTask task = new StringArgNetTask2(excelId);
		task.setListener(new TaskListener() {
			@Override
			public void onStart() {
				loadingView.setVisibility(View.VISIBLE);
				contentContainer.setVisibility(View.GONE);
			}

			@Override
			public void onResult(BaseContent result) {

				if (GroupsHelper.checkResponse(result, ExcelDetailActivity.this, false)) {
					loadingView.setVisibility(View.GONE);
					contentContainer.setVisibility(View.VISIBLE);
					ExcelDetailContent c = (ExcelDetailContent)result;
					excelContent = c.getData();
					// updateHeader has to run before refreshItemViews, because it rebuilds
					// itemList, which refreshItemViews renders.
					updateHeader();
					refreshItemViews();

					// An already open panel is pointed at the new record. Otherwise the panel is
					// opened only when the intent asked for it, and the flag is cleared so it
					// happens only once.
					if (commentPanel != null) {
						commentPanel.setContentSource(excelContent);
					} else {
						if (openFeedOnStart) {
							openFeedOnStart = false;
							showCommentPanel();
						}
					}
					

					// Clears the notice stored under module plus "_" plus record id; for example,
					// a module value "m" and record "42" give the key "m_42".
					GroupDataService.getInstance().clearNotice(appConfig.getTableAppModule()+"_"+excelId);

				} else {
					finish();
				}

			}
		});
		
		task.executeTask();
	}

	private String getHintText(ShenpiCustomItemContent content) {
		return content.getHint();
	}
	
	/**
	 * Rebuilds itemList in two passes. The first pass copies the loaded record's data into the
	 * config's node template, and the second flattens the nodes into render items. It requires
	 * excelContent and appConfig to be set.
	 */
	private void buildItemList() {

		this.itemList.clear();

		if (appConfig.getExcel_app().getUser_list() != null) {

			for (ExcelAppApproverItem approver : appConfig.getExcel_app().getUser_list()) {

				if (approver != null) {

					// Each template node is matched to the record's block with the same excel_key;
					// nodes without a match keep their template values.
					ExcelAppApproverItem value_approver = this.excelContent.findBlockById(approver.getExcel_key());

					if (value_approver != null) {

						approver.setExcel_user_id(value_approver.getExcel_user_id());
						// An empty nickname on the record is displayed as "已移除用户".
						approver.setExcel_nickname(value_approver.getExcel_nickname().equals("") ? "已移除用户"
								: value_approver.getExcel_nickname());

						if (approver.getExcel_content_list() != null) {

							for (ShenpiCustomItemContent item : approver.getExcel_content_list()) {

								ShenpiCustomItemContent value_item = value_approver.findItem(item.getKey());

								if (value_item != null) {
									// Special item case: it applies when both the template's
									// column list and the record's first table row have content.
									// The template then takes the record's table, and every
									// template column whose key matches a cell in row 0 copies
									// that cell's value, value_name, value_names and values.
									if (item.getValue() != null && item.isSpecial() && item.getValue().getTable_tpl()!=null&&item.getValue().getTable_tpl().getExcel_content_list()!=null&&!item.getValue().getTable_tpl().getExcel_content_list().isEmpty()
											&& value_item.getValue().getTable()!=null && !value_item.getValue().getTable().isEmpty()&&value_item.getValue().getTable().get(0).getExcel_content_list()!=null&&!value_item.getValue().getTable().get(0).getExcel_content_list().isEmpty()) {
										
										item.getValue().setTable(value_item.getValue().getTable());
										
										ExcelAppApproverItem temp = value_item.getValue().getTable().get(0);
										for (ShenpiCustomItemContent content : item.getValue().getTable_tpl().getExcel_content_list()) {
											
											for (ShenpiCustomItemContent content2 : temp.getExcel_content_list()) {
												
												if (content.getKey().equals(content2.getKey())) {
													
													content.getValue().setValue(content2.getValue().getValue());
													content.getValue().setValue_name(content2.getValue().getValue_name());
													content.getValue().setValue_names(content2.getValue().getValue_names());
													content.getValue().setValues(content2.getValue().getValues());
												}
											}
										}
									}else {
										// Otherwise, each record row with a content list gets
										// name, options and options_ratio from the template column
										// of the same key. Rows whose content list is null are
										// left out of the new table, and the new table replaces
										// the template's.
										if(value_item.getValue() != null  && value_item.getValue().getTable()!=null&& !value_item.getValue().getTable().isEmpty()){
										if(item.getValue() != null && item.getValue().getTable_tpl() != null && item.getValue().getTable_tpl().getExcel_content_list() != null){
											ArrayList<ExcelAppApproverItem> table= new ArrayList<ExcelAppApproverItem>();
										for(ExcelAppApproverItem tab_item : value_item.getValue().getTable()){
											if(tab_item !=null && tab_item.getExcel_content_list()!=null){
											ShenpiCustomItemContent  shenpicustomitemcontent=null;
											for (ShenpiCustomItemContent custem2 : item.getValue().getTable_tpl().getExcel_content_list()) {
												if(custem2!=null){
													shenpicustomitemcontent =  tab_item.findItem(custem2.getKey());
													if(shenpicustomitemcontent!=null){
														shenpicustomitemcontent.setName(custem2.getName());
														shenpicustomitemcontent.getValue().setOptions(custem2.getValue().getOptions());
														shenpicustomitemcontent.getValue().setOptions_ratio(custem2.getValue().getOptions_ratio());
													}
												}
											}
											
											
											table.add(tab_item);
										}
										}
										item.getValue().setTable(table);
										}
										}
									}
									
									
									if (value_item.getValue() != null) {
										// Scalar data (value, files, names, values) is copied from
										// the record item into the template item; tables were
										// already handled above.
										item.getValue().setValue(value_item.getValue().getValue());
										// For type "28" the shown value is the first non-empty of
										// the template hint, the value just copied from the
										// record, and the record's hint. For example, an empty
										// template hint and record value "x" give "x".
										if("28".equals(item.getValue().getType())){
											String temp = null;
											temp = item.getHint();
											if(TextUtils.isEmpty(temp)) temp = item.getValue().getValue();
											if(TextUtils.isEmpty(temp)) temp = value_item.getHint();
											if(TextUtils.isEmpty(temp)) temp = value_item.getValue().getValue();
											item.getValue().setValue(temp);
										}
										item.getValue().setFiles(value_item.getValue().getFiles());
										item.getValue().setValue_name(value_item.getValue().getValue_name());
										item.getValue().setValues(value_item.getValue().getValues());
										item.getValue().setValue_names(value_item.getValue().getValue_names());
									}

								}

							}

						}
					}
				}
			}
		}

		// Second pass: each non-null node adds its items in template order, preceded by a
		// synthetic approver row when the node's user type is "2".
		if (appConfig.getExcel_app().getUser_list() != null) {

			for (ExcelAppApproverItem approver : appConfig.getExcel_app().getUser_list()) {

				if (approver == null) {
					continue;
				}

				// 如果是审批节点, 添加审批人条目
				if (approver.getExcel_user_type().equals("2")) {

					ShenpiCustomItemContent content = approver.buildApproverItem(false);
					this.itemList.add(content);
				}

				if (approver.getExcel_content_list() != null) {

					for (ShenpiCustomItemContent item : approver.getExcel_content_list()) {

						this.itemList.add(item);

					}

				}
				// 除最后一个节点外, 节点之间插入分隔条目
				if (appConfig.getExcel_app().getUser_list().size() - 1 > appConfig.getExcel_app().getUser_list().indexOf(approver)) {

					ShenpiCustomItemContent create_custom_item5 = new ShenpiCustomItemContent();
					create_custom_item5.setValue(new ShenpiCustomValueContent());
					create_custom_item5.getValue().setType("17");

					this.itemList.add(create_custom_item5);
				}

			}

		}

	}
	
	/**
	 * Always sets the app name. Role flags and itemList are rebuilt only when a current user
	 * exists; without one, itemList keeps its previous contents, which are empty on the first
	 * load.
	 */
	private void updateHeader() {
		appNameText.setText(appConfig.getName());
		
		if (currentUser == null) {
			return;
		}
		
		this.isDataManager = appConfig.isDataManager(currentUser.getId());
		this.isCreator = excelContent.checkIsCreator(currentUser.getId());
		this.isApprover = excelContent.checkIsApprover(currentUser.getId());
		
		this.buildItemList();
	}

	private boolean isDividerType(ShenpiCustomItemContent content) {

		if (content.getValue().getType().equals("26")) {
			return true;
		}
		return false;
	}

	/**
	 * Lists the types rendered as single-value rows by addNormalItem. refreshItemViews checks the
	 * file, spacer, multi, "28" and "33" types before this one.
	 */
	private boolean isValueType(ShenpiCustomItemContent content) {

		if (content.getValue().getType().equals("1") ||

		content.getValue().getType().equals("2") ||

		content.getValue().getType().equals("3") ||

		content.getValue().getType().equals("5") || content.getValue().getType().equals("6") ||

		content.getValue().getType().equals("9") ||

		content.getValue().getType().equals("10") ||

		content.getValue().getType().equals("11") ||

		content.getValue().getType().equals("12") ||

		content.getValue().getType().equals("13") ||

		content.getValue().getType().equals("14") ||

		content.getValue().getType().equals("15") ||
		
		content.getValue().getType().equals("20") ||
		
		content.getValue().getType().equals("21") ||
		
		content.getValue().getType().equals("22") ||
		
		content.getValue().getType().equals("23") ||
		
		content.getValue().getType().equals("25") || content.getValue().getType().equals("24")

		) {
			return true;
		}

		return false;

	}

	/**
	 * Builds the title menu from the role flags. Creators and data managers get edit and delete.
	 * Otherwise, approvers get edit only, as do users whose role is not 1 when disable_add is "4".
	 * With no entries, nothing is shown.
	 */
	private void showTitleMenu() {
		ArrayList<String> items = new ArrayList<String>();
		
		if (isCreator || isDataManager) {
			items.add("编辑");
			items.add("删除");
		} else if (this.isApprover || 
				( appConfig.getDisable_add().equals("4") && GroupDataService.getInstance().getUserRole() != 1 )) {
			items.add("编辑");
		}
		
		if (!items.isEmpty()) {
			DropDownMenu menu = new DropDownMenu(this, items, new DropDownMenu.OnItemPickedListener() {

				@Override
				public void onItemPicked(Object data) {
					String item = (String)data;
					if (item.equals("编辑")) {
						// The edit screen is expected to reply with result code 63, which
						// onActivityResult handles.
						ActivityLauncher.openCreateExcel(ExcelDetailActivity.this, appId, excelContent, false);
					} else if (item.equals("删除")) {
						showDeleteConfirm();
					}
				}
			});

			menu.show(titleRightButton);
		}
	}

	/**
	 * Offers a call, an SMS or cancel for the given number. Cancel only dismisses, because neither
	 * branch below matches it.
	 */
	private void showPhoneMenu(final String call) {
		ArrayList<String> items = new ArrayList<String>();
		items.add("拨打电话");
		items.add("发送短信");
		items.add("取消");

		final CharSequence[] choices = items.toArray(new CharSequence[items.size()]);
		DialogHelper.createTitledDialog(this, "").setItems(choices, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				CharSequence b = choices[which];

				if (b.equals("拨打电话")) {
					// ACTION_CALL places the call directly, without first showing the dialer.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + call));
					startActivity(intent);
				} else if (b.equals("发送短信")) {
					Uri smsToUri = Uri.parse("smsto:" + call); // 联系人地址
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					intent.putExtra("sms_body", "");
					startActivity(intent);
				}
			}
		}).create().show();
	}


	
	/**
	 * Creates the panel only when none is open and the record has loaded, so repeated taps never
	 * stack panels.
	 */
	private void showCommentPanel() {
		if (commentPanel == null && excelContent != null) {
			commentPanel = new CommentChatPanel(this, topRoot, excelContent, new CommentChatPanel.ChatPanelListener() {
				
				@Override
				public void onPanelShowStateChanged(boolean isShow) {
					if (isShow) {
						// The detail view shrinks to 95% while the panel shows and returns to full
						// size when it starts hiding.
						ViewPropertyAnimator.animate(detailContent).setDuration(300L)
						.scaleX(0.95f).scaleY(0.95f);
					}
				}
				
				@Override
				public void onPanelHideStateChanged(boolean showing) {
					if (!showing) {
						// Dropping the reference lets the next tap build a new panel. The count is
						// refreshed because comments may have been added while the panel was open.
						commentPanel = null;
						updateCommentCount();
					} else {
						ViewPropertyAnimator.animate(detailContent).setDuration(300L)
						.scaleX(1.0f).scaleY(1.0f);
					}
				}
			});
			commentPanel.showChatPanel(true);
		}
	}
	
	@Override
	public void onCurrentUserChanged(boolean isLogin) {
		lifecycleHelper.loadCurrentUser();
	}

	/**
	 * Clears the layout and adds one row per table entry; a null table leaves it empty.
	 */
	private void fillApproverTable(ShenpiCustomItemContent content, LinearLayout layout) {
		layout.removeAllViews();

		if (content.getValue().getTable() != null) {
			for (ExcelAppApproverItem approverItem : content.getValue().getTable()) {
				addFlowApproverView(content, approverItem, layout);
			}
		}
	}
	
	private void updateCommentCount() {
		// A null comment list counts as 0.
		int count = excelContent.getComments() != null ? excelContent.getComments().size() : 0;
		feedCountText.setText("" + count);
	}

	/**
	 * Finds the row whose tag is this exact item (reference comparison) and stops at the first
	 * match. It shows value, or value_name when value is empty, and wires the tap to the
	 * flow-array detail.
	 */
	private void refreshItemText(final ShenpiCustomItemContent content) {

		for (int i = 0; i < contentRoot.getChildCount(); i++) {

			View view = contentRoot.getChildAt(i);

			if (view.getTag() == content) {
				RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.setting_root);
				
				TextView mutipleRoot = (TextView)view.findViewById(R.id.setting_mutiple_root);
				mutipleRoot.setText(content.getValue().getValue().equals("") ? content.getValue().getValue_name()
						: content.getValue().getValue());
				
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The position sent on is the item's index in itemList, not its index
						// among the views.
						int position = itemList.indexOf(content);
						ActivityLauncher.openCustomFlowArrayDetailWithType(topActivity, appId, excelContent,
								content.getValue().getTable_tpl(), position, content.getKey(), content.getName(), content.isSpecial());
					}
				});

				break;
			}
		}

	}
	
	/**
	 * Adds one line per selected value, pairing values[i] with showValue_names[i]. Indexes without
	 * a name are skipped, so three values with two names give two lines. With no values, one gray
	 * hint line is shown.
	 */
	private void fillMultipleSelect(ShenpiCustomItemContent content, LinearLayout multipleRoot) {

		boolean showArrow = content.getValue().getType().equals("8") ? true : false;
		multipleRoot.removeAllViews();

		if (content.getValue().getValues() != null && !content.getValue().getValues().isEmpty()) {

			for (int i = 0; i < content.getValue().getValues().size(); i++) {
				
				if (i >= content.getValue().getShowValue_names().size()) {
					continue;
				}
				
				String title = content.getValue().getShowValue_names().get(i);
				String key = content.getValue().getValues().get(i);
				addMultipleSelectItem(title, key, false, showArrow, multipleRoot, content.getOptions_ref());

			}

		} else {

			addMultipleSelectItem(getHintText(content), "", true, showArrow, multipleRoot, null);

		}

	}

	/**
	 * Rebuilds every row from itemList, then the creator line, the title button's visibility and
	 * the comment count.
	 */
	private void refreshItemViews() {
		
		if (excelContent.getFollower_uids() != null) {
			followerText.setText(GroupsHelper.getUserNames(excelContent.getFollower_uids()));
		}

		contentRoot.removeAllViews();

		for (ShenpiCustomItemContent item : itemList) {

			// The order of checks matters: an item goes to the first branch whose type matches, so
			// isSpecial is only considered for types no earlier branch takes. Items matching no
			// branch produce no row.
			if (item.getValue().getType().equals("4") || item.getValue().getType().equals("19")
					|| item.getValue().getType().equals("18")) {

				addFileItem(item);

			} else if (item.getValue().getType().equals("17")) {

				addSpacer(item);
			} else if (item.getValue().getType().equals("8") || item.getValue().getType().equals("7")
					|| item.getValue().getType().equals("16") ) {

				addMultipleItem(item);

			}else if (item.getValue().getType().equals("28") ) {
				addTextItem(item);
			} else if (item.getValue().getType().equals("33")) {
				addFixedItem(item);
			} else if (isValueType(item)) {

				addNormalItem(item);
			} else if (item.isSpecial()) {
				addOneTextItem(item);
			} else if (isDividerType(item)) {

				addArrayItem(item);
			}

		}

		// A creator missing from the known users is shown by the nickname stored on the record,
		// marked "(已离职)".
		GroupUser user = GroupDataService.getInstance().getUserById(excelContent.getUser_id());

		if (user != null) {
			creatorNameText.setText(user.getNickname() + " "
					+ GroupsHelper.formatDateSmart(excelContent.getCreated()));
		} else {
			creatorNameText.setText(excelContent.getNickname() + "(已离职) " 
					+ GroupsHelper.formatDateSmart(excelContent.getCreated()));
		}
		
		

		// If the app forbids editing, only data managers and approvers see the button. Approvers
		// always see it. Otherwise only creators and data managers see it, and only when the app
		// allows the edit button.
		if (appConfig.isCantEdit() && !isDataManager && !isApprover) {
			titleRightButton.setVisibility(View.GONE);
		} else if (isApprover) {
			titleRightButton.setVisibility(View.VISIBLE);
		} else if (!isCreator && !isDataManager) {
			titleRightButton.setVisibility(View.GONE);
		} else if (!appConfig.isShowEidtBtn()) {
			titleRightButton.setVisibility(View.GONE);
		} else {
			titleRightButton.setVisibility(View.VISIBLE);
		}
		
		updateCommentCount();
	}

	/**
	 * Deletes the record off the main thread. A submitting dialog covers the call; on success the
	 * pending item is removed and the caller receives code 62 with the deleted id.
	 */
	public class DeleteExcelTask extends AsyncTask<Void, Void, Void> {
		private BaseContent result;

		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.deleteExcel(currentUser.getId(), currentUser.getToken(),
					excelContent.getId());
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			dismissProgressDialog();
			if (GroupsHelper.checkResponse(result, ExcelDetailActivity.this, false)) {
				GroupsHelper.showToast("删除成功", 10);
				GroupDataService.getInstance().removePendingItem(appConfig.getShow_id(), excelContent.getId());
				Intent intent = new Intent();
				intent.putExtra("INTENT_EXCEL_ID", excelContent.getId());
				setResult(62, intent);
				IKanApplication.finishActivityDelayed(ExcelDetailActivity.this);
			} else {
				GroupsHelper.showToast("删除失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showSubmittingDialog();
		}
	}

	/**
	 * Asks for confirmation; only the positive button starts the delete, and the negative button
	 * just lets the dialog close.
	 */
	public void showDeleteConfirm() {
		DialogHelper.createTitledDialog(this, "确定删除?")//
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DeleteExcelTask().executeOnExecutor(NetTask.executor);
					}
				})//
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 63 brings back the edited record. Its comments are taken from the current
		// one, the page is re-rendered, and the same data is passed on to this page's caller.
		if (resultCode == 63) { // 办公台账编辑回调
			ExcelAppModuleContent content = (ExcelAppModuleContent)data
					.getSerializableExtra("INTENT_EXCEL_APP_CONTENT");

			if (content != null && excelContent != null) {
				content.setComments(excelContent.getComments());
				excelContent = content;
				updateHeader();
				refreshItemViews();
				setResult(63, data);
			}
		} else {
			// Any other result goes to the comment panel if one is open, and is otherwise dropped.
			if (commentPanel != null) {
				commentPanel.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_excel_detail);
		// These intent extras have to be read before initViews and loadExcelDetail, which both
		// depend on them.
		appId = this.getIntent().getStringExtra("INTENT_EXCEL_APP_ID");
		excelId = this.getIntent().getStringExtra("INTENT_EXCEL_ID");
		openFeedOnStart = this.getIntent().getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		appConfig = AppSettingsStore.findTableAppById(appId);
		BaseContent content = AppSettingsStore.findTableAppById(appId);
		// If the app id no longer resolves, the page closes before any view is bound or load is
		// started.
		if (content == null) {
			GroupsHelper.showToast("此应用已被移除", 10);
			finish();
			return;
		} else {
			appConfig = (ApplicationConfigContent.ApplicationConfigItem)content.deepCopy();
		}
		
		initViews();
		lifecycleHelper = new VoiceMessageController(this);
		lifecycleHelper.bindViews(null, null);
		
		loadExcelDetail();
	}

	@Override
	public boolean shouldIgnoreEvent(Object content) {
		
		// Handles only chat events for this record. The record id must equal the id segment of
		// identify_id, and the event type must be the app's notice type.
		if (content instanceof GroupChatContent) {
			GroupChatContent newModel = (GroupChatContent)content;
			if (newModel != null 
					&& excelId.equals(GroupsHelper.getSegmentFromName(newModel.getParams().getIdentify_id()))
					&& newModel.getType().equals(appConfig.getTableAppNoticeType())
					) {
				// Only comment, picture and voice messages are taken; the rest fall through to
				// false.
				if (newModel.getParams().getMsg_type().equals(appConfig.getTableAppCommentType())
						|| newModel.getParams().getMsg_type().equals("pic")
						|| newModel.getParams().getMsg_type().equals("voice")) {
					
					// The rest of this method works on the result of deepClone, so changes such as
					// setContent apply to that object rather than to the incoming event.
					newModel = (GroupChatContent)newModel.deepClone();
					if (commentPanel != null) {
						// While the panel is open, the panel decides whether the event is ignored.
						boolean shouldIgnore = commentPanel.onCommentReceived(newModel);
						return shouldIgnore;
					} else if (excelContent != null) {
						ArrayList<CustomerCommentsItemContent> comments = excelContent.getComments();
						if (comments == null) {
							comments = new ArrayList<>();
							excelContent.setComments(comments);
						}
						// Without a panel, the message is appended to the record's comments and
						// the count is updated. A non-empty msg_data replaces the message content
						// first.
						if (!newModel.getParams().getMsg_data().equals("")) {
							newModel.setContent(newModel.getParams().getMsg_data());
						}
						comments.add(CommentChatPanel.toCustomerComment(newModel));
						updateCommentCount();
					}
					
				}
			}
		}
		
		
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops everything the voice controller is running whenever the page leaves the
		// foreground.
		lifecycleHelper.stopAll();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open comment panel instead of leaving the page.
		if (commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK) {
			commentPanel.hideChatPanel(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
