/*
 * Puts a full-screen panel over an activity's window that swallows every touch, so the screen
 * beneath cannot be used. show reads the status bar height, pads the panel below it, and sets up
 * its main button according to the current user. An organization manager whose CRM payment check
 * fails is sent to enable the module. A manager who belongs to no group is sent to the sales team,
 * and everyone else gets a chat with the company managers. The title bar button closes the
 * activity.
 */
package com.jalvenix.base;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class CrmLockOverlay {
	private GroupsBaseActivity activity;
	private ViewGroup decorView = null;
	private View overlayView = null;
	private int statusBarHeight = 0; //状态栏高度
	/**
	 * When the activity is hosted inside a parent activity, the overlay goes on the parent's
	 * window so it covers the whole host.
	 */
	public CrmLockOverlay(GroupsBaseActivity activity) {
		this.activity = activity;
		if(this.activity.getParent()!=null) {
			decorView = (ViewGroup)this.activity.getParent().getWindow().getDecorView();
		} else {
			decorView = (ViewGroup)activity.getWindow().getDecorView();
		}
	}
	
	/**
	 * Static, so it can be called without an overlay; it does nothing when there is no current
	 * user.
	 */
	public static void showManagers(Activity activity) {
		//显示负责人列表以便联系
		UserProfile user = UserSession.getCurrentUser();
		ArrayList<String> managers = new ArrayList<String>();

		//负责人列表
		if(user!=null && user.getCom_info().getManagers()!=null){
			managers.addAll(user.getCom_info().getManagers());
		}

		if(user==null) {
			return;
		}
		//把自己放在负责人之后
		managers.remove(user.getId());
		// Removing and then adding the user's own id leaves it exactly once, at the end. For
		// example, managers [m1, u] becomes [m1, u], and [u, m1] also becomes [m1, u].
		managers.add(user.getId());
		// If the user is the only id on the list, no chat opens.
		if(managers.size()>1) {
			ArrayList<GroupInfoContent.GroupUser> members = new ArrayList<GroupInfoContent.GroupUser>();
			for (String id : managers) {
				GroupInfoContent.GroupUser _user = GroupDataService.getInstance().getUserById(id);
				if (_user != null) {
					members.add(_user);
				}
			}
			// Ids that GroupDataService cannot resolve are dropped, so both checks must pass for a
			// chat to open.
			if (members.size() > 1) { //多个负责人可以选择
				GroupLauncher.openChatWith(activity , members);
			}
		}
	}
	
	/**
	 * 通过反射获取状态栏高度，失败时返回0
	 */
	private int getStatusBarHeight() {
		int statusBarHeight = 0;
		try {
			// Reads the resource id from the platform's internal dimen class by reflection, then
			// turns it into pixels with getDimensionPixelSize.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance(); 
			Field field = c.getField("status_bar_height"); 
			int x = Integer.parseInt(field.get(obj).toString()); 
			statusBarHeight = activity.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusBarHeight;
	}
	
	public void show() {
		statusBarHeight = getStatusBarHeight(); 
		overlayView = activity.getLayoutInflater().inflate(R.layout.include_crm_function_disbale , null);
		overlayView.setOnTouchListener(new View.OnTouchListener() { //不允许下层view 获得事件

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// The top padding keeps the panel's content clear of the status bar; if the height lookup
		// fails it is zero.
		overlayView.setPadding(0, statusBarHeight, 0, 0);
		Button buyBtn = (Button) overlayView.findViewById(R.id.contact_manager_btn);
		TextView title1 = (TextView) overlayView.findViewById(R.id.title_1);
		TextView title2 = (TextView) overlayView.findViewById(R.id.title_2);
		UserProfile user = UserSession.getCurrentUser();

		// The checks run in order: the payment check first, then group membership, then the
		// contact-managers fallback.
		if(user.isOrganizationManager() && GroupsHelper.isCrmPaidValid() == false) {
			title1.setText("请开通");
			title2.setText("当前CRM模块未开通，请开通模块继续使用。");
			buyBtn.setText("开通CRM模块");
			buyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
					ActivityLauncher.chooseOrganizationForGroup(activity, 15, "",null);
				}
			});
		}else if(user.isOrganizationManager()  && !GroupDataService.getInstance().hasUserInAnyGroup(user.getId())){
			buyBtn.setText("查看销售团队");
			buyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.finish();
					ActivityLauncher.openCrmOrganization(activity);
				}
			});
		}
		else { //联系负责人
			buyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showManagers(activity);
				}
			});
		}

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); 
		LinearLayout titleBtn = (LinearLayout)overlayView.findViewById(R.id.groups_titlebar_left_btn);
		titleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		// The panel is added on top of the whole decor view at full width and height. Each call to
		// show adds a new panel, and the field keeps only the latest one.
		decorView.addView(overlayView , lp);
	}
}
