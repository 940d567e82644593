/*
 * Shows a single-choice dropdown of strings under an anchor view and reports the tapped value and
 * the dismissal through PopupListCallback. show copies the caller's list into the shared items
 * field, prefixing "全部" for group and user types, builds the PopupWindow and attaches an
 * OptionAdapter that reads items and selectedType from the outer instance. Only one popup exists
 * at a time: show returns early while popupWindow is set, and the dismiss listener clears it
 * before calling onDismissed.
 */
package com.jalvenix.custom;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class PopupListHelper
{
	public interface PopupListCallback
	{
		void onItemSelected(String type, String id);
		
		void onDismissed(String type);
	}
	
	public static final String KEY_PHASE = "TYPE_PHASE";
	public static final String KEY_SORT = "TYPE_SORT";
	public static final String KEY_WORK_RECORD_MEMBER = "TYPE_WORK_RECORD_MEMBER";
	public static final String KEY_USER_ID = "TYPE_USER_ID";
	public static final String KEY_GROUP_ID = "TYPE_GROUP_ID";
	
	/**
	 * Renders rows straight from the outer items list, so it reflects whatever show last put
	 * there.
	 */
	public class OptionAdapter extends KeyedMapAdapter
	{
		public class OptionRowHolder 
		{
	    	RelativeLayout rootView;
	    	TextView textView;
		}

		@Override
		public int getCount() 
		{
			if (PopupListHelper.this.items == null)
			{
				return 0;
			}
			else
			{
				return PopupListHelper.this.items.size();
			}
		}

		@Override
		public Object getItem(int position) 
		{
			if (PopupListHelper.this.items == null)
			{
				return null;
			}
			
			return PopupListHelper.this.items.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			OptionRowHolder holder;
			if (convertView == null) 
			{
				holder = new OptionRowHolder();
				
				LayoutInflater inflater = LayoutInflater.from(activity);
				convertView = inflater.inflate(R.layout.listarray_popup_list_window, null);
				
				holder.rootView = (RelativeLayout) convertView.findViewById(R.id.item_root);
				holder.textView = (TextView) convertView.findViewById(R.id.item_content);
				
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (OptionRowHolder) convertView.getTag();
			}
			
			// Each bind creates a new click listener so a recycled row reports the item for its
			// current position, then closes the popup; onDismissed follows from the dismiss
			// listener.
			final String item = (String) getItem(position);
			holder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null)
					{
						callback.onItemSelected(selectedType, item);
					}
					
					popupWindow.dismiss();
				}
			});
			
			// For group and user types, row 0 is the "全部" entry added by show and is shown as is;
			// other rows hold ids resolved to a group name or nickname, falling back to the raw id
			// when the lookup finds nothing.
			if (selectedType.equals(KEY_GROUP_ID))
			{
				holder.textView.setTextColor(0xFF3B3C3E);
				
				if (position == 0)
				{
					holder.textView.setText(item);
				}
				else
				{
					GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(item);
					if (group != null)
					{
						holder.textView.setText(group.getGroup_name());
					}
					else
					{
						holder.textView.setText(item);
					}
				}
			}
			else if (selectedType.equals(KEY_USER_ID))
			{
				holder.textView.setTextColor(0xFF3B3C3E);
				
				if (position == 0)
				{
					holder.textView.setText(item);
				}
				else
				{
					GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(item);
					if (user != null)
					{
						holder.textView.setText(user.getNickname());
					}
					else
					{
						holder.textView.setText(item);
					}
				}
			}
			else
			{
				holder.textView.setText(item);
			}
			
			return convertView;
		}		
	}
	
	public PopupListHelper(GroupsBaseActivity activity, PopupListCallback callback)
	{
		this.activity = activity;
		this.callback = callback;
	}
	
	public void show(View anchor, ArrayList<String> items, String type)
	{
		// A second call while a popup is open is ignored; the type and items of the first call
		// stay in effect.
		if (popupWindow != null)
		{
			return;
		}
		
		selectedType = type;
		
		// The caller's entries are copied into this list, so later changes to the caller's list do
		// not reach the adapter; for group and user types the ids sit one position lower, behind
		// "全部".
		this.items.clear();
		if (selectedType.equals(KEY_GROUP_ID) || selectedType.equals(KEY_USER_ID))
		{
			this.items.add("全部");
		}
		this.items.addAll(items);
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_popup_list_window, null, false);
		
		popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Gives the window a background so the outside-touch and focus settings above can dismiss
		// it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); 

		// Taps on the root and on the area below the list both close the popup, acting as a
		// tap-out-to-close backdrop.
		rootLayout = (LinearLayout) contentView.findViewById(R.id.root);
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null)
				{
					popupWindow.dismiss();
				}
			}
		});
		
		belowListLayout = (LinearLayout) contentView.findViewById(R.id.below_list);
		belowListLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (popupWindow != null)
				{
					popupWindow.dismiss();
				}
			}
		});
		
		listView = (ListView) contentView.findViewById(R.id.list);
		listView.setAdapter(new OptionAdapter());
		
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() 
			{
				// Clearing the field here is what allows the next show call to open a new popup.
				popupWindow = null;
				if (callback != null)
				{
					callback.onDismissed(selectedType);
				}
			}
		});
		
		popupWindow.showAsDropDown(anchor);
		
	}

	private GroupsBaseActivity activity = null;
	private PopupWindow popupWindow = null;
	private LinearLayout rootLayout = null;
	private ListView listView = null;
	private LinearLayout belowListLayout = null;
	private ArrayList<String> items = new ArrayList<String>();
	private String selectedType = "";
	private PopupListCallback callback = null;
}
