package com.jalvenix.custom;

import android.app.Activity;
import android.content.Intent;

import com.jalvenix.content.OrganizationInfoContent;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;

/**
 * Signs in, or binds the current account, through a third-party service. Each service opens its
 * page in an OAuthDialog; WeChat goes through the WeChat app and comes back through
 * onWechatResponse. The callback gets the organizations of the signed-in user.
 */
public class ThirdLoginDialog {

	public interface OrganizationCallback {
		public void onOrganizationsLoaded(ArrayList<OrganizationInfoContent> organizations);
	}

	/**
	 * Hands an activity result back to a service's own sign-in app. No such app library is here,
	 * so it stays null.
	 */
	public interface SsoHandler {
		public void authorizeCallBack(int requestCode, int resultCode, Intent data);
	}

	public SsoHandler ssoHandler = null;

	private Activity activity;
	private OrganizationCallback callback;
	private boolean login;
	private OAuthDialog.OnLoginListener loginListener = new OAuthDialog.OnLoginListener() {
		@Override
		public void onLoginResult(int loginType, ArrayList<OrganizationInfoContent> companies) {
			if (callback != null)
				callback.onOrganizationsLoaded(companies);
		}
	};

	public ThirdLoginDialog(Activity activity, OrganizationCallback callback) {
		this(activity, callback, true);
	}

	/**
	 * login true signs in; false binds the service to the signed-in account.
	 */
	public ThirdLoginDialog(Activity activity, OrganizationCallback callback, boolean login) {
		this.activity = activity;
		this.callback = callback;
		this.login = login;
	}

	/** The login types are OAuthDialog's: the first for binding, the second for signing in. */
	private void open(int bindType, int loginType) {
		new OAuthDialog(activity, login ? loginType : bindType, loginListener).show();
	}

	public void loginQq() {
		open(3, 24);
	}

	public void loginSina() {
		open(2, 22);
	}

	public void loginTencent() {
		open(1, 21);
	}

	public void openBaiduDialog() {
		open(7, 26);
	}

	public void openGoogleDialog() {
		open(5, 23);
	}

	/**
	 * Asks the WeChat app to sign the user in; the answer comes to onWechatResponse.
	 */
	public void loginWechat(IWXAPI api) {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = login ? "login" : "bind";
		api.sendReq(req);
	}

	/**
	 * type is OAuthDialog's: 27 to sign in, 28 to bind. A refused or cancelled answer does
	 * nothing.
	 */
	public void onWechatResponse(SendAuth.Resp resp, int type) {
		if (resp == null || resp.errCode != BaseResp.ErrCode.ERR_OK)
			return;
		new OAuthDialog(activity, type, loginListener).loginWeixin(resp.code);
	}
}
