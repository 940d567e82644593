/*
 * Shows one CRM work record fetched by id. onCreate reads the record id and a comment flag from
 * the launching intent, loadRecordDetail fetches the record with TargetIdQueryTask, and bindRecord
 * fills the header, the task or sales-opportunity block, attachments, likes and comment count from
 * the shared record field. Likes go through VisibilityQueryTask and deletion through
 * DeleteRecordTask, and each changes local state only after the response passes checkResponse. A
 * CommentChatPanel opens over topRoot on demand and receives incoming comment notices while it
 * exists; otherwise shouldIgnoreEvent appends them to the record. On leaving, setResultData hands
 * the updated likes and comment count back to the caller, and the activity forwards MapView
 * lifecycle calls.
 */
package com.jalvenix.activity.crm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.CommentChatPanel;
import com.jalvenix.base.DefaultBitmaps;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.VoiceMessageController;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CustomerCommentsItemContent;
import com.jalvenix.content.CustomerListContent;
import com.jalvenix.content.GroupChatContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WorkRecordDetailContent;
import com.jalvenix.content.WorkRecordListContent;
import com.jalvenix.custom.CircleAvatar;
import com.jalvenix.custom.DropDownMenu;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TargetIdQueryTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.VisibilityQueryTask;
import com.valmedor.threadmission.ImageLoader;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.IKanApplication;
import com.valmedor.www.R;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

/**
 * 工作汇报详情
 * */
