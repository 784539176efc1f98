/*
 * A custom-drawn answered-call screen: it paints a photo background, the caller's photo or a
 * default one, a top bar with a phone icon, a photo-button strip and a bottom panel, then draws
 * its child views on top. Every size and position comes from a prototype integer resource
 * multiplied by one scale factor. The constructor builds the width-only geometry, onFinishInflate
 * finds the four children and sets font sizes, onMeasure gives them exact sizes, and onLayout
 * builds the height-dependent rects and places the children by hand. In edit mode every override
 * defers to RelativeLayout.
 */
package com.caltaro.fakecall.callerscreen.samsungS3;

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

import com.caltaro.fakecall.NoOpLog;
import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.AnsweringScreen;

public class AnsweringView extends RelativeLayout {

    /**
     * Ratio of the real screen width to the prototype width. For example, a 720 px screen with a
     * prototype of 480 gives 1.5, so a prototype value of 40 becomes 60 px.
     */
    private float scale;

    private Resources resources;
    private TextView callerNameView, callerPhoneView, callTimeView;
    private Button endCallButton;
    /**
     * A null callerPhoto means dispatchDraw shows defaultPhoto instead.
     */
    private Bitmap bottomPanel, defaultPhoto, callerPhoto,  phoneIcon,  photoButtons;
    private Paint topPaint, photoBgPaint;
    private Rect callerPhotoRect,  defaultPhotoRect,  photoRect, bottomPanelRect, topRect, phoneIconRect, photoButtonsRect;
    /**
     * contentRight is the right edge that callTimeView is aligned against in onLayout.
     */
    private int contentRight, screenWidth;

