/*
 * Binds the answered-call layout. bind keeps the AnsweringScreen and passes the caller's photo,
 * name and phone to the layout's root view, and getTimerView later finds the call-time TextView
 * through that stored screen, so bind must run first.
 */
package com.caltaro.fakecall.callerscreen.samsungS6;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.AnsweringScreen;

public class SamsungS6AnsweredLayout implements com.caltaro.fakecall.callerscreen.AnsweringView {

    private AnsweringScreen screen;

    @Override
    public void bind(AnsweringScreen screen, Bitmap callerPhoto, String callerName, String callerPhone) {
        this.screen = screen;

        AnsweringView rootElement = (AnsweringView)screen.findViewById(R.id.answeringScreenRootElement);
        rootElement.setCaller(callerPhoto, callerName, callerPhone);
    }

    @Override
    public TextView getTimerView() {
        return (TextView)screen.findViewById(R.id.answeringScreenCallTime);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.caller_samsung_s6_answered;
    }
}
