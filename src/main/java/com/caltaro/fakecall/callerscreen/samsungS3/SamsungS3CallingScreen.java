package com.caltaro.fakecall.callerscreen.samsungS3;

import android.graphics.Bitmap;
import android.view.View;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.CallingScreen;

/**
 * Adapter for the Samsung S3 incoming-call layout; getTimerView returns null until bind has run.
 */
public class SamsungS3CallingScreen implements com.caltaro.fakecall.callerscreen.CallingView {

	private CallingView callingView;

	@Override
	public View getTimerView() {
		return callingView;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.caller_samsung_s3_calling;
	}

	@Override
	public void bind(CallingScreen screen, Bitmap callerPhoto, String callerName, String callerPhone) {
		// The root element is cast to this skin's own CallingView class, so the layout root must
		// be that type.
		callingView = (CallingView)screen.findViewById(R.id.callingScreenRootElement);
		callingView.setCallerInfo(screen, callerPhoto, callerName, callerPhone);
	}


}
