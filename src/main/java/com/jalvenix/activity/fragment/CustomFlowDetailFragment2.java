/*
 * Renders the detail page of one custom-flow record in the host activity: title, creation time
 * with creator name, a description field, an attachment list, the current progress step and an
 * operation panel. `bindData` stores the activity, `onCreateView` looks up the views, and
 * `bindItem` then fills them, so `bindItem` needs both of the others to have run first. Attachment
 * taps branch on show type into a file dialog or intent, an image pager, or remote voice playback.
 * Voice playback state is mirrored on a holder through `updateVoiceState`.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.activity.CustomFlowDetailActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.ExcelOperationPanel;
import com.jalvenix.base.FileIntentFactory;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.GroupInfoContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.custom.ApplicationCustomerSettingItemView;
import com.jalvenix.custom.ImagePagerDialog;
import com.jalvenix.service.GroupDataService;
import com.valmedor.www.R;

import java.util.ArrayList;

public class CustomFlowDetailFragment2 extends TouchFragment {

	private CustomFlowDetailActivity activity;

	private TextView titleView;

	private TextView timeView;

	private TextView detailView;

	private LinearLayout fileNameLayout;

	private LinearLayout progressLayout;

	private LinearLayout operateLayout;

	/**
	 * Record set by `bindItem`; stays null until then, and a null record skips all view binding.
	 */
	private ExcelAppModuleContent content = null;

	/**
	 * Rebuilt by `loadItems` on every `bindItem`.
	 */
	private ArrayList<ShenpiCustomItemContent> itemList = new ArrayList<ShenpiCustomItemContent>();

	private LayoutInflater layoutInflater;

	/**
	 * URLs of "pic" attachments in list order, cleared and refilled by `bindContent` so pager
	 * indices match the current record.
	 */
	private ArrayList<String> picUrls = new ArrayList<String>();

	/**
	 * Created lazily by `showOperateBar` and reused across rebinds.
	 */
	private ExcelOperationPanel operateBar;

	@Override
	public void bindData(Activity activity, Object object, int position) {
		this.activity = (CustomFlowDetailActivity) activity;

	}

	@Override
	public void bindItem(Object object) {
		content = (ExcelAppModuleContent) object;
		loadItems();
		if (content != null) {
			bindContent();
		}
	}

	/**
	 * Shows a single row for the record's current step; if no block matches `getCurr_pos()` the
	 * layout is left empty.
	 */
	private void showProgress() {
		progressLayout.removeAllViews();
		ExcelAppModuleContent.ExcelAppApproverItem item = content.findBlockById(content
				.getCurr_pos());
		if(item==null){
			return;
		}
		View view = layoutInflater.inflate(
				R.layout.listarray_config_application_normal_item, null);
		ApplicationCustomerSettingItemView applicationCustomerSettingItemView = (ApplicationCustomerSettingItemView) view
				.findViewById(R.id.application_item);
		ImageView application_arrow = (ImageView) view
				.findViewById(R.id.application_arrow);
		progressLayout.addView(view);
		application_arrow.setVisibility(ImageView.GONE);
		applicationCustomerSettingItemView.bind(0, "当前进度", "", "1");

		// Status "10" shows a fixed label instead of the step title.
		if (item.getStatus()
				.equals("10")) {
			applicationCustomerSettingItemView.setTextContent("已归档");

		} else {
			applicationCustomerSettingItemView.setTextContent(item.getTitle());
		}

		applicationCustomerSettingItemView.refreshView();

		RelativeLayout rl = (RelativeLayout) view
				.findViewById(R.id.setting_root);

		application_arrow.setVisibility(View.VISIBLE);

		// Tapping the row opens the progress list for the same record.
		rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ActivityLauncher.openCustomFlowProgressList(activity, content);
			}
		});

	}

	/**
	 * Keeps the inflater because `showProgress` later inflates rows with it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		layoutInflater = inflater;
		view = inflater.inflate(R.layout.report_detail_custon_fragment,
				container, false);
		bindViews(view);

		return view;
	}

	private void bindViews(View view) {
		titleView = (TextView) view.findViewById(R.id.custom_flow_title);
		timeView = (TextView) view.findViewById(R.id.custom_flow_time);
		detailView = (TextView) view.findViewById(R.id.custom_flow_deatail);
		fileNameLayout = (LinearLayout) view
				.findViewById(R.id.custom_flow_file_name_layout);
		progressLayout = (LinearLayout) view
				.findViewById(R.id.custom_flow_progress_layout);
		operateLayout = (LinearLayout) view.findViewById(R.id.operate_root);
	}

	// Collects the items of the first non-null approver only.
	private void loadItems() {
		itemList.clear();
		if (content != null && content.getUser_list() != null) {
			for (ExcelAppModuleContent.ExcelAppApproverItem item : content
					.getUser_list()) {
				if (item == null) {
					continue;
				}
				if (item.getExcel_content_list() != null) {
					for (ShenpiCustomItemContent itemContent : item
							.getExcel_content_list()) {
						itemList.add(itemContent);
					}
				}
				break;
			}
		}
	}

	/**
	 * The layout is emptied first so the panel can repopulate it for the current record.
	 */
	private void showOperateBar() {
		operateLayout.removeAllViews();
		if (operateBar == null) {
			operateBar = new ExcelOperationPanel(activity, operateLayout,
					GroupsHelper.dpToPx(10.0F));
		}
		operateBar.showOperations(content);
	}

	/**
	 * Needs `onCreateView` and `bindData` to have run, since it writes into the looked-up views
	 * and builds dialogs from the activity.
	 */
	private void bindContent() {
		fileNameLayout.removeAllViews();
		picUrls.clear();
		if (content.getTitle() != null) {
			titleView.setText(content.getTitle());
		}

		// Built as "created time · creator name", for example "<month-day time> · nickname"; the
		// time part and separator are omitted when `getCreated()` is null.
		String timeString = "";
		if (content.getCreated() != null) {
			timeString = GroupsHelper.toMonthDayTimeSeconds(content
					.getCreated()) + " · ";
		}

		// A creator not found by the data service gets a fixed fallback label instead of a
		// nickname.
		GroupInfoContent.GroupUser createUser = GroupDataService.getInstance().getUserById(
				content.getUser_id());
		if (createUser != null) {
			timeString += createUser.getNickname();
		} else {
			timeString += "已删除用户";
		}

		if (timeString != null) {
			timeView.setText(timeString);
		}

		ShenpiCustomItemContent tmp = content.getValueInExcelData("item_2",
				null);
		if(tmp != null){
			detailView.setText(tmp.getValue().getValue());
		}else{
			detailView.setText("");
		}

		final ImagePagerDialog imagePager = new ImagePagerDialog(activity);

		// Attachments are read from "item_3" only when the record has a user list; without one, no
		// file rows are shown.
		if (content.getUser_list() != null) {
			tmp = content.getValueInExcelData(
					"item_3", null);
			if (tmp != null) {
				if (tmp.getValue() != null) {
					if (tmp.getValue().getFiles() != null) {
						if (!tmp.getValue().getFiles().isEmpty()) {
							for (final FileItemContent file : tmp.getValue()
									.getFiles()) {
								View append_file_layout = activity
										.getLayoutInflater().inflate(
												R.layout.custom_flow_file_name_tv,
												null);
								TextView file_name_tv = (TextView) append_file_layout
										.findViewById(R.id.custom_flow_file_name);
								if (file.getFile_name() != null) {
									file_name_tv.setText(file.getFile_name());
								}
								// Collected in the same loop that builds rows, so picUrls holds
								// every pic URL before any tap can happen. For example, with files
								// [doc(files), p1(pic), p2(pic)], picUrls is [p1, p2] and tapping
								// p2 opens the pager at index 1.
								if(file.getShowType().equals("pic")&&file.getFile_url()!=null){
									picUrls.add(file.getFile_url());
								}
								file_name_tv.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										if(file.getFile_url()!=null){
											// "files" entries with an HTTP URL go to the
											// activity's file action dialog; other URLs are turned
											// into an open intent, and nothing happens if the
											// factory returns null.
											if(file.getShowType().equals("files")){
												if (GroupsHelper.isHttpUrl(file
														.getFile_url())) {
													activity.showFileActionDialog(
															file.getFile_url(),
															file.getFile_name(),
															file.getFile_id());
												} else {
													Intent intent = FileIntentFactory.createOpenIntent(file.getFile_url());
													if (intent != null) {
														activity.startActivity(intent);
													}
												}
											}else if(file.getShowType().equals("pic")){
												if (GroupsHelper.isHttpUrl(file
														.getFile_url())) {
													// `indexOf` finds the first match, so a URL listed
													// twice always opens at its first position.
													imagePager.showImages(picUrls, picUrls.indexOf(file.getFile_url()));
												}
											}else if(file.getShowType().equals("voice")){
												// Builds a detached voice row only to carry a holder
												// for the player; the row is never added to the
												// layout.
												AttachmentListView.VoiceItemHolder holder = new AttachmentListView.VoiceItemHolder();
												View view = activity.getLayoutInflater().inflate(R.layout.attachment_create_job_voice_item, null);
												holder.root = view;
												holder.icon = (ImageView) view
														.findViewById(R.id.attachment_voice_icon);
												holder.playingIcon = (ImageView) view
														.findViewById(R.id.attachment_voice_playing_icon);
												holder.loadingBar = (ProgressBar) view
														.findViewById(R.id.attachment_voice_loading);
												
												holder.path = file.getFile_url();
												view.setTag(holder);
												// State 0 makes `updateVoiceState` show the idle
												// icon and attach `voiceClickListener` before
												// playback is started directly.
												holder.state = 0;
												updateVoiceState(holder);
												voiceClickListener.onClick(view);
											}
										}
									}
								});
								fileNameLayout.addView(append_file_layout);
							}
						}
					}
				}
			}

		}

		showProgress();
		showOperateBar();

	}
	
	/**
	 * Reads the holder from the view's tag, so any view passed here must carry a `VoiceItemHolder`
	 * tag.
	 */
	private View.OnClickListener voiceClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AttachmentListView.VoiceItemHolder item = (AttachmentListView.VoiceItemHolder) v.getTag();
			activity.helper.playRemote(item.path, item);
		}
	};
	
	
	/**
	 * State 1 shows only the loading bar, state 2 shows the animated playing icon, and any other
	 * value shows the idle icon. Click handling is removed while in state 1 or 2 and restored only
	 * in the idle branch.
	 */
	private void updateVoiceState(AttachmentListView.VoiceItemHolder view) {
		if (view.state == 1) {
			view.icon.setVisibility(View.INVISIBLE);
			view.playingIcon.setVisibility(View.INVISIBLE);
			view.loadingBar.setVisibility(View.VISIBLE);
			view.root.setOnClickListener(null);
		} else if (view.state == 2) {
			view.icon.setVisibility(View.INVISIBLE);
			view.playingIcon.setVisibility(View.VISIBLE);
			view.loadingBar.setVisibility(View.INVISIBLE);
			view.root.setOnClickListener(null);
			
			AnimationDrawable animationDrawable = (AnimationDrawable) view.playingIcon
					.getDrawable();
			// Start and stop are guarded by `isRunning`, so repeated calls with the same state do
			// not restart the animation.
			if (!animationDrawable.isRunning()) {
				animationDrawable.start();
			}
			
		} else {
			view.icon.setVisibility(View.VISIBLE);
			view.playingIcon.setVisibility(View.INVISIBLE);
			view.loadingBar.setVisibility(View.INVISIBLE);
			view.root.setOnClickListener(voiceClickListener);
			
			AnimationDrawable animationDrawable = (AnimationDrawable) view.playingIcon
					.getDrawable();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
			}
			
		}
	}

	@Override
	public void handleTouch(MotionEvent ev) {

	}

	@Override
	public void setRefreshing(boolean isRefreshing) {

	}

	@Override
	public void clearState() {

	}

}
