/*
 * Shows a web payment page for the current trade and reports the outcome to UpayCore. onCreate
 * reads the goods name, trade id, price and uid from the intent, takes the current trade, sets
 * PAY_CODE to 200 and posts message 0. MainHandler handles that message by building a WebView that
 * loads payUrl with those values as a URL-encoded query. VerifyHandler stores a message's what as
 * PAY_CODE and calls exit, which reports the code, logs events and finishes. The key handler
 * cancels with code 110 when the WebView has no history.
 */
package com.galriria.billing.engine.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galriria.billing.UpayCore;
import com.galriria.billing.bean.Trade;
import com.galriria.billing.utils.Json;
import com.galriria.billing.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("HandlerLeak") 
public class AlipayActivity extends Activity {

	private static final String TAG = "AlipayActivity";
	private static final String payUrl = "http://203.0.113.10:8009/alipayto_v2.php";
    WebView webView;
    RelativeLayout container;
    private String goodsName = null;
    private String tradeId = null;
    private String price = null;
    private String uid = null;
    /**
     * Code that exit reports: 200 counts as paid and any other value as failure. onCreate sets it
     * to 200 and VerifyHandler overwrites it.
     */
    int PAY_CODE = 121;
    private Trade mTrade;
    
    /**
     * Both handlers are bound to the main looper, so initWebView and exit always run on the UI
     * thread.
     */
    private Handler mHandler = new MainHandler(this);
    /**
     * Has package access, so classes in this package can post result codes to it.
     */
    Handler verifyHandler = new VerifyHandler(this);
    
    /**
     * result mirrors PAY_CODE. result_charge is 200 only on success and 146 otherwise, and it
     * decides whether charge_handle is logged.
     */
    private int result;
    private int result_charge;

	/**
	 * On 200 the trade is completed and also updated with channel alipay; any other code only
	 * reaches paymentCompleted. For example, PAY_CODE 500 gives result 500, an exec_pay response
	 * of alipay-500, result_charge 146, and no charge_handle event.
	 */
	final void exit() {
        
        if (PAY_CODE == 200) {
            UpayCore.getInstance(this).paymentCompleted(mTrade, 200);
            UpayCore.getInstance(this).tradeUpdated(mTrade, "alipay", 1, PAY_CODE);
            
           result = 200;
           result_charge = 200;
        } else {
            UpayCore.getInstance(this).paymentCompleted(mTrade, PAY_CODE);
            result = PAY_CODE;
            result_charge = 146;
        }
        
        // The sn is the trade id with 01 appended, the same tradeId sent to the page. mTrade must
        // be non-null here.
        UpayCore.getInstance(this).logEvent(
                mTrade.appKey,
                "exec_pay",
                Json.createObject(new Object[]{"trade_id", mTrade.id,
                             "goods_key", mTrade.goodsKey,
                             "cmd_key", "alipay",
                             "bt_key", "alipay",
                             "target", "",
                             "sn", mTrade.id + "01",
                             "request", "",
                             "response", "alipay-" + result,      // pay code,
                             "result", result,
                             "ts", Util.getTs(),
                             "price", price
                        }).asObject().toString());
        
        if (result_charge == 200){   
            UpayCore.getInstance(this).logEvent(
                    mTrade.appKey,
                    "charge_handle",
                    Json.createObject(new Object[]{"trade_id", mTrade.id,
                                 "goods_key", mTrade.goodsKey,
                                 "cmd_key", "alipay",
                                 "bt_key", "alipay",
                                 "description", "",
                                 "mt_msg", "",
                                 "mt_num", "",
                                 "result", result_charge,      // billing code,
                                 "sn", mTrade.id + "01",
                                 "ts", Util.getTs(),
                                 "price", price
                            }).asObject().toString());
        }

        // finish comes after both log calls, so onDestroy tears down the WebView only once
        // reporting is done.
        finish();
     }
		
