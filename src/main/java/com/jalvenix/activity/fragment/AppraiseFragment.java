/*
 * Shows a group's six appraisal rankings: most and fewest completions, highest and lowest score,
 * and largest and smallest progress. Each ranking is drawn from its first listed member's avatar,
 * a name line and a value. The host calls bind with the GroupInfo. onResume stores the current
 * user and calls refreshData when this tab holds the activity's pending request. refreshData
 * re-renders any cached analyse, then starts AnalyseLoadTask only when nothing is cached and no
 * load is running. The task fetches on NetTask.executor, stores the wrapper in analyse and calls
 * renderRankings, whose avatar clicks lead to showMembers.
 */
package com.jalvenix.activity.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.TabPagerAdapter;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.AnalyseTopList;
import com.jalvenix.content.AnalyseTopList.AnalyseTopWrapper;
import com.jalvenix.content.GroupInfoContent.GroupInfo;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.UserProfile;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.MultipleUserDialog;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.util.ArrayList;

public class AppraiseFragment extends TabBaseFragment{
	
	/**
	 * Visible only while AnalyseLoadTask runs; the task hides it again when it finishes, whatever
	 * the response was.
	 */
	private LoadingView loadingView;
	/**
	 * Holds all six ranking blocks; it starts invisible in bindViews and becomes visible once data
	 * renders or a load ends.
	 */
	private LinearLayout topRoot;

	
	/**
	 * Each ranking uses an avatar, a name line and a value line; all eighteen views are assigned
	 * in bindViews and filled by renderRankings.
	 */
	private CircleAvatar	completeMaxAvatar;	//完成数最多
	private TextView completeMaxName;
	private TextView completeMaxNum;
	private CircleAvatar	completeMinAvatar;	//完成数最少
	private TextView completeMinName;
	private TextView completeMinNum;
	private CircleAvatar	scoreMaxAvatar;	//评分最高
	private TextView scoreMaxName;
	private TextView scoreMaxNum;
	private CircleAvatar	scoreMinAvatar;	//评分最低
	private TextView scoreMinName;
	private TextView scoreMinNum;
	private CircleAvatar	improveMaxAvatar;	//进步最大
	private TextView improveMaxName;
	private TextView improveMaxNum;
	private CircleAvatar	improveMinAvatar;	//进步最小
	private TextView improveMinName;
	private TextView improveMinNum;
	
