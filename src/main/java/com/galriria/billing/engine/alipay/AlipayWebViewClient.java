/*
 * Watches every link the pay page follows: a link with a result parameter becomes a result message
 * to the activity, and any other link loads in the same WebView.
 */
package com.galriria.billing.engine.alipay;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the pay page's links in the same WebView, and hands the pay server's result to the activity.
 * */
public class AlipayWebViewClient extends WebViewClient {
	private final AlipayActivity activity;

	public AlipayWebViewClient(AlipayActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// getQueryParameter throws on opaque URIs such as mailto:, so those count as having no
		// result.
		String result = uri.isHierarchical() ? uri.getQueryParameter("result") : null;
		if (result != null) {
			// result=success: paid; any other result: not paid
			activity.verifyHandler.sendEmptyMessage("success".equals(result) ? 200 : 121);
		} else {
			// Returning true below means the WebView does not navigate on its own, so this loadUrl
			// is what opens the link.
			view.loadUrl(url);
		}
		return true;
	}
}
