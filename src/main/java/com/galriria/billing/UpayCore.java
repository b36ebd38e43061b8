/*
 * Keeps one process-wide instance that starts an Alipay payment in AlipayActivity and passes its
 * outcome back to the app. pay stores the trade and callback, then launches the activity with the
 * goods name, trade id, price and uid as extras. The activity later calls paymentCompleted, which
 * forwards the code to the stored callback, and reports through tradeUpdated and logEvent.
 */
package com.galriria.billing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galriria.billing.bean.Trade;
import com.galriria.billing.engine.alipay.AlipayActivity;

/**
 * The SDK's core, one per process: starts a payment and hands its result to the app.
 * */
public class UpayCore {

	private static final String TAG = "UpayCore";
	/**
	 * Created by the first getInstance call and never cleared by this class, so later callers get
	 * that instance whatever context they pass.
	 */
	private static UpayCore instance;

	public interface Callback {
		void onPaymentCompleted(Trade trade, int resultCode);
	}

	private final Context context;
	private Trade currentTrade;
	private Callback callback;

	private UpayCore(Context context) {
		// Keeping the application context rather than the caller's stops this long-lived object
		// from holding an activity alive.
		this.context = context.getApplicationContext();
	}

	/**
	 * synchronized so that two threads cannot both see null and each build an instance.
	 */
	public static synchronized UpayCore getInstance(Context context) {
		if (instance == null) {
			instance = new UpayCore(context);
		}
		return instance;
	}

	/**
	 * Starts paying for the trade with Alipay; the result goes to the callback.
	 * */
	public void pay(Trade trade, String goodsName, String price, String uid, Callback callback) {
		// Only one trade and callback are held: a second pay before the first completes replaces
		// them, and the first callback then never gets a result.
		this.currentTrade = trade;
		this.callback = callback;
		Intent intent = new Intent(context, AlipayActivity.class);
		// NEW_TASK is required because the start comes from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("goodsName", goodsName);
		intent.putExtra("tradeId", trade.id);
		intent.putExtra("price", price);
		intent.putExtra("uid", uid);
		context.startActivity(intent);
	}

	public Trade getCurrentTrade() {
		return currentTrade;
	}

	/**
	 * 200 paid, 110 cancelled, other codes not paid.
	 * */
	public void paymentCompleted(Trade trade, int resultCode) {
		// Needs an earlier pay call, since that is the only place callback is set.
		callback.onPaymentCompleted(trade, resultCode);
	}

	// Stand-in: the reports below go to the SDK's billing server, which is not part of this code;
	// here each is written to logcat.
	public void tradeUpdated(Trade trade, String channel, int status, int resultCode) {
		Log.i(TAG, "tradeUpdated trade=" + trade.id + " channel=" + channel + " status=" + status + " result=" + resultCode);
	}

	public void logEvent(String appKey, String event, String json) {
		Log.i(TAG, "logEvent appKey=" + appKey + " event=" + event + " " + json);
	}
}
