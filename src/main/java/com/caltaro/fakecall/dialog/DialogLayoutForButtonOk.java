/*
 * Draws a screen-scaled background image behind a single OK button and swaps it for a pressed
 * image while the button is pressed. The constructor scales prototype sizes from resources to the
 * real screen width. onFinishInflate then takes the first child as the button and listens to its
 * touches. onMeasure centers the background horizontally and gives the button a fixed size,
 * onLayout places the button at an offset from the background, and dispatchDraw paints the
 * background before the children. In edit mode every step falls back to plain RelativeLayout
 * behaviour.
 */
package com.caltaro.fakecall.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;

public class DialogLayoutForButtonOk extends RelativeLayout implements View.OnTouchListener {

    private Bitmap normalBitmap, pressedBitmap;
    private Resources resources;
    private int bgWidth, bgHeight, buttonWidth, buttonHeight, buttonDeltaX, buttonDeltaY, viewWidth;

    private Rect bgRect;
    private Button okButton;

    public DialogLayoutForButtonOk(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            resources = context.getResources();

            normalBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.dialog_button_ok)).getBitmap();
            pressedBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.dialog_button_ok_selected)).getBitmap();


            // The ratio of real to prototype screen width; for example 1080 / 720 = 1.5, so a
            // prototype size of 100 becomes 150 after the int cast truncates.
            float scaleToRealScreen = (float) MainActivity.getScreenWidth() / resources.getInteger(R.integer.prototype_screen_width);

            buttonWidth = (int) (resources.getInteger(R.integer.prototype_dialog_buttonok_width) * scaleToRealScreen);
            buttonHeight = (int) (resources.getInteger(R.integer.prototype_dialog_buttonok_height) * scaleToRealScreen);
            buttonDeltaX = (int) (resources.getInteger(R.integer.prototype_dialog_buttonok_deltax) * scaleToRealScreen);
            buttonDeltaY = (int) (resources.getInteger(R.integer.prototype_dialog_buttonok_deltay) * scaleToRealScreen);

            bgWidth = (int) (resources.getInteger(R.integer.prototype_dialog_buttonok_bg_width) * scaleToRealScreen);
            bgHeight = (int) (resources.getInteger(R.integer.prototype_dialog_buttonok_bg_height) * scaleToRealScreen);

            // Only bottom is set here, so top stays 0; left and right depend on the measured width
            // and are filled in by onMeasure.
            bgRect = new Rect();

            bgRect.bottom = bgHeight;
        }
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        if (!isInEditMode()) {
            // The first child must be a Button, or this cast throws. onMeasure and onLayout
            // dereference okButton, so they rely on this having run first.
            okButton = (Button) getChildAt(0);

            okButton.setOnTouchListener(this);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isInEditMode()) {
            viewWidth = getMeasuredWidth();

            // Centers the background: for a view 720 wide and a background 600 wide, (720 - 600)
            // >> 1 = 60.
            int bgLeft = (viewWidth - bgWidth) >> 1;

            bgRect.left = bgLeft;
            bgRect.right = bgLeft + bgWidth;

            // The button is measured at its scaled prototype size, whatever its own layout params
            // ask for.
            okButton.measure(
                    MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));

            // The height is forced to the background height, ignoring heightMeasureSpec.
            setMeasuredDimension(viewWidth, bgHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        if (isInEditMode()) {
            super.onLayout(changed, l, t, r, b);
        } else {
            // The button is positioned relative to the background's left edge, and vertically from
            // the view top, which is also the background top (0).
            int buttonLeft = bgRect.left + buttonDeltaX;

            okButton.layout(buttonLeft, buttonDeltaY, buttonLeft + buttonWidth, buttonDeltaY + buttonHeight);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (isInEditMode()) {
            super.dispatchDraw(canvas);
        } else {
            // The background is drawn before super.dispatchDraw so the button paints over it.
            Bitmap drawBitmap = normalBitmap;

            if (okButton.isPressed()) {
                drawBitmap = pressedBitmap;
            }

            canvas.drawBitmap(drawBitmap, null, bgRect, null);

            super.dispatchDraw(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning false leaves the event to the button so clicks still work. The posted redraw
        // runs after this event has been dispatched, so dispatchDraw reads the button's pressed
        // state at that point.
        postInvalidate();
        return false;
    }
}