	private LayoutInflater inflater = null;
	/**
	 * Read from UserSession in onResume; AnalyseLoadTask needs its id and token, so a load must
	 * start after onResume has set it, as the call to refreshData from onResume does.
	 */
	private UserProfile profile = null;
	private GroupInfo group = null;
	/**
	 * Latest successful ranking data; it stays null until a load succeeds, and while it is
	 * non-null refreshData starts no new load.
	 */
	private AnalyseTopWrapper analyse = null;
	/**
	 * The running load, or null; it blocks a second concurrent load and is cleared in
	 * onPostExecute.
	 */
	private AnalyseLoadTask loadTask = null;
	@Override
	public void bind(GroupsBaseActivity activity, Object items, int position,
			TabPagerAdapter adapter) {
		super.attachHost(activity, position, adapter);
		// items must be a GroupInfo, or the cast throws ClassCastException.
		group = (GroupInfo) items;
	}
	@Override
	public void refreshData(boolean forceReload) {
		// Rendering before loading lets cached rankings appear at once; with analyse still null it
		// returns without touching any view.
		renderRankings();//先渲染缓存
		// A forced reload only re-renders the cache here; a load starts only on a normal refresh
		// with no cached data and no load in flight.
		if(!forceReload)
		{
			if(loadTask==null && analyse ==null)
			{
				loadTask = new AnalyseLoadTask();
				loadTask.executeOnExecutor(NetTask.executor);
			}			
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater
				.inflate(R.layout.page_group_appraise_focus, container, false);
		bindViews(view);
		return view;
	}
	/**
	 * 绑定控件
	 * @param view
	 */
	private void bindViews(View view) {
		completeMaxAvatar = (CircleAvatar) view.findViewById(R.id.complete_max_avatar);
		completeMaxName = (TextView) view.findViewById(R.id.complete_max_name);
		completeMaxNum= (TextView) view.findViewById(R.id.complete_max_num);
		completeMinAvatar = (CircleAvatar) view.findViewById(R.id.complete_min_avatar);
		completeMinName = (TextView) view.findViewById(R.id.complete_min_name);
		completeMinNum= (TextView) view.findViewById(R.id.complete_min_num);
		
		scoreMaxAvatar = (CircleAvatar) view.findViewById(R.id.score_max_avatar);
		scoreMaxName = (TextView) view.findViewById(R.id.score_max_name);
		scoreMaxNum= (TextView) view.findViewById(R.id.score_max_num);
		scoreMinAvatar = (CircleAvatar) view.findViewById(R.id.score_min_avatar);
		scoreMinName = (TextView) view.findViewById(R.id.score_min_name);
		scoreMinNum= (TextView) view.findViewById(R.id.score_min_num);
		
		improveMaxAvatar = (CircleAvatar) view.findViewById(R.id.improve_max_avatar);
		improveMaxName = (TextView) view.findViewById(R.id.improve_max_name);
		improveMaxNum= (TextView) view.findViewById(R.id.improve_max_num);
		improveMinAvatar = (CircleAvatar) view.findViewById(R.id.improve_min_avatar);
		improveMinName = (TextView) view.findViewById(R.id.improve_min_name);
		improveMinNum= (TextView) view.findViewById(R.id.improve_min_num);
		
		loadingView = (LoadingView) view.findViewById(R.id.wait_loading);
		topRoot = (LinearLayout) view.findViewById(R.id.top_root);
		// Kept hidden until a render or a finished load, so the empty layout never shows under the
		// loading view.
		topRoot.setVisibility(View.INVISIBLE);

	}
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onPause() {
		
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		profile = UserSession.getCurrentUser();
		// Only the tab that matches the activity's pending request loads; the request is cleared
		// first so it triggers a single refresh.
		if(activity.getPendingRequest() == tabId){
			activity.clearPendingRequest();
			refreshData(false);
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	/**
	 * 加载分析数据
	 *
	 */
	public class AnalyseLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written on the worker thread in doInBackground and read in onPostExecute, which
		 * AsyncTask runs on the main thread after the background step.
		 */
		AnalyseTopList topList;
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and uses profile from onResume and group from bind, so both
			// must be set before the task starts.
			topList = GroupApi.fetchGroupTopList(profile.getId(), profile.getToken(), group.getGroup_id() );
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Cleared first, so refreshData may start another load if this one yields no data.
			loadTask = null;
			loadingView.setVisibility(View.INVISIBLE);
			// The rankings area is shown even when the response fails, leaving each block with
			// what the layout or an earlier render put there.
			topRoot.setVisibility(View.VISIBLE);
			// analyse is replaced only when checkResponse accepts the result and it carries data;
			// a failed fetch keeps any earlier rankings.
			if(GroupsHelper.checkResponse(topList, activity, false) && topList.getData()!=null)
			{
				analyse = topList.getData();
				renderRankings();
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {			
			loadingView.setVisibility(View.VISIBLE);
			topRoot.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
		
	}
	
	/**
	 * 显示排行榜数据
	 */
	public void renderRankings()
	{
		// No data yet, so the layout stays as bindViews left it.
		if(analyse == null)	return;
		topRoot.setVisibility(View.VISIBLE);
		
		//榜单
		if(analyse.getTop_complete_count()!=null && analyse.getTop_complete_count().getUids()!=null && !analyse.getTop_complete_count().getUids().isEmpty())
		{
			GroupUser user = GroupDataService.getInstance().findGroupUser(group.getGroup_id(), analyse.getTop_complete_count().getUids().get(0));
			// If the first uid is not a known member of the group, the block is left as it was,
			// with no avatar, name, value or click handler set.
			if(user!=null)
			{
				ImageLoader.getInstance().displayDisk(user.getAvatar(), completeMaxAvatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
				int len = analyse.getTop_complete_count().getUids().size();
				// With several members tied, the name line adds the count: a first nickname N with
				// three uids reads "N 等3人", while one uid shows just the nickname.
				if(len>1)
					completeMaxName.setText(user.getNickname() + " 等"+len+"人");
				else
					completeMaxName.setText(user.getNickname());
				// The listener reads analyse when clicked, not when rendered, so after a later
				// load it shows the newer members and value.
				completeMaxAvatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showMembers(analyse.getTop_complete_count().getUids(), analyse.getTop_complete_count().getComplete_count());
					}
				});
				// getComplete_count yields a String (showMembers takes it as one), so setText
				// shows it as text rather than as a resource id.
				completeMaxNum.setText(analyse.getTop_complete_count().getComplete_count());
			}			
		}
		else
		{
			completeMaxAvatar.setVisibility(View.INVISIBLE);
			completeMaxName.setVisibility(View.INVISIBLE);
			completeMaxNum.setVisibility(View.INVISIBLE);			
		}
		
		// The five remaining blocks repeat this pattern with their own list and value getter:
		// fewest completions here, then top and bottom score, then top and bottom progress.
		if(analyse.getDown_complete_count()!=null && analyse.getDown_complete_count().getUids()!=null && !analyse.getDown_complete_count().getUids().isEmpty())
		{
			GroupUser user = GroupDataService.getInstance().findGroupUser(group.getGroup_id(), analyse.getDown_complete_count().getUids().get(0));
			if(user!=null)
			{
				ImageLoader.getInstance().displayDisk(user.getAvatar(), completeMinAvatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
				int len = analyse.getDown_complete_count().getUids().size();
				if(len>1)
					completeMinName.setText(user.getNickname() + " 等"+len+"人");
				else
					completeMinName.setText(user.getNickname());
				completeMinAvatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showMembers(analyse.getDown_complete_count().getUids(), analyse.getDown_complete_count().getComplete_count());
						
					}
				});
				completeMinNum.setText(analyse.getDown_complete_count().getComplete_count());
			}
			
		}
		else
		{
			completeMinAvatar.setVisibility(View.INVISIBLE);
			completeMinName.setVisibility(View.INVISIBLE);
			completeMinNum.setVisibility(View.INVISIBLE);			
		}
		
		//评分
		if(analyse.getTop_score()!=null && analyse.getTop_score().getUids()!=null && !analyse.getTop_score().getUids().isEmpty())
		{
			GroupUser user = GroupDataService.getInstance().findGroupUser(group.getGroup_id(), analyse.getTop_score().getUids().get(0));
			if(user!=null)
			{
				ImageLoader.getInstance().displayDisk(user.getAvatar(), scoreMaxAvatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
				int len = analyse.getTop_score().getUids().size();
				if(len>1)
					scoreMaxName.setText(user.getNickname() + " 等"+len+"人");
				else
					scoreMaxName.setText(user.getNickname());
				scoreMaxAvatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showMembers(analyse.getTop_score().getUids(), analyse.getTop_score().getScore());
					}
				});
				scoreMaxNum.setText(analyse.getTop_score().getScore());
			}			
		}
		else
		{
			scoreMaxAvatar.setVisibility(View.INVISIBLE);
			scoreMaxName.setVisibility(View.INVISIBLE);
			scoreMaxNum.setVisibility(View.INVISIBLE);			
		}
		
		if(analyse.getDown_score()!=null && analyse.getDown_score().getUids()!=null && !analyse.getDown_score().getUids().isEmpty())
		{
			GroupUser user = GroupDataService.getInstance().findGroupUser(group.getGroup_id(), analyse.getDown_score().getUids().get(0));
			if(user!=null)
			{
				ImageLoader.getInstance().displayDisk(user.getAvatar(), scoreMinAvatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
				int len = analyse.getDown_score().getUids().size();
				if(len>1)
					scoreMinName.setText(user.getNickname() + " 等"+len+"人");
				else
					scoreMinName.setText(user.getNickname());
				scoreMinAvatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showMembers(analyse.getDown_score().getUids(), analyse.getDown_score().getScore());
					}
				});
				scoreMinNum.setText(analyse.getDown_score().getScore());
			}
			
		}
		else
		{
			scoreMinAvatar.setVisibility(View.INVISIBLE);
			scoreMinName.setVisibility(View.INVISIBLE);
			scoreMinNum.setVisibility(View.INVISIBLE);			
		}
		
		//进步榜
		if(analyse.getTop_progress()!=null && analyse.getTop_progress().getUids()!=null && !analyse.getTop_progress().getUids().isEmpty())
		{
			GroupUser user = GroupDataService.getInstance().findGroupUser(group.getGroup_id(), analyse.getTop_progress().getUids().get(0));
			if(user!=null)
			{
				ImageLoader.getInstance().displayDisk(user.getAvatar(), improveMaxAvatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
				int len = analyse.getTop_progress().getUids().size();
				if(len>1)
					improveMaxName.setText(user.getNickname() + " 等"+len+"人");
				else
					improveMaxName.setText(user.getNickname());
				improveMaxAvatar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showMembers(analyse.getTop_progress().getUids(), analyse.getTop_progress().getProgress());
					}
				});
				improveMaxNum.setText(analyse.getTop_progress().getProgress());
			}			
		}
		else
		{
			improveMaxAvatar.setVisibility(View.INVISIBLE);
			improveMaxName.setVisibility(View.INVISIBLE);
			improveMaxNum.setVisibility(View.INVISIBLE);			
		}
		
		if(analyse.getDown_progress()!=null && analyse.getDown_progress().getUids()!=null && !analyse.getDown_progress().getUids().isEmpty())
		{
			GroupUser user = GroupDataService.getInstance().findGroupUser(group.getGroup_id(), analyse.getDown_progress().getUids().get(0));
			if(user!=null)
			{
				ImageLoader.getInstance().displayDisk(user.getAvatar(), improveMinAvatar, DefaultBitmaps.getAvatarNull(), activity.imageCache);
				int len = analyse.getDown_progress().getUids().size();
				if(len>1)
					improveMinName.setText(user.getNickname() + " 等"+len+"人");
				else
					improveMinName.setText(user.getNickname());
				improveMinAvatar.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						showMembers(analyse.getDown_progress().getUids(), analyse.getDown_progress().getProgress());
					}
				});
				improveMinNum.setText(analyse.getDown_progress().getProgress());
			}
			
		}
		else
		{
			improveMinAvatar.setVisibility(View.INVISIBLE);
			improveMinName.setVisibility(View.INVISIBLE);
			improveMinNum.setVisibility(View.INVISIBLE);			
		}
	}
	/**
	 * 弹出成员列表
	 * @param uids
	 */
	public void showMembers(ArrayList<String> uids, String value)
	{
		// A single member opens that member's appraisal screen directly, and two or more open
		// MultipleUserDialog with the group id, the ranking value and all uids. renderRankings
		// attaches clicks only for non-empty lists, so uids is never empty here.
		if(uids.size() == 1)
		{
			ActivityLauncher.openGroupOneUserAppraise(activity, uids.get(0), group.getGroup_id());
		}
		else
		{
			MultipleUserDialog dialog = new MultipleUserDialog(activity,group.getGroup_id(), value, uids);
			dialog.show();
		}
	}
}
