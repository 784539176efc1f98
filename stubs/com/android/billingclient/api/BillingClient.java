package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing store (a billing service: not rebuilt). It answers unpaid:
 * nothing is owned, no price is known, and a purchase ends with ITEM_UNAVAILABLE. Only a test's
 * own call to setOwned makes the store report an item as owned. Answers come later on the main
 * thread, as the store's do.
 */
public class BillingClient {

	public static final int OK = 0, ITEM_UNAVAILABLE = 4;

	public interface Listener {
		void onSetupFinished(int responseCode);

		void onPurchaseFinished(int responseCode, String sku);
	}

	private static final List<String> owned = new ArrayList<String>();

	/** For tests only: the store reports this item as owned from now on. */
	public static void setOwned(String sku) {
		owned.add(sku);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Listener listener;

	public BillingClient(Context context, Listener listener) {
		this.listener = listener;
	}

	public void startConnection() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSetupFinished(OK);
			}
		});
	}

	public List<String> queryOwned() {
		return new ArrayList<String>(owned);
	}

	public String queryPrice(String sku) {
		return null;
	}

	public long queryPriceMicros(String sku) {
		return Long.MIN_VALUE;
	}

	public void launchPurchase(Activity activity, final String sku) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(owned.contains(sku) ? OK : ITEM_UNAVAILABLE, sku);
			}
		});
	}
}
