/*
 * Drives a list footer through three states: idle collapses it to zero height with dividers off
 * and a no-op click listener so taps on it do nothing, loading shows the progress image at 50 dp
 * with no click handler, and load-more shows a prompt text at 50 dp that calls the caller's
 * listener. The constructor adds the footer to the list and starts it idle.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.R;

public class LoadMoreFooter {
	private View footerView;
	private ListView listView;
	private View.OnClickListener clickListener;
	private RelativeLayout rootLayout = null;
	private TextView textView = null;
	private ImageView imageView = null;

	public LoadMoreFooter(Activity activity, ListView listView,
			View.OnClickListener clickListener) {
		LayoutInflater inflater = activity.getLayoutInflater();
		this.listView = listView;
		this.clickListener = clickListener;
		footerView = inflater.inflate(R.layout.list_loadmore, null);
		imageView = (ImageView) footerView
				.findViewById(R.id.woniu_list_load_img);
		textView = (TextView) footerView.findViewById(R.id.woniu_list_load_text);
		rootLayout = (RelativeLayout) footerView.findViewById(R.id.woniu_list_loadmore_root);
		listView.addFooterView(footerView);
		showIdle();
	}
	
	public void setTextColor(int color){
		textView.setTextColor(color);
	}

	public void showLoading() {
		textView.setVisibility(View.INVISIBLE);
		// With the listener cleared, taps on the footer cannot start another load while one is
		// running.
		rootLayout.setOnClickListener(null);
		imageView.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
		lp.height = GroupsHelper.dpToPx(50);
		rootLayout.setLayoutParams(lp);
		listView.setFooterDividersEnabled(true);
	}

	public void showIdle() {
		imageView.setVisibility(View.INVISIBLE);
		textView.setText("");
		textView.setVisibility(View.VISIBLE);
		rootLayout.setOnClickListener(new GroupsHelper.NoopClickListener());
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
		// Height 0 hides the footer while it stays attached to the list, so later states never
		// have to add it again.
		lp.height = 0;
		rootLayout.setLayoutParams(lp);
		listView.setFooterDividersEnabled(false);
	}

	public void showLoadMore() {
		textView.setText("点击加载更多");
		textView.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();
		lp.height = GroupsHelper.dpToPx(50);
		rootLayout.setLayoutParams(lp);
		rootLayout.setOnClickListener(clickListener);
		imageView.setVisibility(View.INVISIBLE);
		listView.setFooterDividersEnabled(true);
	}
}
