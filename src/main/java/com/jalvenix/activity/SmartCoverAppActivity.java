/*
 * Hosts a one-page ViewPager whose only page is an ApplicationGridFragment, built through
 * TabPagerAdapter and bound to this activity when the adapter instantiates it. Events from the
 * base class, raw touches and the back key are all offered to that fragment first. onCreate closes
 * the activity at once when UserSession has no current user; otherwise it inflates the layout,
 * builds the pager and may show a guide. A back press that the fragment does not consume logs the
 * user out through AppExitHelper rather than simply finishing.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.jalvenix.activity.fragment.ApplicationGridFragment;
import com.jalvenix.activity.fragment.TabBaseFragment;
import com.jalvenix.base.GuideHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.valmedor.www.AppExitHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class SmartCoverAppActivity extends GroupsBaseActivity
{

    public static final String TAG = "SmartCoverActivity"; 
     
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
 
    /**
     * Page items handed to the adapter; the index in this list is the page position, so
     * ApplicationGridFragment, added first, is page 0.
     */
    private ArrayList<Object> fragmentClasses = new ArrayList<Object>();
    
    /**
     * Optional hook; when non-null it is called after the grid fragment has seen an event with
     * action 10.
     */
    RefreshListener refreshListener = null;
    
    public interface RefreshListener
    {
        public abstract void onRefresh();
    }
    
    /**
     * Needs viewPager to be assigned already, so onCreate calls it only after findViewById; page
     * items are set and page 0 selected before the adapter is attached to the pager.
     */
    private void setupPager()
    {
        fragmentClasses.add(ApplicationGridFragment.class);   
        
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), viewPager);
        pagerAdapter.setFragmentFactory(new TabPagerAdapter.TabFragmentFactory() {
            
            @Override
            public void onPageSelected(int position) {}
            
            @Override
            public TabBaseFragment createFragment(int position) { return null; }
            
            @Override
            public void onFragmentInstantiated(final TabBaseFragment fragment, final int position) {
                // Each fragment is bound with this activity, its page position and the adapter as
                // it is instantiated.
                fragment.bind(SmartCoverAppActivity.this, null, position, pagerAdapter);
            }
        });
        
        pagerAdapter.setPageItems(fragmentClasses);
        pagerAdapter.selectPage(0);
        viewPager.setAdapter(pagerAdapter);
        
        // Returning false leaves the touch unconsumed, so the pager still handles swipes itself.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });

    }
    
    @Override
    public void onTitleChanged(String ecopyTag)
    {
        pagerAdapter.notifyFragments(ecopyTag);
    }
    
    @Override
    public boolean shouldIgnoreEvent(Object obj) {
        return super.shouldIgnoreEvent(obj);
    }
    
    @Override
    public void onCurrentUserChanged(boolean clearUserCache)
    {
    }
    
    public boolean isExtraBackHandled()
    {
        return false;
    }
    
    @Override
    public void handleEvent(int action, Object obj) {
        
        // The base class runs first; the fragment at index 0 is then refreshed even when it is not
        // the current page, and is skipped while it is still null because it has not been created
        // yet.
        super.handleEvent(action, obj);
        
        ApplicationGridFragment fragment = (ApplicationGridFragment) pagerAdapter.getFragment(0);

        if (fragment != null) {
            fragment.onRefreshEvent(action, obj);
        }
        
        if (action == 10 && refreshListener != null)
        {
            refreshListener.onRefresh();
        }
    }
    
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // The grid fragment gets first chance at every touch; if it consumes the touch, the normal
        // dispatch is skipped. The null check covers touches that arrive before setupPager has
        // run.
        if (pagerAdapter != null && pagerAdapter.getCurrentFragment() instanceof ApplicationGridFragment) {
            if (((ApplicationGridFragment)pagerAdapter.getCurrentFragment()).dispatchTouch(event)) {
                return true;
            }
        }

        return super.dispatchTouchEvent(event);
    }
    
    /**
     * Returns whatever dismissFolderPopup reports, so true means the fragment's folder popup used
     * up the back press.
     */
    public boolean handleFragmentBack()
    {
        ApplicationGridFragment fragment = (ApplicationGridFragment) pagerAdapter.getCurrentFragment();

        if (fragment != null) {
            return fragment.dismissFolderPopup();
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) 
    {
        super.onCreate(bundle);
        if (UserSession.getCurrentUser() == null)
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_smart_cover_app);
        viewPager = (ViewPager)findViewById(R.id.smart_cover_page);
        setupPager();
        
        GuideHelper.maybeShowGuide(this, null);
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
		    // Order of back handling: the fragment's popup first, then the extra hook (always
		    // false here), then logout.
		    if (handleFragmentBack())
		    {
		        return true;
		    }
		    
		    if (isExtraBackHandled())
		    {
		        return true;
		    }
		    
			// The key is consumed after logout, so the default back behaviour never runs.
			AppExitHelper.logout(this);
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Closes any open folder popup when the activity leaves the foreground; the returned flag
        // is ignored.
        handleFragmentBack();
    }
}
