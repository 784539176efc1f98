/*
 * Draws a full-screen answered-call display and lays the name, number, call timer and end-call
 * button over it. The display is made of a filled photo area holding the caller's photo or a
 * default picture, a colored top band with two icons, and a bottom panel image. Every size and
 * position comes from an integer resource tuned for a prototype screen width, multiplied by scale.
 * The constructor loads bitmaps and fixed rectangles, and onFinishInflate finds the children.
 * onMeasure and onLayout size and place them, showCaller swaps in caller data, and dispatchDraw
 * paints the layers beneath the children.
 */
package com.caltaro.fakecall.callerscreen.samsungS5;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.AnsweringScreen;

public class AnsweringView extends RelativeLayout {

	    private Bitmap defaultPhoto;
	    /**
	     * Null means there is no caller photo; dispatchDraw then draws defaultPhoto, and onLayout
	     * gives this photo no aspect-ratio height.
	     */
	    private Bitmap callerPhoto;

	    private Rect photoArea;
	    private Rect defaultPhotoRect;
	    /**
	     * Spans the full width with its bottom on the bottom panel top, and its top is set from
	     * the photo's aspect ratio.
	     */
	    private Rect callerPhotoRect;
	    
	    private Paint topPaint;
	    private Rect topRect;

        private Bitmap phoneIcon;
        private Rect phoneIconRect;

        private Bitmap answeredPhoneIcon;
        private Rect answeredPhoneIconRect;
	    
	    private Bitmap bottomPanel;
	    private Rect bottomPanelRect;

	    private Paint photoBgPaint;
	    
	    /**
	     * Converts prototype pixels to device pixels: a 1080-pixel screen and a prototype width of
	     * 720 give 1.5, so a resource value of 40 becomes 60, with the (int) casts truncating any
	     * fraction.
	     */
	    private float scale;
	    
	    private Resources resources;
	    
	    private int screenWidth;

        private TextView callerNameView;
        private TextView callerPhoneView;
        private TextView callTimeView;
        private int callTimeRightEdge;
        private Button endCallButton;
	    

		public AnsweringView(Context context, AttributeSet attrs) {
			super(context, attrs);
			
	        // In the layout editor nothing is loaded and the fields stay null, so each override
	        // below checks isInEditMode and falls back to plain RelativeLayout behaviour.
	        if(isInEditMode()) {
	            return;
	        }
	        
	        screenWidth = AnsweringScreen.getScreenWidth();
	        
	        resources = getResources();
	        scale = ((float)screenWidth) / resources.getInteger(R.integer.prototype_screen_width);

            // The timer is right-aligned against this fixed edge, so as its text grows onLayout
            // moves its left edge further left while the right edge stays put.
            callTimeRightEdge = screenWidth - (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_calltimeview_marginright) * scale);

