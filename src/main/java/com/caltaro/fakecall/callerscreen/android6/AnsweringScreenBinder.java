/*
 * Connects the answered-call screen to its layout. bind keeps the screen and pushes the caller's
 * icon, name and phone into the root view. getTimerView later looks up the call-time text view
 * from that same screen, so bind must run first.
 */
package com.caltaro.fakecall.callerscreen.android6;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.AnsweringScreen;

/**
 * Wires together the answered call screen view.
 */
public class AnsweringScreenBinder implements com.caltaro.fakecall.callerscreen.AnsweringView {
    private AnsweringScreen answeringScreen;

    /**
     * {@inheritDoc}
     */
    @Override
    public void bind(AnsweringScreen answeringScreen, Bitmap callerIcon, String name, String phone) {
        AnsweringView answeringView;

        this.answeringScreen = answeringScreen;

        // The unqualified AnsweringView here is this package's view class, not the fully qualified
        // interface this class implements.
        answeringView = (AnsweringView) this.answeringScreen.findViewById(R.id.answeringScreenRootElement);
        answeringView.setCallerInfo(callerIcon, name, phone);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TextView getTimerView() {
        return((TextView) this.answeringScreen.findViewById(R.id.answeringScreenCallTime));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLayoutResId() {
        return(R.layout.caller_android_6_answered);
    }
}
