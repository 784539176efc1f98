/*
 * Lays out and paints an answered-call screen by hand, scaling every position, size and font from
 * prototype integer resources by the ratio of the real screen width to a prototype width.
 * onFinishInflate grabs the child views and sets their scaled fonts, onMeasure forces exact sizes
 * on the name, phone and end-call views, and onLayout places all children and computes the top,
 * middle and bottom background rectangles that dispatchDraw paints beneath them. setCallerInfo
 * masks a picture into the shared photoMask bitmap and sizes photoRect horizontally; the next
 * layout pass fixes its vertical position. The constructor and each override skip the custom work
 * in edit mode.
 */
package com.caltaro.fakecall.callerscreen.android6;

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

public class AnsweringView extends RelativeLayout
{
    // Views
    private TextView callerNameView;
    private TextView callerPhoneView;
    private TextView holdView;
    private TextView callTimeView;
    private Button endCallButton;

    // Sizes, paints and bitmaps
    private float scale;
    /**
     * Pixel width of the screen taken from AnsweringScreen; used as the width of every band and of
     * the name and phone views instead of the measured view width.
     */
    private int screenWidth;
    private Paint topLayerPaint;
    private Paint bottomLayerPaint;
    private Bitmap bottomBitmap;
    private Rect topRect;
    private Rect middleRect;
    private Rect bottomRect;
    private Rect photoRect;
    /**
     * Made mutable in the constructor because setCallerInfo draws into it; after a picture is set,
     * callerPhoto points to this same bitmap.
     */
    private Bitmap photoMask;
    /**
     * Null means no photo: onLayout leaves it out of the centred stack and dispatchDraw skips it.
     */
    private Bitmap callerPhoto;
    private Resources resources;

    public AnsweringView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        if (isInEditMode()) return;

        // Prepare required resources
        screenWidth = AnsweringScreen.getScreenWidth();
        // Resources are read once here and reused on every pass. The scale computed next maps
        // prototype pixels to this screen; for example, a 1080 px screen against a 1440 prototype
        // would give 0.75, so a prototype offset of 100 becomes 75 px after the int casts used
        // below.
        resources = this.getResources();

        // Calculate resource scaling
        scale = (float)screenWidth / resources.getInteger(R.integer.prototype_screen_width);

