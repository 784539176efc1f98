/*
 * Connects the incoming-call screen to its layout. bind finds the root CallingView and hands it
 * the screen, icon, name and phone to draw. getTimerView returns that same root view, so it gives
 * null until bind has run.
 */
package com.caltaro.fakecall.callerscreen.android6;

import android.graphics.Bitmap;
import android.view.View;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.CallingScreen;

/**
 * Wires together the incoming call screen android view.
 */
public class CallingScreenBinder implements com.caltaro.fakecall.callerscreen.CallingView {
    private CallingView callingView;

    /**
     * {@inheritDoc}
     */
    @Override
    public void bind(CallingScreen callingScreen, Bitmap callerIcon, String name, String phone) {
        this.callingView = (CallingView) callingScreen.findViewById(R.id.callingScreenRootElement);
        this.callingView.showCall(callingScreen, callerIcon, name, phone);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getTimerView() {
        return(this.callingView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLayoutResId() {
        return(R.layout.caller_android_6_calling);
    }
}
