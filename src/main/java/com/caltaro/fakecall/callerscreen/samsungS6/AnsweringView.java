/*
 * Draws and lays out the Samsung S6 answered-call screen: a colored top panel holding the masked
 * caller photo, name and phone, and a colored bottom panel with a decorative image and the
 * end-call button. Every size and position comes from prototype integer resources multiplied by
 * scale, the ratio of the real screen width to the prototype width. The constructor loads bitmaps
 * and paints, onFinishInflate finds the children, onMeasure fixes child heights, onLayout computes
 * the panel rects and places children by hand, and dispatchDraw paints the panels under the
 * children. setCaller must come after inflation, since it writes to the child text views.
 */
package com.caltaro.fakecall.callerscreen.samsungS6;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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

    private TextView callerNameView;
    private TextView callerPhoneView;
    private TextView holdView, callTimeView;
    private Button endCallButton;
    /**
     * Ratio of real screen width to prototype width; if they were 1080 and 720, scale would be 1.5
     * and a prototype value of 40 would become 60 px.
     */
    private float scale;
    private int screenWidth;
    private Resources resources;

    public AnsweringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor none of the fields below are set, so every other override checks
        // the same flag and falls back to plain RelativeLayout behavior.
        if (isInEditMode()) {
            return;
        }

        screenWidth = AnsweringScreen.getScreenWidth();
        resources = getResources();
        scale = ((float) screenWidth) / resources.getInteger(R.integer.prototype_screen_width);

        answeredBottomImage = ((BitmapDrawable) getResources().getDrawable(R.drawable.callerdevice_samsungs6_answered_bottom)).getBitmap();

        // The mask's opaque pixels give the caller photo its shape; setCaller draws the photo into
        // this bitmap.
        photoMask = ((BitmapDrawable) getResources().getDrawable(R.drawable.callerdevice_samsungs6_photo_mask)).getBitmap();
        if (!photoMask.isMutable()) {
            // A Canvas can only draw into a mutable bitmap, so copy the mask into one
            Bitmap mutableBitmap = Bitmap.createBitmap(photoMask.getWidth(), photoMask.getHeight(), Bitmap.Config.ARGB_8888);
            mutableBitmap.eraseColor(Color.TRANSPARENT);
            Canvas c = new Canvas(mutableBitmap);
            c.drawBitmap(photoMask, 0, 0, null);
            photoMask = mutableBitmap;
        }
        // setCaller sets its horizontal position and square size; onLayout sets its top and
        // bottom.
        photoRect = new Rect();

        topPaint = new Paint();
        topPaint.setStyle(Paint.Style.FILL);
        topPaint.setColor(getResources().getColor(R.color.calldevice_samsungs6_toplayer));
        topRect = new Rect();

        bottomPaint = new Paint();
        bottomPaint.setStyle(Paint.Style.FILL);
        bottomPaint.setColor(getResources().getColor(R.color.calldevice_samsungs6_bottomlayer));
        bottomRect = new Rect();
        bottomImageRect = new Rect();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }

        // Children exist only once inflation has finished, so they are looked up here rather than
        // in the constructor.
        holdView = (TextView) findViewById(R.id.answeringScreenHold);
        callTimeView = (TextView) findViewById(R.id.answeringScreenCallTime);
        callerNameView = (TextView) findViewById(R.id.answeringScreenCallerName);
        callerPhoneView = (TextView) findViewById(R.id.answeringScreenCallerPhone);
        endCallButton = (Button) findViewById(R.id.answeringScreenEndCallButton);

        // Sizes are given in px because the prototype values are already converted to real pixels
        // by scale.
        holdView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_hold_font)));
        callTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_calltime_font)));
        callerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callername_font)));
        callerPhoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphone_font)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures every child first; name, phone and end-call are then measured again with
        // exact scaled heights, while hold and call-time keep the sizes super gave them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isInEditMode()) {
            return;
        }
        int phoneHeight = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphoneview_height));
        callerPhoneView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(phoneHeight, MeasureSpec.EXACTLY));

        int nameHeight = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callernameview_height));
        callerNameView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(nameHeight, MeasureSpec.EXACTLY));

        int endSize = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_endcall_size));
        int endSizeSpec = MeasureSpec.makeMeasureSpec(endSize, MeasureSpec.EXACTLY);
        // Using the same spec for both axes makes the end-call button a square of endSize px.
        endCallButton.measure(endSizeSpec, endSizeSpec);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Outside the editor super.onLayout is not called, so the five children found in
        // onFinishInflate are positioned by hand below.
        if (this.isInEditMode()) {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        int screenHeight = getMeasuredHeight();

        int holdViewWidth = holdView.getMeasuredWidth();
        int holdViewHeight = holdView.getMeasuredHeight();
        // Right-aligns the hold label so its right edge sits the scaled margin in from the
        // screen's right edge.
        int holdViewLeft = screenWidth - holdViewWidth - (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_holdview_marginright));
        int holdViewTop = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_holdview_posy));
        holdView.layout(holdViewLeft, holdViewTop, holdViewLeft + holdViewWidth, holdViewTop + holdViewHeight);

        int callTimeViewLeft = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_calltimeview_posx));
        int callTimeViewTop = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_calltimeview_posy));
        int callTimeViewWidth = callTimeView.getMeasuredWidth();
        int callTimeViewHeight = callTimeView.getMeasuredHeight();
        callTimeView.layout(callTimeViewLeft, callTimeViewTop, callTimeViewLeft + callTimeViewWidth, callTimeViewTop + callTimeViewHeight);

        // The top panel starts as a percentage of the measured height; 60 percent of 1920 px would
        // give 1152.
        int topHeight = screenHeight * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_toppanel_height_percent) / 100;

        // Height of the bottom image when stretched to the screen width with its aspect ratio
        // kept.
        int answeredBottomImageHeight = screenWidth * answeredBottomImage.getHeight() / answeredBottomImage.getWidth();
        // If the bottom panel is too short for the image, the top panel gives up space: at 1920 px
        // high with top 1152, an image of 720x600 scales to 1080x900, the remaining 768 px is too
        // short, so top becomes 1020.
        if (screenHeight - topHeight < answeredBottomImageHeight) {
            topHeight = screenHeight - answeredBottomImageHeight;
        }

        topRect.set(0, 0, screenWidth, topHeight);
        bottomRect.set(0, topHeight, screenWidth, screenHeight);
        // Centers the image vertically in the bottom panel; the offset is zero when the top panel
        // was shrunk to make room for it.
        bottomImageRect.set(0, topHeight + (bottomRect.height() - answeredBottomImageHeight) / 2, screenWidth, topHeight + (bottomRect.height() - answeredBottomImageHeight) / 2 + answeredBottomImageHeight);

        int photoHeight = 0;
        // Photo, name and phone form one block centered in the top panel; the photo's height
        // counts only when a photo is set.
        int cumulativeHeight = callerNameView.getMeasuredHeight() + callerPhoneView.getMeasuredHeight();
        if (callerPhoto != null) {
            photoHeight = photoRect.height();
            cumulativeHeight += photoHeight;
        }
        // Shifting right by one halves the free space, leaving equal gaps above and below the
        // block.
        int yPos = (topRect.height() - cumulativeHeight) >> 1;

        if (callerPhoto != null) {
            // Only the vertical extent is set here; setCaller already fixed the horizontal
            // position and square size.
            photoRect.top = yPos;
            yPos += photoHeight;
            photoRect.bottom = yPos;
        }

        int nameViewHeight = callerNameView.getMeasuredHeight();
        callerNameView.layout(0, yPos, screenWidth, yPos + nameViewHeight);
        yPos += nameViewHeight;

        int phoneViewHeight = callerPhoneView.getMeasuredHeight();
        callerPhoneView.layout(0, yPos, screenWidth, yPos + phoneViewHeight);

        int answeredEndCallLeft = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_endcall_posx));
        // The end-call button is placed relative to the bottom image's top, so it follows the
        // image when the panels resize.
        int answeredEndCallTop = bottomImageRect.top + (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_endcall_posy));
        endCallButton.layout(answeredEndCallLeft, answeredEndCallTop,
                answeredEndCallLeft + endCallButton.getMeasuredWidth(),
                answeredEndCallTop + endCallButton.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (isInEditMode()) {
            super.dispatchDraw(canvas);
            return;
        }

        // Panels and images are painted before super.dispatchDraw so the child views are drawn on
        // top of them.
        canvas.drawRect(topRect, topPaint);

        if (callerPhoto != null) {
            canvas.drawBitmap(callerPhoto, null, photoRect, null);
        }
        canvas.drawRect(bottomRect, bottomPaint);
        canvas.drawBitmap(answeredBottomImage, null, bottomImageRect, null);

        super.dispatchDraw(canvas);
    }

    /**
     * After setCaller is given a photo, callerPhoto is the same bitmap as photoMask; otherwise it
     * is null.
     */
    private Bitmap callerPhoto, answeredBottomImage, photoMask;
    private Paint topPaint, bottomPaint;
    private Rect topRect, bottomRect, photoRect, bottomImageRect;

    public void setCaller(Bitmap photo, String name, String phone) {

        // The photo is drawn over the mask with SRC_IN, so only its pixels where the mask is
        // opaque remain and it takes the mask's shape.
        if (photo != null) {
            Canvas c = new Canvas(photoMask);
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Scales the photo to cover the whole mask: fit the width first, and if the height
            // falls short, fit the height instead, so a 400x300 photo on a 200x200 mask gives
            // 200x150, then 266x200.
            int drawWidth = photoMask.getWidth();
            int drawHeight = drawWidth * photo.getHeight() / photo.getWidth();
            if (drawHeight < photoMask.getHeight()) {
                drawHeight = photoMask.getHeight();
                drawWidth = drawHeight * photo.getWidth() / photo.getHeight();
            }

            // Centers the oversize side so the excess is cropped equally; in the example drawLeft
            // is (200 - 266) >> 1 = -33.
            int drawLeft = (photoMask.getWidth() - drawWidth) >> 1;
            int drawTop = (photoMask.getHeight() - drawHeight) >> 1;
            c.drawBitmap(photo, null, new Rect(drawLeft, drawTop, drawLeft + drawWidth - 1, drawTop + drawHeight - 1), paint);

            // The on-screen photo is a square of the scaled prototype size centered horizontally;
            // its top stays 0 until onLayout moves it.
            int photoSize = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphoto_size));
            int photoLeft = (screenWidth - photoSize) >> 1;
            photoRect.set(photoLeft, 0, photoLeft + photoSize, photoSize);
            // The shaped photo lives in the mask bitmap itself, so each call draws over the
            // previous caller's image.
            callerPhoto = photoMask;
        } else {
            callerPhoto = null;
        }
        callerNameView.setText(name);
        // The phone line is the prefix string, a space, then the number as given.
        callerPhoneView.setText(resources.getString(R.string.calldevice_samsungs6_callerphone_prefix) + " " + phone);

        // postInvalidate schedules a redraw from any thread; it does not request a new layout.
        postInvalidate();
    }

}
