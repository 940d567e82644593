package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.ApplicationDetailActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ApplicationItemListBuilder;
import com.jalvenix.base.AttachmentController;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * Shows an application's custom items read-only: file pickers are hidden and rows open related
 * screens instead of editors.
 */
public class ApplicationConfigFragment extends DataFragment {
	private LinearLayout contentRoot;
	private ApplicationDetailActivity activity;
	private AttachmentController listener;

	private int position = 0;
	private LayoutInflater inflater = null;

	private ApplicationContent.ApplicationWrapper wrapper = null;
	
	private ArrayList<ShenpiCustomItemContent> customItems;

	private ApplicationItemListBuilder customItemsView;

	/**
	 * A 20dp grey gap between rows, tagged with its item like the other rows.
	 */
	private void addSpacer(ShenpiCustomItemContent customItem) {
		LinearLayout spacer = new LinearLayout(activity);
		spacer.setBackgroundColor(0xffeeeeee);
		spacer.setTag(customItem);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, ResponseUtils.dpToPx(20));

		contentRoot.addView(spacer, lp);
	}

	private void addFileItem(ShenpiCustomItemContent customItem) {
		View convertView = activity.getLayoutInflater().inflate(
				R.layout.listarray_config_application_file_item, null);

		TextView titleText = (TextView) convertView
				.findViewById(R.id.setting_title);
		TextView contentText = (TextView) convertView
				.findViewById(R.id.setting_text);
		LinearLayout addMoreBtn = (LinearLayout) convertView
				.findViewById(R.id.setting_add_file_btn);
		titleText.setText(customItem.getName());

		HorizontalScrollView attachmentScrollView = (HorizontalScrollView) convertView
				.findViewById(R.id.create_announcement_scrollview);
		LinearLayout attachmentLayout = (LinearLayout) convertView
				.findViewById(R.id.create_announcement_attachment);
		LinearLayout filesLayout = (LinearLayout) convertView
				.findViewById(R.id.create_announcement_files_root);
		AttachmentListView attachmentListView = new AttachmentListView(
				activity, false, attachmentScrollView, attachmentLayout,
				filesLayout, null, null);

		attachmentListView.setItems(customItem
				.getValue().getFiles());

		addMoreBtn.setVisibility(View.GONE);
		
		// The hint shows only when there are no files, whether the list is null or empty.
		if(customItem.getValue().getFiles() == null
				||customItem.getValue().getFiles().isEmpty())
		{
			contentText.setText(getHintText(customItem));
		}
		else
		{
			contentText.setText("");
		}

		contentRoot.addView(convertView);
		// Every row view is tagged with its item, so the item can be read back from the view.
		convertView.setTag(customItem);
	}

	/**
	 * Hint rows are grey and never show the select icon; other rows show it only for multi-select
	 * items.
	 */
	private void addMultipleSelectItem(String itemText, boolean isHint,
			boolean isMultipleSelect, LinearLayout multipleRoot) {
		View convertView = activity.getLayoutInflater().inflate(
				R.layout.listarray_config_application_mutiple_select_item,
				null);
		ImageView selectView = (ImageView) convertView
				.findViewById(R.id.mutiple_icon);
		TextView titleText = (TextView) convertView
				.findViewById(R.id.mutiple_text);
		titleText.setText(itemText);

		multipleRoot.addView(convertView);

		if (isHint) {
			selectView.setVisibility(View.GONE);
			titleText.setTextColor(0xffaaaaaa);
		} else {
			titleText.setTextColor(0xff333333);
			if (isMultipleSelect) {
				selectView.setVisibility(View.VISIBLE);
			} else {
				selectView.setVisibility(View.GONE);
			}
		}
	}

	private void addMultipleItem(ShenpiCustomItemContent customItem) {
		View convertView = activity.getLayoutInflater().inflate(
				R.layout.listarray_config_application_mutiple_item, null);
		contentRoot.addView(convertView);

		ImageView arrowImg = (ImageView) convertView
				.findViewById(R.id.application_arrow);
		
		arrowImg.setVisibility(View.GONE);
		

		TextView titleText = (TextView) convertView
				.findViewById(R.id.setting_title);
		titleText.setText(customItem.getName());

		LinearLayout multipleRoot = (LinearLayout) convertView
				.findViewById(R.id.setting_mutiple_root);
		bindMultipleValues(customItem, multipleRoot);

		convertView.setTag(customItem);
	}

	/**
	 * Rows start without an arrow; an arrow and a click handler are added only for types that link
	 * somewhere.
	 */
	private void addNormalItem(final ShenpiCustomItemContent customItem) {
		View convertView = activity.getLayoutInflater().inflate(
				R.layout.listarray_config_application_normal_item, null);
		final ApplicationCustomerSettingItemView itemView = (ApplicationCustomerSettingItemView) convertView
				.findViewById(R.id.application_item);
		final ImageView arrowImg = (ImageView) convertView
				.findViewById(R.id.application_arrow);

		contentRoot.addView(convertView);

		arrowImg.setVisibility(View.GONE);
		
		
		itemView.bind(0,customItem.getName(),getHintText(customItem), "1");
		itemView.setTextContent(customItem.getValue().getValue_name());
		itemView.refreshView();
		
		final RelativeLayout rootLayout = (RelativeLayout) convertView.findViewById(R.id.setting_root);
		
		// Returning true consumes the long press, so copying does not also fire the click handler.
		rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				itemView.copyContent();
				return true;
			}
		});
		
		convertView.setTag(customItem);

		// An empty single value means the item carries a list in getValues(); with no list either,
		// the row just shows its hint.
		if(customItem.getValue().getValue().equals(""))
		{
			if(customItem.getValue().getValues()==null || customItem.getValue().getValues().isEmpty() )
			{
				return;
			}
			
			// Type "24" lists user ids: one opens that user, and several open a member list. Users
			// missing locally get a toast.
			if(customItem.getValue().getType().equals("24"))
			{
				arrowImg.setVisibility(View.VISIBLE);
				rootLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if(customItem.getValue().getValues().size()==1)
						{
							GroupInfoContent.GroupUser user = GroupDataService.getInstance().
									getUserById(customItem.getValue().getValues().get(0));
							
							if(user!=null){
								ActivityLauncher.openUserInfo(activity, user);
							}
							else
							{
								ResponseUtils.showToast("该用户已被移除公司", 10);
							}
								
						}
						else
						{
							ActivityLauncher.openMemberList(activity, 
									customItem.getValue().getValues(), "成员");
						}						
					}
				});
			}
			else if(customItem.getValue().getType().equals("25"))
			{
				// INVISIBLE keeps the arrow's space so type "25" rows line up with rows that do
				// show an arrow.
				arrowImg.setVisibility(View.INVISIBLE);
				rootLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if(customItem.getValue().getValues().size()==1)
						{
							ActivityLauncher.openGroupSettingsByType(activity, customItem.getValue().getValues().get(0)); 
						}
						else
						{
							ActivityLauncher.openDepartmentList(activity, 
									customItem.getValue().getValues());
						}
					}
				});
			}

			
			return;
		}
		
		// For these types the value itself is the id that is opened.
		if(customItem.getValue().getType().equals("9"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCrmCustomerDetail(activity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("10"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCrmSalesOpportunityDetail(activity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("11"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openProjectDetail(activity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("14"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openCrmSaleTargetDetail(activity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("13"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openJobDetailWithId(activity, customItem.getValue().getValue());
				}
			});
		}
		else if(customItem.getValue().getType().equals("12"))
		{
			arrowImg.setVisibility(View.VISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GroupInfoContent.GroupUser user = GroupDataService.getInstance().
							getUserById(customItem.getValue().getValue());
					
					if(user!=null){
						ActivityLauncher.openUserInfo(activity, user);
						// The nickname is written only after the user is found on tap, so the row
						// shows a name only after the first tap.
						itemView.setTextContent(user.getNickname());
					}		
					else
					{
						ResponseUtils.showToast("该用户已被移除公司", 10);
					}	
				}
			});
		}
		else if(customItem.getValue().getType().equals("25"))
		{
			arrowImg.setVisibility(View.INVISIBLE);
			rootLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
		}
	}

	private void bindContentRoot(View rootView) {
		contentRoot = (LinearLayout) rootView.findViewById(R.id.content_root);
	}

	private String getHintText(ShenpiCustomItemContent customItem) {
		return customItem.getHint();
	}

	private void initCustomItems() {
		// customItems stays null when there is no wrapper or no custom items, and is passed on
		// that way to the builder.
		if (wrapper == null || wrapper.getCustom_items() == null) {
			return;
		}

		customItems = new ArrayList<ShenpiCustomItemContent>();

		for (ShenpiCustomItemContent customItem : wrapper.getCustom_items()) {
			// Changes the wrapper's own item objects, not copies.
			customItem.setCan_edit(true);
			customItems.add(customItem);
		}

	}

	private void bindMultipleValues(ShenpiCustomItemContent customItem,
			LinearLayout multipleRoot) {
		// Only type "8" counts as multi-select.
		boolean isMultipleSelect = customItem.getValue().getType().equals("8");
		// Cleared first so binding again does not duplicate rows.
		multipleRoot.removeAllViews();

		// A null or empty list shows one hint row.
		if (customItem.getValue().getValues()==null
				||customItem.getValue().getValues().isEmpty()) {
			addMultipleSelectItem(getHintText(customItem), true,
					isMultipleSelect, multipleRoot);
			return;
		}

		for (String item : customItem.getValue().getValues()) {
			addMultipleSelectItem(item, false, isMultipleSelect, multipleRoot);
		}

	}

	private void initCustomView() {
		customItemsView = new ApplicationItemListBuilder(activity,"申请",
				null, customItems, listener,
				contentRoot);

		customItemsView.buildItems();
	}

	@Override
	public void bindData(Activity activity, Object data, int position) {
		this.activity = (ApplicationDetailActivity) activity;
		wrapper = (ApplicationContent.ApplicationWrapper) data;

		if (wrapper != null) {

			initCustomItems();
		}

		this.position = position;
	}

	/**
	 * bindData or bindDataWithListener must run first, since activity is used here without a null
	 * check.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View convertView = inflater.inflate(
				R.layout.page_detail_application_config, container, false);
		bindContentRoot(convertView);
		initCustomView();
		activity.showContent();
		return convertView;
	}

	public void bindDataWithListener(Activity activity, Object data,
			AttachmentController listener, int position) {
		this.activity = (ApplicationDetailActivity) activity;
		this.listener = listener;
		wrapper = (ApplicationContent.ApplicationWrapper) data;

		if (wrapper != null) {
			initCustomItems();
		}

		this.position = position;	
	}

	@Override
	public void setRefreshing(boolean isRefresh) {
		
	}
}
