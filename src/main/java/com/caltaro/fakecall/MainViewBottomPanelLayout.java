/*
 * Positions five option buttons in a vertical column and a separate start-call button, all centred
 * horizontally, using sizes and offsets scaled from prototype values by screen width over
 * prototype width. Behind each button it paints a background bitmap, pressed or normal according
 * to the button's pressed state, in a rectangle offset from the button to make room for a shadow.
 * onFinishInflate caches the children and one rectangle per button, onLayout fills those
 * rectangles, and dispatchDraw paints them before the children. Touches only trigger a redraw so
 * the backgrounds follow the pressed state.
 */
package com.caltaro.fakecall;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class MainViewBottomPanelLayout extends RelativeLayout implements View.OnTouchListener {
	
	/**
	 * Pairs a button with the rectangle its background is drawn into; onLayout mutates the
	 * rectangle in place.
	 */
	private class ButtonBounds {
		
		public final Rect bounds;
		public final Button button;
		
		public ButtonBounds(Rect bounds, Button button) {
			this.bounds = bounds;
			this.button = button;
		}
	}

	// resources	
	private Bitmap buttonBitmap;
	private Bitmap buttonSelectedBitmap;
	private Bitmap startCallBitmap;
	private Bitmap startCallSelectedBitmap;
	
	// device-specific properties
	private int panelHeight;
	private int buttonFontSize;
	private int buttonWidth;
	private int buttonHeight;
	private int firstButtonY;
	private int buttonStepY;
	private int startCallFontSize;
	private int startCallWidth;
	private int startCallHeight;
	private int startCallY;
	private int screenWidth;
	private int shadowOffsetX;
	private int shadowOffsetY;
	private int shadowWidth;
	private int shadowHeight;
	private int startCallShadowOffsetX;
	private int startCallShadowOffsetY;
	private int startCallShadowWidth;
	private int startCallShadowHeight;
	
	// child views cache
	private Button[] buttons;
	private ButtonBounds [] buttonBounds;
	private Button startCallButton;
	private ButtonBounds startCallBounds;
	

	public MainViewBottomPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// skip the body if form is being rendered in a layout editor
		if (isInEditMode()) {
			return;
		}
				
		Resources resources = context.getResources();
		
		// initialize device-specific properties
		
		this.screenWidth = MainActivity.getScreenWidth();
		// Every prototype value below is multiplied by this ratio and truncated: with a 1080 px
		// screen and prototype width 720, a prototype height of 150 becomes (int) (150 * 1.5) =
		// 225.
		float screenRatio = (float) this.screenWidth / resources.getInteger(R.integer.prototype_screen_width);		
		
		this.panelHeight = (int) (resources.getInteger(R.integer.prototype_bottompanel_height) * screenRatio);
		this.buttonWidth = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_width) * screenRatio);
		this.buttonHeight = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_height) * screenRatio);
		this.firstButtonY = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_firstelem_posy) * screenRatio);
		this.buttonStepY = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_stepy) * screenRatio);
		this.buttonFontSize = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_fontsize) * screenRatio);		
		this.startCallWidth = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_startcall_width) * screenRatio);
		this.startCallHeight = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_startcall_height) * screenRatio);
		this.startCallY = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_startcall_posy) * screenRatio);		
		this.startCallFontSize = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_startcall_fontsize) * screenRatio);
		// The shadow offsets move the background's top-left corner up and left of the button;
		// shadow width and height are the background's full size.
		this.shadowOffsetX = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_shadow_deltax) * screenRatio);
		this.shadowOffsetY = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_shadow_deltay) * screenRatio);
		this.shadowWidth = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_shadow_width) * screenRatio);
		this.shadowHeight = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_shadow_height) * screenRatio);
		this.startCallShadowOffsetX = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_startcall_shadow_deltax) * screenRatio);
		this.startCallShadowOffsetY = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_startcall_shadow_deltay) * screenRatio);
		this.startCallShadowWidth = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_startcall_shadow_width) * screenRatio);
		this.startCallShadowHeight = (int) (resources.getInteger(R.integer.prototype_bottompanel_button_startcall_shadow_height) * screenRatio);
				
		// load up generic graphic resources		
		
		this.buttonBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bottompanel_button)).getBitmap();
		this.buttonSelectedBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bottompanel_button_selected)).getBitmap();
		
		this.startCallBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bottompanel_button_startcall)).getBitmap();
		this.startCallSelectedBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.bottompanel_button_startcall_selected)).getBitmap();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if (isInEditMode()) {
			return;
		}
		
		// initialize child views and adjust their properties and layout parameters
		
		this.buttons = new Button[] {
				(Button) this.findViewById(R.id.callTriggerButton),
				(Button) this.findViewById(R.id.callPageButton),
				(Button) this.findViewById(R.id.callVoiceButton),
				(Button) this.findViewById(R.id.callRingSoundButton),
				(Button) this.findViewById(R.id.callVibrationButton)
		};
		
		// Indexes match buttons, so onLayout and dispatchDraw walk both arrays together.
		this.buttonBounds = new ButtonBounds[this.buttons.length];
		
		for (int n = 0; n < this.buttons.length; ++n) {
			this.buttons[n].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.buttonFontSize);
			// The listener only asks for a redraw and returns false, so the button still handles
			// its own touches.
			this.buttons[n].setOnTouchListener(this);		
			this.buttonBounds[n] = new ButtonBounds(new Rect(), this.buttons[n]);
		}
		
		this.startCallButton = (Button) this.findViewById(R.id.callStartButton);
		this.startCallButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.startCallFontSize);
		this.startCallButton.setOnTouchListener(this);
		this.startCallBounds = new ButtonBounds(new Rect(), this.startCallButton);
		
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // skip the body if form is being rendered in a layout editor
        if (isInEditMode()) {
            super.dispatchDraw(canvas);
            return;
        }

        // Backgrounds go down first so super.dispatchDraw paints the buttons on top.
        for (int n = 0; n < this.buttons.length; ++n) {
            boolean isPressed = this.buttons[n].isPressed();
            canvas.drawBitmap(isPressed ? this.buttonSelectedBitmap : this.buttonBitmap, null, this.buttonBounds[n].bounds, null);
        }

        boolean isPressed = this.startCallButton.isPressed();

        canvas.drawBitmap(isPressed ? this.startCallSelectedBitmap : this.startCallBitmap, null, this.startCallBounds.bounds, null);

        super.dispatchDraw(canvas);
    }

    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// skip the body if form is being rendered in a layout editor
		if (isInEditMode()) {
			super.onLayout(changed, l, t, r, b);
			return;
		}
		
		// Centres on screenWidth, which onMeasure also reports as this panel's width.
		int buttonX = (this.screenWidth - this.buttonWidth) >> 1;
		int startButtonX = (this.screenWidth - this.startCallWidth) >> 1;		
		
		int buttonY = this.firstButtonY;
		
		for (int n = 0; n < this.buttons.length; ++n) {			
			// With firstButtonY 40 and step 90 the five tops land at 40, 130, 220, 310 and 400;
			// the button height does not enter the step.
			this.buttons[n].layout(buttonX, buttonY, buttonX + this.buttonWidth, buttonY + this.buttonHeight);
			Rect bounds = this.buttonBounds[n].bounds;			
			// The background may extend past the button on any side, depending on offset and
			// shadow size.
			bounds.left = buttonX - this.shadowOffsetX;
			bounds.top = buttonY - this.shadowOffsetY;
			bounds.right = bounds.left + this.shadowWidth;
			bounds.bottom = bounds.top + this.shadowHeight;
			buttonY += this.buttonStepY;
		}
		
		// The start button's vertical position is absolute, independent of the option buttons.
		this.startCallButton.layout(startButtonX, this.startCallY, startButtonX + this.startCallWidth, this.startCallY + this.startCallHeight);
		Rect bounds = this.startCallBounds.bounds;
		bounds.left = startButtonX - this.startCallShadowOffsetX;
		bounds.top = this.startCallY - this.startCallShadowOffsetY;
		bounds.right = bounds.left + this.startCallShadowWidth;
		bounds.bottom = bounds.top + this.startCallShadowHeight;		
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// skip the body if form is being rendered in a layout editor
		if (isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// measuring phase needed in order to measure the child elements properly
		
		for (int n = 0; n < this.buttons.length; ++n) {
			// The RelativeLayout measure pass is skipped entirely: each button gets exact pixel
			// sizes here, and onLayout positions them itself.
			final int widthSpec = MeasureSpec.makeMeasureSpec(this.buttonWidth, MeasureSpec.EXACTLY);
			final int heightSpec = MeasureSpec.makeMeasureSpec(this.buttonHeight, MeasureSpec.EXACTLY);
			this.buttons[n].measure(widthSpec, heightSpec);
		}
		
		final int widthSpec = MeasureSpec.makeMeasureSpec(this.startCallWidth, MeasureSpec.EXACTLY);
		final int heightSpec = MeasureSpec.makeMeasureSpec(this.startCallHeight, MeasureSpec.EXACTLY);
		this.startCallButton.measure(widthSpec, heightSpec);
		
		// The panel size ignores the parent's specs.
		this.setMeasuredDimension(this.screenWidth, this.panelHeight);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch to the button, so its pressed state keeps changing as
		// usual.
		this.postInvalidate();
		
		return false;
	}

}
