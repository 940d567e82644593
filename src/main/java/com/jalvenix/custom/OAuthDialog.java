/*
 * Shows a full-screen WebView with a third-party authorize page and watches every navigation for
 * the success or error callback prefix that initDialog picked from loginType. handleUrl cuts a
 * code or token out of a success URL and starts one AsyncTask, which trades it over GroupApi
 * either to link the account to the current user or to log in with it. Each task reports to the
 * OnLoginListener on the main thread and then dismisses the dialog, which clears the WebView cache
 * and all cookies. Shared state is loginType, the handled flag, userProfile and
 * AppSettingsStore.valueCache. The public loginX methods skip the WebView and start a task
 * straight from credentials the caller already holds.
 */
package com.jalvenix.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jalvenix.base.AppSettingsStore;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.ProgressDialogs;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.GoogleAccessTokenContent;
import com.jalvenix.content.GoogleAccountInfo;
import com.jalvenix.content.OrganizationInfoContent;
import com.jalvenix.content.ThirdAccountBindContent;
import com.jalvenix.content.UserLoginContent;
import com.jalvenix.content.UserProfile;
import com.jalvenix.content.WechatAccessTokenContent;
import com.jalvenix.net.GroupApi;
import com.jalvenix.task.NetTask;
import com.valmedor.www.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one authorization attempt: handled is set on the first success URL and never
 * reset, so later success URLs start no new task.
 */
public class OAuthDialog extends Dialog {
	
	  /**
	   * Set first in initDialog. It is the context for screen sizing, cookie clearing, progress
	   * dialogs, checkResponse and saveCurrentUser.
	   */
	  private Activity activity = null;
	  private Window window = null;
	  /**
	   * dismiss calls clearCache on this view, so setupWebView must have run; the constructor
	   * makes sure of that.
	   */
	  WebView webView = null;
	  
	  /**
	   * Both shouldOverrideUrlLoading and onPageStarted can pass the same success URL to
	   * handleUrl; this flag lets only the first one start a task.
	   */
	  private boolean handled = false;
	  /**
	   * Both prefixes are set in initDialog and matched with startsWith against every URL the
	   * WebView navigates to.
	   */
	  String successUrlPrefix = "";
	  String errorUrlPrefix = "";
	  
	  private LoadingView loadingView = null;
	  /**
	   * Read once in initDialog; the tasks that link an account send its id and token to
	   * updateOpenToken.
	   */
	  UserProfile userProfile = null;
	  /**
	   * Called from onPostExecute only when checkResponse accepts the reply. companies stays null
	   * when an account is linked, and when a third-party login returns an empty user id, except
	   * in WeixinLoginTask, which reads the list before checking the id.
	   */
	  public interface OnLoginListener
	  {
		  public void onLoginResult(int loginType, ArrayList<OrganizationInfoContent> companies);
	  }
	  
	  private OnLoginListener listener = null;
	  /**
	   * Chooses the callback prefixes, how the code is parsed, which task runs, and whether that
	   * task links or logs in.
	   */
	  int loginType;
	/* loginType: 1/21 腾讯微博, 2/22 新浪微博, 3/24 QQ, 5/23 Google, 7/26 百度, 28/27 微信
	 * (前者为绑定账号, 后者为第三方登录)
	 */
	  
	  public OAuthDialog(Activity activity, int type, OnLoginListener listener) {
		    super(activity, R.style.dialog);

		    this.listener = listener;
		    this.loginType = type;
		    // initDialog reads loginType, so it has to run after the field is assigned.
		    initDialog(activity);
	  }
	  
	  /**
	   * Removes every WebView cookie, so the provider's page does not reuse a session left in the
	   * cookie store. setupWebView runs the same steps when the dialog is built, and dismiss runs
	   * them when it closes.
	   */
	  public static void clearCookies(Context context) {
          CookieSyncManager.createInstance(context);
          CookieManager cookieManager = CookieManager.getInstance();
          cookieManager.removeAllCookie();
      }
	  
