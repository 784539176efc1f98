/*
 * Draws an incoming-call screen mostly by hand on top of a RelativeLayout. The constructor loads
 * bitmaps and paints, then starts a self-reposting tick that steps the dot and arrow frames.
 * onMeasure and onLayout turn prototype-sized resource integers into pixel rectangles scaled to
 * the screen width, and dispatchDraw paints everything beneath the child TextViews. setCaller
 * clips the photo into a mask and fills in the texts. A touch that starts on the accept or reject
 * button animates that side's ActionCircle through PressTask and ReleaseTask, and a release near
 * the circle's outer edge tells CallingScreen to answer or cancel.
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
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.callerscreen.CallingScreen;

/**
 * In edit mode the constructor returns early and every override falls back to plain RelativeLayout
 * behavior, so none of the fields below are set there.
 */
public class CallingView extends RelativeLayout implements View.OnTouchListener {

    private Resources resources;

    /**
     * Ratio of the real screen width to the prototype width, and every prototype_* integer is
     * multiplied by it. For example, a 1080-pixel screen over a 720-wide prototype gives 1.5, so a
     * prototype length of 40 becomes 60 pixels.
     */
    private float scale;
    private int screenWidth;
    /**
     * Records which button the current gesture began on: 1 for accept, 2 for reject, 0 for
     * neither. ACTION_DOWN sets it and ACTION_UP or ACTION_CANCEL reads it.
     */
    private byte touchState;
    /**
     * Set by setCaller and used only to report an answer or a rejection from onTouch.
     */
    private CallingScreen screen;

    private TextView incomingCallText, callerNameText, callerPhoneText;

    /**
     * After setCaller, callerPhoto is either null or the very same bitmap as photoMask, with the
     * photo drawn into it.
     */
    private Bitmap bottomBitmap, acceptBitmap, rejectBitmap, callerPhoto, photoMask;

    private Bitmap[] greenArrows;
    private Rect[] greenArrowRects;
    /**
     * Holds one row per animation frame and one column per arrow slot. Each entry picks a bitmap
     * from greenArrows, or is -1 to leave that slot empty.
     */
    private int[][] greenArrowFrames;
    /**
     * Index of the current row. The green, red and dot counters all advance together on the same
     * tick.
     */
    private int greenFrame;

    private Bitmap[] redArrows;
    private Rect[] redArrowRects;
    private int[][] redArrowFrames;
    private int redFrame;

    private Paint dotPaint;
    /**
     * Holds one row per frame and one flag per dot; a true flag draws that dot.
     */
    private boolean[][] dotFrames;
    private RectF[] dotRects;
    private int dotFrame;

    private Rect photoRect;

    private Paint topLayerPaint;
    private Rect topPanelRect;

    private Paint bottomLayerPaint;
    private Rect bottomPanelRect;

    private Rect bottomImageRect;
    private Rect acceptRect, rejectRect;

    private ActionCircle acceptCircle, rejectCircle;
    // actionDelay is never assigned, so the circle animation steps are posted without delay
    private int updateInterval, actionDelay;

    /**
     * Each button has its own press and release runnable, and both share that button's
     * ActionCircle, so onTouch removes both before posting either one.
     */
    private PressTask acceptPress, rejectPress;
    private ReleaseTask acceptRelease, rejectRelease;

