package com.jalvenix.custom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

/**
 * Loads more when the list reaches its top while an expanded header is shown. The header is a list
 * header view whose inner layout is collapsed to height 0 when hidden.
 */
public class LoadMoreHeader implements AbsListView.OnScrollListener {

	private ListView listView;
	
	private View headerView;		// The "header view" added to the list.
	private RelativeLayout headerLayout; // The child of the "header view"
	private ImageView headerImage; // The header's image view.

	private int scrollState;	 	// The current scroll state.
										// Could be SCROLL_STATE_IDLE,
										// SCROLL_STATE_TOUCH_SCROLL or
										// SCROLL_STATE_FLING.
										
	private OnLoadMoreListener listener;	 // Listener interface for load more.
	private boolean loading = false;			 // True if a load is loading.

	/**
	 * Replaces any scroll listener already set on the list. A later setOnScrollListener on the
	 * list disconnects this class.
	 */
	public LoadMoreHeader(Activity activity, ListView listView, OnLoadMoreListener listener) {
		LayoutInflater inflater = activity.getLayoutInflater();
		this.listView = listView;
		this.listener = listener;
		// Create a view from our layout xml for the header view.
		headerView = inflater.inflate(R.layout.head_loadmore, null);
		// Save the header's image view.
		headerImage = (ImageView) headerView.findViewById(R.id.head_loadmore_img);
		headerLayout = (RelativeLayout) headerView.findViewById(R.id.head_loadmore_root);
		//隐藏头部
		hideHeader();
		// Add our header to the top of the main view.		
		listView.addHeaderView(headerView);
		
		// This class already listens to scroll events.
		listView.setOnScrollListener(this);
		// initial to default values.
		scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}


	/**
	 * The root's layout params must be RelativeLayout.LayoutParams, so the root needs a
	 * RelativeLayout parent.
	 */
	private boolean isHeaderHidden() {
		boolean result = false;
		RelativeLayout.LayoutParams masterHeaderLp = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
		if(masterHeaderLp.height == 0) {
			result = true;
		}
		return result;
	}
	
	private void triggerLoad() {
		showHeader();
		// Without a listener the header collapses immediately.
		if(listener != null) {
			// We have a listener, call it.
			listener.onLoadMore();
		} else {
			// We don't have a listener, just hide the view right now.
			hideHeader();
		}
	}
	
    public interface OnLoadMoreListener {
        public void onLoadMore();
    }
	
	public void showHeader() {
		loading = true;
		// Show the header view.
		RelativeLayout.LayoutParams masterHeaderLp = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
		masterHeaderLp.height = GroupsHelper.dpToPx(60.0f);
		headerLayout.setLayoutParams(masterHeaderLp);

	}

	public void hideHeader() {
		loading = false;
		// Hide the header.
		RelativeLayout.LayoutParams masterHeaderLp = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
		masterHeaderLp.height = 0;
		headerLayout.setLayoutParams(masterHeaderLp);
	}
	
	/**
	 * Leaves the header at 60dp so the next scroll to the top loads again. reload selects the
	 * first item after the headers, moving the header out of view so it does not fire at once.
	 */
	public void finishLoad(boolean reload) {
		loading = false;
		// Keep the header shown so that more can be loaded.
		RelativeLayout.LayoutParams masterHeaderLp = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
		masterHeaderLp.height = GroupsHelper.dpToPx(60.0f);
		headerLayout.setLayoutParams(masterHeaderLp);
		if (reload) {
			listView.setSelectionAfterHeaderView();
		}
	}
	

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The constructor hides the header, so loading can only start after showHeader or
		// finishLoad expand it. loading blocks repeated calls while the listener works.
		if (firstVisibleItem == 0 && !loading && !isHeaderHidden()) {
			// visibleItemCount is 0 before the list is laid out.
			if (visibleItemCount != 0) {
				triggerLoad();
			}
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

}
