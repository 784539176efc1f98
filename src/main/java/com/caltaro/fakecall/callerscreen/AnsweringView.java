/*
 * Skin contract for the answered call: layout, binding caller data, and the call-timer view.
 */
package com.caltaro.fakecall.callerscreen;

import android.graphics.Bitmap;
import android.widget.TextView;

public interface AnsweringView {
	public int getLayoutResId();
	public void bind(AnsweringScreen s, Bitmap photo, String name, String phone);
	public TextView getTimerView();
}
