/*
 * Binds the incoming-call layout by finding its CallingView root and handing it the screen and
 * caller data. getLayoutResId names the layout to inflate.
 */
package com.caltaro.fakecall.callerscreen.samsungS6;

import android.graphics.Bitmap;
import android.view.View;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.CallingScreen;

/**
 * This binds the incoming-call layout. getTimerView returns null until bind has run.
 */
public class SamsungS6CallingLayout implements com.caltaro.fakecall.callerscreen.CallingView {

    private CallingView callingView;

    @Override
    public void bind(CallingScreen screen, Bitmap callerPhoto, String callerName, String callerPhone) {
        callingView = (CallingView) screen.findViewById(R.id.callingScreenRootElement);
        callingView.setCaller(screen, callerPhoto, callerName, callerPhone);
    }

    @Override
    public View getTimerView() {
        // Returns the same CallingView root that bind found and filled, rather than a text view.
        return callingView;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.caller_samsung_s6_calling;
    }
}