	  /**
	   * Needs window to be set, so initDialog calls it after getWindow and setupWindow. The
	   * cookies are cleared last, so the first page loads with no stored provider session.
	   */
	  private void setupWebView(){
		RelativeLayout web_root = (RelativeLayout) window.findViewById(R.id.weibo_authorize_web_root);
		ViewGroup.LayoutParams lp = web_root.getLayoutParams();
		lp.height = GroupsHelper.getScreenHeight(activity, 0);
		lp.width = GroupsHelper.getScreenWidth(activity, 0);
		
		web_root.setLayoutParams(lp);
		webView = (WebView) window.findViewById(R.id.weibo_wv);;
		loadingView = (LoadingView)window.findViewById(R.id.wait_loading);

		GroupsHelper.setupSystemWebView(webView);
		clearCookies(activity);
	  }
	  
	  
	  /**
	   * The order matters: setContentView must come before getWindow and findViewById, and the
	   * WebView must exist before the client and the JavaScript interface are attached and the URL
	   * is loaded.
	   */
	  private void initDialog(Activity activity)
	  {
		this.activity = activity;

		setContentView(R.layout.dialog_weibo_authorize);

		this.window = this.getWindow();
		this.setupWindow();

		this.setupWebView();
		
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(false);
		userProfile = UserSession.getCurrentUser();
		// Types 27 and 28 match no branch here; WeixinLoginTask, which serves them, is started
		// only through loginWeixin.
		String url="";
		// The branches come in pairs (1/21, 2/22, 3/24, 5/23, 7/26) that share one authorize URL
		// and one set of prefixes. The two types in a pair differ only later, in the task, where
		// one links and the other logs in.
		if(this.loginType == 1) {
			  successUrlPrefix = "http://www.sample-app.example/#access_token=";
			  errorUrlPrefix = "http://www.sample-app.example/#error=";
			  url=ThirdPartyAuth.TencentWeiboUtil.getAuthorizeUrl();
		} else if(this.loginType == 2) {
			successUrlPrefix = "http://api.sample-app.example/?code=";
			errorUrlPrefix = "http://api.sample-app.example/#error=";
			url=ThirdPartyAuth.SinaWeiboUtil.getAuthorizeUrl();
		} else if(this.loginType == 3) {
			successUrlPrefix = "http://api.sample-app.example/?#access_token=";
			errorUrlPrefix = "http://api.sample-app.example/?#error=";
			url=ThirdPartyAuth.QqUtil.getAuthorizeUrl();
		} else if(this.loginType == 7) {
			successUrlPrefix = "https://www.sample-app.example/#expires_in=";
			errorUrlPrefix = "https://www.sample-app.example/?error=";
			url=ThirdPartyAuth.BaiduUtil.getAuthorizeUrl();
		} else if(this.loginType == 5) {
			successUrlPrefix = "https://www.sample-team.example/oauth2callback?code=";
			errorUrlPrefix = "https://www.sample-team.example/oauth2callback?error=";
			url=ThirdPartyAuth.GoogleUtil.getAuthorizeUrl();
		} else if(this.loginType == 21) {
			successUrlPrefix = "http://www.sample-app.example/#access_token=";
			errorUrlPrefix = "http://www.sample-app.example/#error=";
			url=ThirdPartyAuth.TencentWeiboUtil.getAuthorizeUrl();
		} else if(this.loginType == 22) {
			successUrlPrefix = "http://api.sample-app.example/?code=";
			errorUrlPrefix = "http://api.sample-app.example/#error";
			url=ThirdPartyAuth.SinaWeiboUtil.getAuthorizeUrl();
		} else if(this.loginType == 24) {
			successUrlPrefix = "http://api.sample-app.example/?#access_token=";
			errorUrlPrefix = "http://api.sample-app.example/?#error=";
			url=ThirdPartyAuth.QqUtil.getAuthorizeUrl();
		} else if(this.loginType == 23) {
			successUrlPrefix = "https://www.sample-team.example/oauth2callback?code=";
			errorUrlPrefix = "https://www.sample-team.example/oauth2callback?error=";
			url=ThirdPartyAuth.GoogleUtil.getAuthorizeUrl();
		} else if(this.loginType == 26) {
			successUrlPrefix = "https://www.sample-app.example/#expires_in=";
			errorUrlPrefix = "https://www.sample-app.example/?error=";
			url=ThirdPartyAuth.BaiduUtil.getAuthorizeUrl();
		}
		final String webUrl=url;
		// The client and handleUrl share the callback check. The redirected flag keeps the loading
		// view showing once a callback URL has been caught.
		WebViewClient webViewClient = new WebViewClient() {
			
			// set once the callback url has been seen, so the loading view stays visible
			private boolean redirected=false;
			// Always returns true, so the WebView never loads a URL by itself. Ordinary URLs are
			// loaded again through loadUrl, while callback URLs are handled and never fetched.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!handleUrl(url))
					view.loadUrl(url);
				else
					redirected=true;
				return true;
			  
			}
			// Any certificate error cancels the load, so the page stops at that request.
			@Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();

            }
			
			// Navigations that skip shouldOverrideUrlLoading, such as the first loadUrl, are
			// checked here. handled in handleUrl stops a second task for a URL already seen.
			@Override
			  public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if( !redirected) {
					if (handleUrl(url))
			    	redirected=true;
				}

