/*
 * Lets the user share a personal referral link by SMS, email, QQ, WeChat or the clipboard, and
 * opens the referral results and terms screens. The link starts as the value cached on currentUser
 * and is shown by initViews. LoadLinkTask then replaces it when a fresh link is fetched and also
 * stores it through UserSession. Every share action reads the link field at click time, so a share
 * made before the fetch completes uses the cached value.
 */
package com.jalvenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.DialogHelper;
import com.jalvenix.base.EmailSender;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.QqShareHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.base.WeChatShare;
import com.jalvenix.content.TuiGuangContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class TuiGuangShareActivity extends GroupsBaseActivity {
	private TextView titleText;
	private LinearLayout titleLeftBtn;
	private RelativeLayout shareQueryBtn;
	private RelativeLayout protocolBtn;
	private LinearLayout emsBtn;
	private LinearLayout emailBtn;
	private LinearLayout quanBtn;
	private LinearLayout qqBtn;
	private LinearLayout weixinBtn;
	private LinearLayout linkBtn;
	private TextView linkText;
	private TextView hintText;

	/**
	 * Read by every share action at the moment of the click, and updated in place by LoadLinkTask.
	 */
	private String link = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_tuiguang_share);
		// use cached link first
		link = currentUser.getTuiguang_link();

		// Must follow the assignment above, because initViews copies link into linkText.
		initViews();
		
		// Started after the views exist, since onPostExecute writes to linkText.
		new LoadLinkTask().executeOnExecutor(NetTask.executor);
	}

	public void initViews() {
		titleLeftBtn = (LinearLayout) findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("推荐给朋友");

		shareQueryBtn = (RelativeLayout) findViewById(R.id.tuiguang_share_query_btn);
		shareQueryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openTuiGuangQuery(TuiGuangShareActivity.this);
			}
		});
		protocolBtn = (RelativeLayout) findViewById(R.id.tuiguang_share_protocol_btn);
		protocolBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityLauncher.openTuiGuangProtocol(TuiGuangShareActivity.this, "", false);
			}
		});
		emsBtn = (LinearLayout) findViewById(R.id.tuiguang_ems_btn);
		emsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareBySms();
			}
		});
		emailBtn = (LinearLayout) findViewById(R.id.tuiguang_email_btn);
		emailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareByEmail();
			}
		});
		quanBtn = (LinearLayout) findViewById(R.id.tuiguang_quan_btn);
		quanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareByQuan();
			}
		});
		qqBtn = (LinearLayout) findViewById(R.id.tuiguang_qq_btn);
		qqBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareByQq();
			}
		});
		weixinBtn = (LinearLayout) findViewById(R.id.tuiguang_weixin_btn);
		weixinBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareByWeixin();
			}
		});
		linkBtn = (LinearLayout) findViewById(R.id.tuiguang_link_btn);
		linkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupsHelper.copyToClipboard(TuiGuangShareActivity.this, link, "已复制到粘贴板");
			}
		});
		linkText = (TextView) findViewById(R.id.tuiguang_link);
		linkText.setText(link);

		hintText = (TextView)findViewById(R.id.tuiguang_share_hint);
		// The span set below starts at index 25, which is the length of the first literal, so only
		// the appended tip text is clickable. Changing the first literal requires changing that
		// index to match.
		SpannableString spannedText = new SpannableString("将此链接分享给您有需要的朋友。或者放在你的网站上。"+"获得更多收益的窍门");
		// only the trailing tip text is clickable
		spannedText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// The tip opens an informational dialog whose only button just closes it.
				AlertDialog.Builder builder = DialogHelper.createTitledDialog(TuiGuangShareActivity.this, "星桥协作提示");
				builder.setMessage("把链接分享给更多的人！如果能够同时配上你个人真实的推荐评价和一些图片，相信效果会更好。");
				builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.create().show();
			}
		}, 25, spannedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		hintText.setText(spannedText);
		// LinkMovementMethod routes taps to the ClickableSpan; without it the text renders but the
		// click never fires.
		hintText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Appends the current link to a fixed invitation message. SMS and email use this text, while
	 * QQ and WeChat pass the shorter getShareDesc text and the link separately.
	 */
	public String getShareText(){
		String text = "星桥协作可以用来管理团队的任务，还能像微信一样聊天，简单又方便，电脑手机都能用。我觉得你和你的团队可能会喜欢它。它对6人以下的团队是免费的，试试看。通过此链接注册，如果团队规模较大，需要付费，会额外有10%的优惠。" + link;
		return text;
	}

	public void shareByEmail(){
		new EmailSender(this, "", "星桥协作邀请", getShareText()).startSend();
	}

	public void shareBySms(){
		// An ACTION_VIEW intent with the mms-sms type and an sms_body extra opens a messaging app
		// prefilled with the share text.
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.putExtra("sms_body", getShareText());  
		intent.setType("vnd.android-dir/mms-sms");  
		startActivity(intent);
	}

	public void shareByQq(){
		QqShareHelper helper = new QqShareHelper(this);
		helper.shareBitmapWithLink(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big), getShareDesc(), "星桥协作邀请", link);
	}
	
	/**
	 * Calls the same WeChatShare method with the same arguments as shareByQuan, except that the
	 * final flag is false here and true there.
	 */
	public void shareByWeixin(){
		WeChatShare share = new WeChatShare(this);
		share.shareWebpageWithBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big), getShareDesc(), "星桥协作邀请", link, false);
	}
	
	public void shareByQuan(){
		WeChatShare share = new WeChatShare(this);
		share.shareWebpageWithBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_tuishiben_big), getShareDesc(), "星桥协作邀请", link, true);
	}
	
	/**
	 * Fetches the current link on NetTask.executor. If the response passes
	 * GroupsHelper.checkResponse, it updates the label, the link field and the UserSession cache;
	 * otherwise the cached link stays in place.
	 */
	public class LoadLinkTask extends AsyncTask<Void, Void, Void>{
		TuiGuangContent result;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			result = GroupApi.getPromoUrl(currentUser.getId(), currentUser.getToken());
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			if (GroupsHelper.checkResponse(result, TuiGuangShareActivity.this, false)){
				linkText.setText(result.getData());
				link = result.getData();
				UserSession.setTuiguangLink(link);
			}

			super.onPostExecute(aVoid);
		}
	}

	@Override
	public void onCurrentUserChanged(boolean needfinish) {
	}
	
	public String getShareDesc(){
		return "星桥协作可以用来管理团队的任务，还能像微信一样聊天，简单又方便。";
	}
}
