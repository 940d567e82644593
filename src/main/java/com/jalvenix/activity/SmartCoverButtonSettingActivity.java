/*
 * Shows the user's shortcut list for reordering by drag in a DynamicListView, with one shared
 * divider item kept at index 6 so the first six entries stay visually separate from the rest.
 * ShortcutAdapter supplies the rows, swaps list entries while a row is dragged and launches a
 * shortcut when tapped, choosing the launcher by the item's type string. The drop listener set in
 * initViews puts the divider back at index 6 after any reordering, and onPause saves the list,
 * divider removed, into the application config through GroupDataService. onActivityResult handles
 * a business-card camera result by scanning the image and opening a prefilled create-customer
 * screen, and a task-creation result by recording the chosen group, project and customer ids.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.DynamicListView;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.BusinessCardScanner;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.ApplicationConfigContent;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigItem;
import com.jalvenix.content.ApplicationConfigContent.ApplicationConfigList;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.intsig.BCR_Service_SDK.BCR_Service;

import java.util.ArrayList;
import java.util.List;

public class SmartCoverButtonSettingActivity extends GroupsBaseActivity
{
	// index at which the divider separates the first six shortcuts from the rest
	private final static int DIVIDER_POSITION = 6;
	
	private LinearLayout leftButton;

	private TextView titleText;

	private LinearLayout rightButton;

	private TextView rightText;
	
	private ShortcutAdapter shortcutAdapter; 
	
	private DynamicListView listView; 

    private TextView hintText;
	
    /**
     * Single backing list shared by the adapter, the drag swaps, the drop handler and
     * saveShortcuts; it holds the shortcuts plus at most one divider entry.
     */
    private ArrayList<ApplicationConfigItem> shortcutItems = new ArrayList<ApplicationConfigItem>();
    
    /**
     * Sentinel row with no content; the adapter recognises it by reference (==), not by its
     * fields.
     */
    private ApplicationConfigItem dividerItem = new ApplicationConfigItem();
    
    /**
     * The two row types; VIEW_TYPE_COUNT must stay equal to how many of them getItemViewType can
     * return.
     */
    private static final int VIEW_TYPE_SHORTCUT = 0;
    
    private static final int VIEW_TYPE_DIVIDER = 1;
    
    private static final int VIEW_TYPE_COUNT = 2;

    /**
     * Acts as the list adapter, as DynamicListView's swap target during a drag and as the list's
     * click listener.
     */
    public class ShortcutAdapter extends BaseAdapter implements DynamicListView.Swappable, AdapterView.OnItemClickListener
    {
        /**
         * Set by swapItems during a drag and read then cleared by the drop listener in initViews,
         * so the divider is only repositioned after a drag that actually moved something.
         */
        private boolean orderChanged = false;
        
        public class ViewHolder
        {
            TextView titleView;
            
            ImageView moveIconView;
            
            ImageView iconView;
        }
        
        @Override
        public void swapItems(int i, int j)
        {
            // Out-of-range indices are silently ignored. The divider is swapped like any other
            // item, which is why onDrop has to move it back afterwards.
            if (i >= 0 && i < getCount() && j >= 0 && j < getCount())
            {
                ApplicationConfigItem item = shortcutItems.get(i);
                shortcutItems.set(i, shortcutItems.get(j));
                shortcutItems.set(j, item);
                orderChanged = true;
            }
        }
        
        @Override
        public int getViewTypeCount()
        {
            // This must equal the number of distinct values getItemViewType returns.
            return VIEW_TYPE_COUNT;
        }
        
        @Override
        public int getItemViewType(int position)
        {
            // Identity comparison: only the one dividerItem instance counts as a divider, even if
            // another item held equal data.
            if ((ApplicationConfigItem) getItem(position) == dividerItem)
            {
                return VIEW_TYPE_DIVIDER;
            }
            else
            {
                return VIEW_TYPE_SHORTCUT;
            }
        }
        
        @Override
        public boolean hasStableIds()
        {
            // Ids come from getItemId, which is based on each item's hashCode.
            return true;
        }

        @Override
        public int getCount()
        {
            return shortcutItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return shortcutItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Positions outside the list give id 0 rather than throwing.
            if (position >= 0 && position < getCount())
            {
                return getItem(position).hashCode();
            }
            return 0;
        }
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ApplicationConfigItem item = null;
            
            // Taps on the divider row or past the end of the list do nothing.
            if (position < getCount() && getItemViewType(position) == VIEW_TYPE_SHORTCUT)
            {        
                item = (ApplicationConfigItem) getItem(position);
                
                String name = item.getName();
                
                // Dispatch by type string: "3", "6", "7" and "1" each go to a specific
                // ActivityLauncher call, and any other type is handed to
                // SmartCoverActivity.handleQuickAction by name.
                if (item.getType().equals("3"))
                {
                    ActivityLauncher.openCreateExcel(SmartCoverButtonSettingActivity.this, item.getApp_id(), null, true);
                }
                else if (item.getType().equals("6"))
                {
                    ActivityLauncher.openCreateCustomFlow(SmartCoverButtonSettingActivity.this, item.getApp_id(), null);
                }
                else if (item.getType().equals("7"))
                {
                    // The web app address is built from the app id, the current user id and the
                    // session JWT.
                    ActivityLauncher.openWebAppWithAppId(SmartCoverButtonSettingActivity.this, "https://oa.appvendor.example/mobile/createApp/list/" + item.getApp_id() + "/" + UserSession.getUserId() + "/" + UserSession.getJwt(), item.getName(), "7", item.getApp_id(), true);
                }
                else if (item.getType().equals("1"))
                {
                    // With a non-empty module the address is built from the module name; otherwise
                    // the item's own jump URL is opened.
                    if (!TextUtils.isEmpty(item.getModule())) {
                        String buildUrl = "http://oa.appvendor.example/mobile/hybrid/" + item.getModule() + "/create";
                        ActivityLauncher.openWebApp(SmartCoverButtonSettingActivity.this, buildUrl, item.getName());
                    } else {
                        ActivityLauncher.openWebApp(SmartCoverButtonSettingActivity.this, item.getAppJumpUrl(), name);
                    }
                }
                else
                {
                    SmartCoverActivity.handleQuickAction(SmartCoverButtonSettingActivity.this, name);
                }
            }
        }
        
        
        @Override
        public View getView(int position, View view, ViewGroup viewgroup)
        {
            // Divider rows are inflated fresh every time; shortcut rows reuse the recycled view
            // and its ViewHolder. Because the adapter declares two view types, a recycled view for
            // a shortcut row is always a shortcut layout, so its tag is a ViewHolder.
            ViewHolder  holder; 
            View        itemView = view;

            int type = this.getItemViewType(position);
            
            if (type == VIEW_TYPE_DIVIDER)
            {
                itemView = getLayoutInflater().inflate(R.layout.listarray_smart_cover_divider, null);
            }
            else
            {
                if (view == null)
                {
                    holder = new ViewHolder();
                    itemView = getLayoutInflater().inflate(R.layout.listarray_smart_cover_btn_setting, null);
                    holder.titleView = (TextView) itemView.findViewById(R.id.shortcut_title);
                    holder.moveIconView = (ImageView) itemView.findViewById(R.id.shortcut_move_icon);
                    holder.iconView = (ImageView) itemView.findViewById(R.id.shortcut_icon);
                    itemView.setTag(holder);
                }
                else 
                {
                    holder = (ViewHolder) view.getTag();
                }

                ApplicationConfigItem item= (ApplicationConfigItem) getItem(position);

                holder.titleView.setText(item.getName());

                // Touch-down on the move handle posts listView.startDragging(). Returning false lets
                // the event continue to the list.
                holder.moveIconView.setOnTouchListener(new View.OnTouchListener() {
                    
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            // post() queues startDragging on the list's message queue instead of
                            // calling it during this touch callback.
                            listView.post(new Runnable() {
                                public void run()
                                {
                                    listView.startDragging();
                                }
                            });
                        }
                        return false;
                    }
                });
                
                // Icon choice: types "3" and "6" look the app up in AppSettingsStore and fall back
                // to the default web-app icon when it is not found; type "1" loads the item's own
                // icon URL.
                if (item.getType().equals("3"))
                {
                    ApplicationConfigItem appItem = AppSettingsStore.findIflowAppById(item.getApp_id());
                    
                    if (appItem != null)
                    {
                        ImageLoader.getInstance().displayDisk(appItem.getAddNewIconUrl(),
                                holder.iconView, DefaultBitmaps.getWebAppDefaultIcon(), imageCache);
                    }
                    else
                    {
                        holder.iconView.setImageBitmap(DefaultBitmaps.getWebAppDefaultIcon());
                    }
                }
                else if (item.getType().equals("6"))
                {
                    ApplicationConfigItem appItem = AppSettingsStore.findTableAppById(item.getApp_id());
                    
                    if (appItem != null)
                    {
                        ImageLoader.getInstance().displayDisk(appItem.getAddNewIconUrl(),
                                holder.iconView, DefaultBitmaps.getWebAppDefaultIcon(), imageCache);
                    }
                    else
                    {
                        holder.iconView.setImageBitmap(DefaultBitmaps.getWebAppDefaultIcon());
                    }
                }
                else if (item.getType().equals("1"))
                {
                    ImageLoader.getInstance().displayDisk(item.getIcon_url(),
                            holder.iconView, DefaultBitmaps.getWebAppDefaultIcon(), imageCache);
                }
                else
                {
                    // Other types get a built-in drawable only when app_url is empty and the name
                    // matches one of the listed names; otherwise no image is set here.
                    if (item.getApp_url().equals(""))
                    {
                        if (item.getName().equals("签到"))
                        {
                            holder.iconView.setImageResource(R.drawable.smart_cover_register);
                        }
                        else if (item.getName().equals("新工作记录"))
                        {
                            holder.iconView.setImageResource(R.drawable.smart_cover_notes);
                        }
                        else if (item.getName().equals("新任务"))
                        {
                            holder.iconView.setImageResource(R.drawable.smart_cover_assignment);
                        }
                        else if (item.getName().equals("发消息"))
                        {
                            holder.iconView.setImageResource(R.drawable.smart_cover_messages);
                        }
                        else if (item.getName().equals("新客户"))
                        {
                            holder.iconView.setImageResource(R.drawable.smart_cover_custom);
                        }
                        else if (item.getName().equals("新销售机会"))
                        {
                            holder.iconView.setImageResource(R.drawable.smart_cover_create_sale);
                        }
                        else if (item.getName().equals("新公告"))
                        {
                            holder.iconView.setImageResource(R.drawable.smart_cover_create_announcement);
                        }
                        else if (item.getName().equals("新申请"))
                        {
                            holder.iconView.setImageResource(R.drawable.smart_cover_create_application);
                        }
                        else if (item.getName().equals("打考勤"))
                        {
                            holder.iconView.setImageResource(R.drawable.smart_cover_create_checkin);
                        }
                    }
                }
            }
            
        	return itemView;
        }
        
    }
    
    /**
     * Linear scan comparing names with equals; returns true on the first match.
     */
    private boolean containsShortcut(String name)
    {
        for (ApplicationConfigItem item : shortcutItems)
        {
            if (item.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Loads the stored config or starts a new one, making sure its data list object exists, so a
     * missing config never stops the save.
     */
    private void saveShortcuts()
    {                
        ApplicationConfigContent content = GroupDataService.getInstance().getApplicationConfig();
        
        if (content == null)
        {
            content = new ApplicationConfigContent();
        }
        
        if (content.getData() == null)
        {
            content.setData(new ApplicationConfigList());
        }
        
        ArrayList<ApplicationConfigItem> list = new ArrayList<ApplicationConfigItem>();
        // Saves a copy, not the live list, so removing the divider does not change what the
        // adapter shows.
        list.addAll(shortcutItems);
        list.remove(dividerItem);
        content.getData().setShortcut_list(list);
        
        GroupDataService.getInstance().setApplicationConfig(content);
    }
    
    private void recognizeBusinessCard(String path)
    {
        // Results come back through the callback, not as a return value.
        BusinessCardScanner scanner = new BusinessCardScanner(this);
        
        scanner.recognizeFile(path, new BusinessCardScanner.ScanCallback() 
        {
            @Override
            public void onScanSuccess(String path, List<BCR_Service.b_2> fields) 
            {
                CustomerListContent.CustomerItemContent customerIten = new CustomerListContent.CustomerItemContent();
                customerIten.setEmails(new ArrayList<String>());
                customerIten.setPhones(new ArrayList<String>());
                customerIten.setFiles(new ArrayList<FileItemContent>());
                
                // Each recognised field is routed by its label: a name label sets the name (a
                // later one overwrites an earlier one), the two phone labels and the email label
                // append to their lists, and the company and position labels append the value and
                // a trailing space to the current text.
                for (BCR_Service.b_2 cardField : fields)
                {
                    if (cardField.b().equals("姓名"))
                    {
                        customerIten.setName(cardField.a());
                    }
                    else if (cardField.b().equals("手机") || cardField.b().equals("电话"))
                    {
                        customerIten.getPhones().add(cardField.a());
                    }
                    else if (cardField.b().equals("邮件"))
                    {
                        customerIten.getEmails().add(cardField.a());
                    }
                    else if (cardField.b().equals("公司"))
                    {
                        customerIten.setCompany_name(customerIten.getCompany_name() + cardField.a() + " ");
                    }
                    else if (cardField.b().equals("职称"))
                    {
                        customerIten.setPosition(customerIten.getPosition() + cardField.a() + " ");
                    }                
                }
                
                // The scanned image is attached to the new customer as a file of type "1" before
                // the create-customer screen opens.
                FileItemContent file = new FileItemContent();
                file.setFile_path(path);
                file.setType("1");
                customerIten.getFiles().add(file);
                customerIten.setSource_type("2");
                customerIten.setIs_top_leaders_visible("on");
               
                ActivityLauncher.openCrmCreateCustomer(SmartCoverButtonSettingActivity.this, customerIten);
            } 
            
            @Override
            public void onScanFailed() 
            {
                GroupsHelper.showToast("名片识别失败", 10);
            }
        });        
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    // Request 62 with RESULT_OK carries the photo path under INTENT_CARD_CAMERA_PATH_KEY,
	    // which is passed on for recognition.
	    if (requestCode == 62)
	    {
	        if (resultCode == RESULT_OK)
	        {
	            String path = data.getStringExtra("INTENT_CARD_CAMERA_PATH_KEY");
	            recognizeBusinessCard(path);
	        }
	    }

		else if (requestCode == 22)
		{
		    // Request 22 with result code 6 records the chosen group, project and customer ids
		    // globally; an empty group id is replaced by "PRIVATE_JOB_ID" before
		    // rememberLastCreateTask is called.
		    if (resultCode == 6)
		    {
		        GlobalDefine.lastCreateTaskGroupId = data.getStringExtra("INTENT_GROUP_ID_KEY");
		        if (GlobalDefine.lastCreateTaskGroupId.equals(""))
		        {
		            GlobalDefine.lastCreateTaskGroupId = "PRIVATE_JOB_ID";
		        }
		        
		        GlobalDefine.lastCreateTaskProjectId = data.getStringExtra("INTENT_PROJECT_ID_KEY");
		        GlobalDefine.lastCreateTaskCustomerId = data.getStringExtra("INTENT_CUSTOMER_ID_KEY");
		        
		        SmartCoverActivity.rememberLastCreateTask();
		    }
		}
	}
	
    @Override
    public void onCurrentUserChanged(boolean clearUserCache)
    {
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_smart_cover_button_setting);
		
        initViews();
    }
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    
	    // Saving on every pause writes the current order whichever way the screen is left,
	    // including through the title-bar back button.
	    saveShortcuts();
	}
	
	/**
	 * Must run after setContentView, because it looks up views by id.
	 */
	public void initViews()
	{
		leftButton = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		leftButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("调整顺序");

		rightButton = (LinearLayout) findViewById(R.id.groups_titlebar_right_btn);
		// The right button is hidden, so its "完成" label is never shown.
		rightButton.setVisibility(View.GONE);
		
		rightText = (TextView) findViewById(R.id.groups_titlebar_right_text);
		rightText.setText("完成");
		
		listView = (DynamicListView) findViewById(R.id.source_list);
		listView.setDragListener(new DynamicListView.DragListener() {
            
            @Override
            public Drawable styleHoverCell(Drawable drawable)
            {
                // 178 out of 255 makes the dragged cell about 70% opaque.
                drawable.setAlpha(178);
                return drawable;
            }
            
            @Override
            public void onDrop()
            {
                if (shortcutAdapter.orderChanged)
                {
                    shortcutAdapter.orderChanged = false;
                    
                    // Moves the divider back to index 6 when a drag has shifted it. Example with
                    // A–E at 0–4, X at 5, F at 6, divider at 7 and G at 8: removing the divider
                    // gives X at 5, F at 6, G at 7, and inserting it at 6 leaves X at 5, divider
                    // at 6, F at 7 and G at 8. If the divider is present the list has at least
                    // seven entries, so get(6) is in range.
                    if (shortcutItems.contains(dividerItem) && shortcutItems.get(DIVIDER_POSITION) != dividerItem)
                    {
                        shortcutItems.remove(dividerItem);
                        shortcutItems.add(DIVIDER_POSITION, dividerItem);
                        shortcutAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
		
        shortcutItems.addAll(AppSettingsStore.getShortcutList());
        // The divider is added only when there are more than six shortcuts: with eight, rows 0–5
        // are shortcuts, row 6 is the divider and rows 7–8 are the rest; with six or fewer there
        // is no divider.
        if (shortcutItems.size() > DIVIDER_POSITION)
        {
            shortcutItems.add(DIVIDER_POSITION, dividerItem);
        }
		
        shortcutAdapter = new ShortcutAdapter();
        listView.setAdapter(shortcutAdapter);
        // The same adapter object serves as both the row source and the click handler.
        listView.setOnItemClickListener(shortcutAdapter);
        hintText = (TextView) findViewById(R.id.hint);
        hintText.setText("拖动右侧可以排序,\"+\"中会显示前六个功能");

	}

}
