/*
 * Shows an action sheet for one shared file and runs the action the user picks. Before building
 * the view, initViews works out whether the current user may delete or move the file. It checks
 * file ownership, then ownership of the project matching the folder, then the folder's manage
 * rules, and finally the user's role in the file's source group. Pictures and other files get
 * different layouts and buttons, and both layouts share the centred window setup at the end.
 * Deleting runs DeleteFileTask on NetTask.executor. It shows a progress dialog first, calls the
 * API in the background, then shows a toast and informs OnFileDeleteListener.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.FileOpener;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ImageDownloader;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.DialogUtils;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.GroupFileListContent.GroupFileContent;
import com.jalvenix.content.GroupInfoContent.GroupUser;
import com.jalvenix.content.ProjectListContent.ProjectItemContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.VisitFileGroupListContent.VisitFileGroupContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.service.GroupDataService;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

public class FileOperateDialog extends Dialog{

	private Activity activity = null;
	private GroupFileContent file = null;
	private VisitFileGroupContent folder = null;
	private RelativeLayout downloadOpenBtn = null;
	private RelativeLayout transmitBtn = null;
	private RelativeLayout deleteBtn = null;
	private RelativeLayout moveFolderBtn = null;
	private RelativeLayout cancelBtn = null;
	private TextView downloadText = null;
	private OnFileDeleteListener listener = null;
	private RelativeLayout showWebBtn = null;
	private UserProfile currentUser = null;

	private RelativeLayout picTransmitBtn = null;
	private RelativeLayout picSaveBtn = null;
	private RelativeLayout picDeleteBtn = null;
	private RelativeLayout picMoveBtn = null;

	public FileOperateDialog(Activity context,GroupFileContent file,OnFileDeleteListener listener){
		super(context,R.style.dialog);
		this.activity = context;
		this.file = file;
		this.listener = listener;

		currentUser = UserSession.getCurrentUser();

		initViews();
	}
	
	public FileOperateDialog(Activity context,GroupFileContent file,VisitFileGroupContent folder,OnFileDeleteListener listener) {
		super(context,R.style.dialog);
		this.activity = context;
		this.file = file;
		this.folder = folder;
		this.listener = listener;
		
		currentUser = UserSession.getCurrentUser();

		initViews();
	}

	Window window = null;
	private void initViews() {
		boolean owneredFile = false;
		
		// The first grant of delete and move rights: the logged-in user's id equals the file's
		// uploader id.
		if (null != currentUser && currentUser.getId().equals(file.getUser_id())) {
			owneredFile = true;
		}
		
		// 在公开文件夹内，如果上面发现文件不是自己的文件，但文件夹是自己的，则显示删除
		if (null != folder) {		
			// A folder whose id matches a project grants rights when the user is among that
			// project's owner ids or is its creator; the loop stops at the first grant.
			for (ProjectItemContent item : GroupDataService.getInstance().getProjects()) {
				if (folder.getId().equals(item.getId())	&& (item.getOwner_uids().contains(currentUser.getId())
								|| item.getUser_id().equals(currentUser.getId()))) {
					owneredFile = true;
					break;
				}
			}
			
			// Only consulted when neither the file nor the project check already granted rights.
			if ( !owneredFile && hasManagePermission()) {
				owneredFile = true;
			}
		} 

		// 如果是从群组里面来的,判断是否有删除权限
		if (folder == null && !owneredFile && !file.getFrom_group_id().equals("")) {
			GroupUser groupUser = GroupDataService.getInstance().findGroupUser(file.getFrom_group_id(), currentUser.getId());
			// Any role other than 0 in the source group counts as permission to delete and move.
			if (groupUser != null && groupUser.getUser_role() != 0) {
				owneredFile = true;
			}
		}

		// Only the type "pic" uses the picture layout; every other type falls through to the file
		// layout.
		if(file.getType().equals("pic")){//图片的操作
			this.setContentView(R.layout.dialog_operate_pic);
			picTransmitBtn = (RelativeLayout) findViewById(R.id.pic_transmit_btn);
			picTransmitBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
					new ForwardFileDialog(activity, file).show();
					
				}
			});
			picSaveBtn = (RelativeLayout) findViewById(R.id.pic_save_gallery_btn);
			picSaveBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
					// The ImageDownloader instance is not kept; constructing it with the activity
					// and file URL is the whole save action here.
					new ImageDownloader(activity, file.getFile_url());
				}
			});
			picMoveBtn = (RelativeLayout) findViewById(R.id.pic_move_folder_btn);
			picMoveBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
					ActivityLauncher.openMoveOrUploadFileWithIds(activity, GlobalDefine.folderModeMoveFile,file.getId(),"");
				}
			});
			picDeleteBtn = (RelativeLayout) findViewById(R.id.pic_delete_btn);
			picDeleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
					// Passes false, which reaches OnFileDeleteListener as isFile, so callers can
					// tell a picture deletion from a file deletion.
					new DeleteFileTask(file, false).executeOnExecutor(NetTask.executor);
				}
			});
			cancelBtn = (RelativeLayout) findViewById(R.id.cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
					
				}
			});
			// Users without rights still see forward, save and cancel; only delete and move are
			// hidden.
			if(!owneredFile){
				picDeleteBtn.setVisibility(View.GONE);
				picMoveBtn.setVisibility(View.GONE);
			}
		}else{//文件的操作
			this.setContentView(R.layout.dialog_operate_file);
			downloadOpenBtn = (RelativeLayout)findViewById(R.id.file_download_or_open_btn);
			downloadOpenBtn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
					FileOpener.getInstance().openFile(file.getFile_url(),file.getTitle());
				}
			});
	
	
			transmitBtn = (RelativeLayout) findViewById(R.id.file_transmit_btn);
			transmitBtn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
					new ForwardFileDialog(activity, file).show();
				}
			});
	
			deleteBtn =(RelativeLayout) findViewById(R.id.file_delete_btn);
			deleteBtn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
					// Passes true as isFile, the counterpart of the picture branch's false.
					new DeleteFileTask(file, true).executeOnExecutor(NetTask.executor);
				}
			});
	
			cancelBtn = (RelativeLayout)findViewById(R.id.cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
				}
			});
	
			showWebBtn = (RelativeLayout)findViewById(R.id.file_show_web_btn);
			showWebBtn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					FileOperateDialog.this.dismiss();
					FileOpener.getInstance().openWebView(file.getFile_url(), file.getId());
				}
			});
			
			// 添加移动文件的按钮
			moveFolderBtn = (RelativeLayout)findViewById(R.id.file_move_folder_btn);
			moveFolderBtn.setOnClickListener(new View.OnClickListener() {
				// 跳转到文件移动的界面
				@Override
				public void onClick(View v) { 
					FileOperateDialog.this.dismiss();
					ActivityLauncher.openMoveOrUploadFileWithIds(activity, GlobalDefine.folderModeMoveFile,file.getId(),"");
				}
			});
	
			downloadText = (TextView) findViewById(R.id.file_download_or_open_text);
			
			// Same rule as the picture layout: without rights, delete and move are removed from
			// the sheet.
			if(!owneredFile){
				deleteBtn.setVisibility(View.GONE);
				moveFolderBtn.setVisibility(View.GONE);
			}
	
			// One button serves both roles, and only its label changes: "打开" (open) when
			// FileOpener reports the URL openable, otherwise "下载" (download). The click always
			// calls openFile.
			if(FileOpener.getInstance().isOpenable(file.getFile_url())){
				downloadText.setText("打开");
			}else{
				downloadText.setText("下载");
			}
	
			// The web-view button appears only for URLs that GroupsHelper classifies as documents.
			if(GroupsHelper.isDocumentFile(file.getFile_url())){
				showWebBtn.setVisibility(View.VISIBLE);
			}else{
				showWebBtn.setVisibility(View.GONE);
			}
		}

		window = getWindow();
		// Width is 90% of the screen width, truncated to int; for example, a 1080 px screen gives
		// a 972 px dialog.
		WindowManager.LayoutParams lp = window.getAttributes();
		
		window.setGravity(Gravity.CENTER);
		
		//设置Dialog的窗口大小
		lp.width = (int)(GroupsHelper.getScreenWidth(activity, 0) * 0.9f);
		window.setAttributes(lp);
		

		// Both back and an outside tap close the sheet without any action.
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

	}

	/**
	 * Grants manage rights by folder kind. A private-folder label always grants them. A group
	 * folder grants them when the user's role in the group with the folder's id is not 0. A plain
	 * folder grants them only to its creator. Any other kind, or no folder, returns false.
	 */
	private boolean hasManagePermission() {
		if (folder != null) {
			if (folder.getFolder_special().equals(GlobalDefine.privateFolderLabel)) {
				return true;
			}

			if (folder.getFolder_special().equals(GlobalDefine.groupFolderType)) {
				GroupUser groupUser = GroupDataService.getInstance().findGroupUser(folder.getId(), currentUser.getId());
				if (groupUser != null && groupUser.getUser_role() != 0) {
					return true;
				}
			} else if(folder.getFolder_special().equals(GlobalDefine.folderLabel)){
				if(folder.getCreator_id().equals(currentUser.getId())){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called only after a successful server reply, with the flag given to DeleteFileTask and the
	 * deleted file.
	 */
	public interface OnFileDeleteListener{
		void onFileDeleted(boolean isFile, GroupFileContent file);
	}

	/**
	 * Inner class, so it reads the dialog's folder, currentUser, activity and listener. The
	 * ProgressDialog is created in onPreExecute and cancelled in onPostExecute, so the task must
	 * be started through execute or executeOnExecutor.
	 */
	public class DeleteFileTask extends AsyncTask<Void, Void, Void> {

		private GroupFileContent file = null;
		private BaseContent result = null;
		private boolean isFile = false;
		private ProgressDialog progressDialog;
		
		DeleteFileTask(GroupFileContent file, boolean isFile){
			this.file = file;
			this.isFile = isFile;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Inside a folder, deleting calls transferFile with the folder id and kind rather than
			// deleteFiles.
			if (folder != null) {
				result = GroupApi.transferFile(currentUser.getId(), currentUser
						.getToken(), folder.getId(), folder.getFolder_special(), file.getId());
			} else{
				// A group file sends the group id with true. A direct file sends the other user's
				// id (p2p_another_uid) with false.
				if(!file.getFrom_group_id().equals("")){
					result= GroupApi.deleteFiles(currentUser.getId(), currentUser
							.getToken(), file.getFrom_group_id(), true, file.getId());
				}else{
					result= GroupApi.deleteFiles(currentUser.getId(), currentUser
							.getToken(), file.getP2p_another_uid(), false, file.getId());
				}
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Closes the non-cancelable progress dialog before any toast, whether the call
			// succeeded or not.
			progressDialog.cancel();
			
			// this.result is the server reply stored in the field, not the Void parameter that
			// shadows it here.
			if (GroupsHelper.checkResponse(this.result, activity, false)) {
				GroupsHelper.showToast("删除成功", 10);
				if(listener!=null){
					listener.onFileDeleted(isFile,file);
				}
			} else {
				GroupsHelper.showToast("删除失败", 10);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogUtils.createTitledProgressDialog(activity, "提交中...");
			// Not cancelable, so the user cannot dismiss it while the request is running.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

}
