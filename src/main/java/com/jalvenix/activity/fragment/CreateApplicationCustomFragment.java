/*
 * Holds a custom application form with a title, a body and attachments, and submits it through the
 * host CreateApplicationActivity. Attachments come from a dialog offering the camera (request 8),
 * the photo selector (request 11) or a file chooser (request 31), and onActivityResult routes each
 * result to addFiles for images or addLocalFile for other files. bindData must run before
 * onCreateView, because bindViews uses the host activity. The camera's output path is kept across
 * instance-state saves so that the camera result can still be found after the fragment is
 * recreated.
 */
package com.jalvenix.activity.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.jalvenix.activity.CreateApplicationActivity;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.AttachmentListView;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.content.ApplicationContent;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.content.UploadFileResultContent;
import com.valmedor.www.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CreateApplicationCustomFragment extends DataFragment{
	
	private CreateApplicationActivity activity;
	private EditText titleInput;
	private EditText detailInput;

	private HorizontalScrollView attachScroll;
	private LinearLayout attachLayout;
	private LinearLayout filesRoot;

	private LinearLayout addFileButton;
	
	private AttachmentListView attachmentManager;
	
	private int requestCode = 0;
	private LayoutInflater layoutInflater = null;
	private ApplicationContent.ApplicationWrapper wrapper = null;
	private String cameraPath = "";

	private void addLocalFile(String localPath, String fileName) {
		FileItemContent fileItem = new FileItemContent();
		fileItem.setFile_path(localPath);
		// Type "3" is used for non-image files from the file chooser, while images added through
		// addFiles use "1".
		fileItem.setType("3");
		fileItem.setFile_name(fileName);
		attachmentManager.add(fileItem);
	}
	
	@Override
	public void setRefreshing(boolean clearData) {
		// Refills the form from the bound wrapper, if there is one; clearData is not used.
		if (wrapper != null)
			fillForm(wrapper);
	}
	
	public void addFiles(List<String> items)
	{
		for (String localPath : items)
		{
			FileItemContent fileItem = new FileItemContent();
			fileItem.setFile_path(localPath);
			fileItem.setType("1");
			attachmentManager.add(fileItem);
		}
	}
	
	private void submit() {
		
		String title = titleInput.getText().toString().trim();
		String detail = detailInput.getText().toString().trim();
		ArrayList<String> approver = activity.getApproverIdList();
		ArrayList<String> cc = activity.getFollowerUids();
		
		// Checks run in order (title, then body, then approver), and the first failure shows its
		// message and stops the submission.
		if ( title.equals("") )
		{
			GroupsHelper.showToast("请输入标题", 10);
			return;
		}
		if ( detail.equals("") )
		{
			GroupsHelper.showToast("请输入正文", 10);
			return;
		}
		
		if ( approver.isEmpty() )
		{
			GroupsHelper.showToast("请选择审批人", 10);
			return;
		}
		
		// The item carries only the title; the body and attachment list are passed to
		// submitWithUpload separately.
		ApplicationContent.ItemData item = new ApplicationContent.ItemData();
		item.setTitle(title);
		activity.submitWithUpload(activity.getApplicationType(), item, null, approver, cc, detail, "", attachmentManager.getFileItems());
	}
	
	public boolean hasContent()
	{
		String title = titleInput.getText().toString().trim();
		String detail = detailInput.getText().toString().trim();
		// Returns false only when the title and body are blank and there are no attachments; in
		// every other case the result is true.
		if ( title.equals("") && detail.equals("") && attachmentManager.getFileItems().isEmpty() ) return false;
		
		if ( activity.getApproverIdList().isEmpty() ) return true;
		
		return true;
	}
	private void bindViews(View view)
	{
		titleInput = (EditText) view.findViewById(R.id.setting_title);
		detailInput = (EditText) view.findViewById(R.id.setting_detail);

		attachScroll = (HorizontalScrollView) view.findViewById(R.id.create_announcement_scrollview);
		// Both attachment containers start hidden and are handed to AttachmentListView together
		// with the layout that holds the attachments.
		attachScroll.setVisibility( View.GONE );
		attachLayout = (LinearLayout) view.findViewById(R.id.create_announcement_attachment);
		filesRoot = (LinearLayout) view.findViewById( R.id.create_announcement_files_root );
		filesRoot.setVisibility( View.GONE );
		
		attachmentManager = new AttachmentListView( activity, Boolean.TRUE, 
				attachScroll, attachLayout, filesRoot, null, new AttachmentListView.AttachmentListener() {
			
			@Override
			public void onUploadResult(Object key, UploadFileResultContent result, String error) {
			}
			
			@Override
			public void onDelete(Object item) {
				attachmentManager.remove(item);
			}
		});
		
		addFileButton = (LinearLayout) view.findViewById(R.id.setting_add_file);
		addFileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddFileDialog();
			}
		});
		
		// The host activity's right button is what triggers submission of this form.
		this.activity.setRightButtonListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				submit();
			}
		});
	}
	
	public void openAlbum()
	{
		ActivityLauncher.openPhotoSelectorDefault( activity, false );
	}

	@Override
	public void bindData(Activity host, Object content, int page) {
		this.activity = (CreateApplicationActivity) host;
		this.requestCode = page;
		this.wrapper = (ApplicationContent.ApplicationWrapper) content;
	}
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 8 is the camera intent from openCamera; the photo is taken from cameraPath, and
		// a null or empty result from saveTempUpload adds nothing.
		if (requestCode == 8 && resultCode == Activity.RESULT_OK) 
		{
			
			String newPath = GroupsHelper.saveTempUpload( cameraPath );
			if ( newPath != null && !newPath.equals("") )
			{
				ArrayList<String> newPaths = new ArrayList<String>();
				newPaths.add( newPath );
				addFiles( newPaths );
			}
			
		} else if ( requestCode == 11 && resultCode == Activity.RESULT_OK ) 
		{
			// Expects the photo selector to return the chosen paths as a serializable list under
			// "key_photos"; data must be non-null here.
			Bundle bundle = data.getExtras();
			@SuppressWarnings("unchecked")
			List<String> paths = (List<String>) bundle.getSerializable( "key_photos" );
			addFiles(paths);
		} else if (requestCode == 31) 
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String filePath = data.getStringExtra( "INTENT_CHOOSE_FILE_KEY" );
				String fileName = data.getStringExtra( "INTENT_CHOOSE_FILE_NAME_KEY" );
				// A missing or empty path ends handling without adding anything.
				if (filePath == null || filePath.equals(""))
					return;
				
				// Image files are added like photos; any other file keeps its chosen name through
				// addLocalFile.
				if ( GroupsHelper.isImageFile( filePath ) )
				{
					ArrayList<String> newPaths = new ArrayList<String>();
					newPaths.add(filePath);
					addFiles(newPaths);
				}
				else
					addLocalFile( filePath, fileName );
			}
		}
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		layoutInflater = inflater;
		// Restores the camera path before the views are bound, so a camera result that arrives
		// after recreation still finds its file.
		if ( savedInstanceState != null )
		{
			cameraPath = savedInstanceState.getString( "camera_path", "" );
		}

		View view = inflater.inflate( R.layout.page_create_application_custom, container, false );
		bindViews(view);
		
		return view;
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		outState.putString( "camera_path", cameraPath );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();		
	}
	
	public void fillForm( ApplicationContent.ApplicationWrapper wrapper )
	{
		// When there is no description, the body and attachments are left as they are; the title
		// is always set, so wrapper.getItem() must be non-null.
		if ( wrapper.getDesc() != null )
		{
			detailInput.setText( wrapper.getDesc().getContent() );
			ArrayList<FileItemContent> files = wrapper.getDesc().getAttachments();
			attachmentManager.setFileItems( files );
		}
		titleInput.setText( wrapper.getItem().getTitle() );
	}
	
	public void showAddFileDialog()
	{
		ArrayList<String> modelNames = new ArrayList<String>();
		modelNames.add( "相机" );
		modelNames.add( "从相册选择" );
		modelNames.add( "附件" );
		modelNames.add( "取消" );
		
		final CharSequence items[] = modelNames.toArray( new CharSequence[ modelNames.size() ] );
		
		AlertDialog.Builder builder = DialogHelper.createTitledDialog(activity, "");
			builder.setItems( items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					
					
					// The choice is matched by label text, not by index; the fourth label matches
					// no branch, so choosing it only closes the dialog.
					CharSequence selected = items[item]; 
					if ( selected.equals( "相机" ) )
						openCamera();
					else if ( selected.equals( "从相册选择" ) )
						openAlbum();
					else if ( selected.equals( "附件" ) )
						ActivityLauncher.openFileChooser(activity);
				}
			});
			builder.setTitle( "请选择" );
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void openCamera()
	{
		// Built from the image directory and the current time in milliseconds, with no file
		// extension; it is stored in the field so that the result for request 8 can read this
		// file.
		cameraPath = GlobalDefine.imageDir + System.currentTimeMillis();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
		startActivityForResult(intent, 8);
	}
}
