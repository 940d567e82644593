/*
 * Shows a list of customer-service contact options and runs the matching action when one is
 * tapped. onCreate fills serviceItems with four labels from string resources before initViews
 * attaches ServiceAdapter. getView picks each row's icon and click action by comparing the row's
 * label with those same resources. The options open a one-to-one chat, place a phone call, start
 * an email, or copy a group number to the clipboard.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.KeyedMapAdapter;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CustomerServiceActivity extends GroupsBaseActivity{

	private LinearLayout leftButton;
	private TextView titleText;
	private ListView serviceList;
	private ServiceAdapter adapter;
	
	/**
	 * Row labels in display order; getView also matches them against the string resources to
	 * choose each row's action, so a label must equal one of the four resources to get an icon and
	 * listener.
	 */
	private ArrayList<String> serviceItems = new ArrayList<String>();
	private void initViews()
	{
		leftButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		
		leftButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		serviceList = (ListView) this.findViewById(R.id.customer_service_list);
		
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("客服");
		
		adapter = new ServiceAdapter();
		serviceList.setAdapter(adapter);
	}
	
	@Override
	public void onCurrentUserChanged(boolean isLogout) {
		
	}
	
	/**
	 * Starts an email to the support address through EmailSender, with its two remaining arguments
	 * left empty.
	 */
	public void sendEmail()
	{
		EmailSender newSender = new EmailSender(this, "support@helpdesk.example", "", "");
		newSender.startSend();
	}

	/**
	 * serviceItems is filled before initViews, so the adapter has its rows when it is attached to
	 * the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_customer_service);
		
		serviceItems.add(getString(R.string.service_online));
		serviceItems.add(getString(R.string.service_telephone));
		serviceItems.add(getString(R.string.service_email));
		serviceItems.add(getString(R.string.service_qq));
		
		initViews();
	}
	
	public class ServiceAdapter extends KeyedMapAdapter
	{
		
		public class ServiceItemHolder
		{
			ImageView icon;
			TextView typeText;
			LinearLayout itemRoot;
		}

		@Override
		public int getCount() {
			if (serviceItems == null)
				return 0;
			else
				return serviceItems.size();
		}

		@Override
		public Object getItem(int position) {
			if (serviceItems == null)
				return null;
			else
				return serviceItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A recycled row gets a new click listener on each call, replacing the one from its
		 * previous position, so the action always follows the label shown.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View retView;
			ServiceItemHolder holder = null;
			
			if (convertView == null)
			{
				holder = new ServiceItemHolder();
				retView = getLayoutInflater().inflate(R.layout.listarray_customer_service, null);
				holder.icon = (ImageView)retView.findViewById(R.id.service_image);
				holder.typeText = (TextView)retView.findViewById(R.id.service_type);
				holder.itemRoot = (LinearLayout)retView.findViewById(R.id.service_item_root);
				retView.setTag(holder);
			}else
			{
				retView = convertView;
				holder = (ServiceItemHolder)retView.getTag();
			}
			
			holder.typeText.setText(serviceItems.get(position));
			
			if (serviceItems.get(position).equals(getString(R.string.service_online)))
			{
				holder.icon.setBackgroundResource(R.drawable.service_online);
				holder.itemRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// the support account itself cannot chat with itself
						if (!currentUser.getId().equals("52396ae0f5b787a72000000c"))
						{
							// Opens a one-to-one chat with the support account, passing a fixed
							// display name and avatar image.
							ActivityLauncher.shareFileToP2pChat(CustomerServiceActivity.this, "52396ae0f5b787a72000000c", "客服小梦", "https://images.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg", null, "");
						}
					}
				});
				
			}else if (serviceItems.get(position).equals(getString(R.string.service_telephone)))
			{
				holder.icon.setBackgroundResource(R.drawable.service_telephone);
				holder.itemRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ACTION_CALL dials at once instead of opening the dialer, and the
						// platform requires the CALL_PHONE permission for it.
						Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
						startActivity(intent);
					}
				});
			}else if (serviceItems.get(position).equals(getString(R.string.service_email)))
			{
				holder.icon.setBackgroundResource(R.drawable.service_email);
				holder.itemRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendEmail();
					}
				});
			}else if (serviceItems.get(position).equals(getString(R.string.service_qq)))
			{
				holder.icon.setBackgroundResource(R.drawable.share_qq_icon);
				holder.itemRoot.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Copies the group number to the clipboard, passing along a message about
						// joining that group.
						GroupsHelper.copyToClipboard(CustomerServiceActivity.this, "100000000", "QQ群号已经复制到剪贴板，可以通过QQ客户端申请加入该群");
					}
				});
			}
			
			return retView;
		}
		
	}

}
