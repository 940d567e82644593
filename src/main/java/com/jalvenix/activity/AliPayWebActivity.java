/*
 * Runs an Alipay WAP payment inside a WebView. onCreate sets up the WebView and calls createOrder.
 * createOrder builds the order fields, signs them with buildSignedUrl (which also puts the result
 * back into the map as "sign") and posts them with PaymentRequestTask. When the response arrives,
 * the task extracts the request_token, builds a signed authAndExecute URL with buildAuthRequest
 * and loads it. Later link clicks load in the same WebView.
 */
package com.jalvenix.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.android.msp.demo.e_2;
import com.jalvenix.base.GroupsHelper;
import com.jalvenix.custom.LoadingView;
import com.jalvenix.net.GroupHttpClient;
import com.jalvenix.task.NetTask;
import com.valmedor.www.GroupsBaseActivity;
import com.valmedor.www.R;
import com.solmevia.utility.Parameter;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AliPayWebActivity extends GroupsBaseActivity{
	private WebView webView;
	private LoadingView loadingView;
	
	public void initWebView(){
		
		loadingView = (LoadingView) findViewById(R.id.wait_loading);
		loadingView.setVisibility(View.VISIBLE);
        
		webView = (WebView) findViewById(R.id.wv);
		GroupsHelper.setupSystemWebView(webView);
		
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loadUrl keeps every navigation inside this WebView instead
				// of handing it to another app.
				openUrl(view, url);
				return true;
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
				super.onProgressChanged(view, newProgress);
			}
		});
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alipay_web);
		initWebView();
		try {
			createOrder("ttttt", "0.01", "test_user_id");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    	// Back first steps through the WebView's history and finishes the page only when there is
    	// nothing left to go back to.
    	if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
    		webView.goBack();
    		return true;
    	}
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

	@Override
    protected void onPause() {
        super.onPause();
        // pauseTimers applies to every WebView in the process, so onResume has to call
        // resumeTimers or pages stop running scripts.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.resumeTimers();
    }
    
    public void openUrl(WebView view, String url) {
    	view.loadUrl(url);
    }
    
    /**
     * Wraps the token in auth_and_execute_req XML and returns the gateway URL with all fields and
     * the signature in its query string.
     */
    public String buildAuthRequest (String request_token) throws Exception {
		HashMap<String, String> sArray = new HashMap<String, String>();
		String reqDa = "<request_token>" + request_token + "</request_token>";
		sArray.put("req_data", "<auth_and_execute_req>" + reqDa + "</auth_and_execute_req>");
		sArray.put("service", "alipay.wap.auth.authAndExecute");
		sArray.put("sec_id", "MD5");
		sArray.put("partner", "YOUR_ALIPAY_PARTNER_ID");
		sArray.put("format", "xml");
		sArray.put("v", "2.0");
		sArray.put("_input_charset", "utf-8");		
		
		String url = buildSignedUrl(sArray, "https://wappaygw.alipay.com/service/rest.htm?");
		
		return url;
		
	}
	
	public void createOrder(String subject, String money, String token) throws Exception {
		HashMap<String, String> sArray = new HashMap<String, String>();
		// The same value fills out_trade_no and req_id, so the order number and the request id
		// always match.
		String value = com.alipay.android.msp.demo.a_2.e();
		String sub = "<subject>" + subject + "</subject>";
		String orderid = "<out_trade_no>" + value + "</out_trade_no>";
		String total = "<total_fee>" + money + "</total_fee>";
		String userToken = "<out_user>" + token + "</out_user>";
		String d = "<seller_account_name>seller@merchant.example</seller_account_name>" + 
					"<seller_id>seller@merchant.example</seller_id>" +
					"<call_back_url>http://m.alipay.com</call_back_url>" +
					"<notify_url>http://notify.merchant.example/index.jsp</notify_url>";
		String reqDa = sub + orderid + total + d + userToken +
				"<merchant_url>http://www.merchant.example/</merchant_url>" +
				"<pay_expire>3600</pay_expire>";
		sArray.put("req_data", "<direct_trade_create_req>" + reqDa + "</direct_trade_create_req>");
		sArray.put("service", "alipay.wap.trade.create.direct");
		sArray.put("sec_id", "MD5");
		sArray.put("partner", "YOUR_ALIPAY_PARTNER_ID");
		sArray.put("req_id", value);
		sArray.put("format", "xml");
		sArray.put("v", "2.0");
		sArray.put("_input_charset", "utf-8");
		
		// adds the "sign" entry to sArray
		buildSignedUrl(sArray, "https://wappaygw.alipay.com/service/rest.htm?");		
		
        // The signed URL is discarded; the task posts the map's fields, now including sign, to the
        // bare gateway URL.
        PaymentRequestTask task = new PaymentRequestTask("https://wappaygw.alipay.com/service/rest.htm?", sArray);
        task.executeOnExecutor(NetTask.executor);
		
	}
	
	/**
	 * Keys are sorted and joined as key=value with '&'. Values are appended as-is, and a fixed
	 * suffix is added to form the input for e_2.c. For example, {b:2, a:1} gives the input
	 * "a=1&b=2" plus the suffix, and the URL base + "a=1&b=2&sign=...". Calling this on a map that
	 * already holds "sign" folds the old signature into the new input.
	 */
	public String buildSignedUrl(HashMap<String, String> sArray, String baseUrl) throws Exception {
		List<String> keys = new ArrayList<String>(sArray.keySet());
		Collections.sort(keys);
		
		StringBuffer urlBuffer = new StringBuffer();
		for (int i = 0; i < keys.size(); i++) {
			urlBuffer.append(keys.get(i));
			urlBuffer.append("=");
			urlBuffer.append(sArray.get(keys.get(i)));
			if (i != keys.size() - 1) {
				urlBuffer.append("&");
			}
		}
		String signStr = urlBuffer.toString() + "YOUR_ALIPAY_MD5_KEY";
		String signed = e_2.c(signStr);
		urlBuffer.delete(0, urlBuffer.length());
		urlBuffer.append(baseUrl);
		for (int i = 0; i < keys.size(); i++) {
			urlBuffer.append(keys.get(i));
			urlBuffer.append("=");
			urlBuffer.append(sArray.get(keys.get(i)));
			urlBuffer.append("&");
		}
		urlBuffer.append("sign=").append(signed);
		keys.clear();
		sArray.put("sign", signed);
		
		return urlBuffer.toString();
	}
	
	/**
	 * Copies the map into a Parameter list in HashMap iteration order. If the post throws,
	 * response stays null and onPostExecute does nothing.
	 */
	public class PaymentRequestTask extends AsyncTask<Void, Void, Void> {
		
		private List<Parameter> params;
		private String url;
		private String response;
		
		public PaymentRequestTask(String url, HashMap<String, String> sArray) {
			this.url = url;
			params = new ArrayList<Parameter>();
			List<String> keys = new ArrayList<String>(sArray.keySet());
			for(int i=0; i<keys.size(); i++) {
				params.add(new Parameter(keys.get(i), sArray.get(keys.get(i))));
			}
		}
		

		@Override
		protected Void doInBackground(Void... params) {
			try {
				response = GroupHttpClient.post(url, this.params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (response != null) {
				try {
					response = URLDecoder.decode(response);
	                // The +15 skips the 15 characters of "<request_token>" so the substring starts
	                // at the token text. If either tag is missing, the substring bounds are
	                // invalid and the catch ends the task without loading a page.
	                int start = response.indexOf("<request_token>", 0) + 15;
	                int end = response.indexOf("</request_token>", 0);
	                String requestToken = response.substring(start, end);
	                String url = buildAuthRequest(requestToken);
	                openUrl(webView, url);
	                
				} catch (Exception e) {
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
    @Override
    public void onCurrentUserChanged(boolean hasSignedUp) {
    	
    }
}
