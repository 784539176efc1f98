/*
 * Reads the credit count from the app's private shared preferences, giving 0 when nothing is
 * stored.
 */
package com.caltaro.fakecall;

import android.content.Context;

public class CreditsManager {

	/**
	 * The stored credit count, 0 when none was ever stored.
	 */
	public static int getCredits(Context context) {
		return context.getSharedPreferences("FakeCall_shared", Context.MODE_PRIVATE).getInt("fakecall.credits", 0);
	}
}
