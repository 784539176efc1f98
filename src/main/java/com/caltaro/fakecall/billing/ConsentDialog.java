/*
 * Wraps one BillingClient per activity. startSetup connects, and a successful onSetupFinished
 * marks the helper ready, reports it, then stores and reports the unlimited-credits price, and
 * finally reports a restore if the store lists that SKU as owned. purchase opens the store flow,
 * whose outcome returns through onPurchaseFinished. The static getters read the last stored price
 * with no connection, so a screen can show a price before setup ends.
 */
package com.caltaro.fakecall.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;

/**
 * AddCredits' billing helper: connects to the store, restores an owned purchase, loads and saves
 * the price of unlimited credits, and buys it. Its answers go to the BillingListener.
 */
public class ConsentDialog implements BillingClient.Listener {

	private static final String SKU_UNLIMITED = "com.just4funmobile.fakecall.purchase.unlimitedcredits";
	private static final String PREFERENCES = "FakeCall_billing";
	private static final String PREF_PRICE = "price", PREF_PRICE_MICROS = "price_micros";

	/**
	 * Reused only while the same activity asks; a different activity gets a fresh helper, with its
	 * own listener and a ready flag that starts false.
	 */
	private static ConsentDialog instance;

	private final Activity activity;
	private final BillingClient client;
	private BillingListener listener;
	/**
	 * Set only by a successful setup and never cleared in this class.
	 */
	private boolean ready;

	private ConsentDialog(Activity activity) {
		this.activity = activity;
		client = new BillingClient(activity, this);
	}

	/**
	 * One helper per activity: a new activity gets a new helper.
	 */
	public static ConsentDialog getInstance(Activity activity) {
		if (instance == null || instance.activity != activity)
			instance = new ConsentDialog(activity);
		return instance;
	}

	public void setListener(BillingListener listener) {
		this.listener = listener;
	}

	/**
	 * Call setListener first: every callback below calls listener with no null check.
	 */
	public void startSetup() {
		client.startConnection();
	}

	public boolean isReady() {
		return ready;
	}

	public void purchase(String sku) {
		client.launchPurchase(activity, sku);
	}

	@Override
	public void onSetupFinished(int responseCode) {
		if (responseCode != BillingClient.OK) {
			listener.onBillingError();
			return;
		}
		ready = true;
		listener.onBillingReady();

		String price = client.queryPrice(SKU_UNLIMITED);
		if (price != null) {
			long micros = client.queryPriceMicros(SKU_UNLIMITED);
			// commit writes synchronously, so getSavedPrice and getSavedPriceMicros already return
			// the new values when onPriceLoaded runs.
			activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(PREF_PRICE, price).putLong(PREF_PRICE_MICROS, micros).commit();
			listener.onPriceLoaded(price, micros);
		}

		// Checked after the price, so a listener always gets onPriceLoaded, when there is a price,
		// before onPurchaseRestored.
		if (client.queryOwned().contains(SKU_UNLIMITED))
			listener.onPurchaseRestored();
	}

	@Override
	public void onPurchaseFinished(int responseCode, String sku) {
		// Any code other than OK goes to onBillingError; the sku argument is not looked at.
		if (responseCode == BillingClient.OK)
			listener.onUnlimitedPurchased();
		else
			listener.onBillingError();
	}

	public static String getSavedPrice(Context context) {
		return prefs(context).getString(PREF_PRICE, null);
	}

	/**
	 * Long.MIN_VALUE when no price was ever saved.
	 */
	public static long getSavedPriceMicros(Context context) {
		return prefs(context).getLong(PREF_PRICE_MICROS, Long.MIN_VALUE);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
