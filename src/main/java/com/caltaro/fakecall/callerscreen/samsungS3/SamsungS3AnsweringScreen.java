/*
 * Supplies the Samsung S3 answered-call layout to an AnsweringScreen and passes the caller's
 * photo, name and number to the AnsweringView at the root of that layout.
 */
package com.caltaro.fakecall.callerscreen.samsungS3;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.AnsweringScreen;

public class SamsungS3AnsweringScreen implements com.caltaro.fakecall.callerscreen.AnsweringView {

	private AnsweringScreen screen;


	@Override
	public TextView getTimerView() {
		// Looks up the timer through the screen stored by bind, so bind must run before this is
		// called.
		return (TextView)screen.findViewById(R.id.answeringScreenCallTime);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.caller_samsung_s3_answered;
	}

	@Override
	public void bind(AnsweringScreen screen, Bitmap callerPhoto, String callerName, String callerPhone) {
		this.screen = screen; 
		((AnsweringView)screen.findViewById(R.id.answeringScreenRootElement)).setCallerInfo(callerPhoto, callerName, callerPhone);
	}


}
