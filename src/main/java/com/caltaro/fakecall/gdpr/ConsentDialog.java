/*
 * Builds the consent dialog in code: a vertical layout holding two messages above two buttons, all
 * created in the constructor and filled in later through the setters. Each button's listener is
 * wrapped so that the dialog dismisses itself once the caller's handler returns.
 */
package com.caltaro.fakecall.gdpr;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The ad consent question: the consent message, the message on what declining means, and the
 * agree and disagree buttons. Either button closes the dialog after its listener has run; Back
 * does not close it, so the question is always answered.
 */
public class ConsentDialog extends Dialog {

    private final LinearLayout content;
    private final TextView message, declineMessage;
    private final Button positiveButton, negativeButton;

    public ConsentDialog(Activity activity) {
        super(activity);
        // Must come before setContentView, because window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        message = addView(new TextView(activity));
        declineMessage = addView(new TextView(activity));
        positiveButton = addView(new Button(activity));
        negativeButton = addView(new Button(activity));
        setContentView(content);
    }

    /**
     * Views are appended in call order, so the order of the constructor's calls fixes the layout
     * from top to bottom.
     */
    private <T extends View> T addView(T view) {
        content.addView(view);
        return view;
    }

    public void setMessage(String message, String declineMessage) {
        this.message.setText(message);
        this.declineMessage.setText(declineMessage);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positiveButton, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negativeButton, text, listener);
    }

    /**
     * A button whose setter is never called keeps no text and no click listener, so it shows blank
     * and does nothing when pressed.
     */
    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's handler runs first while the dialog is still showing; if it throws,
                // dismiss is skipped.
                listener.onClick(v);
                dismiss();
            }
        });
    }
}