public class CrmWorkRecordDetailActivity extends GroupsBaseActivity implements AMapLocationListener,
		CommentChatPanel.ChatPanelListener {
	
    /**
     * Parent view handed to CommentChatPanel when showCommentPanel builds the panel over it.
     */
    private RelativeLayout topRoot;    
    /**
     * Scaled to 0.95 while the comment panel shows, and back to 1.0 by onPanelHideStateChanged.
     */
    private RelativeLayout detailContent;    
    private RelativeLayout contentRoot;
    /**
     * loadingView and contentRoot swap visibility: loading shows during the fetch, and content
     * shows only after a response passes checkResponse.
     */
    private LoadingView loadingView;
    private CircleAvatar avatarView;
    private TextView titleText;
    private TextView timeText;
    private TextView contentText;
    private TextView customerContentText;
	/**
	 * Container for the map and the place name; it stays hidden until bindRecordHeader finds a
	 * non-empty loc_name.
	 */
	private RelativeLayout locationRoot;
    private MapView mapView;
    private TextView locationNameText;
    private LinearLayout locationNameRoot;
    /**
     * View that captureLocationAvatar renders to a bitmap, so the author avatar loaded into
     * locationAvatar becomes the map marker icon.
     */
    private RelativeLayout locationAvatarRoot;
    private CircleAvatar locationAvatar;
    
    /**
     * Title-bar button that opens the delete menu; bindRecordHeader makes it visible only when the
     * loaded author is the current user.
     */
    private LinearLayout rightButton;
    //文件
	private HorizontalScrollView picScroll;
    private LinearLayout picRoot;
    private LinearLayout fileRoot;
    
    private LinearLayout customerRoot;
    private TextView customerText;
    private ImageView typeIcon;
    private ImageView salesOpportunityIcon;
    
    private LinearLayout customerStatusRoot;
    private TextView customerStatusText;
    private TextView zanUserText;
    
    //评论和点赞按钮.
    private LinearLayout commentButton;
    private LinearLayout zanButton;
    private TextView commentCountText;
    private ImageView zanIcon;  
    
    private LinearLayout taskRoot;
    private TextView taskContentText;
    private LinearLayout taskCustomerRoot;
    private TextView taskCustomerText;
    private ImageView taskTypeIcon;
    
    /**
     * Map controller taken from mapView once in initMap; the later map calls in showLocationOnMap
     * rely on it being set.
     */
    private AMap aMap;
    //自定义语音播放器.
    private VoiceMessageController mediaHelper;
    //文件列表控制器.
    private AttachmentListView fileHelper;
    /**
     * Non-null only while a comment panel is open. Loading refreshes its source, incoming comments
     * are routed to it, the back key closes it, and activity results are forwarded to it.
     */
    private CommentChatPanel commentPanel;
    
    public static final String ACTION_NOTIFY_WORKRECORD = "action.notify.workrecord";    
    
    /**
     * Id of the shown record, taken from the intent in onCreate; it is also used for the notice
     * key, the delete request and the result extras.
     */
    private String recordId = "";
    /**
     * Loaded record, null until the first successful fetch; the bind methods, the like button and
     * setResultData all read it.
     */
    private WorkRecordListContent.WorkRecordItemContent record = null;
    
    /**
     * Avatar sizes converted from 45 dp and 60 dp to pixels when the activity instance is created.
     */
    private int avatarSizeSmall = GroupsHelper.dpToPx(45.0f);
    private int avatarSize = GroupsHelper.dpToPx(60.0f);   
    /**
     * Set from the launching intent. When true, the comment panel opens once, right after the
     * first successful load, and the flag is then cleared.
     */
    private boolean openCommentOnLoad = false;
    
	/**
	 * Flips the current user's like: evaluate is the opposite of the current state, so a user
	 * already in the evaluations list sends evaluate=false. The local list and the icon change
	 * only in onResult after checkResponse succeeds, so a failed request leaves the display
	 * unchanged.
	 */
	private void toggleEvaluation(WorkRecordListContent.WorkRecordItemContent record) {
				
		final UserProfile user = UserSession.getCurrentUser();
		final boolean evaluate = !record.isEvaluate(user.getId());
		NetTask task = new VisibilityQueryTask(record.getId(), evaluate);
		task.setListener(new TaskListener() {
			
			@Override
			public void onStart() {
				// Blocking dialog shown while the request runs; onResult dismisses it first,
				// whatever the outcome.
				showSubmittingDialog();
			}
			
			@Override
			public void onResult(BaseContent result) {
				dismissProgressDialog();
				if(GroupsHelper.checkResponse(result, CrmWorkRecordDetailActivity.this, false)){
					if(evaluate)
						record.addEvaluation(user.getId());
					else
						record.removeEvaluation(user.getId());
					updateZanState();
				}
			}
		});
		task.executeTask();
	}
	
	/**
	 * Adds one non-draggable marker whose icon is the rendered location avatar; showLocationOnMap
	 * calls this after a delay.
	 */
	private void addLocationMarker(Double lat, Double lon){
		MarkerOptions options = new MarkerOptions();
		options.position(new LatLng(lat,lon));
		options.draggable(false);
		Bitmap bitmap = captureLocationAvatar();
		options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		aMap.addMarker(options);
	}
	
    /**
     * Binds views and click handlers and must run after setContentView. The handlers read record
     * only when clicked, so this can run before any data is loaded.
     */
    private void initViews(){
    	
    	LinearLayout backButton = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
    	backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The title-bar back button returns the same result extras as the hardware back
				// key before finishing.
				setResultData();
				finish();
			}
		});
    	TextView backText = (TextView)findViewById(R.id.groups_titlebar_left_text);
    	backText.setText("工作记录");
    	
		avatarView = (CircleAvatar)findViewById(R.id.record_avatar);
    	titleText = (TextView)findViewById(R.id.record_title);
    	timeText = (TextView)findViewById(R.id.record_time);
    	contentText = (TextView)findViewById(R.id.record_content);
    	
    	locationRoot = (RelativeLayout)findViewById(R.id.record_location_root);
        mapView = (MapView)findViewById(R.id.record_location_map);     
        locationRoot.setVisibility(View.GONE);
        locationNameText = (TextView)findViewById(R.id.record_location_name);
        locationAvatarRoot = (RelativeLayout)findViewById(R.id.record_location_avatar_root);
        locationAvatar = (CircleAvatar)findViewById(R.id.record_location_avatar);
        
        rightButton = (LinearLayout)findViewById(R.id.groups_titlebar_right_btn);
        // Kept hidden until bindRecordHeader confirms the current user owns the record.
        rightButton.setVisibility(View.INVISIBLE);
        rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	// Dropdown with a single delete entry; picking it asks for confirmation before any
		    	// request is sent.
		    	ArrayList<String> items = new ArrayList<String>();
		    	items.add("删除");
		    	new DropDownMenu(CrmWorkRecordDetailActivity.this, items,new DropDownMenu.OnItemPickedListener(){

					@Override
					public void onItemPicked(Object item) {
						if(((String)item).equals("删除")){
							confirmDelete();
						}
					}}).show(rightButton);
		
			}
		});
        
        picScroll = (HorizontalScrollView)findViewById(R.id.pic_scrollview);
        picRoot = (LinearLayout)findViewById(R.id.pic_root);
        fileRoot = (LinearLayout)findViewById(R.id.file_root);
        
        //图片和文件控制器.
        mediaHelper = new VoiceMessageController(this);
        mediaHelper.bindViews(null, null);
        // Attachment views fill picScroll, picRoot and fileRoot. updateFiles later hands this
        // helper the record's files, and mediaHelper is passed in for voice items.
        fileHelper = new AttachmentListView(this, false, picScroll, picRoot, fileRoot, mediaHelper, null);
        
        commentButton = (LinearLayout)findViewById(R.id.record_comment_btn);
        commentButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Does nothing before the record loads or while a panel is already open; see
				// showCommentPanel.
				showCommentPanel();
			}});
        commentCountText = (TextView)findViewById(R.id.record_comment_num_text);
        
        zanButton = (LinearLayout)findViewById(R.id.record_zan_btn);
        zanButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				toggleEvaluation(record);
			}});
        zanIcon = (ImageView)findViewById(R.id.record_zan_img);
        
        locationNameRoot = (LinearLayout)findViewById(R.id.record_location_name_root);
        customerRoot = (LinearLayout)findViewById(R.id.record_customer_root);
        customerText = (TextView)findViewById(R.id.record_customer_text);
        
        taskRoot = (LinearLayout)findViewById(R.id.record_task_root);
        taskContentText = (TextView)findViewById(R.id.record_task_content);
        taskCustomerRoot = (LinearLayout)findViewById(R.id.record_task_customer_root);
        taskCustomerText = (TextView)findViewById(R.id.record_task_customer_text);
        
        topRoot = (RelativeLayout)findViewById(R.id.top_root);
        detailContent = (RelativeLayout)findViewById(R.id.work_record_detail_content);
        
        customerRoot = (LinearLayout)findViewById(R.id.record_customer_root);
        customerText = (TextView)findViewById(R.id.record_customer_text);
        
        loadingView = (LoadingView)findViewById(R.id.wait_loading);
        contentRoot = (RelativeLayout)findViewById(R.id.content_root);
        
        customerStatusRoot = (LinearLayout)findViewById(R.id.record_customer_status_root);
        customerStatusText = (TextView)findViewById(R.id.record_customer_status);
        zanUserText = (TextView)findViewById(R.id.record_zan_user_text);       
        
        typeIcon = (ImageView)findViewById(R.id.record_type_pic);
        taskTypeIcon = (ImageView)findViewById(R.id.record_task_type_pic);
        customerContentText = (TextView) findViewById(R.id.record_customer_content);
        salesOpportunityIcon = (ImageView) findViewById(R.id.record_sales_opportunity_type_pic);
    }
    
	//将定位头像视图转为地图标记图标.
	private Bitmap captureLocationAvatar(){
		// Renders locationAvatarRoot with GroupsHelper.captureViewBitmap, so the icon reflects
		// whatever that view holds at the moment of capture.
		return GroupsHelper.captureViewBitmap(locationAvatarRoot, 0);
	} 
    
    /**
     * Fetches the record by recordId with TargetIdQueryTask. onStart swaps to the loading view;
     * onResult either binds the data and clears the notice keyed "workrecord_" plus the id (id 123
     * gives workrecord_123, the same key the delete path clears) or closes the screen.
     */
    private void loadRecordDetail(){
    	NetTask task = new TargetIdQueryTask(recordId);
    	task.setListener(new TaskListener(){

			@Override
			public void onStart() {
				loadingView.setVisibility(View.VISIBLE);
				contentRoot.setVisibility(View.GONE);
			}

			@Override
			public void onResult(BaseContent result) {
				if(GroupsHelper.checkResponse(result, CrmWorkRecordDetailActivity.this, false) ){
					loadingView.setVisibility(View.GONE);
					contentRoot.setVisibility(View.VISIBLE);
					// On success the response is a WorkRecordDetailContent; its data replaces
					// record and the whole screen is rebound.
					WorkRecordDetailContent detailContent = (WorkRecordDetailContent)result;
					record = detailContent.getData();
					bindRecord();
					// An already open panel is pointed at the new record object; otherwise the
					// one-shot flag from the intent may open the panel now.
					if(CrmWorkRecordDetailActivity.this.commentPanel != null){
						CrmWorkRecordDetailActivity.this.commentPanel.setContentSource(record);
					}else if(openCommentOnLoad){
						openCommentOnLoad = false;
						showCommentPanel();
					}
					//清除草稿
					GroupDataService.getInstance().clearNotice("workrecord_"+recordId);
				} else {
					// A failed load closes the screen and leaves the RESULT_CANCELED set in
					// onCreate.
					finish();
				}
			}});
    	task.executeTask();
    }
    
    private void initMap(){
    	// Guard keeps the first map instance; mapView.onCreate has already run by this point in
    	// onCreate.
    	if(aMap == null){
    		aMap = mapView.getMap();
    	}

    }
    
    /**
     * Returns likes and comment count to the caller with RESULT_OK. Before a record loads nothing
     * is set, so RESULT_CANCELED from onCreate stays. The count is sent as a string: three
     * comments give "3", and a null list gives "0".
     */
    private void setResultData(){
		if(record != null){
			Intent intent = new Intent();
			intent.putStringArrayListExtra("INTENT_RECORD_EVALUATION_KEY", record.getEvaluations());
			intent.putExtra("INTENT_RECORD_COMMENT_COUNT_KEY", ""+((record.getComments() == null) ? 0:record.getComments().size()));
			intent.putExtra("INTENT_RECORD_ID_KEY", recordId);
			CrmWorkRecordDetailActivity.this.setResult(RESULT_OK,intent);			
		}
    }
    
	/**
	 * Turns the map into a static preview: gestures and controls are off, the camera sits at zoom
	 * 16 on the point, and a tap anywhere opens the author's location in a full map screen.
	 */
	private void showLocationOnMap(final Double lat, final Double lon){
				
		aMap.getUiSettings().setAllGesturesEnabled(false);
		
		aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng arg0) {
				// Reads the raw location list again, passing index 1 as latitude and index 0 as
				// longitude, in the same order bindRecordHeader uses.
				ActivityLauncher.openUserAMap(CrmWorkRecordDetailActivity.this, record.getUser_id(), record.getLocation().get(1), record.getLocation().get(0),null);
			}
		});
		
		aMap.setMyLocationEnabled(false);
		
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.getUiSettings().setCompassEnabled(false);
		aMap.getUiSettings().setScaleControlsEnabled(false);	
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		LatLng ll = new LatLng(lat, lon);
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll,16));
		// Returning true consumes marker taps, so the map does nothing more with them.
		aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker arg0) {
				return true;
			}
		});
		// The marker icon is captured from a view that bindRecordHeader has just made visible, so
		// adding the marker is posted 200 ms later on the view's queue instead of being done at
		// once.
		mapView.postDelayed(new Runnable() {
			@Override
			public void run() {
				addLocationMarker(lat, lon);			
			}
		}, 200);
	}	
	
	
	/**
	 * Callbacks required by the implemented listener interfaces; all the bodies are empty, and no
	 * location updates are requested in this class.
	 */
	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {}

	/**
	 * Asks for confirmation, and only the positive button starts the delete. The deleteTask check
	 * stops a second tap from starting another request while one is running.
	 */
	private void confirmDelete(){
    	AlertDialog.Builder builder = DialogHelper.createTitledDialog(CrmWorkRecordDetailActivity.this, "确定删除工作记录?");
    	builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(deleteTask == null){
					deleteTask = new DeleteRecordTask();
					deleteTask.executeOnExecutor(NetTask.executor, new Void[]{});
				}
			}
		});
    	builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
    	builder.show();
    }
	/**
	 * Running delete task or null; onPostExecute resets it, so a failed delete can be retried.
	 */
	private DeleteRecordTask deleteTask = null;
    /**
     * Deletes the record on NetTask.executor. onPreExecute shows a non-cancelable progress dialog,
     * doInBackground calls GroupApi with the current user's id and token, and onPostExecute checks
     * the response on the UI thread.
     */
    private class DeleteRecordTask extends AsyncTask<Void, Void, Void> {
		
		private BaseContent result;
		private ProgressDialog progressDialog;
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.deleteWorkRecord(currentUser.getId(), currentUser.getToken(), recordId);
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			deleteTask = null;
			if(progressDialog != null)
				progressDialog.dismiss();
			// On success it clears the record's notice, returns result code 57 with the record id,
			// and closes the screen after a delay; on failure it only shows a toast.
			if (GroupsHelper.checkResponse(result, CrmWorkRecordDetailActivity.this, false)) {
				//清除草稿
				GroupDataService.getInstance().clearNotice("workrecord_"+recordId);
				//通知列表界面数据删除.
				Intent intent = new Intent();
				intent.putExtra("INTENT_RECORD_ID_KEY", recordId);
				setResult(57,intent);
				IKanApplication.finishActivityDelayed(CrmWorkRecordDetailActivity.this);
			}else{
				GroupsHelper.showToast("删除失败", 10);
			}
			super.onPostExecute(results);
		}

		@Override
		protected void onPreExecute() {
			if(progressDialog == null){
				progressDialog = DialogUtils.createTitledProgressDialog(CrmWorkRecordDetailActivity.this, "提交中...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}
	
	/**
	 * Opens at most one panel, and only after record is loaded; commentPanel is cleared again
	 * through onPanelHideStateChanged.
	 */
	private void showCommentPanel(){
		if(commentPanel == null && record != null){
			commentPanel = new CommentChatPanel(this, topRoot, record, this);
			commentPanel.showChatPanel(true);
		}
	}    
	
	/**
	 * Counts the comments in record, treating a null list as zero; a list of four shows "4".
	 */
	private void updateCommentCount(){
    	int newCount = 0;
    	if(record.getComments() != null)
    		newCount = record.getComments().size();
    	commentCountText.setText(""+newCount);   	
	}
	//计算点赞关系.
	private void updateZanState(){
		//更新赞内容显示.		
		if(record.getEvaluations() == null || record.getEvaluations().isEmpty()){
			zanUserText.setText("");
		}else{
			// Names come from GroupsHelper.getUserNames; if that yields an empty string, the label
			// is cleared instead of showing the suffix alone.
			String userNames = GroupsHelper.getUserNames(record.getEvaluations());
			if(!userNames.equals(""))
				zanUserText.setText(userNames+"点了赞");
			else
				zanUserText.setText("");
		}
		//更新赞的状态显示.
		if(record.isEvaluate(GroupsBaseActivity.currentUser.getId()))
			zanIcon.setImageResource(R.drawable.ic_good_press);
		else
			zanIcon.setImageResource(R.drawable.ic_good);
	}
	
	/**
	 * Replaces the attachment views with the record's current files.
	 */
	private void updateFiles(){
		fileHelper.setFileItems(record.getFiles());
	}
	
	/**
	 * Fills the author line, status row, body text, scope row, map and time from record. The
	 * record type is a string code: "4", "5" and "6" get dedicated layouts, and "2" takes the
	 * customer branch of the scope row.
	 */
	private void bindRecordHeader(){
		rightButton.setVisibility(View.INVISIBLE);
    	// Author is looked up in the local cache; a null result falls to the else branch, which
    	// shows a default avatar with no click action.
    	final GroupInfoContent.GroupUser user = GroupDataService.getInstance().getUserById(record.getUser_id());
    	StringBuilder builder = new StringBuilder();
    	if(user != null){
    		ImageLoader.getInstance().displayDisk(user.getAvatar(), avatarView, DefaultBitmaps.getAvatarNull(), imageCache);
    		ImageLoader.getInstance().displayDisk(user.getAvatar(), locationAvatar, DefaultBitmaps.getAvatarNull(), imageCache);
    		builder.append(user.getNickname());
        	avatarView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityLauncher.openUserInfo(CrmWorkRecordDetailActivity.this, user);
				}
			});
        	// The delete menu is offered only for the current user's own records.
        	if(user.getUser_id().equals(currentUser.getId()))
        		rightButton.setVisibility(View.VISIBLE);
    	} else{
    		avatarView.setImageBitmap(DefaultBitmaps.getAvatarNull());
    		avatarView.setOnClickListener(null);
    		// An empty nickname gets the removed-user label; otherwise the stored nickname is
    		// shown with a former-staff suffix.
    		if(record.getNickname().equals(""))
    			builder.append("被移除用户");
    		else
    			builder.append(record.getNickname()+"(已离职)");
    	}
    	titleText.setText(builder.toString());
    	
        // content starts as the record body; the branches below may replace or trim it before it
        // is shown.
        String content = record.getContent();
        // The status row appears for types 4, 5 and 6, or for any record with a non-empty customer
        // status string.
        if(record.getType().equals("4") || record.getType().equals("6") || record.getType().equals("5") ||		
        		!record.getCustomer_status_str().equals("")){
        	customerStatusRoot.setVisibility(View.VISIBLE);        	
        	if(record.getType().equals("4")){
        		customerStatusText.setVisibility(View.INVISIBLE);
        		customerContentText.setVisibility(View.VISIBLE);
        		customerContentText.setText("完成了任务");
        	}else if(record.getType().equals("6")){
        		customerStatusText.setVisibility(View.INVISIBLE);
        		customerContentText.setVisibility(View.VISIBLE);
        		customerContentText.setText(record.getContent());
        		// For type "6" the record content goes into the status line and the body shows the
        		// task comment instead. Without task_info the body is left empty.
        		content = (record.getTask_info() != null) ? record.getTask_info().getComment() : "";
        	} else if (record.getType().equals("5")) {
        		customerStatusText.setVisibility(View.VISIBLE);
        		customerContentText.setVisibility(View.VISIBLE);
        		customerContentText.setText("将销售机会标记为");
        		// Sale phase is shown as key, a space, value and a percent sign: key K and value
        		// 60 give "K 60%".
        		if (record.getSale_chance_info() != null)
        			customerStatusText.setText(record.getSale_chance_info().getSale_phase_key() + " " + record.getSale_chance_info().getSale_phase_value() + "%");
        		else
        			customerStatusText.setText("");
       	
        	} else {
        		// Other types with a customer status show a fixed label followed by the status
        		// string.
        		customerStatusText.setVisibility(View.VISIBLE);
        		customerContentText.setVisibility(View.VISIBLE);
        		customerContentText.setText("将客户标记为");
        		customerStatusText.setText(record.getCustomer_status_str());
        	}
        } else if(!record.getCustomer_id().equals("") && 
        		(content.startsWith("呼叫客户。") || content.startsWith("接听客户呼叫。"))) {                		
        	// Call records linked to a customer: the row shows the call prefix without its full
        	// stop, and the prefix is cut from the body. "呼叫客户。Ten minutes" shows the label "呼叫客户"
        	// and the body "Ten minutes".
        	customerStatusText.setVisibility(View.INVISIBLE);
        	customerContentText.setVisibility(View.VISIBLE);
        	if(content.startsWith("呼叫客户。")) {
        		customerContentText.setText("呼叫客户。".replace("。", ""));
        		content = content.replace("呼叫客户。", "");
        	} else if(content.startsWith("接听客户呼叫。")) {  
        		customerContentText.setText("接听客户呼叫。".replace("。", ""));
        		content = content.replace("接听客户呼叫。", "");
        	}
        } else {
        	// Every other record hides the status row.
        	customerStatusRoot.setVisibility(View.GONE);  
        }
    	//没内容时不显示内容文本,
    	if(content.equals("") || record.getType().equals("4") || record.getType().equals("5"))
    		contentText.setVisibility(View.GONE);
    	else{
    		// Reached only for non-empty content of types other than 4 and 5; for those two types
    		// the status row and task block carry the record.
    		contentText.setVisibility(View.VISIBLE);
        	contentText.setText(content);
    	}
    	
    	//记录所属类型区别.
    	if(record.getType().equals("4") || record.getType().equals("5") || record.getType().equals("6")){
    		//无客户信息.
    		customerRoot.setVisibility(View.GONE);
    	}else if(!record.getType().equals("2") && !record.getType().equals("5")){
    		//个人或部门记录
    		if(record.getGroup_id().equals("")){
    			// A non-customer record without a group id counts as personal and has no link.
    			customerText.setText("个人");
    			typeIcon.setImageResource(R.drawable.ic_private_blue);
    			customerRoot.setOnClickListener(null);
    		} else{
    			typeIcon.setImageResource(R.drawable.ic_group_blue);
    			// Group is resolved from the local cache; a missing group shows the
    			// deleted-department label with no link.
    			final GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(record.getGroup_id());
    			if(group != null){
    				customerText.setText(group.getGroup_name());
    				customerRoot.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ActivityLauncher.openGroupSettingsByType(CrmWorkRecordDetailActivity.this, record.getGroup_id());
						}
					});
    			}else{
    				customerText.setText("已删除部门");
    				customerRoot.setOnClickListener(null);
    			}
    		}
    	}else{
    		//客户记录
    		typeIcon.setImageResource(R.drawable.ic_customer_blue);
    		// Customer name comes from the cache first, then from the name stored on the record,
    		// and either way a tap opens the customer by id. With neither, a no-permission label
    		// is shown and the row is not clickable.
    		CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(record.getCustomer_id());
			if(customer != null) {
				customerText.setText(customer.getName());
				customerRoot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityLauncher.openCrmCustomerDetail(CrmWorkRecordDetailActivity.this, record.getCustomer_id());
					}
				});
			} else if(!TextUtils.isEmpty(record.getCustomer_name())) {
				customerText.setText(record.getCustomer_name());
				customerRoot.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivityLauncher.openCrmCustomerDetail(CrmWorkRecordDetailActivity.this, record.getCustomer_id());
					}
				});
			} else {
				customerText.setText("无权限客户");
				customerRoot.setOnClickListener(null);
			}
    	}
    	
    	//无地址不显示地图组件.
        if(record.getLoc_name() == null || record.getLoc_name().equals("")){
        	locationRoot.setVisibility(View.GONE);
        }else{
        	
        	locationRoot.setVisibility(View.VISIBLE);
        	// The location list holds longitude at index 0 and latitude at index 1, each parsed
        	// with 0.0 as the fallback; ["116.4", "39.9"] puts the camera at latitude 39.9,
        	// longitude 116.4.
        	showLocationOnMap(GroupsHelper.parseDoubleOr(record.getLocation().get(1),0.0), 
        			GroupsHelper.parseDoubleOr(record.getLocation().get(0),0.0));        
        	locationNameText.setText(record.getLoc_name());	
        }
    	timeText.setText(GroupsHelper.formatDateSmart(record.getCreated()));
	}
	
	/**
	 * Fills the linked-item block below the body: a task for types 4 and 6, or a sales opportunity
	 * for type 5. It is hidden for other types and when the needed info object is null.
	 */
	private void bindTaskInfo(){
        if(record.getType().equals("4") || record.getType().equals("6")){
        	
        	if (record.getTask_info() == null) {
        		taskRoot.setVisibility(View.GONE);
        		return;
        	}
        	salesOpportunityIcon.setVisibility(View.GONE);
        	taskRoot.setVisibility(View.VISIBLE);
			taskRoot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Task id is read at click time and opened as a one-item list starting at
					// index 0.
					String task_id = record.getTask_info().getTask_id();
	    			ArrayList<String> ids = new ArrayList<String>();
	    			ids.add(task_id);
	    			ActivityLauncher.openJobDetailWithIndex(CrmWorkRecordDetailActivity.this, "", 0,ids);
				}
			});
			taskContentText.setText(record.getTask_info().getTask_content());
			// Task scope is chosen in order: customer id, then project id, then group id, else
			// personal; the first non-empty id wins.
			if(!record.getTask_info().getCustomer_id().equals("")){
				taskTypeIcon.setImageResource(R.drawable.ic_customer_blue);
			    final CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(record.getTask_info().getCustomer_id());
			    if(customer != null){
			    	taskCustomerText.setText(customer.getName());
			    	taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ActivityLauncher.openCrmCustomerDetail(CrmWorkRecordDetailActivity.this, record.getTask_info().getCustomer_id());
						}
					});
			    }else if(!TextUtils.isEmpty(record.getCustomer_name())) {
			    	// Falls back to the customer_name stored on the record itself, not on the
			    	// task.
			    	taskCustomerText.setText(record.getCustomer_name());
			    	taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							ActivityLauncher.openCrmCustomerDetail(CrmWorkRecordDetailActivity.this, record.getTask_info().getCustomer_id());
						}
					});
			    } else{
			    	taskCustomerText.setText("无权限客户");
			    	taskCustomerRoot.setOnClickListener(null);
			    }
			}else if(!record.getTask_info().getProject_id().equals("")){
				taskTypeIcon.setImageResource(R.drawable.ic_project_blue);
				taskCustomerText.setText(record.getTask_info().getProject_title());
			
			    taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						ActivityLauncher.openProjectDetail(CrmWorkRecordDetailActivity.this, record.getTask_info().getProject_id());
					}
				});
				
			}else if(!record.getTask_info().getGroup_id().equals("")){
				taskTypeIcon.setImageResource(R.drawable.ic_group_blue);
				final GroupInfoContent.GroupInfo group = GroupDataService.getInstance().findGroupInfo(record.getTask_info().getGroup_id());
				if(group != null){
					taskCustomerText.setText(group.getGroup_name());
					taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ActivityLauncher.openGroupSettingsByType(CrmWorkRecordDetailActivity.this, record.getTask_info().getGroup_id());
						}
					});
				}else{
					taskCustomerText.setText("已删除部门");
					taskCustomerRoot.setOnClickListener(null);
				}
			
			}else{
				taskTypeIcon.setImageResource(R.drawable.ic_private_blue);
				taskCustomerText.setText("个人");			    
			    taskCustomerRoot.setOnClickListener(null);
			}
			
        } else if (record.getType().equals("5")) {
        	if (record.getSale_chance_info() != null) {
        		taskRoot.setVisibility(View.VISIBLE);
        		// The sales-opportunity icon shows only for type 5; the task branch hides it.
        		salesOpportunityIcon.setVisibility(View.VISIBLE);
        		taskRoot.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View arg0) {
    					String sale_chance_id = record.getSale_chance_info().getSale_chance_id();
    					ActivityLauncher.openCrmSalesOpportunityDetail(CrmWorkRecordDetailActivity.this, sale_chance_id);
    				}
    			});
    			taskContentText.setText(record.getSale_chance_info().getSale_chance_name());
    			// Scope here comes from the record's own customer id; the sale chance info
    			// supplies only the id and the name above.
    			if(!record.getCustomer_id().equals("")){
    				taskTypeIcon.setImageResource(R.drawable.ic_customer_blue);
    			    final CustomerListContent.CustomerItemContent customer = GroupDataService.getInstance().findCustomerById(record.getCustomer_id());
    			    if(customer != null){
    			    	taskCustomerText.setText(customer.getName());
    			    	taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View arg0) {
    							ActivityLauncher.openCrmCustomerDetail(CrmWorkRecordDetailActivity.this, record.getCustomer_id());
    						}
    					});
    			    }else if(!TextUtils.isEmpty(record.getCustomer_name())) {
    			    	taskCustomerText.setText(record.getCustomer_name());
    			    	taskCustomerRoot.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View arg0) {
    							ActivityLauncher.openCrmCustomerDetail(CrmWorkRecordDetailActivity.this, record.getCustomer_id());
    						}
    					});
    			    } else{
    			    	taskCustomerText.setText("无权限客户");
    			    	taskCustomerRoot.setOnClickListener(null);
    			    }
    			    taskTypeIcon.setImageResource(R.drawable.ic_customer_blue);
    			}
			} else {
				taskRoot.setVisibility(View.GONE);
			}			
        } else{
        	taskRoot.setVisibility(View.GONE);
        }
	}
    /**
     * Rebinds the whole screen from record. Every step dereferences record, so it is called only
     * after a successful load.
     */
    private void bindRecord(){
    	bindRecordHeader();
    	bindTaskInfo();
    	updateFiles();
    	updateZanState();
    	updateCommentCount();
    }

	@Override
	public void onCurrentUserChanged(boolean same) {
		// Tells the voice controller to reload the current user after a user change.
		mediaHelper.loadCurrentUser();
	}
	@Override
	public boolean shouldIgnoreEvent(Object content) {
		// Handles push events for this record: only a GroupChatContent whose identify id yields
		// recordId, of type workrecord_notice, with message type comment, pic or voice. The event
		// is deep-cloned, and the edits below apply to the clone. An open panel decides the return
		// value; otherwise the comment is appended to record and false is returned.
		if(content instanceof GroupChatContent){
			GroupChatContent chatContent = (GroupChatContent)content;
	        if(chatContent == null
    				|| !recordId.equals(GroupsHelper.getSegmentFromName(chatContent.getParams().getIdentify_id()))){
	        	return false;
	        }
	        if(chatContent.getType().equals("workrecord_notice")){
				if(chatContent.getParams().getMsg_type().equals("workrecord_comment") || 
						chatContent.getParams().getMsg_type().equals("pic") || 
						chatContent.getParams().getMsg_type().equals("voice") ){	
					chatContent = (GroupChatContent)chatContent.deepClone();
					//如果面板存在,则转交面板处理.
					if(commentPanel != null)
						return commentPanel.onCommentReceived(chatContent);
					
					//如果详情已经存在,则累加评论.
					if(record != null){
						ArrayList<CustomerCommentsItemContent> comments = record.getComments();
						// A record with no comment list gets a new one attached, so the count can
						// grow from zero.
						if(comments == null){
							comments = new ArrayList<CustomerCommentsItemContent>();
							record.setComments(comments);
						}
						// A non-empty msg_data replaces the content before conversion to a comment
						// item.
						if(!chatContent.getParams().getMsg_data().equals("")){
							chatContent.setContent(chatContent.getParams().getMsg_data());
						}
						//将评论内容转换为评论对象.
						CustomerCommentsItemContent item = CommentChatPanel.toCustomerComment(chatContent);				
						comments.add(item);
						updateCommentCount();
					}
				}
	        }
		}
		return false;
	}
	
	@Override
	public void onPanelHideStateChanged(boolean hidden) {
		// hidden == false clears the panel reference and refreshes the count; hidden == true
		// scales detailContent back to full size over 300 ms.
		if(!hidden){
			CrmWorkRecordDetailActivity.this.commentPanel = null;
			updateCommentCount();
		}else{
			ViewPropertyAnimator.animate(detailContent).setDuration(300L).scaleX(1.0f).scaleY(1.0f);
		}
	}

	@Override
	public void onPanelShowStateChanged(boolean shown) {
		if(shown){
			// Shrinks the detail view to 95% over 300 ms while the panel is shown.
			ViewPropertyAnimator.animate(detailContent).setDuration(300L).scaleX(0.95f).scaleY(0.95f);
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to the open panel, if there is one.
		if(commentPanel != null)
			commentPanel.handleActivityResult(requestCode, resultCode, data);
	}

	//----------生命周期----------------------------------------	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews needs this layout set first; recordId and the comment flag are read after it.
		setContentView(R.layout.activity_crm_work_record_detail);
		initViews();
		
		//接收启动参数.
		Intent intent = getIntent();
		recordId = intent.getStringExtra("INTENT_RECORD_ID_KEY");
		
		openCommentOnLoad = intent.getBooleanExtra("INTENT_WORK_RECORD_DETAIL_TO_FEED_KEY", false);
		//----------地图处理.---------------------
		mapView.onCreate(savedInstanceState);
		// Runs after mapView.onCreate, so getMap is called on a created view.
		initMap();
		//---------数据加载-----------------------				
		loadRecordDetail();
		
		//默认不修改记录.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mapView != null)
			mapView.onDestroy();
	}
	
	//捕获系统后退按钮.
	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			//优先处理评论面板关闭.
			if(this.commentPanel != null && keyCode == KeyEvent.KEYCODE_BACK){
				// Back closes the open comment panel and consumes the key instead of leaving the
				// screen.
				this.commentPanel.hideChatPanel(true);
				return true;
			}
			//返回当前页面修改的纪录数据.
			setResultData();
			// Result extras are set before the default key handling, which may finish the activity
			// on back.
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops any voice playback when the screen leaves the foreground.
		mediaHelper.stopAll();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Map state is saved with the activity state, and onCreate passes that state to
		// mapView.onCreate.
		mapView.onSaveInstanceState(outState);
	}	
	
}
