/*
 * Shows the tutorial list, fetched in the background from GroupApi into guideList, and lets each
 * downloadable guide be fetched through DownloadManager2 and opened in GuideDetailActivity. String
 * entries in the list open the guide bundled in assets. GuideContent entries open the downloaded
 * copy once its cache path exists, and show a download button or a progress wheel until then.
 * Download callbacks reach this activity as a DownloadManager2 listener, registered in
 * onCurrentUserChanged and removed in onPause. updateDownloadProgress finds the matching item and,
 * through the adapter's put/findKey pairing, the row holder currently showing it.
 */
package com.jalvenix.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.GuideListContent;
import com.jalvenix.content.GuideListContent.GuideContent;
import com.jalvenix.custom.KeyedMapAdapter;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.custom.ProgressWheel;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.threadmission.DownloadManager2;
import com.valmedor.threadmission.DownloadManager2.DownloadListener;
import com.valmedor.threadmission.DownloadManager2.DownloadTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class GuideListActivity extends GroupsBaseActivity implements DownloadListener{
	
	private ListView listView;
	private GuideAdapter adapter;
	/**
	 * Mixed element types: String and GuideContent, and getView and onItemClick branch on which
	 * one they get.
	 */
	private ArrayList<Object> guideList = new ArrayList<Object>();
	private LoadingView loadingView;
	private LinearLayout titleLeftButton;
	private TextView titleText;
	
	/**
	 * Switches a row from its download button to the wheel. It does nothing when the row's holder
	 * or the task is missing, as when the item has scrolled out of view.
	 */
	private void showDownloadProgress(GuideAdapter.ViewHolder holder,DownloadTask downTask){
		if(holder ==null || downTask ==null ){
			return;
		}
		holder.downloadButton.setVisibility(View.INVISIBLE);
		holder.progressWheel.setVisibility(View.VISIBLE);
		try {
			// With the waiting flag set the wheel shows 0 and the waiting text; otherwise it shows
			// the percentage.
			if(downTask.waiting){
				holder.progressWheel.setProgress(0);
				holder.progressWheel.setText("等待");
			}else{
				// The long math avoids int overflow. 512 of 2048 bytes gives 25%, and 25 * 3.6 =
				// 90 degrees of the 360-degree wheel. An unknown total (0, or -1 when the server
				// sends no length) shows 0%.
				int progress = downTask.total > 0 ? (int)(downTask.downloaded * 100L /downTask.total) : 0;
				holder.progressWheel.setProgress((int)(progress * 3.6f));
				holder.progressWheel.setText(progress + "%");
				// At 100% the right side is hidden, matching how getView draws an already
				// downloaded row.
				if(progress >= 100){
					holder.progressWheel.setVisibility(View.INVISIBLE);
					holder.rightRoot.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Fetches the list off the main thread. Results are appended to guideList only in
	 * onPostExecute, on the main thread, after GroupsHelper.checkResponse accepts the response.
	 */
	public class LoadGuideListTask extends AsyncTask<Void, Void, Void>
	{
		private GuideListContent content;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			content = GroupApi.getGuideList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			if(GroupsHelper.checkResponse(content, GuideListActivity.this, false))
			{
				guideList.addAll(content.getData());
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_list);
		// When set, the bundled asset guide opens right away while the list still loads behind it.
		boolean goDefaultDetail = getIntent().getBooleanExtra("INTENT_GUIDE_GO_DEFAULT_KEY", false);
		initViews();
		new LoadGuideListTask().executeOnExecutor(NetTask.executor);
		if(goDefaultDetail){
			ActivityLauncher.openGuideDetail(this, "guide_1/", true);
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops progress callbacks while the activity isn't in front. The listener is added back
		// only in onCurrentUserChanged.
		DownloadManager2.removeListener(this);
	}

	@Override
	public void onCurrentUserChanged(boolean isAnonymous) {
		DownloadManager2.addListener(this);
	}
	
	public void initViews()
	{
		listView = (ListView)this.findViewById(R.id.guide_list);
		adapter = new GuideAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
		loadingView = (LoadingView)this.findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.GONE);
		titleLeftButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton = (LinearLayout)this.findViewById(R.id.groups_titlebar_left_btn);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GuideListActivity.this.finish();
				
			}
		});
		titleText = (TextView)this.findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("新手教程");
	}
	
	@Override
	public void onProgress(DownloadTask task) 
	{
		adapter.updateDownloadProgress(task);
	}
	
	@Override
	public void onDownloadSuccess(String url) 
	{
	}

	/**
	 * Redraws every row so getView re-checks the cached file and the manager's task for the failed
	 * download.
	 */
	@Override
	public void onDownloadFailed(String url) 
	{
		adapter.notifyDataSetChanged();
	}

	/**
	 * Adapter and click handler for guideList.
	 */
	public class GuideAdapter extends KeyedMapAdapter implements AdapterView.OnItemClickListener
	{
		public class ViewHolder
		{
			TextView titleView;
			Button downloadButton;
			RelativeLayout rightRoot;
			ProgressWheel progressWheel;
		}

		@Override
		public int getCount() 
		{
			return guideList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return guideList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.guide_listarray, null);
				holder = new ViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.guide_name);
				holder.downloadButton = (Button)convertView.findViewById(R.id.guide_download_btn);
				holder.rightRoot =(RelativeLayout)convertView.findViewById(R.id.guide_right_root);
				holder.progressWheel = (ProgressWheel) convertView.findViewById(R.id.guide_progress_bar);
				holder.progressWheel.setVisibility(View.INVISIBLE);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			Object obj = this.getItem(position);
			// Row holders are recycled, so each bind records the holder with its current item.
			// updateDownloadProgress later passes that item to findKey to get back the ViewHolder.
			this.put(holder, obj);
			
			if(obj instanceof String)
			{
				String content = (String)getItem(position);
				holder.titleView.setText(content);
				holder.downloadButton.setVisibility(View.INVISIBLE);
				holder.progressWheel.setVisibility(View.INVISIBLE);
				holder.rightRoot.setVisibility(View.GONE);
			}
			else if(obj instanceof GuideContent)
			{
				final GuideContent content = (GuideContent)getItem(position);
				holder.titleView.setText(content.getTitle());
				// A guide counts as downloaded when the cache path built from its download URL
				// exists.
				String filePath = GroupsHelper.buildCachePath(content.getAndroid());
				File file = new File(filePath);
				if(file.exists())
				{
					holder.downloadButton.setVisibility(View.INVISIBLE);
					holder.progressWheel.setVisibility(View.INVISIBLE);
					holder.rightRoot.setVisibility(View.GONE);
				}
				else
				{
					holder.rightRoot.setVisibility(View.VISIBLE);
					final ViewHolder h = holder;
					// A task already known to the manager, for example one started before this row
					// was redrawn, shows its progress instead of the button.
					final DownloadTask task = DownloadManager2.findTask(content.getAndroid());
					if(task == null)
					{
						holder.downloadButton.setVisibility(View.VISIBLE);
						holder.progressWheel.setVisibility(View.INVISIBLE);
						holder.downloadButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								h.downloadButton.setVisibility(View.INVISIBLE);
								h.progressWheel.setVisibility(View.VISIBLE);
								h.progressWheel.setProgress(0);
								File dir = new File(GlobalDefine.fileDir);
								File file = new File(GroupsHelper.buildCachePath(content.getAndroid()));
								// The click switches the row to a 0% wheel at once. Later progress
								// arrives through onProgress.
								DownloadManager2.startDownload(content.getAndroid(), file, dir,true);
							}
						});
					}
					else
					{
						holder.downloadButton.setVisibility(View.INVISIBLE);
						showDownloadProgress(holder, task);
					}
				}
				
			}
			return convertView;
		}
		
		/**
		 * Called for each progress event. It does a linear search of guideList for the
		 * GuideContent whose download URL equals the task's URL and redraws that row's wheel.
		 */
		public void updateDownloadProgress(DownloadTask downTask)
		{
			GuideContent content1 = null;
			Object con = null;
			Iterator<Object> iterator = guideList.iterator();
			while(iterator.hasNext()){
				con = iterator.next();
				if(!(con instanceof GuideContent)){
					continue;
				}
				content1 = (GuideContent)con;
				if(content1.getAndroid().equals(downTask.url)){
					break;
				}
				// no match so far; stays null if the loop ends without one
				content1 = null;
			}
			
			if(content1 !=null){
				ViewHolder holder = (ViewHolder)findKey(content1);
				showDownloadProgress(holder, downTask);
			}
			
			
			
		}
		
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			Object obj = this.getItem(position);
			if(obj instanceof String){
				ActivityLauncher.openGuideDetail(GuideListActivity.this, "guide_1/", true);
			}
			else if(obj instanceof GuideContent)
			{
				GuideContent content = (GuideContent)obj;
				// The trailing slash is needed because the detail screen appends "profile.txt"
				// directly to this path. A guide that isn't downloaded yet ignores the tap.
				String filePath = GroupsHelper.buildCachePath(content.getAndroid())+"/";
				File file = new File(filePath);
				if(file.exists())
				{
					ActivityLauncher.openGuideDetail(GuideListActivity.this, filePath, false);
				}
			}
		}
		
	}

}
