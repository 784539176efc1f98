/*
 * Fits the Samsung S5 calling layout to the calling-view interface; bind looks up the layout's
 * root view, so the layout from getLayoutResId must already be set on the activity before bind
 * runs.
 */
package com.caltaro.fakecall.callerscreen.samsungS5;

import android.graphics.Bitmap;
import android.view.View;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.CallingScreen;

public class SamsungS5CallerScreen implements com.caltaro.fakecall.callerscreen.CallingView {
    private CallingView callingView;

    @Override
    public void bind(CallingScreen callerActivity, Bitmap callerPhotoBitmap, String callerName, String callerPhone) {
        callingView = (CallingView) callerActivity.findViewById(R.id.callingScreenRootElement);
        callingView.setCallerInfo(callerActivity, callerPhotoBitmap, callerName, callerPhone);
    }

    @Override
    public View getTimerView(){
        // Null until bind has run.
        return callingView;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.caller_samsung_s5_calling;
    }
}
