/*
 * Binds the answered-call screen for this device style. bind stores the screen, finds the root
 * view through it and passes it the caller's photo, name and number. getTimerView looks the timer
 * text view up on that stored screen, so bind must run before it.
 */
package com.caltaro.fakecall.callerscreen.samsungS5;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.AnsweringScreen;

public class AnsweringScreenPresenter implements com.caltaro.fakecall.callerscreen.AnsweringView {
	private AnsweringScreen answeringScreen;

	@Override
	public void bind(AnsweringScreen answeringScreen, Bitmap contactPhoto,
			String contactName, String phoneNumber) {
		this.answeringScreen = answeringScreen;
		
		// AnsweringView is not imported here, so this simple name resolves to the same-package
		// type, not the interface implemented above; the root element must be of that type or the
		// cast throws.
		AnsweringView view = (AnsweringView) answeringScreen.findViewById(R.id.answeringScreenRootElement);
		view.showCaller(contactPhoto, contactName, phoneNumber);
	}

	@Override
	public TextView getTimerView() {
		return (TextView) answeringScreen.findViewById(R.id.answeringScreenCallTime);
	}

	@Override
	public int getLayoutResId() {
		return R.layout.caller_samsung_s5_answered;
	}

}