	/**
	 * Create webview
	 * */
	@SuppressLint("SetJavaScriptEnabled")
	final void initWebView(String url){	
		Log.i(TAG, "startAlipayView");
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();	
		nameValuePairs.add(new BasicNameValuePair("goodsName",goodsName));
        
		// A trade id of T1 is sent as T101, matching the sn logged in exit and cancelPay.
		nameValuePairs.add(new BasicNameValuePair("tradeId",tradeId + "01"));
        
		nameValuePairs.add(new BasicNameValuePair("price",price));
		nameValuePairs.add(new BasicNameValuePair("uid",uid));
			
		// Values are form-encoded as UTF-8; for example, goodsName Gold Pack becomes
		// goodsName=Gold+Pack.
		String param = URLEncodedUtils.format(nameValuePairs, "UTF-8");
		webView = new WebView(this);
		webView.setId(1000);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		// Cookies must be accepted so the payment page can keep its session across redirects
		// inside the WebView.
		CookieManager.getInstance().setAcceptCookie(true);	
        final ProgressBar progressbar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressbar.setMax(100);
        // Starts hidden and is handed to AlipayWebChromeClient below, which receives the page's
        // progress.
        progressbar.setVisibility(View.GONE);
        progressbar.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        container = new RelativeLayout(this);
        container.setBackgroundColor(Color.WHITE);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        RelativeLayout.LayoutParams layoutParam =  new RelativeLayout.LayoutParams(
                        		ViewGroup.LayoutParams.WRAP_CONTENT,
                        		ViewGroup.LayoutParams.WRAP_CONTENT);
        // The WebView is added first, so the centred spinner is drawn on top of it.
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);        
        container.addView(webView);
        container.addView(progressbar,layoutParam);
        
        webView.setWebViewClient(new AlipayWebViewClient(this));		
        webView.setWebChromeClient(new AlipayWebChromeClient(this, progressbar));

        setContentView(container);
        // Produces, for example, payUrl?goodsName=Gold+Pack&tradeId=T101&price=6&uid=u1.
        webView.loadUrl(url + "?" + param );
	}
	
	/**
	 * Reports code 110 and logs an exec_pay event with an empty response. It does not finish the
	 * activity itself.
	 */
	public void cancelPay(){
	    UpayCore.getInstance(this).paymentCompleted(mTrade, 110);  
	
	    UpayCore.getInstance(this).logEvent(
	             mTrade.appKey,
	             "exec_pay",
	             Json.createObject(new Object[]{"trade_id", mTrade.id,
	                          "goods_key", mTrade.goodsKey,
	                          "cmd_key", "alipay",
	                          "bt_key", "alipay",
	                          "target", "",
	                          "sn", mTrade.id + "01",
	                          "request", "",
	                          "response", "",
	                          "result", 110,
	                          "ts", Util.getTs(),
	                          "price", price
	             }).asObject().toString());
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Log.i(TAG, "startAlipayActivity");
        
        goodsName = getIntent().getStringExtra("goodsName");
        tradeId = getIntent().getStringExtra("tradeId");
        price = getIntent().getStringExtra("price");
        uid = getIntent().getStringExtra("uid");
        
        // exit and cancelPay read this trade's fields, so UpayCore must already hold a current
        // trade.
        mTrade = UpayCore.getInstance(this).getCurrentTrade();
        
        // Success is the default until VerifyHandler posts another code. Building the view is
        // deferred to a main-loop message that runs after onCreate returns.
        PAY_CODE = 200;
        mHandler.sendEmptyMessage(0);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// webView is still null if message 0 was never handled, so container is only touched when
		// both exist.
		if (webView != null) {
            container.removeView(webView);
            webView.removeAllViews();
            webView.destroy();   
        } 
	}
	
	public boolean judgeAlipayUrl(String url) {
	    boolean result = false;
	    if (url.contains("?")) {
    	    String alipayUrl = url.substring(0, url.indexOf("?"));
    	    String[] alipay_array = alipayUrl.split("/");
    	    
    	    if (alipay_array.length >= 5 && ("asyn_payment_result.htm".equals(alipay_array[4].trim()) || "common_check_code.htm".equals(alipay_array[4].trim()))) {
    	        result = true;
    	    } 
	    }
	    return result;
	}
	

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {    
        // On the two matching pages the key returns false without navigating. On any other page
        // with history, the WebView goes back one page.
        if (webView.canGoBack()) {
             if (judgeAlipayUrl(webView.getUrl())) {
                 // do nothing
                 return false;
             } else {
                 // back
                 webView.goBack();  
                 return true;
             }
        }  
    
        // Reached for any key code once there is no history, so cancelPay runs before the default
        // key handling.
        cancelPay();
              
        return super.onKeyDown(keyCode, event); 
    }  
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	 }

	/**
	 * Builds the pay screen on message 0.
	 * */
	static class MainHandler extends Handler {
		private final AlipayActivity activity;

		MainHandler(AlipayActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message code other than 0 is ignored.
			if (msg.what == 0) {
				activity.initWebView(payUrl);
			}
		}
	}

	/**
	 * Takes the pay page's result code and closes the screen.
	 * */
	static class VerifyHandler extends Handler {
		private final AlipayActivity activity;

		VerifyHandler(AlipayActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Every what value becomes the pay code: 200 takes the success path in exit, and
			// anything else is reported as a failure.
			activity.PAY_CODE = msg.what;
			activity.exit();
		}
	}
	
}
