/*
 * Draws an incoming-call screen by hand and turns presses on its answer and reject buttons into
 * callbacks on the CallingScreen. The constructor loads bitmaps and colours and starts a
 * self-reposting animator that cycles the arrow and dot frame counters. onMeasure and onLayout
 * scale prototype coordinates by screen width into the rectangles that dispatchDraw paints.
 * showCall supplies the caller text, background and callback target. onTouch posts show and hide
 * tasks that step an ActionCircle's size and alphas, and those alphas also dim the opposite side's
 * arrows and button.
 */
package com.caltaro.fakecall.callerscreen.android6;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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
 * Draws the incoming call screen and handles the answer/reject gestures.
 */
public class CallingView extends RelativeLayout implements View.OnTouchListener {
    /**
     * Values stored in touchMode on ACTION_DOWN; they decide which circle a later release or
     * cancel acts on.
     */
    private static final int TOUCH_NOP = 0;
    private static final int TOUCH_ANSWER = 1;
    private static final int TOUCH_REJECT = 2;

    private CallingScreen callingScreen;

    private Resources resources;
    /**
     * Pixels per prototype unit, and every prototype_ integer resource is multiplied by it. For
     * example, a 1080 px screen over a 360-unit prototype gives 3.0, so a prototype value of 20
     * becomes 60 px.
     */
    private float scale;
    private int screenWidth;
    /**
     * Delay used when an ActionCircle task reposts itself between animation steps.
     */
    private int frameDelay;

    private TextView incomingCallView;
    private TextView callerNameView;
    private TextView callerPhoneView;

    /**
     * Row indexes into dotFrames, greenArrowFrames and redArrowFrames. The animator advances all
     * three together and wraps each at its own table's length.
     */
    private int dotFrame;
    private int greenFrame;
    private int redFrame;

    /**
     * Milliseconds between animator ticks, read from a resource.
     */
    private int animationInterval;

    private Paint topPaint;
    private Rect topRect;

    private Paint bottomPaint;
    private Rect bottomRect;

    private Bitmap bottomBitmap;
    /**
     * Where bottomBitmap is stretched: full width, anchored to the bottom of bottomRect, with its
     * height kept to the bitmap's aspect ratio.
     */
    private Rect bottomPanelRect;

    private Bitmap acceptBitmap;
    /**
     * Hit and draw areas of the accept and reject buttons at their start size. ACTION_DOWN is
     * tested against these rectangles.
     */
    private Rect acceptRect;
    private Bitmap rejectBitmap;
    private Rect rejectRect;

    private Paint dotPaint;
    private RectF[] dotRects;
    /**
     * One row per animation frame. A true entry means the dot at that position in dotRects is
     * drawn in that frame.
     */
    private boolean dotFrames[][];

    private Bitmap[] greenArrows;
    private Rect[] greenArrowRects;
    /**
     * Each row is one frame and each column one arrow slot. A value picks the bitmap drawn in that
     * slot, and -1 draws nothing.
     */
    private int greenArrowFrames[][];

    private Bitmap[] redArrows;
    private Rect[] redArrowRects;
    private int redArrowFrames[][];

    private Bitmap background;

    /**
     * One of the TOUCH_ constants, set on ACTION_DOWN and read on ACTION_UP or ACTION_CANCEL.
     */
    private byte touchMode;

    /**
     * Each circle has its own show task and hide task. onTouch removes both pending tasks before
     * posting one, so only one of them is queued for a circle at a time.
     */
    private ActionCircle answerCircle;
    private ActionCircle cancelCircle;
    private ActionCircleShowTask answerShowTask;
    private ActionCircleHideTask answerHideTask;
    private ActionCircleShowTask cancelShowTask;
    private ActionCircleHideTask cancelHideTask;


