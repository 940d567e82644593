package com.valmedor.www.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalvenix.base.WeChatShare;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valmedor.www.GroupsBaseActivity;

/**
 * WeChat calls this screen back with the answer to a request of the app. A sign-in answer goes to
 * the screen that asked (event 7), a payment answer likewise (event 8), and a successful share
 * sets isShareSuccess for the sharing screen to report when it comes back.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public static boolean isShareSuccess = false;

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WeChatShare.APP_ID, false);
		api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		GroupsBaseActivity asker = GroupsBaseActivity.lastActivity;
		if (resp instanceof SendAuth.Resp) {
			if (asker != null) {
				asker.handleEvent(7, resp);
			}
		} else if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (asker != null) {
				asker.handleEvent(8, resp);
			}
		} else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			isShareSuccess = true;
		}
	}
}
