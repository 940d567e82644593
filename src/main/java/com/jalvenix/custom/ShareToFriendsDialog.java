/*
 * Shows a centered dialog that offers several ways to send one title, description and link: an
 * in-app organization share, WeChat, QQ, email and SMS. The constructor stores the three strings
 * and the calling activity, then builds the view and wires each row's click handler to a share
 * method that reads those stored fields. Each share method creates its own helper per click. The
 * dialog stays open after a share and closes on the cancel row, back, or a touch outside.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.QqShareHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.WeChatShare;
import com.jalvenix.content.UserProfile;
import com.valmedor.www.R;

public class ShareToFriendsDialog extends Dialog{

	Window window = null;

	private RelativeLayout tuishibenBtn;
	private RelativeLayout wechatBtn;
	private RelativeLayout qqBtn;
	private RelativeLayout mailBtn;
	private RelativeLayout smsBtn;
	private RelativeLayout cancelBtn;
	
	private UserProfile userProfile;

	private String shareTitle;
	private String shareDesc;
	private String shareUrl;
	
	private Activity activity;
	
	public ShareToFriendsDialog(Activity context, String shareTitle, String shareDesc, String shareUrl) {
		super(context, R.style.dialog);
		this.activity = context;
		this.shareTitle = shareTitle;
		this.shareDesc = shareDesc;
		this.shareUrl = shareUrl;
		userProfile = UserSession.getCurrentUser();
		initViews();
	}

	private void initViews() {
		
		setContentView(R.layout.dialog_share_to_friends);

		tuishibenBtn = (RelativeLayout) findViewById(R.id.share_tuishiben_btn);
		wechatBtn = (RelativeLayout) findViewById(R.id.share_wechat_btn);
		qqBtn = (RelativeLayout) findViewById(R.id.share_qq_btn);
		mailBtn = (RelativeLayout) findViewById(R.id.share_mail_btn);
		smsBtn = (RelativeLayout) findViewById(R.id.share_sms_btn);
		cancelBtn = (RelativeLayout) findViewById(R.id.cancel_btn);
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShareToFriendsDialog.this.dismiss();
			}
		});

		tuishibenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The organization share proceeds only when showProfessionalUpgradeDialog returns
				// true; otherwise the click does nothing further here. Only the title is passed
				// on, not the description or link.
				boolean isPro = GroupsHelper.showProfessionalUpgradeDialog(activity, null);
				if (isPro) {
					ActivityLauncher.chooseOrganizationToShareText(activity, shareTitle);
				}
			}
		});
		
		wechatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareToWechat();
			}
		});
		
		qqBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareToQq();
			}
		});
		
		mailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareByMail();
			}
		});
		
		smsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareBySms();
			}
		});
		
		window = getWindow(); 
		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// Width is 90% of the width GroupsHelper reports, truncated by the int cast (1080 gives
		// 972); height is a fixed 300 dp converted to pixels.
		wl.width = (int) (GroupsHelper.getScreenWidth(activity, 0) * 0.9f);
		wl.height = GroupsHelper.dpToPx(300);
		window.setAttributes(wl);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
	
	public void shareByMail() {
		// The recipient is left empty for the user to fill in; the body is the description, a
		// newline, then the URL.
		EmailSender mailSender = new EmailSender(activity, "", shareTitle, shareDesc + "\n" + shareUrl);
		mailSender.startSend();
	}

	public void shareToQq() {
		QqShareHelper qqShare = new QqShareHelper(activity);
		// QQ and WeChat both use the same bundled icon as the thumbnail, decoded again on every
		// call.
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.company_default_icon);
		qqShare.shareBitmapWithLink(bitmap, shareTitle, shareDesc, shareUrl);
	}
	
	public void shareBySms() {
		Intent btIntent = new Intent(Intent.ACTION_VIEW);
		// Only the title goes into the message body, so the description and URL are not sent by
		// SMS.
		btIntent.putExtra("sms_body", shareTitle);
		btIntent.setType("vnd.android-dir/mms-sms");
		activity.startActivity(btIntent);
	}

	public void shareToWechat() {
		WeChatShare wechatShare = new WeChatShare(activity);
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.company_default_icon);
		// Differs from shareToWechatMoments only in the last argument, false here and true there;
		// no button in this dialog calls the moments variant.
		wechatShare.shareWebpageWithBitmap(bitmap, shareTitle, shareDesc, shareUrl, false);
	}
	
	public void shareToWechatMoments() {
		WeChatShare wechatShare = new WeChatShare(activity);
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.company_default_icon);
		wechatShare.shareWebpageWithBitmap(bitmap, shareTitle, shareDesc, shareUrl, true);
	}

}