    public AnsweringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode())
            return;
        screenWidth = AnsweringScreen.getScreenWidth();
        resources = getResources();
        // The float cast is needed: with integer division a screen narrower than the prototype
        // would give a scale of 0 and collapse every size.
        scale = (float) screenWidth / resources.getInteger(R.integer.prototype_screen_width);
        contentRight = screenWidth - (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs5_answered_calltimeview_marginright));

        // Each of these drawables must be a bitmap drawable, otherwise the cast throws.
        defaultPhoto = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_nocontact_photo)).getBitmap();
        bottomPanel = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_answered_bottompanel)).getBitmap();
        phoneIcon = ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs3_answered_phoneicon)).getBitmap();
        photoButtons = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs3_answerpage_bottom_photo_buttons)).getBitmap();


        // top graphics items:
        topPaint = new Paint();
        topPaint.setColor(resources.getColor(R.color.calldevice_samsungs3_answered_toplayer));
        topPaint.setStyle(Paint.Style.FILL);
        int topPanelHeight = (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_toppanel_height));
        // The top bar spans the full width from y = 0. onLayout also uses its bottom to centre the
        // name and phone texts.
        topRect = new Rect(0,0,screenWidth, topPanelHeight);

        int phoneIconLeft = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answered_phoneicon_posx));
        int phoneIconTop = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answered_phoneicon_posy));
        // The scaled position and the scaled size are truncated separately, so the right and
        // bottom edges can differ by a pixel from scaling the prototype edge directly.
        int phoneIconRight = phoneIconLeft + (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answered_phoneicon_width));
        int phoneIconBottom = phoneIconTop + (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answered_phoneicon_height));
        phoneIconRect = new Rect(phoneIconLeft, phoneIconTop, phoneIconRight, phoneIconBottom);


        // photo items:
        photoBgPaint = new Paint();
        photoBgPaint.setColor(resources.getColor(R.color.calldevice_samsungs5_photo_bg));
        photoBgPaint.setStyle(Paint.Style.FILL);

        // These rects start empty because they depend on the measured height, which is only known
        // in onLayout.
        bottomPanelRect = new Rect();
        photoRect = new Rect();
        defaultPhotoRect = new Rect();
        callerPhotoRect = new Rect();
        photoButtonsRect = new Rect();
        // layout of these rects defined in 'onLayout' method
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode())
            return;
        // finding texts
        callerNameView = (TextView) findViewById(R.id.answeringScreenCallerName);
        // Each id must exist among the inflated children. Otherwise findViewById returns null and
        // the setTextSize calls below throw.
        callerPhoneView = (TextView) findViewById(R.id.answeringScreenCallerPhone);
        callTimeView = (TextView) findViewById(R.id.answeringScreenCallTime);
        endCallButton = (Button) findViewById(R.id.answeringScreenEndCallButton);

        // setting fonts:
        callerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callername_fontsize)));
        callerPhoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callerphone_fontsize)));
        callTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answered_calltimeview_fontsize)));
    }


    /**
     * This needs onFinishInflate to have run, because it writes to the text views. It only
     * triggers a redraw, so a new photo's final rect comes from the existing anchor here and from
     * the next onLayout.
     */
    public void setCallerInfo(Bitmap photo, String name, String phone) {
        callerPhoto = photo;
        if (photo!=null) {
            // Scales the photo to the width of photoRect and keeps its aspect ratio, e.g. a
            // 200x300 photo with a 720 px wide rect gives 300*720/200 = 1080. Integer math
            // multiplies before dividing, so precision is kept. Before the first layout photoRect
            // is empty and height is 0; onLayout then sets the same height.
            int height = photo.getHeight() * photoRect.width() / photo.getWidth();
            // Only the top moves, so the photo stays anchored to the bottom panel, which onLayout
            // set as callerPhotoRect.bottom.
            callerPhotoRect.top = callerPhotoRect.bottom - height;
        }
        callerNameView.setText(name);
        callerPhoneView.setText(phone);
        postInvalidate();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isInEditMode()) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        // The measured height is used rather than bottom - top, so the layout follows what
        // onMeasure settled.
        int screenHeight = getMeasuredHeight();

        int bottomPanelTop = screenHeight - (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_bottompanel_height));
        bottomPanelRect.set(0, bottomPanelTop, screenWidth, screenHeight);

        // photoRect reaches the top of the view; the top bar is painted over its upper part in
        // dispatchDraw.
        photoRect.set(0, 0, screenWidth, bottomPanelTop);

        // The height follows the bitmap's aspect ratio at full width. For example, a 720x120
        // bitmap on a 1080 px screen gives 120/720*1080 = 180.
        int photoButtonsHeight = (int) (((float)photoButtons.getHeight() / photoButtons.getWidth()) * screenWidth);
        photoButtonsRect.set(0, bottomPanelTop - photoButtonsHeight, screenWidth, bottomPanelTop);
        NoOpLog.log("photoBottomButtonsH="+photoButtonsHeight + " rect="+photoButtonsRect.toString());

        // Integer math multiplies first: a 300x400 bitmap at 720 px gives 400*720/300 = 960. If
        // that exceeds bottomPanelTop, the rect's top is negative and the image extends above the
        // view.
        int height = defaultPhoto.getHeight() * screenWidth / defaultPhoto.getWidth();
        defaultPhotoRect.set(0, bottomPanelTop - height, screenWidth, bottomPanelTop);
        // A caller photo keeps its aspect ratio at full width, anchored to the bottom panel, as in
        // setCallerInfo.
        callerPhotoRect.set(0, callerPhoto == null ? 0 : bottomPanelTop - callerPhoto.getHeight() * screenWidth / callerPhoto.getWidth(), screenWidth, bottomPanelTop);

        // laying-out rendered views
        int callerPhoneViewHeight = callerPhoneView.getMeasuredHeight();
        int callerNameViewHeight = callerNameView.getMeasuredHeight();
        // The name and phone stack is centred vertically in the top bar. For example, a 100 px bar
        // with heights of 40 and 30 gives a top of (100-70)/2 = 15.
        int callerNameViewTop = (topRect.bottom - callerPhoneViewHeight - callerNameViewHeight) / 2;

        int callerNameViewLeft = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callernameview_posx));
        int callerNameViewRight = callerNameViewLeft + callerNameView.getMeasuredWidth();
        callerNameView.layout(callerNameViewLeft, callerNameViewTop, callerNameViewRight, callerNameViewTop + callerNameViewHeight);

        int callerPhoneViewLeft = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callerphoneview_posx));
        // The phone text sits directly beneath the name, each at its own scaled x position.
        callerPhoneView.layout(callerPhoneViewLeft, callerNameViewTop + callerNameViewHeight, callerPhoneViewLeft + callerPhoneView.getMeasuredWidth(), callerNameViewTop + callerNameViewHeight + callerPhoneViewHeight);

        int callTimeViewTop = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answered_calltimeview_posy));
        int callTimeViewHeight = callTimeView.getMeasuredHeight();
        // The call time is right-aligned to contentRight and keeps its measured width.
        callTimeView.layout(contentRight - callTimeView.getMeasuredWidth(), callTimeViewTop, contentRight, callTimeViewTop + callTimeViewHeight);

        int endCallButtonLeft = (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answered_endcallbutton_posx));
        // The button's vertical offset is measured from the top of the bottom panel, not from the
        // top of the view.
        int endCallButtonTop = bottomPanelTop + (int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answered_endcallbutton_posy));
        endCallButton.layout(endCallButtonLeft, endCallButtonTop, endCallButtonLeft + endCallButton.getMeasuredWidth(), endCallButtonTop + endCallButton.getMeasuredHeight());
    }




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so this view's own measured size is set. The three children
        // are then re-measured below, overriding whatever RelativeLayout gave them; callTimeView
        // keeps its size from super.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isInEditMode())
            return;
        // measure child views
        callerPhoneView.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callerphoneview_height)),  MeasureSpec.EXACTLY));
        callerNameView.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec((int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_callernameview_height)),  MeasureSpec.EXACTLY));
        int endCallButtonSpec = MeasureSpec.makeMeasureSpec((int)(scale * resources.getInteger(R.integer.prototype_callerdevice_samsungs3_answered_endcallbutton_size)), MeasureSpec.EXACTLY);
        // The same exact spec for width and height makes the end-call button a square.
        endCallButton.measure(endCallButtonSpec, endCallButtonSpec);
    }




    @Override
    protected void dispatchDraw(Canvas canvas) {
        // super.onLayout is never called outside edit mode, so RelativeLayout rules apply only in
        // the editor preview.
        if (isInEditMode()) {
            super.dispatchDraw(canvas);
            return;
        }
        // Draw photo bg
        canvas.drawRect(photoRect, photoBgPaint);
        // draw photo of caller
        if (callerPhoto==null)
            canvas.drawBitmap(defaultPhoto, null, defaultPhotoRect,  null);
        else
            canvas.drawBitmap(callerPhoto, null, callerPhotoRect, null);
        // draw top layer
        canvas.drawRect(topRect, topPaint);
        // Drawing runs back to front: background, photo, top bar, icon, photo buttons, bottom
        // panel, then the children last so text and the button stay visible. A null source rect
        // scales the whole bitmap into the destination.
        canvas.drawBitmap(phoneIcon, null, phoneIconRect, null);
        // drawing photo buttons
        canvas.drawBitmap(photoButtons, null, photoButtonsRect, null);
        // draw bottom panel
        canvas.drawBitmap(bottomPanel, null, bottomPanelRect, null);

        // draw rendered view
        super.dispatchDraw(canvas);
    }

}
