/*
 * Shows either its text or, once a photo is set, that photo clipped to the shape of a mask
 * drawable and stretched over the whole view. setPhoto builds the clipped copy at the view's
 * current size, falling back to the mask's own size before the first layout, and onDraw then draws
 * that bitmap in place of the text.
 */
package com.caltaro.fakecall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class MainViewAddPhotoView extends TextView {

	/**
	 * Its alpha decides which photo pixels survive in setPhoto.
	 */
	private Bitmap mask;
	private Bitmap photo;
	
	/**
	 * Starts empty at the origin; onLayout widens it to the view size.
	 */
	private Rect photoBounds;
	
	public MainViewAddPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
			
		// skip the body if form is being rendered in a layout editor
		if (isInEditMode()) {
			return;
		}
				
		this.photoBounds = new Rect();
		
		this.mask = ((BitmapDrawable) this.getResources().getDrawable(R.drawable.toppanel_addphoto_mask)).getBitmap();
	}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // skip the body if form is being rendered in a layout editor
        if (isInEditMode()) {
            return;
        }

        int width = this.getWidth();
        int height = this.getHeight();

        this.photoBounds.right = width;
        this.photoBounds.bottom = height;

    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (this.photo == null) {
			super.onDraw(canvas);
		} 
		else {
			// The text is not drawn while a photo is set.
			canvas.drawBitmap(this.photo, null, this.photoBounds, null);
		}
	}

    public void setPhoto(Bitmap photo) {
        // Null clears the photo so onDraw falls back to the text.
        if (photo == null) {
            this.photo = null;
            return;
        }

        Rect photoSize = new Rect(this.photoBounds);
        // Before the first layout the bounds are empty, so the mask's pixel size is used instead.
        if (photoSize.bottom == 0 || photoSize.right == 0) {
            photoSize.right = this.mask.getWidth();
            photoSize.bottom = this.mask.getHeight();
        }

        int width = photoSize.width();
        int height = photoSize.height();

        if (width <= 0 || height <= 0) {
            this.photo = null;
            return;
        }

        Bitmap result = Bitmap.createBitmap(photoSize.width(), photoSize.height(), Bitmap.Config.ARGB_8888);
        // draw the photo, then keep only the parts covered by the mask
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(photo, null, photoSize, null);
        Paint paint = new Paint();
        // DST_IN scales each photo pixel by the mask's alpha there, so fully transparent mask
        // areas become transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(this.mask, null, photoSize, paint);
        // Only the masked copy is kept; a later size change stretches it in onDraw.
        this.photo = result;
    }
}
