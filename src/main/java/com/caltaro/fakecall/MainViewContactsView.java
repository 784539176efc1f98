/*
 * A button that draws a square icon, in a normal or pressed variant, centred horizontally at its
 * top, with its usual content drawn after it. The icon side is a prototype size scaled by screen
 * width over prototype width, and measuring adds that side to the height the button would
 * otherwise have. It listens to its own touches only to request a redraw, so the icon follows the
 * pressed state.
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

public class MainViewContactsView extends Button implements View.OnTouchListener {

	private Bitmap normalBitmap;
	private Bitmap pressedBitmap;	
	/**
	 * The top stays at 0; onMeasure moves it sideways to centre the icon.
	 */
	private Rect iconBounds;
	
	private int iconSize;
	
	public MainViewContactsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// skip the body if form is being rendered in a layout editor
		if (isInEditMode()) {
			return;
		}
		
		Resources resources = this.getResources();
		
		this.normalBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.toppanel_contacts_bg)).getBitmap();
		this.pressedBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.toppanel_contacts_bg_selected)).getBitmap();
		
		int screenWidth = MainActivity.getScreenWidth();
		
		float screenRatio = (float) screenWidth / resources.getInteger(R.integer.prototype_screen_width);
		
		// initialize device-specific properties
		this.iconSize = (int) (resources.getInteger(R.integer.prototype_toppanel_contacts_iconsize) * screenRatio);
		
		// initialize layout
		this.iconBounds = new Rect(0, 0, this.iconSize, this.iconSize);
		
		// event binding
		this.setOnTouchListener(this);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// skip the body if form is being rendered in a layout editor
		if (isInEditMode()) {
			super.onDraw(canvas);
			return;
		}
		
		// Drawn before super.onDraw, so the button's text paints over the icon where they meet.
		canvas.drawBitmap(this.isPressed() ? this.pressedBitmap : this.normalBitmap, null, this.iconBounds, null);
		
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// skip the body if form is being rendered in a layout editor
		if (isInEditMode()) {			
			return;
		}
	
		int measuredHeight = this.getMeasuredHeight();
		int maxWidth = this.getMeasuredWidth();
		
		// A button no wider than the icon is widened to it and keeps the icon at left 0; a wider
		// one centres it, e.g. 200 px with a 60 px icon gives left (200 - 60) >> 1 = 70.
		if (maxWidth <= this.iconSize) {
			maxWidth = this.iconSize;
		}
		else {
			int left = (maxWidth - this.iconSize) >> 1;			
			this.iconBounds.left = left;
			this.iconBounds.right = left + this.iconSize;
		}
		
		// The height grows by one icon side; the parent's height spec is not applied again.
		this.setMeasuredDimension(maxWidth, measuredHeight + this.iconSize);				
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false keeps the normal button touch handling.
		this.postInvalidate();
		
		return false;
	}
}
