/*
 * Skin contract for the ringing call: layout, binding caller data, and the timer host view.
 */
package com.caltaro.fakecall.callerscreen;

import android.graphics.Bitmap;
import android.view.View;

public interface CallingView {
	public int getLayoutResId();

	public void bind(CallingScreen screen, Bitmap photo, String name,
			String phone);

	public View getTimerView();
}