    public CallingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode())
            return;

        // Panels and centering use this static screen width, not this view's measured width, so
        // the layout math treats the view as spanning the whole screen width.
        screenWidth = CallingScreen.getScreenWidth();

        resources = getResources();
        scale = ((float) screenWidth) / resources.getInteger(R.integer.prototype_screen_width);

        updateInterval = resources.getInteger(R.integer.callerdevice_samsungs6_animationupdate_interval);

        //noinspection deprecation
        bottomBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_bottom)).getBitmap();

        //noinspection deprecation
        acceptBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_bottom_accept)).getBitmap();

        //noinspection deprecation
        rejectBitmap = ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_bottom_reject)).getBitmap();

        //noinspection deprecation
        photoMask = ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_photo_mask)).getBitmap();

        // new Canvas(bitmap) throws for an immutable bitmap, and setCaller later draws into
        // photoMask. A decoded resource that is immutable is therefore copied into a fresh
        // ARGB_8888 bitmap.
        if (!photoMask.isMutable()) {
            Bitmap photoMaskCopy = Bitmap.createBitmap(photoMask.getWidth(), photoMask.getHeight(), Bitmap.Config.ARGB_8888);

            // Starting from transparent keeps the copy's alpha equal to the mask's, and SRC_IN
            // later uses that alpha as the clip shape.
            photoMaskCopy.eraseColor(Color.TRANSPARENT);

            Canvas canvas = new Canvas(photoMaskCopy);
            canvas.drawBitmap(photoMask, 0f, 0f, null);

            photoMask = photoMaskCopy;
        }

        greenArrows = new Bitmap[] {
                ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_green1)).getBitmap(),
                ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_green2)).getBitmap(),
                ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_green3)).getBitmap()
        };

        greenArrowRects = new Rect[greenArrows.length];
        for (int index = 0; index < greenArrowRects.length; index++)
            greenArrowRects[index] = new Rect();

        // The green arrows fill from slot 0 toward slot 2. Frame 0 shows bitmap 0 in slot 0, frame
        // 1 shows bitmaps 1 and 0 in slots 0 and 1, and frame 2 fills all three. The last two
        // frames leave every slot empty as a pause.
        greenArrowFrames = new int[][] {
                { 0, -1, -1 },
                { 1,  0, -1 },
                { 2,  1,  0 },
                {-1, -1, -1 },
                {-1, -1, -1 } };

        redArrows = new Bitmap[] {
                ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_red1)).getBitmap(),
                ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_red2)).getBitmap(),
                ((BitmapDrawable)resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_red3)).getBitmap()
        };

        redArrowRects = new Rect[redArrows.length];
        for (int index = 0; index < redArrowRects.length; index++)
            redArrowRects[index] = new Rect();

        // Mirrors the green pattern, filling from slot 2 toward slot 0.
        redArrowFrames =  new int[][] {
                { -1, -1,  0 },
                { -1,  0,  1 },
                {  0,  1,  2 },
                { -1, -1, -1 },
                { -1, -1, -1 } };

        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(resources.getColor(R.color.calldevice_samsungs6_dots));

        // Dots appear one, two, then three, followed by two empty frames. They stay in step with
        // the arrows because all three tables have five rows.
        dotFrames = new boolean[][] {
             { true, false, false },
             { true, true, false },
             { true, true, true },
             { false, false, false },
             { false, false, false } };

        dotRects = new RectF[dotFrames.length];
        for (int index = 0; index < dotRects.length; index++)
            dotRects[index] = new RectF();

        // Each tick wrap-advances the three frame indexes and reposts the same runnable, so one
        // full five-frame cycle takes five update intervals.
        postDelayed(new Runnable() {

            @Override
            public void run() {
                greenFrame++;
                if (greenFrame >= greenArrowFrames.length)
                    greenFrame = 0;

                redFrame++;
                if (redFrame >= redArrowFrames.length)
                    redFrame = 0;

                dotFrame++;
                if (dotFrame >= dotFrames.length)
                    dotFrame = 0;

                // This only schedules a redraw; dispatchDraw reads the new indexes when it runs.
                CallingView.this.postInvalidate();

                CallingView.this.postDelayed(this, updateInterval);
            }
        }, updateInterval);

        photoRect = new Rect();

        topLayerPaint = new Paint();
        topLayerPaint.setStyle(Paint.Style.FILL);
        topLayerPaint.setColor(resources.getColor(R.color.calldevice_samsungs6_toplayer));
        topPanelRect = new Rect();

        bottomLayerPaint = new Paint();
        bottomLayerPaint.setStyle(Paint.Style.FILL);
        bottomLayerPaint.setColor(resources.getColor(R.color.calldevice_samsungs6_bottomlayer));
        bottomPanelRect = new Rect();

        bottomImageRect = new Rect();

        acceptRect = new Rect();
        rejectRect = new Rect();

        int showDuration = resources.getInteger(R.integer.callerdevice_samsungs6_actioncircle_show_duration);
        int hideDuration = resources.getInteger(R.integer.callerdevice_samsungs6_actioncircle_hide_duration);

        // Both circles share the show and hide durations; only the fill color differs.
        acceptCircle = new ActionCircle(resources.getColor(R.color.calldevice_samsungs6_dot_answer),showDuration,hideDuration);
        rejectCircle = new ActionCircle(resources.getColor(R.color.calldevice_samsungs6_dot_cancel),showDuration,hideDuration);

        acceptPress = new PressTask(acceptCircle);
        acceptRelease = new ReleaseTask(acceptCircle);

        rejectPress = new PressTask(rejectCircle);
        rejectRelease = new ReleaseTask(rejectCircle);

        this.setOnTouchListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        if (isInEditMode()) {
            super.onLayout(changed, left, top, right, bottom);

            return;
        }

        // onLayout places every child by hand and calls super only in edit mode, so RelativeLayout
        // rules from the XML are not applied to these children.
        int height = getMeasuredHeight();

        int incomingX = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_incomingcallview_posx) * scale);
        int incomingY = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_incomingcallview_posy) * scale);
        int incomingWidth = incomingCallText.getMeasuredWidth();
        int incomingHeight = incomingCallText.getMeasuredHeight();

        incomingCallText.layout(incomingX,incomingY,incomingX+incomingWidth,incomingY+incomingHeight);

        // The dots start after the incoming-call text plus a scaled margin, and each following dot
        // is shifted by the scaled step.
        int dotsX = incomingX + incomingWidth + ((int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_dots_marginleft) * scale));
        int dotsStep = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_dots_stepx) * scale);
        int dotSize = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_dots_diameter) * scale);
        // Centers the dots vertically on the incoming text. For example, a text 60 high and dots
        // 12 wide put dotsY 24 below the text's top.
        int dotsY = incomingY + ((incomingHeight - dotSize) >> 1);

        for (int index = 0; index < dotRects.length; index++) {
            dotRects[index].set(dotsX,dotsY,dotsX+dotSize,dotsY+dotSize);

            dotsX += dotsStep;
        }

        // The top panel takes a percentage of the height, but shrinks when what is left cannot
        // hold the bottom bitmap at full width. For example, a height of 1920 at 60 percent gives
        // 1152. A 720x900 bitmap at width 1080 needs 1350, and 1920 - 1152 = 768 is less, so the
        // top becomes 570.
        int topHeight = (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_toppanel_height_percent) * height) / 100;
        int bottomHeight = (screenWidth * bottomBitmap.getHeight()) / bottomBitmap.getWidth();

        if (height - topHeight < bottomHeight)
            topHeight = height - bottomHeight;

        topPanelRect.set(0,0,screenWidth,topHeight);
        bottomPanelRect.set(0,topHeight,screenWidth,height);

        // The bottom image sits flush with the panel's bottom edge. Any extra panel height above
        // it shows the bottomLayerPaint fill.
        bottomImageRect.set(0,bottomPanelRect.bottom-bottomHeight,screenWidth,bottomPanelRect.bottom);

        int acceptX = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_accept_posx) * scale);
        // Button positions are offsets from the bottom image's top, so they follow the image when
        // the top panel shrinks.
        int acceptY = bottomImageRect.top + ((int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_accept_posy) * scale));
        int acceptWidth = (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_accept_size) * scale);
        // The circle size is shared by both buttons. setBounds centres the circle on the
        // button square of side acceptWidth.
        int acceptSize = (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_action_circle_size) * scale);
        acceptCircle.setBounds(acceptX, acceptY, acceptWidth, acceptSize);
        // The hit rectangle is the button square of side acceptWidth, not the larger circle.
        acceptRect.set(acceptX, acceptY, acceptX + acceptWidth, acceptY + acceptWidth);

        int rejectX = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_reject_posx) * scale);
        int rejectY = bottomImageRect.top + ((int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_reject_posy) * scale));
        int rejectWidth = (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_reject_size) * scale);
        int rejectSize = (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_action_circle_size) * scale);
        rejectCircle.setBounds(rejectX, rejectY, rejectWidth, rejectSize);
        rejectRect.set(rejectX, rejectY, rejectX + rejectWidth, rejectY + rejectWidth);

        int redX = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_posx) * scale);
        int redXStep = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_stepx) * scale);
        int redY = bottomImageRect.top + ((int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_posy) * scale));
        int redWidth = (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_width) * scale);
        int redHeight = (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_height) * scale);

        // Each arrow slot sits one scaled step from the previous one, also measured from the
        // bottom image's top.
        for (int index = 0; index < redArrowRects.length; index++) {
            redArrowRects[index].set(redX,redY,redX+redWidth,redY+redHeight);

            redX += redXStep;
        }

        int greenX = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_posx) * scale);
        int greenXStep = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_stepx) * scale);
        int greenY = bottomImageRect.top + ((int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_posy) * scale));
        int greenWidth = (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_width) * scale);
        int greenHeight = (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_height) * scale);

        for (int index = 0; index < greenArrowRects.length; index++) {
            greenArrowRects[index].set(greenX,greenY,greenX+greenWidth,greenY+greenHeight);

            greenX += greenXStep;
        }

        // The photo (if any), name and phone are stacked in that order and centered vertically in
        // the top panel.
        int contentHeight = callerNameText.getMeasuredHeight() + callerPhoneText.getMeasuredHeight();

        int photoHeight = 0;

        if (callerPhoto != null) {
            // photoRect's size comes from setCaller; only its top and bottom are set here.
            photoHeight = photoRect.height();

            contentHeight += photoHeight;
        }

        // For example, a top panel 570 high with content 400 high gives contentY = 85.
        int contentY = (topPanelRect.height() - contentHeight) >> 1;

        if (callerPhoto != null) {
            photoRect.top = contentY;
            photoRect.bottom = contentY + photoHeight;

            contentY += photoHeight;
        }

        int textHeight = callerNameText.getMeasuredHeight();

        // Both caller texts span the full screen width at the heights fixed in onMeasure.
        callerNameText.layout(0,contentY,screenWidth,contentY+textHeight);
        contentY += textHeight;

        textHeight = callerPhoneText.getMeasuredHeight();

        callerPhoneText.layout(0,contentY,screenWidth,contentY+textHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // super runs first because RelativeLayout measures every child. The two caller texts are
        // then re-measured at fixed scaled heights, which onLayout reads. The incoming-call text
        // keeps the size super gave it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isInEditMode())
            return;

        int height = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphoneview_height) * scale);

        callerPhoneText.measure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        height = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callernameview_height) * scale);

        callerNameText.measure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (isInEditMode()) {
            super.dispatchDraw(canvas);

            return;
        }

        // Drawing order sets stacking: top panel, dots, photo, bottom panel and image, arrows,
        // circles, button bitmaps, then the child TextViews through super, which end up on top.
        canvas.drawRect(topPanelRect,topLayerPaint);

        boolean[] dotRow = dotFrames[dotFrame];

        for (int index = 0; index < dotRow.length; index++)
            if (dotRow[index])
                canvas.drawOval(dotRects[index],dotPaint);

        // The masked photo bitmap is scaled into photoRect. Its vertical place is whatever the
        // last onLayout set.
        if (callerPhoto != null)
            canvas.drawBitmap(callerPhoto, null, photoRect,null);

        canvas.drawRect(bottomPanelRect,bottomLayerPaint);
        canvas.drawBitmap(bottomBitmap,null, bottomImageRect,null);

        // each side's arrows fade while the opposite button is held
        int[] greenRow = greenArrowFrames[greenFrame];
        Paint greenArrowPaint = rejectCircle.arrowPaint;

        for (int index = 0; index < greenRow.length; index++) {
            int bitmapIndex = greenRow[index];

            // -1 marks a slot that stays empty in this frame.
            if (bitmapIndex != -1)
                canvas.drawBitmap(greenArrows[bitmapIndex], null, greenArrowRects[index], greenArrowPaint);
        }

        int[] redRow = redArrowFrames[redFrame];
        Paint redArrowPaint = acceptCircle.arrowPaint;

        for (int index = 0; index < redRow.length; index++) {
            int bitmapIndex = redRow[index];

            if (bitmapIndex != -1)
                canvas.drawBitmap(redArrows[bitmapIndex],null,redArrowRects[index],redArrowPaint);
        }

        // The fill circle is drawn only while a press or release has it active, and it lies
        // beneath the button bitmaps.
        if (acceptCircle.active)
            canvas.drawOval(acceptCircle.bounds,acceptCircle.fillPaint);

        if (rejectCircle.active)
            canvas.drawOval(rejectCircle.bounds,rejectCircle.fillPaint);

        // The button bitmaps also use the opposite circle's arrow paint, so the accept button dims
        // along with the green arrows while reject is held, and the reverse.
        canvas.drawBitmap(acceptBitmap,null,acceptRect,rejectCircle.arrowPaint);
        canvas.drawBitmap(rejectBitmap,null,rejectRect,acceptCircle.arrowPaint);

        super.dispatchDraw(canvas);
    }

    /**
     * The child TextViews exist only once inflation finishes, so they are looked up here rather
     * than in the constructor. onMeasure, onLayout and setCaller all depend on them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode())
            return;

        incomingCallText = (TextView)findViewById(R.id.callingScreenIncomingCall);
        callerNameText = (TextView)findViewById(R.id.callingScreenCallerName);
        callerPhoneText = (TextView)findViewById(R.id.callingScreenCallerPhone);

        // Font sizes are given in raw pixels and scaled like every other prototype dimension, so
        // display density does not enter into them.
        incomingCallText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_incomingcall_font) * scale));
        callerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callername_font) * scale));
        callerPhoneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphone_font) * scale));
    }

    /**
     * Stores the screen for touch callbacks, clips the photo into the mask, sets both texts and
     * requests a redraw. With a null photo, callerPhoto becomes null and onLayout centers only the
     * two text lines.
     */
    public void setCaller(CallingScreen screen, Bitmap photo, String name, String phone) {

        this.screen = screen;

        if (photo != null) {
            // Draws straight into photoMask, so callerPhoto ends up referring to that same bitmap.
            Canvas canvas = new Canvas(photoMask);

            Paint paint = new Paint();
            // SRC_IN keeps the photo's pixels only where the mask has alpha, scaled by that alpha,
            // giving the photo the mask's shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Scales the photo to cover the mask and centers it. For example, a 200x200 mask and a
            // 400x300 photo give height 150, which is under 200, so the height becomes 200 and the
            // width 266. Then photoX = (200-266)>>1 = -33, cropping about 33 pixels from each
            // side.
            int width = photoMask.getWidth();
            int height = (photo.getHeight() * width) / photo.getWidth();

            if (height < photoMask.getHeight()) {
                height = photoMask.getHeight();
                width = (photo.getWidth() * height) / photo.getHeight();
            }

            int photoX = (photoMask.getWidth()-width) >> 1;
            int photoY = (photoMask.getHeight()-height) >> 1;

            canvas.drawBitmap(photo,null,new Rect(photoX,photoY,photoX+width-1,photoY+height-1),paint);

            // The photo shows as a scaled square, centered horizontally. Its top is 0 here, and
            // only the next onLayout moves it into the stacked position.
            int size = (int)(resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphoto_size) * scale);
            int x = (screenWidth - size) >> 1;

            photoRect.set(x, 0, x + size, size);

            callerPhoto = photoMask;
        } else
            callerPhoto = null;

        callerNameText.setText(name);
        // The phone text is the prefix string, a space, then the number.
        callerPhoneText.setText(resources.getString(R.string.calldevice_samsungs6_callerphone_prefix) + " " + phone);

        postInvalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Coordinates are relative to this view and truncated to int for Rect.contains.
        int x = (int) event.getX();
        int y = (int) event.getY();

        // ACTION_MOVE has no case, so the circle does not follow the finger; only the release
        // position decides the outcome.
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:

                // Accept is tested first, so it wins wherever the two rectangles overlap.
                if (acceptRect.contains(x, y)) {
                    touchState = 1;

                    // Removing both runnables stops an earlier press or release from also
                    // advancing the circle. expand then resets it to the button square.
                    removeCallbacks(acceptPress);
                    removeCallbacks(acceptRelease);

                    acceptPress.startExpand();
                    post(acceptPress);
                } else if (rejectRect.contains(x,y)) {
                    touchState = 2;

                    removeCallbacks(rejectPress);
                    removeCallbacks(rejectRelease);

                    rejectPress.startExpand();
                    post(rejectPress);
                } else
                    touchState = 0;
                break;

            // A cancelled gesture shrinks the circle as a release does, but never answers or rejects.
            case MotionEvent.ACTION_CANCEL:
            // A gesture that started outside both buttons has touchState 0 and matches neither
            // case, so its release does nothing.
            case MotionEvent.ACTION_UP:

                switch (touchState) {

                    case 1:
                        removeCallbacks(acceptPress);
                        removeCallbacks(acceptRelease);

                        acceptRelease.startShrink();
                        post(acceptRelease);

                        // Answering needs a real ACTION_UP within the circle's vertical span and
                        // near its right edge. centerX is the circle's left edge, so a 100 button
                        // with a 300 circle puts the threshold at centerX + 300 - 200*0.25 =
                        // centerX + 250, the last 50 pixels of the circle. No upper bound on x is
                        // checked.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                                y >= acceptCircle.centerY && y <= acceptCircle.centerY+acceptCircle.circleSize &&
                                x >= acceptCircle.centerX+acceptCircle.circleSize-((acceptCircle.circleSize-acceptCircle.baseSize)*0.25f))
                            screen.onAnswerCall(null);

                        break;

                    case 2:
                        removeCallbacks(rejectPress);
                        removeCallbacks(rejectRelease);

                        rejectRelease.startShrink();
                        post(rejectRelease);

                        // Mirrors the accept test on the left side. With the same sizes, x must be
                        // at most centerX + 50, with no lower bound.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                                y >= rejectCircle.centerY && y <= rejectCircle.centerY+rejectCircle.circleSize &&
                                x <= rejectCircle.centerX+((rejectCircle.circleSize-rejectCircle.baseSize)*0.25f))
                            screen.onCancelCall(null);

                        break;
                }

                break;
        }

        // Returning true claims the whole gesture, so ACTION_UP still arrives after an ACTION_DOWN
        // anywhere on the view.
        return true;
    }

    /**
     * This class holds the animation state for one button. The fill circle interpolates between
     * the button square (base) and the centred circle. The fill alpha interpolates, and so does
     * the opposite side's arrow alpha (arrowAlpha).
     */
    private class ActionCircle {

        public Paint fillPaint, arrowPaint;
        public RectF bounds;

        /**
         * Times are in milliseconds; expand and shrink reset elapsed and pick the duration.
         */
        public int duration, elapsed;

        /**
         * base is the button square, from is the start of the current animation, cur is what gets
         * drawn, and target is where the animation ends.
         */
        public float baseX, baseY, baseSize;
        public float fromX, fromY, fromSize;
        public float curX, curY, curSize;
        public float targetX, targetY;
        /**
         * These hold the top-left corner of the fully expanded circle, which setBounds derives.
         */
        public float centerX, centerY;
        public float circleSize, targetSize;

        public final int startAlpha, hiddenAlpha, fullAlpha;
        public int fromAlpha, curAlpha, targetAlpha;
        public int fromArrowAlpha, arrowAlpha, targetArrowAlpha;
        public final int oppositeAlphaMin;

        /**
         * dispatchDraw draws the fill only while this is true. expand and shrink set it, and
         * ReleaseTask clears it when a shrink completes.
         */
        public boolean active;

        public final int showDuration, hideDuration;

        public ActionCircle(int color, int showDuration, int hideDuration) {

            // The starting fill alpha comes from the color's alpha byte, 0 to 255. The fill paint
            // itself is forced opaque and then given this alpha.
            startAlpha = fromAlpha = curAlpha = (color & 0xff000000) >>> 24;
            targetAlpha = hiddenAlpha = 0;
            fromArrowAlpha = arrowAlpha = fullAlpha = 0xff;
            // The opposite side's arrows and button fade down to this alpha while this button is
            // held.
            oppositeAlphaMin = targetArrowAlpha = resources.getInteger(R.integer.callerdevice_samsungs6_actioncircle_opposite_alpha_min);

            fillPaint = new Paint();
            fillPaint.setColor(0xff000000 | color);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAlpha(curAlpha);

            arrowPaint = new Paint();
            // This paint carries only an alpha. dispatchDraw hands it to the other side's arrows
            // and button.
            arrowPaint.setAlpha(arrowAlpha);

            this.showDuration = showDuration;
            this.hideDuration = hideDuration;

            bounds = new RectF();
        }

        /**
         * Resets the animation to the button square and derives the expanded circle. border =
         * (size - circleSize) >> 1 is negative when the circle is larger: a size of 100 and a
         * circleSize of 300 give -100, so the circle starts 100 pixels up and left of the button
         * and extends 100 past its far side.
         */
        public void setBounds(int x, int y, int size, int circleSize) {

            fromX = curX = baseX = x;
            fromY = curY = baseY = y;
            fromSize = curSize = baseSize = size;
            this.circleSize = targetSize = circleSize;

            int border = (size - circleSize) >> 1;

            centerX = targetX = x + border;
            centerY = targetY = y + border;

            // Subtracting 1 treats the right and bottom edges as the last pixel inside.
            bounds.set(curX,curY,curX+curSize-1f,curY+curSize-1f);
        }

        /**
         * Always restarts from the button square, even partway through a shrink. The arrow fade
         * starts from the current arrow alpha, so the arrows do not jump, while the fill alpha
         * stays at startAlpha throughout.
         */
        public void expand() {

            elapsed = 0;
            duration = showDuration;

            fromAlpha = curAlpha = targetAlpha = startAlpha;
            fromArrowAlpha = arrowAlpha;
            targetArrowAlpha = oppositeAlphaMin;

            fromX = curX = baseX;
            targetX = centerX;
            fromY = curY = baseY;
            targetY = centerY;
            fromSize = curSize = baseSize;
            targetSize = circleSize;

            bounds.set(curX,curY,curX+curSize-1f,curY+curSize-1f);

            // Applying the paints immediately makes the first frame match the reset state before
            // any advance.
            fillPaint.setAlpha(curAlpha);
            arrowPaint.setAlpha(arrowAlpha);

            active = true;
        }

        /**
         * Freezes the geometry at its current values and only fades: the fill goes to 0 and the
         * opposite arrows return to 255 over hideDuration. A release halfway through an expand
         * fades the circle at that partial size.
         */
        public void shrink() {

            elapsed = 0;
            duration = hideDuration;

            fromAlpha = curAlpha;
            targetAlpha = hiddenAlpha;

            fromArrowAlpha = arrowAlpha;
            targetArrowAlpha = fullAlpha;

            fromX = curX;
            targetX = curX;
            fromY = curY;
            targetY = curY;
            fromSize = curSize;
            targetSize = curSize;

            bounds.set(curX,curY,curX+curSize-1f,curY+curSize-1f);

            fillPaint.setAlpha(curAlpha);
            arrowPaint.setAlpha(arrowAlpha);

            active = true;
        }

        /**
         * Interpolates linearly on elapsed time. For a duration of 200 and elapsed of 50, t is
         * 0.25, and a fill fading from 255 to 0 gets 255 + (int)(-63.75) = 192, since the cast
         * truncates toward zero. Once elapsed reaches the duration, or at once if the duration is
         * 0, every value snaps to its target and true is returned.
         */
        public boolean advance(int delta) {

            boolean completed;

            if ((elapsed+=delta) >= duration) {
                curX = targetX;
                curY = targetY;
                curSize = targetSize;
                curAlpha = targetAlpha;
                arrowAlpha = targetArrowAlpha;

                completed = true;
            } else {
                float t = ((float)elapsed) / duration;

                curX = fromX + (targetX - fromX) * t;
                curY = fromY + (targetY - fromY) * t;
                curSize = fromSize + (targetSize - fromSize) * t;
                curAlpha = fromAlpha + (int)((targetAlpha - fromAlpha) * t);
                arrowAlpha = fromArrowAlpha + (int)((targetArrowAlpha - fromArrowAlpha) * t);

                completed = false;
            }

            bounds.set(curX, curY, curX + curSize - 1f, curY + curSize - 1f);
            fillPaint.setAlpha(curAlpha);
            arrowPaint.setAlpha(arrowAlpha);

            return completed;
        }
    }

    /**
     * Drives an expand on the UI thread. startExpand stamps the time and resets the circle, and
     * each run feeds the real milliseconds since the last run to advance, so the speed does not
     * depend on how often it runs. It reposts until advance reports completion and leaves the
     * circle expanded and active until a release.
     */
    private class PressTask implements Runnable {

        private ActionCircle circle;
        private long lastTime;

        public PressTask(ActionCircle circle) {
            this.circle = circle;
        }

        public void startExpand() {
            lastTime = System.currentTimeMillis();
            circle.expand();
        }

        @Override
        public void run() {

            long time = System.currentTimeMillis();
            int delta = (int) (time - lastTime);

            lastTime = time;

            if (!circle.advance(delta))
                postDelayed(this, actionDelay);

            CallingView.this.postInvalidate();
        }
    }

    /**
     * Runs the same timed loop as PressTask for a shrink, and clears active once it completes so
     * the fill stops being drawn.
     */
    private class ReleaseTask implements Runnable {

        private ActionCircle circle;
        private long lastTime;

        public ReleaseTask(ActionCircle circle) {
            this.circle = circle;
        }

        public void startShrink() {
            lastTime = System.currentTimeMillis();
            circle.shrink();
        }

        @Override
        public void run() {

            long time = System.currentTimeMillis();
            int delta = (int)(time-lastTime);

            lastTime = time;

            // The invalidate is only posted, so the redraw happens after this run has advanced the
            // circle and possibly cleared active. The last frame therefore shows no circle.
            CallingView.this.postInvalidate();

            if (circle.advance(delta))
                circle.active = false;
            else
                postDelayed(this, actionDelay);
        }
    }
}
