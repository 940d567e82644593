/*
 * Shows a list of choices in a popup below an anchor view, reports the tapped item to a listener
 * and then closes. Rows come from the built-in string adapter or from a caller's BaseAdapter. The
 * popup is built once in the constructor, so its height is fixed from the item count at that
 * moment; show() only positions it.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

import java.util.ArrayList;

public class DropDownMenu
{
	/**
	 * Receives what the adapter's getItem returns for the tapped row: a String with the built-in
	 * adapter.
	 */
	public interface OnItemPickedListener
	{
		public void onItemPicked(Object selectedItem);
	}
	
	private Activity 				activity;
	private PopupWindow 			popupWindow;
	private BaseAdapter 			adapter;
	private OnItemPickedListener 	listener;
	
	private static final int MAX_VISIBLE_ITEMS = 9;
	
	/**
	 * How many 50 dp rows fit in the screen height; longer lists scroll inside the capped list.
	 */
	private int maxVisibleCount;
	
	public class DropDownViewHolder
	{
		TextView  	text;
		ImageView 	divider;
	}

	private ArrayList<String> items;
	/**
	 * Read by initPopup to pick the background, so it must be set before initPopup runs, as the
	 * second constructor does.
	 */
	private boolean testStyle = false;
	
	/**
	 * Serves the items list; a null list behaves as empty.
	 */
	public class DropDownAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			if (items == null)
				return 0;
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (items == null)
				return null;
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0; the click handler looks items up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the holder kept in a recycled row's tag, so findViewById runs only when a row
			// is first inflated.
			DropDownViewHolder holder = null;
			if (convertView == null)
			{
				LayoutInflater factory = activity.getLayoutInflater();
				convertView = factory.inflate(R.layout.popupwindow_drop_down_menu_listarray, null);
				
				holder = new DropDownViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.menu_item_text);
				holder.divider = (ImageView) convertView.findViewById(R.id.menu_item_divider);
				convertView.setTag(holder);
			}
			else
			{
				holder = (DropDownViewHolder) convertView.getTag();
			}
			String item = (String) getItem(position);
			holder.text.setText(item);
			
			// the last one does not need divider
			if (position == getCount() - 1)
			{
				// INVISIBLE rather than GONE keeps the last row the same height as the others.
				holder.divider.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.divider.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
	}
	
	public DropDownMenu(Activity activity, ArrayList<String> items, OnItemPickedListener listener)
	{
		this.activity = activity;
		this.items = items;
		this.listener = listener;
		adapter = new DropDownAdapter();
		initPopup();
	}
	
	public DropDownMenu(Activity activity, ArrayList<String> items, boolean testStyle, OnItemPickedListener listener)
	{
		this.activity = activity;
		this.items = items;
		this.listener = listener;
		adapter = new DropDownAdapter();
		this.testStyle = testStyle;
		initPopup();
	}
	
	/**
	 * The built-in adapter and items list are not used here; items stays null.
	 */
	public DropDownMenu(Activity activity, BaseAdapter adapter, OnItemPickedListener listener)
	{
		this.activity = activity;
		this.listener = listener;
		this.adapter = adapter;
		initPopup();
	}
	
	private void initPopup()
	{
		int itemHeight = 50;
		
		int screenHeight = GroupsHelper.getScreenHeight(activity, 60);
		
		// Integer division rounds down; a 1920 px height with 50 dp at 150 px gives 12 rows.
		maxVisibleCount = screenHeight / GroupsHelper.dpToPx(itemHeight);
		
		if (popupWindow == null)
		{
			// we only create it when it is needed
			
			LayoutInflater factory = activity.getLayoutInflater();
			View layout = factory.inflate(R.layout.popupwindow_drop_down_menu, null);

			// Read once; items added later still list, but the popup keeps the height computed
			// now.
			int visibleCount = adapter.getCount();
			if (visibleCount > maxVisibleCount)
				visibleCount = maxVisibleCount;
					
			// Height in dp: 4 items give 200 dp; an empty list gives 0, leaving only the extra 15
			// dp below.
			int height = visibleCount * itemHeight;
			ListView listView = (ListView) layout.findViewById(R.id.listView);
			LinearLayout root = (LinearLayout) layout.findViewById(R.id.root);
			
			if (testStyle)
				root.setBackgroundResource(R.drawable.add_chat_pop_bg_test);
			else
				root.setBackgroundResource(R.drawable.add_chat_pop_bg);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					Object item = adapter.getItem(position);
					if (listener != null)
					{
						listener.onItemPicked(item);
					}
					// Dismisses after notifying, so the listener runs while the popup is still
					// showing.
					popupWindow.dismiss();
				}
			});
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) listView.getLayoutParams();
			params.height = GroupsHelper.dpToPx((float) height);
			
			listView.setLayoutParams(params);

			// 180 dp wide, with 15 dp added to the height beyond the list rows.
			popupWindow = new PopupWindow(layout, GroupsHelper.dpToPx(180f), GroupsHelper.dpToPx((float) height) + GroupsHelper.dpToPx(15f));
			
			popupWindow.setContentView(layout);
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			
			// A non-null background, together with the focusable and outside-touchable flags, lets
			// older Android versions close the popup on outside touches and back.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		}		
	}
	
	public void show(View anchorView)
	{
		// The negative vertical offset lifts the popup 12 px so it overlaps the anchor's bottom
		// edge.
		popupWindow.showAsDropDown(anchorView, 0, -12);
	}
}
