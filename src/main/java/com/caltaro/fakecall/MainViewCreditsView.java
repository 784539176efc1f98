/*
 * A button that draws a credits background bitmap in a square icon area starting at its top edge,
 * using the pressed or normal bitmap depending on isPressed(). The icon side is a prototype size
 * scaled by the ratio of screen width to prototype width. onMeasure adds that side to the measured
 * height and widens or centers the icon horizontally. The touch listener only forces a redraw so
 * the pressed bitmap shows.
 */
package com.caltaro.fakecall;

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

public class MainViewCreditsView extends Button implements View.OnTouchListener {
    private int iconSize;
    private Rect bounds;
    private Bitmap normalBitmap;
    private Bitmap pressedBitmap;
    private int textHeight;

    public MainViewCreditsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor, resources and the screen width are skipped, and the view acts as a
        // plain button.
        if (isInEditMode()) {
            return;
        }
        Resources res = getResources();
        normalBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.toppanel_credits_bg)).getBitmap();
        pressedBitmap = ((BitmapDrawable) res.getDrawable(R.drawable.toppanel_credits_bg_selected)).getBitmap();
        // Example: screen 1080 and prototype 720 give scale 1.5, so a prototype icon size of 40
        // becomes 60 pixels.
        float scale = MainActivity.getScreenWidth() / (float) res
                .getInteger(R.integer.prototype_screen_width);
        iconSize = (int) (res
                .getInteger(R.integer.prototype_toppanel_contacts_iconsize) * scale);
        bounds = new Rect(0, 0, this.iconSize, this.iconSize);

        this.setOnTouchListener(this);
    }

    /**
     * Height the superclass measured for the button alone, before the icon area is added.
     */
    public int getTextHeight() {
        return this.textHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        canvas.drawBitmap(isPressed() ? pressedBitmap : normalBitmap, null, bounds, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isInEditMode()) {
            return;
        }
        textHeight = getMeasuredHeight();
        int width = getMeasuredWidth();
        // When narrower than the icon, the width grows to the icon size and bounds stay at left 0.
        // For width 100 and icon 60, left becomes 20 and right 80.
        if (width <= iconSize) {
            width = iconSize;
        } else {
            // center the icon horizontally
            bounds.left = (width - iconSize) >> 1;
            bounds.right = bounds.left + iconSize;
        }

        setMeasuredDimension(width, textHeight + iconSize);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Redraws on every touch event so the bitmap follows the pressed state. Returning false
        // lets normal click handling proceed.
        this.postInvalidate();
        return false;
    }

}
