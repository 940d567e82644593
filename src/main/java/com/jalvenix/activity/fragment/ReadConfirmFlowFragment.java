/*
 * Shows one read-confirm document: its title, its creation time and issuer, and a tappable list of
 * attached files, with a button to confirm receipt. The host calls onCreateView to inflate and
 * bind the widgets, then bindData(Activity, ...) to store the activity, then bindItem to fill
 * everything from the content, so views and activity must exist before bindItem runs. Attachments
 * come from the first approver's item keyed "item_393", and picUrls is shared between row creation
 * and the image pager. Confirming runs a network task that, on success, returns the updated data
 * to the host activity and finishes it.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvenix.activity.CustomFlowDetailActivity;
import com.jalvenix.base.AttachmentListView.VoiceItemHolder;
import com.jalvenix.base.FileIntentFactory;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.ExcelAppModuleContent;
import com.jalvenix.content.ExcelDetailContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.ShenpiCustomItemContent;
import com.jalvenix.content.ShenpiCustomValueContent;
import com.jalvenix.custom.ImagePagerDialog;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.StringNetTask;
import com.jalvenix.task.TaskListener;
import com.valmedor.www.R;

import java.util.ArrayList;

public class ReadConfirmFlowFragment extends TouchFragment {

	private TextView titleView;
	private TextView timeView;

	//"确认收文"按钮，尚未确认收文时显示
	private Button handleButton;
	
	/**
	 * Emptied and refilled on each bindData, with one inflated row per attached file.
	 */
	private LinearLayout fileNameLayout;

	private LayoutInflater inflater;
	
	/**
	 * Stays null until bindItem; the confirm button reads its id at click time.
	 */
	private ExcelAppModuleContent excelContent = null;

	/**
	 * Refilled on every bindItem from the first non-null approver's content list.
	 */
	private ArrayList<ShenpiCustomItemContent> items = new ArrayList<ShenpiCustomItemContent>();
	/**
	 * URLs of "pic" attachments in row order, so the pager can open at the tapped image. For rows
	 * [pic A, files B, pic C] this holds [A, C], and tapping C opens index 1.
	 */
	private ArrayList<String> picUrls = new ArrayList<String>();

	/**
	 * Set by bindData(Activity, ...); the cast there requires the host to be a
	 * CustomFlowDetailActivity.
	 */
	private CustomFlowDetailActivity activity;
	
	private void bindViews(View v) {

		titleView = (TextView) v.findViewById(R.id.custom_flow_title);
		timeView = (TextView) v.findViewById(R.id.custom_flow_time);

		fileNameLayout = (LinearLayout) v.findViewById(R.id.custom_flow_file_name_layout);
		
		handleButton = (Button) v.findViewById(R.id.handle_btn);
		handleButton.setText("确认收文");
		handleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The task is built from the id of whatever content is bound at the moment of the
				// click.
				NetTask task = new StringNetTask(excelContent.getId());
				task.setListener(new TaskListener() {

					@Override
					public void onStart() {
						activity.showSubmittingDialog();
					}
					@Override
					public void onResult(BaseContent content) {
						// The dialog is dismissed before the response is checked, so it closes
						// whether or not the request succeeded.
						activity.dismissProgressDialog();

						ExcelDetailContent con = (ExcelDetailContent) content;
						if (GroupsHelper.checkResponse(con, activity, false)) {
							GroupsHelper.showToast("处理成功", 10);
		
							Intent in = new Intent();
							// Only an accepted response reaches this point; the updated data goes
							// back under this key with result code 63, and the activity then
							// closes.
							in.putExtra("INTENT_EXCEL_APP_CONTENT", con.getData());
							activity.setResult(63, in);
							activity.finish();
						}
					}
				});
				task.executeTask();
			}
		});
	}
	
	/**
	 * Looks only at the first approver entry and returns the value of the first item keyed
	 * "item_393" whose value has a non-null file list. Null items and null keys are skipped, and
	 * null comes back when nothing matches.
	 */
	private ShenpiCustomValueContent findFileValue() {
		if (excelContent == null)
			return null;

		if (excelContent.getUser_list() == null
				|| excelContent.getUser_list().isEmpty())
			return null;

		ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> ul = excelContent
				.getUser_list();
		ExcelAppModuleContent.ExcelAppApproverItem ui = ul.get(0);
		ArrayList<ShenpiCustomItemContent> sl = ui.getExcel_content_list();
		if (sl == null)
			return null;
		for (ShenpiCustomItemContent i : sl) {
			if (i == null || i.getKey() == null)
				continue;

			if (i.getKey().equals("item_393")) {
				if (i.getValue() != null && i.getValue().getFiles() != null) {
					return i.getValue();
				}
			}
		}
		return null;
	}

	private void loadItems() {
		// Clearing first keeps a repeated bindItem from appending duplicates.
		items.clear();
		if(excelContent.getUser_list() != null){
			ArrayList<ExcelAppModuleContent.ExcelAppApproverItem> ul = excelContent
					.getUser_list();

			// only the first non-null approver's items are taken
			for (ExcelAppModuleContent.ExcelAppApproverItem i : ul) {
				if (i == null)
					continue;
				if(i.getExcel_content_list() != null){
					for (ShenpiCustomItemContent item : i.getExcel_content_list()) {
						items.add(item);
					}
				}
				// Stops after the first non-null approver even when its content list is null.
				return;
			}
		}
	}

	private void bindData() {
		// Both are reset so that rebinding does not stack rows or keep stale image URLs.
		fileNameLayout.removeAllViews();
		picUrls.clear();
		if (!excelContent.isReadConfirm()) {
			handleButton.setVisibility(View.VISIBLE);
		} else {
			handleButton.setVisibility(View.GONE);
		}
		if (excelContent.getTitle() != null)
			titleView.setText(excelContent.getTitle());

		// With a creation time this becomes "<formatted time> · 签发：<nickname>"; without one, only
		// the "签发：" part is shown.
		String time = "";
		if (excelContent.getCreated() != null)
			time = GroupsHelper.toMonthDayTimeSeconds(excelContent.getCreated())
					+ " · ";
		
		String name = "签发：" + excelContent.getNickname();
		time += name;
		if (time != null)
			timeView.setText(time);

		// One pager is shared by every row's click handler.
		final ImagePagerDialog imagePager = new ImagePagerDialog(activity);
		if (excelContent.getUser_list() != null) {

			ShenpiCustomValueContent file = findFileValue();
			// Returning here leaves the file list empty.
			if (file == null)
				return;

			if (file.getFiles() != null && !file.getFiles().isEmpty()) {

				for (final FileItemContent i : file.getFiles()) {

					View v = activity.getLayoutInflater().inflate(
							R.layout.custom_flow_file_name_tv, null);

					TextView fileName = (TextView) v
							.findViewById(R.id.custom_flow_file_name);
					if (i.getFile_name() != null)
						fileName.setText(i.getFile_name());

					// Picture URLs are collected while the rows are built, so the list is complete
					// before any tap.
					if(i.getShowType().equals("pic")){
						if(i.getFile_url() != null)
							picUrls.add(i.getFile_url());
					}

					fileName.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Rows without a URL ignore taps.
							if (i.getFile_url() == null)
								return;

							if(i.getShowType().equals("files")){
								// Http URLs go to the activity's file action dialog with the name
								// and id; anything else is opened with an intent from
								// FileIntentFactory, and nothing happens if that intent is null.
								if(GroupsHelper.isHttpUrl(i.getFile_url())){

									activity.showFileActionDialog(i.getFile_url(), i.getFile_name(), i.getFile_id());
								}else{
									Intent intent = FileIntentFactory
											.createOpenIntent(i.getFile_url());
									if (intent != null) {
										activity.startActivity(intent);
									}
								}
							}else if (i.getShowType().equals("pic")) {
								if (GroupsHelper.isHttpUrl(i.getFile_url())) {
									// indexOf returns the first match, so a duplicated URL opens
									// at its first copy.
									int index = picUrls.indexOf(i.getFile_url());
									imagePager.showImages(picUrls, index);
								}
							}else if (i.getShowType().equals("voice")) {
								// Builds a holder around a freshly inflated voice view that is
								// never added to the layout, sets it idle, then calls the shared
								// listener directly to start playback.
								VoiceItemHolder voiceItemHolder = new VoiceItemHolder();
								View mainView = activity.getLayoutInflater().inflate(R.layout.attachment_create_job_voice_item,null);
								voiceItemHolder.root = mainView;
								voiceItemHolder.icon= (ImageView) mainView.findViewById(R.id.attachment_voice_icon);
								voiceItemHolder.playingIcon= (ImageView) mainView.findViewById(R.id.attachment_voice_playing_icon);
								voiceItemHolder.loadingBar = (ProgressBar) mainView.findViewById(R.id.attachment_voice_loading);
								voiceItemHolder.path = i.getFile_url();
								mainView.setTag(voiceItemHolder);
								voiceItemHolder.state = 0;
								updateVoiceState(voiceItemHolder);
								itemClickListener.onClick(mainView);
							}
						}
					});
					fileNameLayout.addView(v);
				}
			}
		}
	}

	/**
	 * Any state other than 1 or 2 is treated as idle. Loading and playing remove the root's click
	 * listener so taps cannot start playback again, and idle restores it. The playing icon's
	 * drawable must be an AnimationDrawable, or the casts fail.
	 */
	private void updateVoiceState(VoiceItemHolder vih) {
		switch (vih.state) {
		case 1: // loading
			vih.icon.setVisibility(View.INVISIBLE);
			vih.playingIcon.setVisibility(View.INVISIBLE);
			vih.loadingBar.setVisibility(View.VISIBLE);
			vih.root.setOnClickListener(null);
			break;
		case 2: // playing
			vih.icon.setVisibility(View.INVISIBLE);
			vih.playingIcon.setVisibility(View.VISIBLE);
			vih.loadingBar.setVisibility(View.INVISIBLE);
			vih.root.setOnClickListener(null);
			AnimationDrawable frameAnim = (AnimationDrawable) vih.playingIcon
					.getDrawable();
			if (!frameAnim.isRunning())
				frameAnim.start();
			break;
		default: // idle
			vih.icon.setVisibility(View.VISIBLE);
			vih.playingIcon.setVisibility(View.INVISIBLE);
			vih.loadingBar.setVisibility(View.INVISIBLE);
			vih.root.setOnClickListener(itemClickListener);
			AnimationDrawable frameAnim2 = (AnimationDrawable) vih.playingIcon
					.getDrawable();
			if (frameAnim2.isRunning())
				frameAnim2.stop();
			break;
		}
	}

	/**
	 * Reads the holder from the view's tag, so the tag must be set before a click, then hands its
	 * path and the holder itself to the activity's helper.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			VoiceItemHolder vih = (VoiceItemHolder) view.getTag();
			activity.helper.playRemote(vih.path, vih);
		}
	};


	@Override
	public void bindData(Activity activity, Object value, int position) {
		// Only the activity is kept; value and position are not used.
		this.activity = (CustomFlowDetailActivity)activity;
	}

	@Override
	public void bindItem(Object item) {
		// This content drives both loadItems and bindData.
		this.excelContent = (ExcelAppModuleContent) item;

		loadItems();
		
		if (this.excelContent != null)
			bindData();
	}

	/**
	 * This override, clearState and handleTouch do nothing in this fragment.
	 */
	@Override
	public void setRefreshing(boolean isRefreshing) {

	}

	@Override
	public void clearState() {
	}

	@Override
	public void handleTouch(MotionEvent e) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.inflater = inflater;
		// Inflated without attaching to the container; the container is passed only so layout
		// parameters resolve.
		View view = inflater.inflate(R.layout.read_confirm_custon_flow_fragment,
				container, false);
		bindViews(view);

		return view;
	}
}
