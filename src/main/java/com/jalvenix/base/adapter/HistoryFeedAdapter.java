/*
 * Shows history notification items as a sectioned list and opens the matching screen when a row is
 * tapped. Items live in one backing list. Each append or replace clears the sections and rebuilds
 * them: grouped by the day offset of the creation date, or, when a search keyword was given at
 * construction, as one untitled section. A tap first routes through openFeedItem, which picks a
 * screen by item type, module and message type through ActivityLauncher, and only then calls the
 * optional listener. The keyword is fixed per instance and switches section layout, grouping and
 * row styling together.
 */
package com.jalvenix.base.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.base.SectionedAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.HistoryFeedListContent;
import com.jalvenix.custom.AdvertisementShareDialog;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryFeedAdapter extends SectionedAdapter{

	/**
	 * Child rows always report VIEW_TYPE_ITEM; together with the section type this gives the count
	 * of 2 returned by getViewTypeCount.
	 */
	private static final int VIEW_TYPE_ITEM = 1;
	private static final int VIEW_TYPE_SECTION = 2;
	private GroupsBaseActivity activity = null;
	/**
	 * Backing list for every section; rebuildSections sorts it in place when no keyword is set, so
	 * its order afterwards follows HistoryFeedItem's natural ordering.
	 */
	private ArrayList<HistoryFeedListContent.HistoryFeedItem> items4 = new ArrayList<HistoryFeedListContent.HistoryFeedItem>();
	/**
	 * An empty string means dated grouping, and any other value means search mode; it must not be
	 * null, since it is compared with equals during rebuild and binding.
	 */
	private String keyword = "";
	
	/**
	 * Optional; it is called after openFeedItem has already launched the target, so it cannot stop
	 * the navigation.
	 */
	private OnItemClickListener clickListener;
	public interface OnItemClickListener
	{
        void onItemClick(HistoryFeedListContent.HistoryFeedItem previewItemContent);
	}
	
	
	/**
	 * Caches a row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	public class FlipperViewHolder {
		TextView text;
		ImageView updateIcon;
		ImageView stateIcon;
		TextView time;
		ImageView finishIcon;
		RelativeLayout iconRoot;
		RelativeLayout root;
	}
	
	public HistoryFeedAdapter(GroupsBaseActivity activity, String keyword)
	{
		this.activity = activity;
		this.keyword = keyword;
	}
	
	@Override
	public View getChildView(int position, View convertView) {
		
		return getFlipperView(position, convertView);
	}

	@Override
	public View getSectionView(int position, View convertView) {

		// The item at a section position is cast to Section; only its title is used, and only in
		// dated mode.
		SectionedAdapter.Section section = (SectionedAdapter.Section)getItem(position);
		
		// In search mode a fixed layout with no title is inflated on every call, and convertView
		// is not reused.
		if (!keyword.equals("")) {
			View vv =  activity.getLayoutInflater().inflate(R.layout.chat_dirty_listarray, null);
			return vv;
		}else {
			View convertView2 = activity.getLayoutInflater().inflate(R.layout.listarray_crm_record_section, null);
			TextView header_text = (TextView) convertView2.findViewById(R.id.section_text);
			header_text.setText(section.getTitle());
			return convertView2;
		}
	}

	@Override
	public int getChildViewType(Object item) {
		return VIEW_TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

    /**
     * Adds to the items already held and regroups the whole list; sections are cleared first so
     * the rebuild does not stack duplicates on top of the old ones.
     */
    public void appendItems(ArrayList<HistoryFeedListContent.HistoryFeedItem> new_items)
    {
    	this.clearSections();

        // add list items to the end of the big list
        if (new_items != null)
        {
            items4.addAll(new_items);
        }

        this.rebuildSections();
    }
	
	
	/**
	 * Empties the items and sections and refreshes the list directly, without a rebuild.
	 */
	public void clearItems()
	{
		items4.clear();
		this.clearSections();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Dated grouping relies on the sort putting equal day offsets next to each other. For example,
	 * sorted offsets 0, 0 and -1 give a "today" section of two items and a "yesterday" section of
	 * one. If the same offset reappears after a different one, a second section with the same
	 * title is opened.
	 */
	private void rebuildSections()
	{
		if (keyword.equals("")) {

			// Sentinel, so the first item always opens a section unless its offset happens to
			// equal Integer.MIN_VALUE.
			int last_days = Integer.MIN_VALUE;
			ArrayList<HistoryFeedListContent.HistoryFeedItem> listItems = null;
			Collections.sort(items4);
			for (HistoryFeedListContent.HistoryFeedItem item : items4)
			{
				int days_diff = ResponseUtils.getDaysToDate(item.getCreated_normal());
				
				if (days_diff != last_days)
				{
					// Later items of the same day are added to this same list object after it has
					// been handed to addSection.
					listItems = new ArrayList<HistoryFeedListContent.HistoryFeedItem>();
					listItems.add(item);
					this.addSection(formatSectionTitle(days_diff), listItems, null);
					last_days = days_diff;
				}
				else
				{
					listItems.add(item);
				}
			}
		}else {
			
			// Search mode puts a copy of all items, in their current unsorted order, under one
			// section with an empty title.
			ArrayList<HistoryFeedListContent.HistoryFeedItem> log_array2 = new ArrayList<HistoryFeedListContent.HistoryFeedItem>(items4);
			this.addSection("", log_array2, null);

		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Offset 0 maps to the label for today and -1 to the label for yesterday, both with a trailing
	 * space; any other offset, such as -5, is formatted by ResponseUtils.getDateLabel.
	 */
	public String formatSectionTitle(int days_diff)
	{
		String result = "";
		if (days_diff == 0)
		{
			result = "今天 ";
		}
		else if (days_diff == -1)
		{
			result = "昨天 ";
		}
		else
		{
			result = ResponseUtils.getDateLabel(days_diff);
		}

		return result;
	}
	
    public int getItemCount()
    {
        return items4.size();
    }
    
    /**
     * Binds one child row, inflating it and its holder only when no recycled view is supplied.
     */
    public View getFlipperView(final int position, View convertView)
    {
    	FlipperViewHolder flipperViewHolder;
		
    	if(convertView == null)
		{
    		convertView = activity.getLayoutInflater().inflate(R.layout.homepage_new_header_flipper, null);
    		flipperViewHolder = new FlipperViewHolder();
    		flipperViewHolder.text = (TextView)convertView.findViewById(R.id.flipper_text);
    		flipperViewHolder.updateIcon = (ImageView)convertView.findViewById(R.id.flipper_update_icon);
    		flipperViewHolder.stateIcon = (ImageView)convertView.findViewById(R.id.flipper_state_icon);
    		flipperViewHolder.time = (TextView)convertView.findViewById(R.id.flipper_time);
    		flipperViewHolder.finishIcon = (ImageView)convertView.findViewById(R.id.flipper_finish_icon);
    		flipperViewHolder.iconRoot = (RelativeLayout)convertView.findViewById(R.id.flipper_icon_root);
    		flipperViewHolder.root = (RelativeLayout)convertView.findViewById(R.id.flipper_root);
    		
    		convertView.setTag(flipperViewHolder);
		}
		else
		{
			flipperViewHolder = (FlipperViewHolder)convertView.getTag();
		}

    	// Both icons are hidden on every bind, and nothing below shows them again.
    	flipperViewHolder.stateIcon.setVisibility(View.GONE);
    	flipperViewHolder.finishIcon.setVisibility(View.GONE);
    	
    	// Captured as final by the click listener; a new listener is set on each bind, so a
    	// recycled row opens the item it currently shows.
    	final HistoryFeedListContent.HistoryFeedItem feedItem = (HistoryFeedListContent.HistoryFeedItem)getItem(position);

    	flipperViewHolder.root.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openFeedItem(feedItem);
				
				if (clickListener != null)
				{
					clickListener.onItemClick(feedItem);
				}
			}
		});
    	
    	flipperViewHolder.text.setText(feedItem.getContent());
		flipperViewHolder.time.setText(feedItem.getCreated());
		
		// An is_read value of "0" marks the item unread, giving a visible dot and black text; any
		// other value counts as read. A null value would throw here.
		if (feedItem.getIs_read().equals("0")) {
			flipperViewHolder.updateIcon.setVisibility(View.VISIBLE);
			flipperViewHolder.text.setTextColor(Color.BLACK);
		}else {
			flipperViewHolder.updateIcon.setVisibility(View.INVISIBLE);
			flipperViewHolder.text.setTextColor(0xff999999);
		}
		
		// Runs after the read-state colouring, so in dated mode the text is always 0xff333333, and
		// read state shows only through updateIcon.
		if (keyword.equals("")) {
			flipperViewHolder.iconRoot.setVisibility(View.INVISIBLE);
			flipperViewHolder.text.setTextColor(0xff333333);
		}
		
		return convertView;
    }

    /**
     * Returns the created value of the last backing item, or an empty string when there are none;
     * after a dated rebuild this is the last item in sort order.
     */
    public String getLastCreated()
    {
        String result = "";
        if (!items4.isEmpty())
        {
            result = items4.get(items4.size()-1).getCreated();
        }

        return result;
    }
    

	/**
	 * Changes the held items in place, then redraws; sections keep the same item objects, so no
	 * rebuild is needed.
	 */
	public void markAllRead()
	{
		for (HistoryFeedListContent.HistoryFeedItem item : items4)
		{
			item.setIs_read("1");
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Replaces instead of appending: the old items and sections are dropped before the new items
	 * are grouped.
	 */
	public void setItems(ArrayList<HistoryFeedListContent.HistoryFeedItem> new_items)
    {
		items4.clear();
		this.clearSections();

        // add list items to the end of the big list
        if (new_items != null)
        {
            items4.addAll(new_items);
        }

        this.rebuildSections();
    }
    	
	
	public void setClickListener(OnItemClickListener listener)
	{
		this.clickListener = listener;
	}
	

	/**
	 * Branches are tested in order, first on type and then on module; the first match wins, and
	 * anything unmatched shows a toast asking the user to upgrade. Most branches strip a type
	 * prefix with replaceFirst, for example "flow_123" becoming "123", and then open either a
	 * comment-feed screen or a plain detail screen, chosen by isCommentMsgType.
	 */
	private void openFeedItem(HistoryFeedListContent.HistoryFeedItem feedItem)
	{
		if (feedItem.getType().equals("task_notice")) {  //工作协同
			
			ArrayList<String> ids = new ArrayList<String>();
			// The job screen takes a list of ids, which here holds one; content-like message types
			// (see isContentMsgType) open the indexed detail, and all others open the feed view.
			ids.add(feedItem.getParams().getIdentify_id());
			if (isContentMsgType(feedItem.getParams().getMsg_type())) {
				ActivityLauncher.openJobDetailWithIndex(activity, "", 0, ids);
			}else{
				ActivityLauncher.openJobDetailToFeed(activity, "", 0, ids);
			}
			
		}else if (feedItem.getType().equals("ai_notice")) { //加入、退出、删除公司
			ActivityLauncher.openManageJoinOrganization(activity);
			
		}else if (feedItem.getType().equals("ann_notice")) { //系统公告
			String originalString = feedItem.getParams().getIdentify_id();
			// For example, "ann_42" becomes "42".
			String mAnn_id = originalString.replaceFirst("ann_", "");
			
			ActivityLauncher.openAnnouncementDetail(activity, mAnn_id);
			
		}
		else if (feedItem.getType().equals("flow_notice")) {  //审批
			
			String originalString = feedItem.getParams().getIdentify_id();
			String mFlowId = originalString.replaceFirst("flow_", "");
			
			if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
				ActivityLauncher.openApplicationDetailToFeed(activity, mFlowId);
			}else{
				ActivityLauncher.openApplicationDetail(activity, mFlowId);
			}
		}
		else if (feedItem.getType().equals("workrecord_notice")) {  //工作汇报和日程
			
			String originalString = feedItem.getParams().getIdentify_id();
			String mRecordId = originalString.replaceFirst("workrecord_", "");
			
			if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
				ActivityLauncher.openCrmWorkRecordDetailToFeed(activity, mRecordId);
			}else{
				ActivityLauncher.openCrmWorkRecordDetail(activity, mRecordId);
			}
		}
		else if (feedItem.getType().equals("workhandover_notice")) {  //工作交接
			
			String originalString = feedItem.getParams().getIdentify_id();
			String mRecordId = originalString.replaceFirst("workhandover_", "");
			
			// After the prefix is stripped, the remainder must still contain an underscore:
			// "workhandover_x_77" gives "x_77", then the parts x and 77, and 77 is used. Without a
			// second part, array[1] throws.
			String[] array = mRecordId.split("_");
			if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
				ActivityLauncher.openWorkHandTask(activity, array[1]);
			}else{
				ActivityLauncher.openWorkHandProject(activity, array[1]);
			}
		}else if (feedItem.getType().equals("tuishiben_notice")) { 
			
			String originalString = feedItem.getParams().getIdentify_id();
			String mRecordId = originalString.replaceFirst("tuishiben_", "");
			
			// The first part picks the payment screen, "oa" or "crm"; any other value does
			// nothing.
			String[] array = mRecordId.split("_");
			if ("oa".equals(array[0])) {
				ActivityLauncher.openPayment(activity, "");
			}else if ("crm".equals(array[0])) {
				ActivityLauncher.openPayment(activity, "crm");
			}
		}
		else if (feedItem.getType().equals("salechance_notice")) {  //商机
			
			String originalString = feedItem.getParams().getIdentify_id();
			String mSalechanceId = originalString.replaceFirst("salechance_", "");
			
			if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
				ActivityLauncher.openCrmSalesOpportunityDetailToFeed(activity, mSalechanceId);
			}else{
				ActivityLauncher.openCrmSalesOpportunityDetail(activity, mSalechanceId);
			}
		}
		else if (feedItem.getType().equals("salestarget_notice")) {  //销售目标
			
			String originalString = feedItem.getParams().getIdentify_id();
			String msgIdString = originalString.replaceFirst("salestarget_", "");
			
			if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
				ActivityLauncher.openCrmSaleTargetDetailToFeed(activity, msgIdString);
			}else{
				ActivityLauncher.openCrmSaleTargetDetail(activity, msgIdString);
			}
		}
		else if (feedItem.getType().equals("customer_notice")) {  //客户
			String originalString = feedItem.getParams().getIdentify_id();
			String mCustomerId = originalString.replaceFirst("customer_", "");
			
			if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
				ActivityLauncher.openCrmCustomerDetailToFeed(activity, mCustomerId);
			}else{
				ActivityLauncher.openCrmCustomerDetail(activity, mCustomerId);
			}
		}else if (feedItem.getType().equals("project_notice")) { //项目
			String originalString = feedItem.getParams().getIdentify_id();
			String mProjectId = originalString.replaceFirst("project_", "");
			
			if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
				ActivityLauncher.openProjectDetailToFeed(activity, mProjectId);
			}else{
				ActivityLauncher.openProjectDetail(activity, mProjectId);
			}
		}
		else if (feedItem.getType().equals("workplan_notice")) { //协同计划
			String originalString = feedItem.getParams().getIdentify_id();
			String mCustomerId = originalString.replaceFirst("workplan_", "");
			
			if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
				ActivityLauncher.openPlanDetailToFeed(activity, mCustomerId);
			}else{
				ActivityLauncher.openPlanDetail(activity, mCustomerId);
			}
		}
		else if (feedItem.getType().equals("dailylog_notice")) { //日志
			String originalString = feedItem.getParams().getIdentify_id();
			
			// Expects exactly four underscore-separated parts: prefix, kind (user or group), id,
			// and a date that date4j parses. Any other part count, or another kind, opens nothing.
			String[] aray = originalString.split("_");
			
			if (aray.length == 4) {
				
				DateTime dateTime = new DateTime(aray[3]);
				
				if (aray[1].equals("user")) {
					if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
						ActivityLauncher.openUserLogDetailToFeed(activity, aray[2], dateTime);
					}else{
						ActivityLauncher.openUserLogDetail(activity, aray[2], dateTime);
					}
				}else if (aray[1].equals("group")) {
					if (isCommentMsgType(feedItem.getParams().getMsg_type())) {
						ActivityLauncher.openGroupLogDetailToFeed(activity, aray[2], dateTime);
					}else{
						ActivityLauncher.openGroupLogDetail(activity, aray[2], dateTime);
					}
					
				}
				
			}
			
			
		}
		else if (feedItem.getType().equals("ai_notice")) {
			

			ActivityLauncher.openManageJoinOrganization(activity);
			
		}
		else if (feedItem.getType().equals("advertise_notice")) {
			if (feedItem.getParams() != null && feedItem.getParams().getAd_info() != null) {
				AdvertisementShareDialog.show(activity, feedItem.getParams().getAd_info());
			}
			
		}
		else if (feedItem.getType().startsWith("tableapp")) {
			
			// Both ids come from the identify id through ResponseUtils; if the application config
			// is not loaded, the tap does nothing.
			String segment_id = ResponseUtils.getSegmentFromName(feedItem.getParams().getIdentify_id());
			String appId = ResponseUtils.getTableAppId(feedItem.getParams().getIdentify_id());
			
			ApplicationConfigContent contentModel = GroupDataService.getInstance().getApplicationConfig();
			
			
			if (contentModel != null) {
				
				ApplicationConfigItem configItem = contentModel.getTableAppById(appId);
				if (configItem == null) {
					// When the app is missing, a message type ending in "_notice2post" opens app
					// creation with the params' app id; every other type shows a removed-app toast
					// and stops.
					if (feedItem.getParams() != null && feedItem.getParams().getMsg_type().endsWith("_notice2post")) { //app不存在，但是有notice2post，这时候直接创建app
						ActivityLauncher.openCreateExcel(activity, feedItem.getParams().getApp_id(), null, true);
					}else {
						ResponseUtils.showToast("应用已被移除", 10);
					}
					return;
				}
				
				// Comment, pic and voice messages open the feed view; update or new open the
				// detail; delete opens the table list; create opens app creation; any other type
				// does nothing.
				if (feedItem.getParams().getMsg_type().equals(configItem.getTableAppCommentType())
						|| feedItem.getParams().getMsg_type().equals("pic")
						|| feedItem.getParams().getMsg_type().equals("voice")) {
					
					ActivityLauncher.openExcelDetailToFeed(activity, appId, segment_id);
					
				}else if (feedItem.getParams().getMsg_type().equals(configItem.getTableAppUpdateType()) 
						|| feedItem.getParams().getMsg_type().equals(configItem.getTableAppNewType())) {
					
					ActivityLauncher.openExcelDetail(activity, appId, segment_id);
					
				}else if(feedItem.getParams().getMsg_type().equals(configItem.getTableAppDeleteType())){
					
					ActivityLauncher.openExcelTable(activity, appId, "", "");
					
				}else if (feedItem.getParams().getMsg_type().equals(configItem.getTableAppCreateType())) {
					
					ActivityLauncher.openCreateExcel(activity, appId, null, true);
				}
			}
			
			
			
		}else if (feedItem.getType().startsWith("iflow")) {
			
			// A native flow id is tried first, and the web flow id only as a fallback; type
			// records which one matched and is left empty when neither did.
			String segment_id = ResponseUtils.getSegmentFromName(feedItem.getParams().getIdentify_id());
			String appId = ResponseUtils.getNativeFlowAppId(feedItem.getParams().getIdentify_id());
			String type = "";
			if (appId != null && !appId.equals("")) {
				type = "iflow";
			}else {
				appId = ResponseUtils.getWebFlowAppId(feedItem.getParams().getIdentify_id());
				if (appId != null && !appId.equals("")) {
					type = "iflow2";
				}
			}
			
			ApplicationConfigContent contentModel = GroupDataService.getInstance().getApplicationConfig();
			
			if (contentModel != null) {
				
				// Reached only with the config loaded; an unresolved id shows the removed-app
				// toast.
				if (type.equals("")) {
					ResponseUtils.showToast("应用已被移除", 10);
					return;
				}
				
				ApplicationConfigItem configItem;
				if (type.equals("iflow")) {
					configItem = contentModel.getIflowAppById(appId);
				}else {
					configItem = contentModel.getIflow2AppById(appId);
				}
				
				if (configItem == null) {
					ResponseUtils.showToast("应用已被移除", 10);
					return;
				}
				
				if (feedItem.getParams().getMsg_type().equals(configItem.getIflowAppCommentType())
						|| feedItem.getParams().getMsg_type().equals("pic")
						|| feedItem.getParams().getMsg_type().equals("voice")) {
					
					if (type.equals("iflow")) {
						ActivityLauncher.openCustomFlowDetailToFeed(activity, appId, segment_id);
					}else {
						// Web flows open a page whose path carries the segment id, the session
						// user id and the token; the final flag is true only for comment-like
						// messages.
						String url = "https://office.example/mobile/createApp/detailsList/" + segment_id + "/"
								+ UserSession.getUserId() + "/" + UserSession.getToken();
						ActivityLauncher.openWebAppChat(activity, url, "", "7", true);
					}
				}else if (feedItem.getParams().getMsg_type().equals(configItem.getIflowAppUpdateType())
						|| feedItem.getParams().getMsg_type().equals(configItem.getIflowAppNewType())
						|| feedItem.getParams().getMsg_type().equals(configItem.getIflowAppNeedHandleType())
						|| feedItem.getParams().getMsg_type().equals(configItem.getIflowAppNeedReadType())
						|| feedItem.getParams().getMsg_type().equals(configItem.getIflowAppHandledType())) {
					
					if (type.equals("iflow")) {
						ActivityLauncher.openCustomFlowDetail(activity, appId, segment_id);
					}else {
						String url = "https://office.example/mobile/createApp/detailsList/" + segment_id + "/"
								+ UserSession.getUserId() + "/" + UserSession.getToken();
						ActivityLauncher.openWebAppChat(activity, url, "", "7", false);
					}
				}else if (feedItem.getParams().getMsg_type().equals(configItem.getIflowAppDeleteType())) {
					if (type.equals("iflow")) {
						ActivityLauncher.openCustomFlowList(activity, appId);
					}else {
						String url = "https://office.example/mobile/createApp/list/" + UserSession.getUserId() + "/"
								+ UserSession.getToken();
						ActivityLauncher.openWebAppChat(activity, url, "", "7", false);
					}
				}
			}
			
		}else if (feedItem.getModule().startsWith("hybrid")) {
			
			// Hybrid apps are looked up by the full module name; an unknown module shows the
			// removed-app toast and stops.
			ApplicationConfigItem item = AppSettingsStore.findHybridAppByModule(feedItem.getModule());
			
			if (item == null) {
				ResponseUtils.showToast("应用已被移除", 10);
				return;
			}
			
			// Comment-like and state-change messages both open the item detail page, with the last
			// flag true only for the comment-like ones; any other message type opens the module's
			// list page.
			if (feedItem.getParams().getMsg_type().equals(item.getHybridCommentType())
					|| feedItem.getParams().getMsg_type().equals("pic")
					|| feedItem.getParams().getMsg_type().equals("voice")) {
				
				String url = "http://office.example/mobile/hybrid/" + feedItem.getModule() + "/detail/"
						+ feedItem.getParams().getItem_id();
				ActivityLauncher.openWebAppChat(activity, url, item.getName(), "hybrid", true);
			}else if (feedItem.getParams().getMsg_type().equals(item.getHybridUpdateType())
					|| feedItem.getParams().getMsg_type().equals(item.getHyBridAppNewType())
					|| feedItem.getParams().getMsg_type().equals(item.getHybridNeedHandleType())
					|| feedItem.getParams().getMsg_type().equals(item.getHyBridHandledType())
					|| feedItem.getParams().getMsg_type().equals(item.getHyBridCreateType())) {

				String url = "http://office.example/mobile/hybrid/" + feedItem.getModule() + "/detail/"
						+ feedItem.getParams().getItem_id();
				ActivityLauncher.openWebAppChat(activity, url, item.getName(), "hybrid", false);
			}else {
				String url = "http://office.example/mobile/hybrid/" + feedItem.getModule() + "/list"; 
				ActivityLauncher.openWebAppChat(activity, url, item.getName(), "hybrid", false);
			}
			
		}else if (feedItem.getModule().equals(GlobalDefine.systemName)) {
			// The identify id, with the system prefix removed by replace, forms the end of the
			// task page URL.
			String url = "https://tasks.example/systemtask/" + feedItem.getParams().getIdentify_id().replace(GlobalDefine.systemPrefix, "");
			ActivityLauncher.openWebApp(activity, url, "工作日志");
		}
		else {
			ResponseUtils.showToast("请升级到最新版本", 10);
		}
	}	
	
	/**
	 * Null returns false; only "content", "files", "add_owner" and "add_follower" return true.
	 */
	private boolean isContentMsgType(String msg_type)
	{
		if (msg_type == null)
		{
			return false;
		}
		
		if (msg_type.equals("content"))
		{
			return true;
		}
		
		if (msg_type.equals("files"))
		{
			return true;
		}
		
		if (msg_type.equals("add_owner"))
		{
			return true;
		}
		
		if (msg_type.equals("add_follower"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Null returns false; nine values return true. The check does not depend on item type, so a
	 * customer comment on a flow item also counts. "workhandover_task" is included, so in the
	 * handover branch it selects the task screen over the project screen.
	 */
	private boolean isCommentMsgType(String msg_type)
	{
		if (msg_type == null)
		{
			return false;
		}
		
		if (msg_type.equals("workrecord_comment")) //工作汇报和日程
		{
			return true;
		}
		
		if (msg_type.equals("dailylog_comment")) //工作日志
		{
			return true;
		}
		
		if (msg_type.equals("customer_comment")) //客户
		{
			return true;
		}
		
		if (msg_type.equals("salestarget_comment")) //销售目标
		{
			return true;
		}
		
		if (msg_type.equals("salechance_comment")) //商机
		{
			return true;
		}
		
		if (msg_type.equals("project_comment")) //项目
		{
			return true;
		}
		
		if (msg_type.equals("workplan_comment")) //评论
		{
			return true;
		}
		
		if (msg_type.equals("flow_comment")) //评论
		{
			return true;
		}
		
		if (msg_type.equals("workhandover_task"))
		{
			return true;
		}
		
		return false;
	}
}
