/*
 * Lets the user pick one of nine named themes from a grid. Each cell previews its theme with the
 * current user's nickname, company name and avatar on the theme's background and text color.
 * ThemeAdapter both supplies the cells and handles taps. A tap applies the chosen name with
 * setTheme, shows a toast and closes the screen after a delay.
 */
package com.jalvenix.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.ResponseUtils;
import com.jalvenix.custom.CircleAvatar;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;

public class SettingThemeActivity extends GroupsBaseActivity
{
	private LinearLayout titleBarLeftBtn;
	private TextView titleText;
	
	private GridView themeGrid;
	
	/**
	 * Order here is grid order; each name is also the key GlobalDefine.getThemeConfig uses to look
	 * up colors and background.
	 */
	private String themeNames[] = new String[]{"新春", "星空", "皓白", "丰收", "热情", "科技", "神秘", "朴素", "田园" };
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_theme);
		
		initViews();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	public void initViews()
	{
		titleBarLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleBarLeftBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("个性化主题");
		
		themeGrid = (GridView)findViewById(R.id.setting_theme_grid);
		
		ThemeAdapter adapter = new ThemeAdapter();
		themeGrid.setAdapter(adapter);
		themeGrid.setOnItemClickListener(adapter);
	}
	
	/**
	 * Holds a cell's views so a recycled cell can be rebound without repeated findViewById calls.
	 */
	public class ThemeViewHolder
	{
		TextView companyNameText;
		TextView userNameText;
		TextView themeNameText;
		LinearLayout previewRoot;
		CircleAvatar avatar;
	}
	
	/**
	 * Serves as both the grid's adapter and its item-click listener, so positions map to
	 * themeNames the same way in both roles.
	 */
	class ThemeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		
		@Override
		public int getCount()
		{
			return themeNames.length;
		}
		
		@Override
		public Object getItem(int position)
		{
			return themeNames[position];
		}
		
		@Override
		public long getItemId(int position)
		{
			// Position doubles as the id, since themeNames is never reassigned.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			final ThemeViewHolder holder;
			
			// A null convertView means there is no cell to recycle, so one is inflated and its
			// holder stored as the view tag; otherwise the holder is read back from the tag.
			if (convertView == null)
			{
				holder = new ThemeViewHolder();
				
				view = getLayoutInflater().inflate(R.layout.listarray_setting_theme, null);
				
				holder.companyNameText = (TextView)view.findViewById(R.id.listarray_theme_company_name);
				holder.userNameText = (TextView)view.findViewById(R.id.listarray_theme_user_name);
				holder.themeNameText = (TextView)view.findViewById(R.id.listarray_theme_name);
				holder.previewRoot = (LinearLayout)view.findViewById(R.id.listarray_theme_preview_root);
				holder.avatar = (CircleAvatar)view.findViewById(R.id.listarray_theme_avatar);
				
				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (ThemeViewHolder)view.getTag();
			}
			
			String theme = (String)getItem(position);
			// Text color and preview background come from the theme's config, so every cell shows
			// the same user details in a different style.
			GlobalDefine.ThemeConfig config = GlobalDefine.getThemeConfig(theme);
			
			holder.userNameText.setTextColor(config.textColor);
			holder.companyNameText.setTextColor(config.textColor);
			holder.themeNameText.setText(theme);
			
			// Values are read from currentUser at bind time, so a cell shows whoever was current
			// when it was last bound.
			holder.userNameText.setText(currentUser.getNickname());
			
			holder.companyNameText.setText(currentUser.getCom_info().getCompany_name());
			holder.themeNameText.setText(theme);
			
			ImageLoader.getInstance().displayDisk(
					currentUser.getAvatar(), 
					holder.avatar, 
					DefaultBitmaps.getAvatarNull(), imageCache);
			
			holder.previewRoot.setBackgroundResource(config.backgroundRes);
			
			return view;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			String theme = (String)getItem(position);
			
			// Passes the chosen theme name to setTheme, then confirms and finishes after a
			// delay.
			setTheme(theme);
			ResponseUtils.showToast("设置成功", 10);
			IKanApplication.finishActivityDelayed(SettingThemeActivity.this);
		}
	}
	
	/**
	 * Nothing happens on a user change; cells pick up the new user only when the grid rebinds
	 * them.
	 */
	@Override
	public void onCurrentUserChanged(boolean logout)
	{
	}
}
