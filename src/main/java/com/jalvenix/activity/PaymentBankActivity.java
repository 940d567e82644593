/*
 * Static bank-transfer screen: a back button that finishes it, a support-chat entry, and a phone
 * entry that places a call directly.
 */
package com.jalvenix.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenix.base.ActivityLauncher;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;

public class PaymentBankActivity extends GroupsBaseActivity
{
	private LinearLayout titleLeftBtn;// 标题栏左侧按钮
	private TextView titleText;// 标题栏标题

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_bank);
		initViews();
	}

	public void initViews()
	{
		titleLeftBtn = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
		titleLeftBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		titleText = (TextView)findViewById(R.id.groups_titlebar_left_text);
		titleText.setText("银行转账");

		LinearLayout moreServiceRoot = (LinearLayout)findViewById(R.id.more_service_root);
		moreServiceRoot.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The chat is skipped when the signed-in user is the same account the chat would
				// open with.
				if (!currentUser.getId().equals("52396ae0f5b787a72000000c")) // 当前用户不是客服账号
				{
					String configUrl = "https://cdn.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg";
					ActivityLauncher.shareFileToP2pChat(PaymentBankActivity.this, "52396ae0f5b787a72000000c", "客服阿青", configUrl, null, "");
				}
			}
		});

		LinearLayout more400Root = (LinearLayout)findViewById(R.id.more_400_root);
		more400Root.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// ACTION_CALL places the call without first showing the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4001234567"));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCurrentUserChanged(boolean force)
	{

	}

}
