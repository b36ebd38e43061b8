/*
 * Robolectric tests drive a whole payment through UpayCore.pay and AlipayActivity. Before each
 * test, the singleton is cleared, trade T42 is paid for, the activity is built from the intent
 * that pay started, and its WebView is found by id. Each test then feeds URLs, key presses or
 * lifecycle calls and drains the main looper. It checks three outputs: the codes that reach the
 * callback, the UpayCore lines in logcat, and whether the activity finishes.
 */
package com.galriria.billing.engine.alipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galriria.billing.UpayCore;
import com.galriria.billing.bean.Trade;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AlipayActivityTest {

	private static final String PAY_PAGE = "http://203.0.113.10:8009/alipayto_v2.php";
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	private final List<String> results = new ArrayList<String>();
	private Intent started;
	private ActivityController<AlipayActivity> controller;
	private AlipayActivity activity;
	private WebView webView;
	private ShadowWebView web;

	@Before
	public void startPayment() throws Exception {
		// Each test has a new Application: drop the UpayCore that a test before it made.
		Field instance = UpayCore.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Application app = RuntimeEnvironment.getApplication();
		Trade trade = new Trade();
		trade.id = "T42";
		trade.appKey = "app-key";
		UpayCore.getInstance(app).pay(trade, "Gold & gems", "6.00", "user 7",
				(paid, code) -> results.add(paid.id + ":" + code));
		// Robolectric records the intent instead of launching it, and the recorded intent is
		// passed to buildActivity so the activity receives pay's extras.
		started = shadowOf(app).getNextStartedActivity();
		controller = Robolectric.buildActivity(AlipayActivity.class, started).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The activity gives its WebView id 1000; if that id changes, this lookup returns null and
		// every test fails.
		webView = activity.findViewById(1000);
		web = shadowOf(webView);
	}

	private String open(String url) {
		// Calls the client directly, as the WebView would for a followed link.
		web.getWebViewClient().shouldOverrideUrlLoading(webView, url);
		return events();
	}

	private String events() {
		// Results reach the activity as handler messages, so the looper must be drained before the
		// log holds their reports.
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder events = new StringBuilder();
		// Joins every message logged under UpayCore's tag, one per line, so each assertion can
		// search all the reports at once.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpayCore")) {
			events.append(item.msg).append('\n');
		}
		return events.toString();
	}

	@Test
	public void payOpensThePayPageWithTheTrade() {
		assertEquals(AlipayActivity.class.getName(), started.getComponent().getClassName());
		// The extras arrive URL-encoded as the query string, so "Gold & gems" becomes
		// Gold+%26+gems and "user 7" becomes user+7.
		assertEquals(PAY_PAGE + "?goodsName=Gold+%26+gems&tradeId=T4201&price=6.00&uid=user+7", web.getLastLoadedUrl());
	}

	@Test
	public void successResultPaysAndCloses() {
		String events = open(PAY_PAGE + "?result=success");
		assertEquals("[T42:200]", results.toString());
		// A success must produce a trade update with status 1, an exec_pay event carrying
		// alipay-200, and a charge_handle event; their order is not checked.
		assertTrue(events, events.contains("tradeUpdated trade=T42 channel=alipay status=1 result=200"));
		assertTrue(events, events.contains("event=exec_pay") && events.contains("\"response\":\"alipay-200\""));
		assertTrue(events, events.contains("event=charge_handle"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherResultIsNotPaidAndCloses() {
		String events = open(PAY_PAGE + "?result=fail");
		assertEquals("[T42:121]", results.toString());
		assertTrue(events, events.contains("event=exec_pay") && events.contains("\"response\":\"alipay-121\""));
		// Any result other than success logs only exec_pay with alipay-121, with no trade update
		// and no charge handling.
		assertFalse(events, events.contains("charge_handle") || events.contains("tradeUpdated"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherLinksLoadInTheSameWebView() {
		// A URL with no result parameter is not a verdict, so it loads in place and nothing
		// completes.
		open("https://mapi.alipay.com/gateway.do?sign=1");
		assertEquals("https://mapi.alipay.com/gateway.do?sign=1", web.getLastLoadedUrl());
		assertTrue(results.isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackButNotOnThePaymentResultPage() {
		// Two history entries let the WebView go back, so the first back press is consumed and
		// calls goBack once.
		web.pushEntryToHistory(PAY_PAGE);
		web.pushEntryToHistory("https://mapi.alipay.com/service/cashier.htm?id=1");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertEquals(1, web.getGoBackInvocations());
		// With the payment-result page on top, onKeyDown returns false, goBack is not called
		// again, and no result is sent.
		web.pushEntryToHistory("https://mapi.alipay.com/service/asyn_payment_result.htm?id=1");
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(results.isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyWithNoHistoryCancels() {
		// With no history, a full back press, down then up, cancels: code 110 is logged and sent
		// to the callback, and the activity finishes.
		activity.dispatchKeyEvent(BACK);
		activity.dispatchKeyEvent(KeyEvent.changeAction(BACK, KeyEvent.ACTION_UP));
		assertTrue(events().contains("\"result\":110"));
		assertEquals("[T42:110]", results.toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void progressBarShowsWhileLoading() {
		// The progress bar is the WebView's sibling at index 1 in the same parent.
		View bar = ((ViewGroup) webView.getParent()).getChildAt(1);
		web.getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, bar.getVisibility());
		web.getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void closingRemovesTheWebView() {
		ViewGroup container = (ViewGroup) webView.getParent();
		controller.pause().stop().destroy();
		// After destroy, the container keeps a single child and the WebView's destroy has been
		// called.
		assertEquals(1, container.getChildCount());
		assertTrue(web.wasDestroyCalled());
	}
}
