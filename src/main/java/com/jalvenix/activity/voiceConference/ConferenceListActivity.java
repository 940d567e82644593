/*
 * Sets up the phone conference list screen. It inflates the layout, binds a SwipeListView to an
 * adapter that starts with an empty list, attaches a LoadMoreFooter to that list, and wires the
 * title bar. The back button finishes the activity, and the title texts are set in code rather
 * than taken from the layout.
 */
package com.jalvenix.activity.voiceConference;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.SwipeListView;
import com.jalvenix.base.adapter.ConferenceListAdapter;
import com.jalvenix.custom.LoadMoreFooter;
import com.jalvenix.custom.LoadingView;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

/**
 * 电话会议列表
 */
public class ConferenceListActivity extends GroupsBaseActivity {

	/**
	 * Found in initViews from the layout's wait_loading view; holds the reference to the loading
	 * and failure indicator.
	 */
	private LoadingView loadingView;
	
	private ConferenceListAdapter conferenceAdapter;
	private LoadMoreFooter footerHelper;
	private SwipeListView conferenceList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conference_list);

		initViews();
	}
	
	/**
	 * 控件初始化
	 */
	private void initViews(){
		//创建listView 
		conferenceList = (SwipeListView) findViewById(R.id.conference_list);
		
		// The adapter starts with no conferences and also receives the list itself.
		conferenceAdapter = new ConferenceListAdapter(ConferenceListActivity.this, new ArrayList<Object>(), conferenceList);
		
		// The footer helper is given the same SwipeListView that the adapter is attached to below,
		// so both work on one list.
		footerHelper = new LoadMoreFooter(ConferenceListActivity.this, conferenceList, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		conferenceList.setAdapter(conferenceAdapter);

		/*创建loading和失败提示*/
		loadingView = (LoadingView)findViewById(R.id.wait_loading);
		
        //设置左边返回
        LinearLayout imageViewBack = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        // Finishing this activity pops it off the back stack, so the user returns to whichever
        // screen started it.
        imageViewBack.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                //返回到前一个ACTIVITY
            	ConferenceListActivity.this.finish();
            }
        });
        LinearLayout rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        
        //title
        ((TextView)findViewById(R.id.groups_titlebar_left_text)).setText("电话会议");
        ((TextView)findViewById(R.id.groups_titlebar_right_text)).setText("发起新会议");
	}
	
	/**
	 * User changes are ignored here; the list keeps whatever it already shows.
	 */
	@Override
	public void onCurrentUserChanged(boolean reloaded) {
	}
}
