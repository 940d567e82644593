/*
 * Lets the user pay an order by Alipay, WeChat or bank transfer, and offers contact shortcuts for
 * help. onCreate reads the order fields from the intent, then builds the views, then sets
 * RESULT_CANCELED as the default result. Only a successful payment replaces that default with
 * RESULT_OK. The Alipay result comes back through a callback object. The WeChat result comes back
 * later through handleEvent as event 8. The bank option hands off to another screen.
 */
package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.android.msp.demo.a_2;
import com.jalvenix.base.ActivityLauncher;
import com.jalvenix.base.GroupsHelper;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.valmedor.www.wxapi.WechatPayHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class ChoosePaymentActivity extends GroupsBaseActivity {
	private String orderId;
	private String level;
	private String subject;
	private String dayNum;
	private String price;
	private RelativeLayout alipayItem;
	private RelativeLayout wechatItem;
	private RelativeLayout bankItem;
	
	/**
	 * Receives events posted to this activity. Event 8 carries a WeChat BaseResp, and an errCode
	 * of 0 counts as success.
	 */
	@Override
	public void handleEvent(int event, Object param) {
		super.handleEvent(event, param);
		
		switch (event) {
		case 8:
			BaseResp resp = (BaseResp)param;
            if (resp.errCode == 0) {
            	// The result is set before finish() so the caller sees RESULT_OK. The toast still
            	// shows after finish because it goes through GroupsHelper and not through this
            	// window.
            	setResult(Activity.RESULT_OK);
        		finish();
        		
            	GroupsHelper.showToast("支付成功", 10);
            } else {
            	GroupsHelper.showToast("支付失败", 10);
            }
			break;
		}
	}
	
	/**
	 * The callback's a(...) receives a success flag and a message. On success it marks the result
	 * OK and closes the screen. On failure it toasts the message, or the default failure text when
	 * the message is null.
	 */
	public void payByAlipay() {
		a_2 alipay = new a_2(this, new a_2.c_2() {

			@Override
			public void a(boolean bSuccess, String message) {
				if (bSuccess) {
					setResult(Activity.RESULT_OK);
					ChoosePaymentActivity.this.finish();
					
					GroupsHelper.showToast("支付成功", 10);
				} else {
					if (message == null) {
						message = "支付失败";
					}
					GroupsHelper.showToast(message, 10);
				}
			}
		});
		
		// The subject is passed as both of the first two arguments, followed by the price and the
		// order id read in onCreate.
		alipay.c(subject, subject, price, orderId);
	}
	
	/**
	 * Success for this path is handled in handleEvent when event 8 arrives, not in the listener
	 * passed here.
	 */
	public void payByWechat() {		
		WechatPayHelper wechatPay = new WechatPayHelper(this, new WechatPayHelper.WechatPayListener() {
			
			@Override
			public void onPayResult(boolean success, String message) {
			}
		});
		wechatPay.pay(subject, subject, price, orderId);
	}
	
	/**
	 * Wires the title bar and each payment or contact row to its click action. The fields it uses
	 * must already be filled by onCreate.
	 */
	public void initViews() {
		
        LinearLayout bt = (LinearLayout)findViewById(R.id.groups_titlebar_left_btn);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	finish();
            }
        });
        TextView tv = (TextView)findViewById(R.id.groups_titlebar_left_text);
        tv.setText("选择支付方式");
        
        alipayItem = (RelativeLayout)findViewById(R.id.payment_alipay);
        alipayItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	payByAlipay();
            }
        });
        
        wechatItem = (RelativeLayout)findViewById(R.id.payment_wechat);
        wechatItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	payByWechat();
            }
        });
        bankItem = (RelativeLayout)findViewById(R.id.payment_bank);
        bankItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	ActivityLauncher.openPaymentBank(ChoosePaymentActivity.this);
            }
        });
        
        LinearLayout moreServiceRoot = (LinearLayout)findViewById(R.id.more_service_root);
        moreServiceRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// The chat share runs only when the logged-in user's id differs from the fixed id
            	// below, so that account never opens a chat with itself.
            	String myId = GroupsBaseActivity.currentUser.getId();
            	String jid = "52396ae0f5b787a72000000c";
            	if (!myId.equals(jid)) {
                	ActivityLauncher.shareFileToP2pChat(ChoosePaymentActivity.this, "52396ae0f5b787a72000000c", "客服助手", 
                			"https://img.cdn.example/2014/01/3492a757cfa402ba2053695deabbeab5.jpg", null, "");
            	}
            }
        });

        LinearLayout more400Root = (LinearLayout)findViewById(R.id.more_400_root);
        more400Root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
        		//直接拨打电话
        		Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "4000123456"));
        		// ACTION_CALL dials right away without the dialer confirming first, and Android
        		// requires the CALL_PHONE permission for it.
        		startActivity(dialIntent);
            }
        });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each field stays null if its extra is missing, and it is passed to the payment calls as
		// it is.
		Intent intent = getIntent();
		orderId = intent.getStringExtra("INTENT_PAYMENT_ORDER_KEY");
		level = intent.getStringExtra("INTENT_PAYMENT_LEVEL_KEY");
		subject = intent.getStringExtra("INTENT_PAYMENT_SUBJECT_KEY");
		dayNum = intent.getStringExtra("INTENT_PAYMENT_DAYNUM_KEY");
		price = intent.getStringExtra("INTENT_PAYMENT_PRICE_KEY");

		setContentView(R.layout.activity_choose_payment);
		
		initViews();
		// This default means that leaving by back, or after a failed payment, reports
		// RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onCurrentUserChanged(boolean bLogin) {
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