			    loadingView.setVisibility(View.VISIBLE);
			   super.onPageStarted(view, url, favicon);
			}	
			// Once a callback was seen the spinner stays up until the task's progress dialog
			// appears and dismiss closes the view; before that it is hidden as each page finishes.
			@Override
			  public void onPageFinished(WebView view, String url) {
				if(redirected)
					loadingView.setVisibility(View.VISIBLE);
				else
					loadingView.setVisibility(View.GONE);
			   super.onPageFinished(view, url);
			}	
		};
		
		WebSettings ws = this.webView.getSettings();
		ws.setSaveFormData(true);
		this.webView.setWebViewClient(webViewClient);
		this.webView.requestFocus();
		
		// Page scripts can reach the object under the name "Methods". It is registered before the
		// first loadUrl.
		this.webView.addJavascriptInterface(new AuthJsInterface(activity, loginType), "Methods");
		
		this.webView.loadUrl(webUrl);	
	  }
	/**
	 * Keeps its own copy of loginType, which extractCode uses to choose a pattern.
	 */
	class AuthJsInterface{
		private Context context = null;
		private int loginType;
		public AuthJsInterface(Context context, int type) {
			this.context = context;
			this.loginType = type;
		}

		/**
		 * Extracts the six-digit authorization code from the page text
		 * @param numbers the page text
		 * @return the code, or an empty string if none is found
		 */
		public String extractCode(String numbers) {
			// offset is the length of the text that comes before the six digits in each pattern,
			// so substring(offset) leaves only the digits. For example, a match of "fb">123456 has
			// a 5-character prefix, and substring(5) gives 123456. For any loginType other than 1,
			// 2, 21 or 22, pattern stays null and Pattern.compile throws NullPointerException.
			String pattern=null;
			int offset=-1;
			if( loginType == 2||loginType == 22) {
				pattern="\"fb\">[0-9]{6}";
				offset=5;
			} else if( loginType == 1||loginType == 21){ 
				pattern="授权码：[0-9]{6}";
				offset=4;
			}

			Pattern p = Pattern.compile(pattern);
			Matcher m=p.matcher(numbers);
			// Only the first match in the text is used.
			if(m.find()){
				return m.group(0).substring(offset);
			}else
				return "";
			
		}
	}
	
	  /**
	   * Returns true for any callback URL, success or error, so the caller does not load it, and
	   * false for every other URL. A success URL starts at most one task. An error URL closes the
	   * dialog without calling the listener.
	   */
	  private boolean handleUrl(String url)
	  {
		  
		  if (this.isEnabled())
	      {
			  Log.i("AlarmService","url loading");
			  if (url.startsWith(successUrlPrefix))
		      {                              
		    	  // A repeated success URL still returns true below, so it is swallowed but starts
		    	  // nothing.
		    	  if(!handled)
				    {
		    		  handled=true;
		    		  
					  // Everything after the prefix is kept. For the QQ types, a rest of T&x=1
					  // splits to T, the first field. For types 7 and 26 the second &-separated
					  // field is taken instead.
					  String code = url.substring(successUrlPrefix.length());

					  if(loginType == 7 || loginType == 26){
						  String[] arr=code.split("&");
						  String tmp=null;
						  if(arr!=null)
							  tmp=arr[1];
						  code=tmp.replace("&access_token=", "");
					  } else if(loginType == 3 || loginType == 24){
						  String[] arr=code.split("&");
						  String tmp=null;
						  if(arr!=null)
							  tmp=arr[0];
						  code=tmp;
					  }else{
						  // Applies to types 1, 2, 5, 21, 22 and 23, and removes only the literal
						  // &state=, so C&state= becomes C. The cache is cleared first so no
						  // entries from an earlier flow are left in it; TencentLoginTask later
						  // reads its oauth_token entries from the same cache.
						  code = code.replace("&state=", "");
						  AppSettingsStore.valueCache.clear();
						  AppSettingsStore.valueCache.put("code", code);
					  }
					
				  // Each pair of types goes to one task, which uses loginType to choose between
				  // linking and logging in. For the Tencent pair, if getAccessToken returns false
				  // no task starts and the dialog stays open.
				  if (loginType == 24 || loginType == 3) {
					  new QqLoginTask(code).executeOnExecutor(NetTask.executor);
				  } else if (loginType == 22 || loginType == 2) {
					  new SinaLoginTask(code).executeOnExecutor(NetTask.executor);
				  } else if(loginType == 21 || loginType == 1) {
					  if(ThirdPartyAuth.TencentWeiboUtil.getAccessToken(code))
					  new TencentLoginTask(null,null).executeOnExecutor(NetTask.executor);
				  } else if(loginType == 23 || loginType == 5) {
					  new GoogleLoginTask(code).executeOnExecutor(NetTask.executor);
				  }else if(loginType == 7 || loginType == 26){
					  new BaiduLoginTask(code).executeOnExecutor(NetTask.executor);
				  }
				    }
		    	  return true;
		      } else if (url.startsWith(errorUrlPrefix))
		      {          
		        // Closes the dialog and clears cache and cookies; the listener is not told, so the
		        // caller gets no callback when authorization fails.
		        this.dismiss();
		        return true;
		      }
	      }
		  
		  return false;
	  }
	  
	  public boolean verifyCode(String code, String url, String verifier) {
		  return false;
	  }
	  
	  /**
	   * The first constructor argument is stored in tokenSecret and the second in token. With
	   * nulls, as handleUrl passes them, both values are read from valueCache instead.
	   */
	  private class TencentLoginTask extends AsyncTask<String, Void, Void>
	  {
		  
		  UserLoginContent loginContent = null;
		  ProgressDialog progressDialog = null;
		  ArrayList<OrganizationInfoContent> companies = null;
		  
		  String tokenSecret=null, token=null;
		  
		  TencentLoginTask(String uid, String accessToken)
		  {
			  this.tokenSecret = uid;
			  this.token = accessToken;
			  
		  }

		  @Override
		  protected Void doInBackground(String... params) 
		  {
			  // Only tokenSecret is checked, so a caller that passes a non-null first argument
			  // must also supply token.
			  if(tokenSecret == null) {
				  tokenSecret = AppSettingsStore.valueCache.get("oauth_token_secret");
				  token = AppSettingsStore.valueCache.get("oauth_token");
			  }
			  // Type 1 links the account to the current user. Type 21 looks up an app user by this
			  // account. Any other type leaves loginContent null.
			  if(loginType == 1)
				  this.loginContent = 
			  		GroupApi.updateOpenToken(userProfile.getId(), userProfile.getToken(), "tencent_weibo", token, tokenSecret);
			  else if(loginType == 21)
				  this.loginContent = 
				  	GroupApi.getUserInfoByThirdAccount("tencent_weibo", token, tokenSecret);
			  
			  return null;
		  }
		  
		  @Override
		  protected void onPostExecute(Void result) {

			  if (progressDialog != null) progressDialog.cancel();
			  
			  // loginContent may still be null here; checkResponse is given it as it is and
			  // decides success.
			  boolean success = GroupsHelper.checkResponse(loginContent, activity, true);
			  if(success) {
				if (loginType == 1 || loginType == 2)
					saveProfile(loginContent.getData(), loginType);
				else {
					    // A non-empty id means an app user is already linked to this account. The
					    // company list is taken off the profile before it becomes the session user
					    // and is passed to the listener. An empty id stores the profile with
					    // saveThirdAuthorizeUser and leaves companies null.
					    UserProfile refUser = loginContent.getData();
					    if(!refUser.getId().equals("")) {
					    	companies = refUser.getCompany();
					    	refUser.setCompany(null);
					    	
					    	UserSession.setCurrentUser(refUser, false);
					    } else {
					    	AppSettingsStore.saveThirdAuthorizeUser(refUser);
					    }
					}
				if(listener != null) {
					  listener.onLoginResult(loginType, companies);
				  }
				} else {
					GroupsHelper.showToast("网络错误，请稍候再试", 10);
				}
			  
			  // Runs on success and on failure, after the listener, so the dialog closes either
			  // way.
			  dismiss();
			  
			super.onPostExecute(result);
		  }

		  @Override
		  protected void onPreExecute() {

			  // Runs on the main thread before doInBackground; the progress dialog cannot be
			  // cancelled, so the user waits for the request.
			  progressDialog = ProgressDialogs.createTitledProgressDialog(OAuthDialog.this.activity, "");
			  progressDialog.setMessage("请稍候...");
			  progressDialog.setIndeterminate(true);
			  progressDialog.setCancelable(false);
			  
			  progressDialog.show();
			  
			  super.onPreExecute();
		  }
	  }
	  
	  /**
	   * code holds the value parsed from the callback or passed to loginQq. accessToken is either
	   * given by the caller or looked up from code in doInBackground.
	   */
	  public class QqLoginTask extends AsyncTask<String, Void, Void>
	  {
		  
		  UserLoginContent loginContent = null;
		  ProgressDialog progressDialog = null;
		  ThirdAccountBindContent bindContent = null;
		  ArrayList<OrganizationInfoContent> companies = null;
		  
		  String code=null, accessToken=null;
		  
		  QqLoginTask(String uid)
		  {
			  this.code=uid;
		  }
		  QqLoginTask(String uid, String accessToken)
		  {
			  this.code=uid;
			  this.accessToken = accessToken;
		  }

		  @Override
		  protected Void doInBackground(String... params) 
		  {
			  // extractOpenId is called only when no second value was supplied. If it returns
			  // null, no request is made and loginContent stays null.
			  if(accessToken==null)
				  accessToken = GroupApi.extractOpenId(code);

			  if(accessToken!=null) {
				  // Note the order: accessToken is sent as the id argument and code as the token
				  // argument, the reverse of the fields' names.
				  if(loginType == 3)
					  this.loginContent = 
						  	GroupApi.updateOpenToken(userProfile.getId(), userProfile.getToken(), "qq", accessToken,code);
				  else if(loginType == 24)
					  this.loginContent = 
						  	GroupApi.getUserInfoByThirdAccount("qq", accessToken,code);
			  }
			  return null;
		  }
		  
		  @Override
		  protected void onPostExecute(Void result) {

			if (activity != null && progressDialog != null) progressDialog.cancel();
			
			boolean success = GroupsHelper.checkResponse(loginContent, activity, true);
			if(success) {
				if (loginType == 3)
					saveProfile(loginContent.getData(), loginType);
				else {
					    UserProfile refUser = loginContent.getData();
					    if(!refUser.getId().equals("")) {
					    	companies = refUser.getCompany();
					    	refUser.setCompany(null);
					    	
					    	UserSession.setCurrentUser(refUser, false);
					    } else {
					    	AppSettingsStore.saveThirdAuthorizeUser(refUser);
					    }
					}
				if(listener != null) {
					  listener.onLoginResult(loginType, companies);
				  }
				} else {
					GroupsHelper.showToast("网络错误，请稍候再试", 10);
				}
			  
			  dismiss();
			  
			  super.onPostExecute(result);
		  }

		  @Override
		  protected void onPreExecute() {

			  progressDialog = ProgressDialogs.createTitledProgressDialog(OAuthDialog.this.activity, "");
			  progressDialog.setMessage("请稍候...");
			  progressDialog.setIndeterminate(true);
			  progressDialog.setCancelable(false);
			  
			  progressDialog.show();
			  
			  super.onPreExecute();
		  }
	  }
	  /**
	   * Trades the authorization code for a token first. The server then gets id_token as the id
	   * and access_token as the token.
	   */
	  public class GoogleLoginTask extends AsyncTask<String, Void, Void>
	  {
		  
		  GoogleAccessTokenContent tokenContent = null;
		  GoogleAccountInfo accountInfo = null;
		  ProgressDialog progressDialog = null;
		  ThirdAccountBindContent bindContent = null;
		  UserLoginContent loginContent = null;
		  ArrayList<OrganizationInfoContent> companies = null;
		  
		  String code=null;
		  
		  GoogleLoginTask(String uid)
		  {
			  this.code=uid;
		  }

		  @Override
		  protected Void doInBackground(String... params) 
		  {
			  this.tokenContent = GroupApi.getGoogleAccessToken(code);
			  // A null reply or an empty access token leaves loginContent null, and onPostExecute
			  // shows the failure toast.
			  if(tokenContent != null && !tokenContent.getAccess_token().equals("")) {
				  if(loginType == 5)
					  this.loginContent = GroupApi.updateOpenToken(userProfile.getId(), 
							  userProfile.getToken(), "google", this.tokenContent.getId_token(), this.tokenContent.getAccess_token());
				  else if(loginType == 23) {
					  this.loginContent = 
						  	GroupApi.getUserInfoByThirdAccount("google", tokenContent.getId_token(),tokenContent.getAccess_token());
				  }
			  }
			  return null;
		  }
		  
		  @Override
		  protected void onPostExecute(Void result) {

			if (activity != null && progressDialog != null) progressDialog.cancel();
			
			boolean success = GroupsHelper.checkResponse(loginContent, activity, true);
			if(success) {
				if (loginType == 5)
					saveProfile(loginContent.getData(), loginType);
				else {
					UserProfile refUser = loginContent.getData();
					  if(!refUser.getId().equals("")) {
					    	companies = refUser.getCompany();
					    	refUser.setCompany(null);
					    	
					    	UserSession.setCurrentUser(refUser, false);
					    } else {
					    	AppSettingsStore.saveThirdAuthorizeUser(refUser);
					    }
					}
				if(listener != null) {
					  listener.onLoginResult(loginType, companies);
				  }
				} else {
					GroupsHelper.showToast("验证失败，请稍后重试", 10);
				}
			  
			  dismiss();
			  
			  super.onPostExecute(result);
		  }

		  @Override
		  protected void onPreExecute() {

			  progressDialog = ProgressDialogs.createTitledProgressDialog(OAuthDialog.this.activity, "");
			  progressDialog.setMessage("请稍候...");
			  progressDialog.setIndeterminate(true);
			  progressDialog.setCancelable(false);
			  
			  progressDialog.show();
			  
			  super.onPreExecute();
		  }
	  }
	  

	  /**
	   * Gets the token parsed from the callback URL. An empty string is sent as the id argument
	   * for both link and login.
	   */
	  public class BaiduLoginTask extends AsyncTask<String, Void, Void>
	  {
		  
		  ProgressDialog progressDialog = null;
		  ThirdAccountBindContent bindContent = null;
		  UserLoginContent loginContent = null;
		  ArrayList<OrganizationInfoContent> companies = null;
		  
		  String accessToken=null;
		  
		  BaiduLoginTask(String accessToken)
		  {
			  this.accessToken=accessToken;
		  }

		  @Override
		  protected Void doInBackground(String... params) 
		  {
			  if(loginType == 7)
				  this.loginContent = GroupApi.updateOpenToken(userProfile.getId(), userProfile.getToken(), "baidu", "", accessToken);
			  else if(loginType == 26) {
				  this.loginContent = 
					  	GroupApi.getUserInfoByThirdAccount("baidu", "",accessToken);
			  }
			  return null;
		  }
		  
		  @Override
		  protected void onPostExecute(Void result) {

			if (activity != null && progressDialog != null) progressDialog.cancel();
			
			boolean success = GroupsHelper.checkResponse(loginContent, activity, true);
			if(success) {
				if (loginType == 7)
					saveProfile(loginContent.getData(), loginType);
				else {
					UserProfile refUser = loginContent.getData();
					    if(!refUser.getId().equals("")) {
					    	companies = refUser.getCompany();
					    	refUser.setCompany(null);
					    	
					    	UserSession.setCurrentUser(refUser, false);
					    } else {
					    	AppSettingsStore.saveThirdAuthorizeUser(refUser);
					    }
					}
				if(listener != null) {
					  listener.onLoginResult(loginType, companies);
				  }
				} else {
					GroupsHelper.showToast("验证失败，请稍后重试", 10);
				}
			  
			  dismiss();
			  
			  super.onPostExecute(result);
		  }

		  @Override
		  protected void onPreExecute() {

			  progressDialog = ProgressDialogs.createTitledProgressDialog(OAuthDialog.this.activity, "");
			  progressDialog.setMessage("请稍候...");
			  progressDialog.setIndeterminate(true);
			  progressDialog.setCancelable(false);
			  
			  progressDialog.show();
			  
			  super.onPreExecute();
		  }
	  }
	  
	  
	  /**
	   * Started only through loginWeixin with a code from the caller, since no WebView branch
	   * handles types 27 and 28. The code is traded for an openid and an access token. Type 28
	   * links and type 27 logs in.
	   */
	  private class WeixinLoginTask extends AsyncTask<Void, Void, Void>
	  {
		  private WechatAccessTokenContent tokenContent = null;
		  ProgressDialog progressDialog = null;
		  GoogleAccountInfo accountInfo = null;
		  ThirdAccountBindContent bindContent = null;
		  UserLoginContent loginContent = null;
		  ArrayList<OrganizationInfoContent> companies = null;
		  
		  private String code;
		  
		  public WeixinLoginTask(String code)
		  {
			  this.code = code;
		  }

		  @Override
		  protected Void doInBackground(Void... params)
		  {
			  tokenContent = GroupApi.getWechatAccessTokenByCode(code);
			  if(tokenContent != null && !tokenContent.getAccess_token().equals("")) {
				  if(loginType == 28)
					  this.loginContent = GroupApi.updateOpenToken(userProfile.getId(), userProfile.getToken(), "weixin", tokenContent.getOpenid(), tokenContent.getAccess_token());
				  else if(loginType == 27) {
					  
					  this.loginContent =
							  GroupApi.getUserInfoByThirdAccount("weixin", tokenContent.getOpenid(), tokenContent.getAccess_token());
				  }
			  }
			  return null;
		  }
		  
		  @Override
		  protected void onPostExecute(Void result) {

			if (activity != null && progressDialog != null) progressDialog.cancel();
			
			boolean success = GroupsHelper.checkResponse(loginContent, activity, true);
			if(success) {
				if (loginType == 28)
					saveProfile(loginContent.getData(), loginType);
				else {
					UserProfile refUser = loginContent.getData();
					  // Read before the id check, so an empty id still passes the returned company
					  // list to the listener.
					  companies = refUser.getCompany();
					  if(!refUser.getId().equals("")) {
					    	companies = refUser.getCompany();
					    	refUser.setCompany(null);
					    	
					    	UserSession.setCurrentUser(refUser, false);
					    } else {
					    	AppSettingsStore.saveThirdAuthorizeUser(refUser);
					    }
					}
				if(listener != null) {
					  listener.onLoginResult(loginType, companies);
				  }
				} else {
					GroupsHelper.showToast("验证失败，请稍后重试", 10);
				}
			  
			  dismiss();
			  
			  super.onPostExecute(result);
		  }

		  @Override
		  protected void onPreExecute() {

			  progressDialog = ProgressDialogs.createTitledProgressDialog(OAuthDialog.this.activity, "");
			  progressDialog.setMessage("请稍候...");
			  progressDialog.setIndeterminate(true);
			  progressDialog.setCancelable(false);
			  
			  progressDialog.show();
			  
			  super.onPreExecute();
		  }
	  }
	  
	  
	  /**
	   * The one-argument constructor takes an authorization code; the two-argument one takes an
	   * access token and uid that are already known and skips the exchange.
	   */
	  public class SinaLoginTask extends AsyncTask<String, Void, Void>
	  {
		  ProgressDialog progressDialog = null;
		  GoogleAccessTokenContent tokenContent = null;
		  GoogleAccountInfo accountInfo = null;
		  ThirdAccountBindContent bindContent = null;
		  UserLoginContent loginContent = null;
		  String code=null, uid=null, accessToken=null;
		  
		  ArrayList<OrganizationInfoContent> companies = null;
		  
		  SinaLoginTask(String code)
		  {
			 this.code=code;
		  }
		  SinaLoginTask(String accessToken, String uid)
		  {
			  this.accessToken=accessToken;
			  this.uid=uid;
		  }

		  
		  @Override
		  protected Void doInBackground(String... params)
		  {
			  // The exchange runs only when no access token was given. It fills both accessToken
			  // and uid from the reply.
			  if(accessToken==null) {
				  tokenContent = GroupApi.getWeiboAccessToken(code);
				  if(tokenContent!=null) {
					  accessToken=tokenContent.getAccess_token();
					  uid=tokenContent.getUid();
				  }
			  }
			  // Both values are needed. If either is missing, no request is made and onPostExecute
			  // gets a null loginContent.
			  if(accessToken!=null && uid!=null){
				  
				  if(loginType == 22)
					//新浪微博 登陆
					  this.loginContent = 
					  	GroupApi.getUserInfoByThirdAccount("sina_weibo", uid, accessToken);
				  else if(loginType == 2)
					// 用户关联
					  this.loginContent = 
						  	GroupApi.updateOpenToken(userProfile.getId(), userProfile.getToken(), "sina_weibo", uid, accessToken);
				  
			  }
			  
			  return null;
		  }
		  
		  @Override
		  protected void onPostExecute(Void result) {

			if (activity != null && progressDialog != null) progressDialog.cancel();
			
			boolean success = GroupsHelper.checkResponse(loginContent, activity, true);
			if(success) {
				if (loginType == 2)
					saveProfile(loginContent.getData(), loginType);
				else {
					UserProfile refUser = loginContent.getData();
					  if(!refUser.getId().equals("")) {
					    	companies = refUser.getCompany();
					    	refUser.setCompany(null);
					    	
					    	UserSession.setCurrentUser(refUser, false);
					    } else {
					    	AppSettingsStore.saveThirdAuthorizeUser(refUser);
					    }
					}
				if(listener != null) {
					  listener.onLoginResult(loginType, companies);
				  }
				} else {
					GroupsHelper.showToast("验证失败，请稍后重试", 10);
				}
			  
			  dismiss();
			  
			  super.onPostExecute(result);
		  }
		  
		  
		  
		  @Override
		  protected void onPreExecute() {

			  progressDialog = ProgressDialogs.createTitledProgressDialog(OAuthDialog.this.activity, "");
			  progressDialog.setMessage("请稍候...");
			  progressDialog.setIndeterminate(true);
			  progressDialog.setCancelable(false);
			  
			  
			  progressDialog.show();
			  
			  super.onPreExecute();
		  }
	  }
	  public OnLoginListener getListener() {
		  return listener;
	  }
	  /**
	   * Can replace the listener at any time before a task finishes, because onPostExecute reads
	   * the field when it runs.
	   */
	  public void setListener(OnLoginListener listener) {
		  this.listener = listener;
	  }
	  
	  /**
	   * Copies the provider's nickname and uid from the server's profile onto the session user,
	   * sets that provider's valid flag to "1", and saves the user through saveCurrentUser. Type
	   * 28 copies only the nickname. Types not listed change nothing.
	   */
	  private void saveProfile (UserProfile profile, int loginType) {
		  
		  if(loginType == 2){
				UserSession.getCurrentUser().setSina_nickname(profile.getSina_nickname());
				UserSession.getCurrentUser().setSina_uid(profile.getSina_uid());
				UserSession.getCurrentUser().setSina_weibo_valid("1");
			    
			  UserSession.saveCurrentUser(activity);
		  }
		  else if(loginType == 1)
		  {
			  UserSession.getCurrentUser().setTencent_nickname(profile.getTencent_nickname());
			  UserSession.getCurrentUser().setTencent_uid(profile.getTencent_uid());
			  UserSession.getCurrentUser().setTencent_weibo_valid("1");
			  
			  UserSession.saveCurrentUser(activity);
		  } else if(loginType == 3){
			  UserSession.getCurrentUser().setQq_nickname(profile.getQq_nickname());
			  UserSession.getCurrentUser().setQq_uid(profile.getQq_uid());
			  UserSession.getCurrentUser().setQq_valid("1");
			  UserSession.saveCurrentUser(activity);
		  }else if(loginType == 7){
			  UserSession.getCurrentUser().setBaidu_nickname(profile.getBaidu_nickname());
			  UserSession.getCurrentUser().setBaidu_uid(profile.getBaidu_uid());
			  UserSession.getCurrentUser().setBaidu_valid("1");
			  UserSession.saveCurrentUser(activity);
		  }else if(loginType == 5){

			  UserSession.getCurrentUser().setGoogle_nickname(profile.getGoogle_nickname());
			  UserSession.getCurrentUser().setGoogle_uid(profile.getGoogle_uid());
			  UserSession.getCurrentUser().setGoogle_valid("1");
			  UserSession.saveCurrentUser(activity);
		  }else if(loginType == 28){

			  UserSession.getCurrentUser().setWeixin_nickname(profile.getWeixin_nickname());
			  UserSession.getCurrentUser().setWeixin_valid("1");
			  UserSession.saveCurrentUser(activity);
		  }
	  }
	/**
	 * Centres the window and makes it the size of the screen; window must already be set.
	 */
	public void setupWindow(){
		  
		  WindowManager.LayoutParams winParams = this.window.getAttributes();
		  winParams.gravity = Gravity.CENTER;		  
		  winParams.width = GroupsHelper.getScreenWidth(activity, 0);
		  winParams.height = GroupsHelper.getScreenHeight(activity, 0);
		  
		  this.window.setAttributes(winParams);
		  
	  }
	  
	  /**
	   * The base dismiss runs first. Then the WebView cache and all cookies are cleared, so the
	   * next dialog starts with no provider session.
	   */
	  @Override
	  public void dismiss() {
		  super.dismiss();
		  webView.clearCache(true);
	      CookieSyncManager.createInstance(activity);
	      CookieManager cookieManager = CookieManager.getInstance();
	      cookieManager.removeAllCookie();
	  }
	  
	  /**
	   * Starts the task without the WebView. openId goes into the task's accessToken field, so
	   * extractOpenId is skipped.
	   */
	  public void loginQq(String code, String openId)
	  {
		  new QqLoginTask(code, openId).executeOnExecutor(NetTask.executor);
	  }
	  /**
	   * Both values are supplied, so SinaLoginTask makes no code exchange.
	   */
	  public void loginSina(String accessToken, String uid)
	  {
		  new SinaLoginTask(accessToken, uid).executeOnExecutor(NetTask.executor);
	  }
	  /**
	   * With a non-null code the task does not read valueCache; both arguments are used as given.
	   */
	  public void loginTencent(String code, String accessToken)
	  {
		  new TencentLoginTask(code, accessToken).executeOnExecutor(NetTask.executor);
	  }
	  /**
	   * The only way WeixinLoginTask is started. A request is made only if this dialog was built
	   * with type 27 or 28.
	   */
	  public void loginWeixin(String code)
	  {
		  new WeixinLoginTask(code).executeOnExecutor(NetTask.executor);
	  }

  	/**
  	 * Returns true, so handleUrl always checks the callback prefixes.
  	 */
  	private boolean isEnabled() {
		return true;
	}
}
