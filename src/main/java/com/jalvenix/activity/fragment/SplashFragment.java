/*
 * Shows one of four splash pages chosen by tabId, then sizes parts of it as fractions of the
 * screen. The host binds it through bind, which calls attachHost before onCreateView inflates the
 * page. The top area takes 57% of the screen height, and page 2 also places its bubble, sky and
 * cloud images by screen fractions; e.g. a 2000 px tall screen gives a 1140 px top area and a 1000
 * px cloud.
 */
package com.jalvenix.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class SplashFragment extends TabBaseFragment {
	
	/**
	 * Both page roots are found, but only the top root's height is changed; the other sizes apply
	 * to page 2 alone.
	 */
	private void initSplashLayout(View root) {
		RelativeLayout topRoot = (RelativeLayout) root.findViewById(R.id.top_root);
		RelativeLayout bottomRoot = (RelativeLayout) root.findViewById(R.id.bottom_root);
		int topRootHeight = (int)(0.57 * GroupsHelper.getScreenHeight(activity, 0));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)topRoot.getLayoutParams();
		lp.height = topRootHeight;
		topRoot.setLayoutParams(lp);
		if(tabId == 2){
			ImageView bubbleImg = (ImageView) root.findViewById(R.id.bubble_img);
			lp = (RelativeLayout.LayoutParams)bubbleImg.getLayoutParams();
			lp.topMargin = (int)(0.15 * GroupsHelper.getScreenHeight(activity, 0));
			lp.rightMargin = (int)(0.20 * GroupsHelper.getScreenWidth(activity, 0));
			
			ImageView skyImg = (ImageView) root.findViewById(R.id.sky_img);
			lp = (RelativeLayout.LayoutParams)skyImg.getLayoutParams();
			lp.bottomMargin = (int)(0.23 * GroupsHelper.getScreenHeight(activity, 0));
			skyImg.setLayoutParams(lp);
			
			ImageView cloudImg = (ImageView) root.findViewById(R.id.cloud_img);
			lp = (RelativeLayout.LayoutParams)cloudImg.getLayoutParams();
			lp.height = (int)(0.5 * GroupsHelper.getScreenHeight(activity, 0));
			cloudImg.setLayoutParams(lp);
		}
	}
	
	@Override
	public void bind(GroupsBaseActivity activity, Object data, int type,
			TabPagerAdapter adapter) {
		// The data argument is unused; only the activity, type and adapter go to attachHost.
		super.attachHost(activity, type, adapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// tabId values 0 to 3 map to the four splash layouts in order.
		if(tabId == 0) {
			view = inflater.inflate(R.layout.fragment_init_splash1, null);
		}
		else if(tabId == 1) {
			view = inflater.inflate(R.layout.fragment_init_splash2, null);
		}
		else if(tabId == 2) {
			view = inflater.inflate(R.layout.fragment_init_splash3, null);
		}
		else if(tabId == 3) {
			view = inflater.inflate(R.layout.fragment_init_splash4, null);
		}
		else {
			view = inflater.inflate(0, null);
		}
		initSplashLayout(view);
		return view;
	}

	@Override
	public void refreshData(boolean backgroundReload) {
		
	}
}
