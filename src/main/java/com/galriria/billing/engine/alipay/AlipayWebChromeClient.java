/*
 * Mirrors a WebView's load progress on a progress bar, showing the percentage while loading and
 * hiding the bar at 100.
 */
package com.galriria.billing.engine.alipay;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the page's progress while it loads.
 * */
public class AlipayWebChromeClient extends WebChromeClient {
	private final ProgressBar progressbar;

	public AlipayWebChromeClient(AlipayActivity activity, ProgressBar progressbar) {
		this.progressbar = progressbar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Any value under 100 shows the bar again, so a later page load brings back a bar that was
		// hidden.
		if (newProgress == 100) {
			progressbar.setVisibility(View.GONE);
		} else {
			progressbar.setVisibility(View.VISIBLE);
			progressbar.setProgress(newProgress);
		}
		super.onProgressChanged(view, newProgress);
	}
}
