/*
 * Holds one promoted app's index, the icon view it was given and its install state, and finds its
 * icon drawable.
 */
package com.caltaro.fakecall.promo;

import android.content.Context;

public class PromoItem {
	int index;
	int viewId;
	boolean installed;

	public PromoItem(int index) {
		this.index = index;
	}

	public int getIconResId(Context ctx){

		return ctx.getResources().getIdentifier("othergame_" + index,
				"drawable", ctx.getPackageName());
	}
}
