/*
 * Declares the callbacks through which the billing helper reports setup, price, purchase and
 * restore outcomes.
 */
package com.caltaro.fakecall.billing;

/**
 * Callbacks of the billing helper; they come on the main thread.
 */
public interface BillingListener {
	void onBillingReady();

	void onBillingError();

	void onBillingClosed();

	void onPriceLoaded(String localePrice, long microPrice);

	void onUnlimitedPurchased();

	void onPurchaseCancelled();

	void onPurchaseRestored();
}