    /**
     * Basic constructor
     *
     * @param context The context that hosts this view.
     * @param attrs Attribute data.
     */
    public CallingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout-editor preview skips all setup, so these fields stay null there, and every
        // override below checks isInEditMode before using them.
        if(!this.isInEditMode()) {
            this.screenWidth = CallingScreen.getScreenWidth();
            this.resources = this.getResources();

            // Note, this assumes that the x and y axes maintain the same scale!!!
            this.scale = (float) this.screenWidth / this.resources.getInteger(R.integer.prototype_screen_width);

            // Animation timings + object initialization...
            this.animationInterval = this.resources.getInteger(R.integer.callerdevice_samsungs6_animationupdate_interval);

            // The casts assume these drawables are bitmap drawables; they expose the raw bitmaps
            // that dispatchDraw stretches into rectangles.
            this.bottomBitmap = ((BitmapDrawable) this.resources.getDrawable(R.drawable.callerdevice_samsungs6_bottom)).getBitmap();
            this.acceptBitmap = ((BitmapDrawable) this.resources.getDrawable(R.drawable.callerdevice_samsungs6_bottom_accept)).getBitmap();
            this.rejectBitmap = ((BitmapDrawable) this.resources.getDrawable(R.drawable.callerdevice_samsungs6_bottom_reject)).getBitmap();

            // Green arrows...
            this.greenArrows = new Bitmap[] {
                    ((BitmapDrawable) this.resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_green1)).getBitmap(),
                    ((BitmapDrawable) this.resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_green2)).getBitmap(),
                    ((BitmapDrawable) this.resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_green3)).getBitmap()
            };

            // One destination rectangle per arrow bitmap, filled in by onLayout.
            this.greenArrowRects = new Rect[this.greenArrows.length];

            for(int i=0; i<this.greenArrowRects.length; i++) {
                this.greenArrowRects[i] = new Rect();
            }

            // Frames 0 to 2 light the slots left to right. A slot starts at bitmap 0 and moves to
            // the next bitmap as the sweep advances, e.g. frame 2 draws bitmaps 2, 1, 0. Frames 3
            // and 4 are blank pauses.
            this.greenArrowFrames = new int[][] {
                    { 0, -1, -1 },
                    { 1,  0, -1 },
                    { 2,  1,  0 },
                    { -1, -1, -1 },
                    { -1, -1, -1 },
            };

            // Red arrows...
            this.redArrows = new Bitmap[] {
                    ((BitmapDrawable) this.resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_red1)).getBitmap(),
                    ((BitmapDrawable) this.resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_red2)).getBitmap(),
                    ((BitmapDrawable) this.resources.getDrawable(R.drawable.callerdevice_samsungs6_arrow_red3)).getBitmap()
            };

            this.redArrowRects = new Rect[this.redArrows.length];

            for(int i=0; i<this.redArrowRects.length; i++) {
                this.redArrowRects[i] = new Rect();
            }

            // Mirrors greenArrowFrames starting from the right-hand slot, so the red sweep runs
            // right to left.
            this.redArrowFrames = new int[][] {
                    { -1, -1, 0 },
                    { -1, 0, 1 },
                    { 0, 1, 2 },
                    { -1, -1, -1 },
                    { -1, -1, -1 },
            };

            // Spinner-like dots...
            this.dotPaint = new Paint();
            this.dotPaint.setStyle(Paint.Style.FILL);
            this.dotPaint.setColor(this.resources.getColor(R.color.calldevice_samsungs6_dots));

            // Dots fill in left to right over three frames, then two frames show none.
            this.dotFrames = new boolean[][] {
                    { true, false, false},
                    { true, true,  false},
                    { true, true,  true },
                    { false, false, false },
                    { false, false, false },
            };

            this.dotRects = new RectF[this.dotFrames.length];

            for(int i=0; i< this.dotRects.length; i++) {
                this.dotRects[i] = new RectF();
            }

            // Start the frame animation loop
            Runnable animator = new Runnable() {
                public void run() {
                    // Pre-increment means frame 0 is shown until the first tick and the first tick
                    // shows frame 1. With five rows the sequence runs 1, 2, 3, 4, 0, 1 and so on.
                    if(++CallingView.this.greenFrame >= CallingView.this.greenArrowFrames.length) {
                        CallingView.this.greenFrame = 0;
                    }

                    if(++CallingView.this.redFrame >= CallingView.this.redArrowFrames.length) {
                        CallingView.this.redFrame = 0;
                    }

                    if(++CallingView.this.dotFrame >= CallingView.this.dotFrames.length) {
                        CallingView.this.dotFrame = 0;
                    }

                    CallingView.this.postInvalidate();
                    CallingView.this.postDelayed(this, CallingView.this.animationInterval);
                }
            };
            // The first tick waits one full interval, like all later ticks.
            this.postDelayed(animator, this.animationInterval);

            this.topPaint = new Paint();
            this.topPaint.setStyle(Paint.Style.FILL);
            this.topPaint.setColor(this.resources.getColor(R.color.calldevice_samsungs6_toplayer));
            this.topRect = new Rect();

            this.bottomPaint = new Paint();
            this.bottomPaint.setStyle(Paint.Style.FILL);
            this.bottomPaint.setColor(this.resources.getColor(R.color.calldevice_samsungs6_bottomlayer));
            this.bottomRect = new Rect();
            this.bottomPanelRect = new Rect();

            this.acceptRect = new Rect();
            this.rejectRect = new Rect();

            // Both circles share the same show and hide durations; only their colours differ.
            int circleShowDuration = this.resources.getInteger(R.integer.callerdevice_samsungs6_actioncircle_show_duration);
            int circleHideDuration = this.resources.getInteger(R.integer.callerdevice_samsungs6_actioncircle_hide_duration);

            this.answerCircle = new ActionCircle(this.resources.getColor(R.color.calldevice_samsungs6_dot_answer), circleShowDuration, circleHideDuration);
            this.cancelCircle = new ActionCircle(this.resources.getColor(R.color.calldevice_samsungs6_dot_cancel), circleShowDuration, circleHideDuration);

            this.answerShowTask = new ActionCircleShowTask(this.answerCircle);
            this.answerHideTask = new ActionCircleHideTask(this.answerCircle);
            this.cancelShowTask = new ActionCircleShowTask(this.cancelCircle);
            this.cancelHideTask = new ActionCircleHideTask(this.cancelCircle);

            this.setOnTouchListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(this.isInEditMode()) {
            super.onLayout(changed, left, top, right, bottom);
        } else {
            int height, panelHeight;

            // Incoming call view
            height = this.getMeasuredHeight();
            // Prototype values are scaled and truncated to int, so fractions are dropped: at scale
            // 2.5 a value of 25 gives 62, not 62.5.
            left = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_incomingcallview_posx));
            top = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_incomingcallview_posy));
            this.incomingCallView.layout(left,
                    top,
                    left + this.incomingCallView.getMeasuredWidth(),
                    top + this.incomingCallView.getMeasuredHeight());

            int incomingCallHeight = this.incomingCallView.getMeasuredHeight();

            // Dots
            int dotX = left + this.incomingCallView.getMeasuredWidth() + (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_dots_marginleft));
            int dotXIncrement = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_dots_stepx));

            int dotSize = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_dots_diameter));
            // Centres the dots vertically on the text line. For example, text 60 px high and dots
            // 12 px across put dotY at top + 24.
            int dotY = top + ((incomingCallHeight - dotSize) >> 1);

            for(int i=0; i<this.dotRects.length; i++, dotX += dotXIncrement) {
                this.dotRects[i].set(dotX, dotY, dotX + dotSize, dotY + dotSize);
            }

            // Top/bottom rectangles
            int bottomPanelHeight = this.screenWidth * this.bottomBitmap.getHeight() / this.bottomBitmap.getWidth();

            // The top panel takes a percentage of the height but shrinks so the bottom bitmap fits
            // beneath it. For example, height 1920 at 60 percent gives 1152, which leaves 768 px.
            // That is less than 900, so panelHeight becomes 1020.
            panelHeight = this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_toppanel_height_percent) * height / 100;

            if(height - panelHeight < bottomPanelHeight) {
                panelHeight = height - bottomPanelHeight;
            }

            this.topRect.set(0, 0, this.screenWidth, panelHeight);
            this.bottomRect.set(0, panelHeight, this.screenWidth, height);

            // The bottom bitmap sits flush with the bottom edge. Any gap between it and the top
            // panel shows plain bottomPaint fill.
            this.bottomPanelRect.set(0,this.bottomRect.bottom - bottomPanelHeight, this.screenWidth, this.bottomRect.bottom);

            // Answer
            int answerLeft = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_accept_posx));
            // Button positions are prototype offsets from the top of the bottom panel, so the
            // buttons move with the panel when the top panel shrinks.
            int answerTop = this.bottomPanelRect.top + (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_accept_posy));
            int answerSize = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_accept_size));
            // Size of the expanded action circle, shared by both buttons.
            int circleSize = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_action_circle_size));

            // Set during layout because the circles' positions depend on it. show, hide and the
            // release test in onTouch all read this geometry.
            this.answerCircle.setGeometry(answerLeft, answerTop, answerSize, circleSize);
            this.acceptRect.set(answerLeft, answerTop, answerLeft + answerSize, answerTop + answerSize);

            // Reject
            int rejectLeft = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_reject_posx));
            int rejectTop = this.bottomPanelRect.top + (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_reject_posy));
            int rejectSize = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_bottompanel_reject_size));

            this.cancelCircle.setGeometry(rejectLeft, rejectTop, rejectSize, circleSize);
            this.rejectRect.set(rejectLeft, rejectTop, rejectLeft + rejectSize, rejectTop + rejectSize);

            // Red arrows
            int redArrowX = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_posx));
            int redArrowXIncrement = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_stepx));
            // Arrow rows are also placed relative to the bottom panel's top.
            int redArrowY = this.bottomPanelRect.top + (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_posy));
            int redArrowWidth = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_width));
            int redArrowHeight = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_redarrow_height));

            for(int i=0; i<this.redArrowRects.length; i++, redArrowX += redArrowXIncrement) {
                this.redArrowRects[i].set(redArrowX, redArrowY, redArrowX + redArrowWidth, redArrowY + redArrowHeight);
            }


            // Green arrows
            int greenArrowX = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_posx));
            int greenArrowXIncrement = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_stepx));
            int greenArrowY = this.bottomPanelRect.top + (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_posy));
            int greenArrowWidth = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_width));
            int greenArrowHeight = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_greenarrow_height));

            for(int i=0; i<this.greenArrowRects.length; i++, greenArrowX += greenArrowXIncrement) {
                this.greenArrowRects[i].set(greenArrowX, greenArrowY, greenArrowX + greenArrowWidth, greenArrowY + greenArrowHeight);
            }

            // Caller name and phone
            height = (this.callerNameView.getMeasuredHeight() + this.callerPhoneView.getMeasuredHeight());
            top = this.topRect.height() - height - this.callerNameView.getMeasuredHeight();

            this.callerNameView.layout(0,
                    top,
                    this.screenWidth,
                    top + this.callerNameView.getMeasuredHeight());

            // The phone line starts directly under the name line.
            top += this.callerNameView.getMeasuredHeight();
            this.callerPhoneView.layout(0,
                    top,
                    this.screenWidth,
                    top + this.callerPhoneView.getMeasuredHeight());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specHeight;

        // super measures all children first. The two caller views are then remeasured with exact
        // scaled heights and this view's width spec, which overrides the first pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(!this.isInEditMode()) {
            specHeight = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphoneview_height));
            this.callerPhoneView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));

            specHeight = (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callernameview_height));
            this.callerNameView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        boolean[] dotRow;
        int[] greenRow;
        int[] redRow;
        int i, bitmapIndex;

        if(this.isInEditMode()) {
            super.dispatchDraw(canvas);
        } else {
            // Base panels
            canvas.drawRect(this.topRect, this.topPaint);

            if(this.background != null) {
                // A null source rectangle stretches the whole bitmap into topRect, with no aspect
                // correction.
                canvas.drawBitmap(this.background, null, this.topRect, null);
            }

            // Only the first dotRow.length rectangles are read; each true entry draws that dot.
            dotRow = this.dotFrames[this.dotFrame];

            for(i=0; i< dotRow.length; i++) {
                if(dotRow[i]) {
                    canvas.drawOval(this.dotRects[i], this.dotPaint);
                }
            }

            canvas.drawRect(this.bottomRect, this.bottomPaint);
            canvas.drawBitmap(this.bottomBitmap, null, this.bottomPanelRect, null);

            // Active green arrows
            greenRow = this.greenArrowFrames[this.greenFrame];

            // Green arrows use the reject circle's alphaPaint. While reject is held that paint
            // fades toward its minimum alpha, which dims the answer side.
            Paint p = this.cancelCircle.alphaPaint;

            for(i=0; i<greenRow.length; i++) {
                bitmapIndex = greenRow[i];

                if(bitmapIndex != -1) {
                    canvas.drawBitmap(this.greenArrows[bitmapIndex], null, this.greenArrowRects[i], p);
                }
            }

            // Active red arrows
            redRow = this.redArrowFrames[this.redFrame];
            // Likewise, the red arrows dim while the answer circle is showing.
            p = this.answerCircle.alphaPaint;

            for(i=0; i<redRow.length; i++) {
                bitmapIndex = redRow[i];

                if(bitmapIndex != -1) {
                    canvas.drawBitmap(this.redArrows[bitmapIndex], null, this.redArrowRects[i], p);
                }
            }

            // Circles are drawn before the button bitmaps so each button stays visible over its
            // expanding circle.
            if(this.answerCircle.visible) {
                canvas.drawOval(this.answerCircle.bounds, this.answerCircle.fillPaint);
            }

            if(this.cancelCircle.visible) {
                canvas.drawOval(this.cancelCircle.bounds, this.cancelCircle.fillPaint);
            }

            // Each button bitmap uses the opposite circle's alphaPaint, so the accept button fades
            // while reject is held and the reject button fades while accept is held.
            canvas.drawBitmap(this.acceptBitmap, null, this.acceptRect, this.cancelCircle.alphaPaint);
            canvas.drawBitmap(this.rejectBitmap, null, this.rejectRect, this.answerCircle.alphaPaint);

            super.dispatchDraw(canvas);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onFinishInflate() {
        // onFinishInflate runs after the constructor, so scale and resources are already set when
        // the text is sized.
        super.onFinishInflate();

        if(!this.isInEditMode()) {
            this.incomingCallView = (TextView) this.findViewById(R.id.callingScreenIncomingCall);
            this.callerNameView = (TextView) this.findViewById(R.id.callingScreenCallerName);
            this.callerPhoneView = (TextView) this.findViewById(R.id.callingScreenCallerPhone);

            // Font sizes are raw pixels, scaled from prototype values the same way positions are.
            this.incomingCallView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_incomingcall_font)));
            this.callerNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callername_font)));
            this.callerPhoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (this.scale * this.resources.getInteger(R.integer.prototype_callerdevice_samsungs6_callerphone_font)));
        }
    }

    /**
     * Used to trigger view drawing.
     *
     * @param callingScreen Used to callback into the parent.
     * @param backgroundBitmap An optional static background
     * @param name The name of the incoming caller
     * @param phone The phone number of the incoming caller
     */
    public void showCall(CallingScreen callingScreen, Bitmap backgroundBitmap, String name, String phone) {
        // Stored for onTouch, which calls onAnswerCall or onCancelCall on it after a qualifying
        // release.
        this.callingScreen = callingScreen;

        // dispatchDraw stretches this over the top panel; null leaves only the plain top colour.
        this.background = backgroundBitmap;

        this.callerNameView.setText(name);
        // The phone text is a resource prefix, a space, then the number.
        this.callerPhoneView.setText(this.resources.getString(R.string.calldevice_samsungs6_callerphone_prefix) + " " + phone);

        // postInvalidate, unlike invalidate, may be called from outside the UI thread.
        this.postInvalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Coordinates are in this view's space, the same space as acceptRect and the circle
        // geometry.
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press must start on a button's start-size square. Pending show and hide tasks
                // for that circle are removed first, so a fresh show starts from the start
                // geometry.
                if(this.acceptRect.contains(x,y)) {
                    this.touchMode = TOUCH_ANSWER;

                    this.removeCallbacks(this.answerShowTask);
                    this.removeCallbacks(this.answerHideTask);
                    this.answerShowTask.start();
                    this.post(this.answerShowTask);
                } else if(this.rejectRect.contains(x,y)) {
                    this.touchMode = TOUCH_REJECT;

                    this.removeCallbacks(this.cancelShowTask);
                    this.removeCallbacks(this.cancelHideTask);
                    this.cancelShowTask.start();
                    this.post(this.cancelShowTask);
                } else {
                    // Touches elsewhere are still consumed, but their release does nothing.
                    this.touchMode = TOUCH_NOP;
                }
                break;

            // A cancelled gesture hides the circle as a release does, but never answers or rejects.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                switch(this.touchMode) {
                    case TOUCH_ANSWER:
                        this.removeCallbacks(this.answerShowTask);
                        this.removeCallbacks(this.answerHideTask);

                        this.answerHideTask.start();
                        this.post(this.answerHideTask);

                        // The finger must lift within the expanded circle's vertical band and far
                        // enough right. With button x 50, start size 100 and circle size 300,
                        // centerX is -50, so x must be at least -50 + 300 - 200 × 0.25 = 200. No
                        // right-hand limit applies.
                        if(event.getActionMasked() == MotionEvent.ACTION_UP && y >= this.answerCircle.centerY && y <= (this.answerCircle.centerY + this.answerCircle.baseSize) && x >= (this.answerCircle.centerX + this.answerCircle.baseSize - (this.answerCircle.baseSize - this.answerCircle.startSize) * 0.25f)) {
                            // onAnswerCall is passed null rather than a View.
                            this.callingScreen.onAnswerCall(null);
                        }

                        break;

                    case TOUCH_REJECT:
                        this.removeCallbacks(this.cancelShowTask);
                        this.removeCallbacks(this.cancelHideTask);

                        this.cancelHideTask.start();
                        this.post(this.cancelHideTask);

                        // Mirror of the answer test: the lift must be within a quarter of the
                        // growth from the circle's left edge. With the same numbers, centerX -50 +
                        // 200 × 0.25 means x at most 0. No left-hand limit applies.
                        if(event.getActionMasked() == MotionEvent.ACTION_UP && y >= this.cancelCircle.centerY && y <= (this.cancelCircle.centerY + this.cancelCircle.baseSize) && x <= (this.cancelCircle.centerX + (this.cancelCircle.baseSize - this.cancelCircle.startSize) * 0.25f)) {
                            this.callingScreen.onCancelCall(null);
                        }

                        break;

                    default:
                        // no-op
                        break;
                }

                break;

            default:
                // no-op
                break;
        }

        // Every event is consumed, so the view keeps receiving the rest of each gesture after
        // ACTION_DOWN.
        return true;
    }

    /**
     * Animates an action circle as it appears
     */
    private class ActionCircleShowTask implements Runnable {
        private ActionCircle circle;
        /**
         * Time of the previous step, so each run advances the circle by the real elapsed
         * milliseconds rather than a fixed frame time.
         */
        private long lastTime;

        /**
         * Basic constructor
         *
         * @param circle The circle.
         */
        public ActionCircleShowTask(ActionCircle circle) {
            this.circle = circle;
        }

        /**
         * Call before posting the task. It resets the timer and puts the circle into its show
         * state.
         */
        public void start() {
            this.lastTime = System.currentTimeMillis();
            this.circle.show();
        }

        /**
         * {@inheritDoc}
         */
        public void run() {
            long currentTime = System.currentTimeMillis();
            int elapsedTime = (int) (currentTime - this.lastTime);

            this.lastTime = currentTime;

            // advance returns true once the duration is reached; until then the task reposts
            // itself. When finished, the circle stays visible at its expanded size.
            if(!this.circle.advance(elapsedTime)) {
                CallingView.this.postDelayed(this, CallingView.this.frameDelay);
            }

            // Redraws on every step, including the last, so the final values get painted.
            CallingView.this.postInvalidate();
        }
    }

    /**
     * Animates an action circle as it disappears
     */
    private class ActionCircleHideTask implements Runnable {
        private ActionCircle circle;
        private long lastTime;

        /**
         * Basic constructor
         *
         * @param circle The circle.
         */
        public ActionCircleHideTask(ActionCircle circle) {
            this.circle = circle;
        }

        public void start() {
            this.lastTime = System.currentTimeMillis();
            this.circle.hide();
        }

        /**
         * {@inheritDoc}
         */
        public void run() {
            long currentTime = System.currentTimeMillis();
            int elapsedTime = (int) (currentTime - this.lastTime);

            this.lastTime = currentTime;
            // The posted redraw runs after this method returns. By then visible has been cleared
            // on the last step, and the fill alpha has already reached the hidden value.
            CallingView.this.postInvalidate();

            if(!this.circle.advance(elapsedTime)) {
                CallingView.this.postDelayed(this, CallingView.this.frameDelay);
            } else {
                // Only the hide task clears visible. A finished show keeps the circle drawn until
                // a release starts the hide.
                this.circle.visible = false;
            }
        }
    }

    /**
     * Represents an animated circle for an incoming call action
     */
    private class ActionCircle {
        /**
         * The oval drawn each frame. Every state change keeps it in step with x, y and size.
         */
        public RectF bounds;
        /**
         * setGeometry sets these to the top-left corner of the fully expanded circle, not its
         * middle, and onTouch's release bounds are built from them.
         */
        public float centerX;
        public float centerY;
        /**
         * startSize is the button size; baseSize is the expanded circle size.
         */
        public float startSize;
        public float baseSize;
        /**
         * alpha drives fillPaint, the circle's own fill. paintAlpha drives alphaPaint, which
         * dispatchDraw applies to the opposite side's arrows and button.
         */
        public int alpha;
        public int paintAlpha;
        public Paint fillPaint;
        public Paint alphaPaint;
        public float x;
        public float y;
        public float size;
        public boolean visible;

        public float startX;
        public float startY;

        /**
         * from values mark where the running animation began and target values where it ends;
         * advance interpolates between the two.
         */
        public float fromX;
        public float fromY;
        public float fromSize;
        public int fromAlpha;
        public int fromPaintAlpha;

        public float targetCenterX;
        public float targetCenterY;
        public float targetSize;
        public int targetAlpha;
        public int targetPaintAlpha;

        /**
         * Length of the running animation (showDuration or hideDuration) and the milliseconds
         * elapsed in it.
         */
        public int currentDuration;
        public int elapsed;
        public final int showDuration;
        public final int hideDuration;

        public final int hiddenAlpha;
        public final int fullAlpha;
        public final int hiddenPaintAlpha;
        public final int fullPaintAlpha;

        public ActionCircle(int baseColor, int showDuration, int hideDuration) {
            // Fill alpha comes from the color's alpha byte, 0 to 255.
            this.fromAlpha = this.alpha = this.fullAlpha = (baseColor & 0xFF000000) >>> 24;
            // The hidden fill is fully transparent.
            this.targetAlpha = this.hiddenAlpha = 0;

            // The opposite side starts fully opaque and dims toward a resource minimum while this
            // circle shows.
            this.fromPaintAlpha = this.paintAlpha = this.fullPaintAlpha = 255;
            this.targetPaintAlpha = this.hiddenPaintAlpha = resources.getInteger(R.integer.callerdevice_samsungs6_actioncircle_opposite_alpha_min);

            this.fillPaint = new Paint();

            // The colour is forced opaque so the fill's transparency comes only from setAlpha,
            // which applies the alpha byte extracted above.
            baseColor |= 0xFF000000;
            this.fillPaint.setColor(baseColor);

            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setAlpha(this.alpha);

            this.alphaPaint = new Paint();
            this.alphaPaint.setAlpha(this.paintAlpha);

            this.showDuration = showDuration;
            this.hideDuration = hideDuration;

            this.bounds = new RectF();
        }

        /**
         * Adjust the circle geometry
         *
         * @param x The x coordinate of the geometry.
         * @param y The y coordinate of the geometry.
         * @param startSize The size of the small circle.
         * @param clickSize The size of the expanded click circle.
         */
        public void setGeometry(int x, int y, int startSize, int clickSize) {
            // All three position sets start at the button's top-left corner.
            this.startX = this.fromX = this.x = x;
            this.startY = this.fromY = this.y = y;
            this.startSize = this.fromSize = this.size = startSize;

            this.baseSize = this.targetSize = clickSize;

            // Signed offset from the button to the expanded circle. Start 100 and circle 300 give
            // -100, placing the circle's corner 100 px up and left so the circle is centred on the
            // button. The arithmetic shift rounds odd differences down, so -201 gives -101.
            int border = (startSize - clickSize) >> 1;

            this.centerX = this.targetCenterX = x + border;
            this.centerY = this.targetCenterY = y + border;

            // Right and bottom lie size - 1 from the corner.
            this.bounds.set(this.x, this.y, this.x + this.size - 1f, this.y + this.size - 1f);
        }

        /**
         * Always restarts from the small button geometry and grows toward the expanded circle. The
         * fill jumps to full alpha and holds it, while paintAlpha fades from its current value
         * down to the minimum.
         */
        public void show() {
            this.elapsed = 0;
            this.currentDuration = this.showDuration;

            this.alpha = this.fullAlpha;

            this.targetAlpha = this.alpha;
            this.fromAlpha = this.alpha;

            this.fromPaintAlpha = this.paintAlpha;
            this.targetPaintAlpha = this.hiddenPaintAlpha;

            this.fromX = this.x = this.startX;
            this.targetCenterX = this.centerX;

            this.fromY = this.y = this.startY;
            this.targetCenterY = this.centerY;

            this.fromSize = this.size = this.startSize;
            this.targetSize = this.baseSize;

            this.bounds.set(this.x, this.y, this.x + this.size - 1f, this.y + this.size - 1f);

            this.fillPaint.setAlpha(this.alpha);
            this.alphaPaint.setAlpha(this.paintAlpha);
            this.visible = true;
        }

        /**
         * Freezes position and size at their current values and only fades: the fill toward 0 and
         * paintAlpha back to 255. visible stays true until the hide task finishes.
         */
        public void hide() {
            this.elapsed = 0;
            this.currentDuration = this.hideDuration;

            this.fromAlpha = this.alpha;
            this.targetAlpha = this.hiddenAlpha;

            this.fromPaintAlpha = this.paintAlpha;
            this.targetPaintAlpha = this.fullPaintAlpha;

            this.targetCenterX = this.fromX = this.x;
            this.targetCenterY = this.fromY = this.y;

            this.targetSize = this.fromSize = this.size;

            this.bounds.set(this.x, this.y, this.x + this.size - 1f, this.y + this.size - 1f);

            this.fillPaint.setAlpha(this.alpha);
            this.alphaPaint.setAlpha(this.paintAlpha);
            this.visible = true;
        }

        /**
         * Linear interpolation over currentDuration. Returns true once finished, after snapping
         * every value to its target. With duration 200 and 50 ms elapsed, pct is 0.25, so a size
         * going from 100 to 300 becomes 150.
         */
        public boolean advance(int deltaMs) {
            boolean rc;

            this.elapsed += deltaMs;

            // Any overshoot past the duration is absorbed by snapping straight to the targets.
            if(this.elapsed >= this.currentDuration) {
                this.x = this.targetCenterX;
                this.y = this.targetCenterY;
                this.size = this.targetSize;
                this.alpha = this.targetAlpha;
                this.paintAlpha = this.targetPaintAlpha;

                rc = true;
            } else {
                float pct = ((float) this.elapsed) / this.currentDuration;

                this.x = this.fromX + pct * (this.targetCenterX - this.fromX);
                this.y = this.fromY + pct * (this.targetCenterY - this.fromY);
                this.size = this.fromSize + pct * (this.targetSize - this.fromSize);
                // The int casts truncate alpha steps toward zero; the finishing branch is what
                // sets the exact target alphas.
                this.alpha = this.fromAlpha + (int)(pct * (this.targetAlpha - this.fromAlpha));
                this.paintAlpha = this.fromPaintAlpha + (int)(pct * (this.targetPaintAlpha - this.fromPaintAlpha));

                rc = false;
            }

            this.bounds.set(this.x, this.y, this.x + this.size - 1f, this.y + this.size - 1f);

            this.fillPaint.setAlpha(this.alpha);
            this.alphaPaint.setAlpha(this.paintAlpha);

            return(rc);
        }
    }
}
