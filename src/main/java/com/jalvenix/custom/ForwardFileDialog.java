/*
 * Shows a centered dialog of share targets for one group file and runs the one chosen, closing the
 * dialog first on every button. The constructor fills an empty title with the file name, reads the
 * current user from SessionManager and then builds the view. The click handlers use that user's
 * nickname to build the shared web address and message text. Files of type "pic" share the image
 * itself to WeChat and QQ and lose the mail and link rows. All other files share a link with an
 * icon thumbnail and can copy or reset that link, and the dialog height follows the number of
 * visible rows.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.GlobalDefine;
import com.jalvenix.base.GroupFileRelinker;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.QqShareHelper;
import com.jalvenix.base.SessionManager;
import com.jalvenix.base.WeChatShare;
import com.jalvenix.content.GroupFileListContent;
import com.jalvenix.content.UserProfile;
import com.valmedor.www.R;

public class ForwardFileDialog extends Dialog {

	Window window = null;
	private RelativeLayout orgShareBtn, weixinBtn, qqBtn, copyLinkBtn, resetLinkBtn, mailBtn, cancelBtn;
	private Activity activity;
	private GroupFileListContent.GroupFileContent fileContent;
	private UserProfile userProfile;

	public ForwardFileDialog(Activity activity,
			GroupFileListContent.GroupFileContent cf) {
		super(activity, R.style.dialog);
		this.activity = activity;
		fileContent = cf;
		// The fallback changes the passed-in content object itself, so the caller also sees the
		// new title.
		if( fileContent.getTitle().equals("")){
			fileContent.setTitle(fileContent.getFile_name());
		}
		userProfile = SessionManager.getCurrentUser();
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.dialog_transmit_file_and_pic);

		// number of visible rows, used for the dialog height
		int index = 4;

		orgShareBtn = (RelativeLayout) findViewById(R.id.file_transmit_tuishiben_btn);
		weixinBtn = (RelativeLayout) findViewById(R.id.file_transmit_weixin_btn);
		qqBtn = (RelativeLayout) findViewById(R.id.file_transmit_qq_btn);
		mailBtn = (RelativeLayout) findViewById(R.id.file_transmit_mail_btn);
		copyLinkBtn = (RelativeLayout) findViewById(R.id.file_transmit_copy_link_btn);
		resetLinkBtn = (RelativeLayout) findViewById(R.id.file_transmit_reset_link_btn);
		cancelBtn = (RelativeLayout) findViewById(R.id.cancel_btn);

		// For pictures only four rows stay visible (organization share, WeChat, QQ, cancel), hence
		// index 4. Copy and reset get no listener here because their rows are hidden.
		if( fileContent.getType().equals("pic")){
			index = 4;
			copyLinkBtn.setVisibility(View.GONE);
			resetLinkBtn.setVisibility(View.GONE);
			mailBtn.setVisibility(View.GONE);
			
			weixinBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					ForwardFileDialog.this.dismiss();
					WeChatShare wcs = new WeChatShare(activity);
					wcs.shareOnlyPic(fileContent.getFile_url(), false);
				}
			});
			
			qqBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					ForwardFileDialog.this.dismiss();
					QqShareHelper qsh = new QqShareHelper(activity);
					qsh.downloadAndShareImage(fileContent.getFile_url());
				}
			});
			
		}else {
			// Every row is visible for other files, hence index 7.
			index = 7;
			weixinBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					ForwardFileDialog.this.dismiss();
					WeChatShare wcs = new WeChatShare(activity);
					// The thumbnail is a drawable resource whose id getFileIconRes derives from
					// the file URL.
					int id = GlobalDefine.getFileIconRes(fileContent.getFile_url());
					Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), id);
					// WeChat gets a link card made of the icon thumbnail, the title, a greeting
					// naming the sender, and the file's web address built for that nickname.
					wcs.shareWebpageWithBitmap(thumb,fileContent.getTitle(), "Hi,"+userProfile.getNickname()+"共享给你一份文件",fileContent.getFileWebAddress(userProfile.getNickname()), false);
				}
			});
			
			qqBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					ForwardFileDialog.this.dismiss();
					QqShareHelper qsh = new QqShareHelper(activity);
					int id = GlobalDefine.getFileIconRes(fileContent.getFile_url());
					Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), id);
					qsh.shareBitmapWithLink(thumb, fileContent.getTitle(), "Hi,"+userProfile.getNickname()+"共享给你一份文件", fileContent.getFileWebAddress(userProfile.getNickname()));
				}
			});
			
			copyLinkBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					ForwardFileDialog.this.dismiss();
					GroupsHelper.copyToClipboard(activity,fileContent.getFileWebAddress(userProfile.getNickname()),null);
				}
			});
			
			resetLinkBtn.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					ForwardFileDialog.this.dismiss();
					GroupFileRelinker gfl = new GroupFileRelinker(activity, fileContent);
					gfl.refreshDownloadId();
				}
			});
		}
		
		orgShareBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ForwardFileDialog.this.dismiss();
				// Organization sharing opens only when showProfessionalUpgradeDialog returns true;
				// otherwise the tap ends after the dismiss.
				if( GroupsHelper.showProfessionalUpgradeDialog(activity, null)){
					ActivityLauncher.chooseOrganizationToShareFile(activity, fileContent);
				}
			}
		});
		
		// This listener is set for both branches, but for pictures the mail row is hidden, so it
		// cannot be tapped.
		mailBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ForwardFileDialog.this.dismiss();
				String subject = fileContent.getTitle();
				String body = "分享文件: \""+fileContent.getTitle()+"\"\r\n下载地址: "+fileContent.getFileWebAddress(userProfile.getNickname());
				// Opens an email with an empty recipient, the title as subject, and a body holding
				// the title and the download address separated by CRLF.
				EmailSender es = new EmailSender(activity,"",subject, body);
				es.startSend();
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				ForwardFileDialog.this.dismiss();
			}
		});
		
		window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		lp.width = (int) (GroupsHelper.getScreenWidth(activity,0) * 0.9f);
		// Height is 50 dp per visible row, converted with dpToPx: 4 rows give 200 dp and 7 rows
		// give 350 dp.
		lp.height = GroupsHelper.dpToPx(50*index);
		window.setAttributes(lp);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	
	}
}
