package com.jalvenix.custom;

import android.net.Uri;

/**
 * The authorize pages of the third-party sign-in services that OAuthDialog opens. Each page sends
 * the user back to the address OAuthDialog waits for. Sign-in services are not rebuilt here: the
 * app holds no client ids or secrets for them, so CLIENT_ID stays empty and the services refuse
 * until one is set.
 */
class ThirdPartyAuth {

	static String CLIENT_ID = "";

	private static String page(String authorizeUrl, String responseType, String redirectUrl) {
		return Uri.parse(authorizeUrl).buildUpon().appendQueryParameter("response_type", responseType)
				.appendQueryParameter("client_id", CLIENT_ID).appendQueryParameter("redirect_uri", redirectUrl)
				.build().toString();
	}

	static class TencentWeiboUtil {
		static String getAuthorizeUrl() {
			return page("https://open.t.qq.com/cgi-bin/oauth2/authorize", "token", "http://www.sample-app.example/");
		}

		/**
		 * Trading the code for the token needs the client secret, which the app does not hold, so
		 * no token is stored and the sign-in stops here.
		 */
		static boolean getAccessToken(String code) {
			return false;
		}
	}

	static class SinaWeiboUtil {
		static String getAuthorizeUrl() {
			return page("https://api.weibo.com/oauth2/authorize", "code", "http://api.sample-app.example/");
		}
	}

	static class QqUtil {
		static String getAuthorizeUrl() {
			return page("https://graph.qq.com/oauth2.0/authorize", "token", "http://api.sample-app.example/?");
		}
	}

	static class BaiduUtil {
		static String getAuthorizeUrl() {
			return page("https://openapi.baidu.com/oauth/2.0/authorize", "token", "https://www.sample-app.example/");
		}
	}

	static class GoogleUtil {
		static String getAuthorizeUrl() {
			return page("https://accounts.google.com/o/oauth2/auth", "code", "https://www.sample-team.example/oauth2callback");
		}
	}
}
