/*
 * A screen hosting a one-page tab pager of AppListFragment, with a SearchFragment cover that can
 * be laid over it. showCoverAnimated runs a slide animation whose callbacks either add the cover
 * or jump its position to the cap. updateCoverPosition fades the cover and reveals its app list
 * once the top reaches basePosition plus 150 dp. The static coverShown flag and the instance
 * coverFragment together guard adding and removing the cover and decide what the back key does.
 * Events reaching the activity are forwarded to the pager's first fragment.
 */
package com.jalvenix.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalvenix.activity.fragment.AppListFragment;
import com.jalvenix.activity.fragment.SearchFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.custom.InscrollableViewPager;
import com.valmedor.www.AppExitHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SmartAppNewActivity extends GroupsBaseActivity{

	private RelativeLayout coverRoot;
	private InscrollableViewPager smartAppPager;
	private TabPagerAdapter pagerAdapter;
	
	private ArrayList<Object> pageClasses;
	
	/**
	 * Computed once in onCreate and passed to every cover slide animation.
	 */
	private float coverRatio = 0.0f;
	public static float coverTargetX;
	public static float coverTargetY;
	
	int basePosition = 50;//dp
	
	/**
	 * Static, so it is shared by every instance. It stops showCover from adding a second fragment
	 * and decides what the back key does, together with this instance's coverFragment.
	 */
	public static boolean coverShown = false;
	
	public SmartAppNewActivity(){
		pageClasses = new ArrayList<Object>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a current user the screen closes before any layout or pager is built.
		if(SessionManager.getCurrentUser() == null){
			finish();
			return;
		}

		// The ratio of the two widths GroupsHelper reports for arguments 40 and 0.
		coverRatio = (float)GroupsHelper.getScreenWidth(this, 40) / (float)GroupsHelper.getScreenWidth(this, 0);
		
		setContentView(R.layout.activity_smart_app_new);
		
		initViews();
		initPager();
	}

	private void initPager(){
		// The pager holds exactly one page, the AppListFragment class, at index 0.
		pageClasses.add(AppListFragment.class);
		
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), smartAppPager);
		pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
			
			@Override
			public TabBaseFragment createFragment(int index) {
				return null;
			}

			@Override
			public void onFragmentInstantiated(TabBaseFragment newFragment, int index) {
				// Binds each instantiated page to this activity and the adapter, with its index.
				newFragment.bind(SmartAppNewActivity.this, null, index, pagerAdapter);
			}

			@Override
			public void onPageSelected(int position) {
				
			}
		});
		// Items are set and page 0 selected before the adapter is attached to the pager.
		pagerAdapter.setPageItems(pageClasses);
		pagerAdapter.selectPage(0);
		
		smartAppPager.setAdapter(pagerAdapter);
		
		smartAppPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves each touch to the pager's own handling.
				return false;
			}
		});
	}
	
	private void initViews(){
		coverRoot = (RelativeLayout) findViewById(R.id.app_cover_root);
		smartAppPager = (InscrollableViewPager) findViewById(R.id.smart_app_page);
	}
	
	public void showCoverAnimated(final int mycaseID,View parentView, View view,boolean hideOrShow){
		GroupsHelper.animateCoverSlide(mycaseID, parentView, view, coverRatio, true, hideOrShow, this, new SmartCoverTabActivity.TabActionListener() {

			@Override
			public void onDismiss() {
				// When the animation is dismissed the cover fragment is added.
				showCover();
			}

			@Override
			public void onConfirm() {
				// Jumping to the cap makes updateCoverPosition show the app list at once.
				updateCoverPosition(GroupsHelper.dpToPx(basePosition+150));
			}
		});
	}
	
	public void showCover(){
		if(coverShown && coverFragment != null){
			return;
		}
		
		coverShown = true;
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		coverFragment = new SearchFragment(this);
		// The cover uses the platform FragmentManager, while the pager pages use the support
		// manager.
		ft.add(R.id.app_cover_root, coverFragment);
		ft.commit();
		
		// The tab bar is hidden while the cover is up, and hideCover shows it again.
		SmartCoverTabActivity.hideTabBar();
	}
	
	private void hideCover(){
		if(coverShown && coverFragment != null){
			SmartCoverTabActivity.showTabBar();

			coverShown = false;
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(coverFragment);
			ft.commit();
			// Clearing the reference lets showCover add a fresh fragment next time.
			coverFragment = null;
		}
	}
	
	SearchFragment coverFragment = null;
	public void updateCoverPosition(float top){
		if(coverFragment == null) {
			return;
		}
		
		if(!coverFragment.isAppListVisible()){
			float realTop = top;
			if(realTop> GroupsHelper.dpToPx(basePosition+150)){
				// Capping at basePosition plus 150 dp keeps both alphas at their top values beyond
				// that point.
				realTop = GroupsHelper.dpToPx(basePosition+150);
			}
			// If dpToPx scales linearly, at the cap a third of the 150 dp span cancels the 50 dp
			// offset, so the title alpha comes out near 0.
			coverFragment.setSearchTitleAlpha((int) ((realTop-GroupsHelper.dpToPx(basePosition))/3)-GroupsHelper.dpToPx(50));
			// Maps the offset linearly to 175 through 255. For example, a top of 125 dp gives
			// (75/150)*80+175 = 215, and a top of 50 dp gives 175.
			int alpha = (int) (((realTop - GroupsHelper.dpToPx(basePosition)) / GroupsHelper.dpToPx(150)) * 80.0f + 175.0f);
			if(alpha > 255){
				alpha = 255;
			}
			if(alpha < 0){
				alpha = 0;
			}
			coverFragment.setBackgroundAlpha(alpha);
		}
		// Uses the uncapped top, so any value at or past the cap reveals the app list, and only
		// once.
		if(top >= GroupsHelper.dpToPx(basePosition+150) ){
			if(!coverFragment.isAppListVisible()){
				coverFragment.showAppList();
			}
		}
	}
	
	@Override
	public void handleEvent(int type, Object data) {
		super.handleEvent(type, data);
		
		// getFragment may return null before page 0 exists, so the event is then dropped for the
		// page.
		AppListFragment s1_ = (AppListFragment) pagerAdapter.getFragment(0);
		if(s1_ != null){
			s1_.onRefreshEvent(type, data);
		}
	}

	@Override
	public void onCurrentUserChanged(boolean forceLoad) {
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	/*
	 * 手机back键操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(coverShown && coverFragment != null){
				hideCover();
			}else{
				AppExitHelper.logout(this);
			}
			// The back key is always consumed: it closes the cover if one is up, and otherwise
			// logs out.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