        	// Each drawable is cast to BitmapDrawable to get a raw bitmap for drawBitmap, so these
        	// resources must be bitmap drawables or the cast throws.
        	defaultPhoto = ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs5_nocontact_photo)).getBitmap();
            phoneIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs5_phone_icon)).getBitmap();
	        bottomPanel = ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs5_answered_bottompanel)).getBitmap();
            answeredPhoneIcon = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs5_answered_phoneicon)).getBitmap();

	        topPaint = new Paint();
	        topPaint.setColor(resources.getColor(R.color.calldevice_samsungs5_toplayer));
	        topPaint.setStyle(Paint.Style.FILL);

	        int topPanelHeight = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_toppanel_height) * scale);
	        topRect = new Rect(0,0,screenWidth,topPanelHeight);

            int answeredIconLeft = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_phoneicon_posx) * scale);
            int answeredIconTop = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_phoneicon_posy) * scale);
            answeredPhoneIconRect = new Rect(answeredIconLeft, answeredIconTop, answeredIconLeft + (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_phoneicon_width) * scale), answeredIconTop + (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_phoneicon_height) * scale));
	        
	        photoBgPaint = new Paint();
	        photoBgPaint.setColor(resources.getColor(R.color.calldevice_samsungs5_photo_bg));
	        photoBgPaint.setStyle(Paint.Style.FILL);

            int phoneIconLeft = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_phoneicon_posx) * scale);
            // Only the horizontal position and height are final here; onLayout moves top and
            // bottom to center the icon on the caller number row.
            phoneIconRect = new Rect(phoneIconLeft,0,phoneIconLeft + (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_phoneicon_width) * scale),(int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_phoneicon_height) * scale));

	        // These four rectangles depend on the measured height and stay empty until onLayout
	        // sets them.
	        bottomPanelRect = new Rect();
			photoArea = new Rect();
			defaultPhotoRect = new Rect();
			callerPhotoRect = new Rect();
		}
		
	    @Override
	    protected void onFinishInflate() {
	        super.onFinishInflate();
	        
	        if(isInEditMode()) {
	            return;
	        }
	        
	        callerNameView = (TextView) findViewById(R.id.answeringScreenCallerName);
	        callerPhoneView = (TextView) findViewById(R.id.answeringScreenCallerPhone);
	        callTimeView = (TextView) findViewById(R.id.answeringScreenCallTime);
	        endCallButton = (Button) findViewById(R.id.answeringScreenEndCallButton);

            // Sizes are set in raw pixels so text scales with screen width like the drawn layers
            // rather than with display density.
            callerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_callername_fontsize) * scale));
            callerPhoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_callerphone_fontsize) * scale));
            callTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_calltimeview_fontsize) * scale));
	    }
	    
	    /**
	     * Before onLayout has set photoArea and callerPhotoRect, photoArea is empty and the height
	     * works out to zero; onLayout then sets the same height.
	     */
	    public void showCaller(Bitmap photo, String name, String number) {
	    	
	    	callerPhoto = photo;
	    	
	    	if(photo!=null) {
		    	int photoWidth = photo.getWidth();
		    	int photoHeight = photo.getHeight();
		    	
		    	// Example: a photo area 1080 wide and a 400x500 photo give 1080*500/400 = 1350;
		    	// multiplying before dividing keeps integer rounding to a single step.
		    	int height = photoArea.width() * photoHeight / photoWidth;
		    	
		    	// Only top moves; bottom stays at the bottom panel top from the last layout, so a
		    	// tall photo extends upward and may start above the view.
		    	callerPhotoRect.top = callerPhotoRect.bottom - height;
	    	}

            callerNameView.setText(name);
            callerPhoneView.setText(number);
            
	    	// Schedules a redraw so dispatchDraw paints the new photo; postInvalidate may be
	    	// called from any thread.
	    	postInvalidate();
	    }

	    @Override
	    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

	        if(this.isInEditMode()) {
	            super.onLayout(changed, left, top, right, bottom);
	            return;
	        }

	        // Children are placed in this view's own coordinates, so the passed bottom, which is
	        // in parent coordinates, is replaced by the measured height.
	        bottom = getMeasuredHeight();
	        
	        int bottomHeight = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_bottompanel_height) * scale);
	        // Example: a measured height of 1920 and a scaled panel height of 450 put the panel
	        // top at 1470, and the photo area fills the 1470 pixels above it.
	        int bottomPanelTop = bottom - bottomHeight;
	        
	        bottomPanelRect.set(0, bottomPanelTop, screenWidth, bottom);

	        photoArea.set(0,0,screenWidth,bottomPanelTop);
	        
	        // The default photo is stretched to full width with its aspect ratio kept; a 360x400
	        // image on a 1080 screen gets height 1200.
	        int defaultPhotoHeight = defaultPhoto.getHeight() * screenWidth / defaultPhoto.getWidth();
	        defaultPhotoRect.set(0,bottomPanelTop - defaultPhotoHeight,screenWidth,bottomPanelTop);
	        
	        // A caller photo keeps the aspect-ratio height that showCaller gives it.
	        callerPhotoRect.set(0,callerPhoto == null ? 0 : bottomPanelTop - screenWidth * callerPhoto.getHeight() / callerPhoto.getWidth(),screenWidth,bottomPanelTop);

            // RelativeLayout's own onLayout is not called outside edit mode, so this method
            // positions only the four children handled below.
            int callerPhoneViewHeight = callerPhoneView.getMeasuredHeight();
            int callerPhoneViewLeft = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_callerphoneview_posx) * scale);
            // The number row rests with its bottom on the top band's lower edge, and the name row
            // is stacked directly above it.
            int callerPhoneViewTop = topRect.bottom - callerPhoneViewHeight;
            int callerPhoneViewRight = callerPhoneViewLeft + callerPhoneView.getMeasuredWidth();
            int callerPhoneViewBottom = callerPhoneViewTop + callerPhoneViewHeight;

            callerPhoneView.layout(callerPhoneViewLeft,callerPhoneViewTop,callerPhoneViewRight,callerPhoneViewBottom);

            int callerNameViewLeft = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_callernameview_posx) * scale);
            int callerNameViewBottom = callerPhoneViewTop;
            int callerNameViewRight = callerNameViewLeft + callerNameView.getMeasuredWidth();
            int callerNameViewTop = callerNameViewBottom - callerNameView.getMeasuredHeight();

            callerNameView.layout(callerNameViewLeft,callerNameViewTop,callerNameViewRight,callerNameViewBottom);

            int callTimeViewTop = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_calltimeview_posy) * scale);
            int callTimeViewLeft = callTimeRightEdge - callTimeView.getMeasuredWidth();
            int callTimeViewHeight = callTimeView.getMeasuredHeight();
            int callTimeViewRight = callTimeRightEdge;
            int callTimeViewBottom =  callTimeViewHeight + callTimeViewTop;

            callTimeView.layout(callTimeViewLeft,callTimeViewTop,callTimeViewRight,callTimeViewBottom);

            int endCallButtonLeft = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_endcallbutton_posx) * scale);
            // The button's vertical offset counts from the bottom panel top, so the button moves
            // with the panel when the view height changes.
            int endCallButtonTop = bottomPanelTop + (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_endcallbutton_posy) * scale);
            int endCallButtonRight = endCallButtonLeft + endCallButton.getMeasuredWidth();
            int endCallButtonBottom = endCallButtonTop + endCallButton.getMeasuredHeight();

            endCallButton.layout(endCallButtonLeft,endCallButtonTop,endCallButtonRight,endCallButtonBottom);

            int phoneIconHeight = phoneIconRect.height();
            // Centers the icon on the number row: a 60-pixel row and a 40-pixel icon give a margin
            // of 10, and an icon taller than the row gives a negative margin so it overhangs the
            // row.
            int margin = (callerPhoneViewHeight - phoneIconHeight) >> 1;

            phoneIconRect.top = callerPhoneViewTop + margin;
            phoneIconRect.bottom = phoneIconRect.top + phoneIconHeight;
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // RelativeLayout measures this view and its children first, which is how the call
	        // timer gets its size; three children are then measured again with fixed scaled sizes.
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	        if(this.isInEditMode()) {
	            return;
	        }
	        
            int height = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_callerphoneview_height) * scale);
            // The parent's width spec is passed through unchanged, while the height is forced to
            // the scaled prototype value.
            callerPhoneView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            
            height = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_callernameview_height) * scale);
            callerNameView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            
            int size = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_endcallbutton_size) * scale);
            int endCallSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            // Passing one exact spec for both width and height makes the end-call button a square
            // of the scaled size.
            endCallButton.measure(endCallSpec, endCallSpec);
	    }
	    
	    @Override
	    protected void dispatchDraw(Canvas canvas) {
	        if(this.isInEditMode()) {
	            super.dispatchDraw(canvas);
	            return;
	        }

	        // Layers are painted bottom to top: background, photo, top band and its icons, then
	        // the bottom panel, so the band covers the top of a tall photo.
	        canvas.drawRect(photoArea, photoBgPaint);
	        
	        if(callerPhoto == null) {
		        canvas.drawBitmap(defaultPhoto, null, defaultPhotoRect ,null);
	        }
	        else {
		        canvas.drawBitmap(callerPhoto, null, callerPhotoRect ,null);
	        }

	        
	        canvas.drawRect(topRect, topPaint);
            canvas.drawBitmap(phoneIcon, null, phoneIconRect, null);
            canvas.drawBitmap(answeredPhoneIcon, null, answeredPhoneIconRect, null);
	        canvas.drawBitmap(bottomPanel, null, bottomPanelRect ,null);

	        // Children are drawn last, so the name, number, timer and button appear over every
	        // painted layer.
	        super.dispatchDraw(canvas);
	    }
}