        // Prepare bitmaps
        bottomBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs6_answered_bottom)).getBitmap();
        photoMask = ((BitmapDrawable) resources.getDrawable(R.drawable.callerdevice_samsungs6_photo_mask)).getBitmap();
        // A Canvas cannot wrap an immutable bitmap, so the decoded mask is copied onto a
        // transparent ARGB_8888 bitmap that keeps the mask's alpha.
        if (!photoMask.isMutable())
        {
            final Bitmap editableMask = Bitmap.createBitmap(photoMask.getWidth(), photoMask.getHeight(), Bitmap.Config.ARGB_8888);
            editableMask.eraseColor(Color.TRANSPARENT);
            final Canvas canvas = new Canvas(editableMask);
            canvas.drawBitmap(photoMask, 0, 0, null);
            photoMask = editableMask;
        }

        // Prepare rects
        photoRect = new Rect();

        // Prepare paints
        topLayerPaint = new Paint();
        topLayerPaint.setStyle(Paint.Style.FILL);
        topLayerPaint.setColor(resources.getColor(R.color.calldevice_samsungs6_toplayer));
        topRect = new Rect();
        bottomLayerPaint = new Paint();
        bottomLayerPaint.setStyle(Paint.Style.FILL);
        bottomLayerPaint.setColor(resources.getColor(R.color.calldevice_samsungs6_bottomlayer));
        middleRect = new Rect();
        bottomRect = new Rect();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        // Call the default implementation
        if (isInEditMode())
        {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        // Prepare preferred sizes of views based on screen height
        final int screenHeight = this.getMeasuredHeight();

        int childLeft;
        int childTop;
        int childWidth;
        int childHeight;

        // Layout the HOLD view
        childWidth = holdView.getMeasuredWidth();
        childHeight = holdView.getMeasuredHeight();
        // Right-aligns the hold view: its right edge sits the scaled margin in from the screen's
        // right edge.
        childLeft = screenWidth - childWidth - (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_holdview_marginright) * scale);
        childTop = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_holdview_posy) * scale);
        holdView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // Layout the CallTime view
        childLeft = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_calltimeview_posx) * scale);
        childTop = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_calltimeview_posy) * scale);
        childWidth = callTimeView.getMeasuredWidth();
        childHeight = callTimeView.getMeasuredHeight();
        callTimeView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

        // Calculate rectangle positions and sizes
        int middleTop = resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_toppanel_height_percent) * screenHeight / 100;
        // Height of the bottom bitmap once stretched to full screen width with its aspect ratio
        // kept; a 720x240 bitmap on a 1080 px screen gives 360.
        final int bottomHeight = screenWidth * bottomBitmap.getHeight() / bottomBitmap.getWidth();
        // Pulls the split upward so the middle band can hold the whole bottom bitmap; with height
        // 1920, 85 percent gives 1632, leaving 288, which is under 360, so middleTop becomes 1560.
        if (screenHeight - middleTop < bottomHeight) middleTop = screenHeight - bottomHeight;
        topRect.set(0, 0, screenWidth, middleTop);
        middleRect.set(0, middleTop, screenWidth, screenHeight);
        // Centres the bottom bitmap vertically inside middleRect; the shift halves the spare
        // height, which is zero when the check above moved the split.
        bottomRect.set(0, middleTop + ((middleRect.height() - bottomHeight) >> 1), screenWidth, middleTop + ((middleRect.height() - bottomHeight) >> 1) + bottomHeight);

        // Position middle layer views
        int photoHeight = 0;
        int top;
        // Photo, name and phone are stacked and centred as one block inside topRect; the photo's
        // height comes from photoRect as sized by setCallerInfo.
        int totalHeight = callerNameView.getMeasuredHeight() + callerPhoneView.getMeasuredHeight();
        if (callerPhoto != null)
        {
            photoHeight = photoRect.height();
            totalHeight += photoHeight;
        }
        top = (topRect.height() - totalHeight) >> 1;
        if (callerPhoto != null)
        {
            // Only the vertical edges are set here; the left and right edges stay as setCallerInfo
            // placed them.
            photoRect.top = top;
            top += photoHeight;
            photoRect.bottom = top;
        }
        childHeight = callerNameView.getMeasuredHeight();
        callerNameView.layout(0, top, screenWidth, top + childHeight);
        top += childHeight;
        childHeight = callerPhoneView.getMeasuredHeight();
        callerPhoneView.layout(0, top, screenWidth, top + childHeight);

        // Position the Action buttons
        top = bottomRect.top + (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_endcall_posy) * scale);
        int left = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_endcall_posx) * scale);
        endCallButton.layout(left, top, left + endCallButton.getMeasuredWidth(), top + endCallButton.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        // Call the default implementation
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes below replace what RelativeLayout gave these three children; the hold and
        // call-time views keep the sizes from the default pass, which onLayout reads.
        if (isInEditMode()) return;

        // Measure child views
        int height = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphoneview_height) * scale);
        // Name and phone take the parent's width spec but a fixed scaled height, so onLayout can
        // stack them by these heights.
        callerPhoneView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        height = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callernameview_height) * scale);
        callerNameView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        height = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_endcall_size) * scale);
        // The same scaled value is used for both dimensions, making the button an exact square.
        endCallButton.measure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void dispatchDraw(final Canvas canvas)
    {
        // Draw designated layers
        if (isInEditMode())
        {
            super.dispatchDraw(canvas);
            return;
        }

        // Draw the top and bottom background layers, and the contact visuals
        canvas.drawRect(topRect, topLayerPaint);
        // Order matters: the top band first, then the photo over it, then the middle band and
        // bottom bitmap, and the children last so they appear above every layer.
        if (callerPhoto != null) canvas.drawBitmap(callerPhoto, null, photoRect, null);

        canvas.drawRect(middleRect, bottomLayerPaint);
        canvas.drawBitmap(bottomBitmap, null, bottomRect, null);

        // Draw child views
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onFinishInflate()
    {
        // Children exist only after inflation, so references are taken here; onMeasure and
        // onLayout depend on them being set.
        super.onFinishInflate();
        if (isInEditMode()) return;

        // Grab references to all the required elements of the view
        holdView = (TextView)findViewById(R.id.answeringScreenHold);
        callTimeView = (TextView)findViewById(R.id.answeringScreenCallTime);
        callerNameView = (TextView)findViewById(R.id.answeringScreenCallerName);
        callerPhoneView = (TextView)findViewById(R.id.answeringScreenCallerPhone);
        endCallButton = (Button)findViewById(R.id.answeringScreenEndCallButton);

        // Set up text fonts
        holdView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_hold_font) * scale));
        // Font sizes are passed as raw pixels from scaled, truncated prototype values, so text
        // scales with screen width rather than with density.
        callTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_answered_calltime_font) * scale));
        callerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callername_font) * scale));
        callerPhoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphone_font) * scale));
    }

    /**
     * Sets name and phone text and, when a picture is given, clips it to the mask shape and
     * centres the photo horizontally; a null picture removes the photo. It then requests a redraw.
     */
    public void setCallerInfo(final Bitmap picture, final String name, final String phone)
    {
        // Assign the picture
        if (picture != null)
        {
            // Draws straight into photoMask, so the mask bitmap itself holds the result.
            final Canvas canvas = new Canvas(photoMask);
            final Paint paint = new Paint();
            // SRC_IN keeps picture pixels only where the mask already has alpha, clipping the
            // picture to the mask shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            int width = photoMask.getWidth();
            // Centre-crop scaling: fit the mask's width first and, if that leaves the picture
            // short, fit its height instead. A 400x300 picture on a 200x200 mask gives height 150,
            // so it switches to 266x200.
            int height = picture.getHeight() * width / picture.getWidth();
            if (height < photoMask.getHeight())
            {
                height = photoMask.getHeight();
                width = picture.getWidth() * height / picture.getHeight();
            }

            // Negative offsets crop equally on both sides; in the example above, left is
            // (200-266)>>1 = -33.
            int left = (photoMask.getWidth() - width) >> 1;
            int top = (photoMask.getHeight() - height) >> 1;

            canvas.drawBitmap(
                picture,
                null,
                new Rect(left, top, left + width, top + height),
                paint
            );
            // The on-screen photo is a square of the scaled prototype size, centred across the
            // screen; its top of zero is replaced in onLayout.
            width = (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphoto_size) * scale);
            left = (screenWidth - width) >> 1;
            photoRect.set(left, 0, left + width, width);
            callerPhoto = photoMask;
        }
        else
        {
            // Clearing the reference makes both layout and drawing skip the photo, while photoRect
            // keeps its old value.
            callerPhoto = null;
        }

        // Prepare the name text
        callerNameView.setText(name);

        // Prepare the phone text
        callerPhoneView.setText(resources.getString(R.string.calldevice_samsungs6_callerphone_prefix) + " " + phone);

        // Force a redraw
        this.postInvalidate();
    }
}
