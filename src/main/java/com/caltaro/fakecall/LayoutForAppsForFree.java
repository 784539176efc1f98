/*
 * Lays out its children as one horizontally centred row of equal square buttons, bottom-aligned
 * above a fixed padding. Button size and gap are prototype values scaled once, in the constructor,
 * by screen width over prototype width. Measuring forces every child to that square and sets the
 * panel height to one button plus the padding; layout then centres the row from the measured
 * widths.
 */
package com.caltaro.fakecall;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class LayoutForAppsForFree extends LinearLayout {

    private int buttonSize;
    private int buttonSpacing;
    private int paddingBottom;

    public LayoutForAppsForFree(Context context, AttributeSet attrs) {
        super(context, attrs);

        // skip the body if form is being rendered in a layout editor
        if (isInEditMode()) {
            return;
        }

        Resources resources = context.getResources();
        this.paddingBottom = resources.getDimensionPixelOffset(R.dimen.appsforfree_panel_padding_bottom);

        int prototypeWidth = resources.getInteger(R.integer.prototype_screen_width);

        int prototypeButtonSize = resources.getInteger(R.integer.prototype_appsforfree_button_size);
        int prototypeButtonSpacing = resources.getInteger(R.integer.prototype_appsforfree_button_spacing);

        int screenWidth = MainActivity.getScreenWidth();

        // Multiplying before dividing keeps integer precision: a 1080 px screen, prototype width
        // 720 and button 96 give 1080 * 96 / 720 = 144.
        this.buttonSize = screenWidth * prototypeButtonSize / prototypeWidth;
        this.buttonSpacing = screenWidth * prototypeButtonSpacing / prototypeWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // skip the body if form is being rendered in a layout editor
        if (isInEditMode()) {
            return;
        }

        // measuring phase needed in order to measure the child elements properly

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's pass supplies the width kept below; children are then remeasured to the
        // fixed square, replacing the sizes the linear layout gave them.
        int numChildren = getChildCount();

        for (int n = numChildren; --n >= 0;) {
            View child = getChildAt(n);

            int measuredWidthSpec = MeasureSpec.makeMeasureSpec(this.buttonSize, MeasureSpec.EXACTLY);
            int measuredHeightSpec = MeasureSpec.makeMeasureSpec(this.buttonSize, MeasureSpec.EXACTLY);

            child.measure(measuredWidthSpec, measuredHeightSpec);
        }

        int measuredWidth = this.getMeasuredWidth();
        // The height ignores the parent's height spec.
        int measuredHeight = this.buttonSize + this.paddingBottom;

        this.setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // skip the body if form is being rendered in a layout editor
        if (isInEditMode()) {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        int numChildren = getChildCount();

        int totalWidth = 0;

        for (int n = 0; n < numChildren; ++n) {
            View child = getChildAt(n);
            // Gaps sit only between buttons: three 144 px buttons with 24 px spacing total 3 * 144
            // + 2 * 24 = 480.
            totalWidth += child.getMeasuredWidth() + ((n == numChildren - 1) ? 0 : this.buttonSpacing);
        }

        // Halving the spare width centres the row; on a 1080 px panel the first button starts at
        // (1080 - 480) >> 1 = 300.
        int layoutLeft = (this.getWidth() - totalWidth) >> 1;

        int layoutBottom = this.getMeasuredHeight() - this.paddingBottom;

        for (int n = 0; n < numChildren; ++n) {
            View child = getChildAt(n);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Every child's bottom edge sits paddingBottom above the panel's bottom.
            child.layout(layoutLeft, layoutBottom - childHeight, layoutLeft + childWidth, layoutBottom);

            layoutLeft += childWidth + this.buttonSpacing;
        }
    }
}
